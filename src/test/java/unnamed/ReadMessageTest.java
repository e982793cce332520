/*
 * Signs Joe in to the Inbox, opens message 29 and checks the view's text, the single body fetch
 * and the seen flag set on the gateway. It then opens message 28 to toggle the recipients display
 * both ways, refreshes the list, and reopens 29 expecting no new request. A single index, before,
 * taken ahead of the first open, is the start of every request count, so each count covers
 * everything sent since then.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.MailData;

/**
 * The selected message opens in the view MainMenuController builds, its body fetched from
 * offset 0 in a 1024-long chunk; it is marked read on the gateway and in the list; the recipients
 * toggle lists each recipient; read again after the list was fetched anew, it comes from the
 * phone's store without a fetch.
 */
public class ReadMessageTest extends GatewayTestBase {

    @Test
    public void openMarksReadShowsHeadersAndRereadsFromTheStore() {
        gw = GatewayRun.gateway();
        MailboxRun.signInToInbox();
        MailData.Mail m = gw.data.account(MailboxRun.JOE).folder("Inbox").find("29");
        assertEquals("Feedback wanted", m.subject);
        assertFalse(m.seen);

        int before = gw.requests.size();
        MailboxRun.open(m.subject);
        String view = MailboxRun.flat();
        // flat() joins the view's texts with single spaces, so each header is checked as its label
        // followed by its value.
        assertTrue(view, view.contains(Emulator.string(124) + " " + m.fromName + " <" + m.fromAddress + ">"));
        assertTrue(view, view.contains(Emulator.string(143) + " Feedback wanted " + Emulator.string(138) + " 15/03/2024 12:16"));
        // The recipient line is cut short and ends in "...".
        assertTrue(view, view.contains(Emulator.string(142) + " Joe Example <joe@example..."));
        assertTrue("the attachment's name", view.contains(m.attachments.get(0).name));
        // Only the body's first line, up to the first '\r', is compared.
        assertTrue(view.contains(m.body.substring(0, m.body.indexOf('\r'))));
        // Polled, because the gateway marks the message read only after the view has opened.
        Emulator.waitFor("marked read on the gateway", () -> m.seen);
        // Exactly one body fetch since before: offset 0, maxsize 1024.
        assertEquals(1, MailboxRun.count(gw, before, "<LocURI>./MessageView/29</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\">"
                + "<PropParam name=\"all\"/><PropParam name=\"offset\">0</PropParam><PropParam name=\"maxsize\">1024</PropParam>"));
        assertEquals(1, MailboxRun.count(gw, before, "<Header seen=\"true\"/>"));

        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();
        assertTrue("read in the list", Emulator.texts().contains("[+] " + m.fromName));
        // The "* " prefix marks a row as unread, so after reading, the sender row must show
        // without it.
        assertFalse(Emulator.texts().contains("* [+] " + m.fromName));

        MailData.Mail cc = gw.data.account(MailboxRun.JOE).folder("Inbox").find("28");
        MailboxRun.open(cc.subject);
        // The Cc line here is cut to end in "..".
        assertTrue(Emulator.texts().contains("Mia Lopez <mia@example.o.."));
        Emulator.command(Emulator.string(166));
        Emulator.waitFor("each recipient listed", () -> MailboxRun.flat().contains(Emulator.string(120) + " Mia Lopez ; Tom Baker"));
        Emulator.command(Emulator.string(164));
        Emulator.waitFor("the recipients joined again", () -> MailboxRun.flat().contains(Emulator.string(120) + " Mia Lopez <mia@example.o.."));
        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();

        Emulator.command(Emulator.string(24));
        // Counting from before, a count of 1 means the Inbox list was requested once since the
        // message was first opened.
        Emulator.waitFor("the list fetched again", () -> MailboxRun.count(gw, before, "./MailboxView/Inbox?Inbox</LocURI></Target>") == 1);
        MailboxRun.waitForList();
        int fetched = gw.requests.size();
        MailboxRun.open(m.subject);
        assertTrue(MailboxRun.shown().contains(m.body.substring(0, m.body.indexOf('\r'))));
        // The pause gives any late fetch time to arrive before the request count is compared.
        Emulator.pause(500);
        assertEquals("read from the phone's store", fetched, gw.requests.size());
    }
}
