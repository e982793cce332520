/*
 * Builds and drives an account form in a ChoiceForm that calls back into this handler. The form
 * holds a user name, a password, on type 0 an account name and address, and a save-password
 * choice. On OK it may move an '@' part of the user name into a separate suffix, checks required
 * fields and compares the entry with the stored record. It then either pushes another screen and
 * waits for resume(true) to replay the saved command, or shows a notice, or passes the values to
 * the controller's saveAccount. Notices and the suffix picker report back through handleCommand,
 * which returns to the form through restore(). The fields alreadyPrompted, busy, dirty and
 * pendingField carry state between these round trips.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class EditorForm implements CommandHandler {
  private Object payload;
  private MailController navigator;
  /**
   * Stays -1 only until the private constructor sets 0 or 1.
   */
  private short formType = -1;
  /**
   * Index of the stored account record, or -1 when there is none; with -1 no record is read or
   * updated.
   */
  private int recordIndex;
  /**
   * Account type: it picks the type settings, the suffix list and which modes need a suffix.
   */
  private int mode;
  private int fieldWidth;
  private int fieldHeight;
  /**
   * Set by openPicker when the list ends with DEFAULT_TEXT; only then can choosing that entry
   * clear the suffix.
   */
  public boolean editing = false;
  /**
   * Set once DEFAULT_TEXT has cleared the suffix; after that, restore stops reopening the picker.
   */
  public boolean autoCleared = false;
  /**
   * Last entry of the picker lists for modes 1 and 4.
   */
  public static final String DEFAULT_TEXT = LocaleStrings.getString(177);
  public ChoiceForm menu;
  public FormItem userNameField;
  public FormItem accountNameField;
  public FormItem passwordField;
  public TextLabel optionField;
  public ProgressItem spacer;
  private String passwordText;
  private String userNameText;
  private String suffixText;
  public FormItem addressField;
  private FormItem savePasswordField;
  /**
   * Starting state of the save-password choice; submit compares the current choice with it to
   * detect a change.
   */
  private boolean checked;
  /**
   * Once true, the save-password notice is not shown again.
   */
  private boolean alreadyPrompted = false;
  /**
   * Taken from the readOnly argument; together with userNameLocked it sends cancel to the list
   * instead of home.
   */
  private boolean suffixHidden;
  private boolean userNameLocked;
  /**
   * Domain part appended to the user name. It comes from the constructor, from the text after an
   * '@', or from the picker.
   */
  private String suffix;
  public Command okCommand;
  public Command cancelCommand;
  public Command helpCommand = null;
  public Command altCommand = null;
  public Command backCommand = null;
  public Command yieldCommand;
  /**
   * Set after each save; restore clears it and resets the password field flag.
   */
  public boolean dirty = false;
  /**
   * Field to focus on the next restore, set when a required field is empty.
   */
  public FormItem pendingField;
  /**
   * True while resume(true) replays a command, which lets OK reach submit instead of pushing the
   * view again.
   */
  private boolean busy = false;
  /**
   * Event, item and dialog of the last processCommand call, kept for replay by resume(true).
   */
  private Object[] savedArgs = null;
  public ChoiceForm editorDialog;
  public ChoiceForm promptDialog;
  public ChoiceForm confirmDialog;

  /**
   * Builds a type 1 form, which has no account name or address field.
   */
  public EditorForm(int accountType, Image icon, String userName, String password, String hostPart, String domain,
                    boolean savePassword, boolean userNameLocked, boolean readOnly, boolean isEncrypted,
                    int accountIndex, Object owner, Object[] mailOptions, MailController controller,
                    boolean guardedItems, boolean isReadOnly) {
    this((short) 1, accountType, "", userName, password, domain, "", savePassword, userNameLocked, readOnly, accountIndex, owner, mailOptions, controller, guardedItems);
  }

  /**
   * Builds a type 0 form, which adds account name and address fields filled from accountName and
   * address.
   */
  public EditorForm(int accountType, Image icon, String accountName, String userName, String password, String extraText, String domain, String address, boolean savePassword, boolean userNameLocked, boolean readOnly, boolean isEditing, int accountIndex, Object owner, Object[] mailOptions, MailController controller, boolean guardedItems, boolean tagView) {
    this((short) 0, accountType, accountName, userName, password, domain, address, savePassword, userNameLocked, readOnly, accountIndex, owner, mailOptions, controller, guardedItems);
  }

  /**
   * Type 0 is the prefixed form with account name and address fields; type 1 is the account form. Both
   * public constructors drop their icon and some flags before delegating here.
   */
  private EditorForm(short type, int accountType, String accountName, String userName, String password, String domain, String address, boolean savePassword, boolean userNameLocked, boolean readOnly, int accountIndex, Object owner, Object[] mailOptions, MailController controller, boolean guardedItems) {
    this.navigator = controller;
    this.payload = owner;
    this.formType = type;
    this.recordIndex = accountIndex;
    this.mode = accountType;
    this.userNameLocked = userNameLocked;
    this.suffixHidden = readOnly;
    this.suffix = domain;
    // With guardedItems false the save-password notice is never shown, since every place that
    // shows it first tests alreadyPrompted.
    if (!guardedItems) {
      this.alreadyPrompted = true;
    }
    // The layout is set before the menu is built and again before fields are created, so both use
    // the account type's layout.
    if (AccountStore.hasCustomLayout(this.mode)) {
      ChoiceForm.setLayout((short) 2);
      ChoiceForm.setTitle(AccountStore.titleFor("" + this.mode));
    } else {
      ChoiceForm.setLayout((short) 0);
    }
    String[] accountParts;
    // Entries 10 and 11 of the type settings must be decimal integers or parseInt throws; with no
    // settings both sizes stay 0.
    if ((accountParts = AccountStore.getTypeSettings(this.mode)) != null) {
      this.fieldWidth = Integer.parseInt(accountParts[10]);
      this.fieldHeight = Integer.parseInt(accountParts[11]);
    }
    this.menu = new ChoiceForm(this);
    if (AccountStore.hasCustomLayout(accountType)) {
      ChoiceForm.setLayout((short) 2);
    } else {
      ChoiceForm.setLayout((short) 0);
    }
    this.menu.initLayout();
    menu.setActive(false);
    // The yield command is added first and the OK command after it; on type 0 an introductory
    // label is appended before OK is added.
    this.yieldCommand = menu.addCommand(LocaleStrings.getString(188));
    if (type == 1) {
      this.okCommand = menu.addCommand(LocaleStrings.getString(LocaleStrings.OK_LABEL));
    } else {
      this.menu.append(FormItem.createLabel(this.menu, LocaleStrings.getString(149), 1));
      this.okCommand = menu.addCommand(LocaleStrings.getString(195));
    }

    if (AccountStore.hasCustomLayout(accountType)) {
      ChoiceForm.setLayout((short) 2);
    }
    String cancelLabel;
    if (this.formType == 0) {
      cancelLabel = LocaleStrings.getString(182);
    } else {
      cancelLabel = LocaleStrings.getString(180);
    }
    // The cancel command doubles as the back command, so backing out runs the cancel branch of
    // processCommand.
    cancelCommand = menu.createCommand(cancelLabel);
    menu.setBackCommand(cancelCommand);

    // These three values are the baseline that processCommand compares against to tell whether the
    // address or password changed; null or empty inputs become empty strings.
    this.userNameText = (StringUtil.isEmpty(userName) ? "" : userName);
    this.suffixText = (StringUtil.isEmpty(domain) ? "" : domain);
    boolean userNameEditable = true;
    if ((type == 1) && (!userNameLocked)) {
      // On an editable user name field the domain is stored as the field's suggestion rather than
      // in its text.
      userNameField = FormItem.createField(menu, LocaleStrings.getString(LocaleStrings.USER_NAME_LABEL), userNameText, 1, fieldWidth, true);
      if (!StringUtil.isEmpty(suffix)) {
        userNameField.suggestion = suffix;
      }
    } else {
      // A locked user name, or any type 0 form, gets a non-editable user name field, and focus moves
      // elsewhere.
      userNameField = FormItem.createField(menu, LocaleStrings.getString(LocaleStrings.USER_NAME_LABEL), userNameText, 33554433, fieldWidth, false);
      if (!StringUtil.isEmpty(suffix)) {
        userNameField.suggestion = suffix;
      }
      userNameEditable = false;
    }
    this.passwordText = (StringUtil.isEmpty(password) ? "" : password);
    int flag = 65536;
    // Setting 13 equal to "1" leaves 0x80000 off the password field, and only on type 1 forms.
    if (!("1".equals(AccountStore.getTypeSetting(accountType, (short) 13)))) {
      flag |= 0x80000;
    }
    passwordField = FormItem.createField(menu, LocaleStrings.getString(116), passwordText, flag, fieldHeight);
    if (type != 1) {
      passwordField.setFlag(524288, true);
    }
    // Only type 0 creates these two fields; on type 1 they stay null, which is why submit reads
    // them only when formType is 0.
    if (formType == 0) {
      accountNameField = FormItem.createField(menu, LocaleStrings.getString(115), (StringUtil.isEmpty(accountName) ? "" : accountName), 0, fieldWidth);
      addressField = FormItem.createField(menu, LocaleStrings.getString(117), (StringUtil.isEmpty(address) ? "" : address), 2, fieldWidth);
    }

    "1".equals(AccountStore.getTypeSetting(accountType, (short) 7));
    int[] images = {1117248, 1117249};
    savePasswordField = FormItem.createChoice(menu, null, 2, new String[]{LocaleStrings.getString(LocaleStrings.SAVE_PASSWORD_LABEL)}, images);
    // Append order: account name (type 0 only), user name, password, option label, save-password
    // choice, and the spacer last.
    if (formType == 0) {
      menu.append(accountNameField);
    }
    menu.append(userNameField);
    menu.append(passwordField);

    optionField = FormItem.createLabel(menu, LocaleStrings.getString(1), false, true);
    menu.append(optionField);

    if (savePasswordField != null) {
      menu.append(savePasswordField);
    }

    boolean startChecked = savePassword;
    // Setting 8 must parse as an integer; when it is 1 on a type 1 form, the choice starts
    // unchecked whatever savePassword says.
    if (Integer.parseInt(AccountStore.getTypeSetting(accountType, (short) 8)) == 1 && type == 1) {
      startChecked = false;
    }

    checked = startChecked;
    if (savePasswordField != null) {
      savePasswordField.setSelectedIndex(0, checked);
    }


    // Focus goes to the account name on type 0, else to the user name if it is editable, else to
    // the password.
    if (formType == 0) {
      menu.setFocus(accountNameField);
    } else if (userNameEditable) {
      menu.setFocus(userNameField);
    } else {
      menu.setFocus(passwordField);
    }

    spacer = ProgressItem.create(menu);
    menu.append(spacer);
  }

  /**
   * Only type 1 forms are checked, user name before password, so at most one error is reported.
   * The failing field is kept in pendingField so restore can focus it, and the error dialog gets
   * the navigator as its handler, not this form. Returns true when nothing is missing.
   */
  private boolean checkRequired() {
    String errMessage = null;
    if (formType != 0) {
      if (StringUtil.isEmpty(userNameField.getText())) {
        pendingField = userNameField;
        errMessage = LocaleStrings.getString(LocaleStrings.USER_NAME_REQUIRED);
      } else if (StringUtil.isEmpty(passwordField.getText())) {
        pendingField = passwordField;
        errMessage = LocaleStrings.getString(105);
      }
    }
    if (errMessage != null) {
      ChoiceForm errDialog = MainMenuController.showDialog(1114674, errMessage, this.navigator, null);

      navigator.enterScreen(errDialog);
      return false;
    } else {
      return true;
    }
  }

  /**
   * With replay true, busy is set and the command saved by the last processCommand runs again, so
   * the OK path skips pushing the view and saves. With false the form is shown again through
   * restore.
   */
  public final void resume(boolean replay) {
    busy = replay;
    if (replay) {
      processCommand((Command) savedArgs[0], (Widget) savedArgs[1], (ChoiceForm) savedArgs[2]);
    } else {
      restore();
    }
  }

  private String combinedText() {
    String r = (StringUtil.isEmpty(suffix) ? "" : suffix);
    return new StringBuffer().append(this.userNameField.getText()).append(r).toString();
  }

  private void processCommand(Command event, Widget item, ChoiceForm dialog) {
    String[] accountFields = null;
    // The arguments are saved before anything else so that resume(true) can replay this exact
    // call.
    savedArgs = new Object[3];
    savedArgs[0] = event;
    savedArgs[1] = item;
    savedArgs[2] = dialog;
    // With a stored record, the baseline is reloaded from fields 5 and 17 and from its password,
    // replacing what the constructor or an earlier OK set.
    if (recordIndex != -1) {
      accountFields = AccountStore.getRecord(recordIndex);
      this.userNameText = accountFields[5];
      this.passwordText = AccountStore.getPassword(accountFields);
      this.suffixText = accountFields[17];
    }
    boolean enabled = (formType == 1) && (!userNameLocked);
    if (enabled) {
      int pos;
      // With no suffix yet, the text from the last '@' onward becomes the suffix, so "a@b@c" gives
      // "@c"; it becomes a suggestion only in modes 1 and 4.
      if (StringUtil.isEmpty(this.suffix)) {
        String t = this.userNameField.getText().trim();
        if (t != null && t.length() > 0 && (pos = t.lastIndexOf('@')) != -1) {
          this.suffix = t.substring(pos, t.length());
          if (!StringUtil.isEmpty(this.suffix) && (this.mode == 1 || this.mode == 4)) {
            this.userNameField.suggestion = this.suffix;
          }
        }
      }
      // The user name is then cut at its first '@', so "a@b@c" leaves "a"; when a suffix was
      // already set, a typed domain is replaced by that suffix.
      String t = this.userNameField.getText().trim();
      if (t != null && t.length() > 0 && (pos = t.indexOf('@')) >= 0) {
        userNameField.setText(t.substring(0, pos));
      }
    }

    // The address is built after the '@' split, so typing "ann@x" when the baseline is "ann" with
    // suffix "@x" counts as unchanged.
    String address = combinedText();
    // addressChanged means the full address changed and passwordChanged means the password changed, both
    // measured against the baseline.
    boolean addressChanged = !address.equals(new StringBuffer().append(this.userNameText).append(StringUtil.isEmpty(this.suffixText) ? "" : this.suffixText).toString());
    String savedUserName = this.userNameText;
    boolean passwordChanged = !passwordField.getText().equals(this.passwordText);
    // OK on promptDialog arrives here through handleCommand, so confirming the save-password
    // notice runs this save path again with alreadyPrompted set.
    if ((event == okCommand) || ((dialog == promptDialog) && (event == ChoiceForm.OK_COMMAND))) {
      if (checkRequired()) {
        // With no stored record these become the baseline for the next comparison; with a record
        // they are reloaded on the next call anyway.
        userNameText = userNameField.getText();
        suffixText = suffix;
        passwordText = passwordField.getText();
        // A changed address clears status bit 2. If the record had a user name and field 3 is
        // 1, a view is opened first and the save waits until resume(true) runs.
        if (addressChanged && recordIndex != -1) {
          // clear status bit 2 of the stored record
          int status = AccountStore.getFieldInt(accountFields[14], 0) & ~2;
          AccountStore.setField(recordIndex, 14, String.valueOf(status), true);
          // Field 3 must parse as an integer. busy is true only during resume(true), so a replayed
          // OK falls through to submit instead of pushing the view again.
          if (!StringUtil.isEmpty(savedUserName) && 1 == Integer.parseInt(accountFields[3])) {
            if (!busy) {
              int viewId = Integer.parseInt(accountFields[0]);
              navigator.pushScreen(viewId, true);
              return;
            }
          }
        }
        submit(addressChanged, passwordChanged);
      }
    } else if (event == cancelCommand) {
      // When the user name is locked and suffixHidden is set, cancel goes to the list; otherwise
      // the timeout flags are cleared and the menu saved before going home.
      if (userNameLocked && suffixHidden) {
        MailController.instance.handleEvent(AppRouter.listEvent(null));
      } else {
        userNameField.timedOut = false;
        passwordField.timedOut = false;
        menu.save();
        MailController.instance.handleEvent(AppRouter.homeEvent());
      }
    } else if (event == helpCommand) {
      // The picker is offered here only in modes 1 and 4, though restore also opens it for mode 7.
      if (mode == 1 || mode == 4) {
        openPicker();
      }
    } else if (event == altCommand) {
      // The dialog's data must be an Object[] whose entries 0 and 2 are Booleans, used as the
      // address and password change flags.
      Object[] results = (Object[]) dialog.data;
      submit(((Boolean) results[0]).booleanValue(), ((Boolean) results[2]).booleanValue());
    } else if (event == backCommand) {
      restore();
    } else if (event == yieldCommand) {
      Thread.yield();
      menu.close(true);
    }
  }

  /**
   * The first branch runs for a type 1 form when the address is unchanged, the password is
   * unchanged or the choice started unchecked, and the choice still matches its start. For type 1
   * both branches pass the same arguments to saveAccount; the second adds the duplicate name
   * check, which applies only to type 0.
   */
  private void submit(boolean addressChanged, boolean passwordChanged) {
    // account form with an unchanged address: account name and address values are not sent
    if (formType != 0 && !addressChanged && (!passwordChanged || !checked) && checked == (savePasswordField != null ? savePasswordField.isChecked(0) : false)) {
      // Returning for a notice leaves busy as it was; OK on promptDialog re-enters processCommand,
      // and with alreadyPrompted now set the save goes through.
      if (!alreadyPrompted && savePasswordField.isChecked(0) && "1".equals(AccountStore.getTypeSetting(mode, (short) 7))) {
        alreadyPrompted = true;
        promptDialog = MainMenuController.showDialog(1114674, LocaleStrings.getString(LocaleStrings.SAVE_PASSWORD_NOTICE), this, null);
        AppRouter.controller.enterScreen(promptDialog);
        return;
      }
      // Spaces are stripped from the saved user name, while the password is saved exactly as
      // entered.
      String text = StringUtil.stripChar(' ', userNameField.getText());
      navigator.saveAccount(recordIndex,
        null, null, text, suffix, passwordField.getText(), savePasswordField != null ? savePasswordField.isChecked(0) : false, payload, mode,
        true, true);
      dirty = true;
    } else {
      if (!alreadyPrompted && savePasswordField.isChecked(0) && "1".equals(AccountStore.getTypeSetting(mode, (short) 7))) {
        alreadyPrompted = true;
        promptDialog = MainMenuController.showDialog(1114674, LocaleStrings.getString(LocaleStrings.SAVE_PASSWORD_NOTICE), this, null);
        AppRouter.controller.enterScreen(promptDialog);
        return;
      }
      // An account name already used by another record in this mode shows a notice and stops the save.
      // Cancelling it puts focus back on the account name.
      if (formType == 0 && AccountStore.isTaken(accountNameField.getText(), mode, recordIndex)) {
        confirmDialog = MainMenuController.showDialog(1114674, LocaleStrings.getString(82), this, null);
        AppRouter.controller.enterScreen(confirmDialog);
        return;
      }
      String text = StringUtil.stripChar(' ', userNameField.getText());
      navigator.saveAccount(recordIndex,
        formType == 0 ? accountNameField.getText() : null,
        formType == 0 ? addressField.getText() : null,
        text,
        suffix,
        passwordField.getText(),
        savePasswordField != null ? savePasswordField.isChecked(0) : false,
        payload,
        mode,
        true, true);
      dirty = true;
    }
    // busy is cleared only after a save, so the next OK pushes the view again if the record asks
    // for it.
    busy = false;
  }

  /**
   * Modes 1, 4 and 7 need a suffix, so until one is chosen, or DEFAULT_TEXT has cleared it, the
   * picker opens instead of the form. Otherwise a field left by a failed check gets focus once and
   * the form is entered again.
   */
  public final void restore() {
    if ((mode == 1 || mode == 4 || mode == 7) && StringUtil.isEmpty(suffix) && !autoCleared) {
      openPicker();
    } else {
      if (menu != null && pendingField != null) {
        menu.setFocus(pendingField);
        pendingField = null;
      }
      if (dirty) {
        dirty = false;
        // After a save, flag 524288 is cleared so the password field returns to its normal state.
        passwordField.setFlag(524288, false);
      }
      AppRouter.controller.enterScreen(menu);
    }
  }

  /**
   * The record's field 17 is passed as the preselected entry, or "" when there is no record. Modes
   * 1 and 4 get a copy of their list with DEFAULT_TEXT added last (three suffixes give four
   * entries) and set editing. Mode 7 gets a plain copy and clears editing. Any other mode gets the
   * default list itself, without DEFAULT_TEXT, and leaves editing as it was.
   */
  private void openPicker() {
    String result = "";
    if (recordIndex != -1) {
      result = AccountStore.getField(recordIndex, 17);
    }
    String[] items = null;
    if (mode == 4) {
      items = new String[AccountStore.type4Suffixes.length + 1];
      System.arraycopy(AccountStore.type4Suffixes, 0, items, 0, AccountStore.type4Suffixes.length);
      items[items.length - 1] = DEFAULT_TEXT;
      editing = true;
    } else if (mode == 7) {
      items = new String[AccountStore.type7Suffixes.length];
      System.arraycopy(AccountStore.type7Suffixes, 0, items, 0, AccountStore.type7Suffixes.length);
      editing = false;
    } else if (mode == 1) {
      items = new String[AccountStore.defaultSuffixes.length + 1];
      System.arraycopy(AccountStore.defaultSuffixes, 0, items, 0, AccountStore.defaultSuffixes.length);
      items[items.length - 1] = DEFAULT_TEXT;
      editing = true;
    } else {
      items = AccountStore.defaultSuffixes;
    }
    editorDialog = MainMenuController.showSimpleDialog(LocaleStrings.getString(136), items, result, this);

    MailController.instance.enterScreen(editorDialog);
  }

  /**
   * Commands from the picker set the suffix or go home; commands from this form's other dialogs
   * either return to the form or go to processCommand.
   */
  public final void handleCommand(Command event, Widget item, ChoiceForm dialog) {
    if (dialog == editorDialog) {
      if (event == ChoiceForm.SELECT_COMMAND) {
        suffix = ((FormItem) dialog.focused).getText();
        // Picking DEFAULT_TEXT clears the suffix only the first time; once autoCleared is set, a
        // later pick keeps DEFAULT_TEXT as the suffix text.
        if (editing && !autoCleared && (suffix.compareTo(DEFAULT_TEXT) == 0)) {
          suffix = "";
          autoCleared = true;
        }

        if (userNameField != null && !StringUtil.isEmpty(suffix)
          && (mode == 1 || mode == 4 || mode == 7)) {
          userNameField.suggestion = suffix;
        }
        // The previous state is restored before restore() shows the form, or reopens the picker if
        // modes 1, 4 or 7 still have no suffix.
        navigator.restorePreviousState();
        restore();
      } else if (event == ChoiceForm.backCommand) {
        MailController.instance.handleEvent(AppRouter.homeEvent());
        return;
      }
    } else {
      // OK on confirmDialog or on the notice shown by onItemChanged just returns to the form; OK
      // on promptDialog and every other command go to processCommand.
      if (event == ChoiceForm.OK_COMMAND && dialog != promptDialog) {
        if (dialog == confirmDialog) {
          menu.setFocus(accountNameField);
        }

        restore();
      } else {
        processCommand(event, item, dialog);
      }
    }
  }

  public final Command[] getCommands(Widget item) {
    // Only the user name, account name, password and save-password items offer the OK command; the
    // address field, labels and spacer get an empty array.
    boolean match = item == userNameField
      || item == accountNameField
      || item == passwordField
      || item == savePasswordField;
    Command commands[];
    if (match) {
      commands = new Command[]{okCommand};
    } else {
      commands = new Command[0];
    }
    return commands;
  }

  public final void onItemChanged(Widget item) {

    // Checking the choice shows the notice at most once, and only when setting 7 is "1";
    // unchecking shows nothing. Setting alreadyPrompted here also stops submit from showing the
    // notice later.
    if (item == savePasswordField && !alreadyPrompted) {
      if (savePasswordField.isChecked(0)
        && "1".equals(AccountStore.getTypeSetting(mode, (short) 7))) {
        alreadyPrompted = true;
        ChoiceForm dialog = MainMenuController.showDialog(1114674, LocaleStrings.getString(LocaleStrings.SAVE_PASSWORD_NOTICE), this, null);
        AppRouter.controller.enterScreen(dialog);
      }
    }
  }

  public final boolean canClose() {
    return false;
  }
}
