package prilavel.com;

/**
 * Glyph-code text to Unicode text (for SMS, e-mail and file export). Each glyph code becomes the
 * character ImageUtil.glyphChar gives it; codes 224 and 246 end a line; marks and codes that draw
 * no character are dropped. Text laid out right to left is stored in drawing order, first glyph
 * rightmost, so its left-to-right runs (Latin words and numbers) lie reversed in the bytes; with
 * rtl set those runs are turned back into reading order.
 */
final class TextConverter
{

    TextConverter()
    {
    }

    /** The Unicode text of the glyph codes; rtl tells that they were laid out right to left. */
    final String convert(byte[] glyphs, boolean rtl)
    {
        // Each glyph gives at most one character, so the capacity is never outgrown.
        StringBuffer text = new StringBuffer(glyphs.length);
        int i = 0;
        while (i < glyphs.length)
        {
            char ch = toChar(glyphs[i]);
            if (rtl && isLeftToRight(ch))
            {
                // The run reaches to its last left-to-right character before a line end or a
                // glyph without character (a Persian letter or mark); neutrals inside stay in it.
                int end = i;
                // The scan stops at a glyph with no character or a line end, so the reversed run
                // never holds one of those. Trailing neutrals stay outside the run and keep their
                // place.
                for (int j = i + 1; j < glyphs.length; j++)
                {
                    char next = toChar(glyphs[j]);
                    if (next == 0 || next == '\n')
                    {
                        break;
                    }
                    if (isLeftToRight(next))
                    {
                        end = j;
                    }
                }
                // This appends the run from its end back to i. Glyphs stored as "c b a" come out
                // as "a b c".
                for (int j = end; j >= i; j--)
                {
                    text.append(toChar(glyphs[j]));
                }
                i = end + 1;
            }
            else
            {
                // Character 0 marks a glyph that draws nothing, so it is dropped.
                if (ch != 0)
                {
                    text.append(ch);
                }
                i++;
            }
        }
        return text.toString();
    }

    private static char toChar(byte glyph)
    {
        // 246, the hard line break, ends a line like 224.
        return (glyph & 0xFF) == 246 ? '\n' : ImageUtil.glyphChar(glyph);
    }

    private static boolean isLeftToRight(char ch)
    {
        // Persian digits count as left to right because numbers read left to right inside
        // right-to-left text.
        return ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9'
            || ch >= '\u06F0' && ch <= '\u06F9';
    }
}
