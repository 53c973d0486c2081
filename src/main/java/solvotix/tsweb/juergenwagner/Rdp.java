package solvotix.tsweb.juergenwagner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import solvotix.tsweb.juergenwagner.channel.ChannelTable;
import solvotix.tsweb.juergenwagner.nla.NlaException;

// MCS (T.125) and security layer over RdpTransport: MCS connect with the GCC conference data,
// channel joins, Send Data Request/Indication, Standard RDP Security (RSA, RC4, MAC; MS-RDPBCGR 5.3),
// Client Info and licensing (MS-RDPELE). Set into RdpContext.rdpClient by OrderProcessor.connect.
public class Rdp {
	// the server asked for an auto-reconnect / sent a Server Redirection PDU
	public boolean reconnectRequested = false;
	public boolean redirectRequested = false;

	public static final int ioChannelId = 1003;
	private static final int mcsHeader = 7 + 8; // TPKT + X.224 DT, MCS Send Data Request
	private static final int base = mcsHeader + 12; // payload start: room for the security header with MAC
	private static final int secExchange = 0x0001;
	private static final int secEncrypt = 0x0008;
	private static final int secInfoPacket = 0x0040;
	private static final int secLicensePacket = 0x0080;

	private RdpContext context;
	private RdpTransport transport;
	private int userId = 0;
	public int serverVersion = 0;
	public int shareId = 0;
	// inputFlags of the server's Input Capability Set (Demand Active); AudioHandler picks the input PDUs by it
	public int inputFlags = 0;

	// Standard RDP Security: method 0 = none (TLS or no encryption); AudioHandler sends fast-path input only with 0
	int encryptionMethod = 0;
	private byte[] serverRandom = null;
	private BigInteger modulus = null;
	private BigInteger exponent = null;
	private int modulusLength = 0;
	private byte[] macKey;
	private byte[] encryptKey, encryptInitialKey, decryptKey, decryptInitialKey;
	private Cipher encryptor, decryptor;
	private int encryptCount = 0, decryptCount = 0;
	private boolean licensing = false;

	public Rdp(RdpContext context, RdpTransport transport) {
		this.context = context;
		this.transport = transport;
	}

	// packet with room for TPKT, X.224, the MCS Send Data Request and the security header
	public PacketWriter allocate(int extraHeader, int size) {
		PacketWriter p = new PacketWriter(base + size);
		p.skip(base);
		return p;
	}

	// sends p (end marked) on the MCS channel mcsChannelId, encrypted under Standard RDP Security
	public void send(PacketWriter p, int extraHeader, int mcsChannelId) throws RdpException, IOException, ChannelException {
		sendSec(p, encryptionMethod != 0 ? secEncrypt : -1, mcsChannelId);
	}

	// packet for a Share Data PDU: room for all headers through the share data header (18 bytes)
	public PacketWriter initData(int size) {
		PacketWriter p = allocate(0, 18 + size);
		p.skip(18);
		return p;
	}

	// sends data (end marked) as a slow-path Share Data PDU of type pduType2 on the I/O channel
	public void sendData(PacketWriter data, int pduType2) throws RdpException, IOException, ChannelException {
		int end = data.getEnd();
		data.setPosition(base + 6);
		data.writeInt(shareId);
		data.writeByte(0);
		data.writeByte(1); // STREAM_LOW
		data.writeShort(end - base - 14); // uncompressedLength
		data.writeByte(pduType2);
		data.writeByte(0);
		data.writeShort(0);
		data.setPosition(end);
		sendPdu(data, 0x17);
	}

	// sends p (allocated, end marked) with a share control header of pduType (0x13 confirm active, 0x17 data)
	public void sendPdu(PacketWriter p, int pduType) throws RdpException, IOException, ChannelException {
		int end = p.getEnd();
		p.setPosition(base);
		p.writeShort(end - base);
		p.writeShort(pduType);
		p.writeShort(userId);
		p.setPosition(end);
		send(p, 0, ioChannelId);
	}

	// secFlags -1: no security header; else a basic header, with MAC and RC4 when secEncrypt is set
	private synchronized void sendSec(PacketWriter p, int secFlags, int mcsChannelId) throws IOException, ChannelException {
		int end = p.getEnd();
		int start = base;
		if (secFlags >= 0) {
			start -= (secFlags & secEncrypt) != 0 ? 12 : 4;
			p.setPosition(start);
			p.writeShort(secFlags);
			p.writeShort(0);
			if ((secFlags & secEncrypt) != 0) {
				p.writeBytes(mac(macKey, p.data, base, end - base, 8), 0, start + 4, 8);
				if (encryptCount == 4096) {
					encryptKey = updateKey(encryptInitialKey, encryptKey);
					encryptor = rc4(encryptKey);
					encryptCount = 0;
				}
				crypt(encryptor, p.data, base, end - base);
				encryptCount++;
			}
		}
		// move the headers and payload next to the MCS header
		System.arraycopy(p.data, start, p.data, mcsHeader, end - start);
		end -= start - mcsHeader;
		p.setPosition(7);
		p.writeByte(0x64); // Send Data Request
		p.writeShortBE(userId - 1001);
		p.writeShortBE(mcsChannelId);
		p.writeByte(0x70); // high priority, begin and end of segment
		p.writeShortBE((end - mcsHeader) | 0x8000);
		p.setPosition(end);
		p.markEnd();
		transport.sendData(p);
	}

	// MCS Connect-Initial/Response, Erect Domain, Attach User, the channel joins and the security exchange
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

		if (encryptionMethod != 0)
			sendSecurityExchange();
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
		d.writeInt(selectedProtocol == 0 && o.encryptionEnabled ? 0x0b : 0); // 40, 56 and 128 bit RC4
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
				encryptionMethod = r.readInt();
				r.readInt(); // encryptionLevel
				if (encryptionMethod != 0) {
					int randomLength = r.readInt();
					int certLength = r.readInt();
					serverRandom = readBytes(r, randomLength);
					readCertificate(r, certLength);
					System.out.println("RDP encryption: Standard RDP Security, method " + encryptionMethod);
				}
			} else if (type == 0x0c03) {
				r.readShort(); // I/O channel
				int n = r.readShort();
				for (int i = 0; i < n && i < count; i++)
					channels.channels[i].setSequence(r.readShort());
			}
			r.setPosition(blockStart + blockLength);
		}
	}

	private static byte[] readBytes(PacketWriter r, int length) {
		byte[] b = new byte[length];
		r.readBytes(b, 0, r.getPosition(), length);
		r.skip(length);
		return b;
	}

	// little-endian bytes as an unsigned number and back
	private static BigInteger fromLittleEndian(byte[] b, int offset, int length) {
		byte[] be = new byte[length + 1];
		for (int i = 0; i < length; i++)
			be[length - i] = b[offset + i];
		return new BigInteger(be);
	}

	private static byte[] toLittleEndian(BigInteger v, int length) {
		byte[] be = v.toByteArray();
		byte[] le = new byte[length];
		for (int i = 0; i < length && i < be.length; i++)
			le[i] = be[be.length - 1 - i];
		return le;
	}

	// server certificate: proprietary (RSA1 public key blob) or an X.509 chain whose last entry is the server's
	private void readCertificate(PacketWriter r, int length) throws RdpException {
		int end = r.getPosition() + length;
		int version = r.readInt() & 0x7fffffff;
		if (version == 1) {
			r.skip(8); // signature and key algorithm
			r.skip(4); // blob type and length
			if (r.readInt() != 0x31415352) // "RSA1"
				throw new RdpException("Bad server public key");
			int keyLength = r.readInt();
			int bits = r.readInt();
			r.readInt(); // datalen
			exponent = BigInteger.valueOf(r.readInt() & 0xffffffffL);
			modulusLength = bits / 8;
			modulus = fromLittleEndian(r.getData(), r.getPosition(), modulusLength);
			r.skip(keyLength);
		} else {
			int n = r.readInt();
			byte[] cert = null;
			for (int i = 0; i < n; i++)
				cert = readBytes(r, r.readInt());
			try {
				RSAPublicKey key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
				modulus = key.getModulus();
				exponent = key.getPublicExponent();
				modulusLength = (modulus.bitLength() + 7) / 8;
			} catch (Exception e) {
				throw new RdpException("Bad server certificate: " + e.getMessage());
			}
		}
		r.setPosition(end);
	}

	// data encrypted with the server's public key, little-endian, with 8 bytes of zero padding
	private byte[] encryptRsa(byte[] data) {
		BigInteger c = fromLittleEndian(data, 0, data.length).modPow(exponent, modulus);
		byte[] out = new byte[modulusLength + 8];
		System.arraycopy(toLittleEndian(c, modulusLength), 0, out, 0, modulusLength);
		return out;
	}

	// Security Exchange PDU and the session keys (MS-RDPBCGR 5.3.4, 5.3.5.1)
	private void sendSecurityExchange() throws IOException, RdpException, ChannelException {
		byte[] clientRandom = new byte[32];
		new SecureRandom().nextBytes(clientRandom);
		byte[] encrypted = encryptRsa(clientRandom);
		PacketWriter p = allocate(0, 4 + encrypted.length);
		p.writeInt(encrypted.length);
		p.writeBytes(encrypted, 0, p.getPosition(), encrypted.length);
		p.skip(encrypted.length);
		p.markEnd();
		sendSec(p, secExchange, ioChannelId);

		byte[] preMaster = new byte[48];
		System.arraycopy(clientRandom, 0, preMaster, 0, 24);
		System.arraycopy(serverRandom, 0, preMaster, 24, 24);
		byte[] master = hash48(preMaster, clientRandom, serverRandom, 'A');
		byte[] blob = hash48(master, clientRandom, serverRandom, 'X');
		macKey = copy(blob, 0, 16);
		decryptKey = md5(copy(blob, 16, 16), clientRandom, serverRandom);
		encryptKey = md5(copy(blob, 32, 16), clientRandom, serverRandom);
		if (encryptionMethod == 0x01 || encryptionMethod == 0x08) { // 40 and 56 bit keys
			macKey = salt(macKey);
			decryptKey = salt(decryptKey);
			encryptKey = salt(encryptKey);
		}
		encryptInitialKey = encryptKey;
		decryptInitialKey = decryptKey;
		encryptor = rc4(encryptKey);
		decryptor = rc4(decryptKey);
	}

	// 40-bit keys start with D1 26 9E, 56-bit keys with D1
	private byte[] salt(byte[] key) {
		byte[] k = copy(key, 0, 8);
		k[0] = (byte) 0xd1;
		if (encryptionMethod == 0x01) {
			k[1] = 0x26;
			k[2] = (byte) 0x9e;
		}
		return k;
	}

	// SaltedHash(S, I) three times with I = c, cc, ccc (c+1 ...); swap = ServerRandom before ClientRandom
	private static byte[] hash48(byte[] secret, byte[] random1, byte[] random2, char c) {
		byte[] out = new byte[48];
		for (int i = 0; i < 3; i++) {
			byte[] salt = new byte[i + 1];
			java.util.Arrays.fill(salt, (byte) (c + i));
			byte[] sha = digest("SHA-1", salt, secret, random1, random2);
			System.arraycopy(digest("MD5", secret, sha), 0, out, i * 16, 16);
		}
		return out;
	}

	private static byte[] md5(byte[]... parts) {
		return digest("MD5", parts);
	}

	private static byte[] digest(String algorithm, byte[]... parts) {
		try {
			MessageDigest d = MessageDigest.getInstance(algorithm);
			for (byte[] b : parts)
				d.update(b);
			return d.digest();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] copy(byte[] b, int offset, int length) {
		byte[] c = new byte[length];
		System.arraycopy(b, offset, c, 0, length);
		return c;
	}

	private static byte[] pad(int value, int length) {
		byte[] b = new byte[length];
		java.util.Arrays.fill(b, (byte) value);
		return b;
	}

	private static Cipher rc4(byte[] key) {
		try {
			Cipher c = Cipher.getInstance("ARCFOUR");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			return c;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// RC4 in place
	private static void crypt(Cipher c, byte[] data, int offset, int length) {
		System.arraycopy(c.update(data, offset, length), 0, data, offset, length);
	}

	// MAC signature: MD5(key + pad2 + SHA(key + pad1 + length + data)), first size bytes
	private static byte[] mac(byte[] key, byte[] data, int offset, int length, int size) {
		byte[] len = { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) };
		byte[] sha = digest("SHA-1", key, pad(0x36, 40), len, copy(data, offset, length));
		return copy(md5(key, pad(0x5c, 48), sha), 0, size);
	}

	// key update after 4096 packets (MS-RDPBCGR 5.3.7.1)
	private byte[] updateKey(byte[] initial, byte[] current) {
		byte[] sha = digest("SHA-1", initial, pad(0x36, 40), current);
		byte[] s = copy(md5(initial, pad(0x5c, 48), sha), 0, initial.length);
		byte[] key = rc4(s).update(s);
		return encryptionMethod == 0x02 ? key : salt(key);
	}

	// decrypts length bytes in place, with the key update after 4096 packets
	private void decrypt(byte[] data, int offset, int length) {
		if (decryptCount == 4096) {
			decryptKey = updateKey(decryptInitialKey, decryptKey);
			decryptor = rc4(decryptKey);
			decryptCount = 0;
		}
		crypt(decryptor, data, offset, length);
		decryptCount++;
	}

	// fast-path payload (after the 8-byte signature) decrypted
	public byte[] decrypt(byte[] data, int length) {
		byte[] out = copy(data, 0, length);
		decrypt(out, 0, length);
		return out;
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
		PacketWriter p = allocate(0, size);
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
		sendSec(p, secInfoPacket | (encryptionMethod != 0 ? secEncrypt : 0), ioChannelId);
	}

	// reads one Send Data Indication, decrypted; returns null for a Disconnect Provider Ultimatum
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
		// the security header: on every PDU under Standard RDP Security, else only on licensing PDUs
		if (encryptionMethod != 0 || licensing) {
			int flags = r.readShort();
			r.skip(2);
			if ((flags & secEncrypt) != 0) {
				r.skip(8); // MAC signature
				decrypt(r.getData(), r.getPosition(), r.size() - r.getPosition());
			}
		}
		return r;
	}

	// licensing (MS-RDPELE) as a client without a licence: new licence request, platform challenge
	// response, until a new licence or the "valid client" error alert
	public void readLicensing() throws IOException, RdpException, ChannelException, NlaException {
		int[] channel = new int[1];
		byte[] encryptionKey = null, macSalt = null;
		licensing = true;
		context.desktop.licenceNegotiating = true;
		while (true) {
			PacketWriter r = receive(channel);
			if (r == null)
				throw new RdpException("Server disconnected during licensing");
			int msgType = r.readByte();
			r.skip(3); // flags, wMsgSize
			if (msgType == 0x01) { // LICENSE_REQUEST
				byte[] clientRandom = new byte[32];
				byte[] preMaster = new byte[48];
				SecureRandom random = new SecureRandom();
				random.nextBytes(clientRandom);
				random.nextBytes(preMaster);
				byte[] licenseRandom = readBytes(r, 32);
				r.skip(4); // product version
				r.skip(r.readInt()); // company name
				r.skip(r.readInt()); // product id
				r.skip(2);
				r.skip(r.readShort()); // key exchange list
				r.skip(2);
				int certLength = r.readShort();
				if (certLength > 0)
					readCertificate(r, certLength);
				if (modulus == null)
					throw new RdpException("No server key for licensing");
				byte[] master = hash48(preMaster, clientRandom, licenseRandom, 'A');
				byte[] blob = hash48(master, licenseRandom, clientRandom, 'A');
				macSalt = copy(blob, 0, 16);
				encryptionKey = md5(copy(blob, 16, 16), clientRandom, licenseRandom);

				byte[] secret = encryptRsa(preMaster);
				byte[] user = (context.options.user + "\0").getBytes("ISO-8859-1");
				byte[] host = (context.options.hostname + "\0").getBytes("ISO-8859-1");
				PacketWriter p = allocate(0, 4 + 8 + 32 + 12 + secret.length + user.length + host.length);
				p.writeByte(0x13); // NEW_LICENSE_REQUEST
				p.writeByte(0x83); // version 3, extended error messages
				p.writeShort(p.getSize() - base);
				p.writeInt(1); // KEY_EXCHANGE_ALG_RSA
				p.writeInt(0x04010000); // platform id
				p.writeBytes(clientRandom, 0, p.getPosition(), 32);
				p.skip(32);
				writeBlob(p, 0x0002, secret);
				writeBlob(p, 0x000f, user);
				writeBlob(p, 0x0010, host);
				p.markEnd();
				sendSec(p, secLicensePacket, ioChannelId);
			} else if (msgType == 0x02) { // PLATFORM_CHALLENGE
				r.skip(4); // connect flags
				r.skip(2);
				byte[] challenge = readBytes(r, r.readShort());
				crypt(rc4(encryptionKey), challenge, 0, challenge.length);
				PacketWriter d = new PacketWriter(8 + challenge.length + 20);
				d.writeShort(0x0100); // version
				d.writeShort(0x0100); // WIN32_PLATFORMCHALLENGE_TYPE
				d.writeShort(0x0003); // LICENSE_DETAIL_DETAIL
				d.writeShort(challenge.length);
				d.writeBytes(challenge, 0, 8, challenge.length);
				d.skip(challenge.length);
				d.writeInt(0x04010000); // hardware id: platform id and 16 bytes of data
				byte[] plain = d.getData();
				byte[] mac = mac(macSalt, plain, 0, plain.length, 16);
				byte[] response = rc4(encryptionKey).update(copy(plain, 0, 8 + challenge.length));
				byte[] hwid = rc4(encryptionKey).update(copy(plain, 8 + challenge.length, 20));
				PacketWriter p = allocate(0, 4 + 8 + response.length + hwid.length + 16);
				p.writeByte(0x15); // PLATFORM_CHALLENGE_RESPONSE
				p.writeByte(0x83);
				p.writeShort(p.getSize() - base);
				writeBlob(p, 0x0009, response);
				writeBlob(p, 0x0009, hwid);
				p.writeBytes(mac, 0, p.getPosition(), 16);
				p.skip(16);
				p.markEnd();
				sendSec(p, secLicensePacket, ioChannelId);
			} else if (msgType == 0x03 || msgType == 0x04) { // NEW_LICENSE, UPGRADE_LICENSE: not stored
				break;
			} else if (msgType == 0xff) { // ERROR_ALERT
				int code = r.readInt();
				if (code != 7) // STATUS_VALID_CLIENT
					throw new RdpException("Licensing error " + code);
				break;
			} else
				throw new RdpException("Unexpected licensing message " + msgType);
		}
		licensing = false;
		context.desktop.licenceNegotiating = false;
	}

	private static void writeBlob(PacketWriter p, int type, byte[] data) {
		p.writeShort(type);
		p.writeShort(data.length);
		p.writeBytes(data, 0, p.getPosition(), data.length);
		p.skip(data.length);
	}

	// MCS Disconnect Provider Ultimatum, reason rn-user-requested
	public void sendDisconnect() throws IOException, ChannelException {
		PacketWriter p = RdpTransport.newPacket(2);
		p.writeByte(0x21);
		p.writeByte(0x80);
		p.markEnd();
		transport.sendData(p);
	}
}
