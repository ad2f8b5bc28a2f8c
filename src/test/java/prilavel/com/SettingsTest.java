/*
 * Opens Settings from a wiped phone at main-menu item 9, changes entries with keys and checks
 * Config. openSettings returns the MBook, so tests can compare the shared page layout. exit leaves
 * through the right soft key twice, which ends the program and saves. The restart test then writes
 * other values into Config before starting again, so the values asserted can only come from what
 * was saved. Other tests check that cancelling the text-size page puts the old size and line
 * height back, that sound-off reaches Config, and that with the narrator off the sound entry opens
 * the volume bars.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Settings: main-menu item 9, the text-size page, music on/off and volume, kept across starts. */
public class SettingsTest
{
	static MBook openSettings()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		Phone.select( 9 ).onSelect();
		Phone.waitFor( SettingsCanvas.class, "firstPaint" );
		return book;
	}

	static void keys( int code, int times )
	{
		for( int i = 0; i < times; i++ )
			Phone.key( code );
	}

	/** Right soft key on Settings, then on the menu: the program exits and saves. */
	static void exit()
	{
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
		Phone.key( Phone.RIGHT_SOFT );
		// Nothing is left on screen to wait for after the exit, so a fixed pause gives the save
		// time to finish.
		Phone.pause( 300 );
	}

	@Test
	public void fontTypeAndSizesChosenAreThereAfterARestart()
	{
		openSettings();
		Phone.key( Phone.FIRE ); // entry 0: the two font types
		Phone.key( Phone.DOWN );
		Phone.key( Phone.FIRE );
		Phone.key( Phone.DOWN ); // entry 1: the 1..10 slider
		Phone.key( Phone.FIRE );
		// Right raises the slider by one before the right soft key closes it.
		Phone.key( Phone.RIGHT );
		Phone.key( Phone.RIGHT_SOFT );
		keys( Phone.DOWN, 2 ); // entry 2: the text-size page
		Phone.key( Phone.FIRE );
		Phone.waitFor( MenuCanvas.class, "firstPaint" );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.FIRE );
		Phone.waitFor( SettingsCanvas.class, "firstPaint" );
		exit();
		// For example, textSize is set to 3 here and reads 4 after the restart, which proves it
		// was loaded from the stored settings.
		Config.fontType = 0;
		Config.fontSize = 0;
		Config.textSize = 3;
		Phone.startToMenu();
		assertEquals( 1, Config.fontType );
		assertEquals( 1, Config.fontSize );
		assertEquals( 4, Config.textSize );
	}

	@Test
	public void cancelOnTheTextSizePagePutsTheOldSizeBack()
	{
		MBook book = openSettings();
		keys( Phone.DOWN, 2 );
		Phone.key( Phone.FIRE );
		Phone.waitFor( MenuCanvas.class, "firstPaint" );
		// Taken before Down changes the size; the preview lays out again at once, and cancelling
		// restores both the size and the line height.
		byte line = book.pageLayout.lineHeight;
		Phone.key( Phone.DOWN );
		assertEquals( 1, Config.fontSize );
		assertNotEquals( line, book.pageLayout.lineHeight ); // the preview uses the new size
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( SettingsCanvas.class );
		assertEquals( 0, Config.fontSize );
		assertEquals( line, book.pageLayout.lineHeight );
	}

	@Test
	public void soundOffIsStored()
	{
		openSettings();
		keys( Phone.DOWN, 3 ); // entry 3: sound on/off
		Phone.key( Phone.FIRE );
		Phone.key( Phone.DOWN );
		Phone.key( Phone.FIRE );
		assertFalse( Config.soundEnabled );
	}

	@Test
	public void musicWithNoSoundModeOpensTheVolumeBars()
	{
		Phone.wipe();
		Phone.startToMenu();
		// Set before Settings opens; Fire on entry 3 then gives mode 4, the volume bars, and one
		// Right sets the volume to 60.
		Config.translatorMode = Config.translatorOff;
		Phone.select( 9 ).onSelect();
		SettingsCanvas s = Phone.waitFor( SettingsCanvas.class, "firstPaint" );
		keys( Phone.DOWN, 3 );
		Phone.key( Phone.FIRE );
		assertEquals( 4, ( (Byte) Phone.field( s, "mode" ) ).byteValue() );
		Phone.key( Phone.RIGHT );
		assertEquals( 60, Config.volume );
	}
}
