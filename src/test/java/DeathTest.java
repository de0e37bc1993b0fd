import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeathTest {
	static GameCanvas c;
	static int[] p;

	static void dieFacingLeft() {
		Game.holdUntil(54, "enemies coming", () -> c.scrollX > 100);
		Game.press(52);
		Game.waitFor("killed", () -> p[3] >= 6, 120000);
	}

	@Test
	@Order(1)
	void losingALifeRespawnsWithTheDefaultGunAndFullBombs() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		c = Game.play();
		p = c.players[0];
		c.frameDelay = 30;
		Game.holdUntil(54, "the capsule's weapon picked up", () -> c.weapons[0] == 1);
		Game.press(35);
		Game.waitFor("a bomb used", () -> p[13] == 2);
		int lives = p[0];
		dieFacingLeft();
		Game.waitFor("the respawn drop", () -> p[3] == 3);
		assertEquals(lives - 1, p[0]);
		assertEquals(0, c.weapons[0]);
		assertEquals(0, p[8]);
		assertEquals(3, p[13]);
		Game.waitFor("landed", () -> p[3] == 0 && p[2] == 176);
	}

	@Test
	@Order(2)
	void gameOverContinueReplaysTheStage() {
		p[0] = 0;
		dieFacingLeft();
		Game.waitFor("game over", () -> c.screenState == 5);
		Game.waitFor("continue accepted", () -> c.screenState == 11 || Game.pressedSoon(53));
		Game.waitFor("stage 1 again", () -> c.screenState == 7 && p[3] == 0);
		assertEquals(0, c.stageIndex);
		assertEquals(9, p[0]);
		assertEquals(0, c.score);
	}

	@Test
	@Order(3)
	void gameOverMainMenuGoesToTheTitle() {
		p[0] = 0;
		dieFacingLeft();
		Game.waitFor("game over", () -> c.screenState == 5);
		Game.press(56);
		Game.waitFor("the title", () -> c.screenState == 1 || Game.pressedSoon(53));
	}
}
