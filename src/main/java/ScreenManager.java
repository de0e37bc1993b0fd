/*
 * Runs a MIDlet game's start-up sequence and its modal prompt screens, drawing on the GameCanvas.
 * runState is called once per tick and steps the state field through a fixed order. It loads
 * images and MIDI, shows the title and rating for 16 ticks, and waits on the sound prompt until
 * soundAnswered is set. It then plays a timed 33-step logo animation from the frames table,
 * releases everything and sets finished. Four load/draw pairs build prompt screens, each load
 * fetching only images still null, and releaseImages is the shared teardown that nulls every image
 * and closes the MIDI player.
 */
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ScreenManager {
    Contra_I midlet;
    GameCanvas canvas;
    public Image splashImage = null;
    public Image titleImage = null;
    public Image soundAskImage = null;
    public Image lastImage = null;
    public Image gradeImage = null;
    public Image confirmImage = null;
    public Image exitImage = null;
    public Image backImage = null;
    public Image spareImage = null;
    public Image bgImage = null;
    public Image extraImage = null;
    public Image[] logoImages = null;
    public Image logo51Image = null;
    public Image logo52Image = null;
    public boolean flagH = false;
    public boolean flagI = false;
    public boolean finished = false;
    public boolean loaded = false;
    /**
     * Set true by loadImages, cleared once state 1 ends; state 2 repeats until something outside
     * this class sets it true again.
     */
    public boolean soundAnswered;
    final int modeOff = 0;
    final int modeOn = 1;
    final int modeAuto = 2;
    public String url = "http://portal.example/go/games";
    /**
     * Counts state-1 ticks; the title and rating stay up for 16 calls (15 counted, one reset).
     */
    int splashTicks = 0;
    /**
     * Phase of runState: 0 load, 1 title, 2 sound prompt, 3 logo animation, 4 and above teardown.
     */
    int state = 0;
    /**
     * Row of frames last drawn; runState advances it before drawing, so it runs 1 to 33 on screen.
     */
    int frameIndex = 0;
    int screenWidth;
    int screenHeight;
    Player midiPlayer;
    private long lastFrameTime = 0;
    /**
     * Also the minimum spacing between animation steps in runState; frames copies the value 40
     * into its rows when the object is built, so changing it later does not alter the stored row
     * delays.
     */
    public int frameDelay = 40;
    /**
     * Horizontal centres of the three animation lanes before canvas.offsetX and offsetX are added.
     */
    int[] logoX = new int[] { 67, 120, 172 };
    /**
     * Overwritten by drawFrame each time, so this starting value only matters if nothing has been
     * drawn.
     */
    int logoY = 56;
    int offsetX = 0;
    /**
     * Vertical offsets added to 100 + logoY for ordinary sprites; only indices 0 to 6 are
     * referenced by frames.
     */
    int[] yOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    /**
     * For sprite 5 these values pick a piece instead of giving an offset, so they must stay
     * distinct from one another.
     */
    int[] pieceCodes = new int[] { 18, 15, -2, 0 };
    int[] jumps = new int[] { 16, 12, 2, -8, -12 };
    int bannerY = 72;
    // Logo animation: per frame a sprite/offset pair for each of three lanes, then the delay in ms
    int[][] frames = new int[][] {
            { 2, this.yOffsets[6], 0, this.yOffsets[6], 1, this.yOffsets[6], this.frameDelay },
            { 2, this.yOffsets[2], 0, this.yOffsets[2], 1, this.yOffsets[2], 200 },
            { 2, this.yOffsets[1], 0, this.yOffsets[1], 1, this.yOffsets[1], this.frameDelay },
            { 2, this.yOffsets[0], 0, this.yOffsets[0], 1, this.yOffsets[0], this.frameDelay, 2 },
            { -1, this.pieceCodes[0], -1, this.pieceCodes[0], -1, this.pieceCodes[0], this.frameDelay },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[0], -1, this.pieceCodes[0], this.frameDelay },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[1], -1, this.pieceCodes[0], this.frameDelay },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[2], -1, this.pieceCodes[0], this.frameDelay },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[3], -1, this.pieceCodes[0], this.frameDelay },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[0], -1, this.pieceCodes[0], this.frameDelay },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[1], 5, this.pieceCodes[0], this.frameDelay, 1 },
            { -1, this.pieceCodes[0], 5, this.pieceCodes[2], 5, this.pieceCodes[1], this.frameDelay },
            { 5, this.pieceCodes[0], 5, this.pieceCodes[3], 5, this.pieceCodes[2], this.frameDelay },
            { 5, this.pieceCodes[1], 5, this.pieceCodes[0], 5, this.pieceCodes[3], this.frameDelay },
            { 5, this.pieceCodes[2], 5, this.pieceCodes[1], 5, this.pieceCodes[0], this.frameDelay },
            { 5, this.pieceCodes[3], 5, this.pieceCodes[2], 5, this.pieceCodes[1], this.frameDelay },
            { 5, this.pieceCodes[0], 5, this.pieceCodes[3], 5, this.pieceCodes[2], this.frameDelay },
            { 5, this.pieceCodes[1], 5, this.pieceCodes[0], 5, this.pieceCodes[3], this.frameDelay },
            { 5, this.pieceCodes[2], 2, this.yOffsets[0], 5, this.pieceCodes[0], this.frameDelay },
            { 5, this.pieceCodes[3], 2, this.yOffsets[1], 5, this.pieceCodes[1], this.frameDelay },
            { 5, this.pieceCodes[0], 2, this.yOffsets[2], 5, this.pieceCodes[2], this.frameDelay },
            { 5, this.pieceCodes[1], 2, this.yOffsets[3], 5, this.pieceCodes[3], this.frameDelay },
            { 5, this.pieceCodes[2], 2, this.yOffsets[4], 5, this.pieceCodes[0], this.frameDelay },
            { 5, this.pieceCodes[3], 2, this.yOffsets[5], 5, this.pieceCodes[1], this.frameDelay },
            { 3, this.yOffsets[0], 2, this.yOffsets[6], 5, this.pieceCodes[2], this.frameDelay },
            { 3, this.yOffsets[1], 2, this.yOffsets[6], 5, this.pieceCodes[3], this.frameDelay },
            { 3, this.yOffsets[2], 2, this.yOffsets[6], 5, this.pieceCodes[0], this.frameDelay },
            { 3, this.yOffsets[3], 2, this.yOffsets[6], 5, this.pieceCodes[1], this.frameDelay },
            { 3, this.yOffsets[4], 2, this.yOffsets[6], 5, this.pieceCodes[2], this.frameDelay },
            { 3, this.yOffsets[5], 2, this.yOffsets[6], 5, this.pieceCodes[3], this.frameDelay },
            { 4, this.yOffsets[0], 2, this.yOffsets[6], 3, this.yOffsets[6], this.frameDelay },
            { 4, this.yOffsets[1], 2, this.yOffsets[6], 3, this.yOffsets[6], this.frameDelay },
            { 4, this.yOffsets[2], 2, this.yOffsets[6], 3, this.yOffsets[6], this.frameDelay },
            { 4, this.yOffsets[6], 2, this.yOffsets[6], 3, this.yOffsets[6], 1000 }
    };
    boolean leftSoftPressed = false;
    boolean rightSoftPressed = false;

    /**
     * Screen size is captured once here; screenWidth and screenHeight do not follow later canvas
     * size changes, unlike the getWidth and getHeight calls made at draw time.
     */
    public ScreenManager(Contra_I midlet, GameCanvas gameCanvas) {
        this.midlet = midlet;
        this.canvas = gameCanvas;
        this.screenWidth = this.canvas.getWidth();
        this.screenHeight = this.canvas.getHeight();
    }

    /**
     * Any failed load throws into the empty catch, which leaves later images null and skips the
     * state reset below, so later draws can meet null images.
     */
    public void loadImages() {
        try {
            loadMidi();
            this.titleImage = Image.createImage("/menu/p2.png");

            this.gradeImage = Image.createImage("/gplus_gameGrade.png");
            this.soundAskImage = Image.createImage("/gplus_soundAsk.png");
            this.logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                this.logoImages[i] = null;
            }
            this.bgImage = Image.createImage("/gplus_bg.png");
            for (int i = 0; i < 3; i++) {
                this.logoImages[i] = Image.createImage(new StringBuffer().append("/gplus_logo").append(i)
                        .append(".png").toString());
            }
            this.logoImages[3] = Image.createImage("/gplus_logo3.png");
            this.logoImages[4] = Image.createImage("/gplus_logo4.png");
            this.logoImages[5] = Image.createImage("/gplus_logo5.png");
            this.logo51Image = Image.createImage("/gplus_logo51.png");
            this.logo52Image = Image.createImage("/gplus_logo52.png");
            // Reset to 0 because runState adds one after this returns, landing on the title phase
            // 1.
            this.state = 0;
            this.frameIndex = 0;
            this.finished = false;
            // Starts true; state 1 clears it once its 16 ticks are done.
            this.soundAnswered = true;
            this.splashTicks = 0;
            this.loaded = false;
        } catch (Exception e) {
        }
    }

    /**
     * On any failure midiPlayer stays null or unrealized; playMidi checks only for null.
     */
    public void loadMidi() {
        try {
            this.midiPlayer = Manager.createPlayer(
                    new DataInputStream(getClass().getResourceAsStream("/sound1.mid")), "audio/midi");
            this.midiPlayer.realize();
        } catch (Exception e) {
        }
    }

    public void playMidi() {
        // Plays only when the canvas sound level is nonzero and a player exists.
        if (this.canvas.soundLevel != 0 && this.midiPlayer != null) {
            try {
                this.midiPlayer.prefetch();
                // A loop count of 1 plays the tune once.
                this.midiPlayer.setLoopCount(1);
                this.midiPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        // A fixed 640 by 640 fill clears any canvas up to that size without asking for its
        // dimensions.
        graphics.fillRect(0, 0, 640, 640);
        // The shift applies to the difference, because >> binds looser than minus: with a canvas
        // 240 wide and an image 100 wide the x is (240 - 100) >> 1 = 70.
        graphics.drawImage(this.titleImage, this.canvas.canvasWidth - this.titleImage.getWidth() >> 1,
                this.canvas.offsetY + 30, 0);
    }

    public void drawGrade(Graphics graphics) {
        graphics.setClip(0, 0, 640, 640);
        // The TOP anchor at half the height puts the image's top edge at mid-screen, e.g. at y 160
        // on a 320-high canvas.
        graphics.drawImage(this.gradeImage, this.canvas.getWidth() / 2, this.canvas.getHeight() / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    public void drawSoundAsk(Graphics graphics) {
        graphics.setClip(0, 0, 640, 640);
        // Anchored to the bottom edge and drawn after the splash and rating without clearing, so
        // it layers over them.
        graphics.drawImage(this.soundAskImage, this.canvas.getWidth() / 2, this.canvas.getHeight(),
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    public void drawFrame(Graphics graphics, int index) {
        graphics.setClip(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        // Centres the background vertically: a 320-high clip with a 200-high background gives
        // logoY 60, and every lane's y is measured from it.
        this.logoY = (graphics.getClipHeight() - this.bgImage.getHeight()) / 2;
        graphics.drawImage(this.bgImage, this.screenWidth / 2, this.logoY, Graphics.HCENTER | Graphics.TOP);
        // Each lane is drawn independently, so a row can show up to three sprites at once.
        for (int lane = 0; lane < 3; lane++) {
            // Each frame row stores lane pairs at 2*lane (sprite index, -1 for none) and 2*lane+1
            // (y offset or piece code).
            if (this.frames[index][lane << 1] != -1) {
                int laneX = this.logoX[lane];
                // Sprite 3 always sits at lane 0's x and sprite 4 at lane 2's x, whichever lane
                // names them.
                if (this.frames[index][lane << 1] == 3) {
                    laneX = this.logoX[0];
                } else if (this.frames[index][lane << 1] == 4) {
                    laneX = this.logoX[2];
                }
                // For sprite 5 the second value of the pair selects which piece to draw rather
                // than an offset; values matching pieceCodes[3] draw nothing.
                if (this.frames[index][lane << 1] == 5) { // Sprite 5 is drawn from the separate logo pieces
                    // Piece images shift one pixel left in lanes 1 and 2 and not at all in lane 0.
                    int[] offsets = new int[] { 0, -1, -1 };
                    // Code 18 draws the first piece with its top at 73 + logoY.
                    if (this.frames[index][(lane << 1) + 1] == this.pieceCodes[0]) {
                        graphics.drawImage(this.logo51Image, this.canvas.offsetX + laneX + offsets[lane] + this.offsetX,
                                73 + this.logoY, Graphics.HCENTER | Graphics.TOP);
                    } else if (this.frames[index][(lane << 1) + 1] == this.pieceCodes[1]) {
                        // Code 15 draws logoImages[5] centred at 100 + logoY, because the sprite
                        // value here is 5.
                        graphics.drawImage(this.logoImages[this.frames[index][lane << 1]],
                                this.canvas.offsetX + laneX + this.offsetX, 100 + this.logoY,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else if (this.frames[index][(lane << 1) + 1] == this.pieceCodes[2]) {
                        // Code -2 draws the second piece with its top one pixel higher, at 72 +
                        // logoY.
                        graphics.drawImage(this.logo52Image, this.canvas.offsetX + laneX + offsets[lane] + this.offsetX,
                                72 + this.logoY, Graphics.HCENTER | Graphics.TOP);
                    }
                } else {
                    // Ordinary sprites are centred at offset + 100 + logoY; with yOffsets[0] = 16
                    // and logoY 60 the centre is y 176.
                    graphics.drawImage(this.logoImages[this.frames[index][lane << 1]],
                            this.canvas.offsetX + laneX + this.offsetX,
                            this.frames[index][(lane << 1) + 1] + 100 + this.logoY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Used before the exit dialog reloads its images, after dropping everything else.
     */
    private void collectGarbage() {
        System.gc();
    }

    /**
     * Each image loads only while null, so repeat calls cost nothing; drawVisitPrompt relies on
     * all three.
     */
    public void loadConfirmImages() {
        try {
            if (this.confirmImage == null) {
                this.confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (this.backImage == null) {
                this.backImage = Image.createImage("/gplus_back.png");
            }
            if (this.lastImage == null) {
                this.lastImage = Image.createImage("/gplus_last.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * confirmImage and backImage are used without null checks, so loadConfirmImages must have
     * loaded them first.
     */
    public void drawVisitPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 640, 640);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 640);
        graphics.setColor(16777215);
        if (this.lastImage != null) {
            int imageY = (this.canvas.getHeight() - this.lastImage.getHeight()) / 2;
            graphics.drawImage(this.lastImage, this.canvas.getWidth() / 2, imageY,
                    Graphics.HCENTER | Graphics.TOP);
        }
        // Two text lines sit 20 pixels apart, the first ending just above the vertical middle.
        graphics.drawString("访问游戏频道", this.canvas.getWidth() / 2, (this.screenHeight / 2) - 20,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("并退出游戏吗?", this.canvas.getWidth() / 2, this.screenHeight / 2,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(this.confirmImage, 0, this.canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        // Left anchor at width minus image width aligns the image to the right edge: 240 wide with
        // a 40-wide image gives x 200.
        graphics.drawImage(this.backImage, this.canvas.getWidth() - this.backImage.getWidth(), this.canvas.getHeight(),
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * releaseImages nulls every image and closes the MIDI player first, so all three loads below
     * always run afresh.
     */
    public void prepareExitDialog() {
        collectGarbage();
        releaseImages();
        try {
            if (this.confirmImage == null) {
                this.confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (this.exitImage == null) {
                this.exitImage = Image.createImage("/gplus_exit.png");
            }
            if (this.lastImage == null) {
                this.lastImage = Image.createImage("/gplus_last.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every image here is null-checked, so the screen still draws text when loads failed.
     */
    public void drawMoreGames(Graphics graphics) {
        graphics.setClip(0, 0, 640, 640);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 640);
        if (this.lastImage != null) {
            int imageY = (this.canvas.getHeight() - this.lastImage.getHeight()) / 2;
            graphics.drawImage(this.lastImage, this.canvas.getWidth() / 2, imageY,
                    Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(16777215);
        // Three text lines at mid-screen minus 20, mid-screen and plus 20.
        graphics.drawString("更多精彩游戏", this.canvas.getWidth() / 2, (this.screenHeight / 2) - 20,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("尽在游戏频道", this.canvas.getWidth() / 2, this.screenHeight / 2,
                Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("wap.channel.example ", this.canvas.getWidth() / 2, (this.screenHeight / 2) + 20,
                Graphics.HCENTER | Graphics.TOP);
        if (this.confirmImage != null) {
            graphics.drawImage(this.confirmImage, 0, this.canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        }
        if (this.exitImage != null) {
            graphics.drawImage(this.exitImage, this.canvas.getWidth() - this.exitImage.getWidth(), this.canvas.getHeight(),
                    Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Loads the same pair as loadDialogImages; drawConfirmExit uses both without null checks.
     */
    public void loadBackImages() {
        try {
            if (this.confirmImage == null) {
                this.confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (this.backImage == null) {
                this.backImage = Image.createImage("/gplus_back.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Text is bottom-anchored at mid-screen so it sits just above the centre line.
     */
    public void drawConfirmExit(Graphics graphics) {
        graphics.setClip(0, 0, 640, 640);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 640);
        graphics.setColor(16777215);
        graphics.drawString("确认退出?", this.canvas.getWidth() / 2, this.screenHeight / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawImage(this.confirmImage, 0, this.canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(this.backImage, this.canvas.getWidth() - this.backImage.getWidth(), this.canvas.getHeight(),
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Precondition for drawConfirmMenu, which dereferences both images unguarded.
     */
    public void loadDialogImages() {
        try {
            if (this.confirmImage == null) {
                this.confirmImage = Image.createImage("/gplus_confirm.png");
            }
            if (this.backImage == null) {
                this.backImage = Image.createImage("/gplus_back.png");
            }
        } catch (Exception e) {
        }
    }

    public void drawConfirmMenu(Graphics graphics) {
        graphics.setClip(0, 0, 640, 640);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 640, 640);
        graphics.setColor(16777215);
        graphics.drawString("确认返回主菜单?", this.canvas.getWidth() / 2, this.screenHeight / 2,
                Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawImage(this.confirmImage, 0, this.canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(this.backImage, this.canvas.getWidth() - this.backImage.getWidth(), this.canvas.getHeight(),
                Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * An interrupted sleep ends early without any signal to the caller.
     */
    private void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Hands the address to the platform through the MIDlet; a ConnectionNotFoundException is
     * dropped and the caller gets no result.
     */
    public void openUrl(String address) {
        try {
            this.midlet.platformRequest(address);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * After this every draw method that dereferences images needs its load method again, and
     * playMidi does nothing until loadMidi runs.
     */
    public void releaseImages() {
        this.splashImage = null;
        this.titleImage = null;
        this.soundAskImage = null;
        this.lastImage = null;
        this.gradeImage = null;
        this.confirmImage = null;
        this.exitImage = null;
        this.backImage = null;
        this.spareImage = null;
        this.bgImage = null;
        this.extraImage = null;
        if (this.logoImages != null) {
            for (int i = 0; i < this.logoImages.length; i++) {
                this.logoImages[i] = null;
            }
            this.logoImages = null;
        }
        this.logo51Image = null;
        this.logo52Image = null;
        try {
            if (this.midiPlayer != null) {
                // A started player is stopped and deallocated before closing; any other state is
                // closed directly; either way the field is nulled so loadMidi can build a new one.
                if (this.midiPlayer.getState() == Player.STARTED) {
                    this.midiPlayer.stop();
                    this.midiPlayer.deallocate();
                    this.midiPlayer.close();
                    this.midiPlayer = null;
                } else {
                    this.midiPlayer.close();
                    this.midiPlayer = null;
                }
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Called once per tick with the canvas graphics; the closing state++ advances the phase, and a
     * case that wants to repeat cancels it with state--.
     */
    public void runState(Graphics graphics) {
        switch (this.state) {
            case 0:
                loadImages();
                break;
            case 1:
            case 2:
                drawSplash(graphics);
                drawGrade(graphics);
                // State 1 repeats, its state-- cancelling the closing increment, until splashTicks
                // reaches 15; it then clears soundAnswered, so state 2 holds until an answer.
                if (this.state == 1) {
                    if (this.splashTicks < 15) {
                        this.splashTicks++;
                        this.state--;
                        break;
                    }
                    // After the 16th tick the counter is cleared for reuse and the next phase
                    // begins.
                    this.splashTicks = 0;
                    this.soundAnswered = false;
                    break;
                } else {
                    drawSoundAsk(graphics);
                    // While soundAnswered is true state 2 is skipped forward to 3; once cleared,
                    // state-- holds the screen at 2 on every call.
                    if (this.soundAnswered) {
                        break;
                    } else {
                        this.state--;
                        break;
                    }
                }
            case 3:
                long elapsed;
                // The wait uses the row just shown: after row 1, whose delay is 200, the call
                // sleeps 230 ms before row 2 is drawn.
                pause(this.frames[this.frameIndex][6] + 30);
                // The first call only records a timestamp; later calls top up the gap to
                // frameDelay if less time has passed.
                if (this.lastFrameTime == 0) {
                    this.lastFrameTime = System.currentTimeMillis();
                } else if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < this.frameDelay) {
                    pause((int) (this.frameDelay - elapsed));
                    this.lastFrameTime = System.currentTimeMillis();
                } else {
                    this.lastFrameTime = System.currentTimeMillis();
                }
                // Incremented before drawing, so row 0 is never shown and only supplies the first
                // wait.
                this.frameIndex++;
                // On the first animation step the music starts and the title and sound-prompt
                // images are dropped, as those screens are gone.
                if (this.frameIndex == 1) {
                    playMidi();
                    this.splashImage = null;
                    this.titleImage = null;
                    this.soundAskImage = null;
                    System.gc();
                }
                // With 34 rows, rows 1 to 33 are drawn, each call holding the phase at 3 via
                // state--.
                if (this.frameIndex < this.frames.length) {
                    drawFrame(graphics, this.frameIndex);
                    this.state--;
                    break;
                }
                // After the last row's 1000 ms hold the sequence ends: index reset, images and
                // player released, finished set, and the phase moves on to 4.
                this.frameIndex = 0;
                releaseImages();
                this.finished = true;
                System.gc();
                break;
            // Any later call just blanks the screen and repeats the teardown, keeping finished
            // true.
            default:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 640);
                this.finished = true;
                releaseImages();
                System.gc();
                break;
        }
        // Shared advance for every case; loadImages's reset to 0 makes it land on 1.
        this.state++;
    }
}
