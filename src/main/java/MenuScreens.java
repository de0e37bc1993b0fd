/*
 * Runs the startup splash sequence and draws the confirmation and info dialogs. drawFrame is a
 * step machine: each call draws one frame and advances phase. It loads images on the first call,
 * then shows the title with the grade notice, then the logo and a second splash, and finally
 * clears the screen, sets finished and releases every image. The dialogs work as load-then-draw:
 * each load method fills the image fields its draw method uses, keeping images already loaded, and
 * releaseImages drops them all.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreens {
	Contra_I midlet;
    GameCanvas canvas;
    
    public Image loadingBg = null;
    public Image menuImage = null;

    public Image soundImage = null;
    
    public Image lastImage = null;

    public Image gradeImage = null;
    
    public Image confirmImage = null;
    public Image exitImage = null;

    public Image backImage = null;

    public Image spareImageA = null;
    public Image spareImageB = null;

    public  Image spareImageC = null;
    /**
     * Six slots, of which loadResources fills only index 2 (logo screen) and index 4 (second
     * splash screen); the rest stay null.
     */
    public  Image logoFrames[] = null;
    
    public Image spareImageD = null;
    public Image spareImageE = null;    
    
    public boolean unusedFlagF = false;
    public boolean unusedFlagG = false;
    /**
     * Set once drawFrame reaches its final phase, by which point the images have been released.
     */
    public boolean finished = false;
    public boolean exiting = false;
	public boolean splashActive;
    final int modeNone = 0;
    final int modeFirst = 1;
    final int modeSecond = 2;

    public String siteUrl = "http://wap.portal.example";
    
    
    /**
     * Counts the drawFrame calls held in phase 1; it is reset to zero when the hold ends.
     */
    int phaseTicks = 0;
    
    int phase = 0, subPhase = 0;
    /**
     * Captured once in the constructor; the dialogs use screenHeight for text rows but read the
     * width from the canvas on each call.
     */
    int screenWidth, screenHeight;
    
    private long lastTime = 0L;
    public int pixelSize = 40;
    int[] checkpoints = new int[] {7, 60, 112};
    int indexA = 0, indexB = 0;
    int[] yOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    int[] pieceCodes = new int[] { 18, 15, -2, 0 };
    int[] levelDeltas = new int[] { 16, 12, 2, -8, -12 };
    
    int rowHeight = 72;

    boolean pendingFlag = false, readyFlag = false;

	
    public MenuScreens(Contra_I midlet, GameCanvas canvas) {
		
		this.midlet = midlet;
        this.canvas = canvas;
		screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
    }

    /**
     * Loads the splash images and rewinds drawFrame to phase 0. If any image fails to load, the
     * catch skips the resets that follow, so phase and the flags keep their old values.
     */
    public void loadResources() {
		
		try {
            menuImage = Image.createImage("/menu/p2.png");
            
            gradeImage = Image.createImage("/gplus_gameGrade.png");
            soundImage = Image.createImage("/gplus_soundAsk.png");
            logoFrames = new  Image[6];
            
            for (int i = 0; i < 6; i++)
                logoFrames[i] = null;
            
            logoFrames[2] = Image.createImage("/gplus_logo2.png");
            logoFrames[4] = Image.createImage("/gplus_sp.png");
            
            phase = 0;
            subPhase = 0;
            finished = false;            
			splashActive=true;  
            phaseTicks = 0;
            exiting = false;
        }
        catch (Exception ex) {
        }
    }

    /**
     * Clears a fixed 640x640 area to black, then centres the title horizontally in canvasWidth;
     * for example, width 240 and an image 200 wide give x = 20.
     */
    public void drawMenuTitle(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0,0,640,640);
        g.drawImage(menuImage, (canvas.canvasWidth - menuImage.getWidth()) >> 1, canvas.offsetY + 5, 0);
    }

    /**
     * Draws without clearing first. The image's top edge sits on the screen's vertical centre, so
     * it covers the lower half beneath the title.
     */
    public void drawGradeScreen(Graphics g) {
        g.setClip(0, 0, 640, 640);
		g.drawImage(gradeImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

	public void drawLogoScreen(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0,0,640,640);
        g.drawImage(logoFrames[2], canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

	public void drawSpScreen(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0,0,640,640);
        g.drawImage(logoFrames[4], canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
	

	private void collectGarbage() {
        System.gc();
    }

    /**
     * Each image loads only if its field is null, so repeat calls reuse it. drawVisitDialog needs
     * confirmImage and backImage from this call.
     */
    public void loadDialogImages() {
        try {            
            if (confirmImage == null)
                confirmImage = Image.createImage("/gplus_confirm.png");
            if (backImage == null)
                backImage = Image.createImage("/gplus_back.png");
            if (lastImage == null)
                lastImage = Image.createImage("/gplus_last.png");
        }
        catch (Exception ex) {
        }
    }
	
    public void drawVisitDialog(Graphics g) {
        g.setClip(0, 0, 640, 640);
        g.setColor(0);
		g.fillRect(0, 0, 640, 640);
		g.setColor(0xffffff);
        
		g.drawString("访问游戏频道", canvas.getWidth() / 2, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("并退出游戏吗?", canvas.getWidth() / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        
        
        // Soft-key labels: confirm is anchored bottom-left, and back is placed so its right edge
        // meets the screen's right edge.
        g.drawImage(confirmImage, 0, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, canvas.getWidth() - backImage.getWidth(), canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }


    /**
     * Releasing first also nulls the three dialog images, so all three load fresh; loading before
     * releasing would discard them.
     */
    public void loadExitDialog() {
        collectGarbage();
        releaseImages();
        try {            
            if (confirmImage == null)
                confirmImage = Image.createImage("/gplus_confirm.png");
            if (exitImage == null)
                exitImage = Image.createImage("/gplus_exit.png");
            if (lastImage == null)
                lastImage = Image.createImage("/gplus_last.png");
            
        }
        catch (Exception ex) {
        }
    }

    /**
     * Unlike the other dialogs, this one checks each soft-key image and skips one that is missing.
     */
    public void drawMoreGamesScreen(Graphics g) {
        g.setClip(0, 0, 640, 640);
        g.setColor(0);
		g.fillRect(0, 0, 640, 640);
		g.setColor(0xffffff);
        
		g.drawString("更多精彩游戏", canvas.getWidth() / 2, screenHeight / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("尽在游戏频道", canvas.getWidth() / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawString("wap.portal.example ", canvas.getWidth() / 2, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.TOP);
        
        if (confirmImage != null)
		g.drawImage(confirmImage, 0, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        if (exitImage != null)
		g.drawImage(exitImage, canvas.getWidth() - exitImage.getWidth(), canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }
	
	/**
	 * Fills the pair that drawExitConfirm draws; loadConfirmDialog loads the same pair for
	 * drawReturnConfirm.
	 */
	public void loadBackDialog() {
        try {
            if (confirmImage == null)
                confirmImage = Image.createImage("/gplus_confirm.png");
            if (backImage == null)
                backImage = Image.createImage("/gplus_back.png");
        }
        catch (Exception ex) {
        }
    }

    public void drawExitConfirm(Graphics g) {
        g.setClip(0, 0, 640, 640);
        g.setColor(0);
		g.fillRect(0, 0, 640, 640);
		g.setColor(0xffffff);
        g.drawString("确认退出?", canvas.getWidth() / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(confirmImage, 0, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, canvas.getWidth() - backImage.getWidth(), canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }
	
	public void loadConfirmDialog() {
        try {
            if (confirmImage == null)
                confirmImage = Image.createImage("/gplus_confirm.png");
            if (backImage == null)
                backImage = Image.createImage("/gplus_back.png");
        }
        catch (Exception ex) {
        }
    }

    public void drawReturnConfirm(Graphics g) {
        g.setClip(0, 0, 640, 640);
        g.setColor(0);
		g.fillRect(0, 0, 640, 640);
		g.setColor(0xffffff);
        g.drawString("确认返回主菜单?", canvas.getWidth() / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(confirmImage, 0, canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, canvas.getWidth() - backImage.getWidth(), canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }
	
    
    /**
     * A ConnectionNotFoundException is caught and dropped, so the caller gets no sign that the
     * request failed.
     */
    public void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        }
        catch(ConnectionNotFoundException cnre) { }
    }
    /**
     * Drops every image reference and asks for a collection; logoFrames is emptied slot by slot
     * before the array itself goes. Any draw method used after this needs its load method run
     * again.
     */
    public void releaseImages() {
        loadingBg = null;
        menuImage = null;        
        soundImage = null;
        lastImage = null;
        gradeImage = null;
        confirmImage = null;
        exitImage = null;
        backImage = null;        
        spareImageA = null;
        spareImageB = null;
        spareImageC = null;        
        if (logoFrames != null) {
            for (int i = 0; i < logoFrames.length; i++)
                logoFrames[i] = null;
            logoFrames = null;
        }
        spareImageD = null;
        spareImageE = null;
        System.gc();
    }
    
	/**
	 * The phase++ at the end runs after every case, so a case that wants to stay does phase--
	 * first. Trace: call 1 loads (phase 0 to 1), phase 1 holds 16 calls, phase 2 draws once, and
	 * phase 3 takes 20 calls.
	 */
	public void drawFrame(Graphics g) {
        
        switch (phase) {
		case 0:
            this.loadResources();
            break;

		case 1:
		case 2:
			this.drawMenuTitle(g);
			this.drawGradeScreen(g);
			
			// Phase 2 runs the same draws but skips this hold, so it shows one more frame and
			// moves on.
			if(phase==1) {
			
				// phaseTicks values 0..14 stay in phase 1 for 15 calls; the call that sees 15
				// resets it and lets phase++ reach 2.
				if (phaseTicks < 15) {
					phaseTicks++;
					phase--;
					break;
				}
				else {
					phaseTicks = 0;            
					this.splashActive = false;
				}
			}
			break;
			
		case 3: 
            // Incremented before the test, so values 1..9 draw the logo (9 calls) and 10..19 the
            // second screen (10 calls); at 20 it resets and the phase moves to 4 with nothing
            // drawn.
            subPhase++;                
            if (subPhase < 10) {
			
				this.drawLogoScreen(g);
					phase--;
					break;
            }
            else if (subPhase < 20) {
            
				this.drawSpScreen(g);
					phase--;
					break;
			}
            else {
				subPhase = 0;         
            }
            break;

		// Reached on every call from phase 4 on, so each later call clears the screen and releases
		// the images again.
		default:
			g.setColor(0x000000);
			g.fillRect(0,0,640,640);         
			finished = true;
			this.releaseImages();
			System.gc();
		}
        phase++;
    }
}
