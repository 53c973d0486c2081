/*
 * Sets up, as root, a local user, an xrdp-sesman on a free port, and an xrdp whose copy of
 * sesman.ini points at that port, so a client logging in as USER gets an Xvnc session. The
 * constructor waits for sesman's port before starting xrdp, and tears sesman down if either step
 * fails. display finds the session's X server among sesman's child processes, and run executes
 * commands there as the user. stop ends xrdp, then sesman's descendants, then sesman.
 */
package solvotix.tsweb.juergenwagner;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test helper (as root): a logged-in X session behind xrdp on loopback. A local user, xrdp-sesman on a free
 * loopback port with Xvnc sessions (xrdp-chansrv: clipboard, drives in ~/thinclient_drives), xrdp with autorun=Xvnc:
 * the client's -u USER -p PASSWORD logs straight in. One at a time on a machine: the drive folder is the user's.
 */
public final class XrdpSession {
	public static final String USER = "tswebtest", PASSWORD = "Tsweb-1234";
	private static final File HOME = new File("/home/" + USER);
	public final Xrdp xrdp;
	private final Process sesman;
	private final File log;

	public XrdpSession(String... settings) throws Exception {
		// id exits non-zero when the user does not exist, so the user is created, and its password
		// set through chpasswd, only once.
		if (sh("id " + USER) != 0)
			sh("useradd -m -s /bin/sh " + USER + " && echo " + USER + ":" + PASSWORD + " | chpasswd");
		// the session's window manager: none, it only keeps the X session up
		sh("echo 'exec sleep infinity' > " + HOME + "/startwm.sh && chmod 755 " + HOME + "/startwm.sh");
		int port = com.selranex.socketjw.TestPorts.freePort();
		String ini = new String(Files.readAllBytes(new File("/etc/xrdp/sesman.ini").toPath()), "UTF-8");
		File file = File.createTempFile("sesman", ".ini");
		file.deleteOnExit();
		log = new File(file.getPath() + ".log");
		// Only ListenPort and LogFile change; the log path is the copy's path plus .log, which the
		// failure messages read.
		Files.write(file.toPath(), ini.replaceFirst("(?m)^ListenPort=.*$", "ListenPort=" + port)
				.replaceFirst("(?m)^LogFile=.*$", "LogFile=" + log).getBytes("UTF-8"));
		sesman = new ProcessBuilder("xrdp-sesman", "-n", "-c", file.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// sesman takes ListenAddress=127.0.0.1 as ::1 where IPv6 is on
		for (int n = 0; ; n++) {
			// Alternates between IPv4 and IPv6 on each try, up to 200 tries 50 ms apart, about 10
			// s.
			try (Socket s = new Socket(n % 2 == 0 ? "127.0.0.1" : "::1", port)) {
				break;
			} catch (Exception e) {
				if (n == 200) {
					sesman.destroy();
					throw new AssertionError("xrdp-sesman did not start: " + new String(Files.readAllBytes(log.toPath())));
				}
				Thread.sleep(50);
			}
		}
		// fork=false and autorun=Xvnc come first, so a caller's setting of the same key, applied
		// later, replaces them.
		String[] all = new String[settings.length + 2];
		all[0] = "fork=false";
		all[1] = "autorun=Xvnc";
		System.arraycopy(settings, 0, all, 2, settings.length);
		try {
			// The sesman.ini copy is bound over /etc/xrdp/sesman.ini for xrdp, so xrdp reads the
			// free ListenPort.
			xrdp = new Xrdp(file, all);
		} catch (Exception e) {
			sesman.destroy();
			throw e;
		}
	}

	private static int sh(String command) throws Exception {
		return new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor();
	}

	/** The session's X display (":10"), once sesman has started its Xvnc. */
	public String display() throws Exception {
		for (int n = 0; n < 600; n++) {
			// Searches for up to 60 s; the first descendant whose command ends in vnc and has
			// arguments gives its first argument as the display.
			for (ProcessHandle p : (Iterable<ProcessHandle>) sesman.descendants()::iterator) {
				String[] args = p.info().arguments().orElse(new String[0]);
				if (p.info().command().orElse("").endsWith("vnc") && args.length > 0) // Xvnc or Xtigervnc
					return args[0];
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no session: " + new String(Files.readAllBytes(log.toPath())));
	}

	/** Runs a shell command as the user on the session's display; its output. */
	public String run(String command) throws Exception {
		File out = File.createTempFile("session", ".out");
		try {
			// Each call looks up the display again and waits for the command to finish; the output
			// file is deleted afterwards.
			Process p = new ProcessBuilder("runuser", "-u", USER, "--", "env", "DISPLAY=" + display(), "XAUTHORITY=" + HOME + "/.Xauthority",
					"sh", "-c", "cd && " + command).redirectErrorStream(true).redirectOutput(out).start();
			p.waitFor();
			return new String(Files.readAllBytes(out.toPath()), "UTF-8");
		} finally {
			out.delete();
		}
	}

	/** Stops xrdp, the session (Xvnc, chansrv, window manager) and sesman. */
	public void stop() throws Exception {
		xrdp.stop();
		sesman.descendants().forEach(ProcessHandle::destroy);
		sesman.destroy();
		sesman.waitFor();
	}
}
