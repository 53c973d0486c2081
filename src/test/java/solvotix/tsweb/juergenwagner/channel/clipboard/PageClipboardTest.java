package solvotix.tsweb.juergenwagner.channel.clipboard;

import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.Test;

import com.selranex.socketjw.RemoteClient;
import com.selranex.socketjw.WebSocketServerHandler;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness.Pdu;

/** The page's clipboard commands through the session's listener (the xrdp channel needs a logged-in session). */
public class PageClipboardTest {

	private static byte[] pdu(int type, int flags, byte[] data) {
		return new Pdu().u16(type).u16(flags).u32(data.length).bytes(data).get();
	}

	@Test
	public void pageTextAndImageGoOutAsFormatLists() throws Exception {
		ChannelHarness h = new ChannelHarness();
		h.register(new ClipboardChannel(h.context, ""));
		h.feed(pdu(7, 0, new Pdu().u16(1).u16(0).u16(1).u16(12).u32(2).u32(2).get()));
		h.feed(pdu(1, 0, new byte[0]));
		h.sent();
		h.sent();
		h.context.connection.setClient(new RemoteClient() {
			public boolean isConnected() { return true; }
			public void flushOutput() {}
			public void disconnect() {}
			public void sendEvent(int event) {}
			public void sendText(String text) {}
		});

		WebSocketServerHandler.dispatchCommand(h.context.connection, ".clip.1" + Base64.getEncoder().encodeToString("Grüße".getBytes("UTF-8")));
		assertArrayEquals("Format List: unicode text and text, long names", pdu(2, 0, new Pdu().u32(13).u16(0).u32(1).u16(0).get()), h.sent().getData());
		h.feed(pdu(4, 0, new Pdu().u32(13).get()));
		assertArrayEquals(pdu(5, 1, "Grüße\0".getBytes("UTF-16LE")), h.sent().getData());

		// a 1x1 PNG, as the page's paste sends it
		WebSocketServerHandler.dispatchCommand(h.context.connection, ".image.data:image/png;base64,"
				+ "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");
		assertArrayEquals("Format List: DIB", pdu(2, 0, new Pdu().u32(8).u16(0).get()), h.sent().getData());
		h.feed(pdu(4, 0, new Pdu().u32(8).get()));
		PacketReader r = h.sent();
		assertEquals(5, r.readShort());
		assertEquals("response ok", 1, r.readShort());
	}
}
