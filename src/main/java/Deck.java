import java.util.Random;
import java.util.Vector;

public class Deck
{
	public Vector	cards;
	public int		size, limit;
	public static Random random = new Random();

	public Deck( int limit )
	{
		reset();
		this.limit = size;
	}

	public void reset()
	{
		// Builds the deck in order with ranks 0 to 12 inside each suit, so index 13 holds suit 1,
		// rank 0.
		cards = new Vector( 52 );
		size = 52;

		int r = 0, s = 0;

		Card c;
		for ( int i = 0; i != size; i++ )
		{
			c = new Card( s, r );
			cards.addElement( c );

			r++;

			if ( r > 12 )
			{
				r = 0;
				s++;
			}
		}
	}

	public Card draw()
	{
		// Takes the front card; on an empty deck elementAt throws.
		Card c = ( Card ) cards.elementAt( 0 );
		cards.removeElementAt( 0 );
		size--;
		return c;
	}

	public void remove( Card c )
	{
		int index = indexOf( c );
		// A card not found in the deck is ignored and size stays unchanged.
		if ( index == -1 )
			return;
		cards.removeElementAt( index );
		size--;
	}

	private int indexOf( Card c )
	{
		for ( int i = 0; i != size; i++ )
			if ( ( ( Card ) cards.elementAt( i ) ).sameAs( c ) )
				return i;
		return -1;
	}

	public void shuffle()
	{
		Vector oneRound = new Vector( size );

		int removed = 0;
		Object card;
		for ( int i = 0; i != size; i++ )
		{
			// Each pass moves one randomly chosen remaining card into the new vector, so every
			// card appears there once.
			removed = Math.abs( random.nextInt() ) % cards.size();

			card = cards.elementAt( removed );
			cards.removeElementAt( removed );

			oneRound.addElement( card );
		}
		cards = oneRound;
	}
}
