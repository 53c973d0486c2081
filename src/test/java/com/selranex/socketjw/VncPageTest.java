/*
 * Runs VNC sessions against an Xvnc through the gateway's WebSocket and checks what the page sees
 * and sends. Page acts as the browser: it parses W.Cset, W.Eset and W.Jset calls from text
 * messages and pairs each Cset or Eset with the next binary PNG frame. It draws into an 800x600
 * image and answers every complete text message with "(1". Tests wait on that image, on the
 * collected scripts, on files that X clients write in the Xvnc, or on gateway.output.
 */
package com.selranex.socketjw;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletionStage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.codec.Base64Encoder;
import com.vpnsoft.vpn.Xvnc;

/** A VNC session as the page has it: the gateway's WebSocket to vnc:127.0.0.1:<Xvnc port>. */
public class VncPageTest {

	static Xvnc xvnc;
	static Gateway gateway;

	/** The page's side: runs the tile scripts into a screen image (W.Cset/Eset with the PNG frame after, W.Jset) and acknowledges them. */
	static final class Page implements WebSocket.Listener {
		final StringBuffer scripts = new StringBuffer();
		/**
		 * screen also guards pending and cache, because the text and binary callbacks and the
		 * test's pixel reads may run on different threads.
		 */
		final BufferedImage screen = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		/**
		 * A first-in, first-out list: each Cset or Eset adds x, y and, for Eset, a cache key, and
		 * the next complete binary frame takes the first entry.
		 */
		final ArrayList<String[]> pending = new ArrayList<String[]>();
		final HashMap<String, BufferedImage> cache = new HashMap<String, BufferedImage>();
		final StringBuilder text = new StringBuilder();
		final ByteArrayOutputStream frame = new ByteArrayOutputStream();
		WebSocket ws;

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			// Text may arrive in parts; only a complete message, when last is true, is parsed.
			text.append(data);
			if (last) {
				String s = text.toString();
				text.setLength(0);
				scripts.append(s);
				// The groups are the letter, x, y and up to two quoted strings, and width and
				// height are skipped. For example, W.Eset(0,0,64,64,'a','b') queues {0,0,b}, the
				// next PNG is drawn at 0,0 and cached as "b", and W.Jset(64,0,64,64,'b') then
				// draws it at 64,0.
				Matcher m = Pattern.compile("W\\.([CEJ])set\\((\\d+),(\\d+),\\d+,\\d+,'([^']*)'(?:,'([^']*)')?(?:,'([^']*)')?\\)").matcher(s);
				synchronized (screen) {
					while (m.find())
						if (m.group(1).equals("J"))
							screen.getGraphics().drawImage(cache.get(m.group(4)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), null);
						else
							pending.add(new String[] { m.group(2), m.group(3), m.group(1).equals("E") ? m.group(5) : null });
				}
				// Acknowledges once per complete text message, however many calls it held.
				ws.sendText("(1", true);
			}
			ws.request(1);
			return null;
		}

		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			byte[] b = new byte[data.remaining()];
			data.get(b);
			frame.write(b, 0, b.length);
			if (last) {
				try {
					// The whole frame, joined from its parts, is decoded and drawn at the oldest
					// pending position.
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(frame.toByteArray()));
					synchronized (screen) {
						String[] t = pending.remove(0);
						screen.getGraphics().drawImage(img, Integer.parseInt(t[0]), Integer.parseInt(t[1]), null);
						if (t[2] != null)
							cache.put(t[2], img);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				frame.reset();
			}
			ws.request(1);
			return null;
		}

		int pixel(int x, int y) {
			synchronized (screen) {
				// The mask drops the alpha byte so results compare with plain 0xRRGGBB values.
				return screen.getRGB(x, y) & 0xffffff;
			}
		}

		Page open(String password) throws Exception {
			return open(password, "800x600", "vnc:127.0.0.1:" + xvnc.port);
		}

		Page open(String password, String size, String target) throws Exception {
			ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + gateway.httpPort + "/socket.io/websocket"), this).join();
			// The size goes after -g and the password after -p. The whole command goes out
			// Base64-encoded after "-*connect*-:".
			String cmd = "-M v4.47 -H H" + System.nanoTime() + " -W 0:20000 -g " + size + " -o 16 -p " + password + " " + target;
			ws.sendText("-*connect*-:" + Base64Encoder.encode(cmd.getBytes("UTF-8")), true).join();
			return this;
		}

		void send(String command) {
			ws.sendText(command, true).join();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		xvnc = new Xvnc();
		// The root colour 0x3060c0 is what the page's pixels are later compared with.
		xvnc.x("xsetroot", "-solid", "#3060c0").waitFor();
		// the Xvnc is the gateway's default VNC target (vncHost vncPort)
		gateway = new Gateway("127.0.0.1", "" + xvnc.port);
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
		xvnc.stop();
	}

	@Test
	public void screenKeysClipboardAndDisconnect() throws Exception {
		Page page = new Page().open(Xvnc.PASSWORD);
		// Both corners must match, so the page has drawn the whole 800x600 screen.
		Xvnc.waitUntil("the Xvnc screen on the page", () -> page.pixel(10, 10) == 0x3060c0 && page.pixel(790, 590) == 0x3060c0);

		File typed = new File(xvnc.dir, "page.txt");
		Process xterm = xvnc.x("xterm", "-geometry", "40x5+0+0", "-e", "sh", "-c", "cat > " + typed);
		try {
			// The file appears when cat starts, and (10,10) changes once the xterm at 0,0 is drawn
			// on the page.
			Xvnc.waitUntil("the xterm on the page", () -> typed.exists() && page.pixel(10, 10) != 0x3060c0);
			// Moves the pointer to 60,30, inside the xterm's window.
			page.send("*m60x30");
			for (char c : "Hi page!".toCharArray())
				page.send("_._" + (int) c);
			page.send("!.!Enter");
			page.send(":.:Enter");
			// The file must hold exactly the typed text and a single newline.
			Xvnc.waitUntil("typed text in the xterm", () -> new String(Files.readAllBytes(typed.toPath())).equals("Hi page!\n"));
		} finally {
			xterm.destroy();
		}

		xvnc.x("sh", "-c", "printf 'to page' | xclip -selection clipboard").waitFor();
		// The X clipboard reaches the page as W.Gset with the text in Base64.
		Xvnc.waitUntil("W.Gset on the page", () -> page.scripts.indexOf("W.Gset(\"" + Base64Encoder.encode("to page".getBytes()) + "\");") >= 0);
		page.send(".clip.1" + Base64Encoder.encode("from page".getBytes()));
		Xvnc.waitUntil("the page's clip in the X clipboard", () -> xvnc.xOutput("xclip", "-o", "-selection", "clipboard").equals("from page"));

		// Only gateway output after this point counts for the disconnect message.
		int from = gateway.output.length();
		page.send(";*disconnect*:");
		Xvnc.waitUntil("the VNC session ended", () -> gateway.output.indexOf("VNC disconnected", from) >= 0);
	}

	/** A drag's points (fractional on a zoomed page) each move the pointer, rounded: xev on the root window sees them. */
	@Test
	public void dragWithFractionalPoints() throws Exception {
		Page page = new Page().open(Xvnc.PASSWORD);
		Xvnc.waitUntil("the Xvnc screen on the page", () -> page.pixel(10, 10) == 0x3060c0);
		File events = new File(xvnc.dir, "xev.txt");
		Process xev = xvnc.x("sh", "-c", "exec stdbuf -oL xev -root -event mouse > " + events);
		try {
			int[] n = { 0 };
			Xvnc.waitUntil("xev on the root window", () -> {
				// Alternates between 5,5 and 6,5 until xev, which starts on its own, reports one
				// of them. n[0]++ in the check keeps it on the point just sent: n=0 sends 5x5 and
				// looks for (5,5), then n=1 sends 6x5.
				page.send("*m" + (5 + n[0] % 2) + "x5");
				return events.exists() && new String(Files.readAllBytes(events.toPath())).contains("root:(" + (5 + n[0]++ % 2) + ",5)");
			});
			// The two points of one drag are rounded half up: 100.4x200.6 becomes (100,201) and
			// 300.2x400.7 becomes (300,401).
			page.send("*m100.4x200.6,300.2x400.7,");
			Xvnc.waitUntil("both points of the drag", () -> {
				String seen = new String(Files.readAllBytes(events.toPath()));
				return seen.contains("root:(100,201)") && seen.contains("root:(300,401)");
			});
		} finally {
			xev.destroy();
			page.send(";*disconnect*:");
		}
	}

	@Test
	public void defaultTargetAndWholeDesktopOnASmallerPage() throws Exception {
		// No port after the host, so the gateway's default VNC target set in start is used. The
		// 640x480 page is smaller than the desktop.
		Page page = new Page().open(Xvnc.PASSWORD, "640x480", "vnc:127.0.0.1");
		Xvnc.waitUntil("W.resizeScreen to the 800x600 desktop", () -> Pattern.compile("W\\.resizeScreen\\(\\d+,\\d+,\\d+,\\d+,0,800,600[,)]").matcher(page.scripts).find());
		Xvnc.waitUntil("the last row and column of the desktop on the page", () -> {
			// Checks the whole bottom row and the right column; i*600/800 maps 0..799 onto the
			// rows 0..599.
			for (int i = 0; i < 800; i++)
				if (page.pixel(i, 599) != 0x3060c0 || page.pixel(799, i * 600 / 800) != 0x3060c0)
					return false;
			return true;
		});
		page.send(";*disconnect*:");
	}

	@Test
	public void wrongPasswordGivesTheConnectionAlert() throws Exception {
		Page page = new Page().open("wrong");
		// W.conAlert must come right after W.disconn(), and the gateway must have logged the
		// authentication failure.
		Xvnc.waitUntil("W.conAlert on the page", () -> page.scripts.indexOf("W.disconn();W.conAlert();") >= 0);
		assertTrue(gateway.output.indexOf("ERROR catched!: Authentication failure") >= 0);
	}
}
