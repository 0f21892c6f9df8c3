package app.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource loader for map data, tile images, and sprite properties.
 */
public class ResourceLoader {

	// Resource file table
	private static String fileNames[];
	/**
	 * Parallel tables filled by loadFileTable: entry i names a file whose bytes sit at
	 * fileOffsets[i] in fileData and run for fileSizes[i] bytes.
	 */
	private static int fileOffsets[];
	private static int fileSizes[];

	// Loaded resource data
	private static byte fileData[];

	// Tile image file name
	protected static String tileImageName;

	// Tile definition file name
	protected static String tileFile;

	// Sprite definition file name
	protected static String spriteFile;

	// Map version number
	private static byte mapVersion = 0;

	// Total resource file size
	private static int resourceSize;

	// Object used to resolve resource streams
	private static Object lock = new Object();

	// Input stream for loading
	private static InputStream stream;

	// Current read position in file data
	private static int readPos = 0;

	// Current read length
	private static int readLength = 0;

	/**
	 * Load the main resource file.
	 * @param fileName Resource file name
	 */
	public static void loadData(String fileName) {
		// The whole file is buffered, so the last table entry must end furthest. For example,
		// offset 5000 with size 1200 gives a 6200-byte buffer. Offsets count from the start of the
		// file, table included. An empty table makes the index -1, which throws here and is only
		// logged.
		try {
			// Load file table
			loadFileTable("/" + fileName);

			// Calculate data size
			resourceSize = fileOffsets[fileNames.length-1] + fileSizes[fileNames.length-1];

			// Open stream
			stream = lock.getClass().getResourceAsStream("/" + fileName);

			// Allocate and read data
			fileData = new byte[resourceSize];
			new DataInputStream(stream).readFully(fileData, 0, resourceSize);
			stream.close();
			stream = null;

		} catch (Exception err) {
			System.out.println("res init err: " + err.toString());
		}
	}

	/**
	 * Load map file data.
	 */
	protected static void loadMap(String mapFile) {
		byte[] fileNameBuffer = new byte[20];
		int tileCount = 0;
		int tileKinds = 0;
		int tileMargin = 0;

		try {
			// Layout: 2 skipped bytes, version, two 20-byte names, layer count, 16-bit row and
			// column counts, start row and column, then layer bytes and attribute bytes. The
			// tileFile and spriteFile set here are what loadTiles and readSpriteInfo later seek.
			if (seekFile(mapFile)) {
				// Skip 2 header bytes
				readPos += 2;

				//MapVersion
				mapVersion = fileData[readPos];
				readPos++;
				//Tile definition file
				System.arraycopy(fileData, readPos, fileNameBuffer, 0, 20);
				tileFile = bytesToString(fileNameBuffer);
				readPos += 20;
				//SpriteFile
				System.arraycopy(fileData, readPos, fileNameBuffer, 0, 20);
				spriteFile = bytesToString(fileNameBuffer);
				readPos += 20;
				//Layer count
				short layerCount = fileData[readPos];
				readPos++;
				//Rows
				short rowCount = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
				readPos += 2;
				//Columns
				short colCount = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
				readPos += 2;
				//Start Row
				TileMap.startRow = fileData[readPos];
				readPos++;
				//Start Col
				TileMap.startCol = fileData[readPos];
				readPos++;

				// Allocate map layer data
				TileMap.layers = new byte[layerCount][rowCount][colCount];
				TileMap.attributes = new byte[rowCount][colCount];

				// Load layer data
				for (int i = 0; i < TileMap.layers.length; i++) {
					// Layers are stored one after another, first index outer and second inner,
					// layerCount*rows*columns bytes in all. The attributes follow directly.
					for (int j = 0; j < TileMap.layers[0].length; j++) {
						for (int k = 0; k < TileMap.layers[0][0].length; k++) {
							TileMap.layers[i][j][k] = fileData[readPos];
							readPos++;
						}
					}
				}

				// Load attribute data
				for (int j = 0; j < TileMap.layers[0].length; j++) {
					for (int k = 0; k < TileMap.layers[0][0].length; k++) {
						TileMap.attributes[j][k] = fileData[readPos];
						readPos++;
					}
				}
			}

			System.gc();
		} catch (Exception err) {
			System.out.println("Load map err: " + err.toString()+" MapName:" + mapFile);
		}
	}

	/**
	 * Load tile definition file.
	 */
	protected static void loadTiles() {
		byte[] nameBuffer = new byte[20];

		try {
			// Needs tileFile, so loadMap must run first.
			if (seekFile(tileFile)) {
				// Skip 1 header byte
				readPos++;

				// Tile Image File Name
				System.arraycopy(fileData, readPos, nameBuffer, 0, 20);
				tileImageName = bytesToString(nameBuffer);
				tileImageName = tileImageName.substring(0, tileImageName.length());
				readPos += 20;

				// Tile image regular width
				TileMap.tileSize = fileData[readPos];
				readPos++;

				// Rows of tiles in picture
				TileMap.tileSheetRows = fileData[readPos];
				readPos++;

				// Tiles number per row in picture
				TileMap.tileSheetCols = fileData[readPos];
				readPos++;

				// The number of map indexes, dynamic pictures
				TileMap.animatedTileCount = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
				// After this the animated base is rows times tiles per row; for example, 4 rows of
				// 8 gives 32.
				readPos += 2;

				// Set the condition for dynamic image tiles started as 0
				TileMap.animatedTileBase = TileMap.tileSheetRows * TileMap.tileSheetCols;

				// Dynamic picture animation Frames count
				TileMap.animationFrames = new short[TileMap.animatedTileCount + 1];
				// Sized animatedTileCount+1 so entries use indexes 1..animatedTileCount, and slot 0
				// is never filled. All frame counts come before all kinds.
				TileMap.tileKinds = new byte[TileMap.animatedTileCount + 1];

				// Frame number
				for (int i = 1; i < TileMap.animatedTileCount+1; i++) {
					TileMap.animationFrames[i] = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
					readPos += 2;
				}

				// Dynamic picture tile kinds
				for (int i = 1; i < TileMap.animatedTileCount+1; i++) {
					TileMap.tileKinds[i] = fileData[readPos];
					readPos++;
				}
			}
		} catch (Exception e) {
			System.out.println("Load Tile Err:" + e.toString());
		}
	}

	/**
	 * Read the tile image.
	 */
	protected static Image getTileImage() {
		return ResourceLoader.loadImage(tileImageName);
	}

	/**
	 * Read Object(NPC/Trap) file data.
	 */
	protected static final void loadObjectFile(String fileName) {
		byte[] nameBuffer = new byte[20];

		try {
			// setObject looks up sprite names and spriteTable, so sprite types and sprite
			// properties must be loaded before this.
			if (seekFile(fileName)) {
				// Each record is 27 bytes: two 16-bit values, two size bytes, a 20-byte name and an
				// animation byte. The count is a signed byte, so 128 or more gives a negative size and
				// the allocation throws.
				byte count = fileData[readPos];
				readPos++;

				CharacterSprites.allocateObjects(count);
				for (int i = 0; i < count; i++) {
					//ID
					short id = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
					readPos += 2;
					//Object type
					short objectType = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
					readPos += 2;
					//Half width and half height
					byte halfWidth = fileData[readPos];
					readPos++;

					byte halfHeight = fileData[readPos];
					readPos++;

					//Object Sprite Name
					System.arraycopy(fileData, readPos, nameBuffer, 0, 20);
					String spriteName = bytesToString(nameBuffer);
					readPos += 20;
					
					//Initial animation
					byte initAnim = fileData[readPos];
					readPos++;
							
					//Load sprite index
					CharacterSprites.setObject(i, id, (byte)objectType, halfWidth, halfHeight, initAnim, spriteName);
				}

			}
		} 
		catch (Exception e) {
			System.out.println("load LoadOblFile error" + e.toString());
		}
	}

	/**
	 * Read the sprite information in map.
	 */
	protected static final byte[] readSpriteInfo() {
		byte[] header = new byte[6];
		try {
			// When the file is missing the six bytes stay zero. On success readPos is left just
			// after them, where readSpriteEntry continues.
			if (seekFile(spriteFile)) {
				//Skip info..
				readPos += 2;
				System.arraycopy(fileData, readPos, header, 0, 6);
				readPos += 6;
			}
		} catch (Exception e) {
			System.out.println("LoadSpriteInMap error" + e.toString());
		}
		return header;
	}

	/**
	 * Get next sprite information.
	 */
	protected static final byte[] readSpriteEntry() {
		byte[] entry = new byte[62];
		try {
			// Continues from the readPos left by the previous read; each entry is 62 bytes. Past
			// the end of the buffer arraycopy throws before copying, so a zero-filled buffer is
			// returned.
			System.arraycopy(fileData, readPos, entry, 0, 62);
			readPos += 62;
		} catch (Exception e) {
			System.out.println("Get_NextSprite error" + e.toString());
		}
		return entry;
	}

	/**
	 * Load image file.
	 */
	public static Image loadImage(String name) {
		Image img = null;
		if (seekFile(name)) {
			// Decodes straight from the shared buffer. Returns null when the name is not in the
			// table.
			img = Image.createImage(fileData, readPos, readLength);
		}
		return img;
	}

	/**
	 * Load an image set file (/da/name.data): a little-endian 16-bit image count, then for each
	 * image a little-endian 16-bit length and that many bytes of PNG. It reads its own stream, so
	 * the open archive is left as it is. Returns null when the file cannot be read.
	 */
	public static Image[] loadImages(String path) {
		Image[] images = null;
		try {
			DataInputStream in = new DataInputStream(lock.getClass().getResourceAsStream(path));
			images = new Image[in.readUnsignedByte() | in.readUnsignedByte() << 8];
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
				in.readFully(png);
				images[i] = Image.createImage(png, 0, png.length);
			}
			in.close();
		} catch (Exception e) {
			System.out.println("LoadImages Err: " + e.toString() + path);
		}
		return images;
	}

	/**
	 * Function: Load Module
	 */
	protected static short[] loadModule(String name) {
		short[] values = null;
		try {
			if (seekFile(name)) {
				// Skip a 20-byte name; count groups of four 16-bit values follow. For example,
				// count 3 gives 12 values in 24 bytes. Returns null when the file is missing; an
				// overrun leaves a partly filled array.
				readPos += 20;
				short count = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
				readPos += 2;
				values = new short[count * 4];
				for (int i = 0; i < count * 4; i++) {
					values[i] = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
					readPos += 2;
				}
			}
		}
		catch (Exception e) {
			System.out.println("LoadModule Err: " + e.toString() + name);
		}
		return values;
	}

	/**
	 * Load sprite extension properties file.
	 */
	public static final void loadSpriteProperties(String name) {
		int Face = 0;
		int Time = 0;

		if (seekFile(name)) {
			try {
				readPos += 20;

				//BodyTypeNumber
				short typeNum = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
				readPos += 2;

				//FrameNumber
				short frameNum = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
				readPos += 2;

				CharacterSprites.spriteTable = null;
				CharacterSprites.spriteTable = new short[typeNum][frameNum];

				for (int i = 0; i < typeNum; i++) {
					for (int j = 0; j < frameNum; j++) {
						CharacterSprites.spriteTable[i][j] = (short)((fileData[readPos+1] << 8) | (fileData[readPos] & 0xFF));
						readPos += 2;
					}
				}
			} catch (Exception e) {
				System.out.println("LoadSpriteExtentionProperties: " + e.toString());
			}
		}
	}

	/**
	 * Seek the specified file in the resource table.
	 */
	private static final boolean seekFile (String f) {
		boolean isFound = false;

		// The first exact match wins. All readers share readPos and readLength, so one load must
		// finish before the next seek.
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i].equals(f)) {
				readPos = fileOffsets[i] ;
				readLength = fileSizes[i];
				isFound = true;
				break;
			}
		}
		if (!isFound) {
			System.out.println("Get File Error: " + f +  " Not Found.");
		}
		return isFound;
	}

	/**
	 * Load the resource file table.
	 */
	private static final void loadFileTable(String fileName) {
		try {
			InputStream stream = new Object().getClass().getResourceAsStream(fileName);
			// One byte gives 0 to 255 entries. Each entry is a 20-byte name followed by a
			// little-endian 32-bit offset and size.
			short fileCount = (short)stream.read();
			fileNames = new String[fileCount];
			fileOffsets = new int[fileCount];
			fileSizes = new int[fileCount];

			for (int i = 0; i < fileCount; i++) {
				fileNames[i] = readString(stream, (byte)20);
				fileOffsets[i] = readInt(stream);
				fileSizes[i] = readInt(stream);
			}

			stream.close();
			stream = null;
			System.gc();

		} catch (Exception e) {
			System.out.println("LoadResFile: " + e.toString() + fileName);
		}
	}

	/**
	 * Get map version.
	 */
	protected static byte getMapVersion() {
		return mapVersion;
	}

	/**
	 * Read a string from input stream.
	 */
	private static String readString(InputStream stm, byte maxLength) throws IOException {
		byte[] inBytes = new byte[maxLength];
		StringBuffer readString = new StringBuffer();

		new DataInputStream(stm).readFully(inBytes);
		for (int i = 0; i < maxLength; i++) {
			readString.append((char) inBytes[i]);
		}
		return readString.toString().trim();
	}

	/**
	 * Read int from input stream.
	 */
	private static int readInt(InputStream stm) throws IOException {
		byte[] inBytes = new byte[4];
		new DataInputStream(stm).readFully(inBytes);
		// Little-endian: bytes 10 27 00 00 give 0x2710, which is 10000.
		return ((inBytes[3] & 0xff) << 24) | ((inBytes[2] & 0xff) << 16) | ((inBytes[1] & 0xff) << 8) | (inBytes[0] & 0xff);
	}

	/**
	 * Trans byte array to string.
	 */
	private static String bytesToString(byte[] bytes) {
		StringBuffer readString = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			readString.append((char) bytes[i]);
		}
		return readString.toString().trim();
	}

	/**
	 * Free all resources.
	 */
	public static void freeResources() {
		// After this seekFile throws on the null table until loadData runs again.
		fileNames = null;
		fileOffsets = null;
		fileSizes = null;
		tileImageName = null;
		tileFile = null;
		spriteFile = null;
		fileData = null;

		try {
			System.gc();
			Thread.yield();
			Thread.sleep(500);
		}
		catch (Exception err) {
			System.out.println("FreeRes Err: " + err.toString());
		}
	}
}
