/*
 * Runs the in-game flow as a state machine keyed by Game.state. handleEvent receives numbered
 * events: the per-tick update, a pause request, one-time menu string setup, a release hook and
 * painting. Each tick first checks the generic back key, then works out a confirm trigger, then
 * acts on the current state. All transitions go through changeState, which prepares the MessageBox
 * or MenuScreen, records backState, sets the soft keys and writes Game.state last. The loading
 * state 8 waits until loadResources has set initialized. The tick, changeState,
 * describeSelectedSlot and paint share the static slot, cursor and state fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuController {
    // State to return to when the back key is pressed; 2000000000 means none.
    private static int backState = 2000000000;
    /**
     * Milliseconds of demo play gathered in state 0 while demoFlags bit 2 is set. It is reset to 0
     * when the demo limit is reached.
     */
    private static int idleTicks = 0;
    /**
     * Zero-based level. changeState(2) increments it only after a non-campaign pass. It reaches 50
     * only after level 49 is passed, and the results state then resets it to 0.
     */
    public static int currentLevel = 0;
    /**
     * Built once by the string-setup event and shown as the pause menu in state 3.
     */
    private static String[] menuLabels;
    private static String exitQuestion;
    private static String menuTitle;
    private static String resumeLabel;
    private static String restartLabel;
    private static String helpLabel;
    private static String optionsLabel;
    private static String exitLabel;
    /**
     * Set as the last step of loadResources. It makes the string-setup event a no-op and lets
     * loading state 8 move on to level start.
     */
    private static boolean initialized;
    /**
     * Used as the title of the level-start dialog, so it may be null. It is cleared when the
     * player dismisses that dialog.
     */
    public static String pendingMessage;
    private static String levelHintFormat;
    private static String scoreFormat;
    private static String endlessIntro;
    private static String endlessOverTitle;
    private static String endlessStartLabel;
    private static String endlessOverLabel;
    private static String nextLabel;
    private static String retryLabel;
    private static String passedTitle;
    private static String failedTitle;
    private static String finalTitle;
    private static String progressFormat;
    private static String bonusNote;
    private static Sprite firstItemIcon;
    private static Sprite secondItemIcon;
    private static Sprite extraIcon;
    /**
     * Position of panelF saved on entering state 7, because paint moves panelF into a slot. It is
     * restored when a drop is applied.
     */
    private static int savedCursorX;
    private static int savedCursorY;
    /**
     * Width of one of three columns inside the border; slotPadding is a tenth of it. With
     * screenWidth 240 and borderWidth 12: (240 - 24) / 3 = 72, and padding 7.
     */
    private static int slotSize;
    private static int slotPadding;
    /**
     * Horizontal centres of the three drop slots, filled by loadResources.
     */
    private static int[] slotX;
    /**
     * Number of dropPlan entries that are not type 6. selectedSlot wraps within 0 to slotCount -
     * 1, so slotCount must be positive.
     */
    private static int slotCount;
    private static int selectedSlot;
    /**
     * Characters drawn as the heading of the drop-selection screen.
     */
    public static char[] symbols;
    private static String extraDescription;
    private static String[] cursorDescriptions;
    private static String[] firstItemDescriptions;
    private static String[] secondItemDescriptions;
    private static String[] pieceDescriptions;
    private static String[] markerDescriptions;
    /**
     * Milliseconds gathered toward the next 500 ms step of GameCanvas.cooldown.
     */
    private static int cooldownTimer;
    // State entered once a confirmation popup is accepted.
    private static int confirmState;

    /**
     * Loads battle assets, endless-mode strings, slot icons and the per-level item description
     * tables, then sets initialized. The flag comes last so that state 8 leaves the loading screen
     * only once everything here has been assigned.
     */
    public static void loadResources() {
        BattleScreen.loadAssets();
        BattleScreen.init();
        endlessIntro = ResourceCache.getString(1644102123);
        endlessOverTitle = ResourceCache.getString(1644102124);
        endlessStartLabel = ResourceCache.getString(1644102125);
        endlessOverLabel = ResourceCache.getString(1644102126);
        symbols = ResourceCache.getString(1644102130).toCharArray();
        firstItemIcon = Images.loadSprite(1645478260);
        extraIcon = Images.loadSprite(1645478262);
        secondItemIcon = Images.loadSprite(1645478261);
        slotX = new int[3];
        // Same numbers as above: slotWidth is 72, so the centres are 12 + 36 + slot * 72, giving
        // 48, 120 and 192.
        int slotWidth = (Game.screenWidth - (MessageBox.borderWidth << 1)) / 3;
        for (int slot = 0; slot < 3; ++slot) {
            slotX[slot] = MessageBox.borderWidth + (slotWidth >> 1) + slot * slotWidth;
        }
        extraDescription = ResourceCache.getString(1644102147);
        // Each table is loaded with the count LabelTable gives for that item, and
        // describeSelectedSlot indexes it by the item's level.
        cursorDescriptions = LabelTable.loadStrings(1644102131, LabelTable.bonusMaxIndex);
        firstItemDescriptions = LabelTable.loadStrings(1644102141, LabelTable.intervalMaxIndex);
        secondItemDescriptions = LabelTable.loadStrings(1644102138, LabelTable.multiplierMaxIndex);
        pieceDescriptions = LabelTable.loadStrings(1644102144, LabelTable.lastCostIndex);
        markerDescriptions = LabelTable.loadStrings(1644102134, LabelTable.spawnMaxIndex);
        ResourceCache.registerPending(622592798);
        ResourceCache.processPending();
        initialized = true;
    }

    /**
     * Dispatches by event id and always returns false. -2000000009 is the tick, with param as
     * elapsed milliseconds. -2000000010 paints, with data as the Graphics. -2000000001 opens the
     * pause menu, but only during play. -2000000007 enters state 2000000001, which the next tick
     * turns into loading.
     */
    public static boolean handleEvent(int eventId, int param, Object data) {
        switch (eventId) {
            case -2000000009: {
                int elapsed = param;
                // The confirm trigger stays false in play and whenever backState is 3 (help,
                // options and confirmation screens).
                boolean trigger = false;
                // Every tick asks for a full repaint. Only a play tick that ends without changing
                // state clears the flag.
                Game.repaintAll = true;
                // Back-key handling is skipped while the popup result is 3 or 4, so a popup in
                // those states consumes the key instead of leaving the screen. The save runs
                // before changeState because state 5 is the options screen and changeState overwrites
                // Game.state.
                if (backState != 2000000000 && MenuScreen.state != 3 && MenuScreen.state != 4 && Game.isKeyDown(2097152)) {
                    if (Game.state == 5) {
                        Game.saveSettings();
                    }
                    changeState(backState);
                }
                // If the back key already fired, Game.state and backState are the new ones here.
                // For example, backing out of the pause menu (backState 0) runs a play update in
                // the same tick.
                if (backState != 3 && Game.state != 0) {
                    trigger = Game.isKeyDown(4194304) || Game.isKeyDown(16);
                }
                switch (Game.state) {
                    case 0: {
                        // Timed demo limit. The generic back check above never fires in play,
                        // because changeState(0) sets backState to 2000000000.
                        if (Game.demoMode && (Game.demoFlags & 2) != 0) {
                            idleTicks += elapsed;
                            // Game.demoDuration is in seconds and elapsed is in milliseconds. With
                            // demoDuration = 30, play leaves for the trial-over screen after 30000 ms
                            // of accumulated play.
                            if (idleTicks >= Game.demoDuration * 1000) {
                                idleTicks = 0;
                                // Action 22 is chosen only when the start mode equals
                                // upsellExitMode and upsellUrl is set; otherwise action 21.
                                if (Game.startMode == Game.upsellExitMode && Game.upsellUrl != null) {
                                    MainMenu.pendingAction = 22;
                                } else {
                                    MainMenu.pendingAction = 21;
                                }
                                GameCanvas.pendingAction = 1;
                                // -2000000000 has no case in changeState, so the call only clears
                                // the message box, sets soft keys and stores the value in
                                // Game.state. The tick switch has no case for it.
                                changeState(-2000000000);
                                break;
                            }
                        }
                        if (Game.isKeyDown(2097152)) {
                            changeState(3);
                            break;
                        }
                        // The add runs only while cooldown is positive, because && short-circuits.
                        // Two 300 ms ticks make 600, which is over 500: the timer drops to 100 and
                        // cooldown falls by one.
                        if (GameCanvas.cooldown > 0 && (cooldownTimer += elapsed) > 500) {
                            cooldownTimer -= 500;
                            --GameCanvas.cooldown;
                        }
                        BattleScreen.update(elapsed);
                        // Battle mode 3 opens the results dialog (state 2), and mode 4 opens drop
                        // selection (state 7).
                        if (BattleScreen.mode == 3) {
                            changeState(2);
                            break;
                        }
                        if (BattleScreen.mode == 4) {
                            changeState(7);
                            break;
                        }
                        Game.repaintAll = false;
                        break;
                    }
                    case 1: {
                        if (!trigger) break;
                        pendingMessage = null;
                        changeState(0);
                        break;
                    }
                    // Dismissing results is checked in order: demo level limit, game finished at
                    // 50, every tenth level, otherwise back to level start. After a failure
                    // currentLevel was not incremented, so state 1 retries the same level.
                    case 2: {
                        if (!trigger) break;
                        if (Game.demoMode && (Game.demoFlags & 1) != 0 && currentLevel >= Game.demoLevels) {
                            if (Game.startMode == Game.upsellExitMode) {
                                MainMenu.pendingAction = 22;
                            } else {
                                MainMenu.pendingAction = 21;
                            }
                            GameCanvas.pendingAction = 1;
                            changeState(-2000000000);
                            break;
                        }
                        if (currentLevel == 50) {
                            currentLevel = 0;
                            changeState(-2000000000);
                            break;
                        }
                        // Every tenth level (currentLevel is already incremented, so 10, 20, ...)
                        // moves the level selection on a row after a pass. This happens only in normal mode.
                        if (!BattleScreen.campaign && BattleScreen.gold >= BattleScreen.target && currentLevel % 10 == 0) {
                            MainMenu.advanceRow();
                            changeState(-2000000000);
                            break;
                        }
                        changeState(1);
                        break;
                    }
                    case 3: {
                        if (!trigger) break;
                        String selected = MessageBox.getSelectedText();
                        int nextMode = 0;
                        // Labels are compared by text, so the menu strings must all differ.
                        // selected is assumed non-null. An unmatched label (the resume
                        // entry) leaves nextMode at 0 and play resumes.
                        if (selected.equals(restartLabel)) {
                            nextMode = 6;
                            // After the player confirms, state 1 restarts currentLevel.
                            confirmState = 1;
                        } else if (selected.equals(helpLabel)) {
                            nextMode = 4;
                        } else if (selected.equals(optionsLabel)) {
                            nextMode = 5;
                        } else if (selected.equals(exitLabel)) {
                            if (Game.demoMode) {
                                if (Game.startMode == Game.upsellExitMode) {
                                    MainMenu.pendingAction = 22;
                                } else {
                                    MainMenu.pendingAction = 21;
                                }
                                GameCanvas.pendingAction = 1;
                                changeState(-2000000000);
                                break;
                            }
                            nextMode = 6;
                            // Confirming exit leads to -2000000000; in demo mode exit skips the
                            // confirmation entirely.
                            confirmState = -2000000000;
                        }
                        changeState(nextMode);
                        Game.clearFlags();
                        break;
                    }
                    // MenuScreen.state -2 returns to backState, which is the pause menu, and -1
                    // moves to confirmState. Any other value keeps waiting.
                    case 6: {
                        switch (MenuScreen.state) {
                            case -2:
                                changeState(backState);
                                break;
                            case -1:
                                changeState(confirmState);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 7: {
                        // Applies the chosen drop, then puts timerPanel back at slot position 14
                        // and panelF at its saved position, since paint moved both into slots.
                        if (trigger) {
                            BattleScreen.applyDrop(selectedSlot);
                            BattleScreen.timerPanel.offsetX = BattleScreen.slotPositions[14][0];
                            BattleScreen.timerPanel.offsetY = BattleScreen.slotPositions[14][1];
                            BattleScreen.panelF.offsetX = savedCursorX;
                            BattleScreen.panelF.offsetY = savedCursorY;
                            changeState(0);
                            break;
                        }
                        if (Game.isKeyDown(64)) {
                            // Wraps left: with slotCount 3 and slot 0, (0 - 1 + 3) % 3 = 2.
                            selectedSlot = (selectedSlot - 1 + slotCount) % slotCount;
                            describeSelectedSlot();
                            break;
                        }
                        if (!Game.isKeyDown(32)) break;
                        selectedSlot = (selectedSlot + 1) % slotCount;
                        describeSelectedSlot();
                        break;
                    }
                    case 8: {
                        // Each tick keeps the loading cursor on state 100 until loadResources
                        // finishes, then opens the level-start dialog.
                        if (!initialized) {
                            HelpScreen.cursor.applyState(100);
                            break;
                        }
                        changeState(1);
                        break;
                    }
                    // One-tick state. changeState skips the soft-key update for it, and the next
                    // tick moves to loading.
                    case 2000000001: {
                        changeState(8);
                        break;
                    }
                }
                break;
            }
            // A pause request outside play is ignored.
            case -2000000001: {
                if (Game.state != 0) break;
                changeState(3);
                break;
            }
            case -2000000006: {
                // Menu strings are built only once. The Restart entry is left out in trial mode
                // and Options is left out when settings are disabled, so the menu holds 3 to 5 items.
                if (initialized) break;
                // LabelTable tables are set up here, before loadResources reads their max indices
                // for the description arrays.
                LabelTable.initTables();
                exitQuestion = ResourceCache.getString(570360352);
                menuTitle = ResourceCache.getString(570360353);
                resumeLabel = ResourceCache.getString(570360350);
                restartLabel = ResourceCache.getString(570360349);
                helpLabel = ResourceCache.getString(570360273);
                optionsLabel = ResourceCache.getString(570360274);
                exitLabel = !Game.demoMode ? ResourceCache.getString(570360351) : ResourceCache.getString(570360380);
                Vector<String> items = new Vector<String>(5);
                items.addElement(resumeLabel);
                if (!Game.demoMode) {
                    items.addElement(restartLabel);
                }
                if (!Game.noSettings) {
                    items.addElement(optionsLabel);
                }
                items.addElement(helpLabel);
                items.addElement(exitLabel);
                menuLabels = TextFormatter.toArray(items);
                levelHintFormat = ResourceCache.getString(570360354);
                scoreFormat = ResourceCache.getString(570360355);
                nextLabel = ResourceCache.getString(570360357);
                retryLabel = ResourceCache.getString(570360358);
                passedTitle = ResourceCache.getString(570360359);
                failedTitle = ResourceCache.getString(570360360);
                finalTitle = ResourceCache.getString(570360361);
                progressFormat = ResourceCache.getString(570360356);
                bonusNote = MainMenu.hintText;
                // Same column width as the slotX computation in loadResources.
                slotSize = (Game.screenWidth - (MessageBox.borderWidth << 1)) / 3;
                slotPadding = slotSize / 10;
                Game.startThread(3, null);
                break;
            }
            case -2000000007: {
                changeState(2000000001);
                break;
            }
            case -2000000005: {
                ResourceCache.release(622592756);
                break;
            }
            default: {
                break;
            }
            // Last case, so it needs no break. The data argument must be the Graphics to draw on.
            case -2000000010: {
                paint((Graphics)data);
            }
        }
        return false;
    }

    /**
     * Only writer of Game.state, which it sets after the per-state setup. Setup code that reads
     * Game.state therefore still sees the old state. Every state other than play clears the
     * message box first. Bit 2 is added to the soft keys whenever a back target exists.
     */
    private static void changeState(int newState) {
        int softKeys = 0;
        if (newState != 0) {
            MessageBox.updateBorder();
            MessageBox.clear();
        }
        switch (newState) {
            case 0: {
                // backState 2000000000 turns off generic back handling. The play state handles the
                // back key itself by opening the pause menu.
                backState = 2000000000;
                MessageBox.active = false;
                MessageBox.borderWidth = 0;
                BattleScreen.drawMessage();
                softKeys = 8;
                break;
            }
            case 1: {
                backState = 2000000000;
                // The start dialog shows BattleScreen.target and maxValue, so startLevel runs
                // before it.
                BattleScreen.startLevel(currentLevel);
                showLevelDialog(true);
                MessageBox.updateBorder();
                softKeys = 1;
                break;
            }
            case 2: {
                // The dialog is built before the increment below, so it shows the level just
                // played, and level 49 gets the final title.
                showLevelDialog(false);
                // A pass means non-campaign play with gold at or above target. Only a pass is
                // recorded, advances currentLevel and saves.
                if (!BattleScreen.campaign && BattleScreen.gold >= BattleScreen.target) {
                    if (currentLevel == 49) {
                        Game.playSound(184550149);
                    } else {
                        Game.playSound(184550150);
                    }
                    Menu.record(0, currentLevel, BattleScreen.gold);
                    // The main menu is rebuilt when the recorded result gives a positive rank.
                    if (Menu.rank > 0) {
                        MainMenu.buildMenu();
                    }
                    ++currentLevel;
                    Game.saveSettings();
                }
                softKeys = 1;
                break;
            }
            case 3: {
                // Back from the pause menu returns to play.
                backState = 0;
                MessageBox.showLines(menuLabels, Game.font, menuTitle, null);
                MessageBox.layout(Game.screenWidth / 2, Game.screenHeight / 2, 0, 0, 432);
                MessageBox.underlined = true;
                softKeys = 1;
                break;
            }
            case 4: {
                // Help, options and confirmation all return to the pause menu on back. That
                // backState of 3 also keeps the confirm trigger off on these screens.
                backState = 3;
                MenuScreen.setScreen(0, helpLabel, null);
                softKeys = 1;
                break;
            }
            case 5: {
                backState = 3;
                MenuScreen.setScreen(1, optionsLabel, null);
                softKeys = 4;
                break;
            }
            case 6: {
                backState = 3;
                if (confirmState == 1) {
                    MenuScreen.setScreen(2, restartLabel + "?", null);
                } else {
                    MenuScreen.setScreen(2, exitQuestion, null);
                }
                softKeys = 1;
                break;
            }
            case 7: {
                backState = 2000000000;
                // Drops are rolled before dropPlan is counted into slots.
                BattleScreen.rollDrops();
                softKeys = 0;
                selectedSlot = 0;
                // Item types equal to 6 are skipped when counting slots. softKeys is borrowed as
                // the counter here and reset to 1 afterwards. Slots are assumed to be the leading
                // entries of BattleScreen.dropPlan, since slot indices run from 0 to slotCount - 1.
                for (int i = 0; i < BattleScreen.dropPlan.length; ++i) {
                    if (BattleScreen.dropPlan[i] == 6) continue;
                    ++softKeys;
                }
                slotCount = softKeys;
                describeSelectedSlot();
                // Saved here because paint moves panelF into a slot.
                savedCursorX = BattleScreen.panelF.offsetX;
                savedCursorY = BattleScreen.panelF.offsetY;
                softKeys = 1;
                break;
            }
            case 8: {
                // Loading screen: the message box is hidden and the help cursor is centred with
                // its actions cleared.
                backState = 2000000000;
                MessageBox.active = false;
                HelpScreen.cursor.setAnimation(3, 0, true, 0, 16);
                HelpScreen.cursor.offsetX = Game.screenWidth >> 1;
                HelpScreen.cursor.offsetY = Game.screenHeight >> 1;
                HelpScreen.direction = 2;
                HelpScreen.actions[0] = HelpScreen.ACTION_NONE;
                HelpScreen.actions[1] = HelpScreen.ACTION_NONE;
                HelpScreen.reset();
                break;
            }
        }
        if (backState != 2000000000) {
            softKeys |= 2;
        }
        // State 2000000001 leaves the soft keys as they were.
        if (newState != 2000000001) {
            Game.setSoftKeys(softKeys);
        }
        Game.state = newState;
        Game.noOp();
    }

    /**
     * In campaign mode the endless strings are used: an intro at start and a gold total at the
     * end. Otherwise the caption shows the level within its group of ten, so currentLevel 23 shows
     * 4.
     */
    private static void showLevelDialog(boolean start) {
        if (BattleScreen.campaign) {
            String body;
            if (start) {
                MessageBox.showMessage(endlessIntro, Game.font, endlessStartLabel, null);
                MessageBox.layout(Game.screenWidth >> 1, Game.screenHeight >> 1, 0, 0, 432);
            } else {
                body = TextFormatter.formatText(progressFormat, new String[]{String.valueOf(BattleScreen.gold)});
                MessageBox.showPaddedMessage(endlessOverTitle, body, Game.font, endlessOverLabel, null);
            }
            return;
        }
        String levelCaption = TextFormatter.formatText(levelHintFormat, new String[]{String.valueOf(currentLevel % 10 + 1)});
        String softKey2 = null;
        String title;
        String body;
        if (start) {
            // On start, the title is pendingMessage and the body shows target and maxValue. At the
            // end, the soft key and title depend on whether gold reached target.
            title = pendingMessage;
            body = TextFormatter.formatText(scoreFormat, new String[]{String.valueOf(BattleScreen.target), String.valueOf(BattleScreen.maxValue)});
        } else {
            if (BattleScreen.gold >= BattleScreen.target) {
                softKey2 = nextLabel;
                title = currentLevel == 49 ? finalTitle : passedTitle;
            } else {
                softKey2 = retryLabel;
                title = failedTitle;
            }
            body = TextFormatter.formatText(progressFormat, new String[]{String.valueOf(BattleScreen.gold)});
            // Reaching maxValue adds the bonus note on a new line below the gold total.
            if (BattleScreen.gold >= BattleScreen.maxValue) {
                body = body + "\n" + bonusNote;
            }
        }
        MessageBox.showPaddedMessage(title, body, Game.font, levelCaption, softKey2);
    }

    /**
     * Shows the description for the selected slot and lays the box out below the heading and icon
     * row: top is border plus font height plus slotSize. Types 0 to 4 index their table by that
     * item's level; type 5 uses one fixed text.
     */
    private static void describeSelectedSlot() {
        String text = null;
        // The index of each description array is the item's current level. It must stay below the
        // count LabelTable was loaded with. Any other type leaves text null.
        switch (BattleScreen.dropPlan[selectedSlot]) {
            case 0: {
                text = firstItemDescriptions[BattleScreen.cookLevel];
                break;
            }
            case 1: {
                text = secondItemDescriptions[BattleScreen.shoeLevel];
                break;
            }
            case 2: {
                text = pieceDescriptions[BattleScreen.chairLevel];
                break;
            }
            case 3: {
                text = markerDescriptions[BattleScreen.coffeeLevel];
                break;
            }
            case 4: {
                text = cursorDescriptions[BattleScreen.dessertLevel];
                break;
            }
            case 5: {
                text = extraDescription;
                break;
            }
        }
        MessageBox.showMessage(text, Game.font, null, null);
        int top = MessageBox.borderWidth + Game.font.height + slotSize;
        MessageBox.layout(MessageBox.borderWidth, top, Game.screenWidth - (MessageBox.borderWidth << 1), Game.screenHeight, 389);
    }

    /**
     * Play delegates to BattleScreen, loading draws the cursor and loading text, and drop
     * selection draws the heading, highlight and icons. Other states draw nothing here.
     */
    private static void paint(Graphics g) {
        if (Game.state == 0) {
            BattleScreen.update(g);
            return;
        }
        if (Game.state == 8) {
            HelpScreen.cursor.paint(g);
            Game.font.drawString(g, MessageText.loadingText, Game.screenWidth >> 1, Game.screenHeight - Game.screenHeight / 3, 17);
            return;
        }
        if (Game.state == 7) {
            int top = MessageBox.borderWidth;
            // Anchor 17 is Graphics.TOP | HCENTER; the icons below use 33, BOTTOM | HCENTER.
            Game.font.drawText(g, symbols, Game.screenWidth >> 1, top, 17);
            // Icons stand on a common baseline. With border 12, font height 16, slotSize 72 and
            // padding 7: 12 + (16 + 72 - 14) = 86.
            int iconY = top + (Game.font.height + slotSize - (slotPadding << 1));
            for (int slot = 0; slot < slotCount; ++slot) {
                if (slot == selectedSlot) {
                    g.setColor(15906560);
                    // Square of side slotSize - 2 * padding, centred on the slot. With the numbers
                    // above the side is 58, the left edge is slotX - 29 and the top is 86 + 21 -
                    // 72 + 3 = 38.
                    g.drawRect(slotX[slot] - (slotSize - (slotPadding << 1) >> 1), iconY + slotPadding * 3 - slotSize + 3, slotSize - (slotPadding << 1), slotSize - (slotPadding << 1));
                }
                switch (BattleScreen.dropPlan[slot]) {
                    case 0: {
                        firstItemIcon.draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                    case 1: {
                        secondItemIcon.draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                    case 2: {
                        // The chair slot draws the digit sprite for the current chair level.
                        BattleScreen.digitSprites[BattleScreen.chairLevel].draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                    case 3: {
                        // timerPanel and panelF are moved into the slot to paint. The tick
                        // restores both when a drop is applied.
                        BattleScreen.timerPanel.offsetX = slotX[slot];
                        BattleScreen.timerPanel.offsetY = iconY;
                        BattleScreen.timerPanel.paint(g);
                        break;
                    }
                    case 4: {
                        BattleScreen.panelF.offsetX = slotX[slot];
                        BattleScreen.panelF.offsetY = iconY;
                        BattleScreen.panelF.paint(g);
                        break;
                    }
                    case 5: {
                        extraIcon.draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                }
            }
        }
    }
}
