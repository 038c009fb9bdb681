/**
 * Static state for two action slots, an event ring buffer that feeds an output ring buffer, and
 * the flag bytes derived from the slots.
 */
public final class HelpScreen {

    /* ---------- action slots ---------- */
    private static final int SLOT_COUNT = 2;
    static final int ACTION_NONE = 0;

    /**
     * A slot is empty while its type is ACTION_NONE. removeSlot resets the argument to -1.
     */
    public static int[] slotTypes;
    public static int[] slotArgs;

    /* ---------- UI / queue state ---------- */
    public static int spareCounter;
    public static int pendingInput;
    public static int comboCount;
    public static int lastValue;
    public static int lastCounter;
    public static int lastTarget;

    public static int[] outQueue;
    public static int outHead;
    public static int outTail;

    /**
     * Ring buffer with one cell always kept free, so eventHead == eventTail means empty. -2
     * entries are pause markers.
     */
    public static int[] eventQueue;
    public static int eventTail;
    public static int eventHead;

    public static int[] moveBuffer;
    public static int[] altMoveBuffer;
    public static boolean moved;

    public static boolean typeFourActive;
    public static boolean typeOneActive;

    static int pauseTimer;
    public static SpriteDrawer player;

    /* ---------- slot menu management ---------- */
    public static boolean addEntry(byte type, int arg) {
        // Takes the lowest empty slot. Returns false, changing nothing, when both slots are taken.
        int i = findSlotByType(ACTION_NONE);
        if (i != -1) {
            switch (type) {
                case 1: typeOneActive = true; break;
                case 4: typeFourActive = true; break;
            }
            // Flags are recomputed only after both arrays hold the new entry, because
            // updateSlotFlags reads slotTypes.
            slotTypes[i] = type;
            slotArgs[i] = arg;
            updateSlotFlags();
            return true;
        } else
            return false;
    }

    public static void removeSlot(int slot) {
        // The type is read before it is overwritten below; otherwise the type 1/4 flags could
        // never be cleared.
        switch (slotTypes[slot]) {
            case 1: typeOneActive = false; break;
            case 4: typeFourActive = false; break;
        }
        slotTypes[slot] = ACTION_NONE;
        slotArgs[slot] = -1;
        updateSlotFlags();
    }

    /**
     * Returns the lowest matching index, or -1.
     */
    public static int findSlotByType(int type) {
        int result = -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slotTypes[i] == type) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static int findSlot(int type, int arg) {
        int result = -1;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (slotTypes[i] == type && slotArgs[i] == arg) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static boolean removeByTypeAndArg(int type, int arg) {
        int i;
        // Only the first slot matching both type and argument is removed.
        if ((i = findSlot(type, arg)) != -1)
            removeSlot(i);
        return i != -1;
    }

    /* ---------- event queue ---------- */
    public static void enqueueEvent(int event) {
        int next;
        next = eventTail + 1;
        // Wraps to 0 at the end of the array. If the next cell is the head, the queue is full and
        // the event is dropped.
        if (next >= eventQueue.length) next = 0;

        if (next != eventHead) {
            int value = -2;
            // a pending pause is closed with a -2 marker unless another pause event follows
            if (pauseTimer != 0 && event != 7 && event != 6) {
                eventQueue[eventTail] = -2;
                eventTail = next;
                // The marker used a cell, so next moves on one more. The check below drops the
                // event if that filled the queue.
                if (++next >= eventQueue.length) next = 0;
            }
            // Cleared for every event. Event 7 may re-arm it below.
            pauseTimer = 0;
            if (next == eventHead) return;

            int slot = BattleScreen.slotFromId(event);
            switch (event) {
                case 0:      value = 0;  break;
                case 5:
                    if (BattleScreen.score > 0) value = 5;
                    break;
                case 6:
                    if (BattleScreen.stage > 0) value = 6;
                    break;
                case 7:
                    value = 7;
                    if (BattleScreen.stage != 0) pauseTimer = 1000;
                    break;
                case 14:
                case 15:
                case 16:
                    value = event;
                    break;
            }

            // An event that maps to a slot is always stored as that slot's unit kind. Any other
            // event not listed above leaves value at -2 and is not stored.
            if (slot != -1) value = BattleScreen.unitKind(slot);
            if (value != -2) {
                eventQueue[eventTail] = value;
                eventTail = next;
            }
        }
    }

    public static void processNextEvent() {
        // An empty queue resets the combo state instead of emitting output.
        if (eventHead == eventTail) {
            comboCount = 0;
            lastCounter = 0;
            return;
        }

        moved = false;
        BattleScreen.cooldownTicks = 0;

        int event = eventQueue[eventHead];
        if (event == -2) {
            // A pause marker is emitted as the pair 7, -2.
            moveBuffer[0] = 7;
            moveBuffer[1] = -2;
            enqueueOutput(moveBuffer);
        } else {

            altMoveBuffer[1] = event;
            moveBuffer[0] = event;
            moveBuffer[1] = -1;
            altMoveBuffer[2] = -1;

            int a = BattleScreen.slotGroup(lastTarget);
            int b = BattleScreen.slotGroup(event);
            // Direct move when both ends share a group or both are in groups 0–1. Otherwise the
            // move goes through a waypoint.
            if ((a <= 1 && b <= 1) || a == b) {
                enqueueOutput(moveBuffer);
            } else {
                // groups differ — route through the waypoint closest to both ends
                int best = GameView.maxDistance;
                int bestIndex = 0;
                for (int i = 0; i < BattleScreen.waypoints.length; i++) {
                    int distance;
                    // Picks the waypoint with the shortest path through it. Example: from x=10
                    // through waypoint 40 to x=30 gives 30 + 10 = 40.
                    if ((distance = Math.abs(BattleScreen.slotPositions[lastTarget][0] - BattleScreen.waypoints[i])
                            + Math.abs(BattleScreen.waypoints[i] - BattleScreen.slotPositions[event][0])) < best) {
                        best = distance;
                        bestIndex = i;
                    }
                }
                // Waypoint ids follow the slot ids, so index 0 becomes slotPositions.length.
                int waypoint = bestIndex + BattleScreen.slotPositions.length;
                int area = BattleScreen.slotArea(lastTarget);
                altMoveBuffer[0] = waypoint;
                if (a == 3) {
                    if (!BattleScreen.routeClear) {
                        if (BattleScreen.slotGroup(event) <= 2) {
                            if (!BattleScreen.hasPassage(0, 0) && !BattleScreen.hasPassage(0, 1))
                                enqueueOutput(moveBuffer);
                            else
                                enqueueOutput(altMoveBuffer);
                        } else if (BattleScreen.hasPassage(0, 1))
                            enqueueOutput(altMoveBuffer);
                        else
                            enqueueOutput(moveBuffer);
                    } else
                        enqueueOutput(moveBuffer);
                } else if (b == 3) {
                    if (!BattleScreen.hasPassage(area, 0) && !BattleScreen.hasPassage(area, 1))
                        enqueueOutput(moveBuffer);
                    else
                        enqueueOutput(altMoveBuffer);
                } else if (BattleScreen.hasPassage(area, 0))
                    enqueueOutput(altMoveBuffer);
                else
                    enqueueOutput(moveBuffer);
            }
        }
        // The head moves on even when nothing was queued, so each event is consumed exactly once.
        if (++eventHead >= eventQueue.length) eventHead = 0;
    }

    /* ---------- output move queue ---------- */
    private static void enqueueOutput(int[] values) {
        int next = outTail;
        // Checks there is room for the whole array first. If there isn't, nothing is written, so a
        // move is never split.
        for (int i = 0; i < values.length; i++) {
            next++;
            if (next >= outQueue.length) next = 0;
            if (next == outHead) return;
        }
        // lastTarget is the second-to-last value, which is the next move's starting point for the
        // distance search.
        lastTarget = values[values.length - 2];
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            next = outTail + 1;
            if (next == outQueue.length) next = 0;
            if (next != outHead) {
                // Stored values are cut to a byte, so queued values must stay within -128..127.
                outQueue[outTail] = (byte) value;
                outTail = (byte) next;
            }
        }
    }

    public static int dequeueOutput() {
        // There is no empty check. The queue holds data only while outHead != outTail.
        int value = outQueue[outHead];
        if (++outHead == outQueue.length) outHead = 0;
        return value;
    }

    public static byte slotFlagsA;
    public static byte slotFlagsB;
    public static byte slotBitsA;
    public static byte slotBitsB;

    public static void updateSlotFlags() {
        // Base values: A = 0x11 and B = 0x13 once 0x10 is added.
        slotBitsA = 1;
        slotFlagsA = 1;
        slotBitsB = 3;
        slotFlagsB = 3;
        slotBitsA |= 0x10;
        slotBitsB |= 0x10;
        int other = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            // Toggles 1, 0, so other is always the opposite slot index.
            other ^= 1;
            byte flags = (i == 0 ? slotFlagsA : slotFlagsB);
            byte bits = (i == 0 ? slotBitsA : slotBitsB);
            if (slotTypes[i] == 0) {                    // empty slot
                if (slotTypes[other] == 0
                        && (comboCount == 1 || comboCount == 2))
                    flags = 9;
                else {
                    flags |= 0x04;
                    if (slotTypes[other] != 0
                            || player.animIndex == 0)
                        flags |= 0x08;
                }
            } else
                bits |= (slotTypes[i] << 5);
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
