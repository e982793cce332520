package unnamed;

/**
 * The mail session that talks SyncML to the service: it wraps each batch of commands in a
 * request to the service address, and hands the parsed reply, with the status of every command
 * filled in, to the screen that sent it.
 */
public final class SyncSession extends MailSession {

    // Request tags; replies are told apart by identity.
    public static final Short LOGIN = new Short((short) 1);
    public static final Short REGISTER = new Short((short) 2);
    public static final Short REGISTER_AND_NOTIFY = new Short((short) 3);
    public static final Short UPGRADE = new Short((short) 4);
    public static final Short NOTIFY_ALL = new Short((short) 5);
    public static final Short NOTIFY_OFF = new Short((short) 6);
    public static final Short NOTIFY_OFF_INFO = new Short((short) 7);
    public static final Short COMPOSE = new Short((short) 8);
    public static final Short FORWARD = new Short((short) 9);
    public static final Short REPLY = new Short((short) 10);
    public static final Short REPLY_ALL = new Short((short) 11);
    public static final Short FETCH_LIST = new Short((short) 12);
    public static final Short LIST_FOLDER = new Short((short) 13);
    public static final Short READ_MESSAGE = new Short((short) 14);
    public static final Short MARK_READ = new Short((short) 15);
    public static final Short MARK_UNREAD = new Short((short) 16);

    // The one setting naming the service address (a system property), and its default.
    public static final String URL_PROPERTY = "mail.gateway.url";
    public static final String DEFAULT_URL = "http://127.0.0.1:8080/mail";

    // Until this run has compared the service's version (status 205) with the one it knows.
    public static boolean versionCheckPending = true;

    public SyncReply lastResponse;
    public Object lastContext;
    public String clientId;

    private String url;
    private short encoding;
    private String[] headerParams;

    /**
     * sessionId is the SyncML session id (the account digest, or a time stamp for a session
     * without account); accountKey is the login, empty for such a session. The account's stored
     * drafts and messages are filed under its login and type, alike in every session of it.
     */
    public SyncSession(String service, String sessionId, short type, String phone, String accountKey, String displayName,
            String email, String password, String clientId, String token, short encoding, BaseScreen screen,
            MailController navigator, boolean configured, String extra, SlotPool slots) {
        // The login is passed for several base-class parameters, and the service address is read
        // from the system property once, here. A later change to the property does not move an
        // existing session.
        super(sessionId, accountKey, type, accountKey, serviceUrl(), accountKey, password,
                extra, type, screen, navigator, configured, null, slots);
        // Read after super() so it holds whatever the base class stored as host.
        this.url = this.host;
        this.encoding = encoding;
        this.clientId = clientId;
        this.token = token == null ? "" : token;
        this.senderName = displayName;
        this.senderAddress = email;
        // Fields: 0 session id, 1 login, 3 encoded credentials, 4 "MSISDN:" plus phone; 2, 5 and 6
        // stay empty. Nulls become "" so no field is ever null.
        this.headerParams = new String[7];
        this.headerParams[0] = sessionId == null ? "" : sessionId;
        this.headerParams[1] = accountKey == null ? "" : accountKey;
        this.headerParams[2] = "";
        this.headerParams[3] = "";
        // Only with both login and password; else field 3 stays "". Login "joe" with password
        // "secret" encodes "joe:secret" (default charset bytes).
        if (!StringUtil.isEmpty(accountKey) && !StringUtil.isEmpty(password)) {
            this.headerParams[3] = Base64.encode((accountKey + ":" + password).getBytes());
        }
        this.headerParams[4] = "MSISDN:" + (phone == null ? "" : phone);
        this.headerParams[5] = "";
        this.headerParams[6] = "";
    }

    // The address every session talks to: the setting when given, else the default.
    public static String serviceUrl() {
        String url = null;
        try {
            // getProperty may throw a SecurityException; any failure falls back to the default
            // address.
            url = System.getProperty(URL_PROPERTY);
        } catch (Exception e) {
            url = null;
        }
        return StringUtil.isEmpty(url) ? DEFAULT_URL : url.trim();
    }

    // The SyncML header fields of every request of this session; a copy, as a request may change it.
    public String[] getHeaderParams() {
        String[] params = new String[headerParams.length];
        System.arraycopy(headerParams, 0, params, 0, params.length);
        return params;
    }

    // A passcode the service asked for is sent after the password: "password/code".
    public void setCredentials(String pwd, String code) {
        super.setCredentials(pwd, code);
        // Without a code or a login, the credentials keep their earlier value. The password is
        // read after super.setCredentials has run. "joe", "secret", "1234" encodes
        // "joe:secret/1234".
        if (!StringUtil.isEmpty(code) && !StringUtil.isEmpty(headerParams[1])) {
            this.headerParams[3] = Base64.encode((headerParams[1] + ":" + password + "/" + code).getBytes());
        }
    }

    public void sendRequest(SyncMessage[] batch, Short tag, MailController navigator) {
        // Every request starts on mode 0; nextMode gives the other transport for a retry. The tag
        // travels as the request's context.
        sendMessage(new SyncRequest(batch, tag, this, navigator, url, (short) 0, encoding));
    }

    public Mailbox openMailbox(String id, String name, int capacity, boolean sent) {
        return new Mailbox(id, name, capacity, sent);
    }

    /**
     * Fills in each command's status from the reply's Status elements, then hands the reply to
     * the screen: a failed exchange or header status as an error code with its text, else 0.
     */
    public void dispatch(int result, Property property, Object token, SyncRequest source) {
        if (result != 0 || property == null) {
            // An exchange that reported no error but gave no parsed reply is still shown as status
            // 500.
            int code = result != 0 ? result : 500;
            baseScreen.onServerResponse(code, SyncReply.getStatusText((short) code), null, token, source);
            return;
        }
        SyncReply reply = (SyncReply) property;
        MailboxController.Cursor cursor = new MailboxController.Cursor();
        // Each Status element with a readable numeric Data sets the code of the command its CmdRef
        // names. An unreadable one is skipped and that command keeps its code. The cast keeps only
        // the low 16 bits of larger numbers.
        while (SyncReply.findElement(reply.body, cursor.pos, "Status", cursor)) {
            String ref = SyncReply.getElement(cursor.value, "CmdRef");
            try {
                reply.setCode(ref, (short) Integer.parseInt(SyncReply.getElement(cursor.value, "Data")));
            } catch (NumberFormatException e) {
            }
        }
        // Done before the status check, so a new next token and its time are kept even when the
        // reply is an error.
        if (!StringUtil.isEmpty(reply.next)) {
            this.token = reply.next;
            this.timestamp = System.currentTimeMillis();
        }
        short status = reply.getStatus();
        if (status != 200) {
            baseScreen.onServerResponse(status, SyncReply.getStatusText(status), reply, token, source);
            return;
        }
        // State 3 is reached only on status 200; the screen then gets 0 with empty text.
        this.state = 3;
        baseScreen.onServerResponse(0, "", reply, token, source);
    }
}
