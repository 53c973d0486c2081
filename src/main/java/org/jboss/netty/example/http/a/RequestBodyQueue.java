/*
 * Copies the bytes of each HTTP chunk into a blocking queue on the network side and hands them out
 * through a timed poll on the reading side. handle is the producer and take the consumer, and the
 * queue is the only state they share.
 */
package org.jboss.netty.example.http.a;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

// Collects the chunks of a request body for the CgiRunner; an empty array marks the end
public final class RequestBodyQueue {

	private final Channel channel;

	private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();

	public RequestBodyQueue(Channel channel) {
		this.channel = channel;
	}

	public void handle(Object httpChunk) {
		HttpChunk chunk = (HttpChunk)httpChunk;
		ChannelBuffer content = chunk.getContent();
		// Empty chunks are not queued, so an empty array in the queue can only be the marker added
		// for the last chunk.
		if (content.readableBytes() > 0) {
			byte[] bytes = new byte[content.readableBytes()];
			// getBytes with an explicit index leaves the buffer's reader index where it was.
			content.getBytes(content.readerIndex(), bytes);
			chunks.add(bytes);
		}
		if (chunk.isLast()) {
			chunks.add(new byte[0]);
		}
	}

	// Next piece of the body, an empty array at the end, or null if none came within the wait
	public byte[] take(long waitMillis) throws InterruptedException {
		byte[] bytes = chunks.poll(waitMillis, TimeUnit.MILLISECONDS);
		// A timeout on a closed channel is reported as end of body, so the reader stops waiting
		// for chunks that can no longer arrive; on an open channel null means wait again.
		if (bytes == null && !channel.isOpen()) {
			return new byte[0];
		}
		return bytes;
	}
}
