/*
 * Answers the server's rdpsnd PDUs: the format exchange picks one PCM format, or none when silent,
 * training is echoed back, and audio is handed to context.sender and then confirmed. A WaveInfo
 * PDU is split in two: its first four audio bytes are kept in wave, and the next packet on the
 * channel is taken as the Wave PDU that completes it, without parsing a header. Any exception
 * clears the pending wave, sets context.soundError and disconnects through the order handler.
 */
package solvotix.tsweb.juergenwagner.channel.sound;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;

/**
 * Static virtual channel "rdpsnd" (MS-RDPEA): hands the session's audio to the screen session. A
 * silent one is registered when sound is off, since servers want it beside rdpdr.
 */
public final class SoundChannel
	extends BaseChannel
{
	// RDPSND PDU header msgType values
	private static final int CLOSE = 1, WAVE = 2, WAVE_CONFIRM = 5, TRAINING = 6, FORMATS = 7, QUALITY_MODE = 12,
			WAVE2 = 13;

	private RdpContext context;

	private boolean silent = false;

	// the WaveInfo PDU's audio, completed by the Wave PDU that follows it
	private byte[] wave = null;
	private int waveTime, waveBlock;

	// waves handed to the page
	private int soundCount = 0;

	public SoundChannel( RdpContext context )
	{
		super( context );
		this.context = context;
	}

	public SoundChannel( RdpContext context, boolean silent )
	{
		this( context );
		this.silent = silent;
	}

	@Override
	public final String getName()
	{
		return "rdpsnd";
	}

	@Override
	public final int getFlags()
	{
		// initialized, encrypt RDP
		return 0xC0000000;
	}

	@Override
	public final void write( PacketReader packet )
	{
		try
		{
			// wave being set means a WaveInfo is pending, so this packet is its Wave PDU and is
			// not dispatched by type.
			if( wave != null )
			{
				// Wave PDU: four pad bytes, then the rest of the audio
				packet.copyTo( wave, 4, packet.getPosition() + 4, wave.length - 4 );
				byte[] data = wave;
				wave = null;
				play( data, waveTime, waveBlock );
				return;
			}
			int type = packet.readByte();
			packet.skip( 1 );
			// BodySize counts the bytes after this 4-byte header.
			int bodySize = packet.readShort();
			switch( type )
			{
				case FORMATS:
					receiveFormats( packet );
					break;
				case TRAINING:
					// Training Confirm: the same time stamp and pack size
					PacketWriter confirm = header( TRAINING, 4 );
					confirm.writeShort( packet.readShort() );
					confirm.writeShort( packet.readShort() );
					send( confirm );
					break;
				case WAVE:
					// wTimeStamp, wFormatNo, cBlockNo, pad, then the first four bytes of audio
					waveTime = packet.readShort();
					packet.skip( 2 );
					waveBlock = packet.readByte();
					packet.skip( 3 );
					// The full wave is bodySize - 8: bodySize 1036 gives 1028 bytes, 4 copied here
					// and 1024 from the Wave PDU.
					wave = new byte[ bodySize - 8 ];
					packet.copyTo( wave, 0, packet.getPosition(), 4 );
					break;
				case WAVE2:
					// wTimeStamp, wFormatNo, cBlockNo, pad, dwAudioTimeStamp, then the audio
					int time = packet.readShort();
					packet.skip( 2 );
					int block = packet.readByte();
					// Skips the pad (3 bytes) and dwAudioTimeStamp (4 bytes).
					packet.skip( 7 );
					// The Wave2 fixed part is 12 bytes, and the rest is audio.
					byte[] data = new byte[ bodySize - 12 ];
					packet.copyTo( data, 0, packet.getPosition(), data.length );
					play( data, time, block );
					break;
				case CLOSE:
					wave = null;
					break;
				default:
					// volume, pitch and crypt key are not used
					break;
			}
		}
		catch( Exception ex )
		{
			// Rdesktop's connect loop reads soundError as a sound error and connects again
			System.out.println( "Sound error: " + ex );
			wave = null;
			context.soundError = true;
			try
			{
				context.orderHandler.disconnect( true );
			}
			catch( Exception e ) {}
		}
	}

	// Answers the server's formats with the one the page plays: PCM, 44.1 kHz, 16 bit, stereo.
	// The silent channel answers with none, so no audio comes.
	private void receiveFormats( PacketReader packet )
	{
		// dwFlags, dwVolume, dwPitch, wDGramPort
		packet.skip( 14 );
		int count = packet.readShort();
		// Skips cLastBlockConfirmed, then reads wVersion.
		packet.skip( 1 );
		int version = packet.readShort();
		packet.skip( 1 );
		boolean found = false;
		for( int i = 0; i < count; i++ )
		{
			// Each format: tag, channels, rate, then average bytes per second and block align (the
			// skipped 6 bytes), bits, then cbSize extra bytes that are skipped.
			int tag = packet.readShort();
			int channels = packet.readShort();
			int rate = packet.readInt();
			packet.skip( 6 );
			int bits = packet.readShort();
			packet.skip( packet.readShort() );
			// Every format is read even after a match so the reader stays aligned; a silent
			// channel never matches.
			found |= !silent && tag == 1 && channels == 2 && rate == 44100 && bits == 16;
		}
		// 20 fixed bytes, plus one 18-byte format when a match was found.
		PacketWriter formats = header( FORMATS, 20 + ( found ? 18 : 0 ) );
		formats.writeInt( 1 ); // TSSNDCAPS_ALIVE
		formats.writeInt( 0 );
		formats.writeInt( 0 );
		formats.writeShort( 0 ); // no UDP
		formats.writeShort( found ? 1 : 0 );
		formats.writeByte( 0 );
		// Client version 8.
		formats.writeShort( 8 );
		formats.writeByte( 0 );
		if( found )
		{
			formats.writeShort( 1 );
			formats.writeShort( 2 );
			formats.writeInt( 44100 );
			// 44100 frames per second of 4 bytes each (2 channels of 16 bits), with a block align
			// of 4.
			formats.writeInt( 44100 * 4 );
			formats.writeShort( 4 );
			formats.writeShort( 16 );
			formats.writeShort( 0 );
		}
		send( formats );
		// both at version 6 or above: the client picks the quality
		if( version >= 6 )
		{
			PacketWriter quality = header( QUALITY_MODE, 4 );
			quality.writeShort( 2 ); // HIGH_QUALITY
			quality.writeShort( 0 );
			send( quality );
		}
	}

	// Hands the samples to the screen session, which sends them to the page, then confirms them.
	private void play( byte[] data, int time, int block )
	{
		long start = System.currentTimeMillis();
		// The confirmation is sent in every case, also when the channel is silent or there is no
		// connection.
		if( !silent && context.sender != null && context.connection != null )
			context.sender.sendSound( data, data.length, ++soundCount );
		PacketWriter confirm = header( WAVE_CONFIRM, 4 );
		// The confirmed time is the server's stamp plus the milliseconds spent handing off the
		// samples.
		confirm.writeShort( time + (int)( System.currentTimeMillis() - start ) );
		confirm.writeByte( block );
		confirm.writeByte( 0 );
		send( confirm );
	}

	private PacketWriter header( int type, int length )
	{
		// A 4-byte header of msgType, a pad byte and BodySize.
		PacketWriter packet = new PacketWriter( 4 + length );
		packet.writeByte( type );
		packet.writeByte( 0 );
		packet.writeShort( length );
		return packet;
	}

	@Override
	public final void close()
	{
		wave = null;
		chunks = null;
	}

	@Override
	public final void disconnect()
	{
		close();
	}
}
