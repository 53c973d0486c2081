/*
 * Opens a TCP connection to the RDP host, layers client-mode TLS over it and runs CredSSP
 * authentication inside that TLS channel. openSocket replaces any earlier socket with a new one.
 * onSocketReady calls wrapSocket, which swaps the inherited socket and data streams for TLS-backed
 * ones. It then hands the TLS socket to CredSspClient and adopts the socket and four streams it
 * returns. Any failure from either step propagates with its original type.
 */
package solvotix.tsweb.juergenwagner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import config.TransportOptions;
import app.credssp.CredSspClient;

public final class SecureTlsSocket extends RdpTransport
{
	/**
	 * One array is shared by every connection; its trust manager accepts any server certificate
	 * chain.
	 */
	private static TrustManager[] trustManagers = { new TrustAllCertificates() };

	public SecureTlsSocket(RdpContext rdpContext)
	{
		super(rdpContext, false);
	}

	@Override
	protected final void openSocket(InetAddress ip, int port) throws IOException
	{
		if (socket != null)
		{
			// A socket left from an earlier attempt goes to closeSocket before the field is
			// overwritten.
			closeSocket(true);
		}
		socket = new Socket();
		// The timeout is in milliseconds, so a host that does not accept within 3 seconds makes
		// connect throw.
		socket.connect(new InetSocketAddress(ip, port), 3000);
	}

	@SuppressWarnings("null")
	@Override
	protected final Socket wrapSocket(Socket socket) throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		// Use TLS 1 or higher flavor
		SSLContext context = SSLContext.getInstance("TLS");
		SecureRandom random = new SecureRandom();
		context.init(null, trustManagers, random);

		SSLSocketFactory socketFactory = context.getSocketFactory();

		// autoClose is true, so closing the TLS socket also closes the wrapped TCP socket.
		SSLSocket ssl = (SSLSocket) socketFactory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
		ssl.setUseClientMode(true);

		// Preparing the iostreams
		this.socket = ssl;
		this.bufferedInput = new BufferedInputStream(ssl.getInputStream());
		this.inputStream = new DataInputStream(this.bufferedInput);
		this.bufferedOutput = new BufferedOutputStream(ssl.getOutputStream());
		this.outputStream = new DataOutputStream(this.bufferedOutput);

		// getSession runs the handshake if it has not happened yet, so cipher negotiation happens
		// here.
		SSLSession session = ssl.getSession();

		// Log the ciphers to debug
		Certificate certificate = session.getPeerCertificates()[0];
		// Index 0 is the server's own certificate; for a 2048-bit RSA key the modulus bit length
		// printed is 2048.
		if (certificate.getPublicKey() instanceof RSAPublicKey)
		{
			final RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
			System.out.println("RDP encryption: " + session.getCipherSuite() + " > RSA key size: " + publicKey.getModulus().bitLength());
		}
		else
		{
			System.out.println("RDP encryption: " + session.getCipherSuite());
		}
		return ssl;
	}

	@Override
	protected final void onSocketReady(Socket ssl)
	{
		try
		{
			// CredSSP runs inside TLS
			Object result[] = CredSspClient.connect(wrapSocket(ssl), context.options.user, context.options.password, context.options.domain, context.options.hostname, TransportOptions.authOptions);

			// Array positions are fixed: socket, data input, data output, buffered input, buffered
			// output.
			socket = (Socket) result[0];
			inputStream = (DataInputStream) result[1];
			outputStream = (DataOutputStream) result[2];
			bufferedInput = (BufferedInputStream) result[3];
			bufferedOutput = (BufferedOutputStream) result[4];
		}
		catch (Throwable thrown)
		{
			// Rethrow checked exceptions without declaring them, keeping their type (NlaException: logon refused)
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * T is inferred as RuntimeException at the call site, so no checked exception is declared, yet
	 * the original object is thrown unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
