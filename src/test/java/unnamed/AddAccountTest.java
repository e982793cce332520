package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new account is set up from the provider list and its Inbox's first page is listed; empty
 * fields get the form's own messages first.
 */
public class AddAccountTest extends GatewayTestBase {

    @Test
    public void providerSelectSignInRegistersStoresTheAccountAndListsTheInbox() {
        gw = GatewayRun.startBoth();
        GatewayRun.pick(Emulator.string(174));          // More...
        GatewayRun.pick("Example Com");                 // a provider that registers new accounts
        Emulator.waitForText(Emulator.string(116));
        Emulator.key(Emulator.SOFT_LEFT);               // OK on the empty form
        // Only the first 12 characters of the message are matched.
        Emulator.waitForText(Emulator.string(72).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(116));
        Emulator.type("joe");                           // the focus is back on the user name
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(105).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(116));
        // Neither empty-field check sent anything to the gateway.
        assertEquals(0, gw.requests.size());
        GatewayRun.signIn(null, "secret");              // the focus is on the password now
        MailboxRun.waitForList();

        assertEquals(1, Emulator.call(Emulator.cls("AccountStore"), "count"));
        String[] record = (String[]) Emulator.call(Emulator.cls("AccountStore"), "getRecord", 0);
        assertEquals("joe@example.com", record[9]);     // the address the registration returned
        assertEquals("Joe Example", record[12]);
        Emulator.waitForText(gw.data.messages("joe@example.com", "Inbox").get(0).subject);
        assertEquals(GatewayRun.firstPage(gw, "joe@example.com"), GatewayRun.listedIds());
        // The first request is the registration, as a user; the second opens the account view.
        assertTrue(gw.requests.get(0).contains("<PropParam name=\"category\">user</PropParam>"));
        assertTrue(gw.requests.get(1).contains("./AccountView/"));
    }
}
