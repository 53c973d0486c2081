/*
 * Mutable holder for the destination rectangle and raster opcode that every blit order shares.
 * ScreenBltOrder, MemBltOrder, TriBltOrder and PatBltOrder inherit these getters and setters and
 * add fields of their own.
 */
package solvotix.tsweb.juergenwagner.orders;

// DstBlt; also the base of the other blit orders. The fields are delta-encoded on the wire,
// so the decoder keeps one instance per order type and updates it.
// opcode: the 4-bit binary raster code (0-based ROP2 truth table) that BitmapRenderer takes.
public class DestBltOrder
{
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	/**
	 * TriBltOrder stores a ROP3 in this same field, so what the value means depends on which
	 * subclass is read.
	 */
	private int opcode = 0;

	public final int getX() { return x; }
	public final void setX( int x ) { this.x = x; }
	public final int getY() { return y; }
	public final void setY( int y ) { this.y = y; }
	public final int getWidth() { return width; }
	public final void setWidth( int width ) { this.width = width; }
	public final int getHeight() { return height; }
	public final void setHeight( int height ) { this.height = height; }
	public final int getOpcode() { return opcode; }
	public final void setOpcode( int opcode ) { this.opcode = opcode; }
}
