/*
 * Runs end-to-end tests of the page protocol over a real WebSocket, with one xrdp server and one
 * gateway started for the whole class. Each Page connects, then sends the command line in Base64
 * as its first message. Page puts every whole text frame (a String) and every whole binary frame
 * (a byte[]) into one queue, so scripts and tile images keep the order they arrived in. script and
 * tile read that queue forward and drop the frames they skip. The tests check tile sizes against
 * the script that announced them, a reconnect with the same -H, typed keys, and the close after a
 * disconnect.
 */
package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.Xrdp;

/** The page's protocol over WebSocket, through the gateway to xrdp on loopback. */
public class WebSocketSessionTest {
	private static Xrdp xrdp;
	private static Gateway gateway;

	/**
	 * xrdp must be running first, because the gateway is given its port.
	 */
	@BeforeClass
	public static void start() throws Exception {
		xrdp = new Xrdp("security_layer=tls", "fork=false");
		// sessions for 127.0.0.1 go to the gateway's rdpPort
		gateway = new Gateway(Files.createTempDirectory("gateway").toFile(), xrdp.port);
	}

	/**
	 * Stops in the reverse order of start, gateway before xrdp.
	 */
	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
		xrdp.stop();
	}

	/** A page's WebSocket: scripts (String) and images (byte[]) in the order they come. */
	static final class Page implements WebSocket.Listener {
		/**
		 * The client's listener thread adds to this queue and the test thread polls it. One queue
		 * for both kinds of frame keeps scripts and images in their arrival order.
		 */
		final LinkedBlockingQueue<Object> frames = new LinkedBlockingQueue<Object>();
		final CompletableFuture<Integer> closed = new CompletableFuture<Integer>();
		/**
		 * Collects a text message that arrives in parts over several onText calls; it is emptied
		 * when the last part comes.
		 */
		private final StringBuilder text = new StringBuilder();
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final WebSocket ws;

		Page(Gateway g, String commandLine) throws Exception {
			// Waits up to ten seconds for the handshake. The connect message can only go out once
			// ws is set, because send uses it.
			ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + g.httpPort + "/socket.io/websocket"), this).get(10, TimeUnit.SECONDS);
			send("-*connect*-:" + Base64.getEncoder().encodeToString(commandLine.getBytes("UTF-8")));
		}

		void send(String message) {
			// join makes each send wait for the previous one, since the JDK WebSocket allows only
			// one send in progress at a time.
			ws.sendText(message, true).join();
		}

		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				frames.add(text.toString());
				text.setLength(0);
			}
			// Asks for the next message. Without this request the client delivers nothing more.
			w.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
			// Copies the remaining bytes out right away, because the buffer may be reused once
			// this method returns.
			byte[] b = new byte[data.remaining()];
			data.get(b);
			bytes.write(b, 0, b.length);
			if (last) {
				frames.add(bytes.toByteArray());
				bytes.reset();
			}
			w.request(1);
			return null;
		}

		/**
		 * Written on the client's thread and read by awaitClosed on the test thread, hence
		 * volatile.
		 */
		volatile Throwable error;

		public void onError(WebSocket w, Throwable e) {
			error = e;
		}

		public CompletionStage<?> onClose(WebSocket w, int code, String reason) {
			closed.complete(code);
			return null;
		}

		/** Waits until the gateway has closed the socket: onClose came, or a ping can no longer go out. The gateway
		 * closes without a close frame, and under load the JDK client at times shuts its side without calling onClose. */
		void awaitClosed(int seconds) throws Exception {
			// Each round sends a ping and waits at most one second. A failed ping means the output
			// side is shut, which counts as closed unless the listener recorded a
			// ProtocolException. A ping that times out only leads to another round.
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (!closed.isDone()) {
				try {
					ws.sendPing(ByteBuffer.allocate(0)).get(1, TimeUnit.SECONDS);
				} catch (ExecutionException e) {
					// not by a fault in what the gateway sent
					if (error instanceof java.net.ProtocolException)
						throw new AssertionError(error);
					return;
				} catch (TimeoutException e) {
				}
				// The deadline is checked only after a ping that did not fail, so a socket that is
				// already shut returns normally even after the deadline.
				if (System.currentTimeMillis() > end)
					throw new AssertionError("the socket is still open");
				try {
					// Gives onClose half a second to arrive before the next ping.
					closed.get(500, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
				}
			}
		}

		/**
		 * Returns null when no frame arrives within millis.
		 */
		Object next(long millis) throws Exception {
			return frames.poll(millis, TimeUnit.MILLISECONDS);
		}

		/** The next script that holds s. */
		String script(String s) throws Exception {
			// Drops every frame that lacks s, images included. Each wait is 20 s, so the total
			// time has no bound while frames keep coming.
			for (Object f; (f = next(20000)) != null; )
				if (f instanceof String && ((String) f).contains(s))
					return (String) f;
			throw new AssertionError("no script with " + s);
		}

		/** The first tile of the next batch W.uM('n');W.Cset(x,y,w,h,'','')..., decoded from the frame after it. */
		BufferedImage tile(int[] size) throws Exception {
			// Takes w and h from the first Cset of the batch's script; size is an out-parameter.
			// For example, W.Cset(0,0,64,32,'','') gives size {64,32}.
			Matcher m = Pattern.compile("W\\.Cset\\(\\d+,\\d+,(\\d+),(\\d+),'',''\\)").matcher(script("W.uM('"));
			assertTrue(m.find());
			size[0] = Integer.parseInt(m.group(1));
			size[1] = Integer.parseInt(m.group(2));
			// The first byte[] after that script is read as the tile's PNG; any text frames before
			// it are dropped.
			for (Object f; (f = next(20000)) != null; )
				if (f instanceof byte[])
					return ImageIO.read(new ByteArrayInputStream((byte[]) f));
			throw new AssertionError("no tile image");
		}
	}

	@Test
	public void session() throws Exception {
		// nanoTime makes the -H value new on each run, so no earlier session is taken over; the
		// same string is used again below to reconnect.
		String commandLine = "-M v4.47 -H h" + System.nanoTime() + " -W 0:20000 -g 800x600 127.0.0.1";
		Page page = new Page(gateway, commandLine);
		try {
			// xrdp's login dialog in binary tiles: a script, then the PNG images of its tiles
			int[] size = new int[2];
			BufferedImage tile = page.tile(size);
			assertEquals(size[0], tile.getWidth());
			assertEquals(size[1], tile.getHeight());
			// a reload: the same -H takes the session back, the whole screen comes again
			page.ws.abort();
			page = new Page(gateway, commandLine);
			page.script("W.resizeScreen(0,0,0,0,0,800,600,");
			assertEquals(800, page.tile(size).getWidth());
			// Drains frames until 1.5 s pass with none, so the tile checked after typing is not
			// one left over from the full-screen redraw.
			while (page.next(1500) != null)
				;
			// typed into the dialog's user field: its tile comes again
			page.send("_._97");
			tile = page.tile(size);
			assertEquals(size[1], tile.getHeight());
			// disconnect from the page ends the RDP session and closes the socket
			page.send(";*disconnect*:");
			page.awaitClosed(20);
			gateway.waitFor("Disconnected ... exit", 20000);
		} finally {
			// Aborts on every path, so a failed assertion leaves no socket open.
			page.ws.abort();
		}
	}

	@Test
	public void pasteWithCtrlHeld() throws Exception {
		Page page = new Page(gateway, "-M v4.47 -H p" + System.nanoTime() + " -W 0:20000 -g 800x600 127.0.0.1");
		try {
			page.tile(new int[2]);
			// a drag's data leaves the session and its socket up
			page.send("+.+x");
			// with the page's Ctrl held the paste presses V alone, and the page checks its Ctrl key
			page.send("!.!Ctrl");
			page.send(".clipins.");
			page.script("W.ctrlCheck();");
		} finally {
			page.ws.abort();
		}
	}

	@Test
	public void refusedPort() throws Exception {
		// A gateway of its own, pointed at a free port where nothing listens, so the RDP
		// connection is refused.
		Gateway g = new Gateway(Files.createTempDirectory("gateway").toFile(), TestPorts.freePort());
		try {
			Page page = new Page(g, "-M v4.47 -H r" + System.nanoTime() + " -W 0:20000 -g 800x600 127.0.0.1");
			// the code's end message: the page closes on it
			page.script("W.disconn();");
			g.waitFor("Connection refused", 1000);
		} finally {
			g.stop();
		}
	}
}
