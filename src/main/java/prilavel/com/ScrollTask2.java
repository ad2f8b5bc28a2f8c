/*
 * Animates the main menu's horizontal scroll toward its target by one step per timer tick. Each
 * tick moves scrollX by a step that computeHalfStep derives from the remaining distance. Once
 * scrollX reaches or passes the target, it snaps to the target, repaints, clears the scrolling
 * flags, stops the animation and then handles queued input. Each finished scroll consumes at most
 * one queued key, and a pending activation runs only when no key was dequeued.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScrollTask2 extends TimerTask
{

    public ScrollTask2(MainMenu menu)
    {
        mainMenuObj = menu;
    }

    private void processCommands()
    {
        // Stays true only when nothing was taken from the queue, so activation waits behind queued
        // scroll keys.
        boolean noQueuedKey = true;
        if(MainMenu.getRepeatKeys(mainMenuObj) != null && MainMenu.getRepeatKeys(mainMenuObj).size() > 0)
        {
            noQueuedKey = false;
            int queuedKey = ((Integer)MainMenu.getRepeatKeys(mainMenuObj).elementAt(0)).intValue();
            MainMenu.getRepeatKeys(mainMenuObj).removeElementAt(0);
            // Queued value 0 scrolls back and 1 scrolls forward; any other value is removed and
            // ignored.
            if(queuedKey == 0)
                MainMenu.callScrollPrev(mainMenuObj);
            else if(queuedKey == 1)
                MainMenu.callScrollNext(mainMenuObj);
        }
        if(MainMenu.isRepeat(mainMenuObj) && noQueuedKey)
        {
            MainMenu.clearRepeat(mainMenuObj, false);
            MainMenu.callActivateItem(mainMenuObj);
        }
    }

    public final void run()
    {
        if(MainMenu.isScrollingRight(mainMenuObj))
        {
            int step = MainMenu.computeHalfStep(mainMenuObj, MainMenu.getTargetDx(mainMenuObj) - MainMenu.getScrollX(mainMenuObj), 2);
            // A zero step becomes -1, so scrollX still moves by one toward a target below it and
            // the animation ends.
            if(step == 0)
                step--;
            MainMenu.addScrollX(mainMenuObj, step);
            // While scrollX is still above the target, the next tick continues; otherwise any
            // overshoot is clamped to the target below.
            if(MainMenu.getScrollX(mainMenuObj) > MainMenu.getTargetDx(mainMenuObj))
            {
                mainMenuObj.repaint();
                mainMenuObj.serviceRepaints();
                return;
            }
            MainMenu.setScrollX(mainMenuObj, MainMenu.getTargetDx(mainMenuObj));
            mainMenuObj.repaint();
            mainMenuObj.serviceRepaints();
            MainMenu.clearScrollingRight(mainMenuObj, false);
            MainMenu.clearScrolling(mainMenuObj, false);
            MainMenu.stopAnimation(mainMenuObj);
            processCommands();
        } else
        if(MainMenu.isScrollingLeft(mainMenuObj))
        {
            int step = MainMenu.computeHalfStep(mainMenuObj, MainMenu.getScrollX(mainMenuObj) - MainMenu.getTargetDx(mainMenuObj), 2);
            // The zero step becomes -1 here as well; subtracting it raises scrollX by one toward a
            // target above it.
            if(step == 0)
                step--;
            MainMenu.subtractScrollX(mainMenuObj, step);
            if(MainMenu.getScrollX(mainMenuObj) < MainMenu.getTargetDx(mainMenuObj))
            {
                mainMenuObj.repaint();
                mainMenuObj.serviceRepaints();
                return;
            }
            MainMenu.setScrollX(mainMenuObj, MainMenu.getTargetDx(mainMenuObj));
            mainMenuObj.repaint();
            mainMenuObj.serviceRepaints();
            MainMenu.clearScrollingLeft(mainMenuObj, false);
            MainMenu.clearScrolling(mainMenuObj, false);
            MainMenu.stopAnimation(mainMenuObj);
            processCommands();
        }
    }

    private final MainMenu mainMenuObj;
}
