/**
 * Plays animation sequences from a SpriteSheetLoader and draws and collision-tests the current
 * frame. setSequence selects a sequence row and restarts at its first position. nextFrame steps
 * through that row's frame ids with wraparound and makes the result the current frame. paint draws
 * each rect entry of the current frame from the shared image, and collidesWith tests the first
 * collision box of two players. The offset is added to drawn positions and to boxes, and an
 * inactive player neither draws nor collides. currentFrame starts at 0, and a new sequence takes
 * effect only on the next nextFrame call.
 */
public final class SpritePlayer {

    private SpriteSheetLoader sprite;
    /**
     * Index into sprite.frames; nextFrame stores only in-range values here.
     */
    private int currentFrame;
    private int sequenceId;
    private int sequenceIndex;
    private int offsetX;
    private int offsetY;
    private boolean active;

    public SpritePlayer(final SpriteSheetLoader sprite) {
        this.sprite = sprite;
        active = true;
    }

    /**
     * Frame ids in a sequence row start after its four header ints.
     */
    private int frameAt(final int i) {
        return sprite.sequences[sequenceId][i + 4];
    }

    private int[] getPartBounds(final int i) {
        // 当前帧第二段数据中第i个矩形的起始位置
        int index = (sprite.frames[currentFrame][1] << 2) + 8 + (i << 2);
        int[] rect = new int[]{
                sprite.frames[currentFrame][index],
                sprite.frames[currentFrame][index + 1],
                sprite.frames[currentFrame][index + 2],
                sprite.frames[currentFrame][index + 3]
        };

        // Code 0 leaves the box unchanged before the offset is added.
        int[] bounds = GraphicsUtil.transformRegion(
                rect, 0);
        bounds[0] += offsetX;
        bounds[1] += offsetY;
        return bounds;
    }

    private int getCurrentPartCount() {
        return sprite.frames[frameAt(sequenceIndex)][2];
    }

    public final void setSequence(final int index) {
        // An out-of-range id prints a message and keeps the current sequence.
        if (index < 0 || index >= sprite.sequenceCount) {
            System.out.println("设置动作索引越界");
            return;
        }
        sequenceId = index;
        sequenceIndex = 0;
    }

    public final void setOffset(final int x, final int y) {
        offsetX = x;
        offsetY = y;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Only box 0 of each player is compared. A player with no boxes at its sequence position makes
     * this throw ArrayIndexOutOfBoundsException.
     */
    public final boolean collidesWith(final SpritePlayer other,
                                      final int otherX, final int otherY, final boolean pixelLevel) {
        // 检查sprite是否激活
        if (!other.active || !active) {
            return false;
        }
        // 检查sprite的part数量
        if (other.getCurrentPartCount() <= 0) {
            System.out.println("帧碰撞索引越界，帧：" + other.currentFrame);
            throw new ArrayIndexOutOfBoundsException();
        } else {
            int[] otherRect = other.getPartBounds(0);
            int ox = otherRect[0];
            int oy = otherRect[1];
            int ow = otherRect[2];
            int oh = otherRect[3];

            // 检查sprite是否激活
            if (!active) {
                return false;
            }

            // 检查sprite的part数量
            if (0 >= getCurrentPartCount()) {
                System.out.println("帧碰撞索引越界，帧：" + currentFrame);
                throw new ArrayIndexOutOfBoundsException();
            } else {
                int[] thisRect = getPartBounds(0);
                int tx = thisRect[0];
                int ty = thisRect[1];
                int tw = thisRect[2];
                int th = thisRect[3];

                // 检查是否重叠
                return GraphicsUtil.rectsIntersect(ox, oy, ow, oh, tx, ty, tw, th);
            }
        }
    }

    public final void paint(final javax.microedition.lcdui.Graphics g) {
        if (!active) {
            return;
        }

        int
                x = this.offsetX,
                y = this.offsetY;
        byte trans = 0;
        // Rect entries start at index 8, four ints each: rect id, x, y and a transform code.
        for (int i = 0, index = 8;
             i < this.sprite.frames[currentFrame][1];) {
            int rectIndex = this.sprite.frames[currentFrame][index];
            x = this.sprite.frames[currentFrame][index + 1];
            y = this.sprite.frames[currentFrame][index + 2];
            // Stored codes are remapped before drawing, so 1 becomes 6; unlisted values draw with
            // 0.
            switch (this.sprite.frames[currentFrame][index + 3]) {
                case 0:
                default:
                    trans = 0;
                    break;
                case 1:
                    trans = 6;
                    break;
                case 2:
                    trans = 4;
                    break;
                case 3:
                    trans = 2;
                    break;
                case 4:
                    trans = 7;
                    break;
                case 5:
                    trans = 1;
                    break;
                case 6:
                    trans = 3;
                    break;
                case 7:
                    trans = 5;
                    break;
            }

            int
                    srcX = this.sprite.rects[rectIndex][0],
                    srcY = this.sprite.rects[rectIndex][1],
                    srcW = this.sprite.rects[rectIndex][2],
                    srcH = this.sprite.rects[rectIndex][3];

            DrawUtil.drawImageRegion(g, this.sprite.image,
                    //destination
                    x + offsetX, y + offsetY,
                    //source
                    srcX, srcY,
                    srcW, srcH,
                    trans, 20);

            i++;
            index += 4;
        }
    }

    public final void nextFrame() {
        // Wraps to 0 after the last position, so a length of 3 goes 0, 1, 2, 0. A zero-length
        // sequence throws ArithmeticException.
        sequenceIndex = (sequenceIndex + 1) % getSequenceLength();
        // set current frame
        int currentFrame = frameAt(sequenceIndex);
        // An out-of-range id keeps the previous frame, although sequenceIndex has still advanced.
        if (currentFrame < 0 || currentFrame >= sprite.frameCount) {
            System.out.println("设置单帧索引越界");
        } else {
            this.currentFrame = currentFrame;
        }
    }

    public final int getSequenceId() {
        return sequenceId;
    }

    public final int getSequenceIndex() {
        return sequenceIndex;
    }

    public final int getSequenceLength() {
        return sprite.sequences[sequenceId][1];
    }
}
