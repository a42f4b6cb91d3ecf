/*
 * Parses a big-endian binary sprite file into int tables that SpritePlayer reads directly. The
 * file holds a header, a table of image regions, a list of frames and a list of animation
 * sequences, read strictly in that order. Each frame and each sequence is stored as one flat int
 * row with its counts at the front. An IOException is printed, which keeps the tables read so far
 * and leaves image null. The stream is closed in every case.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class SpriteSheetLoader {
    private int rectsCount;
    /**
     * Each row is the x, y, width and height of a source region in image, indexed by the rect id
     * in a frame entry.
     */
    public int[][] rects;
    public int frameCount; // frame数量
    /**
     * Row layout: total length, then the rect, box and point counts, then four more header ints,
     * then the rect entries, collision boxes and points in that order.
     */
    public int[][] frames;
    public int sequenceCount; // 动画指令列数
    public int[][] sequences; // 动画序列
    public javax.microedition.lcdui.Image image;

    public SpriteSheetLoader(final String fileName, final javax.microedition.lcdui.Image image) {

        InputStream is = MIDPHelper.d(getClass(), fileName);
        DataInputStream dis = new DataInputStream(is);

        try {
            // Header values are read and discarded without checks.
            dis.readInt(); //magic
            dis.readByte(); //version
            dis.readByte(); //revision

            // read rects
            rectsCount = dis.readInt();
            rects = new int[rectsCount][4];
            for (int i = 0; i < rects.length; i++) {
                rects[i][0] = dis.readInt();
                rects[i][1] = dis.readInt();
                rects[i][2] = dis.readInt();
                rects[i][3] = dis.readInt();
            }

            // read frames
            frameCount = dis.readInt();
            frames = new int[frameCount][];
            for (int i = 0; i < frames.length; i++) {
                // read frame header
                int rectCount = dis.readInt();
                int boxCount = dis.readInt();
                int pointCount = dis.readInt();
                // Frame size is 8 header ints, then 4 ints per rect entry, 4 per collision box and 2
                // per point. For example, counts 2, 1 and 3 give 8 + 8 + 4 + 6 = 26.
                int len = 8 + 4 * rectCount + 4 * boxCount + 2 * pointCount;
                frames[i] = new int[len];

                // len
                frames[i][0] = len;
                // rectCount
                frames[i][1] = rectCount;
                // boxCount
                frames[i][2] = boxCount;
                // pointCount
                frames[i][3] = pointCount;
                // X
                frames[i][4] = dis.readInt();
                // Y
                frames[i][5] = dis.readInt();
                // W
                frames[i][6] = dis.readInt();
                // H
                frames[i][7] = dis.readInt();

                // A single cursor walks the three blocks, so each block starts right after the
                // previous one.
                int index = 8;
                // read frame data
                for (int j = 0; j < rectCount; j++) {
                    for (int k = 0; k < 4; k++) {
                        frames[i][index + k] = dis.readInt();
                    }
                    index += 4;
                }

                // read frame data
                for (int j = 0; j < boxCount; j++) {
                    for (int k = 0; k < 4; k++) {
                        frames[i][index + k] = dis.readInt();
                    }
                    index += 4;
                }

                // read frame data
                for (int j = 0; j < pointCount; j++) {
                    for (int k = 0; k < 2; k++) {
                        frames[i][index + k] = dis.readInt();
                    }
                    index += 2;
                }
            }

            // read sequences
            sequenceCount = dis.readInt();
            sequences = new int[sequenceCount][];
            for (int i = 0; i < sequences.length; i++) {
                // The file order is length, loop byte, interval, then frame ids. The row stores
                // length + 4, length, loop, interval, then the ids, so a length of 3 gives a 7-int
                // row.
                int len = dis.readInt();
                int loop = dis.readByte();
                sequences[i] = new int[len + 4];

                // len
                sequences[i][0] = len + 4;
                // loop
                sequences[i][2] = loop;
                // frameInterval
                sequences[i][3] = dis.readInt();
                // sequence length
                sequences[i][1] = len;

                int index = 4;
                for (int j = 0; j < len; j++) {
                    sequences[i][index] = dis.readInt();
                    index++;
                }
            }
            // Assigned only after every table has been read.
            this.image = image;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Errors from close are ignored.
            try { dis.close(); } catch (IOException e) { }
        }
    }
}
