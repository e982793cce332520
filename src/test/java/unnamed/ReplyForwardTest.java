/*
 * Exercises Reply, Reply all and Forward from the message view. Each test opens a message in Joe's
 * Inbox, checks the composer's prefilled fields, sends, and then inspects the last Put and the
 * gateway's mailboxes. The inbox helper finds an original by subject so its id and flags can be
 * read after the send. The Reply all test builds its own message through deliver, adding To and Cc
 * entries, one of them Joe's own address. It does this before sign-in so the client lists the
 * message with those recipients.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import stub.MailData;

/**
 * From the message view: Reply, Reply all and Forward set up the composer (recipients,
 * subject prefix, heading) and send the matching Put naming the original; the gateway delivers
 * it, marks the original answered (replies) or copies its attachments (forward); the view comes
 * back. Reply all merges the original's sender, To and Cc without Joe's own address.
 */
public class ReplyForwardTest extends GatewayTestBase {

    /**
     * Returns the first message in Joe's Inbox whose subject matches exactly.
     */
    private MailData.Mail inbox(String subject) {
        for (MailData.Mail m : gw.data.messages(ComposeRun.JOE, "Inbox")) {
            if (m.subject.equals(subject)) {
                return m;
            }
        }
        // Fails with the subject as its message, so a missing message shows which one was not
        // found.
        throw new AssertionError(subject);
    }

    @Test
    public void replyGoesToTheSenderAndMarksTheOriginalAnswered() {
        gw = GatewayRun.signInJoe();
        MailboxRun.open("Tickets");                                          // from ann@example.net
        ComposeRun.compose(168, 261);
        assertEquals("ann@example.net", ComposeRun.text(ComposeRun.TO));
        // The subject is a prefix text followed by the original subject; it reaches the gateway as
        // "Re: Tickets".
        assertEquals(Emulator.string(161) + "Tickets", ComposeRun.text(ComposeRun.SUBJECT));
        assertEquals("", ComposeRun.text(ComposeRun.BODY));
        assertTrue(Emulator.texts().contains(Emulator.string(135)));        // Original message
        ComposeRun.fill(ComposeRun.BODY, "Two, please.");
        ComposeRun.send(264);

        String put = ComposeRun.lastPut(gw);
        // The Put names the original by its id, with Reply as the action, and targets the Inbox
        // folder.
        assertTrue(put.contains("<LocURI>./MessageView/" + inbox("Tickets").id + "</LocURI><LocName>Reply</LocName>"));
        assertTrue(put.contains("<TargetParent><LocURI>./MailboxView/Inbox</LocURI>"));
        MailData.Mail got = ComposeRun.newest(gw, "ann@example.net", "Inbox");
        assertEquals("Re: Tickets", got.subject);
        // The delivered body is the typed text, a blank line, then the text at index 63.
        assertEquals("Two, please.\n\n" + Emulator.string(63), got.body);
        // The gateway sets answered on the original once the reply is delivered.
        assertTrue(inbox("Tickets").answered);
        assertEquals("Re: Tickets", ComposeRun.newest(gw, ComposeRun.JOE, "Sent").subject);
    }

    @Test
    public void replyAllMergesTheOriginalsRecipientsWithoutTheOwnAddress() {
        gw = GatewayRun.gateway();
        // deliver returns the new message's id, which find turns back into the message so
        // recipients can be added.
        MailData.Mail m = gw.data.account(ComposeRun.JOE).folder("Inbox").find(
                gw.data.deliver(ComposeRun.JOE, "Ann Net", "ann@example.net", "Dinner", "At eight?"));
        m.to.add(new String[] {"Dave Test", "dave@test.example"});
        m.cc.add(new String[] {"Carol Org", "carol@example.org"});
        // Joe's own address in Cc is the one the merge must drop.
        m.cc.add(new String[] {"Joe Example", ComposeRun.JOE});
        GatewayRun.signInJoe(gw);
        MailboxRun.open("Dinner");
        ComposeRun.compose(169, 262);
        // The merged list keeps sender, To and Cc order, joined by commas, without Joe's address.
        assertEquals("ann@example.net,dave@test.example,carol@example.org",
                Emulator.call(Emulator.get(ComposeRun.composer(), "recipientsField"), "getText"));
        // The recipients are merged, yet field 2 stays hidden.
        assertFalse("To is hidden until Edit To", (Boolean) Emulator.call(ComposeRun.composer(), "isFieldShown", 2));
        assertEquals(Emulator.string(161) + "Dinner", ComposeRun.text(ComposeRun.SUBJECT));
        ComposeRun.fill(ComposeRun.BODY, "Yes!");
        ComposeRun.send(264);

        String put = ComposeRun.lastPut(gw);
        assertTrue(put.contains("<LocURI>./MessageView/" + m.id + "</LocURI><LocName>ReplyAll</LocName>"));
        // The Put carries an empty To element, yet each merged address receives the reply.
        assertTrue(put.contains("<To/>"));
        for (String login : Arrays.asList("ann@example.net", "dave@test.example", "carol@example.org")) {
            assertEquals(login, "Re: Dinner", ComposeRun.newest(gw, login, "Inbox").subject);
        }
        // Joe's newest Inbox message is still the original, so no copy went to himself.
        assertEquals("Dinner", ComposeRun.newest(gw, ComposeRun.JOE, "Inbox").subject);
        // The Sent copy lists the same three addresses in the merged order.
        assertEquals(Arrays.asList("ann@example.net", "dave@test.example", "carol@example.org"),
                ComposeRun.addresses(ComposeRun.newest(gw, ComposeRun.JOE, "Sent").to));
        assertTrue(m.answered);
    }

    @Test
    public void forwardCarriesTheOriginalsAttachments() {
        gw = GatewayRun.signInJoe();
        MailboxRun.open("Feedback wanted");                                 // with report-28.txt
        ComposeRun.compose(163, 260);
        // Forward starts with an empty To, unlike the reply tests.
        assertEquals("", ComposeRun.text(ComposeRun.TO));
        assertEquals(Emulator.string(162) + "Feedback wanted", ComposeRun.text(ComposeRun.SUBJECT));
        assertTrue(Emulator.texts().contains(Emulator.string(125)));        // Forwarded message
        ComposeRun.fill(ComposeRun.TO, "ann@example.net");
        ComposeRun.send(264);

        MailData.Mail original = inbox("Feedback wanted");
        String put = ComposeRun.lastPut(gw);
        assertTrue(put.contains("<LocURI>./MessageView/" + original.id + "</LocURI><LocName>Forward</LocName>"));
        MailData.Mail got = ComposeRun.newest(gw, "ann@example.net", "Inbox");
        assertEquals("Fw: Feedback wanted", got.subject);
        assertEquals(1, got.attachments.size());
        assertEquals("report-28.txt", got.attachments.get(0).name);
        // The forwarded attachment has the same bytes as the original's.
        assertTrue(Arrays.equals(original.attachments.get(0).data, got.attachments.get(0).data));
        // Forwarding leaves the original's answered flag unset.
        assertFalse(original.answered);
    }
}
