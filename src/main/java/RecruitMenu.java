/**
 * Chooses what to recruit and how many (state 27).
 */
final class RecruitMenu {
	int count;

	int handleKey(int key) {
		return 1;
	}

	void render() {
	}
}
