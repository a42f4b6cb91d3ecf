/*
 * Checks game rules on objects built directly, without the frame loop: GameScene instances are
 * stepped by calling update by hand, and GameMenu, Avatar, SpriteSheetLoader, SpritePlayer,
 * GraphicsUtil and DrawUtil are called with chosen inputs. Scenes read and write static fields of
 * GameScene, so the playing helper resets those statics before each scene is made, and tests set
 * lives, score or timeLeft right before the step that uses them. Play.get and Play.set reach the
 * private fields and objects that tests place on or near the player.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules under the jobs. Runs after GameJobsTest has ended the MIDlet, so no frame loop shares the game's statics. */
class GameRulesTest {

    @BeforeAll
    static void platform() throws Exception {
        // Returns early if GameJobsTest already launched the emulator; either way the platform
        // classes the game uses are loaded.
        Play.start();
    }

    /** A scene of the level in play, its player's offset set, with everything that falls far above the screen. */
    static GameScene playing(int level) {
        // These statics outlive any scene, so a freeze, wing, bonus or pending reset left by an
        // earlier test would otherwise carry into this one.
        GameScene.level = level;
        GameScene.timeLeft = 60;
        GameScene.frozen = false;
        GameScene.wingActive = false;
        GameScene.bonusActive = false;
        Play.set(GameScene.class, "resetting", false);
        GameScene scene = new GameScene();
        // State 2 is play, in which update moves objects and runs the timer.
        scene.state = 2;
        for (Unit ore : (Unit[]) Play.get(scene, "ores")) {
            ore.y = -10000;
        }
        for (FallingSprite stone : (FallingSprite[]) Play.get(scene, "stones")) {
            stone.posY = -10000;
        }
        ((Diamond) Play.get(scene, "diamond")).posY = -10000;
        ((LifeItem) Play.get(scene, "lifeItem")).posY = -10000;
        ((ConstantSpeedSprite) Play.get(scene, "wing")).posY = -10000;
        ((Entity) Play.get(scene, "clew")).y = -10000;
        // This update counts toward the timer: with it, nine more make the ten that
        // timerStepsEveryTenTicksAndEndsTheLevel expects before 60 drops to 59.
        scene.update();
        return scene;
    }

    static Avatar player(GameScene scene) {
        return (Avatar) Play.get(scene, "player");
    }

    static void updates(GameScene scene, int count) {
        for (int i = 0; i < count; i++) {
            scene.update();
        }
    }

    @Test
    void scoreTableKeepsTheTopFiveInOrder() {
        GameMenu table = new GameMenu();
        table.topScores = new int[] {50, 40, 30, 20, 10};
        table.topLevels = new int[] {5, 4, 3, 2, 1};
        GameScene.level = 8;
        // At level 8, 35 goes in at index 2 with level 9, one above GameScene.level, shifting 30
        // and 20 down and dropping 10; 20 only ties the last entry and is not added; 60 goes in at
        // the top.
        table.recordScore(35);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, table.topScores);
        assertArrayEquals(new int[] {5, 4, 9, 3, 2}, table.topLevels);
        table.recordScore(20);
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, table.topScores);
        table.recordScore(60);
        assertArrayEquals(new int[] {60, 50, 40, 35, 30}, table.topScores);
    }

    @Test
    void eachLevelHasItsTarget() {
        // targetScore is static and is read after each constructor, so each construction sets it
        // from GameScene.level.
        int[] targets = {70, 99, 141, 203, 285, 387, 509, 651, 813};
        for (int level = 0; level < targets.length; level++) {
            GameScene.level = level;
            new GameScene();
            assertEquals(targets[level], Play.get(GameScene.class, "targetScore"));
        }
    }

    @Test
    void timerStepsEveryTenTicksAndEndsTheLevel() {
        GameScene scene = playing(0);
        updates(scene, 9);
        assertEquals(59, GameScene.timeLeft);
        GameScene.timeLeft = 1;
        GameScene.score = 70;
        // At level 0, 70 points reach the target and give state 4, while 69 fall one short and
        // give state 3.
        updates(scene, 10);
        assertTrue(scene.levelClear);
        assertEquals(4, scene.state);

        scene = playing(0);
        GameScene.timeLeft = 1;
        GameScene.score = 69;
        updates(scene, 10);
        assertTrue(scene.gameOver);
        assertEquals(3, scene.state);

        // Level 9 lies past the nine targets above; its timer's end moves on to level 10 with a
        // fresh 60 seconds and neither end flag set.
        scene = playing(9);
        GameScene.timeLeft = 1;
        GameScene.lives = 3;
        updates(scene, 10);
        assertEquals(10, GameScene.level);
        assertEquals(60, GameScene.timeLeft);
        assertFalse(scene.gameOver || scene.levelClear);
    }

    @Test
    void oreAndPickupsScoreAndEmpower() {
        GameScene scene = playing(0);
        Avatar player = player(scene);
        Unit[] ore = (Unit[]) Play.get(scene, "ores");
        GameScene.score = 0;
        // Each ore is placed one fall step above the player so the next update lands it; kinds 0
        // and 1 together give 5 points.
        for (int kind = 0; kind < 2; kind++) {
            ore[kind].x = player.posX;
            ore[kind].y = player.posY - ore[kind].speed;
            ore[kind].kind = kind;
        }
        scene.update();
        assertEquals(5, GameScene.score);

        LifeItem life = (LifeItem) Play.get(scene, "lifeItem");
        life.posX = player.posX;
        life.posY = player.posY - life.velocity;
        ConstantSpeedSprite wing = (ConstantSpeedSprite) Play.get(scene, "wing");
        // The wing's posX is written through Play.set, and the wing is placed 6 above the player.
        Play.set(wing, "posX", player.posX);
        wing.posY = player.posY - 6;
        Entity clew = (Entity) Play.get(scene, "clew");
        clew.x = player.posX;
        clew.y = player.posY - clew.speed;
        GameScene.lives = 3;
        // One update collects all three: lives go from 3 to 4 and lifeItem becomes null, the wing
        // sets wingActive and the clew sets bonusActive.
        scene.update();
        assertEquals(4, GameScene.lives);
        assertNull(Play.get(scene, "lifeItem"));
        assertTrue(GameScene.wingActive);
        assertTrue(GameScene.bonusActive);
        // bonusActive runs out within 30 updates.
        updates(scene, 30);
        assertFalse(GameScene.bonusActive);
    }

    static void stoneOnPlayer(GameScene scene, int kind) {
        // Takes the stone whose index equals the kind, puts it 10 above the player and updates
        // once.
        FallingSprite stone = ((FallingSprite[]) Play.get(scene, "stones"))[kind];
        stone.kind = (byte) kind;
        Play.set(stone, "posX", player(scene).posX);
        stone.posY = player(scene).posY - 10;
        scene.update();
    }

    @Test
    void stonesFreezeOrCostALifeAndRevive() {
        GameScene scene = playing(0);
        GameScene.wingActive = true;
        GameScene.lives = 3;
        // Kind 0 freezes the player and takes the wing but no life; 20 updates thaw it.
        stoneOnPlayer(scene, 0);
        assertTrue(GameScene.frozen);
        assertFalse(GameScene.wingActive);
        assertEquals(3, GameScene.lives);
        updates(scene, 20);
        assertFalse(GameScene.frozen);

        // Kind 1 costs a life; on the next update the player shows sequence 16 and is back at x
        // 160, and once that sequence has played through it shows sequence 6 and is no longer
        // frozen.
        stoneOnPlayer(scene, 1);
        assertEquals(2, GameScene.lives);
        scene.update();
        SpritePlayer painter = player(scene).painter;
        assertEquals(16, painter.getSequenceId());
        assertEquals(160, player(scene).posX);
        updates(scene, painter.getSequenceLength());
        assertEquals(6, painter.getSequenceId());
        assertFalse(GameScene.frozen);

        // With no lives left, kind 1 leaves lives at 0 and the player frozen.
        GameScene.lives = 0;
        stoneOnPlayer(scene, 1);
        assertEquals(0, GameScene.lives);
        assertTrue(GameScene.frozen);
    }

    @Test
    void avatarStepsWrapsAndStopsWhenFrozen() {
        SpriteSheetLoader sheet = new SpriteSheetLoader("/sprite/1.sprite", null);
        GameScene.frozen = false;
        GameScene.wingActive = false;
        GameScene.bonusActive = false;
        // Steps past the screen edges wrap: moving left from x -2 lands at 312 and moving right
        // from 324 lands at 8.
        Avatar left = new Avatar(sheet, -2, 205);
        GameCanvas2.pendingKey = -3;
        left.updateDirection();
        left.update();
        assertEquals(312, left.posX);
        Avatar right = new Avatar(sheet, 324, 205);
        GameCanvas2.pendingKey = 104;
        right.updateDirection();
        right.update();
        assertEquals(8, right.posX);
        // With wingActive the step from 8 reaches 20; frozen stops movement even with the wing;
        // bonusActive alone wraps 324 to 8 just as the plain step does.
        GameScene.wingActive = true;
        right.update();
        assertEquals(20, right.posX);
        GameScene.frozen = true;
        right.update();
        assertEquals(20, right.posX);
        GameScene.frozen = false;
        GameScene.wingActive = false;
        GameScene.bonusActive = true;
        right.posX = 324;
        right.update();
        assertEquals(8, right.posX);
        GameScene.bonusActive = false;
        // pendingKey is static, so it is cleared for later tests.
        GameCanvas2.pendingKey = 0;
    }

    @Test
    void spriteSheetFollowsTheFileLayout() {
        SpriteSheetLoader sheet = new SpriteSheetLoader("/sprite/layout.sprite", null);
        // The expected arrays are layout.sprite as the loader reads it: rects, frameCount, and the
        // ints of each frame and each sequence.
        assertArrayEquals(new int[] {10, 0, 6, 8}, sheet.rects[1]);
        assertEquals(2, sheet.frameCount);
        assertArrayEquals(new int[] {26, 2, 1, 3, 1, 2, 3, 4, 0, -5, -5, 0, 1, 0, 0, 1, -5, -5, 10, 10, 1, 1, 2, 2, 3, 3},
                sheet.frames[0]);
        assertEquals(16, sheet.frames[1].length);
        assertArrayEquals(new int[] {7, 3, 1, 2, 0, 1, 0}, sheet.sequences[0]);
        assertArrayEquals(new int[] {5, 1, 0, 5, 5}, sheet.sequences[1]);
    }

    @Test
    void spritePlayerLoopsItsSequenceAndCollidesOnTouch() {
        SpriteSheetLoader sheet = new SpriteSheetLoader("/sprite/layout.sprite", null);
        SpritePlayer a = new SpritePlayer(sheet);
        SpritePlayer b = new SpritePlayer(sheet);
        // The first sequence has three frames: one step reaches index 1 and two more wrap to 0;
        // after setSequence(2), getSequenceId returns 0.
        a.nextFrame();
        assertEquals(1, a.getSequenceIndex());
        a.nextFrame();
        a.nextFrame();
        assertEquals(0, a.getSequenceIndex());
        a.setSequence(2);
        assertEquals(0, a.getSequenceId());
        // Boxes that touch at an offset of 10 collide and at 11 do not; an inactive player does
        // not collide even at offset 0.
        b.setOffset(10, 0);
        assertTrue(a.collidesWith(b, 0, 0, true));
        b.setOffset(11, 0);
        assertFalse(a.collidesWith(b, 0, 0, true));
        b.setOffset(0, 0);
        b.setActive(false);
        assertFalse(a.collidesWith(b, 0, 0, true));
        SpriteSheetLoader bare = new SpriteSheetLoader("/sprite/layout.sprite", null);
        // Setting the third int of frame 0 to 0 makes collidesWith throw
        // ArrayIndexOutOfBoundsException.
        bare.frames[0][2] = 0;
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> a.collidesWith(new SpritePlayer(bare), 0, 0, true));
    }

    @Test
    void textsDecodeAndWrapToTheWidth() {
        assertTrue(GraphicsUtil.readStringResource("info_help.bmt").startsWith("[Control]"));
        Font font = GameCanvas.font;
        // CRLF and LF both end a line.
        assertArrayEquals(new String[] {"ab", "cd"}, GraphicsUtil.wrapText("ab\r\ncd", font, 200));
        assertArrayEquals(new String[] {"ab", "cd"}, GraphicsUtil.wrapText("ab\ncd", font, 200));
        String line = "接住矿石和宝石避开石头达到目标分数即可过关";
        // At 60 pixels the Chinese line splits into several parts that join back to the whole
        // line, each no wider than 60.
        String[] parts = GraphicsUtil.wrapText(line, font, 60);
        assertTrue(parts.length > 1);
        assertEquals(line, String.join("", parts));
        for (String part : parts) {
            assertTrue(font.stringWidth(part) <= 60, part);
        }
        assertEquals("x", GraphicsUtil.extractBetween("a[x]b", "[", "]", 0));
        // A missing end marker gives an empty string, and equal start and end markers still find
        // the text between them.
        assertEquals("", GraphicsUtil.extractBetween("a[x", "[", "]", 0));
        assertEquals("x", GraphicsUtil.extractBetween("a'x'b", "'", "'", 0));
    }

    @Test
    void numbersDrawOneDigitCellEach() {
        List<Integer> cells = new ArrayList<>();
        List<Integer> images = new ArrayList<>();
        // The stub records the x of each clip and each image drawn, and reports a full 320 by 240
        // clip at 0,0.
        Graphics g = new Graphics() {
            public void setClip(int x, int y, int w, int h) {
                cells.add(x);
            }
            public void drawImage(Image image, int x, int y, int anchor) {
                images.add(x);
            }
            public int getClipX() { return 0; }
            public int getClipY() { return 0; }
            public int getClipWidth() { return 320; }
            public int getClipHeight() { return 240; }
        };
        DrawUtil.drawNumber(g, Image.createImage(100, 12), -305, 100, 50, 10, 12, 2, false, 40);
        // Three digit cells 12 apart start at x 64, and after each one the clip is set back to x
        // 0, the clip x the stub reports.
        assertEquals(List.of(64, 0, 76, 0, 88, 0), cells);
        assertEquals(List.of(34, 76, 38), images);
    }
}
