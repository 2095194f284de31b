import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The payout of setMode(8): side pots by contribution, split pots, unmatched bets; and the blinds' steps. */
public class PotTest
{
	// seats with two hole cards each, all in the hand, with their contributions to the pot
	static void table( String[] holes, int[] paid ) throws Exception
	{
		Emulator.start();
		GameController.mode = -1;
		GameController.gameType = 0;
		GameController.playerCount = holes.length;
		GameController.players = new PakManager[ holes.length ];
		GameController.firstPlayer = 0;
		GameController.activeRoundCount = holes.length;
		// no suit appears three times on this board, so no flush is possible and the hole cards
		// decide
		Card[] board = new Card[ 5 ];
		String[] b = { "2c", "5d", "9h", "Js", "3c" };
		int pot = 0;
		for ( int i = 0; i < 5; i++ )
		{
			board[ i ] = HandTest.card( b[ i ] );
			board[ i ].selected = true;
		}
		for ( int i = 0; i < holes.length; i++ )
		{
			PakManager p = GameController.players[ i ] = new PakManager( i == 0 ? 0 : 1, i, 0, 0, false );
			p.bank.setAmount( 1000 );
			p.inRound = true;
			p.contribution = paid[ i ];
			pot += paid[ i ];
			p.hand.addCard( HandTest.card( holes[ i ].substring( 0, 2 ) ) );
			p.hand.addCard( HandTest.card( holes[ i ].substring( 3 ) ) );
			p.hand.computeBest( board, 0, 45, false );
			p.hand.commit( false );
		}
		GameController.scoreCounter = new ScoreCounter( pot );
		// pays the pot out and ends in mode 16
		GameController.setMode( 8 );
	}

	@Test
	public void sidePotGoesToTheBestHandThatPaidIntoIt() throws Exception
	{
		// the aces are all in for 100: they win 3 x 100, the kings beat the queens for the 2 x 200 above
		table( new String[] { "Ah Ad", "Kh Kd", "Qh Qd" }, new int[] { 100, 300, 300 } );
		assertEquals( 300, GameController.playerPayouts[ 0 ] );
		assertEquals( 400, GameController.playerPayouts[ 1 ] );
		assertEquals( 0, GameController.playerPayouts[ 2 ] );
		assertEquals( 16, GameController.mode );
	}

	@Test
	public void equalHandsSplitThePot() throws Exception
	{
		// two ace-kings tie and split the 600 pot as 300 each; the queen-ten gets nothing
		table( new String[] { "Ah Kd", "As Kc", "Qh Td" }, new int[] { 200, 200, 200 } );
		assertEquals( 300, GameController.playerPayouts[ 0 ] );
		assertEquals( 300, GameController.playerPayouts[ 1 ] );
		assertEquals( 0, GameController.playerPayouts[ 2 ] );
	}

	@Test
	public void theStoredTotalWonIncludesThePotJustWon() throws Exception
	{
		Emulator.start();
		long was = PakManager.loadLog().totalWon;
		table( new String[] { "Ah Ad", "Kh Kd" }, new int[] { 200, 200 } );
		// the stored total grows by the whole 400 pot, including the winner's own 200
		assertEquals( was + 400, PakManager.loadLog().totalWon );
	}

	@Test
	public void anUnmatchedBetGoesBackToWhoMadeIt() throws Exception
	{
		// the queens' 300 above the aces' 200 is unmatched and goes back: 1000 + 300 = 1300, with
		// no payout; the aces take 2 x 200
		table( new String[] { "Qh Qd", "Ah Ad" }, new int[] { 500, 200 } );
		assertEquals( 1300, GameController.players[ 0 ].bank.amount );
		assertEquals( 0, GameController.playerPayouts[ 0 ] );
		assertEquals( 400, GameController.playerPayouts[ 1 ] );
		assertEquals( 1, GameController.winnerIndex );
	}

	@Test
	public void blindsRiseAfterEveryTenHandsOfEachGame() throws Exception
	{
		Emulator.start();
		MenuItem.settingValues[ 7 ] = 1; // one opponent
		MenuItem.settingValues[ 6 ] = 1; // blinds rise every 10 hands
		GameState.applyOptions();
		// a game of one hand, then a new game: the human folds every hand; the blinds rise after its tenth
		int blind = 0;
		for ( int game = 0; game < 2; game++ )
		{
			MenuTest.select( MenuTest.line( MenuTest.mainMenu(), 125 ) );
			MenuTest.select( GameState.menu.itemIndex == 14 ? 1 : GameState.menu.lineCount - 1 );
			GameController.fastForward = true;
			blind = GameController.bigBlindAmount;
			// the first game ends after one hand; the count restarts with the new game, so the
			// blind must hold until that game's tenth hand
			while ( GameState.sessionHands < ( game == 0 ? 1 : 10 ) )
			{
				assertEquals( blind, GameController.bigBlindAmount );
				CareerTest.foldHand();
			}
		}
		// the rise is scaleBet applied to the small blind, doubled
		assertEquals( GameController.scaleBet( blind / 2 ) * 2, GameController.bigBlindAmount );
		MenuTest.mainMenu();
		// reset so that later tests play with blinds that do not rise
		MenuItem.settingValues[ 6 ] = 0;
		GameState.applyOptions();
	}

	@Test
	public void blindsRiseInSteps()
	{
		GameController.bonusState = 1;
		// with bonusState 1 the step doubles 125 to 250; otherwise 100 steps to 150 and 20 to 50
		assertEquals( 250, GameController.scaleBet( 125 ) );
		GameController.bonusState = 0;
		assertEquals( 150, GameController.scaleBet( 100 ) );
		assertEquals( 50, GameController.scaleBet( 20 ) );
		// snapBet rounds up to the nearest step: 130 to 150, 2480 to 2500
		assertEquals( 150, GameController.snapBet( 130 ) );
		assertEquals( 2500, GameController.snapBet( 2480 ) );
	}
}
