/*
 * Runs the challenge from menu entry 2. After its record screen, the challenge starts stage 1 near
 * the boss with 0 lives. The player bombs through stage 1, then in stage 2 trails the first live
 * type-54 entity until the run ends. The best stage count must match the progress, be saved in
 * byte 7 and survive a trip back to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

class ChallengeTest {
	@Test
	void oneLifeRunNearEachBossKeepsItsBestStageCount() throws Exception {
		Game.seed(new byte[] {1, 0, 0, 0x4E, 0x20, 8, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1});
		// Kept in LaterStagesTest.c because that class's find and hold helpers read the canvas
		// from there.
		GameCanvas c = LaterStagesTest.c = Game.boot(-7);
		Game.press(54);
		Game.press(54);
		assertEquals(2, c.menuIndex);
		Game.press(53);
		Game.waitFor("the record", () -> c.screenState == 13);
		Game.press(53);
		Game.waitFor("stage 1 near its boss", () -> c.screenState == 7 && c.scrollX == 2972);
		c.frameDelay = 20;
		assertEquals(0, c.players[0][0]);
		int t = c.playTicks;
		Game.waitFor("the clock", () -> c.playTicks > t + 10);
		LaterStagesTest.hold(0, 124, true, () -> c.stageIndex == 0 && c.screenState == 7);
		Game.waitFor("stage 2 in its boss room", () -> c.screenState == 7 && c.stageIndex == 1 && c.scrollX == 20);
		long end = System.currentTimeMillis() + 120000;
		while (c.screenState != 13 && System.currentTimeMillis() < end) {
			int n = c.stageIndex == 1 ? LaterStagesTest.find(54) : -1;
			// n is an int offset into entities, so n + 1 is that entity's x; a gap of 8 or less
			// leaves the player still.
			int d = n < 0 ? 0 : c.entities[n + 1] - c.players[0][1];
			if (Math.abs(d) > 8) {
				Game.hold(d < 0 ? 52 : 54, 40);
			}
			Game.sleep(40);
		}
		Game.waitFor("the result", () -> c.screenState == 13 && !c.firstFrame);
		assertTrue(c.challengeProgress > 0);
		int best = c.bestStages;
		assertEquals(c.challengeProgress, best);
		RecordStore store = RecordStore.openRecordStore("contra1n", false);
		assertEquals(c.bestStages, store.getRecord(1)[7]);
		store.closeRecordStore();
		Game.press(53);
		Game.waitFor("the title", () -> c.screenState == 1 && c.stateTimer > 67);
		Game.press(54);
		Game.press(54);
		Game.press(53);
		Game.waitFor("the record screen", () -> c.screenState == 13 && c.challengePhase == 0);
		assertEquals(best, c.bestStages);
	}
}
