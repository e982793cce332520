package unnamed;

import javax.microedition.lcdui.Command;

public final class SettingsScreen implements CommandHandler {
    private MailController owner;
    private int sortOrder = 0;
    private boolean optionA = false;
    private boolean optionB = false;
    private boolean optionC = false;
    private FormItem sizeList;
    private FormItem modeList;
    private FormItem typeList;
    private FormItem flagList;
    private ChoiceForm form;
    private static Command okCommand;
    private static Command cancelCommand;
    private static Object context;

    /**
     * The back target is kept in a static field, so a newer screen replaces it for every instance.
     */
    public SettingsScreen(MailController controller, Object backTarget, boolean suppressFlush, String title) {
        context = backTarget;
        owner = controller;
        form = new ChoiceForm(this);

        if (!suppressFlush) {
            form.reset();
            Widget spacer = FormItem.createImage(form, 1115136, "", false);
            form.append(spacer);
        }

        form.setScrollBarVisible(false);
        loadSettings();

        FormItem header = FormItem.createLabel(form, title, 1);
        form.append(header);

        // The two numbers are passed to each choice list unchanged.
        int[] stringTypes = new int[]{1117250, 1117251};

        String sizeLabel = LocaleStrings.getString(15);
        sizeList = FormItem.createChoice(form, sizeLabel, 1,
            new String[]{LocaleStrings.getString(17), LocaleStrings.getString(18)}, stringTypes);
        int sizeVal = AccountStore.getSetting((short) 1);
        sizeList.setSelectedIndex(sizeVal, true);

        String modeLabel = LocaleStrings.getString(123);
        modeList = FormItem.createChoice(form, modeLabel, 1,
            new String[]{LocaleStrings.getString(201), LocaleStrings.getString(192)}, stringTypes);
        int modeVal = AccountStore.getSetting((short) 2);
        modeList.setSelectedIndex(modeVal, true);

        String typeLabel = LocaleStrings.getString(118);
        typeList = FormItem.createChoice(form, typeLabel, 1,
            new String[]{LocaleStrings.getString(201), LocaleStrings.getString(192)}, stringTypes);
        // Setting 3 stores 1 for the first choice, the reverse of settings 1, 2 and 9, so its
        // selection comes from the decoded flag.
        typeList.setSelectedIndex(optionB ? 0 : 1, true);

        String flagLabel = LocaleStrings.getString(16);
        flagList = FormItem.createChoice(form, flagLabel, 1,
            new String[]{LocaleStrings.getString(201), LocaleStrings.getString(192)}, stringTypes);
        int flagVal = AccountStore.getSetting((short) 9);
        flagList.setSelectedIndex(flagVal, true);

        form.append(sizeList);
        form.append(modeList);
        form.append(typeList);
        form.append(flagList);

        okCommand = new Command(LocaleStrings.getString(195), 4, 1);
        cancelCommand = new Command(LocaleStrings.getString(182), 2, 1);
        form.addCommand(okCommand);
        form.setBackCommand(cancelCommand);
    }

    /**
     * Sets the choices again from the values last loaded or saved, dropping changes that were not
     * confirmed.
     */
    public final void refresh() {
        sizeList.setSelectedIndex(sortOrder, true);
        modeList.setSelectedIndex(optionA ? 0 : 1, true);
        typeList.setSelectedIndex(optionB ? 0 : 1, true);
        flagList.setSelectedIndex(optionC ? 0 : 1, true);
        AppRouter.controller.enterScreen(form);
    }

    private void loadSettings() {
        sortOrder = AccountStore.getSetting((short) 1);
        // Settings 2 and 9 store the choice index, so 0 means the first choice.
        optionA = AccountStore.getSetting((short) 2) == 0;
        optionB = AccountStore.getSetting((short) 3) == 1;
        optionC = AccountStore.getSetting((short) 9) == 0;
    }

    public final void handleCommand(Command cmd, Widget widget, ChoiceForm form) {
        // Each setting is stored before save is called once, then the screen returns to the back
        // target; cancel returns without storing anything.
        if (cmd == okCommand) {
            sortOrder = sizeList.getSelectedIndex();
            AccountStore.setSetting((short) 1, (int)(short) sortOrder);

            optionA = modeList.getSelectedIndex() == 0;
            AccountStore.setSetting((short) 2, (int)(short) modeList.getSelectedIndex());

            optionB = typeList.getSelectedIndex() == 0;
            AccountStore.setSetting((short) 3, optionB ? 1 : 0);

            optionC = flagList.getSelectedIndex() == 0;
            AccountStore.setSetting((short) 9, (int)(short) flagList.getSelectedIndex());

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
