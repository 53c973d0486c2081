/*
 * Registers a session under the given id, then answers the request with that id as plain text.
 * Subclasses change only what register creates.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

//xhr-polling request without an id: a new RdpClient; its id is the answer
public class PollSessionTask implements Runnable {
	private final HttpRequest req;
	protected final WebSocketServerHandler server;
	protected final ChannelHandlerContext ctx;
	protected final String id;

	public PollSessionTask(HttpRequest req,WebSocketServerHandler server,ChannelHandlerContext ctx,String id){
		this.req=req;
		this.server=server;
		this.ctx=ctx;
		this.id=id;
	}

	@Override
	public void run(){
		// Registration comes first, so the session exists by the time the browser can use the id.
		register();
		final HttpResponse res=new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.OK);
		// The wildcard origin lets pages from other origins read the answer.
		res.headers().add("Access-Control-Allow-Origin","*");
		res.headers().add("Content-Type","text/plain; charset=UTF-8");
		res.setContent(ChannelBuffers.copiedBuffer(id,CharsetUtil.UTF_8));
		// The length is the UTF-8 byte count of the id; an id of "a1b2" gives 4.
		HttpHeaders.setContentLength(res,res.getContent().readableBytes());
		server.writeResponse(ctx,req,res);
	}

	/**
	 * Hook: the base class creates an RdpClient under the id.
	 */
	protected void register(){
		server.rdpClients.put(id,new RdpClient(server,ctx,id));
	}
}
