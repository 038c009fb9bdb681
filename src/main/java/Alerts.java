import javax.microedition.lcdui.Display;

public final class Alerts {
	/** Opens the link, then leaves the calling state for the main menu so it is not opened again. */
	public static void show(Display display, String url) {
		GameCanvas.openUrl(Game.midlet, url);
		// State 0 is entered even when opening the link failed.
		MainMenu.changeState(0);
	}
}
