package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Bookmarks (reader key 4, main-menu item 6) and highlights (reader key 5, NoteScreen), kept across starts. */
public class BookmarkTest
{
	/** A new phone; the lists an earlier start in this JVM left in Config would be its first record. */
	private static MBook newPhone()
	{
		Phone.wipe();
		Config.cfgRemindKeys = Config.cfgRemindValues = Config.cfgHighlightKeys = Config.cfgHighlightValues = new byte[0];
		return startToMenu();
	}

	// Phone.startToMenu and Phone.select, each key waited for: under load their next key can come
	// before the last one is handled (a Fire meant for the splash reaches the menu; the carousel overshoots).
	private static MBook startToMenu()
	{
		MBook book = Phone.start();
		for( int i = 0; i < 40 && !( Phone.current() instanceof MainMenu ); i++ )
		{
			key( Phone.FIRE );
			Phone.pause( 100 );
		}
		return book;
	}

	/** Turns the carousel to item and opens it as checkLicense does once registered. */
	private static void select( int item )
	{
		MainMenu menu = Phone.waitFor( MainMenu.class );
		for( int i = 0; i < 9 && ( (Byte) Phone.field( menu, "startItemIndex" ) ).byteValue() != item; i++ )
		{
			key( Phone.RIGHT );
			for( int j = 0; j < 40 && ( (Boolean) Phone.field( menu, "scrolling" ) ).booleanValue(); j++ )
			{
				Phone.pause( 50 );
			}
		}
		menu.onSelect();
		settle();
	}

	private static void key( int code )
	{
		Phone.key( code );
		settle();
	}

	/** Waits until the phone has handled the keys given and the screen they lead to has built itself. */
	private static void settle()
	{
		final boolean[] done = { false };
		Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).callSerially( new Runnable()
		{
			public void run()
			{
				done[0] = true;
			}
		} );
		for( int i = 0; i < 200 && !done[0]; i++ )
		{
			Phone.pause( 20 );
		}
		Object s = Phone.current();
		String flag = s instanceof NoteScreen ? "needsInit" : s instanceof HelpScreen ? "firstShow" : s instanceof ReaderCanvas2 ? "busy" : null;
		for( int i = 0; i < 100 && flag != null && ( (Boolean) Phone.field( s, flag ) ).booleanValue(); i++ )
		{
			Phone.pause( 50 );
		}
	}

	/** Main-menu item 5, reading on at the last page read (behind the licence check). */
	private static ReaderCanvas2 openReader( int page )
	{
		Config.savedPage = (short) page;
		select( 5 );
		return Phone.waitFor( ReaderCanvas2.class );
	}

	private static int lineStart( ReaderCanvas2 reader )
	{
		return ( (PageLayout) Phone.field( reader, "pageList" ) ).getLineStart();
	}

	/** Key 5: marks the 6 characters from the caret in NoteScreen and confirms them as the page's highlight. */
	private static void highlight()
	{
		key( '5' );
		Phone.waitFor( NoteScreen.class );
		key( Phone.FIRE );
		for( int i = 0; i < 6; i++ )
		{
			key( Phone.RIGHT );
		}
		key( Phone.FIRE );
		key( Phone.LEFT_SOFT );
		Phone.waitFor( ReaderCanvas2.class );
	}

	@Test
	public void bookmarksAreListedOpenedAtTheirLineAndDeleted()
	{
		MBook book = newPhone();
		ReaderCanvas2 reader = openReader( 2 );
		key( '4' );
		key( Phone.RIGHT );
		key( '4' );
		key( Phone.DOWN );
		key( Phone.DOWN );
		key( Phone.DOWN );
		int line = lineStart( reader );
		assertTrue( line > 0 );
		key( '4' );
		assertArrayEquals( new short[] { 2, 3, 3 }, book.remind.getKeys() );
		key( Phone.RIGHT_SOFT );

		// the third in the list: down twice
		select( 6 );
		key( Phone.DOWN );
		key( Phone.DOWN );
		key( Phone.FIRE );
		Phone.waitFor( ReaderCanvas2.class );
		assertEquals( 3, reader.getSelectedPage() );
		assertEquals( line, lineStart( reader ) );

		// back in the list, the left soft key deletes the one just opened
		key( Phone.RIGHT_SOFT );
		Phone.waitFor( HelpScreen.class );
		key( Phone.LEFT_SOFT );
		assertArrayEquals( new int[] { 0, 0 }, book.remind.getValues() );

		// with none left, the popup, and Fire leads back to the menu
		key( Phone.LEFT_SOFT );
		key( Phone.LEFT_SOFT );
		assertEquals( 0, book.remind.size() );
		key( Phone.FIRE );
		Phone.waitFor( MainMenu.class );
	}

	@Test
	public void aHighlightIsStoredForItsPageAndTheMenuRemovesIt()
	{
		MBook book = newPhone();
		openReader( 4 );
		highlight();
		int[] range = book.highlight.getRange( (short) 4 );
		assertTrue( range[0] >= 0 && range[1] > range[0] );
		// options menu, second entry: remove the highlight
		key( Phone.FIRE );
		key( Phone.DOWN );
		key( Phone.FIRE );
		assertArrayEquals( new int[] { -1, -1 }, book.highlight.getRange( (short) 4 ) );
	}

	@Test
	public void bookmarksAndHighlightsAreThereAfterANewStart()
	{
		MBook book = newPhone();
		openReader( 3 );
		key( Phone.DOWN );
		key( '4' );
		highlight();
		byte[] bookmarks = book.remind.keysToBytes(), lines = book.remind.valuesToBytes();
		byte[] pages = book.highlight.pagesToBytes(), ranges = book.highlight.rangesToBytes();
		key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
		// exit: MBook.finalexit saves
		key( Phone.RIGHT_SOFT );
		Config.cfgRemindKeys = Config.cfgRemindValues = Config.cfgHighlightKeys = Config.cfgHighlightValues = new byte[0];

		book = startToMenu();
		assertEquals( 1, book.remind.size() );
		assertEquals( 1, book.highlight.pageCount() );
		assertArrayEquals( bookmarks, book.remind.keysToBytes() );
		assertArrayEquals( lines, book.remind.valuesToBytes() );
		assertArrayEquals( pages, book.highlight.pagesToBytes() );
		assertArrayEquals( ranges, book.highlight.rangesToBytes() );
	}
}
