/*
 * Drives the community screen of SnsCanvas from the example MIDlet started by SnsHarness, by key
 * presses, and reads its state by reflection. Items are Hashtables whose "S" entry holds either
 * the text or a Vector whose first element holds it; pages hold rows, and rows hold columns. fire
 * moves the cursor with UP and DOWN until the wanted label is selected and presses FIRE, and each
 * key waits until no task is pending, no action is queued and the canvas is current. The first
 * test signs in, rates, comments and pages through comments; the others feed a built reply to
 * parseResponse and post an empty comment.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** SnsCanvas's community screen, run from the example MIDlet against the stand-in server, by keys. */
public class SnsCommunityTest extends SnsHarness {
	static Object canvas;

	@BeforeClass
	public static void startExample() throws Exception {
		start();
	}

	static Object get(String field) throws Exception {
		return MidletHarness.get(canvas, field);
	}

	static void open() throws Exception {
		choose(0);
		// canvas is taken from SnsCanvas's static instance once it exists, is the current screen
		// and has an item selected.
		assertTrue(MidletHarness.waitFor(() -> (canvas = MidletHarness.get("app.sns.SnsCanvas", "instance")) != null && current() == canvas && get("selectedItem") != null, 10000));
	}

	static boolean idle() throws Exception {
		// pendingTask 0 and nextAction -1 together mean nothing is left to do.
		return (Byte) get("pendingTask") == 0 && (Byte) get("nextAction") == -1 && current() == canvas;
	}

	static void key(int gameAction) throws Exception {
		MidletHarness.key(((Canvas) canvas).getKeyCode(gameAction));
		assertTrue(MidletHarness.waitFor(SnsCommunityTest::idle, 20000));
	}

	static String label(Object item) {
		Object text = ((Hashtable) item).get("S");
		// When S is a Vector the label is its first element's S; a missing text gives the string
		// null.
		return "" + (text instanceof Vector ? ((Hashtable) ((Vector) text).elementAt(0)).get("S") : text);
	}

	/** The selectable items on screen, by their text. */
	static ArrayList<String> items() throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		for (Object item : (Vector) get("selectable"))
			list.add(label(item));
		return list;
	}

	/** Moves the cursor onto the item showing this text and presses FIRE. */
	static void fire(String text) throws Exception {
		// DOWN is pressed while a message shows, so it is dismissed before the search; each
		// direction gives up after 40 presses and the assertion then fails.
		for (int i = 0; i < 40 && (get("message") != null || !label(get("selectedItem")).equals(text)); i++)
			key(Canvas.DOWN);
		for (int i = 0; i < 40 && !label(get("selectedItem")).equals(text); i++)
			key(Canvas.UP);
		assertEquals(text, label(get("selectedItem")));
		MidletHarness.key(((Canvas) canvas).getKeyCode(Canvas.FIRE));
		assertTrue(MidletHarness.waitFor(() -> current() != canvas || idle(), 20000)); // done, or an input screen is up
	}

	/** Opens the section with this title unless it is open. */
	static void expand(String title) throws Exception {
		// A section is open when its B entry is y; its title is the label of its second row.
		for (Object page : (Vector) get("pages"))
			if (((Vector) ((Hashtable) page).get("S")).size() > 1 && title.equals(label(((Vector) ((Hashtable) page).get("S")).elementAt(1))) && !"y".equals(((Hashtable) page).get("B")))
				fire(title);
	}

	static void postComment(String text) throws Exception {
		expand("Comments");
		fire("[Write a comment]");
		assertTrue(MidletHarness.waitFor(() -> current() instanceof TextBox, 5000));
		TextBox box = (TextBox) current();
		box.setString(text);
		// The send command is run on the text box as if the player chose it.
		MidletHarness.display().commandAction((Command) get("sendCommand"), box);
		assertTrue(MidletHarness.waitFor(SnsCommunityTest::idle, 20000));
	}

	/** The page number shown between [<] and [>], and a comment that the page lists. */
	static void assertPage(String number, String comment) throws Exception {
		assertTrue(items().toString(), items().contains(comment));
		for (Object page : (Vector) get("pages"))
			for (Object row : (Vector) ((Hashtable) page).get("S")) {
				Vector cols = (Vector) ((Hashtable) row).get("S");
				// In the row holding the [<] button, the column right after it shows the page
				// number.
				if (cols.contains(get("prevPageButton")))
					assertEquals(number, label(cols.elementAt(cols.indexOf(get("prevPageButton")) + 1)));
			}
	}

	static void back() throws Exception {
		// Each DOWN dismisses a showing message before the left soft key leaves; result must then
		// be empty.
		while (get("message") != null)
			key(Canvas.DOWN);
		MidletHarness.key(-6); // left soft key
		assertEquals("", result());
	}

	@Test
	public void signInRateCommentPageOpenGameAndGoBack() throws Exception {
		open();
		fire("Register a new Account"); // the sign-up link opens PayForm's account screen
		waitScreen(5);
		((ChoiceGroup) MidletHarness.get(form(), "actionChoice")).setSelectedIndex(0, true);
		press("okCommand");
		assertTrue(MidletHarness.waitFor(SnsCommunityTest::idle, 20000));
		assertNotEquals("", get("loginKey")); // signed in with the server's key
		expand("Rating");
		fire("4*");
		assertEquals("Thanks for rating.", get("message"));
		postComment("Nice game & more=fun"); // sent URL-encoded, so it arrives whole
		assertEquals("Nice game & more=fun", items().get(items().indexOf("Comments") + 1));
		for (int i = 1; i <= 4; i++)
			postComment("More " + i); // 11 comments, five a page, newest first
		fire("[>]");
		assertPage("2", "Sample comment 6");
		fire("[Last]");
		assertPage("3", "Sample comment 1");
		fire("[<]");
		assertPage("2", "Sample comment 2");
		fire("[<]");
		assertPage("1", "Nice game & more=fun");
		expand("Hot games");
		fire("Second game");
		assertEquals("Second game", ((Hashtable) get("dialog")).get("X"));
		MidletHarness.key(-7); // right soft key closes the dialog
		back();
	}

	@Test
	public void imageItemIsReadToItsSizeAndTheNextItemStillLoads() throws Exception {
		open();
		// writeUTF puts a two-byte length before each JSON block; the PNG follows the block naming
		// its byte size, and the plog block comes only after it, so it parses only if the image is
		// read to exactly that size.
		ByteArrayOutputStream png = new ByteArrayOutputStream(), reply = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		DataOutputStream out = new DataOutputStream(reply);
		out.writeUTF("[{\"q\":\"qgi\",\"d\":\"\",\"r\":\"0\"},{\"q\":\"plog\",\"d\":\"\",\"r\":\"0\"}]");
		out.writeUTF("[{\"size\":\"" + png.size() + "\",\"title\":\"Fourth game\",\"context\":\"New\",\"url\":\"\"}]");
		out.write(png.toByteArray());
		out.writeUTF("[{\"title\":\"Played a while\"}]");
		MidletHarness.call(canvas, "parseResponse", reply.toByteArray());
		assertNotNull(((Hashtable) get("dialog")).get("i"));
		Vector pages = (Vector) get("pages");
		// The plog page's fourth row shows the title from the block after the image.
		assertEquals("Played a while", label(((Vector) ((Hashtable) pages.elementAt((Integer) MidletHarness.call(canvas, "indexOfPage", "plog"))).get("S")).elementAt(3)));
		MidletHarness.key(-7); // right soft key closes the dialog
		back();
	}

	@Test
	public void emptyCommentGetsTheServersNegativeReply() throws Exception {
		open();
		// An empty comment is still sent, and the server's refusal becomes the message.
		postComment("");
		assertEquals("Write something first.", get("message"));
		back();
	}
}
