package unnamed;

/**
 * A group of message ids (a thread or one page of a search), with the ref of each id.
 */
public final class MessageGroup {
    public int count;
    private String[] ids;
    private String[] keys;

    public MessageGroup(String[] ids, String[] keys) {
        this.ids = ids;
        this.keys = keys;
        count = ids == null ? 0 : ids.length;
    }

    public final String idAt(int i) {
        return i < 0 || i >= count ? "" : ids[i];
    }

    /**
     * keys is read at the same positions as ids, so it must be at least count long.
     */
    public final String keyOf(String id) {
        for (int i = 0; i < count; i++) {
            if (ids[i].equals(id)) {
                return keys[i];
            }
        }
        return "";
    }
}
