/*
 * Checks the resource packs through the loaders the running MIDlet uses: raw entry bytes, font and
 * card sprite geometry, recoloured text pages, anchor alignment of a figure, line wrapping and
 * string lookup. The tests read GameContext and Card.cardSprites directly, relying on the single
 * Emulator.start() in boot().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the built paks rest on, read through the real loaders of the running MIDlet. */
public class ResourceTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Emulator.start();
	}

	@Test
	public void loadBytesReadsOneWholeEntryOfAPak()
	{
		byte[] tutorial = ResourceLoader.loadBytes( "R7.PAK", 4, MIDletMM.instance );
		int bars = 0;
		for ( int i = 0; i < tutorial.length; i++ )
			if ( tutorial[ i ] == '|' )
				bars++;
		assertEquals( 73, bars );
		// The bar count and the bar as the final byte show the read stops exactly at the end of
		// entry 4.
		assertEquals( '|', tutorial[ tutorial.length - 1 ] );
		assertNull( ResourceLoader.loadBytes( "R7.PAK", -1, MIDletMM.instance ) );
	}

	@Test
	public void fontSpriteHasOneFullHeightPartPerSlotInWhite()
	{
		Sprite font = new Sprite();
		assertTrue( font.parse( ResourceLoader.loadBytes( "R1.PAK", 1, MIDletMM.instance ) ) );
		assertEquals( 136, font.getPartCount( 0 ) );
		// Part slots are indexed by character code minus 32, so slot 0 is the space, which still
		// needs a nonzero width.
		int m = font.getPartId( 0, 'M' - 32 ), h = font.getRegionHeight( m );
		for ( int i = 0; i < 136; i++ )
			assertEquals( h, font.getRegionHeight( font.getPartId( 0, i ) ) );
		assertTrue( font.getRegionWidth( m ) > font.getRegionWidth( font.getPartId( 0, 'I' - 32 ) ) );
		assertTrue( font.getRegionWidth( font.getPartId( 0, 0 ) ) > 0 );
		assertEquals( h - 1, GameContext.font.alignOffset );

		// every glyph pixel is pure white, so the pager's page 1 recolours all of it
		Image page = GameContext.textPager.pages[ 0 ], yellow = GameContext.textPager.pages[ 1 ];
		int w = page.getWidth(), n = w * page.getHeight(), inked = 0;
		int[] a = new int[ n ], b = new int[ n ];
		page.getRGB( a, 0, w, 0, 0, w, page.getHeight() );
		yellow.getRGB( b, 0, w, 0, 0, w, page.getHeight() );
		// Only pixels with nonzero alpha count as ink. Each one must be opaque white on page 0 and
		// the fixed colour at the same place on page 1. Requiring over 500 of them stops a nearly
		// blank page from passing.
		for ( int i = 0; i < n; i++ )
			if ( ( a[ i ] >>> 24 ) != 0 )
			{
				inked++;
				assertEquals( 0xFFFFFFFF, a[ i ] );
				assertEquals( 0xFFFFE060, b[ i ] );
			}
		assertTrue( inked > 500 );
	}

	@Test
	public void cardSpriteFramesFitCardDraw()
	{
		Sprite cards = Card.cardSprites;
		assertEquals( 30, cards.getFrameCount() );
		assertEquals( 25, Card.getCardWidth( false ) );
		assertEquals( 13, Card.getCardWidth( true ) );
		assertEquals( 35, Card.getCardHeight() );
		for ( int f = 0; f < 20; f++ )
			assertEquals( 25, cards.getFrameWidth( f ) );
		for ( int c = 28; c < 30; c++ )
		{
			assertEquals( 13, cards.getPartCount( c ) );
			assertEquals( 2, cards.getPartX( c, 12 ) );
			assertEquals( 2, cards.getPartY( c, 12 ) );
		}
	}

	@Test
	public void aFigureAlignsAboveABottomAnchorAndLeftOfARightOne()
	{
		Sprite s = new Sprite();
		s.loadImage( MIDletMM.instance, "R3.PAK", 0 );
		s.load( MIDletMM.instance, "R5.PAK", 0 );
		AnimPlayer a = new AnimPlayer( s );
		a.posX = 100;
		a.posY = 200;
		// the idle frame is 48 x 102, its body 32 x 80 at 8, 22
		int body = pixel( s.image, 0, 0 );
		// Bottom-centre at 100, 200 puts the frame at x 76..123 and y 98..199, so the body covers
		// x 84..115 and y 120..199, including 100, 199. Right-top puts the frame at x 52..99 and y
		// 200..301, so the body covers x 60..91 and y 222..301, including 80, 250.
		assertEquals( body, drawn( a, Graphics.HCENTER | Graphics.BOTTOM, 100, 199 ) );
		assertEquals( body, drawn( a, Graphics.RIGHT | Graphics.TOP, 80, 250 ) );
	}

	static int drawn( AnimPlayer a, int anchor, int x, int y )
	{
		// A fresh screen for each call keeps earlier drawings out of the sampled pixel.
		Image screen = Image.createImage( 240, 320 );
		a.drawAligned( screen.getGraphics(), anchor );
		return pixel( screen, x, y );
	}

	static int pixel( Image i, int x, int y )
	{
		int[] p = new int[ 1 ];
		// A 1 x 1 region with scan length 1 copies just the ARGB value at x, y.
		i.getRGB( p, 0, 1, x, y, 1, 1 );
		return p[ 0 ];
	}

	/**
	 * The timeout turns a wrap that never advances into a failure instead of a hang.
	 */
	@Test( timeout = 10000 )
	public void wrappingGivesAWordWiderThanTheLineALineOfItsOwn()
	{
		TextRenderer r = GameContext.font;
		String s = "Mmmmmmmm a Mmmmmmmm b";
		int w = r.measureWidth( "Mmmm".toCharArray(), 0, 4 );
		char[][] l = r.wrapLines( s, w );
		String lines = "";
		for ( int i = 0; i < l.length; i++ )
			lines += ( i > 0 ? "\n" : "" ) + new String( l[ i ] );
		assertEquals( "Mmmmmmmm\na\nMmmmmmmm\nb", lines );
		char[] c = s.toCharArray();
		// wrapText breaks the same text in place. The equal result shows it turns breaking spaces
		// into newlines without changing the length.
		r.wrapText( c, w );
		assertEquals( lines, new String( c ) );
		// one line a word, past sixteen lines
		assertEquals( 20, r.wrapLines( "a a a a a a a a a a a a a a a a a a a a", r.measureWidth( "a".toCharArray(), 0, 1 ) ).length );
	}

	@Test
	public void textBankSplitsAtBarsAndExpandsPlaceholders()
	{
		TextBank strings = TextBank.load( MIDletMM.instance, "R7.PAK", 1, GameContext.STRING_COUNT );
		assertEquals( "Twos", strings.getString( 3 ) );
		assertEquals( "A", strings.getString( 19 ) );
		assertEquals( "Ace", strings.getString( 32 ) );
		assertEquals( "Pair", GameContext.texts.getString( 54 - 1 ) );
		assertEquals( "Royal flush", GameContext.texts.getString( 54 - 9 ) );

		byte gameType = GameController.gameType;
		boolean sibling = GameContext.siblingFlag;
		// The finally block restores both statics, so later tests see the game type and flag they
		// had before.
		try
		{
			GameController.gameType = 2;
			GameContext.siblingFlag = false;
			assertEquals( "Omaha, sister, Bob wins $5 now",
					new String( TextBank.expandPlaceholders( "%GAMETYPE%, %SIBLING%, %A% wins %B% now".toCharArray(),
							new char[][] { "Bob".toCharArray(), "$5".toCharArray() } ) ) );
			// A percent sign that does not start a known placeholder stays as written.
			assertEquals( "Bob has 50% of it", new String( TextBank.expandPlaceholders( "%A% has 50% of it".toCharArray(),
					new char[][] { "Bob".toCharArray() } ) ) );
		}
		finally
		{
			GameController.gameType = gameType;
			GameContext.siblingFlag = sibling;
		}
	}
}
