/*
 * Plays single turns for three PakManager seats on a GameController table built by hand. Each test
 * checks the action code a turn returns, the stakes and bets it leaves, and that no chips appear
 * or vanish. table() resets every shared static, so each scenario calls it before turn(). turn()
 * sets currentPlayer to the seat before takeTurn runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The players' turns and their chips, over the real MIDlet's texts and font (GameController set up directly). */
public class PakManagerTest
{
	private static PakManager[] p;

	// the human and two computer players with 1000 each, all in the hand with equal scores, after the flop
	private static void table( int pot, int bet ) throws Exception
	{
		Emulator.start();
		GameController.mode = -1;
		p = GameController.players = new PakManager[ 3 ];
		GameController.playerCount = 3;
		for ( int i = 0; i < 3; i++ )
		{
			p[ i ] = new PakManager( i == 0 ? 0 : 1, i == 0 ? -1 : i, 0, 0, false );
			p[ i ].bank.setAmount( 1000 );
			p[ i ].inRound = true;
			p[ i ].handScore = 100;
		}
		GameController.scoreCounter = new ScoreCounter( pot );
		GameController.currentBet = bet;
		GameController.betAmount = GameController.bigBlindAmount = 20;
		GameController.dealCount = 0;
		GameController.roundType = 1;
		GameController.winChance = 0;
		GameController.potLimit = false;
	}

	private static int chips()
	{
		// The pot counts too, so a bet may move chips from a bank into scoreCounter but must leave
		// this sum unchanged.
		return p[ 0 ].bank.amount + p[ 1 ].bank.amount + p[ 2 ].bank.amount + GameController.scoreCounter.amount;
	}

	private static int turn( int seat ) throws Exception
	{
		int before = chips();
		GameController.currentPlayer = seat;
		p[ seat ].takeTurn( seat );
		assertEquals( "chips conserved", before, chips() );
		return p[ seat ].lastAction;
	}

	@Test
	public void computerFoldsWeakHandToLargeBetCallsMiddlingRaisesStrong() throws Exception
	{
		// Each pass rebuilds the table, so all twenty repetitions start the three cases from the
		// same state.
		for ( int i = 0; i < 20; i++ )
		{
			table( 500, 400 );
			p[ 1 ].handScore = 1;
			// A score of 1 against a 400 bet into a 500 pot gives action 2, which also takes the
			// seat out of the hand.
			assertEquals( 2, turn( 1 ) );
			assertFalse( p[ 1 ].inRound );

			table( 500, 40 );
			assertEquals( 3, turn( 1 ) );
			assertEquals( 40, p[ 1 ].stake );

			table( 500, 400 );
			p[ 1 ].handScore = 5000;
			// A score of 5000 gives 4, lifting currentBet above 400 with the seat's stake equal to
			// the new bet.
			assertEquals( 4, turn( 1 ) );
			assertTrue( GameController.currentBet > 400 );
			assertEquals( GameController.currentBet, p[ 1 ].stake );
		}
	}

	@Test
	public void raisesStopAtTheCap() throws Exception
	{
		table( 500, 400 );
		p[ 1 ].handScore = 5000;
		// With dealCount already at MAX_RAISES, the same strong hand answers 3 instead of 4.
		GameController.dealCount = PakManager.MAX_RAISES;
		assertEquals( 3, turn( 1 ) );
	}

	@Test
	public void aCallEarlierInTheRoundAsksNoStrongerHandToRaise() throws Exception
	{
		table( 500, 20 );
		assertEquals( 3, turn( 1 ) );
		// The human raises the 20 bet by sessionTotal, so the seat that has already called faces a
		// larger bet.
		p[ 0 ].pendingChoice = 4;
		GameController.sessionTotal = 120;
		assertEquals( 4, turn( 0 ) );
		// strength 175..215: over the 170 a first raise needs
		p[ 1 ].handScore = 388;
		assertEquals( 4, turn( 1 ) );
	}

	@Test
	public void humanActionsAndAllInCallConserveChips() throws Exception
	{
		table( 0, 0 );
		p[ 2 ].bank.setAmount( 60 );
		p[ 2 ].handScore = 5000;
		p[ 0 ].pendingChoice = 0;
		GameController.sessionTotal = 100;
		assertEquals( 0, turn( 0 ) );
		assertEquals( 100, GameController.currentBet );
		assertEquals( 2, turn( 1 ) );
		// Seat 2 has only 60 against the 100 bet, so action 3 puts in all of it and leaves its
		// bank at 0.
		assertEquals( 3, turn( 2 ) );
		assertEquals( 0, p[ 2 ].bank.amount );
		assertEquals( 60, p[ 2 ].contribution );
		p[ 0 ].pendingChoice = 4;
		GameController.sessionTotal = 300;
		// Choice 4 adds sessionTotal 300 to the 100 bet, reaching 400, and the stake and
		// contribution show the whole 400.
		assertEquals( 4, turn( 0 ) );
		assertEquals( 400, GameController.currentBet );
		assertEquals( 400, p[ 0 ].stake );
		assertEquals( 400, p[ 0 ].contribution );
	}

	@Test
	public void statisticsAddUpInRecordStorageOnce() throws Exception
	{
		table( 0, 0 );
		// Stored totals may already hold earlier games, so the checks compare against this
		// reading.
		PakManager before = PakManager.loadLog();
		p[ 0 ].handsPlayed = 3;
		p[ 0 ].winCount = 2;
		p[ 0 ].totalWon = 500;
		PakManager.saveLog( p[ 0 ] );
		PakManager.saveLog( p[ 0 ] );
		p[ 0 ].handsPlayed++;
		PakManager.record( p[ 0 ] );
		PakManager after = PakManager.loadLog();
		// Two saveLog calls, then record after handsPlayed reaches 4, raise the stored totals by
		// just 4, 2 and 500, not by a sum over the three calls.
		assertEquals( before.handsPlayed + 4, after.handsPlayed );
		assertEquals( before.winCount + 2, after.winCount );
		assertEquals( before.totalWon + 500, after.totalWon );
	}
}
