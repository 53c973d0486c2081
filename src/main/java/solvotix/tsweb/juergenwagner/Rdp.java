package solvotix.tsweb.juergenwagner;

import java.io.IOException;

import solvotix.tsweb.juergenwagner.channel.ChannelTable;
import solvotix.tsweb.juergenwagner.nla.NlaException;

// MCS (T.125) and security layer over RdpTransport: MCS connect with the GCC conference data,
// channel joins, Send Data Request/Indication, Client Info and licensing (MS-RDPBCGR 1.3.1.1).
// Set into RdpContext.rdpClient by OrderProcessor.connect.
public class Rdp {
	// the server asked for an auto-reconnect / sent a Server Redirection PDU
	public boolean reconnectRequested = false;
	public boolean redirectRequested = false;

	public static final int ioChannelId = 1003;
	private static final int mcsHeader = 7 + 8; // TPKT + X.224 DT, MCS Send Data Request
	private static final int secInfoPacket = 0x0040;

	private RdpContext context;
	private RdpTransport transport;
	private int userId = 0;
	public int serverVersion = 0;

	public Rdp(RdpContext context, RdpTransport transport) {
		this.context = context;
		this.transport = transport;
	}

	// packet with room for TPKT, X.224 and the MCS Send Data Request (+ extraHeader)
	public PacketWriter allocate(int extraHeader, int size) {
		PacketWriter p = new PacketWriter(mcsHeader + extraHeader + size);
		p.skip(mcsHeader + extraHeader);
		return p;
	}

	// sends p (end marked) on the MCS channel mcsChannelId
	public void send(PacketWriter p, int extraHeader, int mcsChannelId) throws RdpException, IOException, ChannelException {
		if (extraHeader != 0)
			throw new UnsupportedOperationException("not done yet: Standard RDP Security header (issue 3)");
		int end = p.getEnd();
		p.setPosition(7);
		p.writeByte(0x64); // Send Data Request
		p.writeShortBE(userId - 1001);
		p.writeShortBE(mcsChannelId);
		p.writeByte(0x70); // high priority, begin and end of segment
		p.writeShortBE((end - mcsHeader) | 0x8000);
		p.setPosition(end);
		transport.sendData(p);
	}

	// MCS Connect-Initial/Response, Erect Domain, Attach User and the channel joins
	public void connect(int selectedProtocol, ChannelTable channels) throws IOException, RdpException, ChannelException, NlaException {
		int count = channels == null ? 0 : channels.getChannelCount();
		byte[] gcc = buildClientData(selectedProtocol, channels, count);

		// GCC Conference Create Request (T.124, PER) around the client data blocks
		PacketWriter ccr = new PacketWriter(23 + gcc.length);
		ccr.writeBytes(new byte[] { 0, 5, 0, 0x14, 0x7c, 0, 1 }, 0, 0, 7);
		ccr.skip(7);
		ccr.writeShortBE((14 + gcc.length) | 0x8000);
		ccr.writeBytes(new byte[] { 0, 8, 0, 0x10, 0, 1, (byte) 0xc0, 0, 0x44, 0x75, 0x63, 0x61 }, 0, 9, 12); // "Duca"
		ccr.skip(12);
		ccr.writeShortBE(gcc.length | 0x8000);
		ccr.writeBytes(gcc, 0, ccr.getPosition(), gcc.length);
		ccr.skip(gcc.length);
		int ccrLength = ccr.getPosition();

		// MCS Connect-Initial (BER)
		PacketWriter p = RdpTransport.newPacket(ccrLength + 120);
		p.writeShortBE(0x7f65);
		int lengthPos = p.getPosition();
		p.skip(3);
		int start = p.getPosition();
		p.writeBytes(new byte[] { 4, 1, 1, 4, 1, 1, 1, 1, (byte) 0xff }, 0, start, 9);
		p.skip(9);
		writeDomainParameters(p, 34, 2, 0, 0xffff);
		writeDomainParameters(p, 1, 1, 1, 0x420);
		writeDomainParameters(p, 0xffff, 0xfc17, 0xffff, 0xffff);
		p.writeByte(4);
		p.writeByte(0x82);
		p.writeShortBE(ccrLength);
		ccr.copyTo(p, 0, p.getPosition(), ccrLength);
		p.skip(ccrLength);
		p.markEnd();
		int length = p.getEnd() - start;
		p.setPosition(lengthPos);
		p.writeByte(0x82);
		p.writeShortBE(length);
		p.setPosition(p.getEnd());
		transport.sendData(p);

		readConnectResponse(channels, count);

		// Erect Domain Request, Attach User Request
		p = RdpTransport.newPacket(5);
		p.writeBytes(new byte[] { 4, 1, 0, 1, 0 }, 0, 7, 5);
		p.skip(5);
		p.markEnd();
		transport.sendData(p);
		p = RdpTransport.newPacket(1);
		p.writeByte(0x28);
		p.markEnd();
		transport.sendData(p);
		PacketWriter r = transport.receiveData();
		int type = r.readByte();
		if ((type >> 2) != 11 || r.readByte() != 0)
			throw new RdpException("Expected Attach User Confirm, got " + type);
		userId = 1001 + r.readShortBE();

		// join the user channel, the I/O channel and the static virtual channels
		joinChannel(userId);
		joinChannel(ioChannelId);
		for (int i = 0; i < count; i++)
			joinChannel(channels.channels[i].getSequence());
	}

	private void joinChannel(int channelId) throws IOException, RdpException, ChannelException, NlaException {
		PacketWriter p = RdpTransport.newPacket(5);
		p.writeByte(0x38); // Channel Join Request
		p.writeShortBE(userId - 1001);
		p.writeShortBE(channelId);
		p.markEnd();
		transport.sendData(p);
		PacketWriter r = transport.receiveData();
		int type = r.readByte();
		int result = r.readByte();
		if ((type >> 2) != 15 || result != 0)
			throw new RdpException("Channel join of " + channelId + " failed: " + type + "/" + result);
	}

	private static void writeDomainParameters(PacketWriter p, int channels, int users, int tokens, int pduSize) {
		int[] values = { channels, users, tokens, 1, 0, 1, pduSize, 2 };
		p.writeByte(0x30);
		int lengthPos = p.getPosition();
		p.skip(1);
		for (int v : values) {
			p.writeByte(2);
			if (v > 0x7fff) {
				// INTEGER is signed: 0xffff needs a leading zero byte
				p.writeByte(3);
				p.writeByte(0);
				p.writeShortBE(v);
			} else if (v > 0x7f) {
				p.writeByte(2);
				p.writeShortBE(v);
			} else {
				p.writeByte(1);
				p.writeByte(v);
			}
		}
		int end = p.getPosition();
		p.setPosition(lengthPos);
		p.writeByte(end - lengthPos - 1);
		p.setPosition(end);
	}

	// Client Core, Security and Network Data (TS_UD_CS_*)
	private byte[] buildClientData(int selectedProtocol, ChannelTable channels, int count) {
		ConnectionOptions o = context.options;
		PacketWriter d = new PacketWriter(216 + 12 + 8 + 12 * count);
		d.writeShort(0xc001);
		d.writeShort(216);
		d.writeInt(0x00080004); // RDP 5.0+
		d.writeShort(o.width);
		d.writeShort(o.height);
		d.writeShort(0xca01); // 8 bpp, superseded by highColorDepth
		d.writeShort(0xaa03); // SASSequence
		d.writeInt((int) o.keyLayout);
		d.writeInt(2600); // client build
		writeUnicode(d, o.hostname, 32);
		d.writeInt(4); // IBM enhanced keyboard
		d.writeInt(0);
		d.writeInt(12); // function keys
		d.skip(64); // imeFileName
		d.writeShort(0xca01); // postBeta2ColorDepth
		d.writeShort(1); // clientProductId
		d.writeInt(0); // serialNumber
		d.writeShort(o.colorDepth > 24 ? 24 : o.colorDepth);
		d.writeShort(0x000f); // 24, 16, 15 and 32 bpp supported
		d.writeShort(o.colorDepth == 32 ? 0x0003 : 0x0001); // error info PDU [, 32 bpp]
		d.skip(64); // clientDigProductId
		d.writeByte(0); // connectionType
		d.writeByte(0);
		d.writeInt(selectedProtocol);

		d.writeShort(0xc002);
		d.writeShort(12);
		d.writeInt(selectedProtocol == 0 && o.encryptionEnabled ? 0x1b : 0); // 40, 56 and 128 bit RC4
		d.writeInt(0);

		d.writeShort(0xc003);
		d.writeShort(8 + 12 * count);
		d.writeInt(count);
		for (int i = 0; i < count; i++) {
			String name = channels.channels[i].getName();
			d.writeString(name.length() > 7 ? name.substring(0, 7) : name, 8);
			d.writeInt(channels.channels[i].getFlags());
		}
		return d.getData();
	}

	private static void writeUnicode(PacketWriter d, String s, int size) {
		int start = d.getPosition();
		for (int i = 0; i < s.length() && i * 2 < size - 2; i++)
			d.writeShort(s.charAt(i));
		d.setPosition(start + size);
	}

	// MCS Connect-Response: the server data blocks follow the GCC "McDn" key
	private void readConnectResponse(ChannelTable channels, int count) throws IOException, RdpException, ChannelException, NlaException {
		PacketWriter r = transport.receiveData();
		if (r.readShortBE() != 0x7f66)
			throw new RdpException("Expected MCS Connect-Response");
		int end = r.getSize();
		byte[] data = r.getData();
		int pos = r.getPosition();
		while (pos + 4 < end && !(data[pos] == 0x4d && data[pos + 1] == 0x63 && data[pos + 2] == 0x44 && data[pos + 3] == 0x6e))
			pos++;
		if (pos + 4 >= end)
			throw new RdpException("No server data in MCS Connect-Response");
		r.setPosition(pos + 4);
		int len = r.readByte();
		if ((len & 0x80) != 0)
			r.skip(1);
		while (r.getPosition() + 4 <= end) {
			int blockStart = r.getPosition();
			int type = r.readShort();
			int blockLength = r.readShort();
			if (blockLength < 4)
				break;
			if (type == 0x0c01) {
				serverVersion = r.readInt();
			} else if (type == 0x0c02) {
				int method = r.readInt();
				int level = r.readInt();
				if (method != 0 || level != 0)
					throw new UnsupportedOperationException("not done yet: Standard RDP Security (issue 3)");
			} else if (type == 0x0c03) {
				r.readShort(); // I/O channel
				int n = r.readShort();
				for (int i = 0; i < n && i < count; i++)
					channels.channels[i].setSequence(r.readShort());
			}
			r.setPosition(blockStart + blockLength);
		}
	}

	// Client Info PDU (TS_INFO_PACKET with the extended info), sent with SEC_INFO_PKT
	public void sendClientInfo(int flags, String domain, String user, String password, String shell, String workDir)
			throws RdpException, IOException, ChannelException {
		String address = "127.0.0.1";
		String dir = "C:\\Windows\\System32\\mstscax.dll";
		String[] fields = { domain, user, password, shell, workDir };
		int size = 18 + 4 + 2 * (address.length() + 1) + 2 + 2 * (dir.length() + 1) + 172 + 10;
		for (String f : fields)
			size += 2 * f.length() + 2;
		PacketWriter p = allocate(4, size);
		p.setPosition(mcsHeader);
		p.writeShort(secInfoPacket);
		p.writeShort(0);
		p.writeInt(0); // codePage
		p.writeInt(flags);
		for (String f : fields)
			p.writeShort(2 * f.length());
		for (String f : fields)
			writeUnicode(p, f, 2 * f.length() + 2);
		p.writeShort(2); // AF_INET
		p.writeShort(2 * (address.length() + 1));
		writeUnicode(p, address, 2 * (address.length() + 1));
		p.writeShort(2 * (dir.length() + 1));
		writeUnicode(p, dir, 2 * (dir.length() + 1));
		p.skip(172); // clientTimeZone
		p.writeInt(0); // clientSessionId
		p.writeInt(context.options.themeCode); // performanceFlags
		p.writeShort(0); // no auto-reconnect cookie
		p.markEnd();
		send(p, 0, ioChannelId);
	}

	// reads one Send Data Indication; returns null for a Disconnect Provider Ultimatum
	public PacketWriter receive(int[] channel) throws IOException, RdpException, ChannelException, NlaException {
		PacketWriter r = transport.receiveData();
		if (r == null)
			return null;
		int type = r.readByte() >> 2;
		if (type == 8) // Disconnect Provider Ultimatum
			return null;
		if (type != 26)
			throw new RdpException("Expected MCS Send Data Indication, got " + type);
		r.skip(2); // initiator
		channel[0] = r.readShortBE();
		r.skip(1); // priority and segmentation
		if ((r.readByte() & 0x80) != 0)
			r.skip(1);
		return r;
	}

	// licensing: the "valid client" error alert ends it; the full exchange is not written yet
	public void readLicensing() throws IOException, RdpException, ChannelException, NlaException {
		int[] channel = new int[1];
		PacketWriter r = receive(channel);
		if (r == null)
			throw new RdpException("Server disconnected during licensing");
		int flags = r.readShort();
		r.skip(2);
		if ((flags & 0x0080) == 0)
			throw new RdpException("Expected a licensing PDU, got security flags " + flags);
		int msgType = r.readByte();
		r.skip(3);
		if (msgType == 0xff) {
			int code = r.readInt();
			if (code == 7) // STATUS_VALID_CLIENT
				return;
			throw new RdpException("Licensing error " + code);
		}
		throw new UnsupportedOperationException("not done yet: license exchange (issue 3), server sent licensing message " + msgType);
	}
}
