import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IntroTest {
	@Test
	void bootReachesTheTitleMenuWithSoundOn() {
		GameCanvas c = Game.boot(-6);
		assertEquals(2, c.soundLevel);
	}
}
