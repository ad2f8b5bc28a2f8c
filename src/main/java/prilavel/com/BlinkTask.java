/*
 * Timer task that, on each run, flips its editor's blink-visible flag and repaints the editor's
 * canvas, so periodic runs alternate the drawn state.
 */
package prilavel.com;

import java.util.TimerTask;

final class BlinkTask
    extends TimerTask
{

    private BlinkTask(MultiTapEditor editor, byte marker)
    {
        owner = editor;
    }

    public final void run()
    {
    	MultiTapEditor.setBlinkVisible(owner, !MultiTapEditor.isBlinkVisible(owner));
        MultiTapEditor.getCanvas(owner).repaint();
    }

    BlinkTask(MultiTapEditor editor)
    {
        this(editor, (byte) 0);
    }

    private final MultiTapEditor owner;
}
