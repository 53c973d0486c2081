/*
 * Mutable clip rectangle with a getter and setter for each edge, all zero at first. Because right
 * and bottom are inclusive, left 10 and right 19 span right - left + 1 = 10 pixels.
 */
package solvotix.tsweb.juergenwagner.orders;

// Clip rectangle of a primary order; right and bottom are inclusive.
public final class Bounds
{
	private int left = 0;
	private int top = 0;
	private int right = 0;
	private int bottom = 0;

	public final int getLeft() { return left; }
	public final void setLeft( int left ) { this.left = left; }
	public final int getTop() { return top; }
	public final void setTop( int top ) { this.top = top; }
	public final int getRight() { return right; }
	public final void setRight( int right ) { this.right = right; }
	public final int getBottom() { return bottom; }
	public final void setBottom( int bottom ) { this.bottom = bottom; }
}
