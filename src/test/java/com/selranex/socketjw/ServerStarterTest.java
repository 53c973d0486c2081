/*
 * Starts ServerStarter in its own JVM on a temp root and tests it over HTTP. The root holds a text
 * file, an empty sub folder, and an executable shell CGI script under cgi-bin that prints the
 * method and query and echoes its input. The first line the process prints is the signal that it
 * listens. All tests share the server, which is destroyed after them.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The file server on its own (ServerStarter.main ROOT host:port): files, CGI scripts under /cgi-bin/ and uploads. */
public class ServerStarterTest {

	static Process server;
	static File root;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("fileserver").toFile();
		Files.write(new File(root, "a.txt").toPath(), "file text".getBytes());
		File script = new File(root, "cgi-bin/echo.sh");
		script.getParentFile().mkdir();
		// After the header and blank line, the script prints "$REQUEST_METHOD $QUERY_STRING" and
		// copies stdin. Each reply therefore shows exactly what the server passed to it.
		Files.write(script.toPath(), ("#!/bin/sh\necho \"Content-Type: text/plain\"\necho\n"
				+ "echo \"$REQUEST_METHOD $QUERY_STRING\"\ncat\n").getBytes());
		script.setExecutable(true);
		new File(root, "sub").mkdir();
		port = TestPorts.freePort();
		// Both output streams go to one pipe, and setup reads only its first line.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.selranex.socketjw.ServerStarter", root.getPath(),
				"127.0.0.1:" + port).redirectErrorStream(true).start();
		// readLine blocks until the server announces its address, so no test starts before it
		// listens.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertEquals("JWTS FILE SERVER AT: 127.0.0.1:" + port, line);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	static HttpURLConnection open(String path) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	}

	@Test
	public void servesAFileAndRunsACgiScript() throws Exception {
		assertEquals("file text", new String(open("/a.txt").getInputStream().readAllBytes()));
		HttpURLConnection c = open("/cgi-bin/echo.sh?x=1");
		assertEquals("text/plain", c.getContentType());
		// The script's header line is consumed by the server, so the body holds only the echo
		// line, and Content-Type becomes the reply's header.
		assertEquals("GET x=1\n", new String(c.getInputStream().readAllBytes()));
	}

	@Test
	public void passesAChunkedUploadToTheScript() throws Exception {
		byte[] upload = new byte[100000];
		new java.util.Random(3).nextBytes(upload);
		HttpURLConnection c = open("/cgi-bin/echo.sh");
		c.setDoOutput(true);
		// Chunked mode with 4096-byte chunks sends no Content-Length, so the server must undo the
		// chunking before the body reaches the script's stdin.
		c.setChunkedStreamingMode(4096);
		try (OutputStream out = c.getOutputStream()) {
			out.write(upload);
		}
		byte[] reply = c.getInputStream().readAllBytes();
		// With no query, QUERY_STRING is empty, so the first line is "POST " plus a newline, 6
		// bytes. Every byte after that must be the upload.
		assertEquals("POST \n", new String(reply, 0, 6));
		assertArrayEquals(upload, java.util.Arrays.copyOfRange(reply, 6, reply.length));
	}

	/** Sends the request and reads the answer until the server closes. */
	static String exchange(String request) throws Exception {
		// A raw socket sends the request byte for byte, so characters such as '<' reach the server
		// unencoded.
		return new String(BalanceTest.exchange(new Socket("127.0.0.1", port), request.getBytes("ISO-8859-1")), "ISO-8859-1");
	}

	@Test
	public void runsAScriptWhoseFolderNameIsPercentEncoded() throws Exception {
		// %2D decodes to '-', so the path resolves to /cgi-bin/echo.sh and must still run as a
		// script.
		HttpURLConnection c = open("/cgi%2Dbin/echo.sh?x=1");
		assertEquals("GET x=1\n", new String(c.getInputStream().readAllBytes()));
	}

	@Test
	public void redirectsAFolderWithItsQueryEncoded() throws Exception {
		// The raw '<' must come back as %3C, both in the Location header and in the page's URL=
		// refresh.
		String reply = exchange("GET /sub?q=a<b HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
		assertTrue(reply, reply.startsWith("HTTP/1.1 301 "));
		assertTrue(reply, reply.contains("\r\nLocation: ./sub/?q=a%3Cb\r\n"));
		assertTrue(reply, reply.contains("URL=./sub/?q=a%3Cb\""));
	}

	@Test
	public void headRequestsLeaveNoFileOpen() throws Exception {
		// On Linux, /proc/<pid>/fd lists the server process's open descriptors.
		File fds = new File("/proc/" + server.pid() + "/fd");
		String head = "HEAD /a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n";
		// Five warm-up requests, so that descriptors opened once on first use don't count in
		// "before".
		for (int n = 0; n < 5; n++) {
			assertTrue(exchange(head).startsWith("HTTP/1.1 200 "));
		}
		int before = fds.list().length;
		for (int n = 0; n < 40; n++) {
			assertTrue(exchange(head).startsWith("HTTP/1.1 200 "));
		}
		int after = fds.list().length;
		// A file left open per HEAD would add about 40. The allowance of 10 covers sockets that
		// are still closing.
		assertTrue(before + " open files before, " + after + " after", after < before + 10);
	}
}
