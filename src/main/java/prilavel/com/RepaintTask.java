/*
 * Timer task that passes false to the SendCanvas setRetrying and clearValidating helpers, then
 * repaints that canvas.
 */
package prilavel.com;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private final SendCanvas owner;

    RepaintTask(SendCanvas canvas) {
        owner = canvas;
    }

    public final void run() {
        SendCanvas.setRetrying(owner, false);
        SendCanvas.clearValidating(owner, false);
        owner.repaint();
    }
}
