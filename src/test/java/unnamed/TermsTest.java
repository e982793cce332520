package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A provider's terms come from the gateway; Decline returns, Accept goes on and is reported at the login. */
public class TermsTest extends GatewayTestBase {

    @Test
    public void declineReturnsAcceptIsRecordedAndReportedAtTheNextLogin() {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Example Org");
        // The terms text is matched by its first 12 characters only.
        Emulator.waitForText(Emulator.string(71).substring(0, 12));      // the terms dialog
        assertTrue(gw.requests.get(0).contains("<PropParam name=\"category\">term</PropParam>"));
        // The terms are fetched before any sign-in, without credentials.
        assertFalse(gw.requests.get(0).contains("<Cred>"));
        Emulator.key(Emulator.SOFT_RIGHT);              // Decline
        Emulator.waitForText(Emulator.string(137));     // back on the provider list
        // Bit 4 of setting 5 (1 << 4 = 16) records this provider's accepted terms, and declining
        // leaves it 0.
        assertEquals(0, acceptedTerms() & 1 << 4);

        GatewayRun.pick("Example Org");
        Emulator.waitForText(Emulator.string(71).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);               // Accept
        Emulator.waitForText(Emulator.string(116));     // the sign-in form
        assertEquals(1 << 4, acceptedTerms() & 1 << 4);
        // Accepting is only kept on the phone until the next login reports it to the gateway.
        assertFalse(gw.data.account("carol@example.org").termsAccepted);
        GatewayRun.signIn("carol", "org456");
        MailboxRun.waitForList();
        String login = gw.requests.get(gw.requests.size() - 1);
        assertTrue(login.contains("<Profile category=\"term\"><ProfileEntry id=\"answer\">accepted</ProfileEntry>"));
        assertTrue(gw.data.account("carol@example.org").termsAccepted);
    }

    private static int acceptedTerms() {
        return (Integer) Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 5);
    }
}
