/*
 * Tests the rules of play by calling the game's own methods on its own table and group objects,
 * not through keys. One class-wide setup starts a single emulator, enters level 1 and opens the
 * pause menu, so the play loop stands still. Each test first calls restart, which runs
 * startLevel(0) again and returns the fresh units array, so no test depends on table state that
 * another left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, on the game's own objects: the game is started, level 1 entered and
 * the pause menu opened, so the play loop stands still while a test works on the level.
 */
public class PlayRulesTest {
    /**
     * Static because the BeforeClass method runs once, so every test shares this one emulator.
     */
    static GameHost game;

    @BeforeClass
    public static void enterALevelAndPause() throws Exception {
        game = GameHost.start();
        PlayTest.enterFirstLevel(game);
        game.press(GameHost.FIRE);
        // Waiting for a group in the queue shows that the level has really begun before it is
        // paused.
        game.waitFor("the first group", () -> ((Vector) game.get("BattleScreen", "queue")).size() > 0);
        // SOFT_RIGHT pauses the game; state 3 is the pause menu asserted below.
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(3, game.i("Game", "state"));
    }

    @Test
    public void aGroupSitsOnlyAtATableWithEnoughSeatsAndTurnsThere() throws Exception {
        Object[] tables = restart(); // level 1: two seats at table 4, four at table 5
        // The first argument is the type, so this group has three guests with the colours 1, 2 and
        // 3. The two-seat table refuses it, and the four-seat table accepts it.
        Object group = group(0, 1, 2, 3);
        assertEquals(false, game.call("Unit", "assignCard", tables[0], group));
        assertNull(PlayTest.f(tables[0], "card"));
        assertEquals(true, game.call("Unit", "assignCard", tables[1], group));
        // The seats are cloned before the turn, because the comparison needs the old order. The
        // turn moves each seat one place on: turned[0] is seats[3] and turned[1] is seats[0].
        int[] seats = ((int[]) PlayTest.f(tables[1], "targetSlots")).clone();
        game.call("Unit", "rotateSlots", tables[1]);
        int[] turned = (int[]) PlayTest.f(tables[1], "targetSlots");
        for (int i = 0; i < 4; i++) assertEquals(seats[(i + 3) % 4], turned[i]);
        game.call("Unit", "release", tables[1]);
        assertEquals("reading the menu", 1, PlayTest.n(tables[1], "state"));
    }

    @Test
    public void aGroupKeepsItsOwnGuestsAndItsLifecycleApartFromTheTablePhases() throws Exception {
        Object[] tables = restart();
        // The array is changed after the group is built, and the group's slots[0] still reads 2,
        // so the group does not share the caller's array.
        int[] shared = {2, 3, 0, 0, 0, 0};
        Object group = game.loader.loadClass("Order").getConstructor(int.class, int.class, int.class, int[].class)
                .newInstance(0, 2, 0, shared);
        shared[0] = 5;
        assertEquals(2, ((int[]) PlayTest.f(group, "slots"))[0]);
        game.call("Order", "setState", group, 1);
        assertEquals("queued", 1, PlayTest.n(group, "state"));
        // Once queued, the patience timer equals stat 8; once seated, it equals stat 11.
        assertEquals("waiting costs patience", game.call("Order", "getStatValue", group, 8), PlayTest.f(group, "patienceTimer"));
        game.call("Unit", "assignCard", tables[1], group);
        game.call("Unit", "release", tables[1]);
        // Passing the table's own timer as the elapsed time makes its countdown run out in this
        // one call.
        game.call("Unit", "applyState", tables[1], PlayTest.n(tables[1], "timer"));
        assertEquals("wants to order", 2, PlayTest.n(tables[1], "state"));
        assertEquals("seated", 2, PlayTest.n(group, "state"));
        assertEquals(game.call("Order", "getStatValue", group, 11), PlayTest.f(group, "patienceTimer"));
        game.call("Unit", "retreat", tables[1]);
        assertEquals("free for the next group", 3, PlayTest.n(group, "state"));
        assertNull(PlayTest.f(tables[1], "card"));
    }

    @Test
    public void aGroupWhosePatienceEndsOnTheTickItsState4CountdownEndsLeaves() throws Exception {
        Object[] tables = restart();
        Object group = group(0, 1, 2);
        game.call("Unit", "assignCard", tables[1], group);
        game.call("Unit", "release", tables[1]);
        // Defeats is set to 1 beforehand, so the drop to 0 that is asserted below can be seen.
        game.set("BattleScreen", "defeats", 1);
        set(tables[1], "state", 4); // entered from state 1; its countdown and the patience end together
        set(tables[1], "savedState", 1);
        set(tables[1], "requestTimer", 1);
        set(group, "health", 1);
        set(group, "patienceTimer", 1);
        // 50 is more than the 1 left on both the table's countdown and the group's patience, so
        // both end in this single call.
        game.call("Unit", "applyState", tables[1], 50);
        assertEquals("the group leaves", 7, PlayTest.n(tables[1], "state"));
        assertNull(PlayTest.f(tables[1], "card"));
        assertEquals(0, game.i("BattleScreen", "defeats"));
    }

    @Test
    public void goldStaysInItsRangeAndARepeatedActionPaysMore() throws Exception {
        restart();
        // On a fresh level the gold starts low, so a penalty of 500 would go below zero, and it
        // stops at 0 instead.
        game.call("BattleScreen", "addGold", -500);
        assertEquals("a penalty stops at 0", 0, game.i("BattleScreen", "gold"));
        game.set("HelpScreen", "currentSlot", 8);
        // Two payments for action 0 count as three rewards in the sum, so a repeat pays double.
        // With a reward of 10 for action 0, the gold is 10 + 20 + rewards[2].
        game.call("BattleScreen", "payActionTip", 0);
        game.call("BattleScreen", "payActionTip", 0);
        game.call("BattleScreen", "payActionTip", 2);
        int[] rewards = (int[]) game.get("LabelTable", "rewards");
        assertEquals(rewards[0] * 3 + rewards[2], game.i("BattleScreen", "gold"));
        // Two million is past the cap, so the gold stops at 999999.
        game.call("BattleScreen", "addGold", 2000000);
        assertEquals(999999, game.i("BattleScreen", "gold"));
    }

    @Test
    public void theLevelEndsOnlyWhenEveryGuestIsDone() throws Exception {
        Object[] tables = restart();
        // Moving nextOrder to eventCount leaves no groups still to come.
        game.set("BattleScreen", "nextOrder", game.i("BattleScreen", "eventCount"));
        game.call("Unit", "assignCard", tables[0], group(0, 1));
        // Two updates are given so the level has a chance to end; it must not end while a group
        // still sits.
        game.call("BattleScreen", "update", 50);
        game.call("BattleScreen", "update", 50);
        assertEquals("every group has come, one still sits", 5, game.i("BattleScreen", "mode"));
        game.call("Unit", "retreat", tables[0]);
        // Up to three more updates are given, and the loop stops early once mode 3 is reached.
        for (int i = 0; i < 3 && game.i("BattleScreen", "mode") != 3; i++) game.call("BattleScreen", "update", 50);
        assertEquals("the level is over", 3, game.i("BattleScreen", "mode"));
    }

    /** ResourcesTest checks the level data's ranges; this is the rule tying the ice boost to the stations. */
    @Test
    public void everyLevelWithTheIceBoostOpensTheIceStation() throws Exception {
        // Starts each of the 50 levels in turn. The next test that runs still begins with restart,
        // so ending on the last level does no harm.
        for (int level = 0; level < 50; level++) {
            game.call("BattleScreen", "startLevel", level);
            if (game.b("BattleScreen", "fastMode")) {
                assertEquals("level " + (level + 1), 0, game.i("BattleScreen", "iceCount"));
            }
        }
    }

    /**
     * Starts level 1 again from scratch and returns its tables; index 0 is the two-seat table and
     * index 1 is the four-seat table.
     */
    static Object[] restart() throws Exception {
        game.call("BattleScreen", "startLevel", 0);
        return (Object[]) game.get("BattleScreen", "units");
    }

    static void set(Object o, String name, int value) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass would not be found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /**
     * Builds a group through the game's loader: the number of colours gives its size, and the
     * third argument is always 0.
     */
    static Object group(int type, int... colours) throws Exception {
        return game.loader.loadClass("Order").getConstructor(int.class, int.class, int.class, int[].class)
                .newInstance(type, colours.length, 0, colours);
    }
}
