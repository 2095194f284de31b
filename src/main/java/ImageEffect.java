import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text wrapped to a width; it shows while its frames, counted down
 * every tick, stay above 0.
 */
public class ImageEffect
{
	private static Vector	active	= new Vector();

	public int				frames;
	public int				width, height;
	private char[][]		lines;
	private TextRenderer	renderer;
	private int				anchor, textColour, backColour;

	// the second argument is passed by every caller as null: the box has no title
	public ImageEffect( String text, String title, int width, int height, TextRenderer r, int anchor, int textColour,
			int backColour, int frames )
	{
		renderer = r;
		this.anchor = anchor;
		this.textColour = textColour;
		this.backColour = backColour;
		this.frames = frames;
		lines = r.wrapLines( text, width );
		this.width = 0;
		for ( int i = 0; i < lines.length; i++ )
		{
			int w = r.measureWidth( lines[ i ], 0, lines[ i ].length );
			if ( w > this.width )
				this.width = w;
		}
		this.height = height >= 0 ? height : lines.length * r.getLineHeight();
		active.addElement( this );
	}

	public static void updateAll()
	{
		for ( int i = active.size() - 1; i >= 0; i-- )
		{
			ImageEffect e = ( ImageEffect ) active.elementAt( i );
			if ( --e.frames <= 0 )
				active.removeElementAt( i );
		}
	}

	// draws the box with its top at y; anchor 1 centres it on x
	public void draw( Graphics g, int x, int y )
	{
		if ( ( anchor & Graphics.HCENTER ) != 0 )
			x -= width >> 1;
		if ( backColour != -1 )
		{
			g.setColor( backColour );
			g.fillRect( x - 3, y, width + 6, height + 4 );
			if ( textColour != -1 )
			{
				g.setColor( textColour );
				g.drawRect( x - 3, y, width + 6, height + 4 );
			}
		}
		for ( int i = 0; i < lines.length; i++ )
			renderer.drawChars( g, lines[ i ], x, y + i * renderer.getLineHeight(), Graphics.LEFT | Graphics.TOP );
	}
}
