/*
 * Drives the same gateway session over XHR polling instead of a WebSocket. A GET without an id
 * returns a new client id. POSTs carry form data made of ~m~length~m~ frames, and GETs to /id
 * long-poll for the next answer. Scripts carry tile images inline as Base64 PNG instead of
 * separate binary frames. One HTTP/1.1 client serves every request, each with its own timeout. The
 * test ends by checking that requests for a disconnected client's id fail.
 */
package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.Xrdp;

/** The page's session over XHR polling, with plain HTTP requests, through the gateway to xrdp on loopback. */
public class XhrPollingTest {
	private static Xrdp xrdp;
	private static Gateway gateway;
	/**
	 * Fixed at HTTP/1.1, so the client does not attempt an HTTP/2 upgrade on these plain http
	 * requests.
	 */
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeClass
	public static void start() throws Exception {
		xrdp = new Xrdp("security_layer=tls", "fork=false");
		gateway = new Gateway(Files.createTempDirectory("gateway").toFile(), xrdp.port);
	}

	@AfterClass
	public static void stop() throws Exception {
		gateway.stop();
		xrdp.stop();
	}

	private static HttpResponse<String> request(String path, String body) throws Exception {
		return request(path, body, 20000);
	}

	/**
	 * The timeout bounds the whole wait for a response, so a long poll with nothing to send ends
	 * in HttpTimeoutException.
	 */
	private static HttpResponse<String> request(String path, String body, long millis) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gateway.httpPort + "/socket.io/xhr-polling" + path))
				.timeout(Duration.ofMillis(millis));
		// A body turns the request into a form POST; with null the builder keeps its default GET.
		if (body != null)
			b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
		return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Posts messages in "~m~len~m~" frames, as the page does. */
	private static void post(String id, String... messages) throws Exception {
		// The length is counted in chars. For example, "_._97" becomes ~m~5~m~_._97, and the whole
		// string is URL-encoded as the data field.
		StringBuilder d = new StringBuilder();
		for (String m : messages)
			d.append("~m~").append(m.length()).append("~m~").append(m);
		assertEquals(200, request("/" + id, "data=" + URLEncoder.encode(d.toString(), "UTF-8")).statusCode());
	}

	/** Long-polls until a script holds s; returns the scripts of that answer. */
	private static String poll(String id, String s) throws Exception {
		// Every answer must be 200 and framed; answers without s are dropped. The loop stops after
		// about 20 s plus the timeout of the last request.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			HttpResponse<String> r = request("/" + id, null);
			assertEquals(200, r.statusCode());
			assertTrue(r.body().startsWith("~m~"));
			if (r.body().contains(s))
				return r.body();
		}
		throw new AssertionError("no script with " + s);
	}

	/** The first tile of the next batch, its image inline: W.Cset(x,y,w,h,'<base64 png>','key'). */
	private static void checkTile(String id) throws Exception {
		// Group 3 is the Base64 PNG up to the next quote; the decoded image must match the w and h
		// in the same call.
		Matcher m = Pattern.compile("W\\.Cset\\(\\d+,\\d+,(\\d+),(\\d+),'([^']+)'").matcher(poll(id, "W.Cset("));
		assertTrue(m.find());
		BufferedImage tile = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(m.group(3))));
		assertEquals(Integer.parseInt(m.group(1)), tile.getWidth());
		assertEquals(Integer.parseInt(m.group(2)), tile.getHeight());
	}

	@Test
	public void session() throws Exception {
		// a GET without id opens a client and answers its id
		String id = request("", null).body();
		assertTrue(id.length() > 10);
		String commandLine = "-M v4.47 -H x" + System.nanoTime() + " -W 0:20000 -g 800x600 127.0.0.1";
		post(id, "-*connect*-:" + Base64.getEncoder().encodeToString(commandLine.getBytes("UTF-8")));
		// xrdp's login dialog, in tiles with their images inside the scripts
		checkTile(id);
		// a POST without data gets the empty answer
		assertEquals(200, request("/" + id, "x=1").statusCode());
		// Polls with 1.5 s timeouts until one times out, meaning the rest of the first screen has
		// been read. Any other IOException escapes and fails the test.
		try { // what is left of the first screen
			for (;;)
				request("/" + id, null, 1500);
		} catch (HttpTimeoutException e) {
		}
		// typed into the dialog's user field: its tile comes again
		post(id, "_._97");
		checkTile(id);
		// disconnect from the page ends the RDP session and the client: its id is unknown then
		post(id, ";*disconnect*:");
		gateway.waitFor("Disconnected ... exit", 20000);
		// Any IOException counts as the client being gone; a normal response fails the test.
		try {
			request("/" + id, null);
			throw new AssertionError("the client is still there");
		} catch (IOException e) {
			// closed: SOME POLLING ERROR
		}
	}
}
