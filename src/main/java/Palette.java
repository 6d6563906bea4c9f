/*
 * Runs one battle scene on a grid of 80 columns by 15 rows. initBattle fills a 400-slot unit
 * array, giving each unit an int state record. resetBattle must run next: it loads animations,
 * builds the occupancy grid of unit indices and clears the projectile pool, and both update and
 * render read that grid. update advances one tick: win/loss check, enemy commands, player input,
 * AI for the other units, skill spawning and hit resolution. render eases the camera and draws
 * units row by row, projectiles, damage numbers and the HUD. saveResults writes surviving HP back
 * to the player's records.
 */
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////////////////////////
// 游戏核心 - 战斗场景


final class Palette
{
	// === 引用 ===
	private Player helper;
	
	// === 单位 ===
	public Unit[] units; // 所有单位
	/**
	 * The input-driven unit. update steps it separately from the AI loop, and moveUnit never
	 * writes it into occupancy, so render and the minimap find it by comparing its cell with each
	 * grid cell.
	 */
	public Unit player;  // 玩家单位
	/**
	 * Enemy leader: its attrs[4] row picks the enemy command script in update, its levels[0] sets
	 * fleet rewards, and findTarget falls back to it for player-side units.
	 */
	public Unit enemy;   // 敌人单位
	/**
	 * Per-side hitbox table read here as slot[side][n]: [0] active, [1..4] rectangle, [6] owner
	 * unit index, [7] hit reaction, [8] reaction argument, [11] zero means consumed on first hit,
	 * [12] linked effect record, [14] skill power, [15] row filter.
	 */
	private EffectPool projectiles;    // 投射物池
	/**
	 * Floating damage markers: table[n] holds [0] kind (1 normal, 2 crit, 4 miss), [1],[2]
	 * position, [3] value, [4] age, [5] lifetime, [6] side; update ages them and render draws
	 * them.
	 */
	private EffectTable effects; // 战斗效果
	
	/**
	 * One shared Anim per unit image id (attrs[4]), built once by loadUnitAnimation; each unit
	 * draws through its own AnimController, so images swapped here change every unit of that id.
	 */
	private Anim[] animations;
	
	// 单位数量
	private int unitCount;
	/**
	 * Unit count right after initBattle; summons search for free slots from this index on, so they
	 * never overwrite the starting units, and saveResults only walks the slots below it.
	 */
	private int unitLimit;

	/**
	 * Stage type: 1 places only player and enemy, 2 places both sides' subUnits, anything else
	 * uses hero bonuses and cell records, and 4 and 5 also add one extra ship unit on the enemy or
	 * player side.
	 */
	public static int stageType = 0; // 战斗模式
	
	/**
	 * Slot of the ship unit added in stages 4 and 5, 0 when there is none; it is excluded from
	 * movement, grid drawing, the minimap and row filtering, and its death ends the battle.
	 */
	private int specialIndex = 0; // 特殊单位索引
	/**
	 * While above zero every non-player unit is frozen, since update skips the whole AI loop; set
	 * by skill effect mode 16.
	 */
	private int stunTimer = 0;
	/**
	 * Counts running ticks; computeRating treats 20 ticks as one second and 1200 as one minute,
	 * and the enemy command scripts switch on its thresholds.
	 */
	private int elapsedTicks;
	
	private int hitCount; // 玩家命中次数
	private int attackCount; // 玩家受击次数
	/**
	 * Set by computeRating, from 0 on defeat up to 5.
	 */
	public int starRating; // 星级评价
	private int deathCount; // 玩家击杀数
	/**
	 * Gold and experience for this battle, chosen per stage type in initBattle.
	 */
	public int rewardGold;
	public static int rewardExp;
	
	// === 群战指令 ===
	private int[][] commandModes = { {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0} };
	
	// === 指令菜单 ===
	public int[] unitModes =
	{ 1, 1, 1, 1, 1 };
	/**
	 * Menu row highlighted in the command menu; render uses it as an index into formationY.
	 */
	public int selectedIndex = 0;

	/**
	 * While true update does nothing and render draws the command menu instead of the tutorial
	 * tips.
	 */
	public boolean paused = false;
	
	// === 阵型坐标 ===
	private int[][] slotPositions =	{ {10, 7}, {9, 6}, {9, 8}, {9, 7}, {8, 6}, {8, 8}, {8, 7}, {7, 6}, {7, 8}, {7, 7}, {6, 6}, {6, 8}, {6, 7}, {5, 6}, {5, 8}, {5, 7}, };
	
	/**
	 * Enemy formation cells counted from the middle; initBattle adds gridCols/2, so {0,7} becomes
	 * cell (40,7), i.e. pixel (40*60+30, 7*12+6) = (2430, 90).
	 */
	private int[][] enemySlots = { {0, 7}, {1, 6}, {1, 8}, {1, 7}, {2, 6}, {2, 8}, {2, 7}, {3, 6}, {3, 8}, {3, 7}, {4, 6}, {4, 8}, {4, 7}, {5, 6}, {5, 8}, {5, 7}, };

	/**
	 * Cell to pixel: x = col*cellWidth + offsetX, y = row*cellHeight + offsetY, which puts a unit
	 * at the centre of its cell; pixel to cell divides back by the widths.
	 */
	private int cellWidth = 60;
	private int offsetX = 30;
	private int cellHeight = 12;
	private int offsetY = 6;
	
	// === 占位图 ===
	private int[][] occupancy;
	/**
	 * occupancy is indexed [row][col] with these sizes; each entry holds the unit index standing
	 * there, and 0 means empty, which is why units start at index 1.
	 */
	private int gridCols = 80;
	private int gridRows = 15;
	
	// === 场景 ===
	private int worldWidth = 0;
	/**
	 * Both are set in resetBattle as grid size times cell size, 4800 by 180 pixels; update rejects
	 * moves outside them.
	 */
	private int worldHeight = 0;
	/**
	 * Tiled horizontally by render to fill the view.
	 */
	private Image background;
	
	// === 按钮 ===
	private Image padAttackImage;
	/**
	 * padSelectImage marks each menu row's chosen column, and padSkillImage is the skill bar whose
	 * height places the HUD at the screen bottom.
	 */
	private Image padSelectImage;
	private Image padSkillImage;

	// === 小地图标记 ===
	private Image warpBlueImage;
	/**
	 * Minimap markers: blue/red for player-side units and the Alt images for enemy-side units,
	 * with the red ones used when the unit's stats[1] is 1; warpBlueImage also marks the player.
	 */
	private Image warpBlueAltImage;
	private Image warpRedImage;
	private Image warpRedAltImage;

	// === 场景坐标 ===
	private int cameraX = 0;
	private int cameraY = 0;
	
	/**
	 * Where the camera should end up; updateCameraTarget sets it each tick and render closes half
	 * the gap per frame.
	 */
	private int targetCameraX = 0;
	private int targetCameraY = 0;
	
	/**
	 * View rectangle: [0],[1] are the lowest camera coordinates allowed, [2],[3] the view size,
	 * replaced by the real screen size in the constructor.
	 */
	private int[] viewRect =
	{ 0, 0, 240, 320, };
	
	/**
	 * First visible column, first visible row, then exclusive end column and end row, recomputed
	 * in render from the camera.
	 */
	private int[] visibleCells =
	{ 0, 0, 0, 0, };
	
	// === 横幅 ===
	private int bannerY;
	/**
	 * Ticks left for the scrolling banner; bannerY slides 10 pixels per tick while it runs.
	 */
	private int bannerTimer;
	
	public boolean finished = false;
	// Set by the full charge: the command menu stays closed until the next battle.
	public boolean locked = false;
	private int lastEvent = 0;
	
	// === 战局状态追踪 ===
	private int playerUnitCount;
	/**
	 * Alive counts per side, refreshed every 20 ticks and shown on the HUD.
	 */
	private int enemyUnitCount;
	/**
	 * Morale is a percentage applied to defense in resolveAttack, starting at 100 and capped at
	 * 200 by the morale skill; at 0 that side's AI units flee.
	 */
	private int playerMorale;
	private int enemyMorale;
	
	// === 战斗加成 ===
	public int playerAttackBonus;
	/**
	 * Flat bonuses: attack is added to every hit a side deals, defense to the defense value it
	 * resists with, and extra to walking speed in startMove.
	 */
	public int playerDefenseBonus;
	public int playerExtraBonus;
	
	/**
	 * Enemy copies of the bonuses; update zeroes them once the enemy script switches to all-out
	 * attack.
	 */
	private int enemyAttackBonus;
	private int enemyDefenseBonus;
	private int enemyExtraBonus;
	
	// === 计算用 ===
	private int[][] baseStats;
	
	/**
	 * Indexed by skill slot 1..3 (index 0 unused by tryUseSkill); update counts each down once per
	 * tick.
	 */
	private int[] cooldowns; // CD计时器
	
	/**
	 * For each heading, the order of headings an engaging unit tries when the cell ahead is taken;
	 * headings are 0 up, 1 down, 2 left, 3 right, so a unit heading right tries right, down, up,
	 * then left.
	 */
	private int[][] turnDirections = {
			{0, 2, 3, 1},
			{1, 3, 2, 0},
			{2, 0, 1, 3},
			{3, 1, 0, 2},
	};
	
	// === 邻居坐标[13个] ===
	private int[][] neighborOffsets = {
			{ 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 },
			{ 1, 1 }, { -1, 1 }, { 1, -1 }, { -1, -1 },
			{ 2, 0 }, { 0, -2 },
			{ 0, 2 }, { -2, 0 },
			{ 0, 0 },
	};
	
	/**
	 * Vertical draw offset: units draw shifted by groundY and their shadows at posY + groundY.
	 */
	private int groundY = 60;
	/**
	 * Skill icon offsets relative to the skill bar; render uses only the first three.
	 */
	private int[][] hudSlotPositions = {
			{ 48, 5 }, { 85, 5 }, { 122, 5 }, { 160, 5 }, { 197, 5 },
	};
	
	/**
	 * Menu columns, chosen by a row's unitModes value 0..2.
	 */
	private int[] formationX =
	{
		59, 120, 181
	};
	/**
	 * Menu rows, one per unitModes entry.
	 */
	private int[] formationY =
	{
		54, 91, 130, 167, 204
	};
	
	// === 初始化 ===
	Palette(Player helper, int stageId)
	{
		this.helper = helper;
		background = null;
		// Background image path is built from the stage id and the configured image suffix.
		background = UiRenderer.loadImage("/sence/img" + String.valueOf(stageId) + GameConfig.assetSuffix);
		
		padAttackImage = UiRenderer.loadImage("/pic/padachm.png");
		padSelectImage = UiRenderer.loadImage("/pic/padsel.png");
		padSkillImage = UiRenderer.loadImage("/pic/padskill.png");

		warpBlueImage = UiRenderer.loadImage("/pic/warpnt11.png");
		warpBlueAltImage = UiRenderer.loadImage("/pic/warpnt22.png");
		warpRedImage = UiRenderer.loadImage("/pic/warpnt1.png");
		warpRedAltImage = UiRenderer.loadImage("/pic/warpnt2.png");
		
		projectiles = new EffectPool();
		effects = new EffectTable();
		
		// Indexed by a unit's attrs[4], so there is one slot per npcDef row.
		animations = new Anim[GameConfig.npcDef.length];
		
		viewRect[2] = GameConfig.screenWidth;
		viewRect[3] = GameConfig.screenHeight;
		
		// The banner starts 240 pixels down and slides in from there.
		bannerY = 240;
		bannerTimer = 150;
		
		// stageType is static, so each new scene resets it until initBattle sets the real type.
		stageType = 0;
	}
	
	// === 初始化战斗 ===
	public final void initBattle(int type, Unit unitA, Unit unitB)
	{
		// Enemy cells are shifted by this (40) so the enemy side fills the right half of the grid.
		int halfCols = gridCols / 2;

		stageType = type;

		player = unitA;
		enemy = unitB;
		GameConfig.enemyId = enemy.attrs[0];
		// Slot 0 is never filled: occupancy uses 0 for an empty cell, so unit indices start at 1.
		units = new Unit[400];
		baseStats = new int[2][6];
		unitCount = 1;

		GameConfig.cmdDown = 0;
		GameConfig.cmdRight = 0;
		GameConfig.cmdLeft = 0;
		GameConfig.cmdDown = 0;
		GameConfig.cmdUp = 0;

		playerAttackBonus = 0;
		playerDefenseBonus = 0;
		enemyAttackBonus = 0;
		enemyDefenseBonus = 0;
		playerExtraBonus = 0;
		enemyExtraBonus = 0;

		cooldowns = new int[]
		{ 0, 0, 0, 0, 0, 0 };

		// Per-side bonus rows used by placeUnitFromData: [1] attack, [2] defense, [3] the stat in
		// column 15 of the state; player values are doubled attributes (skillLevels[37] = 5 gives 10),
		// enemy values are the default level doubled.
		baseStats[0][0] = 0;
		baseStats[0][1] = player.skillLevels[37] << 1;
		baseStats[0][2] = player.skillLevels[36] << 1;
		baseStats[0][3] = player.skillLevels[39] << 1;
		baseStats[0][4] = player.skillLevels[34] << 1;
		baseStats[1][0] = 0;
		baseStats[1][1] = GameConfig.defaultLevel << 1;
		baseStats[1][2] = GameConfig.defaultLevel << 1;
		baseStats[1][3] = GameConfig.defaultLevel << 1;
		baseStats[1][4] = GameConfig.defaultLevel << 1;

		// 100 means defense counts at full value in resolveAttack.
		playerMorale = 100;
		enemyMorale = 100;

		// Only the unit with attrs[0] 19 gets extra starting morale, twice skillLevels[35].
		if (player.attrs[0] == 19)
		{
			playerMorale += player.skillLevels[35] << 1;
		}

		// Duel: only the two leaders, at the first slot of each formation.
		if (type == 1)
		{
			rewardGold = 5;
			rewardExp = 0;
			placeUnit(unitCount, 0, slotPositions[0][0], slotPositions[0][1],
					player);
			unitCount++;
			placeUnit(unitCount, 1, enemySlots[0][0] + halfCols, enemySlots[0][1], enemy);
			unitCount++;
		} else if (type == 2)
		{
			// Gold grows by one per enemy sub-unit; experience comes from
			// UiRenderer.randomRange(20, 40).
			rewardGold = 10 + enemy.subCount;
			rewardExp = UiRenderer.randomRange(20, 40);
			// slotPositions and enemySlots have 16 entries each, so these loops rely on subCount
			// being at most 16.
			for (int i = 0; i < player.subCount; i++)
			{
				placeUnit(unitCount, 0, slotPositions[i][0], slotPositions[i][1],
						player.subUnits[i]);
				unitCount++;
			}
			for (int i = 0; i < enemy.subCount; i++)
			{
				placeUnit(unitCount, 1, enemySlots[i][0] + halfCols, enemySlots[i][1],
						enemy.subUnits[i]);
				unitCount++;
			}
		} else
		{
			// 舰战模式
			playerAttackBonus = GameConfig.heroTable[player.rank][2];
			// Columns 2, 3 and 4 of heroTable for each side's rank become its attack, defense and
			// speed bonuses.
			playerDefenseBonus = GameConfig.heroTable[player.rank][3];
			playerExtraBonus = GameConfig.heroTable[player.rank][4];
			enemyAttackBonus = GameConfig.heroTable[enemy.rank][2];
			enemyDefenseBonus = GameConfig.heroTable[enemy.rank][3];
			enemyExtraBonus = GameConfig.heroTable[enemy.rank][4];
			// Rewards scale with the enemy level: levels[0] = 15 gives 25 gold and 130 experience.
			rewardGold = 10 + enemy.levels[0];
			rewardExp = 100 + (enemy.levels[0] << 1);
			// Sub-units use their own stored cells here rather than the fixed formation.
			for (int i = 0; i < player.subCount; i++)
			{
				placeUnit(unitCount, 0, player.subSlots[i][0],
						player.subSlots[i][1], player.subUnits[i]);
				unitCount++;
			}
			// Each cell record with a non-negative column and row becomes a generated unit; its
			// row index i is kept in state[41] so saveResults can write HP back to it.
			for (int i = 0; i < player.slotCount; i++)
			{
				if (player.cells[i][1] >= 0
						&& player.cells[i][2] >= 0)
				{
					placeUnitFromData(unitCount, 0, player.cells[i], i);
					unitCount++;
				}
			}
			for (int i = 0; i < enemy.subCount; i++)
			{
				placeUnit(unitCount, 1,
						enemy.subSlots[i][0] + halfCols, enemy.subSlots[i][1],
						enemy.subUnits[i]);
				unitCount++;
			}
			for (int i = 0; i < enemy.slotCount; i++)
			{
				if (enemy.cells[i][1] >= 0
						&& enemy.cells[i][2] >= 0)
				{
					placeUnitFromData(unitCount, 1, enemy.cells[i], i);
					unitCount++;
				}
			}
			// Cleared so stages without a ship never treat a unit as special.
			specialIndex = 0;
			if (type == 4)
			{
				// Spawn record passed to helper.createUnit for the ship unit.
				int[] initData = new int[]
				{ 999, 0, 0, 0, 71,
						0, 0, 0, 0, 0, 0, 0,
						0, 1, 0, 0, 0, 12, 0, 0, 0, 0, };
				Unit shipUnit = helper.createUnit(initData);
				// Enemy ship at the last column, row 0; resetBattle then fills the whole last
				// column of occupancy with its index.
				placeUnit(unitCount, 1, gridCols - 1, 0, shipUnit);
				specialIndex = unitCount;
				// Max HP grows by ten times the defence of the player's city (cityDef column 13) and
				// current HP is set to match, so the ship starts full.
				shipUnit.state[10] += GameConfig.cityDef[helper.cityIndex][13] * 10;
				shipUnit.state[9] = shipUnit.state[10];
				unitCount++;
			}
			if (type == 5)
			{
				int[] initData = new int[]
				{ 999, 0, 0, 0, 71,
						0, 0, 0, 0, 0, 0, 0,
						0, 1, 0, 0, 0, 12, 0, 0, 0, 0, };
				Unit shipUnit = helper.createUnit(initData);
				// Player-side ship at column 0; resetBattle fills the first column with its index.
				placeUnit(unitCount, 0, 0, 0, shipUnit);
				specialIndex = unitCount;
				shipUnit.state[10] += GameConfig.cityDef[helper.cityIndex][13] * 10;
				shipUnit.state[9] = shipUnit.state[10];
				unitCount++;
			}
		}
		// Everything placed so far is a starting unit; summons go above this index.
		unitLimit = unitCount;
	}
	
	// 放置单位
	private void placeUnit(int index, int side, int cellX, int cellY, Unit unit)
	{
		// Returns without placing when initBattle has not created the array or a sub-unit slot is
		// empty.
		if (units == null || unit == null)
			return;
		
		// Separate animation for the shield effect that render draws while state[42] is above
		// zero.
		unit.effectAnim = new AnimController(GameConfig.defaultAnim);
		int imageId = unit.attrs[4];
		units[index] = unit;
		
		// An existing state array is reused, so fields not written below (such as 42 to 44) keep
		// earlier values.
		if (unit.state == null)
		{
			unit.state = new int[45];
		}
		// State record layout used throughout: [0] slot index, [1] side (0 player, 1 enemy), [2]
		// action, [3] heading, [4] facing (2 left, 3 right), [5],[6] cell, [7],[8] pixel position.
		unit.state[0] = index;
		unit.state[1] = side;
		unit.state[2] = 0;
		// Enemy units face left and player-side units face right.
		unit.state[3] = 0x2;
		unit.state[4] = 0x2;
		if (side == 0)
		{
			unit.state[3] = 0x3;
			unit.state[4] = 0x3;
		}
		unit.state[5] = cellX;
		unit.state[6] = cellY;
		unit.state[7] = cellX * cellWidth + offsetX; // X坐标
		unit.state[8] = cellY * cellHeight + offsetY; // Y坐标
		// [9] HP, [10] max HP, [11] energy, [12] max energy, [13] attack, [14] defense, [15],[16]
		// further stats.
		unit.state[9] = unit.stats[34]; // HP
		unit.state[10] = unit.stats[44]; // 最大HP
		unit.state[11] = unit.stats[35];
		unit.state[12] = unit.stats[45];
		unit.state[13] = unit.stats[46];
		unit.state[14] = unit.stats[47];
		unit.state[15] = unit.stats[48];
		unit.state[16] = unit.stats[49];
		// Walking speed is the unit type's column 18 plus frameInfo[2].
		unit.state[17] = GameConfig.npcDef[imageId][18] + unit.frameInfo[2];// 移动速度
		// [18] is the alive flag: 1 while in play, 0 once removed, which frees the slot for
		// summons.
		unit.state[18] = 1;
		unit.state[19] = unit.stats[10];
		unit.state[20] = 0;
		unit.state[21] = 0;
		unit.state[22] = 0;
		// [19] counts down to the next AI decision; [24] is the current skill id (0 for a normal
		// attack); [29] counts hits taken; [31] energy regeneration rate; [32] its accumulator;
		// [35] the command group.
		unit.state[23] = 0xc;
		unit.state[24] = 0x0;
		unit.state[25] = 0x0;
		unit.state[26] = 0x0;
		unit.state[27] = 0x0;
		unit.state[28] = 0x0;
		unit.state[29] = 0x0;
		unit.state[30] = 0x0;
		unit.state[31] = 0x5;
		unit.state[32] = 0;
		unit.state[33] = 0x0;
		unit.state[34] = 0x64;
		unit.state[35] = 0x5;
		
		// The player's equipment comes from its items: equipIds[2], equipIds[7] and skill slot
		// 0's entries 1 and 2, each read as 0 when the index is negative.
		if (unit == player)
		{
			int armourId;
			int mountId;
			if (unit.equipIds[2] < 0)
			{
				armourId = 0x0;
			} else
			{
				armourId = unit.items.rows[unit.equipIds[2]][0];
			}
			
			if (unit.equipIds[7] < 0)
			{
				mountId = 0x0;
			} else
			{
				mountId = unit.items.rows[unit.equipIds[7]][0];
			}
			
			unit.state[37] = armourId;
			unit.state[38] = mountId;
			
			int mainHandRow;
			if ((mainHandRow = unit.skillSlots[0][0x1]) >= 0)
			{
				unit.state[39] = unit.items.rows[mainHandRow][0];
			} else
			{
				unit.state[39] = 0x0;
			}
			int offHandRow;
			if ((offHandRow = unit.skillSlots[0][0x2]) >= 0)
			{
				unit.state[40] = unit.items.rows[offHandRow][0];
			} else
			{
				unit.state[40] = 0x0;
			}
			// Attack type is derived from the same three ids stored in state[38..40].
			unit.state[36] = attackType(mountId, unit.state[0x27], unit.state[0x28]);
			// The player regenerates energy faster, 5 plus skillLevels[38] per tick instead of 5.
			unit.state[0x1f] = 0x5 + unit.skillLevels[38];
		} else
		{
			// Other units take their equipment ids directly from stats 14..17.
			unit.state[36] = attackType(unit.stats[15], unit.stats[16],
					unit.stats[17]);// 攻击类型
			unit.state[37] = unit.stats[14];
			unit.state[38] = unit.stats[15];
			unit.state[39] = unit.stats[16];
			unit.state[40] = unit.stats[17];
		}
		
		// -1 marks a unit without a cell record, so saveResults skips it.
		unit.state[41] = -0x1;
		// Attack and defense in state[13] and [14] are recomputed from stats 46/47 plus equipment
		// bonuses, overriding the raw stats copied above.
		updateDamageStats(unit);
	}
	
	/**
	 * Builds a unit from a 12-field record: [0] unit type, [1],[2] cell, [4],[5] HP and max HP,
	 * [6..9] equipment ids, [10],[11] copied to state 34 and 35. For side 1 the unit stands
	 * gridCols/2 columns right of the record's column; the record itself is left as it is.
	 */
	private void placeUnitFromData(int index, int side, int[] dropData, int rewardIndex)
	{
		// Minimal spawn record for helper.createUnit: index, cell, type and unit table column 1.
		int[] spawnData = new int[20];
		if (units == null)
		{
			return;
		}
		
		spawnData[0] = index;
		spawnData[1] = dropData[1];
		spawnData[2] = dropData[2];
		spawnData[3] = 999;
		spawnData[4] = dropData[0]; // 模型
		spawnData[5] = 0x2;
		spawnData[6] = 1;
		spawnData[0x10] = GameConfig.npcDef[dropData[0x0]][1];
		Unit unit = helper.createUnit(spawnData);
		units[index] = unit;
		int mainId = dropData[0];
		int col = dropData[1];
		if (side == 0x1)
		{
			col += gridCols / 2;
		}
		
		// Always a fresh 45-field state, unlike placeUnit which reuses an existing one.
		unit.state = new int[0x2d];
		unit.state[0x0] = index;
		unit.state[0x1] = side;
		unit.state[0x2] = 0x0;
		unit.state[0x3] = 0x2;
		unit.state[0x4] = 0x2;
		if (side == 0x0)
		{
			unit.state[0x3] = 0x3;
			unit.state[0x4] = 0x3;
		}
		unit.state[0x5] = col;
		unit.state[0x6] = dropData[2];
		unit.state[0x7] = col * cellWidth + offsetX; // X坐标
		unit.state[0x8] = dropData[2] * cellHeight + offsetY;// Y坐标
		unit.state[0x9] = dropData[4];// HP
		unit.state[0xa] = dropData[5];// 最大HP
		unit.state[0xb] = GameConfig.npcDef[mainId][4];
		unit.state[0xc] = GameConfig.npcDef[mainId][4];
		// Attack = type columns 5 and 20 + value of equipment [8] + the side's baseStats[1];
		// equipment [9] of subtype 41, 42 or 43 adds half its value as well.
		unit.state[0xd] = GameConfig.npcDef[mainId][5]
				+ GameConfig.npcDef[mainId][20]
				+ GameConfig.itemDef[dropData[8]][15]
				+ baseStats[side][1];
		if (GameConfig.itemDef[dropData[9]][1] > 0x28
				&& GameConfig.itemDef[dropData[9]][1] < 0x2c)
		{
			unit.state[0xd] += GameConfig.itemDef[dropData[9]][15] / 2;
		}
		
		// Defense = type columns 6 and 22 + value of equipment [6] + baseStats[2]; equipment [9]
		// of subtype 44 adds its full value.
		unit.state[0xe] = GameConfig.npcDef[mainId][6]
				+ GameConfig.npcDef[mainId][22]
				+ GameConfig.itemDef[dropData[6]][15] + baseStats[side][2];
		if (GameConfig.itemDef[dropData[9]][1] == 0x2c)
		{
			unit.state[0xe] += GameConfig.itemDef[dropData[9]][15];
		}
		
		unit.state[0xf] = GameConfig.npcDef[mainId][7]
				+ baseStats[side][3];
		unit.state[0x10] = GameConfig.npcDef[mainId][8];
		// Speed adds the value of equipment [7] to the type's base speed.
		unit.state[0x11] = GameConfig.npcDef[mainId][0x12] + GameConfig.itemDef[dropData[7]][15];// 移动速度
		unit.state[0x12] = 0x1;
		unit.state[0x13] = GameConfig.npcDef[mainId][0xa];
		unit.state[0x14] = 0x0;
		unit.state[0x15] = 0x0;
		unit.state[0x16] = 0x0;
		unit.state[0x17] = 0xc;
		unit.state[0x18] = 0x0;// 当前技能
		unit.state[0x19] = 0x0;
		unit.state[0x1a] = 0x0;
		unit.state[0x1b] = 0x0;
		unit.state[0x1c] = 0x0;
		unit.state[0x1d] = 0x0;
		unit.state[0x1e] = 0x0;
		unit.state[0x1f] = 0x5;
		unit.state[0x20] = 0;
		unit.state[0x21] = 0x0;
		// [34] and [35] come from record fields 10 and 11; buildUnitData fills them with 100 and
		// the type's column 30, and [35] selects the command group in commandModes.
		unit.state[0x22] = dropData[0xa];
		unit.state[0x23] = dropData[0xb];
		unit.state[0x24] = attackType(dropData[7], dropData[8],
				dropData[9]); // 攻击类型
		unit.state[0x25] = dropData[6];
		unit.state[0x26] = dropData[7];
		unit.state[0x27] = dropData[8];
		unit.state[0x28] = dropData[9];
		// Cell record index for saveResults; summons pass -2 so they are never written back.
		unit.state[0x29] = rewardIndex;
	}
	
	/**
	 * Makes a summon record for unit type id with full HP and the type's default equipment, then
	 * looks for the first free cell. Player side scans columns left to right and rows top to
	 * bottom; enemy side scans the right half from its last column toward the middle and stores
	 * the column relative to the middle, because placeUnitFromData adds gridCols/2 back. With no
	 * free cell the record keeps cell (0,0).
	 */
	private int[] buildUnitData(int side, int id)
	{
		int[] dropData = new int[0xc];
		dropData[0x0] = id;
		dropData[0x3] = 0x0;
		dropData[0x4] = GameConfig.npcDef[id][3];
		dropData[0x5] = dropData[0x4];
		dropData[0x6] = GameConfig.npcDef[id][0xe];
		dropData[0x7] = GameConfig.npcDef[id][0xf];
		dropData[0x8] = GameConfig.npcDef[id][0x10];
		dropData[0x9] = GameConfig.npcDef[id][0x11];
		dropData[0xa] = 0x64;
		dropData[0xb] = GameConfig.npcDef[id][0x1e];
		boolean flag = false;
		if (side == 0x0)
		{
			for (int i = 0; i < occupancy[0].length; i++)
			{
				for (int j = 0; j < occupancy.length; j++)
				{
					if (occupancy[j][i] == 0)
					{
						dropData[1] = i;
						dropData[2] = j;
						flag = true;
						break;
					}
				}
				if (flag == true)
				{
					break;
				}
			}
		} else
		{
			int middleX = occupancy[0].length / 2;
			for (int i = middleX - 1; i >= 0; i--)
			{
				for (int j = 0; j < occupancy.length; j++)
				{
					if (occupancy[j][i + middleX] == 0)
					{
						dropData[1] = i;
						dropData[2] = j;
						flag = true;
						break;
					}
				}
				if (flag == true)
				{
					break;
				}
			}
		}
		return dropData;
	}
	
	// 回写战斗结果
	public final void saveResults()
	{
		// Only fleet stages carry per-cell records, so duels and squad battles write nothing back.
		if (stageType != 1 && stageType != 2)
		{
			// Starting player-side units with a cell record copy their HP into that record's field
			// 4, raised to 1 if it ended at 0.
			for (int j = 0x1; j < unitLimit; j++)
			{
				if (units[j].state[0x1] == 0x1)
				{
					continue;
				}
				int cellIndex;
				if ((cellIndex = units[j].state[41]) < 0)
				{
					continue;
				} else
				{
					player.cells[cellIndex][0x4] = units[j].state[0x9];
					if (player.cells[cellIndex][0x4] == 0x0)
					{
						player.cells[cellIndex][0x4] = 0x1;
					}
				}
			}
			// Sub-units from index 1 on recover to a random HP between a quarter and a half of
			// max: max 400 gives 100 to 200.
			for (int j = 0x1; j < player.subCount; j++)
			{
				player.subUnits[j].stats[34] = UiRenderer.randomRange(
						player.subUnits[j].stats[44] / 0x4,
						player.subUnits[j].stats[44] / 0x2);
			}
		}
	}
	
	/**
	 * Maps the primary id and the subtypes of two equipment ids to an attack type 0..9: 41 with
	 * nothing gives 0, 41 with 41 gives 1, 41 with 44 gives 2, any 42 gives 3, any 43 gives 4,
	 * anything else 0. A non-zero mountId adds 5 to each result; types 2 and 7 are the ones update
	 * accepts for guarding.
	 */
	static int attackType(int mountId, int mainHandId, int offHandId)
	{
		int type = 0;
		int mainHandType = GameConfig.itemDef[mainHandId][1];
		int offHandType = GameConfig.itemDef[offHandId][1];
		if (mountId == 0)
		{
			if (mainHandType == 41 && offHandType == 0)
			{
				type = 0x0;
			} else if (mainHandType == 41
					&& offHandType == 41)
			{
				type = 0x1;
			} else if (mainHandType == 41
					&& offHandType == 44)
			{
				type = 0x2;
			} else if (mainHandType == 42
					|| offHandType == 42)
			{
				type = 0x3;
			} else if (mainHandType == 43
					|| offHandType == 43)
			{
				type = 0x4;
			}
		} else
		{
			if (mainHandType == 41 && offHandType == 0)
			{
				type = 0x5;
			} else if (mainHandType == 41
					&& offHandType == 41)
			{
				type = 0x6;
			} else if (mainHandType == 41
					&& offHandType == 44)
			{
				type = 0x7;
			} else if (mainHandType == 42
					|| offHandType == 42)
			{
				type = 0x8;
			} else if (mainHandType == 43
					|| offHandType == 43)
			{
				type = 0x9;
			}
		}
		return type;
	}
	
	/**
	 * Rebuilds attack and defense from stats 46 and 47 plus the current equipment. For the
	 * player's own attrs[0] the bonuses come from items.bonusOf on the current skill slot;
	 * otherwise from itemDef column 15. Example: stats[46] = 30, first bonus 12, second bonus
	 * 10 with mode 1 gives attack 30 + 12 + 10/2 = 47.
	 */
	private void updateDamageStats(Unit unit)
	{
		if (unit.attrs[0] == player.attrs[0])
		{
			unit.state[0xd] = unit.stats[46];
			unit.state[0xe] = unit.stats[47];
			int modeType = unit.skillSlots[unit.skillIndex][0];
			int mainHandBonus = unit.items.bonusOf(unit.skillSlots[unit.skillIndex][0x1]);
			unit.state[0xd] += mainHandBonus;
			if (modeType == 0x1 || modeType == 0x6)
			{
				int offHandBonus = unit.items.bonusOf(unit.skillSlots[unit.skillIndex][0x2]);
				unit.state[0xd] += offHandBonus / 0x2;
			}
			if (modeType == 0x2 || modeType == 0x7)
			{
				int offHandBonus = unit.items.bonusOf(unit.skillSlots[unit.skillIndex][0x2]);
				unit.state[0xe] += offHandBonus;
			}
		} else
		{
			unit.state[0xd] = unit.stats[46];
			unit.state[0xe] = unit.stats[47];
			int mainHandBonus = GameConfig.itemDef[unit.state[0x27]][15];
			unit.state[0xd] += mainHandBonus;
			if (unit.state[36] == 0x1 || unit.state[36] == 0x6)
			{
				int offHandBonus = GameConfig.itemDef[unit.state[0x28]][15];
				unit.state[0xd] += offHandBonus / 0x2;
			}
			if (unit.state[36] == 0x2 || unit.state[36] == 0x7)
			{
				int offHandBonus = GameConfig.itemDef[unit.state[0x28]][15];
				unit.state[0xe] += offHandBonus;
			}
		}
	}
	
	// === 命令执行 ===
	public final void applyUnitModes()
	{
		// Menu value 1 maps to command mode 0 (hold), 0 to mode 2 (withdraw) and 2 to mode 1
		// (advance); menu entry 0 controls group 5 and entries 1..4 groups 1..4, while group 0 is
		// never set from the menu.
		if (unitModes[0] == 1)
		{
			setCommand(0, 5, 0);
		} else if (unitModes[0] == 0)
		{
			setCommand(0, 5, 2);
		} else if (unitModes[0] == 2)
		{
			setCommand(0, 5, 1);
		}
		
		if (unitModes[1] == 1)
		{
			setCommand(0, 1, 0);
		} else if (unitModes[1] == 0)
		{
			setCommand(0, 1, 2);
		} else if (unitModes[1] == 2)
		{
			setCommand(0, 1, 1);
		}
		
		if (unitModes[2] == 1)
		{
			setCommand(0, 2, 0);
		} else if (unitModes[2] == 0)
		{
			setCommand(0, 2, 2);
		} else if (unitModes[2] == 2)
		{
			setCommand(0, 2, 1);
		}
		
		if (unitModes[3] == 1)
		{
			setCommand(0, 3, 0);
		} else if (unitModes[3] == 0)
		{
			setCommand(0, 3, 2);
		} else if (unitModes[3] == 2)
		{
			setCommand(0, 3, 1);
		}
		
		if (unitModes[4] == 1)
		{
			setCommand(0, 4, 0);
		} else if (unitModes[4] == 0)
		{
			setCommand(0, 4, 2);
		} else if (unitModes[4] == 2)
		{
			setCommand(0, 4, 1);
		}
	}
	
	// 计算碰撞区域
	private static void updateHitAreas(Unit unit)
	{
		if (unit.anim == null)
		{
			return;
		}
		// Marker 0 of the current frame becomes the body box that resolveAttack tests against
		// enemy hitboxes, and marker 1 the attack box applySkillEffects spawns from; both are
		// moved into world coordinates by the unit's pixel position and cleared first so a frame
		// without markers attacks nothing.
		unit.hitArea[0] = 0;
		unit.attackArea[0] = 0;
		int markerCount = 0;
		if ((markerCount = unit.anim.countMarkers()) == 0)
		{
			return;
		}
		if (markerCount > 0)
		{
			unit.hitArea[0] = 1;
			unit.hitArea[1] = unit.anim.getMarkerX(0) + unit.state[7];
			unit.hitArea[2] = unit.anim.getMarkerY(0) + unit.state[8];
			unit.hitArea[3] = unit.anim.getMarkerWidth(0);
			unit.hitArea[4] = unit.anim.getMarkerHeight(0);
			// A body box narrower and shorter than 8 pixels is treated as absent, so the unit
			// cannot be hit on that frame.
			if (unit.hitArea[3] < 0x8 && unit.hitArea[4] < 0x8)
			{
				unit.hitArea[0] = 0;
			}
		}
		if (markerCount > 1)
		{
			unit.attackArea[0] = 1;
			unit.attackArea[1] = unit.anim.getMarkerX(1) + unit.state[7];
			unit.attackArea[2] = unit.anim.getMarkerY(1) + unit.state[8];
			unit.attackArea[3] = unit.anim.getMarkerWidth(1);
			unit.attackArea[4] = unit.anim.getMarkerHeight(1);
			// Marker counts from the animation frame are kept for applySkillEffects as effect
			// type, effect mode and lock-on mode.
			unit.attackArea[5] = unit.anim.countType5;
			unit.attackArea[6] = unit.anim.countType11or13;
			unit.attackArea[7] = unit.anim.countType1or3;
		}
	}
	
	// 按朝向和动作刷新动画
	private static void applyAnimState(Unit unit)
	{
		// Facing follows the heading only when moving left or right, so walking up or down keeps
		// the last left/right facing.
		if (unit.state[3] == 2 || unit.state[3] == 3)
		{
			unit.state[4] = unit.state[3];
		}
		if (unit.state[4] == 2)
		{
			unit.anim.flip = 1;
		} else
		{
			unit.anim.flip = 0;
		}
		// Frame chosen by attack type (state[36]) and action (state[2]).
		unit.anim.setFrame(GameConfig.actionFrames[unit.state[0x24]][unit.state[0x2]]);
	}
	
	private void moveUnit(Unit unit, int cellX, int cellY)
	{
		// The player is never written into occupancy; only its cell is recorded.
		if (unit == player)
		{
			unit.state[0x5] = cellX;
			unit.state[0x6] = cellY;
		} else
		{
			// The old cell is cleared only if it still holds this unit, so a unit that has since
			// moved in is not erased.
			if (occupancy[unit.state[6]][unit.state[5]] == unit.state[0])
			{
				occupancy[unit.state[6]][unit.state[5]] = 0;
			}
			unit.state[5] = cellX;
			unit.state[6] = cellY;
			occupancy[cellY][cellX] = unit.state[0x0];
		}
	}
	
	private void updateUnit(Unit unit)
	{
		// When the current animation ends, the next action is chosen: death (4) removes the unit
		// and frees its cell, a stun (8) repeats while state[25] is positive, knockdown (10)
		// becomes 3, guard (7) holds while chargeMode is 1, and everything else returns to idle
		// with speed 0.
		if (!unit.anim.playing)
		{
			if (unit.state[0x2] == 0x4)
			{
				unit.state[0x9] = 0;
				unit.state[0x12] = 0;
				if (occupancy[unit.state[0x6]][unit.state[0x5]] == unit.state[0])
				{
					occupancy[unit.state[0x6]][unit.state[0x5]] = 0;
				}
			} else if (unit.state[0x2] == 0x8)
			{
				if (unit.state[0x19] > 0)
				{
					unit.state[0x2] = 0x8;
				} else
				{
					unit.state[0x2] = 0x0;
				}
				unit.state[0x14] = 0;
				applyAnimState(unit);
			} else if (unit.state[0x2] == 0xa)
			{
				unit.state[0x2] = 0x3;
				unit.state[0x14] = 0;
				applyAnimState(unit);
			} else if (unit.state[0x2] == 0x7)
			{
				if (GameConfig.chargeMode == 1)
				{
					unit.state[0x2] = 0x7;
					unit.state[0x14] = 0;
					applyAnimState(unit);
				} else
				{
					unit.state[0x2] = 0x0;
					unit.state[0x14] = 0;
					applyAnimState(unit);
				}
			} else
			{
				unit.state[0x2] = 0x0;
				unit.state[0x14] = 0;
				applyAnimState(unit);
			}
		}
		// 召唤援军
		if (unit.state[43] > 0)
		{
			unit.state[43]--;
			int side = unit.state[1];
			int summonId;
			if ((summonId = unit.stats[32]) == 0)
			{
				summonId = 31;
			}
			// From unitLimit up, the first empty slot is appended and unitCount grows; a slot
			// whose unit has died (state[18] 0) is reused in place without changing unitCount. The
			// new unit's cell is then written into occupancy.
			for (int l = unitLimit; l < units.length; l++)
			{
				if (units[l] == null)
				{
					placeUnitFromData(l, side, buildUnitData(side, summonId), -2);
					loadUnitAnimation(units[l]);
					occupancy[units[l].state[6]][units[l].state[5]] = l;
					unitCount++;
					break;
				}
				if (units[l].state[18] == 0)
				{
					placeUnitFromData(l, side, buildUnitData(side, summonId), -2);
					loadUnitAnimation(units[l]);
					occupancy[units[l].state[6]][units[l].state[5]] = l;
					break;
				}
			}
		}
		// A plain countdown held at zero.
		if (unit.state[44] > 0)
		{
			unit.state[44]--;
		}
	}
	
	/**
	 * Cycles to the unit's next skill slot, wrapping to 0 after skillCount, reloads the two
	 * equipment ids from that slot, then recomputes attack type and damage. For units with
	 * stats[12] 1 it also swaps weapon layers 4..7 of the shared Anim by equipment subtype 41, 44,
	 * 42 and 43, which changes every unit that shares this attrs[4].
	 */
	public final void advanceAction(Unit unit)
	{
		unit.skillIndex++;
		if (unit.skillIndex >= unit.skillSlots.length)
		{
			unit.skillIndex = 0;
		}
		
		int mainHandRow;
		if ((mainHandRow = unit.skillSlots[unit.skillIndex][0x1]) >= 0)
		{
			unit.state[0x27] = unit.items.rows[mainHandRow][0];
		} else
		{
			unit.state[0x27] = 0;
		}
		int offHandRow;
		if ((offHandRow = unit.skillSlots[unit.skillIndex][0x2]) >= 0)
		{
			unit.state[0x28] = unit.items.rows[offHandRow][0];
		} else
		{
			unit.state[0x28] = 0;
		}
		
		unit.state[0x24] = attackType(unit.state[0x26], unit.state[0x27],
				unit.state[0x28]);
		
		if (unit != null)
		{
			int j = unit.attrs[4];
			switch (unit.stats[12])
			{
				case 1:
				{
					int bladeId = 0;
					int shieldId = 0;
					int polearmId = 0;
					int bowId = 0;
					if (GameConfig.itemDef[unit.state[0x27]][1] == 41)
					{
						bladeId = unit.state[0x27];
					} else if (GameConfig.itemDef[unit.state[0x27]][1] == 42)
					{
						polearmId = unit.state[0x27];
					} else if (GameConfig.itemDef[unit.state[0x27]][1] == 43)
					{
						bowId = unit.state[0x27];
					}
					
					if (GameConfig.itemDef[unit.state[0x28]][1] == 44)
					{
						shieldId = unit.state[0x28];
					}
					if (bladeId > 0)
					{
						animations[j].setImage(0x4, loadWeaponImage(GameConfig.itemDef[bladeId][0xc]));
					}
					if (shieldId > 0)
					{
						animations[j].setImage(0x5, loadWeaponImage(GameConfig.itemDef[shieldId][0xc]));
					}
					if (polearmId > 0)
					{
						animations[j].setImage(0x6, loadWeaponImage(GameConfig.itemDef[polearmId][0xc]));
					}
					if (bowId > 0)
					{
						animations[j].setImage(0x7, loadWeaponImage(GameConfig.itemDef[bowId][0xc]));
					}
					break;
				}
				default:
					break;
			}
		}
		updateDamageStats(unit);
	}
	
	/**
	 * Dashing or dying units cannot start another dash; otherwise action 5 runs at speed 20 with
	 * skill id 0x1a, costs 1000 stamina, and sets flags[12] so render stops showing the second
	 * tutorial tip.
	 */
	private void startDash(Unit unit, int direction)
	{
		if (unit.state[0x2] == 0x5 || unit.state[0x2] == 0x4)
		{
			return;
		}
		unit.state[0x2] = 0x5;
		unit.state[0x18] = 0x1a;
		unit.state[0x14] = 0x14;
		unit.state[0x3] = direction;
		applyAnimState(unit);
		GameConfig.stamina -= 1000;
		GameConfig.flags[12] = 1;
	}
	
	/**
	 * Only idle or walking units start walking.
	 */
	private void startMove(Unit unit, int direction)
	{
		if (unit.state[0x2] != 0 && unit.state[0x2] != 1)
		{
			return;
		}
		// Repeating the same direction while the walk animation plays would restart it every tick,
		// so that case returns.
		if (unit.anim.playing && unit.state[0x2] == 1
				&& unit.state[0x3] == direction)
		{
			return;
		}
		unit.state[0x2] = 0x1;
		unit.state[0x3] = direction;
		// Speed is the unit's base walking speed plus its side's extra bonus.
		unit.state[0x14] = unit.state[0x11];
		if (unit.state[0x1] == 0x0)
		{
			unit.state[0x14] += playerExtraBonus;
		} else
		{
			unit.state[0x14] += enemyExtraBonus;
		}
		applyAnimState(unit);
	}
	
	/**
	 * Uses skill slot index 1..3 (stats[24 + index]); returns 1 when refused (bad slot, no skill,
	 * too little energy, or player cooldown) and 0 otherwise, including when the current action
	 * doesn't allow skills and nothing happens.
	 */
	public final int tryUseSkill(Unit unit, int index)
	{
		if (index <= 0 || index > 3)
		{
			return 1;
		}
		if (unit.state[0x2] == 0x0 || unit.state[0x2] == 0x1
				|| unit.state[0x2] == 0x7 || unit.state[0x2] == 0x2)
		{
			int skillId;
			if ((skillId = unit.stats[index + 0x18]) <= 0)
			{
				return 1;
			}
			// Energy cost is skillDef column 4, compared with state[11].
			int mana = GameConfig.skillDef[skillId][4];
			if (unit.state[0xb] < mana)
			{
				if (unit == player)
				{
					UiRenderer.showToast(GameConfig.msgLowEnergy);
				}
				return 1;
			}
			if (unit == player)
			{
				if (cooldowns[index] > 0)
				{
					if (unit == player)
					{
						UiRenderer.showToast(GameConfig.msgCooldown);
					}
					return 1;
				} else
				{
					// The player's slot locks for 159 ticks, which the skill bar shows as 159/20 +
					// 1 = 8 seconds; flags[15] clears the fifth tutorial tip.
					cooldowns[index] = 0x9f;
					GameConfig.flags[15] = 1;
					UiRenderer.startShake(skillId - 0x27);
				}
			}
			// Action comes from skillDef column 7 and speed from column 13, where values above
			// 100 mean backwards: 130 gives -30. A positive speed turns the heading to the facing
			// so the unit lunges forward.
			unit.state[0x2] = GameConfig.skillDef[skillId][7];
			applyAnimState(unit);
			unit.state[0x18] = skillId;
			int speed;
			if ((speed = GameConfig.skillDef[skillId][13]) > 100)
			{
				speed -= 100;
				speed = -speed;
			}
			unit.state[0x14] = speed;
			if (speed > 0)
			{
				unit.state[0x3] = unit.state[0x4];
			}
			// The decision timer restarts from stats[10] after a skill.
			unit.state[0x13] = unit.stats[0xa];
			unit.state[0xb] -= mana;
		}
		return 0;
	}
	
	/**
	 * Starts a normal attack from idle, walk or guard, picking action 13, 14 or 12 by column 9 of
	 * the main weapon's row; skill id 0 tells resolveAttack to use the unit's own attack value.
	 */
	public final void startAction(Unit unit)
	{
		if (unit.state[0x2] == 0x0 || unit.state[0x2] == 0x1
				|| unit.state[0x2] == 0x7)
		{
			unit.state[0x3] = unit.state[0x4];
			if (GameConfig.itemDef[unit.state[0x27]][9] == 0x2)
			{
				unit.state[0x2] = 0xd;
			} else if (GameConfig.itemDef[unit.state[0x27]][9] == 0x3)
			{
				unit.state[0x2] = 0xe;
			} else
			{
				unit.state[0x2] = 0xc;
			}
			unit.state[0x14] = 0;
			unit.state[0x18] = 0x0;
			applyAnimState(unit);
		}
	}
	
	/**
	 * Runs every tick but only acts on frames whose animation carries an attack marker. Skill
	 * values are column 9 + column 10 times level, with the player's level from skillLevels[skillId] and
	 * everyone else at the default level.
	 */
	private void applySkillEffects(Unit unit)
	{
		if (unit.state[0x2] == 0x4)
		{
			return;
		}
		if (unit.attackArea[0] == 0x0)
		{
			return;
		}
		int skillId = unit.state[0x18];
		int effectType = unit.attackArea[0x5];
		int effectMode = unit.attackArea[0x6];
		int lockOnMode = unit.attackArea[0x7];
		if (effectMode == 0)
		{
			effectMode = GameConfig.skillDef[skillId][8];
		}
		int skillLevel;
		if (unit == player)
		{
			skillLevel = unit.skillLevels[skillId];
		} else
		{
			skillLevel = GameConfig.defaultLevel;
		}
		// Skill 0x2b starts the shield: state[42] is drawn and counted down in render, and
		// resolveAttack deals no damage while it is positive.
		if (skillId == 0x2b)
		{
			unit.effectAnim.setFrame(0);
			unit.state[0x2a] = GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel;
			return;
		}
		
		// Skill 0x2e raises its side's morale, capped at 200.
		if (skillId == 0x2e)
		{
			if (unit.state[0x1] == 0x0)
			{
				playerMorale += GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel;
				if (playerMorale > 0xc8)
				{
					playerMorale = 0xc8;
				}
			} else
			{
				enemyMorale += GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel;
				if (enemyMorale > 0xc8)
				{
					enemyMorale = 0xc8;
				}
			}
			return;
		}
		// Skill 0x2f heals a fortieth of the skill value, capped at max HP: a value of 320 heals
		// 8.
		if (skillId == 0x2f)
		{
			unit.state[0x9] += (GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel) / 40;
			if (unit.state[0x9] > unit.state[0xa])
			{
				unit.state[0x9] = unit.state[0xa];
			}
			return;
		}
		// Skill 0x30 queues that many summons for updateUnit.
		if (skillId == 0x30)
		{
			unit.state[43] = GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel;
			return;
		}
		
		int proj;
		// Effect type 1 spawns a hitbox moving 25 pixels per step in the facing direction, type 2
		// one with deltas (22, 29) and a mirrored x, type 3 one with its power set from columns 11
		// and 12, and any other type a plain hitbox at the attack box.
		if (effectType == 1)
		{
			proj = projectiles.addEffect(unit.state[0x1], 0x2, unit.attackArea[1], unit.attackArea[2], unit.attackArea[3], unit.attackArea[4], unit.state[0], 0x1e, skillId);
			if (unit.state[0x4] == 0x3)
			{
				projectiles.setDeltas(unit.state[0x1], proj, 0x19, 0x0);
				projectiles.startAction(unit.state[0x1], proj, 0x1, 0x3);
			} else
			{
				projectiles.setDeltas(unit.state[0x1], proj, -0x19, 0x0);
				projectiles.startAction(unit.state[0x1], proj, 0x1, 0x2);
			}
		} else if (effectType == 2)
		{
			proj = projectiles.addEffect(unit.state[0x1], 0x3, unit.attackArea[1], unit.attackArea[2], unit.attackArea[3], unit.attackArea[4], unit.state[0], 0x3c, skillId);
			if (unit.state[0x4] == 0x3)
			{
				projectiles.setDeltas(unit.state[0x1], proj, 0x16, 0x1d);
				projectiles.startAction(unit.state[0x1], proj, 0x2, 0x3);
			} else
			{
				projectiles.setDeltas(unit.state[0x1], proj, -0x16, 0x1d);
				projectiles.startAction(unit.state[0x1], proj, 0x2, 0x2);
			}
		} else if (effectType == 3)
		{
			proj = projectiles.addEffect(unit.state[0x1], 0x4, unit.attackArea[1], unit.attackArea[2], unit.attackArea[3], unit.attackArea[4], unit.state[0], 0x28, skillId);
			projectiles.setPower(unit.state[0x1], proj, GameConfig.skillDef[skillId][0xb] + GameConfig.skillDef[skillId][0xc] * skillLevel);
		} else
		{
			proj = projectiles.addEffect(unit.state[0x1], 0x1, unit.attackArea[1], unit.attackArea[2], unit.attackArea[3], unit.attackArea[4], unit.state[0], 0x2, skillId);
		}
		// 目标模式
		if (lockOnMode == 0x1 || lockOnMode == 0x3)
		{
			projectiles.setActive(unit.state[0x1], proj, 1);
		}
		// Modes 0 and 1 store the attacker's row in slot[15], so resolveAttack only lets the
		// hitbox hit units within one row; modes 2 and 3 leave slot[15] as addEffect set it.
		if (lockOnMode < 2)
		{
			projectiles.slots[unit.state[0x1]][proj][15] = unit.state[6];
		}
		
		// 附加效果
		if (effectMode > 0)
		{
			// Modes 1 to 3 pass the attacker's x to setOffsets, mode 16 freezes all non-player
			// units through stunTimer for the skill value in ticks, and other modes pass the skill
			// value; every mode above 0 also sets the hitbox power from columns 11 and 12.
			if (effectMode == 1 || effectMode == 2 || effectMode == 3)
			{
				projectiles.setOffsets(unit.state[0x1], proj, effectMode, unit.state[7]);
			} else if (effectMode == 0x10)
			{
				stunTimer = GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel;
			} else if (effectMode > 0)
			{
				projectiles.setOffsets(unit.state[0x1], proj, effectMode, GameConfig.skillDef[skillId][9] + GameConfig.skillDef[skillId][0xa] * skillLevel);
			}
			projectiles.setPower(unit.state[0x1], proj, GameConfig.skillDef[skillId][0xb] + GameConfig.skillDef[skillId][0xc] * skillLevel);
		}
		
	}
	
	/**
	 * Resolves hits on unit as the defender: its body box is tested against every active hitbox of
	 * the other side, skipping slot 0. A hitbox counts when the box's top-left point lies strictly
	 * inside it or the two rectangles overlap with edges included, and the first match in slot
	 * order is used. A unit playing its death (state[2] 4) is not hit again.
	 */
	private void resolveAttack(Unit unit)
	{
		if (unit.hitArea[0x0] == 0 || unit.state[2] == 4)
		{
			return;
		}
		int enemySide;
		if (unit.state[0x1] == 0)
		{
			enemySide = 1;
		} else
		{
			enemySide = 0;
		}
		int hitX = unit.hitArea[1];
		int hitY = unit.hitArea[2];
		int hitW = unit.hitArea[3];
		int hitH = unit.hitArea[4];
		int hitIndex = 0;
		// The ship spans every row, so it ignores the row filter.
		if ((unit.state[0] == specialIndex) && (specialIndex > 0))
		{
			// 特殊单位不按行过滤
			for (int n = 1; n < projectiles.slots[0].length; n++)
			{
				int[] slot = projectiles.slots[enemySide][n];
				if (slot[0] != 0)
				{
					if (hitX > slot[1] && hitX < slot[1] + slot[3]
							&& hitY > slot[2] && hitY < slot[2] + slot[4])
					{
						hitIndex = n;
						break;
					}
					if (hitY + hitH >= slot[2] && hitY <= slot[2] + slot[4]
							&& hitX + hitW >= slot[1] && hitX <= slot[1] + slot[3])
					{
						hitIndex = n;
						break;
					}
				}
			}
		} else
		{
			int row = unit.state[6];
			for (int n = 1; n < projectiles.slots[0].length; n++)
			{
				int[] slot = projectiles.slots[enemySide][n];
				// slot[15] below 0 means any row; otherwise the hitbox's row must be within one of
				// the defender's row.
				if (slot[0] != 0 && (slot[15] < 0 || UiRenderer.abs(slot[15] - row) <= 1))
				{
					if (hitX > slot[1] && hitX < slot[1] + slot[3]
							&& hitY > slot[2] && hitY < slot[2] + slot[4])
					{
						hitIndex = n;
						break;
					}
					if (hitY + hitH >= slot[2] && hitY <= slot[2] + slot[4]
							&& hitX + hitW >= slot[1] && hitX <= slot[1] + slot[3])
					{
						hitIndex = n;
						break;
					}
				}
			}
		}
		if (hitIndex > 0)
		{
			// 护盾期间不受伤害
			if (unit.state[42] <= 0)
			{
				int attacker = projectiles.slots[enemySide][hitIndex][6];
				int defender = unit.state[0];
				
				int defense = units[defender].state[0xe];
				int morale;
				if (units[defender].state[0x1] == 0)
				{
					morale = playerMorale;
				} else
				{
					morale = enemyMorale;
				}
				// Morale scales defense as a percentage: defense 40 at morale 150 gives 60.
				int defenseValue = defense * morale / 100;
				
				int attack;
				// A normal attack uses the attacker's state[13] plus a bonus: 10 times baseDamage
				// for non-player attackers, or for the player 5 per point of the attribute tied to
				// the weapon id in state[39] plus 5 per point of the attribute tied to its attack
				// type. A skill hit uses the power stored in slot[14].
				if (units[attacker].state[0x18] == 0)
				{
					int bonus;
					if (units[attacker] != player)
					{
						bonus = 10 * GameConfig.baseDamage;
					} else
					{
						int weaponId = units[attacker].state[39];
						int kind = units[attacker].state[36];
						int skillBonus = 0;
						if (weaponId == 81 || weaponId == 115 || weaponId == 118)
						{
							skillBonus = player.skillLevels[11] * 5;
						}
						if (weaponId == 82 || weaponId == 107 || weaponId == 108)
						{
							skillBonus = player.skillLevels[12] * 5;
						}
						if (weaponId == 83 || weaponId == 88 || weaponId == 117)
						{
							skillBonus = player.skillLevels[13] * 5;
						}
						if (weaponId == 85 || weaponId == 122)
						{
							skillBonus = player.skillLevels[14] * 5;
						}
						if (weaponId == 84 || weaponId == 86 || weaponId == 109 || weaponId == 110 || weaponId == 113 || weaponId == 114)
						{
							skillBonus = player.skillLevels[15] * 5;
						}
						if (weaponId == 87 || weaponId == 89)
						{
							skillBonus = player.skillLevels[16] * 5;
						}
						if (weaponId == 90 || weaponId == 121)
						{
							skillBonus = player.skillLevels[17] * 5;
						}
						if (weaponId == 119 || weaponId == 120)
						{
							skillBonus = player.skillLevels[18] * 5;
						}
						if (weaponId == 91 || weaponId == 92 || weaponId == 116)
						{
							skillBonus = player.skillLevels[19] * 5;
						}
						if (kind == 0 || kind == 5)
						{
							skillBonus += player.skillLevels[21] * 5;
						}
						if (kind == 1 || kind == 6)
						{
							skillBonus += player.skillLevels[22] * 5;
						}
						if (kind == 2 || kind == 7)
						{
							skillBonus += player.skillLevels[23] * 5;
						}
						if (kind == 3 || kind == 8)
						{
							skillBonus += player.skillLevels[24] * 5;
						}
						if (kind == 4 || kind == 9)
						{
							skillBonus += player.skillLevels[25] * 5;
						}
						bonus = skillBonus;
					}
					attack = units[attacker].state[0xd] + bonus;
				} else
				{
					attack = projectiles.slots[enemySide][hitIndex][14];
				}
				if (units[attacker].state[0x1] == 0)
				{
					attack += playerAttackBonus;
				} else
				{
					attack += enemyAttackBonus;
				}
				if (units[defender].state[0x1] == 0)
				{
					defenseValue += playerDefenseBonus;
				} else
				{
					defenseValue += enemyDefenseBonus;
				}
				// Damage = attack * 50 / (defense + 100): attack 120 against defense 60 gives 6000
				// / 160 = 37.
				int baseDamage = attack * 50 / (defenseValue + 100);
				
				int reaction = projectiles.slots[enemySide][hitIndex][7];
				int reactionArg = projectiles.slots[enemySide][hitIndex][8];
				int hitType = 0;
				if (units[attacker] == player)
				{
					hitCount++;
				}
				if (unit == player)
				{
					attackCount++;
				}
				// A guarding defender takes (30 - x) percent, x being twice the player's skillLevels[29]
				// when the defender is the player and the default defense otherwise: 37 with x =
				// 10 gives 7.
				if (unit.state[2] == 7)
				{
					baseDamage = baseDamage * (30 - (unit == player ? player.skillLevels[29] << 1 : GameConfig.defaultDefense)) / 100;
				} else if (unit == player)
				{
					UiRenderer.startFlash();
				}
				// Only a negative result is raised to 1; a result of 0 stays 0.
				if (baseDamage < 0)
				{
					baseDamage = 1;
				}
				// The attacker's stats[49] is a percent chance to double damage; only when that
				// fails is the defender's stats[48] rolled as a percent chance to take nothing.
				if (UiRenderer.randomBelow(100) < units[attacker].stats[49])
				{
					baseDamage <<= 1;
					hitType = 1;
				} else if (UiRenderer.randomBelow(100) < unit.stats[48])
				{
					baseDamage = 0;
					hitType = 2;
				}
				unit.state[9] -= baseDamage;
				if (hitType == 0)
				{
					effects.addEntry(1, unit.state[7], unit.state[8] - 40, baseDamage, unit.state[1]);
				} else if (hitType == 1)
				{
					effects.addEntry(2, unit.state[7], unit.state[8] - 40, baseDamage, unit.state[1]);
				} else if (hitType == 2)
				{
					effects.addEntry(4, unit.state[7], unit.state[8] - 40, baseDamage, unit.state[1]);
				}
				// 闪避时不做后续处理
				if (hitType != 2)
				{
					// A kill lowers the victim side's morale by 2 and raises the other side's by
					// 1, clamped at 0, and credits the victim's stats[9] to the attacker.
					if (unit.state[9] <= 0)
					{
						unit.state[9] = 0;
						unit.state[2] = 4;
						unit.state[0x14] = 0;
						applyAnimState(unit);
						if (unit.state[1] == 0)
						{
							playerMorale -= 2;
							enemyMorale++;
						} else
						{
							enemyMorale -= 2;
							playerMorale++;
						}
						if (playerMorale < 0)
						{
							playerMorale = 0;
						}
						if (enemyMorale < 0)
						{
							enemyMorale = 0;
						}
						Player.addKillReward(units[attacker], unit.stats[9]);
						units[attacker].stats[43] += unit.stats[9];
						if (units[attacker] == player)
						{
							deathCount++;
						}
					} else
					{
						// slot[7] picks the reaction and slot[8] (reactionArg) its argument; reactions 0 to
						// 3 do not interrupt a guarding (7) or stunned (8) unit.
						switch (reaction)
						{
							case 0:
								// A plain flinch; after more than five hits counted in state[29]
								// the flinch becomes a knockdown and the counter resets.
								if (unit.state[2] != 7 && unit.state[2] != 8)
								{
									unit.state[2] = 2;
									if (unit.state[29] > 5)
									{
										unit.state[29] = 0;
										unit.state[2] = 10;
									}
									unit.state[0x14] = 0;
									applyAnimState(unit);
								}
								break;

							case 1:
								if (unit.state[2] != 7 && unit.state[2] != 8)
								{
									// Knockback speed is -6, or 0 when state[38] is set (the mount
									// the dash check looks for); the unit turns toward the x in
									// reactionArg.
									if (unit.state[0x26] > 0)
									{
										unit.state[2] = 10;
										unit.state[0x14] = 0;
									} else
									{
										unit.state[2] = 10;
										unit.state[0x14] = -6;
									}
									if (unit.state[7] > reactionArg)
									{
										unit.state[3] = 2;
									} else
									{
										unit.state[3] = 3;
									}
									applyAnimState(unit);
								}
								break;

							case 2:
								if (unit.state[2] != 7 && unit.state[2] != 8)
								{
									unit.state[2] = 10;
									unit.state[0x14] = -2;
									if (unit.state[7] > reactionArg)
									{
										unit.state[3] = 2;
									} else
									{
										unit.state[3] = 3;
									}
									applyAnimState(unit);
								}
								break;

							case 3:
								if (unit.state[2] != 7 && unit.state[2] != 8)
								{
									unit.state[2] = 10;
									unit.state[0x14] = -2;
									if (unit.state[7] > reactionArg)
									{
										unit.state[3] = 2;
									} else
									{
										unit.state[3] = 3;
									}
									applyAnimState(unit);
								}
								break;

							case 4:
								// Stun for reactionArg ticks through state[25], which updateUnit checks
								// when the animation ends.
								unit.state[2] = 8;
								unit.state[0x14] = 0;
								unit.state[0x19] = reactionArg;
								applyAnimState(unit);
								break;

							case 5:
								unit.state[2] = 2;
								unit.state[0x14] = 0;
								unit.state[0x1a] = 100;
								unit.state[0x1e] = reactionArg;
								applyAnimState(unit);
								break;

							// Drains all of the defender's energy.
							case 6:
								unit.state[2] = 2;
								unit.state[0x14] = 0;
								unit.state[0xb] = 0;
								applyAnimState(unit);
								break;

							// Moves up to reactionArg energy from defender to attacker, never more than the
							// defender has or past the attacker's max.
							case 7:
								unit.state[2] = 2;
								unit.state[0x14] = 0;
								unit.state[0x19] = 10;
								if (reactionArg > unit.state[0xb])
								{
									reactionArg = unit.state[0xb];
								}
								unit.state[0xb] -= reactionArg;
								units[attacker].state[0xb] += reactionArg;
								if (units[attacker].state[0xb] > units[attacker].state[0xc])
								{
									units[attacker].state[0xb] = units[attacker].state[0xc];
								}
								applyAnimState(unit);
								break;

							// Moves up to reactionArg HP the same way, capped at the attacker's max HP.
							case 9:
								unit.state[2] = 2;
								unit.state[0x14] = 0;
								unit.state[0x19] = 10;
								if (reactionArg > unit.state[9])
								{
									reactionArg = unit.state[9];
								}
								unit.state[9] -= reactionArg;
								units[attacker].state[9] += reactionArg;
								if (units[attacker].state[9] > units[attacker].state[0xa])
								{
									units[attacker].state[9] = units[attacker].state[0xa];
								}
								applyAnimState(unit);
								break;

							case 11:
							{
								// Spawns a hitbox 20 pixels larger on every side around the one
								// that hit, with the same owner and skill.
								unit.state[2] = 2;
								unit.state[0x14] = 0;
								int burst = projectiles.addEffect(enemySide, 0x1, projectiles.slots[enemySide][hitIndex][1] - 20, projectiles.slots[enemySide][hitIndex][0x2] - 20, projectiles.slots[enemySide][hitIndex][0x3] + 40, projectiles.slots[enemySide][hitIndex][0x4] + 40, projectiles.slots[enemySide][hitIndex][0x6], 2, projectiles.slots[enemySide][hitIndex][0x11]);
								projectiles.setActive(enemySide, burst, 1);
								projectiles.setOffsets(enemySide, burst, 9, 8);
								break;
							}
							
							default:
								break;
						}
					}
				}
			}
			// A hitbox with slot[11] 0 is used up after one hit and its linked effect record
			// released; others keep flying and can hit again.
			if (projectiles.slots[enemySide][hitIndex][0xb] == 0)
			{
				projectiles.slots[enemySide][hitIndex][0] = 0x0;
				projectiles.activeCounts[enemySide]--;
				if (projectiles.slots[enemySide][hitIndex][0xc] > 0)
				{
					projectiles.releaseRecord(projectiles.slots[enemySide][hitIndex][0xc]);
				}
			}
			unit.state[0x1d]++;
		}
	}
	
	// 结算评价
	public final void computeRating()
	{
		// 2530 ticks give 2530/1200 = 2 minutes and 2530 % 1200 / 20 = 16 seconds.
		int minutes = elapsedTicks / 1200;
		int seconds = elapsedTicks % 1200 / 20;
		GameConfig.fieldValue1 = String.valueOf(minutes) + "分" + String.valueOf(seconds) + "秒";
		GameConfig.fieldValue2 = String.valueOf(hitCount);
		GameConfig.fieldValue3 = String.valueOf(attackCount);
		GameConfig.fieldValue4 = String.valueOf(deathCount);
		if (GameConfig.gameState == 3)
		{
			starRating = 0;
			return;
		}
		// From 5 stars, one each is lost for taking any hit, landing fewer than 8 hits, landing
		// fewer than 4 hits and making no kill, so the lowest winning rating is 1: 5 hits, hit
		// once, 2 kills gives 3.
		starRating = 5;
		if (attackCount > 0)
		{
			starRating--;
		}
		if (hitCount < 8)
		{
			starRating--;
		}
		if (hitCount < 4)
		{
			starRating--;
		}
		if (deathCount == 0)
		{
			starRating--;
		}
	}
	
	// 每帧逻辑
	public final void update()
	{
		if (paused)
		{
			return;
		}
		if (UiRenderer.shakeTimer > 0)
		{
			return;
		}
		// The camera target is refreshed even when the battle has ended, since this runs before
		// the state check.
		updateCameraTarget();
		
		// 统计存活单位并判定胜负
		if (elapsedTicks % 20 == 1 && GameConfig.gameState == 1)
		{
			playerUnitCount = 0;
			enemyUnitCount = 0;
			for (int n = 1; n < unitCount; n++)
			{
				if (units[n] != null && units[n].state[18] > 0)
				{
					if (units[n].state[1] == 1)
					{
						enemyUnitCount++;
					} else
					{
						playerUnitCount++;
					}
				}
			}
			if (enemyUnitCount == 0)
			{
				GameConfig.gameState = 2;
				helper.onBattleOver();
			} else if (player.state[9] <= 0)
			{
				GameConfig.gameState = 3;
				helper.onBattleOver();
			} else if (stageType == 4 && specialIndex > 0 && units[specialIndex].state[9] <= 0)
			{
				GameConfig.gameState = 2;
				helper.onBattleOver();
			} else if (stageType == 5 && specialIndex > 0 && units[specialIndex].state[9] <= 0)
			{
				GameConfig.gameState = 3;
				helper.onBattleOver();
			}
		}
		
		// 敌方指令
		if (stageType != 1 && stageType != 2)
		{
			// Enemy command scripts: mode 0 holds, 1 advances, 2 withdraws, 3 seeks targets. Stage
			// 4 enemies withdraw for 600 ticks, then hold until tick 20000, then attack.
			if (stageType == 4)
			{
				if (elapsedTicks > 20000)
				{
					setCommand(1, 9, 3);
				} else if (elapsedTicks > 600)
				{
					setCommand(1, 9, 0);
				} else
				{
					setCommand(1, 9, 2);
				}
			} else if (stageType != 4)
			{
				int enemyType = enemy.attrs[4];
				// Other stages follow the enemy type's column 23: each script holds or advances
				// first and, after its limit (400, 800, 1200 or 300 ticks), switches everyone to
				// attack and drops the enemy bonuses. Types 3 and 4 advance group 3 first and
				// group 1 from tick 800.
				switch (GameConfig.npcDef[enemyType][23])
				{
					case 1:
						if (elapsedTicks > 400)
						{
							setCommand(1, 9, 3);
							enemyAttackBonus = 0;
							enemyDefenseBonus = 0;
							enemyExtraBonus = 0;
							break;
						}
						if (elapsedTicks <= 30)
						{
							setCommand(1, 9, 0);
							break;
						}
						setCommand(1, 9, 1);
						break;
					case 2:
						if (elapsedTicks > 800)
						{
							setCommand(1, 9, 3);
							enemyAttackBonus = 0;
							enemyDefenseBonus = 0;
							enemyExtraBonus = 0;
							break;
						}
						if (elapsedTicks <= 200)
						{
							setCommand(1, 9, 0);
							break;
						}
						setCommand(1, 9, 1);
						break;
					case 3:
					case 4:
						if (elapsedTicks > 1200)
						{
							setCommand(1, 9, 3);
							enemyAttackBonus = 0;
							enemyDefenseBonus = 0;
							enemyExtraBonus = 0;
							break;
						}
						if (elapsedTicks > 800)
						{
							setCommand(1, 1, 1);
							break;
						}
						setCommand(1, 3, 1);
						break;
					default:
						if (elapsedTicks > 300)
						{
							setCommand(1, 9, 3);
							enemyAttackBonus = 0;
							enemyDefenseBonus = 0;
							enemyExtraBonus = 0;
							break;
						}
						setCommand(1, 9, 1);
						break;
				}
			} else
			{
				setCommand(1, 9, 1);
			}
		} else
		{
			// In duels and squad battles enemies seek targets from the first tick.
			setCommand(1, 9, 3);
		}
		
		// After a win or loss, nothing below runs.
		if (GameConfig.gameState > 1)
		{
			return;
		}
		elapsedTicks++;
		// Stamina regains 6 + skillLevels[9] per tick up to the maximum; with skillLevels[9] = 4, a 1000-point
		// dash refills in 100 ticks.
		if (GameConfig.stamina < GameConfig.maxStamina)
		{
			GameConfig.stamina += 6 + player.skillLevels[9];
		}
		if (GameConfig.stamina > GameConfig.maxStamina)
		{
			GameConfig.stamina = GameConfig.maxStamina;
		}
		if (player.state[2] == 5)
		{
			GameConfig.inputDelay = 0;
		} else
		{
			GameConfig.inputDelay = 20;
		}
		
		// 玩家计时与移动
		if (player.state[19] > 0)
		{
			player.state[19]--;
		}
		if (player.state[25] > 0)
		{
			player.state[25]--;
		}
		if (player.state[26] > 0)
		{
			player.state[26]--;
		}
		// Energy regeneration: the rate adds up each tick and every time it passes 100 one point
		// of energy is gained, so rate 5 gives a point every 21 ticks.
		player.state[32] += player.state[31];
		if (player.state[32] > 100)
		{
			player.state[32] = 0;
			if (player.state[11] < player.state[12])
			{
				player.state[11]++;
			}
		}
		player.anim.startBackward();
		if (!player.anim.playing && player.state[2] == 4)
		{
			player.state[9] = 0;
			player.state[18] = 0;
			if (occupancy[player.state[6]][player.state[5]] == player.state[0])
			{
				occupancy[player.state[6]][player.state[5]] = 0;
			}
		} else
		{
			updateHitAreas(player);
			// Vertical movement goes at half speed. A step that leaves the world, or in stages 4
			// and 5 enters the outermost columns held by the ship, is dropped whole; the player's
			// cell is recomputed from pixels without touching occupancy.
			if (player.state[20] != 0)
			{
				int px = player.state[7];
				int py = player.state[8];
				switch (player.state[3])
				{
					case 0:
						py -= player.state[20] >> 1;
						break;
					case 1:
						py += player.state[20] >> 1;
						break;
					case 2:
						px -= player.state[20];
						break;
					case 3:
						px += player.state[20];
						break;
					default:
						break;
				}
				if (py >= 0 && py < worldHeight && px >= 0 && px < worldWidth
						&& (stageType != 4 && stageType != 5 || px >= cellWidth && px < worldWidth - cellWidth))
				{
					player.state[5] = px / cellWidth;
					player.state[6] = py / cellHeight;
					player.state[7] = px;
					player.state[8] = py;
					player.anim.setOffset(px, py);
				}
			}
		}
		
		// 玩家输入
		if (player.state[2] != 4)
		{
			// Input priority: guard, then a dash on enough left or right taps, then the four
			// directions; with no input a walking player stops.
			if (GameConfig.chargeMode == 1)
			{
				// Guarding requires attack type 2 or 7.
				if (player.state[36] != 2 && player.state[36] != 7)
				{
					UiRenderer.showToast("只有配盾牌才能防御！");
				} else if (player.state[2] == 0 || player.state[2] == 1)
				{
					player.state[2] = 7;
					player.state[20] = 0;
					applyAnimState(player);
				}
			} else if (GameConfig.leftTapCount > GameConfig.tapThreshold)
			{
				GameConfig.chargeMode = 0;
				GameConfig.leftTapCount = 0;
				GameConfig.rightTapCount = 0;
				// A dash needs state[38] set and at least 1000 stamina.
				if (player.state[38] <= 0)
				{
					UiRenderer.showToast("没有坐骑，不能冲撞!");
				} else if (!paused)
				{
					if (GameConfig.stamina >= 1000)
					{
						startDash(player, 2);
					} else
					{
						UiRenderer.showToast("坐骑体力不足");
					}
				}
			} else if (GameConfig.rightTapCount > GameConfig.tapThreshold)
			{
				GameConfig.chargeMode = 0;
				GameConfig.leftTapCount = 0;
				GameConfig.rightTapCount = 0;
				if (player.state[38] <= 0)
				{
					UiRenderer.showToast("没有坐骑，不能冲撞!");
				} else if (!paused)
				{
					if (GameConfig.stamina >= 1000)
					{
						startDash(player, 3);
					} else
					{
						UiRenderer.showToast("坐骑体力不足");
					}
				}
			} else if (GameConfig.cmdUp == 1)
			{
				startMove(player, 0);
			} else if (GameConfig.cmdDown == 1)
			{
				startMove(player, 1);
			} else if (GameConfig.cmdLeft == 1)
			{
				startMove(player, 2);
			} else if (GameConfig.cmdRight == 1)
			{
				startMove(player, 3);
			} else if (player.state[2] == 1)
			{
				player.state[2] = 0;
				player.state[20] = 0;
				applyAnimState(player);
			}
		}
		// Same order as for every unit: spawn hitboxes from this frame, take hits, then resolve
		// the end of the animation.
		applySkillEffects(player);
		resolveAttack(player);
		updateUnit(player);
		
		if (stunTimer > 0)
		{
			stunTimer--;
		}
		if (stunTimer == 0)
		{
			for (int n = 1; n < unitCount; n++)
			{
				if (units[n].state[18] != 0 && units[n] != player)
				{
					int kind;
					// Units whose stats[1] is not 1, 2, 3, 4 or 12 only advance their animation;
					// the rest get the full simulation below.
					if ((kind = units[n].stats[1]) != 1 && kind != 2 && kind != 3 && kind != 4 && kind != 12)
					{
						if (units[n].anim != null)
						{
							units[n].anim.startForward();
						}
					} else
					{
						Unit unit = units[n];
						if (unit.state[19] > 0)
						{
							unit.state[19]--;
						}
						if (unit.state[25] > 0)
						{
							unit.state[25]--;
						}
						if (unit.state[26] > 0)
						{
							unit.state[26]--;
						}
						unit.state[32] += unit.state[31];
						if (unit.state[32] > 100)
						{
							unit.state[32] = 0;
							if (unit.state[11] < unit.state[12])
							{
								unit.state[11]++;
							}
						}
						unit.anim.startBackward();
						if (!unit.anim.playing && unit.state[2] == 4)
						{
							unit.state[9] = 0;
							unit.state[18] = 0;
							if (occupancy[unit.state[6]][unit.state[5]] == unit.state[0])
							{
								occupancy[unit.state[6]][unit.state[5]] = 0;
							}
						} else
						{
							updateHitAreas(unit);
							// The ship never moves.
							if (specialIndex != unit.state[0] && unit.state[20] != 0)
							{
								int ux = unit.state[7];
								int uy = unit.state[8];
								switch (unit.state[3])
								{
									case 0:
										uy -= unit.state[20] >> 1;
										break;
									case 1:
										uy += unit.state[20] >> 1;
										break;
									case 2:
										ux -= unit.state[20];
										break;
									case 3:
										ux += unit.state[20];
										break;
									default:
										break;
								}
								// A step within the same cell always moves; a step into another
								// cell happens only when that cell is empty, otherwise the unit
								// stays put this tick.
								if (uy >= 0 && uy < worldHeight && ux >= 0 && ux < worldWidth)
								{
									int cellX = ux / cellWidth;
									int cellY = uy / cellHeight;
									if (cellX == unit.state[5] && cellY == unit.state[6])
									{
										unit.state[7] = ux;
										unit.state[8] = uy;
										unit.anim.setOffset(ux, uy);
									} else if (occupancy[cellY][cellX] <= 0)
									{
										unit.state[7] = ux;
										unit.state[8] = uy;
										unit.anim.setOffset(ux, uy);
										moveUnit(unit, cellX, cellY);
									}
								}
							}
						}
						
						// AI 决策
						int side = unit.state[1];
						// Reach in pixels: 50 for melee, 200 with a subtype 43 main weapon, 1200
						// when attrs[16] is 4; ranged units fire at findTarget instead of an
						// adjacent enemy.
						int range = 50;
						int ranged = 0;
						int command = unit.state[35];
						if (GameConfig.itemDef[unit.state[39]][1] == 43)
						{
							ranged = 1;
							range = 200;
						}
						if (unit.attrs[16] == 4)
						{
							ranged = 1;
							range = 1200;
						}
						int mount = unit.state[38];
						int morale;
						if (side == 0)
						{
							morale = playerMorale;
						} else
						{
							morale = enemyMorale;
						}
						aiBlock:
						{
							// Units with attrs[16] 12 never move: they fire each time their timer
							// runs out and otherwise idle facing the other side.
							if (unit.attrs[16] == 12)
							{
								if (unit.state[19] <= 0)
								{
									unit.state[19] = GameConfig.npcDef[unit.attrs[4]][10] + UiRenderer.randomBelow(10);
									startAction(unit);
									applyAnimState(unit);
								} else if (!unit.anim.playing)
								{
									unit.state[2] = 0;
									unit.state[20] = 0;
									if (side == 0)
									{
										unit.state[3] = 3;
									} else
									{
										unit.state[3] = 2;
									}
									applyAnimState(unit);
								}
							} else
							{
								// Movement orders are taken only when no animation is playing, so
								// attacks and hit reactions finish first; the mode comes from
								// commandModes for this side and the unit's group.
								if (!unit.anim.playing)
								{
									switch (commandModes[side][command])
									{
										case 0:
											unit.state[2] = 0;
											unit.state[20] = 0;
											applyAnimState(unit);
											break;
										case 1:
											unit.state[2] = 1;
											unit.state[20] = unit.state[17];
											if (side == 0)
											{
												unit.state[3] = 3;
											} else
											{
												unit.state[3] = 2;
											}
											applyAnimState(unit);
											break;
										case 2:
											unit.state[2] = 1;
											unit.state[20] = unit.state[17];
											if (side == 0)
											{
												unit.state[3] = 2;
											} else
											{
												unit.state[3] = 3;
											}
											applyAnimState(unit);
											break;
										case 3:
										{
											int target;
											// Stops once the target is within reach horizontally
											// and 10 pixels vertically; otherwise walks toward it
											// and tries headings in turnDirections order until the
											// next cell is free, keeping the last one tried if all
											// are taken.
											if ((target = findTarget(unit)) <= 0)
											{
												break;
											}
											int dx = UiRenderer.abs(unit.state[7] - units[target].state[7]);
											int dy = UiRenderer.abs(unit.state[8] - units[target].state[8]);
											if (dx <= range && dy <= 10)
											{
												unit.state[2] = 0;
												unit.state[20] = 0;
												applyAnimState(unit);
												break;
											}
											unit.state[2] = 1;
											unit.state[20] = unit.state[17];
											faceTarget(unit, units[target].state[7], units[target].state[8]);
											// 前方被占时依次尝试其他方向
											int heading = unit.state[3];
											for (int turn = 0; turn < 4; turn++)
											{
												unit.state[3] = turnDirections[heading][turn];
												if (unit.state[3] > 1)
												{
													unit.state[4] = unit.state[3];
												}
												int nx = 0;
												int ny = 0;
												switch (unit.state[3])
												{
													case 0:
														nx = unit.state[5];
														ny = unit.state[6] - 1;
														break;
													case 1:
														nx = unit.state[5];
														ny = unit.state[6] + 1;
														break;
													case 2:
														nx = unit.state[5] - 1;
														ny = unit.state[6];
														break;
													case 3:
														nx = unit.state[5] + 1;
														ny = unit.state[6];
														break;
													default:
														break;
												}
												if (nx >= 0 && nx < gridCols && ny >= 0 && ny < gridRows
														&& occupancy[ny][nx] <= 0)
												{
													break;
												}
											}
											applyAnimState(unit);
											break;
										}
										default:
											break;
									}
									// 士气耗尽时撤退
									if (morale <= 0)
									{
										unit.state[2] = 1;
										unit.state[20] = unit.state[17];
										if (side == 0)
										{
											unit.state[3] = 2;
										} else
										{
											unit.state[3] = 3;
										}
										applyAnimState(unit);
										break aiBlock;
									}
								}
								// When the decision timer runs out, only units in command group 5
								// consider skills, checking slots 1 to 3 for affordable ones: 41
								// to 45 and 49 need an adjacent enemy, 46 needs its side's morale at
								// 50 or less, 47 needs HP at 200 or less, and 48 only needs energy.
								if (unit.state[19] <= 0)
								{
									int skillSlot = 0;
									if (unit.state[35] == 5)
									{
										for (int s = 1; s < 4; s++)
										{
											int skillId;
											if ((skillId = unit.stats[s + 24]) != 0)
											{
												if (skillId != 41 && skillId != 42 && skillId != 43 && skillId != 44 && skillId != 45
														&& skillId != 49)
												{
													if (skillId == 46)
													{
														if (GameConfig.skillDef[skillId][4] <= unit.state[11] && morale <= 50)
														{
															skillSlot = s;
															break;
														}
													} else if (skillId == 47)
													{
														if (GameConfig.skillDef[skillId][4] <= unit.state[11] && unit.state[9] <= 200)
														{
															skillSlot = s;
															break;
														}
													} else if (skillId == 48 && GameConfig.skillDef[skillId][4] <= unit.state[11])
													{
														skillSlot = s;
														break;
													}
												} else
												{
													if (GameConfig.skillDef[skillId][4] <= unit.state[11] && findAdjacentEnemy(unit) != 0)
													{
														skillSlot = s;
														break;
													}
												}
											}
										}
									}
									if (skillSlot > 0)
									{
										tryUseSkill(unit, skillSlot);
									} else if (ranged == 1)
									{
										int target;
										if ((target = findTarget(unit)) > 0)
										{
											faceTarget(unit, units[target].state[7], units[target].state[8]);
											startAction(unit);
										}
									} else if (mount > 0)
									{
										int target;
										if ((target = findAdjacentEnemy(unit)) > 0)
										{
											faceTarget(unit, units[target].state[7], units[target].state[8]);
											startAction(unit);
										}
									} else
									{
										int target;
										if ((target = findAdjacentEnemy(unit)) > 0)
										{
											faceTarget(unit, units[target].state[7], units[target].state[8]);
											startAction(unit);
										}
									}
									// Next decision after npcDef column 10 plus a random 0..9
									// ticks.
									unit.state[19] = GameConfig.npcDef[unit.attrs[4]][10] + UiRenderer.randomBelow(10);
								}
							}
						}
						applySkillEffects(units[n]);
						resolveAttack(units[n]);
						updateUnit(units[n]);
					}
				}
			}
		}
		projectiles.tick();
		// Every entry kind ages by one tick and is cleared when its age reaches the lifetime in
		// field 5.
		for (int n = 1; n < effects.table.length; n++)
		{
			if (effects.table[n][0] != 0)
			{
				switch (effects.table[n][0])
				{
					case 1:
						effects.table[n][4]++;
						if (effects.table[n][4] >= effects.table[n][5])
						{
							effects.table[n][0] = 0;
						}
						break;
					case 2:
						effects.table[n][4]++;
						if (effects.table[n][4] >= effects.table[n][5])
						{
							effects.table[n][0] = 0;
						}
						break;
					case 3:
						effects.table[n][4]++;
						if (effects.table[n][4] >= effects.table[n][5])
						{
							effects.table[n][0] = 0;
						}
						break;
					case 4:
						effects.table[n][4]++;
						if (effects.table[n][4] >= effects.table[n][5])
						{
							effects.table[n][0] = 0;
						}
						break;
					default:
						break;
				}
			}
		}
		for (int n = 0; n < cooldowns.length; n++)
		{
			if (cooldowns[n] > 0)
			{
				cooldowns[n]--;
			}
		}
		// The banner slides up 10 pixels per tick while its timer runs; when the timer hits 0 it
		// restarts from the screen width with a fresh 150 ticks.
		if (bannerTimer > 0)
		{
			bannerTimer--;
			if (bannerY > 0)
			{
				bannerY -= 10;
				return;
			}
		} else
		{
			bannerTimer = 150;
			bannerY = GameConfig.screenWidth;
			UiRenderer.randomBelow(GameConfig.bannerTexts.length);
		}
	}
	
	/**
	 * Type 9 sets the mode for all six groups of the side; any other type sets only that group.
	 */
	public final void setCommand(int side, int type, int mode)
	{
		if (type == 9)
		{
			for (int group = 0; group < commandModes[1].length; group++)
			{
				commandModes[side][group] = mode;
			}
		} else
		{
			commandModes[side][type] = mode;
		}
	}
	
	/**
	 * Returns the index of an opposing living unit, or 0 if none exists. Searches, in order: a
	 * window of cells from -2 to +1 around the unit, the unit's row in its facing direction, the
	 * enemy leader (for player-side units, if alive) or the player (for enemy-side units), then
	 * the first opposing living unit in the array.
	 */
	private int findTarget(Unit unit)
	{
		int target = 0;
		
		for (int dy = -2; dy < 2; dy++)
		{
			for (int dx = -2; dx < 2; dx++)
			{
				int nx;
				int ny;
				int id;
				if (dx == 0 && dy == 0)
				{
					continue;
				}
				nx = unit.state[5] + dx;
				ny = unit.state[6] + dy;
				if (nx < 0 || nx >= gridCols || ny < 0 || ny >= gridRows
						|| (id = occupancy[ny][nx]) == 0
						|| units[id].state[0x1] == unit.state[1]
						|| units[id].state[0x9] <= 0)
				{
					continue;
				}
				target = id;
				break;
			}
		}
		if (target > 0)
		{
			return target;
		}
		
		if (unit.state[0x4] == 0x3)
		{
			for (int x = unit.state[5]; x < gridCols; x++)
			{
				int id;
				if ((id = occupancy[unit.state[6]][x]) != 0
						&& units[id].state[0x1] != unit.state[1]
						&& units[id].state[0x9] > 0)
				{
					target = id;
					break;
				}
			}
		} else
		{
			for (int x = unit.state[5]; x >= 0; x--)
			{
				int id;
				if ((id = occupancy[unit.state[6]][x]) != 0
						&& units[id].state[0x1] != unit.state[1]
						&& units[id].state[0x9] > 0)
				{
					target = id;
					break;
				}
			}
		}
		if (target > 0)
		{
			return target;
		}
		
		if (unit.state[0x1] == 0)
		{
			if (enemy.state[0x9] > 0)
			{
				target = enemy.state[0];
			}
		} else
		{
			target = player.state[0];
		}
		if (target > 0)
		{
			return target;
		}
		
		for (int id = 1; id < unitCount; id++)
		{
			if (units[id].state[0x1] != unit.state[1]
					&& units[id].state[0x9] > 0)
			{
				target = id;
				break;
			}
		}
		
		return target;
	}
	
	/**
	 * Turns along the axis with the larger distance, ties going horizontal: 30 across and 40 down
	 * gives heading 1 (down). Facing is updated only for horizontal headings.
	 */
	private static void faceTarget(Unit unit, int targetX, int targetY)
	{
		if (UiRenderer.abs(unit.state[0x7] - targetX) < UiRenderer.abs(unit.state[0x8] - targetY))
		{
			if (unit.state[0x8] > targetY)
			{
				unit.state[0x3] = 0;
			} else if (unit.state[0x8] < targetY)
			{
				unit.state[0x3] = 1;
			}
		} else if (unit.state[0x7] > targetX)
		{
			unit.state[0x3] = 2;
		} else if (unit.state[0x7] < targetX)
		{
			unit.state[0x3] = 3;
		}
		if (unit.state[0x3] > 0x1)
		{
			unit.state[0x4] = unit.state[0x3];
		}
	}
	
	/**
	 * Checks the 13 neighbor offsets in order for a living (state[18] 1) opposing unit; the first
	 * four offsets match heading codes 0..3, so a hit there also sets facing to that index. When
	 * nothing is nearby, enemy-side units still get the player's index and player-side units get
	 * 0.
	 */
	private int findAdjacentEnemy(Unit unit)
	{
		int i, x, y, id;
		for (i = 0; i < 13; i++)
		{
			x = (unit.state[0x5] + neighborOffsets[i][0x0]);
			y = (unit.state[0x6] + neighborOffsets[i][0x1]);
			if (x < 0 || x >= gridCols || y < 0 || y >= gridRows || (id = occupancy[y][x]) <= 0 || units[id].state[0x12] != 0x1 || units[id].state[0x1] == unit.state[0x1])
			{
				continue;
			}
			if (i < 4)
			{
				unit.state[0x4] = i;
			}
			return id;
		}
		
		if (unit.state[0x1] != player.state[0x1])
		{
			return player.state[0];
		}
		
		return 0;
	}
	
	// ===内存释放===
	public final void releaseResources()
	{
		// Drops the shared animations and each unit's controller but keeps the units, so
		// resetBattle can rebuild them.
		int i;
		if (animations != null)
		{
			for (i = 0; i < animations.length; i++)
			{
				animations[i] = null;
			}
		}
		if (units != null)
		{
			for (i = 1; i < units.length; i++)
			{
				if (units[i] != null)
				{
					units[i].anim = null;
				}
			}
		}
	}
	
	// 加载动画
	private void loadUnitAnimation(Unit unit)
	{
		if (unit == null)
		{
			return;
		}
		if (unit.anim != null)
		{
			return;
		}
		// Units Player.isActive rejects get no animation.
		if (!Player.isActive(unit))
		{
			return;
		}
		
		int imageId = unit.attrs[4];
		// The shared animation for this image id is built only once; later units of the same id
		// reuse it.
		if (animations[imageId] == null)
		{
			System.out.print("\n载入动画对象 ID：");
			System.out.print(imageId);
			System.out.print("\n");
			animations[imageId] = new Anim();
			animations[imageId].load(GameConfig.animPaths[unit.stats[12]]);
			
			int partNo;
			switch (unit.stats[12])
			{
				// Layered units get a head, a body from the first equipment's column 13 (at least
				// 1), the shadow, the hairImages layer from the second equipment, and four weapon
				// layers; each weapon layer uses the equipped item of matching subtype 41, 44, 42
				// or 43 and otherwise a fixed default row.
				case 1:
				case 4:
					animations[imageId].setImage(0, loadHeadImage(unit.stats[0xd]));
					
					partNo = GameConfig.itemDef[unit.state[0x25]][13];
					
					if (partNo <= 0)
					{
						partNo = 1;
					}
					if (GameConfig.bodyImages[partNo] == null)
					{
						GameConfig.bodyImages[partNo] = UiRenderer.loadImage("/man/wbd" + String.valueOf(partNo) + GameConfig.assetSuffix);
					}
					animations[imageId].setImage(1, GameConfig.bodyImages[partNo]);
					animations[imageId].setImage(2, GameConfig.shadowImage);
					
					partNo = GameConfig.itemDef[unit.state[0x26]][0xc];
					if (GameConfig.hairImages[partNo] == null
							&& partNo > 0)
					{
						GameConfig.hairImages[partNo] = UiRenderer.loadImage("/man/hr" + String.valueOf(partNo) + GameConfig.assetSuffix);
					}
					animations[imageId].setImage(3, GameConfig.hairImages[partNo]);
					
					int bladeId = 81;
					int shieldId = 96;
					int polearmId = 86;
					int bowId = 91;
					if (GameConfig.itemDef[unit.state[0x27]][1] == 41)
					{
						bladeId = unit.state[0x27];
					} else if (GameConfig.itemDef[unit.state[0x27]][1] == 42)
					{
						polearmId = unit.state[0x27];
					} else if (GameConfig.itemDef[unit.state[0x27]][1] == 43)
					{
						bowId = unit.state[0x27];
					}
					if (GameConfig.itemDef[unit.state[0x28]][1] == 44)
					{
						shieldId = unit.state[0x28];
					}
					animations[imageId].setImage(0x4, loadWeaponImage(GameConfig.itemDef[bladeId][0xc]));
					animations[imageId].setImage(0x5, loadWeaponImage(GameConfig.itemDef[shieldId][0xc]));
					animations[imageId].setImage(0x6, loadWeaponImage(GameConfig.itemDef[polearmId][0xc]));
					animations[imageId].setImage(0x7, loadWeaponImage(GameConfig.itemDef[bowId][0xc]));
					break;
				
				case 2:
				case 3:
					animations[imageId].setImage(0x0, loadHeadImage(unit.stats[0xd]));
					break;
				
				default:
					break;
			}
		}
		// Each unit gets its own controller so frame and position stay independent while images
		// are shared.
		unit.anim = new AnimController(animations[imageId]);
		unit.anim.setOffset(unit.state[0x7], unit.state[0x8]);
		unit.anim.setFrame(0);
	}
	
	private static Image loadHeadImage(int id)
	{
		// Images are loaded lazily and cached in GameConfig; id 0 never loads one.
		if (GameConfig.headImages[id] == null && id > 0)
		{
			GameConfig.headImages[id] = UiRenderer.loadImage("/man/hd" + String.valueOf(id) + GameConfig.assetSuffix);
		}
		return GameConfig.headImages[id];
	}
	
	private static Image loadWeaponImage(int id)
	{
		if ((GameConfig.weaponImages[id] == null)
				&& (id > 0))
		{
			GameConfig.weaponImages[id] = UiRenderer.loadImage(
					"/man/wq" + String.valueOf(id) + GameConfig.assetSuffix);
		}
		return GameConfig.weaponImages[id];
	}
	
	// 画面进入重置
	public final void resetBattle()
	{
		// Must follow initBattle: it reloads every living unit's animation, then builds the world
		// and occupancy, so update and render can run.
		releaseResources();
		Player.resetAll();

		int i;
		if (units != null)
		{
			System.out.print("\n载入动画，NPC数量:");
			System.out.print(unitCount);
			for (i = 1; i < unitCount; i++)
			{
				if ((units[i] != null)
						&& (Player.isActive(units[i])))
				{
					loadUnitAnimation(units[i]);
					applyAnimState(units[i]);
				}
			}
		}
		
		// 80 columns of 60 and 15 rows of 12 give a 4800 by 180 world.
		worldWidth = gridCols * cellWidth;
		worldHeight = gridRows * cellHeight;
		occupancy = new int[gridRows][gridCols];
		if (stageType == 4)
		{
			for (i = 0; i < gridRows; i++)
			{
				// The ship's column is filled with its index so no unit can enter it and neighbor
				// searches see the ship.
				occupancy[i][gridCols - 1] = specialIndex;
			}
			units[specialIndex].anim.setOffset(worldWidth, 0);
		}
		
		if (stageType == 5)
		{
			for (i = 0; i < gridRows; i++)
			{
				occupancy[i][0] = specialIndex;
			}
			units[specialIndex].anim.setOffset(0, 0);
		}
		
		for (i = 1; i < unitCount; i++)
		{
			System.out.print("\nIndex:");
			System.out.print(units[i].state[0]);
			System.out.print("  Side:");
			System.out.print(units[i].state[1]);
			System.out.print("  nX:");
			System.out.print(units[i].state[5]);
			System.out.print("  mY:");
			System.out.print(units[i].state[6]);
			if (units[i].state[0] == player.state[0])
				continue;
			
			// With the grid freshly zeroed, moveUnit simply writes each unit at its cell; the
			// player is skipped because it never occupies the grid.
			moveUnit(units[i], units[i].state[5], units[i].state[6]);
		}
		
		for (i = 0; i < commandModes[0].length; i++)
		{
			commandModes[0][i] = 0;
			commandModes[1][i] = 0;
		}
		for (i = 0; i < unitModes.length; i++)
		{
			unitModes[i] = 1;
		}
		paused = false;
		selectedIndex = 0;
		elapsedTicks = 0;
		
		hitCount = 0;
		attackCount = 0;
		starRating = 0;
		deathCount = 0;
		GameConfig.gameState = 1;

		finished = false;
		locked = false;

		for (i = 0; i < 10; i++)
		{
			updateCameraTarget();
		}
		// Empties every hitbox slot of both sides and every effect record so no projectile carries
		// over from a previous battle.
		for (i = 0; i < projectiles.slots[0].length; i++)
		{
			for (int j = 0; j < projectiles.slots[0][0].length; j++)
			{
				projectiles.slots[0][i][j] = 0;
				projectiles.slots[1][i][j] = 0;
			}
		}
		for (i = 0; i < projectiles.records.length; i++)
		{
			projectiles.records[i][0] = 0;
		}
		projectiles.activeCounts[0] = 0;
		projectiles.activeCounts[1] = 0;
		
		UiRenderer.toastY = -40;
	}
	
	// 以玩家为中心计算镜头目标
	private void updateCameraTarget()
	{
		// Centres the view on the player, then clamps to the world: player x 2430 on a 240-wide
		// screen gives 2310. The upper clamp runs last, so if the view is larger than the world it
		// wins.
		targetCameraX = player.state[7] - (viewRect[2] >> 1);
		targetCameraY = player.state[8] - (viewRect[3] >> 1);
		if (targetCameraX < viewRect[0])
		{
			targetCameraX = viewRect[0];
		}
		if (targetCameraX + viewRect[2] > worldWidth)
		{
			targetCameraX = worldWidth - viewRect[2];
		}
		if (targetCameraY < viewRect[1])
		{
			targetCameraY = viewRect[1];
		}
		if (targetCameraY + viewRect[3] > worldHeight)
		{
			targetCameraY = worldHeight - viewRect[3];
		}
	}
	
	// 渲染
	public final void render()
	{
		// Any exception while drawing is printed and the rest of the frame is skipped.
		try
		{
			// 镜头平滑跟随
			if (cameraX != targetCameraX || cameraY != targetCameraY)
			{
				// The camera closes half the gap each frame (100, 50, 25...); a gap of +1 shifts
				// to 0 and would never close, so gaps of 1 snap straight to the target.
				cameraX += targetCameraX - cameraX >> 1;
				cameraY += targetCameraY - cameraY >> 1;
				if (targetCameraX == cameraX + 1 || targetCameraX == cameraX - 1)
				{
					cameraX = targetCameraX;
				}
				if (targetCameraY == cameraY + 1 || targetCameraY == cameraY - 1)
				{
					cameraY = targetCameraY;
				}
			}
			visibleCells[0] = cameraX / cellWidth;
			if (visibleCells[0] < 0)
			{
				visibleCells[0] = 0;
			}
			visibleCells[1] = cameraY / cellHeight;
			if (visibleCells[1] < 0)
			{
				visibleCells[1] = 0;
			}
			// End cell rounds up for a partly visible column or row and is clamped to the grid.
			visibleCells[2] = (cameraX + viewRect[2]) / cellWidth;
			if ((cameraX + viewRect[2]) % cellWidth != 0)
			{
				visibleCells[2]++;
			}
			if (visibleCells[2] > gridCols)
			{
				visibleCells[2] = gridCols;
			}
			visibleCells[3] = (cameraY + viewRect[3]) / cellHeight;
			if ((cameraY + viewRect[3]) % cellHeight != 0)
			{
				visibleCells[3]++;
			}
			if (visibleCells[3] > gridRows)
			{
				visibleCells[3] = gridRows;
			}
			// 震屏
			if (UiRenderer.offsetTable[0][0] > 0)
			{
				int step = UiRenderer.offsetTable[0][0];
				cameraX += UiRenderer.offsetTable[step][0];
				cameraY += UiRenderer.offsetTable[step][1];
				UiRenderer.offsetTable[0][0]--;
			}
			// While a flash runs, the view is filled with the flash colour instead of the
			// background.
			if (UiRenderer.colorTable[0] <= 0)
			{
				int width = background.getWidth();
				int bx = -cameraX;
				while (true)
				{
					if (bx + width >= 0)
					{
						if (bx > GameConfig.screenWidth)
						{
							break;
						}
						UiRenderer.graphics.drawImage(background, bx, 0, 0);
					}
					bx += width;
				}
			} else
			{
				int step = UiRenderer.colorTable[0];
				UiRenderer.graphics.setColor(UiRenderer.colorTable[step]);
				UiRenderer.graphics.fillRect(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
				UiRenderer.colorTable[0]--;
			}
			// The ship is drawn first so units appear over it.
			if (stageType == 4 || stageType == 5)
			{
				units[specialIndex].anim.draw(UiRenderer.graphics, cameraX, 0);
			}
			// Drawing row by row from the top makes units lower on screen overlap those above
			// them.
			for (int row = visibleCells[1]; row < visibleCells[3]; row++)
			{
				for (int col = visibleCells[0]; col < visibleCells[2]; col++)
				{
					int id;
					if ((id = occupancy[row][col]) > 0)
					{
						if (units[id].state[18] == 0 || id == specialIndex)
						{
							continue;
						}
						if (units[id].attrs[16] == 4)
						{
							UiRenderer.graphics.drawImage(GameConfig.shadowImage2, units[id].anim.offsetX - cameraX, units[id].anim.offsetY + groundY, 3);
						} else
						{
							UiRenderer.graphics.drawImage(GameConfig.shadowImage, units[id].anim.offsetX - cameraX, units[id].anim.offsetY + groundY, 3);
						}
						units[id].anim.draw(UiRenderer.graphics, cameraX, -groundY);
						if (units[id].state[1] == 1)
						{
							UiRenderer.graphics.drawImage(GameConfig.enemyMarkerImage, units[id].state[7] - cameraX, units[id].state[8] - 60 + groundY, 0);
						}
						// The shield timer counts down here, once per drawn frame, and only while
						// the unit is in a visible cell.
						if (units[id].effectAnim != null && units[id].state[42] > 0)
						{
							units[id].effectAnim.setOffset(units[id].state[7], units[id].state[8]);
							units[id].effectAnim.draw(UiRenderer.graphics, cameraX, -groundY);
							units[id].effectAnim.startForward();
							units[id].state[42]--;
						}
					}
					if (player.state[5] == col && player.state[6] == row)
					{
						UiRenderer.graphics.drawImage(GameConfig.shadowImage, player.anim.offsetX - cameraX, player.anim.offsetY + groundY, 3);
						player.anim.draw(UiRenderer.graphics, cameraX, -groundY);
						if (player.effectAnim != null && player.state[42] > 0)
						{
							player.effectAnim.setOffset(player.state[7], player.state[8]);
							player.effectAnim.draw(UiRenderer.graphics, cameraX, -groundY);
							player.effectAnim.startForward();
							player.state[42]--;
						}
						UiRenderer.graphics.drawImage(GameConfig.playerMarkerImage, player.anim.offsetX - cameraX, player.anim.offsetY + groundY - 60, 33);
					}
				}
			}
			
			// 技能特效动画
			for (int n = 1; n < projectiles.items.length; n++)
			{
				// Effect records: [0] owner index and active flag, [1] side, [2] hitbox slot, [3]
				// skill, [4],[5] position, [6] power, [7] follow mode; a record is freed when its
				// animation stops playing.
				if (projectiles.records[n][0] != 0)
				{
					if (!projectiles.items[n].playing)
					{
						projectiles.records[n][0] = 0;
					} else
					{
						int owner = projectiles.records[n][0];
						int side = projectiles.records[n][1];
						int slot = projectiles.records[n][2];
						int skillId = projectiles.records[n][3];
						int ex = projectiles.records[n][4];
						int ey = projectiles.records[n][5];
						int power = projectiles.records[n][6];
						int follow;
						// Mode 1 keeps the effect centred on its hitbox as it moves; other modes
						// stay at the stored position.
						if ((follow = projectiles.records[n][7]) == 1)
						{
							projectiles.items[n].setOffset(projectiles.slots[side][slot][1] + projectiles.slots[side][slot][3] / 2,
									projectiles.slots[side][slot][2] + projectiles.slots[side][slot][4] / 2);
						} else
						{
							projectiles.items[n].setOffset(ex, ey);
						}
						projectiles.items[n].draw(UiRenderer.graphics, cameraX, -groundY);
						// Mode 2 spawns a new hitbox from marker 1 of every drawn frame, with the
						// stored power and the marker's settings.
						if (follow == 2 && projectiles.items[n].countMarkers() > 1)
						{
							int hx = projectiles.items[n].getMarkerX(1) + ex;
							int hy = projectiles.items[n].getMarkerY(1) + ey;
							int hw = projectiles.items[n].getMarkerWidth(1);
							int proj = projectiles.addEffect(side, 1, hx, hy, hw, projectiles.items[n].getMarkerHeight(1), owner, 2, skillId);
							projectiles.setPower(side, proj, power);
							if (projectiles.items[n].countType1or3 == 1 || projectiles.items[n].countType1or3 == 3)
							{
								projectiles.setActive(side, proj, 1);
							}
							if (projectiles.items[n].countType11or13 == 1 || projectiles.items[n].countType11or13 == 2
									|| projectiles.items[n].countType11or13 == 3)
							{
								projectiles.setOffsets(side, proj, projectiles.items[n].countType11or13, hx + hw / 2);
							}
						}
						projectiles.items[n].startBackward();
					}
				}
			}
			
			// 伤害数字
			for (int n = 1; n < effects.table.length; n++)
			{
				if (effects.table[n][0] != 0)
				{
					int drawX = effects.table[n][1] - cameraX;
					// Numbers rise 2 pixels per tick of age.
					int drawY = effects.table[n][2] + groundY - (effects.table[n][4] << 1);
					if (effects.table[n][0] == 1)
					{
						if (effects.table[n][6] == 1)
						{
							if (effects.table[n][4] < 4)
							{
								UiRenderer.drawNumber(GameConfig.enemyHitDigitsA, drawX, drawY, effects.table[n][3], 0);
							} else if (effects.table[n][4] >= 4 && effects.table[n][4] < 7)
							{
								UiRenderer.drawNumber(GameConfig.enemyHitDigitsB, drawX, drawY, effects.table[n][3], 0);
							} else
							{
								UiRenderer.drawNumber(GameConfig.enemyHitDigitsB, drawX, drawY, effects.table[n][3], 0);
							}
						} else
						{
							if (effects.table[n][4] < 4)
							{
								UiRenderer.drawNumber(GameConfig.playerHitDigitsA, drawX, drawY, effects.table[n][3], 0);
							} else if (effects.table[n][4] >= 4 && effects.table[n][4] < 7)
							{
								UiRenderer.drawNumber(GameConfig.playerHitDigitsB, drawX, drawY, effects.table[n][3], 0);
							} else
							{
								UiRenderer.drawNumber(GameConfig.playerHitDigitsB, drawX, drawY, effects.table[n][3], 0);
							}
						}
					}
					if (effects.table[n][0] == 4)
					{
						UiRenderer.graphics.drawImage(GameConfig.dodgeImage, drawX, drawY, 3);
					}
					if (effects.table[n][0] == 2)
					{
						UiRenderer.graphics.drawImage(GameConfig.critImage, drawX, drawY, 3);
					}
				}
			}
			
			// 技能栏
			int hudY = GameConfig.screenHeight - padSkillImage.getHeight();
			UiRenderer.graphics.drawImage(padSkillImage, 0, hudY, 0);
			for (int s = 0; s < 3; s++)
			{
				int skillId;
				if ((skillId = player.stats[s + 25]) > 0)
				{
					UiRenderer.graphics.drawImage(GameConfig.skillImages[skillId], hudSlotPositions[s][0], hudY + hudSlotPositions[s][1], 0);
					// Remaining cooldown is shown in whole seconds rounded up: 159 ticks shows 8.
					if (cooldowns[s + 1] > 0)
					{
						UiRenderer.drawNumber(GameConfig.cooldownDigits, hudSlotPositions[s][0] + 5, hudY + hudSlotPositions[s][1] + 4, cooldowns[s + 1] / 20 + 1,
								0);
					}
					UiRenderer.drawNumber(GameConfig.keyDigits, hudSlotPositions[s][0], hudY + hudSlotPositions[s][1], GameConfig.skillKeyLabels[s], 0);
				}
			}
			
			// 小地图
			int mapY = hudY - 45;
			UiRenderer.graphics.setColor(-16777216);
			UiRenderer.graphics.fillRect(0, mapY - 2, gridCols * 3, gridRows * 3 + 3);
			UiRenderer.graphics.setColor(-1);
			UiRenderer.graphics.drawRect(0, mapY - 2, gridCols * 3, gridRows * 3 + 2);
			for (int row = 0; row < gridRows; row++)
			{
				for (int col = 0; col < gridCols; col++)
				{
					int id;
					if ((id = occupancy[row][col]) > 0 && units[id].state[18] != 0 && id != specialIndex)
					{
						if (units[id].state[1] == 0)
						{
							if (units[id].stats[1] == 1)
							{
								UiRenderer.graphics.drawImage(warpRedImage, col * 3, mapY + row * 3, 3);
							} else
							{
								UiRenderer.graphics.drawImage(warpBlueImage, col * 3, mapY + row * 3, 3);
							}
						} else if (units[id].stats[1] == 1)
						{
							UiRenderer.graphics.drawImage(warpRedAltImage, col * 3, mapY + row * 3, 3);
						} else
						{
							UiRenderer.graphics.drawImage(warpBlueAltImage, col * 3, mapY + row * 3, 3);
						}
					}
				}
			}
			// The player is not in occupancy, so its marker is drawn separately.
			UiRenderer.graphics.drawImage(warpBlueImage, player.state[5] * 3, mapY + player.state[6] * 3, 3);
			
			// 状态栏
			UiRenderer.graphics.drawImage(GameConfig.statusBarImage, 0, 0, 0);
			UiRenderer.drawImageFraction(GameConfig.hpBarImage, 2, 3, player.state[9], player.state[10]);
			UiRenderer.drawImageFraction(GameConfig.mpBarImage, 2, 11, player.state[11], player.state[12]);
			UiRenderer.graphics.drawImage(GameConfig.goldPanelImage, 55, 0, 0);
			UiRenderer.drawNumber(GameConfig.smallDigits, 71, 3, GameConfig.money, 0);
			UiRenderer.drawNumber(GameConfig.smallDigits, 105, 3, playerAttackBonus, 1);
			UiRenderer.drawNumber(GameConfig.smallDigits, 137, 3, playerDefenseBonus, 1);
			if (GameConfig.maxStamina > 0)
			{
				int level = GameConfig.staminaLevel;
				// The stamina bar is stamina/50 pixels wide (5000 gives 100) and the row below
				// shows the stamina level at 20 pixels per level.
				UiRenderer.drawRegionAt(GameConfig.staminaBarImage, 0, 0, GameConfig.stamina / 50, 10, 175, 4);
				UiRenderer.drawRegionAt(GameConfig.staminaBarImage, 0, 10, level * 20, 10, 175, 4);
			}
			UiRenderer.graphics.drawImage(GameConfig.armyPanelImage, 0, 18, 0);
			UiRenderer.drawNumber(GameConfig.smallDigits, 15, 21, playerUnitCount, 0);
			UiRenderer.drawNumber(GameConfig.smallDigits, 53, 21, playerMorale, 0);
			// Low morale blinks with a 10-frame cycle, the player warning in the first half and
			// the enemy warning in the second.
			if (playerMorale <= 0 && GameConfig.frameCount % 10 < 5)
			{
				UiRenderer.graphics.drawImage(GameConfig.lowMoraleImage, 80, 18, 0);
			}
			int panelX = GameConfig.screenWidth - 80;
			UiRenderer.graphics.drawImage(GameConfig.armyPanelImage, panelX, 18, 0);
			UiRenderer.drawNumber(GameConfig.smallDigits, panelX + 15, 21, enemyUnitCount, 0);
			UiRenderer.drawNumber(GameConfig.smallDigits, panelX + 53, 21, enemyMorale, 0);
			if (enemyMorale <= 0 && GameConfig.frameCount % 10 > 4)
			{
				UiRenderer.graphics.drawImage(GameConfig.lowMoraleImage, panelX - 25, 18, 0);
			}
			// Ship HP shown as current over max when a ship exists.
			if (specialIndex > 0)
			{
				UiRenderer.drawNumberPair(GameConfig.smallDigits, 90, 20, units[specialIndex].state[9], units[specialIndex].state[10]);
			}
			
			// 指令菜单
			if (paused)
			{
				// The highlight covers menu row selectedIndex, and each row's marker sits in the
				// column of its unitModes value.
				int menuX = (GameConfig.screenWidth - padAttackImage.getWidth()) / 2;
				UiRenderer.graphics.drawImage(padAttackImage, menuX, 0, 0);
				UiRenderer.drawFocusRect(menuX + formationX[0], formationY[selectedIndex] - 10, formationX[2] - formationX[0], 20);
				for (int k = 0; k < 5; k++)
				{
					UiRenderer.graphics.drawImage(padSelectImage, menuX + formationX[unitModes[k]], formationY[k], 3);
				}
			}
			
			// 新手提示
			if (!paused)
			{
				// Shows the first tutorial tip whose flag (11 to 15) is still 0; the dash sets
				// flags[12] and a player skill sets flags[15]. The panel spans the screen, so
				// panelLeft is always 0.
				int tip = 0;
				int panelWidth = GameConfig.screenWidth;
				int panelLeft = (GameConfig.screenWidth - panelWidth) / 2;
				if (GameConfig.flags[11] == 0)
				{
					tip = 1;
				} else if (GameConfig.flags[12] == 0)
				{
					tip = 2;
				} else if (GameConfig.flags[13] == 0)
				{
					tip = 3;
				} else if (GameConfig.flags[14] == 0)
				{
					tip = 4;
				} else if (GameConfig.flags[15] == 0)
				{
					tip = 5;
				}
				if (tip > 0)
				{
					UiRenderer.drawTiledPanel(panelLeft, 190, panelWidth, 75);
					UiRenderer.drawScrollBox(GameConfig.tutorialTexts[tip], panelLeft + 5, 195, panelWidth - 10, 75, 0, -9787932, 1);
				}
			}
			UiRenderer.updateShake();
			UiRenderer.drawFlash();
			return;
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return;
		}
	}
	
}
