/*
 * Checks single mechanisms in isolation by setting GameScreen and Actor statics directly and
 * calling the method under test, rather than playing through menus. Each test first calls title()
 * or level(1), so sprites, glyph sets and the map are already loaded. Results are read back as
 * pixels of mutable images, which start white, so 0xffffff marks a pixel that was left undrawn.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The rules the game rests on: the sprite format and cache, glyph clipping, the key queue, the
// collision push-out, object flags and text paging.
public class PartsTest extends GameTestBase {
	// a 2 x 1 sheet: a red pixel then a transparent one, one frame of both
	static final byte[] SHEET = { 0, 2, 0, 1, 0, 2, 0, 0, 0, 0, -1, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 1 };

	@Test
	public void spriteDecodesMirrorsAndPreparesAgain() throws Exception {
		title();
		// load() takes no argument, so the sheet bytes are handed over through the static
		// resourceStream.
		GameScreen.resourceStream = new DataInputStream(new ByteArrayInputStream(SHEET));
		Sprite sprite = new Sprite();
		sprite.load();
		sprite.prepareImages(0, -1);
		Image image = Image.createImage(4, 1);
		sprite.drawFrame(image.getGraphics(), 0, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The second call draws at x 2 with 2 also passed as the fourth argument, and its red
		// pixel lands at x 3 instead of x 2, which the test takes as the mirrored frame.
		sprite.drawFrame(image.getGraphics(), 0, 2, 0, 2, Graphics.TOP | Graphics.LEFT);
		assertEquals(0xff0000, pixel(image, 0, 0));
		assertEquals("transparent", 0xffffff, pixel(image, 1, 0));
		assertEquals(0xffffff, pixel(image, 2, 0));
		assertEquals("mirrored", 0xff0000, pixel(image, 3, 0));
		// A cache size of 0 must release the prepared image, and prepareImages must then build it
		// again.
		Sprite.setCacheSize(0, 0);
		assertNull(sprite.images[0]);
		sprite.prepareImages(0, -1);
		assertNotNull(sprite.images[0]);
	}

	@Test
	public void glyphsKeepTheCallersClipOrTakeTheScreen() {
		title();
		GlyphSet hud = GameScreen.glyphSets[GameScreen.glyphIds[2]];
		Image image = Image.createImage(176, 204);
		Graphics g = image.getGraphics();
		// HUD glyph 18 is drawn from x 28 (88 - 60) and y 4 (102 - 98) with hearts every 8 px. The
		// clip is 43 px wide (columns 0..42), so it keeps the second heart at x 39 and cuts the
		// third at x 47.
		g.setClip(0, 0, 28 + 2 * 8 - 1, 20);
		hud.draw(g, 18, 88, 102, false);
		assertEquals(0xe02020, pixel(image, 39, 7));
		assertEquals("clipped", 0xffffff, pixel(image, 47, 7));
		// The draw call without a Graphics uses screenGraphics, and with it the third heart
		// appears despite the clip still set on g, so that form takes the whole screen as its
		// clip.
		GameScreen.screenGraphics = g;
		hud.draw(18, 88, 102, false);
		assertEquals(0xe02020, pixel(image, 47, 7));
	}

	@Test
	public void keysBetweenFramesAreQueuedAndADoubleTapIsSeen() {
		title();
		// A press and release between two frames still reports bit 4096 as pressed in the next
		// frame, and it is no longer held one frame later.
		game().keyPressed(SOFT1);
		game().keyReleased(SOFT1);
		frame();
		assertTrue("a tap between two frames still shows", GameScreen.isPressed(4096));
		frame();
		assertFalse(GameScreen.isHeld(4096));
		// A press followed by a second keyPressed of RIGHT sets doubleTapKeys to 8. A third tap
		// after release clears it instead of forming another pair.
		press(RIGHT);
		game().keyPressed(RIGHT);
		frame();
		assertEquals(8, GameScreen.doubleTapKeys);
		game().keyReleased(RIGHT);
		frame();
		press(RIGHT);
		assertEquals("a third tap starts a new pair", 0, GameScreen.doubleTapKeys);
	}

	@Test
	public void collisionsPushOutOfFloorsWallsAndStoredBoxes() {
		level(1);
		// Boxes are left, top, right and bottom in pixels, and pushes come back in 1/256 px. A box
		// reaching y 193 overlaps the ground at 192 (row 12 × 16) by one pixel, so it is lifted by
		// -256.
		Actor.resolveCollision(null, new short[] { 100, 170, 110, 193 }, true);
		assertEquals(-256, Actor.pushY);
		assertEquals("a floor of tiles only pushes up", 0, Actor.pushX);
		// Level index 1 has its first wall at column 24, x 384, so a box ending at 388 is pushed 4
		// px left.
		Actor.resolveCollision(null, new short[] { 378, 170, 388, 192 }, true);
		assertEquals(-4 * 256, Actor.pushX);
		assertEquals(0, Actor.pushY);
		// A box starting at x -3 reaches 3 px past the map's left edge and is pushed 3 px right.
		Actor.resolveCollision(null, new short[] { -3, 100, 5, 120 }, true);
		assertEquals("the map side is a wall", 3 * 256, Actor.pushX);
		// storeBox files the box under group 1. With activeCollisionData 2 it is ignored; with 1
		// the 202 - 200 = 2 px overlap pushes left.
		Actor.storeBox(new short[] { 200, 100, 210, 120 }, 1);
		Actor.activeCollisionData = 2;
		Actor.resolveCollision(null, new short[] { 195, 100, 202, 120 }, true);
		assertEquals("other groups pass", 0, Actor.pushX);
		Actor.activeCollisionData = 1;
		Actor.resolveCollision(null, new short[] { 195, 100, 202, 120 }, true);
		assertEquals(-2 * 256, Actor.pushX);
	}

	@Test
	public void inactiveObjectsNeverSpawnAgainAndSceneActorsStay() {
		level(1);
		// Standing at 420 spawns the enemy at 456. setActive(false) and one frame free its slot
		// (-1), and walking away and back does not spawn it again.
		place(420, 192);
		Actor enemy = actor(3, 456);
		int object = enemy.objectIndex;
		enemy.setActive(false);
		frame();
		assertEquals(-1, GameScreen.objectActorSlots[object]);
		place(300, 192);
		place(420, 192);
		assertEquals(-1, GameScreen.objectActorSlots[object]);
		// The exit at 980 is out of spawn range from 420 and appears only once the hero stands at
		// 900.
		assertNull("out of range", actor(9, 980));
		place(900, 192);
		Actor exit = actor(9, 980);
		// despawn() refuses while the actor's triggerIndex equals activeTrigger, and allows it
		// once activeTrigger is -1.
		exit.triggerIndex = 0;
		GameScreen.activeTrigger = 0;
		assertFalse("kept while its scene runs", exit.despawn());
		GameScreen.activeTrigger = -1;
		assertTrue(exit.despawn());
	}

	@Test
	public void storyTextIsPagedByLines() {
		title();
		StringBuffer text = new StringBuffer();
		// 90 characters cycling through a..z make lines of 19. Four full lines fit on a page, so
		// nextLineIndex is 4 × 19 = 76, and FIRE moves textOffset there.
		for (int i = 0; i < 90; ++i) {
			text.append((char) ('a' + i % 26));
		}
		GameScreen.dialogTexts = new String[] { text.toString() };
		GameScreen.dialogText = GameScreen.dialogTexts[0];
		GameScreen.dialogType = 1;
		GameScreen.textOffset = 0;
		GameScreen.scriptIndex = 0;
		GameScreen.setScreen(16);
		frames(20);
		assertEquals("four lines of 19", 76, GameScreen.nextLineIndex);
		press(FIRE);
		assertEquals(76, GameScreen.textOffset);
	}
}
