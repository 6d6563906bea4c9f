import javax.microedition.lcdui.Graphics;

/**
 * The game in play: the actors and the hero's army, the field (a 15 x 15 tile map per stage from
 * the FT/FS layers, the actors on it and the view that follows the hero), the event scripts, and
 * the way into battles, menus and the city. GameCanvas owns one Player per session and calls
 * update each frame, which moves and draws the field.
 */
final class Player {
	// ========== 地图 ==========
	int tileWidth = 32;
	int tileHeight = 32;
	// Smallest view position and the view size.
	int[] viewport = { 0, 0, 240, 320 };
	int mapWidth = 480;
	int mapHeight = 480;
	int mapId;
	int season;
	int targetMapId;
	int mapOffsetX;
	int mapOffsetY;

	// ========== 角色 ==========
	Unit[] actors;
	int unitCount;
	Unit army;
	int currentActor;

	// ========== 剧情 ==========
	ScriptRunner dialog = new ScriptRunner();
	QuestLog questLog = new QuestLog();
	int menuParam;
	int noticeTimer;
	int eventCounter;
	byte[] flags = new byte[50];
	int progressByte0;
	int progressByte1;

	// ========== 资源 ==========
	int gold;
	int coins;
	int cityIndex;
	int turnCount;
	int battleCount;
	int winCount;
	int soldierIndex;
	int settingsIndex;
	int selectedIndex;
	ItemSlots warehouse = new ItemSlots(30);
	ItemSlots granary = new ItemSlots(30);
	ItemSlots armory = new ItemSlots(30);
	StorageBag storage = new StorageBag();
	RecruitMenu recruitMenu = new RecruitMenu();

	// ========== 战斗 ==========
	Palette selector;

	private GameCanvas canvas;
	// Pixel position and facing (0 up, 1 down, 2 left, 3 right) of each actor on the field.
	private int[][] pos;
	private int cameraX;
	private int cameraY;
	private byte[][] floorType;
	private byte[][] floorSpec;

	/**
	 * fresh 1 starts a new game; 0 only allocates what a saved game is read into.
	 */
	Player(GameCanvas canvas, UiRenderer gfx, int fresh) {
		this.canvas = canvas;
		dialog.init(gfx);
		unitCount = GameConfig.npcDef.length;
		actors = new Unit[unitCount];
		pos = new int[unitCount][3];
		for (int i = 1; i < unitCount; i++) {
			int[] record = new int[24];
			record[0] = i;
			record[4] = i;
			record[16] = GameConfig.npcDef[i][1];
			actors[i] = createUnit(record);
		}
		army = actors[19];
		mapId = season = GameConfig.startStage;
	}

	/**
	 * New game with the given hero. In story mode 2 the rolled starting values are the hero's
	 * five base points.
	 */
	void init(int hero) {
		army = actors[hero];
		army.subUnits[0] = army;
		army.subCount = 1;
		if (GameConfig.mode == 2) {
			for (int i = 0; i < 4; i++) {
				army.stats[19 + i] = GameConfig.rewardTable[i][2] / 10;
			}
			army.stats[23] = GameConfig.rewardTable[4][2] / 10;
		}
		refreshStats(army);
		army.stats[34] = army.stats[44];
		army.stats[35] = army.stats[45];
		gold = 1000;
		GameConfig.arrowCount = 50;
		GameClock.year = 190;
		GameClock.month = 1;
		GameClock.day = 1;
		GameClock.slot = 0;
		if (GameConfig.mode == 2) {
			canvas.checkAchievement(23, 0);
		}
	}

	/**
	 * Enters a stage: its map layers and the hero's place on it.
	 */
	void setStage(int stage) {
		season = mapId = stage;
		int layer = GameConfig.senceDef[stage][1];
		floorType = GameConfig.floorTypes[layer];
		floorSpec = GameConfig.floorSpecs[layer];
		mapWidth = floorType[0].length * tileWidth;
		mapHeight = floorType.length * tileHeight;
		cityIndex = GameConfig.senceDef[stage][7];
		GameConfig.senceDef[stage][10] = 1;
		if (army.attrs[8] != stage) {
			moveActor(army, stage, GameConfig.senceDef[stage][8], GameConfig.senceDef[stage][9]);
		}
		refresh();
		// Snow in winter, falling leaves in autumn.
		canvas.statusBar.setMode(GameClock.month % 12 < 3 ? 1 : GameClock.month > 8 ? 2 : 0);
	}

	/**
	 * Places every actor of the current map at its tile and centres the view on the hero.
	 */
	void refresh() {
		if (army == null || floorType == null) {
			return;
		}
		for (int i = 1; i < unitCount; i++) {
			Unit u = actors[i];
			if (u != null && u.attrs[8] == mapId) {
				pos[i][0] = u.attrs[9] * tileWidth + (tileWidth >> 1);
				pos[i][1] = u.attrs[10] * tileHeight + (tileHeight >> 1);
				u.anim = new AnimController(GameConfig.npcWarAnim);
				u.anim.setFrame(pos[i][2]);
			}
		}
		follow(pos[army.attrs[0]][0], pos[army.attrs[0]][1]);
		cameraX = GameConfig.cameraX;
		cameraY = GameConfig.cameraY;
	}

	/**
	 * One field frame: in state 18 the script runs (or the map's entering script starts) or the
	 * hero walks, the walkers move and the view follows; in every state the field is drawn.
	 */
	void update() {
		if (canvas.state == 18) {
			// The map's entering script starts on the field's first frame, never inside another
			// script's step (a warp), whose next row would be skipped.
			if (dialog.isRunning()) {
				act(dialog.step(this));
			} else if (dialog.startScript(dialog.findTriggerOnEnter(this)) == 0) {
				walkHero();
			}
			walkActors();
			if (dialog.posLockedFlag != 0) {
				// Arrived, the script goes on (-1) and the view stays until op 18 unlocks it.
				if (pan(dialog.posX, dialog.posY)) {
					dialog.posLockedFlag = -1;
				}
			} else {
				int h = army.attrs[0];
				follow(pos[h][0], pos[h][1]);
			}
			GameClock.advanceTicks(1);
			if (noticeTimer > 0) {
				noticeTimer--;
			}
		}
		draw();
	}

	/**
	 * Acts on a follow-up code of ScriptRunner.step (op 1):
	 * 1 the story ends (ending screen 53), 2/3/4 a duel, squad or army battle against the current
	 * actor, 5 travel to targetMapId, 6 trade with the current actor (25), 7 the timing game (23),
	 * 8 the roulette (24), 9 the animation (43), 10 list menu menuParam (28..30), 11 recruiting (27).
	 */
	private void act(int code) {
		switch (code) {
			case 1:
				GameCanvas.progress.storyDone[GameConfig.mode - 1] = 1;
				GameCanvas.progress.counters[8] += 1000;
				canvas.saveGlobal();
				UiRenderer.hintText = GameConfig.statusText;
				GameConfig.timer = 0;
				canvas.setState((short) 53);
				break;
			case 2:
			case 3:
			case 4:
				startBattle(code - 1, actors[currentActor]);
				break;
			case 5:
				warpTo(1, targetMapId, GameConfig.senceDef[targetMapId][8], GameConfig.senceDef[targetMapId][9]);
				break;
			case 6:
				openTrade(2);
				break;
			case 7:
				canvas.recruitData.start();
				canvas.state = 23;
				break;
			case 8:
				canvas.eventPanel.setup(24, 10, 0);
				canvas.state = 24;
				break;
			case 9:
				canvas.state = 43;
				break;
			case 10:
				openMenu(menuParam);
				break;
			case 11:
				canvas.state = 27;
				break;
			default:
				break;
		}
	}

	// Arrow keys held on the field move the hero a quarter tile a frame, blocked by spec 1 tiles
	// and by other actors.
	private void walkHero() {
		int dx = 0;
		int dy = 0;
		int dir = -1;
		if (GameConfig.cmdUp == 1) {
			dy = -8;
			dir = 0;
		} else if (GameConfig.cmdDown == 1) {
			dy = 8;
			dir = 1;
		} else if (GameConfig.cmdLeft == 1) {
			dx = -8;
			dir = 2;
		} else if (GameConfig.cmdRight == 1) {
			dx = 8;
			dir = 3;
		}
		if (dir < 0) {
			return;
		}
		int h = army.attrs[0];
		if (pos[h][2] != dir) {
			pos[h][2] = dir;
			army.anim.setFrame(dir);
		}
		if (step(h, dx, dy)) {
			army.attrs[9] = pos[h][0] / tileWidth;
			army.attrs[10] = pos[h][1] / tileHeight;
		}
	}

	// Moves actor i by dx, dy when the tile there is free; returns whether it moved.
	private boolean step(int i, int dx, int dy) {
		int x = pos[i][0] + dx;
		int y = pos[i][1] + dy;
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || floorSpec[y / tileHeight][x / tileWidth] == 1) {
			return false;
		}
		int other = actorAt(x / tileWidth, y / tileHeight);
		if (other > 0 && other != i) {
			return false;
		}
		pos[i][0] = x;
		pos[i][1] = y;
		return true;
	}

	// Actors with a walk command (kind 8) move towards their tile; the script waiting for them
	// goes on when they arrive.
	private void walkActors() {
		for (int i = 1; i < unitCount; i++) {
			Unit u = actors[i];
			if (u == null || u.command[0] != 8 || u.attrs[8] != mapId) {
				continue;
			}
			int tx = u.command[2] * tileWidth + (tileWidth >> 1);
			int ty = u.command[3] * tileHeight + (tileHeight >> 1);
			int dx = tx > pos[i][0] ? 4 : tx < pos[i][0] ? -4 : 0;
			int dy = dx != 0 ? 0 : ty > pos[i][1] ? 4 : ty < pos[i][1] ? -4 : 0;
			pos[i][2] = dy < 0 ? 0 : dy > 0 ? 1 : dx < 0 ? 2 : 3;
			pos[i][0] += dx;
			pos[i][1] += dy;
			if (dx == 0 && dy == 0) {
				u.command[0] = 0;
				u.attrs[9] = u.command[2];
				u.attrs[10] = u.command[3];
				if (dialog.pendingCount > 0) {
					dialog.pendingCount--;
				}
			}
		}
	}

	// Centres the view on x, y within the map.
	private void follow(int x, int y) {
		int cx = x - (viewport[2] >> 1);
		int cy = y - (viewport[3] >> 1);
		if (cx + viewport[2] > mapWidth) {
			cx = mapWidth - viewport[2];
		}
		if (cy + viewport[3] > mapHeight) {
			cy = mapHeight - viewport[3];
		}
		GameConfig.cameraX = cx < viewport[0] ? viewport[0] : cx;
		GameConfig.cameraY = cy < viewport[1] ? viewport[1] : cy;
		cameraX = GameConfig.cameraX;
		cameraY = GameConfig.cameraY;
	}

	// Moves the view 8 px a frame towards x, y; true once it is there.
	private boolean pan(int x, int y) {
		cameraX += x > cameraX ? Math.min(8, x - cameraX) : -Math.min(8, cameraX - x);
		cameraY += y > cameraY ? Math.min(8, y - cameraY) : -Math.min(8, cameraY - y);
		GameConfig.cameraX = cameraX;
		GameConfig.cameraY = cameraY;
		return cameraX == x && cameraY == y;
	}

	private int actorAt(int tx, int ty) {
		for (int i = 1; i < unitCount; i++) {
			Unit u = actors[i];
			if (u != null && u.attrs[13] == 1 && u.attrs[8] == mapId && pos[i][0] / tileWidth == tx && pos[i][1] / tileHeight == ty) {
				return i;
			}
		}
		return 0;
	}

	private void draw() {
		Graphics g = UiRenderer.graphics;
		UiRenderer.fillScreen(0);
		if (floorType == null) {
			return;
		}
		for (int r = 0; r < floorType.length; r++) {
			for (int c = 0; c < floorType[r].length; c++) {
				int x = c * tileWidth - cameraX;
				int y = r * tileHeight - cameraY;
				g.setColor(TILE_COLORS[floorType[r][c] & 7]);
				g.fillRect(x, y, tileWidth, tileHeight);
				if (floorSpec[r][c] > 1) {
					g.setColor(0xFFE070);
					g.drawRect(x + 4, y + 4, tileWidth - 9, tileHeight - 9);
				}
			}
		}
		for (int i = 1; i < unitCount; i++) {
			Unit u = actors[i];
			if (u == null || u.attrs[8] != mapId || u.attrs[13] != 1 || u.anim == null) {
				continue;
			}
			int x = pos[i][0] - cameraX;
			int y = pos[i][1] - cameraY;
			g.drawImage(GameConfig.shadowImage, x, y + 12, 3);
			u.anim.draw(g, -x, -y);
			UiRenderer.drawText(GameConfig.npcNames[u.attrs[4]], x - 16, y - 34, -1, 0);
		}
		canvas.statusBar.update();
		canvas.statusBar.draw();
		if (GameConfig.statusText != null && noticeTimer > 0) {
			UiRenderer.drawText(GameConfig.statusText, 5, 5, -1084672, 1);
		}
		if (dialog.isRunning()) {
			dialog.draw();
		}
	}

	private static final int[] TILE_COLORS = { 0x5A8A3C, 0x7A6A4A, 0x3C6AA0, 0x8A8A8A, 0x4A7A2C, 0xA08050, 0x606060, 0x30503A };

	/**
	 * Fire on the field: the actor or the marked tile in front of the hero, or the marked tile
	 * under him, starts its script.
	 */
	void leaveEvent() {
		int h = army.attrs[0];
		int tx = army.attrs[9] + (pos[h][2] == 2 ? -1 : pos[h][2] == 3 ? 1 : 0);
		int ty = army.attrs[10] + (pos[h][2] == 0 ? -1 : pos[h][2] == 1 ? 1 : 0);
		int target = actorAt(tx, ty);
		if (target > 0) {
			currentActor = target;
		} else if (tx >= 0 && ty >= 0 && ty < floorSpec.length && tx < floorSpec[0].length && floorSpec[ty][tx] > 1) {
			target = 100 + floorSpec[ty][tx];
		} else if (floorSpec[army.attrs[10]][army.attrs[9]] > 1) {
			target = 100 + floorSpec[army.attrs[10]][army.attrs[9]];
		} else {
			return;
		}
		dialog.startScript(dialog.findTriggerByTarget(this, target));
	}

	void drawMap() {
		UiRenderer.fillScreen(0);
		UiRenderer.graphics.drawImage(GameConfig.mapImage, mapOffsetX, mapOffsetY, 0);
	}

	// ========== 脚本调用 ==========
	void moveActor(Unit unit, int map, int x, int y) {
		unit.attrs[8] = map;
		unit.attrs[9] = x;
		unit.attrs[10] = y;
		unit.attrs[13] = 1;
		unit.command[0] = 0;
		int i = unit.attrs[0];
		pos[i][0] = x * tileWidth + (tileWidth >> 1);
		pos[i][1] = y * tileHeight + (tileHeight >> 1);
		if (map == mapId) {
			unit.anim = new AnimController(GameConfig.npcWarAnim);
			unit.anim.setFrame(pos[i][2]);
		}
	}

	void warpTo(int mode, int map, int x, int y) {
		moveActor(army, map, x, y);
		if (map != mapId) {
			setStage(map);
		} else {
			refresh();
		}
	}

	void openPanel(int panel) {
		// 1 the city, 2 the settings page, 3 the soldier page, 4 the gold purchase.
		canvas.state = (short) (panel == 1 ? 47 : panel == 2 ? 45 : panel == 4 ? 35 : 46);
	}

	void restParty() {
		for (int i = 0; i < army.subCount; i++) {
			army.subUnits[i].stats[34] = army.subUnits[i].stats[44];
			army.subUnits[i].stats[35] = army.subUnits[i].stats[45];
		}
	}

	int saveGame() {
		canvas.setState((short) 11);
		return 1;
	}

	void openStorage() {
		openTrade(1);
	}

	int questStatus(int id) {
		return questLog.entries[id][3];
	}

	void finishQuest(int id) {
		GameConfig.statusText = GameConfig.missionDb[id];
		GameCanvas.progress.counters[8] += 100;
	}

	// Reward r: 100 x r gold and as much experience for the unit.
	void giveReward(int r, Unit unit) {
		addGold(100 * r);
		unit.stats[43] += 100 * r;
	}

	void learnSkill(Unit unit, int skill) {
		if (unit.skillCount < unit.skillLimit) {
			unit.skillIds[unit.skillCount] = skill;
			unit.skills[unit.skillCount][0] = skill;
			unit.skills[unit.skillCount][4] = unit.skills[unit.skillCount][5] = 10;
			unit.skillCount++;
		}
		if (unit.skillLevels[skill] == 0) {
			unit.skillLevels[skill] = 1;
		}
		checkSkillAchievements(unit.skillLevels[skill]);
	}

	// The skill achievements (24..33), with the level just reached.
	private void checkSkillAchievements(int level) {
		for (int id = 24; id <= 33; id++) {
			canvas.checkAchievement(id, level);
		}
		checkAchievementScreen();
	}

	static void forgetSkill(Unit unit, int skill) {
		for (int i = 0; i < unit.skillCount; i++) {
			if (unit.skillIds[i] == skill) {
				unit.skillCount--;
				unit.skillIds[i] = unit.skillIds[unit.skillCount];
				unit.skills[i] = unit.skills[unit.skillCount];
				unit.skillIds[unit.skillCount] = 0;
				unit.skills[unit.skillCount] = new int[6];
				break;
			}
		}
		unit.skillLevels[skill] = 0;
	}

	void addItem(Unit unit, int item, int count) {
		unit.items.addItem(item, count);
		canvas.checkAchievement(19, 0);
		canvas.checkAchievement(32, 0);
		checkAchievementScreen();
	}

	void removeItem(Unit unit, int item) {
		unit.items.selectItem(item, 1);
	}

	static int countItem(Unit unit, int item) {
		return unit.items.countItem(item);
	}

	static int countEquipped(Unit unit, int item) {
		int n = 0;
		for (int i = 0; i < unit.items.size; i++) {
			if (unit.items.rows[i][0] == item && unit.items.rows[i][8] > 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Derives a unit's values from its type row and its four base points (stats 19..22: might,
	 * wit, command, vigour): maximum HP and energy, attack, defense, dodge and crit.
	 */
	static void refreshStats(Unit u) {
		int[] def = GameConfig.npcDef[u.attrs[4]];
		u.stats[44] = def[3] + u.stats[22] * 10;
		u.stats[45] = def[4] + u.stats[20] * 5;
		u.stats[46] = def[5] + u.stats[19] * 2;
		u.stats[47] = def[6] + u.stats[21] * 2;
		u.stats[48] = def[7];
		u.stats[49] = def[8];
		if (u.stats[34] > u.stats[44]) {
			u.stats[34] = u.stats[44];
		}
		if (u.stats[35] > u.stats[45]) {
			u.stats[35] = u.stats[45];
		}
	}

	static int skillLevel(Unit unit, int skill) {
		return unit.skillLevels[skill];
	}

	static boolean needsExtras(Unit unit) {
		return unit.attrs[16] > 0;
	}

	void addGold(int n) {
		gold += n;
	}

	boolean isBagFull() {
		return army.items.isFull();
	}

	// An achievement that checkAchievement has just granted is stored and shown (state 39).
	private void checkAchievementScreen() {
		for (int id = 0; id < GameCanvas.progress.achieved.length; id++) {
			if (GameCanvas.progress.achieved[id] == 1 && GameCanvas.saveData.table[id][6] == 0) {
				GameCanvas.saveData.table[id][6] = 1;
				GameConfig.achievementDb[0] = GameConfig.achievementDb[id];
				GameCanvas.progress.counters[8] += 500;
				canvas.saveGlobal();
				canvas.state = 39;
			}
		}
	}

	/**
	 * A unit built from its 24 base attributes: stats from its type row, full HP and energy.
	 */
	Unit createUnit(int[] record) {
		Unit u = new Unit();
		u.attrs = new int[24];
		System.arraycopy(record, 0, u.attrs, 0, record.length < 24 ? record.length : 24);
		int[] def = GameConfig.npcDef[u.attrs[4]];
		u.stats[1] = def[1];
		u.stats[10] = def[10];
		u.stats[12] = def[12];
		u.stats[13] = def[13];
		u.stats[14] = def[14];
		u.stats[15] = def[15];
		u.stats[16] = def[16];
		u.stats[17] = def[17];
		System.arraycopy(def, 25, u.stats, 25, 3);
		u.stats[9] = def[9];
		refreshStats(u);
		u.stats[34] = u.stats[44];
		u.stats[35] = u.stats[45];
		return u;
	}

	Unit loadFormation(short id) {
		army = actors[id];
		equip(army);
		army.subUnits[0] = army;
		if (army.subCount == 0) {
			army.subCount = 1;
		}
		return army;
	}

	// ========== 战斗 ==========
	// The battle draws with images and animations that loadAssets loads and nothing else uses:
	// the status pad, the life and mana bars, the mount's stamina bar, the two flags over the
	// units, the digit strips; the shield is frame 0 of the effect animation and the skill-start
	// effect plays on the tip animator.
	static {
		GameConfig.statusBarImage = GameConfig.padRoleImage;
		GameConfig.hpBarImage = GameConfig.barLeftImage;
		GameConfig.mpBarImage = GameConfig.barMidImage;
		GameConfig.staminaBarImage = GameConfig.hpImage;
		GameConfig.goldPanelImage = GameConfig.frame0Image;
		GameConfig.armyPanelImage = GameConfig.frame1Image;
		GameConfig.lowMoraleImage = GameConfig.objImage;
		GameConfig.enemyMarkerImage = GameConfig.flagImage;
		GameConfig.playerMarkerImage = GameConfig.roleFlagImage;
		GameConfig.enemyHitDigitsA = GameConfig.digitImage3;
		GameConfig.enemyHitDigitsB = GameConfig.digitImage4;
		GameConfig.playerHitDigitsA = GameConfig.digitImage5;
		GameConfig.playerHitDigitsB = GameConfig.digitImage6;
		GameConfig.smallDigits = GameConfig.digitImage0;
		GameConfig.cooldownDigits = GameConfig.digitImage11;
		GameConfig.keyDigits = GameConfig.digitImage12;
		GameConfig.numberImage = GameConfig.digitImage1;
		GameConfig.defaultAnim = GameConfig.effectAttackAnim;
		GameConfig.screenEffect = GameConfig.tipAnimator;
	}

	/**
	 * Starts a battle of the given type (1 duel, 2 squad, 3 and up army) against the enemy
	 * leader on the stage of the current map. The battle's gold display starts from the hero's
	 * gold.
	 */
	void startBattle(int type, Unit enemy) {
		enemy.subUnits[0] = enemy;
		if (enemy.subCount == 0) {
			enemy.subCount = 1;
		}
		if (type >= 3 && enemy.slotCount == 0) {
			// The enemy leader's troops: NpcDef columns 28 (type) and 29 (count).
			addSoldiers(enemy, GameConfig.npcDef[enemy.attrs[4]][28], GameConfig.npcDef[enemy.attrs[4]][29], 1);
		}
		GameConfig.money = gold;
		equip(army);
		selector = new Palette(this, GameConfig.senceDef[mapId][4]);
		selector.initBattle(type, army, enemy);
		selector.resetBattle();
		canvas.setState((short) 19);
	}

	void onBattleOver() {
		selector.computeRating();
		selector.saveResults();
		GameConfig.battleResult = GameConfig.gameState;
		canvas.storyStep = 0;
		canvas.state = 14;
	}

	/**
	 * After the result screen: the gold taken in battle is kept; a win adds the rewards and the
	 * score and shows the score screen (40), or the level-up screen (15) when the hero's experience
	 * reaches the next level (100 per level); a loss ends in game over (31).
	 */
	void endBattle() {
		battleCount++;
		gold = GameConfig.money;
		refresh();
		if (GameConfig.battleResult == 20) {
			winCount++;
			addGold(selector.rewardGold);
			army.stats[43] += Palette.rewardExp;
			canvas.checkAchievement(30, GameConfig.enemyId);
			// The stars add to the score, which the score screen (40) then offers to upload.
			GameCanvas.progress.counters[8] += 100 * selector.starRating;
			canvas.state = 40;
			dialog.startScript(dialog.findTriggerOnEvent(this));
			if (army.stats[43] >= (army.stats[36] + 1) * 100) {
				army.stats[36]++;
				GameConfig.currentUnitId = army.attrs[0];
				canvas.setState((short) 15);
			}
		} else {
			canvas.setState((short) 31);
		}
		selector = null;
	}

	static boolean isActive(Unit u) {
		return u != null && u.state != null && u.state[18] != 0;
	}

	// A kill made by the player's side adds the victim's reward to the battle's gold.
	static void addKillReward(Unit attacker, int value) {
		if (attacker.state[1] == 0) {
			GameConfig.money += value;
		}
	}

	static void resetAll() {
	}

	// ========== 菜单 ==========
	// Rows of the list menu shown: bag rows (menus 1 and 2) or skill ids (menu 3), and how many.
	private int[] menuIds = new int[0];
	private int menuCount;
	// Ticks left before a finished minigame returns to the field, and what it pays then (gold, or
	// -1 for an item).
	private int minigameWait;
	private int minigameGain;

	{
		recruitMenu.player = this;
	}

	/**
	 * Trade with a store (1 warehouse, 2 granary, 3 armory): its goods are on offer. The granary
	 * is the current actor's (the merchant's) bag, which the save keeps. The other side's money is
	 * the store's stock value.
	 */
	private void openTrade(int target) {
		if (target == 2) {
			granary = actors[currentActor].items;
		}
		storage.slots[0].mergeFrom(tradeStore(target));
		storage.reserve = target == 1 ? GameConfig.stockA : target == 2 ? GameConfig.stockB : GameConfig.stockC;
		storage.showOwn = true;
		GameConfig.tradeTarget = target;
		GameConfig.tradeState = 0;
		storage.funds = gold;
		storage.pending = 0;
		canvas.setState((short) 25);
		showItemDetail(storage.slots[0].getItemId(0), 0);
	}

	// The store of trade target 1 to 3.
	ItemSlots tradeStore(int target) {
		return target == 1 ? warehouse : target == 2 ? granary : armory;
	}

	void openMenu(int which) {
		GameConfig.menuSelected = which;
		canvas.setState((short) (27 + which));
		refreshMenu();
	}

	/**
	 * Rebuilds the rows of list menu menuSelected (1 the bag's consumables, 2 its equipment, 3 the
	 * skills) and the details of row menuScroll.
	 */
	void refreshMenu() {
		int sel = GameConfig.menuSelected;
		ItemSlots bag = army.items;
		menuIds = new int[sel == 3 ? GameConfig.skillDef.length : bag.size];
		menuCount = 0;
		for (int i = sel == 3 ? 1 : 0; i < menuIds.length; i++) {
			if (sel == 3 || ItemSlots.isStackable(bag.rows[i][0]) == (sel == 1)) {
				menuIds[menuCount++] = i;
			}
		}
		GameConfig.menuTexts = new String[menuCount > 0 ? menuCount : 1];
		GameConfig.menuTexts[0] = "\u65e0";
		for (int i = 0; i < menuCount; i++) {
			GameConfig.menuTexts[i] = sel == 3 ? GameConfig.skillDb[menuIds[i]] : GameConfig.itemNames[bag.rows[menuIds[i]][0]];
		}
		GameConfig.menuRows = GameConfig.menuTexts;
		if (GameConfig.menuScroll >= GameConfig.menuTexts.length) {
			GameConfig.menuScroll = GameConfig.menuTexts.length - 1;
		}
		GameConfig.statLabel0 = GameConfig.statLabel1 = GameConfig.statLabel2 = GameConfig.statLabel3 = "";
		GameConfig.statLabel4 = "\u91d1\u94b1\uff1a" + gold;
		GameConfig.equipLabel = "\u5df2\u88c5\u5907\uff1a";
		GameConfig.equipIndices[7] = 0;
		GameConfig.equipIndices[8] = 0;
		GameConfig.equipIndices[9] = menuCount;
		for (int i = 0; i < bag.size; i++) {
			if (bag.rows[i][8] > 0) {
				GameConfig.equipIndices[8]++;
			}
		}
		if (menuCount == 0) {
			return;
		}
		int k = menuIds[GameConfig.menuScroll];
		if (sel == 3) {
			GameConfig.statLabel0 = GameConfig.skillDb[k];
			GameConfig.statLabel1 = "\u7b49\u7ea7\uff1a" + army.skillLevels[k] + "/" + GameConfig.skillDef[k][6];
			GameConfig.statLabel2 = GameConfig.skillCondDb[k];
			GameConfig.statLabel3 = GameConfig.skillNoteDb[k];
			GameConfig.statLabel4 = "\u82b1\u8d39\uff1a" + skillPrice(army.skillLevels[k]) + " " + GameConfig.statLabel4;
			return;
		}
		int id = bag.rows[k][0];
		GameConfig.equipIndices[7] = k;
		GameConfig.statLabel0 = GameConfig.itemNames[id];
		GameConfig.statLabel1 = sel == 1 ? "\u6570\u91cf\uff1a" + bag.rows[k][1] : "\u4ef7\u503c\uff1a" + GameConfig.itemDef[id][15];
		GameConfig.statLabel2 = "\u751f\u547d\uff1a" + army.stats[34] + "/" + army.stats[44];
		GameConfig.statLabel3 = GameConfig.itemNotes[id];
	}

	/**
	 * Carries out the confirmed row: a consumable restores its value in HP, an equipment piece is
	 * put on (taking off the one in its place) or taken off, a skill is learned or raised a level
	 * for gold up to its top level (column 6). Done, the menu's animation plays (phase 2).
	 */
	void confirmMenu() {
		GameConfig.menuPhase = 0;
		if (menuCount == 0) {
			return;
		}
		int k = menuIds[GameConfig.menuScroll];
		ItemSlots bag = army.items;
		if (GameConfig.menuSelected == 1) {
			army.stats[34] = Math.min(army.stats[44], army.stats[34] + GameConfig.itemDef[bag.rows[k][0]][15]);
			bag.useItem(k, 1);
		} else if (GameConfig.menuSelected == 2) {
			int place = place(bag.rows[k][0]);
			if (place < 0) {
				return;
			}
			for (int i = 0; i < bag.size; i++) {
				if (i != k && bag.rows[i][8] > 0 && place(bag.rows[i][0]) == place) {
					bag.rows[i][8] = 0;
				}
			}
			bag.rows[k][8] = bag.rows[k][8] > 0 ? 0 : 1;
		} else if (army.skillLevels[k] >= GameConfig.skillDef[k][6]) {
			UiRenderer.showToast("\u5df2\u5230\u4e0a\u9650");
			return;
		} else if (gold < skillPrice(army.skillLevels[k])) {
			UiRenderer.showToast("\u91d1\u94b1\u4e0d\u8db3\uff01");
			return;
		} else {
			gold -= skillPrice(army.skillLevels[k]);
			if (army.skillLevels[k] == 0) {
				learnSkill(army, k);
			} else {
				checkSkillAchievements(++army.skillLevels[k]);
			}
		}
		equip(army);
		GameConfig.menuPhase = 2;
		GameConfig.skillAnimators[GameConfig.menuSelected].setFrame(0);
		refreshMenu();
	}

	// Gold to learn a skill (level 0) or raise it from the given level.
	private static int skillPrice(int level) {
		return 300 * (level + 1);
	}

	// Where an item is worn: 0 blade, 1 polearm, 2 bow, 3 shield, 4 armour, 5 mount; -1 for
	// anything else.
	private static int place(int itemId) {
		int t = GameConfig.itemDef[itemId][1];
		return t < 41 || t > 46 ? -1 : t - 41;
	}

	// Points the unit's weapon sets {attack type, main hand, off hand}, one for each worn weapon
	// (the shield goes with a blade) or bare hands, and equipment slots 2 and 7, which the battle
	// reads, at the bag rows marked as worn ([8] > 0).
	static void equip(Unit u) {
		int[] worn = { -1, -1, -1, -1, -1, -1 };
		for (int i = 0; i < u.items.size; i++) {
			if (u.items.rows[i][8] > 0) {
				worn[place(u.items.rows[i][0])] = i;
			}
		}
		u.equipIds[2] = worn[4];
		u.equipIds[7] = worn[5];
		int[][] sets = new int[3][];
		int n = 0;
		for (int p = 0; p < 3; p++) {
			if (worn[p] >= 0) {
				sets[n++] = new int[] { 0, worn[p], p == 0 ? worn[3] : -1 };
			}
		}
		if (n == 0) {
			sets[n++] = new int[] { 0, -1, worn[3] };
		}
		u.skillSlots = new int[n][];
		for (int k = 0; k < n; k++) {
			sets[k][0] = Palette.attackType(u.items.getItemId(worn[5]), u.items.getItemId(sets[k][1]), u.items.getItemId(sets[k][2]));
			u.skillSlots[k] = sets[k];
		}
		u.skillIndex = 0;
	}

	/**
	 * Recruits count soldiers of type 34 + level (the soldier rows of the unit table) into battle
	 * group group + 1 of the army, and pays for them.
	 */
	void recruit(int group, int level, int count) {
		gold -= addSoldiers(army, 34 + level, count, group + 1) * RecruitMenu.price(level);
	}

	// Adds up to count soldiers of the type to the unit's army records, one cell record each as
	// the battle reads it ({type, column, row, -, HP, max HP, the type's four equipment ids, 100,
	// group}); returns how many found room.
	static int addSoldiers(Unit u, int type, int count, int group) {
		int[] def = GameConfig.npcDef[type];
		int i = 0;
		for (; i < count && u.slotCount < u.cells.length; i++) {
			int n = u.slotCount++;
			u.cells[n] = new int[] { type, 4 - n / 15, n % 15, 0, def[3], def[3], def[14], def[15], def[16], def[17], 100, group };
			u.soldierIds[type]++;
		}
		return i;
	}

	/**
	 * Called every tick in the minigames (23 timing bars, 24 roulette) and, for their animation
	 * (phase 2), the list menus (28..30). A minigame that ends shows its result, and a second later
	 * returns to the field and pays it: the timing bars an item for three hits, else 100 gold a
	 * hit; the roulette 50 gold a point of the cell it stops on.
	 */
	void updateMinigame() {
		if (minigameWait > 0) {
			if (--minigameWait == 0) {
				canvas.setState((short) 18);
				if (minigameGain < 0) {
					addItem(army, 3, 1);
				} else {
					addGold(minigameGain);
				}
			}
			return;
		}
		int gain = -2;
		if (canvas.state == 23) {
			int hits = canvas.recruitData.tick();
			if (hits >= 0) {
				gain = hits == canvas.recruitData.rowCount ? -1 : 100 * hits;
			}
		} else if (canvas.state == 24) {
			if (canvas.eventPanel.tick() == 1) {
				gain = 50 * canvas.eventPanel.getCellValue();
			}
		} else if (GameConfig.menuPhase == 2) {
			AnimController anim = GameConfig.skillAnimators[GameConfig.menuSelected];
			anim.startBackward();
			if (!anim.playing) {
				GameConfig.menuPhase = 0;
			}
		}
		if (gain > -2) {
			minigameGain = gain;
			minigameWait = 20;
			noticeTimer = 60;
			GameConfig.statusText = gain < 0 ? "\u83b7\u5f97" + GameConfig.itemNames[3] : gain > 0 ? "\u83b7\u5f97\u91d1\u94b1" + gain : "\u4e00\u65e0\u6240\u83b7";
		}
	}

	static void showItemDetail(int itemId, int which) {
		GameConfig.hintLine1 = itemId > 0 ? GameConfig.itemNames[itemId] : null;
		GameConfig.hintLine2 = itemId > 0 ? GameConfig.itemNotes[itemId] : null;
	}
}
