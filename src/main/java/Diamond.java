/**
 * Holds a diamond's position, its fall speed of 5 pixels per tick and its own animation player
 * built from the given sprite sheet.
 */
public final class Diamond
{
    public byte velocity;
    SpritePlayer view;
    public int posX;
    public int posY;
    
    public Diamond(final SpriteSheetLoader spriteSheetLoader, final int posX, final int posY) {
        this.velocity = 5;
        this.view = new SpritePlayer(spriteSheetLoader);
        this.posX = posX;
        this.posY = posY;
    }
}
