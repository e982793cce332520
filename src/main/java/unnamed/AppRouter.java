package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application router: drives the MIDlet lifecycle, builds the event arrays handled by the
 * controller, keeps the history of shown screens and watches for user inactivity.
 */
public abstract class AppRouter implements Runnable
{
	// Root router
	public static AppRouter controller;
	
	public static MIDlet midlet;
	
	// Session slots shared by all mail sessions
	public static SlotPool slots;
	
	// Screens shown through the router, the last one on top
	private static Vector history = new Vector();
	
	// Time of the last key press
	private static long lastActivity = System.currentTimeMillis();
	
	private static boolean alertShown = false;
	private static boolean busy = false;
	private static boolean stopped = false;
	
	public Display display;
	
	// Event being handled
	public Object[] pendingArgs;
	
	// When set, the last screen is shown again instead of a new event
	public boolean retryPending = false;
	
	// State asked for after a sign-in
	public int nextAction;
	
	private boolean running = false;
	private Thread routerThread;
	
	
	public abstract int handleEvent(Object[] args);
	
	public abstract int initSession();
	
	public abstract int initialize();
	
	public abstract int pauseApplication();
	
	public abstract int destroyApplication() throws MIDletStateChangeException;
	
	public abstract long getTimeout();
	
	public abstract void alertInactivity(boolean show);
	
	public abstract void touchClock();
	
	
	/**
	 * @return false before the first start and after a pause.
	 */
	public final boolean isRunning()
	{
		return running;
	}
	
	
	/**
	 * First start: the session is set up on the router thread while the first screen is shown.
	 * After a pause the saved screen comes back.
	 */
	public final void start()
	{
		running = true;
		lastActivity = System.currentTimeMillis();
		// The thread is made only once; a start after a pause reuses it.
		if (routerThread == null)
		{
			routerThread = new Thread(this);
			routerThread.start();
		}
		// Runs on every start, the first one and each one after a pause.
		initialize();
	}
	
	
	public final void pause()
	{
		running = false;
		pauseApplication();
	}
	
	
	public final void destroy() throws MIDletStateChangeException
	{
		running = false;
		// destroyApplication runs at most once; stopped also ends the router loop.
		if (!stopped)
		{
			stopped = true;
			destroyApplication();
		}
	}
	
	
	/**
	 * Router loop: sets up the session, then alerts the user when no key was pressed for the
	 * controller's timeout, and ends the program when the alert is still unanswered after
	 * another timeout.
	 */
	public void run()
	{
		// The session is set up on the router thread, so start does not wait for it.
		initSession();
		while (!stopped)
		{
			try
			{
				// Checked once a second, so the alert can come up to about a second after the
				// timeout.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			if (running && !stopped && System.currentTimeMillis() - lastActivity >= getTimeout())
			{
				// Restarting the clock gives the user a full timeout before the next call; the
				// argument is true for the first alert and false while it is still shown.
				lastActivity = System.currentTimeMillis();
				alertInactivity(!alertShown);
			}
		}
	}
	
	
	/**
	 * Shows a screen and puts it on top of the history. A screen already in the history drops
	 * the screens above it.
	 */
	public void enterScreen(Screen s)
	{
		// A null screen is shown but not recorded.
		if (s != null)
		{
			int i = history.indexOf(s);
			if (i > -1)
			{
				// Drops this screen and all above it, so it is listed only once, now on top.
				history.setSize(i);
			}
			history.addElement(s);
		}
		ScreenManager.show(s);
	}
	
	
	/**
	 * Drops the screen history; its screens are being released.
	 */
	public void clearHistory()
	{
		history.removeAllElements();
	}
	
	
	/**
	 * Leaves the top screen and shows the one below it.
	 */
	public final void goBack()
	{
		if (history.size() > 0)
		{
			history.removeElementAt(history.size() - 1);
		}
		// With a single screen the history empties and nothing new is shown.
		if (history.size() > 0)
		{
			ScreenManager.show((Screen) history.lastElement());
		}
	}
	
	
	public static boolean hasHistory()
	{
		// More than one screen means there is one to go back to.
		return history.size() > 1;
	}
	
	
	public static boolean needsRefresh()
	{
		return history.size() > 0;
	}
	
	
	public static void onUserActivity()
	{
		lastActivity = System.currentTimeMillis();
		if (controller != null)
		{
			controller.touchClock();
		}
	}
	
	
	/**
	 * @return true while the inactivity alert is shown and not answered.
	 */
	public static boolean isLocked()
	{
		// A busy state hides the lock.
		return alertShown && !busy;
	}
	
	
	public static boolean isStopped()
	{
		return stopped;
	}
	
	
	public static void setBusy(boolean b)
	{
		busy = b;
		if (!b)
		{
			// Ending a busy state also clears the alert.
			alertShown = false;
		}
	}
	
	
	public static void setAlertShown(boolean b)
	{
		alertShown = b;
	}
	
	
	private static Object[] event(int code)
	{
		// Nine slots: slot 0 holds the code as a Short, and the rest stay null until filled.
		Object[] ev = new Object[9];
		ev[0] = new Short((short) code);
		return ev;
	}
	
	
	/**
	 * @return the home event.
	 */
	public static Object[] homeEvent()
	{
		return event(4112);
	}
	
	
	/**
	 * @return the event opening the message list, with an optional status text.
	 */
	public static Object[] listEvent(String text)
	{
		Object[] ev = event(4096);
		ev[1] = text;
		return ev;
	}
	
	
	/**
	 * @return the event opening the selected message: 0 opens it, 1 and -1 page forward and back.
	 */
	public static Object[] messageEvent(short dir, Object[] next)
	{
		Object[] ev = event(4102);
		ev[1] = new Short(dir);
		ev[5] = next;
		return ev;
	}
	
	
	/**
	 * @return a composer event (4097 new, 4098 reply, 4099 reply all, 4100 forward) with the
	 *         default address and the event to return to.
	 */
	public static Object[] composeEvent(short code, String value, Object[] next, boolean replay)
	{
		Object[] ev = event(code);
		ev[1] = value;
		ev[3] = next;
		ev[4] = new Boolean(replay);
		return ev;
	}
	
	
	public static Object[] typedEvent(short code, Object[] next)
	{
		Object[] ev = event(code);
		ev[5] = next;
		return ev;
	}
	
	
	/**
	 * @return the passcode event: the event to run after the code, and the one restoring the
	 *         current screen on cancel.
	 */
	public static Object[] passcodeEvent(Object[] ev, Object[] next)
	{
		Object[] chained = event(4107);
		chained[1] = ev;
		chained[2] = next;
		return chained;
	}
	
	
	/**
	 * @return a snapshot of the current screen: state, saved state, subscreen, pending event and
	 *         the Screen shown.
	 */
	public static Object[] snapshotEvent()
	{
		MailController c = MailController.instance;
		Screen shown = ScreenManager.getCurrent();
		Object[] ev = event(4116);
		ev[1] = new Integer(c.state);
		ev[2] = new Integer(c.savedState);
		// Slot 3 holds the screen only when it is a ChoiceForm.
		ev[3] = shown instanceof ChoiceForm ? shown : null;
		ev[4] = c.pendingArgs;
		ev[5] = shown;
		return ev;
	}
	
	
	/**
	 * @return the event moving to a controller state; -1 shows the current state again.
	 */
	public static Object[] actionFor(int view)
	{
		Object[] ev = event(4105);
		ev[1] = new Integer(view);
		return ev;
	}
}
