import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas, builds the community client that the game reaches as
 * Sms.network, and ticks the canvas 20 times a second.
 */
public final class GameMIDlet extends MIDlet implements GameListener {
	MainCanvas canvas;
	Timer timer;

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		Display display = Display.getDisplay(this);
		canvas = new MainCanvas(this);
		Sms.network = new GameHost(this, display, canvas, this, 0, 20, 0, 0, 0, 0, "/sys/bg.png");
		display.setCurrent(canvas);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				canvas.tick();
			}
		}, 0, 50);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		timer.cancel();
	}

	public void onPortalClosed() {
	}
}
