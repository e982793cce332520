package unnamed;

import java.util.Vector;

/**
 * What the composer reads of a mailbox's messages, by message id (original subject, body,
 * recipient lists, reply address) and, for a drafts mailbox, by position after select(int).
 */
public final class MessageStore {
    public int count;
    public String[] messageIds, displayNames, folderIds, folderNames, toAddresses, fileIds, signatureFlags, deliveryFlags, ccLists,
            bccLists;
    public int[] draftTypes;
    private Mailbox mailbox;

    public MessageStore(Mailbox mailbox) {
        this.mailbox = mailbox;
        select(0);
    }

    private MessageList list() {
        return mailbox.messages;
    }

    private int slot(String id) {
        return list() == null ? -1 : list().indexOf(id);
    }

    public final int indexOf(String id) {
        count = list() == null ? 0 : list().count;
        return slot(id);
    }

    // Fills the position arrays from the message list; -1 is not a position.
    public final void select(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException();
        }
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
        ccLists = new String[count];
        bccLists = new String[count];
        draftTypes = new int[count];
        for (int i = 0; i < count; i++) {
            messageIds[i] = l.ids[i];
            displayNames[i] = l.subjects[i];
            folderIds[i] = mailbox.folderId;
            folderNames[i] = mailbox.folderName;
            toAddresses[i] = first(l.toAddresses[i]);
            fileIds[i] = l.ids[i];
            signatureFlags[i] = "0";
            deliveryFlags[i] = "0";
            ccLists[i] = join(l.ccAddresses[i]);
            bccLists[i] = join(l.bccAddresses[i]);
            draftTypes[i] = l.answered[i] ? 1 : 0;
        }
    }

    private static String first(Vector v) {
        return v == null || v.size() == 0 ? "" : (String) v.elementAt(0);
    }

    private static String join(Vector v) {
        return StringUtil.join(AccountStore.vectorToArray(v), ',', false);
    }

    public final String getBody(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().subjects[i];
    }

    public final PageInfo getAttachment(String id) {
        return list() == null ? null : list().pageOf(id);
    }

    public final Vector getCcList(String id) {
        int i = slot(id);
        return i < 0 ? null : list().toAddresses[i];
    }

    public final Vector getBccList(String id) {
        int i = slot(id);
        return i < 0 ? null : list().ccAddresses[i];
    }

    public final Vector getAttachments(String id) {
        int i = slot(id);
        return i < 0 ? null : list().bccAddresses[i];
    }

    public final String getToAddress(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().replyToAddresses[i];
    }

    public final String getFromAddress(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().fromAddresses[i];
    }

    public final String getDisplayName(String id) {
        int i = slot(id);
        return i < 0 ? "" : list().fromNames[i];
    }
}
