/*
 * Owns the pixel image of a drawing surface, plus the colour model used to convert palette-based
 * colours. The image is only created by initImage, so nothing here may be used before that call.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

// The surface's pixels. image and bufferedImage are the same BufferedImage, made by initImage().
public final class Canvas
{
	public BufferedImage bufferedImage = null;
	public Image image = null;
	/**
	 * Not set in this class; OrderDecoder passes it on when converting 15/16 bpp colours and
	 * decoding cached bitmaps.
	 */
	public IndexColorModel colorModel = null;
	// screen-to-screen copies go through BitmapRenderer, which is overlap-safe
	public boolean copyViaRenderer = true;

	private int width;
	private int height;
	private int type;

	// type: BufferedImage type (1 = TYPE_INT_RGB)
	public Canvas( int width, int height, int type )
	{
		this.width = width;
		this.height = height;
		this.type = type;
	}

	/**
	 * Replaces any previous image, so earlier pixels are lost.
	 */
	public final void initImage()
	{
		bufferedImage = new BufferedImage( width, height, type );
		image = bufferedImage;
	}

	public final void setPixel( int x, int y, int rgb )
	{
		bufferedImage.setRGB( x, y, rgb );
	}

	/**
	 * BufferedImage.getSubimage shares its pixel data with the canvas, so writes to the region
	 * change the canvas too.
	 */
	public final BufferedImage getRegion( int x, int y, int w, int h )
	{
		return bufferedImage.getSubimage( x, y, w, h );
	}
}
