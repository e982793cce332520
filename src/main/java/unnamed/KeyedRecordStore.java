package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A record store of string lists filed under text keys, one RMS record per key.
 */
public final class KeyedRecordStore {

    private String storeName;
    private boolean fresh;
    private RecordStore store;
    private Hashtable index;
    private int openCount = 0;

    /**
     * The sizes are hints only (RMS grows as needed); fresh drops what the store held before
     * it is first opened.
     */
    public KeyedRecordStore(String storeName, int initialSize, int growth, boolean fresh, String key) {
        this.storeName = storeName;
        this.fresh = fresh;
    }

    // Opens the store for a run of reads and writes, or ends that run.
    public synchronized void setOpen(boolean open) {
        if (open) {
            // Only the first of nested opens opens the store; each later one only counts.
            if (openCount++ == 0) {
                openStore();
            }
        } else if (openCount > 0 && --openCount == 0) {
            closeStore();
        }
    }

    public synchronized void close() {
        // Ends every open run at once, whatever the count.
        openCount = 0;
        closeStore();
    }

    // The values filed under key: an empty list when nothing is, null when they cannot be read.
    public synchronized String[] readRecord(String key) {
        boolean opened = ensureOpen();
        try {
            Integer id = (Integer) index.get(key);
            if (id == null) {
                return new String[0];
            }
            return decode(store.getRecord(id.intValue()));
        } catch (Exception e) {
            return null;
        } finally {
            release(opened);
        }
    }

    // Replaces the values filed under key.
    public synchronized void writeRecord(String key, String[] values) {
        boolean opened = ensureOpen();
        try {
            put(key, values);
        } finally {
            release(opened);
        }
    }

    // Adds values after those already filed under key.
    public synchronized void writeValues(String key, String[] values) {
        boolean opened = ensureOpen();
        try {
            // The store is already open here, so the inner call's ensureOpen returns false and its
            // release leaves the store open for put.
            String[] old = readRecord(key);
            if (old == null || values == null) {
                // When the old values cannot be read, values replace them. When values is null,
                // the old list is written back as it was.
                put(key, old == null ? values : old);
                return;
            }
            String[] all = new String[old.length + values.length];
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(values, 0, all, old.length, values.length);
            put(key, all);
        } finally {
            release(opened);
        }
    }

    public synchronized void writeValue(String key, String value) {
        writeValues(key, new String[]{value});
    }

    public synchronized void deleteKey(String key) {
        boolean opened = ensureOpen();
        try {
            // The key leaves the index even if deleteRecord fails. The next open brings it back
            // from the record that is still there.
            Integer id = (Integer) index.remove(key);
            if (id != null) {
                store.deleteRecord(id.intValue());
            }
        } catch (Exception e) {
        } finally {
            release(opened);
        }
    }

    // Pads s with fill up to len characters, on the left or on the right.
    public static String pad(boolean left, char fill, int len, String s) {
        if (s == null) {
            s = "";
        }
        StringBuffer buf = new StringBuffer(len);
        // A string of len characters or more comes back unchanged and is not cut. pad(true, '0',
        // 5, "42") gives "00042".
        for (int i = s.length(); i < len; i++) {
            buf.append(fill);
        }
        return left ? buf.append(s).toString() : s + buf.toString();
    }

    /**
     * Announces that a session's stored drafts or mailboxes changed ({session, Integer request}).
     * Once a session has cleared an account's records (request 5), the screen goes on with the
     * next account waiting in its queue. When drafts were saved (0, 12) or deleted (1) while the
     * program shows its progress page for that, the drafts are shown.
     */
    public static void notifyListeners(Object[] event) {
        MailSession session = (MailSession) event[0];
        int request = ((Integer) event[1]).intValue();
        if (request == 5 && session.baseScreen instanceof MailboxController && session.baseScreen.queue.size() > 0) {
            ((MailboxController) session.baseScreen).sendNextQueued(null, null, null, 0, false, false, null, null);
        }
        if ((request == 0 || request == 12 || request == 1) && MailController.instance != null && MailController.instance.state == 278) {
            MailController.markRead(session);
        }
    }

    /**
     * Returns true only when this call opened the store, so the matching release closes only what
     * it opened. A store held by setOpen or by an outer call stays open, as when writeValues calls
     * readRecord.
     */
    private boolean ensureOpen() {
        if (store != null) {
            return false;
        }
        openStore();
        return true;
    }

    /**
     * Closes only when no setOpen run still holds the store; a call that found the store open
     * never closes it.
     */
    private void release(boolean opened) {
        if (opened && openCount == 0) {
            closeStore();
        }
    }

    private void openStore() {
        try {
            // Cleared before the delete, so only the first open drops the old store. A failed
            // delete, as when no store exists yet, is ignored.
            if (fresh) {
                fresh = false;
                try {
                    RecordStore.deleteRecordStore(storeName);
                } catch (Exception e) {
                }
            }
            store = RecordStore.openRecordStore(storeName, true);
            index = new Hashtable();
            // The key index is rebuilt on every open from the key at the head of each record. If
            // two records carry one key, the one enumerated last wins.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                index.put(in.readUTF(), new Integer(id));
            }
            records.destroy();
        } catch (Exception e) {
            // A store that fails to open reads as empty, because readRecord finds no id in the
            // empty index. Writes are dropped, because put returns while store is null.
            store = null;
            index = new Hashtable();
        }
    }

    private void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            store = null;
        }
    }

    private void put(String key, String[] values) {
        if (store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            // A count of -1 marks a null list, which decode gives back as null; readRecord then
            // returns null, as for an unreadable record.
            out.writeInt(values == null ? -1 : values.length);
            for (int i = 0; values != null && i < values.length; i++) {
                // A flag before each value lets null entries come back as null. Lengths are ints,
                // so values are not held to writeUTF's limit of 65535 bytes; the key is.
                out.writeBoolean(values[i] != null);
                if (values[i] != null) {
                    byte[] text = values[i].getBytes("UTF-8");
                    out.writeInt(text.length);
                    out.write(text);
                }
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            // An existing key keeps its record id and is overwritten in place. A new key is filed
            // under the id addRecord returns.
            Integer id = (Integer) index.get(key);
            if (id != null) {
                store.setRecord(id.intValue(), data, 0, data.length);
            } else {
                index.put(key, new Integer(store.addRecord(data, 0, data.length)));
            }
        } catch (Exception e) {
        }
    }

    private String[] decode(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // The key is skipped; the caller already found the record by it.
        in.readUTF();
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            if (in.readBoolean()) {
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                values[i] = new String(text, "UTF-8");
            }
        }
        return values;
    }
}
