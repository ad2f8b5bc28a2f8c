package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The chapter list and the reader on the sample book, whose pages run from 1 to 6.
 */
public class ReaderTest
{
	/** Rows the chapter list shows now. */
	static int rows( ReaderCanvas list )
	{
		// pageData holds the shown list only once initPending falls; this waits up to 5 s.
		for( int i = 0; i < 100 && ( (Boolean) Phone.field( list, "initPending" ) ).booleanValue(); i++ )
		{
			Phone.pause( 50 );
		}
		return ( (byte[][]) Phone.field( list, "pageData" ) ).length;
	}

	/** Opens the chapter list and the given row (0-based) of its root list. */
	static ReaderCanvas openRow( int row )
	{
		ReaderCanvas list = Phone.open( 4, ReaderCanvas.class, "initPending" );
		// The sample book's root list has three rows.
		assertEquals( 3, rows( list ) );
		for( int i = 0; i < row; i++ )
		{
			Phone.key( Phone.DOWN );
		}
		Phone.key( Phone.FIRE );
		return list;
	}

	/** Row 1 of the root list is "Chapters 3 and 4". */
	static ReaderCanvas2 openChapterThree()
	{
		openRow( 1 );
		return Phone.waitFor( ReaderCanvas2.class, "busy" );
	}

	@Test
	public void chapterOpensAtItsFirstPageAndSubListOpensAndCloses()
	{
		ReaderCanvas list = openRow( 2 );
		// "Part two" is sub-list 1: "Chapter 5", "Chapter 6"
		assertEquals( 2, rows( list ) );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.FIRE );
		// Chapter 6 begins on page 6.
		assertEquals( 6, Phone.waitFor( ReaderCanvas2.class, "busy" ).getSelectedPage() );
		Phone.key( Phone.RIGHT_SOFT );
		// The right soft key backs out one level at a time: reader, sub-list, root list, then the
		// menu.
		assertEquals( 2, rows( Phone.waitFor( ReaderCanvas.class ) ) );
		Phone.key( Phone.RIGHT_SOFT );
		assertEquals( 3, rows( list ) );
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
	}

	@Test
	public void pagesTurnLinesScrollAndTheMenuOpens()
	{
		ReaderCanvas2 r = openChapterThree();
		PageLayout text = (PageLayout) Phone.field( r, "pageList" );
		assertEquals( 3, r.getSelectedPage() );
		// the page counter is drawn in the footer at the screen's bottom
		int w = Config.screenWidth, f = Config.footerHeight;
		Image img = Image.createImage( w, Config.screenHeight );
		r.paint( img.getGraphics() );
		int[] rgb = new int[w * f];
		// Only the footer's rows; any pixel that is not the background colour counts as the
		// counter's ink.
		img.getRGB( rgb, 0, w, 0, Config.screenHeight - f, w, f );
		boolean ink = false;
		for( int i = 0; i < rgb.length; i++ )
		{
			ink |= ( rgb[i] & 0xFFFFFF ) != Config.bgColor;
		}
		assertTrue( ink );
		// the sample book's pages 3 and 4 hold 1178 and 1202 glyphs
		Phone.key( Phone.RIGHT );
		assertEquals( 4, r.getSelectedPage() );
		assertEquals( 1202, text.getText().length );
		Phone.key( Phone.LEFT );
		assertEquals( 3, r.getSelectedPage() );
		assertEquals( 1178, text.getText().length );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.DOWN );
		// linesShown counts the lines scrolled from the page's top.
		assertEquals( 2, text.linesShown );
		Phone.key( Phone.UP );
		assertEquals( 1, text.linesShown );
		// the options menu opens with its nine rows (their labels are empty texts)
		Phone.key( Phone.FIRE );
		assertEquals( 9, ( (byte[][]) Phone.field( Phone.field( r, "optionMenu" ), "items" ) ).length );
	}

	/** Item 8 opens the go-to-page box first; a number past the last page is replaced by the last page. */
	@Test
	public void goToPageTakesValidNumbersAndClampsTooLargeOnes()
	{
		// Item 8 opens the reader with the go-to-page popup already up.
		ReaderCanvas2 r = Phone.open( 8, ReaderCanvas2.class, "busy" );
		assertTrue( ( (Boolean) Phone.field( r, "popupShown" ) ).booleanValue() );
		Phone.key( '5' );
		Phone.key( Phone.FIRE );
		assertEquals( 5, r.getSelectedPage() );
		Phone.key( '6' );
		Phone.key( '9' );
		// 69 is past the last page and becomes 6, the book's last.
		Phone.key( Phone.FIRE );
		assertEquals( 6, r.getSelectedPage() );
	}

	/** On a right-to-left book a letter goes before the trailing run of letters, so the rows are filtered from the whole list. */
	@Test
	public void letterPutBeforeTheTrailingRunFindsRowsTheOldTextMissed()
	{
		ReaderCanvas list = Phone.open( 4, ReaderCanvas.class, "initPending" );
		// Set after the list has opened, so only the typing runs right to left.
		Config.rtl = true;
		SearchTest.type( new int[][] { { '0', 1 }, { '6', 2 }, { '2', 1 } } ); // " n" shows no row; "a" goes before the "n"
		assertEquals( 2, rows( list ) ); // " an": "Chapters 1 and 2", "Chapters 3 and 4"
	}

	@Test
	public void itemFiveOpensThePageLeftLast()
	{
		openChapterThree();
		Phone.key( Phone.RIGHT );
		Phone.key( Phone.RIGHT_SOFT );
		// Waits for the list to be built again before leaving it.
		rows( Phone.waitFor( ReaderCanvas.class ) );
		Phone.key( Phone.RIGHT_SOFT );
		// The page the reader was left on, 4, is the one item 5 reopens.
		Phone.select( 5 ).onSelect();
		assertEquals( 4, Phone.waitFor( ReaderCanvas2.class, "busy" ).getSelectedPage() );
	}

	/** A page laid out again at the second text size wraps as a fresh copy of it does. */
	@Test
	public void aPageLaidOutAgainAtTheSecondSizeWrapsAsAFreshCopy()
	{
		PageLayout page = (PageLayout) Phone.field( openChapterThree(), "pageList" );
		ResourceReader pages = ( (MBook) org.microemu.MIDletBridge.getCurrentMIDlet() ).dataReader;
		// Laid out at size 0, then again at size 1; each layout writes its breaks into these
		// glyphs.
		byte[] text = pages.getPage( 3 );
		page.setText( text, 0, text.length );
		page.resetPageKeepHighlights();
		page.setFontSize( (byte) 1 );
		page.resetPageKeepHighlights();
		int lines = page.totalLines;
		short[] breaks = page.getBreakPositions();
		// A copy never laid out; its breaks at size 1 are the reference.
		byte[] fresh = pages.getPage( 3 );
		page.setText( fresh, 0, fresh.length );
		page.resetPageKeepHighlights();
		assertEquals( page.totalLines, lines );
		assertArrayEquals( page.getBreakPositions(), breaks );
	}
}
