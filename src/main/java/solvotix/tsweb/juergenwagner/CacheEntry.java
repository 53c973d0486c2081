/*
 * Fixed holder for one glyph: its 1 bpp bits in rows of (width + 7) / 8 bytes, and an x/y offset
 * that is added to the pen position when the glyph is drawn.
 */
package solvotix.tsweb.juergenwagner;

// Glyph cache entry: 1 bpp glyph bits, their offset from the text origin and their size.
public final class CacheEntry
{
	private byte[] data;
	private int x;
	private int y;
	private int width;
	private int height;

	public CacheEntry( byte[] data, int x, int y, int width, int height )
	{
		this.data = data;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final byte[] getData() { return data; }
	public final int getX() { return x; }
	public final int getY() { return y; }
	public final int getWidth() { return width; }
	public final int getHeight() { return height; }
}
