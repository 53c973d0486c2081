/*
 * Implements the client side of the cliprdr exchange: server PDUs arrive in write(PacketReader),
 * are dispatched on msgType, and replies are built with header and sent. ClipboardState is shared
 * with the RdpContext, and its lock coordinates with a browser pull waiting for data. The registry
 * gives a ClipFormatHandler per format id, for both sending and receiving data. offered holds the
 * browser's current formats and is reset by a server Format List, while requestedFormat remembers
 * which format the next Data Response carries.
 */
package solvotix.tsweb.juergenwagner.channel.clipboard;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;
import solvotix.tsweb.juergenwagner.clipboard.ClipboardState;
import solvotix.tsweb.juergenwagner.clipboard.ClipDibHandler;
import solvotix.tsweb.juergenwagner.clipboard.ClipFormatHandler;
import solvotix.tsweb.juergenwagner.clipboard.ClipFormatRegistry;
import solvotix.tsweb.juergenwagner.clipboard.ClipSink;
import solvotix.tsweb.juergenwagner.clipboard.ClipTextHandler;
import solvotix.tsweb.juergenwagner.clipboard.ClipboardHandler;

/**
 * Static virtual channel "cliprdr" (MS-RDPECLIP): carries the clipboard formats of the clipboard
 * package between the session and the browser.
 */
public final class ClipboardChannel
	extends BaseChannel
	implements ClipSink
{
	// CLIPRDR_HEADER msgType values
	private static final int MONITOR_READY = 1, FORMAT_LIST = 2, FORMAT_LIST_RESPONSE = 3, DATA_REQUEST = 4,
			DATA_RESPONSE = 5, CLIP_CAPS = 7;
	// msgFlags
	private static final int RESPONSE_OK = 1, RESPONSE_FAIL = 2;
	// CB_USE_LONG_FORMAT_NAMES in the general capability set
	private static final int LONG_FORMAT_NAMES = 2;

	private RdpContext context;

	private ClipboardState state = new ClipboardState();

	private ClipFormatRegistry registry = new ClipFormatRegistry();

	private boolean longNames = false;

	// formats the browser's clip is offered as, after Monitor Ready
	private int[] offered = new int[0];

	// a Format Data Response carries no format id: the one last asked for
	private int requestedFormat = 0;

	public ClipboardChannel( RdpContext context, String channelArg )
	{
		super( context );
		// channelArg (-C) is the jwts command line; the clipboard does not use it
		this.context = context;
		// Links the shared state both ways: the context holds it and the state holds this channel.
		context.clipboard = state;
		state.channel = this;
		registry.add( new ClipboardHandler() );
		registry.add( new ClipTextHandler() );
		registry.add( new ClipDibHandler() );
	}

	@Override
	public final String getName()
	{
		return "cliprdr";
	}

	@Override
	public final int getFlags()
	{
		// initialized, encrypt RDP, compress RDP, show protocol
		return 0xC0A00000;
	}

	@Override
	public final void write( PacketReader packet )
	{
		// Every CLIPRDR PDU starts with msgType, msgFlags and dataLen; length is the body size
		// after this 8-byte header.
		int type = packet.readShort();
		int flags = packet.readShort();
		int length = packet.readInt();
		switch( type )
		{
			case CLIP_CAPS:
				// cCapabilitiesSets, pad, then the general set: type, length, version, generalFlags
				packet.skip( 12 );
				// Only generalFlags is read; longNames then fixes the Format List entry layout in
				// both directions.
				longNames = ( packet.readInt() & LONG_FORMAT_NAMES ) != 0;
				break;
			case MONITOR_READY:
				// client capabilities: one general set, version 2
				PacketWriter caps = header( CLIP_CAPS, 0, 16 );
				caps.writeShort( 1 );
				caps.writeShort( 0 );
				caps.writeShort( 1 );
				caps.writeShort( 12 );
				caps.writeInt( 2 );
				caps.writeInt( LONG_FORMAT_NAMES );
				send( caps );
				// Announces whatever the browser offered before the channel was ready, an empty
				// list when it offered nothing.
				sendFormatList( offered );
				break;
			case FORMAT_LIST:
				receiveFormatList( packet, length );
				break;
			case DATA_REQUEST:
				// Only ids in offered are served; any other id gets a failed Data Response with an
				// empty body.
				int id = packet.readInt();
				int[] formats = offered;
				boolean found = false;
				for( int i = 0; i < formats.length; i++ )
					found |= formats[i] == id;
				if( found )
					registry.findHandler( id ).send( this );
				else
					send( header( DATA_RESPONSE, RESPONSE_FAIL, 0 ) );
				break;
			case DATA_RESPONSE:
				// A failed response clears textExpected and wakes a thread waiting on state.lock,
				// so a browser pull does not wait for data that never comes.
				if( ( flags & RESPONSE_FAIL ) != 0 )
				{
					// nothing comes: release a waiting pull at once
					synchronized( state.lock )
					{
						state.textExpected = false;
						if( state.waiting )
						{
							state.waiting = false;
							state.lock.notify();
						}
					}
				}
				else if( registry.findHandler( requestedFormat ) != null )
					registry.findHandler( requestedFormat ).receive( packet, length, this );
				break;
			default:
				// format list responses, lock/unlock and file contents are not used
				break;
		}
	}

	// Answers the server's Format List and asks for its text (preferred) or image.
	private void receiveFormatList( PacketReader packet, int length )
	{
		// end bounds the list by dataLen, so trailing bytes of the packet are never read as
		// formats.
		int end = packet.getPosition() + length;
		boolean unicode = false, text = false, dib = false;
		while( packet.getPosition() + 4 <= end )
		{
			int id = packet.readInt();
			unicode |= id == ClipFormatHandler.UNICODE_TEXT_FORMAT;
			text |= id == ClipFormatHandler.TEXT_FORMAT;
			dib |= id == ClipFormatHandler.DIB_FORMAT;
			// Short names are a fixed 32-byte field; long names are NUL-terminated UTF-16, skipped
			// two bytes at a time up to the terminator or end.
			if( !longNames )
				packet.skip( 32 );
			else
				while( packet.getPosition() + 2 <= end && packet.readShort() != 0 )
					;
		}
		send( header( FORMAT_LIST_RESPONSE, RESPONSE_OK, 0 ) );
		// the session owns the clipboard now
		offered = new int[0];
		// Prefers Unicode text, then text, then DIB; 0 means the server offers none of them and
		// nothing is requested.
		int id = unicode ? ClipFormatHandler.UNICODE_TEXT_FORMAT : text ? ClipFormatHandler.TEXT_FORMAT
				: dib ? ClipFormatHandler.DIB_FORMAT : 0;
		// a browser pull (RequestTask) waits for this answer
		boolean pull = state.requested;
		state.requested = false;
		if( id == 0 )
			return;
		// textExpected is set only for a pull answered with text; an image answer leaves it clear.
		if( pull && id != ClipFormatHandler.DIB_FORMAT )
			state.textExpected = true;
		requestedFormat = id;
		PacketWriter request = header( DATA_REQUEST, 0, 4 );
		request.writeInt( id );
		send( request );
	}

	// Offers the formats as the client's Format List.
	private void sendFormatList( int[] formats )
	{
		// Each entry is a 4-byte id plus its name: 6 bytes with long names (only the empty
		// string's terminator), 36 with short names; two formats with long names give a 12-byte
		// body.
		PacketWriter list = header( FORMAT_LIST, 0, formats.length * ( longNames ? 6 : 36 ) );
		for( int i = 0; i < formats.length; i++ )
		{
			list.writeInt( formats[i] );
			// no name: an empty string, or 32 zero bytes in the short form
			list.skip( longNames ? 2 : 32 );
		}
		send( list );
	}

	// The browser's text (marker + Base64 of UTF-8) becomes the session's clipboard.
	public final void sendClipboard( String data )
	{
		state.textClip( data );
		// offered must be set before the list goes out, since later Data Requests are checked
		// against it.
		offered = new int[] { ClipFormatHandler.UNICODE_TEXT_FORMAT, ClipFormatHandler.TEXT_FORMAT };
		sendFormatList( offered );
	}

	// The browser's image (a PNG data URL) becomes the session's clipboard.
	public final void sendImage( String dataUrl )
	{
		state.imageClip( "1" + dataUrl );
		offered = new int[] { ClipFormatHandler.DIB_FORMAT };
		sendFormatList( offered );
	}

	private PacketWriter header( int type, int flags, int length )
	{
		// Capacity is the 8-byte header plus the body; callers write exactly length bytes after
		// it.
		PacketWriter packet = new PacketWriter( 8 + length );
		packet.writeShort( type );
		packet.writeShort( flags );
		packet.writeInt( length );
		return packet;
	}

	// Sends a Format Data Response carrying data.
	@Override
	public final void write( byte[] data, int length )
	{
		PacketWriter response = header( DATA_RESPONSE, RESPONSE_OK, length );
		// Copies length bytes from the start of data to position 8, right after the header.
		response.writeBytes( data, 0, 8, length );
		send( response );
	}

	@Override
	public final RdpContext getContext()
	{
		return context;
	}

	@Override
	public final ClipboardState getState()
	{
		return state;
	}

	@Override
	public final void close()
	{
		chunks = null;
	}

	@Override
	public final void disconnect()
	{
		close();
	}
}
