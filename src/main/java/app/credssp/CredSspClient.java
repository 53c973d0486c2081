/*
 * Runs the client side of CredSSP over a socket whose TLS session is already set up, then hands
 * back the streams for the traffic that follows. connect drives one fixed sequence. It sends a
 * TSRequest with the NTLM NEGOTIATE and reads back the CHALLENGE for Ntlm.authenticate. It then
 * sends AUTHENTICATE with the sealed key binding, checks the server's sealed proof, and sends the
 * sealed password credentials. request builds each outgoing TSRequest, receive splits each reply
 * by context tag, and checkError turns an errorCode into an exception. The one Ntlm instance holds
 * the keys and sequence numbers, so its seal and unseal calls must keep this order.
 */
package app.credssp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import solvotix.tsweb.juergenwagner.nla.NlaException;

// CredSSP (MS-CSSP) client with NTLM (no SPNEGO) over the TLS socket that SecureTlsSocket opened:
// TSRequest exchange, public key binding, then the password credentials
public final class CredSspClient {
	/**
	 * Highest version offered; the version used afterwards is the smaller of this and the
	 * server's.
	 */
	private static final int version = 6;

	// returns {Socket ssl, DataInputStream, DataOutputStream, BufferedInputStream, BufferedOutputStream}
	public static Object[] connect(Socket socket, String user, String password, String domain, String computerName,
			int authOptions) throws Exception {
		// The cast fails unless the socket is an SSLSocket, whose session supplies the server
		// certificate read below.
		SSLSocket ssl = (SSLSocket) socket;
		// SubjectPublicKey of the server's certificate: the key pubKeyAuth binds to
		byte[] publicKey = SubjectPublicKeyInfo.getInstance(ssl.getSession().getPeerCertificates()[0].getPublicKey()
				.getEncoded()).getPublicKeyData().getBytes();
		// These same buffered objects are returned to the caller, so bytes already read ahead stay
		// available after the exchange.
		BufferedInputStream bufferedInput = new BufferedInputStream(ssl.getInputStream());
		BufferedOutputStream bufferedOutput = new BufferedOutputStream(ssl.getOutputStream());
		Ntlm ntlm = new Ntlm(user, password, domain, computerName);

		// NEGOTIATE, CHALLENGE
		send(bufferedOutput, request(version, ntlm.negotiate(), null, null, null));
		ASN1Encodable[] r = receive(bufferedInput);
		// An errorCode in this first reply is reported as IOException, not as a refused logon.
		checkError(r, false);
		// Example: a server answering 3 gives 3, so no nonce is sent and the plain-key binding is
		// used; a server answering 7 still gives 6.
		int peerVersion = Math.min(version, ASN1Integer.getInstance(r[0]).intValueExact());
		// Only the first NegoData entry is read, and the octets of its negoToken [0] are the raw
		// CHALLENGE_MESSAGE.
		ASN1Sequence token = ASN1Sequence.getInstance(ASN1Sequence.getInstance(r[1]).getObjectAt(0));
		byte[] challenge = ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(token.getObjectAt(0))
				.getExplicitBaseObject()).getOctets();

		// AUTHENTICATE with pubKeyAuth: the key itself up to version 4, its hash with a nonce from version 5
		byte[] authenticate = ntlm.authenticate(challenge);
		// Stays null below version 5, so request leaves out the clientNonce field.
		byte[] nonce = null;
		byte[] binding = publicKey;
		if (peerVersion >= 5) {
			nonce = new byte[32];
			new SecureRandom().nextBytes(nonce);
			binding = sha256("CredSSP Client-To-Server Binding Hash\0", nonce, publicKey);
		}
		// authenticate must run before seal because it derives the sealing keys; this seal uses
		// client sequence number 0.
		send(bufferedOutput, request(peerVersion, authenticate, null, ntlm.seal(binding), nonce));
		try {
			r = receive(bufferedInput);
		} catch (EOFException e) {
			throw new NlaException("CredSSP: the server closed the connection after the authentication (logon refused)");
		}
		// With true, an errorCode now becomes an NlaException.
		checkError(r, true);

		// the server proves it holds the key: the key with its first byte plus one, or the server-to-client hash
		byte[] expected;
		if (peerVersion >= 5) {
			expected = sha256("CredSSP Server-To-Client Binding Hash\0", nonce, publicKey);
		} else {
			// Cloned so the increment leaves publicKey unchanged; the byte wraps, so 0xFF becomes
			// 0x00.
			expected = publicKey.clone();
			expected[0]++;
		}
		// unseal returns null on a bad signature, which Arrays.equals treats as a mismatch; the
		// call also moves the server sequence number to 1.
		if (r[3] == null || !Arrays.equals(expected, ntlm.unseal(ASN1OctetString.getInstance(r[3]).getOctets())))
			throw new IOException("CredSSP: the server's public key proof does not match");

		// TSCredentials with TSPasswordCreds
		byte[] passwordCreds = new DERSequence(new ASN1Encodable[] {
				new DERTaggedObject(0, new DEROctetString(Ntlm.unicode(domain == null ? "" : domain))),
				new DERTaggedObject(1, new DEROctetString(Ntlm.unicode(user))),
				new DERTaggedObject(2, new DEROctetString(Ntlm.unicode(password))) }).getEncoded();
		// credType 1 selects password credentials, and the encoded TSPasswordCreds go inside as an
		// OCTET STRING.
		byte[] credentials = new DERSequence(new ASN1Encodable[] { new DERTaggedObject(0, new ASN1Integer(1)),
				new DERTaggedObject(1, new DEROctetString(passwordCreds)) }).getEncoded();
		// Sealed with client sequence number 1; no reply is read, so the server's next bytes go to
		// the caller.
		send(bufferedOutput, request(peerVersion, null, ntlm.seal(credentials), null, null));
		System.out.println("CredSSP version " + peerVersion + ": logged on as " + user);

		// The Data streams wrap the buffered streams returned beside them, so both pairs share one
		// buffer.
		return new Object[] { ssl, new DataInputStream(bufferedInput), new DataOutputStream(bufferedOutput),
				bufferedInput, bufferedOutput };
	}

	// errorCode of a TSRequest (version 3 on); after the authentication it means the logon failed
	private static void checkError(ASN1Encodable[] r, boolean afterAuthentication) throws Exception {
		// A missing errorCode [4] means success; intValue keeps the low 32 bits, so -1 prints as
		// FFFFFFFF.
		if (r[4] == null)
			return;
		String message = String.format("CredSSP: the server answered error 0x%08X", ASN1Integer.getInstance(r[4])
				.getValue().intValue());
		if (afterAuthentication)
			throw new NlaException(message + " (logon refused)");
		throw new IOException(message);
	}

	// TSRequest ::= SEQUENCE { version [0], negoTokens [1], authInfo [2], pubKeyAuth [3], errorCode [4], clientNonce [5] }
	private static byte[] request(int version, byte[] token, byte[] authInfo, byte[] pubKeyAuth, byte[] nonce)
			throws IOException {
		// Fields go in the TSRequest's tag order; a null argument leaves its field out, and
		// errorCode [4] is never sent.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(0, new ASN1Integer(version)));
		if (token != null) // NegoData ::= SEQUENCE OF SEQUENCE { negoToken [0] OCTET STRING }
			v.add(new DERTaggedObject(1, new DERSequence(new DERSequence(new DERTaggedObject(0,
					new DEROctetString(token))))));
		if (authInfo != null)
			v.add(new DERTaggedObject(2, new DEROctetString(authInfo)));
		if (pubKeyAuth != null)
			v.add(new DERTaggedObject(3, new DEROctetString(pubKeyAuth)));
		if (nonce != null)
			v.add(new DERTaggedObject(5, new DEROctetString(nonce)));
		return new DERSequence(v).getEncoded();
	}

	private static void send(OutputStream out, byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	// one TSRequest, its fields by tag number
	private static ASN1Encodable[] receive(InputStream in) throws IOException {
		// A new ASN1InputStream per call reads one object from the shared buffered stream; null
		// means the stream ended first.
		ASN1Primitive p = new ASN1InputStream(in).readObject();
		if (p == null)
			throw new EOFException("CredSSP: connection closed");
		// Indexed by tag number 0 to 5; absent fields stay null, and tags 6 and above are ignored.
		ASN1Encodable[] fields = new ASN1Encodable[6];
		for (ASN1Encodable e : ASN1Sequence.getInstance(p)) {
			ASN1TaggedObject t = ASN1TaggedObject.getInstance(e);
			if (t.getTagNo() < fields.length)
				fields[t.getTagNo()] = t.getExplicitBaseObject();
		}
		return fields;
	}

	private static byte[] sha256(String magic, byte[] nonce, byte[] publicKey) throws Exception {
		// Called only from version 5 on, so nonce is never null here; the hash input is magic,
		// then nonce, then key.
		return MessageDigest.getInstance("SHA-256").digest(Ntlm.concat(magic.getBytes("US-ASCII"), nonce, publicKey));
	}
}
