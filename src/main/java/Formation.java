/**
 * The timing-bar game (state 23): on each row in turn, fire sets the cursor running along the bar
 * (state 1, for timer ticks) and fire again stops it (state 2); a stop inside a bright segment
 * counts. tick moves the running cursor and counts the timer down; at 0 the row stops by itself.
 */
final class Formation {
	int[] states = new int[3];
	int cursor;
	int timer;
	int rowCount = 3;
	int barWidth = 200;
	int page;
	int[][][][] bars = new int[3][1][3][2];
	int[] offsets = new int[3];

	// A new game: cursors at the left, one bright segment 30 px wide somewhere on each bar.
	void start() {
		cursor = 0;
		timer = 0;
		for (int i = 0; i < rowCount; i++) {
			states[i] = 0;
			offsets[i] = 0;
			bars[i][page][0][0] = UiRenderer.randomRange(40, barWidth - 30);
			bars[i][page][0][1] = bars[i][page][0][0] + 30;
		}
	}

	// One tick; returns the number of hits once every row has stopped, otherwise -1.
	int tick() {
		if (states[cursor] == 1) {
			offsets[cursor] += barWidth / 32;
			if (--timer <= 0) {
				states[cursor] = 2;
			}
		}
		if (states[cursor] == 2 && ++cursor == rowCount) {
			cursor = rowCount - 1;
			int hits = 0;
			for (int i = 0; i < rowCount; i++) {
				for (int k = 0; k < 3; k++) {
					if (offsets[i] >= bars[i][page][k][0] && offsets[i] < bars[i][page][k][1]) {
						hits++;
					}
				}
			}
			return hits;
		}
		return -1;
	}
}
