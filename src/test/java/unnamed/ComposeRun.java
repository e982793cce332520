package unnamed;

import java.util.ArrayList;
import java.util.List;

import stub.Gateway;
import stub.MailData;

/**
 * The steps a user takes in the composer once Joe is signed in (GatewayRun.signInJoe): the fields
 * found by their labels, the commands given by the soft keys.
 */
final class ComposeRun {

    static final String JOE = "joe@example.com";
    /**
     * Ids of localized strings: the labels the composer's items show, by which they are found on
     * the form.
     */
    static final int TO = 142, SUBJECT = 122, BODY = 127, CC = 120, BCC = 119, SIGNATURE = 126, COPY = 171;

    private ComposeRun() {
    }

    /**
     * Starts the program again on its record stores and opens Joe's account from the account
     * list (his password is kept): his Inbox is listed.
     */
    static void restartAndOpenJoe() {
        // The record stores are kept across the restart, so the account and its saved password are
        // still there; the program's statics start afresh.
        Emulator.restart();
        GatewayRun.pick("joe", Emulator.FIRE);
        MailboxRun.waitForList();
    }

    /** On the message list or view: the command, then waits for the composer (state 259..262). */
    static void compose(int label, int state) {
        // The composer's state differs by where it is opened from, so the caller gives it.
        Emulator.command(Emulator.string(label));
        MailboxRun.waitForState(state);
        // The state can be set before the form is drawn; the body label showing means the form is
        // up.
        Emulator.waitForText(Emulator.string(BODY));
    }

    /** The composer's editable field under this label. */
    static Object field(int label) {
        // Any label other than TO, SUBJECT, BODY or CC, BCC included, gives the Bcc field.
        return Emulator.get(composer(), label == TO ? "toField" : label == SUBJECT ? "subjectField" : label == BODY ? "bodyField"
                : label == CC ? "ccField" : "bccField");
    }

    static Object composer() {
        return Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "composer");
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
        // Climbs to the first item of the form first, so the walk down finds the first item with
        // the label and not one below the old focus; each walk stops after 20 presses.
        for (int i = 0; i < 20 && !Emulator.focusedTexts().contains(Emulator.texts().get(0)); i++) {
            Emulator.key(Emulator.UP);
        }
        for (int i = 0; i < 20 && !Emulator.focusedTexts().contains(name); i++) {
            Emulator.key(Emulator.DOWN);
        }
        // Fails here rather than let the caller type into whatever field has the focus.
        if (!Emulator.focusedTexts().contains(name)) {
            throw new AssertionError(name + " not reached; shown " + Emulator.texts());
        }
    }

    /** Whether the checkbox with this label is ticked. */
    static boolean ticked(int label) {
        // Any label other than SIGNATURE, COPY included, reads the delivery option.
        Object box = Emulator.get(composer(), label == SIGNATURE ? "signatureOption" : "deliveryOption");
        return (Boolean) Emulator.call(box, "isChecked", 0);
    }

    /** Ticks or clears a checkbox by the fire key. */
    static void tick(int label, boolean on) {
        focus(label);
        // Fire toggles the box, so it is pressed only when the state differs; a second call with
        // the same value changes nothing.
        if (ticked(label) != on) {
            Emulator.key(Emulator.FIRE);
        }
    }

    /** Send; waits for the notice that the message was sent and for the screen after it. */
    static void send(int stateAfter) {
        Emulator.command(Emulator.string(158));
        // The notice comes before the next screen, so both are awaited in that order.
        Emulator.waitForText(Emulator.string(8));
        MailboxRun.waitForState(stateAfter);
    }

    /** The last Put the gateway got. */
    static String lastPut(Gateway gw) {
        synchronized (gw.data) {
            // Walks from the end, so the newest Put is returned.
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
            // Null when the folder is empty; index 0 is taken as the newest.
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
            // Index 1 of each recipient entry is taken as the address.
            out.add(r[1]);
        }
        return out;
    }

    /** The drafts the program keeps: the subjects listed in its drafts mailbox. */
    static List<String> drafts() {
        Object drafts = Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "draftsMailbox");
        Object list = Emulator.get(drafts, "messages");
        String[] subjects = (String[]) Emulator.get(list, "subjects");
        List<String> out = new ArrayList<String>();
        // Only the first count slots are read; any slots past count are ignored.
        for (int i = 0; i < (Integer) Emulator.get(list, "count"); i++) {
            out.add(subjects[i]);
        }
        return out;
    }

    /** On a message list: Folders, then the folder with this name (the last one of that name). */
    static void folder(String name) {
        Emulator.command(Emulator.string(25));
        Emulator.waitForText(name);
        // Ten presses down are taken as enough to reach the bottom of the folder list, so the
        // upward search then stops on the last folder of this name.
        for (int i = 0; i < 10; i++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.focus(name, Emulator.UP);
        Emulator.key(Emulator.FIRE);
        MailboxRun.waitForList();
    }
}
