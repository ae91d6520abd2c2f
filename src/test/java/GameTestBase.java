import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.*;

/**
 * Runs the game in the emulator, headless and in-process, started as the Headless launcher
 * starts it (memory RMS, the project's device file, game.jad's properties, CMidlet). The device's
 * event queue has no thread of its own: repaints are dropped and what the game queues with
 * callSerially waits for runSerially, so only the test thread runs game code, through
 * GameScreen's paint and key calls.
 */
public abstract class GameTestBase {
	// The codes the emulator's own device gives its buttons, which keyToMask reads as they come.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	static final Vector queue = new Vector();

	static MIDlet midlet;

	static Image buffer;

	public static class Events extends EventDispatcher {
		public void put(EventDispatcher.Event e) {
			if (! (e instanceof PaintEvent)) {
				queue.addElement(e);
			}
		}

		// the Display's own ticker and gauge timers are left out
		public void put(Runnable r) {
			if (!r.getClass().getName().startsWith("javax.microedition.lcdui.Display$")) {
				queue.addElement(r);
			}
		}
	}

	public static class Device extends J2SEDevice {
		final UIFactory ui = new UIFactory() {
			public EventDispatcher createEventDispatcher(Display d) {
				return new Events();
			}

			public AlertUI createAlertUI(Alert a) {
				return Device.super.getUIFactory().createAlertUI(a);
			}

			public CanvasUI createCanvasUI(Canvas c) {
				return Device.super.getUIFactory().createCanvasUI(c);
			}

			public CommandUI createCommandUI(Command c) {
				return Device.super.getUIFactory().createCommandUI(c);
			}

			public FormUI createFormUI(Form f) {
				return Device.super.getUIFactory().createFormUI(f);
			}

			public ListUI createListUI(List l) {
				return Device.super.getUIFactory().createListUI(l);
			}

			public TextBoxUI createTextBoxUI(TextBox t) {
				return Device.super.getUIFactory().createTextBoxUI(t);
			}
		};

		public UIFactory getUIFactory() {
			return ui;
		}
	}

	@BeforeClass
	public static void startGame() throws Exception {
		if (midlet != null) {
			return;
		}
		Common emulator = (Common) field(Headless.class, "emulator").get(new Headless());
		emulator.initParams(new Vector(Arrays.asList(new String[] { "--rms", "memory", "--classpath", new File("src/main/device").toURI().toString(), "--device", "org/microemu/device/default/device-keys.xml", "--propertiesjad", "game.jad", "--appclassloader", "system", "CMidlet" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// start's thread queues the first pass of run; wait for it, then run it once
		for (int i = 0; i < 100 && queue.isEmpty(); ++i) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		runSerially();
	}

	/** Runs what was queued so far: one pass of GameScreen.run and the key events. */
	static void runSerially() {
		Object[] now = new Object[queue.size()];
		queue.copyInto(now);
		queue.removeAllElements();
		for (int i = 0; i < now.length; ++i) {
			((Runnable) now[i]).run();
		}
	}

	static MIDlet midlet() {
		return midlet;
	}

	static GameScreen game() {
		return (GameScreen) Display.getDisplay(midlet).getCurrent();
	}

	static boolean ended() throws Exception {
		return field(MIDlet.class, "destroyed").getBoolean(midlet);
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Paints one frame into a 176 x 204 image, as the phone's screen, and returns it. */
	static Image frame() {
		if (buffer == null) {
			buffer = Image.createImage(176, 204);
		}
		game().paint(buffer.getGraphics());
		return buffer;
	}

	static void frames(int n) {
		for (int i = 0; i < n; ++i) {
			frame();
		}
	}

	static void press(int key) {
		game().keyPressed(key);
		frame();
		game().keyReleased(key);
		frame();
	}

	static void hold(int key, int n) {
		game().keyPressed(key);
		frames(n);
		game().keyReleased(key);
		frame();
	}

	/** Runs the start if it has not run yet, then shows the title. */
	static void title() {
		for (int i = 0; i < 100 && GameScreen.screenId < 2; ++i) {
			frame();
		}
		// a test that stopped on level loading leaves it unfinished
		GameScreen.loadProgress = GameScreen.screenId == 9 ? 0 : GameScreen.loadProgress;
		GameScreen.setScreen(7);
		frame();
	}

	/** Loads a level from the title, as the level map does, and plays its first frame. */
	static void level(int index) {
		title();
		GameScreen.levelIndex = index;
		GameScreen.setScreen(9);
		for (int i = 0; i < 300 && GameScreen.screenId != 10; ++i) {
			frame();
		}
		frame();
	}

	/** Puts the hero at x, feet y with the camera on it, as a level start does, and plays a frame. */
	static void place(int x, int y) {
		GameScreen.hero.posX = x << 8;
		GameScreen.hero.posY = y << 8;
		GameScreen.setFocus(x, y - 12);
		GameScreen.updateCamera(false);
		GameScreen.updateDirtyTiles(GameScreen.cameraX, GameScreen.cameraY, true);
		frame();
	}

	/** The live actor of the first object of the type whose rect is centred near x, or null. */
	static Actor actor(int type, int x) {
		for (int i = 0; i < GameScreen.objectCount; ++i) {
			short[] r = GameScreen.readObjectRect(i, new short[4]);
			if (GameScreen.objectData[GameScreen.objectOffsets[i]] == type && Math.abs( (r[0] + r[2]) / 2 - x) < 24) {
				return GameScreen.objectActorSlots[i] < 0 ? null : GameScreen.actors[GameScreen.objectActorSlots[i]];
			}
		}
		return null;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
