/*
 * Runs a short scripted sequence of screens driven by event codes passed to dispatch. A sequence
 * of step codes and a params array are set together, and step 0, 1 or 2 reads the params slot with
 * its own index. dispatch can swap resource ids in params for loaded values, register them as
 * pending, rewind and start the run, and on each tick advance the cursor on key presses or from
 * the relay state. runState shows the step's widget, sets soft keys and stores the step in
 * Game.state.
 */
import javax.microedition.lcdui.Graphics;

public final class StateMachine
{
    public static final int[] eventCodes = new int[] { 2, -2000000000 };
    /**
     * Slot 2 holds a resource id that the -2000000006 case replaces with its loaded value; slots 0
     * and 1 are not read by the default sequence.
     */
    public static final Object[] defaultState = new Object[] { null, null, new Integer(570360366) };
    private static int[] sequence;

    /**
     * Null until setSequence runs, so a sequence must be set before the cases that loop over
     * params.
     */
    private static Object[] params;
    private static int cursor;

    static {
        sequence = StateMachine.eventCodes;
    }

    public static void setSequence(int[] newSequence, Object[] newParams)
    {
        sequence = newSequence;
        params = newParams;
    }

    /**
     * A shallow copy, so resolving ids in the copy leaves defaultState's entries unchanged.
     */
    public static Object[] copyDefaults()
    {
        Object[] copy = new Object[defaultState.length];
        System.arraycopy(defaultState, 0, copy, 0, copy.length);
        return copy;
    }

    public static boolean dispatch(int code, int arg, Object data)
    {
        boolean handled = false;
        switch(code)
        {
        case -2000000010:
            MessageBox.paint((Graphics)data, true);
            break;

        case -2000000009:
            switch(Game.state)
            {
            case 0:
            case 1:
                if(Game.isKeyDown(4194304) || Game.isKeyDown(16))
                {
                    runState(sequence[cursor++]);
                }
                break;

            case 2:
                switch(MenuScreen.state)
                {
                case -2:
                    runState(-1);
                    break;

                case -1:
                    runState(-2000000000);
                }
                break;

            case 2000000001:
                // Trace with the default sequence: after a restart cursor is 0, so this runs step
                // 2 and leaves cursor at 1, where -2000000000 is not -1, so soft keys become 3.
                runState(sequence[cursor++]);
            }

            // Checked after the state switch in every state, so this key moves to state -1 even on
            // a tick that just ran a step.
            if(Game.isKeyDown(2097152))
            {
                runState(-1);
            }
            break;

        case -2000000008:
            setSequence(eventCodes, copyDefaults());
            break;

        case -2000000007:
            // Rewinds and enters the relay state; the first real step runs on the next -2000000009
            // tick.
            cursor = 0;
            runState(2000000001);
            break;

        case -2000000006:
            // Replace resource ids with the loaded resources
            for(int i = 0; i < params.length; ++i)
            {
                if(params[i] instanceof Integer)
                {
                    params[i] = ResourceCache.getResourceValue(((Integer)params[i]).intValue());
                }
            }
            break;

        // Only entries still holding Integer ids are registered, so this is meant to run before
        // -2000000006 replaces them with loaded values.
        case -2000000005:
            for(int i = 0; i < params.length; ++i)
            {
                if(params[i] instanceof Integer)
                {
                    ResourceCache.registerPending(((Integer)params[i]).intValue());
                }
            }

            ResourceCache.registerPending(622592757);
            break;

        case -2000000004:
            // Uses a copy, as -2000000008 does, so a later resolve leaves defaultState as it is.
            setSequence(eventCodes, copyDefaults());
            handled = true;
        }

        return handled;
    }

    private static void runState(int next)
    {
        MessageBox.visible = true;
        int softKeys = 2;
        // The soft keys depend on the entry at the cursor after it was advanced: 3 unless the next
        // entry is -1.
        if(sequence[cursor] != -1)
        {
            softKeys = 3;
        }

        switch(next)
        {
        case 0:
            MessageBox.showWidget((Sprite)params[0], -1);
            break;

        case 1:
            MessageBox.showMessage((String)params[1], Game.font, null, null);
            MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, 432);
            break;

        case 2:
            MenuScreen.setScreen(2, (String)params[2], null);
        }

        // This state only relays to the next entry, so no soft keys are set for it.
        if(next != 2000000001)
        {
            Game.setSoftKeys(softKeys);
        }

        // The -2000000009 tick switches on this value, so a code with no case above, such as -1 or
        // -2000000000, still becomes the state.
        Game.state = next;
    }
}
