import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas: hands painting, the game loop, show/hide
 * notifications and key presses to {@link Game}.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** True when the left and right soft keys are swapped. */
    public static boolean softKeysSwapped = false;

    /** Set to 1 when a trial-over screen has been requested. */
    public static int pendingAction;

    /** Count-down decremented by the menu controller. */
    public static int cooldown;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Sets the soft key swap from the JAD setting.
     *
     * @param value true to swap the soft keys
     */
    public static void setSoftKeysSwapped(boolean value) {
        softKeysSwapped = value;
    }

    /**
     * Asks the platform to open a URL.
     *
     * @param m   the MIDlet
     * @param url the URL to open
     */
    public static void openUrl(MIDlet m, String url) {
        try {
            // Any exception from platformRequest is swallowed; the caller never learns whether the
            // URL opened.
            m.platformRequest(url);
        } catch (Exception e) {
        }
    }

    protected void paint(Graphics g) {
        Game.paint(g);
    }

    public void run() {
        Game.runLoop();
    }

    protected void showNotify() {
        // While Game.ignoreNotify is set, visibility changes neither resume nor pause the game.
        if (!Game.ignoreNotify) {
            Game.resumeGame();
        }
    }

    protected void hideNotify() {
        if (!Game.ignoreNotify) {
            Game.pauseGame();
        }
    }

    protected void keyPressed(int keyCode) {
        // A key that handleKey consumes sets neither flag nor action bits.
        if (!Game.handleKey(keyCode)) {
            int bit = keyBit(keyCode);
            Game.setFlag(bit);
            Game.setAction(bit);
        }
    }

    protected void keyReleased(int keyCode) {
        // Release clears only the pending-action bit; the flag set on press stays.
        Game.pendingActions &= ~keyBit(keyCode);
    }

    /**
     * Maps a key code to its flag bit: digits first (d gives 1 << (20 - d)),
     * then '*' and '#', then the game actions.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digit 0 gives 1 << 20 and digit 9 gives 1 << 11, all above '*' (1 << 9), '#' (1 <<
            // 10) and the actions (bits 4-8).
            return 1 << (20 - (keyCode - KEY_NUM0));
        }
        if (keyCode == KEY_STAR) {
            return 512;
        }
        if (keyCode == KEY_POUND) {
            return 1024;
        }
        int action = 0;
        try {
            // getGameAction may throw for codes with no meaning; such keys, like unmapped ones,
            // give 0 and change no bits.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case FIRE:
                return 16;
            case RIGHT:
                return 32;
            case LEFT:
                return 64;
            case DOWN:
                return 128;
            case UP:
                return 256;
        }
        return 0;
    }
}
