package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

//raw proxy of a browser connection to host:port (file fetch JWN/JWG, other gateway servers)
public class StreamProxyHandler extends SimpleChannelUpstreamHandler {

	public StreamProxyHandler(Channel inbound,String host,int port,int tilde,boolean flag1,boolean flag2,String uri){
		throw new UnsupportedOperationException("not done yet: stream proxy");
	}

	public StreamProxyHandler(Channel inbound,String host,int port,int tilde,boolean flag1,boolean flag2){
		this(inbound,host,port,tilde,flag1,flag2,null);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx,MessageEvent e){
		throw new UnsupportedOperationException("not done yet: stream proxy");
	}
}
