/*
 * Draws xrdp's login screen into a session's surface at 32 and 16 bpp, with compression off and
 * on, and checks sample pixels against the login screen's colours. screen starts a session on a
 * daemon thread and polls for up to 20 s until okLabel sees the OK button, then ends the session
 * through its order handler. assertDialog reads its sample points relative to a 350x430 dialog
 * centred on the surface.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.PollingClient;

/**
 * xrdp's login screen (orders, cached bitmaps and glyphs) drawn into the session's surface: uncompressed at 32 bpp,
 * and with bitmap (interleaved RLE at 16 bpp, planar at 32 bpp) and bulk compression.
 */
public class XrdpDrawTest {
	private static Xrdp plain, compressed;

	@BeforeClass
	public static void start() throws Exception {
		// plain turns both compressions off in the ini; compressed turns on bulk compression and
		// keeps the ini's bitmap setting.
		plain = new Xrdp("security_layer=tls", "bulk_compression=false", "bitmap_compression=false");
		compressed = new Xrdp("security_layer=tls", "bulk_compression=true");
	}

	@AfterClass
	public static void stop() throws Exception {
		plain.stop();
		compressed.stop();
	}

	// connects a page-less browser session and returns its surface once xrdp's dialog is drawn (or after 20 s)
	private static BufferedImage screen(Xrdp xrdp, int bpp) throws Exception {
		SimpleChannelDownstreamHandler socket = new SimpleChannelDownstreamHandler() {
			@Override
			public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
				e.getFuture().setSuccess();
			}
		};
		EncoderEmbedder<Object> page = new EncoderEmbedder<Object>(socket);
		final Rdesktop rd = new Rdesktop(new PollingClient(null, page.getPipeline().getContext(socket), "test") {
			@Override
			public org.jboss.netty.buffer.ChannelBuffer toBuffer(byte[] data, String header) {
				return org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer(data);
			}

			@Override
			public void sendFrames(Object[] items, int[] indexes, int count, String script, boolean flush) {
			}
		});
		Thread t = new Thread(() -> rd.run(new String[] { "-o", "" + bpp, "127.0.0.1:" + xrdp.port }));
		t.setDaemon(true);
		t.start();
		BufferedImage img = null;
		// The surface is read only once the session and its sender exist. The image is returned
		// even if the label never appeared, and assertDialog then fails.
		for (int i = 0; i < 200 && (img == null || !okLabel(img)); i++, Thread.sleep(100))
			if (rd.session != null && rd.session.sender != null)
				img = rd.session.sender.canvas.bufferedImage;
		rd.session.orderHandler.disconnect(true);
		return img;
	}

	// the OK button (ls_btn_ok_*) is drawn: a light face with dark glyphs
	private static boolean okLabel(BufferedImage img) {
		// At 800x600: left = (800 - 350) / 2 + 142 = 367 and top = (600 - 430) / 2 + 370 = 455;
		// only the blue byte is read.
		int left = (img.getWidth() - 350) / 2 + 142, top = (img.getHeight() - 430) / 2 + 370, dark = 0;
		for (int y = top + 5; y < top + 25; y++)
			for (int x = left + 20; x < left + 65; x++)
				dark += (img.getRGB(x, y) & 0xFF) < 0x40 ? 1 : 0;
		// Needs a light face left of the label and at least one dark pixel in the 45x20 area where
		// the label sits.
		return (img.getRGB(left + 10, top + 15) & 0xFF) > 0xC0 && dark > 0;
	}

	private static void assertDialog(BufferedImage img, int tolerance) {
		int w = img.getWidth(), h = img.getHeight(), left = (w - 350) / 2, top = (h - 430) / 2;
		assertColor(0x009CB5, img.getRGB(5, 5), tolerance); // ls_top_window_bg_color
		assertColor(0xDEDEDE, img.getRGB(left + 10, top + 100), tolerance); // ls_bg_color inside the dialog
		// Five pixels left of the dialog, where the background colour shows again.
		assertColor(0x009CB5, img.getRGB(left - 5, top + 100), tolerance);
		assertColor(0xFFFFFF, img.getRGB(left + 60, top + 55), tolerance); // the logo's background
		assertTrue(okLabel(img));
	}

	private static void assertColor(int want, int got, int tolerance) {
		// Compares blue, green and red in turn, each within tolerance: 0 asks for exact colours,
		// and 8 covers the low bits a 16 bpp channel loses.
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(got & 0xFFFFFF) + " is not " + Integer.toHexString(want),
					Math.abs(((want >> shift) & 0xFF) - ((got >> shift) & 0xFF)) <= tolerance);
	}

	@Test
	public void loginDialog32bppUncompressed() throws Exception {
		// xrdp sends 64x62 cache bitmaps here and blits them as 64x64
		assertDialog(screen(plain, 32), 0);
	}

	@Test
	public void loginDialog16bppCompressed() throws Exception {
		assertDialog(screen(compressed, 16), 8);
	}

	@Test
	public void loginDialog32bppCompressed() throws Exception {
		assertDialog(screen(compressed, 32), 0);
	}
}
