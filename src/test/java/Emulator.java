/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's Headless mode, on
 * the system class loader so that the tests share the game's statics.
 */
public class Emulator
{
	public static synchronized void start() throws Exception
	{
		// Only one thread may launch the MIDlet, so the check runs while synchronized.
		if ( MIDletMM.instance == null )
		{
			final String[] args = { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "MIDletMM" };
			Thread t = new Thread()
			{
				public void run()
				{
					org.microemu.app.Headless.main( args );
				}
			};
			// A daemon thread keeps the emulator from holding the JVM open after the tests.
			t.setDaemon( true );
			t.start();
		}
		// Waits up to 10 s for the MIDlet and its canvas.
		for ( int i = 0; i < 500 && ( MIDletMM.instance == null || Display.canvas == null ); i++ )
			Thread.sleep( 20 );
		ticks( 2 );
	}

	/** Presses the keys of the mask and lets the loop take them. */
	public static void press( int mask ) throws Exception
	{
		Display.press( mask );
		ticks( 3 );
	}

	public static void ticks( int n ) throws Exception
	{
		// A tick is taken as 45 ms of wall time; results depend on the game loop running within
		// it.
		Thread.sleep( 45L * n );
	}
}
