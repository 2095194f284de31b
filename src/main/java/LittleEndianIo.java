/*
 * Decodes little-endian ints and shorts from a byte array at an index, or an int from a stream's
 * next four bytes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Little-endian integer decoding helpers.
 */
public class LittleEndianIo
{
	public static int readIntLE( InputStream in ) throws IOException
	{
		byte[] b = new byte[ 4 ];
		new DataInputStream( in ).readFully( b );
		return readIntAt( b, 0 );
	}

	public static int readIntAt( byte[] buf, int index )
	{
		// The lowest byte comes first, so bytes 01 02 00 00 give 513.
		return ( buf[ index ] & 0xFF ) | ( ( buf[ index + 1 ] & 0xFF ) << 8 )
				| ( ( buf[ index + 2 ] & 0xFF ) << 16 ) | ( ( buf[ index + 3 ] & 0xFF ) << 24 );
	}

	public static short readShortAt( byte[] buf, int index )
	{
		return ( short ) ( ( buf[ index ] & 0xFF ) | ( ( buf[ index + 1 ] & 0xFF ) << 8 ) );
	}

}
