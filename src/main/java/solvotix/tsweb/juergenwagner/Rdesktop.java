/*
 * Runs one remote desktop client session, optionally bound to a browser connection. run parses
 * command-line style options into session.options and other session fields, builds the virtual
 * channel table, loads a keymap, then loops: it connects to the target host, waits for the session
 * to end, and either tears everything down through disconnectSession or resets the channels,
 * rebuilds the table and connects again. Other threads steer that loop through tryReconnectAt and
 * tryReconnectWithHost, which record a size, raise both reconnectPending flags and drop the
 * connection, or through tryRedirect and tryRedirectWithHost, which resize over the display
 * channel without reconnecting. The session object, running, disconnected and the two
 * reconnectPending flags are the state these paths share, and once disconnectSession has released
 * the session the field is null.
 */
package solvotix.tsweb.juergenwagner;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;
import com.selranex.socketjw.BrowserClient;
import com.selranex.socketjw.ConnectionListener;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.RdpClient;
import com.selranex.socketjw.RemoteClient;
import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Encoder;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.UnknownHostException;

import org.jboss.netty.handler.codec.http.HttpRequest;

import solvotix.tsweb.juergenwagner.channel.BaseChannel;
import solvotix.tsweb.juergenwagner.channel.ChannelTable;
import solvotix.tsweb.juergenwagner.channel.ControlChannel;
import solvotix.tsweb.juergenwagner.channel.KeysetChannel;
import solvotix.tsweb.juergenwagner.channel.RdpOrderHandler;
import solvotix.tsweb.juergenwagner.channel.clipboard.ClipboardChannel;
import solvotix.tsweb.juergenwagner.printing.pdf.ClientSession;
import solvotix.tsweb.juergenwagner.channel.device.FileTransferChannel;
import solvotix.tsweb.juergenwagner.printing.pdf.PdfPrinter;
import solvotix.tsweb.juergenwagner.channel2.ChannelManager;
import solvotix.tsweb.juergenwagner.channel.display.DisplayChannel;
import solvotix.tsweb.juergenwagner.channel.sound.SoundChannel;

/**
 * Implements RemoteClient so the browser-facing side can query the connection state, ask for
 * output and send text while run owns the connection loop on its own thread.
 */
public class Rdesktop implements RemoteClient {
	public String label = "";
	/**
	 * One-shot switch set by the sound-error path in run; the next disconnectSession call consumes
	 * it and skips the whole teardown, so the loop can reconnect.
	 */
	private boolean soundRetry = false;
	/**
	 * Volatile because tryReconnectAt and tryReconnectWithHost set it from other threads while run
	 * reads it; resetSession clears it, so a remembered size is applied at most once per request.
	 */
	private volatile boolean reconnectPending = false;
	/**
	 * Used by buildChannels only when longer than 10 characters; shorter values, including the
	 * empty default, leave the file transfer channels out.
	 */
	private String fileFolder = "";
	private String sharedFolder = "";
	/**
	 * Indexed directly by disconnect reason codes 0 to 9; getDisconnectReason guards the index
	 * range.
	 */
	private static String[] disconnectReasons = {"No information available", "Server initiated disconnect",
			"Server initiated logoff", "Server idle timeout reached", "Server logon timeout reached",
			"Another user connected to the session", "The server is out of memory",
			"The server denied the connection", "Unknown reason", "The server denied the connection for security reason"};
	/**
	 * Indexed by the low four bits of reason codes from 256 up; the 11 entries cover codes 256 to
	 * 266.
	 */
	private static String[] licenseErrors = {"Internal licensing error", "No license server available",
			"No valid license available", "Invalid licensing message", "Hardware id doesn't match software license",
			"Client license error", "Network error during licensing protocol", "Licensing protocol was not completed",
			"Incorrect client license enryption", "Can't upgrade license",
			"The server is not licensed to accept remote connections"};
	/**
	 * Set once by disconnectSession on its first real teardown; the retry paths test it so a
	 * session that was already torn down does not reconnect.
	 */
	public boolean disconnected = false;
	/**
	 * These three codes, together with 3, 4, 5, 10, 11 and 12, end the run loop without a retry.
	 */
	private static int reasonServerDisconnect = 1;
	private static int reasonServerLogoff = 2;
	private static int reasonServerDenied = 7;
	/**
	 * Controls the connect loop in run; disconnectSession clears it unless soundRetry is set, and
	 * the retry paths set it again before looping.
	 */
	private boolean running;
	/**
	 * Read by the SocketException handler in run to decide between stopping and retrying; each
	 * loop pass starts with it false.
	 */
	boolean connecting;
	boolean licenceNegotiating = false;
	private String keymapPath = "keymaps/";
	private String locale = "en-us";
	/**
	 * Null after disconnectSession has released it, which is why run and the try methods test it
	 * before each use.
	 */
	public RdpContext session = null;
	/**
	 * Size remembered by the try methods and applied by resetSession when a pending reconnect is
	 * processed.
	 */
	private int lastWidth = 0;
	private int lastHeight = 0;

	public final void setFileFolder(String string) {
		System.out.println(new StringBuilder("File folder creating ").append(string).append("\r\n").toString());

		fileFolder = string;
	}

	public final String getFileFolder() {
		return fileFolder;
	}

	public final void setSharedFolder(String string) {

		sharedFolder = string;
	}

	/**
	 * Maps a reason code to text: 0 to 9 index disconnectReasons, 10 to 255 and negatives are
	 * unknown, 256 to 266 index licenseErrors and 4097 to 32766 are protocol errors.
	 */
	private static String getDisconnectReason(int i) {
		if (i < 0)
			return "Unknown reason";
		if (i < 10)
			return disconnectReasons[i];
		if (i < 256)
			return "Unknown reason";
		// For example 257 & 0xf is 1, giving "No license server available", and 266 & 0xf is 10,
		// the last entry.
		if (i < 256 + licenseErrors.length)
			return licenseErrors[i & 0xf];
		if (i > 4096 && i < 32767)
			return "Internal protocol error";
		return "Unknown reason";
	}

	/**
	 * Every invalid option path in run uses this to release the session before returning.
	 */
	private void abort() {
		disconnect();
	}

	/**
	 * Builds a session with no browser connection, as used by main; session.connection stays
	 * unset.
	 */
	public Rdesktop() {
		session = new RdpContext();
		session.desktop = this;
	}

	/**
	 * Binds the session to the given browser client, so disconnectSession and the non-native gate
	 * in run can close and dispose it.
	 */
	public Rdesktop(BrowserClient browserclient) {
		session = new RdpContext();
		session.desktop = this;
		session.connection = browserclient;
	}

	/**
	 * Command-line entry point; the last argument is the target host, optionally followed by
	 * ":port".
	 */
	public static void main(String[] strings) {
		Rdesktop rdesktop = new Rdesktop();
		rdesktop.run(strings);
	}

	/**
	 * Parses the options, prepares channels and keymap, then connects in a loop until the session
	 * ends, a fatal error occurs or the attempt limit is reached; it always finishes with
	 * closeChannels and disconnectSession unless it returns early.
	 */
	public final void run(String[] strings) {
		boolean printersEnabled = true;
		boolean sharedFolderEnabled = false;
		running = true;
		connecting = false;
		licenceNegotiating = false;
		locale = "en-gb";
		// Bits are ORed into this value by options: -p adds 8 and "-a remote" adds 8192, so a
		// password alone gives 51 | 8 = 59; the result goes to connect.
		int connectFlags = 51;
		String programName = "WebClient";
		String  javaversion = System.getProperty("java.specification.version");
		// Set by "-f l"; after parsing, a nonzero value takes 46 from the height.
		int reduceHeight = 0;
		StringBuffer stringbuffer = new StringBuffer();
		// Long options all return 0 from getopt; the switch below tells them apart by their index
		// in this array through getLongind.
		LongOpt optionSpecs[] = new LongOpt[15];
		optionSpecs[0] = new LongOpt("debug_key", 0, null, 0);
		optionSpecs[1] = new LongOpt("debug_hex", 0, null, 0);
		optionSpecs[2] = new LongOpt("no_paste_hack", 0, null, 0);
		optionSpecs[3] = new LongOpt("log4j_config", 1, stringbuffer, 0);
		optionSpecs[4] = new LongOpt("packet_tools", 0, null, 0);
		optionSpecs[5] = new LongOpt("quiet_alt", 0, stringbuffer, 0);
		optionSpecs[6] = new LongOpt("no_remap_hash", 0, null, 0);
		optionSpecs[7] = new LongOpt("no_encryption", 0, null, 0);
		optionSpecs[8] = new LongOpt("use_rdp4", 0, null, 0);
		optionSpecs[9] = new LongOpt("use_ssl", 0, null, 0);
		optionSpecs[10] = new LongOpt("enable_menu", 0, null, 0);
		optionSpecs[11] = new LongOpt("console", 0, null, 0);
		optionSpecs[12] = new LongOpt("load_licence", 0, null, 0);
		optionSpecs[13] = new LongOpt("save_licence", 0, null, 0);
		optionSpecs[14] = new LongOpt("persistent_caching", 0, null, 0);
		// In the short option string a letter followed by ":" needs an argument and "f::" takes an
		// optional one; an unknown option or a missing argument reaches the default case and
		// aborts.
		Getopt argparser = new Getopt("properJavaRDP", strings,
				"bc:d:f::g:k:l:m:n:p:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X:0:1:2:3:4:5:6:7:8:",
				optionSpecs);
		boolean fileTransferEnabled = true;
		boolean soundEnabled = true;
		String channelArg = "";
		int option;
		// Options are applied in the order given, so a later option of the same kind overwrites an
		// earlier one.
		while ((option = argparser.getopt()) != -1) {
			switch (option) {
			case 0:
				// Long options, by their index in optionSpecs
				switch (argparser.getLongind()) {
				case 0:
					session.options.debugKey = true;
					break;
				// These long options are accepted so the command line parses, but they change
				// nothing here.
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 10:
					break;
				case 7:
					session.options.encryptionEnabled = false;
					break;
				// use_rdp4 turns off virtual channels, so buildChannels adds none, and forces
				// 8-bit colour.
				case 8:
					session.options.virtualChannelsEnabled = false;
					session.options.setColorDepth(8, session);
					break;
				case 9:
					session.options.sslAuto = false;
					break;
				case 11:
					session.options.console = true;
					break;
				case 12:
					session.options.loadLicence = true;
					break;
				case 13:
					session.options.saveLicence = true;
					break;
				case 14:
					session.options.persistentCaching = true;
					break;
				default:
					abort();
					return;
				}
				break;
			// Only an exact, case-insensitive "yes" turns the temp-file mode on; any other value
			// turns it off.
			case '0':
				session.writeViaTempFile = argparser.getOptarg().equalsIgnoreCase("yes");
				if (session.writeViaTempFile)
					System.out.println("Write via temp file!");
				break;
			case '1':
				session.tempPath = argparser.getOptarg();
				break;
			case '2':
				session.clipboardEnabled = !argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			// Values 0 and -1, and anything that is not a number, keep the existing
			// session.timeout.
			case '3': {
				String timeoutArg = argparser.getOptarg();
				try {
					int timeoutValue;
					if ((timeoutValue = Integer.parseInt(timeoutArg)) != 0 && timeoutValue != -1)
						session.timeout = timeoutValue;
				} catch (Exception exception) {
				}
				break;
			}
			case '4':
				session.ie10Handling = argparser.getOptarg().equalsIgnoreCase("yes");
				if (session.ie10Handling)
					System.out.println("IE10+ handling activated");
				break;
			// Accepted with their arguments so they parse, but otherwise ignored.
			case '5':
			case '@':
			case 'D':
			case 'H':
			case 'J':
			case 'M':
			case 'O':
			case 'T':
			case 'Y':
				break;
			// The argument is Base64 of a UTF-8 printer list; any decoding or parsing failure
			// leaves pendingPrinters null, so addPrinters adds none from it.
			case '6': {
				String encoded = argparser.getOptarg();
				try {
					String decoded = new String(Base64Encoder.decode(encoded), "UTF-8");
					session.pendingPrinters = NSIOServer.parsePrinters(decoded);
				} catch (Exception exception) {
					session.pendingPrinters = null;
				}
				break;
			}
			// Each test is a substring search, so the flags can appear in any order with any
			// separator; "mem3blt=false,polyline=false" disables both and logs "Mem3blt,
			// polyline".
			case '7': {
				String orders = argparser.getOptarg();
				String disabled = "";
				if (orders.indexOf("glyphcache=false") >= 0) {
					session.options.glyphCacheEnabled = false;
					disabled = "Glyphcache";
				}
				if (orders.indexOf("mem3blt=false") >= 0) {
					session.options.mem3bltEnabled = false;
					disabled = disabled + (disabled.length() > 0 ? ", mem3blt" : "Mem3blt");
				}
				if (orders.indexOf("patblt=false") >= 0) {
					session.options.patBltEnabled = false;
					disabled = disabled + (disabled.length() > 0 ? ", patblt" : "Patblt");
				}
				if (orders.indexOf("polyline=false") >= 0) {
					session.options.polylineEnabled = false;
					disabled = disabled + (disabled.length() > 0 ? ", polyline" : "Polyline");
				}
				if (orders.indexOf("destblt=false") >= 0) {
					session.options.destBltEnabled = false;
					disabled = disabled + (disabled.length() > 0 ? ", destblt" : "Destblt");
				}
				if (orders.indexOf("offscreen=false") >= 0) {
					session.options.offscreenEnabled = false;
					disabled = disabled + (disabled.length() > 0 ? ", offscreen" : "Offscreen");
				}
				if (disabled.length() > 0)
					System.out.println(new StringBuilder("Diabled orders: ").append(disabled).toString());
				break;
			}
			case '8':
				session.displayChannelEnabled = !argparser.getOptarg().equalsIgnoreCase("no");
				break;
			case 'B': {
				// A value starting with "yes" requests compression. A value starting with "yes1"
				// also fixes the level from its last digit: "yes17" gives 7, "yes16" gives -1 and
				// "yes1" gives 1. A level already set is kept. A "yes1" value asks for native mode (the
				// page decodes the RDP updates), the only mode the non-native-client gate lets run.
				session.options.compressionRequested = argparser.getOptarg().toLowerCase().startsWith("yes");
				String compressionArg;
				// The "yes1" test is case-sensitive while compressionRequested is not, so "YES17"
				// requests compression without setting the level or native mode.
				if (session.options.compressionRequested
						&& (compressionArg = argparser.getOptarg()).startsWith("yes1")) {
					session.options.compressionLevelSet = true;
					session.options.nativeMode = true;
					// Only the last character chooses the level, so "yes10" or "yes1x" mark the
					// level as set and native mode on while leaving compressionLevel unchanged.
					if (compressionArg.endsWith("1")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 1;
					} else if (compressionArg.endsWith("2")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 2;
					} else if (compressionArg.endsWith("3")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 3;
					} else if (compressionArg.endsWith("4")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 4;
					} else if (compressionArg.endsWith("5")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 5;
					} else if (compressionArg.endsWith("6")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = -1;
					} else if (compressionArg.endsWith("7")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 7;
					} else if (compressionArg.endsWith("8")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 8;
					} else if (compressionArg.endsWith("9")) {
						if (session.compressionLevel == 0)
							session.compressionLevel = 9;
					}
				}
				break;
			}
			case 'C':
				channelArg = argparser.getOptarg();
				break;
			case 'E':
				session.ansiClipConversion = argparser.getOptarg();
				System.out.println(new StringBuilder("Clip conversation for ansi text set to: ")
						.append(session.ansiClipConversion).toString());
				break;
			case 'F':
				sharedFolderEnabled = argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'G':
				session.options.fastPathEnabled = argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'I':
				session.unicodeKeyboard = argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'K':
				session.mobileBrowser = argparser.getOptarg().equalsIgnoreCase("yes");
				System.out.println("Mobile browser");
				break;
			case 'L':
				session.options.logFileName = argparser.getOptarg();
				break;
			case 'N':
				session.options.handleNumLock = argparser.getOptarg().equalsIgnoreCase("yes");
				System.out.println(new StringBuilder("Handle numlock: ").append(session.options.handleNumLock).toString());
				break;
			case 'P':
				session.options.usePrimaryCache = argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'Q':
				session.idleMovements = !argparser.getOptarg().equalsIgnoreCase("no");
				if (!session.idleMovements)
					System.out.println("Idle movements disabled!");
				break;
			case 'R':
				session.rdpEnabled = true;
				break;
			case 'S':
				session.reconnectAllowed = !argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'V':
				session.options.verboseLog = argparser.getOptarg().equalsIgnoreCase("yes");
				break;
			// Only the first character counts; values starting with anything other than 0, 1 or 2
			// leave themeCode as it was.
			case 'W': {
				String theme = argparser.getOptarg();
				System.out.println(new StringBuilder("Theming: ").append(theme).toString());
				if (theme.startsWith("0"))
					session.options.themeCode = 175;
				else if (theme.startsWith("1"))
					session.options.themeCode = 167;
				else if (theme.startsWith("2"))
					session.options.themeCode = 166;
				break;
			}
			case 'X':
				printersEnabled = !argparser.getOptarg().equalsIgnoreCase("no");
				break;
			// "off" drops local sound; "remote" also drops it and sets the 8192 connect flag; any
			// other value keeps sound on.
			case 'a': {
				String soundMode;
				if ((soundMode = argparser.getOptarg()).equalsIgnoreCase("off"))
					soundEnabled = false;
				else if (soundMode.equalsIgnoreCase("remote"))
				{
					connectFlags |= 8192;
					soundEnabled = false;
				}
				break;
			}
			case 'b':
				session.options.bitmapCacheEnabled = false;
				break;
			case 'c':
				session.options.workDir = argparser.getOptarg();
				break;
			case 'd':
				session.options.domain = argparser.getOptarg();
				break;
			case 'e':
				session.options.console = argparser.getOptarg().equalsIgnoreCase("yes");
				if (session.options.console)
					System.out.println(">>>Console session!");
				else
					System.out.println(">>>Console session not wished!");
				break;
			// The size comes from the local screen, rounded down to even values, so 1366x767
			// becomes 1366x766; a later -g overrides it.
			case 'f': {
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				session.options.width = screenSize.width & ~0x1;
				session.options.height = screenSize.height & ~0x1;
				String fullscreenArg;
				// The argument is optional; only a value starting with 'l' is accepted, which asks
				// for the 46-pixel height reduction after parsing.
				if ((fullscreenArg = argparser.getOptarg()) != null) {
					if (fullscreenArg.charAt(0) == 'l') {
						reduceHeight = 1;
					} else {
						System.err.println(programName + ": Invalid fullscreen option '" + fullscreenArg + "'");
						abort();
						return;
					}
				}
				break;
			}
			case 'g': {
				String geometry;
				int separator;
				// Format: WIDTHxHEIGHT[;X1:Y1yX2:Y2:FLAGS:CODE]
				if ((separator = (geometry = argparser.getOptarg()).indexOf(";")) >= 0) {
					// For example, "1024x768;1920:1080y1920:1040:1:5" sets screen 1920x1080, avail
					// 1920x1040 and offsets 1 and 5 (as applyPageRefresh reads it). Errors in this part
					// are printed and skipped, and the size is still read.
					String monitorPart = geometry.substring(separator + 1);
					geometry = geometry.substring(0, separator);
					int yIndex;
					if ((yIndex = monitorPart.indexOf("y")) >= 0)
						try {
							String firstPart = monitorPart.substring(0, yIndex);
							String secondPart = monitorPart.substring(yIndex + 1);
							int colon;
							if ((colon = firstPart.indexOf(":")) >= 0) {
								session.options.screenWidth = Integer.parseInt(firstPart.substring(0, colon));
								session.options.screenHeight = Integer.parseInt(firstPart.substring(colon + 1));
							}
							int nextColon;
							if ((nextColon = secondPart.indexOf(":")) >= 0) {
								session.options.availWidth = Integer.parseInt(secondPart.substring(0, nextColon));
								secondPart = secondPart.substring(nextColon + 1);
								if ((nextColon = secondPart.indexOf(":")) >= 0) {
									session.options.availHeight =
											Integer.parseInt(secondPart.substring(0, nextColon));
									secondPart = secondPart.substring(nextColon + 1);
									if ((nextColon = secondPart.indexOf(":")) >= 0) {
										session.options.offsetX =
												Integer.parseInt(secondPart.substring(0, nextColon));
										session.options.offsetY =
												Integer.parseInt(secondPart.substring(nextColon + 1));
									}
								}
							}
						} catch (Exception exception) {
							exception.printStackTrace(System.out);
						}
				}
				// Without an "x" the whole option is rejected and run returns through abort.
				if ((separator = geometry.indexOf("x", 0)) == -1) {
					System.err.println
							(programName + ": Invalid geometry: " + geometry);
					abort();
					return;
				}
				// For example, "1281x721" gives 1280 by 720, which is also kept as the requested
				// size.
				session.options.width = Integer.parseInt(geometry.substring(0, separator)) & ~0x1;
				session.options.height = Integer.parseInt(geometry.substring(separator + 1)) & ~0x1;
				session.options.requestedWidth = session.options.width;
				session.options.requestedHeight = session.options.height;
				break;
			}
			case 'h':
				fileTransferEnabled = !argparser.getOptarg().equalsIgnoreCase("no");
				// The file transfer switch also drives session.fileTransferEnabled.
				session.fileTransferEnabled = fileTransferEnabled;
				break;
			case 'k': {
				String keyLayoutArg = argparser.getOptarg();
				// a layout name (en_us, en-us) or its hex id (409); -1 when neither
				Long layoutId = LangCodeMap.codeValues.get(keyLayoutArg.toLowerCase().replace('-', '_'));
				try {
					session.options.keyLayout = layoutId != null ? layoutId.longValue() : Long.parseLong(keyLayoutArg, 16);
				} catch (NumberFormatException e) {
					session.options.keyLayout = -1L;
				}
				if (session.options.keyLayout == -1L) {
					System.err.println(programName + ": Invalid key layout: " + keyLayoutArg);
					abort();
					return;
				}
				break;
			}
			// Only the first character is checked; valid levels are accepted and then ignored, any
			// other letter aborts the run.
			case 'l': {
				String debugLevel = argparser.getOptarg();
				switch (debugLevel.charAt(0)) {
				case 'W':
				case 'w':
				case 'd':
				case 'i':
				case 'e':
				case 'f':
				case 'D':
				case 'F':
				case 'I':
				case 'E':
					break;
				default:
					System.err.println(programName + ": Invalid debug level: " + debugLevel.charAt(0));
					abort();
					return;
				}
				break;
			}
			// Anything after the first colon is dropped, so "de-de:extra" gives "de-de".
			case 'm': {
				locale = argparser.getOptarg();
				int colon;
				if ((colon = locale.indexOf(":")) >= 0)
					locale = locale.substring(0, colon);
				break;
			}
			case 'n':
				session.options.hostname = argparser.getOptarg();
				break;
			case 'o': {
				int colorDepth;
				// Depths below 15 are raised to 15, so "8" gives 15 here; only use_rdp4 sets 8-bit
				// colour.
				if ((colorDepth = Integer.parseInt(argparser.getOptarg())) < 15)
					colorDepth = 15;
				session.options.setColorDepth(colorDepth, session);
				break;
			}
			case 'p': {
				String password = argparser.getOptarg();
				// "%sep:" stands for a space
				while (password.indexOf("%sep:") >= 0) {
					int sepIndex;
					if ((sepIndex = password.indexOf("%sep:")) >= 0)
						password = password.substring(0, sepIndex) + " "
								+ password.substring(sepIndex + 5);
				}
				session.options.password = password;
				connectFlags |= 8;
				break;
			}
			case 'r':
				session.options.redirectFlags = argparser.getOptarg();
				break;
			case 's':
				session.options.shell = argparser.getOptarg();
				break;
			case 't': {
				String portArg = argparser.getOptarg();

				try {
					session.options.port = Integer.parseInt(portArg);
				} catch (NumberFormatException numberformatexception) {
					System.err.println(programName + ": Invalid port number: " + portArg);
					abort();
					return;
				}
				break;
			}
			case 'u': {
				String user = argparser.getOptarg();
				// "%sep:" stands for a space
				while (user.indexOf("%sep:") >= 0) {
					int sepIndex;
					if ((sepIndex = user.indexOf("%sep:")) >= 0)
						user = user.substring(0, sepIndex) + " " + user.substring(sepIndex + 5);
				}
				session.options.user = user;
				break;
			}
			case 'z':
				session.options.clipboardSupport = !argparser.getOptarg().equalsIgnoreCase("no");
				break;
			// Reached for '?' from getopt and for any letter in the option string without a case,
			// such as 'A' or 'x'.
			default:
				abort();
				return;
			}
		}
		// Automatic TLS stays on only if the server-wide setting allows it; use_ssl already turned
		// it off.
		if (session.options.sslAuto)
			session.options.sslAuto = NSIOServer.rdpSslEnabled;
		// Finds the folder holding the jar through the dummy.txt resource; a nofile.bin there
		// disables file transfer, and any failure, such as running outside a jar, leaves it
		// enabled.
		if (fileTransferEnabled) {
			try {
				String  savedEncoding = System.getProperty("file.encoding");
				// file.encoding is set to UTF-8 around the lookup and restored afterwards.
				System.setProperty("file.encoding", "UTF-8");
				String  jarPath = getClass().getClassLoader()
						.getResource("dummy.txt").getFile();
				jarPath = URLDecoder.decode(jarPath, "UTF-8");

				System.setProperty("file.encoding", savedEncoding);
				// A jar resource path looks like "file:/opt/app/x.jar!/dummy.txt"; cutting the
				// first five characters and everything from the last "!" leaves "/opt/app/x.jar".
				jarPath = jarPath.substring(5, jarPath.lastIndexOf("!"));
				jarPath = new File(jarPath).getParent().toString();
				// A "nofile.bin" next to the jar turns file transfer off
				if (new File
						(jarPath + System.getProperty("file.separator") + "nofile.bin").exists()) {
					fileTransferEnabled = false;
					session.fileTransferEnabled = false;
				}
			} catch (Exception exception) {
			}
		}
		// Applied after all options so it works on the final height, for example 768 becomes 722.
		if (reduceHeight != 0)
			session.options.height -= 46;
		String  host = null;
		// The last argument is "host" or "host:port", so "srv:3390" gives host srv and port 3390;
		// with no arguments the index fails, the catch swallows it, and the length check below
		// aborts.
		try {
			int colon;
			if ((colon = strings[strings.length - 1].indexOf(":", 0)) == -1)
				host = strings[strings.length - 1];
			else {
				host = strings[strings.length - 1].substring(0, colon);
				try {
					session.options.port =
							Integer.parseInt(strings[strings.length - 1].substring(colon + 1));
				} catch (NumberFormatException numberformatexception) {
					// a bad port keeps the port so far, and the host still goes through the server list
				}
			}
			session.options.host = host;
			// A list of one character or less means no restriction; otherwise a host not in the
			// list is replaced by the server's default host and port.
			if (NSIOServer.rdpList.length() > 1) {
				// whole entries only: "b;" must not match the entry "ab;"
				if ((";" + NSIOServer.rdpList).indexOf(";" + host + ":" + session.options.port
						+ ";") >= 0)
					;
				else if ((";" + NSIOServer.rdpList).indexOf(";" + host + ";") >= 0)
					;
				else {
					// For example with the list "a:3389;b;", host "b" on any port or "a" on 3389
					// is kept, while "c" is redirected; the last entry needs a trailing ";" to
					// match.
					host = NSIOServer.rdpHost;
					session.options.host = host;
					session.options.port = NSIOServer.rdpPort;
				}
			}
		} catch (Exception exception) {
		}
		// Checked after the host parse so an empty argument array aborts instead of connecting.
		if (strings.length == 0) {
			abort();
			return;
		}
		String  osName;
		// Records the local OS family in the static ModeFlags, shared by all sessions in this JVM.
		if ((osName = System.getProperty("os.name")).equals("Windows 2000")
				|| osName.equals("Windows XP"))
			session.options.legacyWindows = true;
		if (osName.startsWith("Linux"))
			ModeFlags.osMajorType = ModeFlags.osLinux;
		else if (osName.startsWith("Windows"))
			ModeFlags.osMajorType = ModeFlags.osWindows;
		else if (osName.startsWith("Mac"))
			ModeFlags.osMajorType = ModeFlags.osMac;
		// The callback is created before the channels because buildChannels receives it, and it
		// later gets the keymap and the order handler.
		ConnectionCallback connectioncallback =
				new DefaultConnectionCallback(session);
		// First call, with no table and no order handler, so all channels are created;
		// RdpOrderHandler receives the table through its constructor below.
		ChannelTable channeltable = buildChannels(null, session, javaversion,
				channelArg, sharedFolderEnabled, fileTransferEnabled, soundEnabled, connectioncallback, null,
				printersEnabled);

		SessionInitializer sessioninitializer = new SessionInitializer(session);
		sessioninitializer.prepare(session);
		// Whatever -m gave, the keymap is loaded as "unicode": first as a classpath resource, then
		// by file path when the resource is missing.
		locale = "unicode";
		KeymapLoader keymaploader = null;
		try {
			InputStream keymapStream;

			if ((keymapStream =
					Rdesktop.class.getResourceAsStream("/" + keymapPath + locale)) == null)
				keymaploader = new KeymapLoader(keymapPath + locale, session);
			else
				keymaploader = new KeymapLoader(keymapStream, session);
			if (keymapStream != null)
				keymapStream.close();
			// A keyboard layout detected while loading the keymap takes priority over -k.
			if (session.options.autoKeyLayout > 0L) {
				session.options.keyLayout = session.options.autoKeyLayout;
				System.out.println("Use auto keyboard " + session.options.autoKeyLayoutName
						+ " settings and direct scancodes for layout: "
						+ Long.toHexString(session.options.keyLayout));
			}
		} catch (Exception exception) {
			// A keymap failure tears the session down through disconnect, which leaves session
			// null.
			disconnect();
		}
		if (keymaploader != null)
			connectioncallback.setKeymap(keymaploader);
		// Single-element arrays act as out parameters that waitForStatus fills with the end state
		// and reason code.
		boolean[] terminatedFlag = new boolean[1];
		int[] reasonCode = new int[1];
		RdpOrderHandler ordertable = new RdpOrderHandler(channeltable, session);
		session.orderHandler = ordertable;
		ordertable.setCallback(connectioncallback);
		connectioncallback.setOrderHandler(ordertable);
		if (session.unicodeKeyboard)
			System.out.println("Unicode enabled");
		else
			System.out.println("Unicode disabled");
		session.connectAttempts = 0;
		// Compression is turned off along with encryption, both the preferred and the active
		// setting.
		if (!session.options.encryptionEnabled) {
			session.options.compressionPreferred = false;
			session.options.compressionActive = false;
		}
		// With non-native clients disabled, run stops here and closes the browser connection
		// unless a "yes1" compression option set the level and the connection is neither an
		// RdpClient nor a request on the flashsocket path.
		if (NSIOServer.disableNonNativeClients) {
			boolean allowedClient = false;
			if (session.options.compressionLevelSet) {
				if (session.connection != null
						&& session.connection instanceof RdpClient)
					allowedClient = true;
				if (!allowedClient && session.connection != null
						&& session.connection.getChannelContext() != null
						&& session.connection.getChannelContext().getChannel() != null
						&& session.connection.getChannelContext().getChannel().getAttachment() != null) {
					Object attachment;
					if ((attachment = session.connection.getChannelContext().getChannel()
							.getAttachment()) instanceof HttpRequest) {
						String  uri;
						if ((uri = ((HttpRequest) attachment).getUri())
								.contains(WebSocketServerHandler.flashsocketPath))
							allowedClient = true;
					}
				}
			}
			// The connection is closed, its listener removed and then disposed; disconnected is
			// set first so no later teardown repeats this.
			if (!session.options.compressionLevelSet || allowedClient) {
				running = false;
				if (session.connection != null) {
					disconnected = true;
					try {
						session.connection.close();
						session.connection.setListener((ConnectionListener) null);
						session.connection.dispose();
					} catch (Exception exception) {
					}
				}
				return;
			}
		}
		// Each pass is one connect attempt; the catch blocks decide whether to retry, and a retry
		// ends with the channel table rebuilt for the next pass.
		while (running) {
			connecting = false;
			session.bitmapSent = false;
			licenceNegotiating = false;
			// shutdown is reset under the session lock, the same lock disconnectSession and the
			// try methods use.
			synchronized (session) {
				session.shutdown = false;
			}

			try {
				// Each attempt starts from the preferred compression setting and with no pending
				// reconnect or redirect request on the RDP client.
				session.options.compressionActive = session.options.compressionPreferred;
				session.rdpClient.reconnectRequested = false;
				session.rdpClient.redirectRequested = false;
			} catch (Exception exception) {
				System.out.println("Setting error in main: " + exception.getMessage());
			}
			// session.connectAttempts starts at 0 and is bumped before each
			// try, so at most six connects are made unless tryReconnectAt or tryReconnectWithHost
			// resets it.
			if (session == null || session.connectAttempts > 5)
				break;
			session.connectAttempts++;
			System.out.println(new StringBuilder("Connecting to ").append(host).append(":").append(session.options.port).append(" ...").toString());
			// The name is replaced before the address lookup; the replaced value also stays for
			// later attempts.
			if (host.equalsIgnoreCase("localhost"))
				host = "127.0.0.1";

			try {
				// connect uses the user, domain, password, shell and work folder from the options,
				// which the try methods and resetSession may have changed since the last pass.
				ordertable.connect
						(session.options.user, InetAddress.getByName(host), connectFlags,
								session.options.domain, session.options.password,
								session.options.shell, session.options.workDir);
				// connect can end in a teardown that clears running; in that case the waiting and
				// retry logic is skipped.
				if (running) {
					System.out.println("Connection successful");
					try {
						session.sender.wakeAll();
					} catch (Exception exception) {
					}
					// resized is what isConnected reports; every failure path sets it back to
					// false.
					session.resized = true;
					// Blocks until the session ends, then terminatedFlag and reasonCode say how it
					// ended.
					ordertable.waitForStatus(terminatedFlag, reasonCode);
					// soundError set by the sound channel during the wait: soundRetry
					// makes the next disconnectSession call skip teardown, the channels are cycled
					// twice with a pause, and the loop connects again.
					if (session.soundError) {
						System.out.println("Sound error, reconnect!");
						session.soundError = false;
						soundRetry = true;
						resetChannels(channeltable);
						try {
							Thread.sleep(500L);
						} catch (InterruptedException interruptedexception) {
						}
						resetChannels(channeltable);
						buildChannels
								(channeltable, session, javaversion, channelArg, sharedFolderEnabled,
										fileTransferEnabled, soundEnabled, connectioncallback, ordertable,
										printersEnabled);
						continue;
					}
					// A terminated session ends the run; disconnectSession clears running so the
					// loop stops after this pass.
					if (terminatedFlag[0]) {
						closeChannels(channeltable);
						disconnectSession(ordertable);
					} else if (reasonCode[0] == 3 || reasonCode[0] == 4
							|| reasonCode[0] == 5
							|| reasonCode[0] == 10 || reasonCode[0] == 11
							|| reasonCode[0] == 12
							|| reasonCode[0] == reasonServerDisconnect
							|| reasonCode[0] == reasonServerLogoff
							|| reasonCode[0] == reasonServerDenied) {
						// Codes 11 and 12 have their own messages; the rest are looked up in
						// getDisconnectReason, and all of them end the run without a retry.
						if (reasonCode[0] == 11)
							System.out.println("Connection closing: win7 disconnect");
						else if (reasonCode[0] == 12)
							System.out.println("Connection closing: win12 logoff");
						else
							System.out.println
									(new StringBuilder("Connection closing: ").append(getDisconnectReason(reasonCode[0])).toString());
						closeChannels(channeltable);
						disconnectSession(ordertable);
					} else if (reasonCode[0] >= 2) {
						// Any other code of 2 or more, such as 6 or 8, is treated as a dropped
						// link: the handler is disconnected and the loop retries unless a teardown
						// already happened.
						String  reason = getDisconnectReason(reasonCode[0]);
						session.resized = false;
						System.out.println
								(new StringBuilder("Connection terminated: ").append(reason).toString());
						try {
							// If this disconnect fails, the channels are reset and the loop waits
							// 2 seconds unless a reconnect is pending.
							ordertable.disconnect(true);
						} catch (Exception exception) {
							resetChannels(channeltable);
							if (session == null)
								break;
							if (!session.reconnectPending) {
								try {
									Thread.sleep(2000L);
								} catch (InterruptedException interruptedexception) {
								}
							}
						}
						resetChannels(channeltable);
						// Without a pending reconnect the retry waits 2 seconds; with one it waits
						// 500 ms and then applies the remembered size.
						if (!disconnected) {
							if (session == null) {
								closeChannels(channeltable);
								break;
							}
							if (!session.reconnectPending) {
								try {
									Thread.sleep(2000L);
								} catch (InterruptedException interruptedexception) {
								}
							} else {
								try {
									Thread.sleep(500L);
								} catch (InterruptedException interruptedexception) {
								}
								// Tested on the volatile instance flag, so a size already applied
								// by resetSession is not applied again.
								if (reconnectPending)
									resetSession(lastWidth, lastHeight, session);
							}
							System.out.println("Retrying connection... 1");
							running = true;
							if (session == null) {
								closeChannels(channeltable);
								break;
							}
							// Clearing the session flag here and the instance flag in resetSession
							// means the next end of session is judged afresh.
							session.reconnectPending = false;
							try {
								resetChannels(channeltable);
							} catch (Exception exception) {
							}
							// A rebuild only resets the existing channels and hands the table to
							// the order handler; no channel is created again.
							buildChannels
									(channeltable, session, javaversion, channelArg, sharedFolderEnabled,
											fileTransferEnabled, soundEnabled, connectioncallback, ordertable,
											printersEnabled);
							continue;
						}
					} else if (session != null && session.reconnectPending) {
						// Reached for codes 0 and below when a try method asked for the reconnect;
						// without that request the run ends below.
						resetChannels(channeltable);
						try {
							Thread.sleep(500L);
						} catch (InterruptedException interruptedexception) {
						}
						if (reconnectPending) {
							resetSession(lastWidth, lastHeight, session);
							System.out.println("\r\n\r\nRetrying connection... 2");
							running = true;
							if (session == null) {
								closeChannels(channeltable);
								break;
							}
							session.reconnectPending = false;
							try {
								resetChannels(channeltable);
							} catch (Exception exception) {
							}
							buildChannels
									(channeltable, session, javaversion, channelArg, sharedFolderEnabled,
											fileTransferEnabled, soundEnabled, connectioncallback, ordertable,
											printersEnabled);
							continue;
						}
					}
					// Every path through the status handling that did not continue ends the loop
					// here.
					running = false;
				}
			} catch (ConnectionLostException connectionlostexception) {
				// A lost connection always leads to a retry unless disconnected is set or session
				// has become null; the waits are 100 ms either way.
				session.resized = false;
				try {
					ordertable.disconnect(true);
				} catch (Exception exception) {
					if (session == null) {
						closeChannels(channeltable);
						break;
					}
					if (!session.reconnectPending) {
						resetChannels(channeltable);
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException interruptedexception) {
						}
					}
				}
				resetChannels(channeltable);
				// continue re-tests running, which disconnectSession cleared when it set
				// disconnected, so the loop ends.
				if (disconnected)
					continue;
				if (session == null) {
					closeChannels(channeltable);
					break;
				}
				if (!session.reconnectPending) {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException interruptedexception) {
					}
				} else {
					try {
						Thread.sleep(100L);
					} catch (InterruptedException interruptedexception) {
					}
					if (reconnectPending)
						resetSession(lastWidth, lastHeight, session);
				}
				System.out.println("Retrying connection... 3");
				running = true;
				if (session == null) {
					closeChannels(channeltable);
					break;
				}
				session.reconnectPending = false;
				try {
					resetChannels(channeltable);
				} catch (Exception exception) {
				}
				buildChannels
						(channeltable, session, javaversion, channelArg, sharedFolderEnabled, fileTransferEnabled,
								soundEnabled, connectioncallback, ordertable, printersEnabled);
			} catch (UnknownHostException unknownhostexception) {
				// An unknown host cannot succeed on retry, so the run stops and handleError tears
				// the session down.
				running = false;
				session.resized = false;
				handleError(unknownhostexception, ordertable, connectioncallback, true);
			} catch (SocketException socketexception) {
				// Outside a pending reconnect and outside the connecting phase, a socket error
				// ends the loop at once, and the code after the loop does the teardown.
				if (!reconnectPending && !session.reconnectPending
						&& !session.desktop.connecting) {
					System.out.println(new StringBuilder(socketexception.getClass().getName()).append(" ").append(socketexception.getMessage()).toString());
					break;
				}
				session.resized = false;
				// The handler is disconnected only while its socket is still open; a closed socket
				// goes straight to the retry wait.
				if (ordertable.isSocketOpen()) {
					System.out.println(new StringBuilder(socketexception.getClass().getName()).append(" ").append(socketexception.getMessage()).toString());
					session.resized = false;
					try {
						ordertable.disconnect(true);
					} catch (Exception exception) {
						resetChannels(channeltable);
						if (session == null) {
							closeChannels(channeltable);
							break;
						}
						if (!session.reconnectPending) {
							try {
								Thread.sleep(2000L);
							} catch (InterruptedException interruptedexception) {
							}
						}
					}
				}
				resetChannels(channeltable);
				if (disconnected)
					continue;
				if (session == null) {
					closeChannels(channeltable);
					break;
				}
				if (!session.reconnectPending) {
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException interruptedexception) {
					}
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException interruptedexception) {
					}
					if (reconnectPending)
						resetSession(lastWidth, lastHeight, session);
				}
				System.out.println("Retrying connection... 4");
				running = true;
				if (session == null) {
					closeChannels(channeltable);
					break;
				}
				session.reconnectPending = false;
				try {
					resetChannels(channeltable);
				} catch (Exception exception) {
				}
				buildChannels
						(channeltable, session, javaversion, channelArg, sharedFolderEnabled, fileTransferEnabled,
								soundEnabled, connectioncallback, ordertable, printersEnabled);
			} catch (ChannelException channelexception) {
				// A channel failure ends the run unless licence negotiation was in progress, in
				// which case the loop retries like a dropped connection.
				session.resized = false;
				String  exceptionName = channelexception.getClass().getName();
				String  exceptionMessage = channelexception.getMessage();
				System.out.println(new StringBuilder(exceptionName).append(": ").append(exceptionMessage).toString());
				if (!licenceNegotiating) {
					String[] licenceMessages = {
							"The terminal server reset connection before licence negotiation completed.", "Possible cause: terminal server could not connect to licence server.",
							"Retry?"};
					closeChannels(channeltable);
					disconnectSession(ordertable);
				} else {
					try {
						ordertable.disconnect(true);
					} catch (Exception exception) {
						if (session == null) {
							closeChannels(channeltable);
							break;
						}
						if (!session.reconnectPending) {
							resetChannels(channeltable);
							try {
								Thread.sleep(2000L);
							} catch (InterruptedException interruptedexception) {
							}
						}
					}
					resetChannels(channeltable);
					if (disconnected)
						continue;
					if (session == null) {
						closeChannels(channeltable);
						break;
					}
					if (!session.reconnectPending) {
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException interruptedexception) {
						}
					} else {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException interruptedexception) {
						}
						if (reconnectPending)
							resetSession(lastWidth, lastHeight, session);
					}
					System.out.println("Retrying connection... 6");
					running = true;
					if (session == null) {
						closeChannels(channeltable);
						break;
					}
					session.reconnectPending = false;
					try {
						resetChannels(channeltable);
					} catch (Exception exception) {
					}
					buildChannels
							(channeltable, session, javaversion, channelArg, sharedFolderEnabled,
									fileTransferEnabled, soundEnabled, connectioncallback, ordertable,
									printersEnabled);
				}
			} catch (Exception exception) {
				// Any other failure is retried with longer waits: 4 seconds normally, 1.5 seconds
				// when a reconnect is pending.
				if (session == null)
					break;
				session.resized = false;
				System.out.println(new StringBuilder(exception.getClass().getName()).append(" ").append(exception.getMessage()).toString());
				try {
					ordertable.disconnect(true);
				} catch (Exception disconnectException) {
					if (session == null) {
						closeChannels(channeltable);
						break;
					}
					if (!session.reconnectPending) {
						resetChannels(channeltable);
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException interruptedexception) {
						}
					}
				}
				resetChannels(channeltable);
				if (disconnected)
					continue;
				if (session == null) {
					closeChannels(channeltable);
					break;
				}
				if (!session.reconnectPending) {
					try {
						Thread.sleep(4000L);
					} catch (InterruptedException interruptedexception) {
					}
				} else {
					try {
						Thread.sleep(1500L);
					} catch (InterruptedException interruptedexception) {
					}
					if (reconnectPending)
						resetSession(lastWidth, lastHeight, session);
				}
				System.out.println("Retrying connection... 7");
				running = true;
				if (session == null) {
					closeChannels(channeltable);
					break;
				}
				session.reconnectPending = false;
				try {
					resetChannels(channeltable);
				} catch (Exception startException) {
				}
				buildChannels
						(channeltable, session, javaversion, channelArg, sharedFolderEnabled, fileTransferEnabled,
								soundEnabled, connectioncallback, ordertable, printersEnabled);
			}
		}
		// connectAttempts above 5 means the loop stopped on the attempt limit rather than on a
		// teardown.
		if (session != null && session.connectAttempts > 5)
			System.out.println("Error retries exceeded!");
		// The final teardown; disconnectSession does nothing when disconnected is already set,
		// apart from consuming a pending soundRetry.
		closeChannels(channeltable);
		disconnectSession(ordertable);
	}

	/**
	 * Tears down the current session through its order handler; session must still be set here.
	 */
	@Override
	public final void disconnect() {
		disconnectSession(session.orderHandler);
	}

	/**
	 * Synchronized so teardowns from run and from other threads do not overlap; after the first
	 * full teardown, disconnected stays set and later calls only clear the flags.
	 */
	public final synchronized void disconnectSession(OrderProcessor orderprocessor) {
		licenceNegotiating = false;
		// A pending sound retry consumes this call: running and the session are left as they are.
		if (soundRetry)
			soundRetry = false;
		else {
			running = false;
			// The helper message and key sequence go out before the order handler is disconnected,
			// while the connection can still carry them.
			if (!disconnected) {
				disconnected = true;
				// The helper channel, once ready, is told "Byes" before the key sequence is sent,
				// and both happen only when clipboardEnabled is set.
				if (session.clipboardEnabled) {
					if (session.helperChannel != null && session.helperReady)
						try {
							session.helperChannel.sendMessage("Byes", null);
						} catch (Exception exception) {
						}
					// Press and release Ctrl+Shift+Alt+Insert
					try {
						session.inputSender.sendKey(29, 1);
						session.inputSender.sendKey(42, 1);
						session.inputSender.sendKey(56, 1);
						session.inputSender.sendKey(82, 1);
						session.inputSender.sendKey(82, 0);
						session.inputSender.sendKey(56, 0);
						session.inputSender.sendKey(42, 0);
						session.inputSender.sendKey(29, 0);
					} catch (Exception exception) {
					}
				}
				// session.shutdown is reset under the session lock before the handler disconnects.
				if (session != null) {
					try {
						synchronized (session) {
							session.shutdown = false;
						}
					} catch (Exception exception) {
					}
				}
				// disconnect(false) is used here, while run's retry paths use disconnect(true);
				// any failure is ignored so the rest of the teardown still runs.
				if (orderprocessor != null)
					try {
						orderprocessor.disconnect(false);
					} catch (Exception exception) {
					}
				session.resized = false;
				try {
					session.sender.close();
				} catch (Exception exception) {
				}
				// The listener is removed before dispose so no further events reach this client.
				if (session.connection != null) {
					// the browser connection stays open for SessionLauncher's W.disconn
					session.connection.setListener((ConnectionListener) null);
					session.connection.dispose();
				}
				System.out.println("Disconnected ... exit");
				// After release the field is null; run, the try methods and tryRedirect check for
				// that.
				session.release();
				session = null;
			}
		}
	}

	/**
	 * Logs the exception class and message, then tears the session down; the last parameter is not
	 * read.
	 */
	public final void handleError
			(Exception exception, OrderProcessor orderprocessor, ConnectionCallback connectioncallback,
			 boolean unused) {
		try {
			String  exceptionName = exception.getClass().getName();
			String  exceptionMessage = exception.getMessage();
			System.out.println(new StringBuilder(exceptionName).append(": ").append(exceptionMessage).toString());
		} catch (Exception reportException) {
			System.out.println
					(new StringBuilder("Exception in Rdesktop.error: ").append(reportException.getClass().getName()).append(": ").append(reportException.getMessage()).toString());
		}
		disconnectSession(orderprocessor);
	}

	/**
	 * Calls disconnect on every channel for the final teardown; each failure is ignored so one
	 * channel cannot keep the others open.
	 */
	private static void closeChannels(ChannelTable channeltable) {
		if (channeltable == null)
			return;
		try {
			int count = channeltable.getChannelCount();
			for (int index = 0; index < count; index++) {
				try {
					channeltable.channels[index].disconnect();
				} catch (Exception exception) {
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Calls close on every channel between connect attempts, so the same channel objects can be
	 * used again after buildChannels hands the table back.
	 */
	private static void resetChannels(ChannelTable channeltable) {
		if (channeltable == null)
			return;
		try {
			int count = channeltable.getChannelCount();
			for (int index = 0; index < count; index++) {
				try {
					channeltable.channels[index].close();
				} catch (Exception exception) {
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Asks the running connection to drop and reconnect at the given size. The request is refused
	 * when there is no session or the socket is closed. It is also refused when the display
	 * channel is up (dynamicDimensions), or when shadowState is above 0 (shadowed) and the size differs; force lifts these last two
	 * checks. Returns true once the disconnect has been requested.
	 */
	public final boolean tryReconnectAt(int width, int height, boolean force, int reconnectCode) {
		if (session == null)
			return false;


		if (session.shadowState > 0 && (session.options.width != width || session.options.height != height) && !force)
			return false;
		if (session.dynamicDimensions && !force)
			return false;
		try {
			if (!session.orderHandler.isSocketOpen())
				return false;
			// The sender is marked as resizing before the connection drops; if that fails the
			// request is refused and nothing else changes.
			session.sender.setResizing(true);
		} catch (Exception exception) {
			return false;
		}
		// The helper channel is told "Ryes" only when it is ready; tryReconnectWithHost sends no
		// such message.
		if (session.helperChannel != null && session.helperReady) {
			try {
				session.helperChannel.sendMessage("Ryes", null);
			} catch (Exception exception) {
			}
		}
		// The attempt count restarts so a requested reconnect never hits the six-attempt limit
		// from earlier failures.
		session.connectAttempts = 0;
		lastWidth = width;
		lastHeight = height;
		session.options.reconnectCode = reconnectCode;
		// Both flags are set before the disconnect, so run's loop sees the request when the
		// session ends and applies lastWidth and lastHeight.
		session.reconnectPending = true;
		reconnectPending = true;
		try {
			// The disconnect runs under the session lock, the same lock run and disconnectSession
			// use for the shutdown flag.
			synchronized (session) {
				session.shutdown = false;
				session.orderHandler.disconnect(false);
			}
		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * Sends a new monitor layout over the display channel instead of reconnecting. This only
	 * happens when shadowState is 0 or less, the display channel announced its caps (dynamicDimensions).
	 * The size is remembered only if the layout was sent.
	 */
	public final void tryRedirect(int width, int height, int layoutFlags) {
		if (session == null || session.shadowState > 0 || !session.dynamicDimensions || session.displayChannel == null)
			return;
		try {
			// displayChannel is cast to DisplayChannel; the size is remembered only when
			// sendMonitorLayout returns true, and failures are ignored.
			if (((DisplayChannel) session.displayChannel).sendMonitorLayout(width, height, session, layoutFlags)) {
				lastWidth = width;
				lastHeight = height;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Same as tryReconnectAt, but also stores the redirect target and user for the next connect.
	 * There is no force parameter, so sessions with the display channel up and size changes with shadowState above 0 are
	 * always refused.
	 */
	public final boolean tryReconnectWithHost
			(int width, int height, boolean force, String redirectHost, int reconnectFlags, String redirectUser,
			 int reconnectCode) {
		if (session == null)
			return false;


		if (session.shadowState > 0 && (session.options.width != width || session.options.height != height))
			return false;
		if (session.dynamicDimensions)
			return false;
		try {
			if (!session.orderHandler.isSocketOpen())
				return false;
			session.sender.setResizing(true);
		} catch (Exception exception) {
			return false;
		}
		// The redirect target, user, flags and code go into the options, which the next connect
		// attempt in run reads.
		session.options.reconnectFlags = reconnectFlags;
		session.options.reconnectCode = reconnectCode;
		session.options.redirectHost = redirectHost;
		session.options.redirectUser = redirectUser;
		session.connectAttempts = 0;
		lastWidth = width;
		lastHeight = height;
		// From here on this works as in tryReconnectAt: both flags are set and the handler
		// disconnects under the session lock.
		session.reconnectPending = true;
		reconnectPending = true;
		try {
			synchronized (session) {
				session.shutdown = false;
				session.orderHandler.disconnect(false);
			}
		} catch (Exception exception) {
		}
		return true;
	}

	/**
	 * Sends a layout that also names a redirect target over the display channel, under the same
	 * conditions as tryRedirect; the size is kept only when the send returns true.
	 */
	public final void tryRedirectWithHost
			(int width, int height, String redirectHost, int reconnectFlags, String redirectUser, int reconnectCode) {
		if (session == null || session.shadowState > 0 || !session.dynamicDimensions || session.displayChannel == null)
			return;
		try {


			if (((DisplayChannel) session.displayChannel).sendMonitorLayoutNamed(width, height, session, redirectHost, reconnectFlags, redirectUser, reconnectCode)) {
				lastWidth = width;
				lastHeight = height;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Applies the remembered size through OrderProcessor.applyResize; the instance flag is cleared
	 * even when that fails, so the size is tried only once.
	 */
	private void resetSession(int width, int height, RdpContext session) {
		try {
			OrderProcessor.applyResize(width, height, session, true);
		} catch (Exception exception) {
		}
		reconnectPending = false;
	}

	/**
	 * resized is true from a successful connect until a failure or teardown clears it.
	 */
	@Override
	public final boolean isConnected() {
		return session.resized;
	}

	@Override
	public final void flushOutput() {
		session.sender.requestRefresh();
	}

	@Override
	public final void sendEvent(int i) {
		session.sender.wakeAll();
	}

	@Override
	public final void sendText(String string) {
		session.sender.sendScript(string, false);
	}

	/**
	 * Registers a channel under its name or replaces an existing channel of the same name in
	 * place; a null table does nothing.
	 */
	private void addChannel(ChannelTable table, BaseChannel component, RdpContext session) {
		if (table == null)
			return;
		String  name = component.getName();
		int found = -1;
		if (table != null) {
			int count = table.getChannelCount();
			for (int index = 0; index < count; index++) {
				if (table.channels[index].getName().equals(name)) {
					found = index;
					break;
				}
			}
		}
		if (found < 0) {
			try {
				// Registration failures are ignored, so the channel is then missing from the
				// table.
				table.register(component, session);
			} catch (Exception exception) {
			}
		} else if (table != null && component != null) {
			// Replace the existing channel of the same name, keeping its MCS channel id
			int index = found;
			// For example a new "rdpdr" channel replacing an old one takes over the old MCS id and
			// index, so the id the server knows stays valid.
			component.setMcsChannelId(table.channels[index].getMcsChannelId());
			table.channels[index] = component;
		}
	}

	/**
	 * On the first call (channeltable null) this creates the table and adds clipboard, sound,
	 * device, drdynvc and jwts channels in that order. On later calls it only runs resetChannels
	 * on the existing table and hands it to ordertable. No channel is added again.
	 */
	private ChannelTable buildChannels
			(ChannelTable channeltable, RdpContext session, String javaVersion, String channelArg,
			 boolean sharedFolderEnabled, boolean fileTransferEnabled, boolean soundEnabled,
			 ConnectionCallback connectioncallback, RdpOrderHandler ordertable, boolean printersEnabled) {
		// With an existing table only the reset and handover below run, as every add checks for a
		// null channeltable.
		ChannelTable table;
		if (channeltable != null) {
			resetChannels(channeltable);
			table = channeltable;
		} else {
			table = new ChannelTable(session);
		}
		if (session.options.virtualChannelsEnabled) {
			// The clipboard needs clipboard support and a Java version other than 1.0 or 1.1.
			if (session.options.clipboardSupport && !javaVersion.startsWith("1.0")
					&& !javaVersion.startsWith("1.1") && channeltable == null) {
				System.out.println("CLIPBOARD USED!");
				addChannel(table,
						new ClipboardChannel(session, channelArg), session);
			}


			// A sound channel is always added on the first call; with sound off it is built with
			// the extra true argument.
			if (soundEnabled) {
				if (channeltable == null) {
					System.out.println("SOUND USED!");
					addChannel(table, new SoundChannel(session), session);
				}
			} else if (channeltable == null) {
				addChannel(table, new SoundChannel(session, true), session);
			}

			// With a usable file folder the device channel holds printers first, then the "Shared"
			// folder if set and longer than 10 characters, then "WebFile".
			if (fileFolder.length() > 10 && fileTransferEnabled) {
				if (channeltable == null) {
					ClientSession clientsession = new ClientSession(session);
					if (printersEnabled)
						addPrinters(session, clientsession);
					if (sharedFolder.length() > 10 && sharedFolderEnabled && fileTransferEnabled)
						clientsession.addEntry(new FileTransferChannel(clientsession, sharedFolder, "Shared"));
					clientsession.addEntry(new FileTransferChannel(clientsession, fileFolder, "WebFile"));
					addChannel(table, clientsession, session);
					if (fileTransferEnabled)
						System.out.println("FILE TRANSFER USED!");
				}

			} else if (soundEnabled && channeltable == null) {
				// Without a file folder but with sound on, printers off gives a plain "rdpdr"
				// control channel; printers on adds the device channel only if at least one
				// printer was found.
				if (!printersEnabled)
					addChannel(table, new ControlChannel("rdpdr", -2139095040, session), session);

				else {
					ClientSession clientsession = new ClientSession(session);
					int count = addPrinters(session, clientsession);
					if (count > 0)
						addChannel(table, clientsession, session);
				}
			}

			if (channeltable == null) {
				// The drdynvc manager is added even when it holds no display channel.
				ChannelManager channelmanager = new ChannelManager("drdynvc", session);
				// The display channel is registered only when session.displayChannelEnabled is set, which the
				// '8' option clears on "no".
				if (session.displayChannelEnabled)
					channelmanager.registerChannel(new DisplayChannel());
				addChannel(table, channelmanager, session);
			}

			// The "jwts" keyset channel is always the last channel on the first call.
			if (channeltable == null)
				addChannel(table, new KeysetChannel("jwts", session, channelArg), session);
		}
		// On the first call from run there is no handler yet, so the table reaches the handler
		// only on rebuilds.
		if (ordertable != null)
			ordertable.setChannels(table);
		return table;
	}

	/**
	 * Adds one PdfPrinter per printer entry and returns how many were added. Printers are looked
	 * up by "host:port", then by host, then the server default record, and entries from
	 * pendingPrinters follow. Each entry holds at least two strings. Numbering runs across both
	 * lists, so two route printers and one pending printer are named "1", "2" and "3".
	 */
	private static int addPrinters
			(RdpContext session, ClientSession clientsession) {
		// Runs only on the first buildChannels call, so printer lists are read once per run.
		int count = 0;

		// The lookup key uses the host and port after the server list check in run may have
		// replaced them.
		String  routeKey = session.options.host + ":" + session.options.port;
		Object[] printers;
		if ((printers = NSIOServer.hostPrinters.get(routeKey)) == null)
			printers = NSIOServer.hostPrinters.get(session.options.host);
		if (printers == null)
			printers = NSIOServer.printers;
		if (printers != null) {
			for (int index = 0; index < printers.length; index++) {
				// Entries from the route lists are not inside a try, so a bad entry there stops
				// the listing and leaves buildChannels through its exception.
				String[] entry = (String[]) printers[index];
				count++;
				PdfPrinter pdfprinter = new PdfPrinter(session, entry[0], false, new StringBuilder().append(count).toString(), entry[1]);

				clientsession.addEntry(pdfprinter);
			}
		}
		Object[] pending;
		if ((pending = session.pendingPrinters) != null) {
			for (int index = 0; index < pending.length; index++) {
				// A failure in a pending entry skips that entry only; the rest are still added.
				try {
					String[] entry = (String[]) pending[index];
					count++;
					PdfPrinter pdfprinter = new PdfPrinter
							(session, entry[0], false, new StringBuilder().append(count).toString(), entry[1], true);

					clientsession.addEntry(pdfprinter);
				} catch (Exception exception) {
				}
			}
		}
		// buildChannels uses this count to decide whether the device channel is added when no file
		// folder is set.
		return count;
	}
}
