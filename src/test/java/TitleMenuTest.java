/*
 * Drives the MIDlet through key presses and ticks from start-up to the title menu and through the
 * screens that menu opens, then checks the state numbers, static GameConfig and GameCanvas fields,
 * one painted pixel and the music player's state. The helpers openEntry, pixel and music are
 * shared by the tests: openEntry steps the selection, pixel paints a frame off-screen, and music
 * reaches the private media player by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start-up, the title menu and the screens it opens. */
public class TitleMenuTest extends GameTest {
	/**
	 * Only moreGamesOpensTheCommunitySite sets portal.url, and system properties last for the
	 * whole JVM, so it is cleared after each test.
	 */
	@After
	public void clearSetting() {
		System.clearProperty("portal.url");
	}

	@Test
	public void startUpShowsTheBannersThenTheSoundPromptThenTheTitleMenu() throws Exception {
		start();
		assertEquals(1, game.state);
		// The tick counts are taken from GameConfig.timer, so each pixel check lands at a fixed
		// timer value (20, then 60), whatever start() has already used.
		tick(20 - GameConfig.timer);
		// getRGB gives ARGB, so these are opaque orange and opaque white.
		assertEquals(0xFFFF9600, pixel(0, 0));
		tick(60 - GameConfig.timer);
		assertEquals(0xFFFFFFFF, pixel(0, 0));
		tickUntil(0);
		press(LEFT_SOFT);
		assertEquals(2, game.state);
		assertEquals(5, GameCanvas.sceneManager.volume);
		assertEquals(javax.microedition.media.Player.STARTED, music().getState());
		// From the first entry, LEFT wraps to entry 8, and nine RIGHT presses lead back to it.
		press(LEFT);
		assertEquals(8, GameConfig.menuSelect);
		for (int i = 0; i < 9; i++) {
			press(RIGHT);
		}
		assertEquals(8, GameConfig.menuSelect);
	}

	@Test
	public void volumeMovesTheGaugeAndRestartsOrStopsTheMusic() throws Exception {
		startToTitle();
		// startToTitle reaches the title with sound off, unlike the LEFT_SOFT answer at start-up,
		// which gives volume 5.
		assertEquals(0, GameCanvas.sceneManager.volume);
		openEntry(4);
		assertEquals(5, game.state);
		press(RIGHT);
		assertEquals(1, GameCanvas.sceneManager.volume);
		assertEquals(javax.microedition.media.Player.STARTED, music().getState());
		// Volume 1 gives a VolumeControl level of 20.
		assertEquals(20, ((javax.microedition.media.control.VolumeControl) music().getControl("VolumeControl")).getLevel());
		press(LEFT);
		press(LEFT);
		assertEquals(0, GameCanvas.sceneManager.volume);
		// At volume 0 the player is closed, not only stopped.
		assertEquals(javax.microedition.media.Player.CLOSED, music().getState());
		for (int i = 0; i < 6; i++) {
			press(RIGHT);
		}
		// Six presses from 0 end at 5, so the gauge stops at 5.
		assertEquals(5, GameCanvas.sceneManager.volume);
		press(RIGHT_SOFT);
		assertEquals(2, game.state);
	}

	@Test
	public void helpAndAboutScrollWithUpAndDown() throws Exception {
		startToTitle();
		for (int entry = 5; entry <= 6; entry++) {
			openEntry(entry);
			assertEquals(entry == 5 ? 3 : 7, game.state);
			press(DOWN);
			press(DOWN);
			// Each DOWN or UP press moves the offset by one.
			assertEquals(2, scrollOffset());
			press(UP);
			assertEquals(1, scrollOffset());
			press(RIGHT_SOFT);
			assertEquals(2, game.state);
		}
	}

	@Test
	public void exitAsksAndLeftSoftEndsTheMidlet() throws Exception {
		startToTitle();
		openEntry(8);
		assertEquals(16, game.state);
		press(RIGHT_SOFT);
		assertEquals(2, game.state);
		openEntry(8);
		press(LEFT_SOFT);
		// Once the MIDlet is destroyed, MIDletBridge no longer holds a context for it.
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}

	@Test
	public void moreGamesOpensTheCommunitySite() throws Exception {
		System.setProperty("portal.url", "http://localhost:8080/");
		startToTitle();
		openEntry(7);
		assertEquals(36, game.state);
		press(LEFT_SOFT);
		assertEquals(2, game.state);
		assertEquals("[http://localhost:8080/]", MidletRunner.platformRequests.toString());
	}

	@Test
	public void heldKeysAndQuickDoubleTapsReachTheBattleFlags() throws Exception {
		startToTitle();
		// keyPressed and keyReleased are called directly, so UP and '1' stay held between the
		// calls.
		canvas.keyPressed(UP);
		canvas.keyPressed('1');
		assertEquals(1, GameConfig.cmdUp);
		assertEquals(1, GameConfig.chargeMode);
		canvas.keyReleased(UP);
		canvas.keyReleased('1');
		assertEquals(0, GameConfig.cmdUp);
		assertEquals(0, GameConfig.chargeMode);
		press(LEFT);
		tick(5);
		press(LEFT);
		// Presses 5 ticks apart count as a double tap, but after a 7-tick gap the count starts
		// again at 1.
		assertEquals(2, GameConfig.leftTapCount); // a dash
		tick(7);
		press(LEFT);
		assertEquals(1, GameConfig.leftTapCount);
	}

	/**
	 * This loops for ever if the selection never reaches entry.
	 */
	private void openEntry(int entry) {
		while (GameConfig.menuSelect != entry) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/**
	 * Paints one whole frame into an off-screen 240x320 image and returns one pixel of it.
	 */
	private int pixel(int x, int y) {
		Image screen = Image.createImage(240, 320);
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	/**
	 * The MMAPI player is held in a private field of SoundPlayer, so reflection is needed to read
	 * it.
	 */
	private javax.microedition.media.Player music() throws Exception {
		Field player = SoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return (javax.microedition.media.Player) player.get(GameCanvas.sceneManager.musicPlayer);
	}

	private int scrollOffset() throws Exception {
		return (Integer) rendererField("scrollOffset");
	}
}
