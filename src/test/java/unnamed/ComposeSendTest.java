package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stub.MailData;

/**
 * A new message written from the message list, with Cc and Bcc shown by their command, the
 * signature appended and a copy to the sender, is sent as a "Send" Put; the gateway delivers it
 * to each recipient it holds and keeps a copy in Joe's Sent folder; the list comes back. One
 * written from a mail link in a message goes to that address, and the message comes back.
 */
public class ComposeSendTest extends GatewayTestBase {

    @Test
    public void newMessageGoesToEachRecipientAndIntoSent() {
        gw = GatewayRun.signInJoe();
        ComposeRun.compose(159, 259);
        // Cc and Bcc stay hidden until the Add Cc/Bcc command.
        assertFalse(Emulator.texts().contains(Emulator.string(ComposeRun.CC)));
        Emulator.command(Emulator.string(152));                           // Add Cc/Bcc
        ComposeRun.fill(ComposeRun.TO, "ann@example.net");
        ComposeRun.fill(ComposeRun.CC, "dave@test.example");
        ComposeRun.fill(ComposeRun.BCC, "carol@example.org");
        // The ampersand is escaped as &amp; in the Put but arrives as a plain character in the
        // stored subject.
        ComposeRun.fill(ComposeRun.SUBJECT, "Plans & times");
        ComposeRun.fill(ComposeRun.BODY, "See you at noon.");
        assertTrue("the signature is appended by default", ComposeRun.ticked(ComposeRun.SIGNATURE));
        // The copy to the sender goes out as one more Bcc recipient.
        ComposeRun.tick(ComposeRun.COPY, true);
        ComposeRun.send(268);
        MailboxRun.waitForList();

        String put = ComposeRun.lastPut(gw);
        assertTrue(put.contains("<LocName>Send</LocName>"));
        assertTrue(put.contains("<Subject>Plans &amp; times</Subject>"));
        assertTrue(put.contains("<To><Recipient address=\"ann@example.net\">"));
        assertTrue(put.contains("<Cc><Recipient address=\"dave@test.example\"/></Cc>"));
        // The sender's own address comes last, after the typed Bcc.
        assertTrue(put.contains("<Bcc><Recipient address=\"carol@example.org\"/><Recipient address=\"joe@example.com\"/></Bcc>"));
        // The signature follows the typed body after one blank line.
        String body = "See you at noon.\n\n" + Emulator.string(63);
        // The sender's copy lands in the sender's own Inbox, unread like the others.
        for (String login : Arrays.asList("ann@example.net", "dave@test.example", "carol@example.org", ComposeRun.JOE)) {
            MailData.Mail m = ComposeRun.newest(gw, login, "Inbox");
            assertEquals(login, "Plans & times", m.subject);
            assertEquals(body, m.body);
            assertFalse(m.seen);
        }
        MailData.Mail sent = ComposeRun.newest(gw, ComposeRun.JOE, "Sent");
        assertEquals("Plans & times", sent.subject);
        // The Sent copy lists only the To recipients; Cc and Bcc are not in it.
        assertEquals(Arrays.asList("ann@example.net"), ComposeRun.addresses(sent.to));
        // Every recipient is held by the gateway, so nothing is left waiting to go out.
        assertTrue(gw.data.outbound.isEmpty());

        MailboxRun.open("Tickets");                                          // from a mail link: the sender
        Emulator.focus("ann@example.net", Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // A mail link opens the same composer state as a new message, with To already filled in.
        MailboxRun.waitForState(259);
        assertEquals("ann@example.net", ComposeRun.text(ComposeRun.TO));
        ComposeRun.fill(ComposeRun.SUBJECT, "About the tickets");
        // Sending from a message returns to its view, not to the list.
        ComposeRun.send(264);
        assertTrue(ComposeRun.lastPut(gw).contains("<LocName>Send</LocName>"));
        assertEquals("About the tickets", ComposeRun.newest(gw, "ann@example.net", "Inbox").subject);
    }

    @Test
    public void aNewMessageOpensWithNoMailboxGiven() throws Exception {
        gw = GatewayRun.signInJoe();
        // The two nulls stand for no mailbox given; showForm must still bring the form up.
        Object[] event = (Object[]) Emulator.call(Emulator.cls("AppRouter"), "composeEvent", (short) 4097, null, null, false);
        // getConstructors()[0] takes the first public constructor; its argument order must match
        // the list given here.
        Object composer = Emulator.cls("MessageComposer").getConstructors()[0].newInstance(event, null, null, (short) 0, "",
                Emulator.get(Emulator.cls("MailSession"), "session"), Emulator.get(Emulator.cls("MailController"), "instance"), false);
        Emulator.call(composer, "showForm");
        Emulator.waitFor("the composer", () -> Emulator.currentScreen() == Emulator.get(composer, "form"));
    }
}
