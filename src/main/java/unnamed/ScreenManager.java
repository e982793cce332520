package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Centralizes access to the screen and maintains the current screen.
 */
public final class ScreenManager
{
	private static boolean ready = false;
	private static MIDlet midlet;
	
	// Canvas that renders Screens
	private static MainCanvas canvas;
	
	// The MIDlet's display
	private static Display display;
	
	// The current Screen being displayed
	private static Screen current;
	
	
	/**
	 * Allows a Screen to be displayed directly on the screen.
	 */
	public static synchronized void show(Screen screen)
	{
		// Ensure display is available
		if (!init())
		{
			return;
		}
		
		// current is set once the canvas has the screen, so a key for the screen shown reaches it.

		if (screen == null)
		{
			// Use empty displayable
			current = screen;
			setDisplayable(null);
			return;
		}

		if (screen instanceof DisplayableAdapter)
		{
			// The canvas drops its screen so it no longer draws while another displayable is
			// shown.
			canvas.setScreen(null);
			current = screen;

			// Use custom displayable
			setDisplayable(((DisplayableAdapter) screen).displayable);
		}
		else
		{
			// Use standard displayable canvas
			canvas.setScreen(null);
			// Setting null first makes the canvas let go of any previous screen before it takes
			// the new one.
			canvas.setScreen(screen);
			current = screen;
			setDisplayable(canvas);
			canvas.repaint();
		}
	}	

	
	/**
	 * Shows the current Screen again once the splash screen is gone.
	 */
	public static void start()
	{
		if (current != null)
		{
			show(current);
		}
	}
	
	
	/**
	 * @param val Set to true to pause the canvas timer.
	 */
	public static void setPaused(boolean val)
	{
		if (canvas != null)
		{
			canvas.setTimerPaused(val);
		}
	}
	
	
	/**
	 * Immediately updates the contents of the canvas.
	 */
	public static void flush()
	{
		if (canvas != null)
		{
			canvas.serviceRepaints();
		}
	}
	
	
	/**
	 * @return the Screen that is currently being displayed on the MIDlet.
	 */
	public static Screen getCurrent()
	{
		return current;
	}
	
	
	/**
	 * @param m
	 *            the application's MIDlet.
	 */
	public static void setMidlet(MIDlet m)
	{
		midlet = m;
	}
	
	
	/**
	 * Retrieves the width of the screen.
	 * @return the usable screen width, or -1 if no value can be determined.
	 */
	public static int getWidth()
	{
		// Ensure display is available
		if (!init())
		{
			return -1;
		}
		
		return canvas.getWidth();
	}
	
	
	/**
	 * @return the MIDP Canvas for displaying UI elements, null if one is not available.
	 */
	public static Canvas getCanvas()
	{
		// Ensure display is available
		if (!ScreenManager.init())
		{
			return null;
		}
		
		return canvas;
	}
	
	
	/**
	 * Removes the current screen from the display.
	 */
	public static synchronized void clear()
	{
		// Reset currently rendered screen
		current = null;
		if (canvas != null)
		{
			canvas.setScreen(null);
		}
	}
	
	
	private static void setDisplayable(Displayable d)
	{
		// Only a real change of displayable goes to the Display, so showing the same one again
		// has no effect.
		if (display.getCurrent() != d)
		{
			display.setCurrent(d);
		}
	}
	
	
	/**
	 * Releases references so that the garbage collector can free this resource.
	 */
	public static void reset()
	{
		// After reset, the next call to init fetches the display again and builds a new canvas.
		clear();
		display = null;
		ready = false;
		System.gc();
	}
	
	
	private static boolean init()
	{
		if (!ready)
		{
			// setMidlet must be called first. A null midlet throws here before the null check
			// below.
			synchronized (midlet)
			{
				if (!ready)
				{
					display = Display.getDisplay(midlet);
					
					// ready stays false if no display is available, so callers get -1 or null and
					// nothing is shown.
					if (midlet != null && display != null)
					{
						canvas = new MainCanvas();
						ready = true;
					}
				}
			}
		}
			
		return ready;
	}
}
