import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing service of the handset's operator SDK (not the real service, which
 * is not available here). It keeps only the members the game calls: it opens the confirm panel for
 * a fee point, shows the item's text from the .smt resource (the ResourceReader line format), and
 * closes. No charge is ever made: confirm() always ends in the failure state, so nothing is paid.
 */
public class GameConfig {

	public static byte currentState = 0;
	public static final byte idleState = 5;
	public static final byte doneState = 4;
	public static byte returnState = 3;
	public static int selectedOption = -1;

	private static String[] texts;
	private static int textColor;
	private static int width;
	private static int height;

	public static void init(String product, String configFile, String textFile, String phone, boolean focus, int priceCap, int level, int panelWidth, int panelHeight) {
		width = panelWidth;
		height = panelHeight;
		try {
			texts = ResourceReader.readLines("/" + textFile);
		} catch (Exception e) {
			System.out.println("GameConfig: no texts in " + textFile);
		}
	}

	public static void setTextColor(int color) {
		textColor = color;
	}

	public static String getText(int option) {
		if (texts == null || option < 0 || option >= texts.length)
			return "";
		return texts[option];
	}

	public static void open(int option, int mode) {
		selectedOption = option;
		currentState = 3;
	}

	/** Sending the charge SMS is not possible here, so the purchase fails and may be retried. */
	public static void confirm() {
		returnState = 3;
		currentState = 1;
	}

	public static void close() {
		currentState = 0;
	}

	public static void drawPanel(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, height / 3, width, height / 3);
		g.setColor(textColor);
		String text = currentState == 3 ? getText(selectedOption) : currentState == 1 ? "Purchase failed" : "Purchase done";
		GameShop.drawWrappedText(g, text, width - 20, 10, height / 3 + 10, 18, textColor, 0, false);
		g.drawString(currentState == 1 ? "Retry" : "OK", 4, height - 4, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("Back", width - 4, height - 4, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
