package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import stub.Gateway;

/**
 * Steps on the account list (home) for the account jobs: a signed-in account set up through the
 * program, the home commands from the Options menu, and what the program keeps on the phone.
 */
final class AccountRun {

    private AccountRun() {
    }

    /**
     * The gateway and the program as freshly installed: a program an earlier test of the class
     * left running is ended and its record stores are dropped first.
     */
    static Gateway startFresh() {
        if (Emulator.midlet() != null) {
            Emulator.destroyByHost();
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return GatewayRun.startBoth();
    }

    /** The gateway and a fresh program, with joe@example.com set up (Example Com) and its Inbox listed. */
    static Gateway startSignedIn() {
        Gateway gw = startFresh();
        GatewayRun.pick(Emulator.string(174));          // More...
        GatewayRun.pick("Example Com");
        signIn("joe", "secret");
        GatewayRun.waitForList();
        return gw;
    }

    /**
     * On the sign-in form: the user name (when asked) and the password, then OK, and OK on the
     * notice that the password will be kept when the form shows it.
     */
    static void signIn(String user, String password) {
        Emulator.waitForText(Emulator.string(116));
        if (user != null) {
            Emulator.type(user);
            Emulator.key(Emulator.DOWN);
        }
        Emulator.type(password);
        Emulator.key(Emulator.SOFT_LEFT);
        final String notice = Emulator.string(61).substring(0, 12);
        Emulator.waitFor("the notice or the way on", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == 278 || Emulator.state() == 268 || Emulator.shownTexts().toString().contains(notice);
            }
        });
        if (Emulator.shownTexts().toString().contains(notice)) {
            Emulator.key(Emulator.SOFT_LEFT);
        }
    }

    /**
     * The gateway and the program with stored accounts (Example Net) that never signed in, on the
     * account list.
     */
    static Gateway startWithStoredAccounts(String... names) {
        Gateway gw = startFresh();
        for (String name : names) {
            String[] rec = new String[28];
            rec[0] = "1";
            rec[1] = "Example Net";
            rec[3] = "2";
            rec[4] = name;
            rec[5] = name;
            rec[7] = "1";
            rec[9] = name + "@example.net";
            rec[17] = "@example.net";
            Emulator.call(Emulator.cls("AccountStore"), "setRecordValues", rec, "secret");
            Emulator.call(Emulator.cls("AccountStore"), "insertRecord", rec, -1);
        }
        Emulator.restart();
        waitForHome();
        return gw;
    }

    /** From the message list back to the account list. */
    static void home() {
        Emulator.key(Emulator.SOFT_RIGHT);
        waitForHome();
    }

    static void waitForHome() {
        Emulator.waitFor("the account list", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == 256 && Emulator.texts().contains(Emulator.string(147));
            }
        });
    }

    /** Focuses the account row showing the name, then gives the command with this label. */
    static void onAccount(String name, String label) {
        GatewayRun.pick(name, 0);
        menu(label);
    }

    /** Gives a command of the current form from the left soft key's menu (or the key alone). */
    static void menu(String label) {
        Object form = Emulator.currentScreen();
        Command[] left = (Command[]) Emulator.call(form, "commandsShown");
        int index = -1;
        for (int i = 0; i < left.length; i++) {
            String l = left[i].getLongLabel() != null ? left[i].getLongLabel() : left[i].getLabel();
            if (label.equals(l) || label.equals(left[i].getLabel())) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no command " + label + " on the form");
        }
        Emulator.key(Emulator.SOFT_LEFT);
        if (left.length == 1) {
            return;
        }
        Emulator.waitFor("the menu", new Emulator.Condition() {
            public boolean holds() {
                return current() instanceof javax.microedition.lcdui.List;
            }
        });
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        while (list.getSelectedIndex() < index) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the menu closed", new Emulator.Condition() {
            public boolean holds() {
                return !(current() instanceof javax.microedition.lcdui.List);
            }
        });
    }

    private static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The item of the current form whose texts include this one. */
    static Object item(String text) {
        for (Object item : (java.util.Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            List<String> texts = new ArrayList<String>();
            try {
                texts.add((String) Emulator.get(item, "label"));
                texts.add((String) Emulator.get(item, "content"));
                String[] many = (String[]) Emulator.get(item, "texts");
                texts.addAll(java.util.Arrays.asList(many == null ? new String[0] : many));
            } catch (IllegalArgumentException e) {
                // not a FormItem
            }
            if (texts.contains(text)) {
                return item;
            }
        }
        throw new AssertionError(text + " not on the form");
    }

    static String[] record(int index) {
        return (String[]) Emulator.call(Emulator.cls("AccountStore"), "getRecord", index);
    }

    static int count() {
        return (Integer) Emulator.call(Emulator.cls("AccountStore"), "count");
    }

    /** The keys of what the program keeps of drafts and read messages (its user-data store). */
    static List<String> storedKeys() {
        List<String> out = new ArrayList<String>();
        try {
            RecordStore rs = RecordStore.openRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                out.add(new DataInputStream(new ByteArrayInputStream(e.nextRecord())).readUTF());
            }
            e.destroy();
            rs.closeRecordStore();
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
        return out;
    }
}
