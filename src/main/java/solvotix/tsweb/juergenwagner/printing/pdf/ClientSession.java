package solvotix.tsweb.juergenwagner.printing.pdf;

import java.util.ArrayList;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;
import solvotix.tsweb.juergenwagner.channel.device.FileTransferChannel;

/**
 * Static virtual channel "rdpdr" (MS-RDPEFS core): announces the client's drives and printers and
 * hands the server's device I/O requests to them.
 */
public final class ClientSession
	extends BaseChannel
{
	private RdpContext context;

	// devices in announce order: FileTransferChannel drives and PdfPrinter printers
	private ArrayList entries = new ArrayList();

	public ClientSession( RdpContext context )
	{
		super( context );
		this.context = context;
	}

	public final void addEntry( FileTransferChannel drive )
	{
		entries.add( drive );
	}

	public final void addEntry( PdfPrinter printer )
	{
		entries.add( printer );
	}

	@Override
	public final String getName()
	{
		return "rdpdr";
	}

	@Override
	public final int getFlags()
	{
		// initialized, compress RDP (as the ControlChannel stand-in for rdpdr)
		return 0x80800000;
	}

	@Override
	public final void write( PacketReader packet )
	{
		throw new UnsupportedOperationException( "not done yet: rdpdr PDUs" );
	}

	@Override
	public final void close()
	{
		chunks = null;
	}

	@Override
	public final void disconnect()
	{
		close();
	}
}
