/*
 * Checks the About screen opened from the home screen. Its single text is string 113 followed by
 * the version value the program holds, and its image items carry two ids. The left soft key leads
 * back to a home screen that lists only alice. Calling LocaleStrings.setLocale(1) before opening
 * the screen changes the second image id. Both tests wait until the first text starts with string
 * 113 before reading the items, because the screen shows up only after the command is handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The home screen's About: images, the version text, OK back home. */
public class AboutTest {

    /**
     * Each test starts with a single stored account named alice, which the home-screen check at
     * the end of the first test relies on.
     */
    @Before
    public void installedWithOneAccount() {
        Emulator.startWithAccounts("alice");
    }

    @Test
    public void aboutShowsTheVersionAndOkReturnsHome() {
        openAbout();
        // The expected text is built from the version field the program itself holds, so no
        // version number is fixed here.
        String version = (String) Emulator.get(Emulator.cls("AccountStore"), "version");
        assertEquals(Arrays.asList(Emulator.string(113) + version), Emulator.texts());
        assertEquals(Arrays.asList(1118976, 1114368), images());

        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the home screen", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().equals(Arrays.asList("alice", Emulator.string(147)));
            }
        });
    }

    @Test
    public void theSecondImageFollowsTheChosenLanguage() {
        String about = Emulator.string(145);
        Emulator.call(Emulator.cls("LocaleStrings"), "setLocale", 1);
        Emulator.command(about);
        Emulator.waitFor("the about screen", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().get(0).startsWith(Emulator.string(113));
            }
        });
        assertEquals(Arrays.asList(1118976, 1120256), images());
    }

    private static void openAbout() {
        Emulator.command(Emulator.string(145));
        Emulator.waitFor("the about screen", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().get(0).startsWith(Emulator.string(113));
            }
        });
    }

    /**
     * Returns the imageId of each current-screen item whose kind is 0, in the order of the
     * screen's items vector, so the lists compared above contain image ids only.
     */
    private static List<Object> images() {
        List<Object> ids = new ArrayList<Object>();
        for (Object item : (Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            if ((Integer) Emulator.get(item, "kind") == 0) {
                ids.add(Emulator.get(item, "imageId"));
            }
        }
        return ids;
    }
}
