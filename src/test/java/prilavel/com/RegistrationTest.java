/*
 * Runs the registration screen on a freshly wiped phone and checks which dialog each submit brings
 * up. The open helper turns the carousel to item 4 and picks SMS or the manual form. The submit
 * helper presses the left soft key, records dialogType while the dialog is up, then closes it. The
 * first test walks the manual form through several bad entries, exits, restarts and finds item 4
 * still asks for registration. The second test checks multi-tap editing after a delete. The third
 * sends the SMS to target/sms/outbox and feeds a reply through the inbox folder.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Items 4-9 behind the licence check, on the shipped resources: the registration screens run and refuse. */
public class RegistrationTest
{
	/** Item 4 from the main menu, then the registration screen's choice: 1 = SMS, 2 = the manual form. */
	private static RegistrationCanvas open( int choice )
	{
		// Turning the carousel does not run the item; Fire does, and without a licence it shows
		// the registration screen.
		Phone.select( 4 );
		Phone.key( Phone.FIRE );
		RegistrationCanvas reg = Phone.waitFor( RegistrationCanvas.class );
		assertEquals( 12, reg.code.length() );
		// Fixed pauses, because no flag of this screen is polled here.
		Phone.pause( 500 );
		for( int i = 1; i < choice; i++ )
		{
			Phone.key( Phone.DOWN );
		}
		Phone.key( Phone.FIRE );
		Phone.pause( 500 );
		// smd is 6 after the SMS choice and 5 after the manual form; choice 2 takes one Down.
		assertEquals( (byte) ( choice == 1 ? 6 : 5 ), Phone.field( reg, "smd" ) );
		return reg;
	}

	private static void keys( String digits )
	{
		for( int i = 0; i < digits.length(); i++ )
		{
			// The char widens to its code, so '2' is sent as 50, the key code of the 2 key.
			Phone.key( digits.charAt( i ) );
		}
	}

	/** Submits with the left soft key and returns the dialog shown (0 = none), then closes it. */
	private static Object submit( RegistrationCanvas reg )
	{
		Phone.key( Phone.LEFT_SOFT );
		Object type = waitDialog( reg, true );
		Phone.key( Phone.LEFT_SOFT );
		waitDialog( reg, false );
		return type;
	}

	private static Object waitDialog( RegistrationCanvas reg, boolean shown )
	{
		// Polls up to 100 × 50 ms; dialogType is returned even on timeout, so the caller's
		// assertion catches a missing dialog.
		for( int i = 0; i < 100 && !Boolean.valueOf( shown ).equals( Phone.field( reg, "dialogShown" ) ); i++ )
		{
			Phone.pause( 50 );
		}
		return Phone.field( reg, "dialogType" );
	}

	@Test
	public void manualFormRefusesEachBadFieldThenTheCheckRefusesAndItem4StaysLocked()
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		// The licence code is the prefix followed by seven digits.
		Config.licenseCode = book.managePass.getPrefix() + "1234567";
		RegistrationCanvas reg = open( 2 );
		// Key -8 deletes one character; after it the first submit gives dialog 1, and typing "2"
		// changes the result to dialog 2.
		Phone.key( -8 );
		assertEquals( (byte) 1, submit( reg ) );
		keys( "2" );
		assertEquals( (byte) 2, submit( reg ) );
		Phone.key( Phone.DOWN );
		keys( "55" );
		Phone.key( Phone.DOWN );
		keys( "08123456789" );
		assertEquals( (byte) 3, submit( reg ) );
		// Eleven deletes clear the eleven digits just typed before the next number goes in.
		for( int i = 0; i < 11; i++ )
		{
			Phone.key( -8 );
		}
		keys( "09123456789" );
		assertEquals( (byte) 2, submit( reg ) );
		assertEquals( "55", reg.userName );
		// Right soft returns to the menu and a second right soft exits; after a restart, item 4
		// still leads to registration.
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
		Phone.key( Phone.RIGHT_SOFT );
		Phone.startToMenu();
		Phone.select( 4 );
		Phone.key( Phone.FIRE );
		Phone.waitFor( RegistrationCanvas.class );
	}

	@Test
	public void aLetterPressedAgainAfterHashDeletedItIsTypedAnew()
	{
		Phone.wipe();
		Phone.startToMenu();
		RegistrationCanvas reg = open( 2 );
		// Ten deletes empty the field before typing.
		for( int i = 0; i < 10; i++ )
		{
			Phone.key( -8 );
		}
		keys( "2#2" ); // "a", '#' deletes it, '2' again within a second
		assertEquals( "a", ( (MultiTapEditor) Phone.field( reg, "form" ) ).getText( 0 ) );
	}

	@Test
	public void smsCarriesTheDeviceCodeAndTheReplyIsRefused() throws Exception
	{
		Phone.wipe();
		MBook book = Phone.startToMenu();
		Config.licenseCode = book.managePass.getPrefix() + "1234567";
		RegistrationCanvas reg = open( 1 );
		Phone.key( -8 );
		Phone.key( Phone.LEFT_SOFT );
		assertEquals( (byte) 1, waitDialog( reg, true ) );
		// Closing leaves dialogType at 0.
		Phone.key( Phone.RIGHT_SOFT ); // cancels with no reader started
		assertEquals( (byte) 0, waitDialog( reg, false ) );
		File outbox = new File( "target/sms/outbox" ), inbox = new File( "target/sms/inbox/" + Config.smsPort );
		// Both folders are emptied so that the outbox holds only this test's message.
		deleteFiles( outbox );
		deleteFiles( inbox );
		keys( "2" );
		Phone.key( Phone.LEFT_SOFT );
		assertEquals( (byte) 4, waitDialog( reg, true ) );
		String[] sent = outbox.list();
		assertEquals( 1, sent.length );
		String sms = new String( Files.readAllBytes( new File( outbox, sent[0] ).toPath() ), "UTF-8" );
		assertTrue( sms, sms.startsWith( "Address: sms://" + Config.smsNumber + ":" + Config.smsPort ) );
		assertTrue( sms, sms.contains( reg.code ) );
		inbox.mkdirs();
		// Written under a temporary name and then renamed, so the inbox only ever shows the reply
		// under its final name once it is complete.
		File part = new File( inbox, ".reply.tmp" );
		Files.write( part.toPath(), "SERIAL:4321, Reader".getBytes( "UTF-8" ) );
		part.renameTo( new File( inbox, "reply" ) );
		// Waits up to 5 s for the reply's serial to reach userName; the extra pause lets the
		// dialog that follows appear.
		for( int i = 0; i < 100 && !"4321".equals( reg.userName ); i++ )
		{
			Phone.pause( 50 );
		}
		Phone.pause( 200 );
		assertEquals( "4321", reg.userName );
		assertEquals( (byte) 2, Phone.field( reg, "dialogType" ) );
		Phone.key( Phone.LEFT_SOFT );
		waitDialog( reg, false );
		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
	}

	private static void deleteFiles( File folder )
	{
		// list() returns null when the folder does not exist, which the loop's condition allows
		// for.
		String[] names = folder.list();
		for( int i = 0; names != null && i < names.length; i++ )
		{
			new File( folder, names[i] ).delete();
		}
	}
}
