import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IntroTest {
	@Test
	void bootReachesTheTitleMenu() {
		GameCanvas c = Game.start();
		Game.waitFor("the sound question", () -> c.screenState == -101 && c.controller.state == 2);
		Game.press(-6);
		Game.waitFor("the title", () -> c.screenState == 1);
		assertEquals(2, c.soundLevel);
	}
}
