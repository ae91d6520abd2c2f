/*
 * Plays real levels through frame(), press(), hold(), place() and raw key events, then reads hero,
 * camera, actor, HUD pixel and save fields. Positions carry 8 fraction bits, so pixel checks shift
 * by 8, and velocities such as 192 or -384 are in 1/256 px per frame. Most tests load level index
 * 1 and place the hero next to the feature they need; the coordinates in the class comment follow
 * that level's LEVELS row at 16 px per column. attackPower is static, so tests that raise it set
 * it back to 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Play on level 2 (index 1): its wall at x 384..400, pit at 528..560,
// enemy at 456, checkpoint at 600, item 2 at 616 and exit at 970..990; level 12 has the boss.
public class PlayTest extends GameTestBase {
	@Test
	public void levelLoadsItsMapObjectsAndSlots() {
		title();
		// Loading stays on screen 9 for more than 20 frames before play starts on screen 10; the
		// second map layer is 64 tiles wide, and the hero starts at (40, 192).
		GameScreen.levelIndex = 1;
		GameScreen.setScreen(9);
		int steps = 0;
		while (GameScreen.screenId == 9 && steps < 300) {
			frame();
			++steps;
		}
		assertTrue("the bar takes several frames", steps > 20);
		assertEquals(10, GameScreen.screenId);
		assertEquals(64, GameScreen.layerWidths[1]);
		// The resource tool gives levels 0..10 a mask of 0x20 and the last level 0x60, so only the
		// last level also fills glyph slot 6, which the boss test checks.
		assertNotNull("per-level slot from levelMask", GameScreen.glyphSets[5]);
		assertNull(GameScreen.glyphSets[6]);
		assertEquals(40, GameScreen.hero.posX >> 8);
		assertEquals(192, GameScreen.hero.posY >> 8);
	}

	@Test
	public void heroWalksRunsAndJumpsOntoAPlatform() {
		level(1);
		place(100, 192);
		// Eight held frames move the hero from 100 to 116, 2 px a frame. After a tap and a second
		// press, the run covers 4 px in one frame.
		hold(RIGHT, 8);
		assertEquals(116, GameScreen.hero.posX >> 8);
		press(RIGHT);
		game().keyPressed(RIGHT);
		frames(2);
		int x = GameScreen.hero.posX >> 8;
		frame();
		assertEquals("a double tap runs", x + 4, GameScreen.hero.posX >> 8);
		game().keyReleased(RIGHT);
		// From x 170 with RIGHT held, UP jumps onto platform A, whose top is row 10 × 16 = 160.
		place(170, 192);
		game().keyPressed(RIGHT);
		press(UP);
		frames(24);
		game().keyReleased(RIGHT);
		frame();
		assertEquals("stands on platform A", 160, GameScreen.hero.posY >> 8);
		assertTrue(GameScreen.cameraX > 100);
	}

	@Test
	public void wallStopsTheHeroAndTheTipShows() {
		level(1);
		place(300, 192);
		// RIGHT is held from x 300 until tipTimer starts, for at most 44 frames. The tip zone lies
		// 4 columns before the wall, and level index 1 shows tip text 44 + 1 = 45.
		game().keyPressed(RIGHT);
		int steps = 1;
		Image seen = frame();
		while (GameScreen.tipTimer == 0 && steps < 44) {
			seen = frame();
			++steps;
		}
		assertEquals(45, GameScreen.tipIndex);
		// the bar under the HUD wipes in 58, then 117 px wide, then spans the screen with the text
		int[] widths = { 58, 117, 176 };
		// In each of the three frames, pixel width - 1 on row 24 must be black and the next pixel
		// must not be, except at full width; only the 176 px frame carries text.
		for (int i = 0; i < 3; ++i) {
			assertEquals(0, pixel(seen, widths[i] - 1, 24));
			assertTrue(widths[i] == 176 || pixel(seen, widths[i], 24) != 0);
			assertEquals("text only on the full bar", i == 2, whitePixels(seen, 34, 52) > 0);
			seen = frame();
			++steps;
		}
		// The rest of the 44 frames walk into the wall at 384, which holds the hero at 379, 5 px
		// short, still on the ground at 192.
		frames(44 - steps);
		game().keyReleased(RIGHT);
		frame();
		assertEquals(379, GameScreen.hero.posX >> 8);
		assertEquals(192, GameScreen.hero.posY >> 8);
	}

	/** Near-white (smoothed text) pixels left of the HUD's counters in the rows top to bottom. */
	static int whitePixels(Image image, int top, int bottom) {
		int count = 0;
		for (int y = top; y < bottom; ++y) {
			for (int x = 0; x < 120; ++x) {
				// A pixel counts when each RGB channel is at least 0xc0, which accepts smoothed
				// text edges as well as pure white.
				count += (pixel(image, x, y) & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void enemyPatrolsChasesHurtsAndIsBeatenForGold() {
		level(1);
		// From 370 the wall at 384 stands between the hero and the enemy, which keeps its patrol
		// speed of 192 (0.75 px a frame). From 420 it chases at -384, 1.5 px a frame toward the
		// hero.
		place(370, 192);
		frames(2);
		Actor enemy = actor(3, 456);
		assertEquals("behind the wall it only patrols", 192, Math.abs(enemy.velX));
		place(420, 192);
		frame();
		assertEquals(-384, enemy.velX);
		// Waits up to 30 frames for the first hit, from 3 to 2. During the blinking that follows,
		// 6 more frames cause no damage.
		for (int i = 0; i < 30 && GameScreen.hero.health == 3; ++i) {
			frame();
		}
		assertEquals(2, GameScreen.hero.health);
		frames(6);
		assertEquals("no damage while blinking", 2, GameScreen.hero.health);
		// With health 2, the HUD's second heart at x 39 is red and the third at x 47 dark.
		assertEquals(0xe02020, pixel(frame(), 39, 7));
		assertEquals(0x602020, pixel(frame(), 47, 7));
		int gold = Hero.gold;
		// The tool writes enemy records with extras 3 and 10; one blow at power 2 ends the enemy,
		// adds 10 gold, frees its slot and clears bits 0x8008 of its object data.
		GameScreen.attackPower = 2;
		press(FIRE);
		frames(3);
		assertEquals(gold + 10, Hero.gold);
		assertEquals(-1, GameScreen.objectActorSlots[2]);
		assertEquals("never spawns again", 0, GameScreen.objectData[GameScreen.objectOffsets[2] + 1] & 0x8008);
		GameScreen.attackPower = 0;
	}

	@Test
	public void itemsThrowTheWeaponAndRestoreHealth() {
		level(1);
		place(400, 192);
		Actor enemy = actor(3, 456);
		// Key 1 throws the first item and key 3 uses the second, each taking one from its count.
		// The thrown weapon lowers the enemy's fields[0] from 3 to 1.
		Hero.firstItemCount = 1;
		press('1');
		assertEquals(0, Hero.firstItemCount);
		for (int i = 0; i < 12 && enemy.fields[0] == 3; ++i) {
			frame();
		}
		assertEquals("the weapon takes 2", 1, enemy.fields[0]);
		GameScreen.hero.health = 1;
		Hero.secondItemCount = 1;
		press('3');
		assertEquals(3, GameScreen.hero.health);
		assertEquals(0, Hero.secondItemCount);
		// With secondItemCount now 0, key 3 leaves health at 1.
		GameScreen.hero.health = 1;
		press('3');
		assertEquals(1, GameScreen.hero.health);
	}

	@Test
	public void retryRestoresTheCheckpointForFiveGold() {
		level(1);
		// Eighteen frames of walking from 580 pass the flag at 600, whose tip is text 56, and
		// collect the item at 616, raising secondItemCount by one.
		Hero.gold = 12;
		int items = Hero.secondItemCount;
		place(580, 192);
		hold(RIGHT, 18);
		assertEquals(56, GameScreen.tipIndex);
		assertEquals(items + 1, Hero.secondItemCount);
		// At 544 the hero stands over the pit (columns 33..34, x 528..559) and falls. Screen 24
		// offers the retry, and SOFT2 charges 5 gold, 12 to 7, and restarts near the flag.
		place(544, 192);
		frames(20);
		assertEquals(24, GameScreen.screenId);
		press(SOFT2);
		frame();
		assertEquals(10, GameScreen.screenId);
		assertEquals(7, Hero.gold);
		assertTrue("back where the checkpoint was touched", Math.abs( (GameScreen.hero.posX >> 8) - 590) < 10);
		// Object 6 is the item, the seventh record the tool writes for this level; bit 8 is set
		// again, so it can be taken once more.
		assertEquals("the item taken after it is back", 8, GameScreen.objectData[GameScreen.objectOffsets[6] + 1] & 8);
		// With 3 gold the retry is refused, and SOFT2 goes to the title.
		Hero.gold = 3;
		place(544, 192);
		frames(20);
		press(SOFT2);
		assertEquals("under 5 gold only the title", 7, GameScreen.screenId);
	}

	@Test
	public void exitLeadsToTheStoryAndTheNextLevel() {
		level(1);
		// Level index 1 has no story, so its exit loads index 2 and sets savedLevel 2. Index 2's
		// exit opens story screen 16 on dialog 0, and FIRE presses page through to level index 3.
		place(950, 192);
		hold(RIGHT, 10);
		frames(2);
		assertEquals("no story: next level", 9, GameScreen.screenId);
		assertEquals(2, GameScreen.levelIndex);
		assertEquals(2, GameScreen.savedLevel);
		level(2);
		place(950, 192);
		hold(RIGHT, 10);
		for (int i = 0; i < 20 && GameScreen.screenId != 16; ++i) {
			frame();
		}
		assertEquals(GameScreen.dialogTexts[0], GameScreen.dialogText);
		for (int i = 0; i < 10 && GameScreen.screenId == 16; ++i) {
			press(FIRE);
		}
		assertEquals(9, GameScreen.screenId);
		assertEquals(3, GameScreen.levelIndex);
		assertTrue(GameScreen.maxLevelReached >= 4);
	}

	@Test
	public void everyLevelButTheLastIsWalkedToItsExitWithTheKeys() {
		// Each of level indexes 0..10 gets bit 0x40 set in its levelFlags and health 8 before
		// loading, and it must reach screen 17 within 900 frames.
		for (int index = 0; index < 11; ++index) {
			Actor.levelFlags[index] |= 0x40;
			level(index);
			GameScreen.hero.health = 8;
			game().keyPressed(RIGHT);
			for (int i = 0, last = 0; i < 900 && GameScreen.screenId == 10; ++i) {
				// x + 10 >> 4 parses as (x + 10) >> 4, the column 10 px ahead of the hero, because
				// + binds tighter than >>; row 12 is the ground row.
				int x = GameScreen.hero.posX >> 8;
				// jumps when stopped or at a pit's edge, and whips now and then
				int key = x == last || Actor.tileAt(x + 10 >> 4, 12) != 10 ? UP : i % 4 == 0 ? FIRE : 0;
				last = x;
				// The extra key is released after its frame, so each use counts as a fresh press
				// while RIGHT stays held.
				if (key != 0) {
					game().keyPressed(key);
				}
				frame();
				if (key != 0) {
					game().keyReleased(key);
				}
			}
			game().keyReleased(RIGHT);
			assertEquals("level " + (index + 1), 17, GameScreen.screenId);
		}
	}

	@Test
	public void beatingTheBossWinsTheLastLevel() {
		// Index 11 also loads slot 6. With power 5 and health 8, up to four FIRE presses at 878
		// beat the boss at 892..916, and a few frames then reach the credits, screen 6, with
		// maxLevelReached 12.
		level(11);
		assertNotNull(GameScreen.glyphSets[6]);
		GameScreen.attackPower = 5;
		GameScreen.hero.health = 8;
		place(878, 192);
		for (int i = 0; i < 4 && GameScreen.screenId == 10; ++i) {
			press(FIRE);
			frames(8);
		}
		for (int i = 0; i < 5 && GameScreen.screenId != 6; ++i) {
			frame();
		}
		assertEquals("credits after the last level", 6, GameScreen.screenId);
		assertEquals(12, GameScreen.maxLevelReached);
	}

	@Test
	public void inGameMenuResumesRestartsQuitsAndExits() {
		level(1);
		place(300, 192);
		// SOFT2 opens the in-game menu (11) and SOFT1 resumes. Entry 2 opens the restart prompt
		// (12), and its SOFT2 puts the hero back at x 40.
		press(SOFT2);
		assertEquals(11, GameScreen.screenId);
		press(SOFT1);
		assertEquals(10, GameScreen.screenId);
		press(SOFT2);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(12, GameScreen.screenId);
		press(SOFT2);
		frame();
		assertEquals(10, GameScreen.screenId);
		assertEquals("restarted", 40, GameScreen.hero.posX >> 8);
		// Entry 3 toggles sound in place, and entry 4 opens help, whose SOFT1 returns to this menu
		// rather than the title. UP and FIRE then reach exit screen 3.
		press(SOFT2);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		boolean sound = GameScreen.soundOn;
		press(FIRE);
		assertEquals(!sound, GameScreen.soundOn);
		press(DOWN);
		press(FIRE);
		assertEquals(22, GameScreen.screenId);
		press(SOFT1);
		assertEquals(11, GameScreen.screenId);
		press(UP);
		press(FIRE);
		assertEquals(3, GameScreen.screenId);
		// exitRequested is cleared so the MIDlet keeps running. Entry 1 then asks before leaving
		// (27), and SOFT2 goes to the title.
		GameScreen.exitRequested = false;
		GameScreen.setScreen(11);
		GameScreen.selectedIndex = 1;
		press(FIRE);
		assertEquals(27, GameScreen.screenId);
		press(SOFT2);
		assertEquals(7, GameScreen.screenId);
		GameScreen.maxLevelReached = 2;
		press(RIGHT);
		press(FIRE);
		assertEquals("the level map's picture, though play left the map buffer clipped", 0x505050, pixel(frame(), 170, 100));
	}

	@Test
	public void pausingTheMidletPausesAndResumingOpensTheMenu() throws Exception {
		level(1);
		// as the emulator does when its window is minimised and restored
		MIDletBridge.getMIDletAccess(midlet()).pauseApp();
		// While paused, frame() leaves frameCounter unchanged; startApp reopens on the in-game
		// menu, and the next frame counts from 1.
		int counter = GameScreen.frameCounter;
		frame();
		assertEquals(counter, GameScreen.frameCounter);
		MIDletBridge.getMIDletAccess(midlet()).startApp();
		assertEquals(11, GameScreen.screenId);
		frame();
		assertEquals("painting again", 1, GameScreen.frameCounter);
	}
}
