import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The actor layers of a running mission, as GameCanvas builds them (ActionController on every
 * layer, driven by the game's own frame loop): a soldier closes in, shoots and falls after enough
 * hits; a hero shot flies off the screen and frees its slot; the exit on the back layer loads the
 * next mission; a chaser keeps off a hero inside a triggered field.
 */
public class ActionControllerTest {

	static Object canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		MidletHarness.start("Midlet");
		canvas = MidletHarness.get(MidletHarness.midlet, "canvas");
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(canvas, "gameState") == 5, 20000));
	}

	static Object get(Object target, String name) throws Exception {
		return MidletHarness.get(target, name);
	}

	/** Loads a mission and waits for play. Mission 1: soldiers of kinds 10 and 11 on the npc layer, an exit (kind 24) to mission 2. */
	static void startMission(int mission) throws Exception {
		MidletHarness.set("GameCanvas", "invincible", false);
		MidletHarness.set("GameShop", "heroHealth", (byte) 20);
		MidletHarness.set("GameShop", "currentWeapon", (byte) 0);
		MidletHarness.set("GameShop", "savedLevel", (byte) mission);
		MidletHarness.call(canvas, "beginLoading", (byte) 16, (byte) 0);
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(canvas, "gameState") == 16 && !(Boolean) get(canvas, "loading"), 30000));
	}

	static int x(Object layer, int i) throws Exception {
		return ((int[]) get(layer, "posX"))[i];
	}

	static int y(Object layer, int i) throws Exception {
		return ((int[]) get(layer, "posY"))[i];
	}

	static boolean free(Object layer, int i) throws Exception {
		return ((boolean[]) get(layer, "free"))[i];
	}

	/** First occupied slot of the kind, or -1. */
	static int find(Object layer, int kind) throws Exception {
		short[] kinds = (short[]) get(layer, "kind");
		for (int i = 0; i < kinds.length; i++)
			if (!free(layer, i) && kinds[i] == kind)
				return i;
		return -1;
	}

	static int distance(Object layer, int i, Object hero) throws Exception {
		return Math.abs(x(layer, i) - x(hero, 0)) + Math.abs(y(layer, i) - y(hero, 0));
	}

	/** An effect-layer shot (kind 1) whose last spawn byte names soldier e, as its charge fires them. */
	static int shotOf(Object effects, int e) throws Exception {
		short[] kinds = (short[]) get(effects, "kind");
		for (int i = 0; i < kinds.length; i++)
			if (!free(effects, i) && kinds[i] == 1 && ((byte[]) get(effects, "priority"))[i] == e)
				return i;
		return -1;
	}

	static byte health() throws Exception {
		return (Byte) MidletHarness.get("GameShop", "heroHealth");
	}

	@Test
	public void soldierClosesInShootsAndFallsAfterEnoughHits() throws Exception {
		startMission(1);
		Object npc = get(canvas, "npcLayer"), hero = get(canvas, "hero");
		Object bullets = get(canvas, "bulletLayer"), bottom = get(canvas, "bottomLayer");
		int e = find(npc, 10);
		assertTrue(e >= 0);
		// 150 px to its right on a free row: inside the circle it closes in on (240), outside the one
		// it shoots into (120).
		MidletHarness.call(hero, "setPosition", 0, x(npc, e) + 150, y(npc, e));
		int far = distance(npc, e, hero);
		byte full = health();
		assertTrue("moves toward the hero", MidletHarness.waitFor(() -> distance(npc, e, hero) < far - 4, 10000));
		Object effects = get(canvas, "effectLayer");
		assertTrue("it fires (an effect-layer shot of kind 1 carrying its index)", MidletHarness.waitFor(() -> shotOf(effects, e) >= 0, 10000));
		int shot = shotOf(effects, e), gap = distance(effects, shot, hero);
		assertTrue("the shot flies at the hero", MidletHarness.waitFor(() -> distance(effects, shot, hero) < gap - 10, 2000));
		// Close in front of it, on its row, the next shots cannot miss.
		MidletHarness.call(hero, "setPosition", 0, x(npc, e) + 60, y(npc, e));
		assertTrue("its shots hit the hero", MidletHarness.waitFor(() -> health() < full, 10000));
		MidletHarness.set("GameCanvas", "invincible", true);

		short[] memory = ((short[][]) get(npc, "shapes"))[e];
		int kills = (Integer) get(canvas, "killCount");
		int hits = 0;
		while (!free(npc, e) && hits < 10) {
			int before = memory[0];
			// A hero shot (kind 30, as Hero fires it) 12 px below the soldier, flying up through it.
			MidletHarness.call(bullets, "moveTo", x(npc, e), y(npc, e) + 12, 100, -1);
			assertTrue(MidletHarness.waitFor(() -> memory[0] < before || free(npc, e), 3000));
			hits++;
			if (hits == 1) {
				assertEquals("a gun hit takes weaponStats[0][0]", before - 15, memory[0]);
				assertFalse(free(npc, e));
			}
			MidletHarness.waitFor(() -> free(npc, e), memory[0] > 0 ? 0 : 3000);
		}
		assertTrue(free(npc, e));
		assertEquals("100 health at 15 a hit", 7, hits);
		assertEquals(-1, memory[0]);
		assertTrue("its body lies on the bottom layer", find(bottom, 10) >= 0);
		assertTrue(MidletHarness.waitFor(() -> (Integer) get(canvas, "killCount") == kills + 1, 3000));
	}

	@Test
	public void heroShotLeavingTheScreenFreesItsSlot() throws Exception {
		startMission(1);
		Object bullets = get(canvas, "bulletLayer"), hero = get(canvas, "hero");
		assertEquals(-1, find(bullets, 30));
		// Facing code -3 (left), as Hero.fireGun passes it without a lock: 6 px a tick along the
		// hero's row, which has no wall on the screen.
		MidletHarness.call(bullets, "moveTo", x(hero, 0), y(hero, 0) - 10, 100, -3);
		assertTrue(MidletHarness.waitFor(() -> find(bullets, 30) >= 0, 2000));
		int b = find(bullets, 30);
		int start = x(bullets, b);
		assertTrue(MidletHarness.waitFor(() -> free(bullets, b), 5000));
		int viewX = (Integer) MidletHarness.call("app.resource.TileMap", "getViewX");
		assertTrue("flew left", x(bullets, b) < start - 60);
		assertTrue("freed once off the screen", x(bullets, b) < viewX);
	}

	@Test
	public void exitOnTheBackLayerLoadsTheNextMission() throws Exception {
		startMission(1);
		Object back = get(canvas, "backLayer"), hero = get(canvas, "hero");
		int exit = find(back, 24);
		assertTrue(exit >= 0);
		MidletHarness.call(hero, "setPosition", 0, x(back, exit), y(back, exit));
		// The exit's second map parameter names the mission; the load goes through the fade.
		assertTrue(MidletHarness.waitFor(() -> (Byte) MidletHarness.get("GameShop", "savedLevel") == 2, 5000));
		assertTrue((Boolean) get(hero, "leavingLevel"));
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(canvas, "gameState") == 4, 5000));
		assertTrue(MidletHarness.waitFor(() -> (Byte) get(canvas, "gameState") == 16 && !(Boolean) get(canvas, "loading"), 30000));
	}

	/** Spawns an actor into slot i of a layer (the layers are sized to their mission's actors). */
	static int spawn(Object layer, int i, int x, int y, int kind, int param, int group, int priority) throws Exception {
		MidletHarness.call(layer, "setFree", i, true);
		MidletHarness.set(layer, "nextSlot", i);
		MidletHarness.call(layer, "spawn", x, y, (short) kind, (byte) 0, (byte) param, false, "", (byte) group, (byte) priority);
		return i;
	}

	@Test
	public void kind19OutOfViewSendsItsPartAwayAndRecordsAHit() throws Exception {
		startMission(1);
		Object npc = get(canvas, "npcLayer"), hero = get(canvas, "hero");
		// Both well left of the view: the parent, and a kind-14 part (parameter 100) that names it.
		int x = (Integer) MidletHarness.call("app.resource.TileMap", "getViewX") - 200;
		int parent = spawn(npc, 0, x, y(hero, 0), 19, 0, 0, 0);
		int part = spawn(npc, 1, x, y(hero, 0) + 40, 14, 100, 0, parent);
		short[] memory = ((short[][]) get(npc, "shapes"))[parent];
		assertTrue("the part is sent action 10", MidletHarness.waitFor(() -> ((short[][]) get(npc, "shapes"))[part][3] == 10, 3000));
		assertEquals(0, memory[27]);
		MidletHarness.call(npc, "updateAction", parent, (byte) 9, 1); // as a hero shot does
		assertEquals("the hit state is recorded", 9, memory[3]);
	}

	@Test
	public void kind27EndsLinkToEachOther() throws Exception {
		startMission(16); // its back layer has room for two
		Object back = get(canvas, "backLayer");
		MidletHarness.set(canvas, "hidden", true);
		Thread.sleep(150);
		// The group-1 end first, then its partner of group 40 with the same priority.
		int first = spawn(back, 0, 0, 0, 27, 0, 1, 50), second = spawn(back, 1, 100, 0, 27, 0, 40, 50);
		MidletHarness.call(back, "setupSecondary", second);
		short[][] shapes = (short[][]) get(back, "shapes");
		assertEquals(first, shapes[second][12]);
		assertEquals(second, shapes[first][12]);
		MidletHarness.call(back, "setFree", first, true);
		MidletHarness.call(back, "setFree", second, true);
		MidletHarness.set(canvas, "hidden", false);
	}

	@Test
	public void chaserKeepsOffAHeroInATriggeredFieldAndChasesOnceHeLeaves() throws Exception {
		// Mission 16: a field (kind 35) on the back layer and a chaser (kind 34) on the npc layer.
		startMission(16);
		Object back = get(canvas, "backLayer"), npc = get(canvas, "npcLayer"), hero = get(canvas, "hero");
		MidletHarness.call(npc, "setFree", find(npc, 13), true); // its soldier would shoot too
		int field = find(back, 35), chaser = find(npc, 34);
		// The chaser waits above the view until the hero climbs the level; this brings it in.
		MidletHarness.call(npc, "setPosition", chaser, x(back, field), y(back, field));
		MidletHarness.call(hero, "setPosition", 0, x(back, field), y(back, field));
		// A hero's grenade (kind 1, sprite 1) on the field triggers it.
		MidletHarness.call(get(canvas, "bulletLayer"), "spawn", x(back, field), y(back, field) - 8, (short) 1, (byte) 1, (byte) 0, false, "", (byte) 0, (byte) 0);
		short[] memory = ((short[][]) get(back, "shapes"))[field];
		assertTrue(MidletHarness.waitFor(() -> memory[2] == 1 && (Integer) get(hero, "trackedTarget") == field, 3000));
		byte full = health();
		int frame = (Integer) get(canvas, "frameCounter");
		while ((Integer) get(canvas, "frameCounter") < frame + 100) {
			assertEquals("the hero keeps the field", field, get(hero, "trackedTarget"));
			assertEquals("no hits inside the field", full, health());
			Thread.sleep(50);
		}
		assertTrue("the chaser keeps its distance", distance(npc, chaser, hero) > 100);
		MidletHarness.call(hero, "setPosition", 0, x(back, field) - 150, y(back, field));
		assertTrue(MidletHarness.waitFor(() -> (Integer) get(hero, "trackedTarget") == -1, 2000));
		assertTrue("outside the field it is hit again", MidletHarness.waitFor(() -> health() < full, 10000));
	}
}
