package app.resource;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite and object management for the game.
 * Manages sprite animation data, object states, and drawing operations.
 */
public class CharacterSprites {

	// Animation data for characters and objects
	private static byte spriteFrames[][] = null;
	/**
	 * Per type: a 2-byte count, then 3 bytes per frame (16-bit offset and piece count), then
	 * 7-byte piece records. Actions use 8 bytes per entry and 12-byte records.
	 */
	private static byte spriteActions[][] = null;

	// Animation data for playing character
	private static byte curFrames[] = null;
	private static byte curActions[] = null;

	// Reusable buffers
	private static byte actionEntry[] = new byte[8];
	/**
	 * Shared return buffers: each call overwrites what the previous call returned, so callers must
	 * copy the data to keep it.
	 */
	private static byte frameEntry[] = new byte[12];

	// Cache mode flag
	private static boolean keepCached = false;

	// Character sprite images organized by type
	private static Image spriteImages[][] = null;

	// Currently loaded playing character image
	private static Image curImages[] = null;

	// Sprite names indexed by type
	private static String spriteNames[] = null;

	// Object attribute list
	private static short objectIds[];              // Object IDs
	/**
	 * Parallel arrays, one slot per object from the object file.
	 */
	private static byte objectTypes[];             // Object types
	private static byte objectHalfWidths[];        // Half widths of the visibility box
	private static byte objectHalfHeights[];       // Half heights of the visibility box
	private static byte objectNameIndexes[];       // Sprite name indexes
	private static byte objectInitAnims[];         // Initial animations
	private static byte objectSpriteIndexes[];     // Indexes into sprite table

	// Currently selected object index
	private static int selectedIndex;

	// Sprite frame table [index/spriteID][properties]
	protected static short spriteTable[][];

	/**
	 * Allocate object tables.
	 */
	protected static void allocateObjects(int size) {
		objectIds = new short[size];
		objectTypes = new byte[size];
		objectHalfWidths = new byte[size];
		objectHalfHeights = new byte[size];
		objectNameIndexes = new byte[size];
		objectInitAnims = new byte[size];
		objectSpriteIndexes = new byte[size];
	}

	/**
	 * Set object data.
	 */
	protected static void setObject(int index, short id, byte type, byte halfWidth, byte halfHeight, byte initAnim, String spriteName) {
		objectIds[index] = id;
		objectTypes[index] = type;
		objectHalfWidths[index] = halfWidth;
		objectHalfHeights[index] = halfHeight;
		// Needs spriteNames and spriteTable loaded. An unmatched name or ID yields 0, the same as
		// a match at slot 0.
		objectNameIndexes[index] = findSpriteIndexByName(spriteName);
		objectInitAnims[index] = initAnim;
		objectSpriteIndexes[index] = findSpriteIndex(id);
	}

	/**
	 * Find object data by ID: half width, half height, sprite name index and initial animation.
	 * @param id object ID
	 * @param type object type
	 */
	protected static byte[] findObjectInfo(int id, int type) {
		// With no match the result stays zero and selectedIndex keeps its previous value. ID 0
		// selects the 999 marker that getSpriteRow reads.
		byte[] result = new byte[4];

		if (id != 0) {
			for (int i = 0; i < objectInitAnims.length; i++) {
				if (objectIds[i] == id && objectTypes[i] == type) {
					result[0] = objectHalfWidths[i];
					result[1] = objectHalfHeights[i];
					result[2] = objectNameIndexes[i];
					result[3] = objectInitAnims[i];
					selectedIndex = i;
					break;
				}
			}
		} else {
			selectedIndex = 999;
		}
		return result;
	}

	/**
	 * Get sprite properties for currently selected object.
	 */
	protected static final short[] getSpriteRow() {
		short[] spriteRow = null;

		if (selectedIndex == 999) {
			// The 999 marker uses the row for sprite ID 0. Column 0 holds the ID and is dropped,
			// so a 5-value row gives 4 values.
			spriteRow = new short[spriteTable[findSpriteIndex(0)].length - 1];
			System.arraycopy(spriteTable[findSpriteIndex(0)], 1, spriteRow, 0, spriteRow.length);
		} else {
			spriteRow = new short[spriteTable[objectSpriteIndexes[selectedIndex]].length - 1];
			System.arraycopy(spriteTable[objectSpriteIndexes[selectedIndex]], 1, spriteRow, 0, spriteRow.length);
		}

		return spriteRow;
	}

	/**
	 * Find sprite index by sprite ID.
	 * @param spriteID sprite ID
	 */
	private static final byte findSpriteIndex(int spriteID) {
		byte index = 0;
		// The byte cast limits matches to rows 0..127.
		for (int i = 0; i < spriteTable.length; i++) {
			if (spriteID == spriteTable[i][0]) {
				index = (byte)i;
				break;
			}
		}
		return index;
	}

	/**
	 * Free object arrays.
	 */
	private static void freeObjectArrays() {
		try {
			objectIds = null;
			objectTypes = null;
			objectHalfWidths = null;
			objectHalfHeights = null;
			objectNameIndexes = null;
			objectInitAnims = null;
			objectSpriteIndexes = null;
			System.gc();
			Thread.sleep(500);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Allocate sprite type arrays.
	 * @param spriteTypes number of sprite types
	 */
	public static void allocateSpriteTypes(int spriteTypes) {
		try {
			spriteImages = new Image[spriteTypes][];
			spriteFrames = new byte[spriteTypes][];
			spriteActions = new byte[spriteTypes][];
			spriteNames = new String[spriteTypes];

			// Slot 0 takes the hero data saved by setCacheMode(true), so that call must come
			// before this one.
			if (keepCached) {
				spriteImages[0] = curImages;
				spriteFrames[0] = curFrames;
				spriteActions[0] = curActions;
				spriteNames[0] = "Hero";

				curImages = null;
				curFrames = null;
				curActions = null;
				System.gc();
				Thread.sleep(500);
			}
		} catch (Exception e) {
			System.out.println("NewSpriteTypeList Err: " + e.toString());
		}
	}

	/**
	 * Set cache mode and clear sprite data.
	 * @param cacheMode whether to keep hero cached
	 */
	public static void setCacheMode(boolean cacheMode) {
		try {
			keepCached = cacheMode;

			// Slot 0 is saved before the loop below clears it. spriteImages must already be
			// allocated; otherwise this throws, the rest is skipped, and only the log runs.
			if (keepCached) {
				curImages = spriteImages[0];
				curFrames = spriteFrames[0];
				curActions = spriteActions[0];
			} else {
				if (curImages != null) {
					curImages = null;
					curFrames = null;
					curActions = null;
				}
			}

			for (int i = 0; i < spriteImages.length; i++) {
				spriteImages[i] = null;
				spriteFrames[i] = null;
				spriteActions[i] = null;
			}

			spriteImages = null;
			spriteFrames = null;
			spriteActions = null;
			spriteNames = null;

			freeObjectArrays();
			System.gc();
			Thread.sleep(500);
		} catch (Exception e) {
			System.out.println("DestoryCharacterData Err: " + e.toString());
		}
	}

	/**
	 * Load character sprite data.
	 * @param spriteName sprite name
	 * @param spriteType sprite type index
	 */
	public static void loadCharacterData(String spriteName, int spriteType) {
		try {
			// A slot loads only once; setCacheMode must clear it before it can be loaded again.
			if (spriteImages[spriteType] != null) {
				System.out.println("LoadCharacterData Err: SpriteImg[" + spriteType + "] is not empty");
			} else {
				spriteImages[spriteType] = ResourceLoader.loadImages("/da/" + spriteName + ".data");
				spriteFrames[spriteType] = loadFrames("/sp/" + spriteName + ".frm");
				spriteActions[spriteType] = loadActions("/sp/" + spriteName + ".act");
				spriteNames[spriteType] = spriteName;
			}
		} catch (Exception e) {
			System.out.println("LoadCharacterData Err" + e.toString() + "FileName: " + spriteName);
		}
	}

	/**
	 * Load character sprite data with different file name.
	 * @param imageFile image file name
	 * @param spriteName sprite name
	 * @param spriteType sprite type index
	 */
	public static void loadCharacterDataWithAlias(String imageFile, String spriteName, int spriteType) {
		try {
			if (spriteImages[spriteType] != null) {
				System.out.println("LoadCharacterData Err: SpriteImg[" + spriteType + "] is not empty");
			} else {
				// Images come from imageFile, but frames, actions and the stored name use
				// spriteName, so name lookups match spriteName.
				spriteImages[spriteType] = ResourceLoader.loadImages("/da/" + imageFile + ".data");
				spriteFrames[spriteType] = loadFrames("/sp/" + spriteName + ".frm");
				spriteActions[spriteType] = loadActions("/sp/" + spriteName + ".act");
				spriteNames[spriteType] = spriteName;
			}
		} catch (Exception e) {
			System.out.println("LoadCharacterData Err" + e.toString() + "FileName: " + imageFile);
		}
	}

	/**
	 * Get action entry data for specified action.
	 * @param spriteType sprite type
	 * @param actionId action index
	 */
	protected static byte[] getActionEntry(int spriteType, int actionId) {
		// Entries are 8 bytes apart starting at offset 2. For example, action 2 reads the
		// offset at bytes 18..19 and copies bytes 20..25. The result is the offset, the five
		// copied bytes and the frame count.
		short actionOffset = (short)((spriteActions[spriteType][actionId * 8 + 2] & 0xff) |
				(spriteActions[spriteType][actionId * 8 + 3] << 8));

		actionEntry[0] = (byte)((actionOffset << 8) >> 8 & 0xff);
		actionEntry[1] = (byte)((actionOffset >> 8) & 0xff);
		System.arraycopy(spriteActions[spriteType], actionId * 8 + 4, actionEntry, 2, 6);

		return actionEntry;
	}

	/**
	 * Get frame entry data for specified action frame.
	 * @param spriteType sprite type
	 * @param frameIndex frame record index within the action
	 * @param actionOffset action offset
	 */
	protected static byte[] getFrameEntry(int spriteType, int frameIndex, short actionOffset) {
		// Records are 12 bytes long, and the short cast wraps sums above 32767.
		System.arraycopy(spriteActions[spriteType], (short)(actionOffset + frameIndex * 12), frameEntry, 0, 12);
		return frameEntry;
	}

	/**
	 * Draw character sprite.
	 * @param g graphics context
	 * @param x map X position
	 * @param y map Y position
	 * @param spriteType sprite type
	 * @param frame frame index; negative values wrap by 256
	 * @param mirrored whether to draw mirrored
	 */
	protected static void drawSprite(Graphics g, int x, int y, int spriteType, int frame, boolean mirrored) {
		x = TileMap.toScreenX(x);
		y = TileMap.toScreenY(y);
		// Frame indexes are stored as bytes, so -1 maps to 255.
		if (frame < 0) frame += 256;

		// Each 7-byte record holds a 16-bit image index, 16-bit dx and dy, and a flag byte.
		short pieceOffset = (short)((spriteFrames[spriteType][frame * 3 + 2] & 0xFF) |
				(spriteFrames[spriteType][frame * 3 + 3] << 8));
		short pieceCount = spriteFrames[spriteType][frame * 3 + 4];

		g.setClip(0, 0, TileMap.getViewWidth(), TileMap.getViewHeight());

		for (int j = 0; j < pieceCount; j++) {
			short imageIndex = (short)((spriteFrames[spriteType][pieceOffset + j * 7] & 255) |
					(spriteFrames[spriteType][pieceOffset + j * 7 + 1] << 8));
			short deltaX = (short)((spriteFrames[spriteType][pieceOffset + j * 7 + 2] & 255) |
					(spriteFrames[spriteType][pieceOffset + j * 7 + 3] << 8));
			short deltaY = (short)((spriteFrames[spriteType][pieceOffset + j * 7 + 4] & 255) |
					(spriteFrames[spriteType][pieceOffset + j * 7 + 5] << 8));
			short pieceMirrored = spriteFrames[spriteType][pieceOffset + j * 7 + 6];

			// mirrored and the flag combine like XOR: either one alone mirrors, and both together
			// draw unmirrored. Mirrored frames anchor from the right edge, at x - dx - width.
			if (mirrored) {
				if (pieceMirrored == 1) {
					g.drawImage(spriteImages[spriteType][imageIndex],
							x - deltaX - spriteImages[spriteType][imageIndex].getWidth(), y + deltaY,
							Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawRegion(spriteImages[spriteType][imageIndex], 0, 0,
							spriteImages[spriteType][imageIndex].getWidth(),
							spriteImages[spriteType][imageIndex].getHeight(), Sprite.TRANS_MIRROR,
							x - deltaX - spriteImages[spriteType][imageIndex].getWidth(), y + deltaY,
							Graphics.LEFT | Graphics.TOP);
				}
			} else {
				if (pieceMirrored == 1) {
					g.drawRegion(spriteImages[spriteType][imageIndex], 0, 0,
							spriteImages[spriteType][imageIndex].getWidth(),
							spriteImages[spriteType][imageIndex].getHeight(), Sprite.TRANS_MIRROR,
							x + deltaX, y + deltaY, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawImage(spriteImages[spriteType][imageIndex], x + deltaX, y + deltaY,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Get total number of sprite types.
	 */
	public static int getSpriteTypeCount() {
		return spriteImages.length;
	}

	/**
	 * Find sprite index by name.
	 * @param spriteName sprite name
	 */
	protected static byte findSpriteIndexByName(String spriteName) {
		byte index = 0;
		for (int i = 0; i < spriteNames.length; i++) {
			// Every slot before the match must be filled; a null name throws.
			if (spriteNames[i].equals(spriteName)) {
				index = (byte)i;
				break;
			}
		}
		return index;
	}

	/**
	 * Load sprite frame data from file.
	 * @param spriteFile frame file path
	 */
	protected static byte[] loadFrames(String spriteFile) {
		// Two passes: the first only sums sizes so the buffer is allocated once. For example, 2
		// frames with 3 and 1 pieces need 2+6+28 = 36 bytes, with records starting at 8 and 29.
		byte[] frameData = null;
		byte[] headerBuffer = new byte[2];

		try {
			Object lock = new Object();
			InputStream inputStream = lock.getClass().getResourceAsStream(spriteFile);

			inputStream.skip(20);
			headerBuffer[0] = (byte)inputStream.read();
			headerBuffer[1] = (byte)inputStream.read();
			short frameCount = (short)((headerBuffer[1] << 8) | (headerBuffer[0] & 255));
			// Sizes are shorts, so totals above 32767 wrap.
			short fileSize = (short)(frameCount * 3 + 2);

			for (int i = 0; i < frameCount; i++) {
				// read() yields 0..255, so each frame has at most 255 pieces.
				short pieceCount = (short)inputStream.read();
				fileSize += (pieceCount * 7);
				inputStream.skip(pieceCount * 7);
			}

			inputStream.close();
			inputStream = null;
			System.gc();

			inputStream = lock.getClass().getResourceAsStream(spriteFile);
			frameData = new byte[fileSize];
			inputStream.skip(20);
			headerBuffer[0] = (byte)inputStream.read();
			headerBuffer[1] = (byte)inputStream.read();
			frameCount = (short)((headerBuffer[1] << 8) | (headerBuffer[0] & 255));
			frameData[0] = headerBuffer[0];
			frameData[1] = headerBuffer[1];
			short pieceOffset = (short)(frameCount * 3 + 2);

			for (int i = 0; i < frameCount; i++) {
				short pieceCount = (short)inputStream.read();
				frameData[i * 3 + 2] = (byte)((pieceOffset << 8) >> 8 & 255);
				frameData[i * 3 + 3] = (byte)((pieceOffset >> 8) & 255);
				frameData[i * 3 + 4] = (byte)pieceCount;
				new DataInputStream(inputStream).readFully(frameData, pieceOffset, pieceCount * 7);
				pieceOffset += (pieceCount * 7);
			}

			inputStream.close();
			inputStream = null;
			System.gc();

		} catch (Exception e) {
			System.out.println("LoadFrames Err: " + e.toString() + spriteFile);
		}

		return frameData;
	}

	/**
	 * Load sprite action data from file.
	 * @param spriteFile action file path
	 */
	protected static byte[] loadActions(String spriteFile) {
		// On disk each action has a 20-byte name, the frame count, 5 bytes, then 22 bytes per
		// frame. In memory the name is dropped and each frame shrinks to 12 bytes.
		byte[] actionData = null;
		byte[] headerBuffer = new byte[2];

		try {
			Object lock = new Object();
			InputStream inputStream = lock.getClass().getResourceAsStream(spriteFile);

			inputStream.skip(20);
			headerBuffer[0] = (byte)inputStream.read();
			headerBuffer[1] = (byte)inputStream.read();
			short actionCount = (short)((headerBuffer[1] << 8) | (headerBuffer[0] & 255));
			short fileSize = (short)(actionCount * 8 + 2);

			for (int i = 0; i < actionCount; i++) {
				inputStream.skip(20);
				short frameCount = (short)inputStream.read();
				fileSize += (frameCount * 12);
				inputStream.skip(frameCount * 22 + 5);
			}

			inputStream.close();
			inputStream = null;
			System.gc();

			inputStream = lock.getClass().getResourceAsStream(spriteFile);
			actionData = new byte[fileSize];
			inputStream.skip(20);
			headerBuffer[0] = (byte)inputStream.read();
			headerBuffer[1] = (byte)inputStream.read();
			actionCount = (short)((headerBuffer[1] << 8) | (headerBuffer[0] & 255));
			actionData[0] = headerBuffer[0];
			actionData[1] = headerBuffer[1];
			short actionOffset = (short)(actionCount * 8 + 2);

			for (int i = 0; i < actionCount; i++) {
				inputStream.skip(20);
				short frameCount = (short)inputStream.read();
				actionData[i * 8 + 2] = (byte)((actionOffset << 8) >> 8 & 255);
				actionData[i * 8 + 3] = (byte)((actionOffset >> 8) & 255);
				new DataInputStream(inputStream).readFully(actionData, i * 8 + 4, 5);
				actionData[i * 8 + 9] = (byte)frameCount;

				// Bytes 0 and 1 are kept whole. Bytes 2..21 are ten little-endian pairs of which
				// only the low byte is kept, so those values must fit in a byte.
				for (int j = 0; j < frameCount; j++) {
					actionData[actionOffset + j * 12 + 0] = (byte)inputStream.read();
					actionData[actionOffset + j * 12 + 1] = (byte)inputStream.read();
					actionData[actionOffset + j * 12 + 2] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 3] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 4] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 5] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 6] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 7] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 8] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 9] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 10] = (byte)inputStream.read();
					inputStream.read();
					actionData[actionOffset + j * 12 + 11] = (byte)inputStream.read();
					inputStream.read();
				}

				// For example, one action with 2 frames gives 2+8+24 = 34 bytes, with records
				// starting at 10.
				actionOffset += (frameCount * 12);
			}
			inputStream.close();
		} catch (Exception e) {
			System.out.println("LoadAction Err: " + e.toString() + spriteFile);
		}

		return actionData;
	}
}
