/*
 * Draws a horizontal progress bar: callers set its origin, width and percentage, and draw fills
 * the whole bar in the background colour, then overlays a left-aligned part in the foreground
 * colour.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
    private short x;
    private short y;
    private short width;
    private short height;
    private byte percent = 0;
    private boolean enabled = false;

    public ProgressBar(MBook main) {
    }

    public final void setOrigin(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public final void setWidth(short w, short h) {
        width = w;
        height = 10;
    }

    public final void setPercent(byte percent) {
        this.percent = percent;
    }

    public final short getWidth() {
        return width;
    }

    public final void draw(Graphics g) {

        g.setColor(Config.progressBackground);
        g.setStrokeStyle(0);
        g.fillRect(x, y, width, height);


        g.setColor(Config.progressForeground);
        // The filled width is percent of width, rounded down by integer division; e.g. 50 percent
        // of a 120-pixel bar gives 60 pixels.
        g.fillRect(x, y, percent * width / 100, height);
    }
}
