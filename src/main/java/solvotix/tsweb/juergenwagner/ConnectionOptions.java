/*
 * Mutable set of per-session settings with a usable default in every public field, so an instance
 * can be used before anything is assigned. Other parts of the client read these values directly.
 * Several of them (colorDepth, autoKeyLayout) are also written while the session runs, not only at
 * start-up.
 */
package solvotix.tsweb.juergenwagner;

// Per-session settings, filled by Rdesktop.run from the command line and by the gateway
public final class ConnectionOptions {
	// logon and target
	public String user = "";
	public String password = "";
	public String domain = "";
	public String host = "";
	/**
	 * Default RDP port.
	 */
	public int port = 3389;
	public String hostname = ""; // client name
	public String shell = "";
	public String workDir = "";
	public boolean console = false;

	// desktop size; screen/avail/offset/requested/window values go to the browser (W.resizeScreen)
	public int width = 800;
	public int height = 600;
	/**
	 * Read by OrderDecoder on every colour conversion. Above 16, TS_COLOR bytes are reordered into
	 * 0xRRGGBB; at 15 or 16, Bitmap.toRgb converts them. It also picks 15 or 16 for revision-2
	 * cached bitmaps with depth id 4.
	 */
	public int colorDepth = 16;
	public int requestedWidth = 800;
	public int requestedHeight = 600;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public int availWidth = 0;
	public int availHeight = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public String windowLeft = "-1";
	public String windowTop = "-1";
	public String scape = "-1";
	public String zoom = "-1";
	/**
	 * Plain 0xRRGGBB value.
	 */
	public int whiteColor = 0xFFFFFF;

	// display channel (MS-RDPEDISP) layout values
	public int physicalWidth = 0;
	public int physicalHeight = 0;
	public int desktopWidth = 0;
	public int desktopHeight = 0;
	public String deviceId = "";
	public String deviceName = "";

	// reconnect and redirection
	public int reconnectFlags = 0;
	public int reconnectCode = 0;
	public String redirectHost = "";
	public String redirectUser = "";
	public String redirectFlags = "";

	// keyboard
	public long keyLayout = 0x409;
	/**
	 * Written by KeymapLoader when a keymap has a layout line; stays 0 otherwise, with
	 * autoKeyLayoutName still empty.
	 */
	public long autoKeyLayout = 0;
	public String autoKeyLayoutName = "";
	public boolean handleNumLock = false;

	// security and transport
	public boolean encryptionEnabled = true;
	public boolean sslAuto = true; // ask for TLS/CredSSP in the X.224 negotiation
	public boolean protocolNegotiation = true;
	public boolean standardSecurity = true;
	public boolean tcpNoDelay = true;
	public boolean loadLicence = false;
	public boolean saveLicence = false;

	// channels
	public boolean virtualChannelsEnabled = true;
	public boolean channelsEnabled = true;
	public boolean clipboardSupport = true;
	/**
	 * When set, 8 bytes are kept free in outgoing packets.
	 */
	public boolean reserveHeader = false; // 8 bytes headroom for the MAC of Standard RDP Security
	public String channelKey = "";

	// orders, caches and compression (capability sets)
	public boolean glyphCacheEnabled = true;
	public boolean mem3bltEnabled = true;
	public boolean patBltEnabled = true;
	public boolean polylineEnabled = true;
	public boolean destBltEnabled = true;
	public boolean offscreenEnabled = true;
	public boolean bitmapCacheEnabled = true;
	public boolean persistentCaching = false;
	public boolean usePrimaryCache = false;
	public boolean compressionRequested = false;
	public boolean compressionLevelSet = false;
	public boolean compressionPreferred = true;
	public boolean compressionActive = true;
	public boolean fastPathEnabled = true;
	/**
	 * Bit flags sent to the server as the performance flags of the extended info.
	 */
	public int themeCode = 0; // TS_EXTENDED_INFO performanceFlags

	// browser side
	public boolean webMode = true;
	public boolean polling = false;
	public boolean canvasFlash = false;
	public boolean binaryEnabled = true;
	public boolean nativeMode = false;

	// misc
	public boolean debugKey = false;
	public boolean verboseLog = false;
	public boolean legacyWindows = false;
	public String logFileName = "";

	/**
	 * Stores the depth that OrderDecoder reads afresh for each colour and cached bitmap, so a
	 * change affects the orders that follow.
	 */
	public final void setColorDepth(int depth, RdpContext context) {
		this.colorDepth = depth;
	}
}
