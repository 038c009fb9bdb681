/*
 * Drives a small menu made of MessageBox screens: setScreen fills the box for one screen number
 * and stores that number in state, and onEvent reacts to keys according to state. The screens are
 * a topic list, an options list, a two-choice prompt, a sound toggle and a message. Choosing a
 * topic puts its text in pendingCommand before screen 4 shows it, and the chosen index is kept in
 * lastValue so the cursor returns to it. A negative state, set by the prompt, makes onEvent ignore
 * input until setScreen runs again.
 */
import java.util.Vector;

public final class MenuScreen {

	public static String onLabel;
	public static String offLabel;
	public static String firstItem;
	public static String secondItem;
	public static String newGameKey;
	public static String helpKey;
	public static String continueKey;
	public static String optionsKey;
	public static String exitKey;
	public static String newGameCommand;
	public static String helpCommand;
	public static String continueCommand;
	public static String suffix;
	public static String optionsCommand;
	public static String exitCommand;
	public static String[] menuLabels;

	/**
	 * Built on the first setScreen call from Game.labelFirst and Game.labelSecond; later changes
	 * to those labels are not picked up.
	 */
	static private String[] subLabels;
	static private Vector items = new Vector(3);
	/**
	 * The prompt stores -2 here when its first label is chosen and -1 otherwise, and any negative
	 * value makes onEvent return at once.
	 */
	public static int state;
	static private boolean initialized;
	/**
	 * Text for screen 4, set by onEvent just before it switches there.
	 */
	static private String pendingCommand;
	static private int lastValue;

	/**
	 * Screen 0 is the help-topic list, 1 the options list, 2 a two-choice prompt, 3 the sound toggle, 4
	 * a message built from pendingCommand; any other value only sets state and requests a repaint.
	 */
	public static void setScreen(int s, String title, String body) {
		if (!initialized) {
			subLabels = new String[] { Game.labelFirst, Game.labelSecond };
			initialized = true;
		}
		switch (s) {
		case 0:
			MessageBox.showLines(menuLabels, Game.font, title, null);
			MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, 0x01b0);
			MessageBox.underlined = true;
			// Restores the entry chosen last time, so returning to the topic list keeps the cursor
			// where it was.
			MessageBox.setSelectedIndex(lastValue);
			Game.setSoftKeys(3);
			break;

		case 1:
			// Rebuilt on each call, so the second entry appears or disappears as Game.screenMode
			// changes between visits.
			items.removeAllElements();
			items.addElement(firstItem);
			if (Game.screenMode == 1)
				items.addElement(secondItem);
			MessageBox.showLines(TextFormatter.toArray(items), Game.font, title, null);
			MessageBox.layout(Game.screenWidth / 2, Game.screenWidth / 2, Game.screenWidth * 3 / 4, 0,
					176);
			break;

		case 2:
			MessageBox.showLines(subLabels, Game.font, title, null);
			MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth / 3, 0,
					176);
			break;

		case 3:
			// The label joins the item with the current sound setting, so calling setScreen(3)
			// again after a toggle refreshes the text.
			MessageBox.showLines(new String[] { firstItem + " " + (SoundPlayer.enabled ? onLabel : offLabel) }, Game.font,
					title, null);
			MessageBox.layout(Game.screenWidth / 2, Game.screenWidth / 2, Game.screenWidth * 3 / 4, 0,
					176);
			break;

		case 4:
			MessageBox.showMessage(pendingCommand, Game.font, title, null);
			Game.setSoftKeys(2);
			break;
		}

		// Runs for any screen number, known or not, after the box is built.
		Game.repaintAll = true;
		state = s;
	}

	public static boolean onEvent(int id, int pointer) {
		// Input is handled only while a box is shown and the prompt has not been answered.
		if (!MessageBox.active)
			return false;

		if (state < 0)
			return false;

		switch (id) {
		case -2000000009:
			boolean isCommandKey;
			// Either of the first two keys acts on the highlighted entry; the key checked in the
			// else branch goes back one screen.
			if ( ( isCommandKey = Game.isKeyDown( 4194304 ) || Game.isKeyDown( 16 ) ) ) {
				String selectedLabel = MessageBox.getSelectedText();
				// With nothing highlighted, this break leaves the outer switch, so no screen
				// changes.
				if (selectedLabel == null)
					break;
				switch (state) {
				case 0:
					lastValue = MessageBox.getSelectedIndex();

					// Labels are matched in a fixed order; a label matching none of the five keys
					// breaks out of the inner switch and skips the message screen.
					if (selectedLabel.equals(continueKey)) {
						pendingCommand = continueCommand;
						pendingCommand += suffix;
					} else if (selectedLabel.equals(newGameKey)) {
						pendingCommand = newGameCommand;
					} else if (selectedLabel.equals(helpKey)) {
						pendingCommand = helpCommand;
					} else if (selectedLabel.equals(exitKey)) {
						pendingCommand = exitCommand;
					} else if (!selectedLabel.equals(optionsKey)) {
						break;
					} else {
						pendingCommand = optionsCommand;
					}
					setScreen(4, selectedLabel, null);

					break;
				case 1:
					// Prefix matching accepts labels with extra text after the item; firstItem is
					// tried first.
					if (selectedLabel.startsWith(firstItem)) {
						setScreen(3, firstItem, null);
					} else if (selectedLabel.startsWith(secondItem)) {
						setScreen(2, null, null);
					}
					break;
				case 2:
					state = Game.labelFirst.equals(selectedLabel) ? -2
							: -1;
					// Only in this mode and game state does the prompt lead back to the options
					// list, with Menu.reset() run first when the second label was chosen;
					// otherwise the negative state stays.
					if (Game.screenMode == 1 && Game.state == 5) {
						if (state == -1)
							Menu.reset();
						MainMenu.buildMenu();
						setScreen(1, MainMenu.labelOptions, null);
					}
					break;
				case 3:
					// After the flip a sound plays if the setting is now on, or playback stops if
					// off, then the screen is rebuilt with the new label.
					SoundPlayer.setEnabled(!SoundPlayer.enabled);
					if (SoundPlayer.enabled)
						Game.playSound(184550145);
					else if (!SoundPlayer.enabled)
						SoundPlayer.stop();
					setScreen(3, firstItem, null);
					break;
				}
			} else if ((isCommandKey = Game.isKeyDown(2097152))) {
				// Back leads from the prompt (under these mode checks) or the sound toggle to the
				// options list, and from a message to the topic list; screens 0 and 1 ignore it.
				if ((state == 2 && Game.screenMode != 0 && Game.state != 2000000001)
						|| state == 3) {
					setScreen(1, MainMenu.labelOptions, null);
				} else if (state == 4) {
					// Leaving a message screen resets the remembered selection, so the topic list
					// opens on its first entry.
					lastValue = 0;
					setScreen(0, MainMenu.labelHelp, null);
				}
			}
			break;
		}

		return false;
	}

}
