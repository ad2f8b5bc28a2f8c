/*
 * Implements a search screen over one page of a list. Text typed through the shared multi-tap
 * keypad or a tappable on-screen keypad filters the list labels by substring match. The chosen row
 * opens a page range in a BookCanvas, opens book.review, or descends into another list page. All
 * drawing goes into the shared off-screen image book.mainMenu.layoutImg, which paint copies to the
 * screen when redrawBackground is set before overlaying the caret and keypads. open must run
 * before the canvas is shown, and the first paint then does the setup. Each descent pushes a
 * SavedState that goBack pops, and an empty stack returns to the previous canvas.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Search screen over the current list: an input bar at the top and a filtered option menu below
 * it. Config.screenWidth is used as the horizontal extent and Config.screenHeight as the vertical
 * one throughout, so keep any new drawing code consistent with that.
 */
public final class ReaderCanvas extends Canvas {
    private MBook book;
    private Canvas previousCanvas;

    private TitleFont titleFont;
    private ArabicShaper textLayout;
    private Font font;
    private OptionMenu optionMenu;
    private LoadListScreen pageList;
    private VirtualKeypad virtualKeypad;
    private MultiTapInput numKeypad;
    private PatternMatcher searchFilter;

    /**
     * While true, paint runs setup instead of drawing, and keyPressed and sizeChanged do nothing;
     * open sets it and the end of that setup clears it.
     */
    private boolean initPending = true;
    /**
     * Makes paint show only the loading screen while setup or a resize is under way.
     */
    private boolean showLoading = false;
    private boolean keypadVisible = false;
    /**
     * Set after drawing into layoutImg so the next paint copies that image to the screen; paint
     * clears it after copying.
     */
    private boolean redrawBackground = true;

    private Image inputBarImage = null;
    /**
     * A one-pixel-wide strip of the bar, copied before any caret is drawn; paint draws it over the
     * caret line to hide it while blinking.
     */
    private Image cursorImage = null;

    private short barWidth;
    /**
     * Replaced by the height of the bar tile image in initInputBar.
     */
    private short barHeight = 25;
    private short cursorX;
    private short cursorY;
    private StringBuffer textBuffer;
    /**
     * Low byte of each character in textBuffer, rebuilt after each edit; null when nothing is
     * typed or after clearText.
     */
    private byte[] textBytes;
    private int textLength = 0;
    private int cursorPos = 0;
    /**
     * Index of the first typed character drawn in the bar; earlier characters scroll out when the
     * text is wider than the bar.
     */
    private int lineStart = 0;
    private short textY;
    private short textX = 4;

    /**
     * Labels shown in the menu after filtering; pageInfo holds the matching row for each label at
     * the same index.
     */
    private byte[][] pageData = null;
    /**
     * Set when leaving for BookCanvas or the review screen. The setup on return then restores the
     * top saved state through goBack instead of starting afresh.
     */
    private boolean resumeFlag = false;
    /**
     * Each row holds [0] a start page or entry and [1] one past the end page. [2] is a value whose
     * sign picks the action on select: above zero opens the review screen, otherwise its negation
     * is the list page to descend to.
     */
    private short[][] pageInfo = null;
    // saved states, one per level opened from this list
    private SavedState[] pageStates;
    /**
     * Index of the top entry of pageStates, or -1 when nothing is saved; pageStates has 50 slots.
     */
    private short stackIndex;
    private int currentPage;

    /**
     * Caches the components shared through the book; the list, shaper and filter are created on
     * the first paint.
     */
    public ReaderCanvas(MBook book) {
        this.book = book;
        titleFont = this.book.titleFont;
        optionMenu = this.book.selectOption;
        virtualKeypad = this.book.virtualKeypad;
        numKeypad = this.book.numKeypad;
        setFullScreenMode(true);
    }

    /**
     * Resets the screen so the next paint builds it from scratch with an empty query on page 0;
     * setting initPending is what triggers that setup.
     */
    public final void open(Canvas previousCanvas) {
        this.previousCanvas = previousCanvas;
        resumeFlag = false;
        numKeypad.setTarget(this, (byte) 4);
        currentPage = 0;
        textX = 4;
        initPending = true;
        showLoading = false;
        keypadVisible = false;
        redrawBackground = true;
        inputBarImage = null;
        cursorImage = null;
        textBytes = null;
        stackIndex = -1;
    }

    /**
     * Rebuilds the layout after a rotation. It acts only when this canvas is on screen, setup has
     * finished, and the new width equals Config.screenHeight while the new height equals
     * Config.screenWidth.
     */
    protected final void sizeChanged(int width, int height) {
        if (book.getCurrentDisplay() != this)
            return;
        if (width != Config.screenHeight || height != Config.screenWidth)
            return;
        if (initPending)
            return;

        book.mainMenu.resize(width, height, this);
        showLoading = true;
        // initInputBar must run first: it recreates layoutImg and sets barWidth and barHeight,
        // which updateTextLayout and layoutOptions read.
        initInputBar();
        updateTextLayout();
        book.loading.advance();
        layoutOptions();
        optionMenu.setItems(pageData);
        refreshScreen();
        keypadVisible = false;
        numKeypad.startCursor();
        showLoading = false;
        repaint();
    }

    protected final void paint(Graphics graphics) {
        if (showLoading) {
            book.loading.paint(graphics);
            return;
        }
        // Setup happens here on the first paint rather than in open, with the loading screen
        // advanced between steps.
        if (initPending) {
            showLoading = true;
            book.loading.reset(this, 3);
            keypadVisible = false;
            book.loading.advance();
            if (!resumeFlag) {
                textBuffer = new StringBuffer();
                textLayout = new ArabicShaper();
                pageList = book.loadlist;
                searchFilter = new PatternMatcher();
                // Room for 50 nested levels of saved state.
                pageStates = new SavedState[50];
                book.loading.advance();
                currentPage = 0;
                stackIndex = -1;
                font = Font.getDefaultFont();
                initInputBar();
                layoutOptions();
                optionMenu.clearItems();
                loadPages(currentPage);
                refreshScreen();
            } else {
                // The shared keypad may have been bound to the BookCanvas opened from here.
                numKeypad.setTarget(this, (byte) 4);
                layoutOptions();
                optionMenu.clearItems();
                // goBack restores and pops the state pushed before leaving, reloads the list page
                // and redraws.
                goBack();
                resumeFlag = false;
            }

            numKeypad.startCursor();
            showLoading = false;
            initPending = false;
            // repaint plus serviceRepaints forces an immediate normal paint now that initPending
            // is false.
            repaint();
            serviceRepaints();
            return;
        }
        // When the menu asks for only a row to be repainted, it draws directly and the rest of the
        // frame is left as is.
        if (optionMenu.isRowRepaint()) {
            optionMenu.paint(graphics);
            return;
        }
        if (redrawBackground) {
            graphics.drawImage(book.mainMenu.layoutImg, 0, 0, 0);
            redrawBackground = false;
        }

        // Caret blink: when the keypad reports the caret hidden, the saved background strip covers
        // the line; otherwise a line barHeight - 4 pixels tall is drawn at cursorX.
        if (numKeypad.isCaretDirty()) {
            if (!numKeypad.isCaretVisible())
                graphics.drawImage(cursorImage, cursorX, cursorY, 0);
            else {
                graphics.setStrokeStyle(Graphics.SOLID);
                graphics.setColor(Config.textColor);
                graphics.drawLine(cursorX, cursorY, cursorX,
                        cursorY + (barHeight - 4));
            }
            numKeypad.setCaretDirty(false);
        }

        if (numKeypad.isKeyPending())
            numKeypad.paint(graphics);

        if (keypadVisible)
            book.virtualKeypad.paint(graphics);
    }

    protected final void keyPressed(int keyCode) {
        if (initPending)
            return;
        switch (keyCode) {
            default:
                numKeypad.onKey(keyCode);
                return;
            // -22, -11 and -7 all leave the current level.
            case -22:
            case -11:
            case -7:
                goBack();
                return;
            // Opens the selected row as a page range; for example, a row {10, 15, n} shows pages
            // 10 to 14. The state is pushed and resumeFlag and initPending are set first, so
            // returning here runs setup, which calls goBack to restore it.
            case -21:
            case -6:// '\uFFFA'
            {
                if (pageData == null || pageData.length == 0)
                    return;
                optionMenu.clearSelection();

                short selectedIndex = optionMenu.getSelectedIndex();
                short startPage = pageInfo[selectedIndex][0];
                short endPage = (short) (pageInfo[selectedIndex][1] - 1);

                resumeFlag = true;
                initPending = true;
                stackIndex++;
                pageStates[stackIndex] = new SavedState(this);
                pageStates[stackIndex].save();

                BookCanvas bookCanvas = new BookCanvas(book);
                bookCanvas.show(this, startPage, endPage);
                book.setCurrent(bookCanvas);
                return;
            }
            // Deletes the character before the cursor.
            case -8:
                deleteChar();
                repaint();
                return;
            // If pageInfo[i][2] is above zero, this opens the review screen from entry
            // pageInfo[i][0] up to Config.totalPages. Otherwise it clears the query and loads list
            // page -pageInfo[i][2]; for example, -3 loads page 3. The state is pushed in both
            // cases so goBack can return.
            case -5:// '\uFFFB'
                if (pageData != null && pageData.length > 0) {
                    optionMenu.clearSelection();

                    short selectedIndex = optionMenu.getSelectedIndex();
                    short targetEntry = pageInfo[selectedIndex][0];
                    short lastPage = Config.totalPages;
                    stackIndex++;
                    pageStates[stackIndex] = new SavedState(this);
                    pageStates[stackIndex].save();
                    if (pageInfo[selectedIndex][2] > 0) {
                        numKeypad.stopCursor();
                        numKeypad.stopCommit();
                        resumeFlag = true;
                        initPending = true;
                        book.review.openWithRemind(targetEntry, lastPage, (short) 1,
                                this);
                        book.setCurrent(book.review);
                        return;
                    }
                    clearText();
                    optionMenu.clearItems();
                    currentPage = (short) (-pageInfo[selectedIndex][2]);
                    loadPages(currentPage);
                    refreshScreen();
                    repaint();
                }
                return;

            case -2:
                optionMenu.moveDown();
                redrawOptions();
                repaint();
                return;
            case -1:
                optionMenu.moveUp();
                redrawOptions();
                repaint();
                return;
            // Passes the key to the keypad, then redraws the input bar, whose left end shows the
            // keypad's mode name on devices without a pointer.
            case Canvas.KEY_POUND: // '#'
                numKeypad.onKey(keyCode);
                drawInputBar();
                repaint();
                break;
        }
    }

    /**
     * Only delete, down and up repeat, through keyPressed. The caret is marked dirty and its
     * blinking stopped until keyReleased restarts it for the same keys.
     */
    protected final void keyRepeated(int keyCode) {
        numKeypad.setCaretDirty(true);
        numKeypad.setCaretDirty(true);
        numKeypad.stopCursor();
        switch (keyCode) {
            case -8:
            case -2:
            case -1:
                keyPressed(keyCode);
                return;
            case -7:
            case -6:
            case -5:
            default:
                return;
        }
    }

    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -8:
            case -2:
            case -1:
                numKeypad.startCursor();
                return;
            case -7:
            case -6:
            case -5:
            default:
                return;
        }
    }

    /**
     * A tap strictly inside the input bar toggles the on-screen keypad; every press goes to the
     * pointer manager first so gestures can be tracked.
     */
    protected final void pointerPressed(int x, int y) {
        book.pointerManager.press(x, y);
        if (x > 0 && y > 0 && x < barWidth && y < barHeight) {
            optionMenu.clearSelection();
            keypadVisible = !keypadVisible;
            virtualKeypad.setup((byte) 3, this, false);
            redrawBackground = true;
            repaint();
        }
    }

    protected final void pointerReleased(int x, int y) {
        book.pointerManager.release(x, y);

        // While the keypad is shown, a release on a key is handled here. 301 and 302 are ignored.
        // Other codes are cut to a byte: -32 and -4 to -1 are ignored, -8 deletes, and the rest
        // are inserted as typed characters.
        if (keypadVisible) {
            short key = virtualKeypad.keyAt(x, y);
            // only key code 300 passes the release on to the gesture handling below
            if (key != 300) {
                if (key != 301 && key != 302) {
                    byte keyByte = (byte) key;
                    switch (keyByte) {
                        case -32:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            return;
                        case -8:
                            numKeypad.stopCursor();
                            deleteChar();
                            repaint();
                            return;
                        default:
                            numKeypad.stopCursor();
                            optionMenu.clearSelection();
                            insertChar(keyByte, true);
                            repaint();
                            break;
                    }
                }
                return;
            }
        }

        // Gesture actions from the pointer manager map onto key handling: 31, 32 and 33 act as
        // keys -6, -5 and -7.
        switch (book.pointerManager.getAction()) {
            case 20: {
                short selectedIndex = optionMenu.getSelectedIndex();
                // Tapping the already selected row selects it as key -5 would; tapping another row
                // only redraws the screen.
                int hitIndex = optionMenu.hitTest(x, y);
                if (hitIndex != -1) {
                    if (hitIndex == selectedIndex) {
                        keyPressed(-5);
                        return;
                    }
                    refreshScreen();
                    repaint();
                }
                break;
            }

            case 31:
                keyPressed(-6);
                return;

            case 32:
                keyPressed(-5);
                return;

            case 33:
                keyPressed(-7);
                return;

            default:
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        book.pointerManager.drag(x, y);

        // Drag gestures 21 to 24 become keys -2, -4, -1 and -3; -4 and -3 have no case in
        // keyPressed and so go to the keypad.
        switch (book.pointerManager.getAction()) {
            case 21:
                keyPressed(-2);
                return;

            case 22:
                keyPressed(-4);
                return;

            case 23:
                keyPressed(-1);
                return;

            case 24:
                keyPressed(-3);
                return;

            default:
                break;
        }
    }

    /**
     * Recreates the full-screen layoutImg and builds the bar image. The bar leaves room on the
     * right for the fixed label: with a 240-pixel screen and a label 40 pixels wide, barWidth is
     * 196.
     */
    private void initInputBar() {
        book.mainMenu.layoutImg = Image.createImage(Config.screenWidth,
                Config.screenHeight);
        Image image;
        if (Config.fontType == 2)
            image = book.glfu.loadImage("/mth.cn/mth.tbtb");
        else
            image = book.glfu.loadImage("/mth.cn/mth.tbt");

        barHeight = (short) image.getHeight();
        byte[] label = { 8, 66, 6, 47, 27 };
        short textWidth = book.glfu.measureText(label, 0, label.length);
        barWidth = (short) (Config.screenWidth - (textWidth + 4));
        // The cursor starts at the edge the text grows from.
        cursorX = (short) (Config.rtl ? barWidth - 3 : 3);
        cursorY = 3;
        inputBarImage = Image.createImage(barWidth, barHeight);
        Graphics graphics = inputBarImage.getGraphics();
        graphics.setColor(Config.barColor);
        graphics.fillRect(0, 0, barWidth, barHeight);
        ImageUtil.tileImage(graphics, image, barWidth,
                image.getHeight(), 0, 0);
    }

    /**
     * Draws the top strip of layoutImg in this order: background over barHeight + 2 rows, the
     * label right-aligned at screenWidth minus its width, and the bar image at (1, 1). Then comes
     * the keypad icon on pointer devices or the mode name otherwise, and last the visible part of
     * the typed text from lineStart.
     */
    private void drawInputBar() {
        Graphics graphics = book.mainMenu.layoutImg.getGraphics();
        graphics.setColor(Config.borderColor);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.drawRect(0, 0, Config.screenWidth, barHeight + 2);
        graphics.setColor(Config.barBgColor);
        graphics.fillRect(0, 0, Config.screenWidth, barHeight + 2);
        byte[] label = { 8, 66, 6, 47, 27 };
        short textWidth = book.glfu.measureText(label, 0, label.length);
        int x = Config.screenWidth - (textWidth);
        int y = (Config.fullHeight - book.titleFont.lineSpacing) / 2 - 4;
        book.titleFont.setGraphics(graphics);
        book.titleFont.setSectionCount(1);
        book.titleFont.setText(label, 0, label.length);
        book.titleFont.setLineWidth(textWidth);
        book.titleFont.setOrigin(x, y);
        book.titleFont.drawText();
        graphics.drawImage(inputBarImage, 1, 1, 0);
        if (Config.hasPointer) {
            textY = (short) ((barHeight - Config.keypadImage.getHeight()) / 2);
            graphics.drawImage(Config.keypadImage, textX, textY, 0);
        } else {
            int stringHeight = font.getHeight();
            String mode = "";
            // Modes other than 0, 1 and 2 draw an empty label.
            switch (numKeypad.getInputMode()) {
                case 0:
                    mode = "En";
                    break;
                case 1:
                    mode = "123";
                    break;
                case 2:
                    mode = "Fa";
            }
            graphics.setColor(Config.textColor);
            graphics.drawString(mode, textX, (barHeight - stringHeight) / 2, 0);
        }
        if (textBytes != null && textBytes.length > 0) {
            titleFont.setGraphics(graphics);
            titleFont.setLineWidth(barWidth);
            titleFont.setText(textBytes, lineStart, textLength);
            titleFont.setOrigin(0, cursorY - 10);
            titleFont.drawText();
        }
        redrawBackground = true;
    }

    /**
     * Redraws the whole layoutImg in order: clear, input bar, option list, then the footer labels.
     * The cursor strip is captured only during setup, after the bar is drawn and before any caret
     * is.
     */
    private void refreshScreen() {
        Graphics graphics = book.mainMenu.layoutImg.getGraphics();
        graphics.setColor(Config.bgColor);
        graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        drawInputBar();
        if (initPending) {
            cursorImage = Image.createImage(book.mainMenu.layoutImg, cursorX,
                    cursorY, 1, barHeight - 4 + 1, 0);
        }
        redrawOptions();
        Graphics mainGraphics = book.mainMenu.layoutImg.getGraphics();
        book.mainMenu.drawLabels(mainGraphics, (byte) 14, (byte) 5, (byte) 3);
        redrawBackground = true;
        numKeypad.startCursor();
    }

    /**
     * Clipping to the menu bounds confines the background fill and the menu paint to the list
     * area.
     */
    private void redrawOptions() {
        Graphics screenGraphics = book.mainMenu.layoutImg.getGraphics();
        short[] bounds = optionMenu.getBounds();
        screenGraphics.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
        screenGraphics.setColor(Config.bgColor);
        screenGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        optionMenu.paint(screenGraphics);
        screenGraphics
                .setClip(0, 0, book.mainMenu.layoutImg.getWidth(),
                        book.mainMenu.layoutImg.getHeight());
        redrawBackground = true;
    }

    /**
     * Places the list between the bar and the footer; for example, screenHeight 320, barHeight 25
     * and footerHeight 30 give y 29 and height 261.
     */
    private void layoutOptions() {
        short menuX = (short) 0;
        short menuY = (short) (barHeight + 4);
        short menuWidth = (short) Config.screenWidth;
        short menuHeight = (short) (Config.screenHeight - (barHeight + 4 + Config.footerHeight));
        optionMenu.setColor(Config.listHighlightColor);
        optionMenu.setLineColor(Config.listLineColor);
        optionMenu.setBounds(this, menuX, menuY, menuWidth, menuHeight, true,
                false);
    }

    /**
     * Fetches the unfiltered labels and rows of one list page, then narrows them to the current
     * query.
     */
    private void loadPages(int pageNumber) {
        pageInfo = null;
        pageData = null;
        pageData = pageList.getListLabels(pageNumber);
        pageInfo = pageList.getListRows();
        filterPages();
    }

    // keeps only the entries that contain the typed text
    private void filterPages() {
        // Works in two passes. The first marks matches and counts them so the result arrays can be
        // sized, and the second copies matching labels and their rows in order. With no match both
        // arrays are empty, which keyPressed checks before selecting.
        if (textBytes != null && textBytes.length > 0) {
            int filteredCount = 0;
            boolean[] matchFlags = new boolean[pageData.length];
            byte[] pattern = new byte[textBytes.length];
            System.arraycopy(textBytes, 0, pattern, 0, pattern.length);
            searchFilter.setPattern(pattern);

            for (int i = 0; i < pageData.length; i++) {
                searchFilter.setText(pageData[i], 0, pageData[i].length);
                searchFilter.resetPosition();
                if (searchFilter.find() != -1) {
                    matchFlags[i] = true;
                    filteredCount++;
                } else {
                    matchFlags[i] = false;
                }
            }
            byte[][] filteredPages = new byte[filteredCount][];
            short[][] filteredInfo = new short[filteredCount][3];
            int idx = 0;
            for (int i = 0; i < pageData.length; i++) {
                if (matchFlags[i]) {
                    filteredPages[idx] = pageData[i];
                    System.arraycopy(pageInfo[i], 0, filteredInfo[idx], 0,
                            pageInfo[i].length);
                    idx++;
                }
            }
            pageData = null;
            pageInfo = null;
            pageData = filteredPages;
            pageInfo = filteredInfo;
            optionMenu.clearItems();
            optionMenu.setItems(pageData);
        } else {
            optionMenu.setItems(pageData);
        }
    }

    /**
     * Pops one level: it restores the saved state, rebuilds the query from the bytes left in
     * textBytes, reloads and filters the list page, and reselects the saved row. With nothing
     * saved, it drops its large objects and returns to previousCanvas.
     */
    private void goBack() {
        if (stackIndex >= 0) {
            numKeypad.stopCursor();
            optionMenu.clearSelection();
            clearText();
            pageStates[stackIndex].restore();
            byte[] savedText = textBytes;
            // clearText resets the buffer and nulls textBytes, so savedText alone holds the
            // restored query while the buffer is rebuilt.
            clearText();
            if (savedText != null) {
                for (int i = 0; i < savedText.length; i++) {
                    // A negative byte widens to a char such as 0xFFD8 for -40, and toByteArray
                    // casts it back to -40, so the bytes survive the round trip.
                    textBuffer.append((char) savedText[i]);
                }
                textBytes = savedText;
                textLength = textBuffer.length();
                cursorPos = textLength;
                updateTextLayout();
            }
            loadPages(currentPage);
            // The saved row index is returned by getSavedSelection.
            optionMenu.setSelectedIndex(pageStates[stackIndex].getSavedSelection());
            stackIndex--;
            refreshScreen();
            repaint();
        } else {
            pageInfo = null;
            pageData = null;
            pageStates = null;
            numKeypad.stopCursor();
            optionMenu.clearSelection();
            numKeypad.stopCommit();
            clearText();
            textLayout = null;
            pageList = null;
            searchFilter = null;
            pageStates = null;
            book.mainMenu.layoutImg = null;
            inputBarImage = null;
            cursorImage = null;

            book.setCurrent(previousCanvas);
        }
    }

    /**
     * A shorter query can match more rows, so the page is reloaded and filtered from scratch
     * rather than filtering the current list. At cursor 0 nothing is removed, but the keypad's
     * pending state is still reset.
     */
    private void deleteChar() {
        numKeypad.clearKeyPending(false);
        if (cursorPos != 0) {
            textBuffer.deleteCharAt(cursorPos - 1);
            textBytes = null;
            textBytes = toByteArray();
            updateTextLayout();
            cursorPos--;
            loadPages(currentPage);
            refreshScreen();
        }
        numKeypad.resetCharIndex(0);
        numKeypad.resetLastKey();
    }

    /**
     * directInput is true when the on-screen keypad passes the character code itself and false
     * when the multi-tap keypad maps the key. Positions above 1023 are refused, which limits the
     * query to 1024 characters.
     */
    public final void insertChar(int key, boolean directInput) {
        char ch;
        int insertPos = cursorPos;
        if (insertPos > 1023)
            return;
        if (directInput)
            ch = (char) key;
        else
            ch = numKeypad.currentChar(key);

        byte charByte = (byte) ch;
        // A -32 byte is not inserted; only the screen is redrawn.
        if (charByte == -32) {
            redrawBackground = true;
            repaint();
            return;
        }
        int code;
        // Unsigned value of the byte; for example, -60 gives 196.
        if (charByte < 0)
            code = (byte) ch + 256;
        else
            code = (byte) ch;

        // on a right-to-left book, such a character goes before the trailing run of characters
        // in the same range
        if (Config.rtl && code > 118 && code < 191) {
            // Scans back from the end of the query. Example: if it ends in bytes of values 120 and
            // 150 and the new code is 130, insertPos moves back two places, before both.
            int i = textBytes == null ? -1 : textBytes.length - 1;
            int previousCode;
            while (i >= 0
                    && (previousCode = textBytes[i] < 0 ? textBytes[i] + 256 : textBytes[i]) > 118
                    && previousCode < 191) {
                i--;
                insertPos--;
            }
        }

        textBuffer.insert(insertPos, ch);
        textBytes = null;
        textBytes = toByteArray();
        updateTextLayout();
        cursorPos++;
        // Filtering works on the already filtered list, which is enough because adding a character
        // at the end can only shrink the matches; one put before the trailing run makes a text
        // that need not hold the old one, so the unfiltered page is filtered again.
        if (insertPos == cursorPos - 1)
            filterPages();
        else
            loadPages(currentPage);
        refreshScreen();
    }

    /**
     * Sets lineStart to the first character of the longest suffix that fits in the bar, minus the
     * mode area, and places the cursor just past its end.
     */
    private void updateTextLayout() {
        int availableWidth;
        short allcontentsWidth;
        if (textBuffer != null && textBuffer.length() > 0) {
            textLength = textBuffer.length();
            allcontentsWidth = 0;
            lineStart = 0;
            if (Config.hasPointer)
                availableWidth = barWidth
                        - (Config.keypadImage.getWidth() + 1 + 5 + 4);
            else
                availableWidth = barWidth - (font.stringWidth(" NUM "));
            textLayout.shape(textBytes, textLength);

            // find the first character that still fits, counting from the end
            for (int i = textLength; i > 0; i--) {
                allcontentsWidth = book.glfu.measureText(textBytes,
                        i - 1, textLength);

                // The first i where characters i - 1 to the end no longer fit makes i the first
                // visible character, and the width is remeasured for the part that fits. If the
                // whole text fits, the loop ends with lineStart 0 and the full width.
                if (allcontentsWidth > availableWidth) {
                    allcontentsWidth = book.glfu.measureText(textBytes,
                            i, textLength);
                    lineStart = i;
                    break;
                }
            }
            // The cursor sits after the visible text: with barWidth 196 and text 50 wide, it is at
            // 143 right-to-left or 53 left-to-right.
            cursorX = (short) (Config.rtl ? barWidth - allcontentsWidth - 3 : allcontentsWidth + 3);

        } else {
            cursorX = (short) (Config.rtl ? barWidth - 3 : 3);
            textLength = 0;
            lineStart = 0;
        }

    }

    /**
     * Keeps only the low 8 bits of each character, matching how insertChar and goBack widen bytes
     * into chars.
     */
    private byte[] toByteArray() {
        byte[] result = new byte[textBuffer.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) textBuffer.charAt(i);
        return result;
    }

    /**
     * Also moves the cursor back to the start edge of the bar; lineStart is left as is, but
     * drawInputBar skips the text while textBytes is null.
     */
    private void clearText() {
        textBuffer = new StringBuffer();
        textBytes = null;
        numKeypad.resetCharIndex(0);
        cursorPos = 0;
        cursorX = (short) (Config.rtl ? barWidth - 3 : 3);
        textLength = 0;
    }

    /**
     * Static accessors give package code read and write access to the page number, menu and query
     * bytes; each setter returns the value it stored.
     */
    static int getCurrentPage(ReaderCanvas canvas) {
        return canvas.currentPage;
    }

    static OptionMenu getOptionMenu(ReaderCanvas canvas) {
        return canvas.optionMenu;
    }

    static byte[] getTextBytes(ReaderCanvas canvas) {
        return canvas.textBytes;
    }

    static int setCurrentPage(ReaderCanvas canvas, int newValue) {
        canvas.currentPage = newValue;
        return canvas.currentPage;
    }

    static byte[] setTextBytes(ReaderCanvas canvas, byte[] newValue) {
        canvas.textBytes = newValue;
        return canvas.textBytes;
    }
}
