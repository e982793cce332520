package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The message list of a mailbox: the headers of the loaded messages in parallel arrays by slot,
 * their seen states, the fetched bodies by id, the selection, and the paging state of the list.
 */
public class MessageList extends SendOp {
    public int count;
    public int selected;
    public int mode;
    public boolean loaded;
    public boolean synced;
    public MessageGroup root;
    public MessageGroup current;

    public String[] ids, refs, subjects, fromNames, fromAddresses, replyToNames, replyToAddresses, dates, cachedBody, cachedMime,
            cachedCharset, cachedEncoding, cachedConverted, cachedUrl;
    public Vector[] toNames, toAddresses, ccNames, ccAddresses, bccNames, bccAddresses, cachedParts, cachedPartTypes, attachmentNames,
            attachmentIds, attachmentSizes, attachmentTypes, attachmentEncodings;
    public boolean[] toTruncated, ccTruncated, answered, flagged, deleted, hasAttachments, marked;
    public int[] toCounts, ccCounts, sizes, contentStates;
    public short[] flags;
    public Object[] cachedContent;

    private int capacity;
    private boolean stale;
    private Hashtable pages = new Hashtable();

    public MessageList(int capacity) {
        this.capacity = capacity;
        batchSize = capacity;
        clear();
    }

    public final void clear() {
        pages.clear();
        count = 0;
        selected = 0;
        // count is zeroed first, so allocate copies nothing and every array starts empty at
        // capacity.
        allocate(capacity);
    }

    private void allocate(int n) {
        ids = grow(ids, n);
        refs = grow(refs, n);
        subjects = grow(subjects, n);
        fromNames = grow(fromNames, n);
        fromAddresses = grow(fromAddresses, n);
        replyToNames = grow(replyToNames, n);
        replyToAddresses = grow(replyToAddresses, n);
        dates = grow(dates, n);
        cachedBody = grow(cachedBody, n);
        cachedMime = grow(cachedMime, n);
        cachedCharset = grow(cachedCharset, n);
        cachedEncoding = grow(cachedEncoding, n);
        cachedConverted = grow(cachedConverted, n);
        cachedUrl = grow(cachedUrl, n);
        toNames = grow(toNames, n);
        toAddresses = grow(toAddresses, n);
        ccNames = grow(ccNames, n);
        ccAddresses = grow(ccAddresses, n);
        bccNames = grow(bccNames, n);
        bccAddresses = grow(bccAddresses, n);
        cachedParts = grow(cachedParts, n);
        cachedPartTypes = grow(cachedPartTypes, n);
        attachmentNames = grow(attachmentNames, n);
        attachmentIds = grow(attachmentIds, n);
        attachmentSizes = grow(attachmentSizes, n);
        attachmentTypes = grow(attachmentTypes, n);
        attachmentEncodings = grow(attachmentEncodings, n);
        toTruncated = grow(toTruncated, n);
        ccTruncated = grow(ccTruncated, n);
        answered = grow(answered, n);
        flagged = grow(flagged, n);
        deleted = grow(deleted, n);
        hasAttachments = grow(hasAttachments, n);
        marked = grow(marked, n);
        toCounts = grow(toCounts, n);
        ccCounts = grow(ccCounts, n);
        sizes = grow(sizes, n);
        contentStates = grow(contentStates, n);
        short[] s = new short[n];
        if (flags != null && count > 0) {
            System.arraycopy(flags, 0, s, 0, count);
        }
        flags = s;
        Object[] o = new Object[n];
        if (cachedContent != null && count > 0) {
            System.arraycopy(cachedContent, 0, o, 0, count);
        }
        cachedContent = o;
    }

    /**
     * Copies only the first count entries; callers set count before allocating.
     */
    private String[] grow(String[] a, int n) {
        String[] b = new String[n];
        if (a != null && count > 0) {
            System.arraycopy(a, 0, b, 0, count);
        }
        return b;
    }

    private Vector[] grow(Vector[] a, int n) {
        Vector[] b = new Vector[n];
        if (a != null && count > 0) {
            System.arraycopy(a, 0, b, 0, count);
        }
        return b;
    }

    private boolean[] grow(boolean[] a, int n) {
        boolean[] b = new boolean[n];
        if (a != null && count > 0) {
            System.arraycopy(a, 0, b, 0, count);
        }
        return b;
    }

    private int[] grow(int[] a, int n) {
        int[] b = new int[n];
        if (a != null && count > 0) {
            System.arraycopy(a, 0, b, 0, count);
        }
        return b;
    }

    // loaded: the list holds the server's current page; stale: it must be fetched again.
    public final void setLoadState(boolean loaded, boolean stale) {
        this.loaded = loaded;
        this.stale = stale;
        if (loaded) {
            // Copies, so later changes to the slots do not alter the group.
            String[] groupIds = new String[count];
            String[] groupRefs = new String[count];
            System.arraycopy(ids, 0, groupIds, 0, count);
            System.arraycopy(refs, 0, groupRefs, 0, count);
            root = new MessageGroup(groupIds, groupRefs);
            current = root;
        }
    }

    public final void setEnded(boolean ended) {
        finished = ended;
        if (ended) {
            synced = true;
        }
    }

    public final int indexOf(String id) {
        for (int i = 0; i < count; i++) {
            if (ids[i] != null && ids[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // Makes room for a new message at slot; false when the list is full.
    public final boolean reserve(int slot, String id) {
        // Grows by one capacity at a time, up to four times capacity. With capacity 50, the arrays
        // go 50, 100, 150, 200, and then reserve fails. The caller raises count.
        if (slot >= ids.length) {
            if (ids.length >= capacity * 4) {
                return false;
            }
            allocate(ids.length + capacity);
        }
        ids[slot] = id;
        flags[slot] = 2;
        return true;
    }

    public final void setContent(String id, int totalSize, int currentSize, String converted, boolean complete, int offset, String text,
            boolean attachments, boolean fromCache) {
        int i;
        if ((i = indexOf(id)) < 0) {
            return;
        }
        PageInfo page = (PageInfo) pages.get(id);
        if (page == null) {
            pages.put(id, page = new PageInfo());
        }
        // A negative offset counts as 0.
        int begin = offset < 0 ? 0 : offset;
        page.addChunk(begin, begin + currentSize, text, complete);
        page.contentLoaded = fromCache;
        if (attachments) {
            hasAttachments[i] = true;
        }
        cachedConverted[i] = converted;
        contentStates[i] = complete ? 1 : 0;
        // The size is kept unless a positive one is given.
        if (totalSize > 0) {
            sizes[i] = totalSize;
        }
    }

    public final String idAt(int i) {
        return i < 0 || i >= count ? "" : ids[i];
    }

    public final String keyOf(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : refs[i];
    }

    public final String subjectOf(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : subjects[i];
    }

    // The date, which the message view shows below the subject.
    public final String dateOf(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : dates[i];
    }

    // The sender's name, or the address when there is none.
    public final String fromOf(int i) {
        // Unlike the id lookups, i is not range-checked and must be a valid slot.
        return StringUtil.isEmpty(fromNames[i]) ? fromAddresses[i] : fromNames[i];
    }

    // The ref of the message at slot i, which the server needs with its id.
    public final String refAt(int i) {
        return i < 0 || i >= count ? "" : refs[i];
    }

    public final String[] selectedIds() {
        return pick(ids);
    }

    public final String[] selectedRefs() {
        return pick(refs);
    }

    private String[] pick(String[] from) {
        Vector v = new Vector();
        for (int i = 0; i < count; i++) {
            if (marked[i]) {
                v.addElement(from[i]);
            }
        }
        // Null, not an empty array, when nothing is marked.
        if (v.size() == 0) {
            return null;
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    // The fetched body of a message; the bodies are kept until the list is fetched again.
    public final PageInfo pageOf(String id) {
        int i = indexOf(id);
        return i < 0 ? null : (PageInfo) pages.get(id);
    }

    public final boolean needsLoad() {
        return !loaded || stale;
    }

    // Starts a fetch of the list: the marks are dropped and the page anchor cleared.
    public final void prepare() {
        // Clears the marks across the whole array, not only the first count slots.
        for (int i = 0; i < marked.length; i++) {
            marked[i] = false;
        }
        rangeStart = "";
        rangeEnd = "";
        reverse = false;
    }

    // A newer page is there when this one was fetched from an anchor, unless it was fetched
    // towards the newer messages and reached the newest.
    public final boolean hasNewer() {
        return !StringUtil.isEmpty(rangeStart) && !(reverse && finished);
    }

    // An older page is there when this one was fetched towards the newer messages, or the list
    // did not end with it.
    public final boolean hasOlder() {
        return reverse || !finished;
    }

    /**
     * Puts back a body kept on the phone as if fetched: in chunks of the size the message view
     * pages by, the first one on show.
     */
    final void restore(String id, String text) {
        int n = text.length();
        // The offset == 0 test gives empty text one empty, complete chunk. A text of 2500
        // characters gives chunks 0 to 1024, 1024 to 2048, and 2048 to 2500, of which only the
        // last is complete.
        for (int offset = 0; offset == 0 || offset < n; offset += 1024) {
            int end = Math.min(n, offset + 1024);
            setContent(id, n, end - offset, "", end >= n, offset, text.substring(offset, end), false, true);
        }
        // id must be in the list, or setContent stored nothing and page is null.
        PageInfo page = pageOf(id);
        page.direction = 0;
        // After direction is reset, the first chunk is added again.
        page.addChunk(0, Math.min(n, 1024), text.substring(0, Math.min(n, 1024)), n <= 1024);
    }

    public final void setPosition(int position) {
        selected = position;
    }

    // The sender's address: the value the items of the message view's From line carry, so that
    // they can be written to.
    public final String getFromAddress(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : fromAddresses[i];
    }

    public final String getSender(String id) {
        int i = indexOf(id);
        return i < 0 ? "" : fromOf(i);
    }

    // The names of the attachments, listed under the recipients in the message view.
    public final Vector getAttachmentNames(String id) {
        int i = indexOf(id);
        return i < 0 ? null : attachmentNames[i];
    }

    public final Vector getAttachmentIds(String id) {
        int i = indexOf(id);
        return i < 0 ? null : attachmentIds[i];
    }
}
