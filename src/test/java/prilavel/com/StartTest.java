/*
 * Starts the app from a wiped phone to MainMenu and checks two things: a RIGHT key changes the
 * carousel's startItemIndex, and a pauseApp/startApp cycle through MicroEmulator's MIDletAccess
 * leaves MainMenu current and Config.cfgRootPath as it was.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void splashLeadsToMenuWhoseCarouselTurns()
	{
		Phone.wipe();
		Phone.startToMenu();
		MainMenu menu = Phone.waitFor( MainMenu.class );
		Object before = Phone.field( menu, "startItemIndex" );
		Phone.key( Phone.RIGHT );
		Phone.pause( 1000 );
		assertNotEquals( before, Phone.field( menu, "startItemIndex" ) );
	}

	@Test
	public void resumingAfterAPauseKeepsTheMenuAndTheRootPath() throws Exception
	{
		Phone.wipe();
		Phone.startToMenu();
		String root = Config.cfgRootPath;
		MIDletAccess app = MIDletBridge.getMIDletAccess();
		app.pauseApp();
		app.startApp();
		Phone.settle();
		assertEquals( root, Config.cfgRootPath );
		// The message names the screen actually current when the check fails.
		assertTrue( String.valueOf( Phone.current() ), Phone.current() instanceof MainMenu );
	}

}
