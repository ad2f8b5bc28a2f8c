/*
 * Shows the saved reminders as a selectable list on a full-screen canvas and lets the user open
 * one in the review screen, delete it, or go back to the screen it came from. show records the
 * previous screen and arms a rebuild; the next paint lays out the shared OptionMenu, fills it from
 * the reminder list and composes the whole frame into the main menu's layoutImg, which later
 * paints just copy. Pointer events are turned into key codes and handled by keyPressed, which
 * edits the list, redraws that image and repaints. When the list is empty, a TextPanel popup
 * covers the screen, and confirming it leaves the screen.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends Canvas {
    private MBook book;
    private Canvas previousDisplay = null;
    /**
     * True until the next paint rebuilds the list and frame. While it is set, keys are ignored and
     * size changes are skipped. Opening a reminder sets it again, so coming back here rebuilds
     * everything.
     */
    private boolean firstShow = true;
    private boolean overlayShown = false;
    /**
     * Set while layout and frame rendering run, so any paint that arrives in between draws the
     * loading indicator instead of a half-built image.
     */
    private boolean busy = false;
    /**
     * Only startPopup sets this to 1, and keyPressed reacts to popup keys only in that state.
     */
    private byte state;
    /**
     * Row of the list to select. It is kept across rebuilds and clamped after a deletion.
     */
    private short currentIndex;
    private OptionMenu optionMenu;
    private TextPanel popup;
    private ShortIntPairList reminder;

    public HelpScreen(MBook app) {
        this.setFullScreenMode(true);
        this.book = app;
        // The menu and reminder list are the book's own objects, so reminder and book.remind act
        // on the same list.
        this.optionMenu = this.book.selectOption;
        this.reminder = this.book.remind;
    }

    public final void show(Canvas prev) {
        this.previousDisplay = prev;
        this.firstShow = true;
        this.currentIndex = 0;
        // With no reminders there is nothing to list, so the popup starts at once.
        if (this.reminder.size() == 0) {
            this.startPopup();
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Ignored while another screen is current or before the first build, since the first paint
        // lays out with the size it finds then.
        if (this.book.getCurrentDisplay() == this && !this.firstShow) {
            this.busy = true;
            this.book.mainMenu.resize(w, h, this);
            this.layout();
            // Loading advances once after layout and once after rendering.
            this.book.loading.advance();
            this.renderBackground();
            this.book.loading.advance();
            this.busy = false;
            this.repaint();
        }
    }

    public final void paint(Graphics g) {
        if (this.firstShow) {
            // A paint that arrives while the rebuild below is still running only shows the loading
            // indicator.
            if (this.busy) {
                this.book.loading.paint(g);
                return;
            }
            this.busy = true;
            // Loading is reset for this canvas with two steps, and the first step is advanced
            // before the build starts.
            this.book.loading.reset(this, 2);
            this.book.loading.advance();
            this.layout();
            this.loadData();
            this.optionMenu.setSelectedIndex(this.currentIndex);
            this.renderBackground();
            this.firstShow = false;
            this.busy = false;
            // firstShow is already cleared here, so the forced repaint and serviceRepaints draw
            // the finished frame instead of starting another rebuild.
            this.repaint();
            this.serviceRepaints();
            return;
        }

        if (this.busy) {
            this.book.loading.paint(g);
            return;
        }

        // When isRowRepaint is true, the menu paints itself directly and the cached frame is not
        // copied.
        if (this.optionMenu.isRowRepaint()) {
            this.optionMenu.paint(g);
            return;
        }

        // The whole list screen comes from the image made by renderBackground. The popup, when
        // present, is drawn over it.
        g.drawImage(this.book.mainMenu.layoutImg, 0, 0, 0);
        if (this.overlayShown) {
            this.popup.paint(g);
        }
    }

    protected final void keyPressed(int key) {
        if (this.firstShow) {
            return;
        }

        // While the popup is up, any key other than the three confirming codes in state 1 is
        // swallowed, so the list cannot change behind it.
        if (this.overlayShown) {
            switch (this.state) {
                case 1:
                    switch (key) {
                        case -21:
                        case -6:
                        case -5:
                            // Dismissing the popup also leaves the screen, because startPopup is
                            // only reached with an empty list.
                            this.popup.stop();
                            this.overlayShown = false;
                            this.popup = null;
                            this.state = 0;
                            this.exit();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } else {
            switch (key) {
                case -22:
                case -7:
                    this.exit();
                    return;
                // Deletes the selected reminder. Example: with three reminders and index 2
                // selected, the list drops to two items and the index is clamped to 1. Deleting
                // the only reminder gives size 0 and index -1, which is clamped to 0, and then the
                // popup starts.
                case -21:
                case -6:
                    this.optionMenu.clearSelection();
                    this.currentIndex = this.optionMenu.getSelectedIndex();
                    this.book.remind.removeAt(this.currentIndex);
                    // The menu rows are rebuilt from the shortened list before the index is
                    // clamped and selected again.
                    this.loadData();
                    if (this.currentIndex >= this.reminder.size()) {
                        this.currentIndex = (short) (this.reminder.size() - 1);
                        this.currentIndex = this.currentIndex > 0 ? this.currentIndex : (short) 0;
                    }
                    this.optionMenu.setSelectedIndex(this.currentIndex);
                    this.renderBackground();
                    // An emptied list brings up the popup instead of a plain repaint.
                    if (this.reminder.size() == 0) {
                        this.startPopup();
                    } else {
                        this.repaint();
                    }
                    break;
                case -5:
                    this.optionMenu.clearSelection();
                    // firstShow is set before leaving, so returning from the review screen
                    // rebuilds the list from scratch.
                    this.firstShow = true;
                    this.currentIndex = this.optionMenu.getSelectedIndex();
                    // Each reminder pairs a page key with a line start. Both are read at the
                    // selected index and passed to the review screen together with the total page
                    // count.
                    short pageId = this.book.remind.getKeys()[this.currentIndex];
                    int lineStart = this.book.remind.getValues()[this.currentIndex];
                    this.book.review.openAtReminder(pageId, Config.totalPages, (short) 1, lineStart, this);
                    this.book.setCurrent(this.book.review);
                    break;
                case -1:
                    this.optionMenu.moveUp();
                    this.renderBackground();
                    this.repaint();
                    break;
                case -2:
                    this.optionMenu.moveDown();
                    this.renderBackground();
                    this.repaint();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Only the two list-moving codes repeat while a key is held. Holding the select, delete or
     * exit keys does nothing more.
     */
    protected final void keyRepeated(int key) {
        switch (key) {
            case -2:
            case -1:
                this.keyPressed(key);
                break;
            default:
                break;
        }
    }

    protected final void pointerDragged(int x, int y) {
        this.book.pointerManager.drag(x, y);
        // Drag gestures become key presses. Actions 21 and 23 map to the list-moving codes -2 and
        // -1.
        switch (this.book.pointerManager.getAction()) {
            case 21:
                this.keyPressed(-2);
                return;
            case 22:
                this.keyPressed(-4);
                return;
            case 23:
                this.keyPressed(-1);
                return;
            case 24:
                this.keyPressed(-3);
                return;
            default:
        }
    }

    protected final void pointerPressed(int x, int y) {
        this.book.pointerManager.press(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.book.pointerManager.release(x, y);
        switch (this.book.pointerManager.getAction()) {
            // A tap that hitTest places on the row that was already selected opens it, like the
            // select key. A tap on another row only redraws the frame.
            case 20: {
                short prevIdx = this.optionMenu.getSelectedIndex();
                int hitIdx;
                if ((hitIdx = this.optionMenu.hitTest(x, y)) != -1) {
                    if (hitIdx == prevIdx) {
                        this.keyPressed(-5);
                        return;
                    }

                    this.renderBackground();
                    this.repaint();
                }
                break;
            }
            // Actions 31, 32 and 33 reuse the paths of key codes -6, -5 and -7.
            case 31:
                this.keyPressed(-6);
                return;
            case 32:
                this.keyPressed(-5);
                return;
            case 33:
                this.keyPressed(-7);
            default:
        }
    }

    private void layout() {
        short w = (short) Config.screenWidth;
        // The list fills the area between header and footer. Example: a 240x320 screen with a
        // 30-pixel header and footer gives a 240x260 list placed at y 30.
        short h = (short) (Config.screenHeight - (Config.headerHeight + Config.footerHeight));
        this.optionMenu.setLineColor(Config.textColor);
        this.optionMenu.setColor(Config.selectColor);
        this.optionMenu.setBounds(this, (short) 0, (short) Config.headerHeight, w, h, true, false);
    }

    private void loadData() {
        // Each row holds one int, the reminder's page key, in list order.
        short count = this.book.remind.size();
        int[][] items = new int[count][1];

        for (int i = 0; i < count; ++i) {
            items[i][0] = this.book.remind.getKeys()[i];
        }

        this.optionMenu.setResults(items);
        // Fixed label table for the menu; exit clears it again.
        byte[][] buttons = new byte[][]{{(byte) 72, (byte) 95, (byte) 55, (byte) 113, (byte) -33}};
        this.optionMenu.setLabels(buttons);
    }

    private void renderBackground() {
        // A fresh full-screen image is made on each call, so a new screen size is picked up.
        // Background, title, labels and finally the menu are composed into it.
        this.book.mainMenu.layoutImg = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics g = this.book.mainMenu.layoutImg.getGraphics();
        this.book.mainMenu.drawBackground(g, false);
        this.book.mainMenu.drawTitle(g, 11);
        this.book.mainMenu.drawLabels(g, (byte) 16, (byte) 5, (byte) 3);
        this.optionMenu.paint(g);
    }

    private void exit() {
        // Selection and labels are cleared on the shared menu before the previous screen is shown
        // again.
        this.optionMenu.clearSelection();
        this.optionMenu.setLabels((byte[][]) null);
        this.book.setCurrent(this.previousDisplay);
    }

    private void startPopup() {
        // Fixed text for the popup, which startPopup shows only when the reminder list is empty.
        byte[] text = new byte[]{(byte) 29, (byte) 33, (byte) 49,
                (byte) -33, (byte) 21, (byte) 27, (byte) 12, (byte) 10,
                (byte) 30, (byte) -33, (byte) 2, (byte) 113, (byte) -33, (byte) 32,
                (byte) 1, (byte) 10, (byte) 34, (byte) 26, (byte) 12, (byte) 30,
                (byte) -33, (byte) 0, (byte) 76, (byte) 1, (byte) 18,
                (byte) 113, (byte) -33, (byte) 24, (byte) 69, (byte) 11,
                (byte) 28, (byte) -33, (byte) 0, (byte) 15, (byte) 41, (byte) -51};
        this.popup = new TextPanel(this.book);
        this.overlayShown = true;
        // State 1 makes keyPressed treat the next confirming key as popup dismissal and exit.
        this.state = 1;
        this.popup.setContent(this, (byte) 12, text, (byte) 2, (byte) 1, 0);
    }
}
