/*
 * Holds the XCRUSH history and its positions. It owns a second PacketDecompressor, built from the
 * owner and initialized at once, so constructing this state can throw DecompressException.
 */
package solvotix.tsweb.juergenwagner.compression;

// RDP 6.1 (XCRUSH) level-1 decoder state, with the chained level-2 (RDP 5.0 MPPC) decoder.
public final class XcrushState
{
	public byte[] historyBuffer = new byte[ 2000000 ];
	public int historyBufferSize = 2000000;
	public int historyOffset = 0;
	public int outputStart = 0;
	public PacketDecompressor mppcDecompressor;

	public XcrushState( PacketDecompressor owner ) throws DecompressException
	{
		mppcDecompressor = new PacketDecompressor( owner );
		mppcDecompressor.initialize();
	}
}
