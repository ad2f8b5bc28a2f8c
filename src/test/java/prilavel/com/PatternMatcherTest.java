package prilavel.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
        assertEquals( 1, m.find() );
        assertEquals( 5, m.find() );
        assertEquals( -1, m.find() );
    }
}
