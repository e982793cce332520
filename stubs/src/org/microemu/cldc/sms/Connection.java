package org.microemu.cldc.sms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * A STAND-IN for the phone's SMS port, for development and tests only. MicroEmulator opens
 * "sms://" connections through this class name, which microemu-jsr-120 fills with a class that
 * does nothing; this one must come before that jar on the emulator's class path. A server
 * connection "sms://:PORT" receives text messages on a loopback socket, 127.0.0.1:PORT (or the
 * port in the system property sms.loopback.port when set): each socket connection carries one
 * message, its UTF-8 text up to the end of the stream, e.g.
 * <pre>printf 'OZMAIL CI=1a2b MC=1 SE=Ann SB=Hello' &gt; /dev/tcp/127.0.0.1/3708</pre>
 * Sending is not offered.
 */
public class Connection implements MessageConnection, ConnectionImplementation, Runnable {

    private final LinkedList<Message> queue = new LinkedList<Message>();
    private ServerSocket server;
    private MessageListener listener;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        String rest = name.substring(name.indexOf("://") + 3);
        int colon = rest.lastIndexOf(':');
        if (colon != 0) {
            throw new IOException("the SMS stand-in only receives (sms://:PORT): " + name);
        }
        String port = System.getProperty("sms.loopback.port", rest.substring(1));
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(port.trim())));
        Thread t = new Thread(this, "SMS stand-in " + port);
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Takes one message per socket connection until the connection is closed. */
    public void run() {
        while (true) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                for (int n; (n = in.read(buf)) > 0;) {
                    text.write(buf, 0, n);
                }
                MessageListener l;
                synchronized (this) {
                    queue.add(new Text("sms://" + s.getInetAddress().getHostAddress(), new String(text.toByteArray(), StandardCharsets.UTF_8)));
                    notifyAll();
                    l = listener;
                }
                if (l != null) {
                    l.notifyIncomingMessage(this);
                }
            } catch (IOException e) {
                if (server.isClosed()) {
                    return;
                }
            }
        }
    }

    public synchronized Message receive() throws IOException {
        while (queue.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        if (closed) {
            throw new InterruptedIOException("connection closed");
        }
        return queue.removeFirst();
    }

    public synchronized void setMessageListener(MessageListener l) throws IOException {
        listener = l;
    }

    public synchronized void close() throws IOException {
        closed = true;
        notifyAll();
        if (server != null) {
            server.close();
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("the SMS stand-in has text messages only");
        }
        return new Text(address, null);
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void send(Message msg) throws IOException {
        throw new IOException("the SMS stand-in does not send");
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time = new Date();

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
