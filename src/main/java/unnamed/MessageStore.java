package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the composer reads of a mailbox's messages, by message id (original subject, body,
 * recipient lists, reply address) and, for a drafts mailbox, by position after select(int). A
 * draft keeps beside its list entry the kind of message (0 new, 1 reply, 2 reply all, 3 forward),
 * the original message it answers (id, sender name, folder id and name, reply address, file id),
 * its signature and copy-to-me flags, and the original's To and Cc.
 */
public final class MessageStore {
    public int count;
    public String[] messageIds, displayNames, folderIds, folderNames, toAddresses, fileIds, signatureFlags, deliveryFlags,
            originalToLists, originalCcLists;
    public int[] draftTypes;
    private Mailbox mailbox;
    // draft id -> {kind, the 8 values of the original, the original's To, its Cc}
    private Hashtable drafts = new Hashtable();

    public MessageStore(Mailbox mailbox) {
        this.mailbox = mailbox;
        // Builds the position arrays at once, so callers can read them before any select; with no
        // message list they are all empty.
        select(0);
    }

    private MessageList list() {
        return mailbox.messages;
    }

    private int slot(String id) {
        // -1 means either no message list or no such id; the getters below turn it into "" or
        // null.
        return list() == null ? -1 : list().indexOf(id);
    }

    public final int indexOf(String id) {
        // Refreshes count from the list but leaves the position arrays as they are; only select
        // rebuilds them.
        count = list() == null ? 0 : list().count;
        return slot(id);
    }

    // Fills the position arrays from the message list; -1 is not a position.
    public final void select(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }
        // The index is only checked; every position of the list is filled in again.
        MessageList l = list();
        count = l == null ? 0 : l.count;
        messageIds = new String[count];
        displayNames = new String[count];
        folderIds = new String[count];
        folderNames = new String[count];
        toAddresses = new String[count];
        fileIds = new String[count];
        signatureFlags = new String[count];
        deliveryFlags = new String[count];
        originalToLists = new String[count];
        originalCcLists = new String[count];
        draftTypes = new int[count];
        for (int i = 0; i < count; i++) {
            // A draft record kept for the id wins over the list's own fields.
            String[] d = (String[]) drafts.get(l.ids[i]);
            if (d != null) {
                // putDraft stores the kind as a decimal string, e.g. "2" for reply all.
                draftTypes[i] = AccountStore.getFieldInt(d[0], 0);
                messageIds[i] = d[1];
                displayNames[i] = d[2];
                folderIds[i] = d[3];
                folderNames[i] = d[4];
                toAddresses[i] = d[5];
                fileIds[i] = d[6];
                // no flags kept: the composer keeps the account's defaults
                signatureFlags[i] = d[7].length() > 0 ? d[7] : null;
                deliveryFlags[i] = d[8].length() > 0 ? d[8] : null;
                originalToLists[i] = d[9];
                originalCcLists[i] = d[10];
                continue;
            }
            messageIds[i] = l.ids[i];
            displayNames[i] = l.subjects[i];
            folderIds[i] = mailbox.folderId;
            folderNames[i] = mailbox.folderName;
            toAddresses[i] = first(l.toAddresses[i]);
            fileIds[i] = l.ids[i];
            signatureFlags[i] = "0";
            deliveryFlags[i] = "0";
            originalToLists[i] = join(l.ccAddresses[i]);
            originalCcLists[i] = join(l.bccAddresses[i]);
            // A message already answered is offered as kind 1, a reply; any other as kind 0.
            draftTypes[i] = l.answered[i] ? 1 : 0;
        }
    }

    /**
     * Puts a draft into the list, as a new entry or over the one with its id: the list shows its
     * To addresses and subject; its To, Cc and Bcc, its text and what it answers are kept for the
     * composer. info (8 values) and the original's lists may be null.
     */
    public final void putDraft(String id, String[] to, String subject, String body, String[] cc, String[] bcc, int kind, String[] info,
            String[] oldTo, String[] oldCc) {
        MessageList l = list();
        int i = l.indexOf(id);
        if (i < 0) {
            // A new draft goes after the last entry; if reserve refuses, nothing is stored and
            // count stays the same.
            if (!l.reserve(i = l.count, id)) {
                return;
            }
            l.count++;
        }
        // These fields are written over for an existing entry too, so a draft saved again shows
        // its latest To list, subject and time.
        l.refs[i] = "";
        l.subjects[i] = subject == null ? "" : subject;
        l.fromNames[i] = "";
        // The list's sender column holds the draft's recipients, joined by commas, so the list
        // shows whom it is to.
        l.fromAddresses[i] = StringUtil.join(to, ',', false);
        l.dates[i] = now();
        l.flags[i] = 1;
        l.toAddresses[i] = AccountStore.toVector(to);
        l.ccAddresses[i] = AccountStore.toVector(cc);
        l.bccAddresses[i] = AccountStore.toVector(bcc);
        String text = body == null ? "" : body;
        l.setContent(id, text.length(), text.length(), "", true, 0, text, false, true);
        // The layout select reads back: d[0] the kind, d[1] to d[8] the original's values, d[9]
        // its To, d[10] its Cc.
        String[] d = new String[11];
        d[0] = Integer.toString(kind);
        for (int n = 0; n < 8; n++) {
            // Missing, null or absent info values become "", so select's length() calls on d[7]
            // and d[8] never meet null.
            d[n + 1] = info != null && n < info.length && info[n] != null ? info[n] : "";
        }
        d[9] = StringUtil.join(oldTo, ',', false);
        d[10] = StringUtil.join(oldCc, ',', false);
        drafts.put(id, d);
        // The position arrays keep their old size until select is called again.
        count = l.count;
    }

    // What a draft keeps beside its list entry, or null.
    public final String[] draftOf(String id) {
        return (String[]) drafts.get(id);
    }

    /**
     * Stored as given; select reads d[0] to d[10] and calls length() on d[7] and d[8], so d needs
     * 11 entries with those two non-null.
     */
    public final void setDraft(String id, String[] d) {
        drafts.put(id, d);
    }

    private static String now() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1.
        int[] v = { c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE) };
        StringBuffer b = new StringBuffer();
        for (int n = 0; n < v.length; n++) {
            // Day 5, month 3, hour 9 and minute 7 give "05/03/<year> 09:07": nothing before the
            // day, "/" before month and year, a space before the hour, ":" before the minute, and
            // a 0 before any value under 10.
            b.append(n == 0 ? "" : n < 3 ? "/" : n == 3 ? " " : ":").append(v[n] < 10 ? "0" : "").append(v[n]);
        }
        return b.toString();
    }

    private static String first(Vector v) {
        // The first address, or "" when there is no list.
        return v == null || v.size() == 0 ? "" : (String) v.elementAt(0);
    }

    private static String join(Vector v) {
        return StringUtil.join(AccountStore.vectorToArray(v), ',', false);
    }

    public final String getSubject(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().subjects[i];
    }

    public final PageInfo getPage(String id) {
        return list() == null ? null : list().pageOf(id);
    }

    public final Vector getToList(String id) {
        int i = slot(id);
        return i < 0 ? null : list().toAddresses[i];
    }

    public final Vector getCcList(String id) {
        int i = slot(id);
        return i < 0 ? null : list().ccAddresses[i];
    }

    public final Vector getBccList(String id) {
        int i = slot(id);
        return i < 0 ? null : list().bccAddresses[i];
    }

    public final String getReplyAddress(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().replyToAddresses[i];
    }

    public final String getFromAddress(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().fromAddresses[i];
    }

    public final String getSenderName(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().fromNames[i];
    }
}
