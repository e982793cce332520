/*
 * Builds the dialogs and forms of a mail client and handles the commands that come back from them.
 * Static factories make plain, timed and confirmation dialogs on top of buildDialog. Instance
 * methods build the message header view, body pages, code entry, signature, list, notification and
 * exit screens. Each builder records its screen kind in the shared mode field and its subject in
 * target. handleCommand first matches the code-entry and signature commands by identity, then the
 * back command, and then dispatches on mode. showRecord must run before buildDetailForm, because
 * it resets mode and built and fills the header that the body is appended to.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MainMenuController
    implements CommandHandler {

    /**
     * Message list handed to showRecord; its per-message arrays are indexed by the position of the
     * shown key.
     */
    private MessageList info;
    private Command backCommand;
    /**
     * Controller passed to the constructor; used for navigateBack, enterScreen and the core calls
     * (login, connect, exit).
     */
    private MailController navigator;
    /**
     * Toggle returned by showToggle for the delete or exit confirmation; handleCommand treats any
     * selected index of 0 or more as checked and stores 1, otherwise 0.
     */
    private FormItem dontAskItem = null;
    /**
     * Notification choice built by showNotificationChoice; index 0 is read as enable.
     */
    private FormItem choiceItem = null;
    /**
     * Screen kind last built: 0 message view, 1 address picker, 2 notification choice, 3 list
     * chooser, 5 exit confirmation, 6 code entry. createSignatureForm leaves it unchanged, which
     * still works because its commands are matched before mode is consulted.
     */
    private int mode;
    /**
     * Subject of the current screen; the signature save, list and popup paths cast it to
     * MailSession.
     */
    private Object target = null;

    /**
     * Passed to setTimeout by showTimedDialog for every timed dialog.
     */
    static private short timeout = 2500;

    public MainMenuController(MailController app) {
	navigator = app;
    }

    public Command okCommand;
    public Command cancelCommand;
    public Command replyCommand;
    public Command replyAllCommand;
    public Command forwardCommand;
    public Command deleteCommand;
    public Command markUnreadCommand;
    public Command nextPageCommand;
    public Command prevPageCommand;
    public Command toggleViewCommand;
    /**
     * Item that buildDetailForm shows at the top for dir 0. showRecord assigns it only in
     * recipientMode 1 or when an attachment line is added; otherwise it keeps its earlier value.
     */
    private Widget topItem;
    public String key;
    /**
     * Cleared by showRecord and by the view toggle, and set at the end of buildDetailForm once
     * body and commands are in place.
     */
    public boolean built = false;
    /**
     * 0 undecided, 1 one item per recipient, 2 each recipient group joined into one fitted line;
     * persists across messages because showRecord only decides it while it is 0.
     */
    public short recipientMode = 0;
    private FormItem prevPageItem;
    private FormItem nextPageItem;
    public FormItem messageItem;
    /**
     * Set to the page button whose command was used; showMessage puts the message item in its
     * place and removes it.
     */
    private FormItem pageAnchor;
    /**
     * Copied from buildDetailForm's arguments; type 1 with style 3, 4 or 5 suppresses the
     * mark-unread command.
     */
    private int layoutType, layoutStyle;

    /**
     * Builds the shared dialog body. imageId is the image shown, where -1 or below means no image. Three
     * specific ids also clear the form's default items. When header is false, a header bar and
     * image are added and the title is hidden.
     */
    private static final ChoiceForm buildDialog(int imageId, String title, CommandHandler handler, boolean plain,
	boolean header, boolean autoScroll) {

	ChoiceForm dialog = new ChoiceForm(handler);
	
	if(imageId == 1114672 ||
	    imageId == 1114673 ||
	    imageId == 1114674)
	    dialog.clearItems();

	// Text wrapping is tied to the same flag as auto-scrolling, so a dialog never has one without
	// the other.
	dialog.autoScroll = autoScroll;
	dialog.wrapText = autoScroll;

	// reset runs before the header image is appended, so the image starts the form ahead of any
	// other items.
	if(!header) {
	    dialog.reset();
	    dialog.append(FormItem.createImage(dialog, 1115136,
			    "", false));
	}

	if(!header)
	   dialog.titleVisible = false;

	if(imageId > -1) {
	    FormItem attach =
	    FormItem.createImage(dialog, imageId, "", true);

	    // center the image vertically in a 70 pixel band
	    int i = Math.max(0, (70 - StringUtil.loadImage(imageId).getHeight()) / 2);

	    // For an image 30 high, i is (70 - 30) / 2 = 20, so a 20 spacer sits above and below it;
	    // an image 90 high gives -10, clamped to 0.
	    dialog.append( FormItem.createSpacer(dialog, i, true));
	    dialog.append(attach);
	    dialog.append( FormItem.createSpacer(dialog, i, true));
	}

	// The non-plain path lets createItems interpret the title. The plain path escapes it, puts the
	// code written by appendCode in front of it and splits the result into text items.
	if(!plain) {
	    dialog.addItems(FormItem.createItems(dialog, title, false, false,
				     -1, false, false), true);
	}
	else {		
	    StringBuffer description = new StringBuffer();
	    StringUtil.appendCode(description, '\ue003', (short) 0);
	    description.append(StringUtil.escape(title.toCharArray(), true));
	    Widget[] items =
		StringUtil.createTextItems(dialog, description.toString().toCharArray(),
					   false, false, ChoiceForm.DEFAULT_FONT);
	    dialog.addItems(items, true);
	}

	return dialog;
    }

    /**
     * Header and auto-scroll on, with one OK command; info rides along as the form's data for the
     * handler.
     */
    public static final ChoiceForm showDialog(
	int imageId, String title, CommandHandler handler, Object[] info) {

	ChoiceForm dialog = buildDialog(imageId, title, handler, false, true, true);
	dialog.addCommand(ChoiceForm.OK_COMMAND);
	dialog.data = info;
	return dialog;
    }

    public static final ChoiceForm showPlainDialog(
	int imageId, String title, CommandHandler handler, Object[] info) {

	// header false adds the header image and hides the title; auto-scroll and wrapping are off.
	ChoiceForm dialog = buildDialog(imageId, title, handler, false, false, false);
	dialog.addCommand(ChoiceForm.OK_COMMAND);
	dialog.data = info;
	return dialog;
    }

    public static final ChoiceForm showTimedDialog(
	int imageId, String title, CommandHandler handler, Object[] info) {

	// Adds no command and relies on the shared timeout instead; auto-scroll is on.
	ChoiceForm dialog = buildDialog(imageId, title, handler, false, true, true);
	dialog.setTimeout(timeout);
	dialog.data = info;
	return dialog;
    }

    /**
     * Modal; go is added as a command and alt becomes the back command.
     */
    public static final ChoiceForm confirm(String title, Command go, Command alt, CommandHandler handler, int imageId,
			boolean plain, boolean header, boolean autoScroll) {
	
	ChoiceForm fm = buildDialog(imageId, title, handler, plain, header, autoScroll);
	fm.setModal(true);
	fm.addCommand(go);
	fm.setBackCommand(alt);

	return fm;
    }

    /**
     * Single-choice variant: the only command is installed as the back command, so a back key also
     * triggers it.
     */
    public static final ChoiceForm confirm(String title,
			Command go, CommandHandler handler, int imageId, boolean plain,
			boolean header, boolean autoScroll) {
	ChoiceForm fm = buildDialog(imageId, title, handler, plain,
					     header, autoScroll);
	fm.setModal(true);
	fm.setBackCommand(go);
	return fm;
    }

    // returns the form, the toggle item and the confirm command
    private static Object[] showToggle(String title,
			 String[] options, boolean selected, String label, 
			 Command alt, CommandHandler handler, int imageId, boolean header) {

	// plain is always true here, so the title goes through the escaped-text path.
	ChoiceForm dialog = buildDialog(imageId, title, handler, true, header, true);

	// The choice is created with type 2 and starts unselected unless selected asks for index 0.
	FormItem toggle = FormItem.createChoice(dialog, null, 2, options,
						     new int[] { 1117248, 1117249 });
	if(selected)
	    toggle.setSelectedIndex(0, true);

	dialog.append(toggle);

	Command confirm = dialog.addCommand(dialog.createCommand(label));
	dialog.setBackCommand(alt);

	return new Object[] { dialog, toggle, confirm };
    }
    
    /**
     * Builds only the header: From, Subject, Date, recipients per recipientMode, and then
     * attachments, closed by a rule. The body and the commands are added later by buildDetailForm
     * on the returned form. Resetting mode to 0 and built to false makes handleCommand treat the
     * form as the message view.
     */
    public final ChoiceForm showRecord(String key, String subject,
	String date, Object target, boolean save, MessageList info) {

	this.info = info;
	String fromAddress = this.info.getFromAddress(key);
	String sender = this.info.getSender(key);

	Vector attachmentNames = this.info.getAttachmentNames(key), attachmentIds =
	    this.info.getAttachmentIds(key);

	// j indexes the per-message recipient arrays, so key must resolve to a valid position in info.
	int j = this.info.indexOf(key);
	Vector toNames = this.info.toNames[j];
	Vector toAddresses = this.info.toAddresses[j];
	// When a group was truncated, "..." is wrapped after its entries in recipientMode 1.
	String primaryMore = this.info.toTruncated[j] ? "..." : "";
	Vector ccNames = this.info.ccNames[j];
	Vector ccAddresses = this.info.ccAddresses[j];
	String secondaryMore = this.info.ccTruncated[j] ? "..." : "";

	ChoiceForm form = new ChoiceForm(this);
	form.setModal(false);
	form.autoScroll = true;
	form.layout = ChoiceForm.DETAIL_LAYOUT;

	Widget title;
	if ((title = form.titleItem) != null)
	   title.lineEnd = true;

	mode = 0;
	this.key = key;
	this.target = target;
	built = false;

	TextItem label = FormItem.createText(form, LocaleStrings.getString(124), false, false,
				      2105504, false, false);
	form.append(label);

	Vector senderNames = new Vector();
	senderNames.addElement(sender);
	Vector senderAddresses = new Vector();
	senderAddresses.addElement(fromAddress);
	// parensNeeded is true only for the sender, so From alone may show "name <address>" when the
	// account setting asks for it.
	appendLabeledItems(senderAddresses, senderNames, form, label, true);
	senderNames.removeAllElements();
	senderAddresses.removeAllElements();


	label = FormItem.createText(form, LocaleStrings.getString(143), false, false,
			     2105504, false, false);
	form.append(label);
	// An empty subject is replaced by a single space before it is split into words.
	appendWrappedText(form, StringUtil.isEmpty(subject)? " " : subject, label);

	// The Date label doubles as the fallback anchor: in recipientMode 1, topItem becomes it if
	// appendLabeledItems returns null.
	Widget anchor = FormItem.createText(form, LocaleStrings.getString(138), false, false,
			     2105504, false, false);
	form.append(anchor);
	appendWrappedText(form, date, anchor);

	// recipientMode 0 means not decided yet; it becomes 2 as soon as either recipient group joins to
	// non-empty text, and stays 0 otherwise, which hides the toggle command.
	if (recipientMode == 0) {
	    String joined;
	    if (toAddresses.size() > 0
		&& toNames.size() > 0
		&& !StringUtil.isEmpty((joined
					= AccountStore.joinValues(toNames, toAddresses)))) {
		recipientMode = 2;
	    }

	    if (recipientMode == 0 && ccAddresses.size() > 0 && ccNames.size() > 0 && 
		!StringUtil.isEmpty((joined
					= AccountStore.joinValues(ccNames, ccAddresses)))) {
		recipientMode = 2;
	    }
	}

	boolean anchored = false;
	// Each non-empty group gets its label, one item per recipient and the truncation marker.
	// topItem is set by the first group shown: To if present, else Cc.
	if (recipientMode == 1) {

	    if (toAddresses.size() > 0 && toNames.size() > 0) {
		label = FormItem.createText(form, LocaleStrings.getString(142), false, false,
				     2105504, false, false);
		form.append(label);

		Widget first;
		if ((first = appendLabeledItems(toAddresses, toNames, form, label, false)) != null)
		    anchor = first;
		topItem = anchor;

		anchored=true;
		// The returned first item is the layout anchor for the "..." text; nothing is shown when
		// primaryMore is empty.
		appendWrappedText(form, primaryMore, first);
	    }

	    if (ccAddresses.size() > 0 && ccNames.size() > 0) {
		label = FormItem.createText(form, LocaleStrings.getString(120), false, false,
				     2105504, false, false);
		form.append(label);
		Widget first;
		if ((first = appendLabeledItems(ccAddresses, ccNames, form, label, false)) != null)
		    anchor = first;
		// anchored prevents the Cc group from replacing a topItem already chosen by the To group.
		if(!anchored)
		    topItem = anchor;
		anchored = true;
		appendWrappedText(form, secondaryMore, first);
	    }
	}
	else if (recipientMode == 2) {

	    String joined;
	    if (toAddresses.size() > 0
		&& toNames.size() > 0
		&& !StringUtil.isEmpty((joined
					= AccountStore.joinValues(toNames, toAddresses)))) {

		label = FormItem.createText(form, LocaleStrings.getString(142), false, false,
				     2105504, false, false);
		form.append(label);
		// The joined text is fitted to the width left beside the label. For width 240, margin 4
		// and label width 40, fitText gets 240 - 4 - 40 - 1 = 195.
		TextItem joinedItem = FormItem.createText(form, 
	        ChoiceForm.fitText(joined, form.getWidth()-form.getMargin()-
	        FormItem.labelWidth(label, null)
	        -1), false, true,
		    0, false, false);

		// In recipientMode 2 anchored stays false, so an attachment line, when present, becomes
		// topItem.
		anchored = false;
		form.append(joinedItem);
	    }

	    if (ccAddresses.size() > 0
		&& ccNames.size() > 0
		&& !StringUtil.isEmpty((joined
					= AccountStore.joinValues(ccNames, ccAddresses)))) {

		label = FormItem.createText(form, LocaleStrings.getString(120), false, false,
				     2105504, false, false);
		form.append(label);

		form.append(FormItem.createText(form, 
	        ChoiceForm.fitText(joined, form.getWidth()-form.getMargin()-
	        FormItem.labelWidth(label, null)
	        -1), false, true,
		    0, false, false));
	    }
	}

	// Each attachment shows its name, else "<id>" when the id vector is the same length and holds
	// a non-empty id, else a localized placeholder. Entries are comma-separated with none after
	// the last. Names ["a.pdf", ""] with ids ["x", "y"] give "a.pdf,<y>".
	if (attachmentNames != null) {
	    int attachmentCount;
	    if ((attachmentCount = attachmentNames.size()) > 0) {

		StringBuffer attachmentList 
		    = new StringBuffer(attachmentCount);
		String qualifier, h;

		for (int i = 0; i < attachmentCount; i++) {

		    if ((h = (String) attachmentNames.elementAt(i)) != null
			&& h.length() > 0 ) {
			
			attachmentList.append( h + (i == attachmentCount - 1 ? 
			"" : ","));
		    }
		    else if (attachmentIds != null && attachmentIds.size() == attachmentCount
			     && (qualifier = (String) attachmentIds.elementAt(i))
			     != null && qualifier.length() > 0) {

			attachmentList.append("<"+qualifier+">" + (i == attachmentCount - 1 ? "" : ","));
		    }
		    else 
			attachmentList.append( LocaleStrings.getString(205) + (i == attachmentCount - 1 ? "" : ","));
		}

		if (attachmentList.length() > 0) {
		    // An unframed image item in style 4 heads the wrapped attachment text and serves as
		    // its anchor.
		    FormItem attachmentItem = FormItem.createImage(form, 1049291, "", true);
		    attachmentItem.setStyle(4);
		    attachmentItem.framed = false;

		    if (!anchored)
			topItem = attachmentItem;

		    form.append(attachmentItem);
		    appendWrappedText(form, attachmentList.toString(), attachmentItem);
		}

		attachmentList.setLength(0);
	    }
	}

	// The rule closes the header. The cleared focus leaves no header item selected.
	form.append(FormItem.createRule(form, "-"));
	form.setFocus(null);

	// Only a save request puts the form on screen; otherwise the caller decides when to show it.
	if(save)
	    AppRouter.controller.enterScreen(form);	

	return form;
    }

    /**
     * Shows names.size() and values.size() pairs up to the smaller of the two, each as the name,
     * the value when the name is empty, or "name <value>" for the sender when account type setting
     * 16 is "1". Widgets carry the value, entries are separated by ";" runs, and the last tagged
     * widget ends the line. Returns n, the first widget tagged, or null when there are no pairs.
     */
    private static Widget appendLabeledItems(Vector values, Vector names, ChoiceForm form,
	    	  Widget fr, boolean parensNeeded) {

	Widget m = null, n = null;

	int l = Math.min(values.size(), names.size());
	Vector items = new Vector();
	int b = 0;

	// fr is seeded at index 0 so addTextRuns lays the runs out after the label; the caller has
	// already appended fr to the form.
	items.addElement(fr);

	int flags = 0;
	String formatting;
	// Field 0 of the current account must be numeric text when present, since parseInt throws
	// NumberFormatException otherwise.
	if (!StringUtil.isEmpty((formatting 
				 = AccountStore.getField(AccountStore.currentIndex(), 0))))
	    flags = Integer.parseInt(formatting);

	for (int i = 0; i < l; i++) {

	    String name = (String) names.elementAt(i),
		value = (String) values.elementAt(i);

	    if ("1".equals(AccountStore.getTypeSetting(flags, (short) 16))
		&& parensNeeded) {
		
		name = (StringUtil.isEmpty(name) ? 
			    value 
			    : (name + " <" + value + ">"));
	    }
	    else {
		name = (StringUtil.isEmpty(name) ? 
			value : name);
	    }

	    // The last entry is flagged so its runs end the block, and the first entry is flagged
	    // separately.
	    FormItem.addTextRuns(form, items, ChoiceForm.DEFAULT_FONT, name.toString(), true, -1, 
	    		    i == l - 1, false, false, 0, false, form.getWidth(),
	    		    '\ue001', i == 0);

	    // tag the newly added items with the value
	    for (; b < items.size(); b++) {
		// b starts at 0, where fr was seeded, and only advances inside this scan. Runs added for a
		// ";" delimiter are therefore tagged on the next pass with the following entry's value.
		m = (Widget) items.elementAt(b); 
		m.value = value; 

		if (n == null)
			n = m;
	    }

	    if (i != l - 1) { // add delimiter unless last item
		FormItem.addTextRuns(form, items, ChoiceForm.DEFAULT_FONT, String.valueOf(';'), false, 0, 
				false, false, false, 0, 
				true, form.getWidth(),
				'\0', true);
	    }
	    else
		m.lineEnd = true;
	}

    // The seeded label is dropped so only the new runs reach the form.
    items.removeElementAt(0);
    Widget[] list = new Widget[items.size()];
	items.copyInto(list);
	form.addItems(list, true);

	items.removeAllElements();

	return n;
    }

    /**
     * Adds text word by word with label as the leading layout anchor; a null split result
     * adds nothing.
     */
    private static void appendWrappedText(ChoiceForm form,
	String text, Widget label) {

	// The label is seeded the same way as in appendLabeledItems and removed before the words are
	// added.
	Vector items = new Vector();
	items.addElement(label);

	String words[];

	if ((words = StringUtil.split(text,  ' ', true)) != null) {
	    for (int k = 0;k < words.length; k++) {
		// Only the last word carries the line-end flag, so text that follows starts on a new line.
		FormItem.addTextRuns(form, items, ChoiceForm.DEFAULT_FONT, words[k], false, 0, k == words.length -1, false, false, 0,
				true, form.getWidth(), '\0',
				false);
	    }
	}

	items.removeElementAt(0);
	Widget[] list = new Widget[items.size()];
	items.copyInto(list);
	form.addItems(list, true);

	items.removeAllElements();
    }

    /**
     * Acts only in the message view with a form; otherwise returns null and changes nothing. Any
     * earlier message item is removed first, so the form holds at most one.
     */
    public final ChoiceForm showMessage(String text, ChoiceForm frm) {

	if (mode == 0 && frm != null) {

	    if (messageItem != null)
			frm.remove(messageItem);

	    messageItem = FormItem.createMessage(frm, (short) 0, text);
	    messageItem.selectable = true;

	    // After a page command, the message item takes the place of the page button that was used,
	    // and the anchor is cleared so the next call appends instead.
	    if(pageAnchor == null)
			frm.append(messageItem);
	    else {
		    frm.insertAfter(messageItem, pageAnchor);
		    frm.remove(pageAnchor);
		    pageAnchor = null;
	    }

		// The form is scrolled to the item, marked changed and re-entered so the new item shows at
		// once.
		frm.scrollTo(messageItem);
		frm.setChanged(true);			
		AppRouter.controller.enterScreen(frm);
		return frm;
	}

	return null;
    }

    /**
     * True from showMessage until buildDetailForm clears messageItem.
     */
    public final boolean hasFocusItem() {
	return (messageItem != null);
    }

    /**
     * Appends one body page to the form from showRecord and then installs the message-view
     * commands. dir 1 (forward) shows all chunks but the last in head and the last in tail. dir -1
     * puts the first chunk in head and the rest in tail. Any other dir puts everything in head
     * with no tail. With chunks [A, B, C], dir 1 gives "AB" and "C", dir -1 gives "A" and "BC",
     * and dir 0 gives "ABC".
     */
    public final ChoiceForm buildDetailForm(boolean firstPage, int dir, Vector pageChunks, boolean lastPage, int endOffset,
	               int layoutType, int style, ChoiceForm frm) {

	if (frm == null)
	    return null;

	this.layoutType = layoutType;
	layoutStyle = style;


	// Cleared so hasFocusItem reports false until showMessage runs for this page.
	messageItem = null;
	if (!firstPage) {
	    // The command is created but not added to the form; getCommands offers it only while the
	    // previous-page button is the item.
	    prevPageCommand = frm.createCommand(LocaleStrings.getString(128));
	    prevPageItem = FormItem.createButton(frm, new String[]
						{ LocaleStrings.getString(128)},
						new int[]
						{ 1115680 },
						new int[] { 2, 0 }, false, false, (short) 4);
	    frm.append(prevPageItem);
	}

	StringBuffer tail, head = new StringBuffer();

	if (dir == 1) {
	    for (int i = 0; i < pageChunks.size() - 1; i++) {
			head.append((String) pageChunks.elementAt(i));
	    }

	    // No chunks leaves tail null, so only the empty head is considered.
	    if (pageChunks.size()-1 >= 0) {
	    	tail = new StringBuffer((String) pageChunks.elementAt(pageChunks.size()-1));
	    }
	    else
				tail = null;
	}
	else if (dir == -1) {

	    // dir -1 needs at least one chunk, since elementAt(0) throws on an empty vector; a null
	    // first chunk is skipped.
	    if (pageChunks.elementAt(0) != null)
		head.append((String) pageChunks.elementAt(0));

	    tail = new StringBuffer();
	    for (int i = 1; i < pageChunks.size(); i++) {
			tail.append((String) pageChunks.elementAt(i));
	    }
	}
	else {
	    for (int i = 0; i < pageChunks.size(); i++) {
			head.append((String) pageChunks.elementAt(i));
	    }

		tail = null;
	}

	String headText = head.toString();
	head.setLength(0);

	if (!StringUtil.isEmpty(headText)) {

		StringBuffer attribs = new StringBuffer();
		StringUtil.appendCode(attribs, '\ue003', (short) 0);
		attribs.append(StringUtil.escape(headText.toCharArray(), true));

		Widget[] list = StringUtil.createTextItems(frm, attribs.toString().toCharArray(), 
							   false, false, ChoiceForm.DEFAULT_FONT);
		frm.addItems(list, false);	

		// Forward paging scrolls to the end of the head text and backward paging to the start of
		// the tail, keeping the reading position at the page seam. dir 0 shows topItem at the top
		// instead.
		if (dir == 1 
			|| dir == -1 ) 
		    frm.scrollTo(list[list.length - 1]);
		else if (dir == 0 && topItem != null)
		    frm.showAtTop(topItem);

		attribs.setLength(0);
	}

	if (tail != null) {

	    String tailText = tail.toString();
	    tail.setLength(0);

	    if (!StringUtil.isEmpty(tailText)) {

		StringBuffer attribs = new StringBuffer();
		StringUtil.appendCode(attribs, '\ue003', (short) 0);
		attribs.append(StringUtil.escape(tailText.toCharArray(), true));

		Widget[] list = StringUtil.createTextItems(frm, attribs.toString().toCharArray(), 
							   false, false, ChoiceForm.DEFAULT_FONT);
		frm.addItems(list, false);	
		if (dir == -1)
		    frm.scrollTo(list[0]);

		attribs.setLength(0);
	    }
	}

    built= true;

	// Commands are recreated on every build, and the fields keep the newest ones for
	// handleCommand's identity checks.
	this.backCommand = frm.setBackCommand(ChoiceForm.backCommand);
	replyCommand = frm.addCommand(frm.createCommand(LocaleStrings.getString(168)));	
	deleteCommand = frm.addCommand(frm.createCommand(LocaleStrings.getString(LocaleStrings.DELETE_LABEL)));	
	replyAllCommand = frm.addCommand(frm.createCommand(LocaleStrings.getString(169)));	
	forwardCommand = frm.addCommand(frm.createCommand(LocaleStrings.getString(163)));

	// The toggle appears only once recipientMode is decided; its label is string 164 in mode 1 and
	// 166 in mode 2.
	if(recipientMode != 0) {
	    String label = LocaleStrings.getString(166);

	    if(recipientMode == 1)
		label = LocaleStrings.getString(164);

	    toggleViewCommand = frm.addCommand(frm.createCommand(label));
	}

	// Hidden only for layout type 1 with style 3, 4 or 5; type 1 with style 2, or any other type,
	// still gets mark-unread.
	if (!(this.layoutType == 1 && 
	    (layoutStyle == 3 ||
	    layoutStyle == 5 ||
	    layoutStyle == 4))) {

	    markUnreadCommand = frm.addCommand(frm.createCommand(LocaleStrings.getString(LocaleStrings.MARK_UNREAD_LABEL)));	
	}
	boolean lastPageShow = false;
	// The next-page button is offered only when this is not the last page and endOffset has reached
	// 1024.
	if (!lastPage && endOffset >= 1024)
	   lastPageShow = true;

	if (lastPageShow) {
	    
  	    // As with the previous page, the command is reached through getCommands on the button
  	    // rather than the menu.
  	    this.nextPageCommand = frm.createCommand(LocaleStrings.getString(121));

	    nextPageItem = FormItem.createButton(frm, new String[]
							{ LocaleStrings.getString(121)},
							new int[]
							{ 1115681 },
							new int[] { 2, 0 }, false, false, (short) 4);
	    frm.append(nextPageItem);
	}    

	frm.setFocus(null);
	return frm;
    }

    /**
     * Plain escaped text, no header image and no auto-scroll; c is the go command and d the back
     * command.
     */
    public static final ChoiceForm showMessageDialog(String title, CommandHandler handler, Command c, Command d, int imageId) {
	return confirm(title, c, d, handler, imageId, true, false, false);
    }

    /**
     * Event replayed by the cancel command of the code-entry form.
     */
    private Object[] savedScreen;

    /**
     * Static so the code-entry handling in handleCommand can read it; -1 means no account.
     */
    private static int accountIndex;
    private static FormItem codeItem;

    /**
     * Switches to mode 6 and stores the session, account and cancel event in fields that
     * handleCommand reads when the code is submitted or cancelled.
     */
    public final ChoiceForm createCodeEntryForm(CommandHandler handler, 
	int index, MailSession session, Object data, Object[] prevData, Object[] cancelEvent) {

	mode = 6;
	savedScreen = cancelEvent;
	accountIndex = index;
	pendingSession = session;
	ChoiceForm form = new ChoiceForm(handler);
	this.target = data;

	form.clearItems();

	codeItem = FormItem.createCodeField(form, LocaleStrings.getString(LocaleStrings.CODE_LABEL),
				"", codeLength);

	// The code field is not selectable.
	codeItem.selectable = false;

	form.append(codeItem);
	form.append(FormItem.createText(form, LocaleStrings.getString(204), false, true,
				0, true, false));
	    
	form.append(FormItem.createImage(form, 1116416, "", true));

	// Fresh commands go into static fields, so only the latest code-entry form's commands are
	// recognized.
	submitCodeCommand = new Command(LocaleStrings.getString(184), Command.OK, 1);
	cancelCodeCommand = new Command(LocaleStrings.getString(182), Command.BACK, 1);

	form.addCommand(submitCodeCommand);
	form.setBackCommand(cancelCodeCommand);

	return form;
    }

    private static Command cancelCodeCommand;
    private static Command submitCodeCommand;
    private static MailSession pendingSession;
    private static Command saveAccountCommand;
    private static Command cancelAccountCommand;
    private static FormItem appendSignatureItem;
    private static FormItem signatureItem;

    /**
     * Length of the code field; handleCommand accepts only a code of exactly this length.
     */
    private static int codeLength = 6;

    /**
     * data must be a MailSession, whose accountName selects the stored signature and append
     * choice. plainLayout false resets the form and adds the header image first.
     */
    public final ChoiceForm createSignatureForm(CommandHandler handler, Object data, boolean plainLayout) {

	ChoiceForm form = new ChoiceForm(handler);
	this.target = data;
	form.clearItems();

	if (!plainLayout) {
	    form.reset();
	    form.append(FormItem.createImage(form, 1115136,
				     "", false));
	} 

	form.setModal(false);

	// get current account
	int appendChoice = AccountStore
	    .signatureChoice(((MailSession) target).accountName);
	String signature;
	
	// getSignature must not return null since length() is called on it; an empty signature is
	// shown as the localized default.
	if ((signature = AccountStore
			     .getSignature(((MailSession) target).accountName)).length() == 0)
	    signature = LocaleStrings.getString(LocaleStrings.DEFAULT_SIGNATURE);

	String[] choices = new String[]
	    {LocaleStrings.getString(141), LocaleStrings
	     .getString(140)};
	int[] highlights = new int[]
	    { 1117250, 1117251 };

	appendSignatureItem = FormItem.createChoice(form, LocaleStrings.getString(139), 1, choices,
				   highlights);
	appendSignatureItem.setSelectedIndex(appendChoice, true);

	signatureItem = FormItem
	    .createField(form, LocaleStrings.getString(129), signature,
		    138412032, 256, 5);

	signatureItem.enableEditing();

	form.append(appendSignatureItem);
	form.append(signatureItem);

	saveAccountCommand = new Command(LocaleStrings.getString(195),
				Command.OK, 1);
	cancelAccountCommand = new Command(LocaleStrings.getString(182), Command.BACK, 1);

	form.addCommand(saveAccountCommand);
	form.setBackCommand(cancelAccountCommand);

	return form;
    }

    /**
     * The second image depends on whether setting 16 is positive; the text is string 113 followed
     * by the version.
     */
    public static ChoiceForm createAboutForm(CommandHandler target, boolean withOk) {
	ChoiceForm fm = new ChoiceForm(target);
	fm.reset();
	fm.append(FormItem.createImage(fm, 1118976, "",
				     false));

	if (AccountStore
	    .getSetting((short) 16) > 0)
	    fm.append(FormItem.createImage(fm, 1120256, "", true));
	else
	    fm.append(FormItem.createImage(fm, 1114368, "", true));
	    
	StringBuffer s = new StringBuffer(LocaleStrings.getString(113));

	s.append(AccountStore.version);

	fm.addItems(FormItem.createItems(fm, 
				   s.toString(), false, true,
				   -1, false, false), true);

	if (withOk)
	    fm.addCommand(ChoiceForm.OK_COMMAND);

	return fm;
    }

    public Command selectCommand;
    /**
     * Created only the first time showListForm runs in mode 1 and reused afterwards, so its
     * entries keep the texts it was first built with.
     */
    public FormItem choiceList = null;
    /**
     * Shared builder for modes 1 and 3. mode 1 adds a popup of the queue's values with titles as
     * button labels. mode 3 uses the queue's values for labels and values alike. Other modes keep
     * the two default labels. sel chooses the focused button, else the first.
     */
    private void showListForm(Object result, int mode, int sel, String selValue) {

	ChoiceForm form = new ChoiceForm(this);

	this.target = result;
	form.setModal(false);

	if(selValue != null) {
	    FormItem gateway =
	    FormItem.createLabel(form, selValue, false, true);

	    form.append(gateway);
	}

	this.mode = mode;

	selectCommand = form.createCommand(LocaleStrings.getString(196));
	form.addCommand(selectCommand);
	form.setBackCommand(ChoiceForm.CANCEL_COMMAND);			

	String[] labels = new String[]{ LocaleStrings.getString(179), LocaleStrings.getString(178)},
		 names = null;

	if (mode == 1) {
	    Listener choiceListener;

	    // A null queue returns before the form is entered, although mode and the commands were
	    // already set.
	    if ((choiceListener = ((MailSession) result).queue) == null)
		return;

	    labels = choiceListener.titles();
	    String[] texts = choiceListener.values();

		int selected = (short) choiceListener.selectedIndex();

	    if (choiceList == null) {
		choiceList = FormItem.createPopup(form, texts, 
			1116705, 1116704);
	    }

	    form.append(choiceList);
	    form.setFocus(choiceList);
		// The popup's selection is set from the queue's selected index after the popup joins the
		// form.
		choiceList.selection = (short) selected;
	}
	else if(mode == 3) {

	    Listener listener;
	    
	    labels = (listener = ((MailSession) result).queue).values();

	    names = listener.values();
	}

	FormItem deflt = null, selectedItem = null;
	for(int i= 0; labels != null && i < labels.length; i++) {

	    FormItem entry
		=
		FormItem.createButton(form, new String[]{labels[i]}, new int[]
		     {-1},
		     new int[] { 0},
		     false, false, (short) 4);

	    // In mode 3 a button carries names[i] when the arrays match in length, otherwise its own
	    // label; handleCommand looks this value up in the queue.
	    if(mode == 3 && names != null && names.length == labels.length)
		    entry.value = names[i];
	    else
		    entry.value = labels[i];

	    if(i == 0)
		deflt = entry;
	    if(i == sel)
		selectedItem = entry;
 
	    form.append(entry);		    
	}

	if(selectedItem != null)
	    form.setFocus(selectedItem);
	else if(deflt != null)
	    form.setFocus(deflt);

	AppRouter.controller.enterScreen(form);
    }

    public final void showAddressPicker(Object target) {
	showListForm(target, 1, 0, null);
    }

    public Command confirmCommand;
    /**
     * Mode 2. selectFirst preselects index 0, which handleCommand treats as enabling
     * notifications.
     */
    public final void showNotificationChoice(Object target, boolean selectFirst) {

	ChoiceForm form = new ChoiceForm(this);
	this.target = target;
	this.mode = 2;
	form.setModal(false);

	String[] choices = new String[]
	    {LocaleStrings.getString(179), LocaleStrings.getString(178)};
	int[] highlights = new int[]
	    { 1117250, 1117251 };

	choiceItem = FormItem.createChoice(form, LocaleStrings.getString(133), 1, choices,
				    highlights);

	choiceItem.setSelectedIndex(selectFirst ? 0 : 1, true);
	form.append(choiceItem);

	confirmCommand = form.createCommand(LocaleStrings.getString(193));
	form.addCommand(confirmCommand);
	form.setBackCommand(ChoiceForm.CANCEL_COMMAND);			

	AppRouter.controller.enterScreen(form);
    }

    public final void showListChooser(Object target) {
	showListForm(target, 3, 0, null);
    }

    /**
     * Mode 5. The toggle starts checked when setting 9 is 1, and the silent and force flags are
     * stored as the form's data for navigator.core.exit.
     */
    public final void showExitConfirm(Object target, boolean silent, boolean force) {

	this.target = target;
	this.mode = 5;
	cancelCommand = new Command(LocaleStrings.getString(192), Command.SCREEN, 1);

	Object[] parts;
	ChoiceForm form = (ChoiceForm) (parts = showToggle(LocaleStrings.getString(53), 
		      new String[]{ LocaleStrings.getString(48)}, 
		    AccountStore.getSetting((short) 9) == 1,
		      LocaleStrings.getString(201), cancelCommand, this,
		      1114673, false))[0];

	dontAskItem = (FormItem) parts[1];
	okCommand = (Command) parts[2];
	form.data = new Boolean[]{new Boolean(silent), 
		 new Boolean(force)};

	navigator.enterScreen(form);
    }

    /**
     * An empty focusOption focuses the first option; otherwise each option equal to it receives
     * focus.
     */
    public static final ChoiceForm showSimpleDialog(String msg, String[] options, 
					String focusOption, 
					CommandHandler target) {

	ChoiceForm aBox = new ChoiceForm(target);  
	aBox.setModal(false);

	aBox.append(FormItem.createLabel(aBox, msg, false, false));				

	for(int i= 0; i < options.length; i++) {
	    FormItem listedOption =
		FormItem.createButton(aBox, new String[] { options[i] },
				new int[] 	{ -1},
				new int[] 	{ 0},
				false, false, (short) 4);

	    aBox.append(listedOption);

	    if (options[i].equals(focusOption)
		|| (StringUtil.isEmpty(focusOption) && (i == 0))) 
		aBox.setFocus(listedOption);
	}

	aBox.addCommand(ChoiceForm.SELECT_COMMAND);
	aBox.setBackCommand(ChoiceForm.backCommand);

	return aBox;
    }

    /**
     * Check order matters: code-entry and signature commands are matched by identity in any mode,
     * then the back command, then the mode-specific branches. A command matched earlier never
     * reaches the mode checks.
     */
    public final void handleCommand(Command c, Widget item, ChoiceForm frm) {
	
	if (c == submitCodeCommand) {

		String val;		
		// A code of the wrong length is ignored and the form stays up.
		if((val = codeItem.getText()).length() != codeLength)
		    return;

		// accountIndex of -1 means no account is involved, so neither the field write nor the
		// folder-index lookup below may run with it.
		if(accountIndex != -1)
		    AccountStore.setField(accountIndex, 18, "0", true);

	    // With a pending session the code becomes the credential, the notice is cleared and login
	    // runs. It uses field 0 of the account as an integer, or -1 when there is no account.
	    if(pendingSession != null) {
		pendingSession.setCredentials(null, val);
		pendingSession.notice = "";
		navigator.core.login(LocaleStrings.getString
					      (LocaleStrings.SIGNING_IN), 
					      accountIndex == -1 ? -1 : 
					      Integer.parseInt(AccountStore.
							       getField
							       (accountIndex, 
								0)));
	    }
	    else {
		    // This branch runs with no pending session and builds a path from account field 6 plus
		    // "/" and the code, so accountIndex must not be -1 here.
		    String path = 
		AccountStore.getField(accountIndex, 6)
		+ "/" + val;
		navigator.core.connectAccount(accountIndex, path, LocaleStrings.getString
					       (LocaleStrings.SIGNING_IN), false, false, null);
	    }
	}
	else if (c == cancelCodeCommand) {	    
		// Unlike the submit path, this write is not guarded against accountIndex being -1.
		AccountStore.setField(accountIndex, 18, "0", true);
	    // The cancel event saved by createCodeEntryForm is replayed through the router.
	    AppRouter.controller.handleEvent(savedScreen);
	}
	else if(c == saveAccountCommand) {

	    // A non-empty signature is saved with the chosen append index; an empty one is always
	    // saved with index 1.
	    if(signatureItem.getText().length() > 0)
		AccountStore.setSignature(((MailSession) target).accountName,
					     appendSignatureItem.getSelectedIndex(), signatureItem.getText());
	    else
		AccountStore.setSignature(((MailSession) target).accountName,
					     1, signatureItem.getText());

	    navigator.navigateBack(target);
	}

	else if(c == cancelAccountCommand) {
	    navigator.navigateBack(target);
	}

	else if (c == this.backCommand) {
	    // Back from the message view returns to the list, from the address picker resumes the
	    // composer with nothing picked, and from other modes navigates back from target.
	    switch (mode) {
		case 0: {
			AppRouter.controller.handleEvent(AppRouter.listEvent(null));
			break;
			}

		case 1: {
		    navigator.resumeComposer(null, false);
		    break;
		}

		default: {
		navigator.navigateBack(target);
		}
	    }
	}

	// message view
	else if(mode == 0) {
	    // Reply, forward and reply-all differ only in the short code passed to composeEvent; each
	    // returns to the message view and then the list.
	    if(c == replyCommand) {
		AppRouter.controller.handleEvent(AppRouter.composeEvent( (short) 4098, null,
							AppRouter.messageEvent((short) 0,
									AppRouter.listEvent(null)),
							false));
	    }
	    else if(c == forwardCommand) {
		AppRouter.controller.handleEvent(AppRouter.composeEvent( (short) 4100, null,
							AppRouter.messageEvent((short) 0,
									AppRouter.listEvent(null)),
							false));
	    }
	    else if(c == toggleViewCommand) {
		// Any value other than 2 flips to 2, so a recipientMode of 0 also ends up as 2; built is
		// cleared so the next route rebuilds the view.
		if(recipientMode == 2)
		    recipientMode = 1;
		else
		    recipientMode = 2;

		built = false;
		AppRouter.controller.handleEvent(AppRouter
				       .messageEvent((short) 0, 
					      AppRouter
					      .listEvent(null)));
	    }
	    else if(c == replyAllCommand) {
		AppRouter.controller.handleEvent(AppRouter.composeEvent((short) 4099, null,
							AppRouter.messageEvent((short) 0,
									AppRouter.listEvent(null)),
							false));
	    }
	    else if(c == deleteCommand) {

		// Setting 2 equal to 1 deletes at once. In the other branch the same getSetting check
		// passes false to showToggle, so the toggle starts unchecked.
		if(AccountStore.getSetting((short) 2) == 1)
			navigator.deleteMessages(true, true);				
		else {

		    cancelCommand = new Command
		    (LocaleStrings.getString(182), Command.SCREEN, 1);

		    Object[] parts;
		    ChoiceForm mbox = (ChoiceForm) (parts = showToggle(
			LocaleStrings.getString(52), new String[]{ LocaleStrings.getString(48)}, 
			AccountStore.getSetting((short) 2) == 1,
			LocaleStrings.getString(193), cancelCommand, this,
			1114673,
			true))[0];

		    dontAskItem = (FormItem) parts[1];
		    okCommand = (Command) parts[2];

		    navigator.enterScreen(mbox);				
		}
	    }
	    else if(c == markUnreadCommand) {
		navigator.toggleFlag(target);
	    }
	    else if(c == nextPageCommand)  {
		// Records the button so showMessage later puts the message item where it stood.
		pageAnchor = nextPageItem;
		AppRouter.controller.handleEvent(AppRouter.messageEvent((short) 1, AppRouter
							   .listEvent(null)));
	    }
	    else if(c == prevPageCommand)  { 
		pageAnchor = prevPageItem;
		AppRouter.controller.handleEvent(AppRouter.messageEvent((short) -1, AppRouter.listEvent(null)));
	    }
	    else if(c == okCommand) {

		// Both confirm and cancel save the toggle into setting 2 before acting, so the choice
		// persists either way.
		AccountStore.setSetting((short) 2,
							 dontAskItem.getSelectedIndex() >= 0 ? 1 : 0);
		AccountStore.save();
		navigator.deleteMessages(true, true);
	    }
	    else if(c == cancelCommand) {
		AccountStore.setSetting((short) 2,
							 dontAskItem.getSelectedIndex() >= 0 ? 1 : 0);
		AccountStore.save();
		navigator.navigateBack(target);
	    }
	}

	// list selections
	else if(mode == 1 || mode == 3) {
	    if(c == selectCommand) {
		if(mode == 1) {	    
		    // The composer gets the value of the item passed in, and only while the form has a
		    // focused item.
		    if(frm.focused != null)
			navigator.resumeComposer(new String[] 
			    { item.value}, false);
		}
		else if(mode == 3) {

		    Listener listener;
		    // The queue's selection moves by the gap between the focused value's index and the
		    // current one; a current index of 2 with the value at 5 gives a move of 3.
		    int offset = (listener = ((MailSession) target).queue).indexOf(frm.focused.value) -
			listener.selectedIndex();
			
		    listener.moveSelection(offset);

		    String name;
		    // The placeholder label is replaced by its display text before string 211 is formatted
		    // for the list event.
		    if((name = listener.values()[
			    (short) listener.selectedIndex()])
			.equals(LocaleStrings.getString(LocaleStrings.PLACEHOLDER_LABEL)))
			name = LocaleStrings.getString(LocaleStrings.PLACEHOLDER_TEXT);

		    AppRouter.controller
			.handleEvent(AppRouter
			      .listEvent(LocaleStrings.getStringWithArgs
					      (211, new String[]{name})));
		}
	    }
	    else if(c == ChoiceForm.CANCEL_COMMAND) {
		if(mode == 1)
		    navigator.resumeComposer(null, false);
		else if(mode == 3)
		    AppRouter.controller.handleEvent(AppRouter.listEvent(null));
	    }
	}
	else if(mode == 2) {
	    if (c == confirmCommand) {
		boolean enable = (choiceItem.getSelectedIndex() == 0);
		navigator.setNotifications(enable);
	    }
	    else if(c == ChoiceForm.CANCEL_COMMAND)
		AppRouter.controller.handleEvent(AppRouter.listEvent(null));
	}
	else if(mode == 5) {

	    // Setting 9 is saved for any command in mode 5, before the exit or back branch is chosen.
	    AccountStore.setSetting((short) 9,
				 dontAskItem.getSelectedIndex() >= 0 ? 1 : 0);
		AccountStore.save();

	    if(c == okCommand) {
		// The Boolean pair stored by showExitConfirm supplies the silent and force flags, in that
		// order.
		Boolean[] t = (Boolean[]) frm.data;
		navigator.core.exit(t[0]
			     .booleanValue(), t[1].booleanValue());
	    }
	    else if(c == cancelCommand)
		    navigator.navigateBack(target);
	}
    }

    /**
     * Offers a page command only in the message view when the item is one of the page buttons;
     * every other case yields an empty array.
     */
    public final Command[] getCommands(Widget item) {

	Vector cmd = new Vector();

	if(mode == 0) {
	    if(item == prevPageItem)
		cmd.addElement(prevPageCommand);
	    else if(item == nextPageItem)
		cmd.addElement(nextPageCommand);
	}

	if(cmd.size() == 0)
	    return new Command[0];

	Command[] commandArray = new Command[cmd.size()];
	cmd.copyInto(commandArray);

	return commandArray;
    }    

    public final void onItemChanged(Widget item) {
	if (item == choiceList) {

		// A popup selection within the queue's range moves the queue by its difference from the
		// current index. A selection of 4 with 1 current moves it by 3. The picker is then rebuilt
		// so the screen matches.
		short oldValue = choiceList.selection;

		if(oldValue < ((MailSession) target).queue.values().length) {
			Listener listener;
		    int diff = oldValue - (listener = ((MailSession) target).queue).selectedIndex();
		    listener.moveSelection(diff);
		}

		showAddressPicker(target);
	}
    }

    /**
     * Always false.
     */
    public final boolean canClose() {
	return false;
    }

}
