package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

//handler on a tunnel's remote socket: relays its bytes to the browser
public class PollingJwHandler extends SimpleChannelUpstreamHandler {
	private final Channel browser;
	private final PollingJwClient client;

	public PollingJwHandler(Channel browser,PollingJwClient client){
		this.browser=browser;
		this.client=client;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx,MessageEvent e){
		throw new UnsupportedOperationException("not done yet: tunnel relay (issue 16)");
	}
}
