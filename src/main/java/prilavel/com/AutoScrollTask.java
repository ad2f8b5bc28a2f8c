package prilavel.com;

import java.util.TimerTask;

/**
 * Scrolls one line per tick until the page list is at its last line, then cancels itself.
 */
final class AutoScrollTask extends TimerTask
{

	private AutoScrollTask(ReaderCanvas2 ReaderCanvas2Obj, byte byte0)
    {
        convRef2 = ReaderCanvas2Obj;
    }

    public final void run()
    {
        if(!ReaderCanvas2.getPageList(convRef2).atLastLine)
        {
        	convRef2.scrollNextLine();
        } else
        {
            cancel();
            // Turns the page unless the narration bar's own auto-scroll is running.
            if(ReaderCanvas2.getTranslator(convRef2) == null || !ReaderCanvas2.getTranslator(convRef2).isAutoScroll())
                convRef2.nextPage();
            System.out.println("in  next Page ");
        }
    }

    AutoScrollTask(ReaderCanvas2 ReaderCanvas2Obj)
    {
        this(ReaderCanvas2Obj, (byte)0);
    }

    private final ReaderCanvas2 convRef2;

}
