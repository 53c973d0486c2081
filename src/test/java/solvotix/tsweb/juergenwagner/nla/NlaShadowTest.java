package solvotix.tsweb.juergenwagner.nla;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The command-line client against Debian's freerdp-shadow-cli under Xvfb with /sec:nla (CredSSP with NTLM). */
public class NlaShadowTest {
	private static Process xvfb, shadow;
	// the display and port also serve com.selranex.socketjw.NlaPageTest
	public static String display;
	public static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Xvfb picks a free display and writes its number to stdout; -noreset: the shadow server opens the display twice, the first
		// time only to list the monitors, and a display that resets when its last client leaves may refuse the second
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-noreset", "-nolisten", "tcp", "-screen", "0", "800x600x24")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
		// SAM file with the test user, from winpr-hash
		Process hash = new ProcessBuilder("winpr-hash", "-u", "tester", "-p", "secret", "-d", "DOM", "-f", "sam").start();
		byte[] sam = hash.getInputStream().readAllBytes();
		hash.waitFor();
		File samFile = File.createTempFile("nla", ".sam");
		samFile.deleteOnExit();
		Files.write(samFile.toPath(), sam);
		port = com.selranex.socketjw.TestPorts.freePort();
		File log = new File(samFile.getPath() + ".log");
		ProcessBuilder pb = new ProcessBuilder("freerdp-shadow-cli", "/bind-address:127.0.0.1", "/port:" + port,
				"/sec:nla", "/sam-file:" + samFile.getPath()).redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("DISPLAY", display);
		shadow = pb.start();
		for (int n = 0; n < 100; n++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("freerdp-shadow-cli did not start: " + new String(Files.readAllBytes(log.toPath())));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (shadow != null) {
			shadow.destroy();
			shadow.waitFor();
		}
		xvfb.destroy();
		xvfb.waitFor();
	}

	/** Runs Rdesktop -u tester -p password -d DOM 127.0.0.1:port in its own JVM until done says so or it ends. */
	private static String client(String password, String done) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "solvotix.tsweb.juergenwagner.Rdesktop", "-u", "tester", "-p",
				password, "-d", "DOM", "127.0.0.1:" + port).redirectErrorStream(true).start();
		StringBuffer out = new StringBuffer();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				int c;
				while ((c = in.read()) >= 0)
					out.append((char) c);
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		try {
			for (int i = 0; i < 150 && out.indexOf(done) < 0 && p.isAlive(); i++)
				Thread.sleep(100);
			p.waitFor(1, TimeUnit.SECONDS);
			return out.toString();
		} finally {
			p.destroyForcibly();
		}
	}

	@Test
	public void logon() throws Exception {
		String out = client("secret", "Connection successful");
		assertTrue(out, out.contains("Connection established using CredSSP.") && out.contains("Connection successful"));
	}

	@Test
	public void wrongPassword() throws Exception {
		String out = client("wrong", "Disconnected ... exit");
		assertTrue(out, out.contains("Wrong Network Level Authentication credentials!")
				&& !out.contains("Connection successful"));
	}
}
