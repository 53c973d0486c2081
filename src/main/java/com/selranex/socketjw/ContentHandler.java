/*
 * Puts three separate pieces together: a holder for a route array under a key, a punycode encoder
 * for one label, and two HTTP responders. handleUpload and handleList both find the user's folder
 * from the Base64 session hash through userFolder. Both then answer through respond with plain
 * text, and the status stays FORBIDDEN unless the work succeeds. A chunked upload waits on an
 * UploadHandler attached to the channel until the chunks are complete.
 */
package com.selranex.socketjw;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

import com.selranex.socketjw.codec.Base64Encoder;

import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.channel.files.PdfFileUtil;

/**
 * A registered route (the values of NSIOServer.contentHandlers), the punycode label encoder,
 * and the upload and list responders under /socket.io/.
 */
public class ContentHandler {

	private final String key;

	/**
	 * Volatile so that a route swapped by setRoute is seen by other threads without locking.
	 */
	private volatile Object[] route;

	public ContentHandler(String key, Object[] route) {
		this.key = key;
		this.route = route;
	}

	public Object[] getRoute() {
		return this.route;
	}

	public void setRoute(Object[] route) {
		this.route = route;
	}

	// RFC 3492 punycode of one label, without "xn--"; basic code points are followed by '-', so a pure ASCII label gains a trailing '-'
	public static String encodePunycode(String input) {
		// Works on code points; e.g. "bücher" copies the 5 basic letters as "bcher-" and ends as
		// "bcher-kva".
		int[] cps = input.codePoints().toArray();
		StringBuilder output = new StringBuilder();

		for(int i = 0; i < cps.length; ++i) {
			if(cps[i] < 0x80) {
				output.append((char) cps[i]);
			}
		}

		// basic counts the code points copied as they are; handled counts all code points placed
		// so far and drives the loop until each is encoded.
		int basic = output.length();
		int handled = basic;

		if(basic > 0) {
			output.append('-');
		}

		// The standard starting state: n 128, delta 0, bias 72.
		int n = 128;
		int delta = 0;
		int bias = 72;

		while(handled < cps.length) {
			// m becomes the smallest code point not yet handled, at least n.
			int m = Integer.MAX_VALUE;
			for(int i = 0; i < cps.length; ++i) {
				if(cps[i] >= n && cps[i] < m) {
					m = cps[i];
				}
			}

			// Each step in value between n and m costs handled+1 insertion positions.
			delta += (m - n) * (handled + 1);
			n = m;

			for(int i = 0; i < cps.length; ++i) {
				// Each smaller code point already placed moves the insertion position one further.
				if(cps[i] < n) {
					++delta;
				}
				if(cps[i] == n) {
					int q = delta;
					// Writes delta as a variable-length number: the threshold t clamps k minus
					// bias to 1..26, and the first digit below t ends it.
					for(int k = 36; ; k += 36) {
						int t = k <= bias ? 1 : (k >= bias + 26 ? 26 : k - bias);
						if(q < t) {
							break;
						}
						output.append(punycodeDigit(t + (q - t) % (36 - t)));
						q = (q - t) / (36 - t);
					}
					output.append(punycodeDigit(q));
					// The first adaptation divides by 700 instead of 2.
					bias = adaptBias(delta, handled + 1, handled == basic);
					delta = 0;
					++handled;
				}
			}

			// Moves past the value just handled, so the next search finds only larger code points.
			++delta;
			++n;
		}

		return output.toString();
	}

	private static char punycodeDigit(int d) {
		// 0-25 map to a-z and 26-35 to 0-9, so 27 gives '1'.
		return (char) (d < 26 ? 'a' + d : '0' + d - 26);
	}

	private static int adaptBias(int delta, int numPoints, boolean firstTime) {
		// While delta exceeds 455, that is (35*26)/2, it is divided by 35 and k grows by 36; the
		// sum is the new bias.
		delta = firstTime ? delta / 700 : delta / 2;
		delta += delta / numPoints;

		int k = 0;
		while(delta > 455) {
			delta /= 35;
			k += 36;
		}

		return k + 36 * delta / (delta + 38);
	}

	// The user's folder of the session whose -H hash the page gives (Base64), or null.
	private static File userFolder(String hash) throws Exception {
		BrowserClient c = NSIOServer.webSocketHandler.clients.get(new String(Base64Encoder.decode(hash), "UTF-8"));
		if(c == null || !(c.getClient() instanceof Rdesktop) || ((Rdesktop) c.getClient()).getFileFolder().length() == 0) {
			return null;
		}
		// Canonical, so callers can compare it with the parent of a canonical file.
		return new File(((Rdesktop) c.getClient()).getFileFolder()).getCanonicalFile();
	}

	// POST /socket.io/upload?h=<b64 hash>&f=<file name>: the body (whole or chunked) becomes the file in the
	// user's folder; a name that leaves the folder is refused
	public static void handleUpload(ChannelHandlerContext ctx, HttpRequest request, String uri) {
		Channel channel = ctx.getChannel();
		ChannelBuffer body = request.getContent();
		HttpResponseStatus status = HttpResponseStatus.FORBIDDEN;
		try {
			if(request.isChunked()) {
				// WebSocketServerHandler adds the chunks to the channel's UploadHandler
				UploadHandler upload;
				// Checking and attaching happen as one step under the channel's lock, so an
				// existing UploadHandler is reused.
				synchronized(channel) {
					if(channel.getAttachment() instanceof UploadHandler) {
						upload = (UploadHandler) channel.getAttachment();
					}
					else {
						channel.setAttachment(upload = new UploadHandler(channel));
					}
				}
				// Reading is switched on so that chunks can arrive while this thread waits.
				channel.setReadable(true);
				synchronized(upload) {
					// Wakes only on a notify of upload; it returns once the last chunk arrived or
					// the upload is finished.
					while(!upload.last && !upload.finished) {
						upload.wait();
					}
				}
				channel.setAttachment(null);
				// Finished without the last chunk means the upload ended early, so body becomes
				// null and the request is refused.
				body = upload.finished && !upload.last ? null : upload.data;
			}
			channel.setReadable(true);
			Map<String, List<String>> params = new QueryStringDecoder(uri).getParameters();
			// A missing h or f parameter throws NullPointerException, which the catch turns into
			// FORBIDDEN.
			File folder = userFolder(params.get("h").get(0));
			// Canonical form resolves "..", so f="../x" gives a parent other than the folder and
			// is refused.
			File file = new File(folder, params.get("f").get(0)).getCanonicalFile();
			if(body != null && folder != null && folder.equals(file.getParentFile())) {
				folder.mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					// Reads without moving readerIndex, so readableBytes still gives the size that
					// is logged.
					body.getBytes(body.readerIndex(), out, body.readableBytes());
				}
				finally {
					out.close();
				}
				System.out.println("Uploaded: " + file + " " + body.readableBytes());
				status = HttpResponseStatus.OK;
			}
			else {
				System.out.println("Upload refused: " + file);
			}
		}
		catch(Exception e) {
			System.out.println("Upload error: " + e.getMessage());
		}
		// Always answers; the status is OK only when the file was written.
		respond(ctx, request, status, "");
	}

	// GET /socket.io/list?h=<b64 hash>: the files of the user's folder, one path from the web folder a line
	public static void handleList(ChannelHandlerContext ctx, HttpRequest request, String uri) {
		StringBuilder list = new StringBuilder();
		HttpResponseStatus status = HttpResponseStatus.FORBIDDEN;
		try {
			File folder = userFolder(new QueryStringDecoder(uri).getParameters().get("h").get(0));
			if(folder != null) {
				// listFiles returns null for a missing or unreadable folder, which gives an empty
				// list that is still answered OK.
				File[] files = folder.listFiles();
				for(int i = 0; files != null && i < files.length; i++) {
					if(files[i].isFile()) {
						// Subfolders are skipped; each line is whatever PdfFileUtil.link returns
						// for the file.
						list.append(PdfFileUtil.link(files[i])).append('\n');
					}
				}
				status = HttpResponseStatus.OK;
			}
		}
		catch(Exception e) {
			System.out.println("List error: " + e.getMessage());
		}
		respond(ctx, request, status, list.toString());
	}

	private static void respond(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, String text) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
		response.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
		// The length counts the encoded UTF-8 bytes, not the characters.
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		NSIOServer.webSocketHandler.writeResponse(ctx, request, response);
	}
}
