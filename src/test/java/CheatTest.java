/*
 * Types a ten-key code on the live title menu, which must leave the cursor on the first entry, and
 * checks that the new game starts with 29 lives.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CheatTest {
	@Test
	void titleCheatStartsWithThirtyLives() {
		GameCanvas c = Game.menu(-7);
		int[] keys = {50, 50, 56, 56, 52, 54, 52, 54, 42, 35};
		for (int key : keys) {
			Game.press(key);
		}
		assertEquals(0, c.menuIndex);
		Game.press(53);
		Game.newGame();
		assertEquals(29, c.players[0][0]);
	}
}
