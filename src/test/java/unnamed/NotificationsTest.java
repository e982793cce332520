/*
 * Drives the notification choice of a signed-in account through the emulator and checks that three
 * places stay in step: the gateway's account data, field 19 of the phone's first stored account
 * record, and the requests the client sends. The first test opens the choice screen by its
 * command, moves between its two entries, confirms or cancels, and compares both stored values
 * after each round. Indexes into gw.requests taken just before a step pick out the request that
 * step sent. The second test signs in to a provider whose registration leaves the choice alone,
 * and checks that no notification profile entry is ever sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** New-mail notifications of the signed-in account, from its message list; on for new accounts where the provider says. */
public class NotificationsTest extends GatewayTestBase {

    @Test
    public void theChoiceStartsFromTheAccountAndYesChangesItOnTheGatewayAndInTheAccount() {
        gw = GatewayRun.signInJoe();                   // Example Com registers with notifications on
        assertEquals("all", gw.data.account("joe@example.com").notification);
        // Field 19 of the first stored record already matches the gateway, so sign-in stored the
        // value it read.
        assertEquals("all", AccountRun.record(0)[19]);

        Emulator.command(Emulator.string(133));
        Emulator.waitForText(Emulator.string(133));
        // The screen must show exactly these four texts in this order, which leaves two entries in
        // the choice.
        assertEquals(Arrays.asList("Example Com", Emulator.string(133), Emulator.string(179), Emulator.string(178)), Emulator.shownTexts());
        // Index 0 stands for "all" and index 1 for "off", as the later rounds confirm; the screen
        // opens on the stored value.
        assertEquals(0, Emulator.call(AccountRun.item(Emulator.string(133)), "getSelectedIndex"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);                    // Off
        // The count is taken after the entry is picked but before Yes, so requests.get(before) is
        // the first request Yes sends: the profile replacement.
        int before = gw.requests.size();
        Emulator.key(Emulator.SOFT_LEFT);               // Yes
        // Only the first 12 characters of the notice are awaited.
        Emulator.waitForText(Emulator.string(57).substring(0, 12));
        assertEquals("off", gw.data.account("joe@example.com").notification);
        assertEquals("off", AccountRun.record(0)[19]);
        String replace = gw.requests.get(before);
        assertTrue(replace.contains("<Profile category=\"notification\"><ProfileEntry id=\"status\">off</ProfileEntry>"));
        MailboxRun.waitForList();                       // the notice closes by itself

        Emulator.command(Emulator.string(133));
        Emulator.waitForText(Emulator.string(133));
        // Reopening starts on index 1, the "off" that was just saved, not on a default.
        assertEquals(1, Emulator.call(AccountRun.item(Emulator.string(133)), "getSelectedIndex"));
        Emulator.key(Emulator.SOFT_LEFT);               // Yes, the choice unchanged
        Emulator.waitForText(Emulator.string(57).substring(0, 12));
        // Confirming an unchanged choice still shows the notice and leaves the gateway value as it
        // was.
        assertEquals("off", gw.data.account("joe@example.com").notification);

        MailboxRun.waitForList();
        Emulator.command(Emulator.string(133));
        Emulator.waitForText(Emulator.string(133));
        // From index 1, UP moves back to index 0, "all".
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);                    // All
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(57).substring(0, 12));
        assertEquals("all", gw.data.account("joe@example.com").notification);
        assertEquals("all", AccountRun.record(0)[19]);

        MailboxRun.waitForList();
        // Counted again so the Cancel check starts from the requests after the last confirmed
        // change.
        before = gw.requests.size();
        Emulator.command(Emulator.string(133));
        Emulator.waitForText(Emulator.string(133));
        Emulator.key(Emulator.SOFT_RIGHT);              // Cancel: nothing changes
        MailboxRun.waitForList();
        // Cancel sends no request at all.
        assertEquals(before, gw.requests.size());
        assertEquals("all", gw.data.account("joe@example.com").notification);
    }

    @Test
    public void aProviderThatDoesNotAskForThemLeavesThemAsTheGatewayHasThem() {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Example Net");                 // type property 4 is "0"
        GatewayRun.signIn("ann", "net123");
        MailboxRun.waitForList();
        // Every request is scanned, the sign-in ones included, so no step replaced the
        // notification profile.
        for (String request : gw.requests) {
            assertFalse(request.contains("<Profile category=\"notification\"><ProfileEntry"));
        }
        assertEquals("off", gw.data.account("ann@example.net").notification);
        assertEquals("off", AccountRun.record(0)[19]); // as the sign-in read it from the gateway
    }
}
