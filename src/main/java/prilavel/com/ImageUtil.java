package prilavel.com;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers of every screen (MBook.glfu): images and bytes from resources, byte/short/int
 * conversion, glyph-code widths and conversions, tiling and clipped drawing.
 */
public final class ImageUtil
{
	/** Glyph codes FIRST_GLYPH.. and the characters they draw; '\u0000' marks a code with no character. */
	static final int FIRST_GLYPH = 119;
	static final String GLYPH_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9!$*=\"&'()%#\u0000,-./\u0000:;[+]~?@\u0000\u0000\u0000_<>\u0000 \n";

	/** The character that glyph code c draws, or 0 when it draws none. */
	static char glyphChar( int c )
	{
		c &= 0xFF;
		return c >= FIRST_GLYPH && c < FIRST_GLYPH + GLYPH_CHARS.length() ? GLYPH_CHARS.charAt( c - FIRST_GLYPH ) : 0;
	}

	/** The glyph code that draws ch, or -1 when no glyph does. */
	static int glyphCode( char ch )
	{
		int i = ch == 0 ? -1 : GLYPH_CHARS.indexOf( ch );
		return i < 0 ? -1 : FIRST_GLYPH + i;
	}

	private final MBook book;

	public ImageUtil( MBook book )
	{
		this.book = book;
	}

	/** The image of a PNG resource (names have no extension), or null when it cannot be read. */
	public Image loadImage( String path )
	{
		try
		{
			return Image.createImage( path );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/** Cuts one image resource into count equal frames: stacked top to bottom when vertical, else side by side. */
	public Image[] loadImages( String path, int count, boolean vertical )
	{
		Image src = loadImage( path );
		Image[] frames = new Image[count];
		int w = vertical ? src.getWidth() : src.getWidth() / count;
		int h = vertical ? src.getHeight() / count : src.getHeight();
		for( int i = 0; i < count; i++ )
		{
			frames[i] = Image.createImage( src, vertical ? 0 : i * w, vertical ? i * h : 0, w, h, 0 );
		}
		return frames;
	}

	/** The whole content of a resource, or null when it is missing or cannot be read. */
	public byte[] readBytes( String path )
	{
		try
		{
			InputStream in = getClass().getResourceAsStream( path );
			if( in == null )
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while( (n = in.read( buf )) > 0 )
			{
				out.write( buf, 0, n );
			}
			in.close();
			return out.toByteArray();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/** Pixel width of the glyph codes text[start..end-1] in the title font; marks 233..240 take no width. */
	public short measureText( byte[] text, int start, int end )
	{
		int width = 0;
		for( int i = start; i < end; i++ )
		{
			int c = text[i] & 0xFF;
			if( c < 233 || c > 240 )
			{
				width += book.titleFont.charWidth( c );
			}
		}
		return (short)width;
	}

	/** The text drawn in the title font on a transparent image one line high (at least 1 px wide). */
	public Image renderTitle( String text )
	{
		TitleFont font = book.titleFont;
		byte[] codes = toBytes( text );
		int w = Math.max( 1, measureText( codes, 0, codes.length ) );
		int h = font.lineSpacing;
		Image img = Image.createImage( w, h );
		Graphics g = img.getGraphics();
		g.setColor( 0xFF00FF );
		g.fillRect( 0, 0, w, h );
		if( codes.length > 0 )
		{
			font.setGraphics( g );
			font.setSectionCount( 1 );
			font.clearMetrics();
			font.setText( codes, 0, codes.length );
			font.setLineWidth( w );
			font.setOrigin( 0, 0 );
			font.drawText();
		}
		int[] rgb = new int[w * h];
		img.getRGB( rgb, 0, w, 0, 0, w, h );
		for( int i = 0; i < rgb.length; i++ )
		{
			if( (rgb[i] & 0xFFFFFF) == 0xFF00FF )
			{
				rgb[i] = 0;
			}
		}
		return Image.createRGBImage( rgb, w, h, true );
	}

	/** Scrolls the reader's page (from its current layout) so that the line holding character index is at the top, as far as the text allows. */
	public void setPosition( int index )
	{
		PageLayout page = ReaderCanvas2.getPageList( book.review );
		while( page.getLineStart() > index && page.previousLine() )
		{
		}
		while( page.getLineStart() < index && page.nextLine() )
		{
		}
		if( page.getLineStart() > index )
		{
			page.previousLine();
		}
	}

	/** Big-endian int of b[0..3]. */
	public static int readInt( byte[] b )
	{
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	/** The short whose high byte is hi and low byte is lo. */
	public static short toShort( byte hi, byte lo )
	{
		return (short)(((hi & 0xFF) << 8) | (lo & 0xFF));
	}

	/** b read as 0..255. */
	public static int toUnsigned( byte b )
	{
		return b & 0xFF;
	}

	/** The glyph codes of the decimal digits of n (digits 171..180, '-' for a negative n). */
	public static byte[] numberToBytes( int n )
	{
		return toBytes( String.valueOf( n ) );
	}

	/** One glyph code per character of s; a character with no glyph becomes a space (223). */
	public static byte[] toBytes( String s )
	{
		byte[] codes = new byte[s.length()];
		for( int i = 0; i < codes.length; i++ )
		{
			int c = glyphCode( s.charAt( i ) );
			codes[i] = (byte)(c < 0 ? 223 : c);
		}
		return codes;
	}

	/** Repeats img over the w x h area at (x, y), inside the Graphics' current clip, which is then restored. */
	public static void tileImage( Graphics g, Image img, int w, int h, int x, int y )
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect( x, y, w, h );
		int iw = img.getWidth(), ih = img.getHeight();
		for( int ty = y; ty < y + h; ty += ih )
		{
			for( int tx = x; tx < x + w; tx += iw )
			{
				g.drawImage( img, tx, ty, Graphics.TOP | Graphics.LEFT );
			}
		}
		g.setClip( cx, cy, cw, ch );
	}

	/** Draws img with its top-left at (imgX, imgY), showing only the w x h rectangle at (clipX, clipY); the clip is then restored. */
	public static void drawClipped( Graphics g, Image img, int imgX, int imgY, int clipX, int clipY, int w, int h )
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect( clipX, clipY, w, h );
		g.drawImage( img, imgX, imgY, Graphics.TOP | Graphics.LEFT );
		g.setClip( cx, cy, cw, ch );
	}

	/** A mutable copy of img under a Sprite transform (5 = TRANS_ROT90); transforms 4..7 swap width and height. */
	public static Image rotate( Image img, int transform )
	{
		int w = img.getWidth(), h = img.getHeight();
		boolean swap = (transform & 4) != 0;
		Image out = Image.createImage( swap ? h : w, swap ? w : h );
		out.getGraphics().drawRegion( img, 0, 0, w, h, transform, 0, 0, Graphics.TOP | Graphics.LEFT );
		return out;
	}

	/**
	 * Works out the size-dependent settings from Config.screenWidth/screenHeight (the smaller side, so turning
	 * the phone keeps them): theme 0 below 240 px (small images), 1 from 240 px (big menu images), 2 from
	 * 320 px (also the "b" header, footer and bar images); the big title font (titleFontSize 1, densityMode 1)
	 * goes with the theme-2 header.
	 */
	public static void refresh()
	{
		int side = Math.min( Config.screenWidth, Config.screenHeight );
		Config.theme = side < 240 ? 0 : side < 320 ? 1 : 2;
		Config.titleFontSize = (byte)(Config.theme == 2 ? 1 : 0);
		Config.densityMode = Config.titleFontSize;
	}
}
