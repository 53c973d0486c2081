/*
 * Launches the gateway's main class in a child JVM that uses the running JVM's java binary and
 * class path, with its working directory set to dir. It exposes dir, the two chosen ports and the
 * child's merged output. A daemon thread appends that output line by line to a shared buffer.
 * waitFor polls the buffer, and the constructor returns only after the start message naming the
 * HTTP port has appeared. Callers end the child with stop.
 */
package com.selranex.socketjw;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Test helper: runs NSIOServer.main in its own process, in a fresh folder, on free loopback ports. */
final class Gateway {

	final File dir;
	final int httpPort, httpsPort;
	/**
	 * StringBuffer's methods are synchronized, so the reader thread can append while test threads
	 * search the text.
	 */
	final StringBuffer output = new StringBuffer();
	private final Process process;

	Gateway(String... extraArgs) throws Exception {
		this(Files.createTempDirectory("gateway").toFile(), extraArgs);
	}

	/** Starts in dir, which may already hold files (the data folder is dir/software/). */
	Gateway(File dir, String... extraArgs) throws Exception {
		// The chained constructors default the RDP port to 3389 and the SSH port to 22.
		this(dir, 3389, extraArgs);
	}

	/** rdpPort: the gateway's rdpPort argument, where it sends sessions for 127.0.0.1 and localhost. */
	Gateway(File dir, int rdpPort, String... extraArgs) throws Exception {
		this(dir, rdpPort, 22, extraArgs);
	}

	/** sshPort: the gateway's sshPort argument, where it relays SSH. */
	Gateway(File dir, int rdpPort, int sshPort, String... extraArgs) throws Exception {
		this.dir = dir;
		httpPort = TestPorts.freePort();
		httpsPort = TestPorts.freePort();
		// The fixed positional list binds the HTTP listener to loopback at httpPort and puts
		// sshPort and rdpPort where the gateway reads them. A third port from TestPorts.freePort
		// fills the last slot.
		String[] args = {"127.0.0.1:" + httpPort, "" + httpsPort, "secret", "secret", "127.0.0.1", "0",
				"127.0.0.1", "" + sshPort, "127.0.0.1", "" + rdpPort, "software", "127.0.0.1", "" + TestPorts.freePort()};
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "com.selranex.socketjw.NSIOServer"));
		cmd.addAll(java.util.Arrays.asList(args));
		cmd.addAll(java.util.Arrays.asList(extraArgs));
		// Error output is merged so that waitFor also sees error lines. Setting the directory
		// makes relative paths such as the data folder resolve inside dir.
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) {
					output.append(line).append('\n');
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		waitFor("Server Started at port [127.0.0.1:" + httpPort + "]", 30000);
	}

	/** Waits until the output holds the text. */
	void waitFor(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (output.indexOf(text) < 0) {
			// A dead child fails at once instead of waiting out the whole timeout, and the error
			// message carries all output so far.
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				throw new AssertionError("no \"" + text + "\" in:\n" + output);
			}
			// Every poll searches the whole buffer, so text printed before waitFor was called also
			// counts.
			Thread.sleep(50);
		}
	}

	void stop() {
		process.destroy();
	}
}
