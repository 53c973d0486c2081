/*
 * Copies each raw read into a ring of ten slots before passing the event on unchanged, so a later
 * handler can recover the exact bytes. The getters return the live arrays, and release stops
 * recording.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

// Sits before the HTTP decoder and keeps copies of the last raw reads (newest first),
// so that WebSocketServerHandler can replay the original bytes to the web server
public class HttpCatchHandler extends SimpleChannelUpstreamHandler {

	/**
	 * Only the last ten reads are kept.
	 */
	private static final int SLOTS = 10;

	private ChannelBuffer[] buffers = new ChannelBuffer[SLOTS];

	private int[] lengths = new int[SLOTS];

	public HttpCatchHandler() {
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event) throws Exception {
		Object message = event.getMessage();

		synchronized(this) {
			// After release, buffers is null and reads are passed on without copying.
			if(this.buffers != null && message instanceof ChannelBuffer) {
				ChannelBuffer buffer = (ChannelBuffer) message;
				// Shifts every slot down by one and drops slot 9; after twelve reads, slot 0 holds
				// the twelfth and slot 9 the third.
				System.arraycopy(this.buffers, 0, this.buffers, 1, SLOTS - 1);
				System.arraycopy(this.lengths, 0, this.lengths, 1, SLOTS - 1);
				// A copy is needed because downstream decoding consumes the original buffer's
				// readable bytes.
				this.buffers[0] = ChannelBuffers.copiedBuffer(buffer);
				this.lengths[0] = buffer.readableBytes();
			}
		}

		// Every event goes upstream, whether or not it was recorded.
		context.sendUpstream(event);
	}

	public synchronized ChannelBuffer[] getBuffers() {
		// This is the live array, not a snapshot, so later reads shift its contents.
		return this.buffers;
	}

	public synchronized int[] getLengths() {
		return this.lengths;
	}

	// Drops the copies; nothing is recorded afterwards
	public synchronized void release() {
		this.buffers = null;
		this.lengths = null;
	}
}
