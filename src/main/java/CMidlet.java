import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host calls startApp, which on its first call creates the one GameScreen, shows
 * it and starts its loop. Later calls (after a pause) change nothing; GameScreen's showNotify
 * takes care of resuming.
 */
public final class CMidlet extends MIDlet {
	public static CMidlet instance;

	protected void startApp() {
		if (instance != null) {
			return;
		}
		instance = this;
		GameScreen screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		screen.start2();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
