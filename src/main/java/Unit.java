public final class Unit {
	public int x;
	public int y, kind;
	// 播放器
	public SpritePlayer view;
	public byte speed;

	public Unit(final SpriteSheetLoader sprite, final int x, final int y, final int kind) {
		this.view = new SpritePlayer(sprite);
		this.x = x;
		this.y = y;
		this.kind = kind;
		// Speed comes from the global GameScene.level, not an argument: 6 at levels 0-1,
		// one more every two levels, and 11 from level 10.
		switch (GameScene.level) {
		case 0: {
			speed = 6;
			break;
		}
		case 1: {
			speed = 6;
			break;
		}
		case 2: {
			speed = 7;
			break;
		}
		case 3: {
			speed = 7;
			break;
		}
		case 4: {
			speed = 8;
			break;
		}
		case 5: {
			speed = 8;
			break;
		}
		case 6: {
			speed = 9;
			break;
		}
		case 7: {
			speed = 9;
			break;
		}
		case 8: {
			speed = 10;
			break;
		}
		case 9: {
			speed = 10;
			break;
		}
		default: {
			speed = 11;
			break;
		}
		}
	}
}
