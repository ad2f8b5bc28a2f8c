package prilavel.com;

import java.util.TimerTask;

/**
 * Each tick moves the MainMenu scroll offset toward the target by computeHalfStep of the remaining
 * distance.
 */
final class ScrollTask2 extends TimerTask
{

    public ScrollTask2(MainMenu theMM)
    {
        mainMenuObj = theMM;
    }

    private void processCommands()
    {
        boolean flag = true;
        if(MainMenu.getPendingKeys(mainMenuObj) != null && MainMenu.getPendingKeys(mainMenuObj).size() > 0)
        {
            // A queued key (0 scrolls back, 1 scrolls forward) is consumed one per finished
            // animation. A pointer activation waits for a tick with no queued key.
            flag = false;
            int i = ((Integer)MainMenu.getPendingKeys(mainMenuObj).elementAt(0)).intValue();
            MainMenu.getPendingKeys(mainMenuObj).removeElementAt(0);
            if(i == 0)
                MainMenu.callScrollPrev(mainMenuObj);
            else if(i == 1)
                MainMenu.callScrollNext(mainMenuObj);
        }
        if(MainMenu.isPointerHandled(mainMenuObj) && flag)
        {
            MainMenu.clearPointerHandled(mainMenuObj, false);
            MainMenu.callActivateItem(mainMenuObj);
        }
    }

    public final void run()
    {
        if(MainMenu.isScrollForward(mainMenuObj))
        {
            int tempStep = MainMenu.computeHalfStep(mainMenuObj, MainMenu.getTargetOffset(mainMenuObj) - MainMenu.getScrollOffset(mainMenuObj), 2);
            // A zero step becomes -1, so the offset still moves one unit per tick and the
            // animation cannot stall.
            if(tempStep == 0)
                tempStep--;
            MainMenu.addScrollOffset(mainMenuObj, tempStep);
            if(MainMenu.getScrollOffset(mainMenuObj) > MainMenu.getTargetOffset(mainMenuObj))
            {
                mainMenuObj.repaint();
                mainMenuObj.serviceRepaints();
                return;
            }
            // Snaps exactly to the target, since the last step may pass it.
            MainMenu.setScrollOffset(mainMenuObj, MainMenu.getTargetOffset(mainMenuObj));
            mainMenuObj.repaint();
            mainMenuObj.serviceRepaints();
            // Flags are cleared and the task cancelled before processCommands, so a queued scroll
            // starts from an idle menu.
            MainMenu.clearScrollForward(mainMenuObj, false);
            MainMenu.clearAnimating(mainMenuObj, false);
            MainMenu.cancelAnimTask(mainMenuObj);
            processCommands();
        } else
        if(MainMenu.isScrollBackward(mainMenuObj))
        {
            int oldStep = MainMenu.computeHalfStep(mainMenuObj, MainMenu.getScrollOffset(mainMenuObj) - MainMenu.getTargetOffset(mainMenuObj), 2);
            if(oldStep == 0)
                oldStep--;
            // Subtracting -1 raises the offset by one toward the target.
            MainMenu.subtractScrollOffset(mainMenuObj, oldStep);
            if(MainMenu.getScrollOffset(mainMenuObj) < MainMenu.getTargetOffset(mainMenuObj))
            {
                mainMenuObj.repaint();
                mainMenuObj.serviceRepaints();
                return;
            }
            MainMenu.setScrollOffset(mainMenuObj, MainMenu.getTargetOffset(mainMenuObj));
            mainMenuObj.repaint();
            mainMenuObj.serviceRepaints();
            MainMenu.clearScrollBackward(mainMenuObj, false);
            MainMenu.clearAnimating(mainMenuObj, false);
            MainMenu.cancelAnimTask(mainMenuObj);
            processCommands();
        }
    }

    private final MainMenu mainMenuObj;
}
