package prilavel.com;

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

}
