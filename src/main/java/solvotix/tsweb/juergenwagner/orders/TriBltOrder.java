/*
 * Joins MemBltOrder's cache slot and rectangle with colour and brush fields like those of
 * PatBltOrder, declared again here because the class extends MemBltOrder; the brush again starts
 * as a new Brush.
 */
package solvotix.tsweb.juergenwagner.orders;

import solvotix.tsweb.juergenwagner.Brush;

// Mem3Blt: cached bitmap combined with a brush. Here the opcode is the raw ROP3 (0xB8, 0xC0, 0x69, ...).
public final class TriBltOrder
	extends MemBltOrder
{
	private int foreColor = 0;
	private int backColor = 0;
	private Brush brush = new Brush();

	public final int getForeColor() { return foreColor; }
	public final void setForeColor( int foreColor ) { this.foreColor = foreColor; }
	public final int getBackColor() { return backColor; }
	public final void setBackColor( int backColor ) { this.backColor = backColor; }
	public final Brush getBrush() { return brush; }
	public final void setBrush( Brush brush ) { this.brush = brush; }
}
