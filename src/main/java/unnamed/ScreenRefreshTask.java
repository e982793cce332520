/*
 * Timer task that calls onShow on its screen on each run; after clearScreen, any remaining runs do
 * nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class ScreenRefreshTask extends TimerTask {
    private Screen screen;

    public ScreenRefreshTask(MainCanvas canvas, Screen screen) {
        this.screen = screen;
    }

    public final void run() {
        Screen shown = screen;
        if(shown != null) {
            shown.onShow();
        }
    }

    public final void clearScreen() {
        screen = null;
    }
}
