import javax.microedition.lcdui.Graphics;

/**
 * Module 0: the loading screen. Loads the shared resources on entry,
 * shows a progress bar and runs the background loader; when the loader
 * has finished it leaves for module 1.
 */
public final class MessageText {

    /** Label drawn on the loading screen. */
    public static String currentLabel;

    /** Loading caption drawn above the progress bar. */
    public static String loadingText;

    /** Background loader thread, started on the first tick. */
    private static Thread loader;

    /**
     * The paint message: data is the Graphics to draw on.
     */
    public static boolean handleMessage(int id, int param, Object data) {
        boolean handled = false;
        switch (id) {
            case -2000000010:
                Graphics g = (Graphics) data;
                // The caption sits one font line plus 2 px above the bar's top; with a 320 px
                // screen and a 16 px font, barTop is 152 and the caption's top is 134.
                int barTop = Game.screenHeight / 2 - Game.font.height / 2;
                Game.font.drawString(g, currentLabel, Game.screenWidth / 2, Game.screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
                Game.font.drawString(g, loadingText, Game.screenWidth / 2, barTop - Game.font.height - 2, Graphics.TOP | Graphics.HCENTER);
                // not handled: MessageBox draws the progress bar
                break;
            case -2000000009:
                // loader is never cleared, so on a later entry to this module the finished thread
                // is seen at once and the module leaves on the first tick.
                if (loader == null) {
                    loader = Game.startThread(0, null);
                } else if (!loader.isAlive()) {
                    // loading done: leave for module 1
                    Game.state = -1;
                }
                break;
            case -2000000007:
                MessageBox.showProgress(null, null, Game.font);
                // The bar is centred on the screen, two thirds of the screen wide and one font
                // line high.
                MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, Game.font.height, 0x30);
                MessageBox.progress = 0;
                Game.state = 0;
                // handled, so MessageBox does not reset the bar
                handled = true;
                break;
            case -2000000006:
                Game.loadResources();
                break;
            case -2000000004:
                // Reported as handled, with nothing else done.
                handled = true;
                break;
        }
        // False lets the caller run its own handling of the message.
        return handled;
    }
}
