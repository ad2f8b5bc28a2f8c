/*
 * Stands in for javax.wireless.messaging.Message of JSR-120 (Wireless Messaging API), which no
 * registry serves. Only the members the MIDlet calls; the MIDlet uses Message as a type only.
 */
package javax.wireless.messaging;

public interface Message
{
}
