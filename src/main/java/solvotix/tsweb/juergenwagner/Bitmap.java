/*
 * Holds decoded pixel arrays and the static routines that turn RDP bitmap data into them. decode
 * is the entry point: it uses planar decoding for compressed 32 bpp, interleaved RLE for other
 * compressed data, or a plain row copy, and then flips the rows and converts each pixel through
 * toRgb. decodePlanar does its own RGB conversion and flip.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.image.IndexColorModel;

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

	/**
	 * Drops only the pixel reference; getPixels returns null afterwards while width and height
	 * stay.
	 */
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
		// Each channel is widened by repeating its top bits, so 5-bit 31 becomes (31<<3)|(31>>2) =
		// 255 and 0 stays 0.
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
	// pixel value at the session's colour depth to RGB (8 bpp through the palette)
	public static int toRgb( int v, int bpp, IndexColorModel palette )
	{
		switch ( bpp )
		{
		case 8:
			// Without a palette, 8-bit values become grey: 0x80 gives 0x808080.
			return palette == null ? ( v * 0x010101 ) : ( palette.getRGB( v & 0xFF ) & 0xFFFFFF );
		case 15:
			return convert15BitColor( v );
		case 16:
			return convert16BitColor( v );
		default:
			// 24 and 32 bpp values keep only their low 24 bits.
			return v & 0xFFFFFF;
		}
	}

	// Bitmap data of a bitmap update or cache bitmap order (bottom-up rows) to top-down RGB:
	// uncompressed, interleaved RLE (MS-RDPBCGR 2.2.9.1.1.3.1.2.4) or, at 32 bpp, planar (MS-RDPEGDI 2.2.2.5.1).
	public static int[] decode( byte[] d, int off, int len, int width, int height, int bpp, boolean compressed,
			IndexColorModel palette )
	{
		int[] raw;
		// Returns directly, because planar output is already RGB and top-down.
		if ( compressed && bpp == 32 )
			return decodePlanar( d, off, width, height );
		int bytes = ( bpp + 7 ) / 8;
		if ( compressed )
			raw = decodeRle( d, off, len, width, height, bpp );
		else
		{
			raw = new int[ width * height ];
			// Rows are padded to 4 bytes: 3 pixels at 24 bpp take 9 bytes but are stored in 12.
			int stride = ( width * bytes + 3 ) & ~3;
			// Pixels past the end of d stay 0 instead of being read.
			for ( int y = 0; y < height; y++ )
				for ( int x = 0, p = off + y * stride; x < width && p + bytes <= d.length; x++, p += bytes )
					raw[ y * width + x ] = pixel( d, p, bytes );
		}
		int[] out = new int[ width * height ];
		// Source row y lands at height - 1 - y, turning bottom-up into top-down.
		for ( int y = 0; y < height; y++ )
			for ( int x = 0; x < width; x++ )
				out[ ( height - 1 - y ) * width + x ] = toRgb( raw[ y * width + x ], bpp, palette );
		return out;
	}

	private static int pixel( byte[] d, int p, int bytes )
	{
		int v = 0;
		// Little-endian: the first byte is the lowest.
		for ( int i = 0; i < bytes; i++ )
			v |= ( d[ p + i ] & 0xFF ) << ( 8 * i );
		return v;
	}

	// interleaved RLE; returns the raw pixel values in stream order (first row = bottom row)
	static int[] decodeRle( byte[] d, int p, int len, int width, int height, int bpp )
	{
		int bytes = ( bpp + 7 ) / 8, n = width * height, end = p + len, o = 0;
		// The all-ones value at each depth, used by the 0xFD order and as the starting foreground.
		int white = bpp == 8 ? 0xFF : bpp == 15 ? 0x7FFF : bpp == 16 ? 0xFFFF : 0xFFFFFF;
		int[] out = new int[ n ];
		int fg = white;
		boolean insertFg = false;
		while ( p < end && o < n )
		{
			// Headers from 0xF0 up are single-byte codes, with a 16-bit count only for 0xF0 to
			// 0xF8; 0xC0 to 0xEF hold a 4-bit code and length; lower values a 3-bit code and 5-bit
			// length.
			int h = d[ p++ ] & 0xFF, code, count = 0, start = o;
			if ( h >= 0xF0 )
			{
				code = h;
				if ( h <= 0xF8 )
				{
					// The 16-bit count is little-endian.
					count = ( d[ p ] & 0xFF ) | ( ( d[ p + 1 ] & 0xFF ) << 8 );
					p += 2;
				}
			}
			else if ( h >= 0xC0 )
			{
				// lite orders: 4-bit code, 4-bit length
				code = h >> 4;
				count = h & 0x0F;
				// A zero length means the next byte holds it, plus 1 for fg/bg images or 16
				// otherwise; an inline fg/bg image length counts 8-pixel units, so 0xD3 gives 24
				// pixels.
				if ( count == 0 )
					count = ( d[ p++ ] & 0xFF ) + ( code == 0xD ? 1 : 16 );
				else if ( code == 0xD )
					count *= 8;
			}
			else
			{
				// regular orders: 3-bit code, 5-bit length
				code = h >> 5;
				count = h & 0x1F;
				// Same rule for regular orders with a bias of 32, so 0x43 is an fg/bg image of 24
				// pixels.
				if ( count == 0 )
					count = ( d[ p++ ] & 0xFF ) + ( code == 2 ? 1 : 32 );
				else if ( code == 2 )
					count *= 8;
			}
			// Remembered so the next order knows whether it follows a background run.
			boolean bgRun = ( code == 0 || code == 0xF0 );
			switch ( code )
			{
			case 0: case 0xF0: // background run
				// A background run right after another one starts with one pixel XORed with the
				// foreground.
				if ( insertFg && count > 0 && o < n )
				{
					out[ o ] = ( o < width ? 0 : out[ o - width ] ) ^ fg;
					o++;
					count--;
				}
				// On the first row the pixel above counts as 0; later rows copy the pixel one row
				// up.
				for ( ; count > 0 && o < n; count--, o++ )
					out[ o ] = o < width ? 0 : out[ o - width ];
				break;
			case 0xC: case 0xF6: // set foreground, then foreground run
				// No break: the new foreground is read, then the run below is filled with it.
				fg = pixel( d, p, bytes );
				p += bytes;
			case 1: case 0xF1: // foreground run
				// The first row gets fg itself, later rows XOR fg onto the pixel above.
				for ( ; count > 0 && o < n; count--, o++ )
					out[ o ] = o < width ? fg : out[ o - width ] ^ fg;
				break;
			case 0xE: case 0xF8: // dithered run of two pixels
				int a = pixel( d, p, bytes ), b = pixel( d, p + bytes, bytes );
				p += 2 * bytes;
				// count is in pixel pairs; the loop stops before a pair would run past out.
				for ( ; count > 0 && o + 1 < n; count-- )
				{
					out[ o++ ] = a;
					out[ o++ ] = b;
				}
				break;
			case 3: case 0xF3: // colour run
				int c = pixel( d, p, bytes );
				p += bytes;
				for ( ; count > 0 && o < n; count--, o++ )
					out[ o ] = c;
				break;
			case 0xD: case 0xF7: // set foreground, then foreground/background image
				fg = pixel( d, p, bytes );
				p += bytes;
			case 2: case 0xF2:
				// Each mask byte covers 8 pixels and the last one only what remains: 20 pixels use
				// 3 bytes covering 8, 8 and 4.
				for ( int mask = 0; count > 0 && o < n; count -= 8 )
				{
					mask = d[ p++ ] & 0xFF;
					o = fgbg( out, o, Math.min( count, 8 ), mask, fg, width );
				}
				break;
			case 4: case 0xF4: // colour image
				for ( ; count > 0 && o < n; count--, o++, p += bytes )
					out[ o ] = pixel( d, p, bytes );
				break;
			case 0xF9:
				// Fixed masks for 8 pixels, using whatever foreground was set last.
				o = fgbg( out, o, 8, 0x03, fg, width );
				break;
			case 0xFA:
				o = fgbg( out, o, 8, 0x05, fg, width );
				break;
			case 0xFD:
				out[ o++ ] = white;
				break;
			case 0xFE:
				out[ o++ ] = 0;
				break;
			default:
				// An unknown order stops decoding; pixels not yet written stay 0.
				System.out.println( "Bad RLE order " + h );
				return out;
			}
			// Set only after a background run, and not when that run crossed from the first row
			// into the second.
			insertFg = bgRun && ( o < width || start >= width ); // the first line's end clears it
		}
		return out;
	}

	// up to 8 pixels of a foreground/background mask, least significant bit first
	private static int fgbg( int[] out, int o, int count, int mask, int fg, int width )
	{
		for ( int i = 0; i < count && o < out.length; i++, o++ )
		{
			int above = o < width ? 0 : out[ o - width ];
			out[ o ] = ( ( mask >> i ) & 1 ) != 0 ? above ^ fg : above;
		}
		return o;
	}

	// planar 32 bpp: optional alpha plane, then R/G/B (or Y/Co/Cg) planes, raw or RLE
	static int[] decodePlanar( byte[] d, int p, int width, int height )
	{
		// Low 3 bits are the colour loss level cll (0 means plain RGB); 0x08 requests chroma
		// subsampling, 0x10 RLE planes.
		int hdr = d[ p++ ] & 0xFF, cll = hdr & 7;
		boolean cs = cll > 0 && ( hdr & 0x08 ) != 0, rle = ( hdr & 0x10 ) != 0;
		int[][] planes = new int[ 4 ][];
		// With bit 0x20 set the loop starts at plane 1, so no alpha plane is read.
		for ( int i = ( hdr & 0x20 ) != 0 ? 1 : 0; i < 4; i++ )
		{
			int w = width, h = height;
			// Subsampled chroma planes are half size rounded up: 5x3 gives 3x2.
			if ( cs && i > 1 )
			{
				w = ( width + 1 ) / 2;
				h = ( height + 1 ) / 2;
			}
			int[] pl = planes[ i ] = new int[ w * h ];
			if ( !rle )
			{
				for ( int j = 0; j < pl.length; j++ )
					pl[ j ] = d[ p++ ] & 0xFF;
				continue;
			}
			for ( int y = 0; y < h; y++ )
			{
				int last = 0;
				for ( int x = 0; x < w; )
				{
					int ctrl = d[ p++ ] & 0xFF, run = ctrl & 0x0F, raw = ctrl >> 4;
					// Low nibble is the run and high nibble the raw count; run values 1 and 2
					// instead mean a run of 16 or 32 plus the high nibble with no raw bytes, so
					// 0x32 gives 35.
					if ( run == 1 || run == 2 )
					{
						run = run * 16 + raw;
						raw = 0;
					}
					// Raw bytes come first and each sets last; the run then repeats last, which
					// starts at 0 on every row.
					for ( int k = 0; k < raw + run && x < w; k++, x++ )
					{
						// Delta byte 3 (low bit set) subtracts 2 and delta byte 4 adds 2, with the
						// sum kept to 8 bits.
						if ( k < raw )
							last = d[ p++ ] & 0xFF;
						// rows after the first hold deltas to the row above, sign in the low bit
						pl[ y * w + x ] = y == 0 ? last
								: ( pl[ ( y - 1 ) * w + x ] + ( ( last & 1 ) != 0 ? -( ( last + 1 ) >> 1 ) : last >> 1 ) ) & 0xFF;
					}
				}
			}
		}
		int[] out = new int[ width * height ];
		for ( int y = 0; y < height; y++ )
			for ( int x = 0; x < width; x++ )
			{
				// Plane 1 is red, or luma when colour loss is on.
				int i = y * width + x, r = planes[ 1 ][ i ], g, b;
				if ( cll == 0 )
				{
					g = planes[ 2 ][ i ];
					b = planes[ 3 ][ i ];
				}
				else
				{
					// YCoCg: chroma stored shifted right by cll - 1
					int ci = cs ? ( y / 2 ) * ( ( width + 1 ) / 2 ) + x / 2 : i;
					// Chroma is shifted back up by cll - 1 and sign-extended by the byte cast:
					// with cll 2, stored 0x50 becomes 0xA0, which is -96.
					int co = (byte) ( planes[ 2 ][ ci ] << ( cll - 1 ) ), cg = (byte) ( planes[ 3 ][ ci ] << ( cll - 1 ) );
					// Inverse YCoCg, each channel clamped to 0..255.
					g = clamp( r + cg );
					b = clamp( r - co - cg );
					r = clamp( r + co - cg );
				}
				// Written bottom-up into top-down order, as in decode.
				out[ ( height - 1 - y ) * width + x ] = ( r << 16 ) | ( g << 8 ) | b;
			}
		return out;
	}

	private static int clamp( int v )
	{
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}
}
