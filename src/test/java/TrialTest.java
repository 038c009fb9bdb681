/*
 * Checks the trial limits through GameHost, which starts the game with the given attribute lines,
 * presses keys, and reads or calls members by class and name. One test passes the single allowed
 * level, one waits out a 2 s play time, and one checks the trial texts in the main and pause
 * menus. The helpers follow the menu order: openLevelSelection from the main menu, a fire on a
 * level, then play once the level start screen shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** A distributor's trial JAD (ms-demoMode with ms-demoLevels or ms-demoDuration): both limits hold. */
public class TrialTest {
    /**
     * These are Game.state values; the limit screen (state 19) leads by fire to 13.
     */
    static final int LEVEL_SELECTION = 13, TRIAL_OVER = 21;

    @Test
    public void passingTheLastAllowedLevelEndsTheTrialAndNoLaterLevelCanBeChosen() throws Exception {
        GameHost game = GameHost.start("ms-demoMode: 1", "ms-demoLevels: 1");
        assertTrue(openLevelSelection(game).contains(" 1 "));
        game.press(GameHost.FIRE);
        play(game);
        // The point is the limit, not the play (level 1 is the tutorial): the shift is passed at once.
        PlayTest.finishWith(game, 999999);
        game.press(GameHost.FIRE);
        // With the last allowed level passed, fire on the result screen leads to state 21 in
        // screen mode 1.
        game.waitFor("trial over", () -> game.i("Game", "screenMode") == 1 && game.i("Game", "state") == TRIAL_OVER);
        game.press(GameHost.FIRE);
        assertEquals("fire does not go on", TRIAL_OVER, game.i("Game", "state"));
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(0, game.i("Game", "state"));
        assertTrue("the level counts as passed", game.i("Menu", "count") >= 1);
        openLevelSelection(game);
        // Right then up would step past level 1; with ms-demoLevels 1, currentLevel stays 0.
        game.press(GameHost.RIGHT);
        game.press(GameHost.UP);
        assertEquals(0, game.i("MenuController", "currentLevel"));
    }

    @Test
    public void afterTheAllowedPlayTimePlayStopsAtTheTrialOverScreen() throws Exception {
        GameHost game = GameHost.start("ms-demoMode: 1", "ms-demoDuration: 2");
        assertTrue(openLevelSelection(game).contains(" 2 "));
        game.press(GameHost.FIRE);
        game.waitFor("level start", () -> game.i("Game", "screenMode") == 2 && game.i("Game", "state") == 1);
        // Timing starts at the fire that leaves the level start screen, so the 1900 to 5000 ms
        // window brackets the 2 s limit with slack for waiting.
        long start = System.currentTimeMillis();
        game.press(GameHost.FIRE);
        game.waitFor("trial over", () -> game.i("Game", "screenMode") == 1 && game.i("Game", "state") == TRIAL_OVER);
        long took = System.currentTimeMillis() - start;
        assertTrue("after the 2 s, took " + took, took >= 1900 && took < 5000);
        assertEquals("\n" + string(game, 570360368), text(game));
    }

    @Test
    public void theMenuTrialEntryAndThePauseMenuTrialExitShowTheirTexts() throws Exception {
        GameHost game = GameHost.start("ms-demoMode: 1", "ms-demoLevels: 3");
        game.press(GameHost.FIRE);
        // Fire on the first main menu entry gives state 20, whose text matches the trial over
        // screen.
        assertEquals(20, game.i("Game", "state"));
        assertEquals("\n" + string(game, 570360368), text(game));
        game.press(GameHost.SOFT_RIGHT);
        openLevelSelection(game);
        game.press(GameHost.FIRE);
        play(game);
        game.press(GameHost.SOFT_RIGHT);
        List<?> items = Arrays.asList((String[]) game.get("MessageBox", "lines"));
        assertFalse("no restart", items.contains(string(game, 570360349)));
        assertEquals("trial exit last", string(game, 570360380), items.get(3));
        // Three down presses move from index 0 to 3, the trial exit, which leads to the trial over
        // screen.
        for (int i = 0; i < 3; i++) game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        game.waitFor("trial screen", () -> game.i("Game", "screenMode") == 1 && game.i("Game", "state") == TRIAL_OVER);
    }

    /** Main menu: the trial entry, its limit screen (whose text it returns), then the level selection. */
    private static String openLevelSelection(GameHost game) throws Exception {
        // Entry 1 of the main menu is the trial entry.
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertEquals(19, game.i("Game", "state"));
        String limits = text(game);
        game.press(GameHost.FIRE);
        assertEquals(LEVEL_SELECTION, game.i("Game", "state"));
        return limits;
    }

    private static void play(GameHost game) throws Exception {
        game.waitFor("level start", () -> game.i("Game", "screenMode") == 2 && game.i("Game", "state") == 1);
        game.press(GameHost.FIRE);
        assertEquals(0, game.i("Game", "state"));
    }

    private static String text(GameHost game) {
        return ((String[]) game.get("MessageBox", "lines"))[0];
    }

    private static String string(GameHost game, int id) throws Exception {
        return (String) game.call("ResourceCache", "getString", id);
    }
}
