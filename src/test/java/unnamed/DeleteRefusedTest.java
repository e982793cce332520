package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.MailData;

/**
 * A refused delete: the gateway no longer has the message (404 on the Delete); the program says the
 * message could not be deleted, and OK returns to the message, still listed.
 */
public class DeleteRefusedTest extends GatewayTestBase {

    @Test
    public void refusedDeleteLeavesTheMessage() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();
        final MailData.Mail m = gw.data.messages(MailboxRun.JOE, "Inbox").get(1);
        MailboxRun.open(m.subject);
        // Removed from the gateway after the message is shown, so the program still lists it but
        // the Delete is refused.
        synchronized (gw.data) {
            gw.data.account(MailboxRun.JOE).folder("Inbox").mails.remove(m);
        }
        Emulator.command(Emulator.string(190));
        Emulator.waitForText(Emulator.string(52));
        Emulator.command(Emulator.string(193));
        Emulator.waitFor("the refusal", () -> MailboxRun.flat().contains(Emulator.string(97)));
        assertTrue(MailboxRun.last(gw).contains("<LocURI>./MessageView/" + m.id + "</LocURI><LocName>Delete</LocName>"));
        // A refused delete puts nothing in Trash.
        assertTrue(!gw.data.messages(MailboxRun.JOE, "Trash").contains(m));

        Emulator.command(Emulator.string(186));
        MailboxRun.waitForView();
        // Only the body's first line, up to the carriage return, is looked for in the view.
        assertTrue(MailboxRun.shown().contains(m.body.substring(0, m.body.indexOf('\r'))));
        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();
        assertTrue(MailboxRun.shown().contains(m.subject));
    }
}
