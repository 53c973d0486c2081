/*
 * Carries the whole state of one session as public fields, shared by the protocol, order, input,
 * graphics and browser-side objects that each hold a reference to it. Besides settings and object
 * references, it owns two deflaters. deflater is used by the static compressWith on behalf of
 * sendOutput and sendUpdate, and localDeflater is used by compress. The static read and send
 * helpers turn either a packet slice or data that is already compressed into a byte payload plus a
 * script call. They either store both into caller arrays or queue them on sender. release tears
 * the session down and ends the deflater.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.BrowserClient;
import solvotix.tsweb.juergenwagner.compression.CompressionType;
import solvotix.tsweb.juergenwagner.compression.DecompressorBase;
import solvotix.tsweb.juergenwagner.channel.KeysetChannel;
import solvotix.tsweb.juergenwagner.channel.RdpOrderHandler;
import solvotix.tsweb.juergenwagner.clipboard.ClipboardState;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class RdpContext {
	public Rdp rdpClient = null;
	public boolean displayChannelEnabled = true;
	public RdpOrderHandler orderHandler = null;
	public Object displayChannel = null;
	public boolean cursorHidden = false;
	public Config inputHandler = null;
	public RdpGraphics graphics = null;
	public int errorCode = 0;
	public Rdesktop desktop = null;
	public int frameIndex = 0;
	public boolean connected = false;
	public Object stateLock = new Object();
	public boolean mobileBrowser = false;
	public boolean bitmapSent = false;
	public ConnectionOptions options = null;
	public SessionState state = null;
	public CacheManager bitmapCache = null;
	public Object[] pendingPrinters = null;
	/**
	 * volatile, so a flag set on one thread is seen by loops running on others.
	 */
	public volatile boolean shutdown = false;
	// channel messages handed to their handlers on a worker thread
	public final solvotix.tsweb.juergenwagner.channel.ChannelEventQueue channelEvents = new solvotix.tsweb.juergenwagner.channel.ChannelEventQueue();

	public final void release() {
		// The worker chain may already be partly null, so any failure here is swallowed and the
		// remaining references are still cleared.
		try {
			this.orderHandler.session.owner = null;
			this.orderHandler.session.worker.stop();
			this.orderHandler.session.worker = null;
		} catch (Exception ex) {
		}
		this.clipboard = null;
		this.connection = null;
		this.inputSender = null;
		this.sender = null;
		this.orderHandler = null;
		this.rdpClient = null;
		this.inputHandler = null;
		this.graphics = null;
		this.desktop = null;
		this.options = null;
		this.state = null;
		this.displayChannel = null;
		try {
			this.bitmapCache.releaseAll();
		} catch (Exception ex) {
		}
		try {
			// end frees the deflater's native memory. If deflater was never set, the resulting
			// exception is swallowed and the field stays null.
			this.deflater.end();
			this.deflater = null;
		} catch (Exception ex) {
		}
		this.bitmapCache = null;

	}
    
	public RdpContext() {
			this.options = new ConnectionOptions();
			this.state = new SessionState();
	}
		public DecompressorBase decompressor = null;
	public CompressionType compressionType = CompressionType.MPPC61;
	public boolean ie10Handling = false;
	public Object writeLock = new Object();
	public volatile boolean stopped = false;
	public boolean fastPath = true;
	public boolean soundRedirect = false;
	/**
	 * Any value other than zero makes sendOutput and sendUpdate deflate the payload before
	 * queueing it.
	 */
	public int compressionLevel = 0;
	public int sessionId = -1;
	public boolean clipboardEnabled = true;
	public String domain = "";
	public boolean autoLogon = false;
	public boolean fullscreen = false;
	public boolean unicodeKeyboard = true;
	public boolean soundError = false;
	public boolean rdpEnabled = true;
	public String password = "";
	public boolean helperReady = false;
	public KeysetChannel helperChannel = null;
	public boolean reconnectPending = false;
	public boolean networkLevelAuth = false;
	public byte[] sessionKey = null;
	public int keyIndex = 0;
	public byte[] encryptionKey = new byte[16];
	public boolean fileTransferEnabled = true;
	public int shadowState = -1;
	public boolean disconnectRequested = false;
	public boolean alive = false;
	public boolean redirected = false;
	public int shadowChannelId = 0;
	public int connectAttempts = 0;
	public boolean enabled = true;
	public ClipboardState clipboard = null;
	public String keyboardLayout = "en_us";
	public boolean resized = false;
	// command-line settings for the gateway side
	public boolean writeViaTempFile = false;
	public String tempPath = "";
	public int timeout = 0;
	public String ansiClipConversion = "";
	public boolean idleMovements = true;
	public boolean reconnectAllowed = true;
	// browser page state (RdpScreenSession)
	public boolean iconCursors = false;
	public boolean sendHiddenCursor = false;
	public boolean objectsEnabled = true;
	public boolean dynamicDimensions = false;
	public boolean screenChanged = false;
	public Object currentConnection = null;
	public Object lastConnection = null;
	public String customScript = "";
	public String activeKeySet = "";
	public BrowserClient connection = null;
	public AudioHandler inputSender = null;
	public RdpScreenSession sender = null;
	public IntMapper keyMapper = Bitmap.defaultMapper;
	public IntMapper scancodeMapper = Bitmap.defaultMapper;
	public InputMapper keyboardHandler = Bitmap.defaultInputMapper;
	/**
	 * Chunk buffer for compressWith; output larger than this buffer is gathered over several
	 * deflate calls.
	 */
	private byte[] deflateBuffer = new byte[0x19000];
	/**
	 * Package-private and null here; it must be assigned before compressWith runs.
	 */
	Deflater deflater = null;

	private byte[] localDeflateBuffer = new byte[0x19000];
	/**
	 * Level-4 deflater owned by compress. It is separate from deflater, so compress and
	 * compressWith never share stream state.
	 */
	private Deflater localDeflater = new Deflater(4);

	public final void requestRefresh() {
		try {
			// Failures, including a null inputSender, are swallowed, so a refresh request never
			// throws.
			this.inputSender.requestRefresh();
		} catch (Exception ex) {
		}
	}

	public static void readCompressedUpdate(boolean compress, int size, PacketWriter data, Object[] params, Object[] updateSnd, String[] code, int index) {
		// A non-null params[0] marks compressed data as available; params[1] is then the payload,
		// and the first int of params[2] goes into the script call. Without compression, size
		// bytes are copied from data's current position. With size 0, the slot at index is left
		// untouched.
		if (compress && params[0] != null) {
			byte[] tempCompDataSnd = (byte[]) params[1];
			code[index] = "W.N_RNCU(" + ((int[]) params[2])[0] + ");";
			updateSnd[index] = tempCompDataSnd;
		} else {
			if (size > 0) {
				byte[] tempDataSnd = new byte[size];
				data.copyTo(tempDataSnd, 0, data.getPosition(), size);
				code[index] = "W.N_RdpU();";
				updateSnd[index] = tempDataSnd;
			}
		}
	}
	public static int readCompressedAck(Object[] params, Object[] updateSnd, String[] code, int index) {
		// Returns 1 when slot index was filled and 0 otherwise, so callers can add the result to a
		// count of filled slots.
		if (params[0] != null) {
			byte[] tempCompDataSnd = (byte[]) params[1];
			code[index] = "W.N_RNCA(" + ((int[]) params[2])[0] + ");";
			updateSnd[index] = tempCompDataSnd;
			return 1;
		}
		return 0;
	}

	public static void sendOutput(boolean compress, RdpContext ctx, int size, PacketWriter data, int idx, Object[] params) {
		String script = "W.N_RdpO(" + idx + ");";
		byte[] tempDataSnd = null;
		if (compress && params[0] != null) {
			// take the last bytes of params[0], skipping the part that params[1] has beyond size
			byte[] tempCompDataSnd = (byte[]) params[0];
			// Example: params[1] of 100 bytes, size 60 and params[0] of 70 bytes give start 40 and
			// a 30-byte slice taken from params[0][40].
			int start = ((byte[]) params[1]).length - size;
			tempDataSnd = new byte[tempCompDataSnd.length - start];
			System.arraycopy(tempCompDataSnd, start, tempDataSnd, 0, tempDataSnd.length);
		} else {
			if (size > 0) {
				tempDataSnd = new byte[size];
				data.copyTo(tempDataSnd, 0, data.getPosition(), size);
			} else {
				// nothing to send
				return;
			}
		}
		try {
			// The deflated bytes replace the payload. If compression fails, compressWith hands
			// back the raw bytes. Any exception here, including a null sender, drops the output
			// silently.
			if (ctx.compressionLevel != 0) {
				tempDataSnd = RdpContext.compressWith(tempDataSnd, ctx);
			}
			ctx.sender.queueImageBytes(tempDataSnd, script, 1);
		} catch (Exception e) {
		}
	}

	/**
	 * Works like sendOutput, except that the script call carries no index.
	 */
	public static void sendUpdate(boolean compress, RdpContext ctx, int size, PacketWriter data, Object[] params) {
		String script = "W.N_RdpU();";
		byte[] tempDataSnd = null;
		if (compress && params[0] != null) {
			// take the last bytes of params[0], skipping the part that params[1] has beyond size
			byte[] tempCompDataSnd = (byte[]) params[0];
			int start = ((byte[]) params[1]).length - size;
			tempDataSnd = new byte[tempCompDataSnd.length - start];
			System.arraycopy(tempCompDataSnd, start, tempDataSnd, 0, tempDataSnd.length);
		} else {
			if (size > 0) {
				tempDataSnd = new byte[size];
				data.copyTo(tempDataSnd, 0, data.getPosition(), size);
			} else {
				// nothing to send
				return;
			}
		}
		try {
			if (ctx.compressionLevel != 0) {
				tempDataSnd = RdpContext.compressWith(tempDataSnd, ctx);
			}
			ctx.sender.queueImageBytes(tempDataSnd, script, 1);
		} catch (Exception e) {
		}
	}
    
	public static byte[] compressWith(byte[] uncompData, RdpContext ctx) {
		// Makes one complete deflate stream per call: finish marks the input as the end, deflate
		// runs until finished, and reset readies the shared deflater for the next call. On failure
		// the deflater is reset and the input is returned unchanged, so calls sharing a deflater
		// must not overlap.
		try {
			ctx.deflater.setInput(uncompData);
			// The initial capacity is only a hint; the stream grows if the output exceeds the
			// input.
			ByteArrayOutputStream bs = new ByteArrayOutputStream(uncompData.length);
			ctx.deflater.finish();
			byte[] buffer = ctx.deflateBuffer;
			while (!ctx.deflater.finished()) {
				int count = ctx.deflater.deflate(buffer);
				bs.write(buffer, 0, count);
			}
			bs.close();
			ctx.deflater.reset();
			return bs.toByteArray();
		} catch (Exception e) {
			ctx.deflater.reset();
			return uncompData;
		}
	}

	public final byte[] compress(byte[] uncompData) {
		// Follows the same sequence as compressWith, but on this context's own level-4 deflater
		// and buffer, so calls on one context must not overlap.
		try {
			this.localDeflater.setInput(uncompData);
			ByteArrayOutputStream bs = new ByteArrayOutputStream(uncompData.length);
			this.localDeflater.finish();
			byte[] buffer = this.localDeflateBuffer;
			while (!this.localDeflater.finished()) {
				int count = this.localDeflater.deflate(buffer);
				bs.write(buffer, 0, count);
			}
			bs.close();
			this.localDeflater.reset();
			return bs.toByteArray();
		} catch (Exception e) {
			this.localDeflater.reset();
			return uncompData;
		}
		
	}
}
