/*
 * Shared static helpers for the game's screens, kept on one GameShop class. saveGame packs a
 * weaponTable-shaped array, the level, stage and weapon, and the active slot's play time into
 * archive record activeSlot + 1; loadGame unpacks that record back into savedLevel, savedStage,
 * currentWeapon and the slot's timer fields. Shop data goes to archive records 3 and 4, and single
 * ints go to the RMS_DATABASE record store. Music runs through the one shared m_MusicPlayer, with
 * midiPlaying deciding whether playMidi starts it and whether stopMidi closes it. The rest loads
 * packed resources into texts and header, draws wrapped, outlined and image-digit text, and tests
 * overlap between Actor frame boxes, rectangles, circles and segments.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import app.resource.Actor;
import app.resource.GameBase;
import app.resource.TileMap;

/**
 * Only static members are declared here, so every field is one copy shared by all callers and
 * screens.
 */
public class GameShop extends GameBase {

	public static boolean showMoreGames = true;
	public static byte heroHealth = 20;
	public static byte savedLevel = 11;
	public static byte savedStage = 17;
	public static boolean introPending = true;
	public static boolean endingPending = false;
	public static byte currentWeapon = 0;
	/**
	 * Five rows of three ints. saveGame and loadGame size their records from this table's shape,
	 * so adding a row or a column changes the record length.
	 */
	public static int[][] weaponTable = { { 30, 400, 1 },
			{ 0, 0, 0 },
			{ 0, 0, 0 },
			{ 0, 0, 0 }, 
			{ 0, 0, 1 },};
	/**
	 * Screen ids; they start at 3, and the code shown never compares them with one another.
	 */
	public final static byte splashScreen 	= 3;
	public final static byte menuScreen 	= 4;
	public final static byte gameScreen 	= 5;
	public final static byte shopScreen 	= 6;
	public final static byte overScreen 	= 7;
	/**
	 * Selects the save record (activeSlot + 1) and which minutes/seconds pair is read and updated.
	 * Set it before calling saveGame or loadGame.
	 */
	public static byte activeSlot = 0;
	public static String shopKeyA = "kow";
	public static String shopKeyB = "N73";
	public static int startLevel = EntityDefault.game_lv;
	public static int m_volume = 8;
	public static boolean effectsEnabled = true;
	public static String m_nickname = "";
	public static String m_token = "";
	public static String m_nickname_guest = "0";
	public static boolean hasFocus = true;
	/**
	 * Time of the previous saveGame call in milliseconds. Zero means no reference point, so no
	 * elapsed time is added.
	 */
	public static long lastSaveTime = 0;
	/**
	 * Play time of slot 0 (minutes0/seconds0) and slot 1 (minutes1/seconds1), each stored as one
	 * signed byte.
	 */
	public static byte minutes0 = 0;
	public static byte seconds0 = 0;
	public static byte minutes1 = 0;
	public static byte seconds1 = 0;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static byte menuHeight = 55;
	public static boolean midiEnabled = false;
	public static boolean canPlay = true;
	public static boolean isLoading = false;
	public static final byte LEFT_KEY = -6;
	public static final byte RIGHT_KEY = -7;
	/**
	 * FIRE_KEY has the same value as RIGHT_KEY, and UP_KEY the same as LEFT_KEY, so one switch
	 * cannot list both of a pair as cases.
	 */
	public static final int FIRE_KEY = -7;
	public static final byte UP_KEY = -6;
	public static String PROMO_CODE = "GAMESHOP10";
	/**
	 * Two rows of fourteen bytes.
	 */
	public static byte[][] slotData = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Both arrays are replaced on every loadPackedResource call, so earlier contents are lost even
	 * when the load fails.
	 */
	public static String texts[];
	public static byte[] header;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_GOTO = 1;
	public static final byte STATE_WAIT = 2;
	public static final byte STATE_DONE = 3;
	public static final byte TYPE_VACCATE = 0;
	public static final byte TYPE_FISH = 1;
	public static final byte TYPE_VINE_FRUIT = 2;
	public static final byte TYPE_FIRE_POTION = 4;
	public static final byte TYPE_BEAN = 5;
	public static final byte TYPE_FROG = 7;
	public static final byte TYPE_SERPENT = 9;
	public static final byte TYPE_GREEN_PURPLE_MUSHROOMS = 10;
	public static final byte TYPE_DUG = 11;
	public static final byte TYPE_SEA_SHELL = 13;
	public static final byte TYPE_SEA_PLANTS = 14;
	public static final byte TYPE_CHERRY_NUTS = 16;
	public static final byte TYPE_ANT = 17;
	public static final byte TYPE_CARROT = 18;
	public static final byte limit97 = 97;
	public static final byte limit98 = 98;
	public static final byte limit99 = 99;
	public static final byte limit50 = 0x32;
	public static final byte limit60 = 60;
	public static final byte limit100 = 100;
	public static final byte limit70 = 70;
	public static final byte limit101 = 101;
	/**
	 * Record store name used by addIntRecord, setIntRecord and getIntRecord; each call opens it
	 * and creates it if missing.
	 */
	public static final String RMS_DATABASE = "GOW";
	/**
	 * One player at a time: playMidi assigns it, and setVolume and stopMidi act on whichever
	 * player is stored here.
	 */
	public static Player m_MusicPlayer = null;
	/**
	 * True only after start succeeded. playMidi refuses to start while it is set, and stopMidi
	 * closes only while it is set.
	 */
	public static boolean midiPlaying;
	// Set while playMidi retries once after error -18.
	static boolean midiRetrying;
	/**
	 * Passed to VolumeControl.setLevel, which uses a 0 to 100 scale.
	 */
	public static byte m_nVolume = 50;
	/**
	 * drawWrappedText measures line widths with this font whatever font the Graphics object is
	 * using.
	 */
	static Font defaultFont = Font.getFont(0, 0, 8);
	// Price cap, more-games address, its caption and the service phone, all read from /KOW.dat.
	public static int itemCount;
	public static String moreGamesUrl;
	public static String moreGamesCaption;
	public static String scoreText;
	// Side of the shop label in play: the right soft key opens the shop.
	public static boolean hudOnLeft = false;
	// Map attribute code of the hero's start cell.
	public static final byte startTile = 5;

	/**
	 * Slot 0 maps to archive id 3 and slot 1 to id 4, which keeps shop data apart from the game
	 * records 1 and 2 written by saveGame. Any other slot value is passed through unchanged.
	 */
	public static void saveShopData(byte[] vctShopData, byte slotID) {
		byte aID = (byte) slotID;
		if (aID == 0)
			aID = 3;
		else if (aID == 1)
			aID = 4;

		System.out.println("SaveShop aID:" + aID);
		ArchiveStore.writeArchiveRecord(vctShopData, aID);
	}

	/**
	 * Uses the same slot-to-id mapping as saveShopData, so a slot reads back what saveShopData
	 * wrote for it. maxLen is passed on to ArchiveStore.readArchiveRecord.
	 */
	public static byte[] loadShopData(byte slotID, byte maxLen) {
		byte aID = (byte) slotID;
		if (aID == 0)
			aID = 3;
		else if (aID == 1)
			aID = 4;

		System.out.println("LoadShop aID:" + aID);
		return ArchiveStore.readArchiveRecord(aID, maxLen);
	}

	public static Image loadPackedResource(String path) {
		Image aImage = null;
		byte[] buffer;
		int imageLength = 0;
		int textCount = 8;
		// texts and header are reassigned before reading, so a failure part way through leaves
		// texts partly filled.
		texts = new String[textCount];
		header = new byte[2];
		Object aObject = new Object();
		try {
			// Resource layout: two header bytes kept in header, eight strings each preceded by
			// a little-endian 16-bit length, then a 16-bit image length and the image bytes. A
			// zero image length returns null.
			DataInputStream aInputStream = new DataInputStream(aObject.getClass().getResourceAsStream(path));
			buffer = new byte[1];
			aInputStream.read(buffer);

			header[0] = buffer[0];
			aInputStream.read(buffer);
			header[1] = buffer[0];
			// get data
			for (int i = 0; i < textCount; i++) {
				buffer = new byte[2];
				aInputStream.readFully(buffer);
				// readShort is signed, so a length of 0x8000 or more comes out negative and this
				// allocation throws; the catch below then leaves the result null.
				buffer = new byte[readShort(buffer)];
				aInputStream.readFully(buffer);
				// getString trims the decoded text, so padding spaces in the resource disappear.
				texts[i] = getString(buffer);
				System.out.println("data=" + texts[i]);
			}

			// Load image
			buffer = new byte[2];
			aInputStream.readFully(buffer);
			imageLength = readShort(buffer);
			if (imageLength != 0) {
				buffer = new byte[imageLength];
				aInputStream.readFully(buffer);
				aImage = Image.createImage(buffer, 0, buffer.length);
			}

			aInputStream.close();
			aInputStream = null;
			buffer = null;
			buffer = null;
			System.gc();
		} catch (Exception e) {
			// Any failure ends here and returns aImage, which is null unless the image had already
			// been created.
			System.out.println("loadPackedResource:" + e.toString());
			e.printStackTrace();
		}
		return aImage;
	}

	// little-endian 16-bit value
	public static short readShort(byte[] b) {
		short ret = 0;

		ret = (short) (ret | (short) ((b[0] & 0xff)));
		ret = (short) (ret | (short) ((b[1] & 0xff) << 8));

		return ret;
	}

	/**
	 * Decodes UTF-8 and trims whitespace at both ends; if decoding throws, it returns an empty
	 * string.
	 */
	public static String getString(byte[] b) {
		String ret = "";
		try {
			ret = new String(b, "UTF-8").trim();
		} catch (Exception e) {
			System.out.println("getString:" + e.toString());
		}
		return ret;
	}

	public static void saveGame(int[][] weapons, int level, int stage, int weapon) {
		// Record layout, 35 bytes with the 5x3 weaponTable: per row, column 0 as one byte,
		// column 1 split across four bytes, column 2 as one byte; then the three int parameters;
		// then minutes and seconds. The rows*3 term pays for the three extra column-1 bytes.
		// weapons must be at least as large as weaponTable.
		byte[] record = new byte[(weaponTable.length * weaponTable[0].length) + (weaponTable.length * 3) + 2 + 3];
		byte pos = 0;
		int quarter = 0;
		for (int y = 0; y < weaponTable.length; y++) {
			for (int x = 0; x < weaponTable[y].length; x++) {
				if (x == 1) {
					// Splits the value into four bytes that sum to it, and loadGame adds them
					// back. 400 gives quarter 100 and bytes 100, 100, 100, 100; 30 gives quarter
					// 7, remainder 2, and bytes 9, 7, 7, 7. The bytes are signed, so the round
					// trip holds only while quarter plus remainder stays at or below 127.
					quarter = weapons[y][x] / 4;
					record[pos] = (byte) (quarter + (weapons[y][x] - (quarter * 4)));
					pos++;
					record[pos] = (byte) quarter;
					pos++;
					record[pos] = (byte) quarter;
					pos++;
					record[pos] = (byte) quarter;
					pos++;
				} else {
					record[pos] = (byte) weapons[y][x];
					pos++;
				}
			}
		}

		record[pos] = (byte) level;
		pos++;
		record[pos] = (byte) stage;
		pos++;
		record[pos] = (byte) weapon;
		pos++;

		// These stay 0 when no time was ever recorded, so a first save stores 0:0.
		long playTime = 0;
		byte m = 0, s = 0;

		// Skips the timer update only when there is no reference time and both slots' timers are
		// zero.
		if (lastSaveTime != 0 || minutes0 != 0 || seconds0 != 0 || minutes1 != 0 || seconds1 != 0) {
			if (lastSaveTime != 0)
				playTime = ((System.currentTimeMillis() - lastSaveTime) / 1000);
			if (activeSlot == 0) {
				// Adds the seconds played since lastSaveTime to the current slot's stored time: 2
				// min 50 s plus 25 s gives tt 195, so m is 3 and s is 15.
				int tt = (int) ((minutes0 * 60) + seconds0 + playTime);
				m = (byte) (tt / 60);
				// m is a byte, so a wrapped negative value is forced to 0 here.
				if (m < 0)
					m = 0;
				s = (byte) (tt - (m * 60));
				minutes0 = m;
				seconds0 = s;
			} else {
				int tt = (int) ((minutes1 * 60) + seconds1 + playTime);
				m = (byte) (tt / 60);
				if (m < 0)
					m = 0;
				s = (byte) (tt - (m * 60));
				minutes1 = m;
				seconds1 = s;
			}
		}

		record[pos] = m;
		pos++;
		record[pos] = s;
		pos++;

		System.out.println("save m:" + m + "  s:" + s + "  aTime:" + playTime);

		// Slot 0 writes record 1 and slot 1 writes record 2.
		ArchiveStore.writeArchiveRecord(record, (byte) (activeSlot + 1));
		// Resets the reference so that the next save adds only the time played after this one.
		lastSaveTime = System.currentTimeMillis();
	}

	/**
	 * Returns the weapon table from the active slot's record and, as a side effect, sets
	 * savedLevel, savedStage, currentWeapon and that slot's timer. A missing record returns null
	 * and zeroes that slot's timer. lastSaveTime is not touched.
	 */
	public static int[][] loadGame() {
		System.out.println("loadGame");
		// This array only supplies the expected length; it is replaced by the result of
		// readArchiveRecord.
		byte[] record = new byte[(weaponTable.length * weaponTable[0].length) + (weaponTable.length * 3) + 2 + 3];
		int weapons[][] = new int[weaponTable.length][weaponTable[0].length];

		record = ArchiveStore.readArchiveRecord((byte) (activeSlot + 1), (byte) record.length);
		if (record != null) {
			int quarter = 0;
			byte pos = 0;
			for (int y = 0; y < weaponTable.length; y++) {
				for (int x = 0; x < weaponTable[y].length; x++) {
					if (x == 1) {
						// Sums the four signed bytes written by saveGame: 9 + 7 + 7 + 7 gives 30
						// again.
						weapons[y][x] += record[pos];
						pos++;
						weapons[y][x] += record[pos];
						pos++;
						weapons[y][x] += record[pos];
						pos++;
						weapons[y][x] += record[pos];
						pos++;
					} else {
						weapons[y][x] = record[pos];
						pos++;
					}
				}
			}
			// The three values that follow the weapon rows are level, stage and weapon, in the
			// order saveGame wrote them.
			savedLevel = record[pos];
			pos++;
			savedStage = record[pos];
			pos++;
			currentWeapon = record[pos];
			pos++;

			if (activeSlot == 0) {
				minutes0 = record[pos];
				pos++;
				seconds0 = record[pos];
				pos++;
				System.out.println("m1:" + minutes0 + " s1:" + seconds0);
			} else {
				minutes1 = record[pos];
				pos++;
				seconds1 = record[pos];
				pos++;
				System.out.println("m2:" + minutes1 + " s2:" + seconds1);
			}
		} else {
			// No record, so the slot's play time restarts from zero.
			if (activeSlot == 0) {
				minutes0 = 0;
				seconds0 = 0;
			} else {
				minutes1 = 0;
				seconds1 = 0;
			}
			System.out.println("00000");
			weapons = null;
		}
		return weapons;
	}

	/**
	 * The byte is widened to an int and written as four big-endian bytes. Returns the new record
	 * id; RMS ids start at 1, so 0 means the add failed.
	 */
	public static int addIntRecord(byte rec) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			RecordStore rs = RecordStore.openRecordStore(RMS_DATABASE, true); // Open
																				// recordstore
			dos.writeInt(rec); // Write record value to a byte array
			dos.close();
			byte[] record = baos.toByteArray();

			// Add the record to the RecordStore
			int id = rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
			return id;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Overwrites record id with four big-endian bytes. An id that does not exist, or any other
	 * failure, returns false; the finally block closes the store even when setRecord throws.
	 */
	public static boolean setIntRecord(int rec, int id) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			RecordStore rs = RecordStore.openRecordStore(RMS_DATABASE, true);
			dos.writeInt(rec);

			dos.close();
			byte[] record = baos.toByteArray();
			// Overwrite the record in the RecordStore
			try {
				rs.setRecord(id, record, 0, record.length);
			} finally {
				rs.closeRecordStore();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static int getIntRecord(int id) {
		try {
			// Open RecordStore
			RecordStore rs = RecordStore.openRecordStore(RMS_DATABASE, true);
			int numRecords = rs.getNumRecords();

			// Only ids 1 to numRecords are read; any other id, or a failure, returns -1, which
			// cannot be told apart from a stored -1.
			if (id > 0 && id <= numRecords) {
				// Get the record byte array
				byte[] record = rs.getRecord(id);

				// Read the stored int value
				ByteArrayInputStream bais = new ByteArrayInputStream(record);
				DataInputStream dis = new DataInputStream(bais);
				// Reads the four big-endian bytes written by addIntRecord or setIntRecord.
				int score = dis.readInt();
				dis.close();
				rs.closeRecordStore();
				return score;
			} else {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Needs m_MusicPlayer to be at least realized; playMidi calls it after prefetch for that
	 * reason.
	 */
	public static void setVolume() {
		VolumeControl volInmMid = (VolumeControl) m_MusicPlayer
				.getControl("VolumeControl");
		volInmMid.setLevel(m_nVolume);
	}

	/**
	 * Only music 5 and music 16, each with jingle 0, map to a resource. Any other pair leaves the
	 * stream null, createPlayer then throws IllegalArgumentException, and the catch below handles
	 * it with nothing played.
	 */
	public static void playMidi(byte nMusicIndex, byte nJingleIndex, byte repeat) {
		if (midiEnabled && !midiPlaying) {
			InputStream aInputStream = null;
			Object aObject = new Object();
			try {
				switch (nMusicIndex) {
				case 5:
					switch (nJingleIndex) {
					case 0:
						aInputStream = aObject.getClass()
						.getResourceAsStream("/index.mid");
						break;
					}
					break;
				case 16:
					switch (nJingleIndex) {
					case 0:
						aInputStream = aObject.getClass()
						.getResourceAsStream("/level1.mid");
						break;
					}
					break;
				}
				m_MusicPlayer = Manager.createPlayer(aInputStream, "audio/midi");
				// A repeat of -1 loops forever and 1 plays once, following MMAPI setLoopCount.
				m_MusicPlayer.setLoopCount(repeat);
				// Prefetch comes before setVolume so the volume control is available, and before
				// start so that playback begins promptly.
				m_MusicPlayer.prefetch();
				setVolume();
				m_MusicPlayer.start();
				midiPlaying = true;

			} catch (Exception e) {
				System.out.println("Open mid Err " + e);
				// midiPlaying is still false, so stopMidi skips the player made above; close it here.
				if (m_MusicPlayer != null)
					m_MusicPlayer.close();
				// The error is matched by its exact text. The midiRetrying flag makes the nested
				// call skip this branch, so the retry happens at most once.
				if (!midiRetrying && e.toString().equals(
						"javax.microedition.media.MediaException: -18")) {
					stopMidi();
					midiRetrying = true;
					playMidi(nMusicIndex, nJingleIndex, repeat);
					midiRetrying = false;
				}
			}
		} else if (!midiEnabled && midiPlaying) {
			// Turning midiEnabled off stops the playing track on the next call.
			stopMidi();
		}
	}

	/**
	 * Does nothing unless midiPlaying is set. If close throws, the error is only printed and
	 * midiPlaying stays true.
	 */
	public static void stopMidi() {
		try {
			if (midiPlaying) {
				m_MusicPlayer.realize();
				m_MusicPlayer.close();
				midiPlaying = false;
			}
		} catch (Exception err) {
			System.out.println("Close Mid Err " + err);
		}
	}

	/**
	 * Prefixes "/" so names resolve from the root of the jar. Only IOException is caught and
	 * turned into null; other exceptions reach the caller.
	 */
	public static Image loadImage(String nFileName) {
		try {
			return Image.createImage("/" + nFileName);
		} catch (IOException e) {
			System.out.println("LoadImage " + nFileName + " Error:"
					+ e.toString());
			return null;
		}
	}

	/**
	 * Each array holds one segment as {x1, y1, x2, y2}. The orientation products are computed in
	 * int and only then widened to long.
	 */
	static boolean segmentsIntersect(int[] a, int[] b) {
		int p1x = a[0];
		int p1y = a[1];
		int p2x = a[2];
		int p2y = a[3];
		int p3x = b[0];
		int p3y = b[1];
		int p4x = b[2];
		int p4y = b[3];

		// orientation tests: the end points of each segment must lie on
		// opposite sides of the other segment
		long side3 = p1x * (p3y - p2y) + p2x * (p1y - p3y) + p3x * (p2y - p1y);
		long side4 = p1x * (p4y - p2y) + p2x * (p1y - p4y) + p4x * (p2y - p1y);
		// The XOR of two values is negative only when their signs differ. For a = {0,0,4,4} and b
		// = {0,4,4,0}, side3 is -16 and side4 is 16, so the test continues; side1 is 16 and side2
		// is -16, so the method returns true.
		if ((side3 ^ side4) >= 0 && (side3 != 0 || side4 != 0))
			return false;
		long side1 = p3x * (p1y - p4y) + p4x * (p3y - p1y) + p1x * (p4y - p3y);
		long side2 = p3x * (p2y - p4y) + p4x * (p3y - p2y) + p2x * (p4y - p3y);
		if ((side1 ^ side2) >= 0 && (side1 != 0 || side2 != 0))
			return false;

		return true;
	}

	/**
	 * Integer square root by Newton steps. Negative input returns 0, and inputs 0 to 2 return 1.
	 */
	public static int integerSqrt(int k) {
		try {
			if (k < 0)
				return 0;
			else if (k < 3)
				return 1;
			else {
				int lower = k / 2, last_lower = 0;
				// Stops when lower squared is within 1 of k or when a step repeats. For k = 10: 5,
				// then (5 + 2) / 2 = 3, and 9 is within 1 of 10, so it returns 3. For k = 16: 8,
				// 5, 4.
				while (!(abs(lower * lower - k) <= 1 || lower == last_lower)) {
					last_lower = lower;
					lower = (lower + k / lower) / 2;
				}
				return lower;
			}
		} catch (Exception e) {
			System.out.println("sqrt error");
			return 0;
		}
	}

	/**
	 * Returns {vx, vy} toward the target, using integer ratios of dist to each axis distance.
	 */
	public static int[] computeVelocity(int startingX, int startingY, int toX,
			int toY, byte speed) {
		// startingX < toX, startingY < toY so velX & velY > 0
		// startingX > toX, startingY > toY so velX & velY < 0

		int vel[] = new int[2];
		int xDist = abs((startingX - toX));
		int yDist = abs((startingY - toY));
		int dist = integerSqrt(xDist * xDist + yDist * yDist);

		try {
			// From (0,0) to (10,40) at speed 8: dist is 41, 41 / 10 is 4, so vx = 2; 41 / 40 is 1,
			// so vy = 8. An axis distance of 0 divides by zero, and the catch sets that axis to 0.
			vel[0] = (byte) (speed / (dist / xDist));
		} catch (Exception e) {
			vel[0] = 0;
		}
		try {
			vel[1] = (byte) (speed / (dist / yDist));
		} catch (Exception e) {
			vel[1] = 0;
		}
		if (startingX > toX)
			vel[0] = -vel[0];
		if (startingY > toY)
			vel[1] = -vel[1];
		return vel;
	}

	/**
	 * Draws the text four times in the outline colour at one-pixel offsets, then once on top in
	 * clr. The Graphics colour is left set to clr.
	 */
	public static void drawOutlinedString(Graphics g, String str, int x, int y,
			int clr, int outLineClr, int anchor) {
		int deltaXY[][] = { { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 }, };

		g.setColor(outLineClr);
		for (int i = 0; i < deltaXY.length; i++)
			g.drawString(str, x + deltaXY[i][0], y + deltaXY[i][1], anchor);
		g.setColor(clr);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Returns the index just past a newline, or the index of the first character that would exceed
	 * width, so that substring(0, i) fits. Returns 0 when the whole string fits, including when it
	 * is empty.
	 */
	public static int findWrapIndex(String str, Font f, int width) {
		int widthCount = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\n')
				return i + 1;
			widthCount += f.charWidth(c); // assumes no single character is
			// wider than the maximum width
			if (widthCount > width)
				return i;
		}
		return 0;
	}

	/**
	 * Breaks at characters, not words, and returns the total number of lines. Every line is
	 * counted, but only lines whose top lies between the start y and screenHeight are drawn.
	 * Anchor 0 is treated as TOP | LEFT in MIDP.
	 */
	public static int drawWrappedText(Graphics g, String str, int maxWidth,
			int xPos, int topY, int oneLineHeight, int clr, int outlineClr,
			boolean outlined) {
		int nLines = 0;
		int initTopY = topY;
		g.setColor(clr);
		while (true) {
			// A wrap index of 0 ends the loop, so the remaining text is drawn as the last line.
			int wrapIndex = findWrapIndex(str, defaultFont, maxWidth);
			String substr;
			if (wrapIndex == 0) { // no more wrap
				if (topY >= initTopY && topY < screenHeight) {
					if (outlined)
						drawOutlinedString(g, str, xPos, topY, clr, outlineClr,
								0);
					else
						g.drawString(str, xPos, topY, 0);
				}
				nLines++;
				return nLines;
			} else { // still have some chars pending
				// A break at a newline drops the newline from the drawn line, and the next line
				// starts after it.
				if (str.charAt(wrapIndex - 1) == '\n')
					substr = str.substring(0, wrapIndex - 1);
				else
					substr = str.substring(0, wrapIndex);
				if (topY >= initTopY && topY < screenHeight) {
					if (outlined)
						drawOutlinedString(g, substr, xPos, topY, clr,
								outlineClr, 0);
					else
						g.drawString(substr, xPos, topY, 0);
				}
				nLines++;
				// Continues with the text after the break point, one line lower.
				str = str.substring(wrapIndex, str.length());
				topY += oneLineHeight;
			}
		}
	}

	/**
	 * numImg is treated as a strip of digit cells, each imgWidth wide. Each digit is drawn by
	 * clipping to one cell and shifting the strip left by digit * imgWidth. The clip is left set
	 * to the last cell, so the caller must reset it.
	 */
	public static void drawNumberImages(Graphics g, Image numImg, int number,
			int xPoint, int yPoint, int imgWidth, int imgHeight, int len,
			boolean centerEnable) {
		int placeValue = 1;
		byte digit = 0;
		// Digits are drawn right to left: i = 0 is the ones digit in the rightmost cell, and each
		// further cell is shifted i pixels left.
		for (int i = 0; i < len; i++) {
			// When placeValue exceeds number, digit keeps the 0 set at the end of the previous
			// pass.
			if (number >= placeValue)
				digit = (byte) ((number / placeValue) % 10);
			// With centerEnable, all len cells are drawn, so 305 with len 4 shows 0305. Without
			// it, leading zeros are skipped and 305 shows 305, while the number 0 still shows one
			// 0.
			if (centerEnable) {
				g.setClip((xPoint + ((len - 1 - i) * imgWidth)) - i, yPoint,
						imgWidth, imgHeight);
				g.drawImage(numImg,
						(xPoint + ((len - 1 - i) * imgWidth))
								- (digit * imgWidth) - i, yPoint,
						0);
			} else {
				if (placeValue <= number || (number == 0 && i == 0)) {
					g.setClip((xPoint + ((len - 1 - i) * imgWidth)) - i,
							yPoint, imgWidth, imgHeight);
					g.drawImage(numImg,
							(xPoint + ((len - 1 - i) * imgWidth))
									- (digit * imgWidth) - i, yPoint,
							0);
				}
			}
			placeValue *= 10;
			digit = 0;
		}
	}

	public static boolean contains(int[] list, int value) {
		for (int i = 0; i < list.length; i++)
			if (list[i] == value)
				return true;
		return false;
	}

	/**
	 * -2147483648 has no positive int counterpart, so it comes back unchanged.
	 */
	public static int abs(int x) {
		return x >= 0 ? x : -x;
	}

	public static boolean onScreen(Actor sprite, int curIndex) {
		short left = TileMap.toScreenX(sprite.getX(curIndex)
				+ sprite.getHitX(curIndex));
		short top = TileMap.toScreenY(sprite.getY(curIndex)
				+ sprite.getHitOffsetY(curIndex));
		byte width = sprite.getHitWidth(curIndex);
		byte height = sprite.getHitHeight(curIndex);

		// Uses the hit box in screen coordinates; any overlap with the canvas counts, including an
		// edge exactly at screenWidth or screenHeight.
		if (left + width > 0 && left <= screenWidth && top + height > 0
				&& top <= screenHeight)
			return true;
		return false;
	}

	/**
	 * sprite1 is measured by its getLeftX/getOffsetY/getWidth/getHeight box, and sprite2 by its
	 * hit box.
	 */
	public static boolean isColliding(Actor sprite1, int indexSeq1,
			Actor sprite2, int indexSeq2) {
		int x1 = sprite1.getX(indexSeq1) + sprite1.getLeftX(indexSeq1);
		int y1 = sprite1.getY(indexSeq1) + sprite1.getOffsetY(indexSeq1);
		byte w1 = sprite1.getWidth(indexSeq1);
		byte h1 = sprite1.getHeight(indexSeq1);

		int x2 = sprite2.getX(indexSeq2) + sprite2.getHitX(indexSeq2);
		int y2 = sprite2.getY(indexSeq2) + sprite2.getHitOffsetY(indexSeq2);
		byte w2 = sprite2.getHitWidth(indexSeq2);
		byte h2 = sprite2.getHitHeight(indexSeq2);

		int xDist = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
		int yDist = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

		// The boxes overlap when the distance between centres is below half the summed size on
		// both axes. With x 0, w 10 and x 8, w 6, the centres 5 and 11 are 6 apart and 6 < 8, so
		// they overlap. With x 10, the distance is 8 and the edges only touch, which is not an
		// overlap.
		if (xDist < abs((w1 + w2) >> 1) && yDist < abs((h1 + h2) >> 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests a plain rectangle against the sprite's hit box, using the same centre-distance rule as
	 * isColliding.
	 */
	public static boolean overlapsRectSprite(int x2, int y2, int w2,
			int h2, Actor sprite, int indexSeq) {
		int x1 = sprite.getX(indexSeq) + sprite.getHitX(indexSeq);
		int y1 = sprite.getY(indexSeq) + sprite.getHitOffsetY(indexSeq);
		byte w1 = sprite.getHitWidth(indexSeq);
		byte h1 = sprite.getHitHeight(indexSeq);
		int xDist = abs(x2 + (w2 >> 1) - (x1 + (w1 >> 1)));
		int yDist = abs(y2 + (h2 >> 1) - (y1 + (h1 >> 1)));

		if (xDist < abs((w2 + w1) >> 1) && yDist < abs((h2 + h1) >> 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the hit boxes of both sprites against each other.
	 */
	public static boolean overlapsTile(Actor sprite1,
			int indexSeq1, Actor sprite2, int indexSeq2) {
		int x1 = sprite1.getX(indexSeq1) + sprite1.getHitX(indexSeq1);
		int y1 = sprite1.getY(indexSeq1) + sprite1.getHitOffsetY(indexSeq1);
		byte w1 = sprite1.getHitWidth(indexSeq1);
		byte h1 = sprite1.getHitHeight(indexSeq1);
		int x2 = sprite2.getX(indexSeq2) + sprite2.getHitX(indexSeq2);
		int y2 = sprite2.getY(indexSeq2) + sprite2.getHitOffsetY(indexSeq2);
		byte w2 = sprite2.getHitWidth(indexSeq2);
		byte h2 = sprite2.getHitHeight(indexSeq2);

		int xDist = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
		int yDist = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

		if (xDist < abs((w1 + w2) >> 1) && yDist < abs((h1 + h2) >> 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the sprite's getLeftX/getOffsetY box against a plain rectangle.
	 */
	public static boolean overlapsRect(Actor sprite, int indexSeq,
			int x, int y, int w, int h) {
		// compute box coords for the sprite
		int x1 = sprite.getX(indexSeq) + sprite.getLeftX(indexSeq);
		int y1 = sprite.getY(indexSeq) + sprite.getOffsetY(indexSeq);
		byte w1 = sprite.getWidth(indexSeq);
		byte h1 = sprite.getHeight(indexSeq);

		int xDist = abs(x1 + (w1 >> 1) - (x + (w >> 1)));
		int yDist = abs(y1 + (h1 >> 1) - (y + (h >> 1)));

		if (xDist < abs((w1 + w) >> 1) && yDist < abs((h1 + h) >> 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the getLeftX/getOffsetY boxes of both sprites against each other.
	 */
	public static boolean collisionDetectBB(Actor sprite1,
			int indexSeq1, Actor sprite2, int indexSeq2) {
		// compute box coords for both sprites
		int x1 = sprite1.getX(indexSeq1) + sprite1.getLeftX(indexSeq1);
		int y1 = sprite1.getY(indexSeq1) + sprite1.getOffsetY(indexSeq1);
		byte w1 = sprite1.getWidth(indexSeq1);
		byte h1 = sprite1.getHeight(indexSeq1);

		int x2 = sprite2.getX(indexSeq2) + sprite2.getLeftX(indexSeq2);
		int y2 = sprite2.getY(indexSeq2) + sprite2.getOffsetY(indexSeq2);
		byte w2 = sprite2.getWidth(indexSeq2);
		byte h2 = sprite2.getHeight(indexSeq2);

		// A box with zero or negative width or height never collides.
		if (w2 >= 1 && h2 >= 1 && w1 >= 1 && h1 >= 1) {
			int xDist = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
			int yDist = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

			if (xDist < abs((w1 + w2) >> 1) && yDist < abs((h1 + h2) >> 1)) {
				return true;
			}
			return false;
		} else
			return false;
	}

	/**
	 * Both rectangles are given as x, y, width, height. Odd sizes are halved with a shift, which
	 * truncates.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {

		int xDist = abs(x1 + (w1 >> 1) - (x2 + (w2 >> 1)));
		int yDist = abs(y1 + (h1 >> 1) - (y2 + (h2 >> 1)));

		if (xDist < abs((w1 + w2) >> 1) && yDist < abs((h1 + h2) >> 1)) {
			return true;
		}
		return false;
	}

	public static boolean circlesOverlap(int x1, int y1, int r1, int x2,
			int y2, int r2) {
		// Compares squared distances, so no square root is needed. The test is strict: centres 5
		// apart with radii 2 and 3 give 25 < 25, which is false, so touching circles do not
		// overlap.
		if ((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < (r1 + r2) * (r1 + r2))
			return true;
		return false;
	}

}
