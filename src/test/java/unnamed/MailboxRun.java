package unnamed;

import stub.Gateway;

/**
 * The program with Joe's account stored (the stand-in gateway's joe@example.com: 32 Inbox
 * messages, some long, some with attachments), signed in from the home screen as a user does, and
 * the steps a user takes on the message list and the message view.
 */
final class MailboxRun {

    static final String JOE = "joe@example.com";

    private MailboxRun() {
    }

    /** A fresh install with Joe's account stored; fire on the home screen signs in to the Inbox list. */
    static void signInToInbox() {
        Emulator.startInMemory();
        // The account is stored before the restart so that the home screen lists it. Fire then
        // signs in to it.
        Emulator.storeAccount("1", "Joe", "joe", "@example.com", null);
        Emulator.restart();
        Emulator.waitForHome();
        Emulator.key(Emulator.FIRE);
        waitForList();
    }

    static void waitForState(final int state) {
        Emulator.waitFor("state " + state, new Emulator.Condition() {
            public boolean holds() {
                // The texts are required as well, because callers read them straight after the
                // wait.
                return Emulator.state() == state && Emulator.currentScreen() != null && Emulator.texts() != null;
            }
        });
    }

    /** The message list screen, ItemScreen. */
    static Object listScreen() {
        return Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "listView");
    }

    /** Waits for the message list (state 268) on the display, drawn after its fetch. */
    static void waitForList() {
        Emulator.waitFor("the message list", new Emulator.Condition() {
            public boolean holds() {
                // State 268 alone is not enough. The list form must be current, must show texts,
                // and must no longer show string 212.
                return Emulator.state() == 268 && listScreen() != null && Emulator.currentScreen() == Emulator.get(listScreen(), "form")
                        && !Emulator.texts().isEmpty() && !Emulator.texts().contains(Emulator.string(212));
            }
        });
    }

    /** The list's row of the message with this subject: its index among the rows. */
    static int rowOf(String subject) {
        Object messages = Emulator.get(Emulator.get(listScreen(), "mailbox"), "messages");
        String[] subjects = (String[]) Emulator.get(messages, "subjects");
        // Only the first count subjects are rows; the rest of the array is not compared.
        for (int i = 0; i < (Integer) Emulator.get(messages, "count"); i++) {
            if (subject.equals(subjects[i])) {
                return i;
            }
        }
        // An unlisted subject fails the test instead of returning an index.
        throw new AssertionError(subject + " not listed");
    }

    /** The index of the focused row of the list, -1 when no row has the focus. */
    static int focusedRow() {
        Object[] rows = (Object[]) Emulator.get(listScreen(), "rows");
        Object item = Emulator.get(Emulator.currentScreen(), "focused");
        for (int i = 0; i < rows.length; i++) {
            // The match is by identity: the focused item must be the very row object.
            if (rows[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** On the list: moves the focus to the row of the message with this subject. */
    static void select(String subject) {
        int target = rowOf(subject);
        // The loop is capped at 40 keys and rechecks the focus after each one, so it stops on the
        // target.
        for (int i = 0; i < 40 && focusedRow() != target; i++) {
            Emulator.key(focusedRow() < target ? Emulator.DOWN : Emulator.UP);
        }
        // If the row was not reached, the test fails here instead of opening another message.
        if (focusedRow() != target) {
            throw new AssertionError(subject + " not reached");
        }
    }

    /** On the list: selects the message with this subject and opens it (fire); waits for its view. */
    static void open(String subject) {
        select(subject);
        Emulator.key(Emulator.FIRE);
        waitForView();
    }

    /** Waits for the message view (state 264) with its body. */
    static void waitForView() {
        Emulator.waitFor("the message view", new Emulator.Condition() {
            public boolean holds() {
                // The view is ready when string 124 is shown and neither string 214 nor string 64
                // is.
                return Emulator.state() == 264 && Emulator.texts().contains(Emulator.string(124))
                        && !Emulator.texts().contains(Emulator.string(214)) && !Emulator.texts().contains(Emulator.string(64));
            }
        });
    }

    /** All the texts the current form shows, as one string. */
    static String shown() {
        return String.join("\n", Emulator.texts());
    }

    /** The texts the current form shows, joined by single spaces. */
    static String flat() {
        return shown().replaceAll("\\s+", " ");
    }

    /** The requests the gateway got from the index on that hold the text. */
    static int count(Gateway gw, int from, String text) {
        int n = 0;
        // Both count and last lock gw.data before reading gw.requests.
        synchronized (gw.data) {
            // The from value is a size taken earlier, so only requests made since then are
            // counted; 0 counts them all.
            for (String r : gw.requests.subList(from, gw.requests.size())) {
                n += r.contains(text) ? 1 : 0;
            }
        }
        return n;
    }

    /** The last request the gateway got. */
    static String last(Gateway gw) {
        synchronized (gw.data) {
            // With no request recorded, get(-1) throws.
            return gw.requests.get(gw.requests.size() - 1);
        }
    }
}
