/*
 * Starts a small HTTP server on a fixed loopback host and answers each request with one plain-text
 * reply, then closes the connection. listen binds the socket through an NIO bootstrap and records
 * the port in serverPort. Each connection gets its own pipeline of request decoder, response
 * encoder and SnoopHandler, which answers only request heads.
 */
package org.jboss.netty.example.http.snoop;

import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.NSIOServer;

// Internal server for the /w0j.. requests PortUnificationHandler passes on: /w0jw/ answers the
// instance id, anything else 404
public final class HttpSnoopServer {

	// host and port the gateway proxies to
	public static String serverHost = "127.0.0.2";

	/**
	 * Stays 0 until listen has been called; listen sets it right after the bind.
	 */
	public static int serverPort = 0;

	public static void listen(int port) {
		// Two cached pools: one for the boss threads that accept connections, one for the worker
		// threads that do the I/O.
		ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		// Turns off Nagle on accepted sockets so the small replies leave without delay.
		bootstrap.setOption("child.tcpNoDelay", true);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				ChannelPipeline pipeline = Channels.pipeline();
				pipeline.addLast("decoder", new HttpRequestDecoder());
				pipeline.addLast("encoder", new HttpResponseEncoder());
				pipeline.addLast("handler", new SnoopHandler());
				return pipeline;
			}
		});
		// In this Netty line, bind waits for the binding and throws ChannelException on failure,
		// so the lines below run only once the port is open.
		bootstrap.bind(new InetSocketAddress(serverHost, port));
		serverPort = port;
		System.out.println("Snoop server at: " + serverHost + ":" + port);
	}

	private static final class SnoopHandler extends SimpleChannelUpstreamHandler {

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			// Chunk messages that follow a chunked request are dropped; only the request head gets
			// an answer.
			if (!(e.getMessage() instanceof HttpRequest)) {
				return;
			}
			HttpRequest req = (HttpRequest)e.getMessage();
			// A prefix test, so /w0jw, /w0jw/ and /w0jwx all count as known, while /w0jx gets the
			// 404.
			boolean known = req.getUri().startsWith("/w0jw");
			HttpResponse res = new DefaultHttpResponse(HTTP_1_1, known ? HttpResponseStatus.OK : HttpResponseStatus.NOT_FOUND);
			res.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
			res.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-cache");
			// Unknown paths get an empty body, so their Content-Length is 0.
			res.setContent(ChannelBuffers.copiedBuffer(known ? NSIOServer.instanceId : "", CharsetUtil.UTF_8));
			// The length comes from the encoded UTF-8 buffer, so multi-byte characters in the id
			// are counted in bytes, not chars.
			HttpHeaders.setContentLength(res, res.getContent().readableBytes());
			// the gateway relays the whole connection here, so a next request on it must not stay
			HttpHeaders.setKeepAlive(res, false);
			ChannelFuture future = e.getChannel().write(res);
			// CLOSE fires when the write completes, whether or not it succeeded, so every
			// connection serves exactly one request.
			future.addListener(ChannelFutureListener.CLOSE);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			// Any error in the pipeline just closes the connection without a reply.
			e.getChannel().close();
		}
	}
}
