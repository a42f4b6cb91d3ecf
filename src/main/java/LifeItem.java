/**
 * Holds an extra-life pickup's position, its fall speed of 4 pixels per tick and an animation
 * player made from the given sprite sheet.
 */
public final class LifeItem
{
    public byte velocity;
    public SpritePlayer view;
    public int posX;
    public int posY;
    
    public LifeItem(final SpriteSheetLoader spriteSheetLoader, final int posX, final int posY) {
        this.velocity = 4;
        this.view = new SpritePlayer(spriteSheetLoader);
        this.posX = posX;
        this.posY = posY;
    }
}
