/*
 * Feeds a browser page that talks over plain HTTP requests: scripts are queued in output as frames
 * and sent as the body of the page's parked GET, while text the page posts is split with
 * splitFrame and passed to dispatchCommand. sendScript queues under lock and calls sendPending at
 * once, which answers only if a GET is parked in primaryContext; otherwise the frames wait for a
 * later sendPending. lock guards output and the context fields, which refreshAll, prepareTunnel
 * and finishTunnel reset when the screen is repainted or the session is handed over.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

//RDP/VNC browser client over XHR polling: GET long-polls for output, POST carries input
public class RdpClient extends BrowserClient {
	public volatile ChannelHandlerContext primaryContext;//waiting GET (output)
	public volatile ChannelHandlerContext pollContext;//last POST (input)
	public volatile ChannelHandlerContext streamContext;
	public final Object lock=new Object();
	public volatile boolean responded=false;
	public volatile String pendingData=null;
	//scripts for the next GET, as "~m~len~m~script" frames
	private final StringBuilder output=new StringBuilder();

	public RdpClient(WebSocketServerHandler server,ChannelHandlerContext ctx,String key){
		super(server,ctx,key,true);
	}

	@Override
	public void sendMessage(String msg){
		for(final String m:splitFrame(msg)){
			WebSocketServerHandler.dispatchCommand(this,m);
		}
	}

	@Override
	public void sendScript(String js,boolean flush){
		synchronized(lock){
			if(senderStopped){
				return;
			}
			// The count is js.length() in chars, so a 12-char script is queued as "~m~12~m~"
			// followed by the script; it counts characters, not the UTF-8 bytes sent.
			output.append("~m~").append(js.length()).append("~m~").append(js);
			sendPending();
		}
	}

	@Override
	public void send(ChannelBuffer buf,boolean flush){
		throw new UnsupportedOperationException("binary frames go over WebSocket only");
	}

	//answers the waiting GET with the queued scripts; called under lock
	public void sendPending(){
		final ChannelHandlerContext c=primaryContext;
		// With no parked GET, nothing queued or a closed channel, the frames stay in output for a
		// later call.
		if(c==null || output.length()==0 || !c.getChannel().isOpen()){
			return;
		}
		// Cleared before writing so a later call can not answer the same request again: one GET
		// carries one batch, and frames queued after it wait for the next GET.
		primaryContext=null;
		final Channel ch=c.getChannel();
		final HttpResponse res=new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.OK);
		res.headers().add("Access-Control-Allow-Origin","*");
		res.headers().add("Content-Type","text/plain; charset=UTF-8");
		res.headers().add("Cache-Control","no-cache");
		res.setContent(ChannelBuffers.copiedBuffer(output,CharsetUtil.UTF_8));
		output.setLength(0);
		HttpHeaders.setContentLength(res,res.getContent().readableBytes());
		// The channel attachment is read as the request being answered; if it is an HttpRequest
		// without keep-alive, the channel closes once the write completes.
		final Object req=ch.getAttachment();
		final ChannelFuture f=ch.write(res);
		if(req instanceof HttpRequest && !HttpHeaders.isKeepAlive((HttpRequest)req)){
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}

	//the session lives on between the page's requests
	@Override
	public boolean isOpen(){
		return !senderStopped;
	}

	//the producers wait while the page has not fetched what is queued
	@Override
	public boolean isWritable(){
		synchronized(lock){
			return output.length()<1000000;
		}
	}

	//ends the waiting GET, so the page learns the end; the POST that asked for it on another request still gets its answer
	@Override
	public void close(){
		// Only the parked GET is closed; senderStopped is not changed, so isOpen keeps reporting
		// true.
		final ChannelHandlerContext c=primaryContext;
		if(c!=null){
			WebSocketServerHandler.closeChannel(c.getChannel());
		}
	}

	//a full repaint follows (initSession drops its queued output too): what waits for the page is stale
	public void refreshAll(boolean loadAll){
		synchronized(lock){
			output.setLength(0);
		}
		// loadAll also clears the entries of the inherited cache; output is cleared either way.
		if(loadAll){
			cache.entries.clear();
		}
	}

	//page reload (SessionLauncher): the old page's output is stale, the restore sends the screen again
	public void prepareTunnel(){
		synchronized(lock){
			output.setLength(0);
		}
	}

	//this new client's requests now belong to the restored one
	public void finishTunnel(){
		synchronized(lock){
			// All four are cleared under lock so a concurrent sendScript can not answer a request
			// that now belongs to the restored client.
			primaryContext=null;
			pollContext=null;
			streamContext=null;
			ctx=null;
		}
	}
}
