package solvotix.tsweb.juergenwagner;

import java.io.InputStream;

// Loads a keymap resource (keymaps/<locale>) for the session.
public final class KeymapLoader
{
	public KeymapLoader( String path, RdpContext context )
	{
		throw new UnsupportedOperationException( "not done yet: keymap loading (issue 5)" );
	}

	public KeymapLoader( InputStream in, RdpContext context )
	{
		throw new UnsupportedOperationException( "not done yet: keymap loading (issue 5)" );
	}
}
