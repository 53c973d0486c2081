/*
 * Checks the exact bytes the AudioHandler input code puts on the wire. setUp connects an Rdp
 * client and an order processor to a transport whose output stream is an in-memory buffer. After
 * each call the output is read back as hex and the buffer is cleared. The first test uses the slow
 * path; the second sets fast-path input flags and checks the encoding of each event.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

/** The input PDUs the input handler writes to the wire (MS-RDPBCGR 2.2.8.1.1.3 slow path, 2.2.8.1.2 fast path). */
public class AudioHandlerTest {

	private final RdpContext context = new RdpContext();
	private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
	private AudioHandler input;

	@Before
	public void setUp() throws Exception {
		RdpTransport transport = new SecureTlsSocket(context);
		// An unconnected Socket; only the output stream is ever written.
		transport.socket = new Socket();
		transport.outputStream = new DataOutputStream(wire);
		context.rdpClient = new Rdp(context, transport);
		// An empty anonymous subclass of OrderProcessor, given the same transport, so all its
		// output also lands in wire.
		OrderProcessor processor = new OrderProcessor(null, context) {
		};
		processor.transport = transport;
		KeymapLoader keymap = new KeymapLoader(Rdesktop.class.getResourceAsStream("/keymaps/unicode"), context);
		input = new AudioHandler(new DrawingSurface(8, 8, context) {
		}, processor, keymap);
	}

	/**
	 * Returns what has been written since the last call and empties the buffer, so each assertion
	 * sees only the latest call's bytes.
	 */
	private String hex() {
		StringBuilder s = new StringBuilder();
		for (byte b : wire.toByteArray())
			s.append(String.format("%02x", b));
		wire.reset();
		return s.toString();
	}

	@Test
	public void slowPathTypesShiftedCharacterThroughKeymap() {
		input.typeText("_._65"); // 'A': Shift down, A down, A up, Shift up in one TS_INPUT_PDU
		String pdu = hex();
		String data = "04000000" + "00000000040000002a000000" + "00000000040000001e000000"
				+ "00000000040000801e000000" + "00000000040000802a000000";
		// Only the tail is compared, so the header bytes in front of the input data are free to
		// vary.
		assertEquals(data, pdu.substring(pdu.length() - data.length()));
		// The two hex digits taken here are the byte four bytes before the input data, which must
		// be 1c.
		assertEquals("1c", pdu.substring(pdu.length() - data.length() - 8, pdu.length() - data.length() - 6));
		input.requestRefresh(); // the page's refresh: Refresh Rect PDU for the whole 800x600 desktop
		assertTrue(hex().endsWith("21000000" + "01000000" + "00000000" + "1f035702"));
	}

	@Test
	public void fastPathKeysMouseWheelSyncUnicodeAndRelease() {
		context.rdpClient.inputFlags = 0x0020 | 0x0010; // FASTPATH_INPUT2, UNICODE
		input.pressKeyName("!.!ArrowLeft");
		assertEquals("0404024b", hex()); // extended scancode 0x4b down
		input.moveMouse(10, 20);
		assertEquals("0409" + "20" + "0008" + "0a00" + "1400", hex());
		input.sendWheel("x+wheel:3");
		assertEquals("0409" + "20" + "8803" + "0a00" + "1400", hex()); // one notch towards the user: -120
		input.setCapsOn();
		assertEquals("0403" + "64", hex()); // sync, TS_SYNC_CAPS_LOCK
		input.sendKeyCode(0xe9);
		assertEquals("0808" + "80e900" + "81e900", hex()); // unicode down and up
		input.pressButton(1);
		// Discards the button-down bytes, so only what clearInput sends is checked.
		hex();
		input.clearInput(); // left button up, then the held ArrowLeft up
		assertEquals("080b" + "20" + "0010" + "0a00" + "1400" + "034b", hex());
	}
}
