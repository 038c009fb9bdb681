import javax.microedition.lcdui.Graphics;

public final class ScreenPainter
{
    /**
     * Fills the entire screen with a solid black color.
     */
    public static void fillBlack(Graphics g, int unused)
    {
        g.setColor(0);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Resets the clip rectangle of the Graphics context to the full screen size.
     */
    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }
}
