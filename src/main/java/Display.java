import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas and its loop: a thread ticks the screen in
 * front every few tens of milliseconds and repaints it. Keys pressed since the
 * last tick are kept as bits that isKeyHeld tests.
 */
public class Display implements Runnable
{
	public static final int	width		= 240, height = 320;
	public static int		screenWidth	= width, screenHeight = height, halfSpan = width >> 1;
	public static Random	random		= new Random();
	public static Screen	canvas;

	private static final Object	lock	= new Object();
	private static int			pressed, keys;
	private static Thread		thread;

	public static Canvas start()
	{
		if ( canvas == null )
			canvas = new Screen();
		if ( thread == null )
		{
			thread = new Thread( new Display() );
			thread.start();
		}
		return canvas;
	}

	public static void stop()
	{
		thread = null;
	}

	public void run()
	{
		while ( thread == Thread.currentThread() )
		{
			long t = System.currentTimeMillis();
			synchronized ( lock )
			{
				keys = pressed;
				pressed = 0;
				try
				{
					GameState.tick();
				}
				catch ( Throwable e )
				{
					e.printStackTrace();
				}
			}
			canvas.repaint();
			canvas.serviceRepaints();
			ResourceLoader.sleep( ( int ) ( 40 - ( System.currentTimeMillis() - t ) ) );
		}
	}

	public static boolean isKeyHeld( int mask )
	{
		return ( keys & mask ) != 0;
	}

	// a key that has been acted on counts no more in this tick
	public static void feedback( int key )
	{
		keys &= ~key;
		repaint();
	}

	public static void repaint()
	{
		if ( canvas != null )
			canvas.repaint();
	}

	public static int keyMask( int code, int action )
	{
		switch ( code )
		{
			case Canvas.KEY_NUM2: return 0x8000;
			case Canvas.KEY_NUM8: return 0x4000;
			case Canvas.KEY_NUM4: return 0x80;
			case Canvas.KEY_NUM6: return 0x200;
			case Canvas.KEY_NUM5: return 0x10000;
			case Canvas.KEY_NUM0: return 0x20000;
			case Canvas.KEY_STAR: case -6: return 0x400;
			case Canvas.KEY_POUND: case -7: return 0x800;
		}
		switch ( action )
		{
			case Canvas.UP: return 0x40;
			case Canvas.DOWN: return 0x10;
			case Canvas.LEFT: return 0x80;
			case Canvas.RIGHT: return 0x200;
			case Canvas.FIRE: return 0x20;
		}
		return 0;
	}

	public static void press( int mask )
	{
		synchronized ( lock )
		{
			pressed |= mask;
		}
	}

	/** The canvas made current by the MIDlet: paints the screen in front and takes the keys. */
	static class Screen extends Canvas
	{
		Screen()
		{
			setFullScreenMode( true );
		}

		public void paint( Graphics g )
		{
			synchronized ( lock )
			{
				try
				{
					GameState.paint( g );
				}
				catch ( Throwable e )
				{
					e.printStackTrace();
				}
			}
		}

		protected void keyPressed( int code )
		{
			int action = 0;
			try
			{
				action = getGameAction( code );
			}
			catch ( Exception e )
			{
			}
			press( keyMask( code, action ) );
		}

		protected void keyRepeated( int code )
		{
			keyPressed( code );
		}

		protected void hideNotify()
		{
			GameState.pause();
		}
	}
}
