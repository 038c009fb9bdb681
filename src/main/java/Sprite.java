/*
 * Holds an image decoded from bytes, or shares another sprite's image with its own width and
 * height, and draws it. A whole image with no transform goes through drawImage; a region sprite or
 * any non-zero transform goes through drawRegion with the region origin, size and transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private Image image;
    private boolean isSubRegion = false;
    private int regionX;
    private int regionY;

    public int width;
    public int height;
    /**
     * Transform passed to drawRegion; zero lets a whole image use the plain drawImage path.
     */
    public int transform;

    protected Sprite(byte[] data)
    {
        image = Image.createImage(data, 0, data.length);
        width = image.getWidth();
        height = image.getHeight();
        isSubRegion = false;
    }

    protected Sprite(Sprite source, int offsetX, int offsetY, int regionWidth, int regionHeight)
    {
        width = regionWidth;
        height = regionHeight;
        // The image reference is shared, so both sprites draw from the same image.
        image = source.image;
        regionX = 0;
        regionY = 0;
        isSubRegion = true;
    }

    public final void draw(Graphics g, int x, int y)
    {
        // 20 = TOP | LEFT
        draw(g, x, y, 20);
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        int screenX = x;
        int screenY = y;

        if (!isSubRegion && transform == 0)
        {
            g.drawImage(image, screenX, screenY, anchor);
        }
        else
        {
            g.drawRegion(image, regionX, regionY, width, height, transform, screenX, screenY, anchor);
        }
    }
}
