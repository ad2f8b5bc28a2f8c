/*
 * Lets the user type into several boxed text cells with a phone keypad, cycling letters by
 * pressing a digit key repeatedly. Callers size it with setCellCount, then place each cell with
 * the 1-based setCell, before paint or handleKey use the cells. handleKey edits a working buffer
 * for the selected cell and copies it back into that cell's text; navigation keys change the
 * selected cell and reload the buffer from it. paint draws each enabled cell with as much of its
 * text as fits, measuring with the owner's ImageUtil and drawing with TitleFont, plus a caret
 * while listening and blinkVisible are both set.
 */
package prilavel.com;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap text input widget with several fixed-size cells
 * 
 */
public final class MultiTapEditor
{
    /**
     * One row per cell with six ints: x, y, width, height, maximum length, and 1 when only digits
     * are accepted. Rows are 0-based here, while setCell and the getCellX family take 1-based
     * numbers.
     */
    private int cells[][];
    /**
     * setCellCount sets every entry true; paint draws only enabled cells.
     */
    private boolean enabled[];
    private String texts[];
    /**
     * 0-based index of the cell that receives keys.
     */
    private int selected = 0;
    /**
     * Worked out once from the selected cell at the first paint, then reused for every cell's text
     * inset and for the caret bounds.
     */
    private int padding;
    /**
     * Ends of the caret line, refreshed whenever the selection or the selected cell's geometry
     * changes.
     */
    private int topY;
    private int bottomY;
    private Font font;
    private boolean blinkVisible = false;
    /**
     * Time of the last press that started or cycled a character, used for the 1000 ms repeat
     * window.
     */
    private long lastKeyTime;
    /**
     * Working text of the selected cell; edits go here and are then copied into texts[selected].
     */
    private String buffer = "";
    /**
     * First character of the key last pressed. A space means the next press starts a new
     * character, because no key row begins with a space.
     */
    private char lastChar = ' ';
    /**
     * Position in the pressed key's row to use on the next repeat press.
     */
    private int charIndex;
    /**
     * Start and length of the selected cell's visible slice from the latest paint, used to place
     * the caret.
     */
    private int selStart = 0;
    private int selLength = 0;
    private int textWidth;
    /**
     * True until the first paint computes padding and the caret bounds; nothing here sets it back.
     */
    private boolean needsLayout = true;

    private MBook owner;
    private boolean listening = false;
    private Canvas parent;

    /**
     * Row n holds the characters of digit key n. The first entry is typed on a fresh press, and
     * later presses within a second step through the rest and wrap around: key 2 gives a, b, c, 2,
     * a.
     */
    private char[][] keyChars = {{'0'},
                                   {'.','_','1','@'},
                                   {'a','b','c','2'},
                                   {'d','e','f','3'},
                                   {'g','h','i','4'},
                                   {'j','k','l','5'},
                                   {'m','n','o','6'},
                                   {'p','q','r','s','7'},
                                   {'t','u','v','8'},
                                   {'w','x','y','z','9'}};

    /**
     * Negative key code that handleKey treats as deleting the last character.
     */
    private static int CLEAR_KEY = -8;

    public MultiTapEditor( MBook book )
    {
        owner = book;
        font = Font.getDefaultFont();
    }

    public final void setCanvas( Canvas canvas )
    {
        parent = canvas;
    }

    /**
     * creates the given number of cells
     * @param newCells
     * @return  True if Created. False if not
     */
    public final boolean setCellCount( int newCells )
    {
        // A count of 0 or less leaves the current cells untouched; otherwise all cells are
        // replaced, with every text empty and every cell enabled.
        if( newCells > 0 )
        {
            cells = null;
            enabled = null;
            texts = null;
            
            texts = new String[newCells];
            
            for( int a = 0; a < newCells; a++ )
            {
                texts[a] = "";
            }
            
            cells = new int[newCells][ 6 ];
            enabled = new boolean[newCells];
            
            for( int a = 0; a < newCells; a++ )
            {
                enabled[a] = true;
            }
            
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * sets position, size and input limits of a cell (1-based)
     * @param column
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param maxLength
     * @param acceptDigits 1 if only digits are to be accepted
     */
    public final void setCell( int column, int posX, int posY, int width, int height, int maxLength,
        int acceptDigits )
    {
        // Converts the 1-based column to a row index, so column 1 is row 0.
        column--;
        cells[column][0] = posX;
        cells[column][1] = posY;

        cells[column][2] = width;
        cells[column][3] = height;

        cells[column][4] = maxLength;
        cells[column][5] = acceptDigits;

        // Keeps the caret bounds current when the selected cell moves; before the first paint,
        // padding is still 0.
        if( column == selected )
        {
            topY = cells[selected][1] + padding;
            bottomY = cells[selected][1] + cells[selected][3] - padding;
        }
    }
    
    /**
     * Draw on the canvas
     * @param g
     */
    public final void paint( Graphics g )
    {
        font = Font.getDefaultFont();
        g.setFont( font );
            
        if( needsLayout )
        {
            
            // Centres one line in the selected cell's height and rounds up for odd heights: height
            // 25 with line spacing 14 gives 11 / 2 = 5, then 6. All cells share this value.
            padding = ( cells[selected][3] - owner.titleFont.lineSpacing ) / 2;
            
            if( cells[selected][3] % 2 == 1 )
            {
                padding++;
            }
            
            textWidth = cells[selected][2] - 2 * padding;
            
            topY = cells[selected][1] + padding;
            bottomY = cells[selected][1] + cells[selected][3] - padding;
            
            needsLayout = false;
        }

        g.setFont( font );
        
        for( int n = 0; n < cells.length; n++ )
        {
            if( enabled[n] )
            {
                
                g.setStrokeStyle( Graphics.SOLID );
                g.setColor( Config.cfgFillColor );
                g.fillRect( cells[n][0], cells[n][1], cells[n][2], cells[n][3] );
                g.setColor( Config.cfgBorderColor );
                g.drawRect( cells[n][0], cells[n][1], cells[n][2], cells[n][3] );

                int start;
                int end = texts[n].length() ;
                start = 0;
                byte[] tailBytes;

                // The usable width is the cell width minus the shared padding on both sides.
                textWidth = cells[n][2] - 2 * padding;
                // Reversed, so a slice that runs to the end of the array is the start of the
                // original text.
                byte[] reversedBytes = encodeReversed( texts[n] );
                
                // find the first byte from which the tail still fits into the cell
                if( owner.glfu.measureText( reversedBytes, 0, reversedBytes.length ) > textWidth )
                {
                    for( int a = reversedBytes.length; a > 0; a-- )
                    {
                        short textWd = owner.glfu.measureText( reversedBytes, a - 1, 
                            reversedBytes.length );
                        if( textWd > textWidth )
                        {
                            start = a;
                            break;
                        }
                    }
                }
                else
                {
                    start = 0;
                }

                g.setColor( Config.cfgTextColor );
                // Assumes one byte per character, because end is a character count while
                // reversedBytes holds encoded bytes.
                tailBytes = new byte[end - start];
                
                // Copies that slice back in original order, so the cell shows the text's first end
                // - start characters: "abc" in the example above.
                for( int a = end - 1; a >= start; a-- )
                {
                    tailBytes[end - 1 - a] = reversedBytes[a]; 
                }
                
                owner.titleFont.setGraphics( g );
                owner.titleFont.setSectionCount( Font.STYLE_BOLD );
                owner.titleFont.setText( tailBytes, 0, tailBytes.length );
                owner.titleFont.setLineWidth( Config.screenWidth );
                
                int shift = 0;
                if( Config.cfgCursorMode == 0 )
                {
                    shift = 6;
                }
                
                
                // Right to left, the x is measured from the screen width as the font draws leftwards;
                // left to right, the text starts a padding in, as the caret counts. Cursor mode 0
                // raises the text by 6 pixels.
                owner.titleFont.setOrigin(Config.rtl ? (-(Config.screenWidth - cells[n][0])) + owner.glfu.measureText( reversedBytes, start, end ) : cells[n][0] + padding,
                        cells[n][1] - shift );
                
                owner.titleFont.drawText();
                
              
                // The selected cell's slice is kept for the caret drawn below.
                if( n == selected )
                {
                    selStart = start;
                    selLength = end - start;
                }
                
                // Each cell ends with the clip set to the whole screen, so later drawing is not
                // limited by an earlier clip.
                g.setClip( 0, 0 , Config.screenWidth, Config.screenHeight );
            }
        }

        if( listening )
        {
            // The caret follows at most selLength characters. With a 10-character buffer of which
            // 7 were shown, x is the cell's x plus padding plus the width of 7 bytes from selStart
            // in the reversed buffer.
            int caretLength;
            if( buffer.length() < selLength )
            {
                caretLength = buffer.length();
            }
            else
            {
                caretLength = selLength;
            }
                
            byte[] bufferBytes = encodeReversed( buffer );
            
            int caretPos = cells[selected][0] +
                owner.glfu.measureText( bufferBytes, selStart, 
                    selStart + caretLength ) + padding;
            
            // The caret is drawn only while blinkVisible is set, and that flag changes through
            // setBlinkVisible.
            if( blinkVisible )
            {
                g.setStrokeStyle( Graphics.SOLID );
                g.setColor( Config.cfgTextColor );
                g.drawLine( caretPos, topY, caretPos, bottomY );
            }
        }
    }

    /**
     * takes keypad press actions 
     * @param keyCode
     */
    public final void handleKey( int keyCode )
    {
        // Positive codes are characters: the method copies the buffer into the cell and returns,
        // leaving lastChar as it was except after '#'. Negative codes move the selection or
        // delete, and then end any multi-tap cycle.
        if( keyCode > 0 )
        { 
            if( keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 )
            {
                char justAdded;

                // Digits-only cells take the key code itself as the character, since
                // KEY_NUM0..KEY_NUM9 equal the codes of '0'..'9'. The digit is appended only below
                // the maximum length, with no cycling.
                if( cells[selected][5] == 1 )
                {
                    justAdded = (char)keyCode;

                    if( buffer.length() < cells[selected][4] )
                    {
                        buffer += justAdded;
                    }
                }
                else
                {
                    justAdded = keyChars[keyCode - Canvas.KEY_NUM0][0];

                    // The same key again: within 1000 ms the last character is replaced by the
                    // next one in the key's row; after that, a new character starts.
                    if( justAdded == lastChar )
                    {
                        long timeElapsed = System.currentTimeMillis() - lastKeyTime;

                        if( timeElapsed < 1000 )
                        {
                            justAdded = keyChars[keyCode - Canvas.KEY_NUM0][charIndex];

                            buffer = buffer.substring( 0, buffer.length() - 1 );

                            if( charIndex < keyChars[keyCode - Canvas.KEY_NUM0].length - 1 )
                            {
                                charIndex++;
                            }
                            else
                            {
                                charIndex = 0;
                            }
                        }
                        else
                        {
                            // A full buffer drops its last character so the new one takes its
                            // place.
                            if( buffer.length() == cells[selected][4] )
                            {
                                buffer = buffer.substring( 0, buffer.length() -1 );
                            }
                            
                            // charIndex 1 makes the next repeat give the row's second entry;
                            // single-entry rows such as key 0 stay at 0.
                            if( keyChars[keyCode - Canvas.KEY_NUM0].length == 1 )
                            {
                                charIndex = 0;
                            }
                            else
                            {
                                charIndex = 1;
                            }
                        }

                        lastKeyTime = System.currentTimeMillis();
                    }
                    else
                    {
                        // A different key on a full buffer adds nothing and returns before
                        // lastChar changes.
                        if( buffer.length() == cells[selected][4] )
                        {
                            texts[selected] = buffer;
                            return;
                        }
                        
                        lastChar = justAdded;
                        lastKeyTime = System.currentTimeMillis();

                        if( keyChars[keyCode - Canvas.KEY_NUM0].length == 1 )
                        {
                            charIndex = 0;
                        }
                        else
                        {
                            charIndex = 1;
                        }
                    }

                    if( buffer.length() < cells[selected][4] )
                    {
                        buffer += justAdded;
                    }
                }
            }
            else if( keyCode == '#' )
            {
                deleteLastChar();
                // The next press appends, as the character it would cycle may be gone.
                lastChar = ' ';
            }
            
            texts[selected] = buffer;
            return;
        }
        else if( keyCode == -2 || keyCode == -4 )
        {
            // Moving past the last cell wraps to the first, and the new cell's text becomes the
            // buffer.
            int upperLimit = cells.length - 1;

            if( selected < upperLimit )
            {
                selected++;
            }
            else
            {
                selected = 0;
            }

            buffer = texts[selected];
            topY           = cells[selected][1] + padding;
            bottomY        = cells[selected][1] + cells[selected][3] - padding;
        }
        else if( keyCode == -1 || keyCode == -3 )
        {
            // Moving before the first cell wraps to the last.
            int upperLimit = cells.length - 1;

            if( selected > 0 )
            {
                selected--;
            }
            else
            {
                selected = upperLimit;
            }

            buffer         = texts[selected];
            topY           = cells[selected][1] + padding;
            bottomY        = cells[selected][1] + cells[selected][3] - padding;
        }
        else if( keyCode == CLEAR_KEY )
        {
            // The delete key removes the buffer's last character and stores the result at once.
            deleteLastChar();
            texts[selected] = buffer;
        }

        // Reached only for negative codes, so after them the next digit press starts a new
        // character.
        lastChar = ' ';
    }

    /**
     * deletes character on selected cell
     */
    private void deleteLastChar()
    {
        // An empty buffer is left as it is; callers copy the buffer into texts themselves.
        int len = buffer.length();

        if( len > 0 )
        {
            buffer = buffer.substring( 0, len - 1 );
        }
    }

     /**
     *get the text written at column
     * @param column
     * @return  text written 
      */
    public final String getText( int column )
    {
        // Takes a 0-based index, unlike setCell; so does getMaxLength.
        return texts[column];
    }

    /**
     * get max length for cell column in columns
     * @param column
     * @return  max length
     */
    public final int getMaxLength( int column )
    {
        return cells[column][4];
    }

    /**
     * returns font height 
     * @return  font height
     */
    public final int getFontHeight()
    {
        return owner.titleFont.lineSpacing;
    }

    /**
     * returns selected 
     * @return  selected
     */
    public final int getSelected()
    {
        return selected;
    }

    /**
     * Sets seledted to nselect
     * @param nselect
     */
    public final void setSelected( int nselect )
    {
        // The index is 0-based and unchecked; the cell's text is loaded as the buffer and the
        // caret bounds move to the cell.
        selected = nselect;
        buffer         = texts[selected];
        topY           = cells[selected][1] + padding;
        bottomY        = cells[selected][1] + cells[selected][3] - padding;
    }

    private Timer timer;
    private TimerTask blinkTask;

    /**
     * starts blinking cursor
     */
    public final void startCursorBlink()
    {
        // Only one timer exists at a time, so a second call while running only sets listening. The
        // first tick comes after 500 ms, then one every 500 ms.
        listening = true;
        if (blinkTask == null)
        {
            timer = new Timer();
            blinkTask = new BlinkTask(this);
            timer.schedule( blinkTask, 500, 500 );
        }
    }

    /**
     * stops blinking cursor
     */
    public final void stopCursorBlink()
    {
        // Clearing listening hides the caret from the next paint on.
        listening = false;
        // The task and its timer thread end; the next start makes both anew.
        if (blinkTask != null)
        {
            blinkTask.cancel();
            timer.cancel();
        }
        blinkTask = null;
    }

    /**
     * sets the text of all cells
     * @param newText
     */
    public final void setAllTexts( String newText )
    {
        // Every cell and the buffer get the same string.
        for( int a = 0; a < texts.length; a++ )
        {
            texts[a] = newText;
        }

        buffer = newText;
    }

    /**
     * sets the text of one cell
     * @param value
     * @param column
     */
    public final void setText( String value, int column )
    {
        texts[column] = value;
        // Keeps the buffer in step when the edited cell is the selected one.
        if( column == selected )
        {
            buffer = value;
        }
    }

    /**
     * returns the width of the glyph for byte 0xB9
     * @return the width
     */
    public final int getCharWidth()
    {
        byte[] convertedChar = { (byte)0xB9 }; 
        return  owner.glfu.measureText( convertedChar, 0, convertedChar.length );
    }

     /**
     * returns used font
     * @return  font
     */
    public final Font getFont()
    {
        return font;
    }

    /**
     * Reverses the characters, then encodes them with ImageUtil.toBytes; an empty text gives an
     * empty array without encoding.
     */
    private byte[] encodeReversed( String text )
    {
        byte[] encoded;

        if( text.length() == 0 )
        {
            encoded = new byte[0];
            return encoded;
        }

        String reversedText = "";
        
        for( int i = text.length() - 1; i >= 0; i-- )
        {
            reversedText += text.charAt( i );
        }
        
        encoded = ImageUtil.toBytes( reversedText );
        
        return encoded;
    }
    
    public final int getCellX( int cell )
    {
        // cell is 1-based and must be 1 or more; a number past the last cell, or no cells yet,
        // gives 0. The three getters below follow the same rule.
        cell--;
        
        if( cells != null )
        {
            if( cell < cells.length )
            {
                return cells[ cell ][0];
            }
        }
        
        return 0;
    }
    
    public final int getCellY( int cell )
    {
        cell--;
        
        if( cells != null )
        {
            if( cell < cells.length )
            {
                return cells[ cell ][1];
            }
        }
        
        return 0;
        
    }
    
    public final int getCellWidth( int cell )
    {
        cell--;
        
        if( cells != null  )
        {
            if( cell < cells.length )
            {
                return cells[ cell ][2];
            }            
        }
        
        return 0;
        
    }
    
    public final int getCellHeight( int cell )
    {
        cell--;
        
        if( cells  != null )
        {
            if( cell < cells.length )
            {
                return cells[ cell ][3];
            }
        }
        
        return 0;
    }

    /**
     * Static accessors that take the editor as an argument give other classes in the package the
     * blink flag and the parent canvas; setBlinkVisible returns the value it set.
     */
    static boolean setBlinkVisible( MultiTapEditor editor, boolean value )
    {
        editor.blinkVisible = value;
        return value;
    }

    static boolean isBlinkVisible( MultiTapEditor editor )
    {
        return editor.blinkVisible;
    }

    static Canvas getCanvas( MultiTapEditor editor )
    {
        return editor.parent;
    }
}
