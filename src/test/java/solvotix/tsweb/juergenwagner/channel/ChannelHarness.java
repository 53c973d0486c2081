/*
 * Lets channel tests run a BaseChannel without a server. feed splits a server PDU into chunks and
 * hands them to ChannelTable.dispatch on the channel's MCS id. The overridden Rdp.send joins the
 * channel's outgoing chunks into whole PDUs, which sent() returns in order. Scripts the channel
 * sends to the page arrive as WebSocket text frames and queue for script(). register must be
 * called before feed, since feed reads the registered channel's id.
 */
package solvotix.tsweb.juergenwagner.channel;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import com.selranex.socketjw.PollingClient;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.Rdp;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.RdpScreenSession;

/**
 * Test helper: a session whose page is a WebSocket client (PollingClient) on an embedded Netty channel
 * and whose Rdp records the channel PDUs it sends; server PDUs go in through ChannelTable.dispatch.
 */
public final class ChannelHarness {

	public final RdpContext context = new RdpContext();
	private final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
	private final LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<String>();
	private final ChannelTable table = new ChannelTable(context);
	private BaseChannel channel;

	public ChannelHarness() throws Exception {
		context.rdpClient = new Rdp(context, null) {
			private final ByteArrayOutputStream pdu = new ByteArrayOutputStream();

			@Override
			public void send(PacketWriter p, int extraHeader, int mcsChannelId) {
				// after the MCS header: CHANNEL_PDU_HEADER (length, flags), then the chunk
				PacketReader r = new PacketReader(p.getData());
				// allocate(0, 0) gives the position where a packet's data starts; the 4 skipped
				// bytes are the total length, and the flags follow.
				r.setPosition(allocate(0, 0).getPosition() + 4);
				int flags = r.readInt();
				pdu.write(p.getData(), r.getPosition(), p.getEnd() - r.getPosition());
				// Flag 2 marks the last chunk, so only then is the joined PDU queued and the
				// buffer emptied.
				if ((flags & 2) != 0) {
					sent.add(pdu.toByteArray());
					pdu.reset();
				}
			}
		};
		SimpleChannelDownstreamHandler socket = new SimpleChannelDownstreamHandler() {
			@Override
			public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
				// Every message written to the page socket is taken as a text frame.
				scripts.add(((TextWebSocketFrame) e.getMessage()).getText());
				e.getFuture().setSuccess();
			}
		};
		EncoderEmbedder<Object> page = new EncoderEmbedder<Object>(socket);
		context.connection = new PollingClient(null, page.getPipeline().getContext(socket), "test");
		new RdpScreenSession(800, 600, context);
	}

	public void register(BaseChannel channel) throws Exception {
		this.channel = channel;
		table.register(channel, context);
	}

	/** Hands a server PDU to the channel in 1600-byte chunks, as the MCS layer would. */
	public void feed(byte[] pdu) {
		// The || off == 0 test lets an empty PDU still go out as one chunk. For example, 4000
		// bytes give chunks of 1600 (flags 1), 1600 (flags 0) and 800 (flags 2), and a PDU of up
		// to 1600 bytes is one chunk with flags 3.
		for (int off = 0; off < pdu.length || off == 0; off += 1600) {
			int n = Math.min(1600, pdu.length - off);
			PacketWriter p = new PacketWriter(new byte[8 + n]);
			p.writeInt(pdu.length);
			p.writeInt((off == 0 ? 1 : 0) | (off + n >= pdu.length ? 2 : 0));
			p.writeBytes(pdu, off, 8, n);
			p.reset();
			table.dispatch(p, channel.getMcsChannelId());
		}
	}

	/** The next PDU the channel sent to the server. */
	public PacketReader sent() throws Exception {
		byte[] pdu = sent.poll(2, TimeUnit.SECONDS);
		if (pdu == null)
			throw new AssertionError("no PDU sent");
		return new PacketReader(pdu);
	}

	public boolean nothingSent() {
		return sent.isEmpty();
	}

	/** The next script calling the page's function that reached the page's socket, or null. */
	public String script(String function) throws Exception {
		// Scripts for other functions are consumed along the way; each wait is up to 2 s.
		for (String s; (s = scripts.poll(2, TimeUnit.SECONDS)) != null; )
			if (s.startsWith(function + "("))
				return s;
		return null;
	}

	/** A little-endian PDU builder. */
	public static final class Pdu {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Pdu u8(int v) {
			out.write(v);
			return this;
		}

		public Pdu u16(int v) {
			// Low byte first: u32(0x01020304) writes 04 03 02 01, since out.write keeps only the
			// low 8 bits of its argument.
			return u8(v).u8(v >> 8);
		}

		public Pdu u32(int v) {
			return u16(v).u16(v >> 16);
		}

		public Pdu bytes(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		public byte[] get() {
			return out.toByteArray();
		}
	}
}
