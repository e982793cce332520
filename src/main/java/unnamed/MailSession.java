/*
 * Keeps one mail account's session: a low-priority worker thread runs numbered requests, queued as
 * newline-joined strings, that load and save the sent list, drafts, the folder list and saved
 * folder messages in keyed record stores. Outgoing requests go to a ConnectionManager, and its
 * responses reach onResponse, which passes them to the subclass's dispatch. The constructor queues
 * the first loads before it starts the connection, and the worker runs requests strictly in queue
 * order. The stores, mailboxes and folder list are shared between the worker and callers and are
 * guarded by folderLock, the static draftsLock and the object's own monitor. Subclasses supply
 * openMailbox, dispatch and getHeaderParams.
 */
package unnamed;

import java.util.Vector;

/**
 * Session handler for a single mail account: manages connection, draft and sent storage.
 */
public abstract class MailSession implements ResponseHandler, Runnable{

    /**
     * Set by stopWorker; the worker loop exits at its next check, then drops its stores and
     * mailboxes.
     */
    private boolean stopped = false;
    private Thread worker;
    /**
     * FIFO of pending requests, each a string whose first field is the request code and whose
     * other fields are its parameters; read and written only under commandsLock.
     */
    private Vector commands;
    private Object commandsLock;
    private MailController progressListener;
    /**
     * Sent-message records, loaded by request 3, trimmed to the newest 20 by setSentIds and
     * written by request 4.
     */
    public String[] sentRecords;
    public ConnectionManager connection;
    public BaseScreen baseScreen;
    // The session of the account in use.
    public static MailSession session;
    public String senderName, senderAddress;
    public boolean upgradeMode = false;

    public String accountId;

    public Listener queue;

    
    public String accountKey;
    public String host, user, password;
    public String accountName;
    public String token;
    public short accountNumber, mailboxType;
    public int sequence;
    /**
     * loadDrafts clears needsSave and savePending when it ends; savePending also decides whether
     * loadDrafts reports progress.
     */
    public boolean flagged, needsSave = true, savePending = false, loading = false;
    public long timestamp;
    /**
     * 1 after construction and after disconnect; isConnected reports true only for 3.
     */
    public int state;
    
    /**
     * Counter behind nextUID; loadDrafts overwrites it with the value stored beside the drafts
     * when one can be read, and appendDrafts writes it back.
     */
    private int nextDraftUid = 100101;
    /**
     * Created lazily when first needed; the drafts and folder stores open the same named store,
     * and each is opened only around its own reads and writes.
     */
    private KeyedRecordStore sentStore, draftsStore, folderStore;
    /**
     * Ids of mailboxes whose messages were saved locally; loaded by request 3 and extended by
     * saveMailbox.
     */
    private Vector folderList;
    
    private Mailbox pendingFolder;
    /**
     * Mailboxes queued by setPendingFolder; request 8 moves the oldest into pendingFolder, so this
     * queue pairs with the order of the queued requests.
     */
    private Vector pendingFolders = new Vector();
    public Mailbox draftsMailbox;
    public Listener listener;
    /**
     * Static, so loadDrafts calls from every session in the process run one at a time.
     */
    public static Object draftsLock = new Object();

    /**
     * Stores the account settings, starts the worker and queues the first loads. Because requests
     * run in queue order, the sent and folder lists (request 3) load before the drafts (request 2)
     * and before any clearing (request 7). Drafts are opened and loaded only when accountKey is
     * not empty.
     */
    public MailSession(String id, String name, short number, String accountPath,
            String hostName, String username, String pwd, String notice,
            short type, BaseScreen screen, MailController progress,
            boolean sentEnabled, String sentPath, SlotPool slots) {
        this.accountId = id;
        this.accountName = name;
        this.accountNumber = number;
        this.accountKey = accountPath;
        this.host = hostName;
        this.user = username;
        this.password = pwd;
        this.flagged = sentEnabled;
        this.mailboxType = type;
        this.baseScreen = screen;
        this.progressListener = progress;

        state = 1;
        this.notice = notice;
        stopped = false;
        worker = new Thread(this);
        commands = new Vector(1);
        commandsLock = new Object();
        folderLock = new Object();
        // Started only after the command queue and both locks exist, because run synchronizes on
        // commandsLock as soon as it begins.
        worker.start();
        worker.setPriority(Thread.MIN_PRIORITY);

        // Parameter for requests that read none; submitRequest copies params, so it needs an
        // array.
        String[] loadMarker = {""};
        // Load the sent list and the folder list.
        submitRequest(3, loadMarker);
        if (!StringUtil.isEmpty(accountKey)) {
            // Special folder for drafts only.
            draftsMailbox = openMailbox("DRAFTS_MB_ID^###^\n", LocaleStrings.getString(LocaleStrings.draftsNameKeys), 10, false);
            draftsMailbox.isDraft = true;
            // Load the drafts.
            submitRequest(2, loadMarker);
            // Request 7 clears the drafts stored with sentPath as their owner, and is queued only
            // when that differs from this account's own key.
            if (!StringUtil.isEmpty(sentPath) && !sentPath.equals(accountKey)) {
                submitRequest(7, new String[]{sentPath});
            }
        }
        // The connection is the slot pool's scheduler, started here; queueMessage and sendMessage
        // submit to it.
        connection = slots.scheduler;
        connection.start();
        // Set default event listener.
        queue = new Listener(true);
    }

    /**
     * Synchronized, so concurrent callers get distinct, increasing ids; the first call returns
     * "100101" unless loadDrafts restored a stored counter first.
     */
    public synchronized String nextUID() {
        return Integer.toString(nextDraftUid++);
    }
    //init mailbox
    public abstract Mailbox openMailbox(String id, String name, int capacity, boolean sent);
    public abstract void dispatch(int result, Property property, Object token, SyncRequest source);
    public abstract String[] getHeaderParams();

    /**
     * Queues the target mailbox and hands the message list to the worker as request 8, which takes
     * the mailboxes in the order they were queued.
     */
    public final void setPendingFolder(Mailbox mb, Vector messages) {
        // Added before the request is queued, so that when request 8 runs its mailbox is already
        // in the queue.
        pendingFolders.addElement(mb);
        String[] msgs = AccountStore.vectorToArray(messages);
        submitRequest(8, msgs);
    }
    
    /**
     * Guards folderStore and folderList in saveMailbox, addIndexEntry, saveFolderList and
     * isCached; saveMailbox calls saveFolderList while holding it, which Java monitors allow.
     */
    private Object folderLock;
    private void saveFolderList() {
        // Save the folder list in the account.
        synchronized (folderLock) {
            // Same key that request 3 reads the folder list from, so the two must stay alike for a
            // saved list to load again.
            String key = new StringBuffer().append("LD@^^#%#_Folder_List(@#$\n").append(accountKey).append("\n").append(accountNumber).toString();
            // Does nothing until a store exists and a folder list has been loaded.
            if (folderStore != null) {
                if (folderList != null) {
                    String[] data = AccountStore.vectorToArray(folderList);
                    folderStore.deleteKey(key);
                    folderStore.writeRecord(key, data);
                }
            }
        }
    }
    /**
     * Runs on the worker for request 8 after pendingFolder is set. The first time a folder is
     * saved its id is added to folderList and the list is persisted; then the messages are written
     * under a key built from the folder id and this account.
     */
    private void saveMailbox(Vector msgs) {
        if (pendingFolder == null ||msgs == null) {
            return;
        }

        // Save the messages to the pending mailbox.
        synchronized (folderLock) {
            if (folderStore == null) {
                folderStore = new KeyedRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false, "!@$234*@_DRAFTS_FOLDER");
            }
            // The store is opened only for the duration of this save and closed again before the
            // lock is released.
            folderStore.setOpen(true);
            int index = folderList.indexOf(pendingFolder.id);
            if (index < 0) {
                folderList.addElement(pendingFolder.id);
                saveFolderList();
            }
            String extra = buildKey(pendingFolder.id, accountKey);
            pendingFolder.saveMessages(folderStore, msgs, false, true, extra, pendingFolder.name);
            folderStore.setOpen(false);
        }
    }
    // Builds a record key from the owner, the account number and the mailbox id, one per line.
    private String buildKey(String mailboxId, String owner)
    {
        StringBuffer buf = new StringBuffer(owner);
        buf.append("\n");
        buf.append(Integer.toString(accountNumber));
        buf.append("\n");
        buf.append(mailboxId);
        return buf.toString();
    }
    /**
     * Callable from outside the worker; holding folderLock keeps it from interleaving with
     * saveMailbox and isCached on the shared store. Returns false for a null mailbox, an empty
     * entry, or when the mailbox reports that adding the entry failed.
     */
    public final boolean addIndexEntry(Mailbox mb, String entry) {
        if (mb == null || StringUtil.isEmpty(entry)) {
            return false;
        }
        // Save the draft to the pending mailbox.
        boolean failed = false;
        synchronized (folderLock) {
            if (folderStore == null) {
                folderStore = new KeyedRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1,
                    false, "!@$234*@_DRAFTS_FOLDER");
            }
            folderStore.setOpen(true);
            String key = buildKey(mb.id, accountKey);
            if (!mb.addIndexEntry(folderStore, entry, key, mb.name)) {
                failed = true;
            }
            folderStore.setOpen(false);
        }
        if (failed) {
            return false;
        }
        return true;
    }
    /**
     * Handles requests 5, 6 and 7 on the worker. With an empty entry it clears this account's
     * drafts records; otherwise it first loads the drafts stored under entry, then clears them
     * with entry as the owner. In both cases it then clears the records of every folder in
     * folderList under this account's key, if a folder store and list exist, reporting progress at
     * 25, 45 (second case only), 65 and 90.
     */
    private synchronized void clearDrafts(String entry) {
        if (this.progressListener != null) {
            this.progressListener.updateStatusText(null, 25, null, null);
        }
        String key;
        if (this.draftsStore == null) {
            this.draftsStore = new KeyedRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1,
                false, "!@$234*@_DRAFTS_FOLDER");
        }

        // Built only so its id gives the drafts key for the clear below.
        Mailbox mb = new Mailbox("DRAFTS_MB_ID^###^\n",
                LocaleStrings.getString(LocaleStrings.draftsNameKeys), 10, false);
        mb.isDraft = true;

        if (StringUtil.isEmpty(entry)) {
            this.draftsStore.setOpen(true);
            key = buildKey(mb.id, accountKey);
            mb.clearRecords(this.draftsStore, key);
            this.draftsStore.setOpen(false);
        } else {
            this.draftsStore.setOpen(true);
            // loadDrafts does not open the store itself, so it is opened around the call; the call
            // replaces draftsMailbox, which the clear below then uses.
            loadDrafts(entry);
            this.draftsStore.setOpen(false);
            if (this.progressListener != null) {
                this.progressListener.updateStatusText(null, 45, null, null);
            }
            this.draftsStore.setOpen(true);
            // Here the entry, not accountKey, is the owner part of the key, the same as in loadDrafts.
            key = buildKey(this.draftsMailbox.id, entry);
            this.draftsMailbox.clearRecords(this.draftsStore, key);
            this.draftsStore.setOpen(false);
        }

        if (this.progressListener != null) {
            this.progressListener.updateStatusText(null, 65, null, null);
        }
        if ((this.folderStore != null) && (this.folderList != null)) {
            for (int i = 0; i < this.folderList.size(); i++) {
                String folderId = (String) this.folderList.elementAt(i);
                // Constructed just to carry this folder id into buildKey and clearRecords.
                Mailbox folder = new Mailbox(folderId, "",
                        "dummy", (short) 0, (short) 0,
                        false, false, false, false, 0, 0, 10);
                this.folderStore.setOpen(true);
                key = buildKey(folder.id, accountKey);
                folder.clearRecords(this.folderStore, key);
                this.folderStore.setOpen(false);
            }
        }
        if (this.progressListener != null) {
            this.progressListener.updateStatusText(null, 90, null, null);
        }
    }
    /**
     * Progress is reported only while savePending is set. Any failure reading the stored UID is
     * swallowed, and nextDraftUid then keeps its current value.
     */
    private synchronized void loadDrafts(String entry) {
        // Static lock, so drafts loads from different sessions do not overlap.
        synchronized (draftsLock) {
            String key;
            if ((this.progressListener != null) && (savePending)) {
                this.progressListener.updateStatusText(null, 10, null, null);
            }
            final String name = "DRAFTS_MB_ID^###^\n";
            final String title = LocaleStrings.getString(LocaleStrings.draftsNameKeys);
            // The subclass builds the mailbox; it replaces draftsMailbox below even when loading
            // fails part way.
            Mailbox mb = openMailbox(name, title, 10, false);
            mb.isDraft = true;

            if (this.draftsStore == null) {
                this.draftsStore = new KeyedRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1,
                    false, "!@$234*@_DRAFTS_FOLDER");
            }
            if ((this.progressListener != null) && (savePending)) {
                this.progressListener.updateStatusText(null, 20, null, null);
            }
            try {
                // The owner part of the key is entry, so drafts saved under another owner can be
                // loaded.
                key = buildKey(mb.id, entry);
                mb.loadMessages(draftsStore, -1, true, key, mb.name);
                if ((progressListener != null) && (savePending)) {
                    progressListener.updateStatusText(null, 50, null, null);
                }
                // The stored UID counter sits under a prefix plus the mailbox key, which matches
                // what appendDrafts writes when entry equals accountKey.
                key = new StringBuffer().append("LD_L@($93482").append(buildKey(mb.id, entry)).toString();
                String[] val = draftsStore.readRecord(key);

                // Exactly one value is expected; anything else counts as missing and leaves the
                // counter unchanged.
                if ((val == null) || (val.length != 1)) {
                    throw new Exception("Invalid mLastDraftsUID!");
                }

                nextDraftUid = Integer.parseInt(val[0]);
            } catch (Exception e) {
            }
            if ((progressListener != null) && (savePending)) {
                progressListener.updateStatusText(null, 75, null, null);
            }
            draftsMailbox = mb;
            if (this.listener != null) {
                // Tells the listener about the new drafts mailbox, if one is set.
                this.listener.notifyMailbox(this.draftsMailbox);
            }
            if ((progressListener != null) && (savePending)) {
                progressListener.updateStatusText(null, 90, null, null);
            }
        }
        needsSave = false;
        savePending = false;
    }

    /**
     * Appends records to sentRecords, keeping only the newest 20, then queues request 4 to persist
     * them; null records are ignored.
     */
    public final void setSentIds(String[] records) {
        if (records == null) {
            return;
        }
        // Treated as empty when request 3 found nothing stored.
        if (sentRecords == null) {
            sentRecords = new String[0];
        }
        // Example: 15 stored and 10 new give len 25 and oldLen 5, so old entries 5..14 fill slots
        // 0..9 and the new ones fill 10..19. With 25 new, only the last 20 of them are kept. With
        // 3 stored and 4 new, the array grows to 7.
        int len = records.length >= 20 ? 20 : records.length + sentRecords.length;
        if (len >= 20) {
            if (records.length >= 20) {
                sentRecords = new String[20];
                System.arraycopy(records, records.length - 20, sentRecords, 0, 20);
            } else {
                String[] tempRecords = sentRecords;
                int oldLen = sentRecords.length + records.length - 20;
                sentRecords = new String[20];
                System.arraycopy(tempRecords, oldLen, sentRecords, 0, tempRecords.length - oldLen);
                System.arraycopy(records, 0, sentRecords, tempRecords.length - oldLen, records.length);
            }
        } else {
            String[] tempRecords = sentRecords;
            sentRecords = new String[sentRecords.length + records.length];
            System.arraycopy(tempRecords, 0, sentRecords, 0, tempRecords.length);
            System.arraycopy(records, 0, sentRecords, tempRecords.length, records.length);
        }
        String[] argv = {""};
        submitRequest(4, argv);
    }
    
    /**
     * Request 0 or 12: writes the draft UIDs and messages, passing false where replaceDrafts
     * passes true, then stores nextDraftUid beside them so loadDrafts can restore the counter.
     * Needs draftsStore to exist, which request 2 or loadDrafts creates.
     */
    private synchronized void appendDrafts(String[] uidRecords) {
        if (draftsMailbox != null) {
            String key = buildKey(draftsMailbox.id, accountKey);
            if (progressListener != null) {
                progressListener.updateStatusText(null, 25, null, null);
            }
            draftsStore.setOpen(true);
            draftsMailbox.saveUids(draftsStore, uidRecords, false, key, draftsMailbox.name);
            
            Vector draftRecords = AccountStore.toVector(uidRecords);
            if (progressListener != null) {
                progressListener.updateStatusText(null, 45, null, null);
            }
            draftsMailbox.saveMessages(draftsStore, draftRecords, false, false, key, draftsMailbox.name);

            if (progressListener != null) {
                progressListener.updateStatusText(null, 75, null, null);
            }
            // Store the last draft UID.
            key = new StringBuffer().append("LD_L@($93482").append(key).toString();
            draftsStore.deleteKey(key);
            draftsStore.writeValue(key, Integer.toString(nextDraftUid));
            draftsStore.setOpen(false);
        }
    }
    /**
     * Request 1: the same writes as appendDrafts with the flags set to true, then a reload so
     * draftsMailbox and nextDraftUid reflect what was just stored. The store stays open across the
     * reload because loadDrafts does not open it.
     */
    private synchronized void replaceDrafts(String[] uidRecords) {
        if (draftsMailbox != null) {
            String key = buildKey(draftsMailbox.id, accountKey);
            if (progressListener != null) {
                progressListener.updateStatusText(null, 25, null, null);
            }
            draftsStore.setOpen(true);
            draftsMailbox.saveUids(draftsStore, uidRecords, true, key, draftsMailbox.name);
            Vector draftRecords = AccountStore.toVector(uidRecords);
            if (this.progressListener != null) {
                this.progressListener.updateStatusText(null, 65, null, null);
            }
            draftsMailbox.saveMessages(draftsStore, draftRecords, true, false, key, draftsMailbox.name);
            if (this.progressListener != null) {
                this.progressListener.updateStatusText(null, 80, null, null);
            }
            // Reload the drafts mailbox.
            loadDrafts(accountKey);
            draftsStore.setOpen(false);
        }
    }

    public String notice;

    /**
     * Sets stopped and notifies under commandsLock so a waiting worker wakes, then waits for the
     * worker to finish its loop and drop its stores. With reset set, the connection is cleared as
     * well.
     */
    private void stopWorker(boolean reset)
    {
        stopped = true;
        synchronized (commandsLock) {
            commandsLock.notify();
        }
        try {
            if (worker.isAlive()) {
                worker.join();
            }
        } catch (InterruptedException ie) {
        }
        if (reset) {
            connection.clear(true);
        }
    }

    public final void queueMessage(SyncRequest msg) {
       // Marked with mode 1 before it is submitted; sendMessage submits without touching the mode.
       msg.mode = 1;
       connection.submit(msg, true);
    }

    /**
     * Stops the worker, sets state back to 1 so isConnected returns false, and drops the default
     * listener.
     */
    public final void disconnect(boolean reset) {
        stopWorker(reset);
        state = 1;
        queue = null;
    }
    /**
     * The error message is not passed on; dispatch receives only the result, property, token and
     * request.
     */
    public final void onResponse(int result, String errorMessage, Property property,
            Object token, SyncRequest request) {
        dispatch(result, property, token, request);
    }

    private void selectAccountRecord() {
        // The account is looked up by its name and that index is selected in the account store.
        int index = AccountStore.indexOfAccount(this.accountName);
        AccountStore.select(index);
    }
    // Updates the password if one is given.
    public void setCredentials(String pwd, String extra) {
        if (pwd != null) {
            password = pwd;
        }
    }
    /**
     * Returns the next sequence number, wrapping back to 1 after 999.
     * @return
     */
    public final String nextSequence() {
        // From 0 the first value is 1; from 998 it is 999; from 999 it returns to 1, so values
        // stay within 1..999.
        if (sequence >= 999) {
            sequence = 1;
        } else {
            ++sequence;
        }
        return Integer.toString(sequence);
    }
    
    // Queues a request for the worker thread.
    public final void submitRequest(int req, String[] params) {
        // Example: code 7 with {"path"} becomes {"7", "path"} joined by newlines; run splits the
        // string on the same character, so a parameter holding a newline would turn into several
        // parameters.
        String[] invokeInfo = new String[params.length + 1];
        invokeInfo[0] = Integer.toString(req);
        System.arraycopy(params, 0, invokeInfo, 1, params.length);
        enqueueCommand(StringUtil.join(invokeInfo, '\n', true));
    }
    /**
     * Least number of fields a command needs before its code is parsed.
     */
    private int minArgs = 1;
    public boolean busy = false;
    public final void selectAccount() {
        selectAccountRecord();
    }
    // Execute a pending request.
    public void run() {
        String command;
        String[] args;
        int reqCode = -1;
        try {
            while (true) {
                if (stopped) {
                    break;
                }
                if (stopped) {
                    break;
                }
                synchronized (commandsLock) {
                    if (commands.isEmpty()) {
                        try {
                            // The wait happens inside the lock, and stopped is checked again inside
                            // it. enqueueCommand and stopWorker notify under the same lock, so no
                            // wakeup is lost between the checks and the wait.
                            if (!stopped) {
                                commandsLock.wait();
                            }
                        } catch (InterruptedException ie) {
                            // happens due to stop.
                        }
                        // After waking, the loop checks stopped and the queue again.
                        continue;
                    } else {
                        command = (String) commands.firstElement();
                        commands.removeElementAt(0);
                    }
                    // Reset for every command so a failed parse cannot reuse the previous code or
                    // arguments.
                    reqCode = -1;
                    args = null;
                    // Invalid command, so lose it.
                    if (!StringUtil.isEmpty(command)) {
                        args = StringUtil.split(command, '\n', false);
                        if ((args != null) && (args.length >= minArgs)) {
                            // A code that cannot be read falls back to -1.
                            reqCode = AccountStore.getFieldInt(args[0], -1);
                        }
                    }
                }
                // Empty and unparsable commands end here and are dropped.
                if (reqCode < 0) {
                    continue;
                }
                // A request that throws is dropped; the worker goes on with the next one.
                try {
                    String[] params;
                    switch (reqCode) {
                    case 0:
                    case 12:
                        params = new String[args.length - 1];
                        System.arraycopy(args, 1, params, 0, params.length);
                        appendDrafts(params);
                        break;
                    case 1:
                        params = new String[args.length - 1];
                        System.arraycopy(args, 1, params, 0, params.length);
                        replaceDrafts(params);
                        break;
                    case 2:
                        // Request 2 always creates a new drafts store object before loading.
                        draftsStore = new KeyedRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1,
                            false, "!@$234*@_DRAFTS_FOLDER");
                        draftsStore.setOpen(true);
                        loadDrafts(accountKey);
                        draftsStore.setOpen(false);
                        break;
                    case 3:
                        if (sentStore == null) {
                            sentStore = new KeyedRecordStore("LD@((%##!#!#_Sent", -1, -1,
                                false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        String key = "LD@((%##!#!#_SentRecord";
                        sentStore.setOpen(true);
                        // The stored sent list replaces whatever sentRecords held.
                        sentRecords = sentStore.readRecord(key);
                        sentStore.setOpen(false);
                        // Now load the folder list
                        if (folderStore == null) {
                            folderStore = new KeyedRecordStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1,
                                false, "!@$234*@_DRAFTS_FOLDER");
                        }
                        folderStore.setOpen(true);
                        // Same key that saveFolderList writes.
                        key = "LD@^^#%#_Folder_List(@#$\n" + accountKey + "\n" + Integer.toString(accountNumber);
                        folderList = AccountStore.toVector(folderStore.readRecord(key));
                        folderStore.setOpen(false);
                        break;
                    case 4:
                        if (sentStore == null) {
                            sentStore = new KeyedRecordStore("LD@((%##!#!#_Sent", -1, -1,
                                false, "!@$234*@_GLOBAL_SENT_LIST");
                        }
                        // Request 4 writes the sentRecords that setSentIds built.
                        key = "LD@((%##!#!#_SentRecord";
                        sentStore.setOpen(true);
                        sentStore.deleteKey(key);
                        sentStore.writeRecord(key, sentRecords);
                        sentStore.setOpen(false);
                        break;
                    case 5:
                    case 6:
                    case 7:
                        // params stays null when the command has only its code field.
                        params = null;
                        // With no parameter, clearDrafts clears the account's drafts. Otherwise only
                        // the first parameter is used.
                        if (args.length > 1) {
                            params = new String[args.length - 1];
                            System.arraycopy(args, 1, params, 0, params.length);
                        }
                        if (params == null) {
                            clearDrafts("");
                        } else {
                            clearDrafts(params[0]);
                        }
                        break;

                    case 8:
                        params = new String[args.length - 1];
                        System.arraycopy(args, 1, params, 0, params.length);
                        Vector vec = AccountStore.toVector(params);
                        // With no mailbox queued, firstElement throws and the catch below drops
                        // the request.
                        pendingFolder = (Mailbox) pendingFolders.firstElement();
                        pendingFolders.removeElementAt(0);
                        saveMailbox(vec);
                        break;
                    }
                } catch (Exception ex) {
                }
                // Once stopped, listeners are not told about the last request, and the check at
                // the top of the loop then exits.
                if (stopped) {
                    continue;
                }
                // Notify only needed requests.
                try {
                    // Listeners receive this session and the request code; requests 3, 4, 7 and 8
                    // finish without a notice.
                    switch (reqCode) {
                    case 0:
                    case 12:
                    case 1:
                    case 15:
                    case 14:
                    case 2:
                    case 5:
                    case 6:
                        KeyedRecordStore.notifyListeners(new Object[]{this, new Integer(reqCode)});
                        break;
                    }
                } catch (Exception ex) {
                }
            }
            // Drops stores and mailboxes once the worker has stopped.
            listener = null;
            draftsMailbox = null;
            folderStore = null;
            draftsStore = null;
            sentStore = null;
            Mailbox.flushAll();
        } 
        catch(Exception ex) {
        }
    }

    /**
     * Adding and notifying under the lock the worker waits on means a command queued just before
     * the wait is still seen.
     */
    private void enqueueCommand(String reqItem) {
        synchronized (commandsLock) {
            commands.addElement(reqItem);
            commandsLock.notify();
        }
    }

    public final void sendMessage(SyncRequest mailMessage) {
        connection.submit(mailMessage, true);
    }

    /**
     * Only state 3 counts as connected.
     */
    public final boolean isConnected() {
        if (state == 3)
            return true;
        return false;
    }
    
    public final boolean isSentFolderOn() {
        // Reads field 15 of this account's stored settings; only the exact string "1" counts as
        // on.
        String val = AccountStore.getField(accountNumber, (short) 15);
        if ((val != null) && ("1".equals(val))) {
            return true;
        }
        // Default is off.
        return false;
    }

    /**
     * True when the message's whole body is already kept locally: in the list, or in the store
     * of read messages, from where it is put back into the list.
     */
    public final boolean isCached(Mailbox mb, String id) {
        int i;
        if (mb == null || mb.messages == null || (i = mb.messages.indexOf(id)) < 0) {
            return false;
        }
        // A content state of 1 means the body is already held in the list.
        if (mb.messages.contentStates[i] == 1) {
            return true;
        }
        synchronized (folderLock) {
            // Only folders listed in folderList were saved locally, so other folders are not
            // searched.
            if (folderStore == null || folderList == null || folderList.indexOf(mb.id) < 0) {
                return false;
            }
            folderStore.setOpen(true);
            // Whatever loadText reports is the result; the store is closed again before returning.
            boolean found = mb.loadText(folderStore, buildKey(mb.id, accountKey), id);
            folderStore.setOpen(false);
            return found;
        }
    }

    // True when the current mailbox has received new mail.
    public final boolean hasNew() {
        Mailbox mb;
        return listener != null && (mb = listener.current()) != null && mb.hasNew;
    }
}
