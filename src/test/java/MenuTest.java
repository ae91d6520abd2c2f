/*
 * Drives the menus through the GameTestBase helpers (frame, press, title, level) and checks
 * GameScreen's static fields after each key. Most tests begin with title() or setScreen(7), and
 * several set maxLevelReached or savedLevel directly, which decides whether Continue is offered.
 * These fields are static and outlive each test, so a3 clears allLevelsOpen and b4 leaves soundOn
 * false. NAME_ASCENDING keeps the a, b and z prefixes in order, so the exit test that ends the
 * MIDlet runs last.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start, the title and what it opens. Each test starts on the title; exit comes last since
// it ends the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestBase {
	@Test
	public void a1StartLoadsThenShowsTheTitle() {
		// Before any frame the start screen id is 1; the loop then steps frames until screen 7
		// appears or 100 frames pass.
		assertEquals(1, GameScreen.screenId);
		int shown = 0;
		for (int i = 0; i < 100 && GameScreen.screenId != 7; ++i) {
			frame();
			// Only frames on screen 0 with progress strictly between 0 and 100 count, so more than
			// 10 of them proves the bar was drawn at intermediate values rather than jumping from
			// empty to full.
			if (GameScreen.screenId == 0 && GameScreen.loadProgress > 0 && GameScreen.loadProgress < 100) {
				++shown;
			}
		}
		assertTrue("the bar is shown growing", shown > 10);
		assertEquals(7, GameScreen.screenId);
		assertEquals("\u65b0\u6e38\u620f", GameScreen.textTable[0]);
		// Every shared glyph set up to sharedSpriteCount must be loaded once the title shows.
		for (int i = 0; i < GameScreen.sharedSpriteCount; ++i) {
			assertNotNull(GameScreen.glyphSets[i]);
		}
		// One extra frame lets the title place its hero; posX carries 8 fraction bits, so >> 8
		// gives whole pixels.
		frame();
		// the hero idles on the title picture
		assertEquals(143, GameScreen.hero.posX >> 8);
		assertEquals(2, GameScreen.hero.state);
	}

	@Test
	public void a2TitleMenuSkipsContinueUntilALevelIsReached() {
		title();
		// With maxLevelReached 1, RIGHT from entry 0 skips entry 1 and lands on 2, and LEFT
		// returns to 0.
		GameScreen.maxLevelReached = 1;
		press(RIGHT);
		assertEquals(2, GameScreen.selectedIndex);
		press(LEFT);
		assertEquals(0, GameScreen.selectedIndex);
		// Seven RIGHT presses would pass the last entry, but the index stays at 5, so the menu
		// clamps instead of wrapping.
		for (int i = 0; i < 7; ++i) {
			press(RIGHT);
		}
		assertEquals("stops at Exit", 5, GameScreen.selectedIndex);
		// Three LEFT steps go 5, 4, 3, 2, and SOFT2 on entry 2 opens screen 22, the same screen
		// the help test reaches.
		press(LEFT);
		press(LEFT);
		press(LEFT);
		press(SOFT2);
		assertEquals(22, GameScreen.screenId);
	}

	@Test
	public void a3CodeOpensEveryLevel() {
		title();
		GameScreen.maxLevelReached = 1;
		GameScreen.savedLevel = 0;
		// Typing 7, 9, 7, 9 on the title sets allLevelsOpen, after which RIGHT stops at entry 1
		// even though maxLevelReached is still 1.
		press('7');
		press('9');
		press('7');
		press('9');
		assertTrue(GameScreen.allLevelsOpen);
		press(RIGHT);
		assertEquals(1, GameScreen.selectedIndex);
		press(FIRE);
		assertEquals(8, GameScreen.screenId);
		// On the level list, LEFT from entry 0 wraps to 11, the last of 12 levels, and FIRE loads
		// it as levelIndex 11.
		press(LEFT);
		assertEquals(11, GameScreen.selectedIndex);
		press(FIRE);
		assertEquals(9, GameScreen.screenId);
		assertEquals(11, GameScreen.levelIndex);
		// The flag is static, so it is cleared to keep later tests on the normal menu.
		GameScreen.allLevelsOpen = false;
	}

	@Test
	public void a4NewGameAsksBeforeOverwritingTheRecord() throws Exception {
		// Every record in store r is deleted, and the store is closed again before the game opens
		// it, so New Game sees no save.
		RecordStore store = RecordStore.openRecordStore("r", true);
		RecordEnumeration en = store.enumerateRecords(null, null, false);
		while (en.hasNextElement()) {
			store.deleteRecord(en.nextRecordId());
		}
		store.closeRecordStore();
		title();
		press(FIRE);
		assertEquals("no record: straight to level 1", 9, GameScreen.screenId);
		assertEquals(0, GameScreen.levelIndex);
		title();
		// With gold 50, FIRE on New Game opens confirmation screen 28. SOFT1 backs out with gold
		// untouched, and SOFT2 accepts, resetting gold to 200 and maxLevelReached to 1 before
		// level index 0 loads.
		Hero.gold = 50;
		press(FIRE);
		assertEquals(28, GameScreen.screenId);
		press(SOFT1);
		assertEquals(7, GameScreen.screenId);
		assertEquals(50, Hero.gold);
		press(FIRE);
		press(SOFT2);
		assertEquals(9, GameScreen.screenId);
		assertEquals(200, Hero.gold);
		assertEquals(1, GameScreen.maxLevelReached);
	}

	@Test
	public void a5ContinueMovesAmongReachedLevels() {
		title();
		// Three reached levels with savedLevel 1: the list opens on entry 1, and two RIGHT presses
		// go 1, 2, 0, wrapping within the reached levels.
		GameScreen.maxLevelReached = 3;
		GameScreen.savedLevel = 1;
		press(RIGHT);
		press(FIRE);
		assertEquals(8, GameScreen.screenId);
		assertEquals(1, GameScreen.selectedIndex);
		press(RIGHT);
		press(RIGHT);
		assertEquals("wraps within the 3 reached levels", 0, GameScreen.selectedIndex);
		press(SOFT1);
		assertEquals(7, GameScreen.screenId);
		// After SOFT1 returns to the title, the same route reopens the list; LEFT moves from entry
		// 1 to 0, and FIRE loads index 0.
		press(RIGHT);
		press(FIRE);
		press(LEFT);
		press(FIRE);
		assertEquals(9, GameScreen.screenId);
		assertEquals(0, GameScreen.levelIndex);
	}

	@Test
	public void b1HelpTurnsItsThreePages() {
		title();
		GameScreen.maxLevelReached = 1;
		press(RIGHT);
		press(FIRE);
		assertEquals(22, GameScreen.screenId);
		// Help pages wrap both ways over 0..2, and leaving with SOFT1 resets helpPage to 0 for the
		// next visit.
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, GameScreen.helpPage);
		press(RIGHT);
		assertEquals(0, GameScreen.helpPage);
		press(LEFT);
		assertEquals(2, GameScreen.helpPage);
		press(SOFT1);
		assertEquals(7, GameScreen.screenId);
		assertEquals(0, GameScreen.helpPage);
	}

	@Test
	public void b2AboutShowsTheVersion() {
		title();
		GameScreen.maxLevelReached = 1;
		// Entry 2 is set directly, so one RIGHT reaches entry 3, which opens screen 6.
		GameScreen.selectedIndex = 2;
		press(RIGHT);
		press(FIRE);
		assertEquals(6, GameScreen.screenId);
		// Text 32 must hold the escaped prefix followed at once by the descriptor's
		// MIDlet-Version, framed by '|' on both sides; indexOf > 0 also rules out a match at the
		// very start.
		String version = midlet().getAppProperty("MIDlet-Version");
		assertNotNull(version);
		assertTrue(GameScreen.textTable[32].indexOf("|\u7248\u672c\u53f7" + version + "|") > 0);
		press(FIRE);
		assertEquals(7, GameScreen.screenId);
	}

	@Test
	public void b3SettingsToggleSound() {
		title();
		GameScreen.selectedIndex = 4;
		// The starting state is kept so the test can check that FIRE flips it and a second FIRE
		// flips it back.
		boolean sound = GameScreen.soundOn;
		press(FIRE);
		assertEquals(18, GameScreen.screenId);
		press(FIRE);
		assertEquals(!sound, GameScreen.soundOn);
		press(FIRE);
		assertEquals(sound, GameScreen.soundOn);
		press(SOFT1);
		assertEquals(7, GameScreen.screenId);
	}

	@Test
	public void b4MusicFollowsTheScreenOnlyWithSound() {
		// With sound on, the title starts track 0. Turning sound off in settings and leaving with
		// SOFT1 must drop the player to null, and with sound back on, level(2) selects track 2.
		GameScreen.soundOn = true;
		GameScreen.setScreen(7);
		frame();
		assertEquals(0, GameScreen.midiTrack);
		assertNotNull(GameScreen.midiPlayer);
		GameScreen.selectedIndex = 4;
		press(FIRE);
		press(FIRE);
		assertFalse(GameScreen.soundOn);
		press(SOFT1);
		assertNull("no music with sound off", GameScreen.midiPlayer);
		GameScreen.soundOn = true;
		level(2);
		assertEquals(2, GameScreen.midiTrack);
		// soundOn is static and is left false so later tests run without music.
		GameScreen.soundOn = false;
	}

	@Test
	public void z9ExitEndsTheMidlet() throws Exception {
		title();
		// Index 4 plus RIGHT reaches entry 5. FIRE sets exitRequested and screen 3, but ended()
		// stays false until runSerially has run.
		GameScreen.selectedIndex = 4;
		press(RIGHT);
		press(FIRE);
		assertEquals(3, GameScreen.screenId);
		assertTrue(GameScreen.exitRequested);
		assertFalse(ended());
		runSerially();
		assertTrue(ended());
	}
}
