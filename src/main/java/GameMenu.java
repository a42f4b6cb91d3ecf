/*
 * Runs the menu state machine, the scrollable text panels, the background music and the saved
 * records. State lives in static fields (state, prevState, nextState, stateTick, transitioning)
 * that other classes read, and enterState is where it changes and its counters reset. attachGame
 * must be given the game canvas before enterState, which writes into it. attachGame also loads the
 * saved ending flag and the high-score table. Each of the three record stores holds only record 1.
 * That record is a -1 placeholder until saveData overwrites it, and loadData checks for it before
 * reading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameMenu {
	public static byte state = -1;
	public static byte prevState;
	public static byte nextState;
	// 状态帧数
	public byte stateFrames;
	public static int stateTick;
	public static boolean transitioning;

	private GameCanvas2 game;

	public byte lastMenu;
	public String[][] pages;
	public byte pageCount;
	public int itemX, itemY, selX, selY, itemWidth, itemHeight;
	public byte pageIndex = 0;
	private Player player;
	public String[] musicTitles;
	public int[] topScores;
	public int[] topLevels;
	public int scroll;
	public boolean musicOn;
	// 数据仓库
	private javax.microedition.rms.RecordStore store;

	public GameMenu() {
		musicTitles = new String[] { "音乐" };

		topScores = new int[5];
		topLevels = new int[5];
	}

	/**
	 * Returns null when the name is longer than the 32-character RMS limit or opening fails. A
	 * new, empty store gets a one-byte record of -1, so record 1 exists for setRecord and
	 * getRecord, and the -1 marks that nothing has been saved yet.
	 */
	private static javax.microedition.rms.RecordStore openRecord(final String s) {
		javax.microedition.rms.RecordStore recordStore = null;
		if (s.length() > 32) {
			return recordStore;
		}
		try {
			final javax.microedition.rms.RecordStore opened = javax.microedition.rms.RecordStore.openRecordStore(s, true);
			if (opened.getNumRecords() == 0) {
				final byte[] array = { -1 };
				opened.addRecord(array, 0, array.length);
			}
			recordStore = opened;
		} catch (Exception ex) {
		}
		return recordStore;
	}

	// 重置菜单参数
	public final void reset() {
		itemX = 0;
		itemY = 0;
		itemWidth = 0;
		itemHeight = 0;
		pageCount = 0;
		scroll = 0;
		if (pages != null) {
			for (int i = 0; i < pages.length; i++) {
				if (pages[i] != null) {
					for (int j = 0; j < pages[i].length; j++) {
						pages[i][j] = null;
					}
				}
			}
			pages = null;
		}
	}

	// 加载音乐
	public final void playMusic(final byte b, final byte b2) {
		try {
			// A player is built only when none exists, so changing tracks needs closeMusic first.
			// b2 picks the file, and nothing starts playing here: startMusic does that.
			if (player == null) {
				String m = null;
				switch (b2) {
				case 1:
					m = "music/fengmian.mid";
					break;
				case 2:
					m = "music/youxijinxing.mid";
					break;
				case 3:
					m = "music/music_logo.mid";
					break;
				}
				player = Manager.createPlayer(MIDPHelper.d(this
						.getClass(), m), "audio/midi");
				player.realize();
				player.setLoopCount(-1);
				// Track 3 plays once, and the other tracks loop forever (-1).
				if (b2 == 3) {
					player.setLoopCount(1);
				} else {
					player.setLoopCount(-1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 记录分数
	public final void recordScore(final int n) {
		// topScores is kept in descending order, with topLevels matching it slot by slot; the
		// level stored is GameScene.level + 1. The new score first replaces the last slot, then
		// moves up by swapping past each lower score. Example: {50,40,30,20,10} with n = 35 gives
		// {50,40,35,30,20}.
		for (int i = 0; i < topScores.length; ++i) {
			if (i == 0) {
				// A score not above the lowest entry changes nothing and skips the save. A score
				// tied with a higher entry stays below it.
				if (n <= topScores[topScores.length - 1 - i]) {
					return;
				}
				topScores[topScores.length - 1 - i] = n;
				topLevels[topLevels.length - 1 - i] = GameScene.level + 1;
			} else if (n > topScores[topScores.length - 1 - i]) {
				final int n2 = topScores[topScores.length - 1 - i];
				final int n3 = topLevels[topLevels.length - 1 - i];
				topScores[topScores.length - 1 - i] = n;
				topLevels[topLevels.length - 1- i] = GameScene.level + 1;
				topScores[topScores.length - i] = n2;
				topLevels[topLevels.length - i] = n3;
			}
		}
		saveData((byte) 1);
	}

	// 挂接游戏画板
	public final void attachGame(final GameCanvas2 game) {
		this.game = game;
		loadData((byte) 3);
		loadData((byte) 1);
	}

	// 进入状态
	public final void enterState(final byte b) {
		prevState = state;
		nextState = -1;
		stateFrames = 0;
		// States 2 and 8 start with 5 frames, state 9 with 1 and every other state with 0.
		switch (b) {
		case 2: {
			stateFrames = 5;
			break;
		}
		case 8: {
			stateFrames = 5;
			break;
		}
		case 9: {
			stateFrames = 1;
			break;
		}
		}
		// The per-state counters and the game's scroll offset restart from zero; game must already
		// be attached.
		game.scrollOffset = 0;
		pageIndex = 0;
		stateTick = 0;
		state = b;
		transitioning = false;
	}

	// 初始化资源
	public final void loadPanel(final byte b) {

		// Sets the text box position and size, then fills pages with one page built by
		// GraphicsUtil.wrapText from a text resource and itemWidth. Any other b leaves the panel
		// fields as they were.
		switch (b) {
		case 1: {
			itemX = 44;
			itemY = 76;
			selX = itemX;
			selY = itemY;
			itemWidth = 235;
			itemHeight = 150;
			pageCount = 1;
			final String readStringResource = GraphicsUtil.readStringResource("info_help.bmt");
			pages = new String[pageCount][];
			// Only the help text between the [Control] and !! markers is used.
			pages[0] = GraphicsUtil.wrapText(
					GraphicsUtil.extractBetween(readStringResource, "[Control]", "!!", 0),
					GameCanvas.font, itemWidth);
			break;
		}
		case 2: {
			itemX = 58;
			itemY = 105;
			selX = itemX;
			selY = itemY;
			itemWidth = 160;
			itemHeight = 150;
			pageCount = 1;
			final String readStringResource = GraphicsUtil
					.readStringResource("info_about.bmt");
			pages = new String[pageCount][];
			pages[0] = GraphicsUtil.wrapText(readStringResource,
					GameCanvas.font, itemWidth);
			break;
		}
		}
	}

	// 开始播放音乐
	public final void startMusic(final byte b) {
		try {
			// This method and pauseMusic both do nothing while musicOn is false or no player
			// exists.
			if (this.musicOn && this.player != null) {
				this.player.start();
			}
		} catch (MediaException ex) {
			ex.printStackTrace();
		}
	}

	// 停止播放音乐
	public final void pauseMusic(final byte n) {
		try {
			if (this.musicOn && this.player != null) {
				this.player.stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 关闭音乐
	public final void closeMusic(final byte b) {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// 保存数据
	public final void saveData(final byte n) {
		// Each case writes into record 1 of its own store, replacing the placeholder. dataAlways
		// gets five score/level int pairs (40 bytes), dataGame gets score, level and lives (12
		// bytes), and dataPay gets one boolean. Write errors are swallowed.
		switch (n) {
		case 1: {
			store = openRecord("dataAlways");
			if (store != null) {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(
						byteArrayOutputStream);
				try {
					for (int i = 0; i < 5; ++i) {
						dataOutputStream.writeInt(topScores[i]);
						dataOutputStream.writeInt(topLevels[i]);
					}
					dataOutputStream.close();
					final byte[] byteArray = byteArrayOutputStream.toByteArray();
					store.setRecord(1, byteArray, 0,
							byteArray.length);
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			break;
		}
		case 2: {
			store = openRecord("dataGame");
			if (store != null) {
				final ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream2 = new DataOutputStream(
						byteArrayOutputStream2);
				try {
					dataOutputStream2.writeInt(GameScene.score);
					dataOutputStream2.writeInt(GameScene.level);
					dataOutputStream2.writeInt(GameScene.lives);
					dataOutputStream2.close();
					final byte[] byteArray2 = byteArrayOutputStream2.toByteArray();
					store.setRecord(1, byteArray2, 0, byteArray2.length);
					store.closeRecordStore();
				} catch (Exception ex2) {
				}
			}
			break;
		}
		case 3: {
			store = openRecord("dataPay");
			if (store != null) {
				final ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream3 = new DataOutputStream(
						byteArrayOutputStream3);
				try {
					dataOutputStream3.writeBoolean(GameCanvas2.endingSeen);
					dataOutputStream3.close();
					final byte[] byteArray3 = byteArrayOutputStream3
							.toByteArray();
					store.setRecord(1, byteArray3, 0,
							byteArray3.length);
					store.closeRecordStore();
				} catch (Exception ex3) {
				}
			}
			break;
		}
		}
	}

	// 读取数据
	public final void loadData(final byte b) {
		switch (b) {
		case 1: {
			store = openRecord("dataAlways");
			if (store != null) {
				try {
					final byte[] bt = store.getRecord(1);
					// A first byte of -1 is the placeholder from openRecord, so the current values
					// stay in place.
					if (bt[0] != -1) {
						final DataInputStream dataInputStream = new DataInputStream(
								new ByteArrayInputStream(bt));
						for (int i = 0; i < 5; ++i) {
							topScores[i] = dataInputStream.readInt();
							topLevels[i] = dataInputStream.readInt();
						}
						dataInputStream.close();
					}
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			break;
		}
		case 2: {
			store = openRecord("dataGame");
			if (store != null) {
				try {
					final byte[] bt = store.getRecord(
							1);
					if (bt[0] != -1) {
						final DataInputStream dataInputStream = new DataInputStream(
								new ByteArrayInputStream(bt));
						GameScene.score = dataInputStream.readInt();
						GameScene.level = dataInputStream.readInt();
						GameScene.lives = dataInputStream.readInt();
						dataInputStream.close();
					} else {
						GameScene.score = 0;
						System.out.println("=0");
					}
					store.closeRecordStore();
				} catch (Exception ex) {
				}
			}
			break;
		}
		case 3: {
			store = openRecord("dataPay");
			if (store != null) {
				try {
					final byte[] bt = store.getRecord(
							1);
					if (bt[0] != -1) {
						final DataInputStream dataInputStream = new DataInputStream(
								new ByteArrayInputStream(bt));
						GameCanvas2.endingSeen = dataInputStream
								.readBoolean();
						dataInputStream.close();
						store.closeRecordStore();
					}
				} catch (Exception ex) {
				}
			}
			break;
		}
		}
	}
}
