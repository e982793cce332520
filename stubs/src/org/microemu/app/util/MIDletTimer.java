package org.microemu.app.util;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.WeakHashMap;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * A STAND-IN for MicroEmulator's own MIDlet timer, for development and tests only. MicroEmulator
 * loads the MIDlet's classes with "new java.util.Timer()" changed into "new MIDletTimer()"; its own
 * class can lose a task scheduled just as its thread goes to wait, so that task never runs. This
 * one must come before microemulator's jar on the class path. It hands the work on to
 * java.util.Timer, and cancels the timers made for a MIDlet when MicroEmulator ends that MIDlet.
 */
public class MIDletTimer extends Timer {

    /** The live timers and the MIDlet each was made for; a timer the MIDlet drops is let go. */
    private static final Map<MIDletTimer, MIDletContext> timers = new WeakHashMap<MIDletTimer, MIDletContext>();

    public MIDletTimer() {
        MIDletContext context = MIDletBridge.getMIDletContext();
        synchronized (timers) {
            timers.put(this, context);
        }
    }

    /** Called by MicroEmulator when a MIDlet ends. */
    public static void contextDestroyed(MIDletContext context) {
        synchronized (timers) {
            for (MIDletTimer timer : new ArrayList<MIDletTimer>(timers.keySet())) {
                if (timers.get(timer) == context) {
                    timers.remove(timer);
                    timer.cancel();
                }
            }
        }
    }
}
