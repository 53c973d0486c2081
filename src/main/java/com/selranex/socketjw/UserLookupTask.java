/*
 * Handles one lookup. It splits the data on semicolons and finds the login's credentials block,
 * first from a recent login handle and otherwise from an INI file. It then checks two values in
 * that block and answers with either an OK script or a 403. The fields are cleared in finally, so
 * the task holds no channel or request after it ran.
 */
package com.selranex.socketjw;

import java.io.File;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.codec.Base64Encoder;

// Answers the SIL login / user lookup request (/socket.io/SIL<base64 data>), data being
// "<login>;<web password>;...;server=;timing=..." (RequestTask has sent a named server on already).
// The login is looked up as SessionLauncher does: an LPW handle, else a [login] block of
// webcredentials.ini. Known, with a matching web password: W.setUser('<base64 WinUser>'); else 403.
public class UserLookupTask implements Runnable {

	private ChannelHandlerContext ctx;
	private String loginData;
	private WebSocketServerHandler server;
	private HttpRequest request;
	private long startNanos;

	public UserLookupTask(ChannelHandlerContext ctx, String loginData, WebSocketServerHandler server, HttpRequest request, long startNanos) {
		this.ctx = ctx;
		this.loginData = loginData;
		this.server = server;
		this.request = request;
		this.startNanos = startNanos;
	}

	public void run() {
		String[] fields = TextUtil.split(loginData, ';');
		String user = fields[0];
		// one login marker in front, as SessionLauncher takes it
		if (user.length() > 1 && "@*+=?,;:[]<>|".indexOf(user.charAt(0)) >= 0) {
			user = user.substring(1);
		}
		String block = null;
		Object[] handle = NSIOServer.loginHandles.get(user);
		// A handle younger than 120000 ms (two minutes) wins over the file; handle[0] is its block
		// text and handle[1] its time in ms.
		if (handle != null && System.currentTimeMillis() - (Long) handle[1] < 120000) {
			block = (String) handle[0];
		} else if (user.length() > 0) {
			String sep = File.separator;
			// The file is read again on every lookup; a missing file reads as "", which leaves the
			// login unknown.
			String ini = TextUtil.readText(NSIOServer.getDataDir() + ".." + sep + ".." + sep + "UserDesktop" + sep + "files" + sep + "webcredentials.ini");
			int start = ini.indexOf("[" + user + "]");
			if (start >= 0) {
				// The block runs from the first "[login]" to the next line that starts with "[",
				// or to the end of the file.
				int end = ini.indexOf("\n[", start);
				block = end < 0 ? ini.substring(start) : ini.substring(start, end);
			}
		}
		String winUser = value(block, "WinUser");
		String webPass = value(block, "WebPassword");
		// A non-empty WinUser is required. An absent or empty WebPassword accepts any password;
		// otherwise the second field must equal it exactly. With WebPassword=x, "bob;x" passes and
		// "bob" alone fails.
		boolean known = winUser != null && winUser.length() > 0 && (webPass == null || webPass.length() == 0 || fields.length > 1 && webPass.equals(fields[1]));
		System.out.println("User lookup " + (known ? "found " : "failed ") + user + " in " + (System.nanoTime() - startNanos) / 1000000 + " ms");
		try {
			if (!known) {
				server.writeResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
				return;
			}
			HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			resp.headers().add("Access-Control-Allow-Origin", "*");
			resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
			// Keep-alive is off and the channel closes after the write, so each lookup ends its
			// connection.
			HttpHeaders.setKeepAlive(resp, false);
			// WinUser goes out as Base64 of its UTF-8 bytes, so quotes or non-ASCII chars in it
			// can not break the script.
			resp.setContent(ChannelBuffers.copiedBuffer("W.setUser('" + Base64Encoder.encode(winUser.getBytes("UTF-8")) + "');", CharsetUtil.UTF_8));
			HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());
			ctx.getChannel().write(resp).addListener(ChannelFutureListener.CLOSE);
		} catch (Exception e) {
			// Any failure while building or writing the answer closes the channel without one.
			ctx.getChannel().close();
		} finally {
			ctx = null;
			server = null;
			request = null;
		}
	}

	// value of "key=" in an INI block, trimmed; null when absent
	private static String value(String block, String key) {
		int i;
		// The key must follow a line break, so the "[login]" line itself never matches and keys
		// are case-sensitive.
		if (block == null || (i = block.indexOf("\n" + key + "=")) < 0) {
			return null;
		}
		// This skips the newline, the key and "="; for "\nWinUser=bob\r\n", i lands on "b" and
		// trim drops the "\r".
		i += key.length() + 2;
		int end = block.indexOf('\n', i);
		return (end < 0 ? block.substring(i) : block.substring(i, end)).trim();
	}
}
