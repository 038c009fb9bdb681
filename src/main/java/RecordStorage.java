/*
 * Keeps byte payloads in MIDP record stores, one store per selection number, each read and written
 * as record 1. Every method opens its store, does one step and closes it, and failures end in a
 * null, false or no-op result.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

	public static void openAllStores(int selection) {
		// Touches the stores for selections 1 and 0 so that each exists afterwards.
		for ( int i = 1; i >= 0; i-- )
			openStore( storeName( i ), false );
	}

	static void openStore(String name, boolean create) {
		RecordStore store = null;
		try {
			// Opening and closing at once is enough to create the store; a failed open without
			// create is retried once with create, and a failure then is ignored, so recursion
			// stops after one level.
			closeStore( store = RecordStore.openRecordStore( name, create ) );
		} catch ( RecordStoreException rse ) {
			closeStore( store );
			if ( !create )
				openStore( name, true );
		}
	}

	static String storeName(int selection) {
		String name = "diner2.1p";
		return name+ "_" + String.valueOf( selection );
	}

	public static void resetStore(int selection) {
		selection = 0;
		String name = storeName( selection );
		try {
			// A delete failure, such as an absent store, is ignored; the store is then recreated
			// empty.
			RecordStore.deleteRecordStore( name );
		} catch ( RecordStoreException rse ) {
		}
		openStore( name, true );
	}

	public static boolean hasRecord(int selection) {
		RecordStore store = null;
		int m = 0;
		try {
			store = RecordStore.openRecordStore( storeName( selection ), false );
			m = store.getNumRecords();
		} catch ( RecordStoreException rse ) {
		}
		closeStore( store );
		return m != 0;
	}

	public static byte[] readRecord(int selection, int mode) {
		RecordStore store = null;
		byte[] payload = null;
		try {
			store = RecordStore.openRecordStore( storeName( selection ), false );
			// Any failure, including a missing record 1, yields null.
			payload = store.getRecord( 1 );
		} catch ( RecordStoreException rse ) {
		}
		closeStore( store );
		return payload;
	}

	public static boolean writeRecord(int selection, int mode, byte[] payload) {
		boolean ok = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore( storeName( selection ), false );
			store.setRecord( 1, payload, 0, payload.length );
			ok = true;
		} catch ( InvalidRecordIDException ire ) {
			try {
				// No record 1 yet, so it is added; in a store that never held a record, addRecord
				// assigns id 1, so later writes take the setRecord path.
				store.addRecord( payload, 0, payload.length );
				ok = true;
			} catch ( RecordStoreException rse ) {
			}
		} catch ( RecordStoreException rse ) {
		}
		closeStore( store );
		return ok;
	}

	private static void closeStore(RecordStore store) {
		if ( store != null ) {
			try {
				store.closeRecordStore();
			} catch ( RecordStoreException rse ) {
			}
		}
	}

}
