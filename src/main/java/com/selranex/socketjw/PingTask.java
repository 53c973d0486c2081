/*
 * Sends a WebSocket ping to every listed polling and WebSocket browser client.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;

//heartbeat to the WebSocket browsers
public class PingTask extends TimerTask {
	private final WebSocketServerHandler server;

	public PingTask(WebSocketServerHandler server){
		this.server=server;
	}

	@Override
	public void run(){
		// An exception ends this round for the remaining clients; the next timer run starts over.
		try{
			for(final BrowserClient bc:server.pollClients.values()){
				ping(bc);
			}
			for(final BrowserClient bc:server.wsClients.values()){
				ping(bc);
			}
		}catch(Exception e){
			System.out.println("PingTask: "+e);
		}
	}

	private static void ping(BrowserClient bc){
		final ChannelHandlerContext c=bc.getChannelContext();
		//the client is listed before the handshake answer is out; the answer's encoder goes once it is written
		if(c!=null && c.getChannel().isOpen() && c.getChannel().isWritable() && c.getChannel().getPipeline().get(HttpResponseEncoder.class)==null){
			// Clients that are closed or not writable are skipped, so pings never pile up behind a
			// full buffer.
			c.getChannel().write(new PingWebSocketFrame());
		}
	}
}
