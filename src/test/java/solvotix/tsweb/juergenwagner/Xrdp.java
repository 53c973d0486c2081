/*
 * Starts an xrdp process from a rewritten copy of the system xrdp.ini, listening only on loopback
 * at a free port, and returns once that port accepts a connection; stop ends the process and waits
 * for it.
 */
package solvotix.tsweb.juergenwagner;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

/** Test helper: Debian's xrdp on a free loopback port, from a copy of the package's xrdp.ini. */
public final class Xrdp {

	public final int port;
	private final Process process;

	/** settings: "key=value" lines that replace the ones of the same key, e.g. "security_layer=rdp". */
	public Xrdp(String... settings) throws Exception {
		this(null, settings);
	}

	/** sesmanIni: xrdp reads the session manager's port from /etc/xrdp/sesman.ini: this file stands there for it (own mount namespace). */
	public Xrdp(File sesmanIni, String... settings) throws Exception {
		port = com.selranex.socketjw.TestPorts.freePort();
		String ini = new String(Files.readAllBytes(new File("/etc/xrdp/xrdp.ini").toPath()), "UTF-8");
		// Only a line that is exactly port=3389 is rewritten; an ini with any other port line
		// keeps it.
		ini = ini.replaceFirst("(?m)^port=3389$", "port=tcp://127.0.0.1:" + port);
		for (String s : settings) {
			// Each setting must contain '='. It replaces the first line that starts with its key
			// and '=', and a setting whose key has no line is not added. A later setting of the
			// same key replaces the line an earlier one wrote.
			String key = s.substring(0, s.indexOf('='));
			ini = ini.replaceFirst("(?m)^" + key + "=.*$", java.util.regex.Matcher.quoteReplacement(s));
		}
		File file = File.createTempFile("xrdp", ".ini");
		file.deleteOnExit();
		Files.write(file.toPath(), ini.getBytes("UTF-8"));
		// In a private mount namespace, sh binds $0 (sesmanIni) over /etc/xrdp/sesman.ini and then
		// execs xrdp with $1 (the ini copy).
		ProcessBuilder xrdp = sesmanIni == null ? new ProcessBuilder("xrdp", "-n", "-c", file.getPath())
				: new ProcessBuilder("unshare", "-m", "sh", "-c", "mount --bind \"$0\" /etc/xrdp/sesman.ini && exec xrdp -n -c \"$1\"",
						sesmanIni.getPath(), file.getPath());
		process = xrdp.redirectErrorStream(true)
				.redirectOutput(new File(file.getPath() + ".log")).start();
		// Up to 100 tries, about 10 s; on failure the message includes the log.
		for (int n = 0; n < 100; n++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("xrdp did not start: " + new String(Files.readAllBytes(new File(file.getPath() + ".log").toPath())));
	}

	public void stop() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
