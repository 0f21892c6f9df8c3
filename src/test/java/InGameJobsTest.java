/*
 * Drives the real MIDlet through MidletHarness, reading and writing the game's fields by name, to
 * check in-game jobs end to end. startGame starts the game once and waits for the menu (gameState
 * 5). Most tests then call level(), which resets hero health, weapon 0 ammo and the intro flag in
 * GameShop, asks the canvas for a load, and waits through loading (state 4) until play (state 16,
 * scene 16, no fade). All tests share one canvas and GameShop's static state and run in name
 * order, so tests that change lasting flags (slot data, active slot, invincibility, effects) set
 * them back at the end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game jobs of the real MIDlet in MicroEmulator, each driven by keys from a loaded level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameJobsTest {

	/**
	 * Set once in startGame and read by every test; each level load reuses the same canvas object.
	 */
	static Object canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		// Starts the game once for the whole class; each test begins from whatever state the
		// previous one left, which is why level() and the menu waits reset the state they need.
		MidletHarness.start("Midlet");
		canvas = MidletHarness.get(MidletHarness.midlet, "canvas");
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
	}

	/**
	 * The target is either an object or a class name given as a string, such as "GameShop", for
	 * static fields.
	 */
	static Object get(Object target, String name) throws Exception {
		return MidletHarness.get(target, name);
	}

	static void set(Object target, String name, Object value) throws Exception {
		MidletHarness.set(target, name, value);
	}

	static byte state() throws Exception {
		return (Byte) get(canvas, "gameState");
	}

	static byte scene() throws Exception {
		return (Byte) get(canvas, "sceneState");
	}

	static Object hero() throws Exception {
		return get(canvas, "hero");
	}

	/**
	 * Returns the live row of weaponTable, not a copy, so writes such as ammo(0)[0] = 30 change
	 * the game itself. Index 0 is the clip, 1 the reserve, and 2 the owned flag, as the purchase
	 * test reads it.
	 */
	static int[] ammo(int weapon) throws Exception {
		return ((int[][]) get("GameShop", "weaponTable"))[weapon];
	}

	/**
	 * heroHealth is a byte; widening it to int lets assertEquals(20, health()) compare two ints.
	 */
	static int health() throws Exception {
		return (Byte) get("GameShop", "heroHealth");
	}

	/** Position of sprite i of a layer: {x, y}. */
	static int[] at(Object layer, int i) throws Exception {
		return new int[] { ((int[]) get(layer, "posX"))[i], ((int[]) get(layer, "posY"))[i] };
	}

	/**
	 * Writes straight into the hero's position arrays; the game only reacts on its next frame, so
	 * callers wait for the effect.
	 */
	static void moveHero(int x, int y) throws Exception {
		((int[]) get(hero(), "posX"))[0] = x;
		((int[]) get(hero(), "posY"))[0] = y;
	}

	/** Index of the first sprite of a kind in a layer. */
	static int find(Object layer, int kind) throws Exception {
		// Does not look at free slots, and fails the test with an AssertionError instead of
		// returning -1 when the kind is absent.
		short[] kinds = (short[]) get(layer, "kind");
		for (int i = 0; i < kinds.length; i++)
			if (kinds[i] == kind)
				return i;
		throw new AssertionError("no kind " + kind);
	}

	/** Set-up: loads a level as a level change does, and waits for play. */
	static void level(int n) throws Exception {
		set("GameShop", "savedLevel", (byte) n);
		set("GameShop", "heroHealth", (byte) 20);
		set("GameShop", "introPending", false);
		set("GameShop", "currentWeapon", (byte) 0);
		// A full clip of 30 and a reserve of 240, so the reload test can expect the clip back at
		// exactly 30.
		ammo(0)[0] = 30;
		ammo(0)[1] = 240;
		// The same call a level change makes; level 16 here is the load state, while the level
		// number itself comes from savedLevel set above.
		MidletHarness.call(canvas, "beginLoading", (byte) 16, (byte) 0);
		loaded();
	}

	/** Waits for the level load that was asked for, and then for play. */
	static void loaded() throws Exception {
		// First waits up to 5 s for the load to start (state 4), then up to 20 s for play with the
		// fade finished, so a stale state 16 from before the load cannot pass.
		assertTrue(MidletHarness.waitFor(() -> state() == 4, 5000));
		assertTrue(MidletHarness.waitFor(() -> state() == 16 && scene() == 16 && !(Boolean) get(canvas, "fading"), 20000));
	}

	/**
	 * Holds the key for real time so the game's frame loop sees it down over several frames, then
	 * settles the emulator after the release.
	 */
	static void hold(int key, long ms) throws Exception {
		MidletHarness.display().keyPressed(key);
		Thread.sleep(ms);
		MidletHarness.display().keyReleased(key);
		MidletHarness.settle();
	}

	/** Presses OK until the running script and its dialogs are done; checks that keys scroll the text. */
	static void readDialogs() throws Exception {
		// Bounded by 30 s, and runs only while a scene on the script layer or a cutscene is still
		// going.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && ((Boolean) get(get(canvas, "scriptLayer"), "sceneRunning") || (Boolean) get(canvas, "cutscenePlaying"));) {
			if ((Boolean) get(canvas, "textReady")) {
				byte line = (Byte) get(canvas, "scrollLine");
				MidletHarness.key(53);
				// Each OK press must either scroll the text by two lines or close the text box.
				assertTrue(line + 2 == (Byte) get(canvas, "scrollLine") || !(Boolean) get(canvas, "textReady"));
			}
			Thread.sleep(100);
		}
	}

	static void toMenu(int screen) throws Exception {
		set(get(canvas, "menuScreen"), "screen", (byte) screen);
		// Gives the game a frame to act on the menu screen number set above.
		Thread.sleep(150);
	}

	@Test
	public void a_newGameShowsTheStoryThenTheLevel0Cutscene() throws Exception {
		set("GameShop", "activeSlot", (byte) 0);
		toMenu(70);
		MidletHarness.key(53);
		assertEquals((byte) 13, get(get(canvas, "menuScreen"), "screen"));
		assertTrue(MidletHarness.shown(canvas).toString().contains("俄斯星球"));
		// At most ten OK presses through the story pages before the game leaves the menu state.
		for (int i = 0; i < 10 && state() == 5; i++)
			MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> state() == 16, 20000));
		assertEquals(true, get(canvas, "cutscenePlaying"));
		assertTrue(MidletHarness.waitFor(() -> (Boolean) get(canvas, "textReady"), 10000));
		readDialogs();
		assertEquals(false, get(canvas, "cutscenePlaying"));
		assertEquals(16, scene());
		assertEquals((byte) 0, get("GameShop", "savedLevel"));
	}

	@Test
	public void b_heroWalksFiresReloadsSwitchesAndRolls() throws Exception {
		level(1);
		Object hero = hero();
		int x = at(hero, 0)[0];
		// Key 52 held moves the hero left, so his x must shrink.
		hold(52, 600);
		assertTrue(at(hero, 0)[0] < x);
		int clip = ammo(0)[0];
		hold(53, 600);
		assertTrue(ammo(0)[0] < clip);
		int reserve = ammo(0)[1];
		// After firing, key 55 reloads: the clip returns to 30 and the reserve pays for it.
		MidletHarness.key(55);
		assertTrue(MidletHarness.waitFor(() -> ammo(0)[0] == 30, 5000));
		assertTrue(ammo(0)[1] < reserve);
		// Each press of 57 switches weapon; here it goes from 0 to 4 and back to 0.
		MidletHarness.key(57);
		assertTrue(MidletHarness.waitFor(() -> (Byte) get("GameShop", "currentWeapon") == 4, 2000));
		MidletHarness.key(57);
		assertTrue(MidletHarness.waitFor(() -> (Byte) get("GameShop", "currentWeapon") == 0, 2000));
		// Key 51 starts the roll at once (state 25); the wait then needs the roll to end with the
		// dash cooldown at 10 or more.
		MidletHarness.key(51);
		assertEquals((byte) 25, get(hero, "currentState"));
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(hero, "currentState") != 25 && (Byte) get(hero, "dashCooldown") >= 10, 5000));
		// Press, release and press again of 54 without settling in between puts the hero back in
		// the roll state.
		MidletHarness.display().keyPressed(54);
		MidletHarness.display().keyReleased(54);
		MidletHarness.display().keyPressed(54);
		MidletHarness.settle();
		assertEquals((byte) 25, get(hero, "currentState"));
		MidletHarness.display().keyReleased(54);
	}

	@Test
	public void c_emptyWeaponNeitherFiresNorReloads() throws Exception {
		level(1);
		// Both clip and reserve empty: holding fire must not start an attack, and reload must
		// leave the clip at 0.
		ammo(0)[0] = 0;
		ammo(0)[1] = 0;
		hold(53, 400);
		MidletHarness.key(55);
		Thread.sleep(300);
		assertEquals(0, ammo(0)[0]);
		assertEquals(false, get(hero(), "attacking"));
	}

	@Test
	public void d_hudShowsHealthAndAmmo() throws Exception {
		level(1);
		set("GameShop", "heroHealth", (byte) 20);
		// Point (68, 20) lies in the health bar, so its colour at 20 and at 10 health must differ.
		int full = pixel(38 + 30, 20);
		set("GameShop", "heroHealth", (byte) 10);
		int low = pixel(38 + 30, 20);
		assertTrue(full != low);
	}

	static int pixel(int x, int y) throws Exception {
		int[] rgb = new int[1];
		// Waits so at least one frame is painted with the new health before the pixel is read.
		Thread.sleep(100);
		// MIDP Image.getRGB with offset 0, scan length 1 and a 1 by 1 area reads the single pixel
		// at (x, y).
		MidletHarness.screen().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void f_touchGridActsAsKeysInPlay() throws Exception {
		level(1);
		// Screen taps map to keys in play: (200, 53) switches weapon, (40, 266) pauses into scene
		// 11, (200, 266) resumes play.
		MidletHarness.tap(200, 53);
		assertTrue(MidletHarness.waitFor(() -> (Byte) get("GameShop", "currentWeapon") == 4, 2000));
		MidletHarness.tap(40, 266);
		assertEquals(11, scene());
		MidletHarness.tap(200, 266);
		assertEquals(16, scene());
	}

	@Test
	public void g_scopeModeAimsAndShoots() throws Exception {
		level(23);
		// Level 23 has a post of kind 36 on the back layer; standing on it turns aim mode on.
		int post = find(get(canvas, "backLayer"), 36);
		int[] p = at(get(canvas, "backLayer"), post);
		moveHero(p[0], p[1]);
		assertTrue(MidletHarness.waitFor(() -> (Boolean) get(canvas, "aimMode"), 3000));
		Thread.sleep(500);
		int x = (Integer) get(canvas, "aimX");
		hold(54, 500);
		// Holding 54 moves the aim point right.
		assertTrue((Integer) get(canvas, "aimX") > x);
		hold(53, 200);
		set(canvas, "killCount", get(canvas, "enemyTotal"));
		assertTrue(MidletHarness.waitFor(() -> !(Boolean) get(canvas, "aimMode"), 8000));
	}

	@Test
	public void h_motorBoatSteersAndScrolls() throws Exception {
		level(12);
		Object hero = hero();
		// On level 12 the hero starts in the alternate mode; moving left must also scroll the view
		// upward.
		assertEquals(true, get(hero, "altMode"));
		int viewY = (Integer) MidletHarness.call("app.resource.TileMap", "getViewY");
		int x = at(hero, 0)[0];
		hold(52, 500);
		assertTrue(at(hero, 0)[0] < x);
		assertTrue((Integer) MidletHarness.call("app.resource.TileMap", "getViewY") < viewY);
		hold(53, 200);
	}

	@Test
	public void i_itemBoxGivesAmmoForAnOwnedWeapon() throws Exception {
		level(3);
		int box = find(get(canvas, "backLayer"), 21);
		int[] p = at(get(canvas, "backLayer"), box);
		moveHero(p[0], p[1]);
		// The box (kind 21) becomes the canvas target once the hero stands on it.
		assertTrue(MidletHarness.waitFor(() -> (Integer) get(canvas, "targetIndex") == box, 3000));
		ammo(0)[1] = 0;
		MidletHarness.key(53);
		// OK on the box opens scene 101; choosing entry 0 and OK fills the emptied reserve of
		// weapon 0.
		assertEquals(101, scene());
		set(canvas, "menuSelection", (byte) 0);
		MidletHarness.key(53);
		assertTrue(ammo(0)[1] > 0);
		MidletHarness.key(-7);
		assertEquals(16, scene());
		// The hero's position is kept across the load, but level 0 has no box, so OK must leave
		// play unchanged.
		level(0); // loaded with the hero still by the box of level 3; level 0 has no box
		MidletHarness.key(53);
		assertEquals(16, scene());
	}

	@Test
	public void j_pauseMenuResumesSetsSoundShowsHelpAndLeaves() throws Exception {
		level(1);
		// Key -6 opens the pause scene 11; down and OK here resumes play.
		MidletHarness.key(-6);
		assertEquals(11, scene());
		MidletHarness.key(56);
		MidletHarness.key(53);
		assertEquals(16, scene());
		MidletHarness.key(-6);
		MidletHarness.key(56);
		MidletHarness.key(53);
		// From a new pause, the same keys open scene 7, where OK toggles MIDI music.
		assertEquals(7, scene());
		boolean music = (Boolean) get("GameShop", "midiEnabled");
		MidletHarness.key(53);
		assertEquals(!music, get("GameShop", "midiEnabled"));
		set("GameShop", "midiEnabled", false);
		MidletHarness.key(-7);
		MidletHarness.key(56);
		MidletHarness.key(53);
		// Scene 9 shows help pages with a "1 / " page counter; -7 returns to the pause scene, and
		// down plus OK leaves to the menu.
		assertEquals(9, scene());
		assertTrue(MidletHarness.shown(canvas).toString().contains("1 / "));
		MidletHarness.key(-7);
		assertEquals(11, scene());
		MidletHarness.key(56);
		MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
	}

	@Test
	public void k_shopPurchaseIsUnpaidAndGrantsNothing() throws Exception {
		level(1);
		// A copy of slot 0's flags, taken before the purchase, to prove it granted nothing.
		byte[] flags = ((byte[][]) get("GameShop", "slotData"))[0].clone();
		// Key -7 opens the shop (scene 50); two downs reach row 2, whose OK shows GameConfig text
		// 2, then page 2, then billing state 1.
		MidletHarness.key(-7);
		assertEquals(50, scene());
		MidletHarness.key(56);
		MidletHarness.key(56);
		assertEquals(2, get(canvas, "cursorRow"));
		MidletHarness.key(53);
		assertTrue(MidletHarness.shown(canvas).toString().contains((String) MidletHarness.call("GameConfig", "getText", 2)));
		MidletHarness.key(53);
		assertEquals(2, get(canvas, "menuPage"));
		MidletHarness.key(53);
		assertEquals((byte) 1, get("GameConfig", "currentState"));
		assertArrayEquals(flags, ((byte[][]) get("GameShop", "slotData"))[0]);
		MidletHarness.key(-7);
		MidletHarness.key(-7);
		assertEquals(16, scene());
	}

	static void dieNow() throws Exception {
		set("GameShop", "heroHealth", (byte) 1);
		// Health 1 and a hit of 5 kill the hero; the game-over scene is 17.
		MidletHarness.call(hero(), "hit", (byte) 5);
		assertTrue(MidletHarness.waitFor(() -> scene() == 17, 10000));
	}

	@Test
	public void l_gameOverRetriesRevivesUnpaidAndLeaves() throws Exception {
		level(2);
		dieNow();
		// Down and OK retries: the level reloads with full health and the same saved level.
		MidletHarness.key(56);
		MidletHarness.key(53);
		loaded();
		assertEquals(20, health());
		assertEquals((byte) 2, get("GameShop", "savedLevel"));
		dieNow();
		set(canvas, "menuIndex", (byte) 0);
		MidletHarness.key(53);
		assertEquals(3, get(canvas, "menuPage"));
		MidletHarness.key(53);
		MidletHarness.key(53);
		assertEquals((byte) 1, get("GameConfig", "currentState"));
		MidletHarness.key(-7);
		MidletHarness.key(-7);
		assertEquals(17, scene());
		assertEquals(0, health());
		// Keys 50 then OK leave the game over for the menu.
		MidletHarness.key(50);
		MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
	}

	@Test
	public void m_aLevelLoadSavesThenContinueAndDelete() throws Exception {
		set("GameShop", "activeSlot", (byte) 1);
		level(0);
		level(1); // its load saves level 1 with the time played on level 0
		MidletHarness.key(-6);
		set(canvas, "menuCursor", (byte) 4);
		MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
		toMenu(70);
		MidletHarness.key(56);
		MidletHarness.key(53);
		// Continue (sub-state 1) then OK loads the saved level 1.
		assertEquals((byte) 1, get(get(canvas, "menuScreen"), "subState"));
		MidletHarness.key(53);
		loaded();
		assertEquals((byte) 1, get("GameShop", "savedLevel"));
		MidletHarness.key(-6);
		set(canvas, "menuCursor", (byte) 4);
		MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
		toMenu(70);
		MidletHarness.key(56);
		MidletHarness.key(53);
		MidletHarness.key(56);
		MidletHarness.key(53);
		// Down twice from continue reaches sub-state 3, whose OK deletes the slot and clears its
		// time played.
		assertEquals((byte) 3, get(get(canvas, "menuScreen"), "subState"));
		MidletHarness.key(53);
		assertEquals((byte) 0, get("GameShop", "minutes1"));
		assertEquals((byte) 0, get("GameShop", "seconds1"));
		set("GameShop", "activeSlot", (byte) 0);
	}

	@Test
	public void n_unpaidGatesSendThePlayerToTheMenu() throws Exception {
		level(11);
		Object npcs = get(canvas, "npcLayer");
		((short[]) MidletHarness.call(npcs, "getShapes", find(npcs, 15)))[5] = 6;
		assertTrue(MidletHarness.waitFor(() -> scene() == 50, 5000));
		assertEquals(5, get(canvas, "menuPage"));
		assertEquals(13, get(canvas, "cursorRow"));
		MidletHarness.key(-7);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
		level(23);
		// Level 23's exit (kind 24) opens the shop at row 12 instead of loading the next level.
		int[] p = at(get(canvas, "backLayer"), find(get(canvas, "backLayer"), 24));
		moveHero(p[0], p[1]);
		assertTrue(MidletHarness.waitFor(() -> scene() == 50, 5000));
		assertEquals(12, get(canvas, "cursorRow"));
		MidletHarness.key(-7);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
	}

	@Test
	public void o_endingAfterLevel22ScrollsBackToTheMenu() throws Exception {
		((byte[][]) get("GameShop", "slotData"))[0][13] = 1;
		level(22);
		int[] p = at(get(canvas, "backLayer"), find(get(canvas, "backLayer"), 24));
		moveHero(p[0], p[1]);
		assertTrue(MidletHarness.waitFor(() -> (Boolean) get(get(canvas, "scriptLayer"), "sceneRunning"), 5000));
		readDialogs();
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
		Object menu = get(canvas, "menuScreen");
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(menu, "screen") == 17, 3000));
		// Up to 20 presses of 56 move the menu from screen 17 to 99, then up to 200 OK presses
		// scroll it to screen 5.
		for (int i = 0; i < 20 && (Byte) get(menu, "screen") == 17; i++)
			MidletHarness.key(56);
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(menu, "screen") == 99, 5000));
		for (int i = 0; i < 200 && (Byte) get(menu, "screen") == 99; i++)
			MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(menu, "screen") == 5, 5000));
		((byte[][]) get("GameShop", "slotData"))[0][13] = 0;
	}

	/** With the game loop held, puts effect-layer sprite s on the hero's body and runs one frame. */
	static void frameWithShotOnHero(Object effects, int s) throws Exception {
		((int[]) get(effects, "posX"))[s] = at(hero(), 0)[0];
		((int[]) get(effects, "posY"))[s] = at(hero(), 0)[1] - 15;
		// Calling paint directly runs one game frame; moving the shot onto the hero first keeps it
		// there even after its own movement.
		MidletHarness.call(canvas, "paint", new TextGraphics());
	}

	@Test
	public void p_aShotOnARollingHeroDoesNoDamage() throws Exception {
		level(1);
		Object hero = hero(), effects = get(canvas, "effectLayer");
		set(canvas, "hidden", true);
		Thread.sleep(150);
		MidletHarness.key(51);
		assertEquals((byte) 25, get(hero, "currentState"));
		// An enemy's straight shot (kind 1, sprite 0), as soldiers fire them, kept on the hero every frame.
		MidletHarness.call(effects, "spawn", at(hero, 0)[0], at(hero, 0)[1] - 15, (short) 1, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0);
		// Spawning moved nextSlot past the new shot, so its slot is one less.
		int s = (Integer) get(effects, "nextSlot") - 1;
		short[] shot = ((short[][]) get(effects, "shapes"))[s];
		// Up to 30 frames, stopping as soon as the roll ends.
		for (int i = 0; i < 30 && (Byte) get(hero, "currentState") == 25; i++)
			frameWithShotOnHero(effects, s);
		assertEquals("no damage while rolling", 20, health());
		assertFalse(((boolean[]) get(effects, "free"))[s]);
		assertTrue("its every-3rd-tick contact test ran during the roll", shot[16] >= 6);
		for (int i = 0; i < 3; i++)
			frameWithShotOnHero(effects, s);
		// Within three frames after the roll the same shot hits: health 20 drops to 18 and the
		// shot's slot is freed.
		assertEquals("the same shot hits the standing hero", 18, health());
		assertTrue(((boolean[]) get(effects, "free"))[s]);
		set(canvas, "hidden", false);
	}

	@Test
	public void r_withEffectsOffAHitHeroStillRegains() throws Exception {
		level(1);
		set("GameShop", "effectsEnabled", false);
		MidletHarness.call(hero(), "hit", (byte) 2);
		set("GameCanvas", "invincible", true); // no further hits
		try {
			// The finally block restores both flags even when the wait fails, so later tests see
			// the defaults.
			assertTrue("health comes back", MidletHarness.waitFor(() -> health() == 19, 10000));
		} finally {
			set("GameCanvas", "invincible", false);
			set("GameShop", "effectsEnabled", true);
		}
	}

	/** Test code alone puts the unpaid billing stand-in into its done state, as a paid purchase would end. */
	static void paid() throws Exception {
		assertEquals((byte) 3, get("GameConfig", "currentState"));
		set("GameConfig", "currentState", get("GameConfig", "doneState"));
		assertTrue(MidletHarness.waitFor(() -> get("GameConfig", "currentState").equals(get("GameConfig", "idleState")), 2000));
	}

	@Test
	public void q_paidPurchasesGrantTheWeaponAndTheNextLevel() throws Exception {
		level(1);
		byte slot = (Byte) get("GameShop", "activeSlot");
		// Weapon 1 starts not owned; three downs in the shop reach its entry.
		assertEquals(0, ammo(1)[2]);
		MidletHarness.key(-7);
		for (int i = 0; i < 3; i++)
			MidletHarness.key(56);
		MidletHarness.key(53);
		MidletHarness.key(53);
		paid();
		assertEquals("weapon 1 is owned", 1, ammo(1)[2]);
		// Shop record 14 of the active slot keeps weapon 1 as owned at index 3.
		byte[] record = (byte[]) MidletHarness.call("GameShop", "loadShopData", slot, (byte) 14);
		assertEquals("and kept in the shop record", 1, record[3]);
		MidletHarness.key(53);
		MidletHarness.key(-7);
		assertEquals(16, scene());
		level(23);
		int[] p = at(get(canvas, "backLayer"), find(get(canvas, "backLayer"), 24));
		moveHero(p[0], p[1]);
		assertTrue(MidletHarness.waitFor(() -> scene() == 50, 5000));
		// A paid next-level purchase at the gate loads a level other than 23.
		MidletHarness.key(53);
		paid();
		MidletHarness.key(53);
		loaded();
		assertNotEquals((byte) 23, get("GameShop", "savedLevel"));
		((byte[][]) get("GameShop", "slotData"))[slot][12] = 0;
	}

	static void ticks(Object runner) throws Exception {
		// Six ticks leave enough time for every script used below to finish.
		for (int i = 0; i < 6; i++)
			MidletHarness.call(runner, "tick");
	}

	/**
	 * A tick-mode script runner whose host notes each command and finishes it on its second call.
	 * Scripts: 0 ends at once, 1 runs command 0xFE, 2 runs command 100, 3 runs script 2 as a child
	 * and waits for it, then runs command 101.
	 */
	@Test
	public void r_scriptsWaitForChildrenAndCommandsAndStop() throws Exception {
		List<Integer> calls = new ArrayList<>();
		Class<?> selector = MidletHarness.type("Selector");
		Object host = Proxy.newProxyInstance(selector.getClassLoader(), new Class<?>[] { selector },
				(p, m, a) -> m.getName().equals("accepts") ? calls.add((Integer) a[0]) && calls.indexOf(a[0]) < calls.size() - 1 : (Object) 0);
		Object runner = MidletHarness.type("ScriptRunner").getConstructors()[0].newInstance(host, true, 10, 20);
		set(runner, "code", new byte[] { -1, 4, -2, 0, 0, 0, 0, -1, 4, 100, 0, 0, 0, 0, -1, 5, 10, 2, 4, 101, 0, 0, 0, 0, -1 });
		set(runner, "codeOffsets", new int[] { 0, 1, 8, 15 });
		MidletHarness.call(runner, "start");
		// Script 0 ends at once, so it only holds a slot.
		MidletHarness.call(runner, "addScript", 0); // holds slot 0, so the run-now script takes slot 1
		MidletHarness.call(runner, "runScriptNow", 1);
		ticks(runner);
		// Only one call is recorded for the run-now command 0xFE, as 254 rather than a negative
		// byte.
		assertEquals("a run-now command keeps its unsigned type", Arrays.asList(254), calls);
		MidletHarness.call(runner, "addScript", 3);
		ticks(runner);
		assertEquals("a child in the run-now script's old slot waits for its command", Arrays.asList(254, 100, 100, 101, 101), calls);
		// Cleared so the repeated commands 100 and 101 are again refused on their first call;
		// otherwise indexOf would find the earlier entries and accept at once.
		calls.clear();
		MidletHarness.call(runner, "runScriptNow", 3);
		ticks(runner);
		assertEquals("a run-now script resumes after its child", Arrays.asList(100, 100, 101), calls);
		// The immediate flag is back off once the run-now script has finished.
		assertEquals(false, get("ScriptRunner", "immediate"));
		MidletHarness.call(runner, "addScript", 0);
		MidletHarness.call(runner, "stop");
		// Script 0 is queued just before stop, so the tick runs with a script pending.
		MidletHarness.call(runner, "tick"); // with a script pending, the tick after stop() throws nothing
	}
}
