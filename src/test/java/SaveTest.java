/*
 * Drives saving and loading through the menus, the talk script and the title screen, then checks
 * what a load gives back: the player, the clock, quests, actors and a merchant's stock. Also
 * covers the slot prompts, the global progress record across a restart, and the achievement
 * screen. Saves go to the new in-memory record store MidletRunner gives each test, so every test
 * starts with empty slots.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Save and load, the global record and the achievements.
 */
public class SaveTest extends GameTest {
	/** Walks up to Xiahou Dun, talks to him and picks the third option, the save. */
	void openSaveFromScript() {
		walkToXiahouDun();
		talkAndSave();
	}

	void walkToXiahouDun() {
		hold(LEFT, 4);
		hold(UP, 20);
	}

	void talkAndSave() {
		press(FIRE);
		tick(40);
		press(FIRE);
		tick(40);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// Keeps firing every five ticks until the save slots (state 11) open, failing after 50
		// tries.
		for (int i = 0; game.state != 11; i++) {
			assertTrue(i < 50);
			tick(5);
			press(FIRE);
		}
	}

	@Test
	public void aSaveFollowedByALoadGivesBackTheSameGame() throws Exception {
		toField();
		// A look at the merchant's goods, left without buying, then the menu's save.
		talkToMerchant();
		press(FIRE);
		assertEquals(25, game.state);
		press(FIRE);
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		assertEquals(18, game.state);
		openMenuEntry(2);
		assertEquals(11, game.state);
		int gold = player.gold;
		int x = player.army.attrs[9];
		int y = player.army.attrs[10];
		int stock = player.actors[21].items.size;
		// The clock is moved on before saving; the month after that is the one a load must bring
		// back.
		GameClock.advanceDays(40);
		int month = GameClock.month;
		press(FIRE);
		assertEquals(13, game.state);
		press(FIRE);
		assertEquals(18, game.state);
		// The save marks slot 0 as used.
		assertEquals(1, GameCanvas.progress.slots[0][1]);

		// These changes come after the save, so the load must undo them: the gold and the item 154
		// count come back to their saved values.
		player.gold = 0;
		player.army.items.selectItem(154, 3);
		// State 2 is the title; RIGHT and FIRE open the load slots (state 9).
		game.setState((short) 2);
		press(RIGHT);
		press(FIRE);
		assertEquals(9, game.state);
		press(FIRE);
		tickUntil(18);
		player = game.player;
		assertEquals(gold, player.gold);
		assertEquals(1, player.mapId);
		assertEquals(x, player.army.attrs[9]);
		assertEquals(y, player.army.attrs[10]);
		assertEquals(month, GameClock.month);
		assertEquals(3, player.army.items.countItem(154));
		assertEquals(1, player.army.skillLevels[41]);
		assertEquals(2, player.dialog.scriptDefs[1][1]);
		assertTrue(player.questLog.isAccepted(1));
		assertEquals(6, player.actors[20].attrs[9]);
		// The merchant keeps his stock.
		assertTrue(stock > 0);
		assertEquals(stock, player.actors[21].items.size);
	}

	@Test
	public void aUsedSlotAsksBeforeItIsOverwrittenAndAnEmptyOneCannotLoad() throws Exception {
		toField();
		openSaveFromScript();
		press(FIRE);
		press(FIRE);
		talkAndSave();
		// The second save in the same slot asks first (state 12); LEFT_SOFT accepts and saves
		// (state 13).
		press(FIRE);
		assertEquals(12, game.state);
		press(LEFT_SOFT);
		assertEquals(13, game.state);
		game.setState((short) 2);
		press(RIGHT);
		press(FIRE);
		// DOWN picks the empty second slot, which refuses to load (state 10); FIRE returns to the
		// slot list.
		press(DOWN);
		press(FIRE);
		assertEquals(10, game.state);
		press(FIRE);
		assertEquals(9, game.state);
	}

	@Test
	public void theGlobalRecordOutlastsARestart() throws Exception {
		toField();
		GameCanvas.progress.storyDone[0] = 1;
		GameCanvas.progress.counters[8] = 1234;
		// The record is saved, then the game restarts in the same test, keeping its record store;
		// the values must come back.
		game.saveGlobal();
		startToTitle();
		assertEquals(1, GameCanvas.progress.storyDone[0]);
		assertEquals(1234, GameCanvas.progress.counters[8]);
	}

	@Test
	public void anEarnedAchievementShowsItsScreenAndTheScoreScreenShowsTheScore() throws Exception {
		toField();
		int score = GameCanvas.progress.counters[8];
		player.addItem(player.army, 134, 1);
		player.addItem(player.army, 135, 1);
		player.addItem(player.army, 136, 1);
		assertEquals(18, game.state);
		// The fourth item completes achievement 19: its screen opens, row 19 is marked and the
		// score rises. A repeat item does not open it again.
		player.addItem(player.army, 161, 1);
		assertEquals(39, game.state);
		assertEquals(1, GameCanvas.saveData.table[19][6]);
		assertTrue(GameCanvas.progress.counters[8] > score);
		press(RIGHT_SOFT);
		assertEquals(18, game.state);
		player.addItem(player.army, 161, 1);
		assertEquals(18, game.state);
	}
}
