/*
 * When the timer fires, it clears the multi-tap input's pending flag, commits the current key,
 * resets the character index to zero and repaints.
 */
package prilavel.com;

import java.util.TimerTask;

final class CommitTask extends TimerTask
{

    public CommitTask(MultiTapInput input)
    {
        owner = input;
    }

    public final void run()
    {
        MultiTapInput.clearPending(owner, false);
        MultiTapInput.commitKey(owner);
        MultiTapInput.clearCharIndex(owner, 0);
        MultiTapInput.requestRepaint(owner);
    }

    final private MultiTapInput owner;
}
