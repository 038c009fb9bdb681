/*
 * Drives the game through GameHost to check an endless shift: startShift unlocks and starts one
 * shift from the main menu, then each test reads fields and calls methods by class and member name
 * while pressing keys. One test reaches the target, lets every life run out, and checks the result
 * screen, the gold and the recorded best. The other earns an upgrade, picks it with the arrow keys
 * and checks that it was applied without changing the gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Issue 11: an endless shift with lives, the stepping target and the upgrade choice. */
public class CampaignTest {
    @Test
    public void aShiftEndsWhenItsLivesAreGoneAndKeepsItsBest() throws Exception {
        GameHost game = startShift(2); // the third shift of the first row: three lives
        assertEquals(3, game.i("BattleScreen", "pipCount"));
        int target = game.i("BattleScreen", "target");
        // Adding exactly the target's worth of gold meets the target, so it must step up.
        game.call("BattleScreen", "addGold", target);
        assertTrue("the target steps up", game.i("BattleScreen", "target") > target);
        // A two-minute bound makes a stalled shift fail the test instead of hanging it.
        long end = System.currentTimeMillis() + 120000;
        int lives = 3;
        // State 0 is play; lives are polled every 200 ms until the shift ends.
        while (game.i("Game", "state") == 0 && System.currentTimeMillis() < end) {
            int now = game.i("BattleScreen", "pipCount");
            assertTrue("lives only drop", now <= lives);
            lives = now;
            Thread.sleep(200);
        }
        assertEquals("the endless result", 2, game.i("Game", "state"));
        assertEquals(0, game.i("BattleScreen", "pipCount"));
        int gold = game.i("BattleScreen", "gold");
        // With the target's worth added, three lost lives at 500 each leave target − 1500; for
        // example, a target of 1000 leaves −500.
        assertTrue("three angry groups cost 500 each", gold == target - 1500);
        // Index 2 matches the shift started with startShift(2).
        assertEquals("the shift's best", gold, ((int[]) game.get("Menu", "maxima"))[2]);
        assertEquals("the score summary", gold, ((int[]) game.call("Menu", "totals"))[3]);
    }

    @Test
    public void anEarnedUpgradeIsChosenWithTheKeysAndApplied() throws Exception {
        GameHost game = startShift(0);
        game.call("BattleScreen", "addGold", game.i("BattleScreen", "target"));
        int gold = game.i("BattleScreen", "gold");
        game.press(GameHost.FIRE);
        assertEquals("the upgrade choice", 7, game.i("Game", "state"));
        byte[] plan = (byte[]) game.get("BattleScreen", "dropPlan");
        assertEquals("a missing table is offered first", 5, plan[0]);
        game.press(GameHost.LEFT); // round to the last item, then on to the second
        game.press(GameHost.RIGHT);
        game.press(GameHost.RIGHT);
        // Plan entries 0..4 index this array; entry 5, the table, has no level field, so the
        // second item is chosen.
        String[] fields = {"cookLevel", "shoeLevel", "chairLevel", "coffeeLevel", "dessertLevel"};
        int before = game.i("BattleScreen", fields[plan[1]]);
        game.press(GameHost.FIRE);
        assertEquals("play resumes", 0, game.i("Game", "state"));
        assertEquals(before + 1, game.i("BattleScreen", fields[plan[1]]));
        assertEquals(0, game.i("BattleScreen", "bonusLeft"));
        assertEquals(gold, game.i("BattleScreen", "gold"));
    }

    /** Records a passed level so the main menu offers the endless shifts, then starts shift `variant` of the first row. */
    static GameHost startShift(int variant) throws Exception {
        GameHost game = GameHost.start();
        game.call("Menu", "record", 0, 0, 200);
        game.call("MainMenu", "buildMenu");
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_RIGHT);
        game.waitFor("main menu", () -> game.i("Game", "state") == 0);
        game.press(GameHost.DOWN);
        // The second main-menu entry must be the endless shifts, matched by its string id.
        assertEquals(game.call("ResourceCache", "getString", 570360270), game.call("MessageBox", "getSelectedText"));
        game.press(GameHost.FIRE);
        game.waitFor("shift selection", () -> game.i("Game", "state") == 14);
        for (int i = 0; i < variant; i++) game.press(GameHost.RIGHT);
        game.press(GameHost.FIRE);
        // screenMode 2 with state 1 is the shift's intro.
        game.waitFor("the shift's intro", () -> game.i("Game", "screenMode") == 2 && game.i("Game", "state") == 1);
        assertTrue(game.b("BattleScreen", "campaign"));
        game.press(GameHost.FIRE);
        // Play counts as started only once a group is queued.
        game.waitFor("play", () -> game.i("Game", "state") == 0 && ((Vector) game.get("BattleScreen", "queue")).size() > 0);
        return game;
    }
}
