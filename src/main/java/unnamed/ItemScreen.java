package unnamed;

import javax.microedition.lcdui.Command;

/**
 * The message list of a mailbox (state PAGE): one row per message, with commands to open the
 * selected message, write a new one and go home; it can show a status line or an info message
 * in its place.
 */
public final class ItemScreen implements CommandHandler {
    public static int infoIcon = 1114672;
    public int mode;
    public FormItem formItem;
    private Object token;
    private MailController controller;
    private Mailbox mailbox;
    private ChoiceForm form;
    private FormItem[] rows = new FormItem[0];
    private Command openCommand;
    private Command composeCommand;
    private Command messageCommand;
    private Command backCommand;
    private FormItem title;

    public ItemScreen(Object token, MailController controller) {
        this.token = token;
        this.controller = controller;
    }

    public final void bind(Mailbox mailbox) {
        this.mailbox = mailbox;
        mailbox.opened = true;
        mode = 0;
        build();
    }

    public final void load(Mailbox mailbox) {
        this.mailbox = mailbox;
        mode = 0;
        build();
    }

    public final void setMailbox(Mailbox mailbox) {
        bind(mailbox);
        show();
    }

    public final void clear() {
        if (form != null) {
            form.release();
            form.dispose();
        }
        form = null;
        formItem = null;
        rows = new FormItem[0];
    }

    public final void show() {
        if (form == null) {
            build();
        }
        ScreenManager.show(form);
    }

    // Replaces the list by a message with an icon and one command, which goes home.
    public final void showMessage(Command command, int icon, String text, short focus, boolean modal) {
        clear();
        form = new ChoiceForm(this);
        form.setModal(modal);
        form.append(FormItem.createImage(form, icon, "", false));
        form.append(FormItem.createLabel(form, text, 0));
        messageCommand = form.addCommand(command);
    }

    // Shows a status line above the list.
    public final ChoiceForm get(String text) {
        if (form == null) {
            build();
        }
        if (formItem != null) {
            form.remove(formItem);
        }
        formItem = FormItem.createLabel(form, text, 0);
        form.insertAfter(formItem, title);
        ScreenManager.show(form);
        return form;
    }

    private void build() {
        clear();
        form = new ChoiceForm(this);
        form.setModal(false);
        MessageList messages = mailbox == null ? null : mailbox.messages;
        title = null;
        if (mailbox != null) {
            form.append(title = FormItem.createLabel(form, mailbox.folderName, 1));
        }
        int n = messages == null ? 0 : messages.count;
        rows = new FormItem[n];
        for (int i = 0; i < n; i++) {
            String from = messages.senderOf(messages.ids[i]);
            String subject = messages.subjects[i];
            String label = (messages.flags[i] == 0 ? "* " : "") + (StringUtil.isEmpty(from) ? "" : from + ": ")
                    + (subject == null ? "" : subject);
            rows[i] = FormItem.createButton(form, new String[] { label }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
            form.append(rows[i]);
        }
        openCommand = form.addCommand(form.createCommand(LocaleStrings.getString(196)));
        composeCommand = form.addCommand(form.createCommand(LocaleStrings.getString(147)));
        backCommand = form.setBackCommand(new Command(LocaleStrings.getString(182), Command.BACK, 1));
        if (n > 0) {
            form.setFocus(rows[messages.selected < n ? messages.selected : 0]);
        }
    }

    public final void handleCommand(Command c, Widget item, ChoiceForm frm) {
        if (c == openCommand) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == frm.focused) {
                    mailbox.messages.selected = i;
                    controller.handleEvent(AppRouter.wrapEvent((short) 0, AppRouter.makeEvent(null)));
                    return;
                }
            }
        } else if (c == composeCommand) {
            controller.handleEvent(AppRouter.linkEvent((short) 4097, null, AppRouter.makeEvent(null), false));
        } else if (c == messageCommand || c == backCommand) {
            mode = 0;
            controller.handleEvent(AppRouter.emptyEvent());
        }
    }

    public final Command[] getCommands(Widget item) {
        return new Command[0];
    }

    public final void onItemChanged(Widget item) {
    }

    public final boolean canClose() {
        return false;
    }
}
