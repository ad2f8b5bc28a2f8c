package prilavel.com;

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
}
