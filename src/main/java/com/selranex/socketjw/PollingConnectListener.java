package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

//connect of a tunnel's remote socket: relay on success, tell the browser on failure
public class PollingConnectListener implements ChannelFutureListener {
	private final PollingJwClient client;

	public PollingConnectListener(PollingJwClient client){
		this.client=client;
	}

	@Override
	public void operationComplete(ChannelFuture future){
		throw new UnsupportedOperationException("not done yet: tunnel connect (issue 16)");
	}
}
