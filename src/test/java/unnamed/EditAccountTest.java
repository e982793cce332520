/*
 * Drives the emulated program through editing a stored account from the home screen's account list
 * and checks what reaches the record store. Each test signs joe in through the gateway stub, goes
 * home, opens joe's form through the account's Edit command, types into the focused fields and
 * saves with the left soft key. The first test checks the form's texts and focus, then the saved
 * record and that no gateway request was made; the second adds a second account and checks that a
 * clashing display name is refused until a free one is typed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** An account's form from the account list; OK keeps the changed fields, with the checks the program makes. */
public class EditAccountTest extends GatewayTestBase {

    @Test
    public void theEditCommandShowsTheAccountAndSaveKeepsTheChangedFields() {
        gw = GatewayRun.signInJoe();
        AccountRun.home();
        // The request count after sign-in, so the last assertion shows that editing and saving
        // send nothing to the gateway.
        int before = gw.requests.size();
        AccountRun.onAccount("joe", Emulator.string(149));
        Emulator.waitForText(Emulator.string(115));
        // subList(1, 10) skips the first shown text and compares the next nine: the title, then
        // each field's caption and value in order.
        assertEquals(Arrays.asList(Emulator.string(149), "joe", Emulator.string(115), "joe", Emulator.string(112), "secret",
                Emulator.string(116), Emulator.string(1), Emulator.string(131)), Emulator.shownTexts().subList(1, 10));
        assertTrue((Boolean) Emulator.call(AccountRun.item(Emulator.string(131)), "isChecked", 0));
        assertEquals(Arrays.asList("joe", Emulator.string(115)), Emulator.focusedTexts());

        // Typing replaces the focused field's text, which is the display name, as the focus check
        // above shows.
        Emulator.type("Joe at work");                   // the display name
        Emulator.key(Emulator.DOWN);                    // the user name
        Emulator.key(Emulator.DOWN);                    // the password
        Emulator.type("secret2");
        Emulator.key(Emulator.SOFT_LEFT);               // Save
        Emulator.waitForHome();

        assertTrue(Emulator.texts().contains("Joe at work"));
        // Record 0 is joe's: index 4 holds the display name, 5 the login and 9 the address, as in
        // the layout Emulator.storeAccount writes.
        String[] record = AccountRun.record(0);
        assertEquals("Joe at work", record[4]);
        assertEquals("joe", record[5]);
        assertEquals("secret2", record[6]);             // its provider lets the password be kept
        assertEquals("1", record[7]);
        assertEquals("0", record[18]);                  // a new password is to be verified again
        assertEquals("joe@example.com", record[9]);
        assertEquals("no exchange with the gateway", before, gw.requests.size());
    }

    @Test
    public void aDisplayNameAnotherAccountHasIsRefused() {
        gw = GatewayRun.signInJoe();
        AccountRun.home();
        GatewayRun.pick(Emulator.string(147), Emulator.FIRE);   // Add account
        GatewayRun.pick("Example Net");
        GatewayRun.signIn("ann", "net123");
        MailboxRun.waitForList();
        AccountRun.home();

        AccountRun.onAccount("joe", Emulator.string(149));
        Emulator.waitForText(Emulator.string(115));
        // "ANN" differs from the other account's display name "ann" only in case, so the refusal
        // shows that the name check ignores case.
        Emulator.type("ANN");
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForText(Emulator.string(82).substring(0, 12));
        Emulator.key(Emulator.SOFT_LEFT);               // OK: back on the form
        Emulator.waitForText(Emulator.string(115));
        assertEquals(258, Emulator.state());
        // The stored name is still "joe", so nothing was written when the name was refused.
        assertEquals("joe", AccountRun.record(0)[4]);

        Emulator.type("Joe");                           // a free name is kept
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForHome();
        // The home list shows the renamed account, then ann, then the Add account entry.
        assertEquals(Arrays.asList("Joe", "ann", Emulator.string(147)), Emulator.texts());
    }
}
