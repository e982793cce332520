/*
 * Delivers to Joe's Inbox a message holding one e-mail address and one web link, opens it, and
 * follows each link in turn. Firing on the address reaches state 259, with MailController's
 * pendingArgs holding event 4097 and the address. The test then returns to the message view and
 * fires on the web link. It answers the prompt with command 186 and checks that the program has
 * ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In a message body an e-mail address is a link that opens the composer addressed to it
 * (event 4097); any other link asks first, then goes to the host's platformRequest and the
 * program ends.
 */
public class FollowLinkTest extends GatewayTestBase {

    /**
     * MailboxRun.open finds the row by subject in the list it reads, so the message list must be
     * on screen when this is called.
     */
    private void openLinksMessage() {
        MailboxRun.open("Links inside");
    }

    @Test
    public void mailLinkComposesWebLinkAsksThenLeaves() {
        gw = GatewayRun.gateway();
        // The message is delivered before signing in, so the Inbox's first fetch already lists it
        // among the newest.
        gw.data.deliver(MailboxRun.JOE, "Web Team", "web@example.org", "Links inside",
                "Write to <help@example.org> or visit http://www.example.org/page today.\r\nBye.\r\n");
        MailboxRun.signInToInbox();

        openLinksMessage();
        Emulator.focus("help@example.org", Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        MailboxRun.waitForState(259);
        Emulator.waitForText("help@example.org");
        Object[] event = (Object[]) Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "pendingArgs");
        assertEquals((short) 4097, event[0]);
        assertEquals("help@example.org", event[1]);

        // Leaving may first ask with text 54, which command 193 answers. Afterwards either the
        // view is back directly (state 264) or the list is shown, and then the message is opened
        // again.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.pause(500);
        if (Emulator.texts().contains(Emulator.string(54))) {
            Emulator.command(Emulator.string(193));
        }
        if (Emulator.state() != 264) {
            MailboxRun.waitForList();
            openLinksMessage();
        }
        MailboxRun.waitForView();

        Emulator.focus("http://www.example.org/page", Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForText(Emulator.string(11));
        assertTrue(Emulator.programRunning());
        Emulator.command(Emulator.string(186));
        Emulator.waitForEnd();
        assertFalse(Emulator.programRunning());
    }
}
