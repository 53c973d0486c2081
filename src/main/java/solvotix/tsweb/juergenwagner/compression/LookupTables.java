package solvotix.tsweb.juergenwagner.compression;

// NCRUSH literal/EOS/copy-offset (LEC) Huffman decode table, indexed by the next 13 input bits
// (LSB first); entry = (codeLength << 12) | symbol (MS-RDPEGDI 3.1.8.1.4).
final class LookupTables
{
	// not done yet: HuffLengthLEC (MS-RDPEGDI 3.1.8.1.4.1) was not at hand; the codes are its canonical codes, bit-reversed
	static final int[] decodeTable = null;
}
