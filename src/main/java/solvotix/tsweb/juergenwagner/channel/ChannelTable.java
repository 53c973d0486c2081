/*
 * Holds up to ten virtual channels in registration order and routes incoming packets to them by
 * MCS channel id. Slot and id stay tied: register gives slot n the id channelBase + n, and
 * dispatch subtracts channelBase to find the slot. Multi-chunk messages collect in the channel's
 * ChunkBuffer until the last chunk arrives. The shadowing branch reads session fields, so it needs
 * the constructor that takes a session.
 */
package solvotix.tsweb.juergenwagner.channel;

import solvotix.tsweb.juergenwagner.ChannelException;
import solvotix.tsweb.juergenwagner.Config;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;

public final class ChannelTable {

	private RdpContext session;
	/**
	 * Fixed capacity of ten; slots at and above channelCount stay null.
	 */
	public BaseChannel[] channels = new BaseChannel[10];

	private int channelCount;

	/**
	 * First id handed out, one past the configured offset, computed once when the class loads.
	 */
	private static int channelBase = Config.channelIdOffset + 1;

	//  @return  The channelCount
	public final int getChannelCount() {
		return channelCount;
	}

	public static int channelId(int id) {
		return channelBase + id;
	}

	public ChannelTable() {
		channels = new BaseChannel[10];
	}

	public ChannelTable(RdpContext session) {
		channels = new BaseChannel[10];
		this.session = session;
	}

	public final BaseChannel getChannel(int id) {
		if (id < channelCount) {
			return channels[id];
		}
		return null;
	}

	/**
	 * Stores nothing and returns false when channels are disabled; a full table throws instead.
	 */
	public final boolean register(BaseChannel channel, RdpContext context) throws ChannelException {
		if (!context.options.channelsEnabled) {
			return false;
		}
		if (channelCount >= 10) {
			throw new ChannelException("Channel table full. Could not register channel.");
		}
		channels[channelCount] = channel;
		// Equals channelId(channelCount), so the third channel registered gets channelBase + 2.
		channel.setMcsChannelId(Config.channelIdOffset + 1 + channelCount);
		channelCount++;
		return true;
	}

	public final void dispatch(PacketWriter packet, int id) {
		// channelBase + 2 maps back to slot 2; packets for unregistered slots are dropped unread.
		int i = id - channelBase;
		if (i >= channelCount) {
			return;
		}

		BaseChannel channel = channels[i];
		// the first header field is skipped, the second holds the flags
		packet.readInt();
		int flags = packet.readInt();

		boolean ok;
		if ((flags & 1) != 0 && (flags & 2) != 0) {
			// single-chunk message: hand it over as is
			channel.write(packet);
			return;
		} else {
			int length = packet.getEnd() - packet.getPosition();

			// The buffer grows to fit the chunk, but a chunk of 2000 bytes or more is cut to 2000;
			// a buffer that is already large enough is reused.
			if (channel.buffer.length < length) {
				if (length < 2000) {
					channel.buffer = new byte[length];
				} else {
					length = 2000;
					if (channel.buffer.length < 2000)
						channel.buffer = new byte[2000];
				}
			}
			byte[] data = channel.buffer;
			ok = packet.copyBytes(data, 0, packet.getPosition(), length);
			if (!ok) {
				// On a failed copy, flags of exactly 32 with no shadow channel start shadowing on
				// this id and save the input and redirect state. A later failure on that id
				// restores the state and clears shadowing. The script gets 1, 0 or the unchanged
				// shadowState, and any partial message is discarded.
				int channelId = session.shadowState;
				if (flags == 32 && session.shadowChannelId == 0) {
					session.shadowChannelId = id;
					channelId = 1;
					session.shadowState = 1;
					session.disconnectRequested = session.inputSender.disconnectRequested;
					session.alive = session.inputSender.alive;
					session.redirected = session.orderHandler.getRedirected();
				} else if (session.shadowState == 1 && id == session.shadowChannelId && session.shadowChannelId != 0) {
					session.inputSender.disconnectRequested = session.disconnectRequested;
					session.inputSender.alive = session.alive;
					session.orderHandler.setRedirected(session.redirected);
					channelId = session.shadowState = 0;
					session.shadowChannelId = 0;
				}
				System.out.println("NO DATA ON CHANNEL, SHADOWING");
				if (session.connection != null) {
					session.connection.sendScript("W.shD(" + channelId + ");", false);
				}
				channel.chunks = null;
				return;
			}

			if (length > 0) {
				if (channel.chunks == null) {
					channel.chunks = new ChunkBuffer(length);
				}
				channel.chunks.write(data, 0, length);
			}

			// last chunk: pass the assembled message on
			if ((flags & 2) != 0) {
				// The assembled bytes are wrapped and reset before the channel reads them.
				// Clearing chunks lets the next message start a new buffer.
				packet = new PacketWriter(channel.chunks.toByteArray());
				packet.reset();
				channel.chunks = null;
				channel.write(packet);
			}
		}
	}
}
