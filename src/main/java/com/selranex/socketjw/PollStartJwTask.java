/*
 * Dispatches one polling request for a tunnel. Without a client a new session starts, a GET asks
 * for pending output, and a POST attaches its context, feeds its data and gets an empty answer.
 */
package com.selranex.socketjw;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

//GET/POST on /socket,io/xhr-polling[/<id>]: a new tunnel without an id; GET waits for output, POST "data=<messages>" is input
public class PollStartJwTask implements Runnable {
	private final ChannelHandlerContext ctx;
	private final HttpRequest req;
	private final WebSocketServerHandler server;
	private final PollingJwClient client;

	public PollStartJwTask(ChannelHandlerContext ctx,HttpRequest req,WebSocketServerHandler server,String uri,boolean isHttp,PollingJwClient client){
		this.ctx=ctx;
		this.req=req;
		this.server=server;
		this.client=client;
	}

	@Override
	public void run(){
		// A missing client means the request carried no known id.
		if(client==null){
			server.startPollingJwSession(ctx,req);
			return;
		}
		// Every request marks the client as in use.
		client.touch();
		if(req.getMethod()==HttpMethod.GET){
			client.sendScript("",true);//answers at once when output waits
			return;
		}
		// The POST's context is attached under the client's lock, so it is swapped together with
		// extraCtx.
		synchronized(client){
			client.attachContext(ctx);
			client.extraCtx=ctx;
		}
		// The "/?" prefix makes the form body parse as a query; "data=abc%20d" gives "abc d", and
		// only the first data value is used.
		final List<String> data=new QueryStringDecoder("/?"+req.getContent().toString(CharsetUtil.UTF_8)).getParameters().get("data");
		if(data!=null){
			client.sendMessage(data.get(0));
		}
		// The POST is answered empty at once; output travels back on GET responses.
		final HttpResponse res=new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.OK);
		res.headers().add("Access-Control-Allow-Origin","*");
		res.headers().add("Content-Type","text/plain; charset=UTF-8");
		res.setContent(ChannelBuffers.EMPTY_BUFFER);
		HttpHeaders.setContentLength(res,0);
		server.writeResponse(ctx,req,res);
	}
}
