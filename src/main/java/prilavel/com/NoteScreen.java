/*
 * Shows a page of encoded text full screen, lets the user move a caret by keys or pointer drags,
 * mark a span with two select presses and pass it to one of four actions. open() stores the bytes
 * and a backup; the first paint() runs layoutText(), which renders into book.mainMenu.layoutImg,
 * and later paints copy that image out. The caret is a 1-based lineNumber plus a lineOffset,
 * mapped to a byte index through lineEnds, drawn straight into layoutImg and erased by pasting
 * back cursorImage. A 500 ms timer task drives the blink, and static helpers give TaskRunnable the
 * save state.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════════
// NoteScreen — Full-screen text view with a movable cursor for selecting a span
// of text and passing it on to the chosen action
// ═══════════════════════════════════════════════════════════════════════════════
public final class NoteScreen extends Canvas {
    /**
     * Supplies the shared page layout, loading screen, scrollbar, menu drawing, pointer manager
     * and display switching that this screen relies on.
     */
    private MBook book;
    private PageLayout layout;     // Text layout engine (PageLayout)
    private byte mode;                  // Screen mode, set to 8 by open()
    /**
     * Created by showOverlay; while overlayShown is true it receives the close keys and is painted
     * over the page.
     */
    private TextPanel overlay; // Overlay message panel

    private int width;                  // Canvas width
    private int height;                 // Canvas height

    // ── Text Area ──
    private int textWidth;              // Usable text width
    private int textHeight;             // Usable text height
    private int textX;                  // Text area X offset
    private int textY;                  // Text area Y offset

    /**
     * keyPressed ignores every key while this is true, and sizeChanged only relays out after the
     * first paint has cleared it.
     */
    private boolean needsInit;          // True until the first layout
    /**
     * Working copy that is laid out and indexed by the caret; sizeChanged refills it from
     * originalText and reset() drops it.
     */
    private byte[] textData;        // Encoded text content
    /**
     * Set by layoutText so the next paint copies the freshly drawn page to the screen once.
     */
    private boolean needsRedraw;
    private short[] lineEnds;      // Line break positions from layout

    // ── Cursor ──
    private Timer timer;
    /**
     * At most one blink task is scheduled, since startBlink always cancels the previous one first.
     */
    private BlinkTask3 blinkTask;
    /**
     * Tells paint to draw one blink step into layoutImg; it is cleared after that step.
     */
    private boolean cursorRedraw;
    /**
     * When true a blink step draws the caret bar, when false it pastes cursorImage back;
     * keyRepeated forces it true so the caret stays visible while a key is held.
     */
    private boolean cursorMode;
    /**
     * A 4 px wide, lineHeight + 1 tall copy of layoutImg, taken at the caret position before the
     * caret is drawn there, used to erase it.
     */
    private Image cursorImage;
    private Image backImage;
    /**
     * Caret position on screen; paint and the snapshot both use x - 3 as the left edge, so the 4
     * px patch spans x - 3 to x.
     */
    private int cursorX;
    private int cursorY;
    private int lineOffset;             // Char offset within cursor line
    private int lineNumber;             // 1-based cursor line
    private int lineHeight;             // Line height from layout engine
    private Canvas returnCanvas;        // Where to return on back

    // ── Scroll ──
    private boolean busy;
    /**
     * scrollTop and pageLines bound the visible window; when the caret leaves it, both shift by
     * one line so its size stays the same.
     */
    private int scrollTop;              // First visible line (1-based)
    private int pageLines;              // Last visible line
    /**
     * selecting is true between the first and second select presses; selectStart and selectEnd are
     * -1 until set, and a set selectEnd enables the confirm action.
     */
    private boolean selecting;
    private int selectStart;
    private int selectEnd;
    private Object callbackTarget;           // Parent canvas (ReaderCanvas2)
    /**
     * Where the keypad image is drawn when Config.hasPointer is set.
     */
    private byte iconX;
    private short iconY;
    private boolean textLoaded;
    /**
     * The confirmed span is also copied out of this array rather than out of textData.
     */
    private byte[] originalText;    // Backup for resize/restore
    /**
     * While true, keyPressed only lets the overlay's close keys through, and paint draws the
     * overlay over the page.
     */
    private boolean overlayShown;
    private byte overlayType;        // Which overlay type is open
    private byte actionType;         // 1=send, 2=search, 3=save, 4=select range
    private String pendingText;     // Text being saved
    /**
     * Sent back with a highlight range and read by TaskRunnable when saving.
     */
    private int pageNumber;

    /**
     * Starts from the configured screen size and a placeholder line height of 20, which layoutText
     * replaces; the Timer created here runs every blink task for this screen.
     */
    public NoteScreen(MBook book) {
        this.width = Config.screenWidth;
        this.height = Config.screenHeight;
        this.textWidth = this.width;
        this.textHeight = this.height;
        this.textX = 0;
        this.textY = 0;
        this.needsInit = true;
        this.textData = null;
        this.needsRedraw = false;
        this.timer = null;
        this.blinkTask = null;
        this.cursorRedraw = false;
        this.cursorMode = false;
        this.cursorImage = null;
        this.backImage = null;
        this.cursorX = 0;
        this.cursorY = 0;
        this.lineOffset = 0;
        this.lineNumber = 1;
        this.lineHeight = 20;
        this.busy = false;
        this.selecting = false;
        this.selectStart = -1;
        this.selectEnd = -1;
        this.iconX = (byte) 10;
        this.iconY = (short) 10;
        this.textLoaded = false;
        this.originalText = null;
        this.overlayShown = false;
        this.book = book;
        this.layout = this.book.pageLayout;
        this.timer = new Timer();
        setFullScreenMode(true);
    }

    /**
     * Each paint checks its flags in order: loading, first layout, one blink step, pending page
     * redraw, then the overlay on top.
     */
    public final void paint(Graphics g) {
        if (this.busy) {
            this.book.loading.paint(g);
            return;
        }
        if (this.needsInit) {
            // busy is raised before layoutText so that repaints it triggers show the loading
            // screen; layoutText lowers it again when done.
            this.busy = true;
            this.book.loading.reset(this, 4);
            layoutText();
            this.needsInit = false;
            this.book.scrollbar.setFillColor(Config.textScrollColor);
            this.book.scrollbar.hideBorder(false);
            this.book.scrollbar.setOrigin(Config.sideWidth, Config.footerHeight);
            this.book.scrollbar.setTrackSize(4, Config.screenHeight - Config.headerHeight - Config.footerHeight);
            // When the text is longer than one page, the scrollbar counts totalLines + lineCount -
            // 1 items, e.g. 30 lines with 10 per page give 39; shorter text uses totalLines as is.
            if (this.layout.totalLines > this.layout.lineCount) {
                this.book.scrollbar.setItems(this.layout.totalLines + this.layout.lineCount - 1, this.layout.lineCount, this.layout.lineHeight);
            } else {
                this.book.scrollbar.setItems(this.layout.totalLines, this.layout.lineCount, this.layout.lineHeight);
            }
            this.book.scrollbar.scrollTo(0);
            drawPage(g);
        }
        // A blink step paints into layoutImg itself, so the caret stays in the off-screen page
        // until the opposite step restores the snapshot.
        if (this.cursorRedraw) {
            Graphics gr = this.book.mainMenu.layoutImg.getGraphics();
            if (this.cursorMode) {
                gr.setStrokeStyle(0);
                gr.setColor(Config.highlightColor);
                // Right-to-left draws the bar at cursorX with a 2 x 2 dot at cursorX - 3;
                // left-to-right draws it at cursorX - 3 with the dot at cursorX - 1, both inside
                // the patch that cursorImage covers.
                if (Config.rightToLeft) {
                    gr.drawLine(this.cursorX, this.cursorY, this.cursorX, this.cursorY + this.lineHeight);
                    gr.fillRect((this.cursorX - 4) + 1, this.cursorY, 2, 2);
                } else {
                    gr.drawLine((this.cursorX - 4) + 1, this.cursorY, (this.cursorX - 4) + 1, this.cursorY + this.lineHeight);
                    gr.fillRect(this.cursorX - 1, this.cursorY, 2, 2);
                }
            } else {
                // Pastes the saved pixels back at cursorX - 3, wiping either form of the bar.
                gr.drawImage(this.cursorImage, this.cursorX - 3, this.cursorY, 0);
            }
            drawPage(g);
            this.cursorRedraw = false;
        }
        if (this.needsRedraw) {
            drawPage(g);
            this.needsRedraw = false;
        }
        // The page is copied first on each such paint so the overlay is drawn over a full page.
        if (this.overlayShown) {
            drawPage(g);
            this.overlay.paint(g);
        }
    }

    /**
     * Copies the off-screen page to the screen, then draws the scrollbar and the title over it.
     */
    private void drawPage(Graphics g) {
        g.drawImage(this.book.mainMenu.layoutImg, 0, 0, 0);
        this.book.scrollbar.draw(g);
        this.book.mainMenu.drawTitle(g, (byte) 10);
    }

    /**
     * Stores where to go back to and what to do with the span; layout waits for paint while
     * needsInit is set.
     */
    public final void open(Object parentCanvas, Canvas returnCanvas, byte type, byte[] rawText, byte actionType, int pageNumber) {
        this.returnCanvas = returnCanvas;
        this.callbackTarget = parentCanvas;
        this.mode = (byte) 8;
        this.actionType = actionType;
        this.pageNumber = pageNumber;
        this.textData = rawText;
        // originalText is a separate array, so it keeps the bytes regardless of later changes to
        // textData and can refill it after rotation.
        if (this.textData != null) {
            this.originalText = new byte[this.textData.length];
            System.arraycopy(this.textData, 0, this.originalText, 0, this.textData.length);
        }
        // Clears any selection left in the shared layout.
        this.layout.endSelection();
    }

    protected final void sizeChanged(int width, int height) {
        // Acts only when this screen is showing, its first layout is done and the new size is the
        // configured size with width and height swapped, i.e. a rotation.
        if (this.book.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth && !this.needsInit) {
            cancelBlink();
            this.busy = true;
            this.book.mainMenu.resize(width, height, this);
            this.selecting = false;
            this.selectStart = -1;
            this.selectEnd = -1;
            this.lineOffset = 0;
            this.lineNumber = 1;
            this.selecting = false;
            this.book.pageLayout.endSelection();
            this.needsRedraw = false;
            // Relayout starts from the backup so textData matches the bytes the span will be
            // copied from.
            this.textData = new byte[this.originalText.length];
            System.arraycopy(this.originalText, 0, this.textData, 0, this.textData.length);
            layoutText();
            startBlink();
            repaint();
        }
    }

    private void layoutText() {
        this.busy = true;
        this.book.loading.advance();
        // Width leaves sideWidth on both sides plus 4 px for the scrollbar, e.g. a 240 px screen
        // with sideWidth 5 gives 240 - 14 = 226; height drops the header and footer.
        int textW = Config.screenWidth - ((Config.sideWidth << 1) + 4);
        int textH = (Config.screenHeight - Config.headerHeight) - Config.footerHeight;
        int leftMargin;
        if (Config.rightToLeft) {
            leftMargin = Config.sideWidth;
        } else {
            // In left-to-right mode the text starts 4 px after the scrollbar, which sits at
            // sideWidth.
            leftMargin = Config.sideWidth + 4;
        }
        int topMargin = Config.footerHeight;
        // A box that comes out zero or negative falls back to the whole screen, and negative
        // offsets fall back to 0.
        this.textWidth = textW > 0 ? textW : Config.screenWidth;
        this.textHeight = textH > 0 ? textH : Config.screenHeight;
        this.textX = leftMargin > 0 ? leftMargin : 0;
        this.textY = topMargin > 0 ? topMargin : 0;
        this.book.loading.advance();
        this.layout.setWidth(this.textWidth);
        this.layout.setPageHeight(this.textHeight);
        this.layout.setPosition(this.textX, this.textY);
        boolean wide = this.layout.isWideMode();
        // A new image replaces the one held by mainMenu, so every later draw in this class goes to
        // it.
        this.book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        this.book.loading.advance();
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        this.book.mainMenu.drawBackground(g, false);
        byte cursorShift = 0;
        this.book.mainMenu.drawLabels(g, (byte) 0, (byte) 5, (byte) 3);
        this.book.loading.advance();
        this.layout.setText(this.textData, 0, this.textData.length);
        this.layout.resetPage();
        // resetPage lays the page out justified; the caret is measured without the added space.
        this.layout.disableJustify();
        this.lineHeight = this.layout.lineHeight;
        // pageLines is still 0 on the first call, so this only fires on a relayout: if the new
        // text is longer than a page but ends before the old last visible line, the window moves
        // up one line.
        if (this.layout.totalLines > this.layout.lineCount && this.layout.totalLines < this.pageLines) {
            this.pageLines--;
            this.scrollTop--;
        }
        // Steps the layout forward so it starts drawing at scrollTop; a scrollTop of 0 or 1 takes
        // no step.
        for (int i = 1; i < this.scrollTop; i++) {
            this.layout.nextLine();
        }
        this.lineEnds = null;
        // Read after the layout and stepping so the break table matches what drawText will render.
        this.lineEnds = this.layout.getBreakPositions();
        drawText();
        this.needsRedraw = true;
        repaint();
        this.book.loading.advance();
        this.scrollTop = 1;
        this.pageLines = this.textHeight / this.lineHeight;
        System.out.println("lineHeight & textboxY:" + this.lineHeight + ":" + this.textY + ":" + wide);
        // The caret starts at the right edge of the text box for right-to-left text, or 4 px in
        // from the left otherwise.
        if (Config.rightToLeft) {
            this.cursorX = this.textX + this.textWidth;
        } else {
            this.cursorX = this.textX + 4;
        }
        // Outside wide mode the caret sits 6 px lower, the same shift keyPressed applies.
        if (!wide) {
            cursorShift = 6;
        }
        this.cursorY = this.textY + cursorShift;
        // The snapshot is taken before any caret is drawn, so it holds the page pixels only.
        this.cursorImage = Image.createImage(this.book.mainMenu.layoutImg, this.cursorX - 3, this.cursorY, 4, this.lineHeight + 1, 0);
        this.busy = false;
        startBlink();
        repaint();
    }

    /**
     * Redraws the whole page into layoutImg without repainting; the first label argument is 0
     * while selecting (with 2 instead of 3 as the last argument) or with no span, and with a
     * finished span it is 12, 10, 11 or 15 for actions 1 to 4.
     */
    private void drawText() {
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        this.book.mainMenu.drawBackground(g, false);
        if (Config.hasPointer) {
            g.drawImage(Config.keypadImage, this.iconX, (int) this.iconY, 0);
        }
        if (!this.selecting) {
            if (this.selectEnd == -1) {
                this.book.mainMenu.drawLabels(g, (byte) 0, (byte) 5, (byte) 3);
            } else {
                int menuItem = 0;
                switch (this.actionType) {
                    case 1:
                        menuItem = 12;
                        break;
                    case 2:
                        menuItem = 10;
                        break;
                    case 3:
                        menuItem = 11;
                        break;
                    case 4:
                        menuItem = 15;
                        break;
                    default:
                        break;
                }
                this.book.mainMenu.drawLabels(g, (byte) menuItem, (byte) 5, (byte) 3);
            }
        } else {
            this.book.mainMenu.drawLabels(g, (byte) 0, (byte) 5, (byte) 2);
        }
        this.layout.setWidth(this.textWidth);
        // The line count is recomputed from the current line height, e.g. 300 px at 20 px per line
        // gives 15.
        this.layout.setLineCount(this.textHeight / this.layout.lineHeight);
        this.layout.setPosition(this.textX, this.textY);
        this.layout.setGraphics(g);
        this.layout.draw();
    }

    /**
     * Moves the caret by direction bytes and rebuilds lineNumber and lineOffset from the new
     * absolute index: the line is the first whose lineEnds entry is at least the index, or the
     * last line if none is.
     */
    private void moveCursor(int direction) {
        int newOffset = this.lineOffset;
        // Pulls lineNumber back by one when it lies beyond the last line, lineEnds.length + 1.
        if (this.lineEnds != null && this.lineNumber - 1 > this.lineEnds.length) {
            this.lineNumber--;
        }
        int oldLine = this.lineNumber;
        int absPos = getCursorPosition();
        if (this.lineEnds != null) {
            boolean found = false;
            int i = 0;
            while (i < this.lineEnds.length) {
                if (absPos + direction > this.lineEnds[i]) {
                    i++;
                } else {
                    this.lineNumber = i + 1;
                    if (this.lineNumber == 1) {
                        newOffset = absPos + direction;
                    } else {
                        newOffset = (absPos + direction) - (this.lineEnds[i - 1] + 1);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.lineNumber = this.lineEnds.length + 1;
                newOffset = (absPos + direction) - (this.lineEnds[this.lineEnds.length - 1] + 1);
            }
        } else {
            this.lineNumber = 1;
            newOffset = absPos + direction;
        }
        // The line and offset change only if the new absolute position is inside textData.
        if (absPos + direction < this.textData.length && absPos + direction >= 0) {
            this.lineOffset = newOffset;
        } else {
            // A move outside the text keeps the old line, and lineOffset is left unchanged.
            this.lineNumber = oldLine;
        }
    }

    private int getCursorPosition() {
        int totalIndex = 0;
        if (this.lineEnds != null && this.lineNumber - 1 > this.lineEnds.length) {
            totalIndex = (this.textData.length - 1) - this.lineEnds[this.lineNumber - 2];
        }
        return (this.lineNumber <= 1 ? 0 : this.lineEnds[this.lineNumber - 2] + 1) + totalIndex + this.lineOffset;
    }

    /**
     * True for bytes from -23 to -16 inclusive; horizontal moves jump over runs of these as one
     * step.
     */
    private static boolean isMarkByte(byte glyph) {
        if (glyph < -23 || glyph > -16) {
            return false;
        }
        return true;
    }

    /**
     * Drops the caret snapshot and the working text and stops the blink; called before leaving the
     * screen or after the overlay closes.
     */
    private void reset() {
        this.cursorImage = null;
        this.textData = null;
        this.lineOffset = 0;
        cancelBlink();
    }

    private void cancelBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.cancel();
            this.blinkTask = null;
        }
    }

    /**
     * The first blink step runs 500 ms after scheduling and then every 500 ms.
     */
    private void startBlink() {
        cancelBlink();
        if (this.blinkTask == null) {
            this.blinkTask = new BlinkTask3(this);
            this.timer.schedule(this.blinkTask, 500, 500);
        }
    }

    /**
     * Keys -7 and -22 go back or cancel a selection, -6 and -21 confirm the span, -5 marks its
     * ends, and -1 to -4 move the caret; pointer events reuse these codes.
     */
    protected final void keyPressed(int keyCode) {
        if (this.needsInit) {
            return;
        }
        if (this.overlayShown) {
            // Only overlay type 1 is handled; its confirm and select keys close it, release the
            // screen's data and, in mode 8, switch to the parent canvas.
            if (this.overlayType == ((byte) 1)) {
                switch (keyCode) {
                    case -21:
                    case -6:
                    case -5:
                        this.overlay.stop();
                        this.overlayShown = false;
                        this.overlay = null;
                        this.overlayType = (byte) 0;
                        reset();
                        switch (this.mode) {
                            case 8:
                                this.book.setCurrent((ReaderCanvas2) this.callbackTarget);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        switch (keyCode) {
            case -22:
            case -7: {
                // Without an open selection this leaves the screen; during one it only cancels the
                // selection and redraws the labels.
                if (!this.selecting) {
                    this.layout.endSelection();
                    reset();
                    this.book.setCurrent(this.returnCanvas);
                    break;
                }
                this.selectStart = -1;
                this.selectEnd = -1;
                this.selecting = false;
                this.layout.endSelection();
                drawText();
                return;
            }
            case -21:
            case -6: {
                byte[] selected = null;
                // Confirm does nothing until both ends are fixed.
                if (this.selectEnd != -1) {
                    cancelBlink();
                    // The ends are ordered and selectEnd is exclusive: start 12 and end 5 become 5
                    // and 12, so the 7 bytes at indexes 5 to 11 are copied.
                    if (this.selectStart > this.selectEnd) {
                        int temp = this.selectStart;
                        this.selectStart = this.selectEnd;
                        this.selectEnd = temp;
                    }
                    // The highlight action needs only the range, so no bytes are copied for it.
                    if (this.actionType != 4) {
                        selected = new byte[(this.selectEnd - this.selectStart)];
                        System.arraycopy(this.originalText, this.selectStart, selected, 0, this.selectEnd - this.selectStart);
                    }
                    this.layout.endSelection();
                    switch (this.actionType) {
                        case 1:
                            reset();
                            SendCanvas sendCanvas = new SendCanvas(this.book);
                            sendCanvas.show(selected, this.returnCanvas);
                            this.book.setCurrent(sendCanvas);
                            return;
                        case 2:
                            reset();
                            String converted = new TextConverter().convert(selected, Config.rightToLeft);
                            SearchScreen searchScreen = new SearchScreen(this.book);
                            searchScreen.open(converted, this.returnCanvas, false);
                            this.book.setCurrent(searchScreen);
                            return;
                        case 3:
                            // Saving runs on its own thread; this screen stays current, and
                            // TaskRunnable reports the outcome through showOverlay.
                            this.pendingText = new TextConverter().convert(selected, Config.rightToLeft);
                            new Thread(new TaskRunnable(this)).start();
                            return;
                        // The ordered range and the page number go to the parent canvas, then the
                        // screen returns to returnCanvas.
                        case 4:
                            ((ReaderCanvas2) this.callbackTarget).selectHighlight(this.selectStart, this.selectEnd, (short) this.pageNumber);
                            this.book.setCurrent(this.returnCanvas);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            }
            case -5: {
                // The first press anchors the span at the caret; the second fixes the other end
                // unless the caret has not moved.
                if (!this.selecting) {
                    this.selectStart = getCursorPosition();
                    this.layout.startSelection(this.selectStart);
                    this.selecting = true;
                    return;
                }
                int end = getCursorPosition();
                if (end != this.selectStart) {
                    this.selectEnd = end;
                    this.selecting = false;
                    drawText();
                    return;
                }
                return;
            }
            case -4:
            case -3:
            case -2:
            case -1: {
                byte key = (byte) keyCode;
                // Every move first wipes the caret by pasting the snapshot back into layoutImg.
                Graphics g = this.book.mainMenu.layoutImg.getGraphics();
                g.drawImage(this.cursorImage, this.cursorX - 3, this.cursorY, 0);
                int cursorPos = getCursorPosition();
                switch (key) {
                    // -4 and -3 step one byte, forward and back for left-to-right text and the
                    // other way for right-to-left, with the step adjusted by the run of mark bytes
                    // next to the caret.
                    case -4:
                        int count = 0;
                        int idx = cursorPos - 1;
                        // Counts mark bytes just before the caret, stopping before index 0.
                        if (idx > 0) {
                            do {
                                if (!isMarkByte(this.textData[idx])) {
                                    break;
                                }
                                count++;
                                idx--;
                            } while (idx != 0);
                        }
                        if (Config.rightToLeft) {
                            moveCursor((-1) - count);
                            break;
                        }
                        moveCursor(1 - count);
                        break;
                    case -3:
                        int marksAfter = 0;
                        // Counts mark bytes just after the caret.
                        for (int i = cursorPos + 1; i < this.textData.length && isMarkByte(this.textData[i]); i++) {
                            marksAfter++;
                        }
                        if (Config.rightToLeft) {
                            moveCursor(marksAfter + 1);
                            break;
                        }
                        moveCursor(marksAfter - 1);
                        break;
                    case -2:
                        // Moving down needs a following line; the caret keeps its pixel x by
                        // taking the smallest prefix of the next line that is at least as wide as
                        // its current prefix.
                        int lineTotal = this.lineEnds == null ? 1 : this.lineEnds.length + 1;
                        System.out.println("cursorLinePos & count_line: " + this.lineNumber + ":" + lineTotal);
                        if (this.lineNumber < lineTotal) {
                            int lineStart = this.lineEnds[this.lineNumber - 1] + 1;
                            // The last line's end is taken as textData.length - 2.
                            int lineEnd = this.lineNumber == this.lineEnds.length ? this.textData.length - 2 : this.lineEnds[this.lineNumber];
                            // Start of the line the cursor is on now
                            int currentStart = this.lineNumber > 1 ? this.lineEnds[this.lineNumber - 2] + 1 : 0;
                            short lineWidth = this.layout.measureText(this.textData, lineStart, lineEnd);
                            short cursorWidth = this.layout.measureText(this.textData, currentStart, currentStart + this.lineOffset);
                            int charOffset = 0;
                            // If the next line is narrower than the caret x, the offset becomes
                            // that line's length plus one.
                            if (lineWidth < cursorWidth) {
                                charOffset = (lineEnd - lineStart) + 2;
                            } else {
                                // Example: with a caret prefix of 30 px and next-line prefixes of
                                // 0, 12, 24 and 36 px, the loop stops after 36 with charOffset 4,
                                // giving offset 3.
                                do {
                                    lineWidth = this.layout.measureText(this.textData, lineStart, lineStart + charOffset);
                                    charOffset++;
                                } while (lineWidth < cursorWidth);
                            }
                            this.lineNumber++;
                            this.lineOffset = charOffset - 1;
                            this.book.scrollbar.scrollForward();
                            break;
                        }
                        break;
                    case -1:
                        if (this.lineNumber > 1) {
                            // Moving up mirrors moving down on the previous line, whose end is
                            // lineEnds[lineNumber - 2]; the result is one lower, floored at 0, so
                            // the same widths give offset 2.
                            int lineStart = this.lineNumber == 2 ? 0 : this.lineEnds[(this.lineNumber - 1) - 2] + 1;
                            int lineEnd = this.lineEnds[(this.lineNumber - 1) - 1];
                            int currentStart = lineEnd + 1;
                            short lineWidth = this.layout.measureText(this.textData, lineStart, lineEnd);
                            short cursorWidth = this.layout.measureText(this.textData, currentStart, currentStart + this.lineOffset);
                            int charOffset = 0;
                            if (lineWidth < cursorWidth) {
                                charOffset = (lineEnd - lineStart) + 2;
                            } else {
                                do {
                                    lineWidth = this.layout.measureText(this.textData, lineStart, lineStart + charOffset);
                                    charOffset++;
                                } while (lineWidth < cursorWidth);
                            }
                            this.lineNumber--;
                            this.lineOffset = charOffset < 2 ? 0 : charOffset - 2;
                            this.book.scrollbar.scrollBackward();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // While selecting, the layout selection is extended to the byte just before the
                // caret and the page is redrawn.
                if (this.selecting) {
                    int selectionEnd = getCursorPosition() - 1;
                    System.out.println("begin & end/" + this.selectStart + ":" + selectionEnd);
                    this.layout.extendSelection(selectionEnd);
                    drawText();
                }
                // If the caret has left the window, the layout and the window move by one line.
                if (this.lineNumber < this.scrollTop) {
                    this.layout.previousLine();
                    drawText();
                    this.scrollTop--;
                    this.pageLines--;
                } else if (this.lineNumber > this.pageLines) {
                    this.layout.nextLine();
                    drawText();
                    this.pageLines++;
                    this.scrollTop++;
                }
                int lineStart = 0;
                if (this.lineNumber > 1) {
                    lineStart = this.lineEnds[this.lineNumber - 2] + 1;
                }
                // Caret x is the pixel width of the line up to the caret, measured from the right
                // edge for right-to-left text; for left-to-right text, a width of 0 or less is
                // placed 4 px further in, so an empty prefix matches the start position set in
                // layoutText.
                if (Config.rightToLeft) {
                    this.cursorX = (this.textX + this.textWidth) - this.layout.measureText(this.textData, lineStart, lineStart + this.lineOffset);
                } else {
                    short charWidth = this.layout.measureText(this.textData, lineStart, lineStart + this.lineOffset);
                    this.cursorX = this.textX + (charWidth <= (short) 0 ? 4 + charWidth : charWidth);
                }
                this.cursorY = this.textY + ((this.lineNumber - this.scrollTop) * this.lineHeight);
                if (!this.layout.isWideMode()) {
                    this.cursorY += 6;
                }
                // The snapshot's left edge is clamped at 0 so the copied region stays on the
                // image.
                int blitX = this.cursorX - 4 + 1;
                if (blitX < 0) {
                    blitX = 0;
                }
                this.cursorImage = Image.createImage(this.book.mainMenu.layoutImg, blitX, this.cursorY, 4, this.lineHeight + 1, 0);
                // The caret itself appears on the next blink step.
                repaint();
                return;
            }
            default:
                return;
        }
    }

    /**
     * A press is only recorded; the action is decided on release or drag.
     */
    protected final void pointerPressed(int x, int y) {
        this.book.pointerManager.press(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.book.pointerManager.release(x, y);
        // Release actions 31, 32 and 33 act as the confirm, select and back keys.
        switch (this.book.pointerManager.getAction()) {
            case 31:
                keyPressed(-6);
                return;
            case 32:
                keyPressed(-5);
                return;
            case 33:
                keyPressed(-7);
                break;
            default:
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        this.book.pointerManager.drag(x, y);
        // Drag actions 21 to 24 act as keys -2, -4, -1 and -3.
        switch (this.book.pointerManager.getAction()) {
            case 21:
                keyPressed(-2);
                return;
            case 22:
                keyPressed(-4);
                return;
            case 23:
                keyPressed(-1);
                break;
            case 24:
                keyPressed(-3);
                return;
            default:
                break;
        }
    }

    /**
     * While a key repeats, the caret is forced visible, blinking stops and the key is handled
     * again; keyReleased restarts the blink.
     */
    protected final void keyRepeated(int keyCode) {
        this.cursorMode = true;
        this.cursorRedraw = true;
        cancelBlink();
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        startBlink();
    }

    /**
     * These package-level helpers expose private state to the task classes; TaskRunnable uses the
     * save-related ones.
     */
    static String getPendingText(NoteScreen note) {
        return note.pendingText;
    }

    static int getPageNumber(NoteScreen note) {
        return note.pageNumber;
    }

    /**
     * Always clears pendingText and returns null.
     */
    static String clearPendingText(NoteScreen note, String string) {
        note.pendingText = null;
        return null;
    }

    /**
     * Runs on the saving thread: it stops the blink, builds a new TextPanel and marks it shown, so
     * keyPressed routes keys to it.
     */
    static void showOverlay(NoteScreen note, byte requestedType, byte[] body) {
        int type = 1;
        note.cancelBlink();
        note.overlay = new TextPanel(note.book);
        note.overlayShown = true;
        note.overlayType = (byte) type;
        switch (type) {
            case 1:
                note.overlay.setContent(note, (byte) 11, body, (byte) 2, (byte) 1, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Stores the flag and returns it.
     */
    static boolean setCursorMode(NoteScreen note, boolean visible) {
        note.cursorMode = visible;
        return visible;
    }

    static boolean getCursorMode(NoteScreen note) {
        return note.cursorMode;
    }

    /**
     * Always requests a blink step and returns true.
     */
    static boolean requestCursorRedraw(NoteScreen note, boolean redraw) {
        note.cursorRedraw = true;
        return true;
    }
}
