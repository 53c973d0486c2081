/*
 * Reads a plain-text keymap line by line into the inherited keys and chars tables, and records any
 * layout line in the session options. Comments after '#' and lines with fewer than three fields
 * are ignored. Scancodes are hex and get the EXTENDED bit when above 0xff; char lines may add
 * SHIFT or ALTGR. A malformed number throws NumberFormatException out of the constructor.
 */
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
	/**
	 * The file is closed in finally, even when parsing throws.
	 */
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

	/**
	 * The caller keeps the stream and must close it; only the other constructor closes what it
	 * opens.
	 */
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
			String[] fields = line.trim().split( "\\s+" );
			if ( fields.length < 3 )
				continue;
			if ( fields[ 0 ].equals( "layout" ) )
			{
				// Both values go straight into the session options, replacing any earlier layout
				// line.
				context.options.autoKeyLayout = Long.parseLong( fields[ 1 ], 16 );
				context.options.autoKeyLayoutName = fields[ 2 ];
				continue;
			}
			int code = Integer.parseInt( fields[ 2 ], 16 );
			// A four-digit code such as e01d keeps its low byte 0x1d and gets the EXTENDED flag.
			if ( code > 0xff )
				code = ( code & 0xff ) | EXTENDED;
			if ( fields[ 0 ].equals( "key" ) )
				keys.put( fields[ 1 ], code );
			else if ( fields[ 0 ].equals( "char" ) )
			{
				// Every word after the scancode is checked; "shift" and "altgr" add their flag,
				// and any other word adds nothing. For example, "char 65 1e shift" maps to 0x1e |
				// SHIFT.
				for ( int i = 3; i < fields.length; i++ )
					code |= fields[ i ].equals( "shift" ) ? SHIFT : fields[ i ].equals( "altgr" ) ? ALTGR : 0;
				// The character is parsed as decimal, so 65 is 'A'.
				chars.put( Integer.parseInt( fields[ 1 ] ), code );
			}
		}
	}
}
