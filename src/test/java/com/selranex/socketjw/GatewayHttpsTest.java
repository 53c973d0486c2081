/*
 * Starts one gateway for the whole class in a temp folder. Its data folder holds a freshly
 * generated cert.jks, a headers.bin adding X-Test and a settings.bin enabling HSTS, and the served
 * root holds an index.html. Clients trust exactly that keystore through trustKey, and get builds
 * connections to the single httpPort with either scheme. reread asks the gateway over loopback to
 * reload files and then polls a condition. printed counts log occurrences, so an older copy of the
 * same message does not satisfy the condition. The keystore test restores the bytes saved in key,
 * so the other tests see the original again.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** TLS and plain HTTP on one port with cert.jks from the data folder, HSTS, headers.bin and the admin requests. */
public class GatewayHttpsTest {

	static Gateway gateway;
	static File data;
	/**
	 * These are the original cert.jks bytes, kept so that rereadsCertJksAndReportsAWrongPassword
	 * can put the first keystore back.
	 */
	static byte[] key;
	static SSLContext trustKey;

	@BeforeClass
	public static void start() throws Exception {
		File dir = Files.createTempDirectory("gateway").toFile();
		// not run from a jar, the gateway reads its data folder <cwd>/<subFolder>/
		data = new File(dir, "software");
		data.mkdirs();
		keystore(new File(data, "cert.jks"), "secret");
		key = Files.readAllBytes(new File(data, "cert.jks").toPath());
		Files.write(new File(data, "headers.bin").toPath(), "X-Test=one\r\n".getBytes());
		Files.write(new File(data, "settings.bin").toPath(), "enable_hsts_https=true\r\n".getBytes());
		Files.write(new File(dir, "index.html").toPath(), "<p>page</p>".getBytes());
		gateway = new Gateway(dir);
		// The Gateway constructor waits only for the HTTP start message, and the TLS part reports
		// its own start later.
		gateway.waitFor("SSL instance started successfully!", 20000);

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(new File(data, "cert.jks")), "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		trustKey = SSLContext.getInstance("TLS");
		trustKey.init(null, tmf.getTrustManagers(), null);
		// headers.bin is read last at start
		for (long end = System.currentTimeMillis() + 5000; get("http", "/index.html").getHeaderField("X-Test") == null
				&& System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
	}

	@AfterClass
	public static void stop() {
		gateway.stop();
	}

	/** Makes a keystore as the keytool hint the gateway prints. */
	static void keystore(File file, String password) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkey",
				"-alias", "jwts", "-keysize", "2048", "-validity", "36500", "-keyalg", "RSA", "-keypass", password,
				"-storepass", password, "-keystore", file.getPath(), "-dname", "CN=127.0.0.1").redirectErrorStream(true).start();
		// Draining keytool's output before waitFor keeps the child from blocking on a full pipe.
		// An exit code other than 0 fails the setup.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	static HttpURLConnection get(String scheme, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(scheme + "://127.0.0.1:" + gateway.httpPort + path).openConnection();
		// Only HTTPS connections get the socket factory that trusts the generated key. Host name
		// checking is turned off so that the self-made key is accepted for 127.0.0.1.
		if (c instanceof HttpsURLConnection) {
			((HttpsURLConnection) c).setSSLSocketFactory(trustKey.getSocketFactory());
			((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
		}
		// Redirects are not followed, so the headers examined are the gateway's own response and
		// not those of a later target.
		c.setInstanceFollowRedirects(false);
		return c;
	}

	static String body(HttpURLConnection c) throws Exception {
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Asks for a reread of the named files from loopback, then waits (5 s at most) until done() holds. */
	static void reread(String names, java.util.concurrent.Callable<Boolean> done) throws Exception {
		// The reply to /w0j3 followed by the names must echo those names before polling starts.
		assertTrue(body(get("http", "/w0j3" + names)).contains(names));
		for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(20)) {
			assertTrue("no reread of " + names + ":\n" + gateway.output, System.currentTimeMillis() < end);
		}
	}

	static java.util.concurrent.Callable<Boolean> printed(String message) {
		// With limit -1, split keeps trailing empty pieces, so the piece count is always the
		// number of occurrences plus one. For example, "aXbX" split on "X" gives 3 pieces for 2
		// hits. The returned condition holds once the count has grown past this snapshot.
		int before = gateway.output.toString().split(Pattern.quote(message), -1).length;
		return () -> gateway.output.toString().split(Pattern.quote(message), -1).length > before;
	}

	@Test
	public void servesTheSameFileOverHttpsAndHttpOnOnePort() throws Exception {
		assertEquals("<p>page</p>", body(get("https", "/index.html")));
		assertEquals("<p>page</p>", body(get("http", "/index.html")));
	}

	@Test
	public void addsHstsOverHttpsAndTheHeadersOfHeadersBin() throws Exception {
		HttpURLConnection c = get("https", "/index.html");
		assertTrue(c.getHeaderField("Strict-Transport-Security").startsWith("max-age="));
		assertEquals("one", c.getHeaderField("X-Test"));
		c = get("http", "/index.html");
		// HSTS must appear only on the TLS answer, while headers.bin applies to both schemes.
		assertNull(c.getHeaderField("Strict-Transport-Security"));
		assertEquals("one", c.getHeaderField("X-Test"));
	}

	@Test
	public void rereadsHeadersBinOnRequest() throws Exception {
		Files.write(new File(data, "headers.bin").toPath(), "X-Test=one\r\nX-Reread=yes\r\n".getBytes());
		reread("headers.bin", () -> "yes".equals(get("http", "/index.html").getHeaderField("X-Reread")));
	}

	@Test
	public void answersTheInstanceIdPrintedAtStart() throws Exception {
		// The instance id is the token after the version and before the second ">>>", and /w0jw/
		// must return exactly that token.
		Matcher m = Pattern.compile("Version: \\S+ >>> (\\S+) >>>").matcher(gateway.output);
		assertTrue(m.find());
		assertEquals(m.group(1), body(get("http", "/w0jw/")));
	}

	@Test
	public void rereadsCertJksAndReportsAWrongPassword() throws Exception {
		File other = new File(data, "other.jks");
		keystore(other, "notsecret");
		// The replacement store's password differs from the "secret" the gateway was started with,
		// so the reread must fail and TLS handshakes must stop working.
		Files.copy(other.toPath(), new File(data, "cert.jks").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		reread("cert.jks", printed("Key reread from cert.jks"));
		try {
			body(get("https", "/index.html"));
			fail("TLS with a wrong keystore password");
		} catch (IOException expected) {
		}
		gateway.waitFor("Failed to initialize the server-side SSLContext: keystore password was incorrect", 5000);

		// Restoring the original bytes and rereading brings TLS back, because the other tests in
		// this class share the same gateway and their order is not fixed.
		Files.write(new File(data, "cert.jks").toPath(), key);
		reread("cert.jks", printed("Key reread from cert.jks"));
		assertEquals("<p>page</p>", body(get("https", "/index.html")));
	}
}
