/*
 * Full-screen canvas that passes painting and key events to the current Screen and reports key
 * activity to AppRouter. setScreen swaps the screen: it cancels the running Timer and detaches
 * every refresh task made so far, so a run already queued cannot reach the old screen. When the
 * new screen's refreshPeriod is positive, it schedules a ScreenRefreshTask that calls onShow at
 * that fixed period. setTimerPaused uses the same task list, so setScreen must run first to create
 * it.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {

    public Screen screen;
    public Timer timer;
    private boolean painting;
    /**
     * Static, so every canvas shares one task list; the first setScreen call creates it.
     */
    private static Vector tasks;

    public MainCanvas() {
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        if(screen != null && !painting) {
            try {
                screen.paint(g);
            } catch(Throwable e) {
                return;
            } finally {
                painting = false;
            }
            return;
        }
    }

    public final void keyPressed(int keyCode) {
        AppRouter.onUserActivity();
        if(screen != null) {
            screen.keyPressed(keyCode);
        }
        // Checked after forwarding because the screen's key handler may have cleared the screen;
        // unreferenced objects are then collected.
        if(screen == null) {
            System.gc();
        }
    }

    public final void keyReleased(int keyCode) {
        AppRouter.onUserActivity();
    }

    public final void keyRepeated(int keyCode) {
        AppRouter.onUserActivity();
        if(screen != null) {
            screen.keyReleased(keyCode);
        }
    }

    public final void sizeChanged(int width, int height) {
    }

    public final void showNotify() {
        AppRouter.onUserActivity();
        if(screen != null) {
            screen.onShow();
        }

        repaint();
    }

    public final synchronized void setScreen(Screen newScreen) {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        int index;
        if(tasks != null) {
            for(index = 0; index < tasks.size(); ++index) {
                ScreenRefreshTask refreshTask = (ScreenRefreshTask)tasks.elementAt(index);
                // Nulls the task's screen, so a run that is already queued does nothing once the
                // timer is cancelled.
                refreshTask.clearScreen();
            }

            tasks.removeAllElements();
        } else {
            tasks = new Vector();
        }

        screen = newScreen;
        // refreshPeriod is the refresh period in milliseconds; zero or less means no timer.
        if(screen != null && screen.refreshPeriod > 0) {
            timer = new Timer();
            ScreenRefreshTask newTask = new ScreenRefreshTask(this, screen);
            tasks.addElement(newTask);
            timer.schedule(newTask, screen.refreshPeriod, screen.refreshPeriod);
        }

    }

    /**
     * Tasks created here are added to tasks too, so setScreen detaches them as well.
     */
    public final void setTimerPaused(boolean paused) {
        if(paused && timer != null) {
            timer.cancel();
            timer = null;
        }

        if(timer == null && screen != null && screen.refreshPeriod > 0) {
            timer = new Timer();
            ScreenRefreshTask newTask = new ScreenRefreshTask(this, screen);
            tasks.addElement(newTask);
            timer.schedule(newTask, screen.refreshPeriod, screen.refreshPeriod);
        }

    }
}
