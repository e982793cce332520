/*
 * Deletes two of Joe's Inbox messages from the message view. For the first, the question appears,
 * the test ticks string 48 and confirms, and setting 2 goes from 0 to 1. For the second, the
 * delete goes through without a question. assertMovedToTrash checks the gateway's folders and the
 * shown list. It also checks that the last batch holds a Delete for the message id, followed by
 * the Inbox page target.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.MailData;

/**
 * Delete in the message view asks first, with "don't ask again" (setting 2); Yes sends the
 * Delete with the list's page fetched again in the same exchange; the message leaves the list and
 * lands in the gateway's Trash. With the box checked, the next delete does not ask.
 */
public class DeleteMessageTest extends GatewayTestBase {

    /**
     * The Inbox target must come after the Delete closes, so the refetched page reflects the
     * deletion. If the target is missing, indexOf returns -1 and the check fails.
     */
    private void assertMovedToTrash(MailData.Mail m) {
        assertTrue(gw.data.messages(MailboxRun.JOE, "Trash").contains(m));
        assertFalse(gw.data.messages(MailboxRun.JOE, "Inbox").contains(m));
        assertFalse(MailboxRun.shown().contains(m.subject));
        String batch = MailboxRun.last(gw);
        assertTrue(batch.contains("<Delete><CmdID>"));
        assertTrue(batch.contains("<LocURI>./MessageView/" + m.id + "</LocURI><LocName>Delete</LocName>"));
        assertTrue(batch.indexOf("<LocURI>./MailboxView/Inbox?Inbox</LocURI></Target>") > batch.indexOf("</Delete>"));
    }

    @Test
    public void deleteAsksOnceThenMovesToTrash() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();
        // Both messages are taken before any delete, so indexes 2 and 4 refer to the Inbox as
        // first listed.
        MailData.Mail first = gw.data.messages(MailboxRun.JOE, "Inbox").get(2);
        MailData.Mail second = gw.data.messages(MailboxRun.JOE, "Inbox").get(4);

        MailboxRun.open(first.subject);
        Emulator.command(Emulator.string(190));
        Emulator.waitForText(Emulator.string(52));
        assertTrue(Emulator.texts().contains(Emulator.string(48)));
        // Setting 2 is still 0 before the box is ticked.
        assertEquals(0, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 2));
        Emulator.focus(Emulator.string(48), Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.command(Emulator.string(193));
        // Waits on the gateway's Trash first, then on the list, since the list is only redrawn
        // after the exchange returns.
        Emulator.waitFor("the message deleted", () -> gw.data.messages(MailboxRun.JOE, "Trash").contains(first));
        MailboxRun.waitForList();
        Emulator.waitFor("the list without it", () -> !MailboxRun.shown().contains(first.subject));
        assertMovedToTrash(first);
        // The fetched-again page must now include the Inbox message at index 9, matched by the
        // first six characters of its subject.
        assertTrue(MailboxRun.shown().contains(gw.data.messages(MailboxRun.JOE, "Inbox").get(9).subject.substring(0, 6)));
        assertEquals(1, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 2));

        MailboxRun.open(second.subject);
        Emulator.command(Emulator.string(190));
        // With setting 2 at 1, this wait passes with no question shown and no confirm command
        // given.
        Emulator.waitFor("the message deleted without asking", () -> gw.data.messages(MailboxRun.JOE, "Trash").contains(second));
        MailboxRun.waitForList();
        Emulator.waitFor("the list without it", () -> !MailboxRun.shown().contains(second.subject));
        assertMovedToTrash(second);
    }
}
