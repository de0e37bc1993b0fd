/**
 * Stage index 1, map key 54, boss in room 20, exit event when bossState is 1.
 */
class RoomStage2Test extends RoomStageTest {
	RoomStage2Test() {
		super(1, 54, 20, () -> c.bossState == 1);
	}
}
