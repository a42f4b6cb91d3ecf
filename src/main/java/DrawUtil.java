import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {

    // Lookup table of transform indices; row 0 is the identity.
    public static final byte[][] rotationTable = {
        { 0, 1, 2, 3, 4, 5, 6, 7 },
        { 1, 2, 3, 0, 7, 4, 5, 6 },
        { 2, 3, 0, 1, 6, 7, 4, 5 },
        { 3, 0, 1, 2, 5, 6, 7, 4 },
        { 4, 5, 6, 7, 0, 1, 2, 3 },
        { 5, 6, 7, 4, 3, 0, 1, 2 },
        { 6, 7, 4, 5, 2, 3, 0, 1 },
        { 7, 4, 5, 6, 1, 2, 3, 0 },
    };

    /** Draws a fixed bar at (18, 210); the arguments other than {@code g} are not used. */
    public static void drawTitleBar(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int colour) {
        g.setColor(10866248);
        g.drawRect(18, 210, 273, 14);
    }

    public static void fillScreen(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int colour, int alpha) {
        // colour must keep its top byte zero and alpha must stay within 0-255, since both are ORed
        // into the top byte. alpha 255 puts -16777216 in the top byte and gives a plain fill.
        // alpha 0 draws nothing. alpha 128 builds a 320x240 buffer of 76800 ints on each call. x,
        // y, w and h are not used.
        int combined = colour | (alpha << 24);
        if ((combined & 0xFF000000) == -16777216) {
            fillRect(g, 0, 0, 320, 240, combined);
        } else if ((combined & 0xFF000000) == 0) {
            return;
        } else {
            int[] pixels = new int[320 * 240];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = combined;
            }
            g.drawRGB(pixels, 0, 320, 0, 0, 320, 240, true);
        }
    }

    /** Draw the whole image centred at (x, y) with a fixed transform; rotation and alignment are not used. */
    public static void drawImage(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int x, int y, byte rotation, int alignment) {
        if (image != null) {
            // rotateIndex(4) is always 2 here, whatever rotation holds.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    rotateIndex(4), x, y, 3);
        }
    }

    /** Draw an image at a position. */
    public static void drawImageAt(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /** Rotate-and-draw a sprite region. */
    public static void drawImageRegion(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int pivotX, int pivotY,
            int srcX, int srcY, int regionW, int regionH, byte rotation, int anchor) {
        if (image != null && regionW > 0 && regionH > 0) {
            int rotated = rotateIndex(rotation);
            g.drawRegion(image, srcX, srcY, regionW, regionH, rotated,
                    pivotX, pivotY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draw a regionW x regionH part of the image, starting at column srcX,
     * placed at (x, y) according to align. The clip is restored afterwards.
     */
    public static void drawImageAligned(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int x, int y,
            int srcX, int srcY, int regionW, int regionH, int align) {
        // A null image or an empty or negative region draws nothing and leaves the clip untouched.
        if (image == null || regionW <= 0 || regionH <= 0) {
            return;
        }
        // The current clip is saved first so it can be put back after the draw.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int imgW = image.getWidth();
        int imgH = image.getHeight();

        // Image offset for align. Unlisted values use imgX 0 and imgY 0.
        int imgX = imgW;
        int imgY = 0;
        switch (align) {
            case 3:
                imgY = imgH >> 1;
                imgX = imgW >> 1;
                break;
            case 6:
                imgY = imgH >> 1;
                imgX = 0;
                break;
            case 10:
                imgY = imgH >> 1;
                break;
            case 17:
                imgX = imgW >> 1;
                break;
            case 20:
                imgX = 0;
                break;
            case 24:
                break;
            case 33:
                imgX = imgW >> 1;
                imgY = imgH;
                break;
            case 36:
                imgY = imgH;
                imgX = 0;
                break;
            case 40:
                imgY = imgH;
                break;
            default:
                imgX = 0;
                break;
        }

        // Region anchor offset. Align 20 and unlisted values keep (0, 0).
        int[] anchor = new int[2];
        switch (align) {
            case 40:
                anchor[0] = regionW;
                anchor[1] = regionH;
                break;
            case 33:
                anchor[0] = regionW >> 1;
                anchor[1] = regionH;
                break;
            case 3:
                anchor[0] = regionW >> 1;
                anchor[1] = regionH >> 1;
                break;
            case 6:
                anchor[1] = regionH >> 1;
                break;
            case 10:
                anchor[0] = regionW;
                anchor[1] = regionH >> 1;
                break;
            case 24:
                anchor[0] = regionW;
                break;
            case 17:
                anchor[0] = regionW >> 1;
                break;
            case 36:
                anchor[1] = regionH;
                break;
        }

        // Set the clip to just the needed sub-region, draw, then restore.
        g.setClip(x - anchor[0], y - anchor[1], regionW, regionH);
        // With align 20, imgX, imgY and the anchor are all 0. The image position passed is then (x
        // - srcX, y), so column srcX lands at x.
        g.drawImage(image, imgX + (x - srcX - anchor[0]),
                imgY + (y - anchor[1]), align);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Render a numeric value as a row of digit sprites. The image is expected
     * to be a horizontal strip of monospace digits 0-9. The sign of the value
     * is dropped; forceSign and negative are not used.
     */
    public static void drawNumber(javax.microedition.lcdui.Graphics g, javax.microedition.lcdui.Image image, int value,
            int x, int y, int digitWidth, int digitHeight,
            int forceSign, boolean negative, int flags) {
        // The sign is dropped, so -45 draws 45. Math.abs(Integer.MIN_VALUE) stays negative, so its
        // '-' gives digit -3.
        String digits = Integer.toString(Math.abs(value));
        int len = digits.length();

        // Each digit takes digitWidth + 2 px. With width 8 and two digits that is 20 px, so flags
        // 33 shift x left by 10 and y up by digitHeight. Unlisted flags leave x and y as they are.
        switch (flags) {
            case 33:
                x -= (digitWidth + 2) * len >> 1;
                y -= digitHeight;
                break;
            case 40:
                x -= (digitWidth + 2) * len;
                y -= digitHeight;
                break;
            case 36:
                y -= digitHeight;
                break;
            case 6:
                y -= digitHeight >> 1;
                break;
            case 10:
                x -= (digitWidth + 2) * len;
                y -= digitHeight >> 1;
                break;
            case 24:
                x -= (digitWidth + 2) * len;
                break;
            case 17:
                x -= (digitWidth + 2) * len >> 1;
                break;
            case 3:
                x -= (digitWidth + 2) * len >> 1;
                y -= digitHeight >> 1;
                break;
        }

        for (int i = 0; i < digits.length(); i++, x += digitWidth + 2) {
            int digit = digits.charAt(i) - '0';
            // Column digit * digitWidth picks the digit from the strip; digit 3 with width 8
            // starts at 24.
            drawImageAligned(g, image, x, y, digit * digitWidth, 0,
                    digitWidth, digitHeight, 20);
        }
    }

    /** Draw text at a position with the given colour. */
    public static void drawText(javax.microedition.lcdui.Graphics g, String text, int x, int y, int colour, int flags) {
        g.setColor(colour);
        g.drawString(text, x, y, flags);
    }

    /** Draw text with an outline colour behind it, then the main colour on top. */
    public static void drawOutlinedText(javax.microedition.lcdui.Graphics g, String text, int x, int y,
            int mainColour, int shadowColour, int flags) {
        // The four 1 px offsets in the outline colour come first so the main colour is drawn last,
        // on top.
        g.setColor(shadowColour);
        g.drawString(text, x + 1, y, flags);
        g.drawString(text, x - 1, y, flags);
        g.drawString(text, x, y + 1, flags);
        g.drawString(text, x, y - 1, flags);
        g.setColor(mainColour);
        g.drawString(text, x, y, flags);
    }

    /**
     * Draw the text centred at x = 160 in two fixed colours; only the text
     * and y are used.
     */
    public static void drawTitle(javax.microedition.lcdui.Graphics g, String text, int x, int y, int w, int h,
            int colour, int flags, int titleWidth) {
        g.setColor(8599592);
        g.drawString(text, 160, y, 17);
        g.setColor(15856442);
        g.drawString(text, 160, y, 17);
    }

    /** Filled rect helper. */
    public static void fillRect(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, w, h);
    }

    /** Map a transform index to the backend's transform mode. */
    private static int rotateIndex(int index) {
        // Index 0 and any index outside 1-7 give mode 0.
        int mode = Sprite.TRANS_NONE;
        switch (index) {
            case 1: mode = Sprite.TRANS_ROT90; break;
            case 2: mode = Sprite.TRANS_ROT180; break;
            case 3: mode = Sprite.TRANS_ROT270; break;
            case 4: mode = Sprite.TRANS_MIRROR; break;
            case 5: mode = Sprite.TRANS_MIRROR_ROT90; break;
            case 6: mode = Sprite.TRANS_MIRROR_ROT180; break;
            case 7: mode = Sprite.TRANS_MIRROR_ROT270; break;
        }
        return mode;
    }
}
