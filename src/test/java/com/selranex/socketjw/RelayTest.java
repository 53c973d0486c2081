/*
 * Checks that the gateway's one HTTP port also relays other protocols. Setup starts xrdp, a plain
 * loopback socket as the RD Gateway host named in software/rdgp.bin, and a private sshd with fresh
 * keys, then a gateway given the xrdp and sshd ports. Three tests talk to the port over real
 * sockets. refusesRdpFromOutside instead feeds bytes straight into a PortUnificationHandler
 * through proxy objects so it can fake the local address, and it changes NSIOServer's static
 * settings, restoring them in finally.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelState;
import org.jboss.netty.channel.UpstreamChannelStateEvent;
import org.jboss.netty.channel.UpstreamMessageEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.Xrdp;

/** Raw relays on the gateway's port: native RDP to xrdp, RD Gateway requests to rdgp.bin's host, SSH after "_AU" to sshd. */
public class RelayTest {
	static Xrdp xrdp;
	static ServerSocket rdg;
	static Gateway gateway;
	static File sshDir;
	static Process sshd;

	@BeforeClass
	public static void start() throws Exception {
		xrdp = new Xrdp("security_layer=tls", "fork=false");
		// Nothing accepts on this socket until the RDG test, so the gateway's connection waits in
		// the backlog of 5 until then.
		rdg = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		File dir = Files.createTempDirectory("gateway").toFile();
		new File(dir, "software").mkdirs();
		// rdgp.bin holds host:port as plain text in the gateway's folder, and the RDG test expects
		// the relayed request to arrive on this socket.
		Files.write(new File(dir, "software/rdgp.bin").toPath(), ("127.0.0.1:" + rdg.getLocalPort()).getBytes());
		sshDir = Files.createTempDirectory("sshd").toFile();
		for (String key : new String[] { "host", "user" })
			new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", sshDir + "/" + key).start().waitFor();
		int sshPort = TestPorts.freePort();
		// StrictModes no stops sshd from rejecting the temp folder's key files over their modes or
		// ownership. UsePAM no and PidFile none mean no system-wide setup is needed.
		Files.write(new File(sshDir, "sshd_config").toPath(), ("ListenAddress 127.0.0.1\nPort " + sshPort + "\nHostKey " + sshDir + "/host\nAuthorizedKeysFile "
				+ sshDir + "/user.pub\nStrictModes no\nUsePAM no\nPidFile none\n").getBytes());
		new File("/run/sshd").mkdirs();// sshd's privilege separation folder, made by the system's service when it runs
		// -D keeps sshd in the foreground as this process, so destroy in stop ends it.
		sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-f", sshDir + "/sshd_config").start();
		gateway = new Gateway(dir, xrdp.port, sshPort);
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
		xrdp.stop();
		rdg.close();
		sshd.destroy();
	}

	/** Reads until the text has come (or the stream ends). */
	static String readUntil(InputStream in, String end) throws Exception {
		StringBuilder s = new StringBuilder();
		// Reading one byte at a time means nothing after the end text is taken from the stream, so
		// the caller can keep reading. Each byte becomes one char.
		for (int c; s.indexOf(end) < 0 && (c = in.read()) >= 0; )
			s.append((char) c);
		return s.toString();
	}

	@Test(timeout = 30000)
	public void rdesktopReachesXrdpThroughTheGateway() throws Exception {
		// Runs the Rdesktop class in its own JVM with this test's class path, aimed at the
		// gateway's HTTP port rather than xrdp's. Merging stderr means "Connection successful" is
		// seen on either stream.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"solvotix.tsweb.juergenwagner.Rdesktop", "-u", "x", "-p", "y", "127.0.0.1:" + gateway.httpPort).redirectErrorStream(true).start();
		try {
			// endsWith tells "the text came" apart from "the stream ended first", since readUntil
			// then returns whatever arrived.
			assertTrue(readUntil(p.getInputStream(), "Connection successful").endsWith("Connection successful"));
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void rdgOutDataReachesTheRdGatewayAndTheReplyComesBack() throws Exception {
		try (Socket client = new Socket("127.0.0.1", gateway.httpPort)) {
			client.getOutputStream().write("RDG_OUT_DATA /remoteDesktopGateway/ HTTP/1.1\r\nHost: gw\r\n\r\n".getBytes());
			// The gateway connects to rdg on its own after reading the request, and the bytes must
			// arrive unchanged, including the blank line.
			try (Socket server = rdg.accept()) {
				assertEquals("RDG_OUT_DATA /remoteDesktopGateway/ HTTP/1.1\r\nHost: gw\r\n\r\n", readUntil(server.getInputStream(), "\r\n\r\n"));
				server.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				assertEquals("HTTP/1.1 200 OK\r\n\r\n", readUntil(client.getInputStream(), "\r\n\r\n"));
			}
		}
	}

	/** OpenSSH's ssh through a proxy that sends "_AU" alone, then (once sshd's banner came back) carries the connection to the gateway's port
	 *  until ssh's end (ssh hangs up on its proxy when it ends: the proxy ignores that and sends what ssh wrote last). */
	@Test(timeout = 30000)
	public void sshAfterTheMarkerLogsInToSshdAndRunsACommand() throws Exception {
		// The ProxyCommand ignores HUP and opens fd 3 to the gateway. It writes "_AU" with no
		// newline and reads one line, sshd's banner, which it passes on to ssh. It then copies the
		// socket to ssh in the background and ssh to the socket in the foreground. kill $! ends
		// the background copy once ssh's side closes.
		Process ssh = new ProcessBuilder("ssh", "-i", sshDir + "/user", "-o", "BatchMode=yes", "-o", "StrictHostKeyChecking=no", "-o", "UserKnownHostsFile=/dev/null",
				"-o", "LogLevel=ERROR", "-o", "ProxyCommand=bash -c 'trap \"\" HUP; exec 3<>/dev/tcp/127.0.0.1/" + gateway.httpPort + "; printf _AU >&3; IFS= read -r l <&3; echo \"$l\"; cat <&3 & cat >&3; kill $!'",
				System.getProperty("user.name") + "@127.0.0.1", "echo ran as $(id -un)").redirectErrorStream(true).start();
		// readAllBytes returns when ssh exits, and the output must be exactly the remote command's
		// one line, since LogLevel=ERROR keeps warnings out.
		assertEquals("ran as " + System.getProperty("user.name") + "\n", new String(ssh.getInputStream().readAllBytes()));
	}

	/** Sends bytes to a fresh PortUnificationHandler on a connection that came in on local (no network): true if it closed. */
	static boolean closes(InetSocketAddress local, String bytes) throws Exception {
		boolean[] closed = new boolean[1];
		// The proxy Channel answers only addresses, open state, close and identity; every other
		// method returns null. close sets the flag that isConnected and isOpen then report, and
		// that flag is the result.
		Channel ch = (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class[] { Channel.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getLocalAddress": return local;
			case "getRemoteAddress": return new InetSocketAddress("10.1.2.3", 50000);
			case "isConnected": case "isOpen": return !closed[0];
			case "close": closed[0] = true; return null;
			// Identity-based hashCode and equals let the proxy serve as a key in maps and sets
			// like a real channel.
			case "hashCode": return System.identityHashCode(p);
			case "equals": return p == a[0];
			default: return null;
			}
		});
		// Each call builds a new pipeline and handler. Whatever lasts from one call to the next
		// must live in NSIOServer's statics, which is why the test clears contentHandlers in
		// finally.
		PipelineInfo pipeline = new PipelineInfo();
		PortUnificationHandler puh = new PortUnificationHandler();
		pipeline.addLast("unification", puh);
		ChannelHandlerContext ctx = (ChannelHandlerContext) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class[] { ChannelHandlerContext.class },
				(p, m, a) -> m.getName().equals("getPipeline") ? pipeline : m.getName().equals("getChannel") ? ch : null);
		// The connected event comes before the message, the same order a real channel delivers
		// them in.
		puh.channelConnected(ctx, new UpstreamChannelStateEvent(ch, ChannelState.CONNECTED, local));
		// ISO-8859-1 turns each char into one byte, so the octal escapes in the request become
		// exactly those bytes.
		puh.messageReceived(ctx, new UpstreamMessageEvent(ch, ChannelBuffers.wrappedBuffer(bytes.getBytes("ISO-8859-1")), null));
		return closed[0];
	}

	/** Native RDP that came in on a non-loopback address: refused with a negative rdpPort; in proof mode until jwsJWS1 proved the client. */
	@Test
	public void refusesRdpFromOutside() throws Exception {
		String request = "\3\0\0\13\6\340\0\0\0\0\0";
		InetSocketAddress outside = new InetSocketAddress("10.0.0.1", 3389), inside = new InetSocketAddress("127.0.0.1", 3389);
		// These are static fields shared with every other test in the JVM, so they are saved here
		// and restored in finally.
		Object[] rdpTarget = NSIOServer.rdpTarget;
		int rdpPort = NSIOServer.rdpPort;
		// The handler relays accepted RDP to this socket. The 5-second timeout makes accept fail
		// instead of hanging if no relay comes.
		try (ServerSocket target = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
			target.setSoTimeout(5000);
			NSIOServer.rdpPort = target.getLocalPort();
			NSIOServer.rdpTarget = new Object[] { "127.0.0.1", new int[] { target.getLocalPort() } };
			NSIOServer.rdpPortNegated = true;
			assertTrue(closes(outside, request));
			assertFalse(closes(inside, request));
			target.accept().close();
			NSIOServer.rdpPortNegated = false;
			// With rdpPortSuffix instead, outside RDP is closed until a "jwsJWS1:" message on
			// another channel with the same addresses. The next outside request then goes through
			// to target.
			NSIOServer.rdpPortSuffix = true;
			assertTrue(closes(outside, request));
			// The result is ignored; only the effect this message has on the later request
			// matters.
			closes(outside, "jwsJWS1:unknown.example");
			assertFalse(closes(outside, request));
			target.accept().close();
		} finally {
			NSIOServer.rdpPortNegated = NSIOServer.rdpPortSuffix = false;
			NSIOServer.rdpTarget = rdpTarget;
			NSIOServer.rdpPort = rdpPort;
			NSIOServer.contentHandlers.clear();
		}
	}
}
