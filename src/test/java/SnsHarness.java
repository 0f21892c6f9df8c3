import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import snsserver.SnsStandInServer;

/** Starts the SNS stand-in server and the example MIDlet (example.SnsExample), and works its menu and the PayForm screens. */
public class SnsHarness {
	static SnsStandInServer server;
	static List menu;

	static void start() throws Exception {
		server = new SnsStandInServer(SnsStandInServer.DEFAULT_PORT);
		MidletHarness.start("example.SnsExample");
		assertTrue(MidletHarness.waitFor(() -> current() instanceof List, 10000));
		menu = (List) current();
	}

	static Displayable current() {
		return Display.getDisplay(MidletHarness.midlet).getCurrent();
	}

	/** Starts the example's menu entry; the example runs it on a worker thread. */
	static void choose(int entry) {
		menu.setTitle(null);
		menu.setSelectedIndex(entry, true);
		MidletHarness.display().commandAction(List.SELECT_COMMAND, menu);
	}

	/** The example's result line, once the entry point has returned to the menu. */
	static String result() throws Exception {
		assertTrue(MidletHarness.waitFor(() -> menu.getTitle() != null && current() == menu, 20000));
		return menu.getTitle();
	}

	static Object form() throws Exception {
		return MidletHarness.get("app.sns.PayForm", "instance");
	}

	/** Waits until the payment form shows one of these screens. */
	static void waitScreen(int... screens) throws Exception {
		assertTrue("screen " + screens[0], MidletHarness.waitFor(() -> {
			if (current() != form())
				return false;
			for (int s : screens)
				if ((Integer) MidletHarness.get(form(), "screen") == s)
					return true;
			return false;
		}, 20000));
	}

	/** Presses one of the payment form's commands (okCommand, cancelCommand, backCommand, submitCommand). */
	static void press(String command) throws Exception {
		MidletHarness.display().commandAction((Command) MidletHarness.get(form(), command), (Displayable) form());
	}

	static String status() throws Exception {
		return ((StringItem) MidletHarness.get(form(), "statusItem")).getText();
	}
}
