package solvotix.tsweb.juergenwagner.channel;

import static org.junit.Assert.*;

import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.selranex.socketjw.RemoteClient;
import com.selranex.socketjw.WebSocketServerHandler;

import solvotix.tsweb.juergenwagner.KeysetEntry;
import solvotix.tsweb.juergenwagner.PacketReader;

public class KeysetChannelTest {

	private static String text(PacketReader r) {
		return new String(r.getData(), 0, r.getEnd(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void helperLayoutReachesThePageAndLaSetGoesOutOnJwts() throws Exception {
		ChannelHarness h = new ChannelHarness();
		String cmdLine = Base64.getEncoder().encodeToString("$$cmdlinenotepad.exe".getBytes("UTF-8"));
		h.register(new KeysetChannel("jwts", h.context, cmdLine));
		WebSocketServerHandler.languages = new ConcurrentHashMap<String, KeysetEntry>();
		new KeysetEntry("en_gb");

		// the helper's version, then its command line once the versions match
		h.feed("115".getBytes("ISO-8859-1"));
		assertEquals("~m~4~m~Cyes\0\0", text(h.sent()));
		assertEquals("~m~12~m~Dnotepad.exe\0\0", text(h.sent()));
		assertTrue(h.context.helperReady);

		// the layout chosen in the session: its scan codes, list entry and keyset on the page
		h.feed("2senddata0809".getBytes("ISO-8859-1"));
		String script = h.script("W.setScanCodes");
		String codes = Base64.getEncoder().encodeToString(WebSocketServerHandler.languages.get("en_gb").getScanCodes().getBytes("UTF-8"));
		assertEquals("W.setScanCodes(\"" + codes + "\");W.actLangList(\"en_gb\");W.actKeySet(\"en_gb\");", script);
		// a page reload gets them again
		h.context.sender.refreshPage("");
		script = h.script("W.setNative");
		assertTrue(script, script.contains("W.setScanCodes(\"" + codes + "\");W.actLangList(\"en_gb\");W.actKeySet(\"en_gb\");"));

		// the page picks German: "G" and the layout id, framed, on jwts
		h.context.resized = true;
		h.context.connection.setClient(new RemoteClient() {
			public boolean isConnected() { return true; }
			public void flushOutput() {}
			public void disconnect() {}
			public void sendEvent(int event) {}
			public void sendText(String text) {}
		});
		WebSocketServerHandler.dispatchCommand(h.context.connection, "la_set" + Base64.getEncoder().encodeToString("de_de".getBytes("UTF-8")));
		assertEquals("~m~5~m~G0407\0\0", text(h.sent()));
	}

	@Test
	public void messageInACharsetGoesOutAsItsBytes() throws Exception {
		ChannelHarness h = new ChannelHarness();
		KeysetChannel channel = new KeysetChannel("jwts", h.context, "");
		h.register(channel);
		channel.sendMessage("Dé€", "UTF-8");
		assertArrayEquals("~m~3~m~Dé€".getBytes("UTF-8"), h.sent().getData());
		channel.sendMessage("Dé€", "UTF-16LE");
		assertArrayEquals("~m~3~m~Dé€".getBytes("UTF-16LE"), h.sent().getData());
	}
}
