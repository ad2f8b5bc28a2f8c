package prilavel.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PatternMatcher over glyph codes: marks skipped inside a match, long patterns, and repeated
 * finds.
 */
public class PatternMatcherTest
{
    @Test
    public void findsPatternAcrossMarksAndResumesAfterIt()
    {
        // space, 'a', mark, 'b', space, 'a', 'b'
        byte[] text = { (byte) 223, (byte) 145, (byte) 233, (byte) 146, (byte) 223, (byte) 145, (byte) 146 };
        PatternMatcher m = new PatternMatcher();
        m.setPattern( new byte[] { (byte) 145, (byte) 146 } );
        m.setText( text, 0, text.length );
        m.resetPosition();
        // Index of the match's first glyph; the mark at 2 lies inside it and does not break it.
        assertEquals( 1, m.find() );
        // The next find starts past the first match.
        assertEquals( 5, m.find() );
        assertEquals( -1, m.find() );
    }

    @Test
    public void findsAPatternLongerThan127BytesOnceAndThenNoMore()
    {
        // ten 'b', then 130 'a'; the pattern is the 130 'a'
        byte[] text = new byte[140], pattern = new byte[130];
        java.util.Arrays.fill( text, (byte) 146 );
        java.util.Arrays.fill( text, 10, 140, (byte) 145 );
        java.util.Arrays.fill( pattern, (byte) 145 );
        PatternMatcher m = new PatternMatcher();
        m.setPattern( pattern );
        m.setText( text, 0, text.length );
        m.resetPosition();
        // The only place 130 glyphs fit: from 10 up to the text's end.
        assertEquals( 10, m.find() );
        assertEquals( -1, m.find() );
        // one 'b' at the end: no match up to the text's end
        text[139] = (byte) 146;
        m.resetPosition();
        assertEquals( -1, m.find() );
    }
}
