package unnamed;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.Gateway;
import stub.MailData;

/**
 * A test's stand-in gateway on a free port, the client pointed at it through its one setting,
 * and the steps a user takes on the home screen and the sign-in form.
 */
final class GatewayRun {

    private GatewayRun() {
    }

    /** Starts the stand-in gateway with stubs/mail.txt, then the program in a fresh emulator. */
    static Gateway startBoth() {
        try {
            ServerSocket probe = new ServerSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            Gateway gw = Gateway.start(port, "stubs/mail.txt");
            gw.trace = true;
            System.setProperty("ozmail.service.url", "http://127.0.0.1:" + port + "/ozmail");
            Emulator.startInMemory();
            return gw;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the focus down to the row showing the text, then presses the left soft key. */
    static void pick(String row) {
        pick(row, Emulator.SOFT_LEFT);
    }

    /** Moves the focus to the row showing the text (down, then up), then presses the key. */
    static void pick(final String row, int key) {
        Emulator.waitForText(row);
        Emulator.waitFor("the focus on " + row, new Emulator.Condition() {
            int moves;

            public boolean holds() {
                if (Emulator.focusedTexts().contains(row)) {
                    return true;
                }
                Emulator.key(moves++ % 24 < 12 ? Emulator.DOWN : Emulator.UP);
                return false;
            }
        });
        Emulator.key(key);
    }

    /** On the sign-in form: fills in the user name (when asked) and the password, then OK. */
    static void signIn(String user, String password) {
        Emulator.waitForText(Emulator.string(116));
        if (user != null) {
            Emulator.type(user);
            Emulator.key(Emulator.DOWN);
        }
        Emulator.type(password);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.pause(300);
        if (Emulator.shownTexts().contains(Emulator.string(61))) {
            Emulator.key(Emulator.SOFT_LEFT);
        }
    }

    /** The ids of the gateway's first page (ten newest messages) of an account's Inbox. */
    static List<String> firstPage(Gateway gw, String login) {
        List<String> ids = new ArrayList<String>();
        List<MailData.Mail> inbox = gw.data.messages(login, "Inbox");
        for (MailData.Mail m : inbox.subList(0, Math.min(10, inbox.size()))) {
            ids.add(m.id);
        }
        return ids;
    }

    /** The ids of the messages the program holds for the mailbox it lists. */
    static List<String> listedIds() {
        Object list = Emulator.get(Emulator.call(Emulator.get(Emulator.get(Emulator.cls("MailSession"), "session"), "listener"), "current"),
                "messages");
        String[] ids = (String[]) Emulator.get(list, "ids");
        return new ArrayList<String>(Arrays.asList(ids).subList(0, (Integer) Emulator.get(list, "count")));
    }

    /** Waits for the message list of a mailbox (state 268). */
    static void waitForList() {
        Emulator.waitFor("the message list", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.state() == 268 && Emulator.shownTexts().contains(Emulator.string(
                        (Integer) Emulator.get(Emulator.cls("LocaleStrings"), "FUNCTION_0_LABEL")));
            }
        });
    }
}
