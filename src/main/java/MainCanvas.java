import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen that drives GameCanvas: GameCanvas draws into an off-screen image (UiRenderer's
 * graphics) and paint copies it. Each tick does the per-state work GameCanvas leaves to its
 * caller, sends a purchase once its "sending" box has been shown, acts on pendingAction and
 * renders. Keys are mapped to the game's codes; the held flags follow press and release.
 */
final class MainCanvas extends Canvas {
	private final GameMIDlet midlet;
	final GameCanvas game = new GameCanvas();
	private final Image buffer = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
	private boolean sendingShown;
	private int leftTapTick, rightTapTick;

	MainCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		UiRenderer.graphics = buffer.getGraphics();
		game.loadAssets();
	}

	synchronized void tick() {
		GameConfig.timer++;
		GameConfig.frameCount++;
		switch (game.state) {
			case 14:
				game.storyStep++;
				break;
			case 17:
				if (GameConfig.transitionProgress < GameConfig.loadStage) {
					GameConfig.transitionProgress++;
				}
				if (GameConfig.transitionProgress >= 50) {
					game.setState((short) GameConfig.transitionTarget);
				}
				break;
			case 19:
				game.player.selector.update();
				break;
			case 23:
			case 24:
			case 28:
			case 29:
			case 30:
				game.player.updateMinigame();
				break;
		}
		if (GameConfig.netState == 1 && sendingShown) {
			game.handlePurchase(GameConfig.dialogIndex);
		}
		if (GameConfig.pendingAction == 1) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} else if (GameConfig.pendingAction == 2 && System.getProperty("portal.url") != null) {
			try {
				midlet.platformRequest(System.getProperty("portal.url"));
			} catch (ConnectionNotFoundException e) {
				System.out.println(e);
			}
		}
		GameConfig.pendingAction = 0;
		game.render();
		sendingShown = GameConfig.netState == 1;
		repaint();
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected synchronized void keyPressed(int keyCode) {
		int key = gameKey(keyCode);
		hold(key, 1);
		game.handleKey(key);
	}

	protected synchronized void keyReleased(int keyCode) {
		hold(gameKey(keyCode), 0);
	}

	// '0'..'9' are 0..9, '*' 10, '#' 11, left 12, right 13, up 14, down 15, fire 16, the soft
	// keys 17 and 19.
	private int gameKey(int keyCode) {
		if (keyCode >= '0' && keyCode <= '9') {
			return keyCode - '0';
		}
		switch (keyCode) {
			case '*':
				return 10;
			case '#':
				return 11;
			case -6:
				return 17;
			case -7:
				return 19;
		}
		switch (getGameAction(keyCode)) {
			case LEFT:
				return 12;
			case RIGHT:
				return 13;
			case UP:
				return 14;
			case DOWN:
				return 15;
			case FIRE:
				return 16;
		}
		return -1;
	}

	// The battle reads the held arrows, a guard held on 1 or 3 (the keys handleKey leaves to the
	// battle), and a second tap of left or right within 6 ticks as a dash.
	private void hold(int key, int down) {
		switch (key) {
			case 1:
			case 3:
				GameConfig.chargeMode = down;
				break;
			case 12:
				GameConfig.cmdLeft = down;
				if (down == 1) {
					GameConfig.leftTapCount = GameConfig.frameCount - leftTapTick <= 6 ? GameConfig.leftTapCount + 1 : 1;
					leftTapTick = GameConfig.frameCount;
				}
				break;
			case 13:
				GameConfig.cmdRight = down;
				if (down == 1) {
					GameConfig.rightTapCount = GameConfig.frameCount - rightTapTick <= 6 ? GameConfig.rightTapCount + 1 : 1;
					rightTapTick = GameConfig.frameCount;
				}
				break;
			case 14:
				GameConfig.cmdUp = down;
				break;
			case 15:
				GameConfig.cmdDown = down;
				break;
		}
	}
}
