import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.runner.RunWith;

/**
 * Base of the game's tests. start() starts GameMIDlet in the emulator, as a user does, then stops
 * its timer so that the test runs the ticks itself; keys go through MainCanvas's key mapping.
 * Test classes are loaded and rewritten by the emulator (ASM 3.1): no lambdas or method references.
 */
@RunWith(MidletRunner.class)
public abstract class GameTest {
	// MicroEmulator's key codes.
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	GameMIDlet midlet;
	MainCanvas canvas;
	GameCanvas game;

	void start() throws Exception {
		midlet = (GameMIDlet) MidletRunner.startMidlet(GameMIDlet.class);
		canvas = midlet.canvas;
		synchronized (canvas) {
			midlet.timer.cancel();
		}
		game = canvas.game;
	}

	void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.tick();
		}
	}

	/** Presses and releases a key, then runs one tick. */
	void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		tick(1);
	}

	void tickUntil(int state) {
		for (int i = 0; game.state != state; i++) {
			assertTrue("state " + state + " not reached; state is " + game.state, i < 3000);
			tick(1);
		}
	}

	/** Starts the game and answers the sound prompt with no music: the title menu. */
	void startToTitle() throws Exception {
		start();
		tickUntil(0);
		press(RIGHT_SOFT);
	}

	Player player;

	/** Title entry 0, story mode 1: the loading screen, then the field at the start stage. */
	void newGame() throws Exception {
		startToTitle();
		press(FIRE);
		press(FIRE);
		tickUntil(18);
		player = game.player;
	}

	/** Fire until the running script has ended. */
	void playScript() {
		for (int i = 0; player.dialog.isRunning(); i++) {
			assertTrue("the script does not end", i < 200);
			tick(5);
			press(FIRE);
		}
	}

	/** A new game past its opening script: the hero on the field. */
	void toField() throws Exception {
		newGame();
		playScript();
	}

	/** A private static field of UiRenderer, such as the toast or the scrolling message. */
	static Object rendererField(String name) throws Exception {
		java.lang.reflect.Field f = UiRenderer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static String toast() throws Exception {
		return (String) rendererField("toastText");
	}

	/** From the start tile, walks up to the merchant and talks to him: his choice is open. */
	void talkToMerchant() {
		hold(RIGHT, 8);
		hold(UP, 20);
		press(FIRE);
		tick(40);
		press(FIRE);
		tick(5);
	}

	/** The in-game menu: left soft on the field, then the cursor to entry n (three rows of three). */
	void openMenuEntry(int n) {
		press(LEFT_SOFT);
		assertEquals(22, game.state);
		for (int i = 0; i < n / 3; i++) {
			press(DOWN);
		}
		for (int i = 0; i < n % 3; i++) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** Holds a key for n ticks. */
	void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		tick(n);
		canvas.keyReleased(keyCode);
	}
}
