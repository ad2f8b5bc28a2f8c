package prilavel.com;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs MBook in MicroEmulator's headless phone, in this process, and hands it keys and taps. */
final class Phone
{
	/**
	 * Negative codes for the non-character keys, as MIDP passes them; positive codes are
	 * characters such as '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet as the phone does, with records kept in files, and returns it. */
	static MBook start()
	{
		// Runs in this JVM; "--rms file" keeps the records on disk, where wipe removes them.
		Headless.main( new String[] { "--rms", "file", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"prilavel.com.MBook", "--propertiesjad", "target/MBook.jad" } );
		// PageViewer is the first screen shown; startToMenu keys past it.
		waitFor( PageViewer.class );
		return (MBook) MIDletBridge.getCurrentMIDlet();
	}

	/** Config's values as the class starts with them, before any run changed them. */
	private static final java.util.Map<java.lang.reflect.Field, Object> FIRST_CONFIG = new java.util.HashMap<>();
	/**
	 * Taken on Phone's first use, so a test must not change Config before calling Phone. Every
	 * Config field must be static and visible here, or get(null) fails and Phone can't load.
	 */
	static
	{
		try
		{
			for( java.lang.reflect.Field f : Config.class.getDeclaredFields() )
			{
				FIRST_CONFIG.put( f, f.get( null ) );
			}
		}
		catch( IllegalAccessException e )
		{
			throw new AssertionError( e );
		}
	}

	/** Forgets the record stores, files and settings of earlier runs, as on a new phone. */
	static void wipe()
	{
		try
		{
			for( java.util.Map.Entry<java.lang.reflect.Field, Object> e : FIRST_CONFIG.entrySet() )
			{
				// Field.set throws on a final field, so Config must have none for wipe to run.
				e.getKey().set( null, e.getValue() );
			}
		}
		catch( IllegalAccessException e )
		{
			throw new AssertionError( e );
		}
		// MicroEmulator keeps its record files under this folder in the user's home.
		deleteTree( new java.io.File( System.getProperty( "user.home" ), ".microemulator" ) );
	}

	private static void deleteTree( java.io.File f )
	{
		java.io.File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the walk at a leaf.
		for( int i = 0; children != null && i < children.length; i++ )
		{
			deleteTree( children[i] );
		}
		f.delete();
	}

	/** Starts the MIDlet and keys through the splash pages to the main menu. */
	static MBook startToMenu()
	{
		MBook book = start();
		// At most 20 keys, 150 ms apart (about 3 s), before waitFor checks.
		for( int i = 0; i < 20 && !( current() instanceof MainMenu ); i++ )
		{
			key( 48 ); // any key moves the splash on; the menu ignores this one
			pause( 150 );
		}
		waitFor( MainMenu.class );
		return book;
	}

	static Displayable current()
	{
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return da == null ? null : da.getCurrent();
	}

	static <T> T waitFor( Class<T> type )
	{
		// At most 100 polls of 50 ms, about 5 s; then the assertion names the screen actually
		// shown.
		for( int i = 0; i < 100 && !type.isInstance( current() ); i++ )
		{
			pause( 50 );
		}
		assertTrue( "expected " + type.getName() + " but was " + current(), type.isInstance( current() ) );
		return type.cast( current() );
	}

	/** Waits for the screen, then until its flag (set while its first paint builds it, or while busy) is down: keys are ignored before. */
	static <T> T waitFor( Class<T> type, String flag )
	{
		T screen = waitFor( type );
		// flag must be a boolean field declared by type itself; see field.
		for( int i = 0; i < 100 && ( (Boolean) field( screen, flag ) ).booleanValue(); i++ )
		{
			pause( 50 );
		}
		return screen;
	}

	/** Turns the main menu's carousel to item (1..9), as the user does with the right key. */
	static MainMenu select( int item )
	{
		MainMenu menu = waitFor( MainMenu.class );
		// At most nine turns, one per item; each waits up to 2 s for the carousel to stop before
		// the next key.
		for( int i = 0; i < 9 && ( (Byte) field( menu, "startItemIndex" ) ).byteValue() != item; i++ )
		{
			key( RIGHT );
			for( int j = 0; j < 40 && ( (Boolean) field( menu, "scrolling" ) ).booleanValue(); j++ )
			{
				pause( 50 );
			}
		}
		return menu;
	}

	/** A new phone at the main menu, item opened as checkLicense does once registered; waits as waitFor( type, flag ). */
	static <T> T open( int item, Class<T> type, String flag )
	{
		wipe();
		startToMenu();
		select( item ).onSelect();
		return waitFor( type, flag );
	}

	static void key( int code )
	{
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed( code );
		da.keyReleased( code );
		// Without this, the next key or assertion could race the screen's handling of this one.
		settle();
	}

	/** Waits until the phone has handled every event sent so far. */
	static void settle()
	{
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch( 1 );
		// callSerially runs after the events queued before it, so the latch falls once they are
		// handled.
		javax.microedition.lcdui.Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).callSerially( new Runnable()
		{
			public void run()
			{
				done.countDown();
			}
		} );
		try
		{
			// After 3 s it goes on without failing; the next assertion shows what was not handled.
			done.await( 3, java.util.concurrent.TimeUnit.SECONDS );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}

	static void tap( int x, int y )
	{
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.pointerPressed( x, y );
		da.pointerReleased( x, y );
		settle();
	}

	/** A field of the program's own, read as the screens read it. */
	static Object field( Object owner, String name )
	{
		try
		{
			// getDeclaredField sees only the object's own class, not its superclasses;
			// setAccessible reaches private fields.
			java.lang.reflect.Field f = owner.getClass().getDeclaredField( name );
			f.setAccessible( true );
			return f.get( owner );
		}
		catch( Exception e )
		{
			throw new AssertionError( e );
		}
	}

	static void pause( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
