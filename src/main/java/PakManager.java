import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The player at a seat, human or computer, and the character paks.
 */
public class PakManager
{
	public static byte[]	choices		= new byte[ 3 ];
	public static boolean[]	loaded		= new boolean[ 12 ];
	public static Sprite[]	pakImages	= new Sprite[ 12 ];

	public char[]			name;
	public String			nameText;
	public int				characterId, posX, posY;
	public Hand				hand;
	public ScoreCounter		bank;
	public AnimPlayer		avatar;
	public ImageEffect		effect;
	public char[]			cachedLabel;
	public boolean			seated, inRound, smallBlind, bigBlind, revealAlways, revealOnTie;
	public int				stake, contribution, pendingChoice, lastChoice, lastAction, turnCounter;
	public long				handScore, altHandScore, nextChatterTime;
	public int				handsPlayed, soloWins, splitWins, showdownWins, lateWins, roundsReached, winCount,
			secondaryCount, biggestWin;
	public long				totalWon;

	public PakManager( int kind, int characterId, int x, int y, boolean flag )
	{
		this.characterId = characterId;
		posX = x;
		posY = y;
		hand = new Hand( 5 );
		bank = new ScoreCounter( 0 );
		seated = true;
	}

	public PakManager()
	{
		this( 1, -1, 0, 0, false );
	}

	public void save( DataOutputStream ds )
	{
	}

	public void load( DataInputStream ds )
	{
	}

	public void beginTurn()
	{
	}

	public void takeTurn( int seat )
	{
	}

	public int postBlind( int n )
	{
		return 0;
	}

	public int maxBet()
	{
		return 0;
	}

	public void playTurn()
	{
	}

	public void playScripted()
	{
	}

	public void say( char[] text, long time, int a, int b )
	{
	}

	public void sayText( String text, long time, int a, int b )
	{
	}

	public void speak( char[] text, int time )
	{
	}

	public char[] chatter( int kind )
	{
		return null;
	}

	public void dismissSpeech()
	{
	}

	public void drawBubble( Graphics g, int seat, int offsetX )
	{
	}

	public void gesture( int n )
	{
	}

	public boolean isAnimating()
	{
		return false;
	}

	public void update()
	{
	}

	public void createAvatar()
	{
	}

	public int spriteWidth()
	{
		return 0;
	}

	public void drawSeat( Graphics g, int seat, int offsetX )
	{
	}

	public void drawFigure( Graphics g, int seat, int offsetX )
	{
	}

	public void drawShadow( Graphics g, int seat, int offsetX )
	{
	}

	public void drawLabel( Graphics g, int seat, int offsetX, boolean active )
	{
	}

	public void eliminate()
	{
	}

	public static boolean isMuted()
	{
		return false;
	}

	public static int findFreeSlot()
	{
		return -1;
	}

	public static void reserveSlot( int id )
	{
	}

	public static void clearSlots()
	{
	}

	public static void clearAll()
	{
	}

	public static boolean checkRefresh( int n )
	{
		return false;
	}

	public static void setTitle( String title )
	{
	}

	public static void record( PakManager p )
	{
	}

	public static void publish( PakManager[] players, byte[] winners )
	{
	}

	public static void saveLog( PakManager p )
	{
	}

	public static void loadPak( int id, String imagePak, String dataPak, boolean flag )
	{
	}
}
