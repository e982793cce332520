package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;

/**
 * The stand-in gateway's new-mail alerts, for development and tests only. When mail comes into
 * the Inbox of an account whose notification setting is not "off", the phone gets the SMS text
 * "OZMAIL CI=id MC=count SE=sender SB=subject" on the loopback socket of its SMS stand-in
 * (org.microemu.cldc.sms.Connection), 127.0.0.1:port, four seconds later, as a notice follows its
 * delivery (after the sender has seen "sent"). The id is the SessionID the account's client last
 * signed in with (no sign-in seen, no alert); the count is 1, or the Inbox's unseen messages
 * for accounts of type 2 and 3, whose client takes it as the new total.
 * Also serves /deliver?to=LOGIN&amp;from=NAME+&lt;ADDRESS&gt;&amp;subject=TEXT&amp;body=TEXT: mail from
 * outside for an account's Inbox.
 */
public final class SmsAlerts {

    /** Loopback port of the phone's SMS stand-in; 0 sends none (Gateway.start), the command line sets 3708. */
    public volatile int port;
    /** The alert texts sent, in order. */
    public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> ids = new HashMap<String, String>();
    private final ScheduledExecutorService out = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "SMS alerts");
        t.setDaemon(true);
        return t;
    });

    /** Notes the id the client uses for an account it signed in to. */
    synchronized void signedIn(MailData.Account a, String sessionId) {
        if (a != null && sessionId.length() > 0) {
            ids.put(a.login, sessionId);
        }
    }

    /** The login of the account the client signed in to with this id, or null. */
    synchronized String loginOf(String sessionId) {
        for (Map.Entry<String, String> e : ids.entrySet()) {
            if (e.getValue().equals(sessionId)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A message m came into the Inbox of account a. */
    void arrived(MailData.Account a, MailData.Mail m) {
        String id;
        synchronized (this) {
            id = ids.get(a.login);
        }
        if (port == 0 || id == null || "off".equals(a.notification)) {
            return;
        }
        int count = 1;
        if ("2".equals(a.type) || "3".equals(a.type)) {
            count = 0;
            for (MailData.Mail x : a.folderOf("inbox").mails) {
                count += x.seen ? 0 : 1;
            }
        }
        final String text = "OZMAIL CI=" + id + " MC=" + count + " SE=" + (m.fromName.length() > 0 ? m.fromName : m.fromAddress)
                + " SB=" + m.subject;
        final int to = port;
        out.schedule(() -> {
            try (Socket s = new Socket("127.0.0.1", to)) {
                s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
                sent.add(text);
                System.out.println("SMS alert to 127.0.0.1:" + to + ": " + text);
            } catch (IOException e) {
                System.err.println("SMS alert not delivered (no phone on 127.0.0.1:" + to + "): " + text);
            }
        }, 4, TimeUnit.SECONDS);
    }

    /** /deliver: the message goes into the Inbox of "to"; answers its id, or 404 for an unknown account. */
    void deliver(MailData data, HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String[] from = MailData.address(q.containsKey("from") ? q.get("from") : "Postmaster <postmaster@example.com>");
        String reply;
        synchronized (data) {
            MailData.Account a = data.account(q.get("to"));
            reply = a == null ? "" : data.deliver(a.login, from[0], from[1], q.containsKey("subject") ? q.get("subject") : "",
                    q.containsKey("body") ? q.get("body") : "");
            if (a != null) {
                arrived(a, a.folderOf("inbox").find(reply));
            }
        }
        byte[] b = (reply.length() == 0 ? "no such account\n" : reply + "\n").getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.length() == 0 ? 404 : 200, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }
}
