/*
 * Runs one gateway with default ports for the whole class. It checks the files the gateway writes
 * into dir/software at start and exercises the static file server on the HTTP port: plain reads,
 * conditional and range requests, a 404, a 1 MiB body and the redirect for a folder. get takes
 * optional request headers as name-value pairs and never follows redirects. The last test starts
 * its own gateway with a balance.bin, so that file never reaches the shared instance.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The gateway starts, creates its web folder and serves it through the public port. */
public class GatewayStartTest {

	static Gateway gateway;

	@BeforeClass
	public static void start() throws Exception {
		gateway = new Gateway();
	}

	@AfterClass
	public static void stop() {
		gateway.stop();
	}

	static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.httpPort + path).openConnection();
		// The headers alternate name and value, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int n = 0; n < headers.length; n += 2) {
			c.setRequestProperty(headers[n], headers[n + 1]);
		}
		c.setInstanceFollowRedirects(false);
		return c;
	}

	@Test
	public void createsTheWebFolder() throws Exception {
		File html5 = new File(gateway.dir, "software/html5");
		assertTrue(new String(Files.readAllBytes(new File(html5, "settings.js").toPath()), "UTF-8").contains("W."));
		assertTrue(new File(html5, "language.js").length() > 0);
		String port = new String(Files.readAllBytes(new File(gateway.dir, "software/java/img/port.bin").toPath()));
		assertTrue(port, port.endsWith(":http"));
	}

	@Test
	public void servesFilesThroughThePublicPort() throws Exception {
		Files.write(new File(gateway.dir, "hello.txt").toPath(), "hello gateway".getBytes());
		HttpURLConnection c = get("/hello.txt");
		assertEquals(200, c.getResponseCode());
		assertEquals("hello gateway", new String(c.getInputStream().readAllBytes()));
		String modified = c.getHeaderField("Last-Modified");

		// Sending back the Last-Modified value as If-Modified-Since must give 304 because the file
		// has not changed.
		assertEquals(304, get("/hello.txt", "If-Modified-Since", modified).getResponseCode());

		// "bytes=6-" asks for offset 6 to the end. In "hello gateway" offset 6 is the 'g', so the
		// body is "gateway".
		c = get("/hello.txt", "Range", "bytes=6-");
		assertEquals(206, c.getResponseCode());
		assertEquals("gateway", new String(c.getInputStream().readAllBytes()));

		assertEquals(404, get("/missing.txt").getResponseCode());

		byte[] big = new byte[1 << 20];
		// The fixed seed makes the 1,048,576 bytes the same on every run.
		new java.util.Random(7).nextBytes(big);
		Files.write(new File(gateway.dir, "big.bin").toPath(), big);
		assertArrayEquals(big, get("/big.bin").getInputStream().readAllBytes());
	}

	@Test
	public void redirectsAFolderWithoutItsSlash() throws Exception {
		new File(gateway.dir, "sub").mkdir();
		Files.write(new File(gateway.dir, "sub/index.html").toPath(), "<p>index</p>".getBytes());
		HttpURLConnection c = get("/sub");
		assertEquals(301, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("sub/"));
		assertEquals("<p>index</p>", new String(get("/sub/").getInputStream().readAllBytes()));
	}

	@Test
	public void statusCountsTheBytesOfNonAsciiHosts() throws Exception {
		File dir = Files.createTempDirectory("gateway").toFile();
		new File(dir, "software").mkdir();
		// balance.bin is read as ISO-8859-1
		Files.write(new File(dir, "software/balance.bin").toPath(), "b\u00fccher.test=127.0.0.1:80\r\n".getBytes("ISO-8859-1"));
		Gateway g = new Gateway(dir);
		try {
			// The status request is sent only after the gateway reports that it has loaded the
			// single balance.bin entry.
			g.waitFor("Balanced domains only: 1", 30000);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + g.httpPort + "/w0j2").openConnection();
			byte[] status = c.getInputStream().readAllBytes();
			assertTrue(new String(status, "UTF-8").contains("b\u00fccher.test;"));
			assertEquals(status.length, c.getContentLength());
		} finally {
			g.stop();
		}
	}
}
