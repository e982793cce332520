/*
 * Builds and runs the items that make up a ChoiceForm: pictures, labels and wrapped text, rows of
 * icons and texts, choice groups, editable fields, popups, rules, spacers and flowing text runs
 * that can be links. Each item is made by a static factory that sets the shared fields through
 * make and then only the fields its kind uses. The kind value then drives every later switch:
 * getText, getRows, getHeight and paintContent lay out and draw the item, onKeyPressed reacts to
 * keys, and changes are reported back to the owning form through notifyItemChanged. Field editing
 * leaves the form for a TextBox and returns through commandAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The items of a ChoiceForm, made by the static factories: images, labels and text, rows of
 * icons and texts, choice groups and check boxes, text fields (edited in a TextBox), popups,
 * rules, spacers and the text runs that flow on a line. Images come by number from StringUtil.
 */
public class FormItem extends Widget implements CommandListener {

    /**
     * Kind codes read by every switch below; ROW is handled the same way as BUTTON wherever it
     * appears.
     */
    static final int IMAGE = 0;
    static final int LABEL = 1;
    static final int TEXT = 2;
    static final int CHOICE = 3;
    static final int FIELD = 4;
    static final int BUTTON = 5;
    static final int ROW = 6;
    static final int POPUP = 7;
    static final int RULE = 8;
    static final int SPACER = 9;
    static final int RUN = 10;

    /**
     * Inner margin in pixels; wrapping and drawing subtract it from both sides, so usable text
     * width is the form width minus 4.
     */
    private static final int PAD = 2;

    /** Link types of focusable runs: an e-mail address, or any other address (the web). */
    static final short MAIL_LINK = 12;
    /**
     * Stored in the Widget type field and passed to MailController.openLink; addTextRuns itself
     * only ever assigns MAIL_LINK.
     */
    static final short WEB_LINK = 11;
    /**
     * Created on first use and shared by every link run, so onCommand can recognise it by
     * identity.
     */
    private static Command linkCommand;

    public int kind;
    public boolean framed = true;
    /**
     * Horizontal offset in pixels at which a FIELD draws its box, leaving room for a label on the
     * same line.
     */
    public int labelWidth = 0;
    /**
     * Index of the shown POPUP entry; it is not range checked when set, and getText returns null
     * for an out-of-range value.
     */
    public short selection = 0;
    /**
     * Grey text drawn right after a single-row field's content.
     */
    public String suggestion;
    public boolean withBack = false;

    private String label;
    private String content = "";
    private String[] texts;
    private int[] images;
    /**
     * Layout codes of a BUTTON row: 2 takes the next image, any other code takes the next text.
     */
    private int[] parts;
    private boolean[] checked;
    private int choiceType;
    /**
     * Entry of a choice group under the focus highlight, moved by UP and DOWN and used by FIRE.
     */
    private int cursor = 0;
    private int imageId = -1;
    private boolean center;
    private boolean bold;
    private int color = 0;
    /**
     * Bit set for a FIELD: the low byte 1 or 2 asks for e-mail input, the TextField PASSWORD and
     * NON_PREDICTIVE bits are copied into the editor, and bit 0x2000000 makes the field read only.
     */
    private int flags;
    private int maxLength;
    private int rows = 1;
    private boolean editable = true;
    private boolean numeric = false;
    /**
     * Height of a SPACER, returned by the default branch of getHeight.
     */
    private int height;
    private short code;
    private Font font = ChoiceForm.DEFAULT_FONT;

    /**
     * Items start unfocusable; the factories for interactive kinds switch focus on.
     */
    FormItem() {
        focusable = false;
    }

    /**
     * Sets the fields common to every kind; a null text becomes "" so width and wrap calls never
     * see null.
     */
    private static FormItem make(FormItem f, ChoiceForm form, int kind, String text) {
        f.context = form;
        f.kind = kind;
        f.content = text == null ? "" : text;
        return f;
    }

    // ---- factories

    /** An image, centered or at the left, with an optional caption below. */
    public static FormItem createImage(ChoiceForm form, int imageId, String caption, boolean center) {
        FormItem f = make(new FormItem(), form, IMAGE, caption);
        f.imageId = imageId;
        f.center = center;
        return f;
    }

    /** The new-mail icon shown over the forms. */
    public static FormItem createIcon(ChoiceForm form, int imageId, String caption, int x, int y, boolean center) {
        FormItem f = createImage(form, imageId, caption, center);
        // The position is kept in the Widget alignment and type fields.
        f.alignment = (short) x;
        f.type = (short) y;
        return f;
    }

    /** A status line: code and text, set again by setText(short, String). */
    public static FormItem createMessage(ChoiceForm form, short code, String text) {
        FormItem f = make(new FormItem(), form, TEXT, text);
        f.code = code;
        f.lineEnd = true;
        return f;
    }

    /** A title line; style 1 is bold. */
    public static FormItem createLabel(ChoiceForm form, String text, int style) {
        // Built as a TextLabel so the boolean overload below can cast its result.
        FormItem f = make(new TextLabel(), form, LABEL, text);
        f.style = (short) style;
        f.bold = style == 1;
        f.lineEnd = true;
        return f;
    }

    public static TextLabel createLabel(ChoiceForm form, String text, boolean bold, boolean lineEnd) {
        FormItem f = make(new TextLabel(), form, LABEL, text);
        f.bold = bold;
        f.lineEnd = lineEnd;
        return (TextLabel) f;
    }

    /** A block of text, wrapped to the form width; color -1 is the default text color. */
    public static TextItem createText(ChoiceForm form, String text, boolean bold, boolean lineEnd, int color,
            boolean center, boolean focusable) {
        FormItem f = make(new TextItem(), form, TEXT, text);
        f.bold = bold;
        f.lineEnd = lineEnd;
        // A negative color falls back to 0, which draws black.
        f.color = color < 0 ? 0 : color;
        f.center = center;
        f.focusable = focusable;
        return (TextItem) f;
    }

    /** The same text as createText, one item per wrapped line, so long text scrolls by lines. */
    public static Widget[] createItems(ChoiceForm form, String text, boolean bold, boolean lineEnd, int color,
            boolean center, boolean focusable) {
        Font f = bold ? ChoiceForm.getFont(1) : ChoiceForm.DEFAULT_FONT;
        // Wraps once at the form width less padding; each resulting line becomes its own TEXT item
        // that always ends its line.
        String[] lines = wrap(text, f, form.getWidth() - 2 * PAD);
        Widget[] out = new Widget[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = createText(form, lines[i], bold, true, color, center, focusable);
        }
        return out;
    }

    /**
     * A row: layout codes 2 take the next image (-1 none), 0 and 1 the next text. Style 4 rows
     * can be focused.
     */
    public static FormItem createButton(ChoiceForm form, String[] texts, int[] images, int[] layout,
            boolean bold, boolean center, short style) {
        // Passes color -1, which createButton turns into 0.
        return createButton(form, texts, images, layout, bold, center, style, -1);
    }

    public static FormItem createButton(ChoiceForm form, String[] texts, int[] images, int[] layout,
            boolean bold, boolean center, short style, int color) {
        FormItem f = make(new FormItem(), form, BUTTON, null);
        f.texts = texts;
        f.images = images;
        f.parts = layout;
        f.bold = bold;
        f.center = center;
        f.style = style;
        f.color = color < 0 ? 0 : color;
        f.focusable = true;
        f.lineEnd = true;
        return f;
    }

    /** A focusable row with one text. */
    public static FormItem newOption(ChoiceForm form, String text) {
        // One text, no image (-1) and a single layout code 0, in the focusable style 4.
        return createButton(form, new String[] { text }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
    }

    /** A choice group, type 1 exclusive or 2 multiple, images[0] unchecked and images[1] checked. */
    public static FormItem createChoice(ChoiceForm form, String label, int type, String[] choices, int[] images) {
        FormItem f = make(new FormItem(), form, CHOICE, null);
        f.label = label;
        f.choiceType = type;
        f.texts = choices;
        f.images = images;
        // Every entry starts unchecked.
        f.checked = new boolean[choices.length];
        f.focusable = true;
        f.lineEnd = true;
        return f;
    }

    public static FormItem createCheckbox(ChoiceForm form, int style, boolean checked) {
        // A multiple-choice group of one entry with empty text, so only its box image is drawn.
        FormItem f = createChoice(form, null, 2, new String[] { "" }, new int[] { 1117248, 1117249 });
        f.style = (short) style;
        f.checked[0] = checked;
        return f;
    }

    /**
     * A text field. flags: 0x10000 password, 0x2000000 read only, 1 and 2 e-mail addresses,
     * 0x80000 no prediction.
     */
    public static FormItem createField(ChoiceForm form, String label, String text, int flags, int maxLength) {
        return createField(form, label, text, flags, maxLength, 1);
    }

    public static FormItem createField(ChoiceForm form, String label, String text, int flags, int maxLength, int rows) {
        FormItem f = make(new FormItem(), form, FIELD, text);
        f.label = label;
        f.flags = flags;
        f.maxLength = maxLength;
        // Row counts below 1 are raised to 1, so the box is always at least one line tall.
        f.rows = rows < 1 ? 1 : rows;
        f.editable = (flags & 0x2000000) == 0;
        f.focusable = true;
        f.lineEnd = true;
        return f;
    }

    public static FormItem createField(ChoiceForm form, String label, String text, int flags, int maxLength,
            boolean editable) {
        FormItem f = createField(form, label, text, flags, maxLength, 1);
        // Overrides the read-only state derived from the flags.
        f.editable = editable;
        return f;
    }

    public static FormItem createCodeField(ChoiceForm form, String label, String text, int length) {
        FormItem f = createField(form, label, text, 0, length, 1);
        // Makes edit open a NUMERIC TextBox instead of choosing from the flags.
        f.numeric = true;
        return f;
    }

    /** A popup: shows the selected entry; fire and the side keys step through the entries. */
    public static FormItem createPopup(ChoiceForm form, String[] choices, int openImage, int closedImage) {
        FormItem f = make(new FormItem(), form, POPUP, null);
        f.texts = choices;
        // Index 0 holds the closed image, which is the one paintContent and getHeight use.
        f.images = new int[] { closedImage, openImage };
        f.focusable = true;
        f.lineEnd = true;
        return f;
    }

    public static FormItem createRule(ChoiceForm form, String pattern) {
        FormItem f = make(new FormItem(), form, RULE, pattern);
        f.lineEnd = true;
        return f;
    }

    public static FormItem createSpacer(ChoiceForm form, int height, boolean lineEnd) {
        FormItem f = make(new FormItem(), form, SPACER, null);
        f.height = height;
        f.lineEnd = lineEnd;
        return f;
    }

    /** The width the label of the item takes on its line. */
    public static int labelWidth(Widget item, Object unused) {
        // Gives -1 for items that fill their line and the content width otherwise.
        return ((FormItem) item).getWidth();
    }

    /**
     * Appends text runs to out: pieces that fit the width, flowing after the items before them.
     * link runs can be focused and take the link color (color -1); space puts a space after the
     * run; lineEnd ends the line after the last piece.
     */
    public static void addTextRuns(ChoiceForm form, Vector out, Font font, String text, boolean link, int color,
            boolean lineEnd, boolean bold, boolean underline, int indent, boolean space, int width, char marker,
            boolean first) {
        // The space is added before splitting, so it ends up at the end of the last piece.
        if (space) {
            text = text + " ";
        }
        width -= 2 * PAD;
        while (text.length() > 0) {
            int n = text.length();
            // Shrinks the piece until it fits, but never below one character, so a glyph wider
            // than the width still makes progress; for example six 6-pixel characters at width 20
            // give the runs "abc" and "def".
            while (n > 1 && font.stringWidth(text.substring(0, n)) > width) {
                n--;
            }
            FormItem f = make(new FormItem(), form, RUN, text.substring(0, n));
            // Bold runs take a bold font of the same face and size as the given font.
            f.font = bold ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font;
            // A negative color gives the link blue 0x0000c0.
            f.color = color < 0 ? 0x0000c0 : color;
            f.focusable = link;
            // For runs the bold field means underline: textFont ignores it for RUN and
            // paintContent draws a line under the text when it is set.
            f.bold = underline;
            if (link && marker == '\ue001') {
                f.type = MAIL_LINK;
            }
            text = text.substring(n);
            // Every piece but the last ends its line; the last ends it only when lineEnd is asked
            // for.
            f.lineEnd = text.length() > 0 || lineEnd;
            out.addElement(f);
        }
    }

    // ---- values

    public String getText() {
        // BUTTON gives its first text, CHOICE the first checked entry or null, POPUP the selected
        // entry or null when out of range, and the other kinds their content.
        switch (kind) {
        case BUTTON:
            return texts.length > 0 ? texts[0] : "";
        case CHOICE:
            int i = getSelectedIndex();
            return i < 0 ? null : texts[i];
        case POPUP:
            return selection >= 0 && selection < texts.length ? texts[selection] : null;
        default:
            return content;
        }
    }

    public void setText(String s) {
        if (kind == BUTTON) {
            // A button keeps its text in texts[0], so it must have at least one text.
            texts[0] = s;
        } else {
            content = s == null ? "" : s;
        }
        changed();
    }

    /** A status line takes a new code; its text stays when none is given. */
    public void setText(short code, String s) {
        // The code is always replaced; a null text keeps the old content and sends no change
        // notice.
        this.code = code;
        if (s != null) {
            setText(s);
        }
    }

    /** The first checked entry, -1 when none is. */
    public int getSelectedIndex() {
        // For a popup the selection is returned as stored, without a range check.
        if (kind == POPUP) {
            return selection;
        }
        // Scans from the start, so in a multiple group the lowest checked index wins.
        for (int i = 0; checked != null && i < checked.length; i++) {
            if (checked[i]) {
                return i;
            }
        }
        return -1;
    }

    /** In an exclusive group checking one entry unchecks the others. */
    public void setSelectedIndex(int index, boolean on) {
        if (kind == POPUP) {
            selection = (short) index;
        } else if (checked != null && index >= 0 && index < checked.length) {
            // Only checking an entry in an exclusive group clears the others and moves the cursor
            // there; unchecking just clears that entry.
            if (choiceType == 1 && on) {
                for (int i = 0; i < checked.length; i++) {
                    checked[i] = false;
                }
                cursor = index;
            }
            checked[index] = on;
        }
        // The form is notified even when an out-of-range index changed nothing.
        changed();
    }

    public boolean isChecked(int index) {
        return checked != null && index >= 0 && index < checked.length && checked[index];
    }

    public void setFlag(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
        // Recomputed from the flag bit, so this also undoes an earlier enableEditing or editable
        // override.
        editable = (flags & 0x2000000) == 0;
        changed();
    }

    public void enableEditing() {
        // Sends no change notice, unlike setFlag.
        editable = true;
    }

    public void focus() {
        if (context != null) {
            context.setFocus(this);
        }
    }

    public void setStyle(int s) {
        style = (short) s;
    }

    private void changed() {
        if (context != null) {
            // Passes false here, while the key and editor paths pass true.
            context.notifyItemChanged(this, false);
        }
    }

    // ---- keys and editing

    public boolean onKeyPressed(int key) {
        int action = 0;
        try {
            // Key -5 is taken as FIRE directly; for other codes getGameAction may throw
            // IllegalArgumentException, in which case action stays 0 and no branch below handles
            // the key.
            action = key == -5 ? Canvas.FIRE : ScreenManager.getCanvas().getGameAction(key);
        } catch (IllegalArgumentException e) {
        }
        if (kind == CHOICE) {
            // The cursor stays within 0 to texts.length-1; UP on the first entry or DOWN on the
            // last returns false, leaving the key unhandled.
            if (action == Canvas.DOWN && cursor < texts.length - 1 || action == Canvas.UP && cursor > 0) {
                cursor += action == Canvas.DOWN ? 1 : -1;
                return true;
            }
            if (action == Canvas.FIRE) {
                // An exclusive group always checks the cursor entry; a multiple group toggles it.
                setSelectedIndex(cursor, choiceType == 1 || !checked[cursor]);
                context.notifyItemChanged(this, true);
                return true;
            }
        } else if (kind == POPUP && texts.length > 0
                && (action == Canvas.FIRE || action == Canvas.LEFT || action == Canvas.RIGHT)) {
            // LEFT adds length-1, which steps back with wrap-around; FIRE and RIGHT step forward.
            // With three entries and selection 0, LEFT gives (0+2)%3 = 2.
            selection = (short) ((selection + (action == Canvas.LEFT ? texts.length - 1 : 1)) % texts.length);
            context.notifyItemChanged(this, true);
            return true;
        } else if (kind == FIELD && editable && action == Canvas.FIRE) {
            edit();
            return true;
        }
        return false;
    }

    private void edit() {
        // Numeric fields win; otherwise low byte 1 or 2 selects EMAILADDR and anything else ANY.
        int c = numeric ? TextField.NUMERIC : (flags & 0xff) == 1 || (flags & 0xff) == 2 ? TextField.EMAILADDR : TextField.ANY;
        if ((flags & TextField.PASSWORD) != 0) {
            c |= TextField.PASSWORD;
        }
        if ((flags & TextField.NON_PREDICTIVE) != 0) {
            c |= TextField.NON_PREDICTIVE;
        }
        // The editor is at least as large as the current content, so setString can hold it, and at
        // least 1, since TextBox rejects a zero size; for example maxLength 0 with "abc" gives 3.
        int max = Math.max(Math.max(maxLength, content.length()), 1);
        TextBox box = new TextBox(label == null ? "" : label, null, max, c);
        try {
            // Content that breaks the constraints makes setString throw IllegalArgumentException;
            // the editor then opens empty.
            box.setString(content);
        } catch (IllegalArgumentException e) {
        }
        box.addCommand(ChoiceForm.OK_COMMAND);
        box.addCommand(ChoiceForm.CANCEL_COMMAND);
        box.setCommandListener(this);
        // This item is the command listener, so OK and Cancel both return through commandAction.
        ScreenManager.show(new DisplayableAdapter(box));
    }

    public void commandAction(Command c, Displayable d) {
        // The form is shown again for either command; only OK copies the edited text, so Cancel
        // keeps the old content.
        ScreenManager.show(context);
        if (c == ChoiceForm.OK_COMMAND) {
            content = ((TextBox) d).getString();
            context.notifyItemChanged(this, true);
        }
    }

    // ---- links: a focusable run carrying an address opens it

    private boolean isLink() {
        // A run counts as a link only when it is focusable and its Widget value, the address to
        // open, is non-empty.
        return kind == RUN && focusable && !StringUtil.isEmpty(value);
    }

    public Command[] getCommands() {
        return isLink() ? new Command[] { getDefaultCommand() } : null;
    }

    public Command getDefaultCommand() {
        if (!isLink()) {
            return null;
        }
        if (linkCommand == null) {
            // The label is locale string 170.
            linkCommand = new Command(LocaleStrings.getString(170), Command.ITEM, 1);
        }
        return linkCommand;
    }

    public boolean onCommand(Command c) {
        // Only the shared link command on a link run is handled; anything else returns false to
        // the caller.
        if (c != linkCommand || !isLink()) {
            return false;
        }
        // The type field tells MailController whether the address is a mail or another link.
        MailController.instance.openLink(value, type);
        return true;
    }

    // ---- Widget

    public void setSelected(boolean flag) {
        selected = flag;
    }

    private Font textFont() {
        // Bold selects the form's font 1 for every kind except RUN, whose bold means underline and
        // which keeps its own font.
        return bold && kind != RUN ? ChoiceForm.getFont(1) : font;
    }

    private int formWidth() {
        // Falls back to the screen width for an item not placed on a form.
        return context != null ? context.getWidth() : ScreenManager.getWidth();
    }

    /** Text, runs and rows of images are as wide as their content; the other items fill the line. */
    public int getWidth() {
        Font f = textFont();
        if (kind == RUN) {
            // A run is exactly as wide as its text, without padding.
            return f.stringWidth(content);
        }
        if ((kind == LABEL || kind == TEXT) && !lineEnd) {
            // Text that does not end its line is as wide as its text plus both margins, for
            // example 40 pixels of text gives 44; if that exceeds the form it gives -1 and fills
            // the line.
            int w = f.stringWidth(content) + 2 * PAD;
            return w <= formWidth() ? w : -1;
        }
        return -1;
    }

    public int getRows() {
        switch (kind) {
        case LABEL:
        case TEXT:
            // LABEL and TEXT have as many rows as wrap yields at the form width less padding.
            return wrap(content, textFont(), formWidth() - 2 * PAD).length;
        case CHOICE:
            // One row per entry plus one for a label.
            return texts.length + (label != null ? 1 : 0);
        case FIELD:
            // The field's rows plus one when there is a label line.
            return rows + (StringUtil.isEmpty(label) ? 0 : 1);
        default:
            return 1;
        }
    }

    public int getHeight() {
        int fh = textFont().getHeight();
        switch (kind) {
        case IMAGE:
            // Image height plus one text line when there is a caption.
            return StringUtil.loadImage(imageId).getHeight() + (StringUtil.isEmpty(content) ? 0 : fh);
        case LABEL:
        case TEXT:
            return getRows() * fh + PAD;
        case RUN:
            return fh;
        case CHOICE:
            // Every entry row is as tall as the larger of the font and the unchecked image.
            return (label != null ? fh : 0) + texts.length * Math.max(fh, imageHeight(images[0])) + PAD;
        case FIELD:
            // For example font height 12, one row and a label give 2*12+4+2 = 30.
            return getRows() * fh + 2 * PAD + 2;
        case BUTTON:
        case ROW:
            int h = fh;
            // Ids of -1 count as height 0 through imageHeight, so rows without icons get the font
            // height.
            for (int i = 0; i < images.length; i++) {
                h = Math.max(h, imageHeight(images[i]));
            }
            return h + 2 * PAD;
        case POPUP:
            return Math.max(fh, imageHeight(images[0])) + 2 * PAD;
        case RULE:
            return 5;
        default:
            // Among the kinds only SPACER reaches this branch.
            return height;
        }
    }

    private static int imageHeight(int id) {
        // Negative ids mean no image and load nothing.
        return id < 0 ? 0 : StringUtil.loadImage(id).getHeight();
    }

    public void paintContent(Graphics g, boolean isFocused, boolean highlight) {
        // The clip width is taken as the item's width for all drawing below.
        int w = g.getClipWidth();
        int h = getHeight();
        Font f = textFont();
        int fh = f.getHeight();
        g.setFont(f);
        // The selection background is filled before any content so the content draws over it.
        if (isFocused && selectable && (kind == BUTTON || kind == ROW || kind == POPUP || kind == RUN)) {
            g.setColor(ChoiceForm.selectedColor);
            g.fillRect(0, 0, w, h);
        }
        g.setColor(color);
        switch (kind) {
        case IMAGE:
            Image img = StringUtil.loadImage(imageId);
            g.drawImage(img, center ? w / 2 : 0, 0, Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));
            if (!StringUtil.isEmpty(content)) {
                // The caption sits directly under the image with the same alignment.
                g.drawString(content, center ? w / 2 : 0, img.getHeight(), Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));
            }
            break;
        case LABEL:
        case TEXT:
            String[] lines = wrap(content, f, formWidth() - 2 * PAD);
            for (int i = 0; i < lines.length; i++) {
                // Lines start PAD/2 pixels down and PAD in from the left, or centered at half the
                // width.
                g.drawString(lines[i], center ? w / 2 : PAD, PAD / 2 + i * fh, Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));
            }
            break;
        case RUN:
            g.drawString(content, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (bold) {
                // The underline ends at the trimmed width, so a trailing space from addTextRuns is
                // not underlined.
                g.drawLine(0, fh - 1, f.stringWidth(content.trim()), fh - 1);
            }
            break;
        case CHOICE:
            int y = 0;
            if (label != null) {
                g.drawString(label, PAD, y, Graphics.TOP | Graphics.LEFT);
                y += fh;
            }
            // Uses the same row height as getHeight so drawing and layout agree.
            int rh = Math.max(fh, imageHeight(images[0]));
            for (int i = 0; i < texts.length; i++) {
                if (isFocused && i == cursor) {
                    g.setColor(ChoiceForm.selectedColor);
                    g.fillRect(0, y, w, rh);
                }
                // Picks images[1] for a checked entry and images[0] otherwise.
                Image box = StringUtil.loadImage(images[checked[i] ? 1 : 0]);
                // The box is centered vertically in its row; the text follows it after the margin
                // and 2 more pixels.
                g.drawImage(box, PAD, y + (rh - box.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.setColor(color);
                g.drawString(texts[i], 2 * PAD + box.getWidth() + 2, y + (rh - fh) / 2, Graphics.TOP | Graphics.LEFT);
                y += rh;
            }
            break;
        case FIELD:
            int top = 0;
            if (!StringUtil.isEmpty(label)) {
                g.drawString(label, PAD, 0, Graphics.TOP | Graphics.LEFT);
                top = fh;
            }
            int x = labelWidth;
            g.setColor(isFocused ? ChoiceForm.selectedColor : 0xffffff);
            // The box starts at labelWidth and is filled white, or the selection color when
            // focused.
            g.fillRect(x + 1, top + 1, w - x - 2, rows * fh + 2);
            // Editable fields get a darker border than read-only ones.
            g.setColor(editable ? 0x808080 : 0xc0c0c0);
            g.drawRect(x, top, w - x - 1, rows * fh + 3);
            String shown = content;
            if ((flags & TextField.PASSWORD) != 0) {
                StringBuffer b = new StringBuffer();
                // Password content is shown as one '*' per character.
                for (int i = 0; i < content.length(); i++) {
                    b.append('*');
                }
                shown = b.toString();
            }
            // Multi-row fields wrap inside the box and lines beyond rows are not drawn; single-row
            // fields draw the content unwrapped.
            String[] fl = rows > 1 ? wrap(shown, f, w - x - 2 * PAD) : new String[] { shown };
            g.setColor(color);
            for (int i = 0; i < fl.length && i < rows; i++) {
                g.drawString(fl[i], x + PAD, top + 2 + i * fh, Graphics.TOP | Graphics.LEFT);
            }
            if (!StringUtil.isEmpty(suggestion) && rows == 1) {
                g.setColor(0x808080);
                // The suggestion starts right after the shown text.
                g.drawString(suggestion, x + PAD + f.stringWidth(shown), top + 2, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case BUTTON:
        case ROW:
            int px = PAD, t = 0, im = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] == 2) {
                    // A code 2 with no image left, or with id -1, takes no space.
                    int id = im < images.length ? images[im++] : -1;
                    if (id >= 0) {
                        Image icon = StringUtil.loadImage(id);
                        g.drawImage(icon, px, (h - icon.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                        px += icon.getWidth() + PAD;
                    }
                } else if (t < texts.length) {
                    g.setColor(color);
                    g.drawString(texts[t], px, (h - fh) / 2, Graphics.TOP | Graphics.LEFT);
                    // For layout {2, 0} the icon is drawn at PAD and the text starts at PAD plus
                    // the icon width plus PAD.
                    px += f.stringWidth(texts[t++]) + PAD;
                }
            }
            // Framed style 4 rows get a light separator along their bottom edge.
            if (framed && style == 4) {
                g.setColor(0xd0d0d0);
                g.drawLine(0, h - 1, w, h - 1);
            }
            break;
        case POPUP:
            Image arrow = StringUtil.loadImage(images[0]);
            // The closed image is right-aligned and the selected text drawn at the left.
            g.drawImage(arrow, w - PAD, (h - arrow.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
            g.setColor(color);
            String sel = getText();
            g.drawString(sel == null ? "" : sel, PAD, (h - fh) / 2, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x808080);
            g.drawRect(0, 0, w - 1, h - 1);
            break;
        case RULE:
            g.setColor(0x808080);
            g.drawLine(PAD, 2, w - PAD, 2);
            break;
        default:
            break;
        }
    }

    /** Splits text into lines that fit the width, breaking at spaces and line breaks. */
    static String[] wrap(String text, Font f, int width) {
        // Each paragraph between line breaks is taken on its own; one that fits is kept whole and
        // the break character is skipped.
        Vector v = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        int n = text.length();
        while (start < n) {
            int nl = text.indexOf('\n', start);
            int end = nl < 0 ? n : nl;
            if (f.substringWidth(text, start, end - start) > width) {
                // Scans forward while the prefix up to cut fits, remembering the last space; with
                // 1-pixel characters and width 7, "ab cdefgh" yields "ab" and "cdefgh".
                int cut = start + 1;
                int sp = -1;
                while (cut < end && f.substringWidth(text, start, cut + 1 - start) <= width) {
                    if (text.charAt(cut) == ' ') {
                        sp = cut;
                    }
                    cut++;
                }
                // Breaks at the last space after the start, or at cut when there is none; a first
                // character wider than the width still forms a line of one, so the loop always
                // advances.
                end = sp > start ? sp : cut;
                v.addElement(text.substring(start, end));
                // A space at the break is dropped so the next line does not begin with it.
                start = end < n && text.charAt(end) == ' ' ? end + 1 : end;
            } else {
                v.addElement(text.substring(start, end));
                start = end + 1;
            }
        }
        if (v.size() == 0) {
            // Empty or null text still gives one empty line, so row counts are never zero.
            v.addElement("");
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
