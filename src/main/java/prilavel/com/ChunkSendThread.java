package prilavel.com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one chunk of SearchScreen's text as a text message, then wakes the ChunkSender that
 * started it. The number is the one typed in the editor; in long mode (the start-up message) it is
 * the service number. A failed send clears the screen's running flag, which the sender reports.
 */
final class ChunkSendThread
    extends Thread
{

    /**
     * The screen and chunk are read on this thread's run, so the message uses the editor text as
     * it is when the send starts.
     */
    ChunkSendThread(SearchScreen screen, String chunk)
    {
        owner = screen;
        text = chunk;
        // The sender that starts this thread; kept here because a cancel drops it from the screen.
        sender = SearchScreen.getSender(screen);
    }

    public final void run()
    {
        MessageConnection connection = null;
        try
        {
            String number = SearchScreen.isLongMode(owner)
                ? Config.smsNumber : SearchScreen.getEditor(owner).getText(0);
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SearchScreen.setRunning(owner, false);
        }
        // The connection is closed after a failed send too, and a close error is ignored so that
        // the sender is always woken.
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception e)
            {
            }
        }
        // Null when the screen had no sender as this thread was built; nothing then waits.
        if (sender != null)
        {
            sender.wakeUp();
        }
    }

    private final SearchScreen owner;

    private final String text;

    private final ChunkSender sender;
}
