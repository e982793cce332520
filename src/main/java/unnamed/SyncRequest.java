package unnamed;

import java.util.Hashtable;

/**
 * One request to the service: the batch of SyncML commands, where it goes and over which
 * transport, and who is told about its progress and its reply.
 */
public final class SyncRequest {

    /**
     * Shared with every copy made by the copy constructor: the array itself is not duplicated.
     */
    public TextFormatter[] parts;
    public short encoding;
    public short mode;
    public String url;
    public String contentType;
    public Hashtable headers;
    public ResponseHandler handler;
    public Object context;
    public MailController statusListener;
    public String errorCode = "0";
    public boolean cookieEnabled = false;
    public String cookieName = null;
    /**
     * Not carried over by the copy constructor, so a copy starts again at 0.
     */
    public int retries = 0;
    public int priority = 0;

    public SyncRequest(TextFormatter[] parts, Object context, ResponseHandler handler, MailController statusListener,
            String url, short mode, short encoding) {
        this.parts = parts;
        this.context = context;
        this.handler = handler;
        this.statusListener = statusListener;
        this.url = url;
        this.mode = mode;
        this.encoding = encoding;
        // The SyncML XML type by default; the copy constructor keeps whatever type the earlier
        // request had.
        this.contentType = "application/vnd.syncml+xml";
    }

    // A fresh copy of an earlier request, to be sent again from the start.
    public SyncRequest(SyncRequest last) {
        this.parts = last.parts;
        this.context = last.context;
        this.handler = last.handler;
        this.statusListener = last.statusListener;
        this.url = last.url;
        this.mode = last.mode;
        this.encoding = last.encoding;
        this.contentType = last.contentType;
        this.errorCode = last.errorCode;
        this.cookieEnabled = last.cookieEnabled;
        this.cookieName = last.cookieName;
        this.priority = last.priority;
        // Copied into a new table so that setHeader on the copy leaves the earlier request's
        // headers unchanged. With no headers, the copy also has none (null).
        if (last.headers != null) {
            this.headers = new Hashtable();
            java.util.Enumeration keys = last.headers.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                this.headers.put(key, last.headers.get(key));
            }
        }
    }

    // The other direct transport: HTTP connection (0) and plain socket (1) take turns.
    public short nextMode(boolean retry) {
        return mode == 0 ? (short) 1 : (short) 0;
    }

    public void setHeader(String name, String value) {
        // Headers stay null until the first one is set.
        if (headers == null) {
            headers = new Hashtable();
        }
        headers.put(name, value);
    }
}
