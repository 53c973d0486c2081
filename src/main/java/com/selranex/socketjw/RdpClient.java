package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;

//RDP/VNC browser client over XHR polling: GET long-polls for output, POST carries input
public class RdpClient extends BrowserClient {
	public volatile ChannelHandlerContext primaryContext;//last GET (output)
	public volatile ChannelHandlerContext pollContext;//last POST (input)
	public volatile ChannelHandlerContext streamContext;
	public final Object lock=new Object();
	public volatile boolean responded=false;
	public volatile String pendingData=null;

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
		throw new UnsupportedOperationException("not done yet: XHR polling output (issue 8)");
	}

	@Override
	public void send(ChannelBuffer buf,boolean flush){
		throw new UnsupportedOperationException("not done yet: XHR polling output (issue 8)");
	}

	public void refreshAll(boolean loadAll){
		throw new UnsupportedOperationException("not done yet: XHR polling refresh (issue 8)");
	}

	public void prepareTunnel(){
		throw new UnsupportedOperationException("not done yet: XHR session restore (issue 8)");
	}

	public void finishTunnel(){
		throw new UnsupportedOperationException("not done yet: XHR session restore (issue 8)");
	}
}
