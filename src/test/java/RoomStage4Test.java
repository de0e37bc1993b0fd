import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RoomStage4Test {
	static GameCanvas c;

	@Test
	@Order(1)
	void chosenOnTheMapItsCoreOpensTheExitAndUpEntersTheNextRoom() throws Exception {
		Game.seed(new byte[] {1, 0, 0, 0x4E, 0x20, 4, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1});
		c = Game.boot(-7);
		Game.press(53);
		Game.waitFor("the stage map", () -> c.screenState == 11 && c.freeSelect && !c.firstFrame);
		for (int i = 0; i < 5 && c.selectedStage != 3; i++) {
			Game.press(52);
		}
		Game.press(53);
		Game.waitFor("stage 4 in play", () -> c.screenState == 7);
		c.frameDelay = 20;
		assertEquals(3, c.stageIndex);
		assertEquals(9, c.players[0][0]);
		assertEquals(0, c.scrollX);
		Game.waitFor("the core is shot and the exit opens", () -> c.canEnter && c.stateTimer == 100 && c.players[0][3] == 0);
		Game.press(50);
		Game.waitFor("the next room", () -> c.scrollX == 1 && c.players[0][3] == 0);
		assertTrue(c.canEnter);
	}

	@Test
	@Order(2)
	void theBossRoomIsBeatenAndTheStageClearsAndUnlocksStage5() {
		Game.playRooms("the boss room", () -> c.scrollX == 32, 60000);
		Game.playRooms("the stage is cleared", () -> c.stageClear, 90000);
		Game.waitFor("the map for stage 5", () -> c.screenState == 11 && c.stageIndex == 4);
		assertEquals(5, c.unlockedStages);
	}
}
