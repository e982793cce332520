/*
 * Declares the callbacks a form's owner implements: handling a command, listing an item's
 * commands, noting an item change and answering whether it may close.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandHandler {
  public abstract void handleCommand(Command event, Widget item, ChoiceForm dialog);

  public abstract Command[] getCommands(Widget item);

  public abstract void onItemChanged(Widget item);

  public abstract boolean canClose();
}
