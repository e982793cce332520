package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, in this JVM, and reaches into it. The
 * program's classes are loaded by the emulator's MIDlet class loader, so they are read by name
 * through reflection.
 */
public final class Emulator {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;

    private Emulator() {
    }

    /** Starts MobileClient from target/classes and waits for the first real screen. */
    public static void start() {
        Headless.main(new String[] {"--appclasspath", "target/classes",
                "com.oz.mobile.libraries.application.MobileClient"});
        waitFor("a form on the main canvas", new Condition() {
            public boolean holds() {
                return currentScreen() != null;
            }
        });
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Class<?> cls(String name) {
        try {
            return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, String name) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    public static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** The Screen the main canvas draws now, or null. */
    public static Object currentScreen() {
        if (midlet() == null) {
            return null;
        }
        return call(cls("ScreenManager"), "getCurrent");
    }

    /** Every text the current form shows: captions, labels, row and choice texts. */
    public static List<String> texts() {
        List<String> out = new ArrayList<String>();
        Object form = currentScreen();
        for (Object item : (Vector<?>) get(form, "items")) {
            textsOf(item, out);
        }
        return out;
    }

    /** The texts of the focused item of the current form. */
    public static List<String> focusedTexts() {
        List<String> out = new ArrayList<String>();
        textsOf(get(currentScreen(), "focused"), out);
        return out;
    }

    private static void textsOf(Object item, List<String> out) {
        for (String name : new String[] {"content", "label"}) {
            Object t = get(item, name);
            if (t != null && !"".equals(t)) {
                out.add((String) t);
            }
        }
        String[] many = (String[]) get(item, "texts");
        if (many != null) {
            out.addAll(Arrays.asList(many));
        }
    }

    /** A localized string of the program, from its language pack. */
    public static String string(int id) {
        try {
            return (String) cls("LocaleStrings").getMethod("getString", int.class).invoke(null, id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases a key on the displayed canvas, as the device's keypad does. */
    public static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        pause(150);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A state the program reaches in its own time. */
    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            pause(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
