package app.resource;

import javax.microedition.lcdui.Graphics;

/**
 * Depth-sorts sprites. Each bucket covers a band of screen y and keeps its entries ordered by pa3,
 * and counts holds the index of a bucket's last entry, or -1 when empty.
 */
public class SpriteLayer {
    private short[][] valueShorts;
    private byte[][] valueBytes;
    private int pixelHeight, pixelWidth;
    private int[] counts;
    private short[][] frames, keys, extras;
    private boolean[][] flags;
    private byte[][] kinds;
    private int bucketCount = 0;
    public int operationCount = 0;

    /**
     * counts starts at 0, which reads as one entry per bucket, so clearBuckets must run before the
     * first insert.
     */
    public SpriteLayer(int bucketCount, int count, int pixelHeight, int pixelWidth) {
        this.bucketCount = bucketCount;
        valueShorts = new short[this.bucketCount][count];
        valueBytes = new byte[this.bucketCount][count];
        frames = new short[this.bucketCount][count];
        keys = new short[this.bucketCount][count];
        extras = new short[this.bucketCount][count];
        flags = new boolean[this.bucketCount][count];
        kinds = new byte[this.bucketCount][count];
        counts = new int[this.bucketCount];
        this.pixelHeight = pixelHeight;
        this.pixelWidth = pixelWidth;
    }

    public void clearBuckets() {
        for (int i = 0; i < bucketCount; ++i) {
            counts[i] = -1;
        }
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public int getCount(int index) {
        return counts[index];
    }

    public short getValueShort(int i, int count) {
        return valueShorts[i][count];
    }

    public byte getValueByte(int i, int count) {
        return valueBytes[i][count];
    }

    public void insert(boolean insert, byte pa0, short pa1, short pa2, short pa3, short pa4, byte pa5, boolean pa6) {
        boolean insertRight = false;
        int relocateCount = 0;
        short localLoc = 0;
        localLoc = TileMap.toScreenY(pa3);
        try {
            // pick the bucket from the on-screen y position
            int div = localLoc < 0 ? 0 : localLoc / (pixelWidth / bucketCount);
            // Band height is pixelWidth / bucketCount. With 240 and 8 it is 30, so screen y 95
            // goes to bucket 3, y below 0 to bucket 0, and y of 240 or more to the last bucket.
            int row = localLoc >= pixelWidth ? bucketCount - 1 : div;
            if (insert) {
                // keep each bucket sorted by key
                for (int i = 0; i <= counts[row]; i++) {
                    operationCount++;
                    // An equal or larger key is appended, and a smaller one goes before the first
                    // strictly larger key, so equal keys keep their insert order.
                    if (pa3 >= keys[row][counts[row]]) {
                        insertRight = false;
                    } else if (pa3 < keys[row][i]) {
                        insertRight = true;
                        for (int j = counts[row] + 1; j > i; j--) {
                            operationCount++;
                            frames[row][j] = frames[row][j - 1];
                            keys[row][j] = keys[row][j - 1];
                            extras[row][j] = extras[row][j - 1];
                            flags[row][j] = flags[row][j - 1];
                            kinds[row][j] = kinds[row][j - 1];
                            valueBytes[row][j] = valueBytes[row][j - 1];
                            valueShorts[row][j] = valueShorts[row][j - 1];
                        }
                        counts[row]++;
                        frames[row][i] = pa2;
                        keys[row][i] = pa3;
                        extras[row][i] = pa4;
                        flags[row][i] = pa6;
                        kinds[row][i] = pa5;
                        valueBytes[row][i] = pa0;
                        valueShorts[row][i] = pa1;
                        break;
                    }
                }
            }
            // With insert false the entry is always appended unsorted. A full bucket throws here,
            // and the exception is swallowed, dropping the sprite.
            if (insertRight == false) {
                frames[row][counts[row] + 1] = pa2;
                keys[row][counts[row] + 1] = pa3;
                extras[row][counts[row] + 1] = pa4;
                flags[row][counts[row] + 1] = pa6;
                kinds[row][counts[row] + 1] = pa5;
                valueBytes[row][counts[row] + 1] = pa0;
                valueShorts[row][counts[row] + 1] = pa1;
                counts[row]++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Buckets are drawn top band first, each by ascending key, so later sprites overlap earlier
     * ones. Every bucket is emptied after drawing, so sprites must be inserted again each frame.
     */
    public void paint(Graphics g) {
        try {
            for (int row = 0; row < this.bucketCount; row++) {
                for (int i = 0; i <= counts[row]; i++) {
                    CharacterSprites.drawSprite(g, frames[row][i], keys[row][i], kinds[row][i], extras[row][i], flags[row][i]);
                    paintCell(g, row, i);
                }
                counts[row] = -1;
            }
            operationCount = 0;
        } catch (Exception e) {
            System.out.println("Layer PaintVisible Expection " + e);
        }
    }

    /**
     * Does nothing in this class. Overriding it adds drawing after each sprite.
     */
    public void paintCell(Graphics g, int row, int i) {
    }
}
