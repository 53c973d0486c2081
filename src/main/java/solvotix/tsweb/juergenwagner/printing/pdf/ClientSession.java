/*
 * Answers the server's side of the rdpdr core handshake from write. A server announce gets a
 * client id confirm and the client name, a capability request gets the client capability sets, and
 * an id confirm or logon notice gets the device list once. I/O requests are routed by deviceId to
 * the entries added with addEntry, which reply through completion and sendPdu. Devices are
 * numbered only when announce runs, by their position in entries.
 */
package solvotix.tsweb.juergenwagner.printing.pdf;

import java.util.ArrayList;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;
import solvotix.tsweb.juergenwagner.channel.device.DeviceEntry;

/**
 * Static virtual channel "rdpdr" (MS-RDPEFS core): announces the client's drives and printers and
 * hands the server's device I/O requests to them.
 */
public final class ClientSession
	extends BaseChannel
{
	private static final int RDPDR_CTYP_CORE = 0x4472;
	private static final int PAKID_CORE_SERVER_ANNOUNCE = 0x496E;
	private static final int PAKID_CORE_CLIENTID_CONFIRM = 0x4343;
	private static final int PAKID_CORE_CLIENT_NAME = 0x434E;
	private static final int PAKID_CORE_DEVICELIST_ANNOUNCE = 0x4441;
	private static final int PAKID_CORE_DEVICE_REPLY = 0x6472;
	private static final int PAKID_CORE_DEVICE_IOREQUEST = 0x4952;
	private static final int PAKID_CORE_DEVICE_IOCOMPLETION = 0x4943;
	private static final int PAKID_CORE_SERVER_CAPABILITY = 0x5350;
	private static final int PAKID_CORE_CLIENT_CAPABILITY = 0x4350;
	private static final int PAKID_CORE_USER_LOGGEDON = 0x554C;

	private RdpContext context;

	// devices in announce order: FileTransferChannel drives and PdfPrinter printers
	private ArrayList<DeviceEntry> entries = new ArrayList<DeviceEntry>();

	/**
	 * Capped at 0x000C by each server announce and echoed both in the confirm and in the general
	 * capability set.
	 */
	private int versionMinor = 0x000C;
	/**
	 * Stops the device list from going out twice; each server announce resets it.
	 */
	private boolean announced = false;

	public ClientSession( RdpContext context )
	{
		super( context );
		this.context = context;
	}

	public final RdpContext getContext()
	{
		return context;
	}

	public final void addEntry( DeviceEntry device )
	{
		entries.add( device );
	}

	@Override
	public final String getName()
	{
		return "rdpdr";
	}

	@Override
	public final int getFlags()
	{
		// initialized, compress RDP (as the ControlChannel that Rdesktop registers as rdpdr without printers)
		return 0x80800000;
	}

	@Override
	public final void write( PacketReader packet )
	{
		// Every PDU starts with a 2-byte component and a 2-byte packet id, and every reply below
		// writes the same header.
		int component = packet.readShort();
		int packetId = packet.readShort();
		if( component != RDPDR_CTYP_CORE )
			return; // printer cache data and "using XPS" need no answer
		try
		{
			switch( packetId )
			{
			case PAKID_CORE_SERVER_ANNOUNCE:
			{
				packet.readShort();
				versionMinor = Math.min( 0x000C, packet.readShort() );
				// A new announce restarts the handshake, so the device list is sent again after
				// the next confirm.
				announced = false;
				int clientId = packet.readInt();
				// 12 bytes: 4 of header, 2 for major, 2 for minor and 4 for the client id.
				PacketWriter p = new PacketWriter( 12 );
				p.writeShort( RDPDR_CTYP_CORE );
				p.writeShort( PAKID_CORE_CLIENTID_CONFIRM );
				p.writeShort( 1 );
				p.writeShort( versionMinor );
				p.writeInt( clientId );
				sendPdu( p );
				// An empty hostname option falls back to localhost.
				byte[] name = DeviceEntry.unicode( context.options.hostname.length() > 0 ? context.options.hostname : "localhost", true );
				// 16 bytes before the name: the 4-byte header plus three 4-byte fields.
				p = new PacketWriter( 16 + name.length );
				p.writeShort( RDPDR_CTYP_CORE );
				p.writeShort( PAKID_CORE_CLIENT_NAME );
				p.writeInt( 1 ); // UnicodeFlag
				p.writeInt( 0 ); // CodePage
				p.writeInt( name.length );
				DeviceEntry.writeBytes( p, name );
				sendPdu( p );
				break;
			}
			case PAKID_CORE_SERVER_CAPABILITY:
			{
				// 8 bytes for the header, count and padding, 44 for the general set, and 8 each
				// for the printer and drive sets.
				PacketWriter p = new PacketWriter( 8 + 44 + 8 + 8 );
				p.writeShort( RDPDR_CTYP_CORE );
				p.writeShort( PAKID_CORE_CLIENT_CAPABILITY );
				p.writeShort( 3 );
				p.writeShort( 0 );
				// General capability set, version 2
				p.writeShort( 1 );
				// The length 44 counts this set's 8-byte header (type, length, version) plus 36
				// bytes of fields.
				p.writeShort( 44 );
				p.writeInt( 2 );
				p.writeInt( 0 ); // osType
				p.writeInt( 0 ); // osVersion
				p.writeShort( 1 );
				p.writeShort( versionMinor );
				p.writeInt( 0xFFFF ); // ioCode1: all requests
				p.writeInt( 0 );
				p.writeInt( 0x3 ); // extendedPDU: device remove, client display name
				p.writeInt( 0 ); // extraFlags1: no async I/O
				p.writeInt( 0 );
				p.writeInt( 0 ); // SpecialTypeDeviceCap
				// printer and drive capability sets, version 1
				p.writeShort( 2 );
				// Type 2 above and type 4 below are each an 8-byte set with version 1.
				p.writeShort( 8 );
				p.writeInt( 1 );
				p.writeShort( 4 );
				p.writeShort( 8 );
				p.writeInt( 1 );
				sendPdu( p );
				break;
			}
			// Either PDU can trigger the list; the announced flag keeps the second one from
			// repeating it.
			case PAKID_CORE_CLIENTID_CONFIRM:
			case PAKID_CORE_USER_LOGGEDON:
				// MS-RDPEFS 3.1.3: the device list follows the Client ID Confirm
				if( !announced )
					announce();
				break;
			case PAKID_CORE_DEVICE_REPLY:
			{
				int deviceId = packet.readInt();
				int result = packet.readInt();
				// A refusal is only logged; the device stays in entries and keeps its id.
				if( result != 0 )
					System.out.println( "Device " + deviceId + " refused by the server: 0x" + Integer.toHexString( result ) );
				break;
			}
			case PAKID_CORE_DEVICE_IOREQUEST:
			{
				// Reads the fixed request header, leaving packet at the request-specific data that
				// the device parses.
				int deviceId = packet.readInt();
				int fileId = packet.readInt();
				int completionId = packet.readInt();
				int major = packet.readInt();
				int minor = packet.readInt();
				// Linear search by the id that announce gave; the first match handles the request
				// and the method returns, so the no-device answer is skipped.
				for( DeviceEntry device : entries )
				{
					if( device.deviceId == deviceId )
					{
						try
						{
							device.request( this, major, minor, fileId, completionId, packet );
						}
						catch( Exception ex )
						{
							System.out.println( "Device request failed: " + ex );
							// A device that throws still gets an answer: STATUS_UNSUCCESSFUL, with
							// 5 payload bytes passed over by skip instead of written.
							PacketWriter p = completion( deviceId, completionId, DeviceEntry.STATUS_UNSUCCESSFUL, 5 );
							p.skip( 5 );
							sendPdu( p );
						}
						return;
					}
				}
				// Reached only when no entry has the id; 4 zero bytes follow the status.
				PacketWriter p = completion( deviceId, completionId, 0xC000000E, 4 ); // STATUS_NO_SUCH_DEVICE
				p.writeInt( 0 );
				sendPdu( p );
				break;
			}
			}
		}
		catch( Exception ex )
		{
			// A parse or send failure is printed and the PDU is dropped; nothing reaches the
			// caller.
			ex.printStackTrace( System.out );
		}
	}

	// Client Device List Announce Request: drives and printers, ids from 1
	private void announce()
	{
		announced = true;
		// 8 bytes for the header and device count, then per device 20 bytes (type, id, 8-byte DOS
		// name, data length) plus its data; two devices with 0 and 30 data bytes need 78.
		int size = 8;
		byte[][] data = new byte[entries.size()][];
		for( int i = 0; i < data.length; i++ )
		{
			data[ i ] = entries.get( i ).getDeviceData();
			size += 20 + data[ i ].length;
		}
		PacketWriter p = new PacketWriter( size );
		p.writeShort( RDPDR_CTYP_CORE );
		p.writeShort( PAKID_CORE_DEVICELIST_ANNOUNCE );
		p.writeInt( data.length );
		for( int i = 0; i < data.length; i++ )
		{
			DeviceEntry device = entries.get( i );
			// Ids are positions plus one and are reassigned on every announce, so reordering
			// entries changes them.
			device.deviceId = i + 1;
			p.writeInt( device.getType() );
			p.writeInt( device.deviceId );
			p.writeString( device.getDosName(), 8 );
			p.writeInt( data[ i ].length );
			DeviceEntry.writeBytes( p, data[ i ] );
		}
		sendPdu( p );
	}

	// Device I/O Response header with room for size bytes of payload
	public final PacketWriter completion( int deviceId, int completionId, int status, int size )
	{
		// 16 bytes: 4 of header plus device id, completion id and status. The caller writes the
		// payload, and only what lies before the position is sent.
		PacketWriter p = new PacketWriter( 16 + size );
		p.writeShort( RDPDR_CTYP_CORE );
		p.writeShort( PAKID_CORE_DEVICE_IOCOMPLETION );
		p.writeInt( deviceId );
		p.writeInt( completionId );
		p.writeInt( status );
		return p;
	}

	// sends the PDU written up to the position
	public final void sendPdu( PacketWriter p )
	{
		// Send errors are printed here, not thrown, so callers such as PdfPrinter.request never
		// see them.
		p.markEnd();
		try
		{
			sendFragments( p );
		}
		catch( Exception ex )
		{
			ex.printStackTrace( System.out );
		}
	}

	@Override
	public final void close()
	{
		// Clears the inherited chunks field; disconnect goes through here too.
		chunks = null;
	}

	@Override
	public final void disconnect()
	{
		close();
	}
}
