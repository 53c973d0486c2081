/*
 * Parses the orders of one update and draws them on the session's DrawingSurface. decode reads a
 * control byte per order and sends it to primary, secondary or alternateSecondary. primary fills
 * the per-type field array selected by FIELDS, then draw turns those fields into order objects and
 * surface calls. Secondary orders fill the CacheManager with bitmaps, palettes, glyphs and
 * brushes, which later primary orders read. Field values, bounds, the last order type and glyph
 * fragments carry over between orders, so updates must be decoded once each and in stream order.
 */
package solvotix.tsweb.juergenwagner;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import solvotix.tsweb.juergenwagner.orders.Bounds;
import solvotix.tsweb.juergenwagner.orders.DestBltOrder;
import solvotix.tsweb.juergenwagner.orders.MemBltOrder;
import solvotix.tsweb.juergenwagner.orders.PatBltOrder;
import solvotix.tsweb.juergenwagner.orders.ScreenBltOrder;
import solvotix.tsweb.juergenwagner.orders.TriBltOrder;

// Drawing orders (MS-RDPEGDI 2.2.2.2): primary orders (field flags, bounds, delta coordinates) drawn on
// the session's DrawingSurface, secondary orders filling the CacheManager, alternate secondary orders
// for offscreen bitmaps. Primary order fields are only sent when they change, so their values are kept.
public final class OrderDecoder
{
	// field layout per primary order type: C coord, 1/2/4 bytes, 3 colour, E brush extra (7 bytes),
	// D delta list with a 2-byte length, P variable bytes with a 1-byte length
	private static final String[] FIELDS = new String[ 28 ];
	static
	{
		FIELDS[ 0x00 ] = "CCCC1"; // DstBlt
		FIELDS[ 0x01 ] = "CCCC1331111E"; // PatBlt
		FIELDS[ 0x02 ] = "CCCC1CC"; // ScrBlt
		FIELDS[ 0x07 ] = "CCCC2"; // DrawNineGrid
		FIELDS[ 0x08 ] = "CCCC21D"; // MultiDrawNineGrid
		FIELDS[ 0x09 ] = "2CCCC31113"; // LineTo
		FIELDS[ 0x0A ] = "CCCC111"; // OpaqueRect
		FIELDS[ 0x0B ] = "4CCCC1"; // SaveBitmap
		FIELDS[ 0x0D ] = "2CCCC1CC2"; // MemBlt
		FIELDS[ 0x0E ] = "2CCCC1CC331111E2"; // Mem3Blt
		FIELDS[ 0x0F ] = "CCCC11D"; // MultiDstBlt
		FIELDS[ 0x10 ] = "CCCC1331111E1D"; // MultiPatBlt
		FIELDS[ 0x11 ] = "CCCC1CC1D"; // MultiScrBlt
		FIELDS[ 0x12 ] = "CCCC1111D"; // MultiOpaqueRect
		FIELDS[ 0x13 ] = "1233CCCCCCCCCCP"; // FastIndex
		FIELDS[ 0x14 ] = "CC1131P"; // PolygonSC
		FIELDS[ 0x15 ] = "CC11331111E1P"; // PolygonCB
		FIELDS[ 0x16 ] = "CC1231P"; // Polyline
		FIELDS[ 0x18 ] = "1233CCCCCCCCCCP"; // FastGlyph
		FIELDS[ 0x19 ] = "CCCC113"; // EllipseSC
		FIELDS[ 0x1A ] = "CCCC11331111E"; // EllipseCB
		FIELDS[ 0x1B ] = "111133222222221111E22P"; // GlyphIndex
	}

	private OrderProcessor processor;
	private int orderType = 0x01; // PatBlt until the first TS_TYPE_CHANGE
	/**
	 * 23 slots fit the longest layout (GlyphIndex, 22 fields) plus the unused slot 0.
	 */
	private int[][] fields = new int[ 28 ][ 23 ];
	private byte[][] extra = new byte[ 28 ][];
	private byte[][] variable = new byte[ 28 ][];
	private Bounds bounds = new Bounds();
	private boolean clipped = false;
	private DestBltOrder dstBlt = new DestBltOrder();
	private PatBltOrder patBlt = new PatBltOrder();
	private ScreenBltOrder scrBlt = new ScreenBltOrder();
	private MemBltOrder memBlt = new MemBltOrder();
	private TriBltOrder mem3Blt = new TriBltOrder();
	/**
	 * Glyph fragments by their one-byte id, kept across orders and updates.
	 */
	private byte[][] fragments = new byte[ 256 ][];
	// offscreen drawing: the primary surface's canvas while another one is the target
	private Canvas primary = null;
	private int primaryWidth, primaryHeight;

	public OrderDecoder( OrderProcessor processor )
	{
		this.processor = processor;
	}

	private DrawingSurface surface()
	{
		return processor.context.sender;
	}

	/**
	 * Creates the shared CacheManager on first use and hands it to the surface on every call, so a
	 * replaced surface still gets the same cache.
	 */
	private CacheManager cache()
	{
		RdpContext context = processor.context;
		if ( context.bitmapCache == null )
			context.bitmapCache = new CacheManager( context );
		surface().setCacheManager( context.bitmapCache );
		return context.bitmapCache;
	}

	// orders of an update (slow-path TS_UPDATE_ORDERS or fast-path FASTPATH_UPDATETYPE_ORDERS)
	public void decode( PacketWriter data, int numberOrders )
	{
		if ( surface() == null )
			return; // the command-line client has no surface to draw on
		for ( int n = 0; n < numberOrders; n++ )
		{
			// Bit 0 clear means an alternate secondary order with its type in bits 2-7. Bits 0 and
			// 1 set mean secondary; bit 0 alone means primary.
			int control = data.readByte();
			if ( ( control & 0x01 ) == 0 )
			{
				// Stopping drops the rest of the update, because an order that was not understood
				// cannot be skipped.
				if ( !alternateSecondary( data, control >> 2 ) )
					return;
			}
			else if ( ( control & 0x02 ) != 0 )
				secondary( data );
			else if ( !primary( data, control ) )
				return;
		}
	}

	/**
	 * Example: 0xFE becomes -2.
	 */
	private static int signed8( int v )
	{
		return (byte) v;
	}

	private static int signed16( int v )
	{
		return (short) v;
	}

	// false when the order is unknown, so the rest of the update cannot be parsed
	private boolean primary( PacketWriter data, int control )
	{
		// Without the type-change bit, the previous order type is reused.
		if ( ( control & 0x08 ) != 0 )
			orderType = data.readByte();
		String layout = orderType < FIELDS.length ? FIELDS[ orderType ] : null;
		if ( layout == null )
		{
			System.out.println( "Unknown primary order " + orderType );
			return false;
		}
		// Field-flag bytes are (fields + 8) / 8, minus the count of zero bytes in control bits
		// 6-7. GlyphIndex's 22 fields give 3 bytes; with control bits 6-7 set to 2, only 1 byte is
		// read and the fields of the two missing bytes count as absent.
		int nbytes = ( layout.length() + 8 ) / 8 - ( ( control >> 6 ) & 3 ), present = 0;
		for ( int i = 0; i < nbytes; i++ )
			present |= data.readByte() << ( 8 * i );
		DrawingSurface s = surface();
		if ( ( control & 0x04 ) != 0 )
		{
			// With the zero-bounds-deltas bit, the bounds of the previous order are reused
			// unchanged.
			if ( ( control & 0x20 ) == 0 )
			{
				int b = data.readByte();
				bounds.setLeft( bound( data, b, 0, bounds.getLeft() ) );
				bounds.setTop( bound( data, b, 1, bounds.getTop() ) );
				bounds.setRight( bound( data, b, 2, bounds.getRight() ) );
				bounds.setBottom( bound( data, b, 3, bounds.getBottom() ) );
			}
			s.setClip( bounds );
		}
		else
			s.resetClip();
		// Remembered for polygon, which draws with Graphics and has to apply the bounds itself.
		clipped = ( control & 0x04 ) != 0;
		boolean delta = ( control & 0x10 ) != 0;
		int[] f = fields[ orderType ];
		for ( int i = 0; i < layout.length(); i++ )
		{
			if ( ( present & ( 1 << i ) ) == 0 )
				continue;
			switch ( layout.charAt( i ) )
			{
			case 'C':
				// In delta mode a coordinate is a signed byte added to its stored value: 100 with
				// byte 0xFB gives 95.
				f[ i + 1 ] = delta ? f[ i + 1 ] + signed8( data.readByte() ) : signed16( data.readShort() );
				break;
			case '1':
				f[ i + 1 ] = data.readByte();
				break;
			case '2':
				f[ i + 1 ] = data.readShort();
				break;
			case '3':
				// Three bytes, low first: 0x11, 0x22, 0x33 give 0x332211.
				f[ i + 1 ] = data.readByte() | ( data.readByte() << 8 ) | ( data.readByte() << 16 );
				break;
			case '4':
				f[ i + 1 ] = data.readInt();
				break;
			case 'E':
				// Kept per order type, so an absent brush extra reuses the last one sent for that
				// type.
				extra[ orderType ] = bytes( data, 7 );
				break;
			case 'D':
				variable[ orderType ] = bytes( data, data.readShort() );
				break;
			case 'P':
				variable[ orderType ] = bytes( data, data.readByte() );
				break;
			}
		}
		// Runs even when no field is present, repeating the order with the stored values.
		draw( s, orderType, f );
		return true;
	}

	// bounds flags: bit n = absolute 2-byte value, bit n+4 = 1-byte delta
	private static int bound( PacketWriter data, int flags, int n, int old )
	{
		// With flags 0x21, left is read as an absolute 2-byte value, top becomes old + signed
		// byte, and right and bottom keep their old values.
		if ( ( flags & ( 1 << n ) ) != 0 )
			return signed16( data.readShort() );
		if ( ( flags & ( 0x10 << n ) ) != 0 )
			return old + signed8( data.readByte() );
		return old;
	}

	private static byte[] bytes( PacketWriter data, int len )
	{
		// A fresh array, so cached glyph bits and brush extras do not share storage with the
		// packet.
		byte[] b = new byte[ len ];
		data.readBytes( b, 0, data.getPosition(), len );
		data.skip( len );
		return b;
	}

	// TS_COLOR: red (or palette index), green, blue; at 15/16 bpp the low two bytes hold the pixel value
	private int color( int v )
	{
		int bpp = processor.context.options.colorDepth;
		if ( bpp > 16 )
			return ( ( v & 0xFF ) << 16 ) | ( v & 0xFF00 ) | ( ( v >> 16 ) & 0xFF );
		return Bitmap.toRgb( v, bpp, surface().canvas.colorModel );
	}

	// ROP3 to the 4-bit code of BitmapRenderer: for source/destination ROPs the low nibble,
	// for pattern/destination ROPs bits 0, 1, 4 and 5
	private static int ropSD( int rop3 )
	{
		// SRCCOPY 0xCC gives 12 (copy), SRCINVERT 0x66 gives 6 (xor), SRCAND 0x88 gives 8 (and).
		return rop3 & 0x0F;
	}

	private static int ropPD( int rop3 )
	{
		// PATCOPY 0xF0 gives 12, PATINVERT 0x5A gives 4 | 2 = 6 (xor), DSTINVERT 0x55 gives 5
		// (invert destination), WHITENESS 0xFF gives 15.
		return ( ( rop3 >> 2 ) & 0x0C ) | ( rop3 & 0x03 );
	}

	// brush fields from index i: BrushOrgX, BrushOrgY, BrushStyle, BrushHatch, then BrushExtra
	private Brush brush( Brush b, int[] f, int i, byte[] ext )
	{
		b.setXOrigin( f[ i ] );
		b.setYOrigin( f[ i + 1 ] );
		int style = f[ i + 2 ];
		byte[] pattern = new byte[ 8 ];
		// Style bit 0x80 marks a cached brush in cache 0. The style becomes the 8x8 pattern, and a
		// missing cache entry leaves an all-zero pattern.
		if ( ( style & 0x80 ) != 0 )
		{
			// cached brush: BrushHatch is the cache index
			Brush cached = cache().getBrush( 0, f[ i + 3 ] );
			if ( cached != null )
				pattern = cached.getPattern();
			style = 3;
		}
		else
		{
			// Pattern row 0 comes from BrushHatch and rows 1-7 from the 7 extra bytes; with no
			// extra bytes those rows stay zero.
			pattern[ 0 ] = (byte) f[ i + 3 ];
			if ( ext != null )
				System.arraycopy( ext, 0, pattern, 1, 7 );
		}
		b.setStyle( style );
		b.setPattern( pattern );
		return b;
	}

	private void draw( DrawingSurface s, int type, int[] f )
	{
		switch ( type )
		{
		case 0x00:
			setRect( dstBlt, f[ 1 ], f[ 2 ], f[ 3 ], f[ 4 ] );
			dstBlt.setOpcode( ropSD( f[ 5 ] ) );
			s.drawDestBlt( dstBlt );
			break;
		case 0x01:
			setRect( patBlt, f[ 1 ], f[ 2 ], f[ 3 ], f[ 4 ] );
			setPatBlt( f[ 5 ], f[ 6 ], f[ 7 ], f, 8, extra[ type ] );
			s.drawPatBlt( patBlt );
			break;
		case 0x02:
			setRect( scrBlt, f[ 1 ], f[ 2 ], f[ 3 ], f[ 4 ] );
			scrBlt.setOpcode( ropSD( f[ 5 ] ) );
			scrBlt.setSrcX( f[ 6 ] );
			scrBlt.setSrcY( f[ 7 ] );
			s.drawScreenBlt( scrBlt );
			break;
		case 0x09:
			// LineTo: f[2..5] are the end points, f[10] the pen colour and f[7] bRop2. ROP2 codes
			// 1-16 minus 1 match the 4-bit code: R2_COPYPEN 13 gives 12 (copy), R2_XORPEN 7 gives
			// 6 (xor).
			s.drawLine( f[ 2 ], f[ 3 ], f[ 4 ], f[ 5 ], color( f[ 10 ] ), f[ 7 ] - 1 );
			break;
		case 0x0A:
			// The colour comes as three 1-byte fields (red, green, blue), so each byte can change
			// alone; they are reassembled into TS_COLOR order first.
			s.fillRect( f[ 1 ], f[ 2 ], f[ 3 ], f[ 4 ], color( f[ 5 ] | ( f[ 6 ] << 8 ) | ( f[ 7 ] << 16 ) ) );
			break;
		case 0x0B:
			saveBitmap( s, f );
			break;
		case 0x0D:
			setRect( memBlt, f[ 2 ], f[ 3 ], f[ 4 ], f[ 5 ] );
			memBlt.setOpcode( ropSD( f[ 6 ] ) );
			memBlt.setSrcX( f[ 7 ] );
			memBlt.setSrcY( f[ 8 ] );
			memBlt.setCacheId( f[ 1 ] & 0xFF ); // the high byte is the colour table index
			memBlt.setCacheIndex( f[ 9 ] );
			clampToSource( memBlt );
			s.drawMemBlt( memBlt );
			break;
		case 0x0E:
			setRect( mem3Blt, f[ 2 ], f[ 3 ], f[ 4 ], f[ 5 ] );
			// Keeps the raw ROP3 rather than a 4-bit code, together with back and fore colours
			// f[9], f[10] and the brush at f[11..14].
			mem3Blt.setOpcode( f[ 6 ] );
			mem3Blt.setSrcX( f[ 7 ] );
			mem3Blt.setSrcY( f[ 8 ] );
			mem3Blt.setBackColor( color( f[ 9 ] ) );
			mem3Blt.setForeColor( color( f[ 10 ] ) );
			brush( mem3Blt.getBrush(), f, 11, extra[ type ] );
			mem3Blt.setCacheId( f[ 1 ] & 0xFF );
			mem3Blt.setCacheIndex( f[ 16 ] );
			clampToSource( mem3Blt );
			s.drawTriBlt( mem3Blt );
			break;
		case 0x0F:
		case 0x10:
		case 0x11:
		case 0x12:
			multi( s, type, f );
			break;
		case 0x16:
			polyline( s, f );
			break;
		case 0x14:
		case 0x15:
			polygon( s, type, f );
			break;
		case 0x13:
		case 0x18:
			fastGlyph( s, type, f );
			break;
		case 0x1B:
			// BackColor is the text colour, ForeColor the opaque rectangle's
			if ( f[ 13 ] > f[ 11 ] )
				s.fillRect( signed16( f[ 11 ] ), signed16( f[ 12 ] ), f[ 13 ] - f[ 11 ], f[ 14 ] - f[ 12 ], color( f[ 6 ] ) );
			glyphs( s, f[ 1 ], f[ 2 ], f[ 3 ], signed16( f[ 20 ] ), signed16( f[ 21 ] ), color( f[ 5 ] ), variable[ type ] );
			break;
		default:
			System.out.println( "Unimplemented primary order " + type );
		}
	}

	// a blit reads no further than its source (xrdp sends 64x64 MemBlts of 64x62 cache bitmaps)
	private void clampToSource( MemBltOrder o )
	{
		int w, h;
		// Cache id 0xFF means an offscreen bitmap, looked up by the cache index. A 64x64 blit from
		// srcY 0 of a 64x62 bitmap is cut to height 62; a bitmap not in the cache leaves the size
		// unchanged.
		if ( o.getCacheId() == 0xFF )
		{
			BufferedImage img = cache().getOffscreenBitmap( o.getCacheIndex() );
			if ( img == null )
				return;
			w = img.getWidth();
			h = img.getHeight();
		}
		else
		{
			Bitmap b = cache().getBitmap( o.getCacheId(), o.getCacheIndex() );
			if ( b == null )
				return;
			w = b.getWidth();
			h = b.getHeight();
		}
		o.setWidth( Math.min( o.getWidth(), w - o.getSrcX() ) );
		o.setHeight( Math.min( o.getHeight(), h - o.getSrcY() ) );
	}

	private static void setRect( DestBltOrder o, int x, int y, int w, int h )
	{
		o.setX( x );
		o.setY( y );
		o.setWidth( w );
		o.setHeight( h );
	}

	private void setPatBlt( int rop, int back, int fore, int[] f, int brushAt, byte[] ext )
	{
		patBlt.setOpcode( ropPD( rop ) );
		patBlt.setBackColor( color( back ) );
		patBlt.setForeColor( color( fore ) );
		brush( patBlt.getBrush(), f, brushAt, ext );
	}

	// Multi DstBlt/PatBlt/ScrBlt/OpaqueRect: the rectangles of the delta list (DELTA_RECTS_FIELD)
	private void multi( DrawingSurface s, int type, int[] f )
	{
		// The count field differs by type: f[6] for MultiDstBlt, f[13] for MultiPatBlt, and f[8]
		// for MultiScrBlt and MultiOpaqueRect.
		int count = f[ type == 0x0F ? 6 : type == 0x10 ? 13 : type == 0x11 ? 8 : 8 ];
		byte[] d = variable[ type ];
		// Values start after the header of 4 flag bits per rectangle: 3 rectangles need 2 header
		// bytes.
		int[] off = { ( count + 1 ) / 2 };
		int x = 0, y = 0, w = 0, h = 0;
		for ( int i = 0; i < count && d != null; i++ )
		{
			// Even rectangles use the high nibble. Bit 8 means no x delta and bit 4 no y delta;
			// bits 2 and 1 reuse the previous width and height. x and y are running sums that
			// start at 0.
			int zero = ( d[ i / 2 ] >> ( ( i & 1 ) == 0 ? 4 : 0 ) ) & 0x0F;
			x += ( zero & 8 ) != 0 ? 0 : DrawingSurface.readCompressedInt( d, off );
			y += ( zero & 4 ) != 0 ? 0 : DrawingSurface.readCompressedInt( d, off );
			w = ( zero & 2 ) != 0 ? w : DrawingSurface.readCompressedInt( d, off );
			h = ( zero & 1 ) != 0 ? h : DrawingSurface.readCompressedInt( d, off );
			switch ( type )
			{
			case 0x0F:
				setRect( dstBlt, x, y, w, h );
				dstBlt.setOpcode( ropSD( f[ 5 ] ) );
				s.drawDestBlt( dstBlt );
				break;
			case 0x10:
				setRect( patBlt, x, y, w, h );
				setPatBlt( f[ 5 ], f[ 6 ], f[ 7 ], f, 8, extra[ type ] );
				s.drawPatBlt( patBlt );
				break;
			case 0x11:
				setRect( scrBlt, x, y, w, h );
				scrBlt.setOpcode( ropSD( f[ 5 ] ) );
				// The source moves with each rectangle by the same offset it has from the order's
				// destination corner f[1], f[2].
				scrBlt.setSrcX( f[ 6 ] + x - f[ 1 ] );
				scrBlt.setSrcY( f[ 7 ] + y - f[ 2 ] );
				s.drawScreenBlt( scrBlt );
				break;
			default:
				s.fillRect( x, y, w, h, color( f[ 5 ] | ( f[ 6 ] << 8 ) | ( f[ 7 ] << 16 ) ) );
			}
		}
	}

	// the start point and the points of a DELTA_PTS_FIELD (deltas to the previous point, 2 zero bits each)
	private static Polygon points( byte[] d, int count, int x, int y )
	{
		Polygon p = new Polygon();
		p.addPoint( x, y );
		// Two flag bits per point (bit 2 no x delta, bit 1 no y delta), packed four to a byte,
		// high bits first, so 5 points need 2 header bytes. Points are running sums from the start
		// point.
		int[] off = { ( count + 3 ) / 4 };
		for ( int i = 0; i < count && d != null; i++ )
		{
			int zero = d[ i / 4 ] >> ( 6 - 2 * ( i & 3 ) );
			x += ( zero & 2 ) != 0 ? 0 : DrawingSurface.readCompressedInt( d, off );
			y += ( zero & 1 ) != 0 ? 0 : DrawingSurface.readCompressedInt( d, off );
			p.addPoint( x, y );
		}
		return p;
	}

	private void polyline( DrawingSurface s, int[] f )
	{
		// Polyline fields: f[1], f[2] start point, f[3] bRop2, f[5] pen colour, f[6] point count.
		// Each segment is drawn with the same ROP2-minus-1 code as LineTo.
		Polygon p = points( variable[ 0x16 ], f[ 6 ], f[ 1 ], f[ 2 ] );
		for ( int i = 1; i < p.npoints; i++ )
			s.drawLine( p.xpoints[ i - 1 ], p.ypoints[ i - 1 ], p.xpoints[ i ], p.ypoints[ i ], color( f[ 5 ] ), f[ 3 ] - 1 );
	}

	// PolygonSC (brush colour) and PolygonCB (solid brushes only: ForeColor), filled within the bounds
	private void polygon( DrawingSurface s, int type, int[] f )
	{
		// PolygonSC takes its count from f[6] and its colour from f[5]; PolygonCB takes them from
		// f[12] and f[6] (ForeColor).
		Polygon p = points( variable[ type ], f[ type == 0x14 ? 6 : 12 ], f[ 1 ], f[ 2 ] );
		Rectangle r = p.getBounds().intersection( new Rectangle( 0, 0, s.width, s.height ) );
		if ( clipped )
			r = r.intersection( new Rectangle( bounds.getLeft(), bounds.getTop(), bounds.getRight() - bounds.getLeft() + 1,
					bounds.getBottom() - bounds.getTop() + 1 ) );
		if ( r.isEmpty() )
			return;
		Graphics g = s.canvas.image.getGraphics();
		g.setClip( r );
		g.setColor( new Color( color( f[ type == 0x14 ? 5 : 6 ] ) ) );
		g.fillPolygon( p );
		// The fill writes straight to the image, so the changed area is reported here.
		s.screenSession.refreshRegion( r.x, r.y, r.width, r.height );
	}

	// SaveBitmap: save or restore a screen rectangle (inclusive edges) in the save-screen store
	private void saveBitmap( DrawingSurface s, int[] f )
	{
		// Edges are inclusive: left 10 and right 19 give width 10.
		int w = f[ 4 ] - f[ 2 ] + 1, h = f[ 5 ] - f[ 3 ] + 1;
		if ( w <= 0 || h <= 0 )
			return;
		// Operation 0 saves the screen area at position f[1]; any other value restores it. Nothing
		// is drawn when no saved pixels come back.
		if ( f[ 6 ] == 0 )
			cache().putPixels( f[ 1 ], w, h, s.canvas.bufferedImage.getRGB( f[ 2 ], f[ 3 ], w, h, null, 0, w ) );
		else
		{
			int[] px = cache().getPixels( f[ 1 ], w, h );
			if ( px != null )
			{
				s.putPixels( px, w, f[ 2 ], f[ 3 ], w, h );
				s.screenSession.refreshRegion( f[ 2 ], f[ 3 ], w, h );
			}
		}
	}

	// glyph indices of GlyphIndex/FastIndex, with the fragment cache (0xFF add, 0xFE use)
	private void glyphs( DrawingSurface s, int cacheId, int flAccel, int charInc, int x, int y, int color, byte[] d )
	{
		// Held in an array so glyph can move the pen and the caller sees the new position.
		int[] pos = { x, y };
		for ( int i = 0; d != null && i < d.length; )
		{
			int b = d[ i ] & 0xFF;
			if ( b == 0xFF )
			{
				// store the bytes just drawn as a fragment
				if ( i + 2 < d.length )
				{
					int len = d[ i + 2 ] & 0xFF;
					byte[] frag = new byte[ len ];
					// The len bytes just before the 0xFF marker are stored as fragment id d[i +
					// 1]. A marker too close to the end of the data is stepped over without
					// storing.
					System.arraycopy( d, i - len, frag, 0, len );
					fragments[ d[ i + 1 ] & 0xFF ] = frag;
				}
				i += 3;
			}
			else if ( b == 0xFE )
			{
				byte[] frag = fragments[ d[ i + 1 ] & 0xFF ];
				i += 2;
				// A fragment use may carry its own position delta, in the same format as glyph
				// deltas, before its glyphs are drawn.
				if ( charInc == 0 && ( flAccel & 0x20 ) == 0 && i < d.length )
				{
					int delta = d[ i++ ] & 0xFF;
					if ( delta == 0x80 )
					{
						delta = signed16( ( d[ i ] & 0xFF ) | ( ( d[ i + 1 ] & 0xFF ) << 8 ) );
						i += 2;
					}
					pos[ ( flAccel & 0x04 ) != 0 ? 1 : 0 ] += delta;
				}
				// An unknown fragment id draws nothing.
				for ( int j = 0; frag != null && j < frag.length; )
					j = glyph( s, cacheId, flAccel, charInc, pos, color, frag, j );
			}
			else
				i = glyph( s, cacheId, flAccel, charInc, pos, color, d, i );
		}
	}

	// one glyph: cache index, then (unless monospaced) its delta position; returns the next offset
	private int glyph( DrawingSurface s, int cacheId, int flAccel, int charInc, int[] pos, int color, byte[] d, int i )
	{
		// The key is cacheId * 256 + index: cache 2, glyph 0x41 gives 577.
		CacheEntry e = cache().getGlyphEntry( cacheId * 256 + ( d[ i++ ] & 0xFF ) );
		int axis = ( flAccel & 0x04 ) != 0 ? 1 : 0; // SO_VERTICAL
		// Per-glyph deltas exist only when the text is not monospaced (charInc 0) and flAccel bit
		// 0x20 is clear.
		if ( charInc == 0 && ( flAccel & 0x20 ) == 0 && i < d.length )
		{
			int delta = d[ i++ ] & 0xFF;
			// 0x80 escapes to a 2-byte signed delta, low byte first: 0x80 0x2C 0x01 gives +300.
			// Any other byte is an unsigned delta of 0-255.
			if ( delta == 0x80 )
			{
				delta = signed16( ( d[ i ] & 0xFF ) | ( ( d[ i + 1 ] & 0xFF ) << 8 ) );
				i += 2;
			}
			pos[ axis ] += delta;
		}
		if ( e != null )
		{
			s.drawBitmapMask( 0, pos[ 0 ] + e.getX(), pos[ 1 ] + e.getY(), e.getWidth(), e.getHeight(), e.getData(), 0, color );
			// With flAccel bit 0x20, the pen advances by the glyph's width, or by its height when
			// the text is vertical.
			if ( ( flAccel & 0x20 ) != 0 )
				pos[ axis ] += axis == 0 ? e.getWidth() : e.getHeight();
		}
		if ( charInc != 0 )
			pos[ axis ] += charInc;
		return i;
	}

	// FastIndex (0x13) and FastGlyph (0x18): fDrawing = flAccel (low byte) and ulCharInc (high byte);
	// OpBottom == -32768 means OpTop holds flags for which opaque edges are taken from the Bk rectangle
	private void fastGlyph( DrawingSurface s, int type, int[] f )
	{
		int opLeft = f[ 9 ], opTop = f[ 10 ], opRight = f[ 11 ], opBottom = f[ 12 ], x = f[ 13 ], y = f[ 14 ];
		// Flag 0x04 takes the top edge from the Bk rectangle and 0x08 the left, 0x02 the right and
		// 0x01 the bottom. An unflagged top or bottom becomes 0, while left and right keep their
		// raw values.
		if ( opBottom == -32768 )
		{
			int flags = opTop;
			opTop = ( flags & 0x04 ) != 0 ? f[ 6 ] : 0;
			opLeft = ( flags & 0x08 ) != 0 ? f[ 5 ] : opLeft;
			opRight = ( flags & 0x02 ) != 0 ? f[ 7 ] : opRight;
			opBottom = ( flags & 0x01 ) != 0 ? f[ 8 ] : 0;
		}
		// A zero left or right edge, and an x or y of -32768, fall back to the Bk rectangle.
		if ( opLeft == 0 )
			opLeft = f[ 5 ];
		if ( opRight == 0 )
			opRight = f[ 7 ];
		if ( x == -32768 )
			x = f[ 5 ];
		if ( y == -32768 )
			y = f[ 6 ];
		if ( opRight > opLeft && opBottom > opTop )
			s.fillRect( opLeft, opTop, opRight - opLeft, opBottom - opTop, color( f[ 4 ] ) );
		byte[] d = variable[ type ];
		// fDrawing 0x0320 gives flAccel 0x20 and charInc 3.
		int flAccel = f[ 2 ] & 0xFF, charInc = f[ 2 ] >> 8;
		// FastIndex, and a FastGlyph without data, draw the glyph indices as GlyphIndex does.
		if ( type == 0x13 || d == null || d.length == 0 )
		{
			glyphs( s, f[ 1 ], flAccel, charInc, x, y, color( f[ 3 ] ), d );
			return;
		}
		// FastGlyph draws exactly one glyph, d[0]. When more bytes follow, they define that glyph,
		// which is cached under the index before drawing.
		int index = d[ 0 ] & 0xFF;
		if ( d.length > 1 )
		{
			// the glyph itself: x, y (signed), cx, cy (unsigned 2-byte encodings), then its bits
			PacketWriter p = new PacketWriter( d );
			p.setPosition( 1 );
			int gx = signedValue( p ), gy = signedValue( p ), cx = unsignedValue( p ), cy = unsignedValue( p );
			// Bits take (cx + 7) / 8 * cy bytes: a 10x12 glyph takes 2 * 12 = 24.
			cache().setGlyphEntry( f[ 1 ] * 256 + index, new CacheEntry( bytes( p, ( cx + 7 ) / 8 * cy ), gx, gy, cx, cy ) );
		}
		// flAccel 0x20 with charInc 0 draws the single index with no delta byte.
		glyphs( s, f[ 1 ], 0x20, 0, x, y, color( f[ 3 ] ), new byte[] { (byte) index } );
	}

	// 2-byte unsigned / signed encodings (TWO_BYTE_UNSIGNED_ENCODING, TWO_BYTE_SIGNED_ENCODING)
	private static int unsignedValue( PacketWriter p )
	{
		int v = p.readByte();
		// Bit 0x80 adds a second byte: 0x81 0x2C gives 300, while 0x05 gives 5.
		return ( v & 0x80 ) != 0 ? ( ( v & 0x7F ) << 8 ) | p.readByte() : v;
	}

	private static int signedValue( PacketWriter p )
	{
		int v = p.readByte(), m = v & 0x3F;
		if ( ( v & 0x80 ) != 0 )
			m = ( m << 8 ) | p.readByte();
		// Bit 0x40 is the sign and bit 0x80 adds a byte: 0x45 gives -5, and 0xC1 0x2C gives -300.
		return ( v & 0x40 ) != 0 ? -m : m;
	}

	// FOUR_BYTE_UNSIGNED_ENCODING: the top 2 bits give the count of extra bytes
	private static int unsignedValue4( PacketWriter p )
	{
		// 0x41 0x00 has one extra byte and gives 0x100 (256).
		int v = p.readByte(), n = v >> 6;
		v &= 0x3F;
		for ( int i = 0; i < n; i++ )
			v = ( v << 8 ) | p.readByte();
		return v;
	}

	private void secondary( PacketWriter data )
	{
		int length = signed16( data.readShort() ), extraFlags = data.readShort(), type = data.readByte();
		// The order ends at length + 7 bytes past this point. Every path jumps there at the end,
		// so unhandled or partly read orders are skipped whole.
		int next = data.getPosition() + length + 7;
		int bpp = processor.context.options.colorDepth;
		switch ( type )
		{
		case 0: // Cache Bitmap, revision 1, uncompressed
		case 2: // compressed
		{
			int cacheId = data.readByte();
			data.skip( 1 );
			int w = data.readByte(), h = data.readByte(), depth = data.readByte(), len = data.readShort();
			int index = data.readShort();
			// Unless extraFlags bit 0x400 is set, an 8-byte compression header comes first; it is
			// skipped and taken off the data length.
			if ( type == 2 && ( extraFlags & 0x400 ) == 0 )
			{
				data.skip( 8 );
				len -= 8;
			}
			cacheBitmap( data, cacheId, index, w, h, depth, len, type == 2 );
			break;
		}
		case 4: // Cache Bitmap, revision 2, compressed
		case 5: // uncompressed
		{
			// extraFlags bits 0-2 give the cache id and bits 3-6 the depth id. From bit 7 on: 0x01
			// height equals width, 0x02 a persistent key follows, 0x08 no compression header, 0x10
			// do not cache.
			int cacheId = extraFlags & 7, depthId = ( extraFlags >> 3 ) & 0x0F, flags = extraFlags >> 7;
			// Depth id 3 gives 8 bpp and 5 gives 24. Id 4 gives 15 or 16 following the session
			// depth, and any other id gives 32.
			int depth = depthId == 3 ? 8 : depthId == 4 ? ( bpp == 15 ? 15 : 16 ) : depthId == 5 ? 24 : 32;
			if ( ( flags & 0x02 ) != 0 )
				data.skip( 8 ); // persistent key
			int w = unsignedValue( data ), h = ( flags & 0x01 ) != 0 ? w : unsignedValue( data );
			int len = unsignedValue4( data ), index = unsignedValue( data );
			if ( ( flags & 0x10 ) != 0 )
				index = 0x7FFF; // not to be cached: the waiting-list slot
			if ( type == 4 && ( flags & 0x08 ) == 0 )
			{
				data.skip( 8 );
				len -= 8;
			}
			cacheBitmap( data, cacheId, index, w, h, depth, len, type == 4 );
			break;
		}
		case 1: // Cache Color Table
		{
			int index = data.readByte(), n = data.readShort();
			// Entries arrive as blue, green, red and a pad byte; the 8-bit colour model is stored
			// under the table's index.
			byte[] r = new byte[ n ], g = new byte[ n ], b = new byte[ n ];
			for ( int i = 0; i < n; i++ )
			{
				b[ i ] = (byte) data.readByte();
				g[ i ] = (byte) data.readByte();
				r[ i ] = (byte) data.readByte();
				data.skip( 1 );
			}
			cache().setPalette( index, new IndexColorModel( 8, n, r, g, b ) );
			break;
		}
		case 3: // Cache Glyph; revision 2 carries cGlyphs in the high byte of extraFlags
		{
			// A non-zero high byte in extraFlags is the glyph count, which selects revision 2 with
			// its compact encodings; revision 1 reads the cache id and count as bytes.
			boolean v2 = ( extraFlags >> 8 ) != 0;
			int cacheId = v2 ? extraFlags & 0x0F : data.readByte(), n = v2 ? extraFlags >> 8 : data.readByte();
			for ( int i = 0; i < n; i++ )
			{
				int index, x, y, cx, cy;
				if ( v2 )
				{
					index = data.readByte();
					x = signedValue( data );
					y = signedValue( data );
					cx = unsignedValue( data );
					cy = unsignedValue( data );
				}
				else
				{
					index = data.readShort();
					x = signed16( data.readShort() );
					y = signed16( data.readShort() );
					cx = data.readShort();
					cy = data.readShort();
				}
				int size = ( cx + 7 ) / 8 * cy;
				byte[] bits = bytes( data, size );
				// Glyph bits are padded to a multiple of 4 bytes: 10 bytes skip 2, 24 bytes skip
				// none.
				data.skip( ( ( size + 3 ) & ~3 ) - size );
				cache().setGlyphEntry( cacheId * 256 + index, new CacheEntry( bits, x, y, cx, cy ) );
			}
			break;
		}
		case 7: // Cache Brush: only monochrome 8x8 brushes are drawn
		{
			int index = data.readByte(), format = data.readByte();
			data.skip( 3 );
			int len = data.readByte();
			// Only a 1 bpp format with 8 bytes of data is stored, as a style-3 brush keyed by its
			// index. Any other brush is stepped over by the jump to the order's end.
			if ( format == 1 && len == 8 )
			{
				Brush b = new Brush();
				b.setStyle( 3 );
				b.setCacheIndex( index );
				b.setPattern( bytes( data, 8 ) );
				cache().storeBrush( b );
			}
			break;
		}
		default:
			System.out.println( "Unimplemented secondary order " + type );
		}
		data.setPosition( next );
	}

	private void cacheBitmap( PacketWriter data, int cacheId, int index, int w, int h, int depth, int len,
			boolean compressed )
	{
		// Decodes len bytes at the current position; palette depths use the canvas's colour model.
		// The cache is told the bytes per pixel, (depth + 7) / 8, so 15 bpp counts as 2.
		int[] px = Bitmap.decode( data.getData(), data.getPosition(), len, w, h, depth, compressed,
				surface().canvas.colorModel );
		cache().storeBitmap( cacheId, index, new Bitmap( px, w, h ), ( depth + 7 ) / 8 );
	}

	// alternate secondary orders; false when the rest of the update cannot be parsed
	private boolean alternateSecondary( PacketWriter data, int type )
	{
		DrawingSurface s = surface();
		switch ( type )
		{
		case 0x00: // Switch Surface: 0xFFFF is the primary screen
		{
			int id = data.readShort();
			// The first switch records the primary canvas and size, so a later switch to 0xFFFF,
			// or to an unknown offscreen id, restores them.
			if ( primary == null )
			{
				primary = s.canvas;
				primaryWidth = s.width;
				primaryHeight = s.height;
			}
			BufferedImage img = id == 0xFFFF ? null : cache().getOffscreenBitmap( id );
			if ( img == null )
			{
				s.canvas = primary;
				s.width = primaryWidth;
				s.height = primaryHeight;
			}
			else
			{
				// A fresh Canvas around the cached image, so drawing lands in the offscreen
				// bitmap; it shares the primary's colour model.
				Canvas c = new Canvas( img.getWidth(), img.getHeight(), 1 );
				c.bufferedImage = img;
				c.image = img;
				c.colorModel = primary.colorModel;
				s.canvas = c;
				s.width = img.getWidth();
				s.height = img.getHeight();
			}
			// Clipping is reset because the current bounds belong to the previous surface.
			s.resetClip();
			return true;
		}
		case 0x01: // Create Offscreen Bitmap, with an optional delete list
		{
			int flags = data.readShort(), cx = data.readShort(), cy = data.readShort();
			// The low 15 bits are the bitmap id. Flag 0x8000 means a delete list follows: a 2-byte
			// count, then 2 bytes per entry, all skipped.
			if ( ( flags & 0x8000 ) != 0 )
				data.skip( 2 * data.readShort() );
			cache().setOffscreenBitmap( flags & 0x7FFF, new BufferedImage( cx, cy, BufferedImage.TYPE_INT_RGB ) );
			return true;
		}
		case 0x0D: // Frame Marker
			// The frame marker's 4-byte action is skipped.
			data.skip( 4 );
			return true;
		default:
			System.out.println( "Unimplemented alternate secondary order " + type );
			return false;
		}
	}
}
