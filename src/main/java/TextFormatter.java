/*
 * Small string helpers: placeholder substitution, building ints from char pairs, copying a Vector
 * into a String array, and a boolean parse that accepts null.
 */
import java.util.Vector;

public final class TextFormatter {

    /* ---------- string formatting ---------- */
    public static String formatText(String text, String args[]) {
        // Fills %0s, %1s and so on from args in order, then turns any remaining %s into the letter
        // s. For example, "%0s won %1s" with {"X", "3"} gives "X won 3".
        for (int i = 0; i < args.length; i++) {
            text = replaceAll(text, "%" + i + "s", args[i]);
        }
        text = replaceAll(text, "%s", "s");
        return text;
    }

    /**
     * Rescans from the start after each substitution, so r must not contain h, or the loop never
     * ends.
     */
    public static String replaceAll(String s, String h, String r) {
        int i;
        while ((i = s.indexOf(h)) != -1) {
            s = s.substring(0, i) + r + s.substring(i + h.length());
        }
        return s;
    }

    /**
     * The char at 2 * i gives the high 16 bits and the next char gives the low 16 bits.
     */
    public static int readIntAt(String a, int i) {
        return (a.charAt(i * 2) << 16) | a.charAt(i * 2 + 1);
    }

    public static String[] toArray(Vector v) {
        String[] ar = new String[v.size()];
        v.copyInto(ar);
        return ar;
    }

    public static boolean parseBoolean(String s) {
        if (s != null && s.toLowerCase().equals("true")) {
            return true;
        }
        return false;
    }
}
