import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BombTest {
	static int walkers(GameCanvas c) {
		int n = 0;
		for (int i = 0; i < 60; i++) {
			if (c.entities[i * 12] == 0 && c.entities[i * 12 + 6] != -1) {
				n++;
			}
		}
		return n;
	}

	@Test
	void bombClearsWalkersAndStopsAtZero() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		GameCanvas c = Game.play();
		int[] p = c.players[0];
		c.frameDelay = 30;
		Game.holdUntil(54, "a walker on screen", () -> walkers(c) > 0);
		Game.press(35);
		Game.waitFor("a bomb used", () -> p[13] == 2);
		assertEquals(0, walkers(c));
		Game.waitFor("the quake over", () -> c.flashTimer == 0 && c.bgOffsetX == 0);
		Game.press(35);
		Game.press(35);
		Game.waitFor("no bombs left", () -> p[13] == 0);
		Game.press(35);
		Game.sleep(300);
		assertEquals(0, p[13]);
	}
}
