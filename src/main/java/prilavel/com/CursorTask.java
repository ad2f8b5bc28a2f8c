package prilavel.com;

import java.util.TimerTask;

/**
 * Blinks MultiTapInput's caret: each tick flips its visibility, marks the caret for the target's
 * paint and repaints the target.
 */
final class CursorTask
    extends TimerTask
{

    CursorTask(MultiTapInput input)
    {
        owner = input;
    }

    public final void run()
    {
        // Each tick toggles visibility, so the caret is shown on every second tick.
        MultiTapInput.setCaretVisible(owner, !MultiTapInput.getCaretVisible(owner));
        MultiTapInput.markCaretDirty(owner, true);
        MultiTapInput.requestRepaint(owner);
    }

    private final MultiTapInput owner;
}
