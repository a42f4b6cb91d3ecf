public final class Entity {
	public int x;
	public int y;
	// 速度
	public int speed;
	// 播放器
	public SpritePlayer view;

	public Entity(final SpriteSheetLoader sprite, final int x, final int y) {
		// Always 7, whatever the current level.
		speed = 7;
		view = new SpritePlayer(sprite);
		this.x = x;
		this.y = y;
	}
}
