package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.XrdpSession;

/** Clipboard and drive through the gateway and the page, with a logged-in X session behind xrdp (xrdp-chansrv). */
public class LoggedInSessionTest {
	private static XrdpSession session;
	private static Gateway gateway;
	private static WebSocketSessionTest.Page page;
	private static final String hash = "l" + System.nanoTime();
	private static final HttpClient http = HttpClient.newHttpClient();
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		session = new XrdpSession("security_layer=tls");
		gateway = new Gateway(Files.createTempDirectory("gateway").toFile(), session.xrdp.port);
		base = "http://127.0.0.1:" + gateway.httpPort + "/socket.io/";
		page = new WebSocketSessionTest.Page(gateway, "-M v4.47 -H " + hash + " -W 0:20000 -g 800x600 -u " + XrdpSession.USER
				+ " -p " + XrdpSession.PASSWORD + " -n e2e 127.0.0.1");
		// chansrv has the client's drive: the session's channels are up
		for (int i = 0; i < 300 && !session.run("ls thinclient_drives").contains("WebFile"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (page != null)
			page.ws.abort();
		if (gateway != null)
			gateway.stop();
		session.stop();
	}

	private static String b64(String s) throws Exception {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void clipboardBothWays() throws Exception {
		// the session's copy shows on the page
		session.run("printf 'vom Server €' | xclip -selection clipboard -i >/dev/null 2>&1");
		page.script("W.Gset(\"" + b64("vom Server €") + "\");");

		// the page's text is what the session pastes
		page.send(".clip.1" + b64("vom Browser €"));
		String pasted = "";
		for (int i = 0; i < 50 && !pasted.equals("vom Browser €"); i++, Thread.sleep(100))
			pasted = session.run("timeout 2 xclip -selection clipboard -o");
		assertEquals("vom Browser €", pasted);
	}

	@Test
	public void filesThroughTheDrive() throws Exception {
		// an upload from the page is read in the session's drive
		HttpResponse<String> up = http.send(HttpRequest.newBuilder(URI.create(base + "upload?h=" + URLEncoder.encode(b64(hash), "UTF-8") + "&f=up.txt"))
				.POST(HttpRequest.BodyPublishers.ofString("hochgeladen €")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, up.statusCode());
		assertEquals("hochgeladen €", session.run("cat thinclient_drives/WebFile/up.txt"));

		// a file written there is offered to the page and downloads with its contents
		session.run("printf 'in der Sitzung' > thinclient_drives/WebFile/neu.txt");
		Matcher link = Pattern.compile("W.dropboxonnewfile>0\\)W.alertDiv\\(\"<a href='([^']*)'").matcher(page.script("neu.txt"));
		assertTrue(link.find());
		assertEquals("/downloads/" + XrdpSession.USER + "_e2e/neu.txt", link.group(1));
		assertEquals("in der Sitzung", get("JWN" + link.group(1)).body());

		// a delete in the session removes it from the user's folder
		session.run("rm thinclient_drives/WebFile/neu.txt");
		File gone = new File(gateway.dir, link.group(1));
		for (int i = 0; i < 50 && gone.exists(); i++)
			Thread.sleep(100);
		assertFalse(gone.exists());
	}
}
