/*
 * Completes a tunnel connect by flushing queued bytes and marking the client as connected.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

//connect of a tunnel's remote socket: relay on success (the remote's close tells the browser on failure)
public class PollingConnectListener implements ChannelFutureListener {
	private final PollingJwClient client;

	public PollingConnectListener(PollingJwClient client){
		this.client=client;
	}

	@Override
	public void operationComplete(ChannelFuture future){
		if(future.isSuccess()){
			// Same lock as the client's other pending handling, so no buffer is queued after the
			// flush.
			synchronized(client){
				if(client.pending!=null){
					for(final ChannelBuffer b:client.pending){
						future.getChannel().write(b);
					}
					// Set to null after the flush.
					client.pending=null;
				}
				// The client's task becomes its worker, so disconnect can cancel it.
				client.worker=client.task;
				client.connected=true;
			}
		}
		else{
			System.out.println("Tunnel connect failed: "+future.getCause());
		}
		// Runs on failure too, so the browser channel is marked in both cases.
		TextUtil.markChannel(client.channel,true,client.queue);
	}
}
