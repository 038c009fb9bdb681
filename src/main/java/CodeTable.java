/**
 * Static shared state with no behaviour: an int array and an index.
 */
public final class CodeTable {
	public static int[] codes;
	public static int index;
}
