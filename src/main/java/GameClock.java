/**
 * The in-game calendar: year, month, day and the time-of-day slot (four a day). Ticks add up to
 * slots, slots to days, 30 days to a month and 12 months to a year.
 */
final class GameClock {
	static int year = 190;
	static int month = 1;
	static int day = 1;
	static int slot = 0;
	private static int ticks = 0;

	static void advanceTicks(int n) {
		ticks += n;
		if (ticks >= 600) {
			advanceSlots(ticks / 600);
			ticks %= 600;
		}
	}

	static void advanceSlots(int n) {
		slot += n;
		if (slot >= 4) {
			advanceDays(slot / 4);
			slot %= 4;
		}
	}

	static void advanceDays(int n) {
		day += n;
		while (day > 30) {
			day -= 30;
			if (++month > 12) {
				month = 1;
				year++;
			}
		}
	}
}
