package prilavel.com;

import java.util.TimerTask;

/**
 * Scrolls one line per tick until the page list is at its last line, then cancels itself.
 */
final class AutoScrollTask extends TimerTask
{

	private AutoScrollTask(ReaderCanvas2 canvas, byte byte0)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        if(!ReaderCanvas2.getPageList(canvas).atLastLine)
        {
        	canvas.scrollNextLine();
        } else
        {
            cancel();
            // Turns the page unless the narration bar's own auto-scroll is running.
            if(ReaderCanvas2.getTranslator(canvas) == null || !ReaderCanvas2.getTranslator(canvas).isAutoScroll())
                canvas.nextPage();
            System.out.println("in  next Page ");
        }
    }

    AutoScrollTask(ReaderCanvas2 canvas)
    {
        this(canvas, (byte)0);
    }

    private final ReaderCanvas2 canvas;

}
