import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The screens around GameController: the menus, the in-game dialogs and
 * panels, the pages, the career and the tutorial tables.
 * <p>
 * Menus are MenuItem.menuTable entries built with MenuItem.createItem over
 * the menus' text bank (GameContext.menus, R7.PAK #5): its 99..104 are menu words,
 * where GameContext.texts holds the game type names (98 + type). Its entry 98
 * is kept as the name of the chosen type; the rows that end in 98 (the game
 * type setting, the help's game types) list every type. Settings (entries
 * 0..8) and the variables they feed (applyOptions): 0 speed: fastForward
 * (1 fast: on for the rest of a hand the human has folded; 2 fastest: always
 * on), 1 money: GameContext.language (0..2: the three formats of
 * formatMoney), 2 opponents' skill: skillLevel 0..3, 3 game:
 * GameContext.nextGameType among the unlocked types (potLimit, the pot
 * limit, goes with types 1 and 3, the twins of 0 and 2), 4 starting bank:
 * ScoreCounter.minBank = roundBetValue(value), 5 open cards: openCards,
 * 6 blinds rise: bonusFlags (never, every 10 hands, every 10 minutes),
 * 7 opponents: playerSlotCount = value + 1, 8 sibling: siblingFlag (brother);
 * the options' item 110 (card back) keeps useAltCards in settingValues[13].
 * <p>
 * Keys: up/down move, left/right change a setting, fire chooses, back (0x800)
 * returns; at the table 0x400 opens the in-game menu, in the bet amount left
 * returns to the action menu.
 */
public class GameState
{
	/**
	 * Each direction takes either of two key bits, and fire takes any of three.
	 */
	public static final int		UP			= 0x40 | 0x8000, DOWN = 0x10 | 0x4000, LEFT = 0x80, RIGHT = 0x200,
			FIRE = 0x20 | 0x10000 | 0x20000, SELECT = 0x400, BACK = 0x800;
	public static final String	SAVE		= "save";
	// settingValues slot of the options menu's own item 110: the card back
	public static final int		CARD_BACK	= 13;
	public static final int		TYPE_NAMES	= 98;
	static final int			DISCARD_HINT	= 262, PRESS_FIRE = 263, GAME_WON = 264, GAME_OUT = 265, PLACE = 266,
			HANDS = 267, WINS = 268, BEST = 269, AMOUNT_BACK = 270, SPLIT = 271;
	/**
	 * The bonusFlags for setting 6, indexed by its value: a kind bit over the count 10, 0x1000 for
	 * hands and 0x2000 for minutes, per the class note.
	 */
	static final short[]		BLINDS		= { 0, 0x1000 | 10, 0x2000 | 10 };
	// the human's menus end above the board, a hint line sits between the board and his cards
	static final int			PANEL_MS	= 2500, MENU_BOTTOM = 204, HINT_Y = 246;

	public static Sprite		header, footer;

	// HudLayer's page state
	public static int			roundPhase, activeSlot, focusIndex;
	public static boolean		ready, sessionFlag, roundFlag;

	// career (RecordStorage CAREER): the stages, each its prepareRound bytes ([2] players seated, [3] game type,
	// [4] bankOptions index, [5..8] opponents) and its challenge (challengeStates index, -1 none): 0 beat Big Sal,
	// 1 beat The Baron (settleRoundEnds), 2 win rate (winPercent) of a third, 3 showdown rate (ratioPercent) of a
	// fifth at most, 4 Vinnie helped out (tickMode); 1 in play, 2 met. A met challenge opens the next stage's type.
	public static final String	CAREER			= "career";
	public static int			careerStage, rescueCount, winPercent, ratioPercent;
	public static final int[]	bankOptions		= { 1000, 2000, 5000, 10000 };
	public static byte[]		challengeStates	= new byte[ 5 ];
	/**
	 * Each row has nine bytes. [2] is 3..6 players, and a -1 in [5..8] is an empty seat.
	 */
	static final byte[][]		STAGES			= { { 0, 0, 3, 0, 0, 1, 2, -1, -1 }, { 0, 0, 4, 1, 0, 3, 4, 6, -1 },
			{ 0, 0, 4, 2, 1, 5, 7, 8, -1 }, { 0, 0, 5, 3, 1, 9, 10, 2, 3 }, { 0, 0, 5, 4, 2, 6, 7, 8, 10 },
			{ 0, 0, 5, 5, 2, 11, 5, 9, 4 }, { 0, 0, 6, 6, 3, 11, 5, 9, 10 } };
	/**
	 * The challenge of each stage. Every challenge 0..4 belongs to exactly one stage, and the
	 * first and last stages have none.
	 */
	static final byte[]			STAGE_CHALLENGES	= { -1, 2, 0, 4, 3, 1, -1 };
	static final int			STAGE = 228, OK = 229, STAT_NAMES = 230, CAREER_NAMES = 240, CHALLENGE_MET = 244,
			CHALLENGE_NAMES = 250, MET = 255, OPEN = 256, CAREER_END = 257;
	/**
	 * Bit c is set once challenge c has been shown or was already met when the game began.
	 */
	static int					announced;

	// the pages (HudLayer): the help bank R7.PAK #3 and its pictures R6.PAK 3..; each help page's queue items,
	// five values each: type (0 picture, 1 portrait, 2 text, 3 card), layer, index, x, y; a game type's page
	// shows its hole cards face down. Layers: 0 pictures, 1 text, 2 a note (yellow).
	static final int			HELP_COUNT	= 23, HELP_IMAGES = 1, TYPE_PAGE = 3, STAGE_TEXT = 11, CHALLENGE_TEXT = 18;
	/**
	 * Each row holds groups of five bytes, one group per queue item.
	 */
	static final byte[][]		PAGES		= { { 3, 0, 0, 100, 24, 2, 1, 0, 4, 4 }, { 2, 1, 1, 4, 4 }, { 2, 1, 2, 4, 4 },
			{ 2, 1, 3, 4, 4 }, { 2, 1, 4, 4, 4 }, { 2, 1, 5, 4, 4 }, { 2, 1, 6, 4, 4 }, { 2, 1, 7, 4, 4 }, { 2, 1, 8, 4, 4 },
			{ 2, 1, 9, 4, 4 }, { 0, 0, 0, 74, 4, 2, 1, 10, 4, 4 } };
	/**
	 * Four values per layer, in the order setRect takes them. A nonzero third value (rect[2])
	 * marks the layer as in use.
	 */
	static final short[]		LAYERS		= { 8, 28, 224, 84, 8, 118, 224, 150, 8, 272, 224, 44 };
	static final int[]			LAYER_COLOURS	= { 0x203050, 0x101828, 0x302010 };
	// the page shown (its title; null: none), the pages it turns among, its lines; a stage's page starts it
	public static char[]		pageTitle;
	static char[][]				pageLines;
	static int					page, pageFirst, pageLast;
	static boolean				stagePage;

	// tutorial tables (tables(): what each table holds)
	public static byte[][][]	scriptedCards	= new byte[ 31 ][][];
	public static short[][][]	scriptLines		= new short[ 22 ][][];
	public static byte[][]		stageTable		= new byte[ 2 ][];
	// the tables after the tutorial's seven (one a game type): the quick hand of a type (mode 17), a type's
	// stage (mode 18 alone, world 0), the lessons (world 1: script 21, stage cards 21..30); P: a prompt follows
	static final int			HAND		= 7, KIND = 14, LESSON = 21;
	static final short			P			= 0x1000;

	static
	{
		tables();
	}

	// the menu in front (null at the table) and whether a game runs
	public static MenuItem		menu;
	public static boolean		inGame;
	static volatile boolean		pauseWanted;
	static int					editValue;

	// the table's overlays: the human's phase (0 discard, 1 folded, 3 announcement), the bet amount,
	// the key hints, the panel
	public static int			tablePhase	= -1, panelKind = -1;
	static boolean				phaseHolds, fastFold, amountMenu;
	static char[][]				actionLabels, choiceLines;
	static int					actionFlags;
	static long					choiceEnd, panelEnd;
	static char[]				panel0, panel1;

	// this game's hands, the human's wins and best bank (the end panel)
	public static int			sessionHands, sessionWins, bestBank;

	/**
	 * This runs once at class load and needs MenuItem.menuTable and GameController.holeCounts
	 * already filled.
	 */
	static
	{
		// a row ending in 98 lists the game types: a value for each type (build names them)
		for ( int r = 0; r < MenuItem.menuTable.length; r++ )
		{
			short[] row = MenuItem.menuTable[ r ];
			if ( row[ row.length - 1 ] == TYPE_NAMES )
			{
				// The single 98 becomes one per game type. With seven types, a row of length 5
				// becomes 11.
				short[] all = new short[ row.length + GameController.holeCounts.length - 1 ];
				System.arraycopy( row, 0, all, 0, row.length );
				for ( int i = row.length; i < all.length; i++ )
					all[ i ] = TYPE_NAMES;
				MenuItem.menuTable[ r ] = all;
			}
		}
	}

	/** A queued message: shown from start for time ms. */
	static class Message
	{
		char[]	line0, line1;
		long	time, end;
	}

	/******************************** THE LOOP *************************************/

	public static void init()
	{
		loadCareer();
		showMainMenu();
	}

	public static void tick()
	{
		// pauseWanted is set from another thread. It is read and cleared here, so the menu opens
		// on the game's own thread.
		if ( pauseWanted )
		{
			pauseWanted = false;
			// The in-game menu does not open over another menu or over an end panel.
			if ( inGame && menu == null && !isEnd() )
				openInGameMenu();
		}
		// A page covers everything, then a menu, then the table.
		if ( pageTitle != null )
			tickPage();
		else if ( menu != null )
		{
			MenuItem.tickParticles();
			tickMenu();
		}
		else if ( inGame )
			tickTable();
	}

	public static void paint( Graphics g )
	{
		if ( pageTitle != null )
			drawPage( g );
		else if ( inGame )
		{
			drawTable( g );
			if ( menu != null )
				drawMenuPanel( g );
		}
		else if ( menu != null )
		{
			menu.paintTitled( g );
			drawItems( g, MenuItem.leftX, MenuItem.itemsY );
		}
		else
		{
			g.setColor( 0 );
			g.fillRect( 0, 0, Display.screenWidth, Display.screenHeight );
		}
	}

	/** hideNotify / pauseApp: the in-game menu opens at the next tick (another thread calls this). */
	public static void pause()
	{
		pauseWanted = true;
	}

	// true (and the key spent) when a key of the mask was pressed
	static boolean key( int mask )
	{
		if ( !Display.isKeyHeld( mask ) )
			return false;
		// feedback spends the key, so a later key() on the same mask in this tick returns false.
		Display.feedback( mask );
		return true;
	}

	/**
	 * Unlike key(), this does not spend the key, so the caller gives the feedback.
	 */
	static int keys( int mask )
	{
		return Display.isKeyHeld( mask ) ? mask : 0;
	}

	static char[] text( int i )
	{
		return GameContext.texts.getEntry( i );
	}

	/******************************** MENUS *************************************/

	static void showMainMenu()
	{
		GameContext.menuOpen = true;
		// Entry 9 is the main menu with a saved game, 10 without one.
		menu = build( canStart() ? 9 : 10, null );
	}

	// a menuTable entry as a menu; its game type values read each type's name
	static MenuItem build( int entry, MenuItem parent )
	{
		MenuItem m = MenuItem.createItem( GameContext.menus, entry, MenuItem.menuTable[ entry ], parent );
		short[] row = m.rawData;
		// row[0] is the header, so value i is line i - 1. The k-th 98 in the row takes the name of
		// type k.
		for ( int i = 1, type = 0; i < row.length; i++ )
			if ( row[ i ] == TYPE_NAMES )
			{
				m.setLine( i - 1, text( TYPE_NAMES + type++ ) );
				m.measureText( GameContext.textRenderer, m.lines[ i - 1 ] );
			}
		// Number settings show their cached label, list settings select their stored value.
		if ( m.useRuntimeText )
			m.measureText( GameContext.textRenderer, MenuItem.cachedText[ entry ] );
		else if ( entry <= 8 )
			m.setSelected( MenuItem.settingValues[ entry ] );
		else if ( entry == 15 )
			nameLine( m );
		return m;
	}

	// the career's start shows the name
	static void nameLine( MenuItem m )
	{
		m.setLine( 0, TextBank.concatChars( TextBank.concatChars( GameContext.menus.getEntry( 147 ), TextBank.colon ),
				GameContext.title.toCharArray() ) );
		m.measureText( GameContext.textRenderer, m.lines[ 0 ] );
	}

	// the name typed in a TextBox; OK keeps it and the game's screen comes back
	static void editName()
	{
		// The name is at most 12 characters.
		final TextBox box = new TextBox( GameContext.menus.getString( 147 ), GameContext.title, 12, TextField.ANY );
		box.addCommand( new Command( GameContext.texts.getString( OK ), Command.OK, 1 ) );
		box.setCommandListener( new CommandListener()
		{
			public void commandAction( Command c, Displayable d )
			{
				String s = box.getString().trim();
				// An empty or all-blank name is ignored, and the game's screen comes back either
				// way.
				if ( s.length() > 0 )
				{
					GameContext.title = GameContext.playerName = s;
					GameContext.saveSettings();
					// The career start line is refreshed if it is the menu in front.
					if ( menu != null && menu.itemIndex == 15 )
						nameLine( menu );
				}
				javax.microedition.lcdui.Display.getDisplay( MIDletMM.instance ).setCurrent( Display.canvas );
			}
		} );
		javax.microedition.lcdui.Display.getDisplay( MIDletMM.instance ).setCurrent( box );
	}

	static void tickMenu()
	{
		MenuItem m = menu;
		int k = keys( UP ) | keys( DOWN );
		// Entries 0..8 are settings opened as their own menu.
		if ( m.itemIndex <= 8 )
		{
			tickEditor( m, k );
			return;
		}
		if ( m.handleKey( UP, DOWN, k ) )
			return;
		int dir = key( LEFT ) ? -1 : key( RIGHT ) ? 1 : 0;
		// rawData[0] is the header, so the selected item's value is one further on.
		int v = m.rawData[ m.selected + 1 ];
		if ( dir != 0 )
		{
			// The bit 0x1000 marks a link to a setting, and the low 12 bits are its entry.
			int gi = v & 4095;
			if ( ( v & 0x1000 ) != 0 && gi <= 8 )
				store( gi, next( gi, MenuItem.settingValues[ gi ], dir ) );
			else if ( v == 110 )
				store( CARD_BACK, 1 - MenuItem.settingValues[ CARD_BACK ] );
		}
		else if ( key( FIRE ) )
			choose( m, v );
		else if ( key( BACK ) )
		{
			// At the main menu back does nothing, and at the table's top menu it closes the menu.
			if ( m.parent != null )
				menu = m.goBack();
			else if ( inGame )
				closeMenu();
		}
	}

	// a setting opened as its own menu: every direction steps its value; fire keeps it, back leaves it as it was
	static void tickEditor( MenuItem m, int k )
	{
		int gi = m.itemIndex;
		Display.feedback( k );
		// Up steps like left (-1) and down like right (+1).
		int dir = ( k & UP ) != 0 || key( LEFT ) ? -1 : ( k & DOWN ) != 0 || key( RIGHT ) ? 1 : 0;
		if ( dir != 0 )
		{
			// A number setting changes settingValues at once, and back restores editValue. A list
			// setting only moves its selection until commitSelection.
			if ( m.useRuntimeText )
			{
				MenuItem.settingValues[ gi ] = next( gi, MenuItem.settingValues[ gi ], dir );
				MenuItem.cachedText[ gi ] = GameContext.makeLabel( gi, MenuItem.settingValues[ gi ] );
				m.measureText( GameContext.textRenderer, MenuItem.cachedText[ gi ] );
			}
			else
				m.setSelected( next( gi, m.selected, dir ) );
		}
		else if ( key( FIRE ) )
		{
			// The settings are applied and saved only when commitSelection reports a change.
			if ( m.commitSelection() )
				changed();
			menu = m.goBack();
		}
		else if ( key( BACK ) )
		{
			if ( m.useRuntimeText )
			{
				MenuItem.settingValues[ gi ] = editValue;
				MenuItem.cachedText[ gi ] = GameContext.makeLabel( gi, editValue );
			}
			menu = m.goBack();
		}
	}

	// fire on the value v of menu m
	static void choose( MenuItem m, int v )
	{
		if ( ( v & 0x1000 ) != 0 )
		{
			int gi = v & 4095;
			// This keeps the value so back in the editor can put it back.
			editValue = MenuItem.settingValues[ gi ];
			menu = build( gi, m );
			return;
		}
		switch ( v )
		{
			case 125: // quick game: with a saved game continue it or start anew, else the settings and start
				menu = build( canStart() ? 14 : 16, m );
				break;
			case 140: // career: continue it or a new one, else its start
				menu = build( RecordStorage.exists( CAREER ) ? 21 : 15, m );
				break;
			case 147:
				editName();
				break;
			case 148: // start
			case 101: // new game
				// 101 and 148 act by the menu that holds them: the quick game's menus start a
				// game, and the career start begins a career.
				if ( m.itemIndex == 16 || m.itemIndex == 14 )
					startQuickGame();
				else if ( m.itemIndex == 15 )
					newCareer();
				else if ( m.itemIndex == 21 )
					menu = build( 15, m );
				break;
			case 100: // continue
				if ( inGame )
					closeMenu();
				else if ( m.itemIndex == 14 )
					continueGame();
				else if ( m.itemIndex == 21 )
					continueCareer();
				break;
			case 142: // help: rules, hand rankings, game types, keys
				openPage( m.lines[ m.selected ], 0, 0, 0 );
				break;
			case 143:
				openPage( m.lines[ m.selected ], 1, 2, 1 );
				break;
			case 145:
			case TYPE_NAMES:
				// Pages TYPE_PAGE..TYPE_PAGE + 6 are the seven types. 145 opens the first, and a
				// type row opens its own.
				openPage( m.lines[ m.selected ], TYPE_PAGE, TYPE_PAGE + 6, TYPE_PAGE + ( v == 145 ? 0 : m.selected - 1 ) );
				break;
			case 146:
				openPage( m.lines[ m.selected ], 10, 10, 10 );
				break;
			case 229: // statistics
				openStats( m.lines[ m.selected ] );
				break;
			case 230:
				openCareerStats( m.lines[ m.selected ] );
				break;
			case 96:
				continueGame();
				break;
			case 104: // save and quit
				quit( true );
				break;
			case 87: // leave the table
				quit( false );
				break;
			case 110:
				store( CARD_BACK, 1 - MenuItem.settingValues[ CARD_BACK ] );
				break;
			case 97:
				MIDletMM.instance.exit();
				break;
			case 95: // the tutorial: a hand of the chosen game type
				tutor( GameContext.nextGameType, GameContext.nextGameType, 1 );
				break;
		}
	}

	// the value of setting gi one step from v in the direction dir
	static int next( int gi, int v, int dir )
	{
		short[] row = MenuItem.menuTable[ gi ];
		if ( ( row[ 0 ] & 0x4000 ) != 0 )
		{
			// For a number setting, row[1] is the max, row[2] the min and row[3] the default (see
			// applyOptions).
			int max = row[ 1 ], min = row[ 2 ], n = v;
			if ( max >= 100 )
			{
				// a wide range: steps of 1, 10 and 100 as the number grows
				int unit = ( dir > 0 ? v : v - 1 ) < 20 ? 1 : ( dir > 0 ? v : v - 1 ) < 200 ? 10 : 100;
				n = dir > 0 ? ( v / unit + 1 ) * unit : ( v - 1 ) / unit * unit;
			}
			else
			{
				// over the values that read as this one
				String now = String.valueOf( GameContext.makeLabel( gi, v ) );
				do
					n += dir;
				while ( n >= min && n <= max && now.equals( String.valueOf( GameContext.makeLabel( gi, n ) ) ) );
			}
			// A step past either end stops at that end.
			return n < min ? min : n > max ? max : n;
		}
		// A list setting wraps around its count values. The game type skips locked types; after
		// count steps with no open type the value comes back to v.
		int count = row.length - 1;
		for ( int i = 0; i < count; i++ )
		{
			v = ( v + dir + count ) % count;
			if ( gi != 3 || GameContext.unlocked[ v ] )
				break;
		}
		return v;
	}

	// keeps value v of setting gi (commitSelection for the list settings) and stores the settings
	static void store( int gi, int v )
	{
		// Setting slots above 8 (the card back) and number settings are written straight. A list
		// setting goes through a throwaway menu, so commitSelection stores it as the menu would.
		if ( gi > 8 || ( MenuItem.menuTable[ gi ][ 0 ] & 0x4000 ) != 0 )
			MenuItem.settingValues[ gi ] = v;
		else
		{
			MenuItem s = MenuItem.createItem( GameContext.menus, gi, MenuItem.menuTable[ gi ], null );
			s.setSelected( v );
			s.commitSelection();
		}
		changed();
	}

	static void changed()
	{
		applyOptions();
		GameContext.saveSettings();
	}

	/** Maps the stored option values (MenuItem.settingValues) onto the game's variables. */
	public static void applyOptions()
	{
		int[] o = MenuItem.settingValues;
		for ( int i = 0; i <= 8; i++ )
		{
			short[] row = MenuItem.menuTable[ i ];
			if ( ( row[ 0 ] & 0x4000 ) != 0 )
			{
				// A number out of range takes row[3]. A list value out of range, or a locked game
				// type, takes 0.
				if ( o[ i ] < row[ 2 ] || o[ i ] > row[ 1 ] )
					o[ i ] = row[ 3 ];
				MenuItem.cachedText[ i ] = GameContext.makeLabel( i, o[ i ] );
			}
			else if ( o[ i ] < 0 || o[ i ] >= row.length - 1 || i == 3 && !GameContext.unlocked[ o[ i ] ] )
				o[ i ] = 0;
		}
		// The card back is 0 or 1; anything else reads as 0.
		if ( o[ CARD_BACK ] != 1 )
			o[ CARD_BACK ] = 0;
		GameController.fastForward = o[ 0 ] == 2;
		fastFold = false;
		GameContext.language = o[ 1 ];
		GameController.skillLevel = ( byte ) o[ 2 ];
		GameContext.nextGameType = ( byte ) o[ 3 ];
		ScoreCounter.minBank = GameController.roundBetValue( o[ 4 ] );
		GameController.openCards = o[ 5 ] == 1;
		// The value is within 0..2 here because of the range check above.
		GameController.bonusFlags = BLINDS[ o[ 6 ] ];
		GameController.playerSlotCount = o[ 7 ] + 1;
		// siblingFlag is on for value 0.
		GameContext.siblingFlag = o[ 8 ] == 0;
		GameContext.useAltCards = o[ CARD_BACK ] == 1;
		// the money format shows at once, the chosen type by its name
		MenuItem.cachedText[ 4 ] = GameContext.makeLabel( 4, o[ 4 ] );
		// Entry 98 of the menus bank takes the chosen type's name; this is skipped while the banks
		// are not loaded.
		if ( GameContext.menus != null )
			GameContext.menus.setEntry( TYPE_NAMES, text( TYPE_NAMES + o[ 3 ] ) );
	}

	static void drawItems( Graphics g, int x, int y )
	{
		MenuItem m = menu;
		m.drawMenuItems( g, GameContext.textRenderer, x, y, Graphics.LEFT | Graphics.TOP, false );
		// the card back chosen beside its item
		for ( int i = 0; m.itemIndex > 8 && i < m.lineCount; i++ )
			if ( m.rawData[ i + 1 ] == 110 )
			{
				int h = GameContext.textRenderer.getLineHeight();
				// The clip keeps the card back inside its item's line.
				g.setClip( 0, y + i * h + 4, Display.screenWidth, h - 2 );
				g.drawImage( GameContext.cardBacks[ GameContext.useAltCards ? 0 : 1 ], Display.halfSpan
						+ MenuItem.fieldWidth, y + i * h + 4, Graphics.LEFT | Graphics.TOP );
				g.setClip( 0, 0, Display.screenWidth, Display.screenHeight );
			}
	}

	// the in-game menus over the table
	static void drawMenuPanel( Graphics g )
	{
		int h = GameContext.textRenderer.getLineHeight(), y = 40;
		// A number setting shows as a single line.
		int n = menu.useRuntimeText ? 1 : menu.lineCount;
		g.setColor( 0 );
		g.fillRect( 6, y, Display.screenWidth - 12, ( n + 2 ) * h );
		g.setColor( 0xFFFFFF );
		g.drawRect( 6, y, Display.screenWidth - 12, ( n + 2 ) * h );
		GameContext.textRenderer.drawChars( g, menu.label, 16, y + 2, Graphics.LEFT | Graphics.TOP );
		g.drawLine( 12, y + h + 2, Display.screenWidth - 13, y + h + 2 );
		drawItems( g, 22, y + h + 6 );
	}

	/******************************** GAMES *************************************/

	/** True when a saved game can be continued. */
	public static boolean canStart()
	{
		return RecordStorage.exists( SAVE );
	}

	// prepareRound's bytes for a quick game: [2] players seated, [3] game type, [4] bank option, [5..8] any opponents
	static byte[] quickGame()
	{
		// At most six players are seated.
		int seated = GameController.playerSlotCount > 6 ? 6 : GameController.playerSlotCount;
		return new byte[] { 0, 0, ( byte ) seated, GameContext.nextGameType, 0, -1, -1, -1, -1 };
	}

	static void startQuickGame()
	{
		// one saved game at a time: a new game replaces it
		RecordStorage.deleteStore( SAVE );
		GameController.playMode = 0;
		GameController.prepareRound( false, true, quickGame() );
		enterTable();
		GameController.beginRound( false, false );
	}

	/** The saved game from the start of a hand: its players, banks, blinds and dealer. */
	static boolean continueGame()
	{
		byte[] data = RecordStorage.readRecord( SAVE, 1 );
		boolean ok = data != null;
		try
		{
			// With no record the stream cannot be made, and the catch turns this into ok false.
			DataInputStream ds = new DataInputStream( new ByteArrayInputStream( data ) );
			GameController.playMode = ds.readByte();
			GameController.playerCount = ds.readByte();
			// reserve is read here to follow the record's layout but set only after loadState, so
			// the saved value is the one that stays.
			int reserve = ds.readInt();
			ok = GameController.loadState( ds );
			GameController.reservePlayers = reserve;
		}
		catch ( Exception e )
		{
			ok = false;
		}
		if ( !ok )
		{
			// A save that cannot be read is deleted, and the main menu comes back.
			RecordStorage.deleteStore( SAVE );
			showMainMenu();
			return false;
		}
		// The playMode read from the save decides between the stage's bytes and the quick game's.
		GameController.prepareRound( true, true, GameController.playMode == 1 ? careerGame() : quickGame() );
		enterTable();
		// the dealer of the hand that was left deals it again
		GameController.beginRound( true, false );
		return true;
	}

	// false when the game could not be kept
	static boolean saveGame()
	{
		boolean ok = false;
		try
		{
			// a payout taken from the pot and not yet in the banks goes back to the pot (of the save only)
			if ( GameController.mode == 8 && GameController.phase == 1 )
				GameController.scoreCounter.amount += GameController.paidOut;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream( bytes );
			ds.writeByte( GameController.playMode );
			ds.writeByte( GameController.playerCount );
			ds.writeInt( GameController.reservePlayers );
			ok = GameController.saveState( ds );
			// The pot is set back, so the live game stays as it was.
			if ( GameController.mode == 8 && GameController.phase == 1 )
				GameController.scoreCounter.amount -= GameController.paidOut;
			if ( GameController.playMode == 1 )
				saveCareer();
			ds.flush();
			// The store holds a single record 1. A failed write leaves no saved game and returns
			// false.
			RecordStorage.deleteStore( SAVE );
			ok = ok && RecordStorage.writeRecord( SAVE, 1, bytes.toByteArray() ) > 0;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return ok;
	}

	static void enterTable()
	{
		menu = null;
		inGame = true;
		GameContext.menuOpen = false;
		tablePhase = panelKind = -1;
		fastFold = amountMenu = false;
		choiceLines = null;
		GameController.messageQueue.removeAllElements();
		GameController.activeMenu = null;
		GameController.pendingAction = -1;
		GameController.resetStatus();
		sessionHands = sessionWins = 0;
		// The best bank starts from the bank held on entering.
		bestBank = GameController.players[ 0 ].bank.amount;
	}

	static void openInGameMenu()
	{
		GameContext.menuOpen = true;
		// Tutorial tables get menu 12 and every other game menu 11.
		menu = build( GameController.tutorialMode || GameController.tutorTable ? 12 : 11, null );
	}

	static void closeMenu()
	{
		menu = null;
		GameContext.menuOpen = false;
	}

	// leaves the table for the main menu; a game in progress is saved first when asked (and stays when it cannot be)
	static void quit( boolean save )
	{
		// An ended game needs no save. A save that fails keeps the player at the table.
		if ( save && !isEnd() && !saveGame() )
			return;
		leaveGame();
	}

	static void leaveGame()
	{
		// a game that has ended leaves no saved game
		if ( isEnd() )
			RecordStorage.deleteStore( SAVE );
		if ( fastFold )
			GameController.fastForward = false;
		inGame = false;
		tablePhase = panelKind = -1;
		fastFold = amountMenu = false;
		choiceLines = null;
		GameController.activeMenu = null;
		GameController.messageQueue.removeAllElements();
		showMainMenu();
	}

	/** The table holds still: the in-game menu, a choice of the human's, the end of the game. */
	public static boolean isOverlayActive()
	{
		return menu != null || tablePhase >= 0 && phaseHolds || isEnd() && GameController.mode == 2 || tutorSpeaks();
	}

	static boolean isEnd()
	{
		// Panels 3 and 4 are the end panels; they stay until the game is left.
		return panelKind == 3 || panelKind == 4;
	}

	/******************************** THE TABLE *************************************/

	static void tickTable()
	{
		// While the tutor speaks, only fire and select are read.
		if ( tutorSpeaks() )
		{
			if ( key( FIRE ) )
				GameController.nextScriptLine();
			else if ( key( SELECT ) )
				openInGameMenu();
			GameController.tick();
			return;
		}
		if ( GameController.mode == 2 )
		{
			// the game hands back; its end panel waits for fire; the career's end shows the human alone at the table
			if ( !isEnd() || key( FIRE ) )
			{
				boolean career = GameController.playMode == 1;
				// careerStage equals STAGES.length only after the last stage is won (endStage).
				if ( career && panelKind == 3 && careerStage == STAGES.length )
				{
					GameController.setMode( 15 );
					for ( int i = 1; i < GameController.playerCount; i++ )
						GameController.players[ i ].cachedLabel = null;
					GameController.startScroll( GameController.players[ 0 ].posX );
					GameController.players[ 0 ].speak( text( CAREER_END ), -1 );
					return;
				}
				leaveGame();
				if ( career && careerStage < STAGES.length )
					openStage();
			}
			return;
		}
		if ( GameController.mode == 15 && key( FIRE ) )
		{
			leaveGame();
			return;
		}
		// a challenge met at the career's table is announced
		for ( int c = 0; GameController.playMode == 1 && c < challengeStates.length; c++ )
			if ( challengeStates[ c ] == 2 && ( announced & 1 << c ) == 0 )
			{
				announced |= 1 << c;
				showTimed( text( CHALLENGE_MET ), text( CHALLENGE_NAMES + c ), 3000 );
			}
		// held is taken before the tick, so a select pressed while the table was already held does
		// not open the menu.
		boolean held = isOverlayActive();
		if ( tablePhase == 0 )
			tickDiscard();
		else if ( tablePhase == 3 )
		{
			if ( key( FIRE ) )
			{
				// the announcement leads on into the hand
				GameController.players[ 0 ].dismissSpeech();
				tablePhase = -1;
				GameController.setMode( 1 );
			}
		}
		else if ( GameController.activeMenu != null )
			tickActionMenu( GameController.activeMenu );
		GameController.tick();
		if ( !held && GameController.keyHeldSelect && !isEnd() )
			openInGameMenu();
		long now = System.currentTimeMillis();
		Vector q = GameController.messageQueue;
		if ( q.size() > 0 )
		{
			// Only the queue's head counts down; its end is set the first tick it is up.
			Message head = ( Message ) q.elementAt( 0 );
			if ( head.end == 0 )
				head.end = now + head.time;
			else if ( now >= head.end )
				q.removeElementAt( 0 );
		}
		// Panels 0..2 time out, while 3 and 4 stay.
		if ( panelKind >= 0 && panelKind < 3 && now >= panelEnd )
			panelKind = -1;
		// A choiceEnd of -1 never expires.
		if ( choiceLines != null && choiceEnd >= 0 && now >= choiceEnd )
			choiceLines = null;
	}

	static void tickActionMenu( MenuItem m )
	{
		if ( amountMenu )
		{
			// These keys step the amount through adjustBet. They are not spent by key(), so the
			// feedback is given here.
			int k = keys( UP ) | keys( DOWN ) | keys( SELECT ) | keys( BACK );
			if ( k != 0 )
			{
				Display.feedback( k );
				m.setLine( 0, GameController.adjustBet( k ) );
				measure( m );
			}
			else if ( key( FIRE ) )
			{
				GameController.betConfirmed = true;
				closeActionMenu();
			}
			else if ( key( LEFT ) )
			{
				closeActionMenu();
				// Back to the action menu with item 2 (bet or raise) selected.
				openMenu( actionLabels, actionFlags ).setSelected( 2 );
			}
		}
		else if ( !m.handleKey( UP, DOWN, keys( UP ) | keys( DOWN ) ) && key( FIRE ) )
		{
			GameController.pendingAction = m.selected;
			closeActionMenu();
		}
	}

	static void closeActionMenu()
	{
		GameController.activeMenu = null;
		if ( amountMenu )
			choiceLines = null;
		amountMenu = false;
	}

	// the human's card to discard: left and right move the mark, fire drops the card
	static void tickDiscard()
	{
		Hand h = GameController.players[ 0 ].hand;
		int n = h.cardCount;
		// A folded or empty hand ends the discard with no card removed.
		if ( !GameController.players[ 0 ].inRound || n == 0 )
		{
			// a folded hand has nothing to choose
			for ( int i = 0; i < n; i++ )
				h.getCard( i ).animFrame = 0;
			h.discardState = -2;
			tablePhase = -1;
			return;
		}
		if ( key( LEFT ) )
			h.discardIndex = ( byte ) ( ( h.discardIndex + n - 1 ) % n );
		else if ( key( RIGHT ) )
			h.discardIndex = ( byte ) ( ( h.discardIndex + 1 ) % n );
		else if ( key( FIRE ) )
		{
			// The frame is cleared first, so the removed card is no longer marked.
			h.getCard( h.discardIndex ).animFrame = 0;
			h.removeCard( h.discardIndex );
			h.discardState = -2;
			tablePhase = -1;
			return;
		}
		for ( int i = 0; i < n; i++ )
			h.getCard( i ).animFrame = ( byte ) ( i == h.discardIndex ? 1 : 0 );
	}

	static void measure( MenuItem m )
	{
		// The width is measured afresh over every line.
		m.textWidth = 0;
		for ( int i = 0; i < m.lineCount; i++ )
			m.measureText( GameContext.textRenderer, m.lines[ i ] );
		m.textHeight = m.lineCount * GameContext.textRenderer.getLineHeight();
	}

	/** The human's action menu (fold, check or call, bet or raise); flags as MenuItem.createFromLines. */
	public static MenuItem openMenu( char[][] labels, int flags )
	{
		actionLabels = labels;
		actionFlags = flags;
		amountMenu = false;
		MenuItem m = MenuItem.createFromLines( labels, null, flags );
		measure( m );
		GameController.activeMenu = m;
		return m;
	}

	/** The bet or raise amount, moved by adjustBet; fire confirms it, left returns to the actions. */
	public static MenuItem openAmountMenu( char[] text, int flags )
	{
		MenuItem m = MenuItem.createFromLines( new char[][] { text }, null, flags );
		measure( m );
		amountMenu = true;
		GameController.activeMenu = m;
		return m;
	}

	/** Lines of help under the menu for time ms (-1: while the bet amount is chosen). */
	public static void showChoices( char[][] lines, char[][] extra, long time )
	{
		// One more line is added for the AMOUNT_BACK hint while the amount is chosen.
		int n = lines.length + ( extra != null ? extra.length : 0 ) + ( amountMenu ? 1 : 0 );
		choiceLines = new char[ n ][];
		System.arraycopy( lines, 0, choiceLines, 0, lines.length );
		if ( extra != null )
			System.arraycopy( extra, 0, choiceLines, lines.length, extra.length );
		if ( amountMenu )
			choiceLines[ n - 1 ] = text( AMOUNT_BACK );
		// -1 makes the lines stay until dismissed or the amount menu closes.
		choiceEnd = time < 0 ? -1 : System.currentTimeMillis() + time;
	}

	/** Queues a message of one or two lines for time ms; the queue shows one after the other. */
	public static void showTimed( char[] line0, char[] line1, long time )
	{
		Message m = new Message();
		m.line0 = line0;
		m.line1 = line1;
		m.time = time;
		GameController.messageQueue.addElement( m );
	}

	/** Shows every queued message at once, each for its time from now. */
	public static void showPending()
	{
		long now = System.currentTimeMillis();
		for ( int i = 0; i < GameController.messageQueue.size(); i++ )
		{
			Message m = ( Message ) GameController.messageQueue.elementAt( i );
			if ( m.end == 0 )
				m.end = now + m.time;
		}
	}

	/**
	 * A panel: 0 the human wins the pot, 1 a computer player wins it, 2 one
	 * share of a split pot, 3 the game ends with the human left (his place:
	 * GameController.finishPlace), 4 the human is out.
	 */
	public static void showPanel( int kind, char[] line0, char[] line1 )
	{
		panelKind = kind;
		panel0 = line0;
		panel1 = line1;
		// panelEnd matters only for kinds 0..2.
		panelEnd = System.currentTimeMillis() + PANEL_MS;
	}

	/**
	 * The tutor's prompt, line entry of the tutorial bank: lines of help over the table (dismissDialog(0)
	 * ends them, as the tutorial does at the human's turns) for time ms, or until dismissed when time < 0;
	 * wrapped to the screen, at most lines lines of it. kind: the tutor's prompts are all of one kind (2),
	 * which changes nothing in how they show.
	 */
	public static void showPrompt( int lines, int kind, int time, int entry )
	{
		char[][] w = GameContext.font.wrapLines( String.valueOf( GameController.tutorLines.getEntry( entry ) ),
				Display.screenWidth - 20 );
		// w is cut to at most lines lines.
		char[][] l = new char[ Math.min( lines, w.length ) ][];
		System.arraycopy( w, 0, l, 0, l.length );
		showChoices( l, null, time );
	}

	/******************************** THE TUTOR *************************************/

	/*
	 * The tables. Cards: suit, rank pairs ([0] the human's, [1] seat 2's, [2] the board). 0..6 the tutorial of
	 * each game type and HAND + type its quick hand: the human's ace and king of hearts make the nut flush on the
	 * turn over seat 2's three queens. KIND + type: how a hand of the type is made (Hold'em, Omaha, the
	 * pineapples). LESSON + k: hand rank k. Scripts: one section for each GameController.advanceScript the flow
	 * makes, in its order (advanceScript(0, 0) at the start). The tutorial's table is six seats: the dealer at 1,
	 * the blinds at 2 and 3 (the tutor), the human at 0 and every computer turn the script's (playScripted).
	 */
	static void tables()
	{
		// Each array is indexed by family f: Hold'em, Omaha, the pineapples.
		String[] human = { "AhKh", "AhKh7c7d", "7cAhKh" }, seat2 = { "QcQd", "QcQd5s4d", "4sQcQd" },
				kind = { "Ah3s", "AhKc9c9d", "QsQdQc" }, lessons = { "As9dKc7h5s3d2c", "AsJdAh9c6d4s2c",
						"Ks8dKh8cQd5s2c", "7s7d7cKhJs4d2c", "9s8d7c6h5sKd2c", "Ah4hKh9h6h2sJc", "QsQdQc5h5s9d2c",
						"9s9d9c9hKs6d2c", "8c7c6c5c4cKd2h", "AsKsQsJsTs3d2h" };
		stageTable[ 0 ] = new byte[ 7 ];
		stageTable[ 1 ] = new byte[ lessons.length ];
		for ( int t = 0; t < 7; t++ )
		{
			// the family: 0 Hold'em, 1 Omaha, 2 the pineapples; types 1 and 3 are the pot-limit ones
			int f = t < 2 ? 0 : t < 4 ? 1 : 2;
			// The hole-card line is 6 + f.
			short hole = ( short ) ( 6 + f );
			short[] holeLines = t == 1 ? new short[] { hole, 9 } : t == 3 ? new short[] { hole, 13, 9 }
					: f == 1 ? new short[] { hole, 13 } : new short[] { hole };
			// The tutorial and the quick hand of a type share these arrays, so changing one
			// changes the other.
			scriptedCards[ t ] = scriptedCards[ HAND + t ] = new byte[][] { cards( human[ f ] ), cards( seat2[ f ] ),
					cards( "Qh8h3c2h9s" ) };
			// {}: seat 2 holds no cards in a type's stage.
			scriptedCards[ KIND + t ] = new byte[][] { cards( kind[ f ] ), {}, cards( "QhJhTh4h2c" ) };
			stageTable[ 0 ][ t ] = ( byte ) ( KIND + t );
			// a prompt tells the human his next choice; it stays until that turn is played
			scriptLines[ t ] = new short[][] { { 0, 1, 2 }, // the start
					t == 1 || t == 3 ? new short[] { 3, 4, 5, hole, 9, 10 | P, 11 } // mode 1: blinds, deal
							: new short[] { 3, 4, 5, hole, 10 | P, 11 },
					// his choice made; the discard announced in its round (Pineapple: this one), Lazy Pineapple keeps three
					f == 1 ? new short[] { 12, 13 } : t == 4 ? new short[] { 12, 14 } : t == 6 ? new short[] { 12, 66 }
							: new short[] { 12 },
					{ 15, 16 | P, 17 }, // mode 5: the flop
					t == 5 ? new short[] { 18, 14 } : new short[] { 18 }, { 19 }, // he bets on the flop; the fourth player after him calls
					{ 20, 21 | P, 22 }, // mode 5: the turn
					{ 23 }, { 24 }, { 25 }, // the three players before him check
					{ 26 }, // his choice made
					{ 27, 28 | P, 29 }, // mode 5: the river
					{ 30, 31 }, { 32 }, {}, {}, { 33 }, {}, // mode 7: the hands of seats 2, 3, 4, 5, 0 and 1 shown
					{ 34 }, { 35 }, // his best five marked
					{ 36 }, // the showdown over
					{ 37 }, // mode 8: the pot paid
					{ 38 } }; // the end: mode 2 follows, one line
			scriptLines[ HAND + t ] = new short[][] { { 69 }, { 3, 5 }, holeLines,
					t == 4 || t == 5 ? new short[] { 70, 71, 72 } : new short[] { 70, 71 } };
			scriptLines[ KIND + t ] = new short[][] { { 61 }, { ( short ) ( 62 + 2 * f ) }, { 34 },
					{ ( short ) ( 63 + 2 * f ) }, { 68 } };
		}
		// the lessons: each rank's board dealt, then its best five marked twice
		short[][] l = new short[ 1 + 3 * lessons.length ][];
		l[ 0 ] = new short[] { 39, 40 };
		for ( int k = 0; k < lessons.length; k++ )
		{
			// The first four characters are the two hole cards, and the rest are the five board
			// cards.
			scriptedCards[ LESSON + k ] = new byte[][] { cards( lessons[ k ].substring( 0, 4 ) ), {},
					cards( lessons[ k ].substring( 4 ) ) };
			stageTable[ 1 ][ k ] = ( byte ) ( LESSON + k );
			// Rank k's lines: k = 3 gives 47 and then 48.
			l[ 1 + 3 * k ] = new short[] { ( short ) ( 41 + 2 * k ) };
			l[ 2 + 3 * k ] = new short[] { 34 };
			l[ 3 + 3 * k ] = new short[] { ( short ) ( 42 + 2 * k ) };
		}
		scriptLines[ LESSON ] = l;
	}

	// "AhKh.." as suit, rank pairs (Card: suits hearts, diamonds, clubs, spades; ranks 2..A)
	static byte[] cards( String s )
	{
		// Two characters per card give two bytes per card. A character not in the lists becomes
		// -1.
		byte[] b = new byte[ s.length() ];
		for ( int i = 0; i < b.length; i += 2 )
		{
			// Suit first, then rank: "Ah" gives { 0, 12 }.
			b[ i ] = ( byte ) "hdcs".indexOf( s.charAt( i + 1 ) );
			b[ i + 1 ] = ( byte ) "23456789TJQKA".indexOf( s.charAt( i ) );
		}
		return b;
	}

	/**
	 * A table of the tutor's (playMode 2: prepareRoundCheck makes it the tutorial's): six seats, game type
	 * type, script table; then mode 1 (the tutorial hand), 17 (a quick hand, dealt through mode 1), 18 (the
	 * type's stage, world 0) or 19 (the lessons); the tutor opens with the script's first section.
	 */
	static void tutor( int type, int table, int mode )
	{
		// Seats and the chosen type are set only for prepareRound and restored after it, so the
		// player's settings stay.
		int seats = GameController.playerSlotCount;
		byte chosen = GameContext.nextGameType;
		GameController.playerSlotCount = 6;
		GameContext.nextGameType = ( byte ) type;
		GameController.playMode = 2;
		GameController.prepareRound( false, true, new byte[] { 0, 0, 6, ( byte ) type, 0, -1, -1, -1, -1 } );
		GameController.prepareRoundCheck( false );
		GameController.playerSlotCount = seats;
		GameContext.nextGameType = chosen;
		GameController.tableIndex = table;
		enterTable();
		// This comes after enterTable, so the new hand starts with no phase or menu.
		resetRound();
		GameController.startScroll( GameController.players[ GameController.tutorSeat ].posX );
		if ( mode == 1 )
			GameController.beginRound( false, true );
		else
		{
			// a stage alone is world 0's stage type (mode 19 sets world 1 itself)
			GameController.worldIndex = 0;
			GameController.stageIndex = type;
			GameController.setMode( mode );
			// mode 17 deals through mode 1, which hands back to it (runDeal)
			if ( mode == 17 )
				GameController.setMode( 1 );
		}
		GameController.advanceScript( 0, 0 );
	}

	/** The tutor's line is up: the table holds under it until fire (GameController.nextScriptLine). */
	static boolean tutorSpeaks()
	{
		PakManager[] p = GameController.players;
		// The tutor speaks while his seat's effect has frames left.
		ImageEffect e = GameController.tutorTable && p != null ? p[ GameController.tutorSeat ].effect : null;
		return e != null && e.frames > 0;
	}

	/** Closes a dialog: 0 the lines of help, 1 the panel. */
	public static void dismissDialog( int n )
	{
		if ( n == 0 )
			choiceLines = null;
		else if ( !isEnd() )
			panelKind = -1;
	}

	/**
	 * The human's phase at the table: 0 choose the card to discard, 1 out of
	 * the hand after a fold, 3 an announcement (mode 20) that fire leads on
	 * into the hand; hold -1: the phase lasts the hand, else it holds the table
	 * until the human answers it.
	 */
	public static void setPhase( int phase, int hold )
	{
		tablePhase = phase;
		phaseHolds = hold >= 0;
		if ( phase == 1 )
		{
			closeActionMenu();
			showTimed( GameContext.title.toCharArray(), text( 64 ), 1500 );
			// fast: the rest of a folded hand plays out at once
			if ( MenuItem.settingValues[ 0 ] == 1 && !GameController.fastForward )
				GameController.fastForward = fastFold = true;
		}
	}

	/** A new hand: the human's phase and menus go, the pot limit follows the game type. */
	public static void resetRound()
	{
		tablePhase = -1;
		if ( fastFold )
			GameController.fastForward = fastFold = false;
		closeActionMenu();
		// Types 1 and 3 are the pot-limit ones.
		GameController.potLimit = GameController.gameType == 1 || GameController.gameType == 3;
	}

	/** After each hand: this game's hands, the human's wins and his best bank. */
	public static void updateStats()
	{
		sessionHands++;
		if ( GameController.humanWon )
			sessionWins++;
		int b = GameController.players[ 0 ].bank.amount;
		if ( b > bestBank )
			bestBank = b;
	}

	/** The game is over: it cannot be continued. */
	public static void finishSession( boolean won )
	{
		RecordStorage.deleteStore( SAVE );
		if ( won && GameController.players[ 0 ].bank.amount > bestBank )
			bestBank = GameController.players[ 0 ].bank.amount;
		// The stage is ended only while stages remain.
		if ( GameController.playMode == 1 && careerStage < STAGES.length )
			endStage( won );
	}

	/** Under HudLayer's pages: the table during a game, else the menus' background. */
	public static void renderBackground( Graphics g )
	{
		if ( inGame )
			GameController.drawFrame( g );
		else
			MenuItem.drawBackground( g );
	}

	/******************************** DRAWING THE TABLE *************************************/

	static void drawTable( Graphics g )
	{
		GameController.drawFrame( g );
		GameController.drawOverlay( g );
		TextRenderer r = GameContext.font;
		int h = r.getLineHeight(), w = Display.screenWidth;
		char[] s = GameController.buildStatusText();
		if ( s != null && s.length > 0 )
		{
			int[] b = r.measureBounds( s, 0, s.length );
			g.setColor( 0x202020 );
			g.fillRect( 0, 0, b[ 0 ] + 6, b[ 3 ] + 6 );
			GameController.drawText( g, s, 3, 1, -1, 0, Graphics.LEFT | Graphics.TOP );
		}
		// the messages shown, under the status
		int y = 2 * h + 4;
		for ( int i = 0; i < GameController.messageQueue.size(); i++ )
		{
			Message m = ( Message ) GameController.messageQueue.elementAt( i );
			if ( m.end != 0 )
				y = box( g, new char[][] { m.line0, m.line1 }, -1, w >> 1, y, 0x000000, 0xFFFFFF ) + 2;
		}
		drawPanel( g, w );
		if ( tutorSpeaks() )
			GameController.players[ GameController.tutorSeat ].drawBubble( g, 0, GameController.scrollOffset );
		// the human's menu and its lines of help, above the board
		MenuItem m = GameController.activeMenu;
		int n = m != null ? m.lineCount : 0, c = choiceLines != null ? choiceLines.length : 0;
		if ( tablePhase == 0 || tablePhase == 3 || isEnd() && GameController.mode == 2 )
			box( g, new char[][] { text( tablePhase == 0 ? DISCARD_HINT : PRESS_FIRE ) }, -1, w >> 1, HINT_Y, 0x000000, -1 );
		else if ( n + c > 0 )
		{
			// The boxes end at MENU_BOTTOM with the help lines above the menu. Three menu lines
			// and no help give y = 204 - 3h - 6.
			y = MENU_BOTTOM - ( n + c ) * h - ( n > 0 ? 6 : 0 ) - ( c > 0 ? 6 : 0 );
			if ( c > 0 )
				y = box( g, choiceLines, -1, w >> 1, y, 0x202040, -1 );
			if ( n > 0 )
				box( g, m.lines, m.selected, w >> 1, y, 0x000000, 0xFFFFFF );
		}
		if ( tutorSpeaks() && tablePhase != 0 )
			box( g, new char[][] { text( PRESS_FIRE ) }, -1, w >> 1, HINT_Y, 0x000000, -1 );
	}

	static void drawPanel( Graphics g, int w )
	{
		// No panel is drawn while the career's end is shown (mode 15).
		if ( panelKind < 0 || GameController.mode == 15 )
			return;
		char[][] l;
		PakManager human = GameController.players[ 0 ];
		if ( panelKind == 2 )
			l = new char[][] { text( SPLIT ), panel0, panel1 };
		else if ( panelKind < 2 )
			l = new char[][] { panel0, panel1 };
		else
			l = new char[][] { text( panelKind == 3 ? GAME_WON : GAME_OUT ),
					item( PLACE, TextBank.intToChars( GameController.finishPlace ) ), panelKind == 3 ? human.bank.label : null,
					item( HANDS, TextBank.intToChars( sessionHands ) ), item( WINS, TextBank.intToChars( sessionWins ) ),
					item( BEST, GameController.formatLongMoney( bestBank ) ) };
		// Panels 0..2 sit lower, and the end panels at 56. The human's wins are green.
		box( g, l, -1, w >> 1, panelKind < 3 ? 112 : 56, panelKind == 0 || panelKind == 3 ? 0x305010 : 0x102040, 0xFFE060 );
	}

	// "name: value"
	static char[] item( int name, char[] value )
	{
		return TextBank.concatChars( TextBank.concatChars( text( name ), TextBank.colon ), value );
	}

	// a box of lines (null lines left out) centred on x, top at y, line sel highlighted; returns its bottom
	static int box( Graphics g, char[][] lines, int sel, int x, int y, int back, int border )
	{
		TextRenderer r = GameContext.font;
		int h = r.getLineHeight(), w = 0, n = 0;
		for ( int i = 0; i < lines.length; i++ )
			if ( lines[ i ] != null )
			{
				w = Math.max( w, r.measureWidth( lines[ i ], 0, lines[ i ].length ) );
				n++;
			}
		// The box is the widest line plus 5 pixels on each side, centred on x.
		int left = x - ( w >> 1 ) - 5;
		g.setColor( back );
		g.fillRect( left, y, w + 10, n * h + 6 );
		if ( border != -1 )
		{
			g.setColor( border );
			g.drawRect( left, y, w + 10, n * h + 6 );
		}
		int ly = y + 2;
		for ( int i = 0; i < lines.length; i++ )
			if ( lines[ i ] != null )
			{
				if ( i == sel )
				{
					g.setColor( 12368951 );
					g.fillRect( left + 2, ly + 2, w + 6, h - 1 );
				}
				r.drawChars( g, lines[ i ], x, ly, Graphics.HCENTER | Graphics.TOP );
				ly += h;
			}
		return y + n * h + 6;
	}

	/******************************** PAGES *************************************/

	/** Opens the page view on page p (-1: one built by the caller), turning among first..last. */
	static void openPage( char[] title, int first, int last, int p )
	{
		// The help bank and its pictures load once, with the first page opened.
		if ( HudLayer.loader == null )
		{
			HudLayer.loader = TextBank.load( MIDletMM.instance, "R7.PAK", 3, HELP_COUNT );
			HudLayer.images = new Image[ HELP_IMAGES ];
			for ( int i = 0; i < HELP_IMAGES; i++ )
				HudLayer.images[ i ] = ResourceLoader.loadImage( "R6.PAK", 3 + i, MIDletMM.instance );
		}
		pageTitle = title;
		pageFirst = first;
		pageLast = last;
		pageLines = null;
		stagePage = false;
		showPage( p, 1 );
	}

	// page p's queue; the layers slide in from the left, or from the right when turning back (dir < 0)
	static void showPage( int p, int dir )
	{
		page = p;
		HudLayer.queueSize = 0;
		// 16 is ORed into the items' and layers' flags.
		int slide = dir < 0 ? 16 : 0;
		for ( int i = 0; i < 3; i++ )
			HudLayer.setRect( i, 0, 0, 0, 0 );
		// For p = -1 nothing is queued, and the caller adds its items.
		byte[] row = p >= 0 ? PAGES[ p ] : new byte[ 0 ];
		for ( int i = 0; i < row.length; i += 5 )
			addItem( row[ i ], row[ i + 1 ], row[ i + 2 ], row[ i + 3 ], row[ i + 4 ], slide );
		// A type page shows its hole cards 28 apart around 100: four cards sit at 58, 86, 114,
		// 142.
		int cards = p >= TYPE_PAGE && p < TYPE_PAGE + 7 ? GameController.holeCounts[ p - TYPE_PAGE ] : 0;
		if ( cards > 0 )
			pageTitle = text( TYPE_NAMES + p - TYPE_PAGE );
		for ( int k = 0; k < cards; k++ )
			addItem( 3, 0, 0, 114 - cards * 14 + k * 28, 24, slide );
	}

	// a queue item; pictures slide in with their layer, a note's text is yellow
	static void addItem( int type, int layer, int index, int x, int y, int slide )
	{
		useLayer( layer, slide );
		// Text items get flag 0, and other items 2 with the slide.
		HudLayer.addQueueItem( type, layer, ( byte ) index, ( short ) x, ( short ) y, ( byte ) ( layer == 2 ? 1 : 0 ),
				( byte ) ( type == 2 ? 0 : 2 | slide ), ( byte ) 0, false );
	}

	// a layer shows once an item is in it
	static void useLayer( int i, int slide )
	{
		// A width of zero, set by showPage, marks a layer not yet used.
		if ( HudLayer.layers[ i ].rect[ 2 ] == 0 )
		{
			HudLayer.setRect( i, LAYERS[ i * 4 ], LAYERS[ i * 4 + 1 ], LAYERS[ i * 4 + 2 ], LAYERS[ i * 4 + 3 ] );
			HudLayer.setFill( i, LAYER_COLOURS[ i ], ( byte ) ( 1 | slide ) );
		}
	}

	// left/up turn back, right/down/fire on; fire on the last page or back leaves; fire on a stage's page plays it,
	// on the rules, the last ranking page or a game type page its hand (playPage)
	static void tickPage()
	{
		HudLayer.tickLayers();
		for ( int i = 0; i < HudLayer.layers.length; i++ )
			HudLayer.fadeLayer( i );
		if ( !inGame )
		{
			MenuItem.tickParticles();
			ImageEffect.updateAll();
		}
		// These keys are not spent; one feedback covers them all.
		int back = keys( LEFT ) | keys( UP ), on = keys( RIGHT ) | keys( DOWN ) | keys( FIRE );
		Display.feedback( back | on );
		// Order matters. A stage page's fire plays it, then fire on a page with a hand plays that,
		// then turning; fire on the last page closes.
		if ( stagePage && ( on & FIRE ) != 0 )
			startStage();
		else if ( ( on & FIRE ) != 0 && !inGame && pageFirst >= 0 && ( page == 0 || page == 2 || page >= TYPE_PAGE && page < 10 ) )
			playPage();
		else if ( back != 0 && page > pageFirst )
			showPage( page - 1, -1 );
		else if ( on != 0 && page < pageLast )
			showPage( page + 1, 1 );
		else if ( key( BACK ) || ( on & FIRE ) != 0 )
			closePage();
	}

	// fire on the rules plays a quick hand (mode 17), on the last ranking page the lessons, on a game type its hand
	static void playPage()
	{
		int p = page;
		// The page number is kept before closePage, and the page is closed before the tutor's
		// table comes up.
		closePage();
		if ( p == 0 )
			tutor( GameContext.nextGameType, HAND + GameContext.nextGameType, 17 );
		else if ( p < TYPE_PAGE )
			tutor( 0, LESSON, 19 );
		else
			tutor( p - TYPE_PAGE, KIND + p - TYPE_PAGE, 18 );
	}

	static void closePage()
	{
		pageTitle = null;
		pageLines = null;
		HudLayer.releaseAll();
		HudLayer.resetLayers();
	}

	static void drawPage( Graphics g )
	{
		int w = Display.screenWidth, h = GameContext.textRenderer.getLineHeight();
		// The clip is reset to the whole screen before drawing.
		g.setClip( 0, 0, w, Display.screenHeight );
		renderBackground( g );
		HudLayer.drawLayers( g );
		HudLayer.drawQueue( g );
		g.setClip( 0, 0, w, Display.screenHeight );
		g.setColor( 0 );
		g.fillRect( 0, 0, w, 24 );
		MenuItem.drawText( g, pageTitle, 8, 2, Graphics.LEFT | Graphics.TOP );
		TextRenderer r = GameContext.textRenderer;
		if ( stagePage || pageLast > pageFirst )
			r.drawChars( g, stagePage ? text( PRESS_FIRE ) : fraction( page - pageFirst + 1, pageLast - pageFirst + 1 ),
					w - 8, 2, Graphics.RIGHT | Graphics.TOP );
		// the names under the portraits (every other one a line lower), then the bank; else lines over the text layer
		for ( int i = 0; pageLines != null && i < pageLines.length; i++ )
			if ( pageLines[ i ] != null )
				r.drawChars( g, pageLines[ i ], !stagePage ? 16 : i < 4 ? 36 + i * 54 : w >> 1, stagePage ? 72 + ( i < 4 ? i
						& 1 : 2 ) * h : 122 + i * h, stagePage ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP );
	}

	// "a/b", or "a%" when b < 0
	static char[] fraction( int a, int b )
	{
		// fraction(3, 7) gives "3/7" and fraction(40, -1) gives "40%".
		char[] s = TextBank.concatChars( TextBank.intToChars( a ), new char[] { b < 0 ? '%' : '/' } );
		return b < 0 ? s : TextBank.concatChars( s, TextBank.intToChars( b ) );
	}

	/******************************** STATISTICS *************************************/

	// the human's totals as kept in RecordStorage (PakManager.loadLog), under his portrait
	static void openStats( char[] title )
	{
		PakManager t = PakManager.loadLog();
		int[] v = { t.handsPlayed, t.winCount, t.soloWins, t.splitWins, t.showdownWins, t.lateWins, t.roundsReached,
				t.showdownCount };
		// Two more lines hold the money: the biggest win and the total won.
		char[][] l = new char[ v.length + 2 ][];
		for ( int i = 0; i < l.length; i++ )
			l[ i ] = item( STAT_NAMES + i, i < v.length ? TextBank.intToChars( v[ i ] ) : GameController
					.formatLongMoney( i == v.length ? t.biggestWin : t.totalWon ) );
		openLines( title, l );
	}

	// the career's progress: stages won, game types open, win and showdown rates, each challenge
	static void openCareerStats( char[] title )
	{
		int open = 0;
		for ( int i = 0; i < GameContext.unlocked.length; i++ )
			if ( GameContext.unlocked[ i ] )
				open++;
		char[][] l = new char[ 4 + challengeStates.length ][];
		// Pairs of (a, b) for fraction; -1 shows a rate as a percent.
		int[] v = { careerStage, STAGES.length, open, GameContext.unlocked.length, winPercent, -1, ratioPercent, -1 };
		for ( int i = 0; i < 4; i++ )
			l[ i ] = item( CAREER_NAMES + i, fraction( v[ i * 2 ], v[ i * 2 + 1 ] ) );
		for ( int c = 0; c < challengeStates.length; c++ )
			l[ 4 + c ] = item( CHALLENGE_NAMES + c, text( challengeStates[ c ] == 2 ? MET : OPEN ) );
		openLines( title, l );
	}

	static void openLines( char[] title, char[][] lines )
	{
		openPage( title, -1, -1, -1 );
		addItem( 1, 0, PakManager.HUMAN_FIGURE, 92, 14, 0 );
		useLayer( 1, 0 );
		pageLines = lines;
	}

	/******************************** CAREER *************************************/

	static void saveCareer()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream( bytes );
			// The record is the stage, the rescue count, one byte per challenge, then the two
			// rates. loadCareer reads it in the same order.
			ds.writeByte( careerStage );
			ds.writeByte( rescueCount );
			ds.write( challengeStates );
			ds.writeInt( winPercent );
			ds.writeInt( ratioPercent );
			RecordStorage.writeRecord( CAREER, 1, bytes.toByteArray() );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/** The career's progress as kept; false when there is none. */
	static boolean loadCareer()
	{
		byte[] data = RecordStorage.readRecord( CAREER, 1 );
		try
		{
			// With no record the stream cannot be made and false comes back. A broken record
			// leaves what was read so far.
			DataInputStream ds = new DataInputStream( new ByteArrayInputStream( data ) );
			careerStage = ds.readByte();
			rescueCount = ds.readByte();
			ds.readFully( challengeStates );
			winPercent = ds.readInt();
			ratioPercent = ds.readInt();
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	// a saved game of the career's
	static boolean careerSaved()
	{
		byte[] save = RecordStorage.readRecord( SAVE, 1 );
		// The save's first byte is the playMode written by saveGame; 1 is the career.
		return save != null && save[ 0 ] == 1;
	}

	static void newCareer()
	{
		if ( careerSaved() )
			RecordStorage.deleteStore( SAVE );
		careerStage = winPercent = ratioPercent = 0;
		// A new career clears every challenge.
		challengeStates = new byte[ challengeStates.length ];
		saveCareer();
		openStage();
	}

	// a career game left is continued, else the stage in front; a career played to its end shows its progress
	static void continueCareer()
	{
		if ( careerSaved() )
			continueGame();
		else if ( careerStage < STAGES.length )
			openStage();
		else
			openCareerStats( GameContext.menus.getEntry( 230 ) );
	}

	/**
	 * The stage's prepareRound bytes. Its game type is played when it is open
	 * or may open now (progressLevel 2: the challenge of the stage before is met
	 * or there was none; beginRound opens it in mode 20), else the stage is
	 * played as Texas Hold'em (defaultGameType).
	 */
	static byte[] careerGame()
	{
		byte[] s = STAGES[ careerStage ];
		int c = careerStage > 0 ? STAGE_CHALLENGES[ careerStage - 1 ] : -1;
		// progressLevel is 2 when the stage before had no challenge or met it.
		GameController.progressLevel = c < 0 || challengeStates[ c ] == 2 ? 2 : 0;
		// The stage's type is played only if it is open or may open now; otherwise Hold'em, type
		// 0, is played.
		GameController.defaultGameType = GameController.progressLevel == 0 && !GameContext.unlocked[ s[ 3 ] ];
		GameController.gameType = GameController.defaultGameType ? 0 : s[ 3 ];
		announced = 0;
		// Challenges already met are marked, so only ones met in this game are announced.
		for ( c = 0; c < challengeStates.length; c++ )
			if ( challengeStates[ c ] == 2 )
				announced |= 1 << c;
		return s;
	}

	// the stage's page: its opponents' portraits and names, the bank, the stage's text and its challenge
	static void openStage()
	{
		byte[] s = careerGame();
		openPage( item( STAGE, fraction( careerStage + 1, STAGES.length ) ), -1, -1, -1 );
		stagePage = true;
		pageLines = new char[ 5 ][];
		for ( int i = 0; i < 4; i++ )
			if ( s[ 5 + i ] >= 0 )
			{
				addItem( 1, 0, s[ 5 + i ], 8 + i * 54, 2, 0 );
				// A PakManager is built only for the opponent's name.
				pageLines[ i ] = new PakManager( 1, s[ 5 + i ], 0, 0, false ).name;
			}
		pageLines[ 4 ] = TextBank.concatChars( TextBank.concatChars( GameContext.menus.getEntry( 131 ), TextBank.colon ),
				GameController.formatLongMoney( bankOptions[ s[ 4 ] ] ) );
		addItem( 2, 1, STAGE_TEXT + careerStage, 4, 4, 0 );
		int c = STAGE_CHALLENGES[ careerStage ];
		if ( c >= 0 )
			addItem( 2, 2, CHALLENGE_TEXT + c, 4, 2, 0 );
	}

	// the stage in front starts: its challenge comes into play, the sibling's chips are there once
	static void startStage()
	{
		closePage();
		// Starting a stage replaces any saved game.
		RecordStorage.deleteStore( SAVE );
		int c = STAGE_CHALLENGES[ careerStage ];
		if ( c >= 0 && challengeStates[ c ] != 2 )
			challengeStates[ c ] = 1;
		// The sibling's chips are there once per stage start.
		rescueCount = 1;
		saveCareer();
		GameController.playMode = 1;
		GameController.prepareRound( false, true, careerGame() );
		enterTable();
		GameController.beginRound( false, false );
	}

	// the stage's end: its challenge met or missed; a won stage moves the career on, a lost one is played again
	static void endStage( boolean won )
	{
		int c = STAGE_CHALLENGES[ careerStage ];
		// Met when won with a win rate of at least a third (34 gives 102, met; 33 gives 99, not)
		// or a showdown rate of at most a fifth (20 gives 100, met; 21 does not).
		if ( won && ( c == 2 && winPercent * 3 >= 100 || c == 3 && ratioPercent * 5 <= 100 ) )
			challengeStates[ c ] = 2;
		// A challenge still in play at the stage's end falls back to 0, so it has to be met again
		// when the stage is played.
		if ( c >= 0 && challengeStates[ c ] == 1 )
			challengeStates[ c ] = 0;
		if ( won )
			careerStage++;
		saveCareer();
	}
}
