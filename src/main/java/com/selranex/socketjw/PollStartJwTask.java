package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

//GET/POST on /socket,io/xhr-polling[/<id>]: bind or create the polling tunnel and answer
public class PollStartJwTask implements Runnable {

	public PollStartJwTask(ChannelHandlerContext ctx,HttpRequest req,WebSocketServerHandler server,String uri,boolean isHttp,PollingJwClient client){
	}

	@Override
	public void run(){
		throw new UnsupportedOperationException("not done yet: tunnel over XHR polling (issue 16)");
	}
}
