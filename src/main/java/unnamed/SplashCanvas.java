package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Displays the splash screen.
 */
public final class SplashCanvas extends GameCanvas implements Runnable
{
	// Thread for which run() does nothing
	public static Thread thread;
	
	public static boolean running = false;
	
	public static Object lock = new Object();
	
	// The display this canvas is shown on
	private Display display;
	
	// Time of the first painted frame
	private static long startTime = -1;

	private static Image logo;
	private static Image splash;

	private static Image buffer;
	
	private static final int[] colors = new int[]
	{
			0x00CCD5F3, 0x0099AAE6, 0x006680DA, 0x003355CD, 0x00002BC1
	};
	private static int[] delays = new int[]
	{
		0x00000064, 0x000000C8, 0x000000C8, 0x000000C8, 0x00000064
	};
	private static int step = 0;
	
	public SplashCanvas(Display display)
	{
		// Keys are queued, not suppressed, so one pressed while the main canvas takes over reaches it; the
		// key handlers below are empty.
		super(false);
		
		setFullScreenMode(true);
		this.display = display;
		
		initState();
	}
	
	
	/**
	 * A canvas that is never shown; only its run() is used.
	 */
	public SplashCanvas()
	{
		super(true);
	}
	
	
	public static void clearImages()
	{
		// Clearing the lock leaves later synchronized blocks on it with null, which throws.
		lock = null;
		logo = null;
		splash = null;
		buffer = null;
	}
	
	
	private static void initState()
	{
		step = 0xFA;
		
		// The result is discarded, so this line has no effect.
		Math.min(delays.length, colors.length);
	}
	
	
	public final void run()
	{
		if (Thread.currentThread() == thread)
		{
			return;
		}
	}
	
	
	public final void showCanvas()
	{
		display.setCurrent(this);
		refresh();
	}
	
	
	/**
	 * Starts the application controller.
	 */
	public static void launch(Display d, MIDlet m)
	{
		new MailController(d, m, true);
	}
	
	
	/**
	 * @return the step value.
	 */
	public static int getStep()
	{
		return step;
	}
	
	
	private void refresh()
	{
		if (!isShown())
		{
			// Don't bother repainting while the screen is inactive
			return;
		}
	
		Graphics g = getGraphics();
		paint(g);
		
		// The start time is set only once, since it is static and shared by every instance.
		if (startTime <= 0)
		{
			// Record the first paint time
			startTime = System.currentTimeMillis();
		}
	
		flushGraphics();
	}
	
	
	public final void paint(Graphics g)
	{
		drawSplash(g);
	}


	private void drawSplash(Graphics g)
		{
			// Both images are loaded again whenever either is missing, including after
			// clearImages.
			if (logo == null || splash == null)
			{
				try
				{
					logo = Image.createImage("/email/icons/op_logo.png");
					
					splash = null;
					try
					{
						splash = Image.createImage("/email/icons/splash.png");
					}
					catch (IOException e)
					{
					}
				}
				catch (IOException e)
				{
				}
			}
			
			int width = getWidth();
			int totalHeight = 0;

			// A new full-screen buffer is made on every paint.
			buffer = Image.createImage(width, getHeight());
			Graphics c = buffer.getGraphics();
			
			// A missing logo throws here. A missing splash, where the platform refuses null, fails
			// on the next drawImage.
			c.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
			totalHeight += logo.getHeight();
			
			c.drawImage(splash, 0, totalHeight, Graphics.TOP | Graphics.LEFT);
				
			// Draw image onto the canvas
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		
		public final void keyPressed(int k)
		{
		}
		
		
		public final void keyReleased(int k)
		{
		}
		
		
		public final void keyRepeated(int k)
		{
		}
	}
