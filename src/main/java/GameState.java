import javax.microedition.lcdui.Graphics;

/**
 * The screens around GameController: the menus, the in-game dialogs and
 * panels, the pages, the career and the tutorial tables.
 */
public class GameState
{
	public static Sprite		header, footer;

	// HudLayer's page state
	public static int			roundPhase, activeSlot, focusIndex;
	public static boolean		ready, sessionFlag, roundFlag;

	// career
	public static int			careerStage, rescueCount, winPercent, ratioPercent;
	public static final int[]	bankOptions		= { 1000 };
	public static byte[]		challengeStates	= new byte[ 5 ];

	// tutorial tables
	public static byte[][][]	scriptedCards	= new byte[ 7 ][ 3 ][];
	public static short[][][]	scriptLines		= new short[ 7 ][][];
	public static byte[][]		stageTable		= new byte[ 2 ][];

	public static void init()
	{
	}

	public static void applyOptions()
	{
	}

	public static void tick()
	{
	}

	public static void paint( Graphics g )
	{
	}

	public static void pause()
	{
	}

	public static boolean canStart()
	{
		return false;
	}

	public static MenuItem openMenu( char[][] labels, int selected )
	{
		return null;
	}

	public static MenuItem openAmountMenu( char[] text, int n )
	{
		return null;
	}

	public static void showChoices( char[][] lines, char[][] extra, long time )
	{
	}

	public static void showTimed( char[] line0, char[] line1, long time )
	{
	}

	public static void showPending()
	{
	}

	public static void showPanel( int kind, char[] line0, char[] line1 )
	{
	}

	public static void showPrompt( int a, int b, int c, int entry )
	{
	}

	public static void dismissDialog( int n )
	{
	}

	public static void setPhase( int a, int b )
	{
	}

	public static boolean isOverlayActive()
	{
		return false;
	}

	public static void resetRound()
	{
	}

	public static void updateStats()
	{
	}

	public static void finishSession( boolean won )
	{
	}

	public static void renderBackground( Graphics g )
	{
	}
}
