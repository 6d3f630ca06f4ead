/*
 * Runs the scripted cutscene that opens each level. loadLevelScript turns a ScriptTable block into
 * 18 actor slots plus up to 256 ScriptLine entries, and initLevel wraps it with chapter, area,
 * party, particle and stage setup. Key presses go through handleKey into stepScript, which moves
 * scriptPos forward. Each frame, updateScene draws the background, the typed-out text and any
 * running fade, and from the final line hands control back to the canvas. scriptPos, textLength,
 * pendingText and the three fade counters are shared by all of these; stepping is refused while
 * any fade counter is nonzero.
 */
import javax.microedition.lcdui.Image;

public class GameScene {
    GameCanvas canvas;
    public Image background = null;
    /**
     * One slot per actor position, addressed by a script line's kind when that kind is 0..17; type
     * -1 marks a slot as empty.
     */
    public Slot[] slots = new Slot[18];
    public Script script = new Script();
    /**
     * Index into script.lines. handleKey, stepScript, the fade updaters and updateScene all move
     * it, and each of them reads lines[scriptPos].
     */
    public int scriptPos = 0;
    public int pressed = 0;
    /**
     * Picks the script table and the per-level setup. When the scene ends, levels below 29 return
     * the canvas to state 3 and level 29 sends it to state 11.
     */
    public int level = 1;
    /**
     * initLevel first sets this to level or level+1, then replaces it with levelIds[level]. For
     * example, level 20 gives levelIds[20] = 21.
     */
    public int stage = 0;
    public int timer = 0;
    /**
     * Frame counter shared by the kind-20 line reveal and by the closing fade on the last line;
     * initLevel and the skip key reset it.
     */
    public int endingTick = 0;
    int frameCount = 0;
    /**
     * Indexed by level. Entries 0..14 map to themselves, and from index 15 on each entry is one
     * higher because 15 is left out, which matches the level+1 rule in initLevel.
     */
    short[] levelIds = new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    short[] columns = new short[]{3, 3, 3, 3, 2, 2, 3, 3, 3, 2, 3, 3, 2, 4, 3, 2, 3, 1};
    short[] levelFlags = new short[]{0, 0, 0, 0, 0, 0, 0, 9, 9, 0, 9, 9, 9, 0, 9, 0, 9, 0};
    short[][][] spawnPoints = new short[][][]{{{14, 29}, {13, 30}}, {{10, 27}, {10, 27}}, {{20, 37}, {18, 35}}, {{22, 26}, {22, 27}}, {{26, 25}, {26, 25}}, {{24, 28}, {24, 28}}, {{34, 38}, {32, 38}}, {{45, 29}, {45, 28}}, {{31, 25}, {31, 24}}, {{45, 20}, {45, 20}}, {{35, 25}, {36, 24}}, {{23, 37}, {23, 37}}, {{40, 27}, {40, 27}}, {{12, 25}, {12, 23}, {12, 25}}, {{39, 27}, {38, 27}}, {{10, 24}, {10, 24}}, {{8, 24}, {7, 23}}};
    int phase = 0;
    /**
     * findLabelIndex matches a table's first column against these 27 entries. The named entries
     * sit at positions 18..26 and give the control kinds that stepScript and updateScene act on; a
     * name that is not found gives -1.
     */
    String[] menuLabels = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "获得物品", "更换背景", "깜만대사", "任务内容", "弹出菜单", "制造菜单", "画面转换红色", "获得菜单", "画面转换"};
    /**
     * parseEntryCode turns each of these twelve names into its position, 0..11.
     */
    String[] entryLabels = new String[]{"左登场", "右登场", "左退场", "右退场", "左出现", "右出现", "左消失", "右消失", "左台词", "右台词", "左等待", "右等待"};
    /**
     * A nonzero value is a per-frame counter that runs from 1 to 10 inside updateFadeTransitions.
     * stepScript will not advance while this counter, fadeToRed or fadeFromBlack is nonzero.
     */
    int fadeToBlack = 0;
    public int fadeFromBlack = 0;
    int fadeToRed = 0;
    /**
     * Number of characters of the current line shown so far. -1 makes drawTypedText start typing
     * from the beginning; each draw call stores the count it returns.
     */
    int textLength = -1;
    /**
     * One-element out-parameter handed to drawTypedText, which leaves any overflow text here.
     * stepScript then swaps that text in as the line's new text.
     */
    String[] pendingText = new String[1];
    public int mode = 0;
    /**
     * Toggled between 0 and 1 by the left/right keys in the skip dialog; only 0 lets the select
     * key skip.
     */
    int skipChoice = 0;
    /**
     * While true, handleKey sends every key to handleSkipDialogKey instead of advancing the
     * script.
     */
    boolean inDialog = false;

    /**
     * Fixed pool of 256 lines allocated once. count is the number of lines filled by the last
     * loadLevelScript.
     */
    class Script {
        int count;
        int[] counters = new int[2];
        ScriptLine[] lines = new ScriptLine[256];

        /**
         * Preallocating every line lets loadLevelScript reuse the objects with setAllFields
         * instead of creating new ones for each level.
         */
        public Script() {
            for (int i = 0; i < 256; i++) {
                this.lines[i] = new ScriptLine();
            }
        }
    }

    /**
     * One script row: kind comes from the label in column 0, index from the number in column 1,
     * flags from the entry code in column 2, and text from column 3.
     */
    class ScriptLine {
        int kind;
        int index;
        int flags;
        String text;

        /**
         * loadLevelScript calls this with 0 on all 256 lines, so lines past the new count hold no
         * text and no values left over from a longer earlier script.
         */
        public void setAllFields(int value) {
            this.text = null;
            this.flags = value;
            this.index = value;
            this.kind = value;
        }
    }

    /**
     * type is the entry code last applied. refreshSlots rewrites types 0, 4 and 8 to 10 and types
     * 1, 5 and 9 to 11, and -1 marks the slot as empty. value holds a line's index, and a nonzero
     * state blocks stepScript.
     */
    class Slot {
        int type;
        int value;
        int state;
    }

    /**
     * Filling all 18 slots here means later code can index any slot without a null check.
     */
    public GameScene(GameCanvas canvas) {
        this.canvas = canvas;
        for (int i = 0; i < 18; i++) {
            this.slots[i] = new Slot();
        }
    }

    void initLevel() {
        this.pressed = 0;
        int i = 0;
        this.inDialog = false;
        // Provisional value only; it is overwritten from levelIds near the end of this method.
        if (this.level <= 14) {
            this.stage = this.level;
        } else {
            this.stage = this.level + 1;
        }
        // Chapter boundaries: levels 0..4 give chapter 0, 5..12 give 1, 13..17 give 2, and 18 or
        // more give 3. For example, level 7 gives chapter 1.
        if (this.level < 5) {
            this.canvas.chapter = 0;
        } else if (this.level < 13) {
            this.canvas.chapter = 1;
        } else if (this.level < 18) {
            this.canvas.chapter = 2;
        } else {
            this.canvas.chapter = 3;
        }
        // The area changes only at the first level of chapters 1 to 3; every other level keeps the
        // current area, except level 0, which sets area 0 in its case below.
        if (this.level == 5) {
            this.canvas.world.setArea(1);
        } else if (this.level == 13) {
            this.canvas.world.setArea(2);
        } else if (this.level == 18) {
            this.canvas.world.setArea(3);
        }
        // Must run before the switch and before refreshSlots, because it resets scriptPos to 0 and
        // fills the script lines and slots those steps read.
        startLevel(this.level);
        this.scriptPos = 0;
        this.endingTick = 0;
        // Only the listed levels get extra setup; every other level goes straight on to the shared
        // layout and particle code.
        switch (this.level) {
            case 0:
                this.canvas.sceneTimer = 0;
                this.phase = 0;
                this.canvas.loadMap(0, 0);
                this.phase = 0;
                this.canvas.world.setArea(0);
                this.canvas.world.resetStage();
                this.canvas.initMember(0, 0);
                this.canvas.initMember(0, 1);
                this.canvas.initMember(0, 2);
                break;
            case 1:
                this.canvas.world.addSelected(0);
                this.canvas.world.addSelected(1);
                this.canvas.world.addSelected(2);
                break;
            case 3:
                this.canvas.eventFlag = 0;
                this.canvas.loadMap(1, 0);
                break;
            case 4:
                this.canvas.sceneTimer = 0;
                this.phase = 0;
                this.canvas.loadMap(0, 0);
                this.phase = 0;
                this.canvas.joinMember(1, 0);
                this.canvas.joinMember(1, 1);
                this.canvas.joinMember(1, 2);
                break;
            case 5:
                this.canvas.resetMember(1, 0);
                this.canvas.resetMember(1, 1);
                this.canvas.resetMember(1, 2);
                this.canvas.initMember(1, 0);
                this.canvas.initMember(1, 1);
                this.canvas.initMember(1, 2);
                // Rows 0 and 1 each receive member ids 0, 1 and 2, in members 0..2 and 3..5.
                this.canvas.world.members[0].row = 0;
                this.canvas.world.members[0].memberId = 0;
                this.canvas.world.members[1].row = 0;
                this.canvas.world.members[1].memberId = 1;
                this.canvas.world.members[2].row = 0;
                this.canvas.world.members[2].memberId = 2;
                this.canvas.world.members[3].row = 1;
                this.canvas.world.members[3].memberId = 0;
                this.canvas.world.members[4].row = 1;
                this.canvas.world.members[4].memberId = 1;
                this.canvas.world.members[5].row = 1;
                this.canvas.world.members[5].memberId = 2;
                break;
            case 6:
                this.canvas.world.members[0].row = 0;
                this.canvas.world.members[0].memberId = 4;
                this.canvas.world.members[1].row = 0;
                this.canvas.world.members[1].memberId = 7;
                this.canvas.world.members[2].row = 0;
                this.canvas.world.members[2].memberId = 6;
                // For j = 3..5 the id is j+3, giving 6, 7 and 8 in row 1; the next loop puts ids
                // 6, 7 and 8 in row 2 as members 6..8. Each of those gets hp 40 and action and
                // frame 0.
                for (int j = 3; j < 6; j++) {
                    this.canvas.world.members[j].row = 1;
                    this.canvas.world.members[j].memberId = (short) (j + 3);
                    this.canvas.world.members[j].action = 0;
                    this.canvas.world.members[j].hp = 40;
                    this.canvas.world.members[j].frame = 0;
                }
                for (int j = 6; j < 9; j++) {
                    this.canvas.world.members[j].row = 2;
                    this.canvas.world.members[j].memberId = (short) j;
                    this.canvas.world.members[j].action = 0;
                    this.canvas.world.members[j].hp = 40;
                    this.canvas.world.members[j].frame = 0;
                }
                this.canvas.world.partyCursor = 4;
                break;
            case 12:
                this.canvas.sceneTimer = 0;
                this.phase = 0;
                this.canvas.loadMap(0, 0);
                this.phase = 0;
                this.canvas.joinMember(2, 6);
                this.canvas.joinMember(2, 7);
                this.canvas.joinMember(2, 8);
                break;
            case 13:
                // Restores members 6..8 and then builds the same nine-member layout as level 6.
                this.canvas.restoreMember(2, 6);
                this.canvas.restoreMember(2, 7);
                this.canvas.restoreMember(2, 8);
                this.canvas.initMember(2, 6);
                this.canvas.initMember(2, 7);
                this.canvas.initMember(2, 8);
                this.canvas.world.members[0].row = 0;
                this.canvas.world.members[0].memberId = 4;
                this.canvas.world.members[1].row = 0;
                this.canvas.world.members[1].memberId = 7;
                this.canvas.world.members[2].row = 0;
                this.canvas.world.members[2].memberId = 6;
                for (int j = 3; j < 6; j++) {
                    this.canvas.world.members[j].row = 1;
                    this.canvas.world.members[j].memberId = (short) (j + 3);
                    this.canvas.world.members[j].action = 0;
                    this.canvas.world.members[j].hp = 40;
                    this.canvas.world.members[j].frame = 0;
                }
                for (int j = 6; j < 9; j++) {
                    this.canvas.world.members[j].row = 2;
                    this.canvas.world.members[j].memberId = (short) j;
                    this.canvas.world.members[j].action = 0;
                    this.canvas.world.members[j].hp = 40;
                    this.canvas.world.members[j].frame = 0;
                }
                this.canvas.world.partyCursor = 4;
                break;
            case 14:
                this.canvas.loadMap(2, 5);
                break;
            case 29:
                this.canvas.sceneTimer = 0;
                this.phase = 0;
                this.canvas.loadMap(0, 9);
                break;
        }
        // In the three lines after this, the centerX and centerY terms cancel. layout[2] = 111/3 =
        // 37, layout[3] = (222-111)/3 = 37, layout[4] = 87/3 = 29 and layout[5] = (174-87)/3 = 29,
        // whatever the screen size.
        this.canvas.world.layout[0] = 87;
        this.canvas.world.layout[1] = 111;
        this.canvas.world.layout[2] = (((this.canvas.centerY - 111) + this.canvas.world.layout[1]) - (this.canvas.centerY - 111)) / 3;
        this.canvas.world.layout[3] = (((this.canvas.centerY - 111) + 222) - ((this.canvas.centerY - 111) + this.canvas.world.layout[1])) / 3;
        this.canvas.world.layout[4] = (((this.canvas.centerX - 87) + this.canvas.world.layout[0]) - (this.canvas.centerX - 87)) / 3;
        this.canvas.world.layout[5] = (((this.canvas.centerX - 87) + 174) - ((this.canvas.centerX - 87) + this.canvas.world.layout[0])) / 3;
        this.canvas.world.panelMode = 4;
        // Scatters 20 particles. x is shifted by -100 so some start off the left edge, speed is
        // always a multiple of 3, and y is a product plus an offset of random values.
        while (i < 20) {
            this.canvas.particles[i].x = (short) (this.canvas.randomRange(0, 340) - 100);
            this.canvas.particles[i].speed = (short) (3 * this.canvas.randomRange(1, 10));
            this.canvas.particles[i].size = (short) this.canvas.randomRange(1, 3);
            this.canvas.particles[i].y = (short) (this.canvas.randomRange(1, 10) * this.canvas.randomRange(1, 32) + this.canvas.randomRange(1, 10));
            this.canvas.particles[i].frame = (short) this.canvas.randomRange(0, 6);
            i++;
        }
        // Final stage number; levelIds gives the same result as the provisional rule above for
        // every level from 0 to 29.
        this.stage = this.levelIds[this.level];
        this.canvas.loadStage(this.stage);
        this.canvas.world.statusOpen = this.canvas.world.shopOpen = this.canvas.world.inventoryOpen = this.canvas.world.menuOpen = false;
        this.canvas.prepareScene();
        // Applies the first script line to its slot now that the stage and scene are ready.
        refreshSlots();
    }

    /**
     * Drops the background and asks the canvas, world and effects to free their images and memory.
     * drawBackground needs loadBackground to run again after this.
     */
    public void clearScene() {
        this.background = null;
        this.canvas.releaseMapImages();
        this.canvas.releaseSprites();
        this.canvas.world.releaseImages();
        this.canvas.effects.reset();
        this.canvas.freeMemory();
    }

    /**
     * Advances to position and returns true only when the move happened. It returns false without
     * moving while a fade runs, while the current line's slot has a nonzero state, while the line
     * is still being typed (it then shows the full line), or while overflow text is pending (it
     * then swaps that text in). Kind 18 adds members 0..2, kind 25 just passes, and both step on
     * at once; kinds 24 and 26 start a fade that steps on when it ends; kinds 0..17 update their
     * slot.
     */
    boolean stepScript(int position) {
        boolean flag = false;
        if (this.fadeToBlack != 0 || this.fadeToRed != 0 || this.fadeFromBlack != 0) {
            return false;
        }
        int kind = this.script.lines[this.scriptPos].kind;
        // The range check keeps kind -1 and the control kinds from indexing slots.
        if (kind >= 0 && kind < 18 && this.slots[this.script.lines[this.scriptPos].kind].state != 0) {
            return false;
        }
        // Typing is unfinished while textLength is below the text length. For example, with a
        // 40-character line and textLength 12, the first press sets 40 and a second press is
        // needed to move on.
        if (this.script.lines[this.scriptPos].text.length() > this.textLength && this.script.lines[this.scriptPos].kind >= 0 && this.script.lines[this.scriptPos].kind < 18) {
            // the line is still being typed out: show it in full first
            this.textLength = this.script.lines[this.scriptPos].text.length();
            return false;
        } else if (this.pendingText[0] == null) {
            if (!flag) {
                // For example, with count 20, positions up to 16 restart typing; positions 17 and
                // later keep their textLength.
                if (this.scriptPos < this.script.count - 3) {
                    this.textLength = -1;
                }
                this.scriptPos = position;
                if (this.script.lines[this.scriptPos].kind > 17) {
                    switch (this.script.lines[this.scriptPos].kind) {
                        // Adds party members 0..2 and steps past this line at once, applying the
                        // next line's slot.
                        case 18:
                            this.canvas.world.addSelected(0);
                            this.canvas.world.addSelected(1);
                            this.canvas.world.addSelected(2);
                            this.scriptPos++;
                            refreshSlots();
                            break;
                        // Kind 24 starts the red fade and kind 26 the black fade.
                        // updateFadeTransitions advances scriptPos when the fade finishes, and
                        // kinds 19..23 are left for updateScene.
                        case 24:
                            this.fadeToRed = 1;
                            break;
                        case 25:
                            this.scriptPos++;
                            refreshSlots();
                            break;
                        case 26:
                            this.fadeToBlack = 1;
                            break;
                    }
                } else {
                    // Rewrites all slots the same way refreshSlots does, before the new line's
                    // values go in, so only this line's slot keeps its raw entry code.
                    for (int i = 0; i < 18; i++) {
                        if (this.slots[i].type % 2 == 0 && (this.slots[i].type == 0 || this.slots[i].type == 4 || this.slots[i].type == 8)) {
                            this.slots[i].type = 10;
                        } else if (this.slots[i].type == 1 || this.slots[i].type == 5 || this.slots[i].type == 9) {
                            this.slots[i].type = 11;
                        }
                    }
                    // Reached only for kinds 0..17, so the slot index is in range. The line's
                    // index becomes the slot value and its flags become the slot type.
                    if (this.script.lines[this.scriptPos].kind >= 0) {
                        this.slots[this.script.lines[this.scriptPos].kind].value = this.script.lines[this.scriptPos].index;
                        this.slots[this.script.lines[this.scriptPos].kind].type = this.script.lines[this.scriptPos].flags;
                        this.slots[this.script.lines[this.scriptPos].kind].state = 0;
                    }
                }
            }
            return true;
        } else {
            // continue with the remainder left over by the text renderer
            this.script.lines[this.scriptPos].text = this.pendingText[0];
            this.textLength = -1;
            this.pendingText[0] = null;
            return false;
        }
    }

    /**
     * First rewrites every slot's type (0, 4 and 8 become 10; 1, 5 and 9 become 11), then applies
     * the current line if it addresses a slot. For example, a slot with type 4 becomes 10, and a
     * line with kind 3, index 7 and flags 1 sets slot 3 to value 7, type 1, state 0.
     */
    public void refreshSlots() {
        for (int i = 0; i < 18; i++) {
            if (this.slots[i].type % 2 == 0 && (this.slots[i].type == 0 || this.slots[i].type == 4 || this.slots[i].type == 8)) {
                this.slots[i].type = 10;
            } else if (this.slots[i].type == 1 || this.slots[i].type == 5 || this.slots[i].type == 9) {
                this.slots[i].type = 11;
            }
        }
        if (this.script.lines[this.scriptPos].kind >= 0 && this.script.lines[this.scriptPos].kind < 18) {
            this.slots[this.script.lines[this.scriptPos].kind].state = 0;
            this.slots[this.script.lines[this.scriptPos].kind].value = this.script.lines[this.scriptPos].index;
            this.slots[this.script.lines[this.scriptPos].kind].type = this.script.lines[this.scriptPos].flags;
        }
    }

    /**
     * Each running fade counts frames 1..10. Frames 1 to 4 draw a full-screen overlay with alpha
     * 24, 16, 8, 0; frames 5 to 10 use 0, 8, 16, 24, 32, 32. At frame 5 every slot is emptied.
     * After frame 10 the counter returns to 0, scriptPos moves past the fade line, and the next
     * line is applied.
     */
    void updateFadeTransitions() {
        if (this.fadeToBlack > 0) {
            if (this.fadeToBlack < 5) {
                this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(0, 0, 0), 32 - (this.fadeToBlack * 8) < 0 ? 0 : 32 - (this.fadeToBlack * 8), 16);
            } else {
                this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(0, 0, 0), (this.fadeToBlack - 5) * 8 > 32 ? 32 : (this.fadeToBlack - 5) * 8, 16);
            }
            if (this.fadeToBlack == 5) {
                for (int i = 0; i < 18; i++) {
                    this.slots[i].type = -1;
                    this.slots[i].value = -1;
                    this.slots[i].state = 0;
                }
            }
            if (++this.fadeToBlack > 10) {
                this.fadeToBlack = 0;
                this.scriptPos++;
                refreshSlots();
            }
        }
        if (this.fadeToRed > 0) {
            if (this.fadeToRed < 5) {
                this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(255, 0, 0), 32 - (this.fadeToRed * 8) < 0 ? 0 : 32 - (this.fadeToRed * 8), 16);
            } else {
                this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(255, 0, 0), (this.fadeToRed - 5) * 8 > 32 ? 32 : (this.fadeToRed - 5) * 8, 16);
            }
            if (this.fadeToRed == 5) {
                for (int i = 0; i < 18; i++) {
                    this.slots[i].type = -1;
                    this.slots[i].value = -1;
                    this.slots[i].state = 0;
                }
            }
            if (++this.fadeToRed > 10) {
                this.fadeToRed = 0;
                this.scriptPos++;
                refreshSlots();
            }
        }
    }

    /**
     * Same ten-frame schedule, slot clearing at frame 5, and step-on as the black fade, driven by
     * fadeFromBlack.
     */
    void updateFadeOut() {
        if (this.fadeFromBlack > 0) {
            if (this.fadeFromBlack < 5) {
                this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(0, 0, 0), 32 - (this.fadeFromBlack * 8) < 0 ? 0 : 32 - (this.fadeFromBlack * 8), 16);
            } else {
                this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(0, 0, 0), (this.fadeFromBlack - 5) * 8 > 32 ? 32 : (this.fadeFromBlack - 5) * 8, 16);
            }
            if (this.fadeFromBlack == 5) {
                for (int i = 0; i < 18; i++) {
                    this.slots[i].type = -1;
                    this.slots[i].value = -1;
                    this.slots[i].state = 0;
                }
            }
            if (++this.fadeFromBlack > 10) {
                this.fadeFromBlack = 0;
                this.scriptPos++;
                refreshSlots();
            }
        }
    }

    /**
     * Closes the skip dialog on select; with skipChoice 0 it also skips. The skip lands on line
     * count-2, sets textLength to that line's full length so it appears without typing, and puts
     * the level's fixed slot types in place. It returns false on every path.
     */
    boolean handleSkipDialogKey(int key) {
        switch (key) {
            case Constants.KEY_FIRE:
            case Constants.KEY_CHAR_G:
                if (this.skipChoice == 0) {
                    // jump straight to the end of the script
                    this.scriptPos = this.script.count - 2;
                    this.textLength = this.script.lines[this.scriptPos].text.length();
                    this.inDialog = false;
                    setSlotTypes();
                    break;
                }
                this.inDialog = false;
                break;
            case Constants.KEY_RIGHT:
            case Constants.KEY_LEFT:
            case Constants.KEY_CHAR_F:
            case Constants.KEY_CHAR_H:
                // Both keys flip skipChoice; while it is 1, the select key only closes the dialog
                // and does not skip.
                this.skipChoice ^= 1;
                break;
            default:
                break;
        }
        return false;
    }

    public boolean handleKey(int key) {
        if (this.canvas.skipEnabled && key == Constants.KEY_CHAR_U) {
            this.endingTick = 0;
            // stage equals levelIds[14] = 14 here, so leaving through the skip key loads stage 15
            // first.
            if (this.level == 14 && this.stage == 14) {
                this.canvas.loadStage(++this.stage);
            }
            if (this.level < 29) {
                this.canvas.world.cursorIndex = 0;
                this.canvas.setState(3);
            } else if (this.level == 29) {
                this.canvas.setState(11);
            }
            return false;
        } else if (this.level == 4 && this.scriptPos == 107) {
            this.canvas.forwardKey(key);
            return false;
        } else if (this.inDialog) {
            handleSkipDialogKey(key);
            return false;
        } else {
            switch (key) {
                case Constants.KEY_FIRE:
                case Constants.KEY_CHAR_G:
                    break;
                default:
                    return false;
            }
            // For levels below 29, a press on line count-2 moves to the final line, where
            // updateScene runs the closing fade. A press on the final line does nothing, and any
            // other line tries stepScript; a refused step simply waits for a later press.
            if (this.scriptPos == this.script.count - 2 && this.level < 29) {
                this.scriptPos++;
                return false;
            } else if (this.scriptPos == this.script.count - 1) {
                return false;
            } else {
                switch (this.level) {
                    default:
                        stepScript(this.scriptPos + 1);
                        return false;
                }
            }
        }
    }

    /**
     * Jumps to a line and makes its text type out again from the start.
     */
    public void setPosition(int position) {
        this.scriptPos = position;
        this.textLength = -1;
    }

    /**
     * Returns false for every level.
     */
    boolean canHandleKey(int key) {
        switch (this.level) {
            default:
                return false;
        }
    }

    /**
     * Called once per frame and chooses its work from the current line's kind. Kind 19 draws
     * nothing, kind 20 runs the closing line reveal, and any other kind draws the normal scene, or
     * the final fade on the last line.
     */
    void updateScene() {
        switch (this.script.lines[this.scriptPos].kind) {
            case 19:
                return;
            case 20:
                // reveal the closing lines one by one
                for (int i = 0; i < this.endingTick / 3; i++) {
                    if (i == (this.endingTick / 3) - 1) {
                        this.canvas.drawString(this.canvas.centerX, this.canvas.centerY - 73 + (i * 18), this.script.lines[i + 10].text, this.canvas.rgb(255, 255, 255), 8, 1);
                        this.canvas.fillTranslucent(0, this.canvas.centerY - 73 + (i * 18), this.canvas.screenWidth, 15, this.canvas.rgb(0, 0, 0), 8 * (this.endingTick % 3), 16);
                    } else {
                        this.canvas.drawString(this.canvas.centerX, this.canvas.centerY - 73 + (i * 18), this.script.lines[i + 10].text, this.canvas.rgb(255, 255, 255), 8, 1);
                    }
                }
                if (++this.endingTick > 27) {
                    this.scriptPos = 19;
                    this.endingTick = 27;
                    return;
                }
                return;
            case 21:
                if (this.script.lines[this.scriptPos].kind >= 0 && this.script.lines[this.scriptPos].kind < 18) {
                    this.slots[this.script.lines[this.scriptPos].kind].state = 0;
                    return;
                }
                return;
            default:
                // On the last line the overlay alpha runs 32, 24, 16, 8, 0, 0. Once the tick
                // passes 5 the scene returns to canvas state 3 for levels below 29 or state 11 for
                // level 29; higher levels stay here.
                if (this.scriptPos == this.script.count - 1) {
                    this.canvas.fillTranslucent(0, 0, this.canvas.screenWidth, this.canvas.screenHeight, this.canvas.rgb(0, 0, 0), 32 - (this.endingTick * 8) < 0 ? 0 : 32 - (this.endingTick * 8), 16);
                    if (++this.endingTick > 5) {
                        this.endingTick = 0;
                        if (this.level < 29) {
                            this.canvas.world.cursorIndex = 0;
                            this.canvas.setState(3);
                            return;
                        } else if (this.level == 29) {
                            this.canvas.setState(11);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    switch (this.level) {
                        default:
                            // The fade overlay is drawn after the background and the text, so it
                            // covers both. The settle panel appears only on line count-2 of levels
                            // below 29.
                            drawBackground();
                            drawDialogText();
                            updateFadeTransitions();
                            if (this.level >= 29 || this.script.count - 2 != this.scriptPos) {
                                return;
                            }
                            this.canvas.world.drawSettlePanel();
                            return;
                    }
                }
        }
    }

    /**
     * Counts 1..6000 and then wraps to 0.
     */
    void tickFrame() {
        frameCount++;
        if (frameCount > 6000) {
            frameCount = 0;
        }
    }

    /**
     * Builds the file name from the id; for example, id 1 loads eventbg1.png.
     */
    public void loadBackground(int backgroundId) {
        this.background = this.canvas.loadImage("eventbg" + backgroundId + ".png");
    }

    public void startLevel(int index) {
        this.scriptPos = 0;
        loadLevelScript(index);
    }

    /**
     * Clears the screen and draws the whole background image at (40, 5). background must have been
     * loaded, since clearScene sets it to null.
     */
    void drawBackground() {
        this.canvas.clearScreen();
        if (this.background.getHeight() == 180) {
            this.canvas.drawRegion(40, 5, this.background.getWidth(), this.background.getHeight(), this.background, 0, 0, 0);
        } else {
            this.canvas.drawRegion(40, 5, this.background.getWidth(), this.background.getHeight(), this.background, 0, 0, 0);
        }
    }

    /**
     * Lines with kind -1 draw no text. The text is typed at (40, 190) with line spacing
     * fontHeight+3. The returned count becomes the new textLength, and overflow text lands in
     * pendingText.
     */
    void drawDialogText() {
        if (this.script.lines[this.scriptPos].kind != -1) {
            this.textLength = this.canvas.drawTypedText(this.script.lines[this.scriptPos].text, 40, 190, this.canvas.fontHeight + 3, this.canvas.rgb(255, 255, 255), 230, this.textLength, 3, this.pendingText);
        }
    }

    /**
     * Sets a slot's type and clears its state, leaving its value unchanged.
     */
    void setSlot(int index, int state) {
        this.slots[index].type = state;
        this.slots[index].state = 0;
    }

    /**
     * Chooses the table for level index 0..30 and rebuilds the slots and script from it. All slot
     * types are reset to -1, background 1 is loaded, and every line is cleared. The first
     * header[2] rows place actors into slots, and each remaining row fills one script line; table
     * rows minus header[2] must not exceed 256.
     */
    void loadLevelScript(int index) {
        String[][] table = null;
        switch (index) {
            case 0:
                table = ScriptTable.level0Rows;
                break;
            case 1:
                table = ScriptTable.level1Rows;
                break;
            case 2:
                table = ScriptTable.level2Rows;
                break;
            case 3:
                table = ScriptTable.level3Rows;
                break;
            case 4:
                table = ScriptTable.level4Rows;
                break;
            case 5:
                table = ScriptTable.level5Rows;
                break;
            case 6:
                table = ScriptTable.level6Rows;
                break;
            case 7:
                table = ScriptTable.level7Rows;
                break;
            case 8:
                table = ScriptTable.level8Rows;
                break;
            case 9:
                table = ScriptTable.level9Rows;
                break;
            case 10:
                table = ScriptTable.level10Rows;
                break;
            case 11:
                table = ScriptTable.level11Rows;
                break;
            case 12:
                table = ScriptTable.level12Rows;
                break;
            case 13:
                table = ScriptTable.level13Rows;
                break;
            case 14:
                table = ScriptTable.level14Rows;
                break;
            case 15:
                table = ScriptTable.level15Rows;
                break;
            case 16:
                table = ScriptTable.level16Rows;
                break;
            case 17:
                table = ScriptTable.level17Rows;
                break;
            case 18:
                table = ScriptTable.level18Rows;
                break;
            case 19:
                table = ScriptTable.level19Rows;
                break;
            case 20:
                table = ScriptTable.level20Rows;
                break;
            case 21:
                table = ScriptTable.level21Rows;
                break;
            case 22:
                table = ScriptTable.level22Rows;
                break;
            case 23:
                table = ScriptTable.level23Rows;
                break;
            case 24:
                table = ScriptTable.level24Rows;
                break;
            case 25:
                table = ScriptTable.level25Rows;
                break;
            case 26:
                table = ScriptTable.level26Rows;
                break;
            case 27:
                table = ScriptTable.level27Rows;
                break;
            case 28:
                table = ScriptTable.level28Rows;
                break;
            case 29:
                table = ScriptTable.level29Rows;
                break;
            case 30:
                table = ScriptTable.level30Rows;
                break;
        }
        // scriptHeaders[index][2] gives how many leading table rows are slot placements instead of
        // script lines.
        int[] header = ScriptTable.scriptHeaders[index];
        for (int i = 0; i < 18; i++) {
            this.slots[i].type = 0;
        }
        for (int i = 0; i < 18; i++) {
            this.slots[i].type = -1;
        }
        loadBackground(1);
        this.script.count = 0;
        for (int i = 0; i < 256; i++) {
            this.script.lines[i].setAllFields(0);
        }
        this.script.count = 0;
        // the first rows place the actors, the rest are the script lines
        int slotCount = header[2];
        for (int row = 0; row < slotCount; row++) {
            // The slot index comes from the label in column 0. In both columns the marker _无_
            // stands for 0; any other value goes to Integer.parseInt, which throws
            // NumberFormatException on text that is not a number.
            int slot = findLabelIndex(table[row][0]);
            if (table[row][1].compareTo("_无_") == 0) {
                this.slots[slot].value = 0;
            } else {
                this.slots[slot].value = Integer.parseInt(table[row][1]);
            }
            this.slots[slot].type = parseEntryCode(table[row][2]);
            this.slots[slot].state = 0;
        }
        // Script lines start right after the placement rows. For example, a 50-row table with
        // header[2] = 4 gives 46 lines, and lines[0] comes from row 4.
        int offset = slotCount;
        int line;
        for (line = 0; line < table.length - offset; line++) {
            this.script.lines[line].kind = findLabelIndex(table[offset + line][0]);
            if (table[offset + line][1].compareTo("_无_") == 0) {
                this.script.lines[line].index = 0;
            } else {
                this.script.lines[line].index = Integer.parseInt(table[offset + line][1]);
            }
            this.script.lines[line].flags = parseEntryCode(table[offset + line][2]);
            this.script.lines[line].text = table[offset + line][3];
        }
        this.script.count = line;
    }

    /**
     * Linear search that returns the position of the first equal entry, or -1 when no entry
     * matches.
     */
    int findLabelIndex(String name) {
        for (int i = 0; i < 27; i++) {
            if (this.menuLabels[i].compareTo(name) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A name from entryLabels gives its position, 0..11. Otherwise the text is read as a number: a
     * value above 0 is returned as is, and 0, negative values and _无_ all give -1. Numbers share
     * the label range, so "3" and the fourth label both give 3.
     */
    int parseEntryCode(String code) {
        int entryCode = -1;
        for (int i = 0; i < 12; i++) {
            if (this.entryLabels[i].compareTo(code) == 0) {
                return i;
            }
        }
        int value = code.compareTo("_无_") == 0 ? 0 : Integer.parseInt(code);
        if (value > 0) {
            entryCode = value;
        }
        return entryCode;
    }

    /**
     * Empties every slot type, then places fixed types in one or two slots chosen by level; values
     * and states are left unchanged. handleSkipDialogKey calls this when it jumps to line count-2.
     * Levels not listed, such as 18 and 29, end with every slot empty.
     */
    void setSlotTypes() {
        for (int i = 0; i < 18; i++) {
            this.slots[i].type = -1;
        }
        switch (this.level) {
            case 0:
            case 1:
                this.slots[0].type = 10;
                this.slots[6].type = 9;
                return;
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
            case 12:
            case 17:
                this.slots[0].type = 9;
                this.slots[6].type = 10;
                return;
            case 3:
                this.slots[0].type = 11;
                this.slots[13].type = 8;
                return;
            case 6:
            case 7:
            case 13:
                this.slots[0].type = 11;
                this.slots[13].type = 8;
                return;
            case 10:
                this.slots[0].type = 11;
                this.slots[1].type = 8;
                return;
            case 11:
            case 15:
            case 24:
            case 27:
                this.slots[0].type = 9;
                this.slots[13].type = 10;
                return;
            case 14:
                this.slots[0].type = 11;
                this.slots[3].type = 8;
                return;
            case 16:
                this.slots[0].type = 11;
                this.slots[8].type = 8;
                return;
            case 19:
                this.slots[0].type = 10;
                this.slots[13].type = 9;
                return;
            case 20:
                this.slots[0].type = 9;
                this.slots[16].type = 10;
                return;
            case 21:
                this.slots[0].type = 11;
                this.slots[12].type = 8;
                return;
            case 22:
            case 23:
                this.slots[0].type = 9;
                return;
            case 25:
                this.slots[0].type = 9;
                this.slots[12].type = 10;
                return;
            case 26:
                this.slots[14].type = 8;
                this.slots[12].type = 11;
                return;
            case 28:
                this.slots[13].type = 10;
                this.slots[0].type = 9;
                return;
            default:
                return;
        }
    }
}
