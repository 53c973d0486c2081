/*
 * Relays bytes between an accepted client channel and a backend TCP connection that the
 * constructor opens asynchronously. Until the connect completes, client reads are queued in
 * pending under lock, behind the optional header. The connect listener then flushes the queue in
 * order, publishes outbound and resumes client reads. Backend reads pass through toClient on their
 * way to the client. Each side toggles the other's readability for back-pressure, and closing
 * either side closes the other after a flush.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.LinkedList;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * Raw TCP relay (despite the name): connects to host:port and copies the bytes both ways until
 * either side closes. Bytes read before the backend is connected are queued. With a token prefix
 * the backend (another gateway) first gets "SJW" + prefix, the header naming the original client.
 */
public class FileServeHandler extends SimpleChannelUpstreamHandler {

	/**
	 * The client channel this handler sits on; it is the target of everything the backend sends.
	 */
	private final Channel inbound;

	/**
	 * Null until the connect succeeds; once set it never changes, and pending is then null.
	 */
	private volatile Channel outbound = null;

	/**
	 * Guards the handoff from pending to outbound: a buffer added after the flush would be lost,
	 * since pending becomes null.
	 */
	private final Object lock = new Object();

	/**
	 * Ordered bytes for the backend, header first when there is one.
	 */
	private LinkedList<ChannelBuffer> pending = new LinkedList<ChannelBuffer>();

	public FileServeHandler(Channel inbound, String host, int port) {
		this(inbound, host, port, null);
	}

	// isTerminalSession: the route came from a registration
	public FileServeHandler(Channel inbound, String host, int port, boolean isTerminalSession) {
		// Passes no prefix, so the backend gets no header on this path.
		this(inbound, host, port, null);
	}

	public FileServeHandler(Channel inbound, final String host, final int port, String tokenPrefix) {
		this.inbound = inbound;

		if(tokenPrefix != null && !NSIOServer.disableIpBalanceHeader) {
			// For example, prefix "abc" queues the six bytes "SJWabc", one byte per character in
			// ISO-8859-1, so the header reaches the backend before any client data.
			this.pending.add(ChannelBuffers.copiedBuffer("SJW" + tokenPrefix, CharsetUtil.ISO_8859_1));
		}

		// The client factory is looked up by the "host:port" text.
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientFactory(host + ":" + port));
		bootstrap.getPipeline().addLast("handler", new OutboundHandler());
		bootstrap.connect(new InetSocketAddress(host, port)).addListener(new ChannelFutureListener() {
			public void operationComplete(ChannelFuture future) {
				if(!future.isSuccess()) {
					System.out.println("Relay connect failed: " + host + ":" + port);
					// If the connect fails, the client is closed after what was already written to
					// it has been flushed.
					closeOnFlush(FileServeHandler.this.inbound);
					return;
				}

				// Flushing under the same lock makes a concurrent messageReceived wait, then write
				// directly behind the queued buffers, so byte order is kept.
				synchronized(lock) {
					outbound = future.getChannel();
					for(ChannelBuffer buffer : pending) {
						outbound.write(buffer);
					}
					pending = null;
				}

				// If the client left while connecting, the new backend connection is closed
				// instead.
				if(FileServeHandler.this.inbound.isConnected()) {
					FileServeHandler.this.inbound.setReadable(true);
				}
				else {
					closeOnFlush(outbound);
				}
			}
		});
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event) {
		ChannelBuffer buffer = (ChannelBuffer) event.getMessage();

		synchronized(lock) {
			// The check and the add must be atomic with the flush in the connect listener.
			if(outbound == null) {
				pending.add(buffer);
				return;
			}
		}

		// This write is outside the lock because outbound no longer changes once it is set.
		outbound.write(buffer);
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext context, ChannelStateEvent event) {
		// Back-pressure: read from the backend only while the client can take it
		if(outbound != null) {
			// When the client's outgoing buffer is full, isWritable is false, so backend reads
			// stop until it drains.
			outbound.setReadable(this.inbound.isWritable());
		}
	}

	@Override
	public void channelClosed(ChannelHandlerContext context, ChannelStateEvent event) {
		// If the client closes before the connect completes, outbound is still null here; the
		// connect listener then closes the backend.
		if(outbound != null) {
			closeOnFlush(outbound);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) {
		// Only the failing channel is closed; the other side follows through its channelClosed.
		closeOnFlush(event.getChannel());
	}

	// what the backend sends, on its way to the client
	protected Object toClient(Object message) {
		// Identity here; a subclass can override it to rewrite backend messages.
		return message;
	}

	/**
	 * The empty write is queued behind earlier writes, so the close only happens after they are
	 * flushed; a channel that is not connected is left alone.
	 */
	static void closeOnFlush(Channel channel) {
		if(channel.isConnected()) {
			channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

	private class OutboundHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void messageReceived(ChannelHandlerContext context, MessageEvent event) {
			inbound.write(toClient(event.getMessage()));
		}

		@Override
		public void channelInterestChanged(ChannelHandlerContext context, ChannelStateEvent event) {
			// The backend's writability decides whether the client is read, mirroring the inbound
			// side.
			inbound.setReadable(event.getChannel().isWritable());
		}

		@Override
		public void channelClosed(ChannelHandlerContext context, ChannelStateEvent event) {
			// The backend closing ends the client connection after a flush.
			closeOnFlush(inbound);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) {
			closeOnFlush(event.getChannel());
		}
	}
}
