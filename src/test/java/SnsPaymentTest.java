/*
 * Drives the example MIDlet's menu entries through the SnsHarness helpers and checks either the
 * PayForm status text or the result line the example writes into the menu title. The MIDlet and
 * the local server are started once for the whole class, so every test shares the server's
 * in-memory accounts and serial counter, the stored account and PayForm's purchase counts. For
 * that reason the tests that change shared state (putCount, replyType) restore it in finally. Each
 * test runs choose, then waitScreen and press, and finally result; result waits for the menu to
 * come back, so the next test starts from the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** PayForm's jobs, run from the example MIDlet against the stand-in server, which takes no payment. */
public class SnsPaymentTest extends SnsHarness {

	@BeforeClass
	public static void startExample() throws Exception {
		start();
	}

	static void buyBySms() throws Exception {
		// Entry 1 opens the purchase; the second entry of methodChoice is picked before OK, and
		// screen 3 is where the outcome is shown.
		choose(1);
		waitScreen(1);
		((ChoiceGroup) MidletHarness.get(form(), "methodChoice")).setSelectedIndex(1, true);
		press("okCommand");
		waitScreen(3);
	}

	@Test
	public void purchaseEndsUnpaid() throws Exception {
		buyBySms();
		// The server's getinfo.do reply carries a message starting "Not paid", and the status line
		// shows it.
		assertTrue(status().startsWith("Not paid"));
		press("cancelCommand");
		assertEquals("paid: false", result());
	}

	@Test
	public void itemRecordedAsPaidReturnsTrueAtOnce() throws Exception {
		// With 200 recorded for "sword", entry 1 returns true without showing any PayForm screen.
		MidletHarness.call("app.sns.PayForm", "putCount", "sword", 200);
		try {
			choose(1);
			assertEquals("paid: true", result());
		} finally {
			// Resetting the count to 0 keeps this test from short-circuiting the other purchase
			// tests, whatever order they run in.
			MidletHarness.call("app.sns.PayForm", "putCount", "sword", 0);
		}
	}

	@Test
	public void loginWithoutUserNameShowsTheFormsOwnMessage() throws Exception {
		choose(2);
		waitScreen(5);
		((TextField) MidletHarness.get(form(), "userField")).setString("");
		press("okCommand");
		waitScreen(8);
		// The server's answer for a missing user would be "Wrong user name or password.", so this
		// exact text shows that the form stopped the request itself.
		assertEquals("Enter your user name and password.", status());
		// The result is read only to wait for the menu; its value is not checked.
		press("backCommand");
		result();
	}

	@Test
	public void registerThenLogIn() throws Exception {
		choose(2);
		waitScreen(5);
		((TextField) MidletHarness.get(form(), "userField")).setString("");
		press("okCommand");
		waitScreen(8);
		press("submitCommand"); // the login form's Register command
		String account = result();
		// reg.do names accounts "player" plus the account count, for example player1 for the first
		// one.
		assertTrue(account, account.matches("account: player\\d+"));
		String key = ((String[]) MidletHarness.call("app.sns.PayForm", "loadAccount", MidletHarness.midlet, "g1001"))[2];
		assertFalse(key.isEmpty());
		choose(2);
		waitScreen(5);
		press("okCommand"); // logs in with the stored account
		assertEquals(account, result());
		// login.do builds a fresh key from the server's serial counter on every call, for example
		// k5 and then k6, so the stored key must change after logging in again.
		assertNotEquals(key, ((String[]) MidletHarness.call("app.sns.PayForm", "loadAccount", MidletHarness.midlet, "g1001"))[2]);
	}

	@Test
	public void scoreIsSubmitted() throws Exception {
		choose(3);
		// JUnit does not fix the test order, so whether an account is already stored depends on
		// whether registerThenLogIn has run.
		waitScreen(23, 25); // 23 registers an account first, 25 logs in with the stored one
		press("okCommand");
		waitScreen(2);
		assertEquals("The score was sent to the score board.", status());
		press("okCommand");
		assertEquals("score sent: true", result());
	}

	@Test
	public void paidDownloadReturnsNothing() throws Exception {
		choose(4);
		waitScreen(3);
		// down.do answers with code -1, so there is no content to return.
		assertTrue(status().startsWith("Download failed."));
		press("cancelCommand");
		assertEquals("download: null", result());
	}

	@Test
	public void messageDialogReturnsTheChoice() throws Exception {
		choose(5);
		waitScreen(7);
		press("okCommand");
		assertEquals("answer: true", result());
		choose(5);
		waitScreen(7);
		press("cancelCommand");
		assertEquals("answer: false", result());
	}

	@Test
	public void wrongContentTypeEndsOnTheErrorPage() throws Exception {
		// handle reads replyType on every request, so this changes the Content-Type of the binary
		// replies from here on.
		server.replyType = "text/html";
		try {
			buyBySms();
			assertTrue(status(), status().contains("-902"));
			press("cancelCommand");
			assertEquals("paid: false", result());
		} finally {
			// audio/midi is the server's initial value, which the other tests expect.
			server.replyType = "audio/midi";
		}
	}
}
