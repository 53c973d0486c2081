package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

//"uniqueid<key>" on a tunnel WebSocket: create the client for key or take the earlier one back
public class WebSocketStartTask implements Runnable {

	public WebSocketStartTask(WebSocketServerHandler server,ChannelHandlerContext ctx,boolean noHandshake,String key,WebSocketJwClient client){
	}

	@Override
	public void run(){
		throw new UnsupportedOperationException("not done yet: tunnel over WebSocket (issue 16)");
	}
}
