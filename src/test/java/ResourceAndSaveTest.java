/*
 * Calls the game's resource, map, sprite, save, collision and angle routines directly by
 * reflection inside MicroEmulator, run with HostMidlet. Most tests call one static routine with
 * known input and compare the result with worked values; the map test reads pixels from the tile
 * buffer, and the save tests set GameShop fields, store, reset and read back. The routines keep
 * static state, such as the loaded archive, the current map and the archive name, so each test
 * sets what it needs first.
 */
import static org.junit.Assert.*;

import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource archives, image sets, line files, collision rules, saves and angles, in MicroEmulator. */
public class ResourceAndSaveTest {

	@BeforeClass
	public static void startEmulator() throws Exception {
		MidletHarness.start("HostMidlet");
	}

	private static Object call(String type, String method, Object... args) throws Exception {
		return MidletHarness.call(type, method, args);
	}

	@Test
	public void packedArchiveEntriesAreFoundByName() throws Exception {
		// loadImage finds entries by name in the archive loadData read; a name not in it gives
		// null.
		call("app.resource.ResourceLoader", "loadData", "test.MID");
		Image b = (Image) call("app.resource.ResourceLoader", "loadImage", "b.png");
		Image a = (Image) call("app.resource.ResourceLoader", "loadImage", "a.png");
		assertEquals(5, b.getWidth());
		assertEquals(4, b.getHeight());
		assertEquals(3, a.getWidth());
		assertNull(call("app.resource.ResourceLoader", "loadImage", "c.png"));
	}

	@Test
	public void imageSetHoldsEveryPicture() throws Exception {
		// A missing image set gives null rather than an exception.
		Image[] set = (Image[]) call("app.resource.ResourceLoader", "loadImages", "/da/test.data");
		assertEquals(2, set.length);
		assertEquals(16, set[0].getWidth());
		assertEquals(8, set[1].getWidth());
		assertEquals(4, set[1].getHeight());
		assertNull(call("app.resource.ResourceLoader", "loadImages", "/da/missing.data"));
	}

	@Test
	public void setTileKeepsTheBufferInStep() throws Exception {
		String map = "app.resource.TileMap";
		call("app.resource.ResourceLoader", "loadData", "map1.MID");
		// Direct-draw mode has no buffer: the change is only stored.
		MidletHarness.type(map).getConstructors()[0].newInstance(240, 320, 16, true);
		call(map, "loadMap", "level1.map");
		call(map, "setTile", 0, 0, 0, (byte) 3);
		assertEquals((byte) 3, call(map, "getTile", 0, 0, 0));

		MidletHarness.type(map).getConstructors()[0].newInstance(240, 320, 16, false);
		call(map, "loadMap", "level1.map");
		// The buffer holds rows by cols tiles and wraps, so map row 0 and map row `rows` share
		// buffer row 0; the assertion requires lastRow above 0 and row `rows` inside the map.
		int rows = (Byte) MidletHarness.get(map, "bufferTileRows"), cols = (Byte) MidletHarness.get(map, "bufferTileCols");
		int row = rows, col = (Integer) MidletHarness.get(map, "lastCol");
		assertTrue((Integer) MidletHarness.get(map, "lastRow") > 0 && row < (Integer) MidletHarness.get(map, "mapRows"));
		Image buffer = (Image) MidletHarness.get(map, "bufferImage");
		int[] shown = new int[1], now = new int[1];
		// The pixel sits at the left edge of the column slot col mod cols, tiles being 16 pixels
		// wide; for col 20 and 15 cols that is x 80.
		buffer.getRGB(shown, 0, 1, col % cols * 16, 0, 1, 1);
		// Row 0 is above the buffered rows; its wrapped slot holds row `rows`, which is in view.
		call(map, "setTile", 0, 0, col, (byte) 3);
		buffer.getRGB(now, 0, 1, col % cols * 16, 0, 1, 1);
		assertEquals(shown[0], now[0]);
		call(map, "setTile", 0, row, col, (byte) 3);
		buffer.getRGB(now, 0, 1, col % cols * 16, 0, 1, 1);
		// Changing the tile at row `rows`, which shares that slot and is in view, repaints it, so
		// the pixel now differs.
		assertNotEquals(shown[0], now[0]);
		call(map, "setTile", 0, row, col, (byte) 0);
		// This getTile call takes pixel coordinates, x before y, so column times 16 and row times
		// 16 find the tile just set back to 0.
		assertEquals((byte) 0, call(map, "getTile", 0, col * 16, row * 16));
	}

	@Test
	public void nameLookupOfAFreedSpriteIsNull() throws Exception {
		// Slot 0 gets sprite id 5 and a name; getNameBySprite finds it only while the slot is not
		// marked free.
		Object actors = MidletHarness.type("app.resource.Actor").newInstance();
		MidletHarness.call(actors, "allocate", 2, (byte) 0);
		((short[]) MidletHarness.get(actors, "spriteId"))[0] = 5;
		MidletHarness.call(actors, "setName", "a", 0);
		MidletHarness.call(actors, "setFree", 0, false);
		assertEquals("a", MidletHarness.call(actors, "getNameBySprite", (short) 5));
		MidletHarness.call(actors, "setFree", 0, true);
		assertNull(MidletHarness.call(actors, "getNameBySprite", (short) 5));
	}

	@Test
	public void sortedInsertUsesTheLastFreeSlot() throws Exception {
		// Two inserts into bucket 0 with 50 and then 10 as the fifth argument put the second ahead
		// of the first, leaving last index 1.
		Object layer = MidletHarness.type("app.resource.SpriteLayer").getConstructors()[0].newInstance(1, 2, 240, 320);
		MidletHarness.call(layer, "clearBuckets");
		MidletHarness.call(layer, "insert", true, (byte) 0, (short) 1, (short) 0, (short) 50, (short) 0, (byte) 0, false);
		MidletHarness.call(layer, "insert", true, (byte) 0, (short) 2, (short) 0, (short) 10, (short) 0, (byte) 0, false);
		assertEquals(1, MidletHarness.call(layer, "getLastIndex", 0));
		assertEquals((short) 2, MidletHarness.call(layer, "getSlot", 0, 0));
		assertEquals((short) 1, MidletHarness.call(layer, "getSlot", 0, 1));
	}

	/**
	 * The timeout makes a read that never ends fail instead of hanging.
	 */
	@Test(timeout = 10000)
	public void readLinesSkipsBlankLines() throws Exception {
		String[] lines = (String[]) call("ResourceReader", "readLines", "/lines.txt");
		assertArrayEquals(new String[] { "first", "second" }, lines);
		// Its count says 3 but it holds 2 lines: the read ends at the end of the resource.
		try {
			call("ResourceReader", "readLines", "/short.txt");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof EOFException);
		}
	}

	@Test
	public void collisionsAreStrict() throws Exception {
		// Two 10 by 10 rectangles touching at x 10 do not overlap; circles of radius 5 with
		// centres 10 apart do not either, while centres about 8.5 apart do.
		assertEquals(false, call("GameShop", "rectsOverlap", 0, 0, 10, 10, 10, 0, 10, 10));
		assertEquals(true, call("GameShop", "rectsOverlap", 0, 0, 10, 10, 9, 9, 10, 10));
		assertEquals(false, call("GameShop", "circlesOverlap", 0, 0, 5, 10, 0, 5));
		assertEquals(true, call("GameShop", "circlesOverlap", 0, 0, 5, 6, 6, 5));
	}

	@Test
	public void saveIsReadBackPerSlot() throws Exception {
		call("ArchiveStore", "setArchiveName", "GOWDATA");
		call("ArchiveStore", "setArchiveAmount", (byte) 4, true);
		int[][] weapons = { { 30, 401, 1 }, { 12, 0, 1 }, { 0, 0, 0 }, { 0, 0, 0 }, { 5, 60, 1 } };
		MidletHarness.set("GameShop", "activeSlot", (byte) 1);
		// Slot 1 gets the weapon table with level 7, stage 17 and weapon 4; the fields are then
		// reset so loadGame must restore them.
		call("GameShop", "saveGame", weapons, 7, 17, 4);
		MidletHarness.set("GameShop", "savedLevel", (byte) 0);
		MidletHarness.set("GameShop", "currentWeapon", (byte) 0);

		int[][] loaded = (int[][]) call("GameShop", "loadGame");
		assertArrayEquals(weapons, loaded);
		assertEquals((byte) 7, MidletHarness.get("GameShop", "savedLevel"));
		assertEquals((byte) 17, MidletHarness.get("GameShop", "savedStage"));
		assertEquals((byte) 4, MidletHarness.get("GameShop", "currentWeapon"));

		// Slot 0 was never saved: nothing is loaded and its play time is cleared.
		MidletHarness.set("GameShop", "activeSlot", (byte) 0);
		MidletHarness.set("GameShop", "minutes0", (byte) 3);
		assertNull(call("GameShop", "loadGame"));
		assertEquals((byte) 0, MidletHarness.get("GameShop", "minutes0"));
	}

	@Test
	public void archiveIsClosedAfterEachCall() throws Exception {
		// A store can be deleted only while closed: after a look at a store of the right count,
		// and after reading an empty slot past its one byte.
		call("ArchiveStore", "setArchiveName", "closed");
		call("ArchiveStore", "setArchiveAmount", (byte) 2, false);
		call("ArchiveStore", "setArchiveAmount", (byte) 2, false);
		call("ArchiveStore", "deleteArchive");
		// After the delete, reading a slot gives null.
		assertNull(call("ArchiveStore", "readArchiveRecord", (byte) 1, (byte) 1));
		call("ArchiveStore", "setArchiveAmount", (byte) 2, false);
		assertNull(call("ArchiveStore", "readArchiveRecord", (byte) 1, (byte) 2));
		call("ArchiveStore", "deleteArchive");
		assertNull(call("ArchiveStore", "readArchiveRecord", (byte) 1, (byte) 1));
	}

	@Test
	public void newestIntRecordIsReadBack() throws Exception {
		// The id that addIntRecord returns must read back the stored 7.
		int id = (Integer) call("GameShop", "addIntRecord", (byte) 7);
		assertEquals(7, call("GameShop", "getIntRecord", id));
	}

	@Test
	public void anglesFollowScreenAxes() throws Exception {
		// Angles are degrees with y growing downward, so a point 10 above the origin is at 90 and
		// one 10 below at 270.
		assertEquals(0, call("FixedMath", "angleBetween", 0L, 0L, 10L, 0L));
		assertEquals(90, call("FixedMath", "angleBetween", 0L, 0L, 0L, -10L));
		assertEquals(270, call("FixedMath", "angleBetween", 0L, 0L, 0L, 10L));
		// 10 left and 6 down lies at 211 degrees: the lower table step is 30, so 180 + 30.
		assertEquals(210, call("FixedMath", "angleBetween", 0L, 0L, -10L, 6L));
		// 1 right and 10 up lies at about 84 degrees and comes back as 80.
		assertEquals(80, call("FixedMath", "angleBetween", 0L, 0L, 1L, -10L));
		assertArrayEquals(new int[] { -76, -64 }, (int[]) call("FixedMath", "angleOffset", 135, 100));
	}
}
