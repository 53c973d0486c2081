/*
 * Runs the command-line client against two xrdp instances, one per security layer, and against a
 * port where nothing listens, judging each run by the text it prints. The connection tests start
 * the client in a child JVM; a daemon thread copies its merged output into a StringBuffer while
 * the test polls it. The option and server-list tests call run in this JVM instead, and target
 * captures System.out to read which host the client went to. Static NSIOServer settings are
 * changed only inside a try and restored in its finally.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.TestPorts;

/** The command-line client (README) against xrdp: TLS, Standard RDP Security, and a port where nothing listens. */
public class RdesktopTest {
	private static Xrdp tls, rdp;

	@BeforeClass
	public static void start() throws Exception {
		// fork=false: the connection lives in the xrdp process, so stop() ends it
		tls = new Xrdp("security_layer=tls", "fork=false");
		rdp = new Xrdp("security_layer=rdp", "fork=false");
	}

	@AfterClass
	public static void stop() throws Exception {
		tls.stop();
		rdp.stop();
	}

	/** Runs Rdesktop -u x -p y 127.0.0.1:port in its own JVM; its output collects in out. */
	private static Process client(int port, StringBuffer out) throws Exception {
		// Uses the same java and class path as this JVM, with stderr merged into stdout so one
		// reader sees everything.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "solvotix.tsweb.juergenwagner.Rdesktop", "-u", "x", "-p", "y",
				"127.0.0.1:" + port).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				int c;
				// Each byte is cast to a char, so only ASCII output reads as written. StringBuffer
				// is synchronized, so the test thread can poll it while this thread appends.
				while ((c = in.read()) >= 0)
					out.append((char) c);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	private static void connectAndStop(Xrdp server, String security) throws Exception {
		StringBuffer out = new StringBuffer();
		Process p = client(server.port, out);
		try {
			// Waits up to 15 s for the success line, then also requires the security line.
			for (int i = 0; i < 150 && out.indexOf("Connection successful") < 0; i++)
				Thread.sleep(100);
			assertTrue(out.toString(), out.indexOf(security) >= 0 && out.indexOf("Connection successful") >= 0);
			// stays connected
			assertFalse(out.toString(), p.waitFor(2, TimeUnit.SECONDS));
			server.stop();
			// After the server goes away, the client must exit by itself within 20 s and print its
			// exit line.
			assertTrue(out.toString(), p.waitFor(20, TimeUnit.SECONDS));
			assertTrue(out.toString(), out.indexOf("Disconnected ... exit") >= 0);
		} finally {
			// Kills the child JVM even when an assertion failed, so no client outlives the test.
			p.destroyForcibly();
		}
	}

	@Test
	public void tls() throws Exception {
		connectAndStop(tls, "Connection established using SSL.");
	}

	@Test
	public void standardRdpSecurity() throws Exception {
		connectAndStop(rdp, "RDP encryption: Standard RDP Security");
	}

	@Test
	public void refusedPort() throws Exception {
		StringBuffer out = new StringBuffer();
		Process p = client(com.selranex.socketjw.TestPorts.freePort(), out);
		try {
			assertTrue(out.toString(), p.waitFor(15, TimeUnit.SECONDS));
			// Gives the reader thread time to copy the last output after the process has ended.
			Thread.sleep(200);
			assertTrue(out.toString(), out.indexOf("java.net.ConnectException Connection refused") >= 0
					&& out.indexOf("Disconnected ... exit") >= 0);
		} finally {
			p.destroyForcibly();
		}
	}

	/** An option that aborts while the options are read (a bad port, a size without 'x') ends run, no exception. */
	@Test
	public void invalidOptionEndsTheRun() {
		// Passes as long as run returns without throwing.
		new Rdesktop().run(new String[] { "-t", "x", "127.0.0.1" });
		new Rdesktop().run(new String[] { "-g", "800", "127.0.0.1" });
	}

	// runs Rdesktop in this JVM against host (nothing listens there) and returns the target it went to
	private static String target(String host) throws Exception {
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream seen = new java.io.ByteArrayOutputStream();
		// Autoflush, so everything printed is in seen before it is read.
		System.setOut(new java.io.PrintStream(seen, true));
		try {
			new Rdesktop().run(new String[] { "-u", "x", "-p", "y", host });
		} finally {
			System.setOut(out);
		}
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("Connecting to (\\S+) ").matcher(seen.toString());
		// Falls back to the whole output, so a failed assertion shows what was printed.
		return m.find() ? m.group(1) : seen.toString();
	}

	/** With a server list, only whole entries pass; other hosts go to rdpHost:rdpPort. */
	@Test
	public void serverListTakesWholeEntries() throws Exception {
		String list = NSIOServer.rdpList, rdpHost = NSIOServer.rdpHost;
		int rdpPort = NSIOServer.rdpPort, listed = TestPorts.freePort(), other = TestPorts.freePort();
		try {
			NSIOServer.rdpList = "xlocalhost;localhost:" + listed + ";127.0.0.1;";
			NSIOServer.rdpHost = "127.0.0.1";
			// A free port as the fallback, so a target that fell back can be told apart from one
			// that passed.
			NSIOServer.rdpPort = TestPorts.freePort();
			String configured = "127.0.0.1:" + NSIOServer.rdpPort;
			assertEquals("localhost:" + listed, target("localhost:" + listed));
			assertEquals("127.0.0.1:" + other, target("127.0.0.1:" + other));
			// "localhost" is only the end of the entry "xlocalhost"
			assertEquals(configured, target("localhost:" + other));
			// a bad port does not skip the list
			assertEquals(configured, target("localhost:x"));
		} finally {
			NSIOServer.rdpList = list;
			NSIOServer.rdpHost = rdpHost;
			NSIOServer.rdpPort = rdpPort;
		}
	}
}
