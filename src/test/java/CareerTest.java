import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help pages, statistics and the career through the real MIDlet and its keys. */
public class CareerTest
{
	/**
	 * The MIDlet is started once per JVM, and these tests share and change its statics, so each
	 * test sets the options it relies on.
	 */
	@BeforeClass
	public static void boot() throws Exception
	{
		Emulator.start();
	}

	// fire (check or call, announcements) until n hands are over, to the human's next turn
	static void hands( int n ) throws Exception
	{
		// Bounded at 5000 steps and stops at game end (mode 2). It keeps firing while fewer than n
		// hands are done or the human has no menu open, so it returns at his turn; hands(0) only
		// waits for that turn.
		for ( int i = 0; i < 5000 && ( GameState.sessionHands < n || GameController.activeMenu == null )
				&& GameController.mode != 2; i++ )
			if ( GameController.activeMenu != null || GameState.tablePhase == 3 )
				Emulator.press( GameState.FIRE );
			else
				Thread.sleep( 5 );
	}

	// the page being built holds n items
	static String items( int n ) throws Exception
	{
		// Waits up to 2 s for the queue to fill, then one tick so the last item's params are set.
		for ( int i = 0; i < 400 && HudLayer.queueSize < n; i++ )
			Thread.sleep( 5 );
		Emulator.ticks( 1 );
		String s = "";
		for ( int i = 0; i < HudLayer.queueSize; i++ )
			s += HudLayer.queueParams[ i ][ 0 ] + "" + HudLayer.queueParams[ i ][ 1 ] + HudLayer.queueParams[ i ][ 2 ] + " ";
		return s;
	}

	@Test
	public void aHelpPageIsAQueueOfItemsInLayersTurnedWithKeys() throws Exception
	{
		MenuTest.select( MenuTest.line( MenuTest.mainMenu(), 4114 ) );
		MenuTest.select( MenuTest.line( GameState.menu, 4115 ) );
		MenuTest.select( 3 );
		// Omaha's text (help 5) in the text layer, its four hole cards face down in the picture layer
		assertEquals( "125 030 030 030 030 ", items( 5 ) );
		// The face-down picture follows the card-back choice, so it is checked by identity against
		// the same array entry.
		assertSame( GameContext.cardBacks[ GameContext.useAltCards ? 0 : 1 ], HudLayer.queueObjects[ 4 ] );
		Emulator.ticks( 30 ); // the layers have slid in
		assertEquals( "224 0 0", HudLayer.layers[ 0 ].rect[ 2 ] + " " + HudLayer.layers[ 0 ].remaining + " "
				+ HudLayer.layers[ 2 ].rect[ 2 ] );
		Emulator.press( GameState.LEFT ); // turned back: the cards come from the right
		// The previous page holds three items and its own title; param 7 of the second item is
		// read as well.
		assertEquals( "124 030 030 Pot-limit Hold'em18", items( 3 ) + new String( GameState.pageTitle )
				+ HudLayer.queueParams[ 1 ][ 7 ] );
		Emulator.press( GameState.BACK );
		// Back closes the page, clears its title and returns to the menu the page was opened from.
		assertNull( GameState.pageTitle );
		assertEquals( 19, GameState.menu.itemIndex );
	}

	@Test
	public void statisticsCountedOverPlayedHandsAreReadBackFromRecordStorage() throws Exception
	{
		MenuItem main = MenuTest.mainMenu();
		// Record storage outlives earlier tests, so the counts are compared as differences from
		// this snapshot.
		PakManager was = PakManager.loadLog();
		MenuItem.settingValues[ 7 ] = 1; // one opponent
		// The setting takes effect only after applyOptions.
		GameState.applyOptions();
		MenuTest.select( MenuTest.line( main, 125 ) );
		MenuTest.select( GameState.menu.itemIndex == 14 ? 1 : GameState.menu.lineCount - 1 );
		GameController.fastForward = GameController.forceHumanWin = true;
		hands( 3 );
		// Reset at once so that later hands and tests are played normally.
		GameController.forceHumanWin = false;
		MenuTest.mainMenu();
		// the human won every hand he played
		int n = GameState.sessionHands;
		PakManager now = PakManager.loadLog();
		// With one opponent the game can end before three hands, with panel 3 shown.
		assertTrue( n >= 3 || GameState.panelKind == 3 );
		// Every hand played was won, so both counts grew by the same n.
		assertEquals( n + " " + n, ( now.winCount - was.winCount ) + " " + ( now.handsPlayed - was.handsPlayed ) );
		MenuTest.select( MenuTest.line( main, 4116 ) );
		MenuTest.select( 0 );
		assertEquals( "Hands won: " + now.winCount, new String( GameState.pageLines[ 1 ] ) );
	}

	@Test
	public void aStageIsWonThroughTheMenusAndTheNextStageOpensItsType() throws Exception
	{
		// A deleted career store starts at stage 0, and locking type 1 lets the next stage be seen
		// opening it.
		RecordStorage.deleteStore( GameState.CAREER );
		GameContext.unlocked[ 1 ] = false;
		MenuTest.select( MenuTest.line( MenuTest.mainMenu(), 140 ) );
		MenuTest.select( MenuTest.line( GameState.menu, 148 ) );
		assertEquals( "011 012 1211 ", items( 3 ) ); // Duke's and Mei's portraits, the stage's text
		Emulator.press( GameState.FIRE );
		assertEquals( "1 3", GameController.playMode + " " + GameController.activePlayerCount );
		hands( 0 );
		// the outcome set: the opponents have nothing left, the human wins the hand and is alone
		for ( int i = 1; i < 6; i++ )
			GameController.players[ i ].bank.setAmount( 0 );
		GameController.fastForward = GameController.forceHumanWin = true;
		hands( GameState.sessionHands + 1 );
		GameController.forceHumanWin = false;
		assertEquals( 3, GameState.panelKind );
		// Cleared first so that loadCareer returning stage 1 proves the stage was stored.
		GameState.careerStage = 0;
		assertTrue( GameState.loadCareer() );
		assertEquals( 1, GameState.careerStage );
		// fire: the next stage's page; fire: its table, its type opened and announced
		Emulator.press( GameState.FIRE );
		assertTrue( GameState.stagePage );
		Emulator.press( GameState.FIRE );
		assertEquals( "20 1 true", GameController.mode + " " + GameController.gameType + " " + GameContext.unlocked[ 1 ] );
		hands( 0 );
		MenuTest.select( MenuTest.line( MenuTest.mainMenu(), 140 ) );
		assertEquals( 21, GameState.menu.itemIndex );
	}

	// the human folds at his next turn; returns at his turn in the next hand
	static void foldHand() throws Exception
	{
		hands( 0 );
		int n = GameState.sessionHands;
		while ( GameController.activeMenu.selected > 0 )
			Emulator.press( GameState.UP );
		Emulator.press( GameState.FIRE );
		hands( n + 1 );
	}

	@Test
	public void theCareerRatesCountTheHandsOfTheStageAndThoseSinceAContinue() throws Exception
	{
		// a quick game's hand lost
		MenuItem.settingValues[ 7 ] = 1;
		GameState.applyOptions();
		GameController.fastForward = true;
		MenuTest.select( MenuTest.line( MenuTest.mainMenu(), 125 ) );
		MenuTest.select( GameState.menu.itemIndex == 14 ? 1 : GameState.menu.lineCount - 1 );
		foldHand();
		// a new career: both hands of its first stage won
		RecordStorage.deleteStore( GameState.CAREER );
		MenuTest.select( MenuTest.line( MenuTest.mainMenu(), 140 ) );
		MenuTest.select( MenuTest.line( GameState.menu, 148 ) );
		items( 3 );
		Emulator.press( GameState.FIRE );
		GameController.fastForward = GameController.forceHumanWin = true;
		hands( 2 );
		GameController.forceHumanWin = false;
		// Two of two hands won in the new career gives 100, and the quick game's lost hand is not
		// counted.
		assertEquals( 100, GameState.winPercent );
		assertTrue( GameState.ratioPercent <= 100 );
		// saved, continued: the hands since, one of them lost
		Emulator.press( GameState.SELECT );
		MenuTest.select( GameState.menu.lineCount - 1 );
		MenuTest.select( MenuTest.line( GameState.menu, 96 ) );
		GameController.fastForward = true;
		foldHand();
		// After a continue, the rate comes from the session's own counts with integer division,
		// for example 2 wins in 3 hands giving 66.
		assertEquals( GameState.sessionWins * 100 / GameState.sessionHands, GameState.winPercent );
		assertTrue( GameState.sessionWins < GameState.sessionHands && GameState.ratioPercent <= 100 );
		MenuTest.mainMenu();
		// The saved game is removed so that later tests start without one.
		RecordStorage.deleteStore( GameState.SAVE );
	}

	@Test
	public void theRescueAndEachChallengeFollowTheirRules() throws Exception
	{
		MenuItem menu = MenuTest.mainMenu();
		PakManager[] p = GameController.players = new PakManager[] { new PakManager( 0, -1, 0, 0, false ),
				new PakManager( 1, 5, 0, 0, false ) };
		byte[] c = GameState.challengeStates;
		GameController.playerCount = 2;
		// One rescue allows a single refill, so only k = 0 brings the human back with the starting
		// bank of 1000.
		GameState.rescueCount = GameController.playMode = 1;
		GameController.startingBank = 1000;
		// the human out is refilled once; 0, 1: the human wins the hand that knocks Big Sal, The Baron out
		for ( int k = 0; k < 6; k++ )
		{
			p[ 0 ].bank.setAmount( 0 );
			p[ 1 ].seated = true;
			p[ 1 ].characterId = k < 4 ? 5 : 11;
			// k 0 to 3 set challenge 0 against character 5, and k 4 and 5 set challenge 1 against
			// character 11. A state becomes 2 when the human won the hand, otherwise it stays 1.
			c[ k >> 2 ] = 1;
			GameController.humanWon = k % 2 == 1;
			GameController.settleRoundEnds();
			assertEquals( ( k == 0 ? "true1000 " : "false0 " ) + ( 1 + k % 2 ), p[ 0 ].seated + "" + p[ 0 ].bank.amount + " "
					+ c[ k >> 2 ] );
		}
		// 2, 3: a stage won at a win rate of a third, a showdown rate of a fifth; met, it opens the next type
		int[] rates = { 34, 32, 20, 21 };
		for ( int k = 0; k < 4; k++ )
		{
			GameState.careerStage = k < 2 ? 1 : 4;
			c[ 2 + k / 2 ] = 1;
			GameState.winPercent = GameState.ratioPercent = rates[ k ];
			GameState.endStage( true );
			// Locked again so careerGame has to open the type itself.
			GameContext.unlocked[ GameState.careerStage ] = false;
			GameState.careerGame();
			assertEquals( k % 2 == 0 ? "2" + GameState.careerStage : "00", c[ 2 + k / 2 ] + "" + GameController.gameType );
		}
		GameState.endStage( false );
		assertEquals( 5, GameState.careerStage );
		// 4: Vinnie low in his turn, the human playing as well as before: a quarter of the human's bank helps him out
		GameState.menu = null;
		GameController.activeMenu = menu;
		GameController.fastForward = p[ 0 ].seated = p[ 1 ].seated = true;
		GameController.mode = 0;
		GameController.currentPlayer = c[ 4 ] = 1;
		p[ 1 ].characterId = 9;
		p[ 1 ].bank.setAmount( 100 );
		p[ 0 ].bank.setAmount( 800 );
		GameState.winPercent = 40;
		// The tick at rate 30 leaves the challenge at 1, and the tick at 31 settles it. A quarter
		// of the human's 800 is 200, so 100 becomes 300 and 800 becomes 600.
		for ( GameController.winRate = 30; GameController.winRate < 32; GameController.winRate++ )
		{
			assertEquals( 1, c[ 4 ] );
			GameController.tick();
		}
		// The menus and play mode are restored for the tests that follow.
		GameState.menu = menu;
		GameController.activeMenu = null;
		GameController.playMode = 0;
		assertEquals( "2 300 600", c[ 4 ] + " " + p[ 1 ].bank.amount + " " + p[ 0 ].bank.amount );
	}
}
