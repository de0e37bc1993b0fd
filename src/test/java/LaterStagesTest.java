/*
 * Plays stages 3, 5, 6, 7 and 8 on one canvas whose seed unlocks all eight stages, each test
 * starting from the screen the one before it left. Each stage test walks right until a given
 * entity type appears in the 60-slot table and checks its spawn point. It then holds a key and
 * bombs until the stage clears. Stages 5 and 8 first give up to the title to pick their stage.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaterStagesTest {
	/**
	 * Set by title() or by ChallengeTest and read by every helper here.
	 */
	static GameCanvas c;

	/**
	 * Returns the int offset of the first live slot of the type, so callers add 1 for x and 2 for
	 * y. Field 6 of -1 marks a free slot, and a type with no live slot gives -1.
	 */
	static int find(int type) {
		for (int i = 0; i < 60; i++) {
			if (c.entities[i * 12 + 6] != -1 && c.entities[i * 12] == type) {
				return i * 12;
			}
		}
		return -1;
	}

	/**
	 * Boots only once; later calls expect the title menu to be showing already.
	 */
	static void title() throws Exception {
		if (c == null) {
			Game.seed(new byte[] {1, 0, 0, 0x4E, 0x20, 8, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1});
			c = Game.boot(-7);
		}
	}

	static void pickStage(int stage) throws Exception {
		title();
		Game.press(53);
		Game.waitFor("the map", () -> c.screenState == 11);
		for (int i = 0; i < stage; i++) {
			Game.press(54);
		}
		Game.press(53);
		Game.waitFor("play", () -> c.screenState == 7 && c.stageIndex == stage);
		c.frameDelay = 20;
	}

	/** Holds key while keep holds (walking right first while the player is left of minX), with bombs if asked. */
	static void hold(int key, int minX, boolean bomb, java.util.function.BooleanSupplier keep) {
		long end = System.currentTimeMillis() + 150000;
		while (keep.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end && c.screenState == 7, "stuck in state " + c.screenState);
			// Key 0 presses nothing, so the player stands once past minX.
			int k = c.players[0][1] < minX ? 54 : key;
			if (k != 0) {
				Game.display.keyPressed(k);
			}
			Game.sleep(100);
			if (k != 0) {
				Game.display.keyReleased(k);
			}
			// Index 13 is the bomb count.
			if (bomb && c.players[0][13] > 0 && c.players[0][1] >= minX) {
				Game.press(35);
			}
		}
	}

	/** Marks the given slots used (type 7) and the rest free; the title reads none of them. */
	static void slots(int... used) {
		for (int i = 0; i < 60; i++) {
			c.entities[i * 12 + 6] = -1;
		}
		for (int i : used) {
			c.entities[i * 12] = 7;
			c.entities[i * 12 + 6] = -2;
			c.entities[i * 12 + 7] = -2;
		}
		c.nodeCount = used.length;
		c.nodeHead = used.length > 0 ? used[0] : -1;
		c.nodeTail = c.nodeHead;
	}

	@Test
	@Order(0)
	void stage3BossGridTakesTenAdjacentFreeSlotsOrNone() throws Exception {
		title();
		slots(9);
		c.initNodeGrid();
		assertEquals(7, c.entities[9 * 12]);
		assertEquals(10, c.entities[9 * 12 + 7]);
		assertEquals(11, c.nodeCount);
		// Taken slots 9 apart leave at most 8 free in a row, so no run of ten fits and the count
		// stays 6.
		slots(8, 17, 26, 35, 44, 53);
		c.initNodeGrid();
		assertEquals(7, c.entities[8 * 12]);
		assertEquals(6, c.nodeCount);
	}

	@Test
	@Order(1)
	void stage3ClimbsToItsBossAndClears() throws Exception {
		pickStage(2);
		Game.waitFor("a landing", () -> c.players[0][3] == 0);
		Game.press(53);
		// Here the view climbs as scrollX falls from 1936; key 53 jumps and is repeated until the
		// top at 0.
		Game.waitFor("the view climbs", () -> c.scrollX < 1936);
		while (c.scrollX > 0) {
			Game.press(53);
		}
		Game.waitFor("the boss", () -> find(23) >= 0);
		assertEquals(120, c.entities[find(23) + 1]);
		assertEquals(96, c.entities[find(23) + 2]);
		// Key 50 is Up, as in Game.playRooms.
		hold(50, 112, true, () -> !c.stageClear);
		Game.waitFor("the map of stage 4", () -> c.screenState == 11 && c.stageIndex == 3, 90000);
	}

	/**
	 * The pause menu's give-up path that PauseTest checks, ending on the title menu.
	 */
	static void toTitle() {
		Game.waitFor("play", () -> c.screenState == 7 && !c.showingTip);
		Game.press(-6);
		for (int i = 0; i < 3; i++) {
			Game.press(56);
		}
		Game.press(53);
		Game.press(-6);
		Game.waitFor("the title menu", () -> c.screenState == 1 && c.stateTimer > 67);
	}

	@Test
	@Order(2)
	void stage5WalksToItsBossAndClears() throws Exception {
		toTitle();
		pickStage(4);
		hold(54, 0, false, () -> find(40) < 0);
		assertEquals(4528, c.scrollX);
		assertEquals(4528 + 64, c.entities[find(40) + 1]);
		assertEquals(28, c.entities[find(40) + 2]);
		hold(50, 100, true, () -> !c.stageClear);
		Game.waitFor("the map of stage 6", () -> c.screenState == 11 && c.stageIndex == 5, 90000);
	}

	@Test
	@Order(3)
	void stage6WalksToItsBossAndClears() {
		Game.waitFor("stage 6", () -> c.screenState == 7 && c.stageIndex == 5);
		hold(54, 0, false, () -> find(29) < 0);
		assertEquals(3250, c.entities[find(29) + 1]);
		assertEquals(176, c.entities[find(29) + 2]);
		// Key 0 with bombs: the player only bombs until the clear.
		hold(0, 0, true, () -> !c.stageClear);
		Game.waitFor("the map of stage 7", () -> c.screenState == 11 && c.stageIndex == 6, 90000);
	}

	@Test
	@Order(4)
	void stage7WalksToItsBossAndClears() {
		Game.waitFor("stage 7", () -> c.screenState == 7 && c.stageIndex == 6);
		hold(54, 0, false, () -> find(47) < 0);
		assertEquals(3776, c.entities[find(47) + 1]);
		// Key 51 aims up-right, as PlayTest shows.
		hold(51, 0, true, () -> !c.stageClear);
		Game.waitFor("the map of stage 8", () -> c.screenState == 11 && c.stageIndex == 7, 90000);
	}

	@Test
	@Order(5)
	void stage8BeatsBothBossesAndEndsTheGame() throws Exception {
		Game.waitFor("stage 8", () -> c.screenState == 7 && c.stageIndex == 7);
		toTitle();
		pickStage(7);
		hold(54, 0, false, () -> find(30) < 0);
		assertEquals(649, c.entities[find(30) + 1]);
		hold(51, 0, false, () -> find(34) < 0);
		assertEquals(2734, c.entities[find(34) + 1]);
		hold(50, 176, true, () -> !c.stageClear);
		Game.waitFor("the ending", () -> c.screenState == 12, 90000);
		Game.waitFor("the fireworks", () -> c.clearTimer > 210);
		Game.press(53);
		Game.waitFor("the title", () -> c.screenState == 1);
		assertEquals(8, c.unlockedStages);
		assertEquals(1, c.gameFinished);
	}
}
