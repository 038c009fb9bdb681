import javax.microedition.lcdui.Graphics;

/**
 * One customer group: waits in the queue, then sits at a Unit's table as its card. state is the
 * group's lifecycle only (0 prepared, 1 queued, 2 seated, 3 free for reuse); the Unit keeps its
 * own phases and passes them to setState once the group is seated.
 */
public final class Order
{
	/**
	 * Lifecycle only: 0 prepared, 1 queued, 2 seated, 3 free for reuse.
	 */
	public int state;

	public int type;

	/**
	 * Number of people; slots holds that many person colours, 1..5.
	 */
	public int slotCount;

	public int[] slots;

	public int tutorial;

	public int health;

	/**
	 * Reloaded in ms from the stats table whenever a waiting phase or the queue begins.
	 */
	public int patienceTimer;

	/**
	 * Fast window in ms; it is 0 outside the waiting phases.
	 */
	public int range;

	public SpriteDrawer mainSprite = new SpriteDrawer();

	public static Sprite[] frames;

	public static int slotWidth;

	public static int slotHeight;

	public static int labelHeight;

	// Customer looks. Group g has 5 rows, offsets[g]..offsets[g]+4, one per person colour 1..5, in
	// layout groupKinds[g]. Groups 0..7 are the customer types 0..7 (layout 6, rows 0..39). Group 8
	// names the type-5 rows again: the plate hook subtracts offsets[8] to reach the speech row of
	// the same colour in group 9 (layout 4, rows 0..4, the Unit's speechAnim).
	public static int[] offsets =
	{ 0, 5, 10, 15, 20, 25, 30, 35, 25, 0 };

	public static int[] groupKinds =
	{ 6, 6, 6, 6, 6, 6, 6, 6, 6, 4 };

	// RGB of the person colours 1..5.
	public static int[] colorPalette =
	{ 0xE03030, 0x3050E0, 0x30B030, 0xE0C020, 0xA040C0 };

	// Per-type stats, read by getStatValue:
	//  0 heal when served inside the fast window   1 heal per seat of matching colour
	//  2 hearts (most health)                      3 pay per person (plus 10 per heart left)
	//  4 % chance of the ice boost while eating    5 effect period in ms (types 4 and 5)
	//  6 fast window in ms                         7 damage taken from a noisy neighbour
	//  8 patience tick in ms, queued and phase 0   9 reading time in ms (phase 1)
	// 10 eating time in ms (phase 5)               11, 13, 16 patience tick in phases 2, 3, 6
	// 17 quick window and 18 length of the phase-4 event, in ms     12, 14, 15 unused
	private static int[][] stats;

	public Order(int kind, int size, int tutorial, int[] colours)
	{
		reset(kind, size, tutorial, colours);
	}

	public final void reset(int kind, int size, int tutorial, int[] colours)
	{
		type = kind;
		slotCount = size;
		this.tutorial = tutorial;
		// The caller passes one shared array for every order, so the colours are copied.
		slots = new int[size];
		// colours must hold at least size entries, or arraycopy throws.
		System.arraycopy(colours, 0, slots, 0, size);
		health = getStatValue(2);
		patienceTimer = 0;
		range = 0;
		state = 0;
		// Variant 0 is the colour-1 row of the type's group.
		setup(mainSprite, type, 0);
	}

	public final void setStatus(byte status)
	{
		// Unlike setState, this neither reloads the patience tick nor restarts the queue
		// animation.
		state = status;
	}

	public final void setState(int newState)
	{
		// Once seated, state stays 2; newState is read but never stored.
		if (state == 2)
		{
			// Seated: newState is the Unit's phase. The waiting phases reload the patience tick and
			// open the fast window.
			range = 0;
			if (newState == 2 || newState == 3 || newState == 6)
			{
				// For example, type 0 entering phase 3 gets a 12000 ms tick and a 3000 ms fast
				// window.
				patienceTimer = getStatValue(newState == 2 ? 11 : newState == 3 ? 13 : 16);
				range = getStatValue(6);
			}
			return;
		}
		// Only on entering the queue, so a repeated call does not reload the timer.
		if (newState == 1 && state != 1)
		{
			patienceTimer = getStatValue(8);
			playAnim(10, 0, true, 0, 0);
			mainSprite.resetBounds();
		}
		state = newState;
	}

	public final void release()
	{
		state = 3;
	}

	public final boolean takeDamage(int amount)
	{
		// There is no floor, so health can go below zero. The result says only whether amount was
		// positive.
		health -= amount;
		return amount > 0;
	}

	public final boolean heal(int amount)
	{
		int before = health;
		// Capped at the type's hearts: at 4 of 5, heal(3) gives 5 and returns true; at 5 it
		// returns false.
		health = Math.min(health + amount, getStatValue(2));
		return health > before;
	}

	public final int getStatValue(int index)
	{
		// init must run first, and type must be 0..7, the rows of stats.
		return stats[type][index];
	}

	public final int getTypeStat(int phase)
	{
		// Only phases 1 and 5 have a fixed length; the others return 0.
		return phase == 1 ? getStatValue(9) : phase == 5 ? getStatValue(10) : 0;
	}

	public final int getPayment()
	{
		// For example, type 0 with 3 people and 4 hearts left pays 3*20 + 4*10 = 100.
		return slotCount * getStatValue(3) + health * 10;
	}

	public final void playAnim(int animation, int transform, boolean loop, int startFrame, int drawFlags)
	{
		mainSprite.setAnimation(animation, transform, loop, startFrame, drawFlags);
	}

	public final void advanceAnim(int elapsed)
	{
		mainSprite.applyState(elapsed);
		// In the queue, the look returns to its loop once the lost-heart animation is over.
		if (state == 1 && LabelTable.isAnimationDone(mainSprite))
		{
			playAnim(10, 0, true, 0, 0);
		}
	}

	/**
	 * The queue box: the group's look, two person colours per row, the patience bar below.
	 */
	public final void draw(Graphics g, int x, int y, boolean selected)
	{
		LabelTable.drawFrame(g, selected ? 0xFFE080 : 0xFFFFFF, 0, x, y, slotWidth, slotHeight);
		// This centres the sprite's bounds across the box and puts their top 2 px below the box's
		// top.
		mainSprite.offsetX = x + (slotWidth - mainSprite.bounds[0] - mainSprite.bounds[2] >> 1);
		mainSprite.offsetY = y + 2 - mainSprite.bounds[1];
		mainSprite.paint(g);
		for (int i = 0; i < slotCount; i++)
		{
			// Even entries sit at a quarter of the width and odd ones at three quarters, one row
			// per pair. With slotWidth 48 they sit at x+12 and x+36. 17 is TOP | HCENTER.
			frames[slots[i] - 1].draw(g, x + (slotWidth >> 2) * (1 + ((i & 1) << 1)),
			    y + labelHeight + 4 + (i >> 1) * frames[0].height, 17);
		}
		drawHealthBar(g, x, y + slotHeight, slotWidth, 5);
	}

	/**
	 * One seated person, drawn from the Unit's table hook.
	 */
	public final void drawAt(Graphics g, int colour, int x, int y, int transform, int personIndex)
	{
		// mainSprite keeps this row and transform after the call.
		setup(mainSprite, type, colour - 1);
		mainSprite.transform = transform;
		mainSprite.offsetX = x;
		mainSprite.offsetY = y;
		mainSprite.paint(g);
	}

	public final void drawHealthBar(Graphics g, int x, int y, int w, int h)
	{
		LabelTable.drawFrame(g, 0x404040, 0, x, y, w, h);
		// Green above half the hearts: with 5 hearts, 3 is green and 2 is red.
		g.setColor(health * 2 > getStatValue(2) ? 0x30C030 : 0xE03030);
		// Scaled to the hearts left: with w 48, 3 of 5 hearts fill 47*3/5 = 28 px.
		g.fillRect(x + 1, y + 1, (w - 1) * health / getStatValue(2), h - 1);
	}

	public static void setup(SpriteDrawer drawer, int group, int variant)
	{
		// variant picks one of the group's 5 rows, 0..4.
		drawer.setLayout(groupKinds[group], offsets[group] + variant);
	}

	public static void init()
	{
		// One row per type 0..7, with stat columns 0..18 as listed above.
		stats = new int[][]
		{
			{ 1, 1, 5, 20, 10, 0, 3000, 1, 9000, 3000, 6000, 9000, 0, 12000, 0, 0, 9000, 3000, 6000 },
			{ 1, 1, 5, 20, 10, 0, 3000, 1, 8000, 3000, 6000, 8000, 0, 10000, 0, 0, 8000, 3000, 6000 },
			{ 1, 1, 4, 30, 10, 0, 2500, 1, 6000, 2500, 5000, 6000, 0, 8000, 0, 0, 6000, 2500, 5000 },
			{ 1, 1, 5, 25, 20, 0, 3000, 1, 9000, 4000, 9000, 9000, 0, 12000, 0, 0, 9000, 3000, 6000 },
			{ 1, 1, 5, 20, 10, 5000, 3000, 0, 8000, 3000, 6000, 8000, 0, 10000, 0, 0, 8000, 3000, 6000 },
			{ 1, 1, 5, 30, 10, 4000, 3000, 1, 8000, 3000, 6000, 8000, 0, 10000, 0, 0, 8000, 3000, 6000 },
			{ 1, 1, 4, 40, 10, 0, 2500, 1, 6000, 3000, 6000, 6000, 0, 8000, 0, 0, 6000, 2500, 5000 },
			{ 2, 1, 6, 50, 30, 0, 2000, 1, 7000, 3000, 6000, 7000, 0, 9000, 0, 0, 7000, 2000, 5000 }
		};
	}

	/**
	 * Orders share no state between levels; each is reset when BattleScreen reuses it.
	 */
	public static void resetAll()
	{
	}

	public static boolean isGuestLayout(SpriteDrawer drawer)
	{
		// 6 is the layout that groupKinds gives groups 0..8.
		return drawer.x == 6;
	}

	public static boolean hasPlate(SpriteDrawer drawer)
	{
		// With offsets[8] at 25, this accepts rows 25..29.
		return drawer.y >= offsets[8] && drawer.y < offsets[8] + 5;
	}

	/**
	 * Type-3 elements (the food) show only while the group eats (animation 3).
	 */
	public static boolean isEating(SpriteDrawer drawer)
	{
		return drawer.animIndex == 3;
	}
}
