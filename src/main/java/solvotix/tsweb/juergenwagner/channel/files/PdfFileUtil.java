/*
 * Small static file helpers: deleteFile reports the result of File.delete, and link turns a file's
 * canonical path into a slash-separated path relative to NSIOServer's base directory.
 */
package solvotix.tsweb.juergenwagner.channel.files;

import java.io.File;
import java.io.IOException;

import com.selranex.socketjw.NSIOServer;

/**
 * File helpers for the downloaded and printed files the browser handles.
 */
public final class PdfFileUtil {
	// Deletes a file on the browser's request; true when it is gone.
	public static boolean deleteFile(File file) {
		return file.delete();
	}

	// The page's link to a file of the web folder (served through the gateway's port).
	public static String link(File file) throws IOException {
		String base = new File(NSIOServer.getBaseDir()).getCanonicalPath();
		String path = file.getCanonicalPath();
		// A file outside the base keeps its full path.
		if (path.startsWith(base))
			path = path.substring(base.length());
		return path.replace('\\', '/');
	}
}
