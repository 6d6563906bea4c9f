/*
 * Holds every shared value of the game as a static field, so any class reads and writes it
 * directly, with no instance to pass around. The tables, images and animations start as null or as
 * the literals below and are filled from outside. The saved fields and most of the battle and menu
 * fields are cleared by init. init gives the saved arrays new objects instead of zeroing the old
 * ones, so any reference to one of them taken before init still sees the previous game's contents.
 * That makes the order of calls matter: reread these fields after init, and do not cache them.
 */
import javax.microedition.lcdui.Image;

/**
 * Shared game state and constants: screen sizes, the text and definition tables, the loaded
 * images and animations, the per-session globals that are saved with a game, and the texts of
 * the menus and dialogs. init resets the per-session part before a new game.
 */
final class GameConfig {
	// ========== 屏幕 ==========
	static int screenWidth = 240;
	/**
	 * All four sizes start at 240 by 320, so until something changes them the view covers the
	 * whole screen.
	 */
	static int screenHeight = 320;
	static int viewWidth = 240;
	static int viewHeight = 320;

	// Suffix of the images named without an extension.
	static String assetSuffix = ".png";

	// ========== 文本表 ==========
	static String heData;
	/**
	 * Both strings and every table below stay null until they are assigned from outside; init
	 * never touches them, so a new game keeps whatever was loaded.
	 */
	static String abData;
	static String[] itemNames;
	static String[] itemNotes;
	static String[] npcNames;
	static String[] skillDb;
	static String[] skillNoteDb;
	static String[] skillCondDb;
	static String[] senceDb;
	static String[] powerDb;
	static String[] chatDb;
	static String[] tipDb;
	static String[] missionDb;
	static String[] missionNoteDb;
	static String[] achievementDb;
	static String[] achievementNoteDb;
	static String[] fmtDb;
	static String[] fmtNoteDb;

	// ========== 定义表 ==========
	static int[][] npcDef;
	static int[][] senceDef;
	static int[][] skillDef;
	static int[][] powerDef;
	static int[][] itemDef;
	static int[][] cityDef;
	/**
	 * Unlike the two-level tables above, this one is a single flat array of ints.
	 */
	static int[] npcSlots;
	/**
	 * Three levels of bytes, so each entry is itself a grid of bytes.
	 */
	static byte[][][] floorTypes;
	static byte[][][] floorSpecs;
	// Battle tables: rank bonuses {-, -, attack, defense, speed} and the animation frame of
	// each action for each attack type.
	static int[][] heroTable = { { 0, 0, 0, 0, 0 }, { 0, 0, 10, 0, 0 }, { 0, 0, 20, 0, 0 }, { 0, 0, 10, 0, 0 }, { 0, 0, 0, 10, 0 }, { 0, 0, 0, 20, 0 }, { 0, 0, 5, 0, 0 }, { 0, 0, 0, 0, 1 }, { 0, 0, 10, 0, 0 }, { 0, 0, 10, 10, 0 }, { 0, 0, 5, 5, 0 }, { 0, 0, 0, 0, 1 }, { 0, 0, 10, 0, 0 }, { 0, 0, 10, 0, 1 }, { 0, 0, 0, 5, 1 }, { 0, 0, 10, 10, 1 } };
	/**
	 * Ten rows of twenty entries. Rows 5 to 9 repeat rows 0 to 4 exactly. Each row is a base frame
	 * plus offsets 0 to 14. Row 2 runs from 15 to 29, row 3 from 30 to 44, and row 4 from 45 to
	 * 59, so each attack type owns a block of 15 frames. Entries 6, 9 and 11 fall back to the
	 * block's first frame, and entries 12 to 14 share one frame; in row 3, for example, they are
	 * 30 and 39.
	 */
	static int[][] actionFrames = { { 0, 1, 2, 3, 4, 5, 0, 6, 7, 0, 8, 0, 9, 9, 9, 10, 11, 12, 13, 14 }, { 0, 1, 2, 3, 4, 5, 0, 6, 7, 0, 8, 0, 9, 9, 9, 10, 11, 12, 13, 14 }, { 15, 16, 17, 18, 19, 20, 15, 21, 22, 15, 23, 15, 24, 24, 24, 25, 26, 27, 28, 29 }, { 30, 31, 32, 33, 34, 35, 30, 36, 37, 30, 38, 30, 39, 39, 39, 40, 41, 42, 43, 44 }, { 45, 46, 47, 48, 49, 50, 45, 51, 52, 45, 53, 45, 54, 54, 54, 55, 56, 57, 58, 59 }, { 0, 1, 2, 3, 4, 5, 0, 6, 7, 0, 8, 0, 9, 9, 9, 10, 11, 12, 13, 14 }, { 0, 1, 2, 3, 4, 5, 0, 6, 7, 0, 8, 0, 9, 9, 9, 10, 11, 12, 13, 14 }, { 15, 16, 17, 18, 19, 20, 15, 21, 22, 15, 23, 15, 24, 24, 24, 25, 26, 27, 28, 29 }, { 30, 31, 32, 33, 34, 35, 30, 36, 37, 30, 38, 30, 39, 39, 39, 40, 41, 42, 43, 44 }, { 45, 46, 47, 48, 49, 50, 45, 51, 52, 45, 53, 45, 54, 54, 54, 55, 56, 57, 58, 59 } };
	/**
	 * Entry 0 is null, so only indices 1 to 4 name a file.
	 */
	static String[] animPaths = { null, "/man/XD1.anu", "/man/XD2.anu", "/man/XD3.anu", "/man/XD4.anu" };

	// ========== 图片 ==========
	static Image manImage, manImage2, itemsImage, mapImage, itemIcon;
	static Image digitImage0, digitImage1, digitImage2, digitImage3, digitImage4, digitImage5, digitImage6, digitImage11, digitImage12;
	static Image shadowImage, shadowImage2, winImage, loseImage, starImage, lockBarImage, lockCursorImage, missCompareImage;
	static Image padRoleImage, barLeftImage, barMidImage, dodgeImage, critImage, objImage, hpImage, frame0Image, frame1Image;
	static Image keyboardImage, touchPadImage, story1Image, story2Image, story20Image, roleFlagImage, flagImage, skillAnimImage;
	static Image numberImage;
	static Image enemyMarkerImage, playerMarkerImage;
	static Image enemyHitDigitsA, enemyHitDigitsB, playerHitDigitsA, playerHitDigitsB, cooldownDigits, keyDigits, smallDigits;
	static Image statusBarImage, hpBarImage, mpBarImage, goldPanelImage, staminaBarImage, armyPanelImage, lowMoraleImage;
	static Image[] skillImages, portraitImages, iconImages, unitImages, spriteImages, bannerImages, effectImages;
	/**
	 * These four arrays have 100 slots each and hold null until an image is stored; the image
	 * arrays declared above them are null as a whole until assigned.
	 */
	static Image[] headImages = new Image[100];
	static Image[] bodyImages = new Image[100];
	static Image[] hairImages = new Image[100];
	static Image[] weaponImages = new Image[100];

	// ========== 动画 ==========
	static Anim[] xdAnims, zdAnims, skillAnims;
	static Anim effectAttackAnim, npcWarAnim, tipAnim, defaultAnim;
	static AnimController[] skillAnimators;
	static AnimController tipAnimator, screenEffect;

	// ========== 存档的游戏状态 ==========
	static byte[] flags = new byte[100];
	/**
	 * The sizes here are the ones init recreates: 100 flags, 50 city flags, and three tables of
	 * 200 rows with 8 ints each.
	 */
	static byte[] cityFlags = new byte[50];
	static int[][] unitStates = new int[200][8];
	static int[][] actorVars = new int[200][8];
	static int[][] actorStats = new int[200][8];
	static int stockA, stockB, stockC;
	static int mode = 1;
	static String playerName = "";
	/**
	 * init resets playerName but leaves this name as it is, so a new game keeps the current value.
	 */
	static String currentName = "\u66f9\u64cd";
	/**
	 * All fifteen counters are set back to 0 together by init.
	 */
	static int stat0, stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8, stat9, stat10, stat11, stat12, stat13, stat14;
	static int routeId, storyPhase;

	// ========== 流程 ==========
	static int timer, frameCount;
	static int loadStage, transitionProgress, transitionTarget;
	/**
	 * It starts at 1, not 0, and init restores that same 1.
	 */
	static int startStage = 1;
	static int pendingAction, netState, smsResult, dialogIndex, bonusFlag;
	static int menuSelect, eventChoice;
	/**
	 * 8 equals menuLabels.length - 1, because there are nine labels.
	 */
	static int menuMax = 8;
	static String sendingMessage;
	static String statusText;
	static int cameraX, cameraY;
	/**
	 * init leaves the warp target, timer, frameCount, loadStage and the other flow fields
	 * untouched, so their values carry over into a new game.
	 */
	static int warpMap, warpX, warpY;
	// Spawn offsets in tiles by an actor's attrs[19]: none, up, down, left, right.
	static int[][] spawnOffsets = { { 0, 0 }, { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };

	// ========== 战斗 ==========
	static int battleResult, gameState, enemyId, arrowCount, dialogState;
	static int cmdUp, cmdDown, cmdLeft, cmdRight, chargeMode, leftTapCount, rightTapCount, inputDelay;
	static int tapThreshold = 1;
	static int defaultLevel = 1, defaultDefense = 5, baseDamage = 1;
	/**
	 * init sets stamina back to 0 but keeps maxStamina and staminaLevel.
	 */
	static int stamina, maxStamina = 5000, staminaLevel = 1;
	static int money;
	static int currentUnitId;
	/**
	 * Three entries, one for each of the three skill slots.
	 */
	static int[] skillKeyLabels = { 7, 8, 9 };
	static String fieldValue1 = "", fieldValue2 = "", fieldValue3 = "", fieldValue4 = "";

	// ========== 菜单 ==========
	static int menuPhase, menuScroll, menuSelected;
	/**
	 * These start as empty arrays rather than null, so reading their length before a menu fills
	 * them gives 0.
	 */
	static Object[] menuRows = new Object[0];
	static String[] menuTexts = new String[0];
	static String statLabel0 = "", statLabel1 = "", statLabel2 = "", statLabel3 = "", statLabel4 = "";
	static String equipLabel = "";
	/**
	 * Ten slots. init does not clear them, so old indices survive a new game.
	 */
	static int[] equipIndices = new int[10];
	static int tradeState, tradeTarget, recruitGroup, recruitLevel;
	static String hintLine1, hintLine2;
	/**
	 * Five rows of three values. init recomputes the third value of each row as the integer mean
	 * of the first two. With the values shown, (80 + 120) / 2 = 100, so the third value stays 100.
	 */
	static int[][] rewardTable = { { 80, 120, 100 }, { 80, 120, 100 }, { 80, 120, 100 }, { 80, 120, 100 }, { 80, 120, 100 } };
	static String scrollBoxContent = "\u6309\u786e\u8ba4\u952e\u8f6c\u52a8\u8f6c\u76d8\uff0c\u8f6c\u52a8\u4e00\u9635\u540e\u518d\u6309\u786e\u8ba4\u952e\u505c\u4e0b\u3002";

	// ========== 界面文字 ==========
	static String[] menuLabels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "QQ\u793e\u533a", "\u6392\u884c\u699c", "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
	static String bottomText = "\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f";
	static String bottomDialogText = "\u662f\u5426\u8bbf\u95ee\u793e\u533a\u7f51\u7ad9\uff0c\u770b\u770b\u66f4\u591a\u6e38\u620f\uff1f";
	static String[] dialogMessages = { "", "\u8d2d\u4e70\u6210\u529f\uff01\u83b7\u5f972000\u4e24\u91d1\u94b1\u3002", "\u8d2d\u4e70\u6210\u529f\uff01\u83b7\u5f97200\u4e50\u5e01\u3002", "\u8d2d\u4e70\u6210\u529f\uff01\u80fd\u529b\u5df2\u63d0\u5347\u3002", "\u8d2d\u4e70\u6210\u529f\uff01\u83b7\u5f974\u4e2a\u590d\u6d3b\u77f3\u3002" };
	static String[] smsNumbers = { "GOLD", "10000" };
	static String sendText = "\u8d2d\u4e70\u91d1\u94b1\u9700\u8981\u53d1\u9001\u4e24\u6761\u77ed\u4fe1\uff0c\u6210\u529f\u540e\u83b7\u5f972000\u4e24\u91d1\u94b1\u3002";
	static String[] scrollTexts = { "", "\u8d2d\u4e70\u91d1\u94b1\uff1a\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u53ef\u83b7\u5f972000\u4e24\u91d1\u94b1\u3002", "\u8d2d\u4e70\u4e50\u5e01\uff1a\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u53ef\u83b7\u5f97200\u4e50\u5e01\u3002", "\u63d0\u5347\u80fd\u529b\uff1a\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u53ef\u6c38\u4e45\u63d0\u5347\u4e3b\u89d2\u7b49\u7ea7\u3002", "\u8d2d\u4e70\u590d\u6d3b\u77f3\uff1a\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u5373\u53ef\u83b7\u5f974\u4e2a\u590d\u6d3b\u77f3\u3002" };
	static String[] tabNames = { "\u4e50\u5e01", "\u80fd\u529b", "\u9053\u5177" };
	static String fieldLabel1 = "\u7528\u65f6\uff1a", fieldLabel2 = "\u547d\u4e2d\uff1a", fieldLabel3 = "\u53d7\u51fb\uff1a", fieldLabel4 = "\u6740\u654c\uff1a", fieldLabel5 = "\u7ecf\u9a8c\uff1a";
	static String footerNote0 = "\u8bc4\u4ef7\uff1a";
	static String footerNote = "\u6309 0 \u952e\u7ee7\u7eed";
	static String[] dialogOptions = { "\u5347\u7ea7\u4e86\uff01", "\u8bf7\u9009\u62e9\u63d0\u5347\u7684\u80fd\u529b\uff1a", "\u6b66\u529b", "\u667a\u529b", "\u7edf\u5fa1", "\u4f53\u529b" };
	static String titleLine = "\u6b63\u5728\u8f7d\u5165";
	static String headerTitle = "\u9009\u62e9\u5b58\u6863";
	static String slotEmptyImage = "\u7a7a\u5b58\u6863";
	static String slotFilledImage = "\u8fdb\u5ea6";
	static String slotSeparatorImage = "\u7b49\u7ea7";
	static String headerText = "\u8bf7\u8f93\u5165\u4e3b\u89d2\u59d3\u540d";
	static String optionA = "\u4e0a\u9875", optionB = "\u4e0b\u9875", optionC = "\u5220\u9664";
	static String labelConfirm = "\u786e\u5b9a", labelBack = "\u8fd4\u56de";
	static String rewardLabel1 = "\u6b66\u529b", rewardLabel2 = "\u667a\u529b", rewardLabel3 = "\u7edf\u5fa1", rewardLabel4 = "\u653f\u6cbb", rewardLabel5 = "\u9b45\u529b";
	static String dialogTitle = "\u968f\u673a\u521d\u59cb\u80fd\u529b\uff08\u786e\u8ba4\u952e\u91cd\u63b7\uff09";
	static String buttonLabel1 = "\u91cd\u63b7", buttonLabel2 = "\u63a5\u53d7";
	static String lockTitle = "\u65f6\u673a\u6311\u6218";
	static String lockHint = "\u5149\u6807\u79fb\u5230\u4eae\u533a\u65f6\u6309\u786e\u8ba4\u952e\u505c\u4e0b\u3002";
	static String tradeTitleA = "\u5546\u4eba\u8d27\u7269", tradeTitleB = "\u519b\u961f\u8d27\u7269";
	static String caption = "\u5df2\u9009\u8d27\u7269", subCaption = "\u4ea4\u6613";
	static String footerLeft = "\u7ed3\u7b97", footerRight = "\u79bb\u5f00";
	static String msgNoSpace = "\u7a7a\u95f4\u4e0d\u8db3\uff01";
	static String msgTradeFail = "\u91d1\u94b1\u4e0d\u8db3\uff0c\u4ea4\u6613\u5931\u8d25\uff01";
	static String msgTradeDone = "\u4ea4\u6613\u6210\u529f\uff01";
	static String leftKeyLabel = "\u786e\u5b9a", rightKeyLabel = "\u8fd4\u56de";
	static String noticeText = "\u4fdd\u5b58\u5931\u8d25\uff01";
	static String msgLowEnergy = "\u6280\u529b\u4e0d\u8db3\uff01", msgCooldown = "\u6280\u80fd\u51b7\u5374\u4e2d\uff01";
	static String[] headerTexts = { "\u7269\u54c1", "\u88c5\u5907", "\u6280\u80fd" };
	static String[] tutorialTexts = { "", "\u6309 2 \u952e\u5207\u6362\u6b66\u5668", "\u6309 7/8/9 \u4f7f\u7528\u6280\u80fd", "\u5de6\u8f6f\u952e\u6253\u5f00\u519b\u56e2\u6307\u6325", "\u53f3\u8f6f\u952e\u53d1\u8d77\u5168\u519b\u51b2\u950b", "\u6280\u80fd\u4f7f\u7528\u540e\u9700\u8981\u51b7\u5374" };
	static String[] bannerTexts = { "" };

	/**
	 * Resets the per-session globals before a new game. Tables, texts, images and mode stay.
	 */
	static void init() {
		// New arrays replace the old ones, so earlier references are cut off from the new game's
		// state.
		flags = new byte[100];
		cityFlags = new byte[50];
		unitStates = new int[200][8];
		actorVars = new int[200][8];
		actorStats = new int[200][8];
		stockA = stockB = stockC = 0;
		stat0 = stat1 = stat2 = stat3 = stat4 = stat5 = stat6 = stat7 = stat8 = stat9 = stat10 = stat11 = stat12 = stat13 = stat14 = 0;
		routeId = storyPhase = 0;
		// This matches the field's initial value of 1.
		startStage = 1;
		battleResult = gameState = arrowCount = dialogState = 0;
		stamina = 0;
		money = 0;
		menuPhase = menuScroll = 0;
		tradeState = 0;
		// These go back to null, not to an empty string, the same as their state before a first
		// game.
		hintLine1 = hintLine2 = null;
		statusText = null;
		cameraX = cameraY = 0;
		playerName = "";
		// Only the third column is derived. If the first two are edited, the mean follows them,
		// and odd sums round down: 81 and 120 give 100.
		for (int i = 0; i < rewardTable.length; i++) {
			rewardTable[i][2] = (rewardTable[i][0] + rewardTable[i][1]) / 2;
		}
	}
}
