import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoveTest {
	@Test
	void walkAimJumpCrouchDropAndAutoFire() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		GameCanvas c = Game.play();
		int[] p = c.players[0];
		Game.holdUntil(54, "walking right under the platform", () -> p[1] >= 100);
		Game.press(53);
		Game.waitFor("a jump", () -> p[3] == 3);
		Game.waitFor("landing on the platform", () -> p[3] == 0 && p[2] == 128);
		Game.press(48);
		Game.waitFor("dropping through to the ground", () -> p[3] == 0 && p[2] == 176);
		Game.holdUntil(56, "a crouch", () -> p[3] == 1);
		Game.holdUntil(51, "aiming up-right", () -> p[5] == 1);
		Game.holdUntil(57, "aiming down-right", () -> p[5] == 7);
		Game.holdUntil(50, "aiming up", () -> p[5] == 2);
		Game.holdUntil(49, "aiming up-left", () -> p[5] == 3 && p[4] == 1);
		Game.holdUntil(55, "aiming down-left", () -> p[5] == 5);
		c.frameDelay = 20;
		Game.holdUntil(54, "the view scrolls and a shot enemy scores", () -> c.scrollX > 0 && c.score > 0);
		assertEquals(176, p[2]);
	}
}
