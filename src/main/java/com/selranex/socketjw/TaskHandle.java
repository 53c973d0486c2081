/*
 * Numbers each remote-to-browser frame and keeps the last ten in a ring so they can be sent again
 * when a browser comes back. frame copies the bytes into the next slot and returns the script that
 * carries them. run replays the whole ring, oldest first, through the client's sendScript. Both
 * are synchronized, so a replay never sees a slot half written.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

import com.selranex.socketjw.codec.Base64Encoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

//sender of a tunnel client with the ring of the last 10 frames (resent after uniqueid)
public class TaskHandle extends TimerTask {
	public volatile boolean cancelled=false;
	/**
	 * Filled with empty buffers so a replay before ten frames exist sends empty payloads for the
	 * unused slots.
	 */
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

	//keeps a copy of the remote's bytes in the ring: W.eS("<seq>","<b64>") for the browser
	public synchronized String frame(ChannelBuffer buf){
		final byte[] bytes=new byte[buf.readableBytes()];
		// This consumes the caller's buffer; the ring keeps its own copy.
		buf.readBytes(bytes);
		index=(index+1)%buffers.length;
		base++;
		buffers[index]=ChannelBuffers.wrappedBuffer(bytes);
		return "W.eS(\""+base+"\",\""+Base64Encoder.encode(bytes)+"\");";
	}

	//the last frames again, oldest first, with their sequence numbers
	@Override
	public synchronized void run(){
		String script="";
		int slot=index;
		// With base 23 and index 3, the loop goes from slot 4 with seq 14 round to slot 3 with seq
		// 23.
		int seq=base-buffers.length;
		for(int i=0;i<buffers.length;i++){
			slot=(slot+1)%buffers.length;
			seq++;
			final ChannelBuffer saved=buffers[slot];
			script+="W.eS(\""+seq+"\",\""+(saved.readableBytes()>0?Base64Encoder.encode(saved.array()):"")+"\");";
		}
		client.sendScript(script,true);
	}
}
