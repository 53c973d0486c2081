package org.jboss.netty.example.http.fileserver;

// Settings of the internal file server: port, document root, HSTS
public final class e {

	public int a = 8080;

	public String b = System.getProperty("user.dir");

	public boolean c = false;

	public e() {
	}
}
