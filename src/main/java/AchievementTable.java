/**
 * One row an achievement; column 6 is 1 once it is earned and is kept in the global record.
 */
final class AchievementTable {
	int[][] table = new int[40][8];
}
