/*
 * Puts a recording relay between the gateway and an xrdp server and compares what xrdp sent with
 * what the page received. The relay thread pairs each gateway connection it accepts with a new
 * xrdp connection and pumps both directions, keeping only the xrdp-to-gateway bytes in sent.
 * records turns each binary WebSocket frame into strings of header plus Base64 of the inflated
 * data. updates parses the recorded fast-path stream into strings of the same form, and the two
 * lists must be equal. The test also checks the gateway's acknowledgement pacing and a reconnect
 * that reuses the same -H.
 */
package com.selranex.socketjw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.Inflater;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.Xrdp;

/** Native mode (-B yes1N): xrdp's fast-path updates reach the page as zlib-compressed W.N_Rdp* records, paced by its acknowledgements. */
public class NativeModeTest {

	@Test
	public void updatesForwarded() throws Exception {
		// plain RDP without encryption or bulk compression, so a relay sees the updates xrdp sends
		Xrdp xrdp = new Xrdp("security_layer=rdp", "crypt_level=none", "bulk_compression=false", "fork=false");
		// Port 0 takes any free port, and the relay accepts only loopback connections with a
		// backlog of 1.
		ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket g = relay.accept(), x = new Socket("127.0.0.1", xrdp.port);
					// Client-to-server bytes go to a throwaway stream because only xrdp's output
					// is compared.
					pump(g, x, new ByteArrayOutputStream());
					pump(x, g, sent);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		// zlib at the -B level instead of passing the server's compression through; only native clients let in
		File dir = Files.createTempDirectory("gateway").toFile();
		new File(dir, "software").mkdirs();
		Files.write(new File(dir, "software/settings.bin").toPath(),
				"disable_browser_rdp_compression=true\r\ndisable_non_native_clients=true".getBytes());
		Gateway gateway = new Gateway(dir, relay.getLocalPort());
		String commandLine = "-M v4.47 -H n" + System.nanoTime() + " -W 0:20000 -g 800x600 -B yes19 127.0.0.1";
		WebSocketSessionTest.Page page = new WebSocketSessionTest.Page(gateway, commandLine);
		try {
			page.script("W.setNative(true,");
			List<String> got = new ArrayList<String>();
			// The first frame may take 20 s for the login, and after that 2 s of silence ends the
			// loop. Each frame is acknowledged with "(" and its record count, so a text frame
			// sends "(0".
			for (Object f; (f = page.next(got.isEmpty() ? 20000 : 2000)) != null; )
				page.send("(" + records(f, got));
			// 60 keys typed, 60 updates: unacknowledged, the gateway stops after 51 records
			int before = got.size();
			for (int i = 0; i < 60; i++)
				page.send("_._97");
			long end = System.currentTimeMillis() + 3000;
			// Frames are collected for 3 s without acknowledging them, so the gateway's window of
			// 51 records fills up.
			for (Object f; (f = page.next(end - System.currentTimeMillis())) != null; )
				records(f, got);
			assertEquals(51, got.size() - before);
			// Acknowledging all 51 records frees the gateway to send the updates it held back.
			page.send("(51");
			for (Object f; (f = page.next(2000)) != null; )
				page.send("(" + records(f, got));
			List<String> wire = updates(sent.toByteArray());
			// The lists must match in content and in order, including the login screen and the
			// typed keys.
			assertTrue(wire.size() + " updates sent, " + got.size() + " forwarded", wire.equals(got));
			// a reload: the same -H takes the session back, the gateway reconnects, the login screen comes again
			page.ws.abort();
			page = new WebSocketSessionTest.Page(gateway, commandLine);
			List<String> again = new ArrayList<String>();
			for (Object f; again.isEmpty() && (f = page.next(20000)) != null; )
				records(f, again);
			// Only the first record is compared, since that is the one the reconnect shows again.
			assertEquals(got.get(0), again.get(0));
		} finally {
			page.ws.abort();
			gateway.stop();
			relay.close();
			xrdp.stop();
		}
	}

	private static void pump(Socket from, Socket to, ByteArrayOutputStream copy) {
		Thread t = new Thread(() -> {
			// Closing both sockets when either direction ends makes the opposite pump's read or
			// write fail, so that pump ends too.
			try (Socket f = from; Socket o = to) {
				InputStream in = f.getInputStream();
				OutputStream out = o.getOutputStream();
				byte[] b = new byte[65536];
				for (int n; (n = in.read(b)) > 0; ) {
					// Pumps from several connections may share the same copy stream, and the lock
					// keeps each chunk contiguous in it.
					synchronized (copy) {
						copy.write(b, 0, n);
					}
					out.write(b, 0, n);
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	// a binary frame's records (header length, header, data length, data) as header + Base64 of the inflated data
	private static int records(Object frame, List<String> out) throws Exception {
		if (!(frame instanceof byte[]))
			return 0;
		// The lengths are read as big-endian ints, the ByteBuffer default. A frame holds records
		// back to back until its end.
		ByteBuffer b = ByteBuffer.wrap((byte[]) frame);
		int n = 0;
		for (; b.hasRemaining(); n++) {
			byte[] header = new byte[b.getInt()];
			b.get(header);
			byte[] data = new byte[b.getInt()];
			b.get(data);
			// Each record's data is a separate zlib stream, so every record gets a fresh Inflater
			// that is drained until the stream ends.
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			while (!inflater.finished())
				plain.write(buf, 0, inflater.inflate(buf));
			out.add(new String(header, "UTF-8") + Base64.getEncoder().encodeToString(plain.toByteArray()));
		}
		return n;
	}

	// the orders (0) and bitmap (1) fast-path updates in xrdp's output (MS-RDPBCGR 2.2.9.1.2), as the page should get them
	private static List<String> updates(byte[] b) {
		// Collects one string per complete update, while whole buffers the fragments of the update
		// in progress.
		List<String> r = new ArrayList<String>();
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (int p = 0, len; p < b.length; p += len) {
			// A fast-path header's low two bits are 0, while a TPKT header starts with version 3.
			// A TPKT packet is skipped using its big-endian length in bytes 2 and 3.
			if ((b[p] & 3) != 0) { // TPKT
				len = (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
				continue;
			}
			// The length is one byte, or 15 bits over two bytes when the high bit is set: for
			// example, 0x81 0x20 gives 0x120 = 288. The length counts from p, so it includes the
			// header.
			len = b[p + 1] & 0xFF;
			int q = p + 2;
			if ((len & 0x80) != 0)
				len = (len & 0x7F) << 8 | b[q++] & 0xFF;
			while (q < p + len) {
				// The low four bits hold the update code and bits 4 and 5 the fragmentation. Bit 7
				// means a compression-flags byte follows and must be skipped.
				int code = b[q] & 15, fragment = b[q] >> 4 & 3;
				q += (b[q] & 0x80) != 0 ? 2 : 1; // compressionFlags
				int size = b[q] & 0xFF | (b[q + 1] & 0xFF) << 8;
				// Fragment values 0 (single) and 2 (first) start a new update, while 3 (next) and
				// 1 (last) append to the one in progress.
				if (fragment == 0 || fragment == 2)
					whole.reset();
				whole.write(b, q + 2, size);
				q += 2 + size;
				byte[] u = whole.toByteArray();
				// An update is emitted only once it is complete and is orders or bitmap. For
				// orders, the first two bytes become the little-endian count in W.N_RdpO. Both
				// kinds drop those two bytes from the Base64.
				if (fragment <= 1 && code <= 1 && u.length > 2)
					r.add((code == 0 ? "W.N_RdpO(" + (u[0] & 0xFF | (u[1] & 0xFF) << 8) + ");" : "W.N_RdpU();")
							+ Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(u, 2, u.length)));
			}
		}
		return r;
	}
}
