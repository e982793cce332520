package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

/** An account the gateway challenges gets the 6-digit code form; only a 6-digit code is sent. */
public class PasscodeTest extends GatewayTestBase {

    @Test
    public void challengedSignInAsksForTheCodeIgnoresShortOnesAndSignsInWithTheRightOne() throws Exception {
        gw = GatewayRun.startBoth();
        GatewayRun.pick("Sample Mail");
        GatewayRun.signIn("bob", "sample1");
        Emulator.waitForText(Emulator.string(111).substring(0, 12));   // the gateway wants a code
        // The key is pressed only once the state is 265, so it acts on the dialog.
        Emulator.waitFor("the dialog's state", () -> Emulator.state() == 265);   // set just after the dialog shows
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(204).substring(0, 12));   // the code form, event 4107
        assertEquals(277, Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "savedState"));

        int before = gw.requests.size();
        Emulator.type("123");
        Emulator.key(Emulator.SOFT_LEFT);                               // Submit: not 6 digits, ignored
        // The pause leaves time for any request sent by mistake to show up before the count is
        // compared.
        Emulator.pause(500);
        Emulator.waitForText(Emulator.string(204).substring(0, 12));   // still the code form
        // A three-digit code sends nothing.
        assertEquals(before, gw.requests.size());

        Emulator.type("123456");
        Emulator.key(Emulator.SOFT_LEFT);
        MailboxRun.waitForList();
        assertEquals(GatewayRun.firstPage(gw, "bob@sample.example"), GatewayRun.listedIds());
        assertTrue(gw.data.account("bob@sample.example").passcodeVerified);
        // This takes the content of the first Cred's Data element, which is base64.
        String cred = gw.requests.get(before).replaceAll("(?s).*<Cred>.*?<Data>([^<]*)</Data>.*", "$1");
        // The credential is "address:password/code".
        assertEquals("bob@sample.example:sample1/123456", new String(Base64.getDecoder().decode(cred), "UTF-8"));
    }
}
