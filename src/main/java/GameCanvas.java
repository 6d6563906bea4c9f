/*
 * Runs the game's screen state machine. The short field `state` chooses both what render draws
 * each frame and what handleKey does with a key code, and setState or startTransition move between
 * screens. loadAssets must run first: it fills GameConfig with text tables, images and animations,
 * builds the sub-panels, enters state 1, and then creates Progress just before loadGlobal fills
 * it. beginSession starts play in one of three ways, and saveSlotsTo writes the same fields in the
 * same order that beginSession's load path reads. saveGlobal and loadGlobal keep the cross-save
 * counters and slot index in the first record name. The static sceneManager, saveData and
 * progress, plus many GameConfig statics, are shared with the rest of the program.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds the per-screen cursors and the current Player. setState(2) sets player to null and
 * beginSession builds a new one. render and handleKey dereference player in the play states (14 to
 * 37 and the city states 47 to 52), so those states need beginSession to have run first.
 */
final class GameCanvas
{
    /**
     * Created in loadAssets and passed to every Player that beginSession builds. Apart from a null
     * test in loadAssets, this class uses only static UiRenderer members and never calls this
     * instance directly.
     */
    private UiRenderer gfxHelper;

    /**
     * Created and started once in loadAssets. handleKey changes its volume in the sound prompt and
     * the volume screens, and restarts currentTrack when an SMS overlay is dismissed. setState(2)
     * switches it to track 0, and render reads its volume for the gauge.
     */
    public static SceneManager sceneManager;

    /**
     * Null until beginSession builds one, and set back to null by every setState(2). saveSlotsTo
     * returns without writing anything while it is null.
     */
    public Player player;

    /**
     * Only column 6 of each table row is persisted. saveGlobal writes that column for every row in
     * row order, and loadGlobal reads it back the same way.
     */
    public static AchievementTable saveData;

    /**
     * Built and initialized from the uidesign layout and sheet in loadAssets. Navigation and
     * confirm keys in state 22 are forwarded to it, render draws it for states 22 and 45 to 52,
     * and beginSession resets its state to 0 for every kind of session.
     */
    private BarracksMenu uiPanel;

    /**
     * Used by state 23. Each confirm steps states[cursor] from 0 to 1, which also sets timer to
     * 32, and then from 1 to 2. render draws its bars, offsets and cursor row.
     */
    public Formation recruitData;

    /**
     * Started by confirm in state 24 and drawn by render in that state.
     */
    public EventPanel eventPanel;

    /**
     * Built from the yu animation and sheet. In state 43, confirm calls press(5) on it and every
     * frame calls advance.
     */
    public AnimPlayer animPlayer;

    public StatusBar statusBar;

    /**
     * Current screen id, read by both the render switch and the handleKey switch. setState runs
     * per-screen resets before storing a new id. The many direct assignments (state = 18, 19, 37,
     * 47 and others) skip those resets, so any field a screen needs reset must be set by hand at
     * those sites, as the code-19 path does for tabIndex and detailOpen.
     */
    public short state = 0;

    // 存档槽选择
    private int selectedSlot = 0;

    // 对话选项索引
    private int menuIndex = 0;

    // 交易界面光标坐标
    private int cursorX;
    /**
     * cursorX (0..9) and cursorY (0..2) address the 10 by 3 trade grid, and every use turns them
     * into slot cursorX + cursorY * 10. For example, cursor (3, 2) is slot 23. setState(25) zeroes
     * both, and the arrow handlers keep them inside those ranges.
     */
    private int cursorY;

    // 进度管理
    public static Progress progress;

    // 战斗结算动画计数
    public int storyStep = 0;

    // tab索引
    private int tabIndex = 0;

    // tab详情索引
    private int detailOpen;

    // 网格坐标
    private int gridX = 0;
    /**
     * gridX (0..3) and gridY (0..2) pick one of the twelve shop goods in state 37 as
     * itemIds[(gridY << 2) + gridX]. For example, gridX 1 and gridY 2 give index 9, which is item
     * 162, drawn at slotPositions[9] = (130, 120). The same formula is used for drawing and for
     * buying, so the two can never point at different goods.
     */
    private int gridY = 0;

    // 城市管理选项
    public int choice = 0;

    // tab标签Y坐标
    private int[] tabYs = { 80, 110, 140 };

    // 道具ID
    private int[] itemIds = { 154, 155, 40, 156, 157, 158, 159, 160, 161, 162, 163, 164 };

    // 道具位置
    private int[][] slotPositions = {
            { 90, 40 }, { 130, 40 }, { 170, 40 }, { 210, 40 },
            { 90, 80 }, { 130, 80 }, { 170, 80 }, { 210, 80 },
            { 90, 120 }, { 130, 120 }, { 170, 120 }, { 210, 120 }
    };

    // 道具栏
    private int[] otherGridLayout = { 11, 173, 20, 20, 22, 22 };
    /**
     * Both layouts are read as {left, top, focus width, focus height, column step, row step}. With
     * ownGridLayout, the item at index 13 sits at x 11 + 3 * 22 = 77 and y 24 + 1 * 22 = 46.
     * ownGridLayout frames storage slots[0] in three rows from y 24, and otherGridLayout frames
     * slots[1] in six rows from y 173.
     */
    private int[] ownGridLayout = { 11, 24, 20, 20, 22, 22 };

    // 存档名
    private String[] saveSlotNames = { "GT_SG2_0", "GT_SG2_1", "GT_SG2_2", "GT_SG2_3", "GT_SG2_4" };

    // ========== 加载资源 ==========
    public final void loadAssets()
    {
        // Order matters in this method. The renderer helper, the started scene manager and the
        // achievement table are created before any data is loaded. The last three steps stay last
        // because loadGlobal writes into both progress and saveData, so both must exist when it
        // runs.
        gfxHelper = new UiRenderer();

        sceneManager = new SceneManager();
        // Started right after creation, before any screen can ask it to play or change volume.
        GameCanvas.sceneManager.start();

        saveData = new AchievementTable();

        if (gfxHelper != null)
        {
            UiRenderer.loadText("/sys/def.pp");
            // def.pp is split on braces, and fields 1 to 4 become screen width, screen height,
            // view width and view height; field 0 is not read. Every centered position in render
            // and the helpers depends on these values. Integer.valueOf throws on a non-numeric
            // field, which would abort the whole load.
            GameConfig.screenWidth = Integer.valueOf((UiRenderer.textLines = UiRenderer.splitBraces(UiRenderer.loadedText))[1]);
            GameConfig.screenHeight = Integer.valueOf(UiRenderer.textLines[2]);
            GameConfig.viewWidth = Integer.valueOf(UiRenderer.textLines[3]);
            GameConfig.viewHeight = Integer.valueOf(UiRenderer.textLines[4]);

        }
        // These two texts are kept whole rather than split into lines, because render scrolls each
        // one as a single block: he in states 3 and 4, ab in state 7.
        GameConfig.heData = UiRenderer.loadText("/sys/he.pp");
        GameConfig.abData = UiRenderer.loadText("/sys/ab.pp");

        // Each /db file is loaded into the shared UiRenderer.loadedText buffer and then split into
        // lines. Every loadText must be followed by its own split before the next load replaces
        // the buffer. The line index becomes the id used elsewhere, as in npcNames[19],
        // itemNames[itemId], itemNotes[itemId] and achievementDb[0].
        UiRenderer.loadText("/db/item");
        GameConfig.itemNames = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/itemnote");
        GameConfig.itemNotes = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/npc");
        GameConfig.npcNames = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/skill");
        GameConfig.skillDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/skillnote");
        GameConfig.skillNoteDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/skillcond");
        GameConfig.skillCondDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/sence");
        GameConfig.senceDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/power");
        GameConfig.powerDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/chat");
        GameConfig.chatDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/tip");
        GameConfig.tipDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/miss");
        GameConfig.missionDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/missnote");
        GameConfig.missionNoteDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/achm");
        GameConfig.achievementDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/achmnote");
        GameConfig.achievementNoteDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/fmt");
        GameConfig.fmtDb = UiRenderer.splitLines(UiRenderer.loadedText);

        UiRenderer.loadText("/db/fmtnote");
        GameConfig.fmtNoteDb = UiRenderer.splitLines(UiRenderer.loadedText);

        // These four sheets take GameConfig.assetSuffix as their file ending, so all of them must
        // exist under that suffix. The .png assets below use fixed names and do not depend on it.
        GameConfig.manImage = UiRenderer.loadImage(new StringBuffer().append("/man/gy").append(GameConfig.assetSuffix).toString());
        GameConfig.manImage2 = UiRenderer.loadImage(new StringBuffer().append("/man/gy2").append(GameConfig.assetSuffix).toString());
        GameConfig.itemsImage = UiRenderer.loadImage(new StringBuffer().append("/pic/items").append(GameConfig.assetSuffix).toString());
        GameConfig.mapImage = UiRenderer.loadImage(new StringBuffer().append("/pic/map").append(GameConfig.assetSuffix).toString());

        GameConfig.itemIcon = UiRenderer.loadImage("/pic/itic.png");
        GameConfig.digitImage0 = UiRenderer.loadImage("/pic/num0.png");
        GameConfig.digitImage1 = UiRenderer.loadImage("/pic/num1.png");
        GameConfig.digitImage2 = UiRenderer.loadImage("/pic/num2.png");
        GameConfig.digitImage3 = UiRenderer.loadImage("/pic/num3.png");
        GameConfig.digitImage4 = UiRenderer.loadImage("/pic/num4.png");
        GameConfig.digitImage5 = UiRenderer.loadImage("/pic/num5.png");
        GameConfig.digitImage6 = UiRenderer.loadImage("/pic/num6.png");
        GameConfig.digitImage11 = UiRenderer.loadImage("/pic/num11.png");
        GameConfig.digitImage12 = UiRenderer.loadImage("/pic/num12.png");
        GameConfig.shadowImage = UiRenderer.loadImage("/pic/shadow.png");
        GameConfig.shadowImage2 = UiRenderer.loadImage("/pic/shadow2.png");

        UiRenderer.loadImage("/pic/lvup.png");

        GameConfig.winImage = UiRenderer.loadImage("/pic/fwin.png");
        GameConfig.loseImage = UiRenderer.loadImage("/pic/flost.png");
        GameConfig.starImage = UiRenderer.loadImage("/pic/fstar.png");
        GameConfig.lockBarImage = UiRenderer.loadImage("/pic/lockbar.png");
        GameConfig.lockCursorImage = UiRenderer.loadImage("/pic/lockcur.png");
        GameConfig.missCompareImage = UiRenderer.loadImage("/pic/misscmp.png");
        GameConfig.padRoleImage = UiRenderer.loadImage("/pic/padrole.png");
        GameConfig.barLeftImage = UiRenderer.loadImage("/pic/barlf.png");
        GameConfig.barMidImage = UiRenderer.loadImage("/pic/barma.png");

        UiRenderer.loadImage("/pic/MissOver.png");
        UiRenderer.loadImage("/pic/MissObj.png");

        GameConfig.dodgeImage = UiRenderer.loadImage("/pic/shanbi.png");
        GameConfig.critImage = UiRenderer.loadImage("/pic/baoji.png");
        GameConfig.objImage = UiRenderer.loadImage("/pic/obj.png");
        GameConfig.hpImage = UiRenderer.loadImage("/pic/hrp.png");
        GameConfig.frame0Image = UiRenderer.loadImage("/pic/f0.png");
        GameConfig.frame1Image = UiRenderer.loadImage("/pic/f1.png");
        GameConfig.keyboardImage = UiRenderer.loadImage("/pic/kb.png");
        GameConfig.touchPadImage = UiRenderer.loadImage("/pic/tpad.png");
        GameConfig.story1Image = UiRenderer.loadImage("/pic/story1.png");
        GameConfig.story2Image = UiRenderer.loadImage("/pic/story2.png");
        GameConfig.story20Image = UiRenderer.loadImage("/pic/story20.png");
        GameConfig.roleFlagImage = UiRenderer.loadImage("/pic/roleflag.png");
        GameConfig.flagImage = UiRenderer.loadImage("/pic/flag.png");

        // 技能图片
        GameConfig.skillImages = new Image[50];
        // Fills all 50 entries, and entry i comes from the file /skill/i with the asset suffix.
        // For example, entry 7 is loaded from "/skill/7" followed by the suffix.
        for (int i = 0; i < GameConfig.skillImages.length; i++)
        {
            GameConfig.skillImages[i] = UiRenderer.loadImage(new StringBuffer().append("/skill/").append(String.valueOf(i)).append(GameConfig.assetSuffix).toString());
        }

        // XD人物动画
        (GameConfig.xdAnims = new Anim[20])[1] = new Anim();
        // Entry 0 of xdAnims is left null, and only entries 1 to 10 of its 20 slots are loaded.
        // Any code indexing this array must use 1..10.
        GameConfig.xdAnims[1].load("/man/XD1.anu");
        GameConfig.xdAnims[2] = new Anim();
        GameConfig.xdAnims[2].load("/man/XD2.anu");
        GameConfig.xdAnims[3] = new Anim();
        GameConfig.xdAnims[3].load("/man/XD3.anu");
        GameConfig.xdAnims[4] = new Anim();
        GameConfig.xdAnims[4].load("/man/XD4.anu");
        GameConfig.xdAnims[5] = new Anim();
        GameConfig.xdAnims[5].load("/man/XD5.anu");
        GameConfig.xdAnims[6] = new Anim();
        GameConfig.xdAnims[6].load("/man/XD6.anu");
        GameConfig.xdAnims[7] = new Anim();
        GameConfig.xdAnims[7].load("/man/XD7.anu");
        GameConfig.xdAnims[8] = new Anim();
        GameConfig.xdAnims[8].load("/man/XD8.anu");
        GameConfig.xdAnims[9] = new Anim();
        GameConfig.xdAnims[9].load("/man/XD9.anu");
        GameConfig.xdAnims[10] = new Anim();
        GameConfig.xdAnims[10].load("/man/XD10.anu");

        (GameConfig.zdAnims = new Anim[10])[1] = new Anim();
        // zdAnims leaves entry 0 null as well and fills only entries 1 to 4 of its 10 slots.
        GameConfig.zdAnims[1].load("/man/ZD1.anu");
        GameConfig.zdAnims[2] = new Anim();
        GameConfig.zdAnims[2].load("/man/ZD2.anu");
        GameConfig.zdAnims[3] = new Anim();
        GameConfig.zdAnims[3].load("/man/ZD3.anu");
        GameConfig.zdAnims[4] = new Anim();
        GameConfig.zdAnims[4].load("/man/ZD4.anu");

        // These caches are only allocated here with fixed sizes. Their entries start out null.
        GameConfig.portraitImages = new Image[100];
        GameConfig.iconImages = new Image[50];
        GameConfig.unitImages = new Image[100];
        GameConfig.spriteImages = new Image[100];
        GameConfig.bannerImages = new Image[50];
        GameConfig.effectImages = new Image[20];

        (GameConfig.effectAttackAnim = new Anim()).load("/man/EffAttack.anu");
        // Both effect animations draw from sheets loaded above. manImage and manImage2 must
        // already be loaded when these setImage calls run.
        GameConfig.effectAttackAnim.setImage(0, GameConfig.manImage);
        (GameConfig.npcWarAnim = new Anim()).load("/man/EffNpcWar.anu");
        GameConfig.npcWarAnim.setImage(0, GameConfig.manImage2);
        GameConfig.skillAnimImage = UiRenderer.loadImage("/anim/skillanim.png");

        (GameConfig.skillAnims = new Anim[4])[1] = new Anim();
        // The three skill animations share skillAnimImage as image 0, and entry 0 stays null to
        // match skillAnimators below.
        GameConfig.skillAnims[1].load("/anim/skillZZ.anu");
        GameConfig.skillAnims[1].setImage(0, GameConfig.skillAnimImage);
        GameConfig.skillAnims[2] = new Anim();
        GameConfig.skillAnims[2].load("/anim/skillQH.anu");
        GameConfig.skillAnims[2].setImage(0, GameConfig.skillAnimImage);
        GameConfig.skillAnims[3] = new Anim();
        GameConfig.skillAnims[3].load("/anim/skillZY.anu");
        GameConfig.skillAnims[3].setImage(0, GameConfig.skillAnimImage);

        (GameConfig.skillAnimators = new AnimController[4])[1] = new AnimController(GameConfig.skillAnims[1]);
        // Each animator starts at frame 0. drawEquipPanel picks one by GameConfig.menuSelected
        // while menuPhase is 2, so menuSelected must be 1 to 3 there.
        GameConfig.skillAnimators[1].setFrame(0);
        GameConfig.skillAnimators[2] = new AnimController(GameConfig.skillAnims[2]);
        GameConfig.skillAnimators[2].setFrame(0);
        GameConfig.skillAnimators[3] = new AnimController(GameConfig.skillAnims[3]);
        GameConfig.skillAnimators[3].setFrame(0);

        (GameConfig.tipAnim = new Anim()).load("/anim/skilltip.anu");
        // The tip animation gets its own sheet instead of sharing skillAnimImage.
        GameConfig.tipAnim.setImage(0, UiRenderer.loadImage("/anim/skilltip.png"));
        GameConfig.tipAnimator = new AnimController(GameConfig.tipAnim);

        uiPanel = new BarracksMenu();
        // The panel receives this canvas together with its layout animation and sheet paths.
        uiPanel.initialize(this, "/sys/uidesign.anu", "/sys/uidesign.png");

        recruitData = new Formation();
        eventPanel = new EventPanel();
        animPlayer = new AnimPlayer("/anim/yu.anu", "/anim/yu.png");
        statusBar = new StatusBar("/sys/pa.png");

        // setState(1) zeroes the timer. render's state 1 measures its two splash images against
        // that timer and then moves on to state 0.
        setState((short) 1);
        GameCanvas.progress = new Progress();
        // Restores the global record into progress and saveData. A store that does not exist yet
        // leaves the freshly built defaults.
        loadGlobal();
    }

    /**
     * Loads the binary tables that every session needs. NpcDef, SenceDef, SkillDef, PowerDef,
     * ItemDef and the floor tables are read only while still missing, so they survive from one
     * session to the next. PowerDef and CityDef are read again on every call, so each session
     * begins with their file values, and a loaded save then overwrites them.
     */
    private static void loadDataFiles()
    {
        if (GameConfig.npcDef == null)
        {
            GameConfig.npcDef = ResourceLoader.loadTable("/db/NpcDef.dat");
            // npcSlots is created only together with the first NpcDef load, sized to NpcDef's row
            // count plus one.
            GameConfig.npcSlots = new int[GameConfig.npcDef.length + 1];
        }
        if (GameConfig.senceDef == null)
        {
            GameConfig.senceDef = ResourceLoader.loadTable("/db/SenceDef.dat");
        }
        if (GameConfig.skillDef == null)
        {
            GameConfig.skillDef = ResourceLoader.loadTable("/db/SkillDef.dat");
        }
        if (GameConfig.powerDef == null)
        {
            GameConfig.powerDef = ResourceLoader.loadTable("/db/PowerDef.dat");
        }
        if (GameConfig.itemDef == null)
        {
            GameConfig.itemDef = ResourceLoader.loadTable("/db/ItemDef.dat");
        }
        GameConfig.powerDef = ResourceLoader.loadTable("/db/PowerDef.dat");
        GameConfig.cityDef = ResourceLoader.loadTable("/db/CityDef.dat");
        // The floor tables are rebuilt if either array is missing. Entries 1 to 15 are replaced by
        // the FT<i>.fmt and FS<i>.fmt files, while entry 0 keeps the freshly allocated 15 by 15
        // array.
        if (GameConfig.floorTypes == null || GameConfig.floorSpecs == null)
        {
            GameConfig.floorTypes = new byte[16][15][15];
            GameConfig.floorSpecs = new byte[16][15][15];

            for (int i = 1; i <= 15; i++)
            {
                GameConfig.floorTypes[i] = ResourceLoader.loadBytes(new StringBuffer().append("/db/FT").append(String.valueOf(i)).append(".fmt").toString());
                GameConfig.floorSpecs[i] = ResourceLoader.loadBytes(new StringBuffer().append("/db/FS").append(String.valueOf(i)).append(".fmt").toString());
            }
        }
    }

    /**
     * Handles one key code according to the current state. Code 12 moves left or lowers a value,
     * 13 moves right or raises one, 14 moves up or back through a list, and 15 moves down or
     * forward. Codes 5 and 16 share one confirm path and 17 is a second confirm. Code 19 mostly
     * leaves the current screen. Codes 1 to 3 and 7 to 9 act only in battle state 19, and codes 4,
     * 6, 10 and 11 do nothing.
     */
    public final void handleKey(int key)
    {
        switch (key)
        {
            case 0:
                // With no dialog running, code 0 opens the map screen (20) by direct assignment
                // and sets flags[16].
                if (state == 18 && !player.dialog.isRunning())
                {
                    state = 20;
                    GameConfig.flags[16] = 1;
                }
                // The result screen accepts code 0 only once storyStep reaches 70, one step past
                // the last reveal threshold render uses. A battleResult of 2 or 3 is multiplied
                // into 20 or 30 before endBattle runs.
                if (state == 14 && storyStep >= 70 && (GameConfig.battleResult == 2 || GameConfig.battleResult == 3))
                {
                    GameConfig.battleResult *= 10;
                    player.endBattle();
                    return;
                }
                break;

            case 1:
                // Codes 1 and 3 only clear dialogState in battle. Code 2 also advances the army's
                // action and sets flags[11].
                if (state == 19)
                {
                    GameConfig.dialogState = 0;
                    return;
                }
                break;

            case 2:
                if (state == 19)
                {
                    player.selector.advanceAction(player.army);
                    GameConfig.dialogState = 0;
                    GameConfig.flags[11] = 1;
                    return;
                }
                break;

            case 3:
                if (state == 19)
                {
                    GameConfig.dialogState = 0;
                    return;
                }
                break;

            case 4:
                return;

            case 5:
            case 16:
                // Before any per-state handling, codes 5 and 16 dismiss overlays. A pending SMS
                // count is cleared and the current track restarts, or a shown SMS result (netState
                // 2) is closed. Either case consumes the key.
                if (Sms.pendingCount > 0)
                {
                    Sms.pendingCount = 0;
                    GameCanvas.sceneManager.playTrack(GameCanvas.sceneManager.currentTrack);
                    return;
                }
                if (GameConfig.netState == 2)
                {
                    GameConfig.netState = 0;
                    return;
                }
                switch (state)
                {
                    case 2:
                        // Title menu. menuSelect picks the next screen: 0 goes to the two-choice
                        // screen 42 with its first entry focused, 1 to the load list, 4 to volume,
                        // 5 and 6 to text screens, 7 and 8 to dialogs. Entries 2 and 3 only set a
                        // network counter (to 10 or 12) and stay on the title.
                        switch (GameConfig.menuSelect)
                        {
                            case 0:
                                setState((short) 42);
                                GameConfig.eventChoice = 0;
                                break;
                            case 1:
                                setState((short) 9);
                                break;
                            case 2:
                                Sms.network.setCounter(1, 10);
                                break;
                            case 3:
                                Sms.network.setCounter(1, 12);
                                break;
                            case 4:
                                setState((short) 5);
                                break;
                            case 5:
                                setState((short) 3);
                                break;
                            case 6:
                                setState((short) 7);
                                break;
                            case 7:
                                setState((short) 36);
                                break;
                            case 8:
                                setState((short) 16);
                                break;
                            default:
                                break;
                        }
                        break;

                    // Loading a slot. progress.slots[selectedSlot][1] equal to 0 marks an empty
                    // slot, which shows the empty message (state 10). Any other value starts
                    // session kind 2, which reads the record named saveSlotNames[selectedSlot +
                    // 1].
                    case 9:
                        // 载入存档
                        if (progress.slots[selectedSlot][1] == 0)
                        {
                            setState((short) 10);
                        }
                        else
                        {
                            beginSession(2);
                        }
                        break;

                    // The empty-slot message goes back to the slot list on confirm.
                    case 10:
                        setState((short) 9);
                        break;

                    // Saving a slot. An empty slot is written at once and the saved message (13)
                    // follows. A filled slot first asks before overwriting (state 12), where code
                    // 17 writes it and code 19 drops back to the main screen.
                    case 11:
                        // 保存存档
                        if (progress.slots[selectedSlot][1] == 0)
                        {
                            saveSlotsTo(selectedSlot + 1);
                            setState((short) 13);
                        }
                        else
                        {
                            setState((short) 12);
                        }
                        break;

                    // After the saved message, confirm returns to the main screen.
                    case 13:
                        setState((short) 18);
                        break;

                    // menuIndex 0..3 raises one of stats[19] to stats[22] by one and recalculates
                    // the actor. For example, menuIndex 2 raises stats[21]. Then stats[44] and
                    // stats[45] are copied into stats[34] and stats[35]; the copy comes after
                    // refreshStats, so it sees whatever that call wrote.
                    case 15:
                        if (menuIndex == 0)
                        {
                            player.actors[GameConfig.currentUnitId].stats[19]++;
                            Player.refreshStats(player.actors[GameConfig.currentUnitId]);
                        }
                        else if (menuIndex == 1)
                        {
                            player.actors[GameConfig.currentUnitId].stats[20]++;
                            Player.refreshStats(player.actors[GameConfig.currentUnitId]);
                        }
                        else if (menuIndex == 2)
                        {
                            player.actors[GameConfig.currentUnitId].stats[21]++;
                            Player.refreshStats(player.actors[GameConfig.currentUnitId]);
                        }
                        else if (menuIndex == 3)
                        {
                            player.actors[GameConfig.currentUnitId].stats[22]++;
                            Player.refreshStats(player.actors[GameConfig.currentUnitId]);
                        }
                        player.actors[GameConfig.currentUnitId].stats[34] = player.actors[GameConfig.currentUnitId].stats[44];
                        player.actors[GameConfig.currentUnitId].stats[35] = player.actors[GameConfig.currentUnitId].stats[45];
                        setState((short) 18);
                        break;

                    // In the main screen, confirm feeds a running dialog; otherwise it calls
                    // leaveEvent.
                    case 18:
                        if (player.dialog.isRunning())
                        {
                            player.dialog.onKey(key);
                        }
                        else
                        {
                            player.leaveEvent();
                        }
                        break;

                    // Battle confirm. While paused, it applies the chosen unit modes and resumes.
                    // Otherwise, a unit whose state[36] is 4 or 9 needs arrowCount above 0 and
                    // spends one arrow per action; with none left, only a toast appears and no
                    // action starts. Any other unit starts its action at no cost.
                    case 19:
                        if (player.selector.paused)
                        {
                            player.selector.applyUnitModes();
                            player.selector.paused = false;
                        }
                        else if (player.selector.player.state[36] != 4 && player.selector.player.state[36] != 9)
                        {
                            player.selector.startAction(player.selector.player);
                        }
                        else if (GameConfig.arrowCount <= 0)
                        {
                            UiRenderer.showToast("\u6ca1\u6709\u7bad\u4e86\uff01");
                        }
                        else
                        {
                            GameConfig.arrowCount--;
                            player.selector.startAction(player.selector.player);
                        }
                        break;

                    case 21:
                    {
                        int result;
                        // handleKey(4) on the text entry returns 1 when the text is accepted. It
                        // returns 2 or 3 when the text is refused, one for too many characters and
                        // one for none, going by the two toasts. Acceptance stores the text in
                        // npcNames[19] and currentName, moves to the reward screen (32), and frees
                        // the entry pages before asking for a garbage collection.
                        if ((result = UiRenderer.handleKey(4)) == 1)
                        {
                            GameConfig.npcNames[19] = UiRenderer.inputText;
                            GameConfig.currentName = UiRenderer.inputText;
                            setState((short) 32);
                            UiRenderer.releasePages();
                            System.gc();
                        }
                        else if (result == 2)
                        {
                            UiRenderer.showToast("不能输入再多字了");
                        }
                        else if (result == 3)
                        {
                            UiRenderer.showToast("至少要输入一个字");
                        }
                        break;
                    }

                    case 22:
                        uiPanel.performAction();
                        break;

                    case 23:
                    {
                        Formation recruits;
                        // Each confirm moves the row under the cursor one step, from 0 to 1
                        // (restarting timer at 32) or from 1 to 2. A row already at 2 does not
                        // change.
                        if ((recruits = recruitData).states[recruits.cursor] == 0)
                        {
                            recruits.states[recruits.cursor] = 1;
                            recruits.timer = 32;
                        }
                        else if (recruits.states[recruits.cursor] == 1)
                        {
                            recruits.states[recruits.cursor] = 2;
                        }
                        break;
                    }

                    case 24:
                        // Confirm in state 24 starts eventPanel each time it is pressed.
                        eventPanel.start();
                        break;

                    case 25:
                        // 道具交易
                        if (GameConfig.tradeState == 0)
                        {
                            // Picking goods in trade. The item at the cursor in slots[0] moves one
                            // unit at a time into slots[1], and its price is subtracted from
                            // pending, so pending grows negative as goods are picked. For example,
                            // picking an item priced 120 with pending 0 leaves pending at -120,
                            // and render shows 120 in the top total.
                            StorageBag storage = player.storage;
                            int slotIndex = cursorX + cursorY * 10;
                            int itemId;

                            int result;
                            // Result 2 marks an empty cell (item id 0) and result 1 a full second
                            // grid. Only result 0 moves goods and changes pending.
                            if ((itemId = storage.slots[0].getItemId(slotIndex)) == 0)
                                result = 2;
                            else if (storage.slots[1].isFull())
                                result = 1;
                            else
                            {
                                // Stackable goods lose one from their stack through useItem. Other
                                // goods are handed to focusSlot on the first grid instead.
                                boolean stackable = ItemSlots.isStackable(itemId);
                                int price = storage.slots[0].getPrice(slotIndex);
                                if (stackable)
                                {
                                    storage.slots[1].addItem(itemId, 1);
                                    storage.slots[0].useItem(slotIndex, 1);
                                }
                                else
                                {
                                    storage.slots[1].addItem(itemId, 1);
                                    storage.slots[0].focusSlot(slotIndex);
                                }
                                storage.pending -= price;
                                result = 0;
                            }

                            // Only a full second grid shows the no-space toast. The other two
                            // results fall through to showItemDetail for whatever item is now at
                            // the cursor.
                            if (result == 1)
                            {
                                UiRenderer.showToast(GameConfig.msgNoSpace);
                            }
                            else
                            {
                                Player.showItemDetail(player.storage.slots[0].getItemId(cursorY * 10 + cursorX), 0);
                            }
                        }
                        break;

                    case 27:
                        // recruitMenu.handleKey returns 1 when the menu is finished. A count above
                        // 0 recruits that many of recruitGroup at recruitLevel and shows a
                        // message. Both cases then return to the main screen.
                        if (player.recruitMenu.handleKey(key) == 1)
                        {
                            if (player.recruitMenu.count > 0)
                            {
                                player.recruit(GameConfig.recruitGroup, GameConfig.recruitLevel, player.recruitMenu.count);
                                UiRenderer.showScrollText("成功招募士兵！");
                            }
                            setState((short) 18);
                        }
                        break;

                    case 28:
                    case 29:
                    case 30:
                        // In list screens 28 to 30, this confirm only opens phase 1. Code 17 then
                        // acts on the selection through confirmMenu.
                        if (GameConfig.menuPhase == 0)
                        {
                            GameConfig.menuPhase = 1;
                        }
                        break;

                    case 32:
                        // Each confirm rolls every reward again: column 2 of each rewardTable row
                        // gets randomRange of that row's columns 0 and 1. The player can keep
                        // re-rolling until code 19 starts play with the values shown.
                        for (int i = 0; i < GameConfig.rewardTable.length; i++)
                        {
                            GameConfig.rewardTable[i][2] = UiRenderer.randomRange(GameConfig.rewardTable[i][0], GameConfig.rewardTable[i][1]);
                        }
                        break;

                    case 37:
                        // On the third tab (2), confirm opens the goods grid. The other tabs
                        // ignore this code.
                        if (tabIndex == 2 && detailOpen == 0)
                        {
                            detailOpen = 1;
                        }
                        break;

                    case 42:
                        // The second choice is refused with a message until progress.storyDone[0]
                        // is above 0. render uses the same test to choose which image to show for
                        // that choice.
                        if (GameConfig.eventChoice == 0)
                        {
                            beginSession(0);
                        }
                        else if (GameConfig.eventChoice == 1)
                        {
                            if (progress.storyDone[0] <= 0)
                            {
                                UiRenderer.showScrollText("\u8981\u5148\u5b8c\u6210\u4e00\u7edf\u5929\u4e0b\u5267\u60c5\uff01");
                            }
                            else
                            {
                                beginSession(1);
                            }
                        }
                        break;

                    case 43:
                        animPlayer.press(5);
                        break;

                    case 47:
                        // 48 提高治安, 49 发展商业, 50 加强城防, 51 升级守卫, 52 招募守卫
                        state = (short) (48 + choice);
                        break;

                    case 53:
                        // The closing screen accepts confirm only once the timer passes 610.
                        // render starts showing its return text after 600.
                        if (GameConfig.timer > 610)
                        {
                            setState((short) 2);
                        }
                        break;

                    default:
                        break;
                }
                // Every code 5 or 16 ends here, whether or not the state had a handler.
                return;

            case 6:
                return;

            // Codes 7, 8 and 9 try skills 1, 2 and 3 for the army in battle and are ignored in any
            // other state.
            case 7:
                if (state == 19)
                {
                    player.selector.tryUseSkill(player.army, 1);
                    return;
                }
                break;

            case 8:
                if (state == 19)
                {
                    player.selector.tryUseSkill(player.army, 2);
                    return;
                }
                break;

            case 9:
                if (state == 19)
                {
                    player.selector.tryUseSkill(player.army, 3);
                    return;
                }
                break;

            case 10:
                return;

            case 11:
                return;

            case 12:
                switch (state)
                {
                    case 2:
                        // The title menu wraps around. If menuMax were 8, pressing at 0 gives -1,
                        // which wraps to 8.
                        if (--(GameConfig.menuSelect) < 0)
                        {
                            GameConfig.menuSelect = GameConfig.menuMax;
                        }
                        break;

                    case 5:
                    case 6:
                        // Both volume screens step by one per press; code 13 steps the other way.
                        GameCanvas.sceneManager.changeVolume(-1);
                        break;

                    case 18:
                        break;

                    case 19:
                        // In a paused battle, the selected unit's mode steps down to no lower than
                        // 0. Code 13 raises it to at most 2.
                        if (player.selector.paused && player.selector.unitModes[player.selector.selectedIndex] > 0)
                        {
                            player.selector.unitModes[player.selector.selectedIndex]--;
                        }
                        break;

                    case 20:
                        // The map scrolls by 10 only while its right edge stays at or beyond the
                        // screen edge. For a 480 px map on a 240 px screen, the offset stops at
                        // -240, because one more step would give -250 + 480 = 230, which is below
                        // 240.
                        if (player.mapOffsetX - 10 + GameConfig.mapImage.getWidth() >= GameConfig.screenWidth)
                        {
                            player.mapOffsetX -= 10;
                        }
                        break;

                    case 21:
                        UiRenderer.handleKey(2);
                        break;

                    case 22:
                        uiPanel.moveLeft();
                        break;

                    case 25:
                        if (GameConfig.tradeState == 0)
                        {
                            if (cursorX > 0)
                                cursorX--;
                            // The detail panel is refreshed on every press, even when the cursor
                            // is already at the grid edge and did not move.
                            Player.showItemDetail(player.storage.slots[0].getItemId(cursorY * 10 + cursorX), 0);
                        }
                        break;

                    case 27:
                        player.recruitMenu.handleKey(key);
                        break;

                    case 37:
                        // Inside the goods grid, gridX stays within 0..3. With the grid closed,
                        // left and right do nothing here.
                        if (detailOpen == 1 && gridX > 0)
                        {
                            gridX--;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 13:
                switch (state)
                {
                    case 2:
                        // Moving forward past menuMax wraps back to 0.
                        if (++(GameConfig.menuSelect) > GameConfig.menuMax)
                        {
                            GameConfig.menuSelect = 0;
                        }
                        break;

                    case 5:
                    case 6:
                        GameCanvas.sceneManager.changeVolume(1);
                        break;

                    case 18:
                        break;

                    case 19:
                        if (player.selector.paused && player.selector.unitModes[player.selector.selectedIndex] < 2)
                        {
                            player.selector.unitModes[player.selector.selectedIndex]++;
                        }
                        break;

                    case 20:
                        // Scrolling back the other way is allowed only up to offset 0, so the
                        // map's left edge never moves right of the screen.
                        if (player.mapOffsetX < 0)
                        {
                            player.mapOffsetX += 10;
                        }
                        break;

                    case 21:
                        UiRenderer.handleKey(3);
                        break;

                    case 22:
                        uiPanel.moveRight();
                        break;

                    case 25:
                        if (GameConfig.tradeState == 0)
                        {
                            if (cursorX < 9)
                                cursorX++;
                            Player.showItemDetail(player.storage.slots[0].getItemId(cursorY * 10 + cursorX), 0);
                        }
                        break;

                    case 27:
                        player.recruitMenu.handleKey(key);
                        break;

                    case 37:
                        if (detailOpen == 1 && gridX < 3)
                        {
                            gridX++;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 14:
                switch (state)
                {
                    // Text screens scroll through scrollByKey, which gets -1 for code 14 and -2
                    // for code 15.
                    case 3:
                    case 4:
                    case 7:
                        UiRenderer.scrollByKey(-1);
                        break;

                    // selectedSlot stays within 0..2, matching the three rows drawSlotList draws.
                    case 9:
                    case 11:
                        if (selectedSlot > 0)
                            selectedSlot--;
                        break;

                    case 15:
                        if (menuIndex > 0)
                            menuIndex--;
                        break;

                    case 18:
                        if (player.dialog.isRunning())
                        {
                            player.dialog.onKey(key);
                        }
                        break;

                    case 19:
                        // selectedIndex moves only while paused and stays within 0..4.
                        if (player.selector.paused && player.selector.selectedIndex > 0)
                        {
                            player.selector.selectedIndex--;
                        }
                        break;

                    case 20:
                        if (player.mapOffsetY - 10 + GameConfig.mapImage.getHeight() >= GameConfig.screenHeight)
                        {
                            player.mapOffsetY -= 10;
                        }
                        break;

                    case 21:
                        UiRenderer.handleKey(0);
                        break;

                    case 22:
                        uiPanel.decrementCursor();
                        break;

                    case 25:
                        if (GameConfig.tradeState == 0)
                        {
                            if (cursorY > 0)
                                cursorY--;
                            Player.showItemDetail(player.storage.slots[0].getItemId(cursorY * 10 + cursorX), 0);
                        }
                        break;

                    case 27:
                        player.recruitMenu.handleKey(key);
                        break;

                    case 28:
                    case 29:
                    case 30:
                        // menuScroll moves only in phase 0 and stays within 0..menuRows.length -
                        // 1. refreshMenu runs on every press, whether or not the scroll changed.
                        if (GameConfig.menuPhase == 0 && GameConfig.menuScroll > 0)
                        {
                            GameConfig.menuScroll--;
                        }
                        player.refreshMenu();
                        break;

                    case 37:
                        // With the goods grid closed, up and down change the tab (0..2). With it
                        // open, they move gridY (0..2) instead.
                        if (detailOpen == 0 && tabIndex > 0)
                        {
                            tabIndex--;
                        }
                        if (detailOpen == 1 && gridY > 0)
                        {
                            gridY--;
                        }
                        break;

                    // eventChoice 0 is the upper entry and 1 the lower one; code 15 sets 1.
                    case 42:
                        GameConfig.eventChoice = 0;
                        break;

                    // choice stays within 0..4, one entry for each of states 48 to 52.
                    case 47:
                        if (choice > 0)
                            choice--;
                        break;

                    default:
                        break;
                }
                return;

            case 15:
                switch (state)
                {
                    case 3:
                    case 4:
                    case 7:
                        UiRenderer.scrollByKey(-2);
                        break;

                    case 9:
                    case 11:
                        if (selectedSlot < 2)
                            selectedSlot++;
                        break;

                    case 15:
                        if (menuIndex < 3)
                            menuIndex++;
                        break;

                    case 18:
                        if (player.dialog.isRunning())
                        {
                            player.dialog.onKey(key);
                        }
                        break;

                    case 19:
                        if (player.selector.paused && player.selector.selectedIndex < 4)
                        {
                            player.selector.selectedIndex++;
                        }
                        break;

                    case 20:
                        if (player.mapOffsetY < 0)
                        {
                            player.mapOffsetY += 10;
                        }
                        break;

                    case 21:
                        UiRenderer.handleKey(1);
                        break;

                    case 22:
                        uiPanel.incrementCursor();
                        break;

                    case 25:
                        if (GameConfig.tradeState == 0)
                        {
                            if (cursorY < 2)
                                cursorY++;
                            Player.showItemDetail(player.storage.slots[0].getItemId(cursorY * 10 + cursorX), 0);
                        }
                        break;

                    case 27:
                        player.recruitMenu.handleKey(key);
                        break;

                    case 28:
                    case 29:
                    case 30:
                        if (GameConfig.menuPhase == 0 && GameConfig.menuScroll < GameConfig.menuRows.length - 1)
                        {
                            GameConfig.menuScroll++;
                        }
                        player.refreshMenu();
                        break;

                    case 37:
                        if (detailOpen == 0 && tabIndex < 2)
                        {
                            tabIndex++;
                        }
                        if (detailOpen == 1 && gridY < 2)
                        {
                            gridY++;
                        }
                        break;

                    case 42:
                        GameConfig.eventChoice = 1;
                        break;

                    case 47:
                        if (choice < 4)
                            choice++;
                        break;

                    default:
                        break;
                }
                return;

            case 17:
                // Code 17 starts with the same overlay dismissal as codes 5 and 16, and then runs
                // its own per-state actions.
                if (Sms.pendingCount > 0)
                {
                    Sms.pendingCount = 0;
                    GameCanvas.sceneManager.playTrack(GameCanvas.sceneManager.currentTrack);
                    return;
                }
                if (GameConfig.netState == 2)
                {
                    GameConfig.netState = 0;
                    return;
                }
                switch (state)
                {
                    case 0:
                        // The opening prompt: code 17 raises the volume by 5 and code 19 lowers it
                        // by 5, and both then go to the title.
                        GameCanvas.sceneManager.changeVolume(5);
                        setState((short) 2);
                        break;

                    case 12:
                        // Overwrite confirmed: this writes record selectedSlot + 1 and shows the
                        // saved message.
                        saveSlotsTo(selectedSlot + 1);
                        setState((short) 13);
                        break;

                    case 16:
                        // pendingAction is only set in this method, to 1 here and to 2 in state
                        // 36. This class never reads it.
                        GameConfig.pendingAction = 1;
                        break;

                    case 18:
                        // With no dialog running, code 17 opens uiPanel at entry 1 and shows it in
                        // state 22.
                        if (!player.dialog.isRunning())
                        {
                            uiPanel.enter(1);
                            setState((short) 22);
                        }
                        break;

                    case 19:
                        // Pause toggles only while the selector is not locked. Once state 26 has
                        // been confirmed, the selector stays locked, and neither this toggle nor
                        // the code-19 route to state 26 works again.
                        if (!player.selector.locked)
                        {
                            if (player.selector.paused)
                            {
                                player.selector.applyUnitModes();
                                player.selector.paused = false;
                            }
                            else
                            {
                                player.selector.paused = true;
                                GameConfig.flags[13] = 1;
                            }
                        }
                        break;

                    case 22:
                        uiPanel.confirm();
                        break;

                    case 25:
                        if (GameConfig.tradeState == 0)
                        {
                            // From browsing, code 17 shows the settle prompt (1). The cancel
                            // prompt (2) is reached with code 19.
                            GameConfig.tradeState = 1;
                        }
                        else if (GameConfig.tradeState == 2)
                        {
                            // Goods of a trade left unsettled go back to the store they came from.
                            ItemSlots store = player.tradeStore(GameConfig.tradeTarget);
                            store.mergeFrom(player.storage.slots[0]);
                            store.mergeFrom(player.storage.slots[1]);
                            GameConfig.tradeState = 0;
                            setState((short) 18);
                        }
                        else if (GameConfig.tradeState == 1)
                        {
                            // The store grid goes back to the store of the trade target.
                            ItemSlots target = player.tradeStore(GameConfig.tradeTarget);
                            StorageBag storage = player.storage;
                            ItemSlots army = player.army.items;
                            // settled keeps the amount from before pending is zeroed, for the
                            // message test below.
                            int settled = storage.pending;

                            int result;
                            // A negative pending is a cost, and settling fails only when its size
                            // exceeds funds. For example, pending -120 with funds 100 fails. With
                            // funds 500, funds become 380, reserve rises by 120, and pending
                            // returns to 0.
                            if (storage.pending < 0 && -storage.pending > storage.funds)
                            {
                                result = 2;
                            }
                            else
                            {
                                storage.reserve -= storage.pending;
                                storage.funds += storage.pending;
                                storage.pending = 0;
                                // On success, the first grid's goods go to the trade target's
                                // store and the second grid's goods go to the army's items.
                                target.mergeFrom(storage.slots[0]);
                                army.mergeFrom(storage.slots[1]);
                                result = 0;
                            }

                            if (result == 2)
                            {
                                UiRenderer.showToast(GameConfig.msgTradeFail);
                                // A failed settlement keeps both grids and pending as they are and
                                // returns to browsing with a toast.
                                GameConfig.tradeState = 0;
                                break;
                            }

                            // A settlement that moved money is confirmed with a message.
                            if (settled != 0)
                            {
                                UiRenderer.showScrollText(GameConfig.msgTradeDone);
                            }

                            // player.gold is copied from funds only when settlement succeeds.
                            player.gold = player.storage.funds;
                            setState((short) 18);
                        }
                        break;

                    case 26:
                        // Confirming locks the selector, sets command 3 for indexes 5 and 1 to 4
                        // of group 0, clears the three player bonuses and sets flags[14]. It then
                        // returns to battle by direct assignment.
                        player.selector.locked = true;
                        player.selector.setCommand(0, 5, 3);
                        player.selector.setCommand(0, 1, 3);
                        player.selector.setCommand(0, 2, 3);
                        player.selector.setCommand(0, 3, 3);
                        player.selector.setCommand(0, 4, 3);
                        player.selector.playerAttackBonus = 0;
                        player.selector.playerDefenseBonus = 0;
                        player.selector.playerExtraBonus = 0;
                        GameConfig.flags[14] = 1;
                        state = 19;
                        break;

                    case 28:
                    case 29:
                    case 30:
                        if (GameConfig.menuPhase == 1)
                        {
                            player.confirmMenu();
                        }
                        break;

                    case 31:
                        // Game-over confirm spends one item 40 if the army holds any, copies
                        // stats[44] and stats[45] into stats[34] and stats[35], and resumes the
                        // main screen. Without one, it asks whether to buy (33).
                        if (player.army.items.countItem(40) > 0)
                        {
                            player.army.items.selectItem(40, 1);
                            player.army.stats[34] = player.army.stats[44];
                            player.army.stats[35] = player.army.stats[45];
                            setState((short) 18);
                        }
                        else
                        {
                            setState((short) 33);
                        }
                        break;

                    case 33:
                        // State 33 leads to the purchase text (34). Its confirm starts the SMS
                        // wait with dialog message 4.
                        setState((short) 34);
                        break;

                    case 34:
                        // netState 1 makes render draw the sending dialog. dialogIndex picks which
                        // dialogMessages entry a successful result shows; state 35 uses 1, tabs 0
                        // and 1 of state 37 use 2 and 3, and state 34 uses 4.
                        GameConfig.netState = 1;
                        GameConfig.dialogIndex = 4;
                        break;

                    case 35:
                        GameConfig.netState = 1;
                        GameConfig.dialogIndex = 1;
                        break;

                    case 36:
                        // Assigned directly, so unlike setState(2) the player and title images are
                        // left as they are and menuSelect keeps its value.
                        GameConfig.pendingAction = 2;
                        state = 2;
                        break;

                    case 37:
                        if (tabIndex < 2)
                        {
                            int tab = tabIndex;
                            // A tab 0 or 1 request starts only while no SMS wait or result is
                            // showing. The second test repeats the outer state check.
                            if (GameConfig.netState == 0 && state == 37)
                            {
                                GameConfig.netState = 1;
                                switch (tab)
                                {
                                    case 0:
                                        GameConfig.dialogIndex = 2;
                                        return;
                                    case 1:
                                        GameConfig.dialogIndex = 3;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        else if (tabIndex == 2 && detailOpen == 1)
                        {
                            // 商店购买
                            int slot = (gridY << 2) + gridX;
                            // Four goods per row. For example, gridY 1 and gridX 2 give slot 6,
                            // which is item 159.
                            int itemId = itemIds[slot];
                            // A full bag is checked before the price. Column 7 of the item's
                            // itemDef row is taken from coins only after addSingle succeeds. For
                            // example, 300 coins and a price of 200 leave 100.
                            if (player.isBagFull())
                            {
                                UiRenderer.showToast("\u80cc\u5305\u5df2\u7ecf\u6ee1\u4e86!");
                            }
                            else if (player.coins < GameConfig.itemDef[itemId][7])
                            {
                                UiRenderer.showToast("\u4e50\u5e01\u4e0d\u8db3!");
                            }
                            else
                            {
                                player.army.items.addSingle(itemId);
                                player.coins -= GameConfig.itemDef[itemId][7];
                                UiRenderer.showScrollText("\u8d2d\u4e70\u6210\u529f\uff01\u8bf7\u68c0\u67e5\u80cc\u5305\uff01");
                            }
                        }
                        break;

                    case 39:
                    {
                        String achievementText = new StringBuffer().append("1:").append(GameConfig.achievementDb[0]).toString();
                        // Passes the first achievement line, prefixed "1:", and the number in
                        // progress.counters[8] to Sms.network.showMessage, then shows the waiting
                        // screen (41). State 40 does the same with empty text.
                        Sms.network.showMessage(progress.counters[8], "", 0, 0, "", "", achievementText);
                        GameConfig.sendingMessage = "\u6570\u636e\u53d1\u9001\u4e2d...";
                        state = 41;
                        break;
                    }

                    case 40:
                    {
                        Sms.network.showMessage(progress.counters[8], "", 0, 0, "", "", "");
                        GameConfig.sendingMessage = "\u6570\u636e\u53d1\u9001\u4e2d...";
                        state = 41;
                        break;
                    }

                    case 41:
                        // Confirm on the waiting screen sets network counter 1 to 10 and returns
                        // to the main screen.
                        Sms.network.setCounter(1, 10);
                        state = 18;
                        break;

                    case 48:
                        // Each city action checks gold, then a cap, then pays, raises one cityDef
                        // column, clamps it, counts the action in column 7 and returns to the city
                        // menu (47). This one costs 1000 gold for +30 on column 14, capped at 100,
                        // so 85 becomes 100 rather than 115. A refusal charges nothing.
                        if (player.gold < 1000)
                        {
                            UiRenderer.showScrollText("\u91d1\u94b1\u4e0d\u8db3\uff01\u9700\u89811000\u4e24");
                            state = 47;
                            break;
                        }
                        if (GameConfig.cityDef[player.cityIndex][14] >= 100)
                        {
                            UiRenderer.showScrollText("\u5df2\u5230\u4e0a\u9650");
                            state = 47;
                            break;
                        }
                        player.gold -= 1000;
                        GameConfig.cityDef[player.cityIndex][14] += 30;
                        if (GameConfig.cityDef[player.cityIndex][14] > 100)
                        {
                            GameConfig.cityDef[player.cityIndex][14] = 100;
                        }
                        UiRenderer.showScrollText("\u672c\u57ce\u6cbb\u5b89\u63d0\u9ad830\u70b9");
                        GameConfig.cityDef[player.cityIndex][7]++;
                        state = 47;
                        break;

                    case 49:
                        // Column 11 costs 2000 gold for +10, capped at 100, so 95 becomes 100. It
                        // is refused once the column is at 100 or more.
                        if (player.gold < 2000)
                        {
                            UiRenderer.showScrollText("\u91d1\u94b1\u4e0d\u8db3\uff01\u9700\u89812000\u4e24");
                            state = 47;
                            break;
                        }
                        if (GameConfig.cityDef[player.cityIndex][11] >= 100)
                        {
                            UiRenderer.showScrollText("\u5df2\u5230\u4e0a\u9650");
                            state = 47;
                            break;
                        }
                        player.gold -= 2000;
                        GameConfig.cityDef[player.cityIndex][11] += 10;
                        if (GameConfig.cityDef[player.cityIndex][11] > 100)
                        {
                            GameConfig.cityDef[player.cityIndex][11] = 100;
                        }
                        UiRenderer.showScrollText("\u672c\u57ce\u5546\u4e1a\u63d0\u9ad830\u70b9");
                        GameConfig.cityDef[player.cityIndex][7]++;
                        state = 47;
                        break;

                    case 50:
                        // Column 13 costs 5000 gold for +10, capped at 100, with the same refusal
                        // once it reaches 100.
                        if (player.gold < 5000)
                        {
                            UiRenderer.showScrollText("\u91d1\u94b1\u4e0d\u8db3\uff01\u9700\u89815000\u4e24");
                            state = 47;
                            break;
                        }
                        if (GameConfig.cityDef[player.cityIndex][13] >= 100)
                        {
                            UiRenderer.showScrollText("\u5df2\u5230\u4e0a\u9650");
                            state = 47;
                            break;
                        }
                        player.gold -= 5000;
                        GameConfig.cityDef[player.cityIndex][13] += 10;
                        if (GameConfig.cityDef[player.cityIndex][13] > 100)
                        {
                            GameConfig.cityDef[player.cityIndex][13] = 100;
                        }
                        UiRenderer.showScrollText("\u672c\u57ce\u9632\u5fa1\u63d0\u9ad810\u70b9");
                        GameConfig.cityDef[player.cityIndex][7]++;
                        state = 47;
                        break;

                    case 51:
                        // Column 5 is raised by one for 10000 gold and refused once it is 39 or
                        // more. Its new value indexes npcNames for the message, so going from 11
                        // to 12 names npcNames[12].
                        if (player.gold < 10000)
                        {
                            UiRenderer.showScrollText("\u91d1\u94b1\u4e0d\u8db3\uff01\u9700\u898110000\u4e24");
                            state = 47;
                            break;
                        }
                        if (GameConfig.cityDef[player.cityIndex][5] >= 39)
                        {
                            UiRenderer.showScrollText("\u5df2\u5230\u4e0a\u9650");
                            state = 47;
                            break;
                        }
                        player.gold -= 10000;
                        GameConfig.cityDef[player.cityIndex][5]++;
                        UiRenderer.showScrollText(new StringBuffer().append("\u672c\u57ce\u5b88\u5175\u5df2\u5347\u7ea7\u4e3a\uff1a")
                                .append(GameConfig.npcNames[GameConfig.cityDef[player.cityIndex][5]]).toString());
                        GameConfig.cityDef[player.cityIndex][7]++;
                        state = 47;
                        break;

                    case 52:
                        // Column 6 costs 5000 gold for +20, capped at 80, so 70 becomes 80 rather
                        // than 90. It is refused once at 80 or more.
                        if (player.gold < 5000)
                        {
                            UiRenderer.showScrollText("\u91d1\u94b1\u4e0d\u8db3\uff01\u9700\u89815000\u4e24");
                            state = 47;
                            break;
                        }
                        if (GameConfig.cityDef[player.cityIndex][6] >= 80)
                        {
                            UiRenderer.showScrollText("\u5df2\u5230\u4e0a\u9650");
                            state = 47;
                            break;
                        }
                        player.gold -= 5000;
                        GameConfig.cityDef[player.cityIndex][6] += 20;
                        if (GameConfig.cityDef[player.cityIndex][6] > 80)
                        {
                            GameConfig.cityDef[player.cityIndex][6] = 80;
                        }
                        UiRenderer.showScrollText("\u672c\u57ce\u5b88\u5175\u5df2\u589e\u52a020");
                        GameConfig.cityDef[player.cityIndex][7]++;
                        state = 47;
                        break;

                    default:
                        break;
                }
                return;

            // Code 19 mostly leaves the current screen. setState is used where resets matter
            // (title, volume and text screens, slot screens, list screens, game over), and direct
            // assignment everywhere else.
            case 19:
                switch (state)
                {
                    case 0:
                        GameCanvas.sceneManager.changeVolume(-5);
                        setState((short) 2);
                        return;

                    case 3:
                    case 5:
                    case 7:
                    case 9:
                        setState((short) 2);
                        return;

                    case 4:
                    // States 4 and 6 go back to the panel screen 22, unlike 3 and 5, which go to
                    // the title.
                    case 6:
                        setState((short) 22);
                        return;

                    case 11:
                    case 12:
                        setState((short) 18);
                        return;

                    case 16:
                        // Direct assignment keeps menuSelect and skips setState(2)'s reloads.
                        state = 2;
                        return;

                    case 18:
                        // With no dialog running, code 19 opens the tabbed screen 37 on its first
                        // tab with the goods grid closed. Both fields are reset here because the
                        // direct assignment skips setState.
                        if (!player.dialog.isRunning())
                        {
                            tabIndex = 0;
                            detailOpen = 0;
                            state = 37;
                            return;
                        }
                        break;

                    case 19:
                        // Only a battle that is neither paused nor locked offers the confirmation
                        // of state 26.
                        if (!player.selector.paused && !player.selector.locked)
                        {
                            state = 26;
                            return;
                        }
                        break;

                    case 20:
                        state = 18;
                        return;

                    case 22:
                        uiPanel.cancel();
                        return;

                    case 25:
                        // In trade, code 19 opens the cancel prompt from browsing, and closes
                        // either prompt back to browsing.
                        if (GameConfig.tradeState == 0)
                        {
                            GameConfig.tradeState = 2;
                            return;
                        }
                        if (GameConfig.tradeState == 1)
                        {
                            GameConfig.tradeState = 0;
                            return;
                        }
                        if (GameConfig.tradeState == 2)
                        {
                            GameConfig.tradeState = 0;
                            return;
                        }
                        break;

                    case 26:
                        state = 19;
                        return;

                    case 28:
                    case 29:
                    case 30:
                        // Phase 0 leaves the list for the main screen; phase 1 drops back to phase
                        // 0.
                        if (GameConfig.menuPhase == 0)
                        {
                            setState((short) 18);
                            return;
                        }
                        if (GameConfig.menuPhase == 1)
                        {
                            GameConfig.menuPhase = 0;
                            return;
                        }
                        break;

                    case 31:
                        setState((short) 2);
                        return;

                    case 32:
                        // Starts play from the reward screen. The transition is set up first, then
                        // player.init(19) and stage 28 are applied while loadStage steps from 20
                        // to 50. This follows the same order as beginSession kind 0.
                        startTransition((short) 18);
                        GameConfig.loadStage = 20;
                        player.init(19);
                        GameConfig.startStage = 28;
                        player.setStage(GameConfig.startStage);
                        GameConfig.loadStage = 50;
                        return;

                    case 33:
                        setState((short) 31);
                        return;

                    case 34:
                        setState((short) 31);
                        return;

                    case 35:
                        state = 18;
                        return;

                    case 36:
                        state = 2;
                        return;

                    case 37:
                        state = 18;
                        return;

                    case 39:
                        state = 18;
                        return;

                    case 40:
                        state = 18;
                        return;

                    case 41:
                        state = 18;
                        return;

                    case 45:
                        state = 18;
                        return;

                    case 46:
                        state = 18;
                        return;

                    case 47:
                        state = 18;
                        return;

                    case 48:
                        // The five city action prompts all cancel back to the city menu 47.
                        state = 47;
                        return;

                    case 49:
                        state = 47;
                        return;

                    case 50:
                        state = 47;
                        return;

                    case 51:
                        state = 47;
                        return;

                    case 52:
                        state = 47;
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // ========== 成就系统 ==========
    public final void checkAchievement(int id, int value)
    {
        // Sets progress.achieved[id] to 1 the first time its condition holds and never clears it
        // here. value matters only to the cases that compare with it, and ids without a case do
        // nothing. This method does not write anything to storage.
        switch (id)
        {
            case 19:
                // Needs at least one each of items 134, 135, 136 and 161 in the army's items.
                if (progress.achieved[19] == 0
                        && player.army.items.countItem(134) > 0
                        && player.army.items.countItem(135) > 0
                        && player.army.items.countItem(136) > 0
                        && player.army.items.countItem(161) > 0)
                {
                    progress.achieved[19] = 1;
                    return;
                }
                break;

            case 23:
                if (progress.achieved[23] == 0 && GameConfig.mode == 2)
                {
                    progress.achieved[23] = 1;
                    return;
                }
                break;

            case 24:
                if (progress.achieved[24] == 0)
                {
                    // Counts skills 31 to 39 whose skillDef column 6 is above the army's level for
                    // that skill. The flag is set only when none is short; cases 25 and 26 do the
                    // same for 41 to 49 and 1 to 9.
                    int missing = 0;
                    for (int k = 31; k <= 39; k++)
                    {
                        if (GameConfig.skillDef[k][6] > player.army.skillLevels[k])
                        {
                            missing++;
                        }
                    }
                    if (missing == 0)
                    {
                        progress.achieved[24] = 1;
                        return;
                    }
                }
                break;

            case 25:
                if (progress.achieved[25] == 0)
                {
                    int missing = 0;
                    for (int k = 41; k <= 49; k++)
                    {
                        if (GameConfig.skillDef[k][6] > player.army.skillLevels[k])
                        {
                            missing++;
                        }
                    }
                    if (missing == 0)
                    {
                        progress.achieved[25] = 1;
                        return;
                    }
                }
                break;

            case 26:
                if (progress.achieved[26] == 0)
                {
                    int missing = 0;
                    for (int k = 1; k <= 9; k++)
                    {
                        if (GameConfig.skillDef[k][6] > player.army.skillLevels[k])
                        {
                            missing++;
                        }
                    }
                    if (missing == 0)
                    {
                        progress.achieved[26] = 1;
                        return;
                    }
                }
                break;

            case 27:
                // Cases 27, 28, 29 and 33 compare the army's level in skill 34, 39, 44 or 64 with
                // value. For example, value 5 needs level 5 or more.
                if (progress.achieved[27] == 0 && Player.skillLevel(player.army, 34) >= value)
                {
                    progress.achieved[27] = 1;
                    return;
                }
                break;

            case 28:
                if (progress.achieved[28] == 0 && Player.skillLevel(player.army, 39) >= value)
                {
                    progress.achieved[28] = 1;
                    return;
                }
                break;

            case 29:
                if (progress.achieved[29] == 0 && Player.skillLevel(player.army, 44) >= value)
                {
                    progress.achieved[29] = 1;
                    return;
                }
                break;

            case 30:
                // Only an exact value of 73 sets this flag.
                if (progress.achieved[30] == 0 && value == 73)
                {
                    progress.achieved[30] = 1;
                    return;
                }
                break;

            case 32:
                // Needs 20 or more of item 31 in the army's items.
                if (progress.achieved[32] == 0 && player.army.items.countItem(31) >= 20)
                {
                    progress.achieved[32] = 1;
                    return;
                }
                break;

            case 33:
                if (progress.achieved[33] == 0 && Player.skillLevel(player.army, 64) >= value)
                {
                    progress.achieved[33] = 1;
                }
                break;

            default:
                break;
        }
    }

    private void beginSession(int slot)
    {

        // Every kind first releases the title images and calls Sms.reset, before any kind-specific
        // setup.
        UiRenderer.unloadTitleImages();

        Sms.reset();

        if (slot == 0)
        {
            GameConfig.mode = 1;

            // Kinds 0 and 1 call GameConfig.init before loadDataFiles. Kind 2 does not call it and
            // instead reads many GameConfig fields back from the record.
            GameConfig.init();
            loadDataFiles();

            uiPanel.state = 0;

            GameConfig.timer = 0;

            // The loading transition is entered before the Player is built, so state 17 is current
            // while init and setStage run, with 18 stored as its target.
            startTransition((short) 18);

            player = null;

            player = new Player(this, gfxHelper, 1);

            GameConfig.loadStage = 20;
            // init(19) and setStage(startStage) prepare the new game, and loadStage is set to 20
            // before them and 50 after.
            player.init(19);

            player.setStage(GameConfig.startStage);
            GameConfig.loadStage = 50;

            // The default name goes into npcNames[19] and currentName, the same two places the
            // text entry of state 21 writes.
            GameConfig.npcNames[19] = "\u66f9\u64cd";
            GameConfig.currentName = "\u66f9\u64cd";

        }
        if (slot == 1)
        {
            GameConfig.mode = 2;

            GameConfig.init();
            loadDataFiles();

            uiPanel.state = 0;

            GameConfig.timer = 0;

            // The entry pages are prepared before the transition, whose target 21 is the
            // text-entry screen handled in handleKey.
            UiRenderer.initPages();
            UiRenderer.loadPageData();
            startTransition((short) 21);

            player = null;

            GameConfig.loadStage = 20;
            // Only the Player is built here. init and setStage wait until code 19 is pressed on
            // the reward screen (32).
            player = new Player(this, gfxHelper, 1);
            GameConfig.loadStage = 50;
        }
        if (slot == 2)
        {
            // 载入
            GameConfig.timer = 0;

            // Tables are loaded without GameConfig.init. Values read from the record overwrite
            // parts of powerDef, senceDef and cityDef below.
            loadDataFiles();

            uiPanel.state = 0;

            startTransition((short) 18);

            player = null;

            GameConfig.loadStage = 10;
            // This kind builds the Player with a last argument of 0, where the other two kinds use
            // 1.
            player = new Player(this, gfxHelper, 0);
            GameConfig.loadStage = 20;

            // Record names are offset by one because saveSlotNames[0] holds the global record, so
            // slot row 0 reads saveSlotNames[1].
            int saveIndex = selectedSlot + 1;

            if (saveIndex > 0)
            {
                // One 24-entry buffer is reused for every unit's attributes before they are copied
                // into the created actor.
                int[] unitAttrs = new int[24];

                try
                {
                    RecordStore store;

                    // Opening with create set to true makes an empty store for a slot never
                    // written. getNumRecords is then 0, nothing is read, and the session continues
                    // with the new Player's own values.
                    if ((store = RecordStore.openRecordStore(saveSlotNames[saveIndex], true)).getNumRecords() > 0)
                    {
                        // The whole save is record 1. Every read below must follow the write order
                        // in saveSlotsTo exactly, since the stream carries no field markers.
                        byte[] record = store.getRecord(1);

                        ByteArrayInputStream stream = new ByteArrayInputStream(record);

                        DataInputStream in = new DataInputStream(stream);

                        player.season = in.readShort();

                        player.unitCount = in.readShort();

                        short armyId = in.readShort();

                        // Actors 1 to unitCount - 1 are read, and actor 0 is not in the record.
                        // Units passing needsExtras also carry 50 stats. Those whose attrs[16] is
                        // 2 or 3 add 12 equipment ids, 14 skill ids, a skill count and item rows
                        // of 23 shorts each.
                        for (int i = 1; i < player.unitCount; i++)
                        {
                            for (int j = 0; j < 24; j++)
                            {
                                unitAttrs[j] = in.readShort();
                            }

                            // createUnit receives the attributes first, and the same values are
                            // then copied again into the new actor's attrs.
                            player.actors[i] = player.createUnit(unitAttrs);

                            for (int j = 0; j < 24; j++)
                            {
                                player.actors[i].attrs[j] = unitAttrs[j];
                            }

                            if (Player.needsExtras(player.actors[i]))
                            {
                                for (int j = 0; j < 50; j++)
                                {
                                    player.actors[i].stats[j] = in.readShort();
                                }

                                if (player.actors[i].attrs[16] == 2 || player.actors[i].attrs[16] == 3)
                                {
                                    for (int j = 0; j < 12; j++)
                                    {
                                        player.actors[i].equipIds[j] = in.readByte();
                                    }

                                    for (int j = 0; j < 14; j++)
                                    {
                                        player.actors[i].skillIds[j] = in.readByte();
                                    }

                                    player.actors[i].skillCount = in.readByte();

                                    player.actors[i].items.size = in.readByte();

                                    int itemCount = player.actors[i].items.size;
                                    for (int j = 0; j < itemCount; j++)
                                    {
                                        for (int k = 0; k < 23; k++)
                                        {
                                            player.actors[i].items.rows[j][k] = in.readShort();
                                        }
                                    }
                                }
                            }
                        }

                        // The army is rebuilt from its saved id before the name, money and army
                        // fields that follow are read into it.
                        player.army = player.loadFormation(armyId);

                        // The name is saved under the army's attrs[4] entry of npcNames, so that
                        // entry is replaced and mirrored into currentName.
                        GameConfig.npcNames[player.army.attrs[4]] = in.readUTF();

                        GameConfig.currentName = GameConfig.npcNames[player.army.attrs[4]];

                        player.gold = in.readInt();

                        player.coins = in.readInt();

                        for (int i = 0; i < player.army.grid.length; i++)
                        {
                            player.army.grid[i] = in.readShort();
                        }

                        // levelCount says how many soldier ids and then how many skill levels
                        // follow; both loops use it.
                        short levelCount = in.readShort();

                        for (int i = 0; i < levelCount; i++)
                        {
                            player.army.soldierIds[i] = in.readShort();
                        }

                        for (int i = 0; i < levelCount; i++)
                        {
                            player.army.skillLevels[i] = in.readByte();
                        }

                        player.army.cols = in.readShort();
                        player.army.slotCount = in.readShort();

                        // Then slotCount rows of 12 shorts follow.
                        for (int i = 0; i < player.army.slotCount; i++)
                        {
                            for (int j = 0; j < 12; j++)
                            {
                                player.army.cells[i][j] = in.readShort();
                            }
                        }

                        // A second pass over the same actors reads rank and sub-unit links. A link
                        // is stored as the linked actor's attrs[0] and read back as an index into
                        // player.actors, so it restores the same actor only when that attrs[0]
                        // equals the actor's index.
                        for (int i = 1; i < player.unitCount; i++)
                        {
                            if (Player.needsExtras(player.actors[i]))
                            {
                                player.actors[i].rank = in.readByte();
                                player.actors[i].subCount = in.readByte();
                                for (int j = 0; j < player.actors[i].subCount; j++)
                                {
                                    player.actors[i].subUnits[j] = player.actors[in.readShort()];
                                }
                            }
                        }

                        for (int i = 0; i < player.flags.length; i++)
                        {
                            player.flags[i] = in.readByte();
                        }

                        player.progressByte0 = in.readByte();
                        player.progressByte1 = in.readByte();

                        // questLog.count and the scriptDefs length come from the freshly built
                        // Player. They must match their values at save time, or every later field
                        // shifts.
                        for (int i = 0; i < player.questLog.count; i++)
                        {
                            player.questLog.entries[i][3] = in.readByte();
                            player.questLog.entries[i][8] = in.readByte();
                        }

                        for (int i = 0; i < player.dialog.scriptDefs.length; i++)
                        {
                            player.dialog.scriptDefs[i][1] = in.readByte();
                        }

                        // powerDef appears twice in the record, first as ints and later as shorts.
                        // Both reads must stay to keep the fields aligned, and the later pass
                        // decides the values left in the table.
                        for (int i = 0; i < GameConfig.powerDef.length; i++)
                        {
                            for (int j = 0; j < GameConfig.powerDef[0].length; j++)
                            {
                                GameConfig.powerDef[i][j] = in.readInt();
                            }
                        }

                        for (int i = 0; i < GameConfig.senceDef.length; i++)
                        {
                            GameConfig.senceDef[i][10] = in.readByte();
                        }

                        for (int i = 0; i < GameConfig.cityFlags.length; i++)
                        {
                            GameConfig.cityFlags[i] = in.readByte();
                        }

                        for (int i = 0; i < GameConfig.unitStates.length; i++)
                        {
                            GameConfig.unitStates[i][1] = in.readByte();
                        }

                        for (int i = 0; i < GameConfig.flags.length; i++)
                        {
                            GameConfig.flags[i] = in.readByte();
                        }

                        GameConfig.stockA = in.readShort();
                        GameConfig.stockB = in.readShort();
                        GameConfig.stockC = in.readShort();
                        GameClock.year = in.readShort();
                        GameClock.month = in.readShort();
                        GameClock.day = in.readShort();
                        GameClock.slot = in.readShort();
                        // GameConfig.mode comes from the record, so a loaded game keeps the mode
                        // it was saved in.
                        GameConfig.mode = in.readShort();

                        for (int i = 0; i < GameConfig.cityDef.length; i++)
                        {
                            for (int j = 0; j < GameConfig.cityDef[0].length; j++)
                            {
                                GameConfig.cityDef[i][j] = in.readShort();
                            }
                        }

                        for (int i = 0; i < GameConfig.powerDef.length; i++)
                        {
                            for (int j = 0; j < GameConfig.powerDef[0].length; j++)
                            {
                                GameConfig.powerDef[i][j] = in.readShort();
                            }
                        }

                        player.turnCount = in.readInt();
                        player.battleCount = in.readInt();
                        player.winCount = in.readInt();
                        player.soldierIndex = in.readInt();
                        player.cityIndex = in.readInt();
                        player.selectedIndex = in.readInt();

                        // Eight reserved shorts are skipped.
                        for (int i = 0; i < 8; i++)
                        {
                            in.readShort();
                        }

                        GameConfig.playerName = in.readUTF();

                        stream.close();
                        in.close();
                    }

                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                    // Any open or read failure is only printed. The session continues with
                    // whatever had been read up to that point.
                    ex.printStackTrace();
                }
            }

            GameConfig.loadStage = 30;
            // The stage comes from the loaded season, or from the new Player's own season when
            // nothing was read.
            player.setStage(player.season);
            GameConfig.loadStage = 50;
        }

        // refresh runs for every kind, after its specific setup.
        player.refresh();
    }

    /**
     * Enters the loading screen (state 17) directly, with progress 0, loadStage 0 and the given
     * target stored, and picks a random tip from tipDb. render draws a bar transitionProgress × 4
     * px long, so progress 25 reaches halfway and 50 fills the 200 px bar.
     */
    private void startTransition(short target)
    {
        GameConfig.transitionProgress = 0;
        GameConfig.loadStage = 0;
        GameConfig.transitionTarget = target;

        UiRenderer.tipText = GameConfig.tipDb[UiRenderer.randomBelow(GameConfig.tipDb.length)];

        state = 17;
    }

    /**
     * Runs per-state resets and then stores newState; code that assigns state directly skips
     * these. Entering 2 drops the player, collects garbage, reloads the title images, switches to
     * track 0 and resets the timer and menu entry. Entering 25 puts the trade cursor at slot 0,
     * and entering 28 to 30 resets the list scroll and phase.
     */
    public final void setState(short newState)
    {
        switch (newState)
        {
            case 0:
            case 1:
                GameConfig.timer = 0;
                break;

            case 2:
                player = null;

                System.gc();
                UiRenderer.reloadTitleImages();
                GameCanvas.sceneManager.playTrack(0);

                GameConfig.timer = 0;
                GameConfig.menuSelect = 0;
                break;

            case 3:
            case 4:
            case 7:
                // The three text screens start from a fresh text cache.
                UiRenderer.resetTextCache();
                break;

            case 25:
                cursorY = 0;
                cursorX = 0;
                break;

            case 28:
            case 29:
            case 30:
                GameConfig.menuScroll = 0;
                GameConfig.menuPhase = 0;
                break;

            default:
                break;
        }
        state = newState;
    }

    /**
     * id selects the purchase. Every path first needs Sms.checkSms(id) to return 3, and a refusal
     * sets netState 2 with smsResult 2, so render shows the failure text. A send that returns 3
     * grants the reward, adds to counters[1] and saves the global record. Platform type 0 sends to
     * a channel from Sms.channelFor, and other platforms send to smsNumbers[0].
     */
    public final void handlePurchase(int id)
    {
        switch (id)
        {
            case 1:
                // Id 1 switches to the main screen before sending, whatever the outcome.
                setState((short) 18);

                if (Platform.getType() == 0)
                {
                    if (3 == Sms.checkSms(1))
                    {
                        Sms.smsChannel = Sms.channelFor("01");

                        // On platform type 0, id 1 needs two sent messages, counted in
                        // progress.counters[2] and saved after each success. The loop sends only
                        // the missing ones. For example, counters[2] of 1 sends once; success
                        // brings it to 2 and grants 2000 gold plus 4 on counters[1]. A failed send
                        // leaves the count below 2, and the failure dialog appears.
                        int i4 = progress.counters[2];
                        while (i4 < 2)
                        {
                            GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], Sms.smsChannel);
                            if (GameConfig.smsResult == 3)
                            {
                                progress.counters[2]++;
                                saveGlobal();
                            }
                            i4++;
                        }

                        if (progress.counters[2] >= 2)
                        {
                            GameConfig.netState = 2;
                            player.addGold(2000);
                            progress.counters[1] += 4;

                            saveGlobal();
                        }
                        else
                        {
                            GameConfig.netState = 2;
                            GameConfig.smsResult = 2;
                        }
                    }
                    else
                    {
                        GameConfig.netState = 2;
                        GameConfig.smsResult = 2;
                    }
                }
                else
                {
                    if (3 == Sms.checkSms(1))
                    {
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], GameConfig.smsNumbers[0]);
                        GameConfig.netState = 2;
                        if (GameConfig.smsResult == 3)
                        {
                            // On other platforms, one successful send sets counters[2] straight to
                            // 2.
                            progress.counters[2] = 2;
                            player.addGold(2000);
                            progress.counters[1] += 4;

                            saveGlobal();
                        }
                    }
                    else
                    {
                        GameConfig.netState = 2;
                        GameConfig.smsResult = 2;
                    }
                }
                break;

            case 2:
                if (3 == Sms.checkSms(2))
                {
                    if (Platform.getType() == 0)
                    {
                        Sms.smsChannel = Sms.channelFor("02");
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], Sms.smsChannel);
                    }
                    else
                    {
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], GameConfig.smsNumbers[0]);
                    }
                    GameConfig.netState = 2;
                    if (GameConfig.smsResult == 3)
                    {
                        // Id 2 grants 200 coins. counters[1] rises by 2 for each of ids 2, 3 and
                        // 4.
                        player.coins += 200;
                        progress.counters[1] += 2;

                        saveGlobal();
                    }
                }
                else
                {
                    GameConfig.netState = 2;
                    GameConfig.smsResult = 2;
                }
                break;

            case 3:
                if (3 == Sms.checkSms(3))
                {
                    if (Platform.getType() == 0)
                    {
                        Sms.smsChannel = Sms.channelFor("03");
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], Sms.smsChannel);
                    }
                    else
                    {
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], GameConfig.smsNumbers[0]);
                    }
                    GameConfig.netState = 2;
                    if (GameConfig.smsResult == 3)
                    {
                        // Id 3 raises the army's stats[36] by one, sets bonusFlag and returns to
                        // the main screen on success.
                        player.army.stats[36]++;
                        GameConfig.bonusFlag = 1;
                        progress.counters[1] += 2;

                        saveGlobal();
                        state = 18;
                    }
                }
                else
                {
                    GameConfig.netState = 2;
                    GameConfig.smsResult = 2;
                }
                return;

            case 4:
                if (3 == Sms.checkSms(4))
                {
                    if (Platform.getType() == 0)
                    {
                        Sms.smsChannel = Sms.channelFor("04");
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], Sms.smsChannel);
                    }
                    else
                    {
                        GameConfig.smsResult = Sms.sendSms(GameConfig.smsNumbers[1], GameConfig.smsNumbers[0]);
                    }
                    GameConfig.netState = 2;
                    if (GameConfig.smsResult == 3)
                    {
                        // Id 4 adds four of item 40, the same item the game-over screen counts and
                        // spends.
                        player.army.items.addItem(40, 4);
                        progress.counters[1] += 2;

                        saveGlobal();
                    }
                }
                else
                {
                    GameConfig.netState = 2;
                    GameConfig.smsResult = 2;
                }
                break;

            default:
                break;
        }
    }

    //渲染
    public final void render()
    {
        // On a 240 by 320 screen, the right soft-key label sits at x 200 and both labels at y 300.
        int rightKeyX = GameConfig.screenWidth - 40;
        int softKeyY = GameConfig.screenHeight - 20;

        // Any exception while drawing is printed, and the rest of the frame, including the
        // overlays, is skipped.
        try
        {
            switch (this.state)
            {
                case 0:
                    UiRenderer.fillScreen(-12234169);
                    UiRenderer.drawCentered(UiRenderer.soundImage);
                    UiRenderer.drawOkButton(0, softKeyY);
                    UiRenderer.drawNoButton(rightKeyX, softKeyY);
                    break;

                case 1:
                    // Splash: up to 40 ticks show the first image, 41 to 80 the second, and after
                    // 80 render itself moves to the sound prompt (state 0).
                    if (GameConfig.timer <= 40)
                    {
                        UiRenderer.fillScreen(-27136);
                        UiRenderer.drawCentered(UiRenderer.spriteImage);
                        break;
                    }
                    if (GameConfig.timer > 40 && GameConfig.timer <= 80)
                    {
                        UiRenderer.fillScreen(-1);
                        UiRenderer.drawCentered(UiRenderer.digitImage);
                        break;
                    }
                    if (GameConfig.timer > 80)
                    {
                        setState((short) 0);
                    }
                    break;

                case 2:
                    drawStartMenu();
                    break;

                case 3:
                case 4:
                    UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -12234169);
                    UiRenderer.drawScrollBox(GameConfig.heData, 10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 30, 1, -1, 1);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 5:
                case 6:
                    UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -12234169);
                    UiRenderer.drawArrowLeft(30, 103);
                    UiRenderer.drawGauge(60, 100, GameCanvas.sceneManager.volume);
                    UiRenderer.drawArrowRight(100, 103);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 7:
                    UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -12234169);
                    UiRenderer.drawScrollBox(GameConfig.abData, 10, 10, GameConfig.screenWidth - 20, GameConfig.screenHeight - 30, 1, -1, 1);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 9:
                case 11:
                    drawSlotList();
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 10:
                    drawSlotList();
                    UiRenderer.drawCenterDialog("空存档,不能载入");
                    break;

                case 12:
                    drawSlotList();
                    UiRenderer.drawBottomDialog("已有存档,是否覆盖?");
                    break;

                case 13:
                    drawSlotList();
                    UiRenderer.drawCenterDialog("保存成功!");
                    break;

                case 14:
                    // The battle view stays under the result panel. battleResult 2 draws the win
                    // image and any other value the lose image. Rows appear as storyStep passes
                    // 10, 20, 30, 40 and 50, each 30 px lower, followed by stars after 60 and the
                    // footer after 65.
                    player.selector.render();

                    UiRenderer.drawTiledPanel(10, 40, GameConfig.screenWidth - 20, GameConfig.screenHeight - 50);

                    if (GameConfig.battleResult == 2)
                    {
                        UiRenderer.graphics.drawImage(GameConfig.winImage, 10, 10, 0);
                    }
                    else
                    {
                        UiRenderer.graphics.drawImage(GameConfig.loseImage, 10, 10, 0);
                    }

                    if (storyStep > 10)
                    {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 50 + UiRenderer.fontHeight, 210, 50 + UiRenderer.fontHeight);
                        UiRenderer.drawText(GameConfig.fieldLabel1, 20, 50, -1, 1);
                        UiRenderer.drawText(GameConfig.fieldValue1, 110, 50, -1, 1);
                    }
                    if (storyStep > 20)
                    {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 80 + UiRenderer.fontHeight, 210, 80 + UiRenderer.fontHeight);
                        UiRenderer.drawText(GameConfig.fieldLabel2, 20, 80, -1, 1);
                        UiRenderer.drawText(GameConfig.fieldValue2, 110, 80, -1, 1);
                    }
                    if (storyStep > 30)
                    {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 110 + UiRenderer.fontHeight, 210, 110 + UiRenderer.fontHeight);
                        UiRenderer.drawText(GameConfig.fieldLabel3, 20, 110, -1, 1);
                        UiRenderer.drawText(GameConfig.fieldValue3, 110, 110, -64765, 1);
                    }
                    if (storyStep > 40)
                    {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 140 + UiRenderer.fontHeight, 210, 140 + UiRenderer.fontHeight);
                        UiRenderer.drawText(GameConfig.fieldLabel4, 20, 140, -1, 1);
                        UiRenderer.drawText(GameConfig.fieldValue4, 110, 140, -16410903, 1);
                    }
                    if (storyStep > 50)
                    {
                        UiRenderer.graphics.setColor(-4473925);
                        UiRenderer.graphics.drawLine(15, 170 + UiRenderer.fontHeight, 210, 170 + UiRenderer.fontHeight);
                        UiRenderer.drawText(GameConfig.fieldLabel5, 20, 170, -1, 1);
                        UiRenderer.drawNumber(GameConfig.digitImage1, 110, 170, Palette.rewardExp, 0);
                    }
                    if (storyStep > 60)
                    {
                        UiRenderer.drawText(GameConfig.footerNote0, 20, 210, -1, 1);

                        // One star per point of starRating, 40 px apart from x 20.
                        for (int i = 0; i < player.selector.starRating; i++)
                        {
                            UiRenderer.graphics.drawImage(GameConfig.starImage, 20 + i * 40, 230, 0);
                        }
                    }
                    if (storyStep > 65)
                    {
                        UiRenderer.drawText(GameConfig.footerNote, 60, 280, -1, 1);
                    }
                    break;

                case 15:
                {
                    player.update();

                    // The 160 by 200 panel is centered, so on a 240 by 320 screen it starts at
                    // (40, 60).
                    int left = (GameConfig.screenWidth - 160) / 2;
                    int top = (GameConfig.screenHeight - 200) / 2;

                    UiRenderer.drawTiledPanel(left, top, 160, 200);

                    // The first two options are drawn as headers in another color. menuIndex + 2
                    // is the highlighted row, so menuIndex 1 highlights option 3 at top + 90.
                    for (int i = 0; i < GameConfig.dialogOptions.length; i++)
                    {
                        if (i < 2)
                        {
                            UiRenderer.drawText(GameConfig.dialogOptions[i], left + 15, top + 5 + i * 30, -14160128, 0);
                        }
                        else
                        {
                            UiRenderer.drawText(GameConfig.dialogOptions[i], left + 15, top + 5 + i * 30, -1, 0);
                            if (menuIndex + 2 == i)
                            {
                                UiRenderer.drawFocusRect(left, top + i * 30, 160, 30);
                            }
                        }
                    }
                    break;
                }

                case 16:
                    drawStartMenu();
                    UiRenderer.drawBottomDialog(GameConfig.bottomText);
                    break;

                case 17:
                {
                    UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -12234169);
                    // The title is centered as if four wide characters long.
                    UiRenderer.drawText(GameConfig.titleLine, (GameConfig.screenWidth - (UiRenderer.cjkCharWidth << 2)) / 2, 5, -14160128, 1);
                    UiRenderer.drawScrollBox(UiRenderer.tipText, 10, 70, GameConfig.screenWidth - 20, GameConfig.screenHeight, 0, -1, 1);

                    // The progress line is a 200 px track centered near the bottom. Its drawn
                    // length is transitionProgress × 4, and the star image marks its end.
                    int barX = (GameConfig.screenWidth - 200) / 2;
                    int barY = GameConfig.screenHeight - 50;

                    UiRenderer.graphics.setColor(0);
                    UiRenderer.graphics.drawLine(barX + 1, barY + 1, barX + 200, barY + 1);
                    UiRenderer.graphics.setColor(-8405);
                    UiRenderer.graphics.drawLine(barX + 1, barY + 1, barX + (GameConfig.transitionProgress << 2), barY + 1);
                    UiRenderer.graphics.drawImage(UiRenderer.starImage, barX + (GameConfig.transitionProgress << 2), barY + 1, 3);
                    break;
                }

                case 18:
                    player.update();

                    // Soft-key labels show only while no dialog runs, matching the dialog tests in
                    // handleKey for state 18.
                    if (!player.dialog.isRunning())
                    {
                        UiRenderer.drawMenuButton(0, softKeyY);
                        UiRenderer.drawMapButton((GameConfig.screenWidth - 60) / 2, softKeyY);
                        UiRenderer.drawShopButton(rightKeyX, softKeyY);
                    }
                    break;

                case 19:
                    player.selector.render();
                    break;

                case 20:
                    player.drawMap();
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 21:
                {
                    // Everything here is laid out from 300 px above the bottom, so a 320 px screen
                    // starts at y 20.
                    int top = GameConfig.screenHeight - 300;

                    UiRenderer.graphics.setFont(UiRenderer.font);

                    UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -14079700);

                    UiRenderer.graphics.setColor(-14160128);
                    UiRenderer.graphics.drawString(GameConfig.headerText, (GameConfig.screenWidth - UiRenderer.cjkCharWidth * 7) / 2, 2, 0);
                    // The page counter shows pageIndex + 1 against 3.
                    UiRenderer.drawNumberPair(GameConfig.digitImage2, GameConfig.screenWidth - 50, 2, UiRenderer.pageIndex + 1, 3L);
                    UiRenderer.graphics.setColor(-16777216);
                    UiRenderer.graphics.fillRect(20, top + 10, GameConfig.screenWidth - 40, UiRenderer.fontHeight + 4);
                    UiRenderer.graphics.setColor(-1084672);
                    UiRenderer.graphics.drawRect(20, top + 10, GameConfig.screenWidth - 40, UiRenderer.fontHeight + 4);
                    UiRenderer.graphics.setColor(-1063680);
                    UiRenderer.graphics.drawString(UiRenderer.inputText, 30, top + 12, 0);
                    UiRenderer.graphics.setColor(-1);
                    UiRenderer.drawLabel(35, top + 40, GameConfig.optionA);
                    UiRenderer.drawLabel(85, top + 40, GameConfig.optionB);
                    UiRenderer.drawLabel(135, top + 40, GameConfig.optionC);
                    UiRenderer.drawLabel(185, top + 40, GameConfig.labelConfirm);

                    // Row 0 is the option row, with options 50 px apart. Rows 1 and up address 12
                    // by 12 cells on the page image, 12 px across and 18 px down, so row 1 column
                    // 3 sits at pageX + 36, top + 80.
                    if (UiRenderer.cursorRow == 0)
                    {
                        UiRenderer.drawFocusRect(35 + UiRenderer.cursorColumn * 50, top + 40, (UiRenderer.cjkCharWidth << 1) + 4, UiRenderer.fontHeight + 4);
                    }

                    int pageX = (GameConfig.screenWidth - UiRenderer.pageImages[0].getWidth()) / 2;
                    UiRenderer.graphics.drawImage(UiRenderer.pageImages[UiRenderer.pageIndex], pageX, top + 80, 0);
                    if (UiRenderer.cursorRow > 0)
                    {
                        UiRenderer.drawFocusRect(pageX + UiRenderer.cursorColumn * 12, top + 80 + UiRenderer.cursorRow * 18 - 18, 12, 12);
                    }
                    break;
                }

                case 22:
                    // The player is updated behind the panel only while uiPanel.state is 1.
                    if (uiPanel.state == 1)
                    {
                        player.update();
                    }
                    uiPanel.render();
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 23:
                {
                    Formation recruits = recruitData;
                    int left = (GameConfig.screenWidth - 240) / 2;
                    int top = (GameConfig.screenHeight - 320) / 2;

                    UiRenderer.drawPanel(left, top, 240, 320, -16777216);

                    UiRenderer.drawNumberPair(GameConfig.digitImage2, left + 170, top + 10, recruits.cursor, recruits.rowCount);
                    UiRenderer.drawText(GameConfig.lockTitle, left + 10, top + 10, -2039584, 1);

                    UiRenderer.drawScrollBox(GameConfig.lockHint, 5, 200, GameConfig.screenWidth - 10, 120, 0, -1, 0);

                    for (int i = 0; i < recruits.rowCount; i++)
                    {
                        UiRenderer.graphics.setColor(-16777216);
                        UiRenderer.graphics.fillRect(left + 20, top + 50 + i * 35, recruits.barWidth, 20);

                        for (int j = 0; j < 3; j++)
                        {
                            // Each row has up to three bars on the current page. A bar whose two
                            // ends are both zero is skipped; any other bar spans from its start
                            // offset to its end offset.
                            if (recruits.bars[i][recruits.page][j][0] != 0 || recruits.bars[i][recruits.page][j][1] != 0)
                            {
                                UiRenderer.drawRegionAt(GameConfig.lockBarImage, 0, 0, recruits.bars[i][recruits.page][j][1] - recruits.bars[i][recruits.page][j][0], 20,
                                        left + 20 + recruits.bars[i][recruits.page][j][0], top + 50 + i * 35);
                            }
                        }

                        UiRenderer.graphics.setColor(-1);
                        // The cursor image sits at the row's offsets entry, and the focus frame
                        // marks recruits.cursor, 35 px per row.
                        UiRenderer.graphics.drawImage(GameConfig.lockCursorImage, left + 20 + recruits.offsets[i], top + 50 + i * 35, 17);
                    }
                    UiRenderer.drawFocusRect(left + 20, top + 50 + 35 * recruits.cursor, 200, 20);
                    break;
                }

                case 24:
                    eventPanel.draw();
                    break;

                case 25:
                {
                    int panelY = 0;
                    UiRenderer.fillScreen(-14079700);
                    UiRenderer.drawText(GameConfig.caption, 14, 155, -1084672, 0);
                    UiRenderer.drawText(GameConfig.subCaption, 14, 6, -1084672, 0);

                    // Empty cell frames come first, 3 rows for the first grid and 6 for the
                    // second, spaced by layout entry 4 in both directions.
                    for (int i = 0; i < 3; i++)
                    {
                        for (int j = 0; j < 10; j++)
                        {
                            UiRenderer.graphics.drawImage(GameConfig.itemIcon, ownGridLayout[0] + ownGridLayout[4] * j, ownGridLayout[1] + ownGridLayout[4] * i, 0);
                        }
                    }

                    for (int i = 0; i < 6; i++)
                    {
                        for (int j = 0; j < 10; j++)
                        {
                            UiRenderer.graphics.drawImage(GameConfig.itemIcon, otherGridLayout[0] + otherGridLayout[4] * j, otherGridLayout[1] + otherGridLayout[4] * i, 0);
                        }
                    }

                    // The top total is -pending and the bottom total is pending. For example,
                    // pending -120 draws 120 at the top. Funds are drawn at the bottom left.
                    UiRenderer.drawNumber(GameConfig.digitImage11, 151, 9, -player.storage.pending, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage12, 151, 157, player.storage.pending, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage1, 56, 157, player.storage.funds, 0);

                    for (int i = 0; i < player.storage.slots[0].size; i++)
                    {
                        int x = ownGridLayout[0] + i % 10 * ownGridLayout[4];
                        int y = ownGridLayout[1] + i / 10 * ownGridLayout[5];

                        int itemId = player.storage.slots[0].getItemId(i);
                        UiRenderer.drawDigitSprite(itemId, x + 2, y + 2, 0);
                        // Counts are drawn only for stackable items, under the item's image.
                        if (ItemSlots.isStackable(itemId))
                        {
                            UiRenderer.drawNumber(GameConfig.digitImage0, x, y + 15, player.storage.slots[0].countItem(itemId), 0);
                        }
                    }

                    for (int i = 0; i < player.storage.slots[1].size; i++)
                    {
                        int x = otherGridLayout[0] + i % 10 * otherGridLayout[4];
                        int y = otherGridLayout[1] + i / 10 * otherGridLayout[5];

                        int itemId = player.storage.slots[1].getItemId(i);
                        UiRenderer.drawDigitSprite(itemId, x + 2, y + 2, 0);
                        if (ItemSlots.isStackable(itemId))
                        {
                            UiRenderer.drawNumber(GameConfig.digitImage0, x, y + 15, player.storage.slots[1].countItem(itemId), 0);
                        }
                    }

                    // showOwn picks which grid the focus frame is drawn on, using that grid's
                    // layout.
                    if (player.storage.showOwn)
                    {
                        UiRenderer.drawFocusRect(ownGridLayout[0] + cursorX * ownGridLayout[4], ownGridLayout[1] + cursorY * ownGridLayout[5], ownGridLayout[2],
                                ownGridLayout[3]);
                    }
                    else
                    {
                        UiRenderer.drawFocusRect(otherGridLayout[0] + cursorX * otherGridLayout[4], otherGridLayout[1] + cursorY * otherGridLayout[5], otherGridLayout[2],
                                otherGridLayout[3]);
                    }

                    if (GameConfig.tradeState == 1)
                    {
                        // The settle prompt is centered as an 80 px panel and the cancel prompt as
                        // a 60 px one.
                        panelY = (GameConfig.screenHeight - 80) / 2;
                        UiRenderer.drawPanel(0, panelY, GameConfig.screenWidth, 80, -16777216);
                        UiRenderer.drawText(GameConfig.tradeTitleA, 10, panelY + 10, -1063680, 0);
                        UiRenderer.drawText(GameConfig.labelConfirm, 10, panelY + 55, -14160128, 0);
                        UiRenderer.drawText(GameConfig.labelBack, GameConfig.screenWidth - 10 - (UiRenderer.cjkCharWidth << 1), panelY + 55, -14160128, 0);
                    }
                    else if (GameConfig.tradeState == 2)
                    {
                        panelY = (GameConfig.screenHeight - 60) / 2;
                        UiRenderer.drawPanel(0, panelY, GameConfig.screenWidth, 80, -16777216);
                        UiRenderer.drawText(GameConfig.tradeTitleB, 10, panelY + 10, -1063680, 0);
                        UiRenderer.drawText(GameConfig.labelConfirm, 10, panelY + 55, -14160128, 0);
                        UiRenderer.drawText(GameConfig.labelBack, GameConfig.screenWidth - 10 - (UiRenderer.cjkCharWidth << 1), panelY + 55, -14160128, 0);
                    }

                    if (GameConfig.hintLine1 != null || GameConfig.hintLine2 != null)
                    {
                        UiRenderer.graphics.drawImage(UiRenderer.overlayImage, 0, GameConfig.screenHeight - 60, 0);
                        UiRenderer.graphics.drawImage(UiRenderer.overlayImage, 0, GameConfig.screenHeight - 30, 0);
                    }

                    if (GameConfig.hintLine1 != null)
                    {
                        UiRenderer.drawText(GameConfig.hintLine1, 10, GameConfig.screenHeight - 59, -1084672, 0);
                    }
                    if (GameConfig.hintLine2 != null)
                    {
                        UiRenderer.drawText(GameConfig.hintLine2, 10, GameConfig.screenHeight - 40, -1, 0);
                    }

                    // The footer moves down by panelY, which stays 0 unless a prompt is showing.
                    UiRenderer.drawText(GameConfig.footerLeft, 10, panelY + GameConfig.screenHeight - UiRenderer.fontHeight - 2, -14160128, 0);
                    UiRenderer.drawText(GameConfig.footerRight, GameConfig.screenWidth - 10 - (UiRenderer.cjkCharWidth << 1), panelY + GameConfig.screenHeight - UiRenderer.fontHeight - 2,
                            -14160128, 0);
                    break;
                }

                case 26:
                    player.selector.render();
                    UiRenderer.drawBottomDialog("发起全军冲锋将会打乱阵型并失去阵型加成，你确定吗？");
                    break;

                case 27:
                    player.recruitMenu.render();
                    break;

                case 28:
                    player.update();
                    drawEquipPanel();
                    break;

                case 29:
                    player.update();
                    drawEquipPanel();
                    break;

                case 30:
                    player.update();
                    drawEquipPanel();
                    break;

                case 31:
                    drawGameOver();
                    UiRenderer.drawOkButton(0, softKeyY);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 32:
                {
                    int left = (GameConfig.screenWidth - 240) / 2;
                    int top = (GameConfig.screenHeight - 320) / 2;

                    UiRenderer.drawPanel(left, top, 240, 320, -14079700);
                    UiRenderer.drawText(GameConfig.dialogTitle, left + 10, top + 10, -1084672, 1);
                    UiRenderer.drawText(GameConfig.rewardLabel1, left + 80, top + 50, -9787932, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage2, left + 120, top + 53, GameConfig.rewardTable[0][2], 0);

                    UiRenderer.drawText(GameConfig.rewardLabel2, left + 80, top + 80, -9787932, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage2, left + 120, top + 83, GameConfig.rewardTable[1][2], 0);

                    UiRenderer.drawText(GameConfig.rewardLabel3, left + 80, top + 110, -9787932, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage2, left + 120, top + 113, GameConfig.rewardTable[2][2], 0);

                    UiRenderer.drawText(GameConfig.rewardLabel4, left + 80, top + 140, -9787932, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage2, left + 120, top + 143, GameConfig.rewardTable[3][2], 0);

                    UiRenderer.drawText(GameConfig.rewardLabel5, left + 80, top + 170, -9787932, 1);
                    UiRenderer.drawNumber(GameConfig.digitImage2, left + 120, top + 173, GameConfig.rewardTable[4][2], 0);

                    UiRenderer.drawLabel(left + 100, top + 240, GameConfig.buttonLabel1);
                    UiRenderer.drawFocusRect(left + 100, top + 240, (UiRenderer.cjkCharWidth << 1) + 4, UiRenderer.fontHeight + 4);

                    UiRenderer.drawText(GameConfig.buttonLabel2, left + 240 - (UiRenderer.cjkCharWidth << 2) - 4, top + 320 - UiRenderer.fontHeight - 4, -1, 1);
                    break;
                }

                case 33:
                    drawGameOver();
                    UiRenderer.drawBottomDialog("没有复活石了，是否去商店购买？");
                    break;

                case 34:
                    UiRenderer.fillScreen(-12234169);
                    UiRenderer.drawText("购买道具复活石", 5, 5, -1, 1);
                    UiRenderer.drawScrollBox(GameConfig.scrollTexts[4], 5, 30, GameConfig.screenWidth - 10, 300, 0, -1, 1);
                    UiRenderer.drawOkButton(0, softKeyY);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 35:
                    UiRenderer.fillScreen(-16777216);
                    if (Platform.getType() == 0)
                    {
                        UiRenderer.drawScrollBox(GameConfig.sendText, 5, 30, GameConfig.screenWidth - 10, 300, 0, -1, 1);
                        UiRenderer.drawText("已经发送：", 5, GameConfig.screenHeight - 40, -1, 1);
                        UiRenderer.drawNumber(GameConfig.digitImage1, 85, GameConfig.screenHeight - 37, progress.counters[2], 0);
                    }
                    else
                    {
                        UiRenderer.drawScrollBox(GameConfig.scrollTexts[1], 5, 30, GameConfig.screenWidth - 10, 300, 0, -1, 1);
                    }
                    UiRenderer.drawOkButton(0, softKeyY);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 36:
                    UiRenderer.drawBottomDialog(GameConfig.bottomDialogText);
                    break;

                case 37:
                {
                    player.update();

                    UiRenderer.drawDoubleBackground(0, 0);

                    int width = UiRenderer.bg2Image.getWidth();
                    // The second background is tiled across from x 80 at its own width.
                    for (int i = 80; i < GameConfig.screenWidth; i += width)
                    {
                        UiRenderer.graphics.drawImage(UiRenderer.bg2Image, i, 0, 0);
                    }

                    for (int i = 0; i < 3; i++)
                    {
                        UiRenderer.drawText(GameConfig.tabNames[i], 5, tabYs[i], -1063680, 1);
                    }

                    if (detailOpen == 0)
                    {
                        // The tab focus is drawn only while the goods grid is closed.
                        UiRenderer.drawFocusRect(0, tabYs[tabIndex], 80, 20);
                    }

                    if (tabIndex < 2)
                    {
                        UiRenderer.drawScrollBox(GameConfig.scrollTexts[2 + tabIndex], 85, 10, GameConfig.screenWidth - 90, GameConfig.screenHeight, 0, -1, 1);
                    }

                    if (tabIndex == 2)
                    {
                        UiRenderer.drawLabelWithValue(85, 5, "乐币：", player.coins, -1063680);
                        for (int i = 0; i < 12; i++)
                        {
                            UiRenderer.drawDigitSprite(itemIds[i], slotPositions[i][0], slotPositions[i][1], 1);
                        }

                        if (detailOpen > 0)
                        {
                            // With the grid open, the focused goods are framed, and their name and
                            // note are drawn below. The slot uses the same formula as the purchase
                            // in handleKey.
                            int slot = (gridY << 2) + gridX;
                            UiRenderer.drawFocusRect(slotPositions[slot][0] - 2, slotPositions[slot][1] - 2, 22, 22);
                            UiRenderer.drawTiledPanel(80, 160, GameConfig.screenWidth - 80, 100);
                            UiRenderer.drawText(GameConfig.itemNames[itemIds[slot]], 85, 165, -14160128, 1);
                            UiRenderer.drawScrollBox(GameConfig.itemNotes[itemIds[slot]], 85, 185, GameConfig.screenWidth - 90, 80, 0, -1, 1);
                        }
                    }

                    int buttonY = GameConfig.screenHeight - UiRenderer.fontHeight - 4;
                    UiRenderer.drawLabel(0, buttonY, "购买");
                    UiRenderer.drawLabel(GameConfig.screenWidth - (UiRenderer.cjkCharWidth << 1) - 4, buttonY, "离开");
                    break;
                }

                case 39:
                    drawResultDialog(2);
                    break;

                case 40:
                    drawResultDialog(1);
                    break;

                case 41:
                {
                    int panelWidth = GameConfig.screenWidth;
                    int panelHeight = GameConfig.screenHeight;
                    int left = (GameConfig.screenWidth - panelWidth) / 2;
                    int top = (GameConfig.screenHeight - panelHeight) / 2;
                    UiRenderer.drawPanel(left, top, panelWidth, panelHeight, 0);
                    UiRenderer.drawScrollBox(GameConfig.sendingMessage, left + 10, top + 30, panelWidth - 20, panelHeight, 0, -1, 0);
                    UiRenderer.drawText("QQ社区", 2, top + panelHeight - 20, -1063680, 0);
                    UiRenderer.drawText("返回", left + panelWidth - 42, top + panelHeight - 20, -1063680, 0);
                    break;
                }

                case 42:
                    UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -12234169);
                    UiRenderer.drawCenteredTop(GameConfig.story1Image, 50);

                    // The lower entry shows story20Image until progress.storyDone[0] is above 0,
                    // the same condition that confirm checks.
                    if (progress.storyDone[0] > 0)
                    {
                        UiRenderer.drawCenteredTop(GameConfig.story2Image, 140);
                    }
                    else
                    {
                        UiRenderer.drawCenteredTop(GameConfig.story20Image, 140);
                    }

                    if (GameConfig.eventChoice == 0)
                    {
                        UiRenderer.drawFocusRect((GameConfig.screenWidth - 170) / 2, 50, 170, 60);
                        break;
                    }
                    if (GameConfig.eventChoice == 1)
                    {
                        UiRenderer.drawFocusRect((GameConfig.screenWidth - 170) / 2, 140, 170, 60);
                    }
                    break;

                case 43:
                    animPlayer.advance();
                    break;

                case 45:
                    uiPanel.renderSettingsInfo(player.settingsIndex);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 46:
                    uiPanel.renderSoldierInfo(player.soldierIndex);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 47:
                    uiPanel.renderSoldierPanel(player);
                    UiRenderer.drawReturnButton(rightKeyX, softKeyY);
                    break;

                case 48:
                    uiPanel.renderSoldierPanel(player);
                    UiRenderer.drawBottomDialog("提高治安需要花费1000金，要执行吗？");
                    break;

                case 49:
                    uiPanel.renderSoldierPanel(player);
                    UiRenderer.drawBottomDialog("发展商业需要花费2000金，要执行吗？");
                    break;

                case 50:
                    uiPanel.renderSoldierPanel(player);
                    UiRenderer.drawBottomDialog("加强城防需要花费5000金，要执行吗？");
                    break;

                case 51:
                    uiPanel.renderSoldierPanel(player);
                    UiRenderer.drawBottomDialog("升级守卫需要花费10000金，要执行吗？");
                    break;

                case 52:
                    uiPanel.renderSoldierPanel(player);
                    UiRenderer.drawBottomDialog("\u62db\u52df\u5b88\u536b\u9700\u8981\u82b1\u8d395000\u91d1\uff0c\u8981\u6267\u884c\u5417\uff1f");
                    break;

                case 53:
                {
                    int boxHeight = GameConfig.screenHeight;
                    int boxWidth = GameConfig.screenWidth - 40;
                    int boxX = (GameConfig.screenWidth - boxWidth) / 2;

                    UiRenderer.drawCentered(GameConfig.mapImage);
                    UiRenderer.drawCentered(UiRenderer.overlayImage);

                    int boxY;
                    // The text box rises one px per tick from the bottom until it reaches y 10. On
                    // a 320 px screen that happens at tick 310.
                    if ((boxY = GameConfig.screenHeight - GameConfig.timer) < 10)
                    {
                        boxY = 10;
                    }
                    UiRenderer.drawScrollBox(UiRenderer.hintText, boxX, boxY, boxWidth, boxHeight, 0, -1, 1);
                    if (GameConfig.timer > 600)
                    {
                        UiRenderer.drawText("回到主菜单...", 20, GameConfig.screenHeight - 30, -14160128, 1);
                    }
                    break;
                }

                default:
                    break;
            }

            // These overlays run after every state's own drawing.
            UiRenderer.updateToast();
            UiRenderer.updateScrollText();

            // While netState is 1, the sending dialog is drawn and nothing follows. With 2,
            // smsResult 3 shows dialogMessages[dialogIndex] and any other value shows the failure
            // text.
            if (GameConfig.netState == 1)
            {
                UiRenderer.drawSmallDialog("正在发送短信，请稍等...");
                return;
            }
            if (GameConfig.netState == 2)
            {
                if (GameConfig.smsResult == 3)
                {
                    UiRenderer.drawCenterDialog(GameConfig.dialogMessages[GameConfig.dialogIndex]);
                    return;
                }
                UiRenderer.drawCenterDialog("发送短信失败！");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shared by states 31 and 33. It shows how many of item 40 the army holds, placed after six
     * wide characters of label.
     */
    private void drawGameOver()
    {

        UiRenderer.fillScreen(-12234169);
        UiRenderer.drawScrollBox("游戏结束！&&要使用复活石吗？（原地满血复活）", 5, 30, GameConfig.screenWidth - 10, 300, 0, -1, 1);
        UiRenderer.drawText("复活石数量：", 5, 120, -1063680, 1);
        UiRenderer.drawNumber(GameConfig.digitImage1, 5 + UiRenderer.cjkCharWidth * 6, 120, player.army.items.countItem(40), 0);
    }

    /**
     * Draws the title image and the current menu label centered between two arrows. For example, a
     * four-character label with cjkCharWidth 12 on a 240 px screen starts at x (240 - 48) / 2 =
     * 96.
     */
    private static void drawStartMenu()
    {
        int menuX = (GameConfig.screenWidth - 80) / 2;
        int menuY = GameConfig.screenHeight - 40;

        UiRenderer.fillScreen(-16410903);
        UiRenderer.drawCentered(UiRenderer.titleImage);
        // The clip is reset to the whole screen before the tab and label are drawn.
        UiRenderer.graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        UiRenderer.graphics.drawImage(UiRenderer.tabImage, GameConfig.screenWidth / 2, menuY - 8, 17);

        UiRenderer.drawArrowLeft(menuX - 20, menuY + 5);
        UiRenderer.drawArrowRight(menuX + 95, menuY + 5);

        int labelX = (GameConfig.screenWidth - GameConfig.menuLabels[GameConfig.menuSelect].length() * UiRenderer.cjkCharWidth) / 2;
        UiRenderer.drawText(GameConfig.menuLabels[GameConfig.menuSelect], labelX, menuY, -1, 0);
    }

    /**
     * Draws three slot rows 50 px apart from y 100 and highlights selectedSlot. A row whose
     * progress.slots[i][1] is 0 or less shows as empty. Otherwise it shows column 0, the save
     * number, and column 2, the army's stats[36] stored when saving.
     */
    private void drawSlotList()
    {
        UiRenderer.drawPanel(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, -12234169);
        int titleWidth = UiRenderer.cjkCharWidth << 2;

        UiRenderer.drawText(GameConfig.headerTitle, (GameConfig.screenWidth - titleWidth) / 2, 10, -14160128, 1);

        int left = (GameConfig.screenWidth - 200) / 2;

        for (int i = 0; i < 3; i++)
        {
            if (i == selectedSlot)
            {
                UiRenderer.drawPanel(left, 100 + i * 50, 200, 40, -16410903);
            }
            else
            {
                UiRenderer.drawPanel(left, 100 + i * 50, 200, 40, -16777216);
            }
            if (progress.slots[i][1] <= 0)
            {
                UiRenderer.drawText(GameConfig.slotEmptyImage, left + 5, 100 + i * 50 + 10, -986896, 1);
            }
            else
            {
                UiRenderer.drawText(GameConfig.slotFilledImage, left + 5, 100 + i * 50 + 10, -986896, 1);
                UiRenderer.drawNumber(GameConfig.digitImage2, left + 42, 100 + i * 50 + 12, progress.slots[i][0], 0);
                UiRenderer.drawText(GameConfig.slotSeparatorImage, left + 80, 100 + i * 50 + 10, -986896, 1);
                UiRenderer.drawNumber(GameConfig.digitImage2, left + 117, 100 + i * 50 + 12, progress.slots[i][2], 0);
            }
        }
    }

    /**
     * Draws the list for states 28 to 30 with the focused row at y 120, the fixed stat labels and
     * the header for the current state. menuSelected 2 adds the equip counts and an equipped note
     * when item row equipIndices[7] has entry 8 above 0. Phase 1 shows headerTexts[menuSelected -
     * 1], so menuSelected must be at least 1 there.
     */
    private void drawEquipPanel()
    {
        UiRenderer.drawDoubleBackground(0, 0);

        int distance = 0;
        // Draws up to four rows from the focused row downward and up to four from it upward, 30 px
        // apart around y 120. grayPalette supplies the color for each distance, so it needs at
        // least four entries.
        for (int i = GameConfig.menuScroll; i < GameConfig.menuRows.length; i++)
        {
            UiRenderer.drawText(GameConfig.menuTexts[i], 8, 120 + distance * 30, UiRenderer.grayPalette[distance], 1);
            distance++;
            if (distance > 3)
            {
                break;
            }
        }

        distance = 0;
        // The focused row is drawn by both loops at y 120 with grayPalette[0]. This loop adds up
        // to three rows above it.
        for (int i = GameConfig.menuScroll; i >= 0; i--)
        {
            UiRenderer.drawText(GameConfig.menuTexts[i], 8, 120 - distance * 30, UiRenderer.grayPalette[distance], 1);
            distance++;
            if (distance > 3)
            {
                break;
            }
        }

        UiRenderer.drawFocusRect(8, 115, 65, 30);

        UiRenderer.drawPanel(80, 30, 160, 290, -12234169);

        UiRenderer.drawText(GameConfig.statLabel0, 88, 40, -1063680, 1);
        UiRenderer.drawText(GameConfig.statLabel1, 88, 60, -1, 1);

        UiRenderer.drawText(GameConfig.statLabel2, 88, 90, -1063680, 1);
        UiRenderer.drawText(GameConfig.statLabel3, 88, 110, -1, 1);

        UiRenderer.drawText(GameConfig.statLabel4, 88, 280, -1084672, 1);

        if (GameConfig.menuSelected == 2)
        {
            UiRenderer.drawText(GameConfig.equipLabel, 88, 140, -1063680, 1);
            UiRenderer.drawNumberPair(GameConfig.digitImage1, 180, 144, GameConfig.equipIndices[8], GameConfig.equipIndices[9]);

            int row = GameConfig.equipIndices[7];

            if (player.army.items.rows[row][8] > 0)
            {
                UiRenderer.drawText("装备中", 88, 170, -14160128, 1);
            }
        }

        UiRenderer.drawTopBar(0, 0);

        if (state == 28)
        {
            UiRenderer.drawText(GameConfig.headerTexts[0], 90, 5, -9787932, 1);
        }
        if (state == 29)
        {
            UiRenderer.drawText(GameConfig.headerTexts[1], 90, 5, -9787932, 1);
        }
        if (state == 30)
        {
            UiRenderer.drawText(GameConfig.headerTexts[2], 90, 5, -9787932, 1);
        }

        switch (GameConfig.menuPhase)
        {
            case 1:
                UiRenderer.drawBottomDialog(GameConfig.headerTexts[GameConfig.menuSelected - 1]);
                return;
            case 2:
                UiRenderer.drawPanel(0, (GameConfig.screenHeight - 120) / 2, GameConfig.screenWidth, 120, -16777216);
                GameConfig.skillAnimators[GameConfig.menuSelected].draw(UiRenderer.graphics, 0, -50);
                break;
            default:
                break;
        }
    }

    /**
     * kind 1 shows the number in progress.counters[8], and kind 2 shows achievementDb[0]. Both
     * panels fill the whole screen, so panelX and panelY always work out to 0.
     */
    private static void drawResultDialog(int kind)
    {

        int panelWidth = GameConfig.screenWidth;
        int panelHeight = GameConfig.screenHeight;
        int panelX = (GameConfig.screenWidth - panelWidth) / 2;
        int panelY = (GameConfig.screenHeight - panelHeight) / 2;

        UiRenderer.drawPanel(panelX, panelY, panelWidth, panelHeight, 0);

        if (kind == 1)
        {
            UiRenderer.drawText("你获得的积分为：", panelX + 10, panelY + 10, -1, 0);
            UiRenderer.drawNumber(GameConfig.digitImage1, panelX + 10, panelY + 30, progress.counters[8], 0);
        }

        if (kind == 2)
        {
            UiRenderer.drawText("恭喜你获得成就：", panelX + 10, panelY + 10, -1, 0);
            UiRenderer.drawText(GameConfig.achievementDb[0], panelX + 10, panelY + 30, -1, 0);
        }

        UiRenderer.drawScrollBox("点击上传即可保存至社区并与其他QQ玩家分享！", panelX + 10, panelY + 60, panelWidth - 20, panelHeight, 0, -1, 0);

        UiRenderer.drawText("免费上传", 2, panelY + panelHeight - 20, -1063680, 0);
        UiRenderer.drawText("取消", panelX + panelWidth - 42, panelY + panelHeight - 20, -1063680, 0);
    }

    /**
     * Writes the game save into record name `slot` (1-based). It then updates row slot - 1 of the
     * progress index and saves the global record. A write that threw leaves both as they were.
     */
    private void saveSlotsTo(int slot)
    {
        // A null player or a slot of 0 or below writes nothing, so index 0, the global record, is
        // never used as a game save here.
        if (player == null || slot <= 0)
        {
            return;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try
        {
            // Opening with create set to true makes the store on a slot's first save. The record
            // bytes are built entirely in memory before being written.
            RecordStore store = RecordStore.openRecordStore(saveSlotNames[slot], true);

            out.writeShort((short) player.season);

            out.writeShort((short) player.unitCount);
            // The army's attrs[4] is stored where beginSession reads armyId for loadFormation.
            out.writeShort((short) player.army.attrs[4]);

            // Values are cast to short or byte as they are written, so anything wider is cut to
            // that width on disk.
            for (int i = 1; i < player.unitCount; i++)
            {
                if (player.actors[i] == null)
                {
                    System.out.print("\n保存进度出错，NPC为空。SID：");
                    System.out.print(i);
                }
                for (int j = 0; j < 24; j++)
                {
                    out.writeShort((short) player.actors[i].attrs[j]);
                }

                if (Player.needsExtras(player.actors[i]))
                {
                    for (int j = 0; j < 50; j++)
                    {
                        out.writeShort((short) player.actors[i].stats[j]);
                    }

                    if (player.actors[i].attrs[16] == 2 || player.actors[i].attrs[16] == 3)
                    {
                        for (int j = 0; j < 12; j++)
                        {
                            out.writeByte((byte) player.actors[i].equipIds[j]);
                        }

                        for (int j = 0; j < 14; j++)
                        {
                            out.writeByte((byte) player.actors[i].skillIds[j]);
                        }

                        out.writeByte((byte) player.actors[i].skillCount);
                        int itemCount = player.actors[i].items.size;
                        out.writeByte((byte) itemCount);

                        for (int j = 0; j < itemCount; j++)
                        {
                            for (int k = 0; k < 23; k++)
                            {
                                out.writeShort((short) player.actors[i].items.rows[j][k]);
                            }
                        }
                    }
                }
            }

            out.writeUTF(GameConfig.npcNames[player.army.attrs[4]]);
            out.writeInt(player.gold);
            out.writeInt(player.coins);

            // Exactly 15 grid values are written, and the reader takes the army's grid length from
            // the new Player.
            for (int i = 0; i < 15; i++)
            {
                out.writeShort((short) player.army.grid[i]);
            }

            int levelCount = player.army.skillLevels.length;

            out.writeShort((short) levelCount);

            for (int i = 0; i < levelCount; i++)
            {
                out.writeShort((short) player.army.soldierIds[i]);
            }

            for (int i = 0; i < levelCount; i++)
            {
                out.writeByte(player.army.skillLevels[i]);
            }

            out.writeShort((short) player.army.cols);
            out.writeShort((short) player.army.slotCount);

            for (int i = 0; i < player.army.slotCount; i++)
            {
                for (int j = 0; j < 12; j++)
                {
                    out.writeShort(player.army.cells[i][j]);
                }
            }

            for (int i = 1; i < player.unitCount; i++)
            {
                if (Player.needsExtras(player.actors[i]))
                {
                    out.writeByte((byte) player.actors[i].rank);
                    int linkCount = player.actors[i].subCount;

                    out.writeByte((byte) linkCount);
                    for (int j = 0; j < linkCount; j++)
                    {
                        // Links are written as the linked actor's attrs[0], which the reader uses
                        // as an index into player.actors.
                        out.writeShort((short) player.actors[i].subUnits[j].attrs[0]);
                    }
                }
            }

            for (int i = 0; i < player.flags.length; i++)
            {
                out.writeByte((byte) player.flags[i]);
            }

            out.writeByte((byte) player.progressByte0);
            out.writeByte((byte) player.progressByte1);

            for (int i = 0; i < player.questLog.count; i++)
            {
                out.writeByte((byte) player.questLog.entries[i][3]);
                out.writeByte((byte) player.questLog.entries[i][8]);
            }

            for (int i = 0; i < player.dialog.scriptDefs.length; i++)
            {
                out.writeByte((byte) player.dialog.scriptDefs[i][1]);
            }

            for (int i = 0; i < GameConfig.powerDef.length; i++)
            {
                for (int j = 0; j < GameConfig.powerDef[0].length; j++)
                {
                    out.writeInt(GameConfig.powerDef[i][j]);
                }
            }

            for (int i = 0; i < GameConfig.senceDef.length; i++)
            {
                out.writeByte((byte) GameConfig.senceDef[i][10]);
            }

            for (int i = 0; i < GameConfig.cityFlags.length; i++)
            {
                out.writeByte(GameConfig.cityFlags[i]);
            }

            for (int i = 0; i < GameConfig.unitStates.length; i++)
            {
                out.writeByte(GameConfig.unitStates[i][1]);
            }

            for (int i = 0; i < GameConfig.flags.length; i++)
            {
                out.writeByte(GameConfig.flags[i]);
            }

            out.writeShort((short) GameConfig.stockA);
            out.writeShort((short) GameConfig.stockB);
            out.writeShort((short) GameConfig.stockC);
            out.writeShort((short) GameClock.year);
            out.writeShort((short) GameClock.month);
            out.writeShort((short) GameClock.day);
            out.writeShort((short) GameClock.slot);
            out.writeShort((short) GameConfig.mode);

            for (int i = 0; i < GameConfig.cityDef.length; i++)
            {
                for (int j = 0; j < GameConfig.cityDef[0].length; j++)
                {
                    out.writeShort(GameConfig.cityDef[i][j]);
                }
            }

            for (int i = 0; i < GameConfig.powerDef.length; i++)
            {
                for (int j = 0; j < GameConfig.powerDef[0].length; j++)
                {
                    out.writeShort(GameConfig.powerDef[i][j]);
                }
            }

            out.writeInt(player.turnCount);
            out.writeInt(player.battleCount);
            out.writeInt(player.winCount);
            out.writeInt(player.soldierIndex);
            out.writeInt(player.cityIndex);
            out.writeInt(player.selectedIndex);

            // Eight zero shorts are reserved here, and the reader skips them.
            for (int i = 0; i < 8; i++)
            {
                out.writeShort(0);
            }

            out.writeUTF(GameConfig.playerName);

            out.flush();

            // The first save creates record 1 with addRecord, and later saves overwrite record 1
            // in place.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
            }
            else
            {
                store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            }

            stream.close();
            out.close();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // A failure prints and returns before the slot index is touched, so the slot keeps
            // showing its previous contents.
            ex.printStackTrace();
            return;
        }

        // counters[0] is a running save number shared by all slots. For example, the third save
        // overall, made into slot 2, raises it from 2 to 3 and stores {3, 1, stats[36]} in row 1.
        progress.counters[0]++;
        progress.slots[slot - 1][0] = progress.counters[0];
        progress.slots[slot - 1][1] = 1;
        progress.slots[slot - 1][2] = player.army.stats[36];

        saveGlobal();
    }

    /**
     * Writes counters, every slots row, column 6 of saveData.table, the storyDone bytes and
     * fifteen GameConfig stats into record 1 of saveSlotNames[0]. loadGlobal reads them in the
     * same order. Returns false if anything threw and true otherwise.
     */
    public final boolean saveGlobal()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try
        {
            RecordStore store = RecordStore.openRecordStore(saveSlotNames[0], true);

            // No lengths are written, so loading depends on Progress and the achievement table
            // having the same sizes as when saving. The slots loop uses row 0's length for every
            // row.
            for (int j = 0; j < progress.counters.length; j++)
            {
                out.writeInt(progress.counters[j]);
            }

            for (int i = 0; i < progress.slots.length; i++)
            {
                for (int j = 0; j < progress.slots[0].length; j++)
                {
                    out.writeInt(progress.slots[i][j]);
                }
            }

            for (int i = 0; i < saveData.table.length; i++)
            {
                out.writeInt(saveData.table[i][6]);
            }

            for (int i = 0; i < progress.storyDone.length; i++)
            {
                out.writeByte(progress.storyDone[i]);
            }

            out.writeInt(GameConfig.stat0);
            out.writeInt(GameConfig.stat1);
            out.writeInt(GameConfig.stat2);
            out.writeInt(GameConfig.stat3);
            out.writeInt(GameConfig.stat4);
            out.writeInt(GameConfig.stat5);
            out.writeInt(GameConfig.stat6);
            out.writeInt(GameConfig.stat7);
            out.writeInt(GameConfig.stat8);
            out.writeInt(GameConfig.stat9);
            out.writeInt(GameConfig.stat10);
            out.writeInt(GameConfig.stat11);
            out.writeInt(GameConfig.stat12);
            out.writeInt(GameConfig.stat13);
            out.writeInt(GameConfig.stat14);

            out.flush();

            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
            }
            else
            {
                store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            }

            stream.close();
            out.close();
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Opens without creating the store, so on a first run with no global record the open throws.
     * The exception is caught, and progress and saveData stay as constructed. Fields are read in
     * saveGlobal's order.
     */
    private boolean loadGlobal()
    {
        try
        {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(saveSlotNames[0], false)).getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);

                ByteArrayInputStream stream = new ByteArrayInputStream(record);

                DataInputStream in = new DataInputStream(stream);

                for (int j = 0; j < progress.counters.length; j++)
                {
                    progress.counters[j] = in.readInt();
                }

                for (int i = 0; i < progress.slots.length; i++)
                {
                    for (int j = 0; j < progress.slots[0].length; j++)
                    {
                        progress.slots[i][j] = in.readInt();
                    }
                }

                for (int i = 0; i < saveData.table.length; i++)
                {
                    saveData.table[i][6] = in.readInt();
                }

                for (int i = 0; i < progress.storyDone.length; i++)
                {
                    progress.storyDone[i] = in.readByte();
                }

                GameConfig.stat0 = in.readInt();
                GameConfig.stat1 = in.readInt();
                GameConfig.stat2 = in.readInt();
                GameConfig.stat3 = in.readInt();
                GameConfig.stat4 = in.readInt();
                GameConfig.stat5 = in.readInt();
                GameConfig.stat6 = in.readInt();
                GameConfig.stat7 = in.readInt();
                GameConfig.stat8 = in.readInt();
                GameConfig.stat9 = in.readInt();
                GameConfig.stat10 = in.readInt();
                GameConfig.stat11 = in.readInt();
                GameConfig.stat12 = in.readInt();
                GameConfig.stat13 = in.readInt();
                GameConfig.stat14 = in.readInt();

                stream.close();
                in.close();
            }

            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
        return false;
    }
}
