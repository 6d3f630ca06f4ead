/*
 * Runs one play screen of a serving game: a 4x3 grid of customer bubbles queues in front of up to
 * nine product lanes, and the player moves a cursor over the lanes to fill and settle the front
 * bubbles' orders. A gauge, a day counter and the money total decide the stage result. resetStage
 * or loadStage must run first, because they load the images that the draw methods read and reset
 * every counter and pooled object. Input arrives through handleKey and handleMenuKey, and per-tick
 * rules run in updateTick. render draws the scene and then calls updateAll, which advances bubble
 * states, the queue and spawning. Nearly every update step returns early while frozen is set,
 * which is how the intro panel, pause menu and result overlay halt play.
 */
import javax.microedition.lcdui.Image;

/**
 * Keeps all screen state in plain fields that its methods update in place. The tables set in the
 * constructor are indexed by area (game.area, 0 to 3), portrait, unit type or animation step, so
 * their lengths bound those values.
 */
public class BattleScreen
{
    public final int cellWidth;
    public final int cellHeight;
    /**
     * Stage backdrop. drawBackground copies many fixed source rectangles out of it, so it must be
     * loaded by resetStage, loadStage or restartDay before the first render. releaseImages nulls
     * it.
     */
    public Image background;
    /**
     * Body sheets indexed by Bubble.portrait. drawBubble and the state 12 to 14 drawing in
     * drawSlots take frame columns from them at x = 1 + (width + 1) * frame. Any portrait a bubble
     * uses must have been loaded by one of the stage setup methods.
     */
    Image[] portraits;
    /**
     * Companion sheets, loaded from customw<n>.png next to portraits. drawSlotImage draws them
     * through drawTinted to build a body from separate body, face and extra parts.
     */
    Image[] portraitsWhite;
    /**
     * Small sheet of heart and mood marks. drawBubble and drawSlots cut sprites from it at fixed
     * source x values (1, 5, 12, 20, 30, 42).
     */
    Image heartIcon;
    public Image[][] slotImages;
    /**
     * Cursor sheet. The row at y 1 holds the idle cursor's four frames, and the rows at y 52 and
     * 103 hold the two hit animations, with frames 31 px apart (see drawCursor).
     */
    public Image castIcon;
    /**
     * Sheet for the summary panel and the corners of drawRoundedBox. Only resetStage loads it, so
     * drawSummaryPanel relies on that method having run.
     */
    Image resultIcon;
    /**
     * Lane frame that drawSlotFrames draws at its own size. It must be non-null by then, because
     * getWidth and getHeight are called on it.
     */
    public Image slotFrame;
    public Image emptyImage;
    public Image pendingImage;
    /**
     * Product icon sheet of 20x20 cells on a 21 px pitch. The column is the recipe and the row is
     * the recipeType, so a lane's icon sits at (1 + 21 * recipe, 1 + 21 * recipeType).
     */
    public Image fumeImage;
    /**
     * Balloon sheet used by drawHitEffect. The source x moves by the recipe category, so each
     * category reads its own balloon cells.
     */
    Image balloonImage;
    /**
     * Screen mode. In mode 0 (live play), handleKey routes to handleActionKey and render draws the
     * full scene. Mode 1 draws only the HUD and makes updateStatus watch units and state 4
     * bubbles. finishDay calls restartDay first when the mode is 1.
     */
    public int state;
    /**
     * One PlayerStats per product lane; nine are allocated and customerCounts[game.area] are in
     * play. Each lane carries recipe, recipeType, stock, sold, restockTimer and a lane state: 0
     * open, 3 sold out, -1 no product. States 1, 4 and 9 also accept serves.
     */
    public PlayerStats[] customers;
    /**
     * Customer grid indexed [row][column]. Row 0 is the front and the only row the player serves;
     * rows 1 to 3 wait behind it. When a front bubble is removed, advanceQueue copies its column
     * forward one row.
     */
    public Bubble[][] bubbles;
    /**
     * Four unit slots. State 0 is free and spawnUnit puts a new unit in state 2. Units in states 1
     * to 4 can be hit by the n, r, v and y keys, and state 5 means defeated.
     */
    public Unit[] units;
    public Cursor cursor;
    /**
     * Lane under the cursor, from 0 to laneCounts[game.area] - 1. The column is cursorIndex % 3
     * and the row is cursorIndex / 3, so lane 5 is column 2 of row 1.
     */
    public int cursorIndex;
    /**
     * Unfrozen ticks since the last bubble spawn. spawnRandomSlot spawns once this passes the
     * stage interval, and spawnSlot sets it back to 0.
     */
    public int idleTicks;
    /**
     * Value of tick at the last confirm press in handleActionKey; ticksSinceAction subtracts it
     * from the current tick.
     */
    int dayCounter;
    /**
     * Unfrozen updates in the current day. checkDayEnd resets it to 0 once it exceeds 200, so a
     * day lasts 201 updates. It also drives two-frame blinking through tick % 2.
     */
    public int tick;
    /**
     * Units spawned since the stage began. spawnUnit stops once this reaches
     * levelUnitTypes[level][1].
     */
    public int unitSpawns;
    /**
     * Updates since the last unit spawn. It is reset only when a unit actually appears, so a
     * blocked spawn is retried on every following update.
     */
    public int unitTimer;
    /**
     * Gauge drawn as a bar 188 * dayProgress / 100 px wide. It starts at 50 plus any applyUpgrades
     * bonus and gains each paid order's item count. At 100 it starts the levelUpStep sequence, and
     * at 0 or below it ends the stage with result 4.
     */
    public int dayProgress;
    /**
     * Live bubbles. spawnSlot adds one, and the count drops by one whenever a bubble is sent to
     * state 15 for removal. The tutorial hook in tryRevealItem reads it.
     */
    public int activeSlots;
    /**
     * Item pickup sequence. It is set to 1 when an item reveal ends, then drawTopBar steps it once
     * per unfrozen frame up to 3, where the pending item is added, and back to 0.
     */
    int selectPanelMode;
    /**
     * Use-item animation. The m key sets it to 1 and drawTopBar steps it up to 7. The held item's
     * effect fires at step 4, and the held list shifts left at step 7.
     */
    int actionAnim;
    /**
     * Held item types, with -1 for empty; slots 0 to 2 are used, and the m key spends slot 0.
     * Types 0 and 3 pay the front row, 1 and 4 halve the spawn interval, and 2 and 5 move orders
     * onto the cursor lane.
     */
    public int[] selectedItems;
    /**
     * Number of filled entries in selectedItems. addSelected and tryRevealItem keep it at 3 or
     * below.
     */
    public int selectedCount;
    /**
     * Item type picked by tryRevealItem: 0 to 2 before level 6, and 0 to 5 from level 6. drawSlots
     * draws it in state 14, drawTopBar adds it when selectPanelMode reaches 3, and it indexes the
     * six goalLabels.
     */
    int pendingType;
    /**
     * Recomputed from scratch by updateStatus at the start of every updateTick. It is 1 while any
     * tracked animation is running.
     */
    int busy;
    int sceneFlag;
    /**
     * Lanes per area. Each value is a multiple of 3, so the cursor row arithmetic in
     * handleActionKey always lands on a full row.
     */
    public int[] laneCounts;
    short[][] barColors;
    /**
     * Days completed in this stage. It is compared with game.mission.days to end the stage and
     * with boostDays to end a boost. checkDayEnd wraps it to 0 after 6.
     */
    byte dayIndex;
    /**
     * Twelve pooled records whose type updateStatus reads in state 0. Entry 10 with type 0 or 41,
     * or any of entries 0 to 8 with type 5 or more, marks the screen busy.
     */
    public Monster[] monsters;
    public byte flagByte;
    /**
     * Pause flag. The tick, spawn, queue, cursor and most animation steps return early while it is
     * set. The intro panel, pause menu, result overlay and an empty gauge set it; confirming the
     * intro panel clears it.
     */
    public boolean frozen;
    public boolean flashing;
    public boolean ready;
    public int lastAction;
    /**
     * Start-screen step. On level 1 the first key jumps it to 30 and the next key to 31; any other
     * value lets the next key start play.
     */
    int introTimer;
    /**
     * Width and height per portrait, copied into Bubble.width and height. The draw code subtracts
     * them from the cell point so the body's bottom centre sits on that point.
     */
    final short[][] spriteSizes;
    /**
     * Per portrait, the frame column used for animStep % 4, with source x = 1 + (width + 1) *
     * frame. Portrait 0 at step 3 uses frame 2, so x = 1 + 27 * 2 = 55.
     */
    final short[][] frameOffsets;
    /**
     * One row per hitTicks value: x and y offset, width, height, source x base and source y of the
     * balloon drawn while serving. The source x adds (width + 1) * category.
     */
    final short[][] effectTable;
    /**
     * Icon positions inside the serving balloon, indexed [(hitTicks - 2) / 2][icon]. Group g draws
     * g + 1 icons, so group 0 draws one and group 4 draws all five.
     */
    final short[][][] faceOffsets;
    /**
     * Positions of the marker drawn on odd hitTicks below 10, indexed by hitTicks / 2 (0 to 4).
     */
    final short[][] decorOffsets;
    /**
     * One row per progress.level, 30 rows in all. Entry 1 is both the number of unit types listed
     * and the level's spawn quota; entries 2 onward are those unit types, padded with -1.
     */
    final short[][] levelUnitTypes;
    /**
     * Inclusive portrait range per area, used by spawnSlot and by the image loads in resetStage
     * and restartDay. Every row here is 0 to 3.
     */
    final short[][] slotRanges;
    int[] keyLanes;
    /**
     * One flag per unit lane. takeFreeIndex picks a random zero entry, sets it to 1 and returns
     * its index, which becomes Unit.lane.
     */
    public int[] laneFlags;
    /**
     * Marks the two spawn sides. spawnUnit spawns only on a side still at 0 and then sets it to 1.
     */
    int[] sideUsed;
    /**
     * Target of loadFrame, which unpacks one FrameTable row into it.
     */
    FrameData frameData;
    byte[][] rowTable;
    byte[][] costTable;
    short[][] gridPositions;
    short[][] cursorPositions;
    /**
     * Spawn x and y by Unit.side. spawnUnit picks only side 0 or 1, so only the first two rows are
     * read.
     */
    short[][] unitSpawnPos;
    /**
     * Width and height per unit type 0 to 9. The hit handling in handleActionKey places the
     * cursor's hit animation from these.
     */
    short[][] unitSizes;
    short[][] unitSkills;
    /**
     * Per-area default for settings[0], applied by setArea.
     */
    public final short[] defaultTypeA;
    /**
     * Per-area default for settings[1] and settings[2], applied by setArea.
     */
    public final short[] defaultTypeB;
    /**
     * Active lanes per area, with the same values as laneCounts. It bounds every loop over
     * customers.
     */
    int[] customerCounts;
    /**
     * Bubble grid origin for the current area. resetStage, loadStage and the start-screen exit
     * copy it from stageOrigins.
     */
    int originX;
    int originY;
    public final short[][] stageOrigins;
    int tempX;
    int tempY;
    /**
     * Top y of lane row 0 per area; each further lane row sits 33 px lower.
     */
    int[] laneBaseY;
    /**
     * Y of the idle cursor sprite per area. drawCursor varies only x, by cursor column.
     */
    public final short[] cursorBaseY;
    int spawnDelay;
    int[][] swapBuffer;
    int pauseCount;
    /**
     * True while a result panel is shown. setResultState does nothing while it is set, so the
     * first result chosen stays.
     */
    public boolean overlayOpen;
    /**
     * True while the pause menu is open; handleKey then sends every key to game.handlePauseKey.
     */
    public boolean exitRequested;
    /**
     * Index into flashColors that drawFlashPanel uses while flashing is true.
     */
    public int flashColor;
    public int[] scoreBuf;
    int resultTimer;
    /**
     * Which of the three settings (0 to 2) the option screen edits. selectIndex is the highlighted
     * entry in game.options[activeTab].
     */
    int activeTab;
    public int selectIndex;
    public int pendingCount;
    /**
     * Committed setting values. resetOption restores settings from these, and drawOptionSlots
     * badges the entry equal to them.
     */
    public int[] savedSettings;
    /**
     * Setting values in effect. They are pushed through game.applyFirstSetting and its two
     * siblings, and applyUpgrades turns them into bonuses.
     */
    public int[] settings;
    /**
     * Anchor of the days-left text; drawDaysLeft draws at this point offset by (8, 2).
     */
    int[] panelPos;
    /**
     * Running total of servedCount over every bubble settled in handleReleaseKey, partial serves
     * included.
     */
    int totalPayments;
    /**
     * Mission brief is showing. render draws drawSettlePanel, and handleKey waits for confirm to
     * clear the brief and unfreeze play.
     */
    public boolean introPanel;
    /**
     * Pre-play screen flag. handleKey steps introTimer and clears it; resetStage also clears it at
     * its end.
     */
    public boolean startScreen;
    int[][] offsetPairs;
    /**
     * Frame counter of the open result panel. setResultState resets it and each panel's draw
     * method caps it. handleResultKey uses it to ignore confirm until the summary has revealed its
     * figures.
     */
    int panelStep;
    int panelTick;
    boolean pauseLock;
    /**
     * Set whenever a lane sells out, that is, its stock is driven to 0 and its state to 3.
     */
    public boolean needsRefresh;
    boolean cancelFlag;
    /**
     * Items used with the m key this stage; stage 1's goal needs 3.
     */
    int stageCounter;
    /**
     * Paid orders of tier 2, 3 or 4. It is the goal counter for stages 4, 10, 17 and 29.
     */
    int eventCount;
    /**
     * All paid orders this stage. It is the goal counter for stages 0, 3 and 8.
     */
    int ordersDone;
    /**
     * Paid orders per recipe category, 0 to 2.
     */
    int[] orderCounts;
    /**
     * Largest comboCount reached; stage 22 needs 10.
     */
    int bestCombo;
    /**
     * Paid orders in a row. A state 12 failure resets it; a state 13 walk-out does not.
     */
    int comboCount;
    int streak;
    /**
     * Starts at 100 each stage. computeResultState compares it with 20 on stage 12 and 30 on stage
     * 27.
     */
    public int reputation;
    int dayBonus;
    /**
     * Chooses which path handleResultKey takes for a result 0 confirm; finishDay sets it to 0.
     */
    int promptMode;
    int[] traitIds;
    int shakeLevel;
    /**
     * Nonzero while an item boost runs, during which spawnRandomSlot halves its interval. It is
     * set to dayIndex + 2 (3 when used on day 1), and updateLaneTimer clears it once dayIndex
     * reaches it.
     */
    int boostDays;
    /**
     * Boost overlay frame, 1 to 4, drawn and advanced by drawHud and then returned to 0.
     */
    int effectStep;
    /**
     * Restock flash frame for lane flashCustomer. updateLaneTimer refills that lane once the frame
     * passes 4.
     */
    int flashStep;
    int pendingGoal;
    int spareCounter;
    int flashCustomer;
    Animation pendingAnim;
    /**
     * A count above 10 keeps busy at 1 in state 0.
     */
    Animation comboAnim;
    /**
     * Selects the panel the overlay draws: 0 is the summary (all goals met), 1 to 3 the
     * drawSuccessPanel variants from computeResultState, 4 an empty gauge and 5 no money.
     */
    int resultState;
    int[][] laneLines;
    int[] lineOffsets;
    int[] dirX;
    int[] dirY;
    int[][] spawnTable;
    int[][] slotShapes;
    int[][] typeTable;
    int[][][] shopTable;
    int[][] recordTable;
    int[][] bubbleOffsets;
    int[] laneOffsets;
    int[][] rewardTable;
    int roundLength;
    /**
     * Percent added to the unit spawn delay in spawnUnit, set from settings[1].
     */
    int bonusPercent;
    int priceBase;
    /**
     * Added to every recipe price before the price is multiplied by the item count; set from
     * settings[2].
     */
    int bonusLevel;
    /**
     * Background image number per area for loadStage and restartDay, which load bg<n>.png.
     */
    int[] bgIndex;
    int frameCounter;
    public final short[][] layoutPoints;
    /**
     * Offsets of the two-piece mark drawn over a failing tier 5 bubble, indexed by animStep 0 to
     * 4.
     */
    int[][] hitShift;
    int[][] faceShift;
    int[][] trailOffsets;
    /**
     * Face cell per Bubble.frame for the first portrait group in drawSlotImage. Cells are laid out
     * two wide, so cell c sits at column c % 2, row c / 2.
     */
    int[] frameCol;
    int[] frameRow;
    /**
     * Face row per Bubble.frame into portraitOffsets, used by the second portrait group.
     */
    int[] frameIdx;
    /**
     * Indexed [faceIndex][frame]: source y, x offset and y offset of the face part for portraits
     * 2, 3, 5, 6 and 9.
     */
    int[][][] portraitOffsets;
    /**
     * Offsets of the two hands and the extra piece for portraits 4 and 11.
     */
    int[][] handOffsets;
    /**
     * Per frame 0 to 3: row 0 is the y bob and row 1 the x sway for portraits 4 and 11. frame must
     * stay below 4 for those portraits.
     */
    int[][] armOffsets;
    /**
     * Indexed [portrait % 2][frame % 4]: x offset, y offset, source x and source y of the moving
     * part for the first portrait group.
     */
    int[][][] shakeOffsets;
    /**
     * Per portrait: [0] and [1] are the body size, [2] and [3] the face part size, and [4] to [7]
     * the placement or size of extra parts. Each drawSlotImage group reads these last entries
     * differently.
     */
    int[][] portraitSizes;
    /**
     * Six labels indexed by pendingType, drawn under a revealed item in state 14.
     */
    String[] goalLabels;
    /**
     * Tier 2 and 3 reward layout by animStep 0 to 2. Entries [0] and [1] place an extra icon,
     * skipped when negative; entries [2] and [3] place the banner.
     */
    int[][] bubbleRect;
    /**
     * Tier 4 reward layout by animStep 0 to 3: stamp position, then banner position.
     */
    int[][] stampRects;
    /**
     * Six sparkle positions for each animStep 0 to 2 of the tier 2 and 3 reward.
     */
    int[][][] bubbleAnchors;
    /**
     * Tier 4 reward icons: eight entries, each with two steps of sprite index (negative skips), x
     * and y.
     */
    int[][][] iconTable;
    int[] dayTimers;
    /**
     * Overlay bar width in percent for levelUpStep 3 to 7, read as 100, 90, 70, 60 and 50.
     */
    short[] hitPercents;
    /**
     * RGB colours indexed [category][shade]; shade 0 fills the ratio bars on the summary panel.
     */
    short[][][] labelColors;
    short[] statusTypes;
    /**
     * Indexed [stack size - 1][icon]: offsets of the product icons drawn on a lane, for stacks of
     * 1 to 3.
     */
    int[][][] stackOffsets;
    int[][][] pairOffsets;
    public int skipCount;
    int pendingRefresh;
    /**
     * Y offset of the restock label, indexed by flashStep - 1.
     */
    short[] flashOffsets;
    short[] cycleLengths;
    /**
     * Packed colour values that flashColor selects for drawFlashPanel.
     */
    int[] flashColors;
    int[] bodyColors;
    short[][] eventRects;
    /**
     * Two row labels for the panel drawn by drawSuccessPanel.
     */
    String[] infoLabels;
    /**
     * Failure texts indexed by resultState - 4: entry 0 for the empty gauge and entry 1 for no
     * money.
     */
    String[] failMessages;
    /**
     * Three row labels for the mission brief in drawSettlePanel.
     */
    String[] summaryLabels;
    short[] introCueFlags;
    short[] shiftCueFlags;
    short[] rushCueFlags;
    short[] closeCueFlags;
    short[] finalCueFlags;
    short[][] introCueFrames;
    short[][] shiftCueFrames;
    short[] rushCueFrames;
    short[] closeCueFrames;
    short[][] finalCueFrames;
    // Party slots and panel layout that GameScene sets up for each level: nine members, three per
    // row.
    public Member[] members;
    public int[] layout;
    public int partyCursor;
    public int panelMode;
    public boolean statusOpen;
    public boolean shopOpen;
    public boolean inventoryOpen;
    public boolean menuOpen;
    /**
     * Owning canvas. Drawing, images, sounds, random numbers, mission data, progress and player
     * stats all go through it.
     */
    GameCanvas game;

    /**
     * Builds the constant tables and allocates every pooled object up front: 9 lanes, 4x3 bubbles,
     * 4 units, 12 monsters and 9 members. Later code reuses these without null checks. No image is
     * loaded here.
     */
    public BattleScreen(GameCanvas game)
    {
        // Bubble positions are originX + column * cellWidth and originY + row * cellHeight.
        this.cellWidth = 89;
        this.cellHeight = 36;
        this.background = null;
        this.portraits = new Image[12];
        this.portraitsWhite = new Image[12];
        this.heartIcon = null;
        this.slotImages = new Image[12][3];
        this.castIcon = null;
        this.resultIcon = null;
        this.slotFrame = null;
        this.emptyImage = null;
        this.pendingImage = null;
        this.fumeImage = null;
        this.balloonImage = null;
        this.customers = new PlayerStats[9];
        this.bubbles = new Bubble[4][3];
        this.units = new Unit[4];
        this.cursor = new Cursor();
        this.cursorIndex = 0;
        this.idleTicks = 0;
        this.dayCounter = 0;
        this.tick = 0;
        this.unitSpawns = 0;
        this.unitTimer = 0;
        this.dayProgress = 0;
        this.activeSlots = 0;
        this.selectPanelMode = 0;
        this.actionAnim = 0;
        this.selectedItems = new int[] {-1, -1, -1, -1};
        this.selectedCount = 0;
        this.pendingType = 0;
        this.busy = 0;
        this.sceneFlag = 0;
        this.laneCounts = new int[] {3, 6, 9, 9};
        this.barColors = new short[][] {{145, 199, 39}, {255, 242, 0}, {255, 174, 0}, {255, 55, 55}};
        this.monsters = new Monster[12];
        this.flagByte = 0;
        this.frozen = false;
        this.flashing = false;
        this.ready = false;
        this.lastAction = -1;
        this.introTimer = 0;
        this.spriteSizes = new short[][] {{26, 49}, {30, 50}, {28, 50}, {34, 54}, {26, 50}, {27, 50}, {27, 51}, {28, 48}, {29, 48},
                {29, 50}, {31, 50}, {35, 50}};
        this.frameOffsets = new short[][] {{0, 1, 0, 2}, {0, 1, 0, 2}, {0, 1, 2, 0}, {0, 1, 2, 0}, {0, 1, 0, 2}, {0, 1, 1, 2},
                {0, 1, 2, 1}, {0, 1, 0, 2}, {0, 1, 2, 0}, {0, 1, 0, 2}, {0, 1, 2, 0}, {0, 1, 0, 2}};
        // Thirteen rows, one per hitTicks value 0 to 12. updateSlotStates moves a bubble to state
        // 12 as soon as hitTicks passes 12, so drawHitEffect never reads beyond row 12.
        this.effectTable = new short[][] {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}, {4, -15, 15, 29, 0, 0}, {4, -15, 15, 29, 0, 0},
                {-4, -14, 24, 29, 0, 30}, {-4, -15, 24, 29, 0, 30}, {-5, -33, 25, 48, 76, 0}, {-5, -34, 25, 48, 76, 0},
                {-5, -36, 24, 51, 154, 0}, {-5, -37, 24, 51, 154, 0}, {-15, -39, 36, 55, 229, 0},
                {-15, -39, 36, 55, 229, 0}, {-15, -39, 36, 55, 229, 0}};
        this.faceOffsets = new short[][][] {{{4, 4}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{6, 4}, {24, 4}, {0, 0}, {0, 0}, {0, 0}},
                {{14, 4}, {5, 23}, {23, 23}, {0, 0}, {0, 0}}, {{6, 4}, {24, 4}, {5, 26}, {23, 26}, {0, 0}},
                {{7, 9}, {43, 10}, {25, 5}, {14, 28}, {34, 28}}, {{7, 9}, {43, 10}, {25, 5}, {14, 28}, {34, 28}}};
        this.decorOffsets = new short[][] {{13, -7}, {35, 0}, {15, -20}, {31, -22}, {37, -18}};
        // In the level 3 row {260, 3, 0, 8, 9, -1}, spawnUnit may send up to three units drawn
        // from types 0, 8 and 9, with no type repeated while a unit of it is still live.
        this.levelUnitTypes = new short[][] {{260, 0, -1, -1, -1, -1}, {260, 0, -1, -1, -1, -1}, {200, 1, 9, -1, -1, -1},
                {260, 3, 0, 8, 9, -1}, {260, 3, 0, 8, 9, -1}, {260, 3, 0, 8, 9, -1}, {260, 3, 0, 8, 9, -1},
                {260, 3, 0, 8, 9, -1}, {260, 3, 0, 8, 9, -1}, {200, 1, 8, -1, -1, -1}, {260, 3, 0, 3, 9, -1},
                {200, 1, 3, -1, -1, -1}, {260, 3, 0, 3, 9, -1}, {260, 3, 2, 3, 9, -1}, {260, 3, 2, 3, 9, -1},
                {260, 3, 2, 3, 9, -1}, {200, 1, 0, -1, -1, -1}, {260, 3, 2, 3, 9, -1}, {200, 1, 4, -1, -1, -1},
                {260, 3, 4, 1, 6, -1}, {260, 3, 4, 1, 6, -1}, {200, 1, 1, -1, -1, -1}, {260, 3, 1, 4, 5, -1},
                {260, 3, 1, 4, 5, -1}, {260, 3, 1, 4, 5, -1}, {200, 1, 7, -1, -1, -1}, {260, 3, 1, 5, 7, -1},
                {260, 3, 1, 5, 7, -1}, {260, 3, 1, 5, 7, -1}, {260, 3, 1, 5, 7, -1}};
        this.slotRanges = new short[][] {{0, 3}, {0, 3}, {0, 3}, {0, 3}};
        // Indexed by Unit.lane (0..3). A unit is hit when its entry equals the key code minus 109:
        // r, y, v and n, the phone's 1, 3, 7 and 9.
        this.keyLanes = new int[] {5, 12, 9, 1};
        this.laneFlags = new int[] {0, 0, 0, 0};
        this.sideUsed = new int[] {0, 0};
        this.frameData = new FrameData();
        this.rowTable = new byte[][] {{0, 1, 1, 1, 1, 1, 1, 1, 1, 2}, {6, -1, -1, -1, -1, -1, -1, -1, -1, 7},
                {6, -1, -1, -1, -1, -1, -1, -1, -1, 7}, {6, -1, -1, -1, -1, -1, -1, -1, -1, 7},
                {6, -1, -1, -1, -1, -1, -1, -1, -1, 7}, {6, -1, -1, -1, -1, -1, -1, -1, -1, 7},
                {6, -1, -1, -1, -1, -1, -1, -1, -1, 7}, {3, 4, 4, 4, 4, 4, 4, 4, 4, 5}};
        this.costTable = new byte[][] {{0, 50, 40, 15}, {41, 50, 20, 15}, {62, 45, 40, 20}};
        this.gridPositions = new short[][] {{49, 0}, {66, 0}, {83, 0}, {49, 17}, {66, 17}, {83, 17}, {49, 34}, {66, 34}, {83, 34}};
        this.cursorPositions = new short[][] {{116, 0}, {133, 0}, {116, 17}, {133, 17}, {116, 34}, {133, 34}, {116, 51}, {133, 51},
                {116, 69}, {133, 69}};
        this.unitSpawnPos = new short[][] {{30, 89}, {205, 89}, {30, 89}, {205, 89}};
        this.unitSizes = new short[][] {{35, 50}, {42, 54}, {35, 50}, {50, 50}, {30, 52}, {35, 50}, {35, 50}, {35, 50}, {21, 25},
                {26, 36}};
        this.unitSkills = new short[][] {{4, 3, 4, 4, 4, 9}, {4, 4, 4, 4, 4, 2}, {4, 4, 4, 4, 2, 10}, {4, 4, 4, 4, 7, 4},
                {4, 6, 4, 4, 5, 8}, {4, 5, 4, 4, 2, 6}, {4, 4, 4, 4, 3, 4}, {2, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 3, 4},
                {4, 4, 4, 4, 4, 4}};
        this.defaultTypeA = new short[] {12, 13, 14, 14, 0, 0};
        this.defaultTypeB = new short[] {14, 14, 12, 13, 0, 0};
        this.customerCounts = new int[] {3, 6, 9, 9};
        this.originX = 75;
        this.originY = 169;
        // Grid origin per area; bubble positions are originX + column * cellWidth and
        // originY + row * cellHeight.
        this.stageOrigins = new short[][] {{73, 215}, {73, 235}, {75, 235}, {75, 235}};
        this.tempX = 0;
        this.tempY = 0;
        this.laneBaseY = new int[] {117, 107, 77, 77};
        this.cursorBaseY = new short[] {62, 52, 42, 42};
        this.spawnDelay = 0;
        this.swapBuffer = new int[2][2];
        this.pauseCount = 0;
        this.overlayOpen = false;
        this.exitRequested = false;
        this.scoreBuf = new int[6];
        this.resultTimer = 0;
        this.activeTab = 0;
        this.selectIndex = 0;
        this.pendingCount = 0;
        this.savedSettings = new int[] {0, 0, 0};
        this.settings = new int[] {0, 0, 0};
        this.panelPos = new int[] {110, 7};
        this.totalPayments = 0;
        this.introPanel = true;
        this.startScreen = true;
        this.offsetPairs = new int[][] {{-16590, 26058}, {-18657, 19935}, {-651, -8029}};
        this.panelStep = 0;
        this.panelTick = 0;
        this.pauseLock = false;
        this.needsRefresh = false;
        this.cancelFlag = false;
        this.stageCounter = 0;
        this.eventCount = 0;
        this.ordersDone = 0;
        this.orderCounts = new int[] {0, 0, 0};
        this.bestCombo = 0;
        this.comboCount = 0;
        this.streak = 0;
        this.reputation = 100;
        this.dayBonus = 0;
        this.promptMode = 0;
        // Indexed by unit type from levelUnitTypes.
        this.traitIds = new int[] {7, 8, 20, 10, 16, 11, 12, 14, 18, 19};
        this.shakeLevel = 0;
        this.boostDays = 0;
        this.effectStep = 0;
        this.flashStep = 0;
        this.pendingGoal = 0;
        this.spareCounter = 0;
        this.flashCustomer = 0;
        this.pendingAnim = new Animation();
        this.comboAnim = new Animation();
        this.resultState = 0;
        this.laneLines = new int[][] {{18, 18, 18, 18, 18, 3, 1, 2, 1, 2, 3, 2, 2}, {13, 13, 13, 13, 13, 3, 1, 2, 1, 2, 3, 2, 2},
                {17, 17, 17, 17, 17, 3, 1, 2, 1, 2, 3, 2, 2}};
        this.lineOffsets = new int[] {0, 1, 0, 2};
        this.dirX = new int[] {0, -1, 0, 1};
        this.dirY = new int[] {0, 1, 2, 1};
        this.spawnTable = new int[][] {{0, 15, 1}, {1, 15, 1}, {0, 15, 1}, {1, 15, 1}, {1, 15, 1}, {1, 15, 1}, {1, 15, 6},
                {2, 15, -10}, {3, 14, 3}, {4, 14, 3}, {3, 14, 3}, {5, 14, 3}, {3, 14, 3}, {4, 14, 3}, {3, 14, 3},
                {5, 14, 3}, {3, 14, 3}, {2, 14, -6}, {0, 14, 3}};
        this.slotShapes = new int[][] {{234, 23, 20, 24, 0}, {258, 31, 36, 19, 2}, {290, 42, 32, 12, 6}, {333, 42, 11, 12, 27}};
        this.typeTable = new int[][] {{0, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {-1, -1, 6, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 5}};
        this.shopTable = new int[][][] {{{0, 3, 4}, {0, 3, 5}, {0, 3, 4}, {0, 3, 3}, {0, 3, 2}, {0, 3, 3}, {1, 3, 3}, {2, 3, 3},
                {3, 3, 3}, {0, 3, 3}, {1, 3, 3}, {2, 3, 3}, {3, 3, 3}, {0, 3, 3}},
                {{0, 43, 4}, {0, 43, 5}, {0, 43, 4}, {0, 43, 3}, {0, 43, 2}, {0, 43, 3}, {1, 43, 3}, {2, 43, 3},
                {3, 43, 3}, {0, 43, 3}, {1, 43, 3}, {2, 43, 3}, {3, 43, 3}, {0, 43, 3}}};
        this.recordTable = new int[][] {{0, 0, 0, 0, 0, 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 0},
                {0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0}};
        this.bubbleOffsets = new int[][] {{57, 33}, {67, 39}, {84, 43}, {103, 42}, {115, 40}, {124, 33}};
        this.laneOffsets = new int[] {0, 8, 10, 10, 12, 13};
        this.rewardTable = new int[][] {{120, 14, 14, 52, -1}, {135, 12, 14, 48, -1}, {148, 12, 14, 44, 4}, {161, 11, 14, 40, 11},
                {173, 17, 9, 31, 19}, {191, 17, 9, 31, 19}};
        this.roundLength = 0;
        this.bonusPercent = 0;
        this.priceBase = 0;
        this.bonusLevel = 0;
        this.bgIndex = new int[] {0, 0, 1, 2};
        this.frameCounter = 0;
        this.layoutPoints = new short[][] {{1, 10}, {56, -15}, {30, 34}, {52, 41}, {18, 74}, {109, -5}, {181, 9}, {195, 15}, {199, 27},
                {207, 59}};
        this.hitShift = new int[][] {{-2, -13, -4, 0}, {-4, -14, -6, -1}, {-3, -15, -5, -2}, {0, -13, -2, -1}, {-1, -12, -3, 1}};
        this.faceShift = new int[][] {{5, -20, -8, -8}, {5, -14, -8, -1}, {5, -16, -8, -3}};
        this.trailOffsets = new int[][] {{-6, -7, -1, -1, -1, -1, -14, -4}, {-11, -15, -1, -1, -1, -1, -16, -6},
                {-2, -19, -1, -1, -1, -1, -15, -8}, {-3, -15, 4, -26, -1, -1, -12, -7},
                {-5, -15, 4, -17, 11, -24, -12, -7}, {-7, -15, 2, -17, 11, -17, -12, -3},
                {-6, -15, 3, -17, 12, -17, -11, -3}};
        this.frameCol = new int[] {0, 1, 2, 3, 2, 3, 2, 3};
        this.frameRow = new int[] {0, 1, 2, 2, 0, 1, 2, 2};
        this.frameIdx = new int[] {0, 1, 2, 3, 2, 3, 2, 3};
        this.portraitOffsets = new int[][][] {{{0, 12, 20}, {17, 12, 20}, {31, 12, 19}, {31, 12, 18}},
                {{0, 16, 22}, {15, 14, 11}, {31, 16, 9}, {31, 16, 8}},
                {{0, 18, 18}, {16, 18, 10}, {31, 16, 6}, {31, 16, 5}},
                {{0, 22, 24}, {15, 21, 11}, {31, 17, 4}, {31, 16, 3}},
                {{0, 20, 17}, {18, 17, 16}, {35, 13, 17}, {35, 13, 16}}};
        this.handOffsets = new int[][] {{-3, 19}, {15, 18}, {2, 29}};
        this.armOffsets = new int[][] {{0, -1, 0, 1}, {0, 1, 1, 0}};
        this.shakeOffsets = new int[][][] {{{-1, -1, 59, 1}, {-1, -1, 59, 16}, {-1, -1, 59, 31}, {-1, -1, 59, 31}},
                {{15, 5, 65, 1}, {15, 4, 65, 11}, {15, 1, 65, 21}, {15, 1, 65, 21}}};
        this.portraitSizes = new int[][] {{22, 35, 17, 17, 2, -12, 7, 14}, {22, 34, 20, 23, 2, -12, 8, 9}, {21, 49, 11, 15, 0, 0, 0, 0},
                {22, 52, 13, 15, 0, 0, 0, 0}, {19, 51, 8, 15, 17, 18, 0, 0}, {22, 49, 12, 15, 0, 0, 0, 0},
                {23, 46, 10, 15, 0, 0, 0, 0}, {23, 34, 21, 25, 0, -14, 0, 0}, {27, 37, 20, 23, 4, -11, 0, 0},
                {23, 49, 12, 17, 0, 0, 0, 0}, {26, 37, 21, 19, 2, -9, 0, 0}, {19, 51, 9, 15, 19, 18, 0, 0}};
        this.goalLabels = new String[] {"[\u83b7\u5f97\u7ad6\u7434]", "[\u83b7\u5f97\u7529\u5356]",
                "[\u83b7\u5f97\u9b54\u672f\u68d2]", "[\u83b7\u5f97\u7ad6\u7434]", "[\u83b7\u5f97\u7529\u5356]",
                "[\u83b7\u5f97\u9b54\u672f\u68d2]"};
        this.bubbleRect = new int[][] {{-1, -1, 65, 131}, {103, 108, 76, 124}, {104, 97, 76, 124}, {104, 98, 76, 124},
                {104, 98, 76, 124}};
        this.stampRects = new int[][] {{73, 103, 78, 126}, {80, 99, 78, 124}, {80, 100, 78, 125}, {80, 99, 78, 124}};
        this.bubbleAnchors = new int[][][] {{{88, 115}, {86, 111}, {85, 110}}, {{98, 118}, {95, 115}, {94, 114}},
                {{124, 120}, {127, 116}, {118, 115}}, {{134, 115}, {137, 111}, {138, 110}},
                {{92, 143}, {89, 147}, {88, 148}}, {{122, 142}, {125, 145}, {126, 146}}};
        this.iconTable = new int[][][] {{{0, 131, 96}, {-1, 86, 111}}, {{1, 62, 64}, {-1, 95, 115}}, {{2, 130, 107}, {-1, 127, 116}},
                {{2, 80, 77}, {-1, 137, 111}}, {{3, 61, 75}, {3, 76, 65}}, {{4, 47, 88}, {4, 48, 76}},
                {{4, 41, 114}, {4, 147, 103}}, {{5, 40, 98}, {5, 35, 91}}};
        this.dayTimers = new int[] {30, 25, 25, 25, 20, 20};
        this.hitPercents = new short[] {100, 100, 100, 100, 90, 70, 60, 50};
        this.labelColors = new short[][][] {{{110, 214, 94}, {30, 108, 43}}, {{0, 191, 243}, {37, 107, 195}},
                {{225, 13, 21}, {183, 17, 17}}};
        this.statusTypes = new short[] {-1, 0, 0, 1, 2, 2, 0, 0, 0, 2, 2};
        this.stackOffsets = new int[][][] {{{9, -2}, {9, -2}, {9, -2}}, {{4, -2}, {12, 3}, {12, 3}}, {{2, -2}, {17, -2}, {10, 5}}};
        this.pairOffsets = new int[][][] {{{0, 0}, {11, -17}, {35, -12}, {47, 0}, {64, -20}, {91, -10}, {98, 0}, {98, 0}, {98, 0},
                {98, 0}, {98, 0}, {98, 0}, {98, 0}, {98, 0}},
                {{0, 0}, {-13, 13}, {-34, 21}, {-47, 0}, {-49, 0}, {-49, 0}, {-49, 0}, {-49, 0}, {-49, 0}, {-49, 0},
                {-49, 0}, {-49, 0}, {-49, 0}, {-49, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {-7, 16}, {-31, 19}, {-49, 0}, {-49, 0}, {-49, 0}, {-49, 0}, {-49, 0},
                {-49, 0}, {-49, 0}, {-49, 0}}};
        this.skipCount = 0;
        this.pendingRefresh = 0;
        this.flashOffsets = new short[] {9, 3, 0, 0};
        this.cycleLengths = new short[] {0, 4, 7, 8, 8};
        this.flashColors = new int[] {56367, 41974, 33945};
        this.bodyColors = new int[] {62994, 64986, 44765};
        this.eventRects = new short[][] {{44, 11, 0, 0, 80, 198}, {31, 69, 0, 12, 124, 140}, {31, 73, 0, 0, 134, 139},
                {28, 16, 0, 74, 108, 195}, {43, 89, 0, 0, 119, 122}, {26, 5, 15, 90, 92, 206}};
        this.infoLabels = new String[] {"\u4efb\u52a1\u76ee\u6807:", "\u73b0\u5728\u72b6\u6001:"};
        this.failMessages = new String[] {"\u540d\u58f0\u5dee\u5230\u6781\u70b9\u65e0\u6cd5\u7ee7\u7eed\u8425\u4e1a.",
                "\u6240\u6301\u91d1\u94b1\u592a\u5c11\u65e0\u6cd5\u8425\u4e1a."};
        this.summaryLabels = new String[] {"\u8425\u4e1a\u65f6\u95f4:", "\u4efb\u52a1\u76ee\u6807:", "\u9644\u52a0\u4efb\u52a1:"};
        this.introCueFlags = new short[] {-1, 2, 2, -1, -1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1};
        this.shiftCueFlags = new short[] {-1, -1, 0, 0, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, 1, 1, 1, -1, -1, -1, -1, -1, -1};
        this.rushCueFlags = new short[] {-1, -1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1, -1, -1, -1, -1, -1, -1,
                -1, -1};
        this.closeCueFlags = new short[] {-1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        this.finalCueFlags = new short[] {-1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 1, -1, -1,
                -1, -1, -1, -1, -1, 2, 2, -1, -1, -1, -1, 1, 1, -1, -1, -1, -1, -1};
        this.introCueFrames = new short[][] {{0, 2}, {1, 2}, {2, 2}, {0, 2}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {3, 1}, {3, 1}, {0, 1},
                {0, 1}, {0, 1}, {0, 1}, {0, 1}};
        this.shiftCueFrames = new short[][] {{0, 1}, {0, 0}, {1, 0}, {2, 0}, {0, 0}, {0, 1}, {2, 1}, {3, 1}, {3, 1}, {3, 1}, {0, 1},
                {0, 1}, {0, 1}, {0, 1}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
        this.rushCueFrames = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 2, 0, 1, 2, 1, 2, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        this.closeCueFrames = new short[] {0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.finalCueFrames = new short[][] {{0, 1}, {1, 1}, {2, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
                {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {1, 1}, {2, 1}, {0, 1},
                {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 2}, {1, 2}, {2, 2}, {0, 2}, {0, 1}, {0, 1}, {0, 1}, {1, 1},
                {2, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};
        this.game = game;
        for (int i = 0; i < 9; i++)
        {
            this.customers[i] = new PlayerStats();
        }
        for (int j = 0; j < 4; j++)
        {
            for (int k = 0; k < 3; k++)
            {
                this.bubbles[j][k] = new Bubble();
            }
        }
        for (int l = 0; l < 4; l++)
        {
            this.units[l] = new Unit();
        }
        for (int i1 = 0; i1 < 12; i1++)
        {
            this.monsters[i1] = new Monster();
        }
        this.members = new Member[9];
        for (int j1 = 0; j1 < 9; j1++)
        {
            this.members[j1] = new Member();
        }
        this.layout = new int[6];
    }

    /**
     * Prepares a stage from game.progress.level and opens its mission brief. It maps the level to
     * a stage and area and resets counters, lanes and the bubble grid. It also loads this area's
     * images plus the result and shop sheets, loads the mission and, only in mode 3, applies the
     * setting bonuses.
     */
    void resetStage()
    {
        dayIndex = 0;
        tick = 0;
        state = 0;
        // Levels below 14 keep their number as the stage and later levels skip one. Level 13 gives
        // stage 13 and level 14 gives stage 15, so no level maps to stage 14.
        if (game.progress.level < 14)
        {
            game.progress.stage = game.progress.level;
        } else
        {
            game.progress.stage = game.progress.level + 1;
        }
        // Area by level: levels 0 to 4 use area 0, 5 to 12 area 1, 13 to 17 area 2, and 18 and up
        // area 3.
        if (game.progress.level < 5)
        {
            game.area = 0;
        } else
        if (game.progress.level < 13)
        {
            game.area = 1;
        } else
        if (game.progress.level < 18)
        {
            game.area = 2;
        } else
        {
            game.area = 3;
        }
        resultTimer = 0;
        // The gauge starts at half, and applyUpgrades may add up to 20 more.
        dayProgress = 50;
        introTimer = 0;
        boostDays = 0;
        sceneFlag = 0;
        dayBonus = 0;
        streak = 0;
        comboCount = 0;
        comboCount = 0;
        ordersDone = 0;
        eventCount = 0;
        stageCounter = 0;
        busy = 0;
        unitTimer = 0;
        cursorIndex = 0;
        idleTicks = 0;
        unitSpawns = 0;
        activeSlots = 0;
        selectPanelMode = 0;
        actionAnim = 0;
        panelStep = 0;
        panelTick = 0;
        game.levelUpStep = 0;
        game.store.runningCount = 0;
        game.store.runningTotal = 0;
        reputation = 100;
        game.fillArray(orderCounts, 0, 3);
        // The grid origin depends on the area chosen above, so these lines must come after the
        // area selection.
        originX = stageOrigins[game.area][0];
        originY = stageOrigins[game.area][1];
        background = game.loadImage("bg0.png");
        for (int l = 0; l < 4; l++)
        {
            units[l].state = 0;
        }

        // The upper bound is inclusive, so slotRanges {0, 3} loads portraits 0, 1, 2 and 3.
        for (int i1 = slotRanges[game.area][0]; i1 < slotRanges[game.area][1] + 1; i1++)
        {
            portraits[i1] = game.loadImage("custom" + i1 + ".png");
            portraitsWhite[i1] = game.loadImage("customw" + i1 + ".png");
        }

        heartIcon = game.loadImage("heart.png");
        scanTraits();
        castIcon = game.loadImage("cast0.png");
        resultIcon = game.loadImage("result.png");
        // Settings are pushed to the game before the mission loads; applyUpgrades later reads the
        // same values.
        game.applyFirstSetting(settings[0]);
        game.applySecondSetting(settings[1]);
        game.applyThirdSetting(settings[2]);
        fumeImage = game.loadImage("fume.png");
        balloonImage = game.loadImage("balloon.png");
        loadShopImages();
        // A lane whose recipe is -1 has no product and gets state -1. Other lanes start full (stock
        // = maxStock) and with zero sales (sold).
        for (int j1 = 0; j1 < customerCounts[game.area]; j1++)
        {
            if (customers[j1].recipe == -1)
            {
                customers[j1].state = -1;
            } else
            {
                customers[j1].state = 0;
            }
            customers[j1].stock = (short)game.maxStock[game.area];
            customers[j1].sold = 0;
            customers[j1].restockTimer = 0;
        }
        // Every grid cell returns to state 0 (empty) with a random portrait and lane. spawnSlot
        // rerolls both when the cell is used.
        for (int i2 = 0; i2 < 4; i2++)
        {
            for (int l1 = 0; l1 < 3; l1++)
            {
                bubbles[i2][l1].portrait = (short)game.randomRange(0, 1);
                bubbles[i2][l1].customerIdx = (short)game.randomRange(0, 2);
                bubbles[i2][l1].width = spriteSizes[bubbles[i2][l1].portrait][0];
                bubbles[i2][l1].height = spriteSizes[bubbles[i2][l1].portrait][1];
                bubbles[i2][l1].waitTicks = 0;
                bubbles[i2][l1].state = 0;
                bubbles[i2][l1].servedCount = 0;
                bubbles[i2][l1].effectTimer = bubbles[i2][l1].flashTimer = 0;
            }
        }
        idleTicks = 0;
        cursor.xPos = 0;
        cursor.lineX = 0;
        cursor.yPos = 0;
        cursor.frame = 0;
        cursor.pad = 0;
        cursor.kind = 0;
        cancelFlag = false;
        needsRefresh = false;
        pauseLock = false;
        exitRequested = false;
        overlayOpen = false;
        frozen = false;
        shakeLevel = 0;
        selectIndex = 0;
        activeTab = 0;
        totalPayments = 0;
        panelPos[0] = 110;
        panelPos[1] = 7;
        // state was set to 0 at the top, so the brief opens here and play stays frozen until
        // handleKey sees confirm.
        if (state == 0)
        {
            introPanel = true;
            frozen = true;
        }
        // earnings[0] collects income through addMoney, finishDay charges earnings[1], and
        // earnings[2] receives their difference.
        game.stats.earnings[0] = 0;
        game.stats.earnings[1] = 0;
        game.stats.earnings[2] = 0;
        game.loadMission(game.progress.stage);
        // Taken after loadMission, so prevRatios holds the category ratios as they stand when the
        // stage opens.
        game.stats.prevRatios[0] = game.stats.ratios[0];
        game.stats.prevRatios[1] = game.stats.ratios[1];
        game.stats.prevRatios[2] = game.stats.ratios[2];
        // Setting bonuses apply here only in mode 3; loadStage applies them in every mode.
        if (game.getMode() == 3)
        {
            applyUpgrades();
        }
        dayBonus = 0;
        streak = 0;
        bestCombo = 0;
        ordersDone = 0;
        stageCounter = 0;
        eventCount = 0;
        needsRefresh = false;
        cancelFlag = false;
        pauseLock = false;
        game.fillArray(orderCounts, 0, 3);
        // The switch has only a default branch, so every call ends by clearing startScreen.
        switch (game.progress.level)
        {
        default:
            startScreen = false;
            return;
        }
    }

    /**
     * Same stage setup as resetStage, with these differences. It picks the background from
     * bgIndex, loads only portraits 0 and 1, skips the result and shop sheets, calls applyUpgrades
     * in every mode, and leaves startScreen and introTimer as they were.
     */
    void loadStage()
    {
        dayIndex = 0;
        tick = 0;
        state = 0;
        if (game.progress.level < 14)
        {
            game.progress.stage = game.progress.level;
        } else
        {
            game.progress.stage = game.progress.level + 1;
        }
        if (game.progress.level < 5)
        {
            game.area = 0;
        } else
        if (game.progress.level < 13)
        {
            game.area = 1;
        } else
        if (game.progress.level < 18)
        {
            game.area = 2;
        } else
        {
            game.area = 3;
        }
        resultTimer = 0;
        dayProgress = 50;
        boostDays = 0;
        sceneFlag = 0;
        dayBonus = 0;
        streak = 0;
        comboCount = 0;
        comboCount = 0;
        ordersDone = 0;
        eventCount = 0;
        stageCounter = 0;
        busy = 0;
        unitTimer = 0;
        cursorIndex = 0;
        idleTicks = 0;
        unitSpawns = 0;
        activeSlots = 0;
        selectPanelMode = 0;
        actionAnim = 0;
        panelStep = 0;
        panelTick = 0;
        game.levelUpStep = 0;
        game.store.runningCount = 0;
        game.store.runningTotal = 0;
        reputation = 100;
        game.fillArray(orderCounts, 0, 3);
        originX = stageOrigins[game.area][0];
        originY = stageOrigins[game.area][1];
        // bgIndex {0, 0, 1, 2} gives bg0.png for areas 0 and 1, bg1.png for area 2 and bg2.png for
        // area 3.
        background = game.loadImage("bg" + bgIndex[game.area] + ".png");
        for (int l = 0; l < 4; l++)
        {
            units[l].state = 0;
        }

        // Only portraits 0 and 1 load here. restartDay and resetStage load the full slotRanges
        // span that spawnSlot draws from.
        for (int i1 = 0; i1 < 2; i1++)
        {
            portraits[i1] = game.loadImage("custom" + i1 + ".png");
            portraitsWhite[i1] = game.loadImage("customw" + i1 + ".png");
        }

        heartIcon = game.loadImage("heart.png");
        scanTraits();
        castIcon = game.loadImage("cast0.png");
        game.applyFirstSetting(settings[0]);
        game.applySecondSetting(settings[1]);
        game.applyThirdSetting(settings[2]);
        fumeImage = game.loadImage("fume.png");
        balloonImage = game.loadImage("balloon.png");
        for (int j1 = 0; j1 < customerCounts[game.area]; j1++)
        {
            if (customers[j1].recipe == -1)
            {
                customers[j1].state = -1;
            } else
            {
                customers[j1].state = 0;
            }
            customers[j1].stock = (short)game.maxStock[game.area];
            customers[j1].sold = 0;
            customers[j1].restockTimer = 0;
        }
        for (int i2 = 0; i2 < 4; i2++)
        {
            for (int l1 = 0; l1 < 3; l1++)
            {
                bubbles[i2][l1].portrait = (short)game.randomRange(0, 1);
                bubbles[i2][l1].customerIdx = (short)game.randomRange(0, 2);
                bubbles[i2][l1].width = spriteSizes[bubbles[i2][l1].portrait][0];
                bubbles[i2][l1].height = spriteSizes[bubbles[i2][l1].portrait][1];
                bubbles[i2][l1].waitTicks = 0;
                bubbles[i2][l1].state = 0;
                bubbles[i2][l1].servedCount = 0;
                bubbles[i2][l1].effectTimer = bubbles[i2][l1].flashTimer = 0;
            }
        }
        idleTicks = 0;
        cursor.xPos = 0;
        cursor.lineX = 0;
        cursor.yPos = 0;
        cursor.frame = 0;
        cursor.pad = 0;
        cursor.kind = 0;
        cancelFlag = false;
        needsRefresh = false;
        pauseLock = false;
        exitRequested = false;
        overlayOpen = false;
        frozen = false;
        shakeLevel = 0;
        selectIndex = 0;
        activeTab = 0;
        totalPayments = 0;
        panelPos[0] = 110;
        panelPos[1] = 7;
        if (state == 0)
        {
            introPanel = true;
            frozen = true;
        }
        game.stats.earnings[0] = 0;
        game.stats.earnings[1] = 0;
        game.stats.earnings[2] = 0;
        game.loadMission(game.progress.stage);
        game.stats.prevRatios[0] = game.stats.ratios[0];
        game.stats.prevRatios[1] = game.stats.ratios[1];
        game.stats.prevRatios[2] = game.stats.ratios[2];
        // dayProgress is already 50 here, so a gauge bonus from settings[0] adds to that value.
        applyUpgrades();
        dayBonus = 0;
        streak = 0;
        bestCombo = 0;
        ordersDone = 0;
        stageCounter = 0;
        eventCount = 0;
        needsRefresh = false;
        cancelFlag = false;
        pauseLock = false;
        game.fillArray(orderCounts, 0, 3);
    }

    void scanTraits()
    {
        for (int k = 0; k < levelUnitTypes[game.progress.level][1]; k++)
        {
            for (int l = 0; l < 2; l++)
            {
                if (traitIds[levelUnitTypes[game.progress.level][2 + k]] != 12 && traitIds[levelUnitTypes[game.progress.level][2 + k]] != 18
                        && traitIds[levelUnitTypes[game.progress.level][2 + k]] != 19 && traitIds[levelUnitTypes[game.progress.level][2 + k]] != 20 || l == 1)
                {
                }
            }
        }
    }

    void clearSlotImages()
    {
        for (int k = 0; k < 12; k++)
        {
            for (int l = 0; l < 3; l++)
            {
                slotImages[k][l] = null;
            }
        }

    }

    /**
     * Drops every image this screen holds and the game's shared sheets for the stage. A stage
     * setup method must run again before render, because drawBackground and the bubble painters
     * read these fields.
     */
    void releaseImages()
    {
        background = null;
        game.releaseSharedImages();
        game.releaseIconImages();
        game.releaseEffectImages();
        for (int k = 0; k < 12; k++)
        {
            portraits[k] = null;
            portraitsWhite[k] = null;
        }

        heartIcon = null;
        clearSlotImages();
        castIcon = null;
        resultIcon = null;
        fumeImage = null;
        balloonImage = null;
        releaseShopImages();
    }

    /**
     * Routes a key by priority: the pause menu first, then the result overlay, the start screen
     * and the mission brief. Only after those does it reach gameplay, through handleActionKey in
     * state 0. Every path returns false.
     */
    public boolean handleKey(int key)
    {
        if (exitRequested)
        {
            game.handlePauseKey(key);
            return false;
        }
        if (overlayOpen)
        {
            // Only confirm (g or fire) advances the result overlay; other keys are
            // ignored while it is open.
            if (overlayOpen && (key == Constants.KEY_CHAR_G || key == Constants.KEY_FIRE))
            {
                handleResultKey(key);
                return false;
            }
            return false;
        }
        if (startScreen)
        {
            // On level 1 the first press jumps introTimer to 30 and the second to 31, and the
            // third starts play. On other levels, while introTimer is below 30, the first press
            // starts play.
            if (introTimer < 30 && game.progress.level == 1)
            {
                introTimer = 30;
            } else
            if (introTimer == 30)
            {
                introTimer = 31;
            } else
            {
                // Leaving the start screen clears all units, rerolls every bubble to empty and
                // zeroes unitSpawns, so the unit quota starts fresh.
                for (int l = 0; l < 4; l++)
                {
                    units[l].state = 0;
                }

                startScreen = false;
                introPanel = true;
                for (int i1 = 0; i1 < 4; i1++)
                {
                    for (int j1 = 0; j1 < 3; j1++)
                    {
                        bubbles[i1][j1].portrait = (short)game.randomRange(0, 1);
                        bubbles[i1][j1].customerIdx = (short)game.randomRange(0, 2);
                        bubbles[i1][j1].width = spriteSizes[bubbles[i1][j1].portrait][0];
                        bubbles[i1][j1].height = spriteSizes[bubbles[i1][j1].portrait][1];
                        bubbles[i1][j1].waitTicks = 0;
                        bubbles[i1][j1].state = 0;
                        bubbles[i1][j1].servedCount = 0;
                        bubbles[i1][j1].effectTimer = bubbles[i1][j1].flashTimer = 0;
                    }
                }
                unitSpawns = 0;
                // Level 6 also runs restartDay, which reloads this area's images and fails any
                // front bubble waiting without an item count.
                if (game.progress.level == 6)
                {
                    restartDay();
                }
                originX = stageOrigins[game.area][0];
                originY = stageOrigins[game.area][1];
            }
            return false;
        }
        if (introPanel)
        {
            // Only confirm (g or fire) closes the brief, and closing it also unfreezes play.
            if (key != Constants.KEY_CHAR_G && key != Constants.KEY_FIRE)
            {
                return false;
            }
            introPanel = false;
            frozen = false;
            return false;
        }
        switch (state)
        {
        case 0:
            handleActionKey(key);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Second input route. In state 0 it passes the key to handleReleaseKey, which settles the
     * cursor lane's serving bubbles; other states ignore the key.
     */
    boolean handleMenuKey(int key)
    {
        switch (state)
        {
        case 0:
            handleReleaseKey(key);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Per-tick rules. The switch has only a default branch, so they run in every state.
     * updateStatus and the frame counter advance even while frozen; time, gauge, stock and the day
     * end advance only when unfrozen.
     */
    void updateTick()
    {
        switch (state)
        {
        default:
            updateStatus();
            // frameCounter wraps after 3000 and keeps running while frozen, so the blink in
            // drawDaysLeft continues during pauses.
            if (++game.store.frameCounter > 3000)
            {
                game.store.frameCounter = 0;
            }
            if (frozen)
            {
                return;
            }
            tick++;
            idleTicks++;
            // Once every 20 unfrozen ticks (at 20, 40 and so on up to 200), game.adjustGauge(1) is
            // called.
            if (tick % 20 == 0)
            {
                game.adjustGauge(1);
            }
            // An empty gauge freezes play here. render then sees dayProgress <= 0 and opens result
            // 4.
            if (dayProgress <= 0)
            {
                frozen = true;
                tick = 0;
            }
            // Filling past the order fails it: a front bubble in states 6 to 8 whose servedCount
            // exceeds its item count goes to state 12. With item 3, this happens after the update
            // that computes servedCount from hitTicks 8.
            for (int j1 = 0; j1 < 3; j1++)
            {
                if ((bubbles[0][j1].state == 6 || bubbles[0][j1].state == 7 || bubbles[0][j1].state == 8)
                        && bubbles[0][j1].servedCount > bubbles[0][j1].item)
                {
                    setSlotState(0, j1, 12);
                }
            }

            // Stock check, once every 20 ticks per lane. state 3 marks a lane out of stock. It
            // recovers to state 0, restocked in full, after restockTimer passes 30 checks, about
            // 620 ticks. stock is forced to 0 meanwhile.
            for (int k1 = 0; k1 < customerCounts[game.area]; k1++)
            {
                if (tick % 20 == 0)
                {
                    if (customers[k1].state == 3)
                    {
                        customers[k1].stock = 0;
                        if (++customers[k1].restockTimer > 30)
                        {
                            customers[k1].state = 0;
                            customers[k1].stock = (short)game.maxStock[game.area];
                        }
                    } else
                    if (customers[k1].stock <= 0)
                    {
                        customers[k1].stock = 0;
                        customers[k1].state = 3;
                        customers[k1].restockTimer = 0;
                        needsRefresh = true;
                    }
                }
            }

            checkDayEnd();
            return;
        }
    }

    /**
     * Draws the play scene for state 0, or only the HUD for state 1, and then runs updateAll. Each
     * animation step therefore advances after the frame that showed the previous step. Overlays
     * are drawn next, and the closing checks choose a failure result each frame; setResultState
     * keeps the first one.
     */
    void render()
    {
        switch (state)
        {
        case 0:
            updateSlots();
            drawHud();
            if (introPanel)
            {
                drawSettlePanel();
            }
            break;

        case 1:
            drawHud();
            break;

        default:
            break;
        }
        updateAll();
        if (overlayOpen)
        {
            drawResultPanel();
        }
        if (exitRequested)
        {
            game.drawPauseMenu();
        }
        // When both conditions hold on the same frame, gauge failure (4) wins over money failure
        // (5).
        if (dayProgress <= 0)
        {
            setResultState(4);
        } else
        if (game.stats.money <= 0)
        {
            setResultState(5);
        }
    }

    /**
     * Sets busy to 1 while anything animated is in progress. In state 0 that means certain monster
     * types or a long comboAnim. In state 1 it means any unit not in state 0, 4 or 5, or any
     * bubble in state 4.
     */
    void updateStatus()
    {
        busy = 0;
        switch (state)
        {
        case 0:
            if (monsters[10].type == 0 || monsters[10].type == 41)
            {
                busy = 1;
            }
            if (comboAnim.count > 10)
            {
                busy = 1;
            }
            for (int k1 = 0; k1 < 9; k1++)
            {
                if (monsters[k1].type >= 5)
                {
                    busy = 1;
                }
            }

            break;

        case 1:
            for (int j1 = 0; j1 < 4; j1++)
            {
                if (units[j1].state != 0 && units[j1].state != 5 && units[j1].state != 4)
                {
                    busy = 1;
                }
            }

            for (int k = 0; k < 4; k++)
            {
                for (int l = 0; l < 3; l++)
                {
                    if (bubbles[k][l].state == 4)
                    {
                        busy = 1;
                    }
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Confirm on the result overlay. For result 0 with promptMode 0, it waits until the summary
     * panel reaches step 10, then moves to the next level: it saves progress, releases the stage,
     * resets input and switches to game state 6. Any other result switches to game state 10.
     */
    boolean handleResultKey(int key)
    {
        switch (resultState)
        {
        case 0:
            if (promptMode == 0)
            {
                if (panelStep < 10)
                {
                    return false;
                }
                game.progress.level++;
                game.saveProgress();
                game.releaseStage();
                game.resetInput();
                game.changeState(6);
                break;
            }
            // The non-zero promptMode path waits for panelTick to reach 4 before it reacts.
            if (panelTick < 4)
            {
                return false;
            }
            // The reward comes first, then each share delta from finishDay is folded into its base
            // share. finishDay builds the deltas so the three base shares then sum to 100.
            addStageReward();
            for (int k = 0; k < 3; k++)
            {
                game.stats.baseShares[k] += game.stats.shareDeltas[k];
            }

            // With slot 0 empty, the held items move down one place, so {-1, 3, 5} becomes {3, 5,
            // -1}. selectedCount is then recounted.
            if (selectedItems[0] == -1)
            {
                for (int l = 0; l < 2; l++)
                {
                    selectedItems[l] = selectedItems[l + 1];
                }

            }
            selectedItems[2] = -1;
            selectedCount = 0;
            for (int i1 = 0; i1 < 3; i1++)
            {
                if (selectedItems[i1] != -1)
                {
                    selectedCount++;
                }
            }

            game.progress.level++;
            game.saveProgress();
            game.releaseStage();
            game.resetInput();
            game.changeState(6);
            break;

        default:
            game.changeState(10);
            break;
        }
        return false;
    }

    /**
     * Gameplay keys: soft keys open a dialog or pause, confirm starts a serve, arrows move the
     * cursor over the lanes, j skips to the day end, m uses the first held item, and n, r, v and y
     * hit units.
     */
    boolean handleActionKey(int key)
    {
        int k = 0;
        switch (key)
        {
        case Constants.KEY_SOFT_RIGHT:
            // The right soft key raises the game's dialog as type 1 with confirmFlag 1; play is
            // not frozen here.
            game.confirmFlag = 1;
            game.dialogType = 1;
            game.dialog.show();
            break;

        case Constants.KEY_SOFT_LEFT:
            // The pause menu opens once. While exitRequested is set, handleKey never reaches this
            // method again.
            if (!exitRequested)
            {
                exitRequested = true;
                frozen = true;
                game.openPauseMenu();
                game.setPauseIndex(0);
            }
            break;

        case Constants.KEY_FIRE:
        case Constants.KEY_CHAR_G:
            // Records when confirm was last pressed, for ticksSinceAction.
            dayCounter = tick;
            // Lanes with no product (recipe == -1) cannot serve.
            if (customers[cursorIndex].recipe == -1)
            {
                return false;
            }
            // The cursor lane must be in state 0, 1, 4 or 9; a sold-out lane (state 3) ignores
            // confirm.
            if (customers[cursorIndex].state == 0 || customers[cursorIndex].state == 4 || customers[cursorIndex].state == 1 || customers[cursorIndex].state == 9)
            {
                // k counts front bubbles on any lane that are already serving or paused (states 6
                // to 10). A new serve may start only while k is 0.
                for (int j1 = 0; j1 < 3; j1++)
                {
                    if (bubbles[0][j1].state >= 6 && bubbles[0][j1].state <= 10)
                    {
                        k++;
                    }
                }

                for (int k1 = 0; k1 < 3; k1++)
                {
                    switch (bubbles[0][k1].state)
                    {
                    case 3:
                    case 4:
                    case 5:
                        // A waiting front bubble (state 3, 4 or 5) that orders from the cursor
                        // lane starts serving (state 6), provided no front bubble is already
                        // mid-serve.
                        if (cursorIndex == bubbles[0][k1].customerIdx && k == 0
                                && (customers[cursorIndex].state == 0 || customers[cursorIndex].state == 4 || customers[cursorIndex].state == 1 || customers[cursorIndex].state == 9))
                        {
                            if (cursorIndex == bubbles[0][k1].customerIdx)
                            {
                                setSlotState(0, k1, 6);
                                break;
                            }
                            setSlotState(0, k1, 12);
                        }
                        break;

                    // A paused partial serve resumes (9 to 7, 10 to 8) only if confirm comes from
                    // its own lane; confirm on any other lane fails it.
                    case 9:
                        if (cursorIndex == bubbles[0][k1].customerIdx)
                        {
                            setSlotState(0, k1, 7);
                        } else
                        {
                            setSlotState(0, k1, 12);
                        }
                        break;

                    case 10:
                        if (cursorIndex == bubbles[0][k1].customerIdx)
                        {
                            setSlotState(0, k1, 8);
                        } else
                        {
                            setSlotState(0, k1, 12);
                        }
                        break;

                    default:
                        break;
                    }
                }

                // Tiers are assigned after the states change, so a resumed serve is graded as
                // state 7 or 8.
                updateSlotTypes();
            }
            return false;

        case Constants.KEY_RIGHT:
        case Constants.KEY_CHAR_H:
            // When cursor.kind is 1 and the cursor is in the middle column, this moves
            // units[cursor.unit] to x 151 instead of moving the cursor; in other columns the key
            // does nothing.
            if (cursor.kind == 1)
            {
                if (cursorIndex % 3 == 1)
                {
                    units[cursor.unit].x = 151;
                }
            } else
            if (cursorIndex % 3 < 2)
            {
                cursorIndex++;
            } else
            {
                cursorIndex -= 2;
            }
            return false;

        case Constants.KEY_LEFT:
        case Constants.KEY_CHAR_F:
            if (cursor.kind == 1)
            {
                if (cursorIndex % 3 == 1)
                {
                    units[cursor.unit].x = 53;
                }
            } else
            if (cursorIndex % 3 > 0)
            {
                cursorIndex--;
            } else
            {
                cursorIndex += 2;
            }
            return false;

        case Constants.KEY_DOWN:
        case Constants.KEY_CHAR_B:
            // Rows wrap. There are lanes / 3 rows, so in area 1 (6 lanes) lane 4 is on the last
            // row and moves to lane 4 % 3 = 1.
            if (cursorIndex / 3 < laneCounts[game.area] / 3 - 1)
            {
                cursorIndex += 3;
            } else
            {
                cursorIndex %= 3;
            }
            return false;

        case Constants.KEY_UP:
        case Constants.KEY_CHAR_T:
            if (cursorIndex / 3 > 0)
            {
                cursorIndex -= 3;
            } else
            {
                // From the top row the cursor jumps to the same column of the last row; in area 2,
                // lane 1 goes to 9 - 3 + 1 = 7.
                cursorIndex = laneCounts[game.area] - 3 + cursorIndex % 3;
            }
            return false;

        case Constants.KEY_CHAR_J:
            // With skipDayEnabled, j jumps to the last day: it clears tick and sets dayIndex to
            // mission.days. The stage then closes through finishDay, or through game state 7 if a
            // result panel is already open.
            if (game.skipDayEnabled)
            {
                tick = 0;
                dayIndex = (byte)game.mission.days;
                if (dayIndex == game.mission.days)
                {
                    if (!overlayOpen)
                    {
                        finishDay();
                        break;
                    }
                    game.changeState(7);
                }
            }
            break;

        case Constants.KEY_CHAR_M:
            // Starts the use-item animation for held slot 0 unless one is already running;
            // drawTopBar fires the effect at actionAnim 4. stageCounter counts every use.
            if (selectedItems[0] > -1 && actionAnim == 0)
            {
                stageCounter++;
                actionAnim = 1;
            }
            break;

        case Constants.KEY_CHAR_N:
        case Constants.KEY_CHAR_R:
        case Constants.KEY_CHAR_V:
        case Constants.KEY_CHAR_Y:
            for (int l1 = 0; l1 < 4; l1++)
            {
                // Only units in states 1 to 4 can be hit, and each hit takes 4 hp. spawnUnit sets
                // hp to 0, so unless hp is raised in between, the first hit drops it below 0,
                // clamps it and sets state 5.
                if (keyLanes[units[l1].lane] == key - 109 && units[l1].state > 0 && units[l1].state < 5)
                {
                    units[l1].hp -= 4;
                    // The cursor moves to the hit unit to play its hit animation, with x at the
                    // unit's left edge and y 11 px below y - height. Kind is 2 for unit types
                    // below 8 and 3 otherwise. animateCursor returns the kind to 0 once animFrame
                    // passes 3.
                    cursor.lineX = (short)(units[l1].x - units[l1].width / 2);
                    cursor.yPos = (short)(units[l1].y - units[l1].height + 3 + 8);
                    if (units[l1].type < 8)
                    {
                        cursor.kind = 2;
                    } else
                    {
                        cursor.kind = 3;
                    }
                    if (units[l1].hp <= 0)
                    {
                        units[l1].hp = 0;
                        units[l1].state = 5;
                    }
                }
            }

            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Settles the cursor lane's serves on confirm. If no serving bubble of that lane has
     * servedCount exactly equal to its item count, all of them fail. Otherwise each qualifying
     * bubble of the lane is paid if exact, or paused for resuming if short.
     */
    public boolean handleReleaseKey(int key)
    {
        int k = 0;
        switch (key)
        {
        case Constants.KEY_FIRE:
        case Constants.KEY_CHAR_G:
            for (int j1 = 0; j1 < 3; j1++)
            {
                // k counts this lane's serving bubbles (states 6 to 8) that are filled exactly to
                // their item count.
                if (cursorIndex == bubbles[0][j1].customerIdx && bubbles[0][j1].servedCount == bubbles[0][j1].item && bubbles[0][j1].state >= 6
                        && bubbles[0][j1].state <= 8)
                {
                    k++;
                }
            }

            if (k == 0)
            {
                for (int k1 = 0; k1 < 3; k1++)
                {
                    if (cursorIndex == bubbles[0][k1].customerIdx && bubbles[0][k1].state >= 6 && bubbles[0][k1].state <= 8)
                    {
                        setSlotState(0, k1, 12);
                    }
                }

            } else
            {
                for (int l1 = 0; l1 < 3; l1++)
                {
                    // States 2 to 10 qualify here, which is wider than the serving states counted
                    // above.
                    if (cursorIndex == bubbles[0][l1].customerIdx && bubbles[0][l1].state < 11 && bubbles[0][l1].state > 1)
                    {
                        // Every settled bubble adds its servedCount here, whether the serve was
                        // exact or short.
                        totalPayments += bubbles[0][l1].servedCount;
                        if (bubbles[0][l1].servedCount == bubbles[0][l1].item)
                        {
                            switch (bubbles[0][l1].tier)
                            {
                            case 0:
                            case 1:
                                // Payment is (price + bonusLevel) * item, using the cursor lane's
                                // recipe, so price 12, bonusLevel 2 and item 3 pay 42. Tiers 0 to
                                // 4 all use this same formula.
                                bubbles[0][l1].pending = (game.recipes[customers[cursorIndex].recipeType][customers[cursorIndex].recipe].info.price + bonusLevel) * bubbles[0][l1].item;
                                addMoney(bubbles[0][l1].pending);
                                break;

                            case 2:
                            case 3:
                                bubbles[0][l1].pending = (game.recipes[customers[cursorIndex].recipeType][customers[cursorIndex].recipe].info.price + bonusLevel) * bubbles[0][l1].item;
                                addMoney(bubbles[0][l1].pending);
                                break;

                            case 4:
                                bubbles[0][l1].pending = (game.recipes[customers[cursorIndex].recipeType][customers[cursorIndex].recipe].info.price + bonusLevel) * bubbles[0][l1].item;
                                addMoney(bubbles[0][l1].pending);
                                break;

                            default:
                                break;
                            }
                            // Each paid order adds the recipe's points to its category, which
                            // recomputes game.stats.ratios.
                            updateRatios(game.recipes[customers[cursorIndex].recipeType][customers[cursorIndex].recipe].info.category, game.recipes[customers[cursorIndex].recipeType][customers[cursorIndex].recipe].info.points);
                            if (game.stats.money > 999999999)
                            {
                                game.stats.money = 999999999;
                            }
                            // sold accumulates units sold per lane; finishDay weights the share
                            // averages by it.
                            customers[cursorIndex].sold += bubbles[0][l1].item;
                            // Stock turns into sold out here only when it goes below 0. A lane
                            // that lands exactly on 0 is caught by updateTick's next 20-tick
                            // check.
                            customers[cursorIndex].stock -= bubbles[0][l1].item;
                            if (customers[cursorIndex].stock < 0)
                            {
                                customers[cursorIndex].stock = 0;
                                customers[cursorIndex].state = 3;
                                needsRefresh = true;
                                customers[cursorIndex].restockTimer = 0;
                            }
                            // State 11 runs the completion bookkeeping in setSlotState: order and
                            // combo counts, category counts and the gauge.
                            setSlotState(0, l1, 11);
                        } else
                        if (bubbles[0][l1].servedCount < bubbles[0][l1].item)
                        {
                            // A short serve pauses: state 6 becomes 9 and state 7 becomes 10, so
                            // the next confirm on this lane resumes it. A short state 8 serve
                            // keeps its state.
                            if (bubbles[0][l1].state == 6)
                            {
                                setSlotState(0, l1, 9);
                            } else
                            if (bubbles[0][l1].state == 7)
                            {
                                setSlotState(0, l1, 10);
                            }
                        }
                    }
                }

            }
            return false;

        default:
            return false;
        }
    }

    boolean ignoreKey(int key)
    {
        return false;
    }

    /**
     * Commits the highlighted entry of the current tab into settings and applies it at once; a -1
     * entry is ignored. savedSettings is left unchanged, so resetOption can still undo the choice.
     */
    public void selectOption()
    {
        if (game.options[activeTab].items[selectIndex] != -1)
        {
            settings[activeTab] = game.options[activeTab].items[selectIndex];
            switch (activeTab)
            {
            case 0:
                game.applyFirstSetting(settings[0]);
                break;

            case 1:
                game.applySecondSetting(settings[1]);
                break;

            case 2:
                game.applyThirdSetting(settings[2]);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Restores the current tab's setting from savedSettings and reapplies it.
     */
    public void resetOption()
    {
        settings[activeTab] = savedSettings[activeTab];
        switch (activeTab)
        {
        case 0:
            game.applyFirstSetting(savedSettings[activeTab]);
            break;

        case 1:
            game.applySecondSetting(savedSettings[activeTab]);
            break;

        case 2:
            game.applyThirdSetting(savedSettings[activeTab]);
            break;

        default:
            break;
        }
    }

    /**
     * The shop sheets are stored on game.store rather than on this screen; releaseShopImages nulls
     * them there.
     */
    void loadShopImages()
    {
        game.store.shopImage = game.loadImage("shop.png");
        game.store.fumeIconImage = game.loadImage("fumeicon.png");
    }

    void releaseShopImages()
    {
        game.store.shopImage = null;
        game.store.fumeIconImage = null;
    }

    /**
     * Counts front bubbles of the cursor lane that are serving or paused (states 6 to 10);
     * updateSlotTypes uses the count to grade serves.
     */
    int countReadySlots()
    {
        int i = 0;
        for (int j = 0; j < 3; j++)
        {
            if (cursorIndex == bubbles[0][j].customerIdx && bubbles[0][j].state >= 6 && bubbles[0][j].state <= 10)
            {
                i++;
            }
        }

        return i;
    }

    /**
     * Draws back to front: background, cursor, lane frames, lane stock, then bubbles on top.
     */
    void updateSlots()
    {
        drawBackground();
        drawCursor();
        drawSlotFrames();
        drawLaneRows();
        drawSlots();
    }

    /**
     * One update step, in this order: cursor, lane flash and boost, bubble states, queue shift,
     * new bubbles and new units. Each step checks frozen for itself.
     */
    void updateAll()
    {
        animateCursor();
        updateLaneTimer();
        updateSlotStates();
        advanceQueue();
        spawnRandomSlot();
        spawnUnit();
    }

    /**
     * Unpacks row i of FrameTable.frames in order: three values each into layerA, layerB and
     * layerC (their fourth slots are untouched), then 20 rows of 15 pixels. Each row therefore
     * needs at least 309 entries.
     */
    public void loadFrame(int i)
    {
        int k = 0;
        frameData.layerA[0] = FrameTable.frames[i][k++];
        frameData.layerA[1] = FrameTable.frames[i][k++];
        frameData.layerA[2] = FrameTable.frames[i][k++];
        frameData.layerB[0] = FrameTable.frames[i][k++];
        frameData.layerB[1] = FrameTable.frames[i][k++];
        frameData.layerB[2] = FrameTable.frames[i][k++];
        frameData.layerC[0] = FrameTable.frames[i][k++];
        frameData.layerC[1] = FrameTable.frames[i][k++];
        frameData.layerC[2] = FrameTable.frames[i][k++];
        for (int j1 = 0; j1 < 20; j1++)
        {
            for (int k1 = 0; k1 < 15; k1++)
            {
                frameData.pixels[j1][k1] = FrameTable.frames[i][k++];
            }
        }

    }

    /**
     * Every area draws the same layout: a flat fill over the screen, then fixed source rectangles
     * of background. The two loops tile strips 3 across at y 71 and 5 down at x 87.
     */
    public void drawBackground()
    {
        switch (game.area)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            game.fillRect(0, 0, game.screenWidth, game.screenHeight, game.rgb(249, 242, 226));
            for (int i1 = 0; i1 < 3; i1++)
            {
                game.drawImage(32 * i1, 71, 32, 9, background, 76, 95, 0);
            }

            for (int j1 = 0; j1 < 5; j1++)
            {
                game.drawImage(87, 16 * j1 - 20 + 16, 9, 16, background, 92, 47, 0);
            }

            game.drawImage(87, 71, 9, 9, background, 92, 64, 0);
            game.drawImage(70, 16, 44, 18, background, 4, 101, 0);
            game.drawImage(0, 16, 88, 46, background, 28, 0, 0);
            game.drawImage(75, 36, 24, 29, background, 51, 92, 0);
            game.drawImage(6, 43, 14, 17, background, 69, 47, 0);
            game.drawImage(27, 49, 20, 21, background, 70, 65, 0);
            game.drawImage(game.screenWidth - 68, 16, 68, 45, background, 0, 47, 0);
            game.drawImage(game.screenWidth - 27, 45, 44, 26, background, 4, 93, 0);
            game.drawImage(123, 27, 16, 39, background, 0, 1, 0);
            break;

        default:
            break;
        }
    }

    /**
     * Draws a paid bubble (state 11): the body frame, which flashes white from animStep 7, a
     * growing heart for steps 0 to 2, and then the reward for its tier. The paid amount (pending)
     * rises 2 px per step. The body's bottom centre sits at (originX + j * cellWidth, originY + i
     * * cellHeight).
     */
    void drawBubble(int i, int j)
    {
        if (bubbles[i][j].animStep < 7)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2, originY + i * cellHeight - bubbles[i][j].height, bubbles[i][j].width,
                    bubbles[i][j].height, portraits[bubbles[i][j].portrait],
                    1 + (bubbles[i][j].width + 1) * frameOffsets[bubbles[i][j].portrait][bubbles[i][j].animStep % 4], 1, 0);
        } else
        {
            game.drawTinted(originX + j * cellWidth - bubbles[i][j].width / 2, originY + i * cellHeight - bubbles[i][j].height, bubbles[i][j].width,
                    bubbles[i][j].height, portraits[bubbles[i][j].portrait],
                    1 + (bubbles[i][j].width + 1) * frameOffsets[bubbles[i][j].portrait][bubbles[i][j].animStep % 4], 1,
                    game.rgb(255, 255, 255), 16, 32);
        }
        // animStep % 4 picks a heart that grows from 3x2 to 6x5 to 7x7 pixels, each drawn higher
        // up.
        if (bubbles[i][j].animStep % 4 == 0)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 25, originY + i * cellHeight - bubbles[i][j].height + 5, 3, 2, heartIcon, 1, 1, 0);
        } else
        if (bubbles[i][j].animStep % 4 == 1)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 25 + 2, originY + i * cellHeight - bubbles[i][j].height + 5 - 5, 6, 5, heartIcon,
                    5, 1, 0);
        } else
        if (bubbles[i][j].animStep % 4 == 2)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 25 + 3, originY + i * cellHeight - bubbles[i][j].height + 5 - 8, 7, 7, heartIcon,
                    12, 1, 0);
        } else
        if (bubbles[i][j].animStep == 3)
        {
        }
        if (bubbles[i][j].animStep == 4)
        {
        }
        // Tiers 2 and 3 draw the banner reward below. Tier 4 draws the stamp reward for steps 0 to
        // 3. Other tiers draw only the rising amount, for steps 0 to 4.
        if (bubbles[i][j].tier != 2 && bubbles[i][j].tier != 3)
        {
            if (bubbles[i][j].tier == 4)
            {
                if (bubbles[i][j].animStep < 4)
                {
                    if (bubbles[i][j].animStep > 0 && bubbles[i][j].animStep < 3)
                    {
                        for (int i1 = 0; i1 < 8; i1++)
                        {
                            // An icon with a negative sprite index in iconTable is skipped for
                            // that step.
                            if (iconTable[i1][bubbles[i][j].animStep - 1][0] >= 0)
                            {
                                game.drawImage(40 + iconTable[i1][bubbles[i][j].animStep - 1][1], iconTable[i1][bubbles[i][j].animStep - 1][2], 20, 18,
                                        game.spriteSheet, 149 + 21 * iconTable[i1][bubbles[i][j].animStep - 1][0], 171, 0);
                            }
                        }

                    }
                    game.drawImage(40 + stampRects[bubbles[i][j].animStep][2], stampRects[bubbles[i][j].animStep][3], 78, 22, game.spriteSheet, 51, 0, 0);
                    if (bubbles[i][j].animStep == 0)
                    {
                        game.drawImage(40 + stampRects[bubbles[i][j].animStep][0], stampRects[bubbles[i][j].animStep][1], 90, 41, game.spriteSheet, 0, 210, 0);
                    } else
                    {
                        game.drawImage(40 + stampRects[bubbles[i][j].animStep][0], stampRects[bubbles[i][j].animStep][1], 59, 27, game.spriteSheet, 91, 210, 0);
                    }
                    game.drawNumber(game.spriteSheet, bubbles[i][j].pending, originX + j * cellWidth,
                            40 + originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2, 10, 11, 93, 43, 1, 0,
                            game.rgb(0, 0, 0), 0);
                    game.drawImage(40 + originX + j * cellWidth, originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2 + 15, 9, 9,
                            game.spriteSheet, 83, 46, 0);
                    game.drawNumber(game.spriteSheet, 3, 40 + originX + j * cellWidth + 9,
                            originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2 + 12, 10, 11, 93, 43, 0, 0,
                            game.rgb(0, 0, 0), 0);
                }
            } else
            if (bubbles[i][j].animStep < 5)
            {
                game.drawNumber(game.panelSheet, bubbles[i][j].pending, originX + j * cellWidth + 2,
                        originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2, 8, 9, 106, 167, 1, 0,
                        game.rgb(0, 0, 0), 0);
            }
        } else
        if (bubbles[i][j].animStep < 3)
        {
            for (int j1 = 0; j1 < 6; j1++)
            {
                game.drawImage(40 + bubbleAnchors[j1][bubbles[i][j].animStep][0], bubbleAnchors[j1][bubbles[i][j].animStep][1], 8, 8, game.spriteSheet, 136 + 9 * j1, 2, 0);
            }

            game.drawImage(40 + bubbleRect[bubbles[i][j].animStep][2], bubbleRect[bubbles[i][j].animStep][3], 78, 22, game.spriteSheet, 51, 0, 0);
            // A negative x in bubbleRect skips the extra icon, as happens on step 0.
            if (bubbleRect[bubbles[i][j].animStep][0] >= 0)
            {
                game.drawImage(40 + bubbleRect[bubbles[i][j].animStep][0], bubbleRect[bubbles[i][j].animStep][1], 22, 25, game.spriteSheet, 49, 22, 0);
            }
            game.drawNumber(game.spriteSheet, bubbles[i][j].pending, originX + j * cellWidth, 40 + originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2,
                    10, 11, 93, 43, 1, 0, game.rgb(0, 0, 0), 0);
            game.drawImage(40 + originX + j * cellWidth, originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2 + 15, 9, 9, game.spriteSheet, 83,
                    46, 0);
            game.drawNumber(game.spriteSheet, 2, 40 + originX + j * cellWidth + 9, originY + i * cellHeight - bubbles[i][j].height - bubbles[i][j].animStep * 2 + 12, 10,
                    11, 93, 43, 0, 0, game.rgb(0, 0, 0), 0);
        }
    }

    /**
     * Advances the completed-order animation. After step 7 it plays the tier sound and hands the
     * bubble to tryRevealItem, which either shows an item or removes the bubble.
     */
    void advanceSlot(int i, int j)
    {
        if (frozen)
        {
            return;
        }
        // Drawing happens before this update, so drawBubble sees steps 0 to 7. Step 8 hands over
        // immediately to tryRevealItem, whose new state resets animStep.
        if (++bubbles[i][j].animStep > 7)
        {
            switch (bubbles[i][j].tier)
            {
            case 0:
            case 1:
                game.playSound(3);
                break;

            case 2:
            case 3:
                game.playSound(6);
                break;

            case 4:
                game.playSound(9);
                break;

            default:
                break;
            }
            tryRevealItem(i, j);
        }
    }

    /**
     * Paints every grid cell by bubble state: arriving or waiting bodies with their order
     * balloons, the serving balloon, the paid reward, failing or leaving bodies and the item
     * reveal. Any lane-switch effect is drawn on top.
     */
    public void drawSlots()
    {
        // Vertical bob of the patience heart, indexed by animStep % 4.
        int[] heartBob = {
            0, 2, 3, 4
        };
        for (int l2 = 0; l2 < 4; l2++)
        {
            for (int k2 = 0; k2 < 3; k2++)
            {
                // States 1 to 10 other than 2 draw the body at full tint. State 2 fades in from 16
                // + animStep * 8, giving 16 and then 24, because it lasts two updates.
                if (bubbles[l2][k2].state > 0 && bubbles[l2][k2].state < 11 && bubbles[l2][k2].state != 2)
                {
                    drawSlotImage(l2, k2, 32, 0);
                }
                switch (bubbles[l2][k2].state)
                {
                case 1:
                    drawPayment(l2, k2);
                    break;

                case 2:
                    drawSlotImage(l2, k2, 16 + bubbles[l2][k2].animStep * 8, 32);
                    break;

                // Only the front row shows the order count with drawCustomerSlot; rows behind show
                // the product only.
                case 3:
                    if (l2 == 0)
                    {
                        drawCustomerSlot(l2, k2);
                    } else
                    {
                        drawPayment(l2, k2);
                    }
                    // The heart bobs until updateSlotStates caps animStep at 13, then disappears.
                    if (bubbles[l2][k2].animStep < 13)
                    {
                        game.drawImage(originX + k2 * cellWidth + 1, originY + l2 * cellHeight - bubbles[l2][k2].height + heartBob[bubbles[l2][k2].animStep % 4] + 4,
                                7, 11, heartIcon, 42, 0, 0);
                    }
                    break;

                case 4:
                    if (l2 == 0)
                    {
                        drawCustomerSlot(l2, k2);
                    } else
                    {
                        drawPayment(l2, k2);
                    }
                    // Alternates two heart sizes on even and odd steps during the first six steps.
                    if (bubbles[l2][k2].animStep % 2 == 0 && bubbles[l2][k2].animStep < 6)
                    {
                        game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2 + 6, originY + l2 * cellHeight - bubbles[l2][k2].height + 1, 9,
                                9, heartIcon, 20, 1, 0);
                        break;
                    }
                    if (bubbles[l2][k2].animStep % 2 == 1 && bubbles[l2][k2].animStep < 6)
                    {
                        game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2 + 5, originY + l2 * cellHeight - bubbles[l2][k2].height, 11, 11,
                                heartIcon, 30, 1, 0);
                    }
                    break;

                // State 5 is a front bubble waiting for its first serve.
                case 5:
                    drawCustomerSlot(l2, k2);
                    break;

                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    drawHitEffect(l2, k2);
                    break;

                case 11:
                    drawBubble(l2, k2);
                    break;

                case 12:
                case 13:
                    // Failing (12) and walking-out (13) bodies alternate frames 3 and 4, and flash
                    // white on step 6, the last step drawn before removal.
                    if (bubbles[l2][k2].animStep < 6)
                    {
                        game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2, originY + l2 * cellHeight - bubbles[l2][k2].height,
                                bubbles[l2][k2].width, bubbles[l2][k2].height, portraits[bubbles[l2][k2].portrait],
                                1 + (bubbles[l2][k2].width + 1) * (3 + bubbles[l2][k2].animStep % 2), 1, 0);
                    } else
                    {
                        game.drawTinted(originX + k2 * cellWidth - bubbles[l2][k2].width / 2, originY + l2 * cellHeight - bubbles[l2][k2].height,
                                bubbles[l2][k2].width, bubbles[l2][k2].height, portraits[bubbles[l2][k2].portrait],
                                1 + (bubbles[l2][k2].width + 1) * (3 + bubbles[l2][k2].animStep % 2), 1,
                                game.rgb(255, 255, 255), 16, 32);
                    }
                    // Tier 5 marks a bubble that failed after updateSlotTypes had graded it; it
                    // shows the two-piece mark for steps 0 to 4.
                    if (bubbles[l2][k2].tier >= 5 && bubbles[l2][k2].animStep < 5)
                    {
                        game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2 + hitShift[bubbles[l2][k2].animStep][0],
                                originY + l2 * cellHeight - bubbles[l2][k2].height + hitShift[bubbles[l2][k2].animStep][1], 10, 12, game.spriteSheet,
                                194, 65, 0);
                        game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2 + hitShift[bubbles[l2][k2].animStep][0] + 10,
                                originY + l2 * cellHeight - bubbles[l2][k2].height + hitShift[bubbles[l2][k2].animStep][1], 10, 12, game.spriteSheet,
                                205, 65, 0);
                    }
                    if (bubbles[l2][k2].state == 12)
                    {
                        if (bubbles[l2][k2].animStep == 0)
                        {
                            game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2 - 17 + 13,
                                    originY + l2 * cellHeight - bubbles[l2][k2].height - 35, 34, 35, game.spriteSheet, 211, 0, 0);
                        }
                        if (bubbles[l2][k2].animStep == 1)
                        {
                        }
                    }
                    break;

                case 14:
                    game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2, originY + l2 * cellHeight - bubbles[l2][k2].height,
                            bubbles[l2][k2].width, bubbles[l2][k2].height, portraits[bubbles[l2][k2].portrait],
                            1 + (bubbles[l2][k2].width + 1) * frameOffsets[bubbles[l2][k2].portrait][bubbles[l2][k2].animStep % 4], 1, 0);
                    // Item reveal. Steps 0, 2 and 4 show the item icon dropping 8 px per drawn
                    // step, and steps 1 and 3 show a thin streak. Steps 5 to 7 fade the icon (tint
                    // 32, 22, 12) over the item's label.
                    switch (bubbles[l2][k2].animStep)
                    {
                    case 0:
                    case 2:
                    case 4:
                        game.drawImage(originX + k2 * cellWidth - 10,
                                originY + l2 * cellHeight - bubbles[l2][k2].height - 40 + bubbles[l2][k2].animStep * 4, 20, 20,
                                game.spriteSheet, 72 + pendingType * 21, 22, 0);
                        break;

                    case 1:
                    case 3:
                        game.drawImage(originX + k2 * cellWidth - 2,
                                originY + l2 * cellHeight - bubbles[l2][k2].height - 34 + bubbles[l2][k2].animStep * 2, 4, 20,
                                game.spriteSheet, 195, 0, 0);
                        break;

                    case 5:
                    case 6:
                    case 7:
                        game.drawTinted(originX + k2 * cellWidth - 10, originY + l2 * cellHeight - bubbles[l2][k2].height - 20, 20, 20, game.spriteSheet,
                                72 + pendingType * 21, 22, game.rgb(255, 255, 255), 32 - (bubbles[l2][k2].animStep - 5) * 10,
                                32);
                        // The label is drawn four times, offset by one pixel in white, and once in
                        // blue on top, which gives it an outline.
                        game.drawString(originX + k2 * cellWidth - 25 - 1, originY + l2 * cellHeight - bubbles[l2][k2].height, goalLabels[pendingType],
                                game.rgb(255, 255, 255), 0, 1);
                        game.drawString(originX + k2 * cellWidth - 25 + 1, originY + l2 * cellHeight - bubbles[l2][k2].height, goalLabels[pendingType],
                                game.rgb(255, 255, 255), 0, 1);
                        game.drawString(originX + k2 * cellWidth - 25, originY + l2 * cellHeight - bubbles[l2][k2].height - 1, goalLabels[pendingType],
                                game.rgb(255, 255, 255), 0, 1);
                        game.drawString(originX + k2 * cellWidth - 25, originY + l2 * cellHeight - bubbles[l2][k2].height + 1, goalLabels[pendingType],
                                game.rgb(255, 255, 255), 0, 1);
                        game.drawString(originX + k2 * cellWidth - 25, originY + l2 * cellHeight - bubbles[l2][k2].height, goalLabels[pendingType],
                                game.rgb(0, 113, 180), 0, 1);
                        break;

                    default:
                        break;
                    }
                    break;

                default:
                    break;
                }
                // effectTimer 1 to 3 overlays one 60 px wide frame of the lane-switch effect.
                if (bubbles[l2][k2].effectTimer > 0)
                {
                    game.drawImage(originX + k2 * cellWidth - bubbles[l2][k2].width / 2 + 3 - 15, originY + l2 * cellHeight - bubbles[l2][k2].height - 30, 59,
                            56, game.spriteSheet, 100 + (bubbles[l2][k2].effectTimer - 1) * 60, 114, 0);
                }
            }
        }

    }

    /**
     * Advances each bubble's state machine and timers by one step. A frozen check inside the
     * switch returns from the whole method, so later cells and this cell's updateSlotTimers are
     * skipped on that update. State 11 leaves the frozen check to advanceSlot.
     */
    public void updateSlotStates()
    {
        for (int i1 = 0; i1 < 4; i1++)
        {
            for (int j1 = 0; j1 < 3; j1++)
            {
                if (bubbles[i1][j1].state > 0 && bubbles[i1][j1].state < 11 && bubbles[i1][j1].state != 2)
                {
                }
                switch (bubbles[i1][j1].state)
                {
                case 2:
                    if (frozen)
                    {
                        return;
                    }
                    // Arrival lasts two updates (animStep 0 and 1), then the bubble waits in state
                    // 1.
                    if (++bubbles[i1][j1].animStep > 1)
                    {
                        bubbles[i1][j1].state = 1;
                    }
                    break;

                case 3:
                    if (frozen)
                    {
                        return;
                    }
                    // Capped at 13 so the heart bob in drawSlots stops.
                    if (++bubbles[i1][j1].animStep > 12)
                    {
                        bubbles[i1][j1].animStep = 13;
                    }
                    break;

                case 4:
                    if (frozen)
                    {
                        return;
                    }
                    if (++bubbles[i1][j1].animStep > 5)
                    {
                        bubbles[i1][j1].animStep = 6;
                    }
                    break;

                case 6:
                case 7:
                case 8:
                    // servedCount is taken from hitTicks before hitTicks grows, at two ticks per
                    // unit, so hitTicks 6 or 7 gives 3. This line runs even while frozen.
                    bubbles[i1][j1].servedCount = (short)(bubbles[i1][j1].hitTicks / 2);
                    if (frozen)
                    {
                        return;
                    }
                    // Serving too long fails the bubble once hitTicks passes 12.
                    if (++bubbles[i1][j1].hitTicks > 12)
                    {
                        setSlotState(i1, j1, 12);
                    }
                    break;

                case 11:
                    advanceSlot(i1, j1);
                    break;

                case 12:
                case 13:
                    if (frozen)
                    {
                        return;
                    }
                    // After six leaving steps, game.adjustGauge is called with 5 before stage 6
                    // and with 3 from stage 6 on. Outside mode 6 the bubble is then queued for
                    // removal; in mode 6 the break after the tutorial hook leaves it in place.
                    if (++bubbles[i1][j1].animStep > 6 && !frozen)
                    {
                        if (game.progress.stage < 6)
                        {
                            game.adjustGauge(5);
                        } else
                        {
                            game.adjustGauge(3);
                        }
                        // If that leaves the gauge at 0 or below, play freezes with dayProgress
                        // clamped to 0.
                        if (dayProgress <= 0)
                        {
                            frozen = true;
                            dayProgress = 0;
                        }
                        if (game.getMode() == 6)
                        {
                            if (game.progress.level == 0)
                            {
                                switch (game.progress.tutorialStep)
                                {
                                case 199:
                                    game.progress.tutorialStep = 201;
                                    game.progress.nextTutorial();
                                    break;

                                case 213:
                                    game.progress.tutorialStep = 218;
                                    game.progress.nextTutorial();
                                    break;

                                default:
                                    break;
                                }
                            }
                            break;
                        }
                        // State 15 queues the bubble for removal; advanceQueue then shifts its
                        // column.
                        activeSlots--;
                        setSlotState(i1, j1, 15);
                    }
                    break;

                case 14:
                    if (frozen)
                    {
                        return;
                    }
                    // Once the reveal passes step 7, selectPanelMode 1 hands the item to
                    // drawTopBar and the cell is queued for removal.
                    if (++bubbles[i1][j1].animStep > 7 && !frozen)
                    {
                        selectPanelMode = 1;
                        activeSlots--;
                        setSlotState(i1, j1, 15);
                    }
                    break;

                default:
                    break;
                }
                // Runs for every cell on every update, whatever its state, unless a frozen return
                // above has already left the method.
                updateSlotTimers(i1, j1);
            }

        }

    }

    /**
     * Front order balloon: the lane's product icon, a small mark, and the item count digit read
     * from panelSheet at x 106 + item * 8. While flashTimer runs, a three-frame flash replaces
     * them.
     */
    void drawCustomerSlot(int i, int j)
    {
        game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 3, originY + i * cellHeight - bubbles[i][j].height - 17, 37, 30, game.spriteSheet, 0, 82,
                0);
        if (bubbles[i][j].flashTimer > 0)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 3 + 2, originY + i * cellHeight - bubbles[i][j].height - 14, 32, 19, game.spriteSheet,
                    1 + 33 * (bubbles[i][j].flashTimer % 3), 114, 0);
        } else
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 3 + 2, originY + i * cellHeight - bubbles[i][j].height - 14, 20, 20, fumeImage,
                    1 + 21 * customers[bubbles[i][j].customerIdx].recipe, 1 + customers[bubbles[i][j].customerIdx].recipeType * 21, 0);
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 2 + 20, originY + i * cellHeight - bubbles[i][j].height - 18 + 11, 7, 7,
                    game.spriteSheet, 147, 93, 0);
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + 2 + 20 + 8, originY + i * cellHeight - bubbles[i][j].height - 18 + 9, 8, 9,
                    game.panelSheet, 106 + bubbles[i][j].item * 8, 167, 0);
        }
    }

    /**
     * Smaller balloon used for state 1 and for states 3 and 4 behind the front row. It shows the
     * product icon, or a three-frame flash while flashTimer runs.
     */
    void drawPayment(int i, int j)
    {
        game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 - 13, originY + i * cellHeight - bubbles[i][j].height - 16 + 3, 23, 32, game.spriteSheet,
                147, 60, 0);
        if (bubbles[i][j].flashTimer > 0)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 - 10, originY + i * cellHeight - bubbles[i][j].height - 8, 18, 15, game.spriteSheet,
                    1 + 19 * (bubbles[i][j].flashTimer % 3), 134, 0);
        } else
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 - 13 + 2, originY + i * cellHeight - bubbles[i][j].height - 16 + 6, 20, 20,
                    fumeImage, 1 + 21 * customers[bubbles[i][j].customerIdx].recipe, 1 + customers[bubbles[i][j].customerIdx].recipeType * 21, 0);
        }
    }

    /**
     * Builds a body from portraitsWhite in one of three portrait groups. k is passed through to
     * drawTinted: 32 for a settled body, 16 or 24 while arriving.
     */
    void drawSlotImage(int i, int j, int k, int l)
    {
        int faceIndex = 0;
        // Each draw rolls game.randomRange(0, 80) and marks the bubble lucky once a roll falls
        // below 3; copyFrom carries the flag along.
        if (!bubbles[i][j].lucky && game.randomRange(0, 80) < 3)
        {
            bubbles[i][j].lucky = true;
        }
        switch (bubbles[i][j].portrait)
        {
        case 0:
        case 1:
        case 7:
        case 8:
        case 10:
            // Group 0, 1, 7, 8, 10 draws the body, a moving part from shakeOffsets, and a face
            // cell from a two-wide grid beside the body. Portrait 0 with frameCol 3 reads its face
            // at x = 22 + 1 + 1 * 18 = 41 and y = 1 + 1 * 18 = 19.
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2, originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1],
                    portraitSizes[bubbles[i][j].portrait][0], portraitSizes[bubbles[i][j].portrait][1], portraitsWhite[bubbles[i][j].portrait], 0, 0,
                    game.rgb(255, 255, 255), k, 32);
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2
                    + shakeOffsets[bubbles[i][j].portrait % 2][bubbles[i][j].frame % 4][0],
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1]
                    + shakeOffsets[bubbles[i][j].portrait % 2][bubbles[i][j].frame % 4][1], portraitSizes[bubbles[i][j].portrait][6],
                    portraitSizes[bubbles[i][j].portrait][7], portraitsWhite[bubbles[i][j].portrait],
                    shakeOffsets[bubbles[i][j].portrait % 2][bubbles[i][j].frame % 4][2],
                    shakeOffsets[bubbles[i][j].portrait % 2][bubbles[i][j].frame % 4][3], game.rgb(255, 255, 255), k, 32);
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2 + portraitSizes[bubbles[i][j].portrait][4],
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1] + portraitSizes[bubbles[i][j].portrait][5],
                    portraitSizes[bubbles[i][j].portrait][2], portraitSizes[bubbles[i][j].portrait][3], portraitsWhite[bubbles[i][j].portrait],
                    portraitSizes[bubbles[i][j].portrait][0] + 1 + frameCol[bubbles[i][j].frame] % 2 * (portraitSizes[bubbles[i][j].portrait][2] + 1),
                    1 + frameCol[bubbles[i][j].frame] / 2 * (portraitSizes[bubbles[i][j].portrait][3] + 1), game.rgb(255, 255, 255), k,
                    32);
            break;

        case 2:
        case 3:
        case 5:
        case 6:
        case 9:
            // faceIndex maps these five portraits to rows 0 to 4 of portraitOffsets.
            switch (bubbles[i][j].portrait)
            {
            case 2:
                faceIndex = 0;
                break;

            case 3:
                faceIndex = 1;
                break;

            case 5:
                faceIndex = 2;
                break;

            case 6:
                faceIndex = 3;
                break;

            case 9:
                faceIndex = 4;
                break;

            default:
                break;
            }
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2, originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1],
                    portraitSizes[bubbles[i][j].portrait][0], portraitSizes[bubbles[i][j].portrait][1], portraitsWhite[bubbles[i][j].portrait], 0, 0,
                    game.rgb(255, 255, 255), k, 32);
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2 + portraitOffsets[faceIndex][frameIdx[bubbles[i][j].frame]][1],
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1] + portraitOffsets[faceIndex][frameIdx[bubbles[i][j].frame]][2],
                    portraitSizes[bubbles[i][j].portrait][2], portraitSizes[bubbles[i][j].portrait][3], portraitsWhite[bubbles[i][j].portrait],
                    portraitSizes[bubbles[i][j].portrait][0] + 1, portraitOffsets[faceIndex][frameIdx[bubbles[i][j].frame]][0], game.rgb(255, 255, 255), k,
                    32);
            break;

        case 4:
        case 11:
            // Portraits 4 and 11 draw two hands, the body bobbing with armOffsets, and an extra
            // piece. frame indexes armOffsets, which has four columns.
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2 + handOffsets[0][0] + armOffsets[1][bubbles[i][j].frame],
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1] + handOffsets[0][1] + armOffsets[0][bubbles[i][j].frame],
                    portraitSizes[bubbles[i][j].portrait][2], portraitSizes[bubbles[i][j].portrait][3], portraitsWhite[bubbles[i][j].portrait],
                    portraitSizes[bubbles[i][j].portrait][0] + 1, 0, game.rgb(255, 255, 255), k, 32);
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2 + handOffsets[1][0] + armOffsets[1][bubbles[i][j].frame],
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1] + handOffsets[1][1] + armOffsets[0][bubbles[i][j].frame],
                    portraitSizes[bubbles[i][j].portrait][2], portraitSizes[bubbles[i][j].portrait][3], portraitsWhite[bubbles[i][j].portrait],
                    portraitSizes[bubbles[i][j].portrait][0] + portraitSizes[bubbles[i][j].portrait][2] + 2, 0, game.rgb(255, 255, 255), k, 32);
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2,
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1] + armOffsets[0][bubbles[i][j].frame],
                    portraitSizes[bubbles[i][j].portrait][0], portraitSizes[bubbles[i][j].portrait][1], portraitsWhite[bubbles[i][j].portrait], 0, 0,
                    game.rgb(255, 255, 255), k, 32);
            game.drawTinted(originX + j * cellWidth - portraitSizes[bubbles[i][j].portrait][0] / 2 + handOffsets[2][0],
                    originY + i * cellHeight - portraitSizes[bubbles[i][j].portrait][1] + handOffsets[2][1], portraitSizes[bubbles[i][j].portrait][4],
                    portraitSizes[bubbles[i][j].portrait][5], portraitsWhite[bubbles[i][j].portrait], portraitSizes[bubbles[i][j].portrait][0] + 1,
                    portraitSizes[bubbles[i][j].portrait][3], game.rgb(255, 255, 255), k, 32);
            break;

        default:
            break;
        }
    }

    // Moves finished bubbles out of the front row and shifts the column forward.
    void advanceQueue()
    {
        int j = 0;
        if (frozen)
        {
            return;
        }
        for (int k = 0; k < 3; k++)
        {
            // A front bubble that has finished arriving becomes the waiting front order (state 5).
            if (bubbles[0][k].state == 1)
            {
                bubbles[0][k].state = 5;
            } else
            if (bubbles[0][k].state == 15)
            {
                // Removal shifts the column: rows 1 to 3 are copied forward and their serve
                // counters cleared. Each moved bubble keeps its state and waitTicks, so its
                // patience carries over.
                setSlotState(0, k, 0);
                for (j = 0; j < 3; j++)
                {
                    bubbles[j][k].copyFrom(bubbles[j + 1][k]);
                    bubbles[j][k].servedCount = bubbles[j][k].hitTicks = 0;
                    if (j == 0)
                    {
                        // Only the new front bubble gets a fresh item count, chosen among counts
                        // not held by live front bubbles; back rows receive theirs when they reach
                        // the front.
                        bubbles[0][k].item = (short)pickFreeItemCount();
                    }
                }

                // Row 3 is left empty for spawnRandomSlot to fill.
                bubbles[3][k].state = 0;
            }
        }

    }

    /**
     * Returns a random order size from 1 to 5 that no live front bubble (states 1 to 10) holds;
     * with front items 2 and 4, the choices are 1, 3 and 5. At most three front cells exist, so at
     * least two sizes stay free and j is never 0.
     */
    int pickFreeItemCount()
    {
        int[] used = {
            0, 0, 0, 0, 0
        };
        int[] free = {
            0, 0, 0, 0, 0
        };
        int j = 0;
        for (int l = 0; l < 3; l++)
        {
            if (bubbles[0][l].state > 0 && bubbles[0][l].state < 11 && bubbles[0][l].item >= 1)
            {
                used[bubbles[0][l].item - 1] = 1;
            }
        }

        for (int i1 = 0; i1 < 5; i1++)
        {
            if (used[i1] == 0)
            {
                free[j++] = i1 + 1;
            }
        }

        return free[game.randomRange(0, j - 1)];
    }

    /**
     * Spawns one bubble once idleTicks passes a stage interval, into a random empty cell of the
     * frontmost row that has one. The interval is 8 on stage 26 and 29 - stage below stage 6
     * (stage 3 gives 26). Below stage 20 it is 25 - (stage - 10) / 2 (stage 14 gives 23, stage 6
     * gives 27); otherwise it is 20, halved while boostDays is set.
     */
    void spawnRandomSlot()
    {
        int row = 0; int count = 0;
        int[] freeColumns = {
            0, 0, 0, 0
        };
        if (frozen)
        {
            return;
        }
        int interval;
        if (game.progress.stage == 26)
        {
            interval = 8;
        } else
        if (game.progress.stage < 6)
        {
            interval = 29 - game.progress.stage;
        } else
        if (game.progress.stage < 20)
        {
            interval = 25 - (game.progress.stage - 10) / 2;
        } else
        {
            interval = 20;
        }
        if (boostDays > 0)
        {
            interval /= 2;
        }
        if (idleTicks > interval)
        {
            // When every cell is full nothing spawns and idleTicks keeps growing, so a new bubble
            // appears as soon as a cell frees up.
            while (count == 0 && row < 4)
            {
                count = 0;
                game.fillArray(freeColumns, 0, 4);
                for (int k = 0; k < 3; k++)
                {
                    if (bubbles[row][k].state == 0)
                    {
                        freeColumns[count++] = k;
                    }
                }

                if (count == 0)
                {
                    row++;
                }
            }
            if (count != 0)
            {
                spawnSlot(row, freeColumns[game.randomRange(0, count - 1)]);
            }
        }
    }

    /**
     * Fills cell (i, j) with a new arriving bubble (state 2): a random portrait from the area's
     * slotRanges, a random lane among the area's lanes, and cleared counters.
     */
    void spawnSlot(int i, int j)
    {
        bubbles[i][j].portrait = (short)game.randomRange(slotRanges[game.area][0], slotRanges[game.area][1]);
        bubbles[i][j].customerIdx = (short)game.randomRange(0, laneCounts[game.area] - 1);
        bubbles[i][j].width = spriteSizes[bubbles[i][j].portrait][0];
        bubbles[i][j].height = spriteSizes[bubbles[i][j].portrait][1];
        bubbles[i][j].waitTicks = 0;
        bubbles[i][j].state = 2;
        bubbles[i][j].servedCount = 0;
        bubbles[i][j].animStep = 0;
        bubbles[i][j].frame = 0;
        bubbles[i][j].hitTicks = 0;
        bubbles[i][j].servedCount = 0;
        bubbles[i][j].tier = 0;
        idleTicks = 0;
        activeSlots++;
        // Back-row bubbles get an item count when advanceQueue moves them to the front.
        if (i == 0)
        {
            bubbles[0][j].item = (short)pickFreeItemCount();
        }
    }

    /**
     * Runs the patience and effect timers for one cell. setSlotState never touches waitTicks, so
     * the thresholds count from spawn. A waiting bubble moves to state 3 after 100, to state 4
     * after 180, and walks out (13) after 260.
     */
    void updateSlotTimers(int i, int j)
    {
        if (bubbles[i][j].state > 0 && bubbles[i][j].state < 6 && !frozen)
        {
            bubbles[i][j].waitTicks++;
        }
        // Mode 6 blocks only the first step, so bubbles in mode 6 do not start this patience chain
        // by waiting.
        if (bubbles[i][j].waitTicks > 100 && (bubbles[i][j].state == 1 || bubbles[i][j].state == 5) && game.getMode() != 6)
        {
            setSlotState(i, j, 3);
        } else
        if (bubbles[i][j].waitTicks > 180 && bubbles[i][j].state == 3)
        {
            setSlotState(i, j, 4);
        } else
        if (bubbles[i][j].waitTicks > 260 && bubbles[i][j].state == 4)
        {
            setSlotState(i, j, 13);
        }
        // Lane-switch effect: effectTimer counts 1, 2, 3 and then clears. At 2 the bubble's order
        // moves to the cursor lane; at 3 the effect starts on the next live cell to its right that
        // has no effect yet, so it sweeps across the row.
        if (bubbles[i][j].effectTimer > 0)
        {
            if (frozen)
            {
                return;
            }
            if (++bubbles[i][j].effectTimer > 3)
            {
                bubbles[i][j].effectTimer = 0;
            }
            if (bubbles[i][j].effectTimer == 2)
            {
                bubbles[i][j].customerIdx = (short)cursorIndex;
            }
            // j < 2 stops the sweep at the last column. The loop starts at j itself, but skips
            // this cell because its timer is not 0.
            if (bubbles[i][j].effectTimer == 3 && j < 2)
            {
                for (int l = j; l < 3; l++)
                {
                    if (bubbles[i][l].state > 1 && bubbles[i][l].state < 11 && bubbles[i][l].effectTimer == 0)
                    {
                        bubbles[i][l].effectTimer = 1;
                        break;
                    }
                }

            }
        }
        // Pay flash: six updates after flashTimer is set to 1, the bubble completes as paid (state
        // 11).
        if (bubbles[i][j].flashTimer > 0)
        {
            if (frozen)
            {
                return;
            }
            if (++bubbles[i][j].flashTimer > 6)
            {
                bubbles[i][j].flashTimer = 0;
                setSlotState(i, j, 11);
            }
        }
    }

    /**
     * Every state change restarts animStep and frame. Entering 12 or 13 turns any graded tier into
     * 5, and only 12 ends the combo. Entering 11 records a paid order: order, combo and category
     * counts, tier 2 to 4 events, and the item count added to dayProgress.
     */
    void setSlotState(int i, int j, int k)
    {
        bubbles[i][j].state = (short)k;
        bubbles[i][j].animStep = 0;
        bubbles[i][j].frame = 0;
        if (k == 12 || k == 13)
        {
            if (bubbles[i][j].tier > 0)
            {
                bubbles[i][j].tier = 5;
            }
            if (k == 12)
            {
                if (bestCombo < comboCount)
                {
                    bestCombo = comboCount;
                }
                comboCount = 0;
            }
        }
        if (k == 11)
        {
            ordersDone++;
            comboCount++;
            if (bestCombo < comboCount)
            {
                bestCombo = comboCount;
            }
            // The category comes from the served bubble's lane.
            orderCounts[game.recipes[customers[bubbles[i][j].customerIdx].recipeType][customers[bubbles[i][j].customerIdx].recipe].info.category]++;
            if (bubbles[i][j].tier != 2 && bubbles[i][j].tier != 3)
            {
                if (bubbles[i][j].tier == 4)
                {
                    eventCount++;
                }
            } else
            {
                eventCount++;
            }
            // Each paid unit raises the gauge by one. For example, 97 plus an order of 4 gives
            // 101, which starts the levelUpStep sequence if none is running.
            dayProgress += bubbles[i][j].item;
            if (dayProgress >= 100 && game.levelUpStep == 0)
            {
                game.levelUpStep = 1;
            }
        }
    }

    /**
     * Grades front bubbles from their serving state. State 6 gets tier 1 only when the cursor lane
     * has more than one serve going; state 7 gets tier 2 with more than one, or 3 alone; state 8
     * always gets tier 4. ready counts only the cursor lane, but every front cell is graded.
     */
    void updateSlotTypes()
    {
        int ready = countReadySlots();
        for (int j = 0; j < 3; j++)
        {
            switch (bubbles[0][j].state)
            {
            case 6:
                if (ready > 1)
                {
                    bubbles[0][j].tier = 1;
                }
                break;

            case 7:
                if (ready > 1)
                {
                    bubbles[0][j].tier = 2;
                    break;
                }
                bubbles[0][j].tier = 3;
                break;

            case 8:
                bubbles[0][j].tier = 4;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Draws the top bar and the gauge bar, and steps the level-up sequence and the boost overlay.
     * The gauge is 188 * dayProgress / 100 px wide, 94 px at 50, and blinks pink on even ticks
     * below 10. levelUpStep runs from 1 to 7, one unfrozen frame per step.
     */
    public void drawHud()
    {
        drawTopBar();
        if (state == 0 && game.getMode() == 3)
        {
        }
        // moneyFlash, set to 1 by addMoney, counts up to 3 and then clears; it advances even while
        // frozen.
        if (game.stats.moneyFlash > 0 && ++game.stats.moneyFlash > 3)
        {
            game.stats.moneyFlash = 0;
        }
        game.drawImage(40, game.screenHeight - 41 + 26, 240, 15, game.spriteSheet, 0, 279, 0);
        if (tick % 2 == 0 && dayProgress < 10)
        {
            game.fillRect(91, game.screenHeight - 34 + 26, 188 * dayProgress / 100, 2, game.rgb(255, 0, 144));
            game.fillRect(91, game.screenHeight - 34 + 2 + 26, 188 * dayProgress / 100, 3, game.rgb(195, 45, 130));
        } else
        {
            game.fillRect(91, game.screenHeight - 34 + 26, 188 * dayProgress / 100, 2, game.rgb(250, 197, 3));
            game.fillRect(91, game.screenHeight - 34 + 2 + 26, 188 * dayProgress / 100, 3, game.rgb(253, 152, 0));
        }
        game.drawNumber(game.panelSheet, game.stats.level, 82, game.screenHeight - 35 + 26, 6, 7, 9, 41, 1, 0, game.rgb(255, 255, 255), 0);
        switch (game.levelUpStep)
        {
        case 0:
            break;

        case 1:
            game.fillRect(43, game.screenHeight - 37 + 26, 47, 13, game.rgb(255, 255, 255));
            game.fillRect(91, game.screenHeight - 34 + 26, 188 * dayProgress / 100, 5, game.rgb(255, 255, 255));
            break;

        // levelUpStep 2 is the single unfrozen frame that raises the level, capped at 99, and takes
        // 50 off the full gauge.
        case 2:
            game.fillRect(43, game.screenHeight - 37 + 26, 47, 13, game.rgb(255, 255, 255));
            game.fillRect(91, game.screenHeight - 34 + 26, 188 * dayProgress / 100, 5, game.rgb(255, 255, 255));
            if (frozen)
            {
                break;
            }
            if (++game.stats.level > 99)
            {
                game.stats.level = 99;
            }
            game.adjustGauge(50);
            break;

        default:
            // Steps 3 to 7 draw an overlay bar at 100, 90, 70, 60 and 50 percent of 188 px, taken
            // from hitPercents.
            game.fillRect(91, game.screenHeight - 34 + 26, 188 * hitPercents[game.levelUpStep] / 100, 2, game.rgb(236, 139, 250));
            game.fillRect(91, game.screenHeight - 34 + 2 + 26, 188 * hitPercents[game.levelUpStep] / 100, 3, game.rgb(255, 0, 15));
            game.fillRect(91, game.screenHeight - 34 + 26, 188 * dayProgress / 100, 2, game.rgb(250, 197, 3));
            game.fillRect(91, game.screenHeight - 34 + 2 + 26, 188 * dayProgress / 100, 3, game.rgb(253, 152, 0));
            break;
        }
        switch (game.levelUpStep)
        {
        case 1:
            game.drawScaled(50, game.screenHeight - 50, 46, 16, game.spriteSheet, 88, 238, 30, 11);
            break;

        case 2:
            game.drawTinted(60, game.screenHeight - 51, 30, 11, game.spriteSheet, 88, 238, game.rgb(255, 255, 255), 16, 32);
            break;

        case 3:
            game.drawImage(60, game.screenHeight - 53, 30, 11, game.spriteSheet, 88, 238, 0);
            break;

        default:
            break;
        }
        // While frozen, the sequence holds and the method returns here, so the boost overlay below
        // is not drawn on those frames.
        if (game.levelUpStep > 0)
        {
            if (frozen)
            {
                return;
            }
            if (++game.levelUpStep > 7)
            {
                game.levelUpStep = 0;
            }
        }
        // Boost overlay frames 1 to 4, advanced even while frozen.
        if (effectStep > 0)
        {
            switch (effectStep)
            {
            case 1:
                game.drawImage(game.centerX - 40, 110, 79, 73, game.spriteSheet, 240, 201, 0);
                break;

            case 2:
                game.drawImage(game.centerX - 40 + 2, 126, 13, 19, game.spriteSheet, 305, 274, 0);
                game.drawImage(game.centerX - 40 + 2, 138, 13, 19, game.spriteSheet, 305, 274, 0);
                game.drawImage(game.centerX - 40 + 82, 134, 13, 19, game.spriteSheet, 305, 274, 2048);
                game.drawImage(game.centerX - 40 + 82, 137, 13, 19, game.spriteSheet, 305, 274, 2048);
                game.drawImage(game.centerX - 40, 110, 79, 73, game.spriteSheet, 240, 201, 0);
                break;

            case 3:
            case 4:
                game.drawImage(game.centerX - 40 - 12, 120 + (effectStep - 3), 32, 43, game.spriteSheet, 240, 274, 0);
                game.drawImage(game.centerX - 40 + 69, 120 + (effectStep - 3), 32, 43, game.spriteSheet, 273, 274, 0);
                game.drawImage(game.centerX - 40, 111 + (effectStep - 3), 79, 73, game.spriteSheet, 240, 201, 0);
                break;

            default:
                break;
            }
            if (++effectStep > 4)
            {
                effectStep = 0;
            }
        }
    }

    /**
     * Shows the remaining days (mission.days - dayIndex) at panelPos. With fewer than 2 days left
     * and the days not yet used up, the text blinks on even frameCounter values.
     */
    void drawDaysLeft(int i, int j)
    {
        String s = "\u5269 " + (game.mission.days - dayIndex) + "\u5929";
        if (game.mission.days - dayIndex < 2 && game.store.frameCounter % 2 == 0 && game.mission.days != dayIndex)
        {
            game.drawString(i + 8, j + 2, s, game.rgb(158, 0, 57), 0, 1);
        } else
        {
            game.drawString(i + 8, j + 2, s, game.rgb(255, 255, 255), 0, 1);
        }
    }

    /**
     * Draws the top bar with income and days left, the held items, and the item pickup and
     * use-item sequences. Both sequences therefore advance only while the HUD is drawn.
     */
    void drawTopBar()
    {
        game.fillRect(0, 0, 164, 26, game.rgb(108, 26, 63));
        // Forces targetMoney to at least 1 on every draw.
        if (game.mission.targetMoney <= 0)
        {
            game.mission.targetMoney = 1;
        }
        game.drawString(80, 8, String.valueOf(game.stats.earnings[0]), game.rgb(255, 255, 255), 2, 1);
        game.drawImage(0, 0, 164, 26, game.spriteSheet, 0, 253, 0);
        game.drawImage(244, 0, 76, 26, game.spriteSheet, 164, 253, 0);
        drawDaysLeft(panelPos[0], panelPos[1]);
        for (int k = 0; k < 3; k++)
        {
            // Held items are drawn 24 px apart, starting from x 248.
            if (selectedItems[k] > -1)
            {
                game.drawImage(168 + 24 * k + 80, 3, 20, 20, game.spriteSheet, 72 + selectedItems[k] * 21, 22, 0);
            }
        }
        game.drawImage(247, 2, 7, 9, game.spriteSheet, 119, 238, 0);
        switch (selectPanelMode)
        {
        case 1:
        case 3:
            // The pending item is added only at mode 3, on an unfrozen frame, and only while fewer
            // than 3 are held.
            if (selectPanelMode == 3 && selectedCount < 3 && !frozen)
            {
                addSelected(pendingType);
            }
            break;

        default:
            break;
        }
        // The mode 3 check runs before this step. With mode 1 set by an item reveal, the item is
        // added on the third unfrozen frame, and the mode returns to 0 on that same frame.
        if (selectPanelMode > 0 && !frozen && ++selectPanelMode > 3)
        {
            selectPanelMode = 0;
        }
        // Use-item steps: 1 and 2 flash the slot, 3 and 4 lift the icon, 4 applies the effect, 5
        // and 7 draw the remaining items, and 7 shifts them left. The counter advances every
        // frame, frozen or not.
        switch (actionAnim)
        {
        case 1:
            game.fillRect(245, 0, 27, 27, game.rgb(255, 255, 255));
            break;

        case 2:
            game.fillRect(247, 2, 22, 22, game.rgb(255, 255, 255));
            break;

        case 3:
        case 4:
            game.drawImage(247, 2, 22, 22, game.spriteSheet, 167, 255, 0);
            game.drawTinted(248, 3 + (actionAnim - 2) * 5, 20, 20, game.spriteSheet, 72 + selectedItems[0] * 21, 22, game.rgb(255, 255, 255), 16, 32);
            if (actionAnim == 4)
            {
                // Item effects: 0 and 3 pay every live front order with no effect running and
                // start its pay flash. 1 and 4 start a two-day boost and its overlay. 2 and 5
                // start the lane-switch effect on the first eligible front cell.
                switch (selectedItems[0])
                {
                case 0:
                case 3:
                    for (int k = 0; k < 3; k++)
                    {
                        if (bubbles[0][k].state > 0 && bubbles[0][k].state < 11 && bubbles[0][k].effectTimer == 0)
                        {
                            bubbles[0][k].flashTimer = 1;
                            // Paid with the same formula as handleReleaseKey, but from the
                            // bubble's own lane recipe: (price + bonusLevel) * item.
                            bubbles[0][k].pending = (game.recipes[customers[bubbles[0][k].customerIdx].recipeType][customers[bubbles[0][k].customerIdx].recipe].info.price
                                    + bonusLevel) * bubbles[0][k].item;
                            addMoney(bubbles[0][k].pending);
                        }
                    }
                    break;

                case 1:
                case 4:
                    boostDays = dayIndex + 2;
                    effectStep = 1;
                    break;

                case 2:
                case 5:
                    {
                        int k = 0;
                        while (true)
                        {
                            if (k >= 3)
                            {
                                break;
                            }
                            if (bubbles[0][k].state > 1 && bubbles[0][k].state < 11 && bubbles[0][k].effectTimer == 0)
                            {
                                bubbles[0][k].effectTimer = 1;
                                break;
                            }
                            k++;
                        }
                        break;
                    }

                default:
                    break;
                }
                selectedItems[0] = -1;
            }
            break;

        case 5:
        case 7:
            for (int k = 1; k < selectedCount; k++)
            {
                game.drawImage(168 + 24 * k + 80, 3, 22, 22, game.spriteSheet, 167, 255, 0);
                game.drawImage(168 + 24 * k + 9 + 80, 3, 4, 20, game.spriteSheet, 195, 0, 0);
            }
            if (actionAnim == 7)
            {
                // Shifts left by one: {2, 4, -1} with count 2 becomes {4, -1, -1} with count 1.
                for (int k = 1; k < selectedCount; k++)
                {
                    selectedItems[k - 1] = selectedItems[k];
                }
                for (int k = selectedCount - 1; k < 3; k++)
                {
                    selectedItems[k] = -1;
                }
                selectedCount--;
            }
            break;

        default:
            break;
        }
        if (actionAnim > 0 && ++actionAnim > 7)
        {
            actionAnim = 0;
        }
    }

    /**
     * Builds the goal line with a progress counter for stages whose goal computeResultState
     * checks; stage 8, for example, shows ordersDone out of 20. Stage 22 shows the live combo
     * until a best combo exists. The line is drawn with a white outline around text in the top
     * bar's fill colour.
     */
    void drawMissionText()
    {
        String s;
        switch (game.progress.stage)
        {
        case 0:
            s = game.mission.goalText + "(" + ordersDone + "/7)";
            break;

        case 1:
            s = game.mission.goalText + "(" + stageCounter + "/3)";
            break;

        case 4:
            s = game.mission.goalText + "(" + eventCount + "/3)";
            break;

        case 7:
            s = game.mission.goalText + "(" + orderCounts[1] + "/5)";
            break;

        case 8:
            s = game.mission.goalText + "(" + ordersDone + "/20)";
            break;

        case 10:
            s = game.mission.goalText + "(" + eventCount + "/5)";
            break;

        case 15:
            s = game.mission.goalText + "(" + orderCounts[1] + "/10)";
            break;

        case 16:
            s = game.mission.goalText + "(" + orderCounts[0] + "/10)";
            break;

        case 17:
            s = game.mission.goalText + "(" + eventCount + "/7)";
            break;

        case 18:
            s = game.mission.goalText + "(" + orderCounts[2] + "/12)";
            break;

        case 21:
            s = game.mission.goalText + "(" + orderCounts[0] + "/12)";
            break;

        case 22:
            if (bestCombo == 0)
            {
                s = game.mission.goalText + "(" + comboCount + "/10)";
                break;
            }
            s = game.mission.goalText + "(" + bestCombo + "/10)";
            break;

        case 26:
            s = game.mission.goalText + "(" + orderCounts[0] + "/15)";
            break;

        case 28:
            s = game.mission.goalText + "(" + orderCounts[2] + "/17)";
            break;

        case 29:
            s = game.mission.goalText + "(" + eventCount + "/10)";
            break;

        default:
            s = game.mission.goalText;
            break;
        }
        // Nothing is drawn when the text equals the literal compared here.
        if (!"\u65e0".equals(s))
        {
            game.drawString(0, 26, s, game.rgb(255, 255, 255), 0, 1);
            game.drawString(0, 27, s, game.rgb(255, 255, 255), 0, 1);
            game.drawString(3, 26, s, game.rgb(255, 255, 255), 0, 1);
            game.drawString(0, 28, s, game.rgb(255, 255, 255), 0, 1);
            game.drawString(3, 27, s, game.rgb(255, 255, 255), 0, 1);
            game.drawString(3, 28, s, game.rgb(255, 255, 255), 0, 1);
            game.drawString(1, 26, s, game.rgb(255, 255, 255), 0, 0);
            game.drawString(1, 28, s, game.rgb(255, 255, 255), 0, 0);
            game.drawString(1, 27, s, game.rgb(108, 26, 63), 0, 0);
        }
    }

    /**
     * Serving balloon. From hitTicks 2 it draws both balloon halves from effectTable, the first
     * with flag 2048, plus (hitTicks - 2) / 2 + 1 product icons. Odd hitTicks below 10 add a
     * marker. The lane recipe's category selects the balloon cells.
     */
    void drawHitEffect(int i, int j)
    {
        if (bubbles[i][j].hitTicks > 1)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + effectTable[bubbles[i][j].hitTicks][0],
                    originY + i * cellHeight - bubbles[i][j].height + effectTable[bubbles[i][j].hitTicks][1], effectTable[bubbles[i][j].hitTicks][2],
                    effectTable[bubbles[i][j].hitTicks][3], balloonImage,
                    effectTable[bubbles[i][j].hitTicks][4] + (effectTable[bubbles[i][j].hitTicks][2] + 1) * game.recipes[customers[bubbles[i][j].customerIdx].recipeType][customers[bubbles[i][j].customerIdx].recipe].info.category,
                    effectTable[bubbles[i][j].hitTicks][5], 2048);
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + effectTable[bubbles[i][j].hitTicks][0] + effectTable[bubbles[i][j].hitTicks][2],
                    originY + i * cellHeight - bubbles[i][j].height + effectTable[bubbles[i][j].hitTicks][1], effectTable[bubbles[i][j].hitTicks][2],
                    effectTable[bubbles[i][j].hitTicks][3], balloonImage,
                    effectTable[bubbles[i][j].hitTicks][4] + (effectTable[bubbles[i][j].hitTicks][2] + 1) * game.recipes[customers[bubbles[i][j].customerIdx].recipeType][customers[bubbles[i][j].customerIdx].recipe].info.category,
                    effectTable[bubbles[i][j].hitTicks][5], 0);
            for (int l = 0; l <= (bubbles[i][j].hitTicks - 2) / 2; l++)
            {
                // Group 5 (hitTicks 12) is skipped, so at most five icons show.
                if ((bubbles[i][j].hitTicks - 2) / 2 < 5)
                {
                    game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + effectTable[bubbles[i][j].hitTicks][0]
                            + faceOffsets[(bubbles[i][j].hitTicks - 2) / 2][l][0],
                            originY + i * cellHeight - bubbles[i][j].height + effectTable[bubbles[i][j].hitTicks][1]
                            + faceOffsets[(bubbles[i][j].hitTicks - 2) / 2][l][1], 20, 20, fumeImage, 1 + customers[bubbles[i][j].customerIdx].recipe * 21,
                            1 + customers[bubbles[i][j].customerIdx].recipeType * 21, 0);
                }
            }
        }
        if (bubbles[i][j].hitTicks % 2 == 1 && bubbles[i][j].hitTicks / 2 < 5)
        {
            game.drawImage(originX + j * cellWidth - bubbles[i][j].width / 2 + decorOffsets[bubbles[i][j].hitTicks / 2][0] - 6,
                    originY + i * cellHeight - bubbles[i][j].height + decorOffsets[bubbles[i][j].hitTicks / 2][1] - 6, 11, 11, balloonImage,
                    76 + 12 * game.recipes[customers[bubbles[i][j].customerIdx].recipeType][customers[bubbles[i][j].customerIdx].recipe].info.category, 49, 0);
        }
    }

    /**
     * The result can be negative after checkDayEnd resets tick.
     */
    int ticksSinceAction()
    {
        return tick - dayCounter;
    }

    /**
     * Picks a random index 0 to 3 whose flag is 0, sets that flag to 1 and returns it; returns -1
     * when all four are taken.
     */
    int takeFreeIndex(int[] flags)
    {
        int[] free = {0, 0, 0, 0};
        int count = 0;
        for (int k = 0; k < 4; k++)
        {
            if (flags[k] == 0)
            {
                free[count++] = k;
            }
        }
        if (count == 0)
        {
            return -1;
        }
        int index = free[game.randomRange(0, count - 1)];
        flags[index] = 1;
        return index;
    }

    /**
     * Spawns one unit when unitTimer passes a limit, only from level 2 and while the level's quota
     * is not reached. Level 10 with bonusPercent 10: interval 200 - 15 = 185, delay 203, limit 203
     * + 304 = 507.
     */
    void spawnUnit()
    {
        int[] freeSides = {0, 0, 0, 0};
        int sideCount = 0;
        int unitIndex = 0;
        int[] candidates = {-1, -1, -1, -1};
        int candidateCount = 0;
        if (frozen)
        {
            return;
        }
        int interval;
        // Stage 6 halves the interval, so stats.level 0 gives 100 instead of 200.
        if (game.progress.stage == 6)
        {
            interval = (200 - game.stats.level * 3 / 2) / 2;
        } else
        {
            interval = 200 - game.stats.level * 3 / 2;
        }
        // bonusPercent stretches the delay: interval 200 with 10 percent gives 220.
        int delay = interval + interval * bonusPercent / 100;
        // limit is delay plus one and a half times delay, using integer halves. Delay 200 gives
        // 200 + 300 = 500, so a unit appears on update 501.
        int limit = delay + (delay + delay / 2);
        // unitTimer grows on every unfrozen update, including on levels 0 and 1, where no unit
        // spawns.
        if (++unitTimer > limit && unitSpawns < levelUnitTypes[game.progress.level][1] && game.progress.level > 1)
        {
            // Candidates are the level's unit types that have no live unit of that type.
            for (int l1 = 0; l1 < levelUnitTypes[game.progress.level][1]; l1++)
            {
                int free = 1;
                for (int i2 = 0; i2 < 4; i2++)
                {
                    if (units[i2].state != 0 && units[i2].type == levelUnitTypes[game.progress.level][2 + l1])
                    {
                        free = 0;
                    }
                }
                if (free != 0)
                {
                    candidates[candidateCount++] = levelUnitTypes[game.progress.level][2 + l1];
                }
            }
            // Giving up here, or for lack of a free side below, leaves unitTimer past the limit,
            // so the spawn is retried on every update.
            if (candidateCount == 0)
            {
                return;
            }
            int type = candidates[game.randomRange(0, candidateCount - 1)];
            for (int j2 = 0; j2 < 2; j2++)
            {
                if (sideUsed[j2] == 0)
                {
                    freeSides[sideCount++] = j2;
                }
            }
            if (sideCount == 0)
            {
                return;
            }
            int side = freeSides[game.randomRange(0, sideCount - 1)];
            sideUsed[side] = 1;
            for (int k2 = 0; k2 < 4; k2++)
            {
                if (units[k2].state == 0)
                {
                    unitIndex = k2;
                    break;
                }
            }
            units[unitIndex].type = (short)type;
            unitTimer = 0;
            units[unitIndex].side = (short)side;
            units[unitIndex].width = unitSizes[units[unitIndex].type][0];
            units[unitIndex].height = unitSizes[units[unitIndex].type][1];
            units[unitIndex].x = unitSpawnPos[units[unitIndex].side][0];
            units[unitIndex].y = unitSpawnPos[units[unitIndex].side][1];
            units[unitIndex].hp = 0;
            units[unitIndex].state = 2;
            // Each unit takes a distinct lane flag, and through keyLanes that flag decides which
            // key hits it.
            units[unitIndex].lane = (short)takeFreeIndex(laneFlags);
            units[unitIndex].anim = 0;
            unitSpawns++;
            return;
        }
    }

    /**
     * Counts non-empty grid cells, 0 to 12.
     */
    int countActiveBubbles()
    {
        int count = 0;
        for (int k = 0; k < 4; k++)
        {
            for (int l = 0; l < 3; l++)
            {
                if (bubbles[k][l].state != 0)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Kinds 2 and 3 play a hit animation at the stored lineX and yPos. Otherwise the idle cursor
     * hovers over the cursor's column at x = 57 + 90 * column and the area's cursorBaseY, whatever
     * the row.
     */
    public void drawCursor()
    {
        switch (cursor.kind)
        {
        case 2:
            game.drawImage(cursor.lineX - 5 + 40, cursor.yPos - 10, 30, 50, castIcon, 1 + 31 * (cursor.animFrame % 3), 52, 0);
            break;

        case 3:
            game.drawImage(cursor.lineX - 15 + 8 + 40, cursor.yPos - 30, 30, 50, castIcon, 1 + 31 * (cursor.animFrame % 2), 103, 0);
            break;

        default:
            game.drawImage(10 + 90 * (cursorIndex % 3) + 7 + 40, cursorBaseY[game.area], 30, 50, castIcon, 1 + 31 * (cursor.animFrame % 4), 1, 0);
            break;
        }
    }

    /**
     * Hit animations end once animFrame passes 3, returning the cursor to kind 0; the idle cursor
     * loops frames 0 to 3. Nothing advances while frozen.
     */
    public void animateCursor()
    {
        switch (cursor.kind)
        {
        case 2:
            if (frozen)
            {
                return;
            }
            if (++cursor.animFrame > 3)
            {
                cursor.kind = 0;
                cursor.animFrame = 0;
            }
            break;

        case 3:
            if (frozen)
            {
                return;
            }
            if (++cursor.animFrame > 3)
            {
                cursor.kind = 0;
                cursor.animFrame = 0;
            }
            break;

        default:
            if (frozen)
            {
                return;
            }
            if (++cursor.animFrame > 3)
            {
                cursor.animFrame = 0;
            }
            break;
        }
    }

    /**
     * Draws a frame for each active lane at x = 52 + 90 * column and y = laneBaseY + 33 * row, 3
     * px lower in areas 0 and 1. Four blinking corner marks surround the cursor lane. Area 1 lane
     * 4 gives x 142, y 107 + 33 + 3 = 143.
     */
    public void drawSlotFrames()
    {
        int j1 = 40; int k1 = 0;
        switch (game.area)
        {
        case 0:
        case 1:
            for (int l1 = 0; l1 < customerCounts[game.area]; l1++)
            {
                int i2 = l1 % 3;
                int k2 = l1 / 3;
                game.drawImage(12 + 90 * i2 + j1, k1 + laneBaseY[game.area] + 33 * k2 + 3, slotFrame.getWidth(), slotFrame.getHeight(), slotFrame, 0, 0, 0);
                if (l1 == cursorIndex)
                {
                    // The corner sprite alternates between source x 226 and 236 each tick; the
                    // other three corners reuse it with flags 2048, 4096 and 8192.
                    game.drawImage(12 + 90 * i2 + 0 + j1, k1 + laneBaseY[game.area] + 33 * k2 + 3, 9, 9, game.spriteSheet, 226 + 10 * (tick % 2), 66,
                            0);
                    game.drawImage(12 + 90 * i2 + 31 + j1, k1 + laneBaseY[game.area] + 33 * k2 + 3, 9, 9, game.spriteSheet, 226 + 10 * (tick % 2),
                            66, 2048);
                    game.drawImage(12 + 90 * i2 + 0 + j1, k1 + laneBaseY[game.area] + 33 * k2 + 20 + 3, 9, 9, game.spriteSheet,
                            226 + 10 * (tick % 2), 66, 4096);
                    game.drawImage(12 + 90 * i2 + 31 + j1, k1 + laneBaseY[game.area] + 33 * k2 + 20 + 3, 9, 9, game.spriteSheet,
                            226 + 10 * (tick % 2), 66, 8192);
                }
            }

            break;

        case 2:
        case 3:
        case 4:
        case 5:
            for (int j2 = 0; j2 < customerCounts[game.area]; j2++)
            {
                int l2 = j2 % 3;
                int i3 = j2 / 3;
                game.drawImage(12 + 90 * l2 + j1, k1 + laneBaseY[game.area] + 33 * i3, slotFrame.getWidth(), slotFrame.getHeight(), slotFrame, 0, 0, 0);
                if (j2 == cursorIndex)
                {
                    game.drawImage(12 + 90 * l2 + 0 + j1, k1 + laneBaseY[game.area] + 33 * i3 + 0, 9, 9, game.spriteSheet, 226 + 10 * (tick % 2), 66,
                            0);
                    game.drawImage(12 + 90 * l2 + 31 + j1, k1 + laneBaseY[game.area] + 33 * i3 + 0, 9, 9, game.spriteSheet, 226 + 10 * (tick % 2),
                            66, 2048);
                    game.drawImage(12 + 90 * l2 + 0 + j1, k1 + laneBaseY[game.area] + 33 * i3 + 20, 9, 9, game.spriteSheet, 226 + 10 * (tick % 2),
                            66, 4096);
                    game.drawImage(12 + 90 * l2 + 31 + j1, k1 + laneBaseY[game.area] + 33 * i3 + 20, 9, 9, game.spriteSheet, 226 + 10 * (tick % 2),
                            66, 8192);
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Draws each active lane's stock through drawLane, shifted 40 px right.
     */
    void drawLaneRows()
    {
        for (int j = 0; j < customerCounts[game.area]; j++)
        {
            drawLane(j, 40, 0);
        }

    }

    /**
     * Once flashStep passes 4, the flashed lane is refilled to maxStock and reopened if it was
     * sold out. A boost ends once dayIndex reaches boostDays. Both checks wait while frozen.
     */
    public void updateLaneTimer()
    {
        if (flashStep > 0 && !frozen && ++flashStep > 4)
        {
            flashStep = 0;
            customers[flashCustomer].stock = (short)game.maxStock[game.area];
            if (customers[flashCustomer].state == 3)
            {
                customers[flashCustomer].state = 0;
            }
        }
        if (boostDays > 0 && !frozen && boostDays <= dayIndex)
        {
            boostDays = 0;
        }
    }

    /**
     * Draws one lane's stock. Open lanes (0, 1, 9) get 1 to 3 stacked product icons and state 3
     * gets a sold-out bar. State 4 shows the product only while the cursor is on the lane, and a
     * fixed icon otherwise; other states draw no stock.
     */
    void drawLane(int i, int j, int k)
    {
        int l = i % 3;
        int i1 = i / 3;
        // Fume stack size: stock / (maxStock / 3) + 1, clamped to 1..3. For maxStock 30 and
        // stock 25, 25 / 10 + 1 = 3.
        int j1 = customers[i].stock / (game.maxStock[game.area] / 3) + 1;
        if (j1 > 3)
        {
            j1 = 3;
        }
        if (j1 <= 0)
        {
            j1 = 1;
        }
        switch (customers[i].state)
        {
        case 0:
        case 1:
        case 9:
            for (int k1 = 0; k1 < j1; k1++)
            {
                game.drawImage(14 + 90 * l + stackOffsets[j1 - 1][k1][0] + j, laneBaseY[game.area] + 33 * i1 + stackOffsets[j1 - 1][k1][1] + k, 20, 20,
                        fumeImage, 1 + 21 * customers[i].recipe, 1 + 21 * customers[i].recipeType, 0);
            }

            break;

        case 3:
            game.drawImage(14 + 90 * l + 3 + j, laneBaseY[game.area] + 33 * i1 + 10 + k, 34, 10, game.spriteSheet, 0, 29, 0);
            break;

        case 4:
            if (cursorIndex == i)
            {
                for (int l1 = 0; l1 < j1; l1++)
                {
                    game.drawImage(14 + 90 * l + stackOffsets[j1 - 1][l1][0] + j, laneBaseY[game.area] + 33 * i1 + stackOffsets[j1 - 1][l1][1] + k, 20,
                            20, fumeImage, 1 + 21 * customers[i].recipe, 1 + 21 * customers[i].recipeType, 0);
                }

                break;
            }
            for (int i2 = 0; i2 < j1; i2++)
            {
                game.drawImage(14 + 90 * l + stackOffsets[j1 - 1][i2][0] + j, laneBaseY[game.area] + 33 * i1 + stackOffsets[j1 - 1][i2][1] + k, 20, 20,
                        fumeImage, 211, 1, 0);
            }

            break;

        default:
            break;
        }
        // Restock flash: frames 0 to 3 draw a mirrored burst pair and a label dropping by
        // flashOffsets; frame 4 draws only the label.
        if (flashStep > 0 && flashCustomer == i)
        {
            switch (flashStep)
            {
            case 0:
            case 1:
            case 2:
            case 3:
                game.drawImage(14 + 90 * l + j - 15, laneBaseY[game.area] + 33 * i1 + 10 + k - 15 - 16, 37, 49, game.spriteSheet, 280,
                        1 + 50 * flashStep, 0);
                game.drawImage(14 + 90 * l + j - 15 + 37, laneBaseY[game.area] + 33 * i1 + 10 + k - 15 - 16, 37, 49, game.spriteSheet, 280,
                        1 + 50 * flashStep, 2048);
                if (flashStep > 0)
                {
                    game.drawImage(14 + 90 * l + j + 8, laneBaseY[game.area] + 33 * i1 + 10 + k - 15 + flashOffsets[flashStep - 1], 26, 10, game.spriteSheet, 42,
                            150, 0);
                }
                break;

            case 4:
                game.drawImage(14 + 90 * l + j + 8, laneBaseY[game.area] + 33 * i1 + 10 + k - 15 + flashOffsets[3], 26, 10, game.spriteSheet, 42, 150, 0);
                break;

            default:
                break;
            }
        }
    }

    /**
     * A day passes when tick exceeds 200. dayIndex wraps from 6 back to 0, so it only takes values
     * 0 to 6 here. When it equals mission.days and no overlay is open, finishDay closes the stage.
     */
    void checkDayEnd()
    {
        if (tick > 200)
        {
            tick = 0;
            if (++dayIndex > 6)
            {
                dayIndex = 0;
            }
            if (dayIndex == game.mission.days && !overlayOpen)
            {
                finishDay();
            }
        }
    }

    void drawResultPanel()
    {
        switch (resultState)
        {
        case 0:
            drawSummaryPanel();
            break;

        case 1:
        case 2:
        case 3:
            drawSuccessPanel();
            break;

        case 4:
        case 5:
            drawFailurePanel();
            break;

        default:
            break;
        }
    }

    /**
     * Animated stage summary. The panel drops in at offset -110 on step 0, overshoots to 48 on
     * step 2 and 42 on step 3, and rests at 45. Income, cost and net appear highlighted at steps
     * 4, 6 and 8 and plain after, and money appears at step 10. panelStep stops at 11.
     */
    void drawSummaryPanel()
    {
        int l;
        switch (panelStep)
        {
        case 0:
            l = -110;
            break;

        case 2:
            l = 48;
            break;

        case 3:
            l = 42;
            break;

        default:
            l = 45;
            break;
        }
        game.drawPanel(game.centerX - 86, l - 35, 173, 220, 3, game.rgb(255, 255, 255), 2);
        game.fillRoundRect(game.centerX - 67, l + 10 - 35, 134, 21, game.rgb(185, 128, 187), 2);
        game.drawImage(game.centerX - 67 + 9, l + 10 - 2 - 35, 28, 24, resultIcon, 0, 72, 0);
        game.drawImage(game.centerX - 67 + 45, l + 10 + 3 - 35, 58, 16, resultIcon, 0, 0, 0);
        game.fillRoundRect(game.centerX - 86 + 11, l + 37 - 35, 51, 58, game.rgb(145, 85, 147), 2);
        game.fillRoundRect(game.centerX - 86 + 11 + 4, l + 37 + 4 - 35, 43, 50, game.rgb(185, 128, 187), 2);
        if (game.stats.level >= 10)
        {
            game.drawString(game.centerX - 86 + 11 + 9, l + 37 + 43 - 2 - 35, String.valueOf(game.stats.level), game.rgb(255, 255, 255), 0, 0);
        } else
        {
            game.drawString(game.centerX - 86 + 11 + 16, l + 37 + 43 - 2 - 35, String.valueOf(game.stats.level), game.rgb(255, 255, 255), 0,
                    0);
        }
        game.drawImage(game.centerX - 86 + 11 + 27, l + 37 + 42 - 35, 12, 11, resultIcon, 0, 17, 0);
        game.drawImage(game.centerX - 86 + 11 + 11 - 8, l + 37 + 10 - 6 - 35, 43, 37, game.panelSheet, 113, 112, 0);
        game.fillRoundRect(game.centerX - 86 + 65, l + 37 - 35, 98, 68, game.rgb(145, 85, 147), 2);
        game.fillRoundRect(game.centerX - 86 + 65 + 3, l + 37 + 3 - 35, 92, 56, game.rgb(185, 128, 187), 2);
        for (int i1 = 0; i1 < 23; i1++)
        {
            game.fillRect(game.centerX - 86 + 65 + 4 + i1 * 4, l + 37 + 20 - 35, 2, 1, game.rgb(225, 196, 226));
            game.fillRect(game.centerX - 86 + 65 + 4 + i1 * 4, l + 37 + 40 - 35, 2, 1, game.rgb(225, 196, 226));
        }

        for (int j1 = 0; j1 < 3; j1++)
        {
            game.drawImage(game.centerX - 86 + 65 + 10, l + 37 + 6 + 20 * j1 - 35, 19, 14, resultIcon, 13 + 19 * j1, 17, 0);
            game.drawImage(game.centerX - 86 + 65 + 31, l + 37 + 8 + 20 * j1 - 35, 5, 10, resultIcon, 84, 47, 0);
            if (panelStep == j1 * 2 + 4)
            {
                game.drawString(game.centerX - 86 + 65 + 10 + 79 - 3, l + 37 + 6 + 20 * j1 - 35, String.valueOf(game.stats.earnings[j1]),
                        game.rgb(253, 243, 0), 2, 0);
            } else
            if (panelStep > j1 * 2 + 4)
            {
                game.drawString(game.centerX - 86 + 65 + 10 + 79, l + 37 + 6 + 20 * j1 - 35, String.valueOf(game.stats.earnings[j1]),
                        game.rgb(255, 255, 255), 2, 0);
            }
        }

        game.fillRoundRect(game.centerX - 86 + 13, l + 97 - 35, 150, 24, game.rgb(145, 85, 147), 2);
        game.fillRoundRect(game.centerX - 86 + 13 + 3, l + 97 + 3 - 35, 144, 18, game.rgb(255, 255, 255), 2);
        game.fillRoundRect(game.centerX - 86 + 13 + 5, l + 97 + 5 - 35, 51, 14, game.rgb(185, 128, 187), 2);
        game.drawImage(game.centerX - 86 + 13 + 9, l + 97 + 7 - 35, 10, 11, resultIcon, 26, 47, 0);
        game.drawImage(game.centerX - 86 + 13 + 22, l + 97 + 6 - 35, 28, 13, resultIcon, 59, 0, 0);
        if (panelStep == 10)
        {
            game.drawString(game.centerX - 86 + 65 + 10 + 79 - 3, l + 97 + 7 - 35, String.valueOf(game.stats.money), game.rgb(185, 128, 187),
                    2, 0);
        } else
        if (panelStep > 10)
        {
            game.drawString(game.centerX - 86 + 65 + 10 + 79, l + 97 + 7 - 35, String.valueOf(game.stats.money), game.rgb(242, 101, 34), 2, 0);
        }
        game.fillRoundRect(game.centerX - 86 + 12, l + 124 - 35, 150, 70, game.rgb(185, 128, 187), 2);
        game.fillRoundRect(game.centerX - 86 + 12 + 1, l + 124 + 1 - 35, 148, 15, game.rgb(225, 196, 226), 2);
        game.fillRect(game.centerX - 86 + 12 + 1, l + 124 + 11 - 35, 148, 5, game.rgb(225, 196, 226));
        game.drawImage(game.centerX - 86 + 12 + 51, l + 124 + 1 - 35, 45, 15, resultIcon, 37, 46, 0);
        for (int k1 = 0; k1 < 37; k1++)
        {
            game.fillRect(game.centerX - 86 + 12 + 2 + k1 * 4, l + 124 + 17 - 35, 2, 1, game.rgb(225, 196, 226));
        }

        for (int l1 = 0; l1 < 3; l1++)
        {
            drawRoundedBox(game.centerX - 86 + 12 + 4, l + 124 + 21 + 16 * l1 - 35, 36, 14, game.rgb(225, 196, 226), 2);
            drawRoundedBox(game.centerX - 86 + 12 + 42, l + 124 + 21 + 16 * l1 - 35, 105, 14, game.rgb(225, 196, 226), 2);
            game.drawImage(game.centerX - 86 + 12 + 4 + 3, l + 124 + 21 + 16 * l1 + 2 - 35, 7, 10, resultIcon, 70 + 8 * l1, 34, 0);
            game.drawImage(game.centerX - 86 + 12 + 4 + 11, l + 124 + 21 + 16 * l1 - 1 - 35, 23, 15, resultIcon, 23 * l1, 31, 0);
            game.fillRect(game.centerX - 86 + 12 + 42 + 3, l + 124 + 21 + 16 * l1 + 3 - 35, 99, 8, game.rgb(97, 66, 98));
            // The bar width equals the ratio itself (0 to 80 from updateRatios), inside a 99 px
            // track.
            game.fillRect(game.centerX - 86 + 12 + 42 + 3 + 1, l + 124 + 21 + 16 * l1 + 3 + 1 - 35, game.stats.ratios[l1], 6,
                    game.rgb(labelColors[l1][0][0], labelColors[l1][0][1], labelColors[l1][0][2]));
            game.drawImage(game.centerX - 86 + 12 + 42 + 3, l + 124 + 21 + 16 * l1 + 3 - 35, 3, 8, resultIcon, 86, 62, 0);
            game.drawImage(game.centerX - 86 + 12 + 42 + 3 + 99 - 3, l + 124 + 21 + 16 * l1 + 3 - 35, 3, 8, resultIcon, 86, 62, 2048);
        }

        game.fillRoundRect(game.centerX - 25, l + 197 - 35, 50, 15, game.rgb(145, 85, 147), 2);
        game.drawImage(game.centerX - 25 + 15, l + 197 + 1 - 35, 21, 12, resultIcon, 72, 17, 0);
        if (++panelStep > 11)
        {
            panelStep = 11;
        }
    }

    /**
     * Fills a box with rounded corner sprites: j1 0 rounds only the top, 1 only the bottom, and
     * any other value both. k and l must be at least 6 so the middle spans are not negative.
     */
    void drawRoundedBox(int i, int j, int k, int l, int i1, int j1)
    {
        if (j1 != 1)
        {
            game.drawTinted(i, j, 3, 3, resultIcon, 78, 62, i1, 0, 16);
            game.drawTinted(i + k - 3, j, 3, 3, resultIcon, 82, 62, i1, 0, 16);
            game.fillRect(i + 3, j, k - 6, 3, i1);
        } else
        {
            game.fillRect(i, j, k, 3, i1);
        }
        if (j1 != 0)
        {
            game.drawTinted(i, j + l - 3, 3, 3, resultIcon, 78, 66, i1, 0, 16);
            game.drawTinted(i + k - 3, j + l - 3, 3, 3, resultIcon, 82, 66, i1, 0, 16);
            game.fillRect(i + 3, j + l - 3, k - 6, 3, i1);
        } else
        {
            game.fillRect(i, j + l - 3, k, 3, i1);
        }
        game.fillRect(i, j + 3, k, l - 6, i1);
    }

    /**
     * Draws the wide panel in flashColors[flashColor] while flashing and in white otherwise; i is
     * the panel's height.
     */
    public void drawFlashPanel(int i)
    {
        if (flashing)
        {
            game.drawPanel(game.centerX - 87, game.centerY - 111, 174, i, 0, flashColors[flashColor], 2);
        } else
        {
            game.drawPanel(game.centerX - 87, game.centerY - 111, 174, i, 0, game.rgb(255, 255, 255), 2);
        }
    }

    /**
     * Draws j option boxes for tab i, showing a window around selectIndex: box i1 shows entry
     * (selectIndex + count - 1 + i1) % count. With 5 entries and selectIndex 0 the boxes show
     * entries 4, 0 and 1. The entry equal to savedSettings[i] gets a badge, and lists of 2 or
     * fewer entries use modulus 3.
     */
    public void drawOptionSlots(int i, int j)
    {
        for (int l = 0; l < j; l++)
        {
            game.fillRoundRect(77 + 43 * l, game.screenHeight - 37, 34, 29, game.rgb(250, 165, 31), 2);
            game.fillRoundRect(77 + 43 * l + 3, game.screenHeight - 37 + 3, 28, 23, game.rgb(255, 255, 255), 2);
            game.drawTinted(77 + 43 * l + 1, game.screenHeight - 37 + 1, 32, 27, game.panelSheet, 292, 252, game.rgb(254, 226, 150), 32, 16);
            game.drawImage(77 + 43 * l + 3, game.screenHeight - 37 + 1 + 16, 27, 9, game.store.shopImage, 217, 198, 0);
        }

        if (j > 1)
        {
            game.fillRoundRect(112, game.screenHeight - 45, 50, 45, game.rgb(238, 28, 36), 2);
            game.fillRoundRect(117, game.screenHeight - 45 + 5, 40, 35, game.rgb(255, 255, 255), 2);
        }
        for (int i1 = 0; i1 < j; i1++)
        {
            if (game.options[i].count > 2)
            {
                if (game.options[i].items[(selectIndex + game.options[i].count - 1 + i1) % game.options[i].count] == savedSettings[i])
                {
                    if (i1 == 1)
                    {
                        game.drawImage(77 + 43 * i1 + 0, game.screenHeight - 37 + 1 + 16, 33, 13, game.panelSheet, 297, 108, 0);
                    } else
                    {
                        game.drawImage(77 + 43 * i1 + 2, game.screenHeight - 37 + 1 + 12, 33, 13, game.panelSheet, 297, 108, 0);
                    }
                }
            } else
            if (game.options[i].items[(selectIndex + 3 - 1 + i1) % 3] == savedSettings[i])
            {
                if (i1 == 1)
                {
                    game.drawImage(77 + 43 * i1 + 0, game.screenHeight - 37 + 1 + 16, 33, 13, game.panelSheet, 297, 108, 0);
                } else
                {
                    game.drawImage(77 + 43 * i1 + 2, game.screenHeight - 37 + 1 + 12, 33, 13, game.panelSheet, 297, 108, 0);
                }
            }
        }

    }

    /**
     * Closes the stage by charging earnings[1] against money, failing with result 5 if that
     * empties it. It then derives the next share deltas from units sold per lane, picks the result
     * and opens its panel, and records the top category.
     */
    public void finishDay()
    {
        int k = 0;
        int[] l = {
            0, 0, 0
        };
        if (state == 1)
        {
            restartDay();
        }
        // promptMode 0 makes handleResultKey take its plain next-level path for result 0.
        promptMode = 0;
        game.stats.shareDeltas[0] = 0;
        game.stats.shareDeltas[1] = 0;
        game.stats.shareDeltas[2] = 0;
        for (int i1 = 0; i1 < customerCounts[game.area]; i1++)
        {
            for (int j1 = 0; j1 < 3; j1++)
            {
                // Weighted sum of each lane's recipe shares by units sold.
                l[j1] += game.recipes[customers[i1].recipeType][customers[i1].recipe].info.shares[j1] * customers[i1].sold;
            }

            // k totals the units sold across all lanes.
            k += customers[i1].sold;
        }

        // earnings[2] is net income: income minus costs.
        game.stats.earnings[2] = game.stats.earnings[0] - game.stats.earnings[1];
        spendMoney(game.stats.earnings[1]);
        if (game.stats.money <= 0)
        {
            game.stats.money = 0;
            setResultState(5);
            return;
        }
        // l becomes the sold-weighted average share minus the base share. With nothing sold, the
        // divisor 1 avoids dividing by zero.
        for (int k1 = 0; k1 < 3; k1++)
        {
            if (k < 1)
            {
                l[k1] = l[k1] / 1 - game.stats.baseShares[k1];
            } else
            {
                l[k1] = l[k1] / k - game.stats.baseShares[k1];
            }
        }

        // The deltas make the new shares (base + delta) sum to 100. Base {30, 30, 40} with
        // averages {50, 20, 30} gives l {20, -10, -10}, total 100, and deltas {20, -10, -10}. The
        // last delta is the remainder.
        if (game.stats.baseShares[0] + game.stats.baseShares[1] + game.stats.baseShares[2] + l[0] + l[1] + l[2] == 0)
        {
            for (int l1 = 0; l1 < 2; l1++)
            {
                game.stats.shareDeltas[l1] = (game.stats.baseShares[l1] + l[l1]) * 100 - game.stats.baseShares[l1];
            }

        } else
        {
            for (int i2 = 0; i2 < 2; i2++)
            {
                game.stats.shareDeltas[i2] = (game.stats.baseShares[i2] + l[i2]) * 100
                        / (game.stats.baseShares[0] + game.stats.baseShares[1] + game.stats.baseShares[2] + l[0] + l[1] + l[2]) - game.stats.baseShares[i2];
            }

        }
        game.stats.shareDeltas[2] = 100 - (game.stats.baseShares[0] + game.stats.baseShares[1] + game.stats.shareDeltas[0] + game.stats.shareDeltas[1]) - game.stats.baseShares[2];
        // resultState is assigned before setResultState is called, so it changes even if an
        // overlay is already open.
        resultState = computeResultState();
        setResultState(resultState);
        // The top category is the one with the largest categoryPoints. A tie between 0 and 1 picks
        // 1, and a tie with 2 keeps the earlier pick.
        if (game.stats.categoryPoints[0] > game.stats.categoryPoints[1])
        {
            game.stats.topCategory = 0;
        } else
        {
            game.stats.topCategory = 1;
        }
        if (game.stats.categoryPoints[game.stats.topCategory] < game.stats.categoryPoints[2])
        {
            game.stats.topCategory = 2;
        }
        // In cheat mode, money is set to 10000 * (level + 1), for example 30000 on level 2, after
        // the result is picked.
        if (game.cheatMode)
        {
            game.stats.money = 10000 * (game.progress.level + 1);
        }
    }

    /**
     * Opens the result overlay unless one is already open, restarting its panel animation and
     * freezing play.
     */
    public void setResultState(int i)
    {
        if (overlayOpen)
        {
            return;
        }
        resultState = i;
        panelStep = 0;
        panelTick = 0;
        frozen = true;
        overlayOpen = true;
    }

    /**
     * 0 means every goal was met. 2 is added when income is below targetMoney and 1 when the
     * stage's extra goal is missed, so 3 means both were missed. Stages without a case are judged
     * on income only, and cheat mode returns 0.
     */
    int computeResultState()
    {
        int i = 0;
        if (game.cheatMode)
        {
            return i;
        }
        if (game.stats.earnings[0] < game.mission.targetMoney)
        {
            i = 2;
        }
        switch (game.progress.stage)
        {
        case 0:
            if (ordersDone < 7)
            {
                i++;
            }
            break;

        case 1:
            if (stageCounter < 3)
            {
                i++;
            }
            break;

        case 3:
            if (ordersDone < 15)
            {
                i++;
            }
            break;

        case 4:
            if (eventCount < 3)
            {
                i++;
            }
            break;

        case 7:
            if (orderCounts[1] < 5)
            {
                i++;
            }
            break;

        case 8:
            if (ordersDone < 20)
            {
                i++;
            }
            break;

        case 10:
            if (eventCount < 5)
            {
                i++;
            }
            break;

        case 12:
            if (reputation < 20)
            {
                i++;
            }
            break;

        case 15:
            if (orderCounts[1] < 10)
            {
                i++;
            }
            break;

        case 16:
            if (orderCounts[0] < 10)
            {
                i++;
            }
            break;

        case 17:
            if (eventCount < 7)
            {
                i++;
            }
            break;

        case 18:
            if (orderCounts[2] < 12)
            {
                i++;
            }
            break;

        case 21:
            if (orderCounts[0] < 12)
            {
                i++;
            }
            break;

        case 22:
            if (bestCombo < 10)
            {
                i++;
            }
            break;

        case 26:
            if (orderCounts[0] < 15)
            {
                i++;
            }
            break;

        case 27:
            if (reputation < 30)
            {
                i++;
            }
            break;

        case 28:
            if (orderCounts[2] < 17)
            {
                i++;
            }
            break;

        case 29:
            if (eventCount < 10)
            {
                i++;
            }
            break;

        default:
            break;
        }
        return i;
    }

    /**
     * Ends a paid bubble. It becomes an item reveal (state 14) when a randomRange(0, 100) roll is
     * below 20, it is on the front row outside mode 6, fewer than 3 items are held, it served
     * something and no reveal is already showing. Otherwise it is queued for removal. In mode 6 on
     * level 0, the tutorial script also advances here.
     */
    void tryRevealItem(int i, int j)
    {
        if (game.randomRange(0, 100) < 20 && selectedCount < 3 && i == 0 && game.getMode() != 6 && bubbles[i][j].servedCount != 0)
        {
            for (int l = 0; l < 3; l++)
            {
                if (bubbles[0][l].state == 14)
                {
                    return;
                }
            }

            // Item types 3 to 5 appear only from level 6.
            if (game.progress.level >= 6)
            {
                pendingType = game.randomRange(0, 5);
            } else
            {
                pendingType = game.randomRange(0, 2);
            }
            setSlotState(i, j, 14);
        } else
        {
            // A reveal keeps its place in activeSlots until updateSlotStates ends it; direct
            // removal releases it now.
            activeSlots--;
            setSlotState(i, j, 15);
        }
        if (game.getMode() == 6 && game.progress.level == 0)
        {
            switch (game.progress.tutorialStep)
            {
            case 199:
                game.progress.setTutorialStep(203);
                game.progress.nextTutorial();
                break;

            case 213:
                if (activeSlots == 0)
                {
                    game.progress.setTutorialStep(220);
                    game.progress.nextTutorial();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Panel for results 1 to 3 (goals missed). It slides in and shows the mission title. Result 2
     * shows the target money beside the earned amount; the other results show the mission
     * description and a fixed string. A stamp scales in at step 4 and settles at step 5, where
     * panelStep stops.
     */
    void drawSuccessPanel()
    {
        int l;
        switch (panelStep)
        {
        case 0:
            l = -155;
            break;

        case 2:
            l = 3;
            break;

        case 3:
            l = -3;
            break;

        default:
            l = 0;
            break;
        }
        game.drawPanel(game.centerX - 87, game.centerY - 110 + l, 182, 214, 0, game.rgb(255, 255, 255), 2);
        for (int i1 = 0; i1 < 3; i1++)
        {
            game.fillRect(game.centerX - 87 + 5, game.centerY - 110 + 18 + i1 * 3 + l, 172, 1, game.rgb(254, 222, 166));
        }

        game.fillRoundRect(game.centerX - 83 + 15 + 5, game.centerY - 111 + 11 + l, 134, 21, game.rgb(245, 194, 149), 2);
        game.drawImage(game.centerX - 83 + 5 + 20 + 8, game.centerY - 111 + 11 - 2 + l, 28, 24, game.panelSheet, 70, 62, 0);
        game.drawImage(game.centerX - 83 + 5 + 20 + 42, game.centerY - 111 + 14 + l, 75, 15, game.panelSheet, 111, 0, 0);
        game.drawTinted(game.centerX - 88 + 10, game.centerY - 110 + 35 + l, 6, 5, game.panelSheet, 96, 12, game.rgb(255, 164, 83), 0, 16);
        game.drawTinted(game.centerX - 88 + 10 + 162 - 4, game.centerY - 110 + 35 + l, 6, 5, game.panelSheet, 96, 12, game.rgb(255, 164, 83), 0, 2064);
        game.drawTinted(game.centerX - 88 + 10, game.centerY - 110 + 35 + 141 - 3 + l, 6, 5, game.panelSheet, 96, 12, game.rgb(255, 164, 83), 0, 4112);
        game.drawTinted(game.centerX - 88 + 10 + 162 - 4, game.centerY - 110 + 35 + 141 - 3 + l, 6, 5, game.panelSheet, 96, 12,
                game.rgb(255, 164, 83), 0, 8208);
        for (int j1 = 0; j1 < 15; j1++)
        {
            game.fillRect(game.centerX - 88 + 18 + 10 * j1, game.centerY - 110 + 35 + l, 6, 2, game.rgb(255, 164, 83));
            game.fillRect(game.centerX - 88 + 18 + 10 * j1, game.centerY - 110 + 35 + 142 + l, 6, 2, game.rgb(255, 164, 83));
        }

        for (int k1 = 0; k1 < 13; k1++)
        {
            game.fillRect(game.centerX - 88 + 10, game.centerY - 110 + 44 + 10 * k1 + l, 2, 6, game.rgb(255, 164, 83));
            game.fillRect(game.centerX - 88 + 10 + 162, game.centerY - 110 + 44 + 10 * k1 + l, 2, 6, game.rgb(255, 164, 83));
        }

        game.fillRect(game.centerX - 88 + 5 + 15, game.centerY - 110 + 43 + l, 143, 21, game.rgb(255, 164, 83));
        game.fillRect(game.centerX - 88 + 5 + 16, game.centerY - 110 + 44 + l, 140, 18, game.rgb(254, 226, 150));
        game.drawString(game.centerX, game.centerY - 110 + 43 + 3 + l, game.mission.title, game.rgb(144, 66, 42), 8, 0);
        for (int l1 = 0; l1 < 3; l1++)
        {
            for (int i2 = 0; i2 < 26; i2++)
            {
                game.fillRect(game.centerX - 88 + 5 + 22 + 5 * i2, game.centerY - 110 + 85 + 17 * l1 + l, 3, 1, game.rgb(161, 81, 57));
            }

        }

        for (int j2 = 0; j2 < 2; j2++)
        {
            game.drawString(game.centerX - 88 + 22 + 5, game.centerY - 110 + 85 + 34 * j2 - 14 + l, infoLabels[j2], game.rgb(144, 66, 42), 0, 1);
        }

        if (resultState == 2)
        {
            game.drawWrappedText(game.mission.targetMoney + "\u91d1\u5e01", game.centerX - 88 + 60 + 12 + 5, game.centerY - 110 + 85 + 0 - 14 + l, 0, game.rgb(144, 66, 42), true,
                    game.centerX - 92 + 23 + 4 + 140, 2, true, 140, null);
            game.drawString(game.centerX - 88 + 60 + 12 + 5, game.centerY - 110 + 85 + 34 - 14 + l, game.stats.earnings[0] + "\u91d1\u5e01", game.rgb(236, 0, 140), 0, 1);
        } else
        {
            game.drawWrappedText(game.mission.description, game.centerX - 88 + 60 + 12 + 5, game.centerY - 110 + 85 + 0 - 14 + l, 0, game.rgb(144, 66, 42), true,
                    game.centerX - 88 + 60 + 17 + 76, 2, true, 140, null);
            game.drawString(game.centerX - 88 + 60 + 12 + 5, game.centerY - 110 + 85 + 34 - 14 + l, "\u5931\u8d25!", game.rgb(236, 0, 140), 0,
                    1);
        }
        game.drawConfirmButton(game.centerX - 88 + 64, game.centerY - 110 + 184 + l, 0, 2);
        if (panelStep == 4)
        {
            game.drawScaled(game.centerX - 87 + 48 - 27, game.centerY - 110 + 128 - 15 + l + 5, 127, 72, game.panelSheet, 112, 70, 73, 41);
            game.drawScaled(game.centerX - 87 + 56 - 27, game.centerY - 110 + 137 - 8 + l + 5, 100, 35, game.panelSheet, 112, 32, 59, 19);
        } else
        if (panelStep == 5)
        {
            game.drawImage(game.centerX - 87 + 48, game.centerY - 110 + 128 + l, 73, 41, game.panelSheet, 112, 70, 0);
            game.drawImage(game.centerX - 87 + 56, game.centerY - 110 + 137 + l, 59, 19, game.panelSheet, 112, 32, 0);
        }
        if (++panelStep > 5)
        {
            panelStep = 5;
        }
    }

    /**
     * Panel for results 4 and 5 with the matching failMessages entry. It uses the same slide and
     * stamp timing as drawSuccessPanel, but the stamp sits 10 px higher and comes from a different
     * source.
     */
    void drawFailurePanel()
    {
        int l;
        switch (panelStep)
        {
        case 0:
            l = -155;
            break;

        case 2:
            l = 3;
            break;

        case 3:
            l = -3;
            break;

        default:
            l = 0;
            break;
        }
        game.drawPanel(game.centerX - 87, game.centerY - 110 + l, 182, 214, 0, game.rgb(255, 255, 255), 2);
        for (int i1 = 0; i1 < 3; i1++)
        {
            game.fillRect(game.centerX - 87 + 5, game.centerY - 110 + 18 + i1 * 3 + l, 172, 1, game.rgb(254, 222, 166));
        }

        game.fillRoundRect(game.centerX - 83 + 15 + 5, game.centerY - 111 + 11 + l, 134, 21, game.rgb(245, 194, 149), 2);
        game.drawImage(game.centerX - 83 + 5 + 20 + 8, game.centerY - 111 + 11 - 2 + l, 28, 24, game.panelSheet, 70, 62, 0);
        game.drawImage(game.centerX - 83 + 5 + 20 + 42, game.centerY - 111 + 14 + l, 75, 15, game.panelSheet, 111, 0, 0);
        game.drawTinted(game.centerX - 88 + 10, game.centerY - 110 + 35 + l, 6, 5, game.panelSheet, 96, 12, game.rgb(255, 164, 83), 0, 16);
        game.drawTinted(game.centerX - 88 + 10 + 162 - 4, game.centerY - 110 + 35 + l, 6, 5, game.panelSheet, 96, 12, game.rgb(255, 164, 83), 0, 2064);
        game.drawTinted(game.centerX - 88 + 10, game.centerY - 110 + 35 + 141 - 3 + l, 6, 5, game.panelSheet, 96, 12, game.rgb(255, 164, 83), 0, 4112);
        game.drawTinted(game.centerX - 88 + 10 + 162 - 4, game.centerY - 110 + 35 + 141 - 3 + l, 6, 5, game.panelSheet, 96, 12,
                game.rgb(255, 164, 83), 0, 8208);
        for (int j1 = 0; j1 < 15; j1++)
        {
            game.fillRect(game.centerX - 88 + 18 + 10 * j1, game.centerY - 110 + 35 + l, 6, 2, game.rgb(255, 164, 83));
            game.fillRect(game.centerX - 88 + 18 + 10 * j1, game.centerY - 110 + 35 + 142 + l, 6, 2, game.rgb(255, 164, 83));
        }

        for (int k1 = 0; k1 < 13; k1++)
        {
            game.fillRect(game.centerX - 88 + 10, game.centerY - 110 + 44 + 10 * k1 + l, 2, 6, game.rgb(255, 164, 83));
            game.fillRect(game.centerX - 88 + 10 + 162, game.centerY - 110 + 44 + 10 * k1 + l, 2, 6, game.rgb(255, 164, 83));
        }

        game.fillRect(game.centerX - 88 + 5 + 15, game.centerY - 110 + 43 + l, 143, 21, game.rgb(255, 164, 83));
        game.fillRect(game.centerX - 88 + 5 + 16, game.centerY - 110 + 44 + l, 140, 18, game.rgb(254, 226, 150));
        game.drawString(game.centerX, game.centerY - 110 + 43 + 3 + l, game.mission.title, game.rgb(144, 66, 42), 8, 0);
        for (int l1 = 0; l1 < 2; l1++)
        {
            for (int i2 = 0; i2 < 26; i2++)
            {
                game.fillRect(game.centerX - 88 + 5 + 22 + 5 * i2, game.centerY - 110 + 85 + 17 * l1 + l, 3, 1, game.rgb(161, 81, 57));
            }

        }

        game.drawWrappedText(failMessages[resultState - 4], game.centerX - 88 + 22 + 5, game.centerY - 110 + 85 + 0 - 14 + l, 0, game.rgb(144, 66, 42), true,
                game.centerX - 92 + 23 + 4 + 140, 2, true, 140, null);
        game.drawConfirmButton(game.centerX - 88 + 64, game.centerY - 110 + 184 + l, 0, 2);
        if (panelStep == 4)
        {
            game.drawScaled(game.centerX - 87 + 48 - 27, game.centerY - 110 + 128 - 15 + l + 5 - 10, 127, 72, game.panelSheet, 112, 70, 73, 41);
            game.drawScaled(game.centerX - 87 + 56 - 27, game.centerY - 110 + 137 - 8 + l + 5 - 10, 100, 35, game.panelSheet, 112, 51, 60, 19);
        } else
        if (panelStep == 5)
        {
            game.drawImage(game.centerX - 87 + 48, game.centerY - 110 + 128 + l - 10, 73, 41, game.panelSheet, 112, 70, 0);
            game.drawImage(game.centerX - 87 + 56, game.centerY - 110 + 137 + l - 10, 60, 19, game.panelSheet, 112, 51, 0);
        }
        if (++panelStep > 5)
        {
            panelStep = 5;
        }
    }

    /**
     * Mission brief shown while introPanel is set: title, number of days, target money and
     * description, with a confirm button.
     */
    public void drawSettlePanel()
    {
        game.drawPanel(game.centerX - 87, game.centerY - 110, 182, 180, 0, game.rgb(255, 255, 255), 2);
        for (int i1 = 0; i1 < 3; i1++)
        {
            game.fillRect(game.centerX - 87 + 5, game.centerY - 110 + 18 + i1 * 3, 172, 1, game.rgb(254, 222, 166));
        }

        game.fillRoundRect(game.centerX - 83 + 5 + 15, game.centerY - 111 + 11, 134, 21, game.rgb(245, 194, 149), 2);
        game.drawImage(game.centerX - 83 + 5 + 20 + 11, game.centerY - 111 + 11 - 2, 28, 24, game.panelSheet, 70, 62, 0);
        game.drawImage(game.centerX - 83 + 5 + 20 + 52, game.centerY - 111 + 13, 42, 16, game.panelSheet, 142, 150, 0);
        game.fillRect(game.centerX - 88 + 5 + 15, game.centerY - 110 + 43, 143, 21, game.rgb(255, 164, 83));
        game.fillRect(game.centerX - 88 + 5 + 16, game.centerY - 110 + 44, 140, 18, game.rgb(254, 226, 150));
        game.drawString(game.centerX, game.centerY - 110 + 43 + 3, game.mission.title, game.rgb(144, 66, 42), 8, 0);
        for (int j1 = 0; j1 < 4; j1++)
        {
            for (int k1 = 0; k1 < 26; k1++)
            {
                game.fillRect(game.centerX - 88 + 22 + 5 + 5 * k1, game.centerY - 110 + 85 + 17 * j1, 3, 1, game.rgb(161, 81, 57));
            }

        }

        for (int l1 = 0; l1 < 3; l1++)
        {
            game.drawString(game.centerX - 88 + 22 + 5, game.centerY - 110 + 85 + 17 * l1 - 14, summaryLabels[l1], game.rgb(144, 66, 42), 0, 1);
        }

        game.drawString(game.centerX - 88 + 60 + 12 + 9, game.centerY - 110 + 85 + 0 - 14, game.mission.days + "\u65e5", game.rgb(144, 66, 42), 0, 1);
        game.drawString(game.centerX - 88 + 60 + 12 + 9, game.centerY - 110 + 85 + 17 - 14, game.mission.targetMoney + "\u91d1\u5e01", game.rgb(144, 66, 42), 0, 1);
        game.drawWrappedText(game.mission.description, game.centerX - 88 + 60 + 12 + 9, game.centerY - 110 + 85 + 34 - 14, 0, game.rgb(144, 66, 42), true,
                game.centerX - 88 + 60 + 21 + 76, 2, true, 130, null);
        game.drawConfirmButton(game.centerX - 88 + 64, game.centerY - 110 + 150, 0, 2);
    }

    /**
     * Pays or unlocks a reward by level - 5. Levels 5 to 28 have entries, for example 300 money on
     * level 5 and recipe (0, 8) on level 7; other levels get nothing. Money is added directly
     * rather than through addMoney, so earnings and the money cap are untouched.
     */
    void addStageReward()
    {
        switch (game.progress.level - 5)
        {
        case 0:
            game.stats.money += 300;
            break;

        case 1:
        case 3:
        case 4:
            game.stats.money += 400;
            break;

        case 2:
            game.unlockRecipe(0, 8);
            break;

        case 5:
        case 7:
            game.stats.money += 500;
            break;

        case 6:
            game.unlockRecipe(0, 9);
            break;

        case 8:
            game.unlockOption(0, 14);
            break;

        case 9:
            game.unlockOption(1, 12);
            break;

        case 10:
            game.unlockOption(2, 12);
            break;

        case 11:
            game.stats.money += 600;
            break;

        case 12:
            game.unlockOption(0, 0);
            break;

        case 13:
            game.stats.money += 800;
            break;

        case 14:
            game.stats.money += 900;
            break;

        case 15:
            game.unlockOption(2, 0);
            break;

        case 16:
        case 17:
        case 19:
            game.stats.money += 1000;
            break;

        case 18:
            game.unlockRecipe(2, 10);
            break;

        case 20:
        case 22:
            game.stats.money += 1100;
            break;

        case 21:
            game.unlockOption(0, 3);
            break;

        case 23:
            game.stats.money += 1200;
            break;

        default:
            break;
        }
    }

    /**
     * Returns false if any lane in the area has no product (recipe == -1).
     */
    public boolean allLanesFree()
    {
        for (int i = 0; i < customerCounts[game.area]; i++)
        {
            if (customers[i].recipe == -1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Switches the area and resets the three settings to that area's defaults; from area 2 upward,
     * those defaults are also unlocked.
     */
    void setArea(int i)
    {
        game.area = i;
        settings[0] = defaultTypeA[i];
        settings[2] = settings[1] = defaultTypeB[i];
        if (game.area > 1)
        {
            game.unlockOption(0, settings[0]);
            game.unlockOption(1, settings[1]);
            game.unlockOption(2, settings[2]);
        }
    }

    /**
     * Returns the position of value j in game.options[i].items, or -1 if it is absent.
     */
    public int findOptionIndex(int i, int j)
    {
        for (int l = 0; l < game.options[i].count; l++)
        {
            if (game.options[i].items[l] == j)
            {
                return l;
            }
        }

        return -1;
    }

    /**
     * Returns to state 0 and reloads the area's background and portraits. A cursor outside the
     * area's lanes is set to 4, and front bubbles waiting in state 5 without an item count fail.
     */
    void restartDay()
    {
        int i = 0;
        if (cursorIndex >= customerCounts[game.area])
        {
            cursorIndex = 4;
        }
        state = 0;
        scanTraits();
        background = game.loadImage("bg" + bgIndex[game.area] + ".png");
        for (int j = slotRanges[game.area][0]; j < slotRanges[game.area][1] + 1; j++)
        {
            portraits[j] = game.loadImage("custom" + j + ".png");
            portraitsWhite[j] = game.loadImage("customw" + j + ".png");
        }

        for (int k = 0; k < 3; k++)
        {
            if (bubbles[0][k].item <= 0 && bubbles[0][k].state == 5)
            {
                setSlotState(0, k, 12);
            }
        }

    }

    /**
     * Credits income: earnings[0] and money both rise by i, and money is capped at 999,999,999.
     * lastMoney keeps the prior total, and moneyFlash is set to 1 for drawHud to count.
     */
    void addMoney(int i)
    {
        game.stats.earnings[0] += i;
        game.stats.lastMoney = game.stats.money;
        game.stats.money += i;
        if (game.stats.money > 999999999)
        {
            game.stats.money = 999999999;
        }
        game.stats.moneyFlash = 1;
    }

    /**
     * Subtracts i from money, clamping at 0 instead of going negative.
     */
    public void spendMoney(int i)
    {
        if (game.stats.money < i)
        {
            game.stats.money = 0;
        } else
        {
            game.stats.money -= i;
        }
    }

    /**
     * Adds j points to category i and rescales all three ratios to a total of about 80, so points
     * {10, 30, 0} give {20, 60, 0}. Integer division can leave the sum just under 80.
     */
    void updateRatios(int i, int j)
    {
        int k = 0;
        game.stats.categoryPoints[i] += j;
        if (game.stats.categoryPoints[0] + game.stats.categoryPoints[1] + game.stats.categoryPoints[2] == 0)
        {
            for (int l = 0; l < 3; l++)
            {
                game.stats.ratios[l] = game.stats.categoryPoints[l] * 80 / 1;
            }

        } else
        {
            for (int i1 = 0; i1 < 3; i1++)
            {
                game.stats.ratios[i1] = game.stats.categoryPoints[i1] * 80 / (game.stats.categoryPoints[0] + game.stats.categoryPoints[1] + game.stats.categoryPoints[2]);
            }

        }
    }

    /**
     * Appends item i while fewer than 3 items are held; otherwise it does nothing.
     */
    void addSelected(int i)
    {
        if (selectedCount <= 2 && selectedCount >= 0)
        {
            selectedItems[selectedCount++] = i;
            return;
        }
    }

    /**
     * Resets the bonuses to their base values, then maps each setting value to one bonus.
     * settings[0] values 2 and 5 to 8 add 8 to 20 to the starting gauge, and some other values set
     * roundLength. settings[1] sets bonusPercent or priceBase. settings[2] sets bonusLevel to
     * value - 2 for values 3 to 11; values without a case keep the base.
     */
    void applyUpgrades()
    {
        bonusLevel = 0;
        bonusPercent = 0;
        priceBase = 55;
        roundLength = 8;
        switch (settings[0])
        {
        case 2:
            dayProgress += 8;
            break;

        case 3:
            roundLength = 10;
            break;

        case 4:
            roundLength = 12;
            break;

        case 5:
            dayProgress += 10;
            break;

        case 6:
            dayProgress += 13;
            break;

        case 7:
            dayProgress += 16;
            break;

        case 8:
            dayProgress += 20;
            break;

        case 9:
            roundLength = 15;
            break;

        case 10:
            roundLength = 20;
            break;

        case 11:
            roundLength = 100;
            break;

        default:
            break;
        }
        switch (settings[1])
        {
        case 2:
            bonusPercent = 5;
            break;

        case 3:
            priceBase = 55;
            break;

        case 4:
            priceBase = 60;
            break;

        case 5:
            bonusPercent = 10;
            break;

        case 6:
            bonusPercent = 15;
            break;

        case 7:
            bonusPercent = 20;
            break;

        case 8:
            bonusPercent = 25;
            break;

        case 9:
            priceBase = 70;
            break;

        case 10:
            priceBase = 80;
            break;

        case 11:
            priceBase = 100;
            break;

        default:
            break;
        }
        switch (settings[2])
        {
        case 3:
            bonusLevel = 1;
            break;

        case 4:
            bonusLevel = 2;
            break;

        case 5:
            bonusLevel = 3;
            break;

        case 6:
            bonusLevel = 4;
            break;

        case 7:
            bonusLevel = 5;
            break;

        case 8:
            bonusLevel = 6;
            break;

        case 9:
            bonusLevel = 7;
            break;

        case 10:
            bonusLevel = 8;
            break;

        case 11:
            bonusLevel = 9;
            break;

        default:
            break;
        }
    }

    /**
     * A counter plus 45 frame slots; updateStatus reads comboAnim.count.
     */
    class Animation
    {

        short count;
        short frames[];

        Animation()
        {
            frames = new short[45];
        }
    }

    /**
     * Three four-slot layer arrays and a 20x15 grid, filled by loadFrame.
     */
    class FrameData
    {

        short layerA[];
        short layerB[];
        short layerC[];
        short pixels[][];

        FrameData()
        {
            layerA = new short[4];
            layerB = new short[4];
            layerC = new short[4];
            pixels = new short[20][15];
        }
    }

    /**
     * Cursor display state. Kind 0 is the idle cursor, and kinds 2 and 3 are hit animations drawn
     * at lineX and yPos. animFrame is their frame counter, and unit is the unit that moves when
     * kind is 1.
     */
    class Cursor
    {

        short xPos;
        short lineX;
        short yPos;
        short frame;
        short pad;
        short kind;
        short unit;
        short animFrame;
    }

    class Monster
    {

        short attack;
        short state;
        short type;
        short timer;
        short count;
        short value;
        short level;
    }

    class Member
    {

        short row;
        short memberId;
        short action;
        short hp;
        short frame;
    }

    /**
     * One hittable unit. type indexes unitSizes, lane indexes keyLanes, and side chooses the spawn
     * point; spawnUnit and handleActionKey set hp and state.
     */
    class Unit
    {

        short type;
        short x;
        short y;
        short width;
        short height;
        short state;
        short hp;
        short lane;
        short anim;
        short side;
    }

    /**
     * One grid cell. State 0 is empty, 2 arriving, 1 waiting, 5 waiting at the front, and 3 and 4
     * the patience stages. 6 to 8 are serving, 9 and 10 paused part-served, 11 paid, 12 failed, 13
     * walked out, 14 item reveal and 15 queued for removal.
     */
    class Bubble
    {

        short portrait;
        short customerIdx;
        /**
         * Order size, 1 to 5, assigned by pickFreeItemCount when the bubble reaches the front.
         */
        short item;
        /**
         * Amount filled so far, computed as hitTicks / 2 while serving.
         */
        short servedCount;
        short width;
        short height;
        short state;
        boolean lucky;
        short frame;
        /**
         * Per-state animation step, zeroed by setSlotState.
         */
        short animStep;
        /**
         * Serving time in updates; it grows only in states 6 to 8.
         */
        short hitTicks;
        /**
         * Serve grade from updateSlotTypes (0 to 4); it becomes 5 when a graded bubble fails.
         */
        short tier;
        /**
         * Pay flash counter started by items 0 and 3; after it passes 6, the bubble becomes paid.
         */
        short flashTimer;
        short coin;
        /**
         * Lane-switch effect counter, 1 to 3, that passes on to the next cell to the right.
         */
        short effectTimer;
        short spawnX;
        /**
         * Patience counter from spawn; it moves with the bubble when the column shifts.
         */
        int waitTicks;
        /**
         * Amount paid for this order, shown rising in the reward animation.
         */
        int pending;

        /**
         * Copies every field; advanceQueue relies on this to shift a whole bubble forward one
         * row.
         */
        public void copyFrom(Bubble other)
        {
            portrait = other.portrait;
            customerIdx = other.customerIdx;
            item = other.item;
            servedCount = other.servedCount;
            width = other.width;
            height = other.height;
            state = other.state;
            lucky = other.lucky;
            frame = other.frame;
            animStep = other.animStep;
            hitTicks = other.hitTicks;
            tier = other.tier;
            flashTimer = other.flashTimer;
            coin = other.coin;
            effectTimer = other.effectTimer;
            spawnX = other.spawnX;
            waitTicks = other.waitTicks;
            pending = other.pending;
        }
    }
}
