/*
 * Draws and runs a full-screen main menu: a horizontal strip of nine icons cut from one image, a
 * centred selection bubble and the selected item's title, over a background, header and footer
 * that loadImages pre-renders into offscreen images. Left and right keys, drags and taps move the
 * selection one step at a time. scrollNext and scrollPrev set the strip's start and target x and
 * hand the motion to a ScrollTask2 scheduled every 30 ms, while the static methods at the end
 * expose that scroll state to it. Keys pressed during a scroll are queued in repeatKeys.
 * initialize must run before the first paint, and resize reruns loadImages after a rotation. The
 * public draw methods reuse the same header, footer and background images.
 */
package prilavel.com;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends Canvas {
    /**
     * Owner of the other screens and shared helpers; initialize stores newly created instances on
     * it.
     */
    private MBook midlet;
    /**
     * One timer for the menu's lifetime; each scroll run schedules a new task on it.
     */
    private Timer timer;
    /**
     * Running animation task, or null when idle; startAnimation creates one only when null, and
     * stopAnimation cancels and clears it.
     */
    private ScrollTask2 scrollTask;
    /**
     * Screen-sized offscreen image that loadImages fills with the tiled background, the two title
     * images and the footer bar; paint draws it first.
     */
    private Image bgImage = null;
    public Image layoutImg = null;
    /**
     * 1-based frame number shown in each column; paint shifts itemImage left by (frameMap[col] -
     * 1) frame widths, so with these values column n shows frame n.
     */
    private final byte[] frameMap = {1, 2, 3, 4, 5, 6, 7, 8, 9};
    private Image tileImg;
    private Image sideImage;
    private Image itemImage = null;
    private Image selectItemImage = null;
    private Image topBar = null;
    private Image footerBar = null;
    private Image bottomImage = null;
    private Image bottomText;
    private Image arrowImage;
    /**
     * True from startAnimation until it is cleared through clearScrolling; while set, scroll keys
     * are queued instead of acted on.
     */
    private boolean scrolling = false;

    /**
     * Set when a drag produced a direction action, so the release that follows skips its tap
     * handling.
     */
    private boolean touchdragged = false;
    /**
     * Strip x when itemIndex is 0, centred on the screen; every target position is this plus a
     * whole number of item widths.
     */
    private short restX = 0;
    private short itemHeight;
    private short itemWidth;
    /**
     * Size of one frame of selectItemImage, which also holds nine frames side by side.
     */
    private short selectItemHeight;
    private short selectItemWidth;
    /**
     * y of the second title image, midway between the first title image and the bar above the
     * footer; the selected item's title is drawn 30 or 40 px above it.
     */
    private short selectItemY;
    private short textImageX;
    private short textImageY;
    private Image backImage;
    /**
     * Strip x the running scroll moves towards: restX + itemIndex * itemWidth, computed after
     * itemIndex has stepped.
     */
    private int targetDx = 0;
    /**
     * Current x of the strip's first cell; paint lays out both copies of the strip from it.
     */
    private int scrollX = 0;
    /**
     * Direction of the running scroll; scrollNext sets scrollingRight and scrollPrev sets
     * scrollingLeft, each clearing the other.
     */
    private boolean scrollingRight = false;
    private boolean scrollingLeft = false;
    /**
     * Steps taken along the strip. It is 0 at rest and goes down to -(itemCount - 1), which is -8.
     * The strip settles at restX + itemIndex * itemWidth.
     */
    private byte itemIndex = 0;
    /**
     * Selected item, 1 to itemCount. loadImages starts it at itemCount / 2, which is 4; scrollNext
     * raises it and scrollPrev lowers it, wrapping between itemCount and 1.
     */
    private byte startItemIndex;
    private byte itemCount;
    private short screenWidth;
    /**
     * x where the second title image was drawn; paint starts the selected title 5 px right of it.
     */
    private int titleLeft = 0;
    /**
     * While true, paint draws only the loading screen because the images are being rebuilt.
     */
    private boolean resizing = false;
    public int spacing = 6;
    /**
     * Width of each footer end cap: half the footer side image, capped at 5 px unless the theme is
     * 2. Left and right labels are inset by it.
     */
    private short footerImageWidth;
    /**
     * Scroll steps queued while scrolling: Integer 1 for next, 0 for previous. Created on first
     * use, so it is null until a key has been queued.
     */
    private Vector repeatKeys;

    /**
     * Set after a tap on a side column has scrolled the strip; every keyPressed call clears it.
     */
    private boolean repeat = false;
    /**
     * Press point; pointerReleased turns these into the absolute distance moved.
     */
    private int startX = 0, startY = 0;

    /**
     * Takes the whole screen and creates the timer. Images and sizes stay unset until initialize
     * runs, and paint reads them.
     */
    public MainMenu(MBook midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        timer = new Timer();
    }

    /**
     * Paints the icon strip, the bar and tab over it, the selected icon again on top, the
     * selection bubble, the footer labels and arrows, and the selected item's title, in that
     * order.
     */
    public final void paint(Graphics g) {
        if (resizing) {
            this.midlet.loading.paint(g);
            return;
        }
        g.drawImage(this.bgImage, 0, 0, 0);
        // Icons sit directly above the footer.
        int itemTop = Config.screenHeight - Config.footerHeight
                - itemHeight;
        int selectedX = 0;
        int selectedWidth = 0;
        boolean bSingleTile = false;
        int _x = 0;
        int _w = 0;
        // When the screen is wider than the strip, cells are clipped to a centred band as wide as
        // the strip, so the wrapped copy does not show at the sides. For an even count the band is
        // one cell narrower. Screen 480 with a 360 px strip gives band x 60, width 360.
        if (Config.screenWidth > itemImage.getWidth()) {
            bSingleTile = true;
            if (itemCount % 2 == 0) {
                _w = (itemCount - 1) * (itemImage.getWidth() / itemCount);
                _x = (Config.screenWidth - _w) / 2;
            } else {
                _w = itemImage.getWidth();
                _x = (Config.screenWidth - _w) / 2;

            }
            System.out.println("Constants.SCREEN_WIDTH : " + Config.screenWidth + " _x :" + _x + " _w:" + _w);
        }
        // the item strip is drawn twice so that it wraps around while scrolling
        for (int row = 0; row < 2; ++row) {
            for (int col = 0; col < this.itemCount; ++col) {
                if (bSingleTile) {
                    // clipRect intersects with the current clip, so the band bounds the per-cell
                    // clip below; it is reapplied on each pass because the setClip after a drawn
                    // cell resets it.
                    g.clipRect(_x, itemTop, _w, this.itemHeight);
                }
                int itemX;
                // Cell index row * itemCount + col places the second copy right after the first. A
                // cell is drawn only if it overlaps 0 to screenWidth.
                if ((itemX = this.scrollX
                        + (row * this.itemCount + col) * this.itemWidth) + this.itemWidth >= 0
                        && itemX <= this.screenWidth) {
                    int visibleWidth;
                    // Width cut at the right screen edge: screenWidth 240, itemX 220 and itemWidth
                    // 40 give 20.
                    visibleWidth = (visibleWidth = this.screenWidth - itemX) < this.itemWidth ? visibleWidth
                            : this.itemWidth;
                    // Records the selected cell's position; when both copies are visible, the
                    // second one wins. If no visible cell matches, selectedWidth stays 0 and the
                    // later redraw clips to nothing.
                    if (col == this.startItemIndex
                            || this.startItemIndex == 9 && col == 0) {
                        selectedX = itemX;
                        selectedWidth = visibleWidth;
                    }
                    g.clipRect(itemX, itemTop, visibleWidth, this.itemHeight);
                    // Shifts the strip image left so frame frameMap[col] - 1 lines up with the
                    // cell: column 3 draws at itemX - 3 * itemWidth.
                    g.drawImage(
                            this.itemImage,
                            itemX - (this.frameMap[col] - 1) * this.itemWidth,
                            itemTop, 0);
                    g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                }
            }
        }
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // The bar behind the icons and the tab over it are drawn after the strip and cover it,
        // which is why the selected icon is redrawn below.
        ImageUtil.tileImage(g, backImage, Config.screenWidth, backImage.getHeight(), 0, (Config.screenHeight)
                - Config.footerHeight - (backImage.getHeight()));
        int nBottomTabX = (Config.screenWidth - bottomImage.getWidth()) / 2;
        int nBottomTabY = (Config.screenHeight)
                - Config.footerHeight
                - bottomImage.getHeight();
        g.drawImage(bottomImage, nBottomTabX, nBottomTabY, 0);

        // Redraws only the selected cell, using the same frame it got in the loop, so it sits
        // above the bar and tab.
        g.clipRect(selectedX, itemTop, selectedWidth, this.itemHeight);
        if (this.startItemIndex == 9) {
            // frameMap[0] - 1 is 0, so the image is drawn at selectedX.
            g.drawImage(this.itemImage, selectedX - -((this.frameMap[0] - 1)
                    * this.itemWidth), itemTop, 0);
        } else {
            g.drawImage(this.itemImage, selectedX
                    - (this.frameMap[this.startItemIndex] - 1) * this.itemWidth,
                    itemTop, 0);
        }
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // bottomText is centred horizontally and shares the tab's top edge.
        g.drawImage(bottomText, (Config.screenWidth - bottomText.getWidth()) / 2, (Config.screenHeight) - Config.footerHeight - bottomImage.getHeight(), 0);

        // The bubble's y depends only on the theme; pointerReleased tests taps against the same
        // rectangle.
        int bubbleY = Config.theme != 0 ? 40 : 45;
        int bubbleX = (Config.screenWidth - selectItemWidth) / 2;
        g.clipRect(bubbleX, bubbleY, selectItemWidth,
                selectItemHeight);
        if (this.startItemIndex == 9) {
            // The image offset is (frameMap - 1) * selectItemWidth, the same frame mapping as the
            // strip.
            g.drawImage(this.selectItemImage, bubbleX
                    - this.frameMap[0] * selectItemWidth + selectItemWidth,
                    bubbleY, 0);
        } else {
            g.drawImage(this.selectItemImage, bubbleX
                    - this.frameMap[this.startItemIndex] * selectItemWidth
                    + selectItemWidth, bubbleY, 0);
        }
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        // Footer labels 5 and 13 on the left and right with no centre label, then both arrows with
        // a 10 px gap.
        drawLabels(g, (byte) 5, (byte) 0, (byte) 13);
        drawArrows(g, true, true, 10);
        // Title bytes for items 1 to 9, indexed by startItemIndex - 1, measured through glfu and
        // drawn through titleFont.
        byte[][] menuTitles = new byte[][]{
            {12, 0, 29, 25, 22, 1},
            {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
            {10, 12, 2, 1, 12, 28, -33, 21, 1},
            {18, 114, 13, 15, 41},
            {24, 22, 1, 32, 16, -33, 21, 6, 112},
            {32, 1, 10, 34, 26, 12, 30},
            {8, 66, 6, 47, 27},
            {2, 13, 26, 2, 113},
            {5, 25, 17, 33, 22, 1, 4}
        };
        System.out.println(" selected Item " + this.startItemIndex);
        TitleFont font = this.midlet.titleFont;
        font.setSectionCount(1);
        font.setGraphics(g);

        short titleWidth = this.midlet.glfu.measureText(
                menuTitles[this.startItemIndex - 1], 0,
                menuTitles[this.startItemIndex - 1].length);
        // Starts 5 px right of titleLeft and is pulled left just far enough to end at the screen
        // edge: titleLeft 120 and width 140 on a 240 px screen give 125, then 100.
        int titleX = this.titleLeft + 5;

        if (titleX + titleWidth > Config.screenWidth) {
            titleX -= (titleX + titleWidth) - Config.screenWidth;
        }

        int titleY;
        // The title sits 40 px above selectItemY when titleFontSize is 1, otherwise 30 px.
        if (Config.titleFontSize == 1) {
            titleY = this.selectItemY - 40;
        } else {
            titleY = this.selectItemY - 30;
        }

        font.setText(menuTitles[this.startItemIndex - 1], 0,
                menuTitles[this.startItemIndex - 1].length);
        font.setLineWidth(titleWidth);
        font.setOrigin(titleX, titleY);
        font.selectImage(Config.altImage);
        font.drawText();
        // Whichever value altImage holds, the font is left with selectImage(true) after drawing.
        if (!Config.altImage) {
            font.selectImage(!Config.altImage);
        }
    }

    /**
     * Creates the shared helpers and loads the menu. loadImages must run before configurePointer,
     * because it sets Config.headerHeight and footerHeight.
     */
    public final void initialize() {
        // PageLayout is created and given the font size before loadImages and the other helpers.
        this.midlet.pageLayout = new PageLayout(this.midlet);
        this.midlet.pageLayout.setFontSize(Config.fontSize);
        this.loadImages();
        this.midlet.numKeypad = new MultiTapInput(this.midlet);
        this.midlet.numFont = new DigitFont(this.midlet);
        this.midlet.scrollbar = new ScrollBar(this.midlet);
        this.midlet.dataReader = new ResourceReader(this.midlet);
        this.midlet.highlight = new HighlightManager(this.midlet);
        // A SoundPlayer exists only when the play mode differs from the default; the start call at
        // the end tests the same condition, so playSound is set whenever it is reached.
        if (Config.cfgPlayMode != Config.cfgDefaultPlayMode) {
            this.midlet.playSound = new SoundPlayer(this.midlet);
            this.midlet.playSound.play();
        }

        // Moves the loading screen on one step; loadImages advances it several more times.
        this.midlet.loading.advance();
        this.midlet.selectOption = new OptionMenu(this.midlet);
        this.midlet.remind = new ShortIntPairList(this.midlet);
        this.midlet.review = new ReaderCanvas2(this.midlet);
        this.midlet.loadlist = new LoadListScreen(this.midlet);
        // The pointer manager, virtual keypad and keypad image are created only on pointer
        // devices, after loadImages has set the heights configurePointer reads.
        if (Config.hasPointer) {
            this.midlet.pointerManager = new PointerManager();
            this.midlet.virtualKeypad = new VirtualKeypad(this.midlet);
            Config.keypadImage = this.midlet.glfu
                    .loadImage("/mth.cn/mth.kp");
            this.configurePointer();
        }

        (new Launcher()).start();
        // passFlag becomes 1 only when dataReader.checkLicense() returns true; it is stored in
        // Config.cfgPassFlag, which keyPressed reads.
        byte passFlag = 0;
        this.midlet.loadlist.load();
        this.midlet.numFont.loadImage();
        this.midlet.remind.loadResourceKey();
        if (this.midlet.dataReader.checkLicense()) {
            passFlag = 1;
        }

        Config.cfgPassFlag = passFlag;
        // The pass manager and its resources are created only when the flag is set, so managePass
        // stays null otherwise; keyPressed checks both.
        if (passFlag != 0) {
            this.midlet.managePass = new PassManager(this.midlet);
            this.midlet.scrollbar.loadResource();
            this.midlet.dataReader.loadPassword();
            this.midlet.loading.openDatabase();
            this.midlet.managePass.startBackgroundTask();
        }

        // Sound switched off in Settings (and stored) keeps the music from starting.
        if (Config.cfgDefaultPlayMode != Config.cfgPlayMode && Config.soundEnabled) {
            this.midlet.playSound.start();
        }

    }

    /**
     * Stored dimensions are compared swapped, so a stored 240 x 320 screen reporting 320 x 240
     * qualifies. Other size changes, and changes while another screen is shown, are ignored.
     */
    protected final void sizeChanged(int width, int height) {
        // only react when the screen was rotated while this menu is shown
        if (this.midlet.getCurrentDisplay() == this && width == Config.screenHeight && height == Config.screenWidth) {
            this.resize(width, height, this);
            this.repaint();
        }

    }

    /**
     * Rebuilds every layout image for a new screen size. callbackScreen is handed to the loading
     * screen, so another canvas can pass itself. Config sizes are set first because loadImages and
     * configurePointer read them.
     */
    public final void resize(int width, int height, Canvas callbackScreen) {
        Config.screenHeight = height;
        Config.screenWidth = width;
        // paint shows the loading screen from here until the flag is cleared at the end.
        this.resizing = true;
        this.midlet.loading.reset(callbackScreen, 6);
        this.midlet.loading.advance();
        // ImageUtil.refresh can change titleFontSize; the title font is reloaded only when it did.
        byte oldFontSize = Config.titleFontSize;
        ImageUtil.refresh();
        if (oldFontSize != Config.titleFontSize) {
            this.midlet.titleFont.loadFont(Config.titleFontSize);
        }

        this.loadImages();
        if (Config.hasPointer) {
            this.configurePointer();
        }

        this.resizing = false;
    }

    /**
     * Four columns; the left and right zones are each a third of the width (80 px on a 240 px
     * screen); header and footer heights set the top and bottom offsets.
     */
    private void configurePointer() {
        if (Config.hasPointer) {
            this.midlet.pointerManager.setScreenSize(Config.screenWidth, Config.screenHeight);
            this.midlet.pointerManager.setColumns(4);
            this.midlet.pointerManager.setTopOffset(Config.headerHeight);
            this.midlet.pointerManager.setBottomOffset(Config.footerHeight);
            this.midlet.pointerManager.setHorizontalZones(Config.screenWidth
                    / 3, Config.screenWidth / 3);
            this.midlet.pointerManager.setThresholdAndBottom(15, Config.screenHeight);
        }

    }

    /**
     * Loads the theme's images, derives every size and position the menu uses, and pre-renders the
     * background, header and footer. It also resets the scroll to rest and the selection to the
     * middle item, so a resize drops the current selection.
     */
    private void loadImages() {
        this.targetDx = 0;
        this.restX = 0;
        this.itemIndex = 0;
        // Theme 0 picks one image set and any other theme the other; the header and footer below
        // switch on theme 2 instead.
        this.itemImage = Config.theme != 0 ? this.midlet.glfu.loadImage("/mth.mm/mth.icb") : this.midlet.glfu.loadImage("/mth.mm/mth.ics");
        this.selectItemImage = Config.theme != 0 ? this.midlet.glfu.loadImage("/mth.mm/mth.icbs") : this.midlet.glfu.loadImage("/mth.mm/mth.icss");
        this.midlet.loading.advance();

        this.bottomImage = Config.theme != 0 ? this.midlet.glfu.loadImage("/mth.mm/mth.spb") : this.midlet.glfu.loadImage("/mth.mm/mth.sps");
        this.bottomText = Config.theme != 0 ? this.midlet.glfu.loadImage("/mth.mm/mth.spbt") : this.midlet.glfu.loadImage("/mth.mm/mth.spst");
        this.itemHeight = (short) this.itemImage.getHeight();
        // The icon and bubble images each hold nine frames in a row, so a frame is a ninth of the
        // width: a 360 px strip gives 40 px cells.
        this.itemWidth = (short) (this.itemImage.getWidth() / 9);
        this.selectItemWidth = (short) (this.selectItemImage.getWidth() / 9);
        this.selectItemHeight = (short) this.selectItemImage.getHeight();
        this.itemCount = (byte) this.frameMap.length;
        this.midlet.loading.advance();
        // Everything drawn on g from here on lands in bgImage.
        this.bgImage = Image.createImage(Config.screenWidth, Config.screenHeight);
        Graphics g = this.bgImage.getGraphics();
        Image bgTile = this.midlet.glfu.loadImage("/mth.mm/mth.bg");

        ImageUtil.tileImage(g, bgTile, Config.screenWidth, Config.screenHeight, 0, 0);
        int bgTileWidth = bgTile.getWidth();
        int bgTileHeight = bgTile.getHeight();

        Image backImage = Config.theme != 0 ? this.midlet.glfu.loadImage("/mth.mm/mth.pb") : this.midlet.glfu.loadImage("/mth.mm/mth.ps");
        this.midlet.loading.advance();

        int backWidth = backImage.getWidth();
        int backHeight = backImage.getHeight();
        this.backImage = backImage;
        Image titleImage = this.midlet.glfu.loadImage("/mth.mm/mth.tz");
        // The first title image is centred and then moved 30 px right; its y is 25 for non-zero
        // themes, otherwise Config.titleTop.
        this.textImageX = (short) ((Config.screenWidth - titleImage.getWidth()) / 2 + 30);
        this.textImageY = Config.theme != 0 ? (short) 25 : (short) Config.titleTop;
        g.drawImage(titleImage, this.textImageX, this.textImageY, 0);
        // Centres selectItemY between the bottom of the title and the top of the bar above the
        // footer. With height 320, footer 30, bar 60, title top 25 and title height 40, (320 - 30
        // - 60 - 65) / 2 + 65 = 147. Config.footerHeight is read here before this method assigns
        // it further down, so the value from before this call is used.
        int yBaseline1 = (Config.screenHeight - Config.footerHeight - backHeight - (this.textImageY + titleImage.getHeight())) / 2 + this.textImageY + titleImage.getHeight();
        this.selectItemY = (short) yBaseline1;
        Image l1Image = this.midlet.glfu.loadImage("/mth.mm/mth.th");
        int imgWidth1 = l1Image.getWidth();
        int imgHeight1 = l1Image.getHeight();

        // Narrow images are right-aligned, wider ones start 10 px left of centre. titleLeft
        // keeps that x for the selected title.
        if (Config.screenWidth / 2 > imgWidth1) {
            this.titleLeft = Config.screenWidth - imgWidth1;
            g.drawImage(l1Image, Config.screenWidth - imgWidth1, this.selectItemY, 0);
        } else {
            this.titleLeft = Config.screenWidth / 2 - 10;
            g.drawImage(l1Image, Config.screenWidth / 2 - 10, this.selectItemY, 0);
        }

        this.screenWidth = (short) Config.screenWidth;
        // Centres the whole strip: a 240 px screen with a 360 px strip gives -60. For an even item
        // count it moves half a cell further left, so a cell rather than a cell edge sits at the
        // centre.
        int scrollXPos = (short) ((this.screenWidth - this.itemImage.getWidth()) / 2);
        this.scrollX = scrollXPos;
        this.restX = (short) scrollXPos;
        if (this.itemCount % 2 == 0) {
            this.scrollX -= this.itemWidth / 2;
            this.restX = (short) this.scrollX;
        }

        // 9 / 2 gives 4; paint matches item 4 to column 4, the middle cell of the centred strip.
        this.startItemIndex = (byte) (this.itemCount / 2);
        this.tileImg = this.midlet.glfu.loadImage("/mth.cn/mth.bgt");
        this.sideImage = Config.theme != 2 ? this.midlet.glfu
                .loadImage("/mth.cn/mth.hs") : this.midlet.glfu
                .loadImage("/mth.cn/mth.hb");
        // Side strips drawn by drawBackground are half of sideImage wide.
        Config.sideWidth = (byte) (this.sideImage.getWidth() / 2);
        this.midlet.loading.advance();
        Image headerSide = null;
        headerSide = Config.theme != 2 ? this.midlet.glfu.loadImage("/mth.fh/mth.hs") : this.midlet.glfu.loadImage("/mth.fh/mth.hsb");
        // Header height comes from the side image; the header bar is built once here and drawn by
        // drawTitle.
        Config.headerHeight = headerSide.getHeight();

        this.topBar = Image.createImage(Config.screenWidth, Config.headerHeight);
        Graphics headerGraphics = this.topBar.getGraphics();
        ImageUtil.tileImage(headerGraphics, this.tileImg, Config.screenWidth, this.tileImg.getHeight(), 0, 0);
        int headerSideWidth = headerSide.getWidth() / 2;
        // Left cap: the first half of headerSide at x 0.
        headerGraphics.clipRect(0, 0, headerSideWidth, Config.headerHeight);
        headerGraphics.drawImage(headerSide, 0, 0, 0);
        headerGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        Image headerTile = Config.theme != 2 ? this.midlet.glfu.loadImage("/mth.fh/mth.ht") : this.midlet.glfu.loadImage("/mth.fh/mth.htb");

        int headerTileHeight = headerTile.getHeight();
        // Middle: headerTile tiled between the two caps.
        headerGraphics.clipRect(headerSideWidth + 0, 0, Config.screenWidth - 2 * (headerSideWidth + 0), Config.headerHeight);
        ImageUtil.tileImage(headerGraphics, headerTile, Config.screenWidth, headerTileHeight, 0, 0);
        headerGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // Right cap: the image is drawn two cap widths from the right edge, so the clip shows its
        // second half. A 240 px screen with 10 px caps draws it at 220 and clips to 230 to 240.
        headerGraphics.clipRect(Config.screenWidth - headerSideWidth, 0, headerSideWidth, Config.headerHeight);
        headerGraphics.drawImage(headerSide, Config.screenWidth - headerSideWidth * 2, 0, 0);
        headerGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        Image footerTile = Config.theme != 2 ? this.midlet.glfu.loadImage("/mth.fh/mth.ft") : this.midlet.glfu.loadImage("/mth.fh/mth.ftb");
        Config.footerHeight = footerTile.getHeight();
        this.footerBar = Image.createImage(Config.screenWidth, Config.footerHeight);
        Graphics footerGraphics = this.footerBar.getGraphics();
        ImageUtil.tileImage(footerGraphics, footerTile, Config.screenWidth, Config.footerHeight, 0, 0);
        this.arrowImage = this.midlet.glfu.loadImage("/mth.fh/mth.ar");
        Image footerSide = Config.theme != 2 ? this.midlet.glfu.loadImage("/mth.fh/mth.fs") : this.midlet.glfu.loadImage("/mth.fh/mth.fsb");
        this.footerImageWidth = (short) (footerSide.getWidth() / 2);
        if (Config.theme != 2) {
            // Caps the footer end width at 5 px for themes other than 2: a 16 px side image gives
            // 8, which is cut to 5.
            this.footerImageWidth = this.footerImageWidth > 5 ? 5 : this.footerImageWidth;
        }

        int footerSideHeight = footerSide.getHeight();
        // The footer ends are cut the same way as the header caps: the first half on the left, the
        // second half on the right.
        footerGraphics.clipRect(0, 0, this.footerImageWidth, footerSideHeight);
        footerGraphics.drawImage(footerSide, 0, 0, 0);
        footerGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        footerGraphics.clipRect(Config.screenWidth - this.footerImageWidth, 0, this.footerImageWidth, footerSideHeight);
        footerGraphics.drawImage(footerSide, Config.screenWidth - (this.footerImageWidth << 1), 0, 0);
        footerGraphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);

        this.midlet.loading.advance();
        // The footer is baked into bgImage as well; drawLabels redraws footerBar before drawing
        // its text.
        g.drawImage(footerBar, 0, (Config.screenHeight) - Config.footerHeight, 0);
    }

    /**
     * arrowImage holds two arrows side by side. The left half and the right half are drawn gap px
     * apart, with the pair centred: a 240 px screen, a 20 px image and gap 10 give x 105 to 115
     * and 125 to 135.
     */
    public final void drawArrows(Graphics g, boolean left, boolean right,
                                 int gap) {
        // Arrows are centred vertically in the footer.
        int arrowY = (Config.screenHeight) - Config.footerHeight + (Config.footerHeight - this.arrowImage.getHeight()) / 2;
        int arrowWidth = this.arrowImage.getWidth();
        int startx = (Config.screenWidth - gap - arrowWidth) / 2;
        if (right) {
            // second half of the arrow strip, right of the gap
            g.clipRect(startx + gap + arrowWidth / 2, arrowY, arrowWidth, this.arrowImage.getHeight());
            g.drawImage(this.arrowImage, startx + gap, arrowY, 0);
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }

        if (left) {
            // first half of the arrow strip
            g.clipRect(startx, arrowY, arrowWidth / 2, this.arrowImage.getHeight());
            g.drawImage(this.arrowImage, startx, arrowY, 0);
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }

    }

    /**
     * Full width of the arrow image, both halves together.
     */
    public final int getArrowWidth() {
        return this.arrowImage.getWidth();
    }

    /**
     * Fills with bgColor and tiles tileImg over the area; when fill is false, it also adds side
     * strips Config.sideWidth wide at both edges.
     */
    public final void drawBackground(Graphics g, boolean fill) {
        int width;
        int height;
        // when fill is set the screen dimensions are used swapped
        if (fill) {
            width = Config.screenHeight;
            height = Config.screenWidth;
        } else {
            width = Config.screenWidth;
            height = Config.screenHeight;
        }

        g.setColor(Config.bgColor);
        g.fillRect(0, 0, width, height);
        ImageUtil.tileImage(g, this.tileImg, width, height, 0, 0);
        if (!fill) {
            // Left strip: the first half of sideImage.
            g.clipRect(0, 0, Config.sideWidth, height);
            ImageUtil.tileImage(g, this.sideImage, Config.sideWidth, height, 0, 0);
            g.setClip(0, 0, width, height);
            // The right strip starts tiling two strip widths from the edge, as the header's right
            // cap is placed, so the clip keeps the image's second half.
            g.clipRect(width - Config.sideWidth, 0, Config.sideWidth, height);
            ImageUtil.tileImage(g, this.sideImage, Config.sideWidth, height, (width - (Config.sideWidth << 1)), 0);
            g.setClip(0, 0, width, height);
        }
    }

    /**
     * Draws the header bar. titleIndex indexes the title table, and -1 draws the bar with no text.
     */
    public final void drawTitle(Graphics g, int titleIndex) {
        g.drawImage(topBar, 0, 0, 0);

        TitleFont font = this.midlet.titleFont;

        font.setSectionCount(1);
        font.setGraphics(g);
        System.out.println(" title " + titleIndex);

        // Fifteen titles, so titleIndex must be -1 or 0 to 14.
        byte[][] title = new byte[][]{
            {18, 114, 13, 15, 41},
            {24, 22, 1, 32, 16, -33, 21, 6, 112},
            {8, 66, 6, 47, 27},
            {2, 13, 26, 2, 113},
            {12, 0, 29, 25, 22, 1},
            {10, 12, 2, 1, 12, 28, -33, 21, 1},
            {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
            {0, 32, 22, 33, 109},
            {0, 12, 15, 1, 108, -33, 3, 33, 1, 20, -33, 102, 27, 5, 1, 28},
            {5, 25, 17, 33, 22, 1, 4},
            {0, 24, 6, 58, 1, 35, -33, 21, 6, 112},
            {32, 1, 10, 34, 26, 12, 30, -33, -57, 29, 1, -58},
            {10, 12, 2, 1, 12, 28, -33, 24, 13, 20, -33, 0, 18, 62, 0, 12},
            {18, 88, 1, 19, 66, 1, 61, 30},
            {0, 24, 6, 58, 1, 35, -33, 98, 110, 111}
        };
        if (titleIndex != -1) {
            short titleWidth = this.midlet.glfu.measureText(title[titleIndex], 0,
                    title[titleIndex].length);
            // Centred horizontally; y centres one line of lineSpacing in the header: a 40 px
            // header and 16 px spacing give 12.
            int x0 = (Config.screenWidth - titleWidth) / 2;
            int y0 = (Config.headerHeight - font.lineSpacing) / 2;
            font.setText(title[titleIndex], 0, title[titleIndex].length);
            font.setLineWidth(titleWidth);
            font.setOrigin(x0, y0);
            font.selectImage(Config.altImage);
            font.drawText();
            // As in paint, this leaves the font with selectImage(true).
            if (!Config.altImage) {
                font.selectImage(!Config.altImage);
            }

        }
    }

    /**
     * Redraws the footer bar, then up to three labels; index 0 in any slot means no label there.
     * Returns the summed width of the labels drawn, or 0 if none.
     */
    public final int drawLabels(Graphics g, byte leftTitle,
                                byte centerTitle, byte rightTitle) {
        int totalWidth = 0;
        g.drawImage(this.footerBar, 0, (Config.screenHeight) - Config.footerHeight, 0);
        // Row 0 is empty and never drawn; indexes 1 to 16 select a label.
        byte[][] menuTitles = new byte[][]{
            {},
            {5, 1, 32, 33, 11},
            {0, 24, 73, 13, 0, 93},
            {2, 1, 61, 106, 69, 41},
            {106, 62, 32, 25, 113, -33, 29, 1},
            {0, 24, 6, 58, 1, 35},
            {2, 13, 26},
            {5, 27, 98, 94},
            {2, 110, 113},
            {9, 33, 13,},
            {0, 12, 15, 1, 108},
            {59, 9, 33, 13, 28},
            {0, 32, 22, 33, 109},
            {9, 13, 26, 7},
            {8, 66, 6, 47, 27},
            {44, 37,
                41},
            {54, 60,
                93}
        };

        TitleFont ttfont = this.midlet.titleFont;
        ttfont.setSectionCount(1);
        ttfont.setGraphics(g);
        // A y value that centres the text in the footer. Height 320,
        // footer 30 and line spacing 16 give 297.
        int labelY = Config.screenHeight - Config.footerHeight / 2 - ttfont.lineSpacing / 2;

        if (leftTitle != 0) {
            short labelWidth = this.midlet.glfu.measureText(menuTitles[leftTitle], 0, menuTitles[leftTitle].length);
            totalWidth = totalWidth + labelWidth;
            ttfont.setText(menuTitles[leftTitle], 0, menuTitles[leftTitle].length);
            ttfont.setLineWidth(labelWidth);
            // The left label starts just inside the left end cap.
            ttfont.setOrigin(footerImageWidth, labelY);
            ttfont.selectImage(Config.altImage);
            ttfont.drawText();
            if (!Config.altImage) {
                ttfont.selectImage(!Config.altImage);
            }

        }

        if (centerTitle != 0) {
            short labelWidth = this.midlet.glfu.measureText(menuTitles[centerTitle], 0, menuTitles[centerTitle].length);
            totalWidth += labelWidth;
            ttfont.setText(menuTitles[centerTitle], 0, menuTitles[centerTitle].length);
            ttfont.setLineWidth(labelWidth);
            // The centre label is centred on the screen.
            ttfont.setOrigin((Config.screenWidth - labelWidth) / 2, labelY);
            ttfont.selectImage(Config.altImage);
            ttfont.drawText();
            if (!Config.altImage) {
                ttfont.selectImage(!Config.altImage);
            }

        }

        if (rightTitle != 0) {
            short labelWidth = this.midlet.glfu.measureText(menuTitles[rightTitle], 0, menuTitles[rightTitle].length);
            totalWidth = totalWidth + labelWidth;
            ttfont.setText(menuTitles[rightTitle], 0, menuTitles[rightTitle].length);
            ttfont.setLineWidth(labelWidth);
            // The right label ends just inside the right end cap.
            ttfont.setOrigin(Config.screenWidth - labelWidth - footerImageWidth, labelY);
            ttfont.selectImage(Config.altImage);
            ttfont.drawText();
            if (!Config.altImage) {
                ttfont.selectImage(!Config.altImage);
            }
        }

        return totalWidth;
    }

    /**
     * Opens the selected item directly, without the password check that keyPressed applies.
     */
    public final void onSelect() {
        this.activateItem();
    }

    /**
     * Maps key codes: -7 and -22 exit, -5, -6 and -21 select, -4 scrolls forward and -3 back, and
     * other codes are ignored. repeat is cleared on every call.
     */
    protected final void keyPressed(int keyChar) {
        repeat = false;
        switch (keyChar) {
            case -22:
            case -7:
                this.midlet.finalexit();
                break;
            case -21:
            case -6:
            case -5:
                // the first three items stay usable without a password
                if (Config.cfgPassFlag != 0 && this.midlet.managePass != null
                        && this.startItemIndex != 1
                        && this.startItemIndex != 2
                        && this.startItemIndex != 3) {
                    this.midlet.managePass.checkLicense();
                    return;
                }

                this.activateItem();
                return;
            case -4:
                this.scrollNext();
                return;
            case -3:
                this.scrollPrev();
                return;
            default:
                break;
        }

    }

    /**
     * Steps the selection forward and starts the strip one cell right of its target, so the
     * animation slides it left by one cell. With restX 10, itemWidth 40 and itemIndex 0: scrollX
     * 10, itemIndex -1, target -30.
     */
    private void scrollNext() {
        if (!this.scrolling) {
            // At the last step (itemIndex -8 with nine items), it wraps to 0 and starts at restX +
            // itemWidth, 50 in the example, moving to target 10.
            if (-this.itemIndex == this.itemCount - 1) {
                this.itemIndex = 0;
                this.scrollX = this.restX + (this.itemIndex + 1)
                        * this.itemWidth;
            } else {
                this.scrollX = this.restX + this.itemIndex
                        * this.itemWidth;
                --this.itemIndex;
            }

            // 9 wraps to 1.
            this.startItemIndex = this.startItemIndex < this.itemCount
                    ? (byte) (this.startItemIndex + 1)
                    : 1;
            this.targetDx = this.restX + this.itemIndex
                    * this.itemWidth;
            this.scrollingRight = true;
            this.scrollingLeft = false;
            this.startAnimation();
        } else {
            // queue the key while an animation is running
            if (this.repeatKeys == null) {
                this.repeatKeys = new Vector();
            }

            this.repeatKeys.addElement(new Integer(1));
        }

    }

    /**
     * Steps the selection back and starts the strip one cell left of its target. With restX 10,
     * itemWidth 40 and itemIndex -3: scrollX -110, itemIndex -2, target -70.
     */
    private void scrollPrev() {
        if (!this.scrolling) {
            // From 0 it wraps to -8 and starts at restX - 9 * itemWidth, -350 in the example,
            // moving to target -310.
            if (this.itemIndex >= 0) {
                this.itemIndex = (byte) (-(this.itemCount - 1));
                this.scrollX = this.restX + (this.itemIndex - 1)
                        * this.itemWidth;
            } else {
                this.scrollX = this.restX + this.itemIndex
                        * this.itemWidth;
                ++this.itemIndex;
            }

            // 1 wraps to itemCount.
            this.startItemIndex = this.startItemIndex > 1
                    ? (byte) (this.startItemIndex - 1)
                    : this.itemCount;
            this.targetDx = this.restX + this.itemIndex
                    * this.itemWidth;
            this.scrollingLeft = true;
            this.scrollingRight = false;
            this.startAnimation();
        } else {
            // queue the key while an animation is running
            if (this.repeatKeys == null) {
                this.repeatKeys = new Vector();
            }

            this.repeatKeys.addElement(new Integer(0));
        }

    }

    /**
     * Opens the screen for startItemIndex and makes it current, handing this menu to it; values
     * outside 1 to 9 do nothing.
     */
    private void activateItem() {
        System.out.println(" selected Item " + this.startItemIndex);
        switch (this.startItemIndex) {
            // Items 1 to 3 open content screens over different data paths and set Config.fromMenu;
            // the other items leave it unchanged.
            case 1: {
                Config.fromMenu = true;
                contentActivity content;
                (content = new contentActivity(this.midlet, this, (byte) 5)).openContent(1, 7, 1, "/mth.da/2/1", true);
                this.midlet.setCurrent(content);
                return;
            }
            case 2: {
                Config.fromMenu = true;
                contentActivity content;
                (content = new contentActivity(this.midlet, this, (byte) 13)).openContent(1, 1, 1, "/mth.da/mth.com", false);
                this.midlet.setCurrent(content);
                return;
            }
            case 3: {
                Config.fromMenu = true;
                contentActivity content;
                (content = new contentActivity(this.midlet, this, (byte) 6)).openContent(1, 1, 1, "/mth.da/2/2", true);
                this.midlet.setCurrent(content);
                return;
            }
            case 4:
                // The category screen is created once and reused on later visits.
                if (this.midlet.category == null) {
                    this.midlet.category = new ReaderCanvas(this.midlet);
                }
                this.midlet.category.open(this);
                this.midlet.setCurrent(this.midlet.category);
                return;
            case 5:
                // Opens review at Config.savedPage out of Config.totalPages.
                this.midlet.review.openWithRemind(Config.savedPage, Config.totalPages,
                        (short) 1, this);
                this.midlet.setCurrent(this.midlet.review);
                return;
            case 6:
                // The help screen is created once and reused.
                if (this.midlet.remindUI == null) {
                    this.midlet.remindUI = new HelpScreen(this.midlet);
                }
                this.midlet.remindUI.show(this);
                this.midlet.setCurrent(this.midlet.remindUI);
                return;
            case 7: {
                BookCanvas bookCanvas;
                (bookCanvas = new BookCanvas(this.midlet)).show(this, (short) 1, Config.totalPages);
                this.midlet.setCurrent(bookCanvas);
                return;
            }
            case 8:
                this.midlet.review.openWithPagePrompt(Config.totalPages, (short) 1, this);
                this.midlet.setCurrent(this.midlet.review);
                return;
            case 9: {
                // A new settings screen is built on every visit.
                SettingsCanvas menu = new SettingsCanvas(this.midlet, this, (byte) 7);
                this.midlet.setCurrent(menu);
                break;
            }
            default:
                break;
        }

    }

    protected final void keyReleased(int keyCode) {

    }

    /**
     * Holding left or right repeats the scroll through keyPressed; while a scroll is running, each
     * repeat is queued.
     */
    protected final void keyRepeated(int keyCode) {
        switch (keyCode) {
            case -4:
            case -3:
                keyPressed(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Feeds the drag to pointerManager and turns its actions 21 to 24 into key codes. keyPressed
     * has no case for -2 or -1, so actions 21 and 23 only set touchdragged; 22 scrolls back and 24
     * forward.
     */
    protected final void pointerDragged(int x, int y) {
        this.midlet.pointerManager.drag(x, y);
        switch (this.midlet.pointerManager.getAction()) {
            case 21:
                touchdragged = true;
                this.keyPressed(-2);
                break;
            case 22:
                touchdragged = true;
                this.keyPressed(-3);
                break;
            case 23:
                touchdragged = true;
                this.keyPressed(-1);
                break;
            case 24:
                touchdragged = true;
                this.keyPressed(-4);
                break;
            default:
                break;
        }

    }

    /**
     * Records the press point for the tap test in pointerReleased and forwards it to
     * pointerManager.
     */
    protected final void pointerPressed(int x, int y) {
        startX = x;
        startY = y;
        this.midlet.pointerManager.press(x, y);
    }

    protected final void pointerReleased(int x, int y) {

        // Distance moved on each axis since the press, as absolute values.
        startX -= x;
        startY -= y;
        startX = startX < 0 ? -startX : startX;
        startY = startY < 0 ? -startY : startY;

        // a tap (not a drag) on the item strip selects or scrolls to the tapped item
        if (startX <= this.itemWidth / 2 && startY <= this.itemHeight / 2) {
            int itemTop = (Config.screenHeight)
                    - Config.footerHeight
                    - itemHeight;
            // The same band as paint: the full screen width unless the screen is wider than the
            // strip.
            int _w = Config.screenWidth;
            int _x = 0;
            if (Config.screenWidth > itemImage.getWidth()) {
                if (itemCount % 2 == 0) {
                    _w = (itemCount - 1) * (itemImage.getWidth() / itemCount);
                    _x = (Config.screenWidth - _w) / 2;
                } else {
                    _w = itemImage.getWidth();
                    _x = (Config.screenWidth - _w) / 2;
                }
                System.out.println("Constants.SCREEN_WIDTH : " + Config.screenWidth + " _x :" + _x + " _w:" + _w);
            }
            if (x <= (_x + _w)
                    && x >= _x
                    && y <= itemTop + itemHeight
                    && y >= itemTop) {
                // middleColumn is the 1-based column under the screen centre: a 360 px band with
                // 40 px cells gives 9 / 2 + 1 = 5.
                int middleColumn = _w / this.itemWidth;
                middleColumn = middleColumn / 2 + 1;
                // Columns are counted from the selected icon, which paint centres on the screen.
                int tappedColumn = (x - (Config.screenWidth - this.itemWidth) / 2 + middleColumn * this.itemWidth) / this.itemWidth;
                // With a 480 px screen and 40 px cells, tappedColumn is (x - 20) / 40: x 240 gives
                // 5, the middle, and opens the item, while x 180 gives 4, one step back.
                if (tappedColumn == middleColumn) {
                    this.keyPressed(-6);
                } else if (tappedColumn < middleColumn) {
                    // Only the first call scrolls at once; while scrolling is set, the rest are
                    // queued in repeatKeys, one entry per column.
                    for (int i = tappedColumn; i < middleColumn; i++) {
                        this.keyPressed(-3);
                    }
                } else {
                    for (int i = middleColumn; i < tappedColumn; i++) {
                        this.keyPressed(-4);
                    }
                }
                // Set after the keys, which clear it: ScrollTask2 opens the item once the strip stops.
                repeat = tappedColumn != middleColumn;
            }
        }
        // pointerManager gets the release after the tap test, and getAction below reads the result
        // for this release.
        this.midlet.pointerManager.release(x, y);
        // A drag that produced a direction skips every tap action and clears the flag for the next
        // gesture.
        if (touchdragged) {
            touchdragged = false;
        } else {
            // Taps outside any drag test the selection bubble first, where paint draws it.
            int bubbleX = (Config.screenWidth - this.selectItemWidth) / 2;
            int bubbleY = Config.theme != 0 ? 40 : 45;
            if (y > bubbleY && y < bubbleY + this.selectItemHeight && x > bubbleX && x < bubbleX + this.selectItemWidth) {
                this.keyPressed(-5);
            } else {
                // Otherwise release actions 31, 32 and 33 map to keys -6, -5 and -7.
                switch (this.midlet.pointerManager.getAction()) {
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
        }

    }

    /**
     * Marks a scroll as running and schedules one ScrollTask2 every 30 ms after a 30 ms delay; a
     * task that is already scheduled is kept.
     */
    private void startAnimation() {
        this.scrolling = true;
        if (this.scrollTask == null) {
            this.scrollTask = new ScrollTask2(this);
            this.timer.schedule(this.scrollTask, 30L, 30L);
        }

    }

    // accessors used by the scroll animation task

    static Vector getRepeatKeys(MainMenu menu) {
        // Null until a scroll key has been queued.
        return menu.repeatKeys;
    }

    static void callScrollPrev(MainMenu menu) {
        // While scrolling is still set, this queues the step again instead of taking it.
        menu.scrollPrev();
    }

    static void callScrollNext(MainMenu menu) {
        menu.scrollNext();
    }

    static boolean isRepeat(MainMenu menu) {
        // True after a tap on a side column until the next keyPressed call.
        return menu.repeat;
    }

    static boolean clearRepeat(MainMenu menu, boolean value) {
        // Clears repeat and returns false, whatever value is passed.
        menu.repeat = false;
        return false;
    }

    static void callActivateItem(MainMenu menu) {
        // through the same password check as the select key
        menu.keyPressed(-5);
    }

    static boolean isScrollingRight(MainMenu menu) {
        return menu.scrollingRight;
    }

    static int getTargetDx(MainMenu menu) {
        return menu.targetDx;
    }

    static int getScrollX(MainMenu menu) {
        return menu.scrollX;
    }

    /**
     * With divisor fixed at 2, the remainder is -1, 0 or 1 and never above 1, so the result is
     * value / 2 truncated towards zero: 7 gives 3 and -7 gives -3.
     */
    static int computeHalfStep(MainMenu menu, int value, int divisor) {
        divisor = 2;
        int quotient = 0;
        int remainder = 0;
        quotient = value / divisor;
        remainder = value % divisor;
        return remainder > Math.abs(divisor) / 2 ? (divisor > 0 ? quotient + 1 : quotient - 1) : quotient;
    }

    static int addScrollX(MainMenu menu, int delta) {
        // Moves the strip right by delta and returns the new x.
        return menu.scrollX += delta;
    }

    static int setScrollX(MainMenu menu, int scrollX) {
        // Places the strip at scrollX and returns it.
        menu.scrollX = scrollX;
        return scrollX;
    }

    static boolean clearScrollingRight(MainMenu menu, boolean value) {
        // Clears the right-scroll flag and returns false, whatever value is passed.
        menu.scrollingRight = false;
        return false;
    }

    static boolean clearScrolling(MainMenu menu, boolean value) {
        // Once this is cleared, the next scroll key starts a new scroll instead of being queued.
        menu.scrolling = false;
        return false;
    }

    static void stopAnimation(MainMenu menu) {
        // Cancels and drops the task, so the next startAnimation schedules a fresh one; does
        // nothing when no task is scheduled.
        if (menu.scrollTask != null) {
            menu.scrollTask.cancel();
            menu.scrollTask = null;
        }
    }

    static boolean isScrollingLeft(MainMenu menu) {
        // True while a scrollPrev step is running.
        return menu.scrollingLeft;
    }

    static int subtractScrollX(MainMenu menu, int delta) {
        // Moves the strip left by delta and returns the new x.
        return menu.scrollX -= delta;
    }

    static boolean clearScrollingLeft(MainMenu menu, boolean value) {
        // Clears the left-scroll flag and returns false, whatever value is passed.
        menu.scrollingLeft = false;
        return false;
    }
}
