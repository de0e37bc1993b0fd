/*
 * Answers the sound question and the quit question by taps instead of keys; the second test goes
 * on from where the first leaves the game.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TouchSoundOffTest {
	static GameCanvas c;

	static void tap(int x, int y) {
		Game.holdFrames(() -> Game.display.pointerPressed(x, y), () -> Game.display.pointerReleased(x, y));
	}

	@Test
	@Order(1)
	void rightCornerTapSaysNoToSound() {
		c = Game.start();
		Game.waitFor("the sound question", () -> c.screenState == -101 && c.controller.state == 2);
		// A tap at x 120 leaves the question open; one at x 220 answers it and sets sound level 0.
		tap(120, 300);
		assertEquals(2, c.controller.state);
		tap(220, 300);
		Game.waitFor("the title", () -> c.screenState == 1);
		assertEquals(0, c.soundLevel);
		Game.press(53);
		Game.waitFor("the title menu", () -> !c.firstFrame && c.stateTimer > 67);
		// With sound off, no player is made and no track plays.
		assertNull(c.player);
		assertEquals(-1, c.currentTrack);
	}

	@Test
	@Order(2)
	void leftCornerTapConfirmsQuit() {
		// From entry 0, 52 wraps to entry 6, which opens the quit question.
		Game.press(52);
		Game.press(53);
		Game.waitFor("the quit question", () -> c.screenState == 14);
		tap(10, 300);
		Game.waitFor("the exit screen", () -> c.screenState == -103);
	}
}
