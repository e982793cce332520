/*
 * Switches the program's language from the home screen and checks the texts shown against the
 * readable sources under src/main/lang, which pack parses into id-to-text maps. Choosing Français
 * relabels the home screen's texts and all nine command labels, and the choice survives a restart.
 * Backing out keeps English and stores setting 16 as 0. Setting LocaleStrings to index 0 or 1
 * makes every id of the matching source read back through Emulator.string.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

/** The home screen's language choice: the texts come from the chosen block of /im.lng. */
public class LanguageTest {

    @Before
    public void installedWithOneAccount() {
        Emulator.startWithAccounts("alice");
    }

    @Test
    public void frenchChangesEveryTextOnScreenAndStaysAfterARestart() throws IOException {
        Map<Integer, String> fr = pack("fr_CA");
        openLanguages();
        // The list shows its title (text 12) and both choices, with English, the current locale,
        // focused.
        assertEquals(Arrays.asList(Emulator.string(12), "English", "Français"), Emulator.texts());
        assertEquals(Arrays.asList("English"), Emulator.focusedTexts());

        Emulator.focusOn("Français");
        // Command 195 applies the focused choice; the home screen is then recognised by the French
        // text 147 rather than the English one.
        Emulator.command(Emulator.string(195));
        waitForHome(fr);
        assertEquals(Arrays.asList("alice", fr.get(147)), Emulator.texts());
        assertEquals(Arrays.asList(fr.get(196), fr.get(149), fr.get(148), fr.get(196), fr.get(150), fr.get(145),
                fr.get(252), fr.get(12), fr.get(188)), commandLabels());

        // After the restart the home screen comes back in French without a new choice, which shows
        // the locale was stored; index 8 is the right soft key's label, appended last by
        // commandLabels.
        Emulator.restart();
        waitForHome(fr);
        assertEquals(fr.get(188), commandLabels().get(8));
        Emulator.command(fr.get(252));
        Emulator.waitFor("the settings in French", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().equals(Arrays.asList(fr.get(252), fr.get(15), fr.get(17), fr.get(18), fr.get(123),
                        fr.get(201), fr.get(192), fr.get(118), fr.get(201), fr.get(192), fr.get(16), fr.get(201), fr.get(192)));
            }
        });
    }

    @Test
    public void backKeepsTheLocaleAndStoresTheDetectedOne() throws IOException {
        Map<Integer, String> en = pack("en_US");
        // Setting 16 reads -1 before any language is chosen; after the back key it holds 0, the
        // index the third test pairs with en_US.
        assertEquals(-1, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 16));
        openLanguages();
        Emulator.focusOn("Français");
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForHome(en);
        assertEquals(Arrays.asList("alice", en.get(147)), Emulator.texts());
        assertEquals(0, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 16));
    }

    @Test
    public void eachLocaleReadsItsOwnBlockOfTheLanguagePack() throws IOException {
        Class<?> strings = Emulator.cls("LocaleStrings");
        // en_US comes again after fr_CA, so switching back must reload the first block rather than
        // keep the last one read.
        String[] locales = {"en_US", "fr_CA", "en_US"};
        for (int i = 0; i < locales.length; i++) {
            int index = locales[i].equals("en_US") ? 0 : 1;
            Emulator.call(strings, "setLocale", index);
            assertEquals(index, Emulator.call(strings, "getLocale"));
            for (Map.Entry<Integer, String> e : pack(locales[i]).entrySet()) {
                assertEquals(locales[i] + " " + e.getKey(), e.getValue(), Emulator.string(e.getKey()));
            }
        }
    }

    private static void openLanguages() {
        Emulator.command(Emulator.string(12));
        Emulator.waitFor("the languages", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().contains("Français");
            }
        });
    }

    private static void waitForHome(final Map<Integer, String> texts) {
        Emulator.waitFor("the home screen", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().contains(texts.get(147));
            }
        });
    }

    /** The labels of the home screen's commands: the left soft key's menu, then the right soft key. */
    private static List<String> commandLabels() {
        Object form = Emulator.currentScreen();
        List<String> labels = new ArrayList<String>();
        // A command with a long label is listed by it, any other by its short label; the right
        // command follows the menu's entries.
        for (Command c : (Command[]) Emulator.call(form, "commandsShown")) {
            labels.add(c.getLongLabel() != null ? c.getLongLabel() : c.getLabel());
        }
        labels.add(((Command) Emulator.call(form, "rightCommand")).getLabel());
        return labels;
    }

    /** The readable source of a locale's block: id to text. */
    private static Map<Integer, String> pack(String locale) throws IOException {
        Map<Integer, String> texts = new TreeMap<Integer, String>();
        for (String line : Files.readAllLines(Paths.get("src/main/lang/" + locale + ".txt"), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            // Lines starting with # and lines whose = is missing or first are skipped. The text
            // after the first = is kept, with a literal backslash-n turned into a newline, so
            // 5=a\nb maps 5 to two lines.
            if (!line.startsWith("#") && eq > 0) {
                texts.put(Integer.parseInt(line.substring(0, eq)), line.substring(eq + 1).replace("\\n", "\n"));
            }
        }
        // Requiring more than 100 entries keeps an empty or misread source from passing the per-id
        // loop with nothing compared.
        assertTrue(texts.size() > 100);
        return texts;
    }
}
