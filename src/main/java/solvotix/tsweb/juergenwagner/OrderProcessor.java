package solvotix.tsweb.juergenwagner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import solvotix.tsweb.juergenwagner.channel.ChannelTable;
import solvotix.tsweb.juergenwagner.nla.NlaException;

// Main RDP PDU layer (MS-RDPBCGR): connection sequence over RdpTransport, the slow-path receive loop,
// and the update/pointer/palette PDUs shared with the fast-path parser RdpOrderHandler.
public abstract class OrderProcessor {
	// fast-path decryption of FASTPATH_OUTPUT_ENCRYPTED payloads
	public static class Decryptor {
		public byte[] decompress(byte[] data, int length) {
			throw new UnsupportedOperationException("not done yet: Standard RDP Security decryption (issue 3)");
		}
	}

	// primary/secondary drawing orders (MS-RDPEGDI)
	public static class OrderDecoder {
		public void decode(PacketWriter data, int numberOrders) {
			throw new UnsupportedOperationException("not done yet: drawing order decoder (issue 4)");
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
	protected Decryptor decompressor = new Decryptor();
	protected OrderDecoder orderDecoder = new OrderDecoder();
	public Worker session = new Worker();
	private boolean redirected = false;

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
		int[] protocol = new int[1];
		transport.connect(host, context.options.port, protocol);
		Rdp rdp = new Rdp(context, transport);
		rdp.connect(protocol[0], channels);
		context.rdpClient = rdp;
		rdp.sendClientInfo(flags, domain, user, password, shell, workDir);
		rdp.readLicensing();
		throw new UnsupportedOperationException("not done yet: capability exchange and finalization (issue 3)");
	}

	// receive loop until the session ends; deactivated[0] and reason[0] report how it ended
	public final void waitForStatus(boolean[] deactivated, int[] reason) throws ConnectionLostException,
			UnknownHostException, SocketException, ChannelException, RdpException, NlaException, IOException {
		throw new UnsupportedOperationException("not done yet: RDP receive loop (issue 3)");
	}

	public final void disconnect(boolean force) {
		if (transport != null)
			transport.disconnect();
	}

	public final boolean isSocketOpen() {
		return transport != null && transport.socket != null;
	}

	// the jwts channel finished its handshake
	public final void onChannelReady() {
		throw new UnsupportedOperationException("not done yet: channel ready handling (issue 3)");
	}

	// new desktop size for the next connection
	public static void applyResize(int width, int height, RdpContext context, boolean reconnect) {
		throw new UnsupportedOperationException("not done yet: resize on reconnect (issue 3)");
	}

	protected final void processBitmapUpdates(PacketWriter data) {
		throw new UnsupportedOperationException("not done yet: bitmap update (issue 4)");
	}

	protected final void processPalette(PacketWriter data) {
		throw new UnsupportedOperationException("not done yet: palette update (issue 4)");
	}

	protected final void processNewPointer(PacketWriter data) {
		throw new UnsupportedOperationException("not done yet: new pointer update (issue 4)");
	}

	protected final void processCachedPointer(PacketWriter data) {
		throw new UnsupportedOperationException("not done yet: cached pointer update (issue 4)");
	}

	protected final void processColorPointer(PacketWriter data, int bpp) {
		throw new UnsupportedOperationException("not done yet: color pointer update (issue 4)");
	}

	protected final void processNullPointer() {
		throw new UnsupportedOperationException("not done yet: null pointer update (issue 4)");
	}

	protected final void processDefaultPointer() {
		throw new UnsupportedOperationException("not done yet: default pointer update (issue 4)");
	}
}
