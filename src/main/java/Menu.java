/*
 * Keeps progress in static arrays: 50 values, each with a flag, plus 15 maxima and a count. init
 * must run before load, reset or record use the arrays. load reads back exactly the order save
 * writes: count, then 50 value-flag pairs, then 15 maxima.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Menu {
    public static int count;
    public static int values[];
    public static boolean flags[];
    public static int maxima[];
    public static int rank;

    public static void init() {
        Menu.values = new int[50];
        Menu.flags = new boolean[50];
        Menu.maxima = new int[15];
    }

    public static void load(DataInputStream dis) throws IOException {
        Menu.count = dis.readInt();
        for (int i = 0; i < 50; i++) {
            Menu.values[i] = dis.readInt();
            Menu.flags[i] = dis.readBoolean();
        }
        for (int j = 0; j < 15; j++) {
            Menu.maxima[j] = dis.readInt();
        }
    }

    public static void save(DataOutputStream output) throws IOException {
        output.writeInt(Menu.count);
        for (int i = 0; i < 50; i++) {
            output.writeInt(Menu.values[i]);
            output.writeBoolean(Menu.flags[i]);
        }
        for (int i = 0; i < 15; i++)
            output.writeInt(Menu.maxima[i]);
    }

    public static void reset() {
        count = 0;
        for (int i = 0; i < 50; i++) {
            values[i] = 0;
            flags[i] = false;
        }
        for (int i = 0; i < 15; i++)
            maxima[i] = 0;
    }

    /* ---------- high score ---------- */
    public static void record(int type, int index, int score) {
        // Type 1 keeps the best score in maxima. Any other type keeps the best score in values,
        // raises count to at least index + 1 but no more than 49, copies count into rank, and
        // flags the entry once it reaches BattleScreen.maxValue.
        if (type == 1) {
            maxima[index] = Math.max(score, maxima[index]);
        } else {
            count = Math.max(index + 1, count);
            count = Math.min(count, 49);
            rank = count;
            values[index] = Math.max(score, values[index]);
            flags[index] = values[index] >= BattleScreen.maxValue;
        }
    }

    /**
     * Index 0 is the sum of all values. Indexes 1 to 3 each take the largest of every third maxima
     * entry; for example, index 1 reads maxima 0, 3, 6, 9 and 12.
     */
    public static int[] totals() {
        int[] result = new int[4];
        for (int i = 0; i < 50; i++)
            result[0] += values[i];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 5; j++) {
                result[i + 1] = Math.max(maxima[j * 3 + i], result[i + 1]);
            }
        return result;
    }
}
