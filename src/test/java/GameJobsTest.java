/*
 * Drives the running game through the emulator as one ordered story: each test sends key codes and
 * taps through Play, waits for GameMenu.state or the scene's state to change, then checks statics
 * such as GameScene.score, lives and timeLeft, or the records the game writes. All tests share one
 * MIDlet and its statics, so each begins on the screen and menu entry the previous one left, and
 * @Order fixes that sequence. The helpers below read records back, fetch the current player, walk
 * from the main menu into play, and clear falling objects or force a level's end so results do not
 * depend on chance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of the running game, in the order a player meets them; each test starts where the last one stopped. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameJobsTest {

    @BeforeAll
    static void start() throws Exception {
        // Play.start returns at once when the emulator already runs, so this class and
        // GameRulesTest share one launch.
        Play.start();
    }

    static byte[] record(String store) throws Exception {
        // Opened with create set to false, so a store the game has not written yet makes this
        // throw instead of yielding an empty record; only record 1, the first one added, is read.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    static Avatar player() {
        // Looked up on each call because retries and restarts put a new GameScene in
        // Play.game.scene, and an Avatar kept from an earlier scene would not be the one in play.
        return (Avatar) Play.get(Play.game.scene, "player");
    }

    /** From the main menu: the first entry, the loading bar, the tutorial, then the countdown to play. */
    static void newGame() {
        // Key -4 steps pageIndex forward through five entries and wraps from 4 to 0 (see
        // mainMenuCyclesFiveEntries), so entry 0 is reached from any entry in at most four
        // presses.
        while (Play.data.pageIndex != 0) {
            Play.key(-4);
        }
        Play.key(-5);
        // The first -5 opens the loading bar; the second -5 is sent only once state 3 is reached,
        // and it starts the countdown that ends with the scene in state 2.
        Play.waitState(3);
        Play.key(-5);
        Play.waitFor("play", () -> Play.game.scene.state == 2);
    }

    /** Moves the level's stones far above the screen, so that no stone freezes the player while a test steers. */
    static void calm() {
        for (FallingSprite stone : (FallingSprite[]) Play.get(Play.game.scene, "stones")) {
            stone.posY = -100000;
        }
        // A stone may already have frozen the player before this runs, so the flag is cleared as
        // well.
        GameScene.frozen = false;
    }

    /** Ends the level in play at the next timer step with the given score; the ore and the diamond are moved away, so nothing adds to it. */
    static void endLevel(int score) {
        for (Unit ore : (Unit[]) Play.get(Play.game.scene, "ores")) {
            ore.y = -100000;
        }
        ((Diamond) Play.get(Play.game.scene, "diamond")).posY = -100000;
        GameScene.score = score;
        // With one second left and nothing else scoring, the next timer step decides the level on
        // this score alone: at level 0, 70 meets the target of 70 from eachLevelHasItsTarget and
        // gives levelClear, while 0 gives gameOver.
        GameScene.timeLeft = 1;
        Play.waitFor("the level end", () -> Play.game.scene.gameOver || Play.game.scene.levelClear);
    }

    @Test
    @Order(1)
    void logoSoftKeysSetMusicAndOpenMenu() {
        // The MIDlet opens in state 0; -7 there leaves for state 2 with music off, and after
        // switchScene back to 0, -6 leaves for state 2 with music on.
        assertEquals(0, GameMenu.state);
        Play.key(-7);
        Play.waitState(2);
        assertFalse(Play.data.musicOn);
        Play.game.switchScene((byte) 0);
        Play.key(-6);
        Play.waitState(2);
        assertTrue(Play.data.musicOn);
    }

    @Test
    @Order(2)
    void mainMenuCyclesFiveEntries() {
        // Press i leaves pageIndex at i mod 5, so the fifth press wraps 4 back to 0.
        for (int i = 1; i <= 5; i++) {
            Play.key(-4);
            assertEquals(i % 5, Play.data.pageIndex);
        }
        // From 0, -3 wraps back to 4; 104 then steps forward from 4 to 0 and 102 back from 0 to 4,
        // the same wrap in both directions.
        Play.key(-3);
        assertEquals(4, Play.data.pageIndex);
        Play.key(104);
        assertEquals(0, Play.data.pageIndex);
        Play.key(102);
        assertEquals(4, Play.data.pageIndex);
        // Leaves entry 0 selected, which the next test counts from.
        Play.key(-4);
    }

    @Test
    @Order(3)
    void settingsToggleMusicAndSaveScores() throws Exception {
        // Entry 1 opens state 9; music is on since the first test, so fire turns it off and 103
        // turns it back on.
        Play.key(-4);
        Play.key(-5);
        assertEquals(9, GameMenu.state);
        Play.key(-5);
        assertFalse(Play.data.musicOn);
        Play.key(103);
        assertTrue(Play.data.musicOn);
        // Leaving returns to state 2 with pageIndex still 1, and by then the first record of
        // dataAlways holds 40 bytes.
        Play.key(-7);
        assertEquals(2, GameMenu.state);
        assertEquals(1, Play.data.pageIndex);
        assertEquals(40, record("dataAlways").length);
    }

    @Test
    @Order(4)
    void helpShowsControlPartAndPages() {
        // Entry 2 opens state 10; the first page must equal the text between [Control] and !! with
        // CRLF pairs removed, so wrapping splits lines without dropping characters.
        Play.key(-4);
        Play.key(-5);
        assertEquals(10, GameMenu.state);
        String help = GraphicsUtil.readStringResource("info_help.bmt");
        String shown = String.join("", Play.data.pages[0]);
        assertEquals(GraphicsUtil.extractBetween(help, "[Control]", "!!", 0).replace("\r\n", ""), shown);
        assertTrue(Play.texts().contains(Play.data.pages[0][0]));
        // One -2 scrolls by the item height less one font line, and -1 scrolls back to 0.
        Play.key(-2);
        assertEquals(Play.data.itemHeight - GameCanvas.fontHeight, Play.game.scrollOffset);
        Play.key(-1);
        assertEquals(0, Play.game.scrollOffset);
        Play.key(-7);
        assertEquals(2, GameMenu.state);
    }

    @Test
    @Order(5)
    void aboutShowsWrappedText() {
        // Entry 3 opens state 11, where the whole about file rather than one section fills the
        // first page, and each wrapped line must fit within itemWidth.
        Play.key(-4);
        Play.key(-5);
        assertEquals(11, GameMenu.state);
        String about = GraphicsUtil.readStringResource("info_about.bmt");
        assertEquals(about.replace("\r\n", ""), String.join("", Play.data.pages[0]));
        for (String line : Play.data.pages[0]) {
            assertTrue(GameCanvas.font.stringWidth(line) <= Play.data.itemWidth, line);
        }
        Play.key(-7);
        assertEquals(2, GameMenu.state);
    }

    @Test
    @Order(6)
    void newGameLoadsThenStartsLevelOne() {
        // Two presses from entry 3 go to 4 and wrap to 0, the new game entry.
        Play.key(-4);
        Play.key(-4);
        Play.key(-5);
        // The loading screen is state 12 and counts stateTick up to 40; state 3 then begins with
        // level 0, no score, three lives and 60 seconds.
        Play.waitFor("the full loading bar", () -> GameMenu.state == 12 && GameMenu.stateTick == 40);
        Play.waitState(3);
        assertEquals(0, GameScene.level);
        assertEquals(0, GameScene.score);
        assertEquals(3, GameScene.lives);
        assertEquals(60, GameScene.timeLeft);
        assertEquals(0, Play.game.scene.state);
    }

    @Test
    @Order(7)
    void playCountsDownSteersScoresAndTimes() {
        // Fire moves the scene from 0 into the countdown (1), which later turns to play (2).
        Play.key(-5);
        assertEquals(1, Play.game.scene.state);
        Play.waitFor("the countdown", () -> Play.game.scene.state == 2);
        calm();
        Play.nextFrame();
        // keyPressed without keyReleased keeps the key held across frames until posX falls below
        // 150; nextFrame first makes the press land while the loop sleeps.
        Play.onEventThread(() -> Play.canvas.keyPressed(-3));
        Play.waitFor("a step left", () -> player().posX < 150);
        Play.onEventThread(() -> Play.canvas.keyReleased(-3));
        Play.waitFor("the timer", () -> GameScene.timeLeft < 60);

        int score = GameScene.score;
        Diamond diamond = (Diamond) Play.get(Play.game.scene, "diamond");
        // The diamond is put one fall step above the player, so its next move lands on the player;
        // the scene then no longer holds that object, which the wait detects by identity.
        diamond.posX = player().posX;
        diamond.posY = player().posY - diamond.velocity;
        Play.waitFor("the diamond", () -> Play.get(Play.game.scene, "diamond") != diamond);
        // At least 8 rather than exactly, since the ores still fall during the waits and may add
        // points.
        assertTrue(GameScene.score >= score + 8);
    }

    @Test
    @Order(8)
    void backgroundPausesUntilFireOrTap() {
        // pauseApp pauses the game and the paused screen paints the resume prompt; -1 leaves it
        // paused, fire resumes, and after a second pause a tap resumes too.
        _Project.instance.pauseApp();
        assertTrue(Play.game.paused);
        assertTrue(Play.texts().contains("5键继续游戏"));
        Play.key(-1);
        assertTrue(Play.game.paused);
        Play.key(-5);
        assertFalse(Play.game.paused);
        _Project.instance.pauseApp();
        Play.tap(100, 100);
        Play.waitFor("the resume", () -> !Play.game.paused);
    }

    @Test
    @Order(9)
    void touchSteersInPlayAndPicksInPauseMenu() {
        calm();
        // A tap at the left edge of the 320-pixel-wide screen steers left and one near the right
        // edge steers right.
        Play.tap(20, 20);
        Play.waitFor("steering left", () -> player().movingLeft);
        Play.tap(300, 20);
        Play.waitFor("steering right", () -> player().movingRight);
        // -6 in play opens the pause menu (state 8), where a tap at y 100 continues play.
        Play.key(-6);
        assertEquals(8, GameMenu.state);
        Play.tap(80, 100);
        Play.waitState(3);
        Play.key(-6);
        // Progress at level 1 with 40 points is saved before the tap at y 130; afterwards the
        // scene runs at level 0 with no score, so that entry does not load the saved game.
        GameScene.level = 1;
        GameScene.score = 40;
        Play.data.saveData((byte) 2);
        GameScene.level = 0;
        Play.tap(80, 130);
        Play.waitState(3);
        assertEquals(0, GameScene.level);
        assertEquals(0, GameScene.score);
    }

    @Test
    @Order(10)
    void pauseMenuContinuesOrOpensSettingsHelpRestartAndMenu() {
        Play.key(-6);
        assertEquals(8, GameMenu.state);
        // Fire on the entry selected when the pause menu opens continues play.
        Play.key(-5);
        assertEquals(3, GameMenu.state);
        // Two -2 presses select entry 2, which opens state 9 and loads menuIcons[1]; leaving
        // returns to state 8 with entry 2 kept.
        Play.key(-6);
        Play.key(-2);
        Play.key(-2);
        Play.key(-5);
        assertEquals(9, GameMenu.state);
        assertNotNull(((javax.microedition.lcdui.Image[]) Play.get(Play.game, "menuIcons"))[1]);
        Play.key(-7);
        assertEquals(8, GameMenu.state);
        assertEquals(2, Play.data.pageIndex);
        Play.key(-2);
        Play.key(-5);
        assertEquals(10, GameMenu.state);
        Play.key(-7);
        assertEquals(8, GameMenu.state);
        // Two -1 presses move from entry 3 to entry 1, which builds a new GameScene and resets
        // score, lives and timer even though they were changed just before.
        Play.key(-1);
        Play.key(-1);
        GameScene.score = 5;
        GameScene.timeLeft = 20;
        GameScene old = Play.game.scene;
        Play.key(-5);
        assertEquals(3, GameMenu.state);
        assertNotSame(old, Play.game.scene);
        assertEquals(0, GameScene.score);
        assertEquals(3, GameScene.lives);
        assertEquals(60, GameScene.timeLeft);
        // In the return-to-menu prompt, -2 then fire goes back to state 8, while fire on the entry
        // again, -1 and fire confirm it and reach state 2.
        Play.key(-6);
        Play.key(-1);
        Play.key(-5);
        assertTrue(Play.texts().contains("是否返回主菜单？"));
        Play.key(-2);
        Play.key(-5);
        assertEquals(8, GameMenu.state);
        Play.key(-5);
        Play.key(-1);
        Play.key(-5);
        Play.waitState(2);
    }

    @Test
    @Order(11)
    void gameOverRetriesByKeyAndTapWithAFullTimer() {
        // Level 0 ends with 0 points, below the target, so the scene is over; fire replaces it
        // with a new scene and a full timer, and a second fire starts the countdown.
        newGame();
        endLevel(0);
        assertTrue(Play.game.scene.gameOver);
        GameScene over = Play.game.scene;
        Play.key(-5);
        assertNotSame(over, Play.game.scene);
        assertEquals(60, GameScene.timeLeft);
        Play.key(-5);
        Play.waitFor("play", () -> Play.game.scene.state == 2);
        endLevel(0);
        GameScene again = Play.game.scene;
        // A tap at y 150 retries just as fire did, again with a full timer.
        Play.tap(100, 150);
        Play.waitFor("the retry", () -> Play.game.scene != again);
        assertEquals(60, GameScene.timeLeft);
    }

    @Test
    @Order(12)
    void gameOverBackToMenuThenNewGameHasAFullTimer() {
        // The retried scene waits before its countdown, so fire starts it.
        Play.key(-5);
        Play.waitFor("play", () -> Play.game.scene.state == 2);
        endLevel(0);
        // -2 selects the second game-over option, whose prompt fire accepts, back to state 2; a
        // new game from there must again start with 60 seconds.
        Play.key(-2);
        Play.key(-5);
        assertTrue(Play.texts().contains("是否返回主菜单？"));
        Play.key(-5);
        Play.waitState(2);
        newGame();
        assertEquals(60, GameScene.timeLeft);
    }

    @Test
    @Order(13)
    void levelClearGoesOnAndSavesProgress() throws Exception {
        // 70 meets level 0's target; fire moves on to level 1 with a full timer and writes
        // dataGame as three ints: score, level and lives, in that order.
        endLevel(70);
        assertTrue(Play.game.scene.levelClear);
        Play.key(-5);
        assertEquals(1, GameScene.level);
        assertEquals(60, GameScene.timeLeft);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("dataGame")));
        assertEquals(GameScene.score, saved.readInt());
        assertEquals(1, saved.readInt());
        assertEquals(GameScene.lives, saved.readInt());
    }

    @Test
    @Order(14)
    void activationIsRefusedByTheBillingStandInThenBackToMenu() {
        // After the level change the game opens state 14 with gameType 0, whose first painted line
        // is the first line of the pay text's bracketed section, wrapped at 240 pixels.
        Play.waitState(14);
        assertEquals(0, PurchaseScreen.gameType);
        String pay = GraphicsUtil.readStringResource("info_pay.bmt");
        String first = GraphicsUtil.wrapText(GraphicsUtil.extractBetween(pay, "[激活游戏]", "!!", 0), GameCanvas.font, 240)[0];
        assertTrue(Play.texts().contains(first));
        // -6 shows the confirmation and a second -6 sends the request; with Connection.accept
        // false it ends on the failure page, and -7 returns to the main menu without setting
        // endingSeen.
        Play.key(-6);
        assertTrue(Play.texts().contains("是否确定购买?"));
        Play.key(-6);
        Play.waitFor("the failed page", () -> Play.texts().contains("购买失败!"));
        Play.key(-7);
        assertEquals(2, GameMenu.state);
        assertFalse(GameCanvas2.endingSeen);
    }

    @Test
    @Order(15)
    void acceptedActivationSavesTheFlagAndPlaysLevelTwo() throws Exception {
        // A new game starts over at level 0, so clearing it again and tapping at y 100 on the
        // clear screen leads back to state 14.
        newGame();
        endLevel(70);
        Play.tap(100, 100);
        Play.waitState(14);
        Play.key(-6);
        Play.key(-6);
        Play.waitFor("the failed page", () -> Play.texts().contains("购买失败!"));
        // The first request has already failed; with accept set, a third -6 retries from the
        // failure page and succeeds, and the finally block resets the flag so later purchases fail
        // again even if the wait times out.
        org.microemu.cldc.sms.Connection.accept = true;
        try {
            Play.key(-6);
            Play.waitFor("the bought page", () -> Play.texts().contains("购买成功!"));
        } finally {
            org.microemu.cldc.sms.Connection.accept = false;
        }
        // Continuing resumes level 1, sets endingSeen, writes 1 as the first byte of dataPay and
        // puts this score at the top of topScores.
        Play.key(-6);
        Play.waitState(3);
        assertEquals(1, GameScene.level);
        assertTrue(GameCanvas2.endingSeen);
        assertEquals(1, record("dataPay")[0]);
        assertEquals(GameScene.score, Play.data.topScores[0]);
    }

    @Test
    @Order(16)
    void reviveGivesTenLives() {
        // Waits until the scene leaves state 0; setting lives to 0 then opens state 14 with
        // gameType 1 and the revive text.
        Play.waitFor("play", () -> Play.game.scene.state != 0);
        GameScene.lives = 0;
        Play.waitState(14);
        assertEquals(1, PurchaseScreen.gameType);
        assertTrue(Play.texts().contains("原地复活"));
        org.microemu.cldc.sms.Connection.accept = true;
        try {
            Play.key(-6);
            Play.key(-6);
            Play.waitFor("the bought page", () -> Play.texts().contains("购买成功!"));
        } finally {
            org.microemu.cldc.sms.Connection.accept = false;
        }
        // After the accepted purchase play resumes on the same level with 10 lives.
        Play.key(-6);
        Play.waitState(3);
        assertEquals(10, GameScene.lives);
        assertEquals(1, GameScene.level);
    }

    @Test
    @Order(17)
    void savedDataIsReadBackAtStart() {
        // -6, -1, fire, fire is the pause-menu path back to state 2 used in
        // pauseMenuContinuesOrOpensSettingsHelpRestartAndMenu.
        Play.key(-6);
        Play.key(-1);
        Play.key(-5);
        Play.key(-5);
        Play.waitState(2);
        int[] scores = Play.data.topScores.clone();
        // endingSeen and level are changed first so that only loadData can set them back:
        // topScores must match the saved ones, dataPay restores endingSeen and dataGame restores
        // level 1.
        GameCanvas2.endingSeen = false;
        GameScene.level = 7;
        GameMenu restarted = new GameMenu();
        restarted.attachGame(Play.game);
        restarted.loadData((byte) 2);
        assertArrayEquals(scores, restarted.topScores);
        assertTrue(GameCanvas2.endingSeen);
        assertEquals(1, GameScene.level);
    }

    @Test
    @Order(18)
    void exitPromptBacksOffThenEndsTheMidlet() {
        // From entry 0, -3 wraps to exit entry 4; -7 in its prompt cancels and keeps entry 4,
        // while fire and then -6 end the MIDlet, clearing running and instance.
        Play.key(-3);
        Play.key(-5);
        List<String> prompt = Play.texts();
        assertTrue(prompt.contains("是否确定退出游戏？"));
        Play.key(-7);
        assertEquals(4, Play.data.pageIndex);
        assertFalse(Play.texts().contains("是否确定退出游戏？"));
        Play.key(-5);
        Play.key(-6);
        assertFalse(_Project.running);
        assertNull(_Project.instance);
    }
}
