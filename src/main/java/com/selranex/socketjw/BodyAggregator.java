/*
 * passChunks is per-aggregator state: a chunked upload request sets it and its last chunk clears
 * it. While it is set, requests and chunks go upstream unmerged.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;

// Aggregates request bodies, except chunked uploads, whose chunks WebSocketServerHandler takes itself;
// once the context is marked with a ChannelState everything passes through
public class BodyAggregator extends HttpChunkAggregator {

	private boolean passChunks = false;

	public BodyAggregator(int maxContentLength) {
		super(maxContentLength);
	}

	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event) throws Exception {
		Object message = event.getMessage();

		if(context.getAttachment() instanceof ChannelState) {
			context.sendUpstream(event);
			return;
		}

		if(message instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) message;
			// Every new request resets the mode: a chunked request whose URI contains uploadPath
			// sets it, and any other request clears it.
			this.passChunks = request.isChunked() && request.getUri().indexOf(WebSocketServerHandler.uploadPath) >= 0;
		}

		if(this.passChunks) {
			// The last chunk still goes upstream, so the handler sees the upload end.
			if(message instanceof HttpChunk && ((HttpChunk) message).isLast()) {
				this.passChunks = false;
			}
			context.sendUpstream(event);
			return;
		}

		super.messageReceived(context, event);
	}
}
