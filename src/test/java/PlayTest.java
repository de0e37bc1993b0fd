/*
 * Each test continues from where the last left the player: moving and aiming, a gunner's shot, a
 * capsule and weapon slots, bombs, losing a life and both game-over choices. p is players[0], read
 * by index: 0 lives, 1 x, 2 y, 3 state (0 standing, 1 crouching, 3 in the air, 6 and up killed), 5
 * aim, 8 weapon, 13 bombs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One run through stage 1, a job per step. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {
	static GameCanvas c;
	static int[] p;

	/**
	 * Counts live type-0 slots; field 6 of -1 marks a free slot.
	 */
	static int walkers() {
		int n = 0;
		for (int i = 0; i < 60; i++) {
			if (c.entities[i * 12] == 0 && c.entities[i * 12 + 6] != -1) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Walks until the view passes 100 so enemies come, then one press of 52 turns the player left,
	 * and waits up to 120 s for the player to be killed.
	 */
	static void dieFacingLeft() {
		Game.holdUntil(54, "enemies coming", () -> c.scrollX > 100);
		Game.press(52);
		Game.waitFor("killed", () -> p[3] >= 6, 120000);
	}

	@Test
	@Order(1)
	void walkAimJumpCrouchDropAndAutoFire() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		c = Game.play();
		p = c.players[0];
		Game.holdUntil(54, "walking right under the platform", () -> p[1] >= 100);
		Game.press(53);
		Game.waitFor("a jump", () -> p[3] == 3);
		// y 128 is the platform top and 176 the ground; key 48 drops the player through the
		// platform.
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
	}

	/** A gunner about 100 above and just left of the player aims into bucket 49 and fires on its next step. */
	@Test
	@Order(2)
	void aGunnerAimingIntoBucket49FiresFromItsGun() {
		Game.waitFor("the player ready", () -> p[9] == 30);
		int[] at = {-1, 0, 0, 0, 0};
		// Runs between frames, so nothing moves between adding the gunner, stepping it once and
		// removing it and its shot.
		Game.betweenFrames(() -> {
			for (int y = 48; y < p[2] - 80 && at[0] < 0; y += 4) {
				for (int x = 0; x < 220 && at[0] < 0; x += 4) {
					// Tests the angle to the point 12 right and 20 below the spot; for example, an
					// angle of 1 gives (1 + 48) % 64 = 49.
					if ((c.angleTo(x + 12, y + 20) + 48) % 64 == 49) {
						int gunner = c.addNode(1, x + c.scrollX, y, 1, 0, 19);
						c.updateEntity(gunner);
						// The shot is taken as the newest node, at nodeTail right after the step.
						int shot = c.nodeTail;
						at[0] = x + c.scrollX;
						at[1] = y;
						// at holds the gunner's x and y, then the shot's type, x and y.
						at[2] = c.entities[shot * 12];
						at[3] = c.entities[shot * 12 + 1];
						at[4] = c.entities[shot * 12 + 2];
						c.removeNode(shot);
						c.removeNode(gunner);
					}
				}
			}
		});
		assertTrue(at[0] >= 0, "no spot aims into bucket 49");
		assertEquals(16, at[2]);
		assertTrue(Math.abs(at[3] - at[0]) < 48 && Math.abs(at[4] - at[1]) < 48, "shot at " + at[3] + "," + at[4] + ", gunner at " + at[0] + "," + at[1]);
	}

	@Test
	@Order(3)
	void shotCapsuleGivesItsWeaponAndStarSwapsSlots() {
		Game.holdUntil(54, "the capsule's weapon picked up", () -> c.weapons[0] == 1);
		assertEquals(1, p[8]);
		// pressedSoon presses 42 about once a second until the slot changes; p[8] then follows the
		// chosen slot's weapon.
		Game.waitFor("slot 2 chosen", () -> c.weaponSlot == 1 || Game.pressedSoon(42));
		assertEquals(c.weapons[1], p[8]);
		Game.waitFor("slot 1 chosen again", () -> c.weaponSlot == 0 || Game.pressedSoon(42));
		assertEquals(c.weapons[0], p[8]);
	}

	@Test
	@Order(4)
	void bombClearsWalkersAndStopsAtZero() {
		Game.holdUntil(54, "a walker on screen", () -> walkers() > 0);
		int bombs = p[13], period = c.spawnPeriod;
		// No new walker is let in while the bomb's result is read.
		c.spawnPeriod = 100000;
		Game.press(35);
		Game.waitFor("a bomb used", () -> p[13] == bombs - 1);
		assertEquals(0, walkers());
		c.spawnPeriod = period;
		Game.waitFor("the quake over", () -> c.flashTimer == 0 && c.bgOffsetX == 0);
		while (p[13] > 0) {
			Game.press(35);
		}
		Game.press(35);
		assertEquals(0, p[13]);
	}

	@Test
	@Order(5)
	void losingALifeRespawnsWithTheDefaultGunAndFullBombs() {
		int lives = p[0];
		dieFacingLeft();
		Game.waitFor("the respawn drop", () -> p[3] == 3);
		assertEquals(lives - 1, p[0]);
		assertEquals(0, c.weapons[c.weaponSlot]);
		assertEquals(0, p[8]);
		assertEquals(3, p[13]);
		Game.waitFor("landed", () -> p[3] == 0 && p[2] == 176);
	}

	@Test
	@Order(6)
	void gameOverContinueReplaysTheStage() {
		// With no lives left, the next death ends the game.
		p[0] = 0;
		dieFacingLeft();
		Game.waitFor("game over", () -> c.screenState == 5);
		// Key 53 on the game-over screen continues; pressedSoon retries it until the map shows.
		Game.waitFor("continue accepted", () -> c.screenState == 11 || Game.pressedSoon(53));
		Game.waitFor("stage 1 again", () -> c.screenState == 7 && p[3] == 0);
		assertEquals(0, c.stageIndex);
		assertEquals(9, p[0]);
		assertEquals(0, c.score);
	}

	@Test
	@Order(7)
	void gameOverMainMenuGoesToTheTitle() {
		p[0] = 0;
		dieFacingLeft();
		Game.waitFor("game over", () -> c.screenState == 5);
		// Key 56 selects the other choice, so the retried 53 picks the main menu.
		Game.press(56);
		Game.waitFor("the title", () -> c.screenState == 1 || Game.pressedSoon(53));
	}
}
