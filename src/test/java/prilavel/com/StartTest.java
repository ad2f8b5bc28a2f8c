package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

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
	public void exitStoresTheSettingsAndTheNextStartReadsThem()
	{
		Phone.wipe();
		Phone.startToMenu();
		Config.savedPage = 4;
		Phone.key( Phone.RIGHT_SOFT );
		Config.savedPage = 0;
		Phone.startToMenu();
		assertEquals( 4, Config.savedPage );
	}
}
