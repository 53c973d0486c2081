/*
 * Starts Xvfb with its root window tiled by a 16x16 bitmap built from ROWS, FG and BG, then serves
 * that display with freerdp-shadow-cli over TLS on a free loopback port. Each test connects a
 * session with one bulk compression type. screen polls the session's surface until mismatch finds
 * no pixel off the tiling or 20 s pass, and the test then requires no mismatch. mismatch and the
 * XBM written in start both read ROWS, so the two sides of the comparison change together if the
 * table does.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.PollingClient;

import solvotix.tsweb.juergenwagner.compression.CompressionType;

/**
 * Bulk decompression against Debian's freerdp-shadow-cli under Xvfb, whose root window is tiled with a 16x16 bitmap:
 * the client asks for RDP 6.1 (XCRUSH) or RDP 6.0 (NCRUSH), and the surface must match the tiling pixel for pixel.
 */
public class ShadowCompressionTest {
	private static final int FG = 0xFF3366, BG = 0x00CC99;
	private static final int[] ROWS = { 0x0000, 0x7ffe, 0x4002, 0x5ff2, 0x5012, 0x57d2, 0x5452, 0x55d2, 0x5552, 0x5452,
			0x57d2, 0x5012, 0x5ff2, 0x4002, 0x7ffe, 0x0180 };
	private static Process xvfb, shadow;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// -displayfd 1 makes Xvfb write its display number as a line on stdout, which is read
		// next.
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-noreset", "-nolisten", "tcp", "-screen", "0", "800x600x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
		File xbm = File.createTempFile("tile", ".xbm");
		xbm.deleteOnExit();
		StringBuilder bits = new StringBuilder();
		// Integer.reverse moves bit 15, the leftmost pixel, to bit 16. So >>> 16 & 0xFF gives bits
		// 15..8 mirrored, with the leftmost pixel in bit 0, and >>> 24 gives bits 7..0 mirrored
		// for the second byte.
		for (int row : ROWS) // XBM: 2 bytes a row, the leftmost pixel in the first byte's low bit
			bits.append(String.format(",0x%02x,0x%02x", Integer.reverse(row) >>> 16 & 0xFF, Integer.reverse(row) >>> 24));
		// bits.substring(1) drops the leading comma of the first pair.
		Files.write(xbm.toPath(), ("#define t_width 16\n#define t_height 16\nstatic char t_bits[] = {\n"
				+ bits.substring(1) + "};\n")
				.getBytes());
		ProcessBuilder root = new ProcessBuilder("xsetroot", "-bitmap", xbm.getPath(), "-fg",
				String.format("#%06x", FG), "-bg", String.format("#%06x", BG)).inheritIO();
		root.environment().put("DISPLAY", display);
		// xsetroot must exit 0 before the server starts.
		assertEquals(0, root.start().waitFor());
		port = com.selranex.socketjw.TestPorts.freePort();
		File log = File.createTempFile("shadow", ".log");
		log.deleteOnExit();
		// The server's output goes to a log file, which the failure message below prints.
		ProcessBuilder pb = new ProcessBuilder("freerdp-shadow-cli", "/bind-address:127.0.0.1", "/port:" + port,
				"/sec:tls", "-auth").redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("DISPLAY", display);
		shadow = pb.start();
		// Tries a connection every 100 ms for up to 10 s; the first accepted socket ends start.
		for (int n = 0; n < 100; n++, Thread.sleep(100))
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
			}
		throw new AssertionError("freerdp-shadow-cli did not start: " + new String(Files.readAllBytes(log.toPath())));
	}

	@AfterClass
	public static void stop() throws Exception {
		// shadow is null when start failed before launching it.
		if (shadow != null) {
			shadow.destroy();
			shadow.waitFor();
		}
		xvfb.destroy();
		xvfb.waitFor();
	}

	// connects a page-less browser session asking for the given compression, returns the surface once it shows the tiling
	private static BufferedImage screen(CompressionType type) throws Exception {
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
		// Set before run starts, so the connection asks for this compression from the outset.
		rd.session.compressionType = type;
		Thread t = new Thread(() -> rd.run(new String[] { "-u", "tester", "-o", "32", "127.0.0.1:" + port }));
		t.setDaemon(true);
		t.start();
		BufferedImage img = null;
		// Up to 200 rounds of 100 ms. Each round takes the surface once the sender and canvas
		// exist, and rescans all 800x600 pixels until they match.
		for (int i = 0; i < 200 && (img == null || mismatch(img) != null); i++, Thread.sleep(100))
			if (rd.session.sender != null && rd.session.sender.canvas != null)
				img = rd.session.sender.canvas.bufferedImage;
		// Disconnects before asserting, so a failed run still ends its session.
		rd.disconnect();
		assertNotNull(img);
		return img;
	}

	// the first pixel that differs from the tiling, or null
	private static String mismatch(BufferedImage img) {
		for (int y = 0; y < 600; y++)
			for (int x = 0; x < 800; x++) {
				// Bit 15 of a row is the leftmost pixel: x = 0 tests bit 15 and x = 17 tests bit
				// 14 of row y & 15, since the tile repeats every 16 pixels.
				int want = (ROWS[y & 15] >> (15 - (x & 15)) & 1) != 0 ? FG : BG;
				if ((img.getRGB(x, y) & 0xFFFFFF) != want)
					return x + "," + y + ": " + Integer.toHexString(img.getRGB(x, y) & 0xFFFFFF) + " not "
							+ Integer.toHexString(want);
			}
		return null;
	}

	@Test
	public void xcrush() throws Exception {
		assertEquals(null, mismatch(screen(CompressionType.MPPC61)));
	}

	@Test
	public void ncrush() throws Exception {
		assertEquals(null, mismatch(screen(CompressionType.MPPC60)));
	}
}
