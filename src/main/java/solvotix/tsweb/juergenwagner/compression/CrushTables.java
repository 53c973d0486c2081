package solvotix.tsweb.juergenwagner.compression;

// NCRUSH tables (MS-RDPEGDI 3.1.8.1.4). The names differ from the content, as PacketDecompressor uses them:
// distanceDecodeTable = length-of-match Huffman decode table (9 bits, (len << 12) | index),
// distanceBase/distanceExtraBits = LOMBaseLUT/LOMBitsLUT, lengthBase/lengthExtraBits = CopyOffsetBaseLUT/CopyOffsetBitsLUT.
final class CrushTables
{
	// not done yet: HuffLengthLEC, CopyOffset and LoM LUTs (MS-RDPEGDI 3.1.8.1.4.1/.2) were not at hand
	static final int[] distanceDecodeTable = null;
	static final int[] distanceBase = null;
	static final int[] distanceExtraBits = null;
	static final int[] lengthBase = null;
	static final int[] lengthExtraBits = null;

	// bit masks as byte pairs: tbl[3 + 2s] | tbl[4 + 2s] << 8 == (1 << s) - 1, s = 0..14
	static final int[] bitMaskTable = new int[ 33 ];

	static
	{
		for ( int s = 0; s <= 14; s++ )
		{
			bitMaskTable[ 3 + 2 * s ] = ( ( 1 << s ) - 1 ) & 0xFF;
			bitMaskTable[ 4 + 2 * s ] = ( ( 1 << s ) - 1 ) >> 8;
		}
	}
}
