/*
 * Finds a free port by binding port 0 and closing that socket again.
 */
package com.selranex.socketjw;

import java.net.ServerSocket;

/** Test helper: a free loopback port. */
public final class TestPorts {
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
