/*
 * Channel with a fixed name and flags that only sends: incoming packets are ignored, close drops
 * the chunk buffer and disconnect does nothing.
 */
package solvotix.tsweb.juergenwagner.channel;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpContext;

public final class ControlChannel
    extends BaseChannel
{
	private String name;

	private int flags;

	/**
	 * The flags are what sendFragments checks when framing.
	 */
	public ControlChannel( String name, int flags, RdpContext context )
	{
        super(context);
        this.name = name;
	    this.flags = flags;
	}

	@Override
    public final String getName()
	{
		return name;
	}

	@Override
    public final int getFlags()
	{
	    return this.flags;
	}


	@Override
    public final void write( PacketReader packet )
	{
	}


	@Override
    public final void close()
	{
		this.chunks = null;
	}

	@Override
    public final void disconnect() {

	}
}
