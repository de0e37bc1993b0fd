/*
 * Plays stage 1 by holding key 54 until the boss is beaten, then checks that stage 2 is unlocked,
 * saved and started.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

class BossTest {
	@Test
	void beatingTheBossClearsStage1AndUnlocksStage2() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		GameCanvas c = Game.play();
		c.frameDelay = 10;
		Game.holdUntil(54, "the boss beaten", () -> c.stageClear, 180000);
		Game.waitFor("the map of stage 2", () -> c.screenState == 11 && c.stageIndex == 1);
		assertEquals(2, c.unlockedStages);
		RecordStore store = RecordStore.openRecordStore("contra1n", false);
		// Byte 5 of the save record holds the unlocked stage count, so it must read the same 2 as
		// the field above.
		assertEquals(2, store.getRecord(1)[5]);
		store.closeRecordStore();
		Game.waitFor("stage 2 in play", () -> c.screenState == 7 && c.stageIndex == 1);
	}
}
