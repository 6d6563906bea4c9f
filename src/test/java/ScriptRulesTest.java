import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the field scripts rest on: the trigger finders, the start conditions and the
 * branching ops.
 */
public class ScriptRulesTest extends GameTest {
	ScriptRunner scripts;

	void toScripts() throws Exception {
		toField();
		scripts = player.dialog;
	}

	@Test
	public void findersSkipRunRowsOtherRoutesAndUnmetPrerequisites() throws Exception {
		toScripts();
		assertEquals(3, scripts.findTriggerByTarget(player, 21));
		assertEquals(0, scripts.findTriggerByTarget(player, 99));
		// The opening has run: nothing starts on entering the map again.
		assertEquals(0, scripts.findTriggerOnEnter(player));
		scripts.scriptDefs[3][9] = 5;
		assertEquals(0, scripts.findTriggerByTarget(player, 21));
		GameConfig.routeId = 5;
		assertEquals(3, scripts.findTriggerByTarget(player, 21));
		scripts.scriptDefs[3][7] = 8;
		assertEquals(0, scripts.findTriggerByTarget(player, 21));
		scripts.scriptDefs[3][7] = 0;
		scripts.scriptDefs[3][1] = 1;
		assertEquals(0, scripts.findTriggerByTarget(player, 21));
		// The map condition of the road scripts picks the one for this map.
		assertEquals(6, scripts.findTriggerByTarget(player, 103));
		assertEquals(4, scripts.findTriggerByTarget(player, 102));
		player.mapId = 28;
		assertEquals(0, scripts.findTriggerByTarget(player, 102));
	}

	@Test
	public void conditionsReadTheBagPartyFlagsAndScriptStates() throws Exception {
		toScripts();
		int[] row = scripts.scriptDefs[4];
		row[1] = 0;
		row[4] = 3;
		row[5] = 154;
		row[6] = 3;
		assertEquals(1, scripts.checkConditions(player, 4));
		row[6] = 4;
		assertEquals(0, scripts.checkConditions(player, 4));
		row[4] = 5;
		row[5] = 19;
		row[6] = 0;
		assertEquals(1, scripts.checkConditions(player, 4));
		row[5] = 20;
		assertEquals(0, scripts.checkConditions(player, 4));
		row[4] = 11;
		row[5] = 1;
		row[6] = 2;
		assertEquals(1, scripts.checkConditions(player, 4));
		row[4] = 12;
		row[5] = 20;
		row[6] = 1;
		assertEquals(1, scripts.checkConditions(player, 4));
		row[5] = 22;
		assertEquals(0, scripts.checkConditions(player, 4));
		row[4] = 7;
		row[5] = 1;
		assertEquals(0, scripts.checkConditions(player, 4));
		row[4] = 99;
		assertEquals(0, scripts.checkConditions(player, 4));
	}

	/** Definitions for the tests' own scripts 40 and 41 (test resources): no trigger, no condition. */
	void addTestScripts() {
		int[][] defs = new int[42][];
		System.arraycopy(scripts.scriptDefs, 0, defs, 0, scripts.scriptDefs.length);
		for (int i = scripts.scriptDefs.length; i < 42; i++) {
			defs[i] = new int[] { i, 0, 9, 0, 0, 0, 0, 0, 0, 0 };
		}
		scripts.scriptDefs = defs;
	}

	@Test
	public void branchingOpsJumpOnlyWhenTheirTestHolds() throws Exception {
		toScripts();
		addTestScripts();
		int gold = player.gold;
		assertEquals(1, scripts.startScript(40));
		for (int i = 0; i < 40; i++) {
			tick(1);
		}
		press(DOWN);
		press(FIRE);
		tick(20);
		assertFalse(scripts.isRunning());
		assertEquals(gold + 1000, player.gold);
		assertEquals(2, scripts.scriptDefs[40][1]);
		assertEquals(0, scripts.startScript(40));
	}

	@Test
	public void aLoopRunsRegisterOpsAgainAndOpSixMovesTheCurrentActor() throws Exception {
		toScripts();
		addTestScripts();
		int gold = player.gold;
		player.currentActor = 21;
		// Script 41 adds register 1 (5) to the gold twice in a loop, then moves actor 0, the
		// current actor, to tile (3, 4).
		assertEquals(1, scripts.startScript(41));
		tick(20);
		assertFalse(scripts.isRunning());
		assertEquals(gold + 10, player.gold);
		assertEquals(3, player.actors[21].attrs[9]);
		assertEquals(4, player.actors[21].attrs[10]);
	}
}
