/*
 * Passes only the inbound channel, host and port to FileServeHandler, with null as its last
 * argument; pathOffset is accepted and ignored.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

// HTTP relay to the web server (or the snoop server): the bytes pass unchanged, and the file
// server strips a "/~-token" or "/~~token" path prefix itself, so pathOffset is not needed here
public class ConfigHandler extends FileServeHandler {

	public ConfigHandler(Channel inbound, String host, int port, int pathOffset) {
		super(inbound, host, port, null);
	}
}
