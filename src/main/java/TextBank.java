import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class TextBank
{
	public static final char[]	space		= { ' ' };
	public static final char[]	dash		= { ' ', '-', ' ' };
	public static final char[]	colon		= { ':', ' ' };

	public static StringBuffer	buffer		= new StringBuffer();

	private char[][]			entries;

	public static void clearBuffer()
	{
		buffer.delete( 0, buffer.length() );
	}

	public static TextBank load( MIDlet owner, String record, int resourceId, int length )
	{
		TextBank bank;
		InputStream stream;
		char ch;

		try
		{
			stream = ResourceLoader.openStream( record, resourceId, owner );

			// skip the leading 4-byte int
			LittleEndianIo.readIntLE( stream );

			if ( stream != null )
			{
				bank = new TextBank();

				bank.entries = new char[ length ][];

				// read '|'-terminated entries and map their chars
				buffer.delete( 0, buffer.length() );
				int i = 0;
				while ( i < length )
				{
					// the first char is always taken, even if it is '|'
					ch = ( char ) stream.read();
					buffer.insert( 0, ch );

					for ( ch = ( char ) stream.read(); ch != '|'; ch = ( char ) stream.read() )
						buffer.append( ch );

					bank.entries[ i ] = new char[ buffer.length() ];
					buffer.getChars( 0, buffer.length(), bank.entries[ i ], 0 );
					TextRenderer.mapChars( bank.entries[ i ], 0, bank.entries[ i ].length );
					buffer.delete( 0, buffer.length() );

					i++;
				}

				stream.close();
				return bank;
			}

			stream.close();
		}
		catch ( Exception e )
		{
		}

		return null;
	}

	public static void release( TextBank txtBank )
	{
		if ( txtBank == null || txtBank.entries == null )
			return;

		for ( int i = 0; i < txtBank.entries.length; i++ )
			txtBank.entries[ i ] = null;
	}

	public static char[] expandPlaceholders( char[] buffer, char[][] args )
	{
		String s;
		StringBuffer b2;

		// find the first %
		int s1 = -1, s2, i, j = 0;
		for ( i = 0; i < buffer.length; i++ )
			if ( buffer[ i ] == '%' )
			{
				s1 = i;
				break;
			}

		if ( s1 < 0 ) // no replacers, return original buffer
			return buffer;

		s = String.valueOf( buffer );
		if ( s.indexOf( '%', s1 + 1 ) < 0 ) // no second %, nothing to replace
			return buffer;

		b2 = new StringBuffer();

		i = 0;
		do
		{
			if ( s1 - i > 0 ) // add previous part
				b2.append( s.substring( i, s1 ) );

			i = s.indexOf( '%', s1 + 1 );

			s2 = i;

			String ps = s.substring( s1, s2 + 1 );
			s1 = s2 + 1; // increase out of the way

			// game type
			if ( ps.compareTo( "%GAMETYPE%" ) == 0 )
				b2.append( GameContext.texts.getEntry( 98 + GameController.gameType ) );
			// player name
			else if ( ps.compareTo( "%PLAYER%" ) == 0 )
				b2.append( GameContext.playerName );
			// sibling
			else if ( ps.compareTo( "%SIBLING%" ) == 0 )
				b2.append( GameContext.texts.getEntry( GameContext.siblingFlag ? 259 : 260 ) );
			// total players
			else if ( ps.compareTo( "%TPLAYERS%" ) == 0 )
				b2.append( GameController.bigBlindAmount );
			// positional arguments
			else if ( args != null && j < args.length )
				b2.append( args[ j++ ] );
			// anything else is kept as is
			else
				b2.append( ps );

			// continue after the closing %
			i = s1;
			s1 = s.indexOf( '%', i );
		}
		while ( s1 >= 0 && s.indexOf( '%', s1 + 1 ) >= 0 ); // a % with no closing % is kept as is

		if ( i < s.length() )
			b2.append( s.substring( i, s.length() ) );

		return toChars( b2 );
	}

	public char[] getEntry( int id )
	{
		return expandPlaceholders( entries[ id ], null );
	}

	public void setEntry( int id, char[] val )
	{
		if ( val == null )
			return;

		if ( entries == null || id < 0 || id >= entries.length )
			return;

		entries[ id ] = val;
	}

	public String getString( int id )
	{
		return new String( expandPlaceholders( entries[ id ], null ) );
	}

	// *** STRINGBUFFER UTILS ***
	public static void clearStringBuffer( StringBuffer sb )
	{
		sb.delete( 0, sb.length() );
	}

	public static StringBuffer replaceWith( StringBuffer sb, char[] ch )
	{
		clearStringBuffer( sb );
		sb.insert( 0, ch );
		return sb;
	}

	public static StringBuffer appendString( StringBuffer sb, String s )
	{
		sb.append( s );
		return sb;
	}

	public static StringBuffer appendChars( StringBuffer sb, char[] ch )
	{
		sb.append( ch );
		return sb;
	}

	public static StringBuffer appendLong( StringBuffer sb, long l )
	{
		sb.append( l );
		return sb;
	}

	public static StringBuffer prependString( String s, StringBuffer sb )
	{
		sb.insert( 0, s );
		return sb;
	}

	// *** STRINGBUFFER UTILS END ***

	public static char[] toChars( StringBuffer sb )
	{
		char[] ch = new char[ sb.length() ];
		sb.getChars( 0, sb.length(), ch, 0 );
		return ch;
	}

	public static char[] intToChars( int i )
	{
		StringBuffer sb = new StringBuffer();
		sb.insert( 0, i );
		return toChars( sb );
	}

	public static char[] concatChars( char[] c1, char[] c2 )
	{
		StringBuffer sb = new StringBuffer();
		sb.insert( 0, c1 );
		sb.append( c2 );
		return toChars( sb );
	}

	/**
	 * Replaces the \\Uxxxx escapes in the string with the characters they encode.
	 * 
	 * @param s
	 *            The encoded String
	 * @return The decoded characters
	 */
	public static final char[] decodeUnicode( String s )
	{
		clearBuffer();

		buffer.setLength( 0 );

		if ( s != null )
		{
			// the characters in the string are like the ones in the java source code Unicode, identified by \\U0000
			int i = s.indexOf( "\\U" ), i2 = -2;

			while ( i < s.length() && i >= 0 )
			{
				if ( i > 0 )
					buffer.append( s.substring( ( i2 >= 0 ) ? i2 + 6 : 0, i ) );

				buffer.append( parseHexChar( s.substring( i + 2, i + 6 ) ) );

				i2 = i;
				i = s.indexOf( "\\U", i + 1 );
			}
			if ( i2 >= 0 )
				buffer.append( s.substring( i2 + 6 ) );
			else if ( i2 == -2 )
				buffer.append( s );
		}
		return toChars( buffer );
	}

	private static final char parseHexChar( String hex )
	{
		return ( char ) ( Short.parseShort( hex.trim(), 16 ) );
	}

}
