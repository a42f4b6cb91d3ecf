/*
 * Runs one level of a falling-object catching game on a 320x240 screen. loadAssets places ores,
 * stones, a diamond, an extra-life item, a wing and a clew at random points above the screen. Each
 * update tick moves them down, checks them against the player and then recycles or drops whatever
 * passed the bottom. render draws the scene with the HUD and overlays. The byte state goes 0
 * (tutorial), 1 (ready countdown) and 2 (play), then 3 on game over or 4 on level clear; onPress
 * and onTap advance it or steer the player. Level, score, lives, timeLeft and the frozen, bonus
 * and wing flags are static, so they are shared with other code and keep their values when a new
 * scene is built.
 */
import javax.microedition.lcdui.Image;

public final class GameScene
{
    /**
     * Zero-based level index. loadAssets picks the object counts and target from it, and render
     * shows level + 1, so level 0 is displayed as 1. Levels above 8 hide the clock and roll over
     * on their own in update.
     */
    public static int level;
    public static int score;
    /**
     * Set to 3 only when level 0 loads, so later levels carry over the current count. A large
     * stone takes one life while lives is above zero, and a caught life item adds one.
     */
    public static int lives;
    /**
     * Set by catching the clew. update clears it after 30 play ticks or when a large stone hits.
     */
    public static boolean bonusActive;
    /**
     * Set by catching the wing. A stone of either kind clears it.
     */
    public static boolean wingActive;
    /**
     * True while the revive sequence runs after a life is lost. update skips every catch and hit
     * test while it is set.
     */
    private static boolean resetting;
    /**
     * Score needed when the clock runs out. The default branch of loadAssets does not assign it,
     * so levels past 8 keep the previous value.
     */
    private static int targetScore;
    /**
     * While true, onPress and onTap ignore input. update clears it after 20 frozen ticks or when
     * the revive sequence ends.
     */
    public static boolean frozen;
    private static int playerStartX = 160;
    /**
     * Scene phase: 0 tutorial, 1 ready countdown, 2 play, 3 game over, 4 level clear. update only
     * works in phases 1 and 2.
     */
    public byte state;
    private Unit[] ores;
    private ConstantSpeedSprite wing;
    private FallingSprite[] stones;
    private Entity clew;
    private Avatar player;
    private Diamond diamond;
    private LifeItem lifeItem;
    private Image clewImage;
    private SpriteSheetLoader clewSprite;
    private Image wingImage;
    private SpriteSheetLoader wingSprite;
    private Image lifeImage;
    private SpriteSheetLoader lifeSprite;
    private Image playerImage;
    private SpriteSheetLoader playerSprite;
    private Image tutorialImage;
    private Image restartImage;
    private Image menuBackImage;
    private Image arrowImage;
    private Image okImage;
    private Image levelUpImage;
    private Image menuFrameImage;
    private Image menuImage;
    private Image infiniteImage;
    /**
     * Counts play ticks since the clew was caught. Bonus mode ends when it reaches 30.
     */
    private int frameCounter;
    /**
     * Counts play ticks toward the next one-second step of timeLeft.
     */
    private int tickCounter;
    /**
     * Runs from 0 to 46 during state 1. render picks the countdown image from its value.
     */
    private int readyCounter;
    private Image bonusTextImage;
    /**
     * This and the other points values feed only the floating number drawn in render. update adds
     * its own literals 1, 4 and 8 to score.
     */
    private int diamondPoints = 8;
    /**
     * Each show flag is set on a catch and cleared by the next render, so its floating number
     * appears for one frame per catch.
     */
    private boolean showDiamondPoints;
    private byte smallOrePoints = 1;
    private boolean showSmallOrePoints;
    private byte largeOrePoints = 4;
    private boolean showLargeOrePoints;
    /**
     * Game-over menu row: 0 restart, 1 return to menu. render draws the arrows from it.
     */
    public byte menuSelection;
    public boolean confirmOpen;
    /**
     * Confirm dialog row: 0 marks the first answer line and 1 the second.
     */
    public byte confirmSelection;
    private SpriteSheetLoader diamondSprite;
    private Image[] speciesImages;
    private SpriteSheetLoader[] speciesSprites;
    private int spawnType;
    /**
     * Bound for the ore-kind roll. Rolls above 80 give the large kind 1.
     */
    private int spawnRange = 100;
    private int spawnX;
    private int spawnY;
    private byte stoneType;
    /**
     * Bound for the stone-kind roll. Rolls above 70 give the large kind 1.
     */
    private byte stoneRange = 100;
    /**
     * Counts ticks spent frozen. update lifts the freeze when it reaches 20.
     */
    private int pausedFrames;
    public boolean gameOver;
    public boolean levelClear;
    private Image topUiImage;
    private Image bottomUiImage;
    private Image lifeDigitsImage;
    private Image scoreDigitsImage;
    private Image timerImage;
    private Image gameOverImage;
    private Image clearImage;
    private Image readyImage;
    private Image countdown3Image;
    private Image countdown2Image;
    private Image countdown1Image;
    private Image goImage;
    private Image reviveImage;
    private SpriteSheetLoader reviveSprite;
    private SpritePlayer reviveAnim;
    private int missedOres;
    private Image[] stoneImages;
    private SpriteSheetLoader[] stoneSprites;
    /**
     * Player home point together with the static x of 160. The constructors set it to 205, and the
     * player returns here after a revive.
     */
    private int playerStartY;
    /**
     * Level clock in seconds, lowered once every ten play ticks. It is set to 60 here and again
     * only when an untimed level rolls over.
     */
    public static int timeLeft = 60;
    private Image diamondImage;

    /**
     * Builds a level. It sizes the ore and stone arrays from level, loads every image and sprite
     * sheet, and puts each falling object at a random x with y shifted below zero so it enters
     * from the top. It writes into the two-element species and stone arrays, so the constructors
     * must create those arrays first.
     */
    private void loadAssets()
    {
        byte stoneCount;

        // For example, level 2 gives 6 ores, 5 stones and a target of 141. Every level from 9 up
        // uses 4 ores and 6 stones.
        switch (level)
        {
            case 0:
                ores = new Unit[6];
                stoneCount = 4;
                stones = new FallingSprite[stoneCount];
                lives = 3;
                targetScore = 70;
                break;
            case 1:
                ores = new Unit[5];
                stoneCount = 4;
                stones = new FallingSprite[stoneCount];
                targetScore = 99;
                break;
            case 2:
                ores = new Unit[6];
                stoneCount = 5;
                stones = new FallingSprite[stoneCount];
                targetScore = 141;
                break;
            case 3:
                ores = new Unit[5];
                stoneCount = 5;
                stones = new FallingSprite[stoneCount];
                targetScore = 203;
                break;
            case 4:
                ores = new Unit[6];
                stoneCount = 6;
                stones = new FallingSprite[stoneCount];
                targetScore = 285;
                break;
            case 5:
                ores = new Unit[5];
                stoneCount = 6;
                stones = new FallingSprite[stoneCount];
                targetScore = 387;
                break;
            case 6:
                ores = new Unit[4];
                stoneCount = 4;
                stones = new FallingSprite[stoneCount];
                targetScore = 509;
                break;
            case 7:
                ores = new Unit[4];
                stoneCount = 5;
                stones = new FallingSprite[stoneCount];
                targetScore = 651;
                break;
            case 8:
                ores = new Unit[4];
                stoneCount = 6;
                stones = new FallingSprite[stoneCount];
                targetScore = 813;
                break;
            default:
                ores = new Unit[4];
                stoneCount = 6;
                stones = new FallingSprite[stoneCount];
                break;
        }
        wingImage = GraphicsUtil.loadImage("image/feixie");
        wingSprite = new SpriteSheetLoader("/sprite/wing.sprite", wingImage);
        spawnX = GraphicsUtil.randomInt(320);
        spawnY = GraphicsUtil.randomInt(240);
        // Subtracting 480 starts the wing above the screen; a spawnY of 100 puts it at -380.
        wing = new ConstantSpeedSprite(wingSprite, spawnX, spawnY - 480);
        speciesImages[0] = GraphicsUtil.loadImage("image/xiaokuangshi");
        speciesSprites[0] = new SpriteSheetLoader("/sprite/species.sprite", speciesImages[0]);
        speciesImages[1] = GraphicsUtil.loadImage("image/dakuangshi");
        speciesSprites[1] = new SpriteSheetLoader("/sprite/speciesDa.sprite", speciesImages[1]);

        for (int index = 0; index < ores.length; ++index)
        {
            spawnX = GraphicsUtil.randomInt(320);
            spawnY = GraphicsUtil.randomInt(240);
            spawnType = GraphicsUtil.randomInt(spawnRange);

            // A roll of 80 or less becomes kind 0 and anything higher becomes kind 1, so 57 gives
            // 0 and 93 gives 1. The kind also indexes speciesSprites, so it must end as 0 or 1.
            if (spawnType <= 80)
            {
                spawnType = 0;
            }

            if (spawnType > 80)
            {
                spawnType = 1;
            }
            // Ores start only 240 above their random y, so they reach the player sooner than the
            // stones and the diamond at -480.
            ores[index] = new Unit(speciesSprites[spawnType], spawnX, spawnY - 240, spawnType);
        }
        stoneImages[0] = GraphicsUtil.loadImage("image/xiaoshitou");
        stoneSprites[0] = new SpriteSheetLoader("/sprite/stoneXiao.sprite", stoneImages[0]);
        stoneImages[1] = GraphicsUtil.loadImage("image/dashitou");
        stoneSprites[1] = new SpriteSheetLoader("/sprite/stoneDa.sprite", stoneImages[1]);

        for (int index = 0; index < stones.length; ++index)
        {
            spawnX = GraphicsUtil.randomInt(320);
            spawnY = GraphicsUtil.randomInt(240);
            stoneType = (byte) GraphicsUtil.randomInt(stoneRange);

            // Same mapping as the ores but with a cut at 70, so a roll of 71 already gives a large
            // stone.
            if (stoneType <= 70)
            {
                stoneType = 0;
            }

            if (stoneType > 70)
            {
                stoneType = 1;
            }
            stones[index] = new FallingSprite(stoneSprites[stoneType], spawnX, spawnY - 480, stoneType);
        }
        clewImage = GraphicsUtil.loadImage("image/xiantuan");
        clewSprite = new SpriteSheetLoader("/sprite/clew.sprite", clewImage);
        spawnX = GraphicsUtil.randomInt(320);
        spawnY = GraphicsUtil.randomInt(240);
        // With the 960 offset, the clew arrives much later than the stones and the diamond.
        clew = new Entity(clewSprite, spawnX, spawnY - 960);
        playerImage = GraphicsUtil.loadImage("image/1");
        playerSprite = new SpriteSheetLoader("/sprite/1.sprite", playerImage);
        // The player starts at the home point that a revive also uses.
        player = new Avatar(playerSprite, playerStartX, playerStartY);
        diamondImage = GraphicsUtil.loadImage("image/lanbaoshi");
        diamondSprite = new SpriteSheetLoader("/sprite/diamond.sprite", diamondImage);
        spawnX = GraphicsUtil.randomInt(320);
        spawnY = GraphicsUtil.randomInt(240);
        diamond = new Diamond(diamondSprite, spawnX, spawnY - 480);
        lifeImage = GraphicsUtil.loadImage("image/1up");
        lifeSprite = new SpriteSheetLoader("/sprite/life.sprite", lifeImage);
        spawnX = GraphicsUtil.randomInt(320);
        spawnY = GraphicsUtil.randomInt(240);
        // The life item starts 1200 above its random y, the highest start of all the objects.
        lifeItem = new LifeItem(lifeSprite, spawnX, spawnY - 1200);
        topUiImage = GraphicsUtil.loadImage("image/shangUI");
        bottomUiImage = GraphicsUtil.loadImage("image/xiaUI");
        lifeDigitsImage = GraphicsUtil.loadImage("image/shengmingshuzi");
        scoreDigitsImage = GraphicsUtil.loadImage("image/fenshushuzi");
        timerImage = GraphicsUtil.loadImage("image/daojishi");
        gameOverImage = GraphicsUtil.loadImage("image/youxijiehshu");
        clearImage = GraphicsUtil.loadImage("image/mubiaodacheng");
        readyImage = GraphicsUtil.loadImage("image/reday");
        countdown3Image = GraphicsUtil.loadImage("image/3!");
        countdown2Image = GraphicsUtil.loadImage("image/2!");
        countdown1Image = GraphicsUtil.loadImage("image/1!");
        goImage = GraphicsUtil.loadImage("image/GO!");
        bonusTextImage = GraphicsUtil.loadImage("image/jiafenwenzi");
        tutorialImage = GraphicsUtil.loadImage("image/jiaocheng");
        restartImage = GraphicsUtil.loadImage("image/chongxinkaishi");
        menuBackImage = GraphicsUtil.loadImage("image/fanhuicaidan");
        okImage = GraphicsUtil.loadImage("image/queding");
        levelUpImage = GraphicsUtil.loadImage("image/dengjitisheng");
        arrowImage = GraphicsUtil.loadImage("image/jiantou");
        menuFrameImage = GraphicsUtil.loadImage("image/caidankuang");
        menuImage = GraphicsUtil.loadImage("image/caidan");
        infiniteImage = GraphicsUtil.loadImage("image/wuxianda");
        reviveImage = GraphicsUtil.loadImage("image/siwangguangxiao");
        reviveSprite = new SpriteSheetLoader("/sprite/fuhuo.sprite", reviveImage);
        // The revive effect player is created once here and reused for every life lost in this
        // scene.
        reviveAnim = new SpritePlayer(reviveSprite);
    }

    /**
     * Creates the two-slot image and sprite arrays before loadAssets fills them.
     */
    public GameScene()
    {
        this.speciesImages = new Image[2];
        this.speciesSprites = new SpriteSheetLoader[2];
        this.stoneImages = new Image[2];
        this.stoneSprites = new SpriteSheetLoader[2];
        this.playerStartY = 205;
        this.loadAssets();
    }

    /**
     * Same setup as the other constructor, except that controller.loadData runs with 4 before any
     * assets load.
     */
    public GameScene(final GameMenu controller, final GameCanvas2 gameCanvas2) {
        this.speciesImages = new Image[2];
        this.speciesSprites = new SpriteSheetLoader[2];
        this.stoneImages = new Image[2];
        this.stoneSprites = new SpriteSheetLoader[2];
        this.playerStartY = 205;
        controller.loadData((byte) 4);
        this.loadAssets();
    }

    /**
     * Draws one frame from back to front: player, diamond, life item, ores, wing, stones, clew,
     * the revive effect, and then either the tutorial or the HUD with its overlays, followed by
     * the countdown. It also changes state as it draws. It advances animation frames, clears the
     * one-frame point flags, increases GameMenu.stateTick, and moves state 0 to 1 on any level
     * other than 0.
     */
    public final void render()
    {
        this.player.painter.paint(GameCanvas2.graphics);

        // Sequence 16 is the revive animation, whose frames update advances while resetting.
        // Skipping it here steps that sequence only once per tick.
        if (this.player.painter.getSequenceId() != 16)
        {
            this.player.painter.nextFrame();
        }

        this.diamond.view.paint(GameCanvas2.graphics);

        if (this.lifeItem != null)
        {
            this.lifeItem.view.paint(GameCanvas2.graphics);
        }

        for (int index = 0; index < this.ores.length; ++index)
        {
            this.ores[index].view.paint(GameCanvas2.graphics);
        }

        if (this.wing != null)
        {
            this.wing.painter.paint(GameCanvas2.graphics);
        }

        for (int index = 0; index < this.stones.length; ++index)
        {
            this.stones[index].painter.paint(GameCanvas2.graphics);
        }

        if (this.clew != null)
        {
            this.clew.view.paint(GameCanvas2.graphics);
        }

        // The effect is switched off after every draw, and update switches it on again each tick
        // while resetting, so it shows only during a revive.
        this.reviveAnim.paint(GameCanvas2.graphics);
        this.reviveAnim.nextFrame();
        this.reviveAnim.setActive(false);

        if (this.state == 0)
        {
            // Only level 0 waits on the tutorial. Other levels move to the countdown on their
            // first render, and the state 1 block below draws in that same call.
            if (level == 0)
            {
                GameMenu.stateTick++;
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.tutorialImage, 160, 120, 3);

                // The prompt is hidden one frame in ten, so it blinks.
                if ((GameMenu.stateTick % 10) != 0)
                {
                    DrawUtil.drawText(GameCanvas2.graphics, "按任意键继续", 20, 200, 0xFFFFFF, 36);
                }
            }
            else
            {
                ++this.state;
            }
        }
        else
        {
            DrawUtil.drawImageAt(GameCanvas2.graphics, this.topUiImage, 0, 0, 0);
            DrawUtil.drawImageAt(GameCanvas2.graphics, this.bottomUiImage, 316, 240, 40);
            // Each digit strip is split into ten cells of equal width, one per digit.
            DrawUtil.drawNumber(GameCanvas2.graphics, this.lifeDigitsImage, lives, 178, 236, this.lifeDigitsImage.getWidth() / 10, this.lifeDigitsImage.getHeight(), 2,
                                false, 40);
            DrawUtil.drawNumber(GameCanvas2.graphics, this.scoreDigitsImage, score, 300, 220, this.scoreDigitsImage.getWidth() / 10, this.scoreDigitsImage.getHeight(),
                                2, false, 40);

            // Levels 0 to 8 show the target and the clock; later levels show one fixed image in
            // their place.
            if (level <= 8)
            {
                DrawUtil.drawNumber(GameCanvas2.graphics, this.scoreDigitsImage, targetScore, 300, 233, this.scoreDigitsImage.getWidth() / 10,
                                    this.scoreDigitsImage.getHeight(), 2, false, 40);
                DrawUtil.drawNumber(GameCanvas2.graphics, this.timerImage, timeLeft, 222, 230, this.timerImage.getWidth() / 10, this.timerImage.getHeight(), 2, false,
                                    40);
            }
            else
            {
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.infiniteImage, 230, 230, 40);
            }
            DrawUtil.drawNumber(GameCanvas2.graphics, this.scoreDigitsImage, level + 1, 180, 216, this.scoreDigitsImage.getWidth() / 10, this.scoreDigitsImage.getHeight(),
                                2, false, 40);

            if (this.showDiamondPoints)
            {
                // The bonus strip is split into eleven cells; the first cell is drawn 15 pixels
                // left of the number, with both 55 pixels above the player.
                DrawUtil.drawImageAligned(GameCanvas2.graphics, this.bonusTextImage, this.player.posX - 15, this.player.posY - 55, 0, 0, this.bonusTextImage.getWidth() / 11,
                                   this.bonusTextImage.getHeight(), 0);
                DrawUtil.drawNumber(GameCanvas2.graphics, this.bonusTextImage, this.diamondPoints + 1, this.player.posX, this.player.posY - 55,
                                    this.bonusTextImage.getWidth() / 11, this.bonusTextImage.getHeight(), 2, false, 0);
                this.showDiamondPoints = false;
            }

            if (this.showSmallOrePoints)
            {
                DrawUtil.drawImageAligned(GameCanvas2.graphics, this.bonusTextImage, this.player.posX - 15, this.player.posY - 55, 0, 0, this.bonusTextImage.getWidth() / 11,
                                   this.bonusTextImage.getHeight(), 0);
                DrawUtil.drawNumber(GameCanvas2.graphics, this.bonusTextImage, this.smallOrePoints + 1, this.player.posX, this.player.posY - 55,
                                    this.bonusTextImage.getWidth() / 11, this.bonusTextImage.getHeight(), 2, false, 0);
                this.showSmallOrePoints = false;
            }

            if (this.showLargeOrePoints)
            {
                DrawUtil.drawImageAligned(GameCanvas2.graphics, this.bonusTextImage, this.player.posX - 15, this.player.posY - 55, 0, 0, this.bonusTextImage.getWidth() / 11,
                                   this.bonusTextImage.getHeight(), 0);
                DrawUtil.drawNumber(GameCanvas2.graphics, this.bonusTextImage, this.largeOrePoints + 1, this.player.posX, this.player.posY - 55,
                                    this.bonusTextImage.getWidth() / 11, this.bonusTextImage.getHeight(), 2, false, 0);
                this.showLargeOrePoints = false;
            }

            if (this.gameOver)
            {
                // Dims the whole 320x240 screen with a translucent fill before the game-over menu
                // is drawn over it.
                DrawUtil.fillScreen(GameCanvas2.graphics, 0, 0, 320, 240, 4409415, 200);

                if (this.confirmOpen)
                {
                    DrawUtil.drawText(GameCanvas2.graphics, "是否返回主菜单？", 160, 100, 0xFFFFFF, 33);
                    DrawUtil.drawText(GameCanvas2.graphics, "是", 160, 120, 0xFFFFFF, 33);
                    DrawUtil.drawText(GameCanvas2.graphics, "否", 160, 140, 0xFFFFFF, 33);

                    // A pair of arrows at x 90 and x 230 frames the chosen answer row.
                    switch (this.confirmSelection)
                    {
                        case 0:
                            DrawUtil.drawImageAt(GameCanvas2.graphics, this.arrowImage, 90, 110, 3);
                            DrawUtil.drawImage(GameCanvas2.graphics, this.arrowImage, 230, 110, (byte) 4, 3);
                            break;
                        case 1:
                            DrawUtil.drawImageAt(GameCanvas2.graphics, this.arrowImage, 90, 130, 3);
                            DrawUtil.drawImage(GameCanvas2.graphics, this.arrowImage, 230, 130, (byte) 4, 3);
                            break;
                    }
                }
                else
                {
                    // The tick count grows only while the game-over menu shows, not while the
                    // confirm dialog shows.
                    GameMenu.stateTick++;
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.gameOverImage, 160, 40, 3);
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.restartImage, 160, 70, 3);
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.menuBackImage, 160, 100, 3);

                    // Arrows mark row 0 (restart) at y 70 or row 1 (return to menu) at y 100.
                    switch (this.menuSelection)
                    {
                        case 0:
                            DrawUtil.drawImageAt(GameCanvas2.graphics, this.arrowImage, 90, 70, 3);
                            DrawUtil.drawImage(GameCanvas2.graphics, this.arrowImage, 230, 70, (byte) 4, 3);
                            break;
                        case 1:
                            DrawUtil.drawImageAt(GameCanvas2.graphics, this.arrowImage, 90, 100, 3);
                            DrawUtil.drawImage(GameCanvas2.graphics, this.arrowImage, 230, 100, (byte) 4, 3);
                            break;
                    }
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.okImage, 7, 233, 36);
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.menuFrameImage, 2, 237, 36);
                }
            }
            else
            {
                // The menu softkey is not drawn while GameMenu.state is 8.
                if (GameMenu.state != 8)
                {
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.menuImage, 7, 233, 36);
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.menuFrameImage, 2, 237, 36);
                }
            }

            if (this.levelClear)
            {
                GameMenu.stateTick++;

                if (level <= 8)
                {
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.clearImage, 160, 40, 3);
                }
                else
                {
                    DrawUtil.drawImageAt(GameCanvas2.graphics, this.levelUpImage, 160, 40, 3);
                }

                // This prompt shows on one frame in five, while the tutorial prompt is hidden on
                // one frame in ten.
                if ((GameMenu.stateTick % 5) == 0)
                {
                    DrawUtil.drawText(GameCanvas2.graphics, "按任意键继续", 160, 120, 0xFFFFFF, 33);
                }
            }
        }
        // Tested after the HUD branch, so the countdown draws on top of it. The values 15, 22 to
        // 23, 30 to 31 and 38 and up fall in no range and draw nothing, which leaves short blanks
        // between images; for example, readyCounter 26 shows the second countdown image.
        if (this.state == 1)
        {
            if (this.readyCounter < 15)
            {
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.readyImage, 160, 70, 3);
            }
            else if ((this.readyCounter > 15) && (this.readyCounter < 22))
            {
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.countdown3Image, 160, 120, 3);
            }
            else if ((this.readyCounter > 23) && (this.readyCounter < 30))
            {
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.countdown2Image, 160, 120, 3);
            }
            else if ((this.readyCounter > 31) && (this.readyCounter < 38))
            {
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.countdown1Image, 160, 120, 3);
            }
            else if ((this.readyCounter > 38) && (this.readyCounter < 46))
            {
                DrawUtil.drawImageAt(GameCanvas2.graphics, this.goImage, 160, 120, 3);
            }
        }
    }

    /**
     * Key press handler. In state 0 it leaves the tutorial, during the countdown it does nothing,
     * and in play it lets the player read its direction unless frozen. States 3 and 4 fall through
     * without any action.
     */
    public final void onPress()
    {
        switch (this.state)
        {
            case 0:

                ++this.state;
                return;
            case 1:
                break;
            case 2:

                if (!GameScene.frozen)
                {
                    this.player.updateDirection();
                    return;
                }
                break;
        }
    }

    /**
     * Touch handler matching onPress. In play it does not move the player itself; a tap in one of
     * the two 100x40 areas at the top corners queues a key code for GameCanvas2 to handle.
     */
    public final void onTap()
    {
        switch (this.state)
        {
            case 0:
                ++this.state;
                return;
            case 1:
                break;
            case 2:

                if (!GameScene.frozen)
                {
                    // The top-left and top-right areas act as the -3 and -4 key codes
                    if (GraphicsUtil.pointInRect(GameCanvas2.pointerX, GameCanvas2.pointerY, 0, 0, 100, 40))
                    {
                        GameCanvas2.pendingKey = -3;
                        break;
                    }
                    if (GraphicsUtil.pointInRect(GameCanvas2.pointerX, GameCanvas2.pointerY, 220, 0, 100, 40))
                    {
                        GameCanvas2.pendingKey = -4;
                    }
                }
                break;
        }
    }

    /**
     * Stops sideways movement by clearing both direction flags on the player.
     */
    public final void clearPlayerFlags()
    {
        this.player.movingRight = false;
        this.player.movingLeft = false;
    }

    /**
     * Clears both direction flags, with the same effect as clearPlayerFlags.
     */
    public final void resetPlayerFlags()
    {
        this.player.movingRight = false;
        this.player.movingLeft = false;
    }

    /**
     * Advances the scene by one tick. In state 1 it only counts the countdown, and outside state 2
     * it does nothing. In play it runs in this order: clock, level result, bonus and freeze
     * timers, movement, catches and hits, recycling of objects past the bottom, the player's own
     * update and the revive sequence.
     */
    public final void update()
    {
        // Ready countdown
        if (state == 1)
        {
            // Calls with readyCounter 0 to 45 only count up, and the 47th call switches to play,
            // so the countdown lasts 47 ticks. Resetting the counter readies it for the next
            // countdown.
            if (readyCounter < 46)
            {
                readyCounter++;
                return;
            }
            state++;
            readyCounter = 0;
            return;
        }

        if (state != 2)
        {
            return;
        }

        // Timer update
        if (timeLeft > 0 && tickCounter <= 10)
        {
            tickCounter++;
            if (tickCounter % 10 == 0)
            {
                timeLeft--;
                tickCounter = 0;
            }
        }

        // Level completion check
        if (level <= 8)
        {
            // On timed levels, reaching 0 below the target means game over (state 3). Reaching 0
            // at or above the target clears the level (state 4), so it does not end early once the
            // target is met.
            if ((timeLeft == 0 && score < targetScore) && level <= 8)
            {
                gameOver = true;
                state = 3;
            }
            else if ((timeLeft == 0 && score >= targetScore) && level <= 8 && !gameOver && lives >= 0)
            {
                levelClear = true;
                state = 4;
            }
        }
        else
        {
            // Past level 8, each time the clock runs out the level goes up and the clock restarts
            // at 60; level 9 with 2 lives at time 0 becomes level 10. With 0 lives the clock stays
            // at 0 and nothing changes.
            if (timeLeft == 0 && lives != 0)
            {
                level++;
                timeLeft = 60;
            }
        }

        // Bonus timer
        if (bonusActive)
        {
            // Bonus mode lasts 30 ticks from the clew pickup.
            frameCounter++;
            if (frameCounter >= 30)
            {
                bonusActive = false;
                frameCounter = 0;
            }
        }

        // A game over set earlier in this tick stops it here, after the bonus timer, so nothing
        // moves. Later ticks return at the state check.
        if (gameOver)
            return;

        // Freeze counter
        if (frozen)
        {
            pausedFrames++;
        }

        // A small stone resets pausedFrames, so its freeze lasts 20 ticks from the hit.
        if (pausedFrames >= 20)
        {
            frozen = false;
            pausedFrames = 0;
        }

        // Move the diamond
        this.diamond.posY += diamond.velocity;
        this.diamond.view.setOffset(this.diamond.posX, this.diamond.posY);
        this.diamond.view.nextFrame();

        // Move stones, ore and items
        for (int i = 0; i < stones.length; i++)
            this.stones[i].paint();

        for (int i = 0; i < this.ores.length; i++)
        {
            Unit unit = this.ores[i];
            // Each ore falls by its own speed and its view is placed at the new position.
            unit.y += unit.speed;
            unit.view.setOffset(unit.x, unit.y);
        }

        if (this.lifeItem != null)
        {
            LifeItem item = this.lifeItem;
            item.posY += item.velocity;
            item.view.setOffset(item.posX, item.posY);
            item.view.nextFrame();
        }

        if (this.wing != null)
            this.wing.paint();

        if (this.clew != null)
        {
            Entity clew = this.clew;
            clew.y += clew.speed;
            clew.view.setOffset(clew.x, clew.y);
            clew.view.nextFrame();
        }


        // During the revive sequence no catch or hit is tested, so the player can neither score
        // nor be hit again until it ends.
        if (!resetting && this.player.painter.getSequenceId() != 16)
        {
            for (int i = 0; i < this.ores.length; i++)
            {
                // A small ore gives 1 point and a large ore 4. The caught ore is replaced in its
                // slot at a random x with y 0, so a new ore appears at the top edge at once rather
                // than above it.
                if (this.player.painter.collidesWith(this.ores[i].view, 0, 0, true))
                {
                    if (ores[i].kind == 0)
                    {
                        showSmallOrePoints = true;
                        score++;
                    }
                    if (ores[i].kind == 1)
                    {
                        showLargeOrePoints = true;
                        score += 4;
                    }
                    this.ores[i] = null;
                    this.spawnX = GraphicsUtil.randomInt(320);
                    spawnType = GraphicsUtil.randomInt(this.spawnRange);
                    if (spawnType <= 80)
                    {
                        spawnType = 0;
                    }
                    if (spawnType > 80)
                    {
                        spawnType = 1;
                    }
                    this.ores[i] = new Unit(this.speciesSprites[spawnType], spawnX, 0, spawnType);
                }
            }

            // The diamond gives 8 points and is replaced right away at spawnY - 480, above the
            // screen again.
            if (this.player.painter.collidesWith(this.diamond.view, 0, 0, true))
            {
                diamond = null;
                showDiamondPoints = true;
                score += 8;
                spawnX = GraphicsUtil.randomInt(320);
                spawnY = GraphicsUtil.randomInt(240);
                this.diamond = new Diamond(diamondSprite, spawnX, spawnY - 480);
            }

            for (int i = 0; i < this.stones.length; i++)
            {
                if (this.player.painter.collidesWith(this.stones[i].painter, 0, 0, true))
                {
                    // A small stone freezes the player for 20 ticks and cancels the wing effect.
                    if (stones[i].kind == 0)
                    {
                        frozen = true;
                        pausedFrames = 0;
                        wingActive = false;
                    }
                    else if (this.stones[i].kind == 1)
                    {
                        // A large stone with lives left takes one and starts the revive sequence.
                        // At 0 lives it only freezes; resetting stays false, so the 20-tick
                        // counter lifts that freeze.
                        if (lives != 0)
                        {
                            lives--;
                            bonusActive = false;
                            wingActive = false;
                            frozen = true;
                            resetting = true;
                        } else if (lives == 0)
                        {
                            bonusActive = false;
                            wingActive = false;
                            frozen = true;
                        }
                    }
                    // Any stone that hits, of either kind, is replaced in its slot with a new
                    // random kind above the screen.
                    this.stones[i] = null;
                    spawnX = GraphicsUtil.randomInt(320);
                    spawnY = GraphicsUtil.randomInt(240);
                    stoneType = (byte) GraphicsUtil.randomInt(stoneRange);
                    if (stoneType <= 70)
                    {
                        stoneType = 0;
                    }
                    if (stoneType > 70)
                    {
                        stoneType = 1;
                    }
                    this.stones[i] = new FallingSprite(stoneSprites[stoneType], spawnX, spawnY - 480, stoneType);
                }
            }

            // The life item can be caught once per level. The item and its assets are dropped and
            // not spawned again, and later null checks skip it.
            if (this.lifeItem != null && this.player.painter.collidesWith(this.lifeItem.view, 0, 0, true))
            {
                lifeItem = null;
                lifeSprite      = null;
                lifeImage       = null;
                lives          += 1;
            }

            // The wing is a one-time pickup like the life item; catching it sets wingActive.
            if (wing != null && this.player.painter.collidesWith(wing.painter, 0, 0, true))
            {
                wing= null;
                wingSprite      = null;
                wingImage       = null;
                wingActive      = true;
            }

            // The clew is also a one-time pickup. Catching it starts the 30-tick bonus.
            if (this.clew != null && this.player.painter.collidesWith(this.clew.view, 0, 0, true))
            {
                this.clew      = null;
                this.clewSprite = null;
                this.clewImage  = null;
                bonusActive     = true;
            }
        }

        // Ore past y 205, the player's height, counts in missedOres and is replaced at the top.
        for (int i = 0; i < this.ores.length; i++)
        {
            if (this.ores[i].y - 20 >= 185)
            {
                ores[i]=null;
                missedOres++;
                spawnX = GraphicsUtil.randomInt(320);
                spawnType = GraphicsUtil.randomInt(this.spawnRange);
                if (spawnType <= 80)
                {
                    spawnType = 0;
                }
                if (spawnType > 80)
                {
                    spawnType = 1;
                }
                this.ores[i] = new Unit(this.speciesSprites[spawnType], spawnX, 0, spawnType);
            }
        }

        // The wing, clew and life item are dropped rather than respawned once they pass the same
        // line as the ores.
        if (this.wing != null && this.wing.posY - 20 >= 185)
        {
            wing = null;
            wingSprite = null;
            wingImage = null;
        }

        for (int i = 0; i < this.stones.length; i++)
        {
            // Stones must fall 80 pixels further than the other objects, past y 285, before they
            // are replaced.
            if (this.stones[i].posY - 20 >= 265)
            {
                this.stones[i] = null;
                spawnX = GraphicsUtil.randomInt(320);
                spawnY = GraphicsUtil.randomInt(240);
                stoneType = (byte) GraphicsUtil.randomInt(stoneRange);
                if (stoneType <= 70)
                {
                    stoneType = 0;
                }
                if (stoneType > 70)
                {
                    stoneType = 1;
                }
                this.stones[i] = new FallingSprite(stoneSprites[stoneType], spawnX, spawnY - 480, stoneType);
            }
        }

        if (this.clew != null && this.clew.y - 20 >= 185)
        {
            this.clew = null;
            clewSprite = null;
            clewImage = null;
        }

        // The diamond is never dropped; once it passes y 205 it is replaced above the screen, so
        // one diamond is always in play.
        if (this.diamond.posY - 20 >= 185)
        {
            this.diamond = null;
            spawnX = GraphicsUtil.randomInt(320);
            spawnY = GraphicsUtil.randomInt(240);
            this.diamond = new Diamond(diamondSprite, spawnX, spawnY - 480);
        }

        if (this.lifeItem != null && this.lifeItem.posY - 20 >= 185)
        {
            lifeItem = null;
            lifeSprite = null;
            lifeImage = null;
        }

        // The player's own update is skipped while the revive animation, sequence 16, plays.
        if (this.player.painter.getSequenceId() != 16)
        {
            this.player.update();
        }

        // Revive: the effect plays at the player's position until its last frame. The player is
        // sent to the home point and plays sequence 16 to its end, after which sequence 6 takes
        // over and the freeze and its counter are cleared.
        if (resetting)
        {
            this.reviveAnim.setOffset(this.player.posX, this.player.posY);
            this.reviveAnim.setActive(true);
            if (this.reviveAnim.getSequenceIndex() < this.reviveAnim.getSequenceLength() - 1)
            {
                this.reviveAnim.nextFrame();
            }
            else
            {
                this.reviveAnim.setActive(false);
            }
            // Testing the sequence id makes the move home and setSequence happen only on the first
            // revive tick.
            if (this.player.painter.getSequenceId() != 16)
            {
                this.player.posX = playerStartX;
                this.player.posY = this.playerStartY;
                this.player.painter.setSequence(16);
            }
            if (this.player.painter.getSequenceIndex() < this.player.painter.getSequenceLength() - 1)
            {
                this.player.painter.nextFrame();
            }
            else
            {
                resetting = false;
                frozen = false;
                pausedFrames = 0;
                this.player.painter.setSequence(6);
            }
        }
    }
}
