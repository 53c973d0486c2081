package solvotix.tsweb.juergenwagner.channel.sound;

import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.Test;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness;
import solvotix.tsweb.juergenwagner.channel.ChannelHarness.Pdu;

public class SoundChannelTest {

	// Server Audio Formats and Version: an ADPCM format, then PCM 44.1 kHz 16-bit stereo
	private static byte[] serverFormats(int version) {
		byte[] body = new Pdu().u32(0).u32(0).u32(0).u16(0).u16(2).u8(255).u16(version).u8(0)
				.u16(2).u16(2).u32(22050).u32(22311).u16(1024).u16(4).u16(2).u16(0x3f4)
				.u16(1).u16(2).u32(44100).u32(176400).u16(4).u16(16).u16(0).get();
		return new Pdu().u8(7).u8(0).u16(body.length).bytes(body).get();
	}

	@Test
	public void toneReachesThePageIntactAndIsConfirmed() throws Exception {
		ChannelHarness h = new ChannelHarness();
		h.register(new SoundChannel(h.context));

		h.feed(serverFormats(8));
		PacketReader r = h.sent();
		assertEquals(7, r.readByte());
		r.setPosition(4 + 14);
		assertEquals("one format", 1, r.readShort());
		r.skip(1);
		assertEquals(8, r.readShort());
		r.skip(1);
		assertEquals("PCM", 1, r.readShort());
		assertEquals(2, r.readShort());
		assertEquals(44100, r.readInt());
		r.skip(6);
		assertEquals(16, r.readShort());
		assertEquals("quality mode", 12, h.sent().readByte());

		h.feed(new Pdu().u8(6).u8(0).u16(4).u16(0x1234).u16(1024).get());
		r = h.sent();
		assertArrayEquals(new Pdu().u8(6).u8(0).u16(4).u16(0x1234).u16(1024).get(), r.getData());

		// 50 ms of a 440 Hz tone as WaveInfo + Wave, spanning several channel chunks
		byte[] tone = new byte[2205 * 4];
		for (int i = 0; i < 2205; i++) {
			short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
			tone[4 * i] = tone[4 * i + 2] = (byte) s;
			tone[4 * i + 1] = tone[4 * i + 3] = (byte) (s >> 8);
		}
		h.feed(new Pdu().u8(2).u8(0).u16(tone.length + 8).u16(1000).u16(0).u8(5).u8(0).u16(0)
				.bytes(java.util.Arrays.copyOf(tone, 4)).get());
		assertTrue("waits for the Wave PDU", h.nothingSent());
		h.feed(new Pdu().u32(0).bytes(java.util.Arrays.copyOfRange(tone, 4, tone.length)).get());
		String script = h.script("W.soundPlay");
		assertTrue(script, script.startsWith("W.soundPlay('") && script.endsWith("', '1');"));
		assertArrayEquals(tone, Base64.getDecoder().decode(script.substring(13, script.indexOf("', '"))));
		r = h.sent();
		assertEquals(5, r.readByte());
		r.skip(3);
		assertTrue(r.readShort() >= 1000);
		assertEquals("cConfirmedBlockNo", 5, r.readByte());

		// Wave2 carries the audio in one PDU
		h.feed(new Pdu().u8(13).u8(0).u16(12 + 8).u16(2000).u16(0).u8(6).u8(0).u16(0).u32(77)
				.bytes(java.util.Arrays.copyOf(tone, 8)).get());
		script = h.script("W.soundPlay");
		assertEquals("W.soundPlay('" + Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(tone, 8)) + "', '2');", script);
		r = h.sent();
		r.setPosition(6);
		assertEquals(6, r.readByte());
	}

	@Test
	public void silentChannelTakesNoAudioAndAFailureAsksForReconnect() throws Exception {
		ChannelHarness h = new ChannelHarness();
		h.register(new SoundChannel(h.context, true));
		h.feed(serverFormats(5));
		PacketReader r = h.sent();
		r.setPosition(4 + 14);
		assertEquals("no formats", 0, r.readShort());
		assertTrue("no quality mode below version 6", h.nothingSent());
		assertFalse(h.context.soundError);

		// a WaveInfo whose Wave PDU falls short
		h.feed(new Pdu().u8(2).u8(0).u16(100).u16(0).u16(0).u8(0).u8(0).u16(0).u32(0).get());
		h.feed(new Pdu().u32(0).u32(0).get());
		assertTrue("the flag Rdesktop's connect loop reads as a sound error", h.context.soundError);
	}
}
