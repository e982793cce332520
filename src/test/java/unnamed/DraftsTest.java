package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Save draft from a composer keeps the message on the phone and shows the drafts; a draft
 * outlives a restart, is opened again (event 4101) as the kind of message it was, edited and sent,
 * and then goes away; Delete removes one. At most 10 drafts: an 11th new one is refused, while
 * an open draft can still be saved; an empty message is not saved.
 */
public class DraftsTest extends GatewayTestBase {

    private static void save() {
        Emulator.command(Emulator.string(157));
        MailboxRun.waitForList();
        // Saving shows the drafts mailbox, not the list the composer came from.
        Emulator.waitForText(Emulator.string(228));
    }

    private static void openDraft(String subject) {
        MailboxRun.select(subject);
        Emulator.key(Emulator.FIRE);
        MailboxRun.waitForState(272);
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
    }

    @Test
    public void savedDraftsAreReopenedSentAndDeleted() {
        gw = GatewayRun.signInJoe();
        ComposeRun.compose(159, 259);
        ComposeRun.fill(ComposeRun.TO, "dave@test.example");
        ComposeRun.fill(ComposeRun.SUBJECT, "Later");
        save();
        Emulator.waitForText("Later");
        ComposeRun.folder(Emulator.string(19));                             // back to the Inbox
        MailboxRun.open("Tickets");
        ComposeRun.compose(168, 261);
        ComposeRun.fill(ComposeRun.BODY, "Two");
        save();
        // Drafts are listed in the order they were saved.
        assertEquals(Arrays.asList("Later", "Re: Tickets"), ComposeRun.drafts());
        // Saving a draft sends nothing to the gateway.
        assertEquals(0, ComposeRun.puts(gw));

        // The restart proves the drafts live in the record stores, not in memory.
        ComposeRun.restartAndOpenJoe();
        ComposeRun.folder(Emulator.string(228));
        Emulator.waitForText("Re: Tickets");
        openDraft("Re: Tickets");
        assertEquals("ann@example.net,", ComposeRun.text(ComposeRun.TO));   // a draft's lists end in a separator
        assertEquals("Two", ComposeRun.text(ComposeRun.BODY));
        ComposeRun.fill(ComposeRun.BODY, "Two, please.");
        ComposeRun.send(268);
        MailboxRun.waitForList();
        String put = ComposeRun.lastPut(gw);
        // A reopened draft keeps its kind: the reply still goes out as a Reply.
        assertTrue("still a reply to the original", put.contains("<LocName>Reply</LocName>"));
        assertEquals("Re: Tickets", ComposeRun.newest(gw, "ann@example.net", "Inbox").subject);
        assertEquals("Two, please.\n\n" + Emulator.string(63), ComposeRun.newest(gw, "ann@example.net", "Inbox").body);
        // The sent draft is removed in the program's own time, so it is waited for.
        Emulator.waitFor("the sent draft gone", () -> ComposeRun.drafts().equals(Arrays.asList("Later")));

        MailboxRun.select("Later");
        Emulator.command(Emulator.string(148));                              // Delete
        Emulator.waitForText(Emulator.string(27));                          // No messages
        assertEquals(Collections.emptyList(), ComposeRun.drafts());
        ComposeRun.restartAndOpenJoe();
        ComposeRun.folder(Emulator.string(228));
        Emulator.waitForText(Emulator.string(27));
        // Only the one send reached the gateway; deleting a draft sends nothing.
        assertEquals(1, ComposeRun.puts(gw));
    }

    @Test
    public void atMostTenDraftsAndNoEmptyOne() {
        gw = GatewayRun.signInJoe();
        ComposeRun.compose(159, 259);
        // Saving an empty message is refused with a notice.
        Emulator.command(Emulator.string(157));
        Emulator.waitForText(Emulator.string(106));                         // There is nothing to save
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        for (int i = 1; i <= 10; i++) {
            ComposeRun.fill(ComposeRun.SUBJECT, "Draft " + i);
            save();
            // Each saved draft leaves the composer, so a new one is opened for the next.
            ComposeRun.compose(159, 259);
        }
        assertEquals(10, ComposeRun.drafts().size());
        ComposeRun.fill(ComposeRun.SUBJECT, "Draft 11");
        Emulator.command(Emulator.string(157));
        Emulator.waitForText(Emulator.string(88));                          // The drafts folder is full
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        // The refused eleventh draft keeps its text in the composer.
        assertEquals("Draft 11", ComposeRun.text(ComposeRun.SUBJECT));
        assertEquals(10, ComposeRun.drafts().size());

        Emulator.key(Emulator.SOFT_RIGHT);                                  // Back, discarding it
        Emulator.waitForText(Emulator.string(54));
        Emulator.command(Emulator.string(193));
        MailboxRun.waitForList();
        // An open draft can still be saved while ten are kept: the count stays 10.
        openDraft("Draft 4");
        ComposeRun.fill(ComposeRun.SUBJECT, "Draft 4 again");
        save();
        assertEquals(10, ComposeRun.drafts().size());
        assertTrue(ComposeRun.drafts().contains("Draft 4 again"));
    }
}
