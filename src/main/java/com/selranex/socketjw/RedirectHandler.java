/*
 * Relays through FileServeHandler to the given host and port with a null token prefix and adds
 * nothing else.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

// Raw relay of RD Gateway and RPC-over-HTTP connections to rdgHost:rdgPort
public class RedirectHandler extends FileServeHandler {

	public RedirectHandler(Channel inbound, String rdgHost, int rdgPort) {
		super(inbound, rdgHost, rdgPort, null);
	}
}
