/*
 * Checks hand evaluation on cards built from two-letter codes: the code of each hand type,
 * kickers, the ace-low straight, the hole-card limits of four- and three-card games, face-up-only
 * evaluation and a save and load round trip. eval sets the static game type before each
 * evaluation, so the same cards can rank differently by type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Hand evaluation through Hand.computeBest and compareTo under each game type's counts. */
public class HandTest
{
	static Hand eval( int type, String hole, String board )
	{
		GameController.gameType = ( byte ) type;
		Hand hand = new Hand( 5 );
		String[] h = hole.split( " " ), b = board.split( " " );
		for ( int i = 0; i < h.length; i++ )
			hand.addCard( card( h[ i ] ) );
		Card[] cards = new Card[ b.length ];
		for ( int i = 0; i < b.length; i++ )
		{
			cards[ i ] = card( b[ i ] );
			cards[ i ].selected = true;
		}
		hand.commit( false );
		hand.computeBest( cards, 0, 45, false );
		hand.commit( true );
		return hand;
	}

	static Card card( String s )
	{
		// The rank is the index in the rank string, so '2' is 0 and 'A' is 12; the suit is the
		// index in "hdcs", so "Th" is rank 8, suit 0.
		return new Card( "hdcs".indexOf( s.charAt( 1 ) ), "23456789TJQKA".indexOf( s.charAt( 0 ) ) );
	}

	@Test
	public void eachHandTypeIsFound()
	{
		// Each case's index is its expected type, from 0 for a high card through 8 for the
		// nine-to-king straight flush and 9 for the ace-high one.
		String[][] cases = { { "Ah 9d", "2c 4s 7h Jc Kd" }, { "Ah Ad", "2c 4s 7h Jc Kd" }, { "Ah Ad", "2c 2s 7h Jc Kd" },
				{ "Ah Ad", "Ac 4s 7h Jc Kd" }, { "9h Td", "Jc Qs Kh 2c 4d" }, { "2h 9h", "Jh Qh 4h 2c Kd" },
				{ "Ah Ad", "Ac Ks Kh 9s 2s" }, { "2h 2d", "2c 2s 4h 9s Ks" }, { "9h Kh", "Qh Jh Th 2c 3d" },
				{ "Ah Kh", "Qh Jh Th 2c 3d" } };
		for ( int type = 0; type < cases.length; type++ )
			assertEquals( type, eval( 0, cases[ type ][ 0 ], cases[ type ][ 1 ] ).type );
	}

	@Test
	public void kickersAndTheAceLowStraightDecide()
	{
		Hand kingKicker = eval( 0, "Ah Kd", "Ac 4s 7h Jc 2d" ), queenKicker = eval( 0, "Ad Qd", "Ac 4s 7h Jc 2d" );
		assertEquals( 1, kingKicker.compareTo( queenKicker ) );
		assertEquals( -1, queenKicker.compareTo( kingKicker ) );
		assertEquals( 0, kingKicker.compareTo( eval( 0, "As Kc", "Ac 4s 7h Jc 2d" ) ) );

		Hand wheel = eval( 0, "Ah 5d", "2c 3d 4h 9s Ks" ), sixHigh = eval( 0, "6h 5d", "2c 3d 4h 9s Ks" );
		assertEquals( 4, wheel.type );
		// The wheel's value is its five, rank 3, not the ace; the ace sits last in best with rank
		// 12, so the two-to-six straight, top rank 4, beats it.
		assertEquals( 3, wheel.rankValue );
		assertEquals( 12, wheel.best[ 4 ].rank );
		assertEquals( -1, wheel.compareTo( sixHigh ) );
	}

	@Test
	public void fourHoleCardsUseExactlyTwoWithThreeOfTheBoard()
	{
		// four hearts on the board and one in the hand make no flush: two hole cards and three board cards
		Hand omaha = eval( 2, "Ah Kd Qc Jc", "9h 8h 7h 6h 2s" );
		// A, K, 9, 8, 7 is the best legal set, because no straight or flush uses exactly two hole
		// cards, and the two hole cards lead best.
		assertEquals( 0, omaha.type );
		assertEquals( 12, omaha.best[ 0 ].rank );
		assertEquals( 11, omaha.best[ 1 ].rank );
		// two hole hearts with three board hearts do
		assertEquals( 5, eval( 2, "Ah Kh Qc Jc", "9h 8h 7h 6s 2s" ).type );
		// the same cards in Hold'em take the board's four hearts
		assertEquals( 5, eval( 0, "Ah Kd", "9h 8h 7h 6h 2s" ).type );
	}

	@Test
	public void threeHoleCardsUseAtMostTwo()
	{
		// With at most two hole cards, two hole hearts meet only two board hearts, and three aces
		// count only as a pair.
		assertEquals( 0, eval( 4, "Ah Kh Qh", "9h 8h 2c 3d 4s" ).type );
		assertEquals( 5, eval( 4, "Ah Kh Qc", "9h 8h 2h 3d 4s" ).type );
		assertEquals( 1, eval( 4, "Ah Ad Ac", "9h 8h 2c 3d 4s" ).type );
	}

	@Test
	public void onlyTheFaceUpCardsAreTaken()
	{
		Hand hand = new Hand( 5 );
		hand.addCard( card( "Ah" ) );
		hand.addCard( card( "2c" ) );
		hand.getCard( 1 ).faceUp = true;
		assertSame( hand.getCard( 1 ), hand.getFaceUpCards()[ 0 ] );
		hand.computeBest( new Card[ 0 ], 0, 45, true );
		assertEquals( "the face-up two is the high card", 0, hand.rankValue );
	}

	@Test
	public void aHandOfFewerThanFiveBestCardsSavesAndLoads() throws Exception
	{
		// A single board card gives three cards in all, fewer than five.
		Hand pair = eval( 0, "Ah Ad", "2c" ), loaded = new Hand();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		pair.save( new DataOutputStream( bytes ) );
		loaded.load( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) );
		assertEquals( 3, loaded.cardCount );
		assertEquals( 1, loaded.type );
	}
}
