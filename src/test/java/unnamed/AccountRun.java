package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.microemu.MIDletBridge;

import stub.Gateway;

/**
 * Steps on the account list (home) for the account tests: stored accounts, the commands given on
 * an account's row, and what the program keeps on the phone.
 */
final class AccountRun {

    private AccountRun() {
    }

    /**
     * The gateway and the program with stored accounts (Example Net) that never signed in, on the
     * account list.
     */
    static Gateway startWithStoredAccounts(String... names) {
        Gateway gw = GatewayRun.gateway();
        Emulator.startWithAccounts(names);
        return gw;
    }

    /** From the message list back to the account list. */
    static void home() {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForHome();
    }

    /** Focuses the account row showing the name, then gives the command with this label. */
    static void onAccount(String name, String label) {
        // Waits first, because the row must be shown before it can take the focus.
        Emulator.waitForText(name);
        Emulator.focusOn(name);
        Emulator.command(label);
    }

    /** The item of the current form whose texts include this one. */
    static Object item(String text) {
        for (Object item : (java.util.Vector<?>) Emulator.get(Emulator.currentScreen(), "items")) {
            List<String> texts = new ArrayList<String>();
            try {
                Emulator.textsOf(item, texts);
            } catch (IllegalArgumentException e) {
                // Such items are skipped instead of failing the search.
                continue;                               // not a FormItem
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

    /**
     * The keys of what the program keeps of drafts and read messages (its user-data store), read
     * from the emulator's store in memory without opening it: the store has one open flag, which a
     * close from here would clear under the program's own writes.
     */
    static List<String> storedKeys() {
        List<String> out = new ArrayList<String>();
        Object store = ((Hashtable<?, ?>) Emulator.get(MIDletBridge.getRecordStoreManager(), "recordStores"))
                .get("OZEMAIL-SPECIAL-FILE-USER-DATA");
        // The store does not exist until the program first writes to it; then there are no keys.
        if (store == null) {
            return out;
        }
        try {
            // A snapshot of the table, so writes the program makes meanwhile cannot break the
            // iteration over its values.
            for (Object record : ((Hashtable<?, ?>) ((Hashtable<?, ?>) Emulator.get(store, "records")).clone()).values()) {
                // Each record begins with its key as a length-prefixed UTF string (readUTF).
                out.add(new DataInputStream(new ByteArrayInputStream((byte[]) record)).readUTF());
            }
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        return out;
    }
}
