/**
 * Plays the animation sequence of state 43.
 */
final class AnimPlayer {
	private AnimController controller;

	AnimPlayer(String anuPath, String pngPath) {
		Anim anim = new Anim();
		anim.load(anuPath);
		anim.setImage(0, UiRenderer.loadImage(pngPath));
		controller = new AnimController(anim);
	}

	void press(int key) {
	}

	void advance() {
		controller.draw(UiRenderer.graphics, 0, 0);
	}
}
