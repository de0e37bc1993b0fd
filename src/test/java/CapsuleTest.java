import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CapsuleTest {
	@Test
	void shotCapsuleGivesItsWeaponAndStarSwapsSlots() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		GameCanvas c = Game.play();
		c.frameDelay = 30;
		int score = c.score;
		Game.holdUntil(54, "the capsule's weapon picked up", () -> c.weapons[0] == 1);
		assertEquals(1, c.players[0][8]);
		assertTrue(c.score >= score + 1000);
		Game.press(42);
		Game.waitFor("slot 2 chosen", () -> c.weaponSlot == 1 && c.players[0][8] == 0);
		Game.press(42);
		Game.waitFor("slot 1 chosen again", () -> c.weaponSlot == 0 && c.players[0][8] == 1);
	}
}
