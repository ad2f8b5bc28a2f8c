/*
 * Stands in for the phone's SMS network and its JSR-120 implementation (javax.wireless.messaging)
 * behind sms:// URLs. MicroEmulator 2.0.4's javax.microedition.io.Connector opens "sms://..." by
 * loading the class org.microemu.cldc.sms.Connection, which implements
 * org.microemu.microedition.io.ConnectionImplementation; so this class goes on the host's class path
 * (never into the MIDlet's jar).
 *
 * URLs: sms://NUMBER or sms://NUMBER:PORT opens a client connection that sends to that address;
 * sms://:PORT opens a server connection that receives what arrives for PORT.
 *
 * Folders, from system properties (a relative path is taken from the working directory):
 *   sms.outbox  (default target/sms/outbox)  each message sent is written here, one file a message,
 *                                            named <millis>-<nnnn>.sms;
 *   sms.inbox   (default target/sms/inbox)   a file put into <sms.inbox>/<PORT>/ is delivered to the
 *                                            connection opened on sms://:PORT, then deleted. Files are
 *                                            taken in name order; names that begin with '.' or end in
 *                                            ".tmp" are left alone (write under such a name, then
 *                                            rename). The folder is polled every 200 ms.
 *
 * Message file format (outbox and inbox), a header, an empty line, then the payload:
 *   Address: sms://NUMBER[:PORT]
 *   Type: text            (or: binary)
 *
 *   payload: the text in UTF-8 (text), or the bytes as they are (binary)
 * In an inbox file the header is optional: a file that does not begin with an "Address:" or "Type:"
 * line is all payload. A message without a Type line is binary. A text message reaches the MIDlet as a
 * TextMessage, a binary one as a BinaryMessage.
 *
 * receive() blocks until a message has arrived and returns it (it throws InterruptedIOException when
 * the connection is closed meanwhile); a MessageListener set on the connection is told of each arrival
 * (and at once of messages that arrived before it was set).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
    public static final String OUTBOX_PROPERTY = "sms.outbox";

    public static final String INBOX_PROPERTY = "sms.inbox";

    public static final String DEFAULT_OUTBOX = "target/sms/outbox";

    public static final String DEFAULT_INBOX = "target/sms/inbox";

    private static final long POLL_MILLIS = 200;

    private static final String BINARY_MESSAGE = "binary";

    /** Held while a folder is read and its files deleted, so that a file is delivered once. */
    private static final Object INBOX_LOCK = new Object();

    private static int sentCount;

    /** The destination of a client connection ("sms://NUMBER[:PORT]"); null for a server connection. */
    private String address;

    /** The port of a server connection. */
    private String port;

    private boolean closed;

    private final Vector queue = new Vector();

    private MessageListener listener;

    private Thread poller;

    public Connection()
    {
    }

    public static File outboxFolder()
    {
        return new File(System.getProperty(OUTBOX_PROPERTY, DEFAULT_OUTBOX));
    }

    public static File inboxFolder(String port)
    {
        return new File(System.getProperty(INBOX_PROPERTY, DEFAULT_INBOX), port);
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        if (!name.startsWith("sms://"))
            throw new IllegalArgumentException("not an sms URL: " + name);
        String rest = name.substring("sms://".length());
        int colon = rest.indexOf(':');
        String host = colon < 0 ? rest : rest.substring(0, colon);
        String urlPort = colon < 0 ? null : rest.substring(colon + 1);
        if (urlPort != null && !isPort(urlPort))
            throw new IllegalArgumentException("bad port in " + name);
        if (host.length() > 0)
        {
            address = name;
            return this;
        }
        if (urlPort == null)
            throw new IllegalArgumentException("no number and no port in " + name);
        port = urlPort;
        File folder = inboxFolder(port);
        folder.mkdirs();
        poller = new Thread(new Runnable()
        {
            public void run()
            {
                poll();
            }
        }, "sms-inbox-" + port);
        poller.setDaemon(true);
        poller.start();
        return this;
    }

    private static boolean isPort(String s)
    {
        if (s.length() == 0 || s.length() > 5)
            return false;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return false;
        return Integer.parseInt(s) <= 65535;
    }

    public Message newMessage(String type)
    {
        if (TEXT_MESSAGE.equals(type))
            return new Text(address, "");
        if (BINARY_MESSAGE.equals(type))
            return new Binary(address, new byte[0]);
        throw new IllegalArgumentException("message type not supported: " + type);
    }

    public void send(Message msg) throws IOException, InterruptedIOException
    {
        if (msg == null)
            throw new NullPointerException("message is null");
        synchronized (this)
        {
            if (closed)
                throw new IOException("connection closed");
        }
        if (!(msg instanceof Sms))
            throw new IllegalArgumentException("message not made by this connection");
        Sms sms = (Sms) msg;
        if (sms.address == null)
            throw new IllegalArgumentException("message has no destination address");
        File folder = outboxFolder();
        folder.mkdirs();
        String name;
        synchronized (Connection.class)
        {
            sentCount++;
            name = System.currentTimeMillis() + "-" + pad(sentCount) + ".sms";
        }
        File part = new File(folder, "." + name + ".tmp");
        OutputStream out = new FileOutputStream(part);
        try
        {
            out.write(utf8("Address: " + sms.address + "\nType: " + sms.type() + "\n\n"));
            out.write(sms.payload());
        }
        finally
        {
            out.close();
        }
        File file = new File(folder, name);
        if (!part.renameTo(file))
            throw new IOException("cannot write " + file);
        System.out.println("sms: sent to " + sms.address + " -> " + file.getPath());
    }

    private static String pad(int n)
    {
        String s = "000" + n;
        return s.substring(s.length() - 4);
    }

    public Message receive() throws IOException, InterruptedIOException
    {
        if (port == null)
            throw new IOException("receive() on a client connection: " + address);
        synchronized (this)
        {
            if (closed)
                throw new IOException("connection closed");
            while (queue.isEmpty())
            {
                if (closed)
                    throw new InterruptedIOException("connection closed while receiving");
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    throw new InterruptedIOException("interrupted while receiving");
                }
            }
            Message msg = (Message) queue.elementAt(0);
            queue.removeElementAt(0);
            return msg;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException
    {
        int waiting;
        synchronized (this)
        {
            if (closed)
                throw new IOException("connection closed");
            if (port == null)
                throw new IOException("no listener on a client connection: " + address);
            listener = l;
            waiting = queue.size();
        }
        for (int i = 0; l != null && i < waiting; i++)
            l.notifyIncomingMessage(this);
    }

    public void close() throws IOException
    {
        Thread t;
        synchronized (this)
        {
            closed = true;
            listener = null;
            t = poller;
            poller = null;
            notifyAll();
        }
        if (t != null && t != Thread.currentThread())
            t.interrupt();
    }

    /** The server connection's poller: moves each file of its inbox folder into the queue. */
    private void poll()
    {
        File folder = inboxFolder(port);
        while (true)
        {
            int arrived = 0;
            MessageListener l;
            synchronized (INBOX_LOCK)
            {
                String[] names = folder.list();
                if (names == null)
                    names = new String[0];
                Arrays.sort(names);
                for (int i = 0; i < names.length; i++)
                {
                    if (names[i].startsWith(".") || names[i].endsWith(".tmp"))
                        continue;
                    File file = new File(folder, names[i]);
                    if (!file.isFile())
                        continue;
                    synchronized (this)
                    {
                        if (closed)
                            return;
                        byte[] data;
                        try
                        {
                            data = Files.readAllBytes(file.toPath());
                        }
                        catch (IOException e)
                        {
                            continue;
                        }
                        if (!file.delete())
                            continue;
                        queue.addElement(parse(data));
                        arrived++;
                        notifyAll();
                    }
                    System.out.println("sms: delivered " + file.getPath() + " to sms://:" + port);
                }
            }
            synchronized (this)
            {
                if (closed)
                    return;
                l = listener;
            }
            for (int i = 0; l != null && i < arrived; i++)
                l.notifyIncomingMessage(this);
            try
            {
                Thread.sleep(POLL_MILLIS);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /** Reads a message file: an optional header ("Address:", "Type:"), an empty line, the payload. */
    static Sms parse(byte[] data)
    {
        String from = null;
        String type = BINARY_MESSAGE;
        int start = 0;
        if (startsWithHeader(data, 0))
        {
            int pos = 0;
            start = data.length;
            while (pos < data.length)
            {
                int end = pos;
                while (end < data.length && data[end] != '\n')
                    end++;
                String line = latin1(data, pos, end).trim();
                pos = end + 1;
                if (line.length() == 0)
                {
                    start = Math.min(pos, data.length);
                    break;
                }
                int colon = line.indexOf(':');
                String key = colon < 0 ? line : line.substring(0, colon).trim();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (key.equalsIgnoreCase("Address"))
                    from = value;
                else if (key.equalsIgnoreCase("Type"))
                    type = value.toLowerCase();
            }
        }
        byte[] payload = new byte[data.length - start];
        System.arraycopy(data, start, payload, 0, payload.length);
        if (TEXT_MESSAGE.equals(type))
        {
            try
            {
                return new Text(from, new String(payload, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }
        return new Binary(from, payload);
    }

    private static boolean startsWithHeader(byte[] data, int pos)
    {
        return startsWith(data, pos, "address:") || startsWith(data, pos, "type:");
    }

    private static boolean startsWith(byte[] data, int pos, String word)
    {
        if (data.length - pos < word.length())
            return false;
        return latin1(data, pos, pos + word.length()).toLowerCase().equals(word);
    }

    private static String latin1(byte[] data, int from, int to)
    {
        char[] chars = new char[to - from];
        for (int i = from; i < to; i++)
            chars[i - from] = (char) (data[i] & 0xff);
        return new String(chars);
    }

    private static byte[] utf8(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A message of this stand-in: its address and its payload. */
    abstract static class Sms implements Message
    {
        final String address;

        Sms(String address)
        {
            this.address = address;
        }

        abstract String type();

        abstract byte[] payload();
    }

    static final class Text extends Sms implements TextMessage
    {
        private String text;

        Text(String address, String text)
        {
            super(address);
            this.text = text;
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String data)
        {
            text = data;
        }

        String type()
        {
            return TEXT_MESSAGE;
        }

        byte[] payload()
        {
            return text == null ? new byte[0] : utf8(text);
        }
    }

    static final class Binary extends Sms implements BinaryMessage
    {
        private final byte[] data;

        Binary(String address, byte[] data)
        {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData()
        {
            return data;
        }

        String type()
        {
            return BINARY_MESSAGE;
        }

        byte[] payload()
        {
            return data;
        }
    }
}
