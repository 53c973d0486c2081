/*
 * Builds a keyboard layout's scan-code string for the browser from a .klc resource on first
 * request, and keeps the result for all later calls. Each entry adds itself to
 * WebSocketServerHandler.languages under its name when it is constructed.
 */
package solvotix.tsweb.juergenwagner;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import com.selranex.socketjw.WebSocketServerHandler;

// A keyboard layout (keymaps/locales/<name>.klc); registers itself in WebSocketServerHandler.languages.
public final class KeysetEntry
{
	private String name;
	private String scanCodes = null;

	public KeysetEntry( String name )
	{
		this.name = name;
		WebSocketServerHandler.languages.put( name, this );
	}

	// the layout's scan codes, as the page's W.setScanCodes takes them: the rows of the LAYOUT section
	// ("SC VK Cap" and a character per shift state, as 4 hex digits or -1), separated by ';'
	public final synchronized String getScanCodes()
	{
		// Synchronized, so the resource is read at most once even with concurrent callers.
		if ( scanCodes != null )
			return scanCodes;
		StringBuilder codes = new StringBuilder();
		try
		{
			// A missing resource gives null here; the reader then throws, the catch logs it, and
			// an empty string is cached, so the read is not retried.
			InputStream in = KeysetEntry.class.getResourceAsStream( "/keymaps/locales/" + name + ".klc" );
			BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
			boolean layout = false;
			String line;
			while ( ( line = reader.readLine() ) != null )
			{
				int comment = line.indexOf( "//" );
				if ( comment >= 0 )
					line = line.substring( 0, comment );
				line = line.trim();
				// LAYOUT must be tested before the letter rule, because the keyword itself starts
				// with a letter.
				if ( line.startsWith( "LAYOUT" ) )
					layout = true;
				else if ( line.length() > 0 && Character.isLetter( line.charAt( 0 ) ) )
					layout = false; // the next section keyword (ENDKBD, DEADKEY, ...); rows start with the scancode
				else if ( layout && line.length() > 0 )
					codes.append( codes.length() > 0 ? ";" : "" ).append( line.replaceAll( "\\s+", " " ) );
			}
			reader.close();
		}
		catch ( Exception e )
		{
			System.out.println( "Keyboard layout " + name + " not read: " + e.getMessage() );
		}
		scanCodes = codes.toString();
		return scanCodes;
	}
}
