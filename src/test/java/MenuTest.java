/*
 * Drives the in-game menu and the screens it opens through GameTest's key helpers, checking
 * game.state after each key and the player or config data the screen changes. Each test starts on
 * the field and first sets gold, bag contents or city values so the expected result is a fixed
 * number. Screens that only a script reaches are entered by setting game.state directly, after
 * calling the minigame's setup where it needs one.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The in-game menu and what it opens (list menus, info pages, city), recruiting, trade,
 * the minigames and the animation sequence.
 */
public class MenuTest extends GameTest {
	@Test
	public void menuEntriesOpenTheirScreensAndRightSoftGoesBack() throws Exception {
		toField();
		// The state each entry opens, in the row-major order openMenuEntry walks: entry 4 is one
		// DOWN (4 / 3 = 1) and one RIGHT (4 % 3 = 1), so state 29.
		int[] screens = { 4, 6, 11, 28, 29, 30, 45, 46, 47 };
		for (int n = 0; n < 9; n++) {
			openMenuEntry(n);
			assertEquals(screens[n], game.state);
			press(RIGHT_SOFT);
			// For entries 0 and 1 the first right soft only goes back to the menu, state 22, so a
			// second one is needed to reach the field.
			if (n < 2) {
				assertEquals(22, game.state);
				press(RIGHT_SOFT);
			}
			assertEquals(18, game.state);
		}
		// From wherever the menu leaves its cursor, one UP and one LEFT must land on entry 5,
		// whose screen is state 30.
		press(LEFT_SOFT);
		press(UP);
		press(LEFT);
		press(FIRE);
		assertEquals(30, game.state);
	}

	@Test
	public void listMenusUseEquipAndLearn() throws Exception {
		toField();
		ItemSlots bag = player.army.items;
		// A size of 0 empties the bag, so the list holds only the two items added next and shows
		// one name.
		bag.size = 0;
		bag.addItem(1, 2);
		bag.addItem(81, 1);
		// Starting this stat at 1 makes the use's effect exactly itemDef[1][15] added to it.
		player.army.stats[34] = 1;
		player.gold = 1000;
		openMenuEntry(3);
		assertEquals("[" + GameConfig.itemNames[1] + "]", java.util.Arrays.toString(GameConfig.menuTexts));
		// FIRE picks the first row and LEFT_SOFT confirms; one of the two items is used up.
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(1, bag.countItem(1));
		assertEquals(1 + GameConfig.itemDef[1][15], player.army.stats[34]);
		// Phase 2 holds for a while after a use and is back at 0 within 30 ticks.
		assertEquals(2, GameConfig.menuPhase);
		tick(30);
		assertEquals(0, GameConfig.menuPhase);
		press(RIGHT_SOFT);

		openMenuEntry(4);
		press(FIRE);
		press(LEFT_SOFT);
		// Item 81, the bag's second row, is the first row this list shows; equipping it sets all
		// three fields to 1.
		assertEquals(1, bag.rows[1][8]);
		assertEquals(1, player.army.skillSlots[0][1]);
		assertEquals(1, GameConfig.equipIndices[8]);
		tick(30);
		press(RIGHT_SOFT);

		openMenuEntry(5);
		press(DOWN);
		// After one DOWN the label shows skillDb[2], the skill FIRE then learns.
		assertEquals(GameConfig.skillDb[2], GameConfig.statLabel0);
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(1, player.army.skillLevels[2]);
		// Learning it cost 300 of the 1000 gold.
		assertEquals(700, player.gold);
	}

	@Test
	public void cityActionsPayAndRaiseTheCity() throws Exception {
		toField();
		int[] city = GameConfig.cityDef[player.cityIndex];
		// The cityDef column each of the five city actions raises, in list order; before keeps
		// their start values.
		int[] column = { 14, 11, 13, 5, 6 };
		int[] before = new int[5];
		for (int k = 0; k < 5; k++) {
			before[k] = city[column[k]];
		}
		// 100 gold is not enough for the first action: its value stays and the screen stays 47.
		player.gold = 100;
		openMenuEntry(8);
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(before[0], city[14]);
		assertEquals(47, game.state);
		// Action k lies k rows down, opens state 48 + k and returns to 47; the UP presses put the
		// cursor back on the top row. Gold ends at exactly 0, so the five payments add up to
		// 23000.
		player.gold = 23000;
		for (int k = 0; k < 5; k++) {
			for (int i = 0; i < k; i++) {
				press(DOWN);
			}
			press(FIRE);
			assertEquals(48 + k, game.state);
			press(LEFT_SOFT);
			assertEquals(47, game.state);
			assertTrue(city[column[k]] > before[k]);
			for (int i = 0; i < k; i++) {
				press(UP);
			}
		}
		assertEquals(0, player.gold);
		assertEquals(5, city[7]);
	}

	@Test
	public void recruitingAddsSoldiersAndPays() throws Exception {
		toField();
		player.gold = 1000;
		game.state = 27; // what the script's follow-up code 11 does
		// These presses move through the recruit screen's fields; three RIGHTs at the end set the
		// count to 3.
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(DOWN);
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		assertEquals(3, player.recruitMenu.count);
		int n = player.army.slotCount;
		// Confirming adds three army slots and returns to the field; the price is taken three
		// times.
		press(FIRE);
		assertEquals(18, game.state);
		assertEquals(n + 3, player.army.slotCount);
		assertEquals(35, player.army.cells[n][0]);
		assertEquals(2, player.army.cells[n][11]);
		assertEquals(3, player.army.soldierIds[35]);
		assertEquals(1000 - 3 * RecruitMenu.price(1), player.gold);
	}

	@Test
	public void tradeMovesGoodsAndSettlesThem() throws Exception {
		toField();
		// Goods go in the warehouse; openStorage moves them all onto the trade screen, leaving its
		// size at 0.
		player.warehouse.addItem(1, 5);
		player.warehouse.addItem(2, 1);
		player.gold = 1000;
		int had = player.army.items.countItem(2);
		player.openStorage();
		assertEquals(25, game.state);
		assertEquals(0, player.warehouse.size);
		// RIGHT then two FIREs move one item 2 across; pending holds its price as a negative
		// amount.
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		int price = GameConfig.itemDef[2][15];
		assertEquals(-price, player.storage.pending);
		assertEquals(1, player.storage.slots[1].countItem(2));
		// Two LEFT_SOFTs settle: gold drops by the price, the item joins the bag, and the
		// untouched item 1 goods go back to the warehouse.
		press(LEFT_SOFT);
		press(LEFT_SOFT);
		assertEquals(18, game.state);
		assertEquals(GameConfig.msgTradeDone, rendererField("scrollText"));
		assertEquals(1000 - price, player.gold);
		assertEquals(had + 1, player.army.items.countItem(2));
		assertEquals(5, player.warehouse.countItem(1));
		// A trade left unsettled puts the goods back in the store.
		player.openStorage();
		press(FIRE);
		// RIGHT_SOFT then LEFT_SOFT leaves without settling the move FIRE made.
		press(RIGHT_SOFT);
		press(LEFT_SOFT);
		assertEquals(18, game.state);
		assertEquals(5, player.warehouse.countItem(1));
	}

	@Test
	public void timingBarsEndWithTheirReward() throws Exception {
		toField();
		game.recruitData.start(); // what the script's follow-up code 7 does
		game.state = 23;
		int had = player.army.items.countItem(3);
		// Each row's first bar is set to span offsets 0 to 30, so FIRE, two ticks and FIRE stop
		// inside it (row state 2); three hits give one item 3.
		for (int row = 0; row < 3; row++) {
			game.recruitData.bars[row][0][0][0] = 0;
			game.recruitData.bars[row][0][0][1] = 30;
			press(FIRE);
			tick(2);
			press(FIRE);
			assertEquals(2, game.recruitData.states[row]);
		}
		tickUntil(18);
		assertEquals(had + 1, player.army.items.countItem(3));
		game.recruitData.start();
		game.state = 23;
		int gold = player.gold;
		// Without set bars the 40-tick stops may miss; the reward is 100 gold per hit, counted by
		// hits().
		for (int row = 0; row < 3; row++) {
			press(FIRE);
			tick(40);
		}
		tickUntil(18);
		assertEquals(gold + 100 * hits(), player.gold);
	}

	/**
	 * Counts rows whose stopped offset lies in its first bar's range, lower end included: with bar
	 * {0, 30}, offset 12 counts and 30 does not.
	 */
	private int hits() {
		int hits = 0;
		for (int row = 0; row < 3; row++) {
			int[] bar = game.recruitData.bars[row][0][0];
			hits += game.recruitData.offsets[row] >= bar[0] && game.recruitData.offsets[row] < bar[1] ? 1 : 0;
		}
		return hits;
	}

	@Test
	public void rouletteStopsAndItsCellCounts() throws Exception {
		toField();
		game.eventPanel.setup(24, 10, 0); // what the script's follow-up code 8 does
		game.state = 24;
		int gold = player.gold;
		press(FIRE);
		tick(40);
		press(FIRE);
		tickUntil(18);
		// The payout is 50 gold times the value of the cell the wheel stopped on.
		assertEquals(gold + 50 * game.eventPanel.getCellValue(), player.gold);
		assertNotNull(GameConfig.statusText);
	}

	@Test
	public void animationPlaysThenReturnsAndFireEndsIt() throws Exception {
		toField();
		game.state = 43; // what the script's follow-up code 9 does
		// After 10 ticks the animation still plays; left alone it returns to the field, and FIRE
		// ends it within a tick.
		tick(10);
		assertEquals(43, game.state);
		tickUntil(18);
		game.state = 43;
		press(FIRE);
		tick(1);
		assertEquals(18, game.state);
	}

	@Test
	public void snowFallsOverTheFieldInWinter() throws Exception {
		toField();
		// Month 1 is checked first because the snow depends on it; particles is read by
		// reflection, and a nonzero sum of first values means at least one particle is live.
		assertEquals(1, GameClock.month);
		tick(3);
		Field field = StatusBar.class.getDeclaredField("particles");
		field.setAccessible(true);
		int[][] particles = (int[][]) field.get(game.statusBar);
		assertNotNull(particles);
		int live = 0;
		for (int[] particle : particles) {
			live += particle[0];
		}
		assertTrue(live > 0);
	}
}
