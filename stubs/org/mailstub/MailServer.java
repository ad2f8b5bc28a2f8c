/*
 * Stands in for the mail script that SendCanvas posts a passage to (eml_text.php for right-to-left
 * books, emlLTR_text.php otherwise). The MIDlet finds it through the JAD/manifest property
 * MBook-Mail-Server, the folder URL the two script names are appended to.
 *
 *   java -cp target/MBook-stubs.jar org.mailstub.MailServer [PORT [OUTBOX]]
 *
 * listens on 127.0.0.1:PORT (default 8025) and takes POST /<anything>/eml_text.php or
 * /<anything>/emlLTR_text.php with multipart/form-data: the text fields s and t (the two addresses)
 * and the file field upload_field (the passage as the MIDlet's glyph codes). Each message is written
 * to OUTBOX (default: system property mail.outbox, else target/mail/outbox), one file a message named
 * <millis>-<nnnn>.eml: the header lines "Script: <name>", "s: <value>", "t: <value>", an empty line,
 * then the passage bytes as received. The answer is "#" (sent) when both addresses hold '@' and the
 * passage came; otherwise "*" (not sent), and nothing is written.
 */
package org.mailstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class MailServer implements HttpHandler
{
    public static final int DEFAULT_PORT = 8025;

    private final File outbox;

    private int count;

    private MailServer(File outbox)
    {
        this.outbox = outbox;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File outbox = args.length > 1 ? new File(args[1]) : outboxFolder();
        start(port, outbox);
        System.out.println("mail: listening on http://127.0.0.1:" + port + "/app/, outbox " + outbox.getPath());
    }

    public static File outboxFolder()
    {
        return new File(System.getProperty("mail.outbox", "target/mail/outbox"));
    }

    /** Starts the server on loopback; stop it with stop(0). */
    public static HttpServer start(int port, File outbox) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new MailServer(outbox));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            String script = path.substring(path.lastIndexOf('/') + 1);
            if (!"POST".equals(exchange.getRequestMethod())
                    || !script.equals("eml_text.php") && !script.equals("emlLTR_text.php"))
            {
                answer(exchange, 404, "not found");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            Map<String, byte[]> form = at < 0 ? new HashMap<String, byte[]>()
                    : parse(readAll(exchange.getRequestBody()), type.substring(at + "boundary=".length()).trim());
            String s = text(form.get("s"));
            String t = text(form.get("t"));
            byte[] passage = form.get("upload_field");
            if (s.indexOf('@') < 0 || t.indexOf('@') < 0 || passage == null)
            {
                answer(exchange, 200, "*");
                return;
            }
            write(script, s, t, passage);
            answer(exchange, 200, "#");
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            answer(exchange, 500, "*");
        }
    }

    private synchronized void write(String script, String s, String t, byte[] passage) throws IOException
    {
        outbox.mkdirs();
        count++;
        String n = "000" + count;
        File file = new File(outbox, System.currentTimeMillis() + "-" + n.substring(n.length() - 4) + ".eml");
        File part = new File(outbox, "." + file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(part);
        try
        {
            out.write(("Script: " + script + "\ns: " + s + "\nt: " + t + "\n\n").getBytes("UTF-8"));
            out.write(passage);
        }
        finally
        {
            out.close();
        }
        if (!part.renameTo(file))
            throw new IOException("cannot write " + file);
        System.out.println("mail: " + s + " -> " + t + " -> " + file.getPath());
    }

    /** The parts of a multipart/form-data body by field name, each part's content as sent. */
    static Map<String, byte[]> parse(byte[] body, String boundary)
    {
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
            boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delimiter = latin1("--" + boundary);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0)
        {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int headersEnd = indexOf(body, latin1("\r\n\r\n"), start);
            int next = indexOf(body, latin1("\r\n--" + boundary), start);
            if (headersEnd < 0 || next < 0 || headersEnd > next)
                break;
            String headers = new String(body, start, headersEnd - start, java.nio.charset.StandardCharsets.ISO_8859_1);
            String name = nameOf(headers);
            if (name != null)
            {
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                form.put(name, content);
            }
            pos = next + 2;
        }
        return form;
    }

    private static String nameOf(String headers)
    {
        int at = headers.indexOf("name=\"");
        if (at < 0)
            return null;
        int end = headers.indexOf('"', at + 6);
        return end < 0 ? null : headers.substring(at + 6, end);
    }

    private static int indexOf(byte[] data, byte[] what, int from)
    {
        for (int i = from; i <= data.length - what.length; i++)
        {
            int j = 0;
            while (j < what.length && data[i + j] == what[j])
                j++;
            if (j == what.length)
                return i;
        }
        return -1;
    }

    private static byte[] latin1(String s)
    {
        return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static String text(byte[] value)
    {
        return value == null ? "" : new String(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            all.write(buffer, 0, n);
        return all.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = latin1(body);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
