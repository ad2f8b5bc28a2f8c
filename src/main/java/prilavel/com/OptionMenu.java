package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The list and menu widget that every screen shares (MBook.selectOption): a box of rows of glyph
 * codes drawn with the title font, one selected row with a highlight, scrolling when the rows
 * exceed the box, and an optional frame. A selected row wider than the box scrolls sideways: the
 * menu schedules a ScrollTask, whose ticks set the scrolling flag and repaint the canvas; the
 * canvas then asks isRowRepaint() and the next paint draws only that row.
 * <p>
 * Rows are either text rows (setItems(byte[][])) or number rows (setResults(int[][])), which are
 * drawn as the row label (setLabels) followed by the row's numbers. The first colour is the
 * highlight of the selected row, the second the colour of lines, frame and arrows.
 */
public final class OptionMenu
{
    /** Space between the box edge and the rows. */
    private static final int PAD = 3;
    /** Space between the row edge and its text. */
    private static final int TEXT_PAD = 4;
    /** Glyph code of a space. */
    private static final byte SPACE = (byte) 223;

    private MBook book;
    private Canvas canvas;
    private short boxX;
    private short boxY;
    private short boxW;
    private short boxH;
    /** Rows aligned to the reading side with separator lines; otherwise centred rows. */
    private boolean listStyle;
    /** Box filled and framed. */
    private boolean framed;

    private byte[][] items;
    private int[][] numbers;
    private byte[][] labels;
    /** The rows drawn: the text rows, or the number rows built with their labels. */
    private byte[][] rows;

    private short selected;
    private short top;
    private int highlightColor;
    private int lineColor;
    /**
     * True by default, so the selected row is highlighted unless a search turns it off.
     */
    private boolean searchDone = true;

    private Timer timer;
    private ScrollTask task;
    private volatile boolean scrolling;
    /** Set by isRowRepaint when a tick asks for a repaint: the next paint draws the selected row only. */
    private boolean partial;

    private Image arrow;
    private int arrowColor;

    public OptionMenu(MBook book)
    {
        this.book = book;
        // One timer a menu; scrollOffset replaces it when scheduling fails.
        this.timer = new Timer();
        this.highlightColor = Config.menuColor;
        this.lineColor = Config.borderColor;
    }

    // ---- layout -------------------------------------------------------------------------

    /**
     * Places the box at x, y with size w, h on the canvas c. list: rows aligned to the reading side
     * with separators (false: centred); frame: the box is filled and framed.
     */
    public final void setBounds(Canvas c, short x, short y, short w, short h, boolean list, boolean frame)
    {
        // Old scroll ticks would move text of a row at the old size.
        clearSelection();
        this.canvas = c;
        this.boxX = x;
        this.boxY = y;
        this.boxW = w;
        this.boxH = h;
        this.listStyle = list;
        this.framed = frame;
        showSelected();
    }

    /**
     * Centres a box for count rows on the canvas c, as high as the rows need and as the space
     * between header and footer allows, and selects the first row.
     */
    public final void init(Canvas c, int count, boolean list, boolean frame)
    {
        // The canvas can report 0 before it is shown, so Config's screen size is used then.
        int screenW = c.getWidth() > 0 ? c.getWidth() : Config.screenWidth;
        int screenH = c.getHeight() > 0 ? c.getHeight() : Config.screenHeight;
        int rowH = rowHeight();
        // Example: height 320, header 40, footer 40 gives maxH 232; with rowH 20, shown = (232 -
        // 6) / 20 = 11 and h = 226.
        int maxH = screenH - Config.headerHeight - Config.footerHeight - 8;
        // Header and footer leave no room for one row: the whole screen height is used.
        if (maxH < rowH + 2 * PAD)
        {
            maxH = screenH;
        }
        int shown = (maxH - 2 * PAD) / rowH;
        if (count < shown)
        {
            shown = count;
        }
        if (shown < 1)
        {
            shown = 1;
        }
        int h = shown * rowH + 2 * PAD;
        // The larger of sideWidth and a tenth of the width: width 240, sideWidth 20 gives margin
        // 24 and a box 192 wide at x 24.
        int margin = Config.sideWidth > screenW / 10 ? Config.sideWidth : screenW / 10;
        int w = screenW - 2 * margin;
        setBounds(c, (short) ((screenW - w) / 2), (short) ((screenH - h) / 2), (short) w, (short) h, list, frame);
        // After setBounds this puts the first row selected at the top.
        refresh();
    }

    /** The box as {x, y, width, height}. */
    public final short[] getBounds()
    {
        return new short[] { boxX, boxY, boxW, boxH };
    }

    /** How many rows the box shows at once. */
    public final short getPageCapacity()
    {
        return (short) capacity();
    }

    // ---- colours --------------------------------------------------------------------------

    /** The highlight colour of the selected row. */
    public final void setColor(int color)
    {
        this.highlightColor = color;
    }

    /** The colour of the frame, the separators, the selected row's outline and the arrows. */
    public final void setLineColor(int color)
    {
        this.lineColor = color;
    }

    // ---- rows -----------------------------------------------------------------------------

    /** Text rows, one glyph-code array a row (empty rows allowed, null = no rows). */
    public final void setItems(byte[][] list)
    {
        clearSelection();
        this.items = list;
        this.numbers = null;
        buildRows();
    }

    /** Number rows: each row is drawn as its label followed by its numbers. */
    public final void setResults(int[][] table)
    {
        clearSelection();
        this.numbers = table;
        this.items = null;
        buildRows();
    }

    /** The label put before the numbers of number rows: row i takes labels[i], or the last label. */
    public final void setLabels(byte[][] rowLabels)
    {
        this.labels = rowLabels;
        // Labels only go into number rows; text rows stay as they are.
        if (this.numbers != null)
        {
            clearSelection();
            buildRows();
        }
    }

    /** Drops every row and selects the first. */
    public final void clearItems()
    {
        this.items = null;
        this.numbers = null;
        this.rows = null;
        // With no rows the selection is still 0; callers check getRowCount first.
        refresh();
    }

    /** The number of rows. */
    public final short getRowCount()
    {
        return (short) count();
    }

    /** False while a search still adds rows: no row is highlighted until it is done. */
    public final void setSearchDone(boolean done)
    {
        this.searchDone = done;
    }

    // ---- selection ------------------------------------------------------------------------

    public final void setSelectedIndex(short index)
    {
        clearSelection();
        this.selected = index;
        showSelected();
    }

    public final short getSelectedIndex()
    {
        return selected;
    }

    /** Sets the first row shown (as getTopRow returned it). */
    public final void setTopRow(short first)
    {
        // Not clamped here; paint never draws past the last row.
        this.top = first;
    }

    /** The first row shown. */
    public final short getTopRow()
    {
        return top;
    }

    /** Selects the row above, or the last row from the first. */
    public final void moveUp()
    {
        int n = count();
        if (n == 0)
        {
            return;
        }
        clearSelection();
        // From the first row it wraps to the last.
        selected = (short) (selected > 0 ? selected - 1 : n - 1);
        showSelected();
    }

    /** Selects the row below, or the first row from the last. */
    public final void moveDown()
    {
        int n = count();
        if (n == 0)
        {
            return;
        }
        clearSelection();
        selected = (short) (selected < n - 1 ? selected + 1 : 0);
        showSelected();
    }

    /**
     * The row shown at x, y, which becomes the selected row, or -1 when no row is there.
     */
    public final int hitTest(int x, int y)
    {
        int n = count();
        int rowH = rowHeight();
        int rowsTop = boxY + PAD;
        // Left of, right of or above the rows: nothing hit. Rows below the box are caught by the
        // capacity check.
        if (n == 0 || x < boxX || x >= boxX + boxW || y < rowsTop)
        {
            return -1;
        }
        // Example: boxY 50, rowH 20, top 2, y 95 gives 2 + (95 - 53) / 20 = row 4.
        int index = top + (y - rowsTop) / rowH;
        if (index >= n || index >= top + capacity())
        {
            return -1;
        }
        // Hitting the selected row again keeps its scrolling running.
        if (index != selected)
        {
            clearSelection();
            selected = (short) index;
        }
        return index;
    }

    // ---- end of an interaction ------------------------------------------------------------

    /** Stops the sideways scrolling of the selected row; the selection stays. */
    public final void clearSelection()
    {
        if (task != null)
        {
            task.cancel();
            task = null;
        }
        scrolling = false;
        partial = false;
    }

    /** Stops the scrolling and selects the first row, shown at the top. */
    public final void refresh()
    {
        clearSelection();
        selected = 0;
        top = 0;
    }

    // ---- the scrolling of a long row ------------------------------------------------------

    /**
     * True when a tick of the scrolling row asked for this repaint; the paint that follows then
     * draws the selected row only.
     */
    public final boolean isRowRepaint()
    {
        // The flag is used up here, so a paint not caused by a tick redraws the whole box.
        partial = scrolling && task != null;
        scrolling = false;
        return partial;
    }

    static void setScrolling(OptionMenu menu, boolean on)
    {
        // scrolling is volatile, so a write from the timer thread is seen by the painting thread.
        menu.scrolling = on;
    }

    static Canvas getCanvas(OptionMenu menu)
    {
        return menu.canvas;
    }

    // ---- painting -------------------------------------------------------------------------

    /**
     * Draws the box: frame, the rows shown, the selected row's highlight and the arrows that show
     * rows above or below. After isRowRepaint returned true it draws the selected row only.
     */
    public final void paint(Graphics g)
    {
        // a search task may set new rows meanwhile: draw the rows of this moment
        byte[][] shown = rows;
        int n = shown == null ? 0 : shown.length;
        int cap = capacity();
        int rowH = rowHeight();
        int rowsTop = boxY + PAD;
        int rowX = boxX + PAD;
        int rowW = boxW - 2 * PAD;
        // Arrows and their strip appear only when rows exceed what the box shows.
        boolean more = n > cap;
        Image arrowImage = null;
        if (more)
        {
            arrowImage = getArrowImage();
            // the arrows take a strip on the side where the text ends
            rowW -= arrowImage.getWidth() + 2;
            if (Config.rtl)
            {
                rowX += arrowImage.getWidth() + 2;
            }
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // Reset at once so the next paint draws everything unless a tick asks again.
        if (partial)
        {
            partial = false;
            // The selection may have left the shown rows, or the rows may have shrunk, since the
            // tick.
            if (selected >= top && selected < top + cap && selected < n)
            {
                g.clipRect(boxX, boxY, boxW, boxH);
                drawRow(g, selected, shown[selected], rowX, rowW, rowH, rowsTop);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            return;
        }

        if (framed)
        {
            g.setColor(Config.menuBackColor);
            g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
            g.setColor(lineColor);
            // Width and height less one keep the outline inside the filled box.
            g.drawRoundRect(boxX, boxY, boxW - 1, boxH - 1, 10, 10);
        }
        // Long text and the arrows never paint outside the box; the caller's clip comes back at
        // the end.
        g.clipRect(boxX, boxY, boxW, boxH);
        for (int i = top; i < n && i < top + cap; i++)
        {
            drawRow(g, i, shown[i], rowX, rowW, rowH, rowsTop);
        }
        if (more)
        {
            int aw = arrowImage.getWidth();
            int ah = arrowImage.getHeight();
            int ax = Config.rtl ? boxX + PAD : boxX + boxW - PAD - aw;
            if (top > 0)
            {
                // The up arrow is the down triangle turned by 180 degrees.
                g.drawRegion(arrowImage, 0, 0, aw, ah, Sprite.TRANS_ROT180, ax, rowsTop + 2, Graphics.TOP | Graphics.LEFT);
            }
            if (top + cap < n)
            {
                // Example: rowsTop 53, cap 5, rowH 20, arrow height 5 gives y 146, just above the
                // bottom of the last shown row.
                g.drawImage(arrowImage, ax, rowsTop + cap * rowH - ah - 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** A small triangle pointing down in the line colour (the up arrow is the same turned over). */
    public final Image getArrowImage()
    {
        // Rebuilt only when the line colour has changed since it was made.
        if (arrow == null || arrowColor != lineColor)
        {
            int w = 9;
            int h = 5;
            int[] argb = new int[w * h];
            for (int y = 0; y < h; y++)
            {
                // Row y runs from x = y to w - y - 1: 9, 7, 5, 3, 1 pixels, a triangle pointing
                // down.
                for (int x = y; x < w - y; x++)
                {
                    // Alpha is forced to opaque; pixels outside the triangle stay 0, fully
                    // transparent.
                    argb[y * w + x] = 0xFF000000 | lineColor;
                }
            }
            arrow = Image.createRGBImage(argb, w, h, true);
            arrowColor = lineColor;
        }
        return arrow;
    }

    // ---- helpers --------------------------------------------------------------------------

    private void drawRow(Graphics g, int i, byte[] text, int rowX, int rowW, int rowH, int rowsTop)
    {
        int rowY = rowsTop + (i - top) * rowH;
        // No highlight and no scrolling while a search is still adding rows.
        boolean isSelected = i == selected && searchDone;
        if (isSelected)
        {
            g.setColor(highlightColor);
            g.fillRect(rowX, rowY, rowW, rowH);
            g.setColor(lineColor);
            g.drawRect(rowX, rowY, rowW - 1, rowH - 1);
        }
        else if (listStyle)
        {
            g.setColor(lineColor);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(rowX + 2, rowY + rowH - 1, rowX + rowW - 3, rowY + rowH - 1);
            g.setStrokeStyle(Graphics.SOLID);
        }
        TitleFont font = book.titleFont;
        // Highlight and separator are still drawn for an empty row or before the font is loaded.
        if (text == null || text.length == 0 || font == null || font.charOffsets == null)
        {
            return;
        }
        int room = rowW - 2 * TEXT_PAD;
        int textW = textWidth(text);
        int textX;
        if (textW > room)
        {
            // too long: it starts on the reading side, and the selected row scrolls
            textX = Config.rtl ? rowX + rowW - TEXT_PAD - textW : rowX + TEXT_PAD;
            if (isSelected)
            {
                // Example: text 200 px, room 150 gives a limit of 200 - 150 + 8 = 58 px of travel.
                int offset = scrollOffset(text, textW - room + 2 * TEXT_PAD);
                // Right-to-left text starts flush right, so it moves right; left-to-right text
                // moves left.
                textX += Config.rtl ? offset : -offset;
            }
        }
        else if (listStyle)
        {
            textX = Config.rtl ? rowX + rowW - TEXT_PAD - textW : rowX + TEXT_PAD;
        }
        else
        {
            textX = rowX + (rowW - textW) / 2;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Scrolled text is cut at the padding inside the row; the previous clip is restored after
        // drawing.
        g.clipRect(rowX + TEXT_PAD, rowY, room, rowH);
        font.setGraphics(g);
        font.clearMetrics();
        font.setText(text, 0, text.length);
        font.setLineWidth(textW);
        // Centred vertically: rowH 20 and lineSpacing 14 put the text 3 px below the row top.
        font.setOrigin(textX, rowY + (rowH - font.lineSpacing) / 2);
        font.drawText();
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The sideways offset of the selected row text; starts the ticker when this row has none.
     */
    private int scrollOffset(byte[] text, int limit)
    {
        // Compared by identity: rebuilt rows are new arrays, so they start a new ticker.
        if (task != null && ScrollTask.bufferOf(task) == text)
        {
            int pos = ScrollTask.posOf(task);
            // Only the size of the position is used, so a negative position moves the text by the
            // same amount.
            return pos < 0 ? -pos : pos;
        }
        // Stops the ticker of the previously selected row before starting one for this row.
        clearSelection();
        // Without a canvas (no setBounds yet) no ticker starts and the text stays at its start.
        if (canvas != null)
        {
            task = new ScrollTask(this);
            ScrollTask.setBuffer(task, text);
            ScrollTask.setLimit(task, limit);
            try
            {
                // First tick after one second, then one every 150 ms.
                timer.schedule(task, 1000L, 150L);
            }
            catch (IllegalStateException e)
            {
                // the timer ended (a task failed): start a new one
                timer = new Timer();
                task = new ScrollTask(this);
                ScrollTask.setBuffer(task, text);
                ScrollTask.setLimit(task, limit);
                timer.schedule(task, 1000L, 150L);
            }
        }
        // A newly started ticker leaves the text at its start until its first tick.
        return 0;
    }

    private void buildRows()
    {
        if (items != null)
        {
            // The caller's array is kept, not copied: changes to it show on the next paint.
            rows = items;
        }
        else if (numbers != null)
        {
            rows = new byte[numbers.length][];
            for (int i = 0; i < numbers.length; i++)
            {
                byte[] label = new byte[0];
                if (labels != null && labels.length > 0)
                {
                    // Rows past the last label take the last one: with 2 labels, row 5 takes
                    // labels[1].
                    label = labels[i < labels.length ? i : labels.length - 1];
                    if (label == null)
                    {
                        label = new byte[0];
                    }
                }
                int[] row = numbers[i];
                byte[][] parts = new byte[row.length][];
                int length = label.length;
                for (int j = 0; j < row.length; j++)
                {
                    parts[j] = ImageUtil.numberToBytes(row[j]);
                    // One space between numbers, none after the label: label 3 codes, numbers 12
                    // and 7 give 3 + 2 + 1 + 1 = 7.
                    length += parts[j].length + (j > 0 ? 1 : 0);
                }
                byte[] text = new byte[length];
                System.arraycopy(label, 0, text, 0, label.length);
                int at = label.length;
                for (int j = 0; j < row.length; j++)
                {
                    if (j > 0)
                    {
                        text[at++] = SPACE;
                    }
                    System.arraycopy(parts[j], 0, text, at, parts[j].length);
                    at += parts[j].length;
                }
                rows[i] = text;
            }
        }
        else
        {
            rows = null;
        }
        int n = count();
        // Keeps the selection on an existing row after the count changes; with no rows it is 0.
        if (selected >= n)
        {
            selected = (short) (n > 0 ? n - 1 : 0);
        }
        if (selected < 0)
        {
            selected = 0;
        }
        showSelected();
    }

    /** Moves the first row shown so the selected row is shown, within the rows there are. */
    public final void showSelected()
    {
        int cap = capacity();
        if (selected < top)
        {
            top = selected;
        }
        if (selected >= top + cap)
        {
            top = (short) (selected - cap + 1);
        }
        // Keeps the last page full: 12 rows and capacity 5 allow a top row of at most 7.
        int maxTop = count() - cap;
        if (top > maxTop)
        {
            top = (short) (maxTop > 0 ? maxTop : 0);
        }
        if (top < 0)
        {
            top = 0;
        }
    }

    private int count()
    {
        return rows == null ? 0 : rows.length;
    }

    private int rowHeight()
    {
        // 14 px when the font is not loaded yet, plus 6 px padding, and never below 12 px.
        int h = (book.titleFont != null ? book.titleFont.lineSpacing : 14) + 6;
        return h < 12 ? 12 : h;
    }

    private int capacity()
    {
        int cap = (boxH - 2 * PAD) / rowHeight();
        // At least one row, so a box lower than a row still shows and hits one.
        return cap < 1 ? 1 : cap;
    }

    /** Width in pixels of glyph codes in the title font; marks (233..240) take no width. */
    private int textWidth(byte[] text)
    {
        TitleFont font = book.titleFont;
        int w = 0;
        for (int i = 0; i < text.length; i++)
        {
            int ch = text[i] & 0xFF;
            if (ch < 233 || ch > 240)
            {
                // drawRow calls this only after checking that the font is loaded.
                w += font.charWidth(ch);
            }
        }
        return w;
    }
}
