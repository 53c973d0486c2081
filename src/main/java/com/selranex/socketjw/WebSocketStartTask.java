/*
 * Either creates a tunnel client with its frame ring, registers and attaches it, or attaches an
 * existing client to the new channel. On reattach, it cancels the pending close timer, touches the
 * client, and replays the last ten frames. When a relay is running, it also resumes reading from
 * the remote.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

//"uniqueid<key>" on a tunnel WebSocket: create the client for key or take the earlier one back
public class WebSocketStartTask implements Runnable {
	private final WebSocketServerHandler server;
	private final ChannelHandlerContext ctx;
	private final String key;
	private final WebSocketJwClient client;

	public WebSocketStartTask(WebSocketServerHandler server,ChannelHandlerContext ctx,boolean noHandshake,String key,WebSocketJwClient client){
		this.server=server;
		this.ctx=ctx;
		this.key=key;
		this.client=client;
	}

	@Override
	public void run(){
		if(client==null){
			final WebSocketJwClient c=new WebSocketJwClient(server,ctx,key);
			c.setSessionId(key);
			c.task=new TaskHandle(c);
			server.wsClients.put(key,c);
			ctx.setAttachment(c);
			System.out.println(">>>>>>NEW JW WebSocket CONNECTION! "+c);
			return;
		}
		synchronized(client){
			final TimerHandle th=client.timerHandle;
			// Setting cancelled as well as calling cancel also stops a timer run that has already
			// begun.
			if(th!=null){
				th.cancelled=true;
				th.cancel();
				client.timerHandle=null;
			}
			ctx.setAttachment(client);
			client.touch();
			System.out.println("REUSE JW WebSocket CONNECTION!");
			// Runs on this thread while the client's monitor is held.
			client.task.run();//the last frames again
			if(client.worker!=null){
				TextUtil.markChannel(client.remote,true,client.queue);
			}
		}
	}
}
