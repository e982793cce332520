package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The message list of a mailbox (state MESSAGE_LIST): two lines per message, the sender with a mark for
 * unread and for attachments, then the date and subject; a row for the newer page on top, one for
 * the older page or the end of the list below. Its commands open the selected message, write a
 * new one, fetch the list again, switch to another mailbox of the session and go home. It can show
 * a status line, or an info message in place of the list. The drafts, kept on the phone, are not
 * fetched; there the selected draft can be deleted.
 */
public final class ItemScreen implements CommandHandler {
    public static int infoIcon = 1114672;
    public int mode;
    public FormItem statusItem;
    private Object token;
    private MailController controller;
    private Mailbox mailbox;
    private ChoiceForm form;
    private ChoiceForm folderForm;
    private FormItem[] folderRows = new FormItem[0];
    private FormItem[] rows = new FormItem[0];
    private FormItem title;
    private FormItem newerItem;
    private FormItem olderItem;
    private Command openCommand;
    private Command deleteCommand;
    private Command composeCommand;
    private Command refreshCommand;
    private Command folderCommand;
    private Command notifyCommand;
    private Command newerCommand;
    private Command olderCommand;
    private Command messageCommand;
    private Command backCommand;

    public ItemScreen(Object token, MailController controller) {
        this.token = token;
        this.controller = controller;
    }

    // Shows the list of the mailbox, which has been opened.
    public final void bind(Mailbox mailbox) {
        this.mailbox = mailbox;
        // Only bind marks the mailbox opened. load shows a list that is still being fetched.
        mailbox.opened = true;
        mode = 0;
        build();
    }

    // Takes the mailbox whose list is being fetched; the list shows what it holds so far.
    public final void load(Mailbox mailbox) {
        this.mailbox = mailbox;
        mode = 0;
        build();
    }

    public final void setMailbox(Mailbox mailbox) {
        bind(mailbox);
        show();
    }

    /**
     * The old form is released and disposed. statusItem and rows belonged to it, so they are
     * dropped too.
     */
    public final void clear() {
        if (form != null) {
            form.release();
            form.dispose();
        }
        form = null;
        statusItem = null;
        rows = new FormItem[0];
    }

    public final void show() {
        // The form is built on first show, or after clear.
        if (form == null) {
            build();
        }
        ScreenManager.show(form);
    }

    // Replaces the list by a message with an icon and one command, which goes home.
    public final void showMessage(Command command, int icon, String text, short focus, boolean modal) {
        // The list form is dropped. Its message command, like back, leads home in handleCommand.
        clear();
        form = new ChoiceForm(this);
        form.setModal(modal);
        form.append(FormItem.createImage(form, icon, "", false));
        form.append(FormItem.createLabel(form, text, 0));
        messageCommand = form.addCommand(command);
    }

    // Shows a status line above the list.
    public final ChoiceForm showStatus(String text) {
        if (form == null) {
            build();
        }
        // Only one status line at a time; the previous one is removed first.
        if (statusItem != null) {
            form.remove(statusItem);
        }
        statusItem = FormItem.createMessage(form, (short) 0, text);
        form.insertAfter(statusItem, title);
        form.scrollTo(statusItem);
        ScreenManager.show(form);
        return form;
    }

    private void build() {
        clear();
        form = new ChoiceForm(this);
        form.setModal(false);
        MessageList messages = mailbox == null ? null : mailbox.messages;
        title = null;
        newerItem = null;
        olderItem = null;
        if (mailbox != null) {
            form.append(title = FormItem.createLabel(form, mailbox.folderName, 1));
        }
        int n = messages == null ? 0 : messages.count;
        // The newer-page row appears only above a list that is not empty.
        if (n > 0 && messages.hasNewer()) {
            newerItem = FormItem.createButton(form, new String[] { LocaleStrings.getString(128) }, new int[] { 1115680 }, new int[] { 2, 0 },
                    false, false, (short) 4);
            form.append(newerItem);
        }
        rows = new FormItem[n];
        int width = form.getWidth() - form.getMargin();
        for (int i = 0; i < n; i++) {
            // A flag of 0 means unread. Unread senders are also drawn bold.
            boolean unread = messages.flags[i] == 0;
            String marks = (unread ? "* " : "") + (messages.hasAttachments[i] ? "[+] " : "");
            // Each message adds two items, but rows keeps only the sender rows, so an index into
            // rows is the message index.
            rows[i] = FormItem.createButton(form, new String[] { ChoiceForm.fitText(marks + messages.fromOf(i), width) }, new int[] { -1 },
                    new int[] { 0 }, unread, false, (short) 4);
            form.append(rows[i]);
            String subject = messages.subjects[i] == null ? "" : messages.subjects[i];
            form.append(FormItem.createText(form, ChoiceForm.fitText(messages.dates[i] + "  " + subject, width), false, true, 0x606060, false,
                    false));
        }
        // A fetched empty list shows a text. With no list at all, nothing is shown.
        if (messages != null && n == 0) {
            form.append(FormItem.createText(form, LocaleStrings.getString(27), false, true, 0x606060, true, false));
        } else if (n > 0 && messages.hasOlder()) {
            olderItem = FormItem.createButton(form, new String[] { LocaleStrings.getString(121) }, new int[] { 1115681 }, new int[] { 2, 0 },
                    false, false, (short) 4);
            form.append(olderItem);
        } else if (n > 0) {
            form.append(FormItem.createText(form, LocaleStrings.getString(26), false, true, 0x606060, true, false));
        }
        openCommand = n > 0 ? form.addCommand(LocaleStrings.getString(170)) : null;
        // Delete is offered only in the drafts, and only when there are messages. n > 0 implies
        // mailbox is set.
        deleteCommand = n > 0 && mailbox.isDraft ? form.addCommand(LocaleStrings.getString(148)) : null;
        composeCommand = form.addCommand(LocaleStrings.getString(159));
        // Drafts stay on the phone, so they get no refresh.
        refreshCommand = mailbox != null && mailbox.isDraft ? null : form.addCommand(LocaleStrings.getString(24));
        folderCommand = form.addCommand(LocaleStrings.getString(25));
        notifyCommand = form.addCommand(LocaleStrings.getString(133));
        // The page commands are created but not added. getCommands hands them out for the page
        // rows only.
        newerCommand = form.createCommand(LocaleStrings.getString(128));
        olderCommand = form.createCommand(LocaleStrings.getString(121));
        backCommand = form.setBackCommand(ChoiceForm.backCommand);
        if (n > 0) {
            // A saved selection at or beyond n falls back to the first row.
            form.setFocus(rows[messages.selected < n ? messages.selected : 0]);
        }
    }

    // Fetches the list again: its first page (mode 0), the older page (201) or the newer (202).
    private void fetch(int listMode) {
        // The mode is set before the list event, and it picks which page the fetch returns.
        MessageList messages = mailbox.messages;
        messages.mode = listMode;
        messages.setLoadState(false, true);
        controller.handleEvent(AppRouter.listEvent(null));
    }

    public final void handleCommand(Command c, Widget item, ChoiceForm frm) {
        // The folder chooser is handled first and forgotten, so later commands go to the list. Any
        // command there, back included, fetches a list. Only select on a row switches mailbox.
        if (frm == folderForm) {
            folderForm = null;
            Listener listener = ((MailSession) token).listener;
            for (int i = 0; c == ChoiceForm.SELECT_COMMAND && i < folderRows.length; i++) {
                if (folderRows[i] == item) {
                    // scroll takes the distance from the current mailbox to the chosen one.
                    listener.scroll(i - listener.index());
                    // The chosen mailbox starts on its first page.
                    listener.current().messages.mode = 0;
                }
            }
            controller.handleEvent(AppRouter.listEvent(null));
            return;
        }
        if (c == openCommand) {
            for (int i = 0; i < rows.length; i++) {
                // Only a focused sender row opens a message. Page rows and date lines are not in
                // rows, so nothing happens for them.
                if (rows[i] == frm.focused) {
                    mailbox.messages.selected = i;
                    controller.handleEvent(mailbox.isDraft ? AppRouter.composeEvent((short) 4101, null, AppRouter.listEvent(null), false)
                            : AppRouter.messageEvent((short) 0, AppRouter.listEvent(null)));
                    return;
                }
            }
        } else if (c == deleteCommand) {
            for (int i = 0; i < rows.length; i++) {
                // The focused draft becomes the selection before openReply is called.
                if (rows[i] == frm.focused) {
                    mailbox.messages.selected = i;
                }
            }
            controller.openReply(token, null);
        } else if (c == composeCommand) {
            controller.handleEvent(AppRouter.composeEvent((short) 4097, null, AppRouter.listEvent(null), false));
        } else if (c == refreshCommand) {
            fetch(0);
        } else if (c == notifyCommand) {
            controller.chooseNotifications(token);
        } else if (c == olderCommand) {
            fetch(201);
        } else if (c == newerCommand) {
            fetch(202);
        } else if (c == folderCommand) {
            Listener listener = ((MailSession) token).listener;
            String[] names = listener.names();
            folderForm = new ChoiceForm(this);
            folderForm.setModal(false);
            folderForm.append(FormItem.createLabel(folderForm, LocaleStrings.getString(25), 1));
            folderRows = new FormItem[names.length];
            for (int i = 0; i < names.length; i++) {
                folderForm.append(folderRows[i] = FormItem.newOption(folderForm, names[i]));
            }
            // The chooser opens with the current mailbox focused.
            folderForm.setFocus(folderRows[listener.index()]);
            folderForm.addCommand(ChoiceForm.SELECT_COMMAND);
            folderForm.setBackCommand(ChoiceForm.backCommand);
            controller.enterScreen(folderForm);
        } else if (c == messageCommand || c == backCommand) {
            mode = 0;
            controller.handleEvent(AppRouter.homeEvent());
        }
    }

    // The page rows have their own command; the message rows take the list's.
    public final Command[] getCommands(Widget item) {
        // Only the page rows add a command of their own. Every other item adds none.
        if (item != null && (item == newerItem || item == olderItem)) {
            return new Command[] { item == newerItem ? newerCommand : olderCommand };
        }
        return new Command[0];
    }

    public final void onItemChanged(Widget item) {
    }

    public final boolean canClose() {
        // The list never closes by itself; leaving it goes through the back command.
        return false;
    }
}
