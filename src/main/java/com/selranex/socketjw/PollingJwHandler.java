/*
 * Feeds a tunnel's remote socket into its polling client and reports when the remote closes.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

//handler on a tunnel's remote socket: relays its bytes to the browser
public class PollingJwHandler extends SimpleChannelUpstreamHandler {
	private final PollingJwClient client;

	public PollingJwHandler(Channel browser,PollingJwClient client){
		this.client=client;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx,MessageEvent e){
		// Each read becomes a script for the next poll through the client's send.
		client.send((ChannelBuffer)e.getMessage(),true);
	}

	//the remote takes data again: read from the browser again
	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx,ChannelStateEvent e){
		if(ctx.getChannel().isWritable()){
			TextUtil.markChannel(client.channel,true,client.queue);
		}
	}

	//the remote ended the connection
	@Override
	public void channelClosed(ChannelHandlerContext ctx,ChannelStateEvent e){
		// Closes of an older remote are ignored, so they cannot end a newer connection.
		if(client.remote==ctx.getChannel()){
			client.disconnect();
			// The browser is told after the state has been cleared.
			client.sendScript("W.disconn();",true);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx,ExceptionEvent e){
		System.out.println("Tunnel remote error: "+e.getCause());
		// Closing leads to channelClosed, which disconnects the client.
		ctx.getChannel().close();
	}
}
