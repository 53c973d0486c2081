/*
 * Acts as an RFB client over a plain socket for one browser session. run connects, negotiates
 * version and security, sets a fixed 32-bit pixel format and two encodings, then reads server
 * messages in a loop and draws them into an RdpScreenSession. Each framebuffer update is answered
 * with an incremental update request. The ConnectionListener methods turn the page's key names,
 * characters, mouse and clipboard into RFB messages. write serializes on the output stream so
 * input from other threads and the update requests stay whole. connected gates input, and
 * disconnect closes the socket, which ends the read loop.
 */
package com.vpnsoft.vpn;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.selranex.socketjw.BrowserClient;
import com.selranex.socketjw.ConnectionListener;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.RemoteClient;
import com.selranex.socketjw.codec.Base64Encoder;
import com.vpnsoft.vpn.clip.ClipState;

import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.RdpScreenSession;
import solvotix.tsweb.juergenwagner.orders.ScreenBltOrder;

/**
 * VNC (RFB 3.8, RFC 6143) client of one browser connection, the VNC twin of Rdesktop. The
 * framebuffer is drawn into the same RdpScreenSession as RDP; the browser's input arrives here as
 * its ConnectionListener.
 */
public final class Vpn implements RemoteClient, ConnectionListener {
	// script the page runs after (re)connecting
	public String label = "";
	public String initScape = "-1";
	public String initZoom = "-1";
	/**
	 * ready marks a live session; lock, waiting and clipText pass a pulled clip to the thread
	 * waiting for it.
	 */
	public ClipState clipState = new ClipState();
	// browser side of the session, and its screen (tiles) once the server told its size
	public RdpContext session = new RdpContext();
	public RdpScreenSession store = null;

	private BrowserClient connection;
	private String password;
	private Socket socket = null;
	private DataInputStream in = null;
	private OutputStream out = null;
	/**
	 * Changed by run and disconnect and read by the input threads.
	 */
	private volatile boolean connected = false;
	/**
	 * The RFB button mask sent with every pointer event: bits 0 to 2 for the mouse buttons, 3 and
	 * 4 for the wheel.
	 */
	private int buttons = 0;
	private int mouseX = 0, mouseY = 0;

	// X keysyms of the page's key names (the names of keymaps/unicode)
	private static final HashMap<String, Integer> keysyms = new HashMap<String, Integer>();
	static {
		// The string alternates a name and its keysym in hex, read two at a time; "Escape ff1b"
		// maps Escape to 0xff1b.
		String[] names = ("Escape ff1b Backspace ff08 Tab ff09 Enter ff0d Ctrl ffe3 CtrlRight ffe4 Shift ffe1 ShiftRight ffe2 "
				+ "Alt ffe9 AltRight ffea CTRL_RIGHTALT fe03 Space 20 CapsLock ffe5 NumLock ff7f ScrollLock ff14 Insert ff63 "
				+ "Delete ffff Home ff50 End ff57 PageUp ff55 PageDown ff56 ArrowLeft ff51 ArrowUp ff52 ArrowRight ff53 "
				+ "ArrowDown ff54 PrintScreen ff61 Meta ffeb ContextMenu ff67").split(" ");
		for (int i = 0; i < names.length; i += 2)
			keysyms.put(names[i], Integer.parseInt(names[i + 1], 16));
		// F1 to F12 run from 0xffbe to 0xffc9.
		for (int i = 1; i <= 12; i++)
			keysyms.put("F" + i, 0xffbd + i);
	}

	public Vpn(BrowserClient connection, String password) {
		this.connection = connection;
		this.password = password;
		session.connection = connection;
	}

	/**
	 * Connects to the last argument (host[:port], the gateway's vncHost and vncPort where left out) and draws the server's
	 * screen until either side ends the session. A server that closes the connection ends it
	 * normally; a refused password throws with the server's reason.
	 */
	public final void run(String[] args) throws IOException {
		// Only the last argument is read: "h:5901" sets both, ":5901" keeps vncHost with port
		// 5901, and "h" keeps vncPort.
		String host = args[args.length - 1];
		int port = NSIOServer.vncPort;
		int colon = host.indexOf(':');
		if (colon >= 0) {
			port = Integer.parseInt(host.substring(colon + 1));
			host = host.substring(0, colon);
		}
		if (host.length() == 0)
			host = NSIOServer.vncHost;
		System.out.println("Connecting to VNC " + host + ":" + port + " ...");
		socket = new Socket(host, port);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		try {
			handshake();
			// ServerInit: size, pixel format (replaced below), name
			int width = in.readUnsignedShort();
			int height = in.readUnsignedShort();
			skip(16);
			// readString reads the desktop name, which ends ServerInit.
			System.out.println("VNC desktop " + readString() + " " + width + "x" + height);
			session.options.width = session.options.requestedWidth = width;
			session.options.height = session.options.requestedHeight = height;
			session.options.colorDepth = 24;
			// Must exist before requestUpdate, which reads its width and height.
			store = new RdpScreenSession(width, height, session);
			// the page's canvas takes the desktop's size (the arguments of RDP's W.resizeScreen)
			store.sendScript("W.resizeScreen(0,0,0,0,0," + width + "," + height + "," + width + "," + height + ",0,0,0,0);", false);
			// SetPixelFormat: 32 bpp, depth 24, little endian, true colour, 8 bits each, red 16 green 8 blue 0
			write(new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
			// SetEncodings: CopyRect, Raw
			write(new byte[] { 2, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0 });
			// The first request is non-incremental so the whole screen arrives once; later
			// requests from readMessage are incremental.
			requestUpdate(false);
			// Set only after the init messages, so input the page sends earlier is dropped by send
			// and not mixed into them.
			connected = true;
			clipState.ready = true;
			// the page's input comes here, not to the RDP listener the screen session attached
			connection.setListener(this);
			System.out.println("Connection successful");
			store.wakeAll();
			while (true)
				readMessage();
		} catch (IOException e) {
			// disconnect() or the server closed the connection
			if (socket.isClosed() || (connected && e instanceof EOFException))
				return;
			throw e;
		} finally {
			// Runs on every exit, even when the handshake failed and store is still null.
			connected = false;
			clipState.ready = false;
			socket.close();
			if (store != null)
				store.close();
			System.out.println("VNC disconnected");
		}
	}

	// ProtocolVersion and security (7.1.1-7.2.2): None or VNC Authentication
	private void handshake() throws IOException {
		byte[] version = new byte[12];
		in.readFully(version);
		// Any 3.x server is accepted, but the reply is always 3.8, whose security-type list
		// follows.
		if (!new String(version, "ISO-8859-1").startsWith("RFB 003."))
			throw new IOException("No VNC server");
		write("RFB 003.008\n".getBytes("ISO-8859-1"));
		byte[] types = new byte[in.readUnsignedByte()];
		// A count of zero means the server refused, and a reason string follows.
		if (types.length == 0)
			throw new IOException(readString());
		in.readFully(types);
		int type = 0;
		// Type 2 is preferred and 1 is taken only without it: {1, 2} and {2, 1} both give 2, and
		// {1} gives 1.
		for (int i = 0; i < types.length; i++)
			if (types[i] == 2 || (types[i] == 1 && type == 0))
				type = types[i];
		if (type == 0)
			throw new IOException("No supported VNC security type");
		write(new byte[] { (byte) type });
		if (type == 2) {
			byte[] challenge = new byte[16];
			in.readFully(challenge);
			write(encryptChallenge(challenge, password));
		}
		// SecurityResult, a reason string when it failed
		if (in.readInt() != 0)
			throw new IOException(readString());
		// ClientInit: shared
		write(new byte[] { 1 });
	}

	// DES of the challenge with the password as key (8 bytes, zero padded), each key byte bit-reversed
	private static byte[] encryptChallenge(byte[] challenge, String password) throws IOException {
		byte[] key = new byte[8];
		// Chars past the eighth are ignored; a shorter password leaves zero bytes.
		byte[] pw = password.getBytes("ISO-8859-1");
		for (int i = 0; i < 8 && i < pw.length; i++)
			key[i] = (byte) (Integer.reverse(pw[i]) >>> 24);
		try {
			// No padding is needed, as 16 bytes are exactly two 8-byte blocks.
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
			return des.doFinal(challenge);
		} catch (Exception e) {
			throw new IOException("DES: " + e.getMessage());
		}
	}

	// a socket may give fewer bytes than skipBytes asks for
	private void skip(int n) throws IOException {
		in.readFully(new byte[n]);
	}

	private String readString() throws IOException {
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		return new String(text, "ISO-8859-1");
	}

	// one server-to-client message (7.6)
	private void readMessage() throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
		case 0: // FramebufferUpdate
			skip(1);
			int rects = in.readUnsignedShort();
			for (int r = 0; r < rects; r++) {
				int x = in.readUnsignedShort(), y = in.readUnsignedShort();
				int w = in.readUnsignedShort(), h = in.readUnsignedShort();
				int encoding = in.readInt();
				if (encoding == 0) {
					// Four bytes per pixel in the format set in run; w 10 and h 2 read 80 bytes.
					byte[] raw = new byte[w * h * 4];
					in.readFully(raw);
					int[] pixels = new int[w * h];
					for (int i = 0; i < pixels.length; i++)
						pixels[i] = (raw[4 * i + 2] & 255) << 16 | (raw[4 * i + 1] & 255) << 8 | raw[4 * i] & 255;
					store.putPixels(pixels, w, x, y, w, h);
					store.refreshRegion(x, y, w, h);
				} else if (encoding == 1) {
					ScreenBltOrder copy = new ScreenBltOrder();
					copy.setSrcX(in.readUnsignedShort());
					copy.setSrcY(in.readUnsignedShort());
					copy.setX(x);
					copy.setY(y);
					copy.setWidth(w);
					copy.setHeight(h);
					copy.setOpcode(12);
					store.drawScreenBlt(copy);
				} else
					throw new IOException("VNC encoding not asked for: " + encoding);
			}
			// Sent only after every rectangle is read, so this loop keeps one request outstanding
			// at a time.
			requestUpdate(true);
			break;
		case 1: // SetColourMapEntries (not used in true colour)
			skip(3);
			// The count read here is the number of 6-byte entries to skip.
			skip(in.readUnsignedShort() * 6);
			break;
		case 2: // Bell
			break;
		case 3: // ServerCutText
			skip(3);
			clipToBrowser(readString());
			break;
		default:
			// After an unknown type the stream position is unknown, so the session ends rather
			// than misreading what follows.
			throw new IOException("Unknown VNC message: " + type);
		}
	}

	/**
	 * The server's cut text goes to the page as the RDP clipboard does: the answer to a waiting
	 * pull, else pushed with W.Gset while below the size limit.
	 */
	private void clipToBrowser(String text) throws IOException {
		String encoded = Base64Encoder.encode(text.getBytes("UTF-8"));
		synchronized (clipState.lock) {
			// A waiting pull takes the text and is woken by notify; nothing is pushed then.
			if (clipState.waiting) {
				clipState.clipText = "CLIP_PILCT" + encoded;
				clipState.waiting = false;
				clipState.lock.notify();
				return;
			}
		}
		// The char count is doubled; -1 means no limit. With a limit of 1000, a 499-char text is
		// pushed and a 500-char one is not.
		if (NSIOServer.clipSendLimit == -1 || text.length() << 1 < NSIOServer.clipSendLimit)
			store.sendScript("W.Gset(\"" + encoded + "\");", false);
	}

	private void requestUpdate(boolean incremental) throws IOException {
		// Every request covers the whole screen from 0,0; width and height go as big-endian 16-bit
		// values.
		write(new byte[] { 3, (byte) (incremental ? 1 : 0), 0, 0, 0, 0, (byte) (store.width >> 8), (byte) store.width,
				(byte) (store.height >> 8), (byte) store.height });
	}

	private void write(byte[] message) throws IOException {
		// The lock keeps the read thread's requests and the input threads' messages whole on the
		// wire.
		synchronized (out) {
			out.write(message);
			out.flush();
		}
	}

	// input to the server; lost when the connection is gone
	private void send(byte[] message) {
		// Input before setup or after the end is dropped. Write errors are logged, not thrown, so
		// listener callers never see them.
		if (!connected)
			return;
		try {
			write(message);
		} catch (IOException e) {
			System.out.println("VNC input not sent: " + e.getMessage());
		}
	}

	private void key(int keysym, boolean down) {
		send(new byte[] { 4, (byte) (down ? 1 : 0), 0, 0, (byte) (keysym >> 24), (byte) (keysym >> 16), (byte) (keysym >> 8),
				(byte) keysym });
	}

	// a character: Latin-1 keysyms are the code, others 0x01000000 + code
	private void type(int c) {
		// LF and CR both send Return; 'é' (233) is its own keysym, and '€' (8364) becomes
		// 0x010020ac.
		int keysym = c == 10 || c == 13 ? 0xff0d : c < 256 ? c : 0x01000000 | c;
		key(keysym, true);
		key(keysym, false);
	}

	// a key by the page's name; a single character is its own keysym (letters lower case)
	private int keysym(String name) {
		Integer k = keysyms.get(name);
		if (k != null)
			return k.intValue();
		if (name.length() == 1)
			return Character.toLowerCase(name.charAt(0));
		System.out.println("Unknown key: " + name);
		return -1;
	}

	/**
	 * Runs under the same monitor as its synchronized callers, so a mask change and its event are
	 * never mixed with another.
	 */
	private synchronized void pointer() {
		send(new byte[] { 5, (byte) buttons, (byte) (mouseX >> 8), (byte) mouseX, (byte) (mouseY >> 8), (byte) mouseY });
	}

	@Override
	public final boolean isConnected() {
		return connected;
	}

	// input goes out at once: nothing queued
	@Override
	public final void flushOutput() {
	}

	@Override
	public final void disconnect() {
		connected = false;
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public final void sendEvent(int event) {
		store.wakeAll();
	}

	@Override
	public final void sendText(String text) {
		store.sendScript(text, false);
	}

	// keysyms carry any character, so composed text goes as single codes (sendKeyCode)
	@Override
	public final boolean isPaused() {
		return true;
	}

	@Override
	public final synchronized void moveMouse(int x, int y) {
		mouseX = x;
		mouseY = y;
		pointer();
	}

	// 1 left, 2 middle, 3 right: button mask bits 0, 1, 2
	@Override
	public final synchronized void pressButton(int button) {
		// pressButton(3) sets 4 in the mask and releaseButton(3) clears it.
		buttons |= 1 << (button - 1);
		pointer();
	}

	@Override
	public final synchronized void releaseButton(int button) {
		buttons &= ~(1 << (button - 1));
		pointer();
	}

	@Override
	public final synchronized void clearInput() {
		buttons = 0;
		pointer();
	}

	// "!.!Name" (or "!.2Name")
	@Override
	public final void pressKeyName(String token) {
		// The first three chars are the marker, so "!.!Shift" looks up "Shift"; an unknown name
		// sends nothing.
		int k = keysym(token.substring(3));
		if (k >= 0)
			key(k, true);
	}

	// ":.:Name"
	@Override
	public final void releaseKeyName(String token) {
		int k = keysym(token.substring(3));
		if (k >= 0)
			key(k, false);
	}

	// "_._<unicode>" or "_:_<unicode>"
	@Override
	public final void typeText(String token) {
		// The rest is a decimal code point: "_._65" types 'A'.
		type(Integer.parseInt(token.substring(3)));
	}

	@Override
	public final int[] parseCodes(String codes) {
		return null;
	}

	@Override
	public final void sendCodes(int[] codes) {
		for (int i = 0; i < codes.length; i++)
			type(codes[i]);
	}

	// "A<code>,<code>,..."
	@Override
	public final void sendBatch(String batch) {
		// substring(1) drops the leading letter: "A72,105" types 'H' then 'i'.
		String[] codes = batch.substring(1).split(",");
		for (int i = 0; i < codes.length; i++)
			type(Integer.parseInt(codes[i]));
	}

	@Override
	public final void sendKeyCode(int code) {
		type(code);
	}

	// a key combination by names: pressed in order, released in reverse
	@Override
	public final void sendKeyList(String[] keys) {
		// {"Ctrl","Alt","Delete"} presses Ctrl, Alt, Delete and releases Delete, Alt, Ctrl.
		for (int i = 0; i < keys.length; i++)
			pressKeyName("!.!" + keys[i]);
		for (int i = keys.length - 1; i >= 0; i--)
			releaseKeyName(":.:" + keys[i]);
	}

	@Override
	public final void sendDrag(String data) {
		// the page's drag comes as mouse moves with the button held; nothing more for VNC
	}

	// "x+wheel:<n>": n > 0 down (button 5), n < 0 up (button 4); one notch
	@Override
	public final synchronized void sendWheel(String data) {
		// Only the sign counts: "x+wheel:-3" gives one notch up, the same as -1.
		int n = Integer.parseInt(data.substring(data.indexOf(':') + 1).trim());
		if (n == 0)
			return;
		// A press and a release at the same position, so the bit never stays set in the mask.
		int bit = n > 0 ? 16 : 8;
		buttons |= bit;
		pointer();
		buttons &= ~bit;
		pointer();
	}

	// the browser's clip: a marker character, then Base64 of the UTF-8 text; ClientCutText is Latin-1 with LF lines
	@Override
	public final void sendClipboard(String data) {
		try {
			String text = new String(Base64Encoder.decode(data.substring(1)), "UTF-8").replace("\r\n", "\n");
			// Chars outside Latin-1 become '?' through getBytes.
			byte[] latin = text.getBytes("ISO-8859-1");
			// Type 6, three zero padding bytes, a big-endian length, then the text: "hi" makes a
			// 10-byte message.
			byte[] message = new byte[8 + latin.length];
			message[0] = 6;
			message[4] = (byte) (latin.length >> 24);
			message[5] = (byte) (latin.length >> 16);
			message[6] = (byte) (latin.length >> 8);
			message[7] = (byte) latin.length;
			System.arraycopy(latin, 0, message, 8, latin.length);
			send(message);
		} catch (Exception e) {
			System.out.println("VNC clip not sent: " + e.getMessage());
		}
	}

	// RFB carries no images, toggle states nor helper commands
	@Override
	public final void sendImage(String data) {
	}

	@Override
	public final void sendImageMono(String data) {
	}

	@Override
	public final void sendImageP(String data) {
	}

	@Override
	public final void setCapsOn() {
	}

	@Override
	public final void setCapsOff() {
	}

	@Override
	public final void sendCommand(String command, String arg) {
	}
}
