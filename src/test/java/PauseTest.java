/*
 * Checks that the game pauses on both routes the platform offers, the MIDlet's pauseApp and the
 * canvas's hideNotify, and resumes through startApp or showNotify. One test drives the two routes
 * in turn through a shared helper, which checks the paused flag, waits for the emulated screen's
 * centre pixel to turn black, runs the resume step, and then presses DOWN to prove the menu takes
 * keys again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;

public class PauseTest {
    @Test
    public void hidingTheMidletPausesOnThePausedScreenAndShowingResumes() throws Exception {
        GameHost game = GameHost.start();
        // MIDletAccess gives the test pauseApp and startApp, which are protected on MIDlet itself.
        MIDletAccess app = MIDletBridge.getMIDletAccess(game.midlet);
        Object canvas = game.get("Game", "canvas");

        app.pauseApp();
        // The lambda returns true only so that startApp fits the Check interface; its result is
        // ignored.
        assertPausedThenResumes(game, () -> {
            app.startApp();
            return true;
        });
        notify(canvas, "hideNotify");
        assertPausedThenResumes(game, () -> notify(canvas, "showNotify"));
    }

    private void assertPausedThenResumes(GameHost game, GameHost.Check show) throws Exception {
        // The selection is read before resuming, so the DOWN press afterwards must move it by one,
        // for example from 2 to 3.
        int selected = (Integer) game.call("MessageBox", "getSelectedIndex");
        assertTrue(game.b("Game", "paused"));
        // The mask drops the alpha byte that getRGB returns, so only the colour is compared with
        // black.
        game.waitFor("the PAUSED screen to be black", () -> (centrePixel() & 0xffffff) == 0);
        show.holds();
        assertTrue(!game.b("Game", "paused"));
        game.press(GameHost.DOWN);
        assertEquals(selected + 1, game.call("MessageBox", "getSelectedIndex"));
        assertTrue(centrePixel() != 0);
    }

    /**
     * Canvas declares hideNotify and showNotify as protected, so they are called by reflection; it
     * returns true so it can serve as a Check.
     */
    private static boolean notify(Object canvas, String name) throws Exception {
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(canvas);
        return true;
    }

    /** The pixel in the middle of the emulated phone screen, as last painted. */
    private static int centrePixel() throws Exception {
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        // The emulator context is a private field of Common, read off the running emulator
        // instance; the cast below holds for the headless display.
        EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        Image screen = ((NoUiDisplayComponent) context.getDisplayComponent()).getDisplayImage();
        int[] rgb = new int[1];
        // Reads a single pixel at the centre of the last painted display image.
        screen.getRGB(rgb, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
        return rgb[0];
    }
}
