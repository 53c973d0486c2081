/*
 * Integration test that starts an Xrdp server and two Gateway instances in a temporary folder. b
 * serves files, holds a certificate and logins, and reaches xrdp directly; a reaches anything only
 * through its balance.bin routes to b. Each test talks raw HTTP, TLS or X.224 over sockets and
 * checks the bytes that come back, mostly the body after the blank line. Class setup, including
 * a's balance.bin thread, must finish before any test runs, and stop tears down both gateways and
 * xrdp.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.AbstractChannel;
import org.jboss.netty.channel.AbstractChannelSink;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelConfig;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DefaultChannelConfig;
import org.jboss.netty.util.CharsetUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.Xrdp;

/** Gateway a balances to gateway b (balance.bin), naming the client in the forwarded-connection header; routes registered with SUB; LPW and webcredentials.ini logins; ZIP. */
public class BalanceTest {
	static Xrdp xrdp;
	static Gateway a, b;
	static File base;

	// X.224 Connection Request (TPKT), asking for TLS
	static final byte[] CONNECT = { 3, 0, 0, 19, 14, (byte) 0xe0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 1, 0, 0, 0 };

	@BeforeClass
	public static void start() throws Exception {
		xrdp = new Xrdp("security_layer=tls", "fork=false");
		base = Files.createTempDirectory("balance").toFile();
		File dirB = new File(base, "b"), dirA = new File(base, "a");
		new File(dirB, "software").mkdirs();
		new File(dirA, "software").mkdirs();
		new File(base, "UserDesktop/files").mkdirs();
		// b's data folder is b/software/: webcredentials.ini is two folders up
		Files.write(new File(base, "UserDesktop/files/webcredentials.ini").toPath(),
				"[wuser]\r\nWebPassword=\r\nWinUser=winner\r\nWinPassword=pw\r\n".getBytes());
		GatewayHttpsTest.keystore(new File(dirB, "software/cert.jks"), "secret");
		Files.write(new File(dirB, "who.txt").toPath(), "B".getBytes());
		Files.write(new File(dirA, "who.txt").toPath(), "A".getBytes());
		// b has to start first, because a's balance.bin needs b.httpPort.
		b = new Gateway(dirB, xrdp.port);
		// Two routes to b: by the host name b.test and by the /~~bpath path.
		Files.write(new File(dirA, "software/balance.bin").toPath(),
				("b.test=127.0.0.1:" + b.httpPort + "\r\n/~~bpath=127.0.0.1:" + b.httpPort + "\r\n").getBytes());
		// a's own RDP port is closed: only a route reaches xrdp
		a = new Gateway(dirA, TestPorts.freePort());
		// balance.bin is read by a thread of its own, which may end after the ports are open
		a.waitFor("Balanced domains only: 1", 30000);
	}

	@AfterClass
	public static void stop() throws Exception {
		a.stop();
		b.stop();
		xrdp.stop();
	}

	/** Sends the bytes to the port and reads the answer until the other end closes. */
	static byte[] exchange(Socket s, byte[] bytes) throws Exception {
		// The try closes the socket after reading. readAllBytes ends only when the server closes,
		// hence HTTP/1.0 and Connection: close in the requests, with the 10 s timeout as a
		// backstop.
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(bytes);
			return socket.getInputStream().readAllBytes();
		}
	}

	static String get(Gateway g, String path, String host) throws Exception {
		return new String(exchange(new Socket("127.0.0.1", g.httpPort),
				("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes()), "UTF-8");
	}

	/** Sends an X.224 Connection Request; true if an X.224 Connection Confirm came back. */
	static boolean rdpConfirmed(byte[] prefix) throws Exception {
		try (Socket s = new Socket("127.0.0.1", a.httpPort)) {
			s.setSoTimeout(10000);
			// The prefix goes in front of the Connection Request in the same write.
			byte[] request = java.util.Arrays.copyOf(prefix, prefix.length + CONNECT.length);
			System.arraycopy(CONNECT, 0, request, prefix.length, CONNECT.length);
			s.getOutputStream().write(request);
			InputStream in = s.getInputStream();
			byte[] reply = in.readNBytes(6);
			// Byte 0 is TPKT version 3 and byte 5, after the 4-byte TPKT header and the length
			// indicator, is the X.224 code; a connection closed before 6 bytes gives false.
			return reply.length == 6 && reply[0] == 3 && (reply[5] & 0xff) == 0xd0;
		}
	}

	@Test
	public void hostHeaderGoesToTheSecondGateway() throws Exception {
		// Same port and path each time: the Host header alone picks b's who.txt or a's own.
		assertTrue(get(a, "/who.txt", "b.test").endsWith("\r\n\r\nB"));
		assertTrue(get(a, "/who.txt", "127.0.0.1").endsWith("\r\n\r\nA"));
	}

	@Test
	public void sniNameGoesToTheSecondGateway() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// The trust store holds only b's certificate, so the handshake completes only if b answers
		// through a.
		ks.load(new FileInputStream(new File(b.dir, "software/cert.jks")), "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext trustB = SSLContext.getInstance("TLS");
		trustB.init(null, tmf.getTrustManagers(), null);
		SSLSocket s = (SSLSocket) trustB.getSocketFactory().createSocket("127.0.0.1", a.httpPort);
		SSLParameters p = s.getSSLParameters();
		// SNI names b.test while the Host header names a's own address, so only the SNI name can
		// route to b.
		p.setServerNames(List.of(new SNIHostName("b.test")));
		s.setSSLParameters(p);
		String reply = new String(exchange(s, "GET /who.txt HTTP/1.0\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes()));
		assertTrue(reply, reply.endsWith("\r\n\r\nB"));
	}

	/** The direct tunnel to ~~bpath's gateway, which relays what follows jwsDIR to its RDP host. */
	@Test
	public void tildePathTunnelGoesToTheSecondGateway() throws Exception {
		// a's own RDP target is a closed port, so a confirm shows that the ~~bpath tunnel reached
		// b's side.
		assertTrue(rdpConfirmed("jwsDIR+J+W+S+x/~~bpath]".getBytes()));
	}

	/** The client that a forwarded-connection header alone, read on an in-memory connection from peer (nothing is sent), names. */
	static String forwardedClient(String peer) {
		InetSocketAddress from = new InetSocketAddress(peer, 40000), to = new InetSocketAddress("127.0.0.1", 80);
		// The pipeline holds only the detection handler, and the sink swallows every downstream
		// event, so nothing is sent.
		PipelineInfo pipeline = new PipelineInfo();
		pipeline.addLast("detect", new PortUnificationHandler());
		Channel channel = new AbstractChannel(null, null, pipeline, new AbstractChannelSink() {
			public void eventSunk(ChannelPipeline p, ChannelEvent e) {
			}
		}) {
			public ChannelConfig getConfig() { return new DefaultChannelConfig(); }
			public boolean isBound() { return true; }
			public boolean isConnected() { return true; }
			public SocketAddress getLocalAddress() { return to; }
			public SocketAddress getRemoteAddress() { return from; }
		};
		Channels.fireChannelConnected(channel, from);
		Channels.fireMessageReceived(channel, ChannelBuffers.copiedBuffer("SJW/10.1.2.3:5000,10.1.2.3,/127.0.0.1:80,80(#)", CharsetUtil.ISO_8859_1));
		return pipeline.remoteHost;
	}

	/** A gateway on this machine names the client it forwards; a sender that is neither loopback nor in balance.bin does not. */
	@Test
	public void forwardedHeaderNamesTheClientOnlyFromATrustedGateway() throws Exception {
		// From a loopback peer the client named in the header is taken; from a peer that is
		// neither loopback nor listed, remoteHost stays the peer's own address.
		assertEquals("10.1.2.3", forwardedClient("127.0.0.1"));
		assertEquals("192.0.2.7", forwardedClient("192.0.2.7"));
	}

	@Test
	public void subRouteIsUsedByTheNextRdpConnection() throws Exception {
		// Holds only while no SUB route exists on a, whose own RDP port is an unused free port.
		assertFalse(rdpConfirmed(new byte[0]));
		// SUB answers with body 1 and routes the next RDP connection on a to b.test, whose RDP
		// port is xrdp.
		assertTrue(get(a, "/socket.io/SUB?jwsJWS1:b.test", "127.0.0.1").endsWith("\r\n\r\n1"));
		assertTrue(rdpConfirmed(new byte[0]));
	}

	/** The script a page on b gets when it connects as user: it names the Windows user the session logs on with. */
	static void logsOnAs(String user, String winUser) throws Exception {
		// A nanoTime value in -H keeps each page's session apart; -u passes the login under test.
		WebSocketSessionTest.Page page = new WebSocketSessionTest.Page(b, "-M v4.47 -H l" + System.nanoTime() + " -u " + user + " -W 0:20000 -g 800x600 127.0.0.1");
		try {
			// The Windows user must appear Base64-encoded in W.setUser within the final script.
			assertTrue(page.script("W.finalLoad();").contains("W.setUser('" + Base64.getEncoder().encodeToString(winUser.getBytes()) + "');"));
		} finally {
			// Aborting in finally keeps a failed assertion from leaving the WebSocket open.
			page.ws.abort();
		}
	}

	@Test
	public void lpwHandleLogsOnWithTheStoredCredentials() throws Exception {
		String reply = get(b, "/socket.io/LPW?WinUser=lpwuser&WinPassword=secret2", "127.0.0.1");
		// The handle follows the header's blank line and a leading *, hence the +5.
		String handle = reply.substring(reply.indexOf("\r\n\r\n*") + 5);
		assertTrue(reply, handle.length() > 30);
		logsOnAs("@" + handle, "lpwuser");
	}

	@Test
	public void webcredentialsIniLogsOnWithItsCredentials() throws Exception {
		// In the webcredentials.ini that start writes, wuser's WinUser is winner.
		logsOnAs("@wuser", "winner");
	}

	static String sil(Gateway g, String login) throws Exception {
		// The login string travels Base64-encoded right after SIL.
		return get(g, "/socket.io/SIL" + Base64.getEncoder().encodeToString(login.getBytes()), "127.0.0.1");
	}

	/** SIL answers a login that b knows; through a only with ;server= naming b, as the LPW handle is b's. */
	@Test
	public void silLooksUpTheLoginHereOrOnTheNamedGateway() throws Exception {
		assertTrue(sil(b, "@wuser;;server=;timing=1").endsWith("\r\n\r\nW.setUser('" + Base64.getEncoder().encodeToString("winner".getBytes()) + "');"));
		String reply = get(b, "/socket.io/LPW?WinUser=siluser&WinPassword=pw&WebPassword=wp", "127.0.0.1");
		String handle = reply.substring(reply.indexOf("\r\n\r\n*") + 5);
		String setUser = "\r\n\r\nW.setUser('" + Base64.getEncoder().encodeToString("siluser".getBytes()) + "');";
		// Through a, a server= naming b's port gets b's answer. With server empty, a answers 403,
		// and b answers 403 for a wrong web password.
		assertTrue(sil(a, "@" + handle + ";wp;server=127.0.0.1:" + b.httpPort + ";timing=1").endsWith(setUser));
		assertTrue(sil(a, "@" + handle + ";wp;server=;timing=1").startsWith("HTTP/1.1 403"));
		assertTrue(sil(b, "@" + handle + ";no;server=;timing=1").startsWith("HTTP/1.1 403"));
	}

	/** third.bin, reread on w0j3, puts its tag after the port the tunnel page is told. */
	@Test
	public void thirdBinTagsTheTunnelPort() throws Exception {
		Files.write(new File(b.dir, "software/third.bin").toPath(), "-x\r\n".getBytes());
		// Requesting w0j3third.bin makes b reread the file; the reply mentions its name.
		assertTrue(get(b, "/w0j3third.bin", "127.0.0.1").contains("third.bin"));
		String told = "";
		// The reread may take effect a little later, so the upgrade is retried every 50 ms for up
		// to 5 s until W.tunPort ends with the -x tag.
		for (long end = System.currentTimeMillis() + 5000; !told.endsWith("W.tunPort('" + b.httpPort + "-x');") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			try (Socket s = new Socket("127.0.0.1", b.httpPort)) {
				s.setSoTimeout(10000);
				s.getOutputStream().write(("GET /socket,io/websocket HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
				StringBuilder in = new StringBuilder();
				// Reads one byte at a time until a complete W.tunPort call ending in "');" or the
				// end of the stream.
				for (int c; (in.indexOf("W.tunPort(") < 0 || !in.toString().endsWith("');")) && (c = s.getInputStream().read()) >= 0; )
					in.append((char) c);
				told = in.toString();
			}
		}
		assertTrue(told, told.endsWith("W.tunPort('" + b.httpPort + "-x');"));
	}

	@Test
	public void cliQuitEndsThePageSession() throws Exception {
		// The unique hash names only this page's session for CLIQ.
		String hash = "q" + System.nanoTime();
		WebSocketSessionTest.Page page = new WebSocketSessionTest.Page(b, "-M v4.47 -H " + hash + " -W 0:20000 -g 800x600 127.0.0.1");
		try {
			page.script("W.finalLoad();");
			// CLIQ answers ALIVE for a live session, and the page's WebSocket must then close
			// within awaitClosed's limit.
			assertTrue(get(b, "/socket.io/CLIQ" + Base64.getEncoder().encodeToString(hash.getBytes()), "127.0.0.1").endsWith("\r\n\r\nALIVE"));
			page.awaitClosed(20);
		} finally {
			page.ws.abort();
		}
	}

	@Test
	public void zipReturnsTheJarWithTheAddedEntry() throws Exception {
		// A jar with a single entry, a.txt, in b's folder for ZIP to read.
		try (ZipOutputStream jar = new ZipOutputStream(new java.io.FileOutputStream(new File(b.dir, "c.jar")))) {
			jar.putNextEntry(new ZipEntry("a.txt"));
			jar.write("a".getBytes());
		}
		byte[] reply = exchange(new Socket("127.0.0.1", b.httpPort), "GET /socket.io/ZIP/c.jar?file=c.jar&add=hello HTTP/1.0\r\n\r\n".getBytes());
		File out = new File(base, "out.jar");
		String head = new String(reply, "ISO-8859-1");
		// The body after the header's blank line is the returned jar.
		Files.write(out.toPath(), java.util.Arrays.copyOfRange(reply, head.indexOf("\r\n\r\n") + 4, reply.length));
		// Needs an unzip program on the PATH to list the entries.
		Process unzip = new ProcessBuilder("unzip", "-l", out.getPath()).redirectErrorStream(true).start();
		String list = new String(unzip.getInputStream().readAllBytes());
		// Both the original a.txt and the entry named by ZipPacker.ADDED must be listed.
		assertTrue(list, list.contains("a.txt") && list.contains(com.ZipPacker.ADDED));
	}
}
