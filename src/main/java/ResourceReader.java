/*
 * Reads count big-endian ints from a DataInput into a new array; an IOException goes straight to
 * the caller.
 */
import java.io.DataInput;
import java.io.IOException;

public final class ResourceReader {

    public static int[] readIntArray(DataInput in, int count) throws IOException {
        int[] ar = new int[count];
        for (int i = 0; i < count; i++) {
            ar[i] = in.readInt();
        }
        return ar;
    }
}
