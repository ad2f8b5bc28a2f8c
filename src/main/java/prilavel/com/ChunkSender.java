package prilavel.com;

final class ChunkSender
    extends Thread
{

    public ChunkSender(SearchScreen searchscreen)
    {
        this.owner = searchscreen;
    }

    /**
     * Sends the text in chunks, one ChunkSendThread at a time. Each thread must call wakeUp before
     * the next chunk goes out.
     */
    public final void run()
    {
        int chunkSize = SearchScreen.useLargeChunks(this.owner)
            ? 960 : 420;
        String remaining;
        String chunk;
        int textLen;
        int totalChunks;
        int chunkIdx;
        remaining = SearchScreen.getText(this.owner);
        textLen = remaining.length();
        // Ceiling division. For example, 1000 chars at 420 gives 3 chunks: 420, 420 and 160.
        totalChunks = textLen / chunkSize;
        if (textLen % chunkSize != 0)
            totalChunks++;
        
        chunkIdx = 1;
        while (chunkIdx <= totalChunks && SearchScreen.isRunning(this.owner))
        {
	        if (chunkIdx == totalChunks)
	        {
	            // The last chunk is whatever is left, at most chunkSize chars.
	            chunk = remaining;
	        }
	        else
	        {
	            chunk = remaining.substring(0, chunkSize);
	            remaining = remaining.substring(chunkSize, remaining.length());
	        }
	        SearchScreen.setSendThread(this.owner, ((ChunkSendThread) null));
	        SearchScreen.setSendThread(this.owner, (new ChunkSendThread(this.owner, chunk)));
	        SearchScreen.getSendThread(this.owner).start();
	        synchronized (this)
	        {
	        	try
		        {
	        	    // Blocks until wakeUp. A notify sent before this wait begins is lost and would
	        	    // stall the loop.
	        	    wait();
	        	}
	        	catch (Exception e)
	        	{
	        		e.printStackTrace();
	        		SearchScreen.getProgress(this.owner).stop();
	        		this.owner.endSending();
	        	}
	        	chunkIdx++;
	        }
        }
        
        SearchScreen.getProgress(this.owner).stop();
		this.owner.endSending();
		
        // On success in large-chunk mode, clears sendState, saves, and returns to the main menu.
        if (SearchScreen.useLargeChunks(this.owner) && SearchScreen.wasSent(this.owner))
        {
            Config.registerState = 0;
            SearchScreen.getMidlet(this.owner).SaveData();
            SearchScreen.getMidlet(this.owner).setCurrent(SearchScreen.getMidlet(this.owner).mainMenu);
        }
        else if (!SearchScreen.wasSent(this.owner))
        {
            SearchScreen.onSendFailed(this.owner);
        }
    }

    public final synchronized void wakeUp()
    {
        notify();
    }

    private final SearchScreen owner;
}
