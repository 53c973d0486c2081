/*
 * Sends scripts and binary data as WebSocket frames on the client's current context, and feeds
 * incoming text to the command dispatcher. All writes synchronize on the client, so frames from
 * different threads never interleave.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

//RDP/VNC browser client over WebSocket (despite the name)
public class PollingClient extends BrowserClient {

	public PollingClient(WebSocketServerHandler server,ChannelHandlerContext ctx,String key){
		super(server,ctx,key,false);
	}

	@Override
	public void sendMessage(String msg){
		// One message may carry several frames; each goes to the dispatcher separately.
		for(final String m:splitFrame(msg)){
			WebSocketServerHandler.dispatchCommand(this,m);
		}
	}

	//synchronized like sendFrames, so no frame comes between a script and its tile frames
	@Override
	public synchronized void sendScript(String js,boolean flush){
		// ctx is read once into a local, because prepareSession can null it at any time.
		final ChannelHandlerContext c=ctx;
		if(!senderStopped && c!=null && c.getChannel().isOpen()){
			c.getChannel().write(new TextWebSocketFrame(js));
		}
	}

	@Override
	public synchronized void send(ChannelBuffer buf,boolean flush){
		final ChannelHandlerContext c=ctx;
		if(!senderStopped && c!=null && c.getChannel().isOpen()){
			c.getChannel().write(new BinaryWebSocketFrame(buf));
		}
	}

	//the script in a text frame, then the tile images in binary frames, in the order of the script's calls
	@Override
	public void sendFrames(Object[] items,int[] indexes,int count,String script,boolean flush){
		final ChannelHandlerContext c=ctx;
		// A stopped or missing channel drops the whole batch before the lock is taken.
		if(senderStopped || c==null || !c.getChannel().isOpen()){
			return;
		}
		final Channel ch=c.getChannel();
		synchronized(this){
			ch.write(new TextWebSocketFrame(script));
			for(int i=0;i<count;i++){
				// indexes picks which items to send and in what order; only the first count are
				// used.
				final Object o=items[indexes[i]];
				// Raw byte arrays are wrapped, not copied.
				ch.write(new BinaryWebSocketFrame(o instanceof ChannelBuffer?(ChannelBuffer)o:ChannelBuffers.wrappedBuffer((byte[])o)));
			}
		}
	}

	//this new connection has given its channel to a restored session (SessionLauncher): it lets go of it
	public void prepareSession(){
		// Afterwards all sends are dropped here, because ctx is null.
		ctx=null;
	}
}
