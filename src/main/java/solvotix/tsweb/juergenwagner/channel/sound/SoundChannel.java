package solvotix.tsweb.juergenwagner.channel.sound;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;

/**
 * Static virtual channel "rdpsnd" (MS-RDPEA): hands the session's audio to the screen session. A
 * silent one is registered when sound is off, since servers want it beside rdpdr.
 */
public final class SoundChannel
	extends BaseChannel
{
	private RdpContext context;

	private boolean silent = false;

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
		throw new UnsupportedOperationException( "not done yet: rdpsnd PDUs" );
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
