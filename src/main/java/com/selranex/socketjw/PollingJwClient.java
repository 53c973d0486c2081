/*
 * Keeps the state of a TCP tunnel driven over XHR polling. Output is turned into scripts that wait
 * in pendingScripts until a GET poll is parked in pollCtx; the first script to find one answers it
 * with everything queued. disconnect and resetState clear the link to the remote socket.
 */
package com.selranex.socketjw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.TimerTask;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

//TCP tunnel over XHR polling
public class PollingJwClient extends BrowserClient {
	/**
	 * The parked GET; it is cleared once answered, so each poll gets exactly one response.
	 */
	public volatile ChannelHandlerContext pollCtx;//GET
	public volatile ChannelHandlerContext sendCtx;//POST
	public volatile ChannelHandlerContext extraCtx;
	/**
	 * Kept in step with ctx by attachContext.
	 */
	public volatile Channel channel;//browser
	public volatile Channel remote;
	/**
	 * Lock object handed to TextUtil.markChannel.
	 */
	public final Object queue=new Object();
	public volatile TimerTask worker;
	public volatile boolean connected=false;
	public volatile int state=0;
	/**
	 * Bytes for the remote queued before it connects; null after the flush.
	 */
	public LinkedList<ChannelBuffer> pending;
	public final Collection<String> pendingScripts=Collections.synchronizedCollection(new ArrayList<String>());
	public volatile boolean closed=false;
	/**
	 * Also turns remote bytes into scripts in send.
	 */
	public volatile TaskHandle task;

	public PollingJwClient(WebSocketServerHandler server,ChannelHandlerContext ctx,String key){
		super(server,ctx,key,true);
		// The constructor attaches ctx, so channel is set from the start.
		attachContext(ctx);
	}

	@Override
	public void attachContext(ChannelHandlerContext c){
		ctx=c;
		channel=c==null?null:c.getChannel();
	}

	@Override
	public void sendMessage(String msg){
		for(final String m:splitFrame(msg)){
			WebSocketServerHandler.handlePollingMessage(this,m);
		}
	}

	//answers the waiting poll (GET) with the scripts held back and js; without one js is held back
	@Override
	public void sendScript(String js,boolean flush){
		final ChannelHandlerContext c;
		String m="";
		// All access to pendingScripts and pollCtx happens under this lock, so two senders cannot
		// answer the same poll.
		synchronized(pendingScripts){
			if(js.length()>0){
				pendingScripts.add(js);
			}
			c=pollCtx;
			// Without an open parked poll the script stays queued; an empty js with an empty queue
			// sends nothing.
			if(c==null || !c.getChannel().isOpen() || pendingScripts.isEmpty()){
				return;
			}
			// Scripts are joined in arrival order into one body.
			for(final String p:pendingScripts){
				m+=p;
			}
			pendingScripts.clear();
			pollCtx=null;
		}
		final HttpResponse res=new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.OK);
		res.headers().add("Access-Control-Allow-Origin","*");
		res.headers().add("Content-Type","text/plain; charset=UTF-8");
		res.setContent(ChannelBuffers.copiedBuffer(m,CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(res,res.getContent().readableBytes());
		// Written outside the lock, after pollCtx has already been cleared.
		c.getChannel().write(res);
	}

	@Override
	public void send(ChannelBuffer buf,boolean flush){
		// task must be set first; send is called before it is.
		sendScript(task.frame(buf),flush);
	}

	public void sendBuffered(String scripts){
		sendScript(scripts,true);
	}

	public void releaseBuffers(){
		final TaskHandle t=task;
		if(t!=null){
			// Buffers are replaced with empty ones rather than nulled.
			for(int i=0;i<t.buffers.length;i++){
				t.buffers[i]=ChannelBuffers.EMPTY_BUFFER;
			}
		}
		pending=null;
		pendingScripts.clear();
	}

	public void resetState(){
		connected=false;
		state=0;
		// Unlike disconnect, this cancels nothing and closes nothing.
		worker=null;
		remote=null;
	}

	@Override
	public void disconnect(){
		connected=false;
		state=0;
		// worker is read and cleared before the cancel, so a second disconnect does not cancel
		// again.
		final TimerTask w=worker;
		worker=null;
		if(w!=null){
			w.cancel();
		}
		final Channel r=remote;
		if(r!=null && r.isOpen()){
			r.close();
		}
	}
}
