import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial and the lessons started from the menus and played with keys through the real MIDlet. */
public class TutorialTest
{
	// from the main menu, item v[i] of each menu
	static void open( int[] v ) throws Exception
	{
		Emulator.start();
		// leaving the game first lets the menu walk start from the main menu
		if ( GameState.inGame )
			GameState.leaveGame();
		GameState.showMainMenu();
		GameController.fastForward = true;
		for ( int i = 0; i < v.length; i++ )
		{
			// entry 0 of rawData is not a line, hence the + 1
			while ( GameState.menu.rawData[ GameState.menu.selected + 1 ] != v[ i ] )
				Emulator.press( GameState.DOWN );
			Emulator.press( GameState.FIRE );
		}
	}

	@Test( timeout = 120000 )
	public void theTutorialReachesEverySectionInOrder() throws Exception
	{
		open( new int[] { 95 } );
		short[][] script = GameState.scriptLines[ GameController.tableIndex ];
		StringBuffer seen = new StringBuffer();
		int last = -1, at = -1, lines = 0, bank = GameController.players[ 0 ].bank.amount;
		while ( GameState.inGame )
			if ( GameState.tutorSpeaks() )
			{
				int m = GameController.mode;
				// each section is recorded once, with the mode and the board count at its first
				// line
				if ( GameController.scriptLine != last )
					seen.append( ( last = GameController.scriptLine ) + ":" + ( m == 5 ? 0 : m ) + GameController.boardCount + " " );
				// each line once (the tutor's chatter holds the table too)
				if ( last * 100 + GameController.scriptPos != at )
					lines++;
				at = last * 100 + GameController.scriptPos;
				Emulator.press( GameState.FIRE );
			}
			else if ( GameController.activeMenu != null )
			{
				// he calls, bets on the flop (down, fire, fire) and checks
				if ( GameController.roundType == 1 && !GameState.amountMenu )
					Emulator.press( GameState.DOWN );
				Emulator.press( GameState.FIRE );
			}
			else
				Thread.sleep( 5 );
		// sections with lines where the flow reaches them: mode (5 goes on to 0 in its tick: 0), board cards
		assertEquals( "0:10 1:10 2:00 3:03 4:03 5:03 6:04 7:04 8:04 9:04 10:04 11:05 12:75 13:75 16:75 18:75 19:75 20:85 21:85 22:25 ",
				seen.toString() );
		int n = 0;
		for ( int i = 0; i < script.length; i++ )
			for ( int j = 0; j < script[ i ].length; j++ )
				n += ( script[ i ][ j ] & GameState.P ) != 0 ? 0 : 1; // a prompt follows
		assertEquals( n, lines );
		// the scripted cards: his ace and king of hearts win the pot
		Hand h = GameController.players[ 0 ].hand;
		assertEquals( 12, h.getCard( 0 ).rank );
		assertEquals( 11, h.getCard( 1 ).rank );
		assertTrue( GameController.players[ 0 ].bank.amount > bank );
	}

	@Test( timeout = 120000 )
	public void eachLessonMarksTheBestHandOfItsBoard() throws Exception
	{
		// 4114 is 0x1000 | 18, the submenu with itemIndex 18; 143 is a line inside it
		open( new int[] { 4114, 143 } );
		// the ranking pages, then the lessons from the last one
		Emulator.press( GameState.FIRE );
		Emulator.press( GameState.FIRE );
		int stages = 0;
		while ( GameState.inGame )
			if ( GameState.tutorSpeaks() )
			{
				if ( GameController.mode == 18 && GameController.phase == 6 )
				{
					Hand hole = GameController.players[ 0 ].hand, board = GameController.board, best = new Hand( 5 );
					Card[] b = new Card[ 5 ];
					for ( int i = 0; i < 5; i++ )
					{
						// fresh copies, so the selected marks set here stay off the game's own
						// cards
						b[ i ] = new Card( board.getCard( i ).suit, board.getCard( i ).rank );
						b[ i ].selected = true;
					}
					for ( int i = 0; i < hole.cardCount; i++ )
						best.addCard( new Card( hole.getCard( i ).suit, hole.getCard( i ).rank ) );
					best.commit( false );
					best.computeBest( b, 0, 45, false );
					// each lesson's stageIndex is the hand type its board must make
					assertEquals( GameController.stageIndex, best.type );
					int marked = 0;
					for ( int i = 0; i < 7; i++ )
					{
						Card c = i < 2 ? hole.getCard( i ) : board.getCard( i - 2 );
						boolean inBest = false;
						for ( int k = 0; k < 5; k++ )
							inBest |= best.best[ k ].sameAs( c );
						// animFrame 4 marks the cards of the best hand, and exactly five must
						// carry it
						assertEquals( inBest, c.animFrame == 4 );
						marked += inBest ? 1 : 0;
					}
					assertEquals( 5, marked );
					stages++;
				}
				Emulator.press( GameState.FIRE );
			}
			else
				Thread.sleep( 5 );
		// one marked lesson for each entry of stageTable[1]
		assertEquals( GameState.stageTable[ 1 ].length, stages );
	}
}
