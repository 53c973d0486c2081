/*
 * Run as a thread, it sets NSIOServer's shutting-down flag and prints a stop notice.
 */
package com.selranex.socketjw;

// Global hook at JVM exit
public final class ExitHook extends Thread {

	public ExitHook() {
	}

	@Override
	public void run() {
		NSIOServer.shuttingDown = true;
		System.out.println("Gateway stopped.");
	}
}
