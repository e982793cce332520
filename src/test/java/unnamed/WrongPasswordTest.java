package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gateway refuses a password; the client asks for it again and signs in with the right one. */
public class WrongPasswordTest extends GatewayTestBase {

    @Test
    public void refusedPasswordsAreAskedForAgain() {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Example Net");
        GatewayRun.signIn("ann", "wrong");
        Emulator.waitForText("not accepted");           // header status 401, the status text of the code
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(147));     // home, nothing stored
        assertEquals(0, Emulator.call(Emulator.cls("AccountStore"), "count"));
        GatewayRun.pick(Emulator.string(147), Emulator.FIRE);
        GatewayRun.pick("Example Net");
        GatewayRun.signIn("ann", "net123");
        MailboxRun.waitForList();

        gw.data.account("ann@example.net").password = "changed";
        Emulator.key(Emulator.FIRE);                    // open a message: refused now
        Emulator.waitForText("not accepted");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the password form", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == 274;
            }
        });
        assertTrue(Emulator.shownTexts().contains("ann"));
        int before = gw.requests.size();
        GatewayRun.signIn(null, "changed");
        MailboxRun.waitForList();
        assertTrue(gw.requests.get(before).contains("./AccountView/"));
        assertEquals(GatewayRun.firstPage(gw, "ann@example.net"), GatewayRun.listedIds());
    }
}
