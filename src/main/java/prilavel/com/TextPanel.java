/*
 * Shows a framed text panel centred on the screen over a host screen. The constructor builds the
 * four edge strips once by filling off-screen images with the frame colour and tiling the loaded
 * side and bar images over them. setContent stores the host, the text and the display options. For
 * frame types 1 and 2 it also loads a frame image and puts a fixed byte prefix in front of the
 * text; with a positive delay it schedules a one-shot task, and then it repaints the host. paint
 * wraps the text to measure the panel, then draws the background, edges, corners, frame image,
 * text and soft-key labels. stop cancels any pending task.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextPanel {
    private byte[] textData = null;

    /**
     * 0 shows plain text; 1 and 2 add a frame image and a text prefix; -1 is the state before the
     * first setContent.
     */
    private byte frameType = -1;
    /**
     * Chooses which label set paint draws at the end; 0 draws none.
     */
    private byte buttonType = 0;
    private Object host;
    /**
     * Chooses the class that repaintHost casts host to.
     */
    private byte hostType;
    private TitleFont titleFont;
    private Image frameImage = null;
    private byte[] prefixOne;
    private byte[] prefixTwo;
    private int left = 0;
    private int top = 0;
    /**
     * topBar and bottomBar are built at this width in the constructor, so a later change to width
     * does not resize them.
     */
    private int width = Config.screenWidth - 20;
    private int height = 0;
    private int topMargin = 0;
    /**
     * The bar tile height and the side tile width, used as the frame's thickness when paint places
     * text and the frame image.
     */
    private short arrowHeight;
    private short arrowWidth;
    //imgs
    private Image cornerImage;
    private Image topBar;
    private Image bottomBar;
    private Image rightEdge;
    private Image leftEdge;

    /**
     * -1 means no delayed task.
     */
    private int delayMs = -1;
    private Timer timer;
    /**
     * At most one delayed task is held; setContent schedules a new one only while this is null.
     */
    private RefreshTask showTask;
    private MBook book;

    public TextPanel(MBook mb) {
        // Fixed byte sequences put in front of the text for frame types 1 and 2, respectively.
        prefixOne = new byte[]{0, 9, 81, 1, 12, -65, -32};
        prefixTwo = new byte[]{5, 27, 8, 113, -32};
        book = mb;
        timer = new Timer();
        titleFont = book.titleFont;
        try {
            cornerImage = book.glfu.loadImage("/mth.al/mth.cr");
            // Each call yields two images: index 0 is used for the left edge and top bar, index 1
            // for the right edge and bottom bar.
            Image[] sideImages = book.glfu.loadImages("/mth.al/mth.lr", 2, false);
            Image[] barImages = book.glfu.loadImages("/mth.al/mth.ud", 2, true);
            barImages[0].getWidth();
            arrowHeight = (short) barImages[0].getHeight();
            arrowWidth = (short) sideImages[0].getWidth();
            sideImages[0].getHeight();
            // Each side strip is as tall as the whole screen and is filled with the frame colour
            // before tiling, so gaps in the tile show that colour; paint clips it down to the
            // panel height.
            this.leftEdge = Image.createImage(this.arrowWidth, Config.screenHeight);
            Graphics g = this.leftEdge.getGraphics();
            g.setColor(Config.frameBackColor);
            g.fillRect(0, 0, this.leftEdge.getWidth(), this.leftEdge.getHeight());
            ImageUtil.tileImage(g, sideImages[0], this.arrowWidth, Config.screenHeight, 0, 0);

            this.rightEdge = Image.createImage(this.arrowWidth, Config.screenHeight);
            g = this.rightEdge.getGraphics();
            g.setColor(Config.frameBackColor);
            g.fillRect(0, 0, this.rightEdge.getWidth(), this.rightEdge.getHeight());
            ImageUtil.tileImage(g, sideImages[1], this.arrowWidth, Config.screenHeight, 0, 0);

            this.topBar = Image.createImage(width, this.arrowHeight);
            g = this.topBar.getGraphics();
            g.setColor(Config.frameBackColor);
            g.fillRect(0, 0, this.topBar.getWidth(), this.topBar.getHeight());
            ImageUtil.tileImage(g, barImages[0], width, this.arrowHeight, 0, 0);

            this.bottomBar = Image.createImage(width, this.arrowHeight);
            g = this.bottomBar.getGraphics();
            g.setColor(Config.frameBackColor);
            g.fillRect(0, 0, this.bottomBar.getWidth(), this.bottomBar.getHeight());
            ImageUtil.tileImage(g, barImages[1], width, this.arrowHeight, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setContent(Object host, byte hostType, byte[] textData, byte frameType, byte buttonType, int delayMs) {
        this.host = host;
        this.hostType = hostType;
        this.frameType = frameType;
        this.buttonType = buttonType;
        this.delayMs = delayMs;
        // If a task is already pending, a second delayed call keeps the earlier schedule and does
        // not restart the delay.
        if (this.delayMs > 0) {
            if (this.showTask == null) {
                this.showTask = new RefreshTask(this);
                this.timer.schedule(this.showTask, delayMs);
            }
        }
        // The stored text becomes the prefix followed by the caller's bytes; a 20-byte text with
        // frame type 2 becomes 5 + 20 = 25 bytes. The frame image is loaded again on each call.
        if (frameType != 0) {
            String strImg = "/mth.al/";
            byte[] prefix = null;
            switch (frameType) {
                case 1:
                    strImg = strImg + "mth.ai";
                    prefix = this.prefixOne;
                    break;
                case 2:
                    strImg = strImg + "mth.ii";
                    prefix = this.prefixTwo;
                    break;
                default:
                    break;
            }
            this.frameImage = book.glfu.loadImage(strImg);
            int textLength = textData.length;
            int prefixLength = prefix.length;
            this.textData = new byte[prefixLength + textLength];
            System.arraycopy(prefix, 0, this.textData, 0, prefixLength);
            System.arraycopy(textData, 0, this.textData, prefixLength, textLength);
        } else {
            // Plain text keeps a reference to the caller's array.
            this.textData = textData;
        }
        repaintHost();
    }

    // The value is ignored; the width is always set to 160.
    public final void setMaxWidth(int value) {
        this.width = 160;
    }

    /**
     * Zero or negative values leave the previous margin in place.
     */
    public final void setTopMargin(int value) {
        if (value > 0) {
            this.topMargin = value;
        }
    }

    public final void stop() {
        if (this.showTask != null) {
            this.showTask.cancel();
            this.showTask = null;
        }
        // Repaints so the host shows the panel's new state.
        repaintHost();
    }

    public final void paint(Graphics g) {
        // Extra height below the text: the frame image's height when framed, otherwise 25 pixels.
        int iAdaptiveHeight;
        if (this.frameType != 0) {
            iAdaptiveHeight = this.frameImage.getHeight();
        } else {
            iAdaptiveHeight = 25;
        }
        // The corner image holds all four corners as quarters, so each corner is drawn at half its
        // width and height.
        int cornerWidth = this.cornerImage.getWidth() / 2;
        int cornerHeight = this.cornerImage.getHeight() / 2;
        this.titleFont.setGraphics(g);
        // Text lines exclude both side edges; a 160-pixel panel with 6-pixel edges gives 148
        // pixels per line.
        this.titleFont.setLineWidth(width - (this.arrowWidth << 1));
        // The section count is how many lines fit the screen height, such as 320 / 16 = 20.
        this.titleFont.setSectionCount(Config.screenHeight / this.titleFont.lineSpacing);
        this.titleFont.setText(this.textData, 0, this.textData.length);
        this.titleFont.wrapLines();
        // Three lines of 16 pixels with no top margin and no frame give 3 * 16 + 0 + 25 = 73; on a
        // 320-pixel screen the panel top is (320 - 73) / 2 = 123.
        this.height = (this.titleFont.lineCount * this.titleFont.lineSpacing) + this.topMargin + iAdaptiveHeight;
        this.left = (Config.screenWidth - this.width) / 2;
        this.top = (Config.screenHeight - this.height) / 2;
        // clipRect intersects with the current clip, so each piece below resets the clip to the
        // full screen before narrowing it again.
        g.clipRect(this.left, this.top, this.width, this.height);
        g.setColor(Config.panelColor);
        g.fillRect(this.left, this.top, this.width, this.height);
        // The top bar is clipped between the two top corners, so the corners cover the ends.
        g.clipRect(this.left + cornerWidth, this.top, this.width - (cornerWidth * 2), this.topBar.getHeight());
        g.drawImage(this.topBar, this.left + cornerWidth, this.top, 0);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // The side strips are clipped to the panel height minus both corner heights.
        g.clipRect(this.left, this.top + cornerHeight, this.leftEdge.getWidth(), this.height - (cornerHeight * 2));
        g.drawImage(this.leftEdge, this.left, this.top + cornerHeight, 0);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.clipRect(this.left + this.width - cornerWidth, this.top + cornerHeight, this.leftEdge.getWidth(), this.height - (cornerHeight * 2));
        // The right strip is drawn flush with the panel's right edge, and the clip keeps only the
        // part below and above the corners.
        g.drawImage(this.rightEdge, (this.left + this.width) - this.rightEdge.getWidth(), this.top + cornerHeight, 0);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // The bottom bar is drawn with its lower edge on the panel's bottom edge.
        g.clipRect(this.left + cornerWidth, (this.top + this.height) - cornerHeight, this.width - (cornerWidth * 2), this.bottomBar.getHeight());
        g.drawImage(this.bottomBar, this.left + cornerWidth, (this.top + this.height) - this.bottomBar.getHeight(), 0);
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // Each corner shows one quarter of the corner image.
        ImageUtil.drawClipped(g, this.cornerImage, this.left, this.top, this.left, this.top, cornerWidth, cornerHeight);
        // Each corner draw offsets the image by two corner sizes from the far edge and clips one
        // corner size in, so only the quarter that matches that corner appears.
        ImageUtil.drawClipped(g, this.cornerImage, this.left, (this.top + this.height) - (cornerHeight * 2), this.left, (this.top + this.height) - cornerHeight, cornerWidth, cornerHeight);
        ImageUtil.drawClipped(g, this.cornerImage, (this.left + this.width) - (cornerWidth * 2), this.top, (this.left + this.width) - cornerWidth, this.top, cornerWidth, cornerHeight);
        ImageUtil.drawClipped(g, this.cornerImage, (this.left + this.width) - (cornerWidth * 2), (this.top + this.height) - (cornerHeight * 2), (this.left + this.width) - cornerWidth, (this.top + this.height) - cornerHeight, cornerWidth, cornerHeight);
        if (this.frameType != 0) {
            // The frame image sits 5 pixels inside the top and left edge strips.
            g.drawImage(this.frameImage, ((this.left + 5) + this.arrowWidth), ((this.top + 5) + this.arrowHeight), 0);
        }
        this.titleFont.setGraphics(g);
        this.titleFont.clearMetrics();
        // Text starts just inside the left edge strip and 5 pixels below the panel top.
        this.titleFont.setOrigin(this.left + this.arrowWidth, this.top + 5);
        this.titleFont.drawText();
        // The clip is reset so the labels can be drawn anywhere on the screen.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        // Types 1 to 5 each choose a set of three label codes; 4 and 5 draw the same set, and any
        // other value draws nothing.
        if (this.buttonType != 0) {
            switch (this.buttonType) {
                case 1:
                    this.book.mainMenu.drawLabels(g, (byte) 1, (byte) 0, (byte) 0);
                    return;
                case 2:
                    this.book.mainMenu.drawLabels(g, (byte) 0, (byte) 0, (byte) 2);
                    return;
                case 3:
                    this.book.mainMenu.drawLabels(g, (byte) 1, (byte) 0, (byte) 2);
                    return;
                case 4:
                case 5:
                    this.book.mainMenu.drawLabels(g, (byte) 0, (byte) 0, (byte) 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * A hostType not listed below repaints nothing.
     */
    private void repaintHost() {
        switch (this.hostType) {
            case 3: // '\003'
                ((BookCanvas) this.host).repaint();
                return;

            case 8: // '\b'
                ((ReaderCanvas2) this.host).repaint();
                return;

            case 9: // '\t'
                ((SearchScreen) this.host).repaint();
                return;

            case 10: // '\n'
                ((SendCanvas) this.host).repaint();
                return;

            case 11: // '\013'
                ((NoteScreen) this.host).repaint();
                return;

            case 12: // '\f'
                ((HelpScreen) this.host).repaint();
                return;

            case 14: // '\016'
                ((RegistrationCanvas) this.host).repaint();
                break;
        }
    }

    public final int getMaxWidth() {
        return this.width;
    }

    /**
     * Gives code outside the class access to the private host repaint.
     */
    static void refresh(TextPanel panel) {
        panel.repaintHost();
    }
}
