/*
 * A full-screen Nokia canvas that holds the game's shared state in fields and provides the drawing
 * and loading helpers built on that state. Every sprite draw ends in drawSpriteClipped, which
 * clips to the destination rectangle, shifts the image so the wanted source region lands there,
 * can mirror it through DirectGraphics, and then restores a full-canvas clip. The tile helpers
 * build or redraw off-screen images from 16×16 tiles read out of byte maps, and the scroll helpers
 * paint those images split at a seam column or row. The loaders fill byte and int arrays from
 * resources and swallow every failure. updateEntityState, computeSpawnY, isRowBlocked and
 * getTileType read and write the per-player rows of layerStates and classify cells of tileMap,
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
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class GameCanvas extends FullCanvas implements Runnable, PlayerListener 
{
    ScreenManager controller;
    /**
     * Font.getFont(32, 0, 8) asks for a monospace, plain, small font, and fontHeight and
     * halfTextWidth are measured from it once.
     */
    Font font = Font.getFont(32, 0, 8);
    int fontHeight = font.getHeight();
    /**
     * Half the pixel width of a two-character sample string in that font, computed with a right
     * shift by one.
     */
    int halfTextWidth = font.stringWidth("\u6211\u4eec") >> 1;
    long frameDelay;
    int frameCount = 0;
    Contra_I game;
    long lastTickTime;
    long pauseTime = 0L;
    int sleepTime = 0;
    boolean firstPaint = true;
    boolean soundOn = true;

    /**
     * drawNumber draws into this Graphics. Because every draw passes through drawSpriteClipped,
     * its clip is reset to the full canvas after each call.
     */
    Graphics clipGraphics;
    Graphics screenGraphics;
    /**
     * Replaced on every mirrored draw, so it always wraps the Graphics that was used last.
     */
    public DirectGraphics directGraphics;

    int canvasWidth;
    int canvasHeight;
    /**
     * These are added to x and y by the two drawSpriteAtOffset variants, which makes drawNumber's
     * output follow them too.
     */
    int offsetX;
    int offsetY;
    int scrollBaseX;
    int scrollBaseY;

    boolean dirty = false;
    boolean numberCanvas = false;

    long gameTime;

    /**
     * Shared image slots, indexed by every draw helper. loadImage and buildTileCache fill a slot
     * only when it is null, so an existing image is kept.
     */
    Image[] images = new Image[113];//资源图片
    Image aboutImage = null;
    Image[] loadingImages = new Image[4];

    Random random;

    int playerX;
    int playerY;
    int playerSpeedX;
    int playerSpeedY;
    int cameraX;
    int cameraY;

    int enabled = 0;
    int cellWidth;
    int cellHeight;
    int screenState;
    int mapLimit;
    boolean firstFrame;
    int mapBottom;
    int flashTimer;
    boolean punch;
    boolean jumping;
    int flashTimer2;
    boolean advancing;
    int recoilTimer;
    int menuIndex = 0;
    int stage;
    boolean levelCleared;
    int menuCount;
    int menuOffset;
    int continueCount = 0;
    int killCount = 0;
    int clearedLevel = 0;
    int stageTimer = 0;
    int deathTimer = 0;
    boolean bossActive = false;
    int activePlayer = 0;
    /**
     * One row of 18 ints for each of two players, selected by activePlayer. updateEntityState and
     * computeSpawnY write indices 0, 1, 2, 3, 6, 7, 8, 9, 12 and 13.
     */
    int[][] layerStates = new int[2][18];
    int lastPlayer = 0;
    int[] lastStates = new int[2];
    int bonusTimer2 = 0;
    /**
     * Sixteen steps of 22.5 degrees with 256 standing for 1. For example, entry 2 is 181, and 256
     * × sin 45° is about 181.
     */
    short[] sineTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
    int[] directionSigns = {1, -1, 1, -1, -1, -1, -1, 1};
    boolean shooting;
    boolean crouching;
    boolean invincible;
    int weaponType = 0;
    int weaponLevel;
    int scrollSpeed = 1;
    int maxBullets = 7;
    int groundY = 208;
    int gravity = 8;
    int floorY = 208;
    int jumpHeight = 4;
    int bossScrollX = 1728;
    int moveStep = 8;
    int[] checkpoints = {1376, 1888, 2048, 2208, 2496, 2560};
    int startLives = 3;
    int levelWidthTiles = 108;
    int mapRows = 14;
    int[] stageOffsets;
    int[] enemyOffsets;
    byte[] frameData;
    byte[] levelData;
    byte[] enemyData;
    byte[] itemData;
    byte[] collisionData;
    byte[] mapMeta0;
    byte[] mapMeta1;
    byte[] mapMeta4;
    byte[] mapMeta5;
    byte[] mapMeta6;
    byte[] mapMeta7;
    byte[] mapMeta8;
    byte[] bossData;
    byte[] levelData2;
    byte[] bonusTable;
    int[][] spawnSlots = new int[9][1];
    int[] startXTable = {3088, 21, 0, 33, 4528, 3056, 3568, 2576};
    int[] startYTable = {3120, 1125, 2040, 1125, 4470, 3090, 3570, 2640};
    /**
     * loadResource uses the entry for the current stage to size its buffer: twice as many bytes,
     * read as that many 16-bit values.
     */
    int[] levelSizes = {108, 84, 112, 112, 140, 144, 272, 124};
    int entityCount;
    int fadeDuration;
    int scrollX;//场景地图滚动
    boolean scrolling;
    /**
     * getTileType and isRowBlocked index this array as (group × 15 + cell), so each group of 15
     * bytes is one strip of the map.
     */
    byte[] tileMap;
    int score;
    int[] paletteIndex;
    short[] enemyState = new short[135];
    int currentSprite;
    int[] particleData = new int[720];
    int particleCount = 0;
    int heroFrame = 0;
    int tileSize;
    int mapWidthPx;
    int mapHeightPx;
    /**
     * 64 entries that form eight rows of eight; each row starts with 0.
     */
    int[] angleTable = {0, 16, 16, 16, 16, 16, 16, 16, 0, 8, 11, 12, 13, 13, 14, 14, 0, 4, 8, 10, 11, 12, 12, 13, 0, 3, 5, 8, 9,
            10, 11, 11, 0, 2, 4, 6, 8, 9, 10, 10, 0, 2, 3, 5, 6, 8, 8, 9, 0, 1, 3, 4, 5, 7, 8, 8, 0, 1, 2, 4, 5, 6, 7,
            8};
    int[] keyMasks = {1, 1, 2, 2, 4, 8, 4, 8, 64, 128};
    int keyState;
    boolean keyPressed;
    int lastKey;
    int keyRepeat;
    boolean soundEnabled;
    int volume;
    int soundTrack;
    boolean vibrationEnabled = true;
    short[] runFrames = {4, 5, 6, 5, 7, 8, 4, 9};
    short[] runFramesAlt = {13, 14, 15, 14, 16, 17, 13, 18};
    boolean ending = false;
    int endingTimer = 0;
    int endingStep = 0;
    boolean promptVisible = false;
    int enemyIndex = 0;
    int finalStage = 0;
    int difficulty = 1;
    int bestLevel;
    boolean demoMode;
    boolean gameWon;
    int pauseCursor = 0;
    boolean[] optionFlags = {false, false, false, false, false, false};
    boolean paused = false;
    int explosionTimer = 0;
    int bonusTimer = 0;
    int bonusType = 0;
    int bonusCount = 0;
    Actor[] actors = new Actor[67];
    int actorCount;
    int bulletCount;
    int enemyCount;
    int itemCount;
    int shakeTimer = 0;
    int shakeOffset = 0;
    int shakeAmplitude = -6;
    int blinkPeriod = 8;
    int blinkTick = 0;
    private static int[] lookup;
    int currentTrack = -1;
    int loopCount = 1;
    int trackCount = 0;
    int pendingTrack = 0;
    Player player;

    // Draws a number digit by digit from a strip of equally wide digit images.
    private void drawNumber(int num, int x, int y, int numDigits, int imgId, int digitWidth, int digitHeight) {
        // Holds the digit at the current position. The condition below is true for any digit, so
        // every position is drawn, leading zeros included: 7 drawn with three digits shows 007.
        int temp = 0;
        // For k ≥ 1, entry k is 10^k. Entry 0 is 0, so the loop never divides by it and uses num %
        // 10 for the last digit instead.
        int numArray[] = {0, 10, 100, 1000, 10000,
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
                if ((temp = (k == 0) ? (int) (num % 10) : (int) (num % numArray[k + 1] / numArray[k])) != 0 ||
                        temp == 0 || k == 0 || drawn == 1) {
                    // Position k is drawn digitWidth × (numDigits−1−k) from x, so the highest
                    // digit sits leftmost. The source x is digitWidth × digit, so the strip must
                    // hold 0–9 from left to right.
                    drawSpriteAtOffsetClipped(clipGraphics, imgId, x + digitWidth * (numDigits - 1) - digitWidth * k, y,
                            digitWidth * temp, 0, digitWidth, digitHeight, 0);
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
                // 16384 is DirectGraphics.FLIP_VERTICAL. Once the image is mirrored, the region
                // that starts srcY from the top starts (height − srcY − h) from the top. For
                // example, with an image 64 tall, srcY 16 and h 16, the image is drawn at y − 32.
                directGraphics.drawImage(images[imgId], x - srcX, y - (images[imgId].getHeight() - srcY - height), 0x14, 16384);
                break;

            case 2:
                directGraphics = DirectUtils.getDirectGraphics(clippedGraphics);
                // 8192 is DirectGraphics.FLIP_HORIZONTAL, and the source x is mirrored the same
                // way: an image 256 wide with srcX 32 and width 16 is drawn at x − 208.
                directGraphics.drawImage(images[imgId], x - (images[imgId].getWidth() - srcX - width), y - srcY, 0x14, 8192);
                break;
        }
        // Restores a full-canvas clip so later draws on the same Graphics are not confined to the
        // last sprite. For an off-screen image, canvasWidth and canvasHeight are used, not the
        // image size.
        clippedGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Keeps images[imageId] as a horizontal ring buffer of 16-pixel map columns. offsetArray[0] is
     * the current scroll in pixels, [1] is the scroll at the last column update, and [2] is the x
     * where the next column is written.
     */
    public void buildTileCache(int imageId, int width, int height, int tileRows, int tileCols, int tileImageId, byte tileData[], int offsetArray[]) {
        // The number of tiles in one map row. tileData is row-major, so a cell is found at row ×
        // width2 + column.
        int width2 = tileData.length / tileRows;
        if (images[imageId] == null) {
            // First call: the whole visible window, starting at map column offsetArray[0]/16, is
            // drawn onto a black background. Tile 0 is skipped, so it stays black.
            images[imageId] = Image.createImage(width, height);
            Graphics graphics = images[imageId].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, width, height);

            for (int row = 0; row < tileRows; row++) {
                for (int col = 0; col < tileCols; col++) {
                    int tileId = tileData[row * width2 + col + offsetArray[0] / 16] & 0xff;
                    if (tileId != 0) {
                        // The tile sheet is 16 tiles wide. Tile 37, for example, is cut from (37 %
                        // 16 × 16, 37 / 16 × 16) = (80, 32).
                        drawSprite(graphics, tileImageId, col * 16, row * 16, tileId % 16 * 16, tileId / 16 * 16, 16, 16);
                    }
                }
            }
        } else if (offsetArray[0] / 16 != offsetArray[1] / 16) {
            Graphics graphics = images[imageId].getGraphics();
            graphics.setColor(0, 0, 0);
            // Blacks out the old column at the write position first, so empty cells (tile 0) do
            // not keep stale pixels.
            graphics.fillRect(offsetArray[2], 0, 16, height);

            int lastCol = tileCols - 1;
            for (int row = 0; row < tileRows; row++) {
                int tileId = tileData[row * width2 + lastCol + offsetArray[0] / 16] & 0xff;
                if (tileId != 0) {
                    drawSprite(graphics, tileImageId, offsetArray[2], row * 16, tileId % 16 * 16, tileId / 16 * 16, 16, 16);
                }
            }

            // Moves the write position around the image width, so offsetArray[2] marks the seam
            // that drawScrollingSprite splits on.
            offsetArray[2] = (offsetArray[2] + 16) % width;
            offsetArray[1] = offsetArray[0];
        }
    }

    /**
     * Draws the visible window straight into an existing image, shifted left by offset % 16 for
     * pixel-smooth scrolling. Nothing happens if the slot is null.
     */
    public void drawTileMap(int tileId/*0*/, int x/*1*/, int y/*2*/, int width/*3*/, int height/*4*/, int tileRows/*5*/, int tileCols/*6*/, int tileImageId/*7*/, byte tileData[]/*8*/, int offset/*9*/) {
        if (images[tileId] != null) {
            int tilesPerRow = tileData.length / tileRows;
            Graphics graphics = images[tileId].getGraphics();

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


    public void drawTileMapFlipped(int id/*0*/, int x/*1*/, int y/*2*/, int width/*3*/, int height/*4*/, int tileRows/*5*/, int tileCols/*6*/, int tileImageId/*7*/, byte tileData[]/*8*/, int offset/*9*/) {
        if (images[id] != null) {
            int tilesPerRow = tileData.length / tileRows;
            Graphics graphics = images[id].getGraphics();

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
    public void drawTileRows(int imageId, int rowIndex, int colIndex, int tileImageId, byte tileData[], int offset) {
        // Here the map is 15 tiles wide and scrolls vertically, so offset / 16 selects the first
        // map row that is drawn.
        int tileWidth = 15;

        if (images[imageId] != null) {
            Graphics graphics = images[imageId].getGraphics();

            for (int row = 0; row < rowIndex; row++) {
                for (int col = 0; col < colIndex; col++) {
                    int cellIndex = tileData[(row + offset / 16) * tileWidth + col] & 0xff;
                    if (cellIndex != 0) {
                        drawSprite(graphics, tileImageId, col * 16, row * 16, cellIndex % 16 * 16, cellIndex / 16 * 16, 16, 16);
                    }
                }
            }
        }
    }

    /**
     * Draws one tile row only: the loop runs height times across the columns of map row offset /
     * 16 and places each tile at the given y. The width argument is not read.
     */
    public void drawTileColumnOnce(int imageId, int width, int height, int tileImageId, byte tileData[], int offset, int y) {
        int tileWidth = 15;

        if (images[imageId] != null) {
            Graphics graphics = images[imageId].getGraphics();

            int row = 0;

            for (int col = 0; col < height; col++) {
                int cellIndex = tileData[(row + offset / 16) * tileWidth + col] & 0xff;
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
    public void drawRepeatedHoriz(Graphics graphics, int resourceId, int x, int y, int width, int height, int offset, int tileOffset) {
        int tileW = 16;
        if (images[resourceId] != null) {
            if (tileOffset == 0) {
                drawSprite(graphics, resourceId, x - offset % tileW, y, 0, 0, width, height);
            } else {
                drawSprite(graphics, resourceId, x - offset % tileW, y, tileOffset, 0, width - tileOffset, height);
                drawSprite(graphics, resourceId, x + width - tileOffset - offset % tileW, y, 0, 0, tileOffset, height);
            }
        }
    }

    public void drawRepeatedVert(Graphics graphics, int resourceId, int x, int y, int width, int height, int offset, int tileOffset) {
        int temp = 16;
        if (images[resourceId] != null) {
            // A tileOffset of 240 is treated as "no seam". Otherwise the seam is at row tileOffset
            // + 16: for 32, source rows 48 and below are drawn first, then rows 0–47 under them.
            if (tileOffset == 240) {
                drawSprite(graphics, resourceId, x, y - (offset % temp), 0, 0, width, height);
            } else {
                drawSprite(graphics, resourceId, x, y - (offset % temp), 0, tileOffset + 16, width, height - tileOffset - 16);
                drawSprite(graphics, resourceId, x, (y + height) - tileOffset - 16 - (offset % temp), 0, 0, width, tileOffset + 16);
            }
        }
    }

    /**
     * data holds 6-byte records, each with an image index offset, x and y as big-endian unsigned
     * shorts. iArray[0] is a cursor that persists between calls, and arrayIndex and triggerValue
     * are the view's left and top.
     */
    public void drawSpriteList(Graphics graphics, byte[] data, int resourceId, int arrayIndex, int triggerValue, int iArray[]) {
        if (iArray[0] < data.length / 6) {
            for (int index = iArray[0]; index < data.length / 6; index++) {
                int resourceIdOffset = resourceId + readUShort(data, index * 6);
                int x = readUShort(data, index * 6 + 2);
                int y = readUShort(data, index * 6 + 4);
                int imgWidth = images[resourceIdOffset].getWidth();
                int imgHeight = images[resourceIdOffset].getHeight();
                // A record lying wholly left of the view advances the cursor, so later calls start
                // after it.
                if (x < arrayIndex - imgWidth) {
                    iArray[0]++;
                } else if (x > arrayIndex + 240) {
                    break;
                } else if (y < triggerValue - imgHeight || y > triggerValue + 240) {
                    continue;
                } else {
                    graphics.drawImage(images[resourceIdOffset], x - arrayIndex, y - triggerValue, 20);// 0x14
                }
            }
        }
    }


    public int readUShort(byte data[], int offset) {
        // Big-endian: the bytes 0x01 and 0x2C give 300. Masking each byte first keeps values of
        // 128 and above from turning negative.
        return ((data[offset] << 8 & 0xff00 | data[offset + 1] & 0xff) & 0xffff);
    }

    public void loadResource(String path/*0*/, int resType/*1*/) {
        try {
            // The buffer is always allocated but only used for type 2. For stage 4 it holds 140 ×
            // 2 = 280 bytes.
            byte[] buf = new byte[levelSizes[stage] << 1];
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
            switch (resType) {
                default:
                    break;

                case 0:
                    // Types 0 and 1 read into arrays that already exist, so frameData and tileMap
                    // must be allocated beforehand with the right length.
                    is.read(frameData);
                    break;

                case 1:
                    is.read(tileMap);
                    break;

                case 2:
                    is.read(buf);
                    for (int i = 0; i < levelSizes[stage]; i++) {
                        // Joins each pair of bytes high byte first. Stage 4 yields 140 values, so
                        // paletteIndex must hold at least levelSizes[stage] entries.
                        paletteIndex[i] = ((buf[i << 1] & 0xff) << 8) + (buf[(i << 1) + 1] & 0xff);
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
            is.read(data);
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
            is.read(data);
            is.close();
            System.gc();
        } catch (Throwable t) {
        }
        return data;

    }

    /**
     * 更新角色状态
     */
    public void updateEntityState() {
        // A cleared level decrements counter 0 of the active player, zeroes lastStates for
        // lastPlayer and sets index 13 to 3, and does this before the exhaustion test below.
        if (levelCleared) {
            layerStates[activePlayer][0]--;
            lastStates[lastPlayer] = 0;
            layerStates[activePlayer][13] = 3;
        }
        // Once counter 0 goes below zero, the reset is skipped. The screen changes to state 13
        // (with clearedLevel recording the stage) when gameWon is set, and to state 5 otherwise.
        // firstFrame tells the next screen to initialise.
        if (layerStates[activePlayer][0] < 0) {
            stopIfPlaying();
            if (gameWon) {
                screenState = 13;
                clearedLevel = stage;
            } else {
                screenState = 5;
            }
            firstFrame = true;
            return;
        }
        if (stage >= 1 && stage <= 3) {
            // Stages 1 and 3 give 96 + 24 = 120, stage 2 gives 96, and all other stages give 0.
            layerStates[activePlayer][2] = 96 + (stage % 2) * 24;
        } else {
            layerStates[activePlayer][2] = 0;
        }
        layerStates[activePlayer][3] = 3;
        layerStates[activePlayer][6] = 8;
        layerStates[activePlayer][9] = -30;
        layerStates[activePlayer][12] = -1;

        // Index 8 is refreshed only when advancing is false, and advancing is then cleared, so a
        // single advance keeps the old value for exactly one reset.
        if (!advancing) {
            if (finalStage == 0) {
                layerStates[activePlayer][8] = bonusTimer2;
            } else {
                layerStates[activePlayer][8] = enemyIndex;
            }
        }
        advancing = false;

        layerStates[activePlayer][7] = 0;

        // Runs last because it reads scrollX and tileMap to choose index 1 after the other fields
        // are set.
        computeSpawnY();
    }

    public void computeSpawnY() {
        // Stages 1 and 3 use a fixed 120. At scroll 0 the value is 56; otherwise a scan finds the
        // first blocked row.
        if (stage == 1 || stage == 3) {
            layerStates[activePlayer][1] = 120;
            return;
        }
        if (scrollX > 0) {
            layerStates[activePlayer][1] = 16;
            // Starts at row 1 and steps 16 pixels at a time. There is no bound, so a blocked row
            // must exist beyond it in the current strip.
            while (!isRowBlocked(layerStates[activePlayer][1] / 16)) {
                layerStates[activePlayer][1] += 16;
            }
        } else {
            layerStates[activePlayer][1] = 56;
        }
    }

    public boolean isRowBlocked(int row) {
        if (stage == 2) {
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
     * = 34. col picks the neighbour to test: 0 tests group y/16 + 1 and 1 tests group y/16 − 1.
     * row values 2 and 3 take a wider two-cell test. The codes returned are 20, 30, 100, −1 or the
     * raw cell.
     */
    public int getTileType(int y/*0*/, int x/*1*/, int type/*2*/, int col/*3*/, int row/*4*/) {
        if (type == 0) {
            // At scroll 0 no x < 0 check is made. An empty cell is reported as 100 so it is not
            // confused with the default result of 0.
            if (scrollX == 0) {
                if (col == 0 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2) {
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
            if (row != 3 && row != 2) {
                if (stage == 2) {
                    // Stage 2 uses fixed x limits instead of neighbouring cells: col 0 at x ≥ 224
                    // and col 1 at x ≤ 16 both report 20.
                    if ((col == 0 && x >= 224) || (col == 1 && x <= 16)) {
                        return 20;
                    }
                    if (tileMap[y / 16 * 15 + x / 16] == 0) {
                        return 100;
                    }
                    return tileMap[y / 16 * 15 + x / 16];
                }
                if ((col == 0 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2)
                        || (col == 1 && tileMap[(y / 16 - 1) * 15 + x / 16] == 2)) {
                    return 20;
                }
                if (tileMap[y / 16 * 15 + x / 16] == 0) {
                    return 100;
                }
                return tileMap[y / 16 * 15 + x / 16];
            }
            if (stage == 2) {
                if (col == 0 && x >= 224) {
                    return 20;
                }
                if (col == 1 && x <= 16) {
                    return 20;
                }
            } else if (col == 0) {
                // The wider test checks cells x/16 and x/16 + 1 of the neighbouring group. If
                // neither is 2, control falls through to the final return 0.
                if (tileMap[(y / 16 + 1) * 15 + x / 16] == 2
                        || tileMap[(y / 16 + 1) * 15 + x / 16 + 1] == 2) {
                    return 20;
                }
            } else if (col == 1
                    && (tileMap[(y / 16 - 1) * 15 + x / 16] == 2
                    || tileMap[(y / 16 - 1) * 15 + x / 16 + 1] == 2)) {
                return 20;
            }
        } else {
            // Type 1 reports −1 when nothing matches, including x < 0. In stage 2 at scrollX 1936,
            // y values 240 or more beyond the scroll also give −1.
            if (type == 1) {
                if (x < 0) {
                    return -1;
                }
                if (stage == 2) {
                    if (scrollX == 1936 && y - scrollX >= 240) {
                        return -1;
                    }
                    if (y % 16 == 0) {
                        if ((col == 0 && x <= 16) || (col == 1 && x >= 224)) {
                            return 30;
                        }
                        if (tileMap[y / 16 * 15 + x / 16] == 3) {
                            return 3;
                        }
                    } else if ((col == 0 && x <= 16) || (col == 1 && x >= 224)) {
                        return 30;
                    }
                } else if (x % 16 == 0) {
                    if ((col == 0 && tileMap[(y / 16 - 1) * 15 + x / 16] == 2)
                            || (col == 1 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2)) {
                        return 30;
                    }
                    if (tileMap[y / 16 * 15 + x / 16] % 2 == 1
                            || tileMap[y / 16 * 15 + x / 16] == 4) {
                        return tileMap[y / 16 * 15 + x / 16];
                    }
                } else if ((col == 0 && tileMap[(y / 16 - 1) * 15 + x / 16] == 2)
                        || (col == 1 && tileMap[(y / 16 + 1) * 15 + x / 16] == 2)) {
                    return 30;
                }
                return -1;
            }
            // Type 2 reports 3 for a cell of 3 and 0 for anything else. Type 3 returns the raw
            // cell, and type 4 returns the cell two positions to the left in the same group.
            if (type == 2) {
                if (tileMap[y / 16 * 15 + x / 16] == 3) {
                    return 3;
                }
            } else {
                if (type == 3) {
                    return tileMap[y / 16 * 15 + x / 16];
                }
                if (type == 4) {
                    return tileMap[y / 16 * 15 + x / 16 - 2];
                }
            }
        }
        return 0;
    }

}
