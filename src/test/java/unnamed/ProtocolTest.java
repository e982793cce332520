/*
 * Checks how replies from the gateway reach the client's state and screens, reaching into client
 * objects by reflection through Emulator. The first test reads folder counts from the session
 * listener, then queues two folders at once under the session's commands lock. It then provokes
 * four failures in turn: a 404 from a folder removed on the gateway, a 503 through gw.failNext, a
 * stopped gateway, and a bare HTTP server answering 202 on the gateway's port. Each failure is
 * followed by dismissing its dialog with the left soft key. The second test calls
 * ConnectionManager.readFully directly with a length of -1. listFolder is the shared step that
 * asks the controller's core to show a folder's first page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stub.MailData;

/**
 * Replies as the client parses them: the folder results, a command's own status, a server error
 * in the header, and no server listening at all.
 */
public class ProtocolTest extends GatewayTestBase {

    @Test
    public void resultsAndStatusesOfRepliesReachTheScreens() throws Exception {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Example Net");
        GatewayRun.signIn("ann", "net123");
        MailboxRun.waitForList();
        // The listener belongs to the static session; its find maps a folder id to the object
        // holding that folder's unseen and total counts.
        Object listener = Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "listener");
        List<String> folders = new ArrayList<String>();
        for (MailData.Folder f : gw.data.account("ann@example.net").folders) {
            Object box = Emulator.call(listener, "find", f.id);
            folders.add(f.id + " " + Emulator.get(box, "unseen") + "/" + Emulator.get(box, "total"));
        }
        // The order follows the gateway's folder list, each entry as unseen/total.
        assertEquals("[Inbox 2/2, Sent 0/0, Drafts 0/0, Trash 0/0, Spam 0/0]", folders.toString());

        final Object session = Emulator.get(Emulator.cls("MailSession"), "session");
        // Both folders are set while the session's commandsLock is held, so the session sees them
        // queued together.
        synchronized (Emulator.get(session, "commandsLock")) {     // two folders' read messages queued at once
            Emulator.call(session, "setPendingFolder", Emulator.call(listener, "find", "Sent"), new Vector<String>());
            Emulator.call(session, "setPendingFolder", Emulator.call(listener, "find", "Trash"), new Vector<String>());
        }
        // Polls until folderList holds both folders in the order they were queued.
        Emulator.waitFor("both folders saved", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.get(session, "folderList").toString().equals("[Sent, Trash]");
            }
        });

        MailData.Account ann = gw.data.account("ann@example.net");
        // Spam is removed only on the gateway, so the client still lists it and asks for it.
        ann.folders.remove(ann.folder("Spam"));
        listFolder(listener, "Spam");                   // the Get's own status: 404
        Emulator.waitForText(Emulator.string(95).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);

        gw.failNext = 503;                              // the reply's header status
        listFolder(listener, "Inbox");
        Emulator.waitForText(Emulator.string(94).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);

        gw.stop();                                      // nobody listening
        listFolder(listener, "Inbox");
        Emulator.waitForText(Emulator.string(87).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);

        final AtomicInteger requests = new AtomicInteger();   // an HTTP status other than 200: no reply, reported once
        // Binds the port taken from the mail.gateway.url system property, which the stopped
        // gateway has freed.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1",
                URI.create(System.getProperty("mail.gateway.url")).getPort()), 0);
        other.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.incrementAndGet();
                // A length of -1 sends the 202 status with no body.
                ex.sendResponseHeaders(202, -1);
                ex.close();
            }
        });
        other.start();
        try {
            listFolder(listener, "Inbox");
            Emulator.waitForText(Emulator.string(87).substring(0, 12));
            // Exactly one request arrived, so the client did not retry after the bad status.
            assertEquals(1, requests.get());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            other.stop(0);
        }
    }

    @Test
    public void aReplyOfUnknownLengthIsReadToItsEnd() {
        // The two streams are read one after the other, so a single read may return only
        // "<SyncML>"; with a length of -1, readFully must keep reading until the end of the input.
        InputStream packets = new SequenceInputStream(new ByteArrayInputStream("<SyncML>".getBytes()),
                new ByteArrayInputStream("</SyncML>".getBytes()));
        assertEquals("<SyncML></SyncML>", new String((byte[]) Emulator.call(ConnectionManager.class, "readFully", packets, -1)));
        // An empty stream gives a zero-length array rather than null.
        assertEquals(0, ((byte[]) Emulator.call(ConnectionManager.class, "readFully", new ByteArrayInputStream(new byte[0]), -1)).length);
    }

    /** What the list screen does to show a folder's first page. */
    private static void listFolder(Object listener, String folder) {
        // The core is reached through the controller's static instance; showFolder gets the same
        // arguments for every folder, only the folder object changes.
        Object core = Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "core");
        Emulator.call(core, "showFolder", true, 0, Emulator.call(listener, "find", folder), "", "", "", "");
    }
}
