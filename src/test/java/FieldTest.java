/*
 * Plays the game through key presses and ticks from GameTest, then checks the state number, the
 * player's map and tiles, the camera and script results. Tests start from the title or from the
 * field. States 19, 14 and 40 are the battle, result and score screens. State 18 is the field,
 * reached after loading and after leaving the world map (20).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * New game, field play with the story scripts, the world map, story mode 2 and the ending.
 */
public class FieldTest extends GameTest {
	@Test
	public void newGameOpensTheFieldAndRunsTheOpening() throws Exception {
		// From the title, two fire presses reach state 17, and ticking until state 18 brings the
		// field, whose player is then taken from the game.
		startToTitle();
		press(FIRE);
		assertEquals(42, game.state);
		press(FIRE);
		assertEquals(17, game.state);
		tickUntil(18);
		player = game.player;
		// Every tip the loading screen may pick can be shown.
		for (int i = 0; i < GameConfig.tipDb.length; i++) {
			assertNotNull(GameConfig.tipDb[i]);
		}
		// The opening starts on map 1 with actor 19 as the hero, standing on tile column 7.
		assertEquals(1, player.mapId);
		assertSame(player.actors[19], player.army);
		assertEquals(7, player.army.attrs[9]);
		assertTrue(player.dialog.isRunning());
		// The view pans to the villager and stays there while he speaks.
		for (int i = 0; player.dialog.posLockedFlag == 0; i++) {
			assertTrue(i < 200);
			tick(5);
			press(FIRE);
		}
		tick(40);
		// Forty ticks later the pan has finished: the lock reads -1 and the camera x matches the
		// dialog's target x.
		assertEquals(-1, player.dialog.posLockedFlag);
		assertEquals(player.dialog.posX, GameConfig.cameraX);
		playScript();
		assertEquals(0, player.dialog.posLockedFlag);
		// The goal line shows.
		assertTrue(player.noticeTimer > 0);
		// These are the opening script's results: gold, three of item 154, skill 41 at level 1,
		// quest 1 accepted, actor 20 on column 6, and script 1's value set to 2.
		assertEquals(1500, player.gold);
		assertEquals(3, player.army.items.countItem(154));
		assertEquals(1, player.army.skillLevels[41]);
		assertTrue(player.questLog.isAccepted(1));
		assertEquals(6, player.actors[20].attrs[9]);
		assertEquals(2, player.dialog.scriptDefs[1][1]);
	}

	@Test
	public void heroWalksAndTheViewFollows() throws Exception {
		toField();
		hold(RIGHT, 8);
		assertEquals(9, player.army.attrs[9]);
		// Column 9 is 9 * 32 + 16 = 304 pixels; less 120, the camera x is 184.
		assertEquals(9 * 32 + 16 - 120, GameConfig.cameraX);
		// The river on column 11 stops the hero.
		hold(RIGHT, 20);
		assertEquals(10, player.army.attrs[9]);
	}

	@Test
	public void fireInFrontOfAnActorStartsItsScript() throws Exception {
		toField();
		hold(LEFT, 4);
		hold(UP, 20);
		assertEquals(6, player.army.attrs[10]);
		// HP drops to 1 so that the rest can be seen filling it again.
		player.army.stats[34] = 1;
		press(FIRE);
		assertTrue(player.dialog.isRunning());
		tick(40);
		press(FIRE);
		tick(40);
		// The choice: the second option rests the party.
		press(DOWN);
		press(FIRE);
		playScript();
		// Resting fills HP up to its maximum, stats[44], and script 2's value goes back to 0.
		assertEquals(player.army.stats[44], player.army.stats[34]);
		assertEquals(0, player.dialog.scriptDefs[2][1]);
	}

	@Test
	public void worldMapPansInsideTheMapImage() throws Exception {
		toField();
		press('0');
		assertEquals(20, game.state);
		// Forty presses to the left go past the edge, so the offset ends at screen width minus map
		// image width.
		for (int i = 0; i < 40; i++) {
			press(LEFT);
		}
		assertEquals(GameConfig.screenWidth - GameConfig.mapImage.getWidth(), player.mapOffsetX);
		press(RIGHT_SOFT);
		assertEquals(18, game.state);
	}

	@Test
	public void storyModeTwoIsLockedUntilModeOneIsDone() throws Exception {
		startToTitle();
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(42, game.state);
		// Story mode 2 opens only once mode 1 is marked finished in the progress record.
		GameCanvas.progress.storyDone[0] = 1;
		press(FIRE);
		tickUntil(21);
		// An empty name is refused.
		press(UP);
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(21, game.state);
		// Four characters at most.
		press(DOWN);
		for (int i = 0; i < 5; i++) {
			press(FIRE);
		}
		// Five fire presses leave only four characters in the typed name.
		assertEquals(4, UiRenderer.inputText.length());
		press(UP);
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		press(FIRE);
		assertEquals(32, game.state);
		press(FIRE);
		// The reward value read here becomes the hero's stat 19 divided by ten, and the typed name
		// becomes actor 19's name.
		int might = GameConfig.rewardTable[0][2];
		press(RIGHT_SOFT);
		tickUntil(18);
		assertEquals(2, GameConfig.mode);
		assertEquals(28, game.player.mapId);
		assertEquals(UiRenderer.inputText, GameConfig.npcNames[19]);
		assertEquals(might / 10, game.player.army.stats[19]);
	}

	@Test
	public void theStoryEndsWithTheClosingTextAndUnlocksModeTwo() throws Exception {
		toField();
		// The warp moves the party to map 2, and after one tick its script places actor 22.
		player.warpTo(1, 2, 7, 11);
		assertEquals(2, player.mapId);
		tick(1);
		playScript();
		assertEquals(1, player.actors[22].attrs[13]);
		// The enemy general: a duel, won at once.
		player.currentActor = 22;
		player.dialog.startScript(8);
		tick(40);
		press(FIRE);
		tick(40);
		press(FIRE);
		tick(2);
		assertEquals(19, game.state);
		// Every side 1 unit gets zero HP and state[18] cleared, so the duel ends as a win.
		for (int i = 1; i < player.selector.units.length; i++) {
			if (player.selector.units[i] != null && player.selector.units[i].state[1] == 1) {
				player.selector.units[i].state[9] = 0;
				player.selector.units[i].state[18] = 0;
			}
		}
		tickUntil(14);
		tick(70);
		press('0');
		assertEquals(40, game.state);
		press(RIGHT_SOFT);
		// Fire is pressed every 10 ticks through the closing scripts until state 53, at most 50
		// rounds.
		for (int i = 0; game.state != 53; i++) {
			assertTrue(i < 50);
			tick(10);
			press(FIRE);
		}
		// Reaching the ending marks story mode 1 finished. Fire after 600 ticks still leaves state
		// 53, and fire after 20 more ticks returns to state 2.
		assertEquals(1, GameCanvas.progress.storyDone[0]);
		tick(600);
		press(FIRE);
		assertEquals(53, game.state);
		tick(20);
		press(FIRE);
		assertEquals(2, game.state);
	}
}
