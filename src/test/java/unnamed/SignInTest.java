package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A stored account is opened from the account list, with and without a saved password. */
public class SignInTest extends GatewayTestBase {

    @Test
    public void storedAccountsSignInFromTheAccountList() {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Example Net");                 // its form leaves "save password" off
        GatewayRun.signIn("ann", "net123");
        MailboxRun.waitForList();
        Emulator.key(Emulator.SOFT_RIGHT);              // back home: the account list
        GatewayRun.pick(Emulator.string(147), Emulator.FIRE);   // Add account
        GatewayRun.addJoesAccount();                    // Example Com: its form saves the password
        MailboxRun.waitForList();
        Emulator.key(Emulator.SOFT_RIGHT);

        // Choosing an account without a saved password must not reach the gateway until the
        // password is typed.
        int before = gw.requests.size();
        GatewayRun.pick("ann", Emulator.FIRE);          // no saved password: the form asks for it
        Emulator.waitForText(Emulator.string(116));
        assertEquals(257, Emulator.state());
        assertEquals(before, gw.requests.size());
        // null leaves the stored user name as it is.
        GatewayRun.signIn(null, "net123");
        MailboxRun.waitForList();
        assertEquals(GatewayRun.firstPage(gw, "ann@example.net"), GatewayRun.listedIds());
        Emulator.key(Emulator.SOFT_RIGHT);

        before = gw.requests.size();
        GatewayRun.pick("joe", Emulator.FIRE);          // saved password: straight to the Inbox
        MailboxRun.waitForList();
        assertEquals(GatewayRun.firstPage(gw, "joe@example.com"), GatewayRun.listedIds());
        // The first request after picking is the login, and it names the account.
        String login = gw.requests.get(before);
        assertTrue(login.contains("<LocName>joe@example.com</LocName>") && login.contains("./AccountView/"));
    }
}
