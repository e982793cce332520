package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.MailData;

/**
 * A send the gateway refuses: the original of a reply is gone from the server (404), so the
 * program says the message could not be sent (s101), nothing is delivered, and OK goes back to the
 * composer with what was typed.
 */
public class SendRefusedTest extends GatewayTestBase {

    @Test
    public void aReplyToAMessageGoneFromTheServerIsNotSent() {
        gw = GatewayRun.signInJoe();
        MailboxRun.open("Tickets");
        ComposeRun.compose(168, 261);
        ComposeRun.fill(ComposeRun.BODY, "Two, please.");
        // gw.data's lock is held while the original is removed, so the gateway never answers from
        // a half-changed folder.
        synchronized (gw.data) {
            MailData.Folder inbox = gw.data.account(ComposeRun.JOE).folder("Inbox");
            for (MailData.Mail m : gw.data.messages(ComposeRun.JOE, "Inbox")) {
                if (m.subject.equals("Tickets")) {
                    inbox.mails.remove(m);
                }
            }
        }
        // The total mail count before Send shows afterwards that nothing was delivered.
        int before = ComposeRun.mailCount(gw);
        Emulator.command(Emulator.string(158));
        Emulator.waitForText(Emulator.string(101));                         // could not be sent
        // The Put was still sent. The refusal is the gateway's answer to it.
        assertTrue(ComposeRun.lastPut(gw).contains("<LocName>Reply</LocName>"));
        assertEquals(before, ComposeRun.mailCount(gw));
        Emulator.key(Emulator.SOFT_LEFT);                                  // OK: the composer, as it was
        Emulator.waitForText("Two, please.");
        // 261 is the state the reply composer was opened with.
        assertEquals(261, Emulator.state());
    }
}
