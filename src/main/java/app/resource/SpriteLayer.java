package app.resource;

import javax.microedition.lcdui.Graphics;

/**
 * Depth-sorts sprites. Each bucket covers a band of screen y and keeps its entries ordered by y,
 * and lastIndexes holds the index of a bucket's last entry, or -1 when empty.
 */
public class SpriteLayer {
    private short[][] slots;
    private byte[][] typeCodes;
    private int screenWidth, screenHeight;
    private int[] lastIndexes;
    private short[][] xs, ys, imageIndexes;
    private boolean[][] flippedFlags;
    private byte[][] spriteGroups;
    private int bucketCount = 0;
    public int operationCount = 0;

    /**
     * lastIndexes starts at 0, which reads as one entry per bucket, so clearBuckets must run before
     * the first insert.
     */
    public SpriteLayer(int bucketCount, int capacity, int screenWidth, int screenHeight) {
        this.bucketCount = bucketCount;
        slots = new short[this.bucketCount][capacity];
        typeCodes = new byte[this.bucketCount][capacity];
        xs = new short[this.bucketCount][capacity];
        ys = new short[this.bucketCount][capacity];
        imageIndexes = new short[this.bucketCount][capacity];
        flippedFlags = new boolean[this.bucketCount][capacity];
        spriteGroups = new byte[this.bucketCount][capacity];
        lastIndexes = new int[this.bucketCount];
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void clearBuckets() {
        for (int i = 0; i < bucketCount; ++i) {
            lastIndexes[i] = -1;
        }
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public int getLastIndex(int row) {
        return lastIndexes[row];
    }

    public short getSlot(int row, int i) {
        return slots[row][i];
    }

    public byte getTypeCode(int row, int i) {
        return typeCodes[row][i];
    }

    public void insert(boolean sorted, byte typeCode, short slot, short x, short y, short imageIndex, byte spriteGroup, boolean flipped) {
        boolean placed = false;
        int relocateCount = 0;
        short screenY = TileMap.toScreenY(y);
        try {
            // pick the bucket from the on-screen y position
            int band = screenY < 0 ? 0 : screenY / (screenHeight / bucketCount);
            // Band height is screenHeight / bucketCount. With 240 and 8 it is 30, so screen y 95
            // goes to bucket 3, y below 0 to bucket 0, and y of 240 or more to the last bucket.
            int row = screenY >= screenHeight ? bucketCount - 1 : band;
            if (sorted) {
                // keep each bucket sorted by y
                for (int i = 0; i <= lastIndexes[row]; i++) {
                    operationCount++;
                    // An equal or larger y is appended, and a smaller one goes before the first
                    // strictly larger y, so equal ys keep their insert order.
                    if (y >= ys[row][lastIndexes[row]]) {
                        placed = false;
                    } else if (y < ys[row][i]) {
                        placed = true;
                        for (int j = lastIndexes[row] + 1; j > i; j--) {
                            operationCount++;
                            xs[row][j] = xs[row][j - 1];
                            ys[row][j] = ys[row][j - 1];
                            imageIndexes[row][j] = imageIndexes[row][j - 1];
                            flippedFlags[row][j] = flippedFlags[row][j - 1];
                            spriteGroups[row][j] = spriteGroups[row][j - 1];
                            typeCodes[row][j] = typeCodes[row][j - 1];
                            slots[row][j] = slots[row][j - 1];
                        }
                        lastIndexes[row]++;
                        xs[row][i] = x;
                        ys[row][i] = y;
                        imageIndexes[row][i] = imageIndex;
                        flippedFlags[row][i] = flipped;
                        spriteGroups[row][i] = spriteGroup;
                        typeCodes[row][i] = typeCode;
                        slots[row][i] = slot;
                        break;
                    }
                }
            }
            // With sorted false the entry is always appended unsorted. A full bucket throws here,
            // and the exception is swallowed, dropping the sprite.
            if (placed == false) {
                xs[row][lastIndexes[row] + 1] = x;
                ys[row][lastIndexes[row] + 1] = y;
                imageIndexes[row][lastIndexes[row] + 1] = imageIndex;
                flippedFlags[row][lastIndexes[row] + 1] = flipped;
                spriteGroups[row][lastIndexes[row] + 1] = spriteGroup;
                typeCodes[row][lastIndexes[row] + 1] = typeCode;
                slots[row][lastIndexes[row] + 1] = slot;
                lastIndexes[row]++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Buckets are drawn top band first, each by ascending y, so later sprites overlap earlier
     * ones. Every bucket is emptied after drawing, so sprites must be inserted again each frame.
     */
    public void paint(Graphics g) {
        try {
            for (int row = 0; row < this.bucketCount; row++) {
                for (int i = 0; i <= lastIndexes[row]; i++) {
                    CharacterSprites.drawSprite(g, xs[row][i], ys[row][i], spriteGroups[row][i], imageIndexes[row][i], flippedFlags[row][i]);
                    paintCell(g, row, i);
                }
                lastIndexes[row] = -1;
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
