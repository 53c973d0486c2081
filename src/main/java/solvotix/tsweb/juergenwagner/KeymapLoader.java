package solvotix.tsweb.juergenwagner;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import solvotix.tsweb.juergenwagner.codec.Decoder;

// Loads a keymap resource (keymaps/<locale>) for the session. Lines (# starts a comment):
//   layout <hex id> <name>          the layout the keymap is for (auto keyboard layout)
//   key <name> <hex scancode>       a key by name; e0xx for extended keys
//   char <unicode> <hex scancode> [shift] [altgr]
public final class KeymapLoader
	extends Decoder
{
	public KeymapLoader( String path, RdpContext context ) throws IOException
	{
		InputStream in = new FileInputStream( path );
		try
		{
			load( in, context );
		}
		finally
		{
			in.close();
		}
	}

	public KeymapLoader( InputStream in, RdpContext context ) throws IOException
	{
		load( in, context );
	}

	private void load( InputStream in, RdpContext context ) throws IOException
	{
		BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
		String line;
		while ( ( line = reader.readLine() ) != null )
		{
			int hash = line.indexOf( '#' );
			if ( hash >= 0 )
				line = line.substring( 0, hash );
			String[] f = line.trim().split( "\\s+" );
			if ( f.length < 3 )
				continue;
			if ( f[ 0 ].equals( "layout" ) )
			{
				context.options.autoKeyLayout = Long.parseLong( f[ 1 ], 16 );
				context.options.autoKeyLayoutName = f[ 2 ];
				continue;
			}
			int code = Integer.parseInt( f[ 2 ], 16 );
			if ( code > 0xff )
				code = ( code & 0xff ) | EXTENDED;
			if ( f[ 0 ].equals( "key" ) )
				keys.put( f[ 1 ], code );
			else if ( f[ 0 ].equals( "char" ) )
			{
				for ( int i = 3; i < f.length; i++ )
					code |= f[ i ].equals( "shift" ) ? SHIFT : f[ i ].equals( "altgr" ) ? ALTGR : 0;
				chars.put( Integer.parseInt( f[ 1 ] ), code );
			}
		}
	}
}
