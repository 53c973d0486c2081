package com.selranex.socketjw;

import java.util.TimerTask;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

//sender of a tunnel client with the ring of the last 10 frames (resent after uniqueid)
public class TaskHandle extends TimerTask {
	public volatile boolean cancelled=false;
	public final ChannelBuffer[] buffers=new ChannelBuffer[10];
	public int index=0;//slot of the last frame
	public int base=0;//sequence number of the last frame
	private final BrowserClient client;

	public TaskHandle(BrowserClient client){
		this.client=client;
		for(int i=0;i<buffers.length;i++){
			buffers[i]=ChannelBuffers.EMPTY_BUFFER;
		}
	}

	public void sendScript(String js){
		client.sendScript(js,false);
	}

	@Override
	public void run(){
		throw new UnsupportedOperationException("not done yet: tunnel relay (issue 16)");
	}
}
