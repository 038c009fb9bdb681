/*
 * Starts the game and has its own readers load each resource, checking what comes back. Strings
 * must not be blank and every character must have a glyph, and format strings must hold their
 * placeholders. Image ranges and palette swaps must load, a second bitmap font must fit its sheet,
 * int lists must be present, and each layout must be valid under each mask. Fifty level files are
 * parsed field by field against the game's table limits, and the sound files are parsed as MIDI.
 * Each failure message names the resource.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * Issue 7: started from the JAD, the game reads every resource its code names through its own
 * readers (ResourceCache, Images, BitmapFont, Layout) under MicroEmulator's MIDlet class loader.
 */
public class ResourcesTest {
    /**
     * Set by the test before any helper below runs.
     */
    GameHost game;

    Object call(String cls, String name, Object... args) throws Exception {
        return game.call(cls, name, args);
    }

    /**
     * Array.get reads an element of an array of any component type, boxing primitives, so the
     * game's nested arrays can be read without casts.
     */
    static Object get(Object array, int i) {
        return Array.get(array, i);
    }

    Object field(Object o, String name) throws Throwable {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Every glyph of a bitmap font lies inside its sheet (drawRegion throws otherwise). */
    void checkFont(Object font) throws Throwable {
        // The sheet's width and height are read as fields, because the glyph bounds are checked
        // against them.
        Object sheet = field(font, "glyphSheet");
        assertNotNull("font data", field(font, "chars"));
        short[] x = (short[]) field(font, "glyphSrcX"), y = (short[]) field(font, "glyphSrcY");
        byte[] w = (byte[]) field(font, "glyphWidth"), h = (byte[]) field(font, "glyphHeight");
        // A glyph passes only if its rectangle is non-empty and fits the sheet; for example, x 120
        // with width 8 fits a sheet 128 wide, but x 121 does not.
        for (int i = 0; i < x.length; i++)
            assertTrue("glyph " + i, x[i] >= 0 && y[i] >= 0 && w[i] > 0 && h[i] > 0
                    && x[i] + w[i] <= (Integer) field(sheet, "width") && y[i] + h[i] <= (Integer) field(sheet, "height"));
    }

    @Test
    public void loadsEveryResourceTheCodeReads() throws Throwable {
        game = GameHost.start();

        // strings (and the help page list 799), each with glyphs in the bitmap font that string 540 selects
        Object font = game.get("Game", "font");
        assertEquals("1", call("ResourceCache", "getString", 0x21ff0000 | 540));
        checkFont(font);
        java.util.List<Integer> strings = new java.util.ArrayList<Integer>();
        // Each range is inclusive, and each number is ORed with the string prefix to form the id
        // that getString takes.
        for (int[] r : new int[][] { { 375, 462 }, { 464, 471 }, { 475, 489 }, { 491, 525 }, { 533, 565 }, { 567, 575 } })
            for (int id = r[0]; id <= r[1]; id++)
                strings.add(0x21ff0000 | id);
        // The ids in this list are already complete and are added as they are.
        for (int id : (int[]) call("ResourceCache", "getIntArray", 0x251c0000 | 799))
            strings.add(id);
        for (int id : strings) {
            String s = (String) call("ResourceCache", "getString", id);
            // The low 15 bits recover the plain number for the message, so the id built from 540
            // reports as 540.
            assertTrue("string " + (id & 0x7fff), s.trim().length() > 0);
            for (char c : s.toCharArray())
                assertTrue("string " + (id & 0x7fff) + ": '" + c + "'", c == '\n' || (Integer) call("BitmapFont", "charWidth", font, c) > 0);
        }
        for (int id : new int[] { 477, 478, 479, 480, 481, 487, 546, 547, 548, 561, 562 }) {
            String s = (String) call("ResourceCache", "getString", 0x21ff0000 | id);
            // Every format must hold %0s, and 547 must also hold %1s.
            assertTrue("format " + id, s.contains("%0s") && (id != 547 || s.contains("%1s")));
        }

        // images, by bundle and low id range; the chair's five palette blocks
        int[][] images = { { 0xc, 308, 318 }, { 0xd, 319, 324 }, { 0xe, 325, 336 }, { 0x10, 337, 337 }, { 0x11, 343, 354 },
                { 0x12, 355, 367 }, { 0x14, 368, 374 }, { 0xf, 776, 777 }, { 0xf, 779, 787 }, { 0x13, 788, 792 } };
        for (int[] r : images)
            for (int id = r[1]; id <= r[2]; id++)
                assertTrue("image " + id, (Integer) field(call("Images", "loadSprite", 0x22000000 | r[0] << 16 | id), "width") > 0);
        // The same base sprite is loaded with each of the five palette blocks; the message numbers
        // them from 338 to 342.
        for (int c = 0; c < 5; c++)
            assertNotNull("palette " + (338 + c), call("Images", "loadSpriteSwapped",
                    call("ResourceCache", "getResource", 0x22100151), call("ResourceCache", "getResource", 0x24100152 + c)));
        checkFont(game.loader.loadClass("BitmapFont").getConstructor(int.class, int.class).newInstance(0x6215031d, 0x2315031c));

        // int lists: preloads, and the ten element bases, each naming an image
        for (int id : new int[] { 256, 754, 755, 756, 757, 758, 775, 798, 800, 801 })
            assertNotNull("list " + id, call("ResourceCache", "getIntArray", 0x251c0000 | id));
        // The first ten ids in tileIds must each load as a sprite.
        for (int i = 0; i < 10; i++)
            assertNotNull("element base " + i, call("Images", "loadSprite", ((int[]) game.get("Layout", "tileIds"))[i]));

        // layout header (the loader read it to the end), then every layout and mask the code sets
        assertNotNull("layout header", get(game.get("Layout", "entryDy"), 46));
        int[] offsets = (int[]) game.get("Order", "offsets"), kinds = (int[]) game.get("Order", "groupKinds");
        // Each pair gives a layout and a mask.
        for (int[] u : new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 3, 1 }, { 3, 2 }, { 3, 3 }, { 3, 4 } })
            checkLayout(u[0], u[1]);
        // Groups above index 8 take their layout from groupKinds, and the rest use layout 6; each
        // group checks the five masks from its offset.
        for (int g = 0; g < offsets.length; g++) // customer groups: five colour rows each
            for (int mask = offsets[g]; mask < offsets[g] + 5; mask++)
                checkLayout(g > 8 ? kinds[g] : 6, mask);

        // levels: the format BattleScreen.startLevel reads, with values its tables accept
        call("LabelTable", "initTables");
        // These limits are read after initTables has filled them, and they apply in order to the
        // five upgrade values of each level.
        int[] max = { game.i("LabelTable", "bonusMaxIndex"), game.i("LabelTable", "spawnMaxIndex"),
                game.i("LabelTable", "multiplierMaxIndex"), game.i("LabelTable", "intervalMaxIndex"), game.i("LabelTable", "lastCostIndex") };
        for (int level = 0; level < 50; level++) {
            String l = "level " + (level + 1) + ": ";
            // The level files have consecutive ids, one for each of levels 0 to 49.
            DataInputStream in = new DataInputStream((InputStream) call("ResourceCache", "openStream", 0x230b0102 + level));
            for (int k = 0; k < 5; k++) {
                int v = in.readInt();
                assertTrue(l + "upgrade " + k, v >= 0 && v <= max[k]);
            }
            for (int k = 0; k < 3; k++)
                in.readInt();
            // Expert may equal target but never be below it.
            int target = in.readInt(), expert = in.readInt(), seats = 0;
            assertTrue(l + "target and expert", target >= 1 && expert >= target);
            // Six tables each give a seat count, followed by six more ints. The largest count is
            // kept, so no group can be bigger than every table.
            for (int t = 0; t < 6; t++) {
                int n = in.readInt();
                assertTrue(l + "seats", n == 0 || n == 2 || n == 4 || n == 6);
                seats = Math.max(seats, n);
                for (int k = 0; k < 6; k++)
                    in.readInt();
            }
            int events = in.readInt();
            assertTrue(l + "groups", events >= 1 && events <= 35);
            for (int e = 0; e < events; e++) {
                in.readShort();
                // A short is skipped and the type is read as a byte; the size is the low byte of
                // the following short.
                int kind = in.readByte(), size = in.readShort() & 0xff; // type, tutorial flag, size
                assertTrue(l + "group " + e, kind >= 0 && kind <= 7 && size >= 1 && size <= seats);
                for (int k = 0; k < 6; k++) {
                    int colour = in.readByte();
                    // Only the first size colours must lie between 1 and 5; the slots after them
                    // are not checked.
                    assertTrue(l + "group " + e + " colour", k >= size || colour >= 1 && colour <= 5);
                }
            }
            // No bytes may be left over, so the fields read above must match the file exactly.
            assertEquals(l + "bytes left over", 0, in.available());
        }

        // sounds
        for (int id = 762; id <= 774; id++)
            MidiSystem.getSequence((InputStream) call("ResourceCache", "openStream", 0x0b000000 | id));
    }

    /**
     * Layout.setLayout swallows every fault, so this checks what it left: the layout's animations
     * have frames and last, and every element their segments draw under the mask has its sprite.
     */
    void checkLayout(int layout, int mask) throws Throwable {
        String at = "layout " + layout + " mask " + mask;
        // The layout is set first, so the arrays read below hold its data.
        call("Layout", "setLayout", layout, mask);
        Object times = get(game.get("Layout", "levelTimes"), layout);
        assertNotNull(at, times);
        // The mask must be below the layout's count in levelFlags.
        assertTrue(at + " masks", mask < ((byte[]) game.get("Layout", "levelFlags"))[layout]);
        short[][] rows = (short[][]) get(game.get("Layout", "levelRows"), layout);
        short[][] parts = (short[][]) get(game.get("Layout", "partElements"), layout);
        // -1 means the mask has no table for replacing elements.
        int table = ((byte[]) get(game.get("Layout", "levelTypes"), layout))[mask];
        Object sprites = game.get("Layout", "sprites");
        for (int a = 0; a < rows.length; a++) {
            int total = 0;
            for (int f = 0; f < rows[a].length; f++) {
                total += ((int[]) get(times, a))[f];
                // For each element drawn in a frame, a table in use swaps it for the entry whose
                // key matches; if several keys match, the last one wins.
                for (short e : parts[rows[a][f]]) {
                    if (table != -1) {
                        short[] keys = (short[]) get(game.get("Layout", "entryKeys"), table);
                        for (int k = 0; k < keys.length; k++)
                            if (keys[k] == e)
                                e = ((short[]) get(game.get("Layout", "entryElements"), table))[k];
                    }
                    // Elements from 369 up must be below 407, and lower elements need a loaded
                    // sprite.
                    assertTrue(at + " element " + e, e >= 369 ? e < 407 : get(sprites, e) != null);
                }
            }
            // The frame times are added up, so an animation whose frames all last 0 fails.
            assertTrue(at + " animation " + a + " has frames that last", total > 0);
        }
    }
}
