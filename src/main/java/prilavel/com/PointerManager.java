package prilavel.com;

/**
 * Turns pointer press, drag and release into the action codes every screen reads (MBook.pointerManager,
 * touch phones only):
 * 20 a tap in the content area (between header and footer),
 * 21/22/23/24 a drag down/right/up/left,
 * 31/32/33 a tap released in the left/centre/right zone of the footer (left soft key, fire, right
 * soft key), 0 nothing.
 * A vertical drag gives a code each time it passes another threshold (so a long drag moves several
 * rows); a horizontal drag gives one code a press, once it covers a column (width / columns).
 * A press that gave a drag code, or moved past the threshold, is no tap.
 */
public final class PointerManager
{
    /**
     * Stays 0 until setScreenSize runs; the constructor sets it from Config.
     */
    private int width;
    private int columns = 4;
    private int topOffset;
    private int bottomOffset;
    private int leftZone;
    private int rightZone;
    /**
     * Starts at 15 px; setThresholdAndBottom keeps it at 1 or more.
     */
    private int threshold = 15;
    private int bottom;

    private int startX;
    private int startY;
    private int anchorX;
    private int anchorY;
    private boolean down;
    private boolean dragged;
    private boolean swiped;
    private byte action;

    public PointerManager()
    {
        setScreenSize(Config.screenWidth, Config.screenHeight);
        setTopOffset(Config.headerHeight);
        setBottomOffset(Config.footerHeight);
        setHorizontalZones(Config.screenWidth / 3, Config.screenWidth / 3);
    }

    // ---- set up ---------------------------------------------------------------------------

    public final void setScreenSize(int w, int h)
    {
        this.width = w;
        this.bottom = h;
    }

    /** A horizontal drag must cover width / n pixels. */
    public final void setColumns(int n)
    {
        // Kept at 1 or more so the width / columns division in drag never divides by zero.
        this.columns = n > 0 ? n : 1;
    }

    /** Height of the header: taps above it are no content taps. */
    public final void setTopOffset(int headerHeight)
    {
        this.topOffset = headerHeight;
    }

    /** Height of the footer, whose zones give 31/32/33. */
    public final void setBottomOffset(int footerHeight)
    {
        this.bottomOffset = footerHeight;
    }

    /** Widths of the left and the right footer zone; the centre zone is between them. */
    public final void setHorizontalZones(int left, int right)
    {
        this.leftZone = left;
        this.rightZone = right;
    }

    /** The drag threshold in pixels and the bottom edge of the touch area (the footer ends there). */
    public final void setThresholdAndBottom(int dragThreshold, int bottomEdge)
    {
        // At least 1, so a release exactly on the press point (dx = dy = 0) still passes the tap
        // test in release.
        this.threshold = dragThreshold > 0 ? dragThreshold : 1;
        this.bottom = bottomEdge;
    }

    // ---- events ---------------------------------------------------------------------------

    public final void press(int x, int y)
    {
        startX = anchorX = x;
        startY = anchorY = y;
        down = true;
        dragged = false;
        swiped = false;
        action = 0;
    }

    public final void drag(int x, int y)
    {
        // Cleared first so a drag ignored without a press never leaves the last code readable.
        action = 0;
        if (!down)
        {
            return;
        }
        int dx = x - anchorX;
        int dy = y - anchorY;
        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        // The column is at least the threshold. Example: width 240 and 4 columns give 60 px; width
        // 40 and 4 columns give 10, raised to 15.
        int column = width / columns;
        if (column < threshold)
        {
            column = threshold;
        }
        // A move with adx equal to ady counts as vertical.
        if (adx > ady)
        {
            // Only the first horizontal code of a press counts; later sideways moves give nothing,
            // but vertical codes still come.
            if (!swiped && adx >= column)
            {
                action = dx > 0 ? (byte) 22 : (byte) 24;
                swiped = true;
                dragged = true;
                // Re-anchoring makes a later vertical code measure from here and not from the
                // press point.
                anchorX = x;
                anchorY = y;
            }
        }
        else if (ady >= threshold)
        {
            // One drag event gives at most one code. A 45 px jump with threshold 15 gives a single
            // 21, and the count starts again from the new point.
            action = dy > 0 ? (byte) 21 : (byte) 23;
            dragged = true;
            anchorX = x;
            anchorY = y;
        }
    }

    public final void release(int x, int y)
    {
        action = 0;
        if (!down)
        {
            return;
        }
        down = false;
        // The distance is measured from the press point, not the anchor, and any earlier drag code
        // rules out a tap anyway.
        int dx = x - startX;
        int dy = y - startY;
        if (dragged || dx >= threshold || -dx >= threshold || dy >= threshold || -dy >= threshold)
        {
            return;
        }
        // The footer band has no lower limit, so a release at or below bottom still counts as a
        // footer tap.
        if (y >= bottom - bottomOffset)
        {
            // The left zone is tested first, so it wins where the two zones overlap.
            if (x < leftZone)
            {
                action = 31;
            }
            else if (x >= width - rightZone)
            {
                action = 33;
            }
            else
            {
                action = 32;
            }
        }
        else if (y >= topOffset)
        {
            action = 20;
        }
    }

    /** The action code of the last press, drag or release (0 none). */
    public final byte getAction()
    {
        return action;
    }
}
