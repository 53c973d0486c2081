/*
 * Static helpers: whole-file reads and writes, literal replace and split without regular
 * expressions, an HTTP GET into memory, random ids, switching channel reads on and off, and Host
 * header rewriting. Failures never throw to the caller; they come back as an empty result, null or
 * false. Because of this, a missing file and an empty one look the same.
 */
package com.selranex.socketjw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.jboss.netty.channel.Channel;

// String, file and small channel helpers shared by the server classes
public final class TextUtil {

	/**
	 * A missing path, a directory and any read error all give an empty array, which readText and
	 * readTextUtf8 turn into "".
	 */
	private static byte[] readBytes(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return new byte[0];
		}
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 only at end of stream, so the loop copies everything before that.
		while ((read = in.read(buffer)) >= 0) {
			out.write(buffer, 0, read);
		}
	}

	// One char per byte (ISO-8859-1), so a UTF-8 bom reads as "\u00ef\u00bb\u00bf"; "" if missing
	public static String readText(String path) {
		try {
			return new String(readBytes(path), "ISO-8859-1");
		} catch (Exception e) {
			return "";
		}
	}

	// UTF-8 decoded; a bom becomes the single char U+FEFF
	public static String readTextUtf8(String path) {
		try {
			return new String(readBytes(path), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// Writes prefix (may be null) and then the text, UTF-8 when utf8 is set, else ISO-8859-1
	public static boolean writeText(String path, String text, byte[] prefix, boolean utf8) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			if (prefix != null) {
				out.write(prefix);
			}
			out.write(text.getBytes(utf8 ? "UTF-8" : "ISO-8859-1"));
			out.close();
			return true;
		} catch (Exception e) {
			System.out.println("Failed to write: " + path);
			return false;
		}
	}

	public static boolean writeText(String path, String text, boolean utf8) {
		return writeText(path, text, null, utf8);
	}

	// Literal replace of every match
	public static String replaceAll(String text, String search, String replacement) {
		return replaceLimited(text, search, replacement, -1);
	}

	// Literal replace of the first max matches (all when max < 0)
	public static String replaceLimited(String text, String search, String replacement, int max) {
		// An empty search would match at every index without moving forward, so it returns text
		// unchanged, as null text or search do.
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		StringBuilder result = new StringBuilder();
		int from = 0;
		int found;
		int count = 0;
		// replaceLimited("aXbXc","X","-",1) appends "a-", stops with from at 2, and returns
		// "a-bXc"; a max of 0 returns text unchanged.
		while ((max < 0 || count < max) && (found = text.indexOf(search, from)) >= 0) {
			result.append(text, from, found).append(replacement);
			// The search resumes after the match, so inserted text is never scanned again:
			// replacing "a" by "aa" in "aa" gives "aaaa".
			from = found + search.length();
			count++;
		}
		return result.append(text.substring(from)).toString();
	}

	// Keeps empty fields: "a;;b;" gives {"a", "", "b", ""}; no separator gives {text}
	public static String[] split(String text, char separator) {
		ArrayList<String> parts = new ArrayList<String>();
		int from = 0;
		int found;
		// An empty text gives {""}; a trailing separator adds an empty last field.
		while ((found = text.indexOf(separator, from)) >= 0) {
			parts.add(text.substring(from, found));
			from = found + 1;
		}
		parts.add(text.substring(from));
		return parts.toArray(new String[parts.size()]);
	}

	// GET url (http or https, self-signed certificates accepted); null on failure or timeout
	public static ByteArrayOutputStream fetchUrl(String url) {
		try {
			// An error status of 400 or above makes getInputStream throw, so it returns null just
			// like a timeout or a bad URL.
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			// For https, this one connection gets its own TLS context, with a trust manager that
			// checks no certificate and a verifier that accepts any host name; other connections
			// keep the defaults.
			if (connection instanceof HttpsURLConnection) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[]{new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {}
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				}}, null);
				((HttpsURLConnection)connection).setSSLSocketFactory(context.getSocketFactory());
				((HttpsURLConnection)connection).setHostnameVerifier((host, session) -> true);
			}
			// Connecting and each read may take up to five seconds before the call gives up.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			copy(in, out);
			in.close();
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	public static String randomId() {
		// A random UUID without its dashes: 32 lowercase hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	// Stops or resumes reading from the channel (reading stays off while a proxy target connects)
	public static void markChannel(Channel channel, boolean readable) {
		// Null or closed channels are ignored, so callers can toggle a channel that may already be
		// gone.
		if (channel != null && channel.isOpen()) {
			channel.setReadable(readable);
		}
	}

	// Same as markChannel, done under lock
	public static void markChannel(Channel channel, boolean readable, Object lock) {
		// Callers use one lock object per pair of channels, such as client.queue, so a pause and a
		// resume for them run one at a time.
		synchronized (lock) {
			markChannel(channel, readable);
		}
	}

	// Replaces the value of the Host header in a request head with host
	public static String rewriteHostHeader(String requestHead, String host, Object[] route) {
		// The match is found on a lowercase copy, whose indexes line up for ASCII headers, and the
		// leading newline keeps the request line from matching.
		int start = requestHead.toLowerCase().indexOf("\nhost:");
		if (start < 0) {
			return requestHead;
		}
		// For "GET / HTTP/1.1\r\nHost: a:80\r\n\r\n" and host "b", start lands after "Host:", end
		// is set back onto "\r", and the line becomes "Host: b".
		start += 6;
		int end = requestHead.indexOf("\n", start);
		if (end > 0 && requestHead.charAt(end - 1) == '\r') {
			end--;
		}
		// A Host line with no newline after it runs to the end of the text and is replaced whole.
		return requestHead.substring(0, start) + " " + host + requestHead.substring(end < 0 ? requestHead.length() : end);
	}
}
