/*
 * Starts the game through GameHost, expects screen mode 1, then checks one down press moves the
 * message box selection to index 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsFromTheJadAndReachesTheMainMenu() throws Exception {
        GameHost game = GameHost.start();
        assertEquals(1, game.i("Game", "screenMode"));
        game.press(GameHost.DOWN);
        assertEquals(1, game.call("MessageBox", "getSelectedIndex"));
    }
}
