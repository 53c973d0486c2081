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

//tunnel xhr-polling request without an id: a new PollingJwClient; its id is the answer
public class PollJwSessionTask implements Runnable {
	private final HttpRequest req;
	private final WebSocketServerHandler server;
	private final ChannelHandlerContext ctx;
	private final String id;

	public PollJwSessionTask(HttpRequest req,WebSocketServerHandler server,ChannelHandlerContext ctx,String id){
		this.req=req;
		this.server=server;
		this.ctx=ctx;
		this.id=id;
	}

	@Override
	public void run(){
		final PollingJwClient pc=new PollingJwClient(server,ctx,id);
		pc.task=new TaskHandle(pc);
		server.pollingJwClients.put(id,pc);
		final HttpResponse res=new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.OK);
		res.headers().add("Access-Control-Allow-Origin","*");
		res.headers().add("Content-Type","text/plain; charset=UTF-8");
		res.setContent(ChannelBuffers.copiedBuffer(id,CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(res,res.getContent().readableBytes());
		server.writeResponse(ctx,req,res);
	}
}
