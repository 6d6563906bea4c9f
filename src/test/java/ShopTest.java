import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The shop and the paid purchases, with the billing stand-in. */
public class ShopTest extends GameTest {
	@After
	public void clearSetting() {
		System.clearProperty("platform.type");
	}

	@Test
	public void itemTabBuysWithCoins() throws Exception {
		toField();
		press(RIGHT_SOFT);
		assertEquals(37, game.state);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		int price = GameConfig.itemDef[155][7];
		game.player.coins = price - 1;
		press(LEFT_SOFT);
		assertEquals("\u4e50\u5e01\u4e0d\u8db3!", toast()); // not enough coins
		game.player.coins = price;
		ItemSlots bag = game.player.army.items;
		int used = bag.size;
		bag.size = bag.rows.length;
		press(LEFT_SOFT);
		assertEquals("\u80cc\u5305\u5df2\u7ecf\u6ee1\u4e86!", toast()); // bag full
		bag.size = used;
		assertEquals(0, bag.countItem(155));
		press(LEFT_SOFT);
		assertEquals(1, game.player.army.items.countItem(155));
		assertEquals(0, game.player.coins);
		press(RIGHT_SOFT);
		assertEquals(18, game.state);
	}

	@Test
	public void paidPurchasesFailWhileTheBillingAnswersUnpaid() throws Exception {
		toField();
		int gold = game.player.gold, coins = game.player.coins, stat = game.player.army.stats[36];
		press(RIGHT_SOFT);
		press(LEFT_SOFT); // tab 0: coins
		assertSendsAndFails();
		press(DOWN);
		press(LEFT_SOFT); // tab 1: the stat
		assertSendsAndFails();
		press(RIGHT_SOFT);
		// Gold: the merchant's second choice.
		talkToMerchant();
		press(DOWN);
		press(FIRE);
		tick(1);
		assertEquals(35, game.state);
		press(LEFT_SOFT);
		assertSendsAndFails();
		assertEquals(18, game.state);
		game.setState((short) 34); // revive stones, from game over
		press(LEFT_SOFT);
		assertSendsAndFails();
		assertEquals(gold, game.player.gold);
		assertEquals(coins, game.player.coins);
		assertEquals(stat, game.player.army.stats[36]);
		assertEquals(0, game.player.army.items.countItem(40));
	}

	@Test
	public void paidPurchasesGiveTheirRewards() throws Exception {
		toField();
		setPaid();
		int gold = game.player.gold, coins = game.player.coins, stat = game.player.army.stats[36];
		buy(1);
		buy(2);
		buy(3);
		buy(4);
		assertEquals(gold + 2000, game.player.gold);
		assertEquals(coins + 200, game.player.coins);
		assertEquals(stat + 1, game.player.army.stats[36]);
		assertEquals(4, game.player.army.items.countItem(40));
	}

	@Test
	public void goldOnHandsetFamilyZeroResumesAHalfPaidPurchase() throws Exception {
		System.setProperty("platform.type", "0");
		toField();
		int gold = game.player.gold;
		GameCanvas.progress.counters[2] = 1; // one of the two messages was paid before
		setPaid();
		buy(1);
		assertEquals(2, GameCanvas.progress.counters[2]);
		assertEquals(gold + 2000, game.player.gold);
	}

	private void assertSendsAndFails() {
		assertEquals(1, GameConfig.netState); // the sending box
		tick(1);
		assertEquals(2, GameConfig.netState);
		assertEquals(2, GameConfig.smsResult); // the failure message
		press(FIRE);
		assertEquals(0, GameConfig.netState);
	}

	// Starts a purchase as its screen's left soft key does and lets the start send it.
	private void buy(int id) {
		GameConfig.netState = 1;
		GameConfig.dialogIndex = id;
		tick(2);
		assertEquals(3, GameConfig.smsResult);
		press(FIRE);
	}

	// The billing stand-in answers paid from here on.
	private static void setPaid() throws Exception {
		Field answer = Sms.class.getDeclaredField("answer");
		answer.setAccessible(true);
		answer.setInt(null, 3);
	}
}
