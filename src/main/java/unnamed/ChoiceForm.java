/*
 * Draws a scrolling form on a canvas: widgets flow into rows, at most one focusable widget holds
 * the focus, and a bar at the bottom shows the left commands and the right command. Key presses go
 * first to the focused widget, then turn into focus moves, page scrolls or command deliveries, and
 * commands reach the widget's onCommand before the handler. Item positions are cached in parallel
 * arrays and rebuilt only when the changed flag is set or the item count differs from the cached
 * arrays. Fonts, shared commands, header settings and the overlay are static, so they apply to
 * every form at once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Canvas form: items laid out top to bottom (runs flow on a line until one ends it), one item
 * focused, and soft keys drawn at the bottom. The left soft key gives the command,
 * or a menu when there are several; the right soft key gives the back command. Commands go to the
 * handler together with the focused item.
 */
public class ChoiceForm extends Screen implements CommandListener {

    public static final int DETAIL_LAYOUT = 1;
    public static final int FORM_LAYOUT = 2;
    /**
     * Only DIALOG_LAYOUT changes painting: a form whose content is shorter than the view is
     * centred vertically.
     */
    public static final int DIALOG_LAYOUT = 3;

    /**
     * Holds the first form built, and is not replaced by later forms until that form is disposed.
     */
    public static ChoiceForm instance;
    public static Font DEFAULT_FONT = Font.getDefaultFont();
    /**
     * Indexed by the roles listed at getFont; setFonts replaces the whole array.
     */
    private static Font[] fonts = new Font[] { DEFAULT_FONT, DEFAULT_FONT, DEFAULT_FONT };
    public static int selectedColor = 0xc8dcf8;
    public static int frameColor = 0x2a5a9a;
    public static int barColor = 0xe4e4e4;

    public static Command OK_COMMAND;
    public static Command CANCEL_COMMAND;
    public static Command backCommand;
    public static Command SELECT_COMMAND;
    public static Command DONE_COMMAND;
    public static Command closeCommand;
    public static Command EXIT_COMMAND;
    /**
     * Shown on the left soft key and as the menu title when more than one command applies.
     */
    private static String menuLabel;

    /**
     * Read only by the constructor, so changing these settings affects forms built afterwards, not
     * existing ones.
     */
    private static short layoutMode = 0;
    private static String header;
    private static boolean headerVisible = true;
    private static Widget overlay;

    static {
        // Runs once when the class loads, so the shared commands exist before any form is built.
        initCommands();
    }

    /**
     * A slot for the owner, for example the form a dialog leads to; dispose clears it.
     */
    public Object data;
    public Widget focused;
    public boolean keepOpen = true;
    public boolean autoScroll = false;
    public boolean wrapText = false;
    public boolean titleVisible = true;
    public Widget titleItem;
    public int layout = 0;
    public int flags = 0;

    private CommandHandler handler;
    /**
     * Order here is layout and focus order; focusIndex points into this vector and is shifted when
     * items are inserted or removed before it.
     */
    private Vector items = new Vector();
    private Vector commands = new Vector();
    private Command back;
    private Command defaultCommand;
    private boolean defaultSet = false;
    /**
     * Cache for commandsShown, set to null whenever the focus or the command list changes so that
     * it is rebuilt on next use.
     */
    private Command[] shown;
    private boolean closable = false;
    private boolean modal = false;
    private boolean barVisible = true;
    private boolean changed = true;
    private int focusIndex = -1;
    /**
     * Focus index kept by save and restored by the next onShow; -1 means nothing is saved.
     */
    private int savedIndex = -1;
    /**
     * Pixel offset of the view's top into the content; paint clamps it to between 0 and total
     * minus the view height.
     */
    private int scroll = 0;
    private int total = 0;
    /**
     * Parallel to items; hidden items get only a y value and keep zero width and height.
     */
    private int[] itemX = new int[0];
    private int[] itemY = new int[0];
    private int[] itemW = new int[0];
    private int[] itemH = new int[0];
    /**
     * Absolute time in milliseconds for the form's timeout; -1 means no timeout is set.
     */
    private long deadline = -1L;

    public ChoiceForm(CommandHandler handler) {
        this.handler = handler;
        if (instance == null) {
            instance = this;
        }
        // The header becomes the first item; reset keeps it, while clearItems removes it.
        if (layoutMode == 2 && headerVisible && !StringUtil.isEmpty(header)) {
            titleItem = FormItem.createLabel(this, header, 1);
            items.addElement(titleItem);
        }
    }

    private static void initCommands() {
        // CANCEL_COMMAND and backCommand share one string id, as do OK_COMMAND and DONE_COMMAND;
        // they differ only in command type.
        OK_COMMAND = new Command(LocaleStrings.getString(LocaleStrings.OK_LABEL), Command.OK, 1);
        CANCEL_COMMAND = new Command(LocaleStrings.getString(182), Command.CANCEL, 1);
        backCommand = new Command(LocaleStrings.getString(182), Command.BACK, 1);
        SELECT_COMMAND = new Command(LocaleStrings.getString(196), Command.OK, 1);
        DONE_COMMAND = new Command(LocaleStrings.getString(LocaleStrings.OK_LABEL), Command.OK, 1);
        closeCommand = new Command(LocaleStrings.getString(188), Command.EXIT, 1);
        EXIT_COMMAND = new Command(LocaleStrings.getString(197), Command.EXIT, 1);
        menuLabel = LocaleStrings.getString(12);
    }

    public static void setFonts(Font f1, Font f2, Font f3, Font f4, Font f5, Font f6, Font f7, Font f8, Font f9) {
        DEFAULT_FONT = f1;
        // Only f1, f2 and f3 are read: f1 for text, a bold font at f2's face and size for titles,
        // and f3 for soft keys.
        fonts = new Font[] { f1, Font.getFont(f2.getFace(), Font.STYLE_BOLD, f2.getSize()), f3 };
    }

    /** Font by role: 0 text, 1 titles and bold text, 2 soft keys. */
    public static Font getFont(int role) {
        // A role outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return fonts[role];
    }

    /** Layout 2 puts the header text set by setTitle as a title item on new forms. */
    public static void setLayout(short mode) {
        layoutMode = mode;
        // Also makes the header visible again, so a setHeaderVisible(false) lasts only until the
        // next setLayout.
        headerVisible = true;
    }

    public static void setTitle(String text) {
        header = text;
    }

    public static void setHeaderVisible(boolean b) {
        headerVisible = b;
    }

    /** The new-mail icon is drawn on every form until hidden; null does nothing. */
    public static void showOverlay(FormItem item) {
        if (item != null) {
            overlay = item;
            repaintCurrent();
        }
    }

    public static void hideOverlay(FormItem item) {
        // Only the widget currently shown removes the overlay; any other item is ignored.
        if (item != null && overlay == item) {
            overlay = null;
            repaintCurrent();
        }
    }

    /** After a locale change the shared commands get the new labels. */
    public static void rebuildAll() {
        initCommands();
        repaintCurrent();
    }

    private static void repaintCurrent() {
        Screen s = ScreenManager.getCurrent();
        // Only a ChoiceForm on screen is repainted; other screens pick up the change when a form
        // next paints.
        if (s instanceof ChoiceForm) {
            ((ChoiceForm) s).refresh();
        }
    }

    /** Cuts the text so that it fits the width, ending it with "..". */
    public static String fitText(String text, int width) {
        Font f = DEFAULT_FONT;
        if (text == null || f.stringWidth(text) <= width) {
            return text;
        }
        int n = text.length();
        // Drops one character at a time until the prefix plus ".." fits. If even ".." is too wide,
        // n reaches 0 and the result is "..".
        while (n > 0 && f.stringWidth(text.substring(0, n)) + f.stringWidth("..") > width) {
            n--;
        }
        return text.substring(0, n) + "..";
    }

    // ---- lifecycle

    public void release() {
        // Tells every item it is hidden but keeps the items, so the form can be shown again.
        for (int i = 0; i < items.size(); i++) {
            ((Widget) items.elementAt(i)).onHide();
        }
    }

    public void dispose() {
        items.removeAllElements();
        commands.removeAllElements();
        focused = null;
        focusIndex = -1;
        shown = null;
        data = null;
        // Frees the shared slot so the next form built becomes the instance.
        if (instance == this) {
            instance = null;
        }
    }

    public void initLayout() {
        changed = true;
        scroll = 0;
        refresh();
    }

    public void setActive(boolean active) {
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            if (active) {
                w.onShow();
            } else {
                w.onHide();
            }
        }
    }

    public void save() {
        savedIndex = focusIndex;
    }

    /** Leaves the form for the background when forced or when the handler allows it. */
    public void close(boolean force) {
        // Showing null leaves the form for the background; without force the handler decides.
        if (force || handler.canClose()) {
            setActive(false);
            ScreenManager.show(null);
        }
    }

    public void refresh() {
        repaint();
    }

    /** Lays the form out again and repaints; with notify the handler hears of the change. */
    public void notifyItemChanged(Widget item, boolean notify) {
        changed = true;
        refresh();
        if (notify && handler != null) {
            handler.onItemChanged(item);
        }
    }

    public void reset() {
        // Runs backwards so that removals do not shift the indices still to be visited; the title
        // item stays.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.elementAt(i) != titleItem) {
                items.removeElementAt(i);
            }
        }
        // Clears the focus through setFocusIndex so the old focused widget is deselected.
        setFocusIndex(-1);
        scroll = 0;
        changed = true;
    }

    /** Removes every item, the default title item too. */
    public void clearItems() {
        items.removeAllElements();
        titleItem = null;
        setFocusIndex(-1);
        scroll = 0;
        changed = true;
    }

    public void setClosable(boolean b) {
        closable = b;
    }

    public void setModal(boolean b) {
        modal = b;
    }

    /** Shows or hides the scroll bar. */
    public void setScrollBarVisible(boolean b) {
        barVisible = b;
    }

    public void setChanged(boolean b) {
        // False only postpones layout; layoutItems still rebuilds when the item count differs from
        // the cached arrays.
        changed = b;
        if (b) {
            refresh();
        }
    }

    public void hideSpinner() {
        refreshPeriod = 0;
    }

    /** The form delivers OK to its handler once the time has passed. */
    public void setTimeout(int ms) {
        // Checked in onShow, which the 250 ms refresh drives. For example, setTimeout(3000)
        // delivers OK at the first onShow at or after three seconds, and only while this form is
        // current.
        deadline = System.currentTimeMillis() + ms;
        setRefreshPeriod(250);
    }

    public int getWidth() {
        // The margin is 4, or 8 on a modal form; paint offsets items by half of it, so the margin
        // is split evenly between both sides.
        return getScreenWidth() - getMargin();
    }

    public int getMargin() {
        return modal ? 8 : 4;
    }

    // ---- items

    public void append(Widget w) {
        items.addElement(w);
        added(w);
    }

    /** With focusable every item can take the focus, otherwise only those made to (links). */
    public void addItems(Widget[] list, boolean focusable) {
        for (int i = 0; list != null && i < list.length; i++) {
            // The |= means passing false never clears a widget's own focusable flag; a null list
            // adds nothing.
            list[i].focusable |= focusable;
            append(list[i]);
        }
    }

    public void insertAfter(Widget w, Widget after) {
        int i = items.indexOf(after);
        // When after is not in the form, the widget is appended at the end and the focus index is
        // left alone.
        items.insertElementAt(w, i < 0 ? items.size() : i + 1);
        // Example: with after at 2 and focus at 3, the new widget goes to 3 and the focus moves to
        // 4; focus on after itself stays.
        if (focusIndex > i && i >= 0) {
            focusIndex++;
        }
        added(w);
    }

    /**
     * Binds the widget to this form, starts the refresh timer for timed widgets, and gives the
     * focus to the first focusable widget when nothing is focused.
     */
    private void added(Widget w) {
        w.context = this;
        if (w.timedOut) {
            setRefreshPeriod(w.timeout);
        }
        changed = true;
        if (focusIndex < 0 && canFocus(w)) {
            setFocusIndex(items.indexOf(w));
        }
        refresh();
    }

    public void remove(Widget w) {
        int i = items.indexOf(w);
        if (i < 0) {
            return;
        }
        items.removeElementAt(i);
        if (i == focusIndex) {
            focusIndex = -1;
            focused = null;
            // After removal, index i holds the following item, so next(i - 1, 1) searches forward
            // from it; next(i, -1) falls back to searching backward from i - 1. Example: with A B
            // C and B focused, removing B focuses C.
            int j = next(i - 1, 1);
            setFocusIndex(j >= 0 ? j : next(i, -1));
        } else if (i < focusIndex) {
            focusIndex--;
        }
        changed = true;
        refresh();
    }

    public boolean contains(Widget w) {
        return items.contains(w);
    }

    // ---- focus and scrolling

    /** Focuses the item; null focuses nothing and keeps the view where it is. */
    public void setFocus(Widget w) {
        // Unlike scrollTo, this does not check canFocus, so any item in the form can be given the
        // focus.
        if (w == null) {
            setFocusIndex(-1);
            refresh();
            return;
        }
        int i = items.indexOf(w);
        if (i >= 0 && i != focusIndex) {
            setFocusIndex(i);
            ensureVisible(i);
            refresh();
        }
    }

    public void scrollTo(Widget w) {
        int i = items.indexOf(w);
        if (i >= 0) {
            if (canFocus(w)) {
                setFocusIndex(i);
            }
            ensureVisible(i);
            refresh();
        }
    }

    public void showAtTop(Widget w) {
        int i = items.indexOf(w);
        if (i >= 0) {
            layoutItems();
            // Example: an item at y=300 with total 400 and a view of 200 gives scroll 200, so the
            // view never runs past the content's end.
            scroll = Math.max(0, Math.min(itemY[i], total - viewHeight()));
            refresh();
        }
    }

    private boolean canFocus(Widget w) {
        return w.visible && w.enabled && w.focusable;
    }

    private int next(int from, int dir) {
        // Starts at from + dir, so from may be -1 or the item count to search from either end;
        // returns -1 when no focusable item remains.
        for (int i = from + dir; i >= 0 && i < items.size(); i += dir) {
            if (canFocus((Widget) items.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private void setFocusIndex(int i) {
        // An index past the end clears the focus instead of throwing.
        if (i >= items.size()) {
            i = -1;
        }
        Widget old = focused;
        focusIndex = i;
        focused = i < 0 ? null : (Widget) items.elementAt(i);
        // The selection flag and setSelected change only when the focused widget really changes,
        // but the command cache is always cleared.
        if (old != focused) {
            if (old != null) {
                old.selected = false;
                old.setSelected(false);
            }
            if (focused != null) {
                focused.selected = true;
                focused.setSelected(true);
            }
        }
        shown = null;
    }

    private void ensureVisible(int i) {
        layoutItems();
        int vh = viewHeight();
        // The bottom edge is checked first and the top second, so an item taller than the view
        // ends up top-aligned. Example: y=100, h=300, view 200 gives scroll 200, then 100.
        if (itemY[i] + itemH[i] > scroll + vh) {
            scroll = itemY[i] + itemH[i] - vh;
        }
        if (itemY[i] < scroll) {
            scroll = itemY[i];
        }
    }

    // ---- commands

    public Command addCommand(Command c) {
        // A command already in the list is not added twice, and null is ignored.
        if (c != null && !commands.contains(c)) {
            commands.addElement(c);
            shown = null;
            refresh();
        }
        return c;
    }

    public Command addCommand(String label) {
        return addCommand(createCommand(label));
    }

    public Command addCommand(String shortLabel, String longLabel) {
        // The priority grows with the list, so commands added later rank lower.
        return addCommand(new Command(shortLabel, longLabel, Command.SCREEN, commands.size() + 1));
    }

    public Command createCommand(String label) {
        return new Command(label, Command.SCREEN, 1);
    }

    /** The back command goes on the right soft key. */
    public Command setBackCommand(Command c) {
        back = c;
        refresh();
        return c;
    }

    /** The command of the fire key; null leaves the fire key without command. */
    public void setDefault(Command c) {
        defaultCommand = c;
        // defaultSet makes a null command count too, so the fire key does nothing instead of
        // falling back to other commands.
        defaultSet = true;
    }

    /**
     * The commands of the left soft key: the focused widget's own, then the handler's for that
     * item, or the form's when the handler has none. Back commands stay on the right soft key.
     */
    private Command[] commandsShown() {
        if (shown != null) {
            return shown;
        }
        Vector v = new Vector();
        Command[] c;
        // The widget's own commands come first, so they lead the menu and the fire-key fallback.
        if (focused != null && (c = focused.getCommands()) != null) {
            for (int i = 0; i < c.length; i++) {
                v.addElement(c[i]);
            }
        }
        // Lines of text (a dialog's message) have no commands of their own: the form's apply.
        c = handler != null && focused != null && !(focused instanceof FormItem && ((FormItem) focused).kind == FormItem.TEXT)
                ? handler.getCommands(focused) : null;
        // The form's own commands apply only when the handler offers none for the focused item, or
        // when nothing is focused.
        if (c == null || c.length == 0) {
            c = new Command[commands.size()];
            commands.copyInto(c);
        }
        for (int i = 0; i < c.length; i++) {
            // The right soft key's command and duplicates are left out, so no command appears on
            // both keys.
            if (c[i] != null && c[i] != rightCommand() && !v.contains(c[i])) {
                v.addElement(c[i]);
            }
        }
        shown = new Command[v.size()];
        v.copyInto(shown);
        return shown;
    }

    private Command rightCommand() {
        // An explicit back command wins; otherwise the first BACK, EXIT or CANCEL command in the
        // order added, and the close command only on a closable form.
        if (back != null) {
            return back;
        }
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            int t = c.getCommandType();
            if (t == Command.BACK || t == Command.EXIT || t == Command.CANCEL) {
                return c;
            }
        }
        return closable ? closeCommand : null;
    }

    /** The focused widget may take the command itself; otherwise it goes to the handler. */
    private void deliver(Command c) {
        if (c == null) {
            return;
        }
        // A widget that returns true from onCommand keeps the command from the handler.
        if (focused != null && focused.onCommand(c)) {
            return;
        }
        if (handler != null) {
            handler.handleCommand(c, focused, this);
        }
    }

    private void openMenu(Command[] c) {
        List list = new List(menuLabel, List.IMPLICIT);
        for (int i = 0; i < c.length; i++) {
            String l = c[i].getLongLabel();
            // The long label is preferred, and list positions match the shown array, which
            // commandAction relies on.
            list.append(l != null ? l : c[i].getLabel(), null);
        }
        list.addCommand(CANCEL_COMMAND);
        list.setCommandListener(this);
        ScreenManager.show(new DisplayableAdapter(list));
    }

    public void commandAction(Command c, Displayable d) {
        // The array is taken before the form is shown again, so the selected index still matches
        // the menu even if showing rebuilds the cache; Cancel only returns to the form.
        Command[] cmds = shown;
        ScreenManager.show(this);
        if (c == List.SELECT_COMMAND && cmds != null) {
            int i = ((List) d).getSelectedIndex();
            if (i >= 0 && i < cmds.length) {
                deliver(cmds[i]);
            }
        }
    }

    // ---- keys

    public void keyPressed(int key) {
        // Key -6 acts as the left soft key: one command is delivered at once, and several open the
        // menu.
        if (key == -6) {
            Command[] c = commandsShown();
            if (c.length == 1) {
                deliver(c[0]);
            } else if (c.length > 1) {
                openMenu(c);
            }
            return;
        }
        if (key == -7) {
            deliver(rightCommand());
            return;
        }
        // The focused widget gets the key first; a widget that uses it stops all further handling.
        if (focused != null && focused.onKeyPressed(key)) {
            refresh();
            return;
        }
        int action = 0;
        try {
            // Key -5 counts as fire directly; an unknown code makes getGameAction throw, so the
            // action stays 0 and the key is ignored.
            action = key == -5 ? Canvas.FIRE : ScreenManager.getCanvas().getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        if (action == Canvas.FIRE) {
            // Fire tries, in order, the default set on the form (even null), the widget's default
            // command, and then the first shown command.
            if (defaultSet) {
                deliver(defaultCommand);
            } else if (focused != null && focused.getDefaultCommand() != null) {
                deliver(focused.getDefaultCommand());
            } else if (commandsShown().length > 0) {
                deliver(commandsShown()[0]);
            }
        } else if (action == Canvas.DOWN || action == Canvas.UP) {
            move(action == Canvas.DOWN ? 1 : -1);
        } else if (action == Canvas.RIGHT || action == Canvas.LEFT) {
            page(action == Canvas.RIGHT ? 1 : -1);
        }
    }

    /** Key repeats arrive here; arrows keep moving. */
    public void keyReleased(int key) {
        int action = 0;
        try {
            action = ScreenManager.getCanvas().getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        // Positive key codes and up or down arrows are handled again as presses; other keys do
        // nothing here.
        if (key > 0 || action == Canvas.UP || action == Canvas.DOWN) {
            keyPressed(key);
        }
    }

    private void move(int dir) {
        layoutItems();
        int vh = viewHeight();
        // Example: a 200-pixel view scrolls by 100 per step, or by a font height if that is
        // larger.
        int step = Math.max(DEFAULT_FONT.getHeight(), vh / 2);
        int j = focusIndex >= 0 ? next(focusIndex, dir) : nearest(dir, vh);
        // The next item counts as on screen when it starts above the view's bottom (going down) or
        // ends below its top (going up). Example: view 0-200, next item at 350, total 600: presses
        // scroll to 100 and 200, then focus it.
        boolean onScreen = j >= 0 && (dir > 0 ? itemY[j] < scroll + vh : itemY[j] + itemH[j] > scroll);
        if (onScreen) {
            setFocusIndex(j);
            ensureVisible(j);
        } else if (dir > 0 && scroll + vh < total) {
            scroll = Math.min(scroll + step, total - vh);
        } else if (dir < 0 && scroll > 0) {
            scroll = Math.max(0, scroll - step);
        } else if (j >= 0) {
            setFocusIndex(j);
            ensureVisible(j);
        }
        refresh();
    }

    /** With nothing focused: the first focusable item from the top of the view down, or from its bottom up. */
    private int nearest(int dir, int vh) {
        int j = next(dir > 0 ? -1 : items.size(), dir);
        // Skips items above the view when going down, or below it when going up, so the first
        // focus lands inside the view.
        while (j >= 0 && (dir > 0 ? itemY[j] < scroll : itemY[j] + itemH[j] > scroll + vh)) {
            j = next(j, dir);
        }
        return j;
    }

    private void page(int dir) {
        layoutItems();
        int vh = viewHeight();
        // The clamp to 0 comes last, so content shorter than the view keeps scroll at 0.
        scroll = Math.max(0, Math.min(scroll + dir * vh, total - vh));
        int j = focusIndex;
        // The focus moves only when the focused item has left the view, to the first focusable
        // item inside it, counting from the top when paging right and from the bottom when paging
        // left.
        if (j >= 0 && (itemY[j] + itemH[j] <= scroll || itemY[j] >= scroll + vh)) {
            int k = next(dir > 0 ? -1 : items.size(), dir);
            while (k >= 0 && (itemY[k] + itemH[k] <= scroll || itemY[k] >= scroll + vh)) {
                k = next(k, dir);
            }
            if (k >= 0) {
                setFocusIndex(k);
            }
        }
        refresh();
    }

    /** Called when shown and by the screen timer: runs item timers and the form's timeout. */
    public void onShow() {
        long now = System.currentTimeMillis();
        // Restores the focus kept by save once, then forgets it.
        if (savedIndex >= 0) {
            setFocusIndex(savedIndex);
            savedIndex = -1;
        }
        for (int i = 0; i < items.size(); i++) {
            Widget w = (Widget) items.elementAt(i);
            // Expired item timers are reset, and each of those items is redrawn with its selection
            // state.
            if (w.timedOut && w.deadline <= now) {
                w.resetTimer();
                w.setSelected(w == focused);
            }
        }
        if (deadline > 0 && now >= deadline && this == ScreenManager.getCurrent()) {
            // The deadline is cleared before delivery, so the timeout fires once.
            deadline = -1L;
            deliver(OK_COMMAND);
        }
    }

    // ---- layout and painting

    private int barHeight() {
        return fonts[2].getHeight() + 4;
    }

    private int viewHeight() {
        // A modal form loses 8 pixels for its frame; paint also starts the view 4 pixels lower.
        return getScreenHeight() - barHeight() - (modal ? 8 : 0);
    }

    private void layoutItems() {
        int n = items.size();
        if (!changed && itemY.length == n) {
            return;
        }
        changed = false;
        itemX = new int[n];
        itemY = new int[n];
        itemW = new int[n];
        itemH = new int[n];
        int w = getWidth();
        int x = 0, y = 0, line = 0;
        // Items flow left to right. An item with negative width, or wider than the form, takes the
        // full width; a full-width item starts and ends its own row; lineEnd ends a row. A row is
        // as tall as its tallest item. Example: width 240 with widths 100, 100, 100 puts the third
        // item on a second row.
        for (int i = 0; i < n; i++) {
            Widget it = (Widget) items.elementAt(i);
            if (!it.visible || it == titleItem && !titleVisible) {
                itemY[i] = y;
                continue;
            }
            int iw = it.getWidth();
            if (iw < 0 || iw > w) {
                iw = w;
            }
            if (x > 0 && (x + iw > w || iw == w)) {
                y += line;
                x = 0;
                line = 0;
            }
            itemX[i] = x;
            itemY[i] = y;
            itemW[i] = iw;
            itemH[i] = it.getHeight();
            x += iw;
            line = Math.max(line, itemH[i]);
            if (it.lineEnd || iw == w) {
                y += line;
                x = 0;
                line = 0;
            }
        }
        // Includes the height of an unfinished last row.
        total = y + line;
    }

    public void paint(Graphics g) {
        layoutItems();
        int ox = fullScreen ? fullX : 0;
        int oy = fullScreen ? fullY : 0;
        int w = getScreenWidth();
        int h = getScreenHeight();
        int bh = barHeight();
        int vh = viewHeight();
        int m = getMargin() / 2;
        g.setClip(ox, oy, w, h);
        g.setColor(0xffffff);
        g.fillRect(ox, oy, w, h);
        int top = oy + (modal ? 4 : 0);
        // Pulls the view back when the content has shrunk since the last scroll.
        if (scroll > Math.max(0, total - vh)) {
            scroll = Math.max(0, total - vh);
        }
        // Example: a view of 200 with content of 80 shifts items down by 60.
        int shift = layout == DIALOG_LAYOUT && total < vh ? (vh - total) / 2 : 0;
        if (modal) {
            g.setColor(frameColor);
            g.drawRect(ox + 1, top - 3, w - 3, vh + 5);
        }
        for (int i = 0; i < items.size(); i++) {
            Widget it = (Widget) items.elementAt(i);
            int y = itemY[i] - scroll + shift;
            // Hidden items and items fully outside the view are not painted.
            if (!it.visible || it == titleItem && !titleVisible || y + itemH[i] <= 0 || y >= vh) {
                continue;
            }
            // Clips to the part of the item inside the view and moves the origin to the item's
            // corner, so each widget paints in its own coordinates; the origin is restored
            // afterwards.
            int cy = Math.max(0, y);
            g.setClip(ox + m + itemX[i], top + cy, itemW[i], Math.min(y + itemH[i], vh) - cy);
            g.translate(ox + m + itemX[i], top + y);
            g.setFont(DEFAULT_FONT);
            g.setColor(0);
            it.paintContent(g, it == focused, it == focused && it.enabled);
            g.translate(-(ox + m + itemX[i]), -(top + y));
        }
        g.setClip(ox, oy, w, h);
        if (barVisible && total > vh && vh > 0) {
            // The thumb is proportional, at least 6 pixels. Example: view 200, total 800 gives a
            // thumb of 50; at scroll 300 it sits 150 * 300 / 600 = 75 pixels down.
            int sh = Math.max(6, vh * vh / total);
            g.setColor(barColor);
            g.fillRect(ox + w - 3, top, 3, vh);
            g.setColor(frameColor);
            g.fillRect(ox + w - 3, top + (vh - sh) * scroll / Math.max(1, total - vh), 3, sh);
        }
        if (overlay != null) {
            overlay.context = this;
            // Drawn at the top right over the items; a widget reporting a negative width is given
            // 16 pixels.
            int ow = overlay.getWidth() < 0 ? 16 : overlay.getWidth();
            g.translate(ox + w - ow - 2, oy + 1);
            g.setClip(0, 0, ow, overlay.getHeight());
            overlay.paintContent(g, false, false);
            g.translate(-(ox + w - ow - 2), -(oy + 1));
            g.setClip(ox, oy, w, h);
        }
        Command[] c = commandsShown();
        // The left key shows the single command's label, the menu label when there are several,
        // and nothing when there are none.
        String left = c.length == 1 ? c[0].getLabel() : c.length > 1 ? menuLabel : null;
        Command r = rightCommand();
        g.setColor(barColor);
        g.fillRect(ox, oy + h - bh, w, bh);
        g.setColor(0);
        g.setFont(fonts[2]);
        if (left != null) {
            // Each label is cut to half the screen width minus 4, so the two labels never overlap.
            g.drawString(fitText(left, w / 2 - 4), ox + 2, oy + h - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (r != null) {
            g.drawString(fitText(r.getLabel(), w / 2 - 4), ox + w - 2, oy + h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
