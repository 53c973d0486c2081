/*
 * Holds an optional packed script buffer and rebuilds a jar with one extra text entry. packJar
 * streams every entry of the source jar into an in-memory zip, drops any entry already named
 * ADDED, and then appends the new text under that name.
 */
package com;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;

// Packed web client script (html5/jws.js) and jar injection
public class ZipPacker {

	// The packed script; null when there is none
	public static ChannelBuffer scriptBuffer = null;

	// Name of the entry packJar adds
	public static final String ADDED = "add.txt";

	// No packed script is shipped: "" tells the caller there is nothing to write
	public static String loadScript() {
		return "";
	}

	// A copy of the jar with add (UTF-8) as the entry ADDED, replacing an older one; null on failure
	public static byte[] packJar(String jarPath, String add) {
		// Only entry names are carried over; the output stream sets its own method and time for
		// each new entry.
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(jarPath))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(bytes);
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				if (!entry.getName().equals(ADDED)) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					in.transferTo(out);
				}
			}
			out.putNextEntry(new ZipEntry(ADDED));
			out.write(add.getBytes("UTF-8"));
			// Closing writes the central directory, so it must come before toByteArray or the
			// archive would be incomplete.
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			System.out.println("Jar injection failed: " + e.getMessage());
			return null;
		}
	}
}
