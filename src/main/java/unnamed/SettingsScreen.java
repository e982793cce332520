/*
 * Shows a form with four two-option choices, loads their current values from AccountStore, and
 * writes them back when the OK command arrives. The constructor builds the form and caches the
 * stored values. refresh pushes the cached values into the choice items and brings the form on
 * screen. handleCommand saves on OK and, on OK or back, returns to the target given at
 * construction. Both commands and that target live in static fields, so building a second instance
 * replaces them for the first.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SettingsScreen implements CommandHandler {
    private MailController owner;
    private int signatureChoice = 0;
    private boolean confirmDownload = false;
    private boolean fixedRecipients = false;
    private boolean confirmExit = false;
    private FormItem signatureList;
    private FormItem confirmDownloadList;
    private FormItem fixedRecipientsList;
    private FormItem confirmExitList;
    private ChoiceForm form;
    private static Command okCommand;
    private static Command cancelCommand;
    private static Object context;

    public SettingsScreen(MailController controller, Object backTarget, boolean plainLayout, String title) {
        context = backTarget;
        owner = controller;
        form = new ChoiceForm(this);

        // Unless plainLayout is set, the form is reset and an image item is placed above the
        // header.
        if (!plainLayout) {
            form.reset();
            Widget spacer = FormItem.createImage(form, 1115136, "", false);
            form.append(spacer);
        }

        form.setScrollBarVisible(false);
        // Must run before the fixed-recipients choice is built below, since that choice's initial
        // selection comes from the cached flag.
        loadSettings();

        FormItem header = FormItem.createLabel(form, title, 1);
        form.append(header);

        int[] stringTypes = new int[]{1117250, 1117251};

        String signatureLabel = LocaleStrings.getString(15);
        signatureList = FormItem.createChoice(form, signatureLabel, 1,
            new String[]{LocaleStrings.getString(17), LocaleStrings.getString(18)}, stringTypes);
        // Settings 1, 2 and 9 store the selected option index directly, so a stored 0 selects the
        // first option.
        int signatureVal = AccountStore.getSetting((short) 1);
        signatureList.setSelectedIndex(signatureVal, true);

        String confirmDownloadLabel = LocaleStrings.getString(123);
        confirmDownloadList = FormItem.createChoice(form, confirmDownloadLabel, 1,
            new String[]{LocaleStrings.getString(201), LocaleStrings.getString(192)}, stringTypes);
        int confirmDownloadVal = AccountStore.getSetting((short) 2);
        confirmDownloadList.setSelectedIndex(confirmDownloadVal, true);

        String fixedRecipientsLabel = LocaleStrings.getString(118);
        fixedRecipientsList = FormItem.createChoice(form, fixedRecipientsLabel, 1,
            new String[]{LocaleStrings.getString(201), LocaleStrings.getString(192)}, stringTypes);
        // Setting 3 is stored the other way round: a stored 1 sets fixedRecipients, which selects
        // option 0.
        fixedRecipientsList.setSelectedIndex(fixedRecipients ? 0 : 1, true);

        String confirmExitLabel = LocaleStrings.getString(16);
        confirmExitList = FormItem.createChoice(form, confirmExitLabel, 1,
            new String[]{LocaleStrings.getString(201), LocaleStrings.getString(192)}, stringTypes);
        int confirmExitVal = AccountStore.getSetting((short) 9);
        confirmExitList.setSelectedIndex(confirmExitVal, true);

        form.append(signatureList);
        form.append(confirmDownloadList);
        form.append(fixedRecipientsList);
        form.append(confirmExitList);

        okCommand = new Command(LocaleStrings.getString(195), Command.OK, 1);
        cancelCommand = new Command(LocaleStrings.getString(182), Command.BACK, 1);
        form.addCommand(okCommand);
        form.setBackCommand(cancelCommand);
    }

    /**
     * Uses the values cached at construction or by the last OK rather than a fresh read of
     * AccountStore, then hands the form to AppRouter's controller.
     */
    public final void refresh() {
        signatureList.setSelectedIndex(signatureChoice, true);
        confirmDownloadList.setSelectedIndex(confirmDownload ? 0 : 1, true);
        fixedRecipientsList.setSelectedIndex(fixedRecipients ? 0 : 1, true);
        confirmExitList.setSelectedIndex(confirmExit ? 0 : 1, true);
        AppRouter.controller.enterScreen(form);
    }

    private void loadSettings() {
        signatureChoice = AccountStore.getSetting((short) 1);
        // The booleans are true exactly when the first option is chosen; for setting 3 that first
        // option is stored as 1.
        confirmDownload = AccountStore.getSetting((short) 2) == 0;
        fixedRecipients = AccountStore.getSetting((short) 3) == 1;
        confirmExit = AccountStore.getSetting((short) 9) == 0;
    }

    public final void handleCommand(Command cmd, Widget widget, ChoiceForm form) {
        // OK copies each selection into both the cached field and AccountStore before save
        // persists them; the back command writes nothing.
        if (cmd == okCommand) {
            signatureChoice = signatureList.getSelectedIndex();
            AccountStore.setSetting((short) 1, (short) signatureChoice);

            confirmDownload = confirmDownloadList.getSelectedIndex() == 0;
            AccountStore.setSetting((short) 2, (short) confirmDownloadList.getSelectedIndex());

            fixedRecipients = fixedRecipientsList.getSelectedIndex() == 0;
            // Stores 1 when option 0 is selected and 0 otherwise, matching how loadSettings reads
            // setting 3.
            AccountStore.setSetting((short) 3, fixedRecipients ? 1 : 0);

            confirmExit = confirmExitList.getSelectedIndex() == 0;
            AccountStore.setSetting((short) 9, (short) confirmExitList.getSelectedIndex());

            AccountStore.save();
            owner.navigateBack(context);
        } else if (cmd == cancelCommand) {
            owner.navigateBack(context);
        }
    }

    public final Command[] getCommands(Widget widget) {
        return new Command[0];
    }

    public final void onItemChanged(Widget widget) {
    }

    public final boolean canClose() {
        return false;
    }
}
