package solvotix.tsweb.juergenwagner;

// Decoded bitmap of the bitmap caches: RGB pixels, row stride = width.
public final class Bitmap
{
	// mappers RdpContext starts with until a keymap sets its own
	public static IntMapper defaultMapper = null;
	public static InputMapper defaultInputMapper = null;

	private int[] pixels;
	private int width;
	private int height;

	public Bitmap( int[] pixels, int width, int height )
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public final int[] getPixels()
	{
		return pixels;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final void dispose()
	{
		pixels = null;
	}

	// RGB565 to RGB888
	public static int convert16BitColor( int color )
	{
		int r = ( color >> 11 ) & 0x1F;
		int g = ( color >> 5 ) & 0x3F;
		int b = color & 0x1F;
		return ( ( ( r << 3 ) | ( r >> 2 ) ) << 16 ) | ( ( ( g << 2 ) | ( g >> 4 ) ) << 8 ) | ( b << 3 ) | ( b >> 2 );
	}

	// RGB555 to RGB888
	public static int convert15BitColor( int color )
	{
		int r = ( color >> 10 ) & 0x1F;
		int g = ( color >> 5 ) & 0x1F;
		int b = color & 0x1F;
		return ( ( ( r << 3 ) | ( r >> 2 ) ) << 16 ) | ( ( ( g << 3 ) | ( g >> 2 ) ) << 8 ) | ( b << 3 ) | ( b >> 2 );
	}
}
