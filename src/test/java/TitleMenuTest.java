/*
 * Runs ordered checks on one canvas booted once, so each test starts on the entry and screen the
 * previous test left; 54 raises the menu entry, 52 lowers it and 53 chooses.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleMenuTest {
	static GameCanvas c;

	@BeforeAll
	static void boot() {
		c = Game.menu(-6);
	}

	@Test
	@Order(1)
	void browsingSkipsTheLockedChallenge() {
		Game.press(54);
		assertEquals(1, c.menuIndex);
		Game.press(54);
		// Entry 2 is passed over, so one press goes from 1 straight to 3.
		assertEquals(3, c.menuIndex);
		Game.press(52);
		assertEquals(1, c.menuIndex);
		Game.press(52);
		Game.press(52);
		// Pressing 52 on 0 wraps to the last entry, 6, and 54 on 6 wraps back to 0.
		assertEquals(6, c.menuIndex);
		Game.press(54);
		assertEquals(0, c.menuIndex);
	}

	@Test
	@Order(2)
	void soundEntryCyclesTheLevel() {
		Game.press(54);
		Game.press(54);
		int[] levels = {3, 0, 1, 2};
		// Each 53 on entry 3 steps the level 3, 0, 1, 2; at 0 the track is -1, and after the last
		// step track 0 plays again.
		for (int level : levels) {
			Game.press(53);
			assertEquals(level, c.soundLevel);
			if (level == 0) {
				assertEquals(-1, c.currentTrack);
			}
		}
		Game.waitFor("the title song again", () -> c.currentTrack == 0);
	}

	@Test
	@Order(3)
	void helpOpensAndSoftKeyReturns() {
		Game.press(54);
		assertEquals(4, c.menuIndex);
		Game.press(53);
		Game.waitFor("help", () -> c.screenState == 3);
		Game.press(-7);
		Game.waitFor("the title", () -> c.screenState == 1);
		// Returning with -7 keeps entry 4 selected.
		assertEquals(4, c.menuIndex);
	}

	@Test
	@Order(4)
	void aboutOpensAndSoftKeyReturns() {
		Game.press(54);
		Game.press(53);
		// Waits for aboutImage as well as the state, not only the state change.
		Game.waitFor("about", () -> c.screenState == 16 && c.aboutImage != null);
		Game.press(-7);
		Game.waitFor("the title", () -> c.screenState == 1);
		assertEquals(5, c.menuIndex);
	}

	@Test
	@Order(5)
	void hideAndShowKeepTheMenu() {
		assertEquals(0, c.currentTrack);
		Game.display.setCurrent(new Form("call"));
		Game.waitFor("the music stopped on hide", () -> !c.isShown() && c.currentTrack == -1);
		Game.display.setCurrent(c);
		Game.waitFor("the canvas back", () -> c.isShown());
		// The pause lets the canvas resume; it must come back on the same screen and entry,
		// unpaused, and still take keys.
		Game.sleep(300);
		assertEquals(1, c.screenState);
		assertEquals(5, c.menuIndex);
		assertFalse(c.paused);
		Game.press(52);
		assertEquals(4, c.menuIndex);
	}

	@Test
	@Order(6)
	void landscapeFreezesUntilPortraitAgain() {
		DeviceDisplayImpl screen = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
		screen.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
		Game.display.sizeChanged();
		Game.sleep(300);
		// Frames counted after a 300 ms settle must not grow over the next 500 ms in landscape,
		// although canvasWidth already reads 320.
		int frames = c.frameCount;
		Game.sleep(500);
		assertEquals(frames, c.frameCount);
		assertEquals(320, c.canvasWidth);
		screen.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		Game.display.sizeChanged();
		Game.waitFor("frames again", () -> c.frameCount > frames);
		assertEquals(1, c.screenState);
	}

	@Test
	@Order(7)
	void newGameLoadsStageOne() {
		// From entry 4 the presses go 5, 6, then wrap to 0.
		Game.press(54);
		Game.press(54);
		Game.press(54);
		assertEquals(0, c.menuIndex);
		Game.press(53);
		Game.waitFor("the stage map", () -> c.screenState == 11 && !c.firstFrame);
		assertTrue(c.freeSelect);
		assertEquals(10, c.players[0][0]);
		Game.press(54);
		assertEquals(0, c.selectedStage);
		// Choosing stage 0 changes players[0][0] from 10 to 9 and leaves players[0][13] at 3.
		Game.press(53);
		Game.waitFor("play", () -> c.screenState == 7);
		assertEquals(0, c.stageIndex);
		assertEquals(9, c.players[0][0]);
		assertEquals(3, c.players[0][13]);
	}
}
