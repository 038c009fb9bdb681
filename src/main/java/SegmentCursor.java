/**
 * Moves a position along a path of consecutive segments, with state in cursor[0] and segment
 * lengths in cursor[1]. State holds the speed factor (0), loop flag (1), direction (3), position
 * (4), bounds of the current segment (5, 6), segment count (7), segment index (8), offset and
 * length reported by updateState (9, 10) and total length (11). restart places the position at one
 * end; advance moves it and crosses boundaries.
 */
public final class SegmentCursor {

	public static int[][] restart(int[][] cursor, int direction) {
		final int[] state = cursor[ 0 ];
		initSegment( cursor, direction );
		state[ 4 ] = state[ 5 ];
		state[ 3 ] = direction;
		updateState( cursor );
		return cursor;
	}

	public static void advance(int[][] cursor, int speed) {
		final int[] state = cursor[ 0 ];
		int direction = state[ 3 ];
		speed *= direction * state[ 0 ];
		if ( speed == 0 )
			return;

		state[ 4 ] += speed;
		// Example: lengths {10, 20}, forward from 8 by 5 reaches 13, past 10, so segment 1 spans
		// 10 to 30 and the offset is 3.
		while ( direction > 0 && state[ 4 ] >= state[ 6 ] || direction < 0 && state[ 4 ] <= state[ 6 ] ) {
			if ( state[ 8 ] == ( direction > 0 ? state[ 7 ] - 1 : 0 ) ) {
				// Looping wraps by the total length; otherwise the position is clamped at the end
				// and state[0] = 0 makes later calls return early.
				if ( state[ 1 ] == 1 ) {
					state[ 4 ] -= direction * state[ 11 ];
					initSegment( cursor, direction );
				} else {
					state[ 4 ] = direction > 0 ? state[ 11 ] : 0;
					state[ 0 ] = 0;
					break;
				}
			} else {
				state[ 8 ] += direction;
				state[ 5 ] = state[ 6 ];
				state[ 6 ] += direction * cursor[ 1 ][ state[ 8 ] ];
			}
		}

		updateState( cursor );
	}

	private static void initSegment(int[][] cursor, int direction) {
		final int[] state = cursor[ 0 ];

		// seek to the first segment if direction = +1
		if ( direction == 1 ) {
			state[ 8 ] = 0;
			state[ 5 ] = 0;
			state[ 6 ] = cursor[ 1 ][ 0 ];
			return;
		}

		// otherwise seek to the last segment
		state[ 8 ] = state[ 7 ] - 1;
		state[ 5 ] = state[ 11 ];
		state[ 6 ] = state[ 11 ] - cursor[ 1 ][ state[ 7 ] - 1 ];
	}

	// update the offset within the current segment and the segment length
	private static void updateState(int[][] cursor) {
		final int[] state = cursor[ 0 ];
		// Backwards, state[6] is the segment's lower end, so in both directions the offset is
		// measured from the lower end.
		state[ 9 ] = state[ 3 ] > 0 ? state[ 4 ] - state[ 5 ] : state[ 4 ] - state[ 6 ];
		state[ 10 ] = cursor[ 1 ][ state[ 8 ] ];
	}

}
