package prilavel.com;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs MBook in MicroEmulator's headless phone, in this process, and hands it keys and taps. */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet as the phone does, with records kept in files, and returns it. */
	static MBook start()
	{
		Headless.main( new String[] { "--rms", "file", "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"prilavel.com.MBook", "--propertiesjad", "target/MBook.jad" } );
		waitFor( PageViewer.class );
		return (MBook) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet and keys through the splash pages to the main menu. */
	static MBook startToMenu()
	{
		MBook book = start();
		for( int i = 0; i < 20 && !( current() instanceof MainMenu ); i++ )
		{
			key( FIRE );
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
		for( int i = 0; i < 100 && !type.isInstance( current() ); i++ )
		{
			pause( 50 );
		}
		assertTrue( "expected " + type.getName() + " but was " + current(), type.isInstance( current() ) );
		return type.cast( current() );
	}

	static void key( int code )
	{
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed( code );
		da.keyReleased( code );
		pause( 30 );
	}

	static void tap( int x, int y )
	{
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.pointerPressed( x, y );
		da.pointerReleased( x, y );
		pause( 30 );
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
