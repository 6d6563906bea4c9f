/**
 * The quests of a game, one row each: column 3 is the state (0 unknown, 1 accepted, 2 finished)
 * and column 8 is 1 once the quest is known. Both columns are saved.
 */
final class QuestLog {
	int count = 40;
	int[][] entries = new int[count][10];

	boolean isFinished(int id) {
		return entries[id][3] == 2;
	}

	boolean isAccepted(int id) {
		return entries[id][3] > 0;
	}

	boolean isKnown(int id) {
		return entries[id][8] > 0;
	}

	void setState(int id, int state) {
		entries[id][3] = state;
		entries[id][8] = 1;
	}

	void accept(int id) {
		setState(id, 1);
	}

	void complete(int id) {
		setState(id, 2);
	}
}
