/*
 * Builds Sprite objects from resource bytes, and draws a sprite under a transform combined with a
 * tint, restoring the sprite's own transform afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class Images {

    /* ---------- sprite loading ---------- */
    public static Sprite loadSprite(byte[] data) {
        return new Sprite(data);
    }

    /**
     * Copies header over data from offset 41 only while the sprite is built, then writes the saved
     * bytes back, so data is unchanged on return; data needs at least 41 + header.length bytes.
     */
    public static Sprite loadSpriteSwapped(byte[] data, byte[] header) {
        int length = header.length;
        byte[] saved = new byte[length];
        System.arraycopy(data, 41, saved, 0, length);
        System.arraycopy(header, 0, data, 41, length);
        Sprite sprite = loadSprite(data);
        System.arraycopy(saved, 0, data, 41, length);
        return sprite;
    }

    /**
     * Resources of this type are built from two other resources, the sprite data and a header,
     * whose ids readIntAt takes at count and count + 1.
     */
    public static Sprite loadSprite(int id) {
        if (ResourceCache.getResourceType(id) == 100663296) {
            int count = ResourceCache.getResourceIndex(id);
            int[] headerIds = { TextFormatter.readIntAt("\0\0", count), TextFormatter.readIntAt("\0\0", count + 1) };
            return loadSpriteSwapped(ResourceCache.getResource(headerIds[0]), ResourceCache.getResource(headerIds[1]));
        } else {
            return loadSprite(ResourceCache.getResource(id));
        }
    }

    /* ---------- sprite drawing ---------- */
    public static void drawFrame(Graphics g, Sprite sprite, int x, int y, int tint) {
        // A sprite with transform 0 takes the tint directly; otherwise bits of the tint are XORed
        // into its transform.
        int transform = sprite.transform;
        int flip = (transform == 0) ? tint : transform ^ ((tint & 4) |
            ((tint << (transform >> 2)) & 2) | ((tint >> (transform >> 2)) & 1));
        sprite.transform = flip;
        sprite.draw(g, x, y);
        sprite.transform = transform;
    }
}
