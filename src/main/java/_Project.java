/*
 * MIDlet entry point. Its constructor sets running, builds the canvas and starts the canvas's game
 * thread. exitGame clears running, which ends that thread's loop, and pauseApp pauses the game
 * through the canvas's hideNotify.
 */
import javax.microedition.midlet.MIDlet;

public class _Project extends MIDlet {

	// 本类的实例
	public static _Project instance;
	// 游戏是否正在运行
	public static boolean running;
	// 显示界面
	private GameCanvas gameCanvas;
	public _Project() {
		instance = this;
		running = true;

		gameCanvas = new GameCanvas();
		gameCanvas.initGame();
		gameCanvas.startEngine(javax.microedition.lcdui.Display.getDisplay(this));

	}

	// 退出游戏
	public final void exitGame() {
		instance = null;
		running = false;

		notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) {
		exitGame();
	}

	protected void startApp() {
	}

	protected void pauseApp() {
		if (gameCanvas.menu != null) {
			gameCanvas.hideNotify();
		}
	}
}
