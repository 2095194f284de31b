import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of MenuItem.menuTable as GameState drives them, through the real MIDlet and its keys. */
public class MenuTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Emulator.start();
	}

	/** Brings the main menu to the front with keys, from wherever an earlier test left the game. */
	static MenuItem mainMenu() throws Exception
	{
		// each pass leaves the game, goes back a level or picks the in-game menu's last line; 30
		// passes bound the walk
		for ( int i = 0; i < 30; i++ )
		{
			MenuItem m = GameState.menu;
			if ( !GameState.inGame && m != null && m.parent == null )
				return m;
			// with no menu in front, the key depends on the state: LEFT while the amount menu
			// shows, FIRE in mode 2, SELECT otherwise
			if ( GameState.inGame && m == null )
				Emulator.press( GameState.amountMenu ? GameState.LEFT : GameController.mode == 2 ? GameState.FIRE
						: GameState.SELECT );
			else if ( m.parent != null )
				Emulator.press( GameState.BACK );
			else
				select( m.rawData.length - 2 ); // the in-game menu's last item leaves the table
		}
		fail( "no main menu" );
		return null;
	}

	/** Moves to line i of the menu in front and chooses it. */
	static void select( int i ) throws Exception
	{
		// a line that can never be selected keeps this pressing forever
		while ( GameState.menu.selected > i )
			Emulator.press( GameState.UP );
		while ( GameState.menu.selected < i )
			Emulator.press( GameState.DOWN );
		Emulator.press( GameState.FIRE );
	}

	static int line( MenuItem m, int value )
	{
		// rawData[0] is not a line, so line i is rawData[i + 1]; -1 when no line holds the value
		for ( int i = 1; i < m.rawData.length; i++ )
			if ( m.rawData[ i ] == value )
				return i - 1;
		return -1;
	}

	@Test
	public void everySubmenuOfTheMainMenuOpensAndGoesBack() throws Exception
	{
		MenuItem main = mainMenu();
		// the main menu's itemIndex is 9 when canStart() holds and 10 otherwise
		assertEquals( GameState.canStart() ? 9 : 10, main.itemIndex );
		int opened = 0;
		for ( int i = 0; i < main.lineCount; i++ )
		{
			int v = main.rawData[ i + 1 ];
			if ( ( v & 0x1000 ) == 0 && v != 125 && v != 140 )
				continue; // starts a game, a later page, or exits
			select( i );
			MenuItem sub = GameState.menu;
			assertNotSame( main, sub );
			assertSame( main, sub.parent );
			// each submenu of the submenu too
			for ( int j = 0; j < sub.lineCount; j++ )
				if ( ( sub.rawData[ j + 1 ] & 0x1000 ) != 0 )
				{
					select( j );
					assertEquals( sub.rawData[ j + 1 ] & 4095, GameState.menu.itemIndex );
					Emulator.press( GameState.BACK );
					assertSame( sub, GameState.menu );
				}
			Emulator.press( GameState.BACK );
			assertSame( main, GameState.menu );
			// going back must restore the line the parent had selected
			assertEquals( i, main.selected );
			opened++;
		}
		assertEquals( 5, opened );
	}

	@Test
	public void aMenuOfPlainLinesDraws() throws Exception
	{
		MenuItem m = MenuItem.createFromLines( new char[][] { "Fold".toCharArray(), "Call".toCharArray() }, null, 0 );
		Graphics g = Image.createImage( 240, 320 ).getGraphics();
		assertEquals( 20, m.drawMenuItems( g, GameContext.textRenderer, 20, 20, Graphics.LEFT | Graphics.TOP, false ) );
	}

	@Test
	public void theMenusPlacesAreFractionsOfTheScreen()
	{
		// 144 of 320 is a fraction of 0.45
		assertEquals( 144, FixedPoint.multiply( FixedPoint.fromLong( 320 ), MenuItem.titleFraction ).toInt() );
	}

	@Test
	public void aChangedSettingIsReadBackAtTheNextStart() throws Exception
	{
		select( line( mainMenu(), 4109 ) );
		MenuItem options = GameState.menu;
		assertEquals( 13, options.itemIndex );
		int was = MenuItem.settingValues[ 2 ];
		while ( options.selected < 2 )
			Emulator.press( GameState.DOWN );
		Emulator.press( GameState.RIGHT );
		// the skill setting cycles through four values, so 3 steps to 0
		int now = ( was + 1 ) % 4;
		assertEquals( now, MenuItem.settingValues[ 2 ] );
		assertEquals( now, GameController.skillLevel );
		// the start reads the stored settings back and applies them
		MenuItem.settingValues[ 2 ] = was;
		GameState.applyOptions();
		GameContext.loadSettings();
		assertEquals( now, MenuItem.settingValues[ 2 ] );
		assertEquals( now, GameController.skillLevel );
		// three more steps finish the cycle of four, leaving the stored setting as it was for
		// later tests
		for ( int i = 0; i < 3; i++ )
			Emulator.press( GameState.RIGHT );
		assertEquals( was, MenuItem.settingValues[ 2 ] );
		Emulator.press( GameState.BACK );
	}

	@Test
	public void aNumberSettingHoldsItsNumberAndShowsItsLabel() throws Exception
	{
		int[] o = MenuItem.settingValues;
		int bank = o[ 4 ];
		// -1 makes createItem fill in the entry's default
		o[ 4 ] = -1;
		MenuItem m = MenuItem.createItem( GameContext.menus, 4, MenuItem.menuTable[ 4 ], null );
		assertTrue( m.useRuntimeText );
		assertEquals( 21, o[ 4 ] ); // the entry's default
		assertEquals( "$10,000", new String( GameContext.makeLabel( 4, o[ 4 ] ) ) );
		assertEquals( 10000, GameController.roundBetValue( o[ 4 ] ) );
		// a step leaves out the numbers that read as the same amount; the bounds hold
		assertEquals( 19, GameState.next( 4, 21, -1 ) );
		assertEquals( 41, GameState.next( 4, 41, 1 ) );
		assertEquals( 30, GameState.next( 7, 20, 1 ) );
		assertEquals( 1, GameState.next( 7, 1, -1 ) );
		o[ 4 ] = bank;
		GameState.applyOptions();
		assertEquals( GameController.roundBetValue( bank ), ScoreCounter.minBank );
	}

	@Test
	public void commitSelectionKeepsAListSettingAndGoBackReturnsToTheParent() throws Exception
	{
		int[] o = MenuItem.settingValues;
		int blinds = o[ 6 ];
		MenuItem parent = GameState.build( 17, null );
		MenuItem m = GameState.build( 6, parent );
		m.setSelected( 2 );
		assertTrue( m.commitSelection() );
		assertEquals( 2, o[ 6 ] );
		GameState.applyOptions();
		assertEquals( 0x2000 | 10, GameController.bonusFlags );
		assertFalse( parent.commitSelection() ); // a menu is no setting
		assertSame( parent, m.goBack() );
		// goBack drops the menu's lines
		assertEquals( null, m.lines );
		o[ 6 ] = blinds;
		GameState.applyOptions();
		// the game type steps over the locked types
		boolean[] u = GameContext.unlocked;
		boolean one = u[ 1 ], two = u[ 2 ];
		u[ 1 ] = false;
		u[ 2 ] = true;
		// with type 1 locked, stepping up from 0 lands on 2; the flags are restored after
		assertEquals( 2, GameState.next( 3, 0, 1 ) );
		u[ 1 ] = one;
		u[ 2 ] = two;
	}
}
