/*
 * Runs the gateway against a shadow server that requires NLA and checks both outcomes of a logon.
 * The right password yields tiles in the root window's colour, and a wrong one yields the page's
 * credentials alert. Both tests share the shadow server and the gateway, which are started once
 * and stopped in reverse order.
 */
package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.WebSocketSessionTest.Page;

import solvotix.tsweb.juergenwagner.nla.NlaShadowTest;

/** The page through the gateway to freerdp-shadow-cli with /sec:nla (the server of NlaShadowTest). */
public class NlaPageTest {
	private static Gateway gateway;

	@BeforeClass
	public static void start() throws Exception {
		NlaShadowTest.start();
		// Paints the shadowed display magenta so the first tile has a known pixel. The gateway
		// starts only if xsetroot exits with 0.
		ProcessBuilder root = new ProcessBuilder("xsetroot", "-solid", "#ff00ff").inheritIO();
		root.environment().put("DISPLAY", NlaShadowTest.display);
		assertEquals(0, root.start().waitFor());
		gateway = new Gateway(Files.createTempDirectory("gateway").toFile(), NlaShadowTest.port);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (gateway != null)
			gateway.stop();
		NlaShadowTest.stop();
	}

	private static Page page(String password) throws Exception {
		// The nanoTime makes the -H value differ between the two tests' pages.
		return new Page(gateway, "-M v4.47 -H n" + System.nanoTime() + " -W 0:20000 -g 800x600 -u tester -p " + password
				+ " -d DOM 127.0.0.1");
	}

	@Test
	public void logon() throws Exception {
		Page page = page("secret");
		try {
			// the shadowed root window in tiles (a colour that 16 bits per pixel hold exactly)
			BufferedImage tile = page.tile(new int[2]);
			assertEquals(0xff00ff, tile.getRGB(0, 0) & 0xFFFFFF);
		} finally {
			// Runs even when an assertion fails, so the WebSocket never outlives the test.
			page.ws.abort();
		}
	}

	@Test
	public void wrongPassword() throws Exception {
		Page page = page("wrong");
		try {
			page.script("Wrong Network Level Authentication credentials!");
		} finally {
			page.ws.abort();
		}
	}
}
