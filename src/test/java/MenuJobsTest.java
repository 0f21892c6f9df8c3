/*
 * Drives the game's menus in MicroEmulator by key codes, taps and platform lifecycle calls, and
 * checks fields of the canvas and its menu screen, read by reflection, and the strings painted in
 * a frame. Each test jumps straight to its screen with toScreen, setting the screen byte and an
 * optional field, so tests do not depend on the order they run in. startGame keeps the loading
 * text and the first menu screen before any test runs, and puts a proxy in front of the emulator
 * that records platformRequest and notifyDestroyed instead of passing them on. quitWith then
 * registers the MIDlet context again and restarts the canvas thread, so later tests still have a
 * running game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** The front-end jobs of the real MIDlet in MicroEmulator: keys go in, state and drawn text come out. */
public class MenuJobsTest {

	static Object canvas;
	static MIDletContext context;
	static List<String> loadingText;
	static byte firstScreen;
	/** What the MIDlet asked of the platform. It is recorded, not obeyed, so the MIDlet stays up. */
	static final List<String> platform = new ArrayList<String>();

	@BeforeClass
	public static void startGame() throws Exception {
		MidletHarness.start("Midlet");
		canvas = MidletHarness.get(MidletHarness.midlet, "canvas");
		// Taken right after start, before gameState reaches 5, so this is the loading frame
		// checked in loadingScreenComesFirstThenTheLogo.
		loadingText = MidletHarness.shown(canvas);
		assertTrue(MidletHarness.waitFor(() -> state() == 5, 20000));
		// Kept here because later tests change the screen.
		firstScreen = (Byte) get(menu(), "screen");
		context = MIDletBridge.getMIDletContext(MidletHarness.midlet);
		final MicroEmulator real = MIDletBridge.getMicroEmulator();
		// Calls other than the three named go to the real emulator; platformRequest answers false,
		// while notifyDestroyed and destroyMIDletContext answer null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> {
					String name = m.getName();
					if (name.equals("platformRequest"))
						platform.add(name + " " + a[0]);
					else if (name.equals("notifyDestroyed"))
						platform.add(name);
					else if (!name.equals("destroyMIDletContext"))
						return m.invoke(real, a);
					return name.equals("platformRequest") ? (Object) false : null;
				}));
	}

	static Object get(Object target, String name) throws Exception {
		return MidletHarness.get(target, name);
	}

	static byte state() throws Exception {
		return (Byte) get(canvas, "gameState");
	}

	static Object menu() throws Exception {
		return get(canvas, "menuScreen");
	}

	static byte screen() throws Exception {
		return (Byte) get(menu(), "screen");
	}

	static void toScreen(int screen, String field, Object value) throws Exception {
		MidletHarness.set(menu(), "screen", (byte) screen);
		if (field != null)
			MidletHarness.set(menu(), field, value);
		// Gives the game's own thread time to see the new values before the test acts.
		Thread.sleep(150);
	}

	/** Shows another screen, as when a call comes in, and then the game again. */
	static void hideAndShow() throws Exception {
		// Setting another Displayable hides the canvas; settle waits until that event is handled
		// before the canvas is shown again.
		Display.getDisplay(MidletHarness.midlet).setCurrent(new Form("other"));
		MidletHarness.settle();
		Display.getDisplay(MidletHarness.midlet).setCurrent((Displayable) canvas);
		MidletHarness.settle();
	}

	/** Presses a key that quits; the emulator then drops the MIDlet, so it is put back and its loop restarted. */
	static void quitWith(int key) throws Exception {
		DisplayAccess display = MidletHarness.display();
		platform.clear();
		display.keyPressed(key);
		// The wait gives up without failing after 2 seconds.
		MidletHarness.waitFor(() -> !platform.isEmpty(), 2000);
		Thread.sleep(150);
		// The emulator drops the context on quit, so it is registered again for the key release
		// and later events to reach this MIDlet.
		MIDletBridge.registerMIDletContext(context);
		display.keyReleased(key);
		MidletHarness.settle();
		// Quitting stops the canvas loop, as asserted here; setting running back and starting a
		// new thread on the canvas resumes it.
		assertEquals(false, get(canvas, "running"));
		MidletHarness.set(canvas, "running", true);
		new Thread((Runnable) canvas).start();
	}

	@Test
	public void loadingScreenComesFirstThenTheLogo() throws Exception {
		// The last string drawn in the loading frame must end in a percent sign.
		assertTrue(loadingText.toString(), loadingText.get(loadingText.size() - 1).endsWith("%"));
		assertEquals(1, firstScreen);
	}

	@Test
	public void logoSplashEndsOnTheMusicPrompt() throws Exception {
		// logoState 0 restarts the logo run, which must reach screen 0 by itself within 8 seconds.
		toScreen(1, "logoState", (byte) 0);
		assertTrue(MidletHarness.waitFor(() -> screen() == 0, 8000));
		assertTrue(MidletHarness.shown(canvas).contains("开启音乐"));
		// From logoState 2, one press of key 5 steps to logoState 3 and a second leaves the menu
		// on screen 0.
		MidletHarness.set("MenuScreen", "slideX", 0);
		toScreen(1, "logoState", (byte) 2);
		MidletHarness.key(53);
		assertEquals((byte) 3, get(menu(), "logoState"));
		MidletHarness.key(53);
		assertEquals(0, screen());
	}

	@Test
	public void musicPromptSoftKeysSwitchMusic() throws Exception {
		toScreen(0, null, null);
		// The left soft key turns music on and the right one off; both go on to screen 2.
		MidletHarness.key(-6);
		assertEquals(true, get("GameShop", "midiEnabled"));
		assertEquals(2, screen());
		toScreen(0, null, null);
		MidletHarness.key(-7);
		assertEquals(false, get("GameShop", "midiEnabled"));
		assertEquals(2, screen());
	}

	@Test
	public void coverFlashesThenOpensTheMainMenu() throws Exception {
		// transitionStarted is cleared so key 5 starts the flash again; the canvas must be fading
		// out once screen 5 is reached.
		toScreen(2, "transitionStarted", false);
		MidletHarness.key(53);
		assertTrue(MidletHarness.waitFor(() -> screen() == 5, 3000));
		assertEquals(true, get(canvas, "fadingOut"));
	}

	@Test
	public void mainMenuWrapsAround() throws Exception {
		toScreen(5, "menuIndex", (byte) 0);
		// From entry 0, key 2 wraps up to entry 5, and key 8 wraps from 5 back to 0.
		MidletHarness.key(50);
		assertEquals((byte) 5, get(menu(), "menuIndex"));
		MidletHarness.key(56);
		assertEquals((byte) 0, get(menu(), "menuIndex"));
		MidletHarness.key(56);
		assertEquals((byte) 1, get(menu(), "menuIndex"));
		// The selected bar (entry 1, y 50) slides out further left than entry 0 (y 5).
		assertTrue(MidletHarness.waitFor(() -> barLeft(65) < barLeft(20), 2000));
	}

	/** The leftmost x in row y that differs from the menu background at x 0. */
	static int barLeft(int y) {
		// If every pixel in the row matches the one at x 0, 240 is returned.
		int[] row = new int[240];
		MidletHarness.screen().getRGB(row, 0, 240, 0, y, 240, 1);
		int x = 0;
		while (x < 240 && row[x] == row[0])
			x++;
		return x;
	}

	@Test
	public void wrongKeyIsIgnoredInTheMainMenu() throws Exception {
		toScreen(5, "menuIndex", (byte) 2);
		// Keys 4 and # are not handled here: both the index and the screen stay as set.
		MidletHarness.key(52);
		MidletHarness.key(35);
		assertEquals((byte) 2, get(menu(), "menuIndex"));
		assertEquals(5, screen());
	}

	@Test
	public void saveListShowsBothSlotsWithPlayTime() throws Exception {
		// Play times are set directly, so the list must show them as two-digit minutes and
		// seconds, for example 3 and 7 as 03:07.
		MidletHarness.set("GameShop", "minutes0", (byte) 3);
		MidletHarness.set("GameShop", "seconds0", (byte) 7);
		MidletHarness.set("GameShop", "minutes1", (byte) 12);
		MidletHarness.set("GameShop", "seconds1", (byte) 30);
		toScreen(5, "menuIndex", (byte) 0);
		MidletHarness.key(53);
		assertEquals(70, screen());
		List<String> text = MidletHarness.shown(canvas);
		assertTrue(text.toString(), text.contains("1.游戏时间：03:07") && text.contains("2.游戏时间：12:30"));
		// Keys 8 and 2 move the active slot; the left soft key sets subState 1, and two presses of
		// the right soft key lead back to screen 5.
		MidletHarness.key(56);
		assertEquals((byte) 1, get("GameShop", "activeSlot"));
		MidletHarness.key(50);
		assertEquals((byte) 0, get("GameShop", "activeSlot"));
		MidletHarness.key(-6);
		assertEquals((byte) 1, get(menu(), "subState"));
		MidletHarness.key(-7);
		MidletHarness.key(-7);
		assertEquals(5, screen());
	}

	@Test
	public void emptySaveSlotStartsANewGame() throws Exception {
		// Slot 1 is empty because its time is zero; choosing it starts a new game, so savedLevel
		// drops from 7 to 0, heroHealth is 20 and the intro is flagged, on screen 13.
		MidletHarness.set("GameShop", "minutes1", (byte) 0);
		MidletHarness.set("GameShop", "seconds1", (byte) 0);
		MidletHarness.set("GameShop", "savedLevel", (byte) 7);
		toScreen(70, "subState", (byte) 0);
		MidletHarness.key(56);
		MidletHarness.key(53);
		assertEquals(13, screen());
		assertEquals((byte) 0, get(menu(), "subState"));
		assertEquals((byte) 0, get("GameShop", "savedLevel"));
		assertEquals((byte) 20, get("GameShop", "heroHealth"));
		assertEquals(true, get("GameShop", "introPending"));
		// Returns to screen 5 so the next test finds the main menu.
		toScreen(5, null, null);
	}

	@Test
	public void soundSettingTurnsMusicOnAndOff() throws Exception {
		MidletHarness.set("GameShop", "midiEnabled", false);
		toScreen(5, "menuIndex", (byte) 2);
		// Key 5 on entry 2 opens screen 7, where each further key 5 flips music on or off.
		MidletHarness.key(53);
		assertEquals(7, screen());
		MidletHarness.key(53);
		assertEquals(true, get("GameShop", "midiEnabled"));
		MidletHarness.key(53);
		assertEquals(false, get("GameShop", "midiEnabled"));
		MidletHarness.key(-7);
		assertEquals(5, screen());
	}

	@Test
	public void helpPagesForwardAndWrapsBack() throws Exception {
		toScreen(5, "menuIndex", (byte) 3);
		MidletHarness.key(53);
		assertEquals(9, screen());
		List<String> text = MidletHarness.shown(canvas);
		// pageCount is read from the game, so the check holds for any help length above one page.
		byte pages = (Byte) get("MenuScreen", "pageCount");
		assertTrue(text.toString(), pages > 1 && text.contains("1 / " + pages));
		MidletHarness.key(56);
		assertEquals((byte) 2, get("MenuScreen", "pageNumber"));
		assertTrue(MidletHarness.shown(canvas).contains("2 / " + pages));
		// From page 2, key 2 goes to page 1 and then wraps to the last page.
		MidletHarness.key(50);
		MidletHarness.key(50);
		assertEquals(pages, get("MenuScreen", "pageNumber"));
		MidletHarness.key(-7);
		assertEquals(5, screen());
		// Leaving help resets pageOffset to 0.
		assertEquals((byte) 0, get("MenuScreen", "pageOffset"));
	}

	@Test
	public void aboutShowsPublisherAndServicePhone() throws Exception {
		// Strings 2 and 3 of GameShop's texts must both be drawn, the second after its label.
		String[] texts = (String[]) get("GameShop", "texts");
		toScreen(5, "menuIndex", (byte) 4);
		MidletHarness.key(53);
		assertEquals(10, screen());
		List<String> text = MidletHarness.shown(canvas);
		assertTrue(text.toString(), text.contains(texts[2]) && text.contains("客服电话：" + texts[3]));
		MidletHarness.key(-7);
		assertEquals(5, screen());
	}

	@Test
	public void moreGamesQuitsThenOpensTheAddress() throws Exception {
		String[] texts = (String[]) get("GameShop", "texts");
		toScreen(5, "menuIndex", (byte) 1);
		MidletHarness.key(53);
		assertEquals(60, screen());
		assertTrue(MidletHarness.shown(canvas).contains(texts[1]));
		// The left soft key quits before asking the platform for texts[0], the order the assertion
		// requires.
		quitWith(-6);
		assertEquals("[notifyDestroyed, platformRequest " + texts[0] + "]", platform.toString());
		toScreen(5, null, null);
	}

	@Test
	public void exitQuits() throws Exception {
		toScreen(5, "menuIndex", (byte) 5);
		quitWith(53);
		assertEquals("[notifyDestroyed]", platform.toString());
		toScreen(5, null, null);
	}

	@Test
	public void hiddenCanvasPausesAndOnlyTheLeftSoftKeyResumes() throws Exception {
		// paused is cleared first, so the pause seen afterwards comes from hiding and showing the
		// canvas.
		MidletHarness.set(canvas, "paused", false);
		hideAndShow();
		assertEquals(true, get(canvas, "paused"));
		assertEquals(false, get(canvas, "hidden"));
		List<String> text = MidletHarness.shown(canvas);
		assertTrue(text.toString(), text.contains("暂停") && text.contains("继续"));
		// Key 5 leaves the game paused; only the left soft key resumes it.
		MidletHarness.key(53);
		assertEquals(true, get(canvas, "paused"));
		MidletHarness.key(-6);
		assertEquals(false, get(canvas, "paused"));
	}

	@Test
	public void platformPauseHoldsTheGameUntilStarted() throws Exception {
		// pauseApp sets both paused and hidden; startApp clears hidden.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(true, get(canvas, "paused"));
		assertEquals(true, get(canvas, "hidden"));
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals(false, get(canvas, "hidden"));
		// Setting the same screen again makes the emulator send hideNotify after showNotify; show it afresh.
		MidletHarness.settle();
		hideAndShow();
		// paused is cleared so later tests start with a running game.
		MidletHarness.set(canvas, "paused", false);
	}

	@Test
	public void menuTouchGridActsAsKeys() throws Exception {
		toScreen(5, "menuIndex", (byte) 0);
		// Taps act as keys by position: at x 120, y 266 moves down, y 53 moves up and y 160
		// selects, leading to screen 70; x 40, y 53 changes nothing; x 200, y 266 returns to
		// screen 5.
		MidletHarness.tap(120, 266);
		assertEquals((byte) 1, get(menu(), "menuIndex"));
		MidletHarness.tap(40, 53);
		assertEquals((byte) 1, get(menu(), "menuIndex"));
		MidletHarness.tap(120, 53);
		assertEquals((byte) 0, get(menu(), "menuIndex"));
		MidletHarness.tap(120, 160);
		assertEquals(70, screen());
		MidletHarness.tap(200, 266);
		assertEquals(5, screen());
	}
}
