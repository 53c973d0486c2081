package solvotix.tsweb.juergenwagner;

import solvotix.tsweb.juergenwagner.codec.Decoder;

// Despite its name, the session's input handler (keyboard and mouse input PDUs). Published as
// context.sessionCallback, which ChannelTable and Rdesktop use.
public final class AudioHandler
	implements InputHandler
{
	public boolean disconnectRequested = false;
	public boolean alive = false;

	private DrawingSurface surface;
	private OrderProcessor processor;
	private Decoder decoder;

	public AudioHandler( DrawingSurface surface, OrderProcessor processor, Decoder decoder )
	{
		this.surface = surface;
		this.processor = processor;
		this.decoder = decoder;
		surface.context.sessionCallback = this;
	}

	public final void sendKey( int scancode, int down )
	{
		throw new UnsupportedOperationException( "not done yet: keyboard input PDU (issue 5)" );
	}

	@Override
	public final void flush()
	{
		throw new UnsupportedOperationException( "not done yet: input PDU send path (issue 5)" );
	}
}
