import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game core.
 * <p>
 * Manages the game's thread loop, state machine, canvas, screens,
 * resource loading, settings persistence, and input dispatch.
 * </p>
 */
public final class Game {

    /** Current screen state: -1 before init, -2 during startup, 0..3 = active screen handler. */
    public static int screenMode = -1;

    /** Reference back to the MIDlet. */
    public static Game_DINER2_1P midlet;

    /** Game loop thread (runs the canvas). */
    private static Thread gameThread;

    /** Thread currently running {@link #runLoop()}. */
    private static Thread loopThread;

    /** Requested state change; a negative value is passed to changeState on the next frame. */
    public static int state = 2000000000;

    /** Job of the background thread (0 = load the game, 2 = enter the state, 3 = load the play resources). */
    public static int backgroundJob;

    /** Number of MIDlet run() calls in progress (nested or concurrent). */
    public static int runDepth;
    
    /** MIDP display reference. */
    public static Display display;

    /** The game canvas. */
    private static GameCanvas canvas;

    // ── Canvas & display ─────────────────────────────────────────────────────

    /** Current screen dimensions. */
    public static int screenWidth;
    public static int screenHeight;

    /** Optional off-screen double-buffer image. */
    private static Image backBuffer = null;

    /** Pending exit URL (open after MIDlet destroyed). */
    private static String exitUrl = null;

    // ── Font ─────────────────────────────────────────────────────────────────

    /** Default font. */
    public static BitmapFont font = new BitmapFont(Font.getDefaultFont(), 0xffffff, 0);

    // ── Game loop ────────────────────────────────────────────────────────────

    /** Timestamp of last frame (for delta-time calculation). */
    private static long lastFrameTime;

    /** True while the game is suspended (paused). */
    private static boolean paused;

    /** Frame gap in ms above which the game is paused and resumed (0 = off). */
    private static int idleThreshold = 0;

    /** True while a background operation is active (shows the overlay). */
    private static boolean loading;

    /** Non-zero once the overlay box has been drawn since the last state change. */
    private static int loadingDrawn;

    /** When 0, the frame delay is computed each frame; otherwise 100 ms is used. */
    public static int frameThrottle = 0;

    /** Set when a frame has been requested, cleared after painting. */
    private static boolean needsRepaint = false;

    // ── Settings ─────────────────────────────────────────────────────────────

    /** Mode read from the JAD; equal to {@link #upsellExitMode} opens the upsell URL on exit. */
    public static int startMode;

    /** Value of {@link #startMode} that opens the upsell URL on exit. */
    public static int upsellExitMode = 2;

    /** When true, saving the game is disabled. */
    public static boolean noSettings = false;

    /** When true, an off-screen double-buffer is used for painting. */
    private static boolean doubleBuffer = false;

    /** When true, double-buffering was requested from JAD. */
    private static boolean doubleBufferSetting = false;

    /** Extra pixels added to the visible canvas height. */
    private static int canvasVariance;

    // ── Keys ─────────────────────────────────────────────────────────────────

    /** JAD-specified keycode for left soft key. */
    private static int leftKeyCode;
    /** JAD-specified keycode for right soft key. */
    private static int rightKeyCode;
    /** JAD-specified keycode for back key. */
    public static int backKeyCode;

    /** Version string from MIDlet-Version property. */
    public static String version;

    // ── Localisation ─────────────────────────────────────────────────────────

    /** Active language index. */
    public static int languageId;

    // ── Actions & flags ──────────────────────────────────────────────────────

    /** Pending event flags set by key handlers, consumed by state machines. */
    public static int pendingFlags;

    /** Pending action bitmask. */
    public static int pendingActions;

    // ── Demo mode ────────────────────────────────────────────────────────────

    /** Value of the ms-demoMode property. */
    public static int demoFlag;

    /** True if running in demo mode. */
    public static boolean demoMode = false;

    /** Demo mode limit flags (1 = number of levels, 2 = duration). */
    public static int demoFlags;

    public static String demoUrl;
    public static int demoDuration;
    public static int demoLevels;

    public static String upsellUrl;

    public static Sprite sprite1;
    public static Sprite sprite2;

    private static Command leftSoftCommand;
    private static Command rightSoftCommand;

    private static int leftPriority;
    private static int rightPriority;

    private static char[] leftSoftChars;
    private static char[] rightSoftChars;

    private static final char[] spaceChars = " ".toCharArray();

    /** Table of resource IDs queued by queueResources. */
    private static int[] loadedIds;

    public static String urlText;
    public static String demoText;
    public static String helpText;
    public static String footerText;
    public static String settingsText;
    public static String creditsText;
    public static String labelFirst;
    public static String labelSecond;
    public static String extraText;
    public static String safeLabel;
    public static String resultText;
    public static String shortText;
    public static String detailText;
    public static String titleLabel;
    public static String footerLabel;
    public static String levelHint;

    // ── Soft key labels ──────────────────────────────────────────────────────

    private static char[] leftCharsAlt;
    private static char[] rightCharsA;
    private static char[] rightCharsB;
    private static char[] rightCharsC;

    /** Left soft key label for key mask bit 1. */
    private static char[] emptyChars = "".toCharArray();

    /** Right soft key label for key mask bit 32. */
    private static char[] deleteChars = "DELETE".toCharArray();

    // ── Layout ───────────────────────────────────────────────────────────────

    /** Height reserved at bottom of the screen for soft-key sprite hints. */
    public static int softKeyBarHeight = 0;

    /** When true, the message box is repainted this frame. */
    public static boolean repaintAll = true;

    /** Set from the Glu-Ignore-Notify property. */
    public static boolean ignoreNotify = false;

    private static boolean unusedFlagA = false;

    /** True when the localised resources select the bitmap font. */
    private static boolean useBigFont = false;

    public static int unusedFlagB = 1;

    public static int unusedCounter = 0;

    public static int spareValue = 0;
    public static int stars;

    public static int stage;

    public static int endMode;

    public static int focusIndex;

    public static boolean showHint;

    // ════════════════════════════════════════════════════════════════════════
    //  Initialisation
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Initialises the entire game.
     * Reads JAD properties, sets up the canvas, loads the settings and
     * enters the loading state.
     *
     * @return the configured {@link GameCanvas}
     */
    public static GameCanvas init() {
        // Version string
        version = RandomUtils.getTrimmedProperty(midlet, "MIDlet-Version");
        if (version == null) {
            version = "0.0.0";
        }

        String canvasProp = RandomUtils.getTrimmedProperty(midlet, "");
        if (canvasProp != null) {
            GameCanvas.setSoftKeysSwapped(TextFormatter.parseBoolean(canvasProp));
        }

        // Demo mode flag
        String flagProp = RandomUtils.getTrimmedProperty(midlet, "ms-demoMode");
        if (flagProp != null) {
            demoFlag = Integer.parseInt(flagProp);
        }
        demoMode = (demoFlag != 0) ? true : false;

        if (demoMode) {
            demoUrl = RandomUtils.getTrimmedProperty(midlet, "ms-demoUrl");

            String durProp = RandomUtils.getTrimmedProperty(midlet, "ms-demoDuration");
            if (durProp != null) {
                demoFlags |= 2;
                demoDuration = Integer.parseInt(durProp);
                if (demoDuration <= 0) demoDuration = 60;
            } else {
                String lvlProp = RandomUtils.getTrimmedProperty(midlet, "ms-demoLevels");
                demoFlags |= 1;
                demoLevels = (lvlProp == null) ? 3 : Integer.parseInt(lvlProp);
                if (demoLevels <= 0) demoLevels = 3;
            }
        }

        // Canvas height variance
        String varianceProp = RandomUtils.getTrimmedProperty(midlet, "Glu-Canvas-Variance");
        canvasVariance = (varianceProp == null) ? 0 : Integer.parseInt(varianceProp);

        // Ignore-notify flag
        ignoreNotify = TextFormatter.parseBoolean(RandomUtils.getTrimmedProperty(midlet, "Glu-Ignore-Notify"));

        // Start mode
        String startProp = RandomUtils.getTrimmedProperty(midlet, "");
        if (startProp != null) {
            startMode = Integer.parseInt(startProp);
        }

        // Upsell URL
        upsellUrl = RandomUtils.getTrimmedProperty(midlet, "ms-upSellUrl");

        // Settings option
        noSettings = TextFormatter.parseBoolean(RandomUtils.getTrimmedProperty(midlet, "Glu-No-Settings"));

        // Double-buffer flag
        doubleBufferSetting = TextFormatter.parseBoolean(RandomUtils.getTrimmedProperty(midlet, "Glu-Use-Double-Buffer"));

        // Test localisation boolean
        ResourceCache.logEnabled = TextFormatter.parseBoolean(RandomUtils.getTrimmedProperty(midlet, "Glu-Test-Localisation"));

        // Idle threshold
        String throttleProp = RandomUtils.getTrimmedProperty(midlet, "Glu-Idle-Threshold");
        if (throttleProp != null) {
            idleThreshold = Integer.parseInt(throttleProp);
        }

        // Sound type
        RandomUtils.getTrimmedProperty(midlet, "Glu-Sound-Type");
        parseLanguage(RandomUtils.getTrimmedProperty(midlet, "ms-multiLang"));

        // key codes from JAD
        String leftKeyProp = RandomUtils.getTrimmedProperty(midlet, "Glu-Left-Key-Code");
        leftKeyCode = (leftKeyProp == null) ? -6 : Integer.parseInt(leftKeyProp);

        String rightKeyProp = RandomUtils.getTrimmedProperty(midlet, "Glu-Right-Key-Code");
        rightKeyCode = (rightKeyProp == null) ? -7 : Integer.parseInt(rightKeyProp);

        String backKeyProp = RandomUtils.getTrimmedProperty(midlet, "Glu-Back-Key-Code");
        backKeyCode = (backKeyProp == null) ? -8 : Integer.parseInt(backKeyProp);

        // Determine soft key assignment (swapped soft keys → opposite priorities)
        if (GameCanvas.softKeysSwapped) {
            leftPriority = 2;
            rightPriority = 1;
        } else {
            leftPriority = 1;
            rightPriority = 2;
        }

        leftSoftCommand = new Command("+", Command.SCREEN, leftPriority);
        rightSoftCommand = new Command("-", Command.SCREEN, rightPriority);

        // Create the game canvas
        canvas = new GameCanvas();

        screenMode = -2;
        paused = true;
        doubleBuffer = doubleBufferSetting;
        setScreenSize(canvas.getWidth(), canvas.getHeight() + canvasVariance);
        MessageText.handleMessage(-2000000004, 0, null);
        MainMenu.handleMessage(-2000000004, 0, null);
        MenuController.handleEvent(-2000000004, 0, null);
        StateMachine.dispatch(-2000000004, 0, null);

        // Open storage and load settings
        RecordStorage.openAllStores(2);
        Menu.init();
        boolean loadedSave = false;
        if (RecordStorage.hasRecord(0)) {
            try {
                byte[] settingsData = RecordStorage.readRecord(0, 1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(settingsData));
                Menu.load(dis);
                dis.close();
                loadedSave = true;
            } catch (IOException e) {
                RecordStorage.resetStore(0);
            }
        }
        if (!loadedSave) {
            Menu.reset();
        }

        // Start the loading screen
        changeState(0);

        return canvas;
    }

    /**
     * Sets the logical screen dimensions and optionally creates a back-buffer
     * image when the size changes.
     *
     * @param w the new screen width
     * @param h the new screen height
     */
    public static void setScreenSize(int w, int h) {
        if (doubleBuffer && (h != screenHeight || w != screenWidth)) {
            backBuffer = Image.createImage(w, h);
        }
        screenWidth = w;
        screenHeight = h;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Resource management
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Loads the shared strings and sprites through {@link ResourceCache}
     * and creates the default font.
     */
    public static void loadResources() {
        ResourceCache.registerPending(622592256);
        ResourceCache.registerPending(622592754);
        ResourceCache.registerPending(622592801);
        ResourceCache.registerPending(0);
        ResourceCache.registerPending(0);
        ResourceCache.processPending();

        // Title strings
        labelFirst = ResourceCache.getString(570360343);
        labelSecond = ResourceCache.getString(570360345);
        emptyChars = ResourceCache.getString(570360344).toCharArray();

        // Soft key labels
        leftCharsAlt = ResourceCache.getString(570360277).toCharArray();
        rightCharsA = ResourceCache.getString(570360346).toCharArray();
        rightCharsC = ResourceCache.getString(570360276).toCharArray();
        rightCharsB = ResourceCache.getString(570360347).toCharArray();

        // Font selection string
        useBigFont = ResourceCache.getString(570360348).equals("1");

        // Table of resource IDs for pending loads
        loadedIds = ResourceCache.getIntArray(0);

        // MessageText strings
        MessageText.currentLabel = ResourceCache.getString(570360341);
        MessageText.loadingText = ResourceCache.getString(570360342);

        // Soft key hint sprites
        if (sprite1 == null) {
            sprite1 = Images.loadSprite(571671319);
        }
        if (sprite2 == null) {
            sprite2 = Images.loadSprite(571671320);
        }

        // Compute bottom margin for soft key hints
        MessageBox.bottomMargin = Math.max(sprite1.height, sprite2.height);

        MessageBox.frame = Images.loadSprite(571671316);
        MessageBox.updateBorder();
        MessageBox.closeIcon = Images.loadSprite(571671317);
        MessageBox.frameEnabled = true;
        byte[] leadingIconData = ResourceCache.getResource(571671318);
        MessageBox.leadingIcon = Images.loadSprite(leadingIconData);

        // Create the font (bitmap or system)
        if (useBigFont) {
            font = new BitmapFont(1645544219, 1662321434);
        } else {
            font = new BitmapFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x963232, 0);
        }

        ResourceCache.releasePending();
    }

    /**
     * Serialises the current settings to record store 0.
     * Pads the record with zeros up to 512 bytes.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(baos);
            Menu.save(dos);
            // Pad to 512 bytes
            int remaining = 512 - baos.size();
            while (remaining-- > 0) {
                baos.write(0);
            }
            RecordStorage.writeRecord(0, 1, baos.toByteArray());
            baos.close();
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Looks up a language code from the JAD in the language list
     * and sets the active language index; "1" or "multi" select index 7.
     *
     * @param langCodes the language code from the JAD
     */
    public static void parseLanguage(String langCodes) {
        if ("1".equals(langCodes) || "multi".equals(langCodes)) {
            languageId = 7;
            return;
        }

        int baseIdx = 0;
        int start = 0;
        int comma;

        while ((comma = "".indexOf(0, start)) != -1) {
            if ("".substring(start, comma).equals(langCodes)) {
                break;
            }
            start = comma + 1;
            baseIdx++;
        }

        if (comma == -1) {
            baseIdx = 0;
        }

        ResourceCache.setBaseIndex(TextFormatter.readIntAt("", baseIdx));
        languageId = TextFormatter.readIntAt("", baseIdx);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Game loop (Runnable)
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Main game loop — runs on the game thread.
     * <p>
     * Each iteration: calculates delta time, pauses and resumes after a long
     * gap, dispatches the frame event, handles a requested state change,
     * repaints the canvas, and sleeps.
     * </p>
     */
    public static void runLoop() {
        Thread localLoop = Thread.currentThread();

        // Wait for any old loop thread to finish
        while (loopThread != null) {
            RandomUtils.sleep(50L);
            if (gameThread != localLoop) {
                return;
            }
        }

        loopThread = localLoop;

        while (gameThread == loopThread) {
            try {
                long now = System.currentTimeMillis();
                long dt = now - lastFrameTime + 1;
                lastFrameTime = now;

                // If the frame gap exceeds the idle threshold, force a pause / resume
                if (idleThreshold > 0 && dt > idleThreshold) {
                    pauseGame();
                    resumeGame();
                }

                // Update game logic when not paused or loading
                if (!paused && !loading) {
                    dispatchEvent(-2000000009, (int) dt, null);
                    if (state < 0) {
                        changeState(state);
                    }
                } else {
                    RandomUtils.sleep(50L);
                }

                // Repaint and flush display
                canvas.repaint();
                needsRepaint = true;
                canvas.serviceRepaints();

                // Frame pacing
                long sleepTime = 100;
                if (frameThrottle == 0) {
                    long elapsed = System.currentTimeMillis() - now;
                    sleepTime = Math.max((long) 100 - elapsed, 0);
                }
                if (sleepTime > 0) {
                    RandomUtils.sleep(sleepTime);
                }
            } catch (Exception e) {
                // Swallow — game loop must never crash
            }
        }

        loopThread = null;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Event dispatch
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Central event dispatch — routes an event to the currently active
     * screen handler and, if it was not consumed, to the overlays.
     * <p>
     * Each event ID is passed to the active screen handler
     * ({@link MessageText}, {@link MainMenu},
     * {@link MenuController}, {@link StateMachine}); if none consumed it,
     * it goes to the shared {@link MenuScreen} and {@link MessageBox}.
     * </p>
     *
     * @param eventId the event identifier
     * @param param   integer parameter
     * @param data    object parameter
     * @return true if any handler consumed the event
     */
    public static synchronized boolean dispatchEvent(int eventId, int param, Object data) {
        boolean handled = false;
        try {
            switch (screenMode) {
                case 0:
                    handled = MessageText.handleMessage(eventId, param, data);
                    break;
                case 1:
                    handled = MainMenu.handleMessage(eventId, param, data);
                    break;
                case 2:
                    handled = MenuController.handleEvent(eventId, param, data);
                    break;
                case 3:
                    handled = StateMachine.dispatch(eventId, param, data);
                    break;
            }
            // Also route to the shared menu screen and message box
            if (!handled) {
                handled = MenuScreen.onEvent(eventId, param) | MessageBox.handleEvent(eventId, param, data);
            }
        } catch (Exception e) {
            // Don't let exceptions crash
        }
        return handled;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  State machine
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Handles all state transitions via a switch on the current state
     * and the requested event.
     * <p>
     * State IDs:
     * </p>
     * <ul>
     * <li>-2 — startup</li>
     * <li>0 — {@link MessageText}</li>
     * <li>1 — {@link MainMenu}</li>
     * <li>2 — {@link MenuController}</li>
     * <li>3 — {@link StateMachine}</li>
     * </ul>
     * A computed next state of -3 quits the MIDlet.
     *
     * @param event the desired state or negative event code
     */
    private static void changeState(int event) {
        int nextState = -1;

        switch (screenMode) {
            case -2: // Startup → state 0
                nextState = 0;
                break;
            case 0: // State 0 → state 1
                nextState = 1;
                break;
            case 1:
                if (event == 0xffffffff) {
                    // Switch to the menu
                    pendingFlags = 0;
                    pendingActions = 0;
                    SoundPlayer.stop();
                    SoundPlayer.play(184550138, 0);
                    nextState = 2;
                    break;
                } else if (event == 0xfffffffe) {
                    // Configure StateMachine, optionally with the upsell URL
                    int type = startMode;
                    String type2 = settingsText;
                    String url = upsellUrl;
                    Object tracking = null;
                    int paramOv = 0;
                    if (type == upsellExitMode) {
                        exitUrl = url;
                    }
                    int[] subEvents = new int[10];
                    Object[] payload = StateMachine.copyDefaults();
                    if (exitUrl != null) {
                        subEvents[1] = 2;
                        subEvents[2] = -2000000000;
                    } else {
                        subEvents[1] = -1;
                    }
                    if (type2 != null) {
                        subEvents[0] = 1;
                        payload[paramOv + 1] = TextFormatter.replaceAll(BitmapFont.unescape(type2), "", url == null ? "" : url);
                    } else {
                        subEvents = StateMachine.eventCodes;
                    }
                    if (tracking != null) {
                        payload[paramOv + 2] = tracking;
                    }
                    StateMachine.setSequence(subEvents, payload);
                } else {
                    StateMachine.setSequence(StateMachine.eventCodes, StateMachine.copyDefaults());
                }
                nextState = 3;
                break;
            case 2: // Menu
                switch (event) {
                    case -2000000000:
                        nextState = 1;
                        break;
                }
                break;
            case 3:
                if (event == 0xffffffff) {
                    exitUrl = null;
                    nextState = 1;
                } else {
                    nextState = -3; // signal "quit"
                }
                break;
        }

        if (nextState == -3) {
            // Quit: open URL if pending, then terminate
            gameThread = null;
            if (exitUrl != null) {
                GameCanvas.openUrl(midlet, exitUrl);
            }
            midlet.notifyDestroyed();
            return;
        }

        if (nextState != -1) {
            dispatchEvent(-2000000008, 0, null);
            System.gc();
            screenMode = nextState;
            pendingFlags = 0;
            pendingActions = 0;
            enterState(false);
        }
    }

    /**
     * Broadcasts the enter, load and post-load events around a resource
     * load and clears the loading overlay.
     *
     * @param animate unused
     */
    public static void enterState(boolean animate) {
        dispatchEvent(-2000000005, 0, null);

        ResourceCache.processPending();
        dispatchEvent(-2000000006, 0, null);
        ResourceCache.releasePending();
        dispatchEvent(-2000000007, 0, null);

        boolean cleared = false;
        loading = false;
        loadingDrawn = 0;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Resource helpers
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Notifies {@link MainMenu}, registers the resource ids of
     * {@link #loadedIds} with {@link ResourceCache} and clears the list.
     */
    public static void queueResources() {
        MainMenu.handleMessage(-2000000005, 0, null);

        // Register the listed resource ids
        if (loadedIds != null) {
            for (int i = 0; i < loadedIds.length; ++i) {
                ResourceCache.registerPending(loadedIds[i]);
            }
        }
        ResourceCache.registerPending(0);
        ResourceCache.registerPending(0);
        loadedIds = null;
    }

    /**
     * Notifies {@link MainMenu} and loads the help and settings
     * strings if they are not loaded yet.
     */
    public static void loadStrings() {
        MainMenu.handleMessage(-2000000006, 0, null);
        // Load help text if not already loaded
        if (helpText == null) {
            helpText = ResourceCache.getString(0);
        }
        // Load settings text if not already loaded
        if (settingsText == null) {
            settingsText = ResourceCache.getString(0);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Input handling
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Handles a custom (non-MIDP key code) key press.
     * Maps the JAD-specified key codes to soft key commands,
     * accounting for swapped soft keys.
     *
     * @param keyCode the raw key code
     * @return true if the key was consumed
     */
    protected static boolean handleKey(int keyCode) {
        Command command = null;
        Command routingCommand = null;
        char[] label = null;

        if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
            command = GameCanvas.softKeysSwapped ? rightSoftCommand : leftSoftCommand;
        } else if (keyCode == rightKeyCode || keyCode == -rightKeyCode) {
            command = GameCanvas.softKeysSwapped ? leftSoftCommand : rightSoftCommand;
        } else if (keyCode == backKeyCode) {
            command = rightSoftCommand;
        } else if (keyCode == 0) {
            SoundPlayer.adjustVolume(true);
            return true;
        } else if (keyCode == 0) {
            SoundPlayer.adjustVolume(false);
            return true;
        } else {
            return false;
        }

        // Determine which character label was activated
        label = command.equals(leftSoftCommand) ? leftSoftChars : rightSoftChars;

        if (label != spaceChars) {
            handleCommand(command);
        }

        return true;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Rendering
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Paints the entire game frame.
     *
     * @param g the graphics canvas
     */
    public static void paint(Graphics g) {
        // A pause that lands while a frame is being painted still gets its PAUSED screen.
        if (!needsRepaint && !paused) {
            return;
        }

        try {
            Graphics canvasGfx = (backBuffer != null) ? backBuffer.getGraphics() : g;

            if (paused) {
                // Show PAUSED text
                ScreenPainter.fillBlack(canvasGfx, 0);
                canvasGfx.setColor(0xffffff);
                canvasGfx.drawString("PAUSED", screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            } else if (loading) {
                // Loading overlay
                String connLabel;
                switch (backgroundJob) {
                    case 1:
                        connLabel = "Connecting";
                        break;
                    case 2:
                        connLabel = ResourceCache.getString(570360342);
                        break;
                    default:
                        connLabel = "Processing";
                        break;
                }

                final int boxW = 100;
                final int boxH = 30;
                final int boxX = (screenWidth - boxW) / 2;
                final int boxY = (screenHeight - boxH) / 2;

                if (loadingDrawn == 0) {
                    canvasGfx.setColor(0x000000);
                    canvasGfx.fillRoundRect(boxX, boxY, boxW, boxH, 5, 5);
                    canvasGfx.setColor(0xf2b700);
                    canvasGfx.drawRoundRect(boxX, boxY, boxW, boxH, 5, 5);
                    canvasGfx.drawRoundRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2, 5, 5);
                    loadingDrawn++;
                }

                // Show a random colour
                canvasGfx.setColor(RandomUtils.nextRandomInt(0xffffff));
                canvasGfx.drawString(connLabel, boxX + (boxW - Font.getDefaultFont().stringWidth(connLabel)) / 2, boxY + (boxH - Font.getDefaultFont().getHeight()) / 2, 0);
            } else {
                // Normal game rendering

                // Repaint message box if pending
                if (repaintAll) {
                    MessageBox.paint(canvasGfx, true);
                    repaintAll = false;
                }

                // Repaint the active screen
                dispatchEvent(-2000000010, 0, canvasGfx);

                // Draw soft key hints (if soft keys are active)
                if (softKeyBarHeight > 0) {
                    ScreenPainter.resetClip(canvasGfx);
                    int yPos = font.height - softKeyBarHeight;

                    // Compute x margin (zero in state 2 when state is 0)
                    int xMargin = (screenMode == 2 && state == 0) ? 0 : MessageBox.borderWidth;

                    // Draw left arrow (or hidden)
                    char[] leftLabel = GameCanvas.softKeysSwapped ? rightSoftChars : leftSoftChars;
                    Sprite leftSprite = GameCanvas.softKeysSwapped ? sprite2 : sprite1;
                    char[] leftChars = (leftLabel != spaceChars) ? leftLabel : null;
                    Sprite leftSprite2 = (leftLabel != spaceChars) ? leftSprite : null;
                    if (leftChars != null) {
                        leftSprite2.draw(canvasGfx, xMargin, screenHeight + yPos - xMargin, Graphics.BOTTOM | Graphics.LEFT);
                    }

                    // Draw right arrow (or hidden)
                    char[] rightLabel = GameCanvas.softKeysSwapped ? leftSoftChars : rightSoftChars;
                    Sprite rightSprite = GameCanvas.softKeysSwapped ? sprite1 : sprite2;
                    char[] rightChars = (rightLabel != spaceChars) ? rightLabel : null;
                    Sprite rightSprite2 = (rightLabel != spaceChars) ? rightSprite : null;
                    if (rightChars != null) {
                        rightSprite2.draw(canvasGfx, screenWidth - xMargin, screenHeight + yPos - xMargin, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }

            // Draw back buffer to screen (if using one)
            if (backBuffer != null) {
                g.drawImage(backBuffer, 0, 0, 0);
            }

            needsRepaint = false;
        } catch (Exception e) {
            // Don't let rendering errors crash the game
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Pause / resume
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Suspends the game — stops the sound, notifies all components,
     * marks the resource cache busy and stops the game thread.
     */
    protected static void pauseGame() {
        if (!paused) {
            SoundPlayer.stop();
            dispatchEvent(-2000000001, 0, null);
            ResourceCache.setBusy(true);
            pendingActions = 0;
            gameThread = null;
            paused = true;
            canvas.repaint();
        }
    }

    /**
     * Requests a full repaint and, if paused, resumes the game —
     * notifies all components and starts a new game thread.
     */
    protected static void resumeGame() {
        MessageBox.visible = true;
        repaintAll = true;
        if (paused) {
            paused = false;
            ResourceCache.setBusy(false);
            dispatchEvent(-2000000002, 0, null);
            lastFrameTime = System.currentTimeMillis();
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Action/flag API
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Tests whether the given flag(s) are set.
     *
     * @param flag bitmask to test
     * @return true if all bits in {@code flag} are set
     */
    public static boolean isFlagSet(int flag) {
        return (pendingFlags & flag) == flag;
    }

    /**
     * Tests and clears the given flag.
     * Used when an event has been consumed.
     *
     * @param flag bitmask to test
     * @return true if the flag was set
     */
    public static boolean isKeyDown(int flag) {
        boolean were = isFlagSet(flag);
        pendingFlags &= ~flag;
        return were;
    }

    /**
     * Sets a flag.
     *
     * @param flag bitmask to enable
     */
    public static void setFlag(int flag) {
        if (screenMode != 2 || state != 0) {
            if (flag == 0x8000) {
                flag = 0x0010;
            } else if (flag == 0x10000) {
                flag = 0x0040;
            } else if (flag == 0x4000) {
                flag = 0x0020;
            }
        }
        pendingFlags |= flag;
    }

    /**
     * Clears all flags.
     */
    public static void clearFlags() {
        pendingFlags = 0;
    }

    /**
     * Sets an action.
     * Soft key actions (4194304 / 2097152) are ignored.
     *
     * @param action the action bitmask
     */
    public static void setAction(int action) {
        if (action != 4194304 && action != 2097152) {
            pendingActions |= action;
        }
    }

    /**
     * Clears all actions.
     */
    public static void clearActions() {
        pendingActions = 0;
    }

    /**
     * Maps a soft-key command to the corresponding flag code.
     *
     * @param cmd the command (identified by priority)
     */
    public static void handleCommand(Command cmd) {
        if (cmd != null) {
            int priority = cmd.getPriority();
            if (priority == leftPriority) {
                // Left soft key
                setFlag(4194304);
            } else if (priority == rightPriority) {
                // Right soft key
                setFlag(2097152);
            }
        }
    }

    /**
     * Selects the soft key labels from a key mask: bits 1 and 4 pick the
     * left label, bits 2, 8, 16 and 32 the right label.
     *
     * @param keyMask the soft key bitmask
     */
    public static void setSoftKeys(int keyMask) {
        // Left soft key
        switch (keyMask & 0x0005) {
            case 0x0001:
                leftSoftChars = emptyChars;
                break;
            case 0x0004:
                leftSoftChars = leftCharsAlt;
                break;
            default:
                leftSoftChars = spaceChars;
                break;
        }
        // Right soft key
        switch (keyMask & 0x003a) {
            case 0x0002:
                rightSoftChars = rightCharsA;
                break;
            case 0x0008:
                rightSoftChars = rightCharsB;
                break;
            case 0x0010:
                rightSoftChars = rightCharsC;
                break;
            case 0x0020:
                rightSoftChars = deleteChars;
                break;
            default:
                rightSoftChars = spaceChars;
                break;
        }
        // Height of the soft key label area is equal to the font height
        softKeyBarHeight = font.height;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Background thread
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Stores the job and starts a background thread running the MIDlet.
     *
     * @param job the job stored in {@link #backgroundJob}
     * @param params  unused
     * @return the started thread
     */
    public static Thread startThread(int job, Object[] params) {
        backgroundJob = job;

        Thread thread = new Thread(midlet);
        thread.start();
        return thread;
    }

    /**
     * Always returns true.
     *
     * @return always true
     */
    public static boolean isReady() {
        return true;
    }

    /**
     * No-op.
     */
    public static void noOp() {
    }

    /**
     * Requests an int-array resource from {@link ResourceCache}.
     */
    public static void flushResources() {
        ResourceCache.getIntArray(622592775);
    }

    /**
     * Stops the current sound and plays the given one.
     *
     * @param soundId the sound resource ID
     */
    public static void playSound(int soundId) {
        if (soundId > 0) {
            SoundPlayer.stop();
            SoundPlayer.play(soundId, 1);
        }
    }
}
