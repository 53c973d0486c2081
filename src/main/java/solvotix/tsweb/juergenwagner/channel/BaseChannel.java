/*
 * Base of the virtual channels: it turns text or a prepared packet into channel fragments and
 * hands them to context.rdpClient under this channel's MCS id. Both send overloads end in
 * sendFragments, which splits the payload into pieces of at most 1600 bytes, each prefixed by the
 * total length and a flags word. Subclasses supply the name and the flags read while framing, and
 * receive incoming packets through write.
 */
package solvotix.tsweb.juergenwagner.channel;

import solvotix.tsweb.juergenwagner.ChannelException;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;

public abstract class BaseChannel
{
	protected ChunkBuffer chunks = null;
	protected byte[] buffer = new byte[1600];

	/**
	 * Zero until setMcsChannelId is called; every fragment is sent with this id.
	 */
	private int mcsChannelId = 0;

    private RdpContext context;

	public final int getMcsChannelId()
	{
        return mcsChannelId;
	}

	public final void setMcsChannelId( int mcsChannelId )
	{
        this.mcsChannelId = mcsChannelId;
	}


	public BaseChannel()
	{
	}
	public BaseChannel( RdpContext context)
	{
		this.context = context;
	}

	/**
	 * With a charset the text is encoded to raw bytes with no terminator; without one it goes
	 * through writeString followed by two zero bytes. Send errors are only printed, and the packet
	 * is released here in both cases.
	 */
	public final void send( String text, String charset )
	{
		PacketWriter packet;
		if( charset != null )
		{
			String encoding = charset;
			byte[] bytes = null;
			boolean encoded = false;
			int attempts = 0;
			// Fall back to UTF-16LE if the requested charset is not supported.
			while( !encoded && attempts < 2 )
			{
				try
				{
					bytes = text.getBytes( encoding );
					encoded = true;
				}
				catch( Exception ex )
				{
					encoding = "UTF-16LE";
					attempts++;
				}
			}
			if( attempts > 1 )
				System.out.println( "Data was not send as UTF" );
			packet = new PacketWriter( bytes.length );
			packet.writeBytes( bytes, 0, packet.getPosition(), bytes.length );
			packet.skip( bytes.length );
			packet.markEnd();
		}
		else
		{
			packet = new PacketWriter( text.length() + 4 );
			packet.writeString( text, text.length() );
			packet.writeShort( 0 );
			packet.markEnd();
		}
		try
		{
			sendFragments( packet );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		packet.release();
	}

	// sends a whole PDU, written up to its size
	protected final void send( PacketWriter packet )
	{
		// The position is moved to the full size first, so everything written is sent even if the
		// caller left the position earlier; unlike the text overload, the packet is not released
		// here.
		packet.setPosition( packet.getSize() );
		packet.markEnd();
		try
		{
			sendFragments( packet );
		}
		catch( Exception ex )
		{
			System.out.println( getName() + " send error: " + ex.getMessage() );
		}
	}

	public final void sendFragments( PacketWriter packet )
			throws ChannelException
	{
		if( context.rdpClient == null )
			return;
		int totalLength = packet.size();
		int offset = 0;
		while( offset < totalLength )
		{
			// A 4000-byte payload yields fragments of 1600, 1600 and 800 bytes: the first gets bit
			// 1, the last bit 2, the middle neither. A payload of up to 1600 bytes goes as one
			// fragment with both bits, and an empty payload sends nothing.
			int length = Math.min( 1600, totalLength - offset );
			PacketWriter buffer = context.rdpClient.allocate( context.options.reserveHeader ? 8 : 0, length + 8 );
			buffer.writeInt( totalLength );
			int flags = 0;

			if( offset == 0 )
				flags |= 1;
			if( offset + length >= totalLength )
				flags |= 2;
			if( ( getFlags() & 0x200000 ) != 0 )
				flags |= 16;
			buffer.writeInt( flags );
			buffer.copyFrom( packet, offset, buffer.getPosition(), length );
			buffer.skip( length );
			buffer.markEnd();
			offset += length;
			
			try {
			if( context.rdpClient != null )
				context.rdpClient.send( buffer, context.options.reserveHeader ? 8 : 0, mcsChannelId );
			} catch (Exception ex ) { throw new ChannelException( ex.toString() ); }
		}
	}


	public abstract void write( PacketReader packet );


	public abstract String getName();
	public abstract int getFlags();
	public abstract void close();

	public abstract void disconnect();
	
}
