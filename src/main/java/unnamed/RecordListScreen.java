/*
 * Drives the account list UI. It builds one ChoiceForm per state from AccountStore data, supplies
 * per-item commands through getCommands, and dispatches chosen commands in handleCommand to the
 * handler for the current state. switchState loads data as needed, disposes the current form,
 * builds the new one and calls refresh. refresh rebuilds the form when a refresh is pending and
 * otherwise re-enters it. Item text holds a number that handleCommand parses into selectedIndex in
 * state 0 or selectedRecord in states 1 and 2. The static globalLock serializes loading, building
 * and disposal across all instances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Account list controller with three screens chosen by state: 0 is the account list, 1 the full
 * record list, 2 the more providers list. Each switch rebuilds the screen for the new state and disposes
 * the old one.
 */
public final class RecordListScreen implements CommandHandler, StringCallback {
    /**
     * Parsed from item text in states 1 and 2 and passed to AccountStore as the record by the open
     * handlers. It keeps its last value when the item text is not numeric.
     */
    public int selectedRecord = 0;
    /**
     * Row position in state 0. getCommands sets it to -1 when the focused item has no numeric
     * text, which hides the per-account commands.
     */
    public int selectedIndex = -1;
    /**
     * Set while the delete confirmation is open, so that yes or no acts only once.
     */
    public boolean pendingAction = false;
    public Command newCommand;
    public Command editCommand;
    public Command editAccountCommand;
    public Command deleteCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command settingsCommand;
    public Command optionsCommand;
    public Command openCommand;
    public Command aboutCommand;
    public Command quitCommand;
    public Command moreCommand;

    private MailController parent;
    private ChoiceForm rootScreen;
    private ChoiceForm current;
    private ChoiceForm listScreen;
    private ChoiceForm moreProvidersScreen;
    private ChoiceForm notice;
    private FormItem menuItem;
    private FormItem moreItem;
    private short state = 0;
    private String[][] records;
    private String[][] providers;
    private String[][] moreProviders;
    /**
     * Static, so building and disposal are serialized across every instance, not just this one.
     */
    private static Object globalLock = new Object();
    /**
     * Static: only the first instance created in the process can start in state 1.
     */
    private static boolean firstRun = true;
    private boolean restoreFlag = false;
    /**
     * When true, the next refresh rebuilds the current state's form instead of only entering it.
     */
    private boolean refreshPending = false;

    /**
     * Loads lists 1 and 2 up front so the state 1 screen can take the more providers count off the
     * total. Starts in state 1 when no accounts exist on the first run, and in state 0 otherwise.
     */
    public RecordListScreen(Object[] args, MailController parent) {
        this.parent = parent;
        this.refreshPending = false;
        ChoiceForm.setLayout((short) 0);
        AccountStore.setCurrent(-1, true);
        this.state = (short) -1;
        this.loadRecords(1);
        this.loadRecords(2);
        ChoiceForm.setHeaderVisible(false);
        // Any later construction, or one with accounts, starts in state 0.
        if (firstRun && AccountStore.count() <= 0) {
            this.switchState((short) 1);
        } else {
            this.switchState((short) 0);
        }

        firstRun = false;
    }

    public final void refresh() {
        if (this.restoreFlag) {
            this.parent.markReturnState();
            this.requestRefresh();
            SettingsForm settings = new SettingsForm(this.parent, null, false);
            settings.show();
            this.restoreFlag = false;
        } else {
            ChoiceForm.setLayout((short) 0);
            AccountStore.setCurrent(-1, true);
            // needsRefresh holds only when a form exists and the parent has no pending connection.
            // If this controller does not own the store, it claims it and forces a rebuild.
            boolean needsRefresh = this.current != null && !this.parent.hasPendingConnection;
            if (needsRefresh && !AccountStore.isOwner(this)) {
                AccountStore.claim(this);
                this.refreshPending = true;
            }

            if (this.refreshPending) {
                this.refreshPending = false;
                // In state 0 the store's current account is brought back in line with the focused
                // row before the rebuild.
                if (this.current == this.rootScreen && this.selectedIndex > -1 && AccountStore.currentIndex() != this.selectedIndex) {
                    AccountStore.select(this.selectedIndex);
                }

                ScreenManager.clear();
                // switchState calls refresh again at its end. refreshPending was cleared first, so
                // that second pass only enters the new form.
                this.switchState(this.state);
            } else if (needsRefresh) {
                // No rebuild was requested, so the existing form is shown again unchanged.
                AppRouter.controller.enterScreen(this.current);
            }

        }
    }

    public final void requestRefresh() {
        this.refreshPending = true;
    }

    /**
     * Disposes all three screens; the next refresh builds the current state again.
     */
    public final void close() {
        synchronized(globalLock) {
            this.disposeScreen(0);
            this.disposeScreen(1);
            this.disposeScreen(2);
            this.current = null;
        }

        // With current null, needsRefresh is false. It is this flag that makes the next refresh
        // rebuild the state.
        this.requestRefresh();
    }

    private void switchState(short target) {
        synchronized(globalLock) {
            this.state = target;
            if (this.state == 0) {
                // State 0 reloads the account records on every switch, so added or removed
                // accounts appear. The two provider lists are loaded once and reused.
                this.loadRecords(0);
            } else if (this.state == 1 && this.providers == null) {
                this.loadRecords(1);
            } else if (this.state == 2 && this.moreProviders == null) {
                this.loadRecords(2);
            }

            // The old form is deactivated and disposed before the new one is built, so two forms
            // are never active together.
            if (this.current != null) {
                ScreenManager.clear();
                this.current.setActive(false);
                this.current.dispose();
            }

            this.current = null;
            System.gc();
            this.buildScreen();
            // For any other target, current stays null.
            switch (target) {
                case 0:
                    this.current = this.rootScreen;
                    break;
                case 1:
                    this.current = this.listScreen;
                    break;
                case 2:
                    this.current = this.moreProvidersScreen;
                    break;
                default:
                    break;
            }

        }

        // refresh is called outside the lock and enters the newly built form.
        this.refresh();
    }

    /**
     * Fills the array for one mode: 0 is records, 1 is providers, 2 is moreProviders. Modes 1 and 2
     * first allocate a sized array, then replace it with the array returned by the store, so the
     * size only matters if that call throws.
     */
    private void loadRecords(int mode) {
        synchronized(globalLock) {
            String[][] buffer = null;
            int size = -1;
            switch (mode) {
                case 0:
                    size = AccountStore.count();
                    this.records = new String[size][];
                    buffer = this.records;
                    break;
                case 1:
                    size = AccountStore.size();
                    this.providers = new String[size][];
                    buffer = this.providers;
                    break;
                case 2:
                    // Example: size() 10 gives 10 - 8 + 1 = 3. A size() of 7 or less gives 0.
                    size = AccountStore.size() - 8 + 1;
                    if (size < 0) {
                        size = 0;
                    }

                    this.moreProviders = new String[size][];
                    buffer = this.moreProviders;
            }

            if (size < 0) {
                size = 0;
            }

            switch (mode) {
                case 0:
                    int idx = 0;

                    // Mode 0 fills each row with getRecord and returns from inside the loop, so
                    // the sized array is the one kept.
                    while(true) {
                        if (idx >= size) {
                            return;
                        }

                        buffer[idx] = AccountStore.getRecord(idx);
                        ++idx;
                    }
                case 1:
                    this.providers = AccountStore.loadTypes();
                    break;
                case 2:
                    this.moreProviders = AccountStore.loadMoreTypes();
            }

        }
    }

    /**
     * type uses the same numbering as state; other values do nothing. Each form is deactivated
     * before dispose and its field cleared, so calling this twice is harmless.
     */
    private void disposeScreen(int type) {
        synchronized(globalLock) {
            switch (type) {
                case 0:
                    if (this.rootScreen != null) {
                        this.rootScreen.setActive(false);
                        this.rootScreen.dispose();
                    }

                    this.rootScreen = null;
                    return;
                case 1:
                    if (this.listScreen != null) {
                        this.listScreen.setActive(false);
                        this.listScreen.dispose();
                    }

                    this.listScreen = null;
                    return;
                case 2:
                    if (this.moreProvidersScreen != null) {
                        this.moreProvidersScreen.setActive(false);
                        this.moreProvidersScreen.dispose();
                    }

                    this.moreProvidersScreen = null;
                    return;
            }
        }
    }

    private void buildScreen() {
        synchronized(globalLock) {
            // A ChoiceForm is created here only when ChoiceForm.instance is null; that object is
            // not kept in any field.
            if (ChoiceForm.instance == null) {
                new ChoiceForm(this);
            }
            switch (this.state) {
                case 0:
                    if (this.rootScreen != null) {
                        this.rootScreen.setActive(false);
                        this.rootScreen.dispose();
                        this.rootScreen = null;
                    }

                    this.rootScreen = new ChoiceForm(this);
                    this.rootScreen.reset();
                    this.rootScreen.setScrollBarVisible(false);
                    this.rootScreen.flags = 1115392;
                    FormItem banner = FormItem.createImage(this.rootScreen, 1119232, "", false);
                    this.rootScreen.append(banner);
                    FormItem selectedItem = null;
                    if (this.records != null) {
                        if (this.records.length <= 0) {
                            this.rootScreen.append(FormItem.createLabel(this.rootScreen, LocaleStrings.getString(132), false, false));
                        } else {
                            int selected = AccountStore.currentIndex();
                            for(int idx = 0; idx < this.records.length; ++idx) {
                                // Record columns read here: 3 is the slot into AccountStore.names,
                                // 11 the unread count and 4 the display text. A non-numeric column
                                // 3 or 11 throws NumberFormatException.
                                int slot = Integer.parseInt(this.records[idx][3]);
                                int unread = Integer.parseInt(this.records[idx][11]);
                                String account = AccountStore.names[slot];
                                String display = this.records[idx][4];
                                FormItem item;
                                // A row with unread messages gets a second text and icon, so 3
                                // unread shows "(3)" beside the name. The layout array gets longer
                                // to match.
                                if (unread > 0) {
                                    item = FormItem.createButton(this.rootScreen, new String[]{display, "(" + unread + ")"}, new int[]{AccountStore.brandImage(1114880, account), AccountStore.getUnreadIcon(slot)}, new int[]{2, 1, 2, 0}, false, false, (short)4);
                                } else {
                                    item = FormItem.createButton(this.rootScreen, new String[]{display}, new int[]{AccountStore.brandImage(1114880, account)}, new int[]{2, 0}, false, false, (short)4);
                                }

                                item.kind = 6;
                                // The row's position becomes its text, and getCommands and
                                // handleCommand parse it back into selectedIndex.
                                item.text = Integer.toString(idx);
                                this.rootScreen.append(item);
                                // Focus goes to the row at the store's current index, if that row
                                // exists.
                                if (selected == idx) {
                                    selectedItem = item;
                                }
                            }

                            if (selectedItem != null) {
                                this.rootScreen.setFocus(selectedItem);
                            }
                        }
                    }

                    // The trailing menu item has no numeric text, so getCommands hides the
                    // per-account commands on it.
                    this.menuItem = FormItem.createButton(this.rootScreen, new String[]{LocaleStrings.getString(147)}, new int[]{1117440}, new int[]{2, 0}, false, false, (short)4);
                    this.rootScreen.append(this.menuItem);
                    this.buildCommands();
                    break;
                case 1:
                    if (this.listScreen != null) {
                        this.listScreen.setActive(false);
                        this.listScreen.dispose();
                        this.listScreen = null;
                    }

                    this.listScreen = new ChoiceForm(this);
                    this.listScreen.reset();
                    this.listScreen.setScrollBarVisible(false);
                    this.listScreen.flags = 1115392;
                    banner = FormItem.createImage(this.listScreen, 1119232, "", false);
                    this.listScreen.append(banner);
                    if (this.providers != null) {
                        // Example: with 10 providers and 3 entries in moreProviders, the first 7
                        // providers are listed here.
                        int size = this.providers.length;
                        if (size > 0) {
                            FormItem opt = FormItem.createText(this.listScreen, LocaleStrings.getString(137), false, true, AccountStore.NO_INDEX, false, false);
                            this.listScreen.append(opt);
                        }

                        if (this.moreProviders != null) {
                            // The last moreProviders.length entries of providers are not listed here.
                            // They are reached through moreItem on the state 2 screen instead.
                            size -= this.moreProviders.length;
                        }

                        for(int i = 0; i < size; ++i) {
                            int brand = Integer.parseInt(this.providers[i][2]);
                            String brandName = AccountStore.names[brand];
                            String title = AccountStore.titleFor(this.providers[i][8]);
                            FormItem item = FormItem.createButton(this.listScreen, new String[]{title}, new int[]{AccountStore.brandImage(1114880, brandName)}, new int[]{2, 0}, false, false, (short)4, AccountStore.NO_INDEX);
                            // Column 8 becomes the item text, which handleCommand parses into
                            // selectedRecord.
                            item.text = this.providers[i][8];
                            this.listScreen.append(item);
                        }
                    }

                    // moreItem is added only when moreProviders has entries; getCommands compares
                    // the focused item with it.
                    if (this.moreProviders != null && this.moreProviders.length > 0) {
                        this.moreItem = FormItem.createButton(this.listScreen, new String[]{LocaleStrings.getString(174)}, new int[]{1119488}, new int[]{2, 0}, false, false, (short)4);
                        this.listScreen.append(this.moreItem);
                    }

                    this.buildCommands();
                    break;
                case 2:
                    if (this.moreProvidersScreen != null) {
                        this.moreProvidersScreen.setActive(false);
                        this.moreProvidersScreen.dispose();
                        this.moreProvidersScreen = null;
                    }

                    this.moreProvidersScreen = new ChoiceForm(this);
                    this.moreProvidersScreen.reset();
                    this.moreProvidersScreen.setScrollBarVisible(false);
                    this.moreProvidersScreen.flags = 1115392;
                    banner = FormItem.createImage(this.moreProvidersScreen, 1115136, "", false);
                    this.moreProvidersScreen.append(banner);
                    if (this.moreProviders != null) {
                        if (this.moreProviders.length > 0) {
                            FormItem opt = FormItem.createText(this.moreProvidersScreen, LocaleStrings.getString(114), false, true, -1, false, false);
                            this.moreProvidersScreen.append(opt);
                        }

                        for(int i = 0; i < this.moreProviders.length; ++i) {
                            int acc = Integer.parseInt(this.moreProviders[i][2]);
                            String acctName = this.moreProviders[i][0];
                            FormItem item = FormItem.newOption(this.moreProvidersScreen, acctName);
                            // As in state 1, column 8 becomes the item text and is parsed into
                            // selectedRecord.
                            item.text = this.moreProviders[i][8];
                            this.moreProvidersScreen.append(item);
                        }
                    }

                    this.buildCommands();
            }

        }
    }

    /**
     * StringCallback entry: any value only marks a rebuild for the next refresh.
     */
    public final void accept(String value) {
        this.requestRefresh();
    }

    private void buildCommands() {
        switch (this.state) {
            case 0:
                // Commands are created on the form just built, so these fields always refer to the
                // newest form's commands; getCommands then picks which of them each item shows.
                this.openCommand = this.rootScreen.addCommand(LocaleStrings.getString(196), LocaleStrings.getString(170));
                this.newCommand = this.rootScreen.addCommand(LocaleStrings.getString(196), LocaleStrings.getString(147));
                this.editCommand = this.rootScreen.addCommand(LocaleStrings.getString(146));
                this.editAccountCommand = this.rootScreen.addCommand(LocaleStrings.getString(149));
                this.deleteCommand = this.rootScreen.addCommand(LocaleStrings.getString(148));
                this.settingsCommand = this.rootScreen.addCommand(LocaleStrings.getString(252));
                this.optionsCommand = this.rootScreen.addCommand(LocaleStrings.getString(12));
                this.aboutCommand = this.rootScreen.addCommand(LocaleStrings.getString(145));
                this.quitCommand = this.rootScreen.addCommand(LocaleStrings.getString(150));
                this.rootScreen.addCommand(ChoiceForm.closeCommand);
                return;
            case 1:
                this.openCommand = this.listScreen.addCommand(LocaleStrings.getString(196));
                // With no accounts this list is the first screen, so it offers close instead of
                // back.
                if (AccountStore.count() > 0) {
                    this.listScreen.addCommand(ChoiceForm.backCommand);
                } else {
                    this.listScreen.addCommand(ChoiceForm.closeCommand);
                }

                // moreCommand shares openCommand's label but is a separate object, so getCommands
                // and handleStateOneCommand can tell them apart.
                this.moreCommand = this.listScreen.addCommand(LocaleStrings.getString(196));
                return;
            case 2:
                this.openCommand = this.moreProvidersScreen.addCommand(LocaleStrings.getString(196));
                this.moreProvidersScreen.addCommand(ChoiceForm.backCommand);
            default:
        }
    }

    private void handleRootCommand(Command cmd, ChoiceForm form) {
        // Any command from the account-limit notice only refreshes, before the command itself is
        // checked.
        if (form == this.notice) {
            this.refresh();
        } else if (cmd == ChoiceForm.closeCommand) {
            AccountStore.select(this.selectedIndex);
            this.parent.exit(true, false, false);
        } else if (cmd == this.quitCommand) {
            StringUtil.clearImages();
            this.parent.core.requestUpgrade(true);
        } else if (cmd == this.aboutCommand) {
            StringUtil.clearImages();
            MailController.instance.handleEvent(AppRouter.typedEvent((short)4115, AppRouter.homeEvent()));
        } else if (cmd == this.settingsCommand) {
            StringUtil.clearImages();
            this.parent.markReturnState();
            SettingsScreen dlg = new SettingsScreen(this.parent, null, false, LocaleStrings.getString(252));
            dlg.refresh();
        } else if (cmd == this.optionsCommand) {
            this.parent.markReturnState();
            this.requestRefresh();
            SettingsForm settings = new SettingsForm(this.parent, null, false);
            settings.show();
        } else if (cmd != this.newCommand && cmd != this.editCommand) {
            if (cmd == this.openCommand) {
                this.disposeScreen(this.state);
                this.parent.openInbox(this.selectedIndex, null);
            } else {
                if (cmd == this.editAccountCommand) {
                    this.disposeScreen(this.state);
                    AccountStore.select(this.selectedIndex);
                    AccountStore.save();
                    this.parent.editAccount(-1, null);
                    return;
                }

                if (cmd == this.deleteCommand) {
                    StringUtil.clearImages();
                    this.pendingAction = true;
                    // yesCommand and noCommand are new objects on each delete, so only the latest
                    // dialog's commands match below.
                    String title = this.records[this.selectedIndex][4];
                    this.yesCommand = new Command(LocaleStrings.getString(193), 1, 1);
                    this.noCommand = new Command(LocaleStrings.getString(180), 1, 1);
                    // String 50 gets the account's display text as its single %U argument. The
                    // dialog reports back to this controller, so yes and no return here through
                    // handleCommand.
                    ChoiceForm dialog = MainMenuController.confirm(LocaleStrings.getStringWithArgs(50, new String[]{title}), this.yesCommand, this.noCommand, this, 1114673, false, false, false);
                    dialog.layout = ChoiceForm.DIALOG_LAYOUT;
                    this.parent.enterScreen(dialog);
                    return;
                }

                if (cmd == this.yesCommand) {
                    if (this.pendingAction) {
                        this.pendingAction = false;
                        this.deleteAccount(this.selectedIndex);
                    }

                    return;
                }

                if (cmd == this.noCommand && this.pendingAction) {
                    this.pendingAction = false;
                    this.deleteAccount(-1);
                    return;
                }
            }

        } else {
            // Example: with 10 accounts stored, string 80 is shown with "10" in place of %U, and
            // the provider list is not opened.
            int limit = 10;
            if (AccountStore.count() >= limit) {
                this.notice = MainMenuController.showPlainDialog(1114674, LocaleStrings.getStringWithArgs(80, new String[]{String.valueOf(limit)}), this, null);
                AppRouter.controller.enterScreen(this.notice);
            } else {
                StringUtil.clearImages();
                this.switchState((short) 1);
            }
        }
    }

    /**
     * Passing -1 returns to the home screen. Any other value removes that account and sends
     * its record body, or goes home when the body is empty. Fields are read from
     * records[selectedIndex], not from records[index].
     */
    private void deleteAccount(int index) {
        if (index != -1) {
            AccountStore.removeRecord(index);
            // With the last account gone, home is the provider list again.
            if (AccountStore.count() <= 0) {
                this.state = 1;
                this.requestRefresh();
            }

            // records was loaded before removeRecord, so it still holds the removed account's
            // columns here.
            String body = this.records[this.selectedIndex][10];
            if (StringUtil.isEmpty(body)) {
                MailController.instance.handleEvent(AppRouter.homeEvent());
            } else {
                String subject = this.records[this.selectedIndex][5];
                String suffix = this.records[this.selectedIndex][17];
                // A non-empty column 17 is added to the end of the column 5 subject.
                if (suffix != null && !suffix.equals("")) {
                    subject = subject + suffix;
                }

                this.parent.sendWithOptions(body, this.records[this.selectedIndex][2], this.records[this.selectedIndex][8], Integer.parseInt(this.records[this.selectedIndex][0]), AccountStore.isConfigured(index), subject, this.records[this.selectedIndex][13]);
            }

        } else {
            MailController.instance.handleEvent(AppRouter.homeEvent());
        }
    }

    private void handleStateOneCommand(Command cmd) {
        if (cmd == ChoiceForm.backCommand) {
            this.switchState((short) 0);
        } else if (cmd == this.moreCommand) {
            StringUtil.clearImages();
            this.switchState((short) 2);
        } else if (cmd == ChoiceForm.closeCommand) {
            this.parent.exit(true, false, false);
        } else if (cmd == this.openCommand) {
            StringUtil.clearImages();
            int record = this.selectedRecord;
            AccountStore.select(-1);
            // A record with a custom layout gets layout 2 and the title from titleFor; others use
            // layout 0.
            if (AccountStore.hasCustomLayout(record)) {
                ChoiceForm.setLayout((short) 2);
                String title = AccountStore.titleFor("" + record);
                ChoiceForm.setTitle(title);
            } else {
                ChoiceForm.setLayout((short) 0);
            }

            // positionOf turns the record into a store position before setCurrent.
            int position = AccountStore.positionOf(record);
            AccountStore.setCurrent(position, false);
            // When termsPending returns false, messages are fetched. Otherwise the existing screen
            // is pushed without saving state.
            boolean termsPending = AccountStore.termsPending(record, false);
            if (!termsPending) {
                this.parent.editAccount(record, null);
            } else {
                this.parent.pushScreenNoSave(record, false);
            }
        }
    }

    /**
     * Same as the state 1 open path, except that layout 2 and the title are always set.
     */
    private void handleStateTwoCommand(Command cmd) {
        if (cmd == ChoiceForm.backCommand) {
            this.switchState((short) 1);
        } else if (cmd == this.openCommand) {
            StringUtil.clearImages();
            int record = this.selectedRecord;
            ChoiceForm.setLayout((short) 2);
            String title = AccountStore.titleFor("" + record);
            ChoiceForm.setTitle(title);
            AccountStore.select(-1);
            int position = AccountStore.positionOf(record);
            AccountStore.setCurrent(position, false);
            boolean termsPending = AccountStore.termsPending(record, false);
            if (!termsPending) {
                this.parent.editAccount(record, null);
            } else {
                this.parent.pushScreenNoSave(record, false);
            }
        }
    }

    public final Command[] getCommands(Widget item) {
        Vector bag = new Vector();
        String label = null;
        int index = -1;
        switch (this.state) {
            case 0:
                if (item != null) {
                    label = item.text;
                }

                if (!StringUtil.isEmpty(label)) {
                    try {
                        index = Integer.parseInt(label);
                    } catch (NumberFormatException ex) {
                    }
                }

                // Focusing an item sets selectedIndex as a side effect, so moving onto the
                // trailing menu item resets it to -1.
                this.selectedIndex = index;
                // Open, edit account and delete appear only when an account row is focused.
                if (this.records.length > 0 && index > -1) {
                    bag.addElement(this.openCommand);
                }

                if (this.records.length > 0 && index > -1) {
                    bag.addElement(this.editAccountCommand);
                    bag.addElement(this.deleteCommand);
                }

                // These five commands appear on every state 0 item, including the menu item.
                bag.addElement(this.newCommand);
                bag.addElement(this.quitCommand);
                bag.addElement(this.aboutCommand);
                bag.addElement(this.settingsCommand);
                bag.addElement(this.optionsCommand);
                break;
            case 1:
                // In state 1 the moreItem shows only moreCommand; every other item shows
                // openCommand.
                if (item != this.moreItem) {
                    bag.addElement(this.openCommand);
                } else {
                    bag.addElement(this.moreCommand);
                }
                break;
            case 2:
                bag.addElement(this.openCommand);
            default:
        }

        Command[] res = new Command[bag.size()];
        bag.copyInto(res);
        return res;
    }

    public final void handleCommand(Command cmd, Widget item, ChoiceForm form) {
        // Releasing ownership first means a later refresh finds isOwner false, reclaims the store
        // and rebuilds the screen.
        AccountStore.release(this);
        String key = null;
        int idx = -1;
        if (item != null) {
            key = item.text;
        }

        // An empty or non-numeric text leaves idx at -1, so the previous selection is kept.
        if (!StringUtil.isEmpty(key)) {
            try {
                idx = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
            }
        }

        // The parent must finish initializing before any handler runs.
        this.parent.waitForInit();
        switch (this.state) {
            case 0:
                if (idx > -1) {
                    this.selectedIndex = idx;
                }

                this.handleRootCommand(cmd, form);
                break;
            case 1:
                if (idx > -1) {
                    this.selectedRecord = idx;
                }

                this.handleStateOneCommand(cmd);
                break;
            case 2:
                if (idx > -1) {
                    this.selectedRecord = idx;
                }

                this.handleStateTwoCommand(cmd);
        }

    }

    public final void onItemChanged(Widget widget) {
    }

    public final boolean canClose() {
        // Always false in this class.
        return false;
    }
}
