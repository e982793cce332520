/*
 * Builds and runs the compose screen for a new message, a reply, a reply all, a forward, or a
 * saved draft of any of these. The constructor works out the send type, reads the sender address
 * from the account record, builds the form with buildForm, and fills subject, recipients and body
 * from the message store. The six form items are reached by field index (1 recipients, 2 To, 3
 * subject, 4 body, 5 Cc, 6 Bcc) through the getFieldText, setFieldText, setFieldShown, focusField
 * and fieldIndex helpers. getCommands records the item it is asked about as focusedField and
 * builds the menu for it. handleCommand dispatches the chosen command to send (trySend), save
 * draft (submit), showing or clearing fields, or opening pickers through setPendingAction. The
 * static signatureDefault, deliveryDefault and lastField are shared by every composer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the handler of its own ChoiceForm and passes itself to every dialog it opens, so the
 * commands of those confirmation dialogs come back to handleCommand and are matched by identity.
 */
public class MessageComposer implements CommandHandler {

    /**
     * Fourth element of the constructor's args, handed to AppRouter.controller.handleEvent when
     * the user leaves the composer with nothing typed or chooses to discard.
     */
    private Object[] savedArgs;
    public Mailbox mailbox;
    public MessageStore store;
    public String messageId;
    /**
     * 0 is a new message, 1 a reply, 2 a reply all and 3 a forward. 4 to 7 are the draft forms of
     * these (4 plus the stored draft type), so many branches test a type together with its draft
     * twin, such as 1 and 5.
     */
    public short sendType;
    /**
     * The six form items are held as Object and cast to FormItem at each use. recipientsField
     * exists only in reply all and in replies under reply mode 1.
     */
    public Object recipientsField = null;
    public Object toField = null;
    public Object subjectField = null;
    public Object bodyField = null;
    public Object ccField = null;
    public Object bccField = null;
    /**
     * Static, so every composer shares it. The constructor sets it from the account or the draft,
     * and buildForm copies it into the signature checkbox.
     */
    public static boolean signatureDefault = false;
    /**
     * Also static. The constructor clears it first and sets it only from a loaded draft. reset
     * leaves it alone.
     */
    public static boolean deliveryDefault = false;
    private int editCount;
    /**
     * Item passed to the previous getCommands call, kept across composers. getCommands compares
     * against it to notice when focus has moved onto a recipients or To item.
     */
    private static Widget lastField;
    public Command sendCommand;
    public Command exitCommand;
    public Command addCcCommand;
    public Command clearCcCommand;
    /**
     * This command and the other confirm and keep commands below are null until handleCommand
     * creates them for a confirmation dialog. A new pair is made each time that dialog opens.
     */
    public Command keepCcCommand;
    public Command keepToCommand;
    public Command confirmClearCcCommand;
    public Command saveDraftCommand;
    public Command editToCommand;
    public Command clearToCommand;
    public Command confirmClearToCommand;
    public Command toPickCommand;
    public Command ccPickCommand;
    public Command bccPickCommand;
    public Command discardCommand;
    public Command keepEditingCommand;
    public ChoiceForm recipientListForm; // recipient list screen
    public Command attachCommand;
    public Command doneCommand;
    public Command addressBookCommand;
    public Object session = null; // MailSession
    public Object form = null; // ChoiceForm screen
    public String myAddress = ""; // sender address (from account settings)
    public String toAddress = ""; // recipient address (from the message store)
    public String[] originalTo = null; // the original's To list (from the draft)
    public String[] originalCc = null; // the original's Cc list (from the draft)
    public MailController controller = null;
    private Object focusedField = null; // currently focused widget
    private String originalBody = null;
    public boolean showDeliveryOption;
    public Object signatureOption; // checkbox; when checked the signature is appended
    public Object deliveryOption; // optional checkbox, shown when allowed
    /**
     * Subject length limit taken from the account settings in buildForm. The constructor's subject
     * prefix and truncation arithmetic depends on it, so buildForm must run before the subject is
     * filled.
     */
    public int maxLength = 0;
    private static String ellipsis = "...";
    /**
     * Set once getCommands has forced focus back onto an item, which limits that refocus to once
     * per composer. The constructor clears it and reset does not.
     */
    public boolean refocused = false;
    /**
     * 0 shows the compose form again, 1 opens the contacts picker and 2 shows the recipient list
     * screen. setPendingAction stores the value and runPendingAction carries it out at once.
     */
    private short pendingAction;
    // characters that separate addresses in an address field
    public static String separators = new String(" ,;><&'\"");

    /**
     * args[0] must be a Short, args[1] a String (used only when args[0] is not 4101) and args[3]
     * an Object[]. source must be a MailSession. A draft without a mailbox, or a reply or forward
     * without a mailbox and message id, throws RuntimeException.
     */
    public MessageComposer(Object[] args, Mailbox mailbox, String messageId, short sendType,
                           String extraText, Object source, MailController controller, boolean allowDeliveryConfirm)
            throws RuntimeException {
        this.session = source;
        this.controller = controller;
        this.pendingAction = 0;
        this.showDeliveryOption = allowDeliveryConfirm;
        this.refocused = false;
        // A draft's fields live in its mailbox's store, so a draft type without a mailbox is
        // rejected before anything else is read.
        if (mailbox == null && sendType == 4) {
            throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
        }
        // A signature choice of 0 pre-checks the signature box; the delivery box starts unchecked.
        // For drafts both are overwritten below with the values stored in the draft.
        signatureDefault = AccountStore.signatureChoice(((MailSession) this.session).accountName) == 0;
        deliveryDefault = false;
        String defaultTo = null;
        this.savedArgs = (Object[]) args[3];
        // The default To address is kept aside here and applied only at the end of the
        // constructor, and only for a new message (sendType 0).
        if (((Short) args[0]).shortValue() != 4101) {
            defaultTo = (String) args[1];
        }
        this.mailbox = mailbox;
        // store stays null without a mailbox. Every later store access is behind a mailbox or
        // message id check, or belongs to a send type that requires one.
        this.store = mailbox == null ? null : mailbox.store;
        this.messageId = messageId;
        String[] accountSettings;
        // Element 20 of the account record wins when non-empty, element 9 is the fallback, and
        // with no record or both empty myAddress stays "". It is what gets removed from reply-all
        // address lists.
        if ((accountSettings = AccountStore.getRecord(AccountStore.currentIndex())) != null
                && accountSettings[20].length() > 0) {
            this.myAddress = accountSettings[20];
        } else if (accountSettings != null && accountSettings[9].length() > 0) {
            this.myAddress = accountSettings[9];
        }
        // For a draft, the real type is 4 plus the draft type stored with it. A stored 2, for
        // example, gives 6 (a reply-all draft). The stored reply address, original To and Cc lists
        // and both checkbox flags are loaded as well.
        if (sendType == 4) {
            this.sendType = 4;
            if (!StringUtil.isEmpty(this.messageId)) {
                int index = this.store.indexOf(this.messageId);
                // If the id is not in the store, the index lookup or the array access throws an
                // IndexOutOfBoundsException. A flag that is not a number throws
                // NumberFormatException. Both are swallowed, and fields set before the failure
                // keep their values, so sendType may remain 4.
                try {
                    this.store.select(index);
                    this.sendType = (short) (4 + this.store.draftTypes[index]);
                    this.toAddress = this.store.toAddresses[index];
                    this.originalTo = AccountStore.splitList(this.store.originalToLists[index]);
                    this.originalCc = AccountStore.splitList(this.store.originalCcLists[index]);
                    // A stored flag of "1" checks the box and any other number leaves it
                    // unchecked.
                    signatureDefault = Integer.parseInt(this.store.signatureFlags[index]) == 1;
                    deliveryDefault = Integer.parseInt(this.store.deliveryFlags[index]) == 1;
                } catch (IndexOutOfBoundsException ioe) {
                } catch (NumberFormatException nfe) {
                }
            }
        } else {
            this.sendType = sendType;
        }
        // Reply, reply all and forward need the original message. The address answered is its
        // reply address, or its sender when that is empty. Draft types 5 to 7 keep the address
        // stored with the draft instead.
        if (this.sendType == 1 || this.sendType == 2 || this.sendType == 3) {
            if (mailbox == null || StringUtil.isEmpty(messageId)) {
                throw new RuntimeException("Invalid mailbox or messageID for this send operation");
            }
            this.toAddress = this.store.getReplyAddress(this.messageId);
            if (StringUtil.isEmpty(this.toAddress)) {
                this.toAddress = this.store.getFromAddress(this.messageId);
            }
        }
        LocaleStrings.getString(LocaleStrings.COMPOSE_TITLE);
        switch (this.sendType) {
            case 1: // reply
                LocaleStrings.getString(168);
                break;
            case 2: // reply all
                LocaleStrings.getString(169);
                break;
            case 3: // forward
                LocaleStrings.getString(163);
                break;
            case 4: // drafts
            case 5:
            case 6:
            case 7:
                LocaleStrings.getString(160);
                break;
            default:
                break;
        }
        // The form must exist before any command is made, because each command is created by
        // adding it to the form.
        ensureScreen();
        // All these commands are later matched by identity in handleCommand and getCommands, so
        // each is created once per composer here.
        this.exitCommand = ChoiceForm.backCommand;
        this.sendCommand = createCommand(LocaleStrings.getString(158));
        this.toPickCommand = createCommandAt(LocaleStrings.getString(154), 2);
        this.ccPickCommand = createCommandAt(LocaleStrings.getString(154), 3);
        this.bccPickCommand = createCommandAt(LocaleStrings.getString(154), 4);
        this.attachCommand = createCommandAlt(LocaleStrings.getString(200), 5);
        this.doneCommand = ChoiceForm.DONE_COMMAND;
        this.addCcCommand = createCommandAlt(LocaleStrings.getString(152), 7);
        this.clearCcCommand = createCommand(LocaleStrings.getString(155));
        this.editToCommand = createCommandAt(LocaleStrings.getString(153), 7);
        this.clearToCommand = createCommand(LocaleStrings.getString(156));
        this.saveDraftCommand = createCommandAt(LocaleStrings.getString(157), 6);
        this.addressBookCommand = createCommandAlt(LocaleStrings.getString(47), 8);

        // Draft replies and reply-alls (5, 6) and draft forwards (7) replace the caller's extra
        // text with a fixed localized text, which buildForm shows after the signature checkbox.
        if (this.sendType == 5 || this.sendType == 6) {
            extraText = LocaleStrings.getString(135);
        } else if (this.sendType == 7) {
            extraText = LocaleStrings.getString(125);
        }

        // buildForm uses sendType, toAddress and myAddress, which is why it runs only after they
        // have been resolved above.
        buildForm(extraText, accountSettings);
        addCommand(this.exitCommand);

        // Prefilling happens only when a stored message is known. Replies and forwards get a
        // prefixed subject, and drafts get back every stored field.
        if (this.mailbox != null && !StringUtil.isEmpty(this.messageId)) {
            String subjectText = null;
            String prefix = null;

            switch (this.sendType) {
                case 1: // reply
                    // An empty localized prefix becomes "" so the length sum and the truncation
                    // width below work on a real string.
                    if (StringUtil.isEmpty(prefix = LocaleStrings.getString(LocaleStrings.REPLY_PREFIX))) {
                        prefix = "";
                    }
                    String subject;
                    // An empty subject, or one that fits together with the prefix, is shown whole.
                    // Only a longer subject gets cut.
                    if (StringUtil.isEmpty(subject = this.store.getSubject(this.messageId))
                            || subject.length() + prefix.length() <= this.maxLength) {
                        subjectText = new StringBuffer().append(prefix).append(subject).toString();
                    } else {
                        // Room is left for the prefix and the ellipsis so the shown text stays
                        // within maxLength. Example: maxLength 100 and a 10-character prefix keep
                        // 87 subject characters, and "..." then brings the total to 100.
                        subject = truncate(subject, this.maxLength - prefix.length() - ellipsis.length());
                        subjectText = new StringBuffer().append(prefix).append(subject).append(ellipsis).toString();
                    }

                    setFieldText(3, subjectText);

                    // In reply mode 1 the address is already shown in the read-only recipients
                    // field, so To is left empty.
                    if (AccountStore.replyMode() != 1) {
                        String senderAddr;
                        // A reply goes to the message's reply address, or to its sender when there
                        // is none.
                        if (StringUtil.isEmpty(senderAddr = this.store.getReplyAddress(this.messageId))) {
                            senderAddr = this.store.getFromAddress(this.messageId);
                        }
                        setFieldText(2, senderAddr);
                    }
                    break;
                // The addresses for reply all are already listed in the read-only recipients field
                // that buildForm built, so only the subject is filled here.
                case 2: // reply all
                    if (StringUtil.isEmpty(prefix = LocaleStrings.getString(LocaleStrings.REPLY_PREFIX))) {
                        prefix = "";
                    }
                    if (StringUtil.isEmpty(subject = this.store.getSubject(this.messageId))
                            || subject.length() + prefix.length() <= this.maxLength) {
                        subjectText = new StringBuffer().append(prefix).append(subject).toString();
                    } else {
                        subject = truncate(subject, this.maxLength - prefix.length() - ellipsis.length());
                        subjectText = new StringBuffer().append(prefix).append(subject).append(ellipsis).toString();
                    }

                    setFieldText(3, subjectText);
                    break;
                // A forward only gets the prefixed subject. To, Cc and the body stay empty for the
                // user to fill.
                case 3: // forward
                    if (StringUtil.isEmpty(prefix = LocaleStrings.getString(LocaleStrings.FORWARD_PREFIX))) {
                        prefix = "";
                    }
                    if (StringUtil.isEmpty(subject = this.store.getSubject(this.messageId))
                            || subject.length() + prefix.length() <= this.maxLength) {
                        subjectText = new StringBuffer().append(prefix).append(subject).toString();
                    } else {
                        subject = truncate(subject, this.maxLength - prefix.length() - ellipsis.length());
                        subjectText = new StringBuffer().append(prefix).append(subject).append(ellipsis).toString();
                    }
                    setFieldText(3, subjectText);
                    break;
                // Drafts get back To, subject, body text, Cc and Bcc. A non-empty list also puts
                // its field on the form, because To may be off the form for reply types and Cc/Bcc
                // start hidden.
                case 4: // drafts
                case 5:
                case 6:
                case 7:
                    Vector toVector;
                    if ((toVector = this.store.getToList(this.messageId)) != null && toVector.size() > 0) {
                        // The stored list is joined with commas. The last argument is true for
                        // every draft type except 4.
                        setFieldText(2, StringUtil.join(AccountStore
                                .vectorToArray(toVector), ',',
                                this.sendType != 4));
                        // For type 4 the To field is already on the form, and setFieldShown then
                        // changes nothing.
                        setFieldShown(2, true);
                    }
                    setFieldText(3, this.store.getSubject(this.messageId));

                    // A draft without a stored page keeps an empty body.
                    if (this.store.getPage(this.messageId) != null) {
                        setFieldText(4, this.store.getPage(this.messageId).text);
                    }

                    Vector ccVector;
                    if ((ccVector = this.store.getCcList(this.messageId)) != null
                            && ccVector.size() > 0) {
                        // Cc and Bcc are always shown together, so either list being present makes
                        // both fields appear.
                        setFieldShown(5, true);
                        setFieldShown(6, true);
                        setFieldText(5, StringUtil.join(AccountStore
                                .vectorToArray(ccVector), ',',
                                this.sendType != 4));
                    }
                    Vector bccVector;
                    if ((bccVector = this.store.getBccList(this.messageId)) != null
                            && bccVector.size() > 0) {
                        // BCC shares the CC/BCC area, so both fields are shown if CC did not
                        // already show them.
                        if (!isFieldShown(5)) {
                            setFieldShown(5, true);
                            setFieldShown(6, true);
                        }
                        setFieldText(6, StringUtil.join(AccountStore
                                .vectorToArray(bccVector), ',',
                                this.sendType != 4));
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.sendType == 0 && defaultTo != null) {
            setFieldText(2, defaultTo);
        }

        // Replies and reply-alls, drafted or not, open with the cursor in the body. focusedField
        // is set first so that focusedIndex reports the body before any getCommands call.
        if (this.sendType == 2 || this.sendType == 6
                || this.sendType == 1 || this.sendType == 5) {
            this.focusedField = this.bodyField;
            focusField(4);
        }
    }

    /**
     * Drops every reference and resets the static state shared by composers: the signature default
     * and the last focused field. Any later call needs a new composer.
     */
    public void reset() {
        this.mailbox = null;
        this.store = null;
        this.messageId = null;
        this.sendType = 0;
        this.recipientsField = null;
        this.toField = null;
        this.subjectField = null;
        this.bodyField = null;
        this.ccField = null;
        this.bccField = null;
        this.sendCommand = null;
        this.exitCommand = null;
        this.addCcCommand = null;
        this.clearCcCommand = null;
        this.keepCcCommand = null;
        this.keepToCommand = null;
        this.confirmClearCcCommand = null;
        this.saveDraftCommand = null;
        this.editToCommand = null;
        this.clearToCommand = null;
        this.confirmClearToCommand = null;
        this.toPickCommand = null;
        this.ccPickCommand = null;
        this.bccPickCommand = null;
        this.discardCommand = null;
        this.keepEditingCommand = null;
        this.attachCommand = null;
        this.doneCommand = null;
        this.addressBookCommand = null;
        // deliveryDefault is not cleared here. The next constructor sets it to false before it
        // reads any draft.
        signatureDefault = false;
        this.editCount = 0;
        lastField = null;
        this.recipientListForm = null;
        this.session = null;
        this.form = null;
        this.myAddress = null;
        this.toAddress = null;
        this.originalTo = null;
        this.originalCc = null;
        this.controller = null;
        this.focusedField = null;
        this.originalBody = null;
        this.showDeliveryOption = false;
        this.signatureOption = null;
        this.deliveryOption = null;
        this.pendingAction = 0;
    }

    /**
     * Returns 1 to 6 for one of the composer's fields, 0 for some other focused item, and -1 when
     * nothing has been focused.
     */
    public final int focusedIndex() {
        int index = -1;

        if (this.focusedField != null) {
            index = fieldIndex(this.focusedField);
        }
        return index;
    }

    /**
     * width must be between 0 and str.length(), otherwise substring throws. The constructor calls
     * this only when subject plus prefix exceeds maxLength.
     */
    public static String truncate(String str, int width) {
        return str.substring(0, width);
    }

    /**
     * Creates the form on first use and reuses it afterwards. buildForm calls this again and gets
     * the same form back.
     */
    public void ensureScreen() {
        if (this.form == null) {
            this.form = new ChoiceForm(this);
        }
    }

    /**
     * Empties the form and appends, in order, the To or recipients area, subject, body, signature
     * checkbox, the optional header text and the optional delivery checkbox. Cc and Bcc, and To in
     * reply modes, are created but left off the form until setFieldShown inserts them.
     */
    public void buildForm(String headerText, String[] acctSettings) {
        // Set before the subject field is created, since it becomes that field's size limit.
        this.maxLength = AccountStore.subjectLimit(acctSettings);
        ensureScreen();
        ((ChoiceForm) this.form).clearItems();
        ((ChoiceForm) this.form).setScrollBarVisible(false);
        ((ChoiceForm) this.form).layout = ChoiceForm.FORM_LAYOUT;
        // In reply mode 1, a reply (or draft reply) shows the fixed address in a separate
        // recipients field. An editable To field is also created but left off the form until the
        // user asks to edit it.
        if (AccountStore.replyMode() == 1 && (this.sendType == 1 || this.sendType == 5)) {
            this.recipientsField = FormItem.createField((ChoiceForm) this.form,
                    LocaleStrings.getString(142), this.toAddress, 41943040, this.toAddress
                            .length());
            // The editable To field gets an empty label, but its label width is that of the To
            // label, so its text lines up with the recipients field above it.
            this.toField = FormItem
                    .createField((ChoiceForm) this.form, "", "", 8388610, 300);
            ((FormItem) this.toField).labelWidth = ChoiceForm.DEFAULT_FONT
                    .stringWidth(LocaleStrings.getString(142));
            ((ChoiceForm) this.form).append((FormItem) this.recipientsField);
            this.focusedField = this.recipientsField;
        } else if (this.sendType == 2 || this.sendType == 6) {
            // The recipients text is toAddress, then a comma and the joined original To list, then
            // a comma and the joined Cc list. The own address is already removed from both lists,
            // and an empty list adds neither comma nor text.
            String mergedAddress = this.toAddress;
            String[][] addressLists;
            // Type 2 reads the original lists through the store and type 6 reads the lists saved
            // with the draft, as getAddressLists chooses.
            if ((addressLists = getAddressLists())[0].length > 0) {
                mergedAddress = new StringBuffer().append(mergedAddress)
                        .append(",").append(
                                StringUtil.join(addressLists[0], ',', false))
                        .toString();
            }
            if (addressLists[1].length > 0) {
                mergedAddress = new StringBuffer().append(mergedAddress)
                        .append(",").append(
                                StringUtil.join(addressLists[1], ',', false))
                        .toString();
            }
            this.recipientsField = FormItem.createField((ChoiceForm) this.form,
                    LocaleStrings.getString(142),
                    mergedAddress, 41943040, mergedAddress.length());
            ((ChoiceForm) this.form).append((FormItem) this.recipientsField);
            this.toField = FormItem
                    .createField((ChoiceForm) this.form, "", "", 8388610, 300);
            ((FormItem) this.toField).labelWidth = ChoiceForm.DEFAULT_FONT
                    .stringWidth(LocaleStrings.getString(142));
            this.focusedField = this.recipientsField;
        } else {
            this.toField = FormItem
                    .createField((ChoiceForm) this.form,
                            LocaleStrings.getString(142),
                            "", 8388610, 300);
            ((ChoiceForm) this.form).append((FormItem) this.toField);
            this.focusedField = this.toField;
        }
        int relativeFontSize = 4194304;
        this.subjectField = FormItem.createField((ChoiceForm) this.form,
                LocaleStrings.getString(122), "",
                relativeFontSize | 8388608, this.maxLength);
        this.bodyField = FormItem.createField((ChoiceForm) this.form,
                LocaleStrings.getString(127), "",
                relativeFontSize, 1000, 5);
        // Cc and Bcc are created with the same size as To but not appended. They appear only
        // through setFieldShown(5 or 6).
        this.ccField = FormItem
                .createField((ChoiceForm) this.form, LocaleStrings
                        .getString(120), "", 8388610, 300);
        this.bccField = FormItem
                .createField((ChoiceForm) this.form, LocaleStrings
                        .getString(119), "", 8388610, 300);
        ((ChoiceForm) this.form).append((FormItem) this.subjectField);
        ((ChoiceForm) this.form).append((FormItem) this.bodyField);
        // The checkbox starts from the static signatureDefault value. When checked at send time,
        // the account signature is appended.
        this.signatureOption = FormItem.createChoice((ChoiceForm) this.form, null, 2,
                new String[]{LocaleStrings.getString(126)},
                new int[]{1117248, 1117249});
        ((ChoiceForm) this.form).append((FormItem) this.signatureOption);
        ((FormItem) this.signatureOption).setSelectedIndex(0, signatureDefault);
        // Header text is split into display widgets and appended after the signature checkbox.
        if (!StringUtil.isEmpty(headerText)) {
            Widget[] headerItems = FormItem
                    .createItems((ChoiceForm) this.form, headerText, false, true, -1,
                            false, false);
            for (int index = 0; index < headerItems.length; index++) {
                ((ChoiceForm) this.form).append(headerItems[index]);
            }
        }
        // Without this option deliveryOption stays null, so every reader of it checks
        // showDeliveryOption first.
        if (this.showDeliveryOption) {
            this.deliveryOption = FormItem.createChoice((ChoiceForm) this.form, null, 2,
                    new String[]{LocaleStrings.getString(171)},
                    new int[]{1117248, 1117249});
            ((ChoiceForm) this.form).append((FormItem) this.deliveryOption);
            ((FormItem) this.deliveryOption).setSelectedIndex(0, deliveryDefault);
        }
    }

    // address lists of the original message, without the own address
    public final String[][] getAddressLists() {
        // Element 0 is the To list and element 1 the Cc list. Reply-all drafts (6) use the lists
        // stored with the draft, and other types read the original message from the store.
        String[][] result = new String[2][];
        String[] toList = null;
        String[] ccList = null;
        if (this.sendType == 6) {
            toList = removeAddress(this.originalTo, this.myAddress);
            ccList = removeAddress(this.originalCc, this.myAddress);
        } else {
            toList = AccountStore.vectorToArray(this.store
                    .getToList(this.messageId));
            ccList = AccountStore.vectorToArray(this.store
                    .getCcList(this.messageId));
            toList = removeAddress(toList, this.myAddress);
            ccList = removeAddress(ccList, this.myAddress);
        }
        result[0] = toList;
        result[1] = ccList;
        return result;
    }

    /**
     * Every command is created by adding a new labelled command to this composer's form.
     */
    public Command createCommand(String cmdLabel) {
        return ((ChoiceForm) this.form).addCommand(cmdLabel);
    }

    public Command createCommandAt(String cmdLabel, int something) {
        return createCommand(cmdLabel);
    }

    public Command createCommandAlt(String cmdLabel, int something) {
        return createCommand(cmdLabel);
    }

    public Command addCommand(Command command) {
        return ((ChoiceForm) this.form).addCommand(command);
    }

    /**
     * Maps a field index to its item's text, and any other index gives null. Index 1 needs
     * recipientsField, which only exists in reply all and in reply-mode-1 replies.
     */
    public String getFieldText(int fieldIndex) {
        String fieldValue = null;

        switch (fieldIndex) {
            case 1:
                fieldValue = ((FormItem) this.recipientsField).getText();
                break;
            case 2:
                fieldValue = ((FormItem) this.toField).getText();
                break;
            case 3:
                fieldValue = ((FormItem) this.subjectField).getText();
                break;
            case 4:
                fieldValue = ((FormItem) this.bodyField).getText();
                break;
            case 5:
                fieldValue = ((FormItem) this.ccField).getText();
                break;
            case 6:
                fieldValue = ((FormItem) this.bccField).getText();
                break;
            default:
                break;
        }
        return fieldValue;
    }

    /**
     * Reads the single entry of the signature checkbox.
     */
    public boolean isSignatureChecked() {
        return ((FormItem) this.signatureOption).isChecked(0);
    }

    /**
     * deliveryOption exists only when showDeliveryOption is true. submit and trySend check that
     * flag before calling this.
     */
    public boolean isDeliveryChecked() {
        return ((FormItem) this.deliveryOption).isChecked(0);
    }

    /**
     * Uses the same index mapping as getFieldText. Unknown indexes change nothing.
     */
    public void setFieldText(int fieldIndex, String fieldValue) {
        switch (fieldIndex) {
            case 1:
                ((FormItem) this.recipientsField).setText(fieldValue);
                return;
            case 2:
                ((FormItem) this.toField).setText(fieldValue);
                break;
            case 3:
                ((FormItem) this.subjectField).setText(fieldValue);
                return;
            case 4:
                ((FormItem) this.bodyField).setText(fieldValue);
                break;
            case 5:
                ((FormItem) this.ccField).setText(fieldValue);
                break;
            case 6:
                ((FormItem) this.bccField).setText(fieldValue);
                break;
            default:
                break;
        }
    }

    /**
     * Only indexes 2, 5 and 6 can be added or removed, and the text is kept either way. An item
     * already in the wanted state is left alone, so repeated calls change nothing.
     */
    public void setFieldShown(int fieldIndex, boolean show) {
        switch (fieldIndex) {
            case 2:
                // To is placed next to Cc when Cc is on the form, and next to the subject
                // otherwise.
                if (show && !((ChoiceForm) this.form).contains((FormItem) this.toField)) {
                    if (((ChoiceForm) this.form).contains((FormItem) this.ccField)) {
                        ((ChoiceForm) this.form).insertAfter((FormItem) this.toField,
                                (FormItem) this.ccField);
                    } else {
                        ((ChoiceForm) this.form).insertAfter((FormItem) this.toField,
                                (FormItem) this.subjectField);
                    }
                    return;
                }

                if (!show && ((ChoiceForm) this.form).contains((FormItem) this.toField)) {
                    ((ChoiceForm) this.form).remove((FormItem) this.toField);
                }
                return;
            case 5:
                if (show && !((ChoiceForm) this.form).contains((FormItem) this.ccField)) {
                    ((ChoiceForm) this.form).insertAfter((FormItem) this.ccField,
                            (FormItem) this.subjectField);
                } else if (!show && ((ChoiceForm) this.form).contains((FormItem) this.ccField)) {
                    ((ChoiceForm) this.form).remove((FormItem) this.ccField);
                }
                break;
            case 6:
                if (show && !((ChoiceForm) this.form).contains((FormItem) this.bccField)) {
                    ((ChoiceForm) this.form).insertAfter((FormItem) this.bccField,
                            (FormItem) this.subjectField);
                } else if (!show && ((ChoiceForm) this.form).contains((FormItem) this.bccField)) {
                    ((ChoiceForm) this.form).remove((FormItem) this.bccField);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Indexes 3 and 4 and unknown indexes report true, because subject and body are always on the
     * form.
     */
    public boolean isFieldShown(int fieldIndex) {
        boolean isShown = true;
        switch (fieldIndex) {
            case 1:
                isShown = ((ChoiceForm) this.form)
                        .contains((FormItem) this.recipientsField);
                break;
            case 2:
                isShown = ((ChoiceForm) this.form).contains((FormItem) this.toField);
                break;
            case 5:
                isShown = ((ChoiceForm) this.form).contains((FormItem) this.ccField);
                break;
            case 6:
                isShown = ((ChoiceForm) this.form)
                        .contains((FormItem) this.bccField);
                break;
            default:
                break;
        }
        return isShown;
    }

    /**
     * An index outside 1 to 6 focuses the default item. That is the subject in reply all and in
     * reply-mode-1 replies, since their To field may be off the form, and To otherwise.
     */
    public void focusField(int fieldIndex) {
        FormItem selected = (FormItem) this.toField;

        if (AccountStore.replyMode() == 1
                && (this.sendType == 1 || this.sendType == 5)) {
            selected = (FormItem) this.subjectField;
        } else if (this.sendType == 2 || this.sendType == 6) {
            selected = (FormItem) this.subjectField;
        }
        switch (fieldIndex) {
            case 1:
                selected = (FormItem) this.recipientsField;
                break;
            case 2:
                selected = (FormItem) this.toField;
                break;
            case 3:
                selected = (FormItem) this.subjectField;
                break;
            case 4:
                selected = (FormItem) this.bodyField;
                break;
            case 5:
                selected = (FormItem) this.ccField;
                break;
            case 6:
                selected = (FormItem) this.bccField;
                break;
            default:
                break;
        }
        ((ChoiceForm) this.form).setFocus(selected);
    }

    /**
     * Compares by identity against the six items and gives 0 for null or any other item, such as a
     * checkbox.
     */
    public final int fieldIndex(Object item) {
        int result = 0;
        if (item == null) {
            return 0;
        }
        if (item == this.recipientsField) {
            result = 1;
        } else if (item == this.toField) {
            result = 2;
        } else if (item == this.subjectField) {
            result = 3;
        } else if (item == this.bodyField) {
            result = 4;
        } else if (item == this.ccField) {
            result = 5;
        } else if (item == this.bccField) {
            result = 6;
        }
        return result;
    }

    /**
     * Puts the compose form on screen through the application router.
     */
    public void showForm() {
        AppRouter.controller.enterScreen((ChoiceForm) this.form);
    }

    /**
     * savingDraft is true on the save-draft path. That path only requires that at least one of
     * fields 2..6 holds text. On the send path the To field must be filled, unless the recipients
     * come from the read-only recipients field (reply all, or a reply in reply mode 1).
     */
    public final boolean validateRecipients(boolean savingDraft) {
        boolean hasRecipients = true;

        // Reply-all types (2, 6) never prompt on either path. On the draft path, other types
        // prompt only when To, subject, body, Cc and Bcc are all empty.
        if (savingDraft && this.sendType != 2 && this.sendType != 6) {
            if (StringUtil.isEmpty(getFieldText(2))
                    && StringUtil.isEmpty(getFieldText(3))
                    && StringUtil.isEmpty(getFieldText(4))
                    && StringUtil.isEmpty(getFieldText(5))
                    && StringUtil.isEmpty(getFieldText(6))) {
                // The dialog is shown here and false is returned, so callers must stop without
                // sending.
                ChoiceForm promptForm = MainMenuController.showDialog(1114674,
                        LocaleStrings.getString(106),
                        this, null);
                AppRouter.controller.enterScreen(promptForm);

                hasRecipients = false;
            }
        } else if (StringUtil.isEmpty(getFieldText(2)) && !savingDraft
                && this.sendType != 2 && this.sendType != 6
                && (AccountStore.replyMode() != 1 || (this.sendType != 1 && this.sendType != 5))) {
            ChoiceForm promptForm = MainMenuController.showDialog(1114674,
                    LocaleStrings.getString(102),
                    this, null);
            AppRouter.controller.enterScreen(promptForm);

            hasRecipients = false;
        }
        return hasRecipients;
    }

    /**
     * True only when To, subject, Cc and Bcc are empty and the body is empty or equal to
     * originalBody. Any other text makes the exit command ask before discarding.
     */
    public final boolean isBodyUnchanged() {
        String currentBody;
        boolean bodyMatches = StringUtil.isEmpty(currentBody = getFieldText(4))
                || currentBody.equals(this.originalBody);

        if (!StringUtil.isEmpty(getFieldText(2))
                || !StringUtil.isEmpty(getFieldText(3)) || !bodyMatches
                || !StringUtil.isEmpty(getFieldText(5))
                || !StringUtil.isEmpty(getFieldText(6))) {
            return false;
        }
        return true;
    }

    /**
     * Save-draft path. It builds metadata about the original message, checks with the draft rule,
     * and hands the split fields to controller.sendWithAttachments. confirmExisting is passed
     * through unchanged.
     */
    public final void submit(boolean confirmExisting) {
        lastField = null;
        // New messages, replies and forwards (0 to 3) cannot become a new draft once the drafts
        // store holds 10 messages. The user is told so and nothing is saved.
        if (this.sendType >= 0 && this.sendType <= 3
                && ((MailSession) this.session).draftsMailbox.store.count >= 10) {
            ChoiceForm promptForm = MainMenuController
                    .showDialog(1114674,
                            LocaleStrings.getString(88),
                            this, null);
            AppRouter.controller.enterScreen(promptForm);
            return;
        }
        String[] mailboxInfo = null;
        String[] oldTo = null;
        String[] oldCc = null;

        if ((this.sendType == 1 || this.sendType == 2 || this.sendType == 3)
                && this.mailbox != null && !StringUtil.isEmpty(this.messageId)) {
            // Layout: 0 message id, 1 sender name, 2 folder id, 3 folder name, 4 address answered,
            // 5 file id ("" outside drafts), 6 signature flag, 7 delivery flag. Flags are "1" or
            // "0", and 7 stays "0" unless the option is shown.
            mailboxInfo = new String[8];
            mailboxInfo[0] = this.messageId;
            mailboxInfo[1] = this.store.getSenderName(this.messageId);
            mailboxInfo[2] = this.mailbox.folderId;
            mailboxInfo[3] = this.mailbox.folderName;
            mailboxInfo[4] = this.toAddress;
            mailboxInfo[5] = "";
            mailboxInfo[6] = String.valueOf(isSignatureChecked() ? 1 : 0);
            mailboxInfo[7] = "0";
            if (this.showDeliveryOption) {
                mailboxInfo[7] = String
                        .valueOf(isDeliveryChecked() ? 1 : 0);
            }
            // The original To and Cc lists come from the stored message here, while for drafts
            // they come from the lists saved with the draft.
            oldTo = AccountStore.vectorToArray(this.store
                    .getToList(this.messageId));
            oldCc = AccountStore.vectorToArray(this.store
                    .getCcList(this.messageId));
        } else if (this.sendType >= 4 && this.sendType <= 7 && this.mailbox != null
                && !StringUtil.isEmpty(this.messageId)) {
            // If the lookup throws, the index stays -1, so mailboxInfo, oldTo and oldCc stay null
            // and the draft is saved without metadata.
            int messageIndex = -1;

            try {
                messageIndex = this.store.indexOf(this.messageId);
            } catch (Exception e) {
            }
            if (messageIndex > -1) {
                mailboxInfo = new String[8];
                mailboxInfo[0] = this.store.messageIds[messageIndex];
                mailboxInfo[1] = this.store.displayNames[messageIndex];
                mailboxInfo[2] = this.store.folderIds[messageIndex];
                mailboxInfo[3] = this.store.folderNames[messageIndex];
                mailboxInfo[4] = this.store.toAddresses[messageIndex];
                mailboxInfo[5] = this.store.fileIds[messageIndex];
                mailboxInfo[6] = String.valueOf(isSignatureChecked() ? 1 : 0);
                mailboxInfo[7] = "0";

                if (this.showDeliveryOption) {
                    mailboxInfo[7] = String
                            .valueOf(isDeliveryChecked() ? 1 : 0);
                }
                oldTo = AccountStore
                        .splitList(this.store.originalToLists[messageIndex]);
                oldCc = AccountStore
                        .splitList(this.store.originalCcLists[messageIndex]);
            }
        }
        // The body is passed as typed. Unlike trySend, no signature text is appended here, and the
        // checkbox state travels only in mailboxInfo[6] when that array exists.
        String bodyContent = getFieldText(4);

        if (validateRecipients(true)) {
            String[] toList = splitAddresses(getFieldText(2));
            String ccList = getFieldText(5);
            String bccList = getFieldText(6);
            String subject = getFieldText(3);
            String fileId = "";
            boolean hasFileId = false;

            if (this.sendType >= 4) {
                // Any draft with a message id passes true so the stored draft is reused instead of
                // creating a new one.
                hasFileId = !StringUtil.isEmpty(fileId = this.messageId);
            }
            // Draft types drop to their base type. For example, a forward draft 7 gives 3, and a
            // plain reply 1 stays 1.
            int sendCode = this.sendType >= 4 ? this.sendType - 4
                    : this.sendType;
            this.controller.sendWithAttachments(toList, subject, bodyContent,
                    splitAddresses(ccList), splitAddresses(bccList), this.session, hasFileId,
                    sendCode, mailboxInfo, oldTo, oldCc,
                    confirmExisting);
        }
    }

    /**
     * Matches cmd by identity against this composer's commands. Most branches end in
     * setPendingAction(0), which puts the compose form back on screen. Send, save draft, exit,
     * discard, keep editing, the pickers, attach and address book return earlier.
     */
    public final void handleCommand(Command cmd, Widget item, ChoiceForm screen) {
        if (cmd == this.saveDraftCommand) {
            submit(false);
            return;
        }
        // A failed check has already shown its dialog, so an invalid send does nothing more here.
        if (cmd == this.sendCommand) {
            if (validateRecipients(false)) {
                trySend();
                return;
            }
        } else {
            if (cmd == this.exitCommand) {
                // Leaves through the history when there is any, then either asks for confirmation
                // (text was typed) or fires savedArgs to go back to the caller.
                if (AppRouter.hasHistory()) {
                    AppRouter.controller.goBack();
                }
                // Discard and keep editing are new commands each time. Their selection comes back
                // here and is handled further down.
                if (!isBodyUnchanged()) {
                    this.discardCommand = new Command(LocaleStrings.getString(193), 1, 1);
                    this.keepEditingCommand = new Command(LocaleStrings.getString(180), 1, 1);
                    ChoiceForm confirmDialog = MainMenuController
                            .confirm(LocaleStrings.getString(54),
                                    this.discardCommand, this.keepEditingCommand, this,
                                    1114673, false, true, false);
                    confirmDialog.layout = ChoiceForm.FORM_LAYOUT;
                    this.controller.enterScreen(confirmDialog);
                    return;
                }
                AppRouter.controller.handleEvent(this.savedArgs);
                return;
            }
            // Puts the editable To field on the form and focuses it. clear-To later removes it
            // again.
            if (cmd == this.editToCommand) {
                this.editCount++;
                this.focusedField = this.toField;
                setFieldShown(2, true);
                focusField(2);
            } else if (cmd != ChoiceForm.DONE_COMMAND) {
                // clearTo and confirmClearTo go to the else branch at the end, and clearCc and
                // confirmClearCc to the one below.
                if (cmd != this.clearToCommand && cmd != this.confirmClearToCommand) {
                    if (cmd == this.keepToCommand) {
                        // Keeping the To text just leaves the confirmation dialog, and the form is
                        // shown again at the end.
                        this.controller.navigateBack(this.session);
                    } else if (cmd == this.addCcCommand) {
                        this.focusedField = this.ccField;
                        setFieldShown(5, true);
                        setFieldShown(6, true);
                        focusField(5);
                    } else if (cmd != this.clearCcCommand
                            && cmd != this.confirmClearCcCommand) {
                        if (cmd == this.keepCcCommand) {
                            this.controller.navigateBack(this.session);
                        } else {
                            if (cmd == this.discardCommand) {
                                AppRouter.controller.handleEvent(this.savedArgs);
                                return;
                            }
                            if (cmd == this.keepEditingCommand) {
                                this.controller.navigateBack(this.session);
                                return;
                            }
                            // The picker event receives the addresses, the session's sent records
                            // and the session, each under a localized key. focusedField is set to
                            // the field whose picker was used, because insertAddresses later
                            // appends to that field.
                            if (cmd == this.bccPickCommand
                                    || cmd == this.ccPickCommand
                                    || cmd == this.toPickCommand) {
                                Listener queue = ((MailSession) this.session).queue;
                                Listener listener;
                                // For listener codes -23, 4 and 3, the picker gets every address
                                // from the current data's To lists. For any other code it gets
                                // only the subject.
                                if ((listener = ((MailSession) this.session).listener).current().function != -23
                                        && listener.current().function != 4
                                        && listener.current().function != 3) {
                                    // For the other listener codes the value put under that key is
                                    // the sender address of the selected message.
                                    queue.setValue(LocaleStrings.getString(202),
                                            listener.current().messages.fromAddresses[listener.current().messages.selected]);
                                } else {
                                    // Two passes. The first adds up the list sizes to size the
                                    // array and the second copies in order, skipping null lists.
                                    // Sizes 2, null and 1 give an array of 3.
                                    Vector[] toLists = listener.current().messages.toAddresses;
                                    int listCount = listener.current().messages.count;
                                    int next = 0;
                                    int totalAddresses = 0;
                                    for (int i = 0; i < listCount; i++) {
                                        if (toLists[i] != null) {
                                            totalAddresses += toLists[i].size();
                                        }
                                    }
                                    String[] allAddresses = new String[totalAddresses];
                                    for (int i = 0; i < listCount; i++) {
                                        if (toLists[i] != null) {
                                            int listSize = toLists[i].size();
                                            for (int j = 0; j < listSize; j++) {
                                                allAddresses[next++] = (String) toLists[i]
                                                        .elementAt(j);
                                            }
                                        }
                                    }
                                    queue.setValues(LocaleStrings.getString(202), allAddresses);
                                }
                                queue.setValue(LocaleStrings
                                        .getString(LocaleStrings.SENT_RECORDS_KEY),
                                        ((MailSession) this.session).sentRecords);
                                queue.setValue(LocaleStrings.getString(175),
                                        MailSession.session);
                                queue.fire(LocaleStrings.getString(202));
                                if (cmd == this.bccPickCommand) {
                                    this.focusedField = this.bccField;
                                } else if (cmd == this.ccPickCommand) {
                                    this.focusedField = this.ccField;
                                } else {
                                    this.focusedField = this.toField;
                                }
                                // Pending action 1 goes back in history and opens the contacts
                                // picker.
                                setPendingAction((short) 1);
                                return;
                            }
                            // Pending action 2 goes back in history and shows the screen listing
                            // the original recipients.
                            if (cmd == this.attachCommand) {
                                setPendingAction((short) 2);
                                return;
                            }
                            if (cmd == this.addressBookCommand) {
                                // The return state is marked before the new screen is entered, so
                                // navigation can later come back to the composer.
                                this.controller.markReturnState();
                                MainMenuController dialogs = new MainMenuController(this.controller);
                                this.controller.enterScreen(dialogs
                                        .createSignatureForm(dialogs, this.session, true));
                                return;
                            }
                        }
                    } else {
                        // Clearing non-blank Cc or Bcc asks for confirmation first. Blank fields,
                        // once trimmed, are cleared at once below.
                        if (cmd == this.clearCcCommand
                                && (getFieldText(5).trim().length() > 0
                                || getFieldText(6).trim().length() > 0)) {
                            this.confirmClearCcCommand = new Command(LocaleStrings.getString(193), 1, 1);
                            this.keepCcCommand = new Command(LocaleStrings.getString(180), 1, 1);
                            ChoiceForm confirmForm = MainMenuController
                                    .confirm(LocaleStrings.getString(58),
                                            this.confirmClearCcCommand, this.keepCcCommand,
                                            this, 1114673, false, true, false);
                            this.controller.enterScreen(confirmForm);
                            return;
                        }
                        // After a confirmation, the dialog is left unless the current display is
                        // already a Form.
                        if (cmd == this.confirmClearCcCommand
                                && !(MailController.instance.display.getCurrent() instanceof Form)) {
                            this.controller.navigateBack(this.session);
                        }
                        // The cursor moves to the body, since the cleared Cc and Bcc fields leave
                        // the form.
                        this.focusedField = this.bodyField;
                        setFieldText(5, "");
                        setFieldText(6, "");
                        setFieldShown(5, false);
                        setFieldShown(6, false);
                    }
                } else {
                    // Clearing non-blank To text asks for confirmation, and a blank field is
                    // removed at once.
                    if (cmd == this.clearToCommand && getFieldText(2).trim().length() > 0) {
                        this.confirmClearToCommand = new Command(LocaleStrings.getString(193), 1, 1);
                        this.keepToCommand = new Command(LocaleStrings.getString(180), 1, 1);
                        ChoiceForm confirmForm = MainMenuController
                                .confirm(LocaleStrings.getString(58),
                                        this.confirmClearToCommand, this.keepToCommand,
                                        this, 1114673, false, true, false);
                        this.controller.enterScreen(confirmForm);
                        return;
                    }
                    if (!(MailController.instance.display.getCurrent() instanceof Form)) {
                        this.controller.navigateBack(this.session);
                    }
                    // The body takes focus because To leaves the form.
                    this.focusedField = this.bodyField;
                    setFieldText(2, "");
                    setFieldShown(2, false);
                }
            }
            setPendingAction((short) 0);
        }
    }

    /**
     * Stores the action and runs it at once. Nothing is deferred.
     */
    public final void setPendingAction(short action) {
        this.pendingAction = action;
        runPendingAction();
    }

    // splits an address field into single addresses
    private static String[] splitAddresses(String input) {
        if (StringUtil.isEmpty(input)) {
            return new String[0];
        }
        Vector results = new Vector();
        int startIndex = skipSeparators(input, 0);
        int[] range = findSeparator(input, startIndex);
        while (range[0] > -1) {
            results.addElement(input.substring(startIndex, range[0]));
            startIndex = range[1];
            range = findSeparator(input, startIndex);
        }
        String[] output = new String[results.size()];
        for (int k = 0; k < results.size(); k++) {
            output[k] = ((String) results.elementAt(k)).trim();
        }
        return output;
    }

    // returns the next separator position and the start of the following address
    private static final int[] findSeparator(String input, int startIndex) {
        if (StringUtil.isEmpty(input)) {
            return (new int[]{-1, -1});
        }
        if ((startIndex >= input.length()) || (startIndex < 0)) {
            return (new int[]{-1, -1});
        }
        // Starting at the string length lets the end of the string act as a final separator. With
        // no separator left it returns {length, length+1}, so the last address is taken and the
        // next call returns -1.
        int minIndex = input.length();
        for (int k = 0;
             k < separators.length();
             k++) {
            int sepIndex = input.indexOf(separators.charAt(k),
                    startIndex);
            if ((sepIndex < minIndex) && (sepIndex > -1)) {
                minIndex = sepIndex;
            }
        }
        // The second value is where the next address starts, past every separator that follows, or
        // the string length when only separators remain.
        int afterSep = skipSeparators(input, minIndex + 1);
        return (new int[]{minIndex, afterSep});
    }

    /**
     * Returns the first index at or after index that is not a separator, or index itself when it
     * is already at or past the end.
     */
    private static final int skipSeparators(String input, int index) {
        while ((index < input.length())
                && (separators.indexOf(input.charAt(index)) > -1)) {
            index++;
        }
        return index;
    }

    public final boolean insertAddresses(String[] addresses, boolean isSending) {
        boolean isValid = true;

        if (addresses == null) {
            return true;
        }
        int insertedLength = 0;
        // The focused item decides the target. With subject or body focused the text is read, but
        // no item is picked below, so nothing is appended.
        String currentValue = getFieldText(fieldIndex(this.focusedField));
        String newValue = "";
        if (currentValue.length() != 0) {
            char lastChar = currentValue.charAt(currentValue.length() - 1);
            for (int k = 0;
                 k < separators.length();
                 k++) {
                if (lastChar == separators.charAt(k)) {
                    // insertedLength serves here only as a flag meaning the text already ends in a
                    // separator. It is reset to the text length right after.
                    insertedLength = 1;
                    break;
                }
            }
            if (insertedLength == 0 && !isSending) {
                newValue = new StringBuffer().append(newValue).append(";")
                        .toString();
            }
        }
        // The limit counts the existing text plus each address length, but not the added ';'
        // characters. Reaching 300 stops the loop and nothing is appended.
        insertedLength = currentValue.length();
        for (int k = 0; k < addresses.length; k++) {
            if ((insertedLength += addresses[k].length()) >= 300) {
                isValid = false;
                break;
            }
            newValue = new StringBuffer().append(newValue).append(
                    addresses[k]).toString();
            if (!isSending) {
                newValue = new StringBuffer().append(newValue).append(";")
                        .toString();
            }
        }
        if (isValid) {
            FormItem tf = null;

            switch (fieldIndex(this.focusedField)) {
                case 1:
                    tf = (FormItem) this.recipientsField;
                    break;
                case 2:
                    tf = (FormItem) this.toField;
                    break;
                case 5:
                    tf = (FormItem) this.ccField;
                    break;
                case 6:
                    tf = (FormItem) this.bccField;
                    break;
                default:
                    break;
            }
            if (tf != null) {
                tf.setText(tf.getText() + newValue);
            }
            // Focus is put back on the same field after the append, or after finding no target.
            focusField(fieldIndex(this.focusedField));
        } else {
            ChoiceForm promptForm = MainMenuController.showDialog(1114674,
                    LocaleStrings.getString(96),
                    this, null);
            AppRouter.controller.enterScreen(promptForm);
        }
        return isValid;
    }

    /**
     * Actions 1 and 2 first step back in history when there is any, then open their screen. Any
     * value outside 0 to 2 does nothing.
     */
    public final void runPendingAction() {
        switch (this.pendingAction) {
            case 0:
                showForm();
                return;
            case 1:
                if (AppRouter.hasHistory()) {
                    AppRouter.controller.goBack();
                }
                openContacts();
                return;
            case 2:
                if (AppRouter.hasHistory()) {
                    AppRouter.controller.goBack();
                }
                showAddressPicker();
                break;
            default:
                break;
        }
    }

    // index of the first malformed address, or -1
    private static final int findInvalidAddress(String[] addresses) {
        for (int k = 0;
             k < addresses.length; k++) {
            if (addresses[k].indexOf(" ") != -1) {
                return k;
            }
            int atIdx = addresses[k].indexOf("@");
            int domainIdx = addresses[k].indexOf(".", atIdx);
            int totalLen = addresses[k].length();
            if (atIdx <= 0 || domainIdx <= atIdx + 1 || domainIdx >= totalLen - 1) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Checks To, Cc and Bcc in that order, focusing the first field with a malformed address and
     * showing one dialog. An empty field splits into no addresses and passes. The matching
     * controller send method is called only when all three pass.
     */
    private void trySend() {
        String[] addrList;
        if (findInvalidAddress(addrList = splitAddresses(getFieldText(2))) != -1) {
            focusField(2);
            ChoiceForm promptForm = MainMenuController.showDialog(1114674,
                    LocaleStrings.getString(109), this,
                    null);
            AppRouter.controller.enterScreen(promptForm);
            return;
        }
        if (findInvalidAddress(addrList = splitAddresses(getFieldText(5))) != -1) {
            focusField(5);
            ChoiceForm promptForm = MainMenuController.showDialog(1114674,
                    LocaleStrings.getString(109), this,
                    null);
            AppRouter.controller.enterScreen(promptForm);
            return;
        }
        if (findInvalidAddress(addrList = splitAddresses(getFieldText(6))) != -1) {
            focusField(6);
            ChoiceForm promptForm = MainMenuController.showDialog(1114674,
                    LocaleStrings.getString(109), this,
                    null);
            AppRouter.controller.enterScreen(promptForm);
            return;
        }
        ((MailSession) this.session).setSentIds(splitAddresses(getFieldText(2)));

        // Without a draft, the parent is the mailbox folder ("" with no mailbox), sentId is the
        // message id and fileId is "". Drafts 5 to 7 take all three from the draft's stored
        // record.
        String parentId = this.mailbox == null ? "" : this.mailbox.folderId;
        String sentId = this.messageId;
        String fileId = "";
        if (this.sendType >= 5 && this.sendType <= 7
                && !StringUtil.isEmpty(this.messageId)) {
            int index = this.store.indexOf(this.messageId);

            try {
                this.store.select(index);
                parentId = this.store.folderIds[index];
                sentId = this.store.messageIds[index];
                fileId = this.store.fileIds[index];
            } catch (IndexOutOfBoundsException ioe) {
            }
        }
        boolean confirmDelivery = false;

        if (this.showDeliveryOption && this.deliveryOption != null) {
            confirmDelivery = isDeliveryChecked();
        }
        String body = getFieldText(4);
        // The account signature follows a blank line. A body "Hi" becomes "Hi", two newlines, then
        // the signature.
        if (isSignatureChecked()) {
            body = new StringBuffer().append(body).append("\n\n").append(
                    AccountStore.getSignature(((MailSession) this.session).accountName))
                    .toString();
        }
        String draftId = "";
        // Draft types pass their own id as draftId so the send can replace the draft. Fresh sends
        // pass "".
        switch (this.sendType) {
            case 0:
            case 4:
                if (this.sendType == 4) {
                    draftId = this.messageId;
                }
                this.controller.sendQuick(splitAddresses(getFieldText(2)),
                        getFieldText(3), body, splitAddresses(getFieldText(5)),
                        splitAddresses(getFieldText(6)), draftId, confirmDelivery);
                return;
            case 1:
            case 5:
                if (this.sendType == 5) {
                    draftId = this.messageId;
                }
                this.controller.sendReply(splitAddresses(getFieldText(2)),
                        splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)),
                        getFieldText(3), body, parentId, sentId, draftId,
                        fileId, confirmDelivery);
                return;
            case 2:
            case 6:
                String[] selectedAddrs = splitAddresses(getFieldText(2));
                String[] ccAddrs = splitAddresses(getFieldText(5));
                if (this.sendType == 6) {
                    draftId = this.messageId;
                }
                this.controller.sendReplyAll(selectedAddrs, ccAddrs,
                        splitAddresses(getFieldText(6)), getFieldText(3), body,
                        parentId, sentId, draftId, fileId, confirmDelivery);
                return;
            case 3:
            case 7:
                if (this.sendType == 7) {
                    draftId = this.messageId;
                }
                this.controller.sendForward(splitAddresses(getFieldText(2)),
                        splitAddresses(getFieldText(5)), splitAddresses(getFieldText(6)),
                        getFieldText(3), body, parentId, sentId, null, null,
                        draftId, fileId, confirmDelivery);
                break;
            default:
                break;
        }
    }

    /**
     * Items from another screen, such as the recipient list, get no commands. Otherwise the item
     * becomes focusedField and the menu is built in a fixed order: attach, send, the field's
     * picker, save draft, edit-To or clear-To, clear-Cc or add-Cc, then address book.
     */
    public final Command[] getCommands(Widget item) {
        if (item != null && item.context != this.form) {
            return new Command[0];
        }
        if (this.focusedField != item) {
            this.focusedField = item;
        }
        Vector commandList = new Vector(1);

        if (item == this.recipientsField
                && (this.sendType == 2 || this.sendType == 6 || ((this.sendType == 1 || this.sendType == 5)
                && AccountStore.replyMode() == 1))) {
            commandList.addElement(this.attachCommand);
            // The first time focus moves onto the recipients field from a different item, that
            // item is focused again once. refocused, shared with the To branch, keeps this to a
            // single time per composer.
            if (!this.refocused && lastField != item && lastField != null) {
                ((FormItem) item).focus();
                this.refocused = true;
            }
        }
        commandList.addElement(this.sendCommand);
        if (item == this.toField) {
            if (!this.refocused && lastField != item && lastField != null
                    && this.sendType == 1) {
                ((FormItem) item).focus();
                this.refocused = true;
            }
            // To, Cc and Bcc each get their own picker command, and the picker that is used
            // decides which field receives the addresses.
            commandList.addElement(this.toPickCommand);
        } else if (item == this.ccField) {
            commandList.addElement(this.ccPickCommand);
        } else if (item == this.bccField) {
            commandList.addElement(this.bccPickCommand);
        }
        // Updated after the checks above, so the next call compares against this item.
        lastField = item;

        // new messages can only be saved while a drafts mailbox exists
        boolean canSaveDraft = true;

        // Drafts (4 to 7) can always be saved again.
        if (this.sendType >= 0 && this.sendType <= 3) {
            canSaveDraft = ((MailSession) this.session).draftsMailbox != null;
        }
        if (canSaveDraft) {
            commandList.addElement(this.saveDraftCommand);
        }
        // Only modes that have a recipients field get these. Edit-To appears while the To field is
        // hidden and clear-To once it is shown.
        if ((this.sendType == 2 || this.sendType == 6 || ((this.sendType == 1
                || this.sendType == 5) && AccountStore.replyMode() == 1))
                && !isFieldShown(2)) {
            commandList.addElement(this.editToCommand);
        } else if (this.sendType == 2
                || this.sendType == 6
                || ((this.sendType == 1 || this.sendType == 5) && AccountStore
                .replyMode() == 1)) {
            commandList.addElement(this.clearToCommand);
        }
        // Cc and Bcc appear and disappear together, so either being shown offers clear-Cc instead
        // of add-Cc.
        if (isFieldShown(5) || isFieldShown(6)) {
            commandList.addElement(this.clearCcCommand);
        } else {
            commandList.addElement(this.addCcCommand);
        }
        commandList.addElement(this.addressBookCommand);
        Command[] cmds = new Command[commandList.size()];
        commandList.copyInto(cmds);
        return cmds;
    }

    /**
     * Edits need no handling here, since field text is read when a command runs.
     */
    public final void onItemChanged(Widget item) {
    }

    /**
     * Does nothing when the session has no queue. Otherwise it opens the session's address picker.
     */
    private void openContacts() {
        Listener queue = ((MailSession) this.session).queue;

        if (queue == null) {
            return;
        }
        MainMenuController dialogs = new MainMenuController(this.controller);
        dialogs.showAddressPicker(this.session);
    }

    /**
     * Builds a read-only screen listing who the original message went to: a To header with the
     * primary addresses and, when there are any, a blank line, a Cc header and the Cc addresses.
     * Its Done command reaches handleCommand and returns to the compose form.
     */
    private void showAddressPicker() {
        this.recipientListForm = new ChoiceForm(this);
        this.recipientListForm.setScrollBarVisible(false);
        String[] primaryRecipients = null;
        String[] ccRecipients = null;

        switch (this.sendType) {
            case 1:
            case 5:
                // Outside reply mode 1, a reply has no primary list here.
                if (AccountStore.replyMode() == 1) {
                    primaryRecipients = new String[1];
                    primaryRecipients[0] = this.toAddress;
                }
                break;
            case 6:
                // originalTo comes from the draft. It must be non-null here, which holds only
                // when the draft was found in the store.
                primaryRecipients = new String[this.originalTo.length + 1];
                primaryRecipients[0] = this.toAddress;
                System.arraycopy(this.originalTo, 0, primaryRecipients, 1,
                        this.originalTo.length);
                ccRecipients = this.originalCc;
                break;
            // Other types list toAddress first, then the original message's To list, with its Cc
            // list as the second group.
            default:
                String[] toList = AccountStore.vectorToArray(this.store
                        .getToList(this.messageId));
                primaryRecipients = new String[toList.length + 1];
                primaryRecipients[0] = this.toAddress;
                System.arraycopy(toList, 0, primaryRecipients, 1,
                        toList.length);
                ccRecipients = AccountStore
                        .vectorToArray(this.store.getCcList(this.messageId));
                break;
        }

        // The own address is removed from the list and put back in front only when it is also the
        // address answered. For myAddress "me@x", toAddress "me@x" and To ["b@y"], the list goes
        // [me@x, b@y], then [b@y], then [me@x, b@y].
        if (primaryRecipients != null) {
            primaryRecipients = removeAddress(primaryRecipients, this.myAddress);
        }

        if (this.myAddress.equals(this.toAddress)) {
            String[] filtered = primaryRecipients;
            primaryRecipients = new String[primaryRecipients.length + 1];
            primaryRecipients[0] = this.toAddress;
            System.arraycopy(filtered, 0, primaryRecipients, 1,
                    filtered.length);
        }

        if (ccRecipients != null) {
            ccRecipients = removeAddress(ccRecipients, this.myAddress);
        }

        TextLabel toHeader = FormItem.createLabel(this.recipientListForm,
                LocaleStrings.getString(142),
                false, true);
        this.recipientListForm.append(toHeader);
        int toCount = primaryRecipients.length;
        if (primaryRecipients != null && toCount > 0) {
            for (int k = 0; k < toCount; k++) {
                // Every entry but the last in a group gets a trailing comma, so [a, b, c] shows as
                // "a,", "b,", "c".
                if (k < toCount - 1) {
                    primaryRecipients[k] = new StringBuffer()
                            .append(primaryRecipients[k]).append(",")
                            .toString();
                }
                this.recipientListForm.addItems(FormItem.createItems(this.recipientListForm,
                        primaryRecipients[k], false, false, 0, false, false), true);
            }
        }
        if (ccRecipients != null && ccRecipients.length > 0) {
            this.recipientListForm.append(FormItem.createLabel(
                    this.recipientListForm, " ", false, true));
            TextLabel ccHeader = FormItem.createLabel(this.recipientListForm,
                    LocaleStrings.getString(120),
                    false, true);
            this.recipientListForm.append(ccHeader);
            int ccCount = ccRecipients.length;
            for (int k = 0; k < ccCount; k++) {
                if (k < ccCount - 1) {
                    ccRecipients[k] = new StringBuffer()
                            .append(ccRecipients[k]).append(",")
                            .toString();
                }
                this.recipientListForm.addItems(FormItem.createItems(this.recipientListForm,
                        ccRecipients[k], false, false, 0, false, false), true);
            }
        }
        this.recipientListForm.setDefault(null);
        // Done is the only command on this screen, and handleCommand answers it by showing the
        // compose form again.
        this.recipientListForm.addCommand(this.doneCommand);
        AppRouter.controller.enterScreen(this.recipientListForm);
    }

    // copies the input without entries equal to filterValue (ignoring surrounding spaces)
    public static String[] removeAddress(String[] input, String filterValue) {
        String trimmedValue = filterValue.trim();
        Vector results = new Vector(1);

        // Entries are compared trimmed and case-sensitively, and every match is dropped. Kept
        // entries keep their spaces. [" me@x", "b@y"] filtered by "me@x " gives [" b@y"] minus the
        // match, that is ["b@y"].
        for (int k = 0; k < input.length; k++) {
            if (input[k].trim().compareTo(trimmedValue) != 0) {
                results.addElement(input[k]);
            }
        }
        String[] output = new String[results.size()];
        results.copyInto(output);
        return output;
    }

    /**
     * Always false, whatever the state of the form.
     */
    public final boolean canClose() {
        return false;
    }
}
