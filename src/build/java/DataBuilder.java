import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
 * Builds the game's data files from the plain-text sources in src/data (build time only; not
 * part of the game's jar).
 *
 * <pre>
 *   java DataBuilder data SRC_DIR OUT_DIR   build every resource file, then read them back and check them
 *   java DataBuilder jad JAR JAD            write the JAD for JAR (its MIDlet entries + Jar-URL/Size)
 * </pre>
 *
 * Resource ids are the game's full ids: bits 24-28 type (01 string, 02 image, 03 binary,
 * 04 palette block, 05 int list, 0b MIDI), bit 29 "in a bundle", bits 16-23 the bundle (0xff =
 * base-language bundle, file /0), low 15 bits the key. A standalone resource is the file
 * "/" + hex(low); a bundle is the file "/" + hex(bundle) in ResourceCache.loadGroup's format.
 *
 * Source syntax (any *.txt in SRC_DIR; '#' at a line start or after a blank starts a comment):
 * <pre>
 *   strings.txt:  LOW TEXT                  string 0x21ff0000|LOW; \n = newline, \\ = backslash
 *   def NAME VALUE                          a named number for later lines
 *   list ID V...                            int list (u16 count, count x s32)
 *   png ID W H FILL [key=value...]          indexed PNG; FILL and ink are RRGGBB or '-' (transparent)
 *          ink=RRGGBB  shape=rect|frame|oval|disc|tri|up|left|right|none  text=STRING ('_' = space)  size=PX
 *   palette ID BASE OLD=NEW...              palette block for BASE: its palette with colours OLD
 *                                           replaced; 3n bytes + CRC32("PLTE"+data)
 *   font METRICS SHEET PX RRGGBB [bold]     bitmap font (metrics + glyph sheet) for ASCII 0x20-0x7e
 *   midi ID PROGRAM KEY/TICKS...            MIDI file (96 ticks per beat); KEY 0 = rest
 *   bin ID ... end                          binary, big-endian typed numbers:
 *          i8|u8|i16|u16|i32 V...   STMT; STMT   rep N ... endrep   rep N: STMT; STMT
 *          mask E...   (12 x s32; E = element or A..B range; sets bit e%32 of word e/32)
 * </pre>
 * Numbers: decimal, 0x hex, a def NAME, or sums such as NAME+3 or 369-NAME.
 */
public class DataBuilder {

    static final int T_STRING = 0x01000000, T_IMAGE = 0x02000000, T_BIN = 0x03000000,
            T_PALETTE = 0x04000000, T_LIST = 0x05000000, T_MIDI = 0x0b000000;

    /** Every resource, keyed by low id (the game's cache key). */
    static TreeMap<Integer, Res> resources = new TreeMap<Integer, Res>();
    static Map<String, Integer> defs = new HashMap<String, Integer>();
    static String where = "";

    static final class Res {
        int id;
        byte[] data;
        String text; // strings only
        int[] palette; // PNGs made here: RGB of each palette entry
        int transparentIndex = -1;
        String source;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && args[0].equals("jad")) {
            writeJad(new File(args[1]), new File(args[2]));
        } else if (args.length == 3 && args[0].equals("data")) {
            File src = new File(args[1]), out = new File(args[2]);
            File[] files = src.listFiles();
            Arrays.sort(files);
            for (File f : files)
                if (f.getName().endsWith(".txt"))
                    parseFile(f);
            out.mkdirs();
            int n = writeAll(out);
            Checker.check(out);
            System.out.println("DataBuilder: " + resources.size() + " resources in " + n + " files, checked");
        } else {
            System.err.println("usage: DataBuilder data SRC OUT | DataBuilder jad JAR JAD");
            System.exit(2);
        }
    }

    static RuntimeException fail(String msg) {
        return new RuntimeException(where + ": " + msg);
    }

    // ------------------------------------------------------------------ parsing

    static void parseFile(File f) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        for (String s; (s = r.readLine()) != null;)
            lines.add(s);
        r.close();
        boolean strings = f.getName().equals("strings.txt");
        for (int i = 0; i < lines.size(); i++) {
            where = f.getName() + ":" + (i + 1);
            String line = lines.get(i);
            if (strings) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                int sp = line.indexOf(' ');
                if (sp < 0)
                    throw fail("string line needs 'LOW TEXT'");
                int low = num(line.substring(0, sp));
                String text = unescape(line.substring(sp + 1));
                Res res = add(T_STRING | 0x20000000 | 0xff0000 | low, utf(text));
                res.text = text;
                continue;
            }
            String[] t = tokens(line);
            if (t.length == 0)
                continue;
            String d = t[0];
            if (d.equals("def")) {
                defs.put(t[1], num(t[2]));
            } else if (d.equals("list")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bo);
                o.writeShort(t.length - 2);
                for (int k = 2; k < t.length; k++)
                    o.writeInt(num(t[k]));
                add(num(t[1]), bo.toByteArray());
            } else if (d.equals("png")) {
                png(t);
            } else if (d.equals("palette")) {
                palette(t);
            } else if (d.equals("font")) {
                font(t);
            } else if (d.equals("midi")) {
                midi(t);
            } else if (d.equals("bin")) {
                int id = num(t[1]);
                List<String> body = new ArrayList<String>();
                int start = i + 1;
                for (i++; i < lines.size() && !tokensOrEmpty(lines.get(i)).equals("end"); i++)
                    body.add(lines.get(i));
                if (i >= lines.size())
                    throw fail("bin without end");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bo);
                emit(body, 0, body.size(), o, f.getName(), start);
                add(id, bo.toByteArray());
            } else {
                throw fail("unknown directive " + d);
            }
        }
    }

    static String tokensOrEmpty(String line) {
        String[] t = tokens(line);
        return t.length == 0 ? "" : t[0];
    }

    /** A comment starts with a '#' at the line start or after a blank (so text=# is a value). */
    static String stripComment(String line) {
        for (int i = 0; i < line.length(); i++)
            if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1))))
                return line.substring(0, i);
        return line;
    }

    static String[] tokens(String line) {
        line = stripComment(line).trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    static Res add(int id, byte[] data) {
        int low = id & 0x7fff;
        if (low == 0 || low == 0x7fff)
            throw fail("low id 0 and 0x7fff mean 'none'");
        if (resources.containsKey(low))
            throw fail("low id " + low + " (0x" + Integer.toHexString(low) + ") used twice");
        Res r = new Res();
        r.id = id;
        r.data = data;
        r.source = where;
        resources.put(low, r);
        return r;
    }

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

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        new DataOutputStream(bo).writeUTF(s);
        return bo.toByteArray();
    }

    /** Emits typed numbers for body lines [from, to). */
    static void emit(List<String> body, int from, int to, DataOutputStream o, String file, int firstLine)
            throws IOException {
        for (int i = from; i < to; i++) {
            where = file + ":" + (firstLine + i + 1);
            String[] t = tokens(body.get(i));
            if (t.length == 0)
                continue;
            String plain = stripComment(body.get(i));
            if (!t[0].equals("rep") && plain.indexOf(';') >= 0) {
                // several statements on one line
                List<String> stmts = Arrays.asList(plain.split(";"));
                emit(stmts, 0, stmts.size(), o, file, firstLine + i);
                continue;
            }
            if (t[0].equals("rep")) {
                String n = t[1];
                if (n.endsWith(":")) {
                    // one-line form: rep N: STMT; STMT
                    String line = stripComment(body.get(i));
                    String rest = line.substring(line.indexOf(':') + 1);
                    List<String> stmts = Arrays.asList(rest.split(";"));
                    int count = num(n.substring(0, n.length() - 1));
                    for (int k = 0; k < count; k++)
                        emit(stmts, 0, stmts.size(), o, file, firstLine + i);
                    continue;
                }
                int depth = 1, j = i + 1;
                for (; j < to; j++) {
                    String[] u = tokens(body.get(j));
                    if (u.length > 0 && u[0].equals("rep") && !u[1].endsWith(":"))
                        depth++;
                    if (u.length > 0 && u[0].equals("endrep") && --depth == 0)
                        break;
                }
                if (j >= to)
                    throw fail("rep without endrep");
                int count = num(n);
                for (int k = 0; k < count; k++)
                    emit(body, i + 1, j, o, file, firstLine);
                i = j;
                continue;
            }
            String ty = t[0];
            if (ty.equals("mask")) {
                int[] words = new int[12];
                for (int k = 1; k < t.length; k++) {
                    int a, b;
                    int dots = t[k].indexOf("..");
                    if (dots > 0) {
                        a = num(t[k].substring(0, dots));
                        b = num(t[k].substring(dots + 2));
                    } else {
                        a = b = num(t[k]);
                    }
                    for (int e = a; e <= b; e++) {
                        if (e < 0 || e >= 369)
                            throw fail("mask element out of 0..368: " + e);
                        words[e / 32] |= 1 << (e % 32);
                    }
                }
                for (int w : words)
                    o.writeInt(w);
                continue;
            }
            for (int k = 1; k < t.length; k++) {
                int v = num(t[k]);
                if (ty.equals("i8")) {
                    check(v, -128, 127);
                    o.writeByte(v);
                } else if (ty.equals("u8")) {
                    check(v, 0, 255);
                    o.writeByte(v);
                } else if (ty.equals("i16")) {
                    check(v, -32768, 32767);
                    o.writeShort(v);
                } else if (ty.equals("u16")) {
                    check(v, 0, 65535);
                    o.writeShort(v);
                } else if (ty.equals("i32")) {
                    o.writeInt(v);
                } else {
                    throw fail("unknown type " + ty);
                }
            }
        }
    }

    static void check(int v, int lo, int hi) {
        if (v < lo || v > hi)
            throw fail("value " + v + " out of range " + lo + ".." + hi);
    }

    // ------------------------------------------------------------------ images

    static int colour(String s) {
        return s.equals("-") ? -1 : Integer.parseInt(s, 16);
    }

    static void png(String[] t) throws IOException {
        int id = num(t[1]), w = num(t[2]), h = num(t[3]);
        int fill = colour(t[4]);
        int ink = -1;
        String shape = "rect", text = null;
        int size = 0;
        for (int k = 5; k < t.length; k++) {
            String[] kv = t[k].split("=", 2);
            if (kv[0].equals("ink"))
                ink = colour(kv[1]);
            else if (kv[0].equals("shape"))
                shape = kv[1];
            else if (kv[0].equals("text"))
                text = kv[1].replace('_', ' ');
            else if (kv[0].equals("size"))
                size = num(kv[1]);
            else
                throw fail("unknown png option " + t[k]);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (fill != -1) {
            g.setColor(new Color(fill));
            if (shape.equals("oval"))
                g.fillOval(0, 0, w, h);
            else if (shape.equals("disc"))
                g.fillOval(0, 0, w - 1, h - 1);
            else if (shape.equals("tri"))
                g.fillPolygon(new int[] { 0, w, w / 2 }, new int[] { 0, 0, h }, 3);
            else if (shape.equals("up"))
                g.fillPolygon(new int[] { 0, w, w / 2 }, new int[] { h, h, 0 }, 3);
            else if (shape.equals("left"))
                g.fillPolygon(new int[] { w, w, 0 }, new int[] { 0, h, h / 2 }, 3);
            else if (shape.equals("right"))
                g.fillPolygon(new int[] { 0, 0, w }, new int[] { 0, h, h / 2 }, 3);
            else if (!shape.equals("none"))
                g.fillRect(0, 0, w, h);
        }
        if (ink != -1 && shape.equals("frame")) {
            g.setColor(new Color(ink));
            g.drawRect(0, 0, w - 1, h - 1);
        }
        if (text != null && ink != -1) {
            g.setColor(new Color(ink));
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, size > 0 ? size : Math.max(6, h - 1));
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            int tw = fm.stringWidth(text);
            int x = (w - tw) / 2;
            int y = (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
            g.drawString(text, x, y);
        }
        g.dispose();
        Res r = add(id, null);
        encodeIndexed(img, r);
    }

    /** Indexed (colour type 3) PNG, PLTE right after IHDR; transparent pixels get index 0. */
    static void encodeIndexed(BufferedImage img, Res r) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<Integer, Integer>();
        boolean transparent = false;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((img.getRGB(x, y) >>> 24) < 128)
                    transparent = true;
        if (transparent)
            pal.put(-1, 0);
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                int key = (argb >>> 24) < 128 ? -1 : argb & 0xffffff;
                Integer idx = pal.get(key);
                if (idx == null) {
                    idx = pal.size();
                    pal.put(key, idx);
                }
                raw[p++] = (byte) (int) idx;
            }
        }
        if (pal.size() > 256)
            throw fail("more than 256 colours");
        r.palette = new int[pal.size()];
        for (Map.Entry<Integer, Integer> e : pal.entrySet())
            r.palette[e.getValue()] = e.getKey() == -1 ? 0xff00ff : e.getKey();
        r.transparentIndex = transparent ? 0 : -1;
        r.data = writePng(w, h, r.palette, transparent, raw);
    }

    static byte[] writePng(int w, int h, int[] palette, boolean transparent, byte[] raw) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ih);
        ihd.writeInt(w);
        ihd.writeInt(h);
        ihd.write(new byte[] { 8, 3, 0, 0, 0 }); // depth 8, indexed, deflate, filter 0, no interlace
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "PLTE", paletteBytes(palette));
        if (transparent)
            chunk(o, "tRNS", new byte[] { 0 });
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
        dz.write(raw);
        dz.close();
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }

    static byte[] paletteBytes(int[] palette) {
        byte[] b = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            b[3 * i] = (byte) (palette[i] >> 16);
            b[3 * i + 1] = (byte) (palette[i] >> 8);
            b[3 * i + 2] = (byte) palette[i];
        }
        return b;
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        o.writeInt(data.length);
        o.write(type.getBytes(StandardCharsets.US_ASCII));
        o.write(data);
        o.writeInt(crc(type, data));
    }

    static void palette(String[] t) throws IOException {
        int id = num(t[1]);
        Res base = resources.get(num(t[2]) & 0x7fff);
        if (base == null || base.palette == null)
            throw fail("palette base must be a png defined earlier");
        int[] p = base.palette.clone();
        for (int k = 3; k < t.length; k++) {
            String[] m = t[k].split("=");
            if (m.length != 2)
                throw fail("palette colours are OLD=NEW");
            int from = colour(m[0]), found = -1;
            for (int i = 0; i < p.length; i++)
                if (i != base.transparentIndex && base.palette[i] == from)
                    found = i;
            if (found < 0)
                throw fail("base has no colour " + m[0]);
            p[found] = colour(m[1]);
        }
        byte[] pb = paletteBytes(p);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(pb);
        o.writeInt(crc("PLTE", pb));
        add(id, bo.toByteArray());
    }

    // ------------------------------------------------------------------ fonts

    static final char FIRST = 0x21, LAST = 0x7e;

    static void font(String[] t) throws IOException {
        int metricsId = num(t[1]), sheetId = num(t[2]), px = num(t[3]);
        int ink = colour(t[4]);
        boolean bold = t.length > 5 && t[5].equals("bold");
        Font font = new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, px);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        int ascent = fm.getAscent(), descent = fm.getDescent();
        int lineHeight = ascent + descent;
        int cellW = fm.getMaxAdvance() + 4, cellH = lineHeight + 4;
        pg.dispose();

        int count = LAST - FIRST + 1, cols = 16, rows = (count + cols - 1) / cols;
        // draw each glyph in its own cell, then measure its ink box
        BufferedImage cells = new BufferedImage(cols * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cells.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(ink));
        for (int i = 0; i < count; i++)
            g.drawString(String.valueOf((char) (FIRST + i)), (i % cols) * cellW + 2, (i / cols) * cellH + 2 + ascent);
        g.dispose();

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(new byte[5]);
        o.writeByte(lineHeight);
        o.writeByte(0); // spacing
        o.writeByte(0);
        o.writeShort(count);
        o.writeShort(1);
        BufferedImage sheet = new BufferedImage(cols * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < count; i++) {
            int cx = (i % cols) * cellW, cy = (i / cols) * cellH;
            int x0 = cellW, y0 = cellH, x1 = -1, y1 = -1;
            for (int y = 0; y < cellH; y++)
                for (int x = 0; x < cellW; x++)
                    if ((cells.getRGB(cx + x, cy + y) >>> 24) >= 128) {
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, y);
                    }
            if (x1 < 0) {
                x0 = y0 = 2;
                x1 = y1 = 2;
            }
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++)
                    sheet.setRGB(cx + x, cy + y, cells.getRGB(cx + x, cy + y));
            char ch = (char) (FIRST + i);
            o.writeChar(ch);
            o.writeShort(cx + x0); // srcX
            o.writeShort(cy + y0); // srcY
            o.writeByte(x1 - x0 + 1); // w
            o.writeByte(y1 - y0 + 1); // h
            o.writeByte(x0 - 2); // dx from the pen
            o.writeByte(y0 - 2); // dy from the line top
            o.writeByte(fm.charWidth(ch)); // advance
            o.writeByte(0);
        }
        o.writeChar(' ');
        o.writeByte(0);
        o.writeByte(fm.charWidth(' '));
        Res r = add(sheetId, null);
        encodeIndexed(sheet, r);
        add(metricsId, bo.toByteArray());
    }

    // ------------------------------------------------------------------ sounds

    static void midi(String[] t) throws IOException {
        int id = num(t[1]), program = num(t[2]);
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        tr.write(new byte[] { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20 }); // 120 bpm
        tr.write(new byte[] { 0, (byte) 0xc0, (byte) program });
        int rest = 0;
        for (int k = 3; k < t.length; k++) {
            String[] kt = t[k].split("/");
            int key = num(kt[0]), ticks = num(kt[1]);
            if (key == 0) {
                rest += ticks;
                continue;
            }
            varLen(tr, rest);
            tr.write(new byte[] { (byte) 0x90, (byte) key, 100 });
            varLen(tr, ticks);
            tr.write(new byte[] { (byte) 0x80, (byte) key, 64 });
            rest = 0;
        }
        varLen(tr, rest);
        tr.write(new byte[] { (byte) 0xff, 0x2f, 0 });
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeBytes("MThd");
        o.writeInt(6);
        o.writeShort(0);
        o.writeShort(1);
        o.writeShort(96);
        o.writeBytes("MTrk");
        o.writeInt(tr.size());
        o.write(tr.toByteArray());
        add(id, bo.toByteArray());
    }

    static void varLen(OutputStream o, int v) throws IOException {
        int buf = v & 0x7f;
        while ((v >>= 7) > 0)
            buf = (buf << 8) | 0x80 | (v & 0x7f);
        while (true) {
            o.write(buf & 0xff);
            if ((buf & 0x80) != 0)
                buf >>= 8;
            else
                break;
        }
    }

    // ------------------------------------------------------------------ output

    static String fileName(int id) {
        if ((id & 0x20000000) == 0)
            return Integer.toHexString(id & 0x7fff);
        int bundle = (id >> 16) & 0xff;
        return Integer.toHexString(bundle == 0xff ? 0 : bundle);
    }

    static int writeAll(File out) throws IOException {
        TreeMap<String, List<Res>> bundles = new TreeMap<String, List<Res>>();
        int files = 0;
        for (Res r : resources.values()) {
            if ((r.id & 0x20000000) == 0) {
                write(new File(out, fileName(r.id)), r.data);
                files++;
            } else {
                String name = fileName(r.id);
                if (!bundles.containsKey(name))
                    bundles.put(name, new ArrayList<Res>());
                bundles.get(name).add(r); // resources iterate by low id: entries come out sorted
            }
        }
        for (Map.Entry<String, List<Res>> e : bundles.entrySet()) {
            if (resources.containsKey(Integer.parseInt(e.getKey(), 16))
                    && (resources.get(Integer.parseInt(e.getKey(), 16)).id & 0x20000000) == 0)
                throw new RuntimeException("bundle file /" + e.getKey() + " clashes with a standalone resource");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            List<Res> list = e.getValue();
            o.writeShort(0); // ids listed one by one
            o.writeShort(list.size());
            int offset = 0;
            for (Res r : list) {
                o.writeShort(r.id & 0x7fff);
                o.writeInt(offset);
                offset += r.data.length;
            }
            o.writeInt(offset);
            for (Res r : list)
                o.write(r.data);
            write(new File(out, e.getKey()), bo.toByteArray());
            files++;
        }
        return files;
    }

    static void write(File f, byte[] data) throws IOException {
        if (f.exists())
            throw new RuntimeException("file written twice: " + f);
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }

    // ------------------------------------------------------------------ JAD

    static void writeJad(File jar, File jad) throws IOException {
        JarFile jf = new JarFile(jar);
        Attributes a = jf.getManifest().getMainAttributes();
        jf.close();
        Writer w = new OutputStreamWriter(new FileOutputStream(jad), StandardCharsets.UTF_8);
        for (Map.Entry<Object, Object> e : a.entrySet()) {
            String key = e.getKey().toString();
            if (key.startsWith("MIDlet-") || key.startsWith("MicroEdition-") || key.startsWith("ms-"))
                w.write(key + ": " + e.getValue() + "\n");
        }
        w.write("MIDlet-Jar-URL: " + jar.getName() + "\n");
        w.write("MIDlet-Jar-Size: " + jar.length() + "\n");
        w.close();
        System.out.println("DataBuilder: wrote " + jad);
    }

    // ------------------------------------------------------------------ self-check

    /** Reads the written files back the way the game's readers do, and checks the rules they rely on. */
    static final class Checker {
        static File dir;
        static Map<Integer, Object> loaded = new TreeMap<Integer, Object>(); // low id -> byte[] or String
        static Map<Integer, Integer> fullIds = new TreeMap<Integer, Integer>();
        static List<String> problems = new ArrayList<String>();

        static void problem(String s) {
            problems.add(s);
        }

        static byte[] readFile(String name) throws IOException {
            File f = new File(dir, name);
            if (!f.exists())
                return null;
            InputStream in = new FileInputStream(f);
            byte[] b = new byte[(int) f.length()];
            new DataInputStream(in).readFully(b);
            in.close();
            return b;
        }

        /** ResourceCache.loadGroup's reading of a whole bundle. */
        static void readBundle(String name, byte[] b, int bundle) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            boolean consecutive = (in.readUnsignedShort() & 0x8000) != 0;
            int n = in.readUnsignedShort();
            int first = consecutive ? in.readUnsignedShort() : 0;
            int[] ids = new int[n], offs = new int[n + 1];
            for (int j = 0; j < n; j++) {
                ids[j] = consecutive ? first + j : in.readUnsignedShort();
                offs[j] = in.readInt();
            }
            offs[n] = in.readInt();
            for (int j = 0; j < n; j++) {
                if (j > 0 && ids[j] <= ids[j - 1])
                    problem("/" + name + ": ids not ascending at " + ids[j]);
                int size = offs[j + 1] - offs[j];
                Res r = resources.get(ids[j]);
                if (r == null) {
                    problem("/" + name + ": unknown id " + ids[j]);
                    in.skip(size);
                    continue;
                }
                if (((r.id >> 16) & 0xff) != bundle)
                    problem("/" + name + ": id " + ids[j] + " is of bundle " + ((r.id >> 16) & 0xff));
                if ((r.id & 0x1f000000) == T_STRING) {
                    in.mark(size + 2);
                    int len = in.readUnsignedShort();
                    if (len + 2 != size)
                        problem("/" + name + ": string " + ids[j] + " entry size " + size + " != 2+" + len);
                    in.reset();
                    loaded.put(ids[j], in.readUTF());
                } else {
                    byte[] d = new byte[size];
                    in.readFully(d);
                    loaded.put(ids[j], d);
                }
            }
            if (in.available() != 0)
                problem("/" + name + ": " + in.available() + " bytes after the last entry");
        }

        static void check(File out) throws IOException {
            dir = out;
            TreeSet<String> bundleFiles = new TreeSet<String>();
            for (Res r : resources.values()) {
                fullIds.put(r.id & 0x7fff, r.id);
                if ((r.id & 0x20000000) != 0)
                    bundleFiles.add(fileName(r.id) + "/" + ((r.id >> 16) & 0xff));
                else
                    loaded.put(r.id & 0x7fff, readFile(fileName(r.id)));
            }
            for (String s : bundleFiles) {
                String[] p = s.split("/");
                readBundle(p[0], readFile(p[0]), Integer.parseInt(p[1]));
            }
            for (Res r : resources.values())
                if (!loaded.containsKey(r.id & 0x7fff) || loaded.get(r.id & 0x7fff) == null)
                    problem("not read back: " + Integer.toHexString(r.id));

            for (Res r : resources.values()) {
                int type = r.id & 0x1f000000;
                int low = r.id & 0x7fff;
                if (type == T_IMAGE)
                    checkPng(low, (byte[]) loaded.get(low));
                else if (type == T_LIST)
                    checkList(low, (byte[]) loaded.get(low));
                else if (type == T_STRING && !r.text.equals(loaded.get(low)))
                    problem("string " + low + " reads back differently");
            }
            checkGameRules();
            if (!problems.isEmpty()) {
                for (String s : problems)
                    System.err.println("DataBuilder check: " + s);
                throw new RuntimeException(problems.size() + " data problems");
            }
        }

        static int[] pngPalette(byte[] png) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
            in.skipBytes(8);
            List<String> order = new ArrayList<String>();
            int[] pal = null;
            while (in.available() > 0) {
                int len = in.readInt();
                byte[] ty = new byte[4];
                in.readFully(ty);
                byte[] d = new byte[len];
                in.readFully(d);
                String type = new String(ty, StandardCharsets.US_ASCII);
                if (in.readInt() != crc(type, d))
                    problem("png chunk " + type + " has a bad CRC");
                order.add(type);
                if (type.equals("PLTE"))
                    pal = new int[len / 3];
            }
            if (order.size() < 2 || !order.get(0).equals("IHDR") || !order.get(1).equals("PLTE"))
                problem("png: PLTE must follow IHDR, got " + order);
            return pal;
        }

        static void checkPng(int low, byte[] png) throws IOException {
            int[] pal = pngPalette(png);
            if (pal == null)
                problem("png " + low + " has no PLTE");
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
            if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0)
                problem("png " + low + " does not decode");
        }

        static int[] list(int low) throws IOException {
            Object o = loaded.get(low);
            if (!(o instanceof byte[]))
                return null;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) o));
            int[] v = new int[in.readUnsignedShort()];
            for (int i = 0; i < v.length; i++)
                v[i] = in.readInt();
            if (in.available() != 0)
                problem("list " + low + " has trailing bytes");
            return v;
        }

        static void checkList(int low, byte[] b) throws IOException {
            for (int v : list(low))
                checkRef("list " + low, v);
        }

        /** An id named in the data must exist with exactly that type, bundle and low id. */
        static void checkRef(String what, int id) {
            Integer full = fullIds.get(id & 0x7fff);
            if (full == null || (full & 0x3fffffff) != (id & 0x3fffffff))
                problem(what + ": names missing or mismatched id 0x" + Integer.toHexString(id));
        }

        static DataInputStream bin(int low) {
            Object o = loaded.get(low);
            if (!(o instanceof byte[])) {
                problem("missing binary " + low);
                return new DataInputStream(new ByteArrayInputStream(new byte[0]));
            }
            return new DataInputStream(new ByteArrayInputStream((byte[]) o));
        }

        // ids the code reads (see the gap map C §2.2-2.5): checked to exist with the right type
        static final int[] CODE_IDS = {
            // images
            0x220c0134, 0x220c0135, 0x220c0136, 0x220c0137, 0x220c0138, 0x220c0139,
            0x220c013a, 0x220c013b, 0x220c013c, 0x220c013d, 0x220c013e,
            0x220d013f, 0x220d0140, 0x220d0141, 0x220d0142, 0x220d0143, 0x220d0144,
            0x22100151, 0x22130314, 0x22130315, 0x22130316, 0x22130317, 0x22130318,
            // palette blocks
            0x24100152, 0x24100153, 0x24100154, 0x24100155, 0x24100156,
            // binaries: layout header, layouts, fonts
            0x03000240, 0x03000241, 0x03000242, 0x03000243, 0x03000244, 0x03000245, 0x03000246, 0x03000247,
            0x2315031a, 0x2315031c, 0x2215031b, 0x2215031d,
            // int lists
            0x251c0100, 0x251c02f2, 0x251c0321, 0x251c02f3, 0x251c02f4, 0x251c02f5, 0x251c02f6,
            0x251c0307, 0x251c031e, 0x251c031f, 0x251c0320,
        };

        static void range(List<Integer> ids, int first, int count) {
            for (int i = 0; i < count; i++)
                ids.add(first + i);
        }

        static void checkGameRules() throws IOException {
            List<Integer> need = new ArrayList<Integer>();
            for (int id : CODE_IDS)
                need.add(id);
            range(need, 0x220e0145, 12); // number sprites 325-336
            range(need, 0x22110157, 11); // 343-353... (343-354)
            need.add(0x22110162);
            range(need, 0x22120163, 13); // 355-367
            range(need, 0x22140170, 7); // 368-374
            need.add(0x220f0308);
            need.add(0x220f0309);
            range(need, 0x220f030b, 9); // 779-787
            range(need, 0x251c02e6, 10); // 742-751
            range(need, 0x0b0002fa, 13); // sounds 762-774
            // strings 375-575 read by the code (unused: 463, 472-474, 490, 526-532 unless listed in 799, 566)
            for (int s = 375; s <= 575; s++) {
                if (s == 463 || (s >= 472 && s <= 474) || s == 490 || (s >= 526 && s <= 532) || s == 566)
                    continue;
                need.add(0x21ff0000 | s);
            }
            for (int id : need)
                checkRef("code", id);

            // strings named by list 799 (help topic 4) must exist
            int[] help = list(799);
            if (help != null)
                for (int v : help)
                    if ((v & 0x1f000000) != T_STRING)
                        problem("list 799 must name strings");
            // ten element bases: values[0] a plain image
            int[] bases = new int[10];
            for (int i = 0; i < 10; i++) {
                int[] v = list(742 + i);
                if (v == null || v.length == 0 || (v[0] & 0x1f000000) != T_IMAGE)
                    problem("list " + (742 + i) + " must start with an image id");
                else
                    bases[i] = v[0];
            }
            // the start-up / menu preload lists are expanded and loaded as one batch: every id must exist
            for (int l : new int[] { 256, 754, 801, 755, 758, 800, 756, 757, 775, 798 })
                if (list(l) == null)
                    problem("missing list " + l);

            String font = "1".equals(loaded.get(540)) ? "bitmap" : "system";
            int[] glyphs = checkFont(794, 795);
            checkFont(796, 797);
            if (font.equals("bitmap"))
                for (Res r : resources.values())
                    if (r.text != null)
                        for (char c : r.text.toCharArray())
                            if (c != '\n' && c != 0x0b && Arrays.binarySearch(glyphs, c) < 0)
                                problem("string " + (r.id & 0x7fff) + ": font lacks '" + c + "'");

            int[] elementIds = checkHeader(bases);
            int[] masks = new int[7];
            for (int n = 0; n < 7; n++)
                masks[n] = checkLayout(n, elementIds);
            if (masks[3] < 5)
                problem("layout 3 needs 5 masks (one per level group)");
            for (int lvl = 0; lvl < 50; lvl++)
                checkLevel(lvl);
        }

        static int[] checkFont(int metrics, int sheet) throws IOException {
            DataInputStream in = bin(metrics);
            in.skipBytes(5);
            int height = in.readUnsignedByte();
            in.readByte();
            in.readByte();
            int g = in.readUnsignedShort(), b = in.readUnsignedShort();
            int[] chars = new int[g + b];
            BufferedImage img = ImageIO.read(new ByteArrayInputStream((byte[]) loaded.get(sheet)));
            int last = -1;
            for (int i = 0; i < g; i++) {
                int c = in.readChar();
                int sx = in.readShort(), sy = in.readShort(), w = in.readByte(), h = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
                if (c <= last)
                    problem("font " + metrics + ": glyphs not ascending");
                if (sx < 0 || sy < 0 || w <= 0 || h <= 0 || sx + w > img.getWidth() || sy + h > img.getHeight())
                    problem("font " + metrics + ": glyph " + c + " outside the sheet");
                chars[i] = last = c;
            }
            for (int i = 0; i < b; i++) {
                chars[g + i] = in.readChar();
                in.readByte();
                in.readByte();
            }
            if (in.available() != 0 || height <= 0)
                problem("font " + metrics + ": bad size or height");
            Arrays.sort(chars);
            for (int i = 1; i < chars.length; i++)
                if (chars[i] == chars[i - 1])
                    problem("font " + metrics + ": glyph and blank overlap at " + chars[i]);
            return chars;
        }

        /** The loader in the MIDlet's run(): returns the resource id of each sprite element. */
        static int[] checkHeader(int[] bases) throws IOException {
            DataInputStream in = bin(576);
            int[] ids = new int[369];
            for (int i = 0; i < 4; i++) {
                byte[] block = new byte[in.readShort()];
                in.readFully(block);
            }
            for (int e = 0; e < 369; e++) {
                in.readByte();
                int base = in.readByte();
                int off = in.readByte();
                int link = in.readByte();
                in.readByte();
                int group = in.readByte() & 0xff;
                if (base < 0 || base > 9) {
                    problem("header: element " + e + " base " + base);
                    continue;
                }
                ids[e] = bases[base] + off;
                if (link < -1 || link > 3)
                    problem("header: element " + e + " link " + link);
                if ((group >> 4) < 1 || (group & 15) >= (group >> 4))
                    problem("header: element " + e + " group byte " + group);
            }
            for (int e = 369; e < 407; e++) {
                in.readByte();
                in.readInt();
                if (in.readShort() < 0 | in.readShort() < 0)
                    problem("header: rectangle " + e + " has a negative size");
            }
            for (int t = 0; t < 47; t++) {
                int n = in.readShort();
                int last = Integer.MIN_VALUE;
                for (int i = 0; i < n; i++) {
                    int key = in.readShort();
                    int rep = in.readShort();
                    in.readByte();
                    in.readShort();
                    in.readShort();
                    if (key <= last)
                        problem("header: replacement table " + t + " keys not ascending");
                    if (rep < 0 || rep >= 407)
                        problem("header: replacement table " + t + " element " + rep);
                    last = key;
                }
            }
            if (in.available() != 0)
                problem("header /240: " + in.available() + " bytes left over");
            return ids;
        }

        static int checkLayout(int n, int[] elementIds) throws IOException {
            DataInputStream in = bin(577 + n);
            int segs = in.readShort();
            List<List<Integer>> segElems = new ArrayList<List<Integer>>();
            for (int s = 0; s < segs; s++) {
                List<Integer> el = new ArrayList<Integer>();
                int parts = in.readByte();
                for (int p = 0; p < parts; p++) {
                    int e = in.readShort();
                    in.readShort();
                    in.readShort();
                    if (e < 0 || e >= 407)
                        problem("layout " + n + ": segment " + s + " element " + e);
                    el.add(e);
                }
                segElems.add(el);
            }
            int anims = in.readShort();
            if (anims < 17)
                problem("layout " + n + ": " + anims + " animations (17 are used)");
            TreeSet<Integer> used = new TreeSet<Integer>();
            for (int a = 0; a < anims; a++) {
                int frames = in.readByte();
                int total = 0;
                if (frames < 2)
                    problem("layout " + n + ": animation " + a + " has " + frames + " frames");
                for (int f = 0; f < frames; f++) {
                    int seg = in.readShort();
                    total += in.readShort();
                    if (seg < 0 || seg >= segs)
                        problem("layout " + n + ": animation " + a + " names segment " + seg);
                    else
                        used.addAll(segElems.get(seg));
                }
                if (total <= 0)
                    problem("layout " + n + ": animation " + a + " lasts 0");
            }
            int masks = in.readByte();
            if (masks < 1)
                problem("layout " + n + ": no masks");
            for (int m = 0; m < masks; m++) {
                int[] words = new int[12];
                for (int w = 0; w < 12; w++)
                    words[w] = in.readInt();
                int table = in.readByte();
                if (table < -1 || table >= 47)
                    problem("layout " + n + ": mask " + m + " table " + table);
                for (int e : used)
                    if (e < 369 && (words[e / 32] & (1 << (e % 32))) == 0)
                        problem("layout " + n + ": mask " + m + " lacks element " + e);
                for (int e = 0; e < 369; e++)
                    if ((words[e / 32] & (1 << (e % 32))) != 0) {
                        Integer full = fullIds.get(elementIds[e] & 0x7fff);
                        if (full == null || (full & 0x1f000000) != T_IMAGE || full != elementIds[e])
                            problem("layout " + n + ": element " + e + " image 0x" + Integer.toHexString(elementIds[e]) + " missing");
                    }
            }
            if (in.available() != 0)
                problem("layout " + n + ": " + in.available() + " bytes left over");
            return masks;
        }

        static void checkLevel(int lvl) throws IOException {
            DataInputStream in = bin(258 + lvl);
            String L = "level " + lvl + ": ";
            int stage = in.readInt(), world = in.readInt(), rate = in.readInt(), countA = in.readInt();
            int score = in.readInt();
            in.readInt();
            int hits = in.readInt();
            in.readInt();
            int target = in.readInt(), max = in.readInt();
            if (stage < 0 || stage > 3 || world < 0 || world > 4 || rate < 0 || rate > 3 || countA < 0 || countA > 3
                    || score < 0 || score > 3 || hits < 0 || hits > 100)
                problem(L + "a table index is out of range");
            if (max < 1 || target < 1 || target > max)
                problem(L + "needs 1 <= target <= maxValue");
            int tables = 0;
            for (int t = 0; t < 6; t++) {
                int seats = in.readInt();
                if (seats != 0 && seats != 2 && seats != 4 && seats != 6)
                    problem(L + "table " + t + " has " + seats + " seats");
                if (seats > 0)
                    tables++;
                for (int k = 0; k < 6; k++) {
                    int c = in.readInt();
                    if (k < seats && c < -1)
                        problem(L + "table " + t + " seat colour " + c); // >5: random 0..5
                }
            }
            if (tables == 0)
                problem(L + "no tables");
            int events = in.readInt();
            if (events < 1 || events > 35)
                problem(L + events + " events (1..35)");
            for (int e = 0; e < events; e++) {
                int delay = in.readShort();
                int kind = in.readByte(), bonus = in.readByte(), size = in.readByte();
                if (delay < 0 || kind < 0 || kind > 7 || size < 1 || size > 6)
                    problem(L + "event " + e + " delay/kind/size");
                for (int k = 0; k < 6; k++) {
                    int c = in.readByte();
                    if (k < size && (c < 1 || c > 5))
                        problem(L + "event " + e + " person colour " + c);
                }
            }
            if (in.available() != 0)
                problem(L + in.available() + " bytes left over");
        }
    }
}
