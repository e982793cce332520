/*
 * Checks Joe's Inbox list after sign-in against the gateway's data. The first test compares the
 * ten rows with the gateway's ten newest messages, moves the focus and refreshes after a new
 * delivery. It then switches to Sent, to the empty Spam and back to the Inbox without a new fetch.
 * The second test compares the answered and flagged flags held for each listed id. The third marks
 * the current mailbox unavailable, sends a list event and waits for text 55.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import stub.MailData;

/**
 * After sign-in the Inbox's first page is listed with its marks; the focus moves through it,
 * Refresh fetches it again, and Folders switches to another mailbox of the login's folder list,
 * an empty one shown as the program handles the gateway's 204.
 */
public class MessageListTest extends GatewayTestBase {

    @Test
    public void inboxListedWithMarksThenRefreshAndFolderSwitch() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();

        List<MailData.Mail> inbox = gw.data.messages(MailboxRun.JOE, "Inbox");
        List<String> shown = Emulator.texts();
        assertTrue(shown.contains(Emulator.string(19)));
        for (int i = 0; i < 10; i++) {
            MailData.Mail m = inbox.get(i);
            // The sender row starts with "* " for an unseen message and then "[+] " when it has
            // attachments, so an unseen message with a file shows "* [+] " before the name.
            String marks = (m.seen ? "" : "* ") + (m.attachments.isEmpty() ? "" : "[+] ");
            assertTrue(marks + m.fromName, shown.contains(marks + m.fromName));
            // The gateway's date, laid out as YYYY-MM-DD with the time from index 11, must appear
            // as DD/MM/YYYY, then the time, two spaces and the subject's first six characters.
            String date = m.date.substring(8, 10) + "/" + m.date.substring(5, 7) + "/" + m.date.substring(0, 4) + " " + m.date.substring(11);
            assertTrue(m.subject, MailboxRun.shown().contains(date + "  " + m.subject.substring(0, 6)));
        }
        // The first page holds ten messages, so the eleventh newest must not be listed.
        assertFalse(MailboxRun.shown().contains(inbox.get(10).subject));

        // The focus starts on row 0 and moves one row per key, in either direction.
        assertEquals(0, MailboxRun.focusedRow());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, MailboxRun.focusedRow());
        Emulator.key(Emulator.UP);
        assertEquals(1, MailboxRun.focusedRow());

        int before = gw.requests.size();
        gw.data.deliver(MailboxRun.JOE, "Nina New", "nina@example.org", "Just arrived", "Hello.\r\n");
        Emulator.command(Emulator.string(24));
        MailboxRun.waitForList();
        Emulator.waitForText("Just arrived");
        assertTrue(Emulator.texts().contains("* Nina New"));
        // Refresh sends exactly one request for the Inbox view, and the new message is listed with
        // its unseen mark.
        assertEquals(1, MailboxRun.count(gw, before, "<LocURI>./MailboxView/Inbox?Inbox</LocURI></Target>"));

        Emulator.command(Emulator.string(25));
        Emulator.waitForText(Emulator.string(25));
        for (String folder : new String[] {"Inbox", "Sent", "Drafts", "Trash", "Spam"}) {
            assertTrue(folder, Emulator.texts().contains(folder));
        }
        Emulator.focus("Sent", Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForText("Slides for");
        MailboxRun.waitForList();
        assertTrue(Emulator.texts().contains(Emulator.string(21)));
        assertTrue(Emulator.texts().contains(Emulator.string(26)));

        before = gw.requests.size();
        Emulator.command(Emulator.string(25));
        Emulator.waitForText(Emulator.string(25));
        Emulator.focus("Spam", Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForText(Emulator.string(27));
        MailboxRun.waitForList();
        assertTrue(Emulator.texts().contains(Emulator.string(20)));
        // Spam is fetched once, and its empty result still leads to a drawn list showing text 20.
        assertEquals(1, MailboxRun.count(gw, before, "./MailboxView/Spam"));

        Emulator.command(Emulator.string(25));
        Emulator.waitForText(Emulator.string(25));
        Emulator.focus("Inbox", Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForText("Just arrived");
        // The only mailbox request since before is Spam's, so returning to the Inbox reuses its
        // last fetch and still shows the delivered message.
        assertEquals("the Inbox is shown as fetched before", 1, MailboxRun.count(gw, before, "./MailboxView/"));
    }

    @Test
    public void everyFlagOfAListedMessageIsKept() {
        gw = GatewayRun.signInJoe();
        // The flags are looked up at the position of each message's id among the held ids, since
        // the list's order need not match the gateway's.
        Object list = Emulator.get(Emulator.call(Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "listener"), "current"),
                "messages");
        List<String> ids = GatewayRun.listedIds();
        for (MailData.Mail m : gw.data.messages(MailboxRun.JOE, "Inbox").subList(0, 10)) {
            assertEquals(m.subject, m.answered, ((boolean[]) Emulator.get(list, "answered"))[ids.indexOf(m.id)]);
            assertEquals(m.subject, m.flagged, ((boolean[]) Emulator.get(list, "flagged"))[ids.indexOf(m.id)]);
        }
    }

    @Test
    public void anUnreadableMailboxOpenedFromHomeIsNamed() throws Exception {
        gw = GatewayRun.signInJoe();
        AccountRun.home();
        Object inbox = Emulator.call(Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "listener"), "current");
        // The public field available is set to false on the current mailbox, so the list event
        // below meets a mailbox marked unreadable.
        inbox.getClass().getField("available").setBoolean(inbox, false);
        // The list event is handed straight to the controller's handleEvent instead of being
        // reached by a key.
        Emulator.call(Emulator.get(Emulator.cls("MailController"), "instance"), "handleEvent",
                Emulator.call(Emulator.cls("AppRouter"), "listEvent", (Object) null));
        // Only text 55 with its %U placeholder removed is matched, so the wait holds whatever the
        // program puts in its place.
        Emulator.waitForText(Emulator.string(55).replace("%U", ""));
    }
}
