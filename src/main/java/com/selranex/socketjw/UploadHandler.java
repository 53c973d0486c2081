/*
 * Collects HTTP chunk contents into one growing buffer. It wakes the threads waiting on this
 * object when the last chunk arrives or when finish is called.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

//collects the chunks of an upload body (channel attachment)
public class UploadHandler {
	public final Channel channel;
	public final ChannelBuffer data=ChannelBuffers.dynamicBuffer();
	public volatile boolean last=false;
	public volatile boolean finished=false;

	public UploadHandler(Channel channel){
		this.channel=channel;
	}

	/**
	 * Synchronized like finish, so a woken waiter sees data and the flags together.
	 */
	public synchronized void addChunk(Object msg){
		final HttpChunk chunk=(HttpChunk)msg;
		data.writeBytes(chunk.getContent());
		if(chunk.isLast()){
			last=true;
			notifyAll();
		}
	}

	public synchronized void finish(){
		finished=true;
		notifyAll();
	}
}
