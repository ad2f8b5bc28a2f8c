/*
 * Renders a line-wrapped, optionally justified run of single-byte text with bitmap fonts whose
 * glyphs sit side by side in one strip image. Glyph heights are read from a settings resource at
 * construction, and loadFont reads the strip images and a table of glyph x offsets. setText,
 * setLineWidth and setSectionCount then feed wrapLines, which writes break bytes into the text
 * itself and computes per-line spacing. After setOrigin and setGraphics, drawText walks the same
 * bytes to place each glyph. Text bytes are read as unsigned values 0 to 255 throughout, so 224 is
 * stored as -32, 246 as -10 and 223 as -33.
 */
package prilavel.com;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleFont {
    /**
     * Text buffer shared with the caller; wrapLines overwrites bytes in it with break codes.
     */
    private byte[] textData;
    private int breakIndex;
    public int lineCount;
    /**
     * X position of each glyph in the strip image, indexed by unsigned byte, so a glyph's width is
     * the next entry minus its own.
     */
    public short[] charOffsets;
    private MBook book;
    private Image[] tileImages = null;
    public Image currentImage = null;
    private int drawX;
    /**
     * Number of lines wrapLines measures for justification and that drawText then draws; zero
     * means the whole text is drawn unjustified.
     */
    private byte sectionCount;
    private int drawY;
    private int endIndex;
    private Graphics graphics = null;
    /**
     * One row per line: the count of spaces and the pixels left over to spread across them.
     */
    private int[][] lineMetrics = null;
    private byte fontIndex = 0;

    public byte lineSpacing = 14;
    private byte fontCount = 2;
    private boolean metricsValid = true;
    private int textStart;
    private int textEnd;
    public short[] glyphHeights = {32, 47};
    private short[] heightTable = {16, 21};
    private byte[] flagTable;
    private int startY = 0;
    private int startX = 0;
    private short breakCount = 0;
    private int baseOffset = 0;
    private int lineWidth = 0;
    /**
     * startIndex and endIndex bound the bytes drawText draws, both inclusive.
     */
    private int startIndex;


    public TitleFont(MBook book) {
        this.book = book;
        this.tileImages = new Image[2];
        this.loadSettings();
    }

    private void loadSettings() {
        InputStream in = null;

        try {
            in = this.getClass().getResourceAsStream("/mth.fo/mth.tf/mth.set");
            // The first byte gives the number of fonts, and the rest, read in one go, holds their
            // entries; on any failure the trace is printed and fields keep the values assigned
            // before it, at first the two-font defaults.
            byte[] data = new byte[1];
            in.read(data);
            this.fontCount = data[0];
            data = new byte[in.available()];
            in.read(data);
            in.close();
            this.glyphHeights = new short[this.fontCount];
            this.heightTable = new short[this.fontCount];
            this.flagTable = new byte[this.fontCount];

            // three bytes per font
            for (int i = 0; i < this.fontCount; i++) {
                this.glyphHeights[i] = (short) data[i * 3];
                this.heightTable[i] = (short) data[i * 3 + 1];
                this.flagTable[i] = data[i * 3 + 2];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * true picks the first strip, false the one loadFont loads only when Config.singleFont is off.
     */
    public final void selectImage(boolean first) {
        this.currentImage = first ? this.tileImages[0] : this.tileImages[1];
    }

    public final void setText(byte[] data, int start, int end) {
        this.textData = data;
        this.textStart = start;
        // The end is exclusive for callers and kept inclusive here: start 0 and end 10 cover
        // indexes 0 to 9.
        this.textEnd = end - 1;
        this.startIndex = start;
        // Until wrapLines runs, drawText covers the whole range.
        this.endIndex = this.textEnd;
    }

    public final void clearMetrics() {
        // drawText then draws without justification until wrapLines builds new metrics.
        this.metricsValid = false;
        this.lineMetrics = null;
    }

    public final int charWidth(int ch) {
        if (ch < 0) {
            // Bytes arrive signed, so -33 becomes 223, the space.
            ch += 256;
        }

        // Example: offsets 100 and 108 for a code and the next one give a glyph 8 pixels wide.
        int width = this.charOffsets[ch + 1] - this.charOffsets[ch];
        // The two line-break codes take no horizontal space.
        if (ch == 224 || ch == 246) {
            width = 0;
        }

        return width;
    }

    // 224 and 246 end a line, 223 is a space, 233-240 are drawn without advancing
    public final void drawText() {
        int gap = 0;
        int extra = 0;
        int line = 0;
        // Only the first line's metrics are read here; a zero space count is skipped so the
        // division never divides by zero.
        if (this.lineMetrics != null && this.lineMetrics[0][0] != 0 && this.metricsValid) {
            // gap is the extra width every space gets, and extra is the pixels left over, handed
            // out one each to the first spaces: 10 leftover pixels over 3 spaces add 4, 3 and 3.
            gap = this.lineMetrics[0][1] / this.lineMetrics[0][0];
            extra = this.lineMetrics[0][1] % this.lineMetrics[0][0];
        }

        int y = this.startY + 1;
        int x;
        if (!Config.rtl) {
            x = this.startX;
        } else {
            // Right-to-left text starts at the right edge of the line and moves left.
            x = this.startX + this.lineWidth;
        }

        this.setDrawPosition(x, y);

        for (int index = this.startIndex; index <= this.endIndex; ++index) {
            int value = this.textData[index];
            if (value < 0) {
                value += 256;
            }

            char ch = (char) value;
            if (ch != 224 && ch != 223 && ch != 246) {
                if (ch >= 233 && ch <= 240) {
                    this.setDrawPosition(x, y);
                    this.drawChar(this.currentImage, ch, this.graphics);
                    continue;
                }
                if (Config.rtl) {
                    // Moving first puts the glyph's left edge at the new x, so it ends where the
                    // previous glyph began.
                    x -= this.charWidth(ch);
                    this.setDrawPosition(x, y);
                    this.drawChar(this.currentImage, ch, this.graphics);
                    continue;
                }
                // Left-to-right glyphs are drawn at the pen and the pen then advances; the stored
                // position is synced at the end of the loop.
                this.drawChar(this.currentImage, ch, this.graphics);
                x += this.charWidth(ch);
            } else if (ch == 224 || ch == 246) {
                ++line;
                extra = 0;
                gap = 0;
                // line < sectionCount keeps the index inside lineMetrics, and the zero check
                // avoids dividing by zero on lines with no spaces.
                if (this.lineMetrics != null && this.metricsValid && line < this.sectionCount && this.lineMetrics[line][0] != 0) {
                    gap = (byte) (this.lineMetrics[line][1] / this.lineMetrics[line][0]);
                    extra = (byte) (this.lineMetrics[line][1] % this.lineMetrics[line][0]);
                }

                y += this.lineSpacing;
                if (!Config.rtl) {
                    x = this.startX;
                } else {
                    x = this.startX + this.lineWidth;
                }

                this.setDrawPosition(x, y);
                continue;
            } else if (ch == 223) {
                // Spaces are widened by gap, plus one of the extra pixels while any remain.
                if (!Config.rtl) {
                    x += this.charWidth(ch);
                    x += gap;
                    if (extra > 0) {
                        ++x;
                        --extra;
                    }
                } else {
                    x -= this.charWidth(ch);
                    x -= gap;
                    if (extra > 0) {
                        --x;
                        --extra;
                    }
                }
            }

            this.setDrawPosition(x, y);
        }
    }

    /**
     * Greedy word wrap over the text range. A word's width is summed up to the space that ends it;
     * if the word no longer fits in what is left of the line, the previous space becomes a soft
     * break (224). Every explicit break, 224 or 246, becomes 246, so afterwards 224 marks an
     * inserted wrap and 246 a hard break. It then measures up to sectionCount lines and sets the
     * range drawText will draw.
     */
    public final void wrapLines() {
        // Resets the vertical origin, so setOrigin has to be called after wrapping for its y to
        // take effect.
        this.startY = 0;
        int remaining = this.lineWidth;
        int lastBreak = 0;
        int wordWidth = 0;
        int start = this.textStart;
        int end = this.textEnd;
        int lineCount = 0;
        this.clearMetrics();
        this.breakCount = 0;

        for (int pos = start; pos <= end; ++pos) {
            int ch = this.textData[pos];
            if (ch < 0) {
                ch += 256;
            }

            // Marks 233-240 add no width and never break a line.
            if (ch < 233 || ch > 240) {
                // The space or break ending a word is added too, so a word carries its trailing
                // space.
                wordWidth += this.charWidth(ch);
                if (ch != 224 && ch != 246) {
                    if (ch == 223) {
                        // Example: with 20 pixels left, a word of 15 including its space fits,
                        // leaving 5 and making this space the latest break point.
                        if (remaining - wordWidth >= 0) {
                            remaining -= wordWidth;
                            lastBreak = pos;
                            wordWidth = 0;
                        } else {
                            // the word does not fit: break the line at the previous space
                            this.textData[lastBreak] = -32;
                            ++lineCount;
                            ++this.breakCount;
                            lastBreak = pos;
                            // The word that overflowed starts the new line, so its width is
                            // already used up.
                            remaining = this.lineWidth - wordWidth;
                            wordWidth = 0;
                        }
                    }
                } else {
                    ++lineCount;
                    // Text before a hard break can still overflow, costing one more line and a
                    // soft break at the previous space.
                    if (remaining - wordWidth < 0) {
                        ++lineCount;
                        this.textData[lastBreak] = -32;
                        ++this.breakCount;
                    }

                    // Both break codes are normalised to 246 so the metric pass can tell hard
                    // breaks from inserted ones.
                    this.textData[pos] = -10;
                    lastBreak = pos;
                    wordWidth = 0;
                    remaining = this.lineWidth;
                    ++this.breakCount;
                }
            }
        }

        // The last word has no trailing space to trigger the check, so it is tested here.
        if (remaining - wordWidth < 0) {
            this.textData[lastBreak] = -32;
            ++lineCount;
            ++this.breakCount;
        }

        // lineCount is one more than the breaks counted; a range whose inclusive end is 0 or less
        // reports no lines.
        if (end > 0) {
            this.lineCount = lineCount + 1;
        } else {
            this.lineCount = 0;
        }

        // With an end of -1, drawText has nothing to draw from a non-negative start.
        if (this.textEnd < 0) {
            this.startIndex = this.textStart;
            this.endIndex = -1;
        } else {
            this.startIndex = this.endIndex = this.textStart;
            this.breakIndex = 0;
            if (this.sectionCount != 0) {
                this.lineMetrics = new int[this.sectionCount][2];
                this.metricsValid = true;

                for (int section = 1; section <= this.sectionCount; ++section) {
                    int lineEnd;
                    // Finds the first soft or hard break at or after the line start, stopping at
                    // textEnd.
                    for (lineEnd = this.endIndex; this.textData[lineEnd] != -32 && this.textData[lineEnd] != -10 && lineEnd < this.textEnd; ++lineEnd) {
                    }

                    // count the spaces of the line and the width left over for justification
                    int spaces = 0;
                    int width = this.lineWidth;
                    // -33 is the space code 223, so the measured width starts with one space's
                    // width before the line's own glyphs.
                    int used = this.charWidth(-33);
                    for (int pos = this.endIndex; pos <= lineEnd; ++pos) {
                        if (this.textData[pos] == -33) {
                            ++spaces;
                        } else if (this.textData[pos] == -10) {
                            // A line ended by a hard break gets no spaces and no leftover, so it
                            // is drawn unjustified.
                            spaces = 0;
                            used = width;
                            break;
                        }

                        // Codes 0-232 count towards the width; 233 and above, stored as -23 to -1,
                        // add nothing.
                        if (this.textData[pos] >= 0 || this.textData[pos] <= -24) {
                            used += this.charWidth(this.textData[pos]);
                        }
                    }

                    this.lineMetrics[section - 1][0] = spaces;
                    this.lineMetrics[section - 1][1] = width - used;
                    this.endIndex = lineEnd + 1;
                    // The last line of the text is never stretched and ends the pass early.
                    if (lineEnd == this.textEnd) {
                        this.endIndex = this.textEnd + 1;
                        this.lineMetrics[section - 1][0] = 0;
                        this.lineMetrics[section - 1][1] = 0;
                        break;
                    }
                }

                // Steps back from the start of the next line to the inclusive end of the last
                // measured one; with 2 sections and 4 lines, drawing ends at the break closing the
                // second line.
                --this.endIndex;
            } else {
                // Without a section count the whole text is drawn, and lineMetrics stays null so
                // nothing is justified.
                this.endIndex = this.textEnd;
            }

        }
    }

    private void setDrawPosition(int x, int y) {
        this.drawX = x;
        this.drawY = y;
    }

    private void drawChar(Image image, int ch, Graphics g) {
        // The height follows Config.titleFontSize, the same index that picks the strip and offsets
        // in loadFont.
        short height = this.glyphHeights[Config.titleFontSize];
        int width = this.charWidth(ch);
        // Copies the glyph's column of the strip, untransformed, with anchor 0, which MIDP treats
        // as top-left.
        g.drawRegion(image, this.charOffsets[ch], 0, width, height, 0, this.drawX, this.drawY, 0);
    }

    public final void setSectionCount(int count) {
        if (count != -1) {
            // -1 maps to 0, so no lines are measured and the whole text is drawn.
            this.sectionCount = (byte) count;
        } else {
            this.sectionCount = 0;
        }
    }

    public final void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public final void loadFont(byte font) {
        try {
            // Lines are spaced two pixels more than the glyph height of the given font.
            this.lineSpacing = (byte) (this.glyphHeights[font] + 2);
            // The strip image follows Config.titleFontSize, numbered from 1 in the file name.
            this.tileImages[0] = this.book.glfu.loadImage("/mth.fo/mth.tf/mth.tf" + (Config.titleFontSize + 1));
            this.currentImage = this.tileImages[0];
            if (!Config.singleFont) {
                this.tileImages[1] = this.book.glfu.loadImage("/mth.fo/mth.tf/mth.tfw" + (Config.titleFontSize + 1));
            }

            byte[] data = null;
            InputStream in = null;
            in = this.getClass().getResourceAsStream("/mth.fo/mth.tf/mth.info");
            data = new byte[in.available()];
            in.read(data);
            in.close();
            // The info file is split evenly between fonts at two bytes per entry: a 1024-byte file
            // with 2 fonts gives 256 offsets.
            this.charOffsets = new short[data.length / (this.fontCount << 1)];
            // each font has a block of 512 bytes of offsets
            int offset = Config.titleFontSize << 9;

            for (int i = 0; i < this.charOffsets.length; ++i) {
                this.charOffsets[i] = ImageUtil.toShort(data[offset + (i << 1)], data[offset + (i << 1) + 1]);
            }
        } catch (Exception e) {
            // Failures are only printed, leaving charOffsets and the images as they were.
            e.printStackTrace();
        }


    }

    public final void setOrigin(int x, int y) {
        this.startX = x;
        this.startY = y;
    }

    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }
}
