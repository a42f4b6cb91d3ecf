/** Sprite that falls at a fixed speed. */
public final class ConstantSpeedSprite {

    private byte  speed = 6;
    public SpritePlayer painter;
    private int   posX;
    public int    posY;

    public ConstantSpeedSprite(SpriteSheetLoader loader, int posX, int posY) {
        this.painter = new SpritePlayer(loader);
        this.posX = posX;
        this.posY = posY;
    }

    /** Move down one step and advance the animation. */
    public final void paint() {
        // Always 6 px per paint whatever the level. The move comes before the offset is set, so
        // this step is drawn at once.
        this.posY += this.speed;
        this.painter.setOffset(this.posX, this.posY);
        this.painter.nextFrame();
    }
}
