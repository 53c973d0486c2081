/*
 * A Thread whose run shuts down the server given to its constructor, which suits a JVM shutdown
 * hook.
 */
package com.selranex.socketjw;

// Stops one server instance at JVM exit
public final class ShutdownHook extends Thread {

	private final NSIOServer server;

	public ShutdownHook(NSIOServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		server.shutdown();
	}
}
