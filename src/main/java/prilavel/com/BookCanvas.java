/*
 * Runs a full-screen text entry and result-list screen: the user types into an input bar, browses
 * result rows, opens an action menu and starts a background task or a review screen from it. The
 * first paint does the heavy setup, showing loading progress while it builds one off-screen layout
 * image that holds the input bar, the result menu and the status bar. Later paints copy that image
 * and draw the live overlays on top: the action menu, the caret, the pending multi-tap key, the
 * virtual keypad, a popup and a progress overlay. Key and pointer events all end up in keyPressed,
 * which gives popups first claim, then the open action menu through handleCommand, and otherwise
 * editing through the keypad, insertChar and deleteChar, which rebuild inputBytes and the scroll
 * state. Static accessors share the option table, review data, notice flag, popup and overlay with
 * other classes, and the noticeShown flag is the state a timer task and this canvas both read.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BookCanvas extends Canvas {
    /**
     * Owner that supplies the fonts, keypads, shared menus, loading screen and review screen, and
     * that switches the current display.
     */
    private MBook book;
    /**
     * Canvas shown again when a back key (-7 or -22) leaves this screen.
     */
    private Canvas previousCanvas;
    /**
     * Width of the text field in pixels, set in buildBackground; pointerPressed also uses it as
     * the right bound of the tap area that toggles the virtual keypad.
     */
    private short width;
    /**
     * Height of the input bar; buildBackground replaces the initial 25 with the height of the
     * loaded bar image.
     */
    private short height = 25;
    private short iconY;
    /**
     * Characters typed so far; cursorPos indexes into it and toBytes mirrors it into inputBytes.
     */
    private StringBuffer inputText;
    private int cursorPos = 0;
    /**
     * Index of the first byte drawn in the field, chosen by updateScroll so that the end of the
     * text always fits.
     */
    private int scrollOffset = 0;
    private int inputLength = 0;
    /**
     * Byte copy of inputText with one extra trailing element, so "length > 1" elsewhere means at
     * least one character has been typed; null before the first edit.
     */
    private byte[] inputBytes = null;
    /**
     * One-pixel-wide slice of the field background, captured on the first redrawAll and drawn over
     * the caret line to hide it.
     */
    private Image cursorImage = null;
    /**
     * Text field background filled with the bar colour and tiled with the bar image; drawInputBar
     * copies it into the layout image at (1,1).
     */
    private Image textImage = null;
    /**
     * Caret position; updateScroll moves textX to the edge of the visible text.
     */
    private short textX;
    private short textY;
    /**
     * Task scheduled on timer when an action row is chosen; cancelRepeat cancels it and sets it to
     * null.
     */
    private RepeatTask repeatTask;
    private Timer timer;
    private Font defaultFont;
    private MultiTapInput keypad;
    private ArabicShaper textLayout;
    private TitleFont titleFont;
    /**
     * Page range passed to show and read by other classes through getFirstPage and getLastPage.
     */
    private short firstPage;
    private short lastPage;
    private VirtualKeypad virtualKeys;
    private TextPanel popup;
    private ProgressBar overlay;
    /**
     * Set when an action starts the timer task; drawStatusBar chooses its labels from it, paint
     * draws the overlay only while it is set, and keyReleased does not restart the caret while it
     * is set.
     */
    private boolean noticeShown = false;
    private PatternMatcher matcher;
    /**
     * Action chosen in handleCommand: 0 or 1 for the first text row (1 when the text has several
     * words), 2 for the second text row; -1 until a choice is made.
     */
    private byte pendingAction = -1;
    private byte groupSize;
    private byte columnCount;
    /**
     * Result rows whose first column is a page number, read by getResultPage; when it is non-empty
     * the action menu gains a leading row and openReview becomes possible.
     */
    private int[][] optionTable = null;
    private byte[][] reviewData = null;
    /**
     * Set by openReview so that the paints after returning from the review screen restore the
     * saved result selection.
     */
    private boolean awaitingReview = false;
    private boolean popupShown = false;
    private byte popupType = (byte) 0;
    /**
     * Shared menu, used both as the result list and, while showMenu is set, as the action menu;
     * saveSelection switches it back to the results.
     */
    private OptionMenu optionMenu;
    /**
     * Makes the first paint after openReview return at once, so the restore happens only on the
     * paint after it.
     */
    private boolean skipRepaint = false;
    /**
     * Result selection and top row saved before the menu is reused, then restored by
     * saveSelection.
     */
    private short selectedIndex;
    private short selectedSub;
    /**
     * When set, the next paint copies the whole layout image to the screen; every routine that
     * draws into that image sets it.
     */
    private boolean needsRepaint = true;
    private boolean keypadOpen = false;
    /**
     * True until the first paint finishes setup; keyPressed ignores keys and sizeChanged does
     * nothing while it is set.
     */
    private boolean initializing = true;
    /**
     * While set, paint draws only the loading screen.
     */
    private boolean loadingFlag = false;
    /**
     * True while the action menu is open, and keys then go to handleCommand.
     */
    private boolean showMenu = false;

    /**
     * Takes the shared fonts and keypads from the book and switches to full-screen mode;
     * everything else is built on the first paint.
     */
    public BookCanvas(MBook book) {
        this.book = book;
        this.titleFont = this.book.titleFont;
        this.virtualKeys = this.book.virtualKeypad;
        this.keypad = this.book.numKeypad;
        setFullScreenMode(true);
    }

    /**
     * Records the canvas to return to and the page range, and points the multi-tap keypad at this
     * canvas with target code 3.
     */
    public final void show(Canvas previous, short firstPage, short lastPage) {
        this.previousCanvas = previous;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.keypad.setTarget(this, (byte) 3);
    }

    protected final void sizeChanged(int w, int h) {
        // Relayout only when the new size matches the configured screen size
        if (!(this.book.getCurrentDisplay() != this || w != Config.screenHeight || h != Config.screenWidth || this.initializing)) {
            // Rebuilds in the same order as the first paint (background, menu bounds, full redraw)
            // and advances the loading screen between steps, while loadingFlag keeps paint on that
            // loading screen.
            this.book.mainMenu.resize(w, h, this);
            this.loadingFlag = true;
            buildBackground();
            this.book.loading.advance();
            layoutMenu();
            redrawAll();
            this.keypadOpen = false;
            this.book.loading.advance();
            this.loadingFlag = false;
            this.keypad.startCursor();
            redrawMenu();
            repaint();
        }
    }

    /**
     * optionIndex is 1-based: for example, 3 saves selectedIndex 2 and returns optionTable[2][0].
     * optionTable must be non-null and optionIndex must lie between 1 and its length, or array
     * access throws.
     */
    public final short getResultPage(short optionIndex) {
        this.selectedIndex = (short) (optionIndex - 1);
        return (short) this.optionTable[this.selectedIndex][0];
    }

    /**
     * Hides the virtual keypad and drops any pending skip of the next paint.
     */
    public final void clearPopup() {
        this.keypadOpen = false;
        this.skipRepaint = false;
    }

    /**
     * With popupShown false, paint stops drawing the popup and keyPressed goes back to normal
     * handling.
     */
    public final void resetPopup() {
        this.popupShown = false;
        this.popup = null;
        this.popupType = (byte) 0;
    }

    protected final void paint(Graphics g) {
        // First paint: creates the timer, text buffer, shaper and matcher, builds the layout image
        // and sets the default labels, advancing the loading screen between steps.
        if (this.initializing) {
            if (this.loadingFlag) {
                this.book.loading.paint(g);
                return;
            }
            // Any paint that arrives while setup is still running takes the branch above and draws
            // only the loading screen.
            this.loadingFlag = true;
            this.book.loading.reset(this, 3);
            this.book.loading.advance();
            this.keypadOpen = false;
            this.timer = new Timer();
            this.inputText = new StringBuffer();
            this.textLayout = new ArabicShaper();
            this.optionMenu = this.book.selectOption;
            this.matcher = new PatternMatcher();
            this.book.loading.advance();
            buildBackground();
            this.book.loading.advance();
            layoutMenu();
            byte[][] labels = {{(byte) 21, (byte) 27, (byte) 12, (byte) 10, (byte) -33}};
            this.optionMenu.setLabels(labels);
            this.defaultFont = Font.getDefaultFont();
            redrawAll();
            this.keypad.startCursor();
            if (Config.hasPointer) {
                this.virtualKeys.setup((byte) 2, this, false);
            }
            this.book.loading.advance();
            this.loadingFlag = false;
            this.initializing = false;
            // Forces a second paint right away; it takes the normal path and copies the layout
            // image, because redrawAll left needsRepaint set.
            repaint();
            serviceRepaints();
            return;
        }
        if (this.loadingFlag) {
            this.book.loading.paint(g);
            return;
        }
        // Back from the review screen: the first paint is skipped, and the next one restores the
        // saved selection and redraws the layout image before drawing continues.
        if (this.awaitingReview) {
            if (this.skipRepaint) {
                this.skipRepaint = false;
                return;
            }
            this.awaitingReview = false;
            saveSelection();
            this.optionMenu.setSelectedIndex(this.selectedIndex);
            redrawAll();
            this.keypad.startCursor();
        }
        // When the menu reports a row-only repaint, it redraws just its rows and the rest of the
        // screen is left as it is.
        if (this.optionMenu.isRowRepaint()) {
            this.optionMenu.paint(g);
            return;
        }
        if (this.needsRepaint) {
            g.drawImage(this.book.mainMenu.layoutImg, 0, 0, 0);
            this.needsRepaint = false;
        }
        if (this.showMenu) {
            this.optionMenu.paint(g);
            this.book.mainMenu.drawLabels(g, (byte) 5, (byte) 0, (byte) 2);
        }
        // Caret blink: when visible, a vertical line height - 4 pixels tall is drawn at textX;
        // when hidden, the saved background slice covers it.
        if (this.keypad.isCaretDirty()) {
            if (this.keypad.isCaretVisible()) {
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(Config.textColor);
                g.drawLine(this.textX, this.textY, this.textX, this.textY + (this.height - 4));
            } else {
                g.drawImage(this.cursorImage, this.textX, this.textY, 0);
            }
            this.keypad.setCaretDirty(false);
        }
        if (this.keypad.isKeyPending()) {
            this.keypad.paint(g);
        }
        // Overlays are drawn last so they sit above the layout image and the menu.
        if (this.keypadOpen) {
            this.virtualKeys.paint(g);
        }
        if (this.popupShown) {
            this.popup.paint(g);
        }
        if (this.noticeShown && this.overlay != null) {
            this.overlay.draw(g);
        }
    }

    /**
     * -1 and -2 move the action menu selection, -5, -6 and -21 carry out the selected row, and any
     * other code closes the menu and returns to the result list.
     */
    private void handleCommand(int command) {
        if (command == -1) {
            this.optionMenu.moveUp();
            repaint();
        } else if (command == -2) {
            this.optionMenu.moveDown();
            repaint();
        } else if (command == -5 || command == -6 || command == -21) {
            // The menu is cleared from the result rows before the row index is mapped to an
            // action.
            int selectedIndex = this.optionMenu.getSelectedIndex();
            this.optionMenu.clearSelection();
            this.showMenu = false;
            boolean hasText = false;
            int optionRows = 0;
            boolean multipleWords = false;
            if (this.inputBytes != null && this.inputBytes.length > 1) {
                hasText = true;
                multipleWords = hasMultipleWords(this.inputBytes, (byte) -33);
            }
            if (this.optionTable != null && this.optionTable.length > 0) {
                optionRows = 1;
            }
            // Rows are only listed when they apply, so map the visible row to a fixed action index
            if (hasText && optionRows != 0) {
                if (!multipleWords && selectedIndex > 1) {
                    selectedIndex++;
                }
            } else if (hasText || optionRows != 0) {
                if (hasText) {
                    if (multipleWords) {
                        selectedIndex++;
                    } else {
                        selectedIndex = selectedIndex == 0 ? selectedIndex + 1 : selectedIndex + 2;
                    }
                } else if (selectedIndex > 0) {
                    selectedIndex += 2;
                }
            } else {
                selectedIndex += 3;
            }
            // Defaults to 2, which stays for the second text row; case 1 below replaces it.
            this.pendingAction = (byte) 2;
            switch (selectedIndex) {
                case 0:
                    System.out.println("SELECT");
                    saveSelection();
                    openReview();
                    return;
                case 1:
                    if (multipleWords) {
                        this.pendingAction = (byte) 1;
                        break;
                    }
                    this.pendingAction = (byte) 0;
                    break;
                case 2:
                    break;
                case 3:
                    System.out.println("FA");
                    // The three common rows set the keypad input mode to 2, 0 or 1, restore the
                    // result list and redraw the input bar so its mode label updates.
                    this.keypad.applyMode((byte) 2);
                    saveSelection();
                    drawInputBar();
                    this.keypad.startCursor();
                    repaint();
                    return;
                case 4:
                    System.out.println("EN");
                    this.keypad.applyMode((byte) 0);
                    saveSelection();
                    drawInputBar();
                    this.keypad.startCursor();
                    repaint();
                    return;
                case 5:
                    System.out.println("NUM");
                    this.keypad.applyMode((byte) 1);
                    saveSelection();
                    drawInputBar();
                    this.keypad.startCursor();
                    repaint();
                    return;
                default:
                    return;
            }
            // Only text rows reach here. With text entered, the notice is raised and a fresh task
            // is scheduled 10 ms later; cancelRepeat always leaves repeatTask null, so the null
            // check below always passes.
            if (this.inputText != null && this.inputText.length() > 0) {
                layoutMenu();
                this.noticeShown = true;
                cancelRepeat();
                if (this.repeatTask == null) {
                    this.repeatTask = new RepeatTask(this);
                    this.timer.schedule(this.repeatTask, 10L);
                }
            }
        } else {
            // Any other key closes the menu without an action and restores the result list.
            this.showMenu = false;
            saveSelection();
            this.keypad.startCursor();
            this.needsRepaint = true;
            repaint();
        }
    }

    /**
     * Puts the shared menu back into result-list form: bounds and colours, then the saved
     * selection and top row, then the option table as its rows.
     */
    private void saveSelection() {
        layoutMenu();
        this.optionMenu.setSelectedIndex(this.selectedIndex);
        this.optionMenu.setTopRow(this.selectedSub);
        this.optionMenu.clearSelection();
        this.optionMenu.setResults(this.optionTable);
    }

    protected final void keyPressed(int keyCode) {
        // Keys are ignored until the first paint has finished setup.
        if (!this.initializing) {
            if (this.popupShown) {
                switch (this.popupType) {
                    // In a type 1 popup only -6 and -21 act, and they only clear the notice; the
                    // popup itself stays.
                    case (byte) 1:
                        switch (keyCode) {
                            case -21:
                            case -6:
                                // The search loop sees this, stops and publishes its results once.
                                this.noticeShown = false;
                                return;
                            default:
                                return;
                        }
                    case (byte) 2:
                    case (byte) 3:
                        switch (keyCode) {
                            case -21:
                            case -6:
                            case -5:
                                // Types 2 and 3 close on a select or back key, stopping the popup,
                                // restarting the caret and redrawing the status bar.
                                this.popup.stop();
                                resetPopup();
                                this.optionMenu.clearSelection();
                                this.keypad.startCursor();
                                drawStatusBar();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            } else if (this.showMenu) {
                handleCommand(keyCode);
            } else {
                switch (keyCode) {
                    case -22:
                    // Back keys stop the caret, the timer task and any pending commit before
                    // returning to the previous canvas.
                    case -7:
                        if (!this.showMenu) {
                            this.keypad.stopCursor();
                            cancelRepeat();
                            this.keypad.stopCommit();
                            this.optionMenu.clearSelection();
                            this.book.setCurrent(this.previousCanvas);
                            return;
                        }
                        return;
                    case -21:
                    case -6:
                    case -5:
                        // The menu does not open while a multi-tap key is still pending, so a
                        // half-entered character is not lost.
                        if (!this.showMenu && !this.keypad.isKeyPending()) {
                            this.showMenu = true;
                            this.keypadOpen = false;
                            this.needsRepaint = true;
                            this.keypad.stopCursor();
                            this.optionMenu.clearSelection();
                            // Saves the result selection and top row so that saveSelection can
                            // restore them when the menu closes.
                            this.selectedIndex = this.optionMenu.getSelectedIndex();
                            this.selectedSub = this.optionMenu.getTopRow();
                            // Row count: 3 common rows, +1 for text, +1 more when it has several
                            // words, +1 when there are result rows; for example, two words and
                            // results give 6.
                            int itemCount = 3;
                            boolean hasText = false;
                            boolean multipleWords = false;
                            if (this.inputBytes != null && this.inputBytes.length > 1) {
                                hasText = true;
                                itemCount++;
                                multipleWords = hasMultipleWords(this.inputBytes, (byte) -33);
                                if (multipleWords) {
                                    itemCount++;
                                }
                            }
                            boolean hasOptions = false;
                            if (this.optionTable != null && this.optionTable.length > 0) {
                                hasOptions = true;
                                itemCount++;
                            }
                            byte[][] items = new byte[itemCount][];
                            if (hasOptions) {
                                items[0] = new byte[]{(byte) 0, (byte) 24, (byte) 6, (byte) 58, (byte) 1, (byte) 35};
                            }
                            if (hasText) {
                                if (multipleWords) {
                                    byte[] allWordsText = new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27, (byte) -33, (byte) -57, (byte) 26, (byte) -58};
                                    byte[] anyWordText = new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27, (byte) -33, (byte) -57, (byte) 32, (byte) 1, (byte) -58};
                                    if (hasOptions) {
                                        items[1] = allWordsText;
                                        items[2] = anyWordText;
                                    } else {
                                        items[0] = allWordsText;
                                        items[1] = anyWordText;
                                    }
                                } else {
                                    byte[] wordText = new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27};
                                    if (hasOptions) {
                                        items[1] = wordText;
                                    } else {
                                        items[0] = wordText;
                                    }
                                }
                            }
                            // The last three rows are always present
                            byte[][] commonItems = new byte[3][];
                            commonItems[0] = new byte[]{(byte) 72, (byte) 95, (byte) 55, (byte) 113, (byte) -33, (byte) 102, (byte) 110, (byte) 33, (byte) 11, (byte) -33, (byte) 18, (byte) 1, (byte) 12, (byte) 15, (byte) 31};
                            commonItems[1] = new byte[]{(byte) 72, (byte) 95, (byte) 55, (byte) 113, (byte) -33, (byte) 102, (byte) 110, (byte) 33, (byte) 11, (byte) -33, (byte) 0, (byte) 24, (byte) 107, (byte) 110, (byte) 33, (byte) 66, (byte) 31};
                            commonItems[2] = new byte[]{(byte) 72, (byte) 95, (byte) 55, (byte) 113, (byte) -33, (byte) 102, (byte) 110, (byte) 33, (byte) 11, (byte) -33, (byte) 87, (byte) 11, (byte) 10, (byte) 30};
                            // The common rows fill the last three slots, after the optional result
                            // and text rows.
                            System.arraycopy(commonItems, 0, items, items.length - 3, commonItems.length);
                            this.optionMenu.setColor(Config.menuColor);
                            this.optionMenu.setLineColor(Config.menuTextColor);
                            // The same menu object is reinitialised as the action menu with its
                            // own colours and the rows built above.
                            this.optionMenu.init(this, items.length, false, true);
                            this.optionMenu.refresh();
                            this.optionMenu.setItems(items);
                            repaint();
                            return;
                        }
                        return;
                    // With no menu open, up and down move through the result list, which is
                    // redrawn into the layout image.
                    case -2:
                        this.optionMenu.moveDown();
                        redrawMenu();
                        repaint();
                        return;
                    case -1:
                        this.optionMenu.moveUp();
                        redrawMenu();
                        repaint();
                        return;
                    case -8:
                        deleteChar();
                        repaint();
                        return;
                    // The pound key goes to the keypad, then the input bar is redrawn at once so
                    // its effect shows.
                    case KEY_POUND:
                        this.keypad.onKey(keyCode);
                        drawInputBar();
                        repaint();
                        return;
                    default:
                        // Other keys go to the multi-tap keypad with no redraw here.
                        this.keypad.onKey(keyCode);
                        return;
                }
            }
        }
    }

    /**
     * Stops the caret blink during a repeat; only delete and up/down repeat, by running keyPressed
     * again.
     */
    protected final void keyRepeated(int keyCode) {
        this.keypad.setCaretDirty(true);
        this.keypad.setCaretDirty(true);
        this.keypad.stopCursor();
        switch (keyCode) {
            case -8:
            case -2:
            case -1:
                keyPressed(keyCode);
                return;
            default:
                return;
        }
    }

    protected final void keyReleased(int keyCode) {
        // The caret starts blinking again on release unless the notice or the action menu is
        // showing.
        if (!this.noticeShown && !this.showMenu) {
            this.keypad.startCursor();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The pointer manager always sees the press first so that it can track gestures.
        this.book.pointerManager.press(x, y);
        // A tap strictly inside the text field toggles the virtual keypad unless a popup is shown;
        // opening it sets the keypad up again in mode 3.
        if (x > 0 && x < this.width && y > 0 && y < this.height && !this.popupShown) {
            this.keypadOpen = !this.keypadOpen;
            if (this.keypadOpen) {
                this.virtualKeys.setup((byte) 3, this, false);
            }
            this.needsRepaint = true;
            repaint();
        }
    }

    protected final void pointerReleased(int x, int y) {
        this.book.pointerManager.release(x, y);
        if (this.keypadOpen) {
            short keyId = this.virtualKeys.keyAt(x, y);
            // Code 300 continues to the pointer actions below; 301 and 302 are consumed here
            if (keyId != 300) {
                if (keyId != 301) {
                    if (keyId != 302) {
                        // Any other key id is narrowed to a byte key code: the listed navigation
                        // codes are ignored, -8 deletes, and anything else is inserted directly as
                        // a character.
                        byte keyCode = (byte) keyId;
                        switch (keyCode) {
                            case -32:
                            case -4:
                            case -3:
                            case -2:
                            case -1:
                                return;
                            case -8:
                                deleteChar();
                                repaint();
                                return;
                            default:
                                insertChar(keyCode, true);
                                repaint();
                                break;
                        }
                    }
                }
                return;
            }
        }
        // Actions the pointer manager reports are replayed as the key codes keyPressed handles.
        switch (this.book.pointerManager.getAction()) {
            case (byte) 31:
                keyPressed(-6);
                return;
            case (byte) 32:
                keyPressed(-5);
                return;
            case (byte) 33:
                keyPressed(-7);
                return;
            // Tapping the selected row activates it: the menu's select action when the action menu
            // is open, otherwise review. A tap on another row only repaints, redrawing the result
            // list first when the action menu is closed.
            case (byte) 20:
                if (!this.popupShown) {
                    int idx = this.optionMenu.getSelectedIndex();
                    int hitIndex = this.optionMenu.hitTest(x, y);
                    if (hitIndex != -1) {
                        if (hitIndex == idx) {
                            if (this.showMenu) {
                                handleCommand(-5);
                                return;
                            } else {
                                openReview();
                                return;
                            }
                        } else if (!this.showMenu) {
                            redrawMenu();
                        }
                        repaint();
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected final void pointerDragged(int x, int y) {
        this.book.pointerManager.drag(x, y);
        // Drag actions become key codes; -4 and -3 reach the keypad in normal mode, and close the
        // action menu when it is open.
        switch (this.book.pointerManager.getAction()) {
            case (byte) 21:
                keyPressed(-2);
                return;
            case (byte) 22:
                keyPressed(-4);
                return;
            case (byte) 23:
                keyPressed(-1);
                return;
            case (byte) 24:
                keyPressed(-3);
                return;
            default:
                return;
        }
    }

    /**
     * Creates the shared full-screen layout image and the text field background. The bar height
     * comes from the loaded image, and the field width leaves room for the label plus 4 pixels:
     * for example, screen 240 and label 40 give width 196, and a right-to-left caret starts at
     * 193.
     */
    private void buildBackground() {
        this.book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        Image bg;
        if (Config.fontType != (byte) 2) {
            bg = this.book.glfu.loadImage("/mth.cn/mth.tbt");
        } else {
            bg = this.book.glfu.loadImage("/mth.cn/mth.tbtb");
        }
        int bgHeight = bg.getHeight();
        this.height = (short) bgHeight;
        byte[] label = new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27};
        short labelWidth = this.book.glfu.measureText(label, 0, label.length);
        this.width = (short) (Config.screenWidth - (labelWidth + 4));
        this.textX = (short) (Config.rtl ? this.width - 3 : 3);
        this.textY = (short) 3;
        this.textImage = Image.createImage(this.width, this.height);
        Graphics textGfx = this.textImage.getGraphics();
        textGfx.setColor(Config.barColor);
        textGfx.fillRect(0, 0, this.width, this.height);
        ImageUtil.tileImage(textGfx, bg, this.width, bgHeight, 0, 0);
    }

    /**
     * Draws the whole input bar into the layout image: bar background across the full width, the
     * label at the right edge raised by paddingTop, the field image, then the pointer icon or mode
     * label, then the visible text from scrollOffset.
     */
    private void drawInputBar() {
        int paddingTop;
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        if (Config.densityMode == 1) {
            paddingTop = 10;
        } else {
            paddingTop = 5;
        }
        g.setColor(Config.borderColor);
        g.setStrokeStyle(Graphics.SOLID);
        g.drawRect(0, 0, Config.screenWidth, this.height + 2);
        g.setColor(Config.barBgColor);
        g.fillRect(0, 0, Config.screenWidth, this.height + 2);
        byte[] label = new byte[]{(byte) 8, (byte) 66, (byte) 6, (byte) 47, (byte) 27};
        short labelWidth = this.book.glfu.measureText(label, 0, label.length);
        int labelX = Config.screenWidth - labelWidth;
        int labelY = -paddingTop;
        this.book.titleFont.setGraphics(g);
        this.book.titleFont.setSectionCount(1);
        this.book.titleFont.setText(label, 0, label.length);
        this.book.titleFont.setLineWidth(labelWidth);
        this.book.titleFont.setOrigin(labelX, labelY);
        this.book.titleFont.selectImage(Config.altImage);
        this.book.titleFont.drawText();
        if (!Config.altImage) {
            this.book.titleFont.selectImage(!Config.altImage);
        }
        g.drawImage(this.textImage, 1, 1, 0);
        if (Config.hasPointer) {
            // Centres the icon vertically: for example, height 30 and icon height 20 give iconY 5.
            this.iconY = (short) ((this.height - Config.keypadImage.getHeight()) / 2);
            g.drawImage(Config.keypadImage, 4, this.iconY, 0);
        } else {
            int labelHeight = this.defaultFont.getHeight();
            String modeText = "";
            // Modes 0, 1 and 2 get a label; any other mode leaves it blank.
            switch (this.keypad.getInputMode()) {
                case 0:
                    modeText = "En";
                    break;
                case 1:
                    modeText = "123";
                    break;
                case 2:
                    modeText = "Fa";
                    break;
            }
            g.setColor(Config.textColor);
            g.drawString(modeText, 4, (this.height - labelHeight) / 2, 0);
        }
        // The text is drawn from scrollOffset, so only the tail that updateScroll found to fit
        // appears.
        if (this.inputBytes != null && this.inputBytes.length > 0) {
            this.titleFont.setGraphics(g);
            this.titleFont.setLineWidth(this.width);
            this.titleFont.setText(this.inputBytes, this.scrollOffset, this.inputLength);
            this.titleFont.setOrigin(0, this.textY - paddingTop);
            this.titleFont.drawText();
        }
        this.needsRepaint = true;
    }

    /**
     * Clears the layout image to the background colour and redraws every part of it in order:
     * input bar, result list, status bar.
     */
    private void redrawAll() {
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        g.setColor(Config.bgColor);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        drawInputBar();
        // Captured only during setup, after the input bar is drawn, so the slice holds field
        // background 1 by height - 3 pixels at the starting caret position.
        if (this.initializing) {
            this.cursorImage = Image.createImage(this.book.mainMenu.layoutImg, this.textX, this.textY, 1, (this.height - 4) + 1, 0);
        }
        redrawMenu();
        drawStatusBar();
    }

    /**
     * The status bar labels depend on whether the notice is showing.
     */
    private void drawStatusBar() {
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        if (this.noticeShown) {
            this.book.mainMenu.drawLabels(g, (byte) 7, (byte) 0, (byte) 0);
        } else {
            this.book.mainMenu.drawLabels(g, (byte) 4, (byte) 0, (byte) 3);
        }
        this.needsRepaint = true;
    }

    private void redrawMenu() {
        // Clips to the menu bounds so the full-screen fill clears only the menu area, then resets
        // the clip to the whole image.
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        short[] menuBounds = this.optionMenu.getBounds();
        g.clipRect(menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3]);
        g.setColor(Config.bgColor);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        this.optionMenu.paint(g);
        g.setClip(0, 0, this.book.mainMenu.layoutImg.getWidth(), this.book.mainMenu.layoutImg.getHeight());
        this.needsRepaint = true;
    }

    /**
     * For example, screen height 320, bar height 30 and footer 40 give menuY 34 and menuHeight
     * 246.
     */
    private void layoutMenu() {
        short menuX = (short) 0;
        short menuY = (short) (this.height + 4);
        short menuWidth = (short) Config.screenWidth;
        // The menu sits 4 pixels below the input field and stops footerHeight pixels from the
        // bottom of the screen.
        short menuHeight = (short) (Config.screenHeight - (this.height + (4 + Config.footerHeight)));
        this.optionMenu.setColor(Config.menuAltColor);
        this.optionMenu.setLineColor(Config.menuTextColor);
        this.optionMenu.setBounds(this, menuX, menuY, menuWidth, menuHeight, true, false);
    }

    /**
     * Scans every byte but the trailing element toBytes adds. It returns true once a non-delimiter
     * follows a word that a delimiter has ended, so "ab cd" is true while " ab " and "ab" are
     * false.
     */
    private static boolean hasMultipleWords(byte[] data, byte delimiter) {
        boolean inWord = false;
        boolean foundWord = false;
        int i = 0;
        while (i < data.length - 1) {
            byte ch = data[i];
            if (!inWord && ch != delimiter) {
                inWord = true;
            } else if (inWord && ch == delimiter) {
                foundWord = true;
            } else if (foundWord && ch != delimiter) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Cancels the pending task, if any, and forgets it so that a new one can be scheduled.
     */
    private void cancelRepeat() {
        if (this.repeatTask != null) {
            this.repeatTask.cancel();
            this.repeatTask = null;
        }
    }

    /**
     * Does nothing without result rows. It stops the caret, task and commit, saves the selection
     * and sets the flags that make paint restore it later, then shows review starting at the
     * 1-based selected row.
     */
    private void openReview() {
        if (this.optionTable != null && this.optionTable.length > 0) {
            this.keypad.stopCursor();
            cancelRepeat();
            this.keypad.stopCommit();
            this.optionMenu.clearSelection();
            this.awaitingReview = true;
            this.skipRepaint = true;
            this.selectedIndex = this.optionMenu.getSelectedIndex();
            this.selectedSub = this.optionMenu.getTopRow();
            short start = (short) (this.selectedIndex + 1);
            short mode = this.optionMenu.getRowCount();
            this.book.review.openWithPatterns(start, mode, (short) 1, this.reviewData, this);
            this.book.setCurrent(this.book.review);
        }
    }

    /**
     * Removes the character before the cursor; at position 0 nothing is removed, but the keypad
     * state is still reset and the bar redrawn.
     */
    private void deleteChar() {
        this.keypad.clearKeyPending(false);
        if (this.cursorPos != 0) {
            this.inputText.deleteCharAt(this.cursorPos - 1);
            this.inputBytes = null;
            this.inputBytes = toBytes();
            updateScroll();
            this.cursorPos--;
        }
        this.keypad.resetCharIndex(0);
        this.keypad.resetLastKey();
        drawInputBar();
    }

    /**
     * Inserts at cursorPos unless it is past 1023. useDirect takes keyCode as the character
     * itself, otherwise the keypad supplies the current character for the key.
     */
    public final void insertChar(int keyCode, boolean useDirect) {
        int insertPos = this.cursorPos;
        if (insertPos <= 1023) {
            char ch;
            if (useDirect) {
                ch = (char) keyCode;
            } else {
                ch = this.keypad.currentChar(keyCode);
            }
            // A character whose low byte is -32 is not inserted and only triggers a full repaint.
            if (((byte) ch) == -32) {
                this.needsRepaint = true;
                repaint();
                return;
            }
            // Converts the low byte to 0..255: for example, -56 becomes 200.
            int value = (byte) ch;
            if (value < 0) {
                value += 256;
            }
            // On a right-to-left book, characters in this range go before a trailing run of
            // characters from the same range
            if (Config.rtl && value > 118 && value < 191) {
                // Starts at the last real byte (length - 2 skips the trailing element) and moves
                // the insert point back one place for each byte in the range.
                int i = this.inputBytes == null ? -1 : this.inputBytes.length - 2;
                while (i >= 0) {
                    int prevValue = this.inputBytes[i];
                    if (prevValue < 0) {
                        prevValue += 256;
                    }
                    if (prevValue <= 118 || prevValue >= 191) {
                        break;
                    }
                    insertPos--;
                    i--;
                }
            }
            this.inputText.insert(insertPos, ch);
            this.inputBytes = null;
            this.inputBytes = toBytes();
            updateScroll();
            drawInputBar();
            // The cursor moves past the new character only after the bar is redrawn.
            this.cursorPos++;
        }
    }

    /**
     * Recomputes inputLength, scrollOffset and textX from inputText. The space left for text
     * excludes the keypad icon plus 10 pixels, or the width of " NUM " without a pointer.
     */
    private void updateScroll() {
        if (this.inputText != null && this.inputText.length() > 0) {
            this.inputLength = this.inputText.length();
            int availableWidth = 0;
            this.scrollOffset = 0;
            short tailWidth = 0;
            if (Config.hasPointer) {
                availableWidth = this.width - (Config.keypadImage.getWidth() + 10);
            } else {
                availableWidth = this.width - this.defaultFont.stringWidth(" NUM ");
            }
            this.textLayout.shape(this.inputBytes, this.inputLength);
            // Find the first character from which the rest of the text fits
            for (int i = this.inputLength; i > 0; i--) {
                tailWidth = this.book.glfu.measureText(this.inputBytes, i - 1, this.inputLength);
                if (tailWidth > availableWidth) {
                    tailWidth = this.book.glfu.measureText(this.inputBytes, i, this.inputLength);
                    this.scrollOffset = i;
                    break;
                }
            }
            // Right to left, the text is right-aligned: textX is the left edge of the visible tail,
            // 3 pixels in from the field's right edge. For example, width 200 and tail width 120
            // gives textX 77. Left to right, textX is 3 pixels past the tail's right end.
            this.textX = (short) (Config.rtl ? (this.width - tailWidth) - 3 : tailWidth + 3);
            return;
        }
        // Empty text puts the cursor back at the edge the text starts from and clears the scroll
        // state.
        this.textX = (short) (Config.rtl ? this.width - 3 : 3);
        this.inputLength = 0;
        this.scrollOffset = 0;
    }

    /**
     * Narrows each char to its low byte. The array is one longer than the text and its last
     * element stays 0, so callers loop to length - 1 and treat length > 1 as non-empty.
     */
    private byte[] toBytes() {
        int len = this.inputText.length();
        byte[] byteArray = new byte[(len + 1)];
        for (int i = 0; i < len; i++) {
            byteArray[i] = (byte) this.inputText.charAt(i);
        }
        return byteArray;
    }

    /**
     * Accessors for other classes that share this screen's menu, review data and input.
     */
    static OptionMenu getMenu(BookCanvas bookCanvas) {
        return bookCanvas.optionMenu;
    }

    static byte[][] setReviewData(BookCanvas bookCanvas, byte[][] data) {
        bookCanvas.reviewData = data;
        return data;
    }

    static byte[] getInputBytes(BookCanvas bookCanvas) {
        return bookCanvas.inputBytes;
    }

    /**
     * Two passes over all bytes but the trailing one: the first counts runs of bytes other than
     * -33, the second copies each run into its own array. For example, "ab  c" gives [ab] and [c],
     * and input with no such bytes gives an empty array.
     */
    static byte[][] splitWords(BookCanvas canvas, byte[] data) {
        boolean inWord = true;
        int wordCount = 0;
        int len = data.length - 1;
        for (int i = 0; i < len; i++) {
            byte ch = data[i];
            if (ch != (byte) -33 && inWord) {
                wordCount++;
                inWord = false;
            } else if (ch == (byte) -33) {
                inWord = true;
            }
        }
        byte[][] result = new byte[wordCount][];
        int wordIndex = 0;
        int pos = 0;
        while (pos < len) {
            if (data[pos] != (byte) -33) {
                int start = pos;
                while (pos < len && data[pos] != (byte) -33) {
                    pos++;
                }
                result[wordIndex] = new byte[(pos - start)];
                System.arraycopy(data, start, result[wordIndex], 0, pos - start);
                wordIndex++;
            } else {
                pos++;
            }
        }
        return result;
    }

    static byte[][] getReviewData(BookCanvas bookCanvas) {
        return bookCanvas.reviewData;
    }

    /**
     * Returns new arrays with each row's bytes in reverse order, for example {1,2,3} becomes
     * {3,2,1}; the row count and lengths stay the same.
     */
    static byte[][] reverseRows(BookCanvas canvas, byte[][] data) {
        byte[][] reversed = new byte[data.length][];
        for (int row = 0; row < data.length; row++) {
            reversed[row] = new byte[data[row].length];
            int col = 0;
            int i = data[row].length;
            while (i > 0) {
                reversed[row][col] = data[row][i - 1];
                i--;
                col++;
            }
        }
        return reversed;
    }

    static short getFirstPage(BookCanvas bookCanvas) {
        return bookCanvas.firstPage;
    }

    static short getLastPage(BookCanvas bookCanvas) {
        return bookCanvas.lastPage;
    }

    /**
     * Creates the popup and marks it shown; popupType then decides how keyPressed treats keys.
     * Types 1 to 3 configure its content differently, and any other type leaves it created but
     * unconfigured.
     */
    static void startPopup(BookCanvas canvas, byte popupType, byte[] content) {
        canvas.popup = new TextPanel(canvas.book);
        canvas.popupShown = true;
        canvas.popupType = popupType;
        switch (popupType) {
            case (byte) 1:
                canvas.popup.setTopMargin(20);
                canvas.popup.setContent(canvas, (byte) 3, content, (byte) 2, (byte) 0, 0);
                return;
            case (byte) 2:
                canvas.popup.setContent(canvas, (byte) 3, content, (byte) 2, (byte) 1, 0);
                return;
            case (byte) 3:
                canvas.popup.setContent(canvas, (byte) 3, content, (byte) 1, (byte) 1, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Redraws only into the layout image; the caller must still request a repaint.
     */
    static void refreshStatusBar(BookCanvas bookCanvas) {
        bookCanvas.drawStatusBar();
    }

    /**
     * Stores and returns 1 whatever value is passed.
     */
    static byte setGroupSize(BookCanvas bookCanvas, byte value) {
        bookCanvas.groupSize = (byte) 1;
        return 1;
    }

    /**
     * Stores and returns 1 whatever value is passed.
     */
    static byte setColumnCount(BookCanvas bookCanvas, byte value) {
        bookCanvas.columnCount = (byte) 1;
        return 1;
    }

    /**
     * The overlay is drawn by paint only while noticeShown is set.
     */
    static ProgressBar setOverlay(BookCanvas bookCanvas, ProgressBar overlay) {
        bookCanvas.overlay = overlay;
        return overlay;
    }

    static MBook getBook(BookCanvas bookCanvas) {
        return bookCanvas.book;
    }

    static TextPanel getPopup(BookCanvas bookCanvas) {
        return bookCanvas.popup;
    }

    static ProgressBar getOverlay(BookCanvas bookCanvas) {
        return bookCanvas.overlay;
    }

    static boolean isNoticeShown(BookCanvas bookCanvas) {
        return bookCanvas.noticeShown;
    }

    /**
     * -1 until handleCommand picks an action, then 0, 1 or 2.
     */
    static byte getPendingAction(BookCanvas bookCanvas) {
        return bookCanvas.pendingAction;
    }

    static PatternMatcher getMatcher(BookCanvas bookCanvas) {
        return bookCanvas.matcher;
    }

    static byte getGroupSize(BookCanvas bookCanvas) {
        return bookCanvas.groupSize;
    }

    static int[][] getOptionTable(BookCanvas bookCanvas) {
        return bookCanvas.optionTable;
    }

    /**
     * Redraws the result list into the layout image and sets needsRepaint; the caller must still
     * call repaint.
     */
    static void redrawMenuFromOuter(BookCanvas bookCanvas) {
        bookCanvas.redrawMenu();
    }

    static int[][] setOptionTable(BookCanvas bookCanvas, int[][] table) {
        bookCanvas.optionTable = table;
        return table;
    }

    static byte getColumnCount(BookCanvas bookCanvas) {
        return bookCanvas.columnCount;
    }

    /**
     * Always clears the notice and returns false, whatever value is passed.
     */
    static boolean clearNotice(BookCanvas bookCanvas, boolean value) {
        bookCanvas.noticeShown = false;
        return false;
    }
}
