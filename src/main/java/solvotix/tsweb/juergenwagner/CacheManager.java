/*
 * Holds the per-session caches that a remote-desktop client looks up by numeric id: bitmaps in
 * three rows plus one screen bitmap per row, offscreen images, cursors, brushes, glyph entries,
 * palettes and a flat int pixel buffer. Every setter and getter checks its ids against the array
 * sizes. An id out of range is silently ignored, or yields null, instead of throwing. The arrays
 * are sized once, at construction. releaseAll drops them all, and after that no accessor may be
 * called because every array is null.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

public final class CacheManager {
	private static int paletteSize = 6;
	/**
	 * This shape is kept only by the no-argument constructor. The context constructor replaces it
	 * with rows of 120, 120 and bitmapCacheSize entries, or 336 entries for the last row on mobile
	 * browsers.
	 */
	private Bitmap[][] bitmapCache = new Bitmap[3][2560];
	private BufferedImage[] offscreenBitmaps = null;
	private Bitmap[] screenBitmaps = new Bitmap[3];
	private Cursor[] cursors = new Cursor[0x20];
	private Brush[][] brushCache = new Brush[12][256];
	private CacheEntry[] glyphEntries = new CacheEntry[10 * 256]; // cacheId * 256 + index
	/**
	 * Flat pixel store addressed by a start offset. putPixels and getPixels treat each row as
	 * exactly width ints, so consecutive rows lie back to back with no gap.
	 */
	private int[] screenPixels = new int[921600];
	private IndexColorModel[] palettes = new IndexColorModel[paletteSize]; // six palettes...
	private RdpContext context = null;
	/**
	 * Length of the third bitmap row for contexts that are not mobile. It is static, so a change
	 * affects only managers built afterwards.
	 */
	public static int bitmapCacheSize = 853;
	
	public final void releaseAll() {
		bitmapCache = null;
		cursors = null;
		brushCache = null;
		glyphEntries = null;
		screenPixels = null;
		palettes = null;
		screenBitmaps = null;
		offscreenBitmaps = null;
	}
	public CacheManager(RdpContext context) {
		this.context = context;
		int size = bitmapCacheSize;
		if (this.context.mobileBrowser) {
			size = 336;
		}
		this.bitmapCache = new Bitmap[3][]; 
		this.bitmapCache[0] = new Bitmap[120];
		this.bitmapCache[1] = new Bitmap[120];
		this.bitmapCache[2] = new Bitmap[size];
		// Offscreen images exist only with this constructor; the no-argument one leaves
		// offscreenBitmaps null.
		this.offscreenBitmaps = new BufferedImage[100];
	}
	
	public CacheManager() {
	}
	
	public final int getBitmapCount(int mode) {
		// Any mode above 2 counts as an empty row rather than failing.
		if (mode > 2) {
			return 0;
		}
		return bitmapCache[mode].length;
	}
	
	public final void dispose() {
		this.releaseAll();
		this.context = null;
	}

	public final void setPalette(int index, IndexColorModel model) {
		if(!(index < this.palettes.length))
			return;
		this.palettes[index] = model;
	}

	public final BufferedImage getOffscreenBitmap(int id) {
		if (id < this.offscreenBitmaps.length)
			return this.offscreenBitmaps[id];
		System.out.println("Could not get offscreen Bitmap!");
		return null;
	}

	public final Bitmap getBitmap(int flags, int id) {
		Bitmap btmp = null;
		// flags selects the row and id the slot. id 0x7fff reaches the screen branch only when it
		// lies beyond the row length; for example, getBitmap(1, 0x7fff) on a 120-slot row returns
		// screenBitmaps[1].
		if ((flags < this.bitmapCache.length) && (id < this.bitmapCache[flags].length)) {
			btmp = this.bitmapCache[flags][id];
		} else if ((flags < this.screenBitmaps.length) && (id == 0x7fff)) { // special value for Screen
			return this.screenBitmaps[flags];
		}
		return btmp;
	}

	public final void setOffscreenBitmap(int id, BufferedImage offBmp) {
		if (id < this.offscreenBitmaps.length) {
			this.offscreenBitmaps[id] = offBmp;
		} else {
			System.out.println("Could not put offscreen Bitmap!");
		}
	}

	public final void storeBitmap(int flags, int id, Bitmap btmp, int bytesPerPixel) {
		Bitmap temp = null;
		if (flags == 0xff) { // 0xff stores the bitmap as offscreen bitmap
			// The pixels are copied with a scan stride equal to the bitmap's width, so getPixels
			// must hold width*height ints.
			BufferedImage offscreenBitmap = new BufferedImage(btmp.getWidth(), btmp.getHeight(), BufferedImage.TYPE_INT_RGB);
			offscreenBitmap.setRGB(0, 0, btmp.getWidth(), btmp.getHeight(), btmp.getPixels(), 0, btmp.getWidth());
			this.setOffscreenBitmap(id, offscreenBitmap);
			return;
		}
		if (flags < this.bitmapCache.length && id < this.bitmapCache[flags].length) {
			temp = this.bitmapCache[flags][id];
			// The cache owns its entries. The previous occupant of a slot is disposed before it is
			// replaced, so a caller must not keep using a bitmap after storing another one under
			// the same id.
			if (temp != null)
				temp.dispose();
			this.bitmapCache[flags][id] = btmp;
		} else if (flags < this.screenBitmaps.length && id == 0x7fff) { // special value for Screen
			this.screenBitmaps[flags] = btmp;
		}
	}

	public final void setCursor(int cursor, Cursor cur) {
		if (cursor < this.cursors.length)
			this.cursors[cursor] = cur;
	}
    
	public final void storeBrush(Brush brush) {
		if (!(brush.getCacheId() < this.brushCache.length))
			return;
		// Every brush row has 256 slots, so the length of row 0 bounds the index for all rows.
		if (!(brush.getCacheIndex() < this.brushCache[0].length))
			return;
		this.brushCache[brush.getCacheId()][brush.getCacheIndex()] = brush;
	}

	public final Brush getBrush(int cacheId, int index) {
		if (cacheId < this.brushCache.length && index < this.brushCache[0].length) {
			return this.brushCache[cacheId][index];
		}
		return null;
	}

	public final CacheEntry getGlyphEntry(int cacheId) {
		if (cacheId < this.glyphEntries.length) {
			CacheEntry temp = this.glyphEntries[cacheId];
			// An entry whose data is null is reported as absent, the same as an empty slot.
			if (temp != null && temp.getData() != null)
				return temp;
			else
				return null;
		} else {
			return null;
		}
	}

	public final void setGlyphEntry(int cacheId, CacheEntry ce) {
		if (cacheId < this.glyphEntries.length) {
			this.glyphEntries[cacheId] = ce;
		}
	}

	/** 
	 * Puts Pixel data into the screen buffer from an array
	 * @param pointer - start position in screen buffer
	 * @param width 
	 * @param height
	 * @param data - new data
	 */
	public final void putPixels(int pointer, int width, int height, int[] data) {
		int z = width * height;
		int index = 0;
		// A start past the end falls back to offset 0. The whole block must then fit, otherwise
		// nothing is written.
		if (pointer > this.screenPixels.length)
			pointer = 0;
		if (pointer + z <= this.screenPixels.length) {
			// Example: pointer 10, width 4 and height 2 copy data[0..3] to 10..13 and data[4..7]
			// to 14..17, which forms one contiguous run.
			for (int i = 0; i < height; i++) {
				// A failing row copy, such as data shorter than width*height, is swallowed, and
				// the loop still advances to the next row.
				try {
					System.arraycopy(data, index, this.screenPixels, pointer, width);
				} catch (Exception ex) {
				}
				pointer += width;
				index += width;
			}
		}
	}

	/**
	 * Gets Pixels data from the screen buffer as an array
	 * @param pointer - start position in screen buffer
	 * @param width 
	 * @param height
	 * @return the pixels, or null if the area does not fit into the screen buffer
	 */
	public final int[] getPixels(int pointer, int width, int height) {
		int z = width * height;
		int index = 0;
		int data[] = new int[z];

		if (pointer > this.screenPixels.length)
			pointer = 0;
		// Uses the same offset rule as putPixels. An area that does not fit yields null, even
		// though the result array was already allocated.
		if (pointer + z <= this.screenPixels.length) {
			for (int i = 0; i < height; i++) {
				System.arraycopy(this.screenPixels, pointer, data, index, width);
				pointer += width;
				index += width;
			}
			return data;
		}
		return null;
	}

}
