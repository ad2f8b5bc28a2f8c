/*
 * Displays one page of book text at a time on a full-screen MIDP canvas, with line scrolling, page
 * flipping, a soft-key option menu, popups, timed auto-scroll and an optional translation panel
 * under the text. Callers enter through one of the open methods, which set the page range and mark
 * the canvas busy; the next paint then lays out the page and renders it into the layout image held
 * by the book's main menu, and later paints copy that image and draw overlays on it. Key, pointer
 * and drag events all end in keyPressed, which routes by state: the open menu first, then an open
 * popup, then reader keys. A page change runs loadSelectedPage, reloadPage and drawPage in that
 * order, and the translation panel height must be known before the text height is set.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas2 extends Canvas {
    /**
     * The book's page layout, option menu, reminder list and highlight manager are shared objects
     * taken from the book in the constructor, so changes here are seen by other screens.
     */
    private MBook book;
    private PageLayout pageList;
    private HighlightManager highlight;
    private ShortIntPairList remind;
    private OptionMenu optionMenu;
    /**
     * Starts true and is set true again by every open method and by each path that leaves for a
     * note screen; while it is true, key presses are ignored and the next paint runs the full
     * layout before clearing it.
     */
    private boolean busy = true;
    /**
     * True while the option menu is over the page; keys then move through and pick menu rows
     * instead of acting on the page.
     */
    private boolean inMenu = false;
    /**
     * Maps each visible menu row to an action number from 0 to 13, which the selection switch in
     * keyPressed dispatches on; rebuilt each time the menu opens.
     */
    private byte[] menuItems;
    private Image titleImage = null;
    private AutoScrollTask autoScrollTask;
    /**
     * autoScroll holds the user's setting, while autoScrollPending tracks whether a timer task is
     * actually scheduled; the menu and page changes rely on the difference.
     */
    private boolean autoScroll = false;
    private boolean autoScrollPending = false;
    private Timer timer;
    /**
     * Set while a layout pass runs, so a paint arriving meanwhile only shows the loading screen.
     */
    private boolean drawing = false;
    private TextPanel popup;
    /**
     * currentPage counts within firstPage..lastPage and drives the page counter and arrows;
     * selectedPage is the page actually read from the book, equal to currentPage except in pattern
     * mode, where it is looked up from the search results.
     */
    private short currentPage;
    private short lastPage;
    private short firstPage;
    private short selectedPage;
    private short keypadX;
    private short keypadY;
    /**
     * When positionSaved is set, the next reloadPage scrolls to savedPosition instead of
     * scrollPosition and then clears the flag.
     */
    private boolean positionSaved = false;
    public boolean translated = false;
    private int scrollPosition;
    private int savedPosition = -1;
    /**
     * Scroll line recorded when the menu opens and given back to the scrollbar if the menu is
     * dismissed without a choice.
     */
    private int menuScrollLine = 0;
    /**
     * Text area size in pixels for the current orientation, already reduced by extraHeight.
     */
    private int textHeight;
    private int textWidth;
    private int bodyHeight;
    private boolean reminders = false;
    private boolean selection = false;
    // true while a popup panel is shown
    private boolean popupShown = false;
    private ReviewHost translator;
    private VirtualKeypad keypad;
    private boolean keypadOpen = false;
    /**
     * Height taken from the text area by the translation panel; zero when the page is not
     * translated.
     */
    public int extraHeight;
    /**
     * Screen shown again on exit; in pattern mode it is cast to BookCanvas to map result indexes
     * to page numbers.
     */
    private Canvas cFrom;
    /**
     * Marks a page opened from search results; finds then holds the byte patterns to highlight.
     */
    private boolean byPattern;
    private MultiTapEditor inputBox;
    private int widthTxtInput = 0;
    private int heightTxtInput = 0;
    // style of the popup currently shown
    private byte popupStyle = 0;
    private byte[][] finds;
    /**
     * Carries a request to keep translation playing across a page change; consumed in previousPage
     * or nextPage.
     */
    private boolean nextActionTransfert = false;
    /**
     * True when opened through openWithPagePrompt: cancelling the page prompt then leaves the
     * reader, the title is drawn in style 3, and exit does not store the page in Config.savedPage.
     */
    private boolean autoOpen;

    private TranslationStore translationStore;

    /**
     * Loads the stored reminders and highlights from Config into the shared lists. The translation
     * objects are created only when translatorMode is not off, so code that reaches translator
     * checks that mode or the translated flag first.
     */
    public ReaderCanvas2(MBook book) {
        this.setFullScreenMode(true);
        this.timer = new Timer();
        this.book = book;

        this.pageList = this.book.pageLayout;
        this.optionMenu = this.book.selectOption;
        this.remind = this.book.remind;
        this.highlight = this.book.highlight;
        this.remind.loadKeys(Config.cfgRemindKeys);
        this.remind.loadValues(Config.cfgRemindValues);
        this.highlight.loadPages(Config.cfgHighlightKeys);
        this.highlight.loadRanges(Config.cfgHighlightValues);
        // A single-cell editor reused for the go-to-page prompt; openPopup positions its cell each
        // time the prompt opens.
        this.inputBox = new MultiTapEditor(this.book);
        this.inputBox.setCanvas(this);
        this.inputBox.setCellCount(1);

        this.titleImage = this.book.glfu.renderTitle("");
        if (Config.translatorMode != Config.translatorOff) {
            this.translationStore = new TranslationStore();
            this.translator = new ReviewHost(this.book);
        }
    }

    /**
     * Acts only when this canvas is shown, setup has finished and the new size is the old one with
     * width and height swapped. An open page prompt or style 3 popup is rebuilt so it is laid out
     * for the new size.
     */
    protected final void sizeChanged(int w, int h) {
        if (this.book.getCurrentDisplay() == this && w == Config.screenHeight && h == Config.screenWidth && !this.busy) {
            this.drawing = true;
            this.book.mainMenu.resize(w, h, this);

            if (this.popupShown) {
                switch (this.popupStyle) {
                case 2:
                    this.openGoToPage();
                    break;
                case 3:
                    this.openPopup((byte) 3, new byte[]{});
                    break;
                }
            }

            this.computeBodyHeight();
            if (this.translated) {
                this.extraHeight = this.translator.getBufferHeight();
            } else {
                this.extraHeight = 0;
            }

            this.book.loading.advance();
            // Setting landscape to true and then calling toggleDisplayMode, which flips it, leaves
            // the canvas in portrait layout with the current reading position kept.
            Config.landscape = true;

            this.toggleDisplayMode();
            this.book.loading.advance();

            this.drawing = false;
            this.repaint();
        }
    }

    /**
     * Paint has four states: during a layout pass it shows the loading screen; while busy it runs
     * the full first layout, clears busy and requests a repaint; when the option menu asks for a
     * row repaint only the menu is drawn; otherwise the prepared page image is copied and overlays
     * are drawn on it.
     */
    public final void paint(Graphics g) {
        if (this.drawing) {
            this.book.loading.paint(g);
        } else if (this.busy) {
            this.drawing = true;
            this.book.loading.reset(this, 3);
            this.book.loading.advance();
            this.keypadOpen = false;
            // Body height comes first, then sizes for the orientation, then the page text, since
            // reloadPage uses the sizes that layoutForMode sets.
            this.computeBodyHeight();
            this.layoutForMode();
            this.reloadPage();
            this.book.loading.advance();
            // By now reloadPage has decided whether this page is translated; the panel height is
            // taken again, and playback starts when autoTranslate is set.
            if (Config.translatorMode != Config.translatorOff && this.translated) {
                this.extraHeight = this.translator.selectPage(this.selectedPage);
                if (Config.autoTranslate) {
                    this.translator.togglePlay();
                }
            } else {
                this.extraHeight = 0;
            }

            this.drawPage();
            if (Config.hasPointer) {
                this.keypad = this.book.virtualKeypad;
                this.keypad.setup((byte) 1, this, false);
                this.keypad.setX(0);
                this.keypad.setY(0);
            }
            this.drawing = false;
            this.busy = false;
            this.repaint();
            // serviceRepaints makes the normal paint run at once, so the page appears without
            // waiting for another event.
            this.serviceRepaints();
        } else if (this.optionMenu.isRowRepaint()) {
            this.optionMenu.paint(g);
        } else {
            // Page text, scrollbar, title and soft-key bar were all rendered into layoutImg by
            // drawPage, so here the image is only copied to the screen.
            g.drawImage(this.book.mainMenu.layoutImg, 0, 0, 0);
            if (Config.translatorMode != Config.translatorOff && this.translated) {
                if (Config.landscape) {
                    // In landscape the translation buffer is rotated and drawn at the left edge,
                    // centred vertically above the footer; in portrait it is centred horizontally
                    // and sits directly above the footer.
                    g.drawImage(ImageUtil.rotate(this.translator.getBuffer(), 5), 0, (Config.screenHeight - Config.footerHeight - this.translator.getWidth()) / 2, 0);
                } else {
                    g.drawImage(this.translator.getBuffer(), (Config.screenWidth - this.translator.getWidth()) / 2, Config.screenHeight - Config.footerHeight - this.translator.getHeight(), 0);
                }
            }

            // The title image is drawn only while the shown page has a reminder.
            if (this.reminders) {
                if (Config.landscape) {
                    g.drawImage(this.titleImage, Config.sideWidth + 2, 2, 0);
                } else {
                    g.drawImage(this.titleImage, Config.screenWidth - this.titleImage.getWidth() - 40, (Config.headerHeight - this.titleImage.getHeight()) / 2, 0);
                }
            }

            if (this.inMenu) {
                this.optionMenu.paint(g);
            }

            // Popups draw over the page; the go-to-page popup also draws its input cell and, on
            // touch devices, the keypad icon, plus the keypad itself when it is open.
            if (this.popupShown) {
                this.popup.paint(g);
                if (this.popupStyle == 2) {
                    this.inputBox.paint(g);
                    if (Config.hasPointer) {
                        g.drawImage(Config.keypadImage, this.keypadX, this.keypadY, 0);
                        if (this.keypadOpen) {
                            this.keypad.paint(g);
                        }
                    }
                }
            }

        }
    }

    /**
     * Drops the popup so that paint and keyPressed return to normal handling.
     */
    private void resetPopup() {
        this.popupShown = false;
        this.popup = null;
        this.popupStyle = 0;
    }

    /**
     * Creates a fresh TextPanel and records the style that paint, keyPressed, pointerPressed and
     * sizeChanged branch on: 1 is the limit notice, 2 the go-to-page prompt, 3 a popup whose
     * confirmation exits the reader, and 4 and 5 popups whose confirmation also pauses a playing
     * translation.
     */
    private void openPopup(byte style, byte[] titleText) {
        this.popup = new TextPanel(this.book);
        this.popupShown = true;
        this.popupStyle = style;
        switch (style) {
            case 1: this.popup.setContent(this, (byte) 8, titleText, (byte) 2, (byte) 1, 0); break;
            case 2: {
                // Input cell size worked from the page count: with 120 pages digits is 3 and the
                // sample is "88888"; the cell is the sample's width plus 10 pixels wide, plus the
                // keypad icon width on touch devices, and the font height plus 10 tall.
                int digits = Integer.toString(this.lastPage - this.firstPage + 1).length();

                // widest possible page number plus two digits of room
                String sample;
                for (sample = ""; sample.length() < digits + 2; sample += '8') {
                }

                this.heightTxtInput = this.book.numFont.getHeight() + 10;
                this.widthTxtInput = this.book.numFont.measureWidth(sample) + 10;
                if (Config.hasPointer) {
                    this.widthTxtInput += Config.keypadImage.getWidth();
                }

                // The cell sits below the screen middle by its own height plus 10 pixels, and the
                // panel's top margin of the same height leaves room for it.
                short top = (short) (this.heightTxtInput + Config.screenHeight / 2 + 10);
                this.popup.setMaxWidth(160);
                this.popup.setTopMargin(this.heightTxtInput);
                this.popup.setContent(this, (byte) 8, titleText, (byte) 0, (byte) 3, 0);
                this.inputBox.setCell(1, (Config.screenWidth - this.widthTxtInput) / 2, top, this.widthTxtInput, this.heightTxtInput, digits, 1);
                if (Config.hasPointer) {
                    // The keypad icon is placed inside the cell's right edge, 1 pixel in, and
                    // centred vertically in the cell.
                    this.keypadX = (short) ((short) (Config.screenWidth - this.widthTxtInput) / 2 + this.widthTxtInput - Config.keypadImage.getWidth() - 1);
                    this.keypadY = (short) (top + (this.heightTxtInput - Config.keypadImage.getHeight()) / 2);
                }

                this.inputBox.startCursorBlink();
                break;
            }
            case 3: this.popup.setContent(this, (byte) 8, titleText, (byte) 2, (byte) 1, 0); break;
            case 4: case 5: this.popup.setContent(this, (byte) 8, titleText, (byte) 1, (byte) 1, 0);
        }

    }

    /**
     * Restarts the timer after a menu action only when the user setting is on; opening the menu
     * already cancelled the previous task.
     */
    private void armAutoScroll() {
        if (this.autoScroll) {
            this.autoScrollPending = true;
            this.startAutoScroll();
        }

    }

    /**
     * Flips the setting and either schedules a new task or cancels the current one. The last
     * assignment copies autoScrollPending, which startAutoScroll sets and cancelAutoScroll clears,
     * so autoScroll ends equal to the new setting.
     */
    private void toggleAutoScroll() {
        this.autoScroll = !this.autoScroll;
        if (this.autoScroll) {
            this.autoScrollPending = true;
            this.startAutoScroll();
        } else {
            this.autoScrollPending = false;
            this.cancelAutoScroll();
        }

        this.autoScroll = this.autoScrollPending;
        this.repaint();
    }

    /**
     * Builds the prompt title from the page count as converted by ImageUtil.numberToBytes,
     * appended to an empty prefix, then opens popup style 2.
     */
    private void openGoToPage() {
        byte[] prefix = new byte[]{};
        byte[] count = ImageUtil.numberToBytes(this.lastPage - this.firstPage + 1);
        byte[] title = new byte[prefix.length + count.length];
        System.arraycopy(prefix, 0, title, 0, prefix.length);
        System.arraycopy(count, 0, title, prefix.length, count.length);
        this.openPopup((byte) 2, title);
    }

    public final void openInfo() {
        this.openPopup((byte) 5, new byte[]{});
    }

    /**
     * The three selectText methods differ only in the mode byte passed to NoteScreen (2, 1 and 3).
     * Setting busy and saving the line start means that when this canvas is shown again, paint
     * redoes the whole layout and returns to the same line.
     */
    private void selectTextToSearch() {
        this.busy = true;
        this.savePosition();
        byte[] page = this.book.dataReader.getPage(this.selectedPage);
        NoteScreen noteScreen = new NoteScreen(this.book);
        noteScreen.open(this, this, (byte) 8, page, (byte) 2, this.selectedPage);
        this.book.setCurrent(noteScreen);
    }

    private void selectTextToSend() {
        this.busy = true;
        this.savePosition();
        byte[] page = this.book.dataReader.getPage(this.selectedPage);
        NoteScreen noteScreen = new NoteScreen(this.book);
        noteScreen.open(this, this, (byte) 8, page, (byte) 1, this.selectedPage);
        this.book.setCurrent(noteScreen);
    }

    private void selectTextToSave() {
        this.busy = true;
        this.savePosition();
        byte[] page = this.book.dataReader.getPage(this.selectedPage);
        NoteScreen noteScreen = new NoteScreen(this.book);
        noteScreen.open(this, this, (byte) 8, page, (byte) 3, this.selectedPage);
        this.book.setCurrent(noteScreen);
    }

    /**
     * At most 10 reminders are kept; a new one stores the page and the layout's current line
     * start, and the title image shows at once. When the list is full, the limit notice opens
     * instead.
     */
    private void addRemind() {
        if (this.remind.size() < 10) {
            this.remind.insert(this.selectedPage, this.pageList.getLineStart());
            this.reminders = true;
            this.repaint();
        } else {
            this.openLimitNotice();
        }

    }

    /**
     * Works as a toggle: with a highlight on this page it is removed and the page redrawn;
     * otherwise, if fewer than 10 pages carry highlights, the note screen opens in mode 4 to pick
     * a range, which comes back through selectHighlight; otherwise the limit notice opens.
     */
    private void toggleHighlight() {
        if (this.selection) {
            this.highlight.remove(this.selectedPage);
            this.pageList.endSelection();
            this.selection = false;
            this.drawPage();
            this.repaint();
        } else if (this.highlight.pageCount() < 10) {
            this.busy = true;
            this.savePosition();
            byte[] page = this.book.dataReader.getPage(this.selectedPage);
            NoteScreen noteScreen = new NoteScreen(this.book);
            noteScreen.open(this, this, (byte) 8, page, (byte) 4, this.selectedPage);
            this.book.setCurrent(noteScreen);
        } else {
            this.openLimitNotice();
        }

    }

    private void openLimitNotice() {
        this.openPopup((byte) 1, new byte[]{});
    }

    /**
     * Called after a range is picked. The note screen was opened after savePosition, so
     * positionSaved is still set, and overwriting savedPosition with start makes the next reload
     * scroll to the highlight's start instead of the old line.
     */
    public final void selectHighlight(int start, int end, short pageNum) {
        this.highlight.insert(pageNum, start, end);
        this.savedPosition = start;
        this.selection = true;
    }

    public final int getSelectedPage() {
        return this.selectedPage;
    }

    /**
     * The line start is read before the font changes and handed back after the reload, so the same
     * text stays at the top while the line breaks move.
     */
    private void cycleFontSize() {
        int lineStart = this.pageList.getLineStart();
        this.pageList.nextFontSize();
        this.reloadPage();
        this.book.glfu.setPosition(lineStart);
        this.book.scrollbar.scrollTo(this.pageList.linesShown);
        this.drawPage();
        this.repaint();
    }

    /**
     * Rebuilds the layout for selectedPage. Translation state is settled first because
     * layoutForMode subtracts extraHeight from textHeight, which is why the page height is set a
     * second time after it. Pattern highlights or the saved position then pick the first line, the
     * line count and selection are set, and the scrollbar is configured for the orientation.
     */
    private void reloadPage() {
        this.pageList.clearSelection(-1);
        this.pageList.setWidth(this.textWidth);
        this.pageList.setPageHeight(this.textHeight);
        byte[] page = this.book.dataReader.getPage(this.selectedPage);
        this.translated = false;
        // Page 0 is never treated as translated; selectPage is called even when the page is
        // disabled, and its height is then discarded.
        if (Config.translatorMode != Config.translatorOff && this.selectedPage > 0) {
            this.translated = this.translationStore.isPageEnabled(this.selectedPage);
            this.extraHeight = this.translator.selectPage(this.selectedPage);
            this.translator.drawControls();
            if (!this.translated) {
                this.extraHeight = 0;
            }

        } else {
            this.extraHeight = 0;

        }

        // the text ends above the bar on a narrated page and uses the bar's room on the others
        this.layoutForMode();
        this.pageList.setPageHeight(this.textHeight);
        this.pageList.setText(page, 0, page.length);

        // Each pattern is matched over the whole page text and every match becomes a highlight;
        // the view then starts at the first highlight.
        if (this.byPattern) {

            byte[] text = this.pageList.getText();

            PatternMatcher matcher = new PatternMatcher();
            matcher.setText(text, 0, text.length);
            byte[] pattern;
            int index;
            for (index = 0; index < this.finds.length; ++index) {
                if (this.book.dataReader.isPageMarked(this.selectedPage) == Config.rtl) {
                    matcher.setPattern(this.finds[index]);
                } else {
                    // pages stored the other way round from the typed text are matched reversed
                    pattern = this.finds[index];
                    byte[] reversed = new byte[pattern.length];
                    int rstart = 0;
                    int i = pattern.length;

                    // Copies from the last byte backwards: for a length of 3, reversed[0], [1] and
                    // [2] take pattern[2], [1] and [0].
                    while (i > 0) {
                        reversed[rstart] = pattern[i - 1];
                        --i;
                        ++rstart;
                    }

                    matcher.setPattern(reversed);
                }

                matcher.resetPosition();
                // The width and length given to addHighlight come from the pattern as typed and
                // are used for every match of it.
                short patternWidth = this.book.glfu.measureText(this.finds[index], 0, this.finds[index].length);

                int found;
                while ((found = matcher.find()) != -1) {
                    this.pageList.addHighlight(found, patternWidth, this.finds[index].length);
                }
            }

            this.pageList.resetPageKeepHighlights();
            this.scrollPosition = this.pageList.getFirstHighlight();
            this.book.glfu.setPosition(this.scrollPosition);
        } else {
            this.pageList.resetPage();
            this.book.glfu.setPosition(this.scrollPosition);
        }

        // A saved position wins over both pattern and scrollPosition placement, and it is used
        // only once.
        if (this.positionSaved) {
            this.book.glfu.setPosition(this.savedPosition);
            this.positionSaved = false;
        }

        // Number of lines that fit, e.g. 220 pixels of text with 16 pixel lines gives 13; the
        // result is cast to byte.
        this.pageList.setLineCount((byte) (this.textHeight / this.pageList.lineHeight));
        // The stored range end is exclusive, so a highlight from 10 to 25 selects positions 10 to
        // 24. In pattern mode the selection is left as it is, so the match highlights stay.
        if (this.selection) {
            int[] positions = this.highlight.getRange(this.selectedPage);
            this.pageList.startSelection(positions[0]);
            this.pageList.extendSelection(positions[1] - 1);
        } else if (!this.byPattern) {
            this.pageList.endSelection();
        }

        this.book.scrollbar.scrollTo(this.pageList.linesShown);
        // The track length leaves out the translation panel: in landscape it spans the screen
        // width minus both side margins, in portrait the body height.
        if (Config.landscape) {
            this.book.scrollbar.setFillColor(Config.textScrollColor);
            this.book.scrollbar.hideBorder(false);
            this.book.scrollbar.setOrigin(0, Config.sideWidth);
            this.book.scrollbar.setTrackSize(4, Config.screenWidth - (Config.sideWidth << 1) - this.extraHeight);
            this.book.scrollbar.setItems(this.pageList.totalLines, this.pageList.lineCount, this.pageList.lineHeight);
            this.book.scrollbar.scrollTo(this.pageList.linesShown);
        } else {
            this.book.scrollbar.setFillColor(Config.textScrollColor);
            this.book.scrollbar.hideBorder(false);
            this.book.scrollbar.setOrigin(Config.sideWidth, Config.headerHeight);
            this.book.scrollbar.setTrackSize(4, this.bodyHeight - this.extraHeight);
            this.book.scrollbar.setItems(this.pageList.totalLines, this.pageList.lineCount, this.pageList.lineHeight);
            this.book.scrollbar.scrollTo(this.pageList.linesShown);
        }
    }

    /**
     * The line start remembered here is used by the next reloadPage.
     */
    private void savePosition() {
        this.positionSaved = true;
        this.savedPosition = this.pageList.getLineStart();
    }

    /**
     * Flips the global orientation and lays the page out again, keeping the top line by its text
     * position; the scrollbar is then set one line before linesShown.
     */
    private void toggleDisplayMode() {
        int lineStart = this.pageList.getLineStart();
        Config.landscape = !Config.landscape;
        this.layoutForMode();
        this.reloadPage();
        this.book.glfu.setPosition(lineStart);
        this.book.scrollbar.scrollTo(this.pageList.linesShown - 1);
        this.drawPage();
        this.repaint();
    }

    /**
     * Sizes the text area for the orientation. For a 240x320 screen with header and footer of 30
     * and side width 10, bodyHeight is 260; portrait gives width 216 and height 260, landscape
     * gives width 281 and height 220, both before extraHeight is subtracted. The new layout image
     * has swapped dimensions in landscape because the page is drawn unrotated and turned
     * afterwards.
     */
    private void layoutForMode() {
        if (Config.landscape) {
            this.textWidth = this.bodyHeight + Config.headerHeight - 4 - 5;
            this.textHeight = Config.screenWidth - (Config.sideWidth << 1);
        } else {
            this.textWidth = Config.screenWidth - (Config.sideWidth << 1) - 4;
            this.textHeight = this.bodyHeight;
        }

        this.textHeight -= this.extraHeight;
        this.book.mainMenu.layoutImg = null;
        if (Config.landscape) {
            this.book.mainMenu.layoutImg = Image.createImage(Config.screenHeight, Config.screenWidth);
        } else {
            this.book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        }

    }

    /**
     * Renders the page into layoutImg, the image that paint copies: background, scrollbar and text
     * first, then in landscape a rotation, then the title (portrait only), the soft-key labels and
     * the page counter on the result.
     */
    public final void drawPage() {
        int offset = 0;
        // Narrow rows are centred in the wide row height: with heights 20 and 14 the offset is 3,
        // so the text starts 3 pixels above the header line.
        if (!this.pageList.isWideMode()) {
            offset = (this.pageList.wideRowHeights[Config.fontSize] - this.pageList.narrowRowHeights[Config.fontSize]) / 2;
        }

        // Landscape needs a fresh image on each draw because the previous one was replaced by its
        // rotated copy.
        if (Config.landscape) {
            this.book.mainMenu.layoutImg = Image.createImage(Config.screenHeight, Config.screenWidth);
        }

        Graphics pageGraphics = this.book.mainMenu.layoutImg.getGraphics();
        this.book.mainMenu.drawBackground(pageGraphics, Config.landscape);
        if (Config.landscape) {
            int left;
            // The text moves 4 pixels right unless swapSoftKeys is set.
            if (Config.swapSoftKeys) {
                left = 0;
            } else {
                left = 4;
            }

            this.pageList.setPosition(left, 0);
        } else {
            int top = Config.headerHeight - offset;
            int left;
            if (Config.swapSoftKeys) {
                left = Config.sideWidth;
            } else {
                left = Config.sideWidth + 4;
            }

            this.pageList.setPosition(left, top);
        }

        this.book.scrollbar.draw(pageGraphics);
        this.pageList.setGraphics(pageGraphics);
        pageGraphics.setClip(0, 0, this.book.mainMenu.layoutImg.getWidth(), this.book.mainMenu.layoutImg.getHeight());
        this.pageList.draw();
        if (Config.landscape) {
            this.book.mainMenu.layoutImg = ImageUtil.rotate(this.book.mainMenu.layoutImg, 5);
        }

        Graphics barGraphics = this.book.mainMenu.layoutImg.getGraphics();
        if (!Config.landscape) {
            if (this.autoOpen) {
                this.book.mainMenu.drawTitle(barGraphics, 3);
            } else {
                this.book.mainMenu.drawTitle(barGraphics, 1);
            }
        }

        int buttonRight;
        if (this.inMenu) {
            buttonRight = this.book.mainMenu.drawLabels(barGraphics, (byte) 5, (byte) 0, (byte) 3);
        } else {
            buttonRight = this.book.mainMenu.drawLabels(barGraphics, (byte) 4, (byte) 0, (byte) 3);
        }

        // No counter or arrows are drawn when the range holds a single page.
        if (this.firstPage != this.lastPage) {
            // The widest form repeats the total, e.g. "120/120" for 120 pages; if that would not
            // fit past the labels' right edge together with the arrows, only the current number
            // such as "7" is shown instead of "7/120".
            String widest = "" + (this.lastPage - this.firstPage + 1) + "/" + (this.lastPage - this.firstPage + 1);
            String label;
            if (buttonRight + this.book.numFont.measureWidth(widest) + this.book.mainMenu.getArrowWidth() > Config.screenWidth) {
                label = "" + (this.currentPage - this.firstPage + 1) + "";
            } else {
                label = "" + (this.currentPage - this.firstPage + 1) + "/" + (this.lastPage - this.firstPage + 1);
            }

            int counterWidth = this.book.numFont.measureWidth(label) + 4;
            // The first arrow flag is false on the first page and the second on the last page, so
            // only directions that can move are drawn.
            if (this.currentPage == this.firstPage) {
                this.book.mainMenu.drawArrows(barGraphics, false, true, counterWidth);
            } else if (this.currentPage == this.lastPage) {
                this.book.mainMenu.drawArrows(barGraphics, true, false, counterWidth);
            } else {
                this.book.mainMenu.drawArrows(barGraphics, true, true, counterWidth);
            }

            int textX = (Config.screenWidth - this.book.numFont.measureWidth(label)) / 2;
            // Centres the number in the footer: with a 320 pixel screen, a 30 pixel footer and a
            // 12 pixel font, y is 320 - 9 - 12 = 299.
            int textY = Config.screenHeight - (Config.footerHeight - this.book.numFont.getHeight()) / 2 - this.book.numFont.getHeight();
            if (Config.numberLeftAligned) {
                this.book.numFont.drawText(barGraphics, label, textX, textY, (byte) 1, (byte) 0);
            } else {
                this.book.numFont.drawText(barGraphics, label, textX, textY, (byte) 1, (byte) 2);
            }
        }

    }

    /**
     * Moves back one page within the range and returns whether it moved. If a translated page was
     * playing, the transfer flag is set, but it is used only when the page left behind was not
     * translated, to restart translator scrolling on the new page. A scheduled auto-scroll is
     * cancelled and rescheduled so the new page gets a full interval.
     */
    public final boolean previousPage() {
        boolean moved = false;
        if (this.translated && this.translator.isPlaying()) {
            this.nextActionTransfert = true;
        }

        boolean firstTranslated = this.translated;
        if (this.currentPage > this.firstPage) {
            --this.currentPage;
            moved = true;
            this.loadSelectedPage();
        }

        if (moved && !firstTranslated && this.nextActionTransfert) {
            this.nextActionTransfert = false;
            this.translator.startScrolling();
            this.translator.drawControls();
        }

        if (this.autoScrollPending) {
            this.autoScrollPending = false;
            this.autoScrollTask.cancel();
            this.autoScrollTask = null;
            this.startAutoScroll();
        }

        return moved;
    }

    /**
     * Mirror of previousPage going forward; the same transfer and auto-scroll rules apply.
     */
    public final boolean nextPage() {
        boolean moved = false;
        if (this.translated && this.translator.isPlaying()) {
            this.nextActionTransfert = true;
        }

        boolean firstTranslated = this.translated;
        if (this.currentPage < this.lastPage) {
            ++this.currentPage;
            moved = true;
            this.loadSelectedPage();
        }

        if (moved && !firstTranslated && this.nextActionTransfert) {
            this.nextActionTransfert = false;
            this.translator.startScrolling();
            this.translator.drawControls();
        }

        if (this.autoScrollPending) {
            this.autoScrollPending = false;
            this.autoScrollTask.cancel();
            this.autoScrollTask = null;
            this.startAutoScroll();
        }

        return moved;
    }

    /**
     * Marks the next page change as continuing playback and tells the translator to advance.
     */
    public final void continueOnNextPage() {
        this.nextActionTransfert = true;
        this.translator.nextPage();
    }

    /**
     * Pattern mode maps the result index to a page through the calling BookCanvas and does not
     * restore a stored highlight; otherwise the page number is used directly and both reminder and
     * highlight state are read. The page is then reloaded, rendered and repainted.
     */
    private void loadSelectedPage() {
        this.reminders = false;
        this.selection = false;
        if (this.byPattern) {
            this.selectedPage = ((BookCanvas) this.cFrom).getResultPage(this.currentPage);
            this.reminders = this.remind.contains(this.selectedPage);
        } else {
            this.selectedPage = this.currentPage;
            this.reminders = this.remind.contains(this.selectedPage);
            this.selection = this.highlight.contains(this.selectedPage);
        }

        this.reloadPage();
        this.drawPage();
        this.repaint();
    }

    /**
     * Does nothing at the first line; the scrollbar steps together with the layout so both stay in
     * step.
     */
    private void scrollPrevLine() {
        if (this.pageList.linesShown != 0) {
            this.pageList.previousLine();
            this.book.scrollbar.scrollBackward();
            this.drawPage();
            this.repaint();
        }

    }

    /**
     * Does nothing once the layout reports its last line.
     */
    public final void scrollNextLine() {
        if (!this.pageList.atLastLine) {
            this.pageList.nextLine();
            this.book.scrollbar.scrollForward();
            this.drawPage();
            this.repaint();
        }

    }

    /**
     * Ignored while the menu is open. Stops playback, clears the menu and, in pattern mode, the
     * caller's popup, records the page unless opened by the page prompt, cancels auto-scroll, then
     * shows cFrom.
     */
    private void exitToParent() {
        if (!this.inMenu) {
            if (this.translated && this.translator.isPlaying()) {
                this.translator.togglePlay();
            }

            this.optionMenu.clearSelection();
            if (this.byPattern) {
                ((BookCanvas) this.cFrom).clearPopup();
            }

            if (!this.autoOpen) {
                Config.savedPage = this.selectedPage;
            }

            this.pageList.endSelection();
            this.cancelAutoScroll();
            this.book.setCurrent(this.cFrom);
        }

    }

    /**
     * Handles keys in priority order: nothing while busy, then the open menu, then an open popup,
     * then number keys, then the translator, then soft and direction keys. Pointer and drag events
     * are turned into calls to this method, so their codes follow the same path.
     */
    protected final void keyPressed(int code) {
        if (this.busy) {
            return;
        }
        // In the menu, -1 and -2 move the selection and -5, -6 or -21 run the chosen row's action;
        // any other key closes the menu, restores the scroll line and re-arms auto-scroll.
        if (this.inMenu) {

            if (code == -1) {
                this.optionMenu.moveUp();
                this.repaint();
                return;
            }

            if (code == -2) {
                this.optionMenu.moveDown();
                this.repaint();
                return;
            }

            if (code == -5 || code == -6 || code == -21) {
                short selected = this.optionMenu.getSelectedIndex();
                this.optionMenu.clearSelection();
                this.optionMenu.refresh();
                this.inMenu = false;
                this.drawPage();
                // Looks up the action number of the chosen row. Actions 2 and 3 share
                // toggleHighlight, which decides from selection what to do, and 10 and 11 share
                // toggleAutoScroll; action 1 and numbers outside the cases do nothing.
                switch (this.menuItems[selected]) {
                    case 0:
                        this.addRemind();
                        this.armAutoScroll();
                        return;
                    case 1:
                    default:
                        return;
                    case 2:
                        this.toggleHighlight();
                        return;
                    case 3:
                        this.toggleHighlight();
                        return;
                    case 4:
                        this.openGoToPage();
                        return;
                    case 5:
                        this.cycleFontSize();
                        this.armAutoScroll();
                        return;
                    case 6:
                        this.toggleDisplayMode();
                        this.armAutoScroll();
                        return;
                    case 7:
                        this.selectTextToSearch();
                        return;
                    case 8:
                        this.selectTextToSave();
                        return;
                    case 9:
                        this.selectTextToSend();
                        return;
                    case 10:
                    case 11:
                        this.toggleAutoScroll();
                        return;
                    case 12:
                        this.translator.setAutoScroll(true);
                        this.translator.restart();
                        return;
                    case 13:
                        this.translator.setAutoScroll(false);
                        this.translator.stopScrolling();
                        return;
                }
            }

            this.inMenu = false;
            this.optionMenu.clearSelection();
            this.book.scrollbar.scrollTo(this.menuScrollLine);
            this.armAutoScroll();
            this.drawPage();
            this.repaint();
            return;
        }
        // While a popup is open, every key goes to it and the method returns after the popup
        // switch.
        if (this.popupShown) {
            switch (this.popupStyle) {
                case 1: {
                    switch (code) {
                        case -21:
                        case -6:
                        case -5:
                            this.popup.stop();
                            this.resetPopup();
                            this.repaint();
                    }
                    break;
                }
                // Cancel (-7 or -22) clears the input and closes the prompt, leaving the reader
                // too when it was opened by the page prompt. Confirm (-5, -6 or -21) with text
                // jumps to that page; with empty text the prompt stays open.
                case 2: {
                    int position;
                    switch (code) {
                        case -22:
                        case -7:
                            this.inputBox.stopCursorBlink();
                            this.inputBox.setText("", this.inputBox.getSelected());
                            this.popup.stop();
                            this.resetPopup();
                            if (this.autoOpen) {
                                this.exitToParent();
                            }
                            break;
                        case -21:
                        case -6:
                        case -5:
                            String entered = this.inputBox.getText(this.inputBox.getSelected());
                            this.inputBox.setText("", this.inputBox.getSelected());
                            if (entered.length() > 0) {
                                // Each open method sets firstPage to 1, so the typed number is
                                // used directly as the page index.
                                this.currentPage = (short) Integer.parseInt(entered);
                                this.inputBox.stopCursorBlink();
                                this.popup.stop();
                                this.resetPopup();
                                this.loadSelectedPage();
                                if (Config.translatorMode != Config.translatorOff && this.translated) {
                                    this.extraHeight = this.translator.selectPage(this.selectedPage);
                                    this.translator.drawControls();
                                } else {
                                    this.extraHeight = 0;
                                }
                            }
                            break;
                        default:
                            this.inputBox.handleKey(code);
                            position = this.inputBox.getSelected();
                            String typed = this.inputBox.getText(position);
                            // The entry is clamped as it is typed: with 120 pages, typing 500
                            // becomes "120", and a value of 0 clears the cell.
                            if (typed.length() > 0) {
                                int value = Integer.parseInt(typed);
                                switch (position) {
                                    case 0:
                                        short maxPage = (short) (this.lastPage - this.firstPage + 1);
                                        if (value > maxPage) {
                                            this.inputBox.setText(Integer.toString(maxPage), position);
                                        } else if (value == 0) {
                                            this.inputBox.setText("", position);
                                        }
                                }
                            }

                            this.repaint();
                    }
                    break;
                }
                case 3: {
                    switch (code) {
                        case -21:
                        case -6:
                        case -5:
                            this.popup.stop();
                            this.resetPopup();
                            this.exitToParent();
                    }
                    break;
                }
                case 4: case 5: {
                    switch (code) {
                        case -21:
                        case -6:
                        case -5:
                            this.popup.stop();
                            this.resetPopup();
                            if (this.translator.isPlaying()) {
                                this.translator.togglePlay();
                            }
                    }
                }
            }

            return;
        }
        // Canvas key constants run from KEY_POUND (35) to KEY_NUM9 (57), so this range takes #, *
        // and the digits; these keys are ignored while a translated page is playing. Their codes
        // are positive, so after this block they can only reach the translator check, not the
        // switch below.
        if (code >= Canvas.KEY_POUND && code <= Canvas.KEY_NUM9) {
            if (!this.translated || !this.translator.isPlaying()) {
                this.inMenu = false;
                switch (code) {
                    case Canvas.KEY_POUND:
                        this.toggleDisplayMode();
                        break;
                    case Canvas.KEY_STAR:
                        this.cycleFontSize();
                        break;
                    case Canvas.KEY_NUM1:
                        // Keys 1 and 3 step pages of the layout rather than book pages; the
                        // scrollbar goes to one line before linesShown, or to 0 when linesShown is
                        // 1 or less so it never goes negative.
                        if (this.book.pageLayout.previousPage()) {
                            if (this.pageList.linesShown > 1) {
                                this.book.scrollbar.scrollTo(this.pageList.linesShown - 1);
                                this.drawPage();
                                this.repaint();
                            } else {
                                this.book.scrollbar.scrollTo(0);
                                this.drawPage();
                                this.repaint();
                            }
                        }
                        break;
                    case Canvas.KEY_NUM2:
                        this.toggleAutoScroll();
                        break;
                    case Canvas.KEY_NUM3:
                        if (this.book.pageLayout.nextPage()) {
                            this.book.scrollbar.scrollTo(this.pageList.linesShown - 1);
                            this.drawPage();
                            this.repaint();
                        }
                        break;
                    case Canvas.KEY_NUM4:
                        this.addRemind();
                        break;
                    case Canvas.KEY_NUM5:
                        this.toggleHighlight();
                        break;
                    case Canvas.KEY_NUM6:
                        // Go-to-page is not offered in pattern mode, where currentPage indexes
                        // search results.
                        if (!this.byPattern) {
                            this.openGoToPage();
                        }
                        break;
                    case Canvas.KEY_NUM7:
                        this.selectTextToSearch();
                        break;
                    case Canvas.KEY_NUM8:
                        this.selectTextToSave();
                        break;
                    case Canvas.KEY_NUM9:
                        this.selectTextToSend();
                }
            }
        }

        // The translator gets the first chance at all other keys except -6, -21, -7 and -22, which
        // stay with the reader for the menu and exit; if it takes the key, nothing else happens.
        if (Config.translatorMode != Config.translatorOff && this.translated && code != -6 && code != -21 && code != -7 && code != -22 && this.translator.handleKey(code)) {
            return;
        }

        switch (code) {
            case -22:
            case -7:
                this.exitToParent();
                return;
            case -21:
            case -6:
            case -5:
                // Opening the menu stops playback, stores in autoScroll whether a task was
                // actually scheduled, cancels it, and records the scroll line for restoring on
                // dismissal.
                if (!this.inMenu) {
                    if (this.translated && this.translator.isPlaying()) {
                        this.translator.togglePlay();
                    }

                    this.autoScroll = this.autoScrollPending;
                    this.cancelAutoScroll();
                    this.autoScrollPending = false;
                    this.inMenu = true;
                    this.menuScrollLine = this.pageList.linesShown;
                    this.drawPage();
                    // Labels are indexed by action number, 0 to 13, to give each row its text.
                    byte[][] labels = {{}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}};
                    int itemCount;
                    // Pattern mode has 6 rows: reminder, then the five shared ones. Otherwise
                    // there are 9: reminder, highlight (3 when one exists, else 2), go to page,
                    // auto-scroll (11 when on, else 10) and the shared five; a translated page
                    // adds a tenth row at index 4 with 12 or 13 for translator auto-scroll.
                    if (this.byPattern) {
                        itemCount = 6;
                        this.menuItems = new byte[6];
                        this.menuItems[0] = 0;
                    } else {
                        itemCount = 9;
                        if (Config.translatorMode != Config.translatorOff && this.translated) {
                            itemCount = 10;
                        }

                        this.menuItems = new byte[itemCount];
                        this.menuItems[0] = 0;
                        this.menuItems[1] = this.selection ? (byte) 3 : (byte) 2;
                        this.menuItems[2] = 4;
                        if (this.autoScroll) {
                            this.menuItems[3] = 11;
                        } else {
                            this.menuItems[3] = 10;
                        }

                        if (Config.translatorMode != Config.translatorOff && this.translated) {
                            if (this.translator.isAutoScroll()) {
                                this.menuItems[4] = 13;
                            } else {
                                this.menuItems[4] = 12;
                            }
                        }
                    }

                    // the last five entries are shared by every menu layout
                    this.menuItems[itemCount - 5] = 5;
                    this.menuItems[itemCount - 4] = 6;
                    this.menuItems[itemCount - 3] = 7;
                    this.menuItems[itemCount - 2] = 8;
                    this.menuItems[itemCount - 1] = 9;
                    byte[][] items = new byte[itemCount][];

                    for (int i = 0; i < itemCount; ++i) {
                        items[i] = labels[this.menuItems[i]];
                    }

                    this.optionMenu.setColor(Config.readerMenuHighlightColor);
                    this.optionMenu.setLineColor(Config.readerMenuLineColor);
                    this.optionMenu.init(this, itemCount, false, true);
                    this.optionMenu.setItems(items);
                    this.repaint();
                }
                return;
            // Direction keys swap roles with orientation: in portrait -1 and -2 scroll lines and
            // -3 and -4 change page; in landscape -3 and -4 scroll lines and -1 and -2 change
            // page.
            case -4:
                if (Config.landscape) {
                    this.scrollPrevLine();
                } else {
                    this.nextPage();
                }
                return;
            case -3:
                if (Config.landscape) {
                    this.scrollNextLine();
                } else {
                    this.previousPage();
                }
                return;
            case -2:
                if (Config.landscape) {
                    this.nextPage();
                } else {
                    this.scrollNextLine();
                }
                return;
            case -1:
                if (Config.landscape) {
                    this.previousPage();
                } else {
                    this.scrollPrevLine();
                }
        }

    }

    /**
     * Leaves the timer alone when no task exists, but always clears the pending flag.
     */
    private void cancelAutoScroll() {
        if (this.autoScrollTask != null) {
            this.autoScrollTask.cancel();
            this.autoScrollTask = null;
        }
        this.autoScrollPending = false;

    }

    /**
     * Schedules a new task on the shared timer with both the first delay and the period set to
     * Config.textSize seconds, e.g. a value of 4 runs it after 4000 ms and every 4000 ms after
     * that. previousPage and nextPage cancel the old task before calling this.
     */
    private void startAutoScroll() {
        this.autoScrollPending = true;
        this.autoScrollTask = new AutoScrollTask(this);
        this.timer.schedule(this.autoScrollTask, Config.textSize * 1000, Config.textSize * 1000);
    }

    /**
     * A held key repeats the press action, so holding a scroll key keeps scrolling.
     */
    protected final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    /**
     * The pointer manager always gets the press. A press strictly inside the page input cell,
     * possible only while the prompt is open, toggles the on-screen keypad.
     */
    protected final void pointerPressed(int x, int y) {
        this.book.pointerManager.press(x, y);
        int cellX = this.inputBox.getCellX(1);
        int cellY = this.inputBox.getCellY(1);
        if (this.popupStyle == 2 && x > cellX && y > cellY && x < cellX + this.widthTxtInput && y < cellY + this.heightTxtInput) {
            this.keypadOpen = !this.keypadOpen;
            this.keypad.setup((byte) 1, this, false);
            this.keypad.setX(1);
            this.keypad.setY(1);
            this.repaint();
        }
    }

    /**
     * Release actions become key codes: 20 is a tap, which in the menu runs the row only if it is
     * the one already selected and on a translated page goes to the translator; 31, 32 and 33
     * become keys -6, -5 and -7. With the keypad open, the key under the finger is forwarded
     * unless keyAt returns 300, 301 or 302.
     */
    protected final void pointerReleased(int x, int y) {
        this.book.pointerManager.release(x, y);
        switch (this.book.pointerManager.getAction()) {
            case 20:
                if (this.inMenu) {
                    short selected = this.optionMenu.getSelectedIndex();
                    int hit;
                    if ((hit = this.optionMenu.hitTest(x, y)) != -1) {
                        if (hit == selected) {
                            this.keyPressed(-5);
                        } else {
                            this.repaint();
                        }
                    }
                } else if (this.translated) {
                    this.translator.handleTouch(x, y);
                }
                break;
            case 31:
                this.keyPressed(-6);
                break;
            case 32:
                this.keyPressed(-5);
                break;
            case 33:
                this.keyPressed(-7);
        }

        if (this.keypadOpen) {
            short keyCode = this.keypad.keyAt(x, y);
            if (keyCode != 300) {
                if (keyCode != 301 && keyCode != 302) {
                    this.keyPressed(keyCode);
                }
                return;
            }
        }

    }

    /**
     * Drag actions 21 to 24 become keys -2, -4, -1 and -3, so swipes follow the same orientation
     * rules as the direction keys.
     */
    protected final void pointerDragged(int x, int y) {
        this.book.pointerManager.drag(x, y);
        switch (this.book.pointerManager.getAction()) {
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
        }

    }

    /**
     * Space between header and footer, e.g. 320 - 30 - 30 = 260.
     */
    private void computeBodyHeight() {
        this.bodyHeight = Config.screenHeight - Config.headerHeight - Config.footerHeight;
    }

    /**
     * Common reset used by every open method; it sets busy so the next paint lays the page out,
     * and clears pattern, page-prompt, reminder and selection state.
     */
    private void initPage(short currentPg, short lastPg, short firstPg, Canvas _cFrom) {
        this.busy = true;
        this.byPattern = false;
        this.autoOpen = false;
        this.reminders = false;
        this.selection = false;
        this.currentPage = currentPg;
        this.lastPage = lastPg;
        this.firstPage = firstPg;
        this.cFrom = _cFrom;
        this.selectedPage = currentPg;
        this.scrollPosition = 0;
    }

    /**
     * Opens on no page and shows the page prompt at once; cancelling the prompt returns to the
     * caller.
     */
    public final void openWithPagePrompt(short lastPg, short firstPg, Canvas _cFrom) {
        this.initPage((short) 0, lastPg, (short) 1, _cFrom);
        this.autoOpen = true;
        this.openGoToPage();

    }

    /**
     * Opens a page directly and reads whether it has a reminder or a highlight.
     */
    public final void openWithRemind(short currentPg, short lastPg, short firstPg, Canvas _cFrom) {
        this.initPage(currentPg, lastPg, (short) 1, _cFrom);
        this.reminders = this.remind.contains(this.selectedPage);
        this.selection = this.highlight.contains(this.selectedPage);
    }

    /**
     * Opens a search result: currentPage indexes results, the real page comes from the caller, and
     * reloadPage highlights the finds and scrolls to the first match.
     */
    public final void openWithPatterns(short currentPg, short lastPg, short firstPg, byte[][] finds, Canvas _cFrom) {
        this.initPage(currentPg, lastPg, (short) 1, _cFrom);
        this.byPattern = true;
        this.finds = finds;
        this.selectedPage = ((BookCanvas) this.cFrom).getResultPage(this.currentPage);
        this.reminders = this.remind.contains(this.selectedPage);

    }

    /**
     * Opens at a reminder: scrollPosition is the stored text position that reloadPage passes to
     * setPosition.
     */
    public final void openAtReminder(short currentPg, short lastPg, short firstPg, int scrollPosition, Canvas _cFrom) {
        this.initPage(currentPg, lastPg, (short) 1, _cFrom);
        this.reminders = true;
        this.selection = this.highlight.contains(this.selectedPage);
        this.scrollPosition = scrollPosition;
    }

    /**
     * Static accessors that give same-package code the private layout and translator of a canvas.
     */
    static PageLayout getPageList(ReaderCanvas2 canvas) {
        return canvas.pageList;
    }

    static ReviewHost getTranslator(ReaderCanvas2 canvas) {
        return canvas.translator;
    }
}
