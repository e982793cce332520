/*
 * Checks how the program ends, from its exit question on the home screen and from the host. Before
 * each test a fresh in-memory install with one stored account, alice, waits on the home screen,
 * where the right soft key opens the question. Some tests set setting 1 in memory only, end the
 * program, and call Emulator.restart, which keeps the record stores, to show the setting was saved
 * on the way out; they also hold the router's watch thread to see it stop. Setting 9 holds the
 * question's tick box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Close on the home screen: the exit question (setting 9), then the MIDlet ends. */
public class ExitTest {

    @Before
    public void installedWithOneAccount() {
        Emulator.startWithAccounts("alice");
    }

    @Test
    public void closeAsksThenYesEndsTheProgram() {
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForQuestion();
        assertEquals(Arrays.asList(Emulator.string(53), Emulator.string(48)), Emulator.texts());
        // Taken while the program runs, so the thread can still be checked after it ends.
        final Thread watch = routerThread();
        changeSettingWithoutSaving();

        Emulator.key(Emulator.SOFT_LEFT);
        // Both must hold: a program that has ended while its watch thread still runs fails the
        // wait.
        Emulator.waitFor("the program and its watch to end", new Emulator.Condition() {
            public boolean holds() {
                return !Emulator.programRunning() && !watch.isAlive();
            }
        });
        Emulator.restart();
        // After restart the classes are new and read the kept stores, so 1 here can only come from
        // the store written at exit.
        assertEquals("the stores were saved", 1, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 1));
    }

    @Test
    public void noReturnsHomeAndTheTickedBoxEndsTheQuestion() {
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForQuestion();
        // Ticks the box labelled by string 48 before No on the right soft key.
        Emulator.focusOn(Emulator.string(48));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForHome();
        assertEquals(1, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 9));
        assertTrue(Emulator.programRunning());

        Emulator.restart();
        Emulator.waitForHome();
        Emulator.key(Emulator.SOFT_RIGHT);
        // After the restart, close on the home screen ends the program at once, so setting 9 was
        // kept in the store.
        Emulator.waitForEnd();                          // without asking
    }

    @Test
    public void noWithTheBoxLeftEmptyKeepsAsking() {
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForQuestion();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForHome();
        // With the box left empty, setting 9 stays 0 and the next close asks again.
        assertEquals(0, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 9));
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForQuestion();
    }

    @Test
    public void destroyAppFromTheHostSavesTheStoresAndEndsTheWatch() {
        final Thread watch = routerThread();
        changeSettingWithoutSaving();
        // Calls destroyApp(true) as the host does, with no exit question.
        Emulator.destroyByHost();
        assertFalse(Emulator.programRunning());
        Emulator.waitFor("the router's watch to end", new Emulator.Condition() {
            public boolean holds() {
                return !watch.isAlive();
            }
        });

        Emulator.restart();
        assertEquals(1, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 1));
    }

    /** Setting 1 becomes 1 in memory only: it reaches the record store when the program saves. */
    private static void changeSettingWithoutSaving() {
        try {
            // Found by its exact (short, int) signature and invoked statically with a null target.
            Emulator.cls("AccountStore").getMethod("setSetting", short.class, int.class).invoke(null, (short) 1, 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The thread of the router's inactivity watch. */
    private static Thread routerThread() {
        // AppRouter's controller is a static field, so the Class is passed as the target and
        // Emulator.get reads it with no instance.
        return (Thread) Emulator.get(Emulator.get(Emulator.cls("AppRouter"), "controller"), "routerThread");
    }

    private static void waitForQuestion() {
        Emulator.waitFor("the exit question", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().contains(Emulator.string(53));
            }
        });
    }
}
