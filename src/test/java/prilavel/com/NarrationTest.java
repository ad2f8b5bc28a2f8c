/*
 * Drives the reader's narration bar through the emulated phone, reading the reader's private state
 * by reflection after each key. Each test starts from a wiped phone and opens page 1 through the
 * chapter list. The first test marks page 2 as narrated in the store's flags, then checks that the
 * text ends above the bar only on narrated pages and that the bar's cells turn pages. The other
 * tests step the volume cell and check that pressing play brings up a popup that Fire closes,
 * after which the reader still scrolls.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NarrationTest
{
	/** Opens the reader at page 1, the narrated page, through the chapter list. */
	static ReaderCanvas2 openPageOne()
	{
		// Phone.open wipes records and settings first, so every test using this helper starts from
		// the same state; Fire opens the list's first row.
		Phone.open( 4, ReaderCanvas.class, "initPending" );
		Phone.key( Phone.FIRE );
		ReaderCanvas2 r = Phone.waitFor( ReaderCanvas2.class, "busy" );
		assertEquals( 1, r.getSelectedPage() );
		return r;
	}

	static boolean popupShown( ReaderCanvas2 r )
	{
		return ( (Boolean) Phone.field( r, "popupShown" ) ).booleanValue();
	}

	@Test
	public void barOnNarratedPagesOnlyAndItsPageCellsTurnThePage()
	{
		ReaderCanvas2 r = openPageOne();
		// a book narrating pages 1 and 2
		( (byte[]) Phone.field( Phone.field( r, "translationStore" ), "pageFlags" ) )[1] = 1;
		PageLayout text = (PageLayout) Phone.field( r, "pageList" );
		// Taken on page 1, so the final check on page 3 compares against the same body height.
		int body = ( (Integer) Phone.field( r, "bodyHeight" ) ).intValue();
		assertTrue( r.translated );
		assertTrue( r.extraHeight > 0 );
		// the text ends above the bar
		assertTrue( text.lineCount * text.lineHeight <= body - r.extraHeight );
		// From the play cell, two Rights reach the next-page cell and one Left reaches the
		// previous-page cell; focus stays put after a turn, so Right, Fire, Fire moves from page 1
		// to page 3.
		Phone.key( Phone.RIGHT );
		Phone.key( Phone.RIGHT );
		Phone.key( Phone.FIRE );
		assertEquals( 2, r.getSelectedPage() );
		assertTrue( r.translated );
		Phone.key( Phone.LEFT );
		Phone.key( Phone.FIRE );
		assertEquals( 1, r.getSelectedPage() );
		Phone.key( Phone.RIGHT );
		Phone.key( Phone.FIRE );
		Phone.key( Phone.FIRE );
		assertEquals( 3, r.getSelectedPage() );
		assertFalse( r.translated );
		// no bar: the text takes the whole body again
		assertEquals( body / text.lineHeight, text.lineCount );
	}

	@Test
	public void volumeCellStepsByTenWithinTheRange()
	{
		openPageOne();
		// Left moves from play to the volume cell and Fire opens it; eleven steps of ten cannot
		// pass 100, and ten steps down from 90 would reach -10, so the value is held at 0.
		Phone.key( Phone.LEFT );
		Phone.key( Phone.FIRE );
		for( int i = 0; i < 11; i++ )
		{
			Phone.key( Phone.RIGHT );
		}
		assertEquals( 100, Config.volume );
		Phone.key( Phone.LEFT );
		assertEquals( 90, Config.volume );
		for( int i = 0; i < 10; i++ )
		{
			Phone.key( Phone.LEFT );
		}
		assertEquals( 0, Config.volume );
	}

	@Test
	public void playWithoutAnAmrDecoderShowsTheErrorPopupAndTheReaderGoesOn()
	{
		ReaderCanvas2 r = openPageOne();
		ReviewHost bar = (ReviewHost) Phone.field( r, "translator" );
		// Fire on the play cell opens the error popup; a second Fire closes it without starting
		// playback.
		Phone.key( Phone.FIRE );
		assertTrue( popupShown( r ) );
		Phone.key( Phone.FIRE );
		assertFalse( popupShown( r ) );
		assertFalse( bar.isPlaying() );
		// the restart cell plays too; closing its popup must not start it again
		Phone.key( Phone.LEFT );
		Phone.key( Phone.LEFT );
		Phone.key( Phone.FIRE );
		assertTrue( popupShown( r ) );
		Phone.key( Phone.FIRE );
		assertFalse( popupShown( r ) );
		PageLayout text = (PageLayout) Phone.field( r, "pageList" );
		// Down still adds one shown line once the popup is closed.
		int line = text.linesShown;
		Phone.key( Phone.DOWN );
		assertEquals( line + 1, text.linesShown );
	}
}
