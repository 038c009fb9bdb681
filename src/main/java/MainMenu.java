import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu and navigation flow controller for the "Endless Shift" game.
 * Builds the menu entries, handles transitions between the menu screens
 * and drives the level selection screens.
 */
public final class MainMenu
{

//#region CONSTANTS

	/** Pending action that reopens the score summary over the main menu. */
	private static final int ACTION_SHOW_SCORES = 1;

	/** Pending action that reopens the level selection over the main menu. */
	private static final int ACTION_SELECT_LEVEL = 2;

	/** Number of cached Integer objects used for the navigation stacks. */
	private static final int NUMBER_CACHE_SIZE = 30;

	/** Vertical offset from the top border to the title sprite. */
	private static final int TITLE_Y_OFFSET = 2;

//#endregion

//#region FIELDS

	/** Menu entry that opens the campaign level selection. */
	private static String labelCampaign;

	/** Menu entry that opens the single level selection. */
	private static String labelCareer;

	/** Menu entry that opens the score summary. */
	private static String labelScores;

	/** Menu entry that opens menu screen 1. */
	public static String labelOptions;

	/** Menu entry that opens menu screen 0. */
	public static String labelHelp;

	/** Menu entry that opens the version screen. */
	private static String labelAbout;

	/** Last entry of the main menu. */
	private static String labelExit;

	/** Optional extra menu entry, only loaded when the game stage is not 0. */
	public static String labelExtra;

	/** Action executed when the menu is reactivated. */
	public static int pendingAction = 0;

	/** Flag indicating whether the resource-dependent strings and sprites have been loaded. */
	private static boolean initialized = false;

	/** Stack of return states used for nested screen navigation (push caller, pop to return). */
	private static Stack stateStack;

	/** Paired value stack holding the selection index corresponding to each pushed state. */
	private static Stack valueStack;

	/** Integer cache array pre-populated with Integer objects for values 0 to NUMBER_CACHE_SIZE-1. */
	private static Integer[] numberCache;

	/** Current set of menu item labels displayed in the main menu. */
	private static String[] menuItems;

	/** Text appended after the version number on the version screen. */
	private static String versionSuffix;

	/** Text shown before the version number on the version screen. */
	private static String versionText;

	/** Highest level index that can be selected in the current mode. */
	private static int maxLevel;

	/** Row title formats used in the single level selection. */
	private static String[] levelTitles;

	/** Row titles used in the campaign selection. */
	private static String[] levelTitlesShifted;

	/** Campaign section names, also listed on the score summary. */
	private static String[] sectionTitles;

	/** Format string for displaying the score of the selected level. */
	private static String scoreFormat;

	/** Text shown when the selected level has no score. */
	private static String blankText;

	/** Hint text shown for flagged levels. */
	public static String hintText;

	/** Empty char array used to clear optional display components. */
	private static final char[] emptyChars = "".toCharArray();

	/** Images drawn for each row of the level selection. */
	private static Sprite[] spriteFrames;

	/** Sprite used as the title image of the main menu. */
	private static Sprite titleSprite;

	/** Sprite tiled along the top of the level selection. */
	private static Sprite dividerSprite;

	/** Marker for levels that have no score yet. */
	private static Sprite trackSprite;

	/** Marker for levels that have a score but no flag set. */
	private static Sprite emptyMarker;

	/** Marker for the currently selected level. */
	private static Sprite lockedMarker;

	/** Marker for levels that have the flag set. */
	private static Sprite filledMarker;

	/**
	 * Three-element array holding the three visible text lines in the level
	 * selection view (row title, score, optional hint).
	 */
	private static char[][] lineBuffers;

	/** Index of the row (10 levels each in single mode, 3 in campaign mode) being displayed. */
	private static int currentRow;

	/** Index of the previous row for the scroll animation. */
	private static int previousRow;

	/** Current horizontal scroll offset in pixels for the level selection panel. */
	private static int scrollOffset;

	/**
	 * Wrapped help text: row 0 holds the characters, rows 1 and 2 hold the
	 * per-line values passed to the clipped text drawing.
	 */
	public static char[][] helpLines;

	/** Position of the extra entry within the main menu. */
	public static int selectedIndex;

//#endregion


	public static boolean handleMessage(int messageType, int elapsed, Object data)
	{
		boolean result = false;

		switch (messageType)
		{
			case -2000000010:
			{
				paintScreen((Graphics) data);
				break;
			}
			case -2000000009:
			{
				int lastState = Game.state;
				int newState = 2000000000;
				Game.repaintAll = true;

				boolean doRecover = Game.isFlagSet(2097152);
				if (doRecover && Game.state == 2000000001)
				{
					Game.isKeyDown(2097152);
					doRecover = false;
				}
				if (doRecover)
				{
					if (MenuScreen.state == -3 || MenuScreen.state == 1 || MenuScreen.state == 0)
					{
						if (lastState == 5)
						{
							Game.saveSettings();
						}
						if (lastState == -2000000003)
						{
							newState = 0;
						}
						else if (lastState == 0)
						{
							newState = -2000000000;
						}
						else if (!stateStack.empty())
						{
							newState = 8;
						}
						Game.isKeyDown(2097152);
					}
					if (lastState == 21 || lastState == 22)
					{
						newState = 0;
					}
				}
				else
				{
					switch (lastState)
					{
						case 0:
						case 15:
						case 17:
						case 18:
						case 19:
						case 22:
						{
							boolean pickedUp = Game.isKeyDown(16) || Game.isKeyDown(4194304);
							if (lastState == 18)
							{
								pickedUp = true;
							}
							if (pickedUp)
							{
								pushState(lastState, MessageBox.getSelectedIndex());
								String menuText = MessageBox.getSelectedText();
								boolean showBonus = false;
								switch (lastState)
								{
									case 0:
									{
										if (menuText.equals(labelCampaign))
										{
											BattleScreen.campaign = true;
											maxLevel = (Menu.count / 10 + 1) * 3 - 1;
											MenuController.currentLevel = Menu.count / 10 * 3;
											currentRow = MenuController.currentLevel / 3;
											newState = 14;
											previousRow = currentRow;
										}
										else if (menuText.equals(labelCareer))
										{
											BattleScreen.campaign = false;
											MenuController.currentLevel = Menu.count;
											maxLevel = MenuController.currentLevel;
											if (Game.demoMode && (Game.demoFlags & 1) != 0)
											{
												if (MenuController.currentLevel >= Game.demoLevels)
												{
													MenuController.currentLevel = Game.demoLevels - 1;
													maxLevel = MenuController.currentLevel;
												}
											}

											currentRow = MenuController.currentLevel / 10;
											newState = 13;
											previousRow = currentRow;
											if (Game.demoMode)
											{
												if ((Game.demoFlags & 4) != 0)
												{
													if (Game.stars > 0)
													{
														newState = 19;
													}
													else
													{
														newState = 17;
													}
												}
												else
												{
													newState = 19;
												}
											}
										}
										else if (menuText.equals(labelScores))
										{
											newState = 2;
										}
										else if (menuText.equals(labelOptions))
										{
											newState = 5;
										}
										else if (menuText.equals(labelHelp))
										{
											newState = 6;
										}
										else if (menuText.equals(labelAbout))
										{
											newState = 7;
										}
										else if (labelExtra != null && menuText.equals(labelExtra))
										{
											MessageBox.showBackground = true;
											newState = 23;
										}
										else if (Game.demoMode && menuText.equals(Game.safeLabel))
										{
											if (Game.startMode == Game.upsellExitMode && Game.upsellUrl != null)
											{
												newState = 18;
											}
											else
											{
												newState = 20;
											}
										}
										else
										{
											newState = -2000000000;
										}
										break;
									}
									case 17:
									{
										showBonus = Game.startMode == Game.upsellExitMode && Game.upsellUrl != null;
										break;
									}
									case 18:
									case 22:
									{
										showBonus = true;
										break;
									}
									case 19:
									{
										newState = 13;
										break;
									}
								}
								if (showBonus)
								{
									Alerts.show(Game.display, Game.upsellUrl);
								}
							}
							break;
						}
						case 13:
						case 14:
						{
							Game.repaintAll = false;
							int levelStep = 0;
							boolean goBack = Game.isKeyDown(16) || Game.isKeyDown(4194304);

							if (goBack)
							{
								newState = -1;
								if (Game.demoMode && (Game.demoFlags & 4) != 0)
								{
									Game.noOp();
								}
							}
							else if (Game.isKeyDown(32))
							{
								levelStep = 1;
							}
							else if (Game.isKeyDown(64))
							{
								levelStep = -1;
							}

							if (Game.isKeyDown(256))
							{
								levelStep = BattleScreen.campaign ? 3 : 10;
							}
							else if (Game.isKeyDown(128))
							{
								levelStep = BattleScreen.campaign ? -3 : -10;
							}

							if (levelStep != 0)
							{
								int delta = Math.min(levelStep, maxLevel - MenuController.currentLevel);
								if (MenuController.currentLevel + delta <= maxLevel && MenuController.currentLevel + delta >= 0)
								{
									MenuController.currentLevel += delta;
								}

								int newRow;
								if (BattleScreen.campaign)
								{
									newRow = MenuController.currentLevel / 3;
								}
								else
								{
									newRow = MenuController.currentLevel / 10;
								}

								if (newRow != currentRow)
								{
									previousRow = currentRow;
									currentRow = newRow;
								}

								updateLines();
							}

							if (previousRow != currentRow)
							{
								scrollOffset += elapsed * Game.screenWidth * (currentRow - previousRow) / 1000;
								if ((currentRow > previousRow && scrollOffset > Game.screenWidth * currentRow) || (
										currentRow < previousRow && scrollOffset < Game.screenWidth * currentRow))
								{
									scrollOffset = Game.screenWidth * currentRow;
									previousRow = currentRow;
								}
							}

							break;
						}
						case 23:
						{
							if (Game.stage == Game.upsellExitMode && Game.extraText != null)
							{
								Alerts.show(Game.display, Game.extraText);
							}
							break;
						}
						case 2000000001:
						{
							switch (pendingAction)
							{
								case ACTION_SHOW_SCORES:
								{
									pushState(0, 0);
									newState = 2;
									break;
								}
								case ACTION_SELECT_LEVEL:
								{
									pushState(0, 0);
									newState = 13;
									break;
								}
								case 21:
								case 22:
								{
									newState = pendingAction;
									break;
								}
								default:
								{
									newState = 0;
								}
							}
							pendingAction = 0;
							break;
						}
					}
				}

				if (newState != 2000000000)
				{
					changeState(newState);
				}

				if (newState == -2000000000)
				{
					MessageBox.showBackground = true;
				}
				break;
			}
			case -2000000007:
			{
				stateStack.removeAllElements();
				valueStack.removeAllElements();
				changeState(2000000001);
				break;
			}
			case -2000000006:
			{
				if (!initialized)
				{
					labelCampaign = ResourceCache.getString(570360270);
					labelCareer = ResourceCache.getString(570360269);
					if (Game.demoMode)
					{
						labelCareer = ResourceCache.getString(570360373);
					}
					labelScores = ResourceCache.getString(570360272);
					labelOptions = ResourceCache.getString(570360274);
					labelHelp = ResourceCache.getString(570360273);
					labelAbout = ResourceCache.getString(570360275);
					if (Game.stage != 0)
					{
						labelExtra = ResourceCache.getString(570360382);
						Game.levelHint = ResourceCache.getString(570360383);
					}
					if (Game.demoMode)
					{
						Game.safeLabel = ResourceCache.getString(570360371);
						if (Game.startMode == Game.upsellExitMode && Game.upsellUrl != null)
						{
							Game.resultText = ResourceCache.getString(570360367);
						}
						else
						{
							Game.resultText = ResourceCache.getString(570360368);
						}

						if (Game.startMode == Game.upsellExitMode && Game.upsellUrl != null)
						{
							Game.shortText = ResourceCache.getString(570360375);
						}
						else
						{
							Game.shortText = ResourceCache.getString(570360368);
						}

						if ((Game.demoFlags & 2) != 0)
						{
							Game.detailText = TextFormatter.formatText(
									ResourceCache.getString(570360370),
									new String[]{String.valueOf(Game.demoDuration)});
						}
						else if ((Game.demoFlags & 1) != 0)
						{
							Game.detailText = TextFormatter.formatText(
									ResourceCache.getString(570360369),
									new String[]{String.valueOf(Game.demoLevels)});
						}

						Game.titleLabel = ResourceCache.getString(570360372);
						Game.footerLabel = ResourceCache.getString(570360373);
						ResourceCache.getString(570360375);
						ResourceCache.getString(570360376);
						ResourceCache.getString(570360377);
						ResourceCache.getString(570360378);
						ResourceCache.getString(570360379);
						ResourceCache.getString(570360380);
					}

					labelExit = ResourceCache.getString(570360276);
					ResourceCache.getString(0);
					ResourceCache.getString(0);
					buildMenu();
					ResourceCache.getString(570360283);
					versionText = ResourceCache.getString(570360278);
					versionSuffix = ResourceCache.getString(570360279);
					ResourceCache.getString(0);

					MessageBox.downArrow = Images.loadSprite(1645347181);
					MessageBox.upArrow = Images.loadSprite(1645347182);
					MessageBox.bottomMargin = Math.max(MessageBox.bottomMargin, MessageBox.downArrow.height);
					levelTitles = LabelTable.loadStrings(570360285, 5);
					levelTitlesShifted = LabelTable.loadStrings(570360290, 5);
					sectionTitles = LabelTable.loadStrings(1644102127, 3);
					lineBuffers = new char[3][];
					scoreFormat = ResourceCache.getString(570360295);
					blankText = ResourceCache.getString(570360297);
					hintText = ResourceCache.getString(570360296);
					ResourceCache.getString(570360354);
					MenuScreen.onLabel = ResourceCache.getString(570360364);
					MenuScreen.offLabel = ResourceCache.getString(570360365);
					MenuScreen.firstItem = ResourceCache.getString(570360362);
					MenuScreen.secondItem = ResourceCache.getString(570360363);
					MenuScreen.newGameKey = ResourceCache.getString(570360324);
					MenuScreen.helpKey = ResourceCache.getString(570360325);
					MenuScreen.continueKey = ResourceCache.getString(570360326);
					MenuScreen.optionsKey = ResourceCache.getString(570360327);
					MenuScreen.exitKey = ResourceCache.getString(570360328);
					MenuScreen.newGameCommand = ResourceCache.getString(570360329);
					MenuScreen.helpCommand = ResourceCache.getString(570360330);
					MenuScreen.continueCommand = ResourceCache.getString(570360331);
					MenuScreen.exitCommand = ResourceCache.getString(570360333);

					helpLines = Game.font.wrapText(
							ResourceCache.getString(570360284),
							Game.screenWidth - (MessageBox.borderWidth << 1) - 4);

					int[] textIds = ResourceCache.getIntArray(622592799);
					MenuScreen.optionsCommand = new String();
					for (int i = 0; i < textIds.length; i++)
					{
						String text = ResourceCache.getString(textIds[i]);
						MenuScreen.optionsCommand = new StringBuffer()
								.append(MenuScreen.optionsCommand).append(text)
								.append("\n\n").toString();
					}
					MenuScreen.suffix = ResourceCache.getString(570360332);
					MenuScreen.menuLabels = new String[]{
							MenuScreen.newGameKey,
							MenuScreen.helpKey,
							MenuScreen.continueKey,
							MenuScreen.optionsKey,
							MenuScreen.exitKey
					};

					spriteFrames = LabelTable.loadSpriteArray(1645347171, 5);
					dividerSprite = Images.loadSprite(1645347180);
					trackSprite = Images.loadSprite(1645347176);
					emptyMarker = Images.loadSprite(1645347177);
					lockedMarker = Images.loadSprite(1645347178);
					filledMarker = Images.loadSprite(1645347179);
					titleSprite = Images.loadSprite(1645347183);
					initialized = true;
				}
				break;
			}
			case -2000000005:
			{
				if (!initialized)
				{
					ResourceCache.registerPending(622592755);
					ResourceCache.registerPending(622592758);
					ResourceCache.registerPending(622592800);
					ResourceCache.registerPending(622592799);
					ResourceCache.registerPending(0);
					ResourceCache.registerPending(0);
				}
				break;
			}
			case -2000000004:
			{
				stateStack = new Stack();
				valueStack = new Stack();
				if (numberCache == null)
				{
					numberCache = new Integer[NUMBER_CACHE_SIZE];
					for (int i = 0; i < numberCache.length; i++)
					{
						numberCache[i] = new Integer(i);
					}
				}

				result = true;
				break;
			}
		}

		return result;
	}

	public static void changeState(int stateCode)
	{
		int selectedIndex = 0;
		int menuFlags = 0;
		MessageBox.visible = true;
		switch (stateCode)
		{
			case -1:
			case 0:
			{
				stateStack.removeAllElements();
				valueStack.removeAllElements();
				break;
			}
			case 8:
			{
				stateCode = (Integer) stateStack.pop();
				selectedIndex = (Integer) valueStack.pop();
				break;
			}
		}

		switch (stateCode)
		{
			case 0:
			{
				MenuScreen.state = -3;
				MessageBox.showBackground = false;

				MessageBox.showLines(menuItems, Game.font, null, null);
				MessageBox.layout(Game.screenWidth >> 1,
						MessageBox.borderWidth + titleSprite.height + Game.font.height,
						Game.screenWidth,
						Game.screenHeight,
						404);
				menuFlags = 17;
				Game.playSound(184550139);
				break;
			}
			case 2:
			{
				int[] scores = Menu.totals();
				String start = labelCareer;
				StringBuffer text = new StringBuffer(100);
				text.append('\u000b').append(start).append('\n');
				text.append('\u000b').append(scores[0]);
				text.append("\n\n")
						.append('\u000b')
						.append(labelCampaign).append('\n');
				for (int i = 1; i < scores.length; i++)
				{
					text.append('\u000b').append(sectionTitles[i - 1]).append('\n');
					text.append('\u000b').append(scores[i]).append('\n');
					text.append('\n');
				}
				MessageBox.showMessage(text.toString(), Game.font, labelScores, null);
				break;
			}
			case 5:
			{
				MenuScreen.setScreen(1, labelOptions, null);
				menuFlags = 4;
				break;
			}
			case 6:
			{
				MenuScreen.setScreen(0, labelHelp, null);
				menuFlags = 1;
				break;
			}
			case 7:
			{
				MessageBox.showMessage(versionText
						+ "\nv" + Game.version + versionSuffix, Game.font, labelAbout, null);
				break;
			}
			case 13:
			case 14:
			{
				updateLines();
				MessageBox.active = false;
				scrollOffset = Game.screenWidth * previousRow;
				menuFlags = 1;
				break;
			}
			case 16:
			{
				MessageBox.showMessage((String) null, Game.font, "ENDLESS SHIFT", "DEMO");
				MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, 0, 176);
				menuFlags = 0;
				break;
			}
			case 17:
			case 22:
			{
				MessageBox.showMessage(
						new StringBuffer().append("\n").append(Game.shortText).toString(),
						Game.font,
						Game.titleLabel,
						null
				);
				MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, 0, 176);
				if (Game.startMode == Game.upsellExitMode && Game.upsellUrl != null)
				{
					menuFlags = 3;
					break;
				}
				menuFlags = 2;
				break;
			}
			case 19:
			{
				MessageBox.showMessage(
						new StringBuffer().append("\n").append(Game.detailText).toString(),
						Game.font,
						Game.footerLabel,
						null
				);
				MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, 0, 176);
				menuFlags = 3;
				break;
			}
			case 20:
			{
				MessageBox.showMessage(
						new StringBuffer().append("\n").append(Game.resultText).toString(),
						Game.font,
						ResourceCache.getString(570360381),
						null
				);
				MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, 0, 176);
				break;
			}
			case 21:
			{
				MessageBox.showMessage(
						new StringBuffer().append("\n").append(Game.shortText).toString(),
						Game.font,
						Game.titleLabel,
						null
				);
				MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, 0, 176);
				menuFlags = 2;
				break;
			}
			case 23:
			{
				if (Game.stage != Game.endMode
						&& (Game.stage != Game.upsellExitMode || Game.extraText != null))
				{
					break;
				}
				MessageBox.showMessage(BitmapFont.unescape(Game.levelHint), Game.font, labelExtra, null);
				MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, Game.screenWidth * 2 / 3, 0, 176);
				menuFlags = 2;
				break;
			}
		}

		MessageBox.setSelectedIndex(selectedIndex);
		if (!stateStack.empty() && stateCode != 0)
		{
			menuFlags |= 2;
		}

		if (stateCode != 2000000001)
		{
			Game.setSoftKeys(menuFlags);
		}

		Game.state = stateCode;
		Game.clearFlags();
		Game.repaintAll = true;
	}

	private static void paintScreen(Graphics g)
	{
		if (Game.state == 0)
		{
			titleSprite.draw(g, Game.screenWidth >> 1, MessageBox.borderWidth + TITLE_Y_OFFSET, 17);
		}

		if (Game.state == 13 || Game.state == 14)
		{
			int barHeight = Game.font.height * 3 + 1;
			int barTop = Game.screenHeight - MessageBox.borderWidth;
			int barWidth = Game.screenWidth - (MessageBox.borderWidth << 1);
			g.setColor(16770766);
			g.fillRect(MessageBox.borderWidth, barTop - barHeight - 2, barWidth, barHeight + 2);

			for (int i = 0; i < lineBuffers.length; i++)
			{
				Game.font.drawText(
						g,
						lineBuffers[i],
						Game.screenWidth >> 1,
						barTop - barHeight + i * Game.font.height + 2 - 2,
						17
				);
			}

			int navBottom = barTop - (trackSprite.height << 1) - barHeight;
			g.setColor(6605055);
			g.fillRect(MessageBox.borderWidth,
					MessageBox.borderWidth,
					barWidth,
					dividerSprite.height << 1);
			LabelTable.drawGradient(g,
					MessageBox.borderWidth,
					MessageBox.borderWidth + (dividerSprite.height << 1),
					barWidth,
					navBottom - (dividerSprite.height << 1),
					15124,
					104485);
			g.setColor(2634098);
			g.fillRect(MessageBox.borderWidth, navBottom, barWidth, trackSprite.height << 1);
			int trackY = navBottom;

			if (Game.state == 13)
			{
				int firstLevel = MenuController.currentLevel / 10 * 10;
				int xPos = 1 + MessageBox.borderWidth + (barWidth >> 1) / 10;
				for (int level = 0; level < 10; level++)
				{
					if (level + firstLevel == MenuController.currentLevel)
					{
						lockedMarker.draw(g,
								xPos,
								trackY + trackSprite.height,
								3);
					}
					else if (Menu.values[level + firstLevel] == 0)
					{
						trackSprite.draw(g,
								xPos,
								trackY + trackSprite.height,
								3);
					}
					else if (Menu.flags[level + firstLevel])
					{
						filledMarker.draw(g,
								xPos,
								trackY + trackSprite.height,
								3);
					}
					else
					{
						emptyMarker.draw(g,
								xPos,
								trackY + trackSprite.height,
								3);
					}

					xPos += barWidth / 10;
				}
			}
			else if (Game.state == 14)
			{
				int firstLevel = MenuController.currentLevel / 3 * 3;
				int xPos = MessageBox.borderWidth + (barWidth >> 1) / 3;
				for (int slot = 0; slot < 3; slot++)
				{
					if (slot + firstLevel == MenuController.currentLevel)
					{
						g.setColor(16770766);
						g.fillRect(MessageBox.borderWidth + 3 + slot * barWidth / 3,
								trackY + trackSprite.height - (Game.font.height >> 1) - 1,
								barWidth / 3 - 6,
								Game.font.height + 2);
					}

					Game.font.drawString(g,
							sectionTitles[slot],
							xPos,
							trackY + trackSprite.height - (Game.font.height >> 1),
							17);
					xPos += barWidth / 3;
				}
			}

			int dividerY = dividerSprite.height + MessageBox.borderWidth;
			for (int x = -(scrollOffset >> 2) % dividerSprite.width; x < Game.screenWidth;
			     x += dividerSprite.width)
			{
				dividerSprite.draw(g, x, dividerY);
			}

			int xOffset = 0;
			for (int index = 0; index < 5; index++)
			{
				if ((xOffset <= scrollOffset && xOffset + Game.screenWidth > scrollOffset)
						|| (xOffset >= scrollOffset && xOffset < scrollOffset + Game.screenWidth))
				{
					spriteFrames[index].draw(g,
							xOffset - scrollOffset + (Game.screenWidth >> 1),
							5 + (MessageBox.borderWidth + trackY >> 1),
							3);
				}
				xOffset += Game.screenWidth;
			}

			MessageBox.paint(g, false);

			// Only show the right (next-level) arrow when not at the max allowed level.
			if (MenuController.currentLevel < maxLevel)
			{
				MessageBox.upArrow.transform = 5;
				MessageBox.upArrow.draw(
						g,
						Game.screenWidth - MessageBox.borderWidth,
						trackY + trackSprite.height,
						6
				);
				MessageBox.upArrow.transform = 0;
			}

			if (MenuController.currentLevel > 0)
			{
				MessageBox.upArrow.transform = 6;
				MessageBox.upArrow.draw(
						g,
						MessageBox.borderWidth,
						trackY + trackSprite.height,
						10
				);
				MessageBox.upArrow.transform = 0;
			}
		}

		if (MenuScreen.state == 2 && Game.state == 5)
		{
			int lineY = MessageBox.originY - Game.font.height * helpLines[1].length;

			for (int i = 0; i < helpLines[1].length; i++)
			{
				Game.font.drawTextClipped(g,
						helpLines[0],
						helpLines[1][i],
						helpLines[2][i],
						Game.screenWidth >> 1,
						lineY,
						MessageBox.borderWidth,
						lineY,
						Game.screenWidth,
						Game.screenHeight,
						17);
				lineY += Game.font.height;
			}
		}
	}

	private static void pushState(int stateCode, int selectedIndex)
	{
		stateStack.push(numberCache[stateCode]);
		valueStack.push(numberCache[selectedIndex]);
	}

	public static void buildMenu()
	{
		Vector tmpMenuItems = new Vector(10);
		if (Game.demoMode) {
			tmpMenuItems.addElement(Game.safeLabel);
			if (labelExtra != null) {
				tmpMenuItems.addElement(labelExtra);
			}
		}

		tmpMenuItems.addElement(labelCareer);
		if (Menu.count > 0 && !Game.demoMode) {
			tmpMenuItems.addElement(labelCampaign);
		}

		tmpMenuItems.addElement(labelScores);
		if (!Game.noSettings) {
			tmpMenuItems.addElement(labelOptions);
		}

		tmpMenuItems.addElement(labelHelp);
		tmpMenuItems.addElement(labelAbout);
		if (!Game.demoMode && labelExtra != null) {
			tmpMenuItems.addElement(labelExtra);
		}

		tmpMenuItems.addElement(labelExit);
		menuItems = TextFormatter.toArray(tmpMenuItems);
		if (labelExtra == null) return;
		for (int index = 0; index < tmpMenuItems.size(); index++) {
			if (((String) tmpMenuItems.elementAt(index)).equals(labelExtra)) {
				selectedIndex = index;
				return;
			}
		}
	}

	private static void updateLines()
	{
		String levelTitle;
		int scoreValue;
		if (BattleScreen.campaign)
		{
			levelTitle = levelTitlesShifted[currentRow];
			scoreValue = Menu.maxima[MenuController.currentLevel];
		}
		else
		{
			levelTitle = TextFormatter.formatText(levelTitles[currentRow], new String[]{String.valueOf((MenuController.currentLevel % 10) + 1)});
			scoreValue = Menu.values[MenuController.currentLevel];
		}

		lineBuffers[0] = levelTitle.toCharArray();
		lineBuffers[1] = scoreValue == 0 ? blankText.toCharArray()
				: TextFormatter.formatText(scoreFormat, new String[]{String.valueOf(scoreValue)}).toCharArray();
		if (!BattleScreen.campaign && Menu.flags[MenuController.currentLevel])
		{
			lineBuffers[2] = hintText.toCharArray();
		}
		else
		{
			lineBuffers[2] = emptyChars;
		}
	}

	public static void advanceRow()
	{
		pendingAction = ACTION_SELECT_LEVEL;
		maxLevel = Math.max(maxLevel, MenuController.currentLevel);
		previousRow = currentRow;
		currentRow++;
	}
}
