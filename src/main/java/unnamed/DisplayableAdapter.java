/*
 * Wraps an LCDUI Displayable so it can be used as a Screen: setting the listener and adding or
 * removing commands go straight to the wrapped object, and paint draws nothing itself.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DisplayableAdapter extends Screen {
    public Displayable displayable;
    public DisplayableAdapter(Displayable displayable) {
        this.displayable = displayable;
    }
    public final void setListener(CommandListener listener) {
        displayable.setCommandListener(listener);
    }

    public final void addCommand(Command cmd) {
        displayable.addCommand(cmd);
    }

    public final void removeCommand(Command cmd) {
        displayable.removeCommand(cmd);
    }

    public final void paint(Graphics g) { }
}
