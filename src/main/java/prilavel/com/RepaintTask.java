package prilavel.com;

import java.util.TimerTask;

/**
 * Timer task that resets SendCanvas retry and validation flags, then repaints.
 */
final class RepaintTask extends TimerTask {
    public final void run() {
        SendCanvas.setRetrying(null, false);
        SendCanvas.clearValidating(null, false);
        ((SendCanvas) null).repaint();
    }
}
