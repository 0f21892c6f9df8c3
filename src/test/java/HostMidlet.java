import javax.microedition.midlet.MIDlet;

/** An empty MIDlet: it gives the tests of the game's resource and save code a running emulator. */
public class HostMidlet extends MIDlet {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
