/**
 * Public static counters shared across the program; nothing here reads or resets them.
 */
public final class Counters {
    public static int count;
    public static int total;
}
