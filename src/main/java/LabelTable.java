/*
 * Holds fixed tuning tables plus helpers for scores, seat indexes and MIDP drawing. The final
 * arrays exist from class load. costTable, segmentTable and unitTable stay null until initTables
 * runs, so it must be called before they are read. The score helpers are plain arithmetic on their
 * arguments. The drawing helpers paint through the given Graphics, and the loaders fetch
 * consecutive resources by id.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelTable {

    public static final int[] rewards = {
        20, 40, 30, 50, 100, 30
    };

    /**
     * Read only by leavePenalty, one entry for each ten levels, so levels 0 to 49 have an entry.
     */
    private static int[] leavePenalties = {
        500, 500, 750, 1000, 1000
    };

    /**
     * initTables sets this to four decreasing entries, which makes lastCostIndex 3.
     */
    public static int[] costTable;

    public static int lastCostIndex;

    public static final int[] shieldValues = {
        0,
        0,
        10000,
        3,
        5000,
        3,
        5000,
        5
    };

    /**
     * Treats shieldValues as pairs: 8 / 2 - 1 = 3, the index of the last pair.
     */
    public static final int bonusMaxIndex = shieldValues.length / 2 - 1;

    public static final int[] rateValues = {
        100,
        111,
        133,
        167
    };

    /**
     * Highest valid index of rateValues, 4 - 1 = 3; intervalMaxIndex is worked out the same way
     * for cooldownValues.
     */
    public static final int multiplierMaxIndex = rateValues.length - 1;

    public static final int[] cooldownValues = {
        5000,
        4000,
        3000,
        2000
    };

    public static final int intervalMaxIndex = cooldownValues.length - 1;

    /**
     * spawnMaxIndex reads these 18 entries as six rows of three, and the first row is all zero.
     */
    public static final int[] powerTable = {
        0,
        0,
        0,
        7000,
        8000,
        2,
        7000,
        5500,
        3,
        7000,
        4000,
        3,
        7000,
        4000,
        4,
        8000,
        8000,
        3
    };

    /**
     * 18 / 3 - 2 = 4, which is the row count of powerTable minus two.
     */
    public static final int spawnMaxIndex = powerTable.length / 3 - 2;

    public static int[][][] segmentTable;
    public static int[][][] unitTable;

    /**
     * Builds new arrays on every call, so a second call replaces the earlier tables along with any
     * changes made to them.
     */
    public static void initTables() {
        costTable = (new int[] {
            100,
            91,
            83,
            77
        });
        lastCostIndex = costTable.length - 1;
        // Three groups of nine rows, nine ints in each row. Within each group the first column
        // rises row by row, for example from 1000 to 15000 in group 0. Each group's first row ends
        // with the same seven values {70, 0, 30, 0, 0, 0, 0}, and column 3 is 0 in every row.
        segmentTable = (new int[][][] {
            {
                {
                    1000,
                    15000,
                    70,
                    0,
                    30,
                    0,
                    0,
                    0,
                    0
                },
                {
                    1500,
                    13000,
                    50,
                    0,
                    20,
                    0,
                    30,
                    20,
                    0
                },
                {
                    2500,
                    12000,
                    40,
                    0,
                    0,
                    20,
                    20,
                    20,
                    0
                },
                {
                    3500,
                    11000,
                    40,
                    0,
                    0,
                    0,
                    0,
                    30,
                    30
                },
                {
                    5500,
                    10000,
                    30,
                    0,
                    30,
                    30,
                    10,
                    0,
                    0
                },
                {
                    7500,
                    9500,
                    30,
                    0,
                    30,
                    20,
                    0,
                    0,
                    20
                },
                {
                    10000,
                    9000,
                    30,
                    0,
                    0,
                    20,
                    20,
                    30,
                    0
                },
                {
                    12500,
                    8500,
                    40,
                    0,
                    20,
                    0,
                    20,
                    0,
                    20
                },
                {
                    15000,
                    7500,
                    30,
                    0,
                    0,
                    30,
                    20,
                    0,
                    20
                }
            },
            {
                {
                    2000,
                    9500,
                    70,
                    0,
                    30,
                    0,
                    0,
                    0,
                    0
                },
                {
                    3000,
                    10000,
                    50,
                    0,
                    0,
                    0,
                    30,
                    20,
                    0
                },
                {
                    5000,
                    10000,
                    40,
                    0,
                    0,
                    20,
                    20,
                    20,
                    0
                },
                {
                    7500,
                    9000,
                    40,
                    0,
                    0,
                    0,
                    0,
                    30,
                    30
                },
                {
                    10000,
                    9000,
                    30,
                    0,
                    30,
                    30,
                    10,
                    0,
                    0
                },
                {
                    13000,
                    8500,
                    30,
                    0,
                    30,
                    20,
                    0,
                    0,
                    20
                },
                {
                    16000,
                    7500,
                    30,
                    0,
                    0,
                    20,
                    20,
                    0,
                    0
                },
                {
                    19500,
                    7000,
                    40,
                    0,
                    20,
                    0,
                    20,
                    0,
                    20
                },
                {
                    23000,
                    6500,
                    30,
                    0,
                    0,
                    30,
                    20,
                    0,
                    20
                }
            },
            {
                {
                    3000,
                    8000,
                    70,
                    0,
                    30,
                    0,
                    0,
                    0,
                    0
                },
                {
                    5000,
                    8500,
                    50,
                    0,
                    0,
                    0,
                    30,
                    20,
                    0
                },
                {
                    7000,
                    8000,
                    40,
                    0,
                    0,
                    20,
                    20,
                    20,
                    0
                },
                {
                    10000,
                    7500,
                    40,
                    0,
                    0,
                    0,
                    0,
                    30,
                    30
                },
                {
                    13000,
                    7000,
                    30,
                    0,
                    30,
                    30,
                    10,
                    0,
                    0
                },
                {
                    16000,
                    6000,
                    30,
                    0,
                    30,
                    20,
                    0,
                    0,
                    20
                },
                {
                    19000,
                    5000,
                    30,
                    0,
                    0,
                    20,
                    20,
                    30,
                    0
                },
                {
                    23000,
                    4000,
                    40,
                    0,
                    20,
                    0,
                    20,
                    0,
                    20
                },
                {
                    27000,
                    4000,
                    30,
                    0,
                    0,
                    30,
                    20,
                    0,
                    20
                }
            }
        });
        // Five groups of three rows, 17 ints in each row. In every row the first six entries are 0
        // or 4. The entry at index 6 equals how many of indexes 7 to 11 are not -1, and also how
        // many of indexes 12 to 16 are not -1. For example, group 0's first row has 3 there, with
        // {0, 2, 4} and {4, 4, 4}; keep these counts matched when editing a row.
        unitTable = (new int[][][] {
            {
                {
                    0,
                    4,
                    0,
                    4,
                    0,
                    4,
                    3,
                    0,
                    2,
                    4,
                    -1,
                    -1,
                    4,
                    4,
                    4,
                    -1,
                    -1
                },
                {
                    4,
                    0,
                    0,
                    4,
                    4,
                    4,
                    2,
                    2,
                    1,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    4,
                    0,
                    4,
                    0,
                    4,
                    0,
                    3,
                    1,
                    3,
                    5,
                    -1,
                    -1,
                    4,
                    4,
                    4,
                    -1,
                    -1
                }
            },
            {
                {
                    0,
                    4,
                    4,
                    0,
                    4,
                    4,
                    2,
                    0,
                    3,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    0,
                    4,
                    4,
                    0,
                    4,
                    4,
                    2,
                    0,
                    3,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    4,
                    0,
                    0,
                    4,
                    4,
                    4,
                    2,
                    2,
                    1,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                }
            },
            {
                {
                    4,
                    0,
                    4,
                    4,
                    0,
                    4,
                    2,
                    1,
                    4,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    4,
                    0,
                    4,
                    4,
                    0,
                    4,
                    2,
                    4,
                    1,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    4,
                    0,
                    4,
                    0,
                    4,
                    0,
                    3,
                    1,
                    3,
                    5,
                    -1,
                    -1,
                    4,
                    4,
                    4,
                    -1,
                    -1
                }
            },
            {
                {
                    4,
                    0,
                    4,
                    4,
                    0,
                    0,
                    3,
                    5,
                    1,
                    4,
                    -1,
                    -1,
                    4,
                    4,
                    4,
                    -1,
                    -1
                },
                {
                    4,
                    0,
                    0,
                    4,
                    0,
                    4,
                    3,
                    2,
                    1,
                    4,
                    -1,
                    -1,
                    4,
                    4,
                    4,
                    -1,
                    -1
                },
                {
                    0,
                    4,
                    0,
                    4,
                    4,
                    0,
                    3,
                    0,
                    2,
                    5,
                    -1,
                    -1,
                    4,
                    4,
                    4,
                    -1,
                    -1
                }
            },
            {
                {
                    0,
                    4,
                    4,
                    0,
                    4,
                    4,
                    2,
                    0,
                    3,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    0,
                    4,
                    4,
                    0,
                    4,
                    4,
                    2,
                    0,
                    3,
                    -1,
                    -1,
                    -1,
                    4,
                    4,
                    -1,
                    -1,
                    -1
                },
                {
                    0,
                    0,
                    0,
                    0,
                    4,
                    4,
                    4,
                    1,
                    2,
                    3,
                    0,
                    -1,
                    4,
                    4,
                    4,
                    4,
                    -1
                }
            }
        });
    }

    /**
     * Returns the penalty as a negative number chosen by tens of levels: level 25 uses index 2 and
     * gives -750. level must be 0 to 49.
     */
    public static int leavePenalty(int level) {
        return -leavePenalties[level / 10];
    }

    /**
     * Returns -1 when value is below mode. Otherwise it returns 0 for mode 1, value - 1 for modes
     * 2 and 3, value - 2 for modes 4 and 5, and value - 3 for mode 6; for example, value 5 with
     * mode 4 gives 3. Any other mode at or below value gives 0.
     */
    public static int seatOffset(int value, int mode) {
        int result = 0;
        if (value < mode)
            return -1;
        switch (mode) {
            case 1: result = 0; break;
            case 2: case 3: result = value - 1; break;
            case 4: case 5: result = value - 2; break;
            case 6: result = value - 3; break;
        }
        return result;
    }

    /**
     * Takes the low four bits of code and subtracts 8, 7 or 6 for kind 2, 4 or 6; other kinds keep
     * the bits unchanged. For example, code 0x2B with kind 2 gives 11 - 8 = 3. The result is
     * negative when the low bits are below the amount subtracted.
     */
    public static int seatIndex(int kind, int code) {
        int result = code & 15;
        switch (kind) {
            case 2: result -= 8; break;
            case 4: result -= 7; break;
            case 6: result -= 6; break;
        }
        return result;
    }

    /**
     * A negative index returns 2. Otherwise the result is 2 - index * 3 / count in integer math,
     * which splits the indexes into thirds: with count 6, indexes 0 and 1 give 2, indexes 2 and 3
     * give 1, and indexes 4 and 5 give 0. count must not be 0 when index is 0 or more, and an
     * index at or beyond count gives a result below 0.
     */
    public static int rateFor(int level, int index, int count) {
        int result = 2;
        if (index >= 0)
            result = 3 - index * 3 / count - 1;
        return result;
    }

    /**
     * Remaining amount, never below zero: total 30 and spent 50 give 0, while total 50 and spent
     * 30 give 20.
     */
    public static int decay(int total, int spent) {
        return Math.max(total - spent, 0);
    }

    /**
     * True only when animState[0][8] is one less than animState[0][7], animState[0][10] equals
     * animState[0][9], and Layout.levelSizes[drawer.x][drawer.animIndex] is above 1.
     */
    public static boolean isAnimationDone(SpriteDrawer drawer) {
        return drawer.animState[0][8] == drawer.animState[0][7] - 1 
            && drawer.animState[0][10] == drawer.animState[0][9]
            && Layout.levelSizes[drawer.x][drawer.animIndex] > 1;
    }

    /* ---------- drawing ---------- */
    public static void drawFrame(Graphics g, int body, int highlight, int x, int y,
            int w, int h) {
        // drawRect covers w + 1 by h + 1 pixels, so the w - 1 by h - 1 fill that starts one pixel
        // in leaves exactly a one-pixel black border.
        g.setColor(0x000000);
        g.drawRect(x, y, w, h);
        g.setColor(body);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
    }

    /**
     * Paints one horizontal line per row, with green running from 59 on the top row to 152 on the
     * last and blue from 20 to 37. For example, with h = 3 the middle row gets green 59 + 93 / 2 =
     * 105 and blue 20 + 8 = 28.
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h,
            int architecture, int type) {
        for (int i = 0; i < h; i++) {
            int r = 0;
            int gr = 59;
            int b = 20;
            // A one-row gradient skips the scaling, which would divide by h - 1 = 0, and draws the
            // base colour.
            if (h != 1) {
                r += i / (h - 1);
                gr += i * 93 / (h - 1);
                b += i * 17 / (h - 1);
            }
            g.setColor((r << 16) | (gr << 8) | b);
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Repeats the sprite along one axis until total is covered, stepping by its height when
     * vertical and by its width otherwise. A tile that would pass total is shifted back so it ends
     * exactly at total; for example, step 10 and total 25 put tiles at 0, 10 and 15. Afterwards
     * the sprite's transform is set to 0, not to its earlier value.
     */
    public static void drawRow(Graphics g, Sprite sprite, int total,
            int x, int y, boolean vertical, int transform) {
        sprite.transform = transform;
        int offset = 0;
        int step = vertical ? sprite.height : sprite.width;
        int i = 0;
        while (offset < total) {
            if (offset + step > total)
                i = total - (offset + step);
            if (vertical)
                sprite.draw(g, x, y + offset + i);
            else
                sprite.draw(g, x + offset + i, y);
            offset += step;
        }
        sprite.transform = 0;
    }

    /**
     * Covers the rectangle column by column from its top-left corner. Edge tiles are drawn whole,
     * so they can reach past x + w and y + h.
     */
    public static void drawTiled(Graphics g, Sprite sprite, int x, int y,
            int w, int h) {
        int transform = 0;
        for (int i = x; i < x + w; i += sprite.width)
            for (int j = y; j < y + h; j += sprite.height)
                sprite.draw(g, i, j);
    }

    /**
     * Draws digits right to left: the units digit goes at x, and each next digit moves left by the
     * width of the digit just drawn, so 305 puts 5 at x, then 0, then 3. A score of 0 still draws
     * one digit because of the do-while. -1 and -2 draw sprites 10 and 11 instead, and other
     * negative scores draw nothing.
     */
    public static void drawNumber(Graphics g, Sprite sprite[], int score,
            int x, int y, int anchor, boolean frame) {
        // The frame is a square with sides twice the digit height, whose left edge is one height
        // left of x, and the digits move down half a height inside it.
        if (frame) {
            drawFrame(g, 0xF2B700, 0x000000, x - sprite[0].height, y,
                    sprite[0].height << 1, sprite[0].height << 1);
            y += sprite[0].height >> 1;
        }
        if (score >= 0) {
            do {
                int digit = score % 10;
                score /= 10;
                sprite[digit].draw(g, x, y, anchor);
                x -= sprite[digit].width;
            } while (score > 0);
        } else if (score == -1) {
            sprite[10].draw(g, x, y, anchor);
        } else if (score == -2) {
            sprite[11].draw(g, x, y, anchor);
        }
    }

    /* ---------- indexed loaders ---------- */
    public static Sprite[] loadSpriteArray(int baseID, int count) {
        // Loads count sprites with consecutive ids baseID to baseID + count - 1; loadStrings does
        // the same for strings.
        Sprite[] result = new Sprite[count];
        for (int i = 0; i < count; i++)
            result[i] = Images.loadSprite(baseID + i);
        return result;
    }

    public static String[] loadStrings(int baseID, int count) {
        String[] result = new String[count];
        for (int i = 0; i < count; i++)
            result[i] = ResourceCache.getString(baseID + i);
        return result;
    }
}
