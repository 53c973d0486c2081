/*
 * Feeds hand-built RDP server updates through RdpOrderHandler into an RdpScreenSession, then reads
 * back its canvas pixels or its output scripts. b writes bytes and s writes little-endian 16-bit
 * values into the buffer out. take turns that buffer into one update's data, and update frames it
 * as a fast-path update in the stream that feed passes to the handler. put and literal write
 * MPPC-compressed bits into the same buffer for the compression tests. Other tests call
 * Bitmap.decode, the tile key encoder, drawPatBlt and the byte counter directly.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.junit.Test;

import com.selranex.socketjw.BrowserClient;
import com.selranex.socketjw.WebSocketServerHandler;

import solvotix.tsweb.juergenwagner.channel.RdpOrderHandler;
import solvotix.tsweb.juergenwagner.compression.PacketDecompressor;

/** Server updates, built by hand from MS-RDPBCGR / MS-RDPEGDI, through RdpOrderHandler into the session's surface. */
public class DrawingTest {

	/**
	 * Holds the data of the update being built; take both returns it and clears it.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void b(int... v) {
		for (int x : v)
			out.write(x);
	}

	/**
	 * Writes the low byte first, so s(0x401) writes 01 04; any bits above 16 are dropped.
	 */
	private void s(int... v) {
		for (int x : v) {
			out.write(x);
			out.write(x >> 8);
		}
	}

	private byte[] take() {
		byte[] d = out.toByteArray();
		out.reset();
		return d;
	}

	// fast-path update: updateHeader, [compressionFlags], size, data
	private void update(ByteArrayOutputStream stream, int code, int compressionFlags, byte[] data) {
		// A compressionFlags byte follows the header only when the value is zero or more, and the
		// header's 0x80 bit marks that it is there; pass -1 for none.
		stream.write(code | (compressionFlags >= 0 ? 0x80 : 0));
		if (compressionFlags >= 0)
			stream.write(compressionFlags);
		// The size takes two bytes, low byte first, so data must stay under 65536 bytes.
		stream.write(data.length);
		stream.write(data.length >> 8);
		stream.write(data, 0, data.length);
	}

	private static RdpScreenSession session(int bpp) {
		RdpContext c = new RdpContext();
		c.options.colorDepth = bpp;
		c.decompressor = new PacketDecompressor();
		c.connection = new BrowserClient(null, null, "test", false) { // a browser that is never writable
			public void sendMessage(String msg) {
			}

			public void sendScript(String js, boolean flush) {
			}

			public void send(ChannelBuffer buf, boolean flush) {
			}
		};
		// A 64x64 surface. Pixels that nothing draws read as 0, which the tests expect as black.
		return new RdpScreenSession(64, 64, c);
	}

	private static void feed(RdpScreenSession s, ByteArrayOutputStream stream) throws Exception {
		// A new handler on each call, which processes every update in the stream in one pass.
		new RdpOrderHandler(null, s.context).processOrders(new PacketWriter(stream.toByteArray()), false);
	}

	private static int px(RdpScreenSession s, int x, int y) {
		// Masks to RGB so alpha plays no part in the comparisons.
		return s.canvas.bufferedImage.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void bitmapUpdateAndOrdersDrawIntoSurface() throws Exception {
		RdpScreenSession s = session(16);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// bitmap update, 4x2 at 16 bpp, RLE without TS_CD_HEADER: bottom row a red colour run,
		// top row a set-foreground run (blue) that XORs the row below; sent in two fragments (FIRST, LAST)
		s(1, 1, 0, 0, 3, 1, 4, 2, 16, 0x401, 6);
		b(0x64, 0x00, 0xF8);
		update(stream, 0x21, -1, take());
		b(0xC4, 0x1F, 0x00);
		update(stream, 0x11, -1, take());

		// The order count is 12, one for each order below, counting the offscreen create, the fill
		// and both switches.
		s(12); // orders
		// OpaqueRect (type change, absolute bounds 10..19) at 5,5 20x20 green, clipped by the bounds
		b(0x0D, 0x0A, 0x7F, 0x0F);
		s(10, 10, 19, 19, 5, 5, 20, 20);
		b(0xE0, 0x07, 0x00);
		// the same order again with delta coordinates x+25, y+25 and no bounds
		b(0x11, 0x03, 25, 25);
		// Cache Bitmap rev. 1, 4x4 at 16 bpp into cache 0 index 3: bottom row white, the rest blue
		b(0x03);
		s(34, 0);
		b(0, 0, 0, 4, 4, 16);
		s(32, 3, 0xFFFF, 0xFFFF, 0xFFFF, 0xFFFF);
		for (int i = 0; i < 12; i++)
			s(0x001F);
		// MemBlt of it to 40,0 with SRCCOPY
		b(0x09, 0x0D, 0xFF, 0x01);
		s(0, 40, 0, 4, 4);
		b(0xCC);
		s(0, 0, 3);
		// Cache Glyph rev. 1: cache 1 index 5, 8x2, bits at (0,0) and (7,1)
		b(0x03);
		s(9, 0);
		b(3, 1, 1);
		s(5, 0, 0, 8, 2);
		b(0x80, 0x01, 0, 0);
		// GlyphIndex: cache 1, text colour (BackColor) white, at 20,40, glyph 5 with delta 0
		b(0x09, 0x1B, 0x17, 0x00, 0x38, 1, 0, 0, 0xFF, 0xFF, 0x00);
		s(20, 40);
		b(2, 5, 0);
		// offscreen bitmap 1 (8x8): create, switch to it, fill it red, switch back, MemBlt it (cache 0xFF) to 50,0
		b(0x06);
		s(1, 8, 8);
		b(0x02);
		s(1);
		b(0x09, 0x0A, 0x7F);
		s(0, 0, 8, 8);
		b(0x00, 0xF8, 0x00);
		b(0x02);
		s(0xFFFF);
		b(0x09, 0x0D, 0xFF, 0x01);
		s(0xFF, 50, 0, 8, 8);
		b(0xCC);
		s(0, 0, 1);
		// PolygonSC, green triangle (2,50) (12,50) (2,60): deltas +10,0 (y zero bit) and -10,+10
		b(0x09, 0x14, 0x7F);
		s(2, 50);
		b(0x0D, 1, 0xE0, 0x07, 0, 2, 4, 0x40, 0x0A, 0x76, 0x0A);
		update(stream, 0, -1, take());
		feed(s, stream);

		// The top row XORs blue over the red row below it, giving magenta at 0,0. The bounds keep
		// the first green rect inside 10..19, and the delta copy covers 30..49.
		assertEquals(0xFF00FF, px(s, 0, 0));
		assertEquals(0xFF0000, px(s, 3, 1));
		assertEquals(0x00FF00, px(s, 10, 10));
		assertEquals(0x00FF00, px(s, 19, 19));
		assertEquals(0, px(s, 9, 10));
		assertEquals(0, px(s, 20, 20));
		assertEquals(0x00FF00, px(s, 30, 30));
		assertEquals(0x00FF00, px(s, 49, 49));
		assertEquals(0, px(s, 50, 50));
		assertEquals(0x0000FF, px(s, 40, 0));
		assertEquals(0xFFFFFF, px(s, 43, 3));
		assertEquals(0xFFFFFF, px(s, 20, 40));
		assertEquals(0xFFFFFF, px(s, 27, 41));
		// The glyph has bits only at (0,0) and (7,1), so 20,40 and 27,41 are white and 21,40 stays
		// black.
		assertEquals(0, px(s, 21, 40));
		assertEquals(0xFF0000, px(s, 57, 7));
		// The red fill covers only 50..57 on screen, and 7,7 stays black, which shows the fill
		// went to the offscreen bitmap and not to the screen.
		assertEquals(0, px(s, 58, 7));
		assertEquals(0, px(s, 7, 7));
		assertEquals(0x00FF00, px(s, 4, 52));
		// 11,59 lies outside the triangle.
		assertEquals(0, px(s, 11, 59));
	}

	@Test
	public void distinctTilesGiveDistinctKeys() {
		RdpScreenSession s = session(32);
		java.util.HashSet<String> keys = new java.util.HashSet<String>();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 2048 solid tiles, then 1024 white tiles each with one black pixel elsewhere, keyed as the tile loops key them
		for (int i = 0; i < 3072; i++) {
			// Fills a solid tile for the first 2048 steps. After that comes a white tile with one
			// black pixel at column i%32 and row (i-2048)/32; for example, i=2080 sets (0,1).
			s.fillRect(0, 0, 32, 32, i < 2048 ? i * 0x2013 : 0xFFFFFF);
			if (i >= 2048)
				s.fillRect(i % 32, (i - 2048) / 32, 1, 1, 0);
			// Each region is encoded into png, which is then reset; only the returned key is kept,
			// and every key must differ.
			keys.add(WebSocketServerHandler.workers[0].encode(s.canvas.getRegion(0, 0, 32, 32), png));
			png.reset();
		}
		assertEquals(3072, keys.size());
	}

	@Test
	public void rleAndPlanarRules() {
		// 8 bpp 4x3, bottom row first: colour run 0x10; two background runs (the second starts with a
		// foreground pixel); set-foreground 0x0F image with mask 0x05 XORing the row below
		int[] p = Bitmap.decode(new byte[] { 0x64, 0x10, 0x02, 0x02, (byte) 0xD1, 0x0F, 0x05 }, 0, 7, 4, 3, 8, true, null);
		int[] want = { 0x1F, 0x10, 0xE0, 0x10, 0x10, 0x10, 0xEF, 0x10, 0x10, 0x10, 0x10, 0x10 };
		for (int i = 0; i < want.length; i++)
			assertEquals("pixel " + i, want[i] * 0x010101, p[i]);
		// planar 32 bpp 4x2, RLE, no alpha: the second row holds deltas (sign in the low bit), runs repeat
		byte[] d = { 0x30, 0x40, 100, 50, 0, 0, 0x40, 4, 5, 0, 0, 0x13, 0, 0x13, 0, 0x13, 7, 0x13, 2 };
		p = Bitmap.decode(d, 0, d.length, 4, 2, 32, true, null);
		assertEquals(0x640007, p[4]);
		assertEquals(0x2F0008, p[1]);
		assertEquals(0x000008, p[3]);
	}

	@Test
	public void rleBackgroundRunAfterTheFirstLineInsertsNoForegroundPixel() throws Exception {
		RdpScreenSession s = session(16);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// xrdp's 12x13 tile of an empty xterm cell beside the cursor at 16 bpp: the bottom row a white foreground
		// run and a black background run, then a background run that repeats it in every row above
		s(1, 1, 0, 0, 11, 12, 12, 13, 16, 0x401, 4);
		b(0x26, 0x06, 0x00, 0x70);
		update(stream, 1, -1, take());
		feed(s, stream);
		// Every row must be white at x 0 and black at x 6. This shows the background run above the
		// first line copied the row below without adding a foreground pixel.
		for (int y = 0; y < 13; y++) {
			assertEquals("row " + y, 0xFFFFFF, px(s, 0, y));
			assertEquals("row " + y, 0, px(s, 6, y));
		}
	}

	@Test
	public void paletteColoursUncompressed8bppBitmaps() throws Exception {
		RdpScreenSession s = session(8);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		s(2, 0, 2, 0); // palette: 2 colours
		b(0x12, 0x34, 0x56, 0xAB, 0xCD, 0xEF);
		update(stream, 2, -1, take());
		s(1, 1, 0, 0, 3, 0, 4, 1, 8, 0, 4); // uncompressed 4x1 bitmap of palette indexes
		b(1, 1, 0, 1);
		update(stream, 1, -1, take());
		feed(s, stream);
		assertEquals(0xABCDEF, px(s, 0, 0));
		assertEquals(0x123456, px(s, 2, 0));

		// the same palette, colours swapped, in a compressed update (all literals)
		for (int v : new int[] { 2, 0, 0, 0, 2, 0, 0, 0, 0xAB, 0xCD, 0xEF, 0x12, 0x34, 0x56 })
			literal(v);
		// Pads the last partial byte with zero bits.
		put(0, 8 - nbits);
		// The stream still holds the two updates already fed, so it is cleared to feed only the
		// new ones.
		stream.reset();
		update(stream, 2, 0x21, take());
		s(1, 1, 0, 0, 3, 0, 4, 1, 8, 0, 4);
		b(1, 1, 0, 1);
		update(stream, 1, -1, take());
		feed(s, stream);
		assertEquals(0x123456, px(s, 0, 0));
		// The colours are swapped, so the same indexes now give the opposite pixels; this shows
		// the compressed palette replaced the first one.
		assertEquals(0xABCDEF, px(s, 2, 0));
	}

	@Test
	public void pointersBecomeCursorScripts() throws Exception {
		RdpScreenSession s = session(16);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// colour pointer (24 bpp) 16x1 into cache index 3, hotspot 1,0: XOR data, then the AND mask
		s(3, 1, 0, 16, 1, 2, 48);
		for (int i = 0; i < 48; i++)
			b(i < 24 ? 0xFF : 0);
		b(0x00, 0xFF);
		update(stream, 9, -1, take());
		s(3); // cached pointer 3
		update(stream, 10, -1, take());
		feed(s, stream);
		// The scripts must contain the cursor image for index 3, and selecting cursor 3 must come
		// last.
		String out = s.appendOutput(null);
		assertTrue(out, out.contains("W.Kset(3,'") && out.endsWith("W.Xset(3);"));
	}

	@Test
	public void pointerAt15bppTakesTwoBytesAPixel() throws Exception {
		RdpScreenSession s = session(16);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// new pointer, xorBpp 15, 16x1 into cache index 4: red, blue, then black; the AND mask all opaque
		s(15, 4, 0, 0, 16, 1, 2, 32, 0x7C00, 0x001F);
		for (int i = 2; i < 16; i++)
			s(0);
		b(0, 0);
		update(stream, 11, -1, take());
		feed(s, stream);
		String out = s.appendOutput(null);
		// Adding 10 skips the ten characters of W.Kset(4,' to reach the Base64 PNG, which runs up
		// to the next quote.
		int at = out.indexOf("W.Kset(4,'") + 10;
		java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
				java.util.Base64.getDecoder().decode(out.substring(at, out.indexOf('\'', at)))));
		// The expected colours come from Bitmap.convert15BitColor itself, so this checks that each
		// pixel reads two bytes, not the colour formula.
		assertEquals(Bitmap.convert15BitColor(0x7C00) & 0xFFFFFF, img.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(Bitmap.convert15BitColor(0x001F) & 0xFFFFFF, img.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	public void patternFillLeftOfTheClipDrawsNothing() {
		RdpScreenSession s = session(16);
		solvotix.tsweb.juergenwagner.orders.Bounds clip = new solvotix.tsweb.juergenwagner.orders.Bounds();
		// The clip runs from x 20 to 63, so a PatBlt over x 2..11 lies wholly to its left.
		clip.setLeft(20);
		clip.setRight(63);
		clip.setBottom(63);
		s.setClip(clip);
		// PatBlt 2,2 10x10 white, wholly left of the clip, with a solid and then a pattern brush
		solvotix.tsweb.juergenwagner.orders.PatBltOrder pb = new solvotix.tsweb.juergenwagner.orders.PatBltOrder();
		pb.setX(2);
		pb.setY(2);
		pb.setWidth(10);
		pb.setHeight(10);
		pb.setOpcode(12);
		pb.setForeColor(0xFFFFFF);
		Brush brush = new Brush();
		pb.setBrush(brush);
		// Drawn once with the new brush and again with style 3 and an eight-byte pattern, so both
		// brush paths meet the clip.
		s.drawPatBlt(pb);
		brush.setStyle(3);
		brush.setPattern(new byte[8]);
		s.drawPatBlt(pb);
		assertEquals(0, px(s, 5, 5));
	}

	@Test
	public void sentBytesCountTowardsTheRateCheck() throws Exception {
		RdpScreenSession s = session(16);
		// the tile loops add what they send; the rate check once a second reads the sum and starts again
		java.lang.reflect.Method sent = RdpScreenSession.class.getDeclaredMethod("resetBytesSent", int.class);
		sent.setAccessible(true);
		sent.invoke(s, 1000);
		sent.invoke(s, 500);
		assertEquals(1500, sent.invoke(s, 0));
		assertEquals(0, sent.invoke(s, 0));
	}

	// MPPC bit writer: literals and copy tuples with offset < 64 (RDP 5.0)
	private int bits, nbits;

	/**
	 * Writes the n low bits of v, highest first, and sends each full byte to out. Leftover bits
	 * wait in bits and nbits, so callers pad with put(0, 8 - nbits). Both start at zero in every
	 * test, because JUnit makes a new instance for each test method.
	 */
	private void put(int v, int n) {
		for (int i = n - 1; i >= 0; i--) {
			bits = (bits << 1) | ((v >> i) & 1);
			if (++nbits == 8) {
				out.write(bits);
				bits = nbits = 0;
			}
		}
	}

	/**
	 * Bytes below 0x80 go as 8 plain bits; others go as 9 bits, 1 then 0 then the low 7 bits. For
	 * example, 0xFF becomes 1 0 1111111.
	 */
	private void literal(int c) {
		if (c < 0x80)
			put(c, 8);
		else
			put(0x100 | (c & 0x7F), 9);
	}

	@Test
	public void compressedUpdatesGoThroughBulkDecompression() throws Exception {
		RdpScreenSession s = session(16);
		// one OpaqueRect 1,1 3x3 white; the bytes 00 03 00 at 10 are a copy of offset 2 (overlapping)
		int[] plain = { 1, 0, 0x09, 0x0A, 0x7F, 1, 0, 1, 0, 3, 0, 3, 0, 0xFF, 0xFF, 0 };
		for (int i = 0; i < 10; i++)
			literal(plain[i]);
		// With offset 2 and length 3 the copy at position 10 overlaps itself. It repeats plain[8]
		// and plain[9], then the byte it has just written, giving 00 03 00.
		put(0x1F, 5); // offset 0..63
		put(2, 6);
		put(0, 1); // length 3
		for (int i = 13; i < 16; i++)
			literal(plain[i]);
		put(0, 8 - nbits);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		update(stream, 0, 0x21, take()); // PACKET_COMPRESSED, 64K
		// then a flushed but uncompressed update: OpaqueRect 10,10 2x2 red
		s(1);
		b(0x09, 0x0A, 0x7F);
		s(10, 10, 2, 2);
		b(0x00, 0xF8, 0);
		update(stream, 0, 0x81, take());
		feed(s, stream);
		// 3,3 is the last white pixel of the 1..3 rect, and 4,4 lies just outside it.
		assertEquals(0xFFFFFF, px(s, 3, 3));
		assertEquals(0, px(s, 4, 4));
		assertEquals(0xFF0000, px(s, 11, 11));
	}
}
