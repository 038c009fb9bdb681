import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuController {
    // State to return to when the back key is pressed; 2000000000 means none.
    private static int backState = 2000000000;
    private static int idleTicks = 0;
    public static int currentLevel = 0;
    private static String[] menuLabels;
    private static String exitQuestion;
    private static String menuTitle;
    private static String newGameLabel;
    private static String continueLabel;
    private static String optionsLabel;
    private static String helpLabel;
    private static String exitLabel;
    private static boolean initialized;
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
    private static Icon firstItemIcon;
    private static Icon secondItemIcon;
    private static Icon extraIcon;
    private static int savedCursorX;
    private static int savedCursorY;
    private static int slotSize;
    private static int slotPadding;
    private static int[] slotX;
    private static int slotCount;
    private static int selectedSlot;
    public static char[] symbols;
    private static String extraDescription;
    private static String[] cursorDescriptions;
    private static String[] firstItemDescriptions;
    private static String[] secondItemDescriptions;
    private static String[] pieceDescriptions;
    private static String[] markerDescriptions;
    private static int cooldownTimer;
    // State entered once a confirmation popup is accepted.
    private static int confirmState;

    public static void loadResources() {
        Board.init();
        Board.prepare();
        endlessIntro = Resources.getString(1644102123);
        endlessOverTitle = Resources.getString(1644102124);
        endlessStartLabel = Resources.getString(1644102125);
        endlessOverLabel = Resources.getString(1644102126);
        symbols = Resources.getString(1644102130).toCharArray();
        firstItemIcon = ImageLoader.load(1645478260);
        extraIcon = ImageLoader.load(1645478262);
        secondItemIcon = ImageLoader.load(1645478261);
        slotX = new int[3];
        int slotWidth = (GameCanvas.screenWidth - (TextBox.margin << 1)) / 3;
        for (int slot = 0; slot < 3; ++slot) {
            slotX[slot] = TextBox.margin + (slotWidth >> 1) + slot * slotWidth;
        }
        extraDescription = Resources.getString(1644102147);
        cursorDescriptions = StringTable.getStrings(1644102131, StringTable.cursorLevelCount);
        firstItemDescriptions = StringTable.getStrings(1644102141, StringTable.firstItemLevelCount);
        secondItemDescriptions = StringTable.getStrings(1644102138, StringTable.secondItemLevelCount);
        pieceDescriptions = StringTable.getStrings(1644102144, StringTable.pieceStyleCount);
        markerDescriptions = StringTable.getStrings(1644102134, StringTable.markerLevelCount);
        Resources.load(622592798);
        Resources.finish();
        initialized = true;
    }

    public static boolean handleEvent(int idleElapsed, int event, Object graphics) {
        switch (idleElapsed) {
            case -2000000009: {
                int elapsed = event;
                boolean trigger = false;
                GameCanvas.fullRepaint = true;
                // Back-key handling is skipped while the popup result is 3 or 4, so a popup in
                // those states consumes the key instead of leaving the screen. The save runs
                // before changeState because state 5 is the help screen and changeState overwrites
                // GameCanvas.state.
                if (backState != 2000000000 && Popup.result != 3 && Popup.result != 4 && GameCanvas.isKeyPressed(2097152)) {
                    if (GameCanvas.state == 5) {
                        GameCanvas.saveData();
                    }
                    changeState(backState);
                }
                // When the back target is 3, the screen is a popup over the menu and the confirm
                // keys belong to the popup. During play (state 0) the confirm keys drive the
                // board, so trigger stays false there.
                if (backState != 3 && GameCanvas.state != 0) {
                    trigger = GameCanvas.isKeyPressed(4194304) || GameCanvas.isKeyPressed(16);
                }
                switch (GameCanvas.state) {
                    case 0: {
                        if (GameCanvas.trialMode && (GameCanvas.trialFlags & 2) != 0) {
                            idleTicks += elapsed;
                            // trialSeconds is in seconds and elapsed is in milliseconds. With
                            // trialSeconds = 30, the promo fires after 30000 ms of accumulated
                            // play, and then the count starts again from zero.
                            if (idleTicks >= GameCanvas.trialSeconds * 1000) {
                                idleTicks = 0;
                                if (GameCanvas.purchaseType == GameCanvas.linkPurchaseType && GameCanvas.purchaseUrl != null) {
                                    Promo.show(22);
                                } else {
                                    Promo.show(21);
                                }
                                GameCanvas.pendingAction = 1;
                            }
                        }
                        if (GameCanvas.isKeyPressed(2097152)) {
                            changeState(3);
                            break;
                        }
                        // Cooldown drops by one for every 500 ms of elapsed time. The timer keeps
                        // the remainder, so 700 ms leaves 200 ms toward the next step instead of
                        // losing it.
                        if (GameCanvas.cooldown > 0 && (cooldownTimer += elapsed) > 500) {
                            cooldownTimer -= 500;
                            --GameCanvas.cooldown;
                        }
                        Board.update(elapsed);
                        if (Board.result == 3) {
                            changeState(2);
                            break;
                        }
                        if (Board.result == 4) {
                            changeState(7);
                            break;
                        }
                        // A full repaint is left on for every branch that changed state. It is
                        // turned off only when play simply continues.
                        GameCanvas.fullRepaint = false;
                        break;
                    }
                    case 1: {
                        if (!trigger) break;
                        pendingMessage = null;
                        changeState(0);
                        break;
                    }
                    case 2: {
                        if (!trigger) break;
                        if (GameCanvas.trialMode && (GameCanvas.trialFlags & 1) != 0 && currentLevel >= GameCanvas.trialLevelLimit) {
                            if (GameCanvas.purchaseType == GameCanvas.linkPurchaseType) {
                                Promo.show(22);
                            } else {
                                Promo.show(21);
                            }
                            GameCanvas.pendingAction = 1;
                            break;
                        }
                        // Level 50 is past the last level, since level 49 shows the final title.
                        // The counter wraps to 0 before leaving through state -2000000000.
                        if (currentLevel == 50) {
                            currentLevel = 0;
                            changeState(-2000000000);
                            break;
                        }
                        // Every tenth level (currentLevel is already incremented, so 10, 20, ...)
                        // shows any pending promo after a pass. This happens only in normal mode.
                        if (!Board.endlessMode && Board.score >= Board.targetScore && currentLevel % 10 == 0) {
                            Promo.showPending();
                            changeState(-2000000000);
                            break;
                        }
                        changeState(1);
                        break;
                    }
                    case 3: {
                        if (!trigger) break;
                        String selected = TextBox.selectedItem();
                        int nextMode = 0;
                        // Labels are compared by text, so the menu strings must all differ.
                        // selectedItem is assumed non-null. An unmatched label (the new-game
                        // entry) leaves nextMode at 0 and starts play.
                        if (selected.equals(continueLabel)) {
                            nextMode = 6;
                            // confirmState must be set before changeState(6), because state 6
                            // picks its question text from it.
                            confirmState = 1;
                        } else if (selected.equals(optionsLabel)) {
                            nextMode = 4;
                        } else if (selected.equals(helpLabel)) {
                            nextMode = 5;
                        } else if (selected.equals(exitLabel)) {
                            if (GameCanvas.trialMode) {
                                if (GameCanvas.purchaseType == GameCanvas.linkPurchaseType) {
                                    Promo.show(22);
                                } else {
                                    Promo.show(21);
                                }
                                GameCanvas.pendingAction = 1;
                                break;
                            }
                            nextMode = 6;
                            confirmState = -2000000000;
                        }
                        changeState(nextMode);
                        // Keys are cleared so the same press is not handled again by the screen
                        // that was just entered.
                        GameCanvas.clearKeys();
                        break;
                    }
                    case 6: {
                        switch (Popup.result) {
                            // A popup result of -2 goes back and -1 accepts. Any other value keeps
                            // the popup open and is polled again on the next tick.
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
                        if (trigger) {
                            // The marker is put back on board position 14. The cursor returns to
                            // where it was before entering state 7, because paint moves both
                            // sprites onto the slot icons.
                            Board.selectItem(selectedSlot);
                            Board.marker.x = Board.positions[14][0];
                            Board.marker.y = Board.positions[14][1];
                            Board.cursor.x = savedCursorX;
                            Board.cursor.y = savedCursorY;
                            changeState(0);
                            break;
                        }
                        if (GameCanvas.isKeyPressed(64)) {
                            // Adding slotCount before the modulo keeps the index non-negative when
                            // moving left from slot 0. With 3 slots, (0 - 1 + 3) % 3 = 2.
                            selectedSlot = (selectedSlot - 1 + slotCount) % slotCount;
                            describeSelectedSlot();
                            break;
                        }
                        if (!GameCanvas.isKeyPressed(32)) break;
                        selectedSlot = (selectedSlot + 1) % slotCount;
                        describeSelectedSlot();
                        break;
                    }
                    case 8: {
                        // Until loadResources has set initialized, this state only animates the
                        // logo, 100 ms per tick.
                        if (!initialized) {
                            Intro.logo.update(100);
                            break;
                        }
                        changeState(1);
                        break;
                    }
                    case 2000000001: {
                        changeState(8);
                        break;
                    }
                }
                break;
            }
            case -2000000001: {
                if (GameCanvas.state != 0) break;
                changeState(3);
                break;
            }
            case -2000000006: {
                // Menu strings are built only once. The Continue entry is left out in trial mode
                // and Help is left out when help is disabled, so the menu holds 3 to 5 items.
                if (initialized) break;
                StringTable.reset();
                exitQuestion = Resources.getString(570360352);
                menuTitle = Resources.getString(570360353);
                newGameLabel = Resources.getString(570360350);
                continueLabel = Resources.getString(570360349);
                optionsLabel = Resources.getString(570360273);
                helpLabel = Resources.getString(570360274);
                // In trial mode the exit entry uses a different string. Selecting it shows the
                // purchase promo instead of the exit confirmation.
                exitLabel = !GameCanvas.trialMode ? Resources.getString(570360351) : Resources.getString(570360380);
                Vector<String> items = new Vector<String>(5);
                items.addElement(newGameLabel);
                if (!GameCanvas.trialMode) {
                    items.addElement(continueLabel);
                }
                if (!GameCanvas.helpDisabled) {
                    items.addElement(helpLabel);
                }
                items.addElement(optionsLabel);
                items.addElement(exitLabel);
                menuLabels = TextFormatter.toArray(items);
                levelHintFormat = Resources.getString(570360354);
                scoreFormat = Resources.getString(570360355);
                nextLabel = Resources.getString(570360357);
                retryLabel = Resources.getString(570360358);
                passedTitle = Resources.getString(570360359);
                failedTitle = Resources.getString(570360360);
                finalTitle = Resources.getString(570360361);
                progressFormat = Resources.getString(570360356);
                bonusNote = Promo.bonusText;
                // Slot width is the screen width minus both margins, split three ways, with a
                // tenth of it as padding. For example, width 240 and margin 12 give 72 and 7.
                slotSize = (GameCanvas.screenWidth - (TextBox.margin << 1)) / 3;
                slotPadding = slotSize / 10;
                GameCanvas.sendEvent(3, null);
                break;
            }
            case -2000000007: {
                changeState(2000000001);
                break;
            }
            case -2000000005: {
                Resources.release(622592756);
                break;
            }
            default: {
                break;
            }
            case -2000000010: {
                paint((Graphics)graphics);
            }
        }
        return false;
    }

    private static void changeState(int newState) {
        int softKeys = 0;
        // The text box is kept only when returning to play, where state 0 hides it itself.
        if (newState != 0) {
            TextBox.clear();
        }
        switch (newState) {
            case 0: {
                backState = 2000000000;
                TextBox.active = false;
                TextBox.margin = 0;
                Board.resume();
                softKeys = 8;
                break;
            }
            case 1: {
                backState = 2000000000;
                Board.startLevel(currentLevel);
                showLevelDialog(true);
                Overlay.reset();
                softKeys = 1;
                break;
            }
            case 2: {
                showLevelDialog(false);
                if (!Board.endlessMode && Board.score >= Board.targetScore) {
                    // Passing level 49 posts a different message from other passes. The level is
                    // advanced and saved only on a pass in normal mode, so a failed or endless run
                    // replays the same level.
                    if (currentLevel == 49) {
                        GameCanvas.postMessage(184550149);
                    } else {
                        GameCanvas.postMessage(184550150);
                    }
                    HighScores.record(0, currentLevel, Board.score);
                    if (HighScores.rank > 0) {
                        Promo.refresh();
                    }
                    ++currentLevel;
                    GameCanvas.saveData();
                }
                softKeys = 1;
                break;
            }
            case 3: {
                // Back from the menu returns to play, state 0.
                backState = 0;
                TextBox.showMenu(menuLabels, GameCanvas.gameFont, menuTitle, null);
                TextBox.layout(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, 0, 432);
                TextBox.underlined = true;
                softKeys = 1;
                break;
            }
            case 4: {
                backState = 3;
                Popup.show(0, optionsLabel, null);
                softKeys = 1;
                break;
            }
            case 5: {
                backState = 3;
                Popup.show(1, helpLabel, null);
                softKeys = 4;
                break;
            }
            case 6: {
                backState = 3;
                if (confirmState == 1) {
                    Popup.show(2, continueLabel + "?", null);
                } else {
                    Popup.show(2, exitQuestion, null);
                }
                softKeys = 1;
                break;
            }
            case 7: {
                backState = 2000000000;
                Board.prepareItems();
                softKeys = 0;
                selectedSlot = 0;
                // Item types equal to 6 are skipped when counting slots. softKeys is borrowed as
                // the counter here and reset to 1 afterwards. Slots are assumed to be the leading
                // entries of itemTypes, since slot indices run from 0 to slotCount - 1.
                for (int i = 0; i < Board.itemTypes.length; ++i) {
                    if (Board.itemTypes[i] == 6) continue;
                    ++softKeys;
                }
                slotCount = softKeys;
                describeSelectedSlot();
                // The cursor position is saved before paint starts moving the cursor onto a slot
                // icon.
                savedCursorX = Board.cursor.x;
                savedCursorY = Board.cursor.y;
                softKeys = 1;
                break;
            }
            case 8: {
                backState = 2000000000;
                TextBox.active = false;
                Intro.logo.setAnimation(3, 0, true, 0, 16);
                Intro.logo.x = GameCanvas.screenWidth >> 1;
                Intro.logo.y = GameCanvas.screenHeight >> 1;
                Intro.mode = 2;
                Intro.offsets[0] = 0;
                Intro.offsets[1] = 0;
                Intro.start();
                break;
            }
        }
        // Any state with a back target gets the back soft key (bit 2) added.
        if (backState != 2000000000) {
            softKeys |= 2;
        }
        // Soft keys are not set for the transient state 2000000001, which moves straight on to
        // state 8.
        if (newState != 2000000001) {
            GameCanvas.setSoftKeys(softKeys);
        }
        GameCanvas.state = newState;
        GameCanvas.applyState();
    }

    private static void showLevelDialog(boolean start) {
        if (Board.endlessMode) {
            String body;
            if (start) {
                TextBox.showText(endlessIntro, GameCanvas.gameFont, endlessStartLabel, null);
                TextBox.layout(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0, 432);
            } else {
                body = TextFormatter.format(progressFormat, new String[]{String.valueOf(Board.score)});
                TextBox.showMessage(endlessOverTitle, body, GameCanvas.gameFont, endlessOverLabel, null);
            }
            return;
        }
        // The level caption numbers levels 1 to 10 within each group of ten. For example,
        // currentLevel 23 shows 4.
        String levelCaption = TextFormatter.format(levelHintFormat, new String[]{String.valueOf(currentLevel % 10 + 1)});
        String softKey2 = null;
        String title;
        String body;
        if (start) {
            title = pendingMessage;
            body = TextFormatter.format(scoreFormat, new String[]{String.valueOf(Board.targetScore), String.valueOf(Board.bonusScore)});
        } else {
            if (Board.score >= Board.targetScore) {
                softKey2 = nextLabel;
                title = currentLevel == 49 ? finalTitle : passedTitle;
            } else {
                softKey2 = retryLabel;
                title = failedTitle;
            }
            body = TextFormatter.format(progressFormat, new String[]{String.valueOf(Board.score)});
            // The bonus note is added whenever the bonus score is reached, whether or not the
            // target was met.
            if (Board.score >= Board.bonusScore) {
                body = body + "\n" + bonusNote;
            }
        }
        TextBox.showMessage(title, body, GameCanvas.gameFont, levelCaption, softKey2);
    }

    private static void describeSelectedSlot() {
        String text = null;
        // The index of each description array is the item's current level. It must stay below the
        // count StringTable was loaded with. Any other type leaves text null.
        switch (Board.itemTypes[selectedSlot]) {
            case 0: {
                text = firstItemDescriptions[Board.firstItemLevel];
                break;
            }
            case 1: {
                text = secondItemDescriptions[Board.secondItemLevel];
                break;
            }
            case 2: {
                text = pieceDescriptions[Board.pieceStyle];
                break;
            }
            case 3: {
                text = markerDescriptions[Board.markerLevel];
                break;
            }
            case 4: {
                text = cursorDescriptions[Board.cursorLevel];
                break;
            }
            case 5: {
                text = extraDescription;
                break;
            }
        }
        TextBox.showText(text, GameCanvas.gameFont, null, null);
        // The description is placed below the title row and the icon row.
        int top = TextBox.margin + GameCanvas.gameFont.height + slotSize;
        TextBox.layout(TextBox.margin, top, GameCanvas.screenWidth - (TextBox.margin << 1), GameCanvas.screenHeight, 389);
    }

    private static void paint(Graphics g) {
        if (GameCanvas.state == 0) {
            Board.paint(g);
            return;
        }
        if (GameCanvas.state == 8) {
            Intro.logo.paint(g);
            GameCanvas.gameFont.drawString(g, Captions.splash, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - GameCanvas.screenHeight / 3, 17);
            return;
        }
        if (GameCanvas.state == 7) {
            int top = TextBox.margin;
            GameCanvas.gameFont.drawString(g, symbols, GameCanvas.screenWidth >> 1, top, 17);
            int iconY = top + (GameCanvas.gameFont.height + slotSize - (slotPadding << 1));
            for (int slot = 0; slot < slotCount; ++slot) {
                if (slot == selectedSlot) {
                    g.setColor(15906560);
                    // The highlight box is centred on the slot column. Its size is the slot size
                    // minus padding on both sides.
                    g.drawRect(slotX[slot] - (slotSize - slotPadding >> 1), iconY + slotPadding * 3 - slotSize + 3, slotSize - (slotPadding << 1), slotSize - (slotPadding << 1));
                }
                switch (Board.itemTypes[slot]) {
                    case 0: {
                        firstItemIcon.draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                    case 1: {
                        secondItemIcon.draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                    case 2: {
                        Board.pieceImages[Board.pieceStyle].draw(g, slotX[slot], iconY, 33);
                        break;
                    }
                    case 3: {
                        // Marker and cursor are drawn by moving the shared board sprites. Handling
                        // the trigger in state 7 restores their positions afterwards.
                        Board.marker.x = slotX[slot];
                        Board.marker.y = iconY;
                        Board.marker.paint(g);
                        break;
                    }
                    case 4: {
                        Board.cursor.x = slotX[slot];
                        Board.cursor.y = iconY;
                        Board.cursor.paint(g);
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
