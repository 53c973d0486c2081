/*
 * Registers a new PollingClient under id in pollClients and attaches it to the channel context.
 * The channel's later messages can then find that client. req and noHandshake are not kept.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

//after the WebSocket handshake on /socket.io/websocket: a new client as the channel's attachment
public class WebSocketSessionTask implements Runnable {
	private final WebSocketServerHandler server;
	private final ChannelHandlerContext ctx;
	private final String id;

	public WebSocketSessionTask(HttpRequest req,WebSocketServerHandler server,ChannelHandlerContext ctx,String id,boolean noHandshake){
		this.server=server;
		this.ctx=ctx;
		this.id=id;
	}

	@Override
	public void run(){
		final PollingClient pc=new PollingClient(server,ctx,id);
		server.pollClients.put(id,pc);
		ctx.setAttachment(pc);
	}
}
