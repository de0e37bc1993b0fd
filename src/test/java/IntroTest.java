/*
 * Walks startup from splash and rating through the sound question, answered with -6, to the logos
 * and title, and checks that the sound level becomes 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IntroTest {
	@Test
	void splashQuestionLogosAndTitleWithSoundOn() {
		GameCanvas c = Game.start();
		Game.waitFor("the splash and rating", () -> c.screenState == -101 && c.controller.state == 1);
		Game.waitFor("the sound question", () -> c.controller.state == 2);
		// Key 53 must leave the sound question open; it is answered only by -6 here or -7 in
		// Game.boot.
		Game.press(53);
		assertEquals(2, c.controller.state);
		Game.press(-6);
		Game.waitFor("the logos", () -> c.screenState == 9);
		Game.waitFor("the title", () -> c.screenState == 1);
		assertEquals(2, c.soundLevel);
		Game.press(53);
		Game.waitFor("the title menu", () -> !c.firstFrame && c.stateTimer > 68 && c.menuIndex == 0);
	}
}
