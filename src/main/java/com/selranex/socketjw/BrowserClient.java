/*
 * Per-connection state shared by the server handler and the remote session: the Netty context, the
 * attached RemoteClient and ConnectionListener, the tile cache, and input and lifecycle flags.
 * Subclasses supply the transport through sendMessage, sendScript and send, and toBuffer builds
 * one binary record for them. Most fields are volatile, so a write on one thread is seen by others
 * without locks. CleanupTask reads released to purge clients from the server maps.
 */
package com.selranex.socketjw;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;

//one browser connection: the RDP/VNC clients (PollingClient = WebSocket, RdpClient = XHR) and the tunnel clients
public abstract class BrowserClient {

	//tiles the browser holds in its cache
	public static final class Cache {
		/**
		 * A concurrent map, so lookups and updates from several threads need no extra lock.
		 */
		public final Map<String,Object> entries=new ConcurrentHashMap<String,Object>();
	}

	protected final WebSocketServerHandler server;
	/**
	 * Replaceable through attachContext; readers copy it to a local so that the check and the use
	 * see one context.
	 */
	public volatile ChannelHandlerContext ctx;
	public final Cache cache=new Cache();
	public volatile boolean released=false;

	private volatile String sessionId="";
	private volatile String connectionKey;
	private final boolean persistent;
	private volatile ConnectionListener listener;
	private volatile RemoteClient client;
	private volatile long lastTouch=System.currentTimeMillis();
	private volatile boolean dragging,ctrlPressed,unloadFlag,suspended,busy;
	private volatile boolean active=true;
	private volatile boolean pending=true;//run the remote client (again)
	protected volatile boolean senderStopped=false;
	private volatile int timeout=20000;
	private volatile String downloadDir="";

	protected BrowserClient(WebSocketServerHandler server,ChannelHandlerContext ctx,String key,boolean persistent){
		this.server=server;
		this.ctx=ctx;
		this.connectionKey=key;
		this.persistent=persistent;
	}

	//splits socket.io style "~m~len~m~payload" text; plain text is one message
	public static String[] splitFrame(String s){
		// Text without the marker is one message, so "hello" gives {"hello"}.
		if(!s.startsWith("~m~")){
			return new String[]{s};
		}
		final ArrayList<String> r=new ArrayList<String>();
		int p=0;
		// Example: "~m~5~m~hello~m~2~m~hi" gives "hello" then "hi"; each step skips the marker,
		// the digits, the second marker and len characters.
		while(s.startsWith("~m~",p)){
			final int q=s.indexOf("~m~",p+3);
			if(q<0){
				break;
			}
			// A non-numeric length throws NumberFormatException; a length past the end is cut to
			// the text that remains.
			final int len=Integer.parseInt(s.substring(p+3,q));
			r.add(s.substring(q+3,Math.min(s.length(),q+3+len)));
			p=q+3+len;
		}
		// Input such as "~m~" alone parses nothing and gives {""} rather than an empty array.
		if(r.isEmpty()){
			r.add("");
		}
		return r.toArray(new String[r.size()]);
	}

	//incoming text from the browser
	public abstract void sendMessage(String msg);

	//script for the page's W object
	public abstract void sendScript(String js,boolean flush);

	public abstract void send(ChannelBuffer buf,boolean flush);

	//one record of a binary frame: header length, the script header (W.N_Rdp...), data length, the data;
	//a frame may hold several records (RdpScreenSession.drainImageQueue merges them)
	public ChannelBuffer toBuffer(byte[] data,String header){
		// Both lengths are 4-byte big-endian ints and the header is UTF-8; e.g. header "ab" with 3
		// data bytes makes a 13-byte record.
		final byte[] h=header.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		final ChannelBuffer b=org.jboss.netty.buffer.ChannelBuffers.buffer(8+h.length+data.length);
		b.writeInt(h.length);
		b.writeBytes(h);
		b.writeInt(data.length);
		b.writeBytes(data);
		return b;
	}

	/**
	 * Only a subclass that overrides this can send tile frames.
	 */
	public void sendFrames(Object[] items,int[] indexes,int count,String script,boolean flush){
		throw new UnsupportedOperationException("binary tile frames go over WebSocket only");
	}

	public final ConnectionListener listener(){return listener;}
	public final void setListener(ConnectionListener l){listener=l;}
	public final RemoteClient getClient(){return client;}
	public final void setClient(RemoteClient c){client=c;}
	public final WebSocketServerHandler getServer(){return server;}
	public final ChannelHandlerContext getChannelContext(){return ctx;}
	public void attachContext(ChannelHandlerContext c){ctx=c;}
	public final String getSessionId(){return sessionId;}
	public final void setSessionId(String id){sessionId=id;}
	public final String getConnectionKey(){return connectionKey;}
	/**
	 * Changes this object's key only; map entries stored under the old key are left as they are.
	 */
	public final void renameKey(String key){connectionKey=key;}
	public final boolean isPersistent(){return persistent;}

	public final void touch(){lastTouch=System.currentTimeMillis();}
	public final long lastTouch(){return lastTouch;}
	public final void setDragging(boolean b){dragging=b;}
	public final boolean isDragging(){return dragging;}
	public final void setCtrlPressed(boolean b){ctrlPressed=b;}
	public final boolean isCtrlPressed(){return ctrlPressed;}
	public final void setUnloadFlag(boolean b){unloadFlag=b;}
	public final boolean getUnloadFlag(){return unloadFlag;}
	public final void setActive(boolean b){active=b;}
	public final boolean isActive(){return active;}
	public final void setSuspended(boolean b){suspended=b;}
	public final boolean isSuspended(){return suspended;}
	public final void setBusy(boolean b){busy=b;}
	public final boolean isBusy(){return busy;}
	public final boolean hasPending(){return pending;}
	public final void setPending(boolean b){pending=b;}
	public final void setTimeout(int ms){timeout=ms;}
	public final int getTimeout(){return timeout;}
	public final void setDownloadDir(String d){downloadDir=d;}
	public final String getDownloadDir(){return downloadDir;}

	/**
	 * isClosed looks only at the channel, so a stopped sender on an open channel is neither open
	 * nor closed.
	 */
	public boolean isOpen(){
		final ChannelHandlerContext c=ctx;
		return !senderStopped && c!=null && c.getChannel().isOpen();
	}

	public boolean isWritable(){
		final ChannelHandlerContext c=ctx;
		return c!=null && c.getChannel().isWritable();
	}

	//the browser is gone
	public boolean isClosed(){
		final ChannelHandlerContext c=ctx;
		return c==null || !c.getChannel().isOpen();
	}

	public void shutdownSender(){
		senderStopped=true;
	}

	//this connection hands its channel over to a restored client
	public void release(){
		// Only stops sending; the channel stays open and released is not set here.
		senderStopped=true;
	}

	public void disconnect(){
		close();
	}

	/**
	 * Does nothing when no context is attached.
	 */
	public void close(){
		final ChannelHandlerContext c=ctx;
		if(c!=null){
			WebSocketServerHandler.closeChannel(c.getChannel());
		}
	}

	public void refresh(){
		// Copied to a local so a concurrent dispose cannot null it between the check and the call.
		final RemoteClient rc=client;
		if(rc!=null){
			rc.flushOutput();
		}
	}

	/**
	 * The context and cache stay; only the session references are dropped.
	 */
	public void dispose(){
		listener=null;
		client=null;
	}

	public String describe(){
		return getClass().getSimpleName()+" id="+sessionId+" key="+connectionKey+" channel="+(ctx==null?null:ctx.getChannel());
	}

	@Override
	public String toString(){
		return describe();
	}
}
