package prilavel.com;

import java.util.TimerTask;

final class CommitTask extends TimerTask
{

    public CommitTask(MultiTapInput theMT)
    {
        myRef = theMT;
    }

    public final void run()
    {
        // Commits the pending character: the pending flag is cleared, the key is sent, and the tap
        // index returns to 0 before the refresh.
        MultiTapInput.clearPending(myRef, false);
        MultiTapInput.commitKey(myRef);
        MultiTapInput.clearCharIndex(myRef, 0);
        MultiTapInput.requestRepaint(myRef);
    }

    final private MultiTapInput myRef;
}
