package solvotix.tsweb.juergenwagner.channel.clipboard;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;
import solvotix.tsweb.juergenwagner.clipboard.ChannelHandler2;
import solvotix.tsweb.juergenwagner.clipboard.ClipDibHandler;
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
	private RdpContext context;

	private ChannelHandler2 state = new ChannelHandler2();

	private ClipFormatRegistry registry = new ClipFormatRegistry();

	public ClipboardChannel( RdpContext context, String channelArg )
	{
		super( context );
		// channelArg (-C) is the jwts command line; the clipboard does not use it
		this.context = context;
		context.cipher = state;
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
		throw new UnsupportedOperationException( "not done yet: cliprdr PDUs" );
	}

	// Sends a Format Data Response carrying data.
	@Override
	public final void write( byte[] data, int length )
	{
		throw new UnsupportedOperationException( "not done yet: cliprdr Format Data Response" );
	}

	@Override
	public final RdpContext getContext()
	{
		return context;
	}

	@Override
	public final ChannelHandler2 getState()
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
