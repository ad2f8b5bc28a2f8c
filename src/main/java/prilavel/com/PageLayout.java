package prilavel.com;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Lays out and draws text pages with bitmap glyphs from the mth.nf resources.
public final class PageLayout {

    // Glyph strip image and per-glyph x-offsets
    private Image glyphStrip;
    /**
     * glyphWidth takes the difference of neighbouring entries, so entry n is the x of glyph n's
     * left edge in glyphStrip; the table must hold one entry past the highest code drawn.
     */
    private short[] glyphOffsets;

    // Raw page bytes, line breaks are written into it in place
    private byte[] text;
    // The text last laid out; its -32 bytes are the soft breaks that layout wrote
    private byte[] laidOutText;

    private byte spacing = 0;
    public byte lineHeight = 14;      // Current line height
    public byte lineCount;            // Lines per page

    /**
     * Set when the visible page reaches textEnd; nextLine refuses to scroll while it is set, and
     * previousLine clears it.
     */
    protected boolean atLastLine = false;

    private int rowStart = 0;         // First vertical baseline
    private int originX = 0;          // Draw origin X
    private int lineStart = 0;        // First visible character
    private int lineEnd;              // Last visible character
    public int linesShown;            // Lines scrolled past the start of the text
    private int drawX;                // Current draw X (left edge of glyph)
    private int drawY;                // Current draw Y

    private int offsetPadding = 0;
    private int lineWidth = 0;        // Layout width
    /**
     * layoutText divides this by lineHeight to get lineCount; for example, a height of 200 with an
     * 18-pixel line gives 11 lines.
     */
    private int pageHeight = 0;

    public int totalLines;            // Total lines of laid-out text
    private int textStart;            // First character of the text
    private int textEnd;              // Last character of the text

    /**
     * draw hands this straight to drawGlyph and the highlight fills, so setGraphics has to be
     * called before the first draw.
     */
    private Graphics graphics = null;

    /**
     * Each row is {start, end, glyphCount}; highlightCount is the index of the last used row, and
     * -1 means there are none.
     */
    private int[][] highlights = null;
    /**
     * One {spaces, slack} pair per visible line, built by layoutText, shifted by nextLine and
     * previousLine, and read by draw to spread each line's slack over its spaces.
     */
    private int[][] lineSpans;
    private boolean justify = true;
    private short highlightCount = -1;

    // Row heights per font size: wide rows are used when the text has mark codes (>= 233)
    public short[] wideRowHeights = {28, 35, 40, 47};
    public short[] narrowRowHeights = {16, 21, 24, 26};

    /**
     * A per-size pixel amount that drawGlyph lifts a mark by when the byte after its base glyph is
     * -16 (code 240).
     */
    private byte[] adjustments;
    /**
     * Set by layoutText when the text holds marks; it chooses the row height and the 6-pixel drop
     * for highlight fills.
     */
    private boolean wideMode = false;
    /**
     * Counts the soft and hard breaks written by the last layout, so getBreakPositions can size
     * its array without a second pass.
     */
    private short breakCount = 0;
    private MBook book;
    /**
     * These hold the last non-mark glyph that draw drew; drawGlyph places any following mark
     * relative to it, and -1 means none has been drawn yet.
     */
    private int lastCode = -1;
    private int lastCodePos = -1;
    /**
     * Per-size vertical offsets for marks; drawGlyph indexes them by lastCode, or by lastCode +
     * 256 for marks 236 and 238, so each size spans 512 entries.
     */
    private byte[] extraOffsets;
    /**
     * The number of font sizes, read from the first byte of mth.set; it sizes the height tables,
     * and nextFontSize wraps around at it.
     */
    private byte sizeCount = 4;
    private boolean selectMode = false;

    /**
     * Indexed by Config.fontType to choose the resource folder that all font files are read from.
     */
    private String[] folderNames = {"nf1/", "nf2/"};

    /**
     * The constructor only reads the per-size row heights; glyphs are not loaded until setFontSize
     * or nextFontSize runs, and glyphWidth and draw both read the glyph tables that those calls
     * fill.
     */
    public PageLayout(MBook book) {
        this.book = book;
        this.highlights = new int[1000][3];
        this.loadSettings();
    }

    /**
     * This returns the same array that layout writes breaks into, so a caller sees those rewritten
     * bytes.
     */
    public final byte[] getText() {
        return this.text;
    }

    /**
     * mth.set holds one count byte, then three bytes per size: wide row height, narrow row height
     * and adjustment. If the stream cannot be opened, the exception is printed and the built-in
     * heights stay in use.
     */
    public final void loadSettings() {
        try {
            InputStream is = getClass().getResourceAsStream(new StringBuffer()
                    .append("/mth.fo/mth.nf/").append(this.folderNames[Config.fontType])
                    .append("mth.set").toString());
            byte[] buf = new byte[1];
            is.read(buf);
            this.sizeCount = buf[0];
            // After the count byte, available() is taken as the length of the rest, which is read
            // in one call.
            buf = new byte[is.available()];
            is.read(buf);
            is.close();
            this.wideRowHeights = new short[this.sizeCount];
            this.narrowRowHeights = new short[this.sizeCount];
            this.adjustments = new byte[this.sizeCount];
            for (int i = 0; i < this.sizeCount; i++) {
                this.wideRowHeights[i] = buf[i * 3];
                this.narrowRowHeights[i] = buf[i * 3 + 1];
                this.adjustments[i] = buf[i * 3 + 2];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the size in Config.fontSize and sets lineHeight to the narrow row height plus 2. It
     * then loads the strip image, whose name ends in size + 1 (size 0 loads mth.nf1), followed by
     * the offset table and the mark-offset table for that size.
     */
    private void loadFontSize(byte size) {
        try {
            int idx;
            Config.fontSize = size;
            this.lineHeight = (byte) (this.narrowRowHeights[Config.fontSize] + 2);
            this.glyphStrip = null;
            this.glyphStrip = this.book.glfu.loadImage(new StringBuffer().append("/mth.fo/mth.nf/")
                    .append(this.folderNames[Config.fontType]).append("mth.nf").append(Config.fontSize + 1).toString());
            InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/mth.fo/mth.nf/")
                    .append(this.folderNames[Config.fontType]).append("mth.info").toString());
            byte[] raw = new byte[is.available()];
            is.read(raw);
            is.close();
            // mth.info stores one table per size back to back, so each table has raw.length / (2 *
            // sizeCount) shorts; the table for a size starts at fontSize * 512 bytes. For example,
            // 2048 bytes with 4 sizes gives 256 offsets each, and size 2 starts at byte 1024.
            this.glyphOffsets = new short[raw.length / (this.sizeCount << 1)];
            idx = Config.fontSize << 9;
            for (int i = 0; i < this.glyphOffsets.length; i++) {
                this.glyphOffsets[i] = ImageUtil.toShort(raw[idx + (i << 1)], raw[idx + (i << 1) + 1]);
            }
            is = getClass().getResourceAsStream(new StringBuffer().append("/mth.fo/mth.nf/")
                    .append(this.folderNames[Config.fontType]).append("mth.erab").toString());
            raw = new byte[is.available()];
            is.read(raw);
            is.close();
            // mth.erab gives each size raw.length / 4 bytes, which also start at fontSize * 512;
            // with 2048 bytes that is 512 per size, enough for the lastCode + 256 lookup.
            this.extraOffsets = new byte[raw.length / 4];
            idx = Config.fontSize << 9;
            for (int i = 0; i < this.extraOffsets.length; i++) {
                this.extraOffsets[i] = raw[idx + i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positions always run from 0 to length - 1 of the given array; for example, a length of
     * 500 gives 0..499. Layout and reshaping happen only in resetPage or resetPageKeepHighlights,
     * so one of those should follow before draw.
     */
    public final void setText(byte[] text, int offset, int length) {
        this.text = text;
        this.textStart = 0;
        this.textEnd = length - 1;
        this.lineStart = 0;
        this.lineEnd = this.textEnd;
    }

    /**
     * With justify off, draw gives spaces their natural width; layoutText calls this first and
     * turns justify back on once lineSpans has been rebuilt.
     */
    public final void disableJustify() {
        this.justify = false;
        this.lineSpans = null;
    }

    /**
     * Returns {spaces, slack}, where slack is lineWidth minus the measured width. A hard break
     * (-10) forces {0, 0}, so a line that ends a paragraph is not stretched. Bytes -23..-1 (codes
     * 233..255) add no width. For example, width 100 with 80 used and 4 spaces gives {4, 20}.
     */
    private int[] measureLine(byte[] glyphs, int start, int end) {
        int spaces = 0;
        // width of leading space glyph
        int width = glyphWidth(-33);
        for (int i = start; i <= end; i++) {
            if (glyphs[i] == -33) {
                spaces++;
            } else if (glyphs[i] == -10) {
                spaces = 0;
                width = this.lineWidth;
                break;
            }
            if (glyphs[i] >= 0 || glyphs[i] <= -24) {
                width += glyphWidth(glyphs[i]);
            }
        }
        return new int[]{spaces, this.lineWidth - width};
    }

    /**
     * A greedy word wrap in one pass: a word's width includes its trailing space, and startPos is
     * the space before the current word. When a word does not fit, that space becomes a soft break
     * (-32). For example, with 30 pixels left and a 40-pixel word, the break goes in and 100 - 40
     * = 60 pixels remain on the new line.
     */
    private void layoutText(int start, int end) {
        int code;

        disableJustify();
        int rows = 0;        // total rows in page
        int markCount = 0;
        int startPos = 0;    // start of current word
        int width = 0;       // total width of current word
        int widthLeft = this.lineWidth;   // remaining width in line
        this.breakCount = 0;
        for (int i = start; i <= end; i++) {
            code = this.text[i];
            // Laid out again, the text's soft breaks are spaces again, so it wraps anew.
            if (code == -32 && this.text == this.laidOutText) {
                this.text[i] = -33;
                code = -33;
            }
            if (code < 0) {
                code += 256;
            }
            // Byte values are signed, so 256 is added first; codes 233 and up, but for the break
            // 246, are marks drawn over the previous glyph, so they add no width but switch the
            // page to the taller wide rows.
            if (code >= 233 && code != 246) {
                // Mark codes are counted but take no width
                markCount++;
            } else {
                width += glyphWidth(code);
                if (code == 224 || code == 246) {
                    rows++;
                    if (widthLeft - width < 0) {
                        rows++;
                        // The line overflowed, so the break is put at the start of the current
                        // word by overwriting that byte with -32; rows counts the extra line, and
                        // breakCount grows so getBreakPositions can size its array.
                        this.text[startPos] = -32;
                        this.breakCount++;
                    }
                    // Codes 224 and 246 force a new line and are rewritten in place to -10
                    // (246), so laying out twice still sees them as hard breaks, apart from the
                    // soft breaks (-32) that the first layout wrote.
                    this.text[i] = -10;
                    startPos = i;
                    width = 0;
                    widthLeft = this.lineWidth;
                    this.breakCount++;
                } else if (code == 223) {
                    if (widthLeft - width < 0) {
                        this.text[startPos] = -32;
                        rows++;
                        this.breakCount++;
                        startPos = i;
                        // The wrapped word now opens the new line, so its width is already used up
                        // there.
                        widthLeft = this.lineWidth - width;
                        width = 0;
                    } else {
                        widthLeft -= width;
                        startPos = i;
                        width = 0;
                    }
                }
            }
        }
        // The last word has no trailing space or break, so it is checked for overflow here, after
        // the loop.
        if (widthLeft - width < 0) {
            this.text[startPos] = -32;
            rows++;
            this.breakCount++;
        }
        // This is remembered so that the next layout of the same array turns its -32 bytes back
        // into spaces before wrapping again.
        this.laidOutText = this.text;
        // A text of one byte or none is counted as 0 lines.
        if (end > 0) {
            this.totalLines = rows + 1;
        } else {
            this.totalLines = 0;
        }

        // For example, a narrow row of 16 gives lineHeight 18, and a page height of 200 then gives
        // 11 lines.
        if (markCount > 0) {
            this.lineHeight = (byte) (this.wideRowHeights[Config.fontSize] + 2);
            setLineCount((byte) (this.pageHeight / this.lineHeight));
            this.wideMode = true;
        } else {
            this.lineHeight = (byte) (this.narrowRowHeights[Config.fontSize] + 2);
            setLineCount((byte) (this.pageHeight / this.lineHeight));
            this.wideMode = false;
        }

        // Collect span data for the visible page
        this.atLastLine = false;
        // An empty text leaves lineEnd at -1, so the loop in draw runs no times.
        if (this.textEnd < 0) {
            this.lineStart = this.textStart;
            this.lineEnd = -1;
            return;
        }
        this.lineStart = this.lineEnd = this.textStart;
        this.linesShown = 0;
        // Builds the first page: each visible line is scanned up to its break or textEnd, its span
        // is recorded, and lineEnd then moves past that break.
        if (this.lineCount != 0) {
            this.lineSpans = new int[this.lineCount][2];
            this.justify = true;
            for (int i = 1; i <= this.lineCount; i++) {
                int last = this.lineEnd;
                while (this.text[last] != -32 && this.text[last] != -10 && last < this.textEnd) {
                    last++;
                }
                int[] span = measureLine(this.text, this.lineEnd, last);
                this.lineSpans[i - 1][0] = span[0];
                this.lineSpans[i - 1][1] = span[1];
                this.lineEnd = last + 1;
                // The final line of the text is never stretched, so its span is zeroed.
                if (last == this.textEnd) {
                    this.lineEnd = this.textEnd + 1;
                    this.atLastLine = true;
                    this.lineSpans[i - 1][0] = 0;
                    this.lineSpans[i - 1][1] = 0;
                    break;
                }
            }
            // lineEnd stood one past the last line's break; stepping back makes it the inclusive
            // last visible byte.
            this.lineEnd--;
        } else {
            // With lineCount 0 the whole text is visible, and since lineSpans stays null, draw
            // does not justify.
            this.lineEnd = this.textEnd;
        }
    }

    /**
     * The width is the gap between two neighbouring offsets; for example, offsets 120 and 131 for
     * codes 65 and 66 give 11 pixels. Negative bytes map to 128..255, and the break codes 224 and
     * 246 take no width.
     */
    public final int glyphWidth(int code) {
        if (code < 0) {
            code += 256;
        }
        int diff = this.glyphOffsets[code + 1] - this.glyphOffsets[code];
        if (code == 224 || code == 246) {
            diff = 0;
        }
        return diff;
    }

    /** The width that draw() gives glyphs[start..end-1] in this page's font: marks 233 to 240 take none. */
    public final short measureText(byte[] glyphs, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int code = glyphs[i] & 0xFF;
            if (code < 233 || code > 240) {
                width += glyphWidth(code);
            }
        }
        return (short) width;
    }

    /**
     * Walks from lineStart to lineEnd. The pen moves right from originX, or left from originX +
     * lineWidth when Config.pageMarked is set. Marks are drawn at the pen without moving it, and
     * each space grows by extraPerSpace. A break moves down by lineHeight and loads the next
     * line's span.
     */
    public final void draw() {
        int row, remainder, extraPerSpace;
        row = remainder = extraPerSpace = 0;
        // For example, a slack of 23 over 5 spaces gives 4 pixels per space with a remainder of 3,
        // so the first three spaces get 5 pixels.
        if (this.lineSpans != null && this.lineSpans[0][0] != 0 && this.justify) {
            extraPerSpace = this.lineSpans[0][1] / this.lineSpans[0][0];
            remainder = this.lineSpans[0][1] % this.lineSpans[0][0];
        }
        int y = this.rowStart + 1;

        int code;
        int x;
        int pos = this.lineStart;

        if (!Config.pageMarked) {
            x = this.originX;
        } else {
            x = this.originX + this.lineWidth;
        }
        setOrigin(x, y);
        while (pos <= this.lineEnd) {
            code = this.text[pos];
            if (code < 0) {
                code += 256;
            }
            // Soft breaks (-32) arrive here as code 224 and hard breaks (-10) as 246; neither is
            // drawn.
            if (code != 224 && code != 246 && code != 223) {
                // The mark is drawn at the current pen without advancing it; drawGlyph moves it up
                // or down relative to lastCode.
                if (code >= 233 && code <= 240) {
                    setOrigin(x, y);
                    drawGlyph(this.glyphStrip, code, this.graphics);
                } else {
                    // The fill is drawn before the glyph so that the glyph lands on top of it.
                    drawHighlight(pos, this.graphics);
                    if (!Config.pageMarked) {
                        drawGlyph(this.glyphStrip, code, this.graphics);
                        x += glyphWidth(code);
                        setOrigin(x, y);
                    } else {
                        x -= glyphWidth(code);
                        setOrigin(x, y);
                        drawGlyph(this.glyphStrip, code, this.graphics);
                    }
                    this.lastCode = code;
                    this.lastCodePos = pos;
                }
                pos++;
            } else {
                if (code == 224 || code == 246) {
                    extraPerSpace = 0;
                    remainder = 0;
                    row++;
                    // row counts the lines drawn so far; lineSpans only covers lineCount rows, so
                    // row is checked against it.
                    if (this.justify && this.lineSpans != null && row < this.lineCount && this.lineSpans[row][0] != 0) {
                        extraPerSpace = this.lineSpans[row][1] / this.lineSpans[row][0];
                        remainder = this.lineSpans[row][1] % this.lineSpans[row][0];
                    }
                    y += this.lineHeight;
                    if (!Config.pageMarked) {
                        x = this.originX;
                    } else {
                        x = this.originX + this.lineWidth;
                    }
                    setOrigin(x, y);
                } else if (code == 223) {
                    // A space draws no glyph; only its widened gap is filled when it falls inside
                    // a selection.
                    int startX = x;
                    drawHighlight(pos, this.graphics);
                    if (!Config.pageMarked) {
                        x += glyphWidth(code);
                        x += extraPerSpace;
                        // Each space takes the remainder one pixel at a time until remainder is used
                        // up, so the whole slack is spread out.
                        if (remainder > 0) {
                            x++;
                            remainder--;
                        }
                        drawHighlightRange(pos, x - startX, this.graphics);
                    } else {
                        x -= glyphWidth(code);
                        x -= extraPerSpace;
                        if (remainder > 0) {
                            x--;
                            remainder--;
                        }
                        drawHighlightRange(pos, startX - x, this.graphics);
                    }
                    setOrigin(x, y);
                }
                pos++;
            }
        }
    }

    /**
     * Passes the whole text array to PersianTextReshaper.reshape; both reset methods call this
     * only after layout and only when Config.pageMarked is false.
     */
    private void reshapeText() {
        PersianTextReshaper shaper = new PersianTextReshaper();
        shaper.reshape(this.text);
    }

    /**
     * Lays the text out again from its start and returns to the top of the page; linesShown is
     * reset inside layoutText.
     */
    public final void resetPage() {
        this.rowStart = 0;
        this.atLastLine = false;
        // Unlike resetPageKeepHighlights, this also removes all highlights.
        this.highlightCount = -1;//unhighlight
        layoutText(this.textStart, this.textEnd);
        if (!Config.pageMarked) {
            reshapeText();
        }
    }

    public final void resetPageKeepHighlights() {
        this.rowStart = 0;
        this.atLastLine = false;
        layoutText(this.textStart, this.textEnd);
        if (!Config.pageMarked) {
            reshapeText();
        }
    }

    /**
     * Only stores the pen position; drawGlyph and the highlight fills read drawX and drawY.
     */
    private void setOrigin(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    /**
     * Copies the strip region that starts at glyphOffsets[code], always using the wide row height.
     * Marks 233..240 placed after a base glyph are shifted: 236 and 238 use the upper half of
     * extraOffsets plus 3, and the others use the lower half minus 3. Those others are lifted
     * further by the size's adjustment when the byte after the base glyph is -16.
     */
    private void drawGlyph(Image src, int code, Graphics graphics) {
        short rowHeight = this.wideRowHeights[Config.fontSize];
        int width = glyphWidth(code);
        int y = this.drawY;
        if (code >= 233 && code <= 240 && this.lastCode != -1) {
            if (code == 236 || code == 238) {
                y += this.extraOffsets[this.lastCode + 256] + 3;
            } else {
                y += this.extraOffsets[this.lastCode] - 3;
                if (code != 240 && this.lastCodePos != -1 && this.text[this.lastCodePos + 1] == -16) {
                    y -= this.adjustments[Config.fontSize];
                }
            }
        }
        graphics.drawRegion(src, this.glyphOffsets[code], 0, width, rowHeight, 0, this.drawX, y, 0);
    }

    /**
     * Forward, entries 1..lineCount-1 move down one slot, freeing the last; backward, entries
     * lineCount-2..0 move up one slot, freeing slot 0. For example, with 3 lines forward, [1] goes
     * to [0] and [2] goes to [1].
     */
    private void shiftLines(boolean forward) {
        int direction = forward ? 1 : -1;
        int start = forward ? 1 : this.lineCount - 2;
        for (int i = 1; i < this.lineCount; i++) {
            this.lineSpans[start - direction][0] = this.lineSpans[start][0];
            this.lineSpans[start - direction][1] = this.lineSpans[start][1];
            start += direction;
        }
    }

    public final boolean nextLine() {
        if (!this.atLastLine) {
            if (this.lineCount + this.linesShown + 1 > this.totalLines) {
                return false;
            }
            this.linesShown++;
            int idx = this.lineStart;
            // The top line is dropped by moving lineStart past the first break at or after it.
            while (this.text[idx] != -32 && this.text[idx] != -10) {
                idx++;
            }
            this.lineStart = idx + 1;
            // The new bottom line starts just after the old lineEnd, which is a break, and runs to
            // the next break or to textEnd.
            idx = this.lineEnd + 1;
            int last = idx;
            while (this.text[last] != -32 && this.text[last] != -10 && last < this.textEnd) {
                last++;
            }
            int[] span = measureLine(this.text, this.lineEnd + 1, last);
            if (this.lineSpans != null && this.justify) {
                shiftLines(true);
                this.lineSpans[this.lineCount - 1][0] = span[0];
                this.lineSpans[this.lineCount - 1][1] = span[1];
            }
            this.lineEnd = last;
            if (last == this.textEnd) {
                this.atLastLine = true;
                this.lineEnd = this.textEnd;
                if (this.justify) {
                    this.lineSpans[this.lineCount - 1][0] = 0;
                    this.lineSpans[this.lineCount - 1][1] = 0;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Scrolls up one line. If either of the two bytes before lineStart is not a break, it scans
     * back from lineStart - 2 to the previous break; two breaks in a row mean an empty line, so it
     * steps back one byte. lineEnd then drops back to the break before it.
     */
    public final boolean previousLine() {
        if (this.linesShown != 0) {
            this.linesShown--;
            int last = this.lineStart;
            if ((this.text[this.lineStart - 1] != -32 && this.text[this.lineStart - 1] != -10)
                    || (this.lineStart != 1 && this.text[this.lineStart - 2] != -32 && this.text[this.lineStart - 2] != -10)) {
                int idx = this.lineStart - 2;
                last = idx + 1;
                while (idx > 0 && this.text[idx] != -32 && this.text[idx] != -10) {
                    idx--;
                }
                this.lineStart = idx + 1;
                // When the scan stops at index 0 and no break is there, the line begins at the
                // first byte of the text.
                if (idx == 0 && this.text[idx] != -32 && this.text[idx] != -10) {
                    this.lineStart = idx;
                }
            } else {
                this.lineStart--;
            }
            // The new top line is measured from the new lineStart to the old one, which is the
            // break that ends it.
            int[] span = measureLine(this.text, this.lineStart, last);
            int idx = this.lineEnd - 1;
            while (this.text[idx] != -32 && this.text[idx] != -10) {
                idx--;
            }
            this.lineEnd = idx;
            if (this.lineSpans != null && this.justify) {
                shiftLines(false);
                this.lineSpans[0][0] = span[0];
                this.lineSpans[0][1] = span[1];
            }
            if (this.atLastLine) {
                this.atLastLine = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Calls nextLine up to lineCount times and stops at the first refusal, so near the end a page
     * can move by fewer lines; it returns true if at least one line moved.
     */
    public final boolean nextPage() {
        boolean moved = false;
        for (int i = 0; i < this.lineCount; i++) {
            if (!nextLine()) break;
            moved = true;
        }
        return moved ? true : false;
    }

    /**
     * This mirrors nextPage using previousLine, and it stops once linesShown reaches 0.
     */
    public final boolean previousPage() {
        boolean moved = false;
        for (int i = 0; i < this.lineCount; i++) {
            if (!previousLine()) break;
            moved = true;
        }
        return moved ? true : false;
    }

    /**
     * Drops every highlight by setting the count to -1; selectMode is not changed here, whereas
     * endSelection clears both.
     */
    public final void clearSelection(int index) {
        this.highlightCount = -1;
    }

    /**
     * A count of -1 maps to 0, which layoutText treats as showing the whole text; other values are
     * cast to a byte.
     */
    public final void setLineCount(int count) {
        if (count != -1) {
            this.lineCount = (byte) count;
        } else {
            this.lineCount = 0;
        }
    }

    /**
     * This takes effect only at the next layout, which wraps and justifies against the new width.
     */
    public final void setWidth(int w) {
        this.lineWidth = w;
    }

    public final void setPageHeight(int h) {
        this.pageHeight = h;
    }

    public final int getLineStart() {
        return this.lineStart;
    }

    /**
     * Glyph widths change with the size, so a reset is needed to wrap the text again at the new
     * widths.
     */
    public final void setFontSize(byte size) {
        loadFontSize(size);
    }

    /**
     * The size wraps around; for example, with 4 sizes, size 3 moves to 0.
     */
    public final void nextFontSize() {
        byte next = (byte) (Config.fontSize + 1);
        loadFontSize((byte) (next % this.sizeCount));
    }

    /**
     * x is the left edge the pen starts from (or the left end of the right-to-left line), and y is
     * the row draw starts one pixel below.
     */
    public final void setPosition(int x, int y) {
        this.originX = x;
        this.rowStart = y;
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // Highlight representation:
    // [0] = start index
    // [1] = end index
    // [2] = glyph count (a larger count at the same start wins)
    public final void addHighlight(int start, int index, int glyphCount) {
        if (this.highlightCount >= this.highlights.length - 1) {
            return;
        }
        for (int i = 0; i <= this.highlightCount; i++) {
            if (this.highlights[i][0] == start) {
                if (this.highlights[i][2] > glyphCount) {
                    return;
                }
                this.highlights[i][0] = start;
                this.highlights[i][1] = index;
                this.highlights[i][2] = glyphCount;
                return;
            }
        }
        this.highlightCount++;
        this.highlights[this.highlightCount][0] = start;
        this.highlights[this.highlightCount][1] = index;
        this.highlights[this.highlightCount][2] = glyphCount;
    }

    /**
     * Returns the smallest start among all highlights, or 9999999 when there are none.
     */
    public final int getFirstHighlight() {
        int minIndex = 9999999;
        for (short i = 0; i <= this.highlightCount; i++) {
            if (this.highlights[i][0] < minIndex) {
                minIndex = this.highlights[i][0];
            }
        }
        return minIndex;
    }

    /**
     * Fills a space's widened gap, but only during a selection and only when the index falls
     * inside the current range; with highlightCount at -1 it draws nothing.
     */
    private void drawHighlightRange(int textIndex, int width, Graphics graphics) {
        if (this.highlightCount < 0) {
            return;
        }
        short height = this.wideMode ? this.wideRowHeights[Config.fontSize] : this.narrowRowHeights[Config.fontSize];
        int drawY = this.wideMode ? this.drawY : this.drawY + 6;
        // For example, with start 10 and end 4, index 7 fails both tests and is filled, but index
        // 4 passes only one test and is not.
        if (this.selectMode && (this.highlights[this.highlightCount][0] <= textIndex) == (this.highlights[this.highlightCount][1] >= textIndex)) {
            graphics.setColor(Config.highlightColor);
            if (!Config.pageMarked) {
                graphics.fillRect(this.drawX, drawY, width, height);
            } else {
                graphics.fillRect(this.drawX - width, drawY, width, height);
            }
        }
    }

    /**
     * During a selection, each glyph inside the current range is filled one by one. Otherwise,
     * every stored highlight that starts here is filled as one rectangle whose width covers its
     * glyphCount glyphs, measured from the pen.
     */
    private void drawHighlight(int textIndex, Graphics graphics) {
        if (this.selectMode) {
            short height = this.wideMode ? this.wideRowHeights[Config.fontSize] : this.narrowRowHeights[Config.fontSize];
            int drawY = this.wideMode ? this.drawY : this.drawY + 6;
            // During selection only the current range at highlightCount is filled.
            // Marked backwards (start after end), that is the glyphs between end and start.
            if ((this.highlights[this.highlightCount][0] <= textIndex) == (this.highlights[this.highlightCount][1] >= textIndex)) {
                graphics.setColor(Config.highlightColor);
                if (!Config.pageMarked) {
                    graphics.fillRect(this.drawX, drawY, glyphWidth(this.text[textIndex]), height);
                } else {
                    graphics.fillRect(this.drawX - glyphWidth(this.text[textIndex]), drawY, glyphWidth(this.text[textIndex]), height);
                }
            }
        } else {
            // Only bytes outside -23..-1 count toward glyphCount; for example, a count of 3 over
            // A, mark, B, C takes the widths of A, B and C.
            for (short i = 0; i <= this.highlightCount; i++) {
                if (this.highlights[i][0] == textIndex) {
                    graphics.setColor(Config.highlightColor);
                    int counter = 0;
                    int glyphCount = this.highlights[i][2];
                    int pos = textIndex;
                    int width = 0;
                    while (counter < glyphCount) {
                        if (this.text[pos] < -23 || this.text[pos] >= 0) {
                            counter++;
                            width += glyphWidth(this.text[pos]);
                        }
                        pos++;
                    }
                    if (this.wideMode) {
                        graphics.fillRect(Config.pageMarked ? this.drawX - width : this.drawX, this.drawY, width, this.wideRowHeights[Config.fontSize]);
                    } else if (Config.pageMarked) {
                        graphics.fillRect(this.drawX - width, this.drawY + 6, width, this.narrowRowHeights[Config.fontSize]);
                    } else {
                        graphics.fillRect(this.drawX, this.drawY + 6, width, this.narrowRowHeights[Config.fontSize]);
                    }
                }
            }
        }
    }

    /**
     * Collects the indices of every -32 and -10 byte in the whole array, in order; it returns null
     * when the last layout wrote no breaks.
     */
    public final short[] getBreakPositions() {
        short[] positions = null;
        if (this.breakCount > 0) {
            positions = new short[this.breakCount];
            int idx = 0;
            for (int i = 0; i < this.text.length; i++) {
                if (this.text[i] == -32 || this.text[i] == -10) {
                    positions[idx] = (short) i;
                    idx++;
                }
            }
        }
        return positions;
    }

    public final boolean isWideMode() {
        return this.wideMode;
    }

    /**
     * Starts a range at row 0 with both ends at index, which replaces any stored highlights;
     * selectMode makes drawHighlight fill only this range.
     */
    public final void startSelection(int index) {
        this.selectMode = true;
        this.highlightCount = 0;
        this.highlights[this.highlightCount][0] = index;
        this.highlights[this.highlightCount][1] = index;
    }

    /**
     * Moves only the end; an end before the start gives a backward range, which draw fills between
     * the two ends.
     */
    public final void extendSelection(int index) {
        this.highlights[this.highlightCount][1] = index;
    }

    /**
     * Leaves selection mode and drops all highlights, including the range just selected.
     */
    public final void endSelection() {
        this.selectMode = false;
        this.highlightCount = -1;
    }
}
