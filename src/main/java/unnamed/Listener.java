package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The mailboxes of a session with the current one, plus a small key/value board: lists of
 * values are kept by key, one key is the selected list, and firing a key selects it and opens
 * the picker on it (only for the session's event listener).
 */
public final class Listener {
    public boolean busy;
    public boolean restored;
    private boolean events;
    private Vector mailboxes = new Vector();
    private int index;
    private Hashtable values = new Hashtable();
    private Vector keys = new Vector();
    private int selection;

    public Listener(boolean events) {
        this.events = events;
    }

    public final Mailbox current() {
        // An empty list has index 0, which is not below size, so this returns null.
        return index < mailboxes.size() ? (Mailbox) mailboxes.elementAt(index) : null;
    }

    public final Mailbox first() {
        return mailboxes.size() > 0 ? (Mailbox) mailboxes.elementAt(0) : null;
    }

    public final Mailbox find(String id) {
        for (int i = 0; i < mailboxes.size(); i++) {
            Mailbox mb = (Mailbox) mailboxes.elementAt(i);
            // Matches either the folder id or the mailbox id.
            if (mb.folderId.equals(id) || mb.id.equals(id)) {
                return mb;
            }
        }
        return null;
    }

    // A mailbox with the id of one already listed replaces it.
    public final void addMailbox(Mailbox mailbox) {
        for (int i = 0; i < mailboxes.size(); i++) {
            if (((Mailbox) mailboxes.elementAt(i)).id.equals(mailbox.id)) {
                mailboxes.setElementAt(mailbox, i);
                return;
            }
        }
        mailboxes.addElement(mailbox);
    }

    /**
     * Unlike addMailbox, a mailbox not listed is not added, and every entry with that id is
     * replaced.
     */
    public final void notifyMailbox(Mailbox mailbox) {
        for (int i = 0; i < mailboxes.size(); i++) {
            if (((Mailbox) mailboxes.elementAt(i)).id.equals(mailbox.id)) {
                mailboxes.setElementAt(mailbox, i);
            }
        }
    }

    public final void scroll(int delta) {
        index += delta;
        // The upper clamp comes first, so an empty list goes to -1 and then back to 0.
        if (index >= mailboxes.size()) {
            index = mailboxes.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
    }

    public final int offset() {
        return index;
    }

    public final int index() {
        return index;
    }

    public final String[] names() {
        String[] names = new String[mailboxes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Mailbox) mailboxes.elementAt(i)).folderName;
        }
        return names;
    }

    // Drops a pending load: the list is no longer busy.
    public final void release(Mailbox mailbox) {
        busy = false;
    }

    // Makes the mailbox the current one again.
    public final void restore(Mailbox mailbox) {
        int i = mailboxes.indexOf(mailbox);
        if (i > -1) {
            index = i;
        }
    }

    public final void setValue(String key, Object value) {
        if (value instanceof String) {
            setValues(key, new String[] { (String) value });
            return;
        }
        if (value == null) {
            values.remove(key);
            keys.removeElement(key);
            return;
        }
        // Objects other than lists are stored but not added to keys, so they can never be
        // selected.
        values.put(key, value);
        if (value instanceof String[] && !keys.contains(key)) {
            keys.addElement(key);
        }
    }

    public final void setValues(String key, String[] list) {
        if (list == null) {
            setValue(key, null);
            return;
        }
        values.put(key, list);
        if (!keys.contains(key)) {
            keys.addElement(key);
        }
    }

    public final void fire(String key) {
        int i;
        // An unknown key leaves the selection unchanged, but the picker is still opened.
        if ((i = keys.indexOf(key)) > -1) {
            selection = i;
        }
        if (events && MailController.instance != null) {
            MailController.instance.showAddressChoice(MailSession.session);
        }
    }

    // The keys of the lists held.
    public final String[] values() {
        String[] out = new String[keys.size()];
        keys.copyInto(out);
        return out;
    }

    // The entries of the selected list.
    public final String[] titles() {
        // Removing a key can leave the selection past the end, or shift it onto another list.
        if (selection >= keys.size()) {
            return new String[0];
        }
        return (String[]) values.get(keys.elementAt(selection));
    }

    public final int selectedIndex() {
        return selection;
    }

    public final int indexOf(String key) {
        return keys.indexOf(key);
    }

    public final void moveSelection(int delta) {
        int next = selection + delta;
        // Moves only to an existing key; there is no wrap-around.
        if (next >= 0 && next < keys.size()) {
            selection = next;
        }
    }
}
