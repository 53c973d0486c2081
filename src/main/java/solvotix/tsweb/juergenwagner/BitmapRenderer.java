/*
 * Combines a source or pen colour with the canvas's current pixels under a 4-bit raster code and
 * writes the result back into the canvas's BufferedImage. drawPixel does this for one pixel.
 * drawPixels reads the whole destination rectangle into an array, runs rop on each pixel and
 * stores the array with one setRGB call.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.image.BufferedImage;

// Applies a 4-bit binary raster code to the canvas. The code is the truth table over
// (source or pen, destination): bit (s << 1 | d), so 12 = copy, 6 = xor, 8 = and, 14 = or, 0 = black.
public final class BitmapRenderer
{
	private RdpContext context;

	public BitmapRenderer( RdpContext context )
	{
		this.context = context;
	}

	/**
	 * Each set bit of op adds one minterm, applied bitwise to all 24 colour bits. For op 6, (~s &
	 * d) | (s & ~d) is s ^ d. For op 12 with s 0x00FF00 and d 0x0000FF, the result is 0x00FF00.
	 */
	private static int rop( int op, int s, int d )
	{
		int r = 0;
		if ( ( op & 1 ) != 0 ) r |= ~s & ~d;
		if ( ( op & 2 ) != 0 ) r |= ~s & d;
		if ( ( op & 4 ) != 0 ) r |= s & ~d;
		if ( ( op & 8 ) != 0 ) r |= s & d;
		return r & 0xFFFFFF;
	}

	public final void drawPixel( int op, Canvas canvas, int x, int y, int color )
	{
		BufferedImage img = canvas.bufferedImage;
		img.setRGB( x, y, rop( op, color, img.getRGB( x, y ) ) );
	}

	// src == null and srcScan == 0: destination only; src == null and srcScan > 0: copy from the
	// canvas at (srcX, srcY); else src[(srcY + j) * srcScan + srcX + i]. surfaceWidth is not the stride.
	public final void drawPixels( int op, Canvas canvas, int surfaceWidth, int x, int y, int w, int h, int[] src,
			int srcScan, int srcX, int srcY )
	{
		if ( w <= 0 || h <= 0 )
			return;
		BufferedImage img = canvas.bufferedImage;
		if ( src == null && srcScan > 0 )
		{
			// read the source first, so overlapping copies stay right
			src = img.getRGB( srcX, srcY, w, h, null, 0, w );
			srcScan = w;
			srcX = 0;
			srcY = 0;
		}
		int[] dst = img.getRGB( x, y, w, h, null, 0, w );
		for ( int j = 0; j < h; j++ )
			for ( int i = 0; i < w; i++ )
			{
				// With no source, s is 0, so the code acts on the destination alone: op 10 keeps
				// it and op 5 inverts it.
				int s = ( src == null ) ? 0 : src[ ( srcY + j ) * srcScan + srcX + i ];
				dst[ j * w + i ] = rop( op, s, dst[ j * w + i ] );
			}
		img.setRGB( x, y, w, h, dst, 0, w );
	}
}
