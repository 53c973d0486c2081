/*
 * Holds one tunnel: the browser's WebSocket channel, the remote socket, and the flags that show
 * whether the relay runs. Remote bytes become scripts through task.frame and go to the browser as
 * text frames; text from the browser goes through splitFrame to handleJwebsockifyMessage.
 * attachContext can swap the browser side when the page returns, while the remote connection
 * stays.
 */
package com.selranex.socketjw;

import java.util.LinkedList;
import java.util.TimerTask;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

//TCP tunnel over WebSocket: browser <-> remote socket (forwardHost:httpPort)
public class WebSocketJwClient extends BrowserClient {
	public volatile Channel channel;//browser
	public volatile Channel remote;
	/**
	 * Lock shared by every pause and resume of reading on the browser and remote channels.
	 */
	public final Object queue=new Object();
	public volatile TimerTask worker;//non-null while the relay runs
	public volatile TimerTask heartbeat;
	public volatile boolean connected=false;
	public volatile int state=0;//0 idle, 1 connecting
	/**
	 * Filled while connecting; WebSocketConnectListener drains and nulls it under this client's
	 * monitor.
	 */
	public LinkedList<ChannelBuffer> pending;
	public volatile boolean browserConnected=true;
	public volatile boolean closed=false;
	public volatile TimerHandle timerHandle;
	public volatile TaskHandle task;

	public WebSocketJwClient(WebSocketServerHandler server,ChannelHandlerContext ctx,String key){
		super(server,ctx,key,false);
		attachContext(ctx);
	}

	@Override
	public void attachContext(ChannelHandlerContext c){
		ctx=c;
		channel=c==null?null:c.getChannel();
		// A null context marks the browser as gone, and sendScript then drops output until a new
		// one attaches.
		browserConnected=c!=null;
	}

	@Override
	public void sendMessage(String msg){
		for(final String m:splitFrame(msg)){
			WebSocketServerHandler.handleJwebsockifyMessage(this,m);
		}
	}

	@Override
	public void sendScript(String js,boolean flush){
		final Channel c=channel;
		// Output for a missing or closed browser channel is dropped; the ring in task still holds
		// recent frames for a replay.
		if(c!=null && c.isOpen()){
			c.write(new TextWebSocketFrame(js));
		}
	}

	@Override
	public void send(ChannelBuffer buf,boolean flush){
		// Needs task to be set; frame consumes buf and records it for replay.
		sendScript(task.frame(buf),flush);
	}

	//ends the remote connection; the browser side stays
	@Override
	public void disconnect(){
		connected=false;
		state=0;
		// worker is cleared before cancel, so the relay counts as stopped at once and a second
		// call has nothing to cancel.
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
