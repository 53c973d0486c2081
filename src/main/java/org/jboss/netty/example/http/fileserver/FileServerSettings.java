/*
 * Mutable holder of defaults (port 8080, the working directory as root, HSTS off); callers
 * overwrite the fields directly.
 */
package org.jboss.netty.example.http.fileserver;

// Settings of the internal file server: port, document root, HSTS
public final class FileServerSettings {

	public int serverPort = 8080;

	public String rootPath = System.getProperty("user.dir");

	public boolean withHsts = false;

	public FileServerSettings() {
	}
}
