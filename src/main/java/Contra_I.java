/*
 * Sets up the game: the constructor gets the display, creates the canvas, starts a thread running
 * it and shows it; startApp does nothing and pauseApp passes the pause to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Contra_I extends MIDlet {
	public static Display display;
	public static GameCanvas canvas;
	public static boolean running = true;
     public static Thread thread;
     public static boolean paused = false;
     
    public Contra_I() {
        
        display = Display.getDisplay(this);
		
		canvas = new GameCanvas(this);
		thread = new Thread(canvas);
		thread.start();
		display.setCurrent(canvas);
		
	}
     public void startApp() { }
	public void pauseApp() { canvas.pause();  }
	public void destroyApp(boolean unconditional) { }
}
