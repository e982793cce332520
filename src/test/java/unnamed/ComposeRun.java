package unnamed;

import java.util.ArrayList;
import java.util.List;

import stub.Gateway;
import stub.MailData;

/**
 * Joe signed in against the stand-in gateway, and the steps a user takes in the composer: the
 * fields found by their labels, the commands given by the soft keys.
 */
final class ComposeRun {

    static final String JOE = "joe@example.com";
    static final int TO = 142, SUBJECT = 122, BODY = 127, CC = 120, BCC = 119, SIGNATURE = 126, COPY = 171;

    private ComposeRun() {
    }

    /**
     * A fresh install (the program before is ended, its record stores dropped); Joe's account is
     * added from the provider list as a new user does (the service then gives his address and
     * name), and his Inbox is listed.
     */
    static Gateway signInJoe() {
        return signInJoe(gateway());
    }

    /** The stand-in gateway on a free port, the client pointed at it. */
    static Gateway gateway() {
        if (Emulator.midlet() != null) {
            Emulator.destroyByHost();
            org.microemu.MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return MailboxRun.gateway();
    }

    /** signInJoe() with this gateway. */
    static Gateway signInJoe(Gateway gw) {
        Emulator.startInMemory();
        GatewayRun.pick(Emulator.string(174));
        GatewayRun.pick("Example Com");
        GatewayRun.signIn("joe", "secret");
        MailboxRun.waitForList();
        return gw;
    }

    /**
     * Gives the current form's command with this label as Emulator.command does, waiting for the
     * menu of the left soft key to be on show before moving in it.
     */
    static void command(String label) {
        Object form = Emulator.currentScreen();
        javax.microedition.lcdui.Command right = (javax.microedition.lcdui.Command) Emulator.call(form, "rightCommand");
        javax.microedition.lcdui.Command[] left = (javax.microedition.lcdui.Command[]) Emulator.call(form, "commandsShown");
        if (left.length <= 1 || right != null && label.equals(right.getLabel())) {
            Emulator.command(label);
            return;
        }
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the menu", new Emulator.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof javax.microedition.lcdui.List;
            }
        });
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess()
                .getCurrent();
        int index = -1;
        for (int i = 0; i < menu.size(); i++) {
            index = label.equals(menu.getString(i)) ? i : index;
        }
        if (index < 0) {
            throw new AssertionError("no command " + label + " on the form");
        }
        while (menu.getSelectedIndex() < index) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    /**
     * Starts the program again on its record stores and opens Joe's account from the account
     * list (his password is kept): his Inbox is listed. The fire key is given again should the
     * account list be drawn anew under it.
     */
    static void restartAndOpenJoe() {
        Emulator.restart();
        GatewayRun.pick("joe", Emulator.FIRE);
        for (int i = 0; i < 2; i++) {
            for (int t = 0; t < 50 && Emulator.state() == 256; t++) {
                Emulator.pause(100);
            }
            if (Emulator.state() != 256) {
                break;
            }
            GatewayRun.pick("joe", Emulator.FIRE);
        }
        MailboxRun.waitForList();
    }

    /** On the message list or view: the command, then waits for the composer (state 259..262). */
    static void compose(int label, int state) {
        command(Emulator.string(label));
        MailboxRun.waitForState(state);
        Emulator.waitForText(Emulator.string(BODY));
    }

    /** The composer's editable field under this label. */
    static Object field(int label) {
        return Emulator.get(composer(), label == TO ? "toField" : label == SUBJECT ? "subjectField" : label == BODY ? "bodyField"
                : label == CC ? "ccField" : "bccField");
    }

    static Object composer() {
        return Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "downloader");
    }

    static String text(int label) {
        return (String) Emulator.call(field(label), "getText");
    }

    /** Moves the focus to the item with this label (from the top) and types into it. */
    static void fill(int label, String text) {
        focus(label);
        Emulator.type(text);
    }

    /** Moves the focus from the top of the form to the item showing the text of this label. */
    static void focus(int label) {
        String name = Emulator.string(label);
        for (int i = 0; i < 20 && !Emulator.focusedTexts().contains(Emulator.texts().get(0)); i++) {
            Emulator.key(Emulator.UP);
        }
        for (int i = 0; i < 20 && !Emulator.focusedTexts().contains(name); i++) {
            Emulator.key(Emulator.DOWN);
        }
        if (!Emulator.focusedTexts().contains(name)) {
            throw new AssertionError(name + " not reached; shown " + Emulator.texts());
        }
    }

    /** Whether the checkbox with this label is ticked. */
    static boolean ticked(int label) {
        Object box = Emulator.get(composer(), label == SIGNATURE ? "receiptOption" : "deliveryOption");
        return (Boolean) Emulator.call(box, "isChecked", 0);
    }

    /** Ticks or clears a checkbox by the fire key. */
    static void tick(int label, boolean on) {
        focus(label);
        if (ticked(label) != on) {
            Emulator.key(Emulator.FIRE);
        }
    }

    /** Send; waits for the notice that the message was sent and for the screen after it. */
    static void send(int stateAfter) {
        command(Emulator.string(158));
        Emulator.waitForText(Emulator.string(8));
        MailboxRun.waitForState(stateAfter);
    }

    /** The last Put the gateway got. */
    static String lastPut(Gateway gw) {
        synchronized (gw.data) {
            for (int i = gw.requests.size() - 1; i >= 0; i--) {
                if (gw.requests.get(i).contains("<Put>")) {
                    return gw.requests.get(i);
                }
            }
        }
        throw new AssertionError("no Put");
    }

    /** The number of Puts the gateway got. */
    static int puts(Gateway gw) {
        return MailboxRun.count(gw, 0, "<Put>");
    }

    /** The newest message of an account's folder. */
    static MailData.Mail newest(Gateway gw, String login, String folder) {
        synchronized (gw.data) {
            List<MailData.Mail> mails = gw.data.messages(login, folder);
            return mails.isEmpty() ? null : mails.get(0);
        }
    }

    /** How many messages the gateway holds in all Inboxes and Sent folders. */
    static int mailCount(Gateway gw) {
        int n = 0;
        synchronized (gw.data) {
            for (MailData.Account a : gw.data.accounts.values()) {
                n += a.folder("Inbox").mails.size() + a.folder("Sent").mails.size();
            }
        }
        return n;
    }

    /** The addresses of a recipient list. */
    static List<String> addresses(List<String[]> list) {
        List<String> out = new ArrayList<String>();
        for (String[] r : list) {
            out.add(r[1]);
        }
        return out;
    }

    /** The drafts the program keeps: the subjects listed in its drafts mailbox. */
    static List<String> drafts() {
        Object drafts = Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "lastDraft");
        Object list = Emulator.get(drafts, "messages");
        String[] subjects = (String[]) Emulator.get(list, "subjects");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < (Integer) Emulator.get(list, "count"); i++) {
            out.add(subjects[i]);
        }
        return out;
    }

    /** On a message list: Folders, then the folder with this name (the last one of that name). */
    static void folder(String name) {
        command(Emulator.string(25));
        Emulator.waitForText(name);
        for (int i = 0; i < 10; i++) {
            Emulator.key(Emulator.DOWN);
        }
        MailboxRun.focus(name, Emulator.UP);
        Emulator.key(Emulator.FIRE);
        MailboxRun.waitForList();
    }
}
