/*
 * Drives one xrdp session through the gateway's page, then calls the gateway's HTTP endpoints
 * under /socket.io/ with the page's hash as the key. The test waits for a tile so the session is
 * up, then pushes a clip over the WebSocket and pulls it back by HTTP. It then uploads a file,
 * lists it, downloads it, checks that a name leaving the folder gets 403, and deletes the file
 * with a page message. xrdp, the gateway and the page belong to this test alone and are torn down
 * in finally.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.Xrdp;

/** The page's clipboard pull and its files (upload, list, JWN download, delete) through the gateway, with xrdp's login screen. */
public class PageFilesTest {

	/**
	 * Base64 of the UTF-8 bytes, so "€" survives. The hash, the clip text and the delete path all
	 * travel in this form.
	 */
	private static String b64(String s) throws Exception {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	@Test
	public void clipboardAndFiles() throws Exception {
		Xrdp xrdp = new Xrdp("security_layer=tls", "fork=false");
		Gateway gateway = new Gateway(Files.createTempDirectory("gateway").toFile(), xrdp.port);
		String hash = "f" + System.nanoTime();
		WebSocketSessionTest.Page page = new WebSocketSessionTest.Page(gateway, "-M v4.47 -H " + hash + " -W 0:20000 -g 800x600 -n pagetest 127.0.0.1");
		try {
			// Waiting for the first tile makes sure the session exists before any HTTP call names
			// its hash.
			page.tile(new int[2]);
			HttpClient http = HttpClient.newHttpClient();
			// h is URL-encoded because Base64 may contain '+', '/' and '=', which would change
			// meaning inside a query string.
			String base = "http://127.0.0.1:" + gateway.httpPort + "/socket.io/", h = URLEncoder.encode(b64(hash), "UTF-8");

			// the page's text becomes the session's clip; the pull answers with it while the session offers none
			page.send(".clip.1" + b64("vom Browser €"));
			// send returns once the message is sent, not once it has been handled, so the pause
			// gives the gateway time to store the clip before the pull.
			Thread.sleep(200);
			assertEquals("CLIP_PILCT" + b64("vom Browser €"), http.send(HttpRequest.newBuilder(URI.create(base + "CLIP" + b64(hash) + "67")).build(),
					HttpResponse.BodyHandlers.ofString()).body());

			// a chunked upload lands in the user's folder, the list names it, JWN downloads it under its name
			byte[] data = new byte[300000];
			new Random(1).nextBytes(data);
			HttpResponse<String> up = http.send(HttpRequest.newBuilder(URI.create(base + "upload?h=" + h + "&f=a%20b.bin"))
					.POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(data))).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, up.statusCode());
			String path = http.send(HttpRequest.newBuilder(URI.create(base + "list?h=" + h)).build(), HttpResponse.BodyHandlers.ofString()).body();
			// The space in "a b.bin" is kept, and the folder is named after the -n value with a
			// leading underscore. The list answers one path per line, relative to gateway.dir.
			assertEquals("/downloads/_pagetest/a b.bin\n", path);
			// trim drops the trailing newline so the path can be used with File and sent to the
			// page.
			path = path.trim();
			assertArrayEquals(data, Files.readAllBytes(new File(gateway.dir, path).toPath()));
			HttpResponse<byte[]> down = http.send(HttpRequest.newBuilder(URI.create(base + "JWN/downloads/_pagetest/a%20b.bin")).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			assertArrayEquals(data, down.body());
			assertEquals("attachment; filename*=UTF-8''a%20b.bin", down.headers().firstValue("Content-Disposition").get());

			// a name that leaves the folder is refused
			up = http.send(HttpRequest.newBuilder(URI.create(base + "upload?h=" + h + "&f=..%2Fx.bin"))
					.POST(HttpRequest.BodyPublishers.ofByteArray(data)).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(403, up.statusCode());
			assertFalse(new File(gateway.dir, "downloads/x.bin").exists());

			// delete from the page
			page.send("deleteFile" + b64(path));
			// Deletion happens apart from send, so this polls up to 50 times at 100 ms, about 5
			// seconds, before the final check.
			for (int i = 0; i < 50 && new File(gateway.dir, path).exists(); i++)
				Thread.sleep(100);
			assertFalse(new File(gateway.dir, path).exists());
		} finally {
			page.ws.abort();
			gateway.stop();
			xrdp.stop();
		}
	}
}
