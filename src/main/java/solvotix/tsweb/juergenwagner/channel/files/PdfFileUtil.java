package solvotix.tsweb.juergenwagner.channel.files;

import java.io.File;

/**
 * File helpers for the downloaded and printed files the browser handles.
 */
public final class PdfFileUtil {
	// Deletes a file on the browser's request; true when it is gone.
	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
