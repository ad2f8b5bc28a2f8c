package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The on-screen keypad of touch phones (MBook.virtualKeypad). A screen attaches it with a layout:
 * 0 Latin (letters page and digits/symbols page), 1 digits, 2 and 3 Persian (letters page, in the
 * order of MultiTapInput's first and second key table, and a page of Persian digits and symbols).
 * It is drawn as a grid of plain key rectangles at the bottom of the screen, above the footer,
 * unless setY moves it. keyAt answers a tap with the key's code:
 * 300 no keypad there, 301 the page key (the keypad turns the page itself), 302 the keypad but no
 * key, -1..-4 the arrows up/down/left/right, -8 delete; a character key gives its glyph code in
 * layouts 0, 2 and 3, and its key code '0'..'9' in layout 1.
 */
public final class VirtualKeypad
{
    private static final short NONE = 300;
    private static final short PAGE = 301;
    private static final short GAP = 302;
    private static final short DELETE = -8;
    private static final short SPACE = 223;
    private static final int MARGIN = 2;

    /** Persian letters in the order of MultiTapInput's first key table (keys 2..9). */
    private static final short[] PERSIAN_A = {
        35, 38, 4, 42, 227, 0, 229, 231, 34, 225, 116, 115, 65, 67, 70, 74, 10, 59, 12, 61,
        63, 7, 48, 52, 56, 23, 26, 28, 30, 93, 96, 100, 104, 108, 20, 78, 82, 85, 89
    };

    /** The same letters in the order of MultiTapInput's second key table. */
    private static final short[] PERSIAN_B = {
        7, 48, 52, 56, 0, 229, 231, 34, 35, 38, 4, 42, 78, 82, 85, 89, 65, 67, 70, 74,
        10, 59, 12, 61, 63, 26, 30, 116, 115, 225, 227, 20, 23, 28, 93, 96, 100, 104, 108
    };

    private MBook book;
    private Canvas screen;
    private byte mode;
    private int page;
    private int x;
    private int y;
    private boolean defaultY = true;

    /** The keys of the page shown: code, and the grid cell (column, row, span) of each. */
    private short[] codes;
    private int[] cellColumn;
    private int[] cellRow;
    private int[] cellSpan;
    private int columns;
    private int rowCount;

    public VirtualKeypad(MBook book)
    {
        this.book = book;
        // Builds the Latin letter page now, so codes and rowCount exist before getHeight or keyAt.
        // keyHeight divides by rowCount.
        build();
    }

    // ---- attach ---------------------------------------------------------------------------

    /**
     * Attaches the keypad to screen with layout mode (0 Latin, 1 digits, 2/3 Persian) at the
     * bottom of the screen, on its first page; secondPage opens it on its second page instead
     * (every screen passes false).
     */
    public final void setup(byte layout, Canvas owner, boolean secondPage)
    {
        this.screen = owner;
        this.x = 0;
        this.defaultY = true;
        setMode(layout);
        // Layout 1 has a single page, so secondPage is ignored for it.
        if (secondPage && layout != 1)
        {
            this.page = 1;
            build();
        }
    }

    /** Changes the layout (0 Latin, 1 digits, 2/3 Persian) and shows its first page. */
    public final void setMode(int layout)
    {
        this.mode = (byte) layout;
        this.page = 0;
        build();
    }

    /** The left edge; the keypad keeps the same margin on the right. */
    public final void setX(int left)
    {
        this.x = left;
    }

    /** The top edge (by default the keypad sits right above the footer). */
    public final void setY(int topEdge)
    {
        this.y = topEdge;
        this.defaultY = false;
    }

    public final int getHeight()
    {
        // Example: 4 rows of 22 px give 4 * 22 + 2 * 2 = 92.
        return rowCount * keyHeight() + 2 * MARGIN;
    }

    // ---- painting -------------------------------------------------------------------------

    public final void paint(Graphics g)
    {
        int left = x;
        int topEdge = top();
        int w = width();
        int h = getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(left, topEdge, w, h);
        g.setColor(Config.panelColor);
        g.fillRect(left, topEdge, w, h);
        int keyH = keyHeight();
        // Integer division leaves spare pixels at the far edge. Width 240 gives (240 - 4) / 10 =
        // 23 per cell, which uses 230 px and leaves 6 px spare.
        int unit = (w - 2 * MARGIN) / columns;
        for (int i = 0; i < codes.length; i++)
        {
            int kx = keyX(i, left, w, unit);
            int ky = topEdge + MARGIN + cellRow[i] * keyH;
            int kw = cellSpan[i] * unit;
            g.setColor(Config.menuBackColor);
            // Each key is inset by 1 px, so neighbouring keys show a 2 px gap.
            g.fillRect(kx + 1, ky + 1, kw - 2, keyH - 2);
            g.setColor(Config.borderColor);
            g.drawRect(kx + 1, ky + 1, kw - 3, keyH - 3);
            drawLabel(g, codes[i], kx + 1, ky + 1, kw - 2, keyH - 2);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- taps -----------------------------------------------------------------------------

    /** The code of the key at px, py (see the class comment); the page key turns the page. */
    public final short keyAt(int px, int py)
    {
        int left = x;
        int topEdge = top();
        int w = width();
        // Without setup (screen null), taps never reach the keypad.
        if (screen == null || px < left || px >= left + w || py < topEdge || py >= topEdge + getHeight())
        {
            return NONE;
        }
        int keyH = keyHeight();
        int unit = (w - 2 * MARGIN) / columns;
        for (int i = 0; i < codes.length; i++)
        {
            int kx = keyX(i, left, w, unit);
            int ky = topEdge + MARGIN + cellRow[i] * keyH;
            if (px >= kx && px < kx + cellSpan[i] * unit && py >= ky && py < ky + keyH)
            {
                short code = codes[i];
                if (code == PAGE)
                {
                    // page flips between 0 and 1. build replaces the code arrays, so the loop must
                    // end here, which the return does.
                    page = 1 - page;
                    build();
                    screen.repaint();
                }
                return code;
            }
        }
        // A tap in the margins, the spare pixels or an empty cell.
        return GAP;
    }

    // ---- layouts --------------------------------------------------------------------------

    /** Builds the key grid of the current layout and page. */
    private void build()
    {
        short[] keys;
        if (mode == 1)
        {
            // phone order, with the arrows and delete in the last column
            columns = 4;
            // The second '0' has span 0, so '0' becomes one wide key in the middle of the last
            // row.
            keys = new short[] { '1', '2', '3', -1, '4', '5', '6', -2, '7', '8', '9', DELETE, -3, '0', '0', -4 };
            place(keys, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 0, 1 });
            return;
        }
        columns = 10;
        if (page == 0 && mode == 0)
        {
            keys = join(join(latin("qwertyuiopasdfghjkl"), new short[] { DELETE }), latin("zxcvbnm.@-"));
            keys = join(keys, new short[] { PAGE, SPACE, latin("_")[0], latin("/")[0] });
            // Rows here: 19 letters plus delete make 20, then 10 keys, then page 2 + space 6 + two
            // keys = 10 cells.
            place(keys, spans(keys.length, 6));
        }
        else if (page == 0)
        {
            keys = join(mode == 3 ? PERSIAN_B : PERSIAN_A, new short[] { DELETE });
            keys = join(keys, new short[] { PAGE, SPACE, latin(".")[0] });
            // 39 letters plus delete fill 4 rows. The last row is page 2 + space 7 + '.' = 10
            // cells.
            place(keys, spans(keys.length, 7));
        }
        else
        {
            short[] digits = latin("1234567890");
            if (mode != 0)
            {
                // Persian digits: glyph codes 181 (zero) to 190 (nine)
                for (int i = 0; i < 10; i++)
                {
                    // The digits read "1234567890", so index 9 ('0') gives 181 and index 0 ('1')
                    // gives 182.
                    digits[i] = (short) (181 + (i + 1) % 10);
                }
            }
            keys = join(join(digits, latin("@.-_/:,?!")), new short[] { DELETE });
            keys = join(keys, latin("()+=*#%&\"'"));
            keys = join(keys, new short[] { PAGE, SPACE, latin("$")[0], latin("~")[0] });
            place(keys, spans(keys.length, 6));
        }
    }

    /** Spans of a page of one-column keys whose last row is page key (2), space (spaceSpan), rest 1. */
    private int[] spans(int count, int spaceSpan)
    {
        int[] s = new int[count];
        for (int i = 0; i < count; i++)
        {
            s[i] = 1;
        }
        // Only the last row's keys may follow the page key, and space comes right after it. With
        // 34 keys and space 6, this gives 34 - 2 - 2 = 30, so keys[30] must be PAGE.
        int rowStart = count - (columns - spaceSpan - 2) - 2;
        s[rowStart] = 2;
        s[rowStart + 1] = spaceSpan;
        return s;
    }

    /** Lays keys out in rows of columns cells; a span of 0 marks the second cell of a wide key. */
    private void place(short[] keys, int[] spans)
    {
        int n = 0;
        for (int i = 0; i < keys.length; i++)
        {
            // Span-0 entries get no key of their own.
            if (spans[i] > 0)
            {
                n++;
            }
        }
        codes = new short[n];
        cellColumn = new int[n];
        cellRow = new int[n];
        cellSpan = new int[n];
        int column = 0;
        int row = 0;
        int k = 0;
        for (int i = 0; i < keys.length; i++)
        {
            if (spans[i] == 0)
            {
                continue;
            }
            // A key that does not fit in the rest of the row starts the next row at column 0.
            if (column + spans[i] > columns)
            {
                column = 0;
                row++;
            }
            codes[k] = keys[i];
            cellColumn[k] = column;
            cellRow[k] = row;
            cellSpan[k] = spans[i];
            column += spans[i];
            k++;
        }
        // With no keys this is still 1, which keeps keyHeight's division by rowCount defined.
        rowCount = row + 1;
    }

    private static short[] latin(String chars)
    {
        short[] keys = new short[chars.length()];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = (short) ImageUtil.glyphCode(chars.charAt(i));
        }
        return keys;
    }

    private static short[] join(short[] a, short[] b)
    {
        short[] r = new short[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // ---- geometry and labels --------------------------------------------------------------

    private int screenWidth()
    {
        // Before the screen is shown, its width can be 0, so the Config width is used.
        return screen != null && screen.getWidth() > 0 ? screen.getWidth() : Config.screenWidth;
    }

    private int width()
    {
        // x is kept as a margin on both sides.
        return screenWidth() - 2 * x;
    }

    private int top()
    {
        if (!defaultY)
        {
            return y;
        }
        int h = screen != null && screen.getHeight() > 0 ? screen.getHeight() : Config.screenHeight;
        // The default top depends on getHeight, so it follows any change of rows or screen height.
        return h - Config.footerHeight - getHeight();
    }

    /**
     * A line of the title font and some room, but the keypad takes at most a third of the screen,
     * so that a field in the middle (SearchScreen's number) stays clear of it.
     */
    private int keyHeight()
    {
        int h = (book.titleFont != null ? book.titleFont.lineSpacing : 14) + 8;
        int screenH = screen != null && screen.getHeight() > 0 ? screen.getHeight() : Config.screenHeight;
        // Example: a 320 px screen with 4 rows gives (106 - 4) / 4 = 25, so a 22 px key stays 22.
        // The 12 px floor below wins over this cap on short screens.
        int most = (screenH / 3 - 2 * MARGIN) / rowCount;
        if (h > most)
        {
            h = most;
        }
        return h < 12 ? 12 : h;
    }

    /** Persian pages run from the right, like their letters. */
    private int keyX(int i, int left, int w, int unit)
    {
        if (mode >= 2)
        {
            // The columns are mirrored: column 0 with span 1 is the rightmost cell.
            return left + w - MARGIN - (cellColumn[i] + cellSpan[i]) * unit;
        }
        return left + MARGIN + cellColumn[i] * unit;
    }

    private void drawLabel(Graphics g, short code, int kx, int ky, int kw, int kh)
    {
        int cx = kx + kw / 2;
        int cy = ky + kh / 2;
        // A quarter of the key's shorter side, at least 2. A 21 x 20 key gives 5.
        int s = (kw < kh ? kw : kh) / 4;
        if (s < 2)
        {
            s = 2;
        }
        g.setColor(Config.borderColor);
        switch (code)
        {
            case -1:
                g.fillTriangle(cx, cy - s, cx - s, cy + s, cx + s, cy + s);
                return;
            case -2:
                g.fillTriangle(cx, cy + s, cx - s, cy - s, cx + s, cy - s);
                return;
            case -3:
                g.fillTriangle(cx - s, cy, cx + s, cy - s, cx + s, cy + s);
                return;
            case -4:
                g.fillTriangle(cx + s, cy, cx - s, cy - s, cx - s, cy + s);
                return;
            case DELETE:
                // a key cap pointing left with a cross in it
                g.drawLine(cx - 2 * s, cy, cx - s, cy - s);
                g.drawLine(cx - 2 * s, cy, cx - s, cy + s);
                g.drawLine(cx - s, cy - s, cx + 2 * s, cy - s);
                g.drawLine(cx - s, cy + s, cx + 2 * s, cy + s);
                g.drawLine(cx + 2 * s, cy - s, cx + 2 * s, cy + s);
                g.drawLine(cx - s / 2, cy - s / 2, cx + s, cy + s / 2);
                g.drawLine(cx - s / 2, cy + s / 2, cx + s, cy - s / 2);
                return;
            case SPACE:
                g.drawLine(cx - 2 * s, cy + s / 2, cx + 2 * s, cy + s / 2);
                g.drawLine(cx - 2 * s, cy + s / 2, cx - 2 * s, cy - s / 2);
                g.drawLine(cx + 2 * s, cy + s / 2, cx + 2 * s, cy - s / 2);
                return;
            default:
                break;
        }
        byte[] text;
        if (code == PAGE)
        {
            // the page key names the other page by its first three keys
            text = new byte[3];
            if (page == 0)
            {
                for (int i = 0; i < 3; i++)
                {
                    // In Persian layouts, 182..184 are the Persian one to three (see build's digit
                    // mapping).
                    text[i] = mode == 0 ? (byte) ImageUtil.glyphCode((char) ('1' + i)) : (byte) (182 + i);
                }
            }
            else if (mode == 0)
            {
                for (int i = 0; i < 3; i++)
                {
                    text[i] = (byte) ImageUtil.glyphCode((char) ('a' + i));
                }
            }
            else
            {
                short[] letters = mode == 3 ? PERSIAN_B : PERSIAN_A;
                for (int i = 0; i < 3; i++)
                {
                    text[i] = (byte) letters[i];
                }
            }
        }
        else if (mode == 1)
        {
            // Layout 1 stores characters '0'..'9', which need their glyph code. Arrows and delete
            // were drawn above.
            text = new byte[] { (byte) ImageUtil.glyphCode((char) code) };
        }
        else
        {
            // Only the low 8 bits of the glyph code are kept.
            text = new byte[] { (byte) code };
        }
        TitleFont font = book.titleFont;
        if (font == null || font.charOffsets == null)
        {
            // Without a loaded font, character keys show only their frame.
            return;
        }
        // The text is measured first so it can be centred in the key.
        int textW = 0;
        for (int i = 0; i < text.length; i++)
        {
            textW += font.charWidth(text[i]);
        }
        font.setGraphics(g);
        font.clearMetrics();
        font.setText(text, 0, text.length);
        font.setLineWidth(textW);
        font.setOrigin(cx - textW / 2, ky + (kh - font.lineSpacing) / 2);
        font.drawText();
    }
}
