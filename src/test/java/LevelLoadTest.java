/*
 * Loads each of 24 missions through the running game and checks, per mission, that the hero stands
 * on a cell whose attribute equals GameShop's startTile, that every sprite-name slot is filled and
 * that the console output of that load names no error. startGame copies System.out into a shared
 * buffer, and load returns the buffer's length before each load, so each mission reads only what
 * it printed. Problems are gathered into one string, so one run reports every bad mission.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every mission loads from the shipped data: hero on its start cell, every sprite slot filled, no loader errors. */
public class LevelLoadTest {

	static Object canvas;
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeClass
	public static void startGame() throws Exception {
		final PrintStream out = System.out;
		// Each byte goes both to the buffer and to the real console, and the stream flushes on
		// each line.
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) { log.write(b); out.write(b); }
		}, true));
		MidletHarness.start("Midlet");
		canvas = MidletHarness.get(MidletHarness.midlet, "canvas");
		// Missions are loaded only after gameState has reached 5, within 20 seconds.
		assertTrue(MidletHarness.waitFor(() -> (Byte) MidletHarness.get(canvas, "gameState") == 5, 20000));
	}

	/**
	 * savedLevel selects the mission beginLoading starts; the spin ends once gameState is 16 and
	 * loading is false, failing after 40 seconds, and the returned offset marks where this load's
	 * output begins.
	 */
	static int load(int mission) throws Exception {
		MidletHarness.set("GameShop", "savedLevel", (byte) mission);
		int from = log.size();
		MidletHarness.call(canvas, "beginLoading", (byte) 16, (byte) 10);
		// Watched without a pause and then held (its hidden flag), before the first frame of play
		// moves anything: a boat sets off at once.
		long end = System.currentTimeMillis() + 40000;
		while ((Byte) MidletHarness.get(canvas, "gameState") != 16 || (Boolean) MidletHarness.get(canvas, "loading"))
			assertTrue(System.currentTimeMillis() < end);
		MidletHarness.set(canvas, "hidden", true);
		return from;
	}

	@Test
	public void everyMissionLoads() throws Exception {
		StringBuilder bad = new StringBuilder();
		for (int m = 0; m < 24; m++) {
			int from = load(m);
			Object hero = MidletHarness.get(canvas, "hero");
			int x = (Integer) MidletHarness.call(hero, "getX", 0), y = (Integer) MidletHarness.call(hero, "getY", 0);
			// The loop runs for 1.5 seconds so the mission plays a little and anything it prints
			// reaches the log before it is read.
			MidletHarness.set(canvas, "hidden", false);
			Thread.sleep(1500);
			String[] names = (String[]) MidletHarness.get("app.resource.CharacterSprites", "spriteNames");
			Object back = MidletHarness.get(canvas, "backLayer"), npc = MidletHarness.get(canvas, "npcLayer");
			String text = new String(log.toByteArray(), from, log.size() - from, "UTF-8");
			System.err.println("mission " + m + " hero " + x + "," + y + " back " + MidletHarness.call(back, "getCapacity")
					+ " npc " + MidletHarness.call(npc, "getCapacity"));
			// The hero's position was read while the loop was held, so it is still its start cell.
			if (!MidletHarness.call("app.resource.TileMap", "getAttribute", x, y).equals(MidletHarness.get("GameShop", "startTile")))
				bad.append("mission " + m + ": hero off its start cell\n");
			for (String n : names)
				if (n == null)
					bad.append("mission " + m + ": empty sprite slot\n");
			for (String line : text.split("\n"))
				if (line.matches("(?i).*(err|not found|exception|expection).*"))
					bad.append("mission " + m + ": " + line + "\n");
		}
		// An empty string means every mission passed; otherwise the message lists each problem
		// found.
		assertEquals("", bad.toString());
	}
}
