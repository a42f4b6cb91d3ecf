/**
 * Full-screen canvas that passes key and pointer events to the shared GameCanvas2 and drives it
 * from its own thread. initGame must run before startEngine, because the loop, paint and the event
 * handlers all use the game and menu that it builds. Each pass calls handleInput then update, asks
 * for a repaint of a 320x240 area, and sleeps out the rest of a 100 ms frame. The checks on
 * GameMenu.state (3 and 14) decide when a handler touches the scene or pauses the game.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {

	// 游戏菜单
	public GameMenu menu;
	private javax.microedition.lcdui.Display engine;
	// 游戏画板
	private GameCanvas2 game;
	// 每个循环处理时间
	private long frameTime;
	private long frameStart_time;
	// 字体
	public static javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(0, 0, 8);
	public static final int fontHeight = font.getHeight();

	protected GameCanvas() {
		super(false);
		// 是否全屏
		setFullScreenMode(true);
		
	}

	// 初始化游戏
	public final void initGame() {
		menu = new GameMenu();
		game = new GameCanvas2();
		menu.attachGame(game);
		game.init(menu);
	}

	// 开始运行游戏
	public final void startEngine(final javax.microedition.lcdui.Display engine) {
		this.engine = engine;
		this.engine.setCurrent(this);
		new Thread(this).start();
	}

	// 当转入后台时触发事件
	protected final void hideNotify() {
		if (GameMenu.state != 14) {
			System.gc();
			this.game.paused = true;
			menu.pauseMusic((byte) 1);
		}
	}

	// 按键按下触发事件
	protected final void keyPressed(final int n) {
		//n是键码值
		game.pendingKey = n;
		//响应按键
		game.handleInput();
	}

	// 按键抬起触发事件
	protected final void keyReleased(final int n) {
		this.game.pointerPressed = n;
		if (GameMenu.state == 3) {
			this.game.scene.clearPlayerFlags();
		}
	}

	// 绘屏
	public final void paint(final javax.microedition.lcdui.Graphics o) {
		this.game.paint(o);
	}

	// 触屏按下触发事件
	protected final void pointerPressed(final int ox, final int oy) {
		game.pointerX = ox;
		game.pointerY = oy;
	}

	// 触屏抬起触发事件
	protected final void pointerReleased(final int ox, final int oy) {
		this.game.pointerX = ox;
		this.game.pointerY = oy;
		if (GameMenu.state == 3) {
			this.game.scene.resetPlayerFlags();
		}
	}

	// 游戏主循环
	public final void run() {
		while (_Project.running) {
			frameStart_time = System.currentTimeMillis();
			
			game.handleInput();
			game.update();

			repaint(0, 0, 320, 240);
			
			frameTime = System.currentTimeMillis() - frameStart_time;
			// A frame that takes 30 ms sleeps for 70 ms, while one that takes 100 ms or more goes
			// straight to the next frame.
			if (frameTime < 100L) {
				try {
					Thread.sleep(100L - frameTime);
				} catch (Exception ex) {
				}
			}
		}
	}
}
