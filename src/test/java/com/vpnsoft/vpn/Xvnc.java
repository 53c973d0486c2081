/*
 * Starts an Xvnc server for tests in a new temporary directory, on a free RFB port and the first
 * unused display from :40. Clients log in with VNC password authentication, using a password file
 * made by vncpasswd -f. The constructor returns only once the port accepts connections. x and
 * xOutput run X clients with DISPLAY set to this display, and stop ends the server.
 */
package com.vpnsoft.vpn;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/** Test helper: Debian's Xvnc (TigerVNC) on a free loopback port and display, password PASSWORD (a vncpasswd file). */
public final class Xvnc {

	public static final String PASSWORD = "secret1";
	public final String display;
	public final int port;
	public final File dir;
	private final Process process;

	public Xvnc() throws Exception {
		dir = Files.createTempDirectory("xvnc").toFile();
		port = com.selranex.socketjw.TestPorts.freePort();
		// Display numbers start at 40 and skip any that has an X socket or a lock file; for
		// example, if :40 is taken the server gets :41.
		int n = 40;
		while (new File("/tmp/.X11-unix/X" + n).exists() || new File("/tmp/.X" + n + "-lock").exists())
			n++;
		display = ":" + n;
		File passwd = new File(dir, "passwd");
		// vncpasswd -f reads the password on stdin and writes the password file to stdout, which
		// is redirected to passwd here.
		Process p = new ProcessBuilder("vncpasswd", "-f").redirectOutput(passwd).start();
		p.getOutputStream().write((PASSWORD + "\n").getBytes());
		// Closing stdin ends the input, so vncpasswd can finish and waitFor returns.
		p.getOutputStream().close();
		p.waitFor();
		// -localhost keeps the server to loopback. Its output goes to xvnc.log, which the failure
		// message below prints.
		process = new ProcessBuilder("Xvnc", display, "-rfbport", "" + port, "-localhost", "-SecurityTypes", "VncAuth",
				"-PasswordFile", passwd.getPath(), "-geometry", "800x600", "-depth", "24").redirectErrorStream(true)
				.redirectOutput(new File(dir, "xvnc.log")).start();
		// Tries to connect up to 100 times, 100 ms apart, for about 10 s in all; a connect that
		// succeeds is closed at once.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Xvnc did not start: " + new String(Files.readAllBytes(new File(dir, "xvnc.log").toPath())));
	}

	/** Starts an X client on the display. */
	public Process x(String... cmd) throws IOException {
		// Output is discarded, so a client that prints a lot cannot block on a full pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.environment().put("DISPLAY", display);
		return pb.start();
	}

	/** Runs an X client on the display and returns its output. */
	public String xOutput(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("DISPLAY", display);
		Process p = pb.start();
		// Reads all of stdout before waitFor, so the pipe is drained; stderr is not read.
		String s = new String(p.getInputStream().readAllBytes(), "UTF-8");
		p.waitFor();
		return s;
	}

	/** Polls check for up to 10 s. */
	public static void waitUntil(String what, java.util.concurrent.Callable<Boolean> check) throws Exception {
		// 100 checks, 100 ms apart; an exception from check ends the wait at once.
		for (int i = 0; i < 100; i++) {
			if (check.call())
				return;
			Thread.sleep(100);
		}
		throw new AssertionError(what);
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
