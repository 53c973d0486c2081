/*
 * Plain holder for a brush's style, origin, 8-byte pattern and cache slot; OrderDecoder fills it
 * from orders and the brush cache, and the drawing side reads it.
 */
package solvotix.tsweb.juergenwagner;

// Brush of PatBlt/Mem3Blt orders and of the brush cache.
// style: 0 solid, 2 hatched, 3 8x8 monochrome pattern (row r is ~pattern[7-r], bit 0x80 = leftmost pixel).
public final class Brush
{
	private int style = 0;
	private int xOrigin = 0;
	private int yOrigin = 0;
	/**
	 * Eight zero bytes until set; setPattern keeps the given array itself, so later writes to that
	 * array show through here.
	 */
	private byte[] pattern = new byte[8];
	private int cacheId = 0;
	/**
	 * Set from the Cache Brush order's index; OrderDecoder later looks cached brushes up by this
	 * slot.
	 */
	private int cacheIndex = 0;

	public final int getStyle() { return style; }
	public final void setStyle( int style ) { this.style = style; }
	public final int getXOrigin() { return xOrigin; }
	public final void setXOrigin( int xOrigin ) { this.xOrigin = xOrigin; }
	public final int getYOrigin() { return yOrigin; }
	public final void setYOrigin( int yOrigin ) { this.yOrigin = yOrigin; }
	public final byte[] getPattern() { return pattern; }
	public final void setPattern( byte[] pattern ) { this.pattern = pattern; }
	public final int getCacheId() { return cacheId; }
	public final void setCacheId( int cacheId ) { this.cacheId = cacheId; }
	public final int getCacheIndex() { return cacheIndex; }
	public final void setCacheIndex( int cacheIndex ) { this.cacheIndex = cacheIndex; }
}
