package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import stub.Gateway;

/**
 * The stand-in gateway on a free port, the program with Joe's account stored (joe@example.com:
 * 32 Inbox messages, some long, some with attachments), signed in from the home screen as a user
 * does, and the steps a user takes on the message list and the message view.
 */
final class MailboxRun {

    static final String JOE = "joe@example.com";

    private MailboxRun() {
    }

    /** Starts the gateway with stubs/mail.txt, the client pointed at it. */
    static Gateway gateway() {
        try {
            ServerSocket probe = new ServerSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            Gateway gw = Gateway.start(port, "stubs/mail.txt");
            System.setProperty("ozmail.service.url", "http://127.0.0.1:" + port + "/ozmail");
            return gw;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh install with Joe's account stored; Open on the home screen signs in to the Inbox list. */
    static void signInToInbox() {
        Emulator.startInMemory();
        String[] rec = new String[28];
        rec[0] = "1";
        rec[1] = "Example Net";
        rec[3] = "2";
        rec[4] = "Joe";
        rec[5] = "joe";
        rec[7] = "1";
        rec[9] = JOE;
        rec[17] = "@example.com";
        Class<?> store = Emulator.cls("AccountStore");
        Emulator.call(store, "setRecordValues", rec, "secret");
        Emulator.call(store, "insertRecord", rec, -1);
        Emulator.restart();
        Emulator.waitForText("Joe");
        for (int i = 0; i < 3 && Emulator.state() == 256; i++) {
            Emulator.key(Emulator.FIRE);
            for (int w = 0; w < 20 && Emulator.state() == 256; w++) {
                Emulator.pause(100);
            }
        }
        waitForList();
    }

    static void waitForState(final int state) {
        Emulator.waitFor("state " + state, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == state && Emulator.currentScreen() != null && Emulator.texts() != null;
            }
        });
    }

    /** The message list screen, ItemScreen. */
    static Object listScreen() {
        return Emulator.get(Emulator.get(Emulator.cls("MailController"), "instance"), "detailView");
    }

    /** Waits for the message list (state 268) on the display, drawn after its fetch. */
    static void waitForList() {
        waitFor("the message list", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == 268 && listScreen() != null && Emulator.currentScreen() == Emulator.get(listScreen(), "form")
                        && !Emulator.texts().isEmpty() && !Emulator.texts().contains(Emulator.string(212));
            }
        });
    }

    /** Waits as Emulator.waitFor does; on a time-out tells the state and what the display shows. */
    static void waitFor(String what, Emulator.Condition condition) {
        try {
            Emulator.waitFor(what, condition);
        } catch (AssertionError e) {
            String shown;
            try {
                shown = Emulator.state() + " " + Emulator.texts();
            } catch (RuntimeException r) {
                shown = r.toString();
            }
            throw new AssertionError(e.getMessage() + "; state " + shown);
        }
    }

    /** The texts of the focused item, empty when nothing has the focus. */
    static String focused() {
        Object item = Emulator.get(Emulator.currentScreen(), "focused");
        return item == null ? "" : String.join(" ", Emulator.focusedTexts());
    }

    /** Moves the focus down (or up) until the focused item shows the text. */
    static void focus(String text, int key) {
        for (int i = 0; i < 80 && !focused().contains(text); i++) {
            Emulator.key(key);
        }
        if (!focused().contains(text)) {
            throw new AssertionError(text + " not reached; focused: " + focused());
        }
    }

    /** The list's row of the message with this subject: its index among the rows. */
    static int rowOf(String subject) {
        Object messages = Emulator.get(Emulator.get(listScreen(), "mailbox"), "messages");
        String[] subjects = (String[]) Emulator.get(messages, "subjects");
        for (int i = 0; i < (Integer) Emulator.get(messages, "count"); i++) {
            if (subject.equals(subjects[i])) {
                return i;
            }
        }
        throw new AssertionError(subject + " not listed");
    }

    /** The index of the focused row of the list, -1 when no row has the focus. */
    static int focusedRow() {
        Object[] rows = (Object[]) Emulator.get(listScreen(), "rows");
        Object item = Emulator.get(Emulator.currentScreen(), "focused");
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == item) {
                return i;
            }
        }
        return -1;
    }

    /** On the list: moves the focus to the row of the message with this subject. */
    static void select(String subject) {
        int target = rowOf(subject);
        for (int i = 0; i < 40 && focusedRow() != target; i++) {
            Emulator.key(focusedRow() < target ? Emulator.DOWN : Emulator.UP);
        }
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
        waitFor("the message view", new Emulator.Condition() {
            public boolean holds() {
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
        List<String> all;
        synchronized (gw.data) {
            all = gw.requests.subList(from, gw.requests.size());
            for (String r : all) {
                n += r.contains(text) ? 1 : 0;
            }
        }
        return n;
    }

    /** The last request the gateway got. */
    static String last(Gateway gw) {
        synchronized (gw.data) {
            return gw.requests.get(gw.requests.size() - 1);
        }
    }
}
