import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the plain-text sources in src/data (build time only; not
 * part of the game's jar).
 *
 * <pre>
 *   java DataBuilder data SRC_DIR OUT_DIR   build every resource file
 *   java DataBuilder jad JAR JAD            write the JAD for JAR (its MIDlet entries + Jar-URL/Size)
 * </pre>
 *
 * Resource ids are the game's full ids: bits 24-28 type, bit 29 "in a bundle", bits 16-23 the
 * bundle (0xff = base-language bundle, file /0), low 15 bits the key. A standalone resource is
 * the file "/" + hex(low); a bundle is the file "/" + hex(bundle) in ResourceCache.loadGroup's
 * format (ids listed one by one, ascending).
 *
 * Source syntax (any *.txt in SRC_DIR; '#' at a line start or after a blank starts a comment):
 * <pre>
 *   strings.txt:  LOW TEXT              string 0x21ff0000|LOW; \n = newline
 *   def NAME VALUE                      a named number for later lines
 *   list ID V...                        int list (u16 count, count x s32)
 *   png ID W H RRGGBB                   one-colour PNG (indexed, PLTE right after IHDR); '-' = clear
 *   palette ID RRGGBB                   palette block for a one-colour PNG: 3 bytes + CRC32("PLTE"+data)
 *   font METRICS SHEET PX RRGGBB        bitmap font: ASCII 0x21-0x7e drawn from the system's bold
 *                                       sans-serif, space as a blank
 *   midi ID PROGRAM KEY/TICKS...        MIDI file (96 ticks per beat); KEY 0 = rest
 *   bin ID ... end                      binary, big-endian: i8|i16|i32 V...   STMT; STMT
 *                                       rep N: STMT; STMT   mask E... (12 x s32; E = element or A..B)
 * </pre>
 * Numbers: decimal, 0x hex, a def NAME, or sums such as NAME+3 or 369-NAME.
 */
public class DataBuilder {

    /** Every resource: low id (the game's cache key) to full id and bytes. */
    static TreeMap<Integer, Integer> ids = new TreeMap<Integer, Integer>();
    static Map<Integer, byte[]> data = new HashMap<Integer, byte[]>();
    static Map<String, Integer> defs = new HashMap<String, Integer>();
    static String where = "";

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("jad")) {
            writeJad(new File(args[1]), new File(args[2]));
        } else if (args.length == 3 && args[0].equals("data")) {
            File[] files = new File(args[1]).listFiles();
            // Sorting fixes the parse order by file name, and with it which defs each file can
            // see.
            Arrays.sort(files);
            for (File f : files)
                if (f.getName().endsWith(".txt"))
                    parseFile(f);
            writeAll(new File(args[2]));
        } else {
            System.err.println("usage: DataBuilder data SRC OUT | DataBuilder jad JAR JAD");
            System.exit(2);
        }
    }

    static RuntimeException fail(String msg) {
        return new RuntimeException(where + ": " + msg);
    }

    static void parseFile(File f) throws IOException {
        List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        boolean strings = f.getName().equals("strings.txt");
        for (int i = 0; i < lines.size(); i++) {
            where = f.getName() + ":" + (i + 1);
            String line = lines.get(i);
            if (strings) {
                // In strings.txt only a '#' in the first column starts a comment, so the text may
                // contain '#'.
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                // Everything after the first space is the text, inner and trailing spaces
                // included.
                int sp = line.indexOf(' ');
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // writeUTF stores a u16 byte count then modified UTF-8, so one string holds at
                // most 65535 encoded bytes. A literal backslash-n becomes a newline.
                new DataOutputStream(bo).writeUTF(line.substring(sp + 1).replace("\\n", "\n"));
                // Sets bit 29 (in a bundle), bundle 0xff (base language, file /0) and type 1 in
                // bits 24-28.
                add(0x21ff0000 | num(line.substring(0, sp)), bo.toByteArray());
                continue;
            }
            String[] t = tokens(line);
            if (t.length == 0)
                continue;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            if (t[0].equals("def")) {
                defs.put(t[1], num(t[2]));
                continue;
            } else if (t[0].equals("list")) {
                // u16 count of the values after ID: "list 5 1 2" gives 00 02, then two s32.
                o.writeShort(t.length - 2);
                for (int k = 2; k < t.length; k++)
                    o.writeInt(num(t[k]));
            } else if (t[0].equals("png")) {
                png(o, num(t[2]), num(t[3]), t[4]);
            } else if (t[0].equals("palette")) {
                // Same 3 bytes and CRC as the PLTE chunk png writes, so it can overwrite a
                // one-colour PNG's palette: the data starts at byte 41 (8 signature + 25 IHDR + 8
                // length and type) and runs 7 bytes with the CRC.
                byte[] rgb = rgb(t[2]);
                o.write(rgb);
                o.writeInt(crc("PLTE", rgb));
            } else if (t[0].equals("font")) {
                // font adds its metrics and sheet resources itself, so the add below is skipped.
                font(t);
                continue;
            } else if (t[0].equals("midi")) {
                midi(o, t);
            } else if (t[0].equals("bin")) {
                int start = i;
                // The body ends at the first line that is just "end" after comment removal; i is
                // left on that line so the outer loop resumes after it.
                for (i++; i < lines.size() && !stripComment(lines.get(i)).trim().equals("end"); i++) {
                    where = f.getName() + ":" + (i + 1);
                    emit(stripComment(lines.get(i)), o);
                }
                // Running out of lines without "end" fails, naming the bin's own line.
                if (i >= lines.size())
                    throw fail("bin from line " + (start + 1) + " has no end");
            } else {
                throw fail("unknown directive " + t[0]);
            }
            add(num(t[1]), bo.toByteArray());
        }
    }

    /** A comment starts with a '#' at the line start or after a blank. */
    static String stripComment(String line) {
        for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1))))
                return line.substring(0, i);
        return line;
    }

    static String[] tokens(String line) {
        line = stripComment(line).trim();
        // Blank and comment-only lines give no tokens rather than one empty token.
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    static void add(int id, byte[] bytes) {
        // Only the low 15 bits key the cache; the full id is kept so writeAll can route the
        // resource.
        int low = id & 0x7fff;
        if (low == 0 || low == 0x7fff)
            throw fail("low id 0 and 0x7fff mean 'none'");
        // Low ids must be unique across all files and directives, strings included.
        if (ids.put(low, id) != null)
            throw fail("low id " + low + " (0x" + Integer.toHexString(low) + ") used twice");
        data.put(low, bytes);
    }

    /**
     * With def N 9, "369-N" is 360, "-5+2" is -3 and "0x10+1" is 17. An empty term, as in "3+",
     * fails; sums wrap silently on overflow.
     */
    static int num(String s) {
        // terms joined by + and -; a leading - negates the first term
        int sum = 0, i = 0, sign = 1;
        if (s.startsWith("-")) {
            sign = -1;
            i = 1;
        }
        while (true) {
            int j = i;
            while (j < s.length() && s.charAt(j) != '+' && s.charAt(j) != '-')
                j++;
            String p = s.substring(i, j);
            int v;
            // Parsed as long then cast, so 0xffffffff gives -1 instead of an overflow error.
            if (p.startsWith("0x"))
                v = (int) Long.parseLong(p.substring(2), 16);
            else if (!p.isEmpty() && Character.isDigit(p.charAt(0)))
                v = Integer.parseInt(p);
            else if (defs.containsKey(p))
                v = defs.get(p);
            else
                throw fail("not a number: " + s);
            sum += sign * v;
            if (j >= s.length())
                return sum;
            sign = s.charAt(j) == '-' ? -1 : 1;
            i = j + 1;
        }
    }

    /** One line of a bin body: statements separated by ';'. */
    static void emit(String line, DataOutputStream o) throws IOException {
        String[] t = tokens(line);
        if (t.length == 0)
            return;
        if (t[0].equals("rep")) {
            // Everything after the first ':' repeats N times, every ';' statement in it included.
            // The colon must touch N ("rep 3:"), since the last char of t[1] is dropped. N of 0 or
            // less emits nothing.
            String rest = line.substring(line.indexOf(':') + 1);
            for (int k = num(t[1].substring(0, t[1].length() - 1)); k > 0; k--)
                emit(rest, o);
            return;
        }
        if (line.indexOf(';') >= 0) {
            for (String stmt : line.split(";"))
                emit(stmt, o);
            return;
        }
        if (t[0].equals("mask")) {
            // 12 words cover elements 0..383: element 33 sets bit 1 of word 1. A..B is inclusive;
            // B below A sets nothing.
            int[] words = new int[12];
            for (int k = 1; k < t.length; k++) {
                int dots = t[k].indexOf("..");
                int a = num(dots > 0 ? t[k].substring(0, dots) : t[k]);
                for (int e = a, b = dots > 0 ? num(t[k].substring(dots + 2)) : a; e <= b; e++)
                    words[e / 32] |= 1 << (e % 32);
            }
            for (int w : words)
                o.writeInt(w);
            return;
        }
        for (int k = 1; k < t.length; k++) {
            int v = num(t[k]);
            // Each value must fit its type as signed: i8 takes -128..127, so "i8 200" fails. An
            // unknown type fails too.
            if (t[0].equals("i8") && v == (byte) v)
                o.writeByte(v);
            else if (t[0].equals("i16") && v == (short) v)
                o.writeShort(v);
            else if (t[0].equals("i32"))
                o.writeInt(v);
            else
                throw fail("'" + t[0] + " " + t[k] + "' is no i8, i16 or i32 value");
        }
    }

    // ------------------------------------------------------------------ images

    static byte[] rgb(String s) {
        int c = Integer.parseInt(s, 16);
        return new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c };
    }

    static int crc(String type, byte[] bytes) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(bytes);
        // The CRC covers type then data, as PNG requires; the cast keeps all 32 CRC bits for
        // writeInt.
        return (int) c.getValue();
    }

    static void chunk(DataOutputStream o, String type, byte[] bytes) throws IOException {
        o.writeInt(bytes.length);
        o.writeBytes(type);
        o.write(bytes);
        o.writeInt(crc(type, bytes));
    }

    /** A w x h PNG of one colour: 8-bit indexed, a one-entry palette right after IHDR. */
    static void png(DataOutputStream o, int w, int h, String colour) throws IOException {
        o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ih);
        ihd.writeInt(w);
        ihd.writeInt(h);
        ihd.write(new byte[] { 8, 3, 0, 0, 0 }); // depth 8, indexed, deflate, filter 0, no interlace
        chunk(o, "IHDR", ih.toByteArray());
        // "-" gives a black entry that the one-byte tRNS makes fully transparent (alpha 0).
        chunk(o, "PLTE", colour.equals("-") ? new byte[3] : rgb(colour));
        if (colour.equals("-"))
            chunk(o, "tRNS", new byte[1]);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z);
        dz.write(new byte[(w + 1) * h]); // each row: filter 0, then w pixels of index 0
        // A 4x2 image deflates (4+1)*2 = 10 zero bytes. close finishes the stream; z is incomplete
        // before it.
        dz.close();
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
    }

    // ------------------------------------------------------------------ fonts

    /** Glyph i (char 0x21 + i) is the cell (i % 16, i / 16) of the sheet: pen advance by line height. */
    static void font(String[] t) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, num(t[3]));
        // A 1x1 image only supplies metrics before the sheet size is known.
        BufferedImage sheet = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = sheet.createGraphics().getFontMetrics(font);
        // 94 glyphs; cells are as wide as the widest advance, so every glyph fits its cell.
        int cellW = fm.getMaxAdvance(), lineHeight = fm.getAscent() + fm.getDescent(), count = 0x7e - 0x21 + 1;
        // 16 columns and ceil(94/16) = 6 rows: cellW 10 and line height 14 give a 160x84 sheet.
        sheet = new BufferedImage(16 * cellW, (count + 15) / 16 * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(font);
        g.setColor(new Color(Integer.parseInt(t[4], 16)));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(new byte[5]);
        o.writeByte(lineHeight);
        o.writeShort(0); // spacing (BitmapFont adds it to each glyph advance), then an unused byte
        o.writeShort(count);
        o.writeShort(1); // one blank: space
        for (int i = 0; i < count; i++) {
            char c = (char) (0x21 + i);
            int x = i % 16 * cellW, y = i / 16 * lineHeight;
            // A baseline at y + ascent puts the glyph's top at the cell's top.
            g.drawString(String.valueOf(c), x, y + fm.getAscent());
            // Each glyph record is 12 bytes: char, x, y, width (at least 1), height, dx, dy,
            // advance, 0.
            o.writeChar(c);
            o.writeShort(x);
            o.writeShort(y);
            o.writeByte(Math.max(1, fm.charWidth(c)));
            o.writeByte(lineHeight);
            o.writeShort(0); // dx, dy
            o.writeByte(fm.charWidth(c)); // advance
            o.writeByte(0);
        }
        o.writeChar(' ');
        o.writeByte(0);
        o.writeByte(fm.charWidth(' '));
        g.dispose();
        // Metrics go under METRICS and the sheet PNG under SHEET; both low ids must be free.
        add(num(t[1]), bo.toByteArray());
        bo.reset();
        ImageIO.write(sheet, "png", bo);
        add(num(t[2]), bo.toByteArray());
    }

    // ------------------------------------------------------------------ sounds

    static void midi(DataOutputStream o, String[] t) throws IOException {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        tr.write(new byte[] { 0, (byte) 0xc0, (byte) num(t[2]) });
        int rest = 0;
        for (int k = 3; k < t.length; k++) {
            String[] kt = t[k].split("/");
            int key = num(kt[0]), ticks = num(kt[1]);
            // Rests add up into the delta before the next note, so "0/48 0/48" waits one beat.
            if (key == 0) {
                rest += ticks;
                continue;
            }
            varLen(tr, rest);
            // Note on at velocity 100, held TICKS, then note off at velocity 64: "60/96" is one
            // beat.
            tr.write(new byte[] { (byte) 0x90, (byte) key, 100 });
            varLen(tr, ticks);
            tr.write(new byte[] { (byte) 0x80, (byte) key, 64 });
            rest = 0;
        }
        varLen(tr, rest);
        tr.write(new byte[] { (byte) 0xff, 0x2f, 0 });
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(tr.size());
        tr.writeTo(o);
    }

    static void varLen(ByteArrayOutputStream o, int v) {
        // MIDI variable-length number: 7 bits per byte, high bit on all but the last, at most 4
        // bytes (v below 2^28). 200 gives 81 48.
        for (int shift = 21; shift > 0; shift -= 7)
            if (v >> shift != 0)
                o.write(0x80 | (v >> shift) & 0x7f);
        o.write(v & 0x7f);
    }

    // ------------------------------------------------------------------ output

    static void writeAll(File out) throws IOException {
        out.mkdirs();
        TreeMap<String, List<Integer>> bundles = new TreeMap<String, List<Integer>>();
        // TreeMap keys iterate ascending, which keeps each bundle's ids ascending as loadGroup
        // expects.
        for (int low : ids.keySet()) {
            int id = ids.get(low);
            if ((id & 0x20000000) == 0) {
                Files.write(new File(out, Integer.toHexString(low)).toPath(), data.get(low));
            } else {
                int bundle = (id >> 16) & 0xff;
                String name = Integer.toHexString(bundle == 0xff ? 0 : bundle);
                if (!bundles.containsKey(name))
                    bundles.put(name, new ArrayList<Integer>());
                bundles.get(name).add(low); // low ids come in ascending order
            }
        }
        for (Map.Entry<String, List<Integer>> e : bundles.entrySet()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            // Layout: u16 0, u16 count, per id a u16 low and an s32 offset into the data, an s32
            // total, then the data. Sizes 5 and 3 give offsets 0 and 5, total 8.
            o.writeShort(0); // ids listed one by one
            o.writeShort(e.getValue().size());
            int offset = 0;
            for (int low : e.getValue()) {
                o.writeShort(low);
                o.writeInt(offset);
                offset += data.get(low).length;
            }
            o.writeInt(offset);
            for (int low : e.getValue())
                o.write(data.get(low));
            Files.write(new File(out, e.getKey()).toPath(), bo.toByteArray());
        }
    }

    // ------------------------------------------------------------------ JAD

    static void writeJad(File jar, File jad) throws IOException {
        JarFile jf = new JarFile(jar);
        Attributes a = jf.getManifest().getMainAttributes();
        jf.close();
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Object, Object> e : a.entrySet()) {
            String key = e.getKey().toString();
            // Only MIDlet-, MicroEdition- and ms- attributes reach the JAD.
            if (key.startsWith("MIDlet-") || key.startsWith("MicroEdition-") || key.startsWith("ms-"))
                b.append(key + ": " + e.getValue() + "\n");
        }
        // The URL is the bare file name, so the JAD must sit next to the JAR; the size is read
        // now, so the JAR must be final first.
        b.append("MIDlet-Jar-URL: " + jar.getName() + "\n");
        b.append("MIDlet-Jar-Size: " + jar.length() + "\n");
        Files.write(jad.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
    }
}
