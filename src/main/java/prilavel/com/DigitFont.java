/*
 * Draws strings of digits and two mapped symbols by copying fixed-size cells from one strip image,
 * one cell per character. The constructor loads the image and takes the cell width and height for
 * Config.fontSize. drawText places the cells side by side from x, so measureWidth is simply the
 * character count times the cell width. loadImage does not touch the strip; it reads a byte
 * resource into PassManager.keyBytes.
 */
package prilavel.com;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitFont
{

    public DigitFont(MBook book)
    {
        digitWidth = 7;
        digitHeight = 11;
        mapSize = 0;
        img = null;
        this.book = book;
        // The resource name ends in fontSize + 1. fontSize must be 0 or 1 to index widths and
        // heights.
        img = (book.glfu.loadImage((new StringBuffer()).append("/mth.fo/mth.nuf/mth.nf").append(Config.fontSize + 1).toString()));
        digitWidth = widths[Config.fontSize];
        digitHeight = heights[Config.fontSize];
        mapSize = map.length;
    }

    public final void drawText(Graphics g, String str, int x, int y, byte num, byte digitLine)
    {
        int strLen = str.length();
        for(int i = 0; i < strLen; i++)
        {
            char ch = str.charAt(i);
            int idx = -1;
            // A character that equals the second value of a map pair takes that pair's row index;
            // for example, character 58 gives idx 0 and column 20.
            for(int j = 0; j < mapSize; j++)
                if(ch == map[j][1])
                {
                    idx = j;
                    break;
                }

            // digits start at column 10 of the strip, mapped symbols at column 20
            int column = idx == -1 ? Character.digit(ch, 10) + 10 : idx + 20;
            // For example, the digit '3' at fontSize 0 gives column 13 and srcX 91, and digitLine
            // picks the row of the strip.
            int srcX = column * digitWidth;
            int srcY = digitLine * digitHeight;
            g.drawRegion(img, srcX, srcY, digitWidth, digitHeight, 0, x + i * digitWidth, y, 0);
        }

    }

    public final int measureWidth(String str)
    {
        int length = str.length();
        return digitWidth * length;
    }

    public final byte getHeight()
    {
        return digitHeight;
    }

    public final void loadImage()
    {
        PassManager.keyBytes = book.glfu.readBytes("/mth.cn/mth.blt");
    }

    private final byte widths[] = {
        7, 12
    };

    private final byte heights[] = {
        11, 17
    };

    private byte digitWidth;

    private byte digitHeight;

    private MBook book;

    /**
     * drawText compares characters with the second value of each pair and uses the pair's position
     * as the offset from column 20.
     */
    private final byte map[][] = {
        new byte[] {
            0, 58
        }, new byte[] {
            1, 47
        }
    };

    private int mapSize;

    private Image img;

}
