/*
 * Static helpers: a time-seeded random source, a masked binary search and an in-place quicksort
 * that compare only the bits a mask keeps, a trimmed app-property lookup, and an
 * interrupt-ignoring sleep. Search expects values sorted under the same mask, as quickSort leaves
 * them.
 */
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class RandomUtils {
	private static Random random = new Random(System.currentTimeMillis());


	public static int nextRandomInt(int bound) {
		return Math.abs(random.nextInt()) % bound;
	}

	public final static int binarySearchMasked (int[] values , int key , int mask , int count) {
		int left = 0;
		// Any negative mask widens to -1, so whole values are compared.
		if (mask < 0)
			mask = -1;
		// count is the inclusive upper index of the search range
		if (count < 0)
			count = values.length - 1;
		// With mask 0xFF, key 0x1203 matches any entry whose low byte is 3.
		key &= mask;
		while (left <= count) {
			// Addition binds tighter than the shift, so this is (left + count) / 2.
			int mid = left + count >> 1;
			int value = values[mid] & mask;
			if (value == key)
				return mid;
			if (key < value)
				count = mid - 1;
			else if (key > value)
				left = mid + 1;
		}
		return -1;
	}


	public static String getTrimmedProperty(MIDlet midlet , String key) {
		String value = midlet.getAppProperty(key);
		if (value != null)
			value = value.trim();
		return value;
	}


	public final static void sleep (long interval) {
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) {
		}
	}


	public final static void quickSort (int[] values , int left , int right , int mask) {
		int i = left;
		int j = right;
		if (right - left >= 1) {
			int pivot = values[left] & mask;
			while (j > i) {
				while ((values[i] & mask) <= pivot && i <= right && j > i)
					i++;
				while ((values[j] & mask) > pivot && j >= left && j >= i)
					j--;
				if (j > i) {
					int swap = values[i];
					values[i] = values[j];
					values[j] = swap;
				}
			}
			// The pivot moves into its final slot j; each side then sorts recursively.
			int swap = values[left];
			values[left] = values[j];
			values[j] = swap;
			quickSort(values , left , j - 1 , mask);
			quickSort(values , j + 1 , right , mask);
		}
	}
}
