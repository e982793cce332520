package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless launcher, in this JVM, and reaches into it. The
 * program's classes are loaded by the emulator's MIDlet class loader, so they are read by name
 * through reflection.
 */
public final class Emulator {

    /**
     * Key codes the emulated device sends for its soft, fire and arrow keys.
     */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;

    private static final String MIDLET = "com.oz.mobile.libraries.application.MobileClient";

    private Emulator() {
    }

    /** Starts MobileClient from target/classes and waits for the first real screen. */
    public static void start() {
        launch("--appclasspath", "target/classes", MIDLET);
    }

    /**
     * Starts like start(), with the record stores kept in memory: the run begins as a fresh install
     * and leaves nothing behind for other test classes.
     */
    public static void startInMemory() {
        launch("--rms", "memory", "--appclasspath", "target/classes", MIDLET);
    }

    private static void launch(String... arguments) {
        // launch returns only once a form is up and the session is ready, so tests may read the
        // program's statics right away.
        Headless.main(arguments);
        waitFor("a form on the main canvas", new Condition() {
            public boolean holds() {
                return started();
            }
        });
    }

    /**
     * A form on the main canvas, and the router's session set up: ready is read under
     * MailController's lock, as waitForInit does, so initSession has finished.
     */
    private static boolean started() {
        // Null while no MIDlet runs or no screen is drawn yet.
        if (currentScreen() == null) {
            return false;
        }
        Object controller = get(cls("MailController"), "instance");
        synchronized (get(controller, "lock")) {
            return (Boolean) get(controller, "ready");
        }
    }

    /**
     * Ends a program an earlier test of the class left running (as the host does) and drops its
     * record stores, so that the next start is a fresh install.
     */
    public static void uninstall() {
        // With no program run before, there is nothing to end or drop.
        if (midlet() != null) {
            destroyByHost();
            // The stores are dropped after the program ends, so the next start finds none.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
    }

    /** Types into the focused field, as the phone's text box does when its OK is pressed. */
    public static void type(String text) {
        // Sets the text directly instead of pressing keys; any earlier text is replaced.
        call(get(currentScreen(), "focused"), "setText", text);
    }

    /** MailController's routing state (268 the message list, 257 the sign-in form...). */
    public static int state() {
        return (Integer) get(get(cls("MailController"), "instance"), "state");
    }

    /** Like texts(), skipping items that are not FormItems (pictures, progress bars). */
    public static List<String> shownTexts() {
        List<String> out = new ArrayList<String>();
        for (Object item : (Vector<?>) get(currentScreen(), "items")) {
            try {
                // get throws IllegalArgumentException for an item without these fields.
                textsOf(item, out);
            } catch (IllegalArgumentException e) {
                // an item without texts
            }
        }
        return out;
    }

    /** Waits until some text the current form shows contains the given text. */
    public static void waitForText(final String text) {
        waitFor("\"" + text + "\" shown", new Condition() {
            public boolean holds() {
                for (String t : shownTexts()) {
                    if (t.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Waits for the home screen, the account list (state 256). */
    public static void waitForHome() {
        waitFor("the home screen", new Condition() {
            public boolean holds() {
                return state() == 256 && texts().contains(string(147));
            }
        });
    }

    /** Waits until the program has ended. */
    public static void waitForEnd() {
        waitFor("the program to end", new Condition() {
            public boolean holds() {
                return !programRunning();
            }
        });
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True while MobileClient is the emulator's MIDlet and has not been destroyed. */
    public static boolean programRunning() {
        Object m = midlet();
        // Compared by name, because the program's class comes from the emulator's loader, not this
        // one.
        return m != null && m.getClass().getName().equals(MIDLET)
                && !((Boolean) get(m, "destroyed"));
    }

    /** Ends the program as the host does (destroyApp), when it still runs. */
    public static void destroyByHost() {
        if (programRunning()) {
            try {
                // destroyApp(true) ends the program unconditionally.
                MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet()).destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts MobileClient again on the record stores it had: the host first ends it (destroyApp)
     * if it still runs. The program's classes, and so its statics, are new; its RMS is kept.
     */
    public static void restart() {
        // Taken before the program ends, so the new host can be handed the same stores.
        org.microemu.RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        final Object before = midlet();
        destroyByHost();
        // A new Headless is made only to reach its emulator host.
        org.microemu.app.Common host = (org.microemu.app.Common) get(new Headless(), "emulator");
        host.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", MIDLET)),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        // Replaces the in-memory stores the arguments ask for with the earlier ones, so the record
        // stores survive.
        host.setRecordStoreManager(stores);
        host.initMIDlet(true);
        waitFor("the program started again", new Condition() {
            public boolean holds() {
                // midlet() != before waits for the new instance, not the ended one.
                return midlet() != before && programRunning() && started();
            }
        });
    }

    /**
     * A fresh install (record stores in memory) with stored accounts of these names that never
     * signed in (Example Net, the name as login), started again so that it opens on the home
     * screen, the account list.
     */
    public static void startWithAccounts(String... names) {
        uninstall();
        startInMemory();
        for (String name : names) {
            storeAccount("1", name, name, "@example.net", null);
        }
        restart();
        waitForHome();
    }

    /**
     * Stores an account of provider type 2 (Example Net) with the password "secret" as the program
     * keeps it; the account kind type ("1", or "2" and "3" for the alert texts' other kinds), the
     * login and its domain give the address; a given id replaces the one the store gives.
     */
    public static void storeAccount(String type, String name, String login, String domain, String id) {
        // 28 fields; those not set stay null.
        String[] rec = new String[28];
        rec[0] = type;
        rec[1] = "Example Net";
        rec[3] = "2";
        rec[4] = name;
        rec[5] = login;
        rec[7] = "1";
        rec[9] = login + domain;
        rec[17] = domain;
        Class<?> store = cls("AccountStore");
        call(store, "setRecordValues", rec, "secret");
        if (id != null) {
            // Set after setRecordValues, so a given id is what insertRecord stores.
            rec[10] = id;
        }
        call(store, "insertRecord", rec, -1);
    }

    /** The texts of the focused item joined by single spaces, empty when nothing has the focus. */
    public static String focused() {
        Object item = get(currentScreen(), "focused");
        return item == null ? "" : String.join(" ", focusedTexts());
    }

    /** Moves the focus with the key (down or up) until the focused item shows the text. */
    public static void focus(String text, int key) {
        // Gives up after 80 presses.
        for (int i = 0; i < 80 && !focused().contains(text); i++) {
            key(key);
        }
        if (!focused().contains(text)) {
            throw new AssertionError(text + " not reached; focused: " + focused() + " in " + texts());
        }
    }

    /**
     * Moves the focus to the first item that can take it and shows the text: down or up, as that
     * item lies from the focused one, as a user looks for it.
     */
    public static void focusOn(String text) {
        Vector<?> items = (Vector<?>) get(currentScreen(), "items");
        int target = -1;
        for (int i = 0; i < items.size() && target < 0; i++) {
            List<String> shown = new ArrayList<String>();
            try {
                textsOf(items.get(i), shown);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // Items without texts are skipped, and so are items that cannot take the focus.
            if ((Boolean) get(items.get(i), "focusable") && String.join(" ", shown).contains(text)) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no focusable item shows " + text + " in " + texts());
        }
        // A form with no focused item gives index -1, so the search goes down.
        focus(text, items.indexOf(get(currentScreen(), "focused")) < target ? DOWN : UP);
    }

    /**
     * Gives the current form's command with this label as a user does: by the right soft key,
     * by the left one when it is the only command there, else from the menu the left soft key
     * opens (down to the entry, then fire), waiting for the menu to close.
     */
    public static void command(String label) {
        Object form = currentScreen();
        Command right = (Command) call(form, "rightCommand");
        // The right soft key is tried first; it holds a single command.
        if (right != null && label.equals(right.getLabel())) {
            key(SOFT_RIGHT);
            return;
        }
        Command[] left = (Command[]) call(form, "commandsShown");
        String entry = null;
        for (int i = 0; i < left.length; i++) {
            // The menu shows the long label when there is one, so that is what is looked for
            // there.
            String l = left[i].getLongLabel() != null ? left[i].getLongLabel() : left[i].getLabel();
            if (label.equals(l) || label.equals(left[i].getLabel())) {
                entry = l;
            }
        }
        if (entry == null) {
            throw new AssertionError("no command " + label + " on the form");
        }
        key(SOFT_LEFT);
        // With a single command the left soft key gives it at once; no menu opens.
        if (left.length == 1) {
            return;
        }
        waitFor("the command menu", new Condition() {
            public boolean holds() {
                return displayed() instanceof javax.microedition.lcdui.List;
            }
        });
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) displayed();
        int index = -1;
        for (int i = 0; i < menu.size(); i++) {
            // The last matching menu entry is taken.
            index = entry.equals(menu.getString(i)) ? i : index;
        }
        // The selection is only moved down, so it is expected to open at or above the entry.
        while (menu.getSelectedIndex() < index) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the menu closed", new Condition() {
            public boolean holds() {
                return !(displayed() instanceof javax.microedition.lcdui.List);
            }
        });
    }

    /** The Displayable the emulator's display shows: the main canvas, or a menu. */
    public static Displayable displayed() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static Class<?> cls(String name) {
        try {
            // Loaded through the current MIDlet's loader, so after a restart the new classes, with
            // their new statics, are reached.
            return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, String name) {
        // A Class target reads static fields; any other object its own fields.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        // Superclasses are searched too, so inherited fields are found.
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
                // Matched by name and argument count only: the first method of that arity wins,
                // and invoke unboxes primitive arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (Exception e) {
                        // Exceptions the program's method throws also come out as
                        // IllegalStateException.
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
        for (Object item : (Vector<?>) get(currentScreen(), "items")) {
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

    static void textsOf(Object item, List<String> out) {
        for (String name : new String[] {"content", "label"}) {
            Object t = get(item, name);
            // Empty strings are left out of the result.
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

    /**
     * Presses and releases a key on the displayed canvas, as the device's keypad does, and waits
     * until the display has handed it on (the events queued before a marker have run) or the
     * program has ended.
     */
    public static void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        final AtomicBoolean handled = new AtomicBoolean();
        // callSerially runs after the events queued ahead of it, so handled means the key has been
        // dealt with.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.set(true);
            }
        });
        long end = System.currentTimeMillis() + 15000;
        // The key may end the program, so the wait also stops when it has ended.
        while (!handled.get() && programRunning() && System.currentTimeMillis() < end) {
            pause(5);
        }
        // A key not handled within 15 seconds while the program still runs fails the test.
        if (!handled.get() && programRunning()) {
            throw new AssertionError("key " + code + " not handled; state " + state() + " shows " + shownTexts());
        }
        // A further pause lets the program react to the key before the next step.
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
        // Every wait gives the program up to 15 seconds.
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
        String shown;
        try {
            // Reading the state may itself fail once the program has ended; the message then goes
            // without it.
            shown = "; state " + state() + " shows " + shownTexts();
        } catch (RuntimeException e) {
            shown = "";
        }
        throw new AssertionError("timed out waiting for " + what + shown);
    }
}
