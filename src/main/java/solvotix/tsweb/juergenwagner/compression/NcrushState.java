/*
 * Mutable NCRUSH state that the decompressor keeps between packets; historyEndOffset starts at
 * 65535, the last index of the 64 KB history.
 */
package solvotix.tsweb.juergenwagner.compression;

// RDP 6.0 (NCRUSH) decoder state: 64 KB history and the 4-entry copy-offset cache.
public final class NcrushState
{
	public byte[] historyBuffer = new byte[ 65536 ];
	public int historyEndOffset = 65535;
	public int historyOffset = 0;
	public int[] offsetCache = new int[ 4 ];
}
