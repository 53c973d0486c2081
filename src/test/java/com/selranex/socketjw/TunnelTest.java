/*
 * Checks that a TCP tunnel opened by a page, over WebSocket or XHR polling, returns the same bytes
 * as asking the gateway's port directly. Page collects the scripts the gateway sends and rebuilds
 * the tunnel's bytes from the W.eS frames. WsPage and XhrPage differ only in how messages go out
 * and how scripts come in. tunnel runs one scenario for either transport: open, carry a request,
 * drop the page, resume with the same uniqueid on a new page, carry again and disconnect.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TCP tunnels over WebSocket and XHR to the gateway's own port: an HTTP request through them gets the direct answer. */
public class TunnelTest {
	static Gateway gateway;
	static final String REQUEST = "GET /hello.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
	static final String BODY = "hello tunnel";
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeClass
	public static void start() throws Exception {
		gateway = new Gateway();
		// Written into the served folder, so REQUEST fetches it both directly and through the
		// tunnel.
		Files.write(new File(gateway.dir, "hello.txt").toPath(), BODY.getBytes());
	}

	@AfterClass
	public static void stop() {
		gateway.stop();
	}

	/** The answer without its Date and Expires lines (they may differ by a second). */
	static String direct() throws Exception {
		try (Socket s = new Socket("127.0.0.1", gateway.httpPort)) {
			s.getOutputStream().write(REQUEST.getBytes());
			StringBuilder b = new StringBuilder();
			// Reads until the body ends, not until the socket closes, because an HTTP/1.1
			// connection stays open after the answer.
			for (int c; !b.toString().endsWith(BODY) && (c = s.getInputStream().read()) >= 0; )
				b.append((char) c);
			return undated(b.toString());
		}
	}

	static String undated(String s) {
		// (?m) makes ^ match at each line start. [^\n]* also eats the \r before \n, so whole
		// header lines are removed.
		return s.replaceAll("(?m)^(Date|Expires):[^\n]*\n", "");
	}

	/** The page's side: scripts from the server; the bytes of the W.eS frames in sequence order. */
	static abstract class Page {
		final StringBuffer scripts = new StringBuffer();

		abstract void send(String message) throws Exception;

		String bytes() {
			TreeMap<Integer, String> frames = new TreeMap<Integer, String>();
			Matcher m = Pattern.compile("W\\.eS\\(\"(-?\\d+)\",\"([^\"]*)\"\\);").matcher(scripts);
			// Only positive sequence numbers hold data. The TreeMap orders frames by number, and a
			// repeated number overwrites, so frames sent again after a resume count once.
			while (m.find())
				if (Integer.parseInt(m.group(1)) > 0)
					frames.put(Integer.parseInt(m.group(1)), new String(Base64.getDecoder().decode(m.group(2)), java.nio.charset.StandardCharsets.ISO_8859_1));
			return undated(String.join("", frames.values()));
		}

		/** Waits until the bytes (or the scripts) end with end. */
		String await(String end, boolean inScripts) throws Exception {
			// At most 200 tries of 50 ms, about 10 seconds.
			for (int i = 0; i < 200; i++) {
				String s = inScripts ? scripts.toString() : bytes();
				if (s.endsWith(end))
					return s;
				Thread.sleep(50);
			}
			throw new AssertionError("no " + end + " in " + scripts);
		}
	}

	static final class WsPage extends Page implements WebSocket.Listener {
		final WebSocket ws;

		WsPage() throws Exception {
			ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + gateway.httpPort + "/socket,io/websocket"), this)
					.get(10, TimeUnit.SECONDS);
		}

		void send(String message) {
			ws.sendText(message, true).join();
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			scripts.append(data);
			// Without request(1), the WebSocket would deliver no further messages to this
			// listener.
			w.request(1);
			return null;
		}
	}

	static final class XhrPage extends Page {
		final String url = "http://127.0.0.1:" + gateway.httpPort + "/socket,io/xhr-polling/";
		final String id;
		volatile boolean polling = true;

		XhrPage() throws Exception {
			// The first GET answers the session id; every poll and post appends it to the URL.
			id = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
			Thread t = new Thread(() -> {
				try {
					// Appends each poll's body in order. After polling turns false, the loop stops
					// once the current poll returns.
					while (polling)
						scripts.append(http.send(HttpRequest.newBuilder(URI.create(url + id)).build(), HttpResponse.BodyHandlers.ofString()).body());
				} catch (Exception e) {
				}
			});
			t.setDaemon(true);
			t.start();
		}

		void send(String message) throws Exception {
			HttpRequest r = HttpRequest.newBuilder(URI.create(url + id))
					.POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(message, "UTF-8"))).build();
			assertEquals(200, http.send(r, HttpResponse.BodyHandlers.ofString()).statusCode());
		}
	}

	interface Opener {
		Page open() throws Exception;
	}

	/** Opens a tunnel, carries a request, takes it back with uniqueid on a new connection (the frames come again), carries on, closes. */
	static void tunnel(Opener opener, String tunPort) throws Exception {
		String direct = direct();
		String key = "k" + System.nanoTime();
		Page page = opener.open();
		page.send("uniqueid" + key);
		// The gateway's W.tunPort script, naming its own port, must arrive before connect is sent.
		page.await(tunPort, true);
		page.send("connect");
		// "*" followed by Base64 carries raw bytes into the tunnel.
		page.send("*" + Base64.getEncoder().encodeToString(REQUEST.getBytes()));
		assertEquals(direct, page.await(BODY, false));
		page = opener.open();
		page.send("uniqueid" + key);
		// The new page resumes with the same key and gets the earlier frames again, so the first
		// answer shows up without sending anything.
		assertEquals(direct, page.await(BODY, false));
		page.send("*" + Base64.getEncoder().encodeToString(REQUEST.getBytes()));
		// The second answer follows the first in sequence order, so the bytes end with the direct
		// answer twice.
		page.await(direct + direct, false);
		page.send("disc");
		page.await("W.disconn();", true);
	}

	@Test(timeout = 30000)
	public void webSocket() throws Exception {
		WsPage[] last = new WsPage[1];
		tunnel(() -> {
			if (last[0] != null)
				last[0].ws.abort();// the socket drops
			return last[0] = new WsPage();
		}, "W.tunPort('" + gateway.httpPort + "');");
	}

	@Test(timeout = 30000)
	public void xhr() throws Exception {
		XhrPage[] last = new XhrPage[1];
		tunnel(() -> {
			if (last[0] != null)
				last[0].polling = false;// the page is gone, its last poll stays open
			return last[0] = new XhrPage();
		}, "W.tunPort(\"" + gateway.httpPort + "\");");
	}
}
