/*
 * Each test starts with one stored account and skips the wait by writing AppRouter's lastActivity
 * one timeout into the past, then waits for the notice. Answering the notice with the left soft
 * key leads back to the home screen, where the right soft key still reaches the exit question.
 * Leaving the notice unanswered for a second faked timeout ends both the program and the router
 * thread captured beforehand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The router's inactivity watch: after MailController.getTimeout() without a key the notice
 * comes; left unanswered for another timeout, the program ends. The watch's clock (the time of
 * the last key) is set back instead of waiting.
 */
public class InactivityTest {

    @Before
    public void installedWithOneAccount() {
        Emulator.startWithAccounts("alice");
    }

    @Test
    public void theNoticeComesAfterTheTimeoutAndOkGoesOn() {
        noKeyForATimeout();
        waitForNotice();
        assertTrue(Emulator.programRunning());

        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the home screen", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().equals(Arrays.asList("alice", Emulator.string(147)));
            }
        });
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the exit question, as before the notice", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.texts().contains(Emulator.string(53));
            }
        });
    }

    @Test
    public void aNoticeLeftUnansweredEndsTheProgramWithoutAsking() {
        assertEquals(0, Emulator.call(Emulator.cls("AccountStore"), "getSetting", (short) 9));
        // The router thread is read before any timeout, so the final wait can check that this same
        // thread has finished.
        final Thread watch = (Thread) Emulator.get(Emulator.get(Emulator.cls("AppRouter"), "controller"), "routerThread");
        noKeyForATimeout();
        waitForNotice();
        noKeyForATimeout();
        Emulator.waitFor("the program and its watch to end", new Emulator.Condition() {
            public boolean holds() {
                return !Emulator.programRunning() && !watch.isAlive();
            }
        });
    }

    /** Sets the watch's clock, the time of the last key, one timeout back. */
    private static void noKeyForATimeout() {
        Class<?> router = Emulator.cls("AppRouter");
        long timeout = (Long) Emulator.call(Emulator.get(router, "controller"), "getTimeout");
        // The timeout is pinned at 600000 ms, so a changed value fails here instead of silently
        // changing how far the clock is set back.
        assertEquals(600000L, timeout);
        try {
            Field clock = router.getDeclaredField("lastActivity");
            clock.setAccessible(true);
            // Passing null as the target works only because lastActivity is static. The watch then
            // sees exactly one timeout elapsed: with now at 1,000,000 ms the field becomes
            // 400,000.
            clock.setLong(null, System.currentTimeMillis() - timeout);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForNotice() {
        Emulator.waitFor("the inactivity notice", new Emulator.Condition() {
            public boolean holds() {
                // The screen's texts joined by single spaces must equal text 49 exactly, so any
                // other item on screen keeps the wait going.
                return String.join(" ", Emulator.texts()).equals(Emulator.string(49));
            }
        });
    }
}
