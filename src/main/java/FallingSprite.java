/** Vertically falling sprite whose speed depends on the level. */
public final class FallingSprite {

    /**
     * Pixels moved down per paint(). The constructor overwrites it from the level.
     */
    private int frameOffset = 10;
    public SpritePlayer painter;
    private int posX;
    public int posY;
    public byte kind;

    public FallingSprite(SpriteSheetLoader loader, int posX, int posY, byte kind) {
        this.painter = new SpritePlayer(loader);
        this.posX = posX;
        this.posY = posY;
        this.kind = kind;

        // The level is read once, at construction. Level 4 gives 11 pixels per paint, and level 9
        // or more, or a negative level, gives 13, so later level changes don't affect sprites
        // already made.
        switch (GameScene.level) {
            case 0: case 1: case 2: frameOffset = 10; break;
            case 3: case 4: case 5: frameOffset = 11; break;
            case 6: case 7: case 8: frameOffset = 12; break;
            default:                frameOffset = 13; break;
        }
    }

    /** Move down one step and advance the animation. */
    public final void paint() {
        this.posY += this.frameOffset;
        this.painter.setOffset(this.posX, this.posY);
        this.painter.nextFrame();
    }
}
