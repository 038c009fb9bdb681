import java.io.DataInputStream;

/**
 * Layout manager — reads layout data via {@link ResourceCache} and
 * loads the tile sprites each layout needs.
 */
public final class Layout {

    static int[] tileIds;

    /** Data blocks applied to tile sprite data, indexed by {@link #tileLinks}. */
    static byte[][] tileSets;

    static byte[] elementTypes;

    /** Resource id of each tile sprite. */
    static int[] elementColors;

    /** Tile widths (height when the tile flag 4 is set). */
    static short[] elementWidths;

    /** Tile heights (width when the tile flag 4 is set). */
    static short[] elementHeights;

    /** Index into {@link #tileSets} for each tile, or -1. */
    static byte[] tileLinks;

    /** Tile flags. */
    static byte[] tileFlags;

    /** Packed group size (high nibble) and offset in the group (low nibble) of each tile. */
    static byte[] tileRegions;

    /** Loaded tile sprites. */
    static Sprite[] sprites;

    static short[] entryCounts;

    static short[][] entryKeys;

    static short[][] entryElements;

    static short[][] entryDx;

    static short[][] entryDy;

    // ── Per-layout data ──────────────────────────────────────────────────────

    /** Whether each layout's data has been read. */
    static boolean[] loadedFlags;

    /** Number of frame groups per layout. */
    static short[] sheetCounts;

    /** Entry count of each frame group. */
    static byte[][] sheetRows;

    /** Element drawn by each frame group entry. */
    static short[][][] partElements;

    /** X offset of each frame group entry. */
    static short[][][] partX;

    /** Y offset of each frame group entry. */
    static short[][][] partY;

    /** Number of sequences per layout. */
    static short[] levelCounts;

    /** Entry count of each sequence. */
    static short[][] levelSizes;

    /** Index of each sequence entry. */
    static short[][][] levelRows;

    /** Time of each sequence entry (stored value times 10). */
    static int[][][] levelTimes;

    /** Number of sprite masks per layout. */
    static byte[] levelFlags;

    /** Whether the sprites of each mask have been loaded. */
    static boolean[][] levelDone;

    /** 369-bit masks of the tile sprites each mask needs. */
    static int[][][] levelMasks;

    /** Type byte of each mask. */
    static byte[][] levelTypes;

    /**
     * Reads the data of a layout on first use, then loads the sprites of
     * one of its masks in two passes: the first registers the resource
     * ids, the second creates the sprites.
     *
     * @param level the layout index
     * @param world the mask index within the layout
     */
    public static void setLayout(int level, int world) {
        if (level == -1 || world == -1) return;

        try {
            // Load the layout resource
            if (!loadedFlags[level]) {
                loadedFlags[level] = true;

                DataInputStream dis = new DataInputStream(ResourceCache.openStream(level + 50332225));

                // Read the frame groups
                short animGroups = dis.readShort();
                sheetCounts[level] = animGroups;
                sheetRows[level] = new byte[animGroups];
                partElements[level] = new short[animGroups][];
                partX[level] = new short[animGroups][];
                partY[level] = new short[animGroups][];

                for (int g = 0; g < animGroups; g++) {
                    byte frames = dis.readByte();
                    sheetRows[level][g] = frames;
                    partElements[level][g] = new short[frames];
                    partX[level][g] = new short[frames];
                    partY[level][g] = new short[frames];
                    for (int f = 0; f < frames; f++) {
                        partElements[level][g][f] = dis.readShort();
                        partX[level][g][f] = dis.readShort();
                        partY[level][g][f] = dis.readShort();
                    }
                }

                // Read the sequences
                short levels = dis.readShort();
                levelCounts[level] = levels;
                levelSizes[level] = new short[levels];
                levelRows[level] = new short[levels][];
                levelTimes[level] = new int[levels][];
                for (int i = 0; i < levels; i++) {
                    byte rows = dis.readByte();
                    levelSizes[level][i] = rows;
                    levelRows[level][i] = new short[rows];
                    levelTimes[level][i] = new int[rows];
                    for (int r = 0; r < rows; r++) {
                        levelRows[level][i][r] = dis.readShort();
                        int frames = dis.readShort();
                        levelTimes[level][i][r] = frames * 10;
                    }
                }

                // Read the sprite masks
                byte count = dis.readByte();
                levelFlags[level] = count;
                levelDone[level] = new boolean[count];
                levelMasks[level] = new int[count][];
                levelTypes[level] = new byte[count];
                for (int i = 0; i < count; i++) {
                    int types = 369;
                    int len = types / 32;
                    if (types % 32 != 0) {
                        ++len;
                    }
                    int[] mask = new int[len];
                    for (int j = 0; j < len; j++) {
                        mask[j] = dis.readInt();
                    }
                    levelMasks[level][i] = mask;
                    int masked = dis.readByte();
                    levelTypes[level][i] = (byte) masked;
                }
                dis.close();
            }

            // Load the sprites of this mask
            if (!levelDone[level][world]) {
                levelDone[level][world] = true;
            } else {
                return;
            }
            for (int pass = 0; pass < 2; pass++) {
                for (int j = 0; j < 369; j++) {
                    if ((levelMasks[level][world][j / 32] & 1 << j % 32) != 0 && sprites[j] == null) {
                        byte[] data = null;
                        Sprite sprite = null;
                        int id = elementColors[j];
                        sprite = findLoadedSprite(j, -1);
                        if (sprite == null) {
                            if (pass == 0) {
                                ResourceCache.registerPending(id);
                            } else {
                                data = ResourceCache.getResource(id);
                                sprite = tileLinks[j] != -1 ? Images.loadSpriteSwapped(data, tileSets[tileLinks[j]]) : new Sprite(data);
                            }
                        }
                        if (sprite != null) {
                            sprites[j] = sprite;
                            elementWidths[j] = (short) ((tileFlags[j] & 4) == 0 ? sprite.width : sprite.height);
                            elementHeights[j] = (short) ((tileFlags[j] & 4) == 0 ? sprite.height : sprite.width);
                        }
                    }
                }
                if (pass == 0) {
                    ResourceCache.processPending();
                    continue;
                }
                ResourceCache.releasePending();
            }
        } catch (Throwable t) {
            // Swallow all errors
        }
    }

    /**
     * Returns the first already-loaded sprite of the group that a tile
     * belongs to; the group size and the tile's offset in it are packed
     * in {@link #tileRegions}.
     *
     * @param leftId    the tile index
     * @param direction unused
     * @return the sprite if found, null otherwise
     */
    private static Sprite findLoadedSprite(int leftId, int direction) {
        byte byteVal = tileRegions[leftId];
        int rangeSize = byteVal >> 4 & 0xf;
        int leftOffset = byteVal & 0xf;
        int rangeStart = leftId - leftOffset;
        int rangeEnd = rangeStart + rangeSize;
        for (int i = rangeStart; i < rangeEnd; i++) {
            Sprite sprite = sprites[i];
            if (sprite != null) {
                return sprite;
            }
        }
        return null;
    }
}
