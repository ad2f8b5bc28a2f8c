package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Bookmarks (reader key 4, main-menu item 6) and highlights (reader key 5, NoteScreen), kept across starts. */
public class BookmarkTest
{
	/** Main-menu item 5, reading on at the last page read (behind the licence check). */
	private static ReaderCanvas2 openReader( int page )
	{
		// The reader opened through item 5 starts at Config.savedPage, so this picks the page
		// without turning to it.
		Config.savedPage = (short) page;
		Phone.select( 5 ).onSelect();
		return Phone.waitFor( ReaderCanvas2.class, "busy" );
	}

	/**
	 * The first line the reader's page shows, the value a bookmark keeps beside its page.
	 */
	private static int lineStart( ReaderCanvas2 reader )
	{
		return ( (PageLayout) Phone.field( reader, "pageList" ) ).getLineStart();
	}

	/** Key 5: marks the 7 glyphs from the caret (the page's first word) in NoteScreen and confirms them as the page's highlight. */
	private static void highlight()
	{
		Phone.key( '5' );
		Phone.waitFor( NoteScreen.class, "needsInit" );
		Phone.key( Phone.FIRE );
		// One step right per glyph, so the highlight spans seven glyphs from the caret.
		for( int i = 0; i < 7; i++ )
		{
			Phone.key( Phone.RIGHT );
		}
		Phone.key( Phone.FIRE );
		Phone.key( Phone.LEFT_SOFT );
		Phone.waitFor( ReaderCanvas2.class, "busy" );
	}

	/** How many of the screen's columns show the highlight's colour. */
	private static int highlightedColumns( ReaderCanvas2 reader )
	{
		int w = Config.screenWidth, h = Config.screenHeight, n = 0;
		Image img = Image.createImage( w, h );
		reader.paint( img.getGraphics() );
		int[] rgb = new int[w * h];
		img.getRGB( rgb, 0, w, 0, 0, w, h );
		for( int x = 0; x < w; x++ )
		{
			boolean lit = false;
			for( int y = 0; y < h; y++ )
			{
				// The alpha byte is masked off: getRGB returns ARGB and highlightColor is compared
				// as plain RGB.
				lit |= ( rgb[y * w + x] & 0xFFFFFF ) == Config.highlightColor;
			}
			// A column counts once however many rows it lights, so the sum equals the highlight's
			// width only while it sits on one line.
			n += lit ? 1 : 0;
		}
		return n;
	}

	@Test
	public void bookmarksAreListedOpenedAtTheirLineAndDeleted()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		ReaderCanvas2 reader = openReader( 2 );
		// Three bookmarks: the top of page 2, the top of page 3, and page 3 three lines down.
		Phone.key( '4' );
		Phone.key( Phone.RIGHT );
		Phone.key( '4' );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.DOWN );
		int line = lineStart( reader );
		assertTrue( line > 0 );
		Phone.key( '4' );
		// Keys are pages in the order marked, a page repeated once for each bookmark on it.
		assertArrayEquals( new short[] { 2, 3, 3 }, book.remind.getKeys() );
		Phone.key( Phone.RIGHT_SOFT );

		// the third in the list: down twice
		Phone.select( 6 ).onSelect();
		Phone.waitFor( HelpScreen.class, "firstShow" );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.FIRE );
		Phone.waitFor( ReaderCanvas2.class, "busy" );
		assertEquals( 3, reader.getSelectedPage() );
		assertEquals( line, lineStart( reader ) );

		// back in the list, the left soft key deletes the one just opened
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( HelpScreen.class, "firstShow" );
		Phone.key( Phone.LEFT_SOFT );
		assertArrayEquals( new int[] { 0, 0 }, book.remind.getValues() );

		// with none left, the popup, and Fire leads back to the menu
		Phone.key( Phone.LEFT_SOFT );
		Phone.key( Phone.LEFT_SOFT );
		assertEquals( 0, book.remind.size() );
		Phone.key( Phone.FIRE );
		Phone.waitFor( MainMenu.class );
	}

	@Test
	public void aHighlightIsStoredForItsPageAndTheMenuRemovesIt()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		ReaderCanvas2 reader = openReader( 4 );
		highlight();
		// getRange gives the start and end of the page's highlight, and -1, -1 once it is removed.
		int[] range = book.highlight.getRange( (short) 4 );
		assertTrue( range[0] >= 0 && range[1] > range[0] );
		// the reader fills the marked glyphs, the end excluded, and no more
		PageLayout page = (PageLayout) Phone.field( reader, "pageList" );
		int width = 0;
		for( int i = range[0]; i < range[1]; i++ )
		{
			width += page.glyphWidth( page.getText()[i] );
		}
		// Equal only if the colour covers exactly the summed glyph widths; a wider fill or a glyph
		// too many changes the count.
		assertEquals( width, highlightedColumns( reader ) );
		// options menu, second entry: remove the highlight
		Phone.key( Phone.FIRE );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.FIRE );
		assertArrayEquals( new int[] { -1, -1 }, book.highlight.getRange( (short) 4 ) );
	}

	@Test
	public void noteScreensCaretWalksToTheEndOfALineWhereItsGlyphsAreDrawn()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		openReader( 1 );
		Phone.key( '5' );
		NoteScreen note = Phone.waitFor( NoteScreen.class, "needsInit" );
		PageLayout page = (PageLayout) Phone.field( note, "layout" );
		short[] ends = (short[]) Phone.field( note, "lineEnds" );
		int width = 0;
		// ends[0] is the first line's end; one right key per glyph walks the caret there.
		for( int i = 0; i < ends[0]; i++ )
		{
			Phone.key( Phone.RIGHT );
			width += page.glyphWidth( page.getText()[i] );
		}
		int textX = (Integer) Phone.field( note, "textX" );
		// The caret sits at the text's left edge plus the width of every glyph passed.
		assertEquals( textX + width, Phone.field( note, "cursorX" ) );
		// the next key is still handled: the caret goes on to line 2
		Phone.key( Phone.RIGHT );
		assertEquals( 2, Phone.field( note, "lineNumber" ) );
		// at the end of line 2, which the reader justifies, the page's last glyph ends at the caret
		for( int i = ends[0] + 1; i < ends[1]; i++ )
		{
			Phone.key( Phone.RIGHT );
		}
		int x = (Integer) Phone.field( note, "cursorX" ), y = (Integer) Phone.field( note, "cursorY" ), w = Config.screenWidth, ink = 0;
		int[] row = new int[w];
		for( int dy = 0; dy < page.lineHeight; dy++ )
		{
			// Scans each pixel row of the caret's line; ink ends one past the rightmost pixel
			// whose low byte is under 0x80.
			book.mainMenu.layoutImg.getRGB( row, 0, w, 0, y + dy, w, 1 );
			for( int i = 0; i < w; i++ )
			{
				ink = ( row[i] & 0xFF ) < 0x80 ? Math.max( ink, i + 1 ) : ink;
			}
		}
		// Justified spacing may leave the last glyph up to 3 pixels short of the caret, never past
		// it.
		assertTrue( "ink ends at " + ink + ", caret at " + x, ink <= x && ink > x - 4 );
		// on the last line with glyphs the caret stops after the text's last glyph
		for( int i = 0; i < ends.length && (Integer) Phone.field( note, "lineNumber" ) < ends.length; i++ )
		{
			Phone.key( Phone.DOWN );
		}
		// The last line runs from the glyph after the previous line's end up to the text's end.
		int start = ends[ends.length - 2] + 1, end = ends[ends.length - 1];
		// Stops as soon as the caret reaches the text's end, with end - start as the bound.
		for( int i = 0; i < end - start && start + (Integer) Phone.field( note, "lineOffset" ) < end; i++ )
		{
			Phone.key( Phone.RIGHT );
		}
		x = textX + page.measureText( page.getText(), start, end );
		assertEquals( x, Phone.field( note, "cursorX" ) );
		// A right key with no glyph left moves neither the caret nor the line.
		Phone.key( Phone.RIGHT );
		assertEquals( x, Phone.field( note, "cursorX" ) );
		assertEquals( ends.length, Phone.field( note, "lineNumber" ) );
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( ReaderCanvas2.class );
	}

	@Test
	public void bookmarksAndHighlightsAreThereAfterANewStart()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		openReader( 3 );
		// One line down, so the bookmark stores a non-zero line.
		Phone.key( Phone.DOWN );
		Phone.key( '4' );
		highlight();
		// Serialised before the exit, to compare byte for byte with what the next start loads.
		byte[] bookmarks = book.remind.keysToBytes(), lines = book.remind.valuesToBytes();
		byte[] pages = book.highlight.pagesToBytes(), ranges = book.highlight.rangesToBytes();
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
		// exit: MBook.finalexit saves
		Phone.key( Phone.RIGHT_SOFT );
		// Emptied so the new start can only find the marks in what the exit saved, not in this
		// run's Config.
		Config.cfgRemindKeys = Config.cfgRemindValues = Config.cfgHighlightKeys = Config.cfgHighlightValues = new byte[0];

		book = Phone.startToMenu();
		assertEquals( 1, book.remind.size() );
		assertEquals( 1, book.highlight.pageCount() );
		assertArrayEquals( bookmarks, book.remind.keysToBytes() );
		assertArrayEquals( lines, book.remind.valuesToBytes() );
		assertArrayEquals( pages, book.highlight.pagesToBytes() );
		assertArrayEquals( ranges, book.highlight.rangesToBytes() );
	}
}
