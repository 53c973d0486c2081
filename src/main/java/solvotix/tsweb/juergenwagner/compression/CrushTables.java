/*
 * Static NCRUSH tables built once at class load. The length-of-match decode table comes from
 * LookupTables.buildDecodeTable; the static block fills the copy-offset and mask tables.
 */
package solvotix.tsweb.juergenwagner.compression;

// NCRUSH tables (MS-RDPEGDI 3.1.8.1.4), as PacketDecompressor uses them:
// matchLengthDecodeTable = length-of-match Huffman decode table (9 bits, (len << 12) | index),
// matchLengthBase/matchLengthExtraBits = LoMBaseLUT/LoMBitsLUT, copyOffsetBase/copyOffsetExtraBits = CopyOffsetBaseLUT/CopyOffsetBitsLUT.
final class CrushTables
{
	// HuffLengthL, MS-RDPEGDI 3.1.8.1.4.2 Table 4
	static final int[] matchLengthDecodeTable = LookupTables.buildDecodeTable( new int[] {
		4, 2, 3, 4, 3, 4, 4, 5, 4, 5, 5, 6, 6, 7, 7, 8, 7, 8, 8, 9, 9, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 }, 9 );

	// LoMBitsLUT and LoMBaseLUT, Table 6
	static final int[] matchLengthExtraBits = {
		0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 6, 6, 8, 8, 14, 14 };
	static final int[] matchLengthBase = {
		2, 3, 4, 5, 6, 7, 8, 9, 10, 12, 14, 16, 18, 22, 26, 30, 34, 42, 50, 58, 66, 82, 98, 114, 130, 194, 258, 514, 2, 2 };

	// CopyOffsetBitsLUT and CopyOffsetBaseLUT, Table 3: bits 0, 0, 0, 0, 1, 1, 2, 2 ... 14, 14; base 1, 2, 3, 4, 5, 7,
	// 9, 13 ... 49153, each base the previous one plus 2^bits
	static final int[] copyOffsetExtraBits = new int[ 32 ];
	static final int[] copyOffsetBase = new int[ 32 ];

	// bit masks as byte pairs: tbl[3 + 2s] | tbl[4 + 2s] << 8 == (1 << s) - 1, s = 0..14
	static final int[] bitMaskTable = new int[ 33 ];

	static
	{
		for ( int i = 0; i < 32; i++ )
		{
			// Indices 0-3 take no extra bits, then each pair of indices shares a bit count one
			// higher: i = 10 and i = 11 both give 4.
			copyOffsetExtraBits[ i ] = i < 4 ? 0 : i / 2 - 1;
			// Each base starts right after the range of the entry before it, so the ranges
			// base..base + 2^bits - 1 cover the offsets without gaps; i = 8 gets 9 + 2^2 = 13.
			copyOffsetBase[ i ] = i == 0 ? 1 : copyOffsetBase[ i - 1 ] + ( 1 << copyOffsetExtraBits[ i - 1 ] );
		}
		for ( int s = 0; s <= 14; s++ )
		{
			// Entries 0-2 stay zero; for s = 10 the mask 1023 is stored as 255 and then 3.
			bitMaskTable[ 3 + 2 * s ] = ( ( 1 << s ) - 1 ) & 0xFF;
			bitMaskTable[ 4 + 2 * s ] = ( ( 1 << s ) - 1 ) >> 8;
		}
	}
}
