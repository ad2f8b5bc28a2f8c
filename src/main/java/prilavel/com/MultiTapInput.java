/*
 * Multi-tap text entry for a numeric keypad: each digit key maps to a row of byte character codes
 * in one of three tables, chosen by inputMode and tableIndex. In modes 0 and 2, pressing the same
 * key again cycles charIndex through the row, a different key first sends the pending character,
 * and a one-shot CommitTask is rescheduled one second after every press. Mode 1 sends a fixed
 * entry at once. setTarget must run before keys arrive, and paint draws the current key's row as a
 * strip of cells.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MultiTapInput
{
    /**
     * Rows are indexed by key digit 0 to 9, and negative bytes stand for codes 128 to 255, as
     * paint adds 256. This table is read when tableIndex is 0 in modes 1 and 2.
     */
    private final byte[][] charTableA;

    private final byte[][] charTableB;

    private final byte[][] charTableC;

    private MBook book;
    private TitleFont font;
    private Timer timer;
    private CursorTask cursorTask;
    private CommitTask commitTask;
    /**
     * Cast to BookCanvas when targetType is 3 and to ReaderCanvas when it is 4; any other type
     * makes sendKey and repaintTarget do nothing.
     */
    private Object target;
    private byte targetType;
    private boolean caretDirty;
    private boolean keyPending;
    private boolean caretVisible;
    /**
     * Holds 0, 1 or 2. setTarget starts it at 2, and '#' cycles it 0 to 1 to 2 and back to 0.
     */
    private byte inputMode;
    private byte tableIndex;
    /**
     * Key code of the pending key. 0x7fffffff marks none; it can never equal a digit key code, so
     * a comparison with a digit press always fails.
     */
    private int lastKey;
    private int charIndex;

    public MultiTapInput(MBook book)
    {
        this.charTableA = 
            new byte[][] { { -33, -75, -32 }, { -37, -48, -50, -41, -58, -57, -52, -74, -64, -59, -65, -43, -54, -51, -47, -63, -62, -61, -60, -56, -55, -46, -45, -44, -42 }, { 35, 38, 4, 42, -29, -73 }, { 0, -27, -25, 34, -31, 116, 115, -72 }, { 65, 67, 70, 74, -71 }, { 10, 59, 12, 61, 63, -70 }, { 7, 48, 52, 56, -69 }, { 23, 26, 28, 30, -68 }, { 93, 96, 100, 104, 108, 20, -67 }, { 78, 82, 85, 89, -66 } };
        
        // Used when tableIndex is 1, which comes from Config.cfgKeyMode in setTarget.
        this.charTableB = 
            new byte[][] { { -33, -75, -32 }, { -51, -54, -52, -43, -65, -59, -41, -48, -47, -50, -58, -57, -37, -74 }, { 7, 48, 52, 56, -73 }, { 0, -27, -25, 34, 35, 38, 4, 42, -72 }, { 78, 82, 85, 89, -71 }, { 65, 67, 70, 74, -70 }, { 10, 59, 12, 61, 63, -69 }, { 26, 30, 116, 115, -31, -29, -68 }, { 20, 23, 28, -67 }, { 93, 96, 100, 104, 108, -66 } };
        
        // Read by currentChar in mode 0, and by charCount and paint in any mode other than 2.
        this.charTableC = 
            new byte[][] { { -33, -85, -32 }, { -51, -53, -42, -65, -84, -41, -59, -52, -37, -58, -57, -48, -47, -60, -50, -61, -56, -63, -55, -46, -45, -44, -64, -62, -36, -35, -43 }, { -111, -110, -109, -83 }, { -108, -107, -106, -82 }, { -105, -104, -103, -81 }, { -102, -101, -100, -80 }, { -99, -98, -97, -79 }, { -96, -95, -94, -93, -78 }, { -92, -91, -90, -77 }, { -89, -88, -87, -86, -76 } };
        
        this.book = book;
        this.font = this.book.titleFont;
        this.timer = new Timer();
    }

    /**
     * Returns the row length for the key. Mode 2 picks table A or B by tableIndex, and any other
     * tableIndex gives 0. Every other mode uses table C; key 2 there has 4 entries.
     */
    private byte charCount(byte key)
    {
        byte count = 0;
        if (inputMode == 2)
        {
            switch (this.tableIndex)
            {
                case 0:
                    count = (byte) charTableA[key].length;
                    break;
                case 1:
                    count = (byte) charTableB[key].length;
                    break;
            }
        }
        else
        {
            count = (byte) charTableC[key].length;
        }
        return count;
    }
    
    /**
     * Passes lastKey, a key code rather than a character, to the target's insertChar with false.
     */
    private void sendKey()
    {
        switch (targetType)
        {
            case 3:
                ((BookCanvas) target).insertChar(lastKey, false);
                break;
            case 4:
                ((ReaderCanvas) target).insertChar(lastKey, false);
        }
    }

    private void repaintTarget()
    {
        switch (targetType)
        {
            case 3:
                (((BookCanvas) target)).repaint();
                break;
            case 4:
                (((ReaderCanvas) target)).repaint();
        }
    }

    /**
     * Flushes a pending character first, so it is sent before the mode switches. -1 cycles the
     * mode, 0 to 2 set it directly, and any other value keeps it. In every case charIndex and
     * lastKey are reset, so the next press starts fresh.
     */
    private void changeMode(byte mode)
    {
        if (keyPending)
        {
            sendKey();
            keyPending = false;
        }
        
        if (mode == -1)
        {
            // cycle through the three input modes
            switch (inputMode)
            {
                case 0:
                    inputMode = 1;
                    break;
                case 1:
                    inputMode = 2;
                    break;
                case 2:
                    inputMode = 0;
                    break;
            }
        }
        else if (mode == 0 || mode == 2 || mode == 1)
        {
            inputMode = mode;
        }
        
        charIndex = 0;
        lastKey = 0x7fffffff;
    }

    public final void stopCursor()
    {
        if (cursorTask != null)
        {
            cursorTask.cancel();
            cursorTask = null;
        }
    }

    public final void startCursor()
    {
        // Stopping first replaces any running task, so cursorTask is always null at the check
        // below. The first tick comes after 500 ms, then one every 500 ms.
        stopCursor();
        if (cursorTask == null)
        {
            cursorTask = new CursorTask(this);
            timer.schedule(cursorTask, 500L, 500L);
        }
    }

    public final void stopCommit()
    {
        if (commitTask != null)
        {
            commitTask.cancel();
            commitTask = null;
        }
    }

    public final void onKey(int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_POUND: // '#'
                changeMode((byte) -1);
                break;
            default:
                // Subtracting KEY_NUM0 turns digit keys into 0 to 9, and only that range is
                // handled; '*' (42), for example, gives -6 and is ignored.
                byte keyIndex = (byte) (keyCode - Canvas.KEY_NUM0);
                if (keyIndex >= 0 && keyIndex <= 9)
                {
                    stopCursor();
                    book.selectOption.clearSelection();
                    if (inputMode == 2
                        || inputMode == 0)
                    {
                        if (keyPending)
                        {
                            // The same key pressed while a character is pending steps to the next
                            // entry, wrapping to 0 after the last: with 4 entries, charIndex 3
                            // goes to 0.
                            if (lastKey == keyCode)
                            {
                                byte count = charCount(keyIndex);
                                charIndex = charIndex < count - 1
                                    ? charIndex + 1 : 0;
                            }
                            else
                            {
                                sendKey();
                                charIndex = 0;
                                lastKey = keyCode;
                            }
                        }
                        else
                        {
                            charIndex = 0;
                            lastKey = keyCode;
                        }
                        // Restarting the one-shot timer on each press means the commit fires one
                        // second after the last press, not the first.
                        stopCommit();
                        if (commitTask == null)
                        {
                            commitTask = new CommitTask(this);
                            timer.schedule(commitTask, 1000L);
                        }
                        keyPending = true;
                    }
                    else if (inputMode == 1)
                    {
                        // Mode 1 sends one fixed entry at once, with no timer. Table A uses entry
                        // 1 for key 0, entry 7 for key 1 and the last entry otherwise. Table B
                        // uses entry 1 for key 0 and the last entry otherwise. Key 4 in table A
                        // has 5 entries, so entry 4 is used.
                        switch (tableIndex)
                        {
                            case 0:
                                if (keyIndex == 0)
                                	charIndex = 1;
                                else if (keyIndex == 1)
                                {
                                	charIndex = 7;
                                }
                                else
                                {
                                	charIndex = this.charTableA[keyIndex].length - 1;
                                }
                                break;
                            case 1:
                                if (keyIndex == 0)
                                {
                                	charIndex = 1;
                                }
                                else
                                {
                                	charIndex = this.charTableB[keyIndex].length - 1;
                                }
                        }
                        // sendKey reads lastKey, so it must hold this key first. Both are reset
                        // afterwards, so nothing stays pending.
                        lastKey = keyCode;
                        sendKey();
                        charIndex = 0;
                        lastKey = 0x7fffffff;
                    }
                    repaintTarget();
                }
                break;
        }
    }

    public final void paint(Graphics g)
    {
        // paint needs lastKey to be a digit key code, since its offset from KEY_NUM0 indexes the
        // tables directly.
        byte keyIndex = (byte) (lastKey - Canvas.KEY_NUM0);
        byte count = charCount(keyIndex);
        // sample glyph used to size a cell
        byte sample[] =
        {
            70
        };
        byte cellWidth = (byte) (book.glfu.measureText(sample, 0, 1) + 5);
        short span = 0;
        span = (short) (Config.screenWidth - (Config.sideWidth << 1));
        short cellHeight = font.glyphHeights[Config.fontSize];
        short top = (short) ((Config.screenHeight - cellHeight) / 2);
        byte maxCells = (byte) (span / cellWidth);
        byte skip = 0;
        // Cells hold the row in reverse: cell idx shows entry cells - 1 - idx + skip, so entry 0
        // is rightmost. When everything fits, cell count - (charIndex + 1) holds charIndex; with
        // count 4 and charIndex 1 that is cell 2, which shows entry 1.
        byte selected = (byte) (count - (charIndex + 1));
        byte cells;
        if (count <= maxCells)
		{
			cells = count;
		}
		else
		{
			// When there are too many entries, skip slides a window of maxCells entries to keep
			// charIndex in view. Example: count 7, maxCells 4, charIndex 5 gives selected -2 and
			// skip 3, so the cells show entries 6, 5, 4, 3 with cell 1 selected. For charIndex 6,
			// skip 4 would run past the end, so it drops to 3 and cell 0 is selected.
			selected = (byte) (maxCells - (charIndex + 1));
			if (selected <= 0)
			{
				skip = (byte) (Math.abs(selected) + 1);
				if (skip + maxCells > count)
				{
					skip--;
					selected = 0;
				}
				else
				{
					selected = 1;
				}
			}
			cells = maxCells;
		}
		span = (short) ((Config.screenWidth - (short) (cellWidth * cells)) / 2);
        short code = 0;
        g.setStrokeStyle(Graphics.SOLID);
        for (int idx = 0; idx < cells; idx++)
        {
            int x = span + cellWidth * idx;
            int y = top;
            int w = cellWidth;
            int charPos = cells - (idx + 1) + skip;
            int fill;
            if (idx == selected)
            {
                g.setColor(Config.selectedColor);
                fill = Config.selectedColor;
            }
            else
            {
                g.setColor(Config.normalColor);
                fill = Config.normalColor;
            }
            g.fillRect(x, y, w, cellHeight);
            g.setColor(Config.borderColor);
            g.drawRect(x, y, w, cellHeight);
            if (inputMode == 2)
            {
                switch (tableIndex)
                {
                    case 0:
                        code = (short) charTableA[keyIndex][charPos];
                        break;
                    case 1:
                        code = (short) charTableB[keyIndex][charPos];
                        break;
                }
            }
            else
            {
                code = (short) charTableC[keyIndex][charPos];
            }
            // Bytes are signed, so adding 256 maps negatives to 128 to 255. For example, -33
            // becomes 223, a usable index into charOffsets.
            if (code < 0)
			{
				code = (short) (code + 256);
			}

            // Codes 224 and 223 are drawn as the enter and space symbols instead of a font glyph.
            if (code == 224)
            {
                g.clipRect(x, y, w, cellHeight);
                drawEnterSymbol(g, x, y, w, cellHeight);
            }
            else if (code == 223)
            {
                g.clipRect(x, y, w, cellHeight);
                drawSpaceSymbol(g, x, y, w, cellHeight, fill);
            }
            else
            {
                // The glyph is the slice of the font image between charOffsets[code] and
                // charOffsets[code + 1]. Clipping to that width, centred in the cell, and drawing
                // the whole image shifted left by glyphX shows only that slice.
                short glyphX = font.charOffsets[code];
                int glyphWidth = font.charOffsets[code + 1] - glyphX;
                int gap = w - glyphWidth;
                g.clipRect(x + gap / 2, y, glyphWidth, cellHeight);
                g.drawImage(font.currentImage, (x + gap / 2) - glyphX, y, 0);
            }
            // clipRect only narrows the current clip, so without this reset the next cell would be
            // cut down to this cell's area.
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
    }

    public final boolean isCaretVisible()
    {
        return caretVisible;
    }

    public final boolean isCaretDirty()
    {
        return this.caretDirty;
    }

    public final void setCaretDirty(boolean value)
    {
        this.caretDirty = value;
    }

    public final boolean isKeyPending()
    {
        return keyPending;
    }

    public final void clearKeyPending(boolean value)
    {
        keyPending = false;
    }

    public final void resetCharIndex(int value)
    {
        charIndex = 0;
    }

    public final void applyMode(byte mode)
    {
        changeMode(mode);
    }

    public final int getInputMode()
    {
        return inputMode;
    }

    public final void resetLastKey()
    {
        lastKey = 0x7fffffff;
    }

    /**
     * Returns the entry at charIndex for the key. Modes 1 and 2 use table A or B by tableIndex,
     * mode 0 uses table C, and anything else leaves ' '.
     */
    public final char currentChar(int keyCode)
    {
        char result = ' ';
        byte keyIndex = (byte) (keyCode - Canvas.KEY_NUM0);
        if ((inputMode == 2)
            || (inputMode == 1))
        {
            switch (tableIndex)
            {
                case 0:
                    result = (char) charTableA[keyIndex][charIndex];
                    break;
                case 1:
                    result = (char) charTableB[keyIndex][charIndex];
                    break;
            }
        }
        else if (inputMode == 0)
        {
            result = (char) charTableC[keyIndex][charIndex];
        }
        return result;
    }

    /**
     * Resets all per-target state, takes tableIndex from Config.cfgKeyMode, and starts in mode 2
     * with no pending key.
     */
    public final void setTarget(Object newTarget, byte type)
    {
        target = newTarget;
        targetType = type;
        caretDirty = false;
        keyPending = false;
        caretVisible = false;
        tableIndex = Config.cfgKeyMode;
        inputMode = 2;
        lastKey = 0x7fffffff;
        charIndex = 0;
    }

    /**
     * Static helpers that read or write private state on a given instance. Each setter returns the
     * value it leaves in the field, so clearPending gives false and clearCharIndex gives 0.
     */
    static boolean setCaretVisible(MultiTapInput input, boolean value)
    {
        input.caretVisible = value;
        return value;
    }

    static boolean getCaretVisible(MultiTapInput input)
    {
        return input.caretVisible;
    }

    /**
     * Always sets caretDirty to true and returns true, whatever value is passed.
     */
    static boolean markCaretDirty(MultiTapInput input, boolean value)
    {
        input.caretDirty = true;
        return true;
    }

    static void requestRepaint(MultiTapInput input)
    {
        input.repaintTarget();
    }

    static boolean clearPending(MultiTapInput input, boolean value)
    {
        input.keyPending = false;
        return false;
    }

    static void commitKey(MultiTapInput input)
    {
        input.sendKey();
    }

    static int clearCharIndex(MultiTapInput input, int value)
    {
        input.charIndex = 0;
        return 0;
    }

    /** Draws the enter key symbol inside a cell. */
    private boolean drawEnterSymbol(Graphics g, int x, int y, int w, int h)
    {
        // Lays a 6 by 8 grid over the cell and draws, in black, a vertical bar, a short foot to
        // its left and a left-pointing triangle at the foot.
        int unitX = w / 6;
        int unitY = h / 8;
        boolean drawn = false;
        g.setColor(0);
        g.fillRect(x + unitX * 4, y + unitY * 1, unitX * 1, unitY * 4);
        g.fillRect(x + unitX * 3, y + unitY * 5, unitX * 2, unitY * 1);
        g
            .fillTriangle(x + unitX * 1, y + unitY * 5 + unitY / 2, x
                + unitX * 3, y + unitY * 4 + unitY / 2, x + unitX * 3, y
                + unitY * 7 - unitY / 2);
        drawn = true;
        return drawn;
    }

    /** Draws the space key symbol inside a cell. */
    private boolean drawSpaceSymbol(Graphics g, int x, int y, int w, int h, int color)
    {
        // Draws a centred black bar 8 pixels tall and 8 narrower than the cell. It then paints the
        // bar's top 4 pixels back in the fill colour, except 4-pixel edges, which leaves a U
        // shape. A 20-pixel cell gives a 12-pixel bar with a 4-pixel gap.
        byte border = 8;
        byte barWidth = (byte) (w - border);
        short barHeight = border;
        int barX = x + (w - barWidth) / 2;
        int barY = y + (h - barHeight) / 2;
        int innerWidth = barWidth - border;
        boolean drawn = false;
        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(color);
        g.fillRect(barX + border / 2, barY, innerWidth, border / 2);
        drawn = true;
        return drawn;
    }
}
