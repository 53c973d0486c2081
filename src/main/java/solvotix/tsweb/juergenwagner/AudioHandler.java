/*
 * Turns each page command into queued input events and flushes them with send at its end, so one
 * command becomes one PDU unless the queue reaches 64 events first. key keeps keysDown and mirrors
 * shift, ctrl, alt and the held-key count into the keyboard handler of context.sender, which type
 * reads back to avoid pressing shift twice. The public entry points that change the queue, held
 * keys, button bits or mouse position are synchronized on the instance; the private helpers never
 * send except at the 64-event limit.
 */
package solvotix.tsweb.juergenwagner;

import java.util.ArrayList;

import solvotix.tsweb.juergenwagner.codec.Decoder;

// Despite its name, the session's input handler (keyboard and mouse input PDUs, refresh requests). Published as
// context.inputSender, which ChannelTable and Rdesktop use. The gateway's key and mouse
// commands arrive here under the names of ConnectionListener. The events of each command go in one
// input PDU: fast-path when the session asks for it (context.fastPath) and the
// server's Input Capability Set allows it, else the slow-path TS_INPUT_PDU (MS-RDPBCGR 2.2.8.1).
public final class AudioHandler
	implements InputHandler
{
	public boolean disconnectRequested = false;
	public boolean alive = false;

	// slow-path messageType (2.2.8.1.1.3.1.1)
	private static final int INPUT_EVENT_SYNC = 0x0000;
	private static final int INPUT_EVENT_SCANCODE = 0x0004;
	private static final int INPUT_EVENT_UNICODE = 0x0005;
	private static final int INPUT_EVENT_MOUSE = 0x8001;
	private static final int KBDFLAGS_EXTENDED = 0x0100;
	private static final int KBDFLAGS_RELEASE = 0x8000;
	private static final int PTRFLAGS_WHEEL = 0x0200;
	private static final int PTRFLAGS_WHEEL_NEGATIVE = 0x0100;
	private static final int PTRFLAGS_MOVE = 0x0800;
	private static final int PTRFLAGS_DOWN = 0x8000;
	// PTRFLAGS_BUTTON1 (left), BUTTON3 (middle), BUTTON2 (right), by the page's button 1, 2, 3
	private static final int[] BUTTONS = { 0x1000, 0x4000, 0x2000 };
	// inputFlags of the server's Input Capability Set
	private static final int INPUT_FLAG_UNICODE = 0x0010;
	/**
	 * Either of the two fast-path bits in the server's flags allows fast-path input here.
	 */
	private static final int INPUT_FLAG_FASTPATH = 0x0008 | 0x0020;
	// TS_SYNC_CAPS_LOCK
	private static final int SYNC_CAPS_LOCK = 0x0004;
	/**
	 * pduType2 values passed to sendData for input and refresh-rect data PDUs.
	 */
	private static final int PDUTYPE2_INPUT = 0x1c;
	private static final int PDUTYPE2_REFRESH_RECT = 0x21;

	private OrderProcessor processor;
	private Decoder decoder;
	private RdpContext context;
	// queued events: messageType, then the three 16-bit fields of the slow-path event
	private ArrayList<int[]> events = new ArrayList<int[]>();
	// keys (scancode values) and PTRFLAGS_BUTTON bits held down
	private ArrayList<Integer> keysDown = new ArrayList<Integer>();
	/**
	 * Lets clearInput release exactly the buttons still down.
	 */
	private int buttons = 0;
	/**
	 * Last position from moveMouse; button and wheel events reuse it.
	 */
	private int mouseX = 0, mouseY = 0;
	/**
	 * Only caps lock is ever set or cleared here, so toggles >> 16 is always 0.
	 */
	private int toggles = 0;

	/**
	 * Registers itself as context.inputSender and, when a sender already exists, as its keyboard's
	 * input; the surface only supplies the context.
	 */
	public AudioHandler( DrawingSurface surface, OrderProcessor processor, Decoder decoder )
	{
		this.processor = processor;
		this.decoder = decoder;
		this.context = surface.context;
		context.inputSender = this;
		if ( context.sender != null )
			context.sender.keyboard.input = this;
	}

	// a raw scancode (Decoder value), down 1 or up 0
	public final synchronized void sendKey( int scancode, int down )
	{
		// Any non-zero down counts as a press.
		key( scancode, down != 0 );
		send();
	}

	// "!.!Name" (or "!.2Name") from the page
	public final synchronized void pressKeyName( String token )
	{
		// substring(3) drops the three-character prefix, so "!.!Ctrl" gives "Ctrl"; an unknown
		// name still reaches send, which returns at once on an empty queue.
		int code = keyCode( token.substring( 3 ) );
		if ( code >= 0 )
			key( code, true );
		send();
	}

	// ":.:Name"
	public final synchronized void releaseKeyName( String token )
	{
		int code = keyCode( token.substring( 3 ) );
		if ( code >= 0 )
			key( code, false );
		send();
	}

	// "_._<unicode>" or "_:_<unicode>": a typed character, as composed text (unicode event, else the keymap's keys)
	public final synchronized void typeText( String token )
	{
		// The text after the prefix must be a decimal code point, such as "_._65" for 'A';
		// anything else throws NumberFormatException.
		sendKeyCode( Integer.parseInt( token.substring( 3 ) ) );
	}

	// composed text: one unicode character, as a unicode event when the server takes them
	public final synchronized void sendKeyCode( int c )
	{
		// Unicode events are used when the server takes them or when the keymap has no key for the
		// character; otherwise the key is typed with its modifiers.
		int code = decoder.getCharCode( c );
		if ( unicodeInput() || code < 0 )
			unicode( c );
		else
			type( code );
		send();
	}

	// the keys for a character code of composed text that unicode events cannot carry, else null
	public final int[] parseCodes( String codes )
	{
		// null in both cases: unicode input is available, or the keymap has no key for the code.
		if ( unicodeInput() )
			return null;
		int code = decoder.getCharCode( Integer.parseInt( codes ) );
		return code < 0 ? null : new int[] { code };
	}

	public final synchronized void sendCodes( int[] codes )
	{
		// Each code is typed as a full press and release with its modifiers, and all of them go
		// out in one flush.
		for ( int i = 0; i < codes.length; i++ )
			type( codes[ i ] );
		send();
	}

	// a key combination by names ("Ctrl", "Alt", "Delete"): pressed in order, released in reverse
	public final synchronized void sendKeyList( String[] keys )
	{
		// Unknown names keep their negative code so the release loop skips them too; Ctrl, Alt,
		// Delete goes out as Ctrl down, Alt down, Delete down, Delete up, Alt up, Ctrl up.
		int[] codes = new int[ keys.length ];
		for ( int i = 0; i < keys.length; i++ )
			if ( ( codes[ i ] = keyCode( keys[ i ] ) ) >= 0 )
				key( codes[ i ], true );
		for ( int i = keys.length - 1; i >= 0; i-- )
			if ( codes[ i ] >= 0 )
				key( codes[ i ], false );
		send();
	}

	// true when composed text can go as unicode events (unicode keyboard on, and the server takes them)
	public final boolean takesUnicode()
	{
		return unicodeInput();
	}

	// toggle-key synchronize with the page's caps lock state
	public final synchronized void setCapsOn()
	{
		toggles |= SYNC_CAPS_LOCK;
		// The 32-bit toggles value is split into two 16-bit fields after a zero field, low half
		// first; the fast path keeps only its low five bits.
		add( INPUT_EVENT_SYNC, 0, toggles & 0xffff, toggles >> 16 );
		send();
	}

	public final synchronized void setCapsOff()
	{
		toggles &= ~SYNC_CAPS_LOCK;
		add( INPUT_EVENT_SYNC, 0, toggles & 0xffff, toggles >> 16 );
		send();
	}

	public final synchronized void moveMouse( int x, int y )
	{
		mouseX = x;
		mouseY = y;
		// The stored position is where later button and wheel events are reported.
		add( INPUT_EVENT_MOUSE, PTRFLAGS_MOVE, x, y );
		send();
	}

	// 1 left, 2 middle, 3 right
	public final synchronized void pressButton( int button )
	{
		// button must be 1 to 3; any other value throws ArrayIndexOutOfBoundsException before
		// anything is queued.
		buttons |= BUTTONS[ button - 1 ];
		// Press carries the button bit plus PTRFLAGS_DOWN; release carries the bit alone.
		add( INPUT_EVENT_MOUSE, BUTTONS[ button - 1 ] | PTRFLAGS_DOWN, mouseX, mouseY );
		send();
	}

	public final synchronized void releaseButton( int button )
	{
		buttons &= ~BUTTONS[ button - 1 ];
		add( INPUT_EVENT_MOUSE, BUTTONS[ button - 1 ], mouseX, mouseY );
		send();
	}

	// "x+wheel:<n>": n > 0 scrolls down (towards the user, as the browser's deltaY), n < 0 up; one notch
	public final synchronized void sendWheel( String data )
	{
		// Only the sign of n matters: "x+wheel:3.5" sends one notch of 120 with the negative flag,
		// and zero sends nothing. The negative rotation is the flag 0x100 plus -120 & 0xff = 0x88.
		double n = Double.parseDouble( data.substring( data.indexOf( ':' ) + 1 ).trim() );
		if ( n != 0 )
			add( INPUT_EVENT_MOUSE, PTRFLAGS_WHEEL | ( n > 0 ? PTRFLAGS_WHEEL_NEGATIVE | ( -120 & 0xff ) : 120 ), mouseX,
					mouseY );
		send();
	}

	// releases every key and button still held down
	public final synchronized void clearInput()
	{
		// Buttons are released at the last mouse position. Keys are released in reverse order of
		// pressing, and key removes each one from keysDown as it goes, which is why the loop runs
		// downward.
		for ( int i = 0; i < BUTTONS.length; i++ )
			if ( ( buttons & BUTTONS[ i ] ) != 0 )
				add( INPUT_EVENT_MOUSE, BUTTONS[ i ], mouseX, mouseY );
		buttons = 0;
		for ( int i = keysDown.size() - 1; i >= 0; i-- )
			key( keysDown.get( i ), false );
		send();
	}

	// asks the server to draw the whole desktop again (the page's "refresh"): Refresh Rect PDU (2.2.11.2)
	@Override
	public final synchronized void requestRefresh()
	{
		// Before an RDP client exists there is nothing to refresh.
		Rdp rdp = context.rdpClient;
		if ( rdp == null )
			return;
		try
		{
			// 12 bytes: numberOfAreas, 3 pad bytes and one rectangle of four 16-bit edges.
			PacketWriter p = rdp.initData( 12 );
			p.writeByte( 1 ); // numberOfAreas
			p.skip( 3 );
			p.writeShort( 0 );
			p.writeShort( 0 );
			// Right and bottom edges are inclusive, so a 1024x768 desktop gives 1023 and 767.
			p.writeShort( context.options.width - 1 );
			p.writeShort( context.options.height - 1 );
			p.markEnd();
			rdp.sendData( p, PDUTYPE2_REFRESH_RECT );
		}
		catch ( Exception e )
		{
			// A failed refresh is logged and not retried.
			System.out.println( "Refresh not sent: " + e.getMessage() );
		}
	}

	// sends the queued events in one input PDU
	private void send()
	{
		// An empty queue returns before any work; without a client, the finally block still
		// discards the queued events.
		Rdp rdp = context.rdpClient;
		if ( events.isEmpty() )
			return;
		try
		{
			if ( rdp == null )
				return;
			// Fast path is taken only when the session asks for it, the server allows it and no
			// encryption method is in use, because fastPathPdu writes unencrypted PDUs.
			if ( context.fastPath && ( rdp.inputFlags & INPUT_FLAG_FASTPATH ) != 0 && rdp.encryptionMethod == 0 )
				processor.transport.sendFastPath( fastPathPdu( events ) );
			else
			{
				// 4 bytes of numEvents and pad, plus 12 per event: 4 for eventTime and four 16-bit
				// fields.
				PacketWriter p = rdp.initData( 4 + 12 * events.size() );
				writeSlowPath( p, events );
				rdp.sendData( p, PDUTYPE2_INPUT );
			}
		}
		catch ( Exception e )
		{
			System.out.println( "Input not sent: " + e.getMessage() );
		}
		finally
		{
			// Clearing in finally drops the events on failure too, so a failed batch is never
			// resent with the next command.
			events.clear();
		}
	}

	// TS_INPUT_PDU_DATA: numEvents, pad, then TS_INPUT_EVENTs with eventTime 0
	private static void writeSlowPath( PacketWriter p, ArrayList<int[]> events )
	{
		p.writeShort( events.size() );
		p.writeShort( 0 );
		for ( int[] e : events )
		{
			p.writeInt( 0 );
			p.writeShort( e[ 0 ] );
			p.writeShort( e[ 1 ] );
			p.writeShort( e[ 2 ] );
			p.writeShort( e[ 3 ] );
		}
		p.markEnd();
	}

	// TS_FP_INPUT_PDU without encryption: fpInputHeader, length, [numEvents], TS_FP_INPUT_EVENTs
	private static PacketWriter fastPathPdu( ArrayList<int[]> events )
	{
		int n = events.size();
		// 1 + 7n is the largest size: a count byte plus 7 bytes per event, the size of a mouse
		// event.
		PacketWriter body = new PacketWriter( 1 + 7 * n );
		// Up to 15 events fit in the header's 4-bit count; more need a separate numEvents byte,
		// and the header count is then 0.
		if ( n > 15 )
			body.writeByte( n );
		for ( int[] e : events )
		{
			int flags = e[ 1 ];
			switch ( e[ 0 ] )
			{
			case INPUT_EVENT_SCANCODE: // FASTPATH_INPUT_KBDFLAGS_RELEASE 1, _EXTENDED 2
				// The scancode event code is 0 in the top three bits, so only the flag bits are
				// written there.
				body.writeByte( ( ( flags & KBDFLAGS_RELEASE ) != 0 ? 1 : 0 ) | ( ( flags & KBDFLAGS_EXTENDED ) != 0 ? 2 : 0 ) );
				body.writeByte( e[ 2 ] );
				break;
			case INPUT_EVENT_UNICODE:
				// Event code 4 in the top three bits; the 16-bit code point follows.
				body.writeByte( ( 4 << 5 ) | ( ( flags & KBDFLAGS_RELEASE ) != 0 ? 1 : 0 ) );
				body.writeShort( e[ 2 ] );
				break;
			case INPUT_EVENT_MOUSE:
				body.writeByte( 1 << 5 );
				body.writeShort( flags );
				body.writeShort( e[ 2 ] );
				body.writeShort( e[ 3 ] );
				break;
			default: // sync: the toggle flags in eventFlags
				body.writeByte( ( 3 << 5 ) | ( e[ 2 ] & 0x1f ) );
			}
		}
		int length = body.getPosition();
		// Header byte plus a 1-byte length while the total stays within 0x7f, else a 2-byte
		// length: a 10-byte body gives 12, a 125-byte body 127, a 126-byte body 129.
		length += length + 2 > 0x7f ? 3 : 2;
		PacketWriter p = new PacketWriter( length );
		p.writeByte( ( n > 15 ? 0 : n ) << 2 ); // FASTPATH_INPUT_ACTION_FASTPATH, no encryption
		// The 2-byte length is big-endian with the top bit set, so 129 becomes 0x8081.
		if ( length > 0x7f )
			p.writeShortBE( length | 0x8000 );
		else
			p.writeByte( length );
		body.copyTo( p, 0, p.getPosition(), body.getPosition() );
		p.skip( body.getPosition() );
		p.markEnd();
		return p;
	}

	private boolean unicodeInput()
	{
		Rdp rdp = context.rdpClient;
		// Needs the page's unicode keyboard option and the server's unicode flag; false while no
		// RDP client exists.
		return context.unicodeKeyboard && rdp != null && ( rdp.inputFlags & INPUT_FLAG_UNICODE ) != 0;
	}

	// a key by the page's name; single characters the keymap has only as characters are their keys
	private int keyCode( String name )
	{
		// A single character missing from the key names is looked up as a character, and its
		// modifier bits are masked off so only the plain key, with its extended bit, is pressed.
		int code = decoder.getKeyCode( name );
		if ( code < 0 && name.length() == 1 && ( code = decoder.getCharCode( name.charAt( 0 ) ) ) >= 0 )
			code &= 0xff | Decoder.EXTENDED;
		// The negative code is still returned after logging; every caller skips it.
		if ( code < 0 )
			System.out.println( "Unknown key: " + name );
		return code;
	}

	// a character through its key, with the modifiers the keymap gives it
	private void type( int code )
	{
		// Shift is added only when the character needs it and the page is not already holding
		// shift, so a held shift is not pressed and released again.
		boolean shift = ( code & Decoder.SHIFT ) != 0 && !( context.sender != null && context.sender.keyboard.shiftDown );
		// 0x2a is left shift; 0x38 with the extended bit is right Alt (AltGr).
		if ( shift )
			key( 0x2a, true );
		if ( ( code & Decoder.ALTGR ) != 0 )
			key( 0x38 | Decoder.EXTENDED, true );
		// Press and release are both queued, so the character is complete within one PDU; the
		// modifiers wrap it and come off in reverse order.
		key( code & ( 0xff | Decoder.EXTENDED ), true );
		key( code & ( 0xff | Decoder.EXTENDED ), false );
		if ( ( code & Decoder.ALTGR ) != 0 )
			key( 0x38 | Decoder.EXTENDED, false );
		if ( shift )
			key( 0x2a, false );
	}

	private void unicode( int c )
	{
		// A down and a release event, both carrying code point c.
		add( INPUT_EVENT_UNICODE, 0, c, 0 );
		add( INPUT_EVENT_UNICODE, KBDFLAGS_RELEASE, c, 0 );
	}

	// queues a scancode event and keeps the held keys and the page's modifier state
	private void key( int code, boolean down )
	{
		Integer k = Integer.valueOf( code );
		// keysDown holds each code once: a repeated press adds nothing, and a release removes the
		// code if present.
		if ( down && !keysDown.contains( k ) )
			keysDown.add( k );
		else if ( !down )
			keysDown.remove( k );
		if ( context.sender != null )
		{
			KeyboardHandler kb = context.sender.keyboard;
			// Modifiers are matched on the low byte, so left and right variants (0x2a and 0x36,
			// plain and extended 0x1d or 0x38) update the same flag.
			kb.pressCount = keysDown.size();
			int sc = code & 0xff;
			if ( sc == 0x2a || sc == 0x36 )
				kb.shiftDown = down;
			else if ( sc == 0x1d )
				kb.ctrlDown = down;
			else if ( sc == 0x38 )
				kb.altDown = down;
		}
		// Bit 0x100 of code passes straight into the flags as KBDFLAGS_EXTENDED; the scancode
		// field gets the low byte.
		add( INPUT_EVENT_SCANCODE, ( down ? 0 : KBDFLAGS_RELEASE ) | ( code & KBDFLAGS_EXTENDED ), code & 0xff, 0 );
	}

	private void add( int type, int a, int b, int c )
	{
		events.add( new int[] { type, a, b, c } );
		// At 64 queued events the queue is flushed at once, so a long command can span several
		// PDUs.
		if ( events.size() == 64 )
			send();
	}
}
