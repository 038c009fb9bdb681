/*
 * Loads resources by int id, either from a class-path file named by the id's low 15 bits in hex or
 * from a bundle file holding many entries, and caches them in parallel key and value arrays kept
 * sorted by those 15 bits. Bit 0x20000000 marks a bundle member, bits 16 to 23 pick the bundle,
 * and bits 0x1f000000 give a type that decides whether an entry is text, bytes or a list of
 * further ids. Ids are queued with registerPending, loaded as a batch by processPending and freed
 * by releasePending. A batch reports weighted progress through three slots, and every read pauses
 * while setBusy(true) is in force.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ResourceCache {

	private static int baseIndex;

	public static void setBaseIndex( int index ) {
		baseIndex = index;
	}

	/**
	 * Cache keys are the low 15 bits only, so two ids sharing them share one entry.
	 */
	private static int[] keys = new int[ 8 ];
	private static Object[] values = new Object[ 8 ];
	private static int count = 0;

	private static int[] quota = new int[ 3 ];
	private static int[] used = new int[ 3 ];
	/**
	 * Slot weights: 0 counts list expansion, 1 sorting and filtering, 2 loading; they sum to 100.
	 */
	private static int[] weights = new int[] { 20, 10, 70 };
	private static int[] totals = new int[ 2 ];

	private static void resetSlot(int slot, int total) {
		quota[ slot ] = total;
		used[ slot ] = 0;
	}

	private static void addProgress(int slot, int delta) {
		used[ slot ] += delta;

		// Each slot adds its weight scaled by used/quota. Example: slot 0 done (20), slot 1 at 1
		// of 2 (5), slot 2 at 0 gives score 25 of total 100.
		int score = 0;
		int total = 0;
		for ( int i = 0; i < 3; i++ ) {
			if ( quota[ i ] > 0 )
				score += used[ i ] * weights[ i ] / quota[ i ];
			total += weights[ i ];
		}

		totals[ 0 ] = score;
		totals[ 1 ] = total;
		// The same totals array is sent with every event.
		Game.dispatchEvent( -2000000003, -1, totals );
	}

	private static void completeSlot(int slot) {
		addProgress( slot, quota[ slot ] - used[ slot ] );
	}

	public static void clearCache() {
		keys = new int[ 8 ];
		values = new Object[ 8 ];
		count = 0;
	}

	private static Object getCached(int id) {
		int index = RandomUtils.binarySearchMasked( keys, id, Short.MAX_VALUE, count );
		return index < 0 ? null : values[ index ];
	}

	private static void putCached(int id, Object obj) {
		int index = RandomUtils.binarySearchMasked( keys, id, Short.MAX_VALUE, count );
		if ( index < 0 ) {
			values[ count ] = obj;
			keys[ count ] = (short) ( id & 0x7fff );
			// Arguments are evaluated left to right, so the sort covers only the old count index,
			// inserting the new entry into order.
			sortByKey( keys, values, Short.MAX_VALUE, count, ++count );
			resizeCache();
		} else {
			values[ index ] = obj;
		}
	}

	private static void resizeCache() {
		int length = values.length;
		final int halfLength = length >> 1;
		// Doubles when full and halves when under half used, never below 8. Example: length 8 with
		// count 8 becomes 16; length 16 with count 7 becomes 8.
		if ( count >= length ) {
			length <<= 1;
		} else if ( count < halfLength ) {
			length = halfLength;
		}

		if ( length == values.length || length < 8 )
			return;

		int[] newKeys = new int[ length ];
		System.arraycopy( keys, 0, newKeys, 0, count );
		keys = newKeys;

		Object[] newValues = new Object[ length ];
		System.arraycopy( values, 0, newValues, 0, count );
		values = newValues;
	}

	private static void sortByKey(int[] keys, Object[] values, int mask, int left, int right) {
		for ( int i = left, j, k; i < right; i++ ) {
			k = keys[ i ];
			final Object m = values[ i ];
			j = i;
			// Insertion sort by masked key over [left, right), shifting larger keys one place
			// right.
			for ( final int id = k & mask; j > 0 && ( keys[ j - 1 ] & mask ) > id; j-- ) {
				keys[ j ] = keys[ j - 1 ];
				values[ j ] = values[ j - 1 ];
			}
			keys[ j ] = k;
			values[ j ] = m;
		}
	}

	static public final int getResourceType( int id ) {
		return id & 0x1f000000;
	}

	static public final int getResourceIndex(int id) {
		return id & 0x7fff;
	}

	static public final byte[] getResource(int id) {
		new StringBuffer().append( "getResource: " ).append( String.valueOf( id ) ).toString();
		return loadBytes( id, true );
	}

	static private byte[] loadBytes( int id, boolean cache ) {
		// Ids 0 and 0x7fff mean no resource.
		if ( id == 0x7fff || id == 0 )
			return null;

		byte[] bytes = cache ? (byte[]) getCached( id ) : null;
		if ( bytes == null ) {
			// Bundle ids are loaded through their bundle and cached; other ids are read from their
			// own file in 512-byte chunks, and the caller caches those.
			if ( ( bytes = preloadBytes( id ) ) == null ) {
				waitWhileBusy();
				int n;
				byte[] buffer = new byte[ 512 ];
				InputStream stream = openResourceStream( id );
				ByteArrayOutputStream out = new ByteArrayOutputStream( 256 );
				try {
					while ( ( n = stream.read( buffer ) ) > 0 )
						out.write( buffer, 0, n );

					stream.close();
					out.close();
					bytes = out.toByteArray();
				} catch ( IOException ioe ) {
					throw new RuntimeException();
				}
			}
		}

		return bytes;
	}

	static public final InputStream openStream(int id) {
		new StringBuffer().append( "streamResource: " ).append( String.valueOf( id ) ).toString();
		if ( id == Short.MAX_VALUE || id == 0 )
			return null;

		byte[] bytes;
		Object cached;
		if ( ( cached = getCached( id ) ) != null )
			bytes = (byte[]) cached;
		else
			bytes = preloadBytes( id );

		InputStream stream;
		if ( bytes == null )
			stream = openResourceStream( id );
		else
			stream = new ByteArrayInputStream( bytes );

		return stream;
	}

	static private InputStream openResourceStream(int id) {
		waitWhileBusy();
		// Example: id 0x0100002a opens "/2a"; a bundle number 3 opens "/3".
		return "/".getClass().getResourceAsStream( "/" + Integer.toHexString( id & Short.MAX_VALUE ) );
	}

	static private byte[] preloadBytes(int id) {
		byte[] bytes = null;
		if ( ( id & 0x20000000 ) != 0 ) {
			// Loads a one-entry group, which caches the entry, then reads it back from the cache.
			loadGroup( new int[] { id }, 0 );
			bytes = (byte[]) getCached( id );
		}

		return bytes;
	}

	static public final int[] getIntArray( int id ) {
		if ( id == Short.MAX_VALUE || id == 0 )
			return null;

		Object cached;
		if ( ( cached = getCached( id ) ) != null )
			return expandGroups( (int[]) cached, 0, ( (int[]) cached ).length );

		DataInputStream stream;
		int length;
		int[] array;
		try {
			stream = new DataInputStream( openStream( id ) );
			length = stream.readUnsignedShort();
			array = ResourceReader.readIntArray( stream, length );
			stream.close();
		} catch ( IOException ioe ) {
			throw new RuntimeException();
		}

		putCached( id, array );
		return expandGroups( array, 0, length );
	}

	private static int depth = 0;

	private static int[] expandGroups(int[] ids, int start, int end) {
		final int entered = depth++;
		int i = 0, id;
		int[] array;
		int[] result = new int[ end ];
		Vector subArrays = new Vector( end );
		int subQuota = end;
		int j = start;
		for ( ; j < end; i++, j++ ) {
			id = ids[ j ];
			switch ( id & 0x1f000000 ) {
			// A list id is replaced by its own expanded members and then falls through to be
			// zeroed; ids of the next type are zeroed and so dropped from the result.
			case 83886080:
				array = getIntArray( id );
				subArrays.addElement( array );
				subQuota += array.length - 1;

			case 100663296:
				id = 0;
			}

			result[ i ] = id;
			// Only the outermost call counts progress, one unit per entry.
			if ( entered == 0 )
				addProgress( 0, 1 );
		}

		subArrays.addElement( result );
		// Members of sub-lists come first, then the direct ids, zeros skipped. Example: {A, L}
		// with L expanding to {B, C} gives size 2 + 1 = 3 and result {B, C, A}.
		result = new int[ subQuota ];
		i = 0;
		for ( int k = 0; k < subArrays.size(); k++ ) {
			array = (int[]) subArrays.elementAt( k );
			for ( j = 0; j < array.length; j++ ) {
				if ( array[ j ] != 0 )
					result[ i++ ] = array[ j ];
			}
		}

		depth--;
		return result;
	}

	private static void waitWhileBusy() {
		// busy is volatile, so a change made by setBusy on another thread ends this polling loop.
		while ( busy ) {
			try {
				Thread.sleep( 500 );
			} catch ( InterruptedException e ) {
			}
		}
	}

	static public final Object getResourceValue( int id ) {
		switch ( id & 0x1f000000 ) {
		case 33554432:
		case 100663296:
			return Images.loadSprite( id );
		case 16777216:
			return ResourceCache.getString( id );
		}

		return ResourceCache.getResource( id );
	}

	static public final String getString( int id ) {
		// With logging on, a bundle id whose bundle bits are all 255 returns its number as text
		// instead of loading.
		if ( logEnabled && ( id & 0x20000000 ) != 0 && ( id & 0xff0000 ) == 0xff0000 )
			return String.valueOf( id );

		if ( id == Short.MAX_VALUE || id == 0 )
			return null;

		Object cached;
		if ( ( cached = getCached( id ) ) == null ) {
			prepareResources( new int[] { id } );
			cached = getCached( id );
		}
		
		return (String) cached;
	}

	public static boolean logEnabled = false;

	private static int pendingCount = 0;
	private static volatile boolean busy = false;
	private static int[] pending;
	private static int[] loaded;
	static public final void registerPending( int id ) {
		if ( id == Short.MAX_VALUE || id == 0 )
			return;

		if ( pending == null ) {
			// pending is never reset to null, so this runs once, when pendingCount is 0, giving 8
			// slots.
			int length = Math.max( 8, pendingCount >> 1 );
			pendingCount = 0;
			pending = new int[ length ];
		}

		pending[ pendingCount++ ] = id;
		final int capacity = pending.length;
		// Grows as soon as the array fills, so the next id always has room; duplicates are kept
		// and removed later.
		if ( pendingCount >= capacity ) {
			int[] newPending = new int[ capacity << 1 ];
			System.arraycopy( pending, 0, newPending, 0, capacity );
			pending = newPending;
		}
	}

	public static void processPending() {
		for ( int i = 0; i < quota.length; i++ )
			quota[ i ] = used[ i ] = 0;

		addProgress( 0, 0 );
		if ( pending == null )
			return;

		resetSlot( 0, pendingCount );
		int[] array = expandGroups( pending, 0, pendingCount );
		completeSlot( 0 );
		pendingCount = 0;
		// Keeps the ids this batch actually loaded for releasePending.
		loaded = prepareResources( array );
	}

	static private int[] prepareResources(int[] array) {
		if ( array.length <= 0 )
			return array;

		int id;
		resetSlot( 1, 2 );
		RandomUtils.quickSort( array, 0, array.length - 1, 0xff7fff );
		int i, j = 0, k = 1, l = array.length;
		// Sorting puts equal ids side by side, so keeping each entry that differs from the last
		// kept one removes duplicates in place; j ends at the last kept index.
		for ( ; k < l; k++ ) {
			if ( array[ k ] != array[ j ] )
				array[ ++j ] = array[ k ];
		}

		int[] unique = new int[ ++j ];
		System.arraycopy( array, 0, unique, 0, j );
		array = unique;

		addProgress( 1, 1 );
		for ( i = j, k = 0; k < j; k++ ) {
			if ( getCached( array[ k ] ) != null ) {
				array[ k ] = 0;
				i--;
			}
		}

		// keep only the ids that are not cached yet
		int[] missing = i == j ? array : ( i == 0 ? null : new int[ i ] );
		if ( missing != null && missing != array ) {
			for ( i = -1, k = 0; k < j; k++ ) {
				if ( array[ k ] != 0 )
					missing[ ++i ] = array[ k ];
			}
		}
		array = missing;

		completeSlot( 1 );

		if ( array != null ) {
			resetSlot( 2, array.length );
			for ( i = 0; i < array.length; ) {
				if ( ( ( id = array[ i ] ) & 0x20000000 ) != 0 ) {
					// loadGroup consumes a run of ids from one bundle and returns the index after
					// the last one loaded.
					i = loadGroup( array, i );
				} else {
					putCached( id, loadBytes( id, false ) );
					i++;
					addProgress( 2, 1 );
				}
			}

			completeSlot( 2 );
		}
		return array;
	}

	private static int loadGroup( int[] array, int index ) {
		final int i = index, l = array.length;
		int bundleIndex = ( array[ index ] >> 16 ) & 0xff;
		if ( bundleIndex == 255 )
			bundleIndex = baseIndex;

		DataInputStream stream = new DataInputStream( openResourceStream( bundleIndex ) );
		try {
			int sorted;
			int[] ids;
			int[] skips;
			Object obj;
			byte[] bytes;
			int size;
			int first = 0;
			// high bit set: the ids are consecutive, starting at a stored first id
			if ( ( ( sorted = stream.readUnsignedShort() ) & 0x8000 ) != 0 ) {
				sorted = 1;
			} else {
				sorted = 0;
			}

			skips = new int[ ( ids = new int[ stream.readUnsignedShort() ] ).length + 1 ];
			if ( sorted != 0 )
				first = stream.readUnsignedShort();
			for ( int j = 0; j < ids.length; j++ ) {
				ids[ j ] = sorted != 0 ? first + j : stream.readUnsignedShort();
				skips[ j ] = stream.readInt();
			}
			// The extra offset lets every entry's size be the next offset minus its own.
			skips[ ids.length ] = stream.readInt();

			// Walks bundle entries and wanted ids together, assuming entry data starts right after
			// the table and follows in table order. Example: entries {4, 5, 9} at offsets {0, 10,
			// 30, 36} and wanted {5, 9}: entry 4 adds 10 to skip, 5 reads those 10 bytes then its
			// 20, 9 reads 6.
			for ( int skip = 0, j = 0; j < ids.length && index < l; ) {
				waitWhileBusy();
				size = skips[ j + 1 ] - skips[ j ];
				if ( ids[ j ] != ( array[ index ] & Short.MAX_VALUE ) ) {
					skip += size;
					j++;
					continue;
				}

				if ( skip > 0 ) {
					stream.readFully( new byte[ skip ] );
					skip = 0;
				} else {
					skip = 0;
				}

				if ( ( array[ index ] & 0x1f000000 ) == 16777216 ) {
					obj = stream.readUTF();
				} else {
					bytes = new byte[ size ];
					stream.readFully( bytes );
					obj = bytes;
				}
				putCached( array[ index ], obj );
				index++;
				j++;
				// Single-id loads from preloadBytes report no progress.
				if ( l > 1 )
					addProgress( 2, 1 );
			}

			stream.close();
		} catch ( IOException ioe ) {
			throw new RuntimeException();
		}

		if ( index == i ) {
			// Loading nothing would stall the loop in prepareResources, so it fails here instead.
			throw new RuntimeException();
		}

		return index;
	}

	static public final void releasePending() {
		if ( loaded == null )
			return;
		int id;
		for ( int i = loaded.length - 1; i >= 0; i-- ) {
			// Ids with bit 0x40000000 set stay cached.
			if ( ( ( id = loaded[ i ] ) & 0x40000000 ) == 0 )
				release( id );
		}
		loaded = null;
	}

	static public final void release( int id ) {
		if ( ( id & 0x1f000000 ) == 83886080 )
			getIntArray( id );

		int i;
		if ( ( i = RandomUtils.binarySearchMasked( keys, id, Short.MAX_VALUE, count ) ) < 0 )
			return;

		final Object obj = values[ i ];
		int[] ids;
		values[ i ] = null;
		// The sentinel masks to 0x7fff, the largest masked key, so the sort moves it to the last
		// place, which count-- then drops.
		keys[ i ] = Integer.MAX_VALUE;
		sortByKey( keys, values, Short.MAX_VALUE, i, count );
		count--;
		resizeCache();

		switch ( id & 0x1f000000 ) {
		case 83886080:
			ids = (int[]) obj;
			for ( i = 0; i < ids.length; i++ )
				release( ids[ i ] );
		}
	}

	static public final void setBusy( boolean flag ) {
		busy = flag;
	}

}
