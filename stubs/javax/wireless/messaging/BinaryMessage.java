/*
 * Stands in for javax.wireless.messaging.BinaryMessage of JSR-120 (Wireless Messaging API), which no
 * registry serves. Only the members the MIDlet calls.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
    byte[] getPayloadData();
}
