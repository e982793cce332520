package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AppRouter;
import unnamed.ScreenManager;
import unnamed.SplashCanvas;

/**
 * Main MIDlet of the application.
 */
public class MobileClient extends MIDlet {
    /**
     * Guards mLaunched. Whoever launches the application sets mLaunched under this lock and notifies, so
     * startApp never waits once launch is done.
     */
    public static final Object mLock = new Object();
    public static boolean mLaunched = false;

    public MobileClient() {
        AppRouter.midlet = this;
        // Set the Midlet
        ScreenManager.setMidlet(this);
        // Show splash screen
        final SplashCanvas splash = new SplashCanvas(Display.getDisplay(this));
        splash.showCanvas();
        SplashCanvas.thread = new Thread(splash);
        SplashCanvas.thread.setPriority(Thread.MAX_PRIORITY);
        SplashCanvas.thread.start();
        // Let the splash thread take up the control
        try {
            // Sleeps one splash step so the high-priority splash thread can paint before the
            // application is launched here.
            Thread.sleep(SplashCanvas.getStep());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Thread/Class synchronization
        synchronized (MobileClient.mLock) {
            // The flag check keeps the application from being launched twice if the splash side
            // has already launched it.
            if (!MobileClient.mLaunched) {
                // Launch the application after displaying the splash screen
                SplashCanvas.launch(Display.getDisplay(this), this);
                MobileClient.mLaunched = true;
            }
            MobileClient.mLock.notify();
        }
    }

    public void startApp() throws MIDletStateChangeException {
        synchronized (MobileClient.mLock) {
            if (!MobileClient.mLaunched) {
                try {
                    // Only a single wait with no loop, so a spurious wakeup lets startApp go on
                    // before mLaunched is set.
                    MobileClient.mLock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
        // Start the activity tracker if it is not running yet.
        if (AppRouter.controller.isRunning()) {
            // do nothing
        } else {
            // startApp can run again after pauseApp, so the tracker is started only when it is not
            // already running.
            AppRouter.controller.start();
        }
    }

    public void pauseApp() {
        AppRouter.controller.pause();
    }

    public void destroyApp(boolean unconditional)
                                            throws MIDletStateChangeException {
        AppRouter.controller.destroy();
    }
}
