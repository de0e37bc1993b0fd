/*
 * Walks the title menu to the quit entry, cancels the quit question once, then confirms it and
 * checks that the game thread ends and the saved record holds 3 in slot 6.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TitleExitTest {
	@Test
	void confirmedQuitSavesAndEnds() throws Exception {
		GameCanvas c = Game.menu(-6);
		Game.press(54);
		Game.press(54);
		Game.press(53);
		// From entry 3, three presses of 52 go to 1, then 0, then wrap to 6.
		for (int i = 0; i < 3; i++) {
			Game.press(52);
		}
		assertEquals(6, c.menuIndex);
		Game.press(53);
		Game.waitFor("the quit question", () -> c.screenState == 14);
		Game.press(-7);
		Game.waitFor("the title", () -> c.screenState == 1);
		Game.press(53);
		Game.waitFor("the quit question", () -> c.screenState == 14);
		Game.press(-6);
		Game.waitFor("the exit screen", () -> c.screenState == -103 && c.controller.loaded);
		Game.press(-7);
		Contra_I.thread.join(10000);
		assertFalse(Contra_I.thread.isAlive());
		assertEquals(3, Game.record()[6]);
	}
}
