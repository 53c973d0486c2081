package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.WebSocketServerHandler;

// A keyboard layout (keymaps/locales/<name>.klc); registers itself in WebSocketServerHandler.languages.
public final class KeysetEntry
{
	private String name;

	public KeysetEntry( String name )
	{
		this.name = name;
		WebSocketServerHandler.languages.put( name, this );
	}

	// the layout's scan codes, as the page's W.setScanCodes takes them
	public final String getScanCodes()
	{
		throw new UnsupportedOperationException( "not done yet: scan codes of layout " + name + " (issue 5)" );
	}
}
