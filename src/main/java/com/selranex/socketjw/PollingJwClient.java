package com.selranex.socketjw;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.TimerTask;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

//TCP tunnel over XHR polling
public class PollingJwClient extends BrowserClient {
	public volatile ChannelHandlerContext pollCtx;//GET
	public volatile ChannelHandlerContext sendCtx;//POST
	public volatile ChannelHandlerContext extraCtx;
	public volatile Channel channel;//browser
	public volatile Channel remote;
	public final Object queue=new Object();
	public volatile TimerTask worker;
	public volatile boolean connected=false;
	public volatile int state=0;
	public LinkedList<ChannelBuffer> pending;
	public final Collection<String> pendingScripts=Collections.synchronizedCollection(new ArrayList<String>());
	public volatile boolean closed=false;
	public volatile TaskHandle task;

	public PollingJwClient(WebSocketServerHandler server,ChannelHandlerContext ctx,String key){
		super(server,ctx,key,true);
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

	@Override
	public void sendScript(String js,boolean flush){
		throw new UnsupportedOperationException("not done yet: tunnel over XHR polling (issue 16)");
	}

	@Override
	public void send(ChannelBuffer buf,boolean flush){
		throw new UnsupportedOperationException("not done yet: tunnel over XHR polling (issue 16)");
	}

	//answers the waiting poll with these scripts
	public void sendBuffered(String scripts){
		throw new UnsupportedOperationException("not done yet: tunnel over XHR polling (issue 16)");
	}

	public void releaseBuffers(){
		final TaskHandle t=task;
		if(t!=null){
			for(int i=0;i<t.buffers.length;i++){
				t.buffers[i]=org.jboss.netty.buffer.ChannelBuffers.EMPTY_BUFFER;
			}
		}
		pending=null;
		pendingScripts.clear();
	}

	public void resetState(){
		connected=false;
		state=0;
		worker=null;
		remote=null;
	}

	@Override
	public void disconnect(){
		connected=false;
		state=0;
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
