/*
 * Text command channel between the session and the browser page, used for version negotiation,
 * keyboard layout selection and forwarding script data for the page to evaluate. write only queues
 * incoming packets on context.channelEvents; handle reads one packet as a string whose first
 * character selects the command. Outgoing text goes through sendMessage, and sendAndWait also
 * blocks until a '5' acknowledgement arrives. Once the versions agree, handle marks
 * context.helperReady, sends any pending command line and tells context.orderHandler the channel
 * is ready.
 */
package solvotix.tsweb.juergenwagner.channel;

import com.selranex.socketjw.WebSocketServerHandler;
import com.selranex.socketjw.codec.Base64Encoder;

import solvotix.tsweb.juergenwagner.KeysetEntry;
import solvotix.tsweb.juergenwagner.LangCodeMap;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpContext;

public final class KeysetChannel
	extends BaseChannel
	implements MessageHandler
{
	private RdpContext context;

    /**
     * Set in the constructor to "send" + channelKey + "data"; commands '2' and '0' are acted on
     * only when their text carries it after the leading digits.
     */
    private String prefix = "";

    /**
     * Base64 text of a command line, sent once after initialization and then cleared.
     */
    private String pendingData = "";

	/**
	 * True only while a sender holds lock and is about to wait or is waiting for an
	 * acknowledgement.
	 */
	private volatile boolean waiting = false;

	private Object lock = new Object();

    /**
     * True from the moment sendAndWait sends until the acknowledgement clears it or the wait ends;
     * accessed only through updateFlag.
     */
    private boolean result = false;

    /**
     * Synchronized on the channel itself, so handle and the sender see the flag consistently; with
     * assign false it only reads.
     */
    private synchronized boolean updateFlag( boolean value, boolean assign )
    {
        if ( assign )
            result = value;
        return result;
    }

    public final void sendAndWait( String text )
    {
        // The flag is raised before sending so an acknowledgement arriving during sendMessage can
        // clear it and the wait is skipped.
        updateFlag( true, true); // Set the result.
        sendMessage( text, null );
        if ( updateFlag( false, false ) ) // Check if result is pending.
            synchronized ( this.lock ) // Pending. So wait for the acknowledgement.
            {
                try
                {
                    // waiting is set under lock before the recheck, so handle either sees it and
                    // notifies, or has already cleared the flag and the recheck skips the wait;
                    // the wait is capped at 5000 ms and an interrupt just ends it.
                    this.waiting = true;
                    if ( updateFlag( false, false ) ) // The acknowledgement may have come before the lock.
                        this.lock.wait( 5000 );
                }
                catch ( Exception ex ) {}
                this.waiting = false;
                updateFlag( false, true ); // Set the result value to false.
            }
    }

    /**
     * serverVersion starts at 1 and clientVersion at 15, so initialization cannot happen until a
     * '1' command negotiates; clientVersion is only ever lowered.
     */
    private int serverVersion = 1, clientVersion = 15;


    private String name;

    private Object monitor;

	public KeysetChannel( String name, RdpContext context, String pendingData )
	{
        super(context);
        monitor = new Object();
		this.context = context;
		this.name = name;
        context.helperChannel = this;
        this.prefix = "send" + context.options.channelKey + "data";
        this.pendingData = pendingData;
	}

	@Override
    public final String getName()
	{
		return name;
	}

	@Override
    public final int getFlags()
	{
		return 0xC0800000;
	}

	@Override
    public final void write( PacketReader packet )
	{
        // Packets are not parsed here; they are queued on context.channelEvents together with this
        // channel.
        context.channelEvents.post( this, packet );
	}

	@Override
    public final void close()
	{
        // Clearing the queue drops packets not yet handled, and resetting helperReady lets a later
        // matching negotiation initialize again.
        try
        {
            if ( context != null )
                context.channelEvents.clear();
        }
        catch ( Exception ex ){}
        if ( context != null )
            context.helperReady = false;
		chunks = null;
	}

    private volatile boolean closed = false;

    private volatile boolean disposed = false;

	@Override
    public final void disconnect()
	{
        // closed is raised before close runs; afterwards the channel holds no context.
        closed = true;
        close();

        try
        {
            if ( context != null )
                context.channelEvents.clear();
            context = null;
        }
        catch ( Exception ex ){}
    }

	@Override
	public final void handle( PacketReader packet )
	{
        String str = "";
        char op = (char) 32;

        // An empty packet is ignored entirely, including the initialization check at the end.
        if ( packet.getPosition() >= packet.getEnd() )
            return; // Empty or invalid data.

        try
        {
            // Each byte becomes one char, so the text is read as single-byte characters; a read
            // error keeps what was read so far.
            op = (char) packet.readByte();
            str += Character.toString( op );
            while ( packet.getPosition() < packet.getEnd() )
                str += Character.toString( (char) packet.readByte() );
        }
        catch ( Exception ex ){}

        if ( op == '5' ) // Acknowledgement: wake up a waiting sender.
            if ( waiting )
                synchronized ( lock )
                {
                    // waiting is checked again under lock because the sender may have finished its
                    // timed wait meanwhile; notify wakes the one thread waiting on lock.
                    if ( waiting )
                    {
                        try
                        {
                            lock.notify();
                        }
                        catch ( Exception ex ) {}
                        waiting = false;
                    }
                }
            else
                synchronized ( lock ) // The sender may be about to wait: clear its flag and wake it.
                {
                    updateFlag( false, true );
                    lock.notify();
                }
            


        if ( op == '2' && str.startsWith( "2" + prefix ) ) // Client has selected his keyset
        {
            // The text after the prefix is a hex layout code, decoded as a long (for example "1a"
            // gives 26) and looked up in LangCodeMap.layouts, then in
            // WebSocketServerHandler.languages; any failure skips the command silently.
            String hex = str.substring( 1 + prefix.length() );

            try
            {
                String sel = LangCodeMap.layouts.get( Long.decode( "0x" + hex ) );
                KeysetEntry ks = null;
                try
                {
                    ks = WebSocketServerHandler.languages.get( sel );
                }
                catch ( Exception ex ) {}

                if ( sel != null && sel.length() > 0 && ks != null )
                {
                    String toSend = "W.actLangList(\"" + sel + "\");";
                    String comp = ks.getScanCodes();

                    boolean addCodes = false;
                    synchronized ( context )
                        {
                            // context.customScript records which layouts' scan codes were already
                            // sent: only the first selection of a layout adds W.setScanCodes with
                            // Base64 scan codes and W.actLangList, later ones send just
                            // W.actKeySet. Check and append run under the context lock as one
                            // step.
                            if ( context.customScript.indexOf( toSend ) == -1 && comp != null && comp.length() > 0 )
                            {
                                try
                                {
                                    comp = Base64Encoder.encode( comp.getBytes( "UTF-8" ) );
                                }
                                catch ( Exception exc ) {}
                                toSend = "W.setScanCodes(\"" + comp + "\");" + toSend;
                                context.customScript += toSend;
                                addCodes = true;
                            }
                        }
                    if ( !addCodes )
                        toSend = "";

                    System.out.println( "Keyset: " + sel );
                    context.activeKeySet = sel;
                    context.connection.sendScript( toSend + "W.actKeySet(\"" + sel + "\");", false );

                }
            }
            catch ( Exception ex ) {}
        }
        else if ( op == '1' ) // Client has send his supported version
        {
            try
            {
                // With clientVersion 15, "112" lowers clientVersion to 12 and then matches "112",
                // so both versions become 12 and "Cyes" is sent. "120" leaves it at 15, fails the
                // match, stores 20 in serverVersion for the alert and then sets it to -1.
                int myVer = Integer.parseInt( str.substring( 1 ) );
                if ( myVer > 0 && myVer < clientVersion ) // If client has a lower version: Then use this version!
                    clientVersion = myVer;
            }
            catch ( Exception ex ) {}

            if ( str.equals( "1" + clientVersion ) ) // Check if supported, else show an alert!
            {
                serverVersion = clientVersion;
                sendMessage( "Cyes", null );
            }
            else
            {
                // After any mismatch serverVersion is -1, so the alert appears at most once and
                // initialization waits for a later '1' that matches.
                if ( serverVersion >= 0 )
                {
                    if ( str.length() > 1 )
                    {
                        String v = str.substring( 1 );
                        try
                        {
                            int ver = Integer.parseInt( v );
                            if ( ver > 0 ) serverVersion = ver;
                        }
                        catch ( Exception ex ) {}
                    }
                    System.out.println( "Ime editor version does not match!" );
                    try
                    {
                        context.connection.sendScript( "W.alertDiv(\"IME editor does not match, contact your administrator!<br>Client expects: v" + clientVersion + " >< Server supports only: v" + serverVersion + "\", false, 4000);", false );
                    }
                    catch ( Exception ex ) {}
                }
                serverVersion = -1;
            }
        }
        else if ( op == '0' ) // Data to evaluate in the browser
        {
            boolean compressed = false;

            // The character after the op marks the data compressed ('0') or plain ('1') and both
            // are stripped; text with neither keeps its leading '0', can never match the prefix,
            // which begins with "send", and is dropped.
            if ( str.startsWith( "01" ) )
            {
                str = str.substring( 2 );
            }
            else if ( str.startsWith( "00" ) )
            {
                str = str.substring( 2 );
                compressed = true;
            }

            if ( str.startsWith( prefix ) )
            {
                try
                {
                    str = str.substring( prefix.length() );
                    if ( str.length() > 0 )
                    {
                        // The payload is Base64-encoded from its UTF-8 bytes so it fits inside a
                        // quoted script string.
                        str = Base64Encoder.encode( str.getBytes( "UTF-8" ) );
                        if ( compressed )
                        {
                            // Compressed data is first offered to context.sender.addScript as a
                            // check call; the evaluating script is sent only when addScript
                            // returns true.
                            boolean evaluate = context.sender.addScript( "W.evalFromChanCheck(\"" + str + "\");" );
                            if ( evaluate )
                                context.connection.sendScript( "W.evalFromChan(\"" + str + "\");W.evalChDis();", false );
                        }
                        else context.connection.sendScript( "W.evalFromChan(\"" + str + "\");W.evalChDis();", false );
                    }
                }
                catch ( Exception ex ) {}
            }
        }
        else if ( op == '7' ) // Client alternatives keyboard layouts
        {
            str = str.substring( 1 );
            if ( str.length() > 0 )
            {
                // Each comma-separated hex code goes through the same lookup as '2', but only
                // layouts not yet in customScript produce output and the active keyset is
                // unchanged; empty entries are skipped and a failing entry does not stop the rest.
                String[] parts = str.split( "," );
                for ( int i = 0; i < parts.length; i++ )
                if ( parts[ i ].length() > 0 )
                {

                            try
                            {
                                String sel = LangCodeMap.layouts.get( Long.decode( "0x" + parts[ i ] ));
                                KeysetEntry ks = null;
                                try
                                {
                                    ks = WebSocketServerHandler.languages.get( sel );
                                }
                                catch ( Exception ex ) {}

                                if ( sel != null && sel.length() > 0 && ks != null )
                                {
                                    String toSend = "W.actLangList(\"" + sel + "\");";
                                    String comp = ks.getScanCodes();

                                    boolean addCodes = false;
                                    synchronized ( context )
                                        {
                                            if ( context.customScript.indexOf( toSend ) == -1 && comp != null && comp.length() > 0 )
                                            {
                                                try
                                                {
                                                    comp = Base64Encoder.encode( comp.getBytes( "UTF-8" ) );
                                                }
                                                catch ( Exception exc ) {}
                                                toSend = "W.setScanCodes(\"" + comp + "\");" + toSend;
                                                context.customScript += toSend;
                                                addCodes = true;
                                            }
                                        }
                                    if ( addCodes )
                                        context.connection.sendScript( toSend, false );

                                }
                            }
                            catch ( Exception ex ) {}
                } // Loop

            } // Has length > 0


        } // Op == 7


        // Runs after every non-empty packet, whatever its command, until the versions agree.
        if (!context.helperReady && serverVersion == this.clientVersion) // Init if not done and version match.
        {
            context.helperReady = true;
            System.out.println( "JWTS Channel v." + serverVersion + " initialized!" );
            if ( pendingData.length() > 0 )
            {
                String cmdLine = pendingData;
                // pendingData is cleared before decoding, so the command line is sent at most once
                // even if decoding fails.
                pendingData = "";

                try
                {
                    byte[] bytes = Base64Encoder.decode( cmdLine );
                    cmdLine = new String( bytes, "UTF-8" );
                    // The decoded text may start with the nine-character "$$cmdline" marker, which
                    // is stripped; the rest goes out as a "D" message.
                    if ( cmdLine.startsWith( "$$cmdline" ) )
                        cmdLine = cmdLine.substring( 9 );
                    sendMessage( "D" + cmdLine, null ); //Send Cmdline
                }
                catch ( Exception ex ) {}
            }
            try
            {
                context.orderHandler.onChannelReady();
            }
            catch ( Exception ex ) {}
        }
	}

	/**
	 * Frames text as ~m~, its char length, ~m~ and the text, e.g. "Cyes" becomes "~m~4~m~Cyes";
	 * being synchronized on the channel, calls through here send their fragments one message at a
	 * time.
	 */
	public final synchronized void sendMessage( String text, String charset )
	{
        String cmd = "~m~" + text.length() + "~m~" + text;
        send( cmd, charset );
	}
}
