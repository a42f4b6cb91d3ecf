/**
 * Runs the screen flow of a small menu-and-game program on a 320 by 240 canvas. handleInput turns
 * taps into key codes and then acts on the pending key according to GameMenu.state, update
 * advances per-state timers and the screen transition, and paint draws the current state with the
 * transition overlay on top. A scene change goes either straight through switchScene or through
 * queueTransition, which stores GameMenu.nextState and starts a covering effect; once the screen
 * is covered, update calls switchScene and plays the same effect backwards. switchScene releases
 * the images of the state being left and loads those of the next one, keeping main-menu and
 * in-game images across moves to their subpages, and ends in game.enterState. Input arrives
 * through the static pendingKey and pointer fields, and handleInput and update are synchronized on
 * the instance.
 */
public final class GameCanvas2 {

    /**
     * Assigned at the start of every paint call, and the private paint helpers draw through it
     * rather than taking a Graphics parameter.
     */
    public static javax.microedition.lcdui.Graphics graphics;
    /**
     * Band width and band height of the stripe wipes. startTransition sets them per type and
     * update zeroes them when the reverse phase ends. paintTransition divides 320 or 240 by them
     * only for a wipe type that set them, so the zeroed values are never divided by.
     */
    private int tileWidthX;
    private int tileHeight;
    private int effectCounter;
    /**
     * Frame counter of the running effect. update counts it up from 0 to transitionSteps + 1 in
     * each phase, and paintTransition scales stripe thickness or fade alpha by it.
     */
    private int transitionStep;
    /**
     * True while the pause menu shows its confirmation prompt. In that case pause-menu keys and
     * taps only move confirmSelection or answer the prompt.
     */
    private boolean confirmOpen;
    /**
     * Highlighted answer of the pause-menu prompt, 0 or 1. Answer 0 leaves for the main menu
     * through a transition, and answer 1 only closes the prompt.
     */
    private byte confirmSelection;
    private GameMenu game;
    public GameScene scene;
    /**
     * Set just before entering state 3 from the pause menu. With it set, switchScene runs its
     * unload pass, its load pass and System.gc for that move. update clears it on every game
     * frame, so later moves out of state 3 use the normal keep rules.
     */
    private boolean returnToMenu;
    private javax.microedition.lcdui.Image logoImage;

    public static boolean endingSeen;
    private javax.microedition.lcdui.Image coverImage;
    private javax.microedition.lcdui.Image startArrow;
    private javax.microedition.lcdui.Image[] menuIcons = new javax.microedition.lcdui.Image[5];
    private javax.microedition.lcdui.Image background;
    private javax.microedition.lcdui.Image selectArrow;
    private javax.microedition.lcdui.Image[] menuItems = new javax.microedition.lcdui.Image[5];
    private javax.microedition.lcdui.Image confirmButton;
    private javax.microedition.lcdui.Image frameImage;
    /**
     * Created in init after the first switchScene. It takes keys, ticks and rendering while the
     * state is 14, and switchScene calls its loadList when state 14 is entered.
     */
    private PurchaseScreen purchaseScreen;
    private javax.microedition.lcdui.Image tutuLogo;
    private javax.microedition.lcdui.Image backdrop;
    /**
     * True while the main menu shows its exit prompt. paint then draws the prompt instead of the
     * menu, key -6 calls _Project.instance.exitGame, and key -7 closes the prompt.
     */
    private boolean exitConfirm;
    /**
     * Key code waiting for handleInput, with 0 meaning none. Taps are translated into these same
     * codes, so keys and taps share one dispatcher.
     */
    public static int pendingKey;
    /**
     * Last tap position. A 0 in either coordinate means there is no tap, so handleInput skips its
     * tap pass; after handling a tap it sets both back to 0.
     */
    public static int pointerX;
    public static int pointerY;
    public static int pointerPressed;
    /**
     * Effect type: 1 to 5 are stripe wipes and 6 is the fade. It is kept so that the reverse phase
     * replays the same effect.
     */
    private byte transitionType;
    /**
     * While true, handleInput discards input and update skips all state logic, only advancing the
     * effect.
     */
    private boolean transitioning;
    /**
     * False while the effect is covering the screen, and true while it uncovers it after the scene
     * switch.
     */
    private boolean transitionReverse;
    private int transitionSteps;
    private int stripeUnitX;
    private int stripeUnitY;
    /**
     * While set, paint shows only a centred resume line and update does nothing. handleInput
     * accepts only a tap on the 320 by 240 area or keys -5, -6 and 103, which clear the flag and
     * restart music channel 1.
     */
    public boolean paused;
    /**
     * Vertical pixel offset of the text in states 10 and 11. scrollPage moves it, and
     * paintTextList subtracts it from each line's y.
     */
    public int scrollOffset;

    /**
     * Works in two passes. First a tap, if any, is either acted on directly or mapped to the key
     * code of the button it hit. Then any pending key is dispatched by GameMenu.state. Because the
     * tap pass runs first, a tap on a soft-key area reuses the key handling below, and both inputs
     * are cleared afterwards so each one is consumed once.
     */
    public final synchronized void handleInput() {
        // During a transition, incoming keys and taps are dropped rather than queued, so nothing
        // pressed while the screen is covered acts on the next scene.
        if (transitioning && !paused) {
            pendingKey = 0;
            pointerPressed = 0;
            pointerX = 0;
            pointerY = 0;
        } else if (paused) {
            // While paused, a tap anywhere on the screen counts as key -5, which the switch below
            // treats as resume.
            if (pointerX != 0 && pointerY != 0) {
                if (GraphicsUtil.pointInRect(pointerX, pointerY, 0, 0, 320, 240)) {
                    pendingKey = -5;
                }
                pointerX = 0;
                pointerY = 0;
            }
            if (pendingKey != 0) {
                switch (pendingKey) {
                    case -5:
                    case -6:
                    case 103: {
                        paused = false;
                        game.startMusic((byte) 1);
                        break;
                    }
                }
                pendingKey = 0;
            }
        } else {
            // Tap pass. Each state tests its own button rectangles, and most of them only choose a
            // key code for the dispatch pass further down.
            if (pointerX != 0 && pointerY != 0) {
                switch (GameMenu.state) {
                    case 0: 
                        // Splash state: the two corner areas become keys -6 and -7, which the
                        // dispatch pass turns into music on and music off.
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 0, 295, 40, 35)) {
                            pendingKey = -6;
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 200, 295, 40, 35)) {
                            pendingKey = -7;
                        }
                        break;
                    case 2: 
                        // Main menu: the left arrow, right arrow and centre areas map to -3, -4
                        // and -5, which the dispatch pass treats as previous item, next item and
                        // select.
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 30, 285, 40, 30)) {
                            pendingKey = -3;
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 170, 285, 40, 30)) {
                            pendingKey = -4;
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 72, 285, 95, 30)) {
                            pendingKey = -5;
                        }
                        break;
                    case 3: {
                        // While a level is running, every tap goes to scene.onTap. A tap in the
                        // lower-left corner also becomes -6, which opens the pause menu.
                        if (!scene.gameOver && !scene.levelClear) {
                            scene.onTap();
                            if (GraphicsUtil.pointInRect(pointerX, pointerY, 0, 295, 40, 35)) {
                                pendingKey = -6;
                            }
                        }
                        if (scene.gameOver) {
                            // With the game-over prompt open, the upper button records the score
                            // and switches straight to state 2 without a transition. The lower
                            // button only closes the prompt.
                            if (scene.confirmOpen) {
                                if (GraphicsUtil.pointInRect(pointerX, pointerY, 70, 140, 100, 20)) {
                                    if (game.musicOn) {
                                        game.playMusic((byte) 1, (byte) 2);
                                        game.startMusic((byte) 1);
                                    } else {
                                        game.closeMusic((byte) 1);
                                    }
                                    game.recordScore(GameScene.score);
                                    switchScene((byte) 2);
                                    scene.state = 0;
                                    scene.confirmOpen = false;
                                } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 70, 160, 100, 20)) {
                                    scene.confirmOpen = false;
                                }
                            } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 70, 140, 100, 25)) {
                                if (game.musicOn) {
                                    game.playMusic((byte) 1, (byte) 2);
                                    game.startMusic((byte) 1);
                                } else {
                                    game.closeMusic((byte) 1);
                                }
                                game.recordScore(GameScene.score);
                                GameScene.timeLeft = 60;
                                queueTransition((byte) 3);
                                scene = new GameScene();
                                if (GameScene.level == 0) {
                                    GameScene.score = 0;
                                    GameScene.lives = 3;
                                } else {
                                    game.loadData((byte) 2);
                                }
                            } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 70, 165, 100, 25)) {
                                scene.confirmOpen = true;
                            }
                        }
                        // Once the level is clear, a tap anywhere becomes -5, and the dispatch
                        // pass then advances to the next level.
                        if (!scene.levelClear || !GraphicsUtil.pointInRect(pointerX, pointerY, 0, 0, 320, 240)) break;
                        pendingKey = -5;
                        break;
                    }
                    case 1: 
                        // The intro can be skipped: any tap becomes -5, and in state 1 any key
                        // queues the move to the main menu.
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 0, 0, 320, 240)) {
                            pendingKey = -5;
                        }
                        break;
                    case 9: 
                        // Settings page: the lower-left area becomes -6, which toggles music on
                        // page 0, and the lower-right area becomes -7, which goes back.
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 0, 295, 40, 35)) {
                            pendingKey = -6;
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 200, 295, 40, 35)) {
                            pendingKey = -7;
                        }
                        break;
                    case 15: 
                        // The ranking, help and about pages only have a back button, mapped to -7.
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 200, 295, 40, 35)) {
                            pendingKey = -7;
                        }
                        break;
                    case 10: 
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 200, 295, 40, 35)) {
                            pendingKey = -7;
                        }
                        break;
                    case 11: 
                        if (GraphicsUtil.pointInRect(pointerX, pointerY, 200, 295, 40, 35)) {
                            pendingKey = -7;
                        }
                        break;
                    case 14: {
                        // purchaseScreen.handleKey receives whatever pendingKey holds when the tap
                        // is processed.
                        purchaseScreen.handleKey(pendingKey);
                        break;
                    }
                    case 8: {
                        // Pause menu by tap. With the prompt open, its two buttons confirm (sound
                        // released, transition to the main menu) or cancel. Otherwise the five
                        // item areas act directly, like the keyboard selection handled below, and
                        // the lower-left area maps to -3.
                        if (confirmOpen) {
                            if (GraphicsUtil.pointInRect(pointerX, pointerY, 99, 140, 42, 20)) {
                                syncSound();
                                queueTransition((byte) 2);
                                confirmOpen = false;
                            } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 99, 160, 42, 20)) {
                                confirmOpen = false;
                            }
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 74, 94, 93, 30)) {
                            // Continue: the existing scene is kept, and returnToMenu makes
                            // switchScene run its full unload and load for the move from 8 to 3.
                            returnToMenu = true;
                            switchScene((byte) 3);
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 74, 124, 40, 30)) {
                            // Restart uses the same statics reset as the game-over restart, but
                            // switches at once without a transition.
                            if (GameScene.level == 0) {
                                GameScene.score = 0;
                                GameScene.lives = 3;
                            } else {
                                game.loadData((byte) 2);
                            }
                            GameScene.timeLeft = 60;
                            scene = new GameScene();
                            switchScene((byte) 3);
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 74, 154, 40, 30)) {
                            switchScene((byte) 9);
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 74, 184, 40, 30)) {
                            switchScene((byte) 10);
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 74, 214, 40, 30)) {
                            confirmOpen = true;
                        } else if (GraphicsUtil.pointInRect(pointerX, pointerY, 30, 285, 40, 30)) {
                            pendingKey = -3;
                        }
                        break;
                    }
                }
                // Setting the coordinates to 0 here consumes the tap even when it hit no button.
                pointerX = 0;
                pointerY = 0;
            }
            if (pendingKey != 0) {
                // Dispatch pass. It acts on pendingKey, whether it came from the keypad or from
                // the tap pass above, according to the current state.
                switch (GameMenu.state) {
                    case 2: {
                        // The exit prompt captures all keys: -6 quits, and -7 closes the prompt
                        // and restores the highlighted item from lastMenu.
                        if (exitConfirm) {
                            switch (pendingKey) {
                                case -6: {
                                    exitConfirm = false;
                                    _Project.instance.exitGame();
                                    break;
                                }
                                case -7: {
                                    exitConfirm = false;
                                    game.pageIndex = game.lastMenu;
                                    break;
                                }
                            }
                            break;
                        }
                        // Previous and next wrap over the stateFrames items. With 5 items,
                        // previous from 0 gives 4 and next from 4 gives 0.
                        switch (pendingKey) {
                            case -3: 
                            case 102: {
                                if (game.pageIndex > 0) {
                                    game.pageIndex--;
                                    break;
                                }
                                game.pageIndex = (byte) (game.stateFrames - 1);
                                break;
                            }
                            case -4: 
                            case 104: {
                                if (game.pageIndex < game.stateFrames - 1) {
                                    game.pageIndex++;
                                    break;
                                }
                                game.pageIndex = 0;
                                break;
                            }
                            case -5: 
                            case -6: 
                            case 103: {
                                // lastMenu records the chosen item, so the back keys of the
                                // subpages can restore the highlight.
                                game.lastMenu = game.pageIndex;
                                switch (game.pageIndex) {
                                    // Item 0 stops music and runs a transition into the state 12
                                    // loading bar, which then starts a new game.
                                    case 0: {
                                        if (game.musicOn) {
                                            game.closeMusic((byte) 1);
                                        }
                                        queueTransition((byte) 12);
                                        break;
                                    }
                                    case 1: {
                                        // prevState is set to 2 so the subpage's back key returns
                                        // to the main menu. switchScene keeps the main-menu images
                                        // for moves to 9, 10 and 11, which leaves them in memory
                                        // for the return.
                                        switchScene((byte) 9);
                                        GameMenu.prevState = 2;
                                        break;
                                    }
                                    case 2: {
                                        switchScene((byte) 10);
                                        GameMenu.prevState = 2;
                                        break;
                                    }
                                    case 3: {
                                        switchScene((byte) 11);
                                        GameMenu.prevState = 2;
                                        break;
                                    }
                                    case 4: {
                                        exitConfirm = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 0: {
                        // The splash only reacts on page 0. Key -6 turns music on and -7 turns it
                        // off; either one switches straight to the main menu and starts the fade
                        // in reverse, so its alpha starts at 15 × 17 = 255 and falls by 17 per
                        // update.
                        if (game.pageIndex == 0) {
                            switch (pendingKey) {
                                case -7: {
                                    game.musicOn = false;
                                    switchScene((byte) 2);
                                    game.pageIndex = 0;
                                    startTransition(6, true);
                                    break;
                                }
                                case -6: {
                                    game.musicOn = true;
                                    switchScene((byte) 2);
                                    game.pageIndex = 0;
                                    startTransition(6, true);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Any key skips the rest of the intro.
                        queueTransition((byte) 2);
                        break;
                    }
                    case 8: {
                        // In the prompt, up and down both just toggle between the two answers: up
                        // from 0 gives 1, and down from 1 gives 0.
                        if (confirmOpen) {
                            switch (pendingKey) {
                                case -1: 
                                case 116: {
                                    if (confirmSelection > 0) {
                                        confirmSelection--;
                                        break;
                                    }
                                    confirmSelection = 1;
                                    break;
                                }
                                case -2: 
                                case 98: {
                                    if (confirmSelection > 0) {
                                        confirmSelection = 0;
                                        break;
                                    }
                                    confirmSelection++;
                                    break;
                                }
                                case -5: 
                                case -6: 
                                case 103: {
                                    // Answer 0 releases the sound and transitions to the main
                                    // menu; answer 1 only closes the prompt.
                                    if (confirmSelection == 0) {
                                        syncSound();
                                        queueTransition((byte) 2);
                                        confirmOpen = false;
                                        break;
                                    }
                                    if (confirmSelection != 1) break;
                                    confirmOpen = false;
                                }
                            }
                            break;
                        }
                        // Pause-menu navigation uses keys -1/116 and -2/98 and wraps over
                        // stateFrames items, the same way as the main menu.
                        switch (pendingKey) {
                            case -1: 
                            case 116: {
                                if (game.pageIndex > 0) {
                                    game.pageIndex--;
                                    break;
                                }
                                game.pageIndex = (byte) (game.stateFrames - 1);
                                break;
                            }
                            case -2: 
                            case 98: {
                                if (game.pageIndex < game.stateFrames - 1) {
                                    game.pageIndex++;
                                    break;
                                }
                                game.pageIndex = 0;
                                break;
                            }
                            case -5: 
                            case -6: 
                            case 103: {
                                game.lastMenu = game.pageIndex;
                                // Items: 0 resumes the current scene, 1 restarts with reset
                                // statics and a new GameScene, 2 and 3 open subpages whose back
                                // key returns to state 8, and 4 opens the prompt.
                                switch (game.pageIndex) {
                                    case 0: {
                                        returnToMenu = true;
                                        switchScene((byte) 3);
                                        break;
                                    }
                                    case 1: {
                                        if (GameScene.level == 0) {
                                            GameScene.score = 0;
                                            GameScene.lives = 3;
                                        } else {
                                            game.loadData((byte) 2);
                                        }
                                        GameScene.timeLeft = 60;
                                        scene = new GameScene();
                                        switchScene((byte) 3);
                                        break;
                                    }
                                    case 2: {
                                        switchScene((byte) 9);
                                        GameMenu.prevState = 8;
                                        break;
                                    }
                                    case 3: {
                                        switchScene((byte) 10);
                                        GameMenu.prevState = 8;
                                        break;
                                    }
                                    case 4: {
                                        confirmOpen = true;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // While the level runs, every key goes to scene.onPress first, and key -6
                        // also opens the pause menu.
                        if (!scene.gameOver && !scene.levelClear) {
                            scene.onPress();
                            switch (pendingKey) {
                                case -6: {
                                    switchScene((byte) 8);
                                }
                            }
                        } else if (scene.gameOver) {
                            // Game-over prompt: up and down toggle scene.confirmSelection. Answer
                            // 0 records the score, stops music if it is on and switches straight
                            // to the main menu; answer 1 closes the prompt.
                            if (scene.confirmOpen) {
                                switch (pendingKey) {
                                    case -2: 
                                    case 98: {
                                        if (scene.confirmSelection > 0) {
                                            scene.confirmSelection = 0;
                                            break;
                                        }
                                        scene.confirmSelection++;
                                        break;
                                    }
                                    case -1: 
                                    case 116: {
                                        if (scene.confirmSelection > 0) {
                                            scene.confirmSelection--;
                                            break;
                                        }
                                        scene.confirmSelection = 1;
                                        break;
                                    }
                                    case -6: 
                                    case -5: 
                                    case 103: {
                                        if (scene.confirmSelection == 0) {
                                            game.recordScore(GameScene.score);
                                            if (game.musicOn) {
                                                game.closeMusic((byte) 1);
                                            }
                                            switchScene((byte) 2);
                                            scene.state = 0;
                                            scene.confirmOpen = false;
                                            break;
                                        }
                                        if (scene.confirmSelection != 1) break;
                                        scene.confirmOpen = false;
                                    }
                                }
                            } else {
                                // Game-over menu: selection 1 opens the prompt, and selection 0
                                // restarts the same way as the tap handler does, with level 0
                                // reset to score 0 and 3 lives and later levels restored with
                                // loadData(2).
                                switch (pendingKey) {
                                    case -2: 
                                    case 98: {
                                        if (scene.menuSelection > 0) {
                                            scene.menuSelection = 0;
                                            break;
                                        }
                                        scene.menuSelection++;
                                        break;
                                    }
                                    case -1: 
                                    case 116: {
                                        if (scene.menuSelection > 0) {
                                            scene.menuSelection--;
                                            break;
                                        }
                                        scene.menuSelection = 1;
                                        break;
                                    }
                                    case -6: 
                                    case -5: 
                                    case 103: {
                                        if (scene.menuSelection == 1) {
                                            scene.confirmOpen = true;
                                        }
                                        if (scene.menuSelection != 0) break;
                                        if (game.musicOn) {
                                            game.playMusic((byte) 1, (byte) 2);
                                            game.startMusic((byte) 1);
                                        } else {
                                            game.closeMusic((byte) 1);
                                        }
                                        game.recordScore(GameScene.score);
                                        GameScene.timeLeft = 60;
                                        queueTransition((byte) 3);
                                        scene = new GameScene();
                                        if (GameScene.level == 0) {
                                            GameScene.score = 0;
                                            GameScene.lives = 3;
                                            break;
                                        }
                                        game.loadData((byte) 2);
                                    }
                                }
                            }
                        }
                        // This check runs after the branches above, so once the level is clear any
                        // key advances it: the level number rises, a new GameScene is built and
                        // saveData(2) stores progress. Both queueTransition calls write
                        // GameMenu.nextState and restart the effect, so the second one, to state
                        // 3, is the one that takes effect.
                        if (scene.levelClear) {
                            queueTransition((byte) 12);
                            GameScene.timeLeft = 60;
                            game.recordScore(GameScene.score);
                            queueTransition((byte) 3);
                            GameScene.level++;
                            scene = new GameScene();
                            game.saveData((byte) 2);
                        }
                        break;
                    }
                    case 9: {
                        // Settings: only page 0 has an action. Select toggles musicOn and, when
                        // turning music on, calls playMusic with second argument 1 if the page was
                        // opened from the main menu and 2 otherwise. Back saves with saveData(1)
                        // and returns to prevState.
                        switch (pendingKey) {
                            case -5: 
                            case -6: 
                            case 103: {
                                switch (game.pageIndex) {
                                    case 0: {
                                        game.musicOn = !game.musicOn;
                                        if (game.musicOn) {
                                            if (GameMenu.prevState == 2) {
                                                game.playMusic((byte) 1, (byte) 1);
                                            } else {
                                                game.playMusic((byte) 1, (byte) 2);
                                            }
                                            game.startMusic((byte) 1);
                                            break;
                                        }
                                        game.closeMusic((byte) 1);
                                        break;
                                    }
                                }
                                break;
                            }
                            case -7: {
                                game.saveData((byte) 1);
                                switchScene(GameMenu.prevState);
                                game.pageIndex = game.lastMenu;
                            }
                        }
                        break;
                    }
                    case 15: {
                        switch (pendingKey) {
                            case -7: {
                                // The ranking page only goes back, to whichever state opened it,
                                // restoring the highlighted item.
                                switchScene(GameMenu.prevState);
                                game.pageIndex = game.lastMenu;
                            }
                        }
                        break;
                    }
                    case 10: {
                        // On the help and about pages, scrollPage handles both the scrolling keys
                        // and the back key.
                        scrollPage();
                        break;
                    }
                    case 11: {
                        scrollPage();
                        break;
                    }
                    case 14: {
                        purchaseScreen.handleKey(pendingKey);
                        break;
                    }
                }
                pendingKey = 0;
            }
            // pointerPressed is only cleared here, once per input pass outside pause and
            // transitions.
            if (pointerPressed != 0) {
                pointerPressed = 0;
            }
        }
    }

    /**
     * switchScene ends in game.enterState, so game must be set first. purchaseScreen must exist
     * before state 14 is entered.
     */
    public final void init(GameMenu game) {
        this.game = game;
        switchScene((byte) 0);
        purchaseScreen = new PurchaseScreen(this, game);
    }

    /**
     * Called once per frame. A frame in which GameMenu.transitioning was false only sets that flag
     * and returns, so state logic resumes on the next frame.
     */
    public final synchronized void update() {
        if (!GameMenu.transitioning) {
            GameMenu.transitioning = true;
            return;
        }
        if (!paused) {
            // State timers and logic run only while no transition is active; the effect below
            // advances in either case.
            if (!transitioning) {
                switch (GameMenu.state) {
                    case 1: {
                        // The intro lasts 30 updates before moving to the main menu. Meanwhile
                        // paint's countdown shows 3 for ticks 0 to 9, 2 for 10 to 19, 1 for 20 to
                        // 29 and 0 at 30.
                        if (GameMenu.stateTick < 30) {
                            GameMenu.stateTick++;
                            break;
                        }
                        queueTransition((byte) 2);
                        break;
                    }
                    case 2: {
                        // The main-menu tick only drives the arrow bounce in paint.
                        GameMenu.stateTick++;
                        break;
                    }
                    case 3: {
                        // Reaching level 1 while endingSeen is false sends play to the purchase
                        // screen in mode 0 and saves with saveData(14); running out of lives sends
                        // it there in mode 1. queueTransition sets transitioning, so these checks
                        // are not repeated while the effect runs, although scene.update still runs
                        // on this frame.
                        if (GameScene.level == 1 && !endingSeen) {
                            PurchaseScreen.gameType = 0;
                            queueTransition((byte) 14);
                            game.saveData((byte) 14);
                        } else if (GameScene.lives == 0) {
                            PurchaseScreen.gameType = 1;
                            queueTransition((byte) 14);
                        }
                        // Because this is cleared every game frame, a later switch from 3 to 8 or
                        // 14 keeps the game's resources instead of unloading them.
                        returnToMenu = false;
                        scene.update();
                        break;
                    }
                    case 12: {
                        // Loading bar: after 40 updates a fresh game starts at level 0 with 3
                        // lives, score 0 and timeLeft 60, and music restarts if it is on.
                        if (GameMenu.stateTick < 40) {
                            GameMenu.stateTick++;
                            break;
                        }
                        if (transitioning) break;
                        if (game.musicOn) {
                            game.playMusic((byte) 1, (byte) 2);
                            game.startMusic((byte) 1);
                        }
                        GameScene.level = 0;
                        GameScene.lives = 3;
                        GameScene.score = 0;
                        GameScene.timeLeft = 60;
                        scene = new GameScene();
                        queueTransition((byte) 3);
                        break;
                    }
                    case 14: {
                        purchaseScreen.tick();
                    }
                }
            }
            // Each phase counts transitionStep up while it is at most transitionSteps, so a phase
            // takes transitionSteps + 2 updates, including the one that ends it. For type 1, with
            // 8 steps, the step runs from 0 to 9.
            if (transitioning) {
                if (transitionStep <= transitionSteps) {
                    ++transitionStep;
                } else if (transitionReverse) {
                    // End of the reverse phase: the geometry and counters are zeroed and the
                    // effect goes idle, so handleInput and the state logic run again.
                    transitioning = false;
                    transitionStep = 0;
                    transitionSteps = 0;
                    tileWidthX = 0;
                    tileHeight = 0;
                    stripeUnitX = 0;
                    stripeUnitY = 0;
                    effectCounter = 0;
                } else {
                    // The screen is fully covered: switch scene and play the effect backwards
                    if (GameMenu.nextState != -1) {
                        // A nextState of -1 means there is no target, so the effect just reverses
                        // over the current scene.
                        switchScene(GameMenu.nextState);
                    }
                    startTransition(transitionType, true);
                }
            }
        }
    }

    /**
     * Every state is drawn over a cleared screen and then paintTransition lays the effect on top.
     * The paused screen skips both the state and the overlay.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        graphics = g;
        // The font is reset only when the Graphics carries a different font object than
        // GameCanvas.font.
        if (g.getFont() != GameCanvas.font) {
            graphics.setFont(GameCanvas.font);
        }
        DrawUtil.fillRect(graphics, 0, 0, 320, 240, 0);
        if (paused) {
            DrawUtil.fillRect(graphics, 0, 0, 320, 240, 0);
            // In `240 - fontHeight >> 1` the shift binds after the subtraction, so one line is
            // centred vertically; with a font height of 16 the y is 112.
            DrawUtil.drawTitle(graphics, "5\u952E\u7EE7\u7EED\u6E38\u620F", 160, 240 - GameCanvas.fontHeight >> 1, 0, 0, 15856442, 8599592, 17);
        } else {
            switch (GameMenu.state) {
                case 1: {
                    DrawUtil.fillRect(graphics, 0, 0, 320, 240, 16777215);
                    DrawUtil.drawOutlinedText(graphics, "\u52A8\u753B\u4E2D\uFF0C\u6309\u952E\u8DF3\u8FC7", 160, 240 - GameCanvas.fontHeight >> 1, 15856442, 8599592, 17);
                    // The countdown is 3 minus the tick divided by 10 in integer arithmetic, so
                    // tick 25 shows 1.
                    DrawUtil.drawOutlinedText(graphics, String.valueOf(3 - GameMenu.stateTick / 10), 160, 240 - GameCanvas.fontHeight, 15856442, 8599592, 17);
                    break;
                }
                case 0: {
                    switch (game.pageIndex) {
                        case 0: {
                            // Only page 0 of the splash draws anything: the two images plus the
                            // image-based soft keys.
                            DrawUtil.drawImageAt(graphics, logoImage, 160, 200, 3);
                            DrawUtil.drawImageAt(graphics, tutuLogo, 160, 60, 3);
                            paintSoftKeys();
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    paintBackdrop();
                    break;
                }
                case 2: {
                    // The exit prompt replaces the whole main menu on a black screen, with its two
                    // soft-key labels in the bottom corners.
                    if (exitConfirm) {
                        DrawUtil.fillRect(graphics, 0, 0, 320, 240, 0);
                        DrawUtil.drawText(graphics, "\u662F\u5426\u786E\u5B9A\u9000\u51FA\u6E38\u620F\uFF1F", 160, 120, 16777215, 17);
                        DrawUtil.drawText(graphics, "\u786E\u5B9A", 3, 240, 16777215, 36);
                        DrawUtil.drawText(graphics, "\u8FD4\u56DE", 317, 240, 16777215, 40);
                        break;
                    }
                    DrawUtil.drawImageAt(graphics, coverImage, 160, 120, 3);
                    // menuIcons has 5 slots and is indexed by pageIndex, so pageIndex has to stay
                    // within 0 to 4 here.
                    DrawUtil.drawImageAt(graphics, menuIcons[game.pageIndex], 180, 215, 3);
                    // On every fifth tick the arrows shift 2 pixels outward, the left one to x 118
                    // and the right one to x 242.
                    int offset = GameMenu.stateTick % 5 == 0 ? 2 : 0;
                    DrawUtil.drawImageAt(graphics, startArrow, 120 - offset, 215, 3);
                    DrawUtil.drawImage(graphics, startArrow, offset + 240, 215, (byte) 4, 3);
                    break;
                }
                case 8: {
                    // The block of five rows of fontHeight + 5 is centred and then moved down 5
                    // pixels. With a font height of 16 this gives (240 − 105) >> 1 = 67, plus 5 =
                    // 72.
                    int startY = (240 - (GameCanvas.fontHeight + 5) * menuItems.length >> 1) + 5;
                    paintBackdrop();
                    // The game scene is painted first and fillScreen covers it before the menu is
                    // drawn, so the menu appears over the paused game.
                    DrawUtil.fillScreen(graphics, 0, 0, 320, 240, 4409415, 200);
                    if (confirmOpen) {
                        DrawUtil.drawText(graphics, "\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355\uFF1F", 160, 100, 16777215, 33);
                        DrawUtil.drawText(graphics, "\u662F", 160, 120, 16777215, 33);
                        DrawUtil.drawText(graphics, "\u5426", 160, 140, 16777215, 33);
                        // The arrows bracket answer 0 at y 110 or answer 1 at y 130, between the
                        // two answer lines.
                        if (confirmSelection == 0) {
                            DrawUtil.drawImageAt(graphics, selectArrow, 100, 110, 3);
                            DrawUtil.drawImage(graphics, selectArrow, 220, 110, (byte) 4, 3);
                            break;
                        }
                        if (confirmSelection != 1) break;
                        DrawUtil.drawImageAt(graphics, selectArrow, 100, 130, 3);
                        DrawUtil.drawImage(graphics, selectArrow, 220, 130, (byte) 4, 3);
                        break;
                    }
                    for (int i = 0; i < menuItems.length; ++i) {
                        // Each row is offset by its image height plus 15. With 20-pixel items and
                        // startY 72, the rows sit at 72, 107, 142, 177 and 212, and the arrows use
                        // the same formula for the highlighted item.
                        DrawUtil.drawImageAt(graphics, menuItems[i], 160, (menuItems[i].getHeight() + 15) * i + startY, 3);
                    }
                    DrawUtil.drawImageAt(graphics, selectArrow, 100, game.pageIndex * (menuItems[game.pageIndex].getHeight() + 15) + startY, 3);
                    DrawUtil.drawImage(graphics, selectArrow, 220, game.pageIndex * (menuItems[game.pageIndex].getHeight() + 15) + startY, (byte) 4, 3);
                    break;
                }
                case 9: {
                    DrawUtil.drawImageAt(graphics, background, 160, 120, 3);
                    DrawUtil.drawImageAt(graphics, menuIcons[1], 160, 35, 33);
                    // Rows of fontHeight + 5 are centred for the musicTitles list. The highlighted
                    // row takes a different colour, and every row shows the same on/off string
                    // chosen from musicOn.
                    int startY = (240 - (GameCanvas.fontHeight + 5) * game.musicTitles.length >> 1) + 5;
                    String status = game.musicOn ? "\u5F00\u542F" : "\u5173\u95ED";
                    for (int i = 0; i < game.musicTitles.length; ++i) {
                        int fg = game.pageIndex == i ? 16777215 : 0;
                        DrawUtil.drawText(graphics, game.musicTitles[i], 140, (GameCanvas.fontHeight + 5) * i + startY, fg, 24);
                        DrawUtil.drawText(graphics, status, 210, startY + (GameCanvas.fontHeight + 5) * i, fg, 24);
                    }
                    paintSoftKeys();
                    break;
                }
                case 15: {
                    DrawUtil.drawImageAt(graphics, background, 160, 120, 3);
                    DrawUtil.drawImageAt(graphics, menuIcons[2], 160, 35, 33);
                    DrawUtil.drawText(graphics, "\u6392\u540D", 45, 77, 16777215, 20);
                    DrawUtil.drawText(graphics, "\u603B\u5206\u6570", 160, 77, 16777215, 17);
                    DrawUtil.drawText(graphics, "\u5173\u5361\u6570", 260, 77, 16777215, 17);
                    // Five rows, 25 pixels apart from y 96, are read from topScores and topLevels,
                    // so both arrays need at least 5 entries.
                    for (int i = 0; i < 5; ++i) {
                        DrawUtil.drawText(graphics, "" + (i + 1), 50, i * 25 + 96, 16777215, 20);
                        DrawUtil.drawText(graphics, "" + game.topScores[i], 160, i * 25 + 96, 16777215, 17);
                        DrawUtil.drawText(graphics, "" + game.topLevels[i], 260, i * 25 + 96, 16777215, 17);
                    }
                    paintSoftKeys();
                    break;
                }
                case 10: {
                    DrawUtil.drawImageAt(graphics, background, 160, 120, 3);
                    DrawUtil.drawImageAt(graphics, menuIcons[3], 160, 35, 33);
                    paintTextList();
                    paintSoftKeys();
                    break;
                }
                case 11: {
                    DrawUtil.drawImageAt(graphics, background, 160, 120, 3);
                    DrawUtil.drawImageAt(graphics, menuIcons[4], 160, 35, 33);
                    paintTextList();
                    paintSoftKeys();
                    break;
                }
                case 12: {
                    DrawUtil.fillRect(graphics, 0, 0, 320, 240, 0);
                    DrawUtil.drawText(graphics, "\u8BFB\u53D6\u4E2D\u2026\u2026", 290, 200, 10866248, 40);
                    DrawUtil.drawTitleBar(graphics, 18, 210, 274, 15, 10866248);
                    // One 74-pixel block is drawn per tick, each 5 pixels right of the last. At
                    // tick 40 the last block starts at x 215 and ends at 289, inside the bar frame
                    // drawn from x 18.
                    for (int i = 0; i < GameMenu.stateTick; ++i) {
                        DrawUtil.fillRect(graphics, i * 5 + 20, 212, 74, 11, 10866248);
                    }
                    break;
                }
                case 14: {
                    purchaseScreen.render(graphics);
                }
            }
            paintTransition();
        }
    }

    /**
     * Closes music channel 1, but only if music is on.
     */
    private void syncSound() {
        if (game.musicOn) {
            game.closeMusic((byte) 1);
        }
    }

    /**
     * States 0 and 8 draw image soft keys and return early. States 9, 10, 11 and 15 fall through
     * to the shared right-hand back label, and any other state draws nothing.
     */
    private void paintSoftKeys() {
        switch (GameMenu.state) {
            case 0: {
                // Both bottom corners are drawn from logoImage with different source offsets, one
                // near the left edge and one near the right.
                DrawUtil.drawImageAligned(graphics, logoImage, 2, 238, 0, 0, 27, logoImage.getHeight() - 20, 36);
                DrawUtil.drawImageAligned(graphics, logoImage, 318, 238, 27, 0, 25, logoImage.getHeight() - 20, 40);
                return;
            }
            case 8: {
                DrawUtil.drawImageAt(graphics, confirmButton, 7, 233, 36);
                DrawUtil.drawImageAt(graphics, frameImage, 2, 237, 36);
                return;
            }
            case 9: {
                DrawUtil.drawOutlinedText(graphics, "\u66F4\u6539", 2, 240 - GameCanvas.fontHeight - 2, 15856442, 8599592, 0);
                break;
            }
            case 10:
            case 11: {
                // The help and about pages show a page label built from the literal 1 and
                // game.pageCount.
                DrawUtil.drawOutlinedText(graphics, String.valueOf(1) + "/" + game.pageCount, 2, 240 - GameCanvas.fontHeight - 2, 15856442, 8599592, 0);
                break;
            }
            case 15: {
                break;
            }
            default:
                return;
        }
        DrawUtil.drawOutlinedText(graphics, "\u8FD4\u56DE", 318, 240 - GameCanvas.fontHeight - 2, 15856442, 8599592, 24);
    }

    /**
     * Draws the text lines of the first page, clipped to the window at selX, selY sized itemWidth
     * by itemHeight, then restores the full-screen clip for whatever is painted afterwards.
     */
    private void paintTextList() {
        graphics.setClip(game.selX, game.selY, game.itemWidth, game.itemHeight);
        for (int i = 0; i < game.pages[0].length; ++i) {
            int drawY = game.itemY + GameCanvas.fontHeight * i - scrollOffset;
            // Only lines that fit entirely inside the window are drawn. With selY 60, itemHeight
            // 100 and font height 16, a line is drawn only if its y is between 60 and 144.
            if (drawY >= game.selY && drawY <= game.selY + game.itemHeight - GameCanvas.fontHeight) {
                DrawUtil.drawText(graphics, game.pages[0][i], game.itemX, drawY, 0, 0);
            }
        }
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * The target is stored in GameMenu.nextState, and a wipe of type GraphicsUtil.randomInt(5) + 1
     * starts forward. update switches to the target only after the covering phase.
     */
    public final void queueTransition(byte nextState) {
        GameMenu.nextState = nextState;
        startTransition(GraphicsUtil.randomInt(5) + 1, false);
    }

    /**
     * Used by state 3 and underneath the pause menu. It needs scene to be non-null, which holds
     * once the main menu has loaded.
     */
    private void paintBackdrop() {
        DrawUtil.fillRect(graphics, 0, 0, 320, 240, 16777215);
        DrawUtil.drawImageAt(graphics, backdrop, 160, 120, 3);
        scene.render();
        paintSoftKeys();
    }

    // Transition types 1-5 are stripe wipes, 6 is a fade
    private void paintTransition() {
        int dim;
        int size;
        int width;
        int i;
        int j;
        if (!transitioning) {
            return;
        }
        switch (transitionType) {
            case 1: {
                dim = tileHeight;
                size = stripeUnitY;
                int step = transitionStep;
                // Type 1 grows a black band at the top of each of the 15 rows 16 pixels high, by 2
                // pixels per step, so the rows are fully covered at step 8. In reverse the bands
                // shrink from 16.
                width = !transitionReverse ? step * size : dim - size * step;
                for (j = 0; j < 240 / dim; ++j) {
                    DrawUtil.fillRect(graphics, 0, j * dim, 320, width, 0);
                }
                break;
            }
            case 2: {
                dim = tileWidthX;
                size = stripeUnitX;
                int step = transitionStep;
                // Type 2 is the same as type 1 turned sideways: 20 columns 16 pixels wide, with
                // bands growing 2 pixels per step.
                width = !transitionReverse ? step * size : dim - size * step;
                for (j = 0; j < 320 / dim; ++j) {
                    DrawUtil.fillRect(graphics, j * dim, 0, width, 240, 0);
                }
                break;
            }
            case 3: {
                dim = tileHeight;
                size = stripeUnitY;
                int step = transitionStep;
                // Type 3 gives 240 / 32 = 7 rows, each centred band starting one step after the
                // one before. Forward, row i is centred at 224 − 32i and reaches 32 pixels at step
                // i + 4, so the bottom row is first. In reverse, rows are centred at 16 + 32i and
                // shrink from the top row down.
                int numRows = 240 / dim;
                if (!transitionReverse) {
                    int startY = 240 - dim / 2;
                    for (i = 0; i < numRows; ++i) {
                        int thick = (step - i) * size;
                        DrawUtil.fillRect(graphics, 0, startY - i * dim - thick / 2, 320, thick, 0);
                    }
                } else {
                    int mid = dim / 2;
                    for (i = 0; i < numRows; ++i) {
                        int thick = dim - (step - i) * size;
                        DrawUtil.fillRect(graphics, 0, mid + i * dim - thick / 2, 320, thick, 0);
                    }
                }
                break;
            }
            case 4: {
                dim = tileWidthX;
                size = stripeUnitX;
                int step = transitionStep;
                // Type 4 lays out 320 / 30 = 10 columns in the same staggered way as type 3,
                // growing 6 pixels per step. Forward it starts at the right, with centres at 305,
                // 275 and so on; in reverse it starts at the left.
                int numCols = 320 / dim;
                if (!transitionReverse) {
                    int startX = 320 - dim / 2;
                    for (i = 0; i < numCols; ++i) {
                        int thick = (step - i) * size;
                        DrawUtil.fillRect(graphics, startX - i * dim - thick / 2, 0, thick, 240, 0);
                    }
                } else {
                    int mid = dim / 2;
                    for (i = 0; i < numCols; ++i) {
                        int thick = dim - (step - i) * size;
                        DrawUtil.fillRect(graphics, mid + i * dim - thick / 2, 0, thick, 240, 0);
                    }
                }
                break;
            }
            case 5: {
                dim = tileWidthX;
                size = stripeUnitX;
                int h = tileHeight;
                int vs = stripeUnitY;
                int step = transitionStep;
                // Type 5 draws a grid: 14 vertical stripes every 24 pixels and 8 horizontal
                // stripes every 32 pixels, centred on the grid lines. Widths grow 3 pixels and
                // heights 4 pixels per step, so both reach their cell size at step 8.
                int numCols = 320 / dim;
                int numRows = 240 / h;
                int height;
                if (transitionReverse) {
                    width = dim - step * size;
                    height = h - step * vs;
                } else {
                    width = step * size;
                    height = step * vs;
                }
                for (int col = 0; col < numCols + 1; ++col) {
                    DrawUtil.fillRect(graphics, col * dim - 1 - width / 2, 0, width, 240, 0);
                }
                for (j = 0; j < numRows + 1; ++j) {
                    DrawUtil.fillRect(graphics, 0, j * h - 1 - height / 2, 320, height, 0);
                }
                break;
            }
            case 6: {
                int alpha;
                int step = transitionStep;
                if (transitionReverse) {
                    // 255 / 15 = 17 per step. Forward, step 16 gives 272, clamped to 255; in
                    // reverse, step 16 gives −17, clamped to 0.
                    alpha = (transitionSteps - step) * (255 / transitionSteps);
                } else {
                    alpha = step * (255 / transitionSteps);
                }
                if (alpha < 0) {
                    alpha = 0;
                }
                if (alpha > 255) {
                    alpha = 255;
                }
                // The alpha is placed in the top byte over black and is also passed as its own
                // argument.
                int color = alpha << 24;
                DrawUtil.fillScreen(graphics, 0, 0, 320, 240, color, alpha);
                break;
            }
        }
    }

    /**
     * Sets the effect geometry for the type and restarts the step counter. Types 1 to 4 set only
     * the band size they use, type 5 sets both, and type 6 sets only the step count.
     */
    private void startTransition(int type, boolean reverse) {
        transitionType = (byte) type;
        transitionReverse = reverse;
        transitioning = true;
        transitionStep = 0;
        switch (type) {
            case 1: {
                tileHeight = 16;
                transitionSteps = 8;
                stripeUnitY = 2;
                effectCounter = 0;
                break;
            }
            case 2: {
                tileWidthX = 16;
                transitionSteps = 8;
                stripeUnitX = 2;
                effectCounter = 0;
                break;
            }
            case 3: {
                tileHeight = 32;
                transitionSteps = 13;
                stripeUnitY = 8;
                effectCounter = 0;
                break;
            }
            case 4: {
                tileWidthX = 30;
                transitionSteps = 12;
                stripeUnitX = 6;
                effectCounter = 0;
                break;
            }
            case 5: {
                tileWidthX = 24;
                transitionSteps = 10;
                stripeUnitX = 3;
                tileHeight = 32;
                stripeUnitY = 4;
                effectCounter = 0;
                break;
            }
            case 6: {
                transitionSteps = 15;
                effectCounter = 0;
            }
        }
    }

    /**
     * Runs in two phases. It first decides from the current state whether to release that state's
     * images, then decides from nextState whether to load the new ones, and it runs System.gc
     * between them so the old images can be collected before the new ones are loaded.
     * game.enterState comes last, so GameMenu.state still names the old state during both
     * decisions.
     */
    public final void switchScene(byte nextState) {
        boolean unloadAfter = false;
        switch (GameMenu.state) {
            case 0: {
                unloadAfter = true;
                break;
            }
            case 2: {
                // Going from the main menu to its subpages 9, 15, 10 or 11 keeps its images,
                // because the back key returns there and the load pass would otherwise reload
                // them.
                unloadAfter = nextState != 9 && nextState != 15 && nextState != 10 && nextState != 11;
                break;
            }
            case 3: {
                if (returnToMenu) {
                    unloadAfter = true;
                } else {
                    // Leaving the game for the pause menu or the purchase screen keeps it loaded,
                    // unless returnToMenu is set.
                    unloadAfter = nextState != 8 && nextState != 14;
                }
                break;
            }
            case 1: {
                unloadAfter = true;
                break;
            }
            case 9: {
                unloadAfter = true;
                break;
            }
            case 15: {
                unloadAfter = true;
                break;
            }
            case 8: {
                unloadAfter = true;
                break;
            }
            case 10: {
                // The help and about panels are reset through game.reset when their pages are
                // left.
                game.reset();
                unloadAfter = true;
                break;
            }
            case 11: {
                game.reset();
                unloadAfter = true;
                break;
            }
            default: {
                unloadAfter = true;
                break;
            }
        }
        if (unloadAfter) {
            switch (GameMenu.state) {
                case 0: {
                    // Leaving the splash drops its images and stops music if it is on.
                    tutuLogo = null;
                    logoImage = null;
                    if (game.musicOn) {
                        game.closeMusic((byte) 1);
                    }
                    break;
                }
                case 2: {
                    coverImage = null;
                    for (int i = 0; i < menuIcons.length; ++i) {
                        menuIcons[i] = null;
                    }
                    startArrow = null;
                    break;
                }
                case 8: {
                    background = null;
                    selectArrow = null;
                    for (int i = 0; i < menuItems.length; ++i) {
                        menuItems[i] = null;
                    }
                    confirmButton = null;
                    frameImage = null;
                    break;
                }
                case 9: 
                case 10: 
                case 11: 
                // The subpages share one background image, and it is released whenever one of them
                // is left.
                case 15: {
                    background = null;
                    break;
                }
            }
            // Called only after references were dropped, so the released images can be collected
            // before anything new is loaded.
            System.gc();
        }
        boolean loadAfter = false;
        switch (nextState) {
            case 0: 
            case 1: 
            case 9: 
            case 15: 
            case 8: {
                loadAfter = true;
                break;
            }
            case 2: {
                // Returning to the main menu from a subpage skips the reload, because its images
                // were kept.
                loadAfter = GameMenu.state != 9 && GameMenu.state != 15 && GameMenu.state != 10 && GameMenu.state != 11;
                break;
            }
            case 3: {
                if (returnToMenu) {
                    loadAfter = true;
                } else {
                    // Resuming the game from the pause menu or the purchase screen loads nothing,
                    // unless returnToMenu forces it.
                    loadAfter = GameMenu.state != 8 && GameMenu.state != 14;
                }
                break;
            }
            case 10: {
                // The help and about panels load their text through game.loadPanel before the page
                // is entered, with 1 for help and 2 for about.
                game.loadPanel((byte) 1);
                loadAfter = true;
                break;
            }
            case 11: {
                game.loadPanel((byte) 2);
                loadAfter = true;
                break;
            }
            default: {
                loadAfter = true;
                break;
            }
        }
        if (loadAfter) {
            System.gc();
            switch (nextState) {
                case 0: {
                    tutuLogo = GraphicsUtil.loadImage("logo/tutu");
                    GraphicsUtil.loadImage("logo/dashou");
                    logoImage = GraphicsUtil.loadImage("image/kaiqishengyin");
                    break;
                }
                case 2: {
                    coverImage = GraphicsUtil.loadImage("image/fengmian");
                    menuIcons[0] = GraphicsUtil.loadImage("image/kaishiyouxi");
                    menuIcons[1] = GraphicsUtil.loadImage("image/youxishezhi03");
                    menuIcons[2] = GraphicsUtil.loadImage("image/bangzhuxinxi");
                    menuIcons[3] = GraphicsUtil.loadImage("image/guanyuxinxi");
                    menuIcons[4] = GraphicsUtil.loadImage("image/tuichuyouxi");
                    startArrow = GraphicsUtil.loadImage("image/kaishijiantou");
                    backdrop = GraphicsUtil.loadImage("image/beijing02");
                    // A GameScene is created as soon as the main menu loads, so the later paints
                    // in states 3 and 8 find a scene.
                    scene = new GameScene();
                    if (game.musicOn) {
                        game.playMusic((byte) 1, (byte) 1);
                        game.startMusic((byte) 1);
                    }
                    break;
                }
                case 8: {
                    selectArrow = GraphicsUtil.loadImage("image/jiantou");
                    menuItems[0] = GraphicsUtil.loadImage("image/jixuyouxi");
                    menuItems[1] = GraphicsUtil.loadImage("image/chongxinkaishi");
                    menuItems[2] = GraphicsUtil.loadImage("image/youxishezhi");
                    menuItems[3] = GraphicsUtil.loadImage("image/youxibangzhu");
                    menuItems[4] = GraphicsUtil.loadImage("image/fanhuicaidan");
                    confirmButton = GraphicsUtil.loadImage("image/queding");
                    frameImage = GraphicsUtil.loadImage("image/caidankuang");
                    break;
                }
                case 9: 
                case 10: 
                case 11: 
                case 15: {
                    // The subpages need menuIcons 1 to 4 for their headers. When they are reached
                    // from the pause menu, those icons may have been released when the main menu
                    // was left.
                    background = GraphicsUtil.loadImage("image/beijing");
                    // From the pause menu the title icons were released with the main menu.
                    if (menuIcons[1] == null) {
                        menuIcons[1] = GraphicsUtil.loadImage("image/youxishezhi03");
                        menuIcons[2] = GraphicsUtil.loadImage("image/bangzhuxinxi");
                        menuIcons[3] = GraphicsUtil.loadImage("image/guanyuxinxi");
                        menuIcons[4] = GraphicsUtil.loadImage("image/tuichuyouxi");
                    }
                    break;
                }
                case 14: {
                    purchaseScreen.loadList();
                }
            }
        }
        // The state change is recorded last, after the unload and load decisions have read the old
        // state.
        game.enterState(nextState);
    }

    /**
     * Scrolls by one window minus one line height, so one line stays visible from the previous
     * view. With 20 lines of 16 pixels and an itemHeight of 100, the step is 84 and the limit is
     * 320 − 100 = 220, so the offset goes 0, 84, 168, 252 and then stops. Scrolling up goes back
     * through 168 and 84 to 0.
     */
    private void scrollPage() {
        switch (pendingKey) {
            case -1: 
            case 116: {
                if (scrollOffset > 0) {
                    scrollOffset -= game.itemHeight - GameCanvas.fontHeight;
                }
                break;
            }
            case -2: 
            case 98: {
                if (scrollOffset < game.pages[0].length * GameCanvas.fontHeight - game.itemHeight) {
                    scrollOffset += game.itemHeight - GameCanvas.fontHeight;
                }
                break;
            }
            case -7: {
                // Back returns to the state that opened the page and restores the highlighted
                // item; switchScene also calls game.reset on the way out.
                switchScene(GameMenu.prevState);
                game.pageIndex = game.lastMenu;
            }
        }
    }

}
