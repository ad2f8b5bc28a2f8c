/*
 * Stands in for javax.wireless.messaging.MessageConnection of JSR-120 (Wireless Messaging API), which
 * no registry serves. Only the members the MIDlet calls. Connector.open("sms://...") returns one
 * through org.microemu.cldc.sms.Connection, the SMS network stand-in of stubs/.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;

    Message receive() throws IOException, InterruptedIOException;

    void setMessageListener(MessageListener l) throws IOException;
}
