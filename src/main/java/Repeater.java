public final class Repeater {
	/**
	 * Sized for a single timer; only id 0 is valid.
	 */
	private static int[] durations = new int[1];
	private static int[] elapsed = new int[1];
	private static boolean[] active = new boolean[1];

	public static void start(int id, int ms) {
		durations[id] = ms;
		elapsed[id] = 0;
		active[id] = true;
	}

	public static boolean isActive(int id) {
		return active[id];
	}

	/** Adds dt; true once the duration is reached, and the timer is then inactive. */
	public static boolean isRepeat(int id, int dt) {
		// Active is not checked, and elapsed is not reset, so every call after the duration is
		// reached also returns true.
		elapsed[id] += dt;
		if (elapsed[id] >= durations[id]) {
			active[id] = false;
			return true;
		}
		return false;
	}
}
