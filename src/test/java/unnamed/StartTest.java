package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** A fresh install starts on the provider list, drawn by the program's own forms. */
public class StartTest {

    @Test
    public void freshInstallShowsTheProviderListAndTheFocusMoves() {
        Emulator.start();
        Emulator.waitFor("the provider list", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().contains(Emulator.string(137));
            }
        });
        List<String> shown = Emulator.texts();
        String[][] providers = (String[][]) Emulator.call(Emulator.cls("AccountStore"), "loadTypes");
        // There must be at least eight providers, so that one is left over for More.
        assertTrue(providers.length > 7);
        for (int i = 0; i < 7; i++) {
            // A provider's title is taken from column 8 of its row.
            String title = (String) Emulator.call(Emulator.cls("AccountStore"), "titleFor", providers[i][8]);
            assertTrue(title + " listed", shown.contains(title));
        }
        String eighth = (String) Emulator.call(Emulator.cls("AccountStore"), "titleFor", providers[7][8]);
        // Only the first seven are listed. The rest sit behind More, s174.
        assertTrue("the eighth provider waits behind More", !shown.contains(eighth));
        assertTrue(shown.contains(Emulator.string(174)));

        // The focused texts are taken before each key, so the move can be seen as a change.
        final List<String> first = Emulator.focusedTexts();
        Emulator.key(Emulator.DOWN);
        Emulator.waitFor("the focus moved down", new Emulator.Condition() {
            public boolean holds() {
                return !first.equals(Emulator.focusedTexts());
            }
        });
        final List<String> second = Emulator.focusedTexts();
        assertTrue(!first.equals(second));
        Emulator.key(Emulator.UP);
        Emulator.waitFor("the focus moved back up", new Emulator.Condition() {
            public boolean holds() {
                return !second.equals(Emulator.focusedTexts());
            }
        });
        // UP must bring back exactly the first focus.
        assertEquals(first, Emulator.focusedTexts());
    }
}
