package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The composer's Signature command (s47) opens a form with the account's choice to append
 * the signature and its text; Save keeps both in the account, and the next message starts from
 * them: the box as chosen, the text appended when ticked.
 */
public class SignatureFormTest extends GatewayTestBase {

    private static void openForm() {
        Emulator.command(Emulator.string(47));
        Emulator.waitForText(Emulator.string(139));
    }

    /**
     * Returns the first item of the given kind. In this test kind 3 is read as the choice and kind
     * 4 as the text.
     */
    private static Object item(int kind) {
        for (Object item : (java.util.Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            if ((Integer) Emulator.get(item, "kind") == kind) {
                return item;
            }
        }
        throw new AssertionError("no item of kind " + kind);
    }

    @Test
    public void theChoiceAndTextAreKeptAndUsedByTheNextMessage() {
        gw = GatewayRun.signInJoe();
        ComposeRun.compose(159, 259);
        assertTrue(ComposeRun.ticked(ComposeRun.SIGNATURE));
        openForm();
        assertEquals(0, Emulator.call(item(3), "getSelectedIndex"));        // Yes
        assertEquals(Emulator.string(63), Emulator.call(item(4), "getText"));
        Emulator.key(Emulator.DOWN);                                        // within the choice: No
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        // The saved text is only what was typed here; s63, the text shown before, is not kept.
        Emulator.type("Joe, by phone");
        Emulator.command(Emulator.string(195));                             // Save
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        String[] record = (String[]) Emulator.call(Emulator.cls("AccountStore"), "getRecord", 0);
        // The choice is stored as its index in text form: "1" is No.
        assertEquals("1", record[21]);
        assertEquals("Joe, by phone", record[26]);

        Emulator.key(Emulator.SOFT_RIGHT);                                  // nothing typed: straight back
        MailboxRun.waitForList();
        ComposeRun.compose(159, 259);
        // The saved No makes the next composer start with the box unticked.
        assertFalse(ComposeRun.ticked(ComposeRun.SIGNATURE));
        openForm();
        assertEquals(1, Emulator.call(item(3), "getSelectedIndex"));
        assertEquals("Joe, by phone", Emulator.call(item(4), "getText"));
        Emulator.key(Emulator.SOFT_RIGHT);                                  // Cancel
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        ComposeRun.fill(ComposeRun.TO, "ann@example.net");
        ComposeRun.fill(ComposeRun.BODY, "Hello");
        // Ticked by hand for this message only, the saved text is appended after a blank line.
        ComposeRun.tick(ComposeRun.SIGNATURE, true);
        ComposeRun.send(268);
        assertEquals("Hello\n\nJoe, by phone", ComposeRun.newest(gw, "ann@example.net", "Inbox").body);
    }
}
