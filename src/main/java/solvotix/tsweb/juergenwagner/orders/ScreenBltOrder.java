/*
 * Adds the source corner to DestBltOrder's rectangle and opcode; MemBltOrder extends it.
 */
package solvotix.tsweb.juergenwagner.orders;

// ScrBlt: screen-to-screen copy from (srcX, srcY).
public class ScreenBltOrder
	extends DestBltOrder
{
	private int srcX = 0;
	private int srcY = 0;

	public final int getSrcX() { return srcX; }
	public final void setSrcX( int srcX ) { this.srcX = srcX; }
	public final int getSrcY() { return srcY; }
	public final void setSrcY( int srcY ) { this.srcY = srcY; }
}
