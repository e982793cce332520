package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import stub.MailData;

/**
 * Mail coming in at the stand-in gateway, handed to it or sent by the program, reaches the
 * phone as an SMS alert on port 3708 (the device's SMS stand-in on a loopback port) and the
 * program raises the account's count and, for the signed-in account, offers its Inbox.
 */
public class NewMailAlertTest extends GatewayTestBase {

    @Test
    public void mailForAnAccountOnThePhoneRaisesItsCountAndOffersItsInbox() throws IOException {
        // The system picks a free port, which is then released so that the program can bind it.
        ServerSocket probe = new ServerSocket(0);
        int smsPort = probe.getLocalPort();
        probe.close();
        // The property is set before startBoth so that it is in place when the program starts.
        System.setProperty("sms.loopback.port", Integer.toString(smsPort));
        gw = GatewayRun.startBoth();
        // The gateway sends its alerts to that same port.
        gw.alerts.port = smsPort;
        GatewayRun.pick("Test Mail");
        GatewayRun.signIn("dave", "test789");
        MailboxRun.waitForList();
        Emulator.key(Emulator.SOFT_RIGHT);
        GatewayRun.pick(Emulator.string(147), Emulator.FIRE);
        GatewayRun.addJoesAccount();
        MailboxRun.waitForList();

        Emulator.key(Emulator.FIRE);                      // reading joe's newest message
        Emulator.waitFor("the message", () -> Emulator.state() == 264 && Emulator.shownTexts().contains("Subject:"));
        // Delivery waits for the read mark, so the alert does not overlap the mark's exchange.
        Emulator.waitFor("the read mark on the gateway", () -> gw.data.messages("joe@example.com", "Inbox").get(0).seen);
        Emulator.pause(500);                              // the mark's reply handled: the view is idle
        deliver("joe@example.com", "Hello Joe");
        Emulator.waitForText("1 new message");
        assertTrue(Emulator.shownTexts().contains("joe has"));
        // One delivery gives a count of "1".
        assertEquals("1", field("joe", 11));
        Object dialog = Emulator.currentScreen();
        assertEquals(Emulator.string(185), ((Command) Emulator.call(dialog, "rightCommand")).getLabel());
        Command[] left = (Command[]) Emulator.call(dialog, "commandsShown");
        // The alert offers one left command, string 187, and string 185 on the right.
        assertEquals(1, left.length);
        assertEquals(Emulator.string(187), left[0].getLabel());
        Emulator.command(Emulator.string(185));           // back to where the user was
        Emulator.waitFor("the message again", () -> Emulator.state() == 264 && Emulator.shownTexts().contains("Subject:")
                && !Emulator.shownTexts().contains("joe has"));

        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();
        // The mail is sent to its own sender, so it arrives as the second new message.
        ComposeRun.compose(159, 259);                     // joe writes to himself from the list
        ComposeRun.fill(ComposeRun.TO, ComposeRun.JOE);
        ComposeRun.fill(ComposeRun.SUBJECT, "Hello again Joe");
        ComposeRun.send(268);
        Emulator.waitForText("2 new messages");
        Emulator.command(Emulator.string(187));           // the Inbox, fetched again
        MailboxRun.waitForList();
        Emulator.waitForText("Hello again Joe");
        assertEquals(GatewayRun.firstPage(gw, "joe@example.com"), GatewayRun.listedIds());

        // joe turns his notifications off; mail for dave, not signed in, only counts
        gw.data.account("joe@example.com").notification = "off";
        int sent = gw.alerts.sent.size();
        // With notification "off", this delivery sends no alert, so the only alert counted is the
        // next one.
        deliver("joe@example.com", "Not announced");
        deliver("dave@test.example", "Hello Dave");
        // The alert carries the Inbox's unseen total, not the number of deliveries.
        int unseen = 0;                                   // Test Mail (type 3) is sent its Inbox's unseen total
        for (MailData.Mail m : gw.data.messages("dave@test.example", "Inbox")) {
            unseen += m.seen ? 0 : 1;
        }
        String count = Integer.toString(unseen);
        Emulator.waitFor("dave's count", () -> count.equals(field("dave", 11)));
        assertEquals(1, gw.alerts.sent.size() - sent);
        // The alert text is "OZMAIL CI=<field 10> MC=<unseen total> SE=<sender name>
        // SB=<subject>".
        assertEquals("OZMAIL CI=" + field("dave", 10) + " MC=" + count + " SE=Ann Net SB=Hello Dave", gw.alerts.sent.get(sent));
        // For an account that is not signed in, no dialog opens and the list stays up.
        assertEquals(268, Emulator.state());

        Emulator.key(Emulator.SOFT_RIGHT);               // home: the account list with the counts
        Emulator.waitForText("(" + unseen + ")");
        deliver("dave@test.example", "Hello again Dave");
        // The home list's count rises while it is shown, and the state stays 256.
        Emulator.waitForText("(" + (unseen + 1) + ")");
        assertEquals(256, Emulator.state());
    }

    /** Hands the gateway a message from Ann for an account's Inbox, as the README's /deliver command does. */
    private void deliver(String to, String subject) throws IOException {
        String url = System.getProperty("mail.gateway.url").replace("/mail", "/deliver") + "?to=" + to
                + "&from=" + URLEncoder.encode("Ann Net <ann@example.net>", "UTF-8") + "&subject=" + URLEncoder.encode(subject, "UTF-8");
        new URL(url).openStream().close();
    }

    /** A field of the stored account whose display name is given. */
    private static String field(String name, int f) {
        Class<?> store = Emulator.cls("AccountStore");
        for (int i = 0;; i++) {
            // Records are scanned from 0 until element 4 equals the name.
            String[] rec = (String[]) Emulator.call(store, "getRecord", i);
            if (name.equals(rec[4])) {
                return rec[f];
            }
        }
    }
}
