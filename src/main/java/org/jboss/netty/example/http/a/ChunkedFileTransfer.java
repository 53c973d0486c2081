/*
 * Streams a file or byte range after its response header in paced steps. The constructor waits for
 * the header write, then calls start(0, -1), or close if that write failed. Each step writes up to
 * 16 chunks of 16 KiB read from the RandomAccessFile. close stops the timer, closes the file and
 * unregisters the transfer from its owner.
 */
package org.jboss.netty.example.http.a;

import java.io.RandomAccessFile;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;

// Sends a file (or the byte range) in chunks after its header, pausing until the last chunks
// are written
public final class ChunkedFileTransfer extends PacedTransfer {

	private static final int CHUNK_SIZE = 16384;

	private final Channel channel;

	private final FileServerHandler owner;

	private final RandomAccessFile raf;

	private final boolean keepAlive;

	/**
	 * Next offset to send; it runs up to end + 1.
	 */
	private long position;

	private final long end;

	private ChannelFuture inFlight = null;

	public ChunkedFileTransfer(HttpRequest req, ChannelFuture headerWrite, ByteRange range, long fileLength, FileServerHandler owner, RandomAccessFile raf, ChannelHandlerContext ctx) {
		this.channel = ctx.getChannel();
		this.owner = owner;
		this.raf = raf;
		this.keepAlive = HttpHeaders.isKeepAlive(req);
		this.position = range != null ? range.start : 0;
		// Inclusive end; for an empty file it is -1, so the first step sends nothing and finishes.
		this.end = range != null ? range.end : fileLength - 1;
		headerWrite.addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) {
				if (future.isSuccess()) {
					start(0, -1);
				} else {
					close();
				}
			}
		});
	}

	protected void step() {
		try {
			// paced by the last write, not by isWritable(): written from this (non-I/O) thread, Netty
			// can leave that flag false for good once its queue drains while it is being set
			if (inFlight != null && !inFlight.isDone()) {
				return;
			}
			ChannelFuture last = null;
			for (int sent = 0; sent < 16 && position <= end; sent++) {
				if (!channel.isOpen()) {
					close();
					return;
				}
				// Example: range 0..40000 goes out as 16384, 16384 and 7233 bytes, all within one
				// step.
				int length = (int)Math.min(CHUNK_SIZE, end - position + 1);
				byte[] bytes = new byte[length];
				raf.seek(position);
				raf.readFully(bytes);
				position += length;
				last = inFlight = channel.write(ChannelBuffers.wrappedBuffer(bytes));
			}
			// Without keep-alive the channel closes after the last chunk is written, or at once if
			// this step wrote nothing.
			if (position > end) {
				close();
				if (!keepAlive) {
					if (last != null) {
						last.addListener(ChannelFutureListener.CLOSE);
					} else {
						FileServerHandler.closeChannel(channel);
					}
				}
			}
		} catch (Exception e) {
			// A read or write failure ends both the transfer and the connection.
			close();
			FileServerHandler.closeChannel(channel);
		}
	}

	public void close() {
		stopTimer();
		try {
			raf.close();
		} catch (Exception ignore) { }
		// Clears the owner's field only if a newer transfer has not already replaced this one.
		if (owner.activeTransfer == this) {
			owner.activeTransfer = null;
		}
	}
}
