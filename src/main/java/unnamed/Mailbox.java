package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One mailbox (folder) of an account: its server ids, type and state, its message list, and the
 * local cache of its messages in a KeyedRecordStore (an index record of ids under the mailbox key and
 * one record per message under key + "\n" + id). A drafts mailbox's records also hold each
 * draft's To, Cc and Bcc and what its MessageStore keeps beside it.
 */
public class Mailbox {
    public String id;
    public String name;
    public String folderId;
    public String folderRef = "";
    public String folderName;
    public short type;
    public short function;
    public int unseen;
    public int total;
    public MessageList messages;
    public MessageStore store;
    public boolean isDraft, opened, available = true, hasNew, dirty, loaded, refreshPending, specialFolder, systemFolder;

    private static Hashtable indexCache = new Hashtable();

    public Mailbox(String id, String name, int capacity, boolean sent) {
        this(id, "", name, (short) 0, (short) (sent ? 3 : 4), true, true, true, false, 0, 0, capacity);
    }

    public Mailbox(String id, String ref, String name, short type, short function, boolean read, boolean write, boolean delete,
            boolean rename, int unseen, int total, int capacity) {
        this.id = id;
        this.folderId = id;
        this.folderRef = ref;
        this.name = name;
        this.folderName = name;
        this.type = type;
        this.function = function;
        this.available = read;
        this.unseen = unseen;
        this.total = total;
        this.hasNew = unseen > 0;
        messages = new MessageList(capacity);
        store = new MessageStore(this);
    }

    public final void setMessages(MessageList list) {
        messages = list;
        opened = true;
    }

    public final void load(MessageList list) {
        messages = list;
        loaded = true;
    }

    private static String[] readIndex(KeyedRecordStore rs, String key) {
        // The cache is static and keyed by key alone, so every mailbox and store shares it. An
        // unreadable index is cached as empty until flushAll or clearRecords.
        String[] index = (String[]) indexCache.get(key);
        if (index == null) {
            index = rs.readRecord(key);
            if (index == null) {
                index = new String[0];
            }
            indexCache.put(key, index);
        }
        return index;
    }

    private static void writeIndex(KeyedRecordStore rs, String key, Vector ids) {
        String[] index = new String[ids.size()];
        ids.copyInto(index);
        rs.deleteKey(key);
        rs.writeRecord(key, index);
        indexCache.put(key, index);
    }

    // The index with the given ids added, or with them taken out (replace).
    private static Vector merge(String[] old, boolean replace, String[] added) {
        // Old ids keep their order and new ones follow. Adding is skipped for empty ids and
        // duplicates. With old {a, b} and added {b, c}, adding gives {a, b, c} and replace gives
        // {a}.
        Vector ids = new Vector();
        for (int i = 0; i < old.length; i++) {
            ids.addElement(old[i]);
        }
        for (int i = 0; added != null && i < added.length; i++) {
            if (replace) {
                ids.removeElement(added[i]);
            } else if (!StringUtil.isEmpty(added[i]) && !ids.contains(added[i])) {
                ids.addElement(added[i]);
            }
        }
        return ids;
    }

    // Writes each listed message of this mailbox (with its body when withBody and the whole of it
    // was fetched) and adds its id to the index.
    public final void saveMessages(KeyedRecordStore rs, Vector msgs, boolean replace, boolean withBody, String key, String name) {
        String[] added = AccountStore.vectorToArray(msgs);
        for (int n = 0; n < added.length; n++) {
            int i;
            if (replace) {
                rs.deleteKey(key + "\n" + added[n]);
            }
            // With replace, only the records are dropped. An id not in the list writes no record,
            // yet the merge below still adds it to the index.
            if (replace || (i = messages.indexOf(added[n])) < 0) {
                continue;
            }
            PageInfo page = messages.pageOf(added[n]);
            // A body is stored only when the whole of it was fetched; drafts keep theirs even
            // without withBody.
            String body = (withBody || isDraft) && page != null && page.complete ? page.text : "";
            // The fields are: 0 id, 1 ref, 2 subject, 3 sender name, 4 sender address, 5 date, 6
            // body, 7 flags.
            String[] record = { messages.ids[i], messages.refs[i], messages.subjects[i], messages.fromNames[i], messages.fromAddresses[i],
                    messages.dates[i], body, Integer.toString(messages.flags[i]) };
            String[] draft = isDraft ? store.draftOf(added[n]) : null;
            if (draft != null) {
                // a draft also keeps its To, Cc and Bcc and what the composer keeps beside it
                String[] all = new String[11 + draft.length];
                System.arraycopy(record, 0, all, 0, 8);
                all[8] = StringUtil.join(AccountStore.vectorToArray(messages.toAddresses[i]), ',', false);
                all[9] = StringUtil.join(AccountStore.vectorToArray(messages.ccAddresses[i]), ',', false);
                all[10] = StringUtil.join(AccountStore.vectorToArray(messages.bccAddresses[i]), ',', false);
                System.arraycopy(draft, 0, all, 11, draft.length);
                record = all;
            }
            // Null fields are stored as empty strings, because loadMessages and loadText call
            // length() on the body field.
            for (int f = 0; f < record.length; f++) {
                if (record[f] == null) {
                    record[f] = "";
                }
            }
            rs.deleteKey(key + "\n" + added[n]);
            rs.writeRecord(key + "\n" + added[n], record);
        }
        writeIndex(rs, key, merge(readIndex(rs, key), replace, added));
    }

    // Puts the stored body of a message of the list back into the list; false when none is kept.
    public final boolean loadText(KeyedRecordStore rs, String key, String id) {
        String[] record = rs.readRecord(key + "\n" + id);
        // Needs all 8 fixed fields. An empty body means none was kept, and the id must be in the
        // list for restore.
        if (record == null || record.length < 8 || record[6].length() == 0 || messages.indexOf(id) < 0) {
            return false;
        }
        messages.restore(id, record[6]);
        return true;
    }

    public final void saveUids(KeyedRecordStore rs, String[] uids, boolean replace, String key, String name) {
        writeIndex(rs, key, merge(readIndex(rs, key), replace, uids));
    }

    // Loads the stored messages of this mailbox into its list; count -1 loads them all.
    public final void loadMessages(KeyedRecordStore rs, int max, boolean withBody, String key, String name) {
        String[] index = readIndex(rs, key);
        messages.clear();
        for (int n = 0; n < index.length && (max < 0 || n < max); n++) {
            int slot = messages.count;
            // Stops when the list is full, at four times its capacity.
            if (!messages.reserve(slot, index[n])) {
                break;
            }
            String[] record = rs.readRecord(key + "\n" + index[n]);
            // The headers are blanked first, so a missing or short record still gives a slot with
            // empty headers.
            messages.refs[slot] = "";
            messages.subjects[slot] = "";
            messages.fromNames[slot] = "";
            messages.fromAddresses[slot] = "";
            messages.dates[slot] = "";
            if (record != null && record.length >= 8) {
                messages.refs[slot] = record[1];
                messages.subjects[slot] = record[2];
                messages.fromNames[slot] = record[3];
                messages.fromAddresses[slot] = record[4];
                messages.dates[slot] = record[5];
                messages.flags[slot] = (short) AccountStore.getFieldInt(record[7], 2);
                messages.count++;
                if (withBody && record[6].length() > 0) {
                    messages.setContent(index[n], record[6].length(), record[6].length(), "", true, 0, record[6], false, true);
                }
                // Draft fields are read only when the record has 11 fixed fields plus at least 11
                // kept by the MessageStore.
                if (isDraft && record.length >= 22) {
                    messages.toAddresses[slot] = AccountStore.toVector(AccountStore.splitList(record[8]));
                    messages.ccAddresses[slot] = AccountStore.toVector(AccountStore.splitList(record[9]));
                    messages.bccAddresses[slot] = AccountStore.toVector(AccountStore.splitList(record[10]));
                    String[] draft = new String[record.length - 11];
                    System.arraycopy(record, 11, draft, 0, draft.length);
                    store.setDraft(index[n], draft);
                }
            } else {
                // The id still takes a slot when its record is missing or short.
                messages.count++;
            }
        }
        // Takes the loaded ids and refs as the root group.
        messages.setLoadState(true, false);
        messages.setEnded(true);
        loaded = true;
        store.select(0);
    }

    // Adds one entry to the stored index; false if it could not be written.
    public final boolean addIndexEntry(KeyedRecordStore rs, String entry, String key, String name) {
        try {
            writeIndex(rs, key, merge(readIndex(rs, key), false, new String[] { entry }));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void clearRecords(KeyedRecordStore rs, String key) {
        String[] index = readIndex(rs, key);
        // The message records are deleted through the index, so the index must go after them.
        for (int n = 0; n < index.length; n++) {
            rs.deleteKey(key + "\n" + index[n]);
        }
        rs.deleteKey(key);
        indexCache.remove(key);
    }

    public static void flushAll() {
        indexCache.clear();
    }
}
