import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the shared resources once and makes the game's canvas current.
 */
public class MIDletMM extends MIDlet
{
	public static MIDletMM instance;

	protected void startApp()
	{
		if ( instance == null )
		{
			instance = this;
			GameContext.load();
			GameState.init();
		}
		javax.microedition.lcdui.Display.getDisplay( this ).setCurrent( Display.start() );
	}

	protected void pauseApp()
	{
		GameState.pause();
	}

	protected void destroyApp( boolean unconditional )
	{
		Display.stop();
	}

	public void exit()
	{
		destroyApp( true );
		notifyDestroyed();
	}
}
