/*
 * Returns a SyncReply over the text when the first request is a SyncMessage; otherwise, and from
 * empty(), it returns null.
 */
package unnamed;

public abstract class Property {
    public static Property create(String text, TextFormatter[] requests) {
        if (requests[0] instanceof SyncMessage) {
            return new SyncReply(text, (SyncMessage[]) requests);
        } else {
            return null;
        }
    }

    public static Property empty() {
        return null;
    }
}
