package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class PollJwSessionTask implements Runnable {

	public PollJwSessionTask(HttpRequest req,WebSocketServerHandler server,ChannelHandlerContext ctx,String id){
	}

	@Override
	public void run(){
		throw new UnsupportedOperationException("not done yet: tunnel over XHR polling (issue 16)");
	}
}
