/**
 * Keeps two action slots and two ring buffers as shared static state, whose arrays must be
 * allocated before use. tryConsume and clearAction change the slots, keep leftHeld and rightHeld
 * in step with action types 1 and 4, and call reset to rebuild the per-slot flag and bit bytes.
 * actionSelect turns input events into values on pathQueue. Each resetCursor call takes one of
 * those values and writes a move of two or three values to path through enqueueOutput, and
 * advancePath reads them back one at a time. When the current slot and the target are in different
 * groups, resetCursor may route the move through the waypoint nearest both ends.
 */
public final class HelpScreen {

    /* ---------- action slots ---------- */
    private static final int SLOT_COUNT = 2;
    static final int ACTION_NONE = 0;

    /**
     * A slot is empty while its type is ACTION_NONE. clearAction resets the argument to -1.
     */
    public static int[] actions;
    public static int[] actionUnits;

    /* ---------- UI / queue state ---------- */
    public static int spareCounter;
    public static int pendingInput;
    public static int direction;
    public static int lastValue;
    public static int speed;
    public static int cursorX;
    public static int cursorY;
    public static int waitTicks;
    public static int stepTicks;
    public static int currentSlot;

    /**
     * Output ring buffer: enqueueOutput writes at pathEnd and advancePath reads at pathIndex. A
     * write that would reach pathIndex is refused, so the two are equal only when the buffer is
     * empty.
     */
    public static int[] path;
    public static int pathIndex;
    public static int pathEnd;

    /**
     * Ring buffer with one cell always kept free, so queueTail == queueHead means empty. -2
     * entries are pause markers.
     */
    public static int[] pathQueue;
    public static int queueHead;
    public static int queueTail;

    public static int[] moveBuffer;
    public static int[] altMoveBuffer;
    public static boolean frozen;

    /**
     * Set when tryConsume stores a type-4 action, and cleared when clearAction empties a type-4
     * slot, even if the other slot still holds one; leftHeld does the same for type 1.
     */
    public static boolean rightHeld;
    public static boolean leftHeld;

    /**
     * Nonzero while a pause opened by event 7 is pending. The next event other than 6 or 7 first
     * writes a -2 marker, and every event that finds room in the queue clears this field.
     */
    public static int pauseTicks;
    public static SpriteDrawer cursor;

    /* ---------- slot menu management ---------- */
    public static boolean tryConsume(byte type, int arg) {
        // Fills the lowest empty slot and returns true; with both slots taken it returns false and
        // changes nothing. There is no duplicate check, so one type and argument can fill both
        // slots.
        int i = slotAt(ACTION_NONE);
        if (i != -1) {
            switch (type) {
                case 1: leftHeld = true; break;
                case 4: rightHeld = true; break;
            }
            // Flags are recomputed only after both arrays hold the new entry, because
            // reset reads actions.
            actions[i] = type;
            actionUnits[i] = arg;
            reset();
            return true;
        } else
            return false;
    }

    /**
     * slot must be 0 or 1. An already empty slot is still rewritten, and reset still runs.
     */
    public static void clearAction(int slot) {
        switch (actions[slot]) {
            case 1: leftHeld = false; break;
            case 4: rightHeld = false; break;
        }
        actions[slot] = ACTION_NONE;
        actionUnits[slot] = -1;
        reset();
    }

    public static int slotAt(int type) {
        int result = -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (actions[i] == type) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static int findSlot(int type, int arg) {
        int result = -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (actions[i] == type && actionUnits[i] == arg) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Clears only the lower matching slot, so a duplicate in the other slot stays; returns whether
     * a slot was cleared.
     */
    public static boolean removeByTypeAndArg(int type, int arg) {
        int i;
        if ((i = findSlot(type, arg)) != -1)
            clearAction(i);
        return i != -1;
    }

    /* ---------- event queue ---------- */
    public static void actionSelect(int event) {
        // Queue values: 0 and 14 to 16 go in unchanged, 7 always goes in, 5 only while
        // BattleScreen.hits > 0, and 6 only while dessertLevel > 0. If slotFromId gives a slot,
        // unitKind of that slot replaces the value, even when the switch left it at -2. Any other
        // event stays at -2 and is not queued.
        int next;
        next = queueHead + 1;
        // Wraps to 0 at the end of the array. If the next cell is queueTail, the queue is full and
        // the event is dropped.
        if (next >= pathQueue.length) next = 0;

        if (next != queueTail) {
            int value = -2;
            // a pending pause is closed with a -2 marker unless another pause event follows
            if (pauseTicks != 0 && event != 7 && event != 6) {
                // The marker uses a cell, so next moves on once more, and the check below drops
                // the event if the queue is now full. For example, with length 4, head 1 and tail
                // 3, the marker goes at 1, head becomes 2, and next is 3, which equals tail.
                pathQueue[queueHead] = -2;
                queueHead = next;
                if (++next >= pathQueue.length) next = 0;
            }
            pauseTicks = 0;
            if (next == queueTail) return;

            int slot = BattleScreen.slotFromId(event);
            switch (event) {
                case 0:      value = 0;  break;
                case 5:
                    if (BattleScreen.hits > 0) value = 5;
                    break;
                case 6:
                    if (BattleScreen.dessertLevel > 0) value = 6;
                    break;
                case 7:
                    value = 7;
                    if (BattleScreen.dessertLevel != 0) pauseTicks = 1000;
                    break;
                case 14:
                case 15:
                case 16:
                    value = event;
                    break;
            }

            if (slot != -1) value = BattleScreen.unitKind(slot);
            if (value != -2) {
                pathQueue[queueHead] = value;
                queueHead = next;
            }
        }
    }

    /**
     * Handles one queued event per call. A -2 marker goes out as {7, -2}. Other events go out as
     * {event, -1}, or, after a group change, possibly as {waypoint, event, -1}. The direct form is
     * always used when both groups are 1 or lower, or when they are equal.
     */
    public static void resetCursor() {
        // An empty queue resets direction and stepTicks instead of emitting output.
        if (queueTail == queueHead) {
            direction = 0;
            stepTicks = 0;
            return;
        }

        frozen = false;
        BattleScreen.cooldownTicks = 0;

        int event = pathQueue[queueTail];
        if (event == -2) {
            moveBuffer[0] = 7;
            moveBuffer[1] = -2;
            enqueueOutput(moveBuffer);
        } else {

            altMoveBuffer[1] = event;
            moveBuffer[0] = event;
            moveBuffer[1] = -1;
            altMoveBuffer[2] = -1;

            int a = BattleScreen.slotGroup(currentSlot);
            int b = BattleScreen.slotGroup(event);
            if ((a <= 1 && b <= 1) || a == b) {
                enqueueOutput(moveBuffer);
            } else {
                // groups differ — route through the waypoint closest to both ends
                int best = Integer.MAX_VALUE;
                int bestIndex = 0;
                // Minimises |start x - tail| + |tail - target x|, and strict < keeps the lowest
                // index on ties. For example, start 10 and target 50 with tails {30, 70} cost 40
                // and 80, so index 0 is chosen; its waypoint id then comes after all slot ids.
                for (int i = 0; i < BattleScreen.tailPositions.length; i++) {
                    int distance;
                    if ((distance = Math.abs(BattleScreen.slotPositions[currentSlot][0] - BattleScreen.tailPositions[i])
                            + Math.abs(BattleScreen.tailPositions[i] - BattleScreen.slotPositions[event][0])) < best) {
                        best = distance;
                        bestIndex = i;
                    }
                }
                int waypoint = bestIndex + BattleScreen.slotPositions.length;
                int area = BattleScreen.slotColumn(currentSlot);
                altMoveBuffer[0] = waypoint;
                // Leaving group 3 outside a bonus round, the waypoint is used toward a group of 2
                // or lower when hasUnitAt(0, 0) or hasUnitAt(0, 1) holds, and toward a higher
                // group only when hasUnitAt(0, 1) holds. Moving into group 3, it is used when
                // hasUnitAt(area, 0) or hasUnitAt(area, 1) holds; any other change uses it only
                // for (area, 0).
                if (a == 3) {
                    if (!BattleScreen.bonusRound) {
                        if (BattleScreen.slotGroup(event) <= 2) {
                            if (!BattleScreen.hasUnitAt(0, 0) && !BattleScreen.hasUnitAt(0, 1))
                                enqueueOutput(moveBuffer);
                            else
                                enqueueOutput(altMoveBuffer);
                        } else if (BattleScreen.hasUnitAt(0, 1))
                            enqueueOutput(altMoveBuffer);
                        else
                            enqueueOutput(moveBuffer);
                    } else
                        enqueueOutput(moveBuffer);
                } else if (b == 3) {
                    if (!BattleScreen.hasUnitAt(area, 0) && !BattleScreen.hasUnitAt(area, 1))
                        enqueueOutput(moveBuffer);
                    else
                        enqueueOutput(altMoveBuffer);
                } else if (BattleScreen.hasUnitAt(area, 0))
                    enqueueOutput(altMoveBuffer);
                else
                    enqueueOutput(moveBuffer);
            }
        }
        // queueTail moves on even when nothing was queued, so each event is consumed exactly once.
        if (++queueTail >= pathQueue.length) queueTail = 0;
    }

    /* ---------- output move queue ---------- */
    private static void enqueueOutput(int[] values) {
        // Checks that there is room for every value before writing any, so a move is queued whole
        // or not at all. For example, with length 8, pathEnd 5, pathIndex 7 and two values: cell 6
        // is free, cell 7 reaches pathIndex, and nothing is written.
        int next = pathEnd;
        for (int i = 0; i < values.length; i++) {
            next++;
            if (next >= path.length) next = 0;
            if (next == pathIndex) return;
        }
        // currentSlot is the second-to-last value, which is the next move's starting point for the
        // distance search.
        currentSlot = values[values.length - 2];
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            next = pathEnd + 1;
            if (next == path.length) next = 0;
            if (next != pathIndex) {
                // Both values go through byte casts, so queued values must fit in -128 to 127, and
                // path must have at most 128 cells for pathEnd to stay non-negative.
                path[pathEnd] = (byte) value;
                pathEnd = (byte) next;
            }
        }
    }

    public static int advancePath() {
        // There is no empty check. The queue holds data only while pathIndex != pathEnd.
        int value = path[pathIndex];
        if (++pathIndex == path.length) pathIndex = 0;
        return value;
    }

    public static byte slotFlagsA;
    public static byte slotFlagsB;
    public static byte slotBitsA;
    public static byte slotBitsB;

    /**
     * Rebuilds all four bytes from scratch. Bits start at 0x11 for slot 0 and 0x13 for slot 1, and
     * a filled slot ORs in its type shifted left by 5; for example, type 4 in slot 0 gives 0x91.
     * An empty slot's flags become 9 if the other slot is empty too and direction is 1 or 2.
     * Otherwise they gain 0x04, plus 0x08 when the other slot is filled or cursor.animIndex is 0;
     * for example, an empty slot 1 with slot 0 filled gets 3 | 4 | 8 = 15.
     */
    public static void reset() {
        slotBitsA = 1;
        slotFlagsA = 1;
        slotBitsB = 3;
        slotFlagsB = 3;
        slotBitsA |= 0x10;
        slotBitsB |= 0x10;
        int other = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            other ^= 1;
            byte flags = (i == 0 ? slotFlagsA : slotFlagsB);
            byte bits = (i == 0 ? slotBitsA : slotBitsB);
            if (actions[i] == ACTION_NONE) {
                if (actions[other] == ACTION_NONE
                        && (direction == 1 || direction == 2))
                    flags = 9;
                else {
                    flags |= 0x04;
                    if (actions[other] != ACTION_NONE
                            || cursor.animIndex == 0)
                        flags |= 0x08;
                }
            } else
                bits |= (actions[i] << 5);
            if (i == 0) {
                slotFlagsA = flags;
                slotBitsA = bits;
            } else {
                slotFlagsB = flags;
                slotBitsB = bits;
            }
        }
    }
}
