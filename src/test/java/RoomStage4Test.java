/**
 * Stage index 3, map key 52, boss in room 32, exit event when stateTimer is 100.
 */
class RoomStage4Test extends RoomStageTest {
	RoomStage4Test() {
		super(3, 52, 32, () -> c.stateTimer == 100);
	}
}
