/*
 * Holds a set of filter and profile options as per-instance arrays, seeded with defaults by the
 * constructor, alongside static name tables that give the text for option values. applySetting is
 * the single write path, keyed by a numeric code: the code's range picks an array and its offset
 * picks the slot, while mode is either stored directly or used as an index into a name table.
 * indexOfName maps a name back to its position in such a table, and newEntry packs a code, text
 * and value into an Entry.
 */
package unnamed;

public final class FilterSettings {

    public boolean[] enabledFolders;

    public boolean[] mustOverride;

    public boolean[] useAction;

    /**
     * filterTypes takes entries 3 to 6 of this table by position, so inserting or reordering names
     * here changes it too.
     */
    public static final String[] filterKeys = {
        "all", "type", "function", "read", "write", "delete", "rename", "unread", "total"
    };

    public String[] acceptedValues;

    public int[] minValues;

    public int[] maxValues;

    public static final String[] profileCategories = {
        "term", "notification", "devid", "user"
    };

    public String[] categoryValues;

    public static final String[] notificationModes = {
        "all", "off", "custom"
    };

    public String[] notificationValues;

    public int[] limits;

    public boolean[] valueFlags;

    public static final String[] scopes = {
        "system", "user"
    };

    public static final String[] folderNames = {
        "inbox", "outbox", "spam", "sent", "draft", "trash", "saved", "other"
    };

    public static final String[] answerNames = {
        "answer"
    };

    public static final String[] directions = {
        "next", "previous"
    };

    public String[] cursorPosition;

    public String[] offsetText;

    /**
     * Must stay declared after filterKeys; naming filterKeys in this initializer before its
     * declaration would not compile.
     */
    public static final String[] filterTypes = {
        filterKeys[3], filterKeys[4], filterKeys[5], filterKeys[6]
    };

    public static final String[] acceptedNames = {
        "accepted"
    };

    public static final String[] rangeModes = {
        "absolute", "relative"
    };

    public static final String[] statusNames = {
        "status"
    };

    /**
     * statusCodes and statusValues both hold 14 entries and pair up by position. A statusValues
     * entry is either a Short or LocaleStrings.loginRejectedKeys, so a reader must test its type
     * before casting.
     */
    public static final short[] statusCodes = {
        400, 401, 403, 405, 406, 407, 500, 501, 502, 503, 504, 505, 205, 974
    };

    public static final Object[] statusValues = {
        new Short((short) 85),
        LocaleStrings.loginRejectedKeys,
        new Short((short) 90),
        new Short((short) 208),
        new Short((short) 86),
        LocaleStrings.loginRejectedKeys,
        new Short((short) 89),
        new Short((short) 87),
        new Short((short) 94),
        new Short((short) 94),
        new Short((short) 94),
        new Short((short) 84),
        new Short((short) 208),
        new Short((short) 93)
    };

    /**
     * Array lengths fix which codes applySetting can store. enabledFolders takes codes 0 to 2,
     * mustOverride 3 to 11, useAction 100 to 108 and valueFlags 205 to 213, while minValues takes
     * only 109 and 110. Each boolean table starts with slot 0 true.
     */
    public FilterSettings() {
        enabledFolders = new boolean[]{true, false, false};
        mustOverride = new boolean[]{true, false, false, false, false, false, false, false, false};
        useAction = new boolean[]{true, false, false, false, false, false, false, false, false};
        acceptedValues = new String[]{acceptedNames[0]};
        minValues = new int[]{-1, -1};
        maxValues = new int[]{-1};
        categoryValues = new String[]{profileCategories[0]};
        notificationValues = new String[]{notificationModes[0]};
        limits = new int[]{-1};
        valueFlags = new boolean[]{true, false, false, false, false, false, false, false, false};
        cursorPosition = new String[]{rangeModes[0], directions[0]};
        offsetText = new String[]{""};
    }

    /**
     * Returns the position of the first element equal to value, so a duplicate name yields its
     * earlier slot; for example, folderNames with "spam" gives 2. Every array element must be
     * non-null, because equals is called on it.
     */
    public static short indexOfName(String[] array, String value) {
        // A value that StringUtil.isEmpty judges empty returns -1 without scanning.
        if (StringUtil.isEmpty(value)) {
            return (short) -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return (short) i;
            }
        }
        return (short) -1;
    }

    // The code's range selects the target array, its offset within the range the element
    public final void applySetting(short index, boolean enabled, int mode, String value) {
        // Which argument is used depends on the target. Boolean slots take enabled, int slots take
        // mode as a number, cursorPosition and categoryValues use mode as an index into a name
        // table, and offsetText takes value.
        if (index < 0) {
            return;
        }
        // An offset past the target array, or a mode outside the chosen name table, throws an
        // ArrayIndexOutOfBoundsException that the catch absorbs, leaving every array unchanged.
        // Codes 12 to 99, 214 to 299 and 302 upward return without a write.
        try {
            if (index < 100) {
                if (index < 3) {
                    enabledFolders[index] = enabled;
                    return;
                }
                if (index < 12) {
                    int i = index - 3;
                    mustOverride[i] = enabled;
                    return;
                }
                return;
            }
            if (index < 200) {
                if (index < 109) {
                    int i = index - 100;
                    useAction[i] = enabled;
                    return;
                }
                // Codes from 109 count from minValues slot 0, so 110 writes minValues[1].
                if (index < 200) {
                    int i = index - 109;
                    minValues[i] = mode;
                    return;
                }
                return;
            }
            // Codes 300 and 301 select from profileCategories, but categoryValues has one entry, so 301 is
            // dropped.
            if (index >= 300) {
                if (index >= 302) {
                    return;
                }
                int i = index - 300;
                categoryValues[i] = profileCategories[mode];
                return;
            }
            // Both codes store into cursorPosition: 200 puts a rangeModes name in slot 0 and 201 a
            // directions name in slot 1, so 201 with mode 1 stores "previous".
            if (index < 202) {
                if (index == 200) {
                    int i = index - 200;
                    cursorPosition[i] = rangeModes[mode];
                    return;
                }
                if (index == 201) {
                    int i = index - 200;
                    cursorPosition[i] = directions[mode];
                    return;
                }
                return;
            }
            // Codes 205 to 213 map onto valueFlags slots 0 to 8; for example, 207 writes
            // valueFlags[2]. Code 204 goes to maxValues[0] and 203 to limits[0].
            if (index >= 203) {
                if (index >= 205) {
                    if (index >= 214) {
                        return;
                    }
                    int i = index - 205;
                    valueFlags[i] = enabled;
                    return;
                }
                if (index >= 204) {
                    int i = index - 204;
                    maxValues[i] = mode;
                    return;
                } else {
                    int i = index - 203;
                    limits[i] = mode;
                    return;
                }
            }
            // Only code 202 reaches this point.
            int i = index - 202;
            offsetText[i] = value;
        } catch (Exception e) {
        }
    }

    /**
     * Uses no instance state; it fills a fresh Entry with the three arguments.
     */
    public final Entry newEntry(short code, String text, short value) {
        Entry entry = new Entry();
        entry.code = code;
        entry.text = text;
        entry.value = value;
        return entry;
    }

    public static final class Entry {
        public short code;
        public String text;
        public short value;
    }
}
