/*
 * Keymap base whose subclasses fill keys and chars. The input handler asks getKeyCode for named
 * keys and getCharCode for typed characters, then reads the flag bits off the value: 0x21C, for
 * example, is scancode byte 0x1C with SHIFT.
 */
package solvotix.tsweb.juergenwagner.codec;

import java.util.HashMap;

// Turns key names and codes into scancodes for the input handler (the session's keymap).
// A value holds the PC set 1 scancode in the low byte, EXTENDED for the E0 keys, SHIFT / ALTGR
// for characters that need those modifiers.
public abstract class Decoder
{
	public static final int EXTENDED = 0x100;
	public static final int SHIFT = 0x200;
	public static final int ALTGR = 0x400;

	protected HashMap<String, Integer> keys = new HashMap<String, Integer>();
	protected HashMap<Integer, Integer> chars = new HashMap<Integer, Integer>();

	// key name as the page sends it ("Enter", "Shift", "A"), or -1
	public int getKeyCode( String name )
	{
		Integer v = keys.get( name );
		// An unknown name gives -1 instead of throwing, and so does null, since HashMap.get
		// accepts a null key.
		return v == null ? -1 : v.intValue();
	}

	// unicode character, or -1 when the keymap has no key for it
	public int getCharCode( int c )
	{
		Integer v = chars.get( c );
		return v == null ? -1 : v.intValue();
	}
}
