package prilavel.com;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread
{

    public SmsSender()
    {
        text = "";
        data = null;
    }

    public final void setAddress(String s)
    {
        address = s;
    }

    public final void setPort(String s)
    {
        port = s;
    }

    public final void setText(String s)
    {
        pending = false;
        text = s;
    }

    public final void setOwner(Object obj, byte byte0)
    {
        owner = obj;
        mode = 0;
    }

    public final void run()
    {
        MessageConnection connection = null;
        try
        {
            connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(address).append(":").append(port).toString());
            TextMessage textmessage = (TextMessage)connection.newMessage("text");
            textmessage.setPayloadText(text);
            connection.send(textmessage);
            connection.close();
            if(mode == 0)
            {
                // The owner must be a PassManager here; any other object makes the cast throw into
                // the catch below.
                PassManager PassManager1 = (PassManager)owner;
                PassManager1.startUpdate();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(Exception exception1) { }
        }
    }

    private Object owner;

    private String address;

    private byte mode;

    private String text;

    private String port;

    private boolean pending;

    private byte data[];
}
