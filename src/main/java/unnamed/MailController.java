/*
 * Routes a J2ME mail client's UI between numbered states (HOME 256 to PAGE_NAV 278) and acts on
 * event arrays whose slot 0 is a Short code such as 4096 for the list, 4097 to 4100 for compose
 * kinds, 4103 for sign-in and 4112 for home. handleEvent releases cached screens through
 * releaseScreens, then opens views through the MailboxController in core, AccountStore and
 * MainMenuController. The pair state/savedState drives back navigation: enterScreen and
 * openPageWithBack record the prior state unless already in a subscreen or page, and navigateTo,
 * navigateBack and dispatchAction rebuild a view from it. Startup runs initialize, which loads the
 * record store and posts the home event, and initSession, which creates core and the SMS worker;
 * most events block in waitForInit until initSession has run. Push summaries travel from showAlert
 * through processNotification and notifyAccount to notifyNewMail, which shows a dialog and the
 * unread overlay.
 */
package unnamed;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Acts as the application's router and dialog command handler; the constructor stores itself in
 * the static instance field and, when root, in AppRouter.controller, which the code calls as
 * controller throughout.
 */
public final class MailController extends AppRouter implements CommandHandler, Runnable {

    // Application routing states
    private static final int HOME = 256;
    private static final int SIGN_IN = 257;
    private static final int ACCOUNT_EDIT = 258;
    private static final int NEW_MESSAGE = 259;
    private static final int FORWARD = 260;
    private static final int REPLY = 261;
    private static final int REPLY_ALL = 262;
    /**
     * Code 263 has no state, and showNewMailNotice uses 270 without a named constant, so
     * dispatchAction ignores both.
     */
    private static final int MESSAGE_VIEW = 264;
    private static final int SUBSCREEN = 265;
    private static final int MESSAGE_LIST = 268;
    private static final int DRAFT = 272;
    private static final int TERMS = 273;
    private static final int SIGN_IN_AGAIN = 274;
    private static final int PASSCODE = 277;
    private static final int PAGE_NAV = 278;

    /**
     * Null until initSession runs; updateStatusText checks for null, and most other callers reach
     * core only after handleEvent has waited in waitForInit.
     */
    public MailboxController core;                     // Main UI logic core
    public int state = HOME;                    // Current routing state
    /**
     * Value -1 means nothing recorded; navigateBack then falls back to the current state.
     */
    public int savedState = -1;                 // Previous state for back-navigation

    /**
     * Cleared by releaseScreens for every action except 4111 and replaced on each enterScreen
     * call.
     */
    private ChoiceForm screen;                  // Screen shown in the SUBSCREEN state
    private ChoiceForm pageScreen;              // Screen shown in the PAGE_NAV state
    /**
     * Kept so a retry in handleEvent can rebuild the page through showPage; releaseScreens clears
     * it when leaving PAGE_NAV.
     */
    private String pageText;                  // Text of the page shown in the PAGE_NAV state
    /**
     * The item that updateStatusText writes progress text into; showPage replaces it with every
     * page it builds.
     */
    private FormItem currentItem;               // Text item of the page screen

    // Display state
    public boolean paused;
    public Displayable savedDisplayable;
    /**
     * Built by alertInactivity; handleCommand compares the form against it to tell the inactivity
     * OK apart from other subscreen commands.
     */
    public ChoiceForm infoScreen;               // New mail information screen

    /**
     * Created and connected in initSession; the thread started by destroyApplication polls it once
     * before ending.
     */
    private SmsListener worker = null;
    public Thread thread = null;                // Thread started by destroyApplication
    public boolean hasPendingConnection = false; // True if a push connection was registered at start
    /**
     * Set by the constructor; handleCommand calls instance.exit after opening a URL.
     */
    public static MailController instance;      // Singleton instance

    // Pending URL/navigation state
    private String pendingUrl;                  // URL to open
    private ChoiceForm urlScreen;               // Screen for URL confirmation

    private static final AlertType infoType = AlertType.INFO;
    /**
     * Remembered so a listener set later through setOverlayListener still hears that the overlay
     * is up.
     */
    private boolean overlayShown = false;

    private MessageComposer composer;           // Message form
    private ChoiceForm messageForm;
    private MainMenuController messageView;
    public ItemScreen listView;                 // Message list
    private ChoiceForm confirmScreen;           // New message confirmation dialog
    /**
     * Rebuilt by notifyNewMail for each account notice and cleared only by releaseScreens on
     * action 4112.
     */
    public FormItem overlayItem;                // Overlay item
    private StringCallback overlayListener;     // Listener for overlay actions
    private EditorForm accountForm;
    private RecordListScreen menu;              // Main menu reference

    // Commands for popups and dialogs
    private Command confirmCommand;
    private Command cancelCommand;

    /**
     * Bit index into setting 5 when the user accepts the terms shown for this type.
     */
    public int termsAccountType;                // Account type whose terms are shown
    /**
     * When true and resumeEditor is false, accepting the terms goes on to signIn instead of
     * editAccount.
     */
    public boolean signInOnAccept;
    public Command acceptCommand;               // Confirm/accept command
    public Command declineCommand;              // Cancel/decline command
    public ChoiceForm popupScreen;              // Popup/confirmation screen
    /**
     * True only when the terms flow came from pushScreen; accept and decline then return to
     * returnState through restoreListState.
     */
    private boolean resumeEditor = false;
    /**
     * Set by pushScreen before the terms dialog replaces the state, and restored by
     * restoreListState.
     */
    private int returnState;                    // State restored by restoreListState
    public Command replyCommand;
    /**
     * Holds the account id parsed from a push summary for an account with no stored record; the
     * reply command sends with it.
     */
    public String replyTo;
    /**
     * True when showNewMailNotice actually displayed its screen; handleCommand clears it on the
     * next subscreen command.
     */
    public boolean noticeShown;

    // Static first-start flag (splash)
    private static boolean firstRun = true;

    // Initialization guard
    private final Object lock = new Object();
    private boolean ready = false;

    /**
     * Registers the singleton references before anything else touches AppRouter, initializes
     * AccountStore with brand -1 and gives every one of the nine ChoiceForm font slots the same
     * font from StringUtil.
     */
    public MailController(Display display, MIDlet context, boolean root) {
        if (root) {
            AppRouter.controller = this;
        }
        this.display = display;
        instance = this;
        AppRouter.midlet = context;
        AccountStore.init();
        AccountStore.selectBrand(-1, true);
        Font font = StringUtil.getFont();
        ChoiceForm.setFonts(font, font, font, font, font, font, font, font, font);
    }

    // Clears cached screens and components.
    private int resetSession() {
        accountForm = null;
        messageView = null;

        if (messageForm != null) {
            messageForm.release();
            messageForm.dispose();
        }
        messageForm = null;

        listView = null;
        confirmScreen = null;
        screen = null;
        pageScreen = null;
        currentItem = null;
        pageText = null;

        setOverlayListener(null);

        composer = null;
        infoScreen = null;

        if (AppRouter.needsRefresh()) {
            AppRouter.controller.clearHistory();
        }

        ScreenManager.reset();
        System.gc();

        return 0;
    }

    /**
     * Exits, asking the user first unless skipped, the setting is on or the app is locked.
     */
    public final void exit(boolean silent, boolean force, boolean skipConfirm) {
        // The confirmation appears only when skipConfirm is false, setting 9 is not 1 and the app
        // is not locked; e.g. setting 9 equal to 1 exits at once through core.exit.
        // MainMenuController shows the prompt, which receives silent and force for the later exit.
        if (!skipConfirm && AccountStore.getSetting((short) 9) != 1 && !AppRouter.isLocked()) {
            MainMenuController prompt = new MainMenuController(this);
            prompt.showExitConfirm(MailSession.session, silent, force);
            return;
        }
        core.exit(silent, force);
    }

    // Sets the overlay listener and notifies if overlay is shown
    public final void setOverlayListener(StringCallback listener) {
        // Replays the add message to a newly set listener when the overlay is already up, so a
        // screen that registers after the overlay still draws it.
        overlayListener = listener;
        if (overlayShown && listener != null) {
            overlayListener.accept("NEWMAIL_ADD_OVERLAY");
        }
    }

    // Overlay management helper
    private void setOverlay(boolean b) {
        overlayShown = b;
        if (b) {
            ChoiceForm.showOverlay(overlayItem);
            if (overlayListener != null) {
                overlayListener.accept("NEWMAIL_ADD_OVERLAY");
                return;
            }
        } else {
            ChoiceForm.hideOverlay(overlayItem);
            if (overlayListener != null) {
                overlayListener.accept("NEWMAIL_REMOVE_OVERLAY");
            }
        }
    }

    /**
     * Handles event 4116, whose slots 1 to 5 carry a state Integer, a savedState Integer, the
     * subscreen, the pending event array and a Screen to show; slot 0 holds the code.
     */
    private void restoreState(Object[] args) {
        state = (Integer) args[1];
        savedState = (Integer) args[2];
        screen = (ChoiceForm) args[3];
        pendingArgs = (Object[]) args[4];
        ScreenManager.show((Screen) args[5]);
    }

    // Restore previous state when moving back from a subscreen
    public final void restorePreviousState() {
        // Only leaves SUBSCREEN; any other state, including PAGE_NAV, is kept.
        if (state == SUBSCREEN) {
            state = savedState;
        }
    }

    // Navigate to a ChoiceForm screen
    public final boolean enterScreen(ChoiceForm chooserScreen) {
        // savedState is kept when one subscreen opens over another, so back navigation skips them
        // all; e.g. MESSAGE_LIST, then subscreen A, then subscreen B leaves savedState at
        // MESSAGE_LIST. state becomes SUBSCREEN even when the screen was not displayed.
        if (state != SUBSCREEN && state != PAGE_NAV) {
            savedState = state;
        }
        screen = chooserScreen;
        boolean displayed = showCurrentScreen();
        state = SUBSCREEN;
        return displayed;
    }

    // Show the current screen unless the pending event has flag 0x4000
    private boolean showCurrentScreen() {
        // Pending events with bit 0x4000 in their code suppress the display and leave pendingArgs
        // intact. Compose codes 4097 to 4100 keep pendingArgs so that handleEvent's retry branch
        // can replay them into openComposer; e.g. a pending 4096 is cleared here while a pending
        // 4098 survives.
        boolean displayed = true;

        if (pendingArgs != null && (((Short) pendingArgs[0]).shortValue() & 0x4000) != 0) {
            displayed = false;
        }

        if (displayed) {
            if (pendingArgs != null && ((Short) pendingArgs[0]).shortValue() != 4097 && ((Short) pendingArgs[0]).shortValue() != 4098
                    && ((Short) pendingArgs[0]).shortValue() != 4099 && ((Short) pendingArgs[0]).shortValue() != 4100) {
                pendingArgs = null;
            }
            controller.enterScreen(screen);
            return true;
        }
        return false;
    }

    private void showDisplayable(Displayable displayable) {
        setDisplayable(displayable);
    }

    // Return current displayable
    private Displayable currentDisplayable() {
        return display.getCurrent();
    }

    /**
     * Shows a page without the back flag; layout is passed on as the index argument, which
     * openPageWithBack does not read.
     */
    public final void openPage(String text, int layout, boolean ensureScroll) {
        openPageWithBack(text, layout, false, ensureScroll);
    }

    // Navigate to a page view
    public final void openPageWithBack(String text, int index, boolean withBack, boolean ensureScroll) {
        if (state != SUBSCREEN && state != PAGE_NAV) {
            savedState = state;
        }
        pageText = text;
        showPage(ensureScroll);
        // showPage may return before creating an item, leaving currentItem null or from a previous
        // page.
        if (currentItem != null) {
            currentItem.withBack = withBack;
        }
        state = PAGE_NAV;
    }

    // Internal page display logic
    private void showPage(boolean ensureScroll) {
        boolean showProgress = true;
        boolean displayed = true;

        if (pendingArgs != null && (((Short) pendingArgs[0]).shortValue() & 0x4000) != 0) {
            displayed = false;
        }
        if (displayed) {
            // && binds tighter than ||, so this reuses the list view whenever state is MESSAGE_LIST
            // without ensureScroll, even if listView is null; only the PAGE_NAV branch checks
            // listView.
            if (!ensureScroll && state == MESSAGE_LIST || state == PAGE_NAV && savedState == MESSAGE_LIST && listView != null) {
                pageScreen = listView.showStatus(pageText);
                currentItem = listView.statusItem;
                return;
            }
            // Same precedence as above: in MESSAGE_VIEW without ensureScroll the messageView is used without a
            // null check.
            if (!ensureScroll && state == MESSAGE_VIEW || state == PAGE_NAV && savedState == MESSAGE_VIEW && messageView != null) {
                pageScreen = messageView.showMessage(pageText, messageForm);
                currentItem = messageView.messageItem;
                return;
            }

            // Neither view applies, so a fresh form is built with a spinner item or an alternative
            // image item above the text.
            pageScreen = new ChoiceForm(this);
            pageScreen.setClosable(true);
            pageScreen.initLayout();
            pageScreen.keepOpen = false;

            MailSession session;
            // While the session is busy, or the app is restricted outside ACCOUNT_EDIT, the spinner is
            // hidden and a different status item is inserted instead of the progress item.
            if ((session = MailSession.session) != null && session.busy || BaseScreen.isRestricted() && state != ACCOUNT_EDIT) {
                showProgress = false;
                pageScreen.hideSpinner();
                pageScreen.append(FormItem.createImage(pageScreen, 1115136, "", false));
            }
            if (showProgress) {
                pageScreen.append(FormItem.createImage(pageScreen, 1049344, "", true));
            }

            if (currentItem != null) {
                pageScreen.setFocus(currentItem);
            }
            // The new item holds pageText and becomes the target of later updateStatusText calls.
            currentItem = FormItem.createMessage(pageScreen, (short) 0, pageText);
            pageScreen.append(currentItem);
            controller.enterScreen(pageScreen);
        }
    }

    // Update saved state to current
    public final void updateCurrent() {
        // Pins the current state as the back target, so navigateBack from the next screen returns
        // here.
        savedState = state;
    }

    // Mark a return state for back navigation
    public final void markReturnState() {
        savedState = state;
    }

    // Navigate based on screen code or current/saved states
    public final void navigateTo(short view) {
        // -1 asks for the current logical view: from a subscreen or page it is savedState,
        // otherwise state; e.g. PAGE_NAV with savedState MESSAGE_LIST re-dispatches MESSAGE_LIST.
        if (view == -1) {
            view = (state == SUBSCREEN || state == PAGE_NAV) ? (short) savedState : (short) state;
        }
        dispatchAction(view, MailSession.session);
    }

    // Navigate back to previously saved state
    public final void navigateBack(Object token) {
        // The token is cast to MailSession and reaches dispatchAction, where only MESSAGE_LIST
        // reads it.
        dispatchAction(savedState == -1 ? state : savedState, (MailSession) token);
    }

    /**
     * Rebuilds the view for a state from cached objects. All compose states go to resumeComposer,
     * which derives the exact state from the composer's sendType, and MESSAGE_LIST needs a session
     * with a listener, falling back to home otherwise.
     */
    private void dispatchAction(int action, MailSession session) {
        switch (action) {
            case HOME:
                showHome();
                return;
            case SIGN_IN:
                showSignIn();
                return;
            case ACCOUNT_EDIT:
                showAccountEdit();
                return;
            case NEW_MESSAGE:
            case FORWARD:
            case REPLY:
            case REPLY_ALL:
            case DRAFT:
                resumeComposer((String[]) null, false);
                return;
            case MESSAGE_VIEW:
                resumeMessageView();
                return;
            case MESSAGE_LIST:
                if (session != null && session.listener != null) {
                    controller.handleEvent(AppRouter.listEvent(LocaleStrings.getString(212)));
                    return;
                }
                showHome();
                return;
            case TERMS:
                resumeTerms();
                return;
            case SIGN_IN_AGAIN:
                showSignInAgain();
                // Other codes, including SUBSCREEN, PASSCODE and PAGE_NAV, do nothing here.
                break;
            default:
                break;
        }
    }

    public final void setDisplayable(Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * core.reset and resetSession run before state changes, so every cached view is gone when the
     * home list is built. The first call creates the RecordListScreen; later calls refresh the
     * existing one.
     */
    private void showHome() {
        if (core != null) {
            core.reset();
        }
        resetSession();
        state = HOME;
        if (menu == null) {
            menu = new RecordListScreen(null, this);
            return;
        }
        menu.refresh();
    }

    // Handle a new mail notification for an account
    private void notifyNewMail(MailSession session, int accountIndex, int messageCount, String noticeText, String countText,
            boolean force, boolean alert) {
        boolean displayed = false;
        // Field 3 of the account record holds the local index passed to selectBrand; it must
        // parse as an integer or this throws.
        int localIndex = Integer.parseInt(AccountStore.getField(accountIndex, 3));

        if (force) {
            if (messageCount > 1) {
                state = HOME;
                Object[] event = AppRouter.homeEvent();
                AccountStore.selectBrand(-1, false);
                displayed = enterScreen(MainMenuController.showPlainDialog(1114672, noticeText, this, event));
            } else {
                AccountStore.select(accountIndex);
                AccountStore.selectBrand(localIndex, false);
                displayed = openAlertScreen(null, noticeText, force);
            }
        } else {
            switch (state) {
                case HOME:
                    // Refreshes the home list only when AccountStore reports that menu belongs to
                    // it.
                    if (AccountStore.isOwner(menu)) {
                        menu.requestRefresh();
                        showHome();
                    }
                    break;
                case SIGN_IN:
                case ACCOUNT_EDIT:
                case NEW_MESSAGE:
                case FORWARD:
                case REPLY:
                case REPLY_ALL:
                case DRAFT:
                case SIGN_IN_AGAIN:
                case PAGE_NAV:
                    break;
                case SUBSCREEN:
                    if (session != null && screen == confirmScreen) {
                        AccountStore.select(accountIndex);
                        AccountStore.selectBrand(localIndex, false);
                        displayed = openAlertScreen(session, noticeText, force);
                    }
                    break;
                default:
                    if (session != null) {
                        displayed = openAlertScreen(session, noticeText, force);
                    }
                    break;
            }
        }
        // The Alert is only used to play the INFO sound; it is never put on the display.
        if (alert) {
            Alert alertObj = new Alert(null);
            alertObj.setType(infoType);
            alertObj.getType().playSound(display);
        }
        // Update overlay (unread message count icon)
        if (countText != null && session != null && MailSession.session.accountId.compareTo(session.accountId) == 0 && state > ACCOUNT_EDIT
                && (state != SUBSCREEN || savedState > ACCOUNT_EDIT)) {
            setOverlay(false);
            overlayItem = FormItem.createIcon(null, AccountStore.getOverlayIcon(localIndex), "", 1, 2, true);
            if (!displayed) {
                setOverlay(true);
                controller.enterScreen(ScreenManager.getCurrent());
            }
        }
    }

    // Open account selection for given session
    public final void chooseNotifications(Object token) {
        // Field 19 of the current account holds its scope; the value "all" preselects the all
        // option in the notification choice.
        boolean all = false;
        if (AccountStore.getField(AccountStore.currentIndex(), 19).compareTo("all") == 0) {
            all = true;
        }
        MainMenuController prompt = new MainMenuController(this);
        prompt.showNotificationChoice(token, all);
    }

    // Open the new message dialog
    private boolean openAlertScreen(MailSession session, String text, boolean force) {
        // New Command objects on each call make handleCommand's identity checks match only the
        // latest dialog. With force, state becomes HOME first, so enterScreen records HOME as
        // savedState. The session is stored in data: confirm with null data goes home and with a
        // session goes back, cancel with null signs in and with a session opens the folder.
        confirmCommand = new Command(LocaleStrings.getString(185), 1, 1);
        cancelCommand = new Command(LocaleStrings.getString(187), 1, 1);
        confirmScreen = MainMenuController.confirm(text, cancelCommand, confirmCommand, this, 1049600, false, true, false);
        if (force) {
            state = HOME;
        }
        confirmScreen.initLayout();
        confirmScreen.data = session;
        return enterScreen(confirmScreen);
    }

    /**
     * Builds the sign-in editor from the current record; field 0 must parse as the account type id
     * or this throws. Fields 5, 8 and 17 and the "1" flag in field 7 fill the form, and field 19
     * equal to "all" sets the scope flag.
     */
    private void showSignInAgain() {
        state = SIGN_IN_AGAIN;
        int current;
        String[] acct;
        int accountId = Integer.parseInt((acct = AccountStore.getRecord(current = AccountStore.currentIndex()))[0]);
        boolean all = "all".equals(acct[19]);
        accountForm = new EditorForm(Integer.parseInt(acct[0]), AccountStore.getAccountIcon(acct, ScreenManager.getCanvas()), acct[5],
                AccountStore.getPassword(acct), acct[8], acct[17], acct[7].equals("1"), true, false, false, current, null, null, this,
                !AccountStore.isEnabled(accountId), all);
        accountForm.restore();
    }

    /**
     * Blocks a handleEvent caller until initSession sets ready; an interrupt ends the wait
     * silently.
     */
    public final void waitForInit() {
        synchronized (lock) {
            if (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    // Check the current account login and open the editor when needed
    private boolean signIn(boolean gc, boolean openEditor, boolean skipLogin) {
        int localIndex;
        String[] acct;
        if ((acct = AccountStore.getRecord(localIndex = AccountStore.currentIndex())) == null) {
            return false;
        }

        int accountId = Integer.parseInt(acct[0]);
        boolean allRecipients = "1".equals(AccountStore.getTypeSetting(accountId, (short) 7));
        boolean verified = AccountStore.isVerified(localIndex);
        boolean replyEnabled = acct[7].equals("1");
        boolean emptyPassword = StringUtil.isEmpty(AccountStore.getPassword(acct));
        boolean needsEdit = (AccountStore.getFieldInt(acct[14], 0) & 2) != 0;

        if (!skipLogin && (replyEnabled && allRecipients && !emptyPassword || replyEnabled && !allRecipients && verified)) {
            if (needsEdit) {
                // Field 1 is emptied before the passcode event, whose next and fallback slots hold
                // the pending event and a snapshot of the current view.
                AccountStore.setField(localIndex, 1, "", true);
                controller.handleEvent(AppRouter.passcodeEvent(pendingArgs, AppRouter.snapshotEvent()));
                if (gc) {
                    System.gc();
                }
                return true;
            }
            core.connectAccount(localIndex, AccountStore.getPassword(acct), LocaleStrings.getString(LocaleStrings.CONNECTING), false, false, null);
            return true;
        }
        // Opening the editor again while already in SIGN_IN is skipped, so accountForm isn't rebuilt
        // under a running list.
        if (state != SIGN_IN && openEditor) {
            boolean all = "all".equals(acct[19]);
            accountForm = new EditorForm(accountId, AccountStore.getAccountIcon(acct, ScreenManager.getCanvas()), acct[5],
                    AccountStore.getPassword(acct), acct[8], acct[17], acct[7].equals("1"), true, false, false, localIndex, null, null,
                    this, !AccountStore.isEnabled(accountId), all);
            state = SIGN_IN;
            accountForm.restore();
            if (gc) {
                System.gc();
            }
            return true;
        }
        if (gc) {
            System.gc();
        }
        return false;
    }

    /**
     * The passcode form is a subscreen, so state briefly holds PASSCODE and enterScreen stores it
     * in savedState before switching to SUBSCREEN.
     */
    private void showPasscode(MailSession session, Object[] emailSender, Object[] emailDetails) {
        state = PASSCODE;
        int current = AccountStore.currentIndex();
        MainMenuController selector = new MainMenuController(this);
        enterScreen(selector.createCodeEntryForm(selector, current, session, null, emailSender, emailDetails));
    }

    /**
     * A cached editor is restored as is; otherwise signIn runs with skipLogin true, so it only
     * builds the editor.
     */
    private void showSignIn() {
        if (accountForm != null) {
            state = SIGN_IN;
            accountForm.restore();
            return;
        }
        signIn(true, true, true);
    }

    // Open the message list editor for the current account or for the given account type
    public final void editAccount(int accountType, Object token) {
        releaseScreens(state, 4113, true);
        // A call without token enters ACCOUNT_EDIT; with a token the current state is kept.
        if (token == null) {
            state = ACCOUNT_EDIT;
        }
        int current;
        String[] acct;
        if ((acct = AccountStore.getRecord(current = AccountStore.currentIndex())) != null) {
            int accountId = Integer.parseInt(acct[0]);
            boolean all = "all".equals(acct[19]);
            AccountStore.selectBrand(Integer.parseInt(acct[3]), false);
            accountForm = new EditorForm(Integer.parseInt(acct[0]), AccountStore.getAccountIcon(acct, ScreenManager.getCanvas()), acct[4],
                    acct[5], AccountStore.getPassword(acct), acct[8], acct[17], acct[9], acct[7].equals("1"), false, false, true,
                    current, token, null, this, !AccountStore.isEnabled(accountId), all);
            accountForm.restore();
            return;
        }
        core.keepAccount(false);
        boolean unknownAccount = false;
        boolean all = "all".equals(AccountStore.getScope());
        if (accountType > -1) {
            unknownAccount = !AccountStore.isEnabled(accountType);
        }
        accountForm = new EditorForm(accountType, AccountStore.getTypeIcon((short) accountType, ScreenManager.getCanvas()), "", "", "",
                AccountStore.getDefaultAddress(accountType), true, false, false, true, -1, token, null, this, unknownAccount, all);
        accountForm.restore();
    }

    private void showAccountEdit() {
        if (accountForm != null) {
            state = ACCOUNT_EDIT;
            accountForm.restore();
            return;
        }
        editAccount(-1, null);
    }

    /**
     * Does nothing without a composer. The kind-to-state mapping mirrors openComposer's action
     * types, so a resumed composer returns to the state that opened it. Addresses from a picker
     * are inserted first, and the form is shown again only when insertAddresses returns true.
     */
    public final void resumeComposer(String[] ids, boolean all) {
        if (composer != null) {
            short kind;
            // Composer kind maps to state: 1 reply, 2 reply all, 3 forward, 4 to 7 draft,
            // anything else new message.
            if ((kind = composer.sendType) == 1) {
                state = REPLY;
            } else if (kind == 2) {
                state = REPLY_ALL;
            } else if (kind == 3) {
                state = FORWARD;
            } else if (kind != 4 && kind != 5 && kind != 6 && kind != 7) {
                state = NEW_MESSAGE;
            } else {
                state = DRAFT;
            }
            if (composer.insertAddresses(ids, all)) {
                composer.setPendingAction((short) 0);
                composer.showForm();
            }
        }
    }

    /**
     * Shows the drafts mailbox of the session as a new list (update false).
     */
    private void notifyStatus(Object token) {
        showArticle(token, false);
    }

    // Show the mailbox of a session in the list view
    public final void showArticle(Object token, boolean update) {
        Mailbox mailbox;
        if ((mailbox = ((MailSession) token).draftsMailbox) != null) {
            if (update) {
                if (state == MESSAGE_LIST && listView != null) {
                    listView.setMailbox(mailbox);
                    return;
                }
            } else {
                state = MESSAGE_LIST;
                if (listView != null) {
                    listView.clear();
                }
                listView = new ItemScreen(token, this);
                listView.bind(mailbox);
                listView.show();
            }
        }
    }

    /**
     * Static and synchronized on the class, not on the router instance that guards handleEvent. A
     * busy listener releases the drafts mailbox and true is returned; otherwise the listener
     * restores it and a list event follows.
     */
    public static synchronized boolean markRead(Object token) {
        Listener listener;
        if ((listener = ((MailSession) token).listener) != null && listener.busy) {
            listener.release(((MailSession) token).draftsMailbox);
            return true;
        }
        Mailbox mailbox;
        if ((mailbox = ((MailSession) token).draftsMailbox) != null && listener != null) {
            listener.restore(mailbox);
            controller.handleEvent(AppRouter.listEvent(null));
        }
        return false;
    }

    // Open the attachment / message form for the given state
    private void openComposer(Object[] eventData, Object owner, int type) {
        // Only types NEW_MESSAGE to REPLY_ALL and DRAFT open a form; MESSAGE_VIEW (264) falls
        // outside that range.
        if ((type < NEW_MESSAGE || type > REPLY_ALL) && type != DRAFT) {
            return;
        }

        int actionType = 0;
        if (type == REPLY) {
            actionType = 1;
        } else if (type == REPLY_ALL) {
            actionType = 2;
        } else if (type == FORWARD) {
            actionType = 3;
        } else if (type == DRAFT) {
            actionType = 4;
        }
        MailSession session;
        Mailbox mailbox;
        if ((session = MailSession.session) == null || (mailbox = session.listener.current()) == null) {
            return;
        }
        MessageList messages = mailbox.messages;
        if (messages == null) {
            return;
        }

        // Read before state changes, so a missing selection still reaches the composer as whatever
        // idAt returns.
        String currentId = messages.idAt(messages.selected);
        state = type;
        boolean enabled = false;

        String accountId = AccountStore.getField(AccountStore.currentIndex(), 0);
        if (!StringUtil.isEmpty(accountId)) {
            int i = Integer.parseInt(accountId);
            enabled = AccountStore.isEnabled(i);
        }

        // Slot 4 true marks a replay: the flag is cleared and the existing composer is shown
        // again, which needs composer non-null.
        if ((Boolean) eventData[4]) {
            eventData[4] = new Boolean(false);
        } else {
            // Forward receives string 125 and reply or reply-all receives string 135 as the
            // warning text; new messages and drafts get an empty one. An existing composer is
            // reset and collected before the new one is built.
            String warningTitle = LocaleStrings.getString(125);
            String warningDesc = LocaleStrings.getString(135);
            if (composer != null) {
                composer.reset();
                composer = null;
                System.gc();
            }
            composer = new MessageComposer(eventData, mailbox, type != NEW_MESSAGE ? currentId : null, (short) actionType,
                    type != REPLY && type != REPLY_ALL ? type == FORWARD ? warningTitle : "" : warningDesc, owner, this, enabled);
        }
        composer.showForm();
    }

    /**
     * An empty notice falls back to string 212.
     */
    public final void showNotice(Object token, String notice) {
        openMessageList(((MailSession) token).listener, token, StringUtil.isEmpty(notice) ? LocaleStrings.getString(212) : notice);
        // A list shown without a fetch carries the notice as its status line.
        if (state == MESSAGE_LIST && listView != null && !StringUtil.isEmpty(notice)) {
            listView.showStatus(notice);
        }
    }

    // Open the current message of a listener
    private void openMessageList(Listener listener, Object token, String notice) {
        if (listener == null) {
            return;
        }

        Mailbox mailbox;
        if ((mailbox = listener.current()) == null) {
            return;
        }

        // A mailbox of type -23 that is not opened shows the drafts mailbox of the session
        // instead.
        if (!mailbox.opened && mailbox.type == -23) {
            showArticle(token, false);
            return;
        }
        MessageList messages;
        if ((messages = mailbox.messages) == null) {
            return;
        }

        // state changes before the availability check, so an unavailable mailbox also leaves the
        // router in MESSAGE_LIST.
        state = MESSAGE_LIST;
        // An unavailable mailbox shows an info message on the listView, made when there is none.
        if (!mailbox.available) {
            if (listView == null) {
                listView = new ItemScreen(token, this);
            }
            // The name shown is the listener's name at its current index, formatted into string
            // 55.
            String accountKey = listener.names()[(short) listener.index()];
            listView.showMessage(ChoiceForm.OK_COMMAND, ItemScreen.infoIcon, LocaleStrings.getStringWithArgs(55, new String[] {
                accountKey
            }), (short) -1, true);
            listView.mode = 1;
            listView.show();
            return;
        }
        releaseScreens(state, MESSAGE_LIST, false);
        if (listView != null) {
            listView.clear();
        }
        listView = new ItemScreen(token, this);
        listView.load(mailbox);

        // Loaded lists, or lists that need no load, bind at once and skip the fetch below.
        if (messages.loaded || !messages.needsLoad()) {
            bind(mailbox, token);
            return;
        }
        messages.prepare();

        String anchorName = "";
        String anchorKey = "";
        // Mode 201 anchors the range at the last id of the root group, and mode 202 at the first
        // id of the current group with reverse set; e.g. a root group of count 5 in mode 201 gives
        // rangeStart idAt(4). In other modes found stays false and the stored range is used.
        boolean searchUrl = messages.mode == 201;
        boolean multipleQuestions = messages.mode == 202;
        MessageGroup currentInfo = searchUrl ? messages.root : multipleQuestions || messages.current != null ? messages.current : messages.root;
        boolean found = searchUrl || multipleQuestions;

        if (found && currentInfo != null) {
            messages.rangeStart = anchorName = searchUrl ? currentInfo.idAt(currentInfo.count - 1) : currentInfo.idAt(0);
            messages.rangeEnd = anchorKey = currentInfo.keyOf(anchorName);
            messages.reverse = multipleQuestions;
            messages.setPosition(0);
        }
        if (currentInfo == null && messages.mode != 203) {
            mailbox.setMessages(messages);
        }
        // Clearing field 11 to "0" is what lets handleEvent hide the unread overlay on later
        // events.
        if (listener.index() == 0 && !found) {
            AccountStore.setField(AccountStore.currentIndex(), 11, "0", true);
        }
        // Modes other than 201 and 202 fetch in the direction opposite to reverse using the stored
        // range. In modes 201 and 202 found is always true, so the first argument is true for 201
        // and false for 202.
        if (messages.mode != 202 && messages.mode != 201) {
            core.showFolder(!messages.reverse, 0, mailbox, mailbox.folderName, messages.rangeStart, messages.rangeEnd, notice);
            return;
        }
        core.showFolder(found ? searchUrl : true, 0, mailbox, mailbox.folderName, anchorName, anchorKey, notice);
    }

    /**
     * Reuses the list view created by openMessageList, making one only if none exists.
     */
    private void bind(Mailbox mailbox, Object token) {
        if (listView == null) {
            listView = new ItemScreen(token, this);
        }
        listView.bind(mailbox);
        listView.show();
    }

    // Open the selected message, paging forward (1) or backward (-1) when already loaded
    private void openDetail(short direction, Object token) {
        MailSession session = MailSession.session;
        Listener listener = null;
        if (session != null) {
            listener = session.listener;
        }
        if (listener == null) {
            return;
        }

        Mailbox mailbox;
        if ((mailbox = listener.current()) == null) {
            return;
        }

        MessageList messages;
        if ((messages = mailbox.messages) == null) {
            return;
        }

        if (!messages.loaded) {
            controller.handleEvent(AppRouter.listEvent(null));
            return;
        }

        String anchor = messages.idAt(messages.selected);
        PageInfo currentInfo = messages.pageOf(anchor);

        boolean skipUi = false;

        if (currentInfo == null) {
            if (!core.fetchMessage(0, 1024, mailbox, mailbox.folderName, anchor, messages.keyOf(anchor), null, true)) {
                skipUi = true;
            } else {
                currentInfo = messages.pageOf(anchor);
            }
        } else if (direction == 1) {
            currentInfo.direction = 1;
            core.fetchMessage(currentInfo.offsets[currentInfo.shown - 1 + currentInfo.start + 1], 1024, mailbox, mailbox.folderName,
                    anchor, messages.keyOf(anchor), null, false);
            skipUi = true;
        } else if (direction == -1) {
            int total = currentInfo.offsets.length;
            currentInfo.direction = -1;
            core.fetchMessage(total > 2 ? currentInfo.offsets[currentInfo.start - 1] : 0, 1024, mailbox, mailbox.folderName, anchor,
                    messages.keyOf(anchor), null, false);
            skipUi = true;
        }

        // Flag 0 marks the message read on the server unless the UI is skipped; flag 2 is moved to
        // 3 locally, which toggleFlag later reverses.
        boolean markAsRead = messages.flags[messages.indexOf(anchor)] == 0;
        if (markAsRead && !skipUi) {
            core.setMailboxFlag(mailbox, anchor, true);
        }
        if (messages.flags[messages.indexOf(anchor)] == 2) {
            messages.flags[messages.indexOf(anchor)] = 3;
        }
        state = MESSAGE_VIEW;
        String text = messages.subjectOf(anchor);
        String date = AccountStore.getSenderName(messages.dateOf(anchor));

        boolean sameAnchor;
        if (sameAnchor = messageForm != null && messageView != null) {
            sameAnchor = messageView.key.equals(anchor);
        }
        // The old messageView and screen are dropped and memory collected before building a new view,
        // so two views are never held at once; the scroll position is carried over.
        if (!sameAnchor || messageView.hasFocusItem() || !messageView.built) {
            short position = messageView != null ? messageView.recipientMode : (short) 0;
            messageView = null;
            messageForm = null;
            ScreenManager.clear();
            System.gc();
            messageView = new MainMenuController(this);
            messageView.recipientMode = position;
            messageForm = messageView.showRecord(anchor, text, date, token, skipUi, messages);
            System.gc();
        }
        // A fetch in progress shows string 214 and a mark-read shows the loading text; both
        // replace the detail form for now.
        if (skipUi) {
            openPage(LocaleStrings.getString(214), -1, false);
            return;
        }
        if (markAsRead) {
            openPage(LocaleStrings.getString(LocaleStrings.LOADING), -1, false);
            return;
        }
        if (sameAnchor && messageView.built) {
            controller.enterScreen(messageForm);
            return;
        }
        // The last-page test compares the last shown index with total - 1; e.g. start 2, shown 3,
        // total 5 gives 4 == 4, so the form is built as the last page. The account type of the
        // current record, or 0 when empty, goes to the form builder.
        int endOffset = currentInfo.endOffset;
        int selectedIdx = AccountStore.currentIndex();
        int defAccountId = 0;
        String defAccountIdStr;
        if (!StringUtil.isEmpty(defAccountIdStr = AccountStore.getField(selectedIdx, 0))) {
            defAccountId = Integer.parseInt(defAccountIdStr);
        }
        messageForm = messageView.buildDetailForm(currentInfo.start == 0, currentInfo.direction, currentInfo.pageChunks,
                currentInfo.shown - 1 + currentInfo.start == currentInfo.total - 1, endOffset, defAccountId, mailbox.type, messageForm);
        controller.enterScreen(messageForm);
    }

    // Resume the message view
    private void resumeMessageView() {
        if (messageForm != null && messageView != null) {
            state = MESSAGE_VIEW;
            if (messageView.hasFocusItem()) {
                controller.handleEvent(AppRouter.listEvent(""));
                return;
            }
            controller.enterScreen(messageForm);
        }
    }

    /**
     * Stores a draft through core; drafts show string 5, other sends string 2, and prepareOnly
     * skips the page. includeCurrent links the draft to the selected message id, otherwise an
     * empty id is passed.
     */
    public final void sendWithAttachments(String[] recipients, String subject, String body, String[] cc, String[] bcc, Object token,
            boolean includeCurrent, int priority, String[] attachNames, String[] attachTypes, String[] attachData, boolean prepareOnly) {
        Mailbox mailbox = ((MailSession) token).draftsMailbox;
        String screenMessage = LocaleStrings.getString(2);
        if (state == DRAFT) {
            screenMessage = LocaleStrings.getString(5);
        }
        if (mailbox == null) {
            return;
        }
        MessageList messages;
        if ((messages = mailbox.messages) != null) {
            if (!prepareOnly) {
                openPage(screenMessage, -1, false);
            }
            core.saveDraft(includeCurrent ? messages.idAt(messages.selected) : "", recipients, subject, body, cc, bcc, priority,
                    attachNames, attachTypes, attachData, prepareOnly);
        }
    }

    /**
     * Passes false for core's fifth argument, which saveAccount sets to true when it calls the
     * same method.
     */
    public final void sendWithOptions(String from, String to, String body, int action, boolean deleteOnSend, String priority, String attach) {
        core.sendNextQueued(from, to, body, action, false, deleteOnSend, priority, attach);
    }

    /**
     * Shows string 220 when enabling and 219 when disabling before core changes the setting.
     */
    public final void setNotifications(boolean enableFlag) {
        openPage(LocaleStrings.getString(enableFlag ? 220 : 219), -1, false);
        core.setNotifications(enableFlag);
    }

    // Append the account's own address to the given array
    private static String[] appendOwnAddress(String[] currentRecipients) {
        int length;
        String[] updated = new String[length = currentRecipients == null ? 1 : currentRecipients.length + 1];
        if (length > 1) {
            System.arraycopy(currentRecipients, 0, updated, 0, currentRecipients.length);
        }
        updated[updated.length - 1] = AccountStore.getField(AccountStore.currentIndex(), 20).trim();
        return updated;
    }

    /**
     * Each send shows string 217 and sets the draft id on core before sending; sendCopy adds the
     * account's own address to bcc.
     */
    public final void sendQuick(String[] recipients, String subject, String body, String[] cc, String[] bcc, String draftId,
            boolean sendCopy) {
        openPage(LocaleStrings.getString(217), -1, false);
        core.setDraftId(draftId);
        core.sendNewMessage(recipients, subject, body, cc, sendCopy ? appendOwnAddress(bcc) : bcc);
    }

    // Send a forwarded message
    public final void sendForward(String[] recipients, String[] cc, String[] bcc, String subject, String body, String folderId,
            String messageId, String[] attachmentIds, String[] attachmentNames, String draftId, String fileId, boolean sendCopy) {
        openPage(LocaleStrings.getString(217), -1, false);
        core.setDraftId(draftId);
        core.sendForward(recipients, cc, sendCopy ? appendOwnAddress(bcc) : bcc, subject, body, folderId, messageId, attachmentIds, attachmentNames);
    }

    // Send a reply
    public final void sendReply(String[] recipients, String[] cc, String[] bcc, String subject, String body, String folderId,
            String messageId, String draftId, String fileId, boolean sendCopy) {
        openPage(LocaleStrings.getString(217), -1, false);
        core.setDraftId(draftId);
        core.sendReply(recipients, cc, sendCopy ? appendOwnAddress(bcc) : bcc, subject, body, folderId, messageId);
    }

    // Send reply-all
    public final void sendReplyAll(String[] recipients, String[] cc, String[] bcc, String subject, String body, String folderId,
            String messageId, String draftId, String fileId, boolean sendCopy) {
        openPage(LocaleStrings.getString(217), -1, false);
        core.setDraftId(draftId);
        core.sendReplyAll(recipients, cc, sendCopy ? appendOwnAddress(bcc) : bcc, subject, body, folderId, messageId);
    }

    // Delete the selected messages, or only the current one
    public final void deleteMessages(boolean currentOnly, boolean ensureScroll) {
        MailSession session;
        Mailbox mailbox;
        MessageList messages;
        if ((session = MailSession.session) != null && (mailbox = session.listener.current()) != null
                && (messages = mailbox.messages) != null) {
            int k = messages.selected;
            String[] ids = messages.selectedIds();
            String[] refs;
            if (!currentOnly && ids != null) {
                refs = messages.selectedRefs();
            } else {
                ids = new String[] { messages.idAt(k) };
                refs = new String[] { messages.refAt(k) };
            }
            openPage(LocaleStrings.getString(213), -1, ensureScroll);
            core.deleteMessages(mailbox, ids, mailbox.folderName, refs, messages);
            if (overlayItem != null) {
                setOverlay(false);
            }
        }
    }

    /**
     * A non-empty url replaces the selection; with no selection the selected message id is used.
     * String 207 is shown for several ids and 206 for one, then the session gets request 1 with
     * the ids.
     */
    public final void openReply(Object token, String url) {
        Mailbox mailbox;
        if ((mailbox = ((MailSession) token).draftsMailbox) == null) {
            return;
        }

        MessageList messages;
        if ((messages = mailbox.messages) != null) {
            String[] headers = messages.selectedIds();
            if (!StringUtil.isEmpty(url)) {
                headers = new String[] { url };
            } else if (headers == null) {
                headers = new String[] { messages.ids[messages.selected] };
            }
            if (headers != null && headers.length > 0) {
                openPage(LocaleStrings.getString(headers.length > 1 ? 207 : 206), -1, false);
                ((MailSession) token).submitRequest(1, headers);
            }
        }
    }

    // Toggle the flag of the current message
    public final void toggleFlag(Object token) {
        MailSession session;
        Mailbox mailbox;
        MessageList messages;
        if ((session = MailSession.session) != null && (mailbox = session.listener.current()) != null
                && (messages = mailbox.messages) != null) {
            String anchor = messages.idAt(messages.selected);
            if (messages.flags[messages.indexOf(anchor)] == 3) {
                messages.flags[messages.indexOf(anchor)] = 2;
                showNotice(session, LocaleStrings.getString(LocaleStrings.UPDATING));
                return;
            }
            markFlagged(mailbox, anchor, true);
        }
    }

    /**
     * unread true makes core set the mailbox flag to false.
     */
    private void markFlagged(Mailbox mailbox, String messageId, boolean unread) {
        openPage(LocaleStrings.getString(LocaleStrings.UPDATING), -1, false);
        core.setMailboxFlag(mailbox, messageId, !unread);
    }

    // Create or update an account record
    public final void saveAccount(int accountIndex, String displayName, String address, String userName, String domain, String password,
            boolean savePassword, Object owner, int accountType, boolean notify, boolean append) {
        boolean loginChanged = false;
        core.keepAccount(false);
        if (accountIndex == -1) {
            accountIndex = AccountStore.currentIndex();
        }
        String[] record = AccountStore.getRecord(accountIndex);
        boolean createNew = false;
        boolean reconnect = true;
        boolean renamed = false;
        String oldUserName = "";
        if (record == null) {
            record = new String[28];
            createNew = true;
        } else {
            "1".equals(record[18]);
        }
        String[] accountSettings = AccountStore.getTypeSettings(accountType);
        boolean storePassword = "1".equals(accountSettings[7]);
        // A duplicate user name for the same type and domain shows string 81 and stops before any
        // write.
        if (AccountStore.isDuplicate(userName, accountType, accountIndex, domain)) {
            core.showError(LocaleStrings.getString(81), false);
            return;
        }
        if (createNew) {
            int atIndex;
            if ((atIndex = userName.indexOf("@")) != -1 && atIndex < userName.length()) {
                userName = userName.substring(0, atIndex);
            }

            String scope = AccountStore.getScope();
            record[4] = StringUtil.isEmpty(displayName) ? userName : displayName;
            record[7] = savePassword ? "1" : "0";
            record[5] = userName;
            record[12] = "";
            record[20] = "";
            record[21] = "0";
            record[22] = "0";
            record[23] = "0";
            record[24] = "0";
            record[25] = accountSettings[14];
            record[26] = LocaleStrings.getString(LocaleStrings.NEW_ACCOUNT_SIGNATURE);
            record[19] = scope;

            if (StringUtil.isEmpty(address)) {
                record[9] = buildAddress(userName, domain, accountType);
            } else {
                record[9] = address;
            }

            record[8] = "";
            // Fields 1, 2, 3 and 25 come from type settings 0, 1, 2 and 14, field 0 holds the type
            // id and field 14 starts as "1".
            record[3] = accountSettings[2];
            record[1] = accountSettings[0];
            record[2] = accountSettings[1];
            record[0] = Integer.toString(accountType);
            record[17] = domain == null ? "" : domain;
            record[14] = String.valueOf(1);
            // The password is stored only when the user asked to save it and type setting 7 is
            // "1"; otherwise an empty value is stored.
            AccountStore.setRecordValues(record, savePassword & storePassword ? password : "");
            // Without append the account is created one index lower, then kept, selected at
            // accountIndex and saved.
            core.createAccount(record, append ? accountIndex : accountIndex - 1);
            if (!append) {
                core.keepAccount(true);
                AccountStore.select(accountIndex);
                AccountStore.save();
            }
        } else {
            if (domain == null) {
                domain = "";
            }
            // Compares user name plus domain as one string; e.g. "bob" + "@x.org" against the
            // stored fields 5 and 17.
            loginChanged = !new StringBuffer().append(userName).append(domain).toString()
                    .equals(new StringBuffer().append(record[5]).append(record[17]).toString());
            boolean passwordChanged = !password.equals(AccountStore.getPassword(record));
            "all".equals(record[19]);
            if (loginChanged) {
                oldUserName = record[5];
            }
            if (loginChanged) {
                // Marks 0 and 1 record a login and a password change; mark 2 is set only when
                // neither is flagged.
                AccountStore.markRecord(accountIndex, 0, true);
            }
            if (passwordChanged || !savePassword) {
                AccountStore.markRecord(accountIndex, 1, true);
            }
            if (!AccountStore.isFlagSet(accountIndex, 0) && !AccountStore.isFlagSet(accountIndex, 1)) {
                AccountStore.markRecord(accountIndex, 2, true);
            }
            // When both name and address are given, an empty address is rebuilt and an empty
            // display name falls back to the address, and the account is saved without
            // reconnecting. Otherwise an account still carrying its default name is renamed to the
            // user name, and types 0 and 4 keep their empty address.
            if (displayName != null && address != null) {
                if (StringUtil.isEmpty(address)) {
                    address = buildAddress(userName, domain, Integer.parseInt(record[0]));
                }
                if (StringUtil.isEmpty(displayName)) {
                    displayName = address;
                }
                AccountStore.setField(accountIndex, 4, displayName, false);
                AccountStore.setField(accountIndex, 9, address, false);
                reconnect = false;
            } else if (renamed = AccountStore.isDefaultName(accountIndex)) {
                displayName = userName;
                AccountStore.setField(accountIndex, 4, displayName, false);
                if (StringUtil.isEmpty(address) && accountType != 0 && accountType != 4) {
                    address = buildAddress(userName, domain, accountType);
                    AccountStore.setField(accountIndex, 9, address, false);
                }
            }
            AccountStore.setField(accountIndex, 6, savePassword & storePassword ? password : "", false);
            AccountStore.setField(accountIndex, 7, savePassword ? "1" : "0", false);
            AccountStore.setField(accountIndex, 5, userName, false);
            AccountStore.setField(accountIndex, 17, domain, false);
            // A password change, or not saving it, resets field 18 to "0" and stamps field 16 with
            // the current time minus one millisecond.
            if (passwordChanged || !savePassword) {
                AccountStore.setField(accountIndex, 18, "0", false);
                AccountStore.setField(accountIndex, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
            }
            if (loginChanged) {
                AccountStore.setField(accountIndex, 18, "0", false);
            }
            // A changed login resets the name, address and field 20 from the new user name and
            // forces a reconnect, unless only a name and address edit without owner was given.
            if (loginChanged && (displayName == null && address == null || owner != null)) {
                AccountStore.setField(accountIndex, 5, userName, false);
                AccountStore.setField(accountIndex, 17, domain, false);
                AccountStore.setField(accountIndex, 4, userName, false);
                address = buildAddress(userName, domain, accountType);
                AccountStore.setField(accountIndex, 9, address, false);
                AccountStore.setField(accountIndex, 20, "", false);
                reconnect = true;
            }
            AccountStore.setField(accountIndex, 6, savePassword & storePassword ? password : "", false);
            AccountStore.commit(accountIndex);
        }
        // Reconnecting drops the account list, asks core to recheck new, renamed, changed or
        // unverified accounts and shows string 222 for a new account.
        if (reconnect) {
            AccountStore.release(menu);
            menu = null;
            boolean verified = AccountStore.isVerified(accountIndex);
            boolean recheck = createNew || renamed || loginChanged || !verified;
            core.connectAccount(accountIndex, password, createNew ? LocaleStrings.getString(222) : LocaleStrings.getString(LocaleStrings.CONNECTING),
                    recheck, notify, oldUserName);
            StringUtil.releaseImages(false);
            System.gc();
            return;
        }
        // Without a reconnect, an unchanged login in ACCOUNT_EDIT returns home, while a changed
        // one with a previous user name asks core to send using fields 10, 2, 8 and 13 and the old
        // name. In MESSAGE_LIST the new address goes to the owner session and the list reloads.
        if (state == ACCOUNT_EDIT) {
            if (!loginChanged || createNew) {
                controller.handleEvent(AppRouter.homeEvent());
                return;
            }
            if (record == null) {
                controller.handleEvent(AppRouter.homeEvent());
                return;
            }
            if (!StringUtil.isEmpty(oldUserName)) {
                core.sendNextQueued(record[10], record[2], record[8], Integer.parseInt(record[0]), true, false, oldUserName, record[13]);
                return;
            }
        } else if (state == MESSAGE_LIST) {
            ((MailSession) owner).senderAddress = address;
            controller.handleEvent(AppRouter.listEvent(null));
        }
    }

    // Build "user@domain", falling back to the default domain of the account type
    private static String buildAddress(String email, String domain, int accountType) {
        if (email == null) {
            email = "";
        }
        if (domain == null) {
            domain = "";
        }

        int i;
        if ((i = email.indexOf("@")) > -1) {
            email = email.substring(0, i);
        }
        if (!StringUtil.isEmpty(domain) && domain.indexOf("@") <= -1) {
            domain = new StringBuffer().append("@").append(domain).toString();
        }
        return new StringBuffer().append(email).append(StringUtil.isEmpty(domain) ? AccountStore.getDefaultAddress((short) accountType) : domain)
                .toString();
    }

    // Update the text of the current page item
    public final void updateStatusText(String text, int code, Request request, Object source) {
        if (currentItem != null) {
            short mapped;
            if (core == null) {
                mapped = BaseScreen.mapCode(code);
            } else {
                mapped = (short) code;
            }
            currentItem.setText(mapped, text);
        }
    }

    /**
     * Needs the editor that pushScreen left in accountForm; accepted tells it whether the terms
     * were accepted.
     */
    private void restoreListState(boolean accepted) {
        state = returnState;
        accountForm.resume(accepted);
    }

    /**
     * Saves the state so that accepting or declining the terms returns to it.
     */
    public final void pushScreen(int accountType, boolean signInOnAccept) {
        returnState = state;
        enterMode(accountType, signInOnAccept, true);
    }

    public final void pushScreenNoSave(int accountType, boolean signInOnAccept) {
        enterMode(accountType, signInOnAccept, false);
    }

    /**
     * Creates the accept and decline commands that showTerms puts on the dialog, so this must run
     * before showTerms for handleCommand to recognise them; then core starts a sync for the type.
     */
    private void enterMode(int accountType, boolean signInOnAccept, boolean resumeEditor) {
        // resumeEditor means the terms dialog came from pushScreen and accepting resumes the editor
        // at returnState.
        this.resumeEditor = resumeEditor;
        this.signInOnAccept = signInOnAccept;
        termsAccountType = accountType;
        acceptCommand = new Command(LocaleStrings.getString(LocaleStrings.ACCEPT), 1, 1);
        declineCommand = new Command(LocaleStrings.getString(LocaleStrings.DECLINE), 1, 1);
        core.startSync(accountType);
    }

    // Show the accept/decline dialog
    public final void showTerms(String returnedValue) {
        state = TERMS;
        popupScreen = MainMenuController.confirm(returnedValue, acceptCommand, declineCommand, this, 1114673, true, true, true);
        popupScreen.append(FormItem.createCheckbox(popupScreen, 4, true));
        enterScreen(popupScreen);
    }

    /**
     * Reshows the terms dialog only while it is still open; handleCommand clears popupScreen on
     * accept and decline.
     */
    private void resumeTerms() {
        if (popupScreen != null) {
            enterScreen(popupScreen);
        }
    }

    public final void showAddressChoice(Object token) {
        new MainMenuController(this).showAddressPicker(token);
    }

    /**
     * Marks the current mailbox dirty and reloads the listener's first mailbox from the start with
     * empty anchors; without a listener shows the notice with string 212.
     */
    public final void showDetail(Object token) {
        Listener listener;
        if ((listener = ((MailSession) token).listener) != null) {
            Mailbox mailbox = listener.first();
            listener.current().dirty = true;
            core.showFolder(false, 0, mailbox, mailbox.folderName, "", "", LocaleStrings.getString(LocaleStrings.OPENING));
            return;
        }
        showNotice(token, LocaleStrings.getString(212));
    }

    // Show the notice for new mail of an account that is not stored yet
    private void showNewMailNotice(String message) {
        replyTo = message;
        AccountStore.selectBrand(1, true);
        replyCommand = new Command(LocaleStrings.getString(193), 4, 1);
        ChoiceForm notificationScreen = MainMenuController.confirm(LocaleStrings.getString(60), replyCommand, null, this, 1114672,
                false, false, false);
        savedState = state;
        state = 270;
        notificationScreen.initLayout();
        noticeShown = enterScreen(notificationScreen);
    }

    // Initialize main application (called at startup)
    public final int initialize() {
        if (paused) {
            showDisplayable(savedDisplayable);
            paused = false;
            savedDisplayable = null;
            return 0;
        }

        ensureRecordStore();
        try {
            AccountStore.reload();
        } catch (Exception e) {
            if (!clearAllStores()) {
                throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
            }
            ensureRecordStore();
            AccountStore.reload();
        }

        String[] pushConnections;
        if ((pushConnections = PushRegistry.listConnections(true)) != null && pushConnections.length > 0) {
            hasPendingConnection = true;
        }
        controller.handleEvent(AppRouter.homeEvent());
        dismissSplash();
        deleteInitStore();
        return 0;
    }

    // Ends the splash screen on first run
    private void dismissSplash() {
        if (!firstRun) {
            return;
        }
        firstRun = false;
        synchronized (SplashCanvas.lock) {
            if (!SplashCanvas.running) {
                SplashCanvas.running = true;
                SplashCanvas.lock.notify();
            }
        }
        try {
            startBackground();
            SplashCanvas.thread.join();
            SplashCanvas.clearImages();
            SplashCanvas.thread = null;
        } catch (InterruptedException ignore) {
        }
        ScreenManager.start();
    }

    private static void startBackground() {
        new Thread(new SplashCanvas()).start();
    }

    /**
     * Saves accounts first; thread is assigned before start so that run recognises it and only
     * polls the SMS worker. Then the display is cleared and the app exits without confirmation.
     */
    public final int destroyApplication() throws MIDletStateChangeException {
        AccountStore.save();
        thread = new Thread(this);
        thread.start();
        showDisplayable(null);
        savedDisplayable = null;
        paused = false;
        exit(true, true, true);
        return 0;
    }

    public final void run() {
        // The thread from destroyApplication only polls the SMS worker once and ends; any other
        // caller runs the router loop.
        if (Thread.currentThread() == thread) {
            if (worker != null) {
                worker.poll(2, 3708);
            }
            thread = null;
            return;
        }
        super.run();
    }

    /**
     * Keeps the current displayable so initialize can show it again on resume.
     */
    public final int pauseApplication() {
        savedDisplayable = currentDisplayable();
        showDisplayable(null);
        paused = true;
        return 0;
    }

    /**
     * Runs once; later calls return at once. Creates core, the codec, a slot pool if none exists
     * and the SMS worker, then notify wakes a single thread waiting in waitForInit.
     */
    public final int initSession() {
        synchronized (lock) {
            if (ready) {
                return 0;
            }
            ready = true;
            core = new MailboxController(this);
            ConnectionManager.codec = new TokenCodec();
            if (AppRouter.slots == null) {
                AppRouter.slots = new SlotPool();
            }
            worker = new SmsListener(this, AppRouter.slots);
            worker.connect(2, "", "", 3708);
            lock.notify();
            return 0;
        }
    }

    /**
     * Slots: 0 code, 1 user name, 2 password, 3 type, 4 save-password flag, 5 next event, 6
     * fallback event, 7 account index, 8 flag. Event 4103 reads slots 1 to 4 and 7; compose events
     * use slot 4 as openComposer's replay flag.
     */
    private static Object[] buildEvent(short code, String userName, String password, int accountType, boolean savePassword,
            int accountIndex, boolean flag, Object[] next, Object[] fallback) {
        Object[] eventData = new Object[9];
        eventData[0] = new Short(code);
        eventData[1] = userName;
        eventData[2] = password;
        eventData[3] = new Integer(accountType);
        eventData[4] = new Boolean(savePassword);
        eventData[7] = new Integer(accountIndex);
        eventData[8] = new Boolean(flag);
        eventData[5] = next;
        eventData[6] = fallback;
        return eventData;
    }

    // Main event dispatcher
    public final synchronized int handleEvent(Object[] args) {
        setOverlayListener(null);
        short evt = (Short) args[0];

        // Unread message indicator
        if ("0".equals(AccountStore.getField(AccountStore.currentIndex(), 11))) {
            if (evt == 4096) {
                boolean isNewMessage = false;
                MailSession session;
                Mailbox mailbox;
                if ((session = MailSession.session) != null && session.listener != null
                        && (mailbox = session.listener.current()) != null) {
                    isNewMessage = mailbox.hasNew;
                }
                if (isNewMessage) {
                    setOverlay(false);
                }
            } else {
                setOverlay(false);
            }
        }
        // While the router asks for a retry, the current subscreen, page, editor or composer is
        // shown again from cached state instead of handling the new event. A compose retry without
        // a session falls through to normal handling.
        if (AppRouter.controller.retryPending) {
            if (state == SUBSCREEN && screen != null) {
                showCurrentScreen();
                return 0;
            }
            if (state == PAGE_NAV && !StringUtil.isEmpty(pageText)) {
                showPage(false);
                return 0;
            }
            if (state != NEW_MESSAGE && state != REPLY && state != REPLY_ALL && state != FORWARD) {
                if (state == ACCOUNT_EDIT) {
                    showAccountEdit();
                    return 0;
                }
            } else {
                // Setting slot 4 to true tells openComposer to reuse the existing composer
                // instead of building a new MessageComposer.
                pendingArgs[4] = new Boolean(true);
                MailSession session;
                if ((session = MailSession.session) != null) {
                    switch ((Short) pendingArgs[0]) {
                        case 4097:
                            openComposer(pendingArgs, session, NEW_MESSAGE);
                            break;
                        case 4098:
                            openComposer(pendingArgs, session, REPLY);
                            break;
                        case 4099:
                            openComposer(pendingArgs, session, REPLY_ALL);
                            break;
                        case 4100:
                            openComposer(pendingArgs, session, FORWARD);
                            break;
                        default:
                            break;
                    }
                    return 0;
                }
            }
        }

        pendingArgs = args;

        if (evt == 4108) {
            exit(true, false, false);
            return 0;
        }
        if (evt == 4112) {
            setOverlay(false);
            releaseScreens(state, evt, true);
            if (menu != null) {
                menu.close();
            }
            showHome();
            return 0;
        }
        if (evt == 4115) {
            enterScreen(MainMenuController.createAboutForm(this, true));
            return 0;
        }
        waitForInit();
        MailSession session = MailSession.session;

        if (evt == 4103) {
            boolean savePassword = (Boolean) args[4];
            String userName = (String) args[1];
            String domain = "";
            int at;
            if ((at = userName.indexOf("@")) > -1) {
                domain = userName.substring(at, userName.length());
                userName = userName.substring(0, at);
            }
            AccountStore.release(menu);
            if (!signIn(true, true, false)) {
                int accountType = (Integer) args[3];
                saveAccount(((Integer) args[7]).intValue(), null, null, userName, domain, (String) args[2], savePassword, null, accountType,
                        true, true);
            }
            releaseScreens(state, evt, false);
        } else if (evt == 4096) {
            if (session != null) {
                releaseScreens(state, evt, true);
                String text = (String) args[1];
                if (session.hasNew()) {
                    setOverlay(true);
                }
                openMessageList(session.listener, session, StringUtil.isEmpty(text) ? LocaleStrings.getString(212) : text);
            }
        } else if (evt >= 4097 && evt <= 4100) {
            releaseScreens(state, evt, true);
            if (session != null) {
                switch ((Short) args[0]) {
                    case 4097:
                        openComposer(args, session, NEW_MESSAGE);
                        break;
                    case 4098:
                        openComposer(args, session, REPLY);
                        break;
                    case 4099:
                        openComposer(args, session, REPLY_ALL);
                        break;
                    case 4100:
                        openComposer(args, session, FORWARD);
                        break;
                    default:
                        break;
                }
            }
        } else if (evt == 4101) {
            if (session != null) {
                releaseScreens(state, evt, true);
                openComposer(args, session, DRAFT);
            }
        } else if (evt == 4107) {
            // Slots 1 and 2 carry the sender and message details for the passcode form.
            showPasscode(MailSession.session, (Object[]) args[1], (Object[]) args[2]);
        } else if (evt == 4102) {
            releaseScreens(state, evt, true);
            // Slot 1 is the paging direction Short: 1 forward, -1 back, anything else opens the
            // selected message.
            openDetail(((Short) args[1]).shortValue(), MailSession.session);
        } else if (evt == 4109) {
            notifyStatus(MailSession.session);
        } else if (evt == 4105) {
            // Slot 1 is an Integer state code, or -1 for the current logical view.
            navigateTo((short) ((Integer) args[1]).intValue());
        } else if (evt == 4116) {
            restoreState(args);
        } else if (evt == 4106) {
            navigateTo((short) SIGN_IN);
        }
        return 0;
    }

    // Releases screens and components that the next event no longer needs
    private void releaseScreens(int currentState, int action, boolean force) {
        // Frees memory only when the move crosses the home boundary: leaving home for any event
        // other than 4112, returning home via 4112 from elsewhere, or confirming out of a
        // subscreen opened from the TERMS dialog with 4113.
        if ((currentState == HOME || currentState == PAGE_NAV && savedState == HOME) && action != 4112
                || (currentState != HOME || currentState == PAGE_NAV && savedState != HOME) && action == 4112
                || currentState == SUBSCREEN && savedState == TERMS && action == 4113) {
            StringUtil.releaseImages(force);
            System.gc();
        }

        // Both branches clear screen except for action 4111, which keeps the current subscreen.
        if (currentState != SUBSCREEN && action != 4111) {
            screen = null;
        } else if (action != 4111) {
            screen = null;
        }

        // The page screen, its text item and its key are kept only while in PAGE_NAV or for action
        // 4110; showPage later rebuilds from pageText, so clearing it here makes a retry skip
        // the page.
        if (currentState != PAGE_NAV && action != 4110) {
            pageScreen = null;
            currentItem = null;
            pageText = null;
        }

        setOverlayListener(null);

        // List events (4096) drop the editor, composer and message view; opening a message (4102)
        // drops the composer; sign-in and account edit (4103, 4113) drop the account list; going
        // home (4112) drops every cached view and the overlay item.
        switch (action) {
            case 4096:
                accountForm = null;
                AccountStore.release(menu);
                setOverlayListener(null);
                composer = null;
                messageView = null;
                if (messageForm != null) {
                    messageForm.release();
                    messageForm.dispose();
                }
                messageForm = null;
                break;
            case 4102:
                if (composer != null) {
                    composer.reset();
                }
                composer = null;
                break;
            case 4103:
            case 4113:
                AccountStore.release(menu);
                menu = null;
                break;
            case 4112:
                if (listView != null) {
                    listView.clear();
                }
                listView = null;
                accountForm = null;
                if (composer != null) {
                    composer.reset();
                }
                composer = null;
                messageView = null;
                if (messageForm != null) {
                    messageForm.release();
                    messageForm.dispose();
                }
                messageForm = null;
                confirmScreen = null;
                overlayItem = null;
                break;
            default:
                break;
        }

        if (AppRouter.needsRefresh()) {
            controller.clearHistory();
        }
        System.gc();
    }

    // Parses a push summary "...OZMAIL ... CI=<id> MC=<count> SE=<sender> SB=<subject>"
    private static String[] parseSummary(String summary) {
        String[] alert = new String[4];
        for (int idx = 0; idx < alert.length; idx++) {
            alert[idx] = "";
        }
        if (StringUtil.isEmpty(summary)) {
            return alert;
        }
        int ciIndex;
        if ((ciIndex = summary.indexOf(" CI=", summary.indexOf("OZMAIL") + "OZMAIL".length())) > -1) {
            int idStart = ciIndex + " CI=".length();
            int mcIndex = summary.indexOf(" MC=", idStart);
            if (mcIndex > -1) {
                String acId;
                alert[0] = acId = summary.substring(idStart, mcIndex);
                int countStart = mcIndex + " MC=".length();
                int seIndex;
                if ((seIndex = summary.indexOf(" SE=", countStart)) <= -1) {
                    alert[1] = summary.substring(countStart, summary.length());
                    return alert;
                }
                String mcount = summary.substring(countStart, seIndex);
                int senderStart = seIndex + " SE=".length();
                int sbIndex;
                if ((sbIndex = summary.indexOf(" SB=", senderStart)) <= -1) {
                    alert[2] = summary.substring(senderStart, summary.length());
                    return alert;
                }
                String sender = summary.substring(senderStart, sbIndex);
                String subject = summary.substring(sbIndex + " SB=".length(), summary.length());
                alert[0] = acId;
                alert[1] = mcount;
                alert[2] = sender;
                alert[3] = subject;
                return alert;
            }
            return alert;
        }
        return alert;
    }

    // Handle incoming push notification summary
    private void processNotification(String summary) {
        String[] alert = new String[0];
        try {
            alert = parseSummary(summary);
        } catch (Exception e) {
        }

        if (alert == null || alert.length != 4 || StringUtil.isEmpty(alert[0]) || StringUtil.isEmpty(alert[1])) {
            return;
        }

        int mcount = AccountStore.getFieldInt(alert[1], 0);
        int accountIndex = -1;
        if (mcount > 0) {
            accountIndex = findAccount(alert[0], mcount);
        }
        if (accountIndex > -1) {
            MailSession mailSession = null;
            if (MailSession.session != null && MailSession.session.accountId.equals(alert[0])) {
                mailSession = MailSession.session;
            }
            notifyAccount(mailSession, accountIndex, hasPendingConnection);
            hasPendingConnection = false;
            return;
        }
        if (hasPendingConnection) {
            showNewMailNotice(alert[0]);
            hasPendingConnection = false;
        }
    }

    // Find the account record and add the unread count
    private static final synchronized int findAccount(String owner, int count) {
        int accountIndex;
        if ((accountIndex = AccountStore.findRecord(owner)) < 0) {
            return -1;
        }
        return updateUnreadCount(accountIndex, count);
    }

    /**
     * Reads field 11 after updateUnreadCount has written it, names the account by field 5 or else
     * field 9, and passes "(3)" as count text for a count of 3, or null for 0.
     */
    private void notifyAccount(MailSession session, int accountIndex, boolean force) {
        String[] record = AccountStore.getRecord(accountIndex);
        int mCount = 0;
        String headerText = "";
        if (record != null) {
            mCount = AccountStore.getFieldInt(record[11], 0);
            if (StringUtil.isEmpty(headerText = record[5])) {
                headerText = record[9];
            }
        }
        notifyNewMail(session, accountIndex, 1, buildNoticeText(headerText, mCount, true),
                mCount > 0 ? new StringBuffer().append("(").append(mCount).append(")").toString() : null, force, true);
    }

    // Build display text for notification
    private static String buildNoticeText(String from, int mCount, boolean newLine) {
        String[] param = new String[] { newLine ? "\n" : " ", Integer.toString(mCount) };
        String countText = LocaleStrings.getStringWithArgs(mCount == 1 ? 172 : 173, param);
        return LocaleStrings.getStringWithArgs(130, new String[] { from, countText });
    }

    // Update unread count in AccountStore
    private static final synchronized int updateUnreadCount(int accountIndex, int mCount) {
        String[] accountCached = AccountStore.getRecord(accountIndex);
        int mCountCache = AccountStore.getFieldInt(accountCached[11], 0);
        if ((short) Integer.parseInt(accountCached[0]) != 2 && (short) Integer.parseInt(accountCached[0]) != 3) {
            AccountStore.setField(accountIndex, 11, Integer.toString(mCount > 0 ? mCountCache + mCount : 0), true);
        } else {
            AccountStore.setField(accountIndex, 11, Integer.toString(mCount > 0 ? mCount : 0), true);
        }
        AccountStore.setDraftHint("");
        return accountIndex;
    }

    // Handle incoming push connection summary
    public final void showAlert(String text) {
        if (AppRouter.isStopped()) {
            return;
        }
        if (hasPendingConnection && StringUtil.isEmpty(text)) {
            hasPendingConnection = false;
            showHome();
            return;
        }
        try {
            if (!StringUtil.isEmpty(text)) {
                processNotification(text);
            }
        } catch (Exception ignore) {
        }
        if (hasPendingConnection) {
            hasPendingConnection = false;
            showHome();
        }
    }

    // Open the inbox of an account
    public final void openInbox(int accountIndex, String sender) {
        AccountStore.select(accountIndex);
        String[] record;
        AccountStore.selectBrand(Integer.parseInt((record = AccountStore.getRecord(accountIndex))[3]), false);

        int accountId;
        if (AccountStore.hasCustomLayout(accountId = Integer.parseInt(record[0]))) {
            ChoiceForm.setLayout((short) 2);
            ChoiceForm.setTitle(AccountStore.titleFor(record[0]));
        } else {
            ChoiceForm.setLayout((short) 0);
        }

        if (AccountStore.termsPending(accountId, true)) {
            StringUtil.clearImages();
            pushScreenNoSave(accountId, true);
            return;
        }

        Object[] objects;
        if (StringUtil.isEmpty(sender)) {
            objects = AppRouter.listEvent("");
        } else {
            objects = AppRouter.composeEvent((short) 4097, sender, AppRouter.listEvent(""), false);
        }
        controller.handleEvent(buildEvent((short) 4103, record[5], AccountStore.getPassword(record), Integer.parseInt(record[0]),
                record[7].equals("1"), AccountStore.currentIndex(), false, objects, AppRouter.homeEvent()));
    }

    public final void showScreen(Screen s) {
        ScreenManager.show(s);
    }

    // Command callback for dialogs
    public final void handleCommand(Command cmd, Widget item, ChoiceForm form) {
        if (cmd == this.acceptCommand) {
            // Bit termsAccountType of setting 5 records the accepted terms, e.g. termsAccountType 3 sets bit 8.
            AccountStore.setSetting((short) 5, AccountStore.getSetting((short) 5) | 1 << termsAccountType);
            AccountStore.setFlag(termsAccountType, 0, true);
            AccountStore.save();
            if (resumeEditor) {
                restoreListState(true);
            } else if (signInOnAccept) {
                signIn(false, true, false);
            } else {
                editAccount(termsAccountType, null);
            }
            this.popupScreen = null;
            return;
        }
        if (cmd == declineCommand) {
            if (resumeEditor) {
                restoreListState(false);
            } else {
                showHome();
            }
            this.popupScreen = null;
            return;
        }
        if (cmd == replyCommand) {
            short accountId = AccountStore.defaultType();
            // Sends to the stored replyTo using type setting 1 of the default type and a fixed
            // string.
            core.sendNextQueued(replyTo, AccountStore.getTypeSetting(accountId, (short) 1), "1234567890", accountId, true, false, "",
                    replyTo);
            return;
        }
        if (cmd == confirmCommand) {
            if (confirmScreen.data == null) {
                showHome();
                return;
            }
            if (overlayItem != null) {
                setOverlay(true);
                controller.enterScreen(ScreenManager.getCurrent());
            }
            navigateBack(confirmScreen.data);
            return;
        }
        if (cmd == cancelCommand) {
            if (confirmScreen.data == null) {
                signIn(false, true, false);
                return;
            }
            showDetail(confirmScreen.data);
            return;
        }
        if (state == SUBSCREEN) {
            if (urlScreen != null) {
                if (cmd == ChoiceForm.OK_COMMAND) {
                    try {
                        AppRouter.midlet.platformRequest(pendingUrl);
                        instance.exit(true, false, true);
                    } catch (Exception exception) {
                    }
                }
                pendingUrl = null;
                urlScreen = null;
                navigateBack(MailSession.session);
                return;
            }
            // Reached only for subscreens other than the URL dialog; the router's busy flag is
            // cleared before acting on the form's data.
            AppRouter.setBusy(false);
            Object data = form.data;
            if (noticeShown && form == infoScreen && cmd == ChoiceForm.OK_COMMAND) {
                noticeShown = false;
                showHome();
                return;
            }
            noticeShown = false;
            if (data == null) {
                navigateBack(MailSession.session);
                return;
            }
            if (data instanceof ChoiceForm) {
                enterScreen((ChoiceForm) data);
                return;
            }
            Object[] params = (Object[]) data;
            controller.handleEvent(params);
        }
    }

    /**
     * No widget gets extra commands.
     */
    public final Command[] getCommands(Widget widget) {
        return new Command[0];
    }

    public final void onItemChanged(Widget widget) {
    }

    // Open a link directly (type 12) or after asking the user
    public final void openLink(String value, int type) {
        if (type == 12) {
            controller.handleEvent(AppRouter.composeEvent((short) 4097, value, AppRouter.messageEvent((short) 0, AppRouter.listEvent(null)), false));
            return;
        }
        pendingUrl = value;
        urlScreen = MainMenuController.confirm(LocaleStrings.getString(11), ChoiceForm.OK_COMMAND, ChoiceForm.CANCEL_COMMAND, this,
                1114673, false, false, false);
        enterScreen(urlScreen);
    }

    /**
     * The router never reports that it can close.
     */
    public final boolean canClose() {
        return false;
    }

    /**
     * Ten minutes, in milliseconds, of inactivity.
     */
    public final long getTimeout() {
        return 600000L;
    }

    // Alert the user about new mail
    public final void alertInactivity(boolean show) {
        if (show) {
            if (currentDisplayable() != null) {
                Alert alert = new Alert(null);
                alert.setType(infoType);
                alert.getType().playSound(display);

                AppRouter.setAlertShown(true);

                infoScreen = MainMenuController.confirm(LocaleStrings.getString(49), ChoiceForm.OK_COMMAND, null, this, 1114673, false,
                        false, false);
                if (pendingArgs != null && ((Short) pendingArgs[0]).shortValue() == 4097) {
                    pendingArgs[4] = new Boolean(true);
                }
                infoScreen.data = pendingArgs;
                enterScreen(infoScreen);
                return;
            }
        } else {
            controller.handleEvent(AppRouter.typedEvent((short) 4108, null));
        }
    }

    /**
     * Reads the clock and discards the value; no state changes.
     */
    public final void touchClock() {
        System.currentTimeMillis();
    }

    // Marks the start of initialization; a leftover marker means the last start failed
    private static void ensureRecordStore() {
        // Every name is checked, and a leftover marker wipes all stores before the marker is
        // created again; open and close failures are ignored.
        boolean forceReset = false;
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals("!@$234*@_APP_INIT")) {
                    forceReset = true;
                }
            }
        }
        if (forceReset) {
            clearAllStores();
        }
        try {
            RecordStore rs_init = RecordStore.openRecordStore("!@$234*@_APP_INIT", true);
            rs_init.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * A failed delete is ignored, leaving the marker for the next start to wipe.
     */
    private static void deleteInitStore() {
        try {
            RecordStore.deleteRecordStore("!@$234*@_APP_INIT");
        } catch (Exception exception) {
        }
    }

    /**
     * A store that won't delete is opened, closed and deleted again; any failure sets the result
     * to false, but the loop goes on to the remaining stores.
     */
    private static boolean clearAllStores() {
        String[] names = RecordStore.listRecordStores();
        boolean success = true;
        for (int i = 0; i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (RecordStoreException rse) {
                try {
                    RecordStore rs = RecordStore.openRecordStore(names[i], true);
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception exception) {
                    success = false;
                }
            } catch (Exception exception) {
                success = false;
            }
        }
        return success;
    }
}
