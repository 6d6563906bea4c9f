/**
 * The timing-bar game (state 23): a cursor runs along each row's bar; fire stops it, and a stop
 * inside a bright segment counts.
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

	void start() {
	}
}
