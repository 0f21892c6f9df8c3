package app.sns;

import http.HttpRequest;
import json.JsonBase;
import json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The key and pointer callbacks and paint run on the UI thread, while run executes on its own
 * thread; the two sides communicate only through fields such as pendingTask, nextAction,
 * selectedItem, dialog and message.
 */
public class SnsCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Stays empty unless loadSettings finds a key1 setting; pageUrl puts it in front of portalPath
	 * for every page, because buildPages gives each page an empty own URL.
	 */
	private String urlPrefix = "";
	private String portalPath = "portal/sns";
	/**
	 * Created once by start; later start calls reuse it, so the constructor arguments of those
	 * later calls have no effect.
	 */
	public static SnsCanvas instance = null;
	private MIDlet midlet;
	/**
	 * The constructor replaces a zero width or height with the canvas size; the soft key codes are
	 * compared with raw key codes in keyPressed.
	 */
	private int softKeyLeft, softKeyRight, viewWidth, viewHeight;	
	private boolean useProxy = false;
	private String gameCode, cpCode, ropCode = "10";
	/**
	 * Shared by the repaint loop in start and by run; the BANG action and openUrl set it to false,
	 * which ends both loops.
	 */
	public static boolean running = false;
	private static Display display;
	/**
	 * Screen that run shows again after its loop ends.
	 */
	private static Displayable returnScreen;
	private static String httpMethod = "POST";
	private Vector pages = new Vector();

	/**
	 * Action codes stored in an item's "U" key or in a dialog's action keys; handleAction and
	 * registerItem compare them with ==, so callers must pass these constants or the identical
	 * literals.
	 */
	public final static String AMP = "&", CARET = "^", BANG = "!", AT = "@";

	private final Font plainFont = Font.getFont(0, 0, Font.SIZE_SMALL), underlinedFont = Font.getFont(0, Font.STYLE_UNDERLINED, Font.SIZE_SMALL), boldFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Colour sentinel meaning "draw nothing": fillBox and drawBox return at once for it.
	 */
	private int NO_VALUE = -1;
	/**
	 * Ten colours from the "colors" setting; they stay all zero unless that setting has exactly
	 * ten comma-separated integers. Roles as used here: 0 background, 1 text, 2 dialog body and
	 * separators, 3 content rows, 4 collapsed headers, 5 and 7 selected rows and footer, 6 links,
	 * 8 arrow fill, 9 selected cell.
	 */
	private int[] colors;

	private Image logoImage = null, progressImage = null;
	/**
	 * cursorY is the running layout position, reset at each paint and advanced by drawPage;
	 * contentHeight keeps its final value so scrolling can be clamped.
	 */
	private int lineHeight = 0, contentHeight = 0, cursorY = 0, footerHeight = 0;
	/**
	 * Credentials come from the stored account; loginKey and uid arrive in the server's userinfo
	 * reply, and a non-empty loginKey replaces the user name and password in later requests.
	 */
	private String userName = "", password = "", loginKey = "", uid;
	private static String maskedPassword = "******";

	/**
	 * The focused row or cell; it is compared by identity, so rebuilt rows lose focus unless they
	 * reuse the same Hashtable.
	 */
	private Hashtable selectedItem = null;
	/**
	 * Parallel vectors rebuilt during paint: entry i of hitRegions holds the x, y, width and
	 * height of selectable item i.
	 */
	private Vector selectable, hitRegions;
	/**
	 * "y" once a press has been consumed (dialog button, toggle, drag), so pointerReleased must
	 * not also select an item underneath it.
	 */
	private String pointerHandled = "n";
	/**
	 * Index of the page holding selectedItem, found again during each paint; keyPressed resets it
	 * to -1 first.
	 */
	private int selectedIndex = -1;
	/**
	 * Navigation request handled by registerItem: -1 idle, 1 down, 2 up, 3 activate, 4 rebuild
	 * item lists, 5 collecting items, 6 right, 7 left.
	 */
	private byte nextAction = 0;
	/**
	 * registerItem leaves a pending navigation unapplied for keyDelay milliseconds after
	 * lastKeyTime, so it takes effect on a later repaint.
	 */
	private long lastKeyTime = 0, keyDelay = 100;
	/**
	 * Vertical offset of the page list; zero or negative, never above zero after a drag.
	 */
	private int scrollY = 0;
	/**
	 * Dialog that the AT action reopens; openDialog stores the same Hashtable here and in dialog.
	 */
	private static Hashtable footerMenu = null;
	/**
	 * Work for the run thread: 1 load or expand a page, 2 edit a field or write a comment, 3
	 * submit a rating, 4 request by the item's value, 5 comment paging, 6 open jumpUrl, 7 item
	 * details, 8 reply to a comment, 9 registration. While non-zero, key and pointer input is
	 * ignored and a progress toast is drawn.
	 */
	private byte pendingTask = 0;
	/**
	 * Items that are built once and reused whenever page rows are rebuilt, so identity comparisons
	 * with selectedItem keep working across rebuilds.
	 */
	private Hashtable userNameItem = null, passwordItem = null, logItem = null, passwordToggle = null, passwordLabelItem = null, starButton1 = null, starButton2 = null, starButton3 = null, starButton4 = null, starButton5 = null, nextPageButton = null, prevPageButton = null, firstPageButton = null, lastPageButton = null, commentButton = null;
	/**
	 * Text of a toast; any key or tap only dismisses it.
	 */
	private String message = null;
	/**
	 * Open dialog Hashtable from newDialogItem, or null; static so openDialog can set it before an
	 * instance exists.
	 */
	private static Hashtable dialog = null;
	/**
	 * "y" makes the dialog almost fill the screen, "n" uses three quarters of it; see
	 * updateLayout.
	 */
	private String fullView = null;
	private int dialogWidth = 0, dialogHeight = 0;
	/**
	 * showAndWait polls this flag on the run thread until commandAction clears it on the UI
	 * thread.
	 */
	private boolean waitingForCommand = false;
	private TextBox inputBox;
	private Command selectCommand, cancelCommand, sendCommand, lastCommand;
	private String cpId = "0";
	private String userAgent = "";
	private int labelWidth = 0;
	private String jumpUrl = "";
	/**
	 * While "y", the next request shows the intro dialog instead of being sent; showIntroDialog
	 * and openDialog switch it to "n".
	 */
	private static String showMessageFlag = "y";

	/**
	 * Pointer y where the current drag segment started; pointerDragged measures movement from it.
	 */
	private int pointerStartY;
	private int pointerDelta;

	/**
	 * Selects the left footer label: 0 uses language entry 8, 1 entry 17, 2 entry 18.
	 */
	public static byte hintMode = 0;
	public static boolean forceLogin = false;
	public static boolean keepRunning = true;
	public static boolean fullScreen = true;

	private static Hashtable cpInfo = null;
	/**
	 * Key/value pairs from the [Settings] section; read through getText, which turns a missing key
	 * into "".
	 */
	private Hashtable iniSettings = null;
	/**
	 * Lines of the [Language] section, addressed by position, so the resource must hold every
	 * index used here (up to 35).
	 */
	private Vector languageStrings = null;
	/**
	 * "column" lines from [Settings], one per page in display order; buildPages consumes them and
	 * then sets this to null.
	 */
	private Vector pageSpecs = null;

	/**
	 * The order of steps matters: loadSettings must run before colors or languageStrings are used,
	 * lineHeight must be known before items are positioned, and the shared items must exist before
	 * buildPages, because layoutLoginItems moves passwordToggle.
	 */
	public SnsCanvas(MIDlet midlet, String gameCode, String cpCode, String ropCode, int viewWidth, int viewHeight, int softKeyLeft, int softKeyRight) {
		this.setFullScreenMode(fullScreen);
		this.midlet = midlet;

		this.gameCode = gameCode;
		this.cpCode = cpCode;
		this.ropCode = ropCode;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		if (this.viewWidth == 0) this.viewWidth = this.getWidth();
		if (this.viewHeight == 0) this.viewHeight = this.getHeight();

		this.softKeyLeft = softKeyLeft;
		this.softKeyRight = softKeyRight;
		
		// Stored account fields used here: 0 user name, 1 password, 2 checked after registration
		// in run, 4 proxy flag where "true" in any case turns the proxy on.
		String[] account = PayForm.loadAccount(midlet, gameCode);
		this.userName = account[0];
		this.password = account[1];
		if (account[4] != null && account[4].toLowerCase().equals("true"))
			this.useProxy = true;
		httpMethod = PayForm.httpMethod;
		PayForm.readAppProperties(midlet);
		this.userAgent = PayForm.platform;
		this.cpId = PayForm.channelId;
		this.loadSettings();

		this.logoImage = loadImage("/sns_logo.png");
		this.progressImage = loadImage("/sns_pb.png");

		// lineHeight becomes the tallest of the three fonts plus 2, and footerHeight 2 more; with
		// 12-pixel fonts that gives 14 and 16.
		if (lineHeight < boldFont.getHeight()) lineHeight = boldFont.getHeight();
		if (lineHeight < underlinedFont.getHeight()) lineHeight = underlinedFont.getHeight();
		if (lineHeight < plainFont.getHeight()) lineHeight = plainFont.getHeight();
		lineHeight += 2;
		footerHeight = lineHeight + 2;
		
		newTextItem("y", this.languageStrings.elementAt(28).toString(), plainFont.getHeight() / 2, "x", "", "1", "", underlinedFont, colors[6], NO_VALUE,NO_VALUE);
		this.logItem = newTextItem("y", "[" + this.languageStrings.elementAt(0) + "]", 0, "q", "plog", "1", "",underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.passwordToggle = newTextItem("y", "（" + this.languageStrings.elementAt(1) + "）", 0, "o", "n", "1", "",underlinedFont, colors[6], NO_VALUE, NO_VALUE);

		// The five rating links sit left to right from "5" down to "1", spaced by w+5 where w is
		// the width of the "5" label; shift binds looser than +, so "<< 1" doubles w+5. With w =
		// 30 the x positions are 5, 40, 75, 110 and 145.
		this.starButton5 = newTextItem("y", "5" + this.languageStrings.elementAt(4), 5, "p", "5", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.starButton4 = newTextItem("y", "4" + this.languageStrings.elementAt(4), 5 + underlinedFont.stringWidth("5" + this.languageStrings.elementAt(4)) + 5, "p", "4", "1", "",underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.starButton3 = newTextItem("y", "3" + this.languageStrings.elementAt(4), 5 + (underlinedFont.stringWidth("5" + this.languageStrings.elementAt(4)) + 5 << 1), "p", "3", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.starButton2 = newTextItem("y", "2" + this.languageStrings.elementAt(4), 5 + (underlinedFont.stringWidth("5" + this.languageStrings.elementAt(4)) + 5) * 3, "p", "2", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.starButton1 = newTextItem("y", "1" + this.languageStrings.elementAt(4), 5 + (underlinedFont.stringWidth("5" + this.languageStrings.elementAt(4)) + 5 << 2), "p", "1", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);

		this.commentButton = newTextItem("y", "[" + this.languageStrings.elementAt(3) + "]", plainFont.getHeight() / 2, "n", "", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);

		// Paging links: last is right-aligned 3 pixels from the edge and next sits 2 pixels to its
		// left; handleResponseItem positions first and prev later, relative to next. Their "V"
		// values hold the comment offset to request.
		this.firstPageButton = newTextItem("y", "[" + this.languageStrings.elementAt(5) + "]", 0, "s", "0", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.lastPageButton = newTextItem("y", "[" + this.languageStrings.elementAt(6) + "]", this.viewWidth - 3 - underlinedFont.stringWidth("[" + this.languageStrings.elementAt(6) + "]"), "s", "0", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.nextPageButton = newTextItem("y", "[>]", Integer.parseInt(this.lastPageButton.get("T").toString()) - underlinedFont.stringWidth("[>]") - 2, "s", "5", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		this.prevPageButton = newTextItem("y", "[<]", 0, "s", "0", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);

		// labelWidth is the wider of the two labels including the colon, plus 5; each label is
		// drawn at labelWidth minus its own width, so the colons line up.
		this.labelWidth = plainFont.stringWidth(this.getText("idName") + ":");
		if (plainFont.stringWidth(this.getText("idName") + ":") < plainFont.stringWidth(this.languageStrings.elementAt(9).toString() + ":"))
			this.labelWidth = plainFont.stringWidth(this.languageStrings.elementAt(9).toString() + ":");
		this.labelWidth += 5;

		// selectCommand and sendCommand share a label but are separate objects; run tells them
		// apart by identity to decide between storing a field and sending a comment.
		this.selectCommand = new Command(this.languageStrings.elementAt(7).toString(), Command.OK, 0);
		this.sendCommand = new Command(this.languageStrings.elementAt(7).toString(), Command.OK, 0);
		this.cancelCommand = new Command(this.languageStrings.elementAt(8).toString(), Command.BACK, 1);

		fullView = "n";
		
		// Builds the layout only after the dialog size is known; cpInfo is static, so a value
		// already set through setCpInfo is kept.
		this.updateLayout();
		this.buildPages();
		if (cpInfo == null)
			setCpInfo(this.getText("cpname"), AMP, this.getText("cpurl"));
	}

	private void loadSettings() {
		// A missing or unreadable resource is swallowed by the catch below, leaving empty tables,
		// so every getText then returns "".
		iniSettings = new Hashtable();
		languageStrings = new Vector();
		pageSpecs = new Vector();

		try {
			String snsSettings = PayForm.readResource("/snsInfo.ini");
			String[] args = null;
			int currentGroup = 0;

			// Lines are split on CRLF, and section headers are matched anywhere in a line; content
			// lines before any header are skipped.
			args = PayForm.splitString(snsSettings, "\r\n");

			for (int i = 0; i < args.length; i++) {
				String line = args[i];
				if (line == null || line.equals(""))
					continue;
				if (line.indexOf("[Settings]") >= 0)
					currentGroup = 1;
				else if (line.indexOf("[Language]") >= 0)
					currentGroup = 2;
				else {
					// In [Settings] each line is split at "=", and repeated "column" keys are kept
					// in order; in [Language] the whole line is one entry, numbered by position.
					switch (currentGroup) {
					case 1:
						String[] lineArgs = PayForm.splitString(line, "=");
						if (lineArgs[0].equals("column"))
							pageSpecs.addElement(lineArgs[1]);
						else
							iniSettings.put(lineArgs[0], lineArgs[1]);
						break;
					case 2:
						languageStrings.addElement(line);
						break;
					}
				}
			}
		} catch (Exception ioe) {
		}
		// The URL prefix is decoded by PayForm.xorDecode from the key1 setting, using a key built
		// from a fixed prefix and the snsVer setting; without key1 it stays empty.
		if(!this.getText("key1").equals("")){
			this.urlPrefix = PayForm.xorDecode("acme"+this.iniSettings.get("snsVer"), this.getText("key1"));
		}
		// Setting showMsg to "n" suppresses the intro dialog before the first request.
		if(this.getText("showMsg").equals("n")){
			showMessageFlag="n";
		}
		
		// Colours are parsed only when exactly ten values are present; otherwise the array stays
		// all zero.
		colors = new int[10];
		if (!this.getText("colors").equals("")) {
			String[] args = PayForm.splitString(this.getText("colors"), ",");

			if (args.length == 10) {
				for (int i = 0; i < args.length; i++)
					colors[i] = Integer.parseInt(args[i]);
			}
		}
	}

	/**
	 * Copies the comment strings into a Vector, turns off the intro dialog and stores the new
	 * dialog as both the open dialog and the footer menu. Only style "3" dialogs are drawn and
	 * answer input.
	 */
	public static void openDialog(String title, String leftLabel, String leftAction, String rightLabel, String rightAction, String[] comments, Image image, String jumpUrl) {
		Vector lines = new Vector();
		if (comments != null)
			for (int i = 0; i < comments.length; i++)
				lines.addElement(comments[i]);
	    showMessageFlag="n";
		dialog = footerMenu = newDialogItem("3", title, leftLabel, leftAction, rightLabel, rightAction, lines, image, 0, 0, jumpUrl);
	}

	/**
	 * cpInfo keys: "e" is drawn at the right of the footer, "f" is handed to handleAction by the
	 * right soft key, and "j" is the address used by AMP when no dialog is open.
	 */
	public static void setCpInfo(String companyName, String companySlogan, String companyHomepage) {
		cpInfo = new Hashtable();
		cpInfo.put("e", companyName);
		cpInfo.put("f", companySlogan);
		cpInfo.put("j", companyHomepage);
	}

	/**
	 * Example: on a 240x320 view the normal dialog is 180x240 and the full view 236x316. Setting
	 * pointerHandled to "y" stops the press that toggled the size from also reaching the footer
	 * handling.
	 */
	private void updateLayout() {
		pointerHandled="y";
		if(fullView == "y"){
			dialogWidth = viewWidth - 4;
			dialogHeight = viewHeight - 4;			
		}else{
			dialogWidth = (viewWidth / 4) * 3;
			dialogHeight = (viewHeight / 4) * 3;			
		}
	}

	/**
	 * Worker loop: each pass performs the one task in pendingTask, then clears it and repaints;
	 * any exception also clears it, so a failing task cannot block input.
	 */
	public void run() {
		while (running) {
			try {
				switch (pendingTask) {
				// Loads a page if needed and expands it. With no page selected it only waits; a
				// login-only page with missing credentials stops here because needsLogin has
				// already set a message or moved focus.
				case 1:
					nextAction = -1;
					if (selectedIndex < 0) {
						sleep(33);
						break;
					}
					// Page keys used below: "A" loaded, "D" login needed, "E" preload, "G" code,
					// "B" expanded, "C" fixed, and "S" the row list, where row 1 is the header.
					Hashtable page = (Hashtable) pages.elementAt(selectedIndex);
					String loaded = page.get("A").toString();
					page.get("D").toString();
					page.get("E").toString();
					int result = 0;

					if (loaded == "n") {
						if (page.get("D") == "y" && needsLogin())
							break;

						StringBuffer params = appendCommonParams(new StringBuffer(), page.get("G").toString(), gameCode);
						result = requestWithRetry(pageUrl(selectedIndex), params.toString());
					}

					// On success every other expanded page that is not fixed is collapsed and its
					// header recoloured, then this page is marked expanded with header colours 6
					// and 0.
					if (loaded == "y" || result >= 0) {
						int a = 0;
						for (; a < pages.size(); a++) {
							Hashtable otherPage = (Hashtable) pages.elementAt(a);
							if (otherPage.get("B") == "y" && otherPage.get("C") == "n") {
								otherPage.put("B", "n");
								setRowColors(((Hashtable) ((Vector) otherPage.get("S")).elementAt(1)), colors[4], colors[1]);
							}
						}
						page.put("B", "y");
						setRowColors(((Hashtable) ((Vector) page.get("S")).elementAt(1)), colors[6], colors[0]);
						nextAction = 4;
					}
					break;
				case 2:
				case 8:
					// The input box is shown modally from this thread; showAndWait returns after
					// commandAction records which command closed it.
					if (inputBox != null)
						showAndWait(inputBox);
					String inputText = inputBox.getString();
					inputBox = null;

					// Cancel changes nothing. Select writes the text into the focused edit field
					// and copies both fields into userName and password. Send posts a reply (task
					// 8, t=r with the thread id) or a new comment (t=s).
					if (lastCommand != cancelCommand) {
						if (lastCommand == selectCommand) {
							if (selectedItem.get("P") == "L")
								selectedItem.put("S", inputText);
							userName = userNameItem.get("S").toString();
							password = passwordItem.get("S").toString();
						} else {
							if (lastCommand == sendCommand) {
								if (pendingTask == 8) {
									StringBuffer params = appendCommonParams(new StringBuffer(), "gc", gameCode);
									params.append("&cnt=" + urlEncode(inputText));
									params.append("&t=r");
									params.append("&oid=" + selectedItem.get("V"));
									requestWithRetry(pageUrl(selectedIndex), params.toString());
									// After a reply, focus moves to the comment button, which
									// survives the rebuild of the comment page.
									selectedItem = commentButton;
								} else if (selectedItem == commentButton) {
									StringBuffer params = appendCommonParams(new StringBuffer(), "gc", gameCode);
									params.append("&cnt=" + urlEncode(inputText));
									params.append("&t=s");
									requestWithRetry(pageUrl(selectedIndex), params.toString());
								}
							}
						}
						nextAction = 4;
					}
					break;
				case 3:
					// Posts the rating only when credentials exist; the rating link's value is its
					// star count, "1" to "5".
					if (this.needsLogin() == false) {
						StringBuffer params = appendCommonParams(new StringBuffer(), "doscore", gameCode);
						params.append("&score=" + selectedItem.get("V").toString());
						requestWithRetry(pageUrl(selectedIndex), params.toString());
						nextAction = 4;
					}
					break;
				case 4:
					// The item's value is sent as the page code, e.g. "plog" from logItem or "cre"
					// from the retry link.
					StringBuffer params = appendCommonParams(new StringBuffer(), selectedItem.get("V").toString(), gameCode);
					requestWithRetry(pageUrl(selectedIndex), params.toString());
					nextAction = 4;
					break;
				case 5:
					// Requests one page of comments; pn is the start offset held in the chosen
					// paging link's value.
					StringBuffer pagingParams = appendCommonParams(new StringBuffer(), ((Hashtable) pages.elementAt(selectedIndex)).get("G").toString(), gameCode);
					pagingParams.append("&t=v");
					pagingParams.append("&pn=" + selectedItem.get("V").toString());
					requestWithRetry(pageUrl(selectedIndex), pagingParams.toString());
					nextAction = 4;
					break;
				case 6:
					openUrl(midlet, jumpUrl);
					break;
				case 7:
					// Detail request: in the comment list it fetches the thread (t=d with the
					// comment id); in the game lists it asks for "qgi" and passes the game's code
					// in the gameCode parameter together with uid. On other pages the body stays
					// empty.
					String pageCode = ((Hashtable) pages.elementAt(selectedIndex)).get("G").toString();
					StringBuffer openParams = new StringBuffer();
					if (pageCode == "gc") {
						openParams = appendCommonParams(openParams, ((Hashtable) pages.elementAt(selectedIndex)).get("G").toString(), gameCode);
						openParams.append("&t=d");
						openParams.append("&oid=" + selectedItem.get("V"));
					} else if (pageCode == "willplay" || pageCode == "playedgame" || pageCode == "hotgame") {
						openParams = appendCommonParams(new StringBuffer(), "qgi", selectedItem.get("V").toString());
						openParams.append("&uid=" + uid);
					}
					requestWithRetry(pageUrl(selectedIndex), openParams.toString());
					break;
				case 9:
					// Registration runs only once the intro dialog has already been shown; when
					// the reloaded account has a non-empty field 2, the login fields are refilled
					// and the hot game list is requested.
					if (showIntroDialog() == false) {
						String[] account=null;
						PayForm.registerOrLogin(midlet, this, gameCode);
						 if((account=PayForm.loadAccount(midlet, gameCode))[2]!=null &&!account[2].equals("")){
							 userNameItem.put("S", account[0]);
							 passwordItem.put("S", account[1]);
							 userName = userNameItem.get("S").toString();
							 password = passwordItem.get("S").toString();
							 StringBuffer hotgameParams=appendCommonParams(new StringBuffer(), "hotgame", gameCode);
							 requestWithRetry(pageUrl(selectedIndex), hotgameParams.toString());
							 nextAction = 4;
							 break;
						 }
					}
					break;
				default:
					break;
				}
				// Clearing pendingTask after the task re-enables input, and the forced repaint
				// shows the rebuilt rows at once.
				pendingTask = 0;
				repaint();
				serviceRepaints();
				sleep(33);
			} catch (Exception e) {
				pendingTask = 0;
			}
		}
		// Hands the display back to the screen given to start once running turns false.
		display.setCurrent(returnScreen);
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the platform can handle the
	 * URL, so the MIDlet is destroyed and both loops stop; a false result leaves everything
	 * running.
	 */
	public static void openUrl(MIDlet midlet, String url) {
		int a = 0;
		try {
			if (midlet.platformRequest(url)) {
				midlet.notifyDestroyed();
				running = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the page's own "j" address when it is non-empty, otherwise urlPrefix followed by
	 * portalPath.
	 */
	private String pageUrl(int pageIndex) {
		String url = ((Hashtable) pages.elementAt(pageIndex)).get("j").toString();
		if (url == null || url.equals("")) {
			url = urlPrefix + this.portalPath;
		}
		return url;
	}
	
	/**
	 * Returns true when the user name or password is empty. Without a login page it only shows
	 * language entry 27; otherwise it focuses the user name field, scrolls to the top, forces a
	 * rebuild and shows entry 14.
	 */
	private boolean needsLogin() {
		boolean yes = false;

		if ("".equals(userName) || "".equals(password)) {
			if (indexOfPage("login") == -1) {
				message = languageStrings.elementAt(27).toString();
			} else {
				selectedItem = userNameItem;
				nextAction = 4;
				scrollY = 0;
				message = languageStrings.elementAt(14).toString();
			}
			yes = true;
		}

		return yes;
	}

	/**
	 * Builds the form body shared by all requests. keytext lists the reply sections wanted,
	 * separated by colons: "userinfo" when logging in with credentials but no key yet, then the
	 * requested page code, then every unloaded preload page whose login needs are met. Example: no
	 * key, user set, pageCode "gc" and an unloaded preload page "plog" give
	 * keytext=userinfo:gc:plog.
	 */
	private StringBuffer appendCommonParams(StringBuffer params, String pageCode, String gameCode) {
		String keys = "";
		params.append("locale=" + getText("locale"));
		params.append("&gameCode=" + gameCode);
		params.append("&cp=" + cpId);
		params.append("&ua=" + userAgent);
		params.append("&rop=" + ropCode);
		if (!"".equals(userName) && !"".equals(password)) {
			if (loginKey != null && !loginKey.equals(""))
				params.append("&key=" + loginKey);
			else {
				params.append("&u=" + urlEncode(userName));
				params.append("&p=" + urlEncode(password));
				keys = "userinfo";
			}
		}
		if (pageCode != null && !"".equals(pageCode)) {
			if ("".equals(keys)) {
				keys = pageCode;
			} else {
				keys += ":" + pageCode;
			}
		}

		// Pages not loaded yet are fetched in the same request
		int index = 0;
		for (; index < pages.size(); index++) {
			// The identity check keeps the requested page from being listed twice; a login-only
			// page is preloaded only when credentials exist.
			if (((Hashtable)pages.elementAt(index)).get("A") == "n"
					&& pageCode != ((Hashtable)pages.elementAt(index)).get("G")
					&& ((Hashtable)pages.elementAt(index)).get("E") == "y" && (!"".equals(userName) && !"".equals(password) || ((Hashtable)pages.elementAt(index)).get("D") != "y")) {
				String preloadCode = ((Hashtable)pages.elementAt(index)).get("G").toString();
				if ("".equals(keys)) {
					keys += preloadCode;
				} else {
					keys += ":" + preloadCode;
				}
			}
		}
		params.append("&keytext=" + keys);

		return params;
	}

	/**
	 * Percent-encodes the UTF-8 bytes, keeping ASCII letters, digits and - _ . * as they are; a
	 * space becomes %20. Adding 0x100 forces three hex digits so substring(1) keeps a leading
	 * zero: 0x0A gives "10a", then "0A", then "%0A".
	 */
	private static String urlEncode(String text) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] bytes = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '*')
					sb.append((char) c);
				else
					sb.append('%').append(Integer.toHexString(c + 0x100).substring(1).toUpperCase());
			}
		} catch (IOException e) {
		}
		return sb.toString();
	}

	/**
	 * Only commands from the current input box count; recording the command and clearing
	 * waitingForCommand releases showAndWait on the run thread.
	 */
	public void commandAction(Command cmd, Displayable disp) {
		if (disp == inputBox && inputBox != null && (cmd == cancelCommand || cmd == selectCommand || cmd == sendCommand)) {
			lastCommand = cmd;
			waitingForCommand = false;
		}
	}

	/**
	 * A tap first dismisses a toast. With a dialog open, a tap in its bottom bar fires the left or
	 * right action by screen half, and a tap in its title bar toggles full view. Example: 240x320
	 * with a 180x240 dialog gives bounds x 30 to 210 and y 40 to 280, and a bottom bar from y 264
	 * when footerHeight is 16.
	 */
	protected void pointerPressed(int x, int y) {
		pointerStartY = y;
		pointerDelta = 0;
		if (pendingTask != 0)
			return;
		pointerHandled = "n";

		if (message != null) {
			message = null;
			pointerStartY = -1;
			pointerHandled = "y";
			return;
		}

		if (dialog != null) {
			String dialogType = dialog.get("P").toString();
			if (dialogType == "3" && x >= ((viewWidth - dialogWidth) / 2) && x <= viewWidth - ((viewWidth - dialogWidth) / 2) && y >= ((viewHeight - dialogHeight) / 2) && y <= viewHeight - ((viewHeight - dialogHeight) / 2)) {
				if (y >= ((viewHeight - ((viewHeight - dialogHeight) / 2)) - footerHeight) && x <= viewWidth / 2)
					handleAction(dialog.get("h").toString());
				else if (y >= ((viewHeight - ((viewHeight - dialogHeight) / 2)) - footerHeight) && x > viewWidth / 2)
					handleAction(dialog.get("f").toString());
				if (y <= (((viewHeight - dialogHeight) / 2) + footerHeight)) {
					fullView = (fullView == "y" ? "n" : "y");
					updateLayout();
				}
			}
		}
		// Taps not consumed above reach the footer: the left third exits and the right third runs
		// the cpInfo action.
		if (pointerHandled == "y") {
			return;
		}

		if (y >= (viewHeight - footerHeight) && x <= viewWidth / 3) {
			handleAction(BANG);
		} else if (y >= (viewHeight - footerHeight) && x >= viewWidth - (viewWidth / 3)) {
			handleAction((String) cpInfo.get("f"));
		}
    }

	/**
	 * Selects the first hit region containing the release point and asks for activation
	 * (nextAction 3), which registerItem carries out during the next paint. Regions hold screen
	 * positions from the last rebuild, so they match only while scrollY is unchanged since then.
	 */
	protected void pointerReleased(int x, int y) {
		if (pointerHandled == "n" && dialog == null) {
			int index = -1, pointerY = y, pointerX = x;
			if (hitRegions != null)
				for (int i = 0; i < this.hitRegions.size(); i++) {
					Hashtable hitRegion = (Hashtable) this.hitRegions.elementAt(i);
					int itemX = Integer.parseInt(hitRegion.get("T").toString()), itemY = Integer.parseInt(hitRegion.get("c").toString());
					int itemWidth = Integer.parseInt(hitRegion.get("l").toString()), itemHeight = Integer.parseInt(hitRegion.get("k").toString());
					if (pointerX >= itemX && pointerX <= itemX + itemWidth && pointerY >= itemY && pointerY <= itemY + itemHeight) {
						index = i;
						break;
					}
				}
			if (index >= 0) {
				selectedItem = (Hashtable) selectable.elementAt(index);
				pointerHandled = "y";
				nextAction = 3;
			}
		}
	}

	/**
	 * Movement beyond 2 pixels counts as a drag and consumes the press. The page scrolls by twice
	 * the movement, clamped between 0 and viewHeight - footerHeight - contentHeight; e.g. a
	 * 10-pixel upward drag moves 20 pixels, and with 500 pixels of content on a 320-pixel view
	 * with a 16-pixel footer the lowest offset is -196.
	 */
	public void pointerDragged(int x, int y) {
		if (pendingTask != 0) return;
		pointerDelta = pointerStartY - y;
		if (dialog == null || dialog.get("P") == null) {
			if (pointerDelta < -2 || pointerDelta > 2) {
				pointerHandled = "y";
				this.scrollY -= pointerDelta << 1;
				this.pointerStartY = x;
				pointerStartY = y;
				if (this.scrollY > 0)
					this.scrollY = 0;
				if (this.contentHeight + this.scrollY < this.viewHeight - this.footerHeight)
					this.scrollY = this.viewHeight - this.footerHeight - this.contentHeight;
				nextAction = 4;
			}
		} else {
			// Inside a dialog the body offset "c" follows the finger one to one; upward movement
			// is allowed only while content still extends below the visible part, and the offset
			// never goes above 0.
			if (pointerDelta < -2 || pointerDelta > 2) {
				pointerHandled = "y";
				int size = Integer.parseInt(this.dialog.get("k").toString());
				int canvasY = Integer.parseInt(this.dialog.get("c").toString());
				if (pointerDelta > 0) {
					if (size + canvasY > this.dialogHeight - (this.footerHeight * 3))
						canvasY -= pointerDelta;
				} else
					canvasY -= pointerDelta;
				if (canvasY > 0)
					canvasY = 0;
				dialog.put("c", new Integer(canvasY));
			}
		}
	}

	/**
	 * Soft keys become GAME_A and GAME_B; KEY_POUND and KEY_NUM0 are passed on as key codes, whose
	 * values differ from every game action constant used below.
	 */
	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (keyCode == softKeyLeft)
			action = Canvas.GAME_A;
		else if (keyCode == softKeyRight)
			action = Canvas.GAME_B;
		else if (keyCode == Canvas.KEY_POUND)
			action = Canvas.KEY_POUND;
		else if (keyCode == Canvas.KEY_NUM0)
			action = Canvas.KEY_NUM0;
		if (pendingTask != 0)
			return;

		if (message != null) {
			message = null;
			return;
		}

		if (dialog != null) {
			String dialogType = dialog.get("P").toString();
			// In a dialog, UP and DOWN scroll the body by one line within its content, FIRE or the
			// left soft key runs the left action, the right soft key the right action, and #
			// toggles full view.
			if (dialogType == "3") {
				int size = Integer.parseInt(dialog.get("k").toString());
				int y = Integer.parseInt(dialog.get("c").toString());
				String rightAction = dialog.get("f").toString(), leftAction = dialog.get("h").toString();
				switch (action) {
				case Canvas.UP:
					if (y < 0)
						y += lineHeight;
					if (y > 0)
						y = 0;
					break;
				case Canvas.DOWN:
					if (size + y > this.dialogHeight - (footerHeight * 3))
						y -= lineHeight;
					break;
				case Canvas.FIRE:
				case Canvas.GAME_A:
					handleAction(leftAction);
					break;
				case Canvas.GAME_B:
					handleAction(rightAction);
					break;
				case Canvas.KEY_POUND:
					fullView = (fullView == "y" ? "n" : "y");
					updateLayout();
					break;
				}

				// The action may have closed the dialog, so the offset is stored only if it is
				// still open.
				if (dialog != null)
					dialog.put("c", new Integer(y));
				return;
			}
		}

		// Recomputed by registerItem during the next paint from the page that holds selectedItem.
		selectedIndex = -1;

		// Keys become navigation codes for registerItem: down 1, up 2, fire 3, right 6, left 7;
		// left and right only matter on page headers and act as up and down elsewhere.
		switch (action) {
		case Canvas.UP:
			nextAction = 2;
			break;
		case Canvas.LEFT:
			nextAction = 7;
			break;
		case Canvas.RIGHT:
			nextAction = 6;
			break;
		case Canvas.DOWN:
			nextAction = 1;
			break;
		case Canvas.FIRE:
			nextAction = 3;
			break;
		case Canvas.GAME_A:
			handleAction(BANG);
			break;
		case Canvas.GAME_B:
			handleAction((String) cpInfo.get("f"));
			break;
		}
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Runs a dialog or footer action. "u" opens the reply box (task 8), AMP opens the dialog's "j"
	 * address or the cpInfo homepage (task 6), "v" closes the dialog and activates the focused
	 * item again, CARET closes the dialog, BANG closes it and stops the portal, and AT reopens the
	 * footer menu.
	 */
	private void handleAction(String action) {
		pointerStartY = -1;
		pointerHandled = "y";
		if (action == "u") {
			inputBox = newInputBox("", languageStrings.elementAt(20).toString() + languageStrings.elementAt(15).toString(), 100, sendCommand, cancelCommand);
			pendingTask = 8;
			dialog = null;
		} else if (action == AMP) {
			if (dialog != null)
				jumpUrl = dialog.get("j").toString();
			else
				jumpUrl = cpInfo.get("j").toString();
			pendingTask = 6;
			dialog = null;
		} else if (action == "v") {
			nextAction = 3;
			dialog = null;
		} else if (action == CARET) {
			dialog = null;
		} else if (action == BANG) {
			dialog = null;
			running = false;
		} else if (action == AT) {
			dialog = footerMenu;
		}
	}

	/**
	 * Finds selectedItem by identity; -1 when nothing is selectable or the item is not in the
	 * current list.
	 */
	private int indexOfSelected() {
		if (selectable == null || selectable.size() == 0) return -1;
		for (int i = 0; i < selectable.size(); i++) {
			if (selectable.elementAt(i) == selectedItem)
				return i;
		}
		return -1;
	}

	/**
	 * Compares page codes with equals, unlike most checks here; -1 when no page has the code.
	 */
	private int indexOfPage(String pageCode) {
		for (int i = 0; i < pages.size(); i++) {
			if (((Hashtable)pages.elementAt(i)).get("G").equals(pageCode))
				return i;
		}
		return -1;
	}

	protected void paint(Graphics g) {
		try {
			cursorY = 0;
			// When a dialog is open in full view, the page list is not drawn behind it.
			if (dialog == null || fullView == "n") {
				g.setClip(0, 0, this.viewWidth, this.viewHeight);
				g.setColor(colors[0]);
				g.fillRect(0, 0, this.viewWidth, this.viewHeight);

				// A rebuild (nextAction 4) or the first paint starts new item lists and switches
				// to collecting mode, so registerItem records each selectable item while the pages
				// are drawn; afterwards navigation goes idle. A rebuild therefore takes exactly
				// one paint.
				if (this.selectable == null || this.nextAction == 4) {
					this.selectable = new Vector();
					this.hitRegions = new Vector();
					this.nextAction = 5;
				}
				if (this.pages != null)
					for (int i = 0; i < this.pages.size(); i++)
						this.drawPage(g, (Hashtable) this.pages.elementAt(i), i);

				if (this.nextAction == 5)
					this.nextAction = -1;
				contentHeight = cursorY;

				// While a task runs, a toast with language entry 16 and a spinner that flips every
				// 150 ms is drawn over the pages.
				if (pendingTask != 0) {
					String symbol = "/";
					if ((System.currentTimeMillis() % 300L) > 150L)
						symbol = "\\";
					drawToast(g, languageStrings.elementAt(16) + " " + symbol);
				}
			}

			if (dialog != null && dialog.get("P") == "3")
				drawDialog(g);
			if (message != null && !message.equals(""))
				drawToast(g, message);
			
			// The footer is drawn last so it covers any content under it: the back label at the
			// left and the company name at the right.
			g.setColor(colors[7]);
			g.fillRect(0, viewHeight - footerHeight, viewWidth, footerHeight);
			g.setFont(boldFont);
			g.setColor(colors[0]);
			String backLabel = languageStrings.elementAt(8).toString();
			switch (hintMode) {
			case 1:
				backLabel = languageStrings.elementAt(17).toString();
				break;
			case 2:
				backLabel = languageStrings.elementAt(18).toString();
				break;
			}			
			g.drawString(backLabel, 5, viewHeight - footerHeight + ((footerHeight - plainFont.getHeight()) / 2), 0);
			g.drawString(cpInfo.get("e").toString(), viewWidth - 5 - plainFont.stringWidth(cpInfo.get("e").toString()), viewHeight - footerHeight + ((footerHeight - plainFont.getHeight()) / 2), 0);
			
			// Scroll arrows for the page or the open dialog
			int scrollY = 0;
			// These locals shadow the fields: with no dialog they describe the page list, and with
			// a dialog its body area and scroll offset.
			int contentHeight = 0;
			int viewHeight = 0;
			int canvasTop = 0;
			int canvasBottom = 0;
			if (dialog == null) {
				scrollY = this.scrollY;
				contentHeight = this.contentHeight;
				viewHeight = this.viewHeight - this.lineHeight;
				canvasTop = 0;
				canvasBottom = this.viewHeight - this.lineHeight - 7;
			} else if (dialog.get("P") != "1") {
				scrollY = Integer.parseInt(dialog.get("c").toString());
				contentHeight = Integer.parseInt(dialog.get("k").toString());
				viewHeight = this.dialogHeight - (this.footerHeight << 1);
				canvasTop = ((this.viewHeight - this.dialogHeight) / 2) + this.footerHeight;
				canvasBottom = (((this.viewHeight - this.dialogHeight) / 2) + this.dialogHeight) - this.footerHeight - 7;
			}
			// Both arrows move 6 pixels toward the centre for 200 ms of every 400 ms, which makes
			// them pulse.
			if (((System.currentTimeMillis() % 400L) > 200L)) {
				canvasTop += 6;
				canvasBottom -= 6;
			}
			// The up arrow appears when content is scrolled above the top, the down arrow when
			// content continues below the visible area.
			if (scrollY < 0) {
				g.setColor(colors[8]);
				g.fillTriangle(this.viewWidth / 2, canvasTop, (this.viewWidth / 2) - 7, canvasTop + 7, (this.viewWidth / 2) + 7, canvasTop + 7);
				g.setColor(colors[6]);
				g.drawLine(this.viewWidth / 2, canvasTop, (this.viewWidth / 2) - 7, canvasTop + 7);
				g.drawLine(this.viewWidth / 2, canvasTop, (this.viewWidth / 2) + 7, canvasTop + 7);
				g.drawLine((this.viewWidth / 2) + 7, canvasTop + 7, (this.viewWidth / 2) - 7, canvasTop + 7);
			}
			if (scrollY + contentHeight > viewHeight) {
				g.setColor(colors[8]);
				g.fillTriangle((this.viewWidth / 2) - 7, canvasBottom, (this.viewWidth / 2) + 7, canvasBottom, this.viewWidth / 2, canvasBottom + 7);
				g.setColor(colors[6]);
				g.drawLine((this.viewWidth / 2) - 7, canvasBottom, (this.viewWidth / 2) + 7, canvasBottom);
				g.drawLine((this.viewWidth / 2) + 7, canvasBottom, this.viewWidth / 2, canvasBottom + 7);
				g.drawLine((this.viewWidth / 2) - 7, canvasBottom, this.viewWidth / 2, canvasBottom + 7);
			}
		} catch (Exception e) {
		}
	}

	private void drawDialog(Graphics g) {
		// The dialog frame is a title bar, a body and a bottom bar split in two halves, with the
		// left label from key "g" and the right label from key "e". The title is centred when it
		// fits, otherwise left-aligned and clipped to the bar.
		g.setClip(((this.viewWidth - this.dialogWidth) / 2) - 2, ((this.viewHeight - this.dialogHeight) / 2) - 2, this.dialogWidth + 4, this.dialogHeight + 4);
		g.setColor(colors[7]);
		g.fillRect(((this.viewWidth - this.dialogWidth) / 2) - 2, ((this.viewHeight - this.dialogHeight) / 2) - 2, this.dialogWidth + 4, this.dialogHeight + 4);
		g.setColor(colors[0]);
		g.drawRect((this.viewWidth - this.dialogWidth) / 2, (this.viewHeight - this.dialogHeight) / 2, this.dialogWidth - 1, this.footerHeight);
		g.drawRect((this.viewWidth - this.dialogWidth) / 2, ((this.viewHeight - this.dialogHeight) / 2 + this.dialogHeight - this.footerHeight) - 1, this.dialogWidth - 1, this.footerHeight);
		g.drawRect((this.viewWidth - this.dialogWidth) / 2, ((this.viewHeight - this.dialogHeight) / 2 + this.dialogHeight - this.footerHeight) - 1, this.dialogWidth / 2, this.footerHeight);
		g.setColor(colors[2]);
		g.fillRect((this.viewWidth - this.dialogWidth) / 2, ((this.viewHeight - this.dialogHeight) / 2 + this.footerHeight) + 2, this.dialogWidth, this.dialogHeight - (this.footerHeight << 1) - 4);
		g.setFont(boldFont);
		g.drawString(dialog.get("g").toString(), ((this.viewWidth - this.dialogWidth) / 2) + ((this.dialogWidth / 2) - boldFont.stringWidth(dialog.get("g").toString())) / 2, ((this.viewHeight - this.dialogHeight) / 2) + this.dialogHeight - this.footerHeight - 1 + ((this.footerHeight - boldFont.getHeight()) / 2), 0);
		g.drawString(dialog.get("e").toString(), ((this.viewWidth - this.dialogWidth) / 2) + ((this.dialogWidth / 2) - boldFont.stringWidth(dialog.get("e").toString())) / 2 + this.dialogWidth / 2, ((this.viewHeight - this.dialogHeight) / 2) + this.dialogHeight - this.footerHeight - 1 + ((this.footerHeight - boldFont.getHeight()) / 2), 0);
		int textX = 0;
		if (boldFont.stringWidth(dialog.get("X").toString()) < this.dialogWidth - 4)
			textX = ((this.viewWidth - this.dialogWidth) / 2) + ((this.dialogWidth - boldFont.stringWidth(dialog.get("X").toString())) / 2);
		else
			textX = ((this.viewWidth - this.dialogWidth) / 2) + 3;
		g.setClip(((this.viewWidth - this.dialogWidth) / 2) + 2, (this.viewHeight - this.dialogHeight) / 2, this.dialogWidth - 4, this.footerHeight);
		g.drawString(dialog.get("X").toString(), textX, ((this.viewHeight - this.dialogHeight) / 2) + ((this.footerHeight - boldFont.getHeight()) / 2), 0);
		g.setClip(((this.viewWidth - this.dialogWidth) / 2), ((this.viewHeight - this.dialogHeight) / 2) + this.footerHeight + 2, this.dialogWidth, this.dialogHeight - (this.footerHeight << 1) - 4);
		// Body content starts at the scroll offset "c": the optional image first, then each
		// comment wrapped to the body width and followed by a one-pixel divider.
		int dialogY = ((this.viewHeight - this.dialogHeight) / 2) + this.footerHeight + 2, canvasY = Integer.parseInt(dialog.get("c").toString()), offsetY = 0;
		g.setFont(plainFont);
		if (dialog.get("i") != null) {
			g.drawImage((Image) dialog.get("i"), ((this.viewWidth - this.dialogWidth) / 2) + 2, canvasY + dialogY, 0);
			offsetY = ((Image) dialog.get("i")).getHeight() + 2;
		}
		Vector comments = (Vector) dialog.get("S");
		Object[] lines;
		for (int i = 0; i < comments.size(); i++) {
			lines = wrapText(comments.elementAt(i).toString(), plainFont, this.dialogWidth - 5);
			g.setColor(colors[1]);
			for (int a = 0; a < lines.length; a++) {
				// Lines outside the dialog's vertical range are not drawn but still count toward
				// the height.
				if ((canvasY + dialogY + offsetY > (this.viewHeight - this.dialogHeight) / 2) && ((canvasY + dialogY + offsetY) < ((this.viewHeight - this.dialogHeight) / 2) + this.dialogHeight))
					g.drawString((String) lines[a], ((this.viewWidth - this.dialogWidth) / 2) + 2, canvasY + dialogY + ((this.lineHeight - plainFont.getHeight()) / 2) + offsetY, 0);
				offsetY += this.lineHeight;
			}
			if ((canvasY + dialogY + offsetY > (this.viewHeight - this.dialogHeight) / 2) && ((canvasY + dialogY + offsetY) < ((this.viewHeight - this.dialogHeight) / 2) + this.dialogHeight)) {
				g.setColor(colors[4]);
				g.fillRect(((this.viewWidth - this.dialogWidth) / 2) + 2, canvasY + dialogY + offsetY, this.dialogWidth - 1, 1);
			}
			offsetY += 3;
		}
		// The measured content height goes into "k", which keyPressed and pointerDragged use to
		// limit scrolling.
		dialog.put("k", new Integer(offsetY));
	}

	private void drawToast(Graphics g, String message) {
		int i = 0, a = 0;
		// The toast wraps at three quarters of the width and is sized to its widest line plus 12
		// pixels, centred in the area above the footer.
		String[] lines = wrapText(message, plainFont, (viewWidth / 4) * 3);
		int width = 0, height = lineHeight * lines.length + 4;

		for (; a < lines.length; a++) {
			if (width < plainFont.stringWidth(lines[a]))
				width = plainFont.stringWidth(lines[a]);
		}

		width += 12;
		fillBox(g, colors[1], (viewWidth - width) / 2, (viewHeight - height - footerHeight) / 2, width, height);
		g.setColor(colors[0]);
		g.setFont(plainFont);

		for (; i < lines.length; i++) {
			g.drawString(lines[i], (viewWidth - width) / 2 + 3, (viewHeight - height - footerHeight) / 2 + 2 + ((lineHeight - plainFont.getHeight()) / 2) + (lineHeight * i), 0);
		}
	}

	// Cell type in key "P": J text, K image, L edit field, N bar
	private void drawPage(Graphics g, Hashtable page, int pageIndex) {
		// A collapsed page draws only its first two rows (separator and header) and an expanded
		// one draws all rows. Rows fully outside the view are skipped but still advance cursorY;
		// they register no items, so navigation only reaches visible items.
		Vector lines = null;
		if (page == null || (lines = (Vector) page.get("S")) == null) return;

		int numFields = 2;
		if (page.get("B") == "y")
			numFields = lines.size();

		for (int i = 0; i < numFields; i++) {
			Hashtable row = (Hashtable) lines.elementAt(i);
			int rowHeight = Integer.parseInt(row.get("k").toString());
			if (cursorY + scrollY >= viewHeight || cursorY + scrollY + rowHeight <= 0) {
				cursorY += rowHeight;
				continue;
			}

			int rowBgColor = Integer.parseInt(row.get("a").toString());
			// The focused row gets colour 5, or colour 7 when its page is expanded.
			if (selectedItem == row) {
				rowBgColor = colors[5];
				if (page.get("B") == "y")
					rowBgColor = colors[7];
			}
			fillBox(g, rowBgColor, 0, scrollY + cursorY, Integer.parseInt(row.get("l").toString()), Integer.parseInt(row.get("k").toString()));
			drawBox(g, Integer.parseInt(row.get("b").toString()), 0, scrollY + cursorY, Integer.parseInt(row.get("l").toString()), Integer.parseInt(row.get("k").toString()));
			// Rows register themselves only when their "R" is "y", which buildPages sets for the
			// headers of pages that are not fixed.
			registerItem((row.get("R") == "y" ? row : null), pageIndex, scrollY + cursorY, Integer.parseInt(row.get("k").toString()), 0, this.viewWidth);
			Vector cols = null;
			if ((cols = (Vector) row.get("S")) == null) {
				cursorY += rowHeight;
				continue;
			}

			// Each cell is drawn by the helper for its "P" type; unknown types are skipped.
			for (int a = 0; a < cols.size(); a++) {
				Hashtable cell = (Hashtable) cols.elementAt(a);
				String type = cell.get("P").toString();
				if (type == "K")
					drawCellImage(g, cell, row, pageIndex, rowHeight);
				if (type == "N")
					drawCellBar(g, cell, row, pageIndex, rowHeight);
				if (type == "J")
					drawCellLabel(g, cell, row, pageIndex, rowHeight);
				if (type == "L")
					drawCellEdit(g, cell, row, pageIndex, rowHeight);
			}
			cursorY += rowHeight;
		}
	}

	private void drawCellImage(Graphics g, Hashtable cell, Hashtable row, int pageIndex, int rowHeight) {
		// The border is one pixel outside the image, and the hit region starts at the row top
		// rather than the aligned image top.
		Image image = (Image) cell.get("S");
		int colX = Integer.parseInt(cell.get("T").toString());
		int borColor = Integer.parseInt(cell.get("b").toString());
		int colY = alignOffset(cell.get("W").toString(), image.getHeight(), rowHeight);
		g.drawImage(image, colX, scrollY + colY + cursorY, 0);
		drawBox(g, borColor, colX - 1, scrollY + colY + cursorY - 1, image.getWidth() + 2, image.getHeight() + 2);
		registerItem((cell.get("R") == "y" ? cell : null), pageIndex, scrollY + cursorY, image.getHeight(), colX, image.getWidth());
	}

	private void drawCellBar(Graphics g, Hashtable cell, Hashtable row, int pageIndex, int rowHeight) {
		int width = Integer.parseInt(cell.get("l").toString());
		int height = Integer.parseInt(cell.get("k").toString());
		int bgColor = Integer.parseInt(cell.get("a").toString());
		int borColor = Integer.parseInt(cell.get("b").toString());
		int colX = Integer.parseInt(cell.get("T").toString());
		int colY = alignOffset(cell.get("W").toString(), height, rowHeight);
		fillBox(g, bgColor, colX, scrollY + colY + cursorY, width, height);
		drawBox(g, borColor, colX, scrollY + colY + cursorY, width, height);
		registerItem(null, pageIndex, scrollY + cursorY, height, colX, width);
	}

	private void drawCellLabel(Graphics g, Hashtable cell, Hashtable row, int pageIndex, int rowHeight) {
		Font font = (Font) cell.get("Y");
		int colX = Integer.parseInt(cell.get("T").toString());
		int colY = alignOffset(cell.get("W").toString(), font.getHeight(), rowHeight);
		int color = Integer.parseInt(cell.get("Z").toString());
		int bgColor = Integer.parseInt(cell.get("a").toString());
		int borColor = Integer.parseInt(cell.get("b").toString());
		String text = cell.get("S").toString();

		// The focused cell gets background colour 9.
		if (selectedItem == cell)
			bgColor = colors[9];
		fillBox(g, bgColor, colX - 1, scrollY + colY - 1 + cursorY, font.stringWidth(text) + 2, font.getHeight() + 2);
		g.setColor(color);
		g.setFont(font);

		// Text wider than the screen alternates between its start and its end
		int offsetX = 0;
		if (selectedItem == row) {
			int time = (int) (System.currentTimeMillis() % 1800L);
			if (colX + font.stringWidth(text) > this.viewWidth && time > 900)
				offsetX = (this.viewWidth - font.stringWidth(text)) - 10;
		}

		g.drawString(text, offsetX + colX, scrollY + colY + cursorY, 0);
		drawBox(g, borColor, colX - 1, scrollY + colY - 1 + cursorY, font.stringWidth(text) + 2, font.getHeight() + 2);
		// The hit region is one line high and as wide as the text.
		registerItem((cell.get("R") == "y" ? cell : null), pageIndex, scrollY + cursorY, lineHeight, colX, font.stringWidth(text));
	}

	private void drawCellEdit(Graphics g, Hashtable cell, Hashtable row, int pageIndex, int rowHeight) {
		Font font = (Font) cell.get("Y");
		int colX = Integer.parseInt(cell.get("T").toString());
		int colY = alignOffset(cell.get("W").toString(), font.getHeight(), rowHeight);
		int color = Integer.parseInt(cell.get("Z").toString());
		int bgColor = Integer.parseInt(cell.get("a").toString());
		int borColor = Integer.parseInt(cell.get("b").toString());
		int width = Integer.parseInt(cell.get("l").toString());
		int height = Integer.parseInt(cell.get("k").toString());
		String text = cell.get("S").toString();

		if (selectedItem == cell)
			bgColor = colors[9];
		fillBox(g, bgColor, colX, scrollY + colY + cursorY, width, height);
		g.setFont(font);
		g.setColor(color);
		// The clip keeps long text inside the field and is restored to the full view afterwards;
		// the text is indented 5 pixels and centred vertically in the box.
		g.setClip(colX, scrollY + colY + cursorY, width, height);
		g.drawString(text, colX + 5, scrollY + colY + cursorY + ((height - font.getHeight()) / 2), 0);
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
		drawBox(g, borColor, colX, scrollY + colY + cursorY, width, height);
		registerItem((cell.get("R") == "y" ? cell : null), pageIndex, scrollY + cursorY, height, colX, width);
	}

	// Registers selectable items while laying out and applies the pending navigation action
	private void registerItem(Hashtable item, int pageIndex, int top, int height, int left, int width) {
		// Called for every drawn row and cell, with item null when that element is not selectable.
		// In collecting mode it records the item and its region. With no selectable items at all,
		// down and up just scroll by one line. Otherwise it applies the pending navigation, and
		// only the call for the focused item can activate it.
		if (selectable == null) return;
		if (nextAction == 5 && item != null) {
			selectable.addElement(item);
			Vector hitRegions = this.hitRegions;
			Hashtable hitRegion = new Hashtable();
			hitRegion.put("T", new Integer(left));
			hitRegion.put("c", new Integer(top));
			hitRegion.put("l", new Integer(width));
			hitRegion.put("k", new Integer(height));
			hitRegions.addElement(hitRegion);
		} else if (selectable.size() == 0) {
			if (item == null) {
				if (nextAction == 1) {
					if (contentHeight + scrollY > viewHeight - footerHeight)
						scrollY -= lineHeight;
					nextAction = 4;
				}
				if (nextAction == 2) {
					if (scrollY < 0)
						scrollY += lineHeight;
					nextAction = 4;
				}
			}
		} else {
			// With nothing focused, focus goes to the first selectable item; the call for the
			// focused item also records which page holds it.
			if (selectedItem == null && selectable != null && selectable.size() > 0)
				selectedItem = (Hashtable) selectable.elementAt(0);
			if (selectedItem == item)
				selectedIndex = pageIndex;

			// Navigation waits until keyDelay has passed since the last key press; the request
			// stays pending for a later paint.
			if ((System.currentTimeMillis() - lastKeyTime) < keyDelay)
				return;

			// Down moves focus to the next item, and on the last item scrolls one line when more
			// content lies below. Setting nextAction to 4 makes the later calls in the same paint
			// do nothing.
			if (nextAction == 1) {
				int index = indexOfSelected();
				if (index < selectable.size() - 1) {
					selectedItem = (Hashtable) selectable.elementAt(index + 1);
					nextAction = 4;
				}
				if (index == selectable.size() - 1) {
					if (contentHeight + scrollY > viewHeight - footerHeight)
						scrollY -= lineHeight;
					nextAction = 4;
				}
			} else if (nextAction == 2) {
				// Up moves focus to the previous item, and on the first item scrolls one line back
				// toward the top.
				int index = indexOfSelected();
				if (index == 0) {
					if (scrollY < 0)
						scrollY += lineHeight;
					nextAction = 4;
				}
				if (index > 0) {
					selectedItem = (Hashtable) selectable.elementAt(index - 1);
					nextAction = 4;
				}
			} else if (selectedItem != item) {
				return;
			} else if (nextAction == 3 || nextAction == 6 || nextAction == 7) {
				Hashtable page = null;

				// Activation dispatches on the item's "U" code. On anything but a page header,
				// right and left only turn into down and up. On a header, fire or left collapses
				// an expanded page, and fire or right expands a collapsed one through task 1.
				String action = selectedItem.get("U").toString();
				if (action != "m") {
					if (nextAction == 6) {
						nextAction = 1;
						return;
					} else if (nextAction == 7) {
						nextAction = 2;
						return;
					}
				}
				if (action == "m") {
					page = (Hashtable) pages.elementAt(pageIndex);
					if (page.get("B") == "y" && (nextAction == 3 || nextAction == 7)) {
						page.put("B", "n");
						setRowColors((Hashtable) ((Vector) page.get("S")).elementAt(1), colors[4], colors[1]);
						nextAction = 4;
					} else if (page.get("B") == "n" && (nextAction == 3 || nextAction == 6)) {
						pendingTask = 1;
						nextAction = -1;
					}
					return;

				} else if (action == "n") {
					// Edit fields open a box with their text, title and capacity and use
					// selectCommand; the comment button opens an empty 100-character box with
					// sendCommand.
					if (selectedItem.get("P") == "L")
						inputBox = newInputBox(selectedItem.get("S").toString(), selectedItem.get("X").toString(), Integer.parseInt(selectedItem.get("d").toString()), selectCommand, cancelCommand);
					else if (selectedItem == commentButton)
						inputBox = newInputBox("", selectedItem.get("X").toString(), 100, sendCommand, cancelCommand);
					nextAction = -1;
					pendingTask = 2;
					return;
				} else if (action == "o") {
					// Swaps the password row between the plain and the masked password and flips
					// the toggle's label and its "V" state.
					if (selectedItem.get("V") == "n") {
						passwordLabelItem.put("S", this.languageStrings.elementAt(9).toString() + "：" + password);
						passwordToggle.put("S", "（" + this.languageStrings.elementAt(2) + "）");
						passwordToggle.put("V", "y");
					} else {
						passwordLabelItem.put("S", this.languageStrings.elementAt(9).toString() + "：" + maskedPassword);
						passwordToggle.put("S", "（" + this.languageStrings.elementAt(1) + "）");
						passwordToggle.put("V", "n");
					}
					nextAction = -1;
					return;
				} else if (action == "p") {
					pendingTask = 3;
					nextAction = -1;
					return;
				} else if (action == "q") {
					pendingTask = 4;
					nextAction = -1;
					return;
				} else if (action == "r") {
					// The item's tooltip becomes a toast; the plog page fills it with entry
					// descriptions.
					message = selectedItem.get("X").toString();
					nextAction = -1;
					return;
				} else if (action == "s") {
					pendingTask = 5;
					nextAction = -1;
					return;
				} else if (action == AMP) {
					jumpUrl = selectedItem.get("V").toString();
					pendingTask = 6;
					nextAction = -1;
					return;
				} else if (action == "t") {
					pendingTask = 7;
					nextAction = -1;
					return;
				} else if (action == "w") {
					pendingTask = 9;
					nextAction = -1;
					return;
				}
			} else {
				return;
			}
		}
	}

	/**
	 * fillBox and drawBox skip NO_VALUE so items can omit a background or a border.
	 */
	private void fillBox(Graphics g, int color, int x, int y, int width, int height) {
		if (color == NO_VALUE)
			return;
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	private void drawBox(Graphics g, int color, int x, int y, int width, int height) {
		if (color == NO_VALUE)
			return;
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	/**
	 * "0" aligns to the top and "2" to the bottom; any other value, including "1" and "W",
	 * centres, so a 12-pixel cell in a 20-pixel row is offset by 4.
	 */
	private static int alignOffset(String alignment, int cellHeight, int rowHeight) {
		int offset = 0;
		if (alignment == "0")
			offset = 0;
		else if (alignment == "2")
			offset = rowHeight - cellHeight;
		else
			offset = (rowHeight - cellHeight) / 2;
		return offset;
	}

	/**
	 * Dialog keys: "P" style, "X" title, "g"/"h" left label and action, "e"/"f" right label and
	 * action, "S" comment lines, "i" image, "k" content height, "c" scroll offset, "j" URL used by
	 * AMP. The height and y arguments are not stored; "k" and "c" start at 0.
	 */
	private static Hashtable newDialogItem(String style, String title, String leftLabel, String leftAction, String rightLabel, String rightAction, Vector comments, Image image, int height, int y, String jumpUrl) {
		Hashtable item = new Hashtable();
		item.put("P", style);
		item.put("X", title);
		item.put("e", rightLabel);
		item.put("f", rightAction);
		item.put("g", leftLabel);
		item.put("h", leftAction);
		item.put("S", comments);
		if (image != null) item.put("i", image);
		item.put("k", new Integer(0));
		item.put("c", new Integer(0));
		item.put("j", jumpUrl);
		return item;
	}

	/**
	 * Cell keys: "P" type J, "R" selectable, "S" text, "T" x, "U" action, "V" value, "W" vertical
	 * alignment, "X" tooltip or input title, "Y" font, "Z" text colour, "a" background, "b"
	 * border.
	 */
	private static Hashtable newTextItem(String selectable, String text, int x, String action, String value, String alignment, String tooltip, Font font, int color, int bgColor, int borderColor)
{

		Hashtable subItem = new Hashtable();
		subItem.put("P", "J");
		subItem.put("R", selectable);
		subItem.put("S", text);
		subItem.put("T", new Integer(x));
		subItem.put("U", action);
		subItem.put("V", value);
		subItem.put("W", alignment);
		subItem.put("X", tooltip);
		subItem.put("Y", font);
		subItem.put("Z", new Integer(color));
		subItem.put("a", new Integer(bgColor));
		subItem.put("b", new Integer(borderColor));
		return subItem;
	}

	private static Hashtable newImageItem(String selectable, Image image, int x, String action, String value, String alignment, String tooltip, int borderColor) {
		Hashtable subItem = new Hashtable();
		subItem.put("P", "K");
		subItem.put("R", selectable);
		subItem.put("S", image);
		subItem.put("T", new Integer(x));
		subItem.put("U", action);
		subItem.put("V", value);
		subItem.put("W", alignment);
		subItem.put("X", tooltip);
		subItem.put("b", new Integer(borderColor));
		return subItem;
	}

	private Hashtable newEditItem(String selectable, String text, int x, String action, String value, String alignment, String tooltip, Font font, int color, int bgColor, int borderColor, int width, int height, int capacity) {

		// An edit field is a text item retyped as "L" with a box size; "d" holds the input box
		// capacity that registerItem reads, always 12.
		Hashtable item = newTextItem(selectable, text, x, action, value, alignment, tooltip, font, color, bgColor, borderColor);
		item.put("P", "L");
		item.put("l", new Integer(width));
		item.put("k", new Integer(height));
		item.put("d", new Integer(12));
		return item;
	}

	/**
	 * A bar cell is a filled box of the given width; its x ("T") is 0 and its height ("k") is 1.
	 */
	private static Hashtable newBarItem(String vAlignType, int left, int width, int height, int bgColor, int borderColor) {

		Hashtable progressBarItem = new Hashtable();
		progressBarItem.put("P", "N");
		progressBarItem.put("W", vAlignType);
		progressBarItem.put("T", new Integer(0));
		progressBarItem.put("l", new Integer(width));
		progressBarItem.put("k", new Integer(1));
		progressBarItem.put("a", new Integer(bgColor));
		progressBarItem.put("b", new Integer(borderColor));
		return progressBarItem;
	}

	/**
	 * Row keys: "S" cells, "l" width, "k" height, "a" background, "b" border, "R" selectable, "U"
	 * action, "V" value.
	 */
	private static Hashtable newRow(Vector cols, int width, int height, int bgColor, int borderColor, String selectable, String action, String value) {
		Hashtable row = new Hashtable();
		row.put("S", cols);
		row.put("l", new Integer(width));
		row.put("k", new Integer(height));
		row.put("a", new Integer(bgColor));
		row.put("b", new Integer(borderColor));
		row.put("R", selectable);
		row.put("U", action);
		row.put("V", value);
		return row;
	}

	/**
	 * Page keys: "F" title, "G" code, "A" loaded, "B" expanded, "C" fixed, "D" login required, "E"
	 * preload, "j" own URL.
	 */
	private static Hashtable newPageEntry(String title, String pageCode, String loaded, String expanded, String fixed, String loginRequired, String preload, String url) {
		Hashtable page = new Hashtable();
		page.put("F", title);
		page.put("G", pageCode);
		page.put("A", loaded);
		page.put("B", expanded);
		page.put("C", fixed);
		page.put("D", loginRequired);
		page.put("E", preload);
		page.put("j", url);
		return page;
	}

	private void layoutLoginItems(Hashtable page) {
		Vector rows = new Vector();
		// Replaces the login page's whole row list. With a login key, or forceLogin and a user
		// name, it shows read-only name and masked password rows with a show/hide toggle;
		// otherwise it shows two edit fields, plus a registration link when no user name is known
		// and PayForm.registerMode is 0.
		if ((loginKey != null && !loginKey.equals("")) || (forceLogin && userName != null && !userName.equals(""))) {
			Vector cols = new Vector();
			cols.addElement(newTextItem("n", getText("idName") + "：" + userName, labelWidth - plainFont.stringWidth(getText("idName") + ":"), "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
			rows.addElement(newRow(cols, this.viewWidth, lineHeight + 3, colors[2], NO_VALUE, "n", "", ""));

			cols = new Vector();
			passwordLabelItem = newTextItem("n", languageStrings.elementAt(9).toString() + "：" + maskedPassword, labelWidth - plainFont.stringWidth(languageStrings.elementAt(9).toString() + ":"), "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE);
			cols.addElement(passwordLabelItem);
	
			// The toggle sits after the label column, placed by the width of the plain password.
			passwordToggle.put("T", new Integer(labelWidth + plainFont.stringWidth(password) + 12));
			cols.addElement(passwordToggle);
			rows.addElement(newRow(cols, this.viewWidth, lineHeight + 3, colors[2], NO_VALUE, "n", "", ""));
		} else {
	        Vector cols = new Vector();
			// Edit boxes are as wide as twelve sample characters, narrowed to fit beside the
			// labels on small screens.
			int editWidth = plainFont.stringWidth("ABCDEABCDEAB");
			if (editWidth + labelWidth > viewWidth) editWidth = viewWidth - labelWidth - 3;

			userNameItem = newEditItem("y", userName, labelWidth + 6, "n", "", "1", "userName", plainFont, colors[1], colors[0], colors[1], editWidth, lineHeight, 12);
			cols.addElement(newTextItem("n", getText("idName") + "：", labelWidth - plainFont.stringWidth(getText("idName") + ":"), "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
			cols.addElement(userNameItem);
			rows.addElement(newRow(cols, this.viewWidth, lineHeight + 3, colors[2], NO_VALUE, "n", "", ""));

			cols = new Vector();
			cols.addElement(newTextItem("n", languageStrings.elementAt(9).toString() + "：", labelWidth - plainFont.stringWidth(languageStrings.elementAt(9).toString() + ":"), "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
			passwordItem = newEditItem("y", password, labelWidth + 6, "n", "", "W", "password", plainFont, colors[1], colors[0], colors[1], editWidth, lineHeight, 12);
			cols.addElement(passwordItem);
			rows.addElement(newRow(cols, this.viewWidth, lineHeight + 3, colors[2], NO_VALUE, "n", "", ""));

			if ((userName == null || userName.equals(""))&&PayForm.registerMode==0) {
				cols = new Vector();
				cols.addElement(newTextItem("y", languageStrings.elementAt(10).toString() + getText("idName"), 5, "w", "", "1", "", plainFont, colors[6], NO_VALUE, NO_VALUE));
				rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[2], NO_VALUE, "n", "", ""));
			}
		}
		addSeparator(rows);
		page.put("S", rows);
	}

	/**
	 * Sets the row background and the colour of its first cell; used on page headers to show the
	 * expanded or collapsed state.
	 */
	private static void setRowColors(Hashtable row, int bgColor, int color) {
		row.put("a", new Integer(bgColor));

		Vector cols = (Vector) row.get("S");
		Hashtable col;
		col = (Hashtable) cols.elementAt(0);
		col.put("Z", new Integer(color));
	}

	private void setCreativeContent(Hashtable page, String title, String text, String url, Image image) {
		// Keeps the first three rows (separator, header, separator) and rebuilds the rest: the
		// image or, without one, a link that requests "cre" again, the title link, the wrapped
		// text and a closing link to the URL.
		Vector rows = (Vector) page.get("S");
		setRowColors((Hashtable) rows.elementAt(1), colors[6], colors[0]);
		while (rows.size() > 3)
			rows.removeElementAt(3);
		Vector cols = new Vector();

		if (image != null) {
            cols.addElement(newImageItem("n", image, 5, "", "", "1", "", NO_VALUE));
			rows.addElement(newRow(cols, this.viewWidth, image.getHeight(), colors[3], NO_VALUE, "n", "", ""));
		} else {
            cols.addElement(newTextItem("y", languageStrings.elementAt(12).toString(), 5, "q", "cre", "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE));
			rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[3], NO_VALUE, "n", "", ""));
		}

		cols = new Vector();
		Hashtable col = newTextItem("y", title, 5, AMP, url, "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE);
		// When the promotional page holds the focus, focus moves to the new title link and the
		// view scrolls down by the image height, rounded down to whole lines, plus one line.
		if (selectedIndex == indexOfPage("cre")) {
			selectedItem = col;
			if (image != null)
				scrollY -= (image.getHeight() / lineHeight) * lineHeight;
			scrollY -= lineHeight;
		}
		cols.addElement(col);
		rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[3], NO_VALUE, "n", "", ""));

		String[] lines = wrapText(text, plainFont, this.viewWidth - 8);
		for (int a = 0; a < lines.length; a++) {
			cols = new Vector();
			cols.addElement(newTextItem("n", lines[a], 5, "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
			rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[3], NO_VALUE, "n", "", ""));
		}

		cols = new Vector();
            cols.addElement(newTextItem("y", languageStrings.elementAt(13).toString(), 5, AMP, url, "1", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE));
		rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[3], NO_VALUE, "n", "", ""));
		page.put("S", rows);
	}

	/**
	 * Appends a one-line row holding a full-width one-pixel bar in colour 2.
	 */
	private void addSeparator(Vector rows) {
		Vector cols = new Vector();
		cols.addElement(newBarItem("1", 0, this.viewWidth, 1, colors[2], NO_VALUE));
		rows.addElement(newRow(cols, this.viewWidth, 1, NO_VALUE, NO_VALUE, "n", "", ""));
	}

	private void buildPages() {
		// Page order is the logo page "top", the configured pages in file order, and a version
		// page "b" at the end.
		Hashtable page = newPageEntry("", "top", "y", "y", "y", "n", "n", "");
		pages.addElement(page);
		for (int i = 0; i < pageSpecs.size(); i++) {
			// A column line holds title, code, loaded, expanded, fixed, login required and
			// preload, comma-separated; e.g. "Scores,loadscore,n,n,n,n,y" gives a collapsed,
			// unloaded rating page fetched with the first request. "${G}" in the title becomes
			// cpCode.
			String[] keys = PayForm.splitString(pageSpecs.elementAt(i).toString(), ",");
			String title = PayForm.replaceToken(keys[0], "${G}", cpCode);
			String pageCode = "";
			String loaded = "n";
			String expanded = "n";
			String fixed = "n";
			String loginRequired = "n";
			String preload = "n";
			String url = "";

			if (keys[2].equals("y")) loaded = "y";
			if (keys[3].equals("y")) expanded = "y";
			if (keys[4].equals("y")) fixed = "y";
			if (keys[5].equals("y")) loginRequired = "y";
			if (keys[6].equals("y")) preload = "y";

			// Maps each known code onto a string literal so later == checks against the same
			// literals match; an unknown code leaves the page code empty.
			if (keys[1].equals("login"))
				pageCode = "login";
			else if (keys[1].equals("loadscore"))
				pageCode = "loadscore";
			else if (keys[1].equals("gc"))
				pageCode = "gc";
			else if (keys[1].equals("gameuser"))
				pageCode = "gameuser";
			else if (keys[1].equals("willplay"))
				pageCode = "willplay";
			else if (keys[1].equals("playedgame"))
				pageCode = "playedgame";
			else if (keys[1].equals("hotgame"))
				pageCode = "hotgame";
			else if (keys[1].equals("plog"))
				pageCode = "plog";
			else if (keys[1].equals("cre"))
				pageCode = "cre";
			else if (keys[1].equals("login"))
				pageCode = "login";

			page = newPageEntry(title, pageCode, loaded, expanded, fixed, loginRequired, preload, url);
			pages.addElement(page);
		}

		for (int i = 0; i < pages.size(); i++) {
			page = (Hashtable) pages.elementAt(i);
			// Pages with an empty title, such as "top", get no separator and header rows here.
			if (page.get("F").equals("")) continue;
			Vector rows = new Vector();
			addSeparator(rows);

			Vector cols = new Vector();
			cols.addElement(newTextItem("n", page.get("F").toString(), 5, "", "", "1", "", boldFont, colors[1], NO_VALUE, NO_VALUE));
			// The header row is selectable unless the page is fixed, and its action "m" makes it
			// expand or collapse.
			rows.addElement(newRow(cols, this.viewWidth, lineHeight + 4, colors[4], NO_VALUE, (page.get("C") == "y" ? "n" : "y"), "m", ""));
			addSeparator(rows);
			page.put("S", rows);
		}

		int index = -1;
		// The login page's rows are then replaced by the login layout.
		if ((index = indexOfPage("login")) != -1)
			layoutLoginItems((Hashtable) pages.elementAt(index));

		// The top page shows a one-pixel spacer and a row holding both images, as tall as the
		// taller one; both image resources must load, because their sizes are read here.
		page = (Hashtable) pages.elementAt(indexOfPage("top"));
		Vector topRows = new Vector(), cols = new Vector();
		cols.addElement(newBarItem("1", 0, this.viewWidth, 1, NO_VALUE, NO_VALUE));
		topRows.addElement(newRow(cols, this.viewWidth, 1, NO_VALUE, NO_VALUE, "n", "", ""));

		cols = new Vector();
		cols.addElement(newImageItem("n", logoImage, 15, "", "", "1", "", NO_VALUE));
		cols.addElement(newImageItem("n", progressImage, this.viewWidth - 5 - progressImage.getWidth(), "", "", "1", "", NO_VALUE));
		topRows.addElement(newRow(cols, this.viewWidth, (logoImage.getHeight() > progressImage.getHeight() ? logoImage.getHeight() : progressImage.getHeight()), NO_VALUE, NO_VALUE, "n", "", ""));
		page.put("S", topRows);

		Hashtable version = newPageEntry("", "b", "y", "y", "y", "n", "n", "");
		Vector rows = new Vector();
		addSeparator(rows);

		cols = new Vector();
		cols.addElement(newTextItem("n", "v1.3.0", 5, "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
		rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[2], NO_VALUE, "n", "", ""));

		version.put("S", rows);
		pages.addElement(version);

		// The promotional page starts with the text from the creName, creBody and creUrl settings
		// until the server sends its own.
		if (indexOfPage("cre") != -1)
			setCreativeContent((Hashtable) pages.elementAt(indexOfPage("cre")), getText("creName"), getText("creBody"), getText("creUrl"), null);
		// pageSpecs is consumed, so buildPages can run only once per instance.
		pageSpecs = null;
	}

	/**
	 * Returns null when the resource cannot be read.
	 */
	private static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * Blocks the calling thread, repainting every 33 ms until running or keepRunning turns false.
	 * When the isjumpcp setting is "y", it only opens the cpurl address and the canvas is never
	 * shown.
	 */
	public static void start(MIDlet midlet, Displayable returnScreen, String gameCode, String cpCode, String ropCode, int width, int height, int softKeyLeft, int softKeyRight) {
		display = Display.getDisplay(midlet);
		SnsCanvas.returnScreen = returnScreen;
		if (instance == null)
			instance = new SnsCanvas(midlet, gameCode, cpCode, ropCode, width, height, softKeyLeft, softKeyRight);
		if(instance.getText("isjumpcp").toLowerCase().equals("y")){
			openUrl(midlet, instance.getText("cpurl"));
		}else{
			running = true;
	
			new Thread(instance).start();
			display.setCurrent(instance);
			while (running && keepRunning) {
				try {
					instance.repaint();
					instance.serviceRepaints();
				} catch (Exception e) {
				}
				sleep(33);
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String[] wrapText(String text, Font font, int width) {
		// Wraps by character, not by word: a newline is inserted before any character that would
		// pass the width, and offset tracks the shift caused by earlier insertions. With 8-pixel
		// characters and width 20, "abcde" becomes "ab", "cd", "e". Null input gives a one-line
		// marker text.
		if (text == null || font == null)
			return new String[] { "BUG split: " + text };
		StringBuffer sb = new StringBuffer(text);
		char[] chars = text.toCharArray();
		int i, xpos = 0, lines = 0, offset = 0;
		for (i = 0; i < chars.length; i++) {
			if (chars[i] == '\n') {
				lines++;
				xpos = 0;
			} else {
				xpos += font.charWidth(chars[i]);
				if (xpos > width) {
					sb.insert(i + offset, '\n');
					lines++;
					offset++;
					xpos = font.charWidth(chars[i]);
				}
			}
		}
		lines++;
		// The trailing newline makes the split below yield exactly the counted number of lines.
		sb.append('\n');
		return splitString(sb.toString(), '\n', lines);
	}

	/**
	 * With max of zero or less, the count is one more than the number of separators. Otherwise
	 * exactly max elements are returned, and once separators run out each remaining element gets
	 * the rest of the text; e.g. "a\nb\n" with max 3 gives "a", "b", "".
	 */
	public static String[] splitString(String str, char separator, int max) {
		if (max <= 0) {
			max = 1;
			int a = -1;
			while ((a = str.indexOf(separator, a + 1)) >= 0)
				max++;
			if (max < 0)
				return new String[] { str };
		}
		String[] elements = new String[max];
		for (int i = 0; i < max; i++) {
			int next = str.indexOf(separator);
			if (next == -1) {
				elements[i] = str;
			} else {
				elements[i] = str.substring(0, next);
				str = str.substring(next + 1);
			}
		}
		return elements;
	}

	/**
	 * Shows the intro dialog once, then turns the flag off; the text comes from language entry 25
	 * split at backslashes. Its left action "v" re-activates the focused item, so the request the
	 * user started runs after confirmation. Returns true when the dialog was opened.
	 */
	private boolean showIntroDialog() {
		int i = 0;
		boolean yes = false;
		Vector lines = null;
		if (showMessageFlag == "y") {
			showMessageFlag = "n";
			yes = true;
			lines = new Vector();
			String[] args = PayForm.splitString(languageStrings.elementAt(25).toString(), "\\");
			for (i = 0; i < args.length; i++)
				lines.addElement(args[i]);
            dialog = newDialogItem("3", languageStrings.elementAt(24).toString(), languageStrings.elementAt(23).toString(), "v", languageStrings.elementAt(8).toString(), CARET, lines, null, 0, 0, "");
		}
		return yes;
	}

	/**
	 * Returns -1 without a request when the intro dialog opens. A -902 result is retried once as
	 * it is; a -106 result flips the proxy setting and retries once, and the flipped setting stays
	 * for later requests.
	 */
	private int requestWithRetry(String url, String params) {
		if (showIntroDialog() == true)
			return -1;

		int result = sendRequest(url, params);
		if (result == -902)
			result = sendRequest(url, params);
		if (result == -106) {
			useProxy = !useProxy;
			result = sendRequest(url, params);
		}

		return result;
	}

	// Negative results: -902 unexpected content type, -901 security error, -106 connection error, -4 no response, -5 bad status or no data
	private int sendRequest(String url, String params) {
		// Sends the parameters form-encoded with PayForm's HTTP method. HttpRequest.execute
		// returns a table with "contType", "respCode" and "data"; a content type that does not
		// contain "audio/midi" gives -902, and only a 2xx reply with data is parsed.
		Hashtable requestHeaders = new Hashtable();
		requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
		HttpRequest request = new HttpRequest(url, httpMethod, params, requestHeaders, false);
		Hashtable connection = null;
		try {
			connection = HttpRequest.execute(request, useProxy, "");
			String contentType = connection.get("contType").toString();
			if (contentType != null && contentType.indexOf("audio/midi") < 0){
				return -902;
			}
		} catch (SecurityException se) {
			return -901;
		} catch (Exception e) {
			return -106;
		}

		if (connection == null) return -4;
		int code = Integer.parseInt(connection.get("respCode").toString());

		if (code < 200 || code > 299 || connection.get("data") == null) return -5;
		byte[] data = (byte[]) connection.get("data");

		return parseResponse(data);
	}

	private int parseResponse(byte[] buffer) {
		// The body is a series of DataInputStream UTF strings: first a JSON array with one entry
		// per section (code "q", status "r", text "d"), then one payload string per entry in the
		// same order; "cre" and "qgi" payloads are followed by raw image bytes. A failed section
		// only affects the result when it belongs to the selected page; a failed "doscore" still
		// shows its text.
		int result = 0, i = 0;
		if (buffer == null) return -1;
		try {
			String itemCode, text, payload;
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
			String header = dis.readUTF();
			JsonBase baseJson = new JsonBase(header);
			for (i = 0; i < baseJson.length(); i++) {
				JsonObject item = (JsonObject) baseJson.getItem(i);
				itemCode = item.getString("q");
				text = item.getString("d");
				int index = indexOfPage(itemCode);
				int code = Integer.parseInt(item.getString("r"));
				payload = dis.readUTF();

				if (code < 0) {
					if (index == -1) {
						if (itemCode.equals("doscore")) message = text;
					} else {
						if (index == selectedIndex) {
							message = text;
							result = -1;
						}
					}
					continue;
				}
				// An empty payload for the selected page shows language entry 19 and counts as a
				// failure; other pages are skipped.
				if (payload == null || payload.equals("null")) {
					if (index == selectedIndex) {
						message = languageStrings.elementAt(19).toString();
						result = -1;
					}
					continue;
				}
				result = handleResponseItem(payload,result,index,itemCode,dis);

			}
		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	/**
	 * Rebuilds a page from one section's JSON payload, keeping its first three rows each time. An
	 * exception counts as a failure only for the selected page.
	 */
	private int handleResponseItem(String payload, int result,int index, String itemCode, DataInputStream dis) {
		try {
			JsonBase baseJson = new JsonBase(payload);
			// A login reply stores the session key and uid, saves the credentials and proxy choice
			// through PayForm, and switches the login page to its logged-in layout.
			if (itemCode.equals("userinfo")) {
				JsonObject obj = (JsonObject) baseJson.getItem(0);
				loginKey = obj.getString("key");
				uid = obj.getString("uid");
 				PayForm.setUserInfo(userName,password,useProxy);
				if (indexOfPage("login") >= 0) {
					layoutLoginItems((Hashtable) pages.elementAt(indexOfPage("login")));
				}
			}
			if ((itemCode.equals("loadscore") || itemCode.equals("doscore"))) {
				JsonObject obj = (JsonObject) baseJson.getItem(0);
				Hashtable page = (Hashtable) pages.elementAt(indexOfPage("loadscore"));
				String score = obj.getString("score");
				String raterCount = obj.getString("count");
				int stars = 0, fractionWidth = 0;
				Image img;
				Graphics g;
				// Example: score "3.75" gives 3 whole stars and decimals "75", so fractionWidth =
				// 75 * 15 / 100 = 11 and the image is 3*13 + 11 + 3*2 = 56 pixels wide. The loop
				// draws four stars 15 pixels apart, and the fourth, starting at x 45, is cut at 11
				// pixels; "4" gives 60 pixels, and the fifth star then lies entirely outside.
				if (score.indexOf(".") > 0) {
					stars = Integer.parseInt(score.substring(0, score.indexOf(".")));
					String decimals = score.substring(score.indexOf(".") + 1, score.length()) + "0";
					if (decimals.length() > 2)
						decimals = decimals.substring(0, 2);
					fractionWidth = Integer.parseInt(decimals) * 15 / 100;
				} else
					stars = Integer.parseInt(score);

				// The last star is cut off by the image width to show the fraction
				img = Image.createImage(stars * 13 + fractionWidth + (stars << 1), 14);
				g = img.getGraphics();
				g.setColor(colors[3]);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				for (int b = 0; b < stars + 1; b++) {
					g.setColor(0xffff66);
					g.fillTriangle(7 + b * 13 + (b << 1), 0, 0 + b * 13 + (b << 1), 13, 13 + b * 13 + (b << 1), 13);
					g.setColor(0x999900);
					g.drawLine(7 + b * 13 + (b << 1), 0, 0 + b * 13 + (b << 1), 13);
					g.drawLine(7 + b * 13 + (b << 1), 0, 13 + b * 13 + (b << 1), 13);
					g.drawLine(0 + b * 13 + (b << 1), 13, 13 + b * 13 + (b << 1), 13);
				}
				Vector rows = (Vector) page.get("S");
				while (rows.size() > 3)
					rows.removeElementAt(3);
				Vector cols = new Vector();
				cols.addElement(newTextItem("n", languageStrings.elementAt(11).toString() + "：", 5, "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
				cols.addElement(newImageItem("n", img, 5 + plainFont.stringWidth(languageStrings.elementAt(11).toString() + "："), "", "", "1", "", NO_VALUE));
				
				String raterText = "（"+raterCount + languageStrings.elementAt(34) + languageStrings.elementAt(11).toString()+"）";
				// When the score label, the stars and the rater count do not fit in one line, the
				// count moves to its own row under a separator.
				if(5 + plainFont.stringWidth(languageStrings.elementAt(11).toString() + "：") + img.getWidth()+plainFont.stringWidth(raterText)>viewWidth){
					rows.addElement(newRow(cols, this.viewWidth,  this.lineHeight, colors[3], NO_VALUE, "n", "", ""));
					addSeparator(rows);
					cols = new Vector();
					cols.addElement(newTextItem("n", raterText, 5 , "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
				}else{
					cols.addElement(newTextItem("n", raterText, 8 + plainFont.stringWidth(languageStrings.elementAt(11).toString() + "：") + img.getWidth(), "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
				}
				rows.addElement(newRow(cols, this.viewWidth,  this.lineHeight, colors[3], NO_VALUE, "n", "", ""));
				addSeparator(rows);

				// The five shared rating links form the last row; choosing one runs task 3.
				cols = new Vector();
				cols.addElement(starButton5);
				cols.addElement(starButton4);
				cols.addElement(starButton3);
				cols.addElement(starButton2);
				cols.addElement(starButton1);
				rows.addElement(newRow(cols, this.viewWidth, lineHeight, colors[3], NO_VALUE, "n", "", ""));
				page.put("S", rows);
				if (itemCode.equals("doscore")) {
					message = languageStrings.elementAt(26).toString();
				}
				((Hashtable) pages.elementAt(indexOfPage("loadscore"))).put("A", "y");
			}
			// Lists player names as plain, non-selectable rows.
			if (itemCode.equals("gameuser")) {
				Vector rows = (Vector) ((Hashtable) pages.elementAt(index)).get("S");
				while (rows.size() > 3)
					rows.removeElementAt(3);
				Vector cols = null;
				for (int b = 0; b < baseJson.length(); b++) {
					JsonObject item = (JsonObject) baseJson.getItem(b);
					cols = new Vector();
					cols.addElement(newTextItem("n", item.getString("name"), plainFont.getHeight() / 2, "", "", "W", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
					rows.addElement(newRow(cols, this.viewWidth, this.lineHeight, colors[3], NO_VALUE, "n", "", ""));
					addSeparator(rows);
				}
				((Hashtable) pages.elementAt(index)).put("A", "y");
			}
			// Each game becomes a link whose value is its code; choosing it runs task 7, which
			// asks for "qgi" details.
			if (itemCode.equals("willplay") || itemCode.equals("playedgame") || itemCode.equals("hotgame")) {
				Vector rows = (Vector) ((Hashtable) pages.elementAt(index)).get("S");
				while (rows.size() > 3)
					rows.removeElementAt(3);
				Vector cols = null;
				for (int b = 0; b < baseJson.length(); b++) {
					JsonObject item = (JsonObject) baseJson.getItem(b);
					cols = new Vector();
					cols.addElement(newTextItem("y",  item.getString("title"), plainFont.getHeight() / 2, "t", item.getString("code"), "W", "", underlinedFont, colors[6], NO_VALUE,NO_VALUE));
					rows.addElement(newRow(cols, this.viewWidth, this.lineHeight, colors[3], NO_VALUE, "n", "", ""));
					addSeparator(rows);
				}
				((Hashtable) pages.elementAt(index)).put("A", "y");
			}
			// Entries without a description are plain text, and the first one gets logItem
			// appended, a link that requests "plog" again; entries with a description become links
			// that show it as a toast.
			if (itemCode.equals("plog")) {
				Vector rows = (Vector) ((Hashtable) pages.elementAt(index)).get("S");
				while (rows.size() > 3)
					rows.removeElementAt(3);
				Vector cols = null;
				for (int b = 0; b < baseJson.length(); b++) {
					JsonObject item = (JsonObject) baseJson.getItem(b);
					cols = new Vector();
					if (item.get("desc") == null || item.get("desc").equals(""))
					{
						cols.addElement(newTextItem("n", item.get("title").toString(), plainFont.getHeight() / 2, "", "", "1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
						if (b == 0) {
							logItem.put("T", new Integer(plainFont.stringWidth(item.get("title").toString()) + (plainFont.getHeight() / 2) + 3));
							cols.addElement(logItem);
						}
                    }else
						cols.addElement(newTextItem("y", item.get("title").toString(), plainFont.getHeight() / 2, "r", "", "1", item.get("desc").toString(), underlinedFont, colors[6], NO_VALUE, NO_VALUE));
					
					rows.addElement(newRow(cols, this.viewWidth, this.lineHeight, colors[3], NO_VALUE, "n", "", ""));
					addSeparator(rows);
				}
				((Hashtable) pages.elementAt(index)).put("A", "y");
			}

			if (itemCode.equals("gc")) {
				// During task 7 the reply is a thread: the first entry is the original post and
				// later ones get a floor-number prefix, with language entry 35 standing in for a
				// missing name. It opens as a dialog whose left button writes a reply.
				if (pendingTask == 7) {
					Vector commentLines=new Vector();
					for (int j = 0; j < baseJson.length(); j++) {
						JsonObject item = (JsonObject) baseJson.getItem(j);
						String prefix="";
						String uname = languageStrings.elementAt(35).toString();
						if(item.getString("uname")!=null && !item.getString("uname").equals(""))
							uname = item.getString("uname");
						if(j!=0)
							prefix="[#"+item.getString("floorNum")+"]";
						commentLines.addElement(prefix+uname + "："+ item.getString("content"));
					}
					dialog = newDialogItem("3", languageStrings.elementAt(21).toString()+ languageStrings.elementAt(15).toString(),  languageStrings.elementAt(20).toString(), "u", languageStrings.elementAt(8).toString(), CARET, commentLines, null, 0, 0, "");
				} else {
					// Paging example: 23 comments give 23 / 5 = 4 pages plus 1 for the remainder,
					// so 5 pages and a last offset of 20. Pressing next with its value 5 yields
					// pageStart 5, nextStart 10 and page number 2, and prev gets 0. nextStart
					// never passes the last offset.
					int totalComments=0,currentPage=0,pageCount=0;
					Vector rows = (Vector) ((Hashtable) pages.elementAt(index)).get("S");
					while (rows.size() > 3)
						rows.removeElementAt(3);
					Vector cols = null;
					for (int b = 0; b < baseJson.length(); b++) {
						JsonObject item = (JsonObject) baseJson.getItem(b);
						if (b == 0)
							totalComments = Integer.parseInt(item.get("total").toString());
						cols = new Vector();
						cols.addElement(newTextItem("y", item.getString("content"), plainFont.getHeight() / 2, "t", item.getString("id"), "W", "", underlinedFont, colors[6], NO_VALUE, NO_VALUE));
						rows.addElement(newRow(cols, this.viewWidth, this.lineHeight, colors[3], NO_VALUE, "n", "", ""));
						addSeparator(rows);
					}

					cols = new Vector();
					cols.addElement(commentButton);
					pageCount = totalComments / 5;
					if (totalComments % 5 > 0) pageCount++;
					lastPageButton.put("V", new Integer((pageCount - 1) * 5));

					int pageStart=Integer.parseInt(prevPageButton.get("V").toString());
					int nextStart=Integer.parseInt(nextPageButton.get("V").toString());
					if (selectedItem == firstPageButton) {
						pageStart = 0;
						nextStart = 5;
					} else if (selectedItem == lastPageButton) {
						pageStart = (pageCount - 1) * 5;
						nextStart = pageStart + 5;
					} else if (selectedItem == nextPageButton) {
						pageStart = nextStart;
						nextStart += 5;
					} else if (selectedItem == prevPageButton) {
						nextStart = pageStart + 5;
					}else{
						pageStart = 0;
						nextStart = 5;
					}

					if (nextStart > (pageCount - 1) * 5) {
						nextStart = (pageCount - 1) * 5;
					}
					if (pageStart < 0) {
						pageStart = 0;
						nextStart = 5;
					}
					currentPage = pageStart / 5 + 1;
					String title = "" + currentPage;
					// The page number is right-aligned 3 pixels before the next link, prev sits 6
					// pixels before the number and first 3 pixels before prev.
					int x=Integer.parseInt(nextPageButton.get("T").toString());
					lastPageButton.put("V", new Integer((pageCount - 1) * 5));
					nextPageButton.put("V", new Integer(nextStart));
					prevPageButton.put("T", new Integer(x - 6 - plainFont.stringWidth(title) - underlinedFont.stringWidth(prevPageButton.get("S").toString()) ) );
					prevPageButton.put("V", new Integer(Math.max(pageStart - 5, 0)));
					firstPageButton.put("T",new Integer(Integer.parseInt(prevPageButton.get("T").toString()) - 3 - underlinedFont.stringWidth(firstPageButton.get("S").toString()) ) );
						cols.addElement(firstPageButton);
						cols.addElement(prevPageButton);
						cols.addElement(newTextItem("n", title, x - 3 - plainFont.stringWidth(title), "", "","1", "", plainFont, colors[1], NO_VALUE, NO_VALUE));
						cols.addElement(nextPageButton);
						cols.addElement(lastPageButton);
					rows.addElement(newRow(cols, this.viewWidth, this.lineHeight, colors[2], NO_VALUE, "n", "", ""));
					addSeparator(rows);
					((Hashtable) pages.elementAt(index)).put("A", "y");
				}
			}

			// Reads the image bytes that follow the payload before building the promotional rows.
			if (itemCode.equals("cre")) {
					String creativeUrl, creativeTitle, creativeText;
					JsonObject item = (JsonObject) baseJson.getItem(0);
					int imgLength = Integer.parseInt(item.get("size").toString());
					Image img = readImage(dis, imgLength);
					creativeTitle = item.get("title").toString();
					creativeText = item.get("context").toString();
					creativeUrl = item.get("url").toString();
					setCreativeContent((Hashtable) pages.elementAt(index), creativeTitle, creativeText, creativeUrl, img);
				((Hashtable) pages.elementAt(index)).put("A", "y");
			}
			// Game details open as a dialog with text, image and a left button whose AMP action
			// opens the dialog's URL.
			if (itemCode.equals("qgi")) {
					JsonObject item = (JsonObject) baseJson.getItem(0);
					Vector comments= new Vector();
					comments.addElement(item.getString("context"));
					int imgLength = Integer.parseInt(item.get("size").toString());
					Image img = readImage(dis, imgLength);
					dialog=newDialogItem("3", item.getString("title"), languageStrings.elementAt(22).toString(), AMP, languageStrings.elementAt(8).toString(), CARET, comments, img, 0, 0, item.getString("url"));
			}
		} catch (Exception e) {
			if (index == selectedIndex) result = -1;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads exactly length bytes in chunks of up to 256 so the next readUTF starts after the
	 * image; a stream ending early or a length of zero or less gives null.
	 */
	private static Image readImage(DataInputStream dis, int length) {
		Image image = null;
		if (length <= 0)
			return null;
		try {
			byte[] buf = new byte[256];
			int bufOffset = 0, b = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			while (bos.size() < length && (b = dis.read(buf, bufOffset, Math.min(buf.length - bufOffset, length - bos.size()))) >= 0) {
				bos.write(buf, bufOffset, b);
				bufOffset += b;
				if (bufOffset >= buf.length)
					bufOffset = 0;
			}
			buf = bos.toByteArray();

			if (buf.length != length) return null;

			image = Image.createImage(buf, 0, buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}

	private TextBox newInputBox(String text, String title, int size, Command cmdA, Command cmdB) {
		// Constraint 0 allows any text; size is the box's maximum length.
		TextBox inputBox = new TextBox(title, text, size, 0);
		inputBox.addCommand(cmdA);
		inputBox.addCommand(cmdB);
		inputBox.setCommandListener(this);
		return inputBox;
	}

	/**
	 * Runs on the run thread: shows the screen, polls every 60 ms until commandAction clears
	 * waitingForCommand, then shows the previous screen again.
	 */
	private void showAndWait(Displayable screen) {
		Display display = Display.getDisplay(midlet);
		Displayable returnScreen = display.getCurrent();
		waitingForCommand = true;
		display.setCurrent(screen);
		while (waitingForCommand) sleep(60);
		display.setCurrent(returnScreen);
	}

	private String getText(String key) {
		// Missing keys give "" instead of null, so callers can compare without null checks.
		Object result = iniSettings.get(key);
		if (result == null) return "";
		return result.toString();
	}
}
