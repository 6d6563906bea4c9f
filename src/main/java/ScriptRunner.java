/*
 * Runs event scripts driven by data. A definition table, loaded once, says when each script may
 * start. Each started script is a table of integer rows that step runs one op at a time until an
 * op waits on dialog, a choice, movement, animation or a timer. The trigger finders scan the
 * definitions by trigger kind and route, filter them through checkConditions, and return a script
 * number that startScript then loads along with its dialog text split into lines. step, onKey and
 * draw share pc, the wait counters and the banner, box, dialog and choice flags: step sets them,
 * onKey releases dialog and choice waits or moves pc to a chosen branch, and draw renders
 * whichever one is active.
 */
import javax.microedition.lcdui.Image;

/**
 * step, onKey and draw do nothing while scriptId is 0, and startScript refuses while it is
 * nonzero, so at most one script is loaded at a time.
 */
final class ScriptRunner {
    /**
     * Used only to type dialog text and to ask whether the typed dialog may close.
     */
    private UiRenderer canvas;
    private static String scriptPath = "/script/";
    private static String dialogExt = ".dlg";
    private static String scriptExt = ".spt";
    /**
     * One row per script, indexed by script number and skipped at row 0 by the finders. Columns as
     * used here: 0 script number, 1 run state, 2 trigger kind, 3 trigger parameter, 4 condition
     * kind, 5 and 6 condition parameters, 7 prerequisite script, 8 initial clearFlag, 9 route
     * restriction.
     */
    public int[][] scriptDefs;
    /**
     * Row in texts shown by the banner, box, dialog or choice prompt; it is taken from column 6 of
     * the op that set it.
     */
    private int textId;
    /**
     * Name drawn above the dialog; null means the dialog has no speaker line.
     */
    private String speaker;
    /**
     * images, anims and animSprites are sized count + 1 by allocAssets, so slots run from 1 and
     * slot 0 stays unused.
     */
    private Image[] images;
    private Anim[] anims;
    private AnimController[] animSprites;
    private int scriptId;
    /**
     * Index of the row to execute next; every op is followed by ++pc, so jumps store their target
     * minus one.
     */
    private int pc;
    /**
     * Rows of the loaded script: column 0 is the opcode, columns 1 to 5 are operands, column 6 is
     * a text line id. Rows may be rewritten during the run, through the 8888/9999 markers and op
     * 35.
     */
    private int[][] script;
    /**
     * Counts step calls since the last banner or dialog op; draw uses it to scroll the text box
     * and to delay the portrait.
     */
    private int tick;
    private int speakerSide;
    private int portraitId;
    /**
     * While positive, step spends one call lowering it instead of running an op.
     */
    private int waitFrames;
    /**
     * dialogOpen blocks step until onKey confirms and the canvas reports the text done;
     * dialogActive only tells draw to render the dialog.
     */
    private int dialogOpen;
    private int dialogActive;
    private int bannerActive;
    private int boxActive;
    /**
     * Incremented by move ops 1 and 2 and never decremented in this class; step runs nothing while
     * it is positive.
     */
    public int pendingCount;
    /**
     * Nonzero once op 28 has placed a sprite; it makes step wait for playing sprites and lets draw
     * render them.
     */
    private int spriteId;
    public int anchor;
    /**
     * Nonzero while a choice menu is open; step waits and onKey moves the selection or takes the
     * chosen branch.
     */
    private int choiceMode;
    /**
     * When 1, draw fills the screen before drawing; it starts from definition column 8 and op 13
     * can change it.
     */
    private int clearFlag;
    private int bannerStyle;
    /**
     * Row 0 holds the current selection (from 1) and the option count; rows 1 onward hold each
     * option's jump target and text id.
     */
    private int[][] choices;
    /**
     * Indexed by text line id; op 4 copies a non-null entry over that line of texts before it is
     * shown.
     */
    public String[] overrideText;
    private String[] texts;
    /**
     * Speaker used by op 4 when its row names no actor; startScript resets it to 0.
     */
    public int defaultActor;
    /**
     * Camera position in pixels, set by op 18 from tile coordinates and clamped to the map.
     */
    public int posX;
    public int posY;
    /**
     * step executes no ops while this is positive; op 18 sets it when it locks the camera, and the
     * field sets -1 once the view has arrived, which keeps the lock until op 18 unlocks it.
     */
    public int posLockedFlag;
    /**
     * Scratch values for ops 31 to 35; no op writes index 0, and the registers are not cleared
     * between scripts.
     */
    private int[] registers;

    public ScriptRunner() {
        this.scriptId = 0;
        this.pc = 0;
        this.tick = 0;
        this.speakerSide = 0;
        this.waitFrames = 0;
        this.dialogOpen = 0;
        this.dialogActive = 0;
        this.bannerActive = 0;
        this.boxActive = 0;
        this.pendingCount = 0;
        this.spriteId = 0;
        this.anchor = 0;
        this.choiceMode = 0;
        this.clearFlag = 0;
        this.bannerStyle = 0;
        // Nine rows give a header plus room for up to eight options.
        this.choices = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        this.overrideText = new String[30];
        // Sixty-five entries allow register indices 0 to 64, of which the ops write 1 to 64.
        this.registers = new int[65];
    }

    /**
     * Must run before any trigger, start or step call, since all of them index scriptDefs.
     */
    public final void init(final UiRenderer uiRenderer) {
        this.canvas = uiRenderer;
        this.scriptDefs = ResourceLoader.loadTable("/db/ScriptDef.dat");
        this.scriptId = 0;
    }

    /**
     * Returns id when that definition has never run (state 0) and its conditions hold; otherwise
     * returns 0, which the other methods treat as no script.
     */
    public final int triggerById(final Player player, final int id) {
        if (id == 0 || this.scriptDefs[id][1] != 0) {
            return 0;
        }
        if (this.checkConditions(player, id) == 1) {
            return id;
        }
        return 0;
    }

    /**
     * Looks for a script of trigger kind 0 whose column 3 names the player's current map. The
     * route check passes when column 9 is 0 or negative, or equals GameConfig.routeId.
     */
    public final int findTriggerOnEnter(final Player player) {
        for (int i = 1; i < this.scriptDefs.length; ++i) {
            if ((this.scriptDefs[i][9] <= 0 || this.scriptDefs[i][9] == GameConfig.routeId) && this.scriptDefs[i][1] <= 0 && this.scriptDefs[i][2] == 0 && this.scriptDefs[i][3] == player.mapId) {
                // The number from column 0 is used as a row index by checkConditions and
                // startScript, so it refers to a row in this same table.
                final int scriptNo = this.scriptDefs[i][0];
                if (this.checkConditions(player, scriptNo) == 1) {
                    return scriptNo;
                }
                continue;
            }
        }
        return 0;
    }

    /**
     * Same scan as on map entry, but for trigger kind 2 matching target against column 3; the
     * first row in table order whose conditions pass wins.
     */
    public final int findTriggerByTarget(final Player player, final int target) {
        for (int i = 1; i < this.scriptDefs.length; ++i) {
            if ((this.scriptDefs[i][9] <= 0 || this.scriptDefs[i][9] == GameConfig.routeId) && this.scriptDefs[i][1] <= 0 && this.scriptDefs[i][2] == 2 && this.scriptDefs[i][3] == target) {
                final int scriptNo = this.scriptDefs[i][0];
                if (this.checkConditions(player, scriptNo) == 1) {
                    return scriptNo;
                }
                continue;
            }
        }
        return 0;
    }

    /**
     * Kind 3 rows fire when value has reached the threshold in column 3: with a threshold of 5,
     * value 7 matches and value 4 does not.
     */
    public final int findTriggerAtLeast(final Player player, final int value) {
        for (int i = 1; i < this.scriptDefs.length; ++i) {
            if ((this.scriptDefs[i][9] <= 0 || this.scriptDefs[i][9] == GameConfig.routeId) && this.scriptDefs[i][1] <= 0 && this.scriptDefs[i][2] == 3 && value >= this.scriptDefs[i][3]) {
                final int scriptNo = this.scriptDefs[i][0];
                if (this.checkConditions(player, scriptNo) == 1) {
                    return scriptNo;
                }
                continue;
            }
        }
        return 0;
    }

    /**
     * Kind 4 rows have no parameter, so the first eligible row in table order whose conditions
     * hold is returned.
     */
    public final int findTriggerOnEvent(final Player player) {
        for (int i = 1; i < this.scriptDefs.length; ++i) {
            if ((this.scriptDefs[i][9] <= 0 || this.scriptDefs[i][9] == GameConfig.routeId) && this.scriptDefs[i][1] <= 0 && this.scriptDefs[i][2] == 4) {
                final int scriptNo = this.scriptDefs[i][0];
                if (this.checkConditions(player, scriptNo) == 1) {
                    return scriptNo;
                }
                continue;
            }
        }
        return 0;
    }

    /**
     * Kind 5 rows match when column 3 equals itemId.
     */
    public final int findTriggerByItem(final Player player, final int itemId) {
        for (int i = 1; i < this.scriptDefs.length; ++i) {
            if ((this.scriptDefs[i][9] <= 0 || this.scriptDefs[i][9] == GameConfig.routeId) && this.scriptDefs[i][1] <= 0 && this.scriptDefs[i][2] == 5 && this.scriptDefs[i][3] == itemId) {
                final int scriptNo = this.scriptDefs[i][0];
                if (this.checkConditions(player, scriptNo) == 1) {
                    return scriptNo;
                }
                continue;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the definition may start and 0 otherwise. It first rejects a script that has
     * started, or whose prerequisite has not reached state 2, then runs the test chosen by column
     * 4 with the operands in columns 5 and 6. An unknown kind returns 0.
     */
    public final int checkConditions(final Player player, final int id) {
        boolean firstOk = true;
        boolean secondOk = true;
        // Any positive state, whether running (1) or finished, blocks a second start.
        if (this.scriptDefs[id][1] > 0) {
            return 0;
        }
        // a prerequisite script must have finished first
        if (this.scriptDefs[id][7] > 0 && this.scriptDefs[this.scriptDefs[id][7]][1] < 2) {
            return 0;
        }
        // Each case returns 1 on success; a failed case breaks out to the final return 0.
        switch (this.scriptDefs[id][4]) {
            case 0: {
                return 1;
            }
            case 1: {
                // Kind 1: the player must be on the map named in column 5.
                if (this.scriptDefs[id][5] == player.mapId) {
                    return 1;
                }
                break;
            }
            case 2: {
                // Kind 2: each nonzero script id in column 5 or 6 must have state exactly 2, so a
                // script left at 1 or set to 3 fails this test.
                if (this.scriptDefs[id][5] > 0 && this.scriptDefs[this.scriptDefs[id][5]][1] != 2) {
                    firstOk = false;
                }
                if (this.scriptDefs[id][6] > 0 && this.scriptDefs[this.scriptDefs[id][6]][1] != 2) {
                    secondOk = false;
                }
                if (firstOk && secondOk) {
                    return 1;
                }
                break;
            }
            case 3: {
                // Kind 3: the hero's bag must hold at least column 6 of the item in column 5.
                if (player.army.items.countItem(this.scriptDefs[id][5]) >= this.scriptDefs[id][6]) {
                    return 1;
                }
                break;
            }
            case 4: {
                if (this.scriptDefs[id][5] > 0) {
                    // Kind 4: the quests in columns 5 and 6 must be finished; a zero column counts
                    // as met.
                    firstOk = player.questLog.isFinished(this.scriptDefs[id][5]);
                }
                if (this.scriptDefs[id][6] > 0) {
                    secondOk = player.questLog.isFinished(this.scriptDefs[id][6]);
                }
                if (firstOk && secondOk) {
                    return 1;
                }
                break;
            }
            case 5: {
                if (this.scriptDefs[id][5] > 0) {
                    firstOk = false;
                    // Kind 5: each nonzero actor id must match attrs[0] of some current party
                    // member.
                    for (int i = 0; i < player.army.subCount; ++i) {
                        if (player.army.subUnits[i].attrs[0] == this.scriptDefs[id][5]) {
                            firstOk = true;
                            break;
                        }
                    }
                }
                if (this.scriptDefs[id][6] > 0) {
                    secondOk = false;
                    for (int j = 0; j < player.army.subCount; ++j) {
                        if (player.army.subUnits[j].attrs[0] == this.scriptDefs[id][6]) {
                            secondOk = true;
                            break;
                        }
                    }
                }
                if (firstOk && secondOk) {
                    return 1;
                }
                break;
            }
            case 6: {
                // Kind 6: hero flag at index column 5 must be at least column 6.
                if (player.army.flags[this.scriptDefs[id][5]] >= this.scriptDefs[id][6]) {
                    return 1;
                }
                break;
            }
            case 7: {
                // Kind 7: passes while the quest in column 5 has not been accepted.
                if (!player.questLog.isAccepted(this.scriptDefs[id][5])) {
                    return 1;
                }
                break;
            }
            case 8: {
                if (this.scriptDefs[id][5] > 0) {
                    // Kind 8: some party member with the actor id in column 5 must have attrs[21]
                    // at least column 6; a zero id fails.
                    for (int k = 0; k < player.army.subCount; ++k) {
                        if (player.army.subUnits[k].attrs[0] == this.scriptDefs[id][5] && player.army.subUnits[k].attrs[21] >= this.scriptDefs[id][6]) {
                            return 1;
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (this.scriptDefs[id][5] > 0) {
                    // Kind 9: passes only while neither nonzero quest id is known to the quest
                    // log.
                    firstOk = !player.questLog.isKnown(this.scriptDefs[id][5]);
                }
                if (this.scriptDefs[id][6] > 0) {
                    secondOk = !player.questLog.isKnown(this.scriptDefs[id][6]);
                }
                if (firstOk && secondOk) {
                    return 1;
                }
                break;
            }
            case 10: {
                int matched = 0;
                // Kind 10: column 5 value 0 always passes, 1 needs story phase 20, 2 needs story
                // phase 30; other values fail.
                if (this.scriptDefs[id][5] == 0) {
                    matched = 1;
                }
                else if (GameConfig.storyPhase == 20 && this.scriptDefs[id][5] == 1) {
                    matched = 1;
                }
                else if (GameConfig.storyPhase == 30 && this.scriptDefs[id][5] == 2) {
                    matched = 1;
                }
                if (matched != 0) {
                    return 1;
                }
                break;
            }
            case 11: {
                final int otherId = this.scriptDefs[id][5];
                // Kind 11: another script's state must equal column 6 exactly, so a 0 there asks
                // that the other script has not started.
                if (this.scriptDefs[otherId][1] == this.scriptDefs[id][6]) {
                    return 1;
                }
                break;
            }
            case 12: {
                final int actorId = this.scriptDefs[id][5];
                if (actorId <= 0) {
                    return 0;
                }
                // Kind 12: actor attrs[13] must equal column 6; op 29 sets that attribute to 1
                // when it places an actor.
                if (player.actors[actorId].attrs[13] == this.scriptDefs[id][6]) {
                    return 1;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * True while a script is loaded; it becomes false when stopScript runs or step passes the last
     * row.
     */
    public final boolean isRunning() {
        if (this.scriptId > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 and loads the script, or returns 0 when id is not positive, the definition has
     * started already, or another script is running. The state is set to 1 at once, so the same
     * definition cannot start twice.
     */
    public final int startScript(final int id) {
        if (id <= 0 || this.scriptDefs[id][1] > 0 || this.scriptId > 0) {
            return 0;
        }
        this.scriptDefs[id][1] = 1;
        // The op table and the dialog text are both found by script id under the same folder,
        // differing only in extension.
        this.script = ResourceLoader.loadTable(ScriptRunner.scriptPath + String.valueOf(id) + ScriptRunner.scriptExt);
        this.scriptId = id;
        this.pc = 0;
        UiRenderer.loadText(ScriptRunner.scriptPath + String.valueOf(id) + ScriptRunner.dialogExt);
        // Each line of the dialog file becomes one texts entry, addressed by column 6 of the rows.
        this.texts = UiRenderer.splitLines(UiRenderer.loadedText);
        this.defaultActor = 0;
        this.waitFrames = 0;
        this.dialogOpen = 0;
        this.dialogActive = 0;
        this.bannerActive = 0;
        this.boxActive = 0;
        this.pendingCount = 0;
        this.spriteId = 0;
        this.anchor = 0;
        this.choiceMode = 0;
        this.textId = 0;
        // Each definition chooses whether its script starts on a screen that is cleared every
        // frame.
        this.clearFlag = this.scriptDefs[id][8];
        this.posX = 0;
        this.posY = 0;
        // Choice rows are zeroed so a previous menu's targets cannot leak into this script.
        for (int i = 0; i < this.choices.length; ++i) {
            this.choices[i][0] = 0;
            this.choices[i][1] = 0;
        }
        System.out.print("\n Script Run: ");
        System.out.print(id);
        System.out.print(" ==============================\n");
        return 1;
    }

    /**
     * Drops the previous asset arrays, then sizes new ones; a count of 0 leaves that array null,
     * so later picture, animation or sprite ops need a nonzero count here first.
     */
    private void allocAssets(final int imageCount, final int animCount, final int spriteCount) {
        this.images = null;
        this.anims = null;
        this.animSprites = null;
        if (imageCount > 0) {
            this.images = new Image[imageCount + 1];
        }
        if (animCount > 0) {
            this.anims = new Anim[animCount + 1];
        }
        if (spriteCount > 0) {
            this.animSprites = new AnimController[spriteCount + 1];
        }
    }

    private void loadPicture(final int slot, final int picId) {
        // slot is not range checked here; it must be between 1 and the image count given to op 25.
        this.images[slot] = UiRenderer.loadImage("/pic/" + String.valueOf(picId) + GameConfig.assetSuffix);
    }

    private void loadAnimation(final int animSlot, final int spriteSlot, final int animId) {
        // Slots outside 1 to length - 1 are ignored, so slot 0 is never used.
        if (animSlot <= 0 || animSlot >= this.anims.length || spriteSlot <= 0 || spriteSlot >= this.animSprites.length) {
            return;
        }
        // An animation loaded once in a slot is shared; later calls for the same slot only add new
        // controllers, even when animId differs.
        if (this.anims[animSlot] == null) {
            this.anims[animSlot] = new Anim();
            this.anims[animSlot].load("/anim/am" + String.valueOf(animId) + ".anu");
            this.anims[animSlot].setImage(0, UiRenderer.loadImage("/anim/am" + String.valueOf(animId) + GameConfig.assetSuffix));
        }
        (this.animSprites[spriteSlot] = new AnimController(this.anims[animSlot])).setOffset(-800, -800);
    }

    /**
     * Runs the loaded script for one frame. It returns 0 after waiting or running ops, 1 when op 1
     * ends the script with column 2 equal to 1, and 2 to 11 when op 1 hands the caller a follow-up
     * action. Ops run one per call unless a move op in mode 2 asks for the next row in the same
     * frame.
     */
    public final int step(final Player player) {
        if (this.scriptId <= 0) {
            return 0;
        }
        // Running past the last row clears scriptId without calling stopScript, so the definition
        // keeps state 1 and the assets and flags are left as they are.
        if (this.pc >= this.script.length) {
            this.scriptId = 0;
            this.pc = 1;
            return 0;
        }
        // tick grows even while step is waiting, which lets draw animate the box and delay the
        // portrait.
        ++this.tick;
        // Dialog, pending actor moves and an open choice menu all hold the script until something
        // outside step clears them.
        if (this.dialogOpen > 0 || this.pendingCount > 0 || this.choiceMode > 0) {
            return 0;
        }
        if (this.posLockedFlag > 0) {
            return 0;
        }
        // Every sprite still playing is told to play backward, and step waits until none are
        // playing.
        if (this.spriteId > 0 && this.animSprites != null) {
            int active = 0;
            for (int i = 0; i < this.animSprites.length; ++i) {
                if (this.animSprites[i] != null && this.animSprites[i].playing) {
                    this.animSprites[i].startBackward();
                    ++active;
                }
            }
            if (active > 0) {
                return 0;
            }
        }
        // With waitFrames 40, step returns early on 40 calls and runs the next row on the 41st.
        if (this.waitFrames > 0) {
            --this.waitFrames;
            return 0;
        }
        // Set by an op that wants the following row run in the same call.
        int runNext = 0;
        do {
            // Prints the row number and its first six columns as a trace.
            System.out.print(this.pc);
            System.out.print("  ");
            System.out.print(this.script[this.pc][0]);
            System.out.print("  ");
            System.out.print(this.script[this.pc][1]);
            System.out.print("  ");
            System.out.print(this.script[this.pc][2]);
            System.out.print("  ");
            System.out.print(this.script[this.pc][3]);
            System.out.print("  ");
            System.out.print(this.script[this.pc][4]);
            System.out.print("  ");
            System.out.print(this.script[this.pc][5]);
            System.out.print("\n");
            runNext = 0;
            // 8888 stands for the hero, 9999 for the current actor
            for (int j = 1; j < 6; ++j) {
                // The substitution is written into the loaded row, so it holds for the rest of
                // this run; a 9999 resolves to the current actor at the moment the row first runs.
                if (this.script[this.pc][j] == 8888) {
                    this.script[this.pc][j] = player.army.attrs[0];
                }
                if (this.script[this.pc][j] == 9999) {
                    this.script[this.pc][j] = player.currentActor;
                }
            }
            // Unknown opcodes do nothing, and pc still advances past them.
            switch (this.script[this.pc][0]) {
                case 1: {
                    // Op 1 ends the script with the state in column 1 and clears the hero's path,
                    // then either returns 1 or carries out the sub-action in column 3.
                    this.stopScript(this.script[this.pc][1]);
                    player.army.path = null;
                    player.army.pathIndex = 0;
                    if (this.script[this.pc][2] == 1) {
                        return 1;
                    }
                    // Sub-actions 1 to 4 act at once and fall back to return 0; 8 to 17 return
                    // codes 2 to 11 for the caller, after some of them set currentActor,
                    // targetMapId or menuParam from column 4.
                    switch (this.script[this.pc][3]) {
                        case 1: {
                            player.openPanel(this.script[this.pc][4]);
                            break;
                        }
                        case 2: {
                            player.restParty();
                            break;
                        }
                        case 3: {
                            // A failed save shows the notice text as a toast.
                            if (player.saveGame() == 0) {
                                UiRenderer.showToast(GameConfig.noticeText);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            player.openStorage();
                            break;
                        }
                        case 8: {
                            if (this.script[this.pc][4] > 0) {
                                player.currentActor = this.script[this.pc][4];
                            }
                            return 2;
                        }
                        case 9: {
                            if (this.script[this.pc][4] > 0) {
                                player.currentActor = this.script[this.pc][4];
                            }
                            return 3;
                        }
                        case 10: {
                            if (this.script[this.pc][4] > 0) {
                                player.currentActor = this.script[this.pc][4];
                            }
                            return 4;
                        }
                        case 11: {
                            if (this.script[this.pc][4] > 0) {
                                // With no map in column 4, the current actor's attrs[8] is used,
                                // the same attribute op 15 warps to.
                                player.targetMapId = this.script[this.pc][4];
                            }
                            else {
                                player.targetMapId = player.actors[player.currentActor].attrs[8];
                            }
                            return 5;
                        }
                        case 12: {
                            if (this.script[this.pc][4] > 0) {
                                player.currentActor = this.script[this.pc][4];
                            }
                            return 6;
                        }
                        case 13: {
                            return 7;
                        }
                        case 14: {
                            return 8;
                        }
                        case 15: {
                            return 9;
                        }
                        case 16: {
                            if (this.script[this.pc][4] > 0) {
                                player.menuParam = this.script[this.pc][4];
                            }
                            return 10;
                        }
                        case 17: {
                            return 11;
                        }
                    }
                    break;
                }
                case 2: {
                    // Op 2 shows a timed banner or, when column 3 is 1, a scrolling text box
                    // instead.
                    this.bannerActive = 1;
                    this.dialogActive = 0;
                    this.choiceMode = 0;
                    // Shows for 40 frames unless column 1 gives a positive duration.
                    this.waitFrames = 40;
                    this.textId = this.script[this.pc][6];
                    if (this.script[this.pc][1] > 0) {
                        this.waitFrames = this.script[this.pc][1];
                    }
                    this.bannerStyle = this.script[this.pc][2];
                    if ((this.boxActive = this.script[this.pc][3]) == 1) {
                        this.bannerActive = 0;
                    }
                    // Resets tick so the box scroll starts from the screen bottom.
                    this.tick = 0;
                    break;
                }
                case 3: {
                    // Op 3 opens a dialog whose speaker name comes from npcNames through the
                    // actor's attrs[4]; actor 0 gives no name.
                    this.dialogActive = 1;
                    this.boxActive = 0;
                    this.bannerActive = 0;
                    this.choiceMode = 0;
                    this.dialogOpen = 1;
                    this.textId = this.script[this.pc][6];
                    final int actorId = this.script[this.pc][1];
                    if (actorId == 0) {
                        this.speaker = null;
                    }
                    else {
                        // npcNames is indexed by the actor's attrs[4], not by the actor id
                        // itself.
                        this.speaker = GameConfig.npcNames[player.actors[actorId].attrs[4]];
                    }
                    this.portraitId = this.script[this.pc][2];
                    this.speakerSide = this.script[this.pc][3];
                    this.tick = 0;
                    break;
                }
                case 4: {
                    // Op 4 is like op 3, but npcNames is indexed by the actor id directly,
                    // falling back to defaultActor when column 1 is 0.
                    this.dialogActive = 1;
                    this.boxActive = 0;
                    this.bannerActive = 0;
                    this.choiceMode = 0;
                    this.dialogOpen = 1;
                    this.textId = this.script[this.pc][6];
                    int actorId = this.script[this.pc][1];
                    if (actorId == 0) {
                        actorId = this.defaultActor;
                    }
                    if (actorId == 0) {
                        this.speaker = null;
                    }
                    else {
                        this.speaker = GameConfig.npcNames[actorId];
                    }
                    if ((this.portraitId = this.script[this.pc][2]) == 0) {
                        this.portraitId = 0;
                    }
                    this.speakerSide = this.script[this.pc][3];
                    final int lineId = this.script[this.pc][6];
                    // A non-null override replaces that line in texts for the rest of this script,
                    // since texts is only reloaded by startScript.
                    if (this.overrideText[lineId] != null) {
                        this.texts[lineId] = this.overrideText[lineId];
                        break;
                    }
                    break;
                }
                case 5: {
                    // Op 5 copies stats 44 and 45 into stats 34 and 35 for the actor, for its
                    // members when column 2 is 1, and copies each skill's column 5 into column 4
                    // for the hero when column 3 is 1.
                    final int actorId = this.script[this.pc][1];
                    if (actorId <= 0) {
                        break;
                    }
                    player.actors[actorId].stats[34] = player.actors[actorId].stats[44];
                    player.actors[actorId].stats[35] = player.actors[actorId].stats[45];
                    if (this.script[this.pc][2] == 1) {
                        // Starts at member 1, so member 0 is covered only by the actor's own copy
                        // above.
                        for (int k = 1; k < player.actors[actorId].subCount; ++k) {
                            player.actors[actorId].subUnits[k].stats[34] = player.actors[actorId].subUnits[k].stats[44];
                            player.actors[actorId].subUnits[k].stats[35] = player.actors[actorId].subUnits[k].stats[45];
                        }
                    }
                    if (this.script[this.pc][3] == 1 && actorId == player.army.attrs[0]) {
                        for (int l = 0; l < player.army.skillCount; ++l) {
                            player.army.skills[l][4] = player.army.skills[l][5];
                        }
                        break;
                    }
                    break;
                }
                case 6: {
                    // Op 6 moves an actor, in the way chosen by column 5, to the map and
                    // coordinates in columns 2 to 4.
                    int actorId = this.script[this.pc][1];
                    if (actorId == 0) {
                        actorId = player.currentActor;
                    }
                    if (this.script[this.pc][5] == 0) {
                        player.moveActor(player.actors[actorId], this.script[this.pc][2], this.script[this.pc][3], this.script[this.pc][4]);
                        break;
                    }
                    if (this.script[this.pc][5] == 1 || this.script[this.pc][5] == 2) {
                        // Modes 1 and 2 give the actor command 8 with target coordinates and raise
                        // pendingCount, so step waits until that count is lowered.
                        player.actors[actorId].command[0] = 8;
                        player.actors[actorId].command[2] = this.script[this.pc][3];
                        player.actors[actorId].command[3] = this.script[this.pc][4];
                        player.actors[actorId].path = null;
                        ++this.pendingCount;
                        // mode 2 goes on with the next op in the same frame
                        if (this.script[this.pc][5] == 2) {
                            runNext = 1;
                            break;
                        }
                        break;
                    }
                    else if (this.script[this.pc][5] == 9) {
                        // Mode 9 calls moveActor on actor 0 with all zeros.
                        player.moveActor(player.actors[0], 0, 0, 0);
                        break;
                    }
                    break;
                }
                case 7: {
                    // Op 7 sets the sprite action of the actor, or of the current actor when
                    // column 1 is 0.
                    int actorId = this.script[this.pc][1];
                    if (actorId == 0) {
                        actorId = player.currentActor;
                    }
                    player.actors[actorId].anim.setFrame(this.script[this.pc][2]);
                    break;
                }
                case 8: {
                    // Op 8 writes one value: column 2 picks the target store, column 3 the index,
                    // column 4 the mode (0 set, 1 add, 2 subtract), column 5 the amount. For
                    // example, row 8, 0, 7, 1, 0, 50 adds 50 gold; other modes change nothing.
                    int actorId = this.script[this.pc][1];
                    if (actorId == 0) {
                        actorId = player.currentActor;
                    }
                    final int index = this.script[this.pc][3];
                    switch (this.script[this.pc][2]) {
                        case 1: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].attrs[index] = this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].attrs[index] += this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].attrs[index] -= this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].stats[index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].stats[index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].stats[index] -= this.script[this.pc][5];
                            }
                            // Stats changes are followed by refreshStats so values derived from
                            // stats match the new one.
                            Player.refreshStats(player.actors[actorId]);
                            break;
                        }
                        case 3: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].slots[index] = this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (this.script[this.pc][4] == 0) {
                                // Flags hold bytes, so the value wraps: setting 200 stores -56.
                                player.actors[actorId].flags[index] = (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].flags[index] += (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].flags[index] -= (byte)this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].extras[index] = this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].extras[index] += this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].extras[index] -= this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (this.script[this.pc][4] == 0) {
                                player.gold = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.gold += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.gold -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 8: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].memberLimit = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].memberLimit += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].memberLimit -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 9: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].skillLimit = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].skillLimit += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].skillLimit -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 10: {
                            if (this.script[this.pc][4] == 0) {
                                // Target 10 writes a shared progress value and ignores the actor.
                                GameCanvas.progress.counters[index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameCanvas.progress.counters[index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameCanvas.progress.counters[index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 11: {
                            if (this.script[this.pc][4] == 0) {
                                // Target 11 writes column 1 of unitStates row index, while target 15
                                // below writes unitStates[actorId][index].
                                GameConfig.unitStates[index][1] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.unitStates[index][1] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.unitStates[index][1] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 12: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.flags[index] = (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                GameConfig.flags[index] += (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                GameConfig.flags[index] -= (byte)this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 13: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.actorVars[actorId][index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.actorVars[actorId][index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.actorVars[actorId][index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 14: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.actorStats[actorId][index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.actorStats[actorId][index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.actorStats[actorId][index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 15: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.unitStates[actorId][index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.unitStates[actorId][index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.unitStates[actorId][index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    // Op 9 advances the game clock by days, slots and ticks, skipping each zero or
                    // negative column.
                    if (this.script[this.pc][1] > 0) {
                        GameClock.advanceDays(this.script[this.pc][1]);
                    }
                    if (this.script[this.pc][2] > 0) {
                        GameClock.advanceSlots(this.script[this.pc][2]);
                    }
                    if (this.script[this.pc][3] > 0) {
                        GameClock.advanceTicks(this.script[this.pc][3]);
                        break;
                    }
                    break;
                }
                case 10: {
                    // Op 10 opens a menu with the option count from column 1 and the prompt from
                    // column 6, with the selection starting at the first option.
                    this.choiceMode = 1;
                    this.bannerActive = 0;
                    this.dialogActive = 0;
                    this.choices[0][0] = 1;
                    this.choices[0][1] = this.script[this.pc][1];
                    this.textId = this.script[this.pc][6];
                    // each option follows as its own row: jump target and text id
                    for (int option = 1; option <= this.choices[0][1]; ++option) {
                        // With 3 options, pc moves to each of the next 3 rows in turn and ends on
                        // the last one, so the ++pc after the switch skips all the option rows.
                        ++this.pc;
                        this.choices[option][0] = this.script[this.pc][1];
                        this.choices[option][1] = this.script[this.pc][6];
                    }
                    break;
                }
                // Op 12 jumps: a target of 20 sets pc to 19, and the increment after the switch
                // lands on row 20.
                case 12: {
                    // jumps store target - 1 since pc is incremented after each op
                    this.pc = this.script[this.pc][1] - 1;
                    break;
                }
                case 13: {
                    // Op 13 sets up screen effects: the two table inits, clearFlag set (1) or
                    // cleared (2), an optional wait, and a reset of all overlays when column 5 is
                    // positive.
                    if (this.script[this.pc][1] == 1) {
                        UiRenderer.initColorTable();
                    }
                    if (this.script[this.pc][2] == 1) {
                        UiRenderer.initOffsetTable();
                    }
                    if (this.script[this.pc][3] == 1) {
                        this.clearFlag = 1;
                    }
                    if (this.script[this.pc][3] == 2) {
                        this.clearFlag = 0;
                    }
                    if (this.script[this.pc][4] > 0) {
                        this.waitFrames = this.script[this.pc][4];
                    }
                    if (this.script[this.pc][5] > 0) {
                        this.bannerActive = 0;
                        this.dialogActive = 0;
                        this.spriteId = 0;
                        this.choiceMode = 0;
                        this.boxActive = 0;
                        break;
                    }
                    break;
                }
                case 14: {
                    // Op 14 moves column 4 of the item in column 3 from the giver to the receiver;
                    // either side may be 0 to only add or only remove.
                    final int receiverId = this.script[this.pc][1];
                    final int giverId = this.script[this.pc][2];
                    if (receiverId > 0) {
                        player.actors[receiverId].items.addItem(this.script[this.pc][3], this.script[this.pc][4]);
                    }
                    if (giverId > 0) {
                        player.actors[giverId].items.selectItem(this.script[this.pc][3], this.script[this.pc][4]);
                        break;
                    }
                    break;
                }
                case 15: {
                    // Op 15 ends the script with the state in column 4 before warping, so no later
                    // row of this script runs.
                    this.stopScript(this.script[this.pc][4]);
                    if (this.script[this.pc][5] == 0) {
                        player.warpTo(1, this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
                        break;
                    }
                    // With column 5 nonzero, the warp goes to the map and position stored in the
                    // current actor's attrs 8, 9 and 10.
                    final int actorId = player.currentActor;
                    player.warpTo(1, player.actors[actorId].attrs[8], player.actors[actorId].attrs[9], player.actors[actorId].attrs[10]);
                    break;
                }
                case 16: {
                    // Op 16 can force another definition's state, making it startable again at 0
                    // or finished for the checks that need 2, and can set a quest's state.
                    if (this.script[this.pc][1] > 0) {
                        this.scriptDefs[this.script[this.pc][1]][1] = this.script[this.pc][2];
                    }
                    if (this.script[this.pc][3] > 0) {
                        player.questLog.setState(this.script[this.pc][3], this.script[this.pc][4]);
                        break;
                    }
                    break;
                }
                case 17: {
                    // Op 17 accepts a quest only while its status is 0, completes another, and
                    // gives a reward to the hero.
                    if (this.script[this.pc][1] > 0 && player.questStatus(this.script[this.pc][1]) == 0) {
                        player.questLog.accept(this.script[this.pc][1]);
                    }
                    if (this.script[this.pc][2] > 0) {
                        player.finishQuest(this.script[this.pc][2]);
                        player.questLog.complete(this.script[this.pc][2]);
                        player.noticeTimer = 40;
                    }
                    if (this.script[this.pc][3] > 0) {
                        player.giveReward(this.script[this.pc][3], player.army);
                        break;
                    }
                    break;
                }
                case 18: {
                    // Op 18 with column 1 equal to 0 only stores an anchor value; otherwise column
                    // 5 equal to 1 unlocks the camera and any other value locks it on a tile.
                    if (this.script[this.pc][1] == 0) {
                        this.anchor = this.script[this.pc][2];
                        break;
                    }
                    if (this.script[this.pc][5] == 1) {
                        this.posX = 0;
                        this.posY = 0;
                        this.posLockedFlag = 0;
                        break;
                    }
                    this.posLockedFlag = 1;
                    // Centres on the tile and then clamps: tile 10, 5 with 16-pixel tiles and a
                    // 176 by 208 viewport at 0, 0 gives x 160 - 88 = 72 and y 80 - 104 = -24,
                    // clamped to 0.
                    this.posX = this.script[this.pc][3] * player.tileWidth;
                    this.posY = this.script[this.pc][4] * player.tileHeight;
                    this.posX -= player.viewport[2] >> 1;
                    this.posY -= player.viewport[3] >> 1;
                    // Minimum clamps run before maximum clamps, so on a map smaller than the
                    // viewport the maximum clamp decides.
                    if (this.posX < player.viewport[0]) {
                        this.posX = player.viewport[0];
                    }
                    if (this.posX + player.viewport[2] > player.mapWidth) {
                        this.posX = player.mapWidth - player.viewport[2];
                    }
                    if (this.posY < player.viewport[1]) {
                        this.posY = player.viewport[1];
                    }
                    if (this.posY + player.viewport[3] > player.mapHeight) {
                        this.posY = player.mapHeight - player.viewport[3];
                        break;
                    }
                    break;
                }
                case 19: {
                    // Op 19 learns (mode 1) or forgets (mode 2) the skill in column 2 for the
                    // target, and adds or removes the item in column 3.
                    final int mode = this.script[this.pc][1];
                    int targetId;
                    // A target of 0 or 8888 means the hero.
                    if (this.script[this.pc][5] == 0 || this.script[this.pc][5] == 8888) {
                        targetId = player.army.attrs[0];
                    }
                    else {
                        targetId = this.script[this.pc][5];
                    }
                    if (this.script[this.pc][2] > 0) {
                        if (mode == 1) {
                            player.learnSkill(player.actors[targetId], this.script[this.pc][2]);
                        }
                        if (mode == 2) {
                            Player.forgetSkill(player.actors[targetId], this.script[this.pc][2]);
                        }
                    }
                    if (this.script[this.pc][3] > 0) {
                        if (mode == 1) {
                            // Items always go to or come from the hero, whatever actor column 5
                            // names.
                            player.addItem(player.army, this.script[this.pc][3], this.script[this.pc][4]);
                        }
                        if (mode == 2) {
                            // Removal calls removeItem once per unit, column 4 times.
                            for (int k = 0; k < this.script[this.pc][4]; ++k) {
                                player.removeItem(player.army, this.script[this.pc][3]);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 20: {
                    // Op 20 jumps to column 5 when actor attrs[column 2] compares with column 4 by
                    // column 3: 0 equal, 1 greater, 2 less; other comparison values never jump.
                    // With attrs 3, column 4 equal to 2 and comparison 1, it jumps.
                    switch (this.script[this.pc][3]) {
                        case 0: {
                            if (player.actors[this.script[this.pc][1]].attrs[this.script[this.pc][2]] == this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (player.actors[this.script[this.pc][1]].attrs[this.script[this.pc][2]] > this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (player.actors[this.script[this.pc][1]].attrs[this.script[this.pc][2]] < this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 21: {
                    // Op 21 uses the same comparison and jump, applied to the actor's stats.
                    switch (this.script[this.pc][3]) {
                        case 0: {
                            if (player.actors[this.script[this.pc][1]].stats[this.script[this.pc][2]] == this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (player.actors[this.script[this.pc][1]].stats[this.script[this.pc][2]] > this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (player.actors[this.script[this.pc][1]].stats[this.script[this.pc][2]] < this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 22: {
                    // Op 22 uses the same comparison and jump, applied to the actor's flags.
                    switch (this.script[this.pc][3]) {
                        case 0: {
                            if (player.actors[this.script[this.pc][1]].flags[this.script[this.pc][2]] == this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (player.actors[this.script[this.pc][1]].flags[this.script[this.pc][2]] > this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (player.actors[this.script[this.pc][1]].flags[this.script[this.pc][2]] < this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 23: {
                    // Op 23 compares how many of the item in column 2 the actor's bag holds.
                    switch (this.script[this.pc][3]) {
                        case 0: {
                            if (player.actors[this.script[this.pc][1]].items.countItem(this.script[this.pc][2]) == this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (player.actors[this.script[this.pc][1]].items.countItem(this.script[this.pc][2]) > this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (player.actors[this.script[this.pc][1]].items.countItem(this.script[this.pc][2]) < this.script[this.pc][4]) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 24: {
                    // Op 24 tests a global value picked by column 1, with column 2 as its key and
                    // the same comparison codes in column 3.
                    if (this.script[this.pc][1] == 1) {
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (player.questLog.entries[this.script[this.pc][2]][3] == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (player.questLog.entries[this.script[this.pc][2]][3] > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (player.questLog.entries[this.script[this.pc][2]][3] < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 2) {
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                // Source 2 reads a definition's run state, through the script
                                // runner held by the player.
                                if (player.dialog.scriptDefs[this.script[this.pc][2]][1] == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (player.dialog.scriptDefs[this.script[this.pc][2]][1] > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (player.dialog.scriptDefs[this.script[this.pc][2]][1] < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 3) {
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (GameCanvas.progress.counters[this.script[this.pc][2]] == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (GameCanvas.progress.counters[this.script[this.pc][2]] > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (GameCanvas.progress.counters[this.script[this.pc][2]] < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 4) {
                        // Source 4 counts the item in the hero's inventory through
                        // Player.countItem.
                        final int itemCount = Player.countItem(player.army, this.script[this.pc][2]);
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (itemCount == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (itemCount > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (itemCount < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 5) {
                        final int skillCount = player.army.skillCount;
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (skillCount == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (skillCount > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (skillCount < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 6) {
                        final int gold = player.gold;
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (gold == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (gold > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (gold < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 7) {
                        // Sources 7, 11 and 13 ignore columns 3 and 4 and jump only when the
                        // party, the bag or the skill list is full.
                        if (player.army.subCount >= player.army.memberLimit) {
                            this.pc = this.script[this.pc][5] - 1;
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 8) {
                        // The hero counts as one member, so companions is memberCount - 1.
                        final int companions = player.army.subCount - 1;
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (companions == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (companions > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (companions < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 9) {
                        // Source 9 counts the equipped copies of the item in column 2.
                        final int equipped = Player.countEquipped(player.army, this.script[this.pc][2]);
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (equipped == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (equipped > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (equipped < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 10) {
                        // Source 10 reads a shared switch byte.
                        final byte switchValue = GameConfig.flags[this.script[this.pc][2]];
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (switchValue == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (switchValue > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (switchValue < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 11) {
                        if (player.army.items.isFull()) {
                            this.pc = this.script[this.pc][5] - 1;
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 12) {
                        // Source 12 compares the player's event counter.
                        final int eventCounter = player.eventCounter;
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (eventCounter == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (eventCounter > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (eventCounter < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 13) {
                        if (player.army.skillCount >= player.army.skillLimit) {
                            this.pc = this.script[this.pc][5] - 1;
                        }
                        break;
                    }
                    if (this.script[this.pc][1] == 14) {
                        // Source 14 compares the clock year; source values not handled above never
                        // jump.
                        final int year = GameClock.year;
                        switch (this.script[this.pc][3]) {
                            case 0: {
                                if (year == this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (year > this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                            case 2: {
                                if (year < this.script[this.pc][4]) {
                                    this.pc = this.script[this.pc][5] - 1;
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                case 25: {
                    // Op 25 must come before ops 26 to 28, which index the arrays it allocates.
                    this.allocAssets(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
                    break;
                }
                case 26: {
                    this.loadPicture(this.script[this.pc][1], this.script[this.pc][2]);
                    break;
                }
                case 27: {
                    // Op 27 loads the animation into the slot in column 1 and creates a controller
                    // in the sprite slot in column 2.
                    this.loadAnimation(this.script[this.pc][1], this.script[this.pc][2], this.script[this.pc][3]);
                    break;
                }
                case 28: {
                    // Op 28 places and starts the sprite in column 1; it reads animSprites.length,
                    // so op 25 must have allocated sprite slots.
                    if (this.script[this.pc][1] > 0 && this.script[this.pc][1] < this.animSprites.length) {
                        this.spriteId = this.script[this.pc][1];
                        int x;
                        // A zero coordinate puts the sprite at the screen centre.
                        if (this.script[this.pc][3] == 0) {
                            x = GameConfig.screenWidth / 2;
                        }
                        else {
                            x = this.script[this.pc][3];
                        }
                        int y;
                        if (this.script[this.pc][4] == 0) {
                            y = GameConfig.screenHeight / 2;
                        }
                        else {
                            y = this.script[this.pc][4];
                        }
                        this.animSprites[this.spriteId].setOffset(x, y);
                        this.animSprites[this.spriteId].setFrame(this.script[this.pc][2]);
                        break;
                    }
                    break;
                }
                case 29: {
                    if (this.script[this.pc][1] > 0) {
                        // Op 29 records a warp destination when column 1 is positive, then can
                        // place the actor in column 4 there, shifted by the spawn offset picked by
                        // its attrs[19].
                        GameConfig.warpMap = this.script[this.pc][1];
                        GameConfig.warpX = this.script[this.pc][2];
                        GameConfig.warpY = this.script[this.pc][3];
                    }
                    if (this.script[this.pc][4] > 0) {
                        // attrs[13] = 1 is the value condition kind 12 can test.
                        player.actors[this.script[this.pc][4]].attrs[13] = 1;
                        player.moveActor(player.actors[this.script[this.pc][4]], GameConfig.warpMap, GameConfig.warpX + GameConfig.spawnOffsets[player.actors[this.script[this.pc][4]].attrs[19]][0], GameConfig.warpY + GameConfig.spawnOffsets[player.actors[this.script[this.pc][4]].attrs[19]][1]);
                        break;
                    }
                    break;
                }
                case 30: {
                    // Op 30 shows a dialog line as the status text on the field for 100 frames.
                    GameConfig.statusText = this.texts[this.script[this.pc][6]];
                    player.noticeTimer = 100;
                    break;
                }
                case 31: {
                    // Op 31 copies an actor value, picked by the same target codes as op 8, into
                    // the register in column 4; register 0 and unknown codes copy nothing.
                    int actorId = this.script[this.pc][1];
                    if (actorId > 0 && player.actors[actorId] != null) {
                        if (actorId == 8888) {
                            actorId = player.army.attrs[0];
                        }
                        final int index = this.script[this.pc][3];
                        final int register = this.script[this.pc][4];
                        if (register > 0) {
                            switch (this.script[this.pc][2]) {
                                case 1: {
                                    this.registers[register] = player.actors[actorId].attrs[index];
                                    break;
                                }
                                case 2: {
                                    this.registers[register] = player.actors[actorId].stats[index];
                                    break;
                                }
                                case 3: {
                                    this.registers[register] = player.actors[actorId].slots[index];
                                    break;
                                }
                                case 5: {
                                    this.registers[register] = player.actors[actorId].flags[index];
                                    break;
                                }
                                case 6: {
                                    this.registers[register] = player.actors[actorId].extras[index];
                                    break;
                                }
                                case 7: {
                                    this.registers[register] = player.gold;
                                    break;
                                }
                                case 8: {
                                    this.registers[register] = player.actors[actorId].memberLimit;
                                    break;
                                }
                                case 9: {
                                    this.registers[register] = player.actors[actorId].skillLimit;
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 32: {
                    // Op 32 loads the constant in column 1 into the register in column 2 and, when
                    // columns 4 and 5 are positive and column 4 exceeds column 3, loads a random
                    // number from that range into the register in column 5.
                    final int register = this.script[this.pc][2];
                    if (register > 0) {
                        this.registers[register] = this.script[this.pc][1];
                    }
                    if (this.script[this.pc][4] > 0 && this.script[this.pc][5] > 0 && this.script[this.pc][4] > this.script[this.pc][3]) {
                        this.registers[this.script[this.pc][5]] = UiRenderer.randomRange(this.script[this.pc][3], this.script[this.pc][4]);
                        break;
                    }
                    break;
                }
                case 33: {
                    // Op 33 computes registers[target] from two registers: 1 add, 2 subtract, 3
                    // multiply, 4 divide, 5 remainder. With 7 and 2, divide gives 3 and remainder
                    // gives 1, following Java integer rules.
                    final int left = this.script[this.pc][1];
                    final int right = this.script[this.pc][3];
                    final int target = this.script[this.pc][4];
                    switch (this.script[this.pc][2]) {
                        case 1: {
                            this.registers[target] = this.registers[left] + this.registers[right];
                            break;
                        }
                        case 2: {
                            this.registers[target] = this.registers[left] - this.registers[right];
                            break;
                        }
                        case 3: {
                            this.registers[target] = this.registers[left] * this.registers[right];
                            break;
                        }
                        case 4: {
                            this.registers[target] = this.registers[left] / this.registers[right];
                            break;
                        }
                        case 5: {
                            this.registers[target] = this.registers[left] % this.registers[right];
                            break;
                        }
                    }
                    break;
                }
                case 34: {
                    // Op 34 compares a register with a constant or a register and jumps like ops
                    // 20 to 24.
                    final int register = this.script[this.pc][2];
                    int operand;
                    // mode 1 compares with a constant, otherwise with another register
                    if (this.script[this.pc][1] == 1) {
                        operand = this.script[this.pc][4];
                    }
                    else {
                        operand = this.registers[this.script[this.pc][4]];
                    }
                    switch (this.script[this.pc][3]) {
                        case 0: {
                            if (this.registers[register] == operand) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.registers[register] > operand) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.registers[register] < operand) {
                                this.pc = this.script[this.pc][5] - 1;
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 35: {
                    // Op 35 is op 8 with the amount taken from a register; the actor must be
                    // positive and present, even for targets that do not use it.
                    final int actorId = this.script[this.pc][1];
                    if (actorId <= 0 || player.actors[actorId] == null) {
                        break;
                    }
                    final int index = this.script[this.pc][3];
                    // the value operand names a register; its value stands in the row until the
                    // op is done, then the register index is put back for the next run
                    final int register = this.script[this.pc][5];
                    this.script[this.pc][5] = this.registers[register];
                    // Targets 1 to 14 match op 8, and op 8's target 15 has no case here.
                    switch (this.script[this.pc][2]) {
                        case 1: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].attrs[index] = this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].attrs[index] += this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].attrs[index] -= this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].stats[index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].stats[index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].stats[index] -= this.script[this.pc][5];
                            }
                            Player.refreshStats(player.actors[actorId]);
                            break;
                        }
                        case 3: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].slots[index] = this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].flags[index] = (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].flags[index] += (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].flags[index] -= (byte)this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].extras[index] = this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].extras[index] += this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].extras[index] -= this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 7: {
                            if (this.script[this.pc][4] == 0) {
                                player.gold = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.gold += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.gold -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 8: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].memberLimit = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].memberLimit += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].memberLimit -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 9: {
                            if (this.script[this.pc][4] == 0) {
                                player.actors[actorId].skillLimit = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                player.actors[actorId].skillLimit += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                player.actors[actorId].skillLimit -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 10: {
                            if (this.script[this.pc][4] == 0) {
                                GameCanvas.progress.counters[index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameCanvas.progress.counters[index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameCanvas.progress.counters[index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 11: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.unitStates[index][1] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.unitStates[index][1] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.unitStates[index][1] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 12: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.flags[index] = (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 1) {
                                GameConfig.flags[index] += (byte)this.script[this.pc][5];
                                break;
                            }
                            if (this.script[this.pc][4] == 2) {
                                GameConfig.flags[index] -= (byte)this.script[this.pc][5];
                                break;
                            }
                            break;
                        }
                        case 13: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.actorVars[actorId][index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.actorVars[actorId][index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.actorVars[actorId][index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                        case 14: {
                            if (this.script[this.pc][4] == 0) {
                                GameConfig.actorStats[actorId][index] = this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 1) {
                                GameConfig.actorStats[actorId][index] += this.script[this.pc][5];
                            }
                            else if (this.script[this.pc][4] == 2) {
                                GameConfig.actorStats[actorId][index] -= this.script[this.pc][5];
                            }
                            break;
                        }
                    }
                    this.script[this.pc][5] = register;
                    break;
                }
            }
            // Runs after every op, including jumps and the option scan of op 10.
            ++this.pc;
        } while (runNext != 0);
        return 0;
    }

    /**
     * Ends the running script: it records state in the definition, clears every overlay, releases
     * the asset slots and sets the game state to 8. The state written here is what checkConditions
     * compares with 2 and what op 24 can test.
     */
    public final void stopScript(final int state) {
        // Writes to the row of the current scriptId, so this must run before scriptId is cleared
        // below.
        this.scriptDefs[this.scriptId][1] = state;
        this.bannerActive = 0;
        this.dialogActive = 0;
        this.spriteId = 0;
        this.choiceMode = 0;
        this.boxActive = 0;
        this.anchor = 0;
        // The slots are set to null one by one and the arrays are kept; the next op 25 replaces
        // them.
        if (this.animSprites != null) {
            for (int i = 0; i < this.animSprites.length; ++i) {
                this.animSprites[i] = null;
            }
        }
        if (this.anims != null) {
            for (int j = 0; j < this.anims.length; ++j) {
                this.anims[j] = null;
            }
        }
        if (this.images != null) {
            for (int k = 0; k < this.images.length; ++k) {
                this.images[k] = null;
            }
        }
        this.spriteId = 0;
        this.scriptId = 0;
        GameConfig.gameState = 8;
    }

    /**
     * Returns 1 when a running script takes the key and 0 when none is running; while a script
     * runs every key is taken, even unused ones.
     */
    public final int onKey(final int key) {
        if (this.scriptId <= 0) {
            return 0;
        }
        switch (key) {
            case 2:
            case 14: {
                // Keys 2 and 14 move the selection toward option 1 and stop there.
                if (this.choiceMode > 0 && this.choices[0][0] > 1) {
                    --this.choices[0][0];
                    break;
                }
                break;
            }
            case 5:
            case 16: {
                // Keys 5 and 16 finish the dialog only when advanceDialog returns 1, which lets
                // step go on next frame.
                if (this.dialogOpen > 0 && this.canvas.advanceDialog() == 1) {
                    this.dialogOpen = 0;
                }
                if (this.choiceMode > 0) {
                    this.choiceMode = 0;
                    // Option targets are used as is, since no ++pc follows here; step resumes at
                    // that row.
                    this.pc = this.choices[this.choices[0][0]][0];
                    break;
                }
                break;
            }
            case 8:
            case 15: {
                // Keys 8 and 15 move down and stop at the last option.
                if (this.choiceMode > 0 && this.choices[0][0] < this.choices[0][1]) {
                    ++this.choices[0][0];
                    break;
                }
                break;
            }
        }
        return 1;
    }

    /**
     * Draws the script overlay for one frame, in priority order: banner alone, then box and
     * dialog, then sprites when neither dialog nor menu is shown, else the choice panel.
     */
    public final void draw() {
        if (this.scriptId <= 0) {
            return;
        }
        // clearFlag 1 blanks the screen behind the overlay.
        if (this.clearFlag == 1) {
            UiRenderer.fillScreen(0);
        }
        if (this.bannerActive > 0) {
            final int width = GameConfig.screenWidth;
            final int measureHeight = UiRenderer.measureHeight(this.texts[this.textId]);
            // Centres the banner text: on a 320-pixel screen with text 60 pixels high, it starts
            // at y 130.
            final int y = (GameConfig.screenHeight - measureHeight) / 2;
            // The style only changes one drawScrollBox argument, 2 instead of 0.
            if (this.bannerStyle == 1) {
                UiRenderer.drawScrollBox(this.texts[this.textId], 0, y, width, measureHeight, 2, -1, 1);
            }
            else {
                UiRenderer.drawScrollBox(this.texts[this.textId], 0, y, width, measureHeight, 0, -1, 1);
            }
            return;
        }
        if (this.boxActive > 0) {
            final int width = GameConfig.screenWidth - 40;
            final int height = GameConfig.screenHeight;
            // the text box scrolls up over time, stopping at y = 100
            int top = GameConfig.screenHeight - (this.tick << 1);
            // On a 320-pixel screen the box starts at 320 and reaches 220 after 50 ticks; from
            // tick 110 on it stays at 100.
            if (top < 100) {
                top = 100;
            }
            UiRenderer.drawScrollBox(this.texts[this.textId], 20, top, width, height, 0, -1, 1);
        }
        // The dialog and its portrait are drawn 88 pixels above the bottom edge; returning here
        // hides sprites and the menu.
        if (this.dialogActive > 0) {
            this.canvas.typeDialog(this.speaker, this.texts[this.textId], 88);
            // The portrait appears only after 5 ticks and needs an image loaded in that slot by op
            // 26.
            if (this.portraitId > 0 && this.images[this.portraitId] != null && this.tick > 5) {
                if (this.speakerSide == 0) {
                    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the portrait sits at the
                    // bottom-left; anchor 40 below is BOTTOM | RIGHT.
                    UiRenderer.graphics.drawImage(this.images[this.portraitId], 0, GameConfig.screenHeight - 88, 36);
                }
                else {
                    UiRenderer.graphics.drawImage(this.images[this.portraitId], GameConfig.screenWidth, GameConfig.screenHeight - 88, 40);
                }
            }
            return;
        }
        // Sprites are drawn only while no menu is open, and only those still playing.
        if (this.choiceMode <= 0) {
            if (this.spriteId > 0 && this.animSprites != null) {
                for (int i = 0; i < this.animSprites.length; ++i) {
                    if (this.animSprites[i] != null && this.animSprites[i].playing) {
                        this.animSprites[i].draw(UiRenderer.graphics, GameConfig.cameraX, GameConfig.cameraY);
                    }
                }
            }
            return;
        }
        // With 3 options and a 16-pixel font, the list is 48 pixels high and the panel 88, so the
        // prompt sits 80 pixels above the bottom and the list fills the lowest 48 rows, shifted up
        // 10 pixels.
        final int width = GameConfig.screenWidth;
        final int listHeight = this.choices[0][1] * UiRenderer.fontHeight;
        final int panelHeight = listHeight + 40;
        UiRenderer.drawTiledPanel(0, GameConfig.screenHeight - panelHeight, width, panelHeight);
        final int listTop = GameConfig.screenHeight - listHeight;
        for (int j = 1; j <= this.choices[0][1]; ++j) {
            // Option j is drawn fontHeight * (j - 1) below the list top.
            UiRenderer.drawText(this.texts[this.choices[j][1]], 20, listTop + UiRenderer.fontHeight * (j - 1) - 10, -15663344, 1);
        }
        // The focus box is as wide as the selected option's text, on that option's row.
        UiRenderer.drawFocusRect(20, listTop + (this.choices[0][0] - 1) * UiRenderer.fontHeight - 10, UiRenderer.textWidth(this.texts[this.choices[this.choices[0][0]][1]]), UiRenderer.fontHeight);
        // The prompt line is drawn 8 pixels inside the panel top, above the options.
        UiRenderer.drawScrollBox(this.texts[this.textId], 20, GameConfig.screenHeight - panelHeight + 8, width - 40, 100, 0, -1, 1);
    }
}
