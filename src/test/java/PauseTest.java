/*
 * Three ordered tests on one stage-1 game: pausing freezes the player and the play clock until -7
 * resumes play, giving up from the pause menu returns to the title with a fresh game, and the quit
 * row's question leads to the exit screen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseTest {
	/**
	 * Shared so each test continues in the game the previous one left.
	 */
	static GameCanvas c;

	@Test
	@Order(1)
	void pauseFreezesPlayAndResumes() throws Exception {
		Game.seed(Game.TIPS_SEEN);
		c = Game.play();
		Game.press(-6);
		Game.waitFor("paused", () -> c.paused);
		int x = c.players[0][1];
		int ticks = c.playTicks;
		Game.hold(54, 500);
		assertEquals(x, c.players[0][1]);
		assertEquals(ticks, c.playTicks);
		Game.press(-7);
		Game.waitFor("resumed", () -> !c.paused);
		Game.holdUntil(54, "walking again", () -> c.players[0][1] > x);
	}

	@Test
	@Order(2)
	void giveUpReturnsToTheTitleWithANewGame() {
		Game.press(-6);
		Game.press(56);
		Game.press(56);
		Game.press(56);
		Game.press(53);
		Game.waitFor("the main-menu question", () -> c.pauseSubState == 2);
		Game.press(-6);
		Game.waitFor("the title", () -> c.screenState == 1 && !c.paused && !c.firstFrame);
		assertEquals(10, c.players[0][0]);
		assertEquals(0, c.score);
	}

	@Test
	@Order(3)
	void quitFromPauseReachesTheExitScreen() {
		// newGame works from the title menu that the give-up ended on.
		Game.newGame();
		Game.press(-6);
		// One press of 50 from where the cursor opens must land on the quit row, 4.
		Game.press(50);
		Game.waitFor("the quit row", () -> c.pauseCursor == 4);
		Game.press(53);
		Game.waitFor("the quit question", () -> c.pauseSubState == 3);
		Game.press(-6);
		Game.waitFor("the exit screen", () -> c.screenState == -103);
	}
}
