/*
 * Walks Joe's 32-message Inbox ten messages per page and checks which messages each page lists and
 * what the gateway was asked. The item with text 121 leads to the older page; the request names
 * the shown page's last message with direction next. The item with text 128 leads to the newer
 * page; that request names the page's first message with direction previous. Both edges are
 * checked: page one has no 128 item, and the last page ends with text 26 instead of a 121 item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import stub.MailData;

/**
 * Paging: the older page is fetched after the page's last message, the newer one before its
 * first; the first page offers no newer page, the last ends with the end-of-list item.
 */
public class ListPagingTest extends GatewayTestBase {

    private void page(String label) {
        // Text 121 sits below the rows, so the focus moves down to it; any other label is sought
        // upward.
        Emulator.focus(label, label.equals(Emulator.string(121)) ? Emulator.DOWN : Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the page fetched", new Emulator.Condition() {
            public boolean holds() {
                // The fetch counts as started once the focus leaves the pressed item; the redrawn
                // list is awaited next.
                return !Emulator.focused().contains(label);
            }
        });
        MailboxRun.waitForList();
    }

    private void assertPage(List<MailData.Mail> inbox, int from, int to) {
        String shown = MailboxRun.shown();
        for (int i = 0; i < inbox.size(); i++) {
            // A message counts as listed when its time (the date from index 11 on), two spaces and
            // its subject's first six characters appear together; every message outside from to
            // to, end excluded, must be absent.
            boolean listed = shown.contains(inbox.get(i).date.substring(11) + "  " + inbox.get(i).subject.substring(0, 6));
            assertEquals(inbox.get(i).subject + " in " + shown, i >= from && i < to, listed);
        }
    }

    @Test
    public void olderAndNewerPagesAroundTheAnchorsWithBothEdges() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();
        List<MailData.Mail> inbox = gw.data.messages(MailboxRun.JOE, "Inbox");
        assertEquals(32, inbox.size());

        assertPage(inbox, 0, 10);
        assertFalse("the first page has no newer page", Emulator.texts().contains(Emulator.string(128)));
        assertTrue(Emulator.texts().contains(Emulator.string(121)));

        int before = gw.requests.size();
        page(Emulator.string(121));
        assertPage(inbox, 10, 20);
        String asked = MailboxRun.last(gw);
        assertTrue(asked.contains("<PropParam name=\"direction\">next</PropParam><PropParam name=\"message\">./MessageView/"
                + inbox.get(9).id + "</PropParam>"));
        assertTrue(Emulator.texts().contains(Emulator.string(128)));

        page(Emulator.string(121));
        page(Emulator.string(121));
        // From page one, three older fetches reach indexes 30 and 31, the last page's only two
        // messages.
        assertPage(inbox, 30, 32);
        assertTrue("the last page ends the list", Emulator.texts().contains(Emulator.string(26)));
        assertFalse(Emulator.texts().contains(Emulator.string(121)));
        assertEquals(3, MailboxRun.count(gw, before, "<PropParam name=\"direction\">next</PropParam>"));

        page(Emulator.string(128));
        assertPage(inbox, 20, 30);
        // On the last page the newer request names message 30, that page's first, with direction
        // previous.
        assertTrue(MailboxRun.last(gw).contains("<PropParam name=\"direction\">previous</PropParam><PropParam name=\"message\">./MessageView/"
                + inbox.get(30).id + "</PropParam>"));
        page(Emulator.string(128));
        page(Emulator.string(128));
        assertPage(inbox, 0, 10);
        assertFalse("back on the first page", Emulator.texts().contains(Emulator.string(128)));
        assertTrue(Emulator.texts().contains(Emulator.string(121)));
    }
}
