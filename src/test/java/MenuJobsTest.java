import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each entry of the main menu, driven with keys from the menu (no progress: no campaign entry). */
public class MenuJobsTest {
    static final int CAREER = 0, SCORES = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, EXIT = 5;

    @Test
    public void singleLevelsMoveWithinTheReachedLevelsAndFireStartsTheChosenOne() throws Exception {
        GameHost game = GameHost.start();
        game.set("Menu", "count", 12);
        ((int[]) game.get("Menu", "values"))[11] = 150;
        choose(game, CAREER);
        assertEquals(13, game.i("Game", "state"));
        assertEquals(12, level(game));
        game.press(GameHost.LEFT);
        assertEquals(11, level(game));
        assertTrue(line(game, 1).contains("150"));
        game.press(GameHost.DOWN);
        assertEquals(1, level(game));
        game.waitFor("row picture scrolled to row 0", () -> game.i("MainMenu", "scrollOffset") == 0);
        game.press(GameHost.UP);
        game.press(GameHost.RIGHT);
        game.press(GameHost.RIGHT);
        assertEquals("only reached levels", 12, level(game));
        game.press(GameHost.FIRE);
        game.waitFor("play", () -> game.i("Game", "screenMode") == 2);
        assertEquals(12, level(game));
    }

    @Test
    public void passingTheTenthLevelOpensTheNextRowAndTheMenuOffersCampaignShifts() throws Exception {
        GameHost game = GameHost.start();
        game.set("Menu", "count", 9);
        choose(game, CAREER);
        game.press(GameHost.FIRE);
        game.waitFor("level start", () -> game.i("Game", "screenMode") == 2 && game.i("Game", "state") == 1);
        game.press(GameHost.FIRE);
        game.set("BattleScreen", "gold", game.i("BattleScreen", "target"));
        game.set("BattleScreen", "mode", 3);
        game.waitFor("level passed", () -> game.i("Game", "state") == 2);
        game.press(GameHost.FIRE);
        game.waitFor("next row", () -> game.i("Game", "screenMode") == 1 && game.i("Game", "state") == 13);
        assertEquals(10, level(game));
        game.press(GameHost.SOFT_RIGHT);
        choose(game, 1);
        assertEquals("campaign shifts", 14, game.i("Game", "state"));
        assertEquals(3, level(game));
        for (int i = 0; i < 3; i++) game.press(GameHost.RIGHT);
        assertEquals(5, level(game));
        game.press(GameHost.FIRE);
        game.waitFor("play", () -> game.i("Game", "screenMode") == 2);
        assertTrue(game.b("BattleScreen", "campaign"));
    }

    @Test
    public void scoresSumTheLevelBestsAndShowEachCampaignVariantsBest() throws Exception {
        GameHost game = GameHost.start();
        int[] values = (int[]) game.get("Menu", "values");
        values[0] = 100;
        values[7] = 23;
        ((int[]) game.get("Menu", "maxima"))[4] = 77;
        choose(game, SCORES);
        assertEquals(2, game.i("Game", "state"));
        assertTrue(text(game).contains("\u000b123\n") && text(game).contains("\u000b77\n"));
    }

    @Test
    public void soundToggleShowsTheSettingAndBackReturnsToTheOptionsEntry() throws Exception {
        GameHost game = GameHost.start();
        choose(game, OPTIONS);
        game.press(GameHost.FIRE);
        assertEquals(3, game.i("MenuScreen", "state"));
        game.press(GameHost.FIRE);
        assertTrue(!game.b("SoundPlayer", "enabled"));
        assertTrue(text(game).endsWith(" off"));
        game.press(GameHost.SOFT_LEFT);
        assertTrue(game.b("SoundPlayer", "enabled"));
        assertTrue(text(game).endsWith(" on"));
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(1, game.i("MenuScreen", "state"));
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(0, game.i("Game", "state"));
        assertEquals(OPTIONS, game.call("MessageBox", "getSelectedIndex"));
    }

    @Test
    public void resetProgressAsksFirstNoKeepsYesErasesAndTheMenuFollows() throws Exception {
        GameHost game = GameHost.start();
        game.set("Menu", "count", 12);
        choose(game, OPTIONS);
        choose(game, 1);
        assertEquals(2, game.i("MenuScreen", "state"));
        game.press(GameHost.FIRE);
        assertEquals(12, game.i("Menu", "count"));
        assertEquals("campaign entry added", 7, ((String[]) game.get("MainMenu", "menuItems")).length);
        choose(game, 1);
        choose(game, 1);
        assertEquals(0, game.i("Menu", "count"));
        assertEquals("campaign entry gone", 6, ((String[]) game.get("MainMenu", "menuItems")).length);
        game.press(GameHost.SOFT_RIGHT);
        byte[] saved = (byte[]) game.call("RecordStorage", "readRecord", 0, 1);
        assertEquals("saved count", 0, saved[3]);
    }

    @Test
    public void helpTopicsOpenScrollingTextsAndBackLeadsToTheListThenTheMenu() throws Exception {
        GameHost game = GameHost.start();
        choose(game, HELP);
        assertEquals(0, game.i("MenuScreen", "state"));
        choose(game, 3);
        assertEquals(4, game.i("MenuScreen", "state"));
        game.press(GameHost.DOWN);
        assertEquals("scrolled", 1, game.i("MessageBox", "scrollTop"));
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(0, game.i("MenuScreen", "state"));
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(0, game.i("Game", "state"));
        assertEquals(HELP, game.call("MessageBox", "getSelectedIndex"));
    }

    @Test
    public void aboutShowsTheMidletVersionAndBackReturnsEvenAfterAStrayFire() throws Exception {
        GameHost game = GameHost.start();
        choose(game, ABOUT);
        assertEquals(7, game.i("Game", "state"));
        assertTrue(text(game).contains("\nv" + game.midlet.getAppProperty("MIDlet-Version")));
        game.press(GameHost.FIRE);
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(0, game.i("Game", "state"));
        assertEquals(ABOUT, game.call("MessageBox", "getSelectedIndex"));
    }

    @Test
    public void exitAsksNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        GameHost game = GameHost.start();
        choose(game, EXIT);
        assertEquals(3, game.i("Game", "screenMode"));
        game.press(GameHost.FIRE);
        assertEquals(1, game.i("Game", "screenMode"));
        choose(game, EXIT);
        game.press(GameHost.DOWN);
        game.press(GameHost.SOFT_LEFT);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    private static void choose(GameHost game, int entry) throws Exception {
        for (int i = 0; i < entry; i++) game.press(GameHost.DOWN);
        game.press(GameHost.FIRE);
    }

    private static int level(GameHost game) {
        return game.i("MenuController", "currentLevel");
    }

    private static String line(GameHost game, int i) {
        return new String(((char[][]) game.get("MainMenu", "lineBuffers"))[i]);
    }

    private static String text(GameHost game) {
        return ((String[]) game.get("MessageBox", "lines"))[0];
    }
}
