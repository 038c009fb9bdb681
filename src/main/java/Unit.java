/*
 * Drives one slot group on the battle board. load binds it to a lane and its per-slot type and
 * level arrays, and assignCard seats an Order. Each applyState tick then moves the unit through
 * states 0 to 7 using timers and the card's stats. performAction advances the same state machine
 * when HelpScreen holds a matching queued action, while release, retreat and finish settle gold,
 * levels and shared BattleScreen counters as the card leaves. load must run before any other call,
 * since the target arrays, layout and lane position come from it, and draw and paintSlot only read
 * this state to render it.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit
{
	/**
	 * Runs 0 to 7; the switches in applyState, performAction and playStateAnim give each value its
	 * behaviour. State 4 is entered directly and later returns to savedState.
	 */
	public int state;

	/**
	 * State to resume when state 4 ends; applyState sets it to 1 just before entering state 4.
	 */
	private int savedState;

	private int slotCount;

	private int[] slotTypes;

	private int[] slotLevels;

	public int laneIndex;

	/**
	 * Countdown for states 1 and 5, loaded by setState from the card's per-state stat and reduced
	 * by raw elapsed time.
	 */
	public int timer;

	/**
	 * Delay in state 7 before finish runs; 0 means no delay is pending.
	 */
	private int delayTimer;

	/**
	 * Countdown for state 4, started from card stat 18.
	 */
	private int requestTimer;

	/**
	 * Per-slot value copied from the card's slots, or -1 for an empty slot; always the same length
	 * as slotTypes.
	 */
	private int[] targetSlots;

	/**
	 * Per-slot position within the card's slots, or -1 alongside an empty targetSlots entry.
	 */
	private int[] targetIndex;

	public Order card;

	/**
	 * Limits the state-1 roll for state 4 to at most one per stay in state 1.
	 */
	private boolean alertSent;

	/**
	 * False only after a type 5 card is seated, until action 6 is consumed or finish runs; while
	 * false, finish lowers BattleScreen.fireCount.
	 */
	public boolean idle;

	public boolean pendingUpdate;

	/**
	 * In state 7 the move to state 0 waits for this. It is cleared when state 3 moves to 5 and set
	 * again by action 4, assignCard or retreat.
	 */
	private boolean ready;

	/**
	 * Cycle timer for the effect animation; the last 2000 ms before it reaches 0 are the visible
	 * window.
	 */
	private int effectTimer;

	private boolean boosted;

	/**
	 * Marks that the state-5 boost roll has been made, or that it is blocked because the unit was
	 * already boosted.
	 */
	private boolean triggered;

	/**
	 * Boost countdown, rearmed to 15000; at or below 10000 the state machine freezes.
	 */
	private int boostTimer;

	public boolean dirty;

	public SpriteDrawer mainAnim = new SpriteDrawer();

	private SpriteDrawer effectAnim = new SpriteDrawer();

	private SpriteDrawer flashAnim;

	public boolean mirrored;

	public static SpriteDrawer boostIcon;

	public static SpriteDrawer attackIcon;

	public static SpriteDrawer defendIcon;

	public SpriteDrawer speechAnim = new SpriteDrawer();

	public static Sprite[] sprites;

	/**
	 * Frame of dishSprites to draw, set by rateFor in state 5; -1 hides it.
	 */
	private int dishFrame;

	public static Sprite[] dishSprites;

	public static Sprite shadow;

	public static Sprite[] hitSprites;

	public static int frameWidth;

	public static int frameHeight;

	static
	{
		char[][] hitFrameTiles =
		{ { '*', '2' }, { '*', '3' }, { '*', '4' } };
	}

	public Unit()
	{
		// A laneIndex of -1 marks the unit as unplaced. processPending skips such units, and clear
		// restores this value.
		laneIndex = -1;
		flashAnim = new SpriteDrawer();
	}

	/**
	 * Binds the unit to a lane and resets all per-card state. laneIndex must index
	 * BattleScreen.slotPositions, and slotLevels must be at least as long as slotTypes, whose
	 * length becomes slotCount.
	 */
	public final void load(int laneIndex, int[] slotTypes, int[] slotLevels)
	{
		slotCount = slotTypes.length;
		// The arrays are held by reference. release writes slotTypes and slotLevels in place,
		// so the caller's arrays change too.
		this.slotTypes = slotTypes;
		this.slotLevels = slotLevels;
		this.laneIndex = laneIndex;
		timer = 0;
		delayTimer = 0;
		requestTimer = 0;
		// Fresh target arrays sized to slotCount, so rotateSlots and the paint lookups line up
		// with slotTypes.
		targetSlots = new int[slotCount];
		targetIndex = new int[slotCount];
		idle = true;
		effectTimer = 0;
		boostTimer = 0;
		pendingUpdate = false;
		state = 0;
		card = null;
		boosted = false;
		triggered = false;
		dirty = false;
		mainAnim.setLayout(1, 0);
		updateLayout(false);
		mainAnim.offsetX = BattleScreen.slotPositions[this.laneIndex][0];
		mainAnim.offsetY = BattleScreen.slotPositions[this.laneIndex][1];
		effectAnim.setLayout(2, 0);
		effectAnim.setAnimation(9, 0, true, 0, 0);
		effectAnim.offsetX = BattleScreen.slotPositions[this.laneIndex][0];
		effectAnim.offsetY = BattleScreen.slotPositions[this.laneIndex][1];
		flashAnim.setLayout(2, 0);
		// -1 hides the dish overlay until state 5 starts it.
		dishFrame = -1;
		speechAnim.setLayout(4, 0);
	}

	/**
	 * Frees the lane and drops the card without calling its release, so slot arrays, state and
	 * timers keep their last values until the next load.
	 */
	public final void clear()
	{
		laneIndex = -1;
		boosted = false;
		card = null;
	}

	/**
	 * Seats newCard only in state 0 and only when its slot count fits; otherwise it returns false
	 * and changes nothing. Card slots are spread over the unit's slots with a rotation from
	 * LabelTable.seatOffset.
	 */
	public final boolean assignCard(Order newCard)
	{
		boolean result = true;
		if (state == 0 && newCard != null && newCard.slotCount <= slotCount)
		{
			card = newCard;
			// Trace with slotCount 4, card.slotCount 2 and an offset of 1: slot 0 reads source 3
			// and stays empty, slots 1 and 2 take card slots 0 and 1 with indexes 0 and 1, and
			// slot 3 reads source 2 and stays empty.
			int offset = LabelTable.seatOffset(slotCount, card.slotCount);
			int nextIndex = 0;

			for (int slot = 0; slot < targetSlots.length; slot++)
			{
				int source = (slotCount - offset + slot) % slotCount;
				if (source < card.slotCount)
				{
					targetSlots[slot] = card.slots[source];
					targetIndex[slot] = nextIndex;
					nextIndex++;
				}
				else
				{
					targetSlots[slot] = -1;
					targetIndex[slot] = -1;
				}
			}

			// Types 4 and 5 both start the effect cycle so its 2000 ms visible window opens after
			// stat 5 ms; only type 5 also marks the unit not idle and starts its speech animation.
			if (card.type == 5)
			{
				idle = false;
				effectTimer = card.getStatValue(5) + 2000;
				speechAnim.setAnimation(4, 0, true, 0, 0);
			}
			else if (card.type == 4)
			{
				effectTimer = card.getStatValue(5) + 2000;
			}
			else
			{
				effectTimer = 0;
			}
			// A boost still set on the unit carries over to the new card with a full 15000
			// countdown.
			if (boosted)
			{
				boostTimer = 15000;
			}
			triggered = false;
			// The card is put in its own state 2 while the unit stays in state 0.
			card.setState(2);
			pendingUpdate = false;
			ready = true;
			playAnim(0, false);
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Settles the slots when the card's service starts and moves the unit to state 1. Each
	 * occupied slot not of type 6 either switches to the card's value with its level reset to 0,
	 * or, when it already matches, heals the card by stat 1. Gold counts 100 per level before the
	 * increment, and levels stop at 4.
	 */
	public final void release()
	{
		if (card != null && state != 7)
		{
			int healAmount = 0;
			int goldAmount = 0;
			int levelSum = 0;

			for (int slot = 0; slot < slotCount; slot++)
			{
				if (targetSlots[slot] != -1 && slotTypes[slot] != 6)
				{
					if (slotTypes[slot] != targetSlots[slot])
					{
						slotTypes[slot] = targetSlots[slot];
						slotLevels[slot] = 0;
					}
					else
					{
						healAmount += card.getStatValue(1);
					}
					// Example: a matching slot at level 2 adds 200 gold and 2 to levelSum, then
					// rises to level 3; a switched slot adds nothing since its level was just
					// reset.
					goldAmount += 100 * slotLevels[slot];
					levelSum += slotLevels[slot];
					if (slotLevels[slot] < 4)
					{
						slotLevels[slot]++;
					}
				}
			}

			if (levelSum > 0)
			{
				BattleScreen.setLabel(1, laneIndex, levelSum * 100,
				        new StringBuffer().append(String.valueOf(BattleScreen.bullet))
				            .append(String.valueOf(levelSum)).toString());
			}
			setState((byte)1);
			card.heal(healAmount);
			BattleScreen.addGold(goldAmount);
			if (card.tutorial != 0)
			{
				BattleScreen.showMessage(2);
				playStateAnim(1);
			}
			// With no hits the state-1 roll for state 4 could never succeed, so it is marked as
			// already done.
			alertSent = BattleScreen.hits == 0;
		}
	}

	/**
	 * Sends the card away after its health reaches 0: pays the leave penalty, costs a life in
	 * campaign mode, and undoes this lane's queued work.
	 */
	private void retreat()
	{
		int penalty;
		BattleScreen.addGold(penalty = LabelTable.leavePenalty(BattleScreen.level));
		BattleScreen.setLabel(1, laneIndex, penalty, null);
		if (BattleScreen.campaign)
		{
			BattleScreen.loseLife();
		}
		setState((byte)7);
		delayTimer = 2000;
		// Drops any queued type 1 action for this lane. If a type 3 action was queued, removing it
		// is enough; otherwise a lane with no cooldown is taken out of slotItems or, failing that,
		// out of the pending queue.
		HelpScreen.removeByTypeAndArg(1, laneIndex);
		if (!HelpScreen.removeByTypeAndArg(3, laneIndex))
		{
			if (BattleScreen.cooldowns[BattleScreen.slotFromId(laneIndex)] == 0)
			{
				boolean found = false;

				for (int item = 0; item < BattleScreen.slotItems.length; item++)
				{
					if (BattleScreen.slotItems[item] == laneIndex)
					{
						BattleScreen.slotItems[item] = 0;
						found = true;
						break;
					}
				}

				if (!found)
				{
					for (int item = 0; item < BattleScreen.pending.size(); item++)
					{
						if (((Integer)BattleScreen.pending.elementAt(item)).intValue() == laneIndex)
						{
							BattleScreen.pending.removeElementAt(item);
							break;
						}
					}
				}
			}
			BattleScreen.cooldowns[BattleScreen.slotFromId(laneIndex)] = 0;
		}
		// delayTimer was just set to 2000, so finish always runs here. The card is null on return,
		// and with ready set, the next applyState in state 7 goes to state 0.
		if (delayTimer > 0)
		{
			delayTimer = 0;
			finish();
		}
		// Leaves the unit ready for state 0 with the dish overlay hidden.
		dirty = false;
		ready = true;
		dishFrame = -1;
	}

	/**
	 * Tries to apply one queued player action to this unit and returns whether anything was done.
	 * Action 6 on a non-idle unit returns before the state switch and boost handling. Otherwise
	 * the state decides which action is looked for, and a boost removal or dessert bonus may
	 * follow.
	 */
	public final boolean performAction()
	{
		boolean result = false;

		dirty = false;
		if (card != null && state != 7 && !idle
		        && HelpScreen.removeByTypeAndArg(6, -1))
		{
			idle = true;
			effectTimer = 0;
			card.heal(1);
			speechAnim.setAnimation(1, 0, true, 0, 0);
			// The last slot's entry moves into the first empty slot. Example with 4 slots: {x, y,
			// -1, z} becomes {x, y, z, -1}.
			if (targetSlots[slotCount - 1] != -1)
			{
				for (int slot = 0; slot < slotCount; slot++)
				{
					if (targetSlots[slot] == -1)
					{
						targetSlots[slot] = targetSlots[slotCount - 1];
						targetIndex[slot] = targetIndex[slotCount - 1];
						break;
					}
				}

				targetSlots[slotCount - 1] = -1;
				targetIndex[slotCount - 1] = -1;
				return true;
			}
			return true;
		}
		switch (state)
		{
		case 2:
			if (HelpScreen.tryConsume((byte)1, laneIndex))
			{
				BattleScreen.payActionTip(0);
				setState((byte)3);
				if (card.tutorial != 0)
				{
					BattleScreen.showMessage(3);
				}
				Game.playSound(184550140);
				result = true;
			}
			break;
		case 3:
			if (HelpScreen.removeByTypeAndArg(3, laneIndex))
			{
				BattleScreen.payActionTip(2);
				card.heal(1);
				setState((byte)5);
				// Cleared so that state 7 later waits for action 4 before the unit can return to
				// state 0.
				ready = false;
				dishFrame = 0;
				// An already boosted unit skips the state-5 boost roll.
				if (boosted)
				{
					triggered = true;
				}
				if (card.tutorial != 0)
				{
					BattleScreen.showMessage(8);
				}
				Game.playSound(184550144);
				result = true;
			}
			break;
		case 4:
			if (HelpScreen.removeByTypeAndArg(2, -1))
			{
				// State 4 is left without setState, so the saved state's timer keeps counting from
				// where it stopped.
				state = savedState;
				BattleScreen.defeats--;
				// Extra heal only if answered within stat 17 ms of the request. Example: stat 18
				// of 5000 and stat 17 of 2000 need requestTimer at 3000 or more, so within the
				// first 2000 ms.
				if (requestTimer >= card.getStatValue(18)
				        - card.getStatValue(17))
				{
					card.heal(3);
				}
				BattleScreen.addGold(LabelTable.rewards[4]);
				BattleScreen.setLabel(1, laneIndex, LabelTable.rewards[4],
				    null);
				playStateAnim(state);
				result = true;
			}
			break;
		case 6:
			if (HelpScreen.tryConsume((byte)0, -1))
			{
				BattleScreen.payActionTip(3);
				flashAnim.setAnimation(10, 0, false, 0, 0);
				setState((byte)7);
				delayTimer = 2000;
				Game.playSound(184550143);
				if (card.tutorial != 0)
				{
					BattleScreen.showMessage(10);
				}
				result = true;
			}
			break;
		case 7:
			// Only once per state-7 stay, because ready stays set until state 3 clears it again.
			if (!ready
			        && HelpScreen.tryConsume((byte)4, -1))
			{
				BattleScreen.payActionTip(1);
				ready = true;
				dishFrame = -1;
				if (BattleScreen.timer != 0)
				{
					BattleScreen.showMessage(11);
					BattleScreen.paused = false;
				}
				Game.playSound(184550141);
				result = true;
			}
			break;
		default:
			break;
		}

		// A queued action 7 clears the boost for a reward. Without it, any call pushes a running
		// boost countdown back to 15000, above the 10000 freeze point.
		if (boosted
		        && HelpScreen.removeByTypeAndArg(7, -1))
		{
			boosted = false;
			result = true;
			boostTimer = 0;
			BattleScreen.addGold(LabelTable.rewards[5]);
			BattleScreen.setLabel(1, laneIndex, LabelTable.rewards[5],
			    null);
			if (card != null && state != 7
			        && card.health > 0)
			{
				playStateAnim(state);
			}
		}
		else if (boostTimer > 0)
		{
			boostTimer = 15000;
			if (card != null && card.health > 0)
			{
				playStateAnim(state);
			}
		}
		// The dessert bonus applies only when nothing else acted this call. It needs a card, and is
		// blocked in states 0, 6 and 7.
		if (!result && state != 6 && state != 7
		        && card != null && state != 0
		        && HelpScreen.removeByTypeAndArg(5, -1))
		{
			card.heal(LabelTable.shieldValues[(BattleScreen.dessertLevel << 1) + 1]);
			playAnim(8, false);
			result = true;
		}
		return result;
	}

	/**
	 * Enters a state through its side effects: the state animation, a heal by stat 0 while the
	 * card's range is positive, the card's own state, and timer from the card's per-state stat.
	 * Without a card, timer stays 0. state is assigned last, so playStateAnim is given newState
	 * directly.
	 */
	private void setState(byte newState)
	{
		timer = 0;
		playStateAnim(newState);
		if (card != null)
		{
			if (card.range > 0)
			{
				card.heal(card.getStatValue(0));
			}
			card.setState(newState);
			timer = card.getTypeStat(newState);
		}
		state = newState;
	}

	/**
	 * Rotates the slot mapping one step right, so {a, b, c, d} becomes {d, a, b, c}, and plays the
	 * rotated layout.
	 */
	public final void rotateSlots()
	{
		int lastSlot = targetSlots[targetSlots.length - 1];
		int lastIndex = targetIndex[targetIndex.length - 1];

		for (int slot = targetSlots.length - 1; slot > 0; slot--)
		{
			targetSlots[slot] = targetSlots[slot - 1];
			targetIndex[slot] = targetIndex[slot - 1];
		}

		targetSlots[0] = lastSlot;
		targetIndex[0] = lastIndex;
		updateLayout(true);
	}

	/**
	 * Ends the card's stay; card must be non-null. A non-idle unit lowers BattleScreen.fireCount.
	 * If one of the first two HelpScreen actions is 6, the count is clamped at 0 and that action
	 * cleared once it would go negative; otherwise it is lowered without a clamp.
	 */
	private void finish()
	{
		if (!idle)
		{
			boolean noFireSlot = true;

			int slot = 0;
			while (slot < 2)
			{
				if (HelpScreen.actions[slot] != 6)
				{
					slot++;
					continue;
				}
				if (--BattleScreen.fireCount < 0)
				{
					BattleScreen.fireCount = 0;
					HelpScreen.clearAction(slot);
				}
				noFireSlot = false;
				break;
			}

			if (noFireSlot)
			{
				BattleScreen.fireCount--;
			}
		}
		idle = true;
		card.release();
		card = null;
		effectTimer = 0;
	}

	/**
	 * Advances the unit by elapsed ms: boost freeze first, then the state switch, then the effect
	 * cycle, the card's animation and the layout animation.
	 */
	public final void applyState(int elapsed)
	{
		// While boosted and boostTimer is at or below 10000, applyState returns early and the state
		// machine is frozen. At 0 the timer rearms to 15000 and the card takes 1 damage, so this
		// repeats until the boost is cleared or health runs out.
		if (boosted && boostTimer > 0 && card != null)
		{
			boostTimer -= elapsed;
			if (boostTimer <= 10000)
			{
				if (boostTimer <= 0)
				{
					boostTimer = 15000;
					playStateAnim(state);
					if (card.takeDamage(1) && card.type == 5 && idle)
					{
						effectTimer = 2000;
						Game.playSound(184550148);
					}
					if (card.health <= 0)
					{
						retreat();
						return;
					}
				}
				else if (card.mainSprite.animIndex != 4)
				{
					playAnim(4, false);
				}
				return;
			}
		}
		// Patience drains at a rate scaled by costTable[chairLevel] percent, at least 1. Example:
		// elapsed 50 at 80 gives 40; elapsed 1 at 50 rounds to 0 and becomes 1. State timers use
		// raw elapsed.
		int scaled;
		if ((scaled = elapsed * LabelTable.costTable[BattleScreen.chairLevel] / 100) == 0)
		{
			scaled = 1;
		}

		switch (state)
		{
		case 0:
			// Requiring health above 1 means waiting in state 0 can lower health to 1 but never to
			// 0, so it never causes a retreat.
			if (card != null && card.health > 1)
			{
				card.patienceTimer -= scaled;
				if (card.patienceTimer <= 0)
				{
					if (card.takeDamage(1))
					{
						playAnim(5, false);
					}
					card.patienceTimer = card.getStatValue(8);
				}
			}
			break;
		case 1:
			timer -= elapsed;
			if (timer <= 0)
			{
				setState((byte)2);
				if (card.tutorial != 0)
				{
					BattleScreen.showMessage(4);
				}
				break;
			}
			// Once the timer falls below half the state-1 duration, one roll with a
			// BattleScreen.hits percent chance; hits of 30 gives 30 in 100. Success enters state 4
			// directly, keeping timer for the return.
			if (!alertSent
			        && timer < card.getTypeStat((byte)1) >> 1)
			{
				alertSent = true;
				if (RandomUtils.nextRandomInt(100) < BattleScreen.hits)
				{
					BattleScreen.defeats++;
					savedState = 1;
					requestTimer = card.getStatValue(18);
					state = 4;
					playStateAnim(state);
				}
			}
			break;
		case 2:
			tickPatience(scaled, 11);
			break;
		case 3:
			tickPatience(scaled, 13);
			break;
		case 4:
			requestTimer -= elapsed;
			if (requestTimer <= 0)
			{
				// On timeout the unit resumes the saved state and takes one patience tick with
				// stat 11.
				state = savedState;
				BattleScreen.defeats--;
				tickPatience(scaled, 11);
				// tickPatience may have sent the group away, which leaves no card to animate.
				if (card != null)
				{
					playStateAnim(state);
				}
			}
			break;
		case 5:
			timer -= elapsed;
			// The dish frame follows the remaining share of the state-5 duration through rateFor.
			dishFrame = LabelTable.rateFor(3, timer, card.getTypeStat((byte)5));
			if (timer <= 0)
			{
				setState((byte)6);
				if (card.tutorial != 0)
				{
					BattleScreen.showMessage(9);
				}
				break;
			}
			// In fast mode, one roll past the halfway point with stat 4 as the percent chance;
			// triggered is set whatever the result, so the roll never repeats in this stay.
			if (BattleScreen.fastMode && !triggered && !boosted
			        && timer < card.getTypeStat((byte)5) >> 1)
			{
				int roll = RandomUtils.nextRandomInt(100);
				triggered = true;
				if (roll < card.getStatValue(4))
				{
					boosted = true;
					triggered = true;
					boostTimer = 15000;
					BattleScreen.iceCount++;
				}
			}
			break;
		case 6:
			tickPatience(scaled, 16);
			break;
		case 7:
			flashAnim.applyState(elapsed);
			if (delayTimer != 0)
			{
				// When the remaining delay fits in this tick, the card pays if still healthy and
				// leaves; an exact match counts as expiry.
				if (delayTimer <= elapsed)
				{
					delayTimer = 0;
					if (card.health > 0)
					{
						int payment;
						BattleScreen.addGold(payment = card.getPayment());
						BattleScreen.setLabel(1, laneIndex, payment, null);
					}
					finish();
					break;
				}
				delayTimer -= elapsed;
				break;
			}
			// After finish has cleared the card, state 0 follows once ready is set; with no card,
			// setState leaves timer 0 and plays no animation.
			if (ready)
			{
				setState((byte)0);
			}
			break;
		default:
			break;
		}

		// Effect cycle: during the last 2000 ms the effect animation runs. At 0 it rewinds, rearms
		// for a non-idle or type 4 card, and lets neighbours update. An idle card of another type
		// stops cycling at 0.
		if (card != null && card.getStatValue(5) > 0
		        && effectTimer > 0)
		{
			effectTimer -= elapsed;
			if (effectTimer > 0 && effectTimer <= 2000)
			{
				effectAnim.applyState(elapsed);
				if (card.type == 5 && !idle
				        && speechAnim.animIndex != 0)
				{
					Game.playSound(184550148);
					speechAnim.setAnimation(0, 0, true, 0, 0);
				}
			}
			else if (effectTimer <= 0)
			{
				// rewind the effect animation to its first frame
				int[][] frames = effectAnim.animState;
				int targetFrame = 0;
				int[] header = frames[0];
				int direction = header[3];
				int savedValue = header[2];
				header[2] = 0;
				SegmentCursor.restart(frames, direction);
				int elapsedTime = 0;
				// With a positive direction the loop runs zero times, so the cursor restarts and
				// advances by 0. With a negative one the start is header[7] - 1 and the loop sums
				// frames[1] durations from that frame down to frame 1.
				int startFrame = direction > 0 ? 0 : header[7] - 1;
				for (int frame = 0; frame < direction * (targetFrame - startFrame); frame++)
				{
					elapsedTime += frames[1][direction * (frame - startFrame)];
				}
				SegmentCursor.advance(frames, elapsedTime);
				header[2] = savedValue;
				if (!idle || card.type == 4)
				{
					effectTimer = card.getStatValue(5) + 2000;
				}
				if (card.type == 5)
				{
					speechAnim.setAnimation((idle ? 1 : 4), 0, true, 0,
					    0);
				}
				BattleScreen.updateNeighbors(laneIndex);
			}
		}
		if (card != null)
		{
			card.advanceAnim(elapsed);
			if (card.type == 5)
			{
				speechAnim.applyState(elapsed);
			}
			// When the card's animation ends, a card whose mainSprite.x is -1 finishes early if a
			// state-7 delay is pending; any other card replays its state animation.
			if (LabelTable.isAnimationDone(card.mainSprite))
			{
				if (card.mainSprite.x == -1)
				{
					if (delayTimer > 0)
					{
						delayTimer = 0;
						finish();
					}
				}
				else
				{
					playStateAnim(state);
				}
			}
		}
		// The layout animation plays once, so after rotateSlots the unrotated layout returns when
		// it ends.
		if (mainAnim != null)
		{
			mainAnim.applyState(elapsed);
			if (LabelTable.isAnimationDone(mainAnim))
			{
				updateLayout(false);
			}
		}
	}

	private void tickPatience(int amount, int statIndex)
	{
		// range counts down only while positive. patienceTimer restarts from the given stat after
		// each damage tick.
		if (card.range > 0)
		{
			card.range -= amount;
		}
		card.patienceTimer -= amount;
		if (card.patienceTimer <= 0)
		{
			if (card.takeDamage(1))
			{
				playAnim(5, false);
				if (card.type == 5 && idle)
				{
					effectTimer = 2000;
					speechAnim.setAnimation(2, 0, true, 0, 0);
					Game.playSound(184550148);
				}
			}
			card.patienceTimer = card.getStatValue(statIndex);
		}
		// Checked on every call, not only after a damage tick this call.
		if (card.health <= 0)
		{
			retreat();
		}
	}

	/**
	 * Applies one stat 7 hit when pendingUpdate is set, then clears the flag. Unplaced units,
	 * units without a card and cards without health are skipped and keep the flag.
	 */
	public final void processPending()
	{
		if (laneIndex != -1 && card != null
		        && pendingUpdate && card.health > 0)
		{
			if (card.takeDamage(card.getStatValue(7)))
			{
				playAnim(6, false);
			}
			if (card.health <= 0)
			{
				retreat();
			}
			pendingUpdate = false;
		}
	}

	/**
	 * Maps a state to a card animation: 1 to 1; 2, 4 and 6 to 4; 3 to 2; 5 to 3 looping; 7 to 9;
	 * and 0 to 0 only with a card seated. playAnim dereferences card, so every state but 0 needs
	 * one.
	 */
	private void playStateAnim(int stateId)
	{
		int animId = -1;
		boolean loop = false;

		switch (stateId)
		{
		case 0:
			if (card != null)
			{
				animId = 0;
			}
			break;
		case 1:
			animId = 1;
			break;
		case 2:
			animId = 4;
			break;
		case 3:
			animId = 2;
			break;
		case 4:
			animId = 4;
			break;
		case 5:
			animId = 3;
			loop = true;
			break;
		case 6:
			animId = 4;
			break;
		case 7:
			animId = 9;
			break;
		default:
			break;
		}

		if (animId != -1)
		{
			playAnim(animId, loop);
		}
	}

	private void playAnim(int animId, boolean loop)
	{
		card.playAnim(animId, 0, loop, 0, 16);
	}

	/**
	 * slotCount 2, 4 and 6 pick layouts 0, 1 and 2, or 3, 4 and 5 when rotated; any other count
	 * uses 0.
	 */
	private void updateLayout(boolean rotated)
	{
		int layout = 0;
		switch (slotCount)
		{
		case 2:
			layout = rotated ? 3 : 0;
			break;
		case 4:
			layout = rotated ? 4 : 1;
			break;
		case 6:
			layout = rotated ? 5 : 2;
			break;
		default:
			break;
		}

		mainAnim.setAnimation(layout, 0, false, 0, 16);
	}

	/**
	 * Draws the base layout, the effect inside its window, and, over a shadow, the attack icon in
	 * state 4 or the defend icon while the boost freeze is on. Icons sit half the shadow height
	 * above the slot point.
	 */
	public final void draw(Graphics graphics)
	{
		int x = BattleScreen.slotPositions[laneIndex][0];
		int y = BattleScreen.slotPositions[laneIndex][1];

		mainAnim.paint(graphics);
		// These bounds exclude exactly 2000, which applyState still animates.
		if (effectTimer > 0 && effectTimer < 2000)
		{
			effectAnim.paint(graphics);
		}
		if (boostTimer <= 10000 && boostTimer > 0 || state == 4)
		{
			shadow.draw(graphics, x, y, 33);
			if (state == 4)
			{
				attackIcon.offsetX = x;
				attackIcon.offsetY = y - (shadow.height >> 1);
				attackIcon.paint(graphics);
				return;
			}
			defendIcon.offsetX = x;
			defendIcon.offsetY = y - (shadow.height >> 1);
			defendIcon.paint(graphics);
		}
	}

	/**
	 * Paints one board element for this unit chosen by slotId. Returns false for ids it does not
	 * handle and for -84 without a card.
	 */
	public final boolean paintSlot(Graphics graphics, int layerIndex,
	    int x, int y, byte slotId)
	{
		boolean result = true;
		switch (slotId)
		{
		case -90:
		case -89:
		case -88:
			paintCard(graphics, x, y, 2, slotId);
			break;
		case -87:
		case -71:
			paintCard(graphics, x, y, 0, slotId);
			break;
		case -84:
			if (boosted)
			{
				boostIcon.offsetX = x + (Layout.elementWidths[layerIndex] >> 1);
				boostIcon.offsetY = y + 5;
				boostIcon.paint(graphics);
			}
			if (card != null)
			{
				card.drawHealthBar(graphics, x, y,
				        Layout.elementWidths[layerIndex], 5);
			}
			else
			{
				result = false;
			}
			break;
		case -74:
		case -73:
		case -72:
			paintCard(graphics, x, y, 2, slotId);
			break;
		case 1:
			// Decides whether the lane number laneIndex - 4 is shown. With the menu open, only an
			// empty state-0 unit large enough for the selected group shows it; otherwise it
			// follows whether the state's next action is available, and queued actions 5, 6 and 7
			// can force it on.
			int showNumber = 0;
			if (BattleScreen.menuOpen)
			{
				showNumber = state == 0 && slotCount >= BattleScreen
				        .selectedGroupSize() ? 1 : 0;
			}
			else
			{
				switch (state)
				{
				case 0:
					showNumber = card != null ? 1 : 0;
					break;
				case 2:
				case 6:
				case 7:
					showNumber = 1;
					break;
				case 3:
					showNumber = HelpScreen.findSlot(3, laneIndex) != -1 ? 1 : 0;
					break;
				case 4:
					showNumber = HelpScreen.findSlot(2, -1) != -1 ? 1 : 0;
					break;
				default:
					break;
				}
			}
			if (state != 0 && state != 7)
			{
				if (HelpScreen.findSlot(5, -1) != -1)
				{
					showNumber = 1;
				}
				if (!idle && HelpScreen.findSlot(6, -1) != -1)
				{
					showNumber = 1;
				}
			}
			if (boosted && HelpScreen.findSlot(7, -1) != -1)
			{
				showNumber = 1;
			}
			if (showNumber != 0)
			{
				LabelTable.drawNumber(graphics,
				    BattleScreen.numberSprites, laneIndex - 4, x,
				    y - BattleScreen.numberSprites[0].height, 17, true);
			}
			// The flash plays once after action 6 and is shown only until it finishes.
			if (state == 7 && flashAnim.animIndex != -1 && !LabelTable
			        .isAnimationDone(flashAnim))
			{
				flashAnim.offsetX = x;
				flashAnim.offsetY = y;
				flashAnim.paint(graphics);
			}
			break;
		case 22:
		case 23:
		case 24:
			paintSprite(graphics, x, y, 0, slotId);
			break;
		case 25:
		case 26:
		case 27:
			paintSprite(graphics, x, y, 2, slotId);
			break;
		case 41:
		case 42:
		case 43:
			paintCard(graphics, x, y, 2, slotId);
			break;
		case 38:
		case 39:
		case 40:
			paintCard(graphics, x, y, 0, slotId);
			break;
		case 54:
		case 55:
		case 56:
			paintCard(graphics, x, y, 0, slotId);
			break;
		case 57:
		case 58:
		case 59:
			paintCard(graphics, x, y, 2, slotId);
			break;
		case 70:
		case 71:
		case 72:
			paintEffect(graphics, x, y, 0, slotId);
			break;
		case 73:
		case 74:
		case 75:
			paintEffect(graphics, x, y, 2, slotId);
			break;
		case 108:
			paintSprite(graphics, x, y, 2, slotId);
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Draws the sprite for a slot's type. Transform 0 draws it as is; otherwise an idle type 5
	 * card shows the speech bubble at id 108 and hides id 26 with 4 slots and id 27 with 6 slots.
	 */
	private void paintSprite(Graphics graphics, int x, int y,
	    int transform, byte slotId)
	{
		Sprite[] spriteSet = sprites;
		int slot = LabelTable.seatIndex(slotCount, slotId);
		if (transform == 0)
		{
			spriteSet[slotTypes[slot]].draw(graphics, x, y);
			return;
		}
		if (card != null && card.type == 5 && idle)
		{
			if (slotId == 108)
			{
				speechAnim.offsetX = x;
				speechAnim.offsetY = y;
				speechAnim.paint(graphics);
				return;
			}
			if ((slotCount != 4 || slotId != 26)
			        && (slotCount != 6 || slotId != 27))
			{
				// The sprites are shared static objects, so transform is reset to 0 after drawing
				// to leave other units unaffected.
				spriteSet[slotTypes[slot]].transform = transform;
				spriteSet[slotTypes[slot]].draw(graphics, x, y);
				spriteSet[slotTypes[slot]].transform = 0;
				return;
			}
		}
		else if (slotId != 108)
		{
			spriteSet[slotTypes[slot]].transform = transform;
			spriteSet[slotTypes[slot]].draw(graphics, x, y);
			spriteSet[slotTypes[slot]].transform = 0;
		}
	}

	/**
	 * Draws the card's piece for one slot, only when that slot is occupied.
	 */
	private void paintCard(Graphics graphics, int x, int y,
	    int transform, byte slotId)
	{
		int slot = LabelTable.seatIndex(slotCount, slotId);
		if (card != null && targetSlots[slot] != -1)
		{
			// Mirrored ids have high nibble 0x20 or 0xA0: ids 41 to 43 give 0x20, and -90 to -88,
			// sign-extended, give 0xA0.
			mirrored = (slotId & 0xF0) == 32
			        || (slotId & 0xF0) == 160;
			if (!mirrored)
			{
				boolean covered = false;

				// A non-mirrored inner slot is skipped when its outer neighbour is occupied. With
				// 4 slots, slot 1 sits behind 0 and slot 2 behind 3.
				switch (slotCount)
				{
				case 4:
					covered = slot == 1
					        && targetSlots[0] != -1
					        || slot == 2 && targetSlots[3] != -1;
					break;
				case 6:
					covered = slot == 1
					        && targetSlots[0] != -1
					        || slot == 2 && targetSlots[1] != -1
					        || slot == 3 && targetSlots[4] != -1
					        || slot == 4 && targetSlots[5] != -1;
					break;
				default:
					break;
				}

				if (covered && card != null)
				{
					return;
				}
			}
			card.drawAt(graphics, targetSlots[slot], x,
			    y, transform, targetIndex[slot]);
		}
	}

	/**
	 * Draws the dish overlay for an occupied slot outside state 2. With the menu open in state 0,
	 * it also draws a level badge for slots at level 2 or more.
	 */
	private void paintEffect(Graphics graphics, int x, int y,
	    int transform, byte slotId)
	{
		int slot = LabelTable.seatIndex(slotCount, slotId);
		if (targetSlots[slot] != -1
		        && state != 2 && dishFrame != -1)
		{
			if (transform == 0)
			{
				dishSprites[dishFrame].draw(graphics, x,
				    y, 6);
			}
			else
			{
				dishSprites[dishFrame].draw(graphics, x,
				    y, 10);
			}
		}
		// Badge offsets follow the layout animation. In layout 1 inner slots rise 4 and ends drop
		// 4; in layout 2 slots 2 and 3 rise 8 and ends drop 8. Slots in the first half shift 8
		// left, the rest 8 right, and levels 2 to 4 select hitSprites 0 to 2.
		if (state == 0 && BattleScreen.menuOpen
		        && slotLevels[slot] > 1)
		{
			if (mainAnim.animIndex == 1)
			{
				if (slot != 0
				        && slot != slotCount - 1)
				{
					y -= 4;
				}
				else
				{
					y += 4;
				}
			}
			else if (mainAnim.animIndex == 2)
			{
				if (slot != 0
				        && slot != slotCount - 1)
				{
					if (slot == 2 || slot == 3)
					{
						y -= 8;
					}
				}
				else
				{
					y += 8;
				}
			}
			if (mainAnim.animIndex == 0)
			{
				if (slot == 0)
				{
					x -= 8;
				}
				else
				{
					x += 8;
				}
			}
			else if (mainAnim.animIndex == 1)
			{
				if (slot == 0 || slot == 1)
				{
					x -= 8;
				}
				else
				{
					x += 8;
				}
			}
			else if (mainAnim.animIndex == 2)
			{
				if (slot == 0 || slot == 1 || slot == 2)
				{
					x -= 8;
				}
				else
				{
					x += 8;
				}
			}
			// The frame colour comes from the slot type, offset by one into Order.colorPalette.
			LabelTable.drawFrame(graphics,
			    Order.colorPalette[slotTypes[slot] - 1], 0, x
			            - (frameWidth >> 1),
			    y - (frameHeight >> 1), frameWidth, frameHeight);
			hitSprites[slotLevels[slot] - 2].draw(graphics,
			    x, y, 3);
		}
	}
}
