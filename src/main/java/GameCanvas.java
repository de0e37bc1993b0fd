/*
 * A full-screen Nokia canvas that holds the game's shared state in fields and provides the drawing
 * and loading helpers built on that state. Every sprite draw ends in drawSpriteClipped, which
 * clips to the destination rectangle, shifts the image so the wanted source region lands there,
 * can mirror it through DirectGraphics, and then restores a full-canvas clip. The tile helpers
 * build or redraw off-screen images from 16×16 tiles read out of byte maps, and the scroll helpers
 * paint those images split at a seam column or row. The loaders fill byte and int arrays from
 * resources and swallow every failure. respawnPlayer, computeSpawnX, isRowBlocked and
 * getTileType read and write the per-player rows of players and classify cells of tileMap,
 * which is laid out in groups of 15 cells.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable, PlayerListener 
{
    private static final String RECORD_STORE_NAME = "contra1n";
    private static final int GAME_LOGICAL_WIDTH = 240;
    private static final int GAME_LOGICAL_HEIGHT = 320;
    public static final int STATE_SPLASH = -101;
    public static final int STATE_CONFIRM_EXIT = -102;
    public static final int STATE_MORE_GAMES = -103;
    public static final int STATE_VISIT_PROMPT = -104;
    public static final int STATE_CONFIRM_MENU = -105;
    public static final int STATE_GAMEPLAY = 7;
    public static final int STATE_INTRO = 0;
    private static final int TOUCH_AREA_TOP = 280;
    private static final int TOUCH_AREA_LEFT_END = 50;
    private static final int TOUCH_AREA_RIGHT_START = 190;
    private static final int TOUCH_SWAP_AREA_LEFT = 50;
    private static final int TOUCH_BOMB_AREA_LEFT = 170;
    private static final int TOUCH_TOP_AREA_BOTTOM = 50;
    /**
     * Menu helper whose loaded, leftSoftPressed and rightSoftPressed flags paint polls in the
     * negative-numbered states; its screenWidth and screenHeight are refreshed from the canvas at
     * the start of every paint.
     */
    ScreenManager controller;
    /**
     * The monospace face, plain style and small size; paint sets this font on the Graphics every
     * frame before any drawString call.
     */
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Cached once, because centring code subtracts it from the canvas height and halves the
     * result, e.g. (320 - 16) >> 1 = 152 for a 16-pixel font.
     */
    int fontHeight = font.getHeight();
    long frameDelay;
    Contra_I midlet;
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
    volatile boolean firstPaint = true;
    /**
     * Makes paint call resetState exactly once, on the first frame, before any state code touches
     * images, fonts or saved data.
     */
    boolean needsInit = true;
    Graphics clipGraphics;
    Graphics screenGraphics;
    /**
     * Replaced on every mirrored draw, so it always wraps the Graphics that was used last.
     */
    public DirectGraphics directGraphics;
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
     * Set on the dialog paths that end the game, together with a saveSettings call; paint only writes
     * it.
     */
    boolean exitRequested = false;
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
    Random random;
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
     * Capped at 9,999,900 in every play frame and copied into bestScore whenever it exceeds it.
     */
    int score;
    int bestScore;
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
     * In stages 1 and 3 this is the 0..4 spawn-pattern index, not a health value.
     */
    int bossHealth;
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
    int activePlayer = 0;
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
    //正弦表，16个方向，放大256倍
    short[] sineTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
	/**
	 * Turn signs for type 24's orbit. Slot 5's low byte divided by 8 picks the entry, so phases
	 * 0-7 give 1, phases 8-15 give -1, and so on.
	 */
	int[] directionSigns = {1, -1, 1, -1, -1, -1, -1, 1};
    boolean holdJump;
    boolean holdFire;
    boolean playerAlive;
    int heldKeys;
	/**
	 * When zero, spawnBullet adds nothing.
	 */
	int bulletsEnabled = 1;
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
     * Three-int scroll records passed to buildTileCache and drawScrollingSprite: [0] the current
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
     * Nine stage-0 decoration tables, each drawn by drawSpriteList against scrollX with the matching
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
     * Length of spawnRecords allocated at each stage load.
     */
    int[] spawnRecordLengths = {108, 84, 112, 112, 140, 144, 272, 124};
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
     * getTileType and isRowBlocked index this array as (group × 15 + cell), so each group of 15
     * bytes is one strip of the map.
     */
    byte[] tileMap;
    int spawnIndex;
    int[] spawnRecords;
    short[] bullets = new short[135];
	int bulletCount;
    // 每个实体占12个int：8为动画资源下标，9为动作，10为帧，11为帧计时
    int[] entities = new int[720];
    /**
     * Links of the node most recently passed to removeNode. The render loops use lastFreedNext to
     * step on when updateEntity has just freed the current node, whose own next slot is then -1.
     */
    int lastFreedPrev = 0;
    /**
     * This is the node where clearEnemies continues when a removed node's link reads -1.
     */
    int lastFreedNext = 0;
    int nodeCount;
    /**
     * Head of the node list, where every traversal begins; removeNode moves it to the successor.
     */
    int nodeHead;
    /**
     * Tail of the node list; new nodes are linked after it.
     */
    int nodeTail;
    /**
     * 64 entries that form eight rows of eight; each row starts with 0.
     */
    int[] angleTable = {0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 11, 12, 12, 13, 0, 3, 5, 8, 9,
            10, 11, 11, 0, 2, 4, 6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 0, 1, 2, 4, 5, 6, 7,
            8};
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
    /**
     * This toggles between single and group spawns.
     */
    boolean groupSpawnReady;
    int currentTrack;
    int pendingTrack;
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
    int enemyIndex = 0;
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
    SpriteSheet[] actors = new SpriteSheet[67];
    int shakeAmplitude;
    int shakeDuration;
    int shakeStep;
    int shakeDirection;
    int bgOffsetX = 0;
    int bgOffsetY = 0;
	/**
	 * Static, so every GameCanvas shares it, and each initParticles call replaces it.
	 */
	private static int[] particleData;
	/**
	 * Per-frame snow drift added on top of a random 0..2, so x moves -1..1 pixels and y moves 1..3
	 * rows.
	 */
	int snowDriftX = -1;
	int snowDriftY = 1;
    int backdropTimer = 0;
    int backdropFrame = 0;
    Player player;

    // Draws a number digit by digit from a strip of equally wide digit images.
    private void drawNumber(int num, int x, int y, int numDigits, int imgId, int digitWidth, int digitHeight) {
        // Holds the digit at the current position. The condition below is true for any digit, so
        // every position is drawn, leading zeros included: 7 drawn with three digits shows 007.
        int digit = 0;
        // For k ≥ 1, entry k is 10^k. Entry 0 is 0, so the loop never divides by it and uses num %
        // 10 for the last digit instead.
        int powersOfTen[] = {0, 10, 100, 1000, 10000,
                100000, 1000000, 10000000};
        try {
            if (num < 0) {
                num = 0;
            }
            int drawn = 0;
            // Walks from the highest position down. For num 507 and three digits: k=2 gives 507 %
            // 1000 / 100 = 5, k=1 gives 507 % 100 / 10 = 0, and k=0 gives 7. If numDigits is more
            // than 7, the table index overflows and the empty catch ends the drawing.
            for (int k = numDigits - 1; k >= 0; k--) {
                if ((digit = (k == 0) ? num % 10 : num % powersOfTen[k + 1] / powersOfTen[k]) != 0 ||
                        digit == 0 || k == 0 || drawn == 1) {
                    // Position k is drawn digitWidth × (numDigits−1−k) from x, so the highest
                    // digit sits leftmost. The source x is digitWidth × digit, so the strip must
                    // hold 0–9 from left to right.
                    drawSpriteAtOffsetClipped(clipGraphics, imgId, x + digitWidth * (numDigits - 1) - digitWidth * k, y,
                            digitWidth * digit, 0, digitWidth, digitHeight, 0);
                    drawn = 1;
                }
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The parameter order differs from the other helpers (width and height come before srcX and
     * srcY). The sprite is drawn unmirrored onto screenGraphics.
     */
    public void drawSpriteBuffered(int imgId, int x, int y, int width,
                                   int height, int srcX, int srcY) {
        drawSpriteEx(screenGraphics, imgId, x, y, srcX, srcY, width,
                height, 0);
    }

    /**
     * An unmirrored draw onto any Graphics. The tile helpers use it to paint into off-screen
     * images.
     */
    public void drawSprite(Graphics g, int imgId, int x,
                           int y, int srcX, int srcY, int width, int height) {
        drawSpriteEx(g, imgId, x, y, srcX, srcY, width, height, 0);
    }

    public void drawSpriteEx(Graphics g, int imgId, int x,
                             int y, int srcX, int srcY, int width, int height, int flip) {
        drawSpriteClipped(g, imgId, x, y, srcX, srcY, width, height, flip);
    }

    /**
     * Shifts the destination by offsetX and offsetY and draws exactly as drawSpriteAtOffsetClipped
     * does.
     */
    public void drawSpriteAtOffset(Graphics g, int imgId, int x,
                                   int y, int srcX, int srcY, int width, int height, int flip) {
        drawSpriteClipped(g, imgId, x + offsetX, y + offsetY, srcX,
                srcY, width, height, flip);
    }

    public void drawSpriteAtOffsetClipped(Graphics clippedGraphics, int imgId, int x,
                                          int y, int srcX, int srcY, int width, int height, int flip) {
        drawSpriteClipped(clippedGraphics, imgId, x + offsetX, y + offsetY, srcX, srcY, width, height, flip);
    }

    // flip: 0 = none, 1 = vertical mirror, 2 = horizontal mirror
    public void drawSpriteClipped(Graphics clippedGraphics, int imgId, int x, int y, int srcX, int srcY, int width, int height, int flip) {
        // Clipping to the destination rectangle and drawing the whole image at (x − srcX, y −
        // srcY) makes only the width × height source region starting at (srcX, srcY) appear at (x,
        // y).
        clippedGraphics.setClip(x, y, width, height);
        switch (flip) {
            default:
                break;
            case 0:
                // 0x14 is Graphics.TOP | Graphics.LEFT, so the coordinates are the image's
                // top-left corner.
                clippedGraphics.drawImage(images[imgId], x - srcX, y - srcY, 0x14);
                break;

            case 1:
                directGraphics = DirectUtils.getDirectGraphics(clippedGraphics);
                // Once the image is mirrored vertically, the region that starts srcY from the top
                // starts (height − srcY − h) from the top. For example, with an image 64 tall, srcY
                // 16 and h 16, the image is drawn at y − 32.
                directGraphics.drawImage(images[imgId], x - srcX, y - (images[imgId].getHeight() - srcY - height), 0x14, DirectGraphics.FLIP_VERTICAL);
                break;

            case 2:
                directGraphics = DirectUtils.getDirectGraphics(clippedGraphics);
                // The source x is mirrored the same way as the image: an image 256 wide with srcX
                // 32 and width 16 is drawn at x − 208.
                directGraphics.drawImage(images[imgId], x - (images[imgId].getWidth() - srcX - width), y - srcY, 0x14, DirectGraphics.FLIP_HORIZONTAL);
                break;
        }
        // Restores a full-canvas clip so later draws on the same Graphics are not confined to the
        // last sprite. For an off-screen image, canvasWidth and canvasHeight are used, not the
        // image size.
        clippedGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Keeps images[imageId] as a horizontal ring buffer of 16-pixel map columns. scroll[0] is
     * the current scroll in pixels, [1] is the scroll at the last column update, and [2] is the x
     * where the next column is written.
     */
    public void buildTileCache(int imageId, int width, int height, int tileRows, int tileCols, int tileImageId, byte tileData[], int scroll[]) {
        // The number of tiles in one map row. tileData is row-major, so a cell is found at row ×
        // tilesPerRow + column.
        int tilesPerRow = tileData.length / tileRows;
        if (images[imageId] == null) {
            // First call: the whole visible window, starting at map column scroll[0]/16, is
            // drawn onto a black background. Tile 0 is skipped, so it stays black.
            images[imageId] = Image.createImage(width, height);
            Graphics graphics = images[imageId].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, width, height);

            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    int tileId = tileData[row * tilesPerRow + col + scroll[0] / 16] & 0xff;
                    if (tileId != 0) {
                        // The tile sheet is 16 tiles wide. Tile 37, for example, is cut from (37 %
                        // 16 × 16, 37 / 16 × 16) = (80, 32).
                        drawSprite(graphics, tileImageId, col * 16, row * 16, tileId % 16 * 16, tileId / 16 * 16, 16, 16);
                    }
                }
            }
        } else if (scroll[0] / 16 != scroll[1] / 16) {
            Graphics graphics = images[imageId].getGraphics();
            graphics.setColor(0, 0, 0);
            // Blacks out the old column at the write position first, so empty cells (tile 0) do
            // not keep stale pixels.
            graphics.fillRect(scroll[2], 0, 16, height);

            int lastCol = tileCols - 1;
            for (int row = 0; row < tileRows; row++) {
                int tileId = tileData[row * tilesPerRow + lastCol + scroll[0] / 16] & 0xff;
                if (tileId != 0) {
                    drawSprite(graphics, tileImageId, scroll[2], row * 16, tileId % 16 * 16, tileId / 16 * 16, 16, 16);
                }
            }

            // Moves the write position around the image width, so scroll[2] marks the seam
            // that drawScrollingSprite splits on.
            scroll[2] = (scroll[2] + 16) % width;
            scroll[1] = scroll[0];
        }
    }

    /**
     * Draws the visible window straight into an existing image, shifted left by offset % 16 for
     * pixel-smooth scrolling. Nothing happens if the slot is null.
     */
    public void drawTileMap(int imageId, int x, int y, int width, int height, int tileRows, int tileCols, int tileImageId, byte tileData[], int offset) {
        if (images[imageId] != null) {
            int tilesPerRow = tileData.length / tileRows;
            Graphics graphics = images[imageId].getGraphics();

            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    int cellIndex = tileData[row * tilesPerRow + col + offset / 16] & 0xff;
                    if (cellIndex != 0) {
                        drawSprite(graphics, tileImageId, x + col * 16 - offset % 16, y + row * 16, cellIndex % 16 * 16, cellIndex / 16 * 16, 16, 16);
                    }
                }
            }
        }
    }

    /**
     * Paints only the rightmost visible map column at columnX. Unlike buildTileCache, it does not
     * clear the column first or move any write position.
     */
    public void drawTileColumn(int imageId, int x, int y, int width, int height, int tileRows, int tileCols, int tileImageId,
                               byte tileData[], int offset, int columnX) {
        if (images[imageId] != null) {
            int tilesPerRow = tileData.length / tileRows;
            Graphics g = images[imageId].getGraphics();

            int lastCol = tileCols - 1;
            for (int row = 0; row < tileRows; row++) {
                int cellIndex = tileData[row * tilesPerRow + lastCol + offset / 16] & 0xff;
                if (cellIndex != 0) {
                    drawSprite(g, tileImageId, columnX, row * 16, cellIndex % 16 * 16, cellIndex / 16 * 16, 16, 16);
                }
            }
        }
    }


    public void drawTileMapFlipped(int imageId, int x, int y, int width, int height, int tileRows, int tileCols, int tileImageId, byte tileData[], int offset) {
        if (images[imageId] != null) {
            int tilesPerRow = tileData.length / tileRows;
            Graphics graphics = images[imageId].getGraphics();

            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    int flip = 0;
                    int cellIndex;

                    // Columns past the middle mirror the left half. With 15 columns the middle is
                    // 7, so column 8 reads column 6 and column 14 reads column 0, and both are
                    // drawn with flip 2 (horizontal). Column 7 is read normally.
                    if (col > tileCols / 2) {
                        cellIndex = tileData[row * tilesPerRow + (tileCols - 1) - col + offset / 16] & 0xff;
                        flip = 2;
                    } else {
                        cellIndex = tileData[row * tilesPerRow + col + offset / 16] & 0xff;
                    }

                    if (cellIndex != 0) {
                        drawSpriteEx(graphics, tileImageId, x + col * 16 - offset % 16, y + row * 16,
                                cellIndex % 16 * 16, cellIndex / 16 * 16, 16, 16, flip);
                    }
                }
            }
        }
    }

    // 在上下绘制地图
    public void drawTileRows(int imageId, int rowCount, int colCount, int tileImageId, byte tileData[], int offset) {
        // Here the map is 15 tiles wide and scrolls vertically, so offset / 16 selects the first
        // map row that is drawn.
        int mapWidth = 15;

        if (images[imageId] != null) {
            Graphics graphics = images[imageId].getGraphics();

            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    int cellIndex = tileData[(row + offset / 16) * mapWidth + col] & 0xff;
                    if (cellIndex != 0) {
                        drawSprite(graphics, tileImageId, col * 16, row * 16, cellIndex % 16 * 16, cellIndex / 16 * 16, 16, 16);
                    }
                }
            }
        }
    }

    /**
     * Draws one tile row only: the loop runs colCount times across the columns of map row offset /
     * 16 and places each tile at the given y. The width argument is not read.
     */
    public void drawTileRow(int imageId, int width, int colCount, int tileImageId, byte tileData[], int offset, int y) {
        int mapWidth = 15;

        if (images[imageId] != null) {
            Graphics graphics = images[imageId].getGraphics();

            int row = 0;

            for (int col = 0; col < colCount; col++) {
                int cellIndex = tileData[(row + offset / 16) * mapWidth + col] & 0xff;
                if (cellIndex != 0) {
                    drawSprite(graphics, tileImageId, col * 16, y, cellIndex % 16 * 16, cellIndex / 16 * 16, 16, 16);
                }
            }
        }
    }

    public void drawScrollingSprite(Graphics graphics, int resourceId, int x, int y, int width, int height, int offsets[]) {
        int tileSize = 16;
        if (images[resourceId] != null) {
            // A seam of 0 means the ring buffer is in order, so the image is drawn once, shifted
            // left by offsets[0] % 16.
            if (offsets[2] == 0) {
                drawSprite(graphics, resourceId, x - offsets[0] % tileSize, y, 0, 0, width, height);
            } else {
                // Otherwise the part right of the seam is drawn first, followed by the part left
                // of it. For a 256-wide image with the seam at 48, source x 48–255 (208 pixels) is
                // drawn, then source x 0–47 is drawn 208 pixels further right.
                drawSprite(graphics, resourceId, x - offsets[0] % tileSize, y, offsets[2], 0, width - offsets[2], height);
                drawSprite(graphics, resourceId, x + width - offsets[2] - offsets[0] % tileSize, y, 0, 0, offsets[2], height);
            }
        }
    }

    /**
     * The same seam split as drawScrollingSprite, but with the scroll and the seam passed as
     * separate ints.
     */
    public void drawRepeatedHoriz(Graphics graphics, int resourceId, int x, int y, int width, int height, int offset, int seam) {
        int tileSize = 16;
        if (images[resourceId] != null) {
            if (seam == 0) {
                drawSprite(graphics, resourceId, x - offset % tileSize, y, 0, 0, width, height);
            } else {
                drawSprite(graphics, resourceId, x - offset % tileSize, y, seam, 0, width - seam, height);
                drawSprite(graphics, resourceId, x + width - seam - offset % tileSize, y, 0, 0, seam, height);
            }
        }
    }

    public void drawRepeatedVert(Graphics graphics, int resourceId, int x, int y, int width, int height, int offset, int seam) {
        int tileSize = 16;
        if (images[resourceId] != null) {
            // A seam of 240 is treated as "no seam". Otherwise the seam is at row seam
            // + 16: for 32, source rows 48 and below are drawn first, then rows 0–47 under them.
            if (seam == 240) {
                drawSprite(graphics, resourceId, x, y - (offset % tileSize), 0, 0, width, height);
            } else {
                drawSprite(graphics, resourceId, x, y - (offset % tileSize), 0, seam + 16, width, height - seam - 16);
                drawSprite(graphics, resourceId, x, (y + height) - seam - 16 - (offset % tileSize), 0, 0, width, seam + 16);
            }
        }
    }

    /**
     * data holds 6-byte records, each with an image index offset, x and y as big-endian unsigned
     * shorts. cursor[0] persists between calls.
     */
    public void drawSpriteList(Graphics graphics, byte[] data, int baseImageId, int viewLeft, int viewTop, int cursor[]) {
        if (cursor[0] < data.length / 6) {
            for (int index = cursor[0]; index < data.length / 6; index++) {
                int imageId = baseImageId + readUShort(data, index * 6);
                int x = readUShort(data, index * 6 + 2);
                int y = readUShort(data, index * 6 + 4);
                int imgWidth = images[imageId].getWidth();
                int imgHeight = images[imageId].getHeight();
                // A record lying wholly left of the view advances the cursor, so later calls start
                // after it.
                if (x < viewLeft - imgWidth) {
                    cursor[0]++;
                } else if (x > viewLeft + 240) {
                    break;
                } else if (y < viewTop - imgHeight || y > viewTop + 240) {
                    continue;
                } else {
                    graphics.drawImage(images[imageId], x - viewLeft, y - viewTop, 20);
                }
            }
        }
    }


    public int readUShort(byte data[], int offset) {
        // Big-endian: the bytes 0x01 and 0x2C give 300. Masking each byte first keeps values of
        // 128 and above from turning negative.
        return ((data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff) & 0xffff);
    }

    public void loadResource(String path, int resType) {
        try {
            // The buffer is always allocated but only used for type 2. For stage 4 it holds 140 ×
            // 2 = 280 bytes.
            byte[] buf = new byte[spawnRecordLengths[stageIndex] << 1];
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
            switch (resType) {
                default:
                    break;

                case 0:
                    // Types 0 and 1 read into arrays that already exist, so layer0 and tileMap
                    // must be allocated beforehand with the right length.
                    is.readFully(layer0);
                    break;

                case 1:
                    is.readFully(tileMap);
                    break;

                case 2:
                    is.readFully(buf);
                    for (int i = 0; i < spawnRecordLengths[stageIndex]; i++) {
                        // Joins each pair of bytes high byte first. Stage 4 yields 140 values, so
                        // spawnRecords must hold at least spawnRecordLengths[stage] entries.
                        spawnRecords[i] = ((buf[i << 1] & 0xff) << 8) + (buf[(i << 1) + 1] & 0xff);
                    }
                    break;
            }
            is.close();
            System.gc();
        } catch (Throwable t) {
        }
    }

    public void loadImage(int imageIndex, String imagePath) {
        try {
            if (images[imageIndex] == null) {
                // On failure the slot stays null. The helpers that check for null then skip it,
                // but drawSpriteClipped does not check.
                images[imageIndex] = Image.createImage(imagePath);
            }
        } catch (Exception e) {
        }
    }

    public byte[] readBytesPrefixed(String path) {
        byte data[] = null;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));

            // The first two bytes give the length, big-endian: 0x00 and 0x40 give a 64-byte array,
            // which is then filled from the rest of the stream.
            data = new byte[((is.read() & 0xff) << 8) + (is.read() & 0xff)];
            is.readFully(data);
            is.close();
            System.gc();
        } catch (Throwable t) {
        }
        // null if the stream fails before allocation. If it fails after allocation, the array is
        // returned as far as it was filled.
        return data;

    }

    public byte[] readBytes(String path, int dataLen) {
        byte data[] = null;
        try {
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
            // The length comes from the caller, not the stream.
            data = new byte[dataLen];
            is.readFully(data);
            is.close();
            System.gc();
        } catch (Throwable t) {
        }
        return data;

    }

    /**
     * 更新角色状态
     */
    public void respawnPlayer() {
        // A cleared level decrements counter 0 of the active player, zeroes weapons for
        // weaponSlot and sets index 13 to 3, and does this before the exhaustion test below.
        if (resetPlayer) {
            players[activePlayer][0]--;
            weapons[weaponSlot] = 0;
            players[activePlayer][13] = 3;
        }
        // Once counter 0 goes below zero, the reset is skipped. The screen changes to state 13
        // (with challengeProgress recording the stage) when challenge is set, and to state 5 otherwise.
        // firstFrame tells the next screen to initialise.
        if (players[activePlayer][0] < 0) {
            stopIfPlaying();
            if (challenge) {
                screenState = 13;
                challengeProgress = stageIndex;
            } else {
                screenState = 5;
            }
            firstFrame = true;
            return;
        }
        if (stageIndex >= 1 && stageIndex <= 3) {
            // Stages 1 and 3 give 96 + 24 = 120, stage 2 gives 96, and all other stages give 0.
            players[activePlayer][2] = 96 + (stageIndex % 2) * 24;
        } else {
            players[activePlayer][2] = 0;
        }
        players[activePlayer][3] = 3;
        players[activePlayer][6] = 8;
        players[activePlayer][9] = -30;
        players[activePlayer][12] = -1;

        // Index 8 is refreshed only when advancing is false, and advancing is then cleared, so a
        // single advance keeps the old value for exactly one reset.
        if (!nextStage) {
            if (gameFinished == 0) {
                players[activePlayer][8] = extraWeapon;
            } else {
                players[activePlayer][8] = enemyIndex;
            }
        }
        nextStage = false;

        players[activePlayer][7] = 0;

        // Runs last because it reads scrollX and tileMap to choose index 1 after the other fields
        // are set.
        computeSpawnX();
    }

    public void computeSpawnX() {
        // Stages 1 and 3 use a fixed 120. At scroll 0 the value is 56; otherwise a scan finds the
        // first blocked row.
        if (stageIndex == 1 || stageIndex == 3) {
            players[activePlayer][1] = 120;
            return;
        }
        if (scrollX > 0) {
            players[activePlayer][1] = 16;
            // Starts at row 1 and steps 16 pixels at a time. There is no bound, so a blocked row
            // must exist beyond it in the current strip.
            while (!isRowBlocked(players[activePlayer][1] / 16)) {
                players[activePlayer][1] += 16;
            }
        } else {
            players[activePlayer][1] = 56;
        }
    }

    public boolean isRowBlocked(int row) {
        if (stageIndex == 2) {
            for (int col = 6; col < 15; col++) {
                // In stage 2 each group of 15 cells is one map column. The test looks across
                // screen columns 6–14 for cell value 3 at this row with another 3 directly above
                // it.
                if (tileMap[(scrollX / 16 + col) * 15 + row] == 3
                        && tileMap[(scrollX / 16 + col) * 15 + row - 1] == 3) {
                    return true;
                }
            }
        } else {
            for (int col = 0; col < 15; col++) {
                // Otherwise the group selected by scrollX / 16 + row is scanned. It counts as
                // blocked if any cell is odd while the group's first cell is not 2.
                if (tileMap[(scrollX / 16 + row) * 15 + col] % 2 == 1
                        && tileMap[(scrollX / 16 + row) * 15] != 2) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Classifies the cell at group y / 16, cell x / 16. For y 40 and x 70 that is index 2 × 15 + 4
     * = 34. side picks the neighbour to test: 0 tests group y/16 + 1 and 1 tests group y/16 − 1.
     * state values 2 and 3 take a wider two-cell test. The codes returned are 20, 30, 100, −1 or
     * the raw cell.
     */
    public int getTileType(int y, int x, int probe, int side, int state) {
        if (probe == 0) {
            // At scroll 0 no x < 0 check is made. An empty cell is reported as 100 so it is not
            // confused with the default result of 0.
            if (scrollX == 0) {
                if (side == 0 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2) {
                    return 20;
                }
                if (tileMap[y / 16 * 15 + x / 16] == 0) {
                    return 100;
                }
                return tileMap[y / 16 * 15 + x / 16];
            }
            if (x < 0) {
                return 0;
            }
            if (state != 3 && state != 2) {
                if (stageIndex == 2) {
                    // Stage 2 uses fixed x limits instead of neighbouring cells: side 0 at x ≥ 224
                    // and side 1 at x ≤ 16 both report 20.
                    if ((side == 0 && x >= 224) || (side == 1 && x <= 16)) {
                        return 20;
                    }
                    if (tileMap[y / 16 * 15 + x / 16] == 0) {
                        return 100;
                    }
                    return tileMap[y / 16 * 15 + x / 16];
                }
                if ((side == 0 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2)
                        || (side == 1 && tileMap[(y / 16 - 1) * 15 + x / 16] == 2)) {
                    return 20;
                }
                if (tileMap[y / 16 * 15 + x / 16] == 0) {
                    return 100;
                }
                return tileMap[y / 16 * 15 + x / 16];
            }
            if (stageIndex == 2) {
                if (side == 0 && x >= 224) {
                    return 20;
                }
                if (side == 1 && x <= 16) {
                    return 20;
                }
            } else if (side == 0) {
                // The wider test checks cells x/16 and x/16 + 1 of the neighbouring group. If
                // neither is 2, control falls through to the final return 0.
                if (tileMap[(y / 16 + 1) * 15 + x / 16] == 2
                        || tileMap[(y / 16 + 1) * 15 + x / 16 + 1] == 2) {
                    return 20;
                }
            } else if (side == 1
                    && (tileMap[(y / 16 - 1) * 15 + x / 16] == 2
                    || tileMap[(y / 16 - 1) * 15 + x / 16 + 1] == 2)) {
                return 20;
            }
        } else {
            // Probe 1 reports −1 when nothing matches, including x < 0. In stage 2 at scrollX 1936,
            // y values 240 or more beyond the scroll also give −1.
            if (probe == 1) {
                if (x < 0) {
                    return -1;
                }
                if (stageIndex == 2) {
                    if (scrollX == 1936 && y - scrollX >= 240) {
                        return -1;
                    }
                    if (y % 16 == 0) {
                        if ((side == 0 && x <= 16) || (side == 1 && x >= 224)) {
                            return 30;
                        }
                        if (tileMap[y / 16 * 15 + x / 16] == 3) {
                            return 3;
                        }
                    } else if ((side == 0 && x <= 16) || (side == 1 && x >= 224)) {
                        return 30;
                    }
                } else if (x % 16 == 0) {
                    if ((side == 0 && tileMap[(y / 16 - 1) * 15 + x / 16] == 2)
                            || (side == 1 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2)) {
                        return 30;
                    }
                    if (tileMap[y / 16 * 15 + x / 16] % 2 == 1
                            || tileMap[y / 16 * 15 + x / 16] == 4) {
                        return tileMap[y / 16 * 15 + x / 16];
                    }
                } else if ((side == 0 && tileMap[(y / 16 - 1) * 15 + x / 16] == 2)
                        || (side == 1 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2)) {
                    return 30;
                }
                return -1;
            }
            // Probe 2 reports 3 for a cell of 3 and 0 for anything else. Probe 3 returns the raw
            // cell, and probe 4 returns the cell two positions to the left in the same group.
            if (probe == 2) {
                if (tileMap[y / 16 * 15 + x / 16] == 3) {
                    return 3;
                }
            } else {
                if (probe == 3) {
                    return tileMap[y / 16 * 15 + x / 16];
                }
                if (probe == 4) {
                    return tileMap[y / 16 * 15 + x / 16 - 2];
                }
            }
        }
        return 0;
    }

    /*
     * Keeps the game's moving objects and tests bullet hits. Objects are nodes in a fixed 60-slot
     * int array, linked both ways from nodeHead to nodeTail, with nodeCount as the count. addNode
     * and initNodeGrid append nodes, and removeNode unlinks them while saving the neighbours, so
     * the render loops can keep walking when updateEntity frees the node it is on. spawnDueEntries
     * turns four-int records in spawnRecords into nodes as scrollX advances, using a trigger rule
     * that depends on the stage. Bullets live in a separate 15-by-9 short array, which
     * hitTestBullets and hitTestBulletsPerspective check against rectangles, clearing hit bullets
     * and leaving effect nodes.
     */

    /**
     * 第5、6关中，位于值为2的地块上的子弹被清除并留下特效
     */
    public void clearBulletsOverTiles() {
        // The tile index is x/16*15 + y/16, so tileMap holds 15 cells per 16-pixel column: an
        // bullet at (40,100) reads cell 2*15+6 = 36. The stage and scroll tests come first, so on
        // other stages no tile is read.
        for (int i = 0; i < 15; i++) {
            if (bullets[i*9] == 1 && (stageIndex==5 || stageIndex==6) && scrollX < stageLength[stageIndex]
                    && tileMap[bullets[i*9+1]/16*15 + bullets[i*9+2]/16] == 2) {
                // A type-4 node marks the spot, and freeing the slot together with the decrement
                // keeps bulletCount equal to the number of active slots.
                addNode(4, bullets[i*9+1], bullets[i*9+2], 0, 0, 0);
                bullets[i*9] = 0;
                bulletCount--;
            }
        }
    }

    /**
     * 按当前关卡和卷轴位置，把到期的条目全部加入节点链表
     */
    public void spawnDueEntries() {
        // Each record is four ints at spawnIndex<<2 to +3 (record 3 reads 12 to 15). Field 2 is
        // the node type, and fields 0 and 1 are x and y. Every loop stops at the first record not
        // yet due, so records must be ordered by the stage's trigger field.
        if (stageIndex==2){
            // Stage 2 spawns while field 1 is at least scrollX.
            while(spawnIndex < spawnRecords.length/4 && spawnRecords[spawnIndex<<2|1] >= scrollX){
                // Type 0x14 packs x and field 3 into parameter 3, e.g. x 40 and field 3 of 7 give
                // 40007.
                if (spawnRecords[spawnIndex<<2|2]==0x14) {
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2]*1000+spawnRecords[spawnIndex<<2|3], 0, 0);
                } else {
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2|3], 0, 0);
                }
                spawnIndex++;
            }
        }else if (stageIndex==1 ||stageIndex==3){
            // Stages 1 and 3 need field 3 to equal scrollX exactly, so a record spawns only on the
            // tick when scrollX takes that value.
            while(spawnIndex < spawnRecords.length/4 && spawnRecords[spawnIndex<<2|3] == scrollX){
                // In stage 3 at scrollX 4, the node is placed at y 104 and field 1 minus 30 goes
                // into parameter 4 instead.
                if (stageIndex==3 && scrollX==4) addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], 104, 0, spawnRecords[spawnIndex<<2|1]-30, 0);
                else addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], 0, 0, 0);
                // stateTimer counts stage-3 spawns of types 52 and 62.
                if(stageIndex==3 && (spawnRecords[spawnIndex<<2|2]==52||spawnRecords[spawnIndex<<2|2]==62)){
                    stateTimer++;
                }
                spawnIndex++;
            }
        }else{
            // Other stages spawn once the record's x comes within 260 of scrollX.
            while(spawnIndex < spawnRecords.length/4 && spawnRecords[spawnIndex<<2] <= scrollX+260){
                if (spawnRecords[spawnIndex<<2|2]==9) {//四节相连，每节记住前一节的节点号
                    // The four segments sit 32 apart, from x+96 down to x, with parameter 3 of 2,
                    // 1, 1 and 0; the first gets -1 as its link. If addNode finds no slot it
                    // returns -1, and the next segment stores that value.
                    int fire1=addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2]+96, spawnRecords[spawnIndex<<2|1],2, 0, -1);
                    int fire2=addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2]+64, spawnRecords[spawnIndex<<2|1],1,0, fire1);
                    int fire3=addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2]+32, spawnRecords[spawnIndex<<2|1],1, 0, fire2);
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1],0, 0, fire3);
                }else if (spawnRecords[spawnIndex<<2|2]==38) {
                    // Packs x*1000+field 3 into parameter 3 and y*1000 into parameter 4.
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2]*1000+spawnRecords[spawnIndex<<2|3], spawnRecords[spawnIndex<<2|1]*1000, 0);
                } else if (spawnRecords[spawnIndex<<2|2]==45) {
                    // Shifted 16 right; parameter 4 is 1 minus field3/10, so field 3 of 25 gives
                    // -1.
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2]+16, spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2|3], 1-spawnRecords[spawnIndex<<2|3]/10, 0);
                } else if (spawnRecords[spawnIndex<<2|2]==44) {
                    // Packs x with a factor of 100000 instead of 1000.
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2]*100000+spawnRecords[spawnIndex<<2|3], 0, 0);
                } else if (spawnRecords[spawnIndex<<2|2]==31) {
                    // Type 31 also starts with parameter 5 set to 8.
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2|3], 0, 8);
                }else if (spawnRecords[spawnIndex<<2|2]==36) {
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2|3], 0, 0);
                }else {
                    addNode(spawnRecords[spawnIndex<<2|2], spawnRecords[spawnIndex<<2], spawnRecords[spawnIndex<<2|1], spawnRecords[spawnIndex<<2|3], 0, 0);
                }
                spawnIndex++;
            }
        }
    }

    /**
     * 在一段连续的空闲节点中放入两排各5个节点，并接到链表尾部
     */
    public void initNodeGrid() {
        try{
            // The counter rises on each free slot and goes back to zero on each used slot. When
            // it reaches 10, lastId minus 9 becomes the base of the ten slots written below; with
            // no run of ten free slots nothing is written.
            int freeRun=0,lastId=0;
            for (int i = 0 ; i < 60; i++) {
                if (entities[12* i +6] == -1) {//6: 前驱，-1 表示空闲
                    lastId=i;
                    freeRun++;
                }else{
                    freeRun=0;
                }
                if (freeRun==10) {
                    lastId=lastId-9;
                    break;
                }
            }
            if (freeRun<10) return;
            // Row 0 goes at x 56 with parameter 4 of 6, and row 1 at x 168 with 2. Parameter 3 is
            // 10 to 14 for row 0 and 20 to 24 for row 1.
            for (int row=0;row<2;row++){
                for (int col=0;col<5;col++){
                    int node=lastId+col+row*5;
                    entities[12*node +0] = 0x18;
                    entities[12*node +1] = row==0?56:168;
                    entities[12*node +2] = 0x5f;
                    entities[12*node +3] =col+(row+1)*10;
                    entities[12*node +4] = row==0?6:2;
                    entities[12*node +5] = -8;
                    selectAnimation(node);
                    entities[12*node+9] = 0x00;
                    entities[12*node+10]=0;
                    entities[12*node+11]=0;
                    // Linking matches addNode, so the grid nodes join the tail in the order they
                    // are written.
                    if (nodeCount == 0) {//判断是否首次添加节点
                        nodeHead=node;
                        nodeTail=node;
                        entities[12*node+6] = -2;
                        entities[12*node+7] = -2;
                    }else{
                        entities[12*nodeTail+7] = node; 
                        entities[12*node+6] = nodeTail;
                        entities[12*node+7] = -2;
                        nodeTail = node;
                    }
                    nodeCount++;
                }
            }
            return;
        }catch(Exception ex){
            return;
        }
        
    }

    /**
     * Add node; returns the node index, or -1 when no slot is free
     */
    public int addNode(int type, int x, int y, int param3, int param4, int param5) {
        try{
            // slot ends as the lowest free slot, and freeFound is 1 only if one was
            // found.
            int slot=0,freeFound=0;
            //查询空位
            for (int i = 0 ; i < 60; i++) {
                if (entities[12*i +6] == -1) {//6: 前驱，-1 表示空闲
                    slot=i;
                    freeFound=1;
                    break;
                }
            }
            // With no free slot nothing is written and -1 is returned, so callers must check
            // before using the index.
            if (freeFound==1) {
                entities[12*slot +0] = type;
                entities[12*slot +1] = x;
                entities[12*slot +2] = y;
                entities[12*slot +3] = param3;
                entities[12*slot +4] = param4;
                entities[12*slot +5] = param5;
                selectAnimation(slot);
                entities[12*slot+9] = 0x00;
                entities[12*slot+10]=0;
                entities[12*slot+11]=0;
                // An empty list makes the new node both head and tail, with -2 meaning no
                // neighbour in both link slots. Otherwise the node is linked after nodeTail and
                // becomes the tail.
                if (nodeCount == 0) {//判断是否首次添加节点
                    nodeHead=slot;
                    nodeTail=slot;
                    entities[12*slot+6] = -2;
                    entities[12*slot+7] = -2;
                }else{
                    entities[12*nodeTail+7] = slot; 
                    entities[12*slot+6] = nodeTail;
                    entities[12*slot+7] = -2;
                    nodeTail = slot;
                }
                nodeCount++;
            }
            return freeFound==1 ? slot:-1;
        }catch(Exception ex){
            return -1;
        }
        
    }


    /**
     * Remove node
     */
    public void removeNode(int currentId) {
        try{
            // A slot already marked free is skipped, so removing a node twice does not decrement
            // nodeCount twice.
            if (entities[12*currentId +6] != -1) {
                // Head and tail move to a neighbour before unlinking. Removing the only node
                // leaves both at -2 and nodeCount at 0, so the next addNode starts a new list.
                if (nodeHead == currentId) {
                    nodeHead = entities[12*currentId+7];
                }
                if (nodeTail == currentId) {
                    nodeTail = entities[12*currentId+6];
                }
                //把前驱和后继接起来
                if (entities[12*currentId +6] >= 0) {
                    entities[12*entities[12*currentId +6]+7] = entities[12*currentId +7];
                }
                if (entities[12*currentId +7] >= 0) {
                    entities[12*entities[12*currentId +7]+6] = entities[12*currentId +6];
                }
                // Saved before the links are cleared, so a traversal standing on this node can
                // still reach its successor through lastFreedNext.
                lastFreedPrev = entities[12*currentId +6];
                lastFreedNext = entities[12*currentId +7];
                entities[12*currentId +6] = -1;
                entities[12*currentId +7] = -1;
                nodeCount--;
            }
            return;
        }catch(Exception ex){
            return;
        }
        
    }

    /**
     * Draw and update every node in the list
     */
    public void renderAllNodes() {
        // The step count is nodeCount taken at entry. Each node is drawn and then updated; if the
        // update removed it, its next slot is -1 and the walk continues from lastFreedNext.
        int currentIdx=nodeHead,idsSize=nodeCount;
        for (int i = 0; i < idsSize; i++) {
            drawEntity(currentIdx);
            updateEntity(currentIdx);
            currentIdx=entities[12*currentIdx+7]==-1?lastFreedNext:entities[12*currentIdx+7];
        }
    }

    /**
     * Draws every node whose type is neither 16 nor 4 to 7, without updating any. Calling
     * renderEffectNodes afterwards draws those types on top and updates each node once.
     */
    public void renderNodesExceptEffects() {
        // 只画类型不是16、也不在4~7之间的节点
        int currentIdx=nodeHead,idsSize=nodeCount;
        for (int i = 0; i < idsSize; i++) {
            if (entities[currentIdx*12+0]!=16&&(entities[currentIdx*12+0]<4||entities[currentIdx*12+0]>7)) drawEntity(currentIdx);
            currentIdx=entities[12*currentIdx+7]==-1?lastFreedNext:entities[12*currentIdx+7];
        }  
    }

    public void renderEffectNodes() {
        // 只画类型16或4~7的节点，但更新所有节点
        int currentIdx=nodeHead,idsSize=nodeCount;
        // updateEntity runs for every node whatever its type, so this pass alone advances the
        // whole list.
        for (int i = 0; i < idsSize; i++) {
            if (entities[currentIdx*12+0]==16||(entities[currentIdx*12+0]>=4&&entities[currentIdx*12+0]<=7)) drawEntity(currentIdx);
            updateEntity(currentIdx);
            currentIdx=entities[12*currentIdx+7]==-1?lastFreedNext:entities[12*currentIdx+7];
        }
        
    }

    /**
     * Same test with addEffects false: bullets are still cleared, only the effect nodes are not
     * added.
     */
    public int hitTestBullets(int x, int y, int w, int h) {
        return hitTestBullets(x, y, w, h, false);
    }

    /**
     * Returns hits minus one, so -1 means nothing was hit and 0 means one hit. Hit bullets are
     * cleared and counted down in bulletCount, except kind-2 bullets in phase 1 to 4, which are
     * counted but stay active. addEffects decides whether effect nodes are added: 0x4 for a kill,
     * 0x4a for a kind-2 hit.
     */
    public int hitTestBullets(int x, int y, int w, int h, boolean addEffects) {
        int count=-1;
        for (int i = 0; i < 15; i++) {
            if (bullets[i*9+0] == 1){
                // Stages 1 and 3 with tileMap[scrollX] below 4 use a pseudo-3D view. Positions are
                // projected toward x 67 and upward by 38 in proportion to depth/size, and only
                // bullets whose depth is exactly size+2 can be hit.
                if ((stageIndex==1||stageIndex==3)&&tileMap[scrollX]<4) {
                    int size=8;
                    if (bullets[i*9+3]%10==3) size+=2;
                    if (bullets[i*9+3]>=10) size-=2;
                    if (bullets[i*9+3]%10==2&&bullets[i*9+7]>=1&&bullets[i*9+7]<=4){
                        // Kind 2 is projected at a fixed depth of 10 with size 8: x 32 and y 150
                        // give x1 = 32+(67-18)*10/8 = 93 and y1 = 103.
                        int x1=bullets[i*9+1]+(67-bullets[i*9+1]*9/16)*10/8,y1=bullets[i*9+2]-47;
                        if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                            if (addEffects) addNode(0x4a,x1,y1,0,0,0);
                            count++;
                        }
                    }else if (bullets[i*9+4]%100==size+2) {
                        // The same projection at the bullet's own depth; x 32, y 150, depth 10 and
                        // size 8 again give (93,103).
                        int x1=bullets[i*9+1]+(67-bullets[i*9+1]*9/16)*bullets[i*9+4]/size,y1=bullets[i*9+2]-38*(bullets[i*9+4]%100)/size;
                        if (bullets[i*9+3]%10==3) {
                            // Kind 3 first adds a circular offset. (24-animFrame+i)<<2 binds
                            // before the +4, so the index is 4 plus a multiple of 4 and the offset
                            // is 0 or ±16.
                            x1=bullets[i*9+1]+16*sineTable[(4+(24-animFrame+i<<2))%16]/256+(67-(bullets[i*9+1]+16*sineTable[(4+(24-animFrame+i<<2))%16]/256)*9/16)*bullets[i*9+4]/size;
                        }else if (bullets[i*9+3]%10==4) {
                            // Kind 4 shifts the target x by 6 for each step of the depth's
                            // hundreds digit away from 2, e.g. depth 310 aims at 73.
                            x1=bullets[i*9+1]+(67+6*((bullets[i*9+4]/100)-2)-bullets[i*9+1]*9/16)*(bullets[i*9+4]%100)/size;
                        }
                        if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                            if (addEffects) addNode(0x4,x1,y1,0,0,0);
                            bullets[i*9+0] = 0;
                            bulletCount--;
                            count++;
                        }
                    }
                }else{
                    // Elsewhere the bullet's own position is tested, with no projection.
                    int x1=bullets[i*9+1],y1=bullets[i*9+2];
                    if (bullets[i*9+3]%10==3) {
                        // 绕圈的子弹：按正弦表偏移，并把检测框放大一圈
                        x1+=16*sineTable[(4+(24-animFrame+i<<2))%16]/256;
                        y1+=16*sineTable[(8+(24-animFrame+i<<2))%16]/256;
                        x--;
                        y--;
                        w+=2;
                        h+=2;
                    }
                    // A kind-2 bullet in phase 1 to 4 hits if its origin lies in the box, or if a
                    // ray from it in direction bullets[4] crosses the box. x1 and y1 then move
                    // to the crossing point, where the effect is placed.
                    if (bullets[i*9+3]%10==2&&bullets[i*9+7]>=1&&bullets[i*9+7]<=4){
                        boolean hit=false;
                        if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) hit=true;
                        else{
                            // dx and dy are the box's left and top relative to the ray origin.
                            // Even directions step 45 degrees: 0 is right, 4 up, 8 left and 12
                            // down (screen y grows downward), with the diagonals in between.
                            int dx=x-x1,dy=y-y1;
                            // 按方向沿射线检测与矩形的交点
                            switch (bullets[i*9+4]) {
                                case 0:
                                    // The box lies to the right and spans the origin's y. Origin
                                    // (50,100) and box (80,90,20,20) give dx 30, dy -10 and dy+h
                                    // 10, so the hit is at (80,100).
                                    if (dx>=0&&dy<=0&&dy+h>=0){
                                        hit=true;
                                        x1+=dx;
                                    }
                                    break;
                                case 2:
                                    // Up-right: first tries the left edge at height -dx, then the
                                    // bottom edge.
                                    if (dx>=0&&dx*-1>=dy&&dx*-1<=dy+h){
                                        hit=true;
                                        x1+=dx;
                                        y1+=dx*-1;
                                    }else if (dy+h<=0&&(dy+h)*-1>=dx&&(dy+h)*-1<=dx+w){
                                        hit=true;
                                        x1+=(dy+h)*-1;
                                        y1+=dy+h;
                                    }
                                    break;
                                case 4:
                                    if (dy+h<=0&&dx<=0&&dx+w>=0){
                                        hit=true;
                                        y1+=dy+h;
                                    }
                                    break;
                                case 6:
                                    // Up-left: the right edge, else the bottom edge.
                                    if (dx+w<=0&&dx+w>=dy&&dx+w<=dy+h){
                                        hit=true;
                                        x1+=dx+w;
                                        y1+=dx+w;
                                    }else if (dy+h<=0&&dy+h>=dx&&dy+h<=dx+w){
                                        hit=true;
                                        x1+=dy+h;
                                        y1+=dy+h;
                                    }
                                    break;
                                case 8:
                                    if (dx+w<=0&&dy<=0&&dy+h>=0){
                                        hit=true;
                                        x1+=dx+w;
                                    }
                                    break;
                                case 10:
                                    // Down-left: the right edge, else the top edge.
                                    if (dx+w<=0&&(dx+w)*-1>=dy&&(dx+w)*-1<=dy+h){
                                        hit=true;
                                        x1+=dx+w;
                                        y1+=(dx+w)*-1;
                                    }else if (dy>=0&&dy*-1>=dx&&dy*-1<=dx+w){
                                        hit=true;
                                        x1+=dy*-1;
                                        y1+=dy;
                                    }
                                    break;
                                case 12:
                                    if (dy>=0&&dx<=0&&dx+w>=0){
                                        hit=true;
                                        y1+=dy;
                                    }
                                    break;
                                case 14:
                                    // Down-right: the left edge, else the top edge.
                                    if (dx>=0&&dx>=dy&&dx<=dy+h){
                                        hit=true;
                                        x1+=dx;
                                        y1+=dx;
                                    }else if (dy>=0&&dy>=dx&&dy<=dx+w){
                                        hit=true;
                                        x1+=dy;
                                        y1+=dy;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (hit) {
                            if (addEffects) addNode(0x4a,x1,y1,0,0,0);
                            count++;
                        }
                    }else if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                        if (addEffects) addNode(0x4,x1,y1,0,0,0);
                        bullets[i*9+0] = 0;
                        bulletCount--;
                        count++;
                    }
                    // The larger box was for this circling bullet alone.
                    if (bullets[i*9+3]%10==3) {
                        x++;
                        y++;
                        w-=2;
                        h-=2;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only bullets at y 151 or more are tested, always through the pseudo-3D projection but without
     * the depth gate or the shrink for kinds 10 and up. Returns hits minus one. addHitEffect only
     * gates the 0x4a effect, while cleared bullets always leave a 0x4 node.
     */
    public int hitTestBulletsPerspective(int x, int y, int w, int h,boolean addHitEffect) {
        int count=-1;
        for (int i = 0; i < 15; i++) {
            if (bullets[i*9+0] == 1&&bullets[i*9+2]>=151){
                int size=8;
                if (bullets[i*9+3]%10==3) size+=2;
                int y1=bullets[i*9+2]-38*(bullets[i*9+4]%100)/size;
                int x1=bullets[i*9+1]+(67-bullets[i*9+1]*9/16)*bullets[i*9+4]/size;
                if (bullets[i*9+3]%10==3) {
                    x1=bullets[i*9+1]+16*sineTable[(4+(24-animFrame+i<<2))%16]/256+(67-(bullets[i*9+1]+16*sineTable[(4+(24-animFrame+i<<2))%16]/256)*9/16)*bullets[i*9+4]/size;
                }else if (bullets[i*9+3]%10==4) {
                    x1=bullets[i*9+1]+(67+6*(bullets[i*9+4]/100-2)-bullets[i*9+1]*9/16)*(bullets[i*9+4]%100)/size;
                }
                if (bullets[i*9+3]%10==2&&bullets[i*9+7]>=1&&bullets[i*9+7]<=4){
                    boolean hit=false;
                    if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) hit=true;
                    else {
                        // sideSign: 右半屏为1，左半屏为-1
                        int dx=x-x1,dy=y-y1,hitX=x1,sideSign=x1>120?1:-1;
                        if (bullets[9*i+6]==0&&dy+h<=0&&dx<=0&&dx+w>=0){
                            hit=true;
                        }else if (bullets[9*i+6]==1&&dy+h<=0&&sideSign*(dy+h)*1/5>=dx&&sideSign*(dy+h)*1/5<=dx+w){
                            hitX+=sideSign*(dy+h)*1/5;
                            y1+=dy+h;
                            hit=true;
                        }else if (bullets[9*i+6]==2&&dy+h<=0&&sideSign*(dy+h)*10/24>=dx&&sideSign*(dy+h)*10/24<=dx+w){
                            hit=true;
                            hitX+=sideSign*(dy+h)*10/24;
                            y1+=dy+h;
                        }else if (bullets[9*i+6]==3&&dy+h<=0&&sideSign*(dy+h)*10/15>=dx&&sideSign*(dy+h)*10/15<=dx+w){
                            hit=true;
                            hitX+=sideSign*(dy+h)*10/15;
                            y1+=dy+h;
                        }else if (bullets[9*i+6]==4&&dy+h<=0&&sideSign*(dy+h)*10/12>=dx&&sideSign*(dy+h)*10/12<=dx+w){
                            hit=true;
                            hitX+=sideSign*(dy+h)*10/12;
                            y1+=dy+h;
                        }
                        // hitX equals x1 unless a slanted case matched, so x1 moves only on a hit.
                        x1=hitX;
                    }
                    if (hit) {
                        if (addHitEffect) addNode(0x4a,x1,y1,0,0,0);
                        count++;
                    }
                }else if (x1 >= x && x1 <= x + w && y1 >= y && y1 <= y+h) {
                    addNode(0x4,x1,y1,0,0,0);
                    bullets[i*9+0] = 0;
                    bulletCount--;
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Passes false as the last argument to tryHitPlayer and returns its answer.
     */
    public boolean testPlayerHit(int x, int y, int width, int height) {
        return tryHitPlayer(x, y, width, height, false);
    }

    /*
     * Handles the player's hit tests, direction lookup, enemy spawning and clearing, screen shake
     * and freeing of resources for the game canvas. Player state sits in players[activePlayer]:
     * slot 1 is the centre x, slot 2 the foot y and slot 3 the state. Entities live in the flat
     * entities array as 12-int records, linked through slot 7. spawnEnemies and spawnRoomWalkers
     * add records with addNode, and clearEnemies walks the list from nodeHead and removes them.
     * startShake sets the shake parameters, and after it stepShake must be called once per frame to
     * write bgOffsetX and bgOffsetY.
     */
    // 检测攻击区域是否命中玩家；needFlash为真且players[][9]==30时，命中后进入受击状态
    public boolean tryHitPlayer(int attackX, int attackY, int attackW, int attackH, boolean needFlash)
    {
        // The box is always 16 wide and centred on slot 1. Its height and top edge depend on the
        // state in slot 3.
        int playerW = 16;
        // 根据当前状态计算玩家碰撞盒尺寸
        int playerH = 0;
        int playerX = players[activePlayer][1] - 8;
        int playerY = players[activePlayer][2];
        // States 0 and 8 use a 32-high box whose bottom lies 8 below the foot. For example, y=100
        // gives a top of 76, so the box spans 76..108.
        if(players[activePlayer][3] == 0 || players[activePlayer][3] == 8)
        {
            playerH = 32;
            playerY = (players[activePlayer][2] - 32) + 8;
        } else
        if(players[activePlayer][3] == 2)
        {
            playerH = 24;
            playerY = (players[activePlayer][2] - 32) + 8;
        } else
        if(players[activePlayer][3] == 1)
        {
            // In stages 1 and 3, playerH stays 0 here, so the guard below always returns false for
            // state 1.
            if(stageIndex != 1 && stageIndex != 3)
            {
                playerH = 16;
                playerY = (players[activePlayer][2] - 16) + 8;
            }
        } else
        if(players[activePlayer][3] == 3)
        {
            playerH = 16;
            // For state 3 the box is the lower half, 16 high. For example, y=100 gives a top of
            // 84.
            playerY = (players[activePlayer][2] - 32) + 8 + 8;
        } else
        if(players[activePlayer][3] == 4)
        {
            playerH = 16;
            playerY = (players[activePlayer][2] - 16) + 8;
        }
        // States 5, 6, 7 and anything above 8 are never hit. With needFlash, a hit is possible
        // only when slot 9 is 30, or when slot 9 is below 30 and slot 7 is 1.
        if(players[activePlayer][3] >= 5 && players[activePlayer][3] != 8 || players[activePlayer][9] != 30 && needFlash && (players[activePlayer][9] >= 30 || players[activePlayer][7] != 1) || stageClear || playerH <= 0)
            return false;
        boolean hit;
        // The wider box must go first. rectsOverlap only tests whether the second box's edges fall
        // inside the first, so a narrow first box lying inside a wider second box would be missed.
        if(attackW >= playerW)
            hit = rectsOverlap(attackX, attackY, attackW, attackH, playerX, playerY, playerW, playerH);
        else
            hit = rectsOverlap(playerX, playerY, playerW, playerH, attackX, attackY, attackW, attackH);
        // A hit found while slot 9 is below 30 is still returned, but it leaves the state
        // unchanged.
        if(hit && needFlash && players[activePlayer][9] == 30)
        {
            // 被击中后进入受击状态
            players[activePlayer][3] = 6;
            // State 6 fails the >=5 guard, so later calls report no hit until slot 3 changes
            // again.
            players[activePlayer][6] = 1;
        }
        return hit;
    }

    // 与tryHitPlayer相同，但碰撞盒只区分状态0/8、2和1
    public boolean checkHitPlayer(int attackX, int attackY, int attackW, int attackH, boolean needFlash)
    {
        // States 3 and 4 get no height here, so they always return false. State 1 is hittable in
        // every stage, unlike in tryHitPlayer.
        int playerW = 16;
        int playerH = 0;
        int playerX = players[activePlayer][1] - 8;
        int playerY = players[activePlayer][2];
        if(players[activePlayer][3] == 0 || players[activePlayer][3] == 8)
        {
            playerH = 32;
            playerY = (players[activePlayer][2] - 32) + 8;
        } else
        if(players[activePlayer][3] == 2)
        {
            playerH = 24;
            playerY = (players[activePlayer][2] - 32) + 8;
        } else
        if(players[activePlayer][3] == 1)
        {
            playerH = 16;
            playerY = (players[activePlayer][2] - 16) + 8;
        }
        // This is the same guard as in tryHitPlayer.
        if(players[activePlayer][3] >= 5 && players[activePlayer][3] != 8 || players[activePlayer][9] != 30 && needFlash && (players[activePlayer][9] >= 30 || players[activePlayer][7] != 1) || stageClear || playerH <= 0)
            return false;
        boolean hit;
        if(attackW >= playerW)
            hit = rectsOverlap(attackX, attackY, attackW, attackH, playerX, playerY, playerW, playerH);
        else
            hit = rectsOverlap(playerX, playerY, playerW, playerH, attackX, attackY, attackW, attackH);
        // As in tryHitPlayer, only a slot 9 value of exactly 30 switches the player into state 6.
        if(hit && needFlash && players[activePlayer][9] == 30)
        {
            players[activePlayer][3] = 6;
            players[activePlayer][6] = 1;
        }
        return hit;
    }

    // 判断两个矩形是否重叠
    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // Each axis passes when either edge of the second box lies in the first box's range,
        // including the end points. For example, (0,0,16,32) against (16,10,4,4) passes because
        // x2=16 equals x1+w1.
        boolean overlap = (x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1) && (y2 >= y1 && y2 <= y1 + h1 || y2 + h2 >= y1 && y2 + h2 <= y1 + h1);
        // This covers a second box taller than the first that spans it vertically. A second box
        // wider on both sides is still not detected, which is why callers put the wider box first.
        if(!overlap && (x2 >= x1 && x2 <= x1 + w1 || x2 + w2 >= x1 && x2 + w2 <= x1 + w1) && y2 <= y1 && y2 + h2 >= y1 + h1)
            overlap = true;
        return overlap;
    }

    // 计算从(x,y)到玩家当前位置的角度（查表）
    public int angleTo(int x, int y)
    {
        // The target point is 12 above the foot y.
        return angleBetween(x, y, players[activePlayer][1], players[activePlayer][2] - 12);
    }

    // 计算两点之间的角度（缩小坐标后查表）
    public int angleBetween(int x1, int y1, int x2, int y2)
    {
        // Both deltas are halved together, which keeps their ratio roughly the same until both fit
        // the 8x8 table index dx + dy*8. Integer division truncates toward zero.
        int dx = x2 - x1;
        int dy = y2 - y1;
        // 缩小坐标直到dy在±8以内
        while(dy >= 8 || dy <= -8)
        {
            dx /= 2;
            dy /= 2;
        }
        // 利用角度表按象限分支
        if(0 <= dx)
        {
            // dx>=8时继续缩小坐标
            while(8 <= dx)
            {
                dx /= 2;
                dy /= 2;
            }
            // For example, dx=20 and dy=-10 halve to 10,-5 and then to 5,-2. Because dy<0, the
            // result is 32 - angleTable[5+16].
            if(0 <= dy)
                return angleTable[dx + (dy << 3)];
            return 32 - angleTable[dx - (dy << 3)];
        }
        // dx<=-8时继续缩小坐标
        while(-8 >= dx)
        {
            dx /= 2;
            dy /= 2;
        }
        // Here dx<0. The table is read with -dx, and for negative dy with -(dy<<3), so the index
        // is never negative.
        if(0 <= dy)
            return 64 - angleTable[-dx + (dy << 3)];
        return 32 + angleTable[-dx - (dy << 3)];
    }

    // 环绕方向选择（返回两个方向中较短的环绕路径）
    public int wrapDelta(int from, int to, int max)
    {
        int delta;
        // The function gives the signed shortest step on a ring of size max. For example, with
        // max=64, from=60 and to=4, the difference -56 becomes +8. With from=4 and to=60 it
        // becomes -8. A gap of exactly half the ring always comes out as +max/2.
        if(from == to)
            return 0;
        if(to - from > 0 && to - from <= max / 2)
            delta = to - from;
        else
        if(to - from > max / 2)
            delta = (to - from) - max;
        else
        if(to - from < 0 && to - from > -max / 2)
            delta = to - from;
        else
        if(to - from <= -max / 2)
            delta = (to - from) + max;
        else
            delta = 0;
        return delta;
    }

    // 遍历实体链表，移除敌人并在其位置生成爆炸；mode=1时也移除类型7，mode=2时保留部分类型
    public void clearEnemies(int mode)
    {
        // 链表遍历
        int node = nodeHead;
        // The loop bound is read once, so addNode or removeNode calls during the walk do not
        // change the number of steps.
        int count = nodeCount;
        for(int i = 0; i < count; i++)
        {
            // Each record takes 12 ints. Slot 0 is the type, 1 and 2 are the position, and 7 is
            // the link to the next node.
            int px = entities[node * 12 + 1];
            int py = entities[node * 12 + 2];
            // Types 2..7, 68 and 69 are kept. Mode 1 removes type 7 only.
            if(entities[node * 12 + 0] >= 2 && entities[node * 12 + 0] <= 7 || entities[node * 12 + 0] == 68 || entities[node * 12 + 0] == 69)
            {
                if(mode == 1 && entities[node * 12 + 0] == 7)
                    removeNode(node);
            }
            else if(entities[node * 12 + 0] != 9 && entities[node * 12 + 0] != 15 && entities[node * 12 + 0] != 56 && entities[node * 12 + 0] != 23 && entities[node * 12 + 0] != 63 && entities[node * 12 + 0] != 39 && entities[node * 12 + 0] != 40 && entities[node * 12 + 0] != 29 && entities[node * 12 + 0] != 47 && entities[node * 12 + 0] != 30 && entities[node * 12 + 0] != 34 && entities[node * 12 + 0] != 52 && entities[node * 12 + 0] != 18 && entities[node * 12 + 0] != 27 && entities[node * 12 + 0] != 19 && entities[node * 12 + 0] != 20 && entities[node * 12 + 0] != 26 && entities[node * 12 + 0] != 44 && entities[node * 12 + 0] != 43 && entities[node * 12 + 0] != 62 && entities[node * 12 + 0] != 49 && entities[node * 12 + 0] != 38 && entities[node * 12 + 0] != 45)
            {
                // Types in the long exclusion list go to the final branch. Every other type is
                // removed here, and most first spawn an explosion of type 5 or 6 at an offset
                // chosen per type.
                if(entities[node * 12 + 0] == 50)
                {
                    // The type-50 position is read with >>8, so it is stored with 8 fractional
                    // bits. For example, py=0xC800 gives 200, which is past 196, so the record is
                    // removed with no explosion.
                    if(py >> 8 <= 196)
                        addNode(6, px >> 8, py >> 8, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 0)
                {
                    addNode(5, px, py - 12, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 71 || entities[node * 12 + 0] == 72)
                {
                    addNode(5, px, py - 13, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] >= 58 && entities[node * 12 + 0] <= 60)
                {
                    addNode(5, px, py - 12, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 1)
                {
                    addNode(5, px + 12, py + 20, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 21)
                {
                    addNode(5, px + 8, py - 8, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 22)
                {
                    addNode(5, px, py, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 10)
                {
                    // Types 10 and 11 pass 1 as the sixth argument, where the other branches pass
                    // 0.
                    addNode(6, px + 16, py + 16, 0, 0, 1);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 11)
                {
                    addNode(6, px, py - 16, 0, 0, 1);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 28 || entities[node * 12 + 0] == 42 || entities[node * 12 + 0] == 41 || entities[node * 12 + 0] == 8 || entities[node * 12 + 0] == 17 || entities[node * 12 + 0] == 57 || entities[node * 12 + 0] == 53 || entities[node * 12 + 0] == 64)
                {
                    addNode(6, px, py, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 46 || entities[node * 12 + 0] == 55 || entities[node * 12 + 0] == 54)
                {
                    // Mode 2 keeps types 46, 54, 55, 14, 66, 24 and 35 alive.
                    if(mode != 2)
                    {
                        addNode(6, px, py, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 31 || entities[node * 12 + 0] == 32)
                {
                    addNode(5, px + 16, py + 16, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 33)
                {
                    addNode(5, px + 8, py + 8, 0, 0, 0);
                    removeNode(node);
                } else
                if(entities[node * 12 + 0] == 14 || entities[node * 12 + 0] == 66)
                {
                    if(mode != 2)
                    {
                        addNode(6, px + 4, py + 4, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 24)
                {
                    if(mode != 2)
                    {
                        addNode(6, px + 8, py + 8, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 35)
                {
                    if(mode != 2)
                    {
                        addNode(5, px + 16, py + 8, 0, 0, 0);
                        removeNode(node);
                    }
                } else
                if(entities[node * 12 + 0] == 36)
                {
                    // 按朝向和状态决定爆炸位置
                    if(entities[node * 12 + 3] % 100 == 0)
                    {
                        // The explosion offset for type 36 depends on slot 3 modulo 100 and on
                        // slot 5 being -1, 0 or 1. Any other combination removes the record
                        // without an explosion.
                        if(entities[node * 12 + 5] == -1)
                            addNode(5, px + 16, (py + 8) - 5, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 0)
                            addNode(5, px + 16, py + 8, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 1)
                            addNode(5, px + 16, py + 16, 0, 0, 0);
                    } else
                    if(entities[node * 12 + 3] % 100 == 1)
                    {
                        if(entities[node * 12 + 5] == -1)
                            addNode(5, px + 16, (py - 8) + 5, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 0)
                            addNode(5, px + 16, py - 8, 0, 0, 0);
                        else
                        if(entities[node * 12 + 5] == 1)
                            addNode(5, px + 16, py - 8, 0, 0, 0);
                    }
                    removeNode(node);
                } else
                {
                    // Any other type is removed without an explosion, whatever the mode.
                    removeNode(node);
                }
            } else
            if(mode != 2)
            {
                // Types in the exclusion list are removed without an explosion except in mode 2.
                removeNode(node);
            }
            // 取下一个节点；节点已被移除时从lastFreedNext继续
            int next = entities[12 * node + 7];
            // The link is read only after a possible removal, so the lastFreedNext fallback is
            // needed whenever this step removed the node.
            if(next == -1)
                next = lastFreedNext;
            node = next;
        }
    }

    /**
     * The method first returns when the scroll position is outside the current stage's spawn
     * windows. It then spawns a stage-specific pattern. In stages 1 and 3, scrollX indexes tileMap
     * directly as a step counter.
     */
    public void spawnEnemies()
    {
        // ========== 卷轴位置不在本关生成范围内时返回 ==========
        if(stageIndex == 0)
        {
            // Stage 0 spawns only while scrollX is in 33..2800.
            if(scrollX <= 32 || scrollX > 2800)
                return;
        } else
        if(stageIndex == 1)
        {
            // Stage 1 needs tileMap[scrollX] to be 0 and bossState to be -1 or below.
            if(tileMap[scrollX] > 0 || bossState > -1)
                return;
        } else
        if(stageIndex == 2)
        {
            if(scrollX <= 368 || scrollX >= 1920)
                return;
        } else
        if(stageIndex == 3)
        {
            // Stage 3 skips every call in which stateTimer is a multiple of 100.
            if(tileMap[scrollX] > 0 || stateTimer % 100 == 0)
                return;
        } else
        if(stageIndex == 4)
        {
            // Stage 4 spawns in the windows 80..2000, 2672..2800 and 3408..4032.
            if(scrollX < 80 || scrollX > 2000 && scrollX < 2672 || scrollX > 2800 && scrollX < 3408 || scrollX > 4032)
                return;
        } else
        if(stageIndex == 5)
        {
            // Stage 5 spawns in the windows 48..1264 and 1664..2672.
            if(scrollX < 48 || scrollX > 1264 && scrollX < 1664 || scrollX > 2672)
                return;
        } else
        if(stageIndex == 6)
        {
            // Stage 6 spawns in the windows 112..576, 1792..2112 and 2832..3344.
            if(scrollX < 112 || scrollX > 576 && scrollX < 1792 || scrollX > 2112 && scrollX < 2832 || scrollX > 3344)
                return;
        } else
        if(stageIndex == 7)
            return;
        // ========== 小怪生成（随机位置+边缘检查） ==========
        if(spawnTimer == 0)
        {
            if(stageIndex == 1 || stageIndex == 3)
            {
                // 第1/3关：按模式轮流生成敌人
                if(tileMap[scrollX] == 0)
                {
                    // 随机选择左右两侧（0/1）
                    int side = Math.abs(random.nextInt()) % 2;
                    // Side 0 gives 0x44 and side 1 gives 0xac. The value is passed as the second
                    // argument of addNode.
                    int spawnX = side == 0 ? 0x44 : 0xac;
                    // Here bossHealth is a pattern index from 0 to 4. A value of 4 with
                    // groupSpawnReady false is re-rolled to 0..3 and then handled by the branches
                    // below in the same call.
                    if(bossHealth == 4 && !groupSpawnReady)
                        // 随机选择下一个生成模式
                        bossHealth = Math.abs(random.nextInt()) % 4;
                    // After a re-roll bossHealth can no longer be 4, so the type-58 branch runs
                    // only when groupSpawnReady is true.
                    if(bossHealth == 4 && groupSpawnReady)
                    {
                        // 生成类型58的敌人
                        if(scrollX == 8)
                            addNode(58, spawnX, 112, side, 0, 10);
                        else
                        if(scrollX == 20)
                            addNode(58, spawnX, 112, side, 0, 20);
                        else
                        {
                            // Outside scrollX 8 and 20, the sixth argument cycles 1, 2, 3, 4
                            // through menuIndex.
                            addNode(58, spawnX, 112, side, 0, menuIndex + 1);
                            menuIndex = (menuIndex + 1) % 4;
                        }
                        groupSpawnReady = false;
                    } else
                    if(bossHealth == 1)
                        addNode(59, spawnX, 112, side, 0, 0);
                    else
                    if(bossHealth == 3)
                    {
                        // 一次生成四个类型60的敌人
                        addNode(60, spawnX, 112, side * 10 + side, 0, 0);
                        // ((side<<1)-1) is -1 for side 0 and +1 for side 1. The four
                        // entities therefore step 8 apart, going down from 0x44 or up from 0xac.
                        // Their fourth arguments are 0,0,10,10 for side 0 and 11,11,1,1 for side
                        // 1.
                        addNode(60, spawnX + ((side << 1) - 1 << 3), 112, side * 10 + side, 0, 0);
                        addNode(60, spawnX + ((side << 1) - 1) * 16, 112, (1 - side) * 10 + side, 0, 0);
                        addNode(60, spawnX + ((side << 1) - 1) * 24, 112, (1 - side) * 10 + side, 0, 0);
                    } else
                    if(bossHealth == 0 || bossHealth == 2)
                        // 第3关在scrollX!=20时从随机一侧生成，否则两侧各生成一个
                        if(stageIndex == 3 && scrollX != 20)
                            addNode(60, spawnX, 112, side, 2, 0);
                        else
                        {
                            addNode(60, 0x44, 112, 0, 1, 0);
                            addNode(60, 0xac, 112, 1, 1, 0);
                        }
                    // The index advances modulo 5 after every spawn, so pattern 4 comes up every
                    // fifth call.
                    bossHealth = (bossHealth + 1) % 5;
                    return;
                }
            } else
            {
                // 第0/2/4~6关：随机敌人生成逻辑
                short spawnRow[] = new short[15];
                // spawnSide is 1 for a left-edge candidate and 0 for a right-edge candidate.
                // spawnRow holds the row 0..14.
                short spawnSide[] = new short[15];
                int spawnCount = 0;
                for(short i = 0; i < 15; i++)
                {
                    // 第2关：检查顶部和底部的地块值3
                    if(stageIndex == 2)
                    {
                        // Stage 2 checks entry 0 of each of 15 columns starting at scrollX/16 for
                        // the value 3. Its candidates later put the scroll offset into the third
                        // argument of addNode instead of the second.
                        if(tileMap[(scrollX / 16 + i) * 15] == 3)
                        {
                            spawnSide[spawnCount] = 1;
                            spawnRow[spawnCount++] = i;
                        }
                    } else
                    if((stageIndex != 5 || (scrollX <= 1264 || scrollX > 1872) && scrollX < 1952) && (stageIndex != 6 || scrollX <= 480 || scrollX > 576) && tileMap[(scrollX / 16) * 15 + i] % 2 == 1 && tileMap[(scrollX / 16 + 1) * 15 + i] % 2 == 1)
                    {
                        // A left candidate needs an odd tile in row i of both leftmost columns.
                        // Stage 5 allows only scrollX<=1264 or 1873..1951, and stage 6 allows only
                        // scrollX<=480 or >576.
                        spawnSide[spawnCount] = 1;
                        spawnRow[spawnCount++] = i;
                    }
                    if(stageIndex == 2)
                    {
                        if(tileMap[(scrollX / 16 + i) * 15 + 14] == 3)
                        {
                            spawnSide[spawnCount] = 0;
                            spawnRow[spawnCount++] = i;
                        }
                    } else
                    if((stageIndex != 5 || scrollX < 1168 || scrollX > 1664) && tileMap[((scrollX + 240) / 16) * 15 + i] % 2 == 1 && tileMap[((scrollX + 240) / 16 - 1) * 15 + i] % 2 == 1)
                    {
                        // This tests the column at (scrollX+240)/16 and the one to its left. Stage
                        // 5 allows only scrollX<1168 or >1664.
                        spawnSide[spawnCount] = 0;
                        spawnRow[spawnCount++] = i;
                    }
                }
                // With no candidates nothing spawns. A trio needs groupSpawnReady true, and a
                // single spawn sets it true while a trio sets it false, so two trios never come in
                // a row.
                if(spawnCount > 0)
                    if(stageIndex != 5 && Math.abs(random.nextInt()) % 6 == 0 && groupSpawnReady)
                    {
                        // 一次生成三个相邻的敌人
                        int selIdx = Math.abs(random.nextInt()) % spawnCount;
                        // The left side uses -12 and the right side 0xfc.
                        int spawnX = spawnSide[selIdx] != 0 ? -12 : 0xfc;
                        // The spawn is skipped only when the player is within 16 of the row and
                        // within 80 of the spawn x. For example, row 6 (96) against y=100 and
                        // x=200 against 252 is skipped.
                        if(Math.abs(spawnRow[selIdx] * 16 - players[activePlayer][2]) > 16 || Math.abs(players[activePlayer][1] - spawnX) > 80)
                        {
                            if(stageIndex == 2)
                            {
                                addNode(0, spawnX, (scrollX - scrollX % 16) + spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                                // The trio extends inward. Left starts at -12, 4, 20 and right at
                                // 252, 236, 220.
                                addNode(0, spawnX + ((spawnSide[selIdx] << 1) - 1) * 16, (scrollX - scrollX % 16) + spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                                addNode(0, spawnX + ((spawnSide[selIdx] << 1) - 1) * 32, (scrollX - scrollX % 16) + spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                            } else
                            {
                                // scrollX - scrollX%16 aligns to a 16-pixel column. For example,
                                // scrollX=1000 gives 992.
                                addNode(0, (scrollX - scrollX % 16) + spawnX, spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                                addNode(0, ((scrollX - scrollX % 16) + spawnX) + ((spawnSide[selIdx] << 1) - 1) * 16, spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                                addNode(0, ((scrollX - scrollX % 16) + spawnX) + ((spawnSide[selIdx] << 1) - 1) * 32, spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                            }
                            groupSpawnReady = false;
                        }
                    } else
                    {
                        // 生成单个敌人
                        int selIdx = Math.abs(random.nextInt()) % spawnCount;
                        int spawnX = spawnSide[selIdx] != 0 ? -12 : 0xfc;
                        if(Math.abs(spawnRow[selIdx] * 16 - players[activePlayer][2]) > 16 || Math.abs(players[activePlayer][1] - spawnX) > 80)
                        {
                            if(stageIndex == 2)
                                addNode(0, spawnX, (scrollX - scrollX % 16) + spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                            else
                                addNode(0, (scrollX - scrollX % 16) + spawnX, spawnRow[selIdx] * 16, 0, spawnSide[selIdx], 0);
                            groupSpawnReady = true;
                        }
                    }
            }
        }
    }

    // 停止音乐；screenState为9时退出，为7时进入暂停
    void handleGameState()
    {
        // Music is stopped before either branch runs.
        stopMusic();
        if(screenState == 9)
            midlet.notifyDestroyed();
        else
        if(screenState == STATE_GAMEPLAY && (players[activePlayer][0] > 0 || players[activePlayer][3] < 6) && !stageClear)
            paused = true;
        // The held keys are cleared on every path, including the exit path.
        heldKeys = 0;
    }

    // 第3关特定地块上定时在四个位置生成类型71/72的实体
    void spawnRoomWalkers()
    {
        // The check fires when tick is a multiple of 100. The type alternates with tick/100,
        // so 300 gives 72.
        if(stageIndex == 3 && tileMap[scrollX] == 4 && bossHealth < 3 && !stageClear && tick % 100 == 0)
        {
            int walkerType = 71 + (tick / 100) % 2;
            addNode(walkerType, 0, 118, 0, 0, 0);
            // The fourth argument is 0 for x=0 and 1 for x=240, placing a pair on each of rows 118
            // and 177.
            addNode(walkerType, 240, 118, 1, 0, 0);
            addNode(walkerType, 0, 177, 0, 0, 0);
            addNode(walkerType, 240, 177, 1, 0, 0);
        }
    }

    // 在区域内按20x20网格不重复地随机生成爆炸效果
    public void scatterExplosions(int count, int startX, int startY, int width, int height, int baseSprite)
    {
        int tileSize = 20;
        // Integer division drops any strip narrower than 20. For example, a 100x50 area gives
        // 5x2=10 cells.
        int tilesX = width / tileSize;
        int tilesY = height / tileSize;
        if(count > tilesX * tilesY)
            count = tilesX * tilesY;
        // The cap is 32 because usedMask is a 32-bit int with one bit per cell.
        if(count > 32)
            count = 32;
        int usedMask = 0;
        for(int i = 0; i < count; i++)
        {
            // Collisions probe forward modulo count rather than the cell count. Fewer than count
            // cells are taken at this point, so some index below count is always free and the loop
            // ends.
            int startTile = -1;
            do
                if(startTile == -1)
                    startTile = Math.abs(random.nextInt()) % (tilesX * tilesY);
                else
                    startTile = (startTile + 1) % count;
            while((usedMask & 1 << startTile) != 0);
            usedMask |= 1 << startTile;
            // Every third placement (i=0, 3, 6, ...) is type 5 and the others are type 6 with
            // baseSprite. random.nextInt()%6 jitters each axis by -5..5.
            if(i % 3 == 0)
                addNode(5, (startX + tileSize / 2 + tileSize * (startTile % tilesX)) + random.nextInt() % 6, (startY + tileSize / 2 + tileSize * (startTile / tilesX)) + random.nextInt() % 6, 0, Math.abs(random.nextInt()) % 4, 0);
            else
                addNode(6, (startX + tileSize / 2 + tileSize * (startTile % tilesX)) + random.nextInt() % 6, (startY + tileSize / 2 + tileSize * (startTile / tilesX)) + random.nextInt() % 6, 0, Math.abs(random.nextInt()) % 4, baseSprite);
        }

    }

    // 启动屏幕抖动效果
    public void startShake(int amplitude, int duration, int direction)
    {
        shakeAmplitude = amplitude;
        shakeDuration = duration;
        shakeDirection = direction;
        bgOffsetX = 0;
        bgOffsetY = 0;
        // Resetting the step makes a new call restart any shake that is already running.
        shakeStep = 0;
    }

    // 屏幕抖动更新（方向0=水平,1=垂直,2=交替,结束后回零）
    public void stepShake()
    {
        // Once the duration is reached, every call pins both offsets to 0.
        if(shakeStep >= shakeDuration)
        {
            bgOffsetX = 0;
            bgOffsetY = 0;
            return;
        }
        // The sign alternates each step and the size decays linearly, truncated toward zero. For
        // example, amplitude 6 and duration 4 give 6, -4, 3, -1, then 0.
        if(shakeDirection == 0)
            bgOffsetX = ((shakeAmplitude * (1 - ((shakeStep % 2) << 1))) * (shakeDuration - shakeStep)) / shakeDuration;
        else
        if(shakeDirection == 1)
            bgOffsetY = ((shakeAmplitude * (1 - ((shakeStep % 2) << 1))) * (shakeDuration - shakeStep)) / shakeDuration;
        else
        if(shakeDirection == 2)
        {
            // This repeats every 3 steps as (+a,+a), (-a,+a), (+a,-a) with no decay. Any other
            // direction value only advances the step.
            bgOffsetX = (1 - (((shakeStep % 3) % 2) << 1)) * shakeAmplitude;
            bgOffsetY = (1 - (((shakeStep % 3) / 2) << 1)) * shakeAmplitude;
        }
        shakeStep++;
    }

    // 释放图片/资源内存，触发GC
    public void releaseResources()
    {
        // Images 0, 1 and 31 and above are kept.
        for(int i = 2; i < 31; i++)
            images[i] = null;
        for(int i = 0; i < 67; i++)
            actors[i] = null;
        layer0 = null;
        tileMap = null;
        spawnRecords = null;
        layer1 = null;
        layer2 = null;
        // After this, tileMap and the other nulled arrays must be assigned again before
        // spawnEnemies or spawnRoomWalkers run, or indexing them throws NullPointerException.
        // System.gc is only a request.
        System.gc();
    }

    /*
     * Runs one play screen on a Nokia full-screen canvas: a pool of up to 15 moving objects
     * launched from the active player's position, the player's own animated sprite, and a rain or
     * snow overlay. Each frame updateActivePlayer picks the player's animation, calls
     * clearBulletsOverTiles, then updateBullets to spawn, move, draw and cull the pool, and only
     * then draws the player on top. The pool lives in bullets, with bulletCount kept equal to the
     * number of active slots, and per-player values live in players. Stage and tileMap[scrollX]
     * select the movement model: stages 1 and 3 with a tile value below 4 use a perspective model,
     * and every other case uses direction-based motion with scrolling. initParticles must run
     * before drawParticles with the same type, because drawParticles reads positions and spacings
     * from particleData.
     */

	/**
	 * Fills the first free slot and returns after that one; nothing happens when the pool already
	 * holds 15 or bulletsEnabled is 0.
	 */
	public void spawnBullet(int x, int y, int direction, int type) {
		if (bulletsEnabled != 0 && bulletCount < 15) {
			for (int slot = 0; slot < 15; slot++) {
				if (bullets[slot * 9] == 0) {
					bullets[slot * 9] = 1;
					bullets[slot * 9 + 1] = (short) x;
					bullets[slot * 9 + 2] = (short) y;
					bullets[slot * 9 + 4] = (short) direction;
					bullets[slot * 9 + 3] = (short) type;
					int sprite = 0;
					// The last digit of type picks the sprite; kind 2 changes sprite between the
					// perspective case and all other cases.
					switch (type % 10) {
						case 0:
							sprite = 3;
							break;
						case 1:
							sprite = 4;
							break;
						case 2:
							if (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] >= 4) {
								sprite = 21;
								break;
							}
							sprite = 22;
							break;
						case 3:
							sprite = 5;
							break;
						case 4:
							sprite = 4;
							break;
						default:
							break;
					}
					bullets[slot * 9 + 5] = (short) sprite;
					bullets[slot * 9 + 6] = 0;
					bullets[slot * 9 + 7] = 0;
					bullets[slot * 9 + 8] = 0;
					// In the perspective stages the start frame depends on the x band, so an
					// object launched near the screen edge starts on frame 3 and one launched in
					// the middle starts on frame 4.
					if ((sprite == 3 || sprite == 4 || sprite == 4) && (stageIndex == 1 || stageIndex == 3)) {
						if (x >= 44 && x <= 60 || x >= 180 && x <= 196) {
							bullets[slot * 9 + 6] = 3;
						} else if (x > 60 && x < 95 || x > 145 && x < 180) {
							bullets[slot * 9 + 6] = 5;
						} else if (x >= 95 && x <= 145) {
							bullets[slot * 9 + 6] = 4;
						}
					}
					// Each successful spawn raises bulletCount by one, and every removal path
					// lowers it by one.
					bulletCount++;
					return;
				}
			}
		}
	}

	public void updateBullets() {
		int drawn = 0;
		// Direction-based model: stored positions are world coordinates and each step moves along
		// a 16-way direction.
		if (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] >= 4) {
			if (!paused && !showingTip) {
				int interval = 3;
				if (players[activePlayer][8] % 10 == 3) {
					interval = 3;
				}
				// New launches happen only on frames where animFrame is a multiple of interval.
				if (animFrame % interval == 0) {
					int maxShots = 4;
					if (players[activePlayer][8] % 10 == 1) {
						maxShots = 6;
					} else if (players[activePlayer][8] % 10 == 2) {
						maxShots = 1;
					} else if (players[activePlayer][8] % 10 == 3) {
						maxShots = 3;
					}
					int count = this.bulletCount;
					// Kind 4 launches up to five at a time, so dividing by 5 counts volleys
					// against maxShots rather than single objects.
					if (players[activePlayer][8] % 10 == 4) {
						count = this.bulletCount / 5;
					}
					if (count < maxShots && players[activePlayer][3] < 5 && !stageClear) {
						int kind = players[activePlayer][8] % 10;
						int baseX = players[activePlayer][1];
						int baseY = players[activePlayer][2] + 7;
						int[] point = new int[4];
						// Launches start from the player's anchor point, and scrollX is added so
						// the stored value is in world space.
						getPlayerBounds(point, activePlayer, baseX, baseY, players[activePlayer][4], 1);
						int spawnX = point[0];
						int spawnY = point[1];
						if (stageIndex == 2) {
							spawnY += scrollX;
						} else if (stageIndex != 1 && stageIndex != 3) {
							spawnX += scrollX;
						}
						if (kind != 0 && kind != 1) {
							if (kind == 4) {
								// The 8-way direction is doubled into the 16-way table; the spread
								// uses d, d±1 and d±2 mod 16, with +15 and +14 standing for -1 and
								// -2.
								spawnBullet(spawnX, spawnY, players[activePlayer][5] << 1, players[activePlayer][8]);
								// Checking for fewer than 14 leaves room for both members of the
								// pair, since the pool holds 15.
								if (this.bulletCount < 14) {
									spawnBullet(spawnX, spawnY, ((players[activePlayer][5] << 1) + 1) % 16, players[activePlayer][8]);
									spawnBullet(spawnX, spawnY, ((players[activePlayer][5] << 1) + 15) % 16, players[activePlayer][8]);
								}
								if (this.bulletCount < 14) {
									spawnBullet(spawnX, spawnY, ((players[activePlayer][5] << 1) + 2) % 16, players[activePlayer][8]);
									spawnBullet(spawnX, spawnY, ((players[activePlayer][5] << 1) + 14) % 16, players[activePlayer][8]);
								}
							} else if (kind == 2) {
								spawnBullet(spawnX, spawnY, players[activePlayer][5] << 1, players[activePlayer][8]);
							} else if (kind == 3) {
								spawnBullet(spawnX + 0 * sineTable[(4 + (players[activePlayer][5] << 1)) % 16] / 256,
										spawnY + 0 * sineTable[(8 + (players[activePlayer][5] << 1)) % 16] / 256, players[activePlayer][5] << 1, players[activePlayer][8]);
							}
						} else {
							spawnBullet(spawnX, spawnY, players[activePlayer][5] << 1, players[activePlayer][8]);
						}
					}
				}
			}
			// Turns world coordinates into screen coordinates: stage 2 scrolls vertically, stages
			// 1 and 3 do not scroll, and every other stage scrolls horizontally.
			for (int slot = 0; slot < 15 && drawn < this.bulletCount; slot++) {
				if (bullets[slot * 9] == 1) {
					int x = bullets[slot * 9 + 1];
					int y = bullets[slot * 9 + 2];
					if (stageIndex == 2) {
						y = bullets[slot * 9 + 2] - scrollX;
					} else if (stageIndex != 1 && stageIndex != 3) {
						x = bullets[slot * 9 + 1] - scrollX;
					}
					if (bullets[slot * 9 + 3] % 10 == 3) {
						// The shift binds after the additions, so the index advances 4 table steps
						// per frame and each slot is a quarter turn ahead, tracing a 16-pixel
						// circle every four frames.
						x += 16 * sineTable[(4 + (24 - animFrame + slot << 2)) % 16] / 256;
						y += 16 * sineTable[(8 + (24 - animFrame + slot << 2)) % 16] / 256;
					}
					int frame = 0;
					int transform = 0;
					switch (bullets[slot * 9 + 3] % 10) {
						case 0:
						case 1:
						case 4:
							// Sixteen directions share five frames; directions 5 to 15 reuse
							// frames 0 to 4 with transform codes 1 to 3.
							switch (bullets[slot * 9 + 4]) {
								case 0:
									frame = 0;
									transform = 0;
									break;
								case 1:
									frame = 1;
									transform = 0;
									break;
								case 2:
									frame = 2;
									transform = 0;
									break;
								case 3:
									frame = 3;
									transform = 0;
									break;
								case 4:
									frame = 4;
									transform = 0;
									break;
								case 5:
									frame = 3;
									transform = 1;
									break;
								case 6:
									frame = 2;
									transform = 1;
									break;
								case 7:
									frame = 1;
									transform = 1;
									break;
								case 8:
									frame = 0;
									transform = 1;
									break;
								case 9:
									frame = 1;
									transform = 3;
									break;
								case 10:
									frame = 2;
									transform = 3;
									break;
								case 11:
									frame = 3;
									transform = 3;
									break;
								case 12:
									frame = 4;
									transform = 2;
									break;
								case 13:
									frame = 3;
									transform = 2;
									break;
								case 14:
									frame = 2;
									transform = 2;
									break;
								case 15:
									frame = 1;
									transform = 2;
									break;
								default:
									break;
							}
							// setBulletSequence is called only when the frame changes, so an
							// unchanged direction keeps its current frame.
							if (bullets[slot * 9 + 6] != frame) {
								setBulletSequence(slot, frame);
							}
							drawBullet(screenGraphics, slot, x, y, transform);
							advanceBulletFrame(slot);
							break;
						// Kind 2 does not travel: every frame it is moved back onto the player's
						// anchor and turned with the player, and it is removed once its sequence is
						// done.
						case 2:
							{
								int[] point = new int[4];
								getPlayerBounds(point, activePlayer, players[activePlayer][1], players[activePlayer][2] + 7, players[activePlayer][4], 1);
								int anchorX = point[0];
								int anchorY = point[1];
								if (stageIndex == 2) {
									anchorY += scrollX;
								} else if (stageIndex != 1 && stageIndex != 3) {
									anchorX += scrollX;
								}
								bullets[slot * 9 + 1] = (short) anchorX;
								bullets[slot * 9 + 2] = (short) anchorY;
								bullets[slot * 9 + 4] = (short) (players[activePlayer][5] << 1);
								switch (bullets[slot * 9 + 4]) {
									case 0:
										frame = 0;
										transform = 0;
										break;
									case 2:
										frame = 1;
										transform = 2;
										break;
									case 4:
										frame = 2;
										transform = 2;
										break;
									case 6:
										frame = 1;
										transform = 3;
										break;
									case 8:
										frame = 0;
										transform = 1;
										break;
									case 10:
										frame = 1;
										transform = 1;
										break;
									case 12:
										frame = 2;
										transform = 0;
										break;
									case 14:
										frame = 1;
										transform = 0;
										break;
									default:
										break;
								}
								bullets[slot * 9 + 6] = (short) frame;
								drawBullet(screenGraphics, slot, point[0], point[1], transform);
								if (isBulletSequenceDone(slot)) {
									bullets[slot * 9] = 0;
									this.bulletCount--;
								}
								advanceBulletFrame(slot);
								break;
							}
						case 3:
							drawBullet(screenGraphics, slot, x, y, transform);
							advanceBulletFrame(slot);
							break;
						default:
							break;
					}
					// Base step of 12 pixels per frame, 16 for types 10 and above, and 8 for kind
					// 3.
					int speed = 12;
					if (bullets[slot * 9 + 3] >= 10) {
						speed += 4;
					}
					if (bullets[slot * 9 + 3] % 10 == 3) {
						speed -= 4;
					}
					if (!paused && !showingTip && bullets[slot * 9 + 3] % 10 != 2) {
						// Direction 0 adds 12 * 256 / 256 = 12 to x and 0 to y; direction 4 adds 0
						// to x and -12 to y.
						bullets[slot * 9 + 1] += speed * sineTable[(4 + bullets[slot * 9 + 4]) % 16] / 256;
						bullets[slot * 9 + 2] += speed * sineTable[(8 + bullets[slot * 9 + 4]) % 16] / 256;
						int screenX = bullets[slot * 9 + 1];
						int screenY = bullets[slot * 9 + 2];
						if (stageIndex == 2) {
							screenY = bullets[slot * 9 + 2] - scrollX;
						} else if (stageIndex != 1 && stageIndex != 3) {
							screenX = bullets[slot * 9 + 1] - scrollX;
						}
						// drop it once it has left the screen
						if (screenX <= -8 || screenX >= 248 || screenY <= -8 || screenY >= 248) {
							bullets[slot * 9] = 0;
							this.bulletCount--;
						}
					}
				}
			}
		} else {
			// Perspective model: index 4 counts steps toward the horizon instead of holding a
			// heading.
			if (!paused && !showingTip) {
				int interval = 3;
				if (players[activePlayer][8] % 10 == 3) {
					interval = 2;
				} else if (players[activePlayer][8] % 10 == 4) {
					interval = 6;
				}
				if (animFrame % interval == 0) {
					int maxShots = 4;
					if (players[activePlayer][8] % 10 == 1) {
						maxShots = 6;
					} else if (players[activePlayer][8] % 10 == 2) {
						maxShots = 1;
					} else if (players[activePlayer][8] % 10 == 3) {
						maxShots = 3;
					}
					int count = this.bulletCount;
					if (players[activePlayer][8] % 10 == 4) {
						count = this.bulletCount / 5;
					}
					// Launches here also need tile value 0 and no active boss.
					if (count < maxShots && players[activePlayer][3] < 5 && !stageClear && tileMap[scrollX] == 0 && !canEnter) {
						int kind = players[activePlayer][8] % 10;
						int spawnX = players[activePlayer][1];
						// The launch height depends on the player state: state 3 launches 12 above
						// y, state 1 launches 25 above, and every other state launches 35 above.
						int spawnY = players[activePlayer][2] - 35;
						if (players[activePlayer][3] == 3) {
							spawnY = players[activePlayer][2] - 12;
						} else if (players[activePlayer][3] == 1) {
							spawnY = players[activePlayer][2] - 25;
						}
						if (kind != 0 && kind != 1) {
							if (kind == 4) {
								// For kind 4 the hundreds digit holds a lane from 0 to 4 and the
								// remainder is the step counter, so 0, 100, …, 400 start five
								// lanes at step 0.
								spawnBullet(spawnX, spawnY, 200, players[activePlayer][8]);
								if (this.bulletCount < 14) {
									spawnBullet(spawnX, spawnY, 100, players[activePlayer][8]);
									spawnBullet(spawnX, spawnY, 300, players[activePlayer][8]);
								}
								if (this.bulletCount < 14) {
									spawnBullet(spawnX, spawnY, 0, players[activePlayer][8]);
									spawnBullet(spawnX, spawnY, 400, players[activePlayer][8]);
								}
							} else if (kind == 2) {
								spawnBullet(spawnX, spawnY, 0, players[activePlayer][8]);
							} else if (kind == 3) {
								spawnBullet(spawnX + 0 * sineTable[(4 + (players[activePlayer][5] << 1)) % 16] / 256,
										spawnY + 0 * sineTable[(8 + (players[activePlayer][5] << 1)) % 16] / 256, 2, players[activePlayer][8]);
							}
						} else {
							spawnBullet(spawnX, spawnY, 0, players[activePlayer][8]);
						}
					}
				}
			}
			for (int slot = 0; slot < 15 && drawn < this.bulletCount; slot++) {
				if (bullets[slot * 9] == 1) {
					// Number of steps to reach the horizon: 8 normally, 10 for kind 3, and 2 fewer
					// for types 10 and above.
					int steps = 8;
					if (bullets[slot * 9 + 3] % 10 == 3) {
						steps += 2;
					}
					if (bullets[slot * 9 + 3] >= 10) {
						steps -= 2;
					}
					// perspective movement towards the vanishing point
					int drawX = bullets[slot * 9 + 1] + (67 - bullets[slot * 9 + 1] * 9 / 16) * bullets[slot * 9 + 4] / steps;
					// Example with x = 40, step 4 and steps 8: 40 * 9 / 16 = 22, so drawX = 40 +
					// (67 - 22) * 4 / 8 = 62 and drawY = y - 19; an x of 120 stays at 120.
					int drawY = bullets[slot * 9 + 2] - 38 * bullets[slot * 9 + 4] / steps;
					if (bullets[slot * 9 + 3] % 10 == 3) {
						// Kind 3 adds the circling wobble to x before the perspective pull, and
						// adds a smaller 8-pixel wobble to y.
						drawX = bullets[slot * 9 + 1] + 16 * sineTable[(4 + (24 - animFrame + slot << 2)) % 16] / 256 + (67
								- (bullets[slot * 9 + 1] + 16 * sineTable[(4 + (24 - animFrame + slot << 2)) % 16] / 256) * 9 / 16)
								* bullets[slot * 9 + 4] / steps;
						drawY = bullets[slot * 9 + 2] + 8 * sineTable[(8 + (24 - animFrame + slot << 2)) % 16] / 256 - 38 * bullets[slot * 9 + 4] / steps;
					} else if (bullets[slot * 9 + 3] % 10 == 4) {
						// The lane moves the target by 6 pixels per lane around centre lane 2, so
						// lanes 0 to 4 spread from -12 to +12.
						drawX = bullets[slot * 9 + 1] + (67 + 6 * (bullets[slot * 9 + 4] / 100 - 2) - bullets[slot * 9 + 1] * 9 / 16)
								* (bullets[slot * 9 + 4] % 100) / steps;
						drawY = bullets[slot * 9 + 2] - 38 * (bullets[slot * 9 + 4] % 100) / steps;
					}
					if (bullets[slot * 9 + 3] % 10 == 2) {
						int anchorX = players[activePlayer][1];
						int anchorY = players[activePlayer][2] - 35;
						if (players[activePlayer][3] == 3) {
							anchorY = players[activePlayer][2] - 12;
						} else if (players[activePlayer][3] == 1) {
							anchorY = players[activePlayer][2] - 25;
						}
						bullets[slot * 9 + 1] = (short) anchorX;
						bullets[slot * 9 + 2] = (short) anchorY;
						int frame = 0;
						int transform = 0;
						// Narrower x bands toward the screen middle pick lower frames, and
						// anything right of 120 is drawn with transform 1.
						if (anchorX >= 44 && anchorX < 60 || anchorX > 180 && anchorX <= 196) {
							frame = 4;
						} else if (anchorX >= 60 && anchorX < 76 || anchorX > 166 && anchorX <= 180) {
							frame = 3;
						} else if (anchorX >= 76 && anchorX < 92 || anchorX > 150 && anchorX <= 166) {
							frame = 2;
						} else if (anchorX >= 92 && anchorX < 108 || anchorX > 134 && anchorX <= 150) {
							frame = 1;
						} else if (anchorX >= 108 && anchorX <= 134) {
							frame = 0;
						}
						if (anchorX > 120) {
							transform = 1;
						}
						bullets[slot * 9 + 6] = (short) frame;
						// Only the drawn position moves down by 10 or 5 in states 0 and 1; the
						// stored anchor stays unchanged.
						if (players[activePlayer][3] == 0) {
							anchorY += 10;
						} else if (players[activePlayer][3] == 1) {
							anchorY += 5;
						}
						drawBullet(screenGraphics, slot, anchorX, anchorY, transform);
						if (isBulletSequenceDone(slot)) {
							bullets[slot * 9] = 0;
							this.bulletCount--;
						}
						advanceBulletFrame(slot);
					} else {
						if (!paused && !showingTip) {
							// While paused the step count stays the same, but the expiry check
							// below still runs.
							bullets[slot * 9 + 4]++;
						}
						// With 8 steps an object is removed when its step reaches 11, three steps
						// past the horizon.
						if (bullets[slot * 9 + 4] % 100 > steps + 2) {
							bullets[slot * 9] = 0;
							this.bulletCount--;
							// The effect is placed at the step before the increment, which matches
							// the drawX worked out earlier this frame.
							addNode(4, drawX, bullets[slot * 9 + 2] - 38 * ((bullets[slot * 9 + 4] - 1) % 100) / steps, 0, 0, 0);
						} else {
							int transform = 0;
							switch (bullets[slot * 9 + 3] % 10) {
								case 0:
								case 1:
								case 4:
									if (drawX > 120) {
										transform = 1;
									}
									drawBullet(screenGraphics, slot, drawX, drawY, transform);
									advanceBulletFrame(slot);
									break;
								case 3:
									drawBullet(screenGraphics, slot, drawX, drawY, transform);
									advanceBulletFrame(slot);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}

	// picks the animation for the active player's state, then updates and draws it
	public void updateActivePlayer() {
		// actorIndex 28 is used in stages 1 and 3, and a specialFrame other than -1 draws a fixed
		// frame instead of a running animation.
		int actorIndex = 0;
		int animation = 0;
		int specialFrame = -1;
		switch (players[activePlayer][3]) {
			case 0:
				if (players[activePlayer][5] != 0 && players[activePlayer][5] != 4) {
					if (players[activePlayer][5] != 1 && players[activePlayer][5] != 3) {
						if (players[activePlayer][5] != 5 && players[activePlayer][5] != 7) {
							if (players[activePlayer][5] == 2) {
								if (stageIndex != 1 && stageIndex != 3) {
									animation = 1;
								} else {
									actorIndex = 28;
									animation = 4;
								}
							}
						} else {
							animation = 4;
						}
					} else {
						animation = 3;
					}
				} else if (players[activePlayer][11] == 0) {
					if (stageClear) {
						animation = 15;
					} else {
						animation = 0;
					}
				} else {
					animation = 2;
				}
				// In stages 1 and 3 with tile value 3 or lower, state 0 replaces the
				// direction-based choice with offset 28 and animation 1 or 3.
				if (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] > 3) {
					break;
				}
				if (players[activePlayer][11] == 1) {
					actorIndex = 28;
					animation = 1;
					break;
				}
				actorIndex = 28;
				animation = 3;
				break;
			case 1:
				if (stageIndex != 1 && stageIndex != 3) {
					animation = 5;
					break;
				}
				actorIndex = 28;
				animation = 5;
				break;
			case 2:
				specialFrame = 1;
				break;
			case 3:
				actorIndex = 0;
				animation = 6;
				break;
			case 4:
				if (players[activePlayer][5] != 0 && players[activePlayer][5] != 4) {
					if (players[activePlayer][5] != 1 && players[activePlayer][5] != 3) {
						if (players[activePlayer][5] == 2) {
							animation = 10;
						}
						break;
					}
					animation = 12;
					break;
				}
				if (players[activePlayer][11] == 0) {
					animation = 9;
					break;
				}
				animation = 11;
				break;
			case 5:
				animation = 13;
				break;
			case 6:
				if (stageIndex != 1 && stageIndex != 3) {
					animation = 7;
					break;
				}
				actorIndex = 28;
				specialFrame = 21;
				break;
			case 7:
				if (stageIndex != 1 && stageIndex != 3) {
					animation = 8;
					break;
				}
				actorIndex = 28;
				specialFrame = 14;
				break;
			case 8:
				actorIndex = 28;
				animation = 2;
				break;
			case 9:
				actorIndex = 28;
				animation = 0;
				break;
			default:
				break;
		}
		// A change of actor stores the new actor and restarts the animation; index 15 is then
		// compared on its own, so a different animation also restarts it.
		if (players[activePlayer][14] != actorIndex) {
			players[activePlayer][14] = actorIndex;
			setPlayerSequence(activePlayer, animation);
		}
		if (players[activePlayer][15] != animation) {
			setPlayerSequence(activePlayer, animation);
		}
		clearBulletsOverTiles();
		// Bullets are drawn before the player, so the player sprite appears on top.
		updateBullets();
		// blinks while index 9 is not 30
		if ((players[activePlayer][9] == 30 || animFrame / 2 % 2 == 0) && players[activePlayer][10] == 1) {
			// A fixed frame is drawn without advancing the animation.
			if (specialFrame != -1) {
				drawPlayerPart(screenGraphics, activePlayer, specialFrame, players[activePlayer][1], players[activePlayer][2] + 7, players[activePlayer][4]);
				return;
			}
			drawPlayer(screenGraphics, activePlayer, players[activePlayer][1], players[activePlayer][2] + 7, players[activePlayer][4]);
			advancePlayerFrame(activePlayer);
		}
	}

	// type 1 prepares rain, type 2 snow
	public void initParticles(int type, int width) {
		switch (type) {
			case 0:
				return;
			case 1:
				// Rain keeps 20 values: slots 0 to 9 are drop phases and 10 to 19 are repeat
				// spacings, each set between 32 and 40 rows of width; width must be positive or
				// the modulo divides by zero.
				particleData = new int[20];
				for (int index = 0; index != 20; index++) {
					particleData[index] = (width << 5) + Math.abs(random.nextInt()) % (width << 3);
				}
				break;
			case 2:
				// Snow keeps 64 values: slots 0 to 31 are phases and 32 to 63 are spacings of 24
				// to 63 rows plus a column offset; width must be at least 2 or the modulo divides
				// by zero.
				particleData = new int[64];
				for (int index = 0; index != 64; index++) {
					particleData[index] = (width >> 2) + Math.abs(random.nextInt()) % (width >> 1) + (24 + Math.abs(random.nextInt()) % 40) * width;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Positions are linear pixel indexes (row * width + column) inside the band between top and
	 * height - bottom, and each phase is drawn again every spacing.
	 */
	public void drawParticles(Graphics graphics, int type, int width, int height, int cameraX, int cameraY, int top, int bottom) {
		switch (type) {
			case 1:
				{
					// A light blue-grey given as packed 0xRRGGBB.
					graphics.setColor(11184827);
					int moving = !paused ? 1 : 0;
					for (int drop = 0; 10 != drop; drop++) {
						int fall;
						// Drops 0 to 9 fall 3 to 7 pixels per frame and lean by fall * cameraX /
						// 2048; for example drop 4 with cameraX 2048 falls 5 and slants 5.
						int slant = (fall = 3 + (drop >> 1)) * cameraX >> 11;
						if (moving != 0) {
							// Adding width * fall moves the drop down fall rows, and the random
							// -1..1 plus slant moves it sideways.
							particleData[drop] += Math.abs(random.nextInt()) % 3 - 1 + slant + width * fall;
						}
						int spacing = particleData[10 + drop];
						// Adding the camera offsets into the phase makes the rain pattern shift as
						// the camera moves.
						for (int pos = (particleData[drop] + cameraX + cameraY * width) % spacing; pos < width * (height - top - bottom); pos += spacing) {
							int px = pos % width;
							int py = pos / width + top;
							graphics.drawLine(px, py, px + slant, py + fall);
						}
					}
					break;
				}
			case 2:
				{
					// Packed white.
					graphics.setColor(16777215);
					int moving = !paused ? 1 : 0;
					for (int flake = 0; 32 != flake; flake++) {
						if (moving != 0) {
							particleData[flake] += Math.abs(random.nextInt()) % 3 + snowDriftX + (Math.abs(random.nextInt()) % 3 + snowDriftY) * width;
						}
						int size;
						// Only flakes 0 and 1 are 2-pixel squares; all others are single pixels.
						if (0 == (flake & 0xe)) {
							size = 2;
						} else {
							size = 1;
						}
						int spacing = particleData[32 + flake];
						int band = height - top - bottom;
						for (int pos = particleData[flake] % spacing; pos < width * band; pos += spacing) {
							// The camera offset is wrapped within the band's width and height, so
							// the flakes tile around the band as the view scrolls.
							graphics.fillRect((pos + width - cameraX % width) % width, (pos / width + band - cameraY % band) % band + top, size, size);
						}
					}
					break;
				}
			default:
				break;
		}
	}

    /*
     * Draws the game's objects onto a full-screen canvas. Each object is a 12-int record in one flat
     * array. drawEntity turns a record's position into screen space by subtracting scrollX on the axis
     * the current stage scrolls, then branches on the type code in slot 0. The state slots 3, 4 and 5
     * choose a sprite sequence, a frame and a transform code. Most branches step the animation
     * straight after drawing, so the draw pass is also the animation step. The branches that narrow
     * the clip on the shared screenGraphics restore it to the full canvasWidth by canvasHeight before
     * they return.
     */

	// Draws entity i (12 ints per entity in entities) by its type code and
	// advances its animation.
	public void drawEntity(int i) {
		// Positions start as world coordinates and become screen coordinates below; the branches
		// then add fixed offsets to match each sprite's anchor.
		int posX = entities[i * 12 + 1];
		int posY = entities[i * 12 + 2];
		int sequence = 0;
		int flags = 0;
		if (stageIndex == 2) {
			posY = entities[i * 12 + 2] - scrollX;
		} else if (stageIndex == 1 || stageIndex == 3) {
		} else {
			// Any other stage scrolls horizontally, so the scroll is taken off x.
			posX = entities[i * 12 + 1] - scrollX;
		}
		switch (entities[i * 12 + 0]) {
			case 5: {
				// Slot 3 halved picks the image. For example, slot 3 = 5 gives 31 + 2 =
				// images[33]. Subtracting half the width and height before drawing with anchor 20
				// (top-left) centres the image on the position.
				int imageIndex = 31 + entities[i * 12 + 3] / 2;
				int drawX = posX - images[imageIndex].getWidth() / 2;
				int drawY = posY - images[imageIndex].getHeight() / 2;
				screenGraphics.drawImage(images[imageIndex], drawX, drawY, 20);
				return;
			}

			case 40: {
				// Slot 3 works as a phase counter. At 30, sequence 0 plays once and then moves the
				// phase to 31. From 31 to 117, sequence 1 loops with three flame strips on top. At
				// 118, sequence 2 plays once and moves the phase to 119. Any other value draws
				// nothing.
				if (entities[i * 12 + 3] == 30) {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX,
							posY + 28, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 3] = 31;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 3] == 118) {
					setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX,
							posY + 28, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 3]++;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 31
						&& entities[i * 12 + 3] < 118) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX,
							posY + 28, 0);
					advanceFrame(i);
					// animFrame % 3 multiplied by the strip width (6, or 9 for image 84) moves
					// along the image. For example, animFrame = 7 gives 7 % 3 = 1, so the strip
					// starts 6 pixels in.
					drawSpriteEx(screenGraphics, 83, posX - 21,
							posY + 28 + 6,
							(animFrame % 3) * 6, 0, 6,
							19, 0);
					drawSpriteEx(screenGraphics, 83, posX + 16,
							posY + 28 + 6,
							(animFrame % 3) * 6, 0, 6,
							19, 0);
					drawSpriteEx(screenGraphics, 84, posX - 4, posY
							+ 28 + 14,
							(animFrame % 3) * 9, 0,
							9, 36, 0);
				}
				return;
			}
			case 47: {
				drawCurrent(screenGraphics, i, posX - 17, posY + 1, 0);
				advanceFrame(i);
				return;
			}
			case 58: {
				// Narrows drawing to a 64 x 47 window at (84, 64). The clip is reset at the end of
				// the branch; without that reset, every entity drawn later in the frame would also
				// be cut to this window.
				screenGraphics.setClip(84, 64, 64, 47);
				setObjectFrame(i, 1);
				// Once slot 4 reaches 5 the branch switches to sequence 2 and stops stepping
				// frames, so that sequence holds still.
				if (entities[i * 12 + 4] >= 5) {
					setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
				} else {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 59: {
				screenGraphics.setClip(84, 64, 64, 47);
				setObjectFrame(i, 0);
				if (entities[i * 12 + 4] >= 5) {
					setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
				} else {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
 
				return;
			}
			case 60: {
				screenGraphics.setClip(84, 64, 64, 47);
				setObjectFrame(i, 0);
				// While slot 4 is 0 and slot 5 is between 16 and 20 inclusive, fixed frame 6 is
				// shown in place of the animation. The transform code is slot 3 % 10.
				if (entities[i * 12 + 4] == 0 && entities[i * 12 + 5] >= 16
						&& entities[i * 12 + 5] <= 20)
					drawEntityPart(screenGraphics, i, 6, posX, posY, 0);
				else {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3] % 10);
					advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 36: {
				int var = animFrame / 2;
				if (var % 4 != 3)
					var %= 4;
				// Slot 3 % 100 picks one of two layouts (0 or 1), and slot 5 (-1, 0 or 1) picks
				// the sequence and offset inside it. For slot 5 = 1, the frame only steps while y
				// is at least 160 in layout 0, or at most 80 in layout 1.
				if (entities[i * 12 + 3] % 100 == 0) {
					if (entities[i * 12 + 5] == -1) {
						setSequence(i, 0);
						drawCurrent(screenGraphics, i, posX + 16,
								posY - 8, 2);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 0) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY - 6, 2);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 1) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY + 38, 0);
						if (entities[i * 12 + 2] >= 160)
							advanceFrame(i);
					}
				} else if (entities[i * 12 + 3] % 100 == 1) {
					if (entities[i * 12 + 5] == -1) {
						setSequence(i, 0);
						drawCurrent(screenGraphics, i, posX + 16,
								posY + 8, 0);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 0) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY + 6, 0);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 1) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY + 6, 0);
						if (entities[i * 12 + 2] <= 80)
							advanceFrame(i);
						 
					}
				}
				return;
			}
			case 35: {
				// Slot 3 % 100 moves the sprite down and changes the transform code together. A
				// value of 0 gives offset 0 with code 2, and a value of 1 gives offset 20 with
				// code 0.
				drawCurrent(screenGraphics, i,
						posX + 14,
						posY + (entities[i * 12 + 3] % 100) * 20,
						2 - ((entities[i * 12 + 3] % 100) << 1));
			 
				return;
			}
			 
			case 69: {
				drawCurrent(screenGraphics, i, posX, posY, 1);
				advanceFrame(i);
				return;
			}
			case 24: {
				// Stays hidden until slot 5 rises to the threshold. For example, slot 3 % 10 = 1
				// gives -2 * (4 - 1) = -6, so any slot 5 below -6 draws nothing.
				if (entities[i * 12 + 5] < -2 * (4 - entities[i * 12 + 3] % 10))
					return;
				if (entities[i * 12 + 3] % 10 == 0) {
					// Folds sixteen heading values (slot 3 / 1000) onto five sequences and four
					// transform codes. Headings 0 to 4 use sequences 0 to 4 with code 0, 5 to 8
					// use 3 down to 0 with code 1, 9 to 11 use 1 to 3 with code 3, and 12 to 15
					// use 4 down to 1 with code 2. A heading outside 0 to 15 keeps sequence 0 with
					// code 0.
					switch (entities[i * 12 + 3] / 1000) {
						case 0:
							sequence = 0;
							flags = 0;
							break;
						case 1:
							sequence = 1;
							flags = 0;
							break;
						case 2:
							sequence = 2;
							flags = 0;
							break;
						case 3:
							sequence = 3;
							flags = 0;
							break;
						case 4:
							sequence = 4;
							flags = 0;
							break;
						case 5:
							sequence = 3;
							flags = 1;
							break;
						case 6:
							sequence = 2;
							flags = 1;
							break;
						case 7:
							sequence = 1;
							flags = 1;
							break;
						case 8:
							sequence = 0;
							flags = 1;
							break;
						case 9:
							sequence = 1;
							flags = 3;
							break;
						case 10:
							sequence = 2;
							flags = 3;
							break;
						case 11:
							sequence = 3;
							flags = 3;
							break;
						case 12:
							sequence = 4;
							flags = 2;
							break;
						case 13:
							sequence = 3;
							flags = 2;
							break;
						case 14:
							sequence = 2;
							flags = 2;
							break;
						case 15:
							sequence = 1;
							flags = 2;
							break;
					}
					setSequence(i, sequence);
					drawCurrent(screenGraphics, i, posX + 8,
							posY + 8, flags);
					advanceFrame(i);
				} else {
					// A non-zero slot 3 % 10 replaces the animation with the plain image at index
					// 75.
					screenGraphics.drawImage(images[75], posX, posY, 20);
				}
				return;
			}
			 
			case 19: {
				drawCurrent(screenGraphics, i, posX + 8, posY
						+ 12, 0);
				advanceFrame(i);
				return;
			}
			case 31: {
				drawCurrent(screenGraphics, i, posX + 16, posY
						+ 16, 0);
				advanceFrame(i);
				return;
			}
			case 14: 
			case 66: {
				// Frame 1 is shown only when slot 5 equals 8 + 6 * slot 3. For example, slot 3 = 2
				// needs slot 5 = 20; every other value shows frame 0.
				if (entities[i * 12 + 5] == 8 + entities[i * 12 + 3] * 6)
					drawEntityPart(screenGraphics, i, 1, posX, posY, 0);
				else
					drawEntityPart(screenGraphics, i, 0, posX, posY, 0);
				return;
			}
			
			case 23: {
				// The two ends of the range, 40 and 79, show frame 1, values strictly between them
				// show frame 2, and everything outside shows frame 0.
				if (entities[i * 12 + 3] == 40 || entities[i * 12 + 3] == 79)
					drawEntityPart(screenGraphics, i, 1, posX, posY, 0);
				else if (entities[i * 12 + 3] > 40 && entities[i * 12 + 3] < 79)
					drawEntityPart(screenGraphics, i, 2, posX, posY, 0);
				else
					drawEntityPart(screenGraphics, i, 0, posX, posY, 0);
				return;
			}
			case 10: {
				posX += 16;
				posY += 32;
				// The ones digit of slot 4 is the phase. Phase 0, or the special value 99, shows a
				// still frame. Phase 1 plays the sequence once and then moves to phase 2. In phase
				// 2, a hundreds digit of 1 keeps the animation running until the sequence ends;
				// then 100 is taken off, which freezes it. The frame is still stepped once more in
				// that same call.
				if (entities[i * 12 + 4] % 10 == 0
						|| entities[i * 12 + 4] == 99) {
					drawEntityPart(screenGraphics, i, 0, posX, posY, 0);
				} else if (entities[i * 12 + 4] % 10 == 1) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 4]++;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] % 10 == 2) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (entities[i * 12 + 4] / 100 == 1) {
						if (isSequenceDone(i))
							entities[i * 12 + 4] -= 100;
						advanceFrame(i);
					}
				}
				return;
			}
			case 11: {
				// Same phase scheme as type 10, with still frame 8 for phase 0. When the phase 1
				// sequence ends, the branch also switches to sequence 1 for the next phase.
				if (entities[i * 12 + 4] % 10 == 0) {
				drawEntityPart(screenGraphics, i, 8, posX, posY, 0);
				return;
				}
				if (entities[i * 12 + 4] % 10 == 1) {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				if (isSequenceDone(i)) {
				entities[i * 12 + 4]++;
				setSequence(i, 1);
				}
				else
				advanceFrame(i);
				return;
				}
				drawCurrent(screenGraphics, i, posX, posY, 0);
				if (entities[i * 12 + 4] / 100 == 1) {
				if (isSequenceDone(i))
				entities[i * 12 + 4] -= 100;
				advanceFrame(i);
				}
				return;
			}
				 
			// This type is never drawn.
			case 28: {
				return;
			}
			 
			case 2: {
				posX += 16;
				posY += 32;
				// Slot 4 from 0 to 4, or 99, shows frame 0, and 5 to 8 shows frame 1. From 9 to 20
				// the frame alternates between 3 and 2 in groups of three values. For example, 9 /
				// 3 % 2 = 1 gives frame 3, and 12 / 3 % 2 = 0 gives frame 2. Values above 20 draw
				// nothing.
				if ((entities[i * 12 + 4] >= 0 && entities[i * 12 + 4] <= 4)
						|| entities[i * 12 + 4] == 99) {
					drawEntityPart(screenGraphics, i, 0, posX, posY, 0);
				} else if (entities[i * 12 + 4] >= 5 && entities[i * 12 + 4] <= 8) {
					drawEntityPart(screenGraphics, i, 1, posX, posY, 0);
				} else if (entities[i * 12 + 4] >= 9
						&& entities[i * 12 + 4] <= 20) {
					drawEntityPart(screenGraphics, i, 2 + entities[i * 12 + 4] / 3
							% 2, posX, posY, 0);
				}
				return;
			}
			case 25: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 49: {
				// Five copies of frame 2 set 12 pixels apart make a 60-pixel-wide row.
				drawEntityPart(screenGraphics, i, 2, posX, posY, 0);
				drawEntityPart(screenGraphics, i, 2, posX + 12, posY, 0);
				drawEntityPart(screenGraphics, i, 2, posX + 24, posY, 0);
				drawEntityPart(screenGraphics, i, 2, posX + 36, posY, 0);
				drawEntityPart(screenGraphics, i, 2, posX + 48, posY, 0);
			     
				return;
			}
			case 52: {
				if (entities[i * 12 + 3] == -1) {
					drawEntityPart(screenGraphics, i, 17, posX, posY, 0);
					return;
				}
				 
				// When scrollX sits exactly at its trigger point, the entity loops sequence 0. The
				// trigger is 16 for stages 0 to 2 and 28 for stages 3 to 5, because stage / 3 uses
				// integer division. Slot 9 is checked first so that sequence 0 is only set again
				// when another one is active.
				if (scrollX == 16 + (stageIndex / 3) * 12) {
					if (entities[i * 12 + 9] != 0)
						setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
					return;

				}
				// Slot 4 counts up to a timed change. Below 30 a still frame shows, and at 29
				// sequence 1 is set in advance. At 30 that sequence plays once, then the branch
				// switches to sequence 2 and sets slot 4 to 31, so the one-shot never repeats.
				// Above 30, sequence 2 loops.
				if (entities[i * 12 + 4] < 30) {
					drawEntityPart(screenGraphics, i, 3, posX, posY, 0);
					if (entities[i * 12 + 4] == 29)
						setSequence(i, 1);
				} else if (entities[i * 12 + 4] == 30) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 2);
						entities[i * 12 + 4] = 31;
					} else
						advanceFrame(i);
				} else {
					if (entities[i * 12 + 9] != 2)
						setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 53: {
				if (entities[i * 12 + 4] == -1) {
					drawEntityPart(screenGraphics, i, 17, posX, posY, 0);
					return;
				}
				// Same timed scheme as type 52 with a shorter count. A still frame shows below 15,
				// sequence 5 plays once at 15, and sequence 4 loops from 16 on. A slot 4 of -1
				// shows frame 17 instead.
				if (entities[i * 12 + 4] < 15) {
					drawEntityPart(screenGraphics, i, 3, posX, posY, 0);
					if (entities[i * 12 + 4] == 14)
						setSequence(i, 5);
				} else if (entities[i * 12 + 4] == 15) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 4);
						entities[i * 12 + 4] = 16;
					} else
						advanceFrame(i);
				} else {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 54: {
				// At 10, sequence 4 plays once and then slot 4 moves to 11. From 11 on, sequence 5
				// loops. Below 10, whichever sequence is current keeps looping.
				if (entities[i * 12 + 4] == 10) {
					setSequence(i, 4);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 4]++;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] > 10) {
					setSequence(i, 5);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				} else {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 55: {
				// Two one-shots at fixed counts. At 18, sequence 1 plays, sequence 2 is queued and
				// the count moves to 19. At 35, sequence 3 plays, sequence 0 is queued and the
				// count moves to 36. Every other value loops the current sequence.
				if (entities[i * 12 + 4] == 18) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 2);
						entities[i * 12 + 4]++;
					} else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] == 35) {
					setSequence(i, 3);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 0);
						entities[i * 12 + 4]++;
					} else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] > 19
						&& entities[i * 12 + 4] < 35) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				} else {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 8: {
				drawCurrent(screenGraphics, i, posX + 9, posY
						+ 8, 0);
				advanceFrame(i);
				return;
			}
			case 16: {
				// Same sixteen-value table as type 24, but read straight from slot 3. Comparing
				// with slot 9 first means that a heading which has not changed does not call
				// setSequence again.
				switch (entities[i * 12 + 3]) {
					case 0: {
						sequence = 0;
						flags = 0;
						break;
					}
					case 1: {
						sequence = 1;
						flags = 0;
						break;
					}
					case 2: {
						sequence = 2;
						flags = 0;
						break;
					}
					case 3: {
						sequence = 3;
						flags = 0;
						break;
					}
					case 4: {
						sequence = 4;
						flags = 0;
						break;
					}
					case 5: {
						sequence = 3;
						flags = 1;
						break;
					}
					case 6: {
						sequence = 2;
						flags = 1;
						break;
					}
					case 7: {
						sequence = 1;
						flags = 1;
						break;
					}
					case 8: {
						sequence = 0;
						flags = 1;
						break;
					}
					case 9: {
						sequence = 1;
						flags = 3;
						break;
					}
					case 10: {
						sequence = 2;
						flags = 3;
						break;
					}
					case 11: {
						sequence = 3;
						flags = 3;
						break;
					}
					case 12: {
						sequence = 4;
						flags = 2;
						break;
					}
					case 13: {
						sequence = 3;
						flags = 2;
						break;
					}
					case 14: {
						sequence = 2;
						flags = 2;
						break;
					}
					case 15: {
						sequence = 1;
						flags = 2;
						break;
					}
				}
				if (entities[i * 12 + 9] != sequence)
					setSequence(i, sequence);
				drawCurrent(screenGraphics, i, posX, posY,
						flags);
				advanceFrame(i);
				return;
			}
			case 6: {
				int imageIndex;
				// A positive slot 4 hides the entity. Otherwise the image index grows by one for
				// every two steps of slot 3. For example, slot 3 = 1 or 2 gives 35, and slot 3 = 3
				// gives 36.
				if (entities[i * 12 + 4] > 0)
					return;
				if (entities[i * 12 + 3] == 0)
					imageIndex = 34;
				else
					imageIndex = 34 + (entities[i * 12 + 3] + 1) / 2;
				int drawX = posX - images[imageIndex].getWidth() / 2;
				int drawY = posY - images[imageIndex].getHeight() / 2;
				screenGraphics.drawImage(images[imageIndex], drawX, drawY, 20);
				return;
			}
			 
			case 30: {
				// Drawn only while slot 5 is below 14, and the frame is never stepped here.
				if (entities[i * 12 + 5] < 14) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
				}
				return;
			}
			case 7: {
				// Slot 3 values 1 to 4 choose sequences 0 to 3, and 10, 20 and 30 choose sequences
				// 5, 6 and 7. Any other value leaves the current sequence as it is.
				if (entities[i * 12 + 3] >= 1 && entities[i * 12 + 3] <= 4) {
					if (entities[i * 12 + 9] != entities[i * 12 + 3] - 1) {
						setSequence(i, entities[i * 12 + 3] - 1);
					}
				} else if (entities[i * 12 + 3] == 10) {
					if (entities[i * 12 + 9] != 5)
						setSequence(i, 5);
				} else if (entities[i * 12 + 3] == 20) {
					if (entities[i * 12 + 9] != 6)
						setSequence(i, 6);
				} else if (entities[i * 12 + 3] == 30) {
					if (entities[i * 12 + 9] != 7)
						setSequence(i, 7);
				}
				drawCurrent(screenGraphics, i, posX, posY
						- 16, 0);
				advanceFrame(i);
				return;
			}
			case 9: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 15: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 32: {
				drawCurrent(screenGraphics, i, posX + 16, posY
						+ 16, 0);
				// The animation only steps once the screen x, taken after the scroll is
				// subtracted, is 208 or less.
				if (posX <= 208)
					advanceFrame(i);
				return;
			}
			case 17: {

				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 1: {
				posX += 15;
				posY += 36;
				// Kind 1 uses slot 4 (0 to 5) to pick a frame and a transform code from a fixed
				// set; a slot 4 outside 0 to 5 draws nothing. Kinds 2 and 3 always show frame 2,
				// with code 1 and code 0.
				if (entities[i * 12 + 3] == 1) {
					switch (entities[i * 12 + 4]) {
						case 0:
							drawEntityPart(screenGraphics, i, 0, posX, posY, 0);
							return;
						case 1:
							drawEntityPart(screenGraphics, i, 2, posX, posY, 0);
							return;
						case 2:
							drawEntityPart(screenGraphics, i, 2, posX, posY, 1);
							return;
						case 3:
							drawEntityPart(screenGraphics, i, 0, posX, posY, 1);
							return;
						case 4:
							drawEntityPart(screenGraphics, i, 1, posX, posY, 1);
							return;
						case 5:
							drawEntityPart(screenGraphics, i, 1, posX, posY, 0);
							return;
					}
				} else if (entities[i * 12 + 3] == 2) {
					drawEntityPart(screenGraphics, i, 2, posX, posY, 1);
				} else if (entities[i * 12 + 3] == 3) {
					drawEntityPart(screenGraphics, i, 2, posX, posY, 0);
				}
				return;
			}
			case 73: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				// The frame steps before the end check, and the record is removed in the same call
				// in which its sequence finishes.
				if (isSequenceDone(i))
					removeNode(i);
				return;
			}
			case 0: {
				posY += 4;
				// The transform code flips with slot 4: 0 gives code 1 and 1 gives code 0. Kinds 1
				// and 2 show fixed frame 1 but still step the animation.
				if (entities[i * 12 + 3] == 0) {
					drawCurrent(screenGraphics, i, posX, posY,
							(entities[i * 12 + 4] + 1) % 2);
				} else if (entities[i * 12 + 3] == 1) {
					drawEntityPart(screenGraphics, i, 1, posX, posY,
							(entities[i * 12 + 4] + 1) % 2);
				} else if (entities[i * 12 + 3] == 2) {
					drawEntityPart(screenGraphics, i, 1, posX, posY,
							(entities[i * 12 + 4] + 1) % 2);
				}
				advanceFrame(i);
				return;

			}
			case 37: {
				// As slot 4 grows, the size arguments pass through 16x16, 16x16, 24x16, 32x24 and
				// 48x32, while x and y move left and up to match. The first and last stages cycle
				// through frames using animFrame. A negative slot 4 draws nothing.
				if (entities[i * 12 + 4] >= 0 && entities[i * 12 + 4] < 8) {
					drawSpriteBuffered(102, posX, posY - 16, 16, 16, 0,
							(animFrame / 2) % 2 * 16);
				} else if (entities[i * 12 + 4] >= 8
						&& entities[i * 12 + 4] < 12) {
					drawSpriteBuffered(102, posX, posY - 16, 16, 16, 0, 32);
				} else if (entities[i * 12 + 4] >= 12
						&& entities[i * 12 + 4] < 16) {
					drawSpriteBuffered(102, posX - 4, posY - 16, 24, 16, 24, 8);
				} else if (entities[i * 12 + 4] >= 16
						&& entities[i * 12 + 4] < 20) {
					drawSpriteBuffered(102, posX - 8, posY - 20, 32, 24, 16, 24);
				} else if (entities[i * 12 + 4] >= 20) {
					drawSpriteBuffered(102, posX - 16, posY - 24, 48, 32, 0, 48
							+ (animFrame / 2) % 3 * 32);
				}
				return;
			}
			 
			case 21: {
				setSequence(i, entities[i * 12 + 3]);
				drawCurrent(screenGraphics, i, posX + 8, posY, 0);
				advanceFrame(i);
				return;
			}

			case 27: {
				drawEntityPart(screenGraphics, i, entities[i * 12 + 4],
						posX + 23, posY + 40, 0);
				return;
			}
			case 45: {
				if (entities[i * 12 + 3] % 100 / 10 == 0) {
					// The tens digit of slot 3 % 100 chooses the style of a column of 16-pixel
					// tiles that grows upward; slot 4 is the height. In style 0 with slot 4 = 4,
					// row 1 uses source row 32, row 2 uses 16, row 3 (the top) uses 0, and the
					// base uses 48. With slot 4 = 2, row 1 is also the top, so it uses row 0.
					for (int j = 1; j < entities[i * 12 + 4]; j++) {
						if (j == 1 && entities[i * 12 + 4] > 2)
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16,
									0, 32);
						else if (j == entities[i * 12 + 4] - 1)
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16,
									0, 0);
						else
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16,
									0, 16);
					}

					drawSpriteBuffered(91, posX - 16, posY, 30,
							16, 0, 48);
				} else if (entities[i * 12 + 3] % 100 / 10 == 1) {
					// Style 1 draws rows 0 and 1 from source rows 48 and 32, and every higher row
					// from 16. A slot 4 of 0 or less draws nothing.
					for (int j = 0; j < entities[i * 12 + 4]; j++)
						if (j >= 2) {
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16, 0, 16);
						} else
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16, 0,
									48 - j * 16);
				}
				return;
			}
			 
			case 22: {
				// Slots 4 and 5 are treated as a vector. The angle from angleBetween is turned by
				// 48 steps of a 64-step cycle, then divided by 4 into sixteen sectors. Only
				// sectors 2 to 6 get their own sequence and transform code; every other sector
				// uses sequence 0 with code 0.
				int angle = (angleBetween(0, 0, entities[i * 12 + 4],
						entities[i * 12 + 5]) + 48) % 64;
				switch (angle / 4) {
					case 2:
						sequence = 2;
						flags = 0;
						break;
					case 3:
						sequence = 1;
						flags = 0;
						break;
					case 4:
						sequence = 0;
						flags = 0;
						break;
					case 5:
						sequence = 1;
						flags = 1;
						break;
					case 6:
						sequence = 2;
						flags = 1;
						break;
					default:
						flags = 0;
						sequence = 0;
				}
				setSequence(i, sequence);
				drawCurrent(screenGraphics, i, posX, posY, flags);
				advanceFrame(i);
				return;
			}
			case 70: {
				// Same sector mapping as type 22, but with the full sixteen-entry table used by
				// types 16 and 67.
				int angle = (angleBetween(0, 0, entities[i * 12 + 4],
						entities[i * 12 + 5]) + 48) % 64;
				switch (angle / 4) {
					case 0:
						sequence = 0;
						flags = 0;
						break;
					case 1:
						sequence = 1;
						flags = 0;
						break;
					case 2:
						sequence = 2;
						flags = 0;
						break;
					case 3:
						sequence = 3;
						flags = 0;
						break;
					case 4:
						sequence = 4;
						flags = 0;
						break;
					case 5:
						sequence = 3;
						flags = 1;
						break;
					case 6:
						sequence = 2;
						flags = 1;
						break;
					case 7:
						sequence = 1;
						flags = 1;
						break;
					case 8:
						sequence = 0;
						flags = 1;
						break;
					case 9:
						sequence = 1;
						flags = 3;
						break;
					case 10:
						sequence = 2;
						flags = 3;
						break;
					case 11:
						sequence = 3;
						flags = 3;
						break;
					case 12:
						sequence = 4;
						flags = 2;
						break;
					case 13:
						sequence = 3;
						flags = 2;
						break;
					case 14:
						sequence = 2;
						flags = 2;
						break;
					case 15:
						sequence = 1;
						flags = 2;
						break;
				}
				setSequence(i, sequence);
				drawCurrent(screenGraphics, i, posX, posY, flags);
				advanceFrame(i);
				return;
			}
			case 20: {
				drawCurrent(screenGraphics, i, posX + 16, posY
						+ 22, 0);
				advanceFrame(i);
				return;
			}
			case 3: {
				int dist = 0;
				// A slot 4 of 0 or less hides the entity. Slot 5 drives a bob. Values 0 to 7 give
				// 0 to 7, values 8 to 23 give 8 down to -7, and values 24 to 31 give -8 up to -1;
				// anything from 32 up gives 0. The result is multiplied by 4 in pixels. For
				// example, slot 5 = 20 gives -4, which is -16 pixels.
				if (entities[i * 12 + 4] <= 0)
					return;
				if (entities[i * 12 + 5] < 8) {
					dist = entities[i * 12 + 5];
				} else if (entities[i * 12 + 5] < 24) {
					dist = 16 - entities[i * 12 + 5];
				} else if (entities[i * 12 + 5] < 32) {
					dist = entities[i * 12 + 5] - 32;
				}
				// In the stage that scrolls vertically the bob moves along x; in every other stage
				// it moves along y.
				if (stageIndex == 2)
					drawCurrent(screenGraphics, i, posX + (dist << 2) - 1
							+ 14, posY + 7, 0);
				else {
					// Two side strips from image 26 are added in stage 0 while tip 3 is
					// shown. They blink three ticks on and three ticks off through frameCount /
					// 3 % 2, and the right strip uses transform code 2.
					if ((stageIndex == 0) && showingTip && (tipIndex == 3)
							&& ((frameCount / 3) % 2 == 0)) {
						drawSpriteEx(screenGraphics, 26, posX - 5,
								posY + (dist << 2) - 6, 0, 0, 6, 24, 0);
						drawSpriteEx(screenGraphics, 26, posX + 25,
								posY + (dist << 2) - 6, 0, 0, 6, 24, 2);
					}
					drawCurrent(screenGraphics, i, posX - 1 + 14,
							posY + (dist << 2) + 7, 0);
				}
				advanceFrame(i);
				return;
			}
			case 29: {
				 
				posY += 5;
				// The transform code is (slot 3 % 10 + 1) % 2. Phase 0 only steps its frame on the
				// stage's scroll trigger. Phase 1 picks a still frame from slot 5: 0 gives frame
				// 12, 1 gives 11, 2 to 8 give 10, and above 8 gives 11. Phase 2 loops sequence 1.
				if (entities[i * 12 + 4] % 10 == 0) {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY,
							(entities[i * 12 + 3] % 10 + 1) % 2);
					if (scrollX == stageLength[stageIndex])
						advanceFrame(i);
				} else if (entities[i * 12 + 4] % 10 == 1) {
					if (entities[i * 12 + 5] <= 8) {
						if (entities[i * 12 + 5] == 0) {
							drawEntityPart(screenGraphics, i, 12, posX, posY,
									(entities[i * 12 + 3] % 10 + 1) % 2);
						} 
						else if (entities[i * 12 + 5] == 1) {
							 
							drawEntityPart(screenGraphics, i, 11, posX, posY,
									(entities[i * 12 + 3] % 10 + 1) % 2);
						} else {
							drawEntityPart(screenGraphics, i, 10, posX, posY,
									(entities[i * 12 + 3] % 10 + 1) % 2);
						}
					} else {

						drawEntityPart(screenGraphics, i, 11, posX, posY,
								(entities[i * 12 + 3] % 10 + 1) % 2);
					}
				} else if (entities[i * 12 + 4] % 10 == 2) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							(entities[i * 12 + 3] % 10 + 1) % 2);
					advanceFrame(i);
				}
				return;
			}
			case 18: {
				// Up to 10, the x position jitters by one pixel either way, because (animFrame %
				// 2) * 2 - 1 is -1 or +1, and the frame does not step. The break statements act
				// like return, since nothing follows the switch.
				if (entities[i * 12 + 3] <= 10) {
					drawCurrent(screenGraphics, i, posX
							+ (((animFrame % 2) << 1) - 1) + 12, posY
							+ 16, 0);
					break;
				}
				drawCurrent(screenGraphics, i, posX + 12, posY
						+ 16, 0);
				advanceFrame(i);
				break;
			}
			case 34: {
				// Slot 5 is the length of each step. Slot 3 in [0, s) shows frame 0, in [s, 2s)
				// frame 1, and in [2s, 3s) frame 2; anything else shows frame 1. For example, s =
				// 5 and slot 3 = 7 gives frame 1. When s is 0 every range is empty, so frame 1
				// shows.
				if (entities[i * 12 + 3] >= 0
						&& entities[i * 12 + 3] < entities[i * 12 + 5]) {
					drawEntityPart(screenGraphics, i, 0, posX
							+ 48, posY + 37, 0);
					break;
				}
				if (entities[i * 12 + 3] >= entities[i * 12 + 5]
						&& entities[i * 12 + 3] < (entities[i * 12 + 5]) * 2) {
					drawEntityPart(screenGraphics, i, 1, posX
							+ 48, posY + 37, 0);
					break;
				}
				if (entities[i * 12 + 3] >= (entities[i * 12 + 5]) * 2
						&& entities[i * 12 + 3] < entities[i * 12 + 5] * 3) {
					drawEntityPart(screenGraphics, i, 2, posX
							+ 48, posY + 37, 0);
					break;
				}
				drawEntityPart(screenGraphics, i, 1, posX
						+ 48, posY + 37, 0);
				break;
			}
			case 26: {
				// Bits 0x100, 0x200 and 0x400 of slot 3 pick the anchor and transform code,
				// checked in that order, so the first bit set wins. With slot 4 = 1 the sequence
				// is drawn but never stepped here. Otherwise a still frame blinks on for two ticks
				// and off for two.
				if (entities[i * 12 + 4] == 1) {
					if ((entities[i * 12 + 3] & 0x100) != 0)
						drawCurrent(screenGraphics, i, posX + 8, posY, 0);
					else if ((entities[i * 12 + 3] & 0x200) != 0)
						drawCurrent(screenGraphics, i, posX + 16, posY + 8, 1);
					else if ((entities[i * 12 + 3] & 0x400) != 0)
						drawCurrent(screenGraphics, i, posX, posY + 8, 0);
					return;
				}
				if (animFrame / 2 % 2 == 0) {
					if ((entities[i * 12 + 3] & 0x100) != 0)
						drawEntityPart(screenGraphics, i, 13, posX + 8, posY, 0);
					else if ((entities[i * 12 + 3] & 0x200) != 0)
						drawEntityPart(screenGraphics, i, 0, posX + 15, posY + 7, 1);
					else if ((entities[i * 12 + 3] & 0x400) != 0)
						drawEntityPart(screenGraphics, i, 0, posX + 1, posY + 7, 0);
				}
				return;
			}
			case 33: {
				drawCurrent(screenGraphics, i, posX + 8, posY + 8, 0);
				advanceFrame(i);
				return;
			}
			case 38: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 39: {
				drawCurrent(screenGraphics, i, posX + 47, posY + 70, 0);
				advanceFrame(i);
				return;
			}
			case 41: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 42: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 43: {
				// Draws slot 5 + 1 tiles going down. Because j / (n + 1) uses integer division, it
				// is 1 only on the last tile, so only that tile uses source row 16. For example,
				// slot 5 = 2 gives rows 0, 0 and 16.
				for (int j = 1; j <= entities[i * 12 + 5] + 1; j++) {
					drawSpriteBuffered(90, posX, posY + (j - 1) * 16, 16, 16, 0,
							j / (entities[i * 12 + 5] + 1) * 16);
				}
				return;
			}
			case 44: {
				// The ones digit of slot 5 is the sequence, and a tens digit of 1 lets it animate;
				// any other tens digit holds the frame.
				setSequence(i, entities[i * 12 + 5] % 10);
				drawCurrent(screenGraphics, i, posX, posY + 28, 0);
				if (entities[i * 12 + 5] / 10 == 1)
					advanceFrame(i);
				return;
			}
			case 46: {
				setSequence(i, entities[i * 12 + 5]);
				drawCurrent(screenGraphics, i, posX, posY + 16, 0);
				advanceFrame(i);
				return;
			}
			case 50: {
				// The position is stored in 8.8 fixed point, and shifting right by 8 gives pixels.
				// For example, 0x1280 becomes 18. The sprite is clipped to a 192 x 160 area at
				// (24, 32).
				screenGraphics.setClip(24, 32, 192, 160);
				drawEntityPart(screenGraphics, i, entities[i * 12 + 4], posX >> 8,
						posY >> 8, 0);
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 56: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 57: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 61: {
				drawSpriteBuffered(38, posX - 5, posY - 5, 10, 10, 0, 0);
				return;
			}
			case 62: {
				// Slot 5 counts toward a set of still frames: below 10 shows frame 14, 10 to 19
				// shows 15, and 20 and up shows 16.
				if (entities[i * 12 + 5] >= 20)
					drawEntityPart(screenGraphics, i, 16, posX, posY, 0);
				else if (entities[i * 12 + 5] >= 10)
					drawEntityPart(screenGraphics, i, 15, posX, posY, 0);
				else
					drawEntityPart(screenGraphics, i, 14, posX, posY, 0);
				return;
			}
			case 63: {
				// Slot 5 / 11 gives the sequence, and slot 3 is a timeline. Up to 17 one copy is
				// drawn. From 18 to 37, two copies spread apart by 2 pixels per step, reaching ±40
				// at 37. From 38 to 55 they hold at ±40. From 56 they close in by (76 - slot 3) *
				// 2, which is ±40 at 56 and meets at 76.
				setSequence(i, entities[i * 12 + 5] / 11);
				if (entities[i * 12 + 3] <= 17) {
					setObjectFrame(i, 0);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 18
						&& entities[i * 12 + 3] <= 37) {
					setObjectFrame(i, 1);
					drawCurrent(screenGraphics, i,
							posX - ((entities[i * 12 + 3] - 17) << 1), posY, 0);
					drawCurrent(screenGraphics, i,
							posX + ((entities[i * 12 + 3] - 17) << 1), posY, 0);
					advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 38
						&& entities[i * 12 + 3] <= 55) {
					setObjectFrame(i, 1);
					drawCurrent(screenGraphics, i, posX - 40, posY, 0);
					drawCurrent(screenGraphics, i, posX + 40, posY, 0);
					advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 56) {
					setObjectFrame(i, 1);
					drawCurrent(screenGraphics, i,
							posX - ((76 - entities[i * 12 + 3]) << 1), posY, 0);
					drawCurrent(screenGraphics, i,
							posX + ((76 - entities[i * 12 + 3]) << 1), posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 64: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 67: {
				// Same sixteen-value heading table as type 16, read from slot 3, with the same
				// slot 9 check so an unchanged sequence is not set again.
				switch (entities[i * 12 + 3]) {
					case 0:
						sequence = 0;
						flags = 0;
						break;
					case 1:
						sequence = 1;
						flags = 0;
						break;
					case 2:
						sequence = 2;
						flags = 0;
						break;
					case 3:
						sequence = 3;
						flags = 0;
						break;
					case 4:
						sequence = 4;
						flags = 0;
						break;
					case 5:
						sequence = 3;
						flags = 1;
						break;
					case 6:
						sequence = 2;
						flags = 1;
						break;
					case 7:
						sequence = 1;
						flags = 1;
						break;
					case 8:
						sequence = 0;
						flags = 1;
						break;
					case 9:
						sequence = 1;
						flags = 3;
						break;
					case 10:
						sequence = 2;
						flags = 3;
						break;
					case 11:
						sequence = 3;
						flags = 3;
						break;
					case 12:
						sequence = 4;
						flags = 2;
						break;
					case 13:
						sequence = 3;
						flags = 2;
						break;
					case 14:
						sequence = 2;
						flags = 2;
						break;
					case 15:
						sequence = 1;
						flags = 2;
						break;
				}
				if (entities[i * 12 + 9] != sequence)
					setSequence(i, sequence);
				drawCurrent(screenGraphics, i, posX, posY, flags);
				advanceFrame(i);
				return;
			}
			case 68: {
				// In scene state 10, y is replaced by the active player's players entry 2 plus
				// 4. The replacement is not offset by the scroll, so the sprite moves with that
				// value.
				if (bossHealth == 10)
					posY = players[activePlayer][2] + 4;
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 71: {
				// Clipped to a 198 x 240 strip starting at x = 21, and the clip is reset
				// afterwards. In state 1, sequence 1 plays once and then holds on its last frame,
				// because the step is skipped when the sequence is done.
				screenGraphics.setClip(21, 0, 198, 240);
				if (entities[i * 12 + 4] == 0 || entities[i * 12 + 4] == 2) {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					advanceFrame(i);
				} else if (entities[i * 12 + 4] == 1) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					if (!isSequenceDone(i))
						advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 72: {
				screenGraphics.setClip(21, 0, 198, 240);
				if (entities[i * 12 + 4] == 0) {
					setSequence(i, 0);
				} else if (entities[i * 12 + 4] == 1) {
					setSequence(i, 1);
				} else if (entities[i * 12 + 4] == 2) {
					setSequence(i, 2);
				} else if (entities[i * 12 + 4] == 3) {
					// State 3 picks sequence 3 or 4 by the sign of slot 5, where 0 counts as
					// positive. A state outside 0 to 3 keeps the current sequence.
					if (entities[i * 12 + 5] < 0)
						setSequence(i, 3);
					else
						setSequence(i, 4);
				}
				drawCurrent(screenGraphics, i, posX, posY, entities[i * 12 + 3]);
				advanceFrame(i);
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 4: 
			
			case 74: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				// Same one-shot pattern as type 73: the record is removed once its sequence
				// finishes, so these types disappear by themselves after one play.
				if (isSequenceDone(i))
					removeNode(i);
				return;
			}
				
			 
		
		}
	}

    /*
     * Advances every kind of moving object by one frame. updateEntity takes one 12-int slot of the
     * flat entities array, reads its type from slot 0 and runs that type's case. A case can move
     * the slot, spawn new slots through addNode (type, x, y, then the values the spawned type reads
     * as slots 3 to 5), add score, and hand slots to removeNode. Throughout, a hit means a
     * non-negative result from hitTestBullets or hitTestBulletsPerspective. All cases share
     * scrollX, stage, the active players row, tileMap, flashTimer, score and the boss fields, so
     * one slot's update can change what later slots see in the same frame.
     */

	// Advances one entity by a frame according to its type.
	public void updateEntity(int entityIndex) {
		// Both early returns come before any slot is read, so nothing moves, counts or scores
		// during a pause or while a tip is shown.
		if (this.paused) { return; }
		if (this.showingTip) { return; }

		int screenX = 0;
		int screenY = 0;
		int worldX = 0;
		int worldY = 0;

		// screenX and screenY start as the slot's x and y, and worldX and worldY keep them
		// unshifted. The block below turns screenX and screenY into screen coordinates, while
		// worldX and worldY stay in world space for tile lookups and spawn positions. All four are
		// read before the case moves the slot, so later tests within a case use last frame's
		// position.
		screenX = this.entities[(entityIndex * 12 + 1)];
		screenY = this.entities[(entityIndex * 12 + 2)];
		worldX = this.entities[(entityIndex * 12 + 1)];
		worldY = this.entities[(entityIndex * 12 + 2)];
		// Stage 2 scrolls along y, so only screenY is shifted; for example, y 300 with scrollX 200
		// gives screenY 100. On stages 1 and 3, screenX and screenY stay equal to the world values.
		if (this.stageIndex == 2) {
			screenY = this.entities[(entityIndex * 12 + 2)] - this.scrollX;
		} else if ((this.stageIndex != 1) && (this.stageIndex != 3)) {
			screenX = this.entities[(entityIndex * 12 + 1)] - this.scrollX;
		}
		// Each case handles one type code and returns. Type 73 breaks out to the final return, and
		// a type without a case returns from default, so both leave the slot unchanged.
		switch (this.entities[(entityIndex * 12 + 0)])
		{
		// Walker. Slot 3 is the mode: 0 walk, 1 jump arc, 2 knocked away, 4 pause and fire. Slot 4
		// is the facing, 0 left and 1 right, and slot 5 is a per-mode step counter.
		case 0: 
			if (this.entities[(entityIndex * 12 + 3)] == 0)
			{
				// Shifts bind looser than subtraction, so this is ((facing*2) - 1) * 4. Facing 0
				// moves -4 and facing 1 moves +4 each frame.
				this.entities[(entityIndex * 12 + 1)] += ((this.entities[(entityIndex * 12 + 4)] << 1) - 1 << 2);
				int type = 0;
				if (this.stageIndex == 2) {
					// On stage 2 the tile query takes world y before world x, matching the rotated
					// scroll axis. On other stages the side argument, (facing + 1) % 2, is the
					// opposite of the facing.
					type = getTileType(worldY, worldX, 0, -1, -1);
				} else {
					type = getTileType(worldX, worldY, 0, (this.entities[(entityIndex * 12 + 4)] + 1) % 2, -1);
				}
				// A negative tile type means no tile here, and the walker simply keeps walking.
				if (type >= 0)
				{
					// A type-20 tile reverses the walker. On stage 4, or on stage 5 at its
					// stageLength position, it instead enters mode 2 with counter 4. Mode 2 then
					// exceeds 2 on its next frame, so the walker is removed for 100 points one
					// frame later.
					if (type == 20)
					{
						if ((this.stageIndex == 4) || ((this.stageIndex == 5) && 
							(this.scrollX == this.stageLength[this.stageIndex])))
						{
							this.entities[(entityIndex * 12 + 3)] = 2;
							this.entities[(entityIndex * 12 + 5)] = 4;
							return;
						}
						// (facing + 1) % 2 swaps 0 and 1.
						this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 2);
					}
					else if (type % 2 == 1)
					{
						// the random draw is made although its result is unused
						if (Math.abs(this.random.nextInt()) % 50 == 43) {
						}
					}
					else if ((type == 100) || (type == 4) || (screenY >= 240))
					{
						// Tile type 100 or 4, or reaching screenY 240, starts the jump arc with a
						// fresh counter. Other even types leave it walking.
						this.entities[(entityIndex * 12 + 3)] = 1;
						this.entities[(entityIndex * 12 + 5)] = 0;
					}
				}
			}
			else if (this.entities[(entityIndex * 12 + 3)] == 1)
			{
				// Jump arc. Counter values 0-4 lift the walker 8 pixels each, 40 in all, and
				// values 5 and 6 hold it level. From 7 on it drops 8 per frame until a tile stops
				// it. Horizontal motion continues every frame through the step after this block.
				if (this.entities[(entityIndex * 12 + 5)] <= 6)
				{
					if (this.entities[(entityIndex * 12 + 5)] < 5)
					{
						this.entities[(entityIndex * 12 + 2)] -= 8;
					}
					this.entities[(entityIndex * 12 + 5)] += 1;
				}
				else
				{
					int type = 0;
					if (this.stageIndex == 2) {
						type = getTileType(worldY, worldX, 1, -1, -1);
					} else {
						type = getTileType(worldX, worldY, 1, this.entities[(entityIndex * 12 + 4)], -1);
					}
					// It keeps falling through empty cells, type-4 tiles and anything at or below
					// screenY 240. It is removed once the pre-move screenY reaches 272.
					if ((type < 0) || (type == 4) || (screenY >= 240))
					{
						this.entities[(entityIndex * 12 + 2)] += 8;
						if (screenY >= 272) {
							removeNode(entityIndex);
						}
					}
					else
					{
						// A type-30 tile lets the walker fall through on stage 4 and turns it
						// around elsewhere. An odd tile type lands it back in mode 0.
						if (type == 30)
						{
							if (this.stageIndex == 4)
							{
								this.entities[(entityIndex * 12 + 2)] += 8;
								if (screenY >= 272) {
									removeNode(entityIndex);
								}
							}
							else
							{
								this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 2);
							}
						}
						else if (type % 2 == 1)
						{
							this.entities[(entityIndex * 12 + 3)] = 0;
						}
					}
				}
				this.entities[(entityIndex * 12 + 1)] += ((this.entities[(entityIndex * 12 + 4)] << 1) - 1 << 2);
			}
			else if (this.entities[(entityIndex * 12 + 3)] == 2)
			{
				// Knock-away moves against the facing by (1 - facing*2) * 4, so a walker facing
				// left drifts +4, and it rises 4 per frame. On the third such frame it becomes a
				// type-5 slot and scores 100.
				this.entities[(entityIndex * 12 + 1)] += (1 - (this.entities[(entityIndex * 12 + 4)] << 1) << 2);
				this.entities[(entityIndex * 12 + 2)] -= 4;
				this.entities[(entityIndex * 12 + 5)] += 1;
				if (this.entities[(entityIndex * 12 + 5)] > 2)
				{
					addNode(5, worldX, worldY - 12, 0, 0, 0);
					this.score += 100;
					removeNode(entityIndex);
					return;
				}
			}
			else if (this.entities[(entityIndex * 12 + 3)] == 4)
			{
				// Pause and fire. At counter 0 it spawns a type-16 shot 12 pixels out on its
				// facing side, with direction (1 - facing) * 8. Facing left gives direction 8,
				// which moves left; facing right gives 0. At counter 4 it goes back to walking.
				if (this.entities[(entityIndex * 12 + 5)] == 0) {
					addNode(16, worldX + ((this.entities[(entityIndex * 12 + 4)] << 1) - 1) * 12, worldY - 17, 1 - this.entities[(entityIndex * 12 + 4)] << 3, 0, 0);
				} else if (this.entities[(entityIndex * 12 + 5)] == 4) {
					this.entities[(entityIndex * 12 + 3)] = 0;
				}
				this.entities[(entityIndex * 12 + 5)] += 1;
			}
			// A hit, or touching tryHitPlayer's box while players[9] is under 30 and [7] is 1,
			// knocks the walker away. Because of short-circuiting, tryHitPlayer is only called
			// when the sprite test missed. Mode 2 is excluded so a knocked walker is not
			// restarted.
			if ((this.entities[(entityIndex * 12 + 3)] != 2) && (
				(hitTestBullets(worldX - 8, worldY - 24, 16, 24, true) >= 0) || 
				((tryHitPlayer(screenX - 4, screenY - 16, 8, 12, true)) && 
				(this.players[this.activePlayer][9] < 30) && (this.players[this.activePlayer][7] == 1))))
			{
				this.entities[(entityIndex * 12 + 3)] = 2;
				this.entities[(entityIndex * 12 + 5)] = 0;
			}
			// Removed below screenY 272, or once fully past the edge it is heading toward. That
			// means left of -12 when facing 0, or right of 256 when facing 1, so a walker still
			// entering from off-screen is kept.
			if ((screenY >= 272) || (((screenX <= -12) && (this.entities[(entityIndex * 12 + 4)] == 0)) || 
				((screenX >= 256) && (this.entities[(entityIndex * 12 + 4)] == 1)))) {
				removeNode(entityIndex);
			}
			return;
		// Aiming gunner. Mode 0 sets pose 3 and switches to mode 1 on its first frame. Mode 1 aims
		// and fires, and modes 2 and 3 are two ways of flying off after a hit.
		case 1: 
			if (this.entities[(entityIndex * 12 + 3)] == 0)
			{
				this.entities[(entityIndex * 12 + 4)] = 3;
				this.entities[(entityIndex * 12 + 3)] = 1;
			}
			else if (this.entities[(entityIndex * 12 + 3)] == 1)
			{
				// Slot 5 cycles 0-39, and a shot is fired at 20, 25 and 30, giving a three-shot
				// burst every 40 frames. It fires only while players[3] is under 6, [9] is 30
				// and the gunner is left of screen x 220.
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 40);
				if ((this.players[this.activePlayer][3] < 6) && (this.players[this.activePlayer][9] == 30) && (screenX < 220) && (
					(this.entities[(entityIndex * 12 + 5)] == 20) || (this.entities[(entityIndex * 12 + 5)] == 25) || (this.entities[(entityIndex * 12 + 5)] == 30)))
				{
					// Adding 48 and wrapping at 64 rotates angleTo's result into the range this
					// ladder uses. Each bucket of four steps centred on a multiple of 4 gives shot
					// direction angle/4 rounded, so 9 gives 2 and 33 gives 8. Slot 4 records one of
					// six poses (0-5) for the chosen direction. getEntityPartBounds fills bounds[0]
					// and bounds[1] with the point passed to addNode.
					int angle = (angleTo(screenX + 12, screenY + 20) + 48) % 64;
					int[] bounds = new int[4];
					if ((angle >= 2) && (angle < 6))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 1, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 6) && (angle < 10))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 2, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 10) && (angle < 14))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 3, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 14) && (angle < 16))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 4, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 16) && (angle < 18))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 4, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 18) && (angle < 22))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 5, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 22) && (angle < 26))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 6, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 26) && (angle < 30))
					{
						getEntityPartBounds(bounds, entityIndex, 2, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 7, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 30) && (angle < 34))
					{
						getEntityPartBounds(bounds, entityIndex, 0, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 8, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 3;
					}
					else if ((angle >= 34) && (angle < 38))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 9, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 4;
					}
					else if ((angle >= 38) && (angle < 42))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 10, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 4;
					}
					else if ((angle >= 42) && (angle < 46))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 11, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 4;
					}
					else if ((angle >= 46) && (angle <= 48))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 12, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 4;
					}
					else if ((angle > 48) && (angle < 50))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 12, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 50) && (angle < 54))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 13, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 54) && (angle < 58))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 14, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 58) && (angle < 62))
					{
						getEntityPartBounds(bounds, entityIndex, 1, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 15, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 62) || (angle < 2))
					{
						getEntityPartBounds(bounds, entityIndex, 0, worldX + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 0, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = 0;
					}
				}
				// The contact box is tested on every mode-1 frame, whether or not it fires.
				tryHitPlayer(screenX + 8, screenY + 16, 8, 24, true);
				// A hit in poses 2-4 selects flight mode 2; any other pose selects mode 3. Slot 4
				// is then reused as a frame counter from 0.
				if (hitTestBullets(worldX, worldY + 8, 24, 32) >= 0)
				{
					if ((this.entities[(entityIndex * 12 + 4)] >= 2) && (this.entities[(entityIndex * 12 + 4)] < 5)) {
						this.entities[(entityIndex * 12 + 3)] = 2;
					} else {
						this.entities[(entityIndex * 12 + 3)] = 3;
					}
					this.entities[(entityIndex * 12 + 4)] = 0;
				}
			}
			else
			{
				// Flight changes x by ((3 - mode)*2 - 1) * 8, so mode 2 moves +8 and mode 3 moves
				// -8, while y rises 8. After three frames it becomes a type-5 slot worth 500.
				this.entities[(entityIndex * 12 + 4)] += 1;
				this.entities[(entityIndex * 12 + 1)] += ((3 - this.entities[(entityIndex * 12 + 3)] << 1) - 1 << 3);
				this.entities[(entityIndex * 12 + 2)] -= 8;
				if (this.entities[(entityIndex * 12 + 4)] >= 3)
				{
					addNode(5, worldX + 12, worldY + 20, 0, 0, 0);
					this.score += 500;
					removeNode(entityIndex);
				}
			}
			// Removed once more than 32 pixels past the left edge or below screenY 240.
			if ((screenX < -32) || (screenY > 240)) {
				removeNode(entityIndex);
			}
			return;
		// Slot 4 is a phase. 0 waits until the object is on screen (screenX under 204, or screenY
		// over 24 on stage 2). It then cycles 1-20, and 99 marks that it has reached the far edge.
		case 2: 
			if (this.entities[(entityIndex * 12 + 4)] == 0)
			{
				if (((screenX < 204) && (this.stageIndex != 2)) || ((screenY > 24) && (this.stageIndex == 2))) {
					this.entities[(entityIndex * 12 + 4)] = 1;
				}
			}
			else if ((this.entities[(entityIndex * 12 + 4)] > 0) && (this.entities[(entityIndex * 12 + 4)] < 21))
			{
				// % 20 + 1 wraps 20 back to 1, so the phase loops 1..20 without returning to 0.
				// Reaching screenX 0, or screenY 208 on stage 2, parks it at 99.
				this.entities[(entityIndex * 12 + 4)] = (this.entities[(entityIndex * 12 + 4)] % 20 + 1);
				if (((screenX <= 0) && (this.stageIndex != 2)) || ((screenY >= 208) && (this.stageIndex == 2))) {
					this.entities[(entityIndex * 12 + 4)] = 99;
				}
			}
			// Destroyed by a hit once the phase is past 4, or by the flash pulse at any phase. It
			// leaves a type-6 slot and a type-7 collectible carrying slot 3. On stage 2, a
			// collectible whose slot 3 is not 1 gets 1 as its last argument.
			if (((hitTestBullets(worldX + 8, worldY + 8, 16, 16, true) >= 0) || (this.flashTimer / 3 == 1)) && ((this.entities[(entityIndex * 12 + 4)] > 4) || (this.flashTimer / 3 == 1)))
			{
				addNode(6, worldX + 16, worldY + 16, 0, 0, 1);
				if ((this.entities[(entityIndex * 12 + 3)] == 1) || (this.stageIndex != 2)) {
					addNode(7, worldX + 16, worldY + 16, this.entities[(entityIndex * 12 + 3)], 0, 0);
				} else {
					addNode(7, worldX + 16, worldY + 16, this.entities[(entityIndex * 12 + 3)], 0, 1);
				}
				removeNode(entityIndex);
			}
			if (((screenX <= -32) && (this.stageIndex != 2)) || ((screenY >= 240) && (this.stageIndex == 2))) {
				removeNode(entityIndex);
			}
			return;
		// Swaying carrier. Its first update shifts it 280 pixels along the scroll axis (y + 280 on
		// stage 2, x - 280 elsewhere), marks slot 4 and returns without further work.
		case 3: 
			{
				if (this.entities[(entityIndex * 12 + 4)] == 0)
				{
					if (this.stageIndex == 2) {
						this.entities[(entityIndex * 12 + 2)] += 280;
					} else {
						this.entities[(entityIndex * 12 + 1)] -= 280;
					}
					this.entities[(entityIndex * 12 + 4)] = 1;
					return;
				}
				// i is a triangle wave over the 32-step phase in slot 5. Steps 0..7 climb from 0
				// to 7, 8..23 fall from 8 to -7, and 24..31 climb from -8 to -1; phase 10 gives 6
				// and phase 26 gives -6. Shifted by 2, it sways the carrier up to 32 pixels across
				// its path.
				int i = 0;
				if (this.entities[(entityIndex * 12 + 5)] < 8) {
					i = this.entities[(entityIndex * 12 + 5)];
				} else if (this.entities[(entityIndex * 12 + 5)] < 24) {
					i = 16 - this.entities[(entityIndex * 12 + 5)];
				} else if (this.entities[(entityIndex * 12 + 5)] < 32) {
					i = this.entities[(entityIndex * 12 + 5)] - 32;
				}
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 32);
				// On stage 2 it moves up 8 per frame and sways in x. It uses hitTestBullets without
				// effect nodes, ignores the flash pulse, and is removed above screenY -16.
				if (this.stageIndex == 2)
				{
					this.entities[(entityIndex * 12 + 2)] -= 8;
					if (hitTestBullets(worldX + (i << 2), worldY, 24, 14) >= 0)
					{
						addNode(6, worldX + 12 + (i << 2), worldY + 8, 0, 0, 0);
						addNode(7, worldX + 12 + (i << 2), worldY + 8, this.entities[(entityIndex * 12 + 3)], 0, 0);
						removeNode(entityIndex);
					}
					if (screenY < -16) {
						removeNode(entityIndex);
					}
					return;
				}
				// On stage 0, the first carrier seen on screen before scrollX 1000 shows
				// tip 3 and sets tipsShown[3]. From the next call,
				// updateEntity returns at the top until showingTip is cleared.
				if ((this.stageIndex == 0) && (!this.tipsShown[3]) && (this.scrollX < 1000) && (screenX >= 4))
				{
					this.showingTip = true;
					this.tipIndex = 3;
					this.tipsShown[3] = true;
				}
				// On other stages it moves right 8 and sways in y. A hit or the flash pulse leaves
				// a type-6 slot and a type-7 collectible, and passing screen x 240 removes it.
				this.entities[(entityIndex * 12 + 1)] += 8;
				if ((hitTestBullets(worldX, worldY + (i << 2), 24, 14) >= 0) || (this.flashTimer / 3 == 1))
				{
					addNode(6, worldX + 12, worldY + 8 + (i << 2), 0, 0, 0);
					addNode(7, worldX + 12, worldY + 8 + (i << 2), this.entities[(entityIndex * 12 + 3)], 0, 0);
					removeNode(entityIndex);
				}
				if (screenX > 240) {
					removeNode(entityIndex);
				}
				return;
			}
		case 4: 
			return;
		// Short-lived burst. Slot 3 counts its updates, and the slot is removed on the sixth. Only
		// when spawned with slot 4 equal to 1 does it also test a 24-pixel box around itself with
		// tryHitPlayer, as type 22/70 landings and type 38 spawn it.
		case 5: 
			if (this.entities[(entityIndex * 12 + 4)] == 1) {
				tryHitPlayer(screenX - 12, screenY - 12, 24, 24, true);
			}
			this.entities[(entityIndex * 12 + 3)] += 1;
			if (this.entities[(entityIndex * 12 + 3)] == 6) {
				removeNode(entityIndex);
			}
			return;
		// Delayed animation. Slot 4 is a start delay tested before it is decremented, so a delay
		// of 2 holds for two calls. After that, slot 3 advances each call, spawning a type-73 slot
		// at step 3 when slot 5 is 1, and the slot is removed at step 7.
		case 6: 
			if (this.entities[(entityIndex * 12 + 4)]-- <= 0)
			{
				this.entities[(entityIndex * 12 + 3)] += 1;
				if ((this.entities[(entityIndex * 12 + 3)] == 3) && (this.entities[(entityIndex * 12 + 5)] == 1)) {
					addNode(73, worldX, worldY, 0, 0, 0);
				}
				if (this.entities[(entityIndex * 12 + 3)] == 7) {
					removeNode(entityIndex);
				}
			}
			return;
		// Collectible. On stages 1 and 3 it follows a fixed arc of 19 frames and then rests. On
		// other stages, slot 4 is a rise/fall phase and slot 5 its horizontal direction, 0 right
		// and 1 left.
		case 7: 
			if ((this.stageIndex == 1) || (this.stageIndex == 3))
			{
				if (this.entities[(entityIndex * 12 + 5)] < 19)
				{
					// x is slot 4 plus (2*slot4 - 240)*t/24, with t in slot 5, computed as two
					// truncated divisions. With slot 4 = 60 and t = 6 that is 60 + 30 - 60 = 30.
					// Type 58 spawns these with slot 4 set to its own world x, so the arc starts
					// there. y rises 8 for the first 4 frames and then falls 8.
					this.entities[(entityIndex * 12 + 1)] = (this.entities[(entityIndex * 12 + 4)] + (2 * this.entities[(entityIndex * 12 + 4)] * this.entities[(entityIndex * 12 + 5)] / 24) - (240 * this.entities[(entityIndex * 12 + 5)] / 24));
					if (this.entities[(entityIndex * 12 + 5)] < 4) {
						this.entities[(entityIndex * 12 + 2)] -= 8;
					} else {
						this.entities[(entityIndex * 12 + 2)] += 8;
					}
					this.entities[(entityIndex * 12 + 5)] += 1;
				}
			}
			else
			{
				// Phase 9 is the fall, 8 per frame. When a tile is found while on screen, the
				// phase becomes 11, which is past every branch that moves it, so it rests.
				if (this.entities[(entityIndex * 12 + 4)] == 9)
				{
					this.entities[(entityIndex * 12 + 2)] += 8;
					if ((screenY > 0) && (screenY < 240))
					{
						int type = 0;
						if (this.stageIndex == 2) {
							type = getTileType(worldY, worldX + 4, 1, -1, -1);
						} else {
							type = getTileType(worldX + 4, worldY, 1, -1, -1);
						}
						if (type >= 0) {
							this.entities[(entityIndex * 12 + 4)] = 11;
						}
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] < 9)
				{
					// Phases below 9 rise. A collectible with slot 3 equal to 1 jumps from 8 to 9
					// one frame early. The first rise snaps y down to a multiple of 8 (45 becomes
					// 40); after that, each frame lifts it exactly 8.
					this.entities[(entityIndex * 12 + 4)] += 1;
					if ((this.entities[(entityIndex * 12 + 3)] == 1) && (this.entities[(entityIndex * 12 + 4)] == 8)) {
						this.entities[(entityIndex * 12 + 4)] = 9;
					}
					if (this.entities[(entityIndex * 12 + 2)] % 8 != 0) {
						this.entities[(entityIndex * 12 + 2)] -= this.entities[(entityIndex * 12 + 2)] % 8;
					} else {
						this.entities[(entityIndex * 12 + 2)] -= 8;
					}
				}
				// While rising or falling it drifts 4 per frame. Tile type 2 or 30 ahead, or
				// passing screen x 228, sets slot 5 to 1, and this case never sets it back to 0.
				if (this.entities[(entityIndex * 12 + 4)] <= 9)
				{
					if (this.entities[(entityIndex * 12 + 5)] == 0) {
						this.entities[(entityIndex * 12 + 1)] += 4;
					} else {
						this.entities[(entityIndex * 12 + 1)] -= 4;
					}
					int type = 0;
					if (this.stageIndex == 2) {
						type = getTileType(worldY, worldX + 4, 1, this.entities[(entityIndex * 12 + 5)], -1);
					} else {
						type = getTileType(worldX + 4, worldY, 1, this.entities[(entityIndex * 12 + 5)], -1);
					}
					if ((type == 2) || (type == 30) || (screenX > 228)) {
						this.entities[(entityIndex * 12 + 5)] = 1;
					}
				}
			}
			// Collection is tested at once on most stages, but on stages 1 and 3 only after 18 arc
			// frames. testPlayerHit decides contact, and slot 3 chooses the effect.
			if (((this.stageIndex != 1) && (this.stageIndex != 3)) || (this.entities[(entityIndex * 12 + 5)] > 17)) {
				if (testPlayerHit(screenX - 8, screenY - 16 - 8, 16, 16)) {
					if (this.entities[(entityIndex * 12 + 3)] == 30)
					{
						// Slot 3 of 30 adds one to players[13].
						this.players[this.activePlayer][13] += 1;
					}
					else if (this.entities[(entityIndex * 12 + 3)] == 20)
					{
						// Slot 3 of 20 sets players[9] to -180 and [7] to 1. The fire checks
						// in this method that need [9] == 30 then fail. While [9] is under 30,
						// touching types 0, 27 and 44 destroys them.
						this.players[this.activePlayer][9] = -180;
						this.players[this.activePlayer][7] = 1;
					}
					else if (this.entities[(entityIndex * 12 + 3)] == 10)
					{
						// Slot 3 of 10 sets the tens digit of players[8] to 1 and keeps its
						// units, so 4 becomes 14 and 23 becomes 13.
						this.players[this.activePlayer][8] = (this.players[this.activePlayer][8] % 10 + 10);
					}
					else
					{
						// Any other value replaces the units digit and keeps the tens, so with [8]
						// = 13, slot 3 = 4 gives 14.
						this.players[this.activePlayer][8] = (this.entities[(entityIndex * 12 + 3)] + this.players[this.activePlayer][8] / 10 * 10);
					}
					this.weapons[this.weaponSlot] = this.players[this.activePlayer][8];
					this.score += 1000;
					removeNode(entityIndex);
				}
			}
			if ((screenX < -32) || (screenX > 248) || (screenY > 260)) {
				removeNode(entityIndex);
			}
			return;
		// Shot at speed 8 along slot 3's direction. The y step is applied only while screenY is
		// under 168, so it slides level once it gets there. It is removed outside screenX -16..240.
		case 8: 
			this.entities[(entityIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			if (screenY < 168) {
				this.entities[(entityIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			}
			tryHitPlayer(screenX + 2, screenY + 5, 12, 7, true);
			if ((screenX <= -16) || (screenX >= 240)) {
				removeNode(entityIndex);
			}
			return;
		// Breakable block. A block with slot 3 = 0 starts its own countdown at 5 when it scrolls
		// left of screen x 124. Other blocks wait for another block to set their slot 4 to 1.
		case 9:
			if ((screenX < 124) && (this.entities[(entityIndex * 12 + 4)] == 0) && (this.entities[(entityIndex * 12 + 3)] == 0))
			{
				this.entities[(entityIndex * 12 + 4)] = 5;
				return;
			}
			// Slot 4 counts up each frame. At 8 it shakes the screen and bursts, at 9 and 10 it
			// bursts again, and past 10 it clears. A block started at 5 clears six calls later;
			// one started at 1 by a link takes ten.
			if (this.entities[(entityIndex * 12 + 4)] >= 1)
			{
				if (this.entities[(entityIndex * 12 + 4)] == 8)
				{
					startShake(1, 5, 2);
					addNode(6, worldX + 16, screenY, 0, 0, 1);
				}
				else if (this.entities[(entityIndex * 12 + 4)] == 9)
				{
					addNode(6, worldX + 8, screenY + 24, 0, 0, 1);
				}
				else if (this.entities[(entityIndex * 12 + 4)] == 10)
				{
					addNode(6, worldX + 24, screenY + 24, 0, 0, 1);
				}
				this.entities[(entityIndex * 12 + 4)] += 1;
				if (this.entities[(entityIndex * 12 + 4)] > 10)
				{
					// A non-negative slot 5 names another slot, whose slot 4 is set to 1. That
					// block starts its countdown when it is next updated, so blocks can clear in a
					// chain.
					if (this.entities[(entityIndex * 12 + 5)] >= 0) {
						this.entities[(this.entities[(entityIndex * 12 + 5)] * 12 + 4)] = 1;
					}
					// Two cells are cleared, at column worldX/16 and the next column, row
					// screenY/16. With worldX 320 and screenY 96 these are 20*15 + 6 = 306 and 321.
					this.tileMap[(worldX / 16 * 15 + screenY / 16)] = 0;
					this.tileMap[((worldX / 16 + 1) * 15 + screenY / 16)] = 0;
					// If players[3] is 0 and tile probe 3 returns 0 at that row's position,
					// the row gets [3] = 2 and [2] grows by 8. The position used is [1] plus
					// scrollX rounded down to a multiple of 8, with [2] as y.
					if ((this.players[this.activePlayer][3] == 0) &&
						(getTileType(this.scrollX - this.scrollX % 8 + this.players[this.activePlayer][1], this.players[this.activePlayer][2], 3, -1, -1) == 0))
					{
						this.players[this.activePlayer][3] = 2;
						this.players[this.activePlayer][2] += 8;
					}
					removeNode(entityIndex);
					return;
				}
			}
			return;
		// Twelve-pose turret. Slot 4 packs a phase in its units digit (0 waiting, 2 active, 9
		// parked), health in its tens and a shot count in its hundreds. Slot 3 is the pose, 0-11,
		// and slot 5 a 20-frame fire timer.
		case 10: 
			if (this.entities[(entityIndex * 12 + 4)] % 10 == 0)
			{
				if (((screenX < 204) && (this.stageIndex == 0)) || ((screenY > 24) && (this.stageIndex == 2)))
				{
					// Activation gives 1 + 80 = 81, pose 6 and sequence 0. A units digit of 1 is
					// handled by neither branch of this case.
					this.entities[(entityIndex * 12 + 4)] = 1;
					this.entities[(entityIndex * 12 + 4)] += 80;
					this.entities[(entityIndex * 12 + 3)] = 6;
					setSequence(entityIndex, 0);
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] % 10 == 2)
			{
				if (((screenX <= 0) && (this.stageIndex == 0)) || ((screenY >= 208) && (this.stageIndex == 2))) {
					this.entities[(entityIndex * 12 + 4)] = 99;
				}
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 20);
				// Fires only on timer value 14, and only under the same players gates as the
				// other shooters.
				if ((this.players[this.activePlayer][3] < 6) && (this.players[this.activePlayer][9] == 30) && (this.entities[(entityIndex * 12 + 5)] == 14))
				{
					// Each angle bucket names the pose that faces it and the shot direction for
					// that pose. wrapDelta gives the signed turn from the current pose to that
					// target over 12 poses. The shot direction is kept only when the turn is -1, 0
					// or 1.
					int angle = (angleTo(screenX + 16, screenY + 16) + 48) % 64;
					int i = 0;
					int shotDirection = -1;
					if ((angle >= 3) && (angle < 8))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 1, 12)) > -2) && (i < 2)) {
							shotDirection = 1;
						}
					}
					else if ((angle >= 8) && (angle < 13))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 2, 12)) > -2) && (i < 2)) {
							shotDirection = 3;
						}
					}
					else if ((angle >= 13) && (angle <= 19))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 3, 12)) > -2) && (i < 2)) {
							shotDirection = 4;
						}
					}
					else if ((angle > 19) && (angle < 24))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 4, 12)) > -2) && (i < 2)) {
							shotDirection = 5;
						}
					}
					else if ((angle >= 24) && (angle < 29))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 5, 12)) > -2) && (i < 2)) {
							shotDirection = 7;
						}
					}
					else if ((angle >= 29) && (angle <= 35))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 6, 12)) > -2) && (i < 2)) {
							shotDirection = 8;
						}
					}
					else if ((angle > 35) && (angle < 40))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 7, 12)) > -2) && (i < 2)) {
							shotDirection = 9;
						}
					}
					else if ((angle >= 40) && (angle < 45))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 8, 12)) > -2) && (i < 2)) {
							shotDirection = 11;
						}
					}
					else if ((angle >= 45) && (angle <= 51))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 9, 12)) > -2) && (i < 2)) {
							shotDirection = 12;
						}
					}
					else if ((angle > 51) && (angle < 56))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 10, 12)) > -2) && (i < 2)) {
							shotDirection = 13;
						}
					}
					else if ((angle >= 56) && (angle < 61))
					{
						if (((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 11, 12)) > -2) && (i < 2)) {
							shotDirection = 15;
						}
					}
					else if (((angle >= 61) || (angle <= 3)) && 
						((i = wrapDelta(this.entities[(entityIndex * 12 + 3)], 0, 12)) > -2) && (i < 2)) {
						shotDirection = 0;
					}
					// When the target is two or more poses away, the timer jumps 10 steps, (14 +
					// 10) % 20 = 4, so the next check comes after 10 frames instead of 20. The
					// pose still turns one step toward the target, by +1 or +11 modulo 12.
					if ((i <= -2) || (i >= 2)) {
						this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 10) % 20);
					}
					if (i > 0) {
						this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 12);
					} else if (i < 0) {
						this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 11) % 12);
					}
					// Sequences 1-12 follow the pose; sequence 0 is the one set at activation.
					setSequence(entityIndex, this.entities[(entityIndex * 12 + 3)] + 1);
					if (shotDirection != -1)
					{
						int[] bounds = new int[4];
						getCurrentBounds(bounds, entityIndex, worldX + 16, worldY + 32, 0, 1);
						// Each shot adds 100, which leaves the units and tens digits, and so the
						// phase and health, unchanged.
						this.entities[(entityIndex * 12 + 4)] += 100;
						addNode(16, bounds[0], bounds[1], shotDirection, 0, 0);
					}
				}
				// Each hit removes 10. The turret dies when slot 4 % 100 drops under 10, so 82
				// takes eight hits: 82, 72, ... 12, 2.
				if (hitTestBullets(worldX + 4, worldY + 4, 24, 24, true) >= 0)
				{
					this.entities[(entityIndex * 12 + 4)] -= 10;
					if (this.entities[(entityIndex * 12 + 4)] % 100 < 10)
					{
						addNode(6, worldX + 16, worldY + 16, 0, 0, 1);
						this.score += 500;
						removeNode(entityIndex);
						return;
					}
				}
			}
			if ((screenX < -32) || (screenY > 240)) {
				removeNode(entityIndex);
			}
			return;
		// Three-pose turret using the same packed slot 4 as type 10. Its pose is 0-2 in slot 3,
		// starting at 2. A 40-frame timer fires on 10, 15 and 20, and the shots are type 67.
		case 11: 
			if (this.entities[(entityIndex * 12 + 4)] % 10 == 0)
			{
				if (((screenX < 204) && (this.stageIndex == 0)) || ((screenY > 24) && (this.stageIndex == 2)))
				{
					this.entities[(entityIndex * 12 + 4)] = 1;
					this.entities[(entityIndex * 12 + 3)] = 2;
					this.entities[(entityIndex * 12 + 4)] += 80;
					setSequence(entityIndex, 0);
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] % 10 == 2)
			{
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 40);
				if ((this.players[this.activePlayer][3] < 6) && (this.players[this.activePlayer][9] == 30) && (
					(this.entities[(entityIndex * 12 + 5)] == 10) || (this.entities[(entityIndex * 12 + 5)] == 15) || (this.entities[(entityIndex * 12 + 5)] == 20)))
				{
					int angle = (angleTo(screenX, screenY - 16) + 48) % 64;
					int i = 0;
					int shotDirection = -1;
					// Targets 0, 1 and 2 stand for the three poses, and i is the plain difference;
					// only a difference of -1, 0 or 1 fires. The sequence index runs backward, as
					// 3 - pose.
					if ((angle >= 16) && (angle < 24))
					{
						if (((i = 0 - this.entities[(entityIndex * 12 + 3)]) > -2) && (i < 2)) {
							shotDirection = 5;
						}
					}
					else if ((angle >= 24) && (angle < 30))
					{
						if (((i = 1 - this.entities[(entityIndex * 12 + 3)]) > -2) && (i < 2)) {
							shotDirection = 7;
						}
					}
					else if (((angle >= 30) && (angle < 45)) && 
						((i = 2 - this.entities[(entityIndex * 12 + 3)]) > -2) && (i < 2)) {
						shotDirection = 8;
					}
					if (i > 0) {
						this.entities[(entityIndex * 12 + 3)] += 1;
					} else if (i < 0) {
						this.entities[(entityIndex * 12 + 3)] -= 1;
					}
					setSequence(entityIndex, 3 - this.entities[(entityIndex * 12 + 3)]);
					if (shotDirection != -1)
					{
						int[] bounds = new int[4];
						getCurrentBounds(bounds, entityIndex, worldX, worldY, 0, 1);
						this.entities[(entityIndex * 12 + 4)] += 100;
						addNode(67, bounds[0], bounds[1], shotDirection, 0, 0);
					}
				}
				if (((screenX <= 0) && (this.stageIndex == 0)) || ((screenY >= 208) && (this.stageIndex == 2))) {
					this.entities[(entityIndex * 12 + 4)] = 99;
				}
				if (hitTestBullets(worldX - 16, worldY - 32, 32, 32, true) >= 0)
				{
					this.entities[(entityIndex * 12 + 4)] -= 10;
					if (this.entities[(entityIndex * 12 + 4)] % 100 < 10)
					{
						addNode(6, worldX, worldY - 16, 0, 0, 1);
						this.score += 500;
						removeNode(entityIndex);
						return;
					}
				}
			}	
			if ((screenX < -32) || (screenY > 240)) {
				removeNode(entityIndex);
			}
			return;
		// Parts active only while bossState is 0. The first update only sets slot 4 to 1. After
		// that, slot 4 keeps units digit 1 and gains 10 per hit and 50 per flash frame, so from 1
		// it falls at 161, after sixteen hits, for 1500.
		case 14:
		case 66:
			if (this.bossState == 0)
			{
				if (this.entities[(entityIndex * 12 + 4)] == 0)
				{
					this.entities[(entityIndex * 12 + 4)] = 1;
					return;
				}
				if (this.entities[(entityIndex * 12 + 4)] % 10 == 1)
				{
					this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 20);
					int[] bounds = new int[4];
					// Slot 5 runs 0-19. A part whose slot 3 is s spawns a type-17 shot when slot 5
					// equals 8 + 6s, so parts fire on different frames. The shot's slot 4 is a
					// random leftward speed of 1 to 7.
					if (this.entities[(entityIndex * 12 + 5)] == 8 + this.entities[(entityIndex * 12 + 3)] * 6)
					{
						getEntityPartBounds(bounds, entityIndex, 0, worldX, worldY, 0, 1);
						addNode(17, bounds[0], bounds[1], 0, Math.abs(this.random.nextInt()) % 7 + 1, 0);
					}
					getEntityPartBounds(bounds, entityIndex, 0, worldX, worldY, 0, 0);
					if (hitTestBullets(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], true) >= 0) {
						this.entities[(entityIndex * 12 + 4)] += 10;
					}
					if (this.flashTimer / 3 == 1) {
						this.entities[(entityIndex * 12 + 4)] += 50;
					}
					if (this.entities[(entityIndex * 12 + 4)] >= 160)
					{
						addNode(6, worldX, worldY - 10, 0, 0, 0);
						this.score += 1500;
						removeNode(entityIndex);
						return;
					}
					return;
				}
			}
			return;
		// Same damage scheme as type 14, with a threshold of 320, which is 32 hits from 1. When
		// that is reached it sets stageClear and returns without removing itself.
		case 15:
			if (this.entities[(entityIndex * 12 + 4)] == 0)
			{
				this.entities[(entityIndex * 12 + 4)] = 1;
				return;
			}
			if (this.entities[(entityIndex * 12 + 4)] % 10 == 1)
			{
				if (hitTestBullets(worldX, screenY + 16, 24, 20, true) >= 0) {
					this.entities[(entityIndex * 12 + 4)] += 10;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(entityIndex * 12 + 4)] += 50;
				}
				if (this.entities[(entityIndex * 12 + 4)] >= 320)
				{
					addNode(6, worldX + 8, screenY + 16, 0, 0, 0);
					this.score += 10000;
					this.stageClear = true;
					this.clearTimer = 0;
					return;
				}
			}
			return;
		// Straight shot at speed 6 along slot 3's direction.
		case 16:
		case 67:
			this.entities[(entityIndex * 12 + 1)] += 6 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 2)] += 6 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			// Normal handling applies outside stages 1 and 3, or on them when tileMap[scrollX] is
			// neither 0 nor 4. The shot must stay inside the 0..240 screen square and off cells of
			// value 2, at its world cell or the one below. It is removed on tryHitPlayer contact.
			if (((this.stageIndex != 1) && (this.stageIndex != 3)) || ((this.tileMap[this.scrollX] != 0) && (this.tileMap[this.scrollX] != 4)))
			{
				if ((screenX >= 0) && (screenX <= 240) && (screenY >= 0) && (screenY <= 240))
				{
					if ((this.tileMap[(worldX / 16 * 15 + worldY / 16)] != 2) && (this.tileMap[(worldX / 16 * 15 + worldY / 16 + 1)] != 2))
					{
						if (tryHitPlayer(screenX - 1, screenY - 1, 2, 2, true))
						{
							removeNode(entityIndex);
							return;
						}
						return;
					}
					removeNode(entityIndex);
					return;
				}
				removeNode(entityIndex);
				return;
			}
			// With tileMap[scrollX] of 0, the shot lives only in the window 32..208 by 50..190;
			// with 4 it lives in the whole 0..240 screen.
			if (((this.tileMap[this.scrollX] == 0) && ((screenX < 32) || (screenX > 208) || (screenY < 50) || (screenY > 190)))
				|| ((this.tileMap[this.scrollX] == 4) && ((screenX < 0) || (screenX > 240) || (screenY < 0) || (screenY > 240))))
			{
				removeNode(entityIndex);
				return;
			}
			// Slot 4 counts age. The early return while age is under 15 and screenY is under 160
			// means tryHitPlayer is not called at all then. After that, contact removes the shot.
			this.entities[(entityIndex * 12 + 4)] += 1;
			if (((this.entities[(entityIndex * 12 + 4)] < 15) && (screenY < 160)) || (!tryHitPlayer(screenX - 1, screenY - 1, 2, 2, true))) {
				return;
			}
			removeNode(entityIndex);
			return;
		// Falling bomb. Slot 4 is its leftward speed and slot 5 its downward speed, which gains 2
		// each frame, so after n frames it has dropped n(n+1) pixels. The sequence comes from the
		// travel direction: buckets 8-9 give 0, 10 gives 1, 11 gives 2, 12 gives 3, and any other
		// bucket leaves 0.
		case 17:
			{
				tryHitPlayer(screenX - 2, screenY - 2, 4, 4, true);
				this.entities[(entityIndex * 12 + 5)] += 2;
				int frame = 0;
				switch ((angleBetween(0, 0, -this.entities[(entityIndex * 12 + 4)], this.entities[(entityIndex * 12 + 5)]) + 48) % 64 / 4)
				{
				case 8:
				case 9:
					frame = 0;
					break;
				case 10:
					frame = 1;
					break;
				case 11:
					frame = 2;
					break;
				case 12:
					frame = 3;
					break;
				default:
					break;
				}
				setSequence(entityIndex, frame);
				this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 5)];
				// Bursts once its world y reaches 232.
				if (this.entities[(entityIndex * 12 + 2)] >= 232)
				{
					addNode(6, worldX, screenY, 0, 0, 0);
					removeNode(entityIndex);
				}
				this.entities[(entityIndex * 12 + 1)] -= this.entities[(entityIndex * 12 + 4)];
				this.entities[(entityIndex * 12 + 3)] += 1;
				return;
			}
		// Bouncing hazard with a stored home height. Frame 0 stores y in slot 5 and zeroes the
		// speed in slot 4. Slot 3 packs the frame count in its low four digits, hits in the
		// ten-thousands digit, and a bounce phase from the hundred-thousands up.
		case 18:
			if (this.entities[(entityIndex * 12 + 3)] == 0)
			{
				this.entities[(entityIndex * 12 + 5)] = this.entities[(entityIndex * 12 + 2)];
				this.entities[(entityIndex * 12 + 4)] = 0;
			}
			this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 4)];
			this.entities[(entityIndex * 12 + 3)] += 1;
			if (this.entities[(entityIndex * 12 + 3)] > 10)
			{
				// After frame 10, a tile under it (queried world y first) starts bounce phase 1.
				// Phases 1-4 give speed -2 and anything else 8. The phase also advances that
				// frame, so a bounce is four frames at -2 before falling again. Passing 6 clears
				// the phase and keeps the lower digits.
				if ((getTileType(worldY + 32, worldX + 12, 1, -1, -1) >= 0) && (this.entities[(entityIndex * 12 + 3)] / 100000 == 0)) {
					this.entities[(entityIndex * 12 + 3)] += 100000;
				}
				if ((this.entities[(entityIndex * 12 + 3)] / 100000 > 0) && (this.entities[(entityIndex * 12 + 3)] / 100000 < 5)) {
					this.entities[(entityIndex * 12 + 4)] = -2;
				} else {
					this.entities[(entityIndex * 12 + 4)] = 8;
				}
				if (this.entities[(entityIndex * 12 + 3)] / 100000 > 0)
				{
					this.entities[(entityIndex * 12 + 3)] += 100000;
					if (this.entities[(entityIndex * 12 + 3)] / 100000 > 6) {
						this.entities[(entityIndex * 12 + 3)] %= 100000;
					}
				}
				tryHitPlayer(screenX + 8, screenY + 12, 8, 8, true);
				if (hitTestBullets(worldX + 4, worldY + 8, 16, 16, true) >= 0) {
					this.entities[(entityIndex * 12 + 3)] += 10000;
				}
				// Five hits (digit above 4) or the flash pulse score 500 and send it back to its
				// home height with slot 3 cleared, so it restarts from frame 0. Reaching screenY
				// 240 with fewer hits resets it the same way, without score.
				if ((this.entities[(entityIndex * 12 + 3)] % 100000 / 10000 <= 4) && (this.flashTimer / 3 != 1))
				{
					if (screenY >= 240)
					{
						this.entities[(entityIndex * 12 + 2)] = this.entities[(entityIndex * 12 + 5)];
						this.entities[(entityIndex * 12 + 3)] = 0;
					}
				}
				else
				{
					addNode(6, worldX + 12, worldY + 16, 0, 0, 0);
					this.score += 500;
					this.entities[(entityIndex * 12 + 2)] = this.entities[(entityIndex * 12 + 5)];
					this.entities[(entityIndex * 12 + 3)] = 0;
				}
			}
			// Removed once its stored home height is at or beyond 240 + scrollX.
			if (this.entities[(entityIndex * 12 + 5)] >= 240 + this.scrollX) {
				removeNode(entityIndex);
			}
			return;
		// Patrols by (1 - 2*slot3) * 2 per frame: slot 3 = 0 moves +2 and 1 moves -2. It turns at
		// exactly 160 and 48, so x must start even and between them for the equality tests to
		// catch it.
		case 19:
			this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 3)] << 1) << 1;
			if (this.entities[(entityIndex * 12 + 1)] == 48) {
				this.entities[(entityIndex * 12 + 3)] = 0;
			} else if (this.entities[(entityIndex * 12 + 1)] == 160) {
				this.entities[(entityIndex * 12 + 3)] = 1;
			}
			tryHitPlayer(screenX + 3, screenY + 3, 10, 10, true);
			if (screenY >= 240) {
				removeNode(entityIndex);
			}
			return;
		// Moving platform. When the players row's y equals screenY and testPlayerHit finds
		// contact with its 1-pixel top strip, the platform's direction is written to
		// players[12].
		case 20:
			if ((testPlayerHit(screenX + 4, screenY, 24, 1)) && (this.players[this.activePlayer][2] == screenY)) {
				this.players[this.activePlayer][12] = this.entities[(entityIndex * 12 + 5)];
			}
			// Slot 5 is the direction: 0 moves +4 and 1 moves -4. Slot 3 packs the turning points,
			// slot 3 / 1000 the left end and slot 3 % 1000 the right end, so 48160 shuttles
			// between 48 and 160. Both ends must be reachable from the start x in steps of 4.
			this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 5)] << 1) << 2;
			if (this.entities[(entityIndex * 12 + 1)] == this.entities[(entityIndex * 12 + 3)] / 1000) {
				this.entities[(entityIndex * 12 + 5)] = 0;
			} else if (this.entities[(entityIndex * 12 + 1)] == this.entities[(entityIndex * 12 + 3)] % 1000) {
				this.entities[(entityIndex * 12 + 5)] = 1;
			}
			if (screenY >= 240) {
				removeNode(entityIndex);
			}
			return;
		// Opening spawner. Slot 4 cycles 0-49. At 25 it opens (slot 3 = 1) and lobs a type-22 with
		// vertical speed -20 on stages 0-3 or -24 on stages 4-7, closing again at 33. It takes
		// hits only while open, and one hit destroys it for 500.
		case 21:
			this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 50);
			if (this.entities[(entityIndex * 12 + 4)] == 25)
			{
				this.entities[(entityIndex * 12 + 3)] = 1;
				addNode(22, worldX + 12, worldY - 33, 0, 0, -20 - (this.stageIndex / 4 << 2));
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 33)
			{
				this.entities[(entityIndex * 12 + 3)] = 0;
			}
			if ((this.entities[(entityIndex * 12 + 3)] == 1) && (hitTestBullets(worldX, worldY - 20, 16, 20, true) >= 0))
			{
				addNode(5, worldX + 8, worldY - 8, 0, 0, 0);
				this.score += 500;
				removeNode(entityIndex);
			}
			if ((screenX <= -16) || (screenY >= 256)) {
				removeNode(entityIndex);
			}
			return;
		// Lobbed shot; slots 4 and 5 are its x and y speeds. Slot 3 gains 10 per frame, so slot 3
		// / 10 counts frames. Its units digit is a kind: 0 for the lob, 1-3 for the fragments it
		// spawns.
		case 70: 
		case 22: 
			this.entities[(entityIndex * 12 + 1)] += this.entities[(entityIndex * 12 + 4)];
			this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 5)];
			this.entities[(entityIndex * 12 + 3)] += 10;
			// Gravity of 4 is added on every second frame. A lob launched at -20 reaches speed 0
			// on frame 10, or on frame 12 at -24, and the check below sees it that same frame.
			// Only speeds that are multiples of 4 reach exactly 0.
			if (this.entities[(entityIndex * 12 + 3)] / 10 % 2 == 0) {
				this.entities[(entityIndex * 12 + 5)] += 4;
			}
			tryHitPlayer(screenX - 2, screenY - 2, 5, 5, true);
			if (this.entities[(entityIndex * 12 + 3)] % 10 == 0)
			{
				// A kind-0 lob bursts when its y speed is exactly 0, into three type-70 fragments
				// with x speeds -4, 0 and 4 and y speed -8. Kind 0 never reaches the landing test,
				// which runs only for kinds 1-3.
				if (this.entities[(entityIndex * 12 + 5)] == 0)
				{
					addNode(6, worldX, worldY, 0, 0, 0);
					addNode(70, worldX, worldY, 1, -4, -8);
					addNode(70, worldX, worldY, 2, 0, -8);
					addNode(70, worldX, worldY, 3, 4, -8);
					removeNode(entityIndex);
				}
			}
			else
			{
				int i = 0;
				if (this.stageIndex == 2) {
					i = getTileType(worldY, worldX, 3, -1, -1);
				} else {
					i = getTileType(worldX, worldY, 3, -1, -1);
				}
				// A fragment lands when tile probe 3 returns a positive type while it moves down,
				// or on stage 6 at screenY 168. It leaves a type-5 slot with slot 4 = 1, which
				// tests tryHitPlayer.
				if (((i > 0) && (this.entities[(entityIndex * 12 + 5)] > 0)) || ((this.stageIndex == 6) && (screenY >= 168)))
				{
					addNode(5, worldX, worldY, 0, 1, 0);
					removeNode(entityIndex);
				}
			}
			if ((screenX <= -8) || (screenY >= 248)) {
				removeNode(entityIndex);
			}
			return;
		// Large target. Slot 5 is its age, capped at 120, so initNodeGrid runs once, at age 10.
		// From age 60, slot 3 cycles 0-79. At 40 it fires three type-25 shots in directions 11, 12
		// and 13, and hits on frames 41-79 add 1 to slot 4. A flash frame adds 5 at any time. At
		// 22 damage it sets stageClear.
		case 23: 
			if (this.entities[(entityIndex * 12 + 5)] == 10)
			{
				initNodeGrid();
			}
			else if (this.entities[(entityIndex * 12 + 5)] >= 60)
			{
				this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 80);
				if (this.entities[(entityIndex * 12 + 3)] == 40)
				{
					addNode(25, worldX, worldY + 4, 11, 0, 0);
					addNode(25, worldX, worldY + 4, 12, 0, 0);
					addNode(25, worldX, worldY + 4, 13, 0, 0);
				}
				else if ((this.entities[(entityIndex * 12 + 3)] > 40) && (this.entities[(entityIndex * 12 + 3)] < 80) && 
					(hitTestBullets(worldX - 12, worldY - 8, 24, 16, true) >= 0))
				{
					this.entities[(entityIndex * 12 + 4)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 4)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 4)] >= 22)
			{
				addNode(6, worldX + 16, worldY + 8, 0, 0, 0);
				this.score += 10000;
				this.stageClear = true;
				this.clearTimer = 0;
			}
			if (this.entities[(entityIndex * 12 + 5)] < 120) {
				this.entities[(entityIndex * 12 + 5)] += 1;
			}
			return;
		// Satellite tied to the slot whose index is in slot 7. Slot 3 packs a kind in its units (0
		// can be hurt, 4 never orbits), a group of 1 or 2 in its tens, hits in its hundreds (9
		// when destroyed) and a facing 0-15 in its thousands. Slot 5 holds the orbit phase in its
		// low byte, a charge count above it, or a negative entry delay. Slot 4 is the turn sign,
		// or a direction during entry.
		case 24: 
			// Entry: while slot 5 is within the last 2*(4 - kind) negative frames (-8..-1 for kind
			// 0), it flies straight along slot 4's direction at 9 in x and 7 in y. More negative
			// values just wait while the counter below rises.
			if ((this.entities[(entityIndex * 12 + 5)] >= -2 * (4 - this.entities[(entityIndex * 12 + 3)] % 10)) && (this.entities[(entityIndex * 12 + 5)] < 0))
			{
				this.entities[(entityIndex * 12 + 3)] = (this.entities[(entityIndex * 12 + 3)] % 1000 + this.entities[(entityIndex * 12 + 4)] * 1000);
				this.entities[(entityIndex * 12 + 1)] += 9 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 4)]) % 16)] / 256;
				this.entities[(entityIndex * 12 + 2)] += 7 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 4)]) % 16)] / 256;
			}
			else if ((this.entities[(entityIndex * 12 + 5)] >= 0) && (this.entities[(entityIndex * 12 + 5)] >> 8 == 0) && (this.entities[(entityIndex * 12 + 3)] % 10 != 4))
			{
				// The orbit direction is 20 + sign*phase*(3 - 2*group), so group 1 and group 2
				// turn opposite ways. Adding 48, a multiple of 16, keeps the direction modulo 16
				// while making it non-negative; the lowest value, 20 - 63 = -43, becomes 5.
				int dir;
				if ((dir = 20 + this.entities[(entityIndex * 12 + 4)] * this.entities[(entityIndex * 12 + 5)] * (3 - (this.entities[(entityIndex * 12 + 3)] % 100 / 10 << 1))) < 0) {
					dir += 48;
				}
				// The facing is the bucket of the angle from the linked slot to this one, taken
				// before the position changes. The position is then set 15 units from the linked
				// slot along the direction. With sign 1, phase 5 and group 1, direction 25 gives
				// 15*(-237)/256 = -13 in x and 15*98/256 = 5 in y.
				int n = (angleBetween(this.entities[(this.entities[(entityIndex * 12 + 7)] * 12 + 1)], this.entities[(this.entities[(entityIndex * 12 + 7)] * 12 + 2)], this.entities[(entityIndex * 12 + 1)], this.entities[(entityIndex * 12 + 2)]) + 48) % 64 / 4;
				this.entities[(entityIndex * 12 + 3)] = (this.entities[(entityIndex * 12 + 3)] % 1000 + n * 1000);
				this.entities[(entityIndex * 12 + 1)] = (this.entities[(this.entities[(entityIndex * 12 + 7)] * 12 + 1)] + 15 * this.sineTable[((4 + dir) % 16)] / 256);
				this.entities[(entityIndex * 12 + 2)] = (this.entities[(this.entities[(entityIndex * 12 + 7)] * 12 + 2)] + 15 * this.sineTable[((8 + dir) % 16)] / 256);
			}
			else if ((this.entities[(entityIndex * 12 + 5)] >> 8 > 0) && (this.entities[(entityIndex * 12 + 3)] % 10 != 4))
			{
				// During a charge, the facing points at a fixed spot chosen by group: x 64 for
				// group 1 or 176 for group 2, at y 103. It uses buckets 8-15 and 0 only, and other
				// angles fall back to 0.
				int angle = (angleTo((this.entities[(entityIndex * 12 + 3)] % 100 / 10 - 1) * 112 + 56 + 8, 103) + 48) % 64;
				int n = 0;
				if ((angle >= 30) && (angle < 34)) {
					n = 8;
				} else if ((angle >= 34) && (angle < 38)) {
					n = 9;
				} else if ((angle >= 38) && (angle < 42)) {
					n = 10;
				} else if ((angle >= 42) && (angle < 46)) {
					n = 11;
				} else if ((angle >= 46) && (angle < 50)) {
					n = 12;
				} else if ((angle >= 50) && (angle < 54)) {
					n = 13;
				} else if ((angle >= 54) && (angle < 58)) {
					n = 14;
				} else if ((angle >= 58) && (angle < 62)) {
					n = 15;
				} else if ((angle >= 62) || (angle < 2)) {
					n = 0;
				}
				this.entities[(entityIndex * 12 + 3)] = (this.entities[(entityIndex * 12 + 3)] % 1000 + n * 1000);
				this.entities[(entityIndex * 12 + 1)] = (this.entities[(this.entities[(entityIndex * 12 + 7)] * 12 + 1)] + 15 * this.sineTable[((4 + n) % 16)] / 256);
				this.entities[(entityIndex * 12 + 2)] = (this.entities[(this.entities[(entityIndex * 12 + 7)] * 12 + 2)] + 15 * this.sineTable[((8 + n) % 16)] / 256);
			}
			// The phase steps through 0-63. Reaching 45 adds 256 and starts a charge, and every 8
			// steps the turn sign is refreshed from directionSigns.
			if ((this.entities[(entityIndex * 12 + 5)] >= 0) && (this.entities[(entityIndex * 12 + 5)] >> 8 == 0))
			{
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 64);
				if (this.entities[(entityIndex * 12 + 5)] % 64 == 45) {
					this.entities[(entityIndex * 12 + 5)] += 256;
				}
				if (this.entities[(entityIndex * 12 + 5)] % 8 == 0) {
					this.entities[(entityIndex * 12 + 4)] = this.directionSigns[((this.entities[(entityIndex * 12 + 5)] & 0xFF) / 8 % 8)];
				}
			}
			else if (this.entities[(entityIndex * 12 + 5)] >> 8 > 0)
			{
				// A charge adds 256 per frame and ends when the upper count reaches 64, 63 frames
				// later. Masking to the low byte resumes the orbit at phase 45, with sign
				// directionSigns[5] = -1.
				this.entities[(entityIndex * 12 + 5)] += 256;
				if (this.entities[(entityIndex * 12 + 5)] >> 8 >= 64)
				{
					this.entities[(entityIndex * 12 + 5)] &= 0xFF;
					this.entities[(entityIndex * 12 + 4)] = this.directionSigns[((this.entities[(entityIndex * 12 + 5)] & 0xFF) / 8 % 8)];
				}
			}
			else if (this.entities[(entityIndex * 12 + 5)] < 0)
			{
				// The entry delay counts up to 0, and then orbiting starts with sign 1.
				this.entities[(entityIndex * 12 + 5)] += 1;
				if (this.entities[(entityIndex * 12 + 5)] == 0) {
					this.entities[(entityIndex * 12 + 4)] = 1;
				}
			}
			// Whole groups are removed together: group 1 once bossHealth's last two digits are 10,
			// group 2 once its hundreds are 1. These match the +10 and +100 added below when a
			// member of that group reaches 9 hits.
			if (((this.entities[(entityIndex * 12 + 3)] % 100 / 10 * 10 == 10) && (this.bossHealth % 100 == 10)) || ((this.entities[(entityIndex * 12 + 3)] % 100 / 10 * 10 == 20) && (this.bossHealth / 100 == 1)))
			{
				addNode(6, screenX, worldY - 8 + 16, 0, 0, 0);
				removeNode(entityIndex);
				return;
			}
			// Only kind 0 with no entry delay can be hurt. Each hit adds 100. A flash frame adds
			// 500 while fewer than 4 hits are taken, and otherwise jumps straight to 9, so 6 hits
			// become 9.
			if ((this.entities[(entityIndex * 12 + 3)] % 10 == 0) && (this.entities[(entityIndex * 12 + 5)] >= 0))
			{
				if (hitTestBullets(worldX, worldY, 16, 16, true) >= 0) {
					this.entities[(entityIndex * 12 + 3)] += 100;
				}
				if (this.flashTimer / 3 == 1) {
					if (this.entities[(entityIndex * 12 + 3)] % 1000 / 100 < 4) {
						this.entities[(entityIndex * 12 + 3)] += 500;
					} else {
						this.entities[(entityIndex * 12 + 3)] += (9 - this.entities[(entityIndex * 12 + 3)] % 1000 / 100) * 100;
					}
				}
				// At 9 hits it scores 2000 and credits bossHealth according to its group.
				if (this.entities[(entityIndex * 12 + 3)] % 1000 / 100 == 9)
				{
					this.score += 2000;
					if (this.entities[(entityIndex * 12 + 3)] % 100 / 10 * 10 == 10) {
						this.bossHealth += 10;
					} else if (this.entities[(entityIndex * 12 + 3)] % 100 / 10 * 10 == 20) {
						this.bossHealth += 100;
					}
				}
				tryHitPlayer(screenX + 4, screenY + 4, 8, 8, true);
				// Fires when the orbit phase is 0 or 32, or the charge count is 32, and ends the
				// frame early if players[9] is not 30. The shot's x is screenX + 8
				// while its y is worldY + 16, and it uses the same rounded buckets as type 1.
				if (((this.entities[(entityIndex * 12 + 5)] & 0xFF) % 32 == 0) || 
					(((this.entities[(entityIndex * 12 + 5)] >> 8) % 32 == 0) && (this.entities[(entityIndex * 12 + 5)] >> 8 > 0)))
				{
					if (this.players[this.activePlayer][9] != 30) {
						return;
					}
					int angle = (angleTo(screenX + 8, screenY + 8) + 48) % 64;
					screenX += 8;
					if ((angle >= 2) && (angle < 6)) {
						addNode(25, screenX, worldY + 16, 1, 0, 0);
					} else if ((angle >= 6) && (angle < 10)) {
						addNode(25, screenX, worldY + 16, 2, 0, 0);
					} else if ((angle >= 10) && (angle < 14)) {
						addNode(25, screenX, worldY + 16, 3, 0, 0);
					} else if ((angle >= 14) && (angle < 16)) {
						addNode(25, screenX, worldY + 16, 4, 0, 0);
					} else if ((angle >= 16) && (angle < 18)) {
						addNode(25, screenX, worldY + 16, 4, 0, 0);
					} else if ((angle >= 18) && (angle < 22)) {
						addNode(25, screenX, worldY + 16, 5, 0, 0);
					} else if ((angle >= 22) && (angle < 26)) {
						addNode(25, screenX, worldY + 16, 6, 0, 0);
					} else if ((angle >= 26) && (angle < 30)) {
						addNode(25, screenX, worldY + 16, 7, 0, 0);
					} else if ((angle >= 30) && (angle < 34)) {
						addNode(25, screenX, worldY + 16, 8, 0, 0);
					} else if ((angle >= 34) && (angle < 38)) {
						addNode(25, screenX, worldY + 16, 9, 0, 0);
					} else if ((angle >= 38) && (angle < 42)) {
						addNode(25, screenX, worldY + 16, 10, 0, 0);
					} else if ((angle >= 42) && (angle < 46)) {
						addNode(25, screenX, worldY + 16, 11, 0, 0);
					} else if ((angle >= 46) && (angle <= 48)) {
						addNode(25, screenX, worldY + 16, 12, 0, 0);
					} else if ((angle > 48) && (angle < 50)) {
						addNode(25, screenX, worldY + 16, 12, 0, 0);
					} else if ((angle >= 50) && (angle < 54)) {
						addNode(25, screenX, worldY + 16, 13, 0, 0);
					} else if ((angle >= 54) && (angle < 58)) {
						addNode(25, screenX, worldY + 16, 14, 0, 0);
					} else if ((angle >= 58) && (angle < 62)) {
						addNode(25, screenX, worldY + 16, 15, 0, 0);
					} else if ((angle >= 62) || (angle < 2)) {
						addNode(25, screenX, worldY + 16, 0, 0, 0);
					}
				}
			}
			return;
		// Straight shot, stepping 8 in x and 6 in y scaled by slot 3's direction. It is removed
		// off-screen or after tryHitPlayer contact.
		case 25: 
			this.entities[(entityIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 2)] += 6 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			if ((screenX <= -16) || (screenX >= 240) || (screenY <= -16) || (screenY >= 240)) {
				removeNode(entityIndex);
				return;
			}
			if (tryHitPlayer(screenX - 4, screenY - 4, 8, 8, true)) {
				removeNode(entityIndex);
			}
			return;
		// Beam emitter. A flag bit in slot 3 picks the layout: 0x100 downward, 0x200 extending
		// left, 0x400 extending right. Its low nibble is the length in 15-pixel segments, and bits
		// 4-7 add charge delay. Slot 4 is the state (0 charging, 1 firing, 2 cooling, 0x200 only),
		// and slot 5 its counter.
		case 26: 
			if ((this.entities[(entityIndex * 12 + 3)] & 0x100) != 0)
			{
				// The downward beam charges only while players[1] is within 32 pixels of screenX,
				// but once started it keeps firing.
				if (((this.players[this.activePlayer][1] - screenX >= -32) && (this.players[this.activePlayer][1] - screenX <= 32)) || (this.entities[(entityIndex * 12 + 4)] == 1))
				{
					if (this.entities[(entityIndex * 12 + 4)] == 0)
					{
						// The post-increment test passes on the eleventh charging call: it
						// compares the old value, and the old value is 10 on the call that makes
						// it 11.
						if (this.entities[(entityIndex * 12 + 5)]++ >= 10)
						{
							this.entities[(entityIndex * 12 + 4)] = 1;
							this.entities[(entityIndex * 12 + 5)] = 0;
							if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 5) {
								setSequence(entityIndex, 3);
							} else if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 7) {
								setSequence(entityIndex, 4);
							} else if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 8) {
								setSequence(entityIndex, 5);
							}
						}
					}
					else if (this.entities[(entityIndex * 12 + 4)] == 1)
					{
						// The beam grows two segments per frame until it reaches its length; for
						// length 5 the box is 15, then 45, then 75 pixels. isSequenceDone ends the
						// firing state.
						if ((this.entities[(entityIndex * 12 + 5)] << 1) + 1 <= (this.entities[(entityIndex * 12 + 3)] & 0xF)) {
							tryHitPlayer(screenX + 3, screenY, 10, 15 * ((this.entities[(entityIndex * 12 + 5)] << 1) + 1), true);
						} else {
							tryHitPlayer(screenX + 3, screenY, 10, 15 * (this.entities[(entityIndex * 12 + 3)] & 0xF), true);
						}
						this.entities[(entityIndex * 12 + 5)] += 1;
						if (isSequenceDone(entityIndex))
						{
							this.entities[(entityIndex * 12 + 4)] = 0;
							this.entities[(entityIndex * 12 + 5)] = 0;
						}
						advanceFrame(entityIndex);
					}
				}
			}
			else if ((this.entities[(entityIndex * 12 + 3)] & 0x200) != 0)
			{
				if (((screenX < 240) && (screenX >= 48)) || (this.entities[(entityIndex * 12 + 4)] == 1))
				{
					if (this.entities[(entityIndex * 12 + 4)] == 0)
					{
						// Left beams charge for 15 frames plus the delay nibble before firing.
						if (this.entities[(entityIndex * 12 + 5)]++ >= 15 + ((this.entities[(entityIndex * 12 + 3)] & 0xF0) >> 4))
						{
							this.entities[(entityIndex * 12 + 4)] = 1;
							this.entities[(entityIndex * 12 + 5)] = 0;
							if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 3) {
								setSequence(entityIndex, 0);
							} else if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 5) {
								setSequence(entityIndex, 1);
							} else if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 7) {
								setSequence(entityIndex, 2);
							}
						}
					}
					else if (this.entities[(entityIndex * 12 + 4)] == 1)
					{
						if ((this.entities[(entityIndex * 12 + 5)] << 1) + 1 <= (this.entities[(entityIndex * 12 + 3)] & 0xF)) {
							// The box starts 30 pixels further left each frame and is 15*(2*count
							// + 1) wide. Once capped, length & 0xE is the length minus one for odd
							// lengths. So for 7 the box starts 90 pixels left and is 105 wide, the
							// same as on the last growing step.
							tryHitPlayer(screenX - 15 * (this.entities[(entityIndex * 12 + 5)] << 1), screenY + 3, 15 * ((this.entities[(entityIndex * 12 + 5)] << 1) + 1), 10, true);
						} else {
							tryHitPlayer(screenX - 15 * (this.entities[(entityIndex * 12 + 3)] & 0xE), screenY + 3, 15 * (this.entities[(entityIndex * 12 + 3)] & 0xF), 10, true);
						}
						this.entities[(entityIndex * 12 + 5)] += 1;
						if (isSequenceDone(entityIndex)) {
							this.entities[(entityIndex * 12 + 4)] = 2;
						}
						advanceFrame(entityIndex);
					}
					else if ((this.entities[(entityIndex * 12 + 4)] == 2) && (this.entities[(entityIndex * 12 + 5)]++ > 30))
					{
						// Cooling lasts until the counter, carried on from firing, passes 30. It
						// is then preset to the charge threshold, so the charge test passes on the
						// next frame.
						this.entities[(entityIndex * 12 + 4)] = 0;
						this.entities[(entityIndex * 12 + 5)] = (15 + ((this.entities[(entityIndex * 12 + 3)] & 0xF0) >> 4));
					}
				}
			}
			else if (((this.entities[(entityIndex * 12 + 3)] & 0x400) != 0) && (((screenX < 240) && (screenX >= 48)) || (this.entities[(entityIndex * 12 + 4)] == 1)))
			{
				// Right beams charge for 11 frames like the downward one, and extend to the right
				// from screenX.
				if (this.entities[(entityIndex * 12 + 4)] == 0)
				{
					if (this.entities[(entityIndex * 12 + 5)]++ >= 10)
					{
						this.entities[(entityIndex * 12 + 4)] = 1;
						this.entities[(entityIndex * 12 + 5)] = 0;
						if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 3) {
							setSequence(entityIndex, 0);
						} else if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 5) {
							setSequence(entityIndex, 1);
						} else if ((this.entities[(entityIndex * 12 + 3)] & 0xF) == 7) {
							setSequence(entityIndex, 2);
						}
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] == 1)
				{
					if ((this.entities[(entityIndex * 12 + 5)] << 1) + 1 <= (this.entities[(entityIndex * 12 + 3)] & 0xF)) {
						tryHitPlayer(screenX, screenY + 3, 15 * ((this.entities[(entityIndex * 12 + 5)] << 1) + 1), 10, true);
					} else {
						tryHitPlayer(screenX, screenY + 3, 15 * (this.entities[(entityIndex * 12 + 3)] & 0xF), 10, true);
					}
					this.entities[(entityIndex * 12 + 5)] += 1;
					if (isSequenceDone(entityIndex))
					{
						this.entities[(entityIndex * 12 + 4)] = 0;
						this.entities[(entityIndex * 12 + 5)] = 0;
					}
					advanceFrame(entityIndex);
				}
			}
			if (screenX <= 0) {
				removeNode(entityIndex);
			}
			return;
		// Stationary gun. Slot 3 cycles 0-19, and at 12 it fires a type-67 shot in direction 8 from
		// (worldX, screenY + 15); slot 4 is 1 on that frame only. Twelve hits or the flash pulse
		// destroy it for 1000. So does tryHitPlayer contact while players[9] is under 30 and [7] is
		// 1.
		case 27: 
			if (this.entities[(entityIndex * 12 + 3)] == 12) {
				addNode(67, worldX, screenY + 15, 8, 0, 0);
			}
			if (this.entities[(entityIndex * 12 + 3)] == 12) {
				this.entities[(entityIndex * 12 + 4)] = 1;
			} else {
				this.entities[(entityIndex * 12 + 4)] = 0;
			}
			this.entities[(entityIndex * 12 + 3)] = (this.entities[(entityIndex * 12 + 3)] + 1) % 20;
			if (hitTestBullets(worldX + 1, screenY + 9, 40, 30, true) >= 0) {
				this.entities[(entityIndex * 12 + 5)] += 1;
			}
			if ((this.entities[(entityIndex * 12 + 5)] >= 12) || (this.flashTimer / 3 == 1))
			{
				this.score += 1000;
				addNode(6, worldX + 16, screenY + 24, 0, 0, 0);
				removeNode(entityIndex);
			}
			else
			{
				if ((tryHitPlayer(screenX + 6, screenY + 11, 20, 21, true)) && (this.players[this.activePlayer][9] < 30) && (this.players[this.activePlayer][7] == 1))
				{
					this.score += 1000;
					addNode(6, worldX + 16, screenY + 24, 0, 0, 0);
					removeNode(entityIndex);
					return;
				}
				if (screenX < -32) {
					removeNode(entityIndex);
				}
			}
			return;
		// Straight shot whose speed is slot 5. A slot 4 of 1000, which type 55 gives its type-61
		// shots, removes it on tryHitPlayer contact. A slot 4 of 3 makes it shootable for 200 and
		// makes it burst at screenY 160.
		case 28: 
		case 61: 
			{
				this.entities[(entityIndex * 12 + 1)] += this.entities[(entityIndex * 12 + 5)] * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
				this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 5)] * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
				if ((tryHitPlayer(screenX - 2, screenY - 2, 5, 5, true)) && 
					(this.entities[(entityIndex * 12 + 4)] == 1000)) {
					removeNode(entityIndex);
				}
				int hitResult;
				if ((this.entities[(entityIndex * 12 + 4)] == 3) && (
					((hitResult = hitTestBullets(worldX - 6, screenY - 6, 12, 12, true)) >= 0) || (screenY >= 160)))
				{
					addNode(6, worldX, worldY, 0, 0, 0);
					removeNode(entityIndex);
					if (hitResult >= 0) {
						this.score += 200;
					}
				}
				if ((screenX < 0) || (screenX > 240) || (screenY > 240)) {
					removeNode(entityIndex);
				}
				return;
			}
		// Mover that acts only while scrollX equals the stage's stageLength entry. Slot 4 packs the
		// current action in its units (0 walk, 1 jump, 2 fire), a done flag in its tens and a
		// count of fire picks in its hundreds. Slot 3 packs its direction in its units, with
		// damage above.
		case 29: 
			if (this.scrollX == this.stageLength[this.stageIndex])
			{
				if (this.entities[(entityIndex * 12 + 4)] % 10 == 0)
				{
					// Walking moves 4 per frame between screen x 32 and 200. Reaching an end flips
					// the direction digit and flags the action done.
					if ((this.entities[(entityIndex * 12 + 3)] % 10 == 1) && (screenX > 32))
					{
						this.entities[(entityIndex * 12 + 1)] -= 4;
					}
					else if ((this.entities[(entityIndex * 12 + 3)] % 10 == 0) && (screenX < 200))
					{
						this.entities[(entityIndex * 12 + 1)] += 4;
					}
					if ((this.entities[(entityIndex * 12 + 3)] % 10 == 1) && (screenX <= 32))
					{
						this.entities[(entityIndex * 12 + 3)] -= 1;
						this.entities[(entityIndex * 12 + 4)] += 10;
					}
					else if ((this.entities[(entityIndex * 12 + 3)] % 10 == 0) && (screenX >= 200))
					{
						this.entities[(entityIndex * 12 + 3)] += 1;
						this.entities[(entityIndex * 12 + 4)] += 10;
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] % 10 == 1)
				{
					// Jump: 7 frames up 16 each, 2 frames level, then falling 16 per frame until
					// tile probe 1 at (scrollX + screenX, screenY) finds a tile.
					if (this.entities[(entityIndex * 12 + 5)] <= 8)
					{
						if (this.entities[(entityIndex * 12 + 5)] < 7) {
							this.entities[(entityIndex * 12 + 2)] -= 16;
						}
						this.entities[(entityIndex * 12 + 5)] += 1;
					}
					else if (getTileType(this.scrollX + screenX, screenY, 1, -1, -1) >= 0)
					{
						this.entities[(entityIndex * 12 + 4)] += 10;
					}
					else
					{
						this.entities[(entityIndex * 12 + 2)] += 16;
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] % 10 == 2)
				{
					// Fire: on step 2 a type-8 shot leaves from the side it faces, in direction 9
					// or 15. Step 5 flags done, and the step counter wraps at 6.
					if (this.entities[(entityIndex * 12 + 5)] == 2)
					{
						if (this.entities[(entityIndex * 12 + 3)] % 10 == 1) {
							addNode(8, worldX - 40, screenY - 43, 9, 0, 0);
						} else if (this.entities[(entityIndex * 12 + 3)] % 10 == 0) {
							addNode(8, worldX + 19, screenY - 43, 15, 0, 0);
						}
					}
					else if (this.entities[(entityIndex * 12 + 5)] == 5)
					{
						this.entities[(entityIndex * 12 + 4)] += 10;
					}
					this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 6);
				}
				// On a done flag, the next action is drawn at random from 0-2. Each fire pick adds
				// 100, and once more than three have been made a fire pick is turned into a walk.
				// So the fourth and later picks of 2 walk instead.
				if (this.entities[(entityIndex * 12 + 4)] % 100 / 10 == 1)
				{
					this.entities[(entityIndex * 12 + 4)] -= 10;
					this.entities[(entityIndex * 12 + 4)] -= this.entities[(entityIndex * 12 + 4)] % 10;
					this.entities[(entityIndex * 12 + 4)] += Math.abs(this.random.nextInt()) % 3;
					if (this.entities[(entityIndex * 12 + 4)] % 10 == 2)
					{
						this.entities[(entityIndex * 12 + 4)] += 100;
						if (this.entities[(entityIndex * 12 + 4)] % 1000 / 100 > 3) {
							this.entities[(entityIndex * 12 + 4)] -= this.entities[(entityIndex * 12 + 4)] % 10;
						}
					}
					this.entities[(entityIndex * 12 + 5)] = 0;
				}
			}
			tryHitPlayer(screenX - 12, screenY - 30, 24, 24, true);
			if (hitTestBullets(worldX - 12, screenY - 52, 26, 56, true) >= 0) {
				this.entities[(entityIndex * 12 + 3)] += 10;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 3)] += 50;
			}
			// Each hit adds 10 and each flash frame 50. slot 3 % 10000 / 10 drops the direction
			// digit and the marker digit above, leaving the damage count. Reaching exactly 32 or 48
			// bumps the marker digit; 64 or more scatters explosions, shakes and sets stageClear.
			if (this.entities[(entityIndex * 12 + 3)] % 10000 / 10 == 32) {
				this.entities[(entityIndex * 12 + 3)] += 10000;
			} else if (this.entities[(entityIndex * 12 + 3)] % 10000 / 10 == 48) {
				this.entities[(entityIndex * 12 + 3)] += 10000;
			} else if (this.entities[(entityIndex * 12 + 3)] % 10000 / 10 >= 64)
			{
				scatterExplosions(9, worldX - 30, screenY - 60, 60, 60, 0);
				this.score += 10000;
				this.stageClear = true;
				this.clearTimer = 0;
				startShake(-1, 10, 2);
			}
			return;
		// Large target. Slot 5 of 0 means alive, slot 3 is a 58-frame cycle and slot 4 its damage.
		case 30: 
			if (this.entities[(entityIndex * 12 + 5)] == 0)
			{
				// At cycle step 45 it releases two type-31 shots from a fixed world point, the
				// second offset by a random spread of 0, 2 or 4. Both get slot 3 = (3 + spread/4)
				// << 8, which is 768 for spreads 0 and 2 and 1024 for 4, and direction 8 + spread.
				if (this.entities[(entityIndex * 12 + 3)] % 58 == 45)
				{
					int spread = Math.abs(this.random.nextInt()) % 3;
					spread <<= 1;
					addNode(31, 657 - (4 - spread), 81 - spread, 3 + spread / 4 << 8, 0, 8 + spread);
					addNode(31, 657, 81, 3 + spread / 4 << 8, 0, 8 + spread);
				}
				// Animation is held during cycle steps 45-52 and advances otherwise.
				if ((this.entities[(entityIndex * 12 + 3)] % 58 < 45) || (this.entities[(entityIndex * 12 + 3)] % 58 >= 53)) {
					advanceFrame(entityIndex);
				}
				this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 58);
				if (hitTestBullets(worldX + 6, screenY + 73, 48, 36, true) >= 0) {
					this.entities[(entityIndex * 12 + 4)] += 1;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(entityIndex * 12 + 4)] += 5;
				}
				// Fifty damage starts the death sequence at slot 5 = 1, scoring 5000.
				if (this.entities[(entityIndex * 12 + 4)] >= 50)
				{
					this.entities[(entityIndex * 12 + 5)] = 1;
					this.score += 5000;
					return;
				}
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 2)
			{
				// Slot 5 then rises by one each frame, and the even steps 2-12 set off bursts,
				// scattered explosions or a shake.
				addNode(6, worldX + 32, screenY + 16, 0, 0, 0);
				scatterExplosions(25, worldX, screenY, 100, 100, 0);
				startShake(1, 20, 2);
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 4)
			{
				addNode(6, worldX + 16, screenY - 16, 0, 0, 0);
				addNode(6, worldX + 48, screenY - 16, 0, 0, 0);
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 6)
			{
				scatterExplosions(8, 610, 124, 50, 60, 0);
				addNode(6, worldX + 16, screenY + 32, 0, 0, 0);
				addNode(6, worldX + 64, screenY - 16, 0, 0, 0);
				addNode(6, worldX + 64, screenY + 48, 0, 0, 0);
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 8)
			{
				addNode(6, worldX, screenY - 16, 0, 0, 0);
				addNode(6, worldX, screenY + 48, 0, 0, 0);
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 10)
			{
				addNode(6, worldX + 96, screenY + 80, 0, 0, 0);
				addNode(6, worldX + 96, screenY - 48, 0, 0, 0);
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 12)
			{
				addNode(6, worldX - 32, screenY - 48, 0, 0, 0);
				addNode(6, worldX + 32, screenY + 96, 0, 0, 0);
			}
			else if (this.entities[(entityIndex * 12 + 5)] == 14)
			{
				// At step 14, bossState becomes 2 and a block of tileMap is rewritten: columns
				// 39-41, rows 8-11 cleared and row 12 set to 1. Column 39, row 12 is 39*15 + 12 =
				// 597. bossHealth is set to 30.
				this.bossState = 2;
				for (int i = 0; i < 3; i++) {
					for (int n = 0; n < 5; n++)
					{
						int tile = (39 + i) * 15 + 8 + n;
						if (n == 4) {
							this.tileMap[tile] = 1;
						} else {
							this.tileMap[tile] = 0;
						}
					}
				}
				this.bossHealth = 30;
			}
			if (this.entities[(entityIndex * 12 + 5)] > 0) {
				this.entities[(entityIndex * 12 + 5)] += 1;
			}
			return;
		// Aimed shot. Slot 4 is its age. At ages 0, 30 and 60, while on screen and players[3]
		// is under 6, it re-aims to the rounded bucket plus a random -2..2, wrapped into 0-15.
		// Bucket 0 with -2 gives (0 - 2 + 16) % 16 = 14.
		case 31: 
			if ((this.entities[(entityIndex * 12 + 4)] % 30 == 0) && (this.entities[(entityIndex * 12 + 4)] <= 60) && (this.players[this.activePlayer][3] < 6)
				&& (screenX > 0) && (screenX < 208) && (screenY > 0) && (screenY < 208))
			{
				int angle;
				if (((angle = (angleTo(screenX + 16, screenY + 16) + 48) % 64) >= 2) && (angle < 6)) {
					this.entities[(entityIndex * 12 + 5)] = ((1 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 6) && (angle < 10)) {
					this.entities[(entityIndex * 12 + 5)] = ((2 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 10) && (angle < 14)) {
					this.entities[(entityIndex * 12 + 5)] = ((3 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 14) && (angle < 16)) {
					this.entities[(entityIndex * 12 + 5)] = ((4 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 16) && (angle < 18)) {
					this.entities[(entityIndex * 12 + 5)] = ((4 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 18) && (angle < 22)) {
					this.entities[(entityIndex * 12 + 5)] = ((5 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 22) && (angle < 26)) {
					this.entities[(entityIndex * 12 + 5)] = ((6 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 26) && (angle < 30)) {
					this.entities[(entityIndex * 12 + 5)] = ((7 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 30) && (angle < 34)) {
					this.entities[(entityIndex * 12 + 5)] = ((8 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 34) && (angle < 38)) {
					this.entities[(entityIndex * 12 + 5)] = ((9 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 38) && (angle < 42)) {
					this.entities[(entityIndex * 12 + 5)] = ((10 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 42) && (angle < 46)) {
					this.entities[(entityIndex * 12 + 5)] = ((11 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 46) && (angle <= 48)) {
					this.entities[(entityIndex * 12 + 5)] = ((12 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle > 48) && (angle < 50)) {
					this.entities[(entityIndex * 12 + 5)] = ((12 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 50) && (angle < 54)) {
					this.entities[(entityIndex * 12 + 5)] = ((13 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 54) && (angle < 58)) {
					this.entities[(entityIndex * 12 + 5)] = ((14 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 58) && (angle < 62)) {
					this.entities[(entityIndex * 12 + 5)] = ((15 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 62) || (angle < 2)) {
					this.entities[(entityIndex * 12 + 5)] = ((0 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				}
				// The high byte of slot 3 records which quarter of directions it heads in (256,
				// 512, 768 or 1024). The low byte, its hit count, is kept.
				if ((this.entities[(entityIndex * 12 + 5)] >= 3) && (this.entities[(entityIndex * 12 + 5)] <= 6)) {
					this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] & 0xFF) + 512);
				} else if ((this.entities[(entityIndex * 12 + 5)] >= 7) && (this.entities[(entityIndex * 12 + 5)] <= 10)) {
					this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] & 0xFF) + 768);
				} else if ((this.entities[(entityIndex * 12 + 5)] >= 11) && (this.entities[(entityIndex * 12 + 5)] <= 14)) {
					this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] & 0xFF) + 1024);
				} else {
					this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] & 0xFF) + 256);
				}
			}
			this.entities[(entityIndex * 12 + 1)] += 4 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 5)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 2)] += 4 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 5)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 4)] += 1;
			// One hit destroys it for 600 and sets bossHealth to 0.
			if (hitTestBullets(worldX + 3, screenY + 4, 24, 24, true) >= 0)
			{
				this.entities[(entityIndex * 12 + 3)] += 1;
				if ((this.entities[(entityIndex * 12 + 3)] & 0xFF) >= 1)
				{
					addNode(5, worldX + 16, screenY + 16, 0, 0, 0);
					this.score += 600;
					removeNode(entityIndex);
					this.bossHealth = 0;
					return;
				}
			}
			tryHitPlayer(screenX + 10, screenY + 10, 12, 12, true);
			if ((screenX <= -26) || (screenX >= 266) || (screenY <= -26) || (screenY >= 266)) {
				removeNode(entityIndex);
			}
			return;
		// Turret. With slot 9 at 0, it switches to sequence 1 when the current sequence ends. With
		// slot 9 at 1 and screenX within 16..208, it runs a 56-frame cycle and on step 5 aims and
		// spawns a type-33 shot carrying the direction in slot 5. Four hits destroy it for 500.
		case 32: 
			if (this.entities[(entityIndex * 12 + 9)] == 0) {
				if (isSequenceDone(entityIndex)) {
					setSequence(entityIndex, 1);
				}
			}
			if (this.entities[(entityIndex * 12 + 9)] == 1) {
				if ((screenX >= 16) && (screenX <= 208))
				{
					if (this.entities[(entityIndex * 12 + 3)] % 56 == 5)
					{
						int angle;
						if (((angle = (angleTo(screenX + 16, screenY + 16) + 48) % 64) >= 2) && (angle < 6)) {
							this.entities[(entityIndex * 12 + 5)] = 1;
						} else if ((angle >= 6) && (angle < 10)) {
							this.entities[(entityIndex * 12 + 5)] = 2;
						} else if ((angle >= 10) && (angle < 14)) {
							this.entities[(entityIndex * 12 + 5)] = 3;
						} else if ((angle >= 14) && (angle < 16)) {
							this.entities[(entityIndex * 12 + 5)] = 4;
						} else if ((angle >= 16) && (angle < 18)) {
							this.entities[(entityIndex * 12 + 5)] = 4;
						} else if ((angle >= 18) && (angle < 22)) {
							this.entities[(entityIndex * 12 + 5)] = 5;
						} else if ((angle >= 22) && (angle < 26)) {
							this.entities[(entityIndex * 12 + 5)] = 6;
						} else if ((angle >= 26) && (angle < 30)) {
							this.entities[(entityIndex * 12 + 5)] = 7;
						} else if ((angle >= 30) && (angle < 34)) {
							this.entities[(entityIndex * 12 + 5)] = 8;
						} else if ((angle >= 34) && (angle < 38)) {
							this.entities[(entityIndex * 12 + 5)] = 9;
						} else if ((angle >= 38) && (angle < 42)) {
							this.entities[(entityIndex * 12 + 5)] = 10;
						} else if ((angle >= 42) && (angle < 46)) {
							this.entities[(entityIndex * 12 + 5)] = 11;
						} else if ((angle >= 46) && (angle <= 48)) {
							this.entities[(entityIndex * 12 + 5)] = 12;
						} else if ((angle > 48) && (angle < 50)) {
							this.entities[(entityIndex * 12 + 5)] = 12;
						} else if ((angle >= 50) && (angle < 54)) {
							this.entities[(entityIndex * 12 + 5)] = 13;
						} else if ((angle >= 54) && (angle < 58)) {
							this.entities[(entityIndex * 12 + 5)] = 14;
						} else if ((angle >= 58) && (angle < 62)) {
							this.entities[(entityIndex * 12 + 5)] = 15;
						} else if ((angle >= 62) || (angle < 2)) {
							this.entities[(entityIndex * 12 + 5)] = 0;
						}
						addNode(33, worldX + 8, screenY + 8, 0, 0, this.entities[(entityIndex * 12 + 5)]);
					}
					this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 56);
				}
			}
			if (hitTestBullets(worldX + 3, screenY + 3, 26, 26, true) >= 0)
			{
				this.entities[(entityIndex * 12 + 4)] += 1;
				if (this.entities[(entityIndex * 12 + 4)] >= 4)
				{
					addNode(5, worldX + 16, screenY + 16, 0, 0, 0);
					this.score += 500;
					removeNode(entityIndex);
					return;
				}
			}
			tryHitPlayer(screenX + 10, screenY + 10, 12, 12, true);
			if ((screenX <= -32) || (screenX >= 272) || (screenY <= -32) || (screenY >= 272)) {
				removeNode(entityIndex);
			}
			return;
		// Shot that flies its first 20 frames at speed 4. On frame 20 it re-aims once, with a
		// random -1..1, if players[3] is under 6, then flies straight at speed 8. One hit
		// destroys it for 300.
		case 33: 
			if (this.entities[(entityIndex * 12 + 4)] < 20)
			{
				this.entities[(entityIndex * 12 + 1)] += 4 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 5)]) % 16)] / 256;
				this.entities[(entityIndex * 12 + 2)] += 4 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 5)]) % 16)] / 256;
			}
			else
			{
				if (this.entities[(entityIndex * 12 + 4)] == 20) {
					if (this.players[this.activePlayer][3] < 6)
					{
						int angle;
						if (((angle = (angleTo(screenX + 8, screenY + 8) + 48) % 64) >= 2) && (angle < 6)) {
							this.entities[(entityIndex * 12 + 5)] = ((1 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 6) && (angle < 10)) {
							this.entities[(entityIndex * 12 + 5)] = ((2 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 10) && (angle < 14)) {
							this.entities[(entityIndex * 12 + 5)] = ((3 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 14) && (angle < 16)) {
							this.entities[(entityIndex * 12 + 5)] = ((4 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 16) && (angle < 18)) {
							this.entities[(entityIndex * 12 + 5)] = ((4 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 18) && (angle < 22)) {
							this.entities[(entityIndex * 12 + 5)] = ((5 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 22) && (angle < 26)) {
							this.entities[(entityIndex * 12 + 5)] = ((6 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 26) && (angle < 30)) {
							this.entities[(entityIndex * 12 + 5)] = ((7 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 30) && (angle < 34)) {
							this.entities[(entityIndex * 12 + 5)] = ((8 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 34) && (angle < 38)) {
							this.entities[(entityIndex * 12 + 5)] = ((9 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 38) && (angle < 42)) {
							this.entities[(entityIndex * 12 + 5)] = ((10 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 42) && (angle < 46)) {
							this.entities[(entityIndex * 12 + 5)] = ((11 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 46) && (angle <= 48)) {
							this.entities[(entityIndex * 12 + 5)] = ((12 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle > 48) && (angle < 50)) {
							this.entities[(entityIndex * 12 + 5)] = ((12 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 50) && (angle < 54)) {
							this.entities[(entityIndex * 12 + 5)] = ((13 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 54) && (angle < 58)) {
							this.entities[(entityIndex * 12 + 5)] = ((14 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 58) && (angle < 62)) {
							this.entities[(entityIndex * 12 + 5)] = ((15 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 62) || (angle < 2)) {
							this.entities[(entityIndex * 12 + 5)] = ((0 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						}
					}
				}
				this.entities[(entityIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 5)]) % 16)] / 256;
				this.entities[(entityIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 5)]) % 16)] / 256;
			}
			this.entities[(entityIndex * 12 + 4)] += 1;
			if (hitTestBullets(worldX + 1, screenY + 1, 14, 14, true) >= 0)
			{
				this.entities[(entityIndex * 12 + 3)] += 1;
				if (this.entities[(entityIndex * 12 + 3)] >= 1)
				{
					addNode(5, worldX + 8, screenY + 8, 0, 0, 0);
					this.score += 300;
					removeNode(entityIndex);
					return;
				}
			}
			tryHitPlayer(screenX + 5, screenY + 5, 6, 6, true);
			if ((screenX <= -16) || (screenX >= 256) || (screenY <= -16) || (screenY >= 256)) {
				removeNode(entityIndex);
			}
			return;
		// Target whose cycle shortens with damage. Slot 3 counts modulo 4 * slot 5, and slot 5 is
		// 5 - damage/10 while damage is under 50, so 23 damage gives a 12-frame cycle. Slot 5 must
		// already be non-zero on the first call, because the modulus is taken before slot 5 is
		// recomputed.
		case 34: 
			this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % (4 * this.entities[(entityIndex * 12 + 5)]));
			if (hitTestBullets(worldX + 8, screenY + 8, 48, 48, true) >= 0) {
				this.entities[(entityIndex * 12 + 4)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 4)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 4)] < 50) {
				this.entities[(entityIndex * 12 + 5)] = (5 - this.entities[(entityIndex * 12 + 4)] / 10);
			}
			// The test on stageClear keeps this reward to the frame on which this case sets
			// stageClear.
			if ((!this.stageClear) && (this.entities[(entityIndex * 12 + 4)] >= 50))
			{
				this.score += 10000;
				addNode(6, worldX + 32, screenY + 32, 0, 0, 0);
				addNode(6, 2803, 77, 0, 0, 0);
				addNode(6, 2803, 166, 0, 0, 0);
				this.stageClear = true;
				this.clearTimer = 0;
			}
			return;
		// Spawner. A negative slot 4 is a start delay that counts up. After that, slot 5 is
		// redrawn as 0-15 each frame and slot 4 counts modulo 112 + slot 5, so the period wobbles
		// between 112 and 127.
		case 35: 
			if (this.entities[(entityIndex * 12 + 9)] == 1) {
				if (isSequenceDone(entityIndex)) {
					setSequence(entityIndex, 0);
				}
			}
			advanceFrame(entityIndex);
			if (this.entities[(entityIndex * 12 + 4)] < 0)
			{
				this.entities[(entityIndex * 12 + 4)] += 1;
			}
			else
			{
				this.entities[(entityIndex * 12 + 5)] = (Math.abs(this.random.nextInt()) % 16);
				// When the counter reads 10, it plays sequence 1 and spawns a type-36 slot from
				// side slot3 % 100 (0 or 1). The child appears 16 pixels lower for side 1, with
				// vertical speed +14 for side 0 or -14 for side 1, and slot 5 = -1.
				if (this.entities[(entityIndex * 12 + 4)] % (112 + this.entities[(entityIndex * 12 + 5)]) == 10)
				{
					setSequence(entityIndex, 1);
					addNode(36, worldX, screenY + this.entities[(entityIndex * 12 + 3)] % 100 * 16, this.entities[(entityIndex * 12 + 3)] % 100, 14 * (1 - (this.entities[(entityIndex * 12 + 3)] % 100 << 1)), -1);
				}
				this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % (112 + this.entities[(entityIndex * 12 + 5)]));
			}
			// Hits add 100 and flash frames 500 to slot 3; 24 hundreds destroys it for 2500. The
			// hit box sits 4 pixels lower for side 1.
			if (hitTestBullets(worldX, screenY + (this.entities[(entityIndex * 12 + 3)] % 100 << 2), 28, 16, true) >= 0) {
				this.entities[(entityIndex * 12 + 3)] += 100;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 3)] += 500;
			}
			if (this.entities[(entityIndex * 12 + 3)] / 100 >= 24)
			{
				addNode(5, worldX + 16, screenY + 8, 0, 0, 0);
				this.score += 2500;
				removeNode(entityIndex);
			}
			return;
		// Flyer mirrored by side. Slot 5 = -1 is the launch arc, 0 is cruising left and 1 is a
		// dive. Slot 4 is the speed during the arc and the direction during the dive. Slot 3's
		// hundreds count hits, and two hits destroy it for 500.
		case 36: 
			if (this.entities[(entityIndex * 12 + 3)] % 100 == 0) {
				// Side 0 launches down at +14 and slows by 2 each frame until it turns and settles
				// at y 48. Side 1 mirrors this and settles at 192.
				if (this.entities[(entityIndex * 12 + 5)] == -1)
				{
					this.entities[(entityIndex * 12 + 1)] -= 1;
					this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 4)];
					this.entities[(entityIndex * 12 + 4)] -= 2;
					if (this.entities[(entityIndex * 12 + 2)] <= 48)
					{
						this.entities[(entityIndex * 12 + 2)] = 48;
						this.entities[(entityIndex * 12 + 4)] = 0;
						this.entities[(entityIndex * 12 + 5)] = 0;
					}
					if (hitTestBullets(worldX + 8, screenY - 5, 16, 16, true) >= 0)
					{
						this.entities[(entityIndex * 12 + 3)] += 100;
						if (this.entities[(entityIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, worldX + 16, screenY + 8 - 5, 0, 0, 0);
							this.score += 500;
							removeNode(entityIndex);
							return;
						}
					}
					tryHitPlayer(screenX + 8, screenY - 5, 16, 16, true);
				}
				else if (this.entities[(entityIndex * 12 + 5)] == 0)
				{
					this.entities[(entityIndex * 12 + 1)] -= 6;
					// A side-0 flyer dives when it is 16 to 32 pixels to the right of
					// players[1], with a 1-in-4 chance each frame. Direction 11 carries it
					// down and left, about -3 x and +7 y per frame, until y 160.
					if ((screenX > this.players[this.activePlayer][1]) && (screenX - this.players[this.activePlayer][1] >= 16) && (screenX - this.players[this.activePlayer][1] <= 32) && (Math.abs(this.random.nextInt()) % 4 == 1) && (this.players[this.activePlayer][3] < 6))
					{
						this.entities[(entityIndex * 12 + 5)] = 1;
						this.entities[(entityIndex * 12 + 4)] = 11;
					}
					if (hitTestBullets(worldX + 2, screenY - 5, 27, 25, true) >= 0)
					{
						this.entities[(entityIndex * 12 + 3)] += 100;
						if (this.entities[(entityIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, worldX + 16, screenY + 8, 0, 0, 0);
							this.score += 500;
							removeNode(entityIndex);
							return;
						}
					}
					tryHitPlayer(screenX + 2, screenY - 5, 27, 25, true);
				}
				else if (this.entities[(entityIndex * 12 + 5)] == 1)
				{
					if (this.entities[(entityIndex * 12 + 2)] < 160) {
						this.entities[(entityIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 4)]) % 16)] / 256;
						this.entities[(entityIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 4)]) % 16)] / 256;
						if (this.entities[(entityIndex * 12 + 2)] >= 160) {
							this.entities[(entityIndex * 12 + 2)] = 160;
						}
					}
					else
					{
						this.entities[(entityIndex * 12 + 1)] -= 6;
					}
					if (hitTestBullets(worldX + 2, screenY + 7, 27, 25, true) >= 0)
					{
						this.entities[(entityIndex * 12 + 3)] += 100;
						if (this.entities[(entityIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, worldX + 16, screenY + 16, 0, 0, 0);
							this.score += 500;
							removeNode(entityIndex);
							return;
						}
					}
					tryHitPlayer(screenX + 2, screenY + 7, 27, 25, true);
				}
			}
			else if (this.entities[(entityIndex * 12 + 3)] % 100 == 1)
			{
				if (this.entities[(entityIndex * 12 + 5)] == -1)
				{
					this.entities[(entityIndex * 12 + 1)] -= 1;
					this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 4)];
					this.entities[(entityIndex * 12 + 4)] += 2;
					if (this.entities[(entityIndex * 12 + 2)] >= 192)
					{
						this.entities[(entityIndex * 12 + 2)] = 192;
						this.entities[(entityIndex * 12 + 4)] = 0;
						this.entities[(entityIndex * 12 + 5)] = 0;
					}
					if (hitTestBullets(worldX + 8, screenY - 16 + 5, 16, 16, true) >= 0)
					{
						this.entities[(entityIndex * 12 + 3)] += 100;
						if (this.entities[(entityIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, worldX + 16, screenY - 8 + 5, 0, 0, 0);
							this.score += 500;
							removeNode(entityIndex);
							return;
						}
					}
					tryHitPlayer(screenX + 8, screenY - 16 + 5, 16, 16, true);
				}
				else if (this.entities[(entityIndex * 12 + 5)] == 0)
				{
					this.entities[(entityIndex * 12 + 1)] -= 6;
					// Side 1 needs only to be within 32 pixels to the right. It dives with
					// direction 7, about -7 x and -3 y per frame, until y 80.
					if ((screenX > this.players[this.activePlayer][1]) && (screenX - this.players[this.activePlayer][1] <= 32) && (Math.abs(this.random.nextInt()) % 4 == 1) && (this.players[this.activePlayer][3] < 6))
					{
						this.entities[(entityIndex * 12 + 5)] = 1;
						this.entities[(entityIndex * 12 + 4)] = 7;
					}
					if (hitTestBullets(worldX + 2, screenY - 25 + 5, 27, 25, true) >= 0)
					{
						this.entities[(entityIndex * 12 + 3)] += 100;
						if (this.entities[(entityIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, worldX + 16, screenY - 8, 0, 0, 0);
							this.score += 500;
							removeNode(entityIndex);
							return;
						}
					}
					tryHitPlayer(screenX + 2, screenY - 25 + 5, 27, 25, true);
				}
				else if (this.entities[(entityIndex * 12 + 5)] == 1)
				{
					if (this.entities[(entityIndex * 12 + 2)] > 80) {
						this.entities[(entityIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 4)]) % 16)] / 256;
						this.entities[(entityIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 4)]) % 16)] / 256;
						if (this.entities[(entityIndex * 12 + 2)] <= 80) {
							this.entities[(entityIndex * 12 + 2)] = 80;
						}
					}
					else
					{
						this.entities[(entityIndex * 12 + 1)] -= 6;
					}
					if (hitTestBullets(worldX + 2, screenY - 25, 27, 25, true) >= 0)
					{
						this.entities[(entityIndex * 12 + 3)] += 100;
						if (this.entities[(entityIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, worldX + 16, screenY - 8, 0, 0, 0);
							this.score += 500;
							removeNode(entityIndex);
							return;
						}
					}
					tryHitPlayer(screenX + 2, screenY - 25, 27, 25, true);
				}
			}
			if ((screenX <= -32) || (screenX >= 272) || (screenY <= -32) || (screenY >= 272)) {
				removeNode(entityIndex);
			}
			return;
		// Curving shot at speed 4 whose direction changes with age: 4 (up) at age 8, 3 at 16 and 2
		// at 20, bending up and to the right. It is removed far right or above the screen.
		case 37: 
			this.entities[(entityIndex * 12 + 1)] += 4 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 2)] += 4 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			if (this.entities[(entityIndex * 12 + 4)] == 8)
			{
				this.entities[(entityIndex * 12 + 3)] = 4;
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 16)
			{
				this.entities[(entityIndex * 12 + 3)] = 3;
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 20)
			{
				this.entities[(entityIndex * 12 + 3)] = 2;
			}
			this.entities[(entityIndex * 12 + 4)] += 1;
			if ((screenX >= 288) || (screenY <= -32)) {
				removeNode(entityIndex);
			}
			return;
		// Hopper that restarts from a home point. Slot 3 packs home x in its thousands and a
		// landing y below 1000. Slot 4 packs home y in its thousands and a frame count below. A
		// flash frame or a landing resets it to home and clears the frame count.
		case 38: 
			if (this.flashTimer / 3 == 1)
			{
				addNode(5, worldX, screenY, 0, 0, 0);
				this.entities[(entityIndex * 12 + 1)] = (this.entities[(entityIndex * 12 + 3)] / 1000);
				this.entities[(entityIndex * 12 + 2)] = (this.entities[(entityIndex * 12 + 4)] / 1000);
				this.entities[(entityIndex * 12 + 4)] /= 1000;
				this.entities[(entityIndex * 12 + 4)] *= 1000;
				this.entities[(entityIndex * 12 + 5)] = 0;
				return;
			}
			// Frames 0-4 rise 8 and 5-7 hold. From frame 8 it falls 8 until screenY reaches the
			// landing y, where it leaves a type-5 slot that tests tryHitPlayer.
			if (this.entities[(entityIndex * 12 + 4)] % 1000 < 5)
			{
				this.entities[(entityIndex * 12 + 2)] -= 8;
			}
			else if (this.entities[(entityIndex * 12 + 4)] % 1000 >= 8)
			{
				this.entities[(entityIndex * 12 + 2)] += 8;
				if (screenY >= this.entities[(entityIndex * 12 + 3)] % 1000)
				{
					addNode(5, worldX, screenY, 0, 1, 0);
					this.entities[(entityIndex * 12 + 1)] = (this.entities[(entityIndex * 12 + 3)] / 1000);
					this.entities[(entityIndex * 12 + 2)] = (this.entities[(entityIndex * 12 + 4)] / 1000);
					this.entities[(entityIndex * 12 + 4)] /= 1000;
					this.entities[(entityIndex * 12 + 4)] *= 1000;
					this.entities[(entityIndex * 12 + 5)] = 0;
					return;
				}
			}
			// Forward drift slows with the frame count f as 4 - f/12 - f/16: f 0 gives 4, f 12
			// gives 3, f 16 gives 2 and f 24 gives 1.
			this.entities[(entityIndex * 12 + 1)] += 4 - this.entities[(entityIndex * 12 + 4)] % 1000 / 12 - this.entities[(entityIndex * 12 + 4)] % 1000 / 16;
			this.entities[(entityIndex * 12 + 4)] += 1;
			this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 4);
			if (screenX <= -8) {
				removeNode(entityIndex);
			}
			return;
		// Large walker that stops at screen x 136 to fire. It walks left 4 per frame while right
		// of 136, after 210 frames stopped (slot 4's low digits), or when players[1] is more
		// than 32 pixels to its right. The stop is an equality test, so x must reach 136 exactly
		// in steps of 4.
		case 39: 
			if ((screenX > 136) || (this.entities[(entityIndex * 12 + 4)] % 10000 >= 210) || (screenX < this.players[this.activePlayer][1] - 32)) {
				this.entities[(entityIndex * 12 + 1)] -= 4;
				setSequence(entityIndex, 0);
				// Sequence 1 is set at 140, replacing the 0 just set, one step before it stops.
				if (screenX == 140) {
					setSequence(entityIndex, 1);
				}
			}
			else if (screenX == 136)
			{
				this.entities[(entityIndex * 12 + 4)] += 1;
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 50);
				if ((this.players[this.activePlayer][3] < 6) && (
					(this.entities[(entityIndex * 12 + 5)] == 20) || (this.entities[(entityIndex * 12 + 5)] == 25) || (this.entities[(entityIndex * 12 + 5)] == 30)))
				{
					int angle;
					int i = 0;
					int shotDirection = -1;
					// Aims with three poses in slot 3's last two digits, as type 11 does. Shots
					// are type 67 in directions 8, 9 or 11, from the point getCurrentBounds gives.
					if (((angle = (angleTo(screenX + 22, screenY + 16) + 48) % 64) >= 24) && (angle < 33))
					{
						if (((i = 0 - this.entities[(entityIndex * 12 + 3)] % 100) > -2) && (i < 2)) {
							shotDirection = 8;
						}
					}
					else if ((angle >= 33) && (angle < 38))
					{
						if (((i = 1 - this.entities[(entityIndex * 12 + 3)] % 100) > -2) && (i < 2)) {
							shotDirection = 9;
						}
					}
					else if (((angle >= 38) && (angle <= 48)) && 
						((i = 2 - this.entities[(entityIndex * 12 + 3)] % 100) > -2) && (i < 2)) {
						shotDirection = 11;
					}
					if (i > 0) {
						this.entities[(entityIndex * 12 + 3)] += 1;
					} else if (i < 0) {
						this.entities[(entityIndex * 12 + 3)] -= 1;
					}
					setSequence(entityIndex, 1 + this.entities[(entityIndex * 12 + 3)]);
					if (shotDirection != -1)
					{
						int[] bounds = new int[4];
						getCurrentBounds(bounds, entityIndex, worldX + 47, worldY + 70, 0, 1);
						addNode(67, bounds[0], bounds[1], shotDirection, 0, 0);
					}
				}
			}
			// Damage counts only while screenX is within -80..232: 10000 per hit and 50000 per
			// flash frame. Fifty ten-thousands destroys it for 2000. On each frame where that count
			// is a non-zero multiple of 40, slot 3 gains 100, which leaves the pose digits
			// unchanged.
			if ((screenX > -80) && (screenX <= 232))
			{
				if (hitTestBullets(worldX + 8, screenY + 8, 80, 56, true) >= 0) {
					this.entities[(entityIndex * 12 + 4)] += 10000;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(entityIndex * 12 + 4)] += 50000;
				}
				if (this.entities[(entityIndex * 12 + 4)] / 10000 >= 50)
				{
					scatterExplosions(8, worldX + 16, worldY + 16, 80, 40, 1);
					startShake(1, 8, 2);
					this.score += 2000;
					removeNode(entityIndex);
					return;
				}
				if ((this.entities[(entityIndex * 12 + 4)] / 10000 % 40 == 0) && (this.entities[(entityIndex * 12 + 4)] / 10000 != 0)) {
					this.entities[(entityIndex * 12 + 3)] += 100;
				}
			}
			tryHitPlayer(screenX + 8, screenY + 8, 80, 56, true);
			if (screenX <= -96) {
				removeNode(entityIndex);
			}
			return;
		// Relocating target. Slot 3 is a 120-frame timer that this case holds at 30 and at 118.
		// Slot 4 packs a position index in its tens and shots fired in its units, and slot 5 is
		// damage.
		case 40: 
			if ((this.entities[(entityIndex * 12 + 3)] != 30) && (this.entities[(entityIndex * 12 + 3)] != 118)) {
				this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 120);
			}
			// At timer 0 the units lose 8 and the tens gain 1, since eight shots are fired per
			// cycle (at 40, 50, ... 110). The tens pick one of 4 columns 36 apart from scrollX +
			// 64 and one of 3 rows 32 apart from y 28. With slot 4 = 8, it moves to index 1: x
			// scrollX + 100, y 60.
			if (this.entities[(entityIndex * 12 + 3)] == 0)
			{
				this.entities[(entityIndex * 12 + 4)] += 10;
				this.entities[(entityIndex * 12 + 4)] -= 8;
				this.entities[(entityIndex * 12 + 1)] = (this.scrollX + 64 + this.entities[(entityIndex * 12 + 4)] / 10 % 4 * 36);
				this.entities[(entityIndex * 12 + 2)] = (28 + this.entities[(entityIndex * 12 + 4)] / 10 % 3 * 32);
			}
			tryHitPlayer(screenX - 16, screenY - 12, 32, 32, true);
			if (this.entities[(entityIndex * 12 + 3)] >= 40)
			{
				// Every 10 frames from 40, it drops a type-41 shot straight down at speed 16. It
				// also sends a type-42 crawler out 38 pixels to one side, alternating sides with
				// the parity of the shot count.
				if ((this.entities[(entityIndex * 12 + 3)] % 10 == 0) && (this.entities[(entityIndex * 12 + 4)] % 10 < 8))
				{
					addNode(41, worldX, screenY, 12, 0, 16);
					addNode(42, worldX + (1 - (this.entities[(entityIndex * 12 + 4)] % 10 % 2 << 1)) * 38, screenY + 10, this.entities[(entityIndex * 12 + 4)] % 10 % 2, this.entities[(entityIndex * 12 + 4)] % 10 % 2, 0);
					this.entities[(entityIndex * 12 + 4)] += 1;
				}
				if (hitTestBullets(worldX - 24, screenY - 16, 48, 48, true) >= 0) {
					this.entities[(entityIndex * 12 + 5)] += 1;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(entityIndex * 12 + 5)] += 5;
				}
				// At 35 damage it scatters explosions, shakes and sets stageClear.
				if (this.entities[(entityIndex * 12 + 5)] >= 35)
				{
					scatterExplosions(16, worldX - 40, screenY - 20, 80, 80, 0);
					this.score += 10000;
					this.stageClear = true;
					this.clearTimer = 0;
					startShake(-2, 10, 2);
				}
			}
			return;
		// Same flight as type 28, but always shootable. It bursts when shot, scoring 200, or on
		// reaching screenY 160.
		case 41: 
			{
				this.entities[(entityIndex * 12 + 1)] += this.entities[(entityIndex * 12 + 5)] * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
				this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 5)] * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
				if ((tryHitPlayer(screenX - 2, screenY - 2, 5, 5, true)) && (this.entities[(entityIndex * 12 + 4)] == 1000)) {
					removeNode(entityIndex);
				}
				int hitResult;
				if (((hitResult = hitTestBullets(worldX - 6, screenY - 6, 12, 12, true)) >= 0) || (screenY >= 160))
				{
					addNode(6, worldX, worldY, 0, 0, 0);
					removeNode(entityIndex);
					if (hitResult >= 0) {
						this.score += 200;
					}
				}
				if ((screenX < 0) || (screenX > 240) || (screenY > 240)) {
					removeNode(entityIndex);
				}
				return;
			}
		// Crawler whose slot 3 is its side. Side 0 runs right to scrollX + 212 and side 1 runs
		// left to scrollX + 20; both then descend 4 per frame to y 168. There, slot 4 - (side + 1)
		// turns side 0 left and side 1 right. The stop test needs the other side, so it runs
		// off-screen.
		case 42: 
			this.entities[(entityIndex * 12 + 5)] += 1;
			if (this.entities[(entityIndex * 12 + 4)] == 0)
			{
				this.entities[(entityIndex * 12 + 1)] += 4;
				if ((this.entities[(entityIndex * 12 + 1)] >= 212 + this.scrollX) && (this.entities[(entityIndex * 12 + 3)] == 0))
				{
					this.entities[(entityIndex * 12 + 1)] = (212 + this.scrollX);
					this.entities[(entityIndex * 12 + 4)] = 2;
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 2)
			{
				this.entities[(entityIndex * 12 + 2)] += 4;
				if (this.entities[(entityIndex * 12 + 2)] >= 168)
				{
					this.entities[(entityIndex * 12 + 2)] = 168;
					this.entities[(entityIndex * 12 + 4)] -= this.entities[(entityIndex * 12 + 3)] + 1;
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 1)
			{
				this.entities[(entityIndex * 12 + 1)] -= 4;
				if ((this.entities[(entityIndex * 12 + 1)] <= 20 + this.scrollX) && (this.entities[(entityIndex * 12 + 3)] == 1))
				{
					this.entities[(entityIndex * 12 + 1)] = (20 + this.scrollX);
					this.entities[(entityIndex * 12 + 4)] = 2;
				}
			}
			tryHitPlayer(screenX - 8, screenY - 8, 16, 16, true);
			if (hitTestBullets(worldX - 8, screenY - 8, 16, 16, true) >= 0)
			{
				this.score += 200;
				addNode(6, worldX, screenY, 0, 0, 0);
				removeNode(entityIndex);
			}
			if ((screenX <= -12) || (screenX >= 252)) {
				removeNode(entityIndex);
			}
			return;
		// Extending hazard. Slot 3 packs a reach in its hundreds and a trigger in its last two
		// digits. When idle and animFrame matches the trigger, it extends one 16-pixel step per
		// frame up to reach - 1, then retracts to 0. With 405 it starts at animFrame 5 and
		// reaches 3 steps, 48 pixels.
		case 43: 
			tryHitPlayer(screenX + 5, screenY + 5 + this.entities[(entityIndex * 12 + 5)] * 16, 6, 6, true);
			if ((this.entities[(entityIndex * 12 + 3)] % 100 == this.animFrame) && (this.entities[(entityIndex * 12 + 4)] == 0)) {
				this.entities[(entityIndex * 12 + 4)] = 1;
			}
			if (this.entities[(entityIndex * 12 + 4)] == 1)
			{
				this.entities[(entityIndex * 12 + 5)] += 1;
				if (this.entities[(entityIndex * 12 + 5)] == this.entities[(entityIndex * 12 + 3)] / 100 - 1) {
					this.entities[(entityIndex * 12 + 4)] = 2;
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 2)
			{
				this.entities[(entityIndex * 12 + 5)] -= 1;
				if (this.entities[(entityIndex * 12 + 5)] == 0) {
					this.entities[(entityIndex * 12 + 4)] = 0;
				}
			}
			if (screenX <= -16) {
				removeNode(entityIndex);
			}
			return;
		// Platform. Slot 3 packs the mode in its units (1 run left, 0 shuttle, 2 run and sink), an
		// x in slot3 % 100000 / 10 and another in slot3 / 100000; 6401600 shuttles between 64 and
		// 160. Slot 4 records whether testPlayerHit finds contact with its top.
		case 44: 
			if (this.entities[(entityIndex * 12 + 3)] % 10 == 1)
			{
				if (testPlayerHit(screenX - 8, screenY, 16, 8)) {
					this.entities[(entityIndex * 12 + 4)] = 1;
				} else {
					this.entities[(entityIndex * 12 + 4)] = 0;
				}
				if (this.entities[(entityIndex * 12 + 4)] == 1) {
					this.players[this.activePlayer][12] = 1;
				}
				// Mode 1 always moves left 4, writing 1 to players[12] while touched. It
				// bursts once its world x reaches the x in slot3 % 100000 / 10.
				this.entities[(entityIndex * 12 + 5)] = 11;
				this.entities[(entityIndex * 12 + 1)] -= 4;
				if (worldX <= this.entities[(entityIndex * 12 + 3)] % 100000 / 10)
				{
					addNode(6, worldX, screenY + 12, 0, 0, 1);
					removeNode(entityIndex);
					return;
				}
				if (screenX <= -16)
				{
					removeNode(entityIndex);
					return;
				}
			}
			else if (this.entities[(entityIndex * 12 + 3)] % 10 % 2 == 0)
			{
				if (testPlayerHit(screenX - 8, screenY, 16, 8))
				{
					this.entities[(entityIndex * 12 + 4)] = 1;
					// Touching an even-mode platform sets slot 5 to 10 plus its direction bit. A
					// platform spawned with slot 5 under 10 therefore stays still until first
					// touched.
					this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] & 0x1) + 10);
				}
				else
				{
					this.entities[(entityIndex * 12 + 4)] = 0;
				}
				if (this.entities[(entityIndex * 12 + 5)] / 10 == 1) {
					if (this.entities[(entityIndex * 12 + 3)] % 10 == 0)
					{
						// Shuttle: direction 0 moves right and writes 0 to players[12] while
						// touched; direction 1 moves left and writes 1. The turning points are the
						// two packed x values.
						if (this.entities[(entityIndex * 12 + 5)] % 10 == 0)
						{
							if (this.entities[(entityIndex * 12 + 4)] == 1) {
								this.players[this.activePlayer][12] = 0;
							}
							this.entities[(entityIndex * 12 + 1)] += 4;
							if (worldX >= this.entities[(entityIndex * 12 + 3)] % 100000 / 10) {
								this.entities[(entityIndex * 12 + 5)] = 11;
							}
							if (screenX >= 256)
							{
								removeNode(entityIndex);
								return;
							}
						}
						else if (this.entities[(entityIndex * 12 + 5)] % 10 == 1)
						{
							if (this.entities[(entityIndex * 12 + 4)] == 1) {
								this.players[this.activePlayer][12] = 1;
							}
							this.entities[(entityIndex * 12 + 1)] -= 4;
							if (worldX <= this.entities[(entityIndex * 12 + 3)] / 100000) {
								this.entities[(entityIndex * 12 + 5)] = 10;
							}
							if (screenX <= -16)
							{
								removeNode(entityIndex);
								return;
							}
						}
					}
					else if (this.entities[(entityIndex * 12 + 3)] % 10 == 2)
					{
						// Mode 2 moves right, and once past its packed x it also sinks 4 per frame
						// until off-screen.
						if (this.entities[(entityIndex * 12 + 4)] == 1) {
							this.players[this.activePlayer][12] = 0;
						}
						this.entities[(entityIndex * 12 + 1)] += 4;
						if (worldX >= this.entities[(entityIndex * 12 + 3)] % 100000 / 10) {
							this.entities[(entityIndex * 12 + 2)] += 4;
						}
						if ((screenX >= 256) || (screenY >= 240))
						{
							removeNode(entityIndex);
							return;
						}
					}
				}
			}
			// Touching either 8-pixel box below it, while players[9] is under 30 and [7] is 1,
			// destroys it for 500. When the first box hits, the second tryHitPlayer is not called.
			if ((((tryHitPlayer(screenX - 12, screenY + 16, 8, 8, true)) || (tryHitPlayer(screenX + 4, screenY + 16, 8, 8, true))) && 
				(this.players[this.activePlayer][9] < 30)) && (this.players[this.activePlayer][7] == 1))
			{
				addNode(6, worldX, screenY + 12, 0, 0, 1);
				this.score += 500;
				removeNode(entityIndex);
				return;
			}
			if (hitTestBullets(worldX - 15, screenY - 2, 30, 25, true) >= 0)
			{
				addNode(6, worldX, screenY + 12, 0, 0, 1);
				this.score += 500;
				removeNode(entityIndex);
				return;
			}
			return;
		// Growing pillar. Slot 3 packs a built flag in its hundreds, a growth mode in its tens (0
		// one cell per frame, 1 all at once) and a height in its units. Slot 4 is the height built
		// so far.
		case 45: 
			if (this.entities[(entityIndex * 12 + 3)] / 100 == 0)
			{
				if (this.entities[(entityIndex * 12 + 3)] % 100 / 10 == 0)
				{
					this.entities[(entityIndex * 12 + 4)] += 1;
					if (this.entities[(entityIndex * 12 + 4)] == this.entities[(entityIndex * 12 + 3)] % 10) {
						this.entities[(entityIndex * 12 + 3)] += 100;
					}
				}
				else if (this.entities[(entityIndex * 12 + 3)] % 100 / 10 == 1)
				{
					this.entities[(entityIndex * 12 + 4)] = (this.entities[(entityIndex * 12 + 3)] % 10);
					this.entities[(entityIndex * 12 + 3)] += 100;
				}
				// Until built, cells from the base upward are set to 2 at column (scrollX +
				// screenX)/16, row screenY/16 - i. With scrollX + screenX = 480, screenY = 160 and
				// i = 2 that is 30*15 + 10 - 2 = 458. Value 2 is also what type 16 treats as
				// blocking.
				for (int i = 0; i < this.entities[(entityIndex * 12 + 4)]; i++) {
					this.tileMap[((this.scrollX + screenX) / 16 * 15 + screenY / 16 - i)] = 2;
				}
			}
			tryHitPlayer(screenX - 8, screenY - (this.entities[(entityIndex * 12 + 4)] - 1) * 16, 24, (this.entities[(entityIndex * 12 + 4)] - 1) * 16, true);
			// Twelve hits destroy it. That gives 3 bursts, plus one for heights of 7 or more, sets
			// the base cell to 1, clears the cells above and scores 500.
			if (hitTestBullets(worldX - 16, screenY - (this.entities[(entityIndex * 12 + 4)] - 1) * 16, 32, (this.entities[(entityIndex * 12 + 4)] - 1) * 16, true) >= 0)
			{
				this.entities[(entityIndex * 12 + 5)] += 1;
				if (this.entities[(entityIndex * 12 + 5)] == 12)
				{
					for (int i = 0; i < 3 + this.entities[(entityIndex * 12 + 3)] % 10 / 7; i++) {
						addNode(6, worldX, screenY - i * 32, 0, 0, 0);
					}
					for (int i = 0; i < this.entities[(entityIndex * 12 + 3)] % 10; i++) {
						if (i == 0) {
							this.tileMap[((this.scrollX + screenX) / 16 * 15 + screenY / 16 - i)] = 1;
						} else {
							this.tileMap[((this.scrollX + screenX) / 16 * 15 + screenY / 16 - i)] = 0;
						}
					}
					this.score += 500;
					removeNode(entityIndex);
				}
			}
			if (screenX <= -16) {
				removeNode(entityIndex);
			}
			return;
		// Hatch active only while bossState is 1. Slot 4 runs a 120-frame cycle, and slot 3's last
		// two digits give the opening frame. Slot 5 is 1 the frame before, 2 while open for 26
		// frames, 1 on the last and 0 otherwise. On opening it lobs a type-22 with x speed -1..-4
		// and y speed -24.
		case 46: 
			if (this.bossState == 1)
			{
				this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 120);
				if (this.entities[(entityIndex * 12 + 4)] == this.entities[(entityIndex * 12 + 3)] % 100)
				{
					addNode(22, worldX, worldY, 0, -1 * (1 + Math.abs(this.random.nextInt()) % 4), -24);
				}
				else if (this.entities[(entityIndex * 12 + 4)] == this.entities[(entityIndex * 12 + 3)] % 100 - 1)
				{
					this.entities[(entityIndex * 12 + 5)] = 1;
				}
				else
				{
					this.entities[(entityIndex * 12 + 5)] = 0;
				}
				if ((this.entities[(entityIndex * 12 + 4)] >= this.entities[(entityIndex * 12 + 3)] % 100) && (this.entities[(entityIndex * 12 + 4)] <= this.entities[(entityIndex * 12 + 3)] % 100 + 25))
				{
					this.entities[(entityIndex * 12 + 5)] = 2;
					if (this.entities[(entityIndex * 12 + 4)] == this.entities[(entityIndex * 12 + 3)] % 100 + 25) {
						this.entities[(entityIndex * 12 + 5)] = 1;
					}
					// It takes hits only while open: 100 each, and 500 per flash frame. Ten
					// hundreds destroys it for 2000.
					if (hitTestBullets(worldX - 9, screenY - 9, 18, 18, true) >= 0) {
						this.entities[(entityIndex * 12 + 3)] += 100;
					}
					if (this.flashTimer / 3 == 1) {
						this.entities[(entityIndex * 12 + 3)] += 500;
					}
					if (this.entities[(entityIndex * 12 + 3)] / 100 >= 10)
					{
						addNode(6, worldX, screenY, 0, 0, 1);
						this.score += 2000;
						removeNode(entityIndex);
						return;
					}
				}
			}
			return;
		// Every 180 frames, on frame 40, sends four right-facing type-0 walkers in from 12 to 48
		// pixels left of scrollX at y 176. Twenty damage sets stageClear.
		case 47: 
			this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 180);
			if (this.entities[(entityIndex * 12 + 4)] == 40)
			{
				addNode(0, this.scrollX - 12, 176, 0, 1, 0);
				addNode(0, this.scrollX - 24, 176, 0, 1, 0);
				addNode(0, this.scrollX - 36, 176, 0, 1, 0);
				addNode(0, this.scrollX - 48, 176, 0, 1, 0);
			}
			if (hitTestBullets(worldX, screenY, 32, 32, true) >= 0) {
				this.entities[(entityIndex * 12 + 5)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 5)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 5)] >= 20)
			{
				this.score += 10000;
				this.stageClear = true;
				this.clearTimer = 0;
				scatterExplosions(8, worldX, screenY, 48, 80, 1);
			}
			return;
		// Formation spawner. Slot 3 counts frames, slot 4 selects a row of pattern and slot 5 is
		// the next entry to emit.
		case 49: 
			{
				int limit = 100;
				// each entry: spawn time in the high 16 bits, column in the low 16 bits
				int[][] pattern = { { 3276800, 3276801, 3276802, 3276803, 3276804 }, { 3276800, 3801089, 4325378, 4849667, 5373956 }, { 3276804, 3801091, 4325378, 4849665, 5373952 }, { 3276802, 4325377, 4325379, 5373952, 5373956 }, { 3276800, 3276804, 4325379, 4325377, 5373954 } };
				// After frame 100 the counter restarts and a random row is chosen. Slot 4 must
				// already hold a row index 0-4 on earlier calls, because the table is read before
				// any restart.
				if (this.entities[(entityIndex * 12 + 3)] > limit)
				{
					this.entities[(entityIndex * 12 + 3)] = 0;
					int i = Math.abs(this.random.nextInt()) % 5;
					this.entities[(entityIndex * 12 + 4)] = i;
					this.entities[(entityIndex * 12 + 5)] = 0;
				}
				// Emits, in order, every entry whose time has come, and stops at the first one
				// still to come, so each row must be sorted by time. An entry of (60 << 16) | 3
				// would emit at frame 60 in column 3.
				if (this.entities[(entityIndex * 12 + 5)] < pattern[this.entities[(entityIndex * 12 + 4)]].length) {
					do
					{
						if (this.entities[(entityIndex * 12 + 3)] < (pattern[this.entities[(entityIndex * 12 + 4)]][this.entities[(entityIndex * 12 + 5)]] >> 16 & 0xFFFF)) {
							break;
						}
						int column = pattern[this.entities[(entityIndex * 12 + 4)]][this.entities[(entityIndex * 12 + 5)]] & 0xFFFF;
						// Positions are shifted into 8-bit fixed point for type 50: x is (x + 6 +
						// 12*column) << 8 and y is (y + 7) << 8, so columns are 12 pixels apart.
						addNode(50, this.entities[(entityIndex * 12 + 1)] + 6 + 12 * column << 8, this.entities[(entityIndex * 12 + 2)] + 7 << 8, column, 0, 0);
						this.entities[(entityIndex * 12 + 5)] += 1;
					} while (this.entities[(entityIndex * 12 + 5)] < pattern[this.entities[(entityIndex * 12 + 4)]].length);
				}
				this.entities[(entityIndex * 12 + 3)] += 1;
				return;
			}
		// Falling bomb in 8-bit fixed point. y grows by 512 (2 pixels) per frame. Columns 0 and 1
		// drift left by 384 and 194, columns 3 and 4 drift right by the same, and column 2 falls
		// straight.
		case 50: 
			{
				int speed = 512;
				this.entities[(entityIndex * 12 + 2)] += speed;
				switch (this.entities[(entityIndex * 12 + 3)])
				{
				case 0: 
					this.entities[(entityIndex * 12 + 1)] -= speed * 75 / 100;
					break;
				case 1: 
					this.entities[(entityIndex * 12 + 1)] -= speed * 38 / 100;
					break;
				case 3: 
					this.entities[(entityIndex * 12 + 1)] += speed * 38 / 100;
					break;
				case 4: 
					this.entities[(entityIndex * 12 + 1)] += speed * 75 / 100;
					break;
				default:
					break;
				}
				// Slot 4 is a depth band taken from the pixel y: under 130, under 151, under 168,
				// or beyond.
				if (this.entities[(entityIndex * 12 + 2)] >> 8 < 130) {
					this.entities[(entityIndex * 12 + 4)] = 0;
				} else if (this.entities[(entityIndex * 12 + 2)] >> 8 < 151) {
					this.entities[(entityIndex * 12 + 4)] = 1;
				} else if (this.entities[(entityIndex * 12 + 2)] >> 8 < 168) {
					this.entities[(entityIndex * 12 + 4)] = 2;
				} else {
					this.entities[(entityIndex * 12 + 4)] = 3;
				}
				// Three hits from hitTestBulletsPerspective destroy it. From pixel y 170 it calls
				// checkHitPlayer, and it is removed past 220.
				if (hitTestBulletsPerspective((this.entities[(entityIndex * 12 + 1)] >> 8) - 12, (this.entities[(entityIndex * 12 + 2)] >> 8) - 10, 24, 14, true) >= 0)
				{
					this.entities[(entityIndex * 12 + 5)] += 1;
					if (this.entities[(entityIndex * 12 + 5)] >= 3)
					{
						addNode(6, this.entities[(entityIndex * 12 + 1)] >> 8, (this.entities[(entityIndex * 12 + 2)] >> 8) - 5, 0, 0, 0);
						removeNode(entityIndex);
					}
				}
				if (this.entities[(entityIndex * 12 + 2)] >> 8 >= 170) {
					checkHitPlayer((this.entities[(entityIndex * 12 + 1)] >> 8) - 10, (this.entities[(entityIndex * 12 + 2)] >> 8) - 5, 20, 5, true);
				}
				if (this.entities[(entityIndex * 12 + 2)] >> 8 > 220) {
					removeNode(entityIndex);
				}
				return;
			}
		// Core. A slot 3 of -1 marks it defeated, and it then stays in its slot doing nothing.
		// Slot 4 warms up to 30 and stops, so only a core spawned above 30 (type 62 uses 31) takes
		// hits at once. Others take hits only while scrollX equals 16 + stage/3*12.
		case 52: 
			if (this.entities[(entityIndex * 12 + 3)] > -1)
			{
				if (this.entities[(entityIndex * 12 + 4)] < 30) {
					this.entities[(entityIndex * 12 + 4)] += 1;
				}
				if ((this.entities[(entityIndex * 12 + 4)] > 30) || (this.scrollX == 16 + this.stageIndex / 3 * 12))
				{
					if (hitTestBullets(worldX - 6, worldY - 6, 12, 12, true) >= 0) {
						this.entities[(entityIndex * 12 + 5)] += 1;
					}
					if (this.flashTimer / 3 == 1) {
						this.entities[(entityIndex * 12 + 5)] += 5;
					}
					// Damage must exceed 12 + 12*(scrollX / base); with scrollX equal to the base
					// that is 24, so 25 hits.
					if (this.entities[(entityIndex * 12 + 5)] > 12 + this.scrollX / (16 + this.stageIndex / 3 * 12) * 12)
					{
						addNode(6, worldX, worldY, 0, 0, 0);
						this.score += 500;
						this.stateTimer -= 1;
						this.bossState = 0;
						if (((this.stageIndex == 1) && (this.bossState == 0)) || ((this.stageIndex == 3) && (this.stateTimer % 100 == 0))) {
							this.cacheOffset = 1;
						}
						this.entities[(entityIndex * 12 + 3)] = -1;
						return;
					}
				}
			}
			return;
		// Core whose slot 4 warm-up stops at 15, with -1 marking defeat. It fires and takes hits
		// only while slot 4 is above 15. Every 30 frames it fires a type-16 shot in direction
		// angle/4, truncated, and nine hits defeat it for 500.
		case 53: 
			if ((this.entities[(entityIndex * 12 + 4)] > -1) && (this.entities[(entityIndex * 12 + 4)] < 15)) {
				this.entities[(entityIndex * 12 + 4)] += 1;
			}
			if (this.entities[(entityIndex * 12 + 4)] > 15)
			{
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 30);
				if (((this.players[this.activePlayer][3] < 5) || (this.players[this.activePlayer][3] == 8)) && (this.players[this.activePlayer][9] == 30) && (this.entities[(entityIndex * 12 + 5)] == 1)) {
					int angleA = (angleTo(screenX, screenY) + 48) % 64 / 4;
					addNode(16, worldX, worldY + 4, angleA, 0, 0);
				}
				if (hitTestBullets(worldX - 6, worldY - 6, 12, 12, true) >= 0)
				{
					this.entities[(entityIndex * 12 + 3)] += 1;
					if (this.entities[(entityIndex * 12 + 3)] > 8)
					{
						this.score += 500;
						addNode(6, worldX, worldY, 0, 0, 0);
						this.entities[(entityIndex * 12 + 4)] = -1;
						return;
					}
				}
			}
			return;
		// Part that takes hits only while slot 4 is above 20; this case halts the counter at 10.
		// The flash pulse always counts. Damage above 10 adds 1 to bossHealth, scores 500 and
		// removes it.
		case 54: 
			if (this.entities[(entityIndex * 12 + 4)] != 10) {
				this.entities[(entityIndex * 12 + 4)] += 1;
			}
			if (this.entities[(entityIndex * 12 + 4)] > 20) {
				if (hitTestBullets(worldX - 14, worldY - 5, 28, 16, true) >= 0) {
					this.entities[(entityIndex * 12 + 5)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 5)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 5)] > 10)
			{
				this.bossHealth += 1;
				this.score += 500;
				addNode(6, worldX, worldY, 0, 0, 0);
				removeNode(entityIndex);
			}
			return;
		// Cannon with a 60-frame cycle that this case holds at 18 and 35. On 20 it fires three
		// type-61 shots in directions 11-13 at speed 8, with slot 4 = 1000 so they vanish on
		// contact. It takes hits on frames 20-34, and damage above 10 scores 1000.
		case 55: 
			if ((this.entities[(entityIndex * 12 + 4)] != 18) && (this.entities[(entityIndex * 12 + 4)] != 35)) {
				this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 60);
			}
			if (this.entities[(entityIndex * 12 + 4)] == 20)
			{
				addNode(61, worldX - 10, worldY + 5, 11, 1000, 8);
				addNode(61, worldX, worldY + 5, 12, 1000, 8);
				addNode(61, worldX + 10, worldY + 5, 13, 1000, 8);
			}
			if ((this.entities[(entityIndex * 12 + 4)] >= 20) && (this.entities[(entityIndex * 12 + 4)] < 35)) {
				if (hitTestBullets(worldX - 14, worldY - 5, 28, 16, true) >= 0) {
					this.entities[(entityIndex * 12 + 5)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 5)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 5)] > 10)
			{
				this.score += 1000;
				addNode(6, worldX, worldY, 0, 0, 1);
				removeNode(entityIndex);
			}
			return;
		// Patrols between x 76 and 164 in steps of 4, so its x must stay on that grid. On frame 3
		// of each 40 it fires a type-57 shot, but only for directions 8-15 and 0; other angles
		// fire nothing. Twenty damage sets stageClear.
		case 56: 
			this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 3)] << 1) << 2;
			if ((this.entities[(entityIndex * 12 + 1)] == 164) || (this.entities[(entityIndex * 12 + 1)] == 76)) {
				this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 2);
			}
			this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 40);
			if ((this.players[this.activePlayer][3] < 5) && (this.entities[(entityIndex * 12 + 5)] == 3))
			{
				int angle;
				if (((angle = (angleTo(screenX, screenY) + 48) % 64) >= 30) && (angle < 34)) {
					addNode(57, worldX, worldY + 12, 8, 0, 0);
				} else if ((angle >= 34) && (angle < 38)) {
					addNode(57, worldX, worldY + 12, 9, 0, 0);
				} else if ((angle >= 38) && (angle < 42)) {
					addNode(57, worldX, worldY + 12, 10, 0, 0);
				} else if ((angle >= 42) && (angle < 46)) {
					addNode(57, worldX, worldY + 12, 11, 0, 0);
				} else if ((angle >= 46) && (angle < 50)) {
					addNode(57, worldX, worldY + 12, 12, 0, 0);
				} else if ((angle >= 50) && (angle < 54)) {
					addNode(57, worldX, worldY + 12, 13, 0, 0);
				} else if ((angle >= 54) && (angle < 58)) {
					addNode(57, worldX, worldY + 12, 14, 0, 0);
				} else if ((angle >= 58) && (angle < 62)) {
					addNode(57, worldX, worldY + 12, 15, 0, 0);
				} else if ((angle >= 62) || (angle < 2)) {
					addNode(57, worldX, worldY + 12, 0, 0, 0);
				}
			}
			if (hitTestBullets(worldX - 12, worldY - 12, 24, 24, true) >= 0) {
				this.entities[(entityIndex * 12 + 4)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 4)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 4)] >= 20)
			{
				addNode(6, worldX, worldY, 0, 0, 0);
				this.score += 10000;
				this.stageClear = true;
				this.clearTimer = 0;
			}
			return;
		// Shot at speed 6 along slot 3's direction, with a 4-step counter in slot 4. It can be
		// shot for 200 while on screen and is removed once it leaves.
		case 57: 
			this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 4);
			this.entities[(entityIndex * 12 + 1)] += 6 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 2)] += 6 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			if ((screenX > -16) && (screenX < 256) && (screenY < 256))
			{
				tryHitPlayer(screenX - 10, screenY - 10, 20, 20, true);
				if (hitTestBullets(worldX - 12, worldY - 12, 24, 24, true) >= 0)
				{
					this.score += 200;
					addNode(6, worldX, worldY, 0, 0, 0);
					removeNode(entityIndex);
					return;
				}
			}
			else
			{
				removeNode(entityIndex);
			}
			return;
		// Hopping walker on a fixed lane. Slot 4 cycles 0-7, setting y to 104 at steps 0 and 4, 96
		// for steps 1-3 and 112 for steps 5-7. x moves 4 in slot 3's direction only on steps 0-4.
		case 58: 
		case 59: 
			this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 8);
			if ((this.entities[(entityIndex * 12 + 4)] >= 1) && (this.entities[(entityIndex * 12 + 4)] <= 3)) {
				this.entities[(entityIndex * 12 + 2)] = 96;
			} else if ((this.entities[(entityIndex * 12 + 4)] >= 5) && (this.entities[(entityIndex * 12 + 4)] <= 7)) {
				this.entities[(entityIndex * 12 + 2)] = 112;
			} else {
				this.entities[(entityIndex * 12 + 2)] = 104;
			}
			if (this.entities[(entityIndex * 12 + 4)] < 5) {
				this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 3)] << 1) << 2;
			}
			// Type 59 also fires on step 5 when screenX is within 88..152, aiming with angle/4
			// truncated.
			if (this.entities[(entityIndex * 12 + 0)] == 59) {
				if (this.entities[(entityIndex * 12 + 4)] == 5) {
					if ((this.players[this.activePlayer][3] < 6) || (this.players[this.activePlayer][3] == 8)) {
						if ((this.players[this.activePlayer][9] == 30) && (screenX >= 88) && (screenX <= 152))
						{
							int angle = (angleTo(screenX, screenY - 11) + 48) % 64 / 4;
							addNode(16, worldX, worldY - 11, angle, 0, 0);
						}
					}
				}
			}
			if (hitTestBullets(worldX - 8, worldY - 17, 16, 12, true) >= 0)
			{
				addNode(5, worldX, worldY - 12, 0, 0, 0);
				this.score += 500;
				// Type 58 leaves a type-7 collectible whose slot 3 is this slot 5 and whose slot 4
				// is this world x; type 7 starts its arc there on stages 1 and 3.
				if (this.entities[(entityIndex * 12 + 0)] == 58) {
					addNode(7, worldX, worldY - 8, this.entities[(entityIndex * 12 + 5)], worldX, 0);
				}
				removeNode(entityIndex);
			}
			// Each walker is removed at the far end of its lane: direction 0 at screenX 164,
			// direction 1 at screenX 76.
			if ((this.entities[(entityIndex * 12 + 3)] == 0) && (screenX >= 164))
			{
				removeNode(entityIndex);
				return;
			}
			if ((this.entities[(entityIndex * 12 + 3)] == 1) && (screenX <= 76))
			{
				removeNode(entityIndex);
				return;
			}
			return;
		// Lane walker with three modes in slot 4. Mode 1 walks and fires on step 8 of a 10-frame
		// cycle. Mode 2 walks and drops a type-50 bomb at world x 96, 108, ... 144; x 120 drops
		// column (120 - 96)/12 = 2, which falls straight.
		case 60: 
			if (this.entities[(entityIndex * 12 + 4)] == 1)
			{
				this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 3)] << 1) << 2;
				this.entities[(entityIndex * 12 + 5)] = ((this.entities[(entityIndex * 12 + 5)] + 1) % 10);
				if ((this.entities[(entityIndex * 12 + 5)] == 8) && ((this.players[this.activePlayer][3] < 6) || (this.players[this.activePlayer][3] == 8)) && (this.players[this.activePlayer][9] == 30) && (screenX >= 88) && (screenX <= 152))
				{
					int angleA = (angleTo(screenX, screenY - 11) + 48) % 64 / 4;
					addNode(16, worldX, worldY - 11, angleA, 0, 0);
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 2)
			{
				this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 3)] << 1) << 2;
				this.entities[(entityIndex * 12 + 5)] += 1;
				if ((worldX >= 96) && (worldX <= 144) && ((worldX - 96) % 12 == 0)) {
					addNode(50, worldX << 8, worldY << 8, (worldX - 96) / 12, 0, 0);
				}
			}
			else
			{
				// Other modes walk in direction slot3 % 10 until frame 16, pause until frame 20
				// (firing on 18), then divide slot 3 by 10, so 10 means right before the pause and
				// left after it. The lane-end tests compare slot 3 with 0 or 1, so they do not
				// apply while it holds two digits.
				this.entities[(entityIndex * 12 + 5)] += 1;
				if ((this.entities[(entityIndex * 12 + 5)] >= 16) && (this.entities[(entityIndex * 12 + 5)] <= 20))
				{
					if ((this.entities[(entityIndex * 12 + 5)] == 18) && ((this.players[this.activePlayer][3] < 6) || (this.players[this.activePlayer][3] == 8)) && (this.players[this.activePlayer][9] == 30) && (screenX >= 88) && (screenX <= 152))
					{
						int angleA = (angleTo(screenX, screenY - 11) + 48) % 64 / 4;
						addNode(16, worldX, worldY - 11, angleA, 0, 0);
					}
					if (this.entities[(entityIndex * 12 + 5)] == 20) {
						this.entities[(entityIndex * 12 + 3)] /= 10;
					}
				}
				else
				{
					this.entities[(entityIndex * 12 + 1)] += 1 - (this.entities[(entityIndex * 12 + 3)] % 10 << 1) << 2;
				}
			}
			if (hitTestBullets(worldX - 8, worldY - 20, 16, 16, true) >= 0)
			{
				this.score += 500;
				addNode(5, worldX, worldY - 12, 0, 0, 0);
				removeNode(entityIndex);
			}
			if ((this.entities[(entityIndex * 12 + 3)] == 0) && (screenX >= 164))
			{
				removeNode(entityIndex);
				return;
			}
			if ((this.entities[(entityIndex * 12 + 3)] == 1) && (screenX <= 76))
			{
				removeNode(entityIndex);
				return;
			}
			return;
		// Shell around a core. Thirty damage, 1 per hit or 5 per flash frame, replaces it with a
		// type-52 core whose slot 4 of 31 makes it vulnerable at once. Slot 4 here holds damage /
		// 10.
		case 62: 
			if (hitTestBullets(worldX - 6, worldY - 6, 12, 12, true) >= 0) {
				this.entities[(entityIndex * 12 + 5)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 5)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 5)] >= 30)
			{
				addNode(52, worldX, worldY, 0, 31, 0);
				removeNode(entityIndex);
				return;
			}
			this.entities[(entityIndex * 12 + 4)] = (this.entities[(entityIndex * 12 + 5)] / 10);
			return;
		// Target whose shot spread follows a 76-step cycle in slot 3, while slot 4 fires on frame
		// 10 of every 80.
		case 63: 
			this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 76);
			this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 80);
			if ((this.entities[(entityIndex * 12 + 4)] == 10) && (this.players[this.activePlayer][3] < 6) && (this.players[this.activePlayer][9] == 30)) {
				// Up to step 17 it fires one shot straight down. Steps 18-37 fire a pair spreading
				// 2 pixels per step, reaching 40 either side at 37; steps 38-55 stay at 40. Steps
				// 56-75 close again by (76 - step)*2, from 40 at 56 to 2 at 75.
				if (this.entities[(entityIndex * 12 + 3)] <= 17) {
					addNode(64, worldX, worldY, 12, 0, 0);
				} else if ((this.entities[(entityIndex * 12 + 3)] >= 18) && (this.entities[(entityIndex * 12 + 3)] <= 37))
				{
					addNode(64, worldX - (this.entities[(entityIndex * 12 + 3)] - 17 << 1), worldY, 12, 0, 0);
					addNode(64, worldX + (this.entities[(entityIndex * 12 + 3)] - 17 << 1), worldY, 12, 0, 0);
				}
				else if ((this.entities[(entityIndex * 12 + 3)] >= 38) && (this.entities[(entityIndex * 12 + 3)] <= 55))
				{
					addNode(64, worldX - 40, worldY, 12, 0, 0);
					addNode(64, worldX + 40, worldY, 12, 0, 0);
				}
				else if (this.entities[(entityIndex * 12 + 3)] >= 56)
				{
					addNode(64, worldX - (76 - this.entities[(entityIndex * 12 + 3)] << 1), worldY, 12, 0, 0);
					addNode(64, worldX + (76 - this.entities[(entityIndex * 12 + 3)] << 1), worldY, 12, 0, 0);
				}
			}
			// Hits count only while the spread step is 17 or less. At 20 damage it scores 5000 and
			// takes 10 from bossHealth, and it sets stageClear when that reaches exactly 0.
			if (this.entities[(entityIndex * 12 + 3)] <= 17)
			{
				if (hitTestBullets(worldX - 12, worldY - 12, 24, 24, true) >= 0) {
					this.entities[(entityIndex * 12 + 5)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(entityIndex * 12 + 5)] += 5;
			}
			if (this.entities[(entityIndex * 12 + 5)] >= 20)
			{
				addNode(6, worldX, worldY, 0, 0, 0);
				this.score += 5000;
				this.bossHealth -= 10;
				if (this.bossHealth == 0)
				{
					this.stageClear = true;
					this.clearTimer = 0;
				}
				removeNode(entityIndex);
			}
			return;
		// Homing shot at speed 8. On step 5 of each 10, or at random one frame in four, it finds
		// the target direction and turns one step toward it. It turns only if the target is within
		// two steps, so current 12 with target 14 becomes 13.
		case 64: 
			this.entities[(entityIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(entityIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(entityIndex * 12 + 4)] = ((this.entities[(entityIndex * 12 + 4)] + 1) % 10);
			if (((this.entities[(entityIndex * 12 + 4)] == 5) || (Math.abs(this.random.nextInt()) % 4 == 0)) && (this.players[this.activePlayer][3] < 6) && (this.players[this.activePlayer][9] == 30))
			{
				this.entities[(entityIndex * 12 + 5)] = ((angleTo(screenX, screenY) + 48) % 64 / 4);
				int delta;
				if (((delta = wrapDelta(this.entities[(entityIndex * 12 + 3)], this.entities[(entityIndex * 12 + 5)], 16)) > -3) && (delta < 3)) {
					if (delta > 0) {
						this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 1) % 16);
					} else if (delta < 0) {
						this.entities[(entityIndex * 12 + 3)] = ((this.entities[(entityIndex * 12 + 3)] + 15) % 16);
					}
				}
			}
			tryHitPlayer(screenX - 4, screenY - 4, 8, 8, true);
			if (hitTestBullets(worldX - 7, worldY - 7, 14, 14, true) >= 0)
			{
				this.score += 200;
				addNode(6, worldX, worldY, 0, 0, 0);
				removeNode(entityIndex);
			}
			if ((screenX > -8) && (screenX < 248) && (screenY > -8) && (screenY < 248)) {
				return;
			}
			removeNode(entityIndex);
			return;
		// Walker that moves until within screen x 40..200 and close to players[1]: 60 pixels while
		// screenY is under 177, or 20 from 177 on, because screenY/177 becomes 1. It then stands
		// for 61 frames, firing type-16 shots at 0, 30 and 60, and walks on. Its spawns and hit box
		// use screenX and screenY.
		case 71: 
			if (this.entities[(entityIndex * 12 + 4)] == 0)
			{
				if ((screenX >= 40) && (screenX <= 200) && (Math.abs(screenX - this.players[this.activePlayer][1]) <= 60 - screenY / 177 * 40)) {
					this.entities[(entityIndex * 12 + 4)] = 1;
				} else {
					this.entities[(entityIndex * 12 + 1)] += 1 - 2 * this.entities[(entityIndex * 12 + 3)] << 2;
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 1)
			{
				if ((this.entities[(entityIndex * 12 + 5)] % 30 == 0) && (this.players[this.activePlayer][3] < 5) && (this.players[this.activePlayer][9] == 30)) {
					int angle;
					if (((angle = (angleTo(screenX, screenY) + 48) % 64) >= 2) && (angle < 6)) {
						addNode(16, screenX, screenY - 17, 1, 0, 0);
					} else if ((angle >= 6) && (angle < 10)) {
						addNode(16, screenX, screenY - 17, 2, 0, 0);
					} else if ((angle >= 10) && (angle < 14)) {
						addNode(16, screenX, screenY - 17, 3, 0, 0);
					} else if ((angle >= 14) && (angle < 16)) {
						addNode(16, screenX, screenY - 17, 4, 0, 0);
					} else if ((angle >= 16) && (angle < 18)) {
						addNode(16, screenX, screenY - 17, 4, 0, 0);
					} else if ((angle >= 18) && (angle < 22)) {
						addNode(16, screenX, screenY - 17, 5, 0, 0);
					} else if ((angle >= 22) && (angle < 26)) {
						addNode(16, screenX, screenY - 17, 6, 0, 0);
					} else if ((angle >= 26) && (angle < 30)) {
						addNode(16, screenX, screenY - 17, 7, 0, 0);
					} else if ((angle >= 30) && (angle < 34)) {
						addNode(16, screenX, screenY - 17, 8, 0, 0);
					} else if ((angle >= 34) && (angle < 38)) {
						addNode(16, screenX, screenY - 17, 9, 0, 0);
					} else if ((angle >= 38) && (angle < 42)) {
						addNode(16, screenX, screenY - 17, 10, 0, 0);
					} else if ((angle >= 42) && (angle < 46)) {
						addNode(16, screenX, screenY - 17, 11, 0, 0);
					} else if ((angle >= 46) && (angle <= 48)) {
						addNode(16, screenX, screenY - 17, 12, 0, 0);
					} else if ((angle > 48) && (angle < 50)) {
						addNode(16, screenX, screenY - 17, 12, 0, 0);
					} else if ((angle >= 50) && (angle < 54)) {
						addNode(16, screenX, screenY - 17, 13, 0, 0);
					} else if ((angle >= 54) && (angle < 58)) {
						addNode(16, screenX, screenY - 17, 14, 0, 0);
					} else if ((angle >= 58) && (angle < 62)) {
						addNode(16, screenX, screenY - 17, 15, 0, 0);
					} else if ((angle >= 62) || (angle < 2)) {
						addNode(16, screenX, screenY - 17, 0, 0, 0);
					}
				}
				this.entities[(entityIndex * 12 + 5)] += 1;
				if (this.entities[(entityIndex * 12 + 5)] > 60) {
					this.entities[(entityIndex * 12 + 4)] = 2;
				}
			}
			else if (this.entities[(entityIndex * 12 + 4)] == 2)
			{
				this.entities[(entityIndex * 12 + 1)] += 1 - 2 * this.entities[(entityIndex * 12 + 3)] << 2;
			}
			if (hitTestBullets(screenX - 7, screenY - 26, 14, 26, true) >= 0)
			{
				addNode(5, screenX, screenY - 13, 0, 0, 0);
				removeNode(entityIndex);
			}
			if ((screenX < 0) || (screenX > 240)) {
				removeNode(entityIndex);
			}
			return;
		// Jumper. Like type 71 it walks until close: 40 pixels, or 20 from screenY 177. It then
		// winds up through two 4-frame states and leaps 1 pixel per frame sideways, with y speed
		// starting at -10 and rising 2 per frame, so it climbs 10 + 8 + 6 + 4 + 2 = 30 pixels
		// before falling. The leap uses a larger hit box and calls tryHitPlayer.
		case 72: 
			{
				if (this.entities[(entityIndex * 12 + 4)] == 0)
				{
					if ((screenX >= 40) && (screenX <= 200) && (Math.abs(screenX - this.players[this.activePlayer][1]) <= 40 - screenY / 177 * 20)) {
						this.entities[(entityIndex * 12 + 4)] = 1;
					} else {
						this.entities[(entityIndex * 12 + 1)] += 1 - 2 * this.entities[(entityIndex * 12 + 3)] << 2;
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] == 1)
				{
					this.entities[(entityIndex * 12 + 5)] += 1;
					if (this.entities[(entityIndex * 12 + 5)] > 3)
					{
						this.entities[(entityIndex * 12 + 4)] += 1;
						this.entities[(entityIndex * 12 + 5)] = 0;
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] == 2)
				{
					this.entities[(entityIndex * 12 + 5)] += 1;
					if (this.entities[(entityIndex * 12 + 5)] > 3)
					{
						this.entities[(entityIndex * 12 + 4)] += 1;
						this.entities[(entityIndex * 12 + 5)] = -10;
					}
				}
				else if (this.entities[(entityIndex * 12 + 4)] == 3)
				{
					this.entities[(entityIndex * 12 + 1)] += 1 - 2 * this.entities[(entityIndex * 12 + 3)];
					this.entities[(entityIndex * 12 + 2)] += this.entities[(entityIndex * 12 + 5)];
					this.entities[(entityIndex * 12 + 5)] += 2;
					tryHitPlayer(screenX - 5, screenY - 23, 10, 20, true);
				}
				int hitResult;
				if (this.entities[(entityIndex * 12 + 4)] == 3) {
					hitResult = hitTestBullets(screenX - 20, screenY - 30, 40, 30, true);
				} else {
					hitResult = hitTestBullets(screenX - 10, screenY - 26, 20, 26, true);
				}
				if (hitResult >= 0)
				{
					addNode(5, screenX, screenY - 13, 0, 0, 0);
					removeNode(entityIndex);
				}
				if (screenY > 280) {
					removeNode(entityIndex);
				}
				return;
			}
		// Type 73 breaks out of the switch to the same final return, leaving its slot unchanged.
		case 73:
			break;
		default:
			return;
		}
		return;
	}


    // 加载动画资源文件
    public SpriteSheet loadAnimation(String path, boolean release) {
        try {
            SpriteSheet actor;
            (actor = new SpriteSheet()).load(readBytesPrefixed(path), 0);
            if (release) {
                for (int i = 0; i < actor.getPaletteCount(); ++i) {
                    actor.buildFrames(i, -1, -1);
                }
                actor.pixelData = null;
                System.gc();
            }

            return actor;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 根据实体类型选择对应的动画资源
    public void selectAnimation(int entityIndex) {
        int actorIndex = 0;
        switch (this.entities[entityIndex * 12 + 0]) {
            case 0:
                actorIndex = 13;
                break;
            case 1:
                actorIndex = 14;
                break;
            case 2:
                actorIndex = 12;
                break;
            case 3:
                actorIndex = 1;
                break;
            case 4:
                actorIndex = 8;
                break;
            case 7:
                actorIndex = 2;
                break;
            case 8:
                actorIndex = 55;
                break;
            case 9:
                actorIndex = 27;
                break;
            case 10:
                actorIndex = 15;
                break;
            case 11:
                actorIndex = 16;
                break;
            case 14:
                actorIndex = 23;
                break;
            case 15:
                actorIndex = 26;
                break;
            case 16:
                actorIndex = 6;
                break;
            case 17:
                actorIndex = 25;
                break;
            case 18:
                actorIndex = 43;
                break;
            case 19:
                actorIndex = 44;
                break;
            case 20:
                actorIndex = 45;
                break;
            case 21:
                actorIndex = 17;
                break;
            case 22:
                actorIndex = 18;
                break;
            case 23:
                actorIndex = 46;
                break;
            case 24:
                actorIndex = 47;
                break;
            case 25:
                actorIndex = 48;
                break;
            case 26:
                actorIndex = 56;
                break;
            case 27:
                actorIndex = 20;
                break;
            case 29:
                actorIndex = 54;
                break;
            case 30:
                actorIndex = 62;
                break;
            case 31:
                actorIndex = 63;
                break;
            case 32:
                actorIndex = 60;
                break;
            case 33:
                actorIndex = 61;
                break;
            case 34:
                actorIndex = 66;
                break;
            case 35:
                actorIndex = 64;
                break;
            case 36:
                actorIndex = 65;
                break;
            case 38:
                actorIndex = 49;
                break;
            case 39:
                actorIndex = 50;
                break;
            case 40:
                actorIndex = 51;
                break;
            case 41:
                actorIndex = 53;
                break;
            case 42:
                actorIndex = 52;
                break;
            case 44:
                actorIndex = 57;
                break;
            case 46:
                actorIndex = 58;
                break;
            case 47:
                actorIndex = 59;
                break;
            case 49:
                actorIndex = 32;
                break;
            case 50:
                actorIndex = 33;
                break;
            case 52:
                actorIndex = 31;
                break;
            case 53:
                actorIndex = 31;
                break;
            case 54:
                actorIndex = 34;
                break;
            case 55:
                actorIndex = 34;
                break;
            case 56:
                actorIndex = 37;
                break;
            case 57:
                actorIndex = 38;
                break;
            case 58:
            case 59:
            case 60:
                actorIndex = 29;
                break;
            case 62:
                actorIndex = 31;
                break;
            case 63:
                actorIndex = 39;
                break;
            case 64:
                actorIndex = 40;
                break;
            case 66:
                actorIndex = 24;
                break;
            case 67:
                actorIndex = 7;
                break;
            case 68:
                actorIndex = 35;
                break;
            case 69:
                actorIndex = 35;
                break;
            case 70:
                actorIndex = 19;
                break;
            case 71:
                actorIndex = 41;
                break;
            case 72:
                actorIndex = 42;
                break;
            case 73:
                actorIndex = 9;
                break;
            case 74:
                actorIndex = 11;
        }

        this.entities[entityIndex * 12 + 8] = actorIndex;
    }

    // 切换动画播放下标，直接指定角色动作
    public void setSequence(int entityIndex, int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < this.actors[this.entities[entityIndex * 12 + 8]].getGroupCount() &&
                sequenceIndex != this.entities[entityIndex * 12 + 9]) {
            this.entities[entityIndex * 12 + 9] = sequenceIndex;
            this.entities[entityIndex * 12 + 10] = 0;
            this.entities[entityIndex * 12 + 11] = 0;
        }

    }

    // 切换对象使用的调色板
    public void setObjectFrame(int entityIndex, int frameIndex) {
        if (frameIndex >= 0 && frameIndex < this.actors[this.entities[entityIndex * 12 + 8]].getPaletteCount()) {
            this.actors[this.entities[entityIndex * 12 + 8]].selectPalette(frameIndex);
        }
    }

    // 根据动作和动作帧动画数据判断动作执行完成
    public boolean isSequenceDone(int entityIndex) {
        if (this.entities[entityIndex * 12 + 10] != this.actors[this.entities[entityIndex * 12 + 8]].getGroupTotal(this.entities[entityIndex * 12 + 9]) - 1) {
            return false;
        } else {
            int duration;
            if ((duration = this.actors[this.entities[entityIndex * 12 + 8]].getFrameDuration(this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10])) != 0 && this.entities[entityIndex * 12 + 11] != duration - 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    // 让对象actor帧动作
    void advanceFrame(int entityIndex) {
        int duration;
        if (!this.paused && !this.showingTip && this.actors[this.entities[entityIndex * 12 + 8]] != null && this.entities[entityIndex * 12 + 11] >= 0 && (duration = this.actors[this.entities[entityIndex * 12 + 8]].getFrameDuration(this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10])) != 0) {
            ++this.entities[entityIndex * 12 + 11];
            if (duration <= this.entities[entityIndex * 12 + 11]) {
                this.entities[entityIndex * 12 + 11] = 0;
                ++this.entities[entityIndex * 12 + 10];
                if (this.entities[entityIndex * 12 + 10] >= this.actors[this.entities[entityIndex * 12 + 8]].getGroupTotal(this.entities[entityIndex * 12 + 9])) {
                    this.entities[entityIndex * 12 + 10] = 0;
                }
            }
        }

    }

    // 根据帧号动画数据绘制动作
    void drawCurrent(Graphics g, int entityIndex, int x, int y, int flags) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].drawGroup(g, this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10], x, y, flags);
        }

    }

    // 根据帧号动画数据绘制指定的动作
    void drawEntityPart(Graphics g, int entityIndex, int part, int x, int y, int flags) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].drawPart(g, part, x, y, flags);
        }

    }

    // 让对象获得帧矩形框
    public void getCurrentBounds(int[] rect, int entityIndex, int x, int y, int flags, int regionSet) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].computeGroupBounds(rect, this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10], 0, 0, flags, regionSet);
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }

    }

    // 返回对象在指定动作的动画数据中的矩形框
    public void getEntityPartBounds(int[] rect, int entityIndex, int part, int x, int y, int flags, int regionSet) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].computeRegionBounds(rect, part, 0, 0, flags, 0, 0, regionSet);
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }

    }

    public void setBulletSequence(int slot, int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < this.actors[this.bullets[slot * 9 + 5]].getGroupCount() && sequenceIndex != this.bullets[slot * 9 + 6]) {
            this.bullets[slot * 9 + 6] = (short) sequenceIndex;
            this.bullets[slot * 9 + 7] = 0;
            this.bullets[slot * 9 + 8] = 0;
        }

    }

    public boolean isBulletSequenceDone(int slot) {
        if (this.bullets[slot * 9 + 7] != this.actors[this.bullets[slot * 9 + 5]].getGroupTotal(this.bullets[slot * 9 + 6]) - 1) {
            return false;
        } else {
            int duration;
            if ((duration = this.actors[this.bullets[slot * 9 + 5]].getFrameDuration(this.bullets[slot * 9 + 6], this.bullets[slot * 9 + 7])) != 0 && this.bullets[slot * 9 + 8] != duration - 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    void advanceBulletFrame(int slot) {
        int duration;
        if (!this.paused && !this.showingTip &&
                this.actors[this.bullets[slot * 9 + 5]] != null && this.bullets[slot * 9 + 8] >= 0 &&
                (duration = this.actors[this.bullets[slot * 9 + 5]].getFrameDuration(this.bullets[slot * 9 + 6], this.bullets[slot * 9 + 7])) != 0) {
            ++this.bullets[slot * 9 + 8];
            if (duration <= this.bullets[slot * 9 + 8]) {
                this.bullets[slot * 9 + 8] = 0;
                ++this.bullets[slot * 9 + 7];
                if (this.bullets[slot * 9 + 7] >= this.actors[this.bullets[slot * 9 + 5]].getGroupTotal(this.bullets[slot * 9 + 6])) {
                    this.bullets[slot * 9 + 7] = 0;
                }
            }
        }

    }

    void drawBullet(Graphics g, int slot, int x, int y, int flags) {
        if (this.actors[this.bullets[slot * 9 + 5]] != null) {
            this.actors[this.bullets[slot * 9 + 5]].drawGroup(g, this.bullets[slot * 9 + 6], this.bullets[slot * 9 + 7], x, y, flags);
        }
    }

    void drawActorPart(Graphics g, int actorIndex, int part, int x, int y, int flags) {
        if (this.actors[actorIndex] != null) {
            this.actors[actorIndex].drawPart(g, part, x, y, flags);
        }

    }

    void drawActorPartAtOffset(Graphics g, int actorIndex, int part, int x, int y, int flags) {
        if (this.actors[actorIndex] != null) {
            this.actors[actorIndex].drawPart(g, part, x + offsetX, y + offsetY, flags);
        }

    }

    public void setPlayerSequence(int playerIndex, int sequenceIndex) {
        if (sequenceIndex >= 0
                && sequenceIndex < this.actors[this.players[playerIndex][14]].getGroupCount() && sequenceIndex != this.players[playerIndex][15]) {
            this.players[playerIndex][15] = sequenceIndex;
            this.players[playerIndex][16] = 0;
            this.players[playerIndex][17] = 0;
        }

    }

    void advancePlayerFrame(int playerIndex) {
        int duration;
        if (!this.paused && !this.showingTip &&
                this.actors[this.players[playerIndex][14]] != null && this.players[playerIndex][17] >= 0 &&
                (duration = this.actors[this.players[playerIndex][14]].getFrameDuration(this.players[playerIndex][15], this.players[playerIndex][16])) != 0) {
            ++this.players[playerIndex][17];
            if (duration <= this.players[playerIndex][17]) {
                this.players[playerIndex][17] = 0;
                ++this.players[playerIndex][16];
                if (this.players[playerIndex][16] >= this.actors[this.players[playerIndex][14]].getGroupTotal(this.players[playerIndex][15])) {
                    this.players[playerIndex][16] = 0;
                }
            }
        }

    }

    void drawPlayer(Graphics g, int playerIndex, int x, int y, int flags) {
        if (this.actors[this.players[playerIndex][14]] != null) {
            this.actors[this.players[playerIndex][14]].drawGroup(g, this.players[playerIndex][15], this.players[playerIndex][16], x, y, flags);
        }
    }

    void drawPlayerPart(Graphics g, int playerIndex, int part, int x, int y, int flags) {
        if (this.actors[this.players[playerIndex][14]] != null) {
            this.actors[this.players[playerIndex][14]].drawPart(g, part, x, y, flags);
        }
    }

    public void getPlayerBounds(int[] rect, int playerIndex, int x, int y, int flags, int regionSet) {
        if (this.actors[this.players[playerIndex][14]] != null) {
            this.actors[this.players[playerIndex][14]].computeGroupBounds(rect, this.players[playerIndex][15], this.players[playerIndex][16], 0, 0, flags, regionSet);
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }

    }

    void drawBackdrop(Graphics g, int x, int y) {
        if (this.actors[10] != null) {
            this.actors[10].drawGroup(g, 0, this.backdropFrame, x, y, 0);
        }
    }

    void advanceBackdrop() {
        int duration;
        if (!paused
                && !showingTip
                && actors[10] != null
                && backdropTimer >= 0
                && ((duration = actors[10].getFrameDuration(0, backdropFrame)) != 0)) {
            ++backdropTimer;
            if (duration <= backdropTimer) {
                backdropTimer = 0;
                ++backdropFrame;
                if (backdropFrame >= actors[10].getGroupTotal(0)) {
                    backdropFrame = 0;
                }
            }
        }
    }

    public void setPendingTrack(int trackId) {
        this.pendingTrack = trackId;
    }

    public void stopIfPlaying() {
        if (currentTrack >= 0) {
            stopMusic();
        }
    }

    public void stopMusic() {
        try {
            if (currentTrack != -1) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    player.deallocate();
                } else if (player.getState() == Player.REALIZED) {
                    player.prefetch();
                }
            }

            System.gc();
            currentTrack = -1;
        } catch (Exception e) {
        }

    }

    // 播放背景音乐
    public void playMusic(int trackId) {
        try {
            if (soundLevel > 0) {
                if (player != null) {
                    if (player.getState() == Player.STARTED) {
                        player.stop();
                        player.deallocate();
                        player.close();
                        player = null;
                    } else {
                        player.close();
                        player = null;
                    }
                }

                System.gc();
                player = Manager.createPlayer(getClass().getResourceAsStream("/s" + trackId), "audio/midi");
                player.realize();
                player.prefetch();
                if ((trackId < 4 || trackId > 9) && trackId != 19) {
                    player.addPlayerListener(this);
                } else {
                    player.setLoopCount(-1);
                }

                musicStopped = false;
                applyVolume();
                player.start();
                currentTrack = pendingTrack;
            }

            pendingTrack = -1;
        } catch (Exception e) {
        }

    }

    public void playerUpdate(Player player, String eventType, Object eventData) {
        if (player == this.player) {
            if (eventType == PlayerListener.END_OF_MEDIA) {
                if (currentTrack >= 13
                        && currentTrack <= 18
                        && pendingTrack == -1
                        && screenState == STATE_GAMEPLAY) {
                    setPendingTrack(stageSongs[stageIndex]);
                } else if (currentTrack == 0 || currentTrack == 1 || currentTrack == 2
                        || currentTrack == 11) {
                    musicStopped = true;
                }

            }
        }
    }

    public void applyVolume() {
        if (this.soundLevel != 0) {
            try {
                ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.soundLevel * 100 / 3);
            } catch (Exception e) {
            }

        }
    }

    public GameCanvas(Contra_I game) {
        this.frameDelay = 70L;
        this.midlet = game;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        if (canvasWidth >= GAME_LOGICAL_WIDTH) {
            offsetX = (canvasWidth - GAME_LOGICAL_WIDTH) / 2;
        } else {
            offsetX = 0;
        }

        if (canvasHeight >= GAME_LOGICAL_HEIGHT) {
            offsetY = (canvasHeight - GAME_LOGICAL_HEIGHT) / 2;
        } else {
            offsetY = 0;
        }

        firstPaint = true;
        needsInit = true;
        random = new Random(System.currentTimeMillis());
        if (controller == null) {
            controller = new ScreenManager(game, this);
        }
    }

    private void resetState() {
        lastFrameTime = System.currentTimeMillis();
        screenState = STATE_INTRO;
        firstFrame = true;
        stateTimer = 0;
        animFrame = 0;
        currentTrack = -1;
        pendingTrack = -1;

        this.clipGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void run() {
        while (true) {
            if (this.exitRequested) {
                this.midlet.notifyDestroyed();
                return;
            }

            if (Contra_I.paused) {
                handleGameState();
                Contra_I.paused = false;
            }
            this.repaint();
            if (!firstPaint) {
                serviceRepaints();
            }
        }
    }

    public void showNotify() {
        handleGameState();
    }

    public void hideNotify() {
        handleGameState();
    }

    public void keyPressed(int keyCode) {
        int mask;
        if (this.controller != null &&
                (this.screenState == STATE_SPLASH
                        || this.screenState == STATE_VISIT_PROMPT
                        || this.screenState == STATE_CONFIRM_EXIT
                        || this.screenState == STATE_MORE_GAMES
                        || this.screenState == STATE_CONFIRM_MENU)) {
            switch (keyCode) {
                case -7:
                    this.controller.rightSoftPressed = true;
                    break;
                case -6:
                    this.controller.leftSoftPressed = true;
            }

        } else {
            mask = this.mapKeyToMask(keyCode);
            this.heldKeys |= mask;

        }
    }

    public void keyReleased(int keyCode) {
        int mask = this.mapKeyToMask(keyCode);
        this.heldKeys &= ~mask;
    }

    // 将按键码转换为按键位掩码
    private int mapKeyToMask(int keyCode) {
        int mask = 0;

        switch (keyCode) {
            case KEY_STAR:
                mask = 64;
                break;
            case KEY_NUM0:
                mask = 32;
                break;
            case KEY_NUM1:
                mask = 5;
                break;
            case KEY_NUM2:
                mask = 1;
                break;
            case KEY_NUM3:
                mask = 9;
                break;
            case KEY_NUM4:
                mask = 4;
                break;
            case KEY_NUM5:
                mask = 16;
                break;
            case KEY_NUM6:
                mask = 8;
                break;
            case KEY_NUM7:
                mask = 6;
                break;
            case KEY_NUM8:
                mask = 2;
                break;
            case KEY_NUM9:
                mask = 10;
                break;
            case KEY_POUND:
                mask = 128;
                break;
            case -7:
                mask = 512;
                break;
            case -6:
                mask = 256;
                break;
            default:
                switch (this.getGameAction(keyCode)) {
                    case UP:
                        mask = 1;
                        break;
                    case LEFT:
                        mask = 4;
                        break;
                    case RIGHT:
                        mask = 8;
                        break;
                    case DOWN:
                        mask = 2;
                        break;
                    case FIRE:
                        mask = 16;
                }
        }

        return mask;
    }

    public void pointerPressed(int x, int y) {
        if (x <= TOUCH_AREA_LEFT_END && y >= TOUCH_AREA_TOP) {
            this.keyPressed(-6);
        }

        if (x >= TOUCH_AREA_RIGHT_START && y >= TOUCH_AREA_TOP) {
            this.keyPressed(-7);
        }

        if (this.screenState == STATE_GAMEPLAY) {
            if (x > TOUCH_SWAP_AREA_LEFT + offsetX
                    && x < TOUCH_BOMB_AREA_LEFT + offsetX
                    && y < TOUCH_TOP_AREA_BOTTOM + offsetY) {
                this.keyPressed(KEY_STAR);
            } else if (x > TOUCH_BOMB_AREA_LEFT + offsetX
                    && y < TOUCH_TOP_AREA_BOTTOM + offsetY) {
                this.keyPressed(KEY_POUND);
            }
        }

    }

    public void pointerReleased(int x, int y) {
        if (x <= TOUCH_AREA_LEFT_END && y >= TOUCH_AREA_TOP) {
            this.keyReleased(-6);
        }

        if (x >= TOUCH_AREA_RIGHT_START && y >= TOUCH_AREA_TOP) {
            this.keyReleased(-7);
        }

    }

    public boolean isKeyHeld(int mask, boolean consume) {
        if ((this.heldKeys & mask) != 0) {
            if (consume) {
                this.heldKeys &= ~mask;
            }

            return true;
        } else {
            return false;
        }
    }

    public void clearKeys() {
        this.heldKeys = 0;
    }

    // 游戏保存
    public void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
            byte[] data = new byte[18];
            data[0] = 1;
            data[1] = (byte) ((bestScore >> 24) & '\u00ff');
            data[2] = (byte) ((bestScore >> 16) & '\u00ff');
            data[3] = (byte) ((bestScore >> 8) & '\u00ff');
            data[4] = (byte) (bestScore & '\u00ff');
            data[5] = (byte) unlockedStages;
            data[6] = (byte) soundLevel;
            data[7] = (byte) bestStages;
            data[8] = (byte) ((bestTime >> 24) & 255);
            data[9] = (byte) ((bestTime >> 16) & 255);
            data[10] = (byte) ((bestTime >> 8) & 255);
            data[11] = (byte) (bestTime & 255);
            data[12] = (byte) (tipsShown[0] ? 1 : 0);
            data[13] = (byte) (tipsShown[1] ? 1 : 0);
            data[14] = (byte) (tipsShown[2] ? 1 : 0);
            data[15] = (byte) (tipsShown[3] ? 1 : 0);
            data[16] = (byte) (tipsShown[4] ? 1 : 0);
            data[17] = (byte) (tipsShown[5] ? 1 : 0);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    // 游戏读档
    public void loadSettings() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(RECORD_STORE_NAME, true)).getNumRecords() == 0) {
                bestScore = 20000;
                unlockedStages = 1;
                bestStages = 0;
                bestTime = 0;
                store.addRecord(new byte[]{ '\u0001', '\u0000', '\u0000', 'N', ' ', '\u0001', '\u0001', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000'}, 0, 18);

                store.closeRecordStore();
            } else {
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                bestScore = ((data[1] & 255) << 24) + ((data[2] & 255) << 16) + ((data[3] & 255) << 8) + (data[4] & 255);
                unlockedStages = data[5];
                bestStages = data[7];
                bestTime = ((data[8] & 255) << 24) + ((data[9] & 255) << 16) + ((data[10] & 255) << 8) + (data[11] & 255);
                tipsShown[0] = data[12] == 1;
                tipsShown[1] = data[13] == 1;
                tipsShown[2] = data[14] == 1;
                tipsShown[3] = data[15] == 1;
                tipsShown[4] = data[16] == 1;
                tipsShown[5] = data[17] == 1;
            }
        } catch (Exception e) {
        }
    }

    /*
     * Runs a portrait game screen as one state machine inside paint. Each repaint reads
     * screenState, draws one frame for that state, moves its timers and game logic on, and may
     * switch screenState and set firstFrame so that the next frame runs the new state's one-time
     * setup. The 240x320 layout is centred through offsetX and offsetY, and the playfield is
     * translated 40 pixels down below the HUD strip. Negative states hand drawing and button
     * results to the ScreenManager through its loaded, leftSoftPressed and rightSoftPressed flags.
     * Each frame ends by busy-waiting until frameDelay milliseconds have passed since the previous
     * one.
     */
    /**
     * Runs one complete frame for the current screenState. Any exception skips the rest of the
     * frame, frame counting and the wait included.
     */
    public void paint(Graphics g) {
        try {
            this.clipGraphics = g;
            clipGraphics.setFont(font);
            // Same object as clipGraphics; the playfield code translates it and must reset the
            // translation before HUD drawing.
            screenGraphics = clipGraphics;
            if (firstPaint) {
                firstPaint = false;
            }
            // Runs on the first frame only, before any state code reads data that resetState
            // prepares.
            if (needsInit) {
                resetState();
                needsInit = false;
            }
            // Queued music starts here, before drawing, after the current music is stopped.
            if (pendingTrack >= 0) {
                stopMusic();
                playMusic(pendingTrack);
            }
            canvasWidth = getWidth();
            canvasHeight = getHeight();
            // The controller keeps its own copy of the size for its own drawing.
            controller.screenWidth = getWidth();
            controller.screenHeight = getHeight();
            // Centres the 240-wide layout; e.g. width 320 gives (320 - 240) / 2 = 40, and narrower
            // screens draw from 0.
            if (canvasWidth >= GAME_LOGICAL_WIDTH) {
                offsetX = (canvasWidth - GAME_LOGICAL_WIDTH) / 2;
            } else {
                offsetX = 0;
            }
            // Centres the 320-high layout in the same way; e.g. height 400 gives 40.
            if (canvasHeight >= GAME_LOGICAL_HEIGHT) {
                offsetY = (canvasHeight - GAME_LOGICAL_HEIGHT) / 2;
            } else {
                offsetY = 0;
            }
            // A landscape canvas gets only a black screen and two centred lines of text; the
            // return also skips frameCount and the frame wait.
            if (getWidth() > getHeight()) {
                clipGraphics.setColor(0, 0, 0);
                clipGraphics.fillRect(0, 0, getWidth(), getHeight());
                clipGraphics.setColor(255, 255, 255);
                clipGraphics.drawString("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u6a21\u5f0f,",
                        (getWidth() - font.stringWidth("\u672c\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\u6a21\u5f0f,"))
                        / 2, getHeight() / 2 - fontHeight, 0);
                clipGraphics.drawString("\u8bf7\u5728\u7ad6\u5c4f\u6a21\u5f0f\u4e0b\u6e38\u620f!",
                        (getWidth() - font.stringWidth("\u8bf7\u5728\u7ad6\u5c4f\u6a21\u5f0f\u4e0b\u6e38\u620f!")) / 2,
                        getHeight() / 2, 0);
                return;
            }
            // States 9 and 10 clear to white, all others to black.
            if (screenState != 9 && screenState != 10) {
                clipGraphics.setColor(0, 0, 0);
            } else {
                clipGraphics.setColor(255, 255, 255);
            }
            // Clip and background cover the whole canvas.
            clipGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            clipGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
            switch (screenState) {
                // Dialog states -105 to -102 share one pattern: the first frame loads the dialog's
                // images, sets loaded and clears both result flags, then later frames draw the
                // dialog and act on leftSoftPressed or rightSoftPressed. Clearing loaded on the way
                // out makes the next visit load again.
                case STATE_CONFIRM_MENU:
                    if (!controller.loaded) {
                        controller.loaded = true;
                        controller.loadDialogImages();
                        controller.rightSoftPressed = false;
                        controller.leftSoftPressed = false;
                        break;
                    }
                    controller.drawConfirmMenu(clipGraphics);
                    // leftSoftPressed unloads the images and clears loaded without changing
                    // screenState.
                    if (controller.leftSoftPressed) {
                        controller.leftSoftPressed = false;
                        controller.releaseImages();
                        controller.loaded = false;
                        break;
                    }
                    // rightSoftPressed leaves the dialog for play, state 7.
                    if (controller.rightSoftPressed) {
                        controller.rightSoftPressed = false;
                        screenState = STATE_GAMEPLAY;
                        controller.releaseImages();
                        controller.loaded = false;
                    }
                    break;
                // leftSoftPressed saves, marks the exit and opens controller.url; rightSoftPressed
                // returns to the title.
                case STATE_VISIT_PROMPT:
                    if (!controller.loaded) {
                        controller.loaded = true;
                        controller.loadConfirmImages();
                        controller.rightSoftPressed = false;
                        controller.leftSoftPressed = false;
                        break;
                    }
                    controller.drawVisitPrompt(clipGraphics);
                    if (controller.leftSoftPressed) {
                        controller.leftSoftPressed = false;
                        // The exit flag is set and saveSettings runs before the URL is opened.
                        exitRequested = true;
                        holdJump = false;
                        saveSettings();
                        controller.openUrl(controller.url);
                        break;
                    }
                    if (controller.rightSoftPressed) {
                        controller.rightSoftPressed = false;
                        screenState = 1;
                        controller.releaseImages();
                        controller.loaded = false;
                    }
                    break;
                // Game images are released first, since every way out of this dialog sets
                // exitRequested.
                case STATE_MORE_GAMES:
                    if (!controller.loaded) {
                        releaseResources();
                        controller.loaded = true;
                        controller.prepareExitDialog();
                        controller.rightSoftPressed = false;
                        controller.leftSoftPressed = false;
                        break;
                    }
                    controller.drawMoreGames(clipGraphics);
                    // leftSoftPressed opens the URL after saving; rightSoftPressed only ends the
                    // game after saving.
                    if (controller.leftSoftPressed) {
                        controller.leftSoftPressed = false;
                        exitRequested = true;
                        holdJump = false;
                        saveSettings();
                        controller.openUrl(controller.url);
                        break;
                    }
                    if (controller.rightSoftPressed) {
                        controller.rightSoftPressed = false;
                        exitRequested = true;
                        holdJump = false;
                        saveSettings();
                    }
                    break;
                // leftSoftPressed moves to dialog -103 with loaded cleared, so that dialog loads
                // its own images on the next frame.
                case STATE_CONFIRM_EXIT:
                    if (!controller.loaded) {
                        controller.loaded = true;
                        controller.loadBackImages();
                        controller.rightSoftPressed = false;
                        controller.leftSoftPressed = false;
                        break;
                    }
                    controller.drawConfirmExit(clipGraphics);
                    if (controller.leftSoftPressed) {
                        controller.leftSoftPressed = false;
                        screenState = STATE_MORE_GAMES;
                        controller.loaded = false;
                        break;
                    }
                    // rightSoftPressed clears loaded without changing state, so the next frame
                    // loads this dialog's images again.
                    if (controller.rightSoftPressed) {
                        controller.rightSoftPressed = false;
                        controller.loaded = false;
                    }
                    break;
                // Runs the controller's own sequence until it reports finished, then hands over to
                // the logo state 9.
                case STATE_SPLASH:
                    if (!controller.finished) {
                        controller.runState(clipGraphics);
                        // In the controller's state 2, leftSoftPressed selects soundLevel 2 and
                        // rightSoftPressed selects 0; both set soundAnswered.
                        if (controller.state == 2) {
                            if (controller.leftSoftPressed) {
                                controller.leftSoftPressed = false;
                                soundLevel = 2;
                                controller.soundAnswered = true;
                                break;
                            }
                            if (controller.rightSoftPressed) {
                                controller.rightSoftPressed = false;
                                soundLevel = 0;
                                controller.soundAnswered = true;
                            }
                        }
                        break;
                    }
                    screenState = 9;
                    firstFrame = true;
                    break;
                // Entry state: moves straight on to -101 on the next frame.
                case STATE_INTRO:
                    screenState = STATE_SPLASH;
                    firstFrame = true;
                    break;
                // Title menu. The first frame saves data, queues song 0, frees images from slot 10
                // up, loads menu images 0–9 and resets a new game: 10 lives, 3 bombs, score 0, no
                // weapons, and a cleared cheat.
                case 1: {
                    if (firstFrame) {
                        saveSettings();
                        setPendingTrack(0);
                        releaseResources();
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
                        players[activePlayer][0] = 10;
                        score = 0;
                        resetPlayer = true;
                        nextStage = false;
                        weaponSlot = 0;
                        weapons[0] = 0;
                        weapons[1] = 0;
                        players[activePlayer][13] = 3;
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
                        clipGraphics.drawImage(images[2], offsetX + 0,
                                offsetY + (11 + (-images[2].getHeight() - 11) * (drop - stateTimer) / drop), 20);
                    } else if (stateTimer <= drop + scroll) {
                        clipGraphics.drawImage(images[2], offsetX + 0, offsetY + 6, 20);
                        drawSpriteAtOffsetClipped(clipGraphics, 3, 0, 108, 0, 0, 240,
                                images[3].getHeight() * (stateTimer - drop) / scroll, 0);
                    } else if (stateTimer <= drop + scroll + rise) {
                        clipGraphics.drawImage(images[2], offsetX + 0, offsetY + 6, 20);
                        clipGraphics.drawImage(images[3], offsetX + 0, offsetY + 108, 20);
                        clipGraphics.drawImage(images[4], offsetX + 0,
                                offsetY + (253 + 67 * (drop + scroll + rise - stateTimer) / rise), 20);
                        drawSpriteAtOffset(clipGraphics, 6, 180, 261 + 67 * (drop + scroll + rise - stateTimer) / rise, 0, 0,
                                19, 16, 0);
                        drawSpriteAtOffset(clipGraphics, 6, 41, 261 + 67 * (drop + scroll + rise - stateTimer) / rise, 0, 0,
                                19, 16, 2);
                        drawSpriteAtOffset(clipGraphics, 5, 85, 260 + 67 * (drop + scroll + rise - stateTimer) / rise, 0,
                                18 * menuIndex, 72, 18, 0);
                    } else {
                        clipGraphics.drawImage(images[2], offsetX + 0, offsetY + 6, 20);
                        clipGraphics.drawImage(images[3], offsetX + 0, offsetY + 108, 20);
                        drawSpriteAtOffsetClipped(clipGraphics, 3, -1,
                                108 + (stateTimer - drop - scroll - rise) % images[3].getHeight(), 0,
                                (stateTimer - drop - scroll - rise) % images[3].getHeight(), 240, 1, 0);
                        drawSpriteAtOffsetClipped(clipGraphics, 3, -2,
                                108 + (stateTimer - drop - scroll - rise + 1) % images[3].getHeight(), 0,
                                (stateTimer - drop - scroll - rise + 1) % images[3].getHeight(), 240, 1, 0);
                        drawSpriteAtOffsetClipped(clipGraphics, 3, -1,
                                108 + (stateTimer - drop - scroll - rise + 2) % images[3].getHeight(), 0,
                                (stateTimer - drop - scroll - rise + 2) % images[3].getHeight(), 240, 1, 0);
                        clipGraphics.drawImage(images[4], offsetX + 0, offsetY + 258, 20);
                        // A held left or right key moves that arrow 5 pixels outward for as long
                        // as it is held.
                        int rightShift = 0;
                        if (isKeyHeld(8, false)) {
                            rightShift = 5;
                        }
                        int leftShift = 0;
                        if (isKeyHeld(4, false)) {
                            leftShift = -5;
                        }
                        drawSpriteAtOffset(clipGraphics, 6, 180 + rightShift, 266, 0, 0, 19, 16, 0);
                        drawSpriteAtOffset(clipGraphics, 6, 41 + leftShift, 266, 0, 0, 19, 16, 2);
                        // Entry 2 shows the locked label from row 144 until all 8 stages are open;
                        // entry 3 adds the sound-level icon beside its label.
                        if (menuIndex == 2 && unlockedStages != 8) {
                            drawSpriteAtOffset(clipGraphics, 5, 85, 265, 0, 144, 72, 18, 0);
                        } else if (menuIndex == 3) {
                            drawSpriteAtOffset(clipGraphics, 5, 85, 265, 0, 18 * menuIndex, 72, 18, 0);
                            // (3 - soundLevel) * 18 picks the icon column, so level 3 uses column
                            // 0 and level 0 column 54.
                            drawSpriteAtOffset(clipGraphics, 5, 139, 265, 0 + (3 - soundLevel) * 18, 126, 18, 18, 0);
                        } else {
                            drawSpriteAtOffset(clipGraphics, 5, 85, 265, 0, 18 * menuIndex, 72, 18, 0);
                        }
                        clipGraphics.drawImage(images[7], offsetX + 0, offsetY + 300, 20);
                    }
                    // Menu input is accepted only after the intro; during the intro, key 16 jumps
                    // stateTimer to 67 to finish it.
                    if (stateTimer > drop + scroll + rise) {
                        // When isKeyHeld reports the expected key the count advances; when another
                        // key is down it drops to 0 and the first key of the sequence is tested
                        // again in the same frame; a frame with no key keeps it. The check runs
                        // before the left/right step, which gets the keys it leaves. After ten
                        // matches the flag stays set until a game starts.
                        if (!cheatActive) {
                            if (isKeyHeld(cheatKeys[cheatProgress], true)) {
                                cheatProgress++;
                                if (cheatProgress == 10) {
                                    cheatActive = true;
                                    cheatProgress = 0;
                                }
                            } else if (heldKeys != 0) {
                                cheatProgress = 0;
                                if (isKeyHeld(cheatKeys[cheatProgress], true)) {
                                    cheatProgress++;
                                }
                            }
                        }
                        if (isKeyHeld(4, true)) {
                            // Adding 6 (7 - 1) keeps the modulo non-negative, so left from 0 gives
                            // 6; while entry 2 is locked one more step skips it, e.g. left from 3
                            // lands on 1.
                            menuIndex = (menuIndex + 7 - 1) % 7;
                            if (menuIndex == 2 && unlockedStages != 8) {
                                menuIndex--;
                            }
                        } else if (isKeyHeld(8, true)) {
                            // Right from 1 gives 2, which becomes 3 while entry 2 is locked.
                            menuIndex = (menuIndex + 1) % 7;
                            if (menuIndex == 2 && unlockedStages != 8) {
                                menuIndex++;
                            }
                        }
                        // Key 16 acts on the highlighted entry.
                        if (isKeyHeld(16, true)) {
                            if (menuIndex == 0) {
                                // A cheat entered on the title starts the game with 30 lives
                                // instead of 10, and the flag is used up.
                                if (cheatActive) {
                                    players[activePlayer][0] = 30;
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
                                screenState = STATE_VISIT_PROMPT;
                            } else if (menuIndex == 6) {
                                stopMusic();
                                screenState = 14;
                            }
                        }
                    } else if (isKeyHeld(16, true)) {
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
                    if (isKeyHeld(512, true)) {
                        screenState = 1;
                    }
                    clipGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    clipGraphics.drawImage(images[9], offsetX + (GAME_LOGICAL_WIDTH - images[9].getWidth()) / 2, offsetY + 44, 20);
                    drawSpriteAtOffset(clipGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    break;
                // Score screen with two choices. The first frame queues song 1 and loads the
                // images it draws, since it can follow play where other slots were freed.
                case 5:
                    if (firstFrame) {
                        animFrame = 0;
                        setPendingTrack(1);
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
                    if (isKeyHeld(1, true)) {
                        menuCursor = (menuCursor + 2 - 1) % 2;
                    } else if (isKeyHeld(2, true)) {
                        menuCursor = (menuCursor + 1) % 2;
                    } else if ((isKeyHeld(16, true) || isKeyHeld(256, true)) && (musicStopped || stateTimer > 100)) {
                        // A fresh run resets lives to 10, bombs to 3, score and weapons, and
                        // enters stage select without free choice at the current stageIndex.
                        if (menuCursor == 0) {
                            screenState = 11;
                            freeSelect = false;
                            stageCount = 0;
                            players[activePlayer][0] = 10;
                            score = 0;
                            resetPlayer = true;
                            nextStage = false;
                            weaponSlot = 0;
                            weapons[0] = 0;
                            weapons[1] = 0;
                            players[activePlayer][13] = 3;
                            firstFrame = true;
                        } else if (menuCursor == 1) {
                            screenState = 1;
                            firstFrame = true;
                        }
                    }
                    stateTimer++;
                    animFrame = (animFrame + 1) % 8;
                    clipGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 81, 20);
                    drawSpriteAtOffset(clipGraphics, 11, 70, 124, 48, 36, 24, 11, 0);
                    drawNumber(score, 115, 126, 7, 28, 6, 8);
                    drawSpriteAtOffset(clipGraphics, 11, 70, 138, 72, 36, 35, 11, 0);
                    drawNumber(bestScore, 115, 140, 7, 28, 6, 8);
                    drawSpriteAtOffset(clipGraphics, 30, 80, 102, 0, 0, 81, 14, 0);
                    drawSpriteAtOffset(clipGraphics, 30, 80, 180, 0, 14, 81, 14, 0);
                    drawSpriteAtOffset(clipGraphics, 30, 80, 220, 0, 28, 81, 14, 0);
                    // The cursor image moves 40 pixels per choice: y 180 or 220.
                    clipGraphics.drawImage(images[15], offsetX + 58, offsetY + (180 + menuCursor * 40), 20);
                    drawSpriteAtOffset(clipGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                    break;
                // Play frame. The order matters: input and player-state changes, background layers,
                // the stage-clear script, spawnDueEntries, spawnEnemies and spawnRoomWalkers,
                // sprites and effects, boss triggers, state transitions, then the translation is
                // reset and borders, HUD and overlays are drawn in canvas coordinates, and
                // stepShake runs last.
                case STATE_GAMEPLAY: {
                    viewX = offsetX;
                    viewY = offsetY + 40;
                    // translate is relative, so subtracting the current translation sets it
                    // absolutely to the playfield origin plus the shake offset.
                    screenGraphics.translate(viewX + bgOffsetX - screenGraphics.getTranslateX(),
                            viewY + bgOffsetY - screenGraphics.getTranslateY());
                    // A tip is dismissed by key 256 or 512: input is cleared, the tip image is
                    // dropped and saveSettings runs.
                    if (showingTip && (isKeyHeld(256, false) || isKeyHeld(512, false))) {
                        clearKeys();
                        showingTip = false;
                        if (images[27] != null) {
                            images[27] = null;
                        }
                        System.gc();
                        saveSettings();
                    }
                    // Pausing stops music and resets the pause list; it is not possible after the
                    // stage is cleared.
                    if (!stageClear && !paused && isKeyHeld(256, true)) {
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
                                if (isKeyHeld(1, true)) {
                                    pauseCursor = (pauseCursor + 5 - 1) % 5;
                                } else if (isKeyHeld(2, true)) {
                                    pauseCursor = (pauseCursor + 1) % 5;
                                }
                                // On the sound row, left and right step soundLevel down or up with
                                // wrap, each change saved at once.
                                if (pauseCursor == 1) {
                                    if (isKeyHeld(4, true)) {
                                        soundLevel = (soundLevel - 1 + 4) % 4;
                                        if (soundLevel == 0) {
                                            stopMusic();
                                            musicStopped = true;
                                        } else {
                                            startMusic();
                                        }
                                        saveSettings();
                                    } else if (isKeyHeld(8, true)) {
                                        soundLevel = (soundLevel + 1) % 4;
                                        if (soundLevel == 0) {
                                            stopMusic();
                                            musicStopped = true;
                                        } else {
                                            startMusic();
                                        }
                                        saveSettings();
                                    }
                                }
                                // Without key 16 or 256 only key 512 can act, and it resumes;
                                // otherwise the highlighted row acts.
                                if (!isKeyHeld(16, true) && !isKeyHeld(256, true)) {
                                    if (isKeyHeld(512, true)) {
                                        // Resume requeues the stage song, then song 19 in a kind-4
                                        // room of stages 1 and 3.
                                        setPendingTrack(stageSongs[stageIndex]);
                                        if ((stageIndex == 1 || stageIndex == 3) && tileMap[scrollX] == 4) {
                                            setPendingTrack(19);
                                        }
                                        screenState = STATE_GAMEPLAY;
                                        paused = false;
                                    }
                                    break;
                                }
                                // Row 0 resumes in the same way as key 512.
                                if (pauseCursor == 0) {
                                    setPendingTrack(stageSongs[stageIndex]);
                                    if ((stageIndex == 1 || stageIndex == 3) && tileMap[scrollX] == 4) {
                                        setPendingTrack(19);
                                    }
                                    screenState = STATE_GAMEPLAY;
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
                                    saveSettings();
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
                                if (!isKeyHeld(512, true) && !isKeyHeld(256, true) && !isKeyHeld(16, true)) {
                                    break;
                                }
                                pauseSubState = 0;
                                images[9] = null;
                                break;
                            // Key 256 confirms a return to the title, which runs the title's
                            // new-game setup; key 512 goes back to the list.
                            case 2:
                                if (isKeyHeld(256, true)) {
                                    screenState = 1;
                                    firstFrame = true;
                                    paused = false;
                                }
                                if (isKeyHeld(512, true)) {
                                    pauseSubState = 0;
                                }
                                break;
                            // Key 256 confirms leaving through dialog -103; key 512 goes back to
                            // the list.
                            case 3:
                                if (isKeyHeld(256, true)) {
                                    screenState = STATE_MORE_GAMES;
                                }
                                if (isKeyHeld(512, true)) {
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
                        if (players[activePlayer][3] < 6 && !stageClear) {
                            if (isKeyHeld(64, true)) {
                                weaponSlot = (weaponSlot + 1) % 2;
                                players[activePlayer][8] = weapons[weaponSlot];
                            } else if (isKeyHeld(128, true) && players[activePlayer][13] > 0) {
                                // A bomb needs a stock above 0: the flash runs for 3 frames,
                                // clearEnemies(2) is called, one bomb is spent and a quake starts.
                                flashTimer = 3;
                                clearEnemies(2);
                                players[activePlayer][13]--;
                                startShake(1, 4, 0);
                            }
                        }
                        // State 2 moves the player down 8 per frame while the mode-1 terrain check
                        // is negative and no conveyor pushes; below y 240 it becomes state 6 with
                        // timer 1. A non-negative even result keeps state 2, or gives state 4 when
                        // it is 4; an odd result, or any result while index 12 is 0 or above,
                        // gives state 0.
                        if (players[activePlayer][3] == 2) {
                            int tile;
                            // Stage index 2 passes scrollX plus y, then x; the others pass scrollX
                            // snapped down to a multiple of 8 plus x, then y. Example: scrollX 100
                            // and x 60 give 96 + 60 = 156.
                            if (stageIndex == 2) {
                                tile = getTileType(scrollX + players[activePlayer][2], players[activePlayer][1], 1, -1, -1);
                            } else {
                                tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                        players[activePlayer][2], 1, -1, -1);
                            }
                            if (tile < 0 && players[activePlayer][12] <= -1) {
                                players[activePlayer][2] += 8;
                                if (players[activePlayer][2] >= 240) {
                                    players[activePlayer][3] = 6;
                                    players[activePlayer][6] = 1;
                                }
                            } else if (tile % 2 != 1 && players[activePlayer][12] <= -1) {
                                if (tile == 4) {
                                    players[activePlayer][3] = 4;
                                }
                            } else {
                                players[activePlayer][3] = 0;
                            }
                        } else if (players[activePlayer][3] == 3) {
                            // State 3: the timer rises through 1–9 and the player goes up 8 per
                            // frame while it is below 8, then hangs at 8 and 9; from 10 on it
                            // falls like state 2, or in rooms until the floor. A jump starting at
                            // timer 1 rises 7 frames, 56 pixels.
                            if (players[activePlayer][6] <= 9) {
                                if (players[activePlayer][6] < 8) {
                                    // Stage 2 keeps y at 120 or more by moving the view instead:
                                    // once y is below 120, scrollX drops 8 while it is above
                                    // stageLength, 0.
                                    if (stageIndex == 2) {
                                        if (players[activePlayer][2] >= 120) {
                                            players[activePlayer][2] -= 8;
                                        } else if (scrollX > stageLength[stageIndex]) {
                                            scrollX -= 8;
                                        }
                                    } else if (stageIndex != 5 && stageIndex != 6) {
                                        // Stages 5 and 6 rise only while the mode-4 terrain check
                                        // does not return 2.
                                        players[activePlayer][2] -= 8;
                                    } else if (getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                            players[activePlayer][2], 4, -1, -1) != 2) {
                                        players[activePlayer][2] -= 8;
                                    }
                                }
                                players[activePlayer][6]++;
                            } else if (stageIndex != 1 && stageIndex != 3) {
                                // Falling after the hang uses the same rules as state 2, outside
                                // rooms only.
                                int tile;
                                if (stageIndex == 2) {
                                    tile = getTileType(scrollX + players[activePlayer][2], players[activePlayer][1], 1,
                                            -1, -1);
                                } else {
                                    tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                            players[activePlayer][2], 1, -1, -1);
                                }
                                if (tile < 0 && players[activePlayer][12] <= -1) {
                                    players[activePlayer][2] += 8;
                                    if (players[activePlayer][2] >= 240) {
                                        players[activePlayer][3] = 6;
                                        players[activePlayer][6] = 1;
                                    }
                                } else if (tile % 2 != 1 && players[activePlayer][12] <= -1) {
                                    if (tile == 4) {
                                        players[activePlayer][3] = 4;
                                    }
                                } else {
                                    players[activePlayer][3] = 0;
                                }
                            } else if (players[activePlayer][2] >= 176 + tileMap[scrollX] / 4 * 40) {
                                // In rooms the fall ends at the floor: 176 in kinds 0–3 and 216 in
                                // kind 4, since terrain / 4 * 40 is 0 or 40.
                                players[activePlayer][3] = 0;
                                players[activePlayer][6] = 0;
                            } else {
                                players[activePlayer][2] += 8;
                            }
                        } else if (players[activePlayer][3] == 6) {
                            // State 6: outside rooms the player drifts 4 pixels per frame opposite
                            // to its facing unless the terrain check returns 30, rising through
                            // the world scroll like walking right when facing 1.
                            if (stageIndex != 1 && stageIndex != 3) {
                                int tile;
                                if (stageIndex == 2) {
                                    tile = getTileType(scrollX + players[activePlayer][2], players[activePlayer][1], 1,
                                            players[activePlayer][4], -1);
                                } else {
                                    tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                            players[activePlayer][2], 1, players[activePlayer][4], -1);
                                }
                                if (tile != 30) {
                                    // Facing 0 is the direction of larger x, set by key 8, so this
                                    // moves toward smaller x, stopping at x 16.
                                    if (players[activePlayer][4] == 0) {
                                        if (players[activePlayer][1] > 16) {
                                            players[activePlayer][1] -= 4;
                                        }
                                    } else if (stageIndex == 2) {
                                        if (players[activePlayer][1] < 224) {
                                            players[activePlayer][1] += 4;
                                        }
                                    } else if (players[activePlayer][1] < 120) {
                                        players[activePlayer][1] += 4;
                                    } else if (scrollX < stageLength[stageIndex]) {
                                        scrollX += 4;
                                    } else if (players[activePlayer][1] < 208) {
                                        players[activePlayer][1] += 4;
                                    }
                                }
                            }
                            // On the first frame of state 6 with no lives left, playerAlive is
                            // cleared.
                            if (players[activePlayer][6] == 1 && players[activePlayer][0] == 0) {
                                playerAlive = false;
                            }
                            // Outside rooms: up 8 at timers 1 and 2, still at 3 and 4, then down 8
                            // per frame until an odd terrain result gives state 7, or past y 264
                            // sets resetPlayer and calls respawnPlayer at once.
                            if (stageIndex != 1 && stageIndex != 3) {
                                if (players[activePlayer][6] <= 4) {
                                    if (players[activePlayer][6] < 3) {
                                        players[activePlayer][2] -= 8;
                                    }
                                    players[activePlayer][6]++;
                                } else {
                                    int tile;
                                    if (stageIndex == 2) {
                                        tile = getTileType(scrollX + players[activePlayer][2], players[activePlayer][1],
                                                1, -1, -1);
                                    } else {
                                        tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                                players[activePlayer][2], 1, -1, -1);
                                    }
                                    if (tile % 2 == 1) {
                                        players[activePlayer][3] = 7;
                                        players[activePlayer][6] = 0;
                                    } else {
                                        players[activePlayer][2] += 8;
                                        if (players[activePlayer][2] > 264) {
                                            resetPlayer = true;
                                            respawnPlayer();
                                        }
                                    }
                                }
                            } else if (players[activePlayer][6] <= 6) {
                                // Rooms: up 8 at timers 1–4, still at 5 and 6, then down to the
                                // room floor, where state 7 begins.
                                if (players[activePlayer][6] < 5) {
                                    players[activePlayer][2] -= 8;
                                }
                                players[activePlayer][6]++;
                            } else if (players[activePlayer][2] >= 176 + tileMap[scrollX] / 4 * 40) {
                                players[activePlayer][3] = 7;
                                players[activePlayer][6] = 0;
                            } else {
                                players[activePlayer][2] += 8;
                            }
                        } else if (players[activePlayer][3] == 7) {
                            // State 7 counts its timer to 21, then sets resetPlayer and calls
                            // respawnPlayer.
                            players[activePlayer][6]++;
                            if (players[activePlayer][6] > 20) {
                                resetPlayer = true;
                                respawnPlayer();
                            }
                        } else if (players[activePlayer][3] == 8) {
                            // State 8 lasts 12 frames (timer 1 to 13), then returns to state 0.
                            players[activePlayer][6]++;
                            if (players[activePlayer][6] > 12) {
                                players[activePlayer][3] = 0;
                                players[activePlayer][6] = 0;
                            }
                        } else if (players[activePlayer][3] == 9) {
                            // State 9 moves the player for 11 frames: x = bossHealth + (67 -
                            // bossHealth * 9 / 16) * timer / 35 and y rises 2 per frame. Example:
                            // bossHealth 40 gives 40 + 45 * 11 / 35 = 54 on the last frame.
                            if (players[activePlayer][6] < 12) {
                                players[activePlayer][1] = bossHealth
                                        + (67 - bossHealth * 9 / 16) * players[activePlayer][6] / 35;
                                players[activePlayer][2] -= 2;
                                players[activePlayer][6]++;
                            } else {
                                // Then the next room is entered: scrollX is the room number, so it
                                // steps by one and x goes back to the recorded start.
                                scrollX++;
                                players[activePlayer][1] = bossHealth;
                                bossHealth = 0;
                                // Kinds 0 and 4 drop the player in as state 3 at timer 3 with the
                                // room event reset; other kinds place it standing at y 176, reopen
                                // the exit and call clearEnemies(1).
                                if (tileMap[scrollX] % 4 == 0) {
                                    players[activePlayer][3] = 3;
                                    players[activePlayer][6] = 3;
                                    canEnter = false;
                                    bossState = -1;
                                    stateTimer = -1;
                                    groupSpawnReady = true;
                                    if ((stageIndex == 1 || stageIndex == 3) && tileMap[scrollX] == 4) {
                                        setPendingTrack(19);
                                    }
                                } else {
                                    players[activePlayer][3] = 0;
                                    players[activePlayer][6] = 0;
                                    players[activePlayer][2] = 176;
                                    canEnter = true;
                                    clearEnemies(1);
                                }
                            }
                        }
                        // Walking flag and aim are rebuilt each frame from the keys below; the
                        // default aim is facing * 4, i.e. 0 or 4, and always 2 in rooms.
                        players[activePlayer][11] = 0;
                        if (stageIndex != 1 && stageIndex != 3) {
                            players[activePlayer][5] = players[activePlayer][4] << 2;
                        } else {
                            players[activePlayer][5] = 2;
                        }
                        // Controls act only in player states 0–5 before the clear. aimFree drops
                        // to 0 when a diagonal aim is chosen while moving, so the plain up or down
                        // handling below is skipped.
                        if (players[activePlayer][3] <= 5 && !stageClear) {
                            int aimFree = 1;
                            // Key 16 with timer 0: from state 0 it starts state 3, with timer 2 in
                            // stage 2 for a shorter rise; from state 1 outside rooms, a mode-2
                            // result of 3 moves the player down 8 into state 2.
                            if (isKeyHeld(16, true) && players[activePlayer][6] == 0) {
                                if (players[activePlayer][3] == 0) {
                                    players[activePlayer][3] = 3;
                                    if (stageIndex == 2) {
                                        players[activePlayer][6] = 2;
                                    } else {
                                        players[activePlayer][6] = 1;
                                    }
                                } else if (players[activePlayer][3] == 1 && stageIndex != 1 && stageIndex != 3) {
                                    // Stage 2 swaps the coordinates passed to getTileType, as
                                    // everywhere else.
                                    int tile;
                                    if (stageIndex == 2) {
                                        tile = getTileType(scrollX + players[activePlayer][2], players[activePlayer][1],
                                                2, -1, -1);
                                    } else {
                                        tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                                players[activePlayer][2], 2, -1, -1);
                                    }
                                    if (tile == 3) {
                                        players[activePlayer][3] = 2;
                                        players[activePlayer][2] += 8;
                                    }
                                }
                            }
                            // Key 32 does the same drop from state 0, outside rooms, when the
                            // mode-2 check returns 3.
                            if (isKeyHeld(32, true) && players[activePlayer][6] == 0 && players[activePlayer][3] == 0
                                    && stageIndex != 1 && stageIndex != 3) {
                                int tile;
                                if (stageIndex == 2) {
                                    tile = getTileType(scrollX + players[activePlayer][2], players[activePlayer][1], 2,
                                            -1, -1);
                                } else {
                                    tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                            players[activePlayer][2], 2, -1, -1);
                                }
                                if (tile == 3) {
                                    players[activePlayer][3] = 2;
                                    players[activePlayer][2] += 8;
                                }
                            }
                            // Both hold flags are cleared every controllable frame.
                            holdJump = false;
                            holdFire = false;
                            // State 1 lasts only while key 2 sets it again later in this frame.
                            if (players[activePlayer][3] == 1) {
                                players[activePlayer][3] = 0;
                            }
                            // Walking speed in pixels per frame for both directions.
                            int step = 4;
                            // Key 4 faces the player toward smaller x (facing 1) and marks it
                            // walking.
                            if (isKeyHeld(4, false)) {
                                players[activePlayer][4] = 1;
                                players[activePlayer][11] = 1;
                                // Movement is skipped while key 2 is held in state 4, and in rooms
                                // while key 2 is held outside kind-4 rooms.
                                if (!isKeyHeld(2, false) || players[activePlayer][3] != 4
                                        && (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] == 4)) {
                                    // Outside rooms the mode-0 terrain check, given facing and
                                    // state, decides whether the step is allowed.
                                    if (stageIndex != 1 && stageIndex != 3) {
                                        int tile;
                                        if (stageIndex == 2) {
                                            tile = getTileType(scrollX + players[activePlayer][2],
                                                    players[activePlayer][1], 0, players[activePlayer][4],
                                                    players[activePlayer][3]);
                                        } else {
                                            tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                                    players[activePlayer][2], 0, players[activePlayer][4],
                                                    players[activePlayer][3]);
                                        }
                                        // A result of 100 for a standing player with no conveyor
                                        // push starts a fall, state 2.
                                        if (tile == 100 && players[activePlayer][3] == 0
                                                && players[activePlayer][12] == -1) {
                                            players[activePlayer][3] = 2;
                                        }
                                        // Negative results and 20 block the step. Otherwise 4
                                        // turns state 0 into state 4 and 1 turns state 4 back into
                                        // 0, and x stops at 12.
                                        if (tile >= 0 && tile != 20) {
                                            if (tile == 4 && players[activePlayer][3] == 0) {
                                                players[activePlayer][3] = 4;
                                            } else if (tile == 1 && players[activePlayer][3] == 4) {
                                                players[activePlayer][3] = 0;
                                            }
                                            // The step is taken only while x is above 12, so x
                                            // ends between 9 and 12.
                                            if (players[activePlayer][1] > 12) {
                                                players[activePlayer][1] -= step;
                                            }
                                        }
                                    } else if (players[activePlayer][1] > 44 - tileMap[scrollX] / 4 * 12) {
                                        // In rooms the limit is x 44, or 32 in kind-4 rooms (44 -
                                        // 12).
                                        players[activePlayer][1] -= step;
                                    }
                                    // Aim 4 points the way the player faces; key 1 gives the
                                    // diagonal 3 and key 2 the diagonal 5, the latter only outside
                                    // state 4 and rooms.
                                    players[activePlayer][5] = 4;
                                    // In rooms the upward diagonal is only offered in kind-4
                                    // rooms.
                                    if (isKeyHeld(1, false) && (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] == 4)) {
                                        players[activePlayer][5] = 3;
                                        aimFree = 0;
                                    } else if (isKeyHeld(2, false) && players[activePlayer][3] != 4 && stageIndex != 1
                                            && stageIndex != 3) {
                                        players[activePlayer][5] = 5;
                                        aimFree = 0;
                                    }
                                }
                            } else if (isKeyHeld(8, false)) {
                                // Key 8 faces the player toward larger x (facing 0) and marks it
                                // walking.
                                players[activePlayer][4] = 0;
                                players[activePlayer][11] = 1;
                                if (!isKeyHeld(2, false) || players[activePlayer][3] != 4
                                        && (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] == 4)) {
                                    if (stageIndex != 1 && stageIndex != 3) {
                                        int tile;
                                        if (stageIndex == 2) {
                                            tile = getTileType(scrollX + players[activePlayer][2],
                                                    players[activePlayer][1], 0, players[activePlayer][4],
                                                    players[activePlayer][3]);
                                        } else {
                                            tile = getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                                    players[activePlayer][2], 0, players[activePlayer][4],
                                                    players[activePlayer][3]);
                                        }
                                        if (tile == 100 && players[activePlayer][3] == 0
                                                && players[activePlayer][12] == -1) {
                                            players[activePlayer][3] = 2;
                                        }
                                        if (tile >= 0 && tile != 20) {
                                            if (tile == 4 && players[activePlayer][3] == 0) {
                                                players[activePlayer][3] = 4;
                                            } else if (tile == 1 && players[activePlayer][3] == 4) {
                                                players[activePlayer][3] = 0;
                                            }
                                            // Stage 2 limits x to 228. Elsewhere x advances to
                                            // 120, then the view scrolls until scrollX reaches
                                            // stageLength, then x continues to 208.
                                            if (stageIndex == 2) {
                                                if (players[activePlayer][1] < 228) {
                                                    players[activePlayer][1] += step;
                                                }
                                            } else if (players[activePlayer][1] < 120) {
                                                players[activePlayer][1] += step;
                                            } else if (scrollX < stageLength[stageIndex]) {
                                                scrollX += step;
                                            } else if (players[activePlayer][1] < 208) {
                                                players[activePlayer][1] += step;
                                            }
                                        }
                                    } else if (players[activePlayer][1] < 196 + tileMap[scrollX] / 4 * 12) {
                                        // In rooms the limit is x 196, or 208 in kind-4 rooms (196
                                        // + 12).
                                        players[activePlayer][1] += step;
                                    }
                                    // Aim 0 points the facing way; key 1 gives 1 and key 2 gives 7
                                    // as diagonals, under the same rules as the other direction.
                                    players[activePlayer][5] = 0;
                                    if (isKeyHeld(1, false) && (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] == 4)) {
                                        players[activePlayer][5] = 1;
                                        aimFree = 0;
                                    } else if (isKeyHeld(2, false) && players[activePlayer][3] != 4 && stageIndex != 1
                                            && stageIndex != 3) {
                                        players[activePlayer][5] = 7;
                                        aimFree = 0;
                                    }
                                }
                            }
                            // Key 2 without a diagonal: crouch from state 0 to 1, or from 4 to 5,
                            // or aim 6 in a jump; in rooms only in kinds 0–3.
                            if (isKeyHeld(2, false) && aimFree != 0 && (stageIndex != 1 && stageIndex != 3
                                    || (stageIndex == 1 || stageIndex == 3) && tileMap[scrollX] < 4)) {
                                if (players[activePlayer][3] == 0) {
                                    players[activePlayer][3] = 1;
                                } else if (players[activePlayer][3] == 4) {
                                    players[activePlayer][3] = 5;
                                } else if (players[activePlayer][3] == 3 && stageIndex != 1 && stageIndex != 3) {
                                    players[activePlayer][5] = 6;
                                }
                            } else if (isKeyHeld(1, false) && aimFree != 0) {
                                // Key 1 without a diagonal aims 2 outside rooms. In rooms it
                                // starts state 8 in a kind-0 room whose exit is closed, or a
                                // state-9 door move when canEnter is set.
                                if (stageIndex != 1 && stageIndex != 3) {
                                    players[activePlayer][5] = 2;
                                } else if (players[activePlayer][3] == 0 && tileMap[scrollX] == 0 && !canEnter) {
                                    players[activePlayer][3] = 8;
                                    players[activePlayer][6] = 1;
                                } else if (players[activePlayer][3] == 0 && canEnter) {
                                    players[activePlayer][3] = 9;
                                    players[activePlayer][6] = 1;
                                    // The start x is recorded for the state-9 path formula, and
                                    // the door is consumed.
                                    bossHealth = players[activePlayer][1];
                                    canEnter = false;
                                }
                            }
                        }
                        // Conveyor push in stages 2 and 6: index 12 of 1 moves x down 4 and 0
                        // moves it up 4, scrolling like walking in stage 6. Stage 6 pushes only
                        // when the mode-4 check is not 2 or the player is in state 1.
                        if (stageIndex == 2 || stageIndex == 6) {
                            if (players[activePlayer][12] == 1) {
                                if (stageIndex == 2) {
                                    players[activePlayer][1] -= 4;
                                } else if ((getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                        players[activePlayer][2], 4, -1, -1) != 2 || players[activePlayer][3] == 1)
                                        && players[activePlayer][1] > 8) {
                                    players[activePlayer][1] -= 4;
                                }
                            } else if (players[activePlayer][12] == 0) {
                                if (stageIndex == 2) {
                                    players[activePlayer][1] += 4;
                                } else if (getTileType(scrollX - scrollX % 8 + players[activePlayer][1],
                                        players[activePlayer][2], 4, -1, -1) != 2 || players[activePlayer][3] == 1) {
                                    if (players[activePlayer][1] < 120) {
                                        players[activePlayer][1] += 4;
                                    } else if (scrollX < stageLength[stageIndex]) {
                                        scrollX += 4;
                                    } else if (players[activePlayer][1] < 208) {
                                        players[activePlayer][1] += 4;
                                    }
                                }
                            }
                            // Reset each frame, so the push must be set again every frame to
                            // continue.
                            players[activePlayer][12] = -1;
                        }
                        // Stage-0 tips, each shown once. The first appears near the start when not
                        // jumping; the others need scrollX exactly 40, 124, 320 or 400, which
                        // walking in steps of 4 from 0 lands on.
                        if (stageIndex == 0) {
                            if (!tipsShown[0] && scrollX < 40 && players[activePlayer][3] != 3) {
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
                        buildTileCache(55, 256, 128, farRows, 16 - scrollX / stageLength[stageIndex], 49, layer1,
                                farScroll);
                        drawScrollingSprite(screenGraphics, 55, 0, 0, 256, 128, farScroll);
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
                                            drawSprite(graphics, tileset, col * 16, row * 16, tile % 16 * 16,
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
                                            drawSprite(graphics, 51, col * 16, (row + 1) * 16, overlayTile % 16 * 16,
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
                                drawSprite(graphics, 50, scroll[2], 0, scroll[2] % 128, 0, 16, 64);
                                for (int row = 0; row < cacheRows; row++) {
                                    int tile;
                                    if ((tile = tiles[(row + firstRow) * rowLength + lastCol + scroll[0] / 16] & 0xff) != 0
                                            && (tile < 42 || tile > 73)) {
                                        drawSprite(graphics, tileset, scroll[2], row * 16, tile % 16 * 16,
                                                tile / 16 * 16, 16, 16);
                                    }
                                }
                                int overlayRows = 3;
                                for (int row = 0; row < overlayRows; row++) {
                                    int tile;
                                    if (lastCol + scroll[0] / 16 < overlayWidth
                                            && (tile = layer3[row * overlayWidth + lastCol + scroll[0] / 16] & 0xff) != 0) {
                                        int overlayTile = tile + overlayTileOffset;
                                        drawSprite(graphics, 51, scroll[2], (row + 1) * 16, overlayTile % 16 * 16,
                                                overlayTile / 16 * 16, 16, 16);
                                    }
                                }
                            }
                        }
                        // freshCache records whether cache 56 was missing, and previousScroll
                        // copies nearScroll, because the overlay pass below must use the values
                        // from before buildTileCache runs.
                        int freshCache = 0;
                        int[] previousScroll = new int[3];
                        previousScroll[0] = nearScroll[0];
                        previousScroll[1] = nearScroll[1];
                        previousScroll[2] = nearScroll[2];
                        if (images[56] == null) {
                            freshCache = 1;
                        }
                        // Seven rows of layer0 go into the 256x112 near cache.
                        buildTileCache(56, 256, 112, bgRows, 16 - scrollX / stageLength[stageIndex], 48, layer0,
                                nearScroll);
                        // Overlay tiles are only kept current in cache 56 below the 1728 scroll
                        // limit.
                        if (nearScroll[0] < tileCacheLimit) {
                            Graphics graphics = images[56].getGraphics();
                            int visibleCols = 16 - scrollX / stageLength[stageIndex];
                            // A new cache gets every overlay column; afterwards only a newly
                            // exposed column is drawn, at the old scroll[2] position.
                            if (freshCache != 0) {
                                int overlayRows = 3;
                                for (int row = 0; row < overlayRows; row++) {
                                    for (int col = 0; col < visibleCols; col++) {
                                        int tile;
                                        if (col + previousScroll[0] / 16 < overlayWidth
                                                && (tile = layer3[row * overlayWidth + col + previousScroll[0] / 16] & 0xff) != 0) {
                                            // In cache 56 the layer3 overlay sits on rows 4–6 and
                                            // uses the raw tile numbers.
                                            drawSprite(graphics, 51, col * 16, (row + 4) * 16, tile % 16 * 16,
                                                    tile / 16 * 16, 16, 16);
                                        }
                                    }
                                }
                            } else if (previousScroll[0] / 16 != previousScroll[1] / 16) {
                                // Column update for the overlay, using the scroll values saved
                                // before the cache call.
                                int overlayRows = 3;
                                int lastCol = visibleCols - 1;
                                for (int row = 0; row < overlayRows; row++) {
                                    int tile;
                                    if (lastCol + previousScroll[0] / 16 < overlayWidth
                                            && (tile = layer3[row * overlayWidth + lastCol + previousScroll[0] / 16] & 0xff) != 0) {
                                        drawSprite(graphics, 51, previousScroll[2], (row + 4) * 16, tile % 16 * 16,
                                                tile / 16 * 16, 16, 16);
                                    }
                                }
                            }
                        }
                        // Near layer drawn 128 pixels below the top of the playfield.
                        drawScrollingSprite(screenGraphics, 56, 0, 128, 256, 112, nearScroll);
                        // 1 for animFrame % 8 in 4–7; e.g. animFrame 13 gives 5 / 4 = 1 and
                        // animFrame 10 gives 2 / 4 = 0.
                        int blinkOn = animFrame % blinkPeriod / (blinkPeriod / 2);
                        // Cache 57 blinks on over the near layer only below the 1728 scroll limit.
                        if (nearScroll[0] < tileCacheLimit && blinkOn > 0) {
                            drawScrollingSprite(screenGraphics, 57, 0, 176, 256, 64, nearScroll);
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
                                    drawSprite(screenGraphics, 48, drawX, drawY, srcX, srcY, 16, 16);
                                }
                            }
                        }
                        // All nine decor tables use tileset 39 and share scrollX, each with its
                        // own decorState entry.
                        drawSpriteList(screenGraphics, decor0, 39, scrollX, 0, decorState[0]);
                        drawSpriteList(screenGraphics, decor1, 39, scrollX, 0, decorState[1]);
                        drawSpriteList(screenGraphics, decor2, 39, scrollX, 0, decorState[2]);
                        drawSpriteList(screenGraphics, decor3, 39, scrollX, 0, decorState[3]);
                        drawSpriteList(screenGraphics, decor4, 39, scrollX, 0, decorState[4]);
                        drawSpriteList(screenGraphics, decor5, 39, scrollX, 0, decorState[5]);
                        drawSpriteList(screenGraphics, decor6, 39, scrollX, 0, decorState[6]);
                        drawSpriteList(screenGraphics, decor7, 39, scrollX, 0, decorState[7]);
                        drawSpriteList(screenGraphics, decor8, 39, scrollX, 0, decorState[8]);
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
                                drawTileRows(76, rows, 15, 71, layer1, scrollX);
                                drawTileRows(76, rows, 15, 70, layer0, scrollX);
                            } else if (scrollX / 16 != lastScroll / 16) {
                                // Otherwise only the newly exposed row band is redrawn at
                                // cacheOffset when scrollX / 16 changes.
                                drawTileRow(76, rows, 15, 71, layer1, scrollX, cacheOffset);
                                drawTileRow(76, rows, 15, 70, layer0, scrollX, cacheOffset);
                            }
                            if (images[77] == null) {
                                images[77] = Image.createImage(240, 256);
                                Graphics graphics = images[77].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 240, 256);
                                drawTileRows(77, rows, 15, 72, layer1, scrollX);
                                drawTileRows(77, rows, 15, 70, layer0, scrollX);
                            } else if (scrollX / 16 != lastScroll / 16) {
                                drawTileRow(77, rows, 15, 72, layer1, scrollX, cacheOffset);
                                drawTileRow(77, rows, 15, 70, layer0, scrollX, cacheOffset);
                            }
                            // Both caches are updated before the shared offset moves, so they stay
                            // in step; adding 240 mod 256 steps it back 16, e.g. 240 becomes 224.
                            if (scrollX / 16 != lastScroll / 16) {
                                cacheOffset = (cacheOffset + 240) % 256;
                                lastScroll = scrollX;
                            }
                            // animFrame / 2 % 2 picks cache 76 or 77, so the layer1 tiles animate
                            // without redrawing.
                            drawRepeatedVert(screenGraphics, 76 + animFrame / 2 % 2, 0, 0, 240, 256, scrollX, cacheOffset);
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
                                drawSpriteEx(screenGraphics, 69, 160, 96, 0, 0, 80, 128, 2);
                                if (!stageClear) {
                                    screenGraphics.drawImage(images[73], 80, 128, 20);
                                    drawSpriteEx(screenGraphics, 73, 120, 128, 0, 0, 40, 96, 2);
                                    screenGraphics.drawImage(images[74], 40, 19, 20);
                                    drawSpriteEx(screenGraphics, 74, 120, 19, 0, 0, 80, 88, 2);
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
                                drawSpriteEx(screenGraphics, 78, 0, 54, parallax % 480, 0, 240, 64, 0);
                            } else {
                                drawSpriteEx(screenGraphics, 78, 0, 54, parallax % 480, 0, 480 - parallax % 480, 64, 0);
                                drawSpriteEx(screenGraphics, 78, 480 - parallax % 480, 54, 0, 0, parallax % 480 - 240,
                                        64, 0);
                            }
                            // Three animated images near the end, switching frames every 3
                            // animFrame steps.
                            if (scrollX > 1584) {
                                int frame = animFrame / 3 % 2;
                                drawSpriteEx(screenGraphics, 82, 1824 - scrollX, 192, 0, frame * 64, 128, 64, 0);
                                drawSpriteEx(screenGraphics, 82, 1952 - scrollX, 192, 0, frame * 64, 128, 64, 0);
                                drawSpriteEx(screenGraphics, 82, 2080 - scrollX, 192, 0, frame * 64, 128, 64, 0);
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
                                        drawSprite(screenGraphics, 79, drawX, drawY, srcX, srcY, 16, 16);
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
                                            drawSprite(screenGraphics, 51, drawX, drawY, srcX, srcY, 16, 16);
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
                                    drawSpriteEx(screenGraphics, 86, 72 - parallax % 144 + 144 * col, row * 112, 0, 0,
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
                                        drawSprite(screenGraphics, 87, drawX, drawY, srcX, srcY, 16, 16);
                                    }
                                }
                            }
                        } else if (stageIndex == 6) {
                            // Stage 6 keeps a 256x240 ring cache: built once, then each new
                            // 16-pixel column overwrites the slot at cacheOffset, which advances
                            // 16 mod 256; drawRepeatedHoriz draws from that wrap point.
                            if (images[93] == null) {
                                images[93] = Image.createImage(256, 240);
                                Graphics graphics = images[93].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, 256, 240);
                                drawTileMap(93, 0, 0, 256, 240, 15, 16 - scrollX / stageLength[stageIndex], 89,
                                        layer0, scrollX);
                            } else if (scrollX / 16 != lastScroll / 16) {
                                // Only the column entering the view is cleared and redrawn.
                                Graphics graphics = images[93].getGraphics();
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(cacheOffset, 0, 16, 240);
                                drawTileColumn(93, 0, 0, 256, 240, 15, 16 - scrollX / stageLength[stageIndex], 89,
                                        layer0, scrollX, cacheOffset);
                                cacheOffset = (cacheOffset + 16) % 256;
                                lastScroll = scrollX;
                            }
                            int rowLength = layer0.length / 15;
                            images[93].getGraphics();
                            drawRepeatedHoriz(screenGraphics, 93, 0, 0, 256, 240, scrollX, cacheOffset);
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
                                        drawSprite(screenGraphics, 89, drawX, drawY, srcX, srcY, 16, 16);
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
                                drawTileMap(101, 0, 0, 64, 240, 15, 4, 94, layer0, 0);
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
                                drawSpriteEx(screenGraphics, 95, 40 - nearParallax % 64 + 64 * col, 40 + swing, 0, 0,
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
                                        drawSprite(screenGraphics, 96, drawX, drawY, srcX, srcY, 16, 16);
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
                                drawSpriteEx(screenGraphics, 97, 2697 - scrollX, 146, 0, 0, 119, 73, 1);
                                screenGraphics.drawImage(images[98], 2722 - scrollX, 98, 20);
                                if (!stageClear) {
                                    screenGraphics.drawImage(images[99], 2796 - scrollX, 71, 20);
                                    drawSpriteEx(screenGraphics, 99, 2796 - scrollX, 159, 0, 0, 14, 13, 1);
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
                            if (tileMap[scrollX] < 4) {
                                drawTileMap(66, 0, 0, 240, 240, 15, 15, 58, layer0, 0);
                            } else {
                                drawTileMapFlipped(66, 0, 0, 240, 240, 15, 15, 64, layer5, 0);
                            }
                            // Kinds 0–3 add one of layer1 to layer4, inset at (16, 32).
                            if (tileMap[scrollX] == 0) {
                                drawTileMapFlipped(66, 16, 32, 208, 160, 10, 13, 60, layer1, 0);
                            } else if (tileMap[scrollX] == 1) {
                                drawTileMapFlipped(66, 16, 32, 208, 160, 10, 13, 61, layer2, 0);
                            } else if (tileMap[scrollX] == 2) {
                                drawTileMapFlipped(66, 16, 32, 208, 160, 10, 13, 62, layer3, 0);
                            } else if (tileMap[scrollX] == 3) {
                                drawTileMapFlipped(66, 16, 32, 208, 160, 10, 13, 63, layer4, 0);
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
                                drawSpriteEx(graphics, 59, 120, 64, 0, 0, 33, 45, 2);
                            }
                            // Kind-4 rooms animate tiles with a three-step phase drawn into the
                            // cached image.
                            if (tileMap[scrollX] == 4) {
                                int phase = animFrame % 3;
                                if (stageIndex == 1) {
                                    drawSprite(graphics, 64, 80, 96, (88 + phase) % 16 * 16, (88 + phase) / 16 * 16, 16, 16);
                                    drawSpriteEx(graphics, 64, 144, 96, (88 + phase) % 16 * 16, (88 + phase) / 16 * 16,
                                            16, 16, 2);
                                    drawSprite(graphics, 64, 64, 112, (94 + phase) % 16 * 16, (94 + phase) / 16 * 16, 16,
                                            16);
                                    drawSpriteEx(graphics, 64, 160, 112, (94 + phase) % 16 * 16,
                                            (94 + phase) / 16 * 16, 16, 16, 2);
                                    drawSprite(graphics, 64, 112, 160, (91 + phase) % 16 * 16, (91 + phase) / 16 * 16, 16,
                                            16);
                                    drawActorPart(graphics, 36, animFrame % 2, 120, 32, 0);
                                } else if (stageIndex == 3) {
                                    // Stage 3 draws five animated tiles and their transformed
                                    // copies along row 176.
                                    for (int k = 0; k < 5; k++) {
                                        drawSprite(graphics, 64, 32 + k * 16, 176, (63 + k + phase * 5) % 16 * 16,
                                                (63 + k + phase * 5) / 16 * 16, 16, 16);
                                        drawSpriteEx(graphics, 64, 192 - k * 16, 176, (63 + k + phase * 5) % 16 * 16,
                                                (63 + k + phase * 5) / 16 * 16, 16, 16, 2);
                                    }
                                }
                            }
                            // The finished room image is copied to the playfield.
                            drawSpriteBuffered(66, 0, 0, 240, 240, 0, 0);
                        }
                    }
                    // Stage 3: entering a kind-0 room with stateTimer -1 sets it to 0, which arms
                    // the room event below.
                    if (stageIndex == 3) {
                        if (stateTimer == -1 && tileMap[scrollX] == 0) {
                            stateTimer = 0;
                        }
                    } else if (stageIndex != 4 && stageIndex != 7) {
                        // Stage 5 draws image 88 at the stage end while a boss is active and the
                        // clear has not started.
                        if (stageIndex == 5 && bossState >= 0 && (!stageClear || clearTimer < 1)) {
                            screenGraphics.drawImage(images[88], stageLength[stageIndex] - scrollX + 224, 116, 20);
                        }
                    } else if (bossHealth == 30) {
                        // Stages 4 and 7: when bossHealth reaches 30 it is reset and
                        // clearEnemies(0) runs.
                        bossHealth = 0;
                        clearEnemies(0);
                    }
                    // Stage-clear script driven by clearTimer: frame 0 queues song 3 and starts a
                    // quake, frames below 48 play stage-specific explosions every 5 frames, frame
                    // 48 queues the closing song, and later frames walk the player away.
                    if (stageClear) {
                        // Stage 7 keeps its enemies at frame 0 and calls clearEnemies(0) at frame
                        // 26 instead.
                        if (clearTimer == 0) {
                            playerAlive = false;
                            setPendingTrack(3);
                            if (stageIndex != 7) {
                                clearEnemies(0);
                            }
                            // Stages 4 and 5 get a shorter quake, 10 instead of 30.
                            if (stageIndex != 4 && stageIndex != 5) {
                                startShake(2, 30, 2);
                            } else {
                                startShake(2, 10, 2);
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
                                            tileMap[scrollX / 16 + 9 + k] = 0;
                                        }
                                        tileMap[scrollX / 16 + 1 + 14] = 0;
                                        scatterExplosions(30, scrollX + 138, 34, 100, 200, 1);
                                        break;
                                    case 5:
                                    case 10:
                                    case 15:
                                    case 20:
                                    case 25:
                                        scatterExplosions(30, scrollX + 138, 34, 100, 200, 1);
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
                                            scatterExplosions(20, 70, 45, 100, 160, 1);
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
                                            drawSpriteBuffered(88, 224, 116, 14, 47, 0, 18);
                                            break;
                                        case 5:
                                            drawSpriteBuffered(88, 224, 116, 14, 24, 0, 41);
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
                                            scatterExplosions(20, scrollX + 160, 0, 80, 180, 1);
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
                                            scatterExplosions(30, scrollX + 120, 27, 120, 180, 0);
                                            break;
                                        case 26:
                                            clearEnemies(0);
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
                                        scatterExplosions(40, 30, 25, 180, 160, 1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (clearTimer == 24 + clearDelay) {
                            // At frame 48 any player state up to 5 becomes 0, and the closing song
                            // is queued: 11 after stage 7, 2 otherwise.
                            if (players[activePlayer][3] <= 5) {
                                players[activePlayer][3] = 0;
                            }
                            if (stageIndex == 7) {
                                setPendingTrack(11);
                            } else {
                                setPendingTrack(2);
                            }
                        } else if (clearTimer > 24 + clearDelay && players[activePlayer][3] < 6) {
                            // Walk-off facing: toward smaller x (1) in rooms and in stage 2 right
                            // of x 120, otherwise toward larger x.
                            if (stageIndex == 2 && players[activePlayer][1] > 120 || stageIndex == 1 || stageIndex == 3) {
                                players[activePlayer][4] = 1;
                                players[activePlayer][5] = 4;
                            } else {
                                players[activePlayer][4] = 0;
                                players[activePlayer][5] = 0;
                            }
                            // Stage 7 does not walk the player away.
                            if (stageIndex == 7) {
                                if (clearTimer != 120 + clearDelay && clearTimer > 120 + clearDelay
                                        && clearTimer <= 131 + clearDelay) {}
                            } else {
                                // the player walks off the screen after the stage is cleared
                                players[activePlayer][11] = 1;
                                // In stage 2 a standing player between x 105 and 135 jumps instead
                                // of walking.
                                if (stageIndex == 2 && players[activePlayer][3] == 0 && players[activePlayer][1] > 104
                                        && players[activePlayer][1] < 136) {
                                    players[activePlayer][3] = 3;
                                    players[activePlayer][6] = 1;
                                } else if (stageIndex != 1 && stageIndex != 3 || bossHealth != 10
                                        || players[activePlayer][3] != 0) {
                                    if (stageIndex != 2 || players[activePlayer][3] != 3) {
                                        // 4 * (1 - 2 * facing) is +4 for facing 0 and -4 for
                                        // facing 1.
                                        players[activePlayer][1] += 4 * (1 - (players[activePlayer][4] << 1));
                                    }
                                } else {
                                    // In rooms, once bossHealth 10 has been reached at the left
                                    // wall, the player rises 4 per frame instead.
                                    players[activePlayer][11] = 0;
                                    players[activePlayer][2] -= 4;
                                    players[activePlayer][4] = 0;
                                    players[activePlayer][5] = 0;
                                }
                                // Stage 0 walks into the gate: a result of 100 from the terrain
                                // check starts a fall.
                                if (stageIndex == 0) {
                                    if (players[activePlayer][1] < 240 && getTileType(scrollX + players[activePlayer][1],
                                            players[activePlayer][2], 0, -1, -1) == 100) {
                                        players[activePlayer][3] = 2;
                                    }
                                } else if (stageIndex == 2) {
                                    // Stage 2 turns the gauge off once the player has landed after
                                    // a jump.
                                    if (players[activePlayer][2] >= 172 && players[activePlayer][6] > 9) {
                                        players[activePlayer][10] = 0;
                                    }
                                } else if (stageIndex == 1 || stageIndex == 3) {
                                    // Rooms: reaching x 16 sets bossHealth 10, which switches to
                                    // rising; y never goes above -50.
                                    if (players[activePlayer][1] <= 16) {
                                        players[activePlayer][1] = 16;
                                        bossHealth = 10;
                                    }
                                    if (players[activePlayer][2] < -50) {
                                        players[activePlayer][2] = -50;
                                    }
                                }
                                // x is capped at 260, off the right edge of the 240-pixel view.
                                if (players[activePlayer][1] > 260) {
                                    players[activePlayer][1] = 260;
                                }
                            }
                        }
                        clearTimer++;
                    }
                    // Player, enemy and bullet updates are frozen in the same cases as the input
                    // above.
                    if (!paused && !showingTip) {
                        spawnDueEntries();
                        spawnEnemies();
                        spawnRoomWalkers();
                    }
                    // Sprites draw normally, except in kind-0 rooms of stages 1 and 3 during play,
                    // which use renderNodesExceptEffects and hold the room event.
                    if (stageIndex != 1 && stageIndex != 3 || tileMap[scrollX] != 0 || screenState != STATE_GAMEPLAY) {
                        renderAllNodes();
                    } else {
                        renderNodesExceptEffects();
                        // The room event fires once: stage 1 at bossState 0 or stage 3 at
                        // stateTimer 0 sets bossState 1 and stateTimer 100, opens the exit, clears
                        // enemies, and adds explosions and a quake.
                        if (stageIndex == 1 && bossState == 0 || stageIndex == 3 && stateTimer == 0) {
                            bossState = 1;
                            stateTimer = 100;
                            canEnter = true;
                            clearEnemies(0);
                            scatterExplosions(12, 80, 60, 80, 60, 1);
                            startShake(1, 10, 2);
                        }
                        if (stageIndex == 1 || stageIndex == 3) {
                            // Two regions of the room image are copied back over the sprites, so
                            // those parts appear in front of them.
                            drawSprite(screenGraphics, 66, 23, 64, 23, 64, 65, 47);
                            drawSprite(screenGraphics, 66, 152, 64, 152, 64, 65, 47);
                        }
                    }
                    // Kind-4 rooms add foreground images at the bottom corners; in stage 3 the
                    // left one follows the player after frame 24 of the clear.
                    if (stageIndex == 1 && tileMap[scrollX] == 4) {
                        screenGraphics.drawImage(images[65], 0, 220, 20);
                        drawSpriteEx(screenGraphics, 65, 208, 220, 0, 0, 32, 20, 2);
                    } else if (stageIndex == 3 && tileMap[scrollX] == 4) {
                        int leftY = 206;
                        int rightY = 206;
                        if (clearTimer > 24) {
                            leftY = players[activePlayer][2] - 10;
                        }
                        drawSpriteEx(screenGraphics, 67, 0, leftY, 0, 0, 32, 23, 0);
                        drawSpriteEx(screenGraphics, 67, 208, rightY, 0, 0, 32, 23, 2);
                    }
                    // Until the room event (stage 1 bossState -1, or stage 3 stateTimer not a
                    // multiple of 100) two animated sprites stand at x 120.
                    if ((stageIndex == 1 || stageIndex == 3) && tileMap[scrollX] == 0
                            && (stageIndex == 1 && bossState == -1 || stageIndex == 3 && stateTimer % 100 != 0)) {
                        drawActorPart(screenGraphics, 30, animFrame % 2, 120, 140, 0);
                        drawActorPart(screenGraphics, 30, animFrame % 2, 120, 156, 0);
                    }
                    // Effects draw after sprites, and stage 4 adds image 81 on top near its end.
                    updateActivePlayer();
                    if (stageIndex == 4 && scrollX > 4502) {
                        screenGraphics.drawImage(images[81], 4742 - scrollX, 127, 20);
                    }
                    if ((stageIndex == 1 || stageIndex == 3) && tileMap[scrollX] == 0) {
                        renderEffectNodes();
                    }
                    // State 5 lasts one frame unless key 2 sets it again.
                    if (players[activePlayer][3] == 5) {
                        players[activePlayer][3] = 4;
                    }
                    // Outside state 3, a leftover timer is cleared for states up to 5, so every
                    // jump starts from timer 0.
                    if (players[activePlayer][3] != 3 && players[activePlayer][6] != 0 && players[activePlayer][3] <= 5) {
                        players[activePlayer][6] = 0;
                    }
                    // Index 9 counts up to 30 in play frames; on reaching 30, index 7 is set to 1.
                    if (!paused && !showingTip && players[activePlayer][9] < 30) {
                        players[activePlayer][9]++;
                        if (players[activePlayer][9] == 30) {
                            players[activePlayer][7] = 1;
                        }
                    }
                    // The cap happens before the high-score copy, so bestScore never exceeds
                    // 9,999,900 from here.
                    if (score > 9999900) {
                        score = 9999900;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                    }
                    // Boss approaches: from a trigger point the view auto-scrolls 4 per frame up
                    // to a fixed scroll while the player is pushed back 4, and bossState and
                    // addNode calls start each boss at exact scroll values.
                    if (!paused && !showingTip) {
                        if (stageIndex == 0) {
                            // Stage 0 auto-scrolls from 2976 to 3088 in 28 frames, then sets
                            // bossState 0.
                            if (scrollX >= 2976 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[activePlayer][1] > 12) {
                                    players[activePlayer][1] -= 4;
                                }
                            }
                            if (scrollX == stageLength[stageIndex]) {
                                bossState = 0;
                            }
                            // The gate front is drawn again over the sprites during the walk-off.
                            if (stageClear && clearTimer > 24 + clearDelay && screenState == STATE_GAMEPLAY) {
                                screenGraphics.drawImage(images[53], 3248 - scrollX, 158, 20);
                            }
                        } else if (stageIndex == 1) {
                            // Stage 1 spawns its kind-4 room enemy once, when bossHealth is 4, and
                            // moves on to 5.
                            if (bossHealth == 4 && tileMap[scrollX] == 4) {
                                addNode(56, 76, 60, 0, 0, 0);
                                bossHealth = 5;
                            }
                        } else if (stageIndex == 2) {
                            // Stage 2 lowers the view 8 per frame while scrollX is 1–96 and pushes
                            // the player down with it unless it is rising; at 0 the boss spawns
                            // once.
                            if (scrollX <= 96 && scrollX > stageLength[stageIndex]) {
                                scrollX -= 8;
                                if (players[activePlayer][6] < 8) {
                                    players[activePlayer][2] += 8;
                                }
                            }
                            if (scrollX == stageLength[stageIndex] && bossState == -1) {
                                bossState = 0;
                                addNode(23, 120, 96, 0, 0, 0);
                            }
                        } else if (stageIndex == 3) {
                            // Stage 3 spawns two enemies once in its kind-4 room and moves
                            // bossHealth to 20.
                            if (bossHealth == 3 && tileMap[scrollX] == 4) {
                                addNode(63, 96, 48, 0, 0, 0);
                                addNode(63, 144, 48, 0, 40, 0);
                                bossHealth = 20;
                            }
                        } else if (stageIndex == 4) {
                            // Stage 4 auto-scrolls from 4480 to 4528 in 12 frames, then spawns its
                            // boss once.
                            if (scrollX >= 4480 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[activePlayer][1] > 12) {
                                    players[activePlayer][1] -= 4;
                                }
                            }
                            if (scrollX == stageLength[stageIndex] && bossState == -1) {
                                bossState = 0;
                                addNode(40, 4592, 28, 0, 0, 0);
                            }
                        } else if (stageIndex == 5) {
                            // Stage 5 auto-scrolls from 2960 to 3056; bossState becomes 0 at 2816
                            // and the boss spawns at 2992.
                            if (scrollX >= 2960 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[activePlayer][1] > 12) {
                                    players[activePlayer][1] -= 4;
                                }
                            }
                            // 2816 is a multiple of 4, so walking reaches it exactly.
                            if (scrollX == 2816) {
                                bossState = 0;
                            }
                            if (bossState == 0 && scrollX == 2992) {
                                bossState = 1;
                                addNode(29, 3250, 176, 1, 0, 0);
                            }
                        } else if (stageIndex == 6) {
                            // Stage 6 auto-scrolls from 3504 to 3568; the boss spawns at 3536 and
                            // bossState becomes 1 at the end.
                            if (scrollX >= 3504 && scrollX < stageLength[stageIndex]) {
                                scrollX += 4;
                                if (players[activePlayer][1] > 12) {
                                    players[activePlayer][1] -= 4;
                                }
                            }
                            if (scrollX == stageLength[stageIndex]) {
                                bossState = 1;
                            }
                            if (bossState == -1 && scrollX == 3536) {
                                bossState = 0;
                                addNode(47, 3776, 112, 0, 0, 0);
                            }
                        } else if (stageIndex == 7) {
                            // Stage 7 has a first boss at 384, an auto-scroll from 432 to 512
                            // ending in bossState 1, and a final section from 2448.
                            if (bossState == -1 && scrollX == 384) {
                                bossState = 0;
                                addNode(30, 649, 0, 0, 0, 0);
                            } else if (scrollX >= 432 && scrollX < 512) {
                                scrollX += 4;
                                if (players[activePlayer][1] > 36) {
                                    players[activePlayer][1] -= 4;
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
                                if (players[activePlayer][1] > 12) {
                                    players[activePlayer][1] -= 4;
                                }
                                if (scrollX == stageLength[stageIndex]) {
                                    bossState = 5;
                                }
                            }
                            // A challenge start at bossState 3 spawns this group on its first play
                            // frame.
                            if (bossState == 3) {
                                bossState = 4;
                                addNode(34, 2734, 85, 0, 0, 5);
                                addNode(35, 2726, 51, 0, -40, 0);
                                addNode(35, 2767, 51, 0, -44, 0);
                                addNode(35, 2726, 172, 1, -40, 0);
                                addNode(35, 2767, 172, 1, -44, 0);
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
                                saveSettings();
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
                            if (players[activePlayer][0] > 99) {
                                players[activePlayer][0] = 99;
                            }
                            // The index wraps 7 to 0; unlockedStages only grows, e.g. clearing
                            // stage 2 makes it at least 4.
                            stageIndex = (stageIndex + 1) % 8;
                            stageCount++;
                            if (unlockedStages < stageIndex + 1) {
                                unlockedStages = stageIndex + 1;
                            }
                            saveSettings();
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
                    screenGraphics.fillRect(offsetX + GAME_LOGICAL_WIDTH, 0, offsetX, canvasHeight + 1);
                    screenGraphics.fillRect(0, 0, canvasWidth, viewY);
                    // (canvasHeight - 240) / 2 + 240 equals offsetY + 280, the playfield bottom,
                    // when offsetY is not clamped to 0.
                    screenGraphics.fillRect(0, (canvasHeight - 240) / 2 + 240, canvasWidth, (canvasHeight - 240) / 2 + 1);
                    // Optional full overlay image 111, shaken with the playfield.
                    if (images[111] != null) {
                        clipGraphics.drawImage(images[111], offsetX + (0 + bgOffsetX), offsetY + (40 + bgOffsetY), 20);
                    }
                    // The gauge shows when index 10 is 1, which stage loading sets, or always in
                    // stage 2; advanceBackdrop runs only while it shows.
                    if (players[activePlayer][10] == 1 || stageIndex == 2) {
                        drawBackdrop(clipGraphics, 17 + offsetX, 23 + offsetY);
                        advanceBackdrop();
                    }
                    // HUD: lives, two weapon icons, a fixed icon and bombs along the top band.
                    drawSpriteAtOffset(clipGraphics, 24, 29, 20, 70, 1, 6, 7, 0);
                    drawNumber(players[activePlayer][0], 40, 19, 2, 24, 7, 9);
                    drawSpriteAtOffset(clipGraphics, 24, 76, 14, 78, 1, 4, 7, 0);
                    drawSpriteAtOffset(clipGraphics, 24, 112, 14, 84, 1, 6, 7, 0);
                    for (int slot = 0; slot < 2; slot++) {
                        // Icon frame is 32 + 2 * (weapon % 10), plus 1 on alternate two-frame
                        // steps for the selected slot; e.g. weapon 3 selected shows 38 or 39.
                        int frame = 32 + (weapons[slot] % 10 << 1);
                        if (slot == weaponSlot) {
                            frame += animFrame / 2 % 2;
                        }
                        drawActorPartAtOffset(clipGraphics, 2, frame, 97 + 36 * slot, 23, 0);
                    }
                    drawActorPartAtOffset(clipGraphics, 2, 42, 195, 23, 0);
                    drawSpriteAtOffset(clipGraphics, 24, 213, 20, 70, 1, 6, 7, 0);
                    // Bomb count beside its icon.
                    drawNumber(players[activePlayer][13], 224, 19, 1, 24, 7, 9);
                    if (challenge) {
                        // one tick is counted as 71 ms
                        int minutes = playTicks * 71 / 60000;
                        // Example: 1000 ticks are 71,000 ms, shown as 1 minute, 11 seconds and 0
                        // milliseconds.
                        int seconds = playTicks * 71 % 60000 / 1000;
                        int millis = playTicks * 71 % 1000;
                        drawNumber(minutes, 93, 286, 2, 28, 6, 8);
                        drawSpriteAtOffset(clipGraphics, 28, 104, 286, 60, 0, 6, 8, 0);
                        drawNumber(seconds, 111, 286, 2, 28, 6, 8);
                        drawSpriteAtOffset(clipGraphics, 28, 122, 286, 60, 0, 6, 8, 0);
                        drawNumber(millis, 129, 286, 3, 28, 6, 8);
                    }
                    // Pause overlays are drawn over the HUD in canvas coordinates.
                    if (paused) {
                        switch (pauseSubState) {
                            case 0:
                                clipGraphics.drawImage(images[0], offsetX + 19, offsetY + 109, 20);
                                clipGraphics.setColor(94, 93, 104);
                                // The highlight bar moves 12 pixels per row from y 123.
                                clipGraphics.fillRect(offsetX + 21, offsetY + (123 + pauseCursor * 12), 196, 11);
                                drawSpriteAtOffset(clipGraphics, 25, 96, 123, 0, 0, 59, 59, 0);
                                // Sound icon column (3 - soundLevel) * 12, matching the title's
                                // order.
                                drawSpriteAtOffset(clipGraphics, 25, 132, 135, (3 - soundLevel) * 12, 60, 12, 12, 0);
                                break;
                            // Sub-state 1 blacks the whole canvas and centres image 9 on it.
                            case 1:
                                clipGraphics.setColor(0);
                                clipGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                                clipGraphics.drawImage(images[9], (canvasWidth - images[9].getWidth()) / 2,
                                        (canvasHeight - images[9].getHeight()) / 2, 0);
                                break;
                            // Confirmation boxes for sub-states 2 and 3 differ only in the middle
                            // label.
                            case 2:
                                clipGraphics.drawImage(images[0], offsetX + 19, offsetY + 109, 20);
                                drawSpriteAtOffset(clipGraphics, 25, 80, 145, 0, 72, 24, 11, 0);
                                drawSpriteAtOffset(clipGraphics, 25, 104, 145, 0, 36, 59, 12, 0);
                                drawSpriteAtOffset(clipGraphics, 25, 164, 145, 24, 72, 5, 11, 0);
                                break;
                            case 3:
                                clipGraphics.drawImage(images[0], offsetX + 19, offsetY + 109, 20);
                                drawSpriteAtOffset(clipGraphics, 25, 80, 145, 0, 72, 24, 11, 0);
                                drawSpriteAtOffset(clipGraphics, 25, 104, 145, 0, 48, 48, 12, 0);
                                drawSpriteAtOffset(clipGraphics, 25, 152, 145, 24, 72, 5, 11, 0);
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
                                clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                clipGraphics.drawImage(images[27], offsetX + 51, offsetY + 145, 20);
                                break;
                            case 1:
                                clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                clipGraphics.drawImage(images[27], offsetX + 51, offsetY + 152, 20);
                                break;
                            case 2:
                                clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 90, 20);
                                clipGraphics.drawImage(images[27], offsetX + 51, offsetY + 122, 20);
                                // Tips 2, 4 and 5 add a pair of arrows that blink every 3 paints.
                                if (frameCount / 3 % 2 == 0) {
                                    drawSpriteAtOffset(clipGraphics, 26, 200, 203, 0, 0, 6, 24, 0);
                                    drawSpriteAtOffset(clipGraphics, 26, 220, 203, 0, 0, 6, 24, 2);
                                }
                                break;
                            case 3:
                                clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 195, 20);
                                clipGraphics.drawImage(images[27], offsetX + 51, offsetY + 227, 20);
                                break;
                            case 4:
                                clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                clipGraphics.drawImage(images[27], offsetX + 51, offsetY + 145, 20);
                                if (frameCount / 3 % 2 == 0) {
                                    drawSpriteAtOffset(clipGraphics, 26, 70, 10, 0, 0, 6, 24, 0);
                                    drawSpriteAtOffset(clipGraphics, 26, 146, 10, 0, 0, 6, 24, 2);
                                }
                                break;
                            case 5:
                                clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 120, 20);
                                clipGraphics.drawImage(images[27], offsetX + 51, offsetY + 152, 20);
                                if (frameCount / 3 % 2 == 0) {
                                    drawSpriteAtOffset(clipGraphics, 26, 179, 11, 0, 0, 6, 24, 0);
                                    drawSpriteAtOffset(clipGraphics, 26, 228, 11, 0, 0, 6, 24, 2);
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
                            drawSpriteAtOffset(clipGraphics, 1, 0, 301, 38, 0, 19, 18, 0);
                        } else {
                            drawSpriteAtOffset(clipGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                            drawSpriteAtOffset(clipGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                        }
                    }
                    // The flash covers the HUD as well, and stepShake runs after all
                    // drawing of the frame.
                    if (!paused && !showingTip) {
                        if (flashTimer % 2 == 1) {
                            clipGraphics.setColor(255, 255, 255);
                            clipGraphics.fillRect(offsetX, offsetY, GAME_LOGICAL_WIDTH, GAME_LOGICAL_HEIGHT);
                        }
                        stepShake();
                        if (flashTimer > 0) {
                            flashTimer--;
                        }
                    }
                    // The clip is restored for the next frame's full-canvas fill.
                    clipGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                    break;
                }
                // Loading text: drawn for one frame, then state 15 loads the stage on the next
                // paint, so the text is on screen during that load.
                case 8:
                    clipGraphics.setColor(0, 0, 0);
                    clipGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                    clipGraphics.setColor(255, 255, 255);
                    // The shift binds after the subtraction, so the x is (canvasWidth - text
                    // width) / 2.
                    clipGraphics.drawString("\u8f7d\u5165\u4e2d...",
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
                        clipGraphics.drawImage(logoImages[animFrame], canvasWidth - logoImages[animFrame].getWidth() >> 1,
                                canvasHeight - logoImages[animFrame].getHeight() >> 1, 0);
                    }
                    stateTimer++;
                    // At frame 18 saved data is loaded, the logo images are released and the title
                    // opens.
                    if (stateTimer == 18) {
                        loadSettings();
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
                        if (isKeyHeld(4, true)) {
                            // Wraps within unlocked stages; e.g. with 3 unlocked, left from 0
                            // gives 2.
                            selectedStage = (selectedStage + unlockedStages - 1) % unlockedStages;
                            leftNudge = -3;
                        } else if (isKeyHeld(8, true)) {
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
                        if (!isKeyHeld(16, true) && !isKeyHeld(256, true)) {
                            if (isKeyHeld(512, true)) {
                                screenState = 1;
                                firstFrame = true;
                            }
                        } else {
                            heldKeys = 0;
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
                    clipGraphics.drawImage(images[10], offsetX + 7, offsetY + 7, 20);
                    // The map and everything placed on it are drawn 8 pixels lower.
                    int mapTop = 8;
                    clipGraphics.drawImage(images[12], offsetX + 3, offsetY + (43 + mapTop), 20);
                    // One marker per unlocked stage.
                    for (int i = 0; i < unlockedStages; i++) {
                        clipGraphics.drawImage(images[14], offsetX + (stagePoints[i][0] - 4),
                                offsetY + (stagePoints[i][1] - 4 + mapTop), 20);
                    }
                    clipGraphics.setColor(255, 255, 255);
                    // Crosshair lines run through the cursor across and down the map.
                    clipGraphics.drawLine(offsetX + 7, offsetY + ((cursorY >> 8) + mapTop), offsetX + 230,
                            offsetY + ((cursorY >> 8) + mapTop));
                    clipGraphics.drawLine(offsetX + (cursorX >> 8), offsetY + (58 + mapTop), offsetX + (cursorX >> 8),
                            offsetY + (200 + mapTop));
                    // The cursor sprite is 34x34, centred 16 pixels up and left of the point, and
                    // blinks every 2 paints.
                    drawSpriteAtOffset(clipGraphics, 13, (cursorX >> 8) - 16, (cursorY >> 8) - 16 + mapTop,
                            frameCount / 2 % 2 * 34, 0, 34, 34, 0);
                    clipGraphics.drawImage(images[16 + selectedStage], offsetX + 44, offsetY + 231, 20);
                    drawSpriteAtOffset(clipGraphics, 11, 15, 16, 96, 0, 11, 11, 0);
                    // The stage number digit comes from column 12 * selectedStage, and the switch
                    // below adds each stage's own label.
                    drawSpriteAtOffset(clipGraphics, 11, 27, 16, 12 * selectedStage, 0, 11, 11, 0);
                    drawSpriteAtOffset(clipGraphics, 11, 39, 16, 0, 12, 11, 11, 0);
                    switch (selectedStage) {
                        case 0:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 12, 12, 24, 11, 0);
                            break;
                        case 1:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 36, 12, 24, 11, 0);
                            drawSpriteAtOffset(clipGraphics, 11, 87, 16, 0, 0, 11, 11, 0);
                            break;
                        case 2:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 60, 12, 24, 11, 0);
                            break;
                        case 3:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 36, 12, 24, 11, 0);
                            drawSpriteAtOffset(clipGraphics, 11, 87, 16, 12, 0, 11, 11, 0);
                            break;
                        case 4:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 84, 12, 23, 11, 0);
                            break;
                        case 5:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 0, 24, 36, 11, 0);
                            break;
                        case 6:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 36, 24, 24, 11, 0);
                            break;
                        case 7:
                            drawSpriteAtOffset(clipGraphics, 11, 63, 16, 60, 24, 47, 11, 0);
                            break;
                        default:
                            break;
                    }
                    drawSpriteAtOffset(clipGraphics, 11, 15, 32, 0, 36, 48, 11, 0);
                    drawNumber(players[activePlayer][0], 70, 34, 2, 28, 6, 8);
                    drawSpriteAtOffset(clipGraphics, 11, 123, 16, 48, 36, 24, 11, 0);
                    drawNumber(score, 165, 18, 7, 28, 6, 8);
                    drawSpriteAtOffset(clipGraphics, 11, 123, 32, 72, 36, 35, 11, 0);
                    drawNumber(bestScore, 165, 34, 7, 28, 6, 8);
                    // Arrows and both soft-key icons appear only for free choice; the arrows nudge
                    // 3 pixels in the direction pressed.
                    if (freeSelect) {
                        clipGraphics.drawImage(images[15], offsetX + (212 + rightNudge), offsetY + 254, 20);
                        drawSpriteAtOffset(clipGraphics, 15, 16 + leftNudge, 254, 0, 0, 12, 17, 2);
                        drawSpriteAtOffset(clipGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                        drawSpriteAtOffset(clipGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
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
                            releaseResources();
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
                    screenGraphics.translate(viewX + bgOffsetX - screenGraphics.getTranslateX(),
                            viewY + bgOffsetY - screenGraphics.getTranslateY());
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
                        // A series of addNode calls at fixed frames from 132 to 152, with song
                        // 3 at 142 and song 12 at 200.
                        if (clearTimer == 132) {
                            addNode(37, scrollX + 112, 144 + yOffset, 6, 0, 0);
                        } else if (clearTimer == 142) {
                            setPendingTrack(3);
                            addNode(6, scrollX + 80, 128 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 144) {
                            addNode(6, scrollX + 144, 128 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 96, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 146) {
                            addNode(6, scrollX + 64, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 147) {
                            addNode(6, scrollX + 96, 144 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 176, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 149) {
                            addNode(6, scrollX + 112, 128 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 128, 144 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 144, 128 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 151) {
                            addNode(6, scrollX + 160, 144 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 112, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 152) {
                            addNode(6, scrollX + 144, 144 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 64, 144 + yOffset, 0, 0, 0);
                            addNode(6, scrollX + 96, 144 + yOffset, 0, 0, 0);
                        } else if (clearTimer == 200) {
                            setPendingTrack(12);
                        } else if (clearTimer > 210 && gameFinished == 0) {
                            clipGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                        }
                        // From frame 211 key 16 returns to the title with all stages unlocked and
                        // gameFinished set.
                        if (clearTimer > 210 && isKeyHeld(16, true)) {
                            screenState = 1;
                            gameFinished = 1;
                            nextStage = true;
                            firstFrame = true;
                            resetPlayer = false;
                            if (players[activePlayer][0] > 99) {
                                players[activePlayer][0] = 99;
                            }
                            stageIndex = (stageIndex + 1) % 8;
                            stageCount++;
                            // Finishing the game opens every stage, which also unlocks the
                            // challenge entry.
                            unlockedStages = 8;
                        }
                    }
                    // Sprites are drawn every frame of the ending.
                    renderAllNodes();
                    clearTimer++;
                    // Translation reset and border masking, as at the end of play.
                    screenGraphics.translate(0 - screenGraphics.getTranslateX(), 0 - screenGraphics.getTranslateY());
                    screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, offsetX, canvasHeight + 1);
                    screenGraphics.fillRect(offsetX + GAME_LOGICAL_WIDTH, 0, offsetX, canvasHeight + 1);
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
                            releaseResources();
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
                                saveSettings();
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
                    clipGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    clipGraphics.drawImage(images[0], offsetX + 20, offsetY + 105, 20);
                    // Phase 0 shows the best time, or the best stage count while no time exists.
                    if (challengePhase == 0) {
                        drawSpriteAtOffset(clipGraphics, 29, 90, 130, 0, 0, 56, 12, 0);
                        if (bestTime == 0) {
                            drawSpriteAtOffset(clipGraphics, 29, 76, 154, 0, 12, 26, 12, 0);
                            drawNumber(bestStages, 108, 156, 1, 28, 6, 8);
                            drawSpriteAtOffset(clipGraphics, 29, 120, 154, 28, 12, 46, 12, 0);
                        } else {
                            int minutes = bestTime * 71 / 60000;
                            int seconds = bestTime * 71 % 60000 / 1000;
                            int millis = bestTime * 71 % 1000;
                            drawNumber(minutes, 93, 156, 2, 28, 6, 8);
                            drawSpriteAtOffset(clipGraphics, 28, 104, 156, 60, 0, 6, 8, 0);
                            drawNumber(seconds, 111, 156, 2, 28, 6, 8);
                            drawSpriteAtOffset(clipGraphics, 28, 122, 156, 60, 0, 6, 8, 0);
                            drawNumber(millis, 129, 156, 3, 28, 6, 8);
                        }
                    } else if (challengePhase == 1) {
                        // Phase 1 shows a new-record label or a plain one, then the count or time
                        // of this run.
                        if (newRecord) {
                            drawSpriteAtOffset(clipGraphics, 29, 46, 130, 0, 24, 84, 11, 0);
                            drawSpriteAtOffset(clipGraphics, 29, 132, 130, 0, 0, 66, 12, 0);
                        } else {
                            drawSpriteAtOffset(clipGraphics, 29, 106, 130, 28, 0, 28, 12, 0);
                        }
                        if (challengeProgress < 8) {
                            drawSpriteAtOffset(clipGraphics, 29, 76, 154, 0, 12, 26, 12, 0);
                            drawNumber(challengeProgress, 108, 156, 1, 28, 6, 8);
                            drawSpriteAtOffset(clipGraphics, 29, 120, 154, 28, 12, 46, 12, 0);
                        } else {
                            int minutes = playTicks * 71 / 60000;
                            int seconds = playTicks * 71 % 60000 / 1000;
                            int millis = playTicks * 71 % 1000;
                            drawNumber(minutes, 93, 156, 2, 28, 6, 8);
                            drawSpriteAtOffset(clipGraphics, 28, 104, 156, 60, 0, 6, 8, 0);
                            drawNumber(seconds, 111, 156, 2, 28, 6, 8);
                            drawSpriteAtOffset(clipGraphics, 28, 122, 156, 60, 0, 6, 8, 0);
                            drawNumber(millis, 129, 156, 3, 28, 6, 8);
                        }
                    }
                    // Phase 0 shows both soft-key icons, phase 1 only one.
                    if (challengePhase == 0) {
                        drawSpriteAtOffset(clipGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                        drawSpriteAtOffset(clipGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    } else {
                        drawSpriteAtOffset(clipGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                    }
                    // Key 16 or 256 starts a run, key 512 returns to the title.
                    if (challengePhase == 0) {
                        if (!isKeyHeld(256, true) && !isKeyHeld(16, true)) {
                            if (isKeyHeld(512, true)) {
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
                        players[activePlayer][0] = 1;
                        firstFrame = true;
                        challengeProgress = 0;
                        playTicks = 0;
                        break;
                    }
                    // In phase 1, key 16 or 256 returns to the title.
                    if (challengePhase == 1 && (isKeyHeld(16, true) || isKeyHeld(256, true))) {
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
                    clipGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    clipGraphics.setColor(255, 255, 255);
                    clipGraphics.drawString("\u786e\u8ba4\u9000\u51fa\u6e38\u620f?",
                            canvasWidth - font.stringWidth("\u786e\u8ba4\u9000\u51fa\u6e38\u620f?") >> 1,
                            canvasHeight - fontHeight >> 1, 0);
                    drawSpriteAtOffset(clipGraphics, 1, 0, 301, 19, 0, 19, 18, 0);
                    drawSpriteAtOffset(clipGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    if (isKeyHeld(256, true)) {
                        screenState = STATE_MORE_GAMES;
                        break;
                    }
                    if (isKeyHeld(512, true)) {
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
                            releaseResources();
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
                                actors[i] = loadAnimation("/spr/s" + i, true);
                            }
                            // Sprites 12–20 load only for the stages whose branches name them.
                            if (stageIndex != 1 && stageIndex != 3 && stageIndex != 7) {
                                actors[12] = loadAnimation("/spr/s12", true);
                                actors[13] = loadAnimation("/spr/s13", true);
                            }
                            if (stageIndex == 0 || stageIndex == 2) {
                                actors[14] = loadAnimation("/spr/s14", true);
                                actors[15] = loadAnimation("/spr/s15", true);
                                actors[16] = loadAnimation("/spr/s16", true);
                            }
                            if (stageIndex == 4 || stageIndex == 2) {
                                actors[17] = loadAnimation("/spr/s17", true);
                            }
                            if (stageIndex == 4 || stageIndex == 2 || stageIndex == 6) {
                                actors[18] = loadAnimation("/spr/s18", true);
                                actors[19] = loadAnimation("/spr/s19", true);
                            }
                            if (stageIndex == 4 || stageIndex == 5 || stageIndex == 6) {
                                actors[20] = loadAnimation("/spr/s20", true);
                            }
                            actors[21] = loadAnimation("/spr/s21", true);
                            if (stageIndex == 1 || stageIndex == 3) {
                                actors[22] = loadAnimation("/spr/s22", true);
                            }
                            if (stageIndex == 0) {
                                loadImage(26, "/menu/p26.png");
                                // Stage 0 layers: 1456 bytes (7 x 208), 1664 (8 x 208), 148 (2 x
                                // 74) and 324 (3 x 108).
                                layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 1456);
                                layer1 = readBytes("/st" + (stageIndex + 1) + "/bg1", 1664);
                                layer2 = readBytes("/st" + (stageIndex + 1) + "/bg2", 148);
                                layer3 = readBytes("/st" + (stageIndex + 1) + "/bg3", 324);
                                // Terrain comes from the pz1 file at 3120 bytes.
                                tileMap = readBytes("/st" + (stageIndex + 1) + "/pz1", 3120);
                                // spawnRecords gets one entry per enemy of the stage before
                                // loadResource reads the be1 table.
                                spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                loadResource("/st" + (stageIndex + 1) + "/be1", 2);
                                decor0 = readBytes("/st" + (stageIndex + 1) + "/m0", 4734);
                                decor1 = readBytes("/st" + (stageIndex + 1) + "/m1", 1146);
                                decor2 = readBytes("/st" + (stageIndex + 1) + "/m2", 1602);
                                decor3 = readBytes("/st" + (stageIndex + 1) + "/m3", 408);
                                decor4 = readBytes("/st" + (stageIndex + 1) + "/m4", 2088);
                                decor5 = readBytes("/st" + (stageIndex + 1) + "/m5", 558);
                                decor6 = readBytes("/st" + (stageIndex + 1) + "/m6", 594);
                                decor7 = readBytes("/st" + (stageIndex + 1) + "/m7", 90);
                                decor8 = readBytes("/st" + (stageIndex + 1) + "/m8", 768);
                                // Decor state restarts at 0 with each load.
                                for (int i = 0; i < decorState.length; i++) {
                                    decorState[i][0] = 0;
                                }
                                for (int i = 39; i < 55; i++) {
                                    loadImage(i, "/st1/p" + (i - 39) + ".png");
                                }
                                for (int i = 23; i < 28; i++) {
                                    actors[i] = loadAnimation("/spr/s" + i, true);
                                }
                                // Stage 0 needs both three-int scroll records for its cached
                                // layers.
                                farScroll = new int[3];
                                nearScroll = new int[3];
                            } else if (stageIndex != 1 && stageIndex != 3) {
                                // Stage 2 uses two layers and terrain of 2040 bytes each, and
                                // stage images into slots 68–75.
                                if (stageIndex == 2) {
                                    layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 2040);
                                    layer1 = readBytes("/st" + (stageIndex + 1) + "/bg1", 2040);
                                    nearScroll = new int[3];
                                    farScroll = new int[3];
                                    tileMap = readBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 2040);
                                    spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                    loadResource("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 68; i < 76; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 68) + ".png");
                                    }
                                    for (int i = 43; i < 49; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 4) {
                                    // Stage 4 layer0 and terrain are both 4470 bytes, 15 rows of
                                    // 298; layer1 is the 32-byte animated block.
                                    layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 4470);
                                    layer1 = readBytes("/st" + (stageIndex + 1) + "/bg1", 32);
                                    tileMap = readBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 4470);
                                    spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                    loadResource("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 78; i < 86; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 78) + ".png");
                                    }
                                    loadImage(51, "/st1/p12.png");
                                    for (int i = 49; i < 54; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                    // Stage 4 also prepares the particles drawn over its
                                    // playfield.
                                    initParticles(2, 240);
                                } else if (stageIndex == 5) {
                                    layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 3090);
                                    tileMap = readBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 3090);
                                    spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                    loadResource("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 86; i < 89; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 86) + ".png");
                                    }
                                    for (int i = 54; i < 57; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 6) {
                                    layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 3570);
                                    tileMap = readBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 3570);
                                    spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                    loadResource("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 89; i < 93; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 89) + ".png");
                                    }
                                    for (int i = 57; i < 60; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 7) {
                                    // Stage 7 layer0 is the 60-byte pattern for image 101, and
                                    // layer1 and terrain are 15 rows of 176.
                                    layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 60);
                                    layer1 = readBytes("/st" + (stageIndex + 1) + "/bg1", 2640);
                                    tileMap = readBytes("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 2640);
                                    spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                    loadResource("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                    for (int i = 94; i < 101; i++) {
                                        loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 94) + ".png");
                                    }
                                    for (int i = 60; i < 67; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                }
                            } else {
                                // Room stages: a 225-byte base room, four 70-byte inset layers and
                                // a 120-byte kind-4 layer.
                                layer0 = readBytes("/st" + (stageIndex + 1) + "/bg0", 225);
                                layer1 = readBytes("/st" + (stageIndex + 1) + "/bg1", 70);
                                layer2 = readBytes("/st" + (stageIndex + 1) + "/bg2", 70);
                                layer3 = readBytes("/st" + (stageIndex + 1) + "/bg3", 70);
                                layer4 = readBytes("/st" + (stageIndex + 1) + "/bg4", 70);
                                layer5 = readBytes("/st" + (stageIndex + 1) + "/bg5", 120);
                                // Room terrain is not read as bytes but allocated with one entry
                                // per room, 21 or 33, before loadResource reads the pz table.
                                tileMap = new byte[stageLength[stageIndex]];
                                loadResource("/st" + (stageIndex + 1) + "/pz" + (stageIndex + 1), 1);
                                spawnRecords = new int[spawnRecordLengths[stageIndex]];
                                loadResource("/st" + (stageIndex + 1) + "/be" + (stageIndex + 1), 2);
                                for (int i = 58; i < 66; i++) {
                                    loadImage(i, "/st" + (stageIndex + 1) + "/p" + (i - 58) + ".png");
                                }
                                // Stage 3 needs one more image for its kind-4 room foreground.
                                if (stageIndex == 3) {
                                    loadImage(67, "/st" + (stageIndex + 1) + "/p7.png");
                                }
                                for (int i = 28; i < 35; i++) {
                                    actors[i] = loadAnimation("/spr/s" + i, true);
                                }
                                if (stageIndex == 1) {
                                    for (int i = 35; i < 39; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                } else if (stageIndex == 3) {
                                    for (int i = 39; i < 43; i++) {
                                        actors[i] = loadAnimation("/spr/s" + i, true);
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        // Per-stage reset: the player faces larger x, boss and step state are
                        // cleared, the gauge is on and the room event is unarmed.
                        players[activePlayer][4] = 0;
                        players[activePlayer][5] = 0;
                        bossState = -1;
                        bossHealth = 0;
                        stateTimer = -1;
                        groupSpawnReady = true;
                        levelFlag = false;
                        players[activePlayer][10] = 1;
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
                        spawnIndex = 0;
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
                            entities[i * 12 + 6] = -1;
                        }
                        nodeCount = 0;
                        nodeHead = -1;
                        nodeTail = -1;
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
                        setPendingTrack(stageStartSongs[stageIndex]);
                        animFrame = 0;
                        holdJump = false;
                        holdFire = false;
                        playerAlive = false;
                        pendingEvent = false;
                        paused = false;
                        pauseCursor = 0;
                        firstFrame = false;
                        // Challenge starts move scrollX, spawnIndex and bossState to just before
                        // each boss so the run skips the stage body.
                        if (challenge) {
                            // time attack starts every stage right before its boss
                            if (stageIndex == 0) {
                                // Stage 0 starts at 2972, 4 pixels before the 2976 auto-scroll
                                // point.
                                scrollX = 2972;
                                lastScroll = 2972;
                                cacheOffset = 0;
                                spawnIndex = 22;
                                // Both scroll records are set to the start so the caches are built
                                // at this position.
                                farScroll[0] = nearScroll[0] = scrollX;
                                farScroll[1] = nearScroll[1] = lastScroll;
                            } else if (stageIndex == 1) {
                                // Room stages start in a room given by scrollX and queue song 19.
                                scrollX = 20;
                                spawnIndex = 13;
                                setPendingTrack(19);
                            } else if (stageIndex == 3) {
                                scrollX = 32;
                                spawnIndex = 24;
                                setPendingTrack(19);
                            } else if (stageIndex == 2) {
                                // Stage 2 starts at the top, scrollX 0, where its boss triggers on
                                // the first frame.
                                scrollX = 0;
                                lastScroll = 0;
                                cacheOffset = 240;
                                spawnIndex = 27;
                            } else if (stageIndex == 4) {
                                // Stage 4 starts 4 pixels before its 4480 auto-scroll point.
                                scrollX = 4476;
                                lastScroll = 4476;
                                cacheOffset = 0;
                                spawnIndex = 34;
                            } else if (stageIndex == 5) {
                                scrollX = 2956;
                                lastScroll = 2956;
                                cacheOffset = 0;
                                spawnIndex = 35;
                                // Stage 5 starts with bossState 0, so the boss spawns at 2992.
                                bossState = 0;
                            } else if (stageIndex == 6) {
                                scrollX = 3488;
                                lastScroll = 3488;
                                cacheOffset = 0;
                                spawnIndex = 66;
                                // Stage 6 starts at 3488, before the 3536 spawn point, with
                                // bossState -1.
                                bossState = -1;
                            } else if (stageIndex == 7) {
                                scrollX = 2460;
                                lastScroll = 2460;
                                cacheOffset = 0;
                                spawnIndex = 28;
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
                    screenState = STATE_GAMEPLAY;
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
                    clipGraphics.drawImage(images[8], offsetX + 0, offsetY + 0, 20);
                    clipGraphics.drawImage(aboutImage, canvasWidth - aboutImage.getWidth() >> 1,
                            canvasHeight - aboutImage.getHeight() >> 1, 0);
                    drawSpriteAtOffset(clipGraphics, 1, 221, 301, 0, 0, 19, 18, 0);
                    if (isKeyHeld(512, true)) {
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
            } while (frameNow < lastFrameTime + frameDelay && frameNow >= lastFrameTime);
            // Taken after the wait, so the next frame's interval starts here.
            lastFrameTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {
            // Any exception ends the frame silently; screenState is left as it was, and firstFrame
            // too if its setup did not finish, so the next paint runs the same state again.
            return;
        }
    }
    /**
     * Called by the MIDlet's pauseApp: asks the game thread to pause at its next loop.
     */
    public void pause() {
        Contra_I.paused = true;
    }

    /**
     * Applies a sound level that was just switched on; on the title, where nothing plays after
     * the music was switched off, the title song is queued again.
     */
    void startMusic() {
        applyVolume();
        if (currentTrack == -1 && screenState == 1) {
            setPendingTrack(0);
        }
    }

}
