package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.MailData;

/**
 * "Mark as unread" in the message view replaces the seen flag on the gateway, and the list
 * comes back with the notice and the message marked unread.
 */
public class MarkUnreadTest extends GatewayTestBase {

    @Test
    public void markUnreadReplacesTheSeenFlagAndTheListShowsIt() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();
        final MailData.Mail m = gw.data.messages(MailboxRun.JOE, "Inbox").get(7);
        // The message starts seen, so the flag can be seen turning false.
        assertTrue(m.seen);
        assertTrue(Emulator.texts().contains(m.fromName));

        MailboxRun.open(m.subject);
        // Counting starts after the view opened, so only the requests of the command are matched.
        int before = gw.requests.size();
        Emulator.command(Emulator.string(194));
        Emulator.waitForText(Emulator.string(67));
        MailboxRun.waitForState(268);
        assertFalse(m.seen);
        assertEquals(1, MailboxRun.count(gw, before, "<LocURI>./MessageView/" + m.id + "</LocURI></Target><TargetParent><LocURI>./MailboxView/Inbox</LocURI>"
                + "</TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header seen=\"false\"/>"));
        // An unread row has "* " in front of the sender.
        assertTrue(Emulator.texts().contains("* " + m.fromName));
        // The focus comes back to the message's own row.
        assertEquals(MailboxRun.rowOf(m.subject), MailboxRun.focusedRow());
    }
}
