/*
 * Runs the client side of an RDP session: connect opens the transport, has Rdp perform the lower
 * connection layers, sends client info and reads licensing, then runs the receive loop until the
 * server's font map ends the connection sequence; waitForStatus runs the same loop until the
 * session ends. The loop sends packets from other channels to ChannelTable and splits I/O channel
 * packets into share control PDUs. Demand Active is answered by processDemandActive with Confirm
 * Active and the finalization PDUs, and data PDUs go to processData for decompression and
 * dispatch. The connection state lives in context (rdpClient, options, sender), and
 * fontMapReceived is the flag passed from processData back to the loop and to connect. The
 * protected process methods draw updates and pointers into context.sender, and each does nothing
 * for the screen when sender is null.
 */
package solvotix.tsweb.juergenwagner;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import solvotix.tsweb.juergenwagner.channel.ChannelTable;
import solvotix.tsweb.juergenwagner.compression.DecompressException;
import solvotix.tsweb.juergenwagner.compression.PacketDecompressor;
import solvotix.tsweb.juergenwagner.nla.NlaException;

// Main RDP PDU layer (MS-RDPBCGR): connection sequence over RdpTransport, the slow-path receive loop,
// and the update/pointer/palette PDUs shared with the fast-path parser RdpOrderHandler.
public abstract class OrderProcessor {
	// fast-path decryption of FASTPATH_OUTPUT_ENCRYPTED payloads
	public class Decryptor {
		/**
		 * Delegates to context.rdpClient, so it may only be used after connect has stored the Rdp
		 * instance there.
		 */
		public byte[] decrypt(byte[] data, int length) {
			return context.rdpClient.decrypt(data, length);
		}
	}

	// the receive thread of a connection and its owner
	public static final class Worker {
		public Object owner = null;
		public Thread worker = null;
	}

	protected RdpContext context;
	protected RdpTransport transport = null;
	protected ChannelTable channels;
	protected ConnectionCallback callback = null;
	protected Decryptor decryptor = new Decryptor();
	protected OrderDecoder orderDecoder = new OrderDecoder(this);
	public Worker session = new Worker();
	/**
	 * Set by onChannelReady and setRedirected; a Server Redirection PDU in the receive loop sets
	 * rdp.redirectRequested instead and leaves this flag alone.
	 */
	private boolean redirected = false;
	/**
	 * Cleared by connect before its receive loop and set only by the font map case in processData;
	 * the loop reads it to know when the connection sequence has finished.
	 */
	private boolean fontMapReceived = false;

	public OrderProcessor(ChannelTable channels, RdpContext context) {
		this.channels = channels;
		this.context = context;
	}

	public final void setChannels(ChannelTable channels) {
		this.channels = channels;
	}

	public final void setCallback(ConnectionCallback callback) {
		this.callback = callback;
	}

	public final boolean getRedirected() {
		return redirected;
	}

	public final void setRedirected(boolean redirected) {
		this.redirected = redirected;
	}

	// connection sequence: X.224/TLS, MCS/GCC, security, Client Info, licensing, capabilities, finalization
	public final void connect(String user, InetAddress host, int flags, String domain, String password, String shell,
			String workDir) throws ConnectionLostException, UnknownHostException, SocketException, ChannelException,
			RdpException, NlaException, IOException {
		transport = new SecureTlsSocket(context);
		// Out-parameter: transport.connect stores the negotiated protocol in protocol[0], and the
		// same value is passed on to rdp.connect.
		int[] protocol = new int[1];
		transport.connect(host, context.options.port, protocol);
		context.desktop.connecting = true;
		Rdp rdp = new Rdp(context, transport);
		// Stored before rdp.connect runs, because receive and Decryptor both read the client from
		// context rather than from a field here.
		context.rdpClient = rdp;
		rdp.connect(protocol[0], channels);
		// bulk compression: the server compresses with the type it supports up to the one asked for
		if (context.options.compressionActive) {
			// Sets bit 0x80 and puts the compression type value at bit 9 and up; for a type value
			// of 1 this ORs in 0x80 | 0x200 = 0x280. The decompressor is created before
			// sendClientInfo, so it already exists when the server starts compressing.
			flags |= 0x80 | (context.compressionType.getValue() << 9); // INFO_COMPRESSION
			context.decompressor = new PacketDecompressor();
		}
		rdp.sendClientInfo(flags, domain, user, password, shell, workDir);
		rdp.readLicensing();
		// demand active, confirm active and finalization, up to the server's font map
		fontMapReceived = false;
		boolean[] deactivated = new boolean[1];
		int[] reason = new int[1];
		// Returns either once the font map has arrived or when rdp.receive signals a disconnect.
		// In the second case the check below throws, quoting the last nonzero Set Error Info code,
		// or "0" if none arrived.
		receive(true, deactivated, reason);
		if (!fontMapReceived)
			throw new ConnectionLostException("Server disconnected during the connection sequence: "
					+ Integer.toHexString(reason[0]));
		// Cleared only on success; if any step above throws, connecting stays true.
		context.desktop.connecting = false;
	}

	// receive loop until the session ends; deactivated[0] and reason[0] report how it ended
	public final void waitForStatus(boolean[] deactivated, int[] reason) throws ConnectionLostException,
			UnknownHostException, SocketException, ChannelException, RdpException, NlaException, IOException {
		// Reset first because receive writes reason[0] only for a nonzero error info and
		// deactivated[0] only for Demand Active or Deactivate All.
		deactivated[0] = false;
		reason[0] = 0;
		receive(false, deactivated, reason);
	}

	// slow-path PDUs from the server; returns at the end of the session, or at the font map when untilFontMap
	private void receive(boolean untilFontMap, boolean[] deactivated, int[] reason) throws ConnectionLostException,
			ChannelException, RdpException, NlaException, IOException {
		Rdp rdp = context.rdpClient;
		int[] channel = new int[1];
		// With untilFontMap false the condition never becomes false, so the loop ends only on a
		// disconnect (null packet) or an exception.
		while (!(untilFontMap && fontMapReceived)) {
			PacketWriter r;
			try {
				r = rdp.receive(channel);
			} catch (EOFException e) {
				throw new ConnectionLostException("Connection lost");
			}
			if (r == null) // Disconnect Provider Ultimatum or closed by disconnect
				return;
			// rdp.receive stores the MCS channel of the packet in channel[0]; anything other than
			// the I/O channel is handed whole to ChannelTable.
			if (channel[0] != Rdp.ioChannelId) {
				channels.dispatch(r, channel[0]);
				continue;
			}
			// one packet may hold several share control PDUs
			int end = r.size();
			// Six bytes are needed for the header read below (totalLength, pduType, pduSource); a
			// shorter tail is ignored.
			while (r.getPosition() + 6 <= end) {
				int start = r.getPosition();
				int length = r.readShort();
				if (length == 0x8000) { // flow control PDU
					// A flow control PDU is always skipped as 8 bytes from its start, whatever it
					// contains.
					r.setPosition(start + 8);
					continue;
				}
				// Only the low four bits hold the PDU type; the upper bits carry the version.
				int type = r.readShort() & 0xf;
				r.skip(2); // pduSource
				if (type == 1) { // Demand Active
					processDemandActive(r);
					deactivated[0] = false;
				} else if (type == 6) { // Deactivate All
					deactivated[0] = true;
				} else if (type == 7) {
					processData(r, start + length, reason);
				} else if (type == 10) { // Server Redirection
					rdp.redirectRequested = true;
					System.out.println("Server redirection is not supported");
				}
				// Without this, a length under 6 would set the position back to or before this
				// PDU's header, and the loop would parse the same bytes again forever.
				if (length < 6)
					break;
				// Moves to the next PDU by its declared length, whether the handler read fewer or
				// more bytes than that.
				r.setPosition(start + length);
			}
		}
	}

	// Share Data PDU
	private void processData(PacketWriter r, int end, int[] reason) throws RdpException, IOException, ChannelException {
		// Reads the rest of the share data header; processData is entered just after the 6-byte
		// share control header.
		r.skip(6); // shareId, pad, streamId
		r.readShort(); // uncompressedLength
		int type = r.readByte();
		int compression = r.readByte();
		r.readShort(); // compressedLength
		PacketWriter data = r;
		if ((compression & 0xA0) != 0) {
			try {
				// If either bit of the 0xA0 mask is set, parsing continues in the buffer returned
				// for the remaining bytes. For a PDU at 100 with length 60, end is 160, the
				// position after this header is 118, and 42 bytes are passed.
				data = context.orderHandler.decodeOrder(r, end - r.getPosition(), compression, type);
			} catch (DecompressException e) {
				throw new RdpException("Decompression failed: " + e.getMessage());
			}
		}
		switch (type) {
		case 0x02: // update
			int updateType = data.readShort();
			// Orders update: skip the pad, read the order count, skip the next pad, then decode
			// that many orders. Update types other than 0, 1 and 2 are ignored.
			if (updateType == 0) {
				data.skip(2);
				int n = data.readShort();
				data.skip(2);
				orderDecoder.decode(data, n);
			} else if (updateType == 1)
				processBitmapUpdates(data);
			else if (updateType == 2)
				processPalette(data);
			break;
		case 0x1b: // pointer
			int messageType = data.readShort();
			data.skip(2);
			if (messageType == 1) {
				// System pointer: value 0 hides the pointer, any other value selects the default
				// one.
				if (data.readInt() == 0)
					processNullPointer();
				else
					processDefaultPointer();
			} else if (messageType == 6)
				processColorPointer(data, -1);
			else if (messageType == 7)
				processCachedPointer(data);
			else if (messageType == 8)
				processNewPointer(data);
			break;
		case 0x28: // font map: the connection sequence is complete
			fontMapReceived = true;
			break;
		case 0x2f: // Set Error Info
			int info = data.readInt();
			if (info != 0) {
				// Only nonzero codes are kept, so a later zero does not wipe a reason recorded
				// earlier.
				reason[0] = info;
				System.out.println("Server error info: 0x" + Integer.toHexString(info));
			}
			break;
		}
	}

	// Demand Active: answer with Confirm Active and the finalization PDUs
	private void processDemandActive(PacketWriter r) throws RdpException, IOException, ChannelException {
		Rdp rdp = context.rdpClient;
		// Kept on Rdp because sendConfirmActive writes it back and later data PDUs use it.
		rdp.shareId = r.readInt();
		int sourceLength = r.readShort();
		// Skips the combined capabilities length and the source descriptor, whose length was just
		// read.
		r.skip(2 + sourceLength);
		int n = r.readShort();
		r.skip(2);
		for (int i = 0; i < n; i++) {
			int start = r.getPosition();
			int type = r.readShort();
			int length = r.readShort();
			if (type == 2) { // bitmap: the desktop size the server chose
				r.skip(8);
				// Overwrites the requested size with the server's, so Confirm Active and the
				// resize check below both use the server's choice.
				context.options.width = r.readShort();
				context.options.height = r.readShort();
			} else if (type == 13) { // input: the input PDUs AudioHandler may send
				rdp.inputFlags = r.readShort();
			}
			// Jumps by each capability set's declared length, so unread set types and unread
			// fields are skipped.
			r.setPosition(start + length);
		}
		// The order matters: Confirm Active, then synchronize, cooperate, request control and font
		// list; the server's font map reply is what ends the connect loop.
		sendConfirmActive(rdp);

		PacketWriter p = rdp.initData(4); // synchronize
		p.writeShort(1);
		p.writeShort(1002);
		p.markEnd();
		rdp.sendData(p, 0x1f);
		sendControl(rdp, 4); // cooperate
		sendControl(rdp, 1); // request control
		p = rdp.initData(8); // font list
		p.writeShort(0);
		p.writeShort(0);
		p.writeShort(3);
		p.writeShort(0x32);
		p.markEnd();
		rdp.sendData(p, 0x27);
		// another size than the surface's (a monitor layout on the display channel, a reconnect), or a reconnect the
		// gateway asked for (a native page's reload): resize it and the page, which ends the resizing
		RdpScreenSession s = context.sender;
		// Resizes the session only when a screen session already exists and its size differs from
		// the negotiated one, or it is in the middle of resizing.
		if (s != null && (s.width != context.options.width || s.height != context.options.height || s.isResizing()))
			s.resizeSession(context.options.width, context.options.height);
	}

	private static void sendControl(Rdp rdp, int action) throws RdpException, IOException, ChannelException {
		// Control PDU body: action, grantId 0, controlId 0, eight bytes in all as allocated.
		PacketWriter p = rdp.initData(8);
		p.writeShort(action);
		p.writeShort(0);
		p.writeInt(0);
		p.markEnd();
		rdp.sendData(p, 0x14);
	}

	// Confirm Active with the client's capability sets (MS-RDPBCGR 2.2.7)
	private void sendConfirmActive(Rdp rdp) throws RdpException, IOException, ChannelException {
		ConnectionOptions o = context.options;
		// Sum of the length written at the start of each capability set below, 418 bytes in all.
		// It must match those writes, because the buffer is allocated as 6 + 20 + 418 = 444 bytes.
		int capsLength = 24 + 28 + 88 + 40 + 10 + 88 + 8 + 52 + 12 + 12 + 8 + 12 + 12 + 8 + 8 + 8;
		PacketWriter p = rdp.allocate(0, 6 + 20 + capsLength);
		p.skip(6); // share control header
		p.writeInt(rdp.shareId);
		p.writeShort(0x3ea); // originatorId
		p.writeShort(6);
		// The extra 4 covers numberCapabilities and its pad, which are counted in
		// lengthCombinedCapabilities.
		p.writeShort(capsLength + 4);
		p.writeString("MSTSC", 6);
		// Number of capability sets that follow, 16, which must agree with the sets written below.
		p.writeShort(16);
		p.writeShort(0);

		p.writeShort(1); // general
		p.writeShort(24);
		p.writeShort(ModeFlags.osMajorType); // osMajorType
		p.writeShort(0);
		p.writeShort(0x200);
		p.writeShort(0);
		p.writeShort(0);
		p.writeShort((o.fastPathEnabled ? 0x0001 : 0) | 0x0004 | 0x0008 | 0x0400); // fast-path output, long credentials, auto-reconnect, no bitmap compression header
		p.writeShort(0);
		p.writeShort(0);
		p.writeShort(0);
		p.writeByte(1); // refresh rect
		p.writeByte(1); // suppress output

		p.writeShort(2); // bitmap
		p.writeShort(28);
		p.writeShort(o.colorDepth);
		p.writeShort(1);
		p.writeShort(1);
		p.writeShort(1);
		p.writeShort(o.width);
		p.writeShort(o.height);
		p.writeShort(0);
		p.writeShort(1); // desktop resize
		p.writeShort(1); // bitmap compression
		p.writeByte(0);
		p.writeByte(o.colorDepth == 32 ? 0x08 : 0); // DRAW_ALLOW_SKIP_ALPHA
		p.writeShort(1); // multiple rectangles
		p.writeShort(0);

		p.writeShort(3); // order
		p.writeShort(88);
		p.skip(20); // terminal descriptor, pad
		p.writeShort(1);
		p.writeShort(20);
		p.writeShort(0);
		p.writeShort(1);
		p.writeShort(0);
		p.writeShort(0x2a); // NEGOTIATEORDERSUPPORT, ZEROBOUNDSDELTASSUPPORT, COLORINDEXSUPPORT
		int[] orders = { 0, 1, 2, 3, 4, 8, 15, 16, 17, 18, 22, 24, 27 };
		boolean[] on = { o.destBltEnabled, o.patBltEnabled, true, true, o.mem3bltEnabled, true, o.destBltEnabled,
				o.patBltEnabled, true, true, o.polylineEnabled, o.glyphCacheEnabled, o.glyphCacheEnabled };
		// Marks the enabled entries by writing byte orders[i] of the 32-byte orderSupport array
		// directly, for example polylineEnabled sets offset support + 22. The skip then moves past
		// the whole array.
		int support = p.getPosition();
		for (int i = 0; i < orders.length; i++)
			if (on[i])
				p.getData()[support + orders[i]] = 1;
		p.skip(32);
		p.writeShort(0x6a1); // textFlags
		p.writeShort(0);
		p.writeInt(0);
		p.writeInt(230400); // desktop save size
		p.skip(8);

		// Bytes per pixel, rounded up: 15 and 16 give 2, 24 gives 3, 32 gives 4. The cache cell
		// sizes scale with it, so 16-bit colour gives 512, 2048 and 8192.
		int bpp = (o.colorDepth + 7) / 8;
		p.writeShort(4); // bitmap cache, revision 1
		p.writeShort(40);
		p.skip(24);
		p.writeShort(o.bitmapCacheEnabled ? 120 : 0);
		p.writeShort(256 * bpp);
		p.writeShort(o.bitmapCacheEnabled ? 120 : 0);
		p.writeShort(1024 * bpp);
		// The third cache uses 336 entries on a mobile browser, otherwise
		// CacheManager.bitmapCacheSize.
		p.writeShort(o.bitmapCacheEnabled ? (context.mobileBrowser ? 336 : CacheManager.bitmapCacheSize) : 0);
		p.writeShort(4096 * bpp);

		p.writeShort(8); // pointer
		p.writeShort(10);
		p.writeShort(1);
		p.writeShort(20);
		p.writeShort(21);

		p.writeShort(13); // input: scancodes, mouse wheel, unicode, fast-path input
		p.writeShort(88);
		p.writeShort(0x0001 | 0x0004 | 0x0010 | 0x0020);
		p.writeShort(0);
		p.writeInt((int) o.keyLayout);
		p.writeInt(4);
		p.writeInt(0);
		p.writeInt(12);
		p.skip(64);

		p.writeShort(15); // brush
		p.writeShort(8);
		p.writeInt(0);

		p.writeShort(16); // glyph cache
		p.writeShort(52);
		int[] cells = { 4, 4, 8, 8, 16, 32, 64, 128, 256, 2048 };
		// Ten entries of 254 cells each, 40 bytes, which with the 4-byte header, the fragment
		// cache and the two shorts makes the declared 52.
		for (int cell : cells) {
			p.writeShort(254);
			p.writeShort(cell);
		}
		p.writeInt(0x01000100); // fragment cache
		p.writeShort(o.glyphCacheEnabled ? 1 : 0); // GLYPH_SUPPORT_PARTIAL
		p.writeShort(0);

		p.writeShort(17); // offscreen bitmap cache
		p.writeShort(12);
		p.writeInt(o.offscreenEnabled ? 1 : 0);
		p.writeShort(7680);
		p.writeShort(100);

		p.writeShort(20); // virtual channel
		p.writeShort(12);
		p.writeInt(0);
		p.writeInt(1600);

		p.writeShort(12); // sound: beeps
		p.writeShort(8);
		p.writeShort(1);
		p.writeShort(0);

		p.writeShort(5); // control
		p.writeShort(12);
		p.writeShort(0);
		p.writeShort(0);
		p.writeShort(2);
		p.writeShort(2);

		p.writeShort(7); // window activation
		p.writeShort(12);
		p.skip(8);

		p.writeShort(9); // share
		p.writeShort(8);
		p.writeInt(0);

		p.writeShort(14); // font
		p.writeShort(8);
		p.writeShort(1);
		p.writeShort(0);

		p.writeShort(10); // colour cache
		p.writeShort(8);
		p.writeShort(6);
		p.writeShort(0);
		p.markEnd();
		rdp.sendPdu(p, 0x13);
	}

	// client disconnect: MCS Disconnect Provider Ultimatum, then X.224 disconnect and close
	public final void disconnect(boolean force) {
		// Nothing to do before connect has created a transport.
		if (transport == null)
			return;
		try {
			// Any failure while sending the disconnect is swallowed, so the transport is always
			// closed.
			if (context.rdpClient != null)
				context.rdpClient.sendDisconnect();
		} catch (Exception e) {
		}
		transport.disconnect();
	}

	public final boolean isSocketOpen() {
		// True only after connect has created the transport and it still holds a socket.
		return transport != null && transport.socket != null;
	}

	// the jwts channel finished its handshake: the helper program is up (ChannelTable keeps this over a shadowing)
	public final void onChannelReady() {
		redirected = true;
	}

	// new desktop size for the next connection
	public static void applyResize(int width, int height, RdpContext context, boolean reconnect) {
		// Only stores the size in options; Confirm Active reports it, but a Demand Active
		// overwrites it with the server's size.
		context.options.width = width;
		context.options.height = height;
	}

	// TS_UPDATE_BITMAP_DATA from numberRectangles on: each TS_BITMAP_DATA into the surface
	protected final void processBitmapUpdates(PacketWriter data) {
		RdpScreenSession s = context.sender;
		int n = data.readShort();
		// If there is no screen session, no rectangles are read, and the slow-path caller skips
		// the rest by PDU length.
		for (int i = 0; i < n && s != null; i++) {
			int left = data.readShort(), top = data.readShort(), right = data.readShort(), bottom = data.readShort();
			int width = data.readShort(), height = data.readShort(), bpp = data.readShort(), flags = data.readShort();
			int len = data.readShort(), pos = data.getPosition();
			// The position moves past the bitmap first; decoding reads from the saved offset pos
			// in the backing array.
			data.skip(len);
			boolean compressed = (flags & 0x0001) != 0;
			// Compressed data without the 0x0400 flag starts with an 8-byte header: len 100 at pos
			// 40 decodes 92 bytes from 48.
			if (compressed && (flags & 0x0400) == 0) { // skip TS_CD_HEADER
				pos += 8;
				len -= 8;
			}
			int[] px = Bitmap.decode(data.getData(), pos, len, width, height, bpp, compressed, s.canvas.colorModel);
			// Clips to the destination rectangle: left 0, right 59 with width 64 draws 60 columns,
			// while width stays the row stride for putPixels.
			int w = Math.min(right - left + 1, width), h = Math.min(bottom - top + 1, height);
			s.putPixels(px, width, left, top, w, h);
			s.refreshRegion(left, top, w, h);
		}
	}

	// TS_UPDATE_PALETTE_DATA from pad2Octets on
	protected final void processPalette(PacketWriter data) {
		data.skip(2);
		int n = data.readInt();
		// One byte each of red, green and blue per entry, in that order, applied as an 8-bit
		// indexed colour model.
		byte[] r = new byte[n], g = new byte[n], b = new byte[n];
		for (int i = 0; i < n; i++) {
			r[i] = (byte) data.readByte();
			g[i] = (byte) data.readByte();
			b[i] = (byte) data.readByte();
		}
		if (context.sender != null)
			context.sender.setColorModel(new java.awt.image.IndexColorModel(8, n, r, g, b));
	}

	// TS_POINTERATTRIBUTE: xorBpp, then the colour pointer fields
	protected final void processNewPointer(PacketWriter data) {
		processColorPointer(data, data.readShort());
	}

	protected final void processCachedPointer(PacketWriter data) {
		int index = data.readShort();
		if (context.sender != null)
			context.sender.setCursorIndex(index);
	}

	// TS_COLORPOINTERATTRIBUTE; bpp -1 is the legacy 24 bpp colour pointer
	protected final void processColorPointer(PacketWriter data, int bpp) {
		int index = data.readShort(), x = data.readShort(), y = data.readShort();
		int w = data.readShort(), h = data.readShort(), andLength = data.readShort(), xorLength = data.readShort();
		byte[] xor = new byte[xorLength], and = new byte[andLength];
		// Copies the xor mask at the current position and the and mask right after it. The skip
		// then moves past both, because the xor mask comes first.
		data.readBytes(xor, 0, data.getPosition(), xorLength);
		data.readBytes(and, 0, data.getPosition() + xorLength, andLength);
		data.skip(xorLength + andLength);
		if (context.sender == null)
			return;
		// bpp -1 comes only from the colour pointer message and uses the XOR cursor path; new
		// pointers pass their xorBpp.
		if (bpp < 0)
			context.sender.createXorCursor(x, y, w, h, and, xor, index);
		else
			context.sender.createColorCursor(x, y, w, h, and, xor, index, bpp);
	}

	protected final void processNullPointer() {
		if (context.sender != null)
			context.sender.setCursorImage(false, null, -1, 0, 0, 0, 0, 0);
	}

	protected final void processDefaultPointer() {
		// Index -2 selects the default cursor; cached pointers pass their own cache index.
		if (context.sender != null)
			context.sender.setCursorIndex(-2);
	}
}
