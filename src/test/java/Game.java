import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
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

	/** Presses a key and lets it go once the game has drawn three frames (at most 2 s), so a slow frame cannot miss it. */
	static void press(int keyCode) {
		holdFrames(() -> display.keyPressed(keyCode), () -> display.keyReleased(keyCode));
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

	/** The 18-byte save record as the game last wrote it. */
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("contra1n", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	/** Boots as boot does and waits until the title menu takes keys (its animation is over). */
	static GameCanvas menu(int soundKey) {
		GameCanvas c = boot(soundKey);
		waitFor("the live title menu", () -> c.stateTimer > 67);
		return c;
	}

	static void holdFrames(Runnable down, Runnable up) {
		int start = canvas.frameCount;
		long end = System.currentTimeMillis() + 2000;
		down.run();
		while (canvas.frameCount < start + 3 && System.currentTimeMillis() < end) {
			sleep(10);
		}
		up.run();
		sleep(100);
	}

	/**
	 * Plays a room stage until done: holds Up at each open exit; in a boss room stands within 8 below
	 * the first boss part (mid-patrol for the moving one) and side-steps a shot that comes within 60
	 * above and 16 across until it has passed.
	 */
	static void playRooms(String what, BooleanSupplier done, long millis) {
		GameCanvas c = canvas;
		int held = 0, dodge = -1, dodgeKey = 0;
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out playing until " + what + " (room " + c.scrollX + ", lives " + c.players[0][0] + ")");
			}
			int want = 0, px = c.players[0][1];
			if (c.screenState == 7 && !c.stageClear && c.canEnter && c.players[0][3] == 0) {
				want = 50;
			} else if (c.screenState == 7 && c.tileMap[c.scrollX] == 4 && c.players[0][3] <= 5) {
				int target = -1, threat = -1, away = 0;
				boolean chased = false;
				for (int i = 0, n = c.nodeHead; i < c.nodeCount && n >= 0; i++, n = c.entities[n * 12 + 7]) {
					int type = c.entities[n * 12], x = c.entities[n * 12 + 1], y = c.entities[n * 12 + 2];
					if (target < 0 && (type == 54 || type == 56 || type == 63)) {
						target = type == 56 ? 120 : x;
					} else if (type == 64 || type == 57 || type == 16) {
						chased |= n == dodge && y < 214;
						if (threat < 0 && y > 156 && y < 210 && Math.abs(x - px) < 16) {
							threat = n;
							away = c.sineTable[(4 + c.entities[n * 12 + 3]) & 15];
							away = away != 0 ? away : x != px ? x - px : px - 120;
						}
					}
				}
				if (!chased) {
					dodge = -1;
				}
				if (dodge < 0 && threat >= 0) {
					dodge = threat;
					dodgeKey = px < 60 ? 54 : px > 180 ? 52 : away < 0 ? 54 : 52;
				}
				want = dodge >= 0 ? dodgeKey : target < 0 || Math.abs(target - px) <= 8 ? 0 : target < px ? 52 : 54;
			}
			if (want != held) {
				if (held != 0) {
					display.keyReleased(held);
				}
				if (want != 0) {
					display.keyPressed(want);
				}
				held = want;
			}
			sleep(10);
		}
		if (held != 0) {
			display.keyReleased(held);
		}
	}

	/** Runs r on the display's event thread, where the frames are drawn, and waits until it has run. */
	static void betweenFrames(Runnable r) {
		boolean[] done = {false};
		Display.getDisplay(midlet).callSerially(() -> {
			r.run();
			done[0] = true;
		});
		waitFor("the display's event thread", () -> done[0]);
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
