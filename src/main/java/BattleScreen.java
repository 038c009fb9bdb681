/*
 * Runs one round of play. startLevel resets the shared static state from either campaign tables or
 * a level resource stream. update(int) advances the round by dt each frame, and update(Graphics)
 * paints it over a background cached in an off-screen image. Key presses either queue actions for
 * the HelpScreen cursor, which walks slotPositions and performs each slot's action when it
 * arrives, or assign the selected queued Order to a unit. Orders join the queue on a timer, lose
 * health when their patience runs out and leave with a gold change; gold drives the gauge and, in
 * the campaign, target raises and upgrade picks. init reads Order.frames, which loadAssets fills,
 * and startLevel positions drawers that initPanels creates, so those loaders must run first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one round exists at a time and its public fields are open to
 * other classes; nothing here creates an instance.
 */
public final class BattleScreen {
	/**
	 * Message timer. showMessage sets it to -1 while a tutorial message waits for the player. A
	 * positive value counts down in update and blocks actions. 0 means no message is pending,
	 * which silences the later showMessage calls that are guarded by timer != 0.
	 */
	public static int timer;
	/**
	 * Tutorial phase: 0 before the tutorial orders arrive, 1 while they are served, 2 or more
	 * afterwards; it only moves forward when timer expires in update.
	 */
	private static int phase;
	/**
	 * Text shown by drawMessage; null shows nothing.
	 */
	private static String message;
	/**
	 * Sub-step counter used by showMessage in phase 1, so some events show their text only on
	 * their second call and then reset it to 0.
	 */
	private static int messageStep;
	/**
	 * Next entry of messages to show; loadAssets keeps 28, and only phase 1 event 12 checks that
	 * bound.
	 */
	private static int messageIndex;
	/**
	 * Tutorial unit index, 0 or 1; activeSlot ^ 1 names the other tutorial unit.
	 */
	private static int activeSlot;
	/**
	 * Event last passed to showMessage; both showMessage and update compare it to filter tutorial
	 * input.
	 */
	private static int lastAction;
	/**
	 * While true, update animates only the other tutorial unit, and cooldowns longer than the
	 * current dt stop counting down.
	 */
	public static boolean paused;
	/**
	 * Seventeen x,y anchors: 0 to 7 for the row along panelFrame, 8 to 13 for the two rows of
	 * three units, and 14 to 16 for the bottom panels. Path nodes from this array's length upward
	 * index tailPositions instead.
	 */
	public static int[][] slotPositions;
	/**
	 * Column boundary x values from layoutSlots. slotColumn compares against them, and path nodes
	 * past slotPositions walk to them horizontally.
	 */
	public static int[] tailPositions;
	/**
	 * Top-left corner of each of the five visible queue orders, set once in init.
	 */
	private static int[][] linePositions;
	/**
	 * Pixel height of the gold gauge, a fifth of the screen height.
	 */
	private static int rowHeight;
	/**
	 * Gauge heights, in pixels up from its bottom, at which update(Graphics) draws scoreSprite and
	 * markerSprite; derived from target and maxValue against maxGauge.
	 */
	private static int markerX;
	private static int markerY;
	/**
	 * Filled gauge height, gold * rowHeight / maxGauge, refreshed by addGold.
	 */
	private static int gauge;
	/**
	 * Score box size from loadAssets: eight widest digit sprites wide, and the taller of digit and
	 * pip plus 2 high.
	 */
	private static int barWidth;
	private static int barHeight;
	/**
	 * In the campaign, the row of segmentTable, rising from 0 to at most 8 as targets are reached.
	 * Otherwise, the loaded level id, -1 before any, used to release that level's resource when
	 * another is loaded.
	 */
	public static int level;
	/**
	 * Upgrade levels used as indexes into LabelTable tables; rollDrops offers a kind only while it
	 * is below its table's maximum index.
	 */
	public static int chairLevel;
	public static int dessertLevel;
	public static int coffeeLevel;
	public static int shoeLevel;
	public static int cookLevel;
	/**
	 * Gold goal; in the campaign, addGold raises it by the next segment value each time gold
	 * reaches it.
	 */
	public static int target;
	/**
	 * Level maximum read from the stream, -1 in the campaign.
	 */
	public static int maxValue;
	/**
	 * Gold that fills the whole gauge: target in the campaign, maxValue * 10 / 9 otherwise.
	 */
	private static int maxGauge;
	/**
	 * Selects the wide layout in layoutSlots and the matching column test in slotColumn.
	 */
	public static boolean bonusRound;
	/**
	 * Round state: 1 playing, 3 ended (update then only handles input), 4 set when a campaign
	 * player asks to spend upgrade picks, 5 once no scripted orders remain.
	 */
	public static int mode;
	public static boolean campaign = false;
	/**
	 * Time spent in mode 5 with an empty queue; any key press resets it, and 10000 ends the round.
	 */
	private static int idleTicks;
	/**
	 * Last action paid by payActionTip, with repeatCount holding how many times in a row it has
	 * repeated.
	 */
	private static int lastTipAction;
	private static int repeatCount;
	/**
	 * Set in update while any unit cooldown is still running; both the messagePanel animation and
	 * its drawing depend on it.
	 */
	private static boolean redrawPending;
	/**
	 * Score, kept between 0 and 999999 by addGold.
	 */
	public static int gold;
	/**
	 * Background group currently painted into canvasImage; -1 forces the first startLevel to paint
	 * it. It is also the first index into unitTable.
	 */
	private static int screenKey;
	/**
	 * Six units indexed by slot id minus 8, created once by init and reloaded each round.
	 */
	public static Unit[] units;
	private static int eventCount;
	/**
	 * Pool of 35 reusable orders filled by setOrder; in the campaign, state 3 marks a slot as free
	 * for reuse.
	 */
	private static Order[] orders;
	/**
	 * Orders waiting to be served, in arrival order; only the first five are shown, served, aged
	 * and hit by the power.
	 */
	private static Vector queue;
	/**
	 * Per scripted order, the time left before it spawns; only the entry at nextOrder counts down,
	 * so each delay starts after the previous spawn.
	 */
	private static int[] eventDelay;
	/**
	 * In scripted rounds, the index of the next order to spawn. In the campaign, the pool slot the
	 * next generated order will use.
	 */
	private static int nextOrder;
	/**
	 * Unit held after an order was assigned to it, or -1.
	 */
	private static int activeUnit;
	private static int holdTicks;
	/**
	 * Selected queue index, kept within the first five, or -1 while the queue is empty.
	 */
	private static int queueCursor;
	/**
	 * While true, a unit key assigns the selected order to that unit instead of queueing a cursor
	 * action.
	 */
	public static boolean menuOpen;
	/**
	 * Per unit, the time until its cooking finishes; at zero, update appends the unit's lane id to
	 * pending.
	 */
	public static int[] cooldowns;
	/**
	 * Contents of counter slots 1 to 4: the lane id of a finished unit, or 0 when empty.
	 */
	public static int[] slotItems;
	/**
	 * Lane ids of finished units waiting for an empty counter slot, taken first in, first out.
	 */
	public static Vector pending;
	/**
	 * Used when drawing panelE: hits above 0 shows the panel, and its count appears only while
	 * defeats exceeds the queued cursor actions of kind 2.
	 */
	public static int defeats;
	public static int hits;
	/**
	 * Remaining shield value, decayed each tick by LabelTable.decay; slot 6 refills it only once
	 * it has reached 0.
	 */
	public static int shield;
	/**
	 * Counters for the two special actions; -1 means the action is unavailable this round and its
	 * panel is hidden.
	 */
	public static int fireCount;
	public static int iceCount;
	/**
	 * Read from the level stream; together with an order of kind 5, it also makes iceCount
	 * available.
	 */
	public static boolean fastMode;
	/**
	 * Power cycle state: chargeLeft is the active time left, and cooldownTicks is the wait before
	 * the next hit.
	 */
	private static int chargeLeft;
	public static int cooldownTicks;
	/**
	 * Campaign count of targets reached.
	 */
	private static int bonusHits;
	/**
	 * Campaign time until the next generated order.
	 */
	private static int spawnTimer;
	/**
	 * Campaign units loaded at start or restored by applyDrop.
	 */
	private static int activeCount;
	private static int slotsLeft;
	/**
	 * Campaign lives, 5 - variant at start; the round ends when this reaches 0.
	 */
	private static int pipCount;
	/**
	 * Campaign variant from levelId % 3; selects the segmentTable and unitTable rows.
	 */
	private static int variant;
	/**
	 * Upgrade picks the player may still spend; each applyDrop uses one.
	 */
	private static int bonusLeft;
	/**
	 * Set once only one upgrade level or unit remains, so bonusLeft is capped at 1 and stops
	 * growing.
	 */
	private static boolean bonusLocked;
	/**
	 * rollDrops scratch: which of the five upgrade kinds can still be offered.
	 */
	private static boolean[] slotUsed;
	/**
	 * The three offered choices: 0 to 4 an upgrade kind, 5 restoring a missing unit, 6 nothing.
	 */
	public static byte[] dropPlan;
	/**
	 * Last key pressed and the time since, used by isRepeat to detect a second press within 1000.
	 */
	private static int heldInput;
	private static int heldTicks;
	/**
	 * Eleven floating labels: 0 to 5 over units, 6 to 10 over queue positions; each holds the time
	 * left out of 1000, or -1 when off.
	 */
	private static int[] flashTimers;
	/**
	 * Per label, the amount text and an optional second line.
	 */
	private static char[][][] labels;
	/**
	 * Scratch stat array shared by every setOrder call in this class.
	 */
	private static int[] tempStats;
	private static Sprite okIcon;
	private static Sprite panelFrame;
	private static Sprite backdrop;
	private static Sprite background;
	private static Sprite foreground;
	private static Sprite[] rankIcons;
	private static SpriteDrawer panelA;
	private static SpriteDrawer panelB;
	private static SpriteDrawer panelC;
	private static SpriteDrawer panelD;
	private static SpriteDrawer panelE;
	private static SpriteDrawer[] slotPanels;
	public static SpriteDrawer timerPanel;
	public static SpriteDrawer panelF;
	private static SpriteDrawer messagePanel;
	private static Sprite titleSprite;
	private static Sprite scoreSprite;
	private static Sprite markerSprite;
	private static Sprite gaugeSprite;
	private static Sprite gaugeLowSprite;
	private static Sprite gaugeHighSprite;
	/**
	 * x of the gauge's centre line, 2 pixels plus half the gauge width in from the right edge.
	 */
	private static int rightEdge;
	private static Sprite countdownSprite;
	private static Sprite pipSprite;
	public static Sprite[] digitSprites;
	public static Sprite[] numberSprites;
	private static int panelTop;
	private static int digitHeight;
	/**
	 * Digit sprite height, used as the x gap before the special counters and as half the minimum x
	 * of slot 15.
	 */
	private static int digitOffset;
	private static BitmapFont textRenderer;
	/**
	 * Prefix of the repeat multiplier label in payActionTip.
	 */
	public static char bullet = '*';
	/**
	 * Off-screen image holding the background, backdrop and frame for the current group;
	 * update(Graphics) draws it first every frame.
	 */
	private static Image canvasImage;
	private static Graphics canvasGraphics;
	/**
	 * The 28 tutorial texts, shown in order by showMessage.
	 */
	private static String[] messages;

	static {
		(new char[1])[0] = '*';
		(new char[1])[0] = '#';
	}

	/**
	 * Creates the off-screen buffer and the fixed arrays, then measures order slots with a probe
	 * drawer on animation 10. Slot width is the probe's bounds width plus 4; slot height is its
	 * bounds height plus three order frame heights plus 8.
	 */
	public static void init() {
		canvasGraphics = (canvasImage = Image.createImage(Game.screenWidth, Game.screenHeight)).getGraphics();
		new SpriteDrawer();
		SpriteDrawer probe;
		Order.setup(probe = new SpriteDrawer(), 7, 1);
		probe.setAnimation(10, 0, false, 0, 0);
		probe.resetBounds();
		Order.slotWidth = probe.bounds[2] - probe.bounds[0] + 4;
		Order.slotHeight = (Order.labelHeight = probe.bounds[3] - probe.bounds[1]) + Order.frames[0].height * 3 + 8;
		level = -1;
		screenKey = -1;
		queue = new Vector();
		orders = new Order[35];
		eventDelay = new int[35];
		tempStats = new int[6];
		units = new Unit[6];

		for(int i = 0; i < 6; ++i) {
			units[i] = new Unit();
		}

		pending = new Vector();
		slotItems = new int[4];
		slotPositions = new int[17][2];
		flashTimers = new int[11];
		labels = new char[11][2][];
		linePositions = new int[5][2];

		for(int i = 0; i < 5; ++i) {
			// Five slots are right-aligned with 2-pixel gaps. With width 240 and slotWidth 30,
			// slot 4 starts at 240 - 32 = 208 and slot 3 at 240 - 64 = 176.
			linePositions[i][0] = Game.screenWidth - (1 + Order.slotWidth * (5 - i) + (2 * (5 - i - 1) + 1));
			// All five slots share one row whose bottom is 8 pixels above the screen bottom.
			linePositions[i][1] = Game.screenHeight - 3 - 5 - Order.slotHeight;
		}

		dropPlan = new byte[3];
		rowHeight = Game.screenHeight / 5;
		Order.init();
	}

	/**
	 * Resets round state, then builds the round: from table rows in the campaign, or from the
	 * level's resource stream otherwise. Campaign ids split into group levelId / 3 and variant
	 * levelId % 3, so 7 gives group 2, variant 1; other ids use group levelId / 10. Ends by
	 * putting the cursor on slot 0 with HelpScreen's path and actions cleared.
	 */
	public static void startLevel(int levelId) {
		mode = 1;
		queue.removeAllElements();
		pending.removeAllElements();
		// A new cooldowns array each round discards any cooking that was still running.
		cooldowns = new int[6];
		holdTicks = 0;
		activeUnit = -1;
		idleTicks = 0;
		nextOrder = 0;
		queueCursor = -1;
		menuOpen = false;
		shield = 0;
		// -1 hides the special counters unless this level enables them below.
		fireCount = -1;
		iceCount = -1;
		heldInput = -1;
		heldTicks = 0;
		lastTipAction = -1;
		repeatCount = 0;
		bonusLeft = 0;

		for(int i = 0; i < 4; ++i) {
			slotItems[i] = 0;
		}

		HelpScreen.rightHeld = false;
		HelpScreen.leftHeld = false;
		gold = 0;
		gauge = 0;

		for(int i = 0; i < flashTimers.length; ++i) {
			flashTimers[i] = -1;
		}

		timer = 0;
		phase = 0;
		messageIndex = 0;
		activeSlot = 0;
		paused = false;
		messageStep = 0;
		message = null;
		panelB.animIndex = 0;
		panelA.setAnimation(5, 0, false, 0, 16);
		int group;
		if(campaign) {
			group = levelId / 3;
			variant = levelId % 3;
		} else {
			group = levelId / 10;
		}

		// The static background changes only with the group, so it is painted into canvasImage
		// once here and reused every frame until a level of another group starts.
		if(group != screenKey) {
			screenKey = group;
			background = Images.loadSprite(group + 571212090);
			foreground = Images.loadSprite(group + 571277632);
			panelTop = (backdrop = Images.loadSprite(group + 571212085)).height;
			panelF.setAnimation(group + 11, 0, false, 0, 16);
			Layout.setLayout(3, group + 0);
			messagePanel.setLayout(3, group + 0);
			messagePanel.setAnimation(0, 0, true, 0, 0);
			messagePanel.offsetX = Game.screenWidth >> 1;
			messagePanel.offsetY = panelTop - panelFrame.height;
			Graphics g = canvasGraphics;
			LabelTable.drawTiled(g, background, 0, panelTop, Game.screenWidth, Game.screenHeight - panelTop);
			int frameLeft = Game.screenWidth - panelFrame.width >> 1;
			LabelTable.drawRow(g, backdrop, Game.screenWidth, 0, 0, false, 0);
			if(screenKey == 0) {
				okIcon.transform = 0;
				okIcon.draw(g, 0, 0);
				okIcon.transform = 2;
				okIcon.draw(g, Game.screenWidth, 0, 24);
			}

			LabelTable.drawRow(g, foreground, panelFrame.width, frameLeft, panelTop, false, 0);
			panelFrame.draw(g, Game.screenWidth >> 1, panelTop, 33);
			// Seven slots are spaced a seventh of the frame apart, starting half a step in. After
			// each of slots 1 to 3 the next slot is pulled 3 pixels left, so slots 1 to 4 are step
			// - 3 apart and slots 4 to 6 all sit 9 pixels left of even spacing.
			int step = panelFrame.width / 7;
			int x = (Game.screenWidth - panelFrame.width >> 1) + (step >> 1);
			int y = panelTop + foreground.height + 4;

			for(int i = 0; i < 7; ++i) {
				slotPositions[i][0] = x;
				slotPositions[i][1] = y;
				x += step;
				if(normalizeSlot(i) == 1 && i != 4) {
					x -= 3;
				}
			}

			// Slot 6 is nudged 6 pixels right only for placing panelF; it is overwritten below
			// with slot 7, so the cursor walks to panelB when it visits slot 6.
			slotPositions[6][0] += 6;
			slotPositions[7][0] = (Game.screenWidth >> 1) + (panelFrame.width >> 1);
			slotPositions[7][1] = y;
			slotPositions[14][0] = Game.screenWidth / 4;
			slotPositions[14][1] = Game.screenHeight - Game.screenHeight / 10 + 4;
			// Slot 15 x is at least twice the digit height and at least panelD's width.
			slotPositions[15][0] = Math.max(digitOffset << 1, panelD.bounds[2] - panelD.bounds[0]);
			slotPositions[15][1] = Game.screenHeight - Game.screenHeight / 7;
			slotPositions[16][0] = slotPositions[15][0];
			slotPositions[16][1] = slotPositions[15][1];
			// Row panels are vertically centred on panelFrame, which is drawn ending at panelTop.
			int panelY = panelTop - (panelFrame.height >> 1);
			panelA.offsetX = slotPositions[0][0];
			panelA.offsetY = panelY;

			for(int i = 0; i < 4; ++i) {
				slotPanels[i].offsetX = slotPositions[i + 1][0];
				slotPanels[i].offsetY = panelY;
			}

			panelE.offsetX = slotPositions[5][0];
			panelE.offsetY = panelY;
			panelF.offsetX = slotPositions[6][0];
			panelF.offsetY = panelY;
			panelB.offsetX = slotPositions[7][0];
			panelB.offsetY = slotPositions[7][1];
			slotPositions[6][0] = slotPositions[7][0];
			slotPositions[6][1] = slotPositions[7][1];
			timerPanel.offsetX = slotPositions[14][0];
			timerPanel.offsetY = slotPositions[14][1];
			panelD.offsetX = 0;
			panelD.offsetY = slotPositions[15][1];
			panelC.offsetX = slotPositions[16][0];
			panelC.offsetY = slotPositions[14][1];
		}

		// Campaign rounds start at level 0 with no upgrades, and every setting comes from tables.
		if(campaign) {
			level = 0;
			bonusHits = 0;
			bonusLocked = false;
			spawnTimer = 0;
			dessertLevel = 0;
			coffeeLevel = 0;
			shoeLevel = 0;
			// Cursor speed in pixels per 100 dt: width 240 and a rate of 100 give 20, so a dt of
			// 50 moves the cursor 10 pixels.
			HelpScreen.speed = Game.screenWidth / 12 * LabelTable.rateValues[shoeLevel] / 100;
			cookLevel = 0;
			chairLevel = 0;
			hits = 0;
			bonusRound = false;
			layoutSlots(false);
			target = LabelTable.segmentTable[variant][level][0];
			maxValue = -1;
			maxGauge = target;
			markerX = rowHeight;
			markerY = -1;
			// Lives and slotsLeft start at 5 minus the variant: 5, 4 or 3.
			pipCount = slotsLeft = 5 - variant;
			activeCount = 0;
			slotUsed = new boolean[5];
			fastMode = true;
			fireCount = 0;
			iceCount = 0;

			// Each unit's entry count comes from unitTable; a count of 0 leaves that unit empty,
			// and any other count loads it at slot i + 8 with every kind and state 0.
			for(int i = 0; i < 6; ++i) {
				int count;
				int[] kinds = new int[count = LabelTable.unitTable[screenKey][variant][i + 0]];
				int[] states = new int[count];

				for(int j = 0; j < count; ++j) {
					kinds[j] = 0;
					states[j] = 0;
				}

				if(count <= 0) {
					units[i].clear();
				} else {
					units[i].load(i + 8, kinds, states);
					++activeCount;
				}

				cooldowns[i] = 0;
			}

			// Marking every pooled order as state 3 lets spawnOrder reuse any slot.
			for(int i = 0; i < 35; ++i) {
				if(orders[i] != null) {
					orders[i].state = 3;
				}
			}
		} else {
			// Releases the previous level's cached stream resource when a different level is
			// loaded.
			if(level != levelId && level >= 0) {
				ResourceCache.release(587923714 + level);
			}

			level = levelId;
			MenuController.pendingMessage = ResourceCache.getString(levelId + 570360219);
			// Stream layout: eight ints (dessert, coffee, shoe, cook and chair levels, the fast
			// flag, hits, the bonus flag), then target and max, then six unit records of a count
			// plus six kind ints, then the event count, and per event a short delay, bytes for
			// kind, bonus and size, and six stat bytes.
			DataInputStream stream = new DataInputStream(ResourceCache.openStream(levelId + 587923714));
			try {
				if((dessertLevel = stream.readInt()) > 0) {
					// A nonzero starting dessert level also starts the shield full.
					shield = LabelTable.shieldValues[dessertLevel << 1];
				}

				coffeeLevel = stream.readInt();
				shoeLevel = stream.readInt();
				HelpScreen.speed = LabelTable.rateValues[shoeLevel] * (Game.screenWidth / 12) / 100;
				cookLevel = stream.readInt();
				chairLevel = stream.readInt();
				fastMode = stream.readInt() == 1;
				hits = stream.readInt();
				layoutSlots(bonusRound = stream.readInt() == 1);
				target = stream.readInt();
				// The maximum sits at nine tenths of the gauge. maxValue 900 gives maxGauge 1000;
				// with rowHeight 64, a target of 600 puts markerX at 38 and markerY at 57.
				maxGauge = (maxValue = stream.readInt()) * 10 / 9;
				markerX = target * rowHeight / maxGauge;
				markerY = maxValue * rowHeight / maxGauge;
				chargeLeft = 0;

				for(int i = 0; i < 6; ++i) {
					int count;
					int[] kinds = new int[count = stream.readInt()];
					int[] states = new int[count];

					// Every unit record has six entries; only the first count are used
					for(int j = 0; j < 6; ++j) {
						int value = stream.readInt();
						// An entry of -1, or one past count, leaves kind and state 0. Kinds above
						// 5 are replaced by a random kind, and any nonzero kind starts in state 1.
						if(j < count && value != -1) {
							kinds[j] = value;
							if(kinds[j] > 5) {
								kinds[j] = RandomUtils.nextRandomInt(6);
							}

							if(kinds[j] == 0) {
								states[j] = 0;
							} else {
								states[j] = 1;
							}
						}
					}

					units[i].clear();
					if(count > 0) {
						units[i].load(i + 8, kinds, states);
					}

					cooldowns[i] = 0;
				}

				eventCount = stream.readInt();

				for(int i = 0; i < eventCount; ++i) {
					short delay = stream.readShort();
					byte kind = stream.readByte();
					byte bonus = stream.readByte();
					byte size = stream.readByte();

					for(int j = 0; j < 6; ++j) {
						// Stat bytes above 5 drop by 5, so 7 becomes 2.
						tempStats[j] = stream.readByte();
						if(tempStats[j] > 5) {
							tempStats[j] -= 5;
						}
					}

					// Events past the 35th are still read, which keeps the stream aligned, but
					// they are not stored.
					if(i < 35) {
						eventDelay[i] = delay;
						setOrder(i, kind, size, bonus, tempStats);
						// A kind 5 order makes the fire counter available, and the ice counter too
						// when fastMode is set.
						if(kind == 5) {
							fireCount = 0;
							if(fastMode) {
								iceCount = 0;
							}
						}
					}
				}
			} catch(IOException e) {
			} finally {
				try {
					stream.close();
				} catch(Exception e) {
				}
			}
		}

		// The cursor starts on slot 0, facing no direction, with an empty path and no queued
		// actions.
		HelpScreen.cursorX = slotPositions[0][0];
		HelpScreen.cursorY = slotPositions[0][1];
		HelpScreen.cursor.offsetX = HelpScreen.cursorX;
		HelpScreen.cursor.offsetY = HelpScreen.cursorY;
		HelpScreen.cursor.setAnimation(0, 0, true, 0, 16);
		HelpScreen.stepTicks = 0;
		HelpScreen.direction = 0;
		HelpScreen.waitTicks = 0;
		HelpScreen.pauseTicks = 0;
		HelpScreen.pathIndex = 0;
		HelpScreen.pathEnd = 0;
		HelpScreen.queueHead = 0;
		HelpScreen.queueTail = 0;
		HelpScreen.currentSlot = 0;
		HelpScreen.frozen = false;
		HelpScreen.actions[0] = HelpScreen.ACTION_NONE;
		HelpScreen.actions[1] = HelpScreen.ACTION_NONE;
		HelpScreen.reset();
		Order.resetAll();
		cooldownTicks = 0;
		defeats = 0;
	}

	/**
	 * Stops the round by entering mode 3. A campaign round records gold under screenKey * 3 +
	 * variant, the inverse of the id split in startLevel, and saves settings.
	 */
	private static void endLevel() {
		mode = 3;
		MessageBox.showBackground = false;
		if(campaign) {
			Menu.record(1, screenKey * 3 + variant, gold);
			Game.saveSettings();
		}

	}

	/**
	 * Places the two rows of unit slots and the column boundaries. Each boundary lies half a
	 * spacing from a unit. With width 240 the normal layout gives x 40, 120, 200 and boundaries
	 * 80, 160; the wide layout gives x 80, 160, 240 and boundaries 40, 120, 200.
	 */
	private static void layoutSlots(boolean wide) {
		int spacing = Game.screenWidth / 3;
		int x;
		if(wide) {
			x = Game.screenWidth / 3;
		} else {
			x = Game.screenWidth / 6;
		}

		int y = Game.screenHeight / 3;

		for(int i = 0; i < 3; ++i) {
			slotPositions[i + 8][0] = x;
			slotPositions[i + 3 + 8][0] = x;
			slotPositions[i + 8][1] = y;
			// The lower row sits a quarter screen plus 3 pixels below the upper one.
			slotPositions[i + 3 + 8][1] = y + Game.screenHeight / 4 + 3;
			x += spacing;
		}

		if(wide) {
			tailPositions = new int[]{slotPositions[8][0] - (spacing >> 1), slotPositions[8][0] + (spacing >> 1), slotPositions[9][0] + (spacing >> 1)};
			return;
		}

		tailPositions = new int[]{slotPositions[8][0] + (spacing >> 1), slotPositions[9][0] + (spacing >> 1)};
	}

	/**
	 * Adds one order to the queue. Scripted rounds append the prepared order at nextOrder. The
	 * campaign builds a random order unless six or more are already waiting.
	 */
	private static void spawnOrder() {
		if(campaign) {
			if(queue.size() > 5) {
				return;
			}

			// Weighted pick over seven weights from the segmentTable row. Weights 3, 0, 2 with a
			// total of 5 and a roll of 4 go 1, 1, then -1 at index 2, giving kind 3 because kinds
			// are numbered from 1.
			int total = 0;
			int kind = 0;

			for(int i = 0; i < 7; ++i) {
				total += LabelTable.segmentTable[variant][level][i + 2];
			}

			int roll = RandomUtils.nextRandomInt(total);

			for(int i = 0; i < 7; ++i) {
				if((roll -= LabelTable.segmentTable[variant][level][i + 2]) < 0) {
					kind = i;
					break;
				}
			}

			if(roll < 0) {
				++kind;
				// Kind 5 always gets size 3; other kinds get a random size of at least 1, and each
				// stat a random value of at least 1.
				int size = 3;
				if(kind != 5) {
					size = RandomUtils.nextRandomInt(4) + 1;
				}

				for(int i = 0; i < size; ++i) {
					tempStats[i] = RandomUtils.nextRandomInt(5) + 1;
				}

				setOrder(nextOrder, kind, size, 0, tempStats);
				orders[nextOrder].setState(1);
				queue.addElement(orders[nextOrder]);

				// Find the next free order slot
				for(int i = 0; i < 35; ++i) {
					if(++nextOrder >= 35) {
						nextOrder = 0;
					}

					if(orders[nextOrder] == null || orders[nextOrder].state == 3) {
						break;
					}
				}

				// The first order to reach an empty queue becomes the selection.
				if(queue.size() == 1 && queueCursor == -1) {
					queueCursor = 0;
				}

				// An order whose tutorial field is nonzero opens the next tutorial message.
				if(((Order)queue.elementAt(queue.size() - 1)).tutorial != 0) {
					showMessage(0);
				}
			}
			return;
		}

		// For a scripted order, only one that lands among the first five is set to state 1; later
		// ones wait until removeQueueAt promotes them.
		queue.addElement(orders[nextOrder]);
		if(queue.size() <= 5) {
			orders[nextOrder].setState(1);
		}

		++nextOrder;
		if(queueCursor == -1) {
			queueCursor = 0;
		}

		if(((Order)queue.elementAt(queue.size() - 1)).tutorial != 0) {
			showMessage(0);
		}
	}

	/**
	 * Removes one order and re-applies state 1 to the first five, which activates the order that
	 * has just moved into fifth place.
	 */
	private static void removeQueueAt(int index) {
		queue.removeElementAt(index);

		for(int i = 0; i < queue.size() && i < 5; ++i) {
			((Order)queue.elementAt(i)).setState(1);
		}

	}

	/**
	 * Starts a unit's cooldown from its slot id, with a length chosen by cookLevel. When it runs
	 * out, update puts the unit's lane id into pending.
	 */
	private static void startCooking(int slotId) {
		int index = slotFromId(slotId);
		cooldowns[index] = LabelTable.cooldownValues[cookLevel];
		if(units[index].card.tutorial != 0) {
			showMessage(5);
		}

	}

	/**
	 * Completes each of the two queued cursor actions whose kind is not 0, 1, 6 or 7. Kind 3 also
	 * starts cooking but is refused while a tutorial message is up; the sound plays either way.
	 */
	public static void applyUnitTurns() {
		for(int i = 0; i < 2; ++i) {
			if(HelpScreen.actions[i] != 1 && HelpScreen.actions[i] != 6 && HelpScreen.actions[i] != 0 && HelpScreen.actions[i] != 7) {
				boolean allowed = true;
				if(timer != 0 && HelpScreen.actions[i] == 3) {
					allowed = false;
				}

				if(allowed) {
					if(HelpScreen.actions[i] == 3) {
						startCooking(HelpScreen.actionUnits[i]);
					}

					HelpScreen.clearAction(i);
					panelB.animIndex = 1;
					if(timer != 0) {
						showMessage(12);
					}
				}

				Game.playSound(184550142);
			}
		}

	}

	/**
	 * Tells whether a unit occupies a column and row: column 2, row 1 is slot 13, which is unit 5.
	 * Column -1, which slotColumn returns outside the columns, is never occupied.
	 */
	public static boolean hasUnitAt(int column, int row) {
		if(column == -1) {
			return false;
		}
		return units[slotFromId(column + 8 + row * 3)].laneIndex != -1;
	}

	/**
	 * Returns the unit's lane id, with one exception. A unit in state 3, not yet marked dirty,
	 * idle or with HelpScreen.slotAt(6) at -1, whose lane id sits in counter slot i, reports i + 1
	 * once. It is then marked dirty, so later calls return the lane id again.
	 */
	public static int unitKind(int index) {
		if(units[index].state == 3 && !units[index].dirty && (units[index].idle || HelpScreen.slotAt(6) == -1)) {
			for(int i = 0; i < 4; ++i) {
				if(units[index].laneIndex == slotItems[i]) {
					units[index].dirty = true;
					return i + 1;
				}
			}
		}

		return units[index].laneIndex;
	}

	/**
	 * Starts a floating label. Source 1 maps a unit slot id to labels 0 to 5; any other source
	 * puts the label over queue position id, at index id + 6. Positive amounts get a plus sign: 30
	 * with suffix *2 shows +30 above *2, while 0 and -5 are shown as they are.
	 */
	public static void setLabel(int source, int id, int amount, String suffix) {
		int index;
		if(source == 1) {
			index = slotFromId(id);
		} else {
			index = id + 6;
		}

		flashTimers[index] = 1000;
		StringBuffer text = new StringBuffer();
		if(amount > 0) {
			text.append('+');
		}

		text.append(amount);
		labels[index][0] = text.toString().toCharArray();
		if(suffix != null) {
			labels[index][1] = suffix.toCharArray();
			return;
		}

		labels[index][1] = null;
	}

	/**
	 * Clamps gold to 0..999999 and refreshes gauge. In the campaign, a call that reaches the
	 * target advances level (at most 8) and raises target and maxGauge by that level's first
	 * segment value. It also adds an upgrade pick unless bonusLocked. Target 100, gold 120 and a
	 * next value of 150 give target 250, and only one such step happens per call.
	 */
	public static void addGold(int amount) {
		gold = Math.min(gold = Math.max(0, gold + amount), 999999);
		if(campaign && gold >= target) {
			level = Math.min(level + 1, 8);
			++bonusHits;
			maxGauge = target += LabelTable.segmentTable[variant][level][0];
			if(!bonusLocked) {
				++bonusLeft;
			}
		}

		gauge = gold * rowHeight / maxGauge;
	}

	/**
	 * Pays the reward for a completed cursor action, tracking how many times the same action has
	 * come in a row.
	 */
	public static void payActionTip(int action) {
		if(lastTipAction == action) {
			++repeatCount;
		} else {
			lastTipAction = action;
			repeatCount = 0;
		}

		int reward;
		// Actions with a zero reward pay and show nothing, but still count towards the repeat
		// streak.
		if((reward = LabelTable.rewards[action]) != 0) {
			String suffix = null;
			if(repeatCount > 0) {
				suffix = new StringBuffer().append(String.valueOf(bullet)).append(String.valueOf(repeatCount + 1)).toString();
			}

			// Repeating an action multiplies its reward. The third press in a row gives 3 times the
			// reward, labelled with the bullet and 3.
			setLabel(1, HelpScreen.currentSlot, reward + repeatCount * reward, suffix);
			addGold(reward + repeatCount * reward);
		}

	}

	/**
	 * Advances the tutorial on an event. Setting timer to -1 first marks a message as waiting;
	 * cases that need a timed step replace it with 2500 or 3000. In phases 0 and 1, most cases
	 * show the next text in order, some only under conditions or on their second call through
	 * messageStep. After phase 1, any event only restarts a 3000 timer and redraws the current
	 * message.
	 */
	public static void showMessage(int event) {
		timer = -1;
		if(phase == 0) {
			switch(event) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
				message = messages[messageIndex];
				++messageIndex;
				break;
			case 1:
				// In phase 0, event 1 shows text only if the previous event was not 1, no step is
				// in progress and no unit is held.
				if(lastAction != 1 && messageStep == 0 && holdTicks <= 0) {
					message = messages[messageIndex];
					++messageIndex;
				}
				break;
			case 12:
				message = messages[messageIndex];
				++messageIndex;
				// When this timer runs out, update moves to phase 1 and queues the two tutorial
				// orders.
				timer = 3000;
				break;
			case 13:
				// In phase 0, event 13 only records the held unit as the tutorial unit.
				activeSlot = activeUnit;
				break;
			default:
				break;
			}
		} else if(phase == 1) {
			switch(event) {
			case 0:
				message = messages[messageIndex];
				++messageIndex;
				break;
			case 1:
				if(lastAction != 1 && lastAction != 2 && lastAction != 13) {
					message = messages[messageIndex];
					++messageIndex;
				}
				break;
			case 2:
				// Event 2 pauses play. The first call starts a 2500 timer whose expiry sends event
				// 2 again, and the third call resets the tutorial unit to state 1.
				++messageStep;
				paused = true;
				message = messages[messageIndex];
				++messageIndex;
				if(messageStep == 1) {
					timer = 2500;
					break;
				}

				if(messageStep == 3) {
					units[activeSlot].timer = 0;
					messageStep = 0;
					units[activeSlot].applyState(1);
				}
				break;
			case 5:
				// Event 5 resets the other tutorial unit on its first call and resumes play on its
				// second.
				if(++messageStep == 1) {
					units[activeSlot ^ 1].timer = 0;
					units[activeSlot ^ 1].applyState(1);
					message = messages[messageIndex];
					++messageIndex;
					break;
				}

				if(messageStep == 2) {
					paused = false;
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
				}
				break;
			case 6:
				if(++messageStep == 2) {
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
				}
				break;
			case 7:
				if(++messageStep == 2) {
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
				}
				break;
			case 8:
				// Event 8 pauses on its first call and resumes with the next text on its second.
				if(++messageStep == 1) {
					paused = true;
					break;
				}

				if(messageStep == 2) {
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
					paused = false;
				}
				break;
			case 9:
				if(++messageStep == 2) {
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
				}
				break;
			case 10:
				if(++messageStep == 2) {
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
				}
				break;
			case 11:
				if(++messageStep == 2) {
					message = messages[messageIndex];
					++messageIndex;
					messageStep = 0;
				}
				break;
			case 12:
				// Phase 1 event 12 shows the current text without advancing the index, then starts
				// the timer whose expiry leads to phase 2.
				if(messageIndex < 28) {
					message = messages[messageIndex];
				}

				timer = 3000;
				break;
			case 13:
				if(messageStep >= 1) {
					message = messages[messageIndex];
					++messageIndex;
				}

				if(messageStep == 2) {
					// Holding for the maximum time keeps the unit locked until its key is
					// pressed again, which turns the seating and restarts the 1000-tick hold.
					holdTicks = Integer.MAX_VALUE;
				}
				break;
			default:
				break;
			}
		} else {
			timer = 3000;
		}

		lastAction = event;
		drawMessage();
	}

	/**
	 * Shows the current message in MessageBox, centred horizontally and anchored at the lower unit
	 * row's y.
	 */
	public static void drawMessage() {
		if(message != null) {
			MessageBox.active = true;
			MessageBox.showBackground = true;
			MessageBox.showMessage(message, Game.font, null, null);
			MessageBox.layout(Game.screenWidth >> 1, slotPositions[11][1], 0, 0, 432);
		}
	}

	/**
	 * Flags the units beside a slot for a pending update, only within the same row. For slot 10,
	 * neighbour 9 is flagged, while 11 begins the lower row and is not; for slot 8, id 7 maps to
	 * no unit.
	 */
	public static void updateNeighbors(int id) {
		int group = slotGroup(id);
		int left = slotFromId(id - 1);
		int leftGroup = slotGroup(id - 1);
		if(left != -1 && leftGroup == group) {
			units[left].pendingUpdate = true;
		}

		int right = slotFromId(id + 1);
		int rightGroup = slotGroup(id + 1);
		if(right != -1 && rightGroup == group) {
			units[right].pendingUpdate = true;
		}

	}

	/**
	 * Maps unit slot ids 8 to 13 to unit indexes 0 to 5, and anything else to -1.
	 */
	public static int slotFromId(int id) {
		int index = -1;
		if(id >= 8 && id < 14) {
			index = id - 8;
		}

		return index;
	}

	/**
	 * Collapses slot ids into the cases that update switches on: 8 to 13 become 8 (a unit), 1 to 4
	 * become 1 (a counter slot), and others stay as they are.
	 */
	private static int normalizeSlot(int id) {
		int slot = id;
		if(id >= 8 && id < 14) {
			slot = 8;
		} else if(id >= 1 && id < 5) {
			slot = 1;
		}

		return slot;
	}

	/**
	 * Column of a slot, found by comparing its x with tailPositions. The normal layout gives 0, 1
	 * or 2. The wide layout gives 0 strictly between the first two boundaries, 1 below the third,
	 * and otherwise -1, so with width 240, x 240 gets -1.
	 */
	public static int slotColumn(int id) {
		int column;
		if(bonusRound) {
			column = -1;
			if(slotPositions[id][0] > tailPositions[0] && slotPositions[id][0] < tailPositions[1]) {
				column = 0;
			} else if(slotPositions[id][0] < tailPositions[2]) {
				column = 1;
			}
		} else {
			column = 2;
			if(slotPositions[id][0] < tailPositions[0]) {
				column = 0;
			} else if(slotPositions[id][0] < tailPositions[1]) {
				column = 1;
			}
		}

		return column;
	}

	/**
	 * Row class of an id: 0 below 8, 1 for the upper units 8 to 10, 2 for the lower units 11 to
	 * 13, and 3 beyond.
	 */
	public static int slotGroup(int id) {
		int group;
		if(id < 8) {
			group = 0;
		} else if(id < 11) {
			group = 1;
		} else if(id < 14) {
			group = 2;
		} else {
			group = 3;
		}

		return group;
	}

	/**
	 * Slot count of the selected order; queueCursor must not be -1 here.
	 */
	public static int selectedGroupSize() {
		return ((Order)queue.elementAt(queueCursor)).slotCount;
	}

	/**
	 * Plans the three upgrade choices. A missing replacement unit takes the first choice. Upgrade
	 * kinds not yet at their maximum are then drawn at random, without repeats, until three
	 * choices are set or none remain, and any leftover places become 6.
	 */
	public static void rollDrops() {
		for(int i = 0; i < 5; ++i) {
			slotUsed[i] = false;
		}

		int planned = 0;
		int missing = 0;
		int unitIndex;

		// A missing unit always takes the first drop
		for(int i = 0; i < 5 && (unitIndex = LabelTable.unitTable[screenKey][variant][i + 7]) != -1; ++i) {
			if(units[unitIndex].laneIndex == -1) {
				dropPlan[0] = 5;
				planned = 1;
				// missing is table entry 6 less the replacement entries checked so far, including
				// this one.
				missing = LabelTable.unitTable[screenKey][variant][6] - (i + 1);
				break;
			}
		}

		int open = 0;
		int shortfall = 0;
		// shortfall sums the levels still available across every upgrade kind.
		if(cookLevel < LabelTable.intervalMaxIndex) {
			slotUsed[0] = true;
			++open;
			shortfall = LabelTable.intervalMaxIndex - cookLevel;
		}

		if(shoeLevel < LabelTable.multiplierMaxIndex) {
			slotUsed[1] = true;
			++open;
			shortfall += LabelTable.multiplierMaxIndex - shoeLevel;
		}

		if(chairLevel < LabelTable.lastCostIndex) {
			slotUsed[2] = true;
			++open;
			shortfall += LabelTable.lastCostIndex - chairLevel;
		}

		if(coffeeLevel < LabelTable.spawnMaxIndex) {
			slotUsed[3] = true;
			++open;
			shortfall += LabelTable.spawnMaxIndex - coffeeLevel;
		}

		if(dessertLevel < LabelTable.bonusMaxIndex) {
			slotUsed[4] = true;
			++open;
			shortfall += LabelTable.bonusMaxIndex - dessertLevel;
		}

		// Draws that hit a used kind are retried; open counts the kinds still unpicked, so the
		// loop ends once it reaches 0 or the plan is full.
		while(open > 0 && planned < dropPlan.length) {
			int pick = RandomUtils.nextRandomInt(5);
			if(slotUsed[pick]) {
				dropPlan[planned] = (byte)pick;
				slotUsed[pick] = false;
				++planned;
				--open;
			}
		}

		// When exactly one level or unit remains in total, for example cookLevel one below its
		// maximum with everything else full, further picks are locked and at most one is kept.
		if(shortfall + missing == 1) {
			bonusLocked = true;
			if(bonusLeft > 1) {
				bonusLeft = 1;
			}
		}

		for(; planned < dropPlan.length; ++planned) {
			dropPlan[planned] = 6;
		}

	}

	/**
	 * Applies the choice at index in dropPlan, uses up one pick and returns to play in mode 1.
	 */
	public static void applyDrop(int index) {
		switch(dropPlan[index]) {
		case 0:
			++cookLevel;
			break;
		case 1:
			++shoeLevel;
			// A shoe upgrade also recomputes the cursor speed.
			HelpScreen.speed = Game.screenWidth / 12 * LabelTable.rateValues[shoeLevel] / 100;
			break;
		case 2:
			++chairLevel;
			break;
		case 3:
			// The coffee and dessert upgrades stop at the last entry of their tables.
			if(coffeeLevel < LabelTable.spawnMaxIndex) {
				++coffeeLevel;
				cooldownTicks = 4 / LabelTable.powerTable[coffeeLevel * 3 + 1];
			}
			break;
		case 4:
			if(dessertLevel < LabelTable.bonusMaxIndex) {
				++dessertLevel;
			}
			break;
		// Restores the first replacement unit that has no lane, loading it with the entry count
		// from the table's later columns.
		case 5: {
			int free = -1;

			for(int i = 0; i < 5; ++i) {
				int unitIndex;
				if((unitIndex = LabelTable.unitTable[screenKey][variant][i + 7]) != -1 && units[unitIndex].laneIndex == -1) {
					free = i;
					break;
				}
			}

			if(free != -1) {
				int count;
				int[] kinds = new int[count = LabelTable.unitTable[screenKey][variant][free + 12]];
				int[] states = new int[count];

				for(int i = 0; i < 6; ++i) {
					if(i < count) {
						kinds[i] = 0;
						states[i] = 0;
					}
				}

				int unitIndex = LabelTable.unitTable[screenKey][variant][free + 7];
				units[unitIndex].load(unitIndex + 8, kinds, states);
				++activeCount;
			}
			break;
		}
		default:
			break;
		}

		--bonusLeft;
		mode = 1;
	}

	/**
	 * Removes a life without going below 0; update ends a campaign round at 0.
	 */
	public static void loseLife() {
		pipCount = Math.max(0, pipCount - 1);
	}

	/**
	 * Fills pool slot index with a new or reused order and sets its status to 0; indexes of 35 or
	 * more are ignored.
	 */
	private static void setOrder(int index, int kind, int size, int bonus, int[] stats) {
		if(index < 35) {
			if(orders[index] == null) {
				orders[index] = new Order(kind, size, bonus, stats);
			} else {
				orders[index].reset(kind, size, bonus, stats);
			}

			orders[index].setStatus((byte)0);
		}

	}

	private static boolean isRepeat(int key) {
		return heldInput == key && heldTicks <= 1000;
	}

	/**
	 * Advances the round by dt. It reads one key and turns it into a cursor action, an order
	 * assignment or a menu change. It then runs the tutorial timer, walks the cursor, ticks units
	 * and counters, spawns orders and ages the visible ones. Only input handling runs once mode is
	 * 3.
	 */
	public static void update(int dt) {
		heldTicks += dt;
		boolean repeat = false;
		boolean pressed = true;
		int key = -1;
		int action = -1;
		// Keys are tested in a fixed order, and only the first one down counts this tick. Actions
		// 8 to 13 are unit slot ids; the other actions name non-unit slots, which are handled when
		// the cursor arrives there.
		if(Game.isKeyDown(1048576)) {
			if(coffeeLevel != 0 && !HelpScreen.frozen) {
				action = 14;
			}
		} else if(Game.isKeyDown(524288)) {
			action = 0;
		} else if(Game.isKeyDown(262144)) {
			action = 5;
		} else if(Game.isKeyDown(131072)) {
			// A second press of this key within the repeat window gives action 6; otherwise it
			// gives 7.
			if(repeat = isRepeat(131072)) {
				action = 6;
			} else {
				action = 7;
			}

			key = 131072;
		} else if(Game.isKeyDown(65536)) {
			action = 8;
			key = 65536;
		} else if(Game.isKeyDown(32768)) {
			action = 9;
			key = 32768;
		} else if(Game.isKeyDown(16384)) {
			action = 10;
			key = 16384;
		} else if(Game.isKeyDown(8192)) {
			action = 11;
			key = 8192;
		} else if(Game.isKeyDown(4096)) {
			action = 12;
			key = 4096;
		} else if(Game.isKeyDown(2048)) {
			action = 13;
			key = 2048;
		} else if(Game.isKeyDown(64)) {
			// Moving the selection stays within the first five queued orders.
			queueCursor = Math.max(0, queueCursor - 1);
		} else if(Game.isKeyDown(32)) {
			queueCursor = Math.min(queueCursor + 1, Math.min(queue.size() - 1, 4));
		} else if(Game.isKeyDown(16)) {
			// With campaign upgrade picks pending, this key switches to mode 4. Otherwise it
			// toggles assignment mode when no timed message is running, and opening it while a
			// message is up sends event 1.
			if(campaign && bonusLeft > 0) {
				mode = 4;
			} else if(timer <= 0) {
				if(queue.size() > 0) {
					menuOpen = !menuOpen;
				}

				if(menuOpen && timer != 0) {
					showMessage(1);
				}
			}
		} else if(Game.isKeyDown(512)) {
			if(fireCount != -1) {
				action = 15;
			}

			key = 512;
		} else if(Game.isKeyDown(1024)) {
			if(iceCount != -1) {
				action = 16;
			}

			key = 1024;
		} else {
			pressed = false;
			Game.clearFlags();
		}

		if(pressed) {
			if(!repeat) {
				repeat = isRepeat(key);
			}

			idleTicks = 0;
			// Only the indefinite hold set by the tutorial exceeds 1000. Then every key counts as
			// a repeat, but only the held unit's key keeps its action.
			if(holdTicks > 1000) {
				repeat = true;
				if(slotFromId(action) != activeUnit) {
					action = -1;
				}
			}
		}

		// Any press that is not a repeat of the last key ends the hold at once and releases the
		// unit.
		if(!repeat && pressed && holdTicks > 0) {
			holdTicks = 0;
			units[activeUnit].release();
			activeUnit = -1;
		}

		if(timer > 0) {
			action = -1;
		}

		// The tutorial only accepts the key of the highlighted unit
		if(phase == 1 && lastAction == 1 && messageStep == 0 && (activeSlot == 0 && key != 65536 || activeSlot == 1 && key != 32768)) {
			action = -1;
		}

		if(timer != 0 && key == 131072 && HelpScreen.slotAt(3) != -1) {
			action = -1;
		}

		// With assignment mode closed and no hold, a unit key queues the unit's action, though the
		// tutorial rejects some of them. Otherwise a unit without a card receives the selected
		// order, and a repeat during a hold turns it instead. Non-unit keys queue only while
		// assignment mode is closed.
		if(action != -1) {
			int unitIndex;
			if((unitIndex = slotFromId(action)) != -1) {
				if(units[unitIndex].laneIndex != -1) {
					if(!menuOpen && holdTicks <= 0) {
						if(phase == 1 && messageStep == 1) {
							if(lastAction == 7 && action == HelpScreen.actionUnits[0]) {
								unitIndex = -1;
							} else if(lastAction == 10 && units[unitIndex].state != 6) {
								unitIndex = -1;
							}
						}

						if(unitIndex != -1) {
							HelpScreen.actionSelect(action);
						}
					} else if(units[unitIndex].card == null) {
						if(units[unitIndex].assignCard((Order)queue.elementAt(queueCursor))) {
							if(units[unitIndex].card.type == 5) {
								++fireCount;
							}

							removeQueueAt(queueCursor);
							// Keeps the selection in range after the removal; it becomes -1 when
							// the queue empties.
							if(queueCursor >= queue.size()) {
								queueCursor = queue.size() - 1;
							}

							menuOpen = false;
							// Assignment starts a 1000-tick hold on this unit. Repeating its key
							// within that window calls rotateSlots and restarts the hold.
							holdTicks = 1000;
							activeUnit = unitIndex;
							if(timer != 0) {
								showMessage(13);
							}
						}
					} else if(holdTicks > 0 && repeat) {
						units[unitIndex].rotateSlots();
						holdTicks = 1000;
					}
				}
			} else if(!menuOpen) {
				HelpScreen.actionSelect(action);
			}
		}

		// After a repeat the window restarts. For key 131072, heldInput is also cleared, so its
		// next press counts as new and actions 7 and 6 alternate.
		if(repeat) {
			heldTicks = 0;
			if(heldInput == 131072) {
				heldInput = -1;
			}
		} else if(key != -1) {
			// A different key, or the same one after more than 1000, restarts the repeat window.
			if(heldInput != key || heldTicks > 1000) {
				heldTicks = 0;
			}

			heldInput = key;
		} else if(pressed) {
			heldTicks = 0;
			heldInput = -1;
		}

		if(mode != 3) {
			if(campaign) {
				if(pipCount == 0) {
					endLevel();
					return;
				}
			} else if(mode == 5) {
				// allDone needs no queued actions, no orders waiting or held by units, and every
				// unit in state 0; queueEmpty only needs no orders anywhere. The round ends on
				// allDone with no message running, or after 10000 of empty queue with no message
				// running.
				boolean allDone = HelpScreen.actions[0] == HelpScreen.ACTION_NONE && HelpScreen.actions[1] == HelpScreen.ACTION_NONE && queue.size() == 0;
				boolean queueEmpty = queue.size() == 0;
				if(allDone || queueEmpty) {
					for(int i = 0; i < 6; ++i) {
						if(units[i].card != null) {
							queueEmpty = false;
							allDone = false;
							break;
						}

						if(units[i].state != 0) {
							allDone = false;
						}
					}
				}

				if(queueEmpty) {
					idleTicks += dt;
				}

				if(allDone && timer == 0 || queueEmpty && idleTicks >= 10000 && timer == 0) {
					endLevel();
					return;
				}
			}

			// When the timed message runs out, phase 0 moves to 1 and queues two tutorial orders.
			// In phase 1, a pending step sends event 2; otherwise phase 2 starts. Later phases
			// just clear the timer.
			if(timer > 0 && (timer -= dt) <= 0) {
				if(phase == 0) {
					phase = 1;

					for(int i = 0; i < 2; ++i) {
						// tempStats fills up as the loop runs, so order 0 gets stats [1] and order
						// 1 gets [1, 2].
						tempStats[i] = i + 1;
						setOrder(i, 0, i + 1, i + 1, tempStats);
						orders[i].setState(1);
						queue.addElement(orders[i]);
					}

					queueCursor = 0;
					showMessage(0);
					timer = -1;
				} else if(phase == 1) {
					if(messageStep == 1) {
						showMessage(2);
						timer = -1;
					} else {
						phase = 2;
						showMessage(0);
					}
				} else {
					timer = 0;
				}
			}

			int previousDirection = HelpScreen.direction;
			if(HelpScreen.pathIndex != HelpScreen.pathEnd) {
				// The cursor may cover budget pixels this tick, possibly passing several nodes.
				// Node -2 completes unit turns, -1 performs the current slot's action, and any
				// other node is a target to walk to.
				int budget = HelpScreen.speed * dt / 100;
				do {
					int node;
					if((node = HelpScreen.path[HelpScreen.pathIndex]) == -2) {
						HelpScreen.direction = 0;
						HelpScreen.stepTicks = 0;
						applyUnitTurns();
						HelpScreen.advancePath();
						HelpScreen.resetCursor();
					} else {
						if(node == -1) {
							// Arrived: perform the action of the current slot
							HelpScreen.direction = 0;
							HelpScreen.stepTicks = 0;
							boolean advanced = false;

							// Only the entry equal to currentSlot is handled. A failed action
							// cancels the rest of the path and the queue; a successful one
							// advances past the node and ends movement for this tick.
							for(int slot = 0; slot < slotPositions.length; ++slot) {
								if(slot != HelpScreen.currentSlot) {
									continue;
								}

								boolean done = false;
								switch(normalizeSlot(slot)) {
								case 0:
									for(int i = 0; i < 2; ++i) {
										if(HelpScreen.actions[i] == 1) {
											startCooking(HelpScreen.actionUnits[i]);
											HelpScreen.clearAction(i);
											done = true;
										}
									}

									if(done) {
										Game.playSound(184550146);
									}
									break;
								case 1: {
									int item;
									// A counter item is delivered only if tryConsume accepts it;
									// the slot then empties and its unit's dirty mark is cleared.
									if((item = slotItems[slot - 1]) != 0 && HelpScreen.tryConsume((byte)3, item)) {
										slotItems[slot - 1] = 0;
										units[slotFromId(item)].dirty = false;
										if(units[slotFromId(item)].card.tutorial != 0) {
											showMessage(7);
										}

										Game.playSound(184550141);
										done = true;
									}
									break;
								}
								case 5:
									done = HelpScreen.tryConsume((byte)2, -1);
									break;
								case 6:
									// The shield refills only when it is empty and no action 5 is
									// still queued.
									if(shield == 0 && HelpScreen.actions[0] != 5 && HelpScreen.actions[1] != 5 && HelpScreen.tryConsume((byte)5, -1)) {
										shield = LabelTable.shieldValues[dessertLevel << 1];
										Game.playSound(184550147);
										done = true;
									}
									break;
								case 7:
									// Slot 7 always succeeds, but it only completes turns while
									// dessertLevel is 0.
									if(dessertLevel == 0) {
										applyUnitTurns();
									}

									done = true;
									break;
								case 8:
									done = units[slotFromId(slot)].performAction();
									break;
								case 14:
									// Setting frozen enables the power cycle below and blocks
									// further action 14 presses; a new cooldown starts only when
									// no charge is active.
									HelpScreen.frozen = true;
									if(chargeLeft == 0) {
										cooldownTicks = LabelTable.powerTable[coffeeLevel * 3 + 1];
									}

									done = true;
									break;
								case 15:
									// Slot 15 always succeeds and spends a fire charge only if one
									// is left and accepted; slot 16 fails unless an ice charge is
									// spent.
									if(fireCount > 0 && HelpScreen.tryConsume((byte)6, -1)) {
										--fireCount;
									}

									done = true;
									break;
								case 16:
									if(iceCount > 0 && HelpScreen.tryConsume((byte)7, -1)) {
										--iceCount;
										done = true;
									}
									break;
								default:
									break;
								}

								if(!done) {
									HelpScreen.pauseTicks = 0;
									budget = 0;
									HelpScreen.pathIndex = HelpScreen.pathEnd;
									HelpScreen.queueHead = HelpScreen.queueTail;
								} else {
									advanced = true;
								}
								break;
							}

							if(advanced) {
								HelpScreen.advancePath();
								HelpScreen.resetCursor();
								break;
							}
							continue;
						}

						// Tail nodes move only horizontally. For slot nodes, when both axes differ
						// the vertical leg is walked first: from (100, 50) to (140, 80), the
						// cursor moves 30 down, then 40 right.
						int dx;
						int dy;
						if(node >= slotPositions.length) {
							dy = 0;
							dx = tailPositions[node - slotPositions.length] - HelpScreen.cursorX;
						} else {
							dx = slotPositions[node][0] - HelpScreen.cursorX;
							dy = slotPositions[node][1] - HelpScreen.cursorY;
							if(dx != 0 && dy != 0) {
								dx = 0;
							}
						}

						if(dx > 0) {
							HelpScreen.direction = 2;
							HelpScreen.stepTicks += budget;
						} else if(dx < 0) {
							HelpScreen.direction = 1;
							HelpScreen.stepTicks += budget;
						} else if(dy > 0) {
							HelpScreen.direction = 4;
							HelpScreen.stepTicks += budget;
						} else if(dy < 0) {
							HelpScreen.direction = 3;
							HelpScreen.stepTicks += budget;
						}

						// On reaching the target, leftover budget is kept. The node is left only
						// once x matches too, so a vertical leg is followed by the horizontal leg
						// on the same node.
						if(budget >= Math.abs(dx) + Math.abs(dy)) {
							HelpScreen.cursorX += dx;
							HelpScreen.cursorY += dy;
							HelpScreen.currentSlot = HelpScreen.path[HelpScreen.pathIndex];
							budget -= Math.abs(dx) + Math.abs(dy);
							if(node >= slotPositions.length || slotPositions[node][0] - HelpScreen.cursorX == 0) {
								HelpScreen.advancePath();
							}
						} else {
							// Otherwise the cursor moves budget pixels along the single nonzero
							// axis and stops for this tick.
							if(dx < 0) {
								HelpScreen.cursorX -= budget;
							} else if(dx > 0) {
								HelpScreen.cursorX += budget;
							}

							if(dy < 0) {
								HelpScreen.cursorY -= budget;
							} else if(dy > 0) {
								HelpScreen.cursorY += budget;
							}

							budget = 0;
						}
					}
				} while(budget > 0 && HelpScreen.pathIndex != HelpScreen.pathEnd);
			} else {
				HelpScreen.resetCursor();
			}

			if(HelpScreen.stepTicks == 0) {
				HelpScreen.direction = 0;
			}

			// When the pause ends, the head queue entry becomes -2 and the head advances, unless
			// that would reach the tail; in that case it waits 5 more.
			if(HelpScreen.pauseTicks != 0) {
				if(dt >= HelpScreen.pauseTicks) {
					HelpScreen.pauseTicks = 0;
					int next;
					if((next = HelpScreen.queueHead + 1) >= HelpScreen.pathQueue.length) {
						next = 0;
					}

					if(next == HelpScreen.queueTail) {
						HelpScreen.pauseTicks = 5;
					} else {
						HelpScreen.pathQueue[HelpScreen.queueHead] = -2;
						HelpScreen.queueHead = next;
					}
				} else {
					HelpScreen.pauseTicks -= dt;
				}
			}

			// Direction 1 moves left and reuses the right-facing animation 3 mirrored; direction 3
			// moves up and 4 moves down.
			if(previousDirection != HelpScreen.direction) {
				int animation = 0;
				int flip = 0;
				switch(HelpScreen.direction) {
				case 1:
					animation = 3;
					flip = 2;
					break;
				case 2:
					animation = 3;
					break;
				case 3:
					animation = 2;
					break;
				case 4:
					animation = 1;
					break;
				default:
					break;
				}

				HelpScreen.cursor.setAnimation(animation, flip, true, 0, 16);
				HelpScreen.reset();
			}

			HelpScreen.cursor.offsetX = HelpScreen.cursorX;
			HelpScreen.cursor.offsetY = HelpScreen.cursorY;
			HelpScreen.cursor.applyState(dt);
			if(!paused) {
				for(int slot = 0; slot < slotPositions.length; ++slot) {
					switch(normalizeSlot(slot)) {
					case 1: {
						// An empty counter slot takes the oldest pending lane id, unless the
						// cursor's current slot is that counter.
						if(slotItems[slot - 1] == 0) {
							if(HelpScreen.currentSlot != slot && pending.size() > 0) {
								slotItems[slot - 1] = ((Integer)pending.firstElement()).intValue();
								int item = slotItems[slot - 1];
								pending.removeElementAt(0);
								slotPanels[slot - 1].setAnimation(8, 0, false, 0, 16);
								if(units[slotFromId(item)].card.tutorial != 0) {
									showMessage(6);
								}
							}
							break;
						}

						slotPanels[slot - 1].applyState(dt);
						break;
					}
					case 6:
						shield = LabelTable.decay(shield, dt);
						break;
					case 8: {
						int unitIndex;
						if((unitIndex = slotFromId(slot)) != -1 && units[unitIndex].laneIndex != -1) {
							units[unitIndex].applyState(dt);
						}
						break;
					}
					case 14:
						// Power cycle: wait out cooldownTicks, hit up to five visible orders, hold
						// for chargeLeft, then restart the cooldown. Each coffee level uses three
						// powerTable entries: charge, cooldown and power.
						if(HelpScreen.frozen && chargeLeft == 0 && (cooldownTicks -= dt) <= 0) {
							cooldownTicks = 0;
							chargeLeft = LabelTable.powerTable[coffeeLevel * 3];
							int power = LabelTable.powerTable[coffeeLevel * 3 + 2];
							boolean hit = false;

							for(int i = 0; i < queue.size() && i < 5; ++i) {
								if(((Order)queue.elementAt(i)).heal(power)) {
									hit = true;
								}
							}

							if(hit) {
								Game.playSound(184550145);
							}
						}

						if(chargeLeft != 0 && (chargeLeft -= dt) <= 0) {
							chargeLeft = 0;
							cooldownTicks = LabelTable.powerTable[coffeeLevel * 3 + 1];
						}
						break;
					default:
						break;
					}
				}
			} else {
				// While paused only the other tutorial unit animates, and it runs its state only
				// while it has no card.
				units[activeSlot ^ 1].mainAnim.applyState(dt);
				if(units[activeSlot ^ 1].card == null) {
					units[activeSlot ^ 1].applyState(dt);
				}
			}

			redrawPending = false;

			// A finishing cooldown queues the unit's lane id into pending. A cooldown that ends
			// within this dt finishes even while paused, but longer ones are not reduced while
			// paused.
			for(int i = 0; i < 6; ++i) {
				if(cooldowns[i] > 0) {
					if(dt >= cooldowns[i]) {
						cooldowns[i] = 0;
						pending.addElement(new Integer(units[i].laneIndex));
					} else {
						redrawPending = true;
						if(!paused) {
							cooldowns[i] -= dt;
						}
					}
				}

				units[i].processPending();
			}

			if(redrawPending) {
				messagePanel.applyState(dt);
			}

			for(int i = 0; i < flashTimers.length; ++i) {
				if(flashTimers[i] > 0) {
					if(dt >= flashTimers[i]) {
						flashTimers[i] = -1;
					} else {
						flashTimers[i] -= dt;
					}
				}
			}

			// Campaign orders arrive at the interval set for the current level. Scripted orders
			// arrive when the head delay runs out; once all have arrived, no message is running
			// and at most five wait, the round enters mode 5.
			if(campaign) {
				if(spawnTimer <= 0) {
					spawnTimer = LabelTable.segmentTable[variant][level][1];
					spawnOrder();
				} else {
					spawnTimer -= dt;
				}
			} else if(nextOrder < Math.min(eventCount, 35)) {
				eventDelay[nextOrder] -= dt;
				if(eventDelay[nextOrder] <= 0) {
					spawnOrder();
				}
			} else if(timer == 0 && queue.size() <= 5) {
				mode = 5;
			}

			// The hold ends by itself when its time is up, releasing the unit.
			if(holdTicks > 0) {
				if(dt >= holdTicks) {
					holdTicks = 0;
					units[activeUnit].release();
					activeUnit = -1;
				} else {
					holdTicks -= dt;
				}
			}

			// A dt of 0 still ages patience by 1.
			int elapsed = dt;
			if(dt == 0) {
				elapsed = 1;
			}

			for(int i = 0; i < queue.size() && i < 5; ++i) {
				Order order;
				// A patience timer of 0 is left alone and never costs health. One that counts down
				// to exactly 0 becomes -1, and any negative value costs one health and restarts
				// from the order's stat 8.
				if((order = (Order)queue.elementAt(i)).patienceTimer != 0) {
					order.patienceTimer -= elapsed;
					if(order.patienceTimer == 0) {
						order.patienceTimer = -1;
					}
				}

				if(order.patienceTimer < 0) {
					order.takeDamage(1);
					order.patienceTimer = order.getStatValue(8);
					order.playAnim(13, 0, false, 0, 0);
				}

				// An order out of health leaves. Gold changes by leavePenalty, the campaign loses
				// a life, the selection shifts to stay on the same order, and the label shows over
				// queue position i.
				if(order.health <= 0) {
					int reward;
					addGold(reward = LabelTable.leavePenalty(level));
					if(campaign) {
						loseLife();
					}

					if(queueCursor > i) {
						--queueCursor;
					}

					((Order)queue.elementAt(i)).release();
					removeQueueAt(i);
					if(queue.size() == 0) {
						menuOpen = false;
						queueCursor = -1;
					} else if(queueCursor >= queue.size()) {
						queueCursor = 0;
					}

					setLabel(0, i, reward, null);
					// The next order has moved up into position i, so i is visited again.
					--i;
				}

				order.advanceAnim(dt);
			}
		}

	}

	/**
	 * Loads the HUD sprites, digits, order and unit sprites, the font and the tutorial texts,
	 * pausing 100 ms between batches. It sets sizes that init and startLevel read, so it must run
	 * before them.
	 */
	public static void loadAssets() {
		RandomUtils.sleep(100L);
		titleSprite = Images.loadSprite(1645281631);
		scoreSprite = Images.loadSprite(1645150984);
		markerSprite = Images.loadSprite(1645150985);
		gaugeSprite = Images.loadSprite(1645150987);
		gaugeLowSprite = Images.loadSprite(1645150988);
		gaugeHighSprite = Images.loadSprite(1645150989);
		rightEdge = Game.screenWidth - 2 - (gaugeSprite.width >> 1);
		RandomUtils.sleep(100L);
		numberSprites = new Sprite[12];
		int widest = 0;

		for(int i = 0; i < 12; ++i) {
			numberSprites[i] = Images.loadSprite(i + 1645084997);
			widest = Math.max(widest, numberSprites[i].width);
		}

		barWidth = widest * 8;
		barHeight = numberSprites[0].height;
		digitHeight = numberSprites[0].height;
		digitOffset = numberSprites[0].height;
		barHeight = Math.max((pipSprite = Images.loadSprite(1645150990)).height, barHeight);
		digitSprites = LabelTable.loadSpriteArray(1645478257, LabelTable.costTable.length - 1);
		countdownSprite = Images.loadSprite(1645478256);
		// barHeight becomes the taller of digit and pip plus 2: a digit height of 10 and a pip
		// height of 12 give 14.
		barHeight = (barHeight += 4) - 2;
		Order.frames = LabelTable.loadSpriteArray(1645150991, 5);
		rankIcons = LabelTable.loadSpriteArray(1645281627, 4);
		Unit.dishSprites = LabelTable.loadSpriteArray(1645281623, 3);
		Unit.shadow = Images.loadSprite(1645281626);
		textRenderer = new BitmapFont(1645544221, 1662321436);
		// Unit.frameWidth and Unit.frameHeight hold the hit sprite size plus 2, not the sprites themselves.
		Unit.frameWidth = (Unit.hitSprites = LabelTable.loadSpriteArray(1645281632, 3))[0].width + 2;
		Unit.frameHeight = Unit.hitSprites[0].height + 2;
		RandomUtils.sleep(100L);
		// The first 28 texts are kept for the tutorial; the next 8 are loaded but not stored here.
		messages = LabelTable.loadStrings(570360183, 28);
		LabelTable.loadStrings(570360211, 8);
	}

	/**
	 * Creates the panel drawers, the unit icons and the layouts, raising MessageBox.progress to
	 * 100 as it goes. startLevel positions these drawers, so this must run before it.
	 */
	public static void initPanels() {
		RandomUtils.sleep(100L);
		Layout.setLayout(2, 0);
		MessageBox.progress += 10;
		panelA = new SpriteDrawer();
		panelB = new SpriteDrawer();
		timerPanel = new SpriteDrawer();
		panelC = new SpriteDrawer();
		panelD = new SpriteDrawer();
		panelF = new SpriteDrawer();
		panelE = new SpriteDrawer();
		slotPanels = new SpriteDrawer[4];
		panelA.setLayout(2, 0);
		panelB.setLayout(2, 0);
		timerPanel.setLayout(2, 0);
		panelC.setLayout(2, 0);
		panelD.setLayout(2, 0);
		panelF.setLayout(2, 0);
		panelE.setLayout(2, 0);
		panelA.setAnimation(5, 0, false, 0, 16);
		panelB.setAnimation(0, 0, false, 0, 16);
		timerPanel.setAnimation(2, 0, false, 0, 0);
		panelC.setAnimation(3, 0, false, 0, 16);
		panelD.setAnimation(6, 0, false, 0, 16);
		panelE.setAnimation(7, 0, false, 0, 16);

		for(int i = 0; i < 4; ++i) {
			slotPanels[i] = new SpriteDrawer();
			slotPanels[i].setLayout(2, 0);
		}

		panelD.resetBounds();
		(Unit.boostIcon = new SpriteDrawer()).setLayout(2, 0);
		Unit.boostIcon.setAnimation(4, 0, false, 0, 0);
		(Unit.attackIcon = new SpriteDrawer()).setLayout(2, 0);
		Unit.attackIcon.setAnimation(7, 0, false, 0, 0);
		(Unit.defendIcon = new SpriteDrawer()).setLayout(2, 0);
		Unit.defendIcon.setAnimation(16, 0, false, 0, 0);

		// Each offsets entry sets up five consecutive layouts, using kind 6 for the first nine
		// entries and groupKinds for the rest.
		for(int i = 0; i < Order.offsets.length; ++i) {
			MessageBox.progress += 50 / (Order.groupKinds.length - 1);
			int layout;
			if(i > 8) {
				layout = Order.groupKinds[i];
			} else {
				layout = 6;
			}

			for(int j = 0; j < 5; ++j) {
				Layout.setLayout(layout, Order.offsets[i] + j);
			}
		}

		panelFrame = Images.loadSprite(571277631);
		okIcon = Images.loadSprite(571212084);
		messagePanel = new SpriteDrawer();
		MessageBox.progress = 100;
		Layout.setLayout(1, 0);
		(Unit.sprites = new Sprite[6])[0] = Images.loadSprite(571474257);
		// base holds the raw bytes of the first unit image.
		byte[] base = ResourceCache.getResource(571474257);

		// Remaining frames reuse the base image with another palette
		for(int i = 0; i < 5; ++i) {
			byte[] palette = ResourceCache.getResource(i + 605028690);
			Unit.sprites[i + 1] = Images.loadSpriteSwapped(base, palette);
		}

	}

	/**
	 * Draws a frame in order: the cached background, then score and gauge, campaign lives, panels
	 * with their counts, units and cursor by depth, special counters, visible orders, floating
	 * labels and prompts.
	 */
	public static void update(Graphics g) {
		g.drawImage(canvasImage, 0, 0, 0);
		if(chairLevel > 0) {
			digitSprites[chairLevel - 1].draw(g, Game.screenWidth - panelFrame.width >> 2, slotPositions[0][1], 33);
		}

		int scoreX = rightEdge - (scoreSprite.width >> 1);
		g.setColor(8438497);
		LabelTable.drawFrame(g, 8438497, 0, scoreX - (barWidth + 4), 0, barWidth + 4, barHeight);
		LabelTable.drawNumber(g, numberSprites, gold, scoreX - 2, barHeight >> 1, 10, false);
		// The gauge fills from the bottom. With rowHeight 64 and gauge 16, the high part is 16
		// pixels starting 48 below the top cap, and the low part fills the 48 above it.
		int gaugeX = rightEdge - (gaugeSprite.width >> 1);
		LabelTable.drawRow(g, gaugeHighSprite, gauge, gaugeX, gaugeSprite.height + rowHeight - gauge, true, 0);
		LabelTable.drawRow(g, gaugeLowSprite, rowHeight - gauge, gaugeX, gaugeSprite.height, true, 0);
		int gaugeBottom = gaugeSprite.height + rowHeight;
		// Caps are drawn at both ends, the bottom one with transform 1, which is then reset for
		// other draws.
		gaugeSprite.draw(g, rightEdge, 0, 17);
		gaugeSprite.transform = 1;
		gaugeSprite.draw(g, rightEdge, gaugeBottom, 17);
		gaugeSprite.transform = 0;
		scoreSprite.draw(g, rightEdge, gaugeBottom - markerX, 3);
		markerSprite.draw(g, rightEdge, gaugeBottom - markerY, 3);
		if(campaign) {
			int x = 2;
			int y = barHeight >> 1;
			g.setColor(8438497);
			// The lives box always has room for five pips, whatever pipCount is.
			LabelTable.drawFrame(g, 8438497, 0, 0, 0, pipSprite.width * 5 + 4, barHeight);

			for(int i = 0; i < pipCount; ++i) {
				pipSprite.draw(g, x, y, 6);
				x += pipSprite.width;
			}
		}

		if(redrawPending) {
			messagePanel.paint(g);
		}

		panelA.paint(g);
		if(HelpScreen.leftHeld) {
			LabelTable.drawNumber(g, numberSprites, 1, panelA.offsetX, panelTop - digitHeight, 17, true);
		}

		panelB.paint(g);
		if(HelpScreen.rightHeld) {
			LabelTable.drawNumber(g, numberSprites, 3, panelB.offsetX + numberSprites[0].height, panelTop - digitHeight, 17, true);
		}

		if(hits > 0) {
			panelE.paint(g);
			if(defeats > 0) {
				int busy = 0;
				if(HelpScreen.actions[0] == 2) {
					++busy;
				}

				if(HelpScreen.actions[1] == 2) {
					++busy;
				}

				if(defeats - busy > 0) {
					LabelTable.drawNumber(g, numberSprites, 2, panelE.offsetX, panelTop - digitHeight, 17, true);
				}
			}
		}

		if(dessertLevel > 0) {
			panelF.paint(g);
			if(shield == 0) {
				LabelTable.drawNumber(g, numberSprites, 33, panelF.offsetX, panelTop - digitHeight, 20, true);
			}
		}

		for(int i = 0; i < slotItems.length; ++i) {
			if(slotItems[i] != 0) {
				Counters.total = i;
				slotPanels[i].paint(g);
			}
		}

		// The cursor is drawn between the unit rows according to its depth
		if(HelpScreen.cursorY <= slotPositions[0][1] || HelpScreen.cursorY <= slotPositions[8][1]) {
			HelpScreen.cursor.paint(g);
		}

		for(int i = 0; i < 3; ++i) {
			if(units[i].laneIndex != -1) {
				Counters.count = i;
				units[i].draw(g);
			}
		}

		if(HelpScreen.cursorY > slotPositions[0][1] && HelpScreen.cursorY > slotPositions[8][1] && HelpScreen.cursorY <= slotPositions[11][1]) {
			HelpScreen.cursor.paint(g);
		}

		for(int i = 3; i < 6; ++i) {
			if(units[i].laneIndex != -1) {
				Counters.count = i;
				units[i].draw(g);
			}
		}

		if(HelpScreen.cursorY > slotPositions[11][1]) {
			HelpScreen.cursor.paint(g);
		}

		if(coffeeLevel > 0) {
			timerPanel.paint(g);
			if(cooldownTicks > 0) {
				int frame;
				// Cooldown icon frame: 3 at a full cooldown, otherwise four times the fraction
				// left, so 1200 of 2000 gives frame 2.
				if(cooldownTicks == LabelTable.powerTable[coffeeLevel * 3 + 1]) {
					frame = 3;
				} else {
					frame = (cooldownTicks << 2) / LabelTable.powerTable[coffeeLevel * 3 + 1];
				}

				rankIcons[frame].draw(g, timerPanel.offsetX, timerPanel.offsetY, 33);
			}

			LabelTable.drawNumber(g, numberSprites, 0, timerPanel.offsetX, timerPanel.offsetY, 17, true);
		}

		if(fireCount >= 0) {
			panelD.paint(g);
			if(fireCount > 0) {
				LabelTable.drawNumber(g, numberSprites, -1, panelD.offsetX + digitOffset, panelD.offsetY, 17, true);
			}
		}

		if(iceCount >= 0) {
			panelC.paint(g);
			if(iceCount > 0) {
				LabelTable.drawNumber(g, numberSprites, -2, panelC.offsetX + digitOffset, panelC.offsetY, 17, true);
			}
		}

		for(int i = 0; i < queue.size() && i < 5; ++i) {
			((Order)queue.elementAt(i)).draw(g, linePositions[i][0], linePositions[i][1], queueCursor == i);
		}

		for(int i = 0; i < flashTimers.length; ++i) {
			if(flashTimers[i] != -1) {
				// Labels rise 20 pixels over their 1000 lifetime, so 500 left means 10 up. Unit
				// labels follow the unit's lane slot, and queue labels sit on linePositions.
				int rise = (1000 - flashTimers[i]) * 20 / 1000;
				if(i < 6) {
					textRenderer.drawText(g, labels[i][0], slotPositions[units[i].laneIndex][0], slotPositions[units[i].laneIndex][1] - rise, 17);
					if(labels[i][1] != null) {
						textRenderer.drawText(g, labels[i][1], slotPositions[units[i].laneIndex][0], slotPositions[units[i].laneIndex][1] - rise + textRenderer.height, 17);
					}
				} else {
					textRenderer.drawText(g, labels[i][0], linePositions[i - 6][0], linePositions[i - 6][1] - rise, 17);
				}
			}
		}

		// Prompt shown while campaign upgrade picks remain.
		if(campaign && bonusLeft > 0) {
			countdownSprite.draw(g, Game.screenWidth >> 1, Game.screenHeight, 33);
			Game.font.drawText(g, MenuController.symbols, Game.screenWidth >> 1, Game.screenHeight - (countdownSprite.height + Game.font.height >> 1), 17);
		}

		// Mode 5 adds titleSprite in the top-left corner.
		if(mode == 5) {
			titleSprite.draw(g, 1, 1);
		}

	}
}
