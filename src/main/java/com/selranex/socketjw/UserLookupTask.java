package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

// Answers the SIL login / user lookup request (/socket.io/SIL<base64 data>)
public class UserLookupTask implements Runnable {

	public UserLookupTask(ChannelHandlerContext ctx, String loginData, WebSocketServerHandler server, HttpRequest request, long startNanos) {
	}

	public void run() {
		throw new UnsupportedOperationException("not done yet: SIL user lookup");
	}
}
