package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Full-text search: main-menu item 7 and the chapter list's left soft key. */
public class SearchTest
{
	/** "lantern" in En mode: each pair is a key and how often it is pressed; the letters come from different keys. */
	static final int[][] LANTERN = { { '5', 3 }, { '2', 1 }, { '6', 2 }, { '8', 1 }, { '3', 2 }, { '7', 3 }, { '6', 2 } };

	/** Switches to En with '#', types through the multi-tap keys and waits for CommitTask. */
	static void type( int[][] taps )
	{
		// '#' switches to En, so type always starts with it.
		Phone.key( '#' );
		for( int i = 0; i < taps.length; i++ )
			for( int j = 0; j < taps[i][1]; j++ )
				Phone.key( taps[i][0] );
		// Long enough for CommitTask to take the last letter and run.
		Phone.pause( 1500 );
	}

	static byte popup( BookCanvas s )
	{
		return ( (Byte) Phone.field( s, "popupType" ) ).byteValue();
	}

	/** Fire opens the action menu, Fire runs its first row; waits for the summary popup. */
	static int[][] search( BookCanvas s )
	{
		Phone.key( Phone.FIRE );
		Phone.key( Phone.FIRE );
		// 2 is the results summary and 3 the none-found popup; this waits up to 10 s.
		for( int i = 0; i < 200 && popup( s ) != 2 && popup( s ) != 3; i++ )
			Phone.pause( 50 );
		// One row per page found, holding that page.
		return (int[][]) Phone.field( s, "optionTable" );
	}

	@Test
	public void wordOnTwoPagesFindsThemAndOpensTheFirstHighlighted()
	{
		BookCanvas s = Phone.open( 7, BookCanvas.class, "initializing" );
		type( LANTERN );
		Phone.key( '9' ); // "lanternw"; CLEAR takes the last letter typed
		Phone.pause( 1500 );
		// Clears the 'w' after it was committed, leaving "lantern".
		Phone.key( -8 );
		assertArrayEquals( new int[][] { { 2 }, { 5 } }, search( s ) );
		assertEquals( 2, popup( s ) );
		Phone.key( Phone.FIRE ); // closes the summary
		Phone.key( Phone.FIRE ); // action menu; its first row is "open result"
		Phone.key( Phone.FIRE );
		ReaderCanvas2 reader = Phone.waitFor( ReaderCanvas2.class, "busy" );
		// The first result, page 2, is the one opened.
		assertEquals( (short) 2, Phone.field( reader, "selectedPage" ) );
		PageLayout page = (PageLayout) Phone.field( reader, "pageList" );
		assertEquals( (short) 0, Phone.field( page, "highlightCount" ) );
		// The match's start in the page text; the seven glyphs from there spell the word.
		int at = ( (int[][]) Phone.field( page, "highlights" ) )[0][0];
		byte[] text = page.getText();
		StringBuffer word = new StringBuffer();
		for( int i = at; i < at + 7; i++ )
			word.append( ImageUtil.glyphChar( text[i] & 0xFF ) );
		assertEquals( "lantern", word.toString() );
		Phone.key( Phone.RIGHT ); // next result
		Phone.pause( 500 );
		// Right turns to the next result's page.
		assertEquals( (short) 5, Phone.field( reader, "selectedPage" ) );
	}

	@Test
	public void absentWordFindsNoneAndShowsTheNonePopup()
	{
		BookCanvas s = Phone.open( 7, BookCanvas.class, "initializing" );
		type( new int[][] { { '9', 2 }, { '7', 2 } } ); // "xq"
		assertEquals( 0, search( s ).length );
		assertEquals( 3, popup( s ) );
	}

	@Test
	public void emptyQueryOffersNoSearchAndItsFirstRowPicksFa()
	{
		BookCanvas s = Phone.open( 7, BookCanvas.class, "initializing" );
		Phone.key( '#' ); // En
		Phone.key( Phone.FIRE );
		Phone.key( Phone.FIRE );
		Phone.pause( 500 );
		// Mode 2 after '#'; with no query, Fire ran no search: no repeat task and no popup.
		assertEquals( 2, ( (MultiTapInput) Phone.field( s, "keypad" ) ).getInputMode() );
		assertNull( Phone.field( s, "repeatTask" ) );
		assertEquals( 0, popup( s ) );
	}

	@Test
	public void chapterSearchLooksOnlyInItsPagesAndTypingReturnsToTheList()
	{
		ReaderCanvas list = Phone.open( 4, ReaderCanvas.class, "initPending" );
		Phone.key( Phone.LEFT_SOFT ); // on "Chapters 1 and 2" (pages 1..2)
		BookCanvas s = Phone.waitFor( BookCanvas.class, "initializing" );
		type( LANTERN );
		// Only page 2 is found: page 5 lies outside this row's pages.
		assertArrayEquals( new int[][] { { 2 } }, search( s ) );
		Phone.key( Phone.FIRE );
		// Fire closes the summary, and the right soft key goes back to the list.
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( ReaderCanvas.class, "initPending" );
		type( new int[][] { { '2', 1 }, { '6', 2 } } ); // "an": "Chapters 1 and 2", "Chapters 3 and 4"
		// Typing on the list filters its rows.
		assertEquals( 2, ReaderTest.rows( list ) );
	}
}
