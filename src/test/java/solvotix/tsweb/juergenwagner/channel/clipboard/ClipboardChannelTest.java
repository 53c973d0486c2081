package solvotix.tsweb.juergenwagner.channel.clipboard;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.selranex.socketjw.NSIOServer;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness.Pdu;
import solvotix.tsweb.juergenwagner.clipboard.BmpCodec;
import solvotix.tsweb.juergenwagner.clipboard.ClipboardState;

public class ClipboardChannelTest {

	private static byte[] pdu(int type, int flags, byte[] data) {
		return new Pdu().u16(type).u16(flags).u32(data.length).bytes(data).get();
	}

	private static String b64(String s) throws Exception {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	// server caps and Monitor Ready; checks the client's caps and its (empty) Format List
	private static ChannelHarness ready(boolean longNames) throws Exception {
		ChannelHarness h = new ChannelHarness();
		h.register(new ClipboardChannel(h.context, ""));
		h.feed(pdu(7, 0, new Pdu().u16(1).u16(0).u16(1).u16(12).u32(2).u32(longNames ? 2 : 0).get()));
		h.feed(pdu(1, 0, new byte[0]));
		PacketReader r = h.sent();
		assertEquals(7, r.readShort());
		r.setPosition(20);
		assertEquals("CB_USE_LONG_FORMAT_NAMES", 2, r.readInt());
		assertArrayEquals(pdu(2, 0, new byte[0]), h.sent().getData());
		return h;
	}

	// the server offers formats (long names) and answers the client's request with data
	private static void serverCopies(ChannelHarness h, int format, byte[] data, int flags) throws Exception {
		h.feed(pdu(2, 0, new Pdu().u32(0xC004).bytes("HTML Format\0".getBytes("UTF-16LE")).u32(format).u16(0).get()));
		assertArrayEquals(pdu(3, 1, new byte[0]), h.sent().getData());
		assertArrayEquals(pdu(4, 0, new Pdu().u32(format).get()), h.sent().getData());
		h.feed(pdu(5, flags, data));
	}

	@Test
	public void sessionClipboardReachesThePage() throws Exception {
		ChannelHarness h = ready(true);
		serverCopies(h, 13, "Grüße\r\n€\0".getBytes("UTF-16LE"), 1);
		assertEquals("W.Gset(\"" + b64("Grüße\r\n€") + "\");", h.script("W.Gset"));

		// a 2x2 24-bit DIB, bottom-up rows padded to 4 bytes: red green / blue white
		byte[] dib = new Pdu().u32(40).u32(2).u32(2).u16(1).u16(24).u32(0).u32(16).u32(0).u32(0).u32(0).u32(0)
				.bytes(new byte[] { 0, 0, (byte) 255, 0, (byte) 255, 0, 0, 0 })
				.bytes(new byte[] { (byte) 255, 0, 0, -1, -1, -1, 0, 0 }).get();
		serverCopies(h, 8, dib, 1);
		String script = h.script("W.GsetImage");
		assertTrue(script, script.startsWith("W.GsetImage(\"data:image/png;base64,"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(script.substring(35, script.length() - 3))));
		assertEquals(0xFF0000FF, image.getRGB(0, 0));
		assertEquals(0xFFFFFFFF, image.getRGB(1, 0));
		assertEquals(0xFFFF0000, image.getRGB(0, 1));

		// beyond the settings' size limit nothing is pushed
		int limit = NSIOServer.clipSendLimit;
		NSIOServer.clipSendLimit = 10;
		try {
			serverCopies(h, 13, "too long\0".getBytes("UTF-16LE"), 1);
			serverCopies(h, 13, "ok\0".getBytes("UTF-16LE"), 1);
			assertEquals("W.Gset(\"" + b64("ok") + "\");", h.script("W.Gset"));
		} finally {
			NSIOServer.clipSendLimit = limit;
		}
		// each text goes to the page on a thread of its own: let "too long" finish before the pull
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("ClipBoardSend"))
				t.join(5000);

		// a page's pull (as RequestTask makes it) gets ANSI text in the session's charset
		ClipboardState state = h.context.clipboard;
		h.context.ansiClipConversion = "windows-1252";
		state.waiting = state.requested = true;
		serverCopies(h, 1, "café \u20ac\0".getBytes("windows-1252"), 1);
		synchronized (state.lock) {
			if (state.waiting)
				state.lock.wait(2000);
		}
		assertEquals("CLIP_PILCT" + b64("café €"), state.clipText);

		// a failed response releases the pull at once
		state.waiting = state.requested = true;
		serverCopies(h, 13, new byte[0], 2);
		assertFalse(state.waiting);
	}

	@Test
	public void pageClipboardBecomesTheSessions() throws Exception {
		ChannelHarness h = ready(false);
		h.context.ansiClipConversion = "windows-1252";
		// what the page's ".clip." command hands the listener
		h.context.clipboard.channel.sendClipboard("1" + b64("hi\nthere €"));
		PacketReader r = h.sent();
		assertEquals(2, r.readShort());
		r.skip(2);
		assertEquals("two short names", 72, r.readInt());
		assertEquals(13, r.readInt());
		r.skip(32);
		assertEquals(1, r.readInt());
		h.feed(pdu(4, 0, new Pdu().u32(13).get()));
		assertArrayEquals(pdu(5, 1, "hi\r\nthere €\0".getBytes("UTF-16LE")), h.sent().getData());
		h.feed(pdu(4, 0, new Pdu().u32(1).get()));
		assertArrayEquals(pdu(5, 1, "hi\r\nthere €\0".getBytes("windows-1252")), h.sent().getData());

		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x123456);
		image.setRGB(2, 1, 0xABCDEF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		h.context.clipboard.channel.sendImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		assertArrayEquals(pdu(2, 0, new Pdu().u32(8).bytes(new byte[32]).get()), h.sent().getData());
		h.feed(pdu(4, 0, new Pdu().u32(8).get()));
		r = h.sent();
		assertEquals(5, r.readShort());
		assertEquals(1, r.readShort());
		byte[] dib = java.util.Arrays.copyOfRange(r.getData(), 8, 8 + r.readInt());
		BufferedImage got = (BufferedImage) BmpCodec.decode(new ByteArrayInputStream(dib));
		assertEquals(0x123456, got.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xABCDEF, got.getRGB(2, 1) & 0xFFFFFF);
		assertEquals(0, got.getRGB(1, 1) & 0xFFFFFF);
		// a PNG data URL that is no image is answered with an empty DIB
		h.context.clipboard.channel.sendImage("data:image/png;base64," + b64("no image"));
		h.sent();
		h.feed(pdu(4, 0, new Pdu().u32(8).get()));
		assertArrayEquals(pdu(5, 1, new byte[0]), h.sent().getData());

		// text is no longer offered
		h.feed(pdu(4, 0, new Pdu().u32(13).get()));
		assertArrayEquals(pdu(5, 2, new byte[0]), h.sent().getData());
	}
}
