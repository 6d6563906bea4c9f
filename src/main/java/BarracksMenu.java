/**
 * The in-game menu laid out in /sys/uidesign.anu, and the info and city pages it opens. Each
 * frame of the layout is one page; its markers place the page's entries and lines (frame 0 the
 * menu, 1 the hero page, 2 the soldier page, 3 the city page).
 */
final class BarracksMenu {
	int state;
	private GameCanvas canvas;
	private AnimController layout;
	private int cursor;

	private static final String[] ENTRIES = { "\u5e2e\u52a9", "\u97f3\u91cf", "\u5b58\u6863", "\u7269\u54c1", "\u88c5\u5907", "\u6280\u80fd", "\u6b66\u5c06", "\u5175\u529b", "\u57ce\u6c60" };
	private static final String[] CITY_ACTIONS = { "\u63d0\u9ad8\u6cbb\u5b89", "\u53d1\u5c55\u5546\u4e1a", "\u52a0\u5f3a\u57ce\u9632", "\u5347\u7ea7\u5b88\u536b", "\u62db\u52df\u5b88\u536b" };

	void initialize(GameCanvas canvas, String anuPath, String pngPath) {
		this.canvas = canvas;
		Anim anim = new Anim();
		anim.load(anuPath);
		anim.setImage(0, UiRenderer.loadImage(pngPath));
		layout = new AnimController(anim);
		AnimPlayer.canvas = canvas;
	}

	void enter(int level) {
		state = level;
		cursor = 0;
	}

	// Fire and left soft open the entry under the cursor.
	void performAction() {
		switch (cursor) {
			case 0:
				canvas.setState((short) 4);
				break;
			case 1:
				canvas.setState((short) 6);
				break;
			case 2:
				canvas.setState((short) 11);
				break;
			case 3:
			case 4:
			case 5:
				canvas.player.openMenu(cursor - 2);
				break;
			default:
				// The hero page (45), the soldier page (46) and the city (47).
				canvas.state = (short) (39 + cursor);
				break;
		}
	}

	void confirm() {
		performAction();
	}

	void cancel() {
		canvas.setState((short) 18);
	}

	// The entries stand in three rows of three: left and right step by one, up and down by a row.
	void moveLeft() {
		cursor = (cursor + 8) % 9;
	}

	void moveRight() {
		cursor = (cursor + 1) % 9;
	}

	void decrementCursor() {
		cursor = (cursor + 6) % 9;
	}

	void incrementCursor() {
		cursor = (cursor + 3) % 9;
	}

	void render() {
		int[] box;
		page(0);
		for (int i = 0; i < ENTRIES.length; i++) {
			box = layout.getMarker(i);
			UiRenderer.drawText(ENTRIES[i], box[0] + (box[2] - UiRenderer.textWidth(ENTRIES[i])) / 2, box[1] + (box[3] - UiRenderer.fontHeight) / 2, -1, 1);
			if (i == cursor) {
				UiRenderer.drawFocusRect(box[0], box[1], box[2], box[3]);
			}
		}
		box = layout.getMarker(9);
		UiRenderer.drawLabelWithValue(box[0], box[1], "\u91d1\u94b1\uff1a", canvas.player.gold, -1063680);
	}

	// The hero's page: member index of the hero's party (0 is the hero).
	void renderSettingsInfo(int index) {
		Unit u = canvas.player.army.subUnits[index];
		int[] s = u.stats;
		page(1);
		line(0, GameConfig.npcNames[u.attrs[4]], -1063680);
		range(1, "\u751f\u547d\uff1a", s[34], s[44]);
		range(2, "\u6280\u529b\uff1a", s[35], s[45]);
		value(3, "\u7b49\u7ea7\uff1a", s[36]);
		value(4, "\u7ecf\u9a8c\uff1a", s[43]);
		value(5, "\u653b\u51fb\uff1a", s[46]);
		value(6, "\u9632\u5fa1\uff1a", s[47]);
		line(7, GameConfig.dialogOptions[2] + s[19] + " " + GameConfig.dialogOptions[3] + s[20], -1);
		line(8, GameConfig.dialogOptions[4] + s[21] + " " + GameConfig.dialogOptions[5] + s[22], -1);
		line(9, GameClock.year + "\u5e74" + GameClock.month + "\u6708" + GameClock.day + "\u65e5", -1);
	}

	// The army's soldiers, one line per record from the given one: type, group and HP.
	void renderSoldierInfo(int index) {
		Unit army = canvas.player.army;
		page(2);
		value(0, "\u58eb\u5175\uff1a", army.slotCount);
		for (int i = 1; i < 10 && index < army.slotCount; i++, index++) {
			int[] c = army.cells[index];
			range(i, GameConfig.npcNames[c[0]] + " " + c[11] + "\u961f ", c[4], c[5]);
		}
	}

	// The city of the current map: its values, and the five actions with the focus on choice.
	void renderSoldierPanel(Player player) {
		int[] city = GameConfig.cityDef[player.cityIndex];
		page(3);
		line(5, GameConfig.senceDb[player.mapId], -1063680);
		value(6, "\u91d1\u94b1\uff1a", player.gold);
		line(7, "\u6cbb\u5b89\uff1a" + city[14] + " \u5546\u4e1a\uff1a" + city[11], -1);
		line(8, "\u57ce\u9632\uff1a" + city[13] + " \u5b88\u5175\uff1a" + city[6], -1);
		line(9, "\u5b88\u536b\uff1a" + GameConfig.npcNames[city[5]], -1);
		value(10, "\u5df2\u6267\u884c\uff1a", city[7]);
		for (int i = 0; i < CITY_ACTIONS.length; i++) {
			line(i, CITY_ACTIONS[i], i == canvas.choice ? -1063680 : -1);
		}
		int[] box = layout.getMarker(canvas.choice);
		UiRenderer.drawFocusRect(box[0], box[1], box[2], box[3]);
	}

	private void page(int frame) {
		layout.setFrame(frame);
		layout.draw(UiRenderer.graphics, 0, 0);
	}

	private void line(int marker, String text, int color) {
		int[] box = layout.getMarker(marker);
		UiRenderer.drawText(text, box[0], box[1], color, 1);
	}

	private void value(int marker, String label, int value) {
		int[] box = layout.getMarker(marker);
		UiRenderer.drawLabelWithValue(box[0], box[1], label, value, -1063680);
	}

	private void range(int marker, String label, int current, int max) {
		int[] box = layout.getMarker(marker);
		UiRenderer.drawLabelWithRange(box[0], box[1], label, current, max, -1063680);
	}
}
