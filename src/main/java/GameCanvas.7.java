import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    private static final String RECORD_STORE_NAME = "contra1n";
    private static final int GAME_LOGICAL_WIDTH = 240;
    private static final int GAME_LOGICAL_HEIGHT = 320;
    public static final int STATE_MAIN_MENU = -101;
    public static final int STATE_LEVEL_SELECT = -102;
    public static final int STATE_MODE_SELECT = -103;
    public static final int STATE_OPTIONS = -104;
    public static final int STATE_KEYMAP = -105;
    public static final int STATE_GAMEPLAY = 7;
    public static final int STATE_INTRO = 0;
    private static final int TOUCH_AREA_TOP = 280;
    private static final int TOUCH_AREA_LEFT_END = 50;
    private static final int TOUCH_AREA_RIGHT_START = 190;
    private static final int TOUCH_LEFT_TOP_AREA_20_X_START = 50;
    private static final int TOUCH_LEFT_TOP_AREA_38_X_START = 170;
    private static final int TOUCH_LEFT_TOP_AREA_TOP = 50;

    ScreenManager controller;
    int halfTextWidth = font.stringWidth("\u6211\u4eec") >> 1;
    long frameDelay;
    Contra_I game2;
    long frameNow;
    long elapsedTime2 = 0L;
    boolean running = true;
    boolean initialized = true;
    Graphics clipGraphics;
    public DirectGraphics directGraphics;
    int canvasWidth;
    int canvasHeight;
    int offsetX;
    int offsetY;
    boolean exitRequested = false;
    Random random;
    int cameraX;
    int cameraY;
    int bestScore;
    int screenState2;
    boolean firstFrame;
    int bonusCount3;
    int animFrame2;
    int volumeLevel = 0;
    int stage;
    int cursor;
    int bestLevel = 0;
    int bestTime = 0;
    int mode = 0;
    int[][] layerStates = new int[2][18];
    int animCounter;
    int cellWidth = 7;
    int cellHeight = 14;
    byte[] mapData;
    byte[] levelData2;
    short[] enemyState = new short[135];
    // 每个实体占12个int：8为动画资源下标，9为动作，10为帧，11为帧计时
    int[] entities = new int[720];
    int enemyIndex;
    int currentTrack2;
    int pendingTrack;
    boolean facingRight = true;
    short[] nextSongTable = {4, 5, 6, 5, 7, 8, 4, 9};
    boolean paused = false;
    int bgTimer = 0;
    int difficulty = 1;
    boolean gameWon;
    boolean[] savedFlags = {false, false, false, false, false, false};
    boolean bonusRequested = false;
    int selection = 0;
    Actor[] actors = new Actor[67];
    int backdropTimer = 0;
    int backdropFrame = 0;
    Player player;

    // 加载动画资源文件
    public Actor loadAnimation(String path, boolean release) {
        try {
            Actor actor;
            (actor = new Actor()).load(readBytesPrefixed(path), 0);
            if (release) {
                for (int i = 0; i < actor.paletteCount(); ++i) {
                    actor.resetFrame(i, -1, -1);
                }
                actor.data = null;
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
        Actor obj = this.actors[actorIndex];
    }

    // 切换动画播放下标，直接指定角色动作
    public void setSequence(int entityIndex, int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < this.actors[this.entities[entityIndex * 12 + 8]].sequenceCount() &&
                sequenceIndex != this.entities[entityIndex * 12 + 9]) {
            this.entities[entityIndex * 12 + 9] = sequenceIndex;
            this.entities[entityIndex * 12 + 10] = 0;
            this.entities[entityIndex * 12 + 11] = 0;
        }

    }

    // 切换对象使用的调色板
    public void setObjectFrame(int entityIndex, int frameIndex) {
        if (frameIndex >= 0 && frameIndex < this.actors[this.entities[entityIndex * 12 + 8]].paletteCount()) {
            this.actors[this.entities[entityIndex * 12 + 8]].selectPalette(frameIndex);
        }
    }

    // 根据动作和动作帧动画数据判断动作执行完成
    public boolean isSequenceDone(int entityIndex) {
        if (this.entities[entityIndex * 12 + 10] != this.actors[this.entities[entityIndex * 12 + 8]].frameCount(this.entities[entityIndex * 12 + 9]) - 1) {
            return false;
        } else {
            int duration;
            if ((duration = this.actors[this.entities[entityIndex * 12 + 8]].frameDuration(this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10])) != 0 && this.entities[entityIndex * 12 + 11] != duration - 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    // 让对象actor帧动作
    void advanceFrame(int entityIndex) {
        int duration;
        if (!this.paused && !this.bonusRequested && this.actors[this.entities[entityIndex * 12 + 8]] != null && this.entities[entityIndex * 12 + 11] >= 0 && (duration = this.actors[this.entities[entityIndex * 12 + 8]].frameDuration(this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10])) != 0) {
            ++this.entities[entityIndex * 12 + 11];
            if (duration <= this.entities[entityIndex * 12 + 11]) {
                this.entities[entityIndex * 12 + 11] = 0;
                ++this.entities[entityIndex * 12 + 10];
                if (this.entities[entityIndex * 12 + 10] >= this.actors[this.entities[entityIndex * 12 + 8]].frameCount(this.entities[entityIndex * 12 + 9])) {
                    this.entities[entityIndex * 12 + 10] = 0;
                }
            }
        }

    }

    // 根据帧号动画数据绘制动作
    void drawCurrent(Graphics g, int entityIndex, int x, int y, int anchor) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].drawFrame(g, this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10], x, y, anchor);
        }

    }

    // 根据帧号动画数据绘制指定的动作
    void drawIndexed(Graphics g, int frameIndex, int x, int y, int anchor, int effect) {
        if (this.actors[this.entities[frameIndex * 12 + 8]] != null) {
            this.actors[this.entities[frameIndex * 12 + 8]].drawSelected(g, x, y, anchor, effect);
        }

    }

    // 让对象获得帧矩形框
    public void getCurrentBounds(int[] rect, int entityIndex, int x, int y, int anchor, int effect) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].getFrameBounds(rect, this.entities[entityIndex * 12 + 9], this.entities[entityIndex * 12 + 10], 0, 0, anchor, effect);
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }

    }

    // 返回对象在指定动作的动画数据中的矩形框
    public void getSpriteBounds(int[] rect, int entityIndex, int sequenceIndex, int x, int y, int anchor, int effect) {
        if (this.actors[this.entities[entityIndex * 12 + 8]] != null) {
            this.actors[this.entities[entityIndex * 12 + 8]].getOffsetBounds(rect, sequenceIndex, 0, 0, anchor, 0, 0, effect);
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }

    }

    public void setPlayerSequence(int playerIndex, int sequenceIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < this.actors[this.enemyState[playerIndex * 9 + 5]].sequenceCount() && sequenceIndex != this.enemyState[playerIndex * 9 + 6]) {
            this.enemyState[playerIndex * 9 + 6] = (short) sequenceIndex;
            this.enemyState[playerIndex * 9 + 7] = 0;
            this.enemyState[playerIndex * 9 + 8] = 0;
        }

    }

    public boolean isPlayerSequenceDone(int playerIndex) {
        if (this.enemyState[playerIndex * 9 + 7] != this.actors[this.enemyState[playerIndex * 9 + 5]].frameCount(this.enemyState[playerIndex * 9 + 6]) - 1) {
            return false;
        } else {
            int duration;
            if ((duration = this.actors[this.enemyState[playerIndex * 9 + 5]].frameDuration(this.enemyState[playerIndex * 9 + 6], this.enemyState[playerIndex * 9 + 7])) != 0 && this.enemyState[playerIndex * 9 + 8] != duration - 1) {
                return false;
            } else {
                return true;
            }
        }
    }

    void advancePlayerFrame(int i) {
        int duration;
        if (!this.paused && !this.bonusRequested &&
                this.actors[this.enemyState[i * 9 + 5]] != null && this.enemyState[i * 9 + 8] >= 0 &&
                (duration = this.actors[this.enemyState[i * 9 + 5]].frameDuration(this.enemyState[i * 9 + 6], this.enemyState[i * 9 + 7])) != 0) {
            ++this.enemyState[i * 9 + 8];
            if (duration <= this.enemyState[i * 9 + 8]) {
                this.enemyState[i * 9 + 8] = 0;
                ++this.enemyState[i * 9 + 7];
                if (this.enemyState[i * 9 + 7] >= this.actors[this.enemyState[i * 9 + 5]].frameCount(this.enemyState[i * 9 + 6])) {
                    this.enemyState[i * 9 + 7] = 0;
                }
            }
        }

    }

    void drawItem(Graphics g, int index, int x, int y, int anchor) {
        if (this.actors[this.enemyState[index * 9 + 5]] != null) {
            this.actors[this.enemyState[index * 9 + 5]].drawFrame(g, this.enemyState[index * 9 + 6], this.enemyState[index * 9 + 7], x, y, anchor);
        }
    }

    void drawIndexedItem(Graphics g, int index, int x, int y, int anchor, int effect) {
        if (this.actors[index] != null) {
            this.actors[index].drawSelected(g, x, y, anchor, effect);
        }

    }

    void drawOffsetItem(Graphics g, int index, int x, int y, int anchor, int effect) {
        if (this.actors[index] != null) {
            int offsetXValue = y + offsetX;
            int offsetYValue = anchor + offsetY;
            this.actors[index].drawSelected(g, x, offsetXValue, offsetYValue, effect);
        }

    }

    public void setLayerSequence(int layerIndex, int sequenceIndex) {
        if (sequenceIndex >= 0
                && sequenceIndex < this.actors[this.layerStates[layerIndex][14]].sequenceCount() && sequenceIndex != this.layerStates[layerIndex][15]) {
            this.layerStates[layerIndex][15] = sequenceIndex;
            this.layerStates[layerIndex][16] = 0;
            this.layerStates[layerIndex][17] = 0;
        }

    }

    void advanceLayerFrame(int i) {
        int duration;
        if (!this.paused && !this.bonusRequested &&
                this.actors[this.layerStates[i][14]] != null && this.layerStates[i][17] >= 0 &&
                (duration = this.actors[this.layerStates[i][14]].frameDuration(this.layerStates[i][15], this.layerStates[i][16])) != 0) {
            ++this.layerStates[i][17];
            if (duration <= this.layerStates[i][17]) {
                this.layerStates[i][17] = 0;
                ++this.layerStates[i][16];
                if (this.layerStates[i][16] >= this.actors[this.layerStates[i][14]].frameCount(this.layerStates[i][15])) {
                    this.layerStates[i][16] = 0;
                }
            }
        }

    }

    void drawLayer(Graphics g, int index, int x, int y, int anchor) {
        if (this.actors[this.layerStates[index][14]] != null) {
            this.actors[this.layerStates[index][14]].drawFrame(g, this.layerStates[index][15], this.layerStates[index][16], x, y, anchor);
        }
    }

    void drawLayerIndexed(Graphics g, int index, int x, int y, int anchor, int effect) {
        if (this.actors[this.layerStates[index][14]] != null) {
            this.actors[this.layerStates[index][14]].drawSelected(g, x, y, anchor, effect);
        }
    }

    public void getLayerBounds(int[] rect, int layerIndex, int x, int y, int anchor, int effect) {
        if (this.actors[this.layerStates[layerIndex][14]] != null) {
            this.actors[this.layerStates[layerIndex][14]].getFrameBounds(rect, this.layerStates[layerIndex][15], this.layerStates[layerIndex][16], 0, 0, anchor, effect);
            rect[0] += x;
            rect[1] += y;
            rect[2] += x;
            rect[3] += y;
        }

    }

    void drawBackdrop(Graphics g, int x, int y) {
        if (this.actors[10] != null) {
            this.actors[10].drawFrame(g, 0, this.backdropFrame, x, y, 0);
        }
    }

    void advanceBackdrop() {
        int duration;
        if (!paused
                && !bonusRequested
                && actors[10] != null
                && backdropTimer >= 0
                && ((duration = actors[10].frameDuration(0, backdropFrame)) != 0)) {
            ++backdropTimer;
            if (duration <= backdropTimer) {
                backdropTimer = 0;
                ++backdropFrame;
                if (backdropFrame >= actors[10].frameCount(0)) {
                    backdropFrame = 0;
                }
            }
        }
    }

    public void setPendingTrack(int trackId) {
        this.pendingTrack = trackId;
    }

    public void stopIfPlaying() {
        if (currentTrack2 >= 0) {
            stopMusic();
        }
    }

    public void stopMusic() {
        try {
            if (currentTrack2 != -1) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    player.deallocate();
                } else if (player.getState() == Player.REALIZED) {
                    player.prefetch();
                }
            }

            System.gc();
            currentTrack2 = -1;
        } catch (Exception e) {
        }

    }

    // 播放背景音乐
    public void playMusic(int trackId) {
        try {
            if (volumeLevel > 0) {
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
                int trackNumber = trackId;
                player = Manager.createPlayer(getClass().getResourceAsStream("/s" + trackNumber), "audio/midi");
                player.realize();
                player.prefetch();
                if ((trackNumber < 4 || trackNumber > 9) && trackNumber != 19) {
                    player.addPlayerListener(this);
                } else {
                    player.setLoopCount(-1);
                }

                facingRight = false;
                applyVolume();
                player.start();
                currentTrack2 = pendingTrack;
            }

            pendingTrack = -1;
        } catch (Exception e) {
        }

    }

    public void playerUpdate(Player player, String eventType, Object eventData) {
        if (player == this.player) {
            if (eventType == PlayerListener.END_OF_MEDIA) {
                if (currentTrack2 >= 13
                        && currentTrack2 <= 18
                        && pendingTrack == -1
                        && screenState2 == STATE_GAMEPLAY) {
                    setPendingTrack(nextSongTable[stage]);
                } else if (currentTrack2 == 0 || currentTrack2 == 1 || currentTrack2 == 2
                        || currentTrack2 == 11) {
                    facingRight = true;
                }

            }
        }
    }

    public void applyVolume() {
        if (this.volumeLevel != 0) {
            try {
                ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(this.volumeLevel * 100 / 3);
            } catch (Exception e) {
            }

        }
    }

    public GameCanvas(Contra_I game) {
        this.frameDelay = 70L;
        this.game2 = game;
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

        running = true;
        initialized = true;
        random = new Random(frameNow);
        if (controller == null) {
            controller = new ScreenManager(game, this);
        }
    }

    private void resetState() {
        elapsedTime2 = System.currentTimeMillis();
        screenState2 = STATE_INTRO;
        firstFrame = true;
        bonusCount3 = 0;
        animFrame2 = 0;
        currentTrack2 = -1;
        pendingTrack = -1;

        this.clipGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    public void run() {
        while (true) {
            if (this.exitRequested) {
                this.game2.notifyDestroyed();
                return;
            }

            if (Contra_I.paused) {
                pauseGame();
                Contra_I.paused = false;
            }
            this.repaint();
            if (!running) {
                serviceRepaints();
            }
        }
    }

    public void showNotify() {
        pauseGame();
    }

    public void hideNotify() {
        pauseGame();
    }

    public void keyPressed(int keyCode) {
        int mask;
        if (this.controller != null &&
                (this.screenState2 == STATE_MAIN_MENU
                        || this.screenState2 == STATE_OPTIONS
                        || this.screenState2 == STATE_LEVEL_SELECT
                        || this.screenState2 == STATE_MODE_SELECT
                        || this.screenState2 == STATE_KEYMAP)) {
            switch (keyCode) {
                case -7:
                    this.controller.started = true;
                    break;
                case -6:
                    this.controller.ready = true;
            }

        } else {
            mask = this.mapKeyToMask(keyCode);
            this.animCounter |= mask;

        }
    }

    public void keyReleased(int keyCode) {
        int mask = this.mapKeyToMask(keyCode);
        this.animCounter &= ~mask;
    }

    // 将按键码转换为按键位掩码
    private int mapKeyToMask(int keyCode) {
        int mask = 0;

        switch (keyCode) {
            case 42:
                mask = 64;
                break;
            case 48:
                mask = 32;
                break;
            case 49:
                mask = 5;
                break;
            case 50:
                mask = 1;
                break;
            case 51:
                mask = 9;
                break;
            case 52:
                mask = 4;
                break;
            case 53:
                mask = 16;
                break;
            case 54:
                mask = 8;
                break;
            case 55:
                mask = 6;
                break;
            case 56:
                mask = 2;
                break;
            case 57:
                mask = 10;
                break;
            case 35:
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
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 5:
                        mask = 8;
                        break;
                    case 6:
                        mask = 2;
                        break;
                    case 8:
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

        if (this.screenState2 == STATE_GAMEPLAY) {
            if (x > TOUCH_LEFT_TOP_AREA_20_X_START + offsetX
                    && x < TOUCH_LEFT_TOP_AREA_38_X_START + offsetX
                    && y < TOUCH_LEFT_TOP_AREA_TOP + offsetY) {
                this.keyPressed(42);
            } else if (x > TOUCH_LEFT_TOP_AREA_38_X_START + offsetX
                    && y < TOUCH_LEFT_TOP_AREA_TOP + offsetY) {
                this.keyPressed(35);
            }
        }

    }

    public void pointerReleased(int x, int y) {
        if (x <= 50 && y >= 280) {
            this.keyReleased(-6);
        }

        if (x >= 190 && y >= 280) {
            this.keyReleased(-7);
        }

    }

    public boolean isKeyHeld(int mask, boolean consume) {
        if ((this.animCounter & mask) != 0) {
            if (consume) {
                this.animCounter &= ~mask;
            }

            return true;
        } else {
            return false;
        }
    }

    public void clearKeys() {
        this.animCounter = 0;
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
            data[5] = (byte) difficulty;
            data[6] = (byte) volumeLevel;
            data[7] = (byte) bestLevel;
            data[8] = (byte) ((bestTime >> 24) & 255);
            data[9] = (byte) ((bestTime >> 16) & 255);
            data[10] = (byte) ((bestTime >> 8) & 255);
            data[11] = (byte) (bestTime & 255);
            data[12] = (byte) (savedFlags[0] ? 1 : 0);
            data[13] = (byte) (savedFlags[1] ? 1 : 0);
            data[14] = (byte) (savedFlags[2] ? 1 : 0);
            data[15] = (byte) (savedFlags[3] ? 1 : 0);
            data[16] = (byte) (savedFlags[4] ? 1 : 0);
            data[17] = (byte) (savedFlags[5] ? 1 : 0);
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
                difficulty = 1;
                bestLevel = 0;
                bestTime = 0;
                store.addRecord(new byte[]{ '\u0001', '\u0000', '\u0000', 'N', ' ', '\u0001', '\u0001', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000', '\u0000'}, 0, 18);

                store.closeRecordStore();
            } else {
                byte[] data = store.getRecord(1);
                store.closeRecordStore();
                bestScore = ((data[1] & 255) << 24) + ((data[2] & 255) << 16) + ((data[3] & 255) << 8) + (data[4] & 255);
                difficulty = data[5];
                bestLevel = data[7];
                bestTime = ((data[8] & 255) << 24) + ((data[9] & 255) << 16) + ((data[10] & 255) << 8) + (data[11] & 255);
                savedFlags[0] = data[12] == 1;
                savedFlags[1] = data[13] == 1;
                savedFlags[2] = data[14] == 1;
                savedFlags[3] = data[15] == 1;
                savedFlags[4] = data[16] == 1;
                savedFlags[5] = data[17] == 1;
            }
        } catch (Exception e) {
        }
    }

}
