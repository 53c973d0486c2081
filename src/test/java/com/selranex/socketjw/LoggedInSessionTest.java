/*
 * Drives a real X session behind xrdp from end to end. XrdpSession supplies the session and a
 * shell through run, a Gateway sends its RDP sessions to that xrdp, and a
 * WebSocketSessionTest.Page logs in through the socket.io path. Each test puts data in on one side
 * and polls the other: session clipboard into page scripts, page messages into xclip, keystrokes
 * into a file written by xterm, PNG into BMP and back, and files through the WebFile drive and
 * download links. All tests share one session and page, so each uses its own clipboard contents
 * and file names. The hash passed as -H also identifies the session in the HTTP requests.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import solvotix.tsweb.juergenwagner.XrdpSession;

/** Clipboard (text, images, the page's pull), drive and typing through the gateway and the page, with a logged-in X session behind xrdp (xrdp-chansrv), keyboard layout de-de. */
public class LoggedInSessionTest {
	private static XrdpSession session;
	private static Gateway gateway;
	private static WebSocketSessionTest.Page page;
	/**
	 * Being built from nanoTime, the hash gives every run a fresh -H value.
	 */
	private static final String hash = "l" + System.nanoTime();
	private static final HttpClient http = HttpClient.newHttpClient();
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		session = new XrdpSession("security_layer=tls");
		gateway = new Gateway(Files.createTempDirectory("gateway").toFile(), session.xrdp.port);
		base = "http://127.0.0.1:" + gateway.httpPort + "/socket.io/";
		page = new WebSocketSessionTest.Page(gateway, "-M v4.47 -H " + hash + " -W 0:20000 -g 800x600 -k de-de -u " + XrdpSession.USER
				+ " -p " + XrdpSession.PASSWORD + " -n e2e 127.0.0.1");
		// chansrv has the client's drive: the session's channels are up
		for (int i = 0; i < 300 && !session.run("ls thinclient_drives").contains("WebFile"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks let cleanup run even when start failed partway through. The session is
		// stopped last, after its clients.
		if (page != null)
			page.ws.abort();
		if (gateway != null)
			gateway.stop();
		session.stop();
	}

	/**
	 * Text travels as Base64 of its UTF-8 bytes, in which € takes three bytes.
	 */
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
		// The page must receive a W.Gset call carrying the Base64 of the session's text.
		page.script("W.Gset(\"" + b64("vom Server €") + "\");");

		// the page's text is what the session pastes
		page.send(".clip.1" + b64("vom Browser €"));
		String pasted = "";
		// Polls for up to about 5 s. The timeout 2 keeps a single xclip read from blocking the
		// loop.
		for (int i = 0; i < 50 && !pasted.equals("vom Browser €"); i++, Thread.sleep(100))
			pasted = session.run("timeout 2 xclip -selection clipboard -o");
		assertEquals("vom Browser €", pasted);

		// the page's copy (CLI P) gets the session's text: its Ctrl+C brings nothing new here (no application),
		// so the answer is the session's last text, not the page's own clip
		session.run("printf 'zurück €' | xclip -selection clipboard -i >/dev/null 2>&1");
		page.script("W.Gset(\"" + b64("zurück €") + "\");");
		// CLIP plus the Base64 hash plus 67 must answer CLIP_PILCT followed by the Base64 of the
		// session's latest text.
		assertEquals("CLIP_PILCT" + b64("zurück €"), get("CLIP" + b64(hash) + "67").body());
	}

	@Test
	public void typedTextArrivesUnchangedWithTheGermanLayout() throws Exception {
		// xterm runs in the background, and head -n1 writes the first typed line to typed.txt. The
		// loop waits until the shell has created that file.
		session.run("rm -f typed.txt; LC_ALL=C.UTF-8 xterm -u8 -geometry 40x5+0+0 -e sh -c 'head -n1 > typed.txt' >/dev/null 2>&1 &");
		for (int i = 0; i < 100 && !session.run("ls").contains("typed.txt"); i++)
			Thread.sleep(100);
		page.send("*m60x30");
		// Each character is sent as its decimal code point: for example "_._228" for ä and
		// "_._8364" for €.
		for (int c : "yz@ä€ Qq".codePoints().toArray())
			page.send("_._" + c);
		page.send("!.!Enter");
		page.send(":.:Enter");
		String typed = "";
		for (int i = 0; i < 50 && !typed.endsWith("\n"); i++, Thread.sleep(100))
			typed = session.run("cat typed.txt");
		assertEquals("yz@ä€ Qq\n", typed);
	}

	@Test
	public void imagesBothWays() throws Exception {
		BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 6; x++)
				image.setRGB(x, y, 0x102030 * (x + 1) + 0x050000 * y);

		// the session's copy (chansrv takes images only as image/bmp) shows on the page
		File file = File.createTempFile("clip", ".bmp");
		ImageIO.write(image, "bmp", file);
		// The file is made readable for all users so that the session's user can load it through
		// xclip.
		file.setReadable(true, false);
		session.run("xclip -selection clipboard -t image/bmp -i " + file + " >/dev/null 2>&1");
		String script = page.script("W.GsetImage(\"data:image/png;base64,");
		// Drops the 35-character prefix W.GsetImage("data:image/png;base64, and the last three
		// characters, then decodes the PNG that remains.
		BufferedImage shown = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(script.substring(35, script.length() - 3))));
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 6; x++)
				assertEquals(image.getRGB(x, y), shown.getRGB(x, y));
		file.delete();

		// the page's image is the session's image/bmp; Debian's xrdp 0.9.21 chansrv drops the last 14 bytes of the
		// DIB (the end of the top row) and writes a wrong bfSize, so every pixel but those is compared
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		page.send(".image.data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
		String targets = "";
		// Polls until the session's clipboard offers the image/bmp target.
		for (int i = 0; i < 50 && !targets.contains("image/bmp"); i++, Thread.sleep(100))
			targets = session.run("timeout 2 xclip -selection clipboard -t TARGETS -o");
		assertTrue(targets, targets.contains("image/bmp"));
		ByteBuffer bmp = ByteBuffer.wrap(Base64.getDecoder().decode(session.run("timeout 2 xclip -selection clipboard -t image/bmp -o | base64 -w0").trim()))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("BM", "" + (char) bmp.get(0) + (char) bmp.get(1));
		// This is a standard 24-bit BMP: pixel data at offset 54 (a 14-byte file header plus a
		// 40-byte info header), width 6 at 18, height 4 at 22 and bit count at 28.
		assertEquals(54, bmp.getInt(10));
		assertEquals(6, bmp.getInt(18));
		assertEquals(4, bmp.getInt(22));
		assertEquals(24, bmp.getShort(28));
		// bottom-up rows of 6 * 3 bytes padded to 20
		assertTrue("" + bmp.limit(), bmp.limit() >= 54 + 4 * 20 - 14);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 6; x++) {
				// Rows are stored bottom-up in blue-green-red order. For example, y=0, x=5 starts
				// at 54+60+15 = 129 and needs the limit to reach 132.
				int at = 54 + (3 - y) * 20 + 3 * x;
				// Pixels whose bytes lie past the buffer's end are skipped rather than failed.
				if (at + 3 <= bmp.limit())
					assertEquals(image.getRGB(x, y) & 0xFFFFFF, (bmp.get(at + 2) & 0xFF) << 16 | (bmp.get(at + 1) & 0xFF) << 8 | bmp.get(at) & 0xFF);
			}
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
		// The download folder name joins the user name and the -n value e2e from the command line.
		assertEquals("/downloads/" + XrdpSession.USER + "_e2e/neu.txt", link.group(1));
		assertEquals("in der Sitzung", get("JWN" + link.group(1)).body());

		// a delete in the session removes it from the user's folder
		session.run("rm thinclient_drives/WebFile/neu.txt");
		// The link path resolves under the gateway's working directory. The loop polls for up to
		// about 5 s until the session's delete has removed the file there.
		File gone = new File(gateway.dir, link.group(1));
		for (int i = 0; i < 50 && gone.exists(); i++)
			Thread.sleep(100);
		assertFalse(gone.exists());
	}
}
