package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stub.MailData;

/**
 * Replies as the client parses them: the folder results, a command's own status, a server error
 * in the header, and no server listening at all.
 */
public class ProtocolTest extends GatewayTestBase {

    @Test
    public void resultsAndStatusesOfRepliesReachTheScreens() {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Example Net");
        GatewayRun.signIn("ann", "net123");
        MailboxRun.waitForList();
        Object listener = Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "listener");
        List<String> folders = new ArrayList<String>();
        for (MailData.Folder f : gw.data.account("ann@example.net").folders) {
            Object box = Emulator.call(listener, "find", f.id);
            folders.add(f.id + " " + Emulator.get(box, "unseen") + "/" + Emulator.get(box, "total"));
        }
        assertEquals("[Inbox 2/2, Sent 0/0, Drafts 0/0, Trash 0/0, Spam 0/0]", folders.toString());

        MailData.Account ann = gw.data.account("ann@example.net");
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
    }

    /** What the list screen does to show a folder's first page. */
    private static void listFolder(Object listener, String folder) {
        Object core = Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "core");
        Emulator.call(core, "showFolder", true, 0, Emulator.call(listener, "find", folder), "", "", "", "");
    }
}
