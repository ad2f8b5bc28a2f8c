/*
 * Timer task that refreshes its text panel once through TextPanel.refresh and then calls the
 * panel's stop method.
 */
package prilavel.com;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    private final TextPanel owner;

    public final void run() {
        TextPanel.refresh(owner);
        owner.stop();
    }

    public RefreshTask(TextPanel panel) {
        super();
        owner = panel;
    }
}
