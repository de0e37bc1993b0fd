import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The real MIDlet started once in the headless emulator; keys go in through the display. */
final class Game {
	static Contra_I midlet;
	static GameCanvas canvas;
	static DisplayAccess display;

	static synchronized GameCanvas start() {
		if (midlet == null) {
			EmulatorSupport.initFull(240, 320);
			midlet = new Contra_I();
			EmulatorSupport.setCurrentMidlet(midlet);
			midlet.startApp();
			canvas = Contra_I.canvas;
			waitFor("the display shows the canvas", () -> midletDisplay() != null);
		}
		return canvas;
	}

	/** Writes the 18-byte save record before the MIDlet starts, as an earlier run would have. */
	static void seed(byte[] record) throws Exception {
		EmulatorSupport.initFull(240, 320);
		RecordStore store = RecordStore.openRecordStore("contra1n", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
	}

	/** Starts the MIDlet and answers the sound question with the given soft key, up to the live title menu. */
	static GameCanvas boot(int soundKey) {
		GameCanvas c = start();
		waitFor("the sound question", () -> c.screenState == -101 && c.controller.state == 2);
		press(soundKey);
		waitFor("the title", () -> c.screenState == 1);
		press(53);
		waitFor("the title menu", () -> c.screenState == 1 && !c.firstFrame && c.menuIndex == 0);
		return c;
	}

	private static DisplayAccess midletDisplay() {
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		return display != null && display.getCurrent() == canvas ? display : null;
	}

	/** Presses a key and lets it go after three frames. */
	static void press(int keyCode) {
		hold(keyCode, 210);
	}

	static void hold(int keyCode, long millis) {
		display.keyPressed(keyCode);
		sleep(millis);
		display.keyReleased(keyCode);
		sleep(140);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		waitFor(what, condition, 60000);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what + " (screenState " + canvas.screenState + ")");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A save record with the tutorial tips already seen and only stage 1 unlocked. */
	static final byte[] TIPS_SEEN = {1, 0, 0, 0x4E, 0x20, 1, 2, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};

	/** Boots with sound off, starts a new game on stage 1 and waits until the player has landed. */
	static GameCanvas play() {
		boot(-7);
		return newGame();
	}

	/** From the title menu on Start: Start, stage 1 on the map, until the player has landed. */
	static GameCanvas newGame() {
		GameCanvas c = canvas;
		waitFor("the stage map", () -> c.screenState == 11 || c.screenState == 1 && c.stateTimer > 67 && pressedSoon(53));
		press(53);
		waitFor("the player landed", () -> c.screenState == 7 && c.players[0][3] == 0);
		return c;
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void holdUntil(int keyCode, String what, BooleanSupplier condition) {
		holdUntil(keyCode, what, condition, 60000);
	}

	static void holdUntil(int keyCode, String what, BooleanSupplier condition, long millis) {
		display.keyPressed(keyCode);
		waitFor(what, condition, millis);
		display.keyReleased(keyCode);
		sleep(140);
	}

	/** Presses a key about once a second while waiting, as a user retrying would. */
	static boolean pressedSoon(int keyCode) {
		if (System.currentTimeMillis() % 1000 < 100) {
			press(keyCode);
		}
		return false;
	}
}
