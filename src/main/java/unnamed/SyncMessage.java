/*
 * Builds SyncML 1.2 request documents for mail, account, profile and upgrade operations. Each
 * static factory stores a numeric type code plus positional string, flag and object arrays. The
 * constructor takes a session prefix from a class-wide counter, creates a fresh FilterSettings,
 * then derives the command id and records a pending entry for it in items. serialize writes one
 * SyncHdr taken from the first message, appends one command per message chosen by its type code,
 * closes the document and returns UTF-8 bytes. Private helpers build location URIs, recipient and
 * attachment elements, and XML-escaped text.
 */
package unnamed;

import java.util.Vector;

public final class SyncMessage extends TextFormatter {
    /**
     * Pending entries made by addItem, one per command id, read back through getItem and
     * getItemCount.
     */
    private Vector items = new Vector(1);
    /**
     * Type code set by the factory; serialize uses it to pick the command: 0 Forward, 1 account
     * Get, 2 mailbox Get, 3 message content Get, 4 Reply, 5 Send, 6 Delete, 11 seen flag Replace,
     * 12 ReplyAll, 14 profile Get, 15 and 17 profile Replace, 16 upgrade Get.
     */
    public short type;
    /**
     * Class-wide, so successive messages get successive prefixes; nextSequence updates it under
     * the class lock.
     */
    private static int sequence = 100;
    /**
     * Per instance and incremented only by the single nextMessageId call in the constructor, so it
     * is 1 for every message.
     */
    private int messageCounter = 0;
    private String cmdId;
    /**
     * Header values by position: 0 session id, 1 target name, 3 encoded credentials, 4 device id,
     * 5 target query, 6 text appended to the auth type. This is the caller's array itself, so
     * setBasicAuth and buildHeader write into it.
     */
    private String[] params;
    /**
     * Positional strings whose layout depends on the type code; the factories show each layout.
     */
    private String[] paths;
    private boolean[] flags;
    /**
     * For mail commands: 0 recipient names, 1 recipient addresses, 2 Cc, 3 Bcc, 4 attachment
     * names, 5 attachment ids.
     */
    private Object[] extras;
    private String sessionPrefix;
    /**
     * Made fresh for each message in the constructor; serialize reads filter direction, size
     * limits and profile values from it.
     */
    public FilterSettings state;

    private void addItem(short pType, String pCmdId, short pState) {
        // Each new entry carries the command id it belongs to and starts with status 200.
        items.addElement(state.newEntry(pType, pCmdId, pState));
    }

    public final FilterSettings.Entry getItem(int pIndex) {
        if (items != null) {
            // elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
            return (FilterSettings.Entry)items.elementAt(pIndex);
        } else {
            return null;
        }
    }

    public final int getItemCount() {
        if (items == null) {
            return -1;
        }
        return items.size();
    }

    private SyncMessage() {
    }

    private SyncMessage(short pType, String[] pParams, String[] pPaths, int[] pIndexes, boolean[] pFlags, Object[] pRecipients) {
        type = pType;
        sessionPrefix = nextSequence();
        params = pParams;
        paths = pPaths;
        flags = pFlags;
        extras = pRecipients;
        state = new FilterSettings();
        // Must come last: nextMessageId reads sessionPrefix and addItem calls state.newEntry, so
        // both are set before the id is made.
        cmdId = nextMessageId();
    }

    public static byte[] serialize(SyncMessage[] pMessages) {
        StringBuffer xmlResult = null;
        // Only the first message adds a header, so its type, session prefix and params decide the
        // SyncHdr for the whole batch; an empty array leaves xmlResult null.
        for (int messageIndex = 0; messageIndex < pMessages.length; messageIndex++) {
            SyncMessage message = pMessages[messageIndex];
            short messageType = message.type;
            if (messageIndex == 0) {
                xmlResult = new StringBuffer();
                xmlResult.append(SyncMessage.buildHeader(messageType, message.sessionPrefix, message.params));
                xmlResult.append("<SyncBody>");
            }
            if (messageType == 6) {
                // Delete targets the message URI (paths 1 and 3) under its mailbox URI (paths 0
                // and 2).
                String messageUri = SyncMessage.buildLocUri("./MessageView/", message.paths[1], message.paths[3]);
                String mailboxUri = SyncMessage.buildLocUri("./MailboxView/", message.paths[0], message.paths[2]);
                xmlResult.append(TextFormatter.format("<Delete><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>Delete</LocName></Target><TargetParent><LocURI>%3</LocURI></TargetParent></Item></Delete>", new String[]{message.cmdId, messageUri, mailboxUri}));
            }
            else if (messageType == 1) {
                xmlResult.append(TextFormatter.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AccountView/</LocURI></Target></Item></Get>", new String[]{message.cmdId}));
            }
            else if (messageType == 2) {
                // Type 2 has its own path layout: 0 and 1 are mailbox id and query, 2 and 3 are
                // message id and query. A relative Filter is added only when a message id is
                // given, with its direction taken from state.cursorPosition[1].
                StringBuffer filterBuffer = new StringBuffer();
                if (message.state != null && !StringUtil.isEmpty(message.paths[2])) {
                    String messageUri = SyncMessage.buildLocUri("./MessageView/", message.paths[2], message.paths[3]);
                    filterBuffer.append(TextFormatter.format("<Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"mode\">relative</PropParam><PropParam name=\"direction\">%1</PropParam><PropParam name=\"message\">%2</PropParam></OzMail></Data></Item></Record></Filter>", new String[]{message.state.cursorPosition[1], messageUri}));
                }
                xmlResult.append(TextFormatter.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI>%3</Target></Item></Get>", new String[]{message.cmdId, SyncMessage.buildLocUri("./MailboxView/", message.paths[0], message.paths[1]), filterBuffer.toString()}));
            }
            else if (messageType == 11) {
                // The seen attribute is written from flags[0] as the text "true" or "false".
                xmlResult.append(TextFormatter.format("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI></Target><TargetParent><LocURI>%3</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header seen=\"%4\"/></Message></OzMail></Data></Item></Replace>", new String[]{message.cmdId, SyncMessage.buildLocUri("./MessageView/", message.paths[1], message.paths[3]), SyncMessage.buildLocUri("./MailboxView/", message.paths[0], message.paths[2]), message.flags[0] ? "true" : "false"}));
            }
            else if ((messageType == 5) || (messageType == 12) || (messageType == 4) || (messageType == 0)) {
                // Shared layout for all four mail commands: paths 0 to 3 are mailbox id, message
                // id, mailbox query and message query; 4 subject, 5 sender name, 6 sender address,
                // 7 date, 8 body.
                String messageUri = SyncMessage.buildLocUri("./MessageView/", message.paths[1], message.paths[3]);
                // For example type 12 yields ReplyAll, and type 0 falls through to Forward.
                String sendMode = messageType == 5 ? "Send" : (messageType == 12 ? "ReplyAll" : (messageType == 4 ? "Reply" : "Forward"));
                String mailboxUri = SyncMessage.buildLocUri("./MailboxView/", message.paths[0], message.paths[2]);
                String msgSubject = SyncMessage.escapeXml(message.paths[4]);
                String fromAddress = StringUtil.isEmpty(message.paths[6]) ? "" : SyncMessage.escapeXml(message.paths[6]);
                String fromName = StringUtil.isEmpty(message.paths[5]) ? "" : SyncMessage.escapeXml(message.paths[5]);
                // Addresses come from extras[1] and names from extras[0]; with no addresses this
                // still yields an empty element, "<To/>".
                String toElement = SyncMessage.buildElement("To", SyncMessage.buildRecipients((String[])message.extras[1], (String[])message.extras[0]));
                // Cc and Bcc are left out entirely when their arrays are null or empty.
                String ccElement = message.extras[2] != null ? (((String[])message.extras[2]).length == 0 ? "" : SyncMessage.buildElement("Cc", SyncMessage.buildRecipients((String[])message.extras[2], null))) : "";
                String bccElement = message.extras[3] != null ? (((String[])message.extras[3]).length == 0 ? "" : SyncMessage.buildElement("Bcc", SyncMessage.buildRecipients((String[])message.extras[3], null))) : "";
                String dateElement = SyncMessage.buildElement("Date", SyncMessage.escapeXml(message.paths[7]));
                // Only forwarded messages carry attachment references
                String attachmentElement = messageType == 0 ? SyncMessage.buildAttachments((String[])message.extras[4], (String[])message.extras[5]) : "";
                // The size is the body's character count before escaping; an empty body gives "0"
                // and no payload.
                String bodySize = StringUtil.isEmpty(message.paths[8]) ? "0" : Integer.toString(message.paths[8].length());
                String bodyPayload = StringUtil.isEmpty(message.paths[8]) ? "" : SyncMessage.escapeXml(message.paths[8]);
                // The fourteen values line up with placeholders %1 to %9 followed by %a to %e.
                xmlResult.append(TextFormatter.format("<Put><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>%3</LocName></Target><TargetParent><LocURI>%4</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header><Subject>%5</Subject><From address=\"%6\">%7</From>%8%9%a%b%c</Header><Content><ContentData currentsize=\"%d\">%e</ContentData></Content></Message></OzMail></Data></Item></Put>", new String[]{message.cmdId, messageUri, sendMode, mailboxUri, msgSubject, fromAddress, fromName, toElement, ccElement, bccElement, dateElement, attachmentElement, bodySize, bodyPayload}));
            }
            else if (messageType == 3) {
                String messageUri = SyncMessage.buildLocUri("./MessageView/", message.paths[1], message.paths[3]);
                // Offset and maximum size of the content to fetch come from state.minValues[0] and
                // minValues[1].
                String offsetPart = Integer.toString(message.state.minValues[0]);
                String sizePart = Integer.toString(message.state.minValues[1]);
                String mailboxUri = SyncMessage.buildLocUri("./MailboxView/", message.paths[0], message.paths[2]);
                xmlResult.append(TextFormatter.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>", new String[]{message.cmdId, messageUri, offsetPart, sizePart, mailboxUri}));
            }
            else if (messageType == 15) {
                // The profile category and entry id come from FilterSettings' static name tables,
                // and the value from this message's state; paths are not read here.
                xmlResult.append(TextFormatter.format("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>", new String[]{message.cmdId, FilterSettings.profileCategories[1], FilterSettings.statusNames[0], message.state.notificationValues[0]}));
            }
            else if (messageType == 17) {
                xmlResult.append(TextFormatter.format("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>", new String[]{message.cmdId, FilterSettings.profileCategories[0], FilterSettings.answerNames[0], message.state.acceptedValues[0]}));
            }
            else if (messageType == 14) {
                // The category filter value is state.categoryValues[0].
                xmlResult.append(TextFormatter.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record></Filter></Target></Item></Get>", new String[]{message.cmdId, message.state.categoryValues[0]}));
            }
            else if (messageType == 16) {
                xmlResult.append(TextFormatter.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./SoftwareUpgrade</LocURI></Target></Item></Get>", new String[]{message.cmdId}));
            }
        }
        // A type code not matched above adds no command, yet the header and body wrapper are still
        // written when that message is first.
        if (xmlResult != null) {
            xmlResult.append("</SyncBody></SyncML>");
            try {
                return xmlResult.toString().getBytes("UTF-8");
            }
            catch (Exception e) {
                // If UTF-8 is not supported, the platform default encoding is used instead.
                return xmlResult.toString().getBytes();
            }
        }
        // Reached only for an empty array.
        return "".getBytes();
    }

    public static final SyncMessage newForward(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery, String pSubject, String pFromName, String pFromAddress, String[] pToNames, String[] pToAddresses, String[] pCc, String[] pBcc, String pDate, String pBody, String[] pAttachmentNames, String[] pAttachmentIds) {
        // Recipients and attachments go into extras in the order serialize reads them.
        return new SyncMessage((short)0, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery, pSubject, pFromName, pFromAddress, pDate, pBody}, null, null, new Object[]{pToNames, pToAddresses, pCc, pBcc, pAttachmentNames, pAttachmentIds});
    }

    public static final SyncMessage newGetAccount(SyncMessage pMessage, String[] pParams) {
        return new SyncMessage((short)1, pParams, null, null, null, null);
    }

    public static final SyncMessage newGetMessageList(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery) {
        return new SyncMessage((short)3, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery}, null, null, null);
    }

    public static final SyncMessage newGetMessage(SyncMessage pMessage, String[] pParams, int pIndex, String pMailboxId, String pMailboxQuery, String pMessageId, String pMessageQuery, boolean pFlag) {
        // Unlike the other mail factories, mailbox id and query are stored before message id and
        // query.
        return new SyncMessage((short)2, pParams, new String[]{pMailboxId, pMailboxQuery, pMessageId, pMessageQuery}, new int[]{pIndex}, new boolean[]{pFlag}, null);
    }

    public static final SyncMessage newReply(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery, String pSubject, String pFromName, String pFromAddress, String[] pToNames, String[] pToAddresses, String[] pCc, String[] pBcc, String pDate, String pBody) {
        return new SyncMessage((short)4, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery, pSubject, pFromName, pFromAddress, pDate, pBody}, null, null, new Object[]{pToNames, pToAddresses, pCc, pBcc});
    }

    public static final SyncMessage newSend(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery, String pSubject, String pFromName, String pFromAddress, String[] pToNames, String[] pToAddresses, String[] pCc, String[] pBcc, String pDate, String pBody) {
        return new SyncMessage((short)5, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery, pSubject, pFromName, pFromAddress, pDate, pBody}, null, null, new Object[]{pToNames, pToAddresses, pCc, pBcc});
    }

    public static final SyncMessage newDelete(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery) {
        return new SyncMessage((short)6, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery}, null, null, null);
    }

    public static final SyncMessage newSetSeenFlag(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery, short[] pValues, boolean[] pSeen) {
        // pSeen becomes flags, so pSeen[0] decides the seen attribute.
        return new SyncMessage((short)11, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery}, null, pSeen, new Object[]{pValues});
    }

    public static final SyncMessage newReplyAll(SyncMessage pMessage, String[] pParams, String pMailboxId, String pMessageId, String pMailboxQuery, String pMessageQuery, String pSubject, String pFromName, String pFromAddress, String[] pToNames, String[] pToAddresses, String[] pCc, String[] pBcc, String pDate, String pBody) {
        return new SyncMessage((short)12, pParams, new String[]{pMailboxId, pMessageId, pMailboxQuery, pMessageQuery, pSubject, pFromName, pFromAddress, pDate, pBody}, null, null, new Object[]{pToNames, pToAddresses, pCc, pBcc});
    }

    public static final SyncMessage newGetProfile(SyncMessage pMessage, String[] pParams) {
        return new SyncMessage((short)14, pParams, null, null, null, null);
    }

    public static final SyncMessage newGetUpgrade(SyncMessage pMessage, String[] pParams) {
        return new SyncMessage((short)16, pParams, null, null, null, null);
    }

    /**
     * pFolder and pAddress are swapped into paths in index order, so argument order differs from the
     * stored order.
     */
    public static final SyncMessage newReplaceProfile(SyncMessage pMessage, String[] pParams, String pFolder, String pAddress, String pFilter, int pMode) {
        return new SyncMessage((short)15, pParams, new String[]{pAddress, pFolder, pFilter}, new int[]{pMode}, null, null);
    }

    public static final SyncMessage newSetProfileEntry(SyncMessage pMessage, String[] pParams, int pIndex) {
        return new SyncMessage((short)17, pParams, null, new int[]{pIndex}, null, null);
    }

    private String nextSequence() {
        synchronized (SyncMessage.class) {
            // Cycles through 100..199
            sequence = 100 + (sequence - 100 + 1) % 100;
            return Integer.toString(sequence);
        }
    }

    private String nextMessageId() {
        messageCounter = (messageCounter + 1) % 100;
        String idCounter = Integer.toString(messageCounter);
        // A counter shorter than two characters is padded with '0' to two characters, so the
        // command id is the session prefix followed by two counter characters.
        if (idCounter.length() < "100".length() - 1) {
            idCounter = KeyedRecordStore.pad(true, '0', "100".length() - 1, idCounter);
        }
        String cmdId = this.sessionPrefix + idCounter;
        // Records a pending entry under the new id before returning it.
        addItem(type, cmdId, (short)200);
        return cmdId;
    }

    public final void setBasicAuth(String pUser, String pPassword) {
        if (!StringUtil.isEmpty(pUser) && !StringUtil.isEmpty(pPassword)) {
            // Stores the Base64 of "user:password" in params[3], which buildHeader treats as the
            // credential; if either part is empty nothing changes.
            params[3] = Base64.encode((pUser + ":" + pPassword).getBytes());
        }
    }

    private static String buildHeader(short pType, String pMessageId, String[] pParams) {
        String xmlHeader;
        // Upgrade requests drop the target name and query; because this writes into the shared
        // params array, later headers built from it have no target either.
        if (pType == 16) {
            pParams[1] = "";
            pParams[5] = "";
        }
        // These two flags choose one of four header forms: with or without credentials, with or
        // without a target.
        boolean useBasicAuth = !StringUtil.isEmpty(pParams[3]);
        boolean hasTarget = !StringUtil.isEmpty(pParams[1]);
        if (useBasicAuth) {
            if (hasTarget) {
                // For example params[1] "inbox" and params[5] "v=2" give the LocURI
                // "/email/inbox?v=2", while LocName gets just "inbox".
                xmlHeader = TextFormatter.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%5</Type></Meta><Data>%6</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%7</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{pParams[0], pMessageId, pParams[1] + (StringUtil.isEmpty(pParams[5]) ? "" : "?" + pParams[5]), pParams[1], pParams[6], pParams[3], pParams[4]});
            }
            else {
                xmlHeader = TextFormatter.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%3</Type></Meta><Data>%4</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{pParams[0], pMessageId, pParams[6], pParams[3], pParams[4]});
            }
        }
        else {
            if (hasTarget) {
                xmlHeader = TextFormatter.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{pParams[0], pMessageId, pParams[1] + (StringUtil.isEmpty(pParams[5]) ? "" : "?" + pParams[5]), pParams[1], pParams[4]});
            }
            else {
                xmlHeader = TextFormatter.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%3</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{pParams[0], pMessageId, pParams[4]});
            }
        }
        return xmlHeader;
    }

    private static String buildLocUri(String pLocUri, String pId, String pQuery) {
        // For example ("./MessageView/", "42", "a=b") gives "./MessageView/42?a=b", and an empty
        // or null query adds no "?".
        return pLocUri + pId + SyncMessage.buildQuery(pQuery);
    }

    private static final String buildQuery(String pQuery) {
        if (pQuery != null && pQuery.length() > 0) {
            return "?" + pQuery;
        }
        else {
            return "";
        }
    }

    private static String escapeXml(String pSource) {
        if (StringUtil.isEmpty(pSource)) {
            return "";
        }
        // One pass per entry of SyncReply.entityChars, each replacing every occurrence of that
        // character with '&', the matching namedRefs name and ';'. Each pass scans the previous
        // pass's output, so a character produced by an earlier replacement is escaped again if a
        // later pass handles it; table order therefore matters.
        int numEntities = SyncReply.entityChars.length;
        for (int entityIndex = 0; entityIndex < numEntities; entityIndex++) {
            StringBuffer bufferView = new StringBuffer(pSource);
            // Growth of the buffer so far, used to map source positions into it
            int shift = 0;
            int pos = pSource.indexOf(SyncReply.entityChars[entityIndex], 0);
            while (pos != -1) {
                // Example: with a two-character name and matches at source positions 1 and 3, the
                // first is written at 1 and shift becomes 3, so the second is written at 3 + 3 =
                // 6.
                int target = pos + shift;
                // Overwrites the matched character with '&' and inserts the name and ';' right
                // after it.
                bufferView.setCharAt(target, '&');
                bufferView.insert(target + 1, SyncReply.namedRefs[entityIndex] + ";");
                shift += SyncReply.namedRefs[entityIndex].length() + 1;
                if (pos >= pSource.length()) {
                    pos = -1;
                    continue;
                }
                pos = pSource.indexOf(SyncReply.entityChars[entityIndex], pos + 1);
            }
            pSource = bufferView.toString();
        }
        return pSource;
    }

    /**
     * With names, pairs them with addresses up to the shorter array; each pair becomes a Recipient
     * whose address attribute holds the escaped address and whose content is the escaped name,
     * self-closing when the name is empty. Without names, every address gives a self-closing
     * Recipient. Example: names {"Ann"} and addresses {"a1"} give <Recipient
     * address="a1">Ann</Recipient> when nothing needs escaping.
     */
    private static final String buildRecipients(String[] pAddresses, String[] pNames) {
        String elementName = "Recipient";
        String attrKey = "address";
        StringBuffer tempBuffer = new StringBuffer();
        if (pAddresses != null) {
            if (pNames != null) {
                for (int pairIndex = 0; pairIndex < pNames.length && pairIndex < pAddresses.length; pairIndex++) {
                    // attrKey is a non-empty constant, so the address attribute is always written,
                    // as address="" when the address is empty.
                    tempBuffer.append(SyncMessage.buildElementWithAttrs(elementName, StringUtil.isEmpty(pNames[pairIndex]) ? "" : SyncMessage.escapeXml(pNames[pairIndex]), (StringUtil.isEmpty(attrKey) ? "" : attrKey + "=\"") + (StringUtil.isEmpty(pAddresses[pairIndex]) ? "" : SyncMessage.escapeXml(pAddresses[pairIndex])) + "\""));
                }
            }
            else {
                for (int addrIndex = 0; addrIndex < pAddresses.length; addrIndex++) {
                    tempBuffer.append(SyncMessage.buildElementWithAttrs(elementName, "", (StringUtil.isEmpty(attrKey) ? "" : attrKey + "=\"") + (StringUtil.isEmpty(pAddresses[addrIndex]) ? "" : SyncMessage.escapeXml(pAddresses[addrIndex])) + "\""));
                }
            }
            return tempBuffer.toString();
        }
        else {
            return "";
        }
    }

    private static String buildElement(String pName, String pValue) {
        return SyncMessage.buildElementWithAttrs(pName, pValue, "");
    }

    /**
     * The value is inserted as given, so callers escape it first; an empty value gives a
     * self-closing tag and empty attributes add no space.
     */
    private static String buildElementWithAttrs(String pName, String pValue, String pAttrs) {
        StringBuffer outBuffer = new StringBuffer();
        outBuffer.append("<");
        outBuffer.append(pName);
        if (!StringUtil.isEmpty(pAttrs)) {
            outBuffer.append(" ");
            outBuffer.append(pAttrs);
        }
        if (StringUtil.isEmpty(pValue)) {
            outBuffer.append("/>");
        }
        else {
            outBuffer.append(">");
            outBuffer.append(pValue);
            outBuffer.append("</");
            outBuffer.append(pName);
            outBuffer.append(">");
        }
        return outBuffer.toString();
    }

    /**
     * Pairs names with ids up to the shorter array, each as a self-closing Attachment with escaped
     * name and id attributes; if either array is null the result is empty.
     */
    private static final String buildAttachments(String[] pAttachmentNames, String[] pAttachmentIds) {
        StringBuffer attachBuffer = new StringBuffer();
        if (pAttachmentNames != null && pAttachmentIds != null) {
            for (int attachIndex = 0; attachIndex < pAttachmentIds.length && attachIndex < pAttachmentNames.length; attachIndex++) {
                attachBuffer.append(SyncMessage.buildElementWithAttrs("Attachment", "", "name=\"" + SyncMessage.escapeXml(pAttachmentNames[attachIndex]) + "\" " + "id=\"" + SyncMessage.escapeXml(pAttachmentIds[attachIndex]) + "\""));
            }
        }
        return attachBuffer.toString();
    }


}
