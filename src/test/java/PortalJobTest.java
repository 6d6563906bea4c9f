/*
 * Runs the game against a local CommunityServer whose address is put in the portal.url system
 * property before the game starts, then checks the pages the portal shows and the requests the
 * server received. Pages arrive on another thread, so the helpers poll the display instead of
 * ticking.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

/**
 * The community pages and uploads as the game reaches them, with the server stand-in.
 */
public class PortalJobTest extends GameTest {
	/**
	 * Set by each test; stopServer closes it after every test, passed or failed.
	 */
	CommunityServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	void startWithServer() throws Exception {
		// Port 0 lets the system choose a free port, read back with getPort.
		server = CommunityServer.start(0);
		System.setProperty("portal.url", "http://localhost:" + server.getPort() + "/");
		startToTitle();
	}

	Display display() {
		return Display.getDisplay(midlet);
	}

	/** Waits until the portal shows a page with the text. */
	void waitForPage(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Polls up to 100 times, 50 ms apart; a page matches when any table's text contains
			// the string, and String.valueOf turns a missing text into "null" instead of throwing.
			if (display().getCurrent() instanceof GameScreen && ((GameScreen) display().getCurrent()).page != null) {
				Hashtable[] tables = ((GameScreen) display().getCurrent()).page.tables;
				for (int j = 0; j < tables.length; j++) {
					if (String.valueOf(tables[j].get("text")).indexOf(text) >= 0) {
						return;
					}
				}
			}
			Thread.sleep(50);
		}
		fail("no page with " + text);
	}

	/** The portal's back key: the game's screen again. */
	void back() throws InterruptedException {
		// The display shows a page a moment after it is set; a user reads it first.
		Thread.sleep(300);
		((GameScreen) display().getCurrent()).keyPressed(RIGHT_SOFT);
		// Waits up to the same 100 polls for the display to be back on the game canvas.
		for (int i = 0; i < 100 && display().getCurrent() != canvas; i++) {
			Thread.sleep(50);
		}
		assertSame(canvas, display().getCurrent());
	}

	@Test
	public void titleEntryOpensTheCommunityPageAndBackReturnsToTheGame() throws Exception {
		startWithServer();
		// Two RIGHTs and FIRE choose the third title entry; its first request asks for page 10,
		// and back returns to title state 2.
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		waitForPage("\u6210\u5c31\u699c");
		assertEquals("10", server.received.get(0).params.get("page"));
		back();
		assertEquals(2, game.state);
	}

	@Test
	public void anUploadedAchievementShowsOnTheCommunityPage() throws Exception {
		server = CommunityServer.start(0);
		System.setProperty("portal.url", "http://localhost:" + server.getPort() + "/");
		toField();
		// The four items earn an achievement (state 39); LEFT_SOFT uploads it (state 41) with
		// title "1:" plus achievementDb[19]. After back, LEFT_SOFT returns to the field and opens
		// page 10 as the second request.
		player.addItem(player.army, 134, 1);
		player.addItem(player.army, 135, 1);
		player.addItem(player.army, 136, 1);
		player.addItem(player.army, 161, 1);
		assertEquals(39, game.state);
		press(LEFT_SOFT);
		assertEquals(41, game.state);
		waitForPage(String.valueOf(GameCanvas.progress.counters[8]));
		assertEquals("1:" + GameConfig.achievementDb[19], server.received.get(0).params.get("title"));
		back();
		press(LEFT_SOFT);
		assertEquals(18, game.state);
		waitForPage(String.valueOf(GameCanvas.progress.counters[8]));
		assertEquals("10", server.received.get(1).params.get("page"));
	}
}
