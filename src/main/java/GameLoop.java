/*
 * Runs the whole game from static state: runGame loops over a stage number, and each stage runs
 * its own inner loop that ticks GameView, reads keys and asks for a refresh. render is called back
 * with a Graphics and draws whichever screen the separate screen field selects. Within this class
 * setState is the only writer of both numbers, and the drawing flag it writes gates render
 * entirely. In the play stage, updatePlayer, Sprite.updateAll and the shot animation inside render
 * share fields such as score, ammo, playerX and worldX. Sprite behaviour comes from a byte-code
 * interpreter, runScript, whose program clearBuffers then loadScript place in scriptBytes. Its
 * native hook runScriptState and the helpers setScriptPos, readShort and applyTurn move the same
 * static registers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop {
    /**
     * Byte descriptors handed to RandomUtil.openMenu, which interprets their contents. TITLE_MENU
     * is opened by stage 3, SCORES_PAGE by stage 5 and PAUSE_MENU by showPause.
     */
    public static final byte[] TITLE_MENU = {0, 3, 16, 0, 17, 2, 4};
    public static final byte[] SCORES_PAGE = {2};
    public static byte[] OPTIONS_PAGE = {0, 7, 5};
    public static final byte[] HELP_PAGE = {1, 1};
    public static final byte[] ABOUT_PAGE = {1, 15};
    public static byte[] PAUSE_MENU = {0, 12, 0, 4};

    /**
     * One row per level, indexed by levelIndex, which addBonus wraps back to 0 after the twentieth
     * row. Column 1 drives spawnEnemies' first loop (types from 23), column 0 its second loop
     * (types from 17), and column 2 the count of type 29 sprites. The level intro screen prints
     * all three. Example: the first level, row 0, spawns 16, 8 and 2.
     */
    public static byte[][] LEVEL_TABLE = {
        {8, 16, 2}, {9, 16, 3}, {10, 14, 3}, {11, 13, 3}, {12, 18, 3},
        {13, 18, 3}, {14, 17, 2}, {14, 17, 2}, {15, 16, 2}, {15, 16, 2},
        {16, 18, 2}, {16, 16, 2}, {17, 15, 2}, {17, 14, 1}, {18, 13, 1},
        {19, 12, 1}, {20, 11, 1}, {21, 10, 1}, {22, 9, 1}, {22, 7, 1}
    };

    /**
     * Frame ids shown in turn on the level intro screen. render advances tickerIndex once per draw
     * and wraps it to 0 after the thirteenth value.
     */
    private static final int[] TICKER_VALUES = {17, 18, 19, 20, 21, 22, 203, 204, 22, 21, 20, 19, 18};
    private static int tickerIndex = 0;
    /**
     * True while a shot is in flight. The shot is moved and resolved inside render case 4, one
     * phase per draw, not in updatePlayer. updatePlayer refuses to fire again until it clears, and
     * opcode 188 can cancel it.
     */
    private static boolean shooting = false;
    /**
     * Gate on releasing a carried sprite. Opcode 188 only lets go while it is true and then clears
     * it, and runScriptState cases 28 and 32 set it again once a falling sprite has landed. Case 3
     * also reads it to stop a sprite from starting its fast move while it is false.
     */
    public static boolean ready = true;
    /**
     * shotX and shotY are copied from the player when fire is accepted, with shotY 20 pixels above
     * playerY, and stay fixed for the flight. shotDrop is the shot's current screen y and is reset
     * to 200 whenever a shot ends. shotPhase counts 0 to 8 through the flight, and shotStep picks
     * which of frames 198 to 201 is drawn.
     */
    private static int shotX;
    private static int shotY;
    private static int shotDrop;
    private static int shotPhase = 0;
    private static int shotStep = 0;
    /**
     * Left edge of the viewport box on the radar, recomputed from worldX on every radar draw;
     * drawRadar explains its 0 to 132 range.
     */
    private static int radarOffset = 0;
    private static GameView engine;
    /**
     * Keeps runGame's outer loop going. Stage 3 clears it when the menu image cannot be created,
     * after showing a message form.
     */
    public static boolean active;
    /**
     * Keeps the inner loop of stages 3, 4 and 5 going. advanceTurn, a timer of -1 and the
     * high-score insertion clear it. Nothing in stage 3's loop clears it, so the title ends only
     * when code elsewhere does.
     */
    public static boolean looping;
    /**
     * When false, render returns without drawing. setState rewrites it on every call, so each
     * stage has to turn drawing back on for itself.
     */
    public static boolean drawing;
    public static boolean paused;
    /**
     * Bit set used by scripts: opcodes 236 and 237 set and clear a bit, and 238 and 239 branch on
     * one. Stage 4 clears it at the start of each level.
     */
    public static int bonus;
    /**
     * stage picks which block of runGame runs and screen picks which block of render draws. They
     * usually match, but setState(-1, n, true) changes only screen, and addBonus sets stage 7 with
     * screen 3.
     */
    public static int stage;
    public static int screen;
    /**
     * Loading progress fed to drawBackdrop, where loadStep * 70 / 176 sets how many rows of the
     * loading picture are filled. Stage 0 sets it to 0 and raises it as loading proceeds.
     */
    public static int loadStep;
    private static int scrollOffset = 0;
    /**
     * Horizontal camera position in 1/256-pixel units; code shifts it right by 8 to get pixels.
     * updatePlayer clamps it to plus or minus 111104, which is 434 pixels either side, and each
     * level starts at the left limit.
     */
    public static int worldX;
    /**
     * Player position in screen pixels on the 176 by 220 display. updatePlayer clamps x to 0..176
     * and y to 0..192, and render draws the player frame 15 pixels up and left of this point.
     */
    public static int playerX;
    public static int playerY;
    /**
     * Index into bobTable. The entry is added to the sprite layer's y offset and subtracted from
     * the player's, and drawBackdrop applies it to the loading picture. Stage 4 resets it to 0.
     */
    public static int bobIndex;
    /**
     * Frames left before fire is accepted again. It is set to 6 on each shot and counted down once
     * per updatePlayer call.
     */
    public static int fireCooldown;
    public static int ammo;
    /**
     * Level timer shown top left, where negative values display as 0. Stage 4 starts it at 90,
     * scripts change it with opcode 253, and a value of exactly -1 ends the level.
     */
    public static int timer;
    /**
     * Carries over between levels; only stage 3 resets it to 0. Firing costs 25 points,
     * awardPoints adds signed amounts and floors the total at 0, and addBonus adds 250 or 2500.
     */
    public static int score;
    /**
     * menuImage and logoImage are created on the first visit to the title and kept for later
     * visits. backdropImage and splashImage serve only the loading and splash screens.
     */
    public static Image menuImage;
    public static Image logoImage;
    public static Image backdropImage;
    public static Image splashImage;
    /**
     * Row of LEVEL_TABLE for the current level, 0 to 19. Stage 0, game over and abandoning from
     * pause reset it to 0, and addBonus advances it.
     */
    private static byte levelIndex;
    /**
     * Counts turns spent through advanceTurn against turnLimit, which resetState sets to 3 each
     * level. Reaching the limit ends the game, and the HUD shows turnLimit minus turnCount icons.
     */
    public static short turnCount;
    private static short turnLimit;
    /**
     * Number of sprites below type 29 currently being carried. Opcode 187 raises it on a grab, and
     * opcode 188 lowers it on release, not below 0. advanceTurn also lowers it when a turn is
     * spent. The HUD flashes that many life icons.
     */
    private static short pendingCount;
    /**
     * Set when the final score entered the high-score table. It sends the game-over screen on to
     * the score page instead of the title.
     */
    private static boolean newRecord;
    /**
     * True only while the high-score page of stage 5 is running.
     */
    public static boolean busy;
    /**
     * Counts splash-screen draws. render case 100 increments it and jumps it ahead on fire, and
     * stage 100 waits until it reaches 50.
     */
    private static int splashTimer = 0;
    /**
     * Vertical offsets indexed by bobIndex. Index 0 holds 0, so at bobIndex's reset value nothing
     * is shifted.
     */
    private static int[] bobTable = {0, -1, 1, -1, 2, -2, 3, -3, 4, -5, 7, -9, 12, -15, 19, 19};
    /**
     * Frame id of the digit last drawn or measured. drawDigits reads it after its loop to centre
     * the minus sign on the leftmost digit's height.
     */
    private static int digitScratch;
    private static boolean negative;
    /**
     * Player velocity in pixels per frame. updatePlayer builds it up in steps of 4 and zeroes it
     * at once on any axis with no key held.
     */
    public static int velX;
    public static int velY;
    /**
     * Which direction key updatePlayer accepted this frame. At most one is true, and they decide
     * whether worldX scrolls at the screen edges.
     */
    public static boolean goingLeft;
    public static boolean goingRight;
    public static boolean goingUp;
    public static boolean goingDown;
    /**
     * Slot where the last qualifying score was inserted into the high-score table; stage 5
     * compares it with RandomUtil.rankFloor.
     */
    private static int rankIndex;
    /**
     * Script program: the bodies of all loaded labels laid end to end in 4096 bytes, with
     * labelOffsets giving where each of up to 255 labels starts. labelCount and scriptPos are the
     * next free label number and byte position. clearBuffers resets both, and loadScript appends.
     */
    private static byte[] scriptBytes;
    private static short[] labelOffsets;
    private static byte labelCount;
    private static short scriptPos;
    /**
     * Interpreter registers for runScript. They are static and shared with runScriptState,
     * setScriptPos, applyTurn and readShort, which move the current label and position directly.
     * Between calls, a sprite's position lives in its own kind and subState fields instead.
     */
    private static boolean scriptRunning;
    private static byte scriptLabel;
    private static short scriptPc;
    /**
     * Cached labelOffsets entry for scriptLabel. Every jump must reload it, as setScriptPos does,
     * or reads would continue in the old label's bytes.
     */
    private static short labelBase;
    private static short opcode;
    /**
     * 16-bit operand register filled by opcodes 207 and 208. It is read by 194, 209 to 212, 243,
     * 244, 251 and 252, and keeps its value across sprites and calls.
     */
    private static short scriptValue;
    private static short hiByte;
    private static short loByte;
    /**
     * Wall boxes in groups of eight. spawnWallSprites reads each group as hitLeft, hitTop,
     * hitRight, hitBottom, then collideLeft, collideRight, collideTop, collideBottom. wallsA holds
     * three walls and wallsB and wallsC one each, and each array gets its own groundLevel.
     */
    private static short[] wallsA = {
        94, 0, 131, 192, 80, 0, 147, 44,
        454, 0, 491, 192, 440, 0, 507, 44,
        874, 0, 911, 192, 860, 0, 927, 44
    };
    private static short[] wallsB = {485, 53, 607, 175, 0, 1, 0, 1};
    private static short[] wallsC = {171, 75, 261, 163, 0, 1, 0, 1};
    /**
     * Loading picture as rows of four x values: two horizontal segments per row, each running from
     * its first value to its second. A -1 marks a segment that is not drawn. drawBackdrop starts
     * at row 70 (index 280) and walks back toward row 0, drawing row r at y 71 + r.
     */
    private static short[] loadingLines = {
        24, 68, 97, 141, 25, 69, 96, 140, 26, 70, 95, 139, 27, 71, 94, 138, 28, 72, 93, 137, 30, 73, 92, 135,
        31, 74, 91, 134, 32, 75, 90, 133, 33, 76, 89, 132, 35, 77, 88, 130, 36, 78, 87, 129, 37, 79, 86, 128,
        38, 80, 85, 127, 39, 81, 84, 126, 41, 124, -1, -1, 42, 123, -1, -1, 43, 122, -1, -1, 44, 121, -1, -1,
        45, 120, -1, -1, 46, 119, -1, -1, 48, 118, -1, -1, 49, 116, -1, -1, 50, 115, -1, -1, 51, 113, -1, -1,
        53, 112, -1, -1, 54, 111, -1, -1, 55, 110, -1, -1, 56, 108, -1, -1, 58, 107, -1, -1, 58, 107, -1, -1,
        56, 109, -1, -1, 55, 110, -1, -1, 54, 111, -1, -1, 52, 112, -1, -1, 51, 114, -1, -1, 50, 115, -1, -1,
        49, 116, -1, -1, 47, 118, -1, -1, 46, 119, -1, -1, 45, 120, -1, -1, 43, 122, -1, -1, 42, 123, -1, -1,
        41, 124, -1, -1, 39, 126, -1, -1, 38, 127, -1, -1, 37, 81, 84, 128, 35, 80, 85, 129, 34, 79, 86, 131,
        33, 78, 87, 132, 32, 77, 88, 133, 30, 76, 89, 135, 29, 75, 90, 136, 28, 74, 91, 137, 26, 73, 92, 138,
        25, 72, 93, 140, 24, 71, 94, 141, 23, 70, 95, 142, 21, 69, 96, 144, 20, 68, 97, 145, 19, 67, 98, 146,
        18, 66, 99, 147, 16, 65, 100, 149, 15, 64, 101, 150, 14, 63, 102, 151, 12, 62, 103, 153, 11, 61, 104, 154,
        10, 60, 105, 155, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    // === Init & Main Loop ===

    public static final void runGame() {
        // Starts the engine thread at top priority, then enters the splash stage with drawing off.
        // Each case below runs its own inner loop and calls setState to choose the next stage
        // before breaking back to the switch.
        engine = HarryBuster.gameView;
        active = true;
        Thread engineThread = new Thread(engine);
        engineThread.setPriority(Thread.MAX_PRIORITY);
        engineThread.start();
        setState(100, 100, false);

        // Runs until active is cleared. After the loop, drawing stops, records are saved and
        // assets released.
        while (active) {
            switch (stage) {
                case 0: {
                    try {
                        // Picture behind the loading bar, drawn by drawBackdrop through render
                        // case 0.
                        backdropImage = Image.createImage("/dollar.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    drawing = true;
                    loadStep = 0;
                    levelIndex = 0;
                    splashImage = null;
                    RandomUtil.init();
                    // clearBuffers must come before loadScript. It allocates the arrays that
                    // loadScript copies into and resets the label counters, so label numbers start
                    // at 0. Each loadStep increment moves the loading picture on.
                    clearBuffers();
                    loadStep++;
                    loadScript("harry.scr");
                    loadStep++;
                    System.out.println("load 4");
                    GameAssets.loadAssets();
                    System.out.println("load 5");
                    // Moves on to the title with drawing off, then stops the engine thread.
                    // running is cleared and this thread spins until that thread has finished;
                    // from then on, each stage calls engine.tick and engine.refresh itself.
                    setState(3, 3, false);
                    engine.running = false;
                    while (engineThread.isAlive()) {
                    }
                    engineThread = null;
                    break;
                }
                case 3:
                    try {
                        System.out.println("menu 1");
                        // The menu image is built from bytes fetched by RandomUtil.loadBytes and
                        // cached in menuImage, so later visits to the title skip the load. The
                        // logo has its own catch, so a missing logo is only reported. A failed
                        // menu image instead shows the message form and clears active.
                        if (menuImage == null) {
                            byte[] data = RandomUtil.loadBytes("menu.png");
                            System.out.println("menu 1.1:" + data.length);
                            menuImage = Image.createImage(data, 0, data.length);
                        }
                        System.out.println("menu 2");
                        try {
                            if (logoImage == null) logoImage = Image.createImage("/Logo.png");
                        } catch (Exception exx) {
                            System.out.println("error image");
                            exx.printStackTrace();
                        }
                        System.out.println("menu 3");
                    } catch (Exception exx) {
                        System.out.println("error nokia");
                        GameAssets.showMessageForm();
                        active = false;
                    }
                    // Opens the title menu, resets the score for a new game, and starts sound 0
                    // after silencing anything still playing.
                    RandomUtil.resetMenu();
                    RandomUtil.openMenu(TITLE_MENU, 100, 4, true, null, 0, true, false);
                    score = 0;
                    looping = true;
                    drawing = true;
                    GameAssets.stopAllSounds();
                    GameAssets.playSound(0);
                    // Ticks, keys, menu and refresh run only while GameView.visible is set.
                    while (looping) {
                        if (GameView.visible) {
                            engine.tick();
                            GameView.updateKeys();
                            RandomUtil.updateMenu();
                            engine.refresh();
                        }
                    }
                    GameAssets.stopAllSounds();
                    // Leaving the title always leads to the level intro of stage 7.
                    setState(7, 7, false);
                    break;
                case 4:
                    // Starts a level. resetState respawns the scene from levelIndex, then the
                    // player, ammo (30), timer (90), shot and camera are reset. score is left
                    // alone, so it carries from level to level. worldX starts at its left limit
                    // and the player at 88, 96.
                    GameAssets.stopAllSounds();
                    Sprite.reset();
                    resetState();
                    ready = true;
                    goingRight = false;
                    goingLeft = false;
                    goingUp = false;
                    goingDown = false;
                    newRecord = false;
                    bonus = 0;
                    fireCooldown = 6;
                    ammo = 30;
                    bobIndex = 0;
                    timer = 90;
                    velX = 0;
                    velY = 0;
                    shooting = false;
                    shotStep = 0;
                    shotX = 40;
                    shotY = 40;
                    shotDrop = 220;
                    worldX = -111104;
                    playerX = 88;
                    playerY = 96;
                    looping = true;
                    // drawing is set false here, but the loop sets it true before every refresh.
                    setState(4, 4, false);
                    while (looping) {
                        // A timer of exactly -1, reached through script opcode 253, ends the level
                        // loop.
                        if (timer == -1) {
                            looping = false;
                            continue;
                        }
                        if (GameView.visible) {
                            GameView.updateKeys();
                            // While paused only the menu updates, so sprites, the player and
                            // queued sounds stand still. The screen is still refreshed, so render
                            // can draw the pause overlay.
                            if (!paused) {
                                engine.tick();
                                Sprite.updateAll();
                                updatePlayer();
                                GameAssets.playQueued();
                            } else {
                                RandomUtil.updateMenu();
                            }
                            drawing = true;
                            engine.refresh();
                        }
                    }
                    Sprite.clearList();
                    // If the game is over and the score beats the eighth entry, the score is
                    // inserted in descending order by shifting lower entries down one slot.
                    // Example: a table of 900, 800, 700, 600, 500, 400, 300, 200 and a score of
                    // 750. Entries from 700 down move one place, the loop stops at 800 with
                    // rankIndex 1, and the increment stores 750 in slot 2. Ties place the new
                    // score above equal ones.
                    if (turnCount >= turnLimit) {
                        if (score > RandomUtil.highScores[7]) {
                            newRecord = true;
                            rankIndex = 7;
                            while (rankIndex >= 0 && score >= RandomUtil.highScores[rankIndex]) {
                                if (rankIndex != 0) {
                                    RandomUtil.highScores[rankIndex] = RandomUtil.highScores[rankIndex - 1];
                                    RandomUtil.highScoreTags[rankIndex] = RandomUtil.highScoreTags[rankIndex - 1];
                                }
                                rankIndex--;
                            }
                            rankIndex++;
                            RandomUtil.highScores[rankIndex] = (short) score;
                            RandomUtil.highScoreTags[rankIndex] = 8;
                            looping = false;
                        } else {
                            newRecord = false;
                        }
                    }
                    // There are three ways out. Spent turns go to the game-over screen (stage 9)
                    // with levelIndex back to 0. A loop that ended while paused is taken as
                    // abandoning the game and returns to the title. Anything else, such as the
                    // timer reaching -1, counts as the level cleared and goes to stage 8.
                    if (turnCount >= turnLimit) {
                        GameAssets.stopSound();
                        GameAssets.playSound(8);
                        levelIndex = 0;
                        setState(9, 9, false);
                    } else if (paused) {
                        levelIndex = 0;
                        Sprite.releaseAll();
                        Sprite.clearList();
                        paused = false;
                        setState(3, 3, false);
                    } else {
                        GameAssets.stopSound();
                        GameAssets.playSound(11);
                        Sprite.releaseAll();
                        setState(8, 8, false);
                    }
                    break;
                case 5: {
                    busy = true;
                    RandomUtil.resetMenu();
                    // Shows the score page. If the latest inserted rank is at or past
                    // RandomUtil.rankFloor, rankCount grows by rankIndex - rankFloor + 1, and
                    // displayRank copies the result. Example: rankIndex 6 with rankFloor 5 adds 2.
                    RandomUtil.openMenu(SCORES_PAGE, 55, 6, true, RandomUtil.strings[16], 16, true, false);
                    if (rankIndex >= RandomUtil.rankFloor) {
                        RandomUtil.rankCount += rankIndex - RandomUtil.rankFloor + 1;
                        RandomUtil.displayRank = RandomUtil.rankCount;
                    }
                    looping = true;
                    drawing = true;
                    while (looping) {
                        if (GameView.visible) {
                            engine.tick();
                            GameView.updateKeys();
                            RandomUtil.updateMenu();
                            // Fire, key 14 or key 12, each checked with isPending, leaves the
                            // page. Records are saved before returning to the title.
                            if (GameView.isPending(GameView.keyFire) || GameView.isPending(14) || GameView.isPending(12)) {
                                looping = false;
                            }
                            engine.refresh();
                        }
                    }
                    busy = false;
                    RandomUtil.saveRecords();
                    setState(3, 3, false);
                    break;
                }
                case 7: {
                    // setState(-1, 7, true) keeps stage 7 but shows screen 7 with drawing on;
                    // addBonus arrives here with screen 3. Key 12 is cleared before the wait,
                    // which accepts it through isActive and fire through isPending.
                    setState(-1, 7, true);
                    int[] keys = {12};
                    GameView.clearKeys(keys);

                    while (true) {
                        engine.tick();
                        GameView.updateKeys();
                        // The intro screen has no timeout. It waits for input, then starts sound 8
                        // and stage 4.
                        if (GameView.isPending(GameView.keyFire) || GameView.isActive(12)) {
                            System.out.println("stop title music");
                            GameAssets.stopSound();
                            GameAssets.playSound(8);
                            setState(4, 4, false);
                            System.gc();
                            break;
                        }
                        engine.refresh();
                    }
                    break;
                }
                case 8: {
                    // Level-cleared screen. On input, addBonus awards the points, moves to the
                    // next level and selects stage 7.
                    setState(-1, 8, true);
                    while (true) {
                        engine.tick();
                        GameView.updateKeys();
                        if (GameView.isPending(GameView.keyFire) || GameView.isActive(12)) {
                            addBonus();
                            break;
                        }
                        engine.refresh();
                    }
                    break;
                }
                case 9: {
                    // Game-over screen. On input it goes to the score page when a record was set,
                    // otherwise to the title.
                    setState(-1, 9, true);
                    while (true) {
                        engine.tick();
                        GameView.updateKeys();
                        if (GameView.isPending(GameView.keyFire) || GameView.isActive(12)) {
                            if (newRecord) {
                                setState(5, 5, false);
                            } else {
                                setState(3, 3, false);
                            }
                            System.gc();
                            break;
                        }
                        engine.refresh();
                    }
                    break;
                }
                case 100:
                    try {
                        // First splash image. The loop below keeps drawing until render case 100
                        // has pushed splashTimer to 50, loading the other two images at 15 and 30.
                        // Only render advances splashTimer, so the wait depends on screen 100
                        // being drawn.
                        splashImage = Image.createImage("/MO.png");
                    } catch (Exception exx) {
                        System.out.println("error image");
                        exx.printStackTrace();
                    }
                    drawing = true;
                    while (splashTimer < 50) {
                        engine.tick();
                        GameView.updateKeys();
                        engine.refresh();
                    }
                    setState(0, 0, false);
                    backdropImage = null;
                    System.gc();
                    break;
            }
        }
        drawing = false;
        RandomUtil.saveRecords();
        GameAssets.releaseAssets();
    }

    // === Level Setup ===

    public static final void showPause() {
        // Freezes play. While paused is set, stage 4's loop only updates the menu, and render
        // draws the menu overlay over the frozen scene.
        paused = true;
        RandomUtil.openMenu(PAUSE_MENU, 120, 4, true, null, 0, true, true);
    }

    private static void resetState() {
        // Per-level reset: three turns and nothing carried. Then the fixed scenery, the random
        // population for levelIndex and the wall boxes are added to the sprite list, in that
        // order.
        turnCount = 0;
        turnLimit = 3;
        pendingCount = 0;
        spawnLevelObjects();
        spawnEnemies();
        spawnWallSprites();
    }

    private static void addBonus() {
        // Runs once the level-cleared screen is dismissed. Example: levelIndex 5 becomes 6 and
        // earns 250. levelIndex 19 becomes 20, which earns 2500 and wraps to 0, so play continues
        // from the first row. setState(7, 3, false) leads into the intro for the new level.
        int bonusPoints = 250;
        levelIndex++;
        if (levelIndex >= 20) {
            bonusPoints = 2500;
            levelIndex = 0;
        }
        score += bonusPoints;
        setState(7, 3, false);
    }

    public static final void advanceTurn() {
        // Public hook that spends one turn and drops one carried sprite from pendingCount. On the
        // third call of a level (turnLimit 3) it empties the sprite list, silences sound and ends
        // the level loop, which stage 4 then treats as game over.
        turnCount++;
        pendingCount--;
        if (turnCount >= turnLimit) {
            Sprite.clearList();
            GameAssets.stopAllSounds();
            looping = false;
        }
    }

    private static void spawnLevelObjects() {
        // Lays out the same fixed set of sprites on every level, whatever levelIndex is. Type 14
        // gets second and third arguments 171 and 75, the first two wallsC values, and type 15
        // gets 485 and 53 from wallsB. The three type 16 sprites at 60, 440 and 860 sit near the
        // three wallsA groups. The last arguments of these three types are one above the
        // groundLevel that spawnWallSprites gives the matching walls.
        Sprite.spawn(0, (short) 20, (short) 48, 162864);
        Sprite.spawn(1, (short) 151, (short) 48, 162864);
        Sprite.spawn(0, (short) 452, (short) 48, 162864);
        Sprite.spawn(1, (short) 356, (short) 48, 162864);
        Sprite.spawn(1, (short) 706, (short) 48, 162864);
        Sprite.spawn(0, (short) 512, (short) 48, 162864);
        Sprite.spawn(2, (short) 0, (short) 0, 183744);
        Sprite.spawn(2, (short) 96, (short) 0, 183744);
        Sprite.spawn(2, (short) 192, (short) 0, 183744);
        Sprite.spawn(2, (short) 288, (short) 0, 183744);
        Sprite.spawn(2, (short) 384, (short) 0, 183744);
        Sprite.spawn(2, (short) 480, (short) 0, 183744);
        Sprite.spawn(2, (short) 384, (short) 0, 183744);
        Sprite.spawn(2, (short) 480, (short) 0, 183744);
        Sprite.spawn(2, (short) 576, (short) 0, 183744);
        Sprite.spawn(2, (short) 672, (short) 0, 183744);
        Sprite.spawn(3, (short) 0, (short) 48, 183744);
        Sprite.spawn(4, (short) 48, (short) 48, 183744);
        Sprite.spawn(5, (short) 96, (short) 48, 183744);
        Sprite.spawn(6, (short) 144, (short) 48, 183744);
        Sprite.spawn(7, (short) 192, (short) 48, 183744);
        Sprite.spawn(8, (short) 240, (short) 48, 183744);
        Sprite.spawn(9, (short) 288, (short) 48, 183744);
        Sprite.spawn(10, (short) 336, (short) 48, 183744);
        Sprite.spawn(11, (short) 384, (short) 48, 183744);
        Sprite.spawn(12, (short) 432, (short) 48, 183744);
        Sprite.spawn(3, (short) 480, (short) 48, 183744);
        Sprite.spawn(4, (short) 528, (short) 48, 183744);
        Sprite.spawn(5, (short) 576, (short) 48, 183744);
        Sprite.spawn(6, (short) 624, (short) 48, 183744);
        Sprite.spawn(7, (short) 672, (short) 48, 183744);
        Sprite.spawn(13, (short) 0, (short) 144, 183744);
        Sprite.spawn(13, (short) 48, (short) 144, 183744);
        Sprite.spawn(13, (short) 96, (short) 144, 183744);
        Sprite.spawn(13, (short) 144, (short) 144, 183744);
        Sprite.spawn(13, (short) 192, (short) 144, 183744);
        Sprite.spawn(13, (short) 240, (short) 144, 183744);
        Sprite.spawn(13, (short) 288, (short) 144, 183744);
        Sprite.spawn(13, (short) 336, (short) 144, 183744);
        Sprite.spawn(13, (short) 384, (short) 144, 183744);
        Sprite.spawn(13, (short) 432, (short) 144, 183744);
        Sprite.spawn(13, (short) 480, (short) 144, 183744);
        Sprite.spawn(13, (short) 528, (short) 144, 183744);
        Sprite.spawn(13, (short) 576, (short) 144, 183744);
        Sprite.spawn(13, (short) 624, (short) 144, 183744);
        Sprite.spawn(13, (short) 672, (short) 144, 183744);
        Sprite.spawn(14, (short) 171, (short) 75, 200448);
        Sprite.spawn(15, (short) 485, (short) 53, 228636);
        Sprite.spawn(16, (short) 60, (short) 0, 267264);
        Sprite.spawn(16, (short) 440, (short) 0, 267264);
        Sprite.spawn(16, (short) 860, (short) 0, 267264);
    }

    private static void spawnEnemies() {
        // Spawns the random population for levelIndex. Example with row 0, {8, 16, 2}: 16 sprites
        // from the type-23 range, then 8 from the type-17 range, then 2 of type 29.
        for (int i = 0; i < LEVEL_TABLE[levelIndex][1]; i++) {
            int enemyType = RandomUtil.randomBetween(0, 5) + 23;
            Sprite.spawnFromTable(enemyType);
        }
        for (int i = 0; i < LEVEL_TABLE[levelIndex][0]; i++) {
            int enemyType = RandomUtil.randomBetween(0, 6);
            // Rolls of 2 and 5 become 0 and 3, so types 19 and 22 never come out of this loop.
            if (enemyType == 2) enemyType = 0;
            if (enemyType == 5) enemyType = 3;
            Sprite.spawnFromTable(enemyType + 17);
        }
        for (int i = 0; i < LEVEL_TABLE[levelIndex][2]; i++) {
            // The k-th type 29 sprite gets a random second argument plus 50 times k. All of them
            // share the last value 267263, the same groundLevel the wallsA walls get.
            int x = RandomUtil.randomBetween(0, 964) + i * 50;
            Sprite.spawn(29, (short) x, (short) 162, 267263);
        }
        Sprite.setWaitForAll(levelIndex);
    }

    // === Render ===

    public static final void render(Graphics g) {
        // Draws whatever screen selects on the 176 by 220 display. Case 4 also advances the shot,
        // and cases 7 and 100 advance tickerIndex and splashTimer, so these draws change game
        // state as well as the picture.
        int timerVal;
        if (!drawing) {
            return;
        }
        switch (screen) {
            case 0:
                // Loading screen: a white background with the loading picture, redrawn each frame
                // as loadStep grows.
                GameView.clipScreen(g);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 220);
                drawBackdrop(g);
                GameView.clipScreen(g);
                return;
            case 3:
                GameView.clipScreen(g);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (RandomUtil.menuDepth == 0) {
                    // The logo shows only at the top menu level. Its x centres it with one extra
                    // pixel; for example, a 100-pixel logo lands at 1 + 38 = 39.
                    g.drawImage(logoImage, 1 + ((176 - logoImage.getWidth()) >> 1), 25, Graphics.TOP | Graphics.LEFT);
                }
                RandomUtil.drawOverlay(g);
                return;
            case 4: {
                GameView.clipScreen(g);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                // Sprites are drawn 14 pixels down plus the bobTable offset. The top strip is left
                // to the radar, which is drawn after them.
                Sprite.drawAll(g, 0, bobTable[bobIndex] + 14);
                GameView.clipScreen(g);
                drawRadar(g);
                if (timer < 0) {
                    timerVal = 0;
                } else {
                    timerVal = timer;
                }
                // drawDigits draws leftward from the given x, so the timer ends at x 24, the score
                // at x 173 and the ammo count at x 164, each right-aligned.
                drawDigits(g, timerVal, 173, 24, 24, true);
                drawDigits(g, score, 173, 173, 24, true);
                if (!paused) {
                    // The player frame moves against the sprite layer's bob offset and is hidden
                    // while paused.
                    GameAssets.drawFrame(g, 97, playerX - 15, (playerY - 15) + 14 - bobTable[bobIndex]);
                }
                GameView.clipScreen(g);
                // Each remaining turn gets an icon on even frames, and the second loop redraws all
                // but the last pendingCount of them on every frame, so icons for carried sprites
                // flash. Example: turnLimit 3, turnCount 0 and pendingCount 1 give three icons on
                // even frames and two on odd ones.
                int livesLeft = turnLimit - turnCount;
                int icon = 0;
                while (icon < livesLeft) {
                    if ((GameView.frameCounter & 1) == 0) {
                        GameAssets.drawFrame(g, 171, 10 + icon * 24, 196);
                    }
                    icon++;
                }
                for (int i = 0; i < livesLeft - pendingCount; i++) {
                    GameAssets.drawFrame(g, 171, 10 + i * 24, 196);
                }
                GameAssets.drawFrame(g, 172, 144, 196);
                drawDigits(g, ammo, 173, 164, 201, true);
                GameView.clipScreen(g);
                if (paused) {
                    RandomUtil.drawOverlay(g);
                }
                if (shooting) {
                    // The frame is read from shotStep before the phase chain below updates it, so
                    // the drawn frame trails the phase by one draw. Phases 0 to 2 select step 0,
                    // phase 3 step 1, phases 4 and 5 step 2, and phases 6 and 7 step 3.
                    int frame = 198 + shotStep;
                    // offset depends on where the shot started. A shot fired at playerY 96 has
                    // shotY 76 and offset (200 - 76) / 8 = 15.
                    int offset = (200 - shotY) / 8;
                    if (shotPhase < 8) {
                        if (shotPhase < 3) {
                            shotStep = 0;
                        } else if (shotPhase >= 2 && shotPhase < 4) {
                            shotStep = 1;
                        } else if (shotPhase >= 4 && shotPhase < 6) {
                            shotStep = 2;
                        } else if (shotPhase >= 6 && shotPhase < 8) {
                            shotStep = 3;
                        }
                        // Each phase moves the shot up by 16 + offset, less 4 per phase, so it
                        // slows as it climbs. With shotDrop 200 and offset 15 the points are 169,
                        // 142, 119, 100, 85, 74, 67 and 64. The first shot of a level starts from
                        // 220, later ones from 200.
                        shotDrop = shotDrop - (16 + offset) + shotPhase * 4;
                        GameAssets.drawFrame(g, frame, shotX - 10, shotDrop + 8);
                        // Only phases 3 to 5 can splat the near scenery. Every phase can drop an
                        // item, and the final point at phase 8 tries trySplatWall.
                        if ((shotPhase == 3 || shotPhase == 4 || shotPhase == 5) && shooting) {
                            if (Sprite.trySplatScenery(shotX, shotDrop + 4)) {
                                shooting = false;
                                shotPhase = 0;
                                shotDrop = 200;
                            }
                        }
                        // A shot that hits nothing advances a phase. Any hit ends it and resets
                        // shotDrop to 200 for the next shot.
                        if (shooting) {
                            if (Sprite.tryDropItem(shotX, shotDrop + 4, true)) {
                                shooting = false;
                                shotDrop = 200;
                                shotPhase = 0;
                            } else {
                                shotPhase++;
                            }
                        }
                    }
                    // This is reached in the same draw in which phase 7 advanced to 8, so the shot
                    // ends by trying the walls at its last height.
                    if (shotPhase == 8 && shooting) {
                        shooting = false;
                        shotPhase = 0;
                        Sprite.trySplatWall(shotX, shotDrop);
                        shotDrop = 200;
                        return;
                    }
                    return;
                }
                return;
            }
            case 5:
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                RandomUtil.drawOverlay(g);
                System.out.println("high score");
                return;
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setClip(0, 0, 176, 220);
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Level intro: the level number is levelIndex + 1. The three LEVEL_TABLE columns
                // are printed right-aligned at x 48, 98 and 146 beside their icons.
                RandomUtil.drawText(g, RandomUtil.strings[20] + " " + (levelIndex + 1), 10223616, 16049664, 20, RandomUtil.centered);
                int frame = TICKER_VALUES[tickerIndex];
                GameAssets.drawFrame(g, frame, 20, 64);
                drawDigits(g, LEVEL_TABLE[levelIndex][0], 173, 48, 105, true);
                GameAssets.drawFrame(g, 120, 80, 50);
                drawDigits(g, LEVEL_TABLE[levelIndex][1], 173, 98, 105, true);
                GameAssets.drawFrame(g, 185, 130, 64);
                drawDigits(g, LEVEL_TABLE[levelIndex][2], 173, 146, 105, true);
                g.setClip(0, 0, 176, 220);
                String strLevelGoals = RandomUtil.strings[21];
                String strGoalsFull = RandomUtil.strings[22];
                String strGetReady = RandomUtil.strings[23];
                RandomUtil.drawText(g, strLevelGoals, 10223616, 16049664, 131, RandomUtil.outlined);
                RandomUtil.drawText(g, strGoalsFull, 10223616, 16049664, 148, RandomUtil.outlined);
                RandomUtil.drawText(g, strGetReady, 10223616, 16049664, 165, RandomUtil.outlined);
                RandomUtil.drawBar(g, 2, 202, 9, 65280, 1);
                // tickerIndex moves one step per draw and wraps after the last of the 13 values.
                if (tickerIndex < TICKER_VALUES.length - 1) {
                    tickerIndex++;
                } else {
                    tickerIndex = 0;
                }
                return;
            }
            case 8: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                String text1 = null;
                String text2 = null;
                String text3 = null;
                // addBonus has not run yet when this screen is drawn. At levelIndex 19 it will
                // award 2500 and wrap to the first level, and on any other level it awards 250.
                if (levelIndex == 19) {
                    text1 = RandomUtil.strings[24] + " !";
                    text2 = RandomUtil.strings[25];
                    text3 = "2500";
                } else {
                    text1 = RandomUtil.strings[20] + " " + (levelIndex + 1) + " " + RandomUtil.strings[24] + " !";
                    text2 = RandomUtil.strings[20] + " " + RandomUtil.strings[25];
                    text3 = "250";
                }
                RandomUtil.drawText(g, text1, 10223616, 16049664, 20, RandomUtil.centered);
                RandomUtil.drawText(g, text2, 10223616, 16049664, 80, RandomUtil.centered);
                RandomUtil.drawText(g, text3, 10223616, 16049664, 100, RandomUtil.centered);
                RandomUtil.drawBar(g, 2, 202, 9, 65280, 1);
                return;
            }
            case 9:
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                String message = RandomUtil.strings[23];
                RandomUtil.drawText(g, message, 10223616, 16049664, 80, RandomUtil.centered);
                RandomUtil.drawBar(g, 2, 202, 9, 65280, 1);
                return;
            case 100:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 220);
                // Fire skips to the next splash checkpoint: a timer under 15 jumps to 15, 15 to 29
                // jumps to 30, above 30 jumps to 50, and exactly 30 is left as is. Example: fire
                // at 22 sets 30, the second image is loaded at once, and the timer moves on to 31.
                if (GameView.isPending(GameView.keyFire)) {
                    if (splashTimer < 15) {
                        splashTimer = 15;
                    } else if (splashTimer < 30) {
                        splashTimer = 30;
                    } else if (splashTimer > 30) {
                        splashTimer = 50;
                    }
                }
                try {
                    // Each image loads only on the draw where splashTimer equals 15 or 30, because
                    // the increment below moves it past that value straight away.
                    if (splashTimer == 15) {
                        splashImage = Image.createImage("/sp.png");
                    } else if (splashTimer == 30) {
                        splashImage = Image.createImage("/infusio.png");
                    }
                } catch (Exception exx) {
                    System.out.println("error image");
                    exx.printStackTrace();
                }
                if (splashImage != null) {
                    g.drawImage(splashImage, (176 - splashImage.getWidth()) >> 1, (220 - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                }
                splashTimer++;
                return;
        }
    }

    // === Radar HUD ===

    private static void drawRadar(Graphics g) {
        // Draws the top strip as a map. Each sprite of interest becomes a 2 by 2 dot at a quarter
        // of its screenX, shifted by radarOffset, and a 44-pixel-wide box marks the visible part.
        // The walk follows the sprite list from Sprite.head through next.
        Sprite s = Sprite.head;
        g.setColor(0);
        g.fillRect(0, 2, 176, 20);
        g.setColor(56576);
        g.drawRect(0, 2, 175, 20);
        // worldX >> 8 runs from -434 to 434, and 434 * 902 / 5931 truncates to 66. So radarOffset
        // runs from 0 to 132, which keeps the 44-pixel box inside the 176-pixel strip.
        radarOffset = 66 + (worldX >> 8) * 902 / 5931;
        while (s != null) {
            int dotX = radarOffset + s.screenX / 4;
            // dotY is screenY / 10, pushed 4 away from 10 and held to 6..18. Example: screenY 48
            // gives 4, then 0, then 6; screenY 144 gives 14, then 18.
            int dotY = s.screenY / 10;
            if (dotY < 10) {
                dotY -= 4;
            } else {
                dotY += 4;
            }
            if (dotY < 6) dotY = 6;
            if (dotY > 18) dotY = 18;
            // Dots are drawn only for types 17 to 22 that are collidable, types 23 to 28, and type
            // 29. When a 23 to 28 or type 29 sprite has an owner, its dot drops 2 pixels and shows
            // on even frames only.
            if (s.type >= 17 && s.type <= 22 && s.collidable) {
                g.setColor(16777215);
                g.fillRect(dotX, dotY, 2, 2);
            } else if (s.type >= 23 && s.type <= 28) {
                g.setColor(16776960);
                if (s.owner != null) {
                    if ((GameView.frameCounter & 1) == 0) {
                        g.fillRect(dotX, dotY + 2, 2, 2);
                    }
                } else {
                    g.fillRect(dotX, dotY, 2, 2);
                }
            } else if (s.type == 29) {
                g.setColor(16746496);
                if (s.owner != null) {
                    if ((GameView.frameCounter & 1) == 0) {
                        g.fillRect(dotX, dotY + 2, 2, 2);
                    }
                } else {
                    g.fillRect(dotX, dotY, 2, 2);
                }
            }
            s = s.next;
        }
        g.setColor(56576);
        g.drawRect(radarOffset, 2, 44, 20);
    }

    // === Loading Screen ===

    private static void drawBackdrop(Graphics g) {
        // targetStep maps loadStep to rows, with 176 steps giving 70, and scrollOffset climbs 2
        // per draw toward it. Each draw fills scrollOffset + 1 rows in black from the bottom row
        // upward, plus five more fading rows.
        int targetStep = loadStep * 70 / 176;
        if (scrollOffset < targetStep) {
            scrollOffset += 2;
        }
        int y = 81;
        int xOff = (176 - backdropImage.getWidth()) >> 1;
        int tableIdx = 280;
        if (backdropImage != null) {
            int yOff = (220 - backdropImage.getHeight()) >> 1;
            g.drawImage(backdropImage, xOff, yOff + bobTable[bobIndex], Graphics.TOP | Graphics.LEFT);
            int offsetY = scrollOffset;
            while (offsetY >= -5) {
                if (offsetY >= 0) {
                    g.setColor(0xFF000000);
                } else {
                    // MIDP setColor ignores the top byte, so full rows are black. The five rows
                    // past them step through 0x333333, 0x666666, 0x999999, 0xCCCCCC and 0xFFFFFF,
                    // fading into the white background.
                    g.setColor(0xFF000000 | (-offsetY) * 0x333333);
                }
                // When scrollOffset passes 70, tableIdx goes below 0, and the empty catch turns
                // those reads into skipped rows.
                try {
                    if (loadingLines[tableIdx] != -1) {
                        g.drawLine(loadingLines[tableIdx], 60 + y, loadingLines[tableIdx + 1], 60 + y);
                    }
                    if (loadingLines[tableIdx + 2] != -1) {
                        g.drawLine(loadingLines[tableIdx + 2], 60 + y, loadingLines[tableIdx + 3], 60 + y);
                    }
                } catch (Exception exx) {
                }
                y--;
                tableIdx -= 4;
                offsetY--;
            }
        }
    }

    // === Digit Rendering ===

    public static final int drawDigits(Graphics g, int value, int frameBase, int x, int y, boolean shouldDraw) {
        // Draws value right-aligned so its last digit ends one pixel left of x, using frame
        // frameBase + digit for each digit and frameBase + 11 for a minus sign. It returns the
        // leftmost x reached. Example with frameBase 173 and value 305: frames 178, 173 and 176
        // are placed leftward in that order. Zero still draws one digit because the loop is
        // do-while, and with shouldDraw false x comes back unchanged.
        if (shouldDraw) {
            if (value < 0) {
                negative = true;
                value = -value;
            } else {
                negative = false;
            }

            do {
                digitScratch = value % 10 + frameBase;
                x -= GameAssets.getFrameWidth(digitScratch) + 1;
                GameAssets.drawFrame(g, digitScratch, x, y);
                value /= 10;
            } while (value != 0);

            if (negative) {
                x -= GameAssets.getFrameWidth(frameBase + 11) + 1;
                // The minus sign is centred vertically on the height of the leftmost digit, the
                // last one drawn.
                GameAssets.drawFrame(g, frameBase + 11, x,
                    y + ((GameAssets.getFrameHeight(digitScratch) >> 1) - (GameAssets.getFrameHeight(frameBase + 11) >> 1)));
            }
        }

        return x;
    }

    /**
     * Returns the width drawDigits would use for the same value, counting one pixel of gap after
     * each glyph, the sign included. It overwrites digitScratch too.
     */
    public static final int measureNumber(int value, int frameBase) {
        int width = 0;
        if (value < 0) {
            width += GameAssets.getFrameWidth(frameBase + 11) + 1;
            value = -value;
        }

        do {
            digitScratch = value % 10 + frameBase;
            width += GameAssets.getFrameWidth(digitScratch) + 1;
            value /= 10;
        } while (value != 0);

        return width;
    }

    // === Player Update ===

    private static void updatePlayer() {
        // Called once per unpaused frame of stage 4. Direction keys are checked in the order up,
        // down, left, right, and only the first held one counts. Movement is therefore along one
        // axis at a time, and the other axis stops.
        goingRight = false;
        goingLeft = false;
        goingUp = false;
        goingDown = false;

        if (fireCooldown > 0) {
            fireCooldown--;
        }

        if (GameView.isActive(GameView.keyUp)) {
            // Speed grows by 4 per frame while its size is below 10, so it goes 4, 8, 12 and stays
            // at 12.
            if (velY > -10) velY -= 4;
            goingUp = true;
            goingDown = false;
        } else if (GameView.isActive(GameView.keyDown)) {
            if (velY < 10) velY += 4;
            goingDown = true;
            goingUp = false;
        } else if (GameView.isActive(GameView.keyLeft)) {
            if (velX > -10) velX -= 4;
            goingLeft = true;
            goingRight = false;
        } else if (GameView.isActive(GameView.keyRight)) {
            if (velX < 10) velX += 4;
            goingRight = true;
            goingLeft = false;
        }

        if (GameView.isPending(GameView.keyFire)) {
            // A shot needs ammo, no cooldown and no shot already in flight. It costs one round and
            // 25 points and starts 20 pixels above the player, after which render takes over.
            if (ammo > 0 && fireCooldown == 0 && !shooting) {
                GameAssets.playSound(1);
                shooting = true;
                shotX = playerX;
                shotY = playerY - 20;
                ammo--;
                score -= 25;
                fireCooldown = 6;
            } else if (ammo == 0) {
                if (fireCooldown == 0) {
                    fireCooldown = 6;
                }
            }
        }

        if (GameView.isActive(13) || GameView.isActive(22)) {
            int[] pauseKeys = {13, 22};
            GameView.clearKeys(pauseKeys);
            showPause();
        }

        // Reload refills to 30 at any time, at no cost.
        if (GameView.isPending(GameView.keyReload) && ammo != 30) {
            ammo = 30;
        }

        if (!goingLeft && !goingRight) {
            if (velX > 0) velX = 0;
            if (velX < 0) velX = 0;
        }

        if (!goingUp && !goingDown) {
            if (velY > 0) velY = 0;
            if (velY < 0) velY = 0;
        }

        playerX += velX;
        playerY += velY;

        // Once either speed reaches 12, the only size at or above 10, the sprite layer's scroll
        // amounts are added to the player too.
        if ((velX != 0 || velY != 0) && (Math.abs(velX) >= 10 || Math.abs(velY) >= 10)) {
            playerX += Sprite.scrollX;
            playerY += Sprite.scrollY;
        }

        if (playerX > 176) {
            playerX = 176;
            velX = 0;
        }
        if (playerX < 0) {
            playerX = 0;
            velX = 0;
        }
        if (playerY > 192) {
            playerY = 192;
        }
        if (playerY < 0) {
            playerY = 0;
        }

        // Near an edge while moving toward it, the camera moves by the depth into the 24-pixel
        // margin times 128, half a pixel per margin pixel. Example: playerX 10 moving left moves
        // worldX by 14 << 7 = 1792, which is 7 pixels. playerX 170 moving right moves it by 18 <<
        // 7 = 2304, which is 9 pixels.
        if (playerX < 24 && goingLeft) {
            worldX -= (24 - playerX) << 7;
            if (worldX < -111104) {
                worldX = -111104;
            }
        } else if (playerX > 152 && goingRight) {
            worldX += (24 - (176 - playerX)) << 7;
            if (worldX > 111104) {
                worldX = 111104;
            }
        }
    }

    // === State Management ===

    private static void setState(int stageArg, int screenArg, boolean drawingArg) {
        // A -1 for stage or screen keeps the current value, while drawing is written on every
        // call.
        if (screenArg != -1) screen = screenArg;
        if (stageArg != -1) stage = stageArg;
        drawing = drawingArg;
    }

    // === Script Engine ===

    public static final void clearBuffers() {
        // Drops the old arrays and asks for a collection before allocating new ones, so the old
        // and new buffers need not be held at once. Afterwards label numbering and the write
        // position start again from 0.
        scriptBytes = null;
        labelOffsets = null;
        System.gc();
        scriptBytes = new byte[4096];
        labelOffsets = new short[255];
        scriptPos = 0;
        labelCount = 0;
    }

    public static final byte loadScript(String filename) {
        // File layout: the first byte is the label count, then each label as a length byte
        // followed by that many body bytes. Bodies are appended at scriptPos, and labels are
        // numbered after those already loaded. The return value is the first label number of this
        // file; for example, it is 0 on the first load after clearBuffers.
        byte[] data = RandomUtil.loadBytes(filename);
        short readPos = 1;
        byte fileLabels = data[0];

        for (int i = 0; i < fileLabels; i++) {
            byte labelLength = data[readPos++];
            labelOffsets[labelCount] = scriptPos;

            for (int j = 0; j < labelLength; j++) {
                scriptBytes[scriptPos++] = data[readPos++];
            }
            labelCount++;
        }

        System.gc();
        return (byte) (labelCount - fileLabels);
    }

    // Interprets the sprite's behaviour script until an opcode shows a frame or stops it.
    public static final void runScript(Sprite entity) {
        // The sprite's label is kind + direction and its position is the low byte of subState.
        // Both are written back at the end, so each call resumes where the last one stopped. An
        // exception anywhere is swallowed, and then the position is not written back.
        try {
            scriptRunning = true;
            labelBase = 0;
            entity.visible = true;
            scriptLabel = (byte) (entity.kind + entity.direction);
            scriptPc = (short) (entity.subState & 0xFF);
            labelBase = labelOffsets[scriptLabel];

            do {
                opcode = scriptBytes[labelBase + scriptPc];
                scriptPc++;
                opcode &= 0xFF;
                // Opcodes 0 to 127 show that frame and end this call. 128 to 159 do nothing, 160
                // to 175 set state to the low four bits, and 176 and up go through the switch.
                if ((opcode & 0x80) == 0) {
                    entity.setFrame(opcode & 0x7F);
                    scriptRunning = false;
                } else if (opcode < 128 || opcode > 159) {
                    if (opcode >= 160 && opcode <= 175) {
                        entity.state = (byte) (opcode & 0xF);
                    } else {
                        switch (opcode) {
                            case 177:
                                entity.velY = -entity.velY;
                                entity.targetVelY = -entity.targetVelY;
                                break;
                            case 186:
                                // Native hook: runScriptState picks the next label and position
                                // from the current label number, which includes the direction.
                                runScriptState(entity, scriptLabel);
                                break;
                            case 187: {
                                // Grabs the sprite overlapping this one. The carried sprite's new
                                // label depends on its groundLevel, and the two are linked through
                                // owner. Bit 256 marks it as held.
                                int carriedSerial = Sprite.findOverlappingSerial(entity);
                                if (carriedSerial > -1) {
                                    Sprite carried = Sprite.findBySerial(carriedSerial);
                                    if (carried != null) {
                                        if (carried.groundLevel == 267263) {
                                            if (carried.type == 29) {
                                                carried.kind = 46;
                                                carried.subState = 0;
                                            } else {
                                                carried.kind = 44;
                                                carried.subState = 0;
                                            }
                                        } else if (carried.groundLevel == 200449) {
                                            carried.kind = 45;
                                            carried.subState = 0;
                                        }
                                        carried.owner = entity;
                                        entity.owner = carried;
                                        if (carried.type < 29) {
                                            pendingCount++;
                                        }
                                        carried.flags |= 256;
                                    }
                                }
                                // The grabber's speeds are fixed by its own groundLevel: 1024 and
                                // 3584 for 267263, otherwise 768 and 2208. velX is negated for a
                                // sprite facing left so it keeps moving that way, and flipVertical
                                // negates velY.
                                if (entity.groundLevel == 267263) {
                                    entity.velX = 1024;
                                    entity.targetVelX = 1024;
                                    entity.velY = 3584;
                                    entity.targetVelY = 3584;
                                } else {
                                    entity.velX = 768;
                                    entity.targetVelX = 768;
                                    entity.velY = 2208;
                                    entity.targetVelY = 2208;
                                }
                                if ((entity.flags & 1) != 0) {
                                    flipDirection(entity);
                                }
                                flipVertical(entity);
                                updateFacing(entity);
                                break;
                            }
                            case 188: {
                                Sprite carried = entity.owner;
                                // With nothing carried, the sprite scores 100 and plays sound 5.
                                // When tickWait returns true, the two bytes after the opcode are
                                // skipped. Otherwise applyTurn sends the sprite back to label 3 or
                                // 7 at position 4.
                                if (carried == null) {
                                    score += 100;
                                    GameAssets.stopSound();
                                    GameAssets.playSound(5);
                                    if (entity.tickWait()) {
                                        scriptPc += 2;
                                        break;
                                    }
                                    applyTurn(entity, 1024, 768);
                                    scriptPc = 4;
                                    labelBase = labelOffsets[scriptLabel];
                                    break;
                                }
                                // A shot in flight is cancelled for 50 points whenever a carrying
                                // sprite reaches this opcode.
                                if (shooting) {
                                    score += 50;
                                    shooting = false;
                                    shotDrop = 200;
                                    shotPhase = 0;
                                }
                                if (carried.type == 29) {
                                    GameAssets.stopSound();
                                    GameAssets.playSound(7);
                                } else {
                                    GameAssets.stopSound();
                                    GameAssets.playSound(4);
                                }
                                // Release happens only while ready is set. Once released, no other
                                // sprite is let go until a landing in runScriptState case 28 or 32
                                // sets ready again. Otherwise only facing is refreshed and
                                // execution continues at the next byte.
                                if (ready) {
                                    ready = false;
                                    carried.flags &= -257;
                                    carried.owner = null;
                                    carried.velX = 0;
                                    carried.targetVelX = 0;
                                    if (carried.groundLevel == 267263) {
                                        // Fall speeds depend on the carried sprite's groundLevel:
                                        // velY 1792 with target 3328 on 267263, otherwise 1536
                                        // with target 3072.
                                        carried.velY = 1792;
                                        carried.targetVelY = 3328;
                                    } else {
                                        carried.velY = 1536;
                                        carried.targetVelY = 3072;
                                    }
                                    // The carried sprite's next label is the byte at the position
                                    // plus the holder's direction. This operand is not stepped
                                    // over, because the position is reset to 4 just below.
                                    carried.kind = (byte) (scriptBytes[labelBase + scriptPc] + entity.direction);
                                    carried.subState = 0;
                                    if (carried.type < 29) {
                                        pendingCount--;
                                        if (pendingCount < 0) {
                                            pendingCount = 0;
                                        }
                                    } else {
                                        // Type 29 sprites get frameIndex 185, the same frame the
                                        // intro screen draws beside the type 29 count.
                                        carried.frameIndex = 185;
                                    }
                                    carried.flags &= -257;
                                    carried.owner = null;
                                    entity.owner = null;
                                    applyTurn(entity, 1024, 768);
                                    scriptPc = 4;
                                    labelBase = labelOffsets[scriptLabel];
                                    break;
                                }
                                updateFacing(entity);
                                break;
                            }
                            case 189:
                                break;
                            case 190:
                                // 190 adds to animStep and 191 sets it, both from a signed operand
                                // byte.
                                entity.animStep += scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 191:
                                entity.animStep = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 192:
                                // Relative jump: the signed offset is counted from the operand
                                // byte itself, so an offset of 3 at operand position p continues
                                // at p + 3. All branch opcodes below use the same rule, and when
                                // not taken they step over the operand with pc++.
                                scriptPc += scriptBytes[labelBase + scriptPc];
                                break;
                            case 193:
                                // 193 and 194 load the loop counter savedSubState, from the
                                // operand or from the low byte of scriptValue. 195 branches while
                                // the counter is non-zero and decrements it, so a counter of 2
                                // takes the branch twice and then falls through.
                                entity.savedSubState = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 194:
                                entity.savedSubState = (byte) (scriptValue & 0xFF);
                                break;
                            case 195:
                                if (entity.savedSubState == 0) {
                                    scriptPc++;
                                    break;
                                } else {
                                    entity.savedSubState--;
                                    scriptPc += scriptBytes[labelBase + scriptPc];
                                    break;
                                }
                            case 196:
                                // Flag value 2 is the script's condition bit: 196 and 197 clear
                                // and set it, 245 sets it at random, 198 and 199 wait on it, and
                                // 200 and 201 branch on it.
                                entity.flags &= -3;
                                break;
                            case 197:
                                entity.flags |= 2;
                                break;
                            case 198:
                                if ((entity.flags & 2) != 0) {
                                    // Waiting opcodes step back onto themselves and end the call,
                                    // so the same opcode is tested again on the next call until
                                    // its condition changes. 242 does the same while the sprite is
                                    // on screen.
                                    scriptPc--;
                                    scriptRunning = false;
                                    break;
                                }
                                break;
                            case 199:
                                if ((entity.flags & 2) == 0) {
                                    scriptPc--;
                                    scriptRunning = false;
                                    break;
                                }
                                break;
                            case 200:
                                if ((entity.flags & 2) == 0) {
                                    scriptPc++;
                                    break;
                                } else {
                                    scriptPc += scriptBytes[labelBase + scriptPc];
                                    break;
                                }
                            case 201:
                                if ((entity.flags & 2) != 0) {
                                    scriptPc++;
                                    break;
                                } else {
                                    scriptPc += scriptBytes[labelBase + scriptPc];
                                    break;
                                }
                            case 202:
                                // 202 jumps to the start of label operand + direction. 203 jumps
                                // to label operand + direction at the position given by the next
                                // byte. Both read their operands from the current label before
                                // labelBase is switched.
                                scriptLabel = (byte) (scriptBytes[labelBase + scriptPc] + entity.direction);
                                scriptPc = 0;
                                labelBase = labelOffsets[scriptLabel];
                                break;
                            case 203:
                                scriptLabel = (byte) (scriptBytes[labelBase + scriptPc] + entity.direction);
                                scriptPc++;
                                scriptPc = scriptBytes[labelBase + scriptPc];
                                labelBase = labelOffsets[scriptLabel];
                                break;
                            case 204:
                                // Subroutine call: the return label (without direction), the
                                // position after the operand and the loop counter are saved in
                                // altKind, savedKind and savedSubState2, and 205 restores them.
                                // There is one save slot, so a second 204 before a 205 overwrites
                                // the first return point.
                                entity.altKind = (byte) (scriptLabel - entity.direction);
                                scriptLabel = (byte) (scriptBytes[labelBase + scriptPc] + entity.direction);
                                scriptPc++;
                                entity.savedKind = (byte) (scriptPc & 0xFF);
                                scriptPc = 0;
                                entity.savedSubState2 = entity.savedSubState;
                                labelBase = labelOffsets[scriptLabel];
                                break;
                            case 205:
                                scriptLabel = (byte) (entity.altKind + entity.direction);
                                scriptPc = entity.savedKind;
                                entity.savedSubState = entity.savedSubState2;
                                labelBase = labelOffsets[scriptLabel];
                                break;
                            case 206:
                                scriptRunning = false;
                                break;
                            case 207:
                                // 16-bit operands are read by readShort, high byte first.
                                scriptValue = readShort();
                                break;
                            case 208:
                                int min = readShort();
                                int max = readShort();
                                // 208 draws a random value between two 16-bit operands into
                                // scriptValue.
                                int rand = RandomUtil.randomBetween(min, max) & 0xFFFF;
                                scriptValue = (short) rand;
                                break;
                            case 209:
                                // 209 to 212 copy scriptValue into a velocity, and 213 to 216 take
                                // the value from a 16-bit operand instead. In both groups the odd
                                // opcodes go through a setter and the even ones write the field
                                // directly.
                                entity.setTargetVelX(scriptValue);
                                break;
                            case 210:
                                entity.targetVelY = scriptValue;
                                break;
                            case 211:
                                entity.setTargetVelY(scriptValue);
                                break;
                            case 212:
                                entity.velY = scriptValue;
                                break;
                            case 213:
                                entity.setTargetVelX(readShort());
                                break;
                            case 214:
                                entity.targetVelY = readShort();
                                break;
                            case 215:
                                entity.setTargetVelY(readShort());
                                break;
                            case 216:
                                entity.velY = readShort();
                                break;
                            case 217:
                                entity.setTargetVelY(0);
                                entity.setTargetVelX(0);
                                entity.velY = 0;
                                entity.targetVelY = 0;
                                break;
                            case 218:
                                // 218 awards the signed operand as points, and 221 awards the
                                // sprite's animStep.
                                awardPoints(entity, scriptBytes[labelBase + scriptPc++]);
                                break;
                            case 219:
                                scriptPc++;
                                break;
                            case 220:
                                // 220 loads state from the operand, 254 decrements it, and 255
                                // branches while it is non-zero.
                                entity.state = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 221:
                                awardPoints(entity, entity.animStep);
                                break;
                            case 222:
                                entity.offsetX = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 223:
                                entity.offsetY = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 224:
                                // 224 reads the hit box as left, right, top, bottom, while 225
                                // reads the collide box as left, top, right, bottom.
                                // spawnWallSprites fills the boxes in yet another order, so
                                // operand order matters.
                                entity.hitLeft = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                entity.hitRight = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                entity.hitTop = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                entity.hitBottom = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 225:
                                entity.collideLeft = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                entity.collideTop = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                entity.collideRight = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                entity.collideBottom = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 226:
                                entity.collidable = false;
                                break;
                            case 227:
                                entity.collidable = true;
                                break;
                            case 228:
                                // 228 and 229 set targetKind and altBoxKind. awardPoints uses the
                                // collide box when the sprite's kind equals altBoxKind.
                                entity.targetKind = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 229:
                                entity.altBoxKind = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 230:
                                entity.waiting = true;
                                break;
                            case 231:
                                // 231 shows frames 0 to 255 and 241 frames 256 to 511 from an
                                // unsigned operand, and both end the call. Opcodes 0 to 127 reach
                                // only the first 128 frames.
                                entity.setFrame(scriptBytes[labelBase + scriptPc] & 0xFF);
                                scriptPc++;
                                scriptRunning = false;
                                break;
                            case 232:
                                // Flag value 1 means facing left, as faceLeft shows. 232 toggles
                                // it, and 246 clears it and then ORs in the whole operand byte.
                                entity.flags ^= 1;
                                break;
                            case 233:
                                entity.velX = -entity.velX;
                                entity.targetVelX = -entity.targetVelX;
                                break;
                            case 234:
                                // kill ends the call at once, so kind and subState are not written
                                // back.
                                entity.kill();
                                return;
                            case 235:
                                entity.flags &= -17;
                                break;
                            case 236:
                                // 236 and 237 set and clear the operand's bit of bonus. 238 and
                                // 239 read the bit number, then branch if the bit is set or clear
                                // respectively, and otherwise skip the offset byte.
                                bonus |= 1 << (scriptBytes[labelBase + scriptPc] & 0xFF);
                                scriptPc++;
                                break;
                            case 237:
                                bonus &= ~(1 << (scriptBytes[labelBase + scriptPc] & 0xFF));
                                scriptPc++;
                                break;
                            case 238:
                                if ((bonus & (1 << (scriptBytes[labelBase + scriptPc++] & 0xFF))) == 0) {
                                    scriptPc++;
                                    break;
                                } else {
                                    scriptPc += scriptBytes[labelBase + scriptPc];
                                    break;
                                }
                            case 239:
                                if ((bonus & (1 << (scriptBytes[labelBase + scriptPc++] & 0xFF))) != 0) {
                                    scriptPc++;
                                    break;
                                } else {
                                    scriptPc += scriptBytes[labelBase + scriptPc];
                                    break;
                                }
                            case 240:
                                // The third constructor argument works out to (worldX >> 8) +
                                // playerX + 434. With worldX at its left limit of -434 pixels,
                                // this equals playerX.
                                Sprite spawned = new Sprite(0, 44, (worldX >> 8) + playerX + 522 - 88, playerY, 267264, 0, -1);
                                Sprite.addToList(spawned);
                                break;
                            case 241:
                                entity.setFrame(256 + (scriptBytes[labelBase + scriptPc] & 0xFF));
                                scriptPc++;
                                scriptRunning = false;
                                break;
                            case 242:
                                if (entity.onScreen) {
                                    scriptPc--;
                                    scriptRunning = false;
                                    break;
                                }
                                break;
                            case 243:
                                entity.worldX = scriptValue << 8;
                                break;
                            case 244:
                                entity.worldY = scriptValue << 8;
                                break;
                            case 245:
                                int randCheck = RandomUtil.randomBetween(0, 255);
                                // 245 sets the condition bit when the random roll is at most the
                                // unsigned operand, so larger operands set it more often.
                                if (randCheck <= (scriptBytes[labelBase + scriptPc] & 0xFF)) {
                                    entity.flags |= 2;
                                } else {
                                    entity.flags &= -3;
                                }
                                scriptPc++;
                                break;
                            case 246:
                                entity.flags &= -2;
                                entity.flags |= scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 247:
                                int kind = scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                // 247 creates a sprite at the entity's world position and links
                                // the two both ways through owner. 248 unlinks them, and 249
                                // releases the owner with a new kind from the operand, stepping
                                // over the operand either way.
                                Sprite effect = new Sprite(0, kind, 0, 0, entity.groundLevel, 264, -1);
                                effect = Sprite.addToList(effect);
                                effect.worldX = entity.worldX;
                                effect.worldY = entity.worldY;
                                effect.owner = entity;
                                entity.owner = effect;
                                break;
                            case 248:
                                entity.flags &= -257;
                                entity.owner.owner = null;
                                entity.owner = null;
                                break;
                            case 249:
                                if (entity.owner != null) {
                                    entity.owner.flags &= -257;
                                    entity.owner.subState = 0;
                                    entity.owner.kind = scriptBytes[labelBase + scriptPc];
                                    scriptPc++;
                                    entity.owner.owner = null;
                                    entity.owner = null;
                                } else {
                                    scriptPc++;
                                }
                                break;
                            case 250:
                                // 250 places a sprite at the entity's position without linking the
                                // two.
                                Sprite trail = new Sprite(0, scriptBytes[labelBase + scriptPc], 0, 0, entity.groundLevel, 8, -1);
                                scriptPc++;
                                trail = Sprite.addToList(trail);
                                trail.worldX = entity.worldX;
                                trail.worldY = entity.worldY;
                                break;
                            case 251:
                                // 243 and 244 set the world position and 251 and 252 move it, each
                                // by scriptValue pixels shifted into 1/256 units.
                                entity.worldX += scriptValue << 8;
                                break;
                            case 252:
                                entity.worldY += scriptValue << 8;
                                break;
                            case 253:
                                // Signed change to the global timer; reaching exactly -1 ends the
                                // level in stage 4.
                                timer += scriptBytes[labelBase + scriptPc];
                                scriptPc++;
                                break;
                            case 254:
                                entity.state--;
                                break;
                            case 255:
                                if (entity.state == 0) {
                                    scriptPc++;
                                    break;
                                } else {
                                    scriptPc += scriptBytes[labelBase + scriptPc];
                                    break;
                                }
                            default:
                                // An unknown opcode is logged, and execution carries on with the
                                // next byte.
                                System.out.println("Script: it's all gone wrong! " + opcode + " " + scriptPc + " " + scriptLabel);
                                break;
                        }
                    }
                }
            } while (scriptRunning);

            // The label is saved without the direction, so a changed direction picks the matching
            // label on the next call.
            entity.kind = (byte) (scriptLabel - entity.direction);
            entity.subState = (byte) (scriptPc & 0xFF);
        } catch (Exception ex) {
        }
    }

    private static boolean runScriptState(Sprite sprite, short stateId) {
        // Native part of the behaviour scripts, keyed by label number. Each case sets the hit box,
        // may change velocity or facing, and picks the next label and position with setScriptPos,
        // where runScript carries on in the same call. Labels without a case leave the registers
        // alone, and the method returns true in every case.
        int roll = 0;
        switch (stateId) {
            case 3:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                updateFacing(sprite);
                // Roll 0 sets up the jump and goes to label 13, roll 1 goes to label 15, and
                // anything else resumes label 3 at position 4. ready being false turns a 0 into 2,
                // and a groundLevel that differs from tint forces 1. A sprite with an owner
                // resumes label 3 regardless of the roll.
                roll = RandomUtil.randomBetween(0, 4);
                if (!ready && roll == 0) {
                    roll = 2;
                }
                if (sprite.groundLevel != sprite.tint) {
                    roll = 1;
                }
                if (sprite.owner != null) {
                    updateFacing(sprite);
                    setScriptPos(3, 4);
                } else if (roll == 0) {
                    GameAssets.stopSound();
                    sprite.velX = 1024;
                    sprite.targetVelX = 1024;
                    sprite.velY = 3584;
                    sprite.targetVelY = 3584;
                    if ((sprite.flags & 1) != 0) {
                        flipDirection(sprite);
                    }
                    setScriptPos(13, 0);
                } else if (roll == 1) {
                    setScriptPos(15, 0);
                } else {
                    updateFacing(sprite);
                    setScriptPos(3, 4);
                }
                break;
            // The sprite falls while above y 142 by looping label 4 at position 10. On landing it
            // stops vertically and walks through label 23, facing left on some rolls.
            case 4:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                if (sprite.owner != null) {
                    updateFacing(sprite);
                    setScriptPos(3, 4);
                } else if (sprite.worldY >> 8 < 142) {
                    setScriptPos(4, 10);
                } else {
                    roll = RandomUtil.randomBetween(0, 2);
                    if (roll == 0) {
                        sprite.velY = 0;
                        sprite.targetVelY = 0;
                        setScriptPos(23, 0);
                    } else {
                        faceLeft(sprite);
                        sprite.velY = 0;
                        sprite.targetVelY = 0;
                        setScriptPos(23, 0);
                    }
                }
                break;
            // Same choice as case 3 for the 30 by 30 box, using labels 14, 19 and 7. Here a
            // groundLevel that differs from tint forces the resume branch rather than label 19.
            case 7:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                updateFacing(sprite);
                roll = RandomUtil.randomBetween(0, 4);
                if (sprite.groundLevel != sprite.tint) {
                    roll = 2;
                }
                if (sprite.owner != null) {
                    updateFacing(sprite);
                    setScriptPos(7, 4);
                } else if (roll == 0) {
                    GameAssets.stopSound();
                    sprite.velX = 768;
                    sprite.targetVelX = 768;
                    sprite.velY = 3328;
                    sprite.targetVelY = 3328;
                    if ((sprite.flags & 1) != 0) {
                        flipDirection(sprite);
                    }
                    sprite.targetKind = -1;
                    setScriptPos(14, 0);
                } else if (roll == 1) {
                    setScriptPos(19, 0);
                } else {
                    updateFacing(sprite);
                    setScriptPos(7, 4);
                }
                break;
            // Like case 4, with the threshold at 136 and landing into label 24, facing left.
            case 8:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                if (sprite.owner != null) {
                    updateFacing(sprite);
                    setScriptPos(7, 4);
                } else if (sprite.worldY >> 8 < 136) {
                    setScriptPos(8, 10);
                } else {
                    sprite.velY = 0;
                    sprite.targetVelY = 0;
                    faceLeft(sprite);
                    setScriptPos(24, 0);
                }
                break;
            // Label 11 sometimes sets tint 1 before resuming at position 4, and label 12 resumes
            // label 11 directly.
            case 11:
                sprite.hitLeft = 0;
                sprite.hitRight = 26;
                sprite.hitTop = 0;
                sprite.hitBottom = 17;
                updateFacing(sprite);
                roll = RandomUtil.randomBetween(0, 2);
                if (roll == 0) {
                    Sprite.setTint(sprite, (byte) 1);
                    updateFacing(sprite);
                    setScriptPos(11, 4);
                } else {
                    updateFacing(sprite);
                    setScriptPos(11, 4);
                }
                break;
            case 12:
                sprite.hitLeft = 0;
                sprite.hitRight = 26;
                sprite.hitTop = 0;
                sprite.hitBottom = 17;
                setScriptPos(11, 4);
                break;
            case 13:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                // End of the jump: the sprite faces the way it was moving and resumes label 3 at
                // half its target speed, for example velX -512 toward -1024.
                if (sprite.velX < 0) {
                    faceLeft(sprite);
                    sprite.velX = -512;
                    sprite.targetVelX = -1024;
                } else {
                    faceRight(sprite);
                    sprite.velX = 512;
                    sprite.targetVelX = 1024;
                }
                sprite.targetKind = -1;
                setScriptPos(3, 4);
                break;
            case 14:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                // Unlike case 13, the sign comes from the facing bit rather than from velX.
                if ((sprite.flags & 1) != 0) {
                    sprite.velX = -256;
                    sprite.targetVelX = -512;
                } else {
                    sprite.velX = 256;
                    sprite.targetVelX = 512;
                }
                setScriptPos(7, 4);
                break;
            case 15:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                // Labels 15 to 18 and 19 to 22 form chains in which each label flips direction or
                // rolls and then moves to the next. Labels 16 and 20 leave their chain on some
                // rolls, setting tint 1 or 2.
                flipDirection(sprite);
                setScriptPos(16, 0);
                break;
            case 16:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                roll = RandomUtil.randomBetween(0, 2);
                if (roll == 0) {
                    setScriptPos(17, 0);
                } else {
                    Sprite.setTint(sprite, (byte) 1);
                    updateFacing(sprite);
                    setScriptPos(7, 4);
                }
                break;
            case 17:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                flipDirection(sprite);
                setScriptPos(18, 0);
                break;
            case 18:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                updateFacing(sprite);
                setScriptPos(15, 0);
                break;
            case 19:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                flipDirection(sprite);
                setScriptPos(20, 0);
                break;
            case 20:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                roll = RandomUtil.randomBetween(0, 2);
                if (roll == 0) {
                    setScriptPos(21, 0);
                } else {
                    Sprite.setTint(sprite, (byte) 2);
                    updateFacing(sprite);
                    setScriptPos(11, 4);
                }
                break;
            case 21:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                flipDirection(sprite);
                setScriptPos(22, 0);
                break;
            case 22:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 31;
                updateFacing(sprite);
                setScriptPos(7, 4);
                break;
            case 23:
                sprite.hitLeft = 0;
                sprite.hitRight = 40;
                sprite.hitTop = 0;
                sprite.hitBottom = 44;
                // Walking labels: zero vertical speed and a constant horizontal speed signed by
                // facing, 384 for label 23 and 256 for label 24, then loop back to their own
                // start.
                sprite.velY = 0;
                sprite.targetVelY = 0;
                if ((sprite.flags & 1) != 0) {
                    sprite.velX = -384;
                    sprite.targetVelX = -384;
                } else {
                    sprite.velX = 384;
                    sprite.targetVelX = 384;
                }
                sprite.velY = 0;
                sprite.targetVelY = 0;
                setScriptPos(23, 0);
                break;
            case 24:
                sprite.hitLeft = 0;
                sprite.hitRight = 30;
                sprite.hitTop = 0;
                sprite.hitBottom = 30;
                sprite.velY = 0;
                sprite.targetVelY = 0;
                if ((sprite.flags & 1) != 0) {
                    sprite.velX = -256;
                    sprite.targetVelX = -256;
                } else {
                    sprite.velX = 256;
                    sprite.targetVelX = 256;
                }
                sprite.velY = 0;
                sprite.targetVelY = 0;
                setScriptPos(24, 0);
                break;
            case 27:
                sprite.velY = 0;
                sprite.targetVelY = 0;
                // On a roll of 0 the sprite halts and label 36 chooses a new speed and direction;
                // otherwise it keeps walking at position 4.
                roll = RandomUtil.randomBetween(0, 6);
                if (roll == 0) {
                    sprite.velX = 0;
                    sprite.targetVelX = 0;
                    setScriptPos(36, 0);
                } else {
                    setScriptPos(27, 4);
                }
                break;
            case 28: {
                // The sprite falls until its y reaches 140, or 164 for type 29. Other types then
                // walk off with velX and targetVelX drawn separately from 300 to 400. A landing
                // sets ready again, so opcode 188 may release the next carried sprite.
                int stopY = 140;
                if (sprite.type == 29) {
                    stopY = 164;
                    sprite.frameIndex = 185;
                }
                if (sprite.worldY >> 8 < stopY) {
                    setScriptPos(28, 0);
                } else {
                    sprite.velY = 0;
                    sprite.targetVelY = 0;
                    roll = RandomUtil.randomBetween(0, 2);
                    if (sprite.type == 29) {
                        setScriptPos(-1, 0);
                    } else if (roll == 0) {
                        sprite.velX = RandomUtil.randomBetween(300, 400);
                        sprite.targetVelX = RandomUtil.randomBetween(300, 400);
                        setScriptPos(27, 4);
                    } else {
                        faceLeft(sprite);
                        sprite.velX = -RandomUtil.randomBetween(300, 400);
                        sprite.targetVelX = -RandomUtil.randomBetween(300, 400);
                        setScriptPos(27, 4);
                    }
                    ready = true;
                }
                break;
            }
            case 31: {
                roll = RandomUtil.randomBetween(0, 2);
                if (roll == 0) {
                    sprite.velX = 0;
                    sprite.targetVelX = 0;
                    setScriptPos(40, 0);
                } else {
                    setScriptPos(31, 4);
                }
                break;
            }
            case 32:
                // Same as case 28 for label 31, with the threshold at 130 and speeds from 280 to
                // 320.
                if (sprite.worldY >> 8 < 130) {
                    setScriptPos(32, 0);
                } else {
                    sprite.velY = 0;
                    sprite.targetVelY = 0;
                    roll = RandomUtil.randomBetween(0, 2);
                    if (roll == 0) {
                        sprite.velX = RandomUtil.randomBetween(280, 320);
                        sprite.targetVelX = RandomUtil.randomBetween(280, 320);
                        setScriptPos(31, 4);
                    } else {
                        faceLeft(sprite);
                        sprite.velX = -RandomUtil.randomBetween(280, 320);
                        sprite.targetVelX = -RandomUtil.randomBetween(280, 320);
                        setScriptPos(31, 4);
                    }
                    ready = true;
                }
                break;
            case 35:
                roll = RandomUtil.randomBetween(0, 3);
                if (roll == 0) {
                    setScriptPos(38, 0);
                } else if (roll == 1) {
                    setScriptPos(37, 0);
                } else {
                    setScriptPos(35, 4);
                }
                break;
            case 36:
                roll = RandomUtil.randomBetween(0, 2);
                int rand = RandomUtil.randomBetween(512, 640);
                sprite.velX = rand;
                sprite.targetVelX = rand;
                if (roll == 0) {
                    // faceLeft followed by flipDirection turns the positive random speed negative,
                    // so the sprite both faces and moves left.
                    faceLeft(sprite);
                    flipDirection(sprite);
                    setScriptPos(27, 4);
                } else {
                    faceRight(sprite);
                    setScriptPos(27, 4);
                }
                break;
            case 37:
            case 38:
                roll = RandomUtil.randomBetween(0, 2);
                int rand2 = RandomUtil.randomBetween(384, 512);
                sprite.velX = rand2;
                sprite.targetVelX = rand2;
                if (roll == 0) {
                    faceLeft(sprite);
                    flipDirection(sprite);
                    setScriptPos(35, 4);
                } else {
                    faceRight(sprite);
                    setScriptPos(35, 4);
                }
                break;
            case 40:
                roll = RandomUtil.randomBetween(0, 2);
                int rand3 = RandomUtil.randomBetween(384, 512);
                sprite.velX = rand3;
                sprite.targetVelX = rand3;
                if (roll == 0) {
                    faceLeft(sprite);
                    flipDirection(sprite);
                    setScriptPos(31, 4);
                } else {
                    faceRight(sprite);
                    setScriptPos(31, 4);
                }
                break;
            case 44:
                setScriptPos(44, 0);
                break;
            case 45:
                setScriptPos(45, 0);
                break;
            case 46:
                setScriptPos(46, 0);
                break;
            default:
                break;
        }
        return true;
    }

    // === Script Helpers ===

    private static void setScriptPos(int label, int pc) {
        // Moves the interpreter to a label and position and reloads labelBase to match.
        scriptLabel = (byte) label;
        scriptPc = (short) pc;
        labelBase = labelOffsets[scriptLabel];
    }

    private static void faceRight(Sprite sprite) {
        // Flag value 1 marks facing left, and -2 clears just that bit; ORing 0 leaves it clear.
        sprite.flags &= -2;
        sprite.flags |= 0;
    }

    private static void faceLeft(Sprite sprite) {
        sprite.flags &= -2;
        sprite.flags |= 1;
    }

    private static void updateFacing(Sprite sprite) {
        // Faces right only when velX and targetVelX are both at least 0; either one being negative
        // faces left.
        if (sprite.velX >= 0 && sprite.targetVelX >= 0) {
            if ((sprite.flags & 1) != 0) {
                faceRight(sprite);
            }
        } else if ((sprite.flags & 1) != 1) {
            faceLeft(sprite);
        }
    }

    private static void applyTurn(Sprite sprite, int fastSpeed, int slowSpeed) {
        // Returns a sprite to walking: label 3 at fastSpeed if its groundLevel is 267263,
        // otherwise label 7 at slowSpeed, with the sign taken from facing. It sets only
        // scriptLabel, so callers set scriptPc and labelBase afterwards. Flag 16 is cleared.
        updateFacing(sprite);
        if (sprite.groundLevel == 267263) {
            scriptLabel = 3;
            if ((sprite.flags & 1) != 0) {
                sprite.velX = -fastSpeed;
                sprite.targetVelX = -fastSpeed;
            } else {
                sprite.velX = fastSpeed;
                sprite.targetVelX = fastSpeed;
            }
        } else {
            scriptLabel = 7;
            if ((sprite.flags & 1) != 0) {
                sprite.velX = -slowSpeed;
                sprite.targetVelX = -slowSpeed;
            } else {
                sprite.velX = slowSpeed;
                sprite.targetVelX = slowSpeed;
            }
        }
        sprite.flags &= -17;
        updateFacing(sprite);
    }

    private static void flipDirection(Sprite sprite) {
        sprite.velX = -sprite.velX;
        sprite.targetVelX = -sprite.targetVelX;
    }

    private static void flipVertical(Sprite sprite) {
        sprite.velY = -sprite.velY;
        sprite.targetVelY = -sprite.targetVelY;
    }

    private static void awardPoints(Sprite sprite, byte amount) {
        // Adds the signed amount to score, flooring the total at 0, then spawns a score sprite in
        // world pixels, centred over the sprite's box and 20 pixels above its centre. a + b >> 1
        // parses as (a + b) >> 1. Example: a hit box 0..40 and a number 18 pixels wide give x = 20
        // + 9 = 29. A number drawn leftward from 29 is then centred over the box.
        sprite.animStep = amount;
        score += amount;
        if (score < 0) {
            score = 0;
        }

        int x = 0;
        int y = 0;

        if (sprite.kind == sprite.altBoxKind) {
            x = sprite.collideRight + sprite.collideLeft >> 1;
            x += measureNumber(sprite.animStep, 173) >> 1;
            y = sprite.collideBottom + sprite.collideTop >> 1;
            y -= 20;
        } else {
            x = sprite.hitRight + sprite.hitLeft >> 1;
            x += measureNumber(sprite.animStep, 173) >> 1;
            y = sprite.hitBottom + sprite.hitTop >> 1;
            y -= 20;
        }

        x += sprite.worldX >> 8;
        y += sprite.worldY >> 8;

        // The score sprite sits one above the sprite's groundLevel and carries the amount in
        // animStep.
        Sprite effect = new Sprite(0, 0, x, y, sprite.groundLevel + 1, 32, -1);
        effect = Sprite.addToList(effect);
        effect.animStep = sprite.animStep;
    }

    private static short readShort() {
        // Reads two bytes, high first, and advances past them; for example, bytes 0x01 and 0x2C
        // give 300. Values above 32767 come back negative as a short.
        hiByte = scriptBytes[labelBase + scriptPc];
        scriptPc++;
        loByte = scriptBytes[labelBase + scriptPc];
        scriptPc++;
        return (short) (((hiByte & 0xFF) << 8) | (loByte & 0xFF));
    }

    // === Wall Collision Setup ===

    private static void spawnWallSprites() {
        // Adds one non-collidable sprite per group of eight values and copies the group into its
        // boxes. All walls from one array share a groundLevel: 267263 for wallsA, 228635 for
        // wallsB and 200447 for wallsC.
        for (int i = 0; i < wallsA.length; i += 8) {
            Sprite wall = new Sprite(-1, -1, 0, 0, 267263, 2176, 0);
            wall = Sprite.addToList(wall);
            wall.collidable = false;
            wall.hitLeft = wallsA[i];
            wall.hitTop = wallsA[i + 1];
            wall.hitRight = wallsA[i + 2];
            wall.hitBottom = wallsA[i + 3];
            wall.collideLeft = wallsA[i + 4];
            wall.collideRight = wallsA[i + 5];
            wall.collideTop = wallsA[i + 6];
            wall.collideBottom = wallsA[i + 7];
        }
        for (int i = 0; i < wallsB.length; i += 8) {
            Sprite wall = new Sprite(-1, -1, 0, 0, 228635, 2176, 0);
            wall = Sprite.addToList(wall);
            wall.collidable = false;
            wall.hitLeft = wallsB[i];
            wall.hitTop = wallsB[i + 1];
            wall.hitRight = wallsB[i + 2];
            wall.hitBottom = wallsB[i + 3];
            wall.collideLeft = wallsB[i + 4];
            wall.collideRight = wallsB[i + 5];
            wall.collideTop = wallsB[i + 6];
            wall.collideBottom = wallsB[i + 7];
        }
        for (int i = 0; i < wallsC.length; i += 8) {
            Sprite wall = new Sprite(-1, -1, 0, 0, 200447, 2176, 0);
            wall = Sprite.addToList(wall);
            wall.collidable = false;
            wall.hitLeft = wallsC[i];
            wall.hitTop = wallsC[i + 1];
            wall.hitRight = wallsC[i + 2];
            wall.hitBottom = wallsC[i + 3];
            wall.collideLeft = wallsC[i + 4];
            wall.collideRight = wallsC[i + 5];
            wall.collideTop = wallsC[i + 6];
            wall.collideBottom = wallsC[i + 7];
        }
    }
}
