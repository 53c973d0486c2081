/*
 * Adds fore and back colours and a brush to DestBltOrder's rectangle and opcode. The brush starts
 * as a new Brush, so getBrush returns non-null unless setBrush was given null.
 */
package solvotix.tsweb.juergenwagner.orders;

import solvotix.tsweb.juergenwagner.Brush;

// PatBlt: fill with a brush; colours are RGB ints.
public final class PatBltOrder
	extends DestBltOrder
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
