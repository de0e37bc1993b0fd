import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TitleExitTest {
	@Test
	void confirmedQuitSavesAndEnds() throws Exception {
		GameCanvas c = Game.menu(-6);
		Game.push(54);
		Game.push(54);
		Game.push(53);
		for (int i = 0; i < 3; i++) {
			Game.push(52);
		}
		assertEquals(6, c.menuIndex);
		Game.push(53);
		Game.waitFor("the quit question", () -> c.screenState == 14);
		Game.push(-7);
		Game.waitFor("the title", () -> c.screenState == 1);
		Game.push(53);
		Game.waitFor("the quit question", () -> c.screenState == 14);
		Game.push(-6);
		Game.waitFor("the exit screen", () -> c.screenState == -103 && c.controller.loaded);
		Game.push(-7);
		Contra_I.thread.join(10000);
		assertFalse(Contra_I.thread.isAlive());
		assertEquals(3, Game.record()[6]);
	}
}
