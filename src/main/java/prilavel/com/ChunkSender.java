/*
 * Sends the screen's text in fixed-size pieces on its own thread, one new ChunkSendThread per
 * piece. The helper is started while this object's monitor is held, and run then waits for wakeUp,
 * so pieces go out strictly one after another. Sending stops early when the screen stops running
 * or no longer names this object as its sender.
 */
package prilavel.com;

final class ChunkSender
    extends Thread
{

    public ChunkSender(SearchScreen searchscreen)
    {
        this.owner = searchscreen;
    }

    public final void run()
    {
        int chunkSize = SearchScreen.isLongMode(this.owner)
            ? 960 : 420;
        String remaining;
        String chunk;
        int textLen;
        int totalChunks;
        int chunkIdx;
        remaining = SearchScreen.getText(this.owner);
        textLen = remaining.length();
        // Ceiling division: 1000 characters at 420 per piece give 2 full pieces plus a remainder,
        // so 3 pieces sent as 420, 420 and 160. Empty text gives 0 pieces, so the loop is skipped
        // and the screen is reset at once.
        totalChunks = textLen / chunkSize;
        if (textLen % chunkSize != 0)
            totalChunks++;
        
        chunkIdx = 1;
        while (chunkIdx <= totalChunks && SearchScreen.isRunning(this.owner) && SearchScreen.getSender(this.owner) == this)
        {
	        if (chunkIdx == totalChunks)
	        {
	            chunk = remaining;
	        }
	        else
	        {
	            chunk = remaining.substring(0, chunkSize);
	            remaining = remaining.substring(chunkSize, remaining.length());
	        }
	        SearchScreen.setHelper(this.owner, ((ChunkSendThread) null));
	        SearchScreen.setHelper(this.owner, (new ChunkSendThread(this.owner, chunk)));
	        synchronized (this)
	        {
	        	SearchScreen.getHelper(this.owner).start();
	        	try
		        {
	        	    // Blocks until wakeUp; the chunk's thread started inside this lock, so its wakeUp
	        	    // cannot come before the wait.
	        	    wait();
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        		SearchScreen.getResponse(this.owner).stop();
	        		this.owner.resetState();
	        	}
	        	chunkIdx++;
	        }
        }
        
        // Cancelled (the screen dropped this sender): its dialog is gone, so nothing more is done.
        if (SearchScreen.getSender(this.owner) != this) return;
        SearchScreen.getResponse(this.owner).stop();
		this.owner.resetState();
		
        // A long-mode screen that is still running clears registerState, saves and returns to the
        // main menu. A stopped screen, in either mode, gets the result dialog. A running screen
        // not in long mode gets neither.
        if (SearchScreen.isLongMode(this.owner) && SearchScreen.isRunning(this.owner))
        {
            Config.registerState = 0;
            SearchScreen.getMidlet(this.owner).SaveData();
            SearchScreen.getMidlet(this.owner).setCurrent(SearchScreen.getMidlet(this.owner).mainMenu);
        }
        else if (!SearchScreen.isRunning(this.owner))
        {
            SearchScreen.showResultDialog(this.owner);
        }
    }

    /**
     * Synchronized because notify needs this object's monitor, the same one run waits on.
     */
    public final synchronized void wakeUp()
    {
        notify();
    }

    private final SearchScreen owner;
}
