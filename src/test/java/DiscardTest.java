/*
 * Plays a one-opponent Crazy Pineapple quick game with keys until the discard round asks the human
 * for a card, drops the middle one, and checks that every hand still in the round holds two. The
 * settings and the type-5 unlock flag are copied first and restored at the end, because the tests
 * share the game's statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The discard round (mode 9) of Crazy Pineapple, after the flop's betting, through the real flow with keys. */
public class DiscardTest
{
	@Test
	public void eachPlayerDropsOneOfThreeHoleCardsAfterTheFlopsBettingRound() throws Exception
	{
		Emulator.start();
		MenuItem main = MenuTest.mainMenu();
		boolean five = GameContext.unlocked[ 5 ];
		int[] was = MenuItem.settingValues.clone();
		GameContext.unlocked[ 5 ] = true;
		// Setting 3 picks the game type, asserted as 5 once the table is up; setting 7 at 1 gives
		// a single opponent.
		MenuItem.settingValues[ 3 ] = 5;
		MenuItem.settingValues[ 7 ] = 1;
		MenuItem.settingValues[ 0 ] = 0;
		GameState.applyOptions();
		MenuTest.select( MenuTest.line( main, 125 ) );
		MenuTest.select( GameState.menu.itemIndex == 14 ? 1 : GameState.menu.lineCount - 1 );
		assertEquals( 5, GameController.gameType );
		Hand mine = GameController.players[ 0 ].hand;

		// the human calls or checks, holding three cards, until the discard round asks him for one: on the flop
		for ( int i = 0; i < 3000 && !( GameController.mode == 9 && mine.discardState == 0 ); i++ )
		{
			// Fire is pressed only while a menu is up in mode 0, and each such turn must still
			// show three hole cards, since nothing is dropped before the discard round.
			if ( GameController.activeMenu != null && GameController.mode == 0 )
			{
				assertEquals( 3, mine.cardCount );
				Emulator.press( GameState.FIRE );
			}
			Thread.sleep( 10 );
		}
		assertEquals( "9 1 3", GameController.mode + " " + GameController.roundType + " " + GameController.boardCount );
		Card kept0 = mine.getCard( 0 ), dropped = mine.getCard( 1 ), kept2 = mine.getCard( 2 );
		// Right moves the discard choice from the first card to the second.
		Emulator.press( GameState.RIGHT );
		assertEquals( 1, mine.discardIndex );
		Emulator.press( GameState.FIRE );
		for ( int i = 0; i < 1000 && GameController.mode == 9; i++ )
			Thread.sleep( 10 );

		assertEquals( 2, mine.cardCount );
		// Compared by identity: the third card shifts down to slot 1 and the order is otherwise
		// kept.
		assertTrue( mine.getCard( 0 ) == kept0 && mine.getCard( 1 ) == kept2 && !mine.cards.contains( dropped ) );
		for ( int i = 1; i < GameController.playerCount; i++ )
			if ( GameController.players[ i ].inRound )
				assertEquals( 2, GameController.players[ i ].hand.cardCount );
		assertEquals( 5, GameController.mode );
		MenuTest.mainMenu();
		GameContext.unlocked[ 5 ] = five;
		System.arraycopy( was, 0, MenuItem.settingValues, 0, was.length );
		GameState.applyOptions();
	}
}
