import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The player at a seat, human (kind 0) or computer (kind 1), and the
 * character paks.
 * <p>
 * Characters: ids 0..11. Character id's image is entry id of R3.PAK and its
 * sprite data entry id of R5.PAK. Frames: 0 idle, 1 right arm raised, 2 both
 * arms raised, 3 slumped, 4 looking left, 5 the portrait (HudLayer), 6 looking
 * right, 7 shrug, 8 leaning. Anchor sets (AnimPlayer sequences, pair = frame,
 * ms), played by gesture(n): 0 idle, 1 check, 2 fold, 3 call, 4 bet, 5 raise,
 * 6 all in, 7 look left, 8 look right, 9 fidget, 10 win, 11 shrug (muck,
 * leaving), 12 blind or dealer. The human's figure (mode 15) is character 0's.
 * <p>
 * Chatter bank, R7.PAK text bank #2 (src/paks/chatter.txt), CHATTER_COUNT
 * entries: 0..11 the characters' names; then, for character c, chatter kind
 * slot k and variant v (0 or 1), entry 12 + (c * 8 + k) * 2 + v. Slots k:
 * 0 idle (kind -1), 1 bet or raise (0), 2 all in (1), 3 check (2), 4 fold
 * (3), 5 leaving (5), 6 small win (7), 7 big win (8). Entries may hold
 * %PLAYER%.
 * <p>
 * Choices made from the callers:
 * - isSpeaking(): a speech (speak) is on screen now, any player's, the human's
 * included: the view holds still under it, another speech does not start
 * over it and the end of a game waits for it. The short action bubbles (say)
 * do not count.
 * - chance(n): a chance of n percent (0 never, 100 always): prepareRound
 * names the human at every new game anyway, prepareRoundCheck's 100 names him
 * again at every hand, so that a name changed in the options shows.
 * - maxBet(): pot limit: the call plus the pot once called.
 * - Raises: at most MAX_RAISES in a betting round (GameController.dealCount),
 * for every player; a computer player needs a stronger hand for each raise
 * it has already made in the round (turnCounter).
 * - winCount: hands won (a share of a split pot counts); showdownCount:
 * hands in which the player showed his cards at a showdown.
 * - Statistics: the human's totals are kept in RecordStorage "stats", record
 * 1 (writeStats: the 8 counters handsPlayed .. showdownCount, biggestWin as
 * an int, totalWon as a long); record, publish and saveLog add to them what
 * his counters gained since the last time, so every hand is kept once;
 * loadLog() reads them back as a player whose statistic fields hold them.
 * - Computer players' choices: see decide(); bets are counted in
 * GameController.betAmount steps.
 */
public class PakManager
{
	public static final int			CHARACTERS		= 12, CHATTER_COUNT = 12 + 12 * 8 * 2, MAX_RAISES = 3;
	public static final String		STATS			= "stats";
	public static final int			TABLE_Y			= 182, CHAIR_W = 56, HUMAN_FIGURE = 0;
	private static final int		TICK_MS			= 40, BUBBLE_MS = 2000, IDLE_PAUSE = 2500;
	private static final int		BUBBLE_W		= 90, SPEECH_W = 150, HUMAN_SPEECH_W = Display.width - 40;

	// chatter slot of each kind -1..8 (-1: no chatter of that kind)
	private static final byte[]		CHATTER_SLOTS	= { 0, 1, 2, 3, 4, -1, 5, -1, 6, 7 };
	// gesture of each say kind: 0 small blind, 1 big blind, 2 check, 3 fold, 4 call, 5 bet, 6 raise, 7 all in, 8 muck, 9 dealer
	private static final byte[]		SAY_GESTURES	= { 12, 12, 1, 2, 3, 4, 5, 6, 11, 12 };
	// showdown traits of each character: bit 0 revealAlways, bit 1 revealOnTie
	private static final byte[]		TRAITS			= { 0, 1, 2, 0, 3, 1, 2, 0, 2, 0, 1, 3 };

	public static byte[]			choices			= new byte[ 3 ];
	public static boolean[]			loaded			= new boolean[ CHARACTERS ];
	public static Sprite[]			pakImages		= new Sprite[ CHARACTERS ];

	private static boolean[]		reserved		= new boolean[ CHARACTERS ], kept = new boolean[ CHARACTERS ];
	private static TextBank			chatterBank;

	public int						kind;
	public char[]					name;
	public String					nameText;
	public int						characterId, posX, posY;
	public Hand						hand;
	public ScoreCounter				bank;
	public AnimPlayer				avatar;
	public ImageEffect				effect;
	public char[]					cachedLabel;
	public boolean					seated, inRound, smallBlind, bigBlind, revealAlways, revealOnTie;
	public int						stake, contribution, pendingChoice, lastChoice, lastAction, turnCounter;
	public long						handScore, altHandScore, nextChatterTime;
	public int						handsPlayed, soloWins, splitWins, showdownWins, lateWins, roundsReached, winCount,
			showdownCount, biggestWin;
	public long						totalWon;

	private ImageEffect				bubble;
	private int[]					logged			= new int[ 8 ];
	private long					loggedWon;

	/**
	 * kind 0 the human (named GameContext.title), 1 a computer player of the
	 * given character (or -1: one is picked when its figure is made); createNow
	 * makes the figure now rather than at its first update.
	 */
	public PakManager( int kind, int characterId, int x, int y, boolean createNow )
	{
		this.kind = kind;
		// characterId starts at -1, so a computer player without a character gets one from
		// createAvatar.
		this.characterId = -1;
		posX = x;
		posY = y;
		hand = new Hand( 5 );
		bank = new ScoreCounter( 0 );
		seated = true;
		pendingChoice = lastChoice = lastAction = -1;
		if ( kind == 0 )
			setName( GameContext.title );
		else if ( characterId >= 0 )
			setCharacter( characterId );
		if ( createNow )
			createAvatar();
	}

	public PakManager()
	{
		this( 1, -1, 0, 0, false );
	}

	private void setName( String text )
	{
		if ( text == null )
			return;
		nameText = text;
		name = TextRenderer.mapChars( text.toCharArray(), 0, text.length() );
	}

	private void setCharacter( int id )
	{
		characterId = id;
		char[] n = chatterEntry( id );
		if ( n != null )
		{
			name = new char[ n.length ];
			System.arraycopy( n, 0, name, 0, n.length );
			nameText = new String( name );
		}
		else
			setName( "Player " + ( id + 1 ) );
		revealAlways = ( TRAITS[ id ] & 1 ) != 0;
		revealOnTie = ( TRAITS[ id ] & 2 ) != 0;
	}

	private static char[] chatterEntry( int index )
	{
		// The bank is loaded on first use, and again while loading fails.
		if ( chatterBank == null && MIDletMM.instance != null )
			chatterBank = TextBank.load( MIDletMM.instance, "R7.PAK", 2, CHATTER_COUNT );
		if ( chatterBank == null || index < 0 || index >= CHATTER_COUNT )
			return null;
		return chatterBank.getEntry( index );
	}

	/******************************** SAVE / LOAD *************************************/

	public void save( DataOutputStream ds ) throws IOException
	{
		ds.writeByte( kind );
		ds.writeByte( characterId );
		ds.writeUTF( nameText != null ? nameText : "" );
		bank.save( ds );
		ds.writeBoolean( seated );
		ds.writeShort( posX );
		ds.writeShort( posY );
		ds.writeBoolean( smallBlind );
		ds.writeBoolean( bigBlind );
		writeStats( ds );
	}

	public void load( DataInputStream ds ) throws IOException
	{
		// The fields are read in the order save() writes them. characterId -1 survives as a signed
		// byte.
		kind = ds.readByte();
		int id = ds.readByte();
		String n = ds.readUTF();
		bank.load( ds );
		seated = ds.readBoolean();
		posX = ds.readShort();
		posY = ds.readShort();
		smallBlind = ds.readBoolean();
		bigBlind = ds.readBoolean();
		readStats( ds );
		// what was saved was logged before (GameController.saveState calls saveLog first)
		logged = counters();
		loggedWon = totalWon;
		characterId = -1;
		if ( id >= 0 )
		{
			setCharacter( id );
			// Reserving the loaded character keeps later free-slot picks from seating it twice.
			reserveSlot( id );
		}
		// A saved name replaces the character's bank name; an empty one keeps it.
		if ( n.length() > 0 )
			setName( n );
		if ( kind == 0 )
			GameController.basePlayer = this;
		avatar = null;
		if ( seated || kind == 0 )
			createAvatar();
	}

	private int[] counters()
	{
		return new int[] { handsPlayed, soloWins, splitWins, showdownWins, lateWins, roundsReached, winCount,
				showdownCount };
	}

	private void setCounters( int[] c )
	{
		handsPlayed = c[ 0 ];
		soloWins = c[ 1 ];
		splitWins = c[ 2 ];
		showdownWins = c[ 3 ];
		lateWins = c[ 4 ];
		roundsReached = c[ 5 ];
		winCount = c[ 6 ];
		showdownCount = c[ 7 ];
	}

	private void writeStats( DataOutputStream ds ) throws IOException
	{
		int[] c = counters();
		for ( int i = 0; i < c.length; i++ )
			ds.writeInt( c[ i ] );
		// The record is 8 ints, then biggestWin as an int and totalWon as a long: 44 bytes.
		ds.writeInt( biggestWin );
		ds.writeLong( totalWon );
	}

	private void readStats( DataInputStream ds ) throws IOException
	{
		int[] c = new int[ 8 ];
		for ( int i = 0; i < c.length; i++ )
			c[ i ] = ds.readInt();
		setCounters( c );
		biggestWin = ds.readInt();
		totalWon = ds.readLong();
	}

	/******************************** BETTING *************************************/

	private int toCall()
	{
		int c = GameController.currentBet - stake;
		// This is never negative, even when stake is over the current bet.
		return c > 0 ? c : 0;
	}

	/** Fills choices for this player's turn: fold, check or call, bet or raise (or -1). */
	public void beginTurn()
	{
		int call = toCall();
		choices[ 0 ] = 2;
		// Choice codes are 0 bet, 1 check, 2 fold, 3 call and 4 raise. A raise needs more in the
		// bank than the call, and none is offered once dealCount reaches MAX_RAISES.
		choices[ 1 ] = ( byte ) ( call > 0 ? 3 : 1 );
		if ( GameController.dealCount >= MAX_RAISES )
			choices[ 2 ] = -1;
		else if ( GameController.currentBet <= 0 )
			choices[ 2 ] = ( byte ) ( bank.amount > 0 ? 0 : -1 );
		else
			choices[ 2 ] = ( byte ) ( bank.amount > call ? 4 : -1 );
	}

	/**
	 * Plays a turn: the human (seat 0) his pendingChoice, a bet or raise of
	 * GameController.sessionTotal chips (the call included); a computer player
	 * what decide() picks.
	 */
	public void takeTurn( int seat )
	{
		if ( seat == 0 )
		{
			int action = pendingChoice;
			if ( action < 0 || action > 4 )
				action = toCall() > 0 ? 2 : 1;
			play( action, GameController.sessionTotal );
		}
		else
			playTurn();
	}

	/** A computer player's turn: decides from its hand and the table, then plays. */
	public void playTurn()
	{
		beginTurn();
		int[] amount = new int[ 1 ];
		int action = decide( amount );
		play( action, amount[ 0 ] );
	}

	/** The tutorial's scripted turn: check, or call what there is to call. */
	public void playScripted()
	{
		beginTurn();
		// choices[1] is always a check or a call, so the amount is unused.
		play( choices[ 1 ], 0 );
	}

	/**
	 * A computer player's choice. Its strength is its share of the in-round
	 * hand scores times the players in the round (100 = an average hand at
	 * this table), with a little noise; the human's share (winChance) holds
	 * back a hand that is behind his. It folds when the strength is under
	 * twice the pot odds (what the call costs, in percent of the pot once
	 * called: a large bet asks more), bets or raises a strong hand (a stronger
	 * one for each raise it made this round) and checks or calls otherwise,
	 * with a rare bluff when nobody has bet after the deal.
	 */
	private int decide( int[] amount )
	{
		PakManager[] ps = GameController.players;
		long sum = 0;
		int count = 0;
		for ( int i = 0; i < GameController.playerCount; i++ )
			if ( ps[ i ] != null && ps[ i ].inRound )
			{
				sum += ps[ i ].handScore;
				count++;
			}
		if ( count < 1 )
			count = 1;
		// Each player's share is in percent of the summed hand scores. With scores 50, 30 and 20
		// in the round, this player's share is 50 and its strength is about 50 * 3 = 150. When
		// every score is 0, each player gets an equal share of 100 / count.
		int share = sum > 0 ? ( int ) ( handScore * 100 / sum ) : 100 / count;
		if ( ps[ 0 ] != this && ps[ 0 ].inRound && GameController.winChance > share )
			share -= ( GameController.winChance - share ) >> 2;
		// The noise is -20..20, given that chance(100) is always true, i.e. randomInt(n) gives
		// 0..n-1.
		int strength = share * count + GameController.randomInt( 41 ) - 20;

		int call = toCall();
		int pot = GameController.scoreCounter.amount;
		// An all-in call only risks what is left in the bank, so the pot odds use that amount.
		int cost = call > bank.amount ? bank.amount : call;
		// The player folds when strength is under twice the call's percent of the pot once called.
		// A call of 20 into a pot of 80 needs 20 * 200 / 100 = 40.
		if ( cost > 0 && strength < cost * 200 / ( pot + cost ) )
			return 2;

		int unit = GameController.betAmount > 0 ? GameController.betAmount : 1;
		// Facing a bet needs 170, an open bet needs 130, and each raise already made this round
		// adds 60. After two raises, facing a bet needs 290.
		int need = ( call > 0 ? 170 : 130 ) + turnCounter * 60;
		boolean bluff = call == 0 && GameController.roundType > 0 && GameController.randomInt( 100 ) < 6;
		if ( choices[ 2 ] != -1 && ( strength >= need || bluff ) )
		{
			int size = unit * 2;
			if ( strength >= 300 )
				size = pot;
			else if ( strength >= 200 )
				size = pot >> 1;
			// The size is rounded down to whole betting units. With unit 10, pot 75 and strength
			// 250, the size goes 37 to 30.
			size = size / unit * unit;
			if ( size < unit )
				size = unit;
			int total = call + size;
			if ( GameController.isPotLimit() && total > maxBet() )
				total = Math.max( maxBet(), call + unit );
			if ( total > bank.amount )
				total = bank.amount;
			// A bank of no more than the call cannot raise, so this falls through to a check or
			// call.
			if ( total > call )
			{
				amount[ 0 ] = total;
				return choices[ 2 ];
			}
		}
		return call > 0 ? 3 : 1;
	}

	/**
	 * Moves the chips of an action (0 bet, 1 check, 2 fold, 3 call, 4 raise;
	 * amount: the chips added by a bet or raise, the call included) from the
	 * bank to stake, contribution and the pot, and reports it through
	 * GameController.showPlayerEvent.
	 */
	private void play( int action, int amount )
	{
		int call = toCall();
		if ( action == 0 || action == 4 )
		{
			if ( amount > bank.amount )
				amount = bank.amount;
			// A bet or raise that adds no more than the call becomes a call, or a check when
			// nothing is owed. Otherwise it becomes a raise if there is a bet, else a bet.
			if ( amount <= call )
				action = call > 0 ? 3 : 1;
			else
				action = GameController.currentBet > 0 ? 4 : 0;
		}
		else if ( action == 1 || action == 3 )
			action = call > 0 ? 3 : 1;
		else
			action = 2;

		if ( action == 3 )
			GameController.showPlayerEvent( 3, move( call ) );
		else if ( action == 0 )
			GameController.showPlayerEvent( 0, move( amount ) );
		else if ( action == 4 )
		{
			// The whole amount leaves the bank, but only its call part goes to the pot here. The
			// event carries the raise above the call.
			move( amount );
			GameController.scoreCounter.setAmount( GameController.scoreCounter.amount + call );
			GameController.showPlayerEvent( 4, amount - call );
		}
		else
			GameController.showPlayerEvent( action, 0 );
		lastChoice = action;
		pendingChoice = -1;
		// Only raises count toward turnCounter; an opening bet does not.
		if ( action == 4 )
			++turnCounter;
	}

	private int move( int n )
	{
		// bank.take may hand over less than n. Stake and contribution grow only by what was taken.
		n = bank.take( n );
		stake += n;
		contribution += n;
		return n;
	}

	/** Posts a blind of n, or what is left of the bank; returns the chips posted (the caller adds them to the pot). */
	public int postBlind( int n )
	{
		return move( n );
	}

	/** Pot limit: the most a bet or raise may add, the call included. */
	public int maxBet()
	{
		int call = toCall();
		// The call plus the pot once called. With pot 100 and 20 to call, the result is 20 + 100 +
		// 20 = 140.
		return call + GameController.scoreCounter.amount + call;
	}

	/******************************** SPEECH *************************************/

	private static ImageEffect box( char[] text, int width, int anchor, int border, int back, int ms )
	{
		if ( GameContext.font == null )
			return null;
		// At 40 ms a tick, 2000 ms lasts 50 frames and any positive time lasts at least 1. A time
		// of 0 or less never runs out until dismissed.
		int frames = ms > 0 ? Math.max( 1, ms / TICK_MS ) : Integer.MAX_VALUE;
		return new ImageEffect( new String( text ), null, width, -1, GameContext.font, anchor, border, back, frames );
	}

	/**
	 * A short bubble over the seat for time ms (-1: the usual time); its text
	 * stays as cachedLabel, a tag over the figure, until GameController clears
	 * it. dim != 0 draws it dim (a fold); kind picks a computer player's gesture.
	 */
	public void say( char[] text, long time, int dim, int kind )
	{
		if ( text == null )
			return;
		if ( bubble != null )
			bubble.frames = 0;
		// cachedLabel gets its own copy, so later changes to the caller's array do not alter the
		// tag.
		cachedLabel = new char[ text.length ];
		System.arraycopy( text, 0, cachedLabel, 0, text.length );
		bubble = box( text, BUBBLE_W, Graphics.HCENTER, dim != 0 ? 0x808080 : 0xFFFFFF, dim != 0 ? 0x303030 : 0,
				time < 0 ? BUBBLE_MS : ( int ) time );
		// the human's figure is not at the table
		if ( this.kind != 0 && kind >= 0 && kind < SAY_GESTURES.length )
			gesture( SAY_GESTURES[ kind ] );
	}

	public void sayText( String text, long time, int dim, int kind )
	{
		if ( text != null )
			say( text.toCharArray(), time, dim, kind );
	}

	/** A longer speech for time ms (0 or -1: until dismissed). */
	public void speak( char[] text, int time )
	{
		if ( text == null )
			return;
		dismissSpeech();
		if ( kind == 0 )
			effect = box( text, HUMAN_SPEECH_W, Graphics.HCENTER, 0xFFFFFF, 0x402010, time );
		else
			effect = box( text, SPEECH_W, Graphics.HCENTER, 0xFFFFFF, 0x102040, time );
		// Idle chatter waits 2500 ms past the end of the speech, or past now for an open-ended
		// one.
		nextChatterTime = System.currentTimeMillis() + ( time > 0 ? time : 0 ) + IDLE_PAUSE;
	}

	/**
	 * A line of this character's of the kind (-1 idle, 0 bet or raise, 1 all
	 * in, 2 check, 3 fold, 5 leaving, 7 small win, 8 big win), or null; a win
	 * or leaving line also plays its gesture.
	 */
	public char[] chatter( int kind )
	{
		// Kinds 4 and 6 map to slot -1 and have no lines.
		if ( characterId < 0 || kind < -1 || kind > 8 || CHATTER_SLOTS[ kind + 1 ] < 0 )
			return null;
		if ( kind == 7 || kind == 8 )
			gesture( 10 );
		else if ( kind == 5 )
			gesture( 11 );
		int slot = CHATTER_SLOTS[ kind + 1 ];
		// Character 3 checking (kind 2, slot 3) reads entry 12 + (3 * 8 + 3) * 2 + v, that is 66
		// or 67.
		return chatterEntry( CHARACTERS + ( characterId * 8 + slot ) * 2 + GameController.randomInt( 2 ) );
	}

	public void dismissSpeech()
	{
		if ( effect != null )
			effect.frames = 0;
		effect = null;
	}

	/** True while a speech of any player at the table is on screen. */
	public static boolean isSpeaking()
	{
		PakManager[] ps = GameController.players;
		if ( ps == null )
			return false;
		for ( int i = 0; i < ps.length; i++ )
			if ( ps[ i ] != null && ps[ i ].effect != null && ps[ i ].effect.frames > 0 )
				return true;
		return false;
	}

	/**
	 * Draws this player's speech, else its bubble, else its tag, over the
	 * figure (screen x = posX - offsetX, kept on screen); the human's speech is
	 * drawn by GameController.drawOverlay.
	 */
	public void drawBubble( Graphics g, int seatOrder, int offsetX )
	{
		if ( kind == 0 || !seated && characterId < 0 )
			return;
		int x = posX - offsetX;
		ImageEffect e = effect != null && effect.frames > 0 ? effect : bubble != null && bubble.frames > 0 ? bubble
				: null;
		if ( e != null )
		{
			int half = ( e.width >> 1 ) + 4;
			// The box is kept inside the screen with a 4-pixel margin, and its top is never above
			// y 2.
			if ( x < half )
				x = half;
			else if ( x > Display.width - half )
				x = Display.width - half;
			int y = posY - 6 - e.height;
			e.draw( g, x, y < 2 ? 2 : y );
		}
		else if ( cachedLabel != null && x > -40 && x < Display.width + 40 )
			GameController.drawText( g, cachedLabel, x, posY - GameContext.font.getLineHeight() - 2,
					inRound ? 0 : 0x303030, 0, Graphics.HCENTER | Graphics.TOP );
	}

	/******************************** FIGURE *************************************/

	/** Plays avatar sequence n and puts off the next idle gesture until it is over. */
	public void gesture( int n )
	{
		if ( avatar == null || n < 0 || n >= avatar.sprite.getAnchorSetCount() )
			return;
		avatar.playSequence( n );
		int ms = 0;
		// Each anchor's Y holds its duration in ms, so the sum is the sequence's length. The next
		// idle gesture waits that long, plus 2500..4999 ms.
		for ( int i = avatar.sprite.getAnchorCountIn( n ) - 1; i >= 0; i-- )
			ms += avatar.sprite.getAnchorY( n, i );
		nextChatterTime = System.currentTimeMillis() + ms + IDLE_PAUSE + GameController.randomInt( IDLE_PAUSE );
	}

	public boolean isAnimating()
	{
		return avatar != null && avatar.isPlaying();
	}

	/** Every tick: makes a seated player's figure, plays it, and forgets the speeches that are over. */
	public void update()
	{
		if ( effect != null && effect.frames <= 0 )
			effect = null;
		if ( bubble != null && bubble.frames <= 0 )
			bubble = null;
		if ( avatar == null && seated )
			createAvatar();
		if ( avatar == null )
			return;
		avatar.update();
		if ( !avatar.isPlaying() )
			avatar.setFrame( seated && !inRound && kind != 0 ? 3 : 0 );
	}

	/** Makes the figure; a computer player without a character gets a free one first. */
	public void createAvatar()
	{
		if ( kind != 0 && characterId < 0 )
		{
			int id = findFreeSlot();
			if ( id < 0 )
				id = GameController.randomInt( CHARACTERS );
			reserveSlot( id );
			setCharacter( id );
		}
		int id = kind == 0 ? HUMAN_FIGURE : characterId;
		if ( !loaded[ id ] )
			loadPak( id, "R3.PAK", "R5.PAK", false );
		// When the pak fails, the avatar stays null and update() tries again on the next tick.
		if ( pakImages[ id ] == null )
			return;
		avatar = new AnimPlayer( pakImages[ id ] );
		avatar.posX = posX;
		avatar.posY = posY;
	}

	public int spriteWidth()
	{
		// The width is never below the chair's.
		if ( avatar != null && avatar.sprite.maxWidth > CHAIR_W )
			return avatar.sprite.maxWidth;
		return CHAIR_W;
	}

	/** The chair's back behind the figure, down to the table's edge. */
	public void drawSeat( Graphics g, int seat, int offsetX )
	{
		int x = posX - offsetX - ( CHAIR_W >> 1 ), top = posY + 20;
		// A figure whose chair top is at or below the table's edge gets no chair back.
		if ( top >= TABLE_Y )
			return;
		g.setColor( 0x3A2010 );
		g.fillRoundRect( x, top, CHAIR_W, TABLE_Y - top + 12, 14, 14 );
		g.setColor( 0x6A3C1C );
		g.fillRoundRect( x + 4, top + 4, CHAIR_W - 8, TABLE_Y - top + 8, 10, 10 );
		g.setColor( 0x3A2010 );
		g.fillRect( x, TABLE_Y, CHAIR_W, 1 );
	}

	/** The character's figure, centred on posX - offsetX, its top at posY, behind the table's edge. */
	public void drawFigure( Graphics g, int seat, int offsetX )
	{
		if ( avatar == null )
			return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Clipping at TABLE_Y hides the figure's lower part behind the table's edge. The caller's
		// clip is restored after.
		g.clipRect( 0, 0, Display.width, TABLE_Y );
		avatar.posX = posX - offsetX;
		avatar.posY = posY;
		avatar.drawAligned( g, Graphics.HCENTER );
		g.setClip( cx, cy, cw, ch );
	}

	/** The figure's shadow on the table's edge. */
	public void drawShadow( Graphics g, int seat, int offsetX )
	{
		if ( !seated && characterId < 0 )
			return;
		g.setColor( 0x102010 );
		g.fillArc( posX - offsetX - 26, TABLE_Y - 3, 52, 9, 0, 360 );
	}

	/** The name and the bank under the figure, on a gold box for the player in turn. */
	public void drawLabel( Graphics g, int seat, int offsetX, boolean active )
	{
		int x = posX - offsetX;
		if ( name == null || x < -50 || x > Display.width + 50 )
			return;
		int back = active ? 0xB07000 : seated ? 0 : 0x303030;
		GameController.drawText( g, name, x, TABLE_Y + 1, back, 0, Graphics.HCENTER | Graphics.TOP );
		if ( bank.label != null )
			GameController.drawText( g, bank.label, x, TABLE_Y + 1 + GameContext.font.getLineHeight(), back, 0, Graphics.HCENTER | Graphics.TOP );
	}

	/** Leaves the table. */
	public void eliminate()
	{
		seated = false;
		inRound = false;
	}

	/******************************** CHARACTERS *************************************/

	/** A character that nobody sits as, picked at random, or -1. */
	public static int findFreeSlot()
	{
		int free = 0;
		for ( int i = 0; i < CHARACTERS; i++ )
			if ( !reserved[ i ] )
				free++;
		if ( free == 0 )
			return -1;
		int k = GameController.randomInt( free );
		for ( int i = 0; i < CHARACTERS; i++ )
			if ( !reserved[ i ] && k-- == 0 )
				return i;
		return -1;
	}

	public static void reserveSlot( int id )
	{
		if ( id >= 0 && id < CHARACTERS )
			reserved[ id ] = true;
	}

	/** Frees every character for the next game. */
	public static void clearSlots()
	{
		for ( int i = 0; i < CHARACTERS; i++ )
			reserved[ i ] = false;
	}

	/** Frees every character and releases their sprites, but the ones loaded to be kept (the pages'); the career keeps them all. */
	public static void clearAll()
	{
		clearSlots();
		for ( int i = 0; i < CHARACTERS; i++ )
			if ( !kept[ i ] )
			{
				loaded[ i ] = false;
				pakImages[ i ] = null;
			}
	}

	public static boolean chance( int n )
	{
		return GameController.randomInt( 100 ) < n;
	}

	/** Gives the human's player his name. */
	public static void setTitle( String title )
	{
		if ( GameController.basePlayer != null )
			GameController.basePlayer.setName( title );
		PakManager[] ps = GameController.players;
		if ( ps != null && ps.length > 0 && ps[ 0 ] != null && ps[ 0 ].kind == 0 )
			ps[ 0 ].setName( title );
	}

	/** Loads character id's sprite: its image from imagePak, its data from dataPak; keep spares it from clearAll. */
	public static void loadPak( int id, String imagePak, String dataPak, boolean keep )
	{
		if ( id < 0 || id >= CHARACTERS )
			return;
		Sprite s = new Sprite();
		s.loadImage( MIDletMM.instance, imagePak, id );
		byte[] data = ResourceLoader.loadBytes( dataPak, id, MIDletMM.instance );
		try
		{
			if ( s.image == null || data == null || !s.parse( data ) || s.getAnchorSetCount() == 0 )
				return;
		}
		catch ( Exception e )
		{
			return;
		}
		pakImages[ id ] = s;
		loaded[ id ] = true;
		// Once a character is kept, later loads without keep do not free it.
		kept[ id ] |= keep;
	}

	/******************************** STATISTICS *************************************/

	/** After each hand, for each player still in it: keeps the human's totals. */
	public static void record( PakManager p )
	{
		saveLog( p );
	}

	/** After the payout: counts the winners' wins and the showdown's players, and keeps the human's totals. */
	public static void publish( PakManager[] players, byte[] winners )
	{
		for ( int i = 0; i < winners.length; i++ )
			++players[ winners[ i ] ].winCount;
		for ( int i = 0; i < players.length; i++ )
			if ( players[ i ] != null )
			{
				// Only players still in the hand coming from mode 7 count as having shown their
				// cards.
				if ( GameController.previousMode == 7 && players[ i ].inRound )
					++players[ i ].showdownCount;
				saveLog( players[ i ] );
			}
	}

	/** A new game: the wins and showdowns that GameController's rates divide by its hands count from 0, logged first. */
	public void newGame()
	{
		saveLog( this );
		// The gains so far are logged first. logged[6] and logged[7] drop to 0 with the counters.
		// Otherwise, with logged 5, a later winCount of 7 would add only 2 instead of 7.
		winCount = showdownCount = logged[ 6 ] = logged[ 7 ] = 0;
	}

	/**
	 * Adds what the human's statistics gained since the last time to his
	 * stored totals (a counter set back, as prepareRound does soloWins, counts
	 * from 0); other players are not logged.
	 */
	public static void saveLog( PakManager p )
	{
		if ( p == null || p.kind != 0 )
			return;
		PakManager t = loadLog();
		int[] now = p.counters(), sum = t.counters();
		for ( int i = 0; i < now.length; i++ )
			sum[ i ] += now[ i ] >= p.logged[ i ] ? now[ i ] - p.logged[ i ] : now[ i ];
		t.setCounters( sum );
		// biggestWin is kept as the largest ever, not summed.
		if ( p.biggestWin > t.biggestWin )
			t.biggestWin = p.biggestWin;
		t.totalWon += p.totalWon >= p.loggedWon ? p.totalWon - p.loggedWon : p.totalWon;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			t.writeStats( new DataOutputStream( bytes ) );
			// When the write fails, logged is not advanced, so the same gain is added again at the
			// next call rather than lost.
			if ( RecordStorage.writeRecord( STATS, 1, bytes.toByteArray() ) == 0 )
				return;
		}
		catch ( IOException e )
		{
			return;
		}
		p.logged = now;
		p.loggedWon = p.totalWon;
	}

	/** The human's totals as stored: a player whose statistic fields hold them. */
	public static PakManager loadLog()
	{
		PakManager t = new PakManager( 0, -1, 0, 0, false );
		byte[] data = RecordStorage.readRecord( STATS, 1 );
		if ( data != null )
			try
			{
				// With no record, the stats stay 0. With a short record, the fields read before
				// the end are kept.
				t.readStats( new DataInputStream( new ByteArrayInputStream( data ) ) );
			}
			catch ( IOException e )
			{
			}
		return t;
	}
}
