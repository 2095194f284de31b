import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An amount of chips with its text: a player's bank or the pot.
 */
public class ScoreCounter
{
	public static int	minBank	= 1000;
	private static int	step	= 1;

	public int			amount;
	public char[]		label;

	public ScoreCounter( int n )
	{
		setAmount( n );
	}

	public static void setStep( int n )
	{
		step = n > 0 ? n : 1;
	}

	public void refresh()
	{
		label = GameController.formatLongMoney( amount );
	}

	public void setAmount( int n )
	{
		amount = n;
		refresh();
	}

	// removes up to n chips and returns how many were taken
	public int take( int n )
	{
		if ( n > amount )
			n = amount;
		setAmount( amount - n );
		return n;
	}

	// a pile of chips, one chip a big blind, in columns of ten
	public void draw( Graphics g, int x, int y )
	{
		int chips = amount / step;
		if ( chips < 1 )
			chips = 1;
		if ( chips > 40 )
			chips = 40;
		for ( int i = 0; i < chips; i++ )
		{
			int cx = x + ( i / 10 ) * 12, cy = y - ( i % 10 ) * 3;
			g.setColor( ( i / 10 & 1 ) == 0 ? 0xC02020 : 0x2040C0 );
			g.fillArc( cx, cy, 11, 6, 0, 360 );
			g.setColor( 0xFFFFFF );
			g.drawArc( cx, cy, 11, 6, 0, 360 );
		}
	}

	public void save( DataOutputStream ds ) throws java.io.IOException
	{
		ds.writeInt( amount );
	}

	public void load( DataInputStream ds ) throws java.io.IOException
	{
		setAmount( ds.readInt() );
	}
}
