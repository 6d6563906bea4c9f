/*
 * Thin front for GameEngine: it builds the engine in its constructor and forwards counter and
 * message calls, with some arguments replaced by fixed values.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameHost {
	private GameEngine game;

	public GameHost(MIDlet midlet, Display display, Displayable overlay, GameListener callback, int saveType, int frames, int backLightMinutes, int quality, int hour, int dayOfMonth, String bgPath) {
		// hour and dayOfMonth are not passed on; fixed values take their places.
		game = new GameEngine(midlet, display, overlay, callback, saveType, frames, backLightMinutes, quality, 107, 216, 888888, bgPath);
	}

	public final void setCounter(int id, int count) {
		// The engine always receives counter 1, whatever id is.
		game.setCounter(1, count);
	}

	public final void showMessage(int level, String fileName, int imageType, int associateType, String prompt1, String prompt2, String title) {
		game.showMessage(level, fileName, 0, 0, prompt1, prompt2, title);
	}
}
