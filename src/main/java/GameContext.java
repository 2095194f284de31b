/*
 * Loads the shared resources from the paks at start and keeps the player's settings in a record.
 * load() builds the text renderers and text banks first, then the sprites and images, and hands
 * several of them to the classes that draw with them. It ends by calling loadSettings, which fills
 * MenuItem.settingValues, the unlocked flags and the name, then lets GameState.applyOptions map
 * them onto the game's variables. saveSettings writes the same fields in the same order that
 * loadSettings reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Shared resources and settings: the font, the texts and the card art loaded
 * at start, and the settings kept in RecordStorage.
 */
public class GameContext
{
	public static final String	SETTINGS	= "settings";
	public static final int		TEXT_COUNT	= 300, STRING_COUNT = 33, MENU_COUNT = 231;

	public static TextBank		texts, strings, menus;
	public static TextRenderer	font, textRenderer, textPager;
	public static String		title		= "Player", playerName = title;
	public static int			language;
	public static boolean[]		unlocked	= { true, false, false, false, false, false, false };
	public static byte			nextGameType;
	public static boolean		useAltCards, siblingFlag, menuOpen;
	public static Image[]		cardBacks	= new Image[ 2 ];

	public static void load()
	{
		MIDletMM m = MIDletMM.instance;
		// font and textRenderer are one object; textPager is a second renderer over the same
		// entries, so its buildPage leaves the other two as they are.
		font = textRenderer = new TextRenderer( m, "R1.PAK", 0, 1 );
		textPager = new TextRenderer( m, "R1.PAK", 0, 1 );
		textPager.buildPage( 1, new int[][] { { 0xFFFFFFFF, 0xFFFFE060 } } );
		texts = TextBank.load( m, "R7.PAK", 0, TEXT_COUNT );
		strings = TextBank.load( m, "R7.PAK", 1, STRING_COUNT );
		menus = TextBank.load( m, "R7.PAK", 5, MENU_COUNT );
		GameController.textTable = texts;

		// Each loadSprite uses two entries, index and index + 1, so R2's card backs sit at 2 and
		// 3, and R4's header and footer at 3 and 5.
		Card.cardSprites = loadSprite( "R2.PAK", 0 );
		cardBacks[ 0 ] = ResourceLoader.loadImage( "R2.PAK", 2, m );
		cardBacks[ 1 ] = ResourceLoader.loadImage( "R2.PAK", 3, m );
		GameController.backgroundImage = ResourceLoader.loadImage( "R4.PAK", 0, m );
		GameController.parallaxLayer = loadSprite( "R4.PAK", 1 );
		GameState.header = loadSprite( "R4.PAK", 3 );
		GameState.footer = loadSprite( "R4.PAK", 5 );
		MenuItem.background = ResourceLoader.loadImage( "R6.PAK", 0, m );
		MenuItem.particleSprite = loadSprite( "R6.PAK", 1 );
		HudLayer.initLayers();
		// Runs after the text banks exist, because applyOptions writes the chosen type's name into
		// GameContext.menus.
		loadSettings();
	}

	// a sprite whose image is the pak entry at index and its data the next one
	public static Sprite loadSprite( String pak, int index )
	{
		Sprite s = new Sprite();
		s.loadImage( MIDletMM.instance, pak, index );
		s.load( MIDletMM.instance, pak, index + 1 );
		return s;
	}

	public static void saveSettings()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream( bytes );
			// Record layout: one int per setting, one boolean per game type, then the name;
			// loadSettings reads it back in this exact order.
			for ( int i = 0; i < MenuItem.settingValues.length; i++ )
				ds.writeInt( MenuItem.settingValues[ i ] );
			for ( int i = 0; i < unlocked.length; i++ )
				ds.writeBoolean( unlocked[ i ] );
			ds.writeUTF( title );
			RecordStorage.writeRecord( SETTINGS, 1, bytes.toByteArray() );
		}
		catch ( Exception e )
		{
		}
	}

	public static void loadSettings()
	{
		// A null record means nothing was saved: reading is skipped and the defaults stay.
		byte[] data = RecordStorage.readRecord( SETTINGS, 1 );
		if ( data != null )
			try
			{
				DataInputStream ds = new DataInputStream( new ByteArrayInputStream( data ) );
				for ( int i = 0; i < MenuItem.settingValues.length; i++ )
					MenuItem.settingValues[ i ] = ds.readInt();
				for ( int i = 0; i < unlocked.length; i++ )
					unlocked[ i ] = ds.readBoolean();
				title = playerName = ds.readUTF();
			}
			catch ( Exception e )
			{
			}
		// Runs even when reading failed partway; applyOptions brings any out-of-range value back
		// to its default.
		GameState.applyOptions();
	}

	/** The text of a setting that holds a number: the starting bank as money, the players as a number. */
	public static char[] makeLabel( int option, int value )
	{
		if ( option == 4 )
			return GameController.formatAmount( value );
		if ( option == 7 )
			return TextBank.intToChars( value );
		return null;
	}

	/** A short vibration as the board cards are dealt. */
	public static void notifyDeal()
	{
		javax.microedition.lcdui.Display.getDisplay( MIDletMM.instance ).vibrate( 100 );
	}
}
