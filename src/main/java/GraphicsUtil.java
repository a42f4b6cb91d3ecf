/*
 * Static helpers for MIDP text layout, geometry and resource loading. The text helpers cut a
 * substring between markers and break a string into lines that fit a font width. The geometry
 * helpers test point and rectangle overlap and remap a rectangle by a transform code, as
 * SpritePlayer does for collision boxes. The loaders read a PNG image and a two-byte-per-character
 * text resource, printing errors and returning null or partial text instead of throwing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public final class GraphicsUtil {

    private static Random random = new Random();

    /**
     * An empty marker means the string's start or end, and a missing marker gives an empty result.
     * Example: "a[ b ]c" with "[" and "]" gives begin 1 and end 5, then " b " trimmed to "b".
     */
    public static String extractBetween(String source, final String startMarker,
                                        final String endMarker, final int mode) {
        int beginIndex = 0;
        int endIndex = source.length();

        if (!startMarker.equals("")) {
            beginIndex = source.indexOf(startMarker);
        }
        if (!endMarker.equals("")) {
            endIndex = source.indexOf(endMarker, beginIndex + startMarker.length());
        }

        String tmp = "";
        if (beginIndex != -1 && endIndex != -1) {
            tmp = source.substring(beginIndex + startMarker.length(), endIndex);
        }
        return tmp.trim();
    }

    /**
     * Edges are inclusive, so (0,0,10,10) and (10,0,5,5), which only touch at x = 10, count as
     * overlapping.
     */
    public static boolean rectsIntersect(int ox, int oy, int ow, int oh, int tx, int ty, int tw, int th) {
        return oy + oh >= ty
                && oy <= ty + th
                && ox + ow >= tx
                && ox <= tx + tw;
    }

    /**
     * Each pass cuts either the text before a fitting newline or the longest prefix within
     * maxWidth. iter keeps the last cut length as the next guess and is walked down until the
     * prefix fits, or up while one more character still fits. Every piece is trimmed before it is
     * returned.
     */
    public static String[] wrapText(String str, final javax.microedition.lcdui.Font font, final int maxWidth) {
        Vector<Object> parts = new Vector<Object>();
        int iter = 1;

        while (!str.equals("")) {
            int nextNewline = str.indexOf('\n');
            // A newline at index 0 skips this branch, so it ends up in a width cut and is stripped
            // by the final trim.
            if (nextNewline > 0 && font.stringWidth(str.substring(0, nextNewline)) < maxWidth) {
                parts.addElement(str.substring(0, nextNewline));
                str = str.substring(nextNewline + 1);
                iter = nextNewline + 1;
            } else {
                if (iter >= str.length()) {
                    iter = str.length();
                } else {
                    if (font.stringWidth(str.substring(0, iter)) > maxWidth) {
                        while (iter < str.length() && font.stringWidth(str.substring(0, iter)) > maxWidth) {
                            --iter;
                        }
                    } else {
                        while (iter < str.length() && font.stringWidth(str.substring(0, iter + 1)) <= maxWidth) {
                            ++iter;
                        }
                    }
                }
                parts.addElement(str.substring(0, iter));
                str = str.substring(iter);
            }
        }

        String[] strList = new String[parts.size()];
        for (int i = 0; i < strList.length; i++) {
            strList[i] = parts.elementAt(i).toString().trim();
        }
        return strList;
    }

    /**
     * Odd codes swap width and height, and unknown codes give all zeros. Example: code 4 on {2, 3,
     * 5, 4} sets x = -(2 + 5), giving {-7, 3, 5, 4}.
     */
    public static int[] transformRegion(final int[] rgn, final int trans) {
        int
                x = rgn[0],
                y = rgn[1],
                width = rgn[2],
                height = rgn[3];

        switch (trans) {
            case 0:
                break;
            case 1:
                int swap;
                swap = x;
                x = -(y + height);
                y = swap;
                swap = width;
                width = height;
                height = swap;
                break;
            case 2:
                x = -(x + width);
                y = -(y + height);
                break;
            case 3:
                swap = width;
                x = -(x + width);
                width = height;
                height = swap;
                swap = x;
                x = y;
                y = swap;
                break;
            case 4:
                x = -(x + width);
                break;
            case 5:
                swap = y;
                y = -(x + width);
                x = -(swap + height);
                swap = width;
                width = height;
                height = swap;
                break;
            case 6:
                y = -(y + height);
                break;
            case 7:
                swap = width;
                width = height;
                height = swap;
                swap = x;
                x = y;
                y = swap;
                break;
            default:
                width = height = y = x = 0;
                break;
        }

        return new int[]{x, y, width, height};
    }

    /**
     * Masking clears the sign bit, so with a positive range the result lies in 0 to range - 1; a
     * range of zero throws ArithmeticException.
     */
    public static int randomInt(final int range) {
        return (random.nextInt() & 0x7fffffff) % range;
    }

    public static javax.microedition.lcdui.Image loadImage(final String p) {
        javax.microedition.lcdui.Image image = null;
        try {
            // The name gets a leading slash and a .png suffix, so "hero" loads "/hero.png"; an
            // IOException leaves the result null.
            image = javax.microedition.lcdui.Image.createImage('/' + p + ".png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }

    public static String readStringResource(final String string) {
        // 读取字符型文件
        final InputStream inputStream = MIDPHelper.d(string.getClass(), '/' + string);
        final StringBuffer result = new StringBuffer();
        try {
            inputStream.read();
            inputStream.read();

            int
                    lowByte = -1,
                    highByte = -1;

            // After two skipped bytes, each character is two bytes, low byte first. Since -1 ORed
            // with anything is negative, the loop stops as soon as either read reaches end of
            // stream.
            while (((lowByte = inputStream.read()) | (highByte = inputStream.read())) >= 0) {
                result.append((char) (lowByte | (highByte << 8)));
            }
            inputStream.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static boolean pointInRect(int pX, int pY, int x, int y, int width, int height) {
        return pX >= x && pX <= x + width && pY >= y && pY <= y + height;
    }
}
