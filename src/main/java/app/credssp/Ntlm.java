/*
 * Builds the three NTLM messages and then protects the CredSSP payloads with keys derived from the
 * exchange. negotiate must come first, because its bytes are kept for the MIC. authenticate parses
 * the CHALLENGE, computes the NTLMv2 response, chooses the exported key, and sets up the signing
 * keys and two RC4 streams. seal and unseal then use those streams with one sequence counter per
 * direction. The RC4 ciphers carry state from call to call, so every seal and unseal must match
 * the peer's order exactly.
 */
package app.credssp;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

// NTLMv2 client (MS-NLMP) as CredSSP uses it without SPNEGO: NEGOTIATE, CHALLENGE, AUTHENTICATE with MIC and
// key exchange, then sealing (RC4) and signing (HMAC-MD5) with extended session security
final class Ntlm {
	// 56, KEY_EXCH, 128, VERSION, EXTENDED_SESSIONSECURITY, ALWAYS_SIGN, NTLM, SEAL, SIGN, REQUEST_TARGET, UNICODE
	private static final int clientFlags = 0xe2088235;
	/**
	 * When the server's flags contain this bit, authenticate sends a random exported key encrypted
	 * with the base key, and signature encrypts its checksum.
	 */
	private static final int keyExchFlag = 0x40000000;
	private static final byte[] version = { 10, 0, 0x61, 0x4a, 0, 0, 0, 0x0f }; // 10.0.19041, NTLMSSP_REVISION_W2K3

	private final String user, password, domain, workstation;
	private final SecureRandom random = new SecureRandom();
	/**
	 * Set by negotiate and hashed into the MIC by authenticate, so negotiate must run first.
	 */
	private byte[] negotiateMessage;
	/**
	 * The server's flags from the CHALLENGE; they are echoed in AUTHENTICATE and read by
	 * signature.
	 */
	private int flags;
	private byte[] clientSigningKey, serverSigningKey;
	private Cipher clientSealing, serverSealing;
	/**
	 * Each direction starts at 0 and rises by one per seal or unseal.
	 */
	private int clientSequence = 0, serverSequence = 0;

	Ntlm(String user, String password, String domain, String workstation) {
		this.user = user;
		this.password = password;
		// Null domain and workstation become empty strings so that unicode and the response key
		// can use them.
		this.domain = domain == null ? "" : domain;
		this.workstation = workstation == null ? "" : workstation;
	}

	/**
	 * Every message starts with the 8-byte signature and the 4-byte type; the buffer is
	 * zero-filled, so fields not written stay zero.
	 */
	private static ByteBuffer message(int type, int size) {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NTLMSSP\0".getBytes());
		b.putInt(type);
		return b;
	}

	// NEGOTIATE_MESSAGE: no domain or workstation, with the version
	byte[] negotiate() {
		// 40 bytes: 12 header, 4 flags, 16 for the two empty descriptors, then the 8-byte version
		// at offset 32.
		ByteBuffer b = message(1, 40);
		b.putInt(clientFlags);
		b.position(32);
		b.put(version);
		return negotiateMessage = b.array();
	}

	// AUTHENTICATE_MESSAGE for the server's CHALLENGE_MESSAGE (MS-NLMP 3.1.5.1.2, NTLMv2 3.3.2)
	byte[] authenticate(byte[] challenge) throws Exception {
		ByteBuffer c = ByteBuffer.wrap(challenge).order(ByteOrder.LITTLE_ENDIAN);
		// CHALLENGE layout: flags at 20, the 8-byte server challenge at 24, the TargetInfo length
		// at 40 and its offset at 44.
		flags = c.getInt(20);
		byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
		int infoOffset = c.getInt(44);
		byte[] info = Arrays.copyOfRange(challenge, infoOffset, infoOffset + (c.getShort(40) & 0xffff));

		// the server's AV pairs with MsvAvFlags "MIC present"; its MsvAvTimestamp, if any, is the time of the response
		ByteBuffer pairs = ByteBuffer.allocate(info.length + 8).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer in = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
		byte[] time = null;
		int avFlags = 0;
		// Stops at MsvAvEOL or when fewer than 4 bytes remain.
		while (in.remaining() >= 4) {
			int id = in.getShort() & 0xffff;
			int length = in.getShort() & 0xffff;
			if (id == 0) // MsvAvEOL
				break;
			byte[] value = new byte[length];
			in.get(value);
			if (id == 6) { // MsvAvFlags
				avFlags = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
				// The server's flags value is kept for the merged pair and not copied, so the
				// output holds one flags pair.
				continue;
			}
			if (id == 7) // MsvAvTimestamp
				time = value;
			pairs.putShort((short) id).putShort((short) length).put(value);
		}
		// Value 2 marks a MIC as present; the server's other flag bits are kept.
		pairs.putShort((short) 6).putShort((short) 4).putInt(avFlags | 2);
		pairs.putInt(0); // MsvAvEOL
		boolean serverTime = time != null;
		if (!serverTime) {
			// Moves Unix milliseconds to the FILETIME epoch, then multiplies by 10000 to get
			// 100-nanosecond ticks.
			long now = (System.currentTimeMillis() + 11644473600000L) * 10000; // FILETIME
			time = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(now).array();
		}
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);

		// NTLMv2_CLIENT_CHALLENGE, NTProofStr, the responses and the session key
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		// RespType and HiRespType 1 and six reserved zero bytes, then the timestamp, the client
		// challenge, 4 zero bytes, the AV pairs and 4 trailing zero bytes.
		temp.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 });
		temp.write(time);
		temp.write(clientChallenge);
		temp.write(new byte[4]);
		temp.write(pairs.array(), 0, pairs.position());
		temp.write(new byte[4]);
		// HMAC-MD5 keyed by the MD4 of the UTF-16LE password, over the upper-cased user joined
		// with the domain as given, not upper-cased.
		byte[] responseKey = hmac(md4(unicode(password)), unicode(user.toUpperCase() + domain));
		byte[] ntProof = hmac(responseKey, serverChallenge, temp.toByteArray());
		byte[] ntResponse = concat(ntProof, temp.toByteArray());
		// Both cases give 24 bytes; without a server timestamp it is the 16-byte HMAC of the two
		// challenges plus the 8-byte client challenge.
		byte[] lmResponse = new byte[24]; // Z(24) when the server sent a timestamp
		if (!serverTime)
			lmResponse = concat(hmac(responseKey, serverChallenge, clientChallenge), clientChallenge);
		byte[] sessionBaseKey = hmac(responseKey, ntProof);
		byte[] exportedKey = sessionBaseKey;
		byte[] encryptedKey = new byte[0];
		// Without key exchange, the exported key is the base key and the key field stays empty.
		if ((flags & keyExchFlag) != 0) {
			exportedKey = new byte[16];
			random.nextBytes(exportedKey);
			encryptedKey = rc4(sessionBaseKey).update(exportedKey);
		}

		// header, field descriptors (LM, NT, domain, user, workstation, session key), flags, version, MIC, payload
		byte[][] fields = { lmResponse, ntResponse, unicode(domain), unicode(user), unicode(workstation), encryptedKey };
		// 12 header, six 8-byte descriptors, 4 flags, 8 version and 16 MIC come to 88; empty
		// fields still get a descriptor of length 0.
		int size = 88;
		for (byte[] f : fields)
			size += f.length;
		ByteBuffer b = message(3, size);
		int offset = 88;
		for (byte[] f : fields) {
			// Len and MaxLen are equal, and offsets follow field order, so the payload below must
			// be written in that same order.
			b.putShort((short) f.length).putShort((short) f.length).putInt(offset);
			offset += f.length;
		}
		b.putInt(flags);
		b.put(version);
		// Skips the 16 MIC bytes at offset 72, which stay zero for now.
		b.position(88);
		for (byte[] f : fields)
			b.put(f);
		byte[] authenticate = b.array();
		// The MIC covers all three messages while its own field is still zero, then is patched in
		// at 72.
		byte[] mic = hmac(exportedKey, negotiateMessage, challenge, authenticate);
		System.arraycopy(mic, 0, authenticate, 72, 16);

		// signing and sealing keys (MS-NLMP 3.4.5.2, 3.4.5.3)
		clientSigningKey = md5(exportedKey, "session key to client-to-server signing key magic constant\0");
		serverSigningKey = md5(exportedKey, "session key to server-to-client signing key magic constant\0");
		clientSealing = rc4(md5(exportedKey, "session key to client-to-server sealing key magic constant\0"));
		serverSealing = rc4(md5(exportedKey, "session key to server-to-client sealing key magic constant\0"));
		return authenticate;
	}

	// EncryptMessage: the 16-byte signature, then the sealed message
	byte[] seal(byte[] message) throws Exception {
		// The message is encrypted before the signature, so with key exchange the checksum uses
		// the RC4 stream after the message bytes; unseal keeps the same order.
		byte[] sealed = clientSealing.update(message);
		return concat(signature(clientSigningKey, clientSealing, clientSequence++, message), sealed);
	}

	// DecryptMessage of the server's signature and sealed message; null when the signature does not match
	byte[] unseal(byte[] data) throws Exception {
		// Data shorter than 16 bytes makes copyOfRange throw; the body is decrypted first so the
		// server's RC4 stream advances in the peer's order.
		byte[] message = serverSealing.update(Arrays.copyOfRange(data, 16, data.length));
		// serverSequence advances even when the signature does not match.
		byte[] expected = signature(serverSigningKey, serverSealing, serverSequence++, message);
		return Arrays.equals(expected, Arrays.copyOf(data, 16)) ? message : null;
	}

	// NTLMSSP_MESSAGE_SIGNATURE with extended session security (MS-NLMP 3.4.4.2)
	private byte[] signature(byte[] signingKey, Cipher sealing, int sequence, byte[] message) throws Exception {
		byte[] seq = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sequence).array();
		// The first 8 bytes of HMAC-MD5 over the little-endian sequence number and the plaintext.
		byte[] checksum = Arrays.copyOf(hmac(signingKey, seq, message), 8);
		if ((flags & keyExchFlag) != 0)
			checksum = sealing.update(checksum);
		// Version 1 (4 bytes), checksum (8), sequence number (4): 16 bytes.
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1).put(checksum).put(seq).array();
	}

	static byte[] unicode(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	private static byte[] md4(byte[] data) {
		MD4Digest d = new MD4Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[16];
		d.doFinal(out, 0);
		return out;
	}

	private static byte[] md5(byte[] key, String magic) throws Exception {
		return MessageDigest.getInstance("MD5").digest(concat(key, magic.getBytes("US-ASCII")));
	}

	private static byte[] hmac(byte[] key, byte[]... data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		for (byte[] d : data)
			mac.update(d);
		return mac.doFinal();
	}

	private static Cipher rc4(byte[] key) throws Exception {
		// ENCRYPT_MODE also serves for decryption, since RC4 XORs the same keystream either way.
		Cipher c = Cipher.getInstance("ARCFOUR");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return c;
	}
}
