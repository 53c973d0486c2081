package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

// Old jwsDIR tunnel without a registered route
public class LegacyHandler extends SimpleChannelUpstreamHandler {

	public LegacyHandler(Channel inbound) {
		throw new UnsupportedOperationException("not done yet: legacy jwsDIR tunnel");
	}
}
