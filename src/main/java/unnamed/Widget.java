/*
 * Abstract base for screen elements: subclasses draw, size and select themselves, while the
 * default key and command hooks return false and the show and hide hooks do nothing. setTimeout
 * marks the widget as timed and sets a deadline timeout milliseconds from now; resetTimer moves
 * that deadline forward again from the current time.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	public int timeout = 1000;
	public boolean timedOut = false;
	/**
	 * Stays -1 until resetTimer first runs.
	 */
	public long deadline = -1L;

	public Widget() {

	}

	public final void setTimeout(int pTimeout) {
		timedOut = true;
		// timeout is assigned before resetTimer, which reads it to compute the deadline.
		timeout = pTimeout;
		resetTimer();
	}

	public final void resetTimer() {
		// For example a timeout of 1000 puts the deadline one second after the current time.
		deadline = System.currentTimeMillis() + timeout;
	}

	public boolean onKeyPressed(int pKey) {
		return false;
	}

	public boolean onKeyReleased(int pKey) {
		return false;
	}

	public abstract void paintContent(Graphics pGraphics, boolean pFocused,
			boolean pHighlighted);

	public abstract void setSelected(boolean pSelected);

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getRows();

	public Command[] getCommands() {
		return null;
	}

	public Command getDefaultCommand() {
		return null;
	}

	public boolean onCommand(Command pCommand) {
		return false;
	}

	public void onShow() {

	}

	public void onHide() {

	}

	public short type;
	public String text;
	public boolean visible = true;
	public boolean enabled = true;
	public short alignment = 0;
	public short style = 1;
	public boolean focusable = true;
	public boolean selected = false;
	public boolean dirty = false;
	public ChoiceForm context;
	public Widget parent;
	public Widget next;
	public int index;
	public int count;
	public Widget left = null;
	public Widget right = null;
	public String value;
	public boolean selectable = true;
	public boolean lineEnd = false;


}
