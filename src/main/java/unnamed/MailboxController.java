/*
 * Runs the client's requests to a sync server and handles what comes back. Each public action
 * builds one or more SyncMessage requests from the current session's header parameters, opens a
 * status page on the navigator, and sends the batch with a SyncSession tag constant. Replies
 * arrive in onServerResponse, which checks status codes first (version check, upgrade, passcode
 * and auth failures) and then branches on that tag to parse the reply body. Static parsing helpers
 * walk the reply's elements with Cursor positions to build Mailbox lists and fill MessageList
 * rows. Account values are read from and written back to the inherited accountFields array when it
 * is set, or to AccountStore's current record otherwise.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

/**
 * Relies on the inherited session, navigator, accountFields, key, queue and draftId fields, and
 * passes itself as the command target of several dialogs it creates, so handleCommand receives
 * their commands.
 */
public final class MailboxController extends BaseScreen {

    /**
     * Shared by every instance. While true, a register run shows the upgrade status text, and the
     * next UPGRADE reply clears it and sends the home event before it handles the reply.
     */
    public static boolean upgradeInProgress = false;
    /**
     * Created whenever an upgrade dialog is built. handleCommand compares commands against it by
     * identity, so it must be the same object that was added to the dialog.
     */
    public Command linkCommand;
    /**
     * Either a fresh command (server status 205) or ChoiceForm.EXIT_COMMAND (status 405).
     * handleCommand treats the exit command specially.
     */
    public Command retryCommand;
    /**
     * Null until a retry is chosen outside upgrade mode, then set to ChoiceForm.OK_COMMAND.
     * Pressing it replays the saved reply through onServerResponse.
     */
    public Command refreshCommand;
    /**
     * Holds the mode of the last showSyncResult call, and stays -1 until then. Value 3 makes a
     * failed REGISTER reply reset the current account record.
     */
    public short syncState = -1;

    // Read position while walking the elements of a response.
    static final class Cursor {
        public String value;
        public int pos = 0;
    }

    public MailboxController(MailController controller) {
        super(controller);
    }

    /**
     * Picks the account, starts a new session for it, then either logs in or runs a register
     * profile request. The stored record at index is used first and accountFields is the fallback.
     * Worked example: type 4 with register true leads to showSyncResult(3, 4, withNotify). Type 2,
     * or any type with register false, goes straight to login(status, type).
     */
    public final void connectAccount(int index, String key, String status, boolean register, boolean withNotify, String extra) {
        String[] fields;
        // A missing store record at index falls back to accountFields, which covers an account
        // that is not in the store.
        if ((fields = AccountStore.getRecord(index)) == null) {
            fields = this.accountFields;
        }
        // With neither source available, an error is shown and no session is created, so the
        // previous session remains.
        if (fields == null) {
            this.showError(LocaleStrings.getString(LocaleStrings.NO_ACCOUNT), false);
            return;
        }
        // Field 0 must hold a decimal type number, or parseInt throws a NumberFormatException.
        int type = Integer.parseInt(fields[0]);
        String accountKey = buildKey(fields);
        // The REGISTER reply handler later passes this stored key back into connectAccount.
        this.key = key;
        String sessionKey = key;
        String service = fields[2];
        String phoneNumber = fields[8];
        String email = fields[9];
        String displayName = fields[12];
        String token = fields[15];
        String clientId = "CLIENT_ID_PLACEHOLDER";
        boolean configured = AccountStore.isConfigured(index);
        // The digest covers the account key followed by the type text. It is written to field 10
        // only when it differs from the stored value, where an empty stored value counts as "".
        // The write goes to the store record or to accountFields, whichever is in use.
        String digest = AccountStore.digest(new StringBuffer().append(accountKey).append(fields[0]).toString());
        if (digest.compareTo(StringUtil.isEmpty(fields[10]) ? "" : fields[10]) != 0) {
            if (this.accountFields == null) {
                AccountStore.setField(index, 10, digest, true);
            } else {
                this.accountFields[10] = digest;
            }
        }
        // setSession replaces the current session, so every request built after this point uses
        // the new session's header parameters.
        this.setSession(new SyncSession(service, digest, (short) type, phoneNumber, accountKey, displayName, email, sessionKey, clientId, token, (short) 3, this, this.navigator, configured, extra, AppRouter.slots));
        // && binds tighter than ||, so this reads as (type is not 0, 4 or 7) or (register is
        // false). Only types 0, 4 and 7 with register true reach the register request below.
        if (type != 0 && type != 4 && type != 7 || !register) {
            this.login(status, type);
            return;
        }
        this.showSyncResult((short) 3, (short) type, withNotify);
    }

    /**
     * Every caller passes 921 or 974, which are the only codes given a confirmation dialog. The
     * pending event is dropped first, so the dialog replaces whatever action was queued.
     */
    private void showAlertFor(int code) {
        ChoiceForm dialog = null;
        this.clearPendingEvent();
        if (code == 974) {
            dialog = MainMenuController.confirm(LocaleStrings.getString(93), ChoiceForm.closeCommand, this, 1114673, true, true, true);
        } else if (code == 921) {
            dialog = MainMenuController.confirm(LocaleStrings.getString(92), ChoiceForm.closeCommand, this, 1114673, true, true, true);
        }
        this.navigator.enterScreen(dialog);
    }

    /**
     * Builds the login batch. It always contains an account request and an Inbox folder request,
     * and may also hold a profile request for non-basic types, a second profile request for
     * unconfigured accounts and a profile-entry update. Worked example: a configured basic account
     * with flag 0 clear and field 20 set sends 2 requests. A non-basic unconfigured account with
     * an empty field 20 and flag 0 set sends 5. All of them go out under the LOGIN tag.
     */
    public final void login(String status, int type) {
        Vector requests = new Vector(3);
        String[] fields = this.accountFields;
        boolean configured = false;
        // The configured flag is looked up only when reading from the store. With accountFields it
        // stays false, so the second profile request then depends only on field 20.
        if (fields == null) {
            fields = AccountStore.getRecord(AccountStore.currentIndex());
            configured = AccountStore.isConfigured(AccountStore.currentIndex());
        }
        SyncMessage request;
        if (!AccountStore.isBasicType(Integer.parseInt(fields[0]))) {
            request = SyncMessage.newGetProfile(null, this.session.getHeaderParams());
            request.state.applySetting((short) 300, false, 1, null);
            requests.addElement(request);
        }
        // Field 20 is where the email from a successful LOGIN or REGISTER reply is stored, so an
        // empty value means no email has been recorded yet.
        if (!configured && (fields == null || fields[20].length() == 0)) {
            request = SyncMessage.newGetProfile(null, this.session.getHeaderParams());
            request.state.applySetting((short) 300, false, 3, null);
            requests.addElement(request);
        }
        // When flag 0 is set for this type, the request carries the first accepted-name value. The
        // LOGIN reply handler clears that flag whether the login succeeds or fails.
        if (AccountStore.getFlag(type, 0)) {
            request = SyncMessage.newSetProfileEntry(null, this.session.getHeaderParams(), 0);
            request.state.acceptedValues[0] = FilterSettings.acceptedNames[0];
            requests.addElement(request);
        }
        request = SyncMessage.newGetAccount((SyncMessage) null, this.session.getHeaderParams());
        request.state.applySetting((short) 3, false, 0, null);
        request.state.applySetting((short) 0, false, 0, null);
        requests.addElement(request);
        // The Inbox request is ascending, starts at -1 and is marked initial. The LOGIN reply
        // handler parses this request's result into the current mailbox's first message page.
        requests.addElement(this.buildFolderRequest(true, -1, "Inbox", "", "", "", true));
        // The status page opens before sending, so it is on screen while the request is pending.
        this.navigator.openPage(status, -1, false);
        SyncMessage[] batch = new SyncMessage[requests.size()];
        requests.copyInto(batch);
        ((SyncSession) this.session).sendRequest(batch, SyncSession.LOGIN, this.navigator);
    }

    /**
     * Starts a session for given credentials or for the oldest queued entry. When user is null,
     * the entry is taken from the queue and removed, and the method returns without doing anything
     * if the queue is empty. BaseScreen.busy is set, so the next reply only clears busy and
     * returns home. A direct call with non-empty account and user queues the credentials and
     * submits request 5. Every other case sends notifications-off with the info flag.
     */
    public final void sendNextQueued(String user, String host, String password, int type, boolean resent, boolean configured, String account, String extra) {
        boolean direct = true;
        if (user == null) {
            direct = false;
            if (this.queue.size() == 0) {
                return;
            }
            // Queue entries are String arrays read in order as user, host, password, type text and
            // account. Element 3 must parse as an int.
            String[] queued = (String[]) this.queue.firstElement();
            user = queued[0];
            host = queued[1];
            password = queued[2];
            type = Integer.parseInt(queued[3]);
            account = queued[4];
            this.queue.removeElementAt(0);
        }
        // Must be set before sending: onServerResponse checks this flag first and consumes the
        // reply by sending the home event.
        BaseScreen.busy = true;
        this.setSession(new SyncSession(host, user, (short) type, password, account, "", "", "", "CLIENT_ID_PLACEHOLDER", "", (short) 3, this, this.navigator, configured, null, AppRouter.slots));
        if (direct && !StringUtil.isEmpty(account) && !StringUtil.isEmpty(user)) {
            this.queueAccount(user, host, password, Integer.toString(type), account, extra);
            this.navigator.openPageWithBack(LocaleStrings.getString(9), -1, true, false);
            this.session.submitRequest(5, new String[]{""});
            return;
        }
        // resent chooses string 10 instead of 9 for the status page.
        this.navigator.openPage(resent ? LocaleStrings.getString(10) : LocaleStrings.getString(9), -1, false);
        // Mode 1 with info true sends the request under NOTIFY_OFF_INFO.
        this.sendNotificationMode(null, null, null, false, 1, true);
    }

    /**
     * Sends a single get-upgrade request tagged UPGRADE. When manual is true, a new session is
     * first built from the default type's setting 1, with the current time as a text stamp.
     * Otherwise the existing session is reused, as it is when onServerResponse calls this with
     * false.
     */
    public final void requestUpgrade(boolean manual) {
        short type = AccountStore.defaultType();
        Date now = new Date(System.currentTimeMillis());
        // The cast keeps only the low 32 bits of the millisecond count, which can make the stamp
        // negative. Worked example: 4294967396 ms becomes 100. The value is used only as text.
        String stamp = Integer.toString((int) now.getTime());
        if (manual) {
            try {
                // If construction throws, setSession is never reached and the request below goes
                // through the previous session.
                this.setSession(new SyncSession(AccountStore.getTypeSetting((int) type, (short) 1), stamp, type, "15550100000", (String) null, "", "upgrade@mail.example", (String) null, "CLIENT_ID_PLACEHOLDER", "", (short) 3, this, this.navigator, false, (String) null, AppRouter.slots));
            } catch (Exception e1) {
                (new StringBuffer()).append("Exception caught creating upgrade request").append(e1.toString()).toString();
            }
        }

        SyncMessage request = SyncMessage.newGetUpgrade((SyncMessage) null, this.session.getHeaderParams());
        String status = LocaleStrings.getString(221);
        SyncMessage[] batch = new SyncMessage[1];
        batch[0] = request;
        Short tag = SyncSession.UPGRADE;
        // Set on whichever session is current at this point. The UPGRADE and error handlers read
        // it to choose plain dialogs and upgrade-specific exits.
        this.session.upgradeMode = manual;
        this.navigator.openPage(status, -1, false);
        ((SyncSession) this.session).sendRequest(batch, tag, this.navigator);
    }

    /**
     * Mode 0 builds a fresh default session and sends a single register profile request.
     */
    public final void startSync(int type) {
        this.showSyncResult((short) 0, (short) type, false);
    }

    /**
     * Records mode in syncState and sends a profile request whose setting 300 is 0, 1 or 3 for
     * modes 0, 2 and 3. In this class, startSync passes 0 and connectAccount passes 3. Mode 3 can
     * add a notification replace request, which switches the tag to REGISTER_AND_NOTIFY. A mode
     * other than 0, 2 or 3 leaves batch and tag null.
     */
    private void showSyncResult(short mode, short type, boolean withNotify) {
        this.syncState = mode;
        if (mode == 0) {
            Date now = new Date(System.currentTimeMillis());
            // Same 32-bit truncation of the millisecond count as in requestUpgrade.
            String stamp = Integer.toString((int) now.getTime());
            this.setSession(new SyncSession(AccountStore.getTypeSetting((int) type, (short) 1), stamp, type, "15550100000", (String) null, "", "upgrade@mail.example", (String) null, "CLIENT_ID_PLACEHOLDER", "", (short) 3, this, this.navigator, false, (String) null, AppRouter.slots));
        }

        String status = LocaleStrings.getString(7);
        SyncMessage request = null;
        SyncMessage[] batch = null;
        Short tag = null;
        if (mode == 0) {
            request = SyncMessage.newGetProfile((SyncMessage) null, this.session.getHeaderParams());
            request.state.applySetting((short) 300, false, 0, (String) null);
            // Either the shared upgrade flag or the session's upgrade mode selects the upgrade
            // status text (221) over 218.
            if (upgradeInProgress || this.session.upgradeMode) {
                status = LocaleStrings.getString(221);
            } else {
                status = LocaleStrings.getString(218);
            }

            batch = new SyncMessage[1];
            batch[0] = request;
            tag = SyncSession.REGISTER;
        } else if (mode == 2) {
            request = SyncMessage.newGetProfile((SyncMessage) null, this.session.getHeaderParams());
            request.state.applySetting((short) 300, false, 1, (String) null);
            status = LocaleStrings.getString(209);
            batch = new SyncMessage[1];
            batch[0] = request;
            tag = SyncSession.REGISTER;
        } else if (mode == 3) {
            request = SyncMessage.newGetProfile((SyncMessage) null, this.session.getHeaderParams());
            request.state.applySetting((short) 300, false, 3, (String) null);
            status = LocaleStrings.getString(210);
            SyncMessage notifyRequest = null;
            // The notification request is added only when the caller asks for it and setting 4 of
            // this type is the text "1".
            if (withNotify && AccountStore.getTypeSetting((int) type, (short) 4).equals("1")) {
                notifyRequest = SyncMessage.newReplaceProfile((SyncMessage) null, this.session.getHeaderParams(), "", "", "", 0);
                notifyRequest.state.notificationValues[0] = FilterSettings.notificationModes[0];
            }

            // The batch length follows the optional request, so element 1 exists only when a
            // notify request was built.
            batch = new SyncMessage[notifyRequest != null ? 2 : 1];
            batch[0] = request;
            if (batch.length > 1) {
                batch[1] = notifyRequest;
            }

            if (notifyRequest != null) {
                tag = SyncSession.REGISTER_AND_NOTIFY;
            } else {
                tag = SyncSession.REGISTER;
            }
        }

        if (!upgradeInProgress && !this.session.upgradeMode) {
            this.navigator.openPage(status, -1, false);
        } else {
            this.navigator.openPage(status, -1, false);
        }

        ((SyncSession) this.session).sendRequest(batch, tag, this.navigator);
    }

    /**
     * Enabling sends mode 0, which is tagged NOTIFY_ALL. Disabling sends mode 1 without info,
     * which is tagged NOTIFY_OFF.
     */
    public final void setNotifications(boolean enable) {
        this.sendNotificationMode((String) null, (String) null, (String) null, false, enable ? 0 : 1, false);
    }

    /**
     * mode indexes FilterSettings.notificationModes, so it must be a valid index there. The tag
     * starts as NOTIFY_OFF, becomes NOTIFY_OFF_INFO for mode 1 with info, and becomes NOTIFY_ALL
     * for mode 0. The reply handler uses the tag to store "all" or "off" in field 19.
     */
    private void sendNotificationMode(String folder, String address, String filter, boolean unused, int mode, boolean info) {
        SyncMessage request = SyncMessage.newReplaceProfile((SyncMessage) null, this.session.getHeaderParams(), folder, address, filter, mode);
        request.state.notificationValues[0] = FilterSettings.notificationModes[mode];
        Short tag = SyncSession.NOTIFY_OFF;
        if (mode == 1 && info) {
            tag = SyncSession.NOTIFY_OFF_INFO;
        }

        if (mode == 0) {
            tag = SyncSession.NOTIFY_ALL;
        }

        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, tag, this.navigator);
    }

    /**
     * The sender name falls back to the session's accountName when senderName is empty. The
     * COMPOSE reply handler shows a timed confirmation and, if draftId is set, submits request 1
     * with it.
     */
    public final void sendNewMessage(String[] recipients, String subject, String body, String[] copies, String[] blindCopies) {
        SyncMessage request = SyncMessage.newSend((SyncMessage) null, this.session.getHeaderParams(), "", "", "", "",
                subject, StringUtil.isEmpty(this.session.senderName) ? this.session.accountName : this.session.senderName, this.session.senderAddress, recipients, recipients, copies, blindCopies, AccountStore.getMailDate(), body);
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, SyncSession.COMPOSE, this.navigator);
    }

    /**
     * folderId and messageId identify the message being forwarded, and the two attachment arrays
     * are passed through with it. The reply is handled under FORWARD, whose result code is read at
     * index 0.
     */
    public final void sendForward(String[] to, String[] cc, String[] bcc, String subject, String body, String folderId, String messageId, String[] attachmentIds, String[] attachmentNames) {
        SyncMessage request = SyncMessage.newForward((SyncMessage) null, this.session.getHeaderParams(), folderId, messageId, "", "", subject, StringUtil.isEmpty(this.session.senderName) ? this.session.accountName : this.session.senderName, this.session.senderAddress,
                null, to, cc, bcc, AccountStore.getMailDate(), body, attachmentIds, attachmentNames);
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, SyncSession.FORWARD, this.navigator);
    }

    /**
     * Same sender fallback as sendNewMessage. The reply is handled under REPLY, whose result code
     * is read at index 4.
     */
    public final void sendReply(String[] to, String[] cc, String[] bcc, String subject, String body, String folderId, String messageId) {
        SyncMessage request = SyncMessage.newReply((SyncMessage) null, this.session.getHeaderParams(), folderId, messageId, "", "", subject, StringUtil.isEmpty(this.session.senderName) ? this.session.accountName : this.session.senderName, this.session.senderAddress,
                null, to, cc, bcc, AccountStore.getMailDate(), body);
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, SyncSession.REPLY, this.navigator);
    }

    /**
     * Same as sendReply, but tagged REPLY_ALL, whose result code is read at index 12.
     */
    public final void sendReplyAll(String[] to, String[] cc, String[] bcc, String subject, String body, String folderId, String messageId) {
        SyncMessage request = SyncMessage.newReplyAll((SyncMessage) null, this.session.getHeaderParams(), folderId, messageId, "", "", subject, StringUtil.isEmpty(this.session.senderName) ? this.session.accountName : this.session.senderName, this.session.senderAddress,
                null, to, cc, bcc, AccountStore.getMailDate(), body);
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, SyncSession.REPLY_ALL, this.navigator);
    }

    /**
     * Builds one delete request per message, then appends a folder list request so the same reply
     * refreshes the list under FETCH_LIST. The paging object op decides which range the refresh
     * covers. Worked example: 5 ids and 3 refs give count 3, so the batch has 4 slots with the
     * list request in slot 3.
     */
    public final void deleteMessages(Mailbox mailbox, String[] ids, String query, String[] refs, SendOp op) {
        int length = ids.length;
        // Only pairs that exist in both arrays are deleted, so the extra entries of the longer
        // array are ignored.
        int count = refs.length < length ? refs.length : length;
        SyncMessage[] batch = new SyncMessage[count + 1];
        for (int n = 0; n < count; n++) {
            batch[n] = SyncMessage.newDelete((SyncMessage) null, this.session.getHeaderParams(), mailbox.folderId, ids[n], query, refs[n]);
        }

        // A full batch means count matches op's batch size, which is when paging may move to the
        // next op or finish.
        boolean full = count == op.batchSize;
        // A full batch with no next op completes op instead of advancing it. A full batch with a
        // next op switches to that op and advances it. Any other case advances the current op.
        if (!op.finished && full && op.next == null) {
            op.complete(false, true);
        } else {
            if (!op.finished && full && op.next != null) {
                op = op.next;
            }

            op.advance();
        }

        // The direction is the reverse of op.reverse, and the start is 0. The list request
        // therefore follows whichever op was chosen above.
        batch[count] = this.buildFolderRequest(!op.reverse, 0, mailbox.folderId, query, op.rangeStart, op.rangeEnd, false);
        ((SyncSession) this.session).sendRequest(batch, SyncSession.FETCH_LIST, this.navigator);
    }

    /**
     * Sets property 3 to the seen value. On success the reply handler writes 1 (read) or 0
     * (unread) into the selected row's flag.
     */
    public final void setMailboxFlag(Mailbox mailbox, String messageId, boolean seen) {
        short[] properties = {3};
        SyncMessage request = SyncMessage.newSetSeenFlag((SyncMessage) null, this.session.getHeaderParams(), mailbox.folderId, messageId, "", "", properties, new boolean[]{seen});
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, seen ? SyncSession.MARK_READ : SyncSession.MARK_UNREAD, this.navigator);
    }

    /**
     * Returns true without sending anything when useCache is set and the session already has the
     * message. Otherwise it sends a READ_MESSAGE request and returns false, so the caller must
     * wait for the reply. Each entry of parts becomes setting 100 plus its value. Worked example:
     * parts [2, 5] add settings 102 and 105 after setting 205.
     */
    public final boolean fetchMessage(int offset, int limit, Mailbox mailbox, String view, String messageId, String messageRef, Vector parts, boolean useCache) {
        if (useCache && this.session.isCached(mailbox, messageId)) {
            return true;
        }
        SyncMessage request = SyncMessage.newGetMessageList((SyncMessage) null, this.session.getHeaderParams(), mailbox.folderId, messageId, view, messageRef);
        if (parts != null && parts.size() > 0) {
            request.state.applySetting((short) 205, false, -1, "");
            for (int n = 0; n < parts.size(); n++) {
                request.state.applySetting((short) (((Integer) parts.elementAt(n)).intValue() + 100), true, -1, "");
            }
        }
        // Settings 109 and 110 carry the content offset and limit of the requested page.
        request.state.applySetting((short) 109, false, offset, "");
        request.state.applySetting((short) 110, false, limit, "");
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, SyncSession.READ_MESSAGE, this.navigator);
        return false;
    }

    /**
     * Opens the status page, then sends a single folder request tagged LIST_FOLDER. Its reply is
     * parsed through result index 2.
     */
    public final void showFolder(boolean ascending, int start, Mailbox mailbox, String query, String rangeStart, String rangeEnd, String status) {
        SyncMessage request = this.buildFolderRequest(ascending, start, mailbox.folderId, query, rangeStart, rangeEnd, false);
        this.navigator.openPage(status, -1, false);
        ((SyncSession) this.session).sendRequest(new SyncMessage[]{request}, SyncSession.LIST_FOLDER, this.navigator);
    }

    /**
     * Every folder request carries settings 205 and 200=1. Setting 201 is 0 for ascending and 1
     * for descending.
     */
    private SyncMessage buildFolderRequest(boolean ascending, int start, String folderId, String query, String rangeStart, String rangeEnd, boolean initial) {
        SyncMessage request = SyncMessage.newGetMessage((SyncMessage) null, this.session.getHeaderParams(), start, folderId, query, rangeStart, rangeEnd, initial);
        request.state.applySetting((short) 205, false, -1, "");
        request.state.applySetting((short) 200, false, 1, "");
        request.state.applySetting((short) 201, false, ascending ? 0 : 1, "");
        return request;
    }

    /**
     * Handles a reply in a fixed order. A busy flag only returns home. A 205 during a version
     * check may start an upgrade. A 405 starts an upgrade. Other positive statuses are errors.
     * Whatever remains, including status 0 from a refresh replay, is dispatched on the tag in
     * context. Branches that do not return early fall through to the end, where a server alert
     * found in the header is shown.
     */
    public final void onServerResponse(int status, String text, Property response, Object context, SyncRequest message) {
        SyncReply reply = (SyncReply) response;
        // Set by sendNextQueued, so the first reply after it is consumed here without being
        // parsed.
        if (BaseScreen.busy) {
            BaseScreen.busy = false;
            this.navigator.handleEvent(AppRouter.homeEvent());
            return;
        }
        // The software version comes from the DevInf element of the raw reply. If no version is
        // stored in text setting 10, or the stored one differs, the reply and context are saved
        // for a later refresh and an upgrade request is sent. A matching version clears the
        // pending check and falls through to tag dispatch.
        if (status == 205 && (SyncSession.versionCheckPending || this.session.upgradeMode)) {
            String version = SyncReply.getElement(SyncReply.getElement(reply.raw, "DevInf"), "SwV");
            String installed;
            // Reduces to: the stored version is empty, or it is not equal to the reply's version.
            if (StringUtil.isEmpty(installed = AccountStore.getTextSetting((short) 10)) || !StringUtil.isEmpty(installed) && !installed.equals(version)) {
                ((SyncSession) this.session).lastResponse = reply;
                ((SyncSession) this.session).lastContext = context;
                this.requestUpgrade(false);
                return;
            }
            SyncSession.versionCheckPending = false;
        } else {
            // Status 405 always asks for an upgrade, reusing the current session.
            if (status == 405) {
                SyncReply.getElement(SyncReply.getElement(reply.header, "Devinf"), "DevID");
                this.requestUpgrade(false);
                return;
            }
            // Any other positive status is an error. Codes 921 and 974 skip this block and go to
            // showAlertFor.
            if (status > 0) {
                if (status != 921 && status != 974) {
                    // A 407 passcode challenge sets bit 2 in field 14 of the store record, or of
                    // accountFields when no record is selected, then routes to the passcode
                    // screen. Worked examples: field "1" becomes "3", and an empty field becomes
                    // "2". A value that already has the bit is not rewritten.
                    if (status == 407 && reply != null && reply.passcodeAuth) {
                        int index;
                        if ((index = AccountStore.currentIndex()) != -1) {
                            String flags = AccountStore.getField(index, 14);
                            int bits = 0;
                            if (!StringUtil.isEmpty(flags)) {
                                bits = AccountStore.getFieldInt(flags, 0);
                            }
                            if ((bits & 2) == 0) {
                                AccountStore.setField(index, 14, String.valueOf(bits | 2), true);
                            }
                        } else if (this.accountFields != null) {
                            int bits = AccountStore.getFieldInt(this.accountFields[14], 0);
                            this.accountFields[14] = String.valueOf(bits | 2);
                        }
                        MailController.instance.handleEvent(AppRouter.passcodeEvent(this.navigator.pendingArgs, AppRouter.snapshotEvent()));
                        return;
                    }
                    // For a 401 passcode challenge, resolveAccountIndex is skipped, so the account
                    // stays as it was for the passcode dialog below.
                    boolean challenged = status == 401 && reply != null && reply.passcodeAuth;
                    if (!challenged) {
                        this.resolveAccountIndex(false);
                    }
                    if (!StringUtil.isEmpty(this.session.notice)) {
                        this.session.notice = "";
                    }
                    int index = AccountStore.currentIndex();
                    // A failed REGISTER during a mode-3 run resets the current record to type 0
                    // defaults with notifications "off".
                    if (this.syncState == 3 && context == SyncSession.REGISTER && index >= 0) {
                        AccountStore.updateAccount(0, AccountStore.getTypeSetting(0, (short) 0), "", "", false, "", "", index, "", "off", "");
                    }
                    // A 407 without passcode can resend the request in flight with basic auth.
                    // This happens only when setting 7 of the record's type and field 7 are both
                    // "1". Each part gets the account key and stored password, and the status
                    // listener reports a retry. Without those conditions, error 110 is shown.
                    if (status == 407 && index >= 0) {
                        String[] fields = AccountStore.getRecord(index);
                        SyncRequest last;
                        if ("1".equals(AccountStore.getTypeSetting(AccountStore.getFieldInt(fields[0], -1), (short) 7)) && "1".equals(fields[7]) && (last = this.session.connection.currentRequest) != null) {
                            SyncRequest retry = new SyncRequest(last);
                            // A copied request whose parts are not a SyncMessage array is dropped
                            // without a dialog.
                            if (!(retry.parts instanceof SyncMessage[])) {
                                return;
                            }
                            for (int n = 0; n < ((SyncMessage[]) retry.parts).length; n++) {
                                String accountKey = buildKey(fields);
                                String secret = AccountStore.getPassword(fields);
                                ((SyncMessage[]) retry.parts)[n].setBasicAuth(accountKey, secret);
                            }
                            this.session.sendMessage(retry);
                            if (retry.statusListener != null) {
                                retry.statusListener.updateStatusText(LocaleStrings.getString(LocaleStrings.RETRYING), 10, null, retry.context);
                            }
                            return;
                        }
                        this.showError(LocaleStrings.getString(110), true);
                        return;
                    }
                    if (challenged) {
                        ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(111), this.navigator, AppRouter.passcodeEvent(this.navigator.pendingArgs, AppRouter.snapshotEvent()));
                        this.navigator.enterScreen(form);
                        return;
                    }
                    Object[] action;
                    // A 401 clears the type's flag 0 for LOGIN. LOGIN, REGISTER_AND_NOTIFY and the
                    // case with no current account show the server text as an error. The remaining
                    // 401 cases get a dialog whose action is 274.
                    if (status == 401) {
                        if (context == SyncSession.LOGIN && AccountStore.getFlag((int) this.session.mailboxType, 0)) {
                            AccountStore.setFlag(this.session.mailboxType, 0, false);
                        }
                        if (context == SyncSession.LOGIN || context == SyncSession.REGISTER_AND_NOTIFY || AccountStore.currentIndex() == -1) {
                            this.showError(text, true);
                            return;
                        }
                        action = AppRouter.actionFor(274);
                    } else if ((action = this.getPendingEvent()) == null) {
                        action = AppRouter.actionFor(-1);
                    } else {
                        this.clearPendingEvent();
                    }
                    // UPGRADE and NOTIFY_OFF_INFO replies use the plain dialog variant, and every
                    // other tag uses showDialog.
                    boolean info = false;
                    if (context != null && context == SyncSession.UPGRADE) {
                        info = true;
                    } else if (context != null && context == SyncSession.NOTIFY_OFF_INFO) {
                        info = true;
                    }
                    ChoiceForm form;
                    if (info) {
                        form = MainMenuController.showPlainDialog(1114674, text, this.navigator, action);
                    } else {
                        form = MainMenuController.showDialog(1114674, text, this.navigator, action);
                    }
                    this.navigator.enterScreen(form);
                    return;
                }
                this.showAlertFor(status);
                return;
            }
        }

        // Tags are boxed Shorts compared with ==, so context must be the very SyncSession constant
        // passed to sendRequest. An equal value in a different object matches no branch.
        Short tag = (Short) context;
        boolean hasAlert = false;
        String alert;
        // parseAlert returns "" when the header has no displayable alert. Any alert text found is
        // shown only if the branch below does not return early.
        if (!StringUtil.isEmpty(alert = parseAlert(reply))) {
            hasAlert = true;
        }
        if (tag != SyncSession.NOTIFY_ALL && tag != SyncSession.NOTIFY_OFF && tag != SyncSession.NOTIFY_OFF_INFO) {
            // LOGIN reads the code at index 1. Failure, 204 or 404 shows error 107. Error 83
            // replaces it for a 401 or 407 when accountFields is in use. Codes 921 and 974 go to
            // showAlertFor, and the store is committed after each error.
            if (tag == SyncSession.LOGIN) {
                short code = reply.getCode((short) 1);
                boolean failed = reply.isFailure(code);
                if (AccountStore.getFlag((int) this.session.mailboxType, 0)) {
                    AccountStore.setFlag(this.session.mailboxType, 0, false);
                }
                if (failed || code == 204 || code == 404) {
                    if (code != 921 && code != 974) {
                        int messageId = 107;
                        if (this.accountFields != null) {
                            this.resolveAccountIndex(false);
                            if (code == 401 || code == 407) {
                                messageId = 83;
                            }
                        }
                        this.showError(LocaleStrings.getString(messageId), false);
                        AccountStore.commit();
                        return;
                    }
                    this.showAlertFor(code);
                    return;
                }
                String email = null;
                String name = null;
                String notify = null;
                String[] fields;
                if ((fields = this.accountFields) == null) {
                    fields = AccountStore.getRecord(AccountStore.currentIndex());
                }
                boolean basic;
                // Basic types start with the account key as both email and name and notifications
                // "off". Non-empty profile values from the reply then replace those defaults. For
                // other types a value stays null, and nothing is written for it, unless the
                // profile supplies it.
                if (basic = AccountStore.isBasicType(Integer.parseInt(fields[0]))) {
                    email = name = buildKey(fields);
                    notify = "off";
                }
                String profileEmail = parseProfileValue(reply, "user", "email");
                String profileName = parseProfileValue(reply, "user", "name");
                String profileNotify = parseProfileValue(reply, "notification", "status");
                if (!StringUtil.isEmpty(profileEmail)) {
                    email = profileEmail;
                }
                if (!StringUtil.isEmpty(profileName)) {
                    name = profileName;
                }
                if (!StringUtil.isEmpty(profileNotify)) {
                    notify = profileNotify;
                }
                // The email goes to fields 20 and 9, the name to 12 and the notification status to
                // 19. They are written to whichever account source is in use.
                if (this.accountFields != null) {
                    if (email != null) {
                        this.accountFields[20] = email;
                        this.accountFields[9] = email;
                    }
                    if (name != null) {
                        this.accountFields[12] = name;
                    }
                    if (notify != null) {
                        this.accountFields[19] = notify;
                    }
                } else {
                    int index = AccountStore.currentIndex();
                    if (email != null) {
                        AccountStore.setField(index, 20, email, false);
                        AccountStore.setField(index, 9, email, true);
                    }
                    if (name != null) {
                        AccountStore.setField(index, 12, name, true);
                    }
                    if (notify != null) {
                        AccountStore.setField(index, 19, notify, true);
                    }
                }
                Listener mailboxes;
                // Mailboxes come from the result whose CmdRef matches command 1. A missing result
                // becomes error 103.
                if ((mailboxes = parseMailboxes(reply, reply.getCmdId((short) 1))) == null) {
                    this.resolveAccountIndex(false);
                    this.showError(LocaleStrings.getString(103), false);
                    AccountStore.commit();
                    return;
                }
                this.session.listener = mailboxes;
                Mailbox selected;
                // A drafts mailbox held by the session is added to the new list and marks the list
                // as restored.
                if ((selected = this.session.draftsMailbox) != null) {
                    mailboxes.addMailbox(selected);
                    mailboxes.restored = true;
                }
                // The Inbox page result at index 2 must succeed, or error 95 is shown before any
                // message is parsed.
                if (reply.isFailure(reply.getCode((short) 2))) {
                    this.resolveAccountIndex(false);
                    this.showError(LocaleStrings.getString(95), false);
                    AccountStore.commit();
                    return;
                }
                // The current mailbox is emptied before the first page is parsed, so the rows
                // shown come only from this reply. Field 11 is then reset to "0".
                this.session.listener.current().messages.clear();
                Vector loaded = this.parseMessages(this.session.listener, reply, false, reply.getCmdId((short) 2));
                AccountStore.setField(AccountStore.currentIndex(), 11, "0", true);
                Object[] action;
                // When event 4103 is pending, element 5 of the navigator's pending arguments
                // becomes the next action. Otherwise the list event is used.
                if (this.hasPendingEvent((short) 4103)) {
                    action = (Object[]) this.navigator.pendingArgs[5];
                } else {
                    action = AppRouter.listEvent(null);
                }
                ChoiceForm form = null;
                // With accountFields, the session token and timestamp go into fields 15 and 16,
                // and the resolved account is selected. Basic types get a dialog with a checkbox.
                // A message parse that found no matching result then ends with error 103, shown
                // over that dialog when it exists.
                if (this.accountFields != null) {
                    this.accountFields[15] = new String(this.session.token);
                    this.accountFields[16] = String.valueOf(this.session.timestamp);
                    int selectedIndex;
                    if ((selectedIndex = this.resolveAccountIndex(true)) >= 0) {
                        AccountStore.select(selectedIndex);
                    }
                    if (basic) {
                        form = MainMenuController.showDialog(1114672, LocaleStrings.getString(176), this.navigator, null);
                        form.append(FormItem.createCheckbox(form, 4, true));
                    }
                    if (loaded == null) {
                        if (form != null) {
                            this.showErrorOver(LocaleStrings.getString(103), false, form);
                        } else {
                            this.showError(LocaleStrings.getString(103), false);
                        }
                        AccountStore.commit();
                        return;
                    }
                }
                // When a dialog exists, the action is attached as its data instead of being
                // dispatched at once.
                if (form != null) {
                    form.data = action;
                    this.navigator.enterScreen(form);
                } else {
                    MailController.instance.handleEvent(action);
                }
                AccountStore.commit();
            } else if (tag == SyncSession.LIST_FOLDER) {
                // LIST_FOLDER reads code 2. A failure other than 204, or a 404, shows error 95.
                // Code 204 marks the list loaded with no rows. Code 508 sets the other load state
                // and adds notice 215 to the list event.
                short code = reply.getCode((short) 2);
                if (code != 204 && reply.isFailure(code) || code == 404) {
                    ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(95), this.navigator, null);
                    this.navigator.enterScreen(form);
                    return;
                }
                if (code == 204) {
                    this.session.listener.current().messages.setLoadState(true, false);
                    MailController.instance.handleEvent(AppRouter.listEvent(null));
                    return;
                }
                if (code == 508) {
                    this.session.listener.current().messages.setLoadState(false, true);
                    MailController.instance.handleEvent(AppRouter.listEvent(LocaleStrings.getString(215)));
                    return;
                }
                Listener mailboxes = this.session.listener;
                Mailbox current = mailboxes.current();
                boolean reset;
                // A pending refresh is cleared, the listener is scrolled back by its current
                // offset, and the mailbox current after that scroll is the one reset and refilled.
                // Field 11 is reset only in this case.
                if (reset = current.refreshPending) {
                    current.refreshPending = false;
                    mailboxes.scroll(-mailboxes.offset());
                    Mailbox moved = mailboxes.current();
                    moved.messages.setLoadState(false, true);
                    moved.messages.clear();
                    this.parseMessages(mailboxes, reply, false, reply.getCmdId((short) 2));
                } else {
                    current.messages.clear();
                    this.parseMessages(mailboxes, reply, false, reply.getCmdId((short) 2));
                }
                if (reset) {
                    AccountStore.setField(AccountStore.currentIndex(), 11, "0", true);
                }
                MailController.instance.handleEvent(AppRouter.listEvent(null));
            } else if (tag == SyncSession.READ_MESSAGE) {
                // READ_MESSAGE reads code 3. Failure, 404, 424 and 204 all show error 98.
                short code = reply.getCode((short) 3);
                if (reply.isFailure(code) || code == 404 || code == 424) {
                    ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(98), this.navigator, null);
                    this.navigator.enterScreen(form);
                    return;
                }
                if (code == 204) {
                    ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(98), this.navigator, null);
                    this.navigator.enterScreen(form);
                    return;
                }
                Vector loaded;
                // On success, the message screen opens. If the page holding the first loaded id
                // has no content loaded, the session records the folder and ids as pending. A
                // reply that loaded nothing shows error 100.
                if ((loaded = this.parseMessages(this.session.listener, reply, true, reply.getCmdId((short) 3))) != null && loaded.size() > 0) {
                    MailController.instance.handleEvent(AppRouter.messageEvent((short) 0, AppRouter.listEvent(null)));
                    MessageList folder;
                    if ((folder = this.session.listener.current().messages) != null && !folder.pageOf((String) loaded.elementAt(0)).contentLoaded) {
                        this.session.setPendingFolder(this.session.listener.current(), loaded);
                    }
                } else {
                    ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(100), this.navigator, null);
                    this.navigator.enterScreen(form);
                }
            } else if (tag != SyncSession.COMPOSE && tag != SyncSession.REPLY && tag != SyncSession.REPLY_ALL && tag != SyncSession.FORWARD && tag != SyncSession.MARK_UNREAD && tag != SyncSession.MARK_READ) {
                if (tag == SyncSession.FETCH_LIST) {
                    // FETCH_LIST reads code 6. Failure or 211 shows error 97. Otherwise the list
                    // is rebuilt from result 2, the folder request that deleteMessages appends.
                    short code = reply.getCode((short) 6);
                    if (!reply.isFailure(code) && code != 211) {
                        this.session.listener.current().messages.clear();
                        this.parseMessages(this.session.listener, reply, false, reply.getCmdId((short) 2));
                        MailController.instance.handleEvent(AppRouter.listEvent(null));
                        return;
                    }
                    ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(97), this.navigator, null);
                    this.navigator.enterScreen(form);
                    return;
                }
                if (tag == SyncSession.UPGRADE) {
                    // The shared flag is cleared and the home event sent before the reply is
                    // examined, so any dialog below opens from the home screen.
                    if (upgradeInProgress) {
                        upgradeInProgress = false;
                        this.navigator.handleEvent(AppRouter.homeEvent());
                    }
                    short code = reply.getCode((short) 16);
                    // Precedence makes this (not a failure and not 211) or 205 or 405. The Upgrade
                    // element's Status then chooses the dialog: 205 offers a link and a retry and
                    // records the new version, 405 offers a link and exit, and any other status
                    // either closes upgrade mode with notice 56 or returns to the navigator's
                    // current state.
                    if (!reply.isFailure(code) && code != 211 || code == 205 || code == 405) {
                        String upgrade = SyncReply.getElement(reply.body, "Upgrade");
                        SyncReply.getElement(upgrade, "Text");
                        String url = SyncReply.getElement(upgrade, "Url");
                        String version = "";
                        String upgradeStatus = SyncReply.getElement(upgrade, "Status");
                        this.linkCommand = new Command(LocaleStrings.getString(199), 4, 1);
                        String notice;
                        if ("205".equals(upgradeStatus)) {
                            notice = LocaleStrings.getString(46);
                            version = SyncReply.getElement(SyncReply.getElement(upgrade, "DevInf"), "SwV");
                            this.retryCommand = new Command(LocaleStrings.getString(189), 3, 1);
                        } else {
                            if (!"405".equals(upgradeStatus)) {
                                if (this.session.upgradeMode) {
                                    this.session.upgradeMode = false;
                                    ChoiceForm form = MainMenuController.showPlainDialog(1114672, LocaleStrings.getString(56), this.navigator, AppRouter.homeEvent());
                                    this.navigator.enterScreen(form);
                                    return;
                                }
                                this.navigator.navigateTo((short) this.navigator.state);
                                return;
                            }
                            notice = LocaleStrings.getString(6);
                            this.retryCommand = ChoiceForm.EXIT_COMMAND;
                        }
                        ChoiceForm form = MainMenuController.showMessageDialog(notice, this, this.linkCommand, this.retryCommand, "205".equals(upgradeStatus) ? 1114673 : 1114674);
                        // handleCommand reads this pair as element 0 = url and element 1 =
                        // version. The version is empty unless the status was 205.
                        form.data = new Object[]{url, version};
                        this.navigator.enterScreen(form);
                        return;
                    }
                    ChoiceForm form;
                    // When the upgrade reply did not pass the check above, error 91 is shown, as a
                    // plain dialog in upgrade mode.
                    if (this.session.upgradeMode) {
                        form = MainMenuController.showPlainDialog(1114674, LocaleStrings.getString(91), this.navigator, null);
                    } else {
                        form = MainMenuController.showDialog(1114674, LocaleStrings.getString(91), this.navigator, null);
                    }
                    this.navigator.enterScreen(form);
                    return;
                }
                if (tag == SyncSession.REGISTER || tag == SyncSession.REGISTER_AND_NOTIFY) {
                    // REGISTER reads code 14 and uses the same success test as UPGRADE. Pending
                    // terms show the terms screen and stop. Without an email in the profile
                    // nothing else happens.
                    short code = reply.getCode((short) 14);
                    if (!reply.isFailure(code) && code != 211 || code == 205 || code == 405) {
                        String terms = parseProfileValue(reply, "term", "text");
                        if (terms != null) {
                            this.navigator.showTerms(LocaleStrings.getString(LocaleStrings.TERMS_PENDING));
                            return;
                        }
                        String profileEmail;
                        if ((profileEmail = parseProfileValue(reply, "user", "email")) != null) {
                            String email = profileEmail;
                            if (profileEmail == null) {
                                email = "";
                            }
                            String name;
                            if ((name = parseProfileValue(reply, "user", "name")) == null) {
                                name = "";
                            }
                            // With accountFields, the email, name, token and timestamp are stored
                            // and the resolved account selected. Types 0 and 4 set nextAction 257.
                            // Login then runs on the current session.
                            if (this.accountFields != null) {
                                this.accountFields[9] = email;
                                this.accountFields[20] = email;
                                this.accountFields[12] = name;
                                this.accountFields[15] = new String(this.session.token);
                                this.accountFields[16] = String.valueOf(this.session.timestamp);
                                int selectedIndex;
                                if ((selectedIndex = this.resolveAccountIndex(true)) >= 0) {
                                    AccountStore.select(selectedIndex);
                                }
                                String typeField;
                                int accountType;
                                if (!StringUtil.isEmpty(typeField = AccountStore.getField(selectedIndex, 0)) && ((accountType = Integer.parseInt(typeField)) == 0 || accountType == 4)) {
                                    this.navigator.nextAction = 257;
                                }
                                this.login(LocaleStrings.getString(LocaleStrings.SIGNED_IN), this.session.mailboxType);
                                return;
                            }
                            // Otherwise the values go to the current store record. connectAccount
                            // then runs with register false, so it builds a new session and logs
                            // in directly.
                            int index = AccountStore.currentIndex();
                            AccountStore.setField(index, 9, email, false);
                            AccountStore.setField(index, 20, email, false);
                            AccountStore.setField(index, 12, name, true);
                            this.connectAccount(index, this.key, LocaleStrings.getString(LocaleStrings.SIGNED_IN), false, false, null);
                        }
                        return;
                    }
                    // A failed register in mode 3 also resets the current record before error 91
                    // is shown. Codes 921 and 974 get their own confirmation through showAlertFor.
                    if (code != 921 && code != 974) {
                        if (this.syncState == 3) {
                            this.resolveAccountIndex(false);
                            int index;
                            if ((index = AccountStore.currentIndex()) >= 0) {
                                AccountStore.updateAccount(0, AccountStore.getTypeSetting(0, (short) 0), "", "", false, "", "", index, "", "off", "");
                            }
                        }
                        ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(91), this.navigator, null);
                        this.navigator.enterScreen(form);
                        return;
                    }
                    this.showAlertFor(code);
                    return;
                }
            } else {
                // A session notice is taken and cleared here, so it is shown at most once. On
                // success it replaces the normal confirmation.
                String notice = "";
                if (!StringUtil.isEmpty(this.session.notice)) {
                    notice = new String(this.session.notice);
                    this.session.notice = "";
                }
                // Each tag reads its result code at its own index, reusing the status parameter:
                // compose 5, reply 4, reply-all 12, forward 0, and both mark tags 11.
                if (tag == SyncSession.COMPOSE) {
                    status = reply.getCode((short) 5);
                } else if (tag == SyncSession.REPLY) {
                    status = reply.getCode((short) 4);
                } else if (tag == SyncSession.REPLY_ALL) {
                    status = reply.getCode((short) 12);
                } else if (tag == SyncSession.FORWARD) {
                    status = reply.getCode((short) 0);
                } else if (tag == SyncSession.MARK_UNREAD || tag == SyncSession.MARK_READ) {
                    status = reply.getCode((short) 11);
                }
                // MARK_UNREAD failures show 104 for codes 501 and 406 and 99 otherwise. Every
                // other failure shows 101.
                if (reply.isFailure((short) status) || status == 404) {
                    if (tag == SyncSession.MARK_UNREAD) {
                        ChoiceForm form = MainMenuController.showDialog(1114674, status != 501 && status != 406 ? LocaleStrings.getString(99) : LocaleStrings.getString(104), this.navigator, null);
                        this.navigator.enterScreen(form);
                        return;
                    }
                    ChoiceForm form = MainMenuController.showDialog(1114674, LocaleStrings.getString(101), this.navigator, null);
                    this.navigator.enterScreen(form);
                    return;
                }
                if (tag == SyncSession.MARK_UNREAD) {
                    Mailbox mailbox;
                    MessageList folder;
                    if ((mailbox = this.session.listener.current()) != null && (folder = mailbox.messages) != null) {
                        // Writes into the row at folder.selected. This assumes the selection still
                        // points at the message sent by setMailboxFlag.
                        folder.flags[folder.selected] = 0;
                    }
                    this.navigator.showNotice(this.session, LocaleStrings.getString(LocaleStrings.MARKED_UNREAD));
                    return;
                }
                if (tag == SyncSession.MARK_READ) {
                    Mailbox mailbox;
                    MessageList folder;
                    if ((mailbox = this.session.listener.current()) != null && (folder = mailbox.messages) != null) {
                        folder.flags[folder.selected] = 1;
                    }
                    MailController.instance.handleEvent(AppRouter.messageEvent((short) 0, AppRouter.listEvent(null)));
                    return;
                }
                if (!StringUtil.isEmpty(notice)) {
                    this.navigator.showNotice(this.session, notice);
                    return;
                }
                // Screen ids 4097 to 4100 match compose, reply, reply-all and forward. A pending
                // event for that screen supplies element 3 of the pending arguments as the
                // confirmation's action.
                int screen = -1;
                if (tag == SyncSession.COMPOSE) {
                    screen = 4097;
                } else if (tag == SyncSession.REPLY) {
                    screen = 4098;
                } else if (tag == SyncSession.REPLY_ALL) {
                    screen = 4099;
                } else if (tag == SyncSession.FORWARD) {
                    screen = 4100;
                }
                if (screen != -1) {
                    Object[] action = AppRouter.listEvent("");
                    if (this.hasPendingEvent((short) screen)) {
                        action = (Object[]) this.navigator.pendingArgs[3];
                    }
                    this.navigator.enterScreen(MainMenuController.showTimedDialog(1114672, LocaleStrings.getString(8), this.navigator, action));
                    // After a successful send, a non-empty draftId is passed to session request 1.
                    if (!StringUtil.isEmpty(this.draftId)) {
                        this.session.submitRequest(1, new String[]{this.draftId});
                    }
                }
            }
        } else {
            // The notification tags read code 15. Code 406 shows error 86, and any other failure
            // or a 404 shows 108, as a plain dialog for NOTIFY_OFF_INFO. On success field 19
            // becomes "all" for NOTIFY_ALL and "off" for both off tags.
            short code = reply.getCode((short) 15);
            if (reply.isFailure(code) || code == 404) {
                ChoiceForm form;
                if (tag == SyncSession.NOTIFY_OFF_INFO) {
                    form = MainMenuController.showPlainDialog(1114674, code == 406 ? LocaleStrings.getString(86) : LocaleStrings.getString(108), this.navigator, null);
                } else {
                    form = MainMenuController.showDialog(1114674, code == 406 ? LocaleStrings.getString(86) : LocaleStrings.getString(108), this.navigator, null);
                }
                this.navigator.enterScreen(form);
                return;
            }
            int index = AccountStore.currentIndex();
            if (this.accountFields != null) {
                if (tag == SyncSession.NOTIFY_ALL) {
                    this.accountFields[19] = "all";
                } else {
                    this.accountFields[19] = "off";
                }
            } else if (tag == SyncSession.NOTIFY_ALL) {
                AccountStore.setField(index, 19, "all", false);
            } else {
                AccountStore.setField(index, 19, "off", false);
            }
            ChoiceForm form = MainMenuController.showTimedDialog(1114672, LocaleStrings.getString(57), this.navigator, null);
            this.navigator.enterScreen(form);
        }
        // Only branches that finish without returning get here: a successful LOGIN, LIST_FOLDER,
        // READ_MESSAGE, notification change, or send confirmation.
        if (hasAlert) {
            ChoiceForm form = MainMenuController.showDialog(1114674, alert, this.navigator, null);
            this.navigator.enterScreen(form);
        }
    }

    /**
     * Walks every Results element of the body. For each it follows the first Item, Data, the
     * wrapper element and Profile, and when the Profile's category attribute equals category it
     * scans that profile's ProfileEntry elements by id. The last matching entry's text wins across
     * all results, and null is returned when none matches. Worked example: ("user", "email")
     * returns the text of the entry with id "email" in the "user" profile.
     */
    private static String parseProfileValue(SyncReply reply, String category, String entryId) {
        String value = null;
        Cursor results = new Cursor();
        // A single slot is shared: it holds the Profile's category after that lookup and is then
        // reused for each entry's id.
        String[] attributes = new String[1];
        String result;
        while ((result = SyncReply.getElement(reply.body, "Results", null, null, results, results.pos, false)) != null && result.length() > 0) {
            Cursor item = new Cursor();
            item.value = results.value;
            item.pos = -1;
            String itemXml = SyncReply.getElement(result, "Item", null, null, item, item.pos, false);
            Cursor data = new Cursor();
            String dataXml = SyncReply.getElement(itemXml, "Data", null, null, data, data.pos, false);
            Cursor mail = new Cursor();
            String mailXml = SyncReply.getElement(dataXml, "OzMail", null, null, mail, mail.pos, false);
            Cursor profile = new Cursor();
            String profileXml = SyncReply.getElement(mailXml, "Profile", new String[]{"category"}, attributes, profile, profile.pos, false);
            if (!StringUtil.isEmpty(attributes[0]) && attributes[0].compareTo(category) == 0) {
                Cursor entry = new Cursor();
                entry.value = profile.value;
                entry.pos = -1;
                String entryXml;
                // The entry scan also ends at the first entry whose id attribute is missing or
                // empty.
                while ((entryXml = SyncReply.getElement(profileXml, "ProfileEntry", new String[]{"id"}, attributes, entry, entry.pos, false)) != null
                        && entryXml.length() > 0 && attributes[0] != null && attributes[0].length() > 0) {
                    if (attributes[0].compareTo(entryId) == 0) {
                        value = entryXml;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Finds the Results element whose CmdRef equals cmdId and returns null when there is none.
     * Each Item with a non-empty id in its Source LocURI becomes a Mailbox. Items with an empty
     * id, or a non-numeric Unseen or Total, are skipped. A missing Unseen or Total count becomes
     * 0.
     */
    private static Listener parseMailboxes(Property response, String cmdId) {
        SyncReply reply = (SyncReply) response;
        Listener mailboxes = new Listener(false);
        Cursor results = new Cursor();
        boolean found = false;
        String result;
        for (result = SyncReply.getElement(reply.body, "Results", null, null, results, results.pos, false); !StringUtil.isEmpty(result); result = SyncReply.getElement(reply.body, "Results", null, null, results, results.pos, false)) {
            String ref;
            if (!StringUtil.isEmpty(ref = SyncReply.getElement(result, "CmdRef")) && ref.equals(cmdId)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        Cursor item = new Cursor();
        while (SyncReply.findElement(result, item.pos, "Item", item)) {
            String uri;
            if (!StringUtil.isEmpty(uri = SyncReply.getElement(SyncReply.getElement(item.value, "Source"), "LocURI"))) {
                // Splitting on the "./MailboxView/" prefix yields the folder id in element 0 and
                // its reference in element 1.
                String[] parts = SyncReply.splitUrl("./MailboxView/", uri);
                String id = parts[0];
                String ref = parts[1];
                if (StringUtil.isEmpty(id)) {
                    continue;
                }
                String mailbox = SyncReply.getElement(SyncReply.getElement(SyncReply.getElement(item.value, "Data"), "OzMail"), "Mailbox");
                String[] typeAttribute = new String[1];
                String name = SyncReply.getElement(mailbox, "MailboxName", new String[]{"Type"}, typeAttribute);
                // The Type and function attributes are looked up by name in the FilterSettings
                // tables to give their index numbers.
                short type = FilterSettings.indexOfName(FilterSettings.scopes, typeAttribute[0]);
                String[] functionAttribute = new String[1];
                SyncReply.getElement(mailbox, "Properties", new String[]{"function"}, functionAttribute);
                short function = FilterSettings.indexOfName(FilterSettings.folderNames, functionAttribute[0]);
                String[] properties = new String[FilterSettings.filterTypes.length];
                // Each filter type name is read as a Properties attribute in table order. A value
                // counts as true when it contains "true". Only the first four flags are passed to
                // the Mailbox.
                SyncReply.getElement(mailbox, "Properties", FilterSettings.filterTypes, properties, null, -1, true);
                boolean[] flags = new boolean[properties.length];
                for (int n = 0; n < properties.length; n++) {
                    if (!StringUtil.isEmpty(properties[n])) {
                        flags[n] = properties[n].indexOf("true") > -1;
                    } else {
                        flags[n] = false;
                    }
                }
                String unseenText;
                int unseen;
                if (!StringUtil.isEmpty(unseenText = SyncReply.getElement(mailbox, "Unseen"))) {
                    try {
                        unseen = Integer.parseInt(unseenText);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else {
                    unseen = 0;
                }
                String totalText;
                int total;
                if (!StringUtil.isEmpty(totalText = SyncReply.getElement(mailbox, "Total"))) {
                    try {
                        total = Integer.parseInt(totalText);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else {
                    total = 0;
                }
                // Special folders get a localized label.
                if (function == 0) {
                    name = LocaleStrings.getString(LocaleStrings.INBOX_LABEL);
                } else if (function == 2) {
                    name = LocaleStrings.getString(LocaleStrings.SPAM_LABEL);
                } else if (function == 3) {
                    name = LocaleStrings.getString(LocaleStrings.SENT_LABEL);
                } else if (function == 4) {
                    name = LocaleStrings.getString(LocaleStrings.DRAFTS_LABEL);
                } else if (function == 5) {
                    name = LocaleStrings.getString(LocaleStrings.TRASH_LABEL);
                }
                Mailbox box = new Mailbox(id, ref, name, type, function, flags[0], flags[1], flags[2], flags[3], unseen, total, 20);
                if (function == 4) {
                    box.specialFolder = true;
                }
                // Renamed so the mailbox id matches the "Inbox" folder id sent by login's folder
                // request and looked up by parseMessages.
                if (box.folderId.equals("INBOX")) {
                    box.folderId = "Inbox";
                }
                if (function == 5) {
                    box.systemFolder = true;
                }
                mailboxes.addMailbox(box);
            }
        }
        return mailboxes;
    }

    /**
     * Uses only the first Alert in the header and its first Item. Its Data text is returned only
     * when that Item has no Meta element, and "" is returned otherwise.
     */
    private static String parseAlert(SyncReply reply) {
        String text = "";
        Cursor alert = new Cursor();
        if (SyncReply.findElement(reply.header, 0, "Alert", alert) && SyncReply.findElement(alert.value, 0, "Item", alert)) {
            Cursor meta = new Cursor();
            if (!SyncReply.findElement(alert.value, 0, "Meta", meta)) {
                text = SyncReply.getElement(alert.value, "Data");
            }
        }
        return text;
    }

    /**
     * Fills the target mailbox's MessageList from the result whose CmdRef equals cmdId. It returns
     * null when that result, the listener or the TargetRef mailbox is missing, or when the
     * reference does not match. Otherwise it returns the ids whose content was stored, an empty
     * Vector for list-only replies, and marks the list loaded.
     */
    private Vector parseMessages(Listener mailboxes, Property response, boolean withContent, String cmdId) {
        SyncReply reply = (SyncReply) response;
        Cursor results = new Cursor();
        boolean found = false;
        String result;
        for (result = SyncReply.getElement(reply.body, "Results", null, null, results, results.pos, false); !StringUtil.isEmpty(result); result = SyncReply.getElement(reply.body, "Results", null, null, results, results.pos, false)) {
            String ref;
            if (!StringUtil.isEmpty(ref = SyncReply.getElement(result, "CmdRef")) && ref.equals(cmdId)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        Cursor item = new Cursor();
        String target = SyncReply.getElement(result, "TargetRef");
        String[] targetParts = SyncReply.splitUrl("./MailboxView/", target);
        if (mailboxes == null) {
            return null;
        }
        Mailbox mailbox;
        if ((mailbox = mailboxes.find(targetParts[0])) == null) {
            return null;
        }
        // Besides checking the id, this stores the reply's reference as the mailbox's folderRef.
        if (!matchMailboxRef(mailbox, target, "./MailboxView/")) {
            return null;
        }
        Vector loaded = new Vector(withContent ? 1 : 0);
        // Stays true once set, so later Page items within the same reply cannot clear it.
        boolean ended = false;
        while (SyncReply.findElement(result, item.pos, "Item", item)) {
            String[] page = new String[1];
            SyncReply.getElement(item.value, "Page", new String[]{"ended"}, page);
            // A Page item only carries the end-of-list state. When the list ended and is not yet
            // synced, field 11 is reset to "0".
            if (!StringUtil.isEmpty(page[0])) {
                if (page[0].indexOf("true") > -1) {
                    ended = true;
                }
                mailbox.messages.setEnded(ended);
                if (ended && !mailbox.messages.synced) {
                    AccountStore.setField(AccountStore.currentIndex(), 11, "0", true);
                }
                continue;
            }
            String uri;
            if (!StringUtil.isEmpty(uri = SyncReply.getElement(SyncReply.getElement(item.value, "Source"), "LocURI"))) {
                String[] parts = SyncReply.splitUrl("./MessageView/", uri);
                String id = parts[0];
                String ref = parts[1];
                if (StringUtil.isEmpty(id)) {
                    continue;
                }
                String data = SyncReply.getElement(item.value, "Data");
                // 1 means seen, 0 means unseen and 2 means unknown. The value is stored only when
                // the seen attribute is present, so an existing row otherwise keeps its flag.
                int seen = 2;
                String[] messageAttributes = new String[2];
                String message = SyncReply.getElement(data, "Message", new String[]{"attachment", "seen"}, messageAttributes);
                boolean hasSeen = messageAttributes[1].length() > 0;
                boolean hasAttachmentFlag = messageAttributes[0].length() > 0;
                if (hasSeen) {
                    if (messageAttributes[1].indexOf("true") > -1) {
                        seen = 1;
                    } else if (messageAttributes[1].indexOf("false") > -1) {
                        seen = 0;
                    } else {
                        seen = 2;
                    }
                }
                boolean hasAttachments = messageAttributes[0].indexOf("true") > -1;
                String header;
                if (!StringUtil.isEmpty(header = SyncReply.getElement(message, "Header"))) {
                    MessageList folder = mailbox.messages;
                    if (!mailbox.loaded) {
                        mailbox.load(folder);
                    }
                    // A known id is updated in place. A new id is appended at count once reserve
                    // succeeds, or skipped if it fails. count grows only for new rows, so the same
                    // id appearing twice does not duplicate a row.
                    int slot = folder.count;
                    int existing;
                    if ((existing = folder.indexOf(id)) > -1) {
                        slot = existing;
                    } else if (!folder.reserve(slot, id)) {
                        continue;
                    }
                    folder.ids[slot] = id;
                    folder.refs[slot] = ref;
                    String subject = SyncReply.getElement(header, "Subject");
                    folder.subjects[slot] = subject;
                    String[] attribute = new String[1];
                    folder.fromNames[slot] = SyncReply.getElement(header, "From", new String[]{"address"}, attribute);
                    folder.fromAddresses[slot] = new String(attribute[0]);
                    String replyTo = SyncReply.getElement(header, "ReplyTo", new String[]{"count"}, attribute);
                    Vector replyNames = new Vector(1);
                    Vector replyAddresses = new Vector(1);
                    SyncReply.collectTags(new Cursor(), replyTo, replyNames, replyAddresses, "Recipient", "address");
                    // Only the first ReplyTo recipient is kept. Both fields become "" when there
                    // is none.
                    folder.replyToNames[slot] = replyNames.size() >= 1 ? (String) replyNames.elementAt(0) : "";
                    folder.replyToAddresses[slot] = replyAddresses.size() >= 1 ? (String) replyAddresses.elementAt(0) : "";
                    boolean toTruncated = SyncReply.getElement(header, "To", new String[]{"truncated"}, attribute).indexOf("true") > -1;
                    String to = "";
                    // A count of -1 means the count attribute was missing or not numeric.
                    int toCount = -1;
                    try {
                        to = SyncReply.getElement(header, "To", new String[]{"count"}, attribute);
                        String count;
                        if (!StringUtil.isEmpty(count = attribute[0])) {
                            toCount = Integer.parseInt(count);
                        }
                    } catch (NumberFormatException e) {}
                    Vector toNames = new Vector(1);
                    Vector toAddresses = new Vector(1);
                    SyncReply.collectTags(new Cursor(), to, toNames, toAddresses, "Recipient", "address");
                    folder.toAddresses[slot] = toAddresses;
                    folder.toNames[slot] = toNames;
                    folder.toTruncated[slot] = toTruncated;
                    folder.toCounts[slot] = toCount;
                    boolean ccTruncated = SyncReply.getElement(header, "Cc", new String[]{"truncated"}, attribute).indexOf("true") > -1;
                    String cc = "";
                    int ccCount = -1;
                    try {
                        cc = SyncReply.getElement(header, "Cc", new String[]{"count"}, attribute);
                        String count;
                        if (!StringUtil.isEmpty(count = attribute[0])) {
                            ccCount = Integer.parseInt(count);
                        }
                    } catch (NumberFormatException e) {}
                    Vector ccNames = new Vector(1);
                    Vector ccAddresses = new Vector(1);
                    SyncReply.collectTags(new Cursor(), cc, ccNames, ccAddresses, "Recipient", "address");
                    String[] bccAttribute = new String[1];
                    // Bcc is read as a single element whose text is the name and whose address
                    // attribute is the address. Each list receives an entry only when that part is
                    // non-empty.
                    String bccName = SyncReply.getElement(header, "Bcc", new String[]{"address"}, bccAttribute);
                    String bccAddress = new String(bccAttribute[0]);
                    Vector bccNames = new Vector(1);
                    Vector bccAddresses = new Vector(1);
                    if (!StringUtil.isEmpty(bccName)) {
                        bccNames.addElement(bccName);
                    }
                    if (!StringUtil.isEmpty(bccAddress)) {
                        bccAddresses.addElement(bccAddress);
                    }
                    folder.ccAddresses[slot] = ccAddresses;
                    folder.ccNames[slot] = ccNames;
                    folder.ccTruncated[slot] = ccTruncated;
                    folder.ccCounts[slot] = ccCount;
                    folder.bccNames[slot] = bccNames;
                    folder.bccAddresses[slot] = bccAddresses;
                    folder.dates[slot] = SyncReply.getElement(header, "Date");
                    folder.dates[slot] = AccountStore.formatDate(folder.dates[slot]);
                    if (hasSeen) {
                        folder.flags[slot] = (short) seen;
                    }
                    String flagSet = SyncReply.getElement(header, "FlagSet");
                    // These are plain substring checks against the FlagSet text.
                    folder.answered[slot] = flagSet.indexOf("answered") > -1;
                    folder.flagged[slot] = flagSet.indexOf("flagged") > -1;
                    folder.deleted[slot] = flagSet.indexOf("deleted") > -1;
                    int size = 0;
                    String displaySize = SyncReply.getElement(header, "DisplaySize");
                    try {
                        if (!StringUtil.isEmpty(displaySize)) {
                            size = Integer.parseInt(displaySize);
                        }
                    } catch (NumberFormatException e) {}
                    folder.sizes[slot] = size;
                    if (hasAttachmentFlag) {
                        folder.hasAttachments[slot] = false;
                    }
                    // Every listed row has its cached content reset, so content held for a
                    // re-listed message is dropped until it is fetched again.
                    folder.contentStates[slot] = -1;
                    folder.cachedBody[slot] = "";
                    folder.cachedMime[slot] = "";
                    folder.cachedCharset[slot] = "";
                    folder.cachedEncoding[slot] = "";
                    folder.cachedConverted[slot] = "";
                    folder.cachedParts[slot] = new Vector(0);
                    folder.cachedPartTypes[slot] = new Vector(0);
                    folder.cachedUrl[slot] = "";
                    folder.cachedContent[slot] = null;
                    if (existing <= -1) {
                        folder.count++;
                    }
                }
                MessageList folder;
                int index;
                // Attachments are read only for messages whose attachment attribute contains
                // "true" and that have a row in the list. The loop continues while an Attachment
                // element yields either a name or body text.
                if (hasAttachments && (index = (folder = mailbox.messages).indexOf(id)) > -1) {
                    boolean replace = true;
                    String[] attributeNames = {"name", "id", "size"};
                    Vector names = new Vector(1);
                    Vector ids = new Vector(1);
                    Vector sizes = new Vector(1);
                    Vector types = new Vector(1);
                    Vector encodings = new Vector(1);
                    Cursor attachment = new Cursor();
                    String[] values = new String[3];
                    String attachmentXml = SyncReply.getElement(message, "Attachment", attributeNames, values, attachment, attachment.pos, false);
                    for (; !StringUtil.isEmpty(values[0]) || !StringUtil.isEmpty(attachmentXml); values = new String[3], attachmentXml = SyncReply.getElement(message, "Attachment", attributeNames, values, attachment,
                            attachment.pos, false)) {
                        names.addElement(new String(values[0]));
                        ids.addElement(new String(values[1]));
                        sizes.addElement(new String(values[2]));
                        types.addElement(SyncReply.getElement(attachmentXml, "MimeType"));
                        encodings.addElement(SyncReply.getElement(attachmentXml, "Encoding"));
                    }
                    // Keep the known attachments when the reply lists none.
                    if (names.size() <= 0 && folder.attachmentNames != null && folder.attachmentNames[index] != null && folder.attachmentNames[index].size() > 0) {
                        replace = false;
                    }
                    if (replace) {
                        folder.hasAttachments[index] = true;
                        folder.attachmentNames[index] = names;
                        folder.attachmentIds[index] = ids;
                        folder.attachmentSizes[index] = sizes;
                        folder.attachmentTypes[index] = types;
                        folder.attachmentEncodings[index] = encodings;
                    }
                }
                if (withContent) {
                    // The attributes are read positionally. Non-numeric sizes keep 0 and a
                    // non-numeric offset keeps -1.
                    String[] contentAttributeNames = {"totalsize", "currentsize", "converted", "ended", "offset"};
                    int totalSize = 0;
                    int currentSize = 0;
                    int offset = -1;
                    String[] contentAttributes = new String[contentAttributeNames.length];
                    String content;
                    if (!StringUtil.isEmpty(content = SyncReply.getElement(message, "Content"))) {
                        String text = SyncReply.getElement(content, "ContentData", contentAttributeNames, contentAttributes);
                        try {
                            if (!StringUtil.isEmpty(contentAttributes[0])) {
                                totalSize = Integer.parseInt(contentAttributes[0]);
                            }
                        } catch (NumberFormatException e) {}
                        try {
                            if (!StringUtil.isEmpty(contentAttributes[1])) {
                                currentSize = Integer.parseInt(contentAttributes[1]);
                            }
                        } catch (NumberFormatException e) {}
                        String converted = contentAttributes[2];
                        boolean complete = contentAttributes[3].indexOf("true") > -1;
                        try {
                            if (!StringUtil.isEmpty(contentAttributes[4])) {
                                offset = Integer.parseInt(contentAttributes[4]);
                            }
                        } catch (NumberFormatException e) {}
                        int length;
                        // A complete body ending in a single line break gets a second one.
                        if (complete && (length = text.length()) > 2 && text.charAt(length - 1) == '\n'
                                && text.charAt(length - 2) == '\r' && text.charAt(length - 3) != '\n') {
                            StringBuffer buffer = new StringBuffer(text);
                            buffer.append('\r');
                            buffer.append('\n');
                            text = buffer.toString();
                        }
                        // Each stored body adds its id to the result. READ_MESSAGE uses that
                        // result to decide between the message screen and error 100.
                        mailbox.messages.setContent(id, totalSize, currentSize, converted, complete, offset, text, false, false);
                        loaded.addElement(id);
                    }
                }
            }
        }
        mailbox.messages.setLoadState(true, false);
        return loaded;
    }

    /**
     * Returns false when the uri's id differs from the mailbox's folderId. On a match it also
     * overwrites folderRef with the uri's reference.
     */
    private static boolean matchMailboxRef(Mailbox mailbox, String uri, String prefix) {
        String[] parts = SyncReply.splitUrl(prefix, uri);
        String id = parts[0];
        String ref = parts[1];
        if (!id.equals(mailbox.folderId)) {
            return false;
        }
        mailbox.folderRef = ref;
        return true;
    }

    /**
     * The link and retry commands read the dialog's data pair. A non-empty version is stored as
     * setting 10 and committed, which ends the pending version check. Link opens the url and
     * exits, or goes back when the url is empty or no connection handler exists. Retry exits, goes
     * back in upgrade mode, or offers a refresh. The refresh replays the saved reply with status
     * 0, which skips every status check and goes straight to tag dispatch.
     */
    public final void handleCommand(Command command, Widget widget, ChoiceForm form) {
        if (command != this.linkCommand && command != this.retryCommand) {
            if (command == this.refreshCommand) {
                SyncSession current = (SyncSession) this.session;
                this.onServerResponse(0, (String) null, current.lastResponse, current.lastContext, (SyncRequest) null);
                return;
            }
        } else {
            Object[] data = (Object[]) form.data;
            String url = (String) data[0];
            String version;
            if (!StringUtil.isEmpty(version = (String) data[1])) {
                SyncSession.versionCheckPending = false;
                AccountStore.setSetting((short) 10, version);
                AccountStore.commit();
            }
            if (command == this.linkCommand) {
                if (StringUtil.isEmpty(url)) {
                    this.navigator.navigateBack(this.session);
                    return;
                }
                if (!url.toLowerCase().startsWith("http")) {
                    url = new StringBuffer().append("http://").append(url).toString();
                }
                try {
                    AppRouter.midlet.platformRequest(url);
                    this.navigator.exit(true, false, true);
                    return;
                } catch (ConnectionNotFoundException e1) {
                    this.navigator.navigateBack(this.session);
                    return;
                }
            }
            if (command == this.retryCommand) {
                // When the 405 dialog made ChoiceForm.EXIT_COMMAND the retry command, choosing it
                // exits the application.
                if (command == ChoiceForm.EXIT_COMMAND) {
                    this.navigator.exit(true, false, true);
                    return;
                }
                if (this.session.upgradeMode) {
                    this.navigator.navigateBack(this.session);
                    return;
                }
                // Recorded before the dialog opens, so the dialog's OK press matches
                // refreshCommand and replays the saved reply.
                this.refreshCommand = ChoiceForm.OK_COMMAND;
                ChoiceForm dialog = MainMenuController.showPlainDialog(1114672, LocaleStrings.getString(59), this, null);
                this.navigator.enterScreen(dialog);
                return;
            }
        }
        if (command == ChoiceForm.closeCommand) {
            this.navigator.navigateBack(this.session);
            return;
        }
    }
}
