/*
 * Seeds a saved best score and checks that the stage map holds it as 123456 while the running
 * score starts at 0.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HighScoreMapTest {
	@Test
	void savedHighScoreIsOnTheStageMap() throws Exception {
		Game.seed(new byte[] {1, 0, 1, (byte) 0xE2, 0x40, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		GameCanvas c = Game.menu(-6);
		Game.press(53);
		Game.waitFor("the stage map", () -> c.screenState == 11 && !c.firstFrame);
		assertEquals(123456, c.bestScore);
		assertEquals(0, c.score);
	}
}
