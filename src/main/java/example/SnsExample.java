package example;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import app.sns.PayForm;
import app.sns.SnsCanvas;

/**
 * Example of the app.sns entry points; it is not part of the game. Each entry point blocks
 * until the user is done, so it is called from a worker thread, never from commandAction.
 * The sns ini files point at the stand-in server (snsserver.SnsStandInServer) on 127.0.0.1.
 */
public class SnsExample extends MIDlet implements CommandListener, Runnable {
	static final String GAME = "g1001";
	private final List menu = new List("SNS example", Choice.IMPLICIT, new String[] { "Community", "Buy a sword (2.00)", "Register or log in", "Submit a score", "Download a level", "Message", "Exit" }, null);
	private int job = -1;

	protected void startApp() {
		menu.setCommandListener(this);
		Display.getDisplay(this).setCurrent(menu);
	}

	public void commandAction(Command c, Displayable d) {
		if (job >= 0)
			return;
		job = menu.getSelectedIndex();
		new Thread(this).start();
	}

	public void run() {
		String result = "";
		switch (job) {
		case 0:
			SnsCanvas.start(this, menu, GAME, "Example", "10", 0, 0, -6, -7);
			break;
		case 1:
			result = "paid: " + PayForm.purchaseWithAmount(this, menu, "A sword", GAME, "sword", "0", 200, false);
			break;
		case 2:
			PayForm.registerOrLogin(this, menu, GAME);
			result = "account: " + PayForm.loadAccount(this, GAME)[0];
			break;
		case 3:
			result = "score sent: " + PayForm.submitScore(this, menu, "Send your score?", GAME, "1200", "level3");
			break;
		case 4:
			result = "download: " + PayForm.requestBinaryResult(this, menu, GAME, "level4");
			break;
		case 5:
			result = "answer: " + PayForm.showMessageDialog(this, menu, "Is this example useful?");
			break;
		default:
			notifyDestroyed();
		}
		System.out.println("SnsExample " + menu.getString(job) + " -> " + result);
		job = -1;
		menu.setTitle(result);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
