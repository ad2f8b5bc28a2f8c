/*
 * Drives the emulated phone from the reader into NoteScreen, marks a five-glyph passage and hands
 * it to one of three targets, then checks what each target left behind: an SMS file in
 * target/sms/outbox, a UTF-16LE text file under the emulator's file-system root, or a mail message
 * that a local MailServer writes to target/mail/outbox. Each test calls toReader before
 * selectAndHandOn, and the outbox folders are emptied first so that waitForOne can demand exactly
 * one file.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.mailstub.MailServer;

import com.sun.net.httpserver.HttpServer;

/** Sharing a passage from the reader: keys 7 (SMS), 8 (file) and 9 (e-mail) through NoteScreen. */
public class ShareTest
{
	/**
	 * Root of the emulator's file system; the file test puts its "others" entry directly under it.
	 */
	private static final File ROOT = new File( System.getProperty( "user.home" ), ".microemulator/filesystem/e" );

	/** A new phone, past the licence check, in the reader on page 1. */
	private static ReaderCanvas2 toReader()
	{
		ReaderCanvas2 reader = Phone.open( 8, ReaderCanvas2.class, "busy" );
		Phone.key( '1' ); // the go-to-page box that reading from the start opens
		Phone.key( Phone.FIRE );
		Phone.pause( 300 );
		return reader;
	}

	/** Opens NoteScreen with the key and marks the page's first five glyphs, "Chapt". */
	private static NoteScreen selectAndHandOn( int key )
	{
		Phone.key( key );
		NoteScreen note = Phone.waitFor( NoteScreen.class );
		Phone.pause( 500 );
		// FIRE starts the mark, five RIGHT presses stretch it over five glyphs, the second FIRE
		// closes it and the left soft key hands the passage on.
		Phone.key( Phone.FIRE );
		for( int i = 0; i < 5; i++ )
			Phone.key( Phone.RIGHT );
		Phone.key( Phone.FIRE );
		Phone.key( Phone.LEFT_SOFT );
		return note;
	}

	private static void clean( String folder )
	{
		File[] old = new File( folder ).listFiles();
		// listFiles gives null for a folder that does not exist yet, so the guard lets a first run
		// pass without deleting anything.
		for( int i = 0; old != null && i < old.length; i++ )
			old[i].delete();
	}

	private static byte[] waitForOne( String folder ) throws Exception
	{
		File[] files = null;
		// Polls at most 100 times, 50 ms apart (about 5 s), and stops at the first non-empty
		// listing.
		for( int i = 0; i < 100 && ( files == null || files.length == 0 ); i++ )
		{
			Phone.pause( 50 );
			files = new File( folder ).listFiles();
		}
		// A null listing counts as zero, so the assertion fails before files[0] could be reached.
		assertEquals( 1, files == null ? 0 : files.length );
		return Files.readAllBytes( files[0].toPath() );
	}

	@Test
	public void smsSendsThePassageToTheTypedNumberAndRefusesAnEmptyOne() throws Exception
	{
		clean( "target/sms/outbox" );
		toReader();
		selectAndHandOn( '7' );
		SearchScreen sms = Phone.waitFor( SearchScreen.class );
		Phone.pause( 500 );
		Phone.key( Phone.LEFT_SOFT ); // no number yet: refused
		assertEquals( (byte) 2, Phone.field( sms, "dialogType" ) );
		Phone.key( Phone.LEFT_SOFT );
		Phone.key( '0' );
		Phone.key( '9' );
		Phone.key( '1' );
		Phone.key( Phone.LEFT_SOFT ); // asks to confirm one part
		assertEquals( (byte) 1, Phone.field( sms, "dialogType" ) );
		Phone.key( Phone.LEFT_SOFT );
		byte[] message = waitForOne( "target/sms/outbox" );
		// The outbox file holds the header lines, an empty line, then the text in UTF-8.
		assertEquals( "Address: sms://091\nType: text\n\nChapt", new String( message, "UTF-8" ) );
	}

	@Test
	public void fileHoldsThePassageInUtf16leAndFailsWhereNoFolderCanBeMade() throws Exception
	{
		toReader();
		ROOT.mkdirs();
		File others = new File( ROOT, "others" );
		assertTrue( others.createNewFile() ); // a plain file where the folder should go
		NoteScreen note = selectAndHandOn( '8' );
		waitForOverlay( note );
		assertTrue( others.isFile() ); // nothing written
		Phone.key( Phone.FIRE ); // the failure overlay goes back to the reader
		Phone.waitFor( ReaderCanvas2.class );

		others.delete();
		note = selectAndHandOn( '8' );
		waitForOverlay( note );
		// Once "others" can be made, the storage path ends in it and the file lands in the
		// cfgRootPath folder below it.
		assertTrue( Config.storagePath.endsWith( "/e/others" ) );
		File folder = new File( others, Config.cfgRootPath );
		String[] names = folder.list();
		assertEquals( 1, names.length );
		assertTrue( names[0], names[0].matches( "Page1_\\d{8}-\\d{6}\\.txt" ) );
		// FF FE is the UTF-16LE byte-order mark; each letter of "Chapt" follows as its low byte,
		// then a zero.
		assertArrayEquals( new byte[] { (byte) 0xFF, (byte) 0xFE, 'C', 0, 'h', 0, 'a', 0, 'p', 0, 't', 0 },
				Files.readAllBytes( new File( folder, names[0] ).toPath() ) );
	}

	private static void waitForOverlay( NoteScreen note )
	{
		// Waits at most 40 × 50 ms (about 2 s) for the overlay flag.
		for( int i = 0; i < 40 && !( (Boolean) Phone.field( note, "overlayShown" ) ).booleanValue(); i++ )
			Phone.pause( 50 );
		assertTrue( (Boolean) Phone.field( note, "overlayShown" ) );
	}

	@Test
	public void mailPostsAddressesAndPassageAndRefusesAnAddressWithoutAt() throws Exception
	{
		clean( "target/mail/outbox" );
		HttpServer server = null;
		// A BindException means the port is held; retries come every 500 ms, so the assertion
		// gives up after about 60 s.
		for( int i = 0; server == null; i++ )
		{
			try
			{
				server = MailServer.start( MailServer.DEFAULT_PORT, new File( "target/mail/outbox" ) );
			}
			catch( java.net.BindException busy ) // another run's server: wait for it
			{
				assertTrue( "port " + MailServer.DEFAULT_PORT + " stays taken", i < 120 );
				Phone.pause( 500 );
			}
		}
		try
		{
			toReader();
			selectAndHandOn( '9' );
			SendCanvas mail = Phone.waitFor( SendCanvas.class );
			Phone.pause( 500 );
			MultiTapEditor form = SendCanvas.getForm( mail );
			form.setText( "reader@example.org", 0 );
			form.setText( "friend.example.org", 1 );
			Phone.key( Phone.LEFT_SOFT ); // refused: the second address has no '@'
			assertTrue( (Boolean) Phone.field( mail, "validating" ) );
			Phone.pause( 4300 );
			assertFalse( (Boolean) Phone.field( mail, "validating" ) );
			form.setText( "friend@example.org", 1 );
			Phone.key( Phone.LEFT_SOFT );
			byte[] message = waitForOne( "target/mail/outbox" );
			byte[] head = "Script: emlLTR_text.php\ns: reader@example.org\nt: friend@example.org\n\n".getBytes( "UTF-8" );
			// The message is split at the header's length: the header is compared as UTF-8 text,
			// the remainder byte for byte with the glyph codes of "Chapt".
			byte[] passage = new byte[message.length - head.length];
			System.arraycopy( message, head.length, passage, 0, passage.length );
			assertEquals( new String( head, "UTF-8" ), new String( message, 0, head.length, "UTF-8" ) );
			assertArrayEquals( ImageUtil.toBytes( "Chapt" ), passage );
			for( int i = 0; i < 40 && !( (Boolean) Phone.field( mail, "retrying" ) ).booleanValue(); i++ )
				Phone.pause( 50 );
			assertTrue( (Boolean) Phone.field( mail, "retrying" ) );
			assertEquals( (byte) 2, Phone.field( mail, "mode" ) ); // the "sent" alert
			Phone.pause( 4300 );
			Phone.key( Phone.RIGHT_SOFT ); // keys work again: back to the reader
			Phone.waitFor( ReaderCanvas2.class );
		}
		finally
		{
			// Stopping in finally frees the port for the next run's bind loop.
			server.stop( 0 );
		}
	}
}
