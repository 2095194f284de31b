import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick game from the main menu through the real MIDlet: left, saved and continued, then played with keys to its end. */
public class GameFlowTest
{
	static PakManager[] p()
	{
		return GameController.players;
	}

	static int chips()
	{
		// The pot and all banks together, which must stay constant across hands.
		int n = GameController.scoreCounter.amount;
		for ( int i = 0; i < p().length; i++ )
			n += p()[ i ].bank.amount;
		return n;
	}

	// the table waits for the human's choice: nothing moves until a key
	static boolean humanTurn() throws Exception
	{
		// Bounded at 30 s. While a payout shows with no menu open, it is held and checked before
		// play goes on.
		for ( int i = 0; i < 6000 && GameState.inGame && GameController.activeMenu == null && GameController.mode != 2; i++ )
		{
			if ( ( GameController.mode == 8 || GameController.mode == 16 ) && GameState.menu == null )
				checkPayout();
			Thread.sleep( 5 );
		}
		return GameState.inGame && GameController.activeMenu != null && GameController.mode != 2;
	}

	static int showdowns;

	// holds the table (pause opens the in-game menu) and checks that no hand in the pot beats a winner's
	static void checkPayout() throws Exception
	{
		GameState.pause();
		Emulator.ticks( 2 );
		// Read again after the pause, since the table may have left the payout.
		int mode = GameController.mode;
		if ( mode == 8 || mode == 16 )
		{
			byte[] w = GameController.payoutRecipients;
			for ( int k = 0; k < w.length; k++ )
				for ( int i = 0; i < p().length; i++ )
					if ( p()[ i ].inRound && p()[ i ].contribution >= p()[ w[ k ] ].contribution )
						assertTrue( "seat " + i + " beats winner " + w[ k ], p()[ i ].hand.compareTo( p()[ w[ k ] ].hand ) <= 0 );
			if ( mode == 16 || GameController.previousMode == 7 )
				showdowns++;
		}
		Emulator.press( GameState.BACK );
		// Waits for the table to leave the payout so the same payout is not checked twice.
		while ( GameController.mode == 8 || GameController.mode == 16 )
			Thread.sleep( 5 );
	}

	// the human checks or calls, and every fifth turn bets or raises four steps over the least (all in: every turn all he has), for n hands
	static void play( int n, int total, boolean allIn ) throws Exception
	{
		for ( int turns = 1; GameState.sessionHands < n && humanTurn(); turns++ )
		{
			assertEquals( total, chips() );
			// Three lines mean a bet or raise line exists at index 2.
			if ( ( allIn || turns % 5 == 0 ) && GameController.activeMenu.lineCount == 3 )
			{
				Emulator.press( GameState.DOWN );
				assertEquals( 2, GameController.activeMenu.selected );
				Emulator.press( GameState.FIRE );
				for ( int i = 0; i < 400 && !GameState.amountMenu; i++ )
					Thread.sleep( 5 );
				assertTrue( GameState.amountMenu );
				Emulator.press( allIn ? GameState.SELECT : GameState.BACK );
			}
			Emulator.press( GameState.FIRE );
		}
		assertTrue( GameState.sessionHands >= n || GameController.mode == 2 );
	}

	@Test
	public void aQuickGameIsSavedAndContinuedThenPlayedWithKeysToItsEnd() throws Exception
	{
		Emulator.start();
		MenuItem main = MenuTest.mainMenu();
		int[] was = MenuItem.settingValues.clone();
		// three opponents, no reserve players, no rising blinds; no delays
		MenuItem.settingValues[ 7 ] = 3;
		MenuItem.settingValues[ 6 ] = 0;
		GameState.applyOptions();
		GameController.fastForward = true;
		MenuTest.select( MenuTest.line( main, 125 ) );
		MenuTest.select( GameState.menu.itemIndex == 14 ? 1 : GameState.menu.lineCount - 1 );
		assertTrue( GameState.inGame );
		assertFalse( GameState.canStart() );
		assertEquals( 4, GameController.activePlayerCount );

		// Four players, each starting with the minimum bank.
		int total = 4 * ScoreCounter.minBank;
		showdowns = 0;
		assertTrue( humanTurn() );
		// leave from the in-game menu at the human's first turn: the game is saved and the main menu offers to continue it
		int[] banks = new int[ 6 ];
		for ( int i = 0; i < 6; i++ )
			banks[ i ] = p()[ i ].bank.amount;
		int dealer = GameController.firstPlayer, blind = GameController.bigBlindAmount;
		Emulator.press( GameState.SELECT );
		MenuTest.select( GameState.menu.lineCount - 1 );
		assertFalse( GameState.inGame );
		assertTrue( GameState.canStart() );
		main = GameState.menu;
		assertEquals( 9, main.itemIndex );
		MenuTest.select( MenuTest.line( main, 96 ) );
		// the same players, banks, blinds and dealer; the pot of the hand left carries over
		assertTrue( GameState.inGame );
		assertEquals( dealer, GameController.firstPlayer );
		assertEquals( blind, GameController.bigBlindAmount );
		assertEquals( total, chips() );
		for ( int i = 0; i < 6; i++ )
			assertEquals( banks[ i ], p()[ i ].bank.amount + p()[ i ].stake );
		play( 3, total, false );
		assertTrue( showdowns > 0 );
		// all in every turn until the game ends, the human out or alone: its end leaves no saved game
		play( GameState.sessionHands + 40, total, true );
		assertEquals( 2, GameController.mode );
		assertTrue( GameState.panelKind == 3 || GameState.panelKind == 4 );
		Emulator.press( GameState.FIRE );
		assertEquals( 10, GameState.menu.itemIndex );
		// A finished game leaves nothing to continue.
		assertFalse( GameState.canStart() );
		MenuTest.mainMenu();
		System.arraycopy( was, 0, MenuItem.settingValues, 0, was.length );
		GameState.applyOptions();
	}
}
