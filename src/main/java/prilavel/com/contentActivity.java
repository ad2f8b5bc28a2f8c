package prilavel.com;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen of main-menu items 1 to 3: one text from a resource, drawn with the body font
 * (PageLayout) between the header and the footer and scrolled line by line with the ScrollBar.
 * A resource of numbered entries is read in ResourceReader.readPageEntry's layout (2-byte count,
 * 4-byte offsets, data) and shows one entry at a time; left and right move between the entries
 * firstEntry..lastEntry. Any other resource is shown whole as one text. The right soft key goes
 * back to the caller (the main menu).
 */
public final class contentActivity extends Canvas {
    private MBook book;
    private Canvas caller;
    private PageLayout layout;
    private byte titleIndex;        // Row of MainMenu.drawTitle's table shown in the header

    private String path;
    private boolean numbered;       // true: the resource holds numbered entries
    private int currentEntry;
    private int lastEntry;
    private int firstEntry;
    private byte[] rawText;         // The text as read; each layout works on a copy of it

    private boolean needsInit = true;
    private boolean busy = false;

    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;

    public contentActivity(MBook book, Canvas caller, byte titleIndex) {
        setFullScreenMode(true);
        this.book = book;
        this.caller = caller;
        this.titleIndex = titleIndex;
        // The layout is shared through book. It rewrites the text it is given, so each layout gets
        // a copy of rawText.
        this.layout = this.book.pageLayout;
    }

    /**
     * The entry numbers are 1-based, as readPageEntry takes them, and in the order of
     * ReaderCanvas2.initPage: the entry shown first, the last entry and the first entry. They are
     * not read when numbered is false.
     */
    public final void openContent(int current, int last, int first, String path, boolean numbered) {
        this.currentEntry = current;
        this.lastEntry = last;
        this.firstEntry = first;
        this.path = path;
        this.numbered = numbered;
        this.loadText();
    }

    private void loadText() {
        if (this.numbered) {
            this.rawText = this.book.dataReader.readPageEntry(this.currentEntry, this.path);
        } else {
            this.rawText = readResource(this.path);
        }
        if (this.rawText == null) {
            // A missing entry shows an empty text, and the copy in layoutText still works.
            this.rawText = new byte[0];
        }
        this.needsInit = true;
    }

    /**
     * The whole resource, or an empty text when it is missing.
     */
    private byte[] readResource(String location) {
        byte[] data = new byte[0];
        try {
            InputStream is = getClass().getResourceAsStream(location);
            if (is == null) {
                return data;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // The loop ends at end of stream (-1). A read error also ends with the empty text.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            is.close();
            data = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The first paint lays the text out, then asks for a second paint that shows it.
     */
    public final void paint(Graphics g) {
        // Paints arriving while the text is laid out show the loading screen.
        if (this.busy) {
            this.book.loading.paint(g);
            return;
        }
        if (this.needsInit) {
            this.busy = true;
            // reset is told 3 steps, matching the three advance calls in layoutText.
            this.book.loading.reset(this, 3);
            this.layoutText();
            this.needsInit = false;
            this.busy = false;
            this.repaint();
            // Forces the second paint at once, which draws the finished page image.
            this.serviceRepaints();
            return;
        }
        g.drawImage(this.book.mainMenu.layoutImg, 0, 0, 0);
        this.book.scrollbar.draw(g);
        this.book.mainMenu.drawTitle(g, this.titleIndex);
    }

    /**
     * Wraps a fresh copy of the text to the screen (the layout writes its line breaks into the
     * text, and the reshaping rewrites the letters), sets up the ScrollBar and draws the page.
     */
    private void layoutText() {
        this.book.loading.advance();
        // The 4 px scroll bar sits at the left side strip, and the text starts 4 px after it.
        this.textWidth = Config.screenWidth - ((Config.sideWidth << 1) + 4);
        this.textHeight = Config.screenHeight - Config.headerHeight - Config.footerHeight;
        this.textX = Config.sideWidth + 4;
        this.textY = Config.headerHeight;
        byte[] text = new byte[this.rawText.length];
        System.arraycopy(this.rawText, 0, text, 0, text.length);
        this.layout.setWidth(this.textWidth);
        this.layout.setPageHeight(this.textHeight);
        this.layout.setText(text, 0, text.length);
        this.layout.resetPage();
        // resetPage puts the first row at 0, so the position is set after it. Narrow rows sit 6 px
        // down in the glyph box and move up by half the row difference, as in the reader.
        this.layout.setPosition(this.textX, this.textY - (this.layout.isWideMode() ? 0
                : (this.layout.wideRowHeights[Config.fontSize] - this.layout.narrowRowHeights[Config.fontSize]) / 2));
        this.book.loading.advance();
        this.book.scrollbar.setFillColor(Config.textScrollColor);
        this.book.scrollbar.hideBorder(false);
        this.book.scrollbar.setOrigin(Config.sideWidth, Config.headerHeight);
        this.book.scrollbar.setTrackSize(4, this.textHeight);
        // These are all lines, visible lines and row height. scrollTo(0) matches resetPage showing
        // the first line.
        this.book.scrollbar.setItems(this.layout.totalLines, this.layout.lineCount, this.layout.lineHeight);
        this.book.scrollbar.scrollTo(0);
        // A fresh page image is made on every layout. It is shared with the main menu through
        // mainMenu.layoutImg.
        this.book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        this.drawPage();
        this.book.loading.advance();
    }

    /**
     * Draws the background, the footer with the back label (and, for a range of entries, the
     * arrows and the entry counter as the reader shows them) and the visible lines into the
     * shared page image.
     */
    private void drawPage() {
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        this.book.mainMenu.drawBackground(g, false);
        this.book.mainMenu.drawLabels(g, (byte) 0, (byte) 0, (byte) 3);
        if (this.numbered && this.firstEntry != this.lastEntry) {
            // The counter is 1-based within the range. First 3, last 7 and current 5 give "3/5".
            String label = "" + (this.currentEntry - this.firstEntry + 1) + "/" + (this.lastEntry - this.firstEntry + 1);
            int labelWidth = this.book.numFont.measureWidth(label);
            // The left arrow shows only when there is an earlier entry, the right one only when
            // there is a later one.
            this.book.mainMenu.drawArrows(g, this.currentEntry > this.firstEntry, this.currentEntry < this.lastEntry, labelWidth + 4);
            // This centres the counter vertically in the footer. Screen 320, footer 30 and font 10
            // give 320 - 10 - 10 = 300.
            int labelY = Config.screenHeight - (Config.footerHeight - this.book.numFont.getHeight()) / 2 - this.book.numFont.getHeight();
            this.book.numFont.drawText(g, label, (Config.screenWidth - labelWidth) / 2, labelY, (byte) 1, Config.numberLeftAligned ? (byte) 0 : (byte) 2);
        }
        this.layout.setGraphics(g);
        this.layout.draw();
    }

    private void showEntry(int entry) {
        this.currentEntry = entry;
        // loadText sets needsInit, so keys are ignored until the next paint lays the new entry
        // out.
        this.loadText();
        this.repaint();
    }

    protected final void keyPressed(int key) {
        // Keys wait until the text is laid out.
        if (this.needsInit || this.busy) {
            return;
        }
        switch (key) {
            case -1:
                // The scroll bar moves only when the layout really moved, so the two stay in step
                // at the ends.
                if (this.layout.previousLine()) {
                    this.book.scrollbar.scrollBackward();
                    this.drawPage();
                    this.repaint();
                }
                break;
            case -2:
                if (this.layout.nextLine()) {
                    this.book.scrollbar.scrollForward();
                    this.drawPage();
                    this.repaint();
                }
                break;
            case -3:
                if (this.numbered && this.currentEntry > this.firstEntry) {
                    this.showEntry(this.currentEntry - 1);
                }
                break;
            case -4:
                if (this.numbered && this.currentEntry < this.lastEntry) {
                    this.showEntry(this.currentEntry + 1);
                }
                break;
            // -6 and -5 (left soft key and fire from the footer taps) have no case, so they do
            // nothing here.
            case -7:
            case -22:
                this.book.setCurrent(this.caller);
                break;
            default:
                break;
        }
    }

    /**
     * Held up and down keep scrolling.
     */
    protected final void keyRepeated(int key) {
        if (key == -1 || key == -2) {
            this.keyPressed(key);
        }
    }

    protected final void sizeChanged(int width, int height) {
        // Only a rotation while this screen is shown and laid out is handled here; otherwise the
        // next first paint lays the text out at the new size.
        if (this.book.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth && !this.needsInit) {
            // busy keeps keys out and makes paint show the loading screen while the text is laid
            // out again.
            this.busy = true;
            this.book.mainMenu.resize(width, height, this);
            this.layoutText();
            this.busy = false;
            this.repaint();
        }
    }

    protected final void pointerPressed(int x, int y) {
        this.book.pointerManager.press(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.book.pointerManager.release(x, y);
        // Only footer taps are used; a content tap (20) does nothing.
        switch (this.book.pointerManager.getAction()) {
            case 31:
                this.keyPressed(-6);
                break;
            case 32:
                this.keyPressed(-5);
                break;
            case 33:
                this.keyPressed(-7);
                break;
            default:
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        this.book.pointerManager.drag(x, y);
        switch (this.book.pointerManager.getAction()) {
            // Dragging down moves on a line like the down key, and dragging right goes to the next
            // entry.
            case 21:
                this.keyPressed(-2);
                break;
            case 22:
                this.keyPressed(-4);
                break;
            case 23:
                this.keyPressed(-1);
                break;
            case 24:
                this.keyPressed(-3);
                break;
            default:
                break;
        }
    }
}
