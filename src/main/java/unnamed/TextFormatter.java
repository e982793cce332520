/*
 * Fills '%' placeholders in a template from an array of strings, and turns arrays of SyncMessage
 * entries into bytes through SyncMessage.serialize.
 */
package unnamed;

public class TextFormatter {
  /**
   * A placeholder's position in this array is its argument index: "%1" takes args[0] and "%a"
   * takes args[9].
   */
  private static final String[] PLACEHOLDERS = {"%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9", "%a", "%b", "%c", "%d", "%e", "%f", "%g",
    "%h", "%i", "%j", "%k", "%l", "%m", "%n", "%o", "%p", "%q", "%r", "%s", "%t", "%u", "%v", "%w", "%x", "%y", "%z", "%[", "%]"};

  /**
   * Returns null unless the first entry is a SyncMessage.
   */
  public static byte[] toBytes(TextFormatter[] entries, short format) {
    if (entries[0] instanceof SyncMessage) {
      return SyncMessage.serialize((SyncMessage[]) entries);
    } else {
      return null;
    }
  }

  // Replaces each placeholder with the argument at its position in PLACEHOLDERS; "%%" yields "%".
  public static String format(String template, String[] args) {
    // Null or empty args return the template untouched, so even "%%" stays as written.
    if (args == null || args.length <= 0) {
      return template;
    }
    StringBuffer buf = new StringBuffer();
    int pos = 0;
    int searchFrom = template.indexOf('%');
    // A '%' in the last position is never read as a placeholder and is copied as it is.
    if (searchFrom + 2 > template.length()) {
      searchFrom = -1;
    }
    int idx;
    while (searchFrom != -1) {
      buf.append(template.substring(pos, searchFrom));
      idx = searchFrom;
      String key = template.substring(idx, idx + 2);
      String val = null;
      if ("%%".equals(key)) {
        val = "%";
      } else {
        int i = indexOfToken(key, PLACEHOLDERS);
        if (i >= 0 && i < args.length) {
          val = args[i];
        }
      }
      // Example: "Hi %1, %z%%" with args {"Ann"} gives "Hi Ann, %z%". "%z" is index 34, past the
      // end of args, so only its '%' is copied and scanning resumes at the 'z'.
      if (val != null) {
        buf.append(val);
        pos = idx + 2;
      } else {
        buf.append('%');
        pos = idx + 1;
      }
      searchFrom = idx = template.indexOf('%', pos);
      if ((idx + 2) > template.length()) {
        searchFrom = -1;
      }
    }
    if (pos < template.length()) {
      buf.append(template.substring(pos));
    }
    return buf.toString();
  }

  private static int indexOfToken(String s, String[] patterns) {
    for (int i = 0; i < patterns.length; i++) {
      if (patterns[i].equals(s)) {
        return i;
      }
    }
    return -1;
  }
}
