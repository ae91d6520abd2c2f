/*
 * Opens the shop from a running level with SOFT1, after stats() has set gold, health, attack power
 * and both item counts, then checks prices, caps and the record written to store r. While the shop
 * is open, each of these values keeps the working amount in its upper 16 bits above the committed
 * one, so the checks shift by 16. SOFT2 commits and saves; SOFT1 drops the working values.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The upgrade shop and the save record.
public class ShopTest extends GameTestBase {
	static void stats(int gold, int health, int power, int first, int second) {
		Hero.gold = gold;
		Hero.maxHealth = health;
		GameScreen.attackPower = power;
		Hero.firstItemCount = first;
		Hero.secondItemCount = second;
	}

	@Test
	public void shopBuysAtItsPricesAndSavesTheRecord() throws Exception {
		level(1);
		stats(40, 3, 0, 0, 0);
		press(SOFT1);
		assertEquals(13, GameScreen.screenId);
		// Health 3 reads as 3 << 16 | 3 = 0x30003 as soon as the shop opens.
		assertEquals("working value packed above the committed one", 0x30003, Hero.maxHealth);
		// Two RIGHT presses on the health row raise it to 5 for 5 then 10 gold, 40 to 25. LEFT
		// sells the last one back, 25 + 10 = 35, and three more rows at 5 each leave 20.
		press(RIGHT);
		press(RIGHT);
		assertEquals(5, Hero.maxHealth >> 16);
		assertEquals("5 then 10 gold", 25, Hero.gold >> 16);
		press(LEFT);
		assertEquals(35, Hero.gold >> 16);
		for (int i = 0; i < 3; ++i) {
			press(DOWN);
			press(RIGHT);
		}
		assertEquals(20, Hero.gold >> 16);
		press(SOFT2);
		assertEquals(10, GameScreen.screenId);
		assertEquals(4, Hero.maxHealth);
		assertEquals(4, GameScreen.hero.health);
		assertEquals(1, GameScreen.attackPower);
		assertEquals(1, Hero.firstItemCount);
		assertEquals(1, Hero.secondItemCount);
		// The whole 17-byte record is compared, so any change to the save layout must change this
		// array as well.
		RecordStore store = RecordStore.openRecordStore("r", false);
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 20, 4, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1 }, record);
	}

	@Test
	public void shopKeepsItsCapsAndCancels() {
		level(1);
		// Five gold is below the fifth heart's price of 10, so nothing is bought and text 28
		// shows. With health 8 and power 5, the caps hold, LEFT cannot go below the committed
		// value, and the first item takes the last 5 gold, leaving none for the second.
		stats(5, 4, 5, 0, 0);
		press(SOFT1);
		press(RIGHT);
		assertEquals("the fifth heart costs 10", 4, Hero.maxHealth >> 16);
		assertEquals(5, Hero.gold >> 16);
		assertEquals(GameScreen.textTable[28], GameScreen.dialogText);
		press(SOFT1);
		stats(5, 8, 5, 0, 0);
		press(SOFT1);
		press(RIGHT);
		assertEquals("health stops at 8", 8, Hero.maxHealth >> 16);
		press(LEFT);
		assertEquals("nothing bought is sold back", 8, Hero.maxHealth >> 16);
		press(DOWN);
		press(RIGHT);
		assertEquals("whip stops at 5", 5, GameScreen.attackPower >> 16);
		press(DOWN);
		press(RIGHT);
		assertEquals(1, Hero.firstItemCount >> 16);
		press(DOWN);
		press(RIGHT);
		assertEquals(0, Hero.secondItemCount >> 16);
		assertEquals(GameScreen.textTable[28], GameScreen.dialogText);
		// SOFT1 cancels, so the bought item and the spent gold are both rolled back.
		press(SOFT1);
		assertEquals(10, GameScreen.screenId);
		assertEquals(0, Hero.firstItemCount);
		assertEquals(5, Hero.gold);
	}

	@Test
	public void recordOutlivesARestart() {
		level(1);
		// Opening the shop and confirming saves these values. They are then overwritten, and
		// restarting the level from the in-game menu reads them back, with savedLevel 1 from the
		// running level.
		stats(77, 5, 2, 3, 4);
		GameScreen.soundOn = true;
		GameScreen.maxLevelReached = 6;
		press(SOFT1);
		press(SOFT2);
		stats(0, 3, 0, 0, 0);
		GameScreen.soundOn = false;
		GameScreen.maxLevelReached = 1;
		// restarting the level reads the record back, as the start does
		press(SOFT2);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(SOFT2);
		assertEquals(77, Hero.gold);
		assertEquals(5, Hero.maxHealth);
		assertEquals(2, GameScreen.attackPower);
		assertEquals(3, Hero.firstItemCount);
		assertEquals(4, Hero.secondItemCount);
		assertEquals(6, GameScreen.maxLevelReached);
		assertEquals(1, GameScreen.savedLevel);
		assertTrue(GameScreen.soundOn);
	}
}
