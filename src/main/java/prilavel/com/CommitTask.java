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
        MultiTapInput.resetKeyPendingOf(myRef, false);
        MultiTapInput.sendKeyOf(myRef);
        MultiTapInput.resetIndexOf(myRef, 0);
        MultiTapInput.refreshTarget(myRef);
    }

    final private MultiTapInput myRef;
}
