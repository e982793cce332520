package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The part of the mail logic every screen of it shares: the current session, the account
 * record being set up, the accounts waiting for a server call, and the error dialogs.
 */
public abstract class BaseScreen implements CommandHandler {

    // Set while queued accounts are processed; the next reply then only returns home.
    public static boolean busy = false;

    public MailController navigator;
    public MailSession session;
    // A new account's record, kept here until the service has accepted it.
    public String[] accountFields;
    public int accountIndex = -1;
    public String key;
    // Accounts waiting for a server call: {user, host, password, type, account, extra}.
    public Vector queue = new Vector(1);
    public String draftId;

    public BaseScreen(MailController navigator) {
        this.navigator = navigator;
    }

    public abstract void onServerResponse(int status, String text, Property response, Object context, SyncRequest message);

    public final void setSession(SyncSession session) {
        this.session = session;
        // The shared static field points at the same session as this screen.
        MailSession.session = session;
    }

    // Shows an error; back returns home after it, else to the screen before.
    public final void showError(String text, boolean back) {
        // With back false the dialog gets no home event.
        this.navigator.enterScreen(MainMenuController.showDialog(1114674, text, this.navigator, back ? AppRouter.homeEvent() : null));
    }

    // Shows an error, and the given form after it.
    public final void showErrorOver(String text, boolean back, ChoiceForm form) {
        ChoiceForm dialog = MainMenuController.showDialog(1114674, text, this.navigator, null);
        // The dialog carries the form to show after it.
        dialog.data = form;
        this.navigator.enterScreen(dialog);
    }

    // Forgets the event that was waiting for the server, so it is not run again.
    public final void clearPendingEvent() {
        this.navigator.pendingArgs = null;
    }

    // The event that was waiting for the server, to run again after an error; null if none.
    public final Object[] getPendingEvent() {
        return this.navigator.pendingArgs;
    }

    public final boolean hasPendingEvent(short code) {
        Object[] args = this.navigator.pendingArgs;
        // True only when element 0 of the pending event is a Short equal to code; no pending event
        // gives false.
        return args != null && args[0] instanceof Short && ((Short) args[0]).shortValue() == code;
    }

    public final void queueAccount(String user, String host, String password, String type, String account, String extra) {
        this.queue.addElement(new String[]{user, host, password, type, account, extra});
    }

    /**
     * Stores the new account's record (commit) or drops it. Gives the index of the account the
     * session belongs to, -1 when the record was dropped.
     */
    public final int resolveAccountIndex(boolean commit) {
        if (this.accountFields == null) {
            // With no record waiting, the account already selected is the session's.
            return AccountStore.currentIndex();
        }
        String[] fields = this.accountFields;
        // Cleared before storing, so a record is stored at most once; a second call returns the
        // current index.
        this.accountFields = null;
        if (!commit) {
            return -1;
        }
        return AccountStore.insertRecord(fields, this.accountIndex);
    }

    // The login of an account: user name and domain.
    public static String buildKey(String[] fields) {
        // Null fields count as empty strings.
        String user = fields[5] == null ? "" : fields[5];
        String domain = fields[17] == null ? "" : fields[17];
        // With no domain, or a user name that already holds '@', the user name alone is the login.
        if (StringUtil.isEmpty(domain) || user.indexOf('@') > -1) {
            return user;
        }
        // A domain starting with '@' is appended as it is; otherwise '@' goes between, so user "u"
        // and domain "d" give "u@d".
        return domain.charAt(0) == '@' ? user + domain : user + "@" + domain;
    }

    // True while queued accounts are processed.
    public static boolean isRestricted() {
        return busy;
    }

    // A progress value as shown: 0 to 100.
    public static short mapCode(int code) {
        // Clamped: -5 gives 0, 150 gives 100.
        return (short) (code < 0 ? 0 : code > 100 ? 100 : code);
    }

    // Back at home: no account setup or queued work is pending any more.
    public void reset() {
        this.accountFields = null;
        this.accountIndex = -1;
        this.key = null;
        // busy is static, so this clears it for every screen.
        busy = false;
    }

    /**
     * Ends the program: the session stops and the stores are saved. Unless the host is already
     * destroying the MIDlet, the controller's shutdown hook runs (it comes back here) and the
     * MIDlet is destroyed.
     */
    public void exit(boolean silent, boolean force) {
        if (this.session != null) {
            // The session stops before the stores are saved.
            this.session.disconnect(force);
        }
        AccountStore.commit();
        if (!AppRouter.isStopped()) {
            try {
                AppRouter.controller.destroy();
            } catch (MIDletStateChangeException e) {
            }
            AppRouter.midlet.notifyDestroyed();
        }
    }

    // Keeps (ok) or drops the new account's record.
    public void keepAccount(boolean ok) {
        if (ok) {
            int index = resolveAccountIndex(true);
            // A negative index leaves the selection as it was.
            if (index >= 0) {
                AccountStore.select(index);
            }
        } else {
            this.accountFields = null;
            this.accountIndex = -1;
        }
    }

    public void setDraftId(String draftId) {
        this.draftId = draftId;
    }

    /**
     * Keeps a message as a draft of the current session, under currentId when it is a draft
     * already: it goes into the drafts mailbox's list at once and is stored on the phone by the
     * session's worker, which then shows the drafts. kind: 0 new, 1 reply, 2 reply all, 3 forward;
     * info: the 8 values of the message it answers; oldTo, oldCc: that message's To and Cc.
     * prepareOnly is not used.
     */
    public void saveDraft(String currentId, String[] to, String subject, String body, String[] cc, String[] bcc, int kind,
            String[] info, String[] oldTo, String[] oldCc, boolean prepareOnly) {
        Mailbox drafts;
        if (this.session == null || (drafts = this.session.draftsMailbox) == null) {
            return;
        }
        // A null or empty id gets a fresh UID from the session, so a new draft never reuses one.
        String id = StringUtil.isEmpty(currentId) ? this.session.nextUID() : currentId;
        drafts.store.putDraft(id, to, subject, body, cc, bcc, kind, info, oldTo, oldCc);
        this.session.submitRequest(0, new String[]{id});
    }

    // Keeps a new account's record until the service has accepted it.
    public void createAccount(String[] record, int index) {
        this.accountFields = record;
        this.accountIndex = index;
    }

    public Command[] getCommands(Widget item) {
        // An empty array makes a form fall back to its own commands.
        return new Command[0];
    }

    public void onItemChanged(Widget item) {
    }

    public boolean canClose() {
        // Forms of this handler leave only when close is forced.
        return false;
    }
}
