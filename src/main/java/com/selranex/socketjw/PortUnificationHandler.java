/*
 * Chooses, from the first bytes of each accepted connection, the protocol it carries and rewires
 * the Netty pipeline to match. messageReceived gathers at least five bytes (or exactly "_AU"),
 * applies an optional "SJW" forwarded-client header, and passes the bytes to detectProtocol. That
 * method terminates TLS, routes by SNI or Host to a balance target, or installs the handler for
 * the plain protocol it finds. After TLS is recognised, the same instance sits behind "ssl" with
 * detecting false and classifies the decrypted bytes. Every handoff removes this handler and
 * clears channel. Tunnel requests register routes that later RDP and "_AU" connections from the
 * same client pick up.
 */
package com.selranex.socketjw;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.example.http.snoop.HttpSnoopServer;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import sni.ClientHelloParser;
import sni.ServerNameEntry;

/**
 * Port unification handler: inspects the first bytes of a connection and installs
 * the matching handler (TLS, HTTP, socket.io, RDP, RDG/RPC, flash policy and
 * tunnel requests) in the pipeline.
 */
public class PortUnificationHandler extends SimpleChannelUpstreamHandler {
	
	/**
	 * 0 for no tilde marker, 1 for "~-" and 2 for "~~", as classifyTildeMarker returns. A value of
	 * 2 keeps socket.io paths off the web socket pipeline.
	 */
	private int requestKind = 0;
	
	/**
	 * Characters between the tilde marker and the next slash or space, for example "abc" from "GET
	 * /~-abc/x". It is reset to empty at the start of each parse.
	 */
	private String requestToken = "";

	/**
	 * InetSocketAddress text of the peer, set in channelConnected and copied into PipelineInfo
	 * with the address fields below.
	 */
	public String remoteAddress = "";

	/**
	 * Client IP text. It is part of the route lookup key protocolFlag + remoteHost + localAddress,
	 * and an accepted SJW header replaces it with the forwarded client.
	 */
	private String remoteHost = "";

	/**
	 * Compared with NSIOServer.httpsPort and flashPort to decide on mutual TLS and on which HTTP
	 * refusals apply.
	 */
	private int localPort = 0;

	public String localAddress = "";
	
	/**
	 * Decimal text of localPort, the form stored in PipelineInfo.localPort.
	 */
	private String localPortText = "";

	/**
	 * The first disconnect sets this under the lock so cleanup runs once; exceptionCaught also
	 * reads it so it does not close a channel that is already gone.
	 */
	private volatile boolean disconnected = false;

	/**
	 * Set by the first exceptionCaught call so that later calls do nothing.
	 */
	private volatile boolean exceptionSeen = false;

	/**
	 * True for the plain-text stage and false once a TLS handshake is taken. The instance
	 * reinserted behind "ssl" therefore skips the TLS test, the HTTPS redirect and the
	 * HTTP-on-HTTPS refusal.
	 */
	private boolean detecting;

	/**
	 * The accepted channel. It is nulled on every handoff to another handler and after a
	 * disconnect, so it must be read before a switch helper runs.
	 */
	public volatile Channel channel = null;

	/**
	 * 0 with no tilde marker; otherwise the offset of the slash that ends the token, or its
	 * negation when a space comes first. "GET /~-abc/x" gives 10 and "GET /~-abc HTTP" gives -10.
	 * The value is passed to ConfigHandler.
	 */
	private int pathOffset = 0;
	
	/**
	 * Set once by cleanupConnection. After that, channelConnected no longer registers this handler
	 * in channelSessions.
	 */
	public volatile boolean cleanedUp = false;

	/**
	 * 0 while unregistered. Otherwise it holds milliseconds: the connect time, then a point 5000
	 * ms ahead once TLS starts and on each short decrypted read. It is cleared together with the
	 * channelSessions entry.
	 */
	public volatile long deadline = 0;
	
	/**
	 * Bytes from reads too short to classify, kept until more arrive. They are touched only
	 * through the synchronized bufferPendingBytes.
	 */
	private volatile byte[] pendingBytes = null;

	/**
	 * A new handler starts in the plain-text stage.
	 */
	public PortUnificationHandler() {
		detecting = true;
	}

	/**
	 * These empty overrides stop the lifecycle events here; the SimpleChannelUpstreamHandler
	 * defaults would pass them on to later handlers.
	 */
	@Override
	public void channelBound(ChannelHandlerContext context, ChannelStateEvent event) {
	}

	@Override
	public void channelOpen(ChannelHandlerContext context, ChannelStateEvent event) {
	}

	@Override
	public void channelConnected(ChannelHandlerContext context, ChannelStateEvent event) {
		
		this.channel = event.getChannel();
		
		// Addresses, registration and PipelineInfo are filled only during the plain-text stage.
		if(!this.detecting) {
			return;
		}
		
		InetSocketAddress addr = (InetSocketAddress) this.channel.getRemoteAddress();
		this.remoteAddress = addr.toString();
		this.remoteHost    = addr.getAddress().getHostAddress();
		this.localAddress  = ((InetSocketAddress)this.channel.getLocalAddress()).toString();
		this.localPort     = ((InetSocketAddress)this.channel.getLocalAddress()).getPort();
		this.localPortText = "" + this.localPort;
		
		// Registers this handler in channelSessions with the connect time. This is skipped when a
		// deadline is already set, or when a cleanup, such as from an earlier disconnect, has
		// already run.
		if(this.deadline == 0) {
			if(!this.cleanedUp) {
				this.deadline = System.currentTimeMillis();
				NSIOServer.channelSessions.put(event.getChannel(), this);
			}
		}
						
		// If the pipeline is not a PipelineInfo, the cast throws and the exception is ignored; the
		// addresses then live only in this handler.
		try {
			PipelineInfo pipelineInfo = (PipelineInfo) context.getPipeline();
			
			pipelineInfo.remoteAddress = this.remoteAddress;
			pipelineInfo.remoteHost = this.remoteHost;
			pipelineInfo.localAddress = this.localAddress;
			pipelineInfo.localPort = this.localPortText;
		}
		catch(Exception e) {
		}
	}

	/**
	 * Classifies the bytes and rewires the pipeline. It returns the buffer to forward upstream to
	 * the handler just added, or null when the bytes are consumed by a redirect, a refusal or a
	 * close. Callers guarantee five readable bytes or the three-byte "_AU" marker (auMarker true).
	 * Any exception logs its message and closes the connection.
	 */
	private ChannelBuffer detectProtocol(ChannelHandlerContext context, ChannelBuffer buffer, boolean auMarker) {
		
		try {
			int limit = buffer.readableBytes();

			short firstByte = buffer.getUnsignedByte(buffer.readerIndex());

			Object[] session;

			boolean isTlsHandshake = false;

			// TLS record content types, 255, or an SSLv2 header with the high bit set
			switch(firstByte) {
				case 20:
				case 21:
				case 22:
				case 23:
				case 255:
					isTlsHandshake = true;
					break;
				default:
					if(firstByte >= 128) {
						isTlsHandshake = true;
					}
			}

			// The instance reinserted behind the SslHandler sees decrypted data with detecting
			// false, so it never starts a second TLS layer.
			if(!this.detecting) {
				isTlsHandshake = false;
			}

			if(isTlsHandshake) {
				PipelineInfo pipelineInfo = (PipelineInfo) context.getPipeline();
				pipelineInfo.protocolSuffix = ",ssl";
				pipelineInfo.secure = true;

				// With domain balancing, a ClientHello whose first SNI name is a balanceRoutes key
				// is forwarded, still encrypted, to that route. The TLS bytes are returned
				// unchanged for the new FileServeHandler.
				if(NSIOServer.domainBalanceEnabled) {
					session = findRouteByServerName(buffer);
					if(session != null) {
						cleanupConnection(context);
						TextUtil.markChannel(this.channel, false, session);
						ChannelPipeline pipeline = context.getPipeline();
						// The prefix uses the comma layout that messageReceived reads back from an
						// "SJW" header: remoteAddress,remoteHost,localAddress,localPort, then
						// ",ssl" once TLS is seen, then "(#)".
						String tokenPrefix = pipelineInfo.remoteAddress + "," + pipelineInfo.remoteHost + "," + pipelineInfo.localAddress + "," + pipelineInfo.localPort + pipelineInfo.protocolSuffix + "(#)";
						pipeline.addLast("handler", new FileServeHandler(this.channel, (String)session[0], ((int[])session[1])[0], tokenPrefix));
						pipeline.remove(this);
						this.channel = null;
						return buffer;
					}
				}

				// From here on the instance belongs to the TLS stage. Its channelSessions
				// registration is kept, and a later deadline is set below.
				this.detecting = false;

				ChannelPipeline pipeline = context.getPipeline();

				try {
					((SslCapablePipeline)pipeline).setSslEnabled(true);
				}
				catch(Exception e) {
				}

				// Protocols and suites come from the static lists built on the first call; after
				// that first call, every connection gets a fresh engine.
				SSLEngine sslEngine = createFilteredSslEngine();

				// setUseCipherSuitesOrder is reached by reflection so the server's suite order
				// applies where the runtime offers it. Any failure leaves the engine's default
				// ordering.
				if(NSIOServer.javaVersion > 1.7) {
					try {
						SSLParameters sslParams = sslEngine.getSSLParameters();
						Method setOrderMethod = sslParams.getClass().getMethod("setUseCipherSuitesOrder", Boolean.TYPE);
						setOrderMethod.invoke(sslParams, true);
						sslEngine.setSSLParameters(sslParams);
					}
					catch(Exception e) {
					}
				}

				// With defaultTls, the filtered default protocols are used with the engine's
				// default suites. Otherwise the protocols and the ordered suites derived from
				// tls.bin apply.
				if(NSIOServer.defaultTls) {
					sslEngine.setEnabledProtocols(enabledProtocols);
				}
				else {
					sslEngine.setEnabledProtocols(defaultProtocols);
					sslEngine.setEnabledCipherSuites(enabledCipherSuites);
				}

				sslEngine.setUseClientMode(false);

				// Client certificates are demanded only on the HTTPS port, and only when
				// forceMutualAuth is set.
				if(NSIOServer.forceMutualAuth && this.localPort == NSIOServer.httpsPort) {
					sslEngine.setNeedClientAuth(true);
				}

				// Order matters here. "ssl" is appended, then this same instance is appended after
				// it, and remove(this) drops the earlier entry, which Netty's lookup from the head
				// finds first. The returned bytes travel on toward "ssl", whose decrypted output
				// reaches this instance again with detecting false.
				pipeline.addLast("ssl", new SslHandler(sslEngine));
				pipeline.addLast("unificationA", this);

				this.deadline = System.currentTimeMillis() + 5000;

				pipeline.remove(this);

				// The monitor is added only when the head is not already a TrafficMonitor, so
				// repeated setups do not stack monitors.
				if(!(pipeline.getFirst() instanceof TrafficMonitor)) {
					pipeline.addFirst("traffic", new TrafficMonitor());
				}

				return buffer;
			}

			// Plain-text paths leave channelSessions here, before any routing, so rejected and
			// closed connections are unregistered too.
			cleanupConnection(context);

			// b1 is read unchecked because of the caller's three-byte minimum. b5 to b7 are -1
			// when absent, which matches no byte value tested below.
			short b1  = buffer.getUnsignedByte(buffer.readerIndex() + 1);
			short b5  = (limit > 5) ? buffer.getUnsignedByte(buffer.readerIndex() + 5) : -1;
			short b6  = (limit > 6) ? buffer.getUnsignedByte(buffer.readerIndex() + 6) : -1;
			short b7  = (limit > 7) ? buffer.getUnsignedByte(buffer.readerIndex() + 7) : -1;

			boolean hasHttpPrefix = false;

			int offset = 0;
			// coreOffset is where the path-relative tests start. It moves past a tilde token so
			// later checks read the rest of the path as if it followed "GET /".
			int coreOffset = buffer.readerIndex();

			// Path starting with a "~-" or "~~" marker: read the token up to the next slash
			if((hasHttpPrefix = PortUnificationHandler.isHttpRequestLine(firstByte, b1, buffer)) && (this.requestKind = PortUnificationHandler.classifyTildeMarker(b5, b6, b7)) > 0) {
				// the token starts after "GET /~-" (7 bytes), "POST /~-" or "HEAD /~-" (8)
				offset = (firstByte == 71) ? 7 : 8;

				this.requestToken = "";

				// Collects token bytes until a slash, which is remembered in pathOffset and
				// skipped, or a space, which means the request target ended with no slash after
				// the token.
				while(offset < limit) {
					short pathByte = buffer.getUnsignedByte(buffer.readerIndex() + offset);
					if(pathByte == 47) {
						this.pathOffset = offset;
						offset++;
						break;
					}
					if(pathByte != 32) {
						this.requestToken += (char) pathByte;
						offset++;
						continue;
					}
					// With no closing slash, and unless that is disabled, the client is redirected
					// to the same marker and token plus a slash. The three bytes before the token
					// are the "/~-" or "/~~" prefix, so "GET /~-abc HTTP/1.1" gets "/~-abc/".
					this.pathOffset = -offset;
					if(!NSIOServer.disableThirdPermMoved) {
						int redirectIndex = buffer.readerIndex() + offset - this.requestToken.length();
						String redirectUrl = "" + ((char)buffer.getUnsignedByte(redirectIndex - 3)) + ((char)buffer.getUnsignedByte(redirectIndex - 2)) + ((char)buffer.getUnsignedByte(redirectIndex - 1)) + this.requestToken + "/";
						PortUnificationHandler.sendRedirectTo(context, redirectUrl);
						return null;
					}
					break;
				}

				// Subtracting 5 realigns the path checks so that coreOffset + 5 lands on the first
				// byte after the token's slash. For "GET /~-abc/socket.io/", the slash is at 10,
				// offset becomes 11 and then 6, and b5 reads index 11, the 's'.
				offset -= 5;
				coreOffset = buffer.readerIndex() + offset;
				b5 = (limit > (5 + offset)) ? buffer.getUnsignedByte(coreOffset + 5) : -1;
				b6 = (limit > (6 + offset)) ? buffer.getUnsignedByte(coreOffset + 6) : -1;
				b7 = (limit > (7 + offset)) ? buffer.getUnsignedByte(coreOffset + 7) : -1;
			}

			if(hasHttpPrefix) {
				// "socket.io/" path, with '.', ',' or '_' before "io"
				int socketIoMatch;

				// The first form is for a path starting at index 5 (GET, or after a tilde token);
				// the second, one byte later, is for "POST /" and "HEAD /". Every byte through the
				// closing slash must be readable, hence the limits offset + 15 and offset + 16.
				if(b5 == 115 && b6 == 111 && b7 == 99) {
					if(limit >= offset + 15) {
						short c8  = buffer.getUnsignedByte(coreOffset + 8);
						short c9  = buffer.getUnsignedByte(coreOffset + 9);
						short c10 = buffer.getUnsignedByte(coreOffset + 10);
						short c11 = buffer.getUnsignedByte(coreOffset + 11);
						short c12 = buffer.getUnsignedByte(coreOffset + 12);
						short c13 = buffer.getUnsignedByte(coreOffset + 13);
						short c14 = buffer.getUnsignedByte(coreOffset + 14);

						if(c8 == 107 && c9 == 101 && c10 == 116 && c12 == 105 && c13 == 111 && c14 == 47 && (c11 == 46 || c11 == 44 || c11 == 95)) {
							socketIoMatch = 1;
						}
						else {
							socketIoMatch = 0;
						}
					}
					else {
						socketIoMatch = 0;
					}
				}
				else if(b6 == 115 && b7 == 111 && ((limit > offset + 8) ? buffer.getUnsignedByte(coreOffset + 8) : -1) == 99 && limit >= offset + 16) {
					short c9  = buffer.getUnsignedByte(coreOffset + 9);
					short c10 = buffer.getUnsignedByte(coreOffset + 10);
					short c11 = buffer.getUnsignedByte(coreOffset + 11);
					short c12 = buffer.getUnsignedByte(coreOffset + 12);
					short c13 = buffer.getUnsignedByte(coreOffset + 13);
					short c14 = buffer.getUnsignedByte(coreOffset + 14);
					short c15 = buffer.getUnsignedByte(coreOffset + 15);

					if(c9 == 107 && c10 == 101 && c11 == 116 && c13 == 105 && c14 == 111 && c15 == 47 && (c12 == 46 || c12 == 44 || c12 == 95)) {
						socketIoMatch = 2;
					}
					else {
						socketIoMatch = 0;
					}
				}
				else {
					socketIoMatch = 0;
				}

				// socket.io requests under a "~~" token fall through to the other HTTP routes.
				// When HTTP is allowed, the order is: HTTPS redirect, then Host balancing, then a
				// fresh codec pipeline. A refusal returns null because isHttpAllowed has already
				// replied.
				if(socketIoMatch > 0 && this.requestKind != 2) {
					if(isHttpAllowed(context)) {
						if(NSIOServer.disableHttpOnly && this.detecting) {
							redirectToHttps(context, buffer);
							return buffer;
						}

						if(NSIOServer.balanceEnabled && (session = findRouteByHost(buffer)) != null) {
							TextUtil.markChannel(this.channel, false);
							ChannelPipeline pipeline = context.getPipeline();
							PipelineInfo pipelineInfo = (PipelineInfo) pipeline;
							String tokenPrefix = pipelineInfo.remoteAddress + "," + pipelineInfo.remoteHost + "," + pipelineInfo.localAddress + "," + pipelineInfo.localPort + pipelineInfo.protocolSuffix + "(#)";
							pipeline.addLast("handler", new SessionHandler(this.channel, (String)session[0], ((int[])session[1])[0], false, true, tokenPrefix));
							pipeline.remove(this);
							this.channel = null;
							return buffer;
						}

						// Each socket.io connection gets its own decoder, aggregator, encoder and
						// compressor in front of the one shared NSIOServer.webSocketHandler.
						ChannelPipeline pipeline = context.getPipeline();
						pipeline.addLast("httpcatch", new HttpCatchHandler());
						pipeline.addLast("decoder", new HttpRequestDecoder());
						pipeline.addLast("aggregator", new BodyAggregator(1310720));
						pipeline.addLast("encoder", new HttpResponseEncoder());
						pipeline.addLast("deflater", new HttpContentCompressor());
						pipeline.addLast("handler5", NSIOServer.webSocketHandler);
						pipeline.remove(this);
						this.channel = null;
						return buffer;
					}

					return null;
				}

				// Admin paths: "w00" closes at once. After "w0j", "1" or "2" answers with server
				// status, "3" reloads configuration, and anything else goes to a ConfigHandler at
				// HttpSnoopServer's host and port.
				if(b5 == 119 && b6 == 48 && (b7 == b6 || b7 == 106)) {
					if(b7 == b6) {
						Channel channel = context.getChannel();
						channel.close();
						return null;
					}
					else if(b7 == 106) {
						short b8 = (limit > (8 + offset)) ? buffer.getUnsignedByte(coreOffset + 8) : -1;

						if(b8 == 49 || b8 == 50) {
							TextUtil.markChannel(this.channel, false);
							sendServerStatus(context, buffer, b8);
							return buffer;
						}
						else if(b8 == 51) {
							String message = "";

							// A config reload is accepted only on a loopback local address (127.x,
							// "::1" or the long IPv6 form). Otherwise reloadConfigFiles sends this
							// refusal text, unless the Host maps to a balance route first.
							InetSocketAddress localAddr = (InetSocketAddress)this.channel.getLocalAddress();
							String addrIp = localAddr.getAddress().getHostAddress();

							if(!addrIp.startsWith("127.") && !addrIp.equals("::1") && !addrIp.equals("0:0:0:0:0:0:0:1")) {
								message = "Configuration change not possible for external address: " + addrIp;
							}

							reloadConfigFiles(context, buffer, message);
							return buffer;
						}
						else {
							TextUtil.markChannel(this.channel, false);
							if(NSIOServer.balanceEnabled && (session = findRouteByHost(buffer)) != null) {
								ChannelPipeline pipeline = context.getPipeline();
								PipelineInfo pipelineInfo = (PipelineInfo) pipeline;
								String tokenPrefix = pipelineInfo.remoteAddress + "," + pipelineInfo.remoteHost + "," + pipelineInfo.localAddress + "," + pipelineInfo.localPort + pipelineInfo.protocolSuffix + "(#)";
								pipeline.addLast("handler", new SessionHandler(this.channel, (String)session[0], ((int[])session[1])[0], false, true, tokenPrefix));
								pipeline.remove(this);
								this.channel = null;
								return buffer;
							}

							ChannelPipeline pipeline = context.getPipeline();
							pipeline.addLast("handler", new ConfigHandler(this.channel, HttpSnoopServer.serverHost, HttpSnoopServer.serverPort, this.pathOffset));
							pipeline.remove(this);
							this.channel = null;
							return buffer;
						}
					}
					else if(!isHttpAllowed(context)) {
						return null;
					}
					else {
						TextUtil.markChannel(this.channel, false);
						routeToHttpHandlers(context, buffer);
						return buffer;
					}
				}
				else if(!isHttpAllowed(context)) {
					return null;
				}
				else {
					TextUtil.markChannel(this.channel, false);
					routeToHttpHandlers(context, buffer);
					return buffer;
				}
			}

			// Non-HTTP protocols are tested at fixed positions from the start of the buffer;
			// missing bytes read as -1.
			short b2  = limit > 2 ? buffer.getUnsignedByte(buffer.readerIndex() + 2) : -1;
			short b3  = limit > 3 ? buffer.getUnsignedByte(buffer.readerIndex() + 3) : -1;
			short b4  = limit > 4 ? buffer.getUnsignedByte(buffer.readerIndex() + 4) : -1;

			// "_AU" connections use the route a tunnel request registered under flag "3" for this
			// client and local address. Without one, they go to the SSH host and port.
			if(auMarker) {
				if((session = lookupRoute("3")) == null) {
					TextUtil.markChannel(this.channel, false);
					ChannelPipeline pipeline = context.getPipeline();
					pipeline.addLast("handler", new SessionHandler(this.channel, NSIOServer.sshHost, NSIOServer.sshPort, true));
					pipeline.remove(this);
					this.channel = null;
					return buffer;
				}
				else {
					TextUtil.markChannel(this.channel, false);
					switchToFileHandler(context, session);
					return buffer;
				}
			}
			else if(firstByte == 106 && b1 == 119 && b2 == 115) {
				if(b3 == 74 && b4 == 87 && b5 == 83 && limit > 6) {
					handleTunnelRequest(context, buffer);
					return buffer;
				}
				else if(b3 == 68 && b4 == 73 && b5 == 82 && limit > 6) {
					// The text after the six-byte "jwsDIR" is decoded as UTF-8 from the backing
					// array, cut to the readable length.
					String decoded = "";
					byte[] raw = buffer.array();

					if(raw.length != buffer.readableBytes()) {
						byte[] trimmed = new byte[buffer.readableBytes()];
						System.arraycopy(raw, 0, trimmed, 0, trimmed.length);
						raw = trimmed;
					}
					try {
						decoded = new String(raw, "UTF-8").substring(6);
					}
					catch(Exception e) {
					}

					// "+J+W+S+host]" names the target. A host containing "/~~" becomes "localhost"
					// plus the part from "/~~", after trailing slashes and backslashes are
					// dropped, so "srv/~~app/" gives "localhost/~~app". Other hosts go through
					// toAsciiHost.
					if(decoded.startsWith("+J+W+S+")) {
						decoded = decoded.substring(7);
						int closeIdx = decoded.indexOf("]");
						if(closeIdx >= 0) {
							String host = decoded.substring(0, closeIdx);
							String key = null;
							int tildeIdx = host.indexOf("/~~");
							if(tildeIdx >= 0) {
								while(true) {
									if(host.endsWith("/") || host.endsWith("\\")) {
										host = host.substring(0, host.length() - 1);
										continue;
									}
									key = "localhost" + host.substring(tildeIdx);
									break;
								}
							}
							else {
								key = toAsciiHost(host);
							}

							// "jwsDIR" and the payload bytes as they came (a text round trip changed binary ones)
							int payloadStart = ("jwsDIR+J+W+S+" + decoded.substring(0, closeIdx + 1)).getBytes(CharsetUtil.UTF_8).length;
							// Example: "jwsDIR+J+W+S+hostA]xyz" gives payloadStart 19, so the new
							// buffer is "jwsDIR" followed by the original bytes "xyz".
							buffer = ChannelBuffers.wrappedBuffer(ChannelBuffers.copiedBuffer("jwsDIR", CharsetUtil.US_ASCII), buffer.slice(buffer.readerIndex() + payloadStart, limit - payloadStart));
							// A matching balance route gets a FileServeHandler. An unknown host
							// falls back to LegacyHandler, which receives the rebuilt buffer as
							// well.
							if(key.length() > 0 && (session = NSIOServer.balanceRoutes.get(key)) != null) {
								TextUtil.markChannel(this.channel, false);
								switchToFileHandler(context, session);
								return buffer;
							}
							else {
								TextUtil.markChannel(this.channel, false);
								switchToLegacyHandler(context);
								return buffer;
							}
						}
						else {
							// A header without "]" cannot name a host, so the connection is
							// closed.
							Channel channel = context.getChannel();
							if(channel.isConnected()) {
								channel.close();
							}

							return null;
						}
					}
					else {
						// Without the "+J+W+S+" marker, the data goes unchanged to LegacyHandler.
						TextUtil.markChannel(this.channel, false);
						switchToLegacyHandler(context);
						return buffer;
					}
				}
				else {
					// Other "jws" prefixes are forwarded upstream without a handoff, and this
					// handler stays in the pipeline.
					return buffer;
				}
			}
			else if(b5 == 224 && firstByte == 3 && b1 == 0 && b2 == 0 && limit > 5) {
				String localAddrIp;
				// rdpPortNegated turns away every RDP connection that did not arrive on a loopback
				// local address.
				if(NSIOServer.rdpPortNegated) {
					InetSocketAddress localAddr = (InetSocketAddress)this.channel.getLocalAddress();
					localAddrIp = localAddr.getAddress().getHostAddress();
					
					if(!localAddrIp.startsWith("127.") && !localAddrIp.equals("::1") && !localAddrIp.equals("0:0:0:0:0:0:0:1")) {
						System.out.println("RDP forwarding disabled for connection: " + localAddrIp);
						
						Channel channel = context.getChannel();
						if(channel.isConnected()) {
							channel.close();
						}

						return null;
					}
				}

				// Routes are tried in this order: a tunnel registration under flag "1", then a
				// TasksContainer in sessionEntries under the same key, then the fixed rdpHost and
				// rdpPort. The fixed target is refused for non-loopback local addresses when
				// rdpPortSuffix is set.
				if((session = lookupRoute("1")) == null) {
					TasksContainer tasksContainer;
					if(NSIOServer.sessionEntries.isEmpty() || (tasksContainer = NSIOServer.sessionEntries.get("1" + this.remoteHost + this.localAddress)) == null) {
						session = null;
					}
					else {
						session = tasksContainer.getRoute();
					}

					if(session == null) {
						if(NSIOServer.rdpPortSuffix) {
							InetSocketAddress localAddr = (InetSocketAddress)this.channel.getLocalAddress();
							localAddrIp = localAddr.getAddress().getHostAddress();
							
							if(!localAddrIp.startsWith("127.") && !localAddrIp.equals("::1") && !localAddrIp.equals("0:0:0:0:0:0:0:1")) {
								System.out.println("RDP disabled for non proved connection: " + localAddrIp);
								
								Channel channel = context.getChannel();
								if(channel.isConnected()) {
									channel.close();
								}

								return null;
							}
						}
						
						TextUtil.markChannel(this.channel, false);
						ChannelPipeline pipeline = context.getPipeline();
						pipeline.addLast("handler", new FileServeHandler(this.channel, NSIOServer.rdpHost, NSIOServer.rdpPort, false));
						pipeline.remove(this);
						this.channel = null;
						return buffer;
					}
					else {
						// Routes with more than two elements are recorded in PipelineInfo,
						// unconfirmed, with the time and the lookup key.
						if(session.length > 2) {
							PipelineInfo pipelineInfo = (PipelineInfo)context.getPipeline();
							pipelineInfo.routeConfirmed = false;
							pipelineInfo.routeTime = System.currentTimeMillis();
							pipelineInfo.routeKey = "1" + this.remoteHost + this.localAddress;
							pipelineInfo.route = session;
						}

						TextUtil.markChannel(this.channel, false);
						// The last argument is false for sessionEntries routes and true for tunnel
						// registrations.
						switchToFileHandlerFlagged(context, session, false);
						return buffer;
					}
				}
				else {
					if(session.length > 2) {
						PipelineInfo pipelineInfo = (PipelineInfo)context.getPipeline();
						pipelineInfo.routeConfirmed = false;
						pipelineInfo.routeTime = System.currentTimeMillis();
						pipelineInfo.routeKey = "1" + this.remoteHost + this.localAddress;
						pipelineInfo.route = session;
					}

					TextUtil.markChannel(this.channel, false);
					switchToFileHandlerFlagged(context, session, true);
					return buffer;
				}
			}
			else {
				// "<policy-" gets an allow-all cross-domain policy, and the channel closes once
				// the write completes.
				if(firstByte == 60 && b1 == 112 && b2 == 111 && b3 == 108 && b4 == 105 && b5 == 99 && b6 == 121 && b7 == 45 && limit > 7) {
					Channel channel = context.getChannel();
					if(channel.isOpen()) {
						ChannelFuture future = channel.write(ChannelBuffers.copiedBuffer(
								"<?xml version=\"1.0\"?>\r\n" +
								"<!DOCTYPE cross-domain-policy SYSTEM \"/xml/dtds/cross-domain-policy.dtd\">\r\n" +
								"<cross-domain-policy> \r\n" +
								"   <site-control permitted-cross-domain-policies=\"all\"/>\r\n" +
								"   <allow-access-from domain=\"*\" to-ports=\"*\" secure=\"false\" />\r\n" +
								"   <allow-http-request-headers-from domain=\"*\" headers=\"*\"/>\r\n" +
								"</cross-domain-policy>\r\n", CharsetUtil.US_ASCII));
						future.addListener(ChannelFutureListener.CLOSE);
						return buffer;
					}
					else {
						if(channel.isConnected()) {
							channel.close();
						}

						return buffer;
					}
				}
				else {
					// Other verbs are matched by three or four leading bytes: PUT, PATC, PROP,
					// OPTI, DELE, TRAC, MKCO, MOVE, LOCK, UNLO, COPY and CONN. They route like
					// GET, but skip the tilde, socket.io and admin path checks and the
					// isHttpAllowed refusal.
					boolean isHttpCommand = false;
					
					if(firstByte == 80) {
						isHttpCommand = (b1 == 85 && b2 == 84) || (b1 == 65 && b2 == 84 && b3 == 67) || (b1 == 82 && b2 == 79 && b3 == 80);
					}
					else if(firstByte == 79) {
						isHttpCommand = b1 == 80 && b2 == 84 && b3 == 73;
					}
					else if(firstByte == 68) {
						isHttpCommand = b1 == 69 && b2 == 76 && b3 == 69;
					}
					else if(firstByte == 84) {
						isHttpCommand = b1 == 82 && b2 == 65 && b3 == 67;
					}
					else if(firstByte == 77) {
						isHttpCommand = (b1 == 75 && b2 == 67 && b3 == 79) || (b1 == 79 && b2 == 86 && b3 == 69);
					}
					else if(firstByte == 76) {
						isHttpCommand = b1 == 79 && b2 == 67 && b3 == 75;
					}
					else if(firstByte == 85) {
						isHttpCommand = b1 == 78 && b2 == 76 && b3 == 79;
					}
					else if(firstByte == 67) {
						isHttpCommand = b1 == 79 && ((b2 == 80 && b3 == 89) || (b2 == 78 && b3 == 78));
					}
					
					if(isHttpCommand) {
						TextUtil.markChannel(this.channel, false);
						routeToHttpHandlers(context, buffer);

						return buffer;
					}
					else {
						// Prefixes "RDG_IN"/"RDG_OU" and "RPC_IN"/"RPC_OU" both go to
						// RedirectHandler at rdgHost and rdgPort.
						if(firstByte == 82 && b1 == 68 && b2 == 71 && b3 == 95 && (b4 == 79 && b5 == 85 || b4 == 73 && b5 == 78)) {
							TextUtil.markChannel(this.channel, false);
							switchToRedirectHandler(context);
							return buffer;
						}
						else if(firstByte == 82 && b1 == 80 && b2 == 67 && b3 == 95 && (b4 == 79 && b5 == 85 || b4 == 73 && b5 == 78)) {
							TextUtil.markChannel(this.channel, false);
							switchToRedirectHandler(context);
							return buffer;
						}
						else {
							// Anything else is logged with the whole backing array, and the
							// connection is closed.
							System.out.println("Unknown protocol: \r\n" + new String(buffer.array()) + "\r\n");
							Channel channel = context.getChannel();
							if(channel.isConnected()) {
								channel.close();
							}

							return null;
						}
					}
				}
			}
		}
		catch(Exception e) {
			System.out.println("Unknown exception in decode: " + e.getMessage());
			Channel channel = context.getChannel();
			if(channel.isConnected()) {
				channel.close();
			}

			return null;
		}
	}

	/**
	 * Each dot-separated label is converted with ContentHandler.encodePunycode. A label that still
	 * differs from the input after losing one trailing '-' gets "xn--" in front; one that comes
	 * back equal is kept. Labels are rejoined with dots, and any exception returns the input
	 * unchanged. This builds balanceRoutes keys from tunnel and jwsDIR host names.
	 */
	public static String toAsciiHost(String hostname) {
		try {
			if(hostname.indexOf(".") >= 0) {
				String result = "";
				String[] labels = TextUtil.split(hostname, '.');

				for(int i = 0; i < labels.length; ++i) {
					String label = ContentHandler.encodePunycode(labels[i]);

					if(label.endsWith("-")) {
						label = label.substring(0, label.length() - 1);
					}

					if(!label.equals(labels[i])) {
						label = "xn--" + label;
					}

					result += label + ".";
				}

				// Removes the dot added after the last label.
				if(result.endsWith(".")) {
					result = result.substring(0, result.length() - 1);
				}

				hostname = result;
			}
			else {
				String label = ContentHandler.encodePunycode(hostname);

				if(label.endsWith("-")) {
					label = label.substring(0, label.length() - 1);
				}

				if(!label.equals(hostname)) {
					label = "xn--" + label;
				}

				hostname = label;
			}
		}
		catch(Exception e) {
		}

		return hostname;
	}

	/**
	 * Returns 1 for "~-" and 2 for "~~", found at (byte1, byte2), or at (byte2, byte3) when byte1
	 * is not '~'; otherwise 0. detectProtocol passes bytes 5 to 7, so "GET /~-" matches on the
	 * first pair and "POST /~~" on the second. A '~' at byte1 followed by anything else returns 0
	 * without trying the second pair.
	 */
	public static int classifyTildeMarker(int byte1, int byte2, int byte3) {
		if(byte1 == 126) {
			if(byte2 == 45) {
				return 1;
			}

			if(byte2 == 126) {
				return 2;
			}
		}
		else if(byte2 == 126) {
			if(byte3 == 45) {
				return 1;
			}

			if(byte3 == 126) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * True only for a buffer starting with "GET /", "POST /" or "HEAD /". The length tests make
	 * every compared byte readable. Other verbs are matched separately in detectProtocol.
	 */
	public static boolean isHttpRequestLine(int firstByte, int secondByte, ChannelBuffer buffer) {
		if(firstByte == 71) {
			if(secondByte == 69) {
				int limit = buffer.readableBytes();
				int index = buffer.readerIndex();

				if(limit > 4) {
					short b2 = buffer.getUnsignedByte(index + 2);
					short b3 = buffer.getUnsignedByte(index + 3);
					short b4 = buffer.getUnsignedByte(index + 4);

					if(b2 == 84 && b3 == 32 && b4 == 47) {
						return true;
					}
				}

				return false;
			}
		}
		else if(firstByte == 80) {
			if(secondByte == 79) {
				int limit = buffer.readableBytes();
				int index = buffer.readerIndex();

				if(limit > 5) {
					short b2 = buffer.getUnsignedByte(index + 2);
					short b3 = buffer.getUnsignedByte(index + 3);
					short b4 = buffer.getUnsignedByte(index + 4);
					short b5 = buffer.getUnsignedByte(index + 5);

					if(b2 == 83 && b3 == 84 && b4 == 32 && b5 == 47) {
						return true;
					}
				}

				return false;
			}
		}
		else if(firstByte == 72 && secondByte == 69) {
			int limit = buffer.readableBytes();
			int index = buffer.readerIndex();

			if(limit > 5) {
				short b2 = buffer.getUnsignedByte(index + 2);
				short b3 = buffer.getUnsignedByte(index + 3);
				short b4 = buffer.getUnsignedByte(index + 4);
				short b5 = buffer.getUnsignedByte(index + 5);

				if(b2 == 65 && b3 == 68 && b4 == 32 && b5 == 47) {
					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Engine default protocols minus every name that contains "TLSV1.1" or "TLSV1.2" in upper
	 * case; it stays the full default list when nothing remains. Used when NSIOServer.defaultTls
	 * is set. Example: [TLSv1, TLSv1.1, TLSv1.2] becomes [TLSv1].
	 */
	public static String[] enabledProtocols = null;

	/**
	 * Engine defaults minus the protocols named in tls.bin, used when defaultTls is off. It is
	 * left whole when tls.bin would remove all of them.
	 */
	private static String[] defaultProtocols = null;

	/**
	 * The engine's default suites, kept only for the log line.
	 */
	private static String[] allCipherSuites = null;

	/**
	 * Default suites with the tls.bin exclusions removed and then reordered; used when defaultTls
	 * is off.
	 */
	private static String[] enabledCipherSuites = null;

	/**
	 * Builds the static protocol and suite lists on first use, with a double-checked test on
	 * enabledProtocols under SslContexts.contextLock(). That first call returns the probe engine
	 * itself; later calls get a fresh engine from the server context.
	 */
	private static SSLEngine createFilteredSslEngine() {
		if(enabledProtocols == null) {
			
			synchronized(org.jboss.netty.example.a.SslContexts.contextLock()) {
				if(enabledProtocols == null) {
					org.jboss.netty.example.a.SslContexts.serverContext(null);
					SSLEngine engine = org.jboss.netty.example.a.SslContexts.serverContext().createSSLEngine();
					enabledProtocols = defaultProtocols = engine.getEnabledProtocols();
					allCipherSuites = enabledCipherSuites = engine.getEnabledCipherSuites();
					String safeProtocols = "";
	
					for(int i = 0; i < enabledProtocols.length; ++i) {
						if(enabledProtocols[i].toUpperCase().indexOf("TLSv1.1".toUpperCase()) < 0 && enabledProtocols[i].toUpperCase().indexOf("TLSv1.2".toUpperCase()) < 0) {
							safeProtocols = safeProtocols + enabledProtocols[i] + ",";
						}
					}
	
					if(safeProtocols.endsWith(",")) {
						safeProtocols = safeProtocols.substring(0, safeProtocols.length() - 1);
						enabledProtocols = safeProtocols.split(",");
					}
	
					// defaultTls is read only after NSIOServer.loadTlsFlag() has run.
					NSIOServer.loadTlsFlag();
	
					if(NSIOServer.defaultTls) {
						System.out.println("Enabled protocols: " + Arrays.toString(enabledProtocols));
						System.out.println("Enabled ciphers: " + Arrays.toString(allCipherSuites) + "\r\n");
					}
					else {
						String tlsExclusions = TextUtil.readText(NSIOServer.getDataDir() + "tls.bin");
	
						// tls.bin lists the protocols and suites to disable, separated by commas
						if(tlsExclusions.length() > 0) {
							// Trailing spaces and line ends are removed so that the last entry can
							// match through endsWith.
							while(tlsExclusions.endsWith(" ") || tlsExclusions.endsWith("\n") || tlsExclusions.endsWith("\r")) {
								tlsExclusions = tlsExclusions.substring(0, tlsExclusions.length() - 1);
							}
	
							String tlsData   = tlsExclusions.toUpperCase();
							String keptProtocols = "";
							String disabledProtocols = "";
	
							// A name is excluded when the upper-cased file text contains it
							// followed by a comma or ends with it; "SSLv3,TLSv1" removes SSLv3 and
							// TLSv1. If every protocol is listed, keptProtocols stays empty, the
							// defaults are left whole and no disabled line is printed.
							for(int i = 0; i < defaultProtocols.length; ++i) {
								if(tlsData.indexOf(defaultProtocols[i].toUpperCase() + ",") < 0 && !tlsData.endsWith(defaultProtocols[i].toUpperCase())) {
									keptProtocols = keptProtocols + defaultProtocols[i] + ",";
								}
								else {
									disabledProtocols = disabledProtocols + defaultProtocols[i] + ", ";
								}
							}
	
							if(keptProtocols.endsWith(",")) {
								keptProtocols = keptProtocols.substring(0, keptProtocols.length() - 1);
								defaultProtocols = keptProtocols.split(",");
							}
	
							if(disabledProtocols.endsWith(", ")) {
								disabledProtocols = disabledProtocols.substring(0, disabledProtocols.length() - 2);
	
								if(keptProtocols.length() > 0) {
									System.out.println("Disabled protocols: " + disabledProtocols);
								}
							}
	
							String keptSuites = "";
							String disabledSuites = "";
	
							// Suites are matched the same way; an empty result likewise keeps the
							// full default suite list.
							for(int i = 0; i < enabledCipherSuites.length; ++i) {
								if(tlsData.indexOf(enabledCipherSuites[i].toUpperCase() + ",") < 0 && !tlsData.endsWith(enabledCipherSuites[i].toUpperCase())) {
									keptSuites = keptSuites + enabledCipherSuites[i] + ",";
								}
								else {
									disabledSuites = disabledSuites + enabledCipherSuites[i] + ", ";
								}
							}
	
							if(keptSuites.endsWith(",")) {
								keptSuites = keptSuites.substring(0, keptSuites.length() - 1);
								enabledCipherSuites = keptSuites.split(",");
							}
	
							if(disabledSuites.endsWith(", ")) {
								disabledSuites = disabledSuites.substring(0, disabledSuites.length() - 2);
	
								if(keptSuites.length() > 0) {
									System.out.println("Disabled suites: " + disabledSuites);
								}
							}
	
							String aesOtherCiphers = "";
							String aes256Ciphers = "";
							String aes128Ciphers = "";
							String nonAesCiphers = "";
							String aesOtherRsaCiphers = "";
							String aes256RsaCiphers = "";
							String aes128RsaCiphers = "";
							String nonAesRsaCiphers = "";
							String aesOtherRc4Ciphers = "";
							String aes256Rc4Ciphers = "";
							String aes128Rc4Ciphers = "";
							String nonAesRc4Ciphers = "";
	
							// Sorts the remaining suites into four groups: names with "_AES_256_",
							// names with "_AES_128_", other "_AES_" names, and non-AES suites.
							for(int i = 0; i < enabledCipherSuites.length; ++i) {
								String cipherSuite = enabledCipherSuites[i];
								if(cipherSuite.indexOf("_AES_") >= 0) {
									if(cipherSuite.indexOf("_AES_256_") >= 0) {
										aes256Ciphers = aes256Ciphers + cipherSuite + ",";
									}
									else if(cipherSuite.indexOf("_AES_128_") >= 0) {
										aes128Ciphers = aes128Ciphers + cipherSuite + ",";
									}
									else {
										aesOtherCiphers = aesOtherCiphers + cipherSuite + ",";
									}
								}
								else {
									nonAesCiphers = nonAesCiphers + cipherSuite + ",";
								}
							}
	
							String[] aesOtherList = null;
							String[] aes256List = null;
							String[] aes128List = null;
							String[] nonAesList = null;
	
							if(aesOtherCiphers.endsWith(",")) {
								aesOtherList = aesOtherCiphers.substring(0, aesOtherCiphers.length() - 1).split(",");
							}
	
							if(aes256Ciphers.endsWith(",")) {
								aes256List = aes256Ciphers.substring(0, aes256Ciphers.length() - 1).split(",");
							}
	
							if(aes128Ciphers.endsWith(",")) {
								aes128List = aes128Ciphers.substring(0, aes128Ciphers.length() - 1).split(",");
							}
	
							if(nonAesCiphers.endsWith(",")) {
								nonAesList = nonAesCiphers.substring(0, nonAesCiphers.length() - 1).split(",");
							}
	
							// Within each group, move plain RSA key exchange and RC4 suites to the end
							if(aesOtherList != null) {
								aesOtherCiphers = "";
								String rsaCiphers = "";
								String rc4Ciphers = "";
	
								for(int pos = 0; pos < aesOtherList.length; ++pos) {
									// Entries shorter than five characters are dropped from the
									// result.
									if(aesOtherList[pos].length() >= 5) {
										if(aesOtherList[pos].indexOf("TLS_RSA_WITH_AES_") == -1) {
											if(aesOtherList[pos].indexOf("_RC4_") >= 0) {
												rc4Ciphers = rc4Ciphers + aesOtherList[pos] + ",";
											}
											else {
												aesOtherCiphers = aesOtherCiphers + aesOtherList[pos] + ",";
											}
										}
										else {
											rsaCiphers = rsaCiphers + aesOtherList[pos] + ",";
										}
									}
								}
	
								aesOtherRsaCiphers = aesOtherRsaCiphers + rsaCiphers;
								aesOtherRc4Ciphers = aesOtherRc4Ciphers + rc4Ciphers;
							}
	
							if(aes256List != null) {
								aes256Ciphers = "";
								String rsaCiphers = "";
								String rc4Ciphers = "";
	
								for(int pos = 0; pos < aes256List.length; ++pos) {
									if(aes256List[pos].length() >= 5) {
										if(aes256List[pos].indexOf("TLS_RSA_WITH_AES_") == -1) {
											if(aes256List[pos].indexOf("_RC4_") >= 0) {
												rc4Ciphers = rc4Ciphers + aes256List[pos] + ",";
											}
											else {
												aes256Ciphers = aes256Ciphers + aes256List[pos] + ",";
											}
										}
										else {
											rsaCiphers = rsaCiphers + aes256List[pos] + ",";
										}
									}
								}
	
								aes256RsaCiphers = aes256RsaCiphers + rsaCiphers;
								aes256Rc4Ciphers = aes256Rc4Ciphers + rc4Ciphers;
							}
	
							if(aes128List != null) {
								aes128Ciphers = "";
								String rsaCiphers = "";
								String rc4Ciphers = "";
	
								for(int pos = 0; pos < aes128List.length; ++pos) {
									if(aes128List[pos].length() >= 5) {
										if(aes128List[pos].indexOf("TLS_RSA_WITH_AES_") == -1) {
											if(aes128List[pos].indexOf("_RC4_") >= 0) {
												rc4Ciphers = rc4Ciphers + aes128List[pos] + ",";
											}
											else {
												aes128Ciphers = aes128Ciphers + aes128List[pos] + ",";
											}
										}
										else {
											rsaCiphers = rsaCiphers + aes128List[pos] + ",";
										}
									}
								}
	
								aes128RsaCiphers = aes128RsaCiphers + rsaCiphers;
								aes128Rc4Ciphers = aes128Rc4Ciphers + rc4Ciphers;
							}
	
							if(nonAesList != null) {
								nonAesCiphers = "";
								String rsaCiphers = "";
								String rc4Ciphers = "";
	
								for(int pos = 0; pos < nonAesList.length; ++pos) {
									if(nonAesList[pos].length() >= 5) {
										// For non-AES suites, the plain RSA test looks for
										// "SSL_RSA_WITH_". In every group, the RC4 test runs only
										// on names that fail the RSA test, so an RSA suite with
										// RC4 goes to the RSA tail.
										if(nonAesList[pos].indexOf("SSL_RSA_WITH_") == -1) {
											if(nonAesList[pos].indexOf("_RC4_") >= 0) {
												rc4Ciphers = rc4Ciphers + nonAesList[pos] + ",";
											}
											else {
												nonAesCiphers = nonAesCiphers + nonAesList[pos] + ",";
											}
										}
										else {
											rsaCiphers = rsaCiphers + nonAesList[pos] + ",";
										}
									}
								}
	
								nonAesRsaCiphers = nonAesRsaCiphers + rsaCiphers;
								nonAesRc4Ciphers = nonAesRc4Ciphers + rc4Ciphers;
							}
	
							// Final order: the non-RSA, non-RC4 suites of all groups (other AES,
							// AES-256, AES-128, non-AES), then the RSA ones in the same group
							// order, then RC4. TLS_RSA_WITH_AES_256_CBC_SHA,
							// TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 and
							// TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384 come out as ECDSA AES-256,
							// ECDHE_RSA AES-128, then the RSA suite.
							String orderedCiphers = aesOtherCiphers + aes256Ciphers + aes128Ciphers + nonAesCiphers;
							orderedCiphers = orderedCiphers + aesOtherRsaCiphers + aes256RsaCiphers + aes128RsaCiphers + nonAesRsaCiphers;
							orderedCiphers = orderedCiphers + aesOtherRc4Ciphers + aes256Rc4Ciphers + aes128Rc4Ciphers + nonAesRc4Ciphers;
	
							if(orderedCiphers.endsWith(",")) {
								// The renegotiation SCSV, when present, is moved to the very end.
								// An empty ordered list has no trailing comma and leaves
								// enabledCipherSuites as filtered.
								String expRenegotiateScsv = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV,";
								if(orderedCiphers.indexOf(expRenegotiateScsv) >= 0) {
									orderedCiphers = TextUtil.replaceAll(orderedCiphers, expRenegotiateScsv, "");
									orderedCiphers = orderedCiphers + expRenegotiateScsv;
								}
	
								orderedCiphers = orderedCiphers.substring(0, orderedCiphers.length() - 1);
								enabledCipherSuites = orderedCiphers.split(",");
							}
						}
						
						System.out.println("Enabled protocols: " + Arrays.toString(defaultProtocols));
						System.out.println("Enabled ciphers: " + Arrays.toString(enabledCipherSuites) + "\r\n");
					}
	
					// Only the first call gets here; it returns the engine used to read the
					// defaults.
					return engine;
				}
			}
		}

		return org.jboss.netty.example.a.SslContexts.serverContext().createSSLEngine();
	}

	/**
	 * Returns the header block through the first CRLF CRLF, searched from index 13, decoded as
	 * Cp1252 so that each byte is one char. Without a blank line, the whole backing array is
	 * decoded. If Cp1252 is unavailable, the platform charset is used.
	 */
	private static String readHeaderText(ChannelBuffer buffer) {
		int limit = buffer.readableBytes();
		int index = buffer.readerIndex();
		String headerText = null;

		for(int i = 13; i < limit; ++i) {
			if(buffer.getUnsignedByte(index + i) == 13 && buffer.getUnsignedByte(index + (++i)) == 10 && buffer.getUnsignedByte(index + (++i)) == 13 && buffer.getUnsignedByte(index + (++i)) == 10) {
				++i;
				byte[] raw = buffer.array();
				if(raw.length != limit) {
					byte[] trimmed = new byte[limit];
					System.arraycopy(raw, 0, trimmed, 0, limit);
					raw = trimmed;
				}

				try {
					headerText = new String(raw, "Cp1252").substring(0, i);
				}
				catch(Exception e) {
					headerText = new String(raw).substring(0, i);
				}
				break;
			}
		}
		
		if(headerText == null) {
			try {
				headerText = new String(buffer.array(), "Cp1252");
			}
			catch(Exception e) {
				headerText = new String(buffer.array());
			}
		}

		return headerText;
	}

	private void redirectToHttps(ChannelHandlerContext context, ChannelBuffer buffer) {
		try {
			String headerText = readHeaderText(buffer);
			String requestPath = "";
			int edgeMarker = 0;
			String literalHost;
			String header = headerText;

			if((edgeMarker = headerText.indexOf("\r\n")) >= 0) {
				requestPath = headerText.substring(0, edgeMarker);
				int methodEnd = requestPath.indexOf(" ");
				if(methodEnd >= 0) {
					requestPath = requestPath.substring(methodEnd + 1);
					// The path is the text between the first space and the last " HTTP", so "GET
					// /a b HTTP/1.1" yields "/a b".
					int versionStart = requestPath.lastIndexOf(" HTTP");
					if(versionStart >= 0) {
						requestPath = requestPath.substring(0, versionStart);
						if(NSIOServer.httpOnlyDomainForward.length() > 0) {
							String redirectUrl = "https://" + NSIOServer.httpOnlyDomainForward + requestPath;
							PortUnificationHandler.sendRedirectTo(context, redirectUrl);
							return;
						}
					}
				}

				edgeMarker += 2;
				int hostIndex;
				// A Host header is "ost:" or "ost :" with CRLF just before its first letter, so
				// that letter may be in any case. Only the first occurrence is examined; if it
				// fails the CRLF test, no host is used.
				if((hostIndex = headerText.indexOf("ost:", edgeMarker)) == -1) {
					if((hostIndex = headerText.indexOf("ost :", edgeMarker)) >= 0 && headerText.substring(hostIndex - 3, hostIndex - 1).equals("\r\n")) {
						header = headerText.substring(hostIndex + 5);
					}
					else {
						hostIndex = -1;
					}
				}
				else if(headerText.substring(hostIndex - 3, hostIndex - 1).equals("\r\n")) {
					header = headerText.substring(hostIndex + 4);
				}
				else {
					hostIndex = -1;
				}
				edgeMarker = hostIndex;
			}

			if(edgeMarker >= 0 && (edgeMarker = header.indexOf("\r\n")) >= 0) {
				literalHost = header.substring(0, edgeMarker);

				while(literalHost.startsWith(" ")) {
					literalHost = literalHost.substring(1);
				}

				while(literalHost.endsWith(" ")) {
					literalHost = literalHost.substring(0, literalHost.length() - 1);
				}

				if(literalHost.length() > 0) {
					if(NSIOServer.httpOnlyPortForward.length() > 0) {
						if((edgeMarker = literalHost.indexOf(":")) == -1) {
							header = "https://" + literalHost + ":" + NSIOServer.httpOnlyPortForward + requestPath;
						}
						else {
							header = "https://" + literalHost.substring(0, edgeMarker + 1) + NSIOServer.httpOnlyPortForward + requestPath;
						}
					}
					else {
						header = "https://" + literalHost + requestPath;
					}
				}
				else {
					header = headerText;
				}
			}
			else {
				header = headerText;
			}

			PortUnificationHandler.sendRedirectTo(context, header);
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Routes a plain-text HTTP request: to the HTTPS redirect when plain HTTP is disabled and this
	 * is not the decrypted stage, otherwise to a balance route chosen by Host, otherwise to a
	 * ConfigHandler on the sub-server. Callers return the buffer so that it reaches the new
	 * handler.
	 */
	private void routeToHttpHandlers(ChannelHandlerContext context, ChannelBuffer buffer) {
		Object[] session;
		
		if(NSIOServer.disableHttpOnly && this.detecting) {
			redirectToHttps(context, buffer);
			return;
		}
		
		if(NSIOServer.balanceEnabled && (session = findRouteByHost(buffer)) != null) {
			ChannelPipeline pipeline = context.getPipeline();
			PipelineInfo pipelineInfo = (PipelineInfo) pipeline;
			String tokenPrefix = pipelineInfo.remoteAddress + "," + pipelineInfo.remoteHost + "," + pipelineInfo.localAddress + "," + pipelineInfo.localPort + pipelineInfo.protocolSuffix + "(#)";
			pipeline.addLast("handler", new SessionHandler(this.channel, (String)session[0], ((int[])session[1])[0], false, true, tokenPrefix));
			pipeline.remove(this);
			this.channel = null;
			return;
		}
		
		ChannelPipeline pipeline = context.getPipeline();
		// TLS connections go to the HSTS file server (the same port when HSTS is off)
		int webPort = ((PipelineInfo)pipeline).secure ? NSIOServer.hstsServerPort : NSIOServer.subServerPort;
		pipeline.addLast("handler", new ConfigHandler(this.channel, NSIOServer.subServerHost, webPort, this.pathOffset));
		pipeline.remove(this);
		this.channel = null;
	}

	/**
	 * statusType is the byte after "w0j": 49 ('1') gives the poll and RDP client counts, one per
	 * line; 50 ('2') adds route names when balancing is on. "localhost/~~" keys append their "/~~"
	 * part after the counts, and other keys follow on a new line, each ending in ';'. Keys
	 * "localhost/~~app" and "hostA" give "/~~app;\r\nhostA;".
	 */
	private void sendServerStatus(ChannelHandlerContext context, ChannelBuffer buffer, int statusType) {
		ChannelPipeline pipeline = context.getPipeline();
		Object[] session;
		
		if(NSIOServer.balanceEnabled && (session = findRouteByHost(buffer)) != null) {
			PipelineInfo pipelineInfo = (PipelineInfo)pipeline;
			String tokenPrefix = pipelineInfo.remoteAddress + "," + pipelineInfo.remoteHost + "," + pipelineInfo.localAddress + "," + pipelineInfo.localPort + pipelineInfo.protocolSuffix + "(#)";
			pipeline.addLast("handler", new SessionHandler(this.channel, (String)session[0], ((int[])session[1])[0], false, true, tokenPrefix));
			pipeline.remove(this);
			this.channel = null;
			return;
		}
		
		String statusData = "";

		if(NSIOServer.webSocketHandler.pollClients != null) {
			statusData = NSIOServer.webSocketHandler.pollClients.size() + "\r\n";
		}
		if(NSIOServer.webSocketHandler.rdpClients != null) {
			statusData = statusData + NSIOServer.webSocketHandler.rdpClients.size() + "\r\n";
		}

		if(NSIOServer.balanceEnabled && statusType == 50) {
			String appendedStatus = "";
			Enumeration routeKeys = NSIOServer.balanceRoutes.keys();

			while(routeKeys.hasMoreElements()) {
				String routeName = (String)routeKeys.nextElement();
				if(routeName.startsWith("localhost/~~")) {
					String directPath = routeName.substring(9);
					statusData = statusData + directPath + ";";
				}
				else {
					appendedStatus = appendedStatus + routeName + ";";
				}
			}

			if(appendedStatus.length() > 0) {
				statusData = statusData + "\r\n" + appendedStatus;
			}
		}

		org.jboss.netty.example.http.a.FileServerHandler.sendHtmlResponse(this.channel, statusData);
		pipeline.remove(this);
		this.channel = null;
	}

	/**
	 * A Host balance route takes the request first; otherwise a non-empty customError is the
	 * reply. With no error, the request line is searched for known configuration file names,
	 * written with '.' or '_'. The names found are sent back and passed to
	 * NSIOServer.startBackgroundTask, so "GET /w0j3?tls_bin HTTP/1.1" lists "tls.bin, ".
	 */
	private void reloadConfigFiles(ChannelHandlerContext context, ChannelBuffer buffer, String customError) {
		ChannelPipeline pipeline = context.getPipeline();
		Object[] session;
		
		if(NSIOServer.balanceEnabled && (session = findRouteByHost(buffer)) != null) {
			PipelineInfo pipelineInfo = (PipelineInfo)pipeline;
			String tokenPrefix = pipelineInfo.remoteAddress + "," + pipelineInfo.remoteHost + "," + pipelineInfo.localAddress + "," + pipelineInfo.localPort + pipelineInfo.protocolSuffix + "(#)";
			pipeline.addLast("handler", new SessionHandler(this.channel, (String)session[0], ((int[])session[1])[0], false, true, tokenPrefix));
			pipeline.remove(this);
			this.channel = null;
			return;
		}
		
		if(customError.length() > 0) {
			org.jboss.netty.example.http.a.FileServerHandler.sendHtmlResponse(this.channel, customError);
			pipeline.remove(this);
			this.channel = null;
		}
		else {
			String availableFiles = "";
			byte[] raw = buffer.array();
			String rawHeader;

			if(raw.length != buffer.readableBytes()) {
				byte[] trimmedRaw = new byte[buffer.readableBytes()];
				System.arraycopy(raw, 0, trimmedRaw, 0, trimmedRaw.length);
				raw = trimmedRaw;
			}

			// Only substring tests follow, so keeping the first line after six characters, with
			// spaces trimmed, is enough to find the file names.
			rawHeader = "";
			try {
				rawHeader = (new String(raw, "UTF-8")).substring(6);
			}
			catch(Exception e) {
			}

			int endLine;
			if((endLine = rawHeader.indexOf("\r")) >= 0) {
				rawHeader = rawHeader.substring(0, endLine);
			}

			while(rawHeader.startsWith(" ")) {
				rawHeader = rawHeader.substring(1);
			}

			while(rawHeader.endsWith("\n")) {
				rawHeader = rawHeader.substring(0, rawHeader.length() - 1);
			}

			while(rawHeader.endsWith(" ")) {
				rawHeader = rawHeader.substring(0, rawHeader.length() - 1);
			}

			if(rawHeader.indexOf("headers_bin") >= 0 || rawHeader.indexOf("headers.bin") >= 0) {
				availableFiles = availableFiles + "headers.bin, ";
			}

			if(rawHeader.indexOf("rdgp_bin") >= 0 || rawHeader.indexOf("rdgp.bin") >= 0) {
				availableFiles = availableFiles + "rdgp.bin, ";
			}

			if(rawHeader.indexOf("balance_bin") >= 0 || rawHeader.indexOf("balance.bin") >= 0) {
				availableFiles = availableFiles + "balance.bin, ";
			}

			if(rawHeader.indexOf("rdplist_bin") >= 0 || rawHeader.indexOf("rdplist.bin") >= 0) {
				availableFiles = availableFiles + "rdplist.bin, ";
			}

			if(rawHeader.indexOf("tls_bin") >= 0 || rawHeader.indexOf("tls.bin") >= 0) {
				availableFiles = availableFiles + "tls.bin, ";
			}

			if(rawHeader.indexOf("third_bin") >= 0 || rawHeader.indexOf("third.bin") >= 0) {
				availableFiles = availableFiles + "third.bin, ";
			}

			if(rawHeader.indexOf("settings_bin") >= 0 || rawHeader.indexOf("settings.bin") >= 0) {
				availableFiles = availableFiles + "settings.bin, ";
			}

			if(rawHeader.indexOf("printer_bin") >= 0 || rawHeader.indexOf("printer.bin") >= 0) {
				availableFiles = availableFiles + "printer.bin, ";
			}

			if(rawHeader.indexOf("cert_jks") >= 0 || rawHeader.indexOf("cert.jks") >= 0) {
				availableFiles = availableFiles + "cert.jks, ";
			}

			org.jboss.netty.example.http.a.FileServerHandler.sendHtmlResponse(this.channel, availableFiles);
			pipeline.remove(this);
			this.channel = null;
			NSIOServer.startBackgroundTask(availableFiles);
		}
	}

	/**
	 * Every switch helper appends the new handler as "handler", removes this one and clears
	 * channel. The caller returns the buffer so that it flows to the new handler.
	 */
	private void switchToLegacyHandler(ChannelHandlerContext context) {
		ChannelPipeline pipeline = context.getPipeline();
		pipeline.addLast("handler", new LegacyHandler(this.channel));
		pipeline.remove(this);
		this.channel = null;
	}

	/**
	 * Element 0 of the route goes in the host position, and element 0 of the int[] at element 1
	 * goes in the port position, as everywhere routes are used.
	 */
	private void switchToFileHandler(ChannelHandlerContext context, Object[] session) {
		ChannelPipeline pipeline = context.getPipeline();
		pipeline.addLast("handler", new FileServeHandler(this.channel, (String)session[0], ((int[])session[1])[0]));
		pipeline.remove(this);
		this.channel = null;
	}

	private void switchToFileHandlerFlagged(ChannelHandlerContext context, Object[] session, boolean isTerminalSession) {
		ChannelPipeline pipeline = context.getPipeline();
		pipeline.addLast("handler", new FileServeHandler(this.channel, (String)session[0], ((int[])session[1])[0], isTerminalSession));
		pipeline.remove(this);
		this.channel = null;
	}

	private void switchToRedirectHandler(ChannelHandlerContext context) {
		ChannelPipeline pipeline = context.getPipeline();
		pipeline.addLast("handler", new RedirectHandler(this.channel, NSIOServer.rdgHost, NSIOServer.rdgPort));
		pipeline.remove(this);
		this.channel = null;
	}

	/**
	 * Handles "jwsJWS" followed by a one-character variant and ":host". The route is stored in
	 * contentHandlers under variant + client IP + local address, replacing any earlier one. It is
	 * the host's balance route (for variant "1", a "RDPPORT_" + key route wins), or, for variant
	 * "1" with rdpPortSuffix, rdpTarget. The reply is the variant text, and then the channel
	 * closes.
	 */
	private static void handleTunnelRequest(ChannelHandlerContext context, ChannelBuffer buffer) {
		byte[] raw = buffer.array();

		if(raw.length != buffer.readableBytes()) {
			byte[] trimmedRaw = new byte[buffer.readableBytes()];
			System.arraycopy(raw, 0, trimmedRaw, 0, trimmedRaw.length);
			raw = trimmedRaw;
		}

		String variant = "0";
		String requestText;

		try {
			requestText = new String(raw, "UTF-8");
			requestText = requestText.substring(6);
			variant = requestText.substring(0, 1);
			String hostText = requestText.substring(1);

			if(hostText.startsWith(":")) {
				hostText = hostText.substring(1);
				if(hostText.length() > 0) {
					int tildeIndex = 0;
					String hostKey = null;
					if((tildeIndex = hostText.indexOf("/~~")) >= 0) {
						while(true) {
							if(hostText.endsWith("/") || hostText.endsWith("\\")) {
								hostText = hostText.substring(0, hostText.length() - 1);
								continue;
							}
							hostKey = "localhost" + hostText.substring(tildeIndex);
							break;
						}
					}
					else {
						hostKey = toAsciiHost(hostText);
					}

					PipelineInfo pipelineInfo = (PipelineInfo)context.getPipeline();
					Object[] session;
					if((session = NSIOServer.balanceRoutes.get(hostKey)) != null) {
						Object[] rdpPortRoute;
						if(variant.equals("1") && (rdpPortRoute = NSIOServer.balanceRoutes.get("RDPPORT_" + hostKey)) != null) {
							session = rdpPortRoute;
						}

						// This is the key lookupRoute builds for the RDP ("1") and "_AU" ("3")
						// paths, so a later connection from the same client IP to the same local
						// address finds the route.
						String lookupKey = variant + pipelineInfo.remoteHost + pipelineInfo.localAddress;
						ContentHandler registration;
						if((registration = NSIOServer.contentHandlers.get(lookupKey)) != null) {
							registration.setRoute(session);
						}
						else {
							NSIOServer.contentHandlers.put(lookupKey, new ContentHandler(lookupKey, session));
						}
					}
					else if(NSIOServer.rdpPortSuffix && variant.equals("1")) {
						String lookupKey = variant + pipelineInfo.remoteHost + pipelineInfo.localAddress;
						ContentHandler registration;
						if((registration = NSIOServer.contentHandlers.get(lookupKey)) != null) {
							registration.setRoute(NSIOServer.rdpTarget);
						}
						else {
							NSIOServer.contentHandlers.put(lookupKey, new ContentHandler(lookupKey, NSIOServer.rdpTarget));
						}
					}
				}
			}
		}
		catch(Exception e) {
		}

		Channel channel = context.getChannel();
		
		try {
			if(channel.isOpen()) {
				ChannelFuture future = channel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, variant.getBytes("UTF-8")));
				future.addListener(ChannelFutureListener.CLOSE);
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Returns the route a tunnel request registered for this flag, client IP and local address, or
	 * null when there is none.
	 */
	private Object[] lookupRoute(String protocolFlag) {
		if(NSIOServer.contentHandlers.isEmpty()) {
			return null;
		}
		else {
			ContentHandler registration;
			if((registration = NSIOServer.contentHandlers.get(protocolFlag + this.remoteHost + this.localAddress)) != null) {
				return registration.getRoute();
			}
			else {
				return null;
			}
		}
	}

	@Override
	public void channelUnbound(ChannelHandlerContext context, ChannelStateEvent event) {
	}

	@Override
	public void channelClosed(ChannelHandlerContext context, ChannelStateEvent event) {
	}

	/**
	 * The flag is tested, then set under the lock, so cleanup runs once even if a disconnect is
	 * reported twice. The event is not passed on.
	 */
	@Override
	public void channelDisconnected(ChannelHandlerContext context, ChannelStateEvent event) {
		
		boolean disconnectedState = this.disconnected;
		
		if(!disconnectedState) {
			synchronized(this) {
				disconnectedState = this.disconnected;
				this.disconnected = true;
			}
		}
		
		if(!disconnectedState) {
			this.cleanupConnection(context);
			this.channel = null;
		}
	}
	
	/**
	 * The first caller sets cleanedUp under the lock, unregisters the channel from channelSessions
	 * and resets the deadline to 0; later calls return at once.
	 */
	private void cleanupConnection(ChannelHandlerContext context) {
		try {
			if(this.cleanedUp) {
				return;
			}
			
			synchronized(this) {
				if(this.cleanedUp) {
					return;
				}
				this.cleanedUp = true;
			}
			
			NSIOServer.channelSessions.remove(context.getChannel());
			this.deadline = 0;
		}
		catch(Exception e) {
		}
	}
	
	@Override
	public void channelInterestChanged(ChannelHandlerContext context, ChannelStateEvent event) {
	}

	/**
	 * Only the first exception acts, and nothing happens after a disconnect. The condition is
	 * false only for a ClosedChannelException, an IOException subclass; any other cause closes the
	 * channel if it is still open or connected. The event is not forwarded.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) {
		
		boolean exceptionState = this.exceptionSeen;
		
		if(!exceptionState) {
			synchronized(this) {
				exceptionState = this.exceptionSeen;
				this.exceptionSeen = true;
			}
		}
		
		if(!exceptionState) {
			exceptionState = this.disconnected;
			
			synchronized(this) {
				exceptionState = this.disconnected;
			}
			
			if(!exceptionState) {
				Throwable cause = event.getCause();

				if(!(cause instanceof IOException) || !(cause instanceof ClosedChannelException)) {
					try {
						Channel channel = event.getChannel();

						if(channel.isOpen() || channel.isConnected()) {
							channel.close();
						}
					}
					catch(Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Gathers enough bytes to classify, hands them to detectProtocol and forwards its result to
	 * the handler it installed. Reads under five bytes, except exactly "_AU", are held in
	 * pendingBytes. With reads of 2 and then 4 bytes, the first is held, the second is joined to
	 * it, and the 6 bytes are classified.
	 */
	@Override
	public void messageReceived(ChannelHandlerContext context, MessageEvent event) {
		
		ChannelBuffer buffer = (ChannelBuffer) event.getMessage();
		int limit = buffer.readableBytes();

		// An empty read matters only when bytes are pending; classification then runs on those
		// bytes alone.
		if(limit <= 0) {
			byte[] bytesRaw = this.bufferPendingBytes(null);
			if(bytesRaw == null) {
				return;
			}

			buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytesRaw);
			limit = buffer.readableBytes();
		}
		else if(this.pendingBytes != null) {
			// the short reads held back come first, so that together they reach the size tested below
			this.bufferPendingBytes(buffer);
			buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, this.bufferPendingBytes(null));
			limit = buffer.readableBytes();
		}

		// "_AU" is the only input accepted with fewer than five bytes, and only when the whole
		// read is exactly those three bytes.
		boolean auMarker = limit == 3 && buffer.getUnsignedByte(buffer.readerIndex()) == 95 && buffer.getUnsignedByte(buffer.readerIndex() + 1) == 65 && buffer.getUnsignedByte(buffer.readerIndex() + 2) == 85;
		
		// In the TLS stage, a short decrypted read moves the deadline; while detecting, it is
		// logged. Either way, the bytes are kept.
		if(limit < 5 && !auMarker) {
			if(!this.detecting) {
				this.deadline = System.currentTimeMillis() + 5000;
			}
			else {
				System.out.println("Message too small: " + limit + "\r\n");
			}

			this.bufferPendingBytes(buffer);
			return;
		}
		else {
			// Forwarded connection header: "SJW" remote,host,local,port[,ssl] "(#)"
			if(buffer.getUnsignedByte(buffer.readerIndex()) == 83 && buffer.getUnsignedByte(buffer.readerIndex() + 1) == 74 && buffer.getUnsignedByte(buffer.readerIndex() + 2) == 87) {
				// Cp1252 gives one char per byte, so the char positions below equal byte offsets.
				byte[] raw = buffer.array();

				if(raw.length != limit) {
					byte[] trimmedRaw = new byte[limit];
					System.arraycopy(raw, 0, trimmedRaw, 0, trimmedRaw.length);
					raw = trimmedRaw;
				}

				try {
					String rawText;
					try {
						rawText = new String(raw, "Cp1252");
					}
					catch(Exception e) {
						rawText = new String(raw);
					}

					int protocolMarkerIndex;
					// A header without "(#)", or with fewer than four comma fields, ends handling
					// of this read, and nothing is kept.
					if((protocolMarkerIndex = rawText.indexOf("(#)")) == -1) {
						return;
					}

					String identifiers;
					String[] identifiersArray;

					if((identifiersArray = (identifiers = rawText.substring(3, protocolMarkerIndex)).split(",")).length < 4) {
						return;
					}

					// "SJW" and "(#)" add six bytes around the fields. In "SJWa,b,c,d(#)GET /" the
					// fields are 7 chars long, so 13 bytes are cut and "GET /" remains.
					int shiftIndex = identifiers.length() + 6;
					byte[] shiftedRaw = new byte[raw.length - shiftIndex];
					System.arraycopy(raw, shiftIndex, shiftedRaw, 0, shiftedRaw.length);
					buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, shiftedRaw);

					// Only a gateway on this machine or one that balance.bin names may name the
					// client; from anyone else the header is dropped unread
					if(isTrustedGateway(context.getChannel())) {
						PipelineInfo pipelineInfo = (PipelineInfo) context.getPipeline();
						pipelineInfo.remoteAddress = identifiersArray[0];
						pipelineInfo.remoteHost = identifiersArray[1];
						pipelineInfo.localAddress = identifiersArray[2];
						pipelineInfo.localPort = identifiersArray[3];
						// route lookups key by the forwarded client too, as registrations do
						this.remoteHost = identifiersArray[1];
						this.localAddress = identifiersArray[2];

						if(identifiersArray.length > 4) {
							pipelineInfo.protocolSuffix = "," + identifiersArray[4];
							if(pipelineInfo.protocolSuffix.equals(",ssl")) {
								pipelineInfo.secure = true;
							}
						}
					}

					// the header came alone: detect on what follows
					if(shiftedRaw.length == 0) {
						return;
					}
				}
				catch(Exception e) {
					return;
				}
			}

			if(this.pendingBytes != null) {
				this.bufferPendingBytes(buffer);
				buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, this.bufferPendingBytes(null));
			}

			// A non-null result goes upstream from this context to the handler detectProtocol
			// installed, or toward "ssl" for TLS.
			if((buffer = this.detectProtocol(context, buffer, auMarker)) != null) {
				context.sendUpstream(new UpstreamMessageEvent(event.getChannel(), buffer, event.getRemoteAddress()));
			}
		}
	}

	// Whether the peer may name the client in a forwarded-connection header: a gateway on loopback or a balance.bin target
	private static boolean isTrustedGateway(Channel channel) {
		InetAddress sender = ((InetSocketAddress)channel.getRemoteAddress()).getAddress();
		if(sender.isLoopbackAddress()) {
			return true;
		}

		// Each balance route's host is resolved by name and compared with the sender's address.
		// Failed lookups are skipped, so an unresolvable route never matches.
		for(Object[] route : NSIOServer.balanceRoutes.values()) {
			try {
				if(InetAddress.getByName((String)route[0]).equals(sender)) {
					return true;
				}
			}
			catch(Exception e) {
			}
		}

		return false;
	}

	// A null buffer takes and clears the pending bytes; otherwise the buffer is appended to them
	private synchronized byte[] bufferPendingBytes(ChannelBuffer buffer) {
		byte[] combinedBytes;
		byte[] bytes;
		
		if(buffer == null) {
			if(this.pendingBytes == null) {
				return null;
			}
			else {
				// A copy is handed out and the field cleared in one synchronized step, so two
				// callers never get the same pending bytes.
				combinedBytes = new byte[this.pendingBytes.length];
				System.arraycopy(this.pendingBytes, 0, combinedBytes, 0, this.pendingBytes.length);
				this.pendingBytes = null;
				return combinedBytes;
			}
		}
		else {
			bytes = buffer.array();
			int length = buffer.readableBytes();

			if(this.pendingBytes == null) {
				combinedBytes = new byte[length];
				System.arraycopy(bytes, 0, combinedBytes, 0, length);
				this.pendingBytes = combinedBytes;
			}
			else {
				combinedBytes = new byte[this.pendingBytes.length + length];
				System.arraycopy(this.pendingBytes, 0, combinedBytes, 0, this.pendingBytes.length);
				System.arraycopy(bytes, 0, combinedBytes, this.pendingBytes.length, length);
				this.pendingBytes = combinedBytes;
			}
			
			return null;
		}
	}

	/**
	 * Finds the Host header the way redirectToHttps does and looks up its trimmed value, port
	 * included, in balanceRoutes, so "Host: hostA:8080" looks up "hostA:8080". It returns null
	 * when there is no first line, no Host header or an empty value.
	 */
	private static Object[] findRouteByHost(ChannelBuffer buffer) {
		String text = new String(buffer.array());
		int edgeMarker;
		if((edgeMarker = text.indexOf("\r\n")) >= 0) {
			edgeMarker += 2;
			int hostIndex;
			if((hostIndex = text.indexOf("ost:", edgeMarker)) == -1) {
				if((hostIndex = text.indexOf("ost :", edgeMarker)) >= 0 && text.substring(hostIndex - 3, hostIndex - 1).equals("\r\n")) {
					text = text.substring(hostIndex + 5);
				}
				else {
					hostIndex = -1;
				}
			}
			else if(text.substring(hostIndex - 3, hostIndex - 1).equals("\r\n")) {
				text = text.substring(hostIndex + 4);
			}
			else {
				hostIndex = -1;
			}
			edgeMarker = hostIndex;
		}

		String literalHost;
		if(edgeMarker >= 0 && (edgeMarker = text.indexOf("\r\n")) >= 0) {
			literalHost = text.substring(0, edgeMarker);

			while(literalHost.startsWith(" ")) {
				literalHost = literalHost.substring(1);
			}

			while(literalHost.endsWith(" ")) {
				literalHost = literalHost.substring(0, literalHost.length() - 1);
			}

			if(literalHost.length() > 0) {
				return NSIOServer.balanceRoutes.get(literalHost);
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Parses the ClientHello from the whole backing array and looks up only the first server name.
	 * Any parse failure or missing name gives null, which leaves the connection to local TLS
	 * termination.
	 */
	private static Object[] findRouteByServerName(ChannelBuffer buffer) {
		try {
			byte[] rawBytes = buffer.array();
			ByteBuffer byteBuffer = ByteBuffer.wrap(rawBytes, 0, rawBytes.length).asReadOnlyBuffer();
			List serverNames;
			if((serverNames = ClientHelloParser.parse(byteBuffer).getServerNames()) != null && !serverNames.isEmpty()) {
				ServerNameEntry serverName = (ServerNameEntry) serverNames.get(0);
				String name;
				if((name = serverName.getName()) != null && name.length() > 0) {
					return NSIOServer.balanceRoutes.get(name);
				}
				else {
					return null;
				}
			}
			else {
				return null;
			}
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Sets up an outgoing pipeline as a TLS client with SslContexts.tlsClient(). A null engine
	 * sets NSIOServer.extraSubServerPort to 0 and returns false; an exception returns false
	 * without changing it. On success, "ssl" is appended, the pipeline is flagged SSL-enabled when
	 * it supports that, and one TrafficMonitor is placed at the head.
	 */
	public static boolean addClientSsl(ChannelPipeline pipeline) {
		try {
			SSLEngine sslEngine;
			if((sslEngine = org.jboss.netty.example.a.SslContexts.tlsClient().createSSLEngine()) == null) {
				NSIOServer.extraSubServerPort = 0;
				return false;
			}
			else {
				sslEngine.setUseClientMode(true);
				pipeline.addLast("ssl", new SslHandler(sslEngine));

				try {
					((SslCapablePipeline)pipeline).setSslEnabled(true);
				}
				catch(Exception e) {
				}

				if(!(pipeline.getFirst() instanceof TrafficMonitor)) {
					pipeline.addFirst("traffic", new TrafficMonitor());
				}

				return true;
			}
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Same as addClientSsl, except that the engine comes from SslContexts.sslClient().
	 */
	public static boolean addClientSslAlternate(ChannelPipeline pipeline) {
		try {
			SSLEngine sslEngine;
			if((sslEngine = org.jboss.netty.example.a.SslContexts.sslClient().createSSLEngine()) == null) {
				NSIOServer.extraSubServerPort = 0;
				return false;
			}
			else {
				sslEngine.setUseClientMode(true);
				pipeline.addLast("ssl", new SslHandler(sslEngine));

				try {
					((SslCapablePipeline)pipeline).setSslEnabled(true);
				}
				catch(Exception e) {
				}

				if(!(pipeline.getFirst() instanceof TrafficMonitor)) {
					pipeline.addFirst("traffic", new TrafficMonitor());
				}

				return true;
			}
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * Used by both the tilde-slash redirect and the HTTPS redirect.
	 */
	public static void sendRedirectTo(ChannelHandlerContext context, String targetUrl) {
		org.jboss.netty.example.http.a.FileServerHandler.sendRedirect(context, targetUrl);
	}

	/**
	 * A refusal replies through FileServerHandler.sendServerUnavailable and returns false, and
	 * callers then return null. HTTP on the HTTPS port is refused only in the plain-text stage
	 * when disableHttpOnHttps is set, so decrypted requests on that port pass. HTTP on the flash
	 * port is refused unless allowHttpOnFlash is set.
	 */
	private boolean isHttpAllowed(ChannelHandlerContext context) {
		if(NSIOServer.disableHttpOnHttps && this.localPort == NSIOServer.httpsPort && this.detecting) {
			org.jboss.netty.example.http.a.FileServerHandler.sendServerUnavailable(this, context.getChannel(), "NOT ALLOWED TO ACCESS HTTP ON HTTPS PORT", this.localPort);
			return false;
		}
		else if(NSIOServer.flashPort == this.localPort && !NSIOServer.allowHttpOnFlash) {
			org.jboss.netty.example.http.a.FileServerHandler.sendServerUnavailable(this, context.getChannel(), "NOT ALLOWED TO ACCESS HTTP ON FLASH PORT", this.localPort);
			return false;
		}
		else {
			return true;
		}
	}

}
