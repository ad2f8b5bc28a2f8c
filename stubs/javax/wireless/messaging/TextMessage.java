/*
 * Stands in for javax.wireless.messaging.TextMessage of JSR-120 (Wireless Messaging API), which no
 * registry serves. Only the members the MIDlet calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    String getPayloadText();

    void setPayloadText(String data);
}
