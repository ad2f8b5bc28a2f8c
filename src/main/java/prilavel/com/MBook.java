/*
 * Starts the application once and shows its first screen. startApp records this MIDlet in Config,
 * opens the display and adds the MIDlet name to the root path. It then loads the stored settings,
 * reads the settings resource through readSetting and fills Config from a binary resource. Last,
 * it builds a PageViewer with one numbered resource name and one transition mode per page and
 * makes it current. The public fields give other classes access to screens and helpers through
 * this object. finalexit saves reminder and highlight data, closes the pass store and stops sound
 * when the settings call for it, then destroys the MIDlet.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MBook extends MIDlet
{
	public PageLayout            pageLayout;           
	public DigitFont             numFont;
	public MainMenu              mainMenu;
    public PointerManager        pointerManager;
    public SoundPlayer           playSound;

	private Display       display;
	public  ImageUtil     glfu;
	public  TitleFont     titleFont;
	public  ScrollBar     scrollbar;   
	public  LoadingScreen loading;     
	public  ResourceReader dataReader; 
	public  ReaderCanvas2 review;      
	public  OptionMenu    selectOption;
	public  ReaderCanvas  category;    
	public  ShortIntPairList   remind;        
	public  HelpScreen    remindUI;    
	public  HighlightManager    highlight;   
	public  LoadListScreen loadlist;   
	public  PassManager   managePass;  
	public  MultiTapInput numKeypad;   
	public  VirtualKeypad virtualKeypad;

	/**
	 * Stays 0 unless readSetting finds its resource; with 0 the viewer gets empty page arrays.
	 */
	private int pageCount = 0;
	/**
	 * readSetting replaces only the first two entries, and only when the stored value is not -1.
	 */
	private int[] pageColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };

	public void startApp()
	{
		// A second call is the platform resuming after pauseApp: start-up already ran, and the
		// display keeps its screen.
		if( display != null )
		{
			return;
		}

		// Set first, before any helper below is constructed.
		Config.cfgOwner = this;

		display = Display.getDisplay( this );
		glfu = new ImageUtil( this );

		String appName = getAppProperty( "MIDlet-Name" );
		// The name becomes part of a path, so each slash becomes an underscore: a name "A/B" adds
		// "A_B" rather than another directory level.
		appName = appName.replace( '/', '_' );
		Config.cfgRootPath += appName;

		// The store is loaded and closed before readSetting runs, so anything readSetting puts
		// into Config is set after the store's values.
		SettingsStore st = new SettingsStore();
		st.loadSettings();
		st.closeStore();

		readSetting();

 		// Read the configuration from resources
		// Data is stored as raw binary: 1 boolean (1 byte) + 33 int values (4 bytes each), one of them unused
        try
        {
            // If the resource is absent, the stream wraps null and the first read throws, which
            // the catch below absorbs.
            DataInputStream dis = new DataInputStream( 
                this.getClass().getResourceAsStream( "/mth.mm/mth.sc" ) );
            
            Config.cfgFlag = dis.readBoolean();

            Config.cfgG = dis.readInt();
            Config.cfgE3 = dis.readInt();
            Config.cfgF2 = dis.readInt();
            Config.cfgSmallG = dis.readInt();

            Config.cfgH = dis.readInt();
            Config.cfgI = dis.readInt();
            Config.cfgFillColor = dis.readInt();
            Config.cfgTextColor = dis.readInt();
            Config.cfgBorderColor = dis.readInt();
            Config.cfgM = dis.readInt();
            Config.cfgN = dis.readInt();
            // Read and dropped so the fields after it stay aligned.
            dis.readInt();
            Config.cfgO = dis.readInt();
            Config.cfgP = dis.readInt();
            Config.cfgQ = dis.readInt();

            Config.cfgR = dis.readInt();
            Config.cfgS = dis.readInt();
            Config.cfgT = dis.readInt();
            Config.cfgU = dis.readInt();

            Config.cfgV = dis.readInt();
            Config.cfgW = dis.readInt();
            Config.cfgX = dis.readInt();
            Config.cfgY = dis.readInt();
            Config.cfgZ = dis.readInt();
            Config.cfgA = dis.readInt();

            Config.cfgB = dis.readInt();
            Config.cfgC = dis.readInt();
            Config.cfgD = dis.readInt();
            Config.cfgE = dis.readInt();
            Config.cfgF = dis.readInt();

            Config.cfgUpperH = dis.readInt();
            Config.cfgUpperI = dis.readInt();
            Config.cfgUpperJ = dis.readInt();

            dis.close();
        }
        catch( Exception e )
        {
            // On a failure, reading stops there: fields read so far keep their new values, and the
            // rest keep what they held.
            e.printStackTrace();
        }

        String[] pageNames = new String[pageCount];
        int[] transitionModes = new int[pageCount];

        Random rnd = new Random();

        if( pageCount != 0 )
        {
            for( int i = 0; i < pageCount; i++ )
            {
                // Names are numbered from 1, so page index 0 gets suffix 1.
                pageNames[i] = "/mth.sp/mth.sp" + String.valueOf( i + 1 );
                // nextInt() % 10 lies in -9..9, so the mode is 1..10; for example -23 gives -3,
                // then 3, then 4.
                transitionModes[i] = Math.abs( rnd.nextInt() % 10 ) + 1;
            }

            // The first page is shown at once (mode unset) instead of with a random transition.
            transitionModes[0] = PageViewer.MODE_UNSET;
        }

        PageViewer page = new PageViewer( this, pageNames, 10, 60, transitionModes );
        page.setColors( pageColors );
        display.setCurrent( page );

	}

	public void pauseApp()
	{

	}

	public void setCurrent( Canvas canvas )
	{
		display.setCurrent( canvas ); 
    } 

	public void destroyApp( boolean unconditional ) 
	{
		// Clearing display after notifyDestroyed makes the startApp guard treat any later call as
		// a first start.
		notifyDestroyed();
        display = null;
	}
	
	public void finalexit() 
	{
		SaveData();

		// The pass store is closed only when the pass flag was read as non-zero.
		if( Config.cfgPassFlag != 0 )
		{
			managePass.closeStore();
		}

		// Sound is stopped only when the play mode differs from the default one.
		if( Config.cfgPlayMode != Config.cfgDefaultPlayMode )
		{
			playSound.stop();
		}

		destroyApp( true );
	}

	public void SaveData()
	{
		// The four Config byte fields are filled from the remind list and the highlights before
		// saveSettings is called, and the store is closed after it.
		SettingsStore st = new SettingsStore();
		Config.cfgRemindKeys = remind.keysToBytes();
		Config.cfgRemindValues = remind.valuesToBytes();
		Config.cfgHighlightKeys = highlight.pagesToBytes();
		Config.cfgHighlightValues = highlight.rangesToBytes();
			
		st.saveSettings();
		st.closeStore();
	}

	/**
	 * Reads a sequence of 4-byte ints, each decoded by ImageUtil.readInt: page count, first and
	 * second page colour, play mode, key mode, remind flag, pass flag, then optionally a character
	 * count followed by one int per character. A missing resource returns at once with every
	 * default in place; an exception is printed and ends reading early.
	 */
	public void readSetting()
	{
		try
		{
			InputStream is = this.getClass().getResourceAsStream( "/mth.set" );
			
			if( is == null )
			{
				return;
			}
			
			byte[] ar = new byte[4];
			is.read( ar, 0, ar.length );
			
			pageCount = ImageUtil.readInt( ar );
			
			is.read( ar, 0, ar.length );
			int firstColor = ImageUtil.readInt( ar );
			
			// -1 keeps the default white.
			if( firstColor != -1 )
			{
				pageColors[0] = firstColor;
			}
			
			is.read( ar, 0, ar.length );
			
			int secondColor = ImageUtil.readInt( ar );
			
			if( secondColor != -1 )
			{
				pageColors[1] = secondColor;
			}

			is.read( ar, 0, ar.length );
			// Only the low 8 bits survive the byte cast, as for the three flags below.
			Config.cfgPlayMode = (byte)ImageUtil.readInt( ar );

			is.read( ar, 0, ar.length );
			Config.cfgKeyMode = (byte)ImageUtil.readInt( ar );

			is.read( ar, 0, ar.length );
			Config.cfgRemindFlag = (byte)ImageUtil.readInt( ar );
			
			is.read( ar, 0, ar.length );
			Config.cfgPassFlag = (byte)ImageUtil.readInt( ar );
			
			// The trailing text exists only when the remind flag is 1 or the pass flag is
			// non-zero; for a count of 3, three more ints are read and the low byte of each is
			// kept.
			if( Config.cfgRemindFlag == 1 || Config.cfgPassFlag != 0 )
			{
				is.read( ar, 0, ar.length );
				
				int keysCount = ImageUtil.readInt( ar );
				byte[] configBuffer = new byte[keysCount];
				
				for( int i = 0; i < keysCount; i++ )
				{
					is.read( ar, 0, ar.length );
					configBuffer[i] = (byte)ImageUtil.readInt( ar );
				}
				
				// The bytes are decoded with the platform's default character encoding.
				Config.cfgPassText = new String( configBuffer );
			}
			
			is.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	public Displayable getCurrentDisplay()
	{
	    return display.getCurrent();
	}
	
}
