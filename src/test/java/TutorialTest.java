import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/** Issue 15: level 1 runs the tutorial through key presses, from its first message to its last. */
public class TutorialTest {
    GameHost game;

    @Test
    public void theFirstShiftRunsTheTutorialFromItsFirstMessageToItsLast() throws Exception {
        game = GameHost.start();
        PlayTest.enterFirstLevel(game);
        game.press(GameHost.FIRE);
        // phase 0: one group, every step of a table's service
        step(1, GameHost.FIRE);
        step(2, '4');
        step(3);
        step(4, '4');
        step(5, '1');
        step(6);
        step(7, '4');
        step(8, '4');
        step(9);
        step(10, '4');
        step(11, '4');
        step(12, '3');
        // phase 1: two groups at once
        step(14, GameHost.FIRE);
        step(15, '4');
        step(16);
        step(17, GameHost.FIRE, '5');
        step(18, '5');
        step(19, '4', '1');
        step(20, '5', '1');
        step(21);
        step(22, '4', '5');
        step(23, '4', '5');
        step(24);
        step(25, '4', '5');
        step(26, '4', '5');
        step(27, '3');
        // Compared by identity: the shown message must be the very last entry, index 27.
        game.waitFor("the last message", () -> ((String[]) game.get("BattleScreen", "messages"))[27] == game.get("BattleScreen", "message"));
        game.waitFor("the result", () -> game.i("Game", "state") == 2);
        game.press(GameHost.FIRE);
        // Level is zero based, so 1 is the second level.
        game.waitFor("level 2", () -> game.i("Game", "state") == 1 && game.i("BattleScreen", "level") == 1);
        game.press(GameHost.FIRE);
        // Time for the first group to arrive; later levels show no tutorial message.
        Thread.sleep(2500);
        assertEquals("the first group is in", 1, ((Vector) game.get("BattleScreen", "queue")).size());
        assertNull("no tutorial", game.get("BattleScreen", "message"));
    }

    /** Waits for the given number of messages, then presses the keys that message asks for. */
    void step(int shown, int... keys) throws Exception {
        game.waitFor("message " + shown, () -> game.i("BattleScreen", "messageIndex") == shown);
        // messageIndex counts shown messages, so message n sits at index n - 1.
        assertEquals(((String[]) game.get("BattleScreen", "messages"))[shown - 1], game.get("BattleScreen", "message"));
        for (int key : keys) game.press(key);
    }
}
