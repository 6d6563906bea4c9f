/**
 * The in-game menu laid out in /sys/uidesign.anu, and the info and city pages it opens.
 */
final class BarracksMenu {
	int state;
	private GameCanvas canvas;
	private Anim layout;

	void initialize(GameCanvas canvas, String anuPath, String pngPath) {
		this.canvas = canvas;
		layout = new Anim();
		layout.load(anuPath);
		layout.setImage(0, UiRenderer.loadImage(pngPath));
	}

	void enter(int level) {
		state = level;
	}

	void performAction() {
	}

	void confirm() {
	}

	void cancel() {
		canvas.setState((short) 18);
	}

	void moveLeft() {
	}

	void moveRight() {
	}

	void decrementCursor() {
	}

	void incrementCursor() {
	}

	void render() {
	}

	void renderSettingsInfo(int index) {
	}

	void renderSoldierInfo(int index) {
	}

	void renderSoldierPanel(Player player) {
	}
}
