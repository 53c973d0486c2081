package solvotix.tsweb.juergenwagner.channel2;

import static org.junit.Assert.*;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.channel.ChannelHarness;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness.Pdu;
import solvotix.tsweb.juergenwagner.channel.display.DisplayChannel;

public class ChannelManagerTest {

	@Test
	public void displayControlOpensFromFragmentedCapsAndItsCloseEndsDynamicResize() throws Exception {
		ChannelHarness h = new ChannelHarness();
		ChannelManager m = new ChannelManager("drdynvc", h.context);
		m.registerChannel(new DisplayChannel());
		h.register(m);

		// caps request v3: answered with v2, whose data PDUs are all uncompressed
		h.feed(new Pdu().u8(0x50).u8(0).u16(3).u16(0).u16(0).u16(0).u16(0).get());
		assertArrayEquals(new Pdu().u8(0x50).u8(0).u16(2).get(), h.sent().getData());

		h.feed(new Pdu().u8(0x10).u8(7).bytes("Microsoft::Windows::RDS::DisplayControl\0".getBytes("ISO-8859-1")).get());
		assertArrayEquals("created", new Pdu().u8(0x10).u8(7).u32(0).get(), h.sent().getData());

		// DISPLAYCONTROL_CAPS_PDU in DATA_FIRST and DATA
		byte[] caps = new Pdu().u32(5).u32(20).u32(16).u32(8192).u32(8192).get();
		h.feed(new Pdu().u8(0x20).u8(7).u8(20).bytes(java.util.Arrays.copyOf(caps, 8)).get());
		h.feed(new Pdu().u8(0x30).u8(7).bytes(java.util.Arrays.copyOfRange(caps, 8, 20)).get());
		assertEquals("W.dynDim(true);", h.script("W.dynDim"));
		assertTrue(h.context.dynamicDimensions);

		// the server closes it: echoed, and resizes go back to reconnecting
		h.feed(new Pdu().u8(0x40).u8(7).get());
		assertArrayEquals(new Pdu().u8(0x40).u8(7).get(), h.sent().getData());
		assertFalse(h.context.dynamicDimensions);
		// the reply's cbChId is the width its id is written in, not the width the server used
		h.feed(new Pdu().u8(0x41).u16(7).get());
		assertArrayEquals(new Pdu().u8(0x40).u8(7).get(), h.sent().getData());
		h.feed(new Pdu().u8(0x42).u32(0x12345).get());
		assertArrayEquals(new Pdu().u8(0x42).u32(0x12345).get(), h.sent().getData());
	}
}
