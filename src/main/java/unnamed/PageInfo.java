package unnamed;

import java.util.Vector;

/**
 * The fetched body of one message and its paging state: chunk offsets, the chunks on the page
 * shown and the end offset reached.
 */
public final class PageInfo {
    public int[] offsets = new int[] { 0 };
    public int start;
    public int shown;
    public int total;
    public int direction;
    public Vector pageChunks = new Vector();
    public int endOffset;
    public boolean contentLoaded;
    public String text = "";
    private Vector chunks = new Vector();
    boolean complete;

    /**
     * Stores the chunk fetched from offset to end. The page becomes that chunk, joined after a
     * forward fetch by the chunk before it and after a backward fetch by the chunk after it.
     */
    final void addChunk(int offset, int end, String chunk, boolean ended) {
        // A chunk fetched again at a known offset replaces the old one in its slot.
        int slot = -1;
        for (int i = 0; i < chunks.size(); i++) {
            if (offsets[i] == offset) {
                slot = i;
            }
        }
        if (slot < 0) {
            slot = chunks.size();
            chunks.addElement(chunk);
            // offsets holds one entry more than chunks, and offsets[i + 1] is where chunk i ends;
            // a first chunk from 0 to 500 leaves {0, 500}.
            int[] grown = new int[slot + 2];
            System.arraycopy(offsets, 0, grown, 0, slot + 1);
            offsets = grown;
        } else {
            chunks.setElementAt(chunk, slot);
        }
        offsets[slot] = offset;
        // A shorter refetch never moves an end back.
        if (offsets[slot + 1] < end) {
            offsets[slot + 1] = end;
        }
        if (end > endOffset) {
            endOffset = end;
        }
        if (ended) {
            complete = true;
        }
        // While the body is incomplete, one more page is counted for the part not yet fetched.
        total = chunks.size() + (complete ? 0 : 1);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < chunks.size(); i++) {
            all.append((String) chunks.elementAt(i));
        }
        text = all.toString();
        pageChunks = new Vector(2);
        start = slot;
        // A page holds at most two chunks: direction 1 adds the chunk before, -1 the chunk after.
        if (direction == 1 && slot > 0) {
            start = slot - 1;
            pageChunks.addElement(chunks.elementAt(slot - 1));
        }
        pageChunks.addElement(chunk);
        if (direction == -1 && slot + 1 < chunks.size()) {
            pageChunks.addElement(chunks.elementAt(slot + 1));
        }
        shown = pageChunks.size();
    }
}
