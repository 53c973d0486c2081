/*
 * Holds the LEC code lengths and builds their 8192-entry decode table at class load; CrushTables
 * reuses buildDecodeTable for its own 9-bit table. In every entry, entry & 0xFFF is the symbol and
 * entry >>> 12 is the number of bits to consume.
 */
package solvotix.tsweb.juergenwagner.compression;

// NCRUSH literal/EOS/copy-offset (LEC) Huffman decode table, indexed by the next 13 input bits
// (LSB first); entry = (codeLength << 12) | symbol (MS-RDPEGDI 3.1.8.1.4).
final class LookupTables
{
	// HuffLengthLEC, MS-RDPEGDI 3.1.8.1.4.1 Table 1: 0-255 literals, 256 EOS, 257-288 copy-offset, 289-292 offset cache
	static final int[] huffLengthLEC = {
		6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 8, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9,
		8, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 10, 9, 10, 10, 10, 9, 9, 10, 9, 10, 9, 10, 9, 9, 9, 10, 10, 9, 10, 9, 9,
		8, 9, 9, 9, 9, 10, 10, 10, 9, 9, 10, 10, 10, 10, 10, 10, 9, 9, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10,
		8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 9,
		7, 9, 9, 10, 9, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
		10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 13, 10, 10, 10, 10, 10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
		9, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 9, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
		9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 8, 9, 9, 10, 9, 10, 10, 10, 9, 10, 10, 10, 9, 9, 8, 7,
		13, 13, 7, 7, 10, 7, 7, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
		8, 5, 6, 7, 7 };

	static final int[] decodeTable = buildDecodeTable( huffLengthLEC, 13 );

	// decode table of the canonical Huffman code (HuffCodeLEC / HuffCodeL, Tables 2 and 5): codes are given out
	// shortest first in symbol order and sent LSB first, so every index whose low len bits are the reversed code
	static int[] buildDecodeTable( int[] lengths, int bits )
	{
		// One slot for every value the next bits input bits can take; a code shorter than bits is
		// repeated in every slot whose low bits match it.
		int[] table = new int[ 1 << bits ];
		int code = 0;
		// After each length the next code is shifted left. For lengths {1, 2, 2} with bits 2:
		// symbol 0 gets code 0 and fills slots 0 and 2; symbol 1 gets code 2, reversed to slot 1;
		// symbol 2 gets code 3, reversed to slot 3. A length of zero or a length above bits never
		// gets a slot.
		for ( int len = 1; len <= bits; len++, code <<= 1 )
			for ( int sym = 0; sym < lengths.length; sym++ )
				if ( lengths[ sym ] == len )
					for ( int i = Integer.reverse( code++ ) >>> ( 32 - len ); i < table.length; i += 1 << len )
						table[ i ] = ( len << 12 ) | sym;
		return table;
	}
}
