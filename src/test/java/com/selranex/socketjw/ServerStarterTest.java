package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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
		Files.write(script.toPath(), ("#!/bin/sh\necho \"Content-Type: text/plain\"\necho\n"
				+ "echo \"$REQUEST_METHOD $QUERY_STRING\"\ncat\n").getBytes());
		script.setExecutable(true);
		port = TestPorts.freePort();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.selranex.socketjw.ServerStarter", root.getPath(),
				"127.0.0.1:" + port).redirectErrorStream(true).start();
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
		assertEquals("GET x=1\n", new String(c.getInputStream().readAllBytes()));
	}

	@Test
	public void passesAChunkedUploadToTheScript() throws Exception {
		byte[] upload = new byte[100000];
		new java.util.Random(3).nextBytes(upload);
		HttpURLConnection c = open("/cgi-bin/echo.sh");
		c.setDoOutput(true);
		c.setChunkedStreamingMode(4096);
		try (OutputStream out = c.getOutputStream()) {
			out.write(upload);
		}
		byte[] reply = c.getInputStream().readAllBytes();
		assertEquals("POST \n", new String(reply, 0, 6));
		assertArrayEquals(upload, java.util.Arrays.copyOfRange(reply, 6, reply.length));
	}
}
