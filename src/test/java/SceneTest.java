import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The scene of level 1 (a mode 0 zone at x 80..112 with the hero and a scene actor) and the
// mode 2 scene of level 4.
public class SceneTest extends GameTestBase {
	// returns where the hero stood when the scene began
	static int walkIntoTheZone() {
		game().keyPressed(RIGHT);
		for (int i = 0; i < 40 && GameScreen.activeTrigger < 0; ++i) {
			frame();
		}
		game().keyReleased(RIGHT);
		int x = GameScreen.hero.posX >> 8;
		// the first step only wipes the bars in
		for (int i = 0; i < 20 && GameScreen.dialogText == null; ++i) {
			frame();
		}
		return x;
	}

	@Test
	public void sceneRunsOnceWithBarsDialogAndAKeyWait() {
		level(0);
		int heroX = walkIntoTheZone();
		assertTrue(GameScreen.showLetterbox);
		assertEquals(GameScreen.dialogTexts[0], GameScreen.dialogText);
		Actor zone = GameScreen.triggerActor;
		Actor extra = actor(14, 150);
		for (int i = 0; i < 80 && zone.state != 3; ++i) {
			frame();
		}
		assertEquals(GameScreen.dialogTexts[2], GameScreen.dialogText);
		// 12 px by script, the first with the start of the scene
		assertEquals(heroX + 11, GameScreen.hero.posX >> 8);
		assertEquals(150 - 16, extra.posX >> 8);
		assertEquals("the camera follows the scene", zone.posX >> 8, GameScreen.focusX);
		frames(10);
		assertEquals("waits for a key", 3, zone.state);
		press(DOWN);
		assertEquals(GameScreen.dialogTexts[3], GameScreen.dialogText);
		assertTrue(GameScreen.shakeActive);
		for (int i = 0; i < 200 && GameScreen.activeTrigger >= 0; ++i) {
			frame();
		}
		assertEquals(-1, GameScreen.activeTrigger);
		assertFalse(GameScreen.showLetterbox);
		frame();
		assertNull("the scene actor leaves with its scene", actor(14, 150));
		place(96, 192);
		frames(3);
		assertEquals("seen once", -1, GameScreen.activeTrigger);
		place(496, 192);
		frames(20);
		press(SOFT2);
		place(96, 192);
		frames(3);
		assertEquals("not again on a retry", -1, GameScreen.activeTrigger);
	}

	@Test
	public void softKeysSkipALineOrTheScene() {
		Actor.levelFlags[0] = 0;
		level(0);
		walkIntoTheZone();
		press(SOFT1);
		assertTrue(GameScreen.activeTrigger >= 0);
		assertEquals("on to the next line", GameScreen.dialogTexts[1], GameScreen.dialogText);
		press(FIRE);
		assertEquals(-1, GameScreen.activeTrigger);
		assertEquals(10, GameScreen.screenId);
	}

	@Test
	public void modeTwoKeepsTheCameraOnTheHeroWithoutBars() {
		level(3);
		walkIntoTheZone();
		assertEquals(GameScreen.dialogTexts[0], GameScreen.dialogText);
		// the hero still walks, and the camera goes with him
		game().keyPressed(RIGHT);
		for (int i = 0; i < 40; ++i) {
			Image seen = frame();
			assertEquals(GameScreen.hero.posX >> 8, GameScreen.focusX);
			assertTrue("no bars", pixel(seen, 88, 10) != 0x400040 && pixel(seen, 88, 195) != 0x400040);
		}
		game().keyReleased(RIGHT);
		assertTrue(GameScreen.activeTrigger >= 0);
		assertTrue(GameScreen.cameraX > 40);
		assertEquals(88, (GameScreen.hero.posX >> 8) - GameScreen.cameraX, 4);
		frames(40);
		assertEquals(-1, GameScreen.activeTrigger);
		assertNull(GameScreen.dialogText);
	}
}
