/*
 * From the sound-on title, keys 54, 54 and 53 raise the sound level to 3, then 52 and 53 open the
 * visit prompt. Pressing -7 turns the prompt down and returns to the title. Pressing -6 accepts,
 * ending the MIDlet thread with an exit request and sound level 3 saved in byte 6.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MoreGamesTest {
	@Test
	void visitingTheChannelSavesAndEnds() throws Exception {
		GameCanvas c = Game.menu(-6);
		Game.press(54);
		Game.press(54);
		Game.press(53);
		assertEquals(3, c.soundLevel);
		Game.press(52);
		Game.press(53);
		Game.waitFor("the visit prompt", () -> c.screenState == -104 && c.controller.loaded);
		Game.press(-7);
		Game.waitFor("the title", () -> c.screenState == 1);
		Game.press(53);
		Game.waitFor("the visit prompt", () -> c.screenState == -104 && c.controller.loaded);
		Game.press(-6);
		Contra_I.thread.join(10000);
		assertFalse(Contra_I.thread.isAlive());
		assertTrue(c.exitRequested);
		assertEquals(3, Game.record()[6]);
	}
}
