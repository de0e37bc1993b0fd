/*
 * Two ordered steps check a room stage. First the stage is picked on a free-select map and its
 * first room opens. Then Game.playRooms plays to the boss room and on until the clear, which
 * unlocks the next stage. Subclasses give the stage index, the map key that reaches it, the boss
 * room and the event that must come with the open exit.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A room stage chosen on the map and played through; each subclass runs in a JVM of its own. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class RoomStageTest {
	static GameCanvas c;
	private final int stage, mapKey, bossRoom;
	private final BooleanSupplier roomEvent;

	RoomStageTest(int stage, int mapKey, int bossRoom, BooleanSupplier roomEvent) {
		this.stage = stage;
		this.mapKey = mapKey;
		this.bossRoom = bossRoom;
		this.roomEvent = roomEvent;
	}

	@Test
	@Order(1)
	void chosenOnTheMapItsCoreOpensTheExitAndUpEntersTheNextRoom() throws Exception {
		// Byte 5, the unlocked stage count, is stage + 1 so that this stage can be picked.
		Game.seed(new byte[] {1, 0, 0, 0x4E, 0x20, (byte) (stage + 1), 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1});
		c = Game.boot(-7);
		Game.press(53);
		Game.waitFor("the stage map", () -> c.screenState == 11 && c.freeSelect && !c.firstFrame);
		// Five presses at most, stopping once the cursor is on the stage.
		for (int i = 0; i < 5 && c.selectedStage != stage; i++) {
			Game.press(mapKey);
		}
		Game.press(53);
		Game.waitFor("the room stage in play", () -> c.screenState == 7);
		c.frameDelay = 20;
		assertEquals(stage, c.stageIndex);
		assertEquals(9, c.players[0][0]);
		assertEquals(0, c.scrollX);
		Game.waitFor("the core is shot and the exit opens", () -> c.canEnter && roomEvent.getAsBoolean() && c.players[0][3] == 0);
		Game.press(50);
		// scrollX counts rooms here: Up at the open exit moves it from 0 to 1.
		Game.waitFor("the next room", () -> c.scrollX == 1 && c.players[0][3] == 0);
		assertTrue(c.canEnter);
	}

	@Test
	@Order(2)
	void theBossRoomIsBeatenAndTheStageClearsAndUnlocksTheNext() {
		Game.playRooms("the boss room", () -> c.scrollX == bossRoom, 60000);
		Game.playRooms("the stage is cleared", () -> c.stageClear, 90000);
		Game.waitFor("the map for the next stage", () -> c.screenState == 11 && c.stageIndex == stage + 1);
		assertEquals(stage + 2, c.unlockedStages);
	}
}
