public final class Entity {
	public int kind;
	public int x;
	// 速度
	public int speed;
	// 播放器
	public SpritePlayer view;

	public Entity(final SpriteSheetLoader a, final int kind, final int x) {
		// Always 7, whatever the kind or the current level.
		speed = 7;
		view = new SpritePlayer(a);
		this.kind = kind;
		this.x = x;
	}
}
