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
 * and the steps a user takes on the home screen, the provider list and the sign-in form.
 */
final class GatewayRun {

    private GatewayRun() {
    }

    /**
     * Starts the stand-in gateway with stubs/mail.txt on a free port and points the client at it;
     * a program an earlier test of the class left running is ended and its record stores dropped.
     */
    static Gateway gateway() {
        // This ends a program that an earlier test left running and drops its stores, so nothing
        // old is used with the new gateway.
        Emulator.uninstall();
        try {
            // Port 0 makes the system pick a free port. The probe is closed so the gateway can
            // bind that port.
            ServerSocket probe = new ServerSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            Gateway gw = Gateway.start(port, "stubs/mail.txt");
            gw.trace = true;
            // The client reads its gateway from this property. It is set here, before startBoth
            // and signInJoe start the program.
            System.setProperty("mail.gateway.url", "http://127.0.0.1:" + port + "/mail");
            return gw;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The gateway, then the program in a fresh emulator as freshly installed. */
    static Gateway startBoth() {
        Gateway gw = gateway();
        Emulator.startInMemory();
        return gw;
    }

    /**
     * A fresh install with this gateway: Joe's account is added from the provider list as a new
     * user does (the service then gives his address and name), and his Inbox is listed.
     */
    static Gateway signInJoe(Gateway gw) {
        Emulator.startInMemory();
        addJoesAccount();
        MailboxRun.waitForList();
        return gw;
    }

    /** signInJoe with a fresh gateway. */
    static Gateway signInJoe() {
        return signInJoe(gateway());
    }

    /** From the provider list: More..., Example Com, then its sign-in form as joe. */
    static void addJoesAccount() {
        pick(Emulator.string(174));
        pick("Example Com");
        signIn("joe", "secret");
    }

    /** Moves the focus to the row showing the text, then presses the left soft key. */
    static void pick(String row) {
        pick(row, Emulator.SOFT_LEFT);
    }

    /** Moves the focus to the row showing the text (down or up), then presses the key. */
    static void pick(String row, int key) {
        Emulator.waitForText(row);
        Emulator.focusOn(row);
        Emulator.key(key);
    }

    /**
     * On the sign-in form: the user name (when asked) and the password, then OK, and OK on the
     * notice that the password will be kept when the form shows it.
     */
    static void signIn(String user, String password) {
        Emulator.waitForText(Emulator.string(116));
        // The form is captured before OK, so the wait ends when a new screen shows, even if that
        // screen repeats some of the form's texts.
        final Object form = Emulator.currentScreen();
        // A null user is for a form that asks only for the password.
        if (user != null) {
            Emulator.type(user);
            // DOWN moves the focus from the name field to the password field.
            Emulator.key(Emulator.DOWN);
        }
        Emulator.type(password);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor("the form left", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.currentScreen() != form;
            }
        });
        // A prefix of text 61 detects the password notice, and without the notice nothing is
        // pressed. Text 61 needs at least 12 characters, or substring throws.
        if (Emulator.shownTexts().toString().contains(Emulator.string(61).substring(0, 12))) {
            Emulator.key(Emulator.SOFT_LEFT);
        }
    }

    /** The ids of the gateway's first page (ten newest messages) of an account's Inbox. */
    static List<String> firstPage(Gateway gw, String login) {
        List<String> ids = new ArrayList<String>();
        List<MailData.Mail> inbox = gw.data.messages(login, "Inbox");
        // Math.min handles inboxes with fewer than ten messages, and an empty inbox gives an empty
        // list.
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
        // The ids array may be longer than count, and only the first count entries are messages
        // held.
        return new ArrayList<String>(Arrays.asList(ids).subList(0, (Integer) Emulator.get(list, "count")));
    }
}
