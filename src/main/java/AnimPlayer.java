/**
 * Plays the animation sequence of state 43: each frame of the animation once, in order, then back
 * to the field (18). Fire ends it at once.
 */
final class AnimPlayer {
	// Set by BarracksMenu.initialize, which GameCanvas.loadAssets runs before building this.
	static GameCanvas canvas;
	private AnimController controller;
	private int frame;

	AnimPlayer(String anuPath, String pngPath) {
		Anim anim = new Anim();
		anim.load(anuPath);
		anim.setImage(0, UiRenderer.loadImage(pngPath));
		controller = new AnimController(anim);
		controller.setFrame(0);
	}

	void press(int key) {
		frame = controller.getFrameCount();
	}

	void advance() {
		if (!controller.playing && ++frame < controller.getFrameCount()) {
			controller.setFrame(frame);
		}
		if (frame >= controller.getFrameCount()) {
			frame = 0;
			controller.setFrame(0);
			canvas.setState((short) 18);
			return;
		}
		UiRenderer.fillScreen(0);
		controller.draw(UiRenderer.graphics, 0, 0);
		controller.startBackward();
	}
}
