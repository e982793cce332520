/*
 * Starts the emulator with one account before each test, opens Settings from the home screen,
 * flips every choice, then saves or cancels. It compares the on-screen selections with what
 * AccountStore.getSetting returns for settings 1, 2, 3 and 9. The third choice is shown inverted:
 * a fresh install stores [0, 0, 0, 0] but shows [0, 0, 1, 0]. After flipping and saving, the
 * stored values are [1, 1, 1, 1] and the screen shows [1, 1, 0, 1].
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The home screen's Settings: four two-way choices kept as settings 1, 2, 3 and 9. */
public class SettingsTest {

    // The labels of the four choices, top to bottom, and the settings they are kept in.
    private static final int[] LABELS = {15, 123, 118, 16};
    /**
     * SETTINGS[i] is the setting behind LABELS[i]; the two arrays must stay in the same order.
     */
    private static final short[] SETTINGS = {1, 2, 3, 9};

    @Before
    public void installedWithOneAccount() {
        Emulator.startWithAccounts("alice");
    }

    @Test
    public void savedChoicesAreShownAgainWhenReopened() {
        openSettings();
        // The first text on the screen is the Settings command's own text.
        assertEquals(Emulator.string(252), Emulator.texts().get(0));
        assertEquals("as a fresh install has them", "[0, 0, 1, 0]", selections());

        flipAll();
        Emulator.command(Emulator.string(195));
        Emulator.waitForHome();
        // Flipping the third choice from index 1 to 0 stores 1, which matches its inverted
        // display.
        assertEquals("[1, 1, 1, 1]", stored());

        openSettings();
        assertEquals("[1, 1, 0, 1]", selections());
    }

    @Test
    public void cancelLeavesThemAndSavedOnesOutliveARestart() {
        openSettings();
        flipAll();
        // The right soft key leaves the screen without saving.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForHome();
        assertEquals("[0, 0, 0, 0]", stored());
        openSettings();
        assertEquals("[0, 0, 1, 0]", selections());

        flipAll();
        Emulator.command(Emulator.string(195));
        Emulator.waitForHome();
        // The values read after the restart show the saved choices were kept on the phone.
        Emulator.restart();
        Emulator.waitForHome();
        assertEquals("[1, 1, 1, 1]", stored());
        openSettings();
        assertEquals("[1, 1, 0, 1]", selections());
    }

    private static void openSettings() {
        Emulator.command(Emulator.string(252));
        Emulator.waitFor("the settings", new Emulator.Condition() {
            public boolean holds() {
                // The label of the last choice marks the screen as ready.
                return Emulator.texts().contains(Emulator.string(16));
            }
        });
    }

    /** Picks the other entry of each choice with the arrow and fire keys. */
    private static void flipAll() {
        for (int label : LABELS) {
            Emulator.focusOn(Emulator.string(label));
            Object choice = Emulator.get(Emulator.currentScreen(), "focused");
            // The key depends on the current entry: from index 0 press DOWN, from index 1 press
            // UP; FIRE then picks the focused entry.
            boolean first = (Integer) Emulator.call(choice, "getSelectedIndex") == 0;
            Emulator.key(first ? Emulator.DOWN : Emulator.UP);
            Emulator.key(Emulator.FIRE);
            assertEquals(first ? 1 : 0, Emulator.call(choice, "getSelectedIndex"));
        }
    }

    /** The selected entry of each choice on the settings screen, top to bottom. */
    private static String selections() {
        Vector<Object> shown = new Vector<Object>();
        for (Object item : (Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            // Only items with both a label and entry texts are choices; other items are skipped.
            if (Emulator.get(item, "label") != null && Emulator.get(item, "texts") != null) {
                shown.add(Emulator.call(item, "getSelectedIndex"));
            }
        }
        // Exactly four choices must be found, or the positions would not line up with LABELS.
        assertTrue(shown.size() == 4);
        return shown.toString();
    }

    private static String stored() {
        Vector<Object> values = new Vector<Object>();
        for (short id : SETTINGS) {
            // getSetting is called statically with each short id in SETTINGS order.
            values.add(Emulator.call(Emulator.cls("AccountStore"), "getSetting", id));
        }
        return values.toString();
    }
}
