import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host calls startApp, which on its first call creates the one GameScreen, shows
 * it and starts its loop. Pausing and resuming the MIDlet are handed on to the screen as its
 * hiding and showing, for hosts that only pause the MIDlet (MicroEmulator does so when its window
 * is minimised).
 */
public final class CMidlet extends MIDlet {
	public static CMidlet instance;

	private GameScreen screen;

	protected void startApp() {
		if (instance != null) {
			screen.showNotify();
			return;
		}
		instance = this;
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		screen.start();
	}

	protected void pauseApp() {
		screen.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
