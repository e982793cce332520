package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The composer's recipient rules: Send refuses an empty To and a malformed address (in To or in
 * Cc) and sends nothing; the To addresses of what was sent are kept on the phone, at most 20 (the
 * oldest dropped), and the address picker offers them after a restart, beside the current mail's
 * addresses.
 */
public class RecipientsTest extends GatewayTestBase {

    /**
     * Presses Send and waits for the given refusal text. OK then returns to the composer. When
     * focused is above 0, that field's text must hold the focus; 0 skips the check.
     */
    private static void refused(int text, int focused) {
        Emulator.command(Emulator.string(158));
        Emulator.waitForText(Emulator.string(text));
        Emulator.key(Emulator.SOFT_LEFT);                                // OK: back to the composer
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        if (focused > 0) {
            assertTrue(Emulator.focusedTexts().contains(Emulator.string(focused)));
        }
    }

    @Test
    public void checksRecentRecipientsAndThePicker() {
        gw = GatewayRun.signInJoe();
        ComposeRun.compose(159, 259);
        ComposeRun.fill(ComposeRun.SUBJECT, "Hi");
        refused(102, 0);                                                 // Please enter a recipient
        ComposeRun.fill(ComposeRun.TO, "ann.example.net");
        refused(109, ComposeRun.TO);                                     // Invalid address
        // The "@" alone is not enough: a domain without a dot is refused as well.
        ComposeRun.fill(ComposeRun.TO, "ann@example");
        refused(109, ComposeRun.TO);
        // Addresses are separated by ";". ann and dave become the first two recipients kept on the
        // phone.
        ComposeRun.fill(ComposeRun.TO, "ann@example.net; dave@test.example");
        Emulator.command(Emulator.string(152));
        // A space inside an address makes the whole Cc invalid, even though the first address is
        // fine.
        ComposeRun.fill(ComposeRun.CC, "dave@test.example, x y@test.example");
        refused(109, ComposeRun.CC);
        // None of the refused sends reached the gateway.
        assertEquals(0, ComposeRun.puts(gw));

        ComposeRun.fill(ComposeRun.CC, "");
        ComposeRun.send(268);
        MailboxRun.waitForList();
        ComposeRun.compose(159, 259);
        List<String> many = new ArrayList<String>();
        // The 2 addresses sent earlier plus these 19 make 21, one more than the 20 kept.
        for (int i = 1; i <= 19; i++) {
            many.add("r" + i + "@x.io");
        }
        ComposeRun.fill(ComposeRun.TO, String.join(";", many));
        ComposeRun.fill(ComposeRun.SUBJECT, "To many");
        ComposeRun.send(268);
        // There is one Put for each message sent. The refused attempts added none.
        assertEquals(2, ComposeRun.puts(gw));

        // After a restart the recent addresses can only come from the phone's store.
        ComposeRun.restartAndOpenJoe();
        MailboxRun.open("Volunteer day");                                // from mia@example.org
        Emulator.key(Emulator.SOFT_RIGHT);
        MailboxRun.waitForList();
        ComposeRun.compose(159, 259);
        ComposeRun.focus(ComposeRun.TO);
        Emulator.command(Emulator.string(154));                            // Pick recipient
        Emulator.waitForText(Emulator.string(202));
        // The popup holds two entries. Its first one is selected and lists the current mail's
        // addresses.
        assertEquals(Arrays.asList(Emulator.string(202), Emulator.string(75)), popup());
        assertEquals(Arrays.asList("mia@example.org"), rows());         // the current mail's addresses
        Emulator.focus(Emulator.string(202), Emulator.UP);
        Emulator.key(Emulator.FIRE);                                     // the popup: the recent ones
        Emulator.waitForText("r19@x.io");
        many.add(0, "dave@test.example");                               // 21 kept: the oldest, ann, is dropped
        // The kept addresses come oldest first: dave, then r1 to r19.
        assertEquals(many, rows());
        Emulator.focus("r19@x.io", Emulator.DOWN);
        Emulator.command(Emulator.string(196));                            // Select
        Emulator.waitForText(Emulator.string(ComposeRun.BODY));
        // A picked address is put in with a trailing ";".
        assertEquals("r19@x.io;", ComposeRun.text(ComposeRun.TO));
    }

    /**
     * Returns the entries of the first item of kind 7 on the screen, and fails the test when there
     * is none.
     */
    private static List<String> popup() {
        for (Object item : (java.util.Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            if ((Integer) Emulator.get(item, "kind") == 7) {
                return Arrays.asList((String[]) Emulator.get(item, "texts"));
            }
        }
        throw new AssertionError("no popup");
    }

    /**
     * Returns the value of every item that has one, leaving out kind 7 items.
     */
    private static List<String> rows() {
        List<String> out = new ArrayList<String>();
        for (Object item : (java.util.Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            String value = (String) Emulator.get(item, "value");
            if (value != null && (Integer) Emulator.get(item, "kind") != 7) {
                out.add(value);
            }
        }
        return out;
    }
}
