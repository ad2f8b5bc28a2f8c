package prilavel.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Touch: PointerManager's taps, drags and footer thirds, and the on-screen keypad. */
public class TouchTest
{
	@Test
	public void tapOnTheBubbleOpensTheItemAndATapOnAnIconTurnsToItAndOpensIt()
	{
		Phone.wipe();
		Phone.startToMenu();
		MainMenu menu = Phone.select( 1 );
		// near the top left corner of the bubble, drawn centred 45 px down (theme 0)
		Phone.tap( ( Config.screenWidth - ( (Short) Phone.field( menu, "selectItemWidth" ) ).intValue() ) / 2 + 3, 48 );
		Phone.waitFor( contentActivity.class );
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
		// the strip lies on the footer with item 1 centred; the icon left of it is item 9
		int size = ( (Short) Phone.field( menu, "itemWidth" ) ).intValue();
		Phone.tap( ( Config.screenWidth - size ) / 2 - 4, Config.screenHeight - Config.footerHeight - size / 2 );
		Phone.waitFor( RegistrationCanvas.class ); // item 9 is behind the licence check
		assertEquals( (byte) 9, Phone.field( menu, "startItemIndex" ) );
	}

	@Test
	public void dragAcrossAQuarterOfTheReaderTurnsThePage()
	{
		ReaderCanvas2 reader = Phone.open( 5, ReaderCanvas2.class, "busy" );
		int page = reader.getSelectedPage(), w = Config.screenWidth, y = Config.screenHeight / 2;
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.pointerPressed( w / 4, y );
		da.pointerDragged( w / 2, y );
		da.pointerReleased( w / 2, y );
		Phone.settle();
		assertEquals( page + 1, reader.getSelectedPage() );
	}

	@Test
	public void tapOnAKeyOfTheSearchBarsKeypadTypesItsCharacter()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		Phone.select( 7 ).onSelect();
		BookCanvas search = Phone.waitFor( BookCanvas.class, "initializing" );
		Phone.tap( 3, 3 ); // the bar opens the keypad, Persian letters from the right
		Phone.tap( Config.screenWidth - 8, Config.screenHeight - Config.footerHeight - book.virtualKeypad.getHeight() + 8 );
		// its first key is glyph 7, the first letter of MultiTapInput's second key table
		assertEquals( "\u0007", Phone.field( search, "inputText" ).toString() );
	}

	@Test
	public void tapInTheFootersRightThirdGoesBack()
	{
		Phone.open( 4, ReaderCanvas.class, "initPending" );
		Phone.tap( Config.screenWidth - 5, Config.screenHeight - Config.footerHeight / 2 );
		Phone.waitFor( MainMenu.class );
	}
}
