/*
 * Deletes a file tree depth first, because a folder can only be deleted once its children are
 * gone.
 */
package com.selranex.socketjw;

import java.io.File;

// Recursive delete; with removeSelf false the folder itself stays (emptied)
public final class FileRemover {

	public static void remove(File file, boolean removeSelf) {
		// This is null for a plain file or an unreadable folder, so the loop is skipped and only
		// the file itself is deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				remove(children[i], true);
			}
		}
		// A failed delete is only logged and the walk goes on.
		if (removeSelf && !file.delete()) {
			System.out.println("Failed to delete: " + file);
		}
	}
}
