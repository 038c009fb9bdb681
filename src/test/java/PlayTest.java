/*
 * Plays the game through keys, as a player would. The first test passes level 1 at once with
 * addGold and endLevel, then plays level 2 with the serve helper until the result, checking the
 * best score, the expert flag and the count of open levels. The second test visits each entry of
 * the pause menu. The third restarts the emulator with a file record store to show that progress
 * is kept and that a damaged record is dropped. The static helpers are also used by PlayRulesTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;


import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;

/** Issue 10: a level from level selection to its result, the pause menu, and progress kept across a restart. */
public class PlayTest {
    @Test
    public void playsALevelToAPassAndGoesOnToTheNext() throws Exception {
        GameHost game = GameHost.start();
        enterFirstLevel(game);
        game.press(GameHost.FIRE);
        // Reaching exactly the target is enough to pass.
        finishWith(game, game.i("BattleScreen", "target")); // level 1 is the tutorial: TutorialTest plays it
        game.press(GameHost.FIRE);
        game.waitFor("level 2", () -> game.i("Game", "state") == 1 && game.i("BattleScreen", "level") == 1);
        assertEquals(game.call("ResourceCache", "getString", 570360220), game.get("MenuController", "pendingMessage"));
        game.press(GameHost.FIRE);
        // A whole level played by serve may take a long time, so 150 seconds are allowed. The loop
        // leaves play, state 0, when the result (state 2) shows.
        long end = System.currentTimeMillis() + 150000;
        while (game.i("Game", "state") == 0 && System.currentTimeMillis() < end) {
            serve(game);
        }
        assertEquals("the result shows", 2, game.i("Game", "state"));
        int gold = game.i("BattleScreen", "gold");
        assertTrue("passed with " + gold, gold >= game.i("BattleScreen", "target"));
        // Level 2's best is stored at index 1. Its flag must be true only if the gold reached
        // maxValue, and the count of open levels becomes 2.
        assertEquals("best recorded", gold, ((int[]) game.get("Menu", "values"))[1]);
        assertEquals("expert flag", gold >= game.i("BattleScreen", "maxValue"), ((boolean[]) game.get("Menu", "flags"))[1]);
        assertEquals("next level open", 2, game.i("Menu", "count"));
        game.press(GameHost.FIRE);
        game.waitFor("the next level's start", () -> game.i("Game", "state") == 1 && game.i("BattleScreen", "level") == 2);
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuits() throws Exception {
        GameHost game = GameHost.start();
        // The border width is read before play, so that after quitting it can be compared with its
        // value on the main menu.
        int border = game.i("MessageBox", "borderWidth");
        enterFirstLevel(game);
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_RIGHT);
        assertEquals("back key pauses", 3, game.i("Game", "state"));
        game.press(GameHost.FIRE);
        assertEquals("resume", 0, game.i("Game", "state"));
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        // This is polled, because the pause after pauseApp may not be immediate.
        game.waitFor("pause when hidden", () -> game.i("Game", "state") == 3);
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        // Each pick counts DOWN presses from the top of the pause menu and then checks the state
        // that the entry opens; SOFT_RIGHT goes back each time.
        pick(game, 2, 5); // options (sound)
        game.press(GameHost.SOFT_RIGHT);
        pick(game, 3, 4); // help
        game.press(GameHost.SOFT_RIGHT);
        pick(game, 1, 6); // restart, behind a prompt
        // Confirming the restart prompt leads to the level-start dialog, state 1, and FIRE then
        // resumes play.
        pick(game, 1, 1);
        game.press(GameHost.FIRE);
        assertEquals(0, game.i("Game", "state"));
        game.press(GameHost.SOFT_RIGHT);
        // Quit also asks first; DOWN then FIRE confirms it and returns to the main menu.
        pick(game, 4, 6); // quit, behind a prompt
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        game.waitFor("main menu", () -> game.i("Game", "screenMode") == 1 && game.i("Game", "state") == 0);
        assertEquals("border as before play", border, game.i("MessageBox", "borderWidth"));
        assertTrue(game.b("MessageBox", "frameEnabled"));
    }

    /** MicroEmulator's file record store under user.home, and a second emulator that loads the game afresh; a damaged record is dropped. */
    @Test
    public void progressSurvivesARestart() throws Exception {
        // Clears the file store that earlier runs left, so the first start has no progress.
        File[] stores = new File(Config.getConfigPath(), "suite-Table Service").listFiles();
        for (int i = 0; stores != null && i < stores.length; i++) stores[i].delete();
        GameHost game = GameHost.startWithFileStore();
        enterFirstLevel(game);
        game.press(GameHost.FIRE);
        // Passes level 1 with 400, which becomes its best score.
        finishWith(game, 400);
        // FIRE twice begins level 2, and the pause menu then quits to the main menu, so only level
        // 1's result is in the store.
        game.press(GameHost.FIRE); // start of level 2
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_RIGHT);
        pick(game, 4, 6);
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        exit(game);

        GameHost again = GameHost.startWithFileStore();
        // A count of 1 and a best of 400 at index 0 come back from the file after a fresh start.
        assertEquals(1, again.i("Menu", "count"));
        assertEquals(400, ((int[]) again.get("Menu", "values"))[0]);
        again.press(GameHost.FIRE);
        again.waitFor("level selection", () -> again.i("Game", "state") == 13);
        // The level index starts at 0, so 1 means the selection opens on level 2; LEFT then shows
        // level 1's line with its 400.
        assertEquals("the next level is open", 1, again.i("MenuController", "currentLevel"));
        again.press(GameHost.LEFT);
        String best = new String(((char[][]) again.get("MainMenu", "lineBuffers"))[1]);
        assertTrue(best, best.contains("400"));

        again.press(GameHost.SOFT_RIGHT);
        exit(again);
        // The record is overwritten with only two bytes after the MIDlet has closed, through the
        // classes its loader left. The next start must then discard the record and start with no
        // progress.
        again.call("RecordStorage", "writeRecord", 0, 1, new byte[] {0, 0});
        GameHost damaged = GameHost.startWithFileStore();
        assertEquals("a damaged record starts afresh", 0, damaged.i("Menu", "count"));
        assertEquals(0, ((int[]) damaged.get("Menu", "values"))[0]);
    }

    /** Waits for the main menu, chooses Exit there and confirms it. */
    static void exit(GameHost game) throws Exception {
        game.waitFor("main menu", () -> game.i("Game", "screenMode") == 1 && game.i("Game", "state") == 0);
        // The helper presses DOWN until the selected text is the exit string, so it works whether
        // or not the menu has the extra campaign entry.
        Object exit = game.call("ResourceCache", "getString", 570360276);
        while (!exit.equals(game.call("MessageBox", "getSelectedText"))) game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        // FIRE opens the prompt, and DOWN then FIRE confirms it.
        game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        game.waitFor("the game closed", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    static void enterFirstLevel(GameHost game) throws Exception {
        // FIRE on the first menu entry opens level selection (state 13), and FIRE there starts the
        // chosen level. The caller presses FIRE once more to leave the dialog and play.
        game.press(GameHost.FIRE);
        game.waitFor("level selection", () -> game.i("Game", "state") == 13);
        game.press(GameHost.FIRE);
        game.waitFor("the level-start dialog", () -> game.i("Game", "screenMode") == 2 && game.i("Game", "state") == 1);
    }

    /** Ends the level in play at once with the given tips and waits for its result. */
    static void finishWith(GameHost game, int gold) throws Exception {
        // Gold is added first, so endLevel judges the level with it.
        game.call("BattleScreen", "addGold", gold);
        game.call("BattleScreen", "endLevel");
        game.waitFor("the result", () -> game.i("Game", "state") == 2);
    }

    /** Moves down the open menu and fires, expecting the given state. */
    static void pick(GameHost game, int down, int state) throws Exception {
        for (int i = 0; i < down; i++) game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
        assertEquals(state, game.i("Game", "state"));
    }

    static Object f(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Reads a numeric field of a game object as an int, whatever its declared width.
     */
    static int n(Object o, String name) throws Exception {
        return ((Number) f(o, name)).intValue();
    }

    /** One waiter's decision, as a player reads the screen: seat, then order, ticket, food, serve, pay, clear. */
    static void serve(GameHost game) throws Exception {
        // While the waiter is still walking its path or has queued actions, it waits, so that one
        // key is pressed per decision and orders do not pile up.
        if (game.i("HelpScreen", "pathIndex") != game.i("HelpScreen", "pathEnd")
                || game.i("HelpScreen", "queueHead") != game.i("HelpScreen", "queueTail")) {
            Thread.sleep(100);
            return;
        }
        Object[] units = (Object[]) game.get("BattleScreen", "units");
        Vector queue = (Vector) game.get("BattleScreen", "queue");
        int[] hands = (int[]) game.get("HelpScreen", "actions");
        int[] lanes = (int[]) game.get("HelpScreen", "actionUnits");
        int[] counter = (int[]) game.get("BattleScreen", "slotItems");
        // Seating comes first: a table with a lane, in state 0 with no group, and enough seats for
        // the head of the queue. FIRE is pressed, then the table's key, '0' + lane - 4, so lane 5
        // gives '1'.
        for (Object u : units) {
            if (queue.size() > 0 && n(u, "laneIndex") != -1 && n(u, "state") == 0 && f(u, "card") == null
                    && n(u, "slotCount") >= n(queue.elementAt(0), "slotCount")) {
                game.press(GameHost.FIRE);
                game.press('0' + n(u, "laneIndex") - 4);
                return;
            }
        }
        // Next, each of the two hands is checked: hand values 1 and 4 map to fixed keys, and 3
        // maps to the key of the table its action unit names.
        for (int i = 0; i < 2; i++) {
            int key = hands[i] == 1 ? '1' : hands[i] == 4 ? '3' : hands[i] == 3 ? '0' + lanes[i] - 4 : 0;
            if (key != 0) {
                game.press(key);
                return;
            }
        }
        // Last, a table is served when it is in state 2 or 6, in state 3 with an item on the
        // counter carrying its lane, or in state 7 with no group and not ready.
        for (Object u : units) {
            int lane = n(u, "laneIndex"), state = n(u, "state");
            boolean food = false;
            for (int item : counter) food |= item == lane;
            if (lane != -1 && (state == 2 || state == 6 || state == 3 && food
                    || state == 7 && f(u, "card") == null && !(Boolean) f(u, "ready"))) {
                game.press('0' + lane - 4);
                return;
            }
        }
        // With nothing to do, it sleeps instead of spinning.
        Thread.sleep(100);
    }
}
