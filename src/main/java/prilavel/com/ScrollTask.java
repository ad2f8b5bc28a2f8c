/*
 * Moves a scroll offset by two on each timer tick, forward or backward depending on
 * Config.scrollForward, and resets it to zero once its size reaches the limit. Each tick also
 * marks the menu as scrolling and forces its canvas to repaint at once. The buffer and limit are
 * set from outside through the static setters and read back through the getters.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScrollTask extends TimerTask {
    private final OptionMenu optionMenu;
    private byte[] buffer;
    private int limit;
    private int pos;

    public final void run() {
        OptionMenu.setScrolling(this.optionMenu, true);
        if (Config.scrollForward) {
            this.pos += 2;
            // With limit 5, a pos of 4 becomes 6, which is at least 5, so it resets to 0; going
            // backward, -4 becomes -6, and its negation 6 triggers the same reset.
            if (this.pos >= limit) {
                this.pos = 0;
            }
        } else {
            this.pos -= 2;
            if (-this.pos >= limit) {
                this.pos = 0;
            }
        }
        OptionMenu.getCanvas(this.optionMenu).repaint();
        OptionMenu.getCanvas(this.optionMenu).serviceRepaints();
    }

    public ScrollTask(OptionMenu optionMenu) {
        this.optionMenu = optionMenu;
        this.pos = 0;
        this.buffer = null;
    }

    public final byte[] getBuffer() {
        return this.buffer;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final int getPos() {
        return this.pos;
    }

    static byte[] bufferOf(ScrollTask task) {
        return task.buffer;
    }

    static int posOf(ScrollTask task) {
        return task.pos;
    }

    static byte[] setBuffer(ScrollTask task, byte[] buffer) {
        task.buffer = buffer;
        return buffer;
    }

    static int setPos(ScrollTask task, int pos) {
        task.pos = pos;
        return pos;
    }

    static int setLimit(ScrollTask task, int limit) {
        task.limit = limit;
        return limit;
    }
}
