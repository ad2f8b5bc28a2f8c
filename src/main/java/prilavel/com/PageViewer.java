/*
 * Full-screen canvas that shows a sequence of page images, each revealed by an animated black
 * overlay, and hands over to a loading screen and main menu after the last page. The first paint
 * measures the screen, builds an off-screen buffer and calls startTransition. startTransition
 * draws the current page into the buffer, sets the overlay geometry for the page's transition mode
 * and starts a TransitionThread. That thread and AnimationStarter reach the private geometry
 * through the static accessors at the end. paint draws the buffer plus the mode's overlay, and
 * keyPressed or pointerPressed move to the next page once animationReady is set.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageViewer extends Canvas {

    private MBook book;
    /**
     * Off-screen image of the current page, sized to the screen at each layout; set to null once
     * the loading screen takes over.
     */
    private Image buffer;
    private int width;
    private int height;
    /**
     * Start coordinates of the overlay band, moved through addOffsetX and addOffsetY.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Per-step size of the band, derived in startTransition from the screen size and unitCount.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Full column or stripe pitch, kept before cellWidth or cellHeight is divided down to a step
     * size; paint spaces columns and stripes by these values.
     */
    private int savedCellWidth;
    private int savedCellHeight;
    /**
     * Number of steps a band is split into; some modes raise it by one when the screen size is not
     * a multiple of it, and the raised value stays for later pages.
     */
    private int unitCount = 10;
    /**
     * Size of the black band paint draws; each mode draws nothing once its band is zero or less.
     */
    private int bandWidth;
    private int bandHeight;
    /**
     * Number of columns or stripes; raised by one when the screen does not divide evenly, and the
     * raised value is kept.
     */
    private int stripCount = 5;
    /**
     * True until the first paint, and set again by sizeChanged, so the next paint rebuilds the
     * buffer and restarts the current transition.
     */
    private boolean needsLayout = true;
    /**
     * Read through getSpeed; the constructor replaces the default 40 with 60.
     */
    private int speed = 40;
    private int reserved = 0;
    /**
     * Mode codes come from transitionModes; each picks one setup block in startTransition and one
     * overlay in paint, and MODE_UNSET skips the animation.
     */
    static int MODE_NONE = 0;
    static int MODE_SPLIT_VERTICAL = 1;
    static int MODE_BAND_HORIZONTAL = 2;
    static int MODE_BAND_VERTICAL = 3;
    static int MODE_COLUMNS = 4;
    static int MODE_STRIPES = 5;
    static int MODE_ROWS_UP = 6;
    static int MODE_ROWS_DOWN = 7;
    static int MODE_UNSET = -1;
    static int MODE_COLUMNS_RIGHT = 8;
    static int MODE_COLUMN_FILL = 9;
    static int MODE_DIAMOND = 10;
    private int transitionMode = MODE_UNSET;
    /**
     * One mode per page, indexed like pageNames; keyPressed reads entry currentIndex + 1, so it
     * needs at least as many entries as there are pages.
     */
    private int[] transitionModes;
    private boolean autoTransition = false;
    /**
     * Moving ends of the eight MODE_DIAMOND triangles: X1 to X4 run along the top and bottom
     * edges, Y1 to Y4 along the left and right edges.
     */
    private int triangleX1;
    private int triangleX2;
    private int triangleX3;
    private int triangleX4;
    private int triangleY1;
    private int triangleY2;
    private int triangleY3;
    private int triangleY4;
    private short stepCount = 0;
    /**
     * Background color per page, indexed by currentIndex; paint reads it unless there are no pages
     * or loading is active, so setColors must come before that.
     */
    private int[] colors;
    private String[] pageNames;
    private short currentIndex = 0;
    private short pageCount;    // number of pages
    /**
     * Gate for keyPressed: input only advances once this is set, by setAnimationReady or by
     * startTransition when the mode is MODE_UNSET.
     */
    private boolean animationReady = false;
    /**
     * Set when the last page is passed; from then on paint delegates to the loading screen and
     * keyPressed ignores input.
     */
    private boolean loadingActive = false;

    /**
     * Starts on page 0 with the mode in transitionModes[0]; autoTransition is set here, so each
     * later page takes its own mode in keyPressed.
     */
    public PageViewer(MBook book, String[] pageNames, int unusedA, int unusedB, int[] transitionModes) {
        this.book = book;
        this.autoTransition = true;
        this.transitionModes = transitionModes;
        this.pageNames = pageNames;
        this.pageCount = (short) pageNames.length;
        if (this.pageCount != 0) {
            this.transitionMode = transitionModes[0];
        }
        this.unitCount = 10;
        this.speed = 60;
        setFullScreenMode(true);
        this.currentIndex = 0;
    }

    public final void setColors(int[] colors) {
        this.colors = colors;
    }

    protected final void paint(Graphics g) {
        // Screen size is published to Config first because the buffer is created from the Config
        // size just stored.
        if (this.needsLayout) {
            this.needsLayout = false;
            this.width = this.getWidth();
            this.height = this.getHeight();
            Config.screenWidth = this.width;
            Config.screenHeight = this.height;
            Config.hasPointer = this.hasPointerEvents();
            ImageUtil.refresh();
            this.buffer = Image.createImage(Config.screenWidth, Config.screenHeight);
            this.book.titleFont = new TitleFont(book);
            this.book.titleFont.loadFont(Config.titleFontSize);
            this.startTransition();
            // With no pages, startTransition has only started AnimationStarter, so nothing is
            // drawn.
            if (this.pageCount == 0) {
                return;
            }
        }

        if (this.loadingActive) {
            this.book.loading.paint(g);
        } else {
            // The page color fills the whole screen so any margin around the centered buffer
            // matches the page.
            if (this.autoTransition) {
                g.setColor(colors[this.currentIndex]);
                g.fillRect(0, 0, this.width, this.height);
            } else {
                g.setColor(this.colors[this.currentIndex]);
                g.fillRect(0, 0, this.width, this.height);
            }

            try {
                // An exception while drawing is printed along with loadingActive instead of ending
                // paint.
                g.drawImage(this.buffer, (this.width - this.buffer.getWidth()) / 2, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("" + this.loadingActive);
            }

            // Each mode below covers part of the page with black; MODE_NONE draws a single band of
            // width bandWidth starting at offsetX.
            if (this.transitionMode == MODE_NONE && this.bandWidth > 0) {
                g.setColor(0);
                g.fillRect(this.offsetX, this.offsetY, this.bandWidth, this.height);
            }

            // Two bands, one from the left edge and one from offsetX; with startTransition's
            // numbers for a 240-pixel screen they cover 0..100 and 140..240.
            if (this.transitionMode == MODE_SPLIT_VERTICAL && this.bandWidth > 0) {
                g.setColor(0);
                g.fillRect(0, 0, this.bandWidth, this.height);
                g.fillRect(this.offsetX, 0, this.bandWidth, this.height);
            }

            // Horizontal counterpart of MODE_NONE: one band of height bandHeight starting at
            // offsetY.
            if (this.transitionMode == MODE_BAND_HORIZONTAL && this.bandHeight > 0) {
                g.setColor(0);
                g.fillRect(this.offsetX, this.offsetY, this.width, this.bandHeight);
            }

            // Horizontal counterpart of MODE_SPLIT_VERTICAL: one band from the top edge and one
            // from offsetY.
            if (this.transitionMode == MODE_BAND_VERTICAL && this.bandHeight > 0) {
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.bandHeight);
                g.fillRect(0, this.offsetY, this.width, this.bandHeight);
            }

            if (this.transitionMode == MODE_STRIPES) {
                this.drawStripes(g);
            }

            // One band per column, each savedCellWidth apart starting at offsetX, so all columns
            // change together.
            if (this.transitionMode == MODE_COLUMNS && this.bandWidth > 0) {
                g.setColor(0);
                for (int column = 0; column < this.stripCount; ++column) {
                    g.fillRect(this.offsetX + column * this.savedCellWidth, 0, this.bandWidth, this.height);
                }
            }

            // Single full-width band drawn at offsetY.
            if (this.transitionMode == MODE_ROWS_UP && this.bandHeight > 0) {
                g.setColor(0);
                g.fillRect(0, this.offsetY, this.width, this.bandHeight);
            }

            // Single full-width band anchored to the top edge; only its height changes.
            if (this.transitionMode == MODE_ROWS_DOWN && this.bandHeight > 0) {
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.bandHeight);
            }

            // Single full-height band drawn at offsetX.
            if (this.transitionMode == MODE_COLUMNS_RIGHT && this.bandWidth > 0) {
                g.setColor(0);
                g.fillRect(this.offsetX, 0, this.bandWidth, this.height);
            }

            // Single full-height band anchored to the left edge; only its width changes.
            if (this.transitionMode == MODE_COLUMN_FILL && this.bandWidth > 0) {
                g.setColor(0);
                g.fillRect(0, 0, this.bandWidth, this.height);
            }

            if (this.transitionMode == MODE_DIAMOND) {
                g.setColor(0);
                // Draws only while every triangle end is still within its limit; once any end
                // passes its limit, the whole overlay disappears. At the start, the eight
                // triangles run from the center to edge segments and together cover the screen.
                if (this.triangleX1 <= this.width / 2 && this.triangleX2 <= this.width && this.triangleX3 >= this.width / 2 & this.triangleX4 >= 0 & this.triangleY1 >= this.height / 2 && this.triangleY2 > 0 && (this.triangleY3 <= this.height / 2 & this.triangleY4 <= this.height)) {
                    g.fillTriangle(this.width / 2, 0, this.width / 2, this.height / 2, this.triangleX1, 0);
                    g.fillTriangle(this.width, 0, this.width / 2, this.height / 2, this.triangleX2, 0);
                    g.fillTriangle(this.width / 2, this.height, this.width / 2, this.height / 2, this.triangleX3, this.height);
                    g.fillTriangle(0, this.height, this.width / 2, this.height / 2, this.triangleX4, this.height);
                    g.fillTriangle(0, this.triangleY1, this.width / 2, this.height / 2, 0, this.height / 2);
                    g.fillTriangle(0, 0, this.width / 2, this.height / 2, 0, this.triangleY2);
                    g.fillTriangle(this.width, this.triangleY3, this.width / 2, this.height / 2, this.width, this.height / 2);
                    g.fillTriangle(this.width, this.triangleY4, this.width / 2, this.height / 2, this.width, this.height);
                }
            }

        }
    }

    /**
     * Needs buffer, width and height from the first paint; after drawing the page it sets the
     * geometry for transitionMode and starts a TransitionThread.
     */
    private void startTransition() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.cellWidth = 0;
        this.cellHeight = 0;
        this.savedCellWidth = 0;
        this.cellHeight = 0;

        try {
            // With no pages, AnimationStarter runs on a new thread; its key press with the ready
            // flag set goes straight to the loading screen.
            if (this.pageCount == 0) {
                (new Thread(new AnimationStarter(this))).start();
                return;
            }

            // The page image is centered in the buffer on the page's color; a larger image gives a
            // negative x or y and is cropped equally on both sides. Example: a buffer 240 wide and
            // an image 200 wide give x 20.
            if (this.currentIndex == transitionModes.length - 1) {
                String pageName = this.pageNames[this.currentIndex];
                Image pageImage = this.book.glfu.loadImage(pageName);
                int x = (this.buffer.getWidth() - pageImage.getWidth()) / 2;
                int y = (this.buffer.getHeight() - pageImage.getHeight()) / 2;
                Graphics g;
                (g = this.buffer.getGraphics()).setColor(this.colors[this.currentIndex]);
                g.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                g.drawImage(pageImage, x, y, 0);
            } else {
                String pageName = this.pageNames[this.currentIndex];
                Image pageImage = this.book.glfu.loadImage(pageName);
                int x = (this.buffer.getWidth() - pageImage.getWidth()) / 2;
                int y = (this.buffer.getHeight() - pageImage.getHeight()) / 2;
                Graphics g;
                (g = this.buffer.getGraphics()).setColor(this.colors[this.currentIndex]);
                g.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
                g.drawImage(pageImage, x, y, 0);
            }
        } catch (Exception e) {
            // A failure to load or draw is printed, and the transition still starts over whatever
            // the buffer holds.
            e.printStackTrace();
        }

        if (transitionMode != MODE_UNSET) {
            if (transitionMode == MODE_NONE) {
                // (unitCount + 1) << 1, because + binds tighter than <<. Width 240 with unitCount
                // 10 gives cellWidth 240/22 = 10 and bandWidth 200. offsetX is (240 % 200)/2 = 20,
                // so the band is centered.
                this.cellWidth = this.width / (this.unitCount + 1 << 1);
                this.offsetX = this.width % (this.unitCount * this.cellWidth << 1);
                this.offsetX /= 2;
                this.offsetY = 0;
                this.bandWidth = this.unitCount * this.cellWidth << 1;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_SPLIT_VERTICAL) {
                // Same cell size, but offsetX moves to the start of the right half. Width 240
                // gives 240 % 200 = 40, then (240 - 40)/2 + 40 = 140, with bandWidth 100.
                this.cellWidth = this.width / (this.unitCount + 1 << 1);
                this.offsetX = this.width % (this.unitCount * this.cellWidth << 1);
                this.offsetX = (this.width - this.offsetX) / 2 + this.offsetX;
                this.offsetY = 0;
                this.bandWidth = this.unitCount * this.cellWidth;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_BAND_HORIZONTAL) {
                // Height version of MODE_NONE. Height 320 gives cellHeight 320/22 = 14 and
                // bandHeight 280. offsetY is (320 % 280)/2 = 20.
                this.cellHeight = this.height / (this.unitCount + 1 << 1);
                this.offsetY = this.height % (this.unitCount * this.cellHeight << 1);
                this.offsetY /= 2;
                this.offsetX = 0;
                this.bandHeight = this.unitCount * this.cellHeight << 1;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_BAND_VERTICAL) {
                // Height version of MODE_SPLIT_VERTICAL. Height 320 gives offsetY (320 - 40)/2 +
                // 40 = 180 and bandHeight 140, so the bands cover 0..140 and 180..320.
                this.cellHeight = this.height / (this.unitCount + 1 << 1);
                this.offsetY = this.height % (this.unitCount * this.cellHeight << 1);
                this.offsetY = (this.height - this.offsetY) / 2 + this.offsetY;
                this.offsetX = 0;
                this.bandHeight = this.unitCount * this.cellHeight;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_COLUMNS) {
                // Width 240 and stripCount 5 give a column pitch of 48, a step of 4 and a band of
                // 40. Width 242 leaves a remainder, so stripCount becomes 6 and six 48-pixel
                // columns reach past the edge.
                this.offsetX = 0;
                this.cellWidth = this.width / this.stripCount;
                if (this.width % this.stripCount != 0) {
                    ++this.stripCount;
                }

                this.savedCellWidth = this.cellWidth;
                this.cellWidth /= this.unitCount;
                this.offsetY = 0;
                this.bandWidth = this.cellWidth * this.unitCount;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_STRIPES) {
                // Same sizing as MODE_COLUMNS, applied to height. Height 320 gives a stripe pitch
                // of 64, a step of 6 and a band of 60.
                this.cellHeight = this.height / this.stripCount;
                if (this.height % this.stripCount != 0) {
                    ++this.stripCount;
                }

                this.savedCellHeight = this.cellHeight;
                this.cellHeight /= this.unitCount;
                this.offsetX = 0;
                this.bandHeight = this.cellHeight * this.unitCount;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_ROWS_UP) {
                // A height that is not a multiple of unitCount adds one more step, so cellHeight *
                // unitCount reaches the full height. Height 315 gives cellHeight 31, unitCount 11
                // and a band of 341.
                this.cellHeight = this.height / this.unitCount;
                if (this.height % this.unitCount != 0) {
                    ++this.unitCount;
                }

                this.offsetX = 0;
                this.bandHeight = this.cellHeight * this.unitCount;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_ROWS_DOWN) {
                // Same sizing as MODE_ROWS_UP; only paint differs, drawing from the top edge
                // instead of at offsetY.
                this.cellHeight = this.height / this.unitCount;
                if (this.height % this.unitCount != 0) {
                    ++this.unitCount;
                }

                this.offsetX = 0;
                this.bandHeight = this.cellHeight * this.unitCount;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_COLUMNS_RIGHT) {
                this.offsetX = 0;
                // Width 240 with unitCount 10 gives cellWidth 24 and a band of 240, the full
                // width.
                this.cellWidth = this.width / this.unitCount;
                if (this.width % this.unitCount != 0) {
                    ++this.unitCount;
                }

                this.offsetY = 0;
                this.bandWidth = this.cellWidth * this.unitCount;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_COLUMN_FILL) {
                // Same sizing as MODE_COLUMNS_RIGHT; paint anchors this band to the left edge.
                this.cellWidth = this.width / this.unitCount;
                if (this.width % this.unitCount != 0) {
                    ++this.unitCount;
                }

                this.offsetY = 0;
                this.bandWidth = this.cellWidth * this.unitCount;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }

            if (transitionMode == MODE_DIAMOND) {
                // Steps are one unitCount-th of each half-dimension; width 240 and height 320 give
                // steps of 12 and 16. The ends start at corners and edge midpoints so the
                // triangles fill the screen.
                this.cellWidth = this.width / 2 / this.unitCount;
                this.cellHeight = this.height / 2 / this.unitCount;
                this.triangleX1 = 0;
                this.triangleX2 = this.width / 2;
                this.triangleX3 = this.width;
                this.triangleX4 = this.width / 2;
                this.triangleY1 = this.height;
                this.triangleY2 = this.height / 2;
                this.triangleY3 = 0;
                this.triangleY4 = this.height / 2;
                TransitionThread task = new TransitionThread(this);
                task.start();
            }
        } else {
            // Without a mode, the page appears at once and input is accepted immediately.
            this.animationReady = true;
            this.repaint();
        }

    }

    /**
     * One full-width band per stripe, spaced savedCellHeight apart starting at offsetY.
     */
    private void drawStripes(Graphics g) {
        if (this.bandHeight > 0) {
            g.setColor(0);

            for (int stripe = 0; stripe < this.stripCount; ++stripe) {
                g.fillRect(0, this.offsetY + stripe * this.savedCellHeight, this.width, this.bandHeight);
            }

        }
    }

    /**
     * The key code is not inspected, so any key advances; nothing happens until animationReady is
     * set.
     */
    protected final void keyPressed(int keyCode) {
        if (this.loadingActive) {
            return;
        }
        if (this.currentIndex + 1 < this.pageNames.length && this.animationReady) {
            if (autoTransition) {
                // Mode of the page being entered.
                this.transitionMode = this.transitionModes[this.currentIndex + 1];
            }
            ++this.currentIndex;
            this.startTransition();

        } else if (this.currentIndex + 1 >= this.pageNames.length && this.animationReady) {
            // Past the last page, the buffer is dropped and loadingActive is set before the
            // loading screen is built, so paint no longer touches the buffer.
            Image logoImage = this.book.glfu.loadImage("/mth.mm/mth.od");
            this.buffer = null;
            this.loadingActive = true;
            this.book.loading = new LoadingScreen(this, this.book, 8);
            this.book.loading.setImage(logoImage, Config.loadingBackground, Config.loadingForeground, Config.loadingText);
            this.book.loading.advance();
            this.book.mainMenu = new MainMenu(this.book);
            this.book.mainMenu.initialize();

            // With both Config flags at 1, a SearchScreen opens with an identifier made of a fixed
            // prefix, Config.buildCode and the microedition.platform property; otherwise the main
            // menu is shown.
            if (Config.versionType == 1 && Config.registerState == 1) {
                String platform = System.getProperty("microedition.platform");
                SearchScreen searchScreen;
                (searchScreen = new SearchScreen(this.book)).open("KatebVer1_2" + Config.buildCode + "@" + platform, this, true);
                this.book.setCurrent(searchScreen);
            } else {
                this.book.setCurrent(this.book.mainMenu);
            }
        }

    }

    protected final void sizeChanged(int newWidth, int newHeight) {
        // Ignored unless this canvas is current. While loading, the new size goes to the loading
        // screen; otherwise needsLayout makes the next paint rebuild the buffer and restart the
        // current page's transition.
        if (this.book.getCurrentDisplay() == this) {
            if (this.loadingActive) {
                this.book.loading.setScreenSize(newWidth, newHeight);
            } else {
                Config.screenHeight = newHeight;
                Config.screenWidth = newWidth;
                this.needsLayout = true;
            }

            this.repaint();
        }

    }

    protected final void pointerPressed(int x, int y) {
        // Any touch acts as a key press; keyPressed does not read the code 60.
        this.keyPressed(60);
    }

    // Accessors used by the transition and startup threads
    static boolean setAnimationReady(PageViewer viewer, boolean animationReady) {
        viewer.animationReady = animationReady;
        return animationReady;
    }

    static int getUnitCount(PageViewer viewer) {
        return viewer.unitCount;
    }

    static int getSpeed(PageViewer viewer) {
        return viewer.speed;
    }

    static int getTransitionMode(PageViewer viewer) {
        return viewer.transitionMode;
    }

    static int addOffsetX(PageViewer viewer, int delta) {
        // The add and subtract accessors change the field in place and return the new value.
        return viewer.offsetX += delta;
    }

    static int getCellWidth(PageViewer viewer) {
        return viewer.cellWidth;
    }

    static int setBandWidth(PageViewer viewer, int bandWidth) {
        viewer.bandWidth = bandWidth;
        return bandWidth;
    }

    static int getOffsetX(PageViewer viewer) {
        return viewer.offsetX;
    }

    static int getViewHeight(PageViewer viewer) {
        return viewer.height;
    }

    static int getViewWidth(PageViewer viewer) {
        return viewer.width;
    }

    static int getBandWidth(PageViewer viewer) {
        return viewer.bandWidth;
    }

    static int addOffsetY(PageViewer viewer, int delta) {
        return viewer.offsetY += delta;
    }

    static int getCellHeight(PageViewer viewer) {
        return viewer.cellHeight;
    }

    static int setBandHeight(PageViewer viewer, int bandHeight) {
        viewer.bandHeight = bandHeight;
        return bandHeight;
    }

    static int getOffsetY(PageViewer viewer) {
        return viewer.offsetY;
    }

    static int getBandHeight(PageViewer viewer) {
        return viewer.bandHeight;
    }

    static int getStripCount(PageViewer viewer) {
        return viewer.stripCount;
    }

    static int getSavedCellWidth(PageViewer viewer) {
        return viewer.savedCellWidth;
    }

    static int getSavedCellHeight(PageViewer viewer) {
        return viewer.savedCellHeight;
    }

    static int addTriangleX1(PageViewer viewer, int delta) {
        // Directions match the diamond limits in paint: X1, X2, Y3 and Y4 grow toward their
        // limits, while X3, X4, Y1 and Y2 shrink.
        return viewer.triangleX1 += delta;
    }

    static int addTriangleX2(PageViewer viewer, int delta) {
        return viewer.triangleX2 += delta;
    }

    static int subtractTriangleX3(PageViewer viewer, int delta) {
        return viewer.triangleX3 -= delta;
    }

    static int subtractTriangleX4(PageViewer viewer, int delta) {
        return viewer.triangleX4 -= delta;
    }

    static int subtractTriangleY1(PageViewer viewer, int delta) {
        return viewer.triangleY1 -= delta;
    }

    static int subtractTriangleY2(PageViewer viewer, int delta) {
        return viewer.triangleY2 -= delta;
    }

    static int addTriangleY3(PageViewer viewer, int delta) {
        return viewer.triangleY3 += delta;
    }

    static int addTriangleY4(PageViewer viewer, int delta) {
        return viewer.triangleY4 += delta;
    }
}
