/*
 * Reads, writes, tests and deletes RMS record stores by name, opening and closing the store inside
 * each call so that no store stays open between calls. Failures are swallowed and reported as
 * null, 0 or false.
 */
import javax.microedition.rms.RecordStore;

public class RecordStorage
{
	public static byte[] readRecord( String record, int id )
	{
		// Record ids in a RecordStore start at 1, so lower ids are rejected before the store is
		// opened.
		if ( id < 1 )
			return null;

		if ( record == null )
			return null;

		RecordStore store = null;
		byte[] recordCache = null, temp;

		try
		{
			store = RecordStore.openRecordStore( record, false );

			if ( store.getNumRecords() > 0 )
			{
				temp = new byte[ store.getRecordSize( id ) ];
				store.getRecord( id, temp, 0 );
				recordCache = temp;
			}
			else
			{
				store.closeRecordStore();
				return null;
			}

			store.closeRecordStore();
			return recordCache;
		}
		catch ( Exception e )
		{
			// A missing store or an invalid id ends up here; the store is closed and null is
			// returned.
			close( store );
		}
		return null;
	}

	public static int writeRecord( String record, int id, byte[] data )
	{
		if ( record == null || data == null )
			return 0;

		RecordStore store = null;
		int returnValue = 0;

		try
		{
			store = RecordStore.openRecordStore( record, true );
			// An id past the record count appends a new record and returns the id the store
			// assigns, which can differ from the requested id.
			if ( store.getNumRecords() == 0 || store.getNumRecords() < id )
				returnValue = store.addRecord( data, 0, data.length );
			else
			{
				store.setRecord( id, data, 0, data.length );
				returnValue = id;
			}
			store.closeRecordStore();
			return returnValue;
		}
		catch ( Exception e )
		{
			close( store );
		}

		return 0;
	}

	static void close( RecordStore store )
	{
		try
		{
			if ( store != null )
				store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}

	public static boolean exists( String record )
	{
		try
		{
			RecordStore s = RecordStore.openRecordStore( record, false );
			s.closeRecordStore();
			return true;
		}
		catch ( Exception e )
		{
		}

		return false;
	}

	public static void deleteStore( String record )
	{
		if ( record == null )
			return;

		try
		{
			RecordStore.deleteRecordStore( record );
		}
		catch ( Exception e )
		{
		}
	}

}
