/**
 * Chooses what to recruit and how many (state 27). Up and down pick the line (soldier type,
 * group, count), left and right change it; fire confirms. The type is GameConfig.recruitLevel
 * (0..5: the soldier rows 34..39 of the unit table), the group GameConfig.recruitGroup (0..3: the
 * battle's command groups 1..4). The count is kept within the army's free records and the gold.
 */
final class RecruitMenu {
	int count;
	Player player;
	private int line;

	private static final String[] LABELS = { "\u5175\u79cd\uff1a", "\u7f16\u961f\uff1a", "\u6570\u91cf\uff1a" };

	// Gold for one soldier of the given type.
	static int price(int level) {
		return 50 * (level + 1);
	}

	int handleKey(int key) {
		int step = key == 12 ? -1 : key == 13 ? 1 : 0;
		if (key == 14 || key == 15) {
			line = (line + (key == 14 ? 2 : 1)) % 3;
		} else if (line == 0) {
			GameConfig.recruitLevel = (GameConfig.recruitLevel + step + 6) % 6;
		} else if (line == 1) {
			GameConfig.recruitGroup = (GameConfig.recruitGroup + step + 4) % 4;
		} else {
			count += step;
		}
		int max = Math.min(player.army.cells.length - player.army.slotCount, player.gold / price(GameConfig.recruitLevel));
		count = count > max ? max : count < 0 ? 0 : count;
		return key == 5 || key == 16 ? 1 : 0;
	}

	void render() {
		UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -14079700);
		UiRenderer.drawText("\u62db\u52df\u58eb\u5175", 10, 10, -1084672, 1);
		String[] values = { GameConfig.npcNames[34 + GameConfig.recruitLevel], (GameConfig.recruitGroup + 1) + "\u961f", String.valueOf(count) };
		for (int i = 0; i < 3; i++) {
			UiRenderer.drawText(LABELS[i] + values[i], 30, 60 + i * 40, i == line ? -1063680 : -1, 1);
		}
		UiRenderer.drawFocusRect(20, 56 + line * 40, 200, 28);
		UiRenderer.drawLabelWithValue(30, 190, "\u5355\u4ef7\uff1a", price(GameConfig.recruitLevel), -1063680);
		UiRenderer.drawLabelWithValue(30, 220, "\u603b\u4ef7\uff1a", price(GameConfig.recruitLevel) * count, -1063680);
		UiRenderer.drawLabelWithValue(30, 250, "\u91d1\u94b1\uff1a", player.gold, -1063680);
	}
}
