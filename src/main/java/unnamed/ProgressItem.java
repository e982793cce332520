/*
 * Draws a form item as either a tip panel (mode 1) or a three-dot spinner (mode 3), and create
 * starts it in mode 1. In tip mode it draws a framed panel, a fixed icon, and a tip image picked
 * from frame, layout, locale and whether the item is current; the next-tip command advances frame
 * and asks the form to refresh. In spinner mode each setSelected call moves the animation one of
 * eight positions and notifies the form. The colors and cell size are static, so they apply to
 * every instance.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressItem extends Widget {
    /**
     * highlightColor fills the panel and normalColor draws its border, unless the item is current,
     * when both use the form's selected color.
     */
    public static int highlightColor = 0xf7dfad;
    public static int normalColor = 0xf16425;
    public static short cellSize = 12;
    private short frame = 0;
    /**
     * frame cycles through 0..cellSize/stepSize-1; with 12 and 4 that is 0, 1, 2.
     */
    public static int stepCount = 4;
    private Image icon;
    private Command nextTipCommand;
    public int offsetX = 0;
    public int stepSize = 1;
    public int itemHeight;

    private short mode;
    private int spinnerFrame = 0;
    private static final int[] spinnerColors = {0x46a5, 0x7fa2d2, 0xe5ecf6};
    private static final short[] spinnerOffsets =
                            {22, 0, 38, 6, 44, 22, 38, 38, 22, 44, 6, 38, 0, 22, 6, 6};

    private ProgressItem(ChoiceForm form) {
        context = form;
    }

    public static ProgressItem create(ChoiceForm form) {
        ProgressItem pi = new ProgressItem(form);
        pi.mode = 1;
        pi.icon = StringUtil.loadImage(1117968);
        Image leftAnchor = StringUtil.loadImage(AccountStore.TIPS_IMAGES);
        // The item is 10 pixels taller than the tips image.
        pi.itemHeight = leftAnchor.getHeight() + 10;
        pi.stepSize = stepCount;
        // When getLocale is not 0, offsetX becomes 3 (12/4), shifting every tip image index by
        // three.
        if (LocaleStrings.getLocale() != 0) {
            pi.offsetX += cellSize / stepCount;
        }
        pi.visible = true;
        pi.enabled = true;
        pi.nextTipCommand = form.createCommand(LocaleStrings.getString(191));
        return pi;
    }
    
    public static void setColors(int highlight, int normal) {
        highlightColor = highlight;
        normalColor = normal;
    }
    
    public final void paintContent(Graphics g, boolean isCurrent, boolean isHighlighted) {
        if (mode == 1) {
            int w, h, outline, fill;
            int verOffset = 0, horOffset = 0;

            outline = ProgressItem.highlightColor;
            fill = ProgressItem.normalColor;
            boolean rtl = false;
            horOffset = 0;

            final int layout = AccountStore.getBrand();
            if (isCurrent) {
                outline = fill = ChoiceForm.selectedColor;
            }
            w = g.getClipWidth();
            h = itemHeight;
            g.setColor(fill);
            // The border sits 2 pixels inside the item and the filled panel 4 pixels inside.
            g.drawRect(2, 2, w - 2 * 2 - 1, itemHeight - 2 * 2 - 1);
            g.setColor(outline);
            g.fillRect(horOffset + 4, verOffset + 4, w - 4 * 2, h - 4 * 2);
            
            int iconX = 8;
            g.drawImage(icon, horOffset + iconX, verOffset + 4, Graphics.TOP | Graphics.LEFT);
 
            
            // The image index is TIPS_IMAGES plus the current frame. Half a cell (6) is added when
            // the item is not current or when layout 1, 2 or 3 is used.
            int index = AccountStore.TIPS_IMAGES + frame;
            if (layout != -1) {
                if ((short) layout == 7) {
                    rtl = false;
                }
                switch ((short) layout) {
                case 2:
                    rtl = true;
                    break;
                case 1:
                    rtl = true;
                    break;
                case 3:
                    rtl = true;
                    break;
                }
            }
            // Same as not current or rtl; only layouts 1, 2 and 3 set rtl.
            if ((!isCurrent) || ((rtl) && (isCurrent))) {
                index += cellSize / 2;
            }
            // Example: current item, frame 1, layout 0 and locale 0 loads TIPS_IMAGES+1; the same
            // item when not current loads TIPS_IMAGES+7.
            Image tipImage = StringUtil.loadImage(index + offsetX);
            int x, y;
            horOffset += icon.getWidth() + iconX;
            x = horOffset + 2;
            // The tip image is centered vertically and placed 2 pixels right of the icon.
            y = verOffset + (h - tipImage.getHeight()) / 2;
            g.drawImage(tipImage, x, y, Graphics.TOP | Graphics.LEFT);
        }// progress mode
        // Draw an spinner
        if (mode == 3) {
            int i, cx, cy, ch, cw, j;
            ch = g.getClipHeight();
            cw = g.getClipWidth();
            g.setColor(0xffffff);
            g.fillRect(0, 0, cw, ch);

            // Centers the 44-pixel spinner box and moves it up and left by 4; for a 100-pixel clip
            // width cx is 24.
            cx = (cw - 44) / 2 - 4;
            cy = (ch - 44) / 2 - 4;
            j = spinnerFrame;
            int k;
            // Draw 3 dots within a 44 spinner with certain size.
            for (i = 0; i < 3; i++) {
                g.setColor(spinnerColors[i]);
                // Dot i trails the head by i positions, wrapping modulo 8, and position k reads
                // its x and y at offsets 2k and 2k+1; spinnerFrame 1 draws dots at positions 1, 0
                // and 7.
                k = j - i;
                k = (k < 0) ? k + 8 : k;
                g.fillArc(cx + spinnerOffsets[k * 2], cy + spinnerOffsets[k * 2 + 1], 4, 4, 0, 360);
            }
        }// spinner mode
    }

    public final Command getDefaultCommand() {
        return null;
    }

    public final Command[] getCommands() {
        // Only modes 1 and 4 offer the next-tip command.
        if ((mode != 1) && (mode != 4)) {
            return null;
        }
        return new Command[]{nextTipCommand};
    }

    public final int getRows() {
        return itemHeight;
    }

    public final int getHeight() {
        return itemHeight;
    }

    public final int getWidth() {
        return -1;
    }

    public final boolean onCommand(Command command) {
        boolean ret = false;
        if ((mode == 1) || (mode == 4)) {
            if (command == nextTipCommand) {
                // With stepSize 4 from create, frame goes 0, 1, 2, then back to 0.
                frame++;
                if (frame >= cellSize / stepSize) {
                    frame = 0;
                }
                context.refresh();
                ret = true;
            }
        }
        return ret;
    }

    public final void setSelected(boolean status) {
        // Advance the spinner animation.
        if (mode == 3) {
            // Each call moves one position whatever status is, wrapping after 8.
            spinnerFrame++;
            if (spinnerFrame >= 8) {
                spinnerFrame = 0;
            }
            context.notifyItemChanged(this, false);
        }
    }

    public final boolean onKeyPressed(int keyCode) {
        return super.onKeyPressed(keyCode);
    }
}
