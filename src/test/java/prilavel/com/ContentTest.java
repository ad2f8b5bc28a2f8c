package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Main-menu item 1: the text it shows, checked against the raw entry in the resources.
 */
public class ContentTest
{
	/** Main-menu item 1 lays out entry 1 of /mth.da/2/1, scrolls it and goes back on the right soft key. */
	@Test
	public void itemOneShowsItsTextAndGoesBackToTheMenu() throws Exception
	{
		// readPageEntry's layout: u16 count, count u32 offsets (from the end of the table), data.
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/mth.da/2/1" ) );
		// The first two offsets bound entry 1; its length is the second minus the first.
		int count = in.readUnsignedShort(), start = in.readInt();
		byte[] expected = new byte[in.readInt() - start];
		// Skips the remaining offsets, then the data before entry 1: with 3 offsets and start 10,
		// 4 + 10 bytes.
		in.skip( ( count - 2 ) * 4L + start );
		in.readFully( expected );

		Phone.wipe();
		Phone.startToMenu();
		Phone.select( 1 );
		Phone.key( Phone.FIRE );
		contentActivity screen = Phone.waitFor( contentActivity.class, "needsInit" );
		byte[] shown = ( (PageLayout) Phone.field( screen, "layout" ) ).getText();
		// The layout rewrites glyphs in place, so the length stays the same.
		assertEquals( expected.length, shown.length );
		int lines = 0;
		for( int i = 0; i < shown.length; i++ )
		{
			// The layout writes its line breaks (224, 246) over spaces and breaks; every glyph stays.
			int e = expected[i] & 255, s = shown[i] & 255;
			assertTrue( "glyph " + i, e == s || gap( e ) && gap( s ) );
			lines += s == 224 || s == 246 ? 1 : 0;
		}

		// The text is longer than the screen: down scrolls it a line, up brings it back.
		PageLayout layout = (PageLayout) Phone.field( screen, "layout" );
		// More breaks than the screen has lines, so down has somewhere to scroll.
		assertTrue( lines > layout.lineCount );
		Phone.key( Phone.DOWN );
		assertTrue( layout.getLineStart() > 0 );
		Phone.key( Phone.UP );
		assertEquals( 0, layout.getLineStart() );

		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
	}

	/**
	 * Codes the layout may write over one another: 223 and the two line breaks.
	 */
	private static boolean gap( int code )
	{
		return code == 223 || code == 224 || code == 246;
	}
}
