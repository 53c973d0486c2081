/*
 * Tests the Vpn VNC client end to end against a real Xvnc that starts once for the class. Page
 * stands in for the browser and keeps only the scripts, which the clipboard test searches. Screen
 * checks read the client's drawing surface through reflection. Each client runs its blocking run
 * method on a thread of its own. The tests wait by polling with Xvnc.waitUntil, then disconnect
 * and join that thread.
 */
package com.vpnsoft.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.BrowserClient;
import com.selranex.socketjw.codec.Base64Encoder;

import solvotix.tsweb.juergenwagner.Canvas;
import solvotix.tsweb.juergenwagner.DrawingSurface;

/** The VNC client against Debian's Xvnc on a loopback display with a vncpasswd password file. */
public class VpnTest {

	static Xvnc xvnc;

	/** Records the scripts the session sends to the page. */
	static final class Page extends BrowserClient {
		/**
		 * A StringBuffer, because the client thread appends while the test thread calls indexOf.
		 */
		final StringBuffer scripts = new StringBuffer();

		Page() {
			super(null, null, "test", false);
		}

		public void sendMessage(String msg) {
		}

		public void sendScript(String js, boolean flush) {
			scripts.append(js);
		}

		public void send(ChannelBuffer buf, boolean flush) {
		}
	}

	@BeforeClass
	public static void startXvnc() throws Exception {
		xvnc = new Xvnc();
	}

	@AfterClass
	public static void stopXvnc() throws Exception {
		xvnc.stop();
	}

	/** Starts the client on its own thread and waits until it is connected. */
	static Thread connect(Vpn vpn) throws Exception {
		Thread t = new Thread(() -> {
			try {
				// Exceptions from run are only printed; a failed connect shows up as the timeout
				// in waitUntil.
				vpn.run(new String[] { "127.0.0.1:" + xvnc.port });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		// Returns once isConnected is true, after at most about 10 s.
		Xvnc.waitUntil("connected", () -> vpn.isConnected());
		return t;
	}

	static int[] pixels(Vpn vpn) throws Exception {
		// canvas is a declared field of DrawingSurface, so it is read by reflection from
		// vpn.store.
		Field f = DrawingSurface.class.getDeclaredField("canvas");
		f.setAccessible(true);
		// Reads the whole 800x600 image as ARGB ints, row by row, with a scan size of 800.
		return ((Canvas) f.get(vpn.store)).bufferedImage.getRGB(0, 0, 800, 600, null, 0, 800);
	}

	static int pixel(Vpn vpn, int x, int y) throws Exception {
		// The index is y*800+x, masked to RGB. For example, (790,590) is element 472790.
		return pixels(vpn)[y * 800 + x] & 0xffffff;
	}

	@Test
	public void screenMouseKeysAndDisconnect() throws Exception {
		Vpn vpn = new Vpn(new Page(), Xvnc.PASSWORD);
		Thread t = connect(vpn);
		// waitFor lets xsetroot finish before the surface is polled for its colour.
		xvnc.x("xsetroot", "-solid", "#3060c0").waitFor();
		Xvnc.waitUntil("root colour on the surface", () -> pixel(vpn, 790, 590) == 0x3060c0);

		// an xterm at the top left, whose shell writes the typed line to a file
		File typed = new File(xvnc.dir, "typed.txt");
		Process xterm = xvnc.x("xterm", "-geometry", "40x5+0+0", "-e", "sh", "-c", "cat > " + typed);
		try {
			// typed exists once the xterm's shell has started cat. A pixel at 10,10 that differs
			// from the root colour shows the window has reached the surface.
			Xvnc.waitUntil("xterm drawn", () -> typed.exists() && pixel(vpn, 10, 10) != 0x3060c0);
			vpn.moveMouse(60, 30);
			for (char c : "Hi vnc!".toCharArray())
				vpn.typeText("_._" + (int) c);
			// Enter is sent as a named press and then a release, so cat gets the newline and the
			// line reaches the file.
			vpn.pressKeyName("!.!Enter");
			vpn.releaseKeyName(":.:Enter");
			Xvnc.waitUntil("typed text in the xterm", () -> new String(Files.readAllBytes(typed.toPath())).equals("Hi vnc!\n"));
		} finally {
			xterm.destroy();
		}

		// an xterm that scrolls (CopyRect); then the surface equals that of a new connection (all Raw)
		File done = new File(xvnc.dir, "scrolled");
		// Prints 30 lines into a 5-line xterm so it has to scroll, then touches done and sleeps so
		// the window stays up for the comparison.
		xterm = xvnc.x("xterm", "-geometry", "40x5+0+100", "-e", "sh", "-c", "for i in $(seq 30); do echo $i; sleep 0.03; done; touch " + done + "; sleep 60");
		try {
			Xvnc.waitUntil("xterm scrolled", () -> done.exists());
			Vpn second = new Vpn(new Page(), Xvnc.PASSWORD);
			connect(second);
			// The second client receives the whole screen anew. Equal pixel arrays show that the
			// first client's incremental updates, scrolling included, left nothing different.
			Xvnc.waitUntil("same screen after scrolling", () -> java.util.Arrays.equals(pixels(vpn), pixels(second)));
			second.disconnect();
		} finally {
			xterm.destroy();
		}
		vpn.disconnect();
		// run must return after disconnect; the thread is given 5 s.
		t.join(5000);
		assertTrue(!t.isAlive() && !vpn.isConnected());
	}

	@Test
	public void clipboardBothWays() throws Exception {
		Page page = new Page();
		Vpn vpn = new Vpn(page, Xvnc.PASSWORD);
		Thread t = connect(vpn);
		try {
			// server to page: pushed with W.Gset, or the answer to a waiting pull
			xvnc.x("sh", "-c", "printf 'from server' | xclip -selection clipboard").waitFor();
			// The expected script holds the Base64 of the text, in the form the page receives it.
			Xvnc.waitUntil("W.Gset on the page", () -> page.scripts.indexOf("W.Gset(\"" + Base64Encoder.encode("from server".getBytes()) + "\");") >= 0);
			// Setting waiting and changing the clipboard while holding the lock means the client's
			// notify can only come after wait releases the lock, so it cannot be missed.
			synchronized (vpn.clipState.lock) {
				vpn.clipState.waiting = true;
				xvnc.x("sh", "-c", "printf 'pulled' | xclip -selection clipboard").waitFor();
				vpn.clipState.lock.wait(5000);
			}
			// wait also returns after 5 s without a notify; in that case clipText does not hold
			// the pulled text and this assertion fails.
			assertEquals("CLIP_PILCT" + Base64Encoder.encode("pulled".getBytes()), vpn.clipState.clipText);

			// page to server
			vpn.sendClipboard("1" + Base64Encoder.encode("from page".getBytes("UTF-8")));
			Xvnc.waitUntil("ClientCutText in the X clipboard", () -> xvnc.xOutput("xclip", "-o", "-selection", "clipboard").equals("from page"));
		} finally {
			vpn.disconnect();
			t.join(5000);
		}
	}

	@Test
	public void wrongPasswordGivesTheServersReason() throws Exception {
		// run is called on this thread, because it is expected to throw rather than connect.
		Vpn vpn = new Vpn(new Page(), "wrong");
		try {
			vpn.run(new String[] { "127.0.0.1:" + xvnc.port });
			fail("connected with a wrong password");
		} catch (IOException e) {
			assertEquals("Authentication failure", e.getMessage());
		}
		assertTrue(!vpn.isConnected());
	}
}
