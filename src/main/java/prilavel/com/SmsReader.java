/*
 * Waits for one SMS on a port and hands its content to a PassManager. The open method registers
 * this object as the listener on a server connection. The run method then waits until the listener
 * signals an arrival or stopReading is called, receives the message, closes the connection and
 * passes the text on. The arrived and running flags, guarded by the object's lock, let the
 * notification and the waiting thread meet in either order. open must have succeeded before any
 * message can wake run.
 */
package prilavel.com;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsReader extends Thread implements MessageListener {
    private String port = "45678";
    private MessageConnection connection;
    private byte[] payload = null;
    private String text = "";
    private boolean running = true;
    private boolean arrived;
    private boolean binaryMode;
    private byte mode;
    private Object callback;

    public final void setCallback(Object callback, byte mode) {
        this.callback = callback;
        this.mode = 0;
    }

    public final void setBinaryMode(boolean binary) {
        this.binaryMode = binary;
    }

    public final void setPort(String port) {
        this.port = port;
    }

    public final void open() {
        try {
            // An sms address with only a port opens a server connection that receives messages
            // sent to that port; a failure leaves connection unset and is not reported.
            this.connection = (MessageConnection) Connector.open("sms://:" + this.port);
            this.connection.setMessageListener(this);
        } catch (Exception e) {
            return;
        }
    }

    public final void run() {
        synchronized (this) {
            try {
                // The arrived check covers a message signalled before run reached this point, so
                // the thread does not wait for a notify that already happened.
                if (this.running && !this.arrived) this.wait();
            } catch (Exception e) {
                System.out.println("Reader.run(): " + e.toString());
            }
        }

        try {
            String received;
            if (this.running) {
                Message message = this.connection.receive();
                if (this.binaryMode) {
                    this.payload = ((BinaryMessage) message).getPayloadData();
                    // Binary payloads are turned into text with the platform's default encoding.
                    received = new String(this.payload);
                } else {
                    this.text = ((TextMessage) message).getPayloadText();
                    received = this.text;
                }

                // The connection is closed after one message, so each reader handles a single SMS.
                this.connection.close();
                if (this.mode == 0) {
                    PassManager passManager = (PassManager) this.callback;
                    passManager.handleResponse(received);
                }
            }
        } catch (IOException e) {
            System.out.println(" Exception exop : " + e.toString());
        }

    }

    private synchronized void signal() {
        this.arrived = true;
        this.notify();
    }

    public final synchronized void stopReading() {
        this.running = false;
        // The notify wakes run with running false, so it skips receiving and ends.
        this.notify();
        if (this.mode == 0) {
            try {
                this.connection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called by the messaging system on its own thread; arrivals on any other connection are
     * ignored.
     */
    public final void notifyIncomingMessage(MessageConnection conn) {
        if (conn == this.connection) {
            this.signal();
        }

    }
}
