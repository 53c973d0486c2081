package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

// Raw relay to a balance backend (with the SJW header) or to the SSH host
public class SessionHandler extends FileServeHandler {

	public SessionHandler(Channel inbound, String host, int port, boolean direct) {
		super(inbound, host, port, (String)null);
	}

	public SessionHandler(Channel inbound, String host, int port, boolean direct, boolean balanced, String tokenPrefix) {
		super(inbound, host, port, tokenPrefix);
	}
}
