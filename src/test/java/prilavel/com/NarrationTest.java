package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NarrationTest
{
	/** Presses a key and waits until the phone's event queue has handled it. */
	static void key( int code )
	{
		Phone.key( code );
		final boolean[] done = { false };
		Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).callSerially( new Runnable()
		{
			public void run()
			{
				done[0] = true;
			}
		} );
		for( int i = 0; i < 100 && !done[0]; i++ )
		{
			Phone.pause( 30 );
		}
	}

	/** Opens the reader at page 1, the narrated page, through the chapter list. */
	static ReaderCanvas2 openPageOne()
	{
		Phone.wipe();
		Phone.startToMenu();
		Phone.pause( 500 );
		Phone.select( 4 ).onSelect();
		Phone.waitFor( ReaderCanvas.class );
		key( Phone.FIRE );
		ReaderCanvas2 r = Phone.waitFor( ReaderCanvas2.class );
		for( int i = 0; i < 100 && ( (Boolean) Phone.field( r, "busy" ) ).booleanValue(); i++ )
		{
			Phone.pause( 50 );
		}
		assertEquals( 1, r.getSelectedPage() );
		return r;
	}

	static boolean popupShown( ReaderCanvas2 r )
	{
		return ( (Boolean) Phone.field( r, "bRemindKey" ) ).booleanValue();
	}

	@Test
	public void barOnNarratedPagesOnlyAndItsPageCellsTurnThePage()
	{
		ReaderCanvas2 r = openPageOne();
		// a book narrating pages 1 and 2
		( (byte[]) Phone.field( Phone.field( r, "translationStore" ), "pageFlags" ) )[1] = 1;
		PageLayout text = (PageLayout) Phone.field( r, "pageList" );
		int body = ( (Integer) Phone.field( r, "bottomMenuY" ) ).intValue();
		assertTrue( r.translated );
		assertTrue( r.extraHeight > 0 );
		// the text ends above the bar
		assertTrue( text.lineCount * text.lineHeight <= body - r.extraHeight );
		key( Phone.RIGHT );
		key( Phone.RIGHT );
		key( Phone.FIRE );
		assertEquals( 2, r.getSelectedPage() );
		assertTrue( r.translated );
		key( Phone.LEFT );
		key( Phone.FIRE );
		assertEquals( 1, r.getSelectedPage() );
		key( Phone.RIGHT );
		key( Phone.FIRE );
		key( Phone.FIRE );
		assertEquals( 3, r.getSelectedPage() );
		assertFalse( r.translated );
		// no bar: the text takes the whole body again
		assertEquals( body / text.lineHeight, text.lineCount );
	}

	@Test
	public void volumeCellStepsByTenWithinTheRange()
	{
		openPageOne();
		key( Phone.LEFT );
		key( Phone.FIRE );
		for( int i = 0; i < 11; i++ )
		{
			key( Phone.RIGHT );
		}
		assertEquals( 100, Config.volume );
		key( Phone.LEFT );
		assertEquals( 90, Config.volume );
		for( int i = 0; i < 10; i++ )
		{
			key( Phone.LEFT );
		}
		assertEquals( 0, Config.volume );
	}

	@Test
	public void playWithoutAnAmrDecoderShowsTheErrorPopupAndTheReaderGoesOn()
	{
		ReaderCanvas2 r = openPageOne();
		ReviewHost bar = (ReviewHost) Phone.field( r, "translator" );
		key( Phone.FIRE );
		assertTrue( popupShown( r ) );
		key( Phone.FIRE );
		assertFalse( popupShown( r ) );
		assertFalse( bar.isPlaying() );
		// the restart cell plays too; closing its popup must not start it again
		key( Phone.LEFT );
		key( Phone.LEFT );
		key( Phone.FIRE );
		assertTrue( popupShown( r ) );
		key( Phone.FIRE );
		assertFalse( popupShown( r ) );
		PageLayout text = (PageLayout) Phone.field( r, "pageList" );
		int line = text.linesShown;
		key( Phone.DOWN );
		assertEquals( line + 1, text.linesShown );
	}
}
