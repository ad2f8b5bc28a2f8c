/*
 * Draws a loading screen: a background fill, a centred label, and a coloured arc behind a centred
 * image that grows each time advance is called. The constructor and reset set the canvas to
 * repaint and the number of steps in one full turn. setImage must run before paint, because paint
 * reads the image and the diameter and colour that setImage stores. Each advance adds 360 / step
 * degrees to the angle and forces an immediate repaint through the canvas. openDatabase builds a
 * store code from the MIDlet name, the pass manager's prefix and "db", then opens that store.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Thread
{
    public LoadingScreen(Canvas canvas, MBook mbook, int i)
    {
        angle = 0;
        gap = 10;
        step = 8;
        splFnt = mbook.titleFont;
        _mthMehrCanvas = canvas;
        screenHalfWidth = Config.screenWidth / 2;
        screenHalfHeight = Config.screenHeight / 2;
        mbook2 = mbook;
    }

    public final void reset(Canvas canvas, int steps)
    {
        _mthMehrCanvas = canvas;
        step = steps;
        screenHalfWidth = Config.screenWidth / 2;
        screenHalfHeight = Config.screenHeight / 2;
        angle = 0;
    }

    public final void setImage(Image image, int red, int green, int blue)
    {
        _loadingImage = image;
        imgWidth = _loadingImage.getWidth();
        // The arc is gap pixels wider than the image, so a ring shows around it; for example, a
        // 40-pixel image gives diameter 50, a 5-pixel ring on each side.
        diameter = imgWidth + gap;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public final void paint(Graphics g)
    {
        g.setColor(Config.bgColor);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        byte label[] = new byte[19];
        label[0] = 10;
        label[1] = 12;
        label[2] = -33;
        label[3] = 54;
        label[4] = 1;
        label[5] = 108;
        label[6] = -33;
        label[7] = 2;
        label[8] = 1;
        label[9] = 12;
        label[10] = 106;
        label[11] = 60;
        label[12] = 0;
        label[13] = 12;
        label[14] = 30;
        label[15] = -33;
        label[16] = -51;
        label[17] = -51;
        label[18] = -51;
        // The measured width both centres the label horizontally and becomes the title font's line
        // width below.
        short labelWidth = mbook2.glfu.measureText(label, 0, label.length);
        int labelX = (Config.screenWidth - labelWidth) / 2;
        int imageTop = screenHalfHeight - _loadingImage.getHeight() / 2;
        int k = Config.screenHeight - imageTop;
        int l = k - splFnt.lineSpacing;
        int i1 = l / 2;
        // For example, screen height 320, image height 40 and line spacing 20 give imageTop = 140, k =
        // 180, l = 160, i1 = 80 and labelY = 30.
        int labelY = i1 - 50;
        splFnt.setGraphics(g);
        splFnt.setSectionCount(1);
        splFnt.setText(label, 0, label.length);
        splFnt.setLineWidth(labelWidth);
        splFnt.setOrigin(labelX, labelY);
        splFnt.selectImage(Config.altImage);
        splFnt.drawText();
        if(!Config.altImage)
            splFnt.selectImage(!Config.altImage);
        g.setColor(red, green, blue);
        // The arc starts at 90 degrees, the top, and a negative sweep runs clockwise, so it fills
        // clockwise from the top as angle grows.
        g.fillArc(screenHalfWidth - diameter / 2, screenHalfHeight - diameter / 2, diameter, diameter, 90, -angle);
        g.drawImage(_loadingImage, screenHalfWidth - _loadingImage.getWidth() / 2, screenHalfHeight - _loadingImage.getHeight() / 2, 0);
    }

    public final void setScreenSize(int width, int height)
    {
        // The new size is written to the shared Config before the half sizes are derived from it.
        Config.screenHeight = height;
        Config.screenWidth = width;
        screenHalfWidth = Config.screenWidth / 2;
        screenHalfHeight = Config.screenHeight / 2;
    }

    public final void advance()
    {
        // With step 8 each call adds 45 degrees, so eight calls fill the circle; integer division
        // drops any remainder, as with step 7, which adds 51.
        angle += 360 / step;
        _mthMehrCanvas.repaint();
        _mthMehrCanvas.serviceRepaints();
    }

    public final void openDatabase()
    {
        try
        {
            String s = mbook2.getAppProperty("MIDlet-Name");
            String code = s + mbook2.managePass.getPrefix() + "db";
            mbook2.managePass.setCode(code);
            mbook2.managePass.openStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private Canvas _mthMehrCanvas;
    private Image _loadingImage;
    private MBook mbook2;
    private TitleFont splFnt;
    private short angle;
    private short gap;
    private int step;
    private int screenHalfWidth;
    private int screenHalfHeight;
    private int diameter;
    private int imgWidth;
    private int red;
    private int green;
    private int blue;
}
