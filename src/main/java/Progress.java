/**
 * The global record kept across games: counters (0 save number, 1 paid message units, 2 parts of
 * the gold purchase sent, 8 the score to upload), the three save slots {save number, used,
 * level}, the finished story modes and the achievements earned.
 */
final class Progress {
	int[] counters = new int[20];
	int[][] slots = new int[3][3];
	byte[] storyDone = new byte[2];
	int[] achieved = new int[40];
}
