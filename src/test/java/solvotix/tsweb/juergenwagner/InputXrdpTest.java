/*
 * Drives a session connected to a local xrdp through its input handler and checks what the drawn
 * surface shows. connect starts the session on a daemon thread and waits for three things in turn:
 * the input handler, the first resize, and the login dialog's background at the screen's centre.
 * The test then types, clicks into the next field and types again. Before each input it takes a
 * snapshot with pixels(), and changeAfter compares later surfaces against that snapshot.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.PollingClient;

/** Keys and clicks through the session's input handler reach xrdp's login dialog, as the surface shows. */
public class InputXrdpTest {

	private static Xrdp xrdp;
	private static Rdesktop rdesktop;

	@BeforeClass
	public static void connect() throws Exception {
		xrdp = new Xrdp("security_layer=tls");
		// Completes every write at once, so frames the session sends to the page never stall on
		// the embedded channel.
		SimpleChannelDownstreamHandler socket = new SimpleChannelDownstreamHandler() {
			@Override
			public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
				e.getFuture().setSuccess();
			}
		};
		EncoderEmbedder<Object> page = new EncoderEmbedder<Object>(socket);
		// a page that takes the screen session's frames without looking at them
		rdesktop = new Rdesktop(new PollingClient(null, page.getPipeline().getContext(socket), "test") {
			@Override
			public ChannelBuffer toBuffer(byte[] data, String header) {
				return ChannelBuffers.wrappedBuffer(data);
			}

			@Override
			public void sendFrames(Object[] items, int[] indexes, int count, String script, boolean flush) {
			}
		});
		// run blocks for the life of the connection, so it gets its own daemon thread and this
		// thread polls the static fields.
		Thread t = new Thread(() -> rdesktop.run(new String[] { "127.0.0.1:" + xrdp.port }));
		t.setDaemon(true);
		t.start();
		// Up to 100 tries of 100 ms, about 10 s; the assertion below reports a handler that never
		// came.
		for (int i = 0; i < 100 && (rdesktop.session.inputSender == null || !rdesktop.session.resized); i++)
			Thread.sleep(100);
		assertNotNull("input handler built on connect", rdesktop.session.inputSender);
		// the login dialog (ls_bg_color dedede, at 16 bpp) drawn and settled
		for (int i = 0; i < 100 && (pixels()[300 * 800 + 400] & 0xf8f8f8) != 0xd8d8d8; i++)
			Thread.sleep(100);
		Thread.sleep(500);
	}

	@AfterClass
	public static void disconnect() throws Exception {
		rdesktop.disconnect();
		xrdp.stop();
	}

	private static int[] pixels() {
		BufferedImage image = rdesktop.session.sender.canvas.bufferedImage;
		return image.getRGB(0, 0, 800, 600, null, 0, 800);
	}

	/** The box of the pixels that differ from before, once the surface changed and settled; null if it did not. */
	private static Rectangle changeAfter(int[] before) throws Exception {
		Rectangle box = null;
		// Samples every 100 ms for up to 5 s and returns once two samples in a row give the same
		// box; otherwise it returns the last box, which may be null or still moving.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			int[] now = pixels();
			Rectangle b = null;
			for (int p = 0; p < now.length; p++)
				if (now[p] != before[p]) {
					// Index p maps back to x = p % 800 and y = p / 800; for example, 240401 is
					// (401, 300).
					Rectangle r = new Rectangle(p % 800, p / 800, 1, 1);
					b = b == null ? r : b.union(r);
				}
			if (b != null && b.equals(box))
				return box;
			box = b;
		}
		return box;
	}

	@Test
	public void keysTypeIntoTheUserFieldAndAClickMovesTheCaretToTheOther() throws Exception {
		AudioHandler input = rdesktop.session.inputSender;
		int[] px = pixels();
		input.typeText("_._97");
		input.pressKeyName("!.!B");
		input.releaseKeyName(":.:B");
		Rectangle user = changeAfter(px);
		assertNotNull("typed text shows in the focused field", user);

		// the other field: the next white box (not a 3D border's white line) below the user field
		px = pixels();
		// Starts 10 pixels right of the typed text, halfway down its box. Each pass skips the
		// white run it is in, then the non-white pixels after it, then measures the next white
		// run, until one is at least 5 pixels high. white starts at 1 only so that the loop runs.
		int x = user.x + user.width + 10, y = user.y + user.height / 2, white = 1;
		while (white < 5) {
			while ((px[++y * 800 + x] & 0xffffff) == 0xffffff)
				;
			while ((px[++y * 800 + x] & 0xffffff) != 0xffffff)
				;
			for (white = 0; (px[(y + white) * 800 + x] & 0xffffff) == 0xffffff; white++)
				;
		}
		input.moveMouse(x, y + white / 2);
		input.pressButton(1);
		input.releaseButton(1);
		Rectangle caret = changeAfter(px);
		// The caret's change box must reach below the top of the white box found above.
		assertTrue("the click moved the caret into the other field", caret != null && caret.y + caret.height > y);

		px = pixels();
		input.typeText("_._99");
		Rectangle other = changeAfter(px);
		assertTrue("typing now shows in the other field: " + other + " below " + user,
				other != null && other.y >= user.y + user.height);
	}
}
