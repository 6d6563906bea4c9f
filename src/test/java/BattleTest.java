import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Battles: a battle starts and runs, the hero's attacks, skills, weapon sets, guard and
 * dash, the command menu and the full charge, the result screen and its rewards, level-up, game
 * over and the revive stone; then the combat rules these rest on.
 */
public class BattleTest extends GameTest {
	Palette battle;
	Unit hero, foe;

	/** A new game past its opening script: the hero on the field. */
	void toHeroAndFoe() throws Exception {
		toField();
		hero = player.army;
		foe = player.actors[22];
	}

	/** Puts an item in the hero's bag and returns its entry. */
	int give(int item) {
		hero.items.addItem(item, 1);
		return hero.items.size - 1;
	}

	/** Puts an item in the hero's bag, worn. */
	void wear(int item) {
		hero.items.rows[give(item)][8] = 1;
	}

	/** Starts a battle of the given type against actor 22, the enemy general. */
	void fight(int type) {
		player.startBattle(type, foe);
		battle = player.selector;
		assertEquals(19, game.state);
	}

	/** The hero walks right until the advancing enemy general is next to him. */
	void closeIn() {
		canvas.keyPressed(RIGHT);
		for (int i = 0; foe.state[7] - hero.state[7] > 70; i++) {
			assertTrue(i < 600);
			tick(1);
		}
		canvas.keyReleased(RIGHT);
		tick(8);
		// No luck in the rolls: no crits, no dodges.
		hero.stats[48] = hero.stats[49] = foe.stats[48] = foe.stats[49] = 0;
	}

	/** The enemy next to the hero holds his blows (his decision timer never runs out). */
	void holdFoe() {
		foe.state[19] = 100000;
	}

	/** Presses fire until the enemy general's HP changes; returns the loss. */
	int strike(int key) {
		int hp = foe.state[9];
		for (int i = 0; foe.state[9] == hp; i++) {
			assertTrue(i < 40);
			press(key);
			tick(3);
		}
		return hp - foe.state[9];
	}

	/** Runs ticks until the enemy's blow lands on the hero; returns the loss. */
	int blow() {
		int hp = hero.state[9];
		for (int i = 0; hero.state[9] == hp; i++) {
			assertTrue(i < 600);
			tick(1);
		}
		return hp - hero.state[9];
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** A soldier's cell record: type 31 at the cell, full HP, blade, in command group g. */
	static int[] soldier(int col, int row, int g) {
		return new int[] { 31, col, row, 0, 120, 120, 0, 0, 81, 0, 100, g };
	}

	@Test
	public void aDuelStartsAndBothSidesAdvance() throws Exception {
		toHeroAndFoe();
		fight(1);
		hero = battle.player;
		assertSame(foe, battle.enemy);
		int heroX = hero.state[7], foeX = foe.state[7];
		hold(RIGHT, 20);
		assertTrue(hero.state[7] > heroX + 50);
		assertTrue(foe.state[7] < foeX - 50);
		assertEquals(1, GameConfig.gameState);
	}

	@Test
	public void fireAndSkillsHitTheEnemy() throws Exception {
		toHeroAndFoe();
		hero.stats[25] = 41;
		fight(1);
		closeIn();
		holdFoe();
		// 30 attack against 20 defense at full morale: 30 * 50 / 120.
		assertEquals(12, strike(FIRE));
		assertEquals(2, foe.state[2]);
		int energy = hero.state[11];
		// Skill 41 (key 7): power 60 + 15 per level, 10 energy.
		hero.skillLevels[41] = 1;
		tick(20);
		assertEquals(75 * 50 / 120, strike('7'));
		assertTrue(hero.state[11] <= energy - 10 + 1);
		// A second use within the cooldown is refused with the game's message.
		tick(20);
		press('7');
		assertEquals(GameConfig.msgCooldown, toast());
	}

	@Test
	public void wornWeaponsAddTheirBonusAndABowShootsArrowsUntilNoneAreLeft() throws Exception {
		toHeroAndFoe();
		wear(82);
		wear(97);
		wear(91);
		fight(1);
		// Sword and shield: their bonuses add to attack and defence.
		assertEquals(2, hero.state[36]);
		assertEquals(hero.stats[46] + GameConfig.itemDef[82][15], hero.state[13]);
		assertEquals(hero.stats[47] + GameConfig.itemDef[97][15], hero.state[14]);
		// Key 2 changes to the second weapon set: the bow.
		press('2');
		assertEquals(91, hero.state[39]);
		assertEquals(4, hero.state[36]);
		assertEquals(hero.stats[46] + GameConfig.itemDef[91][15], hero.state[13]);
		int arrows = GameConfig.arrowCount;
		press(FIRE);
		tick(3);
		assertEquals(arrows - 1, GameConfig.arrowCount);
		EffectPool pool = (EffectPool) get(battle, "projectiles");
		assertEquals(1, pool.activeCounts[0]);
		GameConfig.arrowCount = 0;
		tick(10);
		press(FIRE);
		assertEquals("\u6ca1\u6709\u7bad\u4e86\uff01", toast());
	}

	@Test
	public void guardNeedsAShieldAndADashNeedsAMount() throws Exception {
		toHeroAndFoe();
		fight(1);
		canvas.keyPressed('1');
		tick(1);
		assertEquals("\u53ea\u6709\u914d\u76fe\u724c\u624d\u80fd\u9632\u5fa1\uff01", toast());
		canvas.keyReleased('1');
		press(RIGHT);
		press(RIGHT);
		assertEquals("\u6ca1\u6709\u5750\u9a91\uff0c\u4e0d\u80fd\u51b2\u649e!", toast());

		// Blade and shield, and a horse.
		wear(81);
		wear(96);
		wear(61);
		fight(1);
		assertEquals(7, hero.state[36]);
		// His blows are all plain ones: no skills in his slots.
		foe.stats[25] = foe.stats[26] = foe.stats[27] = 0;
		closeIn();
		int full = blow();
		canvas.keyPressed('1');
		for (int i = 0; hero.state[2] != 7; i++) {
			assertTrue(i < 100);
			tick(1);
		}
		// A guarded blow takes 30 - 2 * 10 percent, 10 being the hero's guard skill (29).
		hero.skillLevels[29] = 10;
		assertEquals(full * 10 / 100, blow());
		canvas.keyReleased('1');
		tick(2);
		GameConfig.stamina = 1000;
		press(RIGHT);
		press(RIGHT);
		assertEquals(5, hero.state[2]);
		assertTrue(GameConfig.stamina < 1000);
	}

	@Test
	public void theCommandMenuOrdersAGroupAndTheChargeLocksIt() throws Exception {
		toHeroAndFoe();
		hero.cells[0] = soldier(12, 3, 1);
		hero.slotCount = 1;
		foe.cells[0] = soldier(10, 3, 1);
		foe.slotCount = 1;
		fight(3);
		Unit ours = battle.units[2];
		assertEquals(12, ours.state[5]);
		// Left soft opens the menu and pauses the battle.
		press(LEFT_SOFT);
		assertTrue(battle.paused);
		int foeX = foe.state[7];
		tick(10);
		assertEquals(foeX, foe.state[7]);
		// Group 1 (row 1): advance.
		press(DOWN);
		press(RIGHT);
		assertEquals(2, battle.unitModes[1]);
		press(LEFT_SOFT);
		assertFalse(battle.paused);
		tick(30);
		assertTrue(ours.state[5] > 12);
		// Right soft asks for the full charge, left soft confirms: the menu is locked.
		press(RIGHT_SOFT);
		assertEquals(26, game.state);
		press(LEFT_SOFT);
		assertEquals(19, game.state);
		assertTrue(battle.locked);
		press(LEFT_SOFT);
		assertFalse(battle.paused);
		press(RIGHT_SOFT);
		assertEquals(19, game.state);
	}

	@Test
	public void aWinShowsTheResultAndKeyZeroBringsTheRewards() throws Exception {
		toHeroAndFoe();
		fight(1);
		int gold = player.gold, exp = hero.stats[43];
		closeIn();
		foe.state[9] = 1;
		strike(FIRE);
		tickUntil(14);
		assertEquals(2, GameConfig.battleResult);
		assertEquals("1", GameConfig.fieldValue4);
		assertTrue(battle.starRating > 0);
		// Key 0 waits until the lines have counted up.
		press('0');
		assertEquals(14, game.state);
		tick(70);
		int score = GameCanvas.progress.counters[8];
		press('0');
		// The stars add to the score, which the score screen shows; back to the field.
		assertEquals(40, game.state);
		assertEquals(score + 100 * battle.starRating, GameCanvas.progress.counters[8]);
		press(RIGHT_SOFT);
		assertEquals(18, game.state);
		assertNull(player.selector);
		// 5 gold for a duel and the general's kill reward (10), which is also his experience.
		assertEquals(gold + 5 + 10, player.gold);
		assertEquals(exp + 10, hero.stats[43]);
		assertEquals(1, player.winCount);
	}

	@Test
	public void enoughExperienceLeadsToTheLevelUpScreen() throws Exception {
		toHeroAndFoe();
		hero.stats[43] = 95;
		fight(1);
		closeIn();
		foe.state[9] = 1;
		strike(FIRE);
		tickUntil(14);
		tick(70);
		press('0');
		assertEquals(15, game.state);
		assertEquals(1, hero.stats[36]);
		int wit = hero.stats[20];
		press(DOWN);
		press(FIRE);
		assertEquals(wit + 1, hero.stats[20]);
		assertEquals(hero.stats[45], hero.stats[35]);
		assertEquals(18, game.state);
	}

	@Test
	public void aLossLeadsToGameOverWhereAReviveStoneHelps() throws Exception {
		toHeroAndFoe();
		hero.items.addItem(40, 1);
		fight(1);
		closeIn();
		hero.state[9] = 1;
		for (int i = 0; game.state == 19; i++) {
			assertTrue(i < 400);
			tick(1);
		}
		assertEquals(3, GameConfig.battleResult);
		assertEquals(0, battle.starRating);
		tick(70);
		press('0');
		assertEquals(31, game.state);
		hero.stats[34] = 1;
		press(LEFT_SOFT);
		assertEquals(18, game.state);
		assertEquals(0, hero.items.countItem(40));
		assertEquals(hero.stats[44], hero.stats[34]);

		// With no stone left, game over offers to buy some.
		fight(1);
		closeIn();
		hero.state[9] = 1;
		tickUntil(14);
		tick(70);
		press('0');
		press(LEFT_SOFT);
		assertEquals(33, game.state);
	}

	@Test
	public void hitsFollowMoraleShieldsAndTheLuckRolls() throws Exception {
		toHeroAndFoe();
		fight(1);
		closeIn();
		holdFoe();
		EffectTable numbers = (EffectTable) get(battle, "effects");
		// A crit doubles the damage and shows the crit mark (kind 2).
		hero.stats[49] = 100;
		assertEquals(24, strike(FIRE));
		assertEquals(2, numbers.table[numbers.table[2][0] == 2 ? 2 : 1][0]);
		hero.stats[49] = 0;
		// A dodge takes nothing and shows the miss mark (kind 4).
		foe.stats[48] = 100;
		int hp = foe.state[9];
		tick(20);
		press(FIRE);
		boolean miss = false;
		for (int t = 0; t < 15; t++) {
			tick(1);
			for (int[] n : numbers.table) {
				miss |= n[0] == 4;
			}
		}
		assertTrue(miss);
		assertEquals(hp, foe.state[9]);
		foe.stats[48] = 0;
		// A shield blocks every hit while it lasts.
		foe.state[42] = 100;
		tick(20);
		press(FIRE);
		tick(10);
		assertEquals(hp, foe.state[9]);
		foe.state[42] = 0;
		// Higher enemy morale raises its defense: 20 * 200 / 100 = 40, so 30 * 50 / 140.
		Field morale = Palette.class.getDeclaredField("enemyMorale");
		morale.setAccessible(true);
		morale.setInt(battle, 200);
		tick(20);
		assertEquals(10, strike(FIRE));
	}

	@Test
	public void aKilledUnitDiesFreesItsCellAndLowersItsSidesMorale() throws Exception {
		toHeroAndFoe();
		// The soldier in front on the hero's row (0), the general behind him on row 5.
		foe.cells[0] = soldier(0, 0, 1);
		foe.slotCount = 1;
		foe.subSlots[0] = new int[] { 1, 5 };
		fight(3);
		Unit soldier = battle.units[3];
		int[][] cells = (int[][]) get(battle, "occupancy");
		assertEquals(3, cells[0][40]);
		// The soldier stands at the enemy's front line; the hero walks up to it.
		foe = soldier;
		closeIn();
		holdFoe();
		soldier.state[9] = 1;
		strike(FIRE);
		assertEquals(4, soldier.state[2]);
		assertEquals(98, ((Integer) get(battle, "enemyMorale")).intValue());
		assertEquals(101, ((Integer) get(battle, "playerMorale")).intValue());
		tick(30);
		assertEquals(0, soldier.state[18]);
		assertEquals(0, cells[soldier.state[6]][soldier.state[5]]);
		// The enemy general still stands: no win yet.
		assertEquals(1, GameConfig.gameState);
	}

	@Test
	public void theHerosDeathLosesEvenWithHisArmyStanding() throws Exception {
		toHeroAndFoe();
		hero.cells[0] = soldier(5, 3, 1);
		hero.slotCount = 1;
		foe.cells[0] = soldier(30, 3, 1);
		foe.slotCount = 1;
		fight(3);
		// The same enemy fought twice keeps its soldiers on the grid.
		fight(3);
		assertEquals(70, battle.units[4].state[5]);
		hero.state[9] = 0;
		tickUntil(14);
		assertEquals(3, GameConfig.battleResult);
		assertEquals(1, battle.units[2].state[18]);
	}

}
