/*
 * Base for screens drawn on the canvas owned by ScreenManager: subclasses paint and handle keys,
 * and repaint requests reach the canvas only while this screen is the current one. When fullScreen
 * is set, the reported size comes from the bounds given to setFullBounds instead of the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {

    public int width = 0;

    public int refreshPeriod;

    public int selectedIndex = -1;

    public long selectedId = -1L;

    public boolean fullScreen = false;

    public int fullX = 30;
    public int fullY = 45;
    public int fullWidth = 116;
    public int fullHeight = 146;

    public Screen() {
        // Width is read from the canvas once here, while getScreenHeight asks the canvas on every
        // call.
        width = ScreenManager.getCanvas().getWidth();
    }

    public abstract void paint(Graphics g);

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public final void repaint() {
        if (this == ScreenManager.getCurrent()) {
            ScreenManager.getCanvas().repaint();
        }
    }

    public final void flushRepaints() {
        if (this == ScreenManager.getCurrent()) {
            // serviceRepaints makes any pending paint run before this call returns.
            ScreenManager.getCanvas().serviceRepaints();
        }
    }

    public int getScreenWidth() {
        if (fullScreen) {
            return fullWidth;
        }
        return width;
    }

    public int getScreenHeight() {
        if (fullScreen) {
            return fullHeight;
        }
        return ScreenManager.getCanvas().getHeight();
    }

    /**
     * Keeps the smallest positive period asked for; the first call, or any smaller period, also
     * pauses the screen manager.
     */
    public final void setRefreshPeriod(int period) {
        if (refreshPeriod <= 0 || refreshPeriod > period) {
            refreshPeriod = period;
            ScreenManager.setPaused(true);
        }
    }

    public void onShow() {
    }

    public final void setFullBounds(int x, int y, int w, int h) {
        fullX = x;
        fullY = y;
        fullWidth = w;
        fullHeight = h;
    }
}
