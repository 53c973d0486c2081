/*
 * Adds a cache id and slot index to ScreenBltOrder, so a MemBlt also carries srcX, srcY and the
 * destination rectangle; TriBltOrder builds on it.
 */
package solvotix.tsweb.juergenwagner.orders;

// MemBlt: copy from a cached bitmap. cacheId is 0..2, or 255 for the offscreen cache
// (the wire cacheId also carries the colour table index in its high byte).
public class MemBltOrder
	extends ScreenBltOrder
{
	private int cacheId = 0;
	private int cacheIndex = 0;

	public final int getCacheId() { return cacheId; }
	public final void setCacheId( int cacheId ) { this.cacheId = cacheId; }
	public final int getCacheIndex() { return cacheIndex; }
	public final void setCacheIndex( int cacheIndex ) { this.cacheIndex = cacheIndex; }
}
