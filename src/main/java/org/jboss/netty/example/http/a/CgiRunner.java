/*
 * Serves one CGI request on its own thread. run sets up the CGI/1.1 environment, starts the
 * script, hands the request body to a feeder thread and streams the script's output back, then
 * closes the connection. The constructor registers the runner as owner.cgiHandler. For a chunked
 * request it also attaches a RequestBodyQueue to the channel, which FileServerHandler fills with
 * incoming chunks while feedBody drains it. Output writes pause while the channel is not writable,
 * and start, called when the channel becomes writable again, wakes them. stop clears process so
 * the feeder ends, then destroys the script.
 */
package org.jboss.netty.example.http.a;

import static org.jboss.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

// Runs a /cgi-bin/ script as a process (CGI/1.1): request body to stdin, stdout back to the
// client; the script's header lines (Status:, Content-Type:, ...) become the response headers
public final class CgiRunner implements Runnable {

	/**
	 * Queue of chunked body parts; null when the body arrived in one piece with the request, in
	 * which case feedBody writes req's content instead.
	 */
	public RequestBodyQueue upload = null;

	private final Channel channel;

	private final HttpRequest req;

	private final FileServerHandler owner;

	private final File script;

	private final Object writableLock = new Object();

	/**
	 * Volatile because stop clears it from another thread; the feeder loop checks it to know when
	 * to end.
	 */
	private volatile Process process = null;

	public CgiRunner(ChannelHandlerContext ctx, MessageEvent e, HttpRequest req, FileServerHandler owner, File script, String path) {
		this.channel = ctx.getChannel();
		this.req = req;
		this.owner = owner;
		this.script = script;
		// FileServerHandler does not store the runner, and its chunk handling needs it
		owner.cgiHandler = this;
		// The queue is attached here, before the runner's thread is started, so chunks that arrive
		// meanwhile are already collected.
		if (req.isChunked()) {
			upload = new RequestBodyQueue(channel);
			channel.setAttachment(upload);
		}
	}

	public void run() {
		try {
			ProcessBuilder builder = new ProcessBuilder(script.getAbsolutePath());
			// The script runs in its own folder, and its stderr goes to the server's stderr.
			builder.directory(script.getParentFile());
			builder.redirectError(ProcessBuilder.Redirect.INHERIT);
			Map<String, String> env = builder.environment();
			String uri = req.getUri();
			// Example: URI /cgi-bin/a.sh?x=1 gives SCRIPT_NAME /cgi-bin/a.sh and QUERY_STRING x=1;
			// with no '?' the query is empty.
			int query = uri.indexOf('?');
			env.put("GATEWAY_INTERFACE", "CGI/1.1");
			env.put("SERVER_PROTOCOL", req.getProtocolVersion().getText());
			env.put("SERVER_SOFTWARE", "JWTS");
			env.put("REQUEST_METHOD", req.getMethod().getName());
			env.put("REQUEST_URI", uri);
			env.put("SCRIPT_NAME", query >= 0 ? uri.substring(0, query) : uri);
			env.put("SCRIPT_FILENAME", script.getAbsolutePath());
			env.put("QUERY_STRING", query >= 0 ? uri.substring(query + 1) : "");
			// Missing request headers become empty variables rather than absent ones.
			env.put("CONTENT_TYPE", req.headers().get("Content-Type") != null ? req.headers().get("Content-Type") : "");
			env.put("CONTENT_LENGTH", req.headers().get("Content-Length") != null ? req.headers().get("Content-Length") : "");
			env.put("HTTP_HOST", req.headers().get("Host") != null ? req.headers().get("Host") : "");
			if (channel.getRemoteAddress() instanceof InetSocketAddress) {
				env.put("REMOTE_ADDR", ((InetSocketAddress)channel.getRemoteAddress()).getAddress().getHostAddress());
			}
			// process is set before the feeder starts, otherwise the feeder's while loop would end
			// at once.
			final Process p = process = builder.start();

			Thread feeder = new Thread(new Runnable() {
				public void run() {
					feedBody(p);
				}
			}, "CGI input thread");
			feeder.start();

			// Output is read on this thread while the feeder writes stdin on its own, so sending
			// the body and reading the reply do not wait on each other.
			sendOutput(p.getInputStream());
			p.waitFor();
		} catch (Exception ex) {
			// Every failure ends here, including a Status value that is not a number; a 500 with
			// an empty body is sent only if the channel is still open.
			System.out.println("CGI error: " + ex.getMessage());
			if (channel.isOpen()) {
				HttpResponse res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
				FileServerHandler.setContentTypeIfAbsent(res, "text/plain; charset=UTF-8");
				HttpHeaders.setContentLength(res, 0);
				channel.write(res);
			}
		}
		// Reached on success and failure alike, so the connection always closes after a CGI reply.
		FileServerHandler.closeChannel(channel);
	}

	private void feedBody(Process p) {
		try {
			OutputStream stdin = p.getOutputStream();
			if (upload != null) {
				byte[] bytes;
				// A null from take just loops again; the loop ends when stop clears process or an
				// empty array arrives.
				while (process != null) {
					if ((bytes = upload.take(500L)) == null) {
						continue;
					}
					// An empty array marks the end of the body.
					if (bytes.length == 0) {
						break;
					}
					stdin.write(bytes);
				}
			} else {
				ChannelBuffer content = req.getContent();
				if (content.readableBytes() > 0) {
					byte[] bytes = new byte[content.readableBytes()];
					content.getBytes(content.readerIndex(), bytes);
					stdin.write(bytes);
				}
			}
			// Closing stdin gives the script its end of input.
			stdin.close();
		} catch (Exception ignore) { }
	}

	// Reads the script's header block, then streams the rest; the connection closes at the end
	private void sendOutput(InputStream stdout) throws Exception {
		// Starts as 200 OK; the script's header lines may change the status and add headers before
		// it is written.
		HttpResponse res = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.OK);
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = stdout.read()) >= 0) {
			// CR is dropped, so both CRLF and a bare LF end a header line; an empty line ends the
			// header block, and so does the end of output.
			if (c == '\r') {
				continue;
			}
			if (c != '\n') {
				line.append((char)c);
				continue;
			}
			if (line.length() == 0) {
				break;
			}
			String header = line.toString();
			line.setLength(0);
			int colon = header.indexOf(':');
			// Lines with no colon, or with the colon first, are skipped.
			if (colon <= 0) {
				continue;
			}
			String name = header.substring(0, colon).trim();
			String value = header.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Status")) {
				// Example: "Status: 404 Not Found" gives code 404; a value that is not a number
				// throws and ends in run's 500 path.
				int space = value.indexOf(' ');
				res.setStatus(HttpResponseStatus.valueOf(Integer.parseInt(space > 0 ? value.substring(0, space) : value)));
			} else {
				// A Location header with no earlier Status turns 200 into 302 Found; a Status line
				// that comes later still overrides it.
				if (name.equalsIgnoreCase("Location") && res.getStatus().getCode() == 200) {
					res.setStatus(HttpResponseStatus.FOUND);
				}
				res.headers().add(name, value);
			}
		}
		// The script's own Content-Type and Connection headers win; these calls only fill in what
		// is missing.
		FileServerHandler.setContentTypeIfAbsent(res, "text/html");
		FileServerHandler.setHeaderIfAbsent(res, "Connection", "close");
		FileServerHandler.addHstsHeader(owner, res);
		channel.write(res);

		byte[] buffer = new byte[8192];
		int read;
		// The body goes out in pieces of up to 8192 bytes until the script's output ends or the
		// channel closes.
		while (channel.isOpen() && (read = stdout.read(buffer)) >= 0) {
			if (read == 0) {
				continue;
			}
			channel.write(ChannelBuffers.copiedBuffer(buffer, 0, read));
			// After each write the thread waits in 100 ms slices while the channel is not
			// writable, so no more is queued than Netty can flush; start wakes it early.
			synchronized (writableLock) {
				while (channel.isOpen() && !channel.isWritable()) {
					writableLock.wait(100L);
				}
			}
		}
	}

	// The channel is writable again: resume the output
	public void start() {
		// Wakes the output loop in sendOutput so it rechecks writability at once instead of after
		// its 100 ms wait.
		synchronized (writableLock) {
			writableLock.notifyAll();
		}
	}

	/**
	 * Clearing process first makes the feeder loop end at its next check, whatever destroy does.
	 */
	public void stop() {
		Process p = process;
		process = null;
		if (p != null) {
			p.destroy();
		}
	}
}
