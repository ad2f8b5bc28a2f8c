package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ContentTest
{
	/** Main-menu item 1 lays out entry 1 of /mth.da/2/1, draws all its lines and goes back on the right soft key. */
	@Test
	public void itemOneShowsItsTextAndGoesBackToTheMenu() throws Exception
	{
		// readPageEntry's layout: u16 count, count u32 offsets (from the end of the table), data.
		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( "/mth.da/2/1" ) );
		int count = in.readUnsignedShort(), start = in.readInt();
		byte[] expected = new byte[in.readInt() - start];
		in.skip( ( count - 2 ) * 4L + start );
		in.readFully( expected );

		Phone.wipe();
		Phone.startToMenu();
		Phone.select( 1 );
		Phone.key( Phone.FIRE );
		contentActivity screen = Phone.waitFor( contentActivity.class );
		for( int i = 0; i < 100 && ( (Boolean) Phone.field( screen, "needsInit" ) ).booleanValue(); i++ )
		{
			Phone.pause( 50 );
		}
		byte[] shown = ( (PageLayout) Phone.field( screen, "layout" ) ).getText();
		assertEquals( expected.length, shown.length );
		int lines = 0;
		for( int i = 0; i < shown.length; i++ )
		{
			// The layout writes its line breaks (224, 246) over spaces and breaks; every glyph stays.
			int e = expected[i] & 255, s = shown[i] & 255;
			assertTrue( "glyph " + i, e == s || gap( e ) && gap( s ) );
			lines += s == 224 || s == 246 ? 1 : 0;
		}

		// Every line ends in a break, so as many bands of ink as breaks lie between header and footer.
		int w = Config.screenWidth, top = Config.headerHeight, h = Config.screenHeight - Config.footerHeight - top;
		Image img = Image.createImage( w, Config.screenHeight );
		screen.paint( img.getGraphics() );
		int[] rgb = new int[w * h];
		img.getRGB( rgb, 0, w, 0, top, w, h );
		int bands = 0;
		boolean before = false;
		for( int y = 0; y < h; y++ )
		{
			boolean ink = false;
			for( int x = 0; x < w; x++ )
			{
				ink |= ( rgb[y * w + x] & 0xFFFFFF ) != Config.bgColor;
			}
			bands += ink && !before ? 1 : 0;
			before = ink;
		}
		assertEquals( lines, bands );

		Phone.key( Phone.RIGHT_SOFT );
		Phone.waitFor( MainMenu.class );
	}

	private static boolean gap( int code )
	{
		return code == 223 || code == 224 || code == 246;
	}
}
