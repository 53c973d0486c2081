/*
 * Names the four bulk compression types by the low-nibble value of compressionFlags; getValue
 * returns the stored number, which equals each constant's ordinal.
 */
package solvotix.tsweb.juergenwagner.compression;

// Bulk compression types (compressionFlags & 0xF); ordinal == value.
public enum CompressionType
{
	MPPC40( 0 ), // RDP 4.0 MPPC, 8 KB history
	MPPC50( 1 ), // RDP 5.0 MPPC, 64 KB history
	MPPC60( 2 ), // RDP 6.0 NCRUSH
	MPPC61( 3 ); // RDP 6.1 XCRUSH

	private final int value;

	CompressionType( int value )
	{
		this.value = value;
	}

	public final int getValue()
	{
		return value;
	}
}
