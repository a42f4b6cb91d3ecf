/**
 * Player-controlled avatar. Direction flags are set by
 * {@link #updateDirection()} and the sprite is moved and animated by
 * {@link #update()}.
 */
public final class Avatar {

    // Direction flags, set by updateDirection().
    private boolean movingDown;
    public  boolean movingLeft;
    public  boolean movingRight;
    private boolean movingUp;

    // Movement speeds (base, boosted).
    private int stepSize     = 8;
    /**
     * Used instead of stepSize while GameScene.wingActive is set and the scene is not frozen.
     */
    private int fastStepSize = 12;

    /**
     * The sprite player is built in the constructor, and update() hands it posX/posY before
     * moving, so each move shows up on the next update.
     */
    SpritePlayer painter;
    public int   posX;
    public int   posY;

    public Avatar(SpriteSheetLoader loader, int startX, int startY) {
        this.painter = new SpritePlayer(loader);
        this.posX = startX;
        this.posY = startY;
    }

    /** Translate the avatar horizontally by {@code delta} pixels. */
    private void moveBy(int delta) {
        // Does no wrapping itself: every caller checks the 0..320 range and resets posX before
        // calling this.
        this.posX += delta;
    }

    /** Switch the active sprite sequence if not already playing it. */
    private void setAnimation(int id) {
        // Maps ids 0-15 to sprite sequences and leaves the player alone when that sequence is
        // already active. Ids 0-3 go to 6, 14, 7 and 15. From 4 upward, even ids give (id-4)/2 and
        // odd ids give 8+(id-5)/2, so id 10 gives 3 and id 11 gives 11. Any other id changes
        // nothing.
        switch (id) {
            case 0:  if (painter.getSequenceId() != 6)  painter.setSequence(6);  break;
            case 1:  if (painter.getSequenceId() != 14) painter.setSequence(14); break;
            case 2:  if (painter.getSequenceId() != 7)  painter.setSequence(7);  break;
            case 3:  if (painter.getSequenceId() != 15) painter.setSequence(15); break;
            case 4:  if (painter.getSequenceId() != 0)  painter.setSequence(0);  break;
            case 5:  if (painter.getSequenceId() != 8)  painter.setSequence(8);  break;
            case 6:  if (painter.getSequenceId() != 1)  painter.setSequence(1);  break;
            case 7:  if (painter.getSequenceId() != 9)  painter.setSequence(9);  break;
            case 8:  if (painter.getSequenceId() != 2)  painter.setSequence(2);  break;
            case 9:  if (painter.getSequenceId() != 10) painter.setSequence(10); break;
            case 10: if (painter.getSequenceId() != 3)  painter.setSequence(3);  break;
            case 11: if (painter.getSequenceId() != 11) painter.setSequence(11); break;
            case 12: if (painter.getSequenceId() != 4)  painter.setSequence(4);  break;
            case 13: if (painter.getSequenceId() != 12) painter.setSequence(12); break;
            case 14: if (painter.getSequenceId() != 5)  painter.setSequence(5);  break;
            case 15: if (painter.getSequenceId() != 13) painter.setSequence(13); break;
        }
    }

    /**
     * Apply the pending key to the direction flags. Only the directional keys
     * are handled.
     */
    public final void updateDirection() {
        // Reads the shared static key without clearing it, so calling this again with the same key
        // sets the same flags. Keys not listed leave all four flags as they were.
        int key = GameCanvas2.pendingKey;
        switch (key) {
            // Each direction key sets one horizontal flag together with one vertical flag: 102/-3
            // give left plus down, and 104/-4 give right plus up. Because a vertical flag is set,
            // update() takes its moving branches rather than idling.
            case 102:
            case -3:
                movingRight = false;
                movingLeft  = true;
                movingUp    = false;
                movingDown  = true;
                return;
            case 104:
            case -4:
                movingRight = true;
                movingLeft  = false;
                movingDown  = false;
                movingUp    = true;
                return;
        }
    }

    /**
     * Advance the animation and apply position changes based on the current
     * direction flags and gameplay modes (winged speed, frozen state, etc.).
     */
    public final void update() {
        // The offset comes from the position before this update's move, so the sprite is drawn one
        // step behind posX.
        this.painter.setOffset(this.posX, this.posY);

        // All flags start false, so the avatar stands on sequence 6 until a direction key has been
        // applied.
        if (!movingDown && !movingUp) {
            if (this.painter.getSequenceId() != 6) {
                this.painter.setSequence(6);
            }
        } else if (!GameScene.wingActive && !GameScene.frozen) {
            // slow walk
            if (movingLeft && !GameScene.bonusActive) {
                // Wraps before stepping: a posX of -4 becomes 320 and then 312 after the move.
                // Moving right, 324 becomes 0 and then 8.
                if (this.posX < 0) this.posX = 320;
                moveBy(-stepSize);
                setAnimation(4);
            } else if (movingLeft && GameScene.bonusActive) {
                if (this.posX < 0) this.posX = 320;
                moveBy(-stepSize);
                setAnimation(6);
            } else if (movingRight && !GameScene.bonusActive) {
                if (this.posX > 320) this.posX = 0;
                moveBy(stepSize);
                setAnimation(5);
            } else if (movingRight && GameScene.bonusActive) {
                if (this.posX > 320) this.posX = 0;
                moveBy(stepSize);
                setAnimation(7);
            }
        } else if (GameScene.wingActive && !GameScene.frozen) {
            // fast walk
            if (movingLeft && !GameScene.bonusActive) {
                if (this.posX < 0) this.posX = 320;
                moveBy(-fastStepSize);
                setAnimation(8);
            } else if (movingLeft && GameScene.bonusActive) {
                if (this.posX < 0) this.posX = 320;
                moveBy(-fastStepSize);
                setAnimation(10);
            } else if (movingRight && !GameScene.bonusActive) {
                if (this.posX > 320) this.posX = 0;
                moveBy(fastStepSize);
                setAnimation(9);
            } else if (movingRight && GameScene.bonusActive) {
                if (this.posX > 320) this.posX = 0;
                moveBy(fastStepSize);
                setAnimation(11);
            }
        }

        // While frozen, neither walking branch above has run, so only the facing animation
        // changes. When frozen and wingActive are both set, neither this block nor the next one
        // runs.
        if (GameScene.frozen && !GameScene.wingActive) {
            if (movingDown && !movingUp && !GameScene.bonusActive) {
                setAnimation(12);
            }
            if (movingUp && !movingDown && !GameScene.bonusActive) {
                setAnimation(13);
            }
            if (movingDown && !movingUp && GameScene.bonusActive) {
                setAnimation(14);
            }
            if (movingUp && !movingDown && GameScene.bonusActive) {
                setAnimation(15);
            }
        } else if (!GameScene.frozen && !movingLeft && !movingRight) {
            if (movingDown && !movingUp && !GameScene.bonusActive) {
                setAnimation(0);
            }
            if (movingDown && !movingUp && GameScene.bonusActive) {
                setAnimation(2);
            }
            if (movingUp && !movingDown && !GameScene.bonusActive) {
                setAnimation(1);
            }
            if (movingUp && !movingDown && GameScene.bonusActive) {
                setAnimation(3);
            }
        }
    }
}
