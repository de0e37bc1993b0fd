/*
 * Runs a portrait game screen as one state machine inside paint. Each repaint reads screenState,
 * draws one frame for that state, moves its timers and game logic on, and may switch screenState
 * and set firstFrame so that the next frame runs the new state's one-time setup. The 240x320
 * layout is centred through offsetX and offsetY, and the playfield is translated 40 pixels down
 * below the HUD strip. Negative states hand drawing and button results to a MenuController through
 * its loaded, ready and started flags. Each frame ends by busy-waiting until frameInterval
 * milliseconds have passed since the previous one.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A full-screen canvas whose paint method holds the whole game loop, menus and play alike; all
 * game state lives in the fields below and persists from one paint to the next.
 */
class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    /**
     * Menu helper whose loaded, ready and started flags paint polls in the negative-numbered
     * states; its screenWidth and screenHeight are refreshed from the canvas at the start of every
     * paint.
     */
    MenuController controller;
    /**
     * MIDP Font constants 32, 0 and 8 give the proportional face, plain style and small size;
     * paint sets this font on the Graphics every frame before any drawString call.
     */
    Font font = Font.getFont(32, 0, 8);
    /**
     * Cached once, because centring code subtracts it from the canvas height and halves the
     * result, e.g. (320 - 16) >> 1 = 152 for a 16-pixel font.
     */
    int fontHeight = font.getHeight();
    /**
     * Half the pixel width of a two-character string, i.e. the width of one such character on this
     * font.
     */
    int charWidth = font.stringWidth("\u6211\u4eec") >> 1;
    /**
     * Minimum milliseconds between the end of one paint and the end of the next; the closing loop
     * spins until the clock reaches lastFrameTime plus this value.
     */
    long frameInterval;
    long frameNow;
    /**
     * Written at the very end of every paint, after the wait, so the next frame's interval is
     * measured from that moment.
     */
    long lastFrameTime = 0L;
    /**
     * Incremented once per paint in every state; frameCount / 2 % 2 and frameCount / 3 % 2 make
     * the stage-select cursor and the tip arrows blink independently of play pauses.
     */
    int frameCount = 0;
    boolean firstPaint = true;
    /**
     * Makes paint call initialize exactly once, on the first frame, before any state code touches
     * images, fonts or saved data.
     */
    boolean needsInit = true;
    /**
     * directGraphics is the Graphics handed to the current paint; screenGraphics is assigned the
     * same object, so translating one translates both and the playfield translation must be undone
     * before drawing the HUD.
     */
    Graphics directGraphics;
    Graphics screenGraphics;
    /**
     * Re-read from getWidth and getHeight on every paint, so a size change is honoured from the
     * next frame on.
     */
    int canvasWidth;
    int canvasHeight;
    /**
     * Margins that centre the 240x320 layout, 0 when the canvas is smaller in that direction; e.g.
     * a 352x416 canvas gives offsetX 56 and offsetY 48.
     */
    int offsetX;
    int offsetY;
    /**
     * Top-left of the 240x240 playfield in canvas coordinates: offsetX across and offsetY + 40
     * down, which leaves a 40-pixel HUD band above it.
     */
    int viewX;
    int viewY;
    boolean pendingEvent = false;
    /**
     * Set on the dialog paths that end the game, together with a saveData call; paint only writes
     * it.
     */
    boolean exitRequested = false;
    long lastTime;
    /**
     * Slot table for every image. The paths loaded show slots 0–30 filled from /menu, 31–38 from
     * /cmd and 39 onward from stage folders, while slots 55–57, 66, 76, 77, 93 and 101 are caches
     * built with Image.createImage. States null ranges of slots and call System.gc to free memory.
     */
    Image[] images = new Image[113];
    /**
     * Loaded lazily by state 16 and set back to null when that state is left.
     */
    Image aboutImage = null;
    /**
     * Four frames shown one after another by state 9; each slot is nulled once the title opens.
     */
    Image[] logoImages = new Image[4];
    // stage-select cursor position and motion, in 1/256 pixel units
    int cursorX;
    int cursorY;
    /**
     * Velocity is the per-frame step and acceleration its change per frame, both in the same 1/256
     * units and both set when the selected stage changes.
     */
    int cursorVelX;
    int cursorVelY;
    int cursorAccX;
    int cursorAccY;
    /**
     * Eased frames left; while above 1 the cursor steps, and once it reaches 1 the cursor snaps to
     * the target point.
     */
    int cursorSteps = 0;
    /**
     * Capped at 9,999,900 in every play frame and copied into highScore whenever it exceeds it.
     */
    int score;
    int highScore;
    /**
     * Selects the branch paint runs: negative values are controller dialogs, 0 hands on to -101, 1
     * is the title menu, 3 an image page, 5 a score screen with two choices, 7 play, 8 loading
     * text, 9 logos, 11 stage select, 12 the ending, 13 challenge results, 14 exit confirmation,
     * 15 stage loading and 16 the about image.
     */
    int screenState;
    /**
     * Title entry 0–6; entry 2 is skipped while unlockedStages is not 8, both in navigation and in
     * the label drawn.
     */
    int menuIndex;
    /**
     * Set when a state is entered so that its one-time setup runs on the next paint; that setup
     * clears it.
     */
    boolean firstFrame;
    /**
     * Per-state counter. The title uses it to pace the intro; play starts it at -1, and stage
     * index 3 turns -1 into 0 in a kind-0 room, then 100 once the room event fires.
     */
    int stateTimer;
    /**
     * Animation counter that wraps at 8 on menus and at 24 in play; quotients such as animFrame /
     * 2 % 2 or animFrame % 3 pick tile and sprite frames.
     */
    int animFrame;
    boolean levelFlag;
    /**
     * Once true, play runs the clearTimer outro, stops the play-tick count and blocks pausing,
     * weapon swaps and bombs.
     */
    boolean stageClear;
    /**
     * Frames since stageClear became true: 0 starts the clear effects, 48 (24 + clearDelay) queues
     * the closing song, later frames walk the player away, and above 155 the next state is chosen.
     */
    int clearTimer;
    boolean nextStage;
    /**
     * -1 before the boss section; the per-stage scripts raise it to 0 and above at fixed scroll
     * values and spawn bosses, and the renderers show or hide boss scenery by it.
     */
    int bossState;
    /**
     * Sound setting 0–3; 0 stops music and any other value calls startMusic; the title and pause
     * menus step it modulo 4.
     */
    int soundLevel = 0;
    /**
     * Current stage 0–7. Indices 1 and 3 are room stages where scrollX is a room number; index 2
     * looks terrain up with scrollX plus the player's y and passes x second, unlike every other
     * stage.
     */
    int stageIndex;
    /**
     * Set true before respawnPlayer after a loss and at a new game, false when a cleared stage
     * carries the player over to the next one.
     */
    boolean resetPlayer;
    /**
     * Holds several values: the x where a state-9 door move began, markers checked in stages 1 and
     * 3 (3, 4, 5, 10, 20), and a count that triggers resetEnemies(0) at 30 in stages 4 and 7.
     */
    int stageStep;
    /**
     * Stages entered since the game started; every four of them take 8 frames off spawnPeriod at
     * the next stage load.
     */
    int stageCount;
    /**
     * Challenge records: the most stages reached in a run that did not finish, and the fastest
     * full run in play ticks.
     */
    int bestStages = 0;
    /**
     * 0 means no full-run time exists yet, so the record screen shows bestStages instead.
     */
    int bestTime = 0;
    /**
     * Stages reached in the running challenge; 8 means the run finished, so the time is compared
     * instead of the count.
     */
    int challengeProgress = 0;
    /**
     * Play frames counted while not paused, not showing a tip and not cleared; shown as minutes,
     * seconds and milliseconds at 71 ms per tick.
     */
    int playTicks = 0;
    /**
     * 0 shows the stored record before a run, 1 shows the outcome after it.
     */
    int challengePhase = 0;
    boolean newRecord = false;
    /**
     * Row of players used everywhere below; it starts at 0 and paint never changes it.
     */
    int playerIndex = 0;
    // per player: 0 lives, 1 x, 2 y, 3 state, 4 facing, 5 aim, 6 state timer,
    // 8 weapon, 9 invulnerability timer, 11 walking, 12 conveyor direction, 13 bombs
    int[][] players = new int[2][18];
    /**
     * The swap key toggles weaponSlot between 0 and 1 and copies weapons[weaponSlot] into the
     * player's index-8 weapon entry; weapons[slot] % 10 picks each HUD icon.
     */
    int weaponSlot = 0;
    int[] weapons = new int[2];
    int extraWeapon = 0;
    boolean holdJump;
    boolean holdFire;
    boolean playerAlive;
    int loadStep;
    /**
     * Row count of layer0 in stage 0: 1456 bytes / 7 rows = 208 tiles per row.
     */
    int bgRows = 7;
    /**
     * Row count of layer1 in stage 0: 1664 bytes / 8 rows = 208 tiles per row, the same width as
     * layer0.
     */
    int farRows = 8;
    /**
     * While nearScroll[0] is below 1728 the stage-0 overlay cache 57 and the overlay part of cache
     * 56 are kept current and drawn; from 1728 on they are skipped.
     */
    int tileCacheLimit = 1728;
    /**
     * Cache 57 shows for half of each 8-frame cycle: animFrame % 8 / 4 is 1 only for values 4–7.
     */
    int blinkPeriod = 8;
    /**
     * Columns per row of layer3 in stage 0: 324 bytes / 108 = 3 rows; columns at 108 or beyond
     * have no overlay tile.
     */
    int overlayWidth = 108;
    /**
     * Added to layer3 tile numbers only when they are drawn into cache 57; the cache-56 pass draws
     * the raw numbers from the same tileset image 51.
     */
    int overlayTileOffset = 14;
    /**
     * Three-int scroll records passed to buildLayerCache and drawLayerCache: [0] the current
     * scroll, [1] the scroll at the last cache update and [2] the cache x of the column to redraw.
     */
    int[] farScroll;
    int[] nearScroll;
    /**
     * Map layers loaded per stage, with sizes and layouts that differ by stage: stage 0 layer0 is
     * 7 rows of 208 tiles, stages 4 to 6 use 15 rows, and room stages use a 225-byte layer0 for
     * one 15x15 room.
     */
    byte[] layer0;
    byte[] layer1;
    byte[] layer2;
    byte[] layer3;
    byte[] layer4;
    byte[] layer5;
    /**
     * Nine stage-0 decoration tables, each drawn by drawDecor against scrollX with the matching
     * decorState entry.
     */
    byte[] decor0;
    byte[] decor1;
    byte[] decor2;
    byte[] decor3;
    byte[] decor4;
    byte[] decor5;
    byte[] decor6;
    byte[] decor7;
    byte[] decor8;
    /**
     * One int of state per decoration table, all zeroed when stage 0 loads.
     */
    int[][] decorState = new int[9][1];
    /**
     * Per-stage scroll end. Scrolling stages stop at this scrollX and start their boss; stage
     * index 2 starts at 1936 and scrolls toward 0; room stages size terrain with it (21 and 33
     * rooms). A value of 0 is never used as a divisor, since stage 2 does not use the 16 - scrollX
     * / stageLength column count.
     */
    int[] stageLength = {3088, 21, 0, 33, 4528, 3056, 3568, 2576};
    /**
     * Length of enemyFlags allocated at each stage load.
     */
    int[] stageEnemyCounts = {108, 84, 112, 112, 140, 144, 272, 124};
    /**
     * Wrap point of the ring-buffer caches. Stage 6 advances it 16 mod 256 per new column, and
     * stage 2 adds 240 mod 256, which moves it back 16; in rooms a value of 1 requests a one-time
     * draw of image 59 into the room image.
     */
    int cacheOffset;
    /**
     * scrollX at the last cache update; when scrollX / 16 differs from lastScroll / 16 a new
     * column has scrolled in and is drawn.
     */
    int lastScroll;
    /**
     * World scroll in pixels for scrolling stages; in room stages it is the room number and
     * indexes terrain directly.
     */
    int scrollX;
    /**
     * In rooms, lets the up key start a state-9 door move; cleared as soon as that move starts.
     */
    boolean canEnter;
    /**
     * Per-stage collision data read through checkTerrain; in room stages each entry is a room kind
     * 0–4, where 0–3 choose an inset layer and 4 a different base layer.
     */
    byte[] terrain;
    /**
     * Next enemy-table entry to spawn; 0 at stage load, or a later entry when a challenge run
     * starts near the boss.
     */
    int enemyCursor;
    int[] enemyFlags;
    /**
     * 15 bullets of 9 shorts each; bullets[i * 9] is set to 0 for all of them at stage load.
     */
    short[] bullets = new short[135];
    int bulletCount;
    /**
     * 60 effects of 12 ints each; field 6 of every effect is set to -1 at stage load.
     */
    int[] effects = new int[720];
    int effectCount;
    int lockedEnemy;
    int lockedBullet;
    // key sequence that unlocks extra lives on the title menu
    int[] cheatKeys = {1, 1, 2, 2, 4, 8, 4, 8, 64, 128};
    /**
     * Index into cheatKeys of the next expected key; it reaches 10 when all ten match and is then
     * reset to 0.
     */
    int cheatProgress;
    boolean cheatActive;
    /**
     * Counts play frames modulo spawnPeriod, so it cycles 0 to spawnPeriod - 1.
     */
    int spawnTimer;
    /**
     * 72 frames minus 8 for every four stages played, never below 24; recomputed at each stage
     * load.
     */
    int spawnPeriod;
    boolean stageStarted;
    int pickupTimer;
    /**
     * When 0 or more at the start of a paint, the current music is stopped and playSong receives
     * this song before anything is drawn.
     */
    int pendingSong;
    /**
     * True while music is meant to be silent; the score screen accepts a choice only when it is
     * set or after 100 frames, and with sound on the stage outro waits for it.
     */
    boolean musicStopped = true;
    /**
     * Song requeued on resume for each stage; in kind-4 rooms of stages 1 and 3, song 19 is queued
     * after it.
     */
    short[] stageSongs = {4, 5, 6, 5, 7, 8, 4, 9};
    /**
     * Song queued when each stage finishes loading.
     */
    short[] stageStartSongs = {13, 14, 15, 14, 16, 17, 13, 18};
    /**
     * While true, play logic is frozen and the pause list is drawn; set only when the stage is not
     * cleared.
     */
    boolean paused = false;
    /**
     * Pause row 0–4: resume, sound, image page, back to title, leave via dialog -103.
     */
    int pauseCursor = 0;
    /**
     * 0 is the row list, 1 the full-screen image 9, 2 the confirmation for the title and 3 the
     * confirmation for dialog -103.
     */
    int pauseSubState = 0;
    /**
     * Set to 1 after the ending; while it is 0 the cheat start also resets extraWeapon to 0.
     */
    int gameFinished = 0;
    /**
     * 1–8. Stage select offers stages 0 to unlockedStages - 1, and 8 opens the challenge entry on
     * the title.
     */
    int unlockedStages = 1;
    int selectedStage;
    /**
     * freeSelect lets the stage-select player choose any unlocked stage; challenge marks a
     * time-attack run that starts each stage near its boss and has its own result screen.
     */
    boolean freeSelect;
    boolean challenge;
    int menuCursor = 0;
    /**
     * One flag per stage-0 tip so that each shows once; entries are set when the tip appears.
     */
    boolean[] tipsShown = {false, false, false, false, false, false};
    boolean showingTip = false;
    int tipIndex = 0;
    /**
     * Frames of bomb flash: an odd value paints the 240x320 area white, and it counts down once
     * per play frame, so 3 gives white on values 3 and 1.
     */
    int flashTimer = 0;
    /**
     * Play-frame counter, frozen like the other timers; it drives stage 7's swinging columns.
     */
    int tick = 0;
    int quakeTimer = 0;
    /**
     * Sprite slots loaded per stage from /spr/sN into slot N.
     */
    Sprite[] sprites = new Sprite[67];
    int spriteCount;
    /**
     * Added to the playfield translation and to the image-111 overlay position, so both shake
     * together.
     */
    int shakeX = 0;
    int shakeY = 0;

    /**
     * Runs one complete frame for the current screenState. Any exception skips the rest of the
     * frame, frame counting and the wait included.
     */
    public void paint(Graphics g) {
        try {
            this.directGraphics = g;
            directGraphics.setFont(font);
            // Same object as directGraphics; the playfield code translates it and must reset the
            // translation before HUD drawing.
            screenGraphics = directGraphics;
            if (firstPaint) {
                firstPaint = false;
            }
            // Runs on the first frame only, before any state code reads data that initialize
            // prepares.
            if (needsInit) {
                initialize();
                needsInit = false;
            }
            // Queued music starts here, before drawing, after the current music is stopped.
            if (pendingSong >= 0) {
                stopMusic();
                playSong(pendingSong);
            }
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            // The controller keeps its own copy of the size for its own drawing.
            controller.screenWidth = getWidth();
            controller.screenHeight = getHeight();
            // Centres the 240-wide layout; e.g. width 320 gives (320 - 240) / 2 = 40, and narrower
            // screens draw from 0.
            if (canvasWidth >= 240) {
                offsetX = (canvasWidth - 240) / 2;
            } else {
                offsetX = 0;
            }
            // Centres the 320-high layout in the same way; e.g. height 400 gives 40.
            if (canvasHeight >= 320) {
                offsetY = (canvasHeight - 320) / 2;
            } else {
                offsetY = 0;
            }
            // A landscape canvas gets only a black screen and two centred lines of text; the
            // return also skips frameCount and the frame wait.
            if (getWidth() > getHeight()) {
                directGraphics.setColor(0, 0, 0);
                directGraphics.fillRect(0, 0, getWidth(), getHeight());
                directGraphics.setColor(255, 255, 255);
                directGraphics.drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u6a21\u5f0f,",
                        (getWidth() - font.stringWidth("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u6a21\u5f0f,"))
                        / 2, getHeight() / 2 - fontHeight, 0);
                directGraphics.drawString("\u8bf7\u5728\u7ad6\u5c4f\u6a21\u5f0f\u4e0b\u6e38\u620f!",
                        (getWidth() - font.stringWidth("\u8bf7\u5728\u7ad6\u5c4f\u6a21\u5f0f\u4e0b\u6e38\u620f!")) / 2,
                        getHeight() / 2, 0);
                return;
            }
            // States 9 and 10 clear to white, all others to black.
            if (screenState != 9 && screenState != 10) {
                directGraphics.setColor(0, 0, 0);
            } else {
                directGraphics.setColor(255, 255, 255);
            }
            // Clip and background cover the whole canvas; the offset terms below cancel to 0, so
            // the fill starts at the corner.
            directGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            directGraphics.fillRect(offsetX + (0 - offsetX), offsetY + (0 - offsetY), canvasWidth, canvasHeight);
            switch (screenState) {
                // Dialog states -105 to -102 share one pattern: the first frame loads the dialog's
                // images, sets loaded and clears both result flags, then later frames draw the
                // dialog and act on ready or started. Clearing loaded on the way out makes the
                // next visit load again.
                case -105:
                    if (!controller.loaded) {
                        controller.loaded = true;
                        controller.loadDialogImages();
                        // The local alias is the same controller object, so both result flags are
                        // cleared on it.
                        MenuController controller = this.controller;
                        this.controller.started = false;
                        controller.ready = false;
                        break;
                    }
                    controller.drawConfirmMenu(directGraphics);
                    // ready unloads the images and clears loaded without changing screenState.
                    if (controller.ready) {
                        controller.ready = false;
                        controller.unloadImages();
                        controller.loaded = false;
                        break;
                    }
                    // started leaves the dialog for play, state 7.
                    if (controller.started) {
                        controller.started = false;
                        screenState = 7;
                        controller.unloadImages();
                        controller.loaded = false;
                    }
                    break;
                // ready saves, marks the exit and opens controller.url; started returns to the
                // title.
                case -104:
                    if (!controller.loaded) {
                        controller.loaded = true;
                        controller.loadConfirmImages();
                        MenuController controller = this.controller;
                        this.controller.started = false;
                        controller.ready = false;
                        break;
                    }
                    controller.drawVisitPrompt(directGraphics);
                    if (controller.ready) {
                        controller.ready = false;
                        // The exit flag is set and saveData runs before the URL is opened.
                        exitRequested = true;
                        holdJump = false;
                        saveData();
                        controller.openUrl(controller.url);
                        break;
                    }
                    if (controller.started) {
                        controller.started = false;
                        screenState = 1;
                        controller.unloadImages();
                        controller.loaded = false;
                    }
                    break;
                // Game images are released first, since every way out of this dialog sets
                // exitRequested.
                case -103:
                    if (!controller.loaded) {
                        releaseImages();
                        controller.loaded = true;
                        controller.prepareExitDialog();
                        MenuController controller = this.controller;
                        this.controller.started = false;
                        controller.ready = false;
                        break;
                    }
                    controller.drawMoreGames(directGraphics);
                    // ready opens the URL after saving; started only ends the game after saving.
                    if (controller.ready) {
                        controller.ready = false;
                        exitRequested = true;
                        holdJump = false;
                        saveData();
                        controller.openUrl(controller.url);
                        break;
                    }
                    if (controller.started) {
                        controller.started = false;
                        exitRequested = true;
                        holdJump = false;
                        saveData();
                    }
                    break;
                // ready moves to dialog -103 with loaded cleared, so that dialog loads its own
                // images on the next frame.
                case -102:
                    if (!controller.loaded) {
                        controller.loaded = true;
                        controller.loadBackImages();
                        MenuController controller = this.controller;
                        this.controller.started = false;
                        controller.ready = false;
                        break;
                    }
                    controller.drawConfirmExit(directGraphics);
                    if (controller.ready) {
                        controller.ready = false;
                        screenState = -103;
                        controller.loaded = false;
                        break;
                    }
                    // started clears loaded without changing state, so the next frame loads this
                    // dialog's images again.
                    if (controller.started) {
                        controller.started = false;
                        controller.loaded = false;
                    }
                    break;
                // Runs the controller's own sequence until it reports finished, then hands over to
                // the logo state 9.
                case -101:
                    if (!controller.finished) {
                        controller.runState(directGraphics);
                        // In the controller's state 2, ready selects soundLevel 2 and started
                        // selects 0; both set keepLogo.
                        if (controller.state == 2) {
                            if (controller.ready) {
                                controller.ready = false;
                                soundLevel = 2;
                                controller.keepLogo = true;
                                break;
                            }
                            if (controller.started) {
                                controller.started = false;
                                soundLevel = 0;
                                controller.keepLogo = true;
                            }
                        }
                        break;
                    }
                    screenState = 9;
                    firstFrame = true;
                    break;
                // Entry state: moves straight on to -101 on the next frame.
                case 0:
                    screenState = -101;
                    firstFrame = true;
                    break;
                // Title menu. The first frame saves data, queues song 0, frees images from slot 10
                // up, loads menu images 0–9 and resets a new game: 10 lives, 3 bombs, score 0, no
                // weapons, and a cleared cheat.
                case 1: {
                    if (firstFrame) {
                        saveData();
                        queueSong(0);
                        releaseImages();
                        // Slots from 10 up are dropped, then System.gc runs, so the menu images
                        // load with that memory free.
                        for (int i = 10; i < 113; i++) {
                            images[i] = null;
                        }
                        System.gc();
                        for (int i = 0; i < 10; i++) {
                            loadImage(i, "/menu/p" + i + ".png");
                        }
                        menuIndex = 0;
                        stageCount = 0;
                        stageIndex = 0;
                        players[playerIndex][0] = 10;
                        score = 0;
                        resetPlayer = true;
                        nextStage = false;
                        weaponSlot = 0;
                        weapons[0] = 0;
                        weapons[1] = 0;
                        players[playerIndex][13] = 3;
                        playTicks = 0;
                        cheatActive = false;
                        cheatProgress = 0;
                        animFrame = 0;
                        stateTimer = 0;
                        holdJump = false;
                        firstFrame = false;
                    }
                    // intro animation: logo drops in, panel scrolls down, buttons rise
                    int drop = 3;
                    int scroll = 60;
                    int rise = 4;
                    // Frames 0–3: the logo drops in from above; e.g. y is 11 - height - 11 =
                    // -height at frame 0 and exactly 11 at frame 3.
                    if (stateTimer <= drop) {
                        directGraphics.drawImage(images[2], offsetX + 0,
                                offsetY + (11 + (-images[2].getHeight() - 11) * (drop - stateTimer) / drop), 20);
                    } else if (stateTimer <= drop + scroll) {
                        directGraphics.drawImage(images[2], offsetX + 0, offsetY + 6, 20);
                        drawRegionClipped(directGraphics, 3, 0, 108, 0, 0, 240,
                                images[3].getHeight() * (stateTimer - drop) / scroll, 0);
                    } else if (stateTimer <= drop + scroll + rise) {
                        directGraphics.drawImage(images[2], offsetX + 0, offsetY + 6, 20);
                        directGraphics.drawImage(images[3], offsetX + 0, offsetY + 108, 20);
                        directGraphics.drawImage(images[4], offsetX + 0,
                                offsetY + (253 + 67 * (drop + scroll + rise - stateTimer) / rise), 20);
                        drawRegion(directGraphics, 6, 180, 261 + 67 * (drop + scroll + rise - stateTimer) / rise, 0, 0,
                                19, 16, 0);
                        drawRegion(directGraphics, 6, 41, 261 + 67 * (drop + scroll + rise - stateTimer) / rise, 0, 0,
                                19, 16, 2);
                        drawRegion(directGraphics, 5, 85, 260 + 67 * (drop + scroll + rise - stateTimer) / rise, 0,
                                18 * menuIndex, 72, 18, 0);
                    } else {
                        directGraphics.drawImage(images[2], offsetX + 0, offsetY + 6, 20);
                        directGraphics.drawImage(images[3], offsetX + 0, offsetY + 108, 20);
                        drawRegionClipped(directGraphics, 3, -1,
                                108 + (stateTimer - drop - scroll - rise) % images[3].getHeight(), 0,
                                (stateTimer - drop - scroll - rise) % images[3].getHeight(), 240, 1, 0);
                        drawRegionClipped(directGraphics, 3, -2,
                                108 + (stateTimer - drop - scroll - rise + 1) % images[3].getHeight(), 0,
                                (stateTimer - drop - scroll - rise + 1) % images[3].getHeight(), 240, 1, 0);
                        drawRegionClipped(directGraphics, 3, -1,
                                108 + (stateTimer - drop - scroll - rise + 2) % images[3].getHeight(), 0,
                                (stateTimer - drop - scroll - rise + 2) % images[3].getHeight(), 240, 1, 0);
                        directGraphics.drawImage(images[4], offsetX + 0, offsetY + 258, 20);
                        // A held left or right key moves that arrow 5 pixels outward for as long
                        // as it is held.
                        int rightShift = 0;
                        if (isKey(8, false)) {
                            rightShift = 5;
                        }
                        int leftShift = 0;
                        if (isKey(4, false)) {
                            leftShift = -5;
                        }
                        drawRegion(directGraphics, 6, 180 + rightShift, 266, 0, 0, 19, 16, 0);
                        drawRegion(directGraphics, 6, 41 + leftShift, 266, 0, 0, 19, 16, 2);
                        // Entry 2 shows the locked label from row 144 until all 8 stages are open;
                        // entry 3 adds the sound-level icon beside its label.
                        if (menuIndex == 2 && unlockedStages != 8) {
                            drawRegion(directGraphics, 5, 85, 265, 0, 144, 72, 18, 0);
                        } else if (menuIndex == 3) {
                            drawRegion(directGraphics, 5, 85, 265, 0, 18 * menuIndex, 72, 18, 0);
                            // (3 - soundLevel) * 18 picks the icon column, so level 3 uses column
                            // 0 and level 0 column 54.
                            drawRegion(directGraphics, 5, 139, 265, 0 + (3 - soundLevel) * 18, 126, 18, 18, 0);
                        } else {
                            drawRegion(directGraphics, 5, 85, 265, 0, 18 * menuIndex, 72, 18, 0);
                        }
                        directGraphics.drawImage(images[7], offsetX + 0, offsetY + 300, 20);
                    }
                    // Menu input is accepted only after the intro; during the intro, key 16 jumps
                    // stateTimer to 67 to finish it.
                    if (stateTimer > drop + scroll + rise) {
                        if (isKey(4, true)) {
                            // Adding 6 (7 - 1) keeps the modulo non-negative, so left from 0 gives
                            // 6; while entry 2 is locked one more step skips it, e.g. left from 3
                            // lands on 1.
                            menuIndex = (menuIndex + 7 - 1) % 7;
                            if (menuIndex == 2 && unlockedStages != 8) {
                                menuIndex--;
                            }
                        } else if (isKey(8, true)) {
                            // Right from 1 gives 2, which becomes 3 while entry 2 is locked.
                            menuIndex = (menuIndex + 1) % 7;
                            if (menuIndex == 2 && unlockedStages != 8) {
                                menuIndex++;
                            }
                        }
                        // When isKey reports the expected key the count advances; otherwise it
                        // drops to 0 and the first key of the sequence is tested again in the same
                        // frame. After ten matches the flag stays set until a game starts.
                        if (!cheatActive) {
                            if (isKey(cheatKeys[cheatProgress], true)) {
                                cheatProgress++;
                                if (cheatProgress == 10) {
                                    cheatActive = true;
                                    cheatProgress = 0;
                                }
                            } else {
                                cheatProgress = 0;
                                if (isKey(cheatKeys[cheatProgress], true)) {
                                    cheatProgress++;
                                }
                            }
                        }
                        // Key 16 acts on the highlighted entry.
                        if (isKey(16, true)) {
                            if (menuIndex == 0) {
                                // A cheat entered on the title starts the game with 30 lives
                                // instead of 10, and the flag is used up.
                                if (cheatActive) {
                                    players[playerIndex][0] = 30;
                                    if (gameFinished == 0) {
                                        extraWeapon = 0;
                                    }
                                    cheatProgress = 0;
                                    cheatActive = false;
                                }
                                // Entry 0 opens stage select with free choice among unlocked
                                // stages.
                                screenState = 11;
                                freeSelect = true;
                                challenge = false;
                                firstFrame = true;
                                holdJump = false;
                            } else if (menuIndex == 2 && unlockedStages == 8) {
                                screenState = 13;
                                challenge = true;
                                challengePhase = 0;
                                playTicks = 0;
                                challengeProgress = 0;
                                firstFrame = true;
                            } else if (menuIndex == 3) {
                                // Entry 3 cycles sound 0→1→2→3→0; reaching 0 stops music, any
                                // other value starts it.
                                soundLevel = (soundLevel + 1) % 4;
                                if (soundLevel == 0) {
                                    stopMusic();
                                    musicStopped = true;
                                } else {
                                    startMusic();
                                }
                            } else if (menuIndex == 4) {
                                screenState = 3;
                                firstFrame = true;
                            } else if (menuIndex == 5) {
                                screenState = 16;
                                firstFrame = true;
                            } else if (menuIndex == 1) {
                                screenState = -104;
                            } else if (menuIndex == 6) {
                                stopMusic();
                                screenState = 14;
                            }
                        }
                    } else if (isKey(16, true)) {
                        // Skipping puts stateTimer at the last intro frame, so after the increment
                        // below the menu is live.
                        stateTimer = drop + scroll + rise;
                    }
                    stateTimer++;
                    // Wraps at 8 on the title, unlike the 24-frame cycle used in play.
                    animFrame = (animFrame + 1) % 8;
                    break;
                }
                // Image page: images 8 and 9 with a back icon; key 512 returns to the title. Both
                // images are loaded by the title's setup.
                case 3:
                    if (firstFrame) {
                        firstFrame = false;
                    }
                    if (isKey(512, true)) {
                        screenState = 1;
                    }
                    directGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    directGraphics.drawImage(images[9], offsetX + (240 - images[9].getWidth()) / 2, offsetY + 44, 20);
                    drawRegion(directGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    break;
                // Score screen with two choices. The first frame queues song 1 and loads the
                // images it draws, since it can follow play where other slots were freed.
                case 5:
                    if (firstFrame) {
                        animFrame = 0;
                        queueSong(1);
                        loadImage(1, "/menu/p1.png");
                        loadImage(30, "/menu/p30.png");
                        loadImage(8, "/menu/p8.png");
                        loadImage(0, "/menu/p0.png");
                        loadImage(11, "/menu/p11.png");
                        loadImage(28, "/menu/p28.png");
                        loadImage(15, "/menu/p15.png");
                        // Choice 0 restarts a run through stage select, choice 1 returns to the
                        // title.
                        menuCursor = 0;
                        stateTimer = 0;
                        holdJump = false;
                        firstFrame = false;
                    }
                    // Keys 1 and 2 move between the two choices with wrap; adding 1 keeps the
                    // modulo non-negative.
                    if (isKey(1, true)) {
                        menuCursor = (menuCursor + 2 - 1) % 2;
                    } else if (isKey(2, true)) {
                        menuCursor = (menuCursor + 1) % 2;
                    } else if ((isKey(16, true) || isKey(256, true)) && (musicStopped || stateTimer > 100)) {
                        // A fresh run resets lives to 10, bombs to 3, score and weapons, and
                        // enters stage select without free choice at the current stageIndex.
                        if (menuCursor == 0) {
                            screenState = 11;
                            freeSelect = false;
                            stageCount = 0;
                            players[playerIndex][0] = 10;
                            score = 0;
                            resetPlayer = true;
                            nextStage = false;
                            weaponSlot = 0;
                            weapons[0] = 0;
                            weapons[1] = 0;
                            players[playerIndex][13] = 3;
                            firstFrame = true;
                        } else if (menuCursor == 1) {
                            screenState = 1;
                            firstFrame = true;
                        }
                    }
                    stateTimer++;
                    animFrame = (animFrame + 1) % 8;
                    directGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    directGraphics.drawImage(images[0], offsetX + 20, offsetY + 81, 20);
                    drawRegion(directGraphics, 11, 70, 124, 48, 36, 24, 11, 0);
                    drawNumber(score, 115, 126, 7, 28, 6, 8);
                    drawRegion(directGraphics, 11, 70, 138, 72, 36, 35, 11, 0);
                    drawNumber(highScore, 115, 140, 7, 28, 6, 8);
                    drawRegion(directGraphics, 30, 80, 102, 0, 0, 81, 14, 0);
                    drawRegion(directGraphics, 30, 80, 180, 0, 14, 81, 14, 0);
                    drawRegion(directGraphics, 30, 80, 220, 0, 28, 81, 14, 0);
                    // The cursor image moves 40 pixels per choice: y 180 or 220.
                    directGraphics.drawImage(images[15], offsetX + 58, offsetY + (180 + menuCursor * 40), 20);
                    drawRegion(directGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                    break;
                // Play frame. The order matters: input and player-state changes, background
                // layers, the stage-clear script, updatePlayer, updateEnemies and updateBullets,
                // sprites and effects, boss triggers, state transitions, then the translation is
                // reset and borders, HUD and overlays are drawn in canvas coordinates, and
                // updateCollisions runs last.
                case 7: {
                    viewX = offsetX;
                    viewY = offsetY + 40;
                    // translate is relative, so subtracting the current translation sets it
                    // absolutely to the playfield origin plus the shake offset.
                    screenGraphics.translate(viewX + shakeX - screenGraphics.getTranslateX(),
                            viewY + shakeY - screenGraphics.getTranslateY());
                    // A tip is dismissed by key 256 or 512: input is cleared, the tip image is
                    // dropped and saveData runs.
                    if (showingTip && (isKey(256, false) || isKey(512, false))) {
                        clearKeys();
                        showingTip = false;
                        if (images[27] != null) {
                            images[27] = null;
                        }
                        System.gc();
                        saveData();
                    }
                    // Pausing stops music and resets the pause list; it is not possible after the
                    // stage is cleared.
                    if (!stageClear && !paused && isKey(256, true)) {
                        paused = true;
                        pauseCursor = 0;
                        pauseSubState = 0;
                        stopMusic();
                        musicStopped = true;
                    }
                    // The pause list handles its own input here; play logic below is skipped while
                    // paused.
                    if (paused) {
                        switch (pauseSubState) {
                            case 0:
                                // Five rows with wrap; adding 4 keeps the modulo non-negative, so
                                // up from 0 gives 4.
                                if (isKey(1, true)) {
                                    pauseCursor = (pauseCursor + 5 - 1) % 5;
                                } else if (isKey(2, true)) {
                                    pauseCursor = (pauseCursor + 1) % 5;
                                }
                                // On the sound row, left and right step soundLevel down or up with
                                // wrap, each change saved at once.
                                if (pauseCursor == 1) {
                                    if (isKey(4, true)) {
                                        soundLevel = (soundLevel - 1 + 4) % 4;
                                        if (soundLevel == 0) {
                                            stopMusic();
                                            musicStopped = true;
                                        } else {
                                            startMusic();
                                        }
                                        saveData();
                                    } else if (isKey(8, true)) {
                                        soundLevel = (soundLevel + 1) % 4;
                                        if (soundLevel == 0) {
                                            stopMusic();
                                            musicStopped = true;
                                        } else {
                                            startMusic();
                                        }
                                        saveData();
                                    }
                                }
                                // Without key 16 or 256 only key 512 can act, and it resumes;
                                // otherwise the highlighted row acts.
                                if (!isKey(16, true) && !isKey(256, true)) {
                                    if (isKey(512, true)) {
                                        // Resume requeues the stage song, then song 19 in a kind-4
                                        // room of stages 1 and 3.
                                        queueSong(stageSongs[stageIndex]);
                                        if ((stageIndex == 1 || stageIndex == 3) && terrain[scrollX] == 4) {
                                            queueSong(19);
                                        }
                                        screenState = 7;
                                        paused = false;
                                    }
                                    break;
                                }
                                // Row 0 resumes in the same way as key 512.
                                if (pauseCursor == 0) {
                                    queueSong(stageSongs[stageIndex]);
                                    if ((stageIndex == 1 || stageIndex == 3) && terrain[scrollX] == 4) {
                                        queueSong(19);
                                    }
                                    screenState = 7;
                                    paused = false;
                                    break;
                                }
                                // Row 1 steps sound up with wrap and saves.
                                if (pauseCursor == 1) {
                                    soundLevel = (soundLevel + 1) % 4;
                                    if (soundLevel == 0) {
                                        stopMusic();
                                        musicStopped = true;
                                    } else {
                                        startMusic();
                                    }
                                    saveData();
                                    break;
                                }
                                // Row 2 loads image 9 and shows it full screen in sub-state 1.
                                if (pauseCursor == 2) {
                                    loadImage(9, "/menu/p9.png");
                                    pauseSubState = 1;
                                    break;
                                }
                                // Row 3 asks to return to the title, row 4 asks to leave through
                                // dialog -103.
                                if (pauseCursor == 3) {
                                    pauseSubState = 2;
                                    break;
                                }
                                if (pauseCursor == 4) {
                                    pauseSubState = 3;
                                }
                                break;
                            // Any of keys 512, 256 or 16 closes the image page and drops image 9,
                            // so it is loaded again on the next open.
                            case 1:
                                if (!isKey(512, true) && !isKey(256, true) && !isKey(16, true)) {
                                    break;
                                }
                                pauseSubState = 0;
                                images[9] = null;
                                break;
                            // Key 256 confirms a return to the title, which runs the title's
                            // new-game setup; key 512 goes back to the list.
                            case 2:
                                if (isKey(256, true)) {
                                    screenState = 1;
                                    firstFrame = true;
                                    paused = false;
                                }
                                if (isKey(512, true)) {
                                    pauseSubState = 0;
                                }
                                break;
                            // Key 256 confirms leaving through dialog -103; key 512 goes back to
                            // the list.
                            case 3:
                                if (isKey(256, true)) {
                                    screenState = -103;
                                }
                                if (isKey(512, true)) {
                                    pauseSubState = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Everything in this block is game logic and is frozen while paused or while a
                    // tip shows; drawing below still runs.
                    if (!paused && !showingTip) {
                        if (!stageClear) {
                            // The run timer stops once the stage is cleared, so the outro does not
                            // count toward challenge times.
                            playTicks++;
                        }
                        // Weapon swap and bomb are possible only in player states below 6 and
                        // before the clear.
                        if (players[playerIndex][3] < 6 && !stageClear) {
                            if (isKey(64, true)) {
                                weaponSlot = (weaponSlot + 1) % 2;
                                players[playerIndex][8] = weapons[weaponSlot];
                            } else if (isKey(128, true) && players[playerIndex][13] > 0) {
                                // A bomb needs a stock above 0: the flash runs for 3 frames,
                                // resetEnemies(2) is called, one bomb is spent and a quake starts.
                                flashTimer = 3;
                                resetEnemies(2);
                                players[playerIndex][13]--;
                                startQuake(1, 4, 0);
                            }
                        }
                        // State 2 moves the player down 8 per frame while the mode-1 terrain check
                        // is negative and no conveyor pushes; below y 240 it becomes state 6 with
                        // timer 1. A non-negative even result keeps state 2, or gives state 4 when
                        // it is 4; an odd result, or any result while index 12 is 0 or above,
                        // gives state 0.
                        if (players[playerIndex][3] == 2) {
                            int tile;
                            // Stage index 2 passes scrollX plus y, then x; the others pass scrollX
                            // snapped down to a multiple of 8 plus x, then y. Example: scrollX 100
                            // and x 60 give 96 + 60 = 156.
                            if (stageIndex == 2) {
                                tile = checkTerrain(scrollX + players[playerIndex][2], players[playerIndex][1], 1, -1, -1);
                            } else {
                                tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                        players[playerIndex][2], 1, -1, -1);
                            }
                            if (tile < 0 && players[playerIndex][12] <= -1) {
                                players[playerIndex][2] += 8;
                                if (players[playerIndex][2] >= 240) {
                                    players[playerIndex][3] = 6;
                                    players[playerIndex][6] = 1;
                                }
                            } else if (tile % 2 != 1 && players[playerIndex][12] <= -1) {
                                if (tile == 4) {
                                    players[playerIndex][3] = 4;
                                }
                            } else {
                                players[playerIndex][3] = 0;
                            }
                        } else if (players[playerIndex][3] == 3) {
                            // State 3: the timer rises through 1–9 and the player goes up 8 per
                            // frame while it is below 8, then hangs at 8 and 9; from 10 on it
                            // falls like state 2, or in rooms until the floor. A jump starting at
                            // timer 1 rises 7 frames, 56 pixels.
                            if (players[playerIndex][6] <= 9) {
                                if (players[playerIndex][6] < 8) {
                                    // Stage 2 keeps y at 120 or more by moving the view instead:
                                    // once y is below 120, scrollX drops 8 while it is above
                                    // stageLength, 0.
                                    if (stageIndex == 2) {
                                        if (players[playerIndex][2] >= 120) {
                                            players[playerIndex][2] -= 8;
                                        } else if (scrollX > stageLength[stageIndex]) {
                                            scrollX -= 8;
                                        }
                                    } else if (stageIndex != 5 && stageIndex != 6) {
                                        // Stages 5 and 6 rise only while the mode-4 terrain check
                                        // does not return 2.
                                        players[playerIndex][2] -= 8;
                                    } else if (checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                            players[playerIndex][2], 4, -1, -1) != 2) {
                                        players[playerIndex][2] -= 8;
                                    }
                                }
                                players[playerIndex][6]++;
                            } else if (stageIndex != 1 && stageIndex != 3) {
                                // Falling after the hang uses the same rules as state 2, outside
                                // rooms only.
                                int tile;
                                if (stageIndex == 2) {
                                    tile = checkTerrain(scrollX + players[playerIndex][2], players[playerIndex][1], 1,
                                            -1, -1);
                                } else {
                                    tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                            players[playerIndex][2], 1, -1, -1);
                                }
                                if (tile < 0 && players[playerIndex][12] <= -1) {
                                    players[playerIndex][2] += 8;
                                    if (players[playerIndex][2] >= 240) {
                                        players[playerIndex][3] = 6;
                                        players[playerIndex][6] = 1;
                                    }
                                } else if (tile % 2 != 1 && players[playerIndex][12] <= -1) {
                                    if (tile == 4) {
                                        players[playerIndex][3] = 4;
                                    }
                                } else {
                                    players[playerIndex][3] = 0;
                                }
                            } else if (players[playerIndex][2] >= 176 + terrain[scrollX] / 4 * 40) {
                                // In rooms the fall ends at the floor: 176 in kinds 0–3 and 216 in
                                // kind 4, since terrain / 4 * 40 is 0 or 40.
                                players[playerIndex][3] = 0;
                                players[playerIndex][6] = 0;
                            } else {
                                players[playerIndex][2] += 8;
                            }
                        } else if (players[playerIndex][3] == 6) {
                            // State 6: outside rooms the player drifts 4 pixels per frame opposite
                            // to its facing unless the terrain check returns 30, rising through
                            // the world scroll like walking right when facing 1.
                            if (stageIndex != 1 && stageIndex != 3) {
                                int tile;
                                if (stageIndex == 2) {
                                    tile = checkTerrain(scrollX + players[playerIndex][2], players[playerIndex][1], 1,
                                            players[playerIndex][4], -1);
                                } else {
                                    tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                            players[playerIndex][2], 1, players[playerIndex][4], -1);
                                }
                                if (tile != 30) {
                                    // Facing 0 is the direction of larger x, set by key 8, so this
                                    // moves toward smaller x, stopping at x 16.
                                    if (players[playerIndex][4] == 0) {
                                        if (players[playerIndex][1] > 16) {
                                            players[playerIndex][1] -= 4;
                                        }
                                    } else if (stageIndex == 2) {
                                        if (players[playerIndex][1] < 224) {
                                            players[playerIndex][1] += 4;
                                        }
                                    } else if (players[playerIndex][1] < 120) {
                                        players[playerIndex][1] += 4;
                                    } else if (scrollX < stageLength[stageIndex]) {
                                        scrollX += 4;
                                    } else if (players[playerIndex][1] < 208) {
                                        players[playerIndex][1] += 4;
                                    }
                                }
                            }
                            // On the first frame of state 6 with no lives left, playerAlive is
                            // cleared.
                            if (players[playerIndex][6] == 1 && players[playerIndex][0] == 0) {
                                playerAlive = false;
                            }
                            // Outside rooms: up 8 at timers 1 and 2, still at 3 and 4, then down 8
                            // per frame until an odd terrain result gives state 7, or past y 264
                            // sets resetPlayer and calls respawnPlayer at once.
                            if (stageIndex != 1 && stageIndex != 3) {
                                if (players[playerIndex][6] <= 4) {
                                    if (players[playerIndex][6] < 3) {
                                        players[playerIndex][2] -= 8;
                                    }
                                    players[playerIndex][6]++;
                                } else {
                                    int tile;
                                    if (stageIndex == 2) {
                                        tile = checkTerrain(scrollX + players[playerIndex][2], players[playerIndex][1],
                                                1, -1, -1);
                                    } else {
                                        tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                                players[playerIndex][2], 1, -1, -1);
                                    }
                                    if (tile % 2 == 1) {
                                        players[playerIndex][3] = 7;
                                        players[playerIndex][6] = 0;
                                    } else {
                                        players[playerIndex][2] += 8;
                                        if (players[playerIndex][2] > 264) {
                                            resetPlayer = true;
                                            respawnPlayer();
                                        }
                                    }
                                }
                            } else if (players[playerIndex][6] <= 6) {
                                // Rooms: up 8 at timers 1–4, still at 5 and 6, then down to the
                                // room floor, where state 7 begins.
                                if (players[playerIndex][6] < 5) {
                                    players[playerIndex][2] -= 8;
                                }
                                players[playerIndex][6]++;
                            } else if (players[playerIndex][2] >= 176 + terrain[scrollX] / 4 * 40) {
                                players[playerIndex][3] = 7;
                                players[playerIndex][6] = 0;
                            } else {
                                players[playerIndex][2] += 8;
                            }
                        } else if (players[playerIndex][3] == 7) {
                            // State 7 counts its timer to 21, then sets resetPlayer and calls
                            // respawnPlayer.
                            players[playerIndex][6]++;
                            if (players[playerIndex][6] > 20) {
                                resetPlayer = true;
                                respawnPlayer();
                            }
                        } else if (players[playerIndex][3] == 8) {
                            // State 8 lasts 12 frames (timer 1 to 13), then returns to state 0.
                            players[playerIndex][6]++;
                            if (players[playerIndex][6] > 12) {
                                players[playerIndex][3] = 0;
                                players[playerIndex][6] = 0;
                            }
                        } else if (players[playerIndex][3] == 9) {
                            // State 9 moves the player for 11 frames: x = stageStep + (67 -
                            // stageStep * 9 / 16) * timer / 35 and y rises 2 per frame. Example:
                            // stageStep 40 gives 40 + 45 * 11 / 35 = 54 on the last frame.
                            if (players[playerIndex][6] < 12) {
                                players[playerIndex][1] = stageStep
                                        + (67 - stageStep * 9 / 16) * players[playerIndex][6] / 35;
                                players[playerIndex][2] -= 2;
                                players[playerIndex][6]++;
                            } else {
                                // Then the next room is entered: scrollX is the room number, so it
                                // steps by one and x goes back to the recorded start.
                                scrollX++;
                                players[playerIndex][1] = stageStep;
                                stageStep = 0;
                                // Kinds 0 and 4 drop the player in as state 3 at timer 3 with the
                                // room event reset; other kinds place it standing at y 176, reopen
                                // the exit and call resetEnemies(1).
                                if (terrain[scrollX] % 4 == 0) {
                                    players[playerIndex][3] = 3;
                                    players[playerIndex][6] = 3;
                                    canEnter = false;
                                    bossState = -1;
                                    stateTimer = -1;
                                    stageStarted = true;
                                    if ((stageIndex == 1 || stageIndex == 3) && terrain[scrollX] == 4) {
                                        queueSong(19);
                                    }
                                } else {
                                    players[playerIndex][3] = 0;
                                    players[playerIndex][6] = 0;
                                    players[playerIndex][2] = 176;
                                    canEnter = true;
                                    resetEnemies(1);
                                }
                            }
                        }
                        // Walking flag and aim are rebuilt each frame from the keys below; the
                        // default aim is facing * 4, i.e. 0 or 4, and always 2 in rooms.
                        players[playerIndex][11] = 0;
                        if (stageIndex != 1 && stageIndex != 3) {
                            players[playerIndex][5] = players[playerIndex][4] << 2;
                        } else {
                            players[playerIndex][5] = 2;
                        }
                        // Controls act only in player states 0–5 before the clear. aimFree drops
                        // to 0 when a diagonal aim is chosen while moving, so the plain up or down
                        // handling below is skipped.
                        if (players[playerIndex][3] <= 5 && !stageClear) {
                            int aimFree = 1;
                            // Key 16 with timer 0: from state 0 it starts state 3, with timer 2 in
                            // stage 2 for a shorter rise; from state 1 outside rooms, a mode-2
                            // result of 3 moves the player down 8 into state 2.
                            if (isKey(16, true) && players[playerIndex][6] == 0) {
                                if (players[playerIndex][3] == 0) {
                                    players[playerIndex][3] = 3;
                                    if (stageIndex == 2) {
                                        players[playerIndex][6] = 2;
                                    } else {
                                        players[playerIndex][6] = 1;
                                    }
                                } else if (players[playerIndex][3] == 1 && stageIndex != 1 && stageIndex != 3) {
                                    // Stage 2 swaps the coordinates passed to checkTerrain, as
                                    // everywhere else.
                                    int tile;
                                    if (stageIndex == 2) {
                                        tile = checkTerrain(scrollX + players[playerIndex][2], players[playerIndex][1],
                                                2, -1, -1);
                                    } else {
                                        tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                                players[playerIndex][2], 2, -1, -1);
                                    }
                                    if (tile == 3) {
                                        players[playerIndex][3] = 2;
                                        players[playerIndex][2] += 8;
                                    }
                                }
                            }
                            // Key 32 does the same drop from state 0, outside rooms, when the
                            // mode-2 check returns 3.
                            if (isKey(32, true) && players[playerIndex][6] == 0 && players[playerIndex][3] == 0
                                    && stageIndex != 1 && stageIndex != 3) {
                                int tile;
                                if (stageIndex == 2) {
                                    tile = checkTerrain(scrollX + players[playerIndex][2], players[playerIndex][1], 2,
                                            -1, -1);
                                } else {
                                    tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                            players[playerIndex][2], 2, -1, -1);
                                }
                                if (tile == 3) {
                                    players[playerIndex][3] = 2;
                                    players[playerIndex][2] += 8;
                                }
                            }
                            // Both hold flags are cleared every controllable frame.
                            holdJump = false;
                            holdFire = false;
                            // State 1 lasts only while key 2 sets it again later in this frame.
                            if (players[playerIndex][3] == 1) {
                                players[playerIndex][3] = 0;
                            }
                            // Walking speed in pixels per frame for both directions.
                            int step = 4;
                            // Key 4 faces the player toward smaller x (facing 1) and marks it
                            // walking.
                            if (isKey(4, false)) {
                                players[playerIndex][4] = 1;
                                players[playerIndex][11] = 1;
                                // Movement is skipped while key 2 is held in state 4, and in rooms
                                // while key 2 is held outside kind-4 rooms.
                                if (!isKey(2, false) || players[playerIndex][3] != 4
                                        && (stageIndex != 1 && stageIndex != 3 || terrain[scrollX] == 4)) {
                                    // Outside rooms the mode-0 terrain check, given facing and
                                    // state, decides whether the step is allowed.
                                    if (stageIndex != 1 && stageIndex != 3) {
                                        int tile;
                                        if (stageIndex == 2) {
                                            tile = checkTerrain(scrollX + players[playerIndex][2],
                                                    players[playerIndex][1], 0, players[playerIndex][4],
                                                    players[playerIndex][3]);
                                        } else {
                                            tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                                    players[playerIndex][2], 0, players[playerIndex][4],
                                                    players[playerIndex][3]);
                                        }
                                        // A result of 100 for a standing player with no conveyor
                                        // push starts a fall, state 2.
                                        if (tile == 100 && players[playerIndex][3] == 0
                                                && players[playerIndex][12] == -1) {
                                            players[playerIndex][3] = 2;
                                        }
                                        // Negative results and 20 block the step. Otherwise 4
                                        // turns state 0 into state 4 and 1 turns state 4 back into
                                        // 0, and x stops at 12.
                                        if (tile >= 0 && tile != 20) {
                                            if (tile == 4 && players[playerIndex][3] == 0) {
                                                players[playerIndex][3] = 4;
                                            } else if (tile == 1 && players[playerIndex][3] == 4) {
                                                players[playerIndex][3] = 0;
                                            }
                                            // The step is taken only while x is above 12, so x
                                            // ends between 9 and 12.
                                            if (players[playerIndex][1] > 12) {
                                                players[playerIndex][1] -= step;
                                            }
                                        }
                                    } else if (players[playerIndex][1] > 44 - terrain[scrollX] / 4 * 12) {
                                        // In rooms the limit is x 44, or 32 in kind-4 rooms (44 -
                                        // 12).
                                        players[playerIndex][1] -= step;
                                    }
                                    // Aim 4 points the way the player faces; key 1 gives the
                                    // diagonal 3 and key 2 the diagonal 5, the latter only outside
                                    // state 4 and rooms.
                                    players[playerIndex][5] = 4;
                                    // In rooms the upward diagonal is only offered in kind-4
                                    // rooms.
                                    if (isKey(1, false) && (stageIndex != 1 && stageIndex != 3 || terrain[scrollX] == 4)) {
                                        players[playerIndex][5] = 3;
                                        aimFree = 0;
                                    } else if (isKey(2, false) && players[playerIndex][3] != 4 && stageIndex != 1
                                            && stageIndex != 3) {
                                        players[playerIndex][5] = 5;
                                        aimFree = 0;
                                    }
                                }
                            } else if (isKey(8, false)) {
                                // Key 8 faces the player toward larger x (facing 0) and marks it
                                // walking.
                                players[playerIndex][4] = 0;
                                players[playerIndex][11] = 1;
                                if (!isKey(2, false) || players[playerIndex][3] != 4
                                        && (stageIndex != 1 && stageIndex != 3 || terrain[scrollX] == 4)) {
                                    if (stageIndex != 1 && stageIndex != 3) {
                                        int tile;
                                        if (stageIndex == 2) {
                                            tile = checkTerrain(scrollX + players[playerIndex][2],
                                                    players[playerIndex][1], 0, players[playerIndex][4],
                                                    players[playerIndex][3]);
                                        } else {
                                            tile = checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                                    players[playerIndex][2], 0, players[playerIndex][4],
                                                    players[playerIndex][3]);
                                        }
                                        if (tile == 100 && players[playerIndex][3] == 0
                                                && players[playerIndex][12] == -1) {
                                            players[playerIndex][3] = 2;
                                        }
                                        if (tile >= 0 && tile != 20) {
                                            if (tile == 4 && players[playerIndex][3] == 0) {
                                                players[playerIndex][3] = 4;
                                            } else if (tile == 1 && players[playerIndex][3] == 4) {
                                                players[playerIndex][3] = 0;
                                            }
                                            // Stage 2 limits x to 228. Elsewhere x advances to
                                            // 120, then the view scrolls until scrollX reaches
                                            // stageLength, then x continues to 208.
                                            if (stageIndex == 2) {
                                                if (players[playerIndex][1] < 228) {
                                                    players[playerIndex][1] += step;
                                                }
                                            } else if (players[playerIndex][1] < 120) {
                                                players[playerIndex][1] += step;
                                            } else if (scrollX < stageLength[stageIndex]) {
                                                scrollX += step;
                                            } else if (players[playerIndex][1] < 208) {
                                                players[playerIndex][1] += step;
                                            }
                                        }
                                    } else if (players[playerIndex][1] < 196 + terrain[scrollX] / 4 * 12) {
                                        // In rooms the limit is x 196, or 208 in kind-4 rooms (196
                                        // + 12).
                                        players[playerIndex][1] += step;
                                    }
                                    // Aim 0 points the facing way; key 1 gives 1 and key 2 gives 7
                                    // as diagonals, under the same rules as the other direction.
                                    players[playerIndex][5] = 0;
                                    if (isKey(1, false) && (stageIndex != 1 && stageIndex != 3 || terrain[scrollX] == 4)) {
                                        players[playerIndex][5] = 1;
                                        aimFree = 0;
                                    } else if (isKey(2, false) && players[playerIndex][3] != 4 && stageIndex != 1
                                            && stageIndex != 3) {
                                        players[playerIndex][5] = 7;
                                        aimFree = 0;
                                    }
                                }
                            }
                            // Key 2 without a diagonal: crouch from state 0 to 1, or from 4 to 5,
                            // or aim 6 in a jump; in rooms only in kinds 0–3.
                            if (isKey(2, false) && aimFree != 0 && (stageIndex != 1 && stageIndex != 3
                                    || (stageIndex == 1 || stageIndex == 3) && terrain[scrollX] < 4)) {
                                if (players[playerIndex][3] == 0) {
                                    players[playerIndex][3] = 1;
                                } else if (players[playerIndex][3] == 4) {
                                    players[playerIndex][3] = 5;
                                } else if (players[playerIndex][3] == 3 && stageIndex != 1 && stageIndex != 3) {
                                    players[playerIndex][5] = 6;
                                }
                            } else if (isKey(1, false) && aimFree != 0) {
                                // Key 1 without a diagonal aims 2 outside rooms. In rooms it
                                // starts state 8 in a kind-0 room whose exit is closed, or a
                                // state-9 door move when canEnter is set.
                                if (stageIndex != 1 && stageIndex != 3) {
                                    players[playerIndex][5] = 2;
                                } else if (players[playerIndex][3] == 0 && terrain[scrollX] == 0 && !canEnter) {
                                    players[playerIndex][3] = 8;
                                    players[playerIndex][6] = 1;
                                } else if (players[playerIndex][3] == 0 && canEnter) {
                                    players[playerIndex][3] = 9;
                                    players[playerIndex][6] = 1;
                                    // The start x is recorded for the state-9 path formula, and
                                    // the door is consumed.
                                    stageStep = players[playerIndex][1];
                                    canEnter = false;
                                }
                            }
                        }
                        // Conveyor push in stages 2 and 6: index 12 of 1 moves x down 4 and 0
                        // moves it up 4, scrolling like walking in stage 6. Stage 6 pushes only
                        // when the mode-4 check is not 2 or the player is in state 1.
                        if (stageIndex == 2 || stageIndex == 6) {
                            if (players[playerIndex][12] == 1) {
                                if (stageIndex == 2) {
                                    players[playerIndex][1] -= 4;
                                } else if ((checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                        players[playerIndex][2], 4, -1, -1) != 2 || players[playerIndex][3] == 1)
                                        && players[playerIndex][1] > 8) {
                                    players[playerIndex][1] -= 4;
                                }
                            } else if (players[playerIndex][12] == 0) {
                                if (stageIndex == 2) {
                                    players[playerIndex][1] += 4;
                                } else if (checkTerrain(scrollX - scrollX % 8 + players[playerIndex][1],
                                        players[playerIndex][2], 4, -1, -1) != 2 || players[playerIndex][3] == 1) {
                                    if (players[playerIndex][1] < 120) {
                                        players[playerIndex][1] += 4;
                                    } else if (scrollX < stageLength[stageIndex]) {
                                        scrollX += 4;
                                    } else if (players[playerIndex][1] < 208) {
                                        players[playerIndex][1] += 4;
                                    }
                                }
                            }
                            // Reset each frame, so the push must be set again every frame to
                            // continue.
                            players[playerIndex][12] = -1;
                        }
                        // Stage-0 tips, each shown once. The first appears near the start when not
                        // jumping; the others need scrollX exactly 40, 124, 320 or 400, which
                        // walking in steps of 4 from 0 lands on.
                        if (stageIndex == 0) {
                            if (!tipsShown[0] && scrollX < 40 && players[playerIndex][3] != 3) {
                                showingTip = true;
                                tipsShown[0] = true;
                                tipIndex = 0;
                            } else if (!tipsShown[1] && scrollX == 40) {
                                showingTip = true;
                                tipsShown[1] = true;
                                tipIndex = 1;
                            } else if (!tipsShown[2] && scrollX == 124) {
                                showingTip = true;
                                tipsShown[2] = true;
                                tipIndex = 2;
                            } else if (!tipsShown[4] && scrollX == 320) {
                                showingTip = true;
                                tipsShown[4] = true;
                                tipIndex = 4;
                            } else if (!tipsShown[5] && scrollX == 400) {
                                showingTip = true;
                                tipsShown[5] = true;
                                tipIndex = 5;
                            }
                        }
                    }
                    // Extra frames added to the fixed 24-frame clear sequence: the walk-off begins
                    // at 48 and the exit check passes above 155.
                    int clearDelay = 24;
                    // Stage 0 draws a far layer from cache 55, the near cache 56 with its overlay,
                    // the blinking cache 57, two decoration rows, nine decor tables and the end
                    // gate.
                    if (stageIndex == 0) {
                        // The far layer scrolls at two fifths of the world speed; e.g. scrollX 100
                        // gives 40.
                        farScroll[0] = (scrollX << 1) / 5;
                        // 16 - scrollX / stageLength gives 16 columns while scrolling and 15 at
                        // the end, which keeps column reads inside the map: 3088 / 16 = 193 and
                        // 193 + 15 = 208, the row length of layer0.
                        buildLayerCache(55, 256, 128, farRows, 16 - scrollX / stageLength[stageIndex], 49, layer1,
                                farScroll);
                        drawLayerCache(screenGraphics, 55, 0, 0, 256, 128, farScroll);
                        nearScroll[0] = scrollX;
                        // Cache 57 is built fully when missing, otherwise only the column that
                        // just scrolled in is redrawn; nothing is done from scroll 1728 on.
                        if (nearScroll[0] < tileCacheLimit) {
                            int cacheImage = 57;
                            int cacheWidth = 256;
                            int cacheHeight = 64;
                            int cacheRows = 4;
                            // The same 15-or-16 column count, so the last column read stays inside
                            // each row.
                            int visibleCols = 16 - scrollX / stageLength[stageIndex];
                            int tileset = 48;
                            byte[] tiles = layer0;
                            int[] scroll = nearScroll;
                            int firstRow = 3;
                            // 208 tiles per row for the 1456-byte, 7-row layer.
                            int rowLength = tiles.length / bgRows;
                            // Built on first use as a 256x64 image cleared to black.
                            if (images[cacheImage] == null) {
                                images[cacheImage] = Image.createImage(cacheWidth, cacheHeight);
                                Graphics graphics = images[cacheImage].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, cacheWidth, cacheHeight);
                                // Background image 50 is drawn twice at 128 wide, shifted by
                                // scroll mod 128, so the 256-wide cache is covered at any scroll.
                                graphics.drawImage(images[50], 0 - nearScroll[0] % 128, 0, 20);
                                graphics.drawImage(images[50], 128 - nearScroll[0] % 128, 0, 20);
                                for (int row = 0; row < cacheRows; row++) {
                                    for (int col = 0; col < visibleCols; col++) {
                                        int tile;
                                        // Rows 3–6 of layer0; tile 0 is empty and tiles 42–73 are
                                        // left out of this cache. Tile n comes from column n % 16
                                        // and row n / 16 of the 16x16 tileset; e.g. 35 is at (48,
                                        // 32).
                                        if ((tile = tiles[(row + firstRow) * rowLength + col + scroll[0] / 16] & 0xff) != 0
                                                && (tile < 42 || tile > 73)) {
                                            drawTile(graphics, tileset, col * 16, row * 16, tile % 16 * 16,
                                                    tile / 16 * 16, 16, 16);
                                        }
                                    }
                                }
                                // layer3 rows go one row lower in the cache (row + 1) and are
                                // shifted by overlayTileOffset.
                                int overlayRows = 3;
                                for (int row = 0; row < overlayRows; row++) {
                                    for (int col = 0; col < visibleCols; col++) {
                                        int tile;
                                        // Columns at or beyond 108 are skipped, so the read never
                                        // leaves the 108-wide row.
                                        if (col + scroll[0] / 16 < overlayWidth
                                                && (tile = layer3[row * overlayWidth + col + scroll[0] / 16] & 0xff) != 0) {
                                            int overlayTile = tile + overlayTileOffset;
                                            drawTile(graphics, 51, col * 16, (row + 1) * 16, overlayTile % 16 * 16,
                                                    overlayTile / 16 * 16, 16, 16);
                                        }
                                    }
                                }
                            } else if (scroll[0] / 16 != scroll[1] / 16) {
                                // only the newly exposed column is redrawn
                                Graphics graphics = images[cacheImage].getGraphics();
                                graphics.setColor(0, 0, 0);
                                // scroll[2] is that column's x in the cache: it is cleared to
                                // black, given its background slice and then its tiles.
                                graphics.fillRect(scroll[2], 0, 16, cacheHeight);
                                // The new column is the last visible one, 15 or 16 columns to the
                                // right of the scroll start.
                                int lastCol = visibleCols - 1;
                                drawTile(graphics, 50, scroll[2], 0, scroll[2] % 128, 0, 16, 64);
                                for (int row = 0; row < cacheRows; row++) {
                                    int tile;
                                    if ((tile = tiles[(row + firstRow) * rowLength + lastCol + scroll[0] / 16] & 0xff) != 0
                                            && (tile < 42 || tile > 73)) {
                                        drawTile(graphics, tileset, scroll[2], row * 16, tile % 16 * 16,
                                                tile / 16 * 16, 16, 16);
                                    }
                                }
                                int overlayRows = 3;
                                for (int row = 0; row < overlayRows; row++) {
                                    int tile;
                                    if (lastCol + scroll[0] / 16 < overlayWidth
                                            && (tile = layer3[row * overlayWidth + lastCol + scroll[0] / 16] & 0xff) != 0) {
                                        int overlayTile = tile + overlayTileOffset;
                                        drawTile(graphics, 51, scroll[2], (row + 1) * 16, overlayTile % 16 * 16,
                                                overlayTile / 16 * 16, 16, 16);
                                    }
                                }
                            }
                        }
                        // freshCache records whether cache 56 was missing, and previousScroll
                        // copies nearScroll, because the overlay pass below must use the values
                        // from before buildLayerCache runs.
                        int freshCache = 0;
                        int[] previousScroll = new int[3];
                        previousScroll[0] = nearScroll[0];
                        previousScroll[1] = nearScroll[1];
                        previousScroll[2] = nearScroll[2];
                        if (images[56] == null) {
                            freshCache = 1;
                        }
                        // Seven rows of layer0 go into the 256x112 near cache.
                        buildLayerCache(56, 256, 112, bgRows, 16 - scrollX / stageLength[stageIndex], 48, layer0,
                                nearScroll);
                        // Overlay tiles are only kept current in cache 56 below the 1728 scroll
                        // limit.
                        if (nearScroll[0] < tileCacheLimit) {
                            Graphics graphics = images[56].getGraphics();
                            int visibleCols = 16 - scrollX / stageLength[stageIndex];
                            int[] oldScroll = previousScroll;
                            // A new cache gets every overlay column; afterwards only a newly
                            // exposed column is drawn, at the old scroll[2] position.
                            if (freshCache != 0) {
                                int overlayRows = 3;
                                for (int row = 0; row < overlayRows; row++) {
                                    for (int col = 0; col < visibleCols; col++) {
                                        int tile;
                                        if (col + oldScroll[0] / 16 < overlayWidth
                                                && (tile = layer3[row * overlayWidth + col + oldScroll[0] / 16] & 0xff) != 0) {
                                            // In cache 56 the layer3 overlay sits on rows 4–6 and
                                            // uses the raw tile numbers.
                                            drawTile(graphics, 51, col * 16, (row + 4) * 16, tile % 16 * 16,
                                                    tile / 16 * 16, 16, 16);
                                        }
                                    }
                                }
                            } else if (oldScroll[0] / 16 != oldScroll[1] / 16) {
                                // Column update for the overlay, using the scroll values saved
                                // before the cache call.
                                int overlayRows = 3;
                                int lastCol = visibleCols - 1;
                                for (int row = 0; row < overlayRows; row++) {
                                    int tile;
                                    if (lastCol + oldScroll[0] / 16 < overlayWidth
                                            && (tile = layer3[row * overlayWidth + lastCol + oldScroll[0] / 16] & 0xff) != 0) {
                                        drawTile(graphics, 51, oldScroll[2], (row + 4) * 16, tile % 16 * 16,
                                                tile / 16 * 16, 16, 16);
                                    }
                                }
                            }
                        }
                        // Near layer drawn 128 pixels below the top of the playfield.
                        drawLayerCache(screenGraphics, 56, 0, 128, 256, 112, nearScroll);
                        // 1 for animFrame % 8 in 4–7; e.g. animFrame 13 gives 5 / 4 = 1 and
                        // animFrame 10 gives 2 / 4 = 0.
                        int blinkOn = animFrame % blinkPeriod / (blinkPeriod / 2);
                        // Cache 57 blinks on over the near layer only below the 1728 scroll limit.
                        if (nearScroll[0] < tileCacheLimit && blinkOn > 0) {
                            drawLayerCache(screenGraphics, 57, 0, 176, 256, 64, nearScroll);
                        }
                        // layer2 holds 2 rows of 74 tiles for map columns 86–159, drawn on rows
                        // 6–7; e.g. at scrollX 1400 the first screen column is 87, map column 1.
                        int decorStartCol = 86;
                        int decorRow = 6;
                        int decorWidth = 74;
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 16; col++) {
                                int mapCol;
                                int tile;
                                // Columns outside 0–73 of layer2 are skipped and tile 0 is empty.
                                if ((mapCol = scrollX / 16 + col - decorStartCol) >= 0 && mapCol < decorWidth
                                        && (tile = layer2[row * decorWidth + mapCol] & 0xff) != 0) {
                                    // Tiles are drawn directly, shifted by scrollX % 16 for smooth
                                    // scrolling.
                                    int drawX = col * 16 - scrollX % 16;
                                    int drawY = (decorRow + row) * 16;
                                    int srcX = tile % 16 * 16;
                                    int srcY = tile / 16 * 16;
                                    drawTile(screenGraphics, 48, drawX, drawY, srcX, srcY, 16, 16);
                                }
                            }
                        }
                        // All nine decor tables use tileset 39 and share scrollX, each with its
                        // own decorState entry.
                        drawDecor(screenGraphics, decor0, 39, scrollX, 0, decorState[0]);
                        drawDecor(screenGraphics, decor1, 39, scrollX, 0, decorState[1]);
                        drawDecor(screenGraphics, decor2, 39, scrollX, 0, decorState[2]);
                        drawDecor(screenGraphics, decor3, 39, scrollX, 0, decorState[3]);
                        drawDecor(screenGraphics, decor4, 39, scrollX, 0, decorState[4]);
                        drawDecor(screenGraphics, decor5, 39, scrollX, 0, decorState[5]);
                        drawDecor(screenGraphics, decor6, 39, scrollX, 0, decorState[6]);
                        drawDecor(screenGraphics, decor7, 39, scrollX, 0, decorState[7]);
                        drawDecor(screenGraphics, decor8, 39, scrollX, 0, decorState[8]);
                        // The end gate at world x 3226 is drawn once it is less than 256 pixels
                        // from the left edge.
                        if (3226 - scrollX < 256) {
                            screenGraphics.drawImage(images[52], 3226 - scrollX, 32, 20);
                            screenGraphics.drawImage(images[54], 3226 - scrollX, 159, 20);
                            if (stageClear && (!stageClear || clearTimer > 24)) {
                                screenGraphics.drawImage(images[53], 3248 - scrollX, 158, 20);
                            } else {
                                screenGraphics.drawImage(images[53], 3248 - scrollX, 158, 20);
                                screenGraphics.drawImage(images[47], 3226 - scrollX, 150, 20);
                            }
                        }
                    } else if (stageIndex != 1 && stageIndex != 3) {
                        // Stage 2 keeps two ring caches of 240x256 that differ only in the layer1
                        // tileset (71 or 72) and are shown alternately every two frames.
                        if (stageIndex == 2) {
                            // One row fewer is drawn when scrollX is exactly 0 or 1936.
                            int rows = 16;
                            if (scrollX == stageLength[stageIndex] || scrollX == 1936) {
                                rows = 15;
                            }
                            // A missing cache is cleared to black and built with layer1 and then
                            // layer0 on top.
                            if (images[76] == null) {
                                images[76] = Image.createImage(240, 256);
                                Graphics graphics = images[76].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 240, 256);
                                buildScrollCache(76, rows, 15, 71, layer1, scrollX);
                                buildScrollCache(76, rows, 15, 70, layer0, scrollX);
                            } else if (scrollX / 16 != lastScroll / 16) {
                                // Otherwise only the newly exposed row band is redrawn at
                                // cacheOffset when scrollX / 16 changes.
                                updateScrollCache(76, rows, 15, 71, layer1, scrollX, cacheOffset);
                                updateScrollCache(76, rows, 15, 70, layer0, scrollX, cacheOffset);
                            }
                            if (images[77] == null) {
                                images[77] = Image.createImage(240, 256);
                                Graphics graphics = images[77].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 240, 256);
                                buildScrollCache(77, rows, 15, 72, layer1, scrollX);
                                buildScrollCache(77, rows, 15, 70, layer0, scrollX);
                            } else if (scrollX / 16 != lastScroll / 16) {
                                updateScrollCache(77, rows, 15, 72, layer1, scrollX, cacheOffset);
                                updateScrollCache(77, rows, 15, 70, layer0, scrollX, cacheOffset);
                            }
                            // Both caches are updated before the shared offset moves, so they stay
                            // in step; adding 240 mod 256 steps it back 16, e.g. 240 becomes 224.
                            if (scrollX / 16 != lastScroll / 16) {
                                cacheOffset = (cacheOffset + 240) % 256;
                                lastScroll = scrollX;
                            }
                            // animFrame / 2 % 2 picks cache 76 or 77, so the layer1 tiles animate
                            // without redrawing.
                            drawScrollCache(screenGraphics, 76 + animFrame / 2 % 2, 0, 0, 240, 256, scrollX, cacheOffset);
                            // Near scrollX 0 the top 224 - scrollX rows of the playfield, plus the
                            // margin above it, are covered with black.
                            if (scrollX <= 224) {
                                screenGraphics.setColor(0);
                                screenGraphics.fillRect(0, 0 - offsetY, 240, 224 - scrollX + offsetY);
                            }
                            // Boss scenery draws each left half as is and each right half from the
                            // same image with transform 2 at the opposite position; the inner
                            // parts go once the stage is cleared.
                            if (bossState >= 0) {
                                screenGraphics.drawImage(images[68], 80, 80, 20);
                                screenGraphics.drawImage(images[69], 0, 96, 20);
                                drawTransformed(screenGraphics, 69, 160, 96, 0, 0, 80, 128, 2);
                                if (!stageClear) {
                                    screenGraphics.drawImage(images[73], 80, 128, 20);
                                    drawTransformed(screenGraphics, 73, 120, 128, 0, 0, 40, 96, 2);
                                    screenGraphics.drawImage(images[74], 40, 19, 20);
                                    drawTransformed(screenGraphics, 74, 120, 19, 0, 0, 80, 88, 2);
                                }
                            }
                        } else if (stageIndex == 4) {
                            // Image 78 scrolls at a quarter of the world speed and wraps at 480;
                            // past 240 it is drawn in two pieces. Example: parallax 300 draws
                            // source 300–479 at x 0 and source 0–59 at x 180.
                            int parallax = scrollX / 4;
                            screenGraphics.setColor(0, 0, 0);
                            screenGraphics.fillRect(0, 0, 240, 240);
                            if (parallax % 480 <= 240) {
                                drawTransformed(screenGraphics, 78, 0, 54, parallax % 480, 0, 240, 64, 0);
                            } else {
                                drawTransformed(screenGraphics, 78, 0, 54, parallax % 480, 0, 480 - parallax % 480, 64, 0);
                                drawTransformed(screenGraphics, 78, 480 - parallax % 480, 54, 0, 0, parallax % 480 - 240,
                                        64, 0);
                            }
                            // Three animated images near the end, switching frames every 3
                            // animFrame steps.
                            if (scrollX > 1584) {
                                int frame = animFrame / 3 % 2;
                                drawTransformed(screenGraphics, 82, 1824 - scrollX, 192, 0, frame * 64, 128, 64, 0);
                                drawTransformed(screenGraphics, 82, 1952 - scrollX, 192, 0, frame * 64, 128, 64, 0);
                                drawTransformed(screenGraphics, 82, 2080 - scrollX, 192, 0, frame * 64, 128, 64, 0);
                            }
                            // 15 rows of 298 tiles (4470 / 15); the last scroll 4528 reads columns
                            // 283 to 297.
                            int rowLength = layer0.length / 15;
                            for (int row = 0; row < 15; row++) {
                                for (int col = 0; col < 16 - scrollX / stageLength[stageIndex]; col++) {
                                    int tile;
                                    // Tiles are drawn directly each frame, with no cache.
                                    if ((tile = layer0[row * rowLength + col + scrollX / 16] & 0xff) != 0) {
                                        int drawX = col * 16 - scrollX % 16;
                                        int drawY = row * 16;
                                        int srcX = tile % 16 * 16;
                                        int srcY = tile / 16 * 16;
                                        drawTile(screenGraphics, 79, drawX, drawY, srcX, srcY, 16, 16);
                                    }
                                }
                            }
                            // An animated layer1 block placed at world x 1840, switching tiles by
                            // 14 every 3 frames.
                            if (scrollX > 1600) {
                                for (int row = 0; row < 2; row++) {
                                    for (int col = 0; col < 16; col++) {
                                        int tile;
                                        if ((tile = layer1[row * 16 + col] & 0xff) != 0) {
                                            if (animFrame / 3 % 2 == 0) {
                                                tile += 14;
                                            }
                                            int drawX = 1840 + col * 16 - scrollX;
                                            int drawY = 208 + row * 16;
                                            int srcX = tile % 16 * 16;
                                            int srcY = tile / 16 * 16;
                                            drawTile(screenGraphics, 51, drawX, drawY, srcX, srcY, 16, 16);
                                        }
                                    }
                                }
                            }
                            if (scrollX > 4480) {
                                screenGraphics.drawImage(images[80], 4720 - scrollX, 110, 20);
                            }
                        } else if (stageIndex == 5) {
                            // Stage 5: a 144-wide pattern, the left half of image 86 plus its
                            // transformed copy, repeated 3x3 at a quarter of the world speed.
                            int parallax = scrollX / 4;
                            for (int col = 0; col < 3; col++) {
                                for (int row = 0; row < 3; row++) {
                                    screenGraphics.drawImage(images[86], 0 - parallax % 144 + 144 * col, row * 112, 20);
                                    drawTransformed(screenGraphics, 86, 72 - parallax % 144 + 144 * col, row * 112, 0, 0,
                                            72, 112, 2);
                                }
                            }
                            // 15 rows of 206 tiles (3090 / 15), drawn directly.
                            int rowLength = layer0.length / 15;
                            for (int row = 0; row < 15; row++) {
                                for (int col = 0; col < 16 - scrollX / stageLength[stageIndex]; col++) {
                                    int tile;
                                    if ((tile = layer0[row * rowLength + col + scrollX / 16] & 0xff) != 0) {
                                        // Tiles 172 and 173 show alternate frames 2 tiles higher
                                        // every two animFrame steps.
                                        if (tile >= 172 && tile < 174) {
                                            tile += animFrame / 2 % 2 << 1;
                                        }
                                        int drawX = col * 16 - scrollX % 16;
                                        int drawY = row * 16;
                                        int srcX = tile % 16 * 16;
                                        int srcY = tile / 16 * 16;
                                        drawTile(screenGraphics, 87, drawX, drawY, srcX, srcY, 16, 16);
                                    }
                                }
                            }
                        } else if (stageIndex == 6) {
                            // Stage 6 keeps a 256x240 ring cache: built once, then each new
                            // 16-pixel column overwrites the slot at cacheOffset, which advances
                            // 16 mod 256; drawWrapCache draws from that wrap point.
                            if (images[93] == null) {
                                images[93] = Image.createImage(256, 240);
                                Graphics graphics = images[93].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 256, 240);
                                renderTileImage(93, 0, 0, 256, 240, 15, 16 - scrollX / stageLength[stageIndex], 89,
                                        layer0, scrollX);
                            } else if (scrollX / 16 != lastScroll / 16) {
                                // Only the column entering the view is cleared and redrawn.
                                Graphics graphics = images[93].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(cacheOffset, 0, 16, 240);
                                renderTileColumn(93, 0, 0, 256, 240, 15, 16 - scrollX / stageLength[stageIndex], 89,
                                        layer0, scrollX, cacheOffset);
                                cacheOffset = (cacheOffset + 16) % 256;
                                lastScroll = scrollX;
                            }
                            int rowLength = layer0.length / 15;
                            images[93].getGraphics();
                            drawWrapCache(screenGraphics, 93, 0, 0, 256, 240, scrollX, cacheOffset);
                            for (int row = 0; row < 15; row++) {
                                for (int col = 0; col < 16 - scrollX / stageLength[stageIndex]; col++) {
                                    int tile = layer0[row * rowLength + col + scrollX / 16] & 0xff;
                                    // animated tiles are drawn over the cached background each frame
                                    if (stageIndex == 6 && tile >= 154 && tile < 168) {
                                        // Tiles 154–167 cycle through three frames 14 tiles apart;
                                        // e.g. tile 160 at animFrame 5 shows 160 + 2 * 14 = 188.
                                        int animatedTile = tile + animFrame % 3 * 14;
                                        int drawX = col * 16 - scrollX % 16;
                                        int drawY = row * 16;
                                        int srcX = animatedTile % 16 * 16;
                                        int srcY = animatedTile / 16 * 16;
                                        drawTile(screenGraphics, 89, drawX, drawY, srcX, srcY, 16, 16);
                                    }
                                }
                            }
                            // Image 92 at world x 3760 stays until the stage is cleared.
                            if (!stageClear) {
                                screenGraphics.drawImage(images[92], 3760 - scrollX, 136, 20);
                            }
                        } else if (stageIndex == 7) {
                            // Stage 7: the far layer moves at a quarter of the world speed and the
                            // swinging columns at half.
                            int farParallax = scrollX / 4;
                            int nearParallax = scrollX / 2;
                            // Image 101 is four columns of layer0 rendered once and repeated five
                            // times across the view.
                            if (images[101] == null) {
                                images[101] = Image.createImage(64, 240);
                                Graphics graphics = images[101].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 64, 240);
                                renderTileImage(101, 0, 0, 64, 240, 15, 4, 94, layer0, 0);
                            }
                            for (int col = 0; col < 5; col++) {
                                screenGraphics.drawImage(images[101], 0 - farParallax % 64 + 64 * col, 0, 20);
                            }
                            for (int col = 0; col < 4; col++) {
                                // swing bounces between 0 and 100: the phase ((tick + column * 30)
                                // * 4) mod 100 is mirrored in odd hundreds. Example: tick 30,
                                // column 0 gives 120, i.e. 20 in an odd hundred, so 80.
                                int swing = (tick + (col + nearParallax / 64) * 30 << 2) % 100;
                                // The shift binds after the addition, so the whole sum is
                                // multiplied by 4.
                                if ((tick + (col + nearParallax / 64) * 30 << 2) / 100 % 2 == 1) {
                                    swing = 100 - swing;
                                }
                                screenGraphics.drawImage(images[95], 40 - nearParallax % 64 + 64 * col, -160 + swing, 20);
                                drawTransformed(screenGraphics, 95, 40 - nearParallax % 64 + 64 * col, 40 + swing, 0, 0,
                                        32, 200, 1);
                            }
                            // layer1 holds 15 rows of 176 tiles (2640 / 15), drawn directly.
                            int rowLength = layer1.length / 15;
                            for (int row = 0; row < 15; row++) {
                                for (int col = 0; col < 16 - scrollX / stageLength[stageIndex]; col++) {
                                    int tile;
                                    if ((tile = layer1[row * rowLength + col + scrollX / 16] & 0xff) != 0) {
                                        // Tiles 186–190 cycle over three frames 5 tiles apart.
                                        if (tile >= 186 && tile < 191) {
                                            tile += animFrame / 2 % 3 * 5;
                                        }
                                        int drawX = col * 16 - scrollX % 16;
                                        int drawY = row * 16;
                                        int srcX = tile % 16 * 16;
                                        int srcY = tile / 16 * 16;
                                        drawTile(screenGraphics, 96, drawX, drawY, srcX, srcY, 16, 16);
                                    }
                                }
                            }
                            // Image 100 at world x 610 is drawn until bossState reaches 2.
                            if (bossState < 2) {
                                screenGraphics.drawImage(images[100], 610 - scrollX, 124, 20);
                            }
                            // Final boss scenery from world x 2697, each upper part drawn as is
                            // and its lower part drawn with transform 1; the inner parts go once
                            // the stage is cleared.
                            if (scrollX > 2440) {
                                screenGraphics.drawImage(images[97], 2697 - scrollX, 25, 20);
                                drawTransformed(screenGraphics, 97, 2697 - scrollX, 146, 0, 0, 119, 73, 1);
                                screenGraphics.drawImage(images[98], 2722 - scrollX, 98, 20);
                                if (!stageClear) {
                                    screenGraphics.drawImage(images[99], 2796 - scrollX, 71, 20);
                                    drawTransformed(screenGraphics, 99, 2796 - scrollX, 159, 0, 0, 14, 13, 1);
                                }
                            }
                        }
                    } else {
                        // Rooms: one 240x240 image is rebuilt whenever scrollX, the room number,
                        // changes.
                        if (images[66] == null || scrollX != lastScroll) {
                            if (images[66] == null) {
                                images[66] = Image.createImage(240, 240);
                            }
                            Graphics graphics = images[66].getGraphics();
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, 240, 240);
                            // Kinds 0–3 use the 15x15 layer0 base, kind 4 uses layer5.
                            if (terrain[scrollX] < 4) {
                                renderTileImage(66, 0, 0, 240, 240, 15, 15, 58, layer0, 0);
                            } else {
                                renderTileOverlay(66, 0, 0, 240, 240, 15, 15, 64, layer5, 0);
                            }
                            // Kinds 0–3 add one of layer1 to layer4, inset at (16, 32).
                            if (terrain[scrollX] == 0) {
                                renderTileOverlay(66, 16, 32, 208, 160, 10, 13, 60, layer1, 0);
                            } else if (terrain[scrollX] == 1) {
                                renderTileOverlay(66, 16, 32, 208, 160, 10, 13, 61, layer2, 0);
                            } else if (terrain[scrollX] == 2) {
                                renderTileOverlay(66, 16, 32, 208, 160, 10, 13, 62, layer3, 0);
                            } else if (terrain[scrollX] == 3) {
                                renderTileOverlay(66, 16, 32, 208, 160, 10, 13, 63, layer4, 0);
                            }
                            if (scrollX != lastScroll) {
                                lastScroll = scrollX;
                            }
                        }
                        // Room drawing continues into the cached image itself, so the additions
                        // stay until the next rebuild.
                        if (images[66] != null) {
                            Graphics graphics = images[66].getGraphics();
                            // cacheOffset 1 requests image 59 and its transformed copy in the room
                            // image once.
                            if (cacheOffset == 1) {
                                cacheOffset = 0;
                                graphics.drawImage(images[59], 88, 64, 20);
                                drawTransformed(graphics, 59, 120, 64, 0, 0, 33, 45, 2);
                            }
                            // Kind-4 rooms animate tiles with a three-step phase drawn into the
                            // cached image.
                            if (terrain[scrollX] == 4) {
                                int phase = animFrame % 3;
                                if (stageIndex == 1) {
                                    drawTile(graphics, 64, 80, 96, (88 + phase) % 16 * 16, (88 + phase) / 16 * 16, 16, 16);
                                    drawTransformed(graphics, 64, 144, 96, (88 + phase) % 16 * 16, (88 + phase) / 16 * 16,
                                            16, 16, 2);
                                    drawTile(graphics, 64, 64, 112, (94 + phase) % 16 * 16, (94 + phase) / 16 * 16, 16,
                                            16);
                                    drawTransformed(graphics, 64, 160, 112, (94 + phase) % 16 * 16,
                                            (94 + phase) / 16 * 16, 16, 16, 2);
                                    drawTile(graphics, 64, 112, 160, (91 + phase) % 16 * 16, (91 + phase) / 16 * 16, 16,
                                            16);
                                    drawSpriteFrame(graphics, 36, animFrame % 2, 120, 32, 0);
                                } else if (stageIndex == 3) {
                                    // Stage 3 draws five animated tiles and their transformed
                                    // copies along row 176.
                                    for (int k = 0; k < 5; k++) {
                                        drawTile(graphics, 64, 32 + k * 16, 176, (63 + k + phase * 5) % 16 * 16,
                                                (63 + k + phase * 5) / 16 * 16, 16, 16);
                                        drawTransformed(graphics, 64, 192 - k * 16, 176, (63 + k + phase * 5) % 16 * 16,
                                                (63 + k + phase * 5) / 16 * 16, 16, 16, 2);
                                    }
                                }
                            }
                            // The finished room image is copied to the playfield.
                            blitImage(66, 0, 0, 240, 240, 0, 0);
                        }
                    }
                    // Stage 3: entering a kind-0 room with stateTimer -1 sets it to 0, which arms
                    // the room event below.
                    if (stageIndex == 3) {
                        if (stateTimer == -1 && terrain[scrollX] == 0) {
                            stateTimer = 0;
                        }
                    } else if (stageIndex != 4 && stageIndex != 7) {
                        // Stage 5 draws image 88 at the stage end while a boss is active and the
                        // clear has not started.
                        if (stageIndex == 5 && bossState >= 0 && (!stageClear || clearTimer < 1)) {
                            screenGraphics.drawImage(images[88], stageLength[stageIndex] - scrollX + 224, 116, 20);
                        }
                    } else if (stageStep == 30) {
                        // Stages 4 and 7: when stageStep reaches 30 it is reset and
                        // resetEnemies(0) runs.
                        stageStep = 0;
                        resetEnemies(0);
                    }
                    // Stage-clear script driven by clearTimer: frame 0 queues song 3 and starts a
                    // quake, frames below 48 play stage-specific explosions every 5 frames, frame
                    // 48 queues the closing song, and later frames walk the player away.
                    if (stageClear) {
                        // Stage 7 keeps its enemies at frame 0 and calls resetEnemies(0) at frame
                        // 26 instead.
                        if (clearTimer == 0) {
                            playerAlive = false;
                            queueSong(3);
                            if (stageIndex != 7) {
                                resetEnemies(0);
                            }
                            // Stages 4 and 5 get a shorter quake, 10 instead of 30.
                            if (stageIndex != 4 && stageIndex != 5) {
                                startQuake(2, 30, 2);
                            } else {
                                startQuake(2, 10, 2);
                            }
                        }
                        if (clearTimer < 24 + clearDelay) {
                            if (stageIndex == 0) {
                                switch (clearTimer) {
                                    case 0:
                                        // Stage 0 clears terrain cells 9 to 23 columns past the
                                        // view start, then sets off explosions around scrollX +
                                        // 138.
                                        for (int k = 0; k < 15; k++) {
                                            terrain[scrollX / 16 + 9 + k] = 0;
                                        }
                                        terrain[scrollX / 16 + 1 + 14] = 0;
                                        spawnExplosions(30, scrollX + 138, 34, 100, 200, 1);
                                        break;
                                    case 5:
                                    case 10:
                                    case 15:
                                    case 20:
                                    case 25:
                                        spawnExplosions(30, scrollX + 138, 34, 100, 200, 1);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (stageIndex != 1 && stageIndex != 3) {
                                // Other scrolling stages set off explosions every 5 frames at
                                // fixed places.
                                if (stageIndex == 2) {
                                    switch (clearTimer) {
                                        case 0:
                                        case 5:
                                        case 10:
                                        case 15:
                                        case 20:
                                        case 25:
                                            spawnExplosions(20, 70, 45, 100, 160, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (stageIndex == 5) {
                                    // Stage 5 copies parts of image 88 to the playfield for frames
                                    // 0–5 instead of using explosions.
                                    switch (clearTimer) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                            blitImage(88, 224, 116, 14, 47, 0, 18);
                                            break;
                                        case 5:
                                            blitImage(88, 224, 116, 14, 24, 0, 41);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (stageIndex == 6) {
                                    switch (clearTimer) {
                                        case 0:
                                        case 5:
                                        case 10:
                                        case 15:
                                        case 20:
                                        case 25:
                                            spawnExplosions(20, scrollX + 160, 0, 80, 180, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (stageIndex == 7) {
                                    switch (clearTimer) {
                                        case 0:
                                        case 5:
                                        case 10:
                                        case 15:
                                        case 20:
                                        case 25:
                                            spawnExplosions(30, scrollX + 120, 27, 120, 180, 0);
                                            break;
                                        case 26:
                                            resetEnemies(0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else {
                                // Room stages set off explosions every 5 frames across the room.
                                switch (clearTimer) {
                                    case 0:
                                    case 5:
                                    case 10:
                                    case 15:
                                    case 20:
                                    case 25:
                                        spawnExplosions(40, 30, 25, 180, 160, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (clearTimer == 24 + clearDelay) {
                            // At frame 48 any player state up to 5 becomes 0, and the closing song
                            // is queued: 11 after stage 7, 2 otherwise.
                            if (players[playerIndex][3] <= 5) {
                                players[playerIndex][3] = 0;
                            }
                            if (stageIndex == 7) {
                                queueSong(11);
                            } else {
                                queueSong(2);
                            }
                        } else if (clearTimer > 24 + clearDelay && players[playerIndex][3] < 6) {
                            // Walk-off facing: toward smaller x (1) in rooms and in stage 2 right
                            // of x 120, otherwise toward larger x.
                            if (stageIndex == 2 && players[playerIndex][1] > 120 || stageIndex == 1 || stageIndex == 3) {
                                players[playerIndex][4] = 1;
                                players[playerIndex][5] = 4;
                            } else {
                                players[playerIndex][4] = 0;
                                players[playerIndex][5] = 0;
                            }
                            // Stage 7 does not walk the player away.
                            if (stageIndex == 7) {
                                if (clearTimer != 120 + clearDelay && clearTimer > 120 + clearDelay
                                        && clearTimer <= 131 + clearDelay) {}
                            } else {
                                // the player walks off the screen after the stage is cleared
                                players[playerIndex][11] = 1;
                                // In stage 2 a standing player between x 105 and 135 jumps instead
                                // of walking.
                                if (stageIndex == 2 && players[playerIndex][3] == 0 && players[playerIndex][1] > 104
                                        && players[playerIndex][1] < 136) {
                                    players[playerIndex][3] = 3;
                                    players[playerIndex][6] = 1;
                                } else if (stageIndex != 1 && stageIndex != 3 || stageStep != 10
                                        || players[playerIndex][3] != 0) {
                                    if (stageIndex != 2 || players[playerIndex][3] != 3) {
                                        // 4 * (1 - 2 * facing) is +4 for facing 0 and -4 for
                                        // facing 1.
                                        players[playerIndex][1] += 4 * (1 - (players[playerIndex][4] << 1));
                                    }
                                } else {
                                    // In rooms, once stageStep 10 has been reached at the left
                                    // wall, the player rises 4 per frame instead.
                                    players[playerIndex][11] = 0;
                                    players[playerIndex][2] -= 4;
                                    players[playerIndex][4] = 0;
                                    players[playerIndex][5] = 0;
                                }
                                // Stage 0 walks into the gate: a result of 100 from the terrain
                                // check starts a fall.
                                if (stageIndex == 0) {
                                    if (players[playerIndex][1] < 240 && checkTerrain(scrollX + players[playerIndex][1],
                                            players[playerIndex][2], 0, -1, -1) == 100) {
                                        players[playerIndex][3] = 2;
                                    }
                                } else if (stageIndex == 2) {
                                    // Stage 2 turns the gauge off once the player has landed after
                                    // a jump.
                                    if (players[playerIndex][2] >= 172 && players[playerIndex][6] > 9) {
                                        players[playerIndex][10] = 0;
                                    }
                                } else if (stageIndex == 1 || stageIndex == 3) {
                                    // Rooms: reaching x 16 sets stageStep 10, which switches to
                                    // rising; y never goes above -50.
                                    if (players[playerIndex][1] <= 16) {
                                        players[playerIndex][1] = 16;
                                        stageStep = 10;
                                    }
                                    if (players[playerIndex][2] < -50) {
                                        players[playerIndex][2] = -50;
                                    }
                                }
                                // x is capped at 260, off the right edge of the 240-pixel view.
                                if (players[playerIndex][1] > 260) {
                                    players[playerIndex][1] = 260;
                                }
                            }
                        }
                        clearTimer++;
                    }
                    // Player, enemy and bullet updates are frozen in the same cases as the input
                    // above.
                    if (!paused && !showingTip) {
                        updatePlayer();
                        updateEnemies();
                        updateBullets();
                    }
                    // Sprites draw normally, except in kind-0 rooms of stages 1 and 3 during play,
                    // which use drawRoomSprites and hold the room event.
                    if (stageIndex != 1 && stageIndex != 3 || terrain[scrollX] != 0 || screenState != 7) {
                        drawSprites();
                    } else {
                        drawRoomSprites();
                        // The room event fires once: stage 1 at bossState 0 or stage 3 at
                        // stateTimer 0 sets bossState 1 and stateTimer 100, opens the exit, clears
                        // enemies, and adds explosions and a quake.
                        if (stageIndex == 1 && bossState == 0 || stageIndex == 3 && stateTimer == 0) {
                            bossState = 1;
                            stateTimer = 100;
                            canEnter = true;
                            resetEnemies(0);
                            spawnExplosions(12, 80, 60, 80, 60, 1);
                            startQuake(1, 10, 2);
                        }
                        if (stageIndex == 1 || stageIndex == 3) {
                            // Two regions of the room image are copied back over the sprites, so
                            // those parts appear in front of them.
                            drawTile(screenGraphics, 66, 23, 64, 23, 64, 65, 47);
                            drawTile(screenGraphics, 66, 152, 64, 152, 64, 65, 47);
                        }
                    }
                    // Kind-4 rooms add foreground images at the bottom corners; in stage 3 the
                    // left one follows the player after frame 24 of the clear.
                    if (stageIndex == 1 && terrain[scrollX] == 4) {
                        screenGraphics.drawImage(images[65], 0, 220, 20);
                        drawTransformed(screenGraphics, 65, 208, 220, 0, 0, 32, 20, 2);
                    } else if (stageIndex == 3 && terrain[scrollX] == 4) {
                        int leftY = 206;
                        int rightY = 206;
                        if (clearTimer > 24) {
                            leftY = players[playerIndex][2] - 10;
                        }
                        drawTransformed(screenGraphics, 67, 0, leftY, 0, 0, 32, 23, 0);
                        drawTransformed(screenGraphics, 67, 208, rightY, 0, 0, 32, 23, 2);
                    }
                    // Until the room event (stage 1 bossState -1, or stage 3 stateTimer not a
                    // multiple of 100) two animated sprites stand at x 120.
                    if ((stageIndex == 1 || stageIndex == 3) && terrain[scrollX] == 0
                            && (stageIndex == 1 && bossState == -1 || stageIndex == 3 && stateTimer % 100 != 0)) {
                        drawSpriteFrame(screenGraphics, 30, animFrame % 2, 120, 140, 0);
                        drawSpriteFrame(screenGraphics, 30, animFrame % 2, 120, 156, 0);
                    }
                    // Effects draw after sprites, and stage 4 adds image 81 on top near its end.
                    drawEffects();
                    if (stageIndex == 4 && scrollX > 4502) {
                        screenGraphics.drawImage(images[81], 4742 - scrollX, 127, 20);
                    }
                    if ((stageIndex == 1 || stageIndex == 3) && terrain[scrollX] == 0) {
                        drawRoomEffects();
                    }
                    // State 5 lasts one frame unless key 2 sets it again.
                    if (players[playerIndex][3] == 5) {
                        players[playerIndex][3] = 4;
                    }
                    // Outside state 3, a leftover timer is cleared for states up to 5, so every
                    // jump starts from timer 0.
                    if (players[playerIndex][3] != 3 && players[playerIndex][6] != 0 && players[playerIndex][3] <= 5) {
                        players[playerIndex][6] = 0;
                    }
                    // Index 9 counts up to 30 in play frames; on reaching 30, index 7 is set to 1.
                    if (!paused && !showingTip && players[playerIndex][9] < 30) {
                        players[playerIndex][9]++;
                        if (players[playerIndex][9] == 30) {
                            players[playerIndex][7] = 1;
                        }
                    }
                    // The cap happens before the high-score copy, so highScore never exceeds
                    // 9,999,900 from here.
                    if (score > 9999900) {
                        score = 9999900;
                    }
                    if (score > highScore) {
                        highScore = score;
                    }
                    // Boss approaches: from a trigger point the view auto-scrolls 4 per frame up
                    // to a fixed scroll while the player is pushed back 4, and bossState and
                    // spawnEnemy calls start each boss at exact scroll values.
                    if (!paused && !showingTip) {
                        if (stageIndex == 0) {
                            // Stage 0 auto-scrolls from 2976 to 3088 in 28 frames, then sets
                            // bossState 0.
                            if (scrollX >= 2976 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[playerIndex][1] > 12) {
                                    players[playerIndex][1] -= 4;
                                }
                            }
                            if (scrollX == stageLength[stageIndex]) {
                                bossState = 0;
                            }
                            // The gate front is drawn again over the sprites during the walk-off.
                            if (stageClear && clearTimer > 24 + clearDelay && screenState == 7) {
                                screenGraphics.drawImage(images[53], 3248 - scrollX, 158, 20);
                            }
                        } else if (stageIndex == 1) {
                            // Stage 1 spawns its kind-4 room enemy once, when stageStep is 4, and
                            // moves on to 5.
                            if (stageStep == 4 && terrain[scrollX] == 4) {
                                spawnEnemy(56, 76, 60, 0, 0, 0);
                                stageStep = 5;
                            }
                        } else if (stageIndex == 2) {
                            // Stage 2 lowers the view 8 per frame while scrollX is 1–96 and pushes
                            // the player down with it unless it is rising; at 0 the boss spawns
                            // once.
                            if (scrollX <= 96 && scrollX > stageLength[stageIndex]) {
                                scrollX -= 8;
                                if (players[playerIndex][6] < 8) {
                                    players[playerIndex][2] += 8;
                                }
                            }
                            if (scrollX == stageLength[stageIndex] && bossState == -1) {
                                bossState = 0;
                                spawnEnemy(23, 120, 96, 0, 0, 0);
                            }
                        } else if (stageIndex == 3) {
                            // Stage 3 spawns two enemies once in its kind-4 room and moves
                            // stageStep to 20.
                            if (stageStep == 3 && terrain[scrollX] == 4) {
                                spawnEnemy(63, 96, 48, 0, 0, 0);
                                spawnEnemy(63, 144, 48, 0, 40, 0);
                                stageStep = 20;
                            }
                        } else if (stageIndex == 4) {
                            // Stage 4 auto-scrolls from 4480 to 4528 in 12 frames, then spawns its
                            // boss once.
                            if (scrollX >= 4480 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[playerIndex][1] > 12) {
                                    players[playerIndex][1] -= 4;
                                }
                            }
                            if (scrollX == stageLength[stageIndex] && bossState == -1) {
                                bossState = 0;
                                spawnEnemy(40, 4592, 28, 0, 0, 0);
                            }
                        } else if (stageIndex == 5) {
                            // Stage 5 auto-scrolls from 2960 to 3056; bossState becomes 0 at 2816
                            // and the boss spawns at 2992.
                            if (scrollX >= 2960 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[playerIndex][1] > 12) {
                                    players[playerIndex][1] -= 4;
                                }
                            }
                            // 2816 is a multiple of 4, so walking reaches it exactly.
                            if (scrollX == 2816) {
                                bossState = 0;
                            }
                            if (bossState == 0 && scrollX == 2992) {
                                bossState = 1;
                                spawnEnemy(29, 3250, 176, 1, 0, 0);
                            }
                        } else if (stageIndex == 6) {
                            // Stage 6 auto-scrolls from 3504 to 3568; the boss spawns at 3536 and
                            // bossState becomes 1 at the end.
                            if (scrollX >= 3504 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[playerIndex][1] > 12) {
                                    players[playerIndex][1] -= 4;
                                }
                            }
                            if (scrollX == stageLength[stageIndex]) {
                                bossState = 1;
                            }
                            if (bossState == -1 && scrollX == 3536) {
                                bossState = 0;
                                spawnEnemy(47, 3776, 112, 0, 0, 0);
                            }
                        } else if (stageIndex == 7) {
                            // Stage 7 has a first boss at 384, an auto-scroll from 432 to 512
                            // ending in bossState 1, and a final section from 2448.
                            if (bossState == -1 && scrollX == 384) {
                                bossState = 0;
                                spawnEnemy(30, 649, 0, 0, 0, 0);
                            } else if (scrollX >= 432 && scrollX < 512) {
                                scrollX += 4;
                                if (players[playerIndex][1] > 36) {
                                    players[playerIndex][1] -= 4;
                                }
                                if (scrollX == 512) {
                                    bossState = 1;
                                }
                            } else if (scrollX == 2448) {
                                // At 2448 bossState 3 is set, and the check below turns it into 4
                                // and spawns five enemies in the same frame.
                                bossState = 3;
                            } else if (scrollX >= 2464 && scrollX < stageLength[stageIndex]) {
                                // The final auto-scroll runs from 2464 to 2576 and ends in
                                // bossState 5.
                                scrollX += 4;
                                if (players[playerIndex][1] > 12) {
                                    players[playerIndex][1] -= 4;
                                }
                                if (scrollX == stageLength[stageIndex]) {
                                    bossState = 5;
                                }
                            }
                            // A challenge start at bossState 3 spawns this group on its first play
                            // frame.
                            if (bossState == 3) {
                                bossState = 4;
                                spawnEnemy(34, 2734, 85, 0, 0, 5);
                                spawnEnemy(35, 2726, 51, 0, -40, 0);
                                spawnEnemy(35, 2767, 51, 0, -44, 0);
                                spawnEnemy(35, 2726, 172, 1, -40, 0);
                                spawnEnemy(35, 2767, 172, 1, -44, 0);
                            }
                        }
                    }
                    // Stage 4 draws its particle layer over everything in the playfield.
                    if (stageIndex == 4) {
                        drawParticles(screenGraphics, 2, 240, 240, scrollX, 0, 0, 0);
                    }
                    if (!paused && !showingTip) {
                        // spawnTimer cycles 0 to spawnPeriod - 1, animFrame wraps at 24 and tick
                        // keeps counting, all frozen while paused or during a tip.
                        spawnTimer = (spawnTimer + 1) % spawnPeriod;
                        animFrame = (animFrame + 1) % 24;
                        tick++;
                    }
                    // After more than 155 clear frames, and once music has stopped when sound is
                    // on, the stage ends.
                    if (stageClear) {
                        if (stageIndex == 7) {
                            if (clearTimer > 131 + clearDelay && (soundLevel == 0 || soundLevel > 0 && musicStopped)) {
                                // After stage 7 a challenge records all 8 stages and opens the
                                // result screen, and a normal game goes to the ending.
                                if (challenge) {
                                    screenState = 13;
                                    challengeProgress = 8;
                                    bestStages = 8;
                                    firstFrame = true;
                                    challengePhase = 1;
                                } else {
                                    screenState = 12;
                                    firstFrame = true;
                                }
                                saveData();
                            }
                        } else if (clearTimer > 131 + clearDelay && (soundLevel == 0 || soundLevel > 0 && musicStopped)) {
                            // Other stages move on through stage select without free choice,
                            // keeping the player.
                            screenState = 11;
                            freeSelect = false;
                            nextStage = true;
                            firstFrame = true;
                            resetPlayer = false;
                            // Lives are capped at 99 before moving on.
                            if (players[playerIndex][0] > 99) {
                                players[playerIndex][0] = 99;
                            }
                            // The index wraps 7 to 0; unlockedStages only grows, e.g. clearing
                            // stage 2 makes it at least 4.
                            stageIndex = (stageIndex + 1) % 8;
                            stageCount++;
                            if (unlockedStages < stageIndex + 1) {
                                unlockedStages = stageIndex + 1;
                            }
                            saveData();
                        }
                    }
                    // The playfield translation is undone before borders and HUD are drawn in
                    // canvas coordinates.
                    screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0 - screenGraphics.getTranslateY());
                    screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                    screenGraphics.setColor(0);
                    // Black bars mask everything drawn outside the 240-wide area and above the
                    // playfield.
                    screenGraphics.fillRect(0, 0, offsetX, canvasHeight + 1);
                    screenGraphics.fillRect(offsetX + 240, 0, offsetX, canvasHeight + 1);
                    screenGraphics.fillRect(0, 0, canvasWidth, viewY);
                    // (canvasHeight - 240) / 2 + 240 equals offsetY + 280, the playfield bottom,
                    // when offsetY is not clamped to 0.
                    screenGraphics.fillRect(0, (canvasHeight - 240) / 2 + 240, canvasWidth, (canvasHeight - 240) / 2 + 1);
                    // Optional full overlay image 111, shaken with the playfield.
                    if (images[111] != null) {
                        directGraphics.drawImage(images[111], offsetX + (0 + shakeX), offsetY + (40 + shakeY), 20);
                    }
                    // The gauge shows when index 10 is 1, which stage loading sets, or always in
                    // stage 2; advanceGauge runs only while it shows.
                    if (players[playerIndex][10] == 1 || stageIndex == 2) {
                        drawGauge(directGraphics, 17 + offsetX, 23 + offsetY);
                        advanceGauge();
                    }
                    // HUD: lives, two weapon icons, a fixed icon and bombs along the top band.
                    drawRegion(directGraphics, 24, 29, 20, 70, 1, 6, 7, 0);
                    drawNumber(players[playerIndex][0], 40, 19, 2, 24, 7, 9);
                    drawRegion(directGraphics, 24, 76, 14, 78, 1, 4, 7, 0);
                    drawRegion(directGraphics, 24, 112, 14, 84, 1, 6, 7, 0);
                    for (int slot = 0; slot < 2; slot++) {
                        // Icon frame is 32 + 2 * (weapon % 10), plus 1 on alternate two-frame
                        // steps for the selected slot; e.g. weapon 3 selected shows 38 or 39.
                        int frame = 32 + (weapons[slot] % 10 << 1);
                        if (slot == weaponSlot) {
                            frame += animFrame / 2 % 2;
                        }
                        drawHudFrame(directGraphics, 2, frame, 97 + 36 * slot, 23, 0);
                    }
                    drawHudFrame(directGraphics, 2, 42, 195, 23, 0);
                    drawRegion(directGraphics, 24, 213, 20, 70, 1, 6, 7, 0);
                    // Bomb count beside its icon.
                    drawNumber(players[playerIndex][13], 224, 19, 1, 24, 7, 9);
                    if (challenge) {
                        // one tick is counted as 71 ms
                        int minutes = playTicks * 71 / 60000;
                        // Example: 1000 ticks are 71,000 ms, shown as 1 minute, 11 seconds and 0
                        // milliseconds.
                        int seconds = playTicks * 71 % 60000 / 1000;
                        int millis = playTicks * 71 % 1000;
                        drawNumber(minutes, 93, 286, 2, 28, 6, 8);
                        drawRegion(directGraphics, 28, 104, 286, 60, 0, 6, 8, 0);
                        drawNumber(seconds, 111, 286, 2, 28, 6, 8);
                        drawRegion(directGraphics, 28, 122, 286, 60, 0, 6, 8, 0);
                        drawNumber(millis, 129, 286, 3, 28, 6, 8);
                    }
                    // Pause overlays are drawn over the HUD in canvas coordinates.
                    if (paused) {
                        switch (pauseSubState) {
                            case 0:
                                directGraphics.drawImage(images[0], offsetX + 19, offsetY + 109, 20);
                                directGraphics.setColor(94, 93, 104);
                                // The highlight bar moves 12 pixels per row from y 123.
                                directGraphics.fillRect(offsetX + 21, offsetY + (123 + pauseCursor * 12), 196, 11);
                                drawRegion(directGraphics, 25, 96, 123, 0, 0, 59, 59, 0);
                                // Sound icon column (3 - soundLevel) * 12, matching the title's
                                // order.
                                drawRegion(directGraphics, 25, 132, 135, (3 - soundLevel) * 12, 60, 12, 12, 0);
                                break;
                            // Sub-state 1 blacks the whole canvas and centres image 9 on it.
                            case 1:
                                directGraphics.setColor(0);
                                directGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                                directGraphics.drawImage(images[9], (canvasWidth - images[9].getWidth()) / 2,
                                        (canvasHeight - images[9].getHeight()) / 2, 0);
                                break;
                            // Confirmation boxes for sub-states 2 and 3 differ only in the middle
                            // label.
                            case 2:
                                directGraphics.drawImage(images[0], offsetX + 19, offsetY + 109, 20);
                                drawRegion(directGraphics, 25, 80, 145, 0, 72, 24, 11, 0);
                                drawRegion(directGraphics, 25, 104, 145, 0, 36, 59, 12, 0);
                                drawRegion(directGraphics, 25, 164, 145, 24, 72, 5, 11, 0);
                                break;
                            case 3:
                                directGraphics.drawImage(images[0], offsetX + 19, offsetY + 109, 20);
                                drawRegion(directGraphics, 25, 80, 145, 0, 72, 24, 11, 0);
                                drawRegion(directGraphics, 25, 104, 145, 0, 48, 48, 12, 0);
                                drawRegion(directGraphics, 25, 152, 145, 24, 72, 5, 11, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    // loadImage is called for slot 27 on every frame the tip shows, and each tip
                    // has its own box position.
                    if (showingTip) {
                        // Tip files are numbered from 1: tipIndex 0 uses p27_1.
                        loadImage(27, "/menu/p27_" + (tipIndex + 1) + ".png");
                        switch (tipIndex) {
                            case 0:
                                directGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                directGraphics.drawImage(images[27], offsetX + 51, offsetY + 145, 20);
                                break;
                            case 1:
                                directGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                directGraphics.drawImage(images[27], offsetX + 51, offsetY + 152, 20);
                                break;
                            case 2:
                                directGraphics.drawImage(images[0], offsetX + 20, offsetY + 90, 20);
                                directGraphics.drawImage(images[27], offsetX + 51, offsetY + 122, 20);
                                // Tips 2, 4 and 5 add a pair of arrows that blink every 3 paints.
                                if (frameCount / 3 % 2 == 0) {
                                    drawRegion(directGraphics, 26, 200, 203, 0, 0, 6, 24, 0);
                                    drawRegion(directGraphics, 26, 220, 203, 0, 0, 6, 24, 2);
                                }
                                break;
                            case 3:
                                directGraphics.drawImage(images[0], offsetX + 20, offsetY + 195, 20);
                                directGraphics.drawImage(images[27], offsetX + 51, offsetY + 227, 20);
                                break;
                            case 4:
                                directGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                directGraphics.drawImage(images[27], offsetX + 51, offsetY + 145, 20);
                                if (frameCount / 3 % 2 == 0) {
                                    drawRegion(directGraphics, 26, 70, 10, 0, 0, 6, 24, 0);
                                    drawRegion(directGraphics, 26, 146, 10, 0, 0, 6, 24, 2);
                                }
                                break;
                            case 5:
                                directGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                directGraphics.drawImage(images[27], offsetX + 51, offsetY + 152, 20);
                                if (frameCount / 3 % 2 == 0) {
                                    drawRegion(directGraphics, 26, 179, 11, 0, 0, 6, 24, 0);
                                    drawRegion(directGraphics, 26, 228, 11, 0, 0, 6, 24, 2);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Soft-key icons: one icon during play, two while paused or showing a tip,
                    // none after the clear.
                    if (!stageClear) {
                        if (!paused && !showingTip) {
                            drawRegion(directGraphics, 1, 0, 301, 38, 0, 19, 18, 0);
                        } else {
                            drawRegion(directGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                            drawRegion(directGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                        }
                    }
                    // The flash covers the HUD as well, and updateCollisions runs after all
                    // drawing of the frame.
                    if (!paused && !showingTip) {
                        if (flashTimer % 2 == 1) {
                            directGraphics.setColor(255, 255, 255);
                            directGraphics.fillRect(offsetX + 0, offsetY + 0, 240, 320);
                        }
                        updateCollisions();
                        if (flashTimer > 0) {
                            flashTimer--;
                        }
                    }
                    long elapsed = System.currentTimeMillis() - lastTime;
                    lastTime = System.currentTimeMillis();
                    // The clip is restored for the next frame's full-canvas fill.
                    directGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                    break;
                }
                // Loading text: drawn for one frame, then state 15 loads the stage on the next
                // paint, so the text is on screen during that load.
                case 8:
                    directGraphics.setColor(0, 0, 0);
                    directGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    directGraphics.setColor(255, 255, 255);
                    // The shift binds after the subtraction, so the x is (canvasWidth - text
                    // width) / 2.
                    directGraphics.drawString("\u8f7d\u5165\u4e2d...",
                            canvasWidth - font.stringWidth("\u8f7d\u5165\u4e2d...") >> 1, canvasHeight - fontHeight >> 1, 0);
                    screenState = 15;
                    break;
                // Logo sequence on a white background; each missing image is loaded once and load
                // failures are ignored.
                case 9:
                    if (firstFrame) {
                        try {
                            if (logoImages == null) {
                                logoImages = new Image[4];
                            }
                            if (logoImages[0] == null) {
                                logoImages[0] = Image.createImage("/l0");
                            }
                            if (logoImages[1] == null) {
                                logoImages[1] = Image.createImage("/l1");
                            }
                            if (logoImages[2] == null) {
                                logoImages[2] = Image.createImage("/l2");
                            }
                            if (logoImages[3] == null) {
                                logoImages[3] = Image.createImage("/l3");
                            }
                        } catch (Exception e) {}
                        stateTimer = 0;
                        animFrame = 0;
                        firstFrame = false;
                    }
                    // Logos change every 2 frames: 0 at frames 2–3, 1 at 4–5, 2 at 6–7 and 3 from
                    // frame 8 on.
                    if (stateTimer == 2) {
                        animFrame = 0;
                    } else if (stateTimer == 4) {
                        animFrame = 1;
                    } else if (stateTimer == 6) {
                        animFrame = 2;
                    } else if (stateTimer == 8) {
                        animFrame = 3;
                    }
                    // Nothing is drawn on frames 0 and 1.
                    if (stateTimer >= 2) {
                        directGraphics.drawImage(logoImages[animFrame], canvasWidth - logoImages[animFrame].getWidth() >> 1,
                                canvasHeight - logoImages[animFrame].getHeight() >> 1, 0);
                    }
                    stateTimer++;
                    // At frame 18 saved data is loaded, the logo images are released and the title
                    // opens.
                    if (stateTimer == 18) {
                        loadSaveData();
                        screenState = 1;
                        logoImages[0] = null;
                        logoImages[1] = null;
                        logoImages[2] = null;
                        logoImages[3] = null;
                        firstFrame = true;
                    }
                    break;
                // Stage select. stagePoints holds each stage's map position, indexed by stage.
                case 11: {
                    int[][] stagePoints = {{107, 134}, {137, 124}, {126, 116}, {118, 102}, {105, 102}, {92, 99},
                            {74, 98}, {54, 93}};
                    if (firstFrame) {
                        selectedStage = 0;
                        // Stage art from slot 39 up is freed before the map images load.
                        for (int i = 39; i < 113; i++) {
                            images[i] = null;
                        }
                        System.gc();
                        for (int i = 10; i < 16; i++) {
                            loadImage(i, "/menu/p" + i + ".png");
                        }
                        loadImage(28, "/menu/p28.png");
                        // All eight preview images load only for free choice; otherwise only the
                        // current stage's preview is loaded.
                        if (freeSelect) {
                            for (int i = 16; i <= 23; i++) {
                                loadImage(i, "/menu/p" + i + ".png");
                            }
                        } else {
                            loadImage(16 + stageIndex, "/menu/p" + (16 + stageIndex) + ".png");
                            selectedStage = stageIndex;
                        }
                        stateTimer = 0;
                        menuIndex = 0;
                        firstFrame = false;
                        // Positions are stored times 256 for sub-pixel motion; e.g. stage 0 starts
                        // the cursor at (27392, 34304).
                        cursorX = stagePoints[selectedStage][0] << 8;
                        cursorY = stagePoints[selectedStage][1] << 8;
                    }
                    int rightNudge = 0;
                    int leftNudge = 0;
                    // Free choice: left and right step through unlocked stages, and the cursor
                    // eases toward the new point.
                    if (freeSelect) {
                        int previousStage = selectedStage;
                        if (isKey(4, true)) {
                            // Wraps within unlocked stages; e.g. with 3 unlocked, left from 0
                            // gives 2.
                            selectedStage = (selectedStage + unlockedStages - 1) % unlockedStages;
                            leftNudge = -3;
                        } else if (isKey(8, true)) {
                            selectedStage = (selectedStage + 1) % unlockedStages;
                            rightNudge = 3;
                        }
                        if (previousStage != selectedStage) {
                            // Initial velocity is 2/5 of the distance and the acceleration a fifth
                            // of that, reversed. Example: 20 pixels (5120) gives 2048 and -409;
                            // four steps cover 4922 and the last frame snaps to the point.
                            cursorVelX = ((stagePoints[selectedStage][0] << 8) - cursorX << 1) / 5;
                            cursorVelY = ((stagePoints[selectedStage][1] << 8) - cursorY << 1) / 5;
                            cursorAccX = (0 - cursorVelX) / 5;
                            cursorAccY = (0 - cursorVelY) / 5;
                            cursorSteps = 5;
                        }
                        // The half-acceleration term averages each step's speed before the
                        // velocity changes.
                        if (cursorSteps > 1) {
                            cursorX += cursorVelX + cursorAccX / 2;
                            cursorY += cursorVelY + cursorAccY / 2;
                            cursorVelX += cursorAccX;
                            cursorVelY += cursorAccY;
                            cursorSteps--;
                        } else {
                            // Holding the exact point keeps the cursor on the stage when nothing
                            // changes.
                            cursorX = stagePoints[selectedStage][0] << 8;
                            cursorY = stagePoints[selectedStage][1] << 8;
                        }
                        // Key 512 returns to the title; key 16 or 256 loads the chosen stage
                        // through the loading text.
                        if (!isKey(16, true) && !isKey(256, true)) {
                            if (isKey(512, true)) {
                                screenState = 1;
                                firstFrame = true;
                            }
                        } else {
                            loadStep = 0;
                            stageIndex = selectedStage;
                            screenState = 8;
                            firstFrame = true;
                        }
                    } else if (stateTimer++ >= 30) {
                        // Without free choice the current stage is shown until stateTimer reaches
                        // 30, then loading starts.
                        screenState = 8;
                        firstFrame = true;
                    }
                    directGraphics.drawImage(images[10], offsetX + 7, offsetY + 7, 20);
                    // The map and everything placed on it are drawn 8 pixels lower.
                    int mapTop = 8;
                    directGraphics.drawImage(images[12], offsetX + 3, offsetY + (43 + mapTop), 20);
                    // One marker per unlocked stage.
                    for (int i = 0; i < unlockedStages; i++) {
                        directGraphics.drawImage(images[14], offsetX + (stagePoints[i][0] - 4),
                                offsetY + (stagePoints[i][1] - 4 + mapTop), 20);
                    }
                    directGraphics.setColor(255, 255, 255);
                    // Crosshair lines run through the cursor across and down the map.
                    directGraphics.drawLine(offsetX + 7, offsetY + ((cursorY >> 8) + mapTop), offsetX + 230,
                            offsetY + ((cursorY >> 8) + mapTop));
                    directGraphics.drawLine(offsetX + (cursorX >> 8), offsetY + (58 + mapTop), offsetX + (cursorX >> 8),
                            offsetY + (200 + mapTop));
                    // The cursor sprite is 34x34, centred 16 pixels up and left of the point, and
                    // blinks every 2 paints.
                    drawRegion(directGraphics, 13, (cursorX >> 8) - 16, (cursorY >> 8) - 16 + mapTop,
                            frameCount / 2 % 2 * 34, 0, 34, 34, 0);
                    directGraphics.drawImage(images[16 + selectedStage], offsetX + 44, offsetY + 231, 20);
                    drawRegion(directGraphics, 11, 15, 16, 96, 0, 11, 11, 0);
                    // The stage number digit comes from column 12 * selectedStage, and the switch
                    // below adds each stage's own label.
                    drawRegion(directGraphics, 11, 27, 16, 12 * selectedStage, 0, 11, 11, 0);
                    drawRegion(directGraphics, 11, 39, 16, 0, 12, 11, 11, 0);
                    switch (selectedStage) {
                        case 0:
                            drawRegion(directGraphics, 11, 63, 16, 12, 12, 24, 11, 0);
                            break;
                        case 1:
                            drawRegion(directGraphics, 11, 63, 16, 36, 12, 24, 11, 0);
                            drawRegion(directGraphics, 11, 87, 16, 0, 0, 11, 11, 0);
                            break;
                        case 2:
                            drawRegion(directGraphics, 11, 63, 16, 60, 12, 24, 11, 0);
                            break;
                        case 3:
                            drawRegion(directGraphics, 11, 63, 16, 36, 12, 24, 11, 0);
                            drawRegion(directGraphics, 11, 87, 16, 12, 0, 11, 11, 0);
                            break;
                        case 4:
                            drawRegion(directGraphics, 11, 63, 16, 84, 12, 23, 11, 0);
                            break;
                        case 5:
                            drawRegion(directGraphics, 11, 63, 16, 0, 24, 36, 11, 0);
                            break;
                        case 6:
                            drawRegion(directGraphics, 11, 63, 16, 36, 24, 24, 11, 0);
                            break;
                        case 7:
                            drawRegion(directGraphics, 11, 63, 16, 60, 24, 47, 11, 0);
                            break;
                        default:
                            break;
                    }
                    drawRegion(directGraphics, 11, 15, 32, 0, 36, 48, 11, 0);
                    drawNumber(players[playerIndex][0], 70, 34, 2, 28, 6, 8);
                    drawRegion(directGraphics, 11, 123, 16, 48, 36, 24, 11, 0);
                    drawNumber(score, 165, 18, 7, 28, 6, 8);
                    drawRegion(directGraphics, 11, 123, 32, 72, 36, 35, 11, 0);
                    drawNumber(highScore, 165, 34, 7, 28, 6, 8);
                    // Arrows and both soft-key icons appear only for free choice; the arrows nudge
                    // 3 pixels in the direction pressed.
                    if (freeSelect) {
                        directGraphics.drawImage(images[15], offsetX + (212 + rightNudge), offsetY + 254, 20);
                        drawRegion(directGraphics, 15, 16 + leftNudge, 254, 0, 0, 12, 17, 2);
                        drawRegion(directGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                        drawRegion(directGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    }
                    break;
                }
                // Ending. The first frame frees images, loads the ending images and sets
                // clearTimer to 132, so the scene starts at once.
                case 12:
                    animFrame = (animFrame + 1) % 24;
                    // Load failures are ignored, as elsewhere.
                    if (firstFrame) {
                        try {
                            releaseImages();
                            for (int i = 34; i <= 37; i++) {
                                loadImage(i, "/cmd/p" + (i - 31) + ".png");
                            }
                            for (int i = 102; i < 111; i++) {
                                loadImage(i, "/end/p" + (i - 102) + ".png");
                            }
                        } catch (Exception e) {}
                        firstFrame = false;
                        clearTimer = 132;
                    }
                    viewX = offsetX;
                    viewY = offsetY + 40;
                    screenGraphics.translate(viewX + shakeX - screenGraphics.getTranslateX(),
                            viewY + shakeY - screenGraphics.getTranslateY());
                    // The same playfield translation as in play is used, with the same border
                    // masking at the end.
                    if (clearTimer > 131) {
                        screenGraphics.drawImage(images[107], 0, 0, 20);
                        screenGraphics.drawImage(images[108 + animFrame / 3 % 3], 0, 123, 20);
                        // Up to frame 148 image 103 is shown, later image 104 with images 105 and
                        // 106 alternating beside it.
                        if (clearTimer <= 148) {
                            screenGraphics.drawImage(images[103], 56, 113, 20);
                        } else {
                            screenGraphics.drawImage(images[104], 56, 118, 20);
                            if (animFrame / 2 % 3 == 1) {
                                screenGraphics.drawImage(images[105], 120, 118, 20);
                            } else if (animFrame / 2 % 3 == 2) {
                                screenGraphics.drawImage(images[106], 120, 118, 20);
                            }
                        }
                        // All ending spawns are raised 25 pixels and placed relative to scrollX.
                        int yOffset = -25;
                        // A series of spawnEnemy calls at fixed frames from 132 to 152, with song
                        // 3 at 142 and song 12 at 200.
                        if (clearTimer == 132) {
                            spawnEnemy(37, scrollX + 112, 144 + yOffset, 6, 0, 0);
                        } else if (clearTimer == 142) {
                            queueSong(3);
                            spawnEnemy(6, scrollX + 80, 128 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 144) {
                            spawnEnemy(6, scrollX + 144, 128 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 96, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 146) {
                            spawnEnemy(6, scrollX + 64, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 147) {
                            spawnEnemy(6, scrollX + 96, 144 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 176, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 149) {
                            spawnEnemy(6, scrollX + 112, 128 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 128, 144 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 144, 128 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 151) {
                            spawnEnemy(6, scrollX + 160, 144 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 112, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 152) {
                            spawnEnemy(6, scrollX + 144, 144 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 64, 144 + yOffset, 0, 0, 0);
                            spawnEnemy(6, scrollX + 96, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 200) {
                            queueSong(12);
                        } else if (clearTimer > 210 && gameFinished == 0) {
                            directGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                        }
                        // From frame 211 key 16 returns to the title with all stages unlocked and
                        // gameFinished set.
                        if (clearTimer > 210 && isKey(16, true)) {
                            screenState = 1;
                            gameFinished = 1;
                            nextStage = true;
                            firstFrame = true;
                            resetPlayer = false;
                            if (players[playerIndex][0] > 99) {
                                players[playerIndex][0] = 99;
                            }
                            stageIndex = (stageIndex + 1) % 8;
                            stageCount++;
                            // Finishing the game opens every stage, which also unlocks the
                            // challenge entry.
                            unlockedStages = 8;
                        }
                    }
                    // Sprites are drawn every frame of the ending.
                    drawSprites();
                    clearTimer++;
                    // Translation reset and border masking, as at the end of play.
                    screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0 - screenGraphics.getTranslateY());
                    screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, offsetX, canvasHeight + 1);
                    screenGraphics.fillRect(offsetX + 240, 0, offsetX, canvasHeight + 1);
                    screenGraphics.fillRect(0, 0, canvasWidth, viewY);
                    screenGraphics.fillRect(0, (canvasHeight - 240) / 2 + 240, canvasWidth, (canvasHeight - 240) / 2 + 1);
                    break;
                // Challenge screen. Phase 0 shows the stored record and starts a run; phase 1
                // shows the result of the finished run.
                case 13:
                    if (firstFrame) {
                        // Phase 1 frees stage art and compares the run: below 8 stages only the
                        // count competes, all 8 compete on time; a new record is saved.
                        if (challengePhase == 1) {
                            releaseImages();
                            for (int i = 31; i < 113; i++) {
                                images[i] = null;
                            }
                            System.gc();
                            newRecord = false;
                            if (challengeProgress < 8) {
                                if (challengeProgress > bestStages) {
                                    bestStages = challengeProgress;
                                    newRecord = true;
                                }
                            } else if (bestTime == 0 || playTicks < bestTime) {
                                // A lower tick count wins; bestTime 0 means no time exists yet, so
                                // any full run sets it.
                                bestTime = playTicks;
                                newRecord = true;
                            }
                            if (newRecord) {
                                saveData();
                            }
                        }
                        // Menu images needed here are loaded again, since play released them.
                        loadImage(8, "/menu/p8.png");
                        loadImage(0, "/menu/p0.png");
                        loadImage(29, "/menu/p29.png");
                        loadImage(28, "/menu/p28.png");
                        loadImage(1, "/menu/p1.png");
                        firstFrame = false;
                    }
                    directGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    directGraphics.drawImage(images[0], offsetX + 20, offsetY + 105, 20);
                    // Phase 0 shows the best time, or the best stage count while no time exists.
                    if (challengePhase == 0) {
                        drawRegion(directGraphics, 29, 90, 130, 0, 0, 56, 12, 0);
                        if (bestTime == 0) {
                            drawRegion(directGraphics, 29, 76, 154, 0, 12, 26, 12, 0);
                            drawNumber(bestStages, 108, 156, 1, 28, 6, 8);
                            drawRegion(directGraphics, 29, 120, 154, 28, 12, 46, 12, 0);
                        } else {
                            int minutes = bestTime * 71 / 60000;
                            int seconds = bestTime * 71 % 60000 / 1000;
                            int millis = bestTime * 71 % 1000;
                            drawNumber(minutes, 93, 156, 2, 28, 6, 8);
                            drawRegion(directGraphics, 28, 104, 156, 60, 0, 6, 8, 0);
                            drawNumber(seconds, 111, 156, 2, 28, 6, 8);
                            drawRegion(directGraphics, 28, 122, 156, 60, 0, 6, 8, 0);
                            drawNumber(millis, 129, 156, 3, 28, 6, 8);
                        }
                    } else if (challengePhase == 1) {
                        // Phase 1 shows a new-record label or a plain one, then the count or time
                        // of this run.
                        if (newRecord) {
                            drawRegion(directGraphics, 29, 46, 130, 0, 24, 84, 11, 0);
                            drawRegion(directGraphics, 29, 132, 130, 0, 0, 66, 12, 0);
                        } else {
                            drawRegion(directGraphics, 29, 106, 130, 28, 0, 28, 12, 0);
                        }
                        if (challengeProgress < 8) {
                            drawRegion(directGraphics, 29, 76, 154, 0, 12, 26, 12, 0);
                            drawNumber(challengeProgress, 108, 156, 1, 28, 6, 8);
                            drawRegion(directGraphics, 29, 120, 154, 28, 12, 46, 12, 0);
                        } else {
                            int minutes = playTicks * 71 / 60000;
                            int seconds = playTicks * 71 % 60000 / 1000;
                            int millis = playTicks * 71 % 1000;
                            drawNumber(minutes, 93, 156, 2, 28, 6, 8);
                            drawRegion(directGraphics, 28, 104, 156, 60, 0, 6, 8, 0);
                            drawNumber(seconds, 111, 156, 2, 28, 6, 8);
                            drawRegion(directGraphics, 28, 122, 156, 60, 0, 6, 8, 0);
                            drawNumber(millis, 129, 156, 3, 28, 6, 8);
                        }
                    }
                    // Phase 0 shows both soft-key icons, phase 1 only one.
                    if (challengePhase == 0) {
                        drawRegion(directGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                        drawRegion(directGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    } else {
                        drawRegion(directGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                    }
                    // Key 16 or 256 starts a run, key 512 returns to the title.
                    if (challengePhase == 0) {
                        if (!isKey(256, true) && !isKey(16, true)) {
                            if (isKey(512, true)) {
                                screenState = 1;
                            }
                            break;
                        }
                        // A run starts at stage 0 through stage select without free choice, with
                        // its counters cleared.
                        challengePhase = 1;
                        screenState = 11;
                        freeSelect = false;
                        challenge = true;
                        stageIndex = 0;
                        // Challenge runs give exactly one life.
                        players[playerIndex][0] = 1;
                        firstFrame = true;
                        challengeProgress = 0;
                        playTicks = 0;
                        break;
                    }
                    // In phase 1, key 16 or 256 returns to the title.
                    if (challengePhase == 1 && (isKey(16, true) || isKey(256, true))) {
                        screenState = 1;
                        firstFrame = true;
                    }
                    break;
                // Exit confirmation: one centred line of text over image 8; key 256 goes to dialog
                // -103 and key 512 back to the title.
                case 14:
                    if (firstFrame) {
                        firstFrame = false;
                    }
                    directGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    directGraphics.setColor(255, 255, 255);
                    directGraphics.drawString("\u786e\u8ba4\u9000\u51fa\u6e38\u620f?",
                            canvasWidth - font.stringWidth("\u786e\u8ba4\u9000\u51fa\u6e38\u620f?") >> 1,
                            canvasHeight - fontHeight >> 1, 0);
                    drawRegion(directGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                    drawRegion(directGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    if (isKey(256, true)) {
                        screenState = -103;
                        break;
                    }
                    if (isKey(512, true)) {
                        screenState = 1;
                    }
                    break;
                // Stage loading, done in one frame: images are freed, HUD and command images and
                // sprites 0–11 and 21 are loaded, then the stage's sprites, layers, terrain and
                // enemy table. Any load exception is swallowed, so the reset below still runs.
                case 15:
                    if (firstFrame) {
                        try {
                            // The time-display images load only for challenge runs.
                            releaseImages();
                            loadImage(24, "/menu/p24.png");
                            loadImage(25, "/menu/p25.png");
                            if (challenge) {
                                loadImage(29, "/menu/p29.png");
                                loadImage(28, "/menu/p28.png");
                            }
                            // Slots 31–38 load /cmd/p0 to p7.
                            for (int i = 31; i < 39; i++) {
                                loadImage(i, "/cmd/p" + (i - 31) + ".png");
                            }
                            for (int i = 0; i <= 11; i++) {
                                sprites[i] = loadSprite("/spr/s" + i, true);
                            }
                            // Sprites 12–20 load only for the stages whose branches name them.
                            if (stageIndex != 1 && stageIndex != 3 && stageIndex != 7) {
                                sprites[12] = loadSprite("/spr/s12", true);
                                sprites[13] = loadSprite("/spr/s13", true);
                            }
                            if (stageIndex == 0 || stageIndex == 2) {
                                sprites[14] = loadSprite("/spr/s14", true);
                                sprites[15] = loadSprite("/spr/s15", true);
                                sprites[16] = loadSprite("/spr/s16", true);
                            }
                            if (stageIndex == 4 || stageIndex == 2) {
                                sprites[17] = loadSprite("/spr/s17", true);
                            }
                            if (stageIndex == 4 || stageIndex == 2 || stageIndex == 6) {
                                sprites[18] = loadSprite("/spr/s18", true);
                                sprites[19] = loadSprite("/spr/s19", true);
                            }
                            if (stageIndex == 4 || stageIndex == 5 || stageIndex == 6) {
                                sprites[20] = loadSprite("/spr/s20", true);
                            }
                            sprites[21] = loadSprite("/spr/s21", true);
                            if (stageIndex == 1 || stageIndex == 3) {
                                sprites[22] = loadSprite("/spr/s22", true);
                            }
                            if (stageIndex == 0) {
                                loadImage(26, "/menu/p26.png");
                                // Stage 0 layers: 1456 bytes (7 x 208), 1664 (8 x 208), 148 (2 x
                                // 74) and 324 (3 x 108).
                                layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 1456);
                                layer1 = loadBytes("/st" + (stageIndex + 1) + "/bg1", 1664);
                                layer2 = loadBytes("/st" + (stageIndex + 1) + "/bg2", 148);
                                layer3 = loadBytes("/st" + (stageIndex + 1) + "/bg3", 324);
                                // Terrain comes from the pz1 file at 3120 bytes.
                                terrain = loadBytes("/st" + (stageIndex + 1) + "/pz1", 3120);
                                // enemyFlags gets one entry per enemy of the stage before
                                // loadTable reads the be1 table.
                                enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                loadTable("/st" + (stageIndex + 1) + "/be1", 2);
                                decor0 = loadBytes("/st" + (stageIndex + 1) + "/m0", 4734);
                                decor1 = loadBytes("/st" + (stageIndex + 1) + "/m1", 1146);
                                decor2 = loadBytes("/st" + (stageIndex + 1) + "/m2", 1602);
                                decor3 = loadBytes("/st" + (stageIndex + 1) + "/m3", 408);
                                decor4 = loadBytes("/st" + (stageIndex + 1) + "/m4", 2088);
                                decor5 = loadBytes("/st" + (stageIndex + 1) + "/m5", 558);
                                decor6 = loadBytes("/st" + (stageIndex + 1) + "/m6", 594);
                                decor7 = loadBytes("/st" + (stageIndex + 1) + "/m7", 90);
                                decor8 = loadBytes("/st" + (stageIndex + 1) + "/m8", 768);
                                // Decor state restarts at 0 with each load.
                                for (int i = 0; i < decorState.length; i++) {
                                    decorState[i][0] = 0;
                                }
                                for (int i = 39; i < 55; i++) {
                                    loadImage(i, "/st1/p" + (i - 39) + ".png");
                                }
                                for (int i = 23; i < 28; i++) {
                                    sprites[i] = loadSprite("/spr/s" + i, true);
                                }
                                // Stage 0 needs both three-int scroll records for its cached
                                // layers.
                                farScroll = new int[3];
                                nearScroll = new int[3];
                            } else if (stageIndex != 1 && stageIndex != 3) {
                                // Stage 2 uses two layers and terrain of 2040 bytes each, and
                                // stage images into slots 68–75.
                                if (stageIndex == 2) {
                                    layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 2040);
                                    layer1 = loadBytes("/st" + (stageIndex + 1) + "/bg1", 2040);
                                    nearScroll = new int[3];
                                    farScroll = new int[3];
                                    terrain = loadBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 2040);
                                    enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                    loadTable("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 68; i < 76; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 68) + ".png");
                                    }
                                    for (int i = 43; i < 49; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 4) {
                                    // Stage 4 layer0 and terrain are both 4470 bytes, 15 rows of
                                    // 298; layer1 is the 32-byte animated block.
                                    layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 4470);
                                    layer1 = loadBytes("/st" + (stageIndex + 1) + "/bg1", 32);
                                    terrain = loadBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 4470);
                                    enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                    loadTable("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 78; i < 86; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 78) + ".png");
                                    }
                                    loadImage(51, "/st1/p12.png");
                                    for (int i = 49; i < 54; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                    // Stage 4 also prepares the particles drawn over its
                                    // playfield.
                                    initParticles(2, 240);
                                } else if (stageIndex == 5) {
                                    layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 3090);
                                    terrain = loadBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 3090);
                                    enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                    loadTable("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 86; i < 89; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 86) + ".png");
                                    }
                                    for (int i = 54; i < 57; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 6) {
                                    layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 3570);
                                    terrain = loadBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 3570);
                                    enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                    loadTable("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 89; i < 93; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 89) + ".png");
                                    }
                                    for (int i = 57; i < 60; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 7) {
                                    // Stage 7 layer0 is the 60-byte pattern for image 101, and
                                    // layer1 and terrain are 15 rows of 176.
                                    layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 60);
                                    layer1 = loadBytes("/st" + (stageIndex + 1) + "/bg1", 2640);
                                    terrain = loadBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 2640);
                                    enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                    loadTable("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 94; i < 101; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 94) + ".png");
                                    }
                                    for (int i = 60; i < 67; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                }
                            } else {
                                // Room stages: a 225-byte base room, four 70-byte inset layers and
                                // a 120-byte kind-4 layer.
                                layer0 = loadBytes("/st" + (stageIndex + 1) + "/bg0", 225);
                                layer1 = loadBytes("/st" + (stageIndex + 1) + "/bg1", 70);
                                layer2 = loadBytes("/st" + (stageIndex + 1) + "/bg2", 70);
                                layer3 = loadBytes("/st" + (stageIndex + 1) + "/bg3", 70);
                                layer4 = loadBytes("/st" + (stageIndex + 1) + "/bg4", 70);
                                layer5 = loadBytes("/st" + (stageIndex + 1) + "/bg5", 120);
                                // Room terrain is not read as bytes but allocated with one entry
                                // per room, 21 or 33, before loadTable reads the pz table.
                                terrain = new byte[stageLength[stageIndex]];
                                loadTable("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 1);
                                enemyFlags = new int[stageEnemyCounts[stageIndex]];
                                loadTable("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                for (int i = 58; i < 66; i++) {
                                    loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 58) + ".png");
                                }
                                // Stage 3 needs one more image for its kind-4 room foreground.
                                if (stageIndex == 3) {
                                    loadImage(67, "/st" + (stageIndex + 1) + "/p7.png");
                                }
                                for (int i = 28; i < 35; i++) {
                                    sprites[i] = loadSprite("/spr/s" + i, true);
                                }
                                if (stageIndex == 1) {
                                    for (int i = 35; i < 39; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 3) {
                                    for (int i = 39; i < 43; i++) {
                                        sprites[i] = loadSprite("/spr/s" + i, true);
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        // Per-stage reset: the player faces larger x, boss and step state are
                        // cleared, the gauge is on and the room event is unarmed.
                        players[playerIndex][4] = 0;
                        players[playerIndex][5] = 0;
                        bossState = -1;
                        stageStep = 0;
                        stateTimer = -1;
                        stageStarted = true;
                        levelFlag = false;
                        players[playerIndex][10] = 1;
                        // Stage 2 starts at the bottom, scrollX 1936, and scrolls toward 0;
                        // cacheOffset 240 and nearScroll seeded with the start mean the first
                        // frame sees no column change.
                        if (stageIndex == 2) {
                            scrollX = 1936;
                            lastScroll = 1936;
                            cacheOffset = 240;
                            nearScroll[0] = nearScroll[1] = scrollX;
                            nearScroll[2] = cacheOffset;
                        } else {
                            // Every other stage starts at scroll 0 with an empty cache offset.
                            scrollX = 0;
                            lastScroll = 0;
                            cacheOffset = 0;
                        }
                        // Enemy spawning starts at the first table entry, and the exit is closed
                        // until a room opens it.
                        enemyCursor = 0;
                        canEnter = false;
                        // respawnPlayer runs after the scroll is set, with resetPlayer as the
                        // earlier state left it.
                        respawnPlayer();
                        bulletCount = 0;
                        // All 15 bullets and 60 effects are cleared through their first or sixth
                        // field.
                        for (int i = 0; i < 15; i++) {
                            bullets[i * 9] = 0;
                        }
                        for (int i = 0; i < 60; i++) {
                            effects[i * 12 + 6] = -1;
                        }
                        effectCount = 0;
                        lockedEnemy = -1;
                        lockedBullet = -1;
                        spawnTimer = 0;
                        // Example: stageCount 9 gives 72 - (2 << 3) = 56 frames, and from
                        // stageCount 24 the floor of 24 applies.
                        spawnPeriod = 72 - (stageCount / 4 << 3);
                        if (spawnPeriod < 24) {
                            spawnPeriod = 24;
                        }
                        // The clear script and pause state start fresh for each stage.
                        stageClear = false;
                        clearTimer = 0;
                        // The stage's start song is queued, and the challenge branch below may
                        // queue song 19 after it.
                        queueSong(stageStartSongs[stageIndex]);
                        animFrame = 0;
                        holdJump = false;
                        holdFire = false;
                        playerAlive = false;
                        pendingEvent = false;
                        paused = false;
                        pauseCursor = 0;
                        firstFrame = false;
                        // Challenge starts move scrollX, enemyCursor and bossState to just before
                        // each boss so the run skips the stage body.
                        if (challenge) {
                            // time attack starts every stage right before its boss
                            if (stageIndex == 0) {
                                // Stage 0 starts at 2972, 4 pixels before the 2976 auto-scroll
                                // point.
                                scrollX = 2972;
                                lastScroll = 2972;
                                cacheOffset = 0;
                                enemyCursor = 22;
                                // Both scroll records are set to the start so the caches are built
                                // at this position.
                                farScroll[0] = nearScroll[0] = scrollX;
                                farScroll[1] = nearScroll[1] = lastScroll;
                            } else if (stageIndex == 1) {
                                // Room stages start in a room given by scrollX and queue song 19.
                                scrollX = 20;
                                enemyCursor = 13;
                                queueSong(19);
                            } else if (stageIndex == 3) {
                                scrollX = 32;
                                enemyCursor = 24;
                                queueSong(19);
                            } else if (stageIndex == 2) {
                                // Stage 2 starts at the top, scrollX 0, where its boss triggers on
                                // the first frame.
                                scrollX = 0;
                                lastScroll = 0;
                                cacheOffset = 240;
                                enemyCursor = 27;
                            } else if (stageIndex == 4) {
                                // Stage 4 starts 4 pixels before its 4480 auto-scroll point.
                                scrollX = 4476;
                                lastScroll = 4476;
                                cacheOffset = 0;
                                enemyCursor = 34;
                            } else if (stageIndex == 5) {
                                scrollX = 2956;
                                lastScroll = 2956;
                                cacheOffset = 0;
                                enemyCursor = 35;
                                // Stage 5 starts with bossState 0, so the boss spawns at 2992.
                                bossState = 0;
                            } else if (stageIndex == 6) {
                                scrollX = 3488;
                                lastScroll = 3488;
                                cacheOffset = 0;
                                enemyCursor = 66;
                                // Stage 6 starts at 3488, before the 3536 spawn point, with
                                // bossState -1.
                                bossState = -1;
                            } else if (stageIndex == 7) {
                                scrollX = 2460;
                                lastScroll = 2460;
                                cacheOffset = 0;
                                enemyCursor = 28;
                                // Stage 7 starts with bossState 3, so the final group spawns at
                                // once.
                                bossState = 3;
                            }
                        }
                        // Flash state and pending input are cleared so nothing carries into the
                        // first play frame.
                        flashTimer = 0;
                        clearKeys();
                    }
                    // Every path through this state enters play; its first play frame is drawn on
                    // the next paint.
                    screenState = 7;
                    break;
                // About page: the image loads once and is centred; key 512 releases it and returns
                // to the title.
                case 16:
                    if (firstFrame) {
                        try {
                            // A failed load is ignored.
                            if (aboutImage == null) {
                                aboutImage = Image.createImage("/about.png");
                            }
                        } catch (Exception e) {}
                        firstFrame = false;
                    }
                    directGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    directGraphics.drawImage(aboutImage, canvasWidth - aboutImage.getWidth() >> 1,
                            canvasHeight - aboutImage.getHeight() >> 1, 0);
                    drawRegion(directGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    if (isKey(512, true)) {
                        aboutImage = null;
                        System.gc();
                        screenState = 1;
                    }
                    break;
                default:
                    break;
            }
            // Counted in every state that reaches the end of the switch.
            frameCount++;
            // wait out the rest of the frame; a clock that went backwards ends the wait
            do {
                frameNow = System.currentTimeMillis();
            } while (frameNow < lastFrameTime + frameInterval && frameNow >= lastFrameTime);
            // Taken after the wait, so the next frame's interval starts here.
            lastFrameTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {
            // Any exception ends the frame silently; screenState is left as it was, and firstFrame
            // too if its setup did not finish, so the next paint runs the same state again.
            return;
        }
    }
}
