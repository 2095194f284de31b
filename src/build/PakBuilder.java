import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Builds the resource paks: every SRC/Rn.PAK.txt manifest becomes OUT/Rn.PAK
 * (int count, then per entry int length and the bytes; ints little-endian).
 * Manifest lines, in entry order ('#' starts a comment line):
 *   image W H FILL [BORDER]   flat-colour PNG (RRGGBB or AARRGGBB), optional 1 px border
 *   sprite FILE.spr           sprite data (Sprite.parse) from a plain description
 *   text FILE.txt [COUNT]     text bank: one entry a line, each written followed by '|'
 *   font-png, font-sprite     the font drawn from the JDK's Dialog font (TextRenderer)
 *   cards-png, cards-sprite   the card faces, suits and ranks (Card.draw)
 *   button-png                the dealer button and the hand marker (footer art)
 * Usage: java -Djava.awt.headless=true src/build/PakBuilder.java SRC OUT
 */
public class PakBuilder
{
	static Path src;
	static final int FACE_W = 25, FACE_H = 35;
	static final Color RED = new Color( 0xC80000 ), BLACK = Color.BLACK;

	public static void main( String[] args ) throws IOException
	{
		src = Paths.get( args[ 0 ] );
		Path out = Paths.get( args[ 1 ] );
		Files.createDirectories( out );
		File[] manifests = src.toFile().listFiles( ( d, n ) -> n.matches( "R\\d+\\.PAK\\.txt" ) );
		if ( manifests == null || manifests.length == 0 )
			fail( "no Rn.PAK.txt manifest in " + src );
		for ( File m : manifests )
		{
			ByteArrayOutputStream pak = new ByteArrayOutputStream();
			List<byte[]> entries = new ArrayList<>();
			int n = 0;
			for ( String line : Files.readAllLines( m.toPath(), StandardCharsets.ISO_8859_1 ) )
			{
				n++;
				line = line.trim();
				if ( line.isEmpty() || line.startsWith( "#" ) )
					continue;
				try
				{
					entries.add( entry( line.split( "\\s+" ) ) );
				}
				catch ( Exception e )
				{
					fail( m.getName() + " line " + n + " (" + line + "): " + e.getMessage() );
				}
			}
			writeInt( pak, entries.size() );
			for ( byte[] e : entries )
			{
				writeInt( pak, e.length );
				pak.write( e );
			}
			Files.write( out.resolve( m.getName().replace( ".txt", "" ) ), pak.toByteArray() );
		}
	}

	static void fail( String message )
	{
		System.err.println( "PakBuilder: " + message );
		System.exit( 1 );
	}

	static byte[] entry( String[] a ) throws Exception
	{
		switch ( a[ 0 ] )
		{
			case "image":
				BufferedImage img = new BufferedImage( num( a[ 1 ] ), num( a[ 2 ] ), BufferedImage.TYPE_INT_ARGB );
				Graphics2D g = img.createGraphics();
				g.setColor( colour( a[ 3 ] ) );
				g.fillRect( 0, 0, img.getWidth(), img.getHeight() );
				if ( a.length > 4 )
				{
					g.setColor( colour( a[ 4 ] ) );
					g.drawRect( 0, 0, img.getWidth() - 1, img.getHeight() - 1 );
				}
				return png( img );
			case "sprite":
				return spr( new String( read( a[ 1 ] ), StandardCharsets.ISO_8859_1 ), a[ 1 ] ).bytes();
			case "text":
				return text( a );
			case "font-png":
				return png( font().image );
			case "font-sprite":
				return font().bytes();
			case "cards-png":
				return png( cards().image );
			case "cards-sprite":
				return cards().bytes();
			case "button-png":
				return png( button() );
		}
		throw new Exception( "unknown entry kind " + a[ 0 ] );
	}

	static int num( String s )
	{
		return Integer.parseInt( s );
	}

	static Color colour( String hex )
	{
		long v = Long.parseLong( hex, 16 );
		return new Color( ( int ) ( hex.length() == 8 ? v : v | 0xFF000000L ), true );
	}

	static byte[] read( String name ) throws Exception
	{
		Path p = src.resolve( name );
		if ( !Files.exists( p ) )
			throw new Exception( "missing file " + p );
		return Files.readAllBytes( p );
	}

	// one entry a line, written followed by '|'; an empty line gets a space (TextBank always takes a first char)
	static byte[] text( String[] a ) throws Exception
	{
		String[] lines = new String( read( a[ 1 ] ), StandardCharsets.ISO_8859_1 ).split( "\r?\n", -1 );
		int count = lines[ lines.length - 1 ].isEmpty() ? lines.length - 1 : lines.length;
		if ( a.length > 2 && count != num( a[ 2 ] ) )
			throw new Exception( a[ 1 ] + " has " + count + " lines, expected " + a[ 2 ] );
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for ( int i = 0; i < count; i++ )
		{
			if ( lines[ i ].indexOf( '|' ) >= 0 )
				throw new Exception( a[ 1 ] + " line " + ( i + 1 ) + " holds '|'" );
			b.write( ( lines[ i ].isEmpty() ? " " : lines[ i ] ).getBytes( StandardCharsets.ISO_8859_1 ) );
			b.write( '|' );
		}
		return b.toByteArray();
	}

	static byte[] png( BufferedImage img ) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write( img, "png", b );
		return b.toByteArray();
	}

	static void writeInt( ByteArrayOutputStream b, int v )
	{
		for ( int i = 0; i < 4; i++ )
			b.write( v >> ( 8 * i ) );
	}

	/** Sprite data as Sprite.parse reads it, with its image when generated here. */
	static class Spr
	{
		String name;
		BufferedImage image;
		List<int[]> regions = new ArrayList<>(), frames = new ArrayList<>(), anchors = new ArrayList<>();

		Spr( String name )
		{
			this.name = name;
		}

		int region( int x, int y, int w, int h )
		{
			regions.add( new int[] { x, y, w, h } );
			return regions.size() - 1;
		}

		// a frame is { flags, region, dx, dy, region, dx, dy, ... }
		void frame( int... v )
		{
			frames.add( v );
		}

		byte[] bytes()
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.writeBytes( ( name + "\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
			shorts( b, regions.size() );
			for ( int[] r : regions )
				shorts( b, r );
			shorts( b, frames.size() );
			for ( int[] f : frames )
			{
				shorts( b, ( f.length - 1 ) / 3 );
				writeInt( b, f[ 0 ] );
				for ( int i = 1; i < f.length; i++ )
					shorts( b, f[ i ] );
			}
			shorts( b, anchors.size() );
			for ( int[] s : anchors )
			{
				shorts( b, s.length / 2 );
				shorts( b, s );
			}
			return b.toByteArray();
		}

		static void shorts( ByteArrayOutputStream b, int... v )
		{
			for ( int x : v )
			{
				b.write( x );
				b.write( x >> 8 );
			}
		}
	}

	// the plain description: region X Y W H / frame FLAGS / part REGION DX DY / anchors / pair A B
	static Spr spr( String text, String file ) throws Exception
	{
		Spr s = new Spr( file );
		List<Integer> frame = null, set = null;
		List<List<Integer>> frames = new ArrayList<>(), sets = new ArrayList<>();
		int n = 0;
		for ( String line : text.split( "\r?\n" ) )
		{
			n++;
			String[] t = line.trim().split( "\\s+" );
			if ( t[ 0 ].isEmpty() || t[ 0 ].startsWith( "#" ) )
				continue;
			if ( t[ 0 ].equals( "region" ) && t.length == 5 )
				s.region( num( t[ 1 ] ), num( t[ 2 ] ), num( t[ 3 ] ), num( t[ 4 ] ) );
			else if ( t[ 0 ].equals( "frame" ) && t.length == 2 )
				frames.add( frame = new ArrayList<>( List.of( num( t[ 1 ] ) ) ) );
			else if ( t[ 0 ].equals( "part" ) && t.length == 4 && frame != null && num( t[ 1 ] ) < s.regions.size() )
				frame.addAll( List.of( num( t[ 1 ] ), num( t[ 2 ] ), num( t[ 3 ] ) ) );
			else if ( t[ 0 ].equals( "anchors" ) && t.length == 1 )
				sets.add( set = new ArrayList<>() );
			else if ( t[ 0 ].equals( "pair" ) && t.length == 3 && set != null )
				set.addAll( List.of( num( t[ 1 ] ), num( t[ 2 ] ) ) );
			else
				throw new Exception( file + " line " + n + ": cannot read '" + line.trim() + "'" );
		}
		for ( List<Integer> f : frames )
		{
			if ( f.size() < 4 )
				throw new Exception( file + ": a frame without parts (Sprite.parse needs one)" );
			s.frame( f.stream().mapToInt( Integer::intValue ).toArray() );
		}
		for ( List<Integer> a : sets )
			s.anchors.add( a.stream().mapToInt( Integer::intValue ).toArray() );
		return s;
	}

	static Graphics2D plain( BufferedImage img )
	{
		Graphics2D g = img.createGraphics();
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
		g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF );
		g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF );
		return g;
	}

	/** A suit symbol (0 hearts, 1 diamonds, 2 clubs, 3 spades) in an s x s box at x, y. */
	static Shape suit( int suit, double x, double y, double s )
	{
		double c = x + s / 2, r = s * 0.27;
		Area a = new Area();
		if ( suit == 1 )
			return new Polygon( new int[] { ( int ) c, ( int ) ( x + s * 0.9 ), ( int ) c, ( int ) ( x + s * 0.1 ) },
					new int[] { ( int ) y, ( int ) ( y + s / 2 ), ( int ) ( y + s ), ( int ) ( y + s / 2 ) }, 4 );
		if ( suit == 0 || suit == 3 )
		{
			// the heart; the spade is the heart upside down with a stem
			a.add( new Area( new Ellipse2D.Double( x, y, s / 2 + 0.5, s / 2 + 0.5 ) ) );
			a.add( new Area( new Ellipse2D.Double( c - 0.5, y, s / 2 + 0.5, s / 2 + 0.5 ) ) );
			a.add( new Area( new Polygon( new int[] { ( int ) x, ( int ) ( x + s ), ( int ) c },
					new int[] { ( int ) ( y + s * 0.35 ), ( int ) ( y + s * 0.35 ), ( int ) ( y + s ) }, 3 ) ) );
			if ( suit == 3 )
			{
				a.transform( new AffineTransform( 1, 0, 0, -0.8, 0, 1.8 * y + 0.8 * s ) );
				a.add( stem( c, y, s ) );
			}
			return a;
		}
		a.add( new Area( new Ellipse2D.Double( c - r, y, 2 * r, 2 * r ) ) );
		a.add( new Area( new Ellipse2D.Double( x, y + s * 0.35, 2 * r, 2 * r ) ) );
		a.add( new Area( new Ellipse2D.Double( x + s - 2 * r, y + s * 0.35, 2 * r, 2 * r ) ) );
		a.add( new Area( new Polygon( new int[] { ( int ) c - 1, ( int ) c + 1, ( int ) c + 1, ( int ) c - 1 },
				new int[] { ( int ) ( y + r ), ( int ) ( y + r ), ( int ) ( y + s * 0.7 ), ( int ) ( y + s * 0.7 ) }, 4 ) ) );
		a.add( stem( c, y, s ) );
		return a;
	}

	static Area stem( double c, double y, double s )
	{
		return new Area( new Polygon( new int[] { ( int ) c, ( int ) ( c + s * 0.25 ), ( int ) ( c - s * 0.25 ) },
				new int[] { ( int ) ( y + s * 0.5 ), ( int ) ( y + s ), ( int ) ( y + s ) }, 3 ) );
	}

	static Spr font;

	/** The font: frame 0 has one part per slot from 32 up to 167 (TextRenderer.mapChar), white on transparent. */
	static Spr font()
	{
		if ( font != null )
			return font;
		Font f = new Font( Font.DIALOG, Font.BOLD, 11 );
		FontMetrics fm = plain( new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ) ).getFontMetrics( f );
		int height = 13, base = fm.getAscent() - 1, x = 0, y = 0, width = 256;
		BufferedImage img = new BufferedImage( width, 4 * height, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = plain( img );
		g.setFont( f );
		g.setColor( Color.WHITE );
		font = new Spr( "font" );
		font.image = img;
		int[] parts = new int[ 1 + 3 * 136 ];
		for ( int slot = 32; slot <= 167; slot++ )
		{
			boolean suit = slot >= 162 && slot <= 165;
			String ch = glyph( slot );
			int w = suit ? height - 2 : ch == null ? 2 : fm.stringWidth( ch );
			if ( x + w > width )
			{
				x = 0;
				y += height;
			}
			g.setClip( x, y, w, height );
			if ( suit )
				g.fill( suit( slot - 162, x + 1, y + 2, height - 4 ) );
			else if ( ch != null )
				g.drawString( ch, x, y + base );
			if ( y + height > img.getHeight() )
				throw new IllegalStateException( "the font does not fit its image" );
			parts[ 1 + 3 * ( slot - 32 ) ] = font.region( x, y, w, height );
			x += w;
		}
		font.frame( parts );
		// pure white or transparent only, so that Sprite.recolor finds every glyph pixel
		for ( int py = 0; py < img.getHeight(); py++ )
			for ( int px = 0; px < img.getWidth(); px++ )
				img.setRGB( px, py, ( img.getRGB( px, py ) >>> 24 ) >= 128 ? 0xFFFFFFFF : 0 );
		return font;
	}

	// the character drawn in a slot, null for an unused slot
	static String glyph( int slot )
	{
		if ( slot == 91 )
			return "\u00a9";
		if ( slot <= 126 )
			return String.valueOf( ( char ) slot );
		return slot == 160 ? "\u00a1" : slot == 161 ? "\u00bf" : slot == 166 ? "[" : slot == 167 ? "]" : null;
	}

	static Spr cards;

	/**
	 * The cards: frames 0..19 = variant * 4 + suit (face, small suit, big suit), 20 the narrow
	 * step, 21..27 unused, 28 and 29 the rank glyphs in red and black.
	 */
	static Spr cards()
	{
		if ( cards != null )
			return cards;
		int[] faces = { 0xFFFFFF, 0xA8A8A8, 0xFFF08C, 0x9CD8FF, 0xB4F0A0 };
		BufferedImage img = new BufferedImage( 5 * FACE_W, FACE_H + 13 + 2 * 11, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = plain( img );
		cards = new Spr( "cards" );
		cards.image = img;
		for ( int v = 0; v < 5; v++ )
		{
			int x = v * FACE_W;
			g.setColor( new Color( faces[ v ] ) );
			g.fillRoundRect( x, 0, FACE_W, FACE_H, 5, 5 );
			g.setColor( new Color( 0x303030 ) );
			g.drawRoundRect( x, 0, FACE_W - 1, FACE_H - 1, 5, 5 );
			cards.region( x, 0, FACE_W, FACE_H );
		}
		int narrow = cards.region( 0, 0, 13, FACE_H );
		for ( int s = 0; s < 4; s++ )
		{
			g.setColor( s < 2 ? RED : BLACK );
			g.fill( suit( s, s * 7, FACE_H + 1, 6 ) );
			cards.region( s * 7, FACE_H, 7, 8 );
			g.fill( suit( s, 28 + s * 14, FACE_H, 12 ) );
			cards.region( 28 + s * 14, FACE_H, 13, 13 );
		}
		for ( int v = 0; v < 5; v++ )
			for ( int s = 0; s < 4; s++ )
				cards.frame( 0, v, 0, 0, 6 + 2 * s, 2, 12, 7 + 2 * s, 9, 19 );
		for ( int i = 20; i < 28; i++ )
			cards.frame( 0, narrow, 0, 0 );
		// ranks: each character cut to its ink, "10" from a condensed font, all 11 px high
		Font f = new Font( Font.DIALOG, Font.BOLD, 11 );
		Font condensed = f.deriveFont( AffineTransform.getScaleInstance( 0.7, 1 ) );
		String[] ranks = { "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A" };
		int[][] parts = new int[ 2 ][ 1 + 3 * 13 ];
		int x = 0, y = FACE_H + 13;
		for ( int c = 0; c < 2; c++, y += 11, x = 0 )
			for ( int r = 0; r < 13; r++ )
			{
				int x0 = x;
				for ( char ch : ranks[ r ].toCharArray() )
					x += inked( g, String.valueOf( ch ), r == 8 ? condensed : f, c == 0 ? RED : BLACK, x, y ) + 1;
				parts[ c ][ 1 + 3 * r ] = cards.region( x0, y, x - 1 - x0, 11 );
				parts[ c ][ 2 + 3 * r ] = 2;
				parts[ c ][ 3 + 3 * r ] = 2;
			}
		cards.frame( parts[ 0 ] );
		cards.frame( parts[ 1 ] );
		return cards;
	}

	// draws s cut to its ink at x, y (baseline y + 8, 11 px high) and returns its width
	static int inked( Graphics2D to, String s, Font f, Color c, int x, int y )
	{
		BufferedImage t = new BufferedImage( 30, 11, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = plain( t );
		g.setFont( f );
		g.setColor( c );
		g.drawString( s, 10, 8 );
		int left = 30, right = 0;
		for ( int px = 0; px < 30; px++ )
			for ( int py = 0; py < 11; py++ )
				if ( t.getRGB( px, py ) != 0 )
				{
					left = Math.min( left, px );
					right = Math.max( right, px );
				}
		to.drawImage( t.getSubimage( left, 0, right - left + 1, 11 ), x, y, null );
		return right - left + 1;
	}

	/** The footer art: the dealer button (a white disc with a 'D', 14 x 14) at 0,0 and the hand marker at 15,2. */
	static BufferedImage button()
	{
		BufferedImage img = new BufferedImage( 24, 14, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g = plain( img );
		g.setColor( Color.WHITE );
		g.fillOval( 0, 0, 13, 13 );
		g.setColor( Color.BLACK );
		g.drawOval( 0, 0, 13, 13 );
		g.setFont( new Font( Font.DIALOG, Font.BOLD, 10 ) );
		g.drawString( "D", 3, 11 );
		g.setColor( new Color( 0xFFD000 ) );
		g.fillPolygon( new int[] { 15, 22, 22 }, new int[] { 6, 2, 10 }, 3 );
		return img;
	}
}
