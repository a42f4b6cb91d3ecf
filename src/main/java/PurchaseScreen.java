/**
 * Purchase/confirmation screen. Shows the payment info for
 * {@code gameType==0} (game activation) or {@code gameType==1} (revive),
 * dispatches an SMS payment request and, once it was sent, grants the
 * purchased item.
 */
public final class PurchaseScreen {

    /**
     * Static selector read by startSend, loadList, handleKey and render. It must be set before
     * loadList runs, since it chooses the text block, title, message and reward.
     */
    public static byte gameType;

    private GameCanvas2 game;
    private GameMenu director;
    private SmsSender smsSender;

    /**
     * Set by startSend and cleared by tick once a final result arrives, which stops tick from
     * reacting to a stale result.
     */
    private static boolean smsStarted;
    /**
     * Static, so the page survives new PurchaseScreen instances.
     */
    private static byte menuState = 0; // 0=info, 1=succeeded, 2=failed, 4=sending
    private boolean confirmOpen;

    private String[][] lines;
    private int lineCount;
    private int pageIndex;
    private int pageCount;
    private int visibleRows;

    private int textLeft;
    private int listHeight;
    private int boxTop;
    private int boxHeight;
    private int boxX;
    private int firstRowY;
    private int listAreaHeight;
    private int baseMargin = 10;
    private int pad = 4;
    private int titleY = 7;
    private int titleHeight = 24;
    /**
     * Evaluated at field initialisation as 7 + 24 + 4 = 35, before the constructor body uses it.
     */
    private int boxBase = titleY + titleHeight + pad;

    public PurchaseScreen(GameCanvas2 game, GameMenu director) {
        // With a font height of 16, boxTop is 52, boxHeight is 240 - 52 - 8 = 180, and
        // listAreaHeight is 180 - 35 - 4 = 141.
        this.boxTop = GameCanvas.fontHeight * 3 + pad;
        this.boxHeight = 240 - boxTop - (pad << 1);
        this.listAreaHeight = boxHeight - boxBase - pad;
        this.game = game;
        this.director = director;
        this.smsSender = new SmsSender();
    }

    /**
     * A gameType other than 0 or 1 leaves whatever number and text were set before. Each call
     * starts a new thread on the same sender instance.
     */
    private void startSend() {
        switch (gameType) {
            case 0: smsSender.setPhoneNumber("10086");  smsSender.setMessageText("100"); break;
            case 1: smsSender.setPhoneNumber("10086");  smsSender.setMessageText("90");  break;
        }
        // Sending runs off the UI thread, and tick polls the sender's result each frame.
        new Thread(smsSender).start();
        smsStarted = true;
    }

    /**
     * Must run before render, which reads lines, lineCount and visibleRows.
     */
    public final void loadList() {
        this.confirmOpen = false;
        this.boxX = baseMargin << 1;
        // boxX is 20, so the wrap width is 320 - 80 = 240 pixels.
        textLeft = 320 - ((boxX << 1) * 2);

        int visHeight   = listAreaHeight;
        this.firstRowY = boxBase + pad;
        listHeight  = visHeight - pad;
        listHeight += 60;
        this.pageCount = 1;

        String payText = GraphicsUtil.readStringResource("info_pay.bmt");
        this.lines = new String[this.pageCount][];

        for (int pg = 0; pg < this.pageCount; pg++) {
            switch (gameType) {
                case 0:
                    lines[pg] = GraphicsUtil.wrapText(
                            GraphicsUtil.extractBetween(payText, "[激活游戏]", "!!", 0),
                            GameCanvas.font, textLeft);
                    break;
                case 1:
                    lines[pg] = GraphicsUtil.wrapText(
                            GraphicsUtil.extractBetween(payText, "[原地复活]", "!!", 0),
                            GameCanvas.font, textLeft);
                    break;
            }
        }
        this.lineCount = lines[0].length;
        this.visibleRows = listHeight / GameCanvas.fontHeight;
        this.pageIndex = 0;
    }

    public final void handleKey(int keyCode) {
        // While the confirmation dialog is open it takes every key. -6 starts the send and -7
        // returns to the info page.
        if (this.confirmOpen) {
            switch (keyCode) {
                case -7: // back
                    this.confirmOpen = false;
                    menuState         = 0;
                    break;
                case -6: // confirm
                    // Blocks a second send while one is in progress.
                    if (menuState != 4) {
                        menuState         = 4;
                        startSend();
                        this.confirmOpen = false;
                    }
                    break;
            }
            return;
        }

        switch (menuState) {
            case 0: // info page
                switch (keyCode) {
                    case -7: // back
                        game.switchScene((byte) 2);
                        break;
                    case -6: // confirm purchase
                        this.confirmOpen = true;
                        break;
                }
                break;
            case 1: // succeeded
                switch (keyCode) {
                    case -6:
                        menuState = 0;
                        // Activation records the score, sets endingSeen, saves two slots and
                        // switches scenes. Revive records the score, saves one slot, builds a
                        // fresh scene and sets lives to 10.
                        switch (gameType) {
                            case 0:
                                director.recordScore(GameScene.score);
                                game.queueTransition((byte) 3);
                                game.scene = new GameScene(director, game);
                                GameCanvas2.endingSeen = true;
                                director.saveData((byte) 2);
                                director.saveData((byte) 3);
                                game.switchScene((byte) 3);
                                break;
                            case 1:
                                game.queueTransition((byte) 12);
                                director.recordScore(GameScene.score);
                                game.queueTransition((byte) 3);
                                director.saveData((byte) 2);
                                game.scene = new GameScene(director, game);
                                GameScene.lives = 10;
                                break;
                        }
                        break;
                }
                break;
            case 2: // failed
                switch (keyCode) {
                    case -7: // back
                        game.switchScene((byte) 2);
                        break;
                    case -6:
                        // On the failed page, confirm retries the send directly, without the
                        // confirmation dialog.
                        if (menuState != 4) {
                            menuState = 4;
                            startSend();
                            director.recordScore(GameScene.score);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Called every frame. It clears the sender's done flag once a finished send no longer reports
     * 4.
     */
    public final void tick() {
        if (smsSender.isDone() && smsSender.getResult() != 4) {
            smsSender.markBusy(false);
        }
        // Result 1 leaves the sending state for the succeeded page, results 2 and 3 for the failed
        // page. Resetting the result stops the next tick from repeating the switch.
        if (smsStarted && smsSender.getResult() == 1) {
            smsStarted = false;
            menuState   = 1;
            smsSender.resetResult((byte) 0);
        } else if (smsStarted && (smsSender.getResult() == 2 || smsSender.getResult() == 3)) {
            smsStarted = false;
            menuState   = 2;
            smsSender.resetResult((byte) 0);
        }
    }

    public final void render(javax.microedition.lcdui.Graphics g) {
        // The dialog covers the whole screen and suppresses the page beneath it.
        if (this.confirmOpen) {
            DrawUtil.fillRect(g, 0, 0, 320, 240, 0);
            DrawUtil.drawOutlinedText(g, "是否确定购买?",
                    160, 120, 0, 16777215, 33);
            DrawUtil.drawOutlinedText(g, "确定",
                    18, 237, 0, 16777215, 33);
            DrawUtil.drawOutlinedText(g, "返回",
                    302, 237, 0, 16777215, 33);
            return;
        }
        if (menuState == 0) {
            String title = null;
            switch (gameType) {
                case 0: title = "游戏收费"; break;
                case 1: title = "原地复活"; break;
            }
            int textBottom = 0;
            int lh = GameCanvas.fontHeight;
            if (this.visibleRows < lineCount) {
                for (int i = 0; i < this.visibleRows + textBottom; i++) {
                    int rowY = firstRowY + i * lh;
                    if (this.visibleRows + textBottom <= lineCount) {
                        DrawUtil.drawText(g, lines[0][i], boxX + 23, rowY, 16777215, 0);
                    }
                }
            } else {
                for (int i = 0; i < lineCount; i++) {
                    int rowY = firstRowY + i * lh;
                    DrawUtil.drawText(g, lines[0][i], boxX + 23, rowY, 16777215, 0);
                }
            }
            DrawUtil.drawOutlinedText(g, title, 160, titleY + 1, 0, 16777215, 17);
            DrawUtil.drawText(g, "确定", 3, 237, 16777215, 36);
            DrawUtil.drawText(g, "返回", 320 - 3, 237, 16777215, 40);
        } else if (menuState == 4) {
            // Shown while menuState is 4, from startSend until tick sees result 1, 2 or 3.
            DrawUtil.drawText(g, "发送中...", 320, 240, 16777215, 33);
        } else if (menuState == 1) {
            DrawUtil.drawOutlinedText(g, "购买成功!", 160, 120, 0, 16777215, 33);
            DrawUtil.drawText(g, "确定", 3, 237, 16777215, 36);
        } else if (menuState == 2) {
            DrawUtil.drawOutlinedText(g, "购买失败!", 160, 120, 0, 16777215, 33);
        }
    }
}
