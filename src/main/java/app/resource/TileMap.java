/*
 * Keeps a scrolling, layered tile map as shared static state: map data in layers and attributes, a
 * view position in map pixels, and an off-screen wrap-around buffer one or two tiles larger than
 * the view. The constructor must run first, because loading and positioning use the tileSize and
 * buffer dimensions it sets. A load call then reads the map and places the view, which refills the
 * whole buffer. Each frame, applySpeed moves the view, and paintView redraws only the one-tile
 * strip that scrolled in before drawing the buffer in up to four pieces; paintTiles instead draws
 * every visible tile straight to the given Graphics. setTile keeps data and buffer in step,
 * loadEntities hands entity records to three Actor controllers, and release drops the images and
 * map arrays.
 */
package app.resource;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every field and most methods are static, so building a second TileMap replaces the view size,
 * tile size and buffer for every caller.
 */
public class TileMap {
    private static int viewX, viewY;
    private static int speedX, speedY;
    /**
     * The tile row and column that the buffer was last filled for; paintView compares the current
     * view tile with these to decide whether a strip must be redrawn.
     */
    private static int lastRow, lastCol;
    private static int mapRows, mapCols;
    private static int curCol, curRow;
    private static int pixelOffsetX, pixelOffsetY;
    private static int layerCount;
    private static short tileId;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Indexed [layer][row][col]. Each byte is read as a tile id 0..255, where 0 means no tile, and
     * ids are 1-based into tileImages.
     */
    protected static byte[][][] layers;
    protected static byte[][] attributes;
    protected static int startRow, startCol;
    private static short viewWidth, viewHeight;
    private static short bufferWidth, bufferHeight;
    /**
     * Buffer size in tiles. Map tile (r, c) always lands in slot (r % bufferTileRows, c %
     * bufferTileCols), and this is what lets the buffer wrap around.
     */
    private static byte bufferTileRows, bufferTileCols;
    protected static int tileSize, tileSheetCols;
    /**
     * Ids greater than this are looked up in animationFrames and drawn mirrored, not drawn as
     * themselves.
     */
    protected static int animatedTileBase;
    protected static int tileSheetRows, animatedTileCount;
    protected static short[] animationFrames;
    protected static byte[] tileKinds;
    protected static Image[] tileImages;
    /**
     * When true no buffer image is made, so drawBufferRegion returns at once and drawing goes
     * through paintTiles.
     */
    private static boolean directDraw = false;

    /**
     * Builds a width by height pixel view over tiles of size pixels. For height 208 and size 16
     * the buffer gets 14 tile rows, and for height 200 also 14 (12 full tiles plus two).
     */
    public TileMap(int width, int height, int size, boolean direct) {
        speedY = speedX = 0;
        viewY = viewX = 0;
        viewWidth = (short) width;
        viewHeight = (short) height;
        tileSize = size;
        // the wrap-around buffer is one or two tiles larger than the view in each direction
        bufferTileRows = height % size == 0 ? (byte) (height / size + 1) : (byte) (height / size + 2);
        // The same rule applies to columns: width 240 with size 16 gives 16 columns. A view at a
        // non-zero pixel offset overlaps a partial tile at each end, so it needs more tiles than
        // the view width alone.
        bufferTileCols = width % size == 0 ? (byte) (width / size + 1) : (byte) (width / size + 2);
        bufferWidth = (short) (bufferTileCols * size);
        bufferHeight = (short) (bufferTileRows * size);
        directDraw = direct;
        // Only buffered mode allocates the image, sized to the full tile grid; for example, 16 by
        // 14 tiles of 16 pixels gives 256 by 224.
        if (!directDraw) {
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    public static final void setPosition(int x, int y) {
        // x and y are map pixels. lastRow and lastCol are set to the tile under the view origin so
        // that the next paintView sees no tile change and does not scroll over the freshly filled
        // buffer.
        viewX = x;
        viewY = y;
        lastRow = viewY / tileSize;
        lastCol = viewX / tileSize;
        drawBufferRegion(lastRow, lastCol, 0, bufferTileRows, 0, bufferTileCols);
    }

    public static final void setTilePosition(short row, short col) {
        // Works like setPosition but takes tile coordinates, so the view starts on a tile edge
        // with zero pixel offset.
        lastRow = row;
        lastCol = col;
        viewX = tileToPixelX(col);
        viewY = tileToPixelY(row);
        drawBufferRegion(lastRow, lastCol, 0, bufferTileRows, 0, bufferTileCols);
    }

    public static final void loadMap(String file) {
        startCol = startRow = 0;
        ResourceLoader.loadMap(file);
        ResourceLoader.loadTiles();
        loadTileImages(ResourceLoader.tileImageName);
        System.gc();
        // Nothing in this method assigns layers, so the load calls above must have set it before
        // its dimensions are read here.
        layerCount = layers.length;
        mapRows = layers[0].length;
        mapCols = layers[0][0].length;
        // clamp the start position so the view stays inside the map
        int sx = startCol - 2 < 0 ? 2 : startCol;
        // In the example, 0 + 16 - 2 = 14 is not past 100 columns, so sx2 keeps sx = 2.
        int sx2 = startCol + bufferTileCols - 2 > layers[0][0].length ? layers[0][0].length - bufferTileCols + 3 : sx;
        // In the example, 0 - 14 + 2 is below 0, so sy becomes 12; the next line keeps 12, because
        // 0 + 12 is not past 50 rows.
        int sy = startRow - (bufferTileRows) + 2 < 0 ? (bufferTileRows) - 2 : startRow;
        sy = startRow + (bufferTileRows) - 2 > layers[0].length ? layers[0].length - 1 : sy;
        // The view is placed bufferTileRows - 2 rows above sy and 2 columns left of sx2; in the
        // example that is tile (12 - 12, 2 - 2) = (0, 0). setTilePosition then fills the whole
        // buffer.
        setTilePosition((short) (sy - (bufferTileRows - 2)), (short) (sx2 - 2));
    }

    public static final void loadMapFiles(String map, String tiles, String sprites) {
        startCol = startRow = 0;
        ResourceLoader.loadMap(map);
        // tileFile gets ".tst" and spriteFile gets ".mob" appended, while the image name stays
        // bare because loadTileImages builds its own path.
        ResourceLoader.tileFile = tiles + ".tst";
        ResourceLoader.loadTiles();
        ResourceLoader.tileImageName = tiles;
        ResourceLoader.spriteFile = sprites + ".mob";
        loadTileImages(ResourceLoader.tileImageName);
        System.gc();
        layerCount = layers.length;
        mapRows = layers[0].length;
        mapCols = layers[0][0].length;
        int sx = startCol - 2 < 0 ? 2 : startCol;
        int sx2 = startCol + bufferTileCols - 2 > layers[0][0].length ? layers[0][0].length - bufferTileCols + 3 : sx;
        int sy = startRow - (bufferTileRows) + 2 < 0 ? (bufferTileRows) - 2 : startRow;
        sy = startRow + (bufferTileRows) - 2 > layers[0].length ? layers[0].length - 1 : sy;
        setTilePosition((short) (sy - (bufferTileRows - 2)), (short) (sx2 - 2));
    }

    /**
     * Reads the map and tile data but loads no tile images, so tileImages keeps what was loaded
     * before; loadTileset can replace it.
     */
    public static final void loadMapData(String map) {
        startCol = startRow = 0;
        ResourceLoader.loadMap(map);
        ResourceLoader.loadTiles();
        layerCount = layers.length;
        mapRows = layers[0].length;
        mapCols = layers[0][0].length;
        int sx = startCol - 2 < 0 ? 2 : startCol;
        int sx2 = startCol + bufferTileCols - 2 > layers[0][0].length ? layers[0][0].length - bufferTileCols + 3 : sx;
        int sy = startRow - (bufferTileRows) + 2 < 0 ? (bufferTileRows) - 2 : startRow;
        sy = startRow + (bufferTileRows) - 2 > layers[0].length ? layers[0].length - 1 : sy;
        setTilePosition((short) (sy - (bufferTileRows - 2)), (short) (sx2 - 2));
    }

    public static final void loadTileset(String tiles) {
        loadTileImages(tiles);
    }

    /**
     * Initialises each controller with its count, then reads exactly backCount + npcCount +
     * frontCount entries and hands each to the controller picked by its type byte.
     */
    public static final void loadEntities(String file, Actor backLayer, Actor npcLayer, Actor frontLayer) {
        String objectName = null;
        String spriteFile = null;
        byte[] info;
        ResourceLoader.loadObjectFile(file);
        info = ResourceLoader.readSpriteInfo();
        // header: three little-endian entity counts, one per controller
        short backCount = (short) (info[0x0001] << 8 | info[0x0000] & 0x00FF);
        short npcCount = (short) (info[0x0003] << 8 | info[0x0002] & 0x00FF);
        short frontCount = (short) (info[0x0005] << 8 | info[0x0004] & 0x00FF);
        // The controllers are sized before any entry is read, and each gets its own index 0, 1 or
        // 2.
        backLayer.allocate(backCount, (byte) 0);
        npcLayer.allocate(npcCount, (byte) 1);
        frontLayer.allocate(frontCount, (byte) 2);
        // An entry that throws is logged and skipped, and the loop still runs the full total from
        // the header.
        for (int i = 0; i < backCount + npcCount + frontCount; i++) {
            try {
                info = ResourceLoader.readSpriteEntry();
                short spriteId = (short) (info[0x0001] << 8 | info[0x0000] & 0x00FF);
                short x = (short) (info[0x0003] << 8 | info[0x0002] & 0x00FF);
                short y = (short) (info[0x0005] << 8 | info[0x0004] & 0x00FF);
                byte type = info[0x0006];
                short spriteType = (short) (info[0x0008] << 8 | info[0x0007] & 0x00FF);
                short param = (short) (info[0x000A] << 8 | info[0x0009] & 0xFF);
                // The name is a fixed 20-byte field at offset 11. The kind follows at 0x33
                // and the two parameter bytes at 0x3C and 0x3D.
                objectName = readString(info, 11, 20);
                short kind = (short) (info[0x0034] << 8 | info[0x0033] & 0x00FF);
                byte parameter0 = info[0x003C];
                byte parameter1 = info[0x003D];
                // The looked-up object info supplies four values, passed to add with element 2
                // first. The sprite row is read right after the lookup and passed along as well.
                byte[] objectData = CharacterSprites.findObjectInfo(kind, spriteType);
                short[] spriteRow = CharacterSprites.getSpriteRow();
                // A type byte other than 0, 1 or 2 matches no case, so that entry is read and
                // dropped without a message.
                switch (type) {
                    case 0:
                        backLayer.add(
                            objectData[2], spriteId, x, y, kind, (byte) spriteType, param, objectName, objectData[0], objectData[1], objectData[3], spriteRow, parameter0, parameter1
                        );
                        break;
                    case 1:
                        npcLayer.add(
                            objectData[2], spriteId, x, y, kind, (byte) spriteType, param, objectName, objectData[0], objectData[1], objectData[3], spriteRow, parameter0, parameter1
                        );
                        break;
                    case 2:
                        frontLayer.add(
                            objectData[2], spriteId, x, y, kind, (byte) spriteType, param, objectName, objectData[0], objectData[1], objectData[3], spriteRow, parameter0,
                            parameter1
                        );
                        break;
                }
            } catch (Exception ex) {
                System.out.println("loadmap2:" + ex.toString());
            }
        }
    }

    private static String readString(byte[] data, int loc, int length) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int read = 0;
        try {
            // Takes exactly length bytes from loc, one char per byte. If the array ends early, the
            // exception stops the loop and the part already read is kept. trim then removes
            // spaces, zero bytes and other control characters at both ends.
            for (i = loc; i < length + loc; i++) {
                sb.append((char) data[i]);
            }
        } catch (Exception e) {
        }
        return sb.toString().trim();
    }

    public static final void applySpeed() {
        if (speedX != 0) {
            // The view is clamped to the map. With 100 columns of 16 pixels (1600) and a view
            // width of 240, viewX 1350 plus speed 20 gives 1370, and 1370 + 240 = 1610 is past
            // 1600, so viewX becomes 1360.
            viewX = viewX + speedX <= 0 ? 0 : viewX + speedX;
            viewX = viewX + viewWidth > mapCols * tileSize ? mapCols * tileSize - viewWidth : viewX;
        }
        if (speedY != 0) {
            // The same clamp applies vertically; a result of zero or below snaps to 0.
            viewY = viewY + speedY <= 0 ? 0 : viewY + speedY;
            viewY = viewY + viewHeight > mapRows * tileSize ? mapRows * tileSize - viewHeight : viewY;
        }
    }

    public static final void loadTileImages(String file) {
        // The path is always "/da/" + name + ".data".
        tileImages = ResourceLoader.loadImages("/da/" + file + ".data");
    }

    public static final void paintTiles(Graphics g) {
        // The same tile counts as the buffer, so the view is covered at any pixel offset.
        int rows = (viewHeight % tileSize == 0) ? viewHeight / tileSize + 1 : viewHeight / tileSize + 2;
        int cols = (viewWidth % tileSize == 0) ? viewWidth / tileSize + 1 : viewWidth / tileSize + 2;
        int startRow = (pixelToTileY(viewY));
        int startCol = (pixelToTileX(viewX));
        // Integer division rounds toward zero, so a view at -17 gives -1 here, and that is clamped
        // to row or column 0.
        startRow = (startRow < 0) ? 0 : startRow;
        startCol = (startCol < 0) ? 0 : startCol;
        // The mask gives the offset within a tile only for power-of-two tile sizes: with 16, viewX
        // 37 gives 5.
        int pixelOffsetX = viewX & (tileSize - 1);
        int pixelOffsetY = viewY & (tileSize - 1);
        for (int layer = 0; layer < layerCount; layer++) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Cells past the map's right or bottom edge are skipped, and what the Graphics
                    // already holds there stays.
                    if (startRow + row >= mapRows || startCol + col >= mapCols) {
                        continue;
                    }
                    tileId = layers[layer][startRow + row][startCol + col];
                    if (tileId == 0) {
                        continue;
                    }
                    // Tile bytes are signed, so -56 becomes 200.
                    tileId = (tileId < 0) ? (short) (tileId + 256) : tileId;
                    // ids above the base are mirrored copies looked up in the frame table
                    if (tileId > animatedTileBase) {
                        // With a base of 200, id 203 reads animationFrames[3], and that frame
                        // value minus 1 picks the image.
                        tileId = animationFrames[tileId - animatedTileBase];
                        g.drawRegion(
                            tileImages[tileId - 1],
                            0,
                            0,
                            tileSize,
                            tileSize,
                            Sprite.TRANS_MIRROR,
                            (col * tileSize) - pixelOffsetX,
                            (row * tileSize) - pixelOffsetY,
                            Graphics.TOP | Graphics.LEFT
                        );
                    } else {
                        g.drawImage(
                            tileImages[tileId - 1],
                            (col * tileSize) - pixelOffsetX,
                            (row * tileSize) - pixelOffsetY,
                            Graphics.TOP | Graphics.LEFT
                        );
                    }
                }
            }
        }
    }

    public static final void paintView(Graphics g) {
        try {
            // The current tile and offset go into shared fields, and scrollBuffer receives them as
            // arguments.
            curCol = (pixelToTileX(viewX));
            curRow = (pixelToTileY(viewY));
            curRow = (curRow < 0) ? 0 : curRow;
            curCol = (curCol < 0) ? 0 : curCol;
            pixelOffsetX = viewX & (tileSize - 1);
            pixelOffsetY = viewY & (tileSize - 1);
            // The buffer is touched only when the view crosses into a different tile; moves within
            // one tile just shift the pieces drawn below.
            if (curRow != lastRow || curCol != lastCol) {
                scrollBuffer(curRow, curCol, pixelOffsetX, pixelOffsetY);
            }
            // the buffer wraps around, so it is drawn in up to four pieces
            g.drawImage(
                bufferImage,
                -(pixelOffsetX) - ((curCol % bufferTileCols)) * tileSize,
                -(pixelOffsetY) - (curRow % bufferTileRows) * tileSize,
                Graphics.TOP | Graphics.LEFT
            );
            // Right piece. Example with 16 columns of 16 pixels and curCol 20: the slot is 4, the
            // first draw puts slots 4..15 at -offset - 64, and this draw puts slots 0..3 at
            // -offset + 256 - 64 = -offset + 192, right after them.
            if ((curCol % bufferTileCols) != 0) {
                g.drawImage(
                    bufferImage,
                    -(pixelOffsetX) + (bufferWidth - ((curCol % bufferTileCols)) * tileSize),
                    -(pixelOffsetY) - ((curRow % bufferTileRows)) * tileSize,
                    Graphics.TOP | Graphics.LEFT
                );
            }
            // Bottom piece: buffer rows above the wrapped row are drawn again below, in the same
            // way as columns.
            if ((curRow % bufferTileRows) != 0) {
                g.drawImage(
                    bufferImage,
                    -(pixelOffsetX) - (curCol % bufferTileCols) * tileSize,
                    -(pixelOffsetY) + (bufferHeight - ((curRow % bufferTileRows)) * tileSize),
                    Graphics.TOP | Graphics.LEFT
                );
            }
            // Corner piece, needed only when both row and column wrap.
            if ((curRow % bufferTileRows) != 0 && ((curCol % bufferTileCols)) != 0) {
                g.drawImage(
                    bufferImage,
                    -(pixelOffsetX) + (bufferWidth - (curCol % bufferTileCols) * tileSize),
                    -(pixelOffsetY) + (bufferHeight - (curRow % bufferTileRows) * tileSize),
                    Graphics.TOP | Graphics.LEFT
                );
            }
        } catch (Exception e) {
            System.out.println("PaintMap Error: " + e.toString());
        }
    }

    private static final void scrollBuffer(int row, int col, int pixelOffsetX, int pixelOffsetY) {
        // The switch value is lastRow - row, so -1 means the view moved down one tile and the new
        // bottom row is drawn; 1 means it moved up and the new top row is drawn. Any other
        // difference refills nothing and only updates lastRow.
        switch (-(row - lastRow)) {

            case -1:
                drawBufferRegion(row, col, bufferTileRows - 1, bufferTileRows, 0, bufferTileCols);
                break;
            case 1:
                drawBufferRegion(row, col, 0, 1, 0, bufferTileCols);
                break;
            case 0:
            default:
                break;
        }
        // lastRow is updated before the column switch, so a column strip is drawn at the new row,
        // and on a diagonal step the two strips agree.
        lastRow = row;
        switch (-(col - lastCol)) {

            case -1:
                // Moving right one tile redraws the rightmost buffer column, and moving left
                // redraws the leftmost.
                drawBufferRegion(row, col, 0, bufferTileRows, bufferTileCols - 1, bufferTileCols);
                break;
            case 1:
                drawBufferRegion(row, col, 0, bufferTileRows, 0, 1);
                break;
            case 0:
            default:
                break;
        }
        lastCol = col;
    }

    /**
     * Fills the slots for map tiles (row + i, col + j), with i in [startRow, endRow) and j in
     * [startCol, endCol). Each tile goes to slot ((col + j) % bufferTileCols, (row + i) %
     * bufferTileRows), so a tile keeps its slot while it stays in view. Tiles past the map edge
     * and empty tiles are skipped, and their slot is left as it was. Any exception is logged and
     * ends the whole refill. In direct-draw mode there is no buffer, and nothing is drawn.
     */
    private static final void drawBufferRegion(int row, int col, int startRow, int endRow, int startCol, int endCol) {
        if (directDraw) {
            return;
        }
        try {
            for (int layer = 0; layer < layerCount; layer++) {
                for (int i = startRow; i < endRow; i++) {
                    for (int j = startCol; j < endCol; j++) {
                        // Only the far edges are checked, so row and col are expected to be
                        // non-negative.
                        if ((row + i >= mapRows) || (col + j >= mapCols)) {
                            continue;
                        }
                        tileId = layers[layer][row + i][col + j];
                        if (tileId == 0) {
                            continue;
                        }
                        tileId = (tileId < 0) ? (short) (tileId + 256) : tileId;
                        if (tileId > animatedTileBase) {
                            tileId = animationFrames[tileId - animatedTileBase];
                            bufferGraphics.drawRegion(
                                tileImages[tileId - 1],
                                0,
                                0,
                                tileSize,
                                tileSize,
                                Sprite.TRANS_MIRROR,
                                ((col + j) % bufferTileCols) * tileSize,
                                ((row + i) % bufferTileRows) * tileSize,
                                Graphics.TOP | Graphics.LEFT
                            );
                        } else {
                            bufferGraphics.drawImage(
                                tileImages[tileId - 1],
                                ((col + j) % bufferTileCols) * tileSize,
                                ((row + i) % bufferTileRows) * tileSize,
                                Graphics.TOP | Graphics.LEFT
                            );
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("BufferMap Error: " + e.toString());
        }
    }

    private static final void drawTile(int layer, int row, int col) {
        int slotCol = 0;
        int slotRow = 0;
        // Cells outside the map are ignored without an error.
        if (row < mapRows && col < mapCols) {
            if (directDraw) {
                tileId = layers[layer][row][col];
                tileId = (tileId < 0) ? (short) (tileId + 256) : tileId;
                int pixelOffsetX = viewX & (tileSize - 1);
                int pixelOffsetY = viewY & (tileSize - 1);
                int tileLocX = col * tileSize;
                int tileLocY = row * tileSize;
                if (tileId > animatedTileBase) {
                    tileId = animationFrames[tileId - animatedTileBase];
                    bufferGraphics.drawRegion(
                        tileImages[tileId - 1],
                        0,
                        0,
                        tileSize,
                        tileSize,
                        Sprite.TRANS_MIRROR,
                        tileLocX - pixelOffsetX,
                        tileLocY - pixelOffsetY,
                        Graphics.TOP | Graphics.LEFT
                    );
                } else {
                    bufferGraphics.drawImage(
                        tileImages[tileId - 1],
                        tileLocX - pixelOffsetX,
                        tileLocY - pixelOffsetY,
                        Graphics.TOP | Graphics.LEFT
                    );
                }
            } else {
                tileId = layers[layer][row][col];
                // An empty tile is skipped as in drawBufferRegion, and so is a tile outside the
                // buffered rows and columns, whose slot holds a tile in view: it is drawn when
                // the buffer scrolls to it.
                if (tileId == 0 || row < lastRow || row >= lastRow + bufferTileRows || col < lastCol || col >= lastCol + bufferTileCols) {
                    return;
                }
                tileId = (tileId < 0) ? (short) (tileId + 256) : tileId;
                // The slot matches drawBufferRegion's, so the tile lands where paintView's
                // wrap-around expects it.
                slotCol = col % bufferTileCols;
                slotRow = row % bufferTileRows;
                int tileLocX = slotCol * tileSize;
                int tileLocY = slotRow * tileSize;
                if (tileId > animatedTileBase) {
                    tileId = animationFrames[tileId - animatedTileBase];
                    bufferGraphics.drawRegion(
                        tileImages[tileId - 1],
                        0,
                        0,
                        tileSize,
                        tileSize,
                        Sprite.TRANS_MIRROR,
                        tileLocX,
                        tileLocY,
                        Graphics.TOP | Graphics.LEFT
                    );
                } else {
                    bufferGraphics.drawImage(tileImages[tileId - 1], tileLocX, tileLocY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static final void setSpeedX(int i) {
        speedX = i;
    }

    public static final void setSpeedY(int i) {
        speedY = i;
    }

    public static final int getViewWidth() {
        return viewWidth;
    }

    public static final int getViewHeight() {
        return viewHeight;
    }

    public static final int getViewX() {
        return viewX;
    }

    public static final int getViewY() {
        return viewY;
    }

    public static final int tileToPixelY(short row) {
        // Tile to pixel: row 3 with tiles of 16 is 48.
        return (row * tileSize);
    }

    public static final int tileToPixelX(short col) {
        return (col * tileSize);
    }

    public static final int pixelToTileY(long y) {
        // Pixel to tile by division: 47 gives 2, and -17 gives -1, since the division rounds
        // toward zero.
        return (int) (y / tileSize);
    }

    public static final int pixelToTileX(long x) {
        return (int) (x / tileSize);
    }

    public static final short toScreenX(long x) {
        // Map pixel to screen pixel: with viewY 100, y 195 is screen 95. SpriteLayer.insert uses
        // this to choose a sprite's bucket. The short cast keeps only the low 16 bits.
        return (short) (x - viewX);
    }

    public static final short toScreenY(long y) {
        return (short) (y - viewY);
    }

    public static final byte getAttribute(int x, int y) {
        // Takes map pixels, so (40, 70) with tiles of 16 reads attributes[4][2], while
        // setAttribute takes row and column.
        return attributes[y / tileSize][x / tileSize];
    }

    public static final byte getTile(int layer, int x, int y) {
        return layers[layer][y / tileSize][x / tileSize];
    }

    public static final int getMapPixelWidth() {
        return mapCols * tileSize;
    }

    public static final int getMapPixelHeight() {
        return mapRows * tileSize;
    }

    /**
     * Redrawing right after the data change keeps the buffer in step without a full refill. In
     * direct-draw mode there is no buffer, and paintTiles reads the change on its next frame.
     */
    public static final void setTile(int layer, int row, int col, byte id) {
        layers[layer][row][col] = id;
        if (!directDraw) {
            drawTile(layer, row, col);
        }
    }

    public static final void setAttribute(int row, int col, byte attribute) {
        // Only the data changes; attributes are not drawn, so no redraw is needed.
        attributes[row][col] = attribute;
    }

    public static final void release() {
        // After this, layers and images are null, so a map must be loaded again before any paint
        // or lookup. Buffered mode also needs a new TileMap, because the buffer image is dropped.
        tileImages = null;
        bufferGraphics = null;
        bufferImage = null;
        layers = null;
        attributes = null;
        try {
            System.gc();
            Thread.yield();
            // Asks for collection, yields, then pauses the calling thread for half a second; any
            // interruption is ignored.
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }
}
