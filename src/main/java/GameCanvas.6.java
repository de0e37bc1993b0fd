/*
 * Advances every kind of moving object by one frame. updateEntity takes one 12-int slot of the
 * flat entities array, reads its type from slot 0 and runs that type's case. A case can move the
 * slot, spawn new slots through addNode (type, x, y, then the values the spawned type reads as
 * slots 3 to 5), add score, and hand slots to removeNode. Throughout, a hit means a non-negative
 * result from hitTestSpritesFx or hitTestSprites. All cases share scrollX, stage, the active
 * layerStates row, tileMap, flashTimer, score and the boss fields, so one slot's update can change
 * what later slots see in the same frame.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.media.PlayerListener;

class GameCanvas
  extends FullCanvas
  implements Runnable, PlayerListener
{
	/**
	 * Half the pixel width of a two-character string in font, so it serves as the width of one
	 * such glyph. The shift rounds down, so a measured width of 25 gives 12.
	 */
	int charWidth = font.stringWidth("\u6211\u4eec") >> 1;
	/**
	 * Source for every random choice below. Each use takes Math.abs(nextInt()) % n to get a value
	 * from 0 to n - 1; for example, % 5 picks one of the five rows of type 49's pattern.
	 */
	Random random;
	int state;
	int score;
	/**
	 * Decremented when a type-52 slot is defeated. On stage 3, a value whose last two digits reach
	 * 00 at that point sets pieceIndex to 1.
	 */
	int bonusCount3;
	/**
	 * Matched against the last two digits of a type-43 slot's slot 3 to decide when that slot
	 * starts extending.
	 */
	int animFrame2;
	/**
	 * Set true by types 15, 23, 29, 34, 40, 47 and 56, and by type 63 when bossHealth reaches 0.
	 * Type 34 tests it first, so its own reward is given only on the frame it sets it.
	 */
	boolean ending;
	/**
	 * Reset to 0 every time ending is set in this method, and not otherwise touched here.
	 */
	int bonusCount2;
	/**
	 * Gates several parts. Types 14 and 66 act only while it is 0, and type 46 only while it is 1.
	 * Type 30 sets it to 2 at step 14 of its death sequence, and type 52 sets it to 0 when
	 * defeated.
	 */
	int bossState;
	/**
	 * Chooses the scroll axis. Stage 2 subtracts scrollX from y, stages 1 and 3 are not shifted,
	 * and every other stage subtracts it from x. Many cases also branch on it directly.
	 */
	int stage;
	/**
	 * Counter shared between parts. Type 24 adds 10 or 100 when a member of group 1 or 2 falls,
	 * and removes whole groups by reading its digits. Type 30 sets it to 30, type 31 sets it to 0
	 * and type 54 adds 1. Type 63 subtracts 10 and sets ending when it is exactly 0.
	 */
	int bossHealth;
	int selection;
	int tick = 0;
	/**
	 * Row of layerStates that every case reads and writes, as layerStates[activePlayer].
	 */
	int activePlayer = 0;
	/**
	 * Two rows of 18 ints; only indices 1, 2, 3, 7, 8, 9, 12 and 13 are used here. Indices 1 and 2
	 * are compared with screen-relative j and k. A value of 3 below 6 (or 5), and 9 equal to 30,
	 * gate enemy fire. Index 9 below 30 together with 7 equal to 1 lets touching types 0, 27 and
	 * 44 destroy them.
	 */
	int[][] layerStates = new int[2][18];
	int lastPlayer = 0;
	/**
	 * lastStates[lastPlayer] receives a copy of layerStates[activePlayer][8] whenever a type-7
	 * collectible changes it.
	 */
	int[] lastStates = new int[2];
	/**
	 * One full wave in sixteen steps, scaled so that 256 is one whole unit. For a direction d,
	 * entry (4 + d) % 16 gives the x step and entry (8 + d) % 16 the y step, after multiplying by
	 * a speed and dividing by 256. With speed 8 and d = 2 that is 8*181/256 = 5 in x and
	 * 8*(-181)/256 = -5 in y. Direction 0 moves right, 4 up, 8 left and 12 down.
	 */
	short[] sineTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
	/**
	 * Turn signs for type 24's orbit. Slot 5's low byte divided by 8 picks the entry, so phases
	 * 0-7 give 1, phases 8-15 give -1, and so on.
	 */
	int[] directionSigns = {1, -1, 1, -1, -1, -1, -1, 1};
	int rowHeight = 14;
	byte[] data;
	/**
	 * Indexed by stage and compared with scrollX. Type 29 moves only when scrollX equals its
	 * stage's entry. On stage 5 at that position, type 0 treats a type-20 tile differently.
	 */
	int[] bonusTable = {3088, 21, 0, 33, 4528, 3056, 3568, 2576};
	/**
	 * Set to 1 here only when a type-52 slot is defeated under the stage 1 or stage 3 condition in
	 * that case.
	 */
	int pieceIndex;
	/**
	 * Offset subtracted from world x or y to give screen coordinates. Types 40, 42 and 47 also use
	 * it to place spawns relative to the screen. On stages 1 and 3, type 16 uses it directly as a
	 * tileMap index.
	 */
	int scrollX;
	/**
	 * Grid of tile bytes laid out as column * 15 + row, with 16-pixel cells, so world point (x, y)
	 * sits at x/16*15 + y/16. Types 9, 30 and 45 rewrite cells, and type 16 reads them.
	 */
	byte[] tileMap;
	// 60 entities of 12 ints each: type, x, y, then per-type state
	int[] entities = new int[720];
	boolean paused = false;
	/**
	 * Only index 3 is used here. It acts as a one-shot latch, so a type-3 slot raises the stage-0
	 * bonus request at most once while the latch stays true.
	 */
	boolean[] keyPressed = {false, false, false, false, false, false};
	/**
	 * While true, updateEntity returns at once for every slot, so all entity motion halts. Type 3
	 * sets it together with bonusType.
	 */
	boolean bonusRequested = false;
	int bonusType = 0;
	/**
	 * Screen-wide damage pulse. Cases test flashTimer / 3 == 1, which holds for values 3, 4 and 5,
	 * and then add damage or kill outright without any hit test.
	 */
	int flashTimer = 0;

	// Advances one entity by a frame according to its type.
	public void updateEntity(int playerIndex) {
		// Both early returns come before any slot is read, so nothing moves, counts or scores
		// during a pause or a pending bonus request.
		if (this.paused) { return; }
		if (this.bonusRequested) { return; }

		int j = 0;
		int k = 0;
		int m = 0;
		int worldY = 0;

		// j and k start as the slot's x and y, and m and worldY keep them unshifted. The block
		// below turns j and k into screen coordinates, while m and worldY stay in world space for
		// tile lookups and spawn positions. All four are read before the case moves the slot, so
		// later tests within a case use last frame's position.
		j = this.entities[(playerIndex * 12 + 1)];
		k = this.entities[(playerIndex * 12 + 2)];
		m = this.entities[(playerIndex * 12 + 1)];
		worldY = this.entities[(playerIndex * 12 + 2)];
		// Stage 2 scrolls along y, so only k is shifted; for example, y 300 with scrollX 200 gives
		// k 100. On stages 1 and 3, j and k stay equal to the world values.
		if (this.stage == 2) {
			k = this.entities[(playerIndex * 12 + 2)] - this.scrollX;
		} else if ((this.stage != 1) && (this.stage != 3)) {
			j = this.entities[(playerIndex * 12 + 1)] - this.scrollX;
		}
		// Each case handles one type code and returns. Type 73 breaks out to the final return, and
		// a type without a case returns from default, so both leave the slot unchanged.
		switch (this.entities[(playerIndex * 12 + 0)])
		{
		// Walker. Slot 3 is the mode: 0 walk, 1 jump arc, 2 knocked away, 4 pause and fire. Slot 4
		// is the facing, 0 left and 1 right, and slot 5 is a per-mode step counter.
		case 0: 
			if (this.entities[(playerIndex * 12 + 3)] == 0)
			{
				// Shifts bind looser than subtraction, so this is ((facing*2) - 1) * 4. Facing 0
				// moves -4 and facing 1 moves +4 each frame.
				this.entities[(playerIndex * 12 + 1)] += ((this.entities[(playerIndex * 12 + 4)] << 1) - 1 << 2);
				int type = 0;
				if (this.stage == 2) {
					// On stage 2 the tile query takes world y before world x, matching the rotated
					// scroll axis. On other stages the side argument, (facing + 1) % 2, is the
					// opposite of the facing.
					type = getTileType(worldY, m, 0, -1, -1);
				} else {
					type = getTileType(m, worldY, 0, (this.entities[(playerIndex * 12 + 4)] + 1) % 2, -1);
				}
				// A negative tile type means no tile here, and the walker simply keeps walking.
				if (type >= 0)
				{
					// A type-20 tile reverses the walker. On stage 4, or on stage 5 at its
					// bonusTable position, it instead enters mode 2 with counter 4. Mode 2 then
					// exceeds 2 on its next frame, so the walker is removed for 100 points one
					// frame later.
					if (type == 20)
					{
						if ((this.stage == 4) || ((this.stage == 5) && 
							(this.scrollX == this.bonusTable[this.stage])))
						{
							this.entities[(playerIndex * 12 + 3)] = 2;
							this.entities[(playerIndex * 12 + 5)] = 4;
							return;
						}
						// (facing + 1) % 2 swaps 0 and 1.
						this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 2);
					}
					else if (type % 2 == 1)
					{
						// the random draw is made although its result is unused
						if (Math.abs(this.random.nextInt()) % 50 == 43) {
						}
					}
					else if ((type == 100) || (type == 4) || (k >= 240))
					{
						// Tile type 100 or 4, or reaching k 240, starts the jump arc with a fresh
						// counter. Other even types leave it walking.
						this.entities[(playerIndex * 12 + 3)] = 1;
						this.entities[(playerIndex * 12 + 5)] = 0;
					}
				}
			}
			else if (this.entities[(playerIndex * 12 + 3)] == 1)
			{
				// Jump arc. Counter values 0-4 lift the walker 8 pixels each, 40 in all, and
				// values 5 and 6 hold it level. From 7 on it drops 8 per frame until a tile stops
				// it. Horizontal motion continues every frame through the step after this block.
				if (this.entities[(playerIndex * 12 + 5)] <= 6)
				{
					if (this.entities[(playerIndex * 12 + 5)] < 5)
					{
						this.entities[(playerIndex * 12 + 2)] -= 8;
					}
					this.entities[(playerIndex * 12 + 5)] += 1;
				}
				else
				{
					int type = 0;
					if (this.stage == 2) {
						type = getTileType(worldY, m, 1, -1, -1);
					} else {
						type = getTileType(m, worldY, 1, this.entities[(playerIndex * 12 + 4)], -1);
					}
					// It keeps falling through empty cells, type-4 tiles and anything at or below
					// k 240. It is removed once the pre-move k reaches 272.
					if ((type < 0) || (type == 4) || (k >= 240))
					{
						this.entities[(playerIndex * 12 + 2)] += 8;
						if (k >= 272) {
							removeNode(playerIndex);
						}
					}
					else
					{
						// A type-30 tile lets the walker fall through on stage 4 and turns it
						// around elsewhere. An odd tile type lands it back in mode 0.
						if (type == 30)
						{
							if (this.stage == 4)
							{
								this.entities[(playerIndex * 12 + 2)] += 8;
								if (k >= 272) {
									removeNode(playerIndex);
								}
							}
							else
							{
								this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 2);
							}
						}
						else if (type % 2 == 1)
						{
							this.entities[(playerIndex * 12 + 3)] = 0;
						}
					}
				}
				this.entities[(playerIndex * 12 + 1)] += ((this.entities[(playerIndex * 12 + 4)] << 1) - 1 << 2);
			}
			else if (this.entities[(playerIndex * 12 + 3)] == 2)
			{
				// Knock-away moves against the facing by (1 - facing*2) * 4, so a walker facing
				// left drifts +4, and it rises 4 per frame. On the third such frame it becomes a
				// type-5 slot and scores 100.
				this.entities[(playerIndex * 12 + 1)] += (1 - (this.entities[(playerIndex * 12 + 4)] << 1) << 2);
				this.entities[(playerIndex * 12 + 2)] -= 4;
				this.entities[(playerIndex * 12 + 5)] += 1;
				if (this.entities[(playerIndex * 12 + 5)] > 2)
				{
					addNode(5, m, worldY - 12, 0, 0, 0);
					this.score += 100;
					removeNode(playerIndex);
					return;
				}
			}
			else if (this.entities[(playerIndex * 12 + 3)] == 4)
			{
				// Pause and fire. At counter 0 it spawns a type-16 shot 12 pixels out on its
				// facing side, with direction (1 - facing) * 8. Facing left gives direction 8,
				// which moves left; facing right gives 0. At counter 4 it goes back to walking.
				if (this.entities[(playerIndex * 12 + 5)] == 0) {
					addNode(16, m + ((this.entities[(playerIndex * 12 + 4)] << 1) - 1) * 12, worldY - 17, 1 - this.entities[(playerIndex * 12 + 4)] << 3, 0, 0);
				} else if (this.entities[(playerIndex * 12 + 5)] == 4) {
					this.entities[(playerIndex * 12 + 3)] = 0;
				}
				this.entities[(playerIndex * 12 + 5)] += 1;
			}
			// A hit, or touching tryHitPlayer's box while layerStates[9] is under 30 and [7] is 1,
			// knocks the walker away. Because of short-circuiting, tryHitPlayer is only called
			// when the sprite test missed. Mode 2 is excluded so a knocked walker is not
			// restarted.
			if ((this.entities[(playerIndex * 12 + 3)] != 2) && (
				(hitTestSpritesFx(m - 8, worldY - 24, 16, 24, true) >= 0) || 
				((tryHitPlayer(j - 4, k - 16, 8, 12, true)) && 
				(this.layerStates[this.activePlayer][9] < 30) && (this.layerStates[this.activePlayer][7] == 1))))
			{
				this.entities[(playerIndex * 12 + 3)] = 2;
				this.entities[(playerIndex * 12 + 5)] = 0;
			}
			// Removed below k 272, or once fully past the edge it is heading toward. That means
			// left of -12 when facing 0, or right of 256 when facing 1, so a walker still entering
			// from off-screen is kept.
			if ((k >= 272) || (((j <= -12) && (this.entities[(playerIndex * 12 + 4)] == 0)) || 
				((j >= 256) && (this.entities[(playerIndex * 12 + 4)] == 1)))) {
				removeNode(playerIndex);
			}
			return;
		// Aiming gunner. Mode 0 sets pose 3 and switches to mode 1 on its first frame. Mode 1 aims
		// and fires, and modes 2 and 3 are two ways of flying off after a hit.
		case 1: 
			if (this.entities[(playerIndex * 12 + 3)] == 0)
			{
				this.entities[(playerIndex * 12 + 4)] = 3;
				this.entities[(playerIndex * 12 + 3)] = 1;
			}
			else if (this.entities[(playerIndex * 12 + 3)] == 1)
			{
				// Slot 5 cycles 0-39, and a shot is fired at 20, 25 and 30, giving a three-shot
				// burst every 40 frames. It fires only while layerStates[3] is under 6, [9] is 30
				// and the gunner is left of screen x 220.
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 40);
				if ((this.layerStates[this.activePlayer][3] < 6) && (this.layerStates[this.activePlayer][9] == 30) && (j < 220) && (
					(this.entities[(playerIndex * 12 + 5)] == 20) || (this.entities[(playerIndex * 12 + 5)] == 25) || (this.entities[(playerIndex * 12 + 5)] == 30)))
				{
					// Adding 48 and wrapping at 64 rotates angleTo's result into the range this
					// ladder uses. Each bucket of four steps centred on a multiple of 4 gives shot
					// direction angle/4 rounded, so 9 gives 2 and 33 gives 8. Slot 4 records one
					// of six poses (0-5) for the chosen direction. getSpriteBounds fills bounds[0]
					// and bounds[1] with the point passed to addNode.
					int angle = (angleTo(j + 12, k + 20) + 48) % 64;
					int[] bounds = new int[4];
					if ((angle >= 2) && (angle < 6))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 1, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 6) && (angle < 10))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 2, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 10) && (angle < 14))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 3, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 14) && (angle < 16))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 4, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 1;
					}
					else if ((angle >= 16) && (angle < 18))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 4, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 18) && (angle < 22))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 5, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 22) && (angle < 26))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 6, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 26) && (angle < 30))
					{
						getSpriteBounds(bounds, playerIndex, 2, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 7, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 2;
					}
					else if ((angle >= 30) && (angle < 34))
					{
						getSpriteBounds(bounds, playerIndex, 0, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 8, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 3;
					}
					else if ((angle >= 34) && (angle < 38))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 9, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 4;
					}
					else if ((angle >= 38) && (angle < 42))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 10, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 4;
					}
					else if ((angle >= 42) && (angle < 46))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 11, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 4;
					}
					else if ((angle >= 46) && (angle <= 48))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 1, 1);
						addNode(16, bounds[0], bounds[1], 12, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 4;
					}
					else if ((angle > 48) && (angle < 50))
					{
						addNode(16, bounds[0], bounds[1], 12, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 50) && (angle < 54))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 13, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 54) && (angle < 58))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 14, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 58) && (angle < 62))
					{
						getSpriteBounds(bounds, playerIndex, 1, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 15, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 5;
					}
					else if ((angle >= 62) || (angle < 2))
					{
						getSpriteBounds(bounds, playerIndex, 0, m + 15, worldY + 36, 0, 1);
						addNode(16, bounds[0], bounds[1], 0, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = 0;
					}
				}
				// The contact box is tested on every mode-1 frame, whether or not it fires.
				tryHitPlayer(j + 8, k + 16, 8, 24, true);
				// A hit in poses 2-4 selects flight mode 2; any other pose selects mode 3. Slot 4
				// is then reused as a frame counter from 0.
				if (hitTestSprites(m, worldY + 8, 24, 32) >= 0)
				{
					if ((this.entities[(playerIndex * 12 + 4)] >= 2) && (this.entities[(playerIndex * 12 + 4)] < 5)) {
						this.entities[(playerIndex * 12 + 3)] = 2;
					} else {
						this.entities[(playerIndex * 12 + 3)] = 3;
					}
					this.entities[(playerIndex * 12 + 4)] = 0;
				}
			}
			else
			{
				// Flight changes x by ((3 - mode)*2 - 1) * 8, so mode 2 moves +8 and mode 3 moves
				// -8, while y rises 8. After three frames it becomes a type-5 slot worth 500.
				this.entities[(playerIndex * 12 + 4)] += 1;
				this.entities[(playerIndex * 12 + 1)] += ((3 - this.entities[(playerIndex * 12 + 3)] << 1) - 1 << 3);
				this.entities[(playerIndex * 12 + 2)] -= 8;
				if (this.entities[(playerIndex * 12 + 4)] >= 3)
				{
					addNode(5, m + 12, worldY + 20, 0, 0, 0);
					this.score += 500;
					removeNode(playerIndex);
				}
			}
			// Removed once more than 32 pixels past the left edge or below k 240.
			if ((j < -32) || (k > 240)) {
				removeNode(playerIndex);
			}
			return;
		// Slot 4 is a phase. 0 waits until the object is on screen (j under 204, or k over 24 on
		// stage 2). It then cycles 1-20, and 99 marks that it has reached the far edge.
		case 2: 
			if (this.entities[(playerIndex * 12 + 4)] == 0)
			{
				if (((j < 204) && (this.stage != 2)) || ((k > 24) && (this.stage == 2))) {
					this.entities[(playerIndex * 12 + 4)] = 1;
				}
			}
			else if ((this.entities[(playerIndex * 12 + 4)] > 0) && (this.entities[(playerIndex * 12 + 4)] < 21))
			{
				// % 20 + 1 wraps 20 back to 1, so the phase loops 1..20 without returning to 0.
				// Reaching j 0, or k 208 on stage 2, parks it at 99.
				this.entities[(playerIndex * 12 + 4)] = (this.entities[(playerIndex * 12 + 4)] % 20 + 1);
				if (((j <= 0) && (this.stage != 2)) || ((k >= 208) && (this.stage == 2))) {
					this.entities[(playerIndex * 12 + 4)] = 99;
				}
			}
			// Destroyed by a hit once the phase is past 4, or by the flash pulse at any phase. It
			// leaves a type-6 slot and a type-7 collectible carrying slot 3. On stage 2, a
			// collectible whose slot 3 is not 1 gets 1 as its last argument.
			if (((hitTestSpritesFx(m + 8, worldY + 8, 16, 16, true) >= 0) || (this.flashTimer / 3 == 1)) && ((this.entities[(playerIndex * 12 + 4)] > 4) || (this.flashTimer / 3 == 1)))
			{
				addNode(6, m + 16, worldY + 16, 0, 0, 1);
				if ((this.entities[(playerIndex * 12 + 3)] == 1) || (this.stage != 2)) {
					addNode(7, m + 16, worldY + 16, this.entities[(playerIndex * 12 + 3)], 0, 0);
				} else {
					addNode(7, m + 16, worldY + 16, this.entities[(playerIndex * 12 + 3)], 0, 1);
				}
				removeNode(playerIndex);
			}
			if (((j <= -32) && (this.stage != 2)) || ((k >= 240) && (this.stage == 2))) {
				removeNode(playerIndex);
			}
			return;
		// Swaying carrier. Its first update shifts it 280 pixels along the scroll axis (y + 280 on
		// stage 2, x - 280 elsewhere), marks slot 4 and returns without further work.
		case 3: 
			{
				if (this.entities[(playerIndex * 12 + 4)] == 0)
				{
					if (this.stage == 2) {
						this.entities[(playerIndex * 12 + 2)] += 280;
					} else {
						this.entities[(playerIndex * 12 + 1)] -= 280;
					}
					this.entities[(playerIndex * 12 + 4)] = 1;
					return;
				}
				// i is a triangle wave over the 32-step phase in slot 5. Steps 0..7 climb from 0
				// to 7, 8..23 fall from 8 to -7, and 24..31 climb from -8 to -1; phase 10 gives 6
				// and phase 26 gives -6. Shifted by 2, it sways the carrier up to 32 pixels across
				// its path.
				int i = 0;
				if (this.entities[(playerIndex * 12 + 5)] < 8) {
					i = this.entities[(playerIndex * 12 + 5)];
				} else if (this.entities[(playerIndex * 12 + 5)] < 24) {
					i = 16 - this.entities[(playerIndex * 12 + 5)];
				} else if (this.entities[(playerIndex * 12 + 5)] < 32) {
					i = this.entities[(playerIndex * 12 + 5)] - 32;
				}
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 32);
				// On stage 2 it moves up 8 per frame and sways in x. It uses hitTestSprites rather
				// than the Fx variant, ignores the flash pulse, and is removed above k -16.
				if (this.stage == 2)
				{
					this.entities[(playerIndex * 12 + 2)] -= 8;
					if (hitTestSprites(m + (i << 2), worldY, 24, 14) >= 0)
					{
						addNode(6, m + 12 + (i << 2), worldY + 8, 0, 0, 0);
						addNode(7, m + 12 + (i << 2), worldY + 8, this.entities[(playerIndex * 12 + 3)], 0, 0);
						removeNode(playerIndex);
					}
					if (k < -16) {
						removeNode(playerIndex);
					}
					return;
				}
				// On stage 0, the first carrier seen on screen before scrollX 1000 raises the
				// bonus request with type 3 and sets keyPressed[3]. From the next call,
				// updateEntity returns at the top until bonusRequested is cleared.
				if ((this.stage == 0) && (!this.keyPressed[3]) && (this.scrollX < 1000) && (j >= 4))
				{
					this.bonusRequested = true;
					this.bonusType = 3;
					this.keyPressed[3] = true;
				}
				// On other stages it moves right 8 and sways in y. A hit or the flash pulse leaves
				// a type-6 slot and a type-7 collectible, and passing screen x 240 removes it.
				this.entities[(playerIndex * 12 + 1)] += 8;
				if ((hitTestSprites(m, worldY + (i << 2), 24, 14) >= 0) || (this.flashTimer / 3 == 1))
				{
					addNode(6, m + 12, worldY + 8 + (i << 2), 0, 0, 0);
					addNode(7, m + 12, worldY + 8 + (i << 2), this.entities[(playerIndex * 12 + 3)], 0, 0);
					removeNode(playerIndex);
				}
				if (j > 240) {
					removeNode(playerIndex);
				}
				return;
			}
		case 4: 
			return;
		// Short-lived burst. Slot 3 counts its updates, and the slot is removed on the sixth. Only
		// when spawned with slot 4 equal to 1 does it also test a 24-pixel box around itself with
		// tryHitPlayer, as type 22/70 landings and type 38 spawn it.
		case 5: 
			if (this.entities[(playerIndex * 12 + 4)] == 1) {
				tryHitPlayer(j - 12, k - 12, 24, 24, true);
			}
			this.entities[(playerIndex * 12 + 3)] += 1;
			if (this.entities[(playerIndex * 12 + 3)] == 6) {
				removeNode(playerIndex);
			}
			return;
		// Delayed animation. Slot 4 is a start delay tested before it is decremented, so a delay
		// of 2 holds for two calls. After that, slot 3 advances each call, spawning a type-73 slot
		// at step 3 when slot 5 is 1, and the slot is removed at step 7.
		case 6: 
			if (this.entities[(playerIndex * 12 + 4)]-- <= 0)
			{
				this.entities[(playerIndex * 12 + 3)] += 1;
				if ((this.entities[(playerIndex * 12 + 3)] == 3) && (this.entities[(playerIndex * 12 + 5)] == 1)) {
					addNode(73, m, worldY, 0, 0, 0);
				}
				if (this.entities[(playerIndex * 12 + 3)] == 7) {
					removeNode(playerIndex);
				}
			}
			return;
		// Collectible. On stages 1 and 3 it follows a fixed arc of 19 frames and then rests. On
		// other stages, slot 4 is a rise/fall phase and slot 5 its horizontal direction, 0 right
		// and 1 left.
		case 7: 
			if ((this.stage == 1) || (this.stage == 3))
			{
				if (this.entities[(playerIndex * 12 + 5)] < 19)
				{
					// x is slot 4 plus (2*slot4 - 240)*t/24, with t in slot 5, computed as two
					// truncated divisions. With slot 4 = 60 and t = 6 that is 60 + 30 - 60 = 30.
					// Type 58 spawns these with slot 4 set to its own world x, so the arc starts
					// there. y rises 8 for the first 4 frames and then falls 8.
					this.entities[(playerIndex * 12 + 1)] = (this.entities[(playerIndex * 12 + 4)] + (2 * this.entities[(playerIndex * 12 + 4)] * this.entities[(playerIndex * 12 + 5)] / 24) - (240 * this.entities[(playerIndex * 12 + 5)] / 24));
					if (this.entities[(playerIndex * 12 + 5)] < 4) {
						this.entities[(playerIndex * 12 + 2)] -= 8;
					} else {
						this.entities[(playerIndex * 12 + 2)] += 8;
					}
					this.entities[(playerIndex * 12 + 5)] += 1;
				}
			}
			else
			{
				// Phase 9 is the fall, 8 per frame. When a tile is found while on screen, the
				// phase becomes 11, which is past every branch that moves it, so it rests.
				if (this.entities[(playerIndex * 12 + 4)] == 9)
				{
					this.entities[(playerIndex * 12 + 2)] += 8;
					if ((k > 0) && (k < 240))
					{
						int type = 0;
						if (this.stage == 2) {
							type = getTileType(worldY, m + 4, 1, -1, -1);
						} else {
							type = getTileType(m + 4, worldY, 1, -1, -1);
						}
						if (type >= 0) {
							this.entities[(playerIndex * 12 + 4)] = 11;
						}
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] < 9)
				{
					// Phases below 9 rise. A collectible with slot 3 equal to 1 jumps from 8 to 9
					// one frame early. The first rise snaps y down to a multiple of 8 (45 becomes
					// 40); after that, each frame lifts it exactly 8.
					this.entities[(playerIndex * 12 + 4)] += 1;
					if ((this.entities[(playerIndex * 12 + 3)] == 1) && (this.entities[(playerIndex * 12 + 4)] == 8)) {
						this.entities[(playerIndex * 12 + 4)] = 9;
					}
					if (this.entities[(playerIndex * 12 + 2)] % 8 != 0) {
						this.entities[(playerIndex * 12 + 2)] -= this.entities[(playerIndex * 12 + 2)] % 8;
					} else {
						this.entities[(playerIndex * 12 + 2)] -= 8;
					}
				}
				// While rising or falling it drifts 4 per frame. Tile type 2 or 30 ahead, or
				// passing screen x 228, sets slot 5 to 1, and this case never sets it back to 0.
				if (this.entities[(playerIndex * 12 + 4)] <= 9)
				{
					if (this.entities[(playerIndex * 12 + 5)] == 0) {
						this.entities[(playerIndex * 12 + 1)] += 4;
					} else {
						this.entities[(playerIndex * 12 + 1)] -= 4;
					}
					int type = 0;
					if (this.stage == 2) {
						type = getTileType(worldY, m + 4, 1, this.entities[(playerIndex * 12 + 5)], -1);
					} else {
						type = getTileType(m + 4, worldY, 1, this.entities[(playerIndex * 12 + 5)], -1);
					}
					if ((type == 2) || (type == 30) || (j > 228)) {
						this.entities[(playerIndex * 12 + 5)] = 1;
					}
				}
			}
			// Collection is tested at once on most stages, but on stages 1 and 3 only after 18 arc
			// frames. hitTestSpritesSilent decides contact, and slot 3 chooses the effect.
			if (((this.stage != 1) && (this.stage != 3)) || (this.entities[(playerIndex * 12 + 5)] > 17)) {
				if (hitTestSpritesSilent(j - 8, k - 16 - 8, 16, 16)) {
					if (this.entities[(playerIndex * 12 + 3)] == 30)
					{
						// Slot 3 of 30 adds one to layerStates[13].
						this.layerStates[this.activePlayer][13] += 1;
					}
					else if (this.entities[(playerIndex * 12 + 3)] == 20)
					{
						// Slot 3 of 20 sets layerStates[9] to -180 and [7] to 1. The fire checks
						// in this method that need [9] == 30 then fail. While [9] is under 30,
						// touching types 0, 27 and 44 destroys them.
						this.layerStates[this.activePlayer][9] = -180;
						this.layerStates[this.activePlayer][7] = 1;
					}
					else if (this.entities[(playerIndex * 12 + 3)] == 10)
					{
						// Slot 3 of 10 sets the tens digit of layerStates[8] to 1 and keeps its
						// units, so 4 becomes 14 and 23 becomes 13.
						this.layerStates[this.activePlayer][8] = (this.layerStates[this.activePlayer][8] % 10 + 10);
					}
					else
					{
						// Any other value replaces the units digit and keeps the tens, so with [8]
						// = 13, slot 3 = 4 gives 14.
						this.layerStates[this.activePlayer][8] = (this.entities[(playerIndex * 12 + 3)] + this.layerStates[this.activePlayer][8] / 10 * 10);
					}
					this.lastStates[this.lastPlayer] = this.layerStates[this.activePlayer][8];
					this.score += 1000;
					removeNode(playerIndex);
				}
			}
			if ((j < -32) || (j > 248) || (k > 260)) {
				removeNode(playerIndex);
			}
			return;
		// Shot at speed 8 along slot 3's direction. The y step is applied only while k is under
		// 168, so it slides level once it gets there. It is removed outside j -16..240.
		case 8: 
			this.entities[(playerIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			if (k < 168) {
				this.entities[(playerIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			}
			tryHitPlayer(j + 2, k + 5, 12, 7, true);
			if ((j <= -16) || (j >= 240)) {
				removeNode(playerIndex);
			}
			return;
		// Breakable block. A block with slot 3 = 0 starts its own countdown at 5 when it scrolls
		// left of screen x 124. Other blocks wait for another block to set their slot 4 to 1.
		case 9:
			if ((j < 124) && (this.entities[(playerIndex * 12 + 4)] == 0) && (this.entities[(playerIndex * 12 + 3)] == 0))
			{
				this.entities[(playerIndex * 12 + 4)] = 5;
				return;
			}
			// Slot 4 counts up each frame. At 8 it fades the screen and bursts, at 9 and 10 it
			// bursts again, and past 10 it clears. A block started at 5 clears six calls later;
			// one started at 1 by a link takes ten.
			if (this.entities[(playerIndex * 12 + 4)] >= 1)
			{
				if (this.entities[(playerIndex * 12 + 4)] == 8)
				{
					startFade(1, 5, 2);
					addNode(6, m + 16, k, 0, 0, 1);
				}
				else if (this.entities[(playerIndex * 12 + 4)] == 9)
				{
					addNode(6, m + 8, k + 24, 0, 0, 1);
				}
				else if (this.entities[(playerIndex * 12 + 4)] == 10)
				{
					addNode(6, m + 24, k + 24, 0, 0, 1);
				}
				this.entities[(playerIndex * 12 + 4)] += 1;
				if (this.entities[(playerIndex * 12 + 4)] > 10)
				{
					// A non-negative slot 5 names another slot, whose slot 4 is set to 1. That
					// block starts its countdown when it is next updated, so blocks can clear in a
					// chain.
					if (this.entities[(playerIndex * 12 + 5)] >= 0) {
						this.entities[(this.entities[(playerIndex * 12 + 5)] * 12 + 4)] = 1;
					}
					// Two cells are cleared, at column m/16 and the next column, row k/16. With m
					// 320 and k 96 these are 20*15 + 6 = 306 and 321.
					this.tileMap[(m / 16 * 15 + k / 16)] = 0;
					this.tileMap[((m / 16 + 1) * 15 + k / 16)] = 0;
					// If layerStates[3] is 0 and tile probe 3 returns 0 at that row's position,
					// the row gets [3] = 2 and [2] grows by 8. The position used is [1] plus
					// scrollX rounded down to a multiple of 8, with [2] as y.
					if ((this.layerStates[this.activePlayer][3] == 0) &&
						(getTileType(this.scrollX - this.scrollX % 8 + this.layerStates[this.activePlayer][1], this.layerStates[this.activePlayer][2], 3, -1, -1) == 0))
					{
						this.layerStates[this.activePlayer][3] = 2;
						this.layerStates[this.activePlayer][2] += 8;
					}
					removeNode(playerIndex);
					return;
				}
			}
			return;
		// Twelve-pose turret. Slot 4 packs a phase in its units digit (0 waiting, 2 active, 9
		// parked), health in its tens and a shot count in its hundreds. Slot 3 is the pose, 0-11,
		// and slot 5 a 20-frame fire timer.
		case 10: 
			if (this.entities[(playerIndex * 12 + 4)] % 10 == 0)
			{
				if (((j < 204) && (this.stage == 0)) || ((k > 24) && (this.stage == 2)))
				{
					// Activation gives 1 + 80 = 81, pose 6 and sequence 0. A units digit of 1 is
					// handled by neither branch of this case.
					this.entities[(playerIndex * 12 + 4)] = 1;
					this.entities[(playerIndex * 12 + 4)] += 80;
					this.entities[(playerIndex * 12 + 3)] = 6;
					setSequence(playerIndex, 0);
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] % 10 == 2)
			{
				if (((j <= 0) && (this.stage == 0)) || ((k >= 208) && (this.stage == 2))) {
					this.entities[(playerIndex * 12 + 4)] = 99;
				}
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 20);
				// Fires only on timer value 14, and only under the same layerStates gates as the
				// other shooters.
				if ((this.layerStates[this.activePlayer][3] < 6) && (this.layerStates[this.activePlayer][9] == 30) && (this.entities[(playerIndex * 12 + 5)] == 14))
				{
					// Each angle bucket names the pose that faces it and the shot direction for
					// that pose. wrapDelta gives the signed turn from the current pose to that
					// target over 12 poses. The shot direction is kept only when the turn is -1, 0
					// or 1.
					int angle = (angleTo(j + 16, k + 16) + 48) % 64;
					int i = 0;
					int shotDirection = -1;
					if ((angle >= 3) && (angle < 8))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 1, 12)) > -2) && (i < 2)) {
							shotDirection = 1;
						}
					}
					else if ((angle >= 8) && (angle < 13))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 2, 12)) > -2) && (i < 2)) {
							shotDirection = 3;
						}
					}
					else if ((angle >= 13) && (angle <= 19))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 3, 12)) > -2) && (i < 2)) {
							shotDirection = 4;
						}
					}
					else if ((angle > 19) && (angle < 24))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 4, 12)) > -2) && (i < 2)) {
							shotDirection = 5;
						}
					}
					else if ((angle >= 24) && (angle < 29))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 5, 12)) > -2) && (i < 2)) {
							shotDirection = 7;
						}
					}
					else if ((angle >= 29) && (angle <= 35))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 6, 12)) > -2) && (i < 2)) {
							shotDirection = 8;
						}
					}
					else if ((angle > 35) && (angle < 40))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 7, 12)) > -2) && (i < 2)) {
							shotDirection = 9;
						}
					}
					else if ((angle >= 40) && (angle < 45))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 8, 12)) > -2) && (i < 2)) {
							shotDirection = 11;
						}
					}
					else if ((angle >= 45) && (angle <= 51))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 9, 12)) > -2) && (i < 2)) {
							shotDirection = 12;
						}
					}
					else if ((angle > 51) && (angle < 56))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 10, 12)) > -2) && (i < 2)) {
							shotDirection = 13;
						}
					}
					else if ((angle >= 56) && (angle < 61))
					{
						if (((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 11, 12)) > -2) && (i < 2)) {
							shotDirection = 15;
						}
					}
					else if (((angle >= 61) || (angle <= 3)) && 
						((i = wrapDelta(this.entities[(playerIndex * 12 + 3)], 0, 12)) > -2) && (i < 2)) {
						shotDirection = 0;
					}
					// When the target is two or more poses away, the timer jumps 10 steps, (14 +
					// 10) % 20 = 4, so the next check comes after 10 frames instead of 20. The
					// pose still turns one step toward the target, by +1 or +11 modulo 12.
					if ((i <= -2) || (i >= 2)) {
						this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 10) % 20);
					}
					if (i > 0) {
						this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 12);
					} else if (i < 0) {
						this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 11) % 12);
					}
					// Sequences 1-12 follow the pose; sequence 0 is the one set at activation.
					setSequence(playerIndex, this.entities[(playerIndex * 12 + 3)] + 1);
					if (shotDirection != -1)
					{
						int[] bounds = new int[4];
						getCurrentBounds(bounds, playerIndex, m + 16, worldY + 32, 0, 1);
						// Each shot adds 100, which leaves the units and tens digits, and so the
						// phase and health, unchanged.
						this.entities[(playerIndex * 12 + 4)] += 100;
						addNode(16, bounds[0], bounds[1], shotDirection, 0, 0);
					}
				}
				// Each hit removes 10. The turret dies when slot 4 % 100 drops under 10, so 82
				// takes eight hits: 82, 72, ... 12, 2.
				if (hitTestSpritesFx(m + 4, worldY + 4, 24, 24, true) >= 0)
				{
					this.entities[(playerIndex * 12 + 4)] -= 10;
					if (this.entities[(playerIndex * 12 + 4)] % 100 < 10)
					{
						addNode(6, m + 16, worldY + 16, 0, 0, 1);
						this.score += 500;
						removeNode(playerIndex);
						return;
					}
				}
			}
			if ((j < -32) || (k > 240)) {
				removeNode(playerIndex);
			}
			return;
		// Three-pose turret using the same packed slot 4 as type 10. Its pose is 0-2 in slot 3,
		// starting at 2. A 40-frame timer fires on 10, 15 and 20, and the shots are type 67.
		case 11: 
			if (this.entities[(playerIndex * 12 + 4)] % 10 == 0)
			{
				if (((j < 204) && (this.stage == 0)) || ((k > 24) && (this.stage == 2)))
				{
					this.entities[(playerIndex * 12 + 4)] = 1;
					this.entities[(playerIndex * 12 + 3)] = 2;
					this.entities[(playerIndex * 12 + 4)] += 80;
					setSequence(playerIndex, 0);
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] % 10 == 2)
			{
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 40);
				if ((this.layerStates[this.activePlayer][3] < 6) && (this.layerStates[this.activePlayer][9] == 30) && (
					(this.entities[(playerIndex * 12 + 5)] == 10) || (this.entities[(playerIndex * 12 + 5)] == 15) || (this.entities[(playerIndex * 12 + 5)] == 20)))
				{
					int angle = (angleTo(j, k - 16) + 48) % 64;
					int i = 0;
					int shotDirection = -1;
					// Targets 0, 1 and 2 stand for the three poses, and i is the plain difference;
					// only a difference of -1, 0 or 1 fires. The sequence index runs backward, as
					// 3 - pose.
					if ((angle >= 16) && (angle < 24))
					{
						if (((i = 0 - this.entities[(playerIndex * 12 + 3)]) > -2) && (i < 2)) {
							shotDirection = 5;
						}
					}
					else if ((angle >= 24) && (angle < 30))
					{
						if (((i = 1 - this.entities[(playerIndex * 12 + 3)]) > -2) && (i < 2)) {
							shotDirection = 7;
						}
					}
					else if (((angle >= 30) && (angle < 45)) && 
						((i = 2 - this.entities[(playerIndex * 12 + 3)]) > -2) && (i < 2)) {
						shotDirection = 8;
					}
					if (i > 0) {
						this.entities[(playerIndex * 12 + 3)] += 1;
					} else if (i < 0) {
						this.entities[(playerIndex * 12 + 3)] -= 1;
					}
					setSequence(playerIndex, 3 - this.entities[(playerIndex * 12 + 3)]);
					if (shotDirection != -1)
					{
						int[] bounds = new int[4];
						getCurrentBounds(bounds, playerIndex, m, worldY, 0, 1);
						this.entities[(playerIndex * 12 + 4)] += 100;
						addNode(67, bounds[0], bounds[1], shotDirection, 0, 0);
					}
				}
				if (((j <= 0) && (this.stage == 0)) || ((k >= 208) && (this.stage == 2))) {
					this.entities[(playerIndex * 12 + 4)] = 99;
				}
				if (hitTestSpritesFx(m - 16, worldY - 32, 32, 32, true) >= 0)
				{
					this.entities[(playerIndex * 12 + 4)] -= 10;
					if (this.entities[(playerIndex * 12 + 4)] % 100 < 10)
					{
						addNode(6, m, worldY - 16, 0, 0, 1);
						this.score += 500;
						removeNode(playerIndex);
						return;
					}
				}
			}	
			if ((j < -32) || (k > 240)) {
				removeNode(playerIndex);
			}
			return;
		// Parts active only while bossState is 0. The first update only sets slot 4 to 1. After
		// that, slot 4 keeps units digit 1 and gains 10 per hit and 50 per flash frame, so from 1
		// it falls at 161, after sixteen hits, for 1500.
		case 14:
		case 66:
			if (this.bossState == 0)
			{
				if (this.entities[(playerIndex * 12 + 4)] == 0)
				{
					this.entities[(playerIndex * 12 + 4)] = 1;
					return;
				}
				if (this.entities[(playerIndex * 12 + 4)] % 10 == 1)
				{
					this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 20);
					int[] bounds = new int[4];
					// Slot 5 runs 0-19. A part whose slot 3 is s spawns a type-17 shot when slot 5
					// equals 8 + 6s, so parts fire on different frames. The shot's slot 4 is a
					// random leftward speed of 1 to 7.
					if (this.entities[(playerIndex * 12 + 5)] == 8 + this.entities[(playerIndex * 12 + 3)] * 6)
					{
						getSpriteBounds(bounds, playerIndex, 0, m, worldY, 0, 1);
						addNode(17, bounds[0], bounds[1], 0, Math.abs(this.random.nextInt()) % 7 + 1, 0);
					}
					getSpriteBounds(bounds, playerIndex, 0, m, worldY, 0, 0);
					if (hitTestSpritesFx(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], true) >= 0) {
						this.entities[(playerIndex * 12 + 4)] += 10;
					}
					if (this.flashTimer / 3 == 1) {
						this.entities[(playerIndex * 12 + 4)] += 50;
					}
					if (this.entities[(playerIndex * 12 + 4)] >= 160)
					{
						addNode(6, m, worldY - 10, 0, 0, 0);
						this.score += 1500;
						removeNode(playerIndex);
						return;
					}
					return;
				}
			}
			return;
		// Same damage scheme as type 14, with a threshold of 320, which is 32 hits from 1. When
		// that is reached it sets ending and returns without removing itself.
		case 15:
			if (this.entities[(playerIndex * 12 + 4)] == 0)
			{
				this.entities[(playerIndex * 12 + 4)] = 1;
				return;
			}
			if (this.entities[(playerIndex * 12 + 4)] % 10 == 1)
			{
				if (hitTestSpritesFx(m, k + 16, 24, 20, true) >= 0) {
					this.entities[(playerIndex * 12 + 4)] += 10;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(playerIndex * 12 + 4)] += 50;
				}
				if (this.entities[(playerIndex * 12 + 4)] >= 320)
				{
					addNode(6, m + 8, k + 16, 0, 0, 0);
					this.score += 10000;
					this.ending = true;
					this.bonusCount2 = 0;
					return;
				}
			}
			return;
		// Straight shot at speed 6 along slot 3's direction.
		case 16:
		case 67:
			this.entities[(playerIndex * 12 + 1)] += 6 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 2)] += 6 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			// Normal handling applies outside stages 1 and 3, or on them when tileMap[scrollX] is
			// neither 0 nor 4. The shot must stay inside the 0..240 screen square and off cells of
			// value 2, at its world cell or the one below. It is removed on tryHitPlayer contact.
			if (((this.stage != 1) && (this.stage != 3)) || ((this.tileMap[this.scrollX] != 0) && (this.tileMap[this.scrollX] != 4)))
			{
				if ((j >= 0) && (j <= 240) && (k >= 0) && (k <= 240))
				{
					if ((this.tileMap[(m / 16 * 15 + worldY / 16)] != 2) && (this.tileMap[(m / 16 * 15 + worldY / 16 + 1)] != 2))
					{
						if (tryHitPlayer(j - 1, k - 1, 2, 2, true))
						{
							removeNode(playerIndex);
							return;
						}
						return;
					}
					removeNode(playerIndex);
					return;
				}
				removeNode(playerIndex);
				return;
			}
			// With tileMap[scrollX] of 0, the shot lives only in the window 32..208 by 50..190;
			// with 4 it lives in the whole 0..240 screen.
			if (((this.tileMap[this.scrollX] == 0) && ((j < 32) || (j > 208) || (k < 50) || (k > 190)))
				|| ((this.tileMap[this.scrollX] == 4) && ((j < 0) || (j > 240) || (k < 0) || (k > 240))))
			{
				removeNode(playerIndex);
				return;
			}
			// Slot 4 counts age. The early return while age is under 15 and k is under 160 means
			// tryHitPlayer is not called at all then. After that, contact removes the shot.
			this.entities[(playerIndex * 12 + 4)] += 1;
			if (((this.entities[(playerIndex * 12 + 4)] < 15) && (k < 160)) || (!tryHitPlayer(j - 1, k - 1, 2, 2, true))) {
				return;
			}
			removeNode(playerIndex);
			return;
		// Falling bomb. Slot 4 is its leftward speed and slot 5 its downward speed, which gains 2
		// each frame, so after n frames it has dropped n(n+1) pixels. The sequence comes from the
		// travel direction: buckets 8-9 give 0, 10 gives 1, 11 gives 2, 12 gives 3, and any other
		// bucket leaves 0.
		case 17:
			{
				tryHitPlayer(j - 2, k - 2, 4, 4, true);
				this.entities[(playerIndex * 12 + 5)] += 2;
				int frame = 0;
				switch ((angleBetween(0, 0, -this.entities[(playerIndex * 12 + 4)], this.entities[(playerIndex * 12 + 5)]) + 48) % 64 / 4)
				{
				case 8:
				case 9:
					frame = 0;
					break;
				case 10:
					frame = 1;
					break;
				case 11:
					frame = 2;
					break;
				case 12:
					frame = 3;
					break;
				default:
					break;
				}
				setSequence(playerIndex, frame);
				this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 5)];
				// Bursts once its world y reaches 232.
				if (this.entities[(playerIndex * 12 + 2)] >= 232)
				{
					addNode(6, m, k, 0, 0, 0);
					removeNode(playerIndex);
				}
				this.entities[(playerIndex * 12 + 1)] -= this.entities[(playerIndex * 12 + 4)];
				this.entities[(playerIndex * 12 + 3)] += 1;
				return;
			}
		// Bouncing hazard with a stored home height. Frame 0 stores y in slot 5 and zeroes the
		// speed in slot 4. Slot 3 packs the frame count in its low four digits, hits in the
		// ten-thousands digit, and a bounce phase from the hundred-thousands up.
		case 18:
			if (this.entities[(playerIndex * 12 + 3)] == 0)
			{
				this.entities[(playerIndex * 12 + 5)] = this.entities[(playerIndex * 12 + 2)];
				this.entities[(playerIndex * 12 + 4)] = 0;
			}
			this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 4)];
			this.entities[(playerIndex * 12 + 3)] += 1;
			if (this.entities[(playerIndex * 12 + 3)] > 10)
			{
				// After frame 10, a tile under it (queried world y first) starts bounce phase 1.
				// Phases 1-4 give speed -2 and anything else 8. The phase also advances that
				// frame, so a bounce is four frames at -2 before falling again. Passing 6 clears
				// the phase and keeps the lower digits.
				if ((getTileType(worldY + 32, m + 12, 1, -1, -1) >= 0) && (this.entities[(playerIndex * 12 + 3)] / 100000 == 0)) {
					this.entities[(playerIndex * 12 + 3)] += 100000;
				}
				if ((this.entities[(playerIndex * 12 + 3)] / 100000 > 0) && (this.entities[(playerIndex * 12 + 3)] / 100000 < 5)) {
					this.entities[(playerIndex * 12 + 4)] = -2;
				} else {
					this.entities[(playerIndex * 12 + 4)] = 8;
				}
				if (this.entities[(playerIndex * 12 + 3)] / 100000 > 0)
				{
					this.entities[(playerIndex * 12 + 3)] += 100000;
					if (this.entities[(playerIndex * 12 + 3)] / 100000 > 6) {
						this.entities[(playerIndex * 12 + 3)] %= 100000;
					}
				}
				tryHitPlayer(j + 8, k + 12, 8, 8, true);
				if (hitTestSpritesFx(m + 4, worldY + 8, 16, 16, true) >= 0) {
					this.entities[(playerIndex * 12 + 3)] += 10000;
				}
				// Five hits (digit above 4) or the flash pulse score 500 and send it back to its
				// home height with slot 3 cleared, so it restarts from frame 0. Reaching k 240
				// with fewer hits resets it the same way, without score.
				if ((this.entities[(playerIndex * 12 + 3)] % 100000 / 10000 <= 4) && (this.flashTimer / 3 != 1))
				{
					if (k >= 240)
					{
						this.entities[(playerIndex * 12 + 2)] = this.entities[(playerIndex * 12 + 5)];
						this.entities[(playerIndex * 12 + 3)] = 0;
					}
				}
				else
				{
					addNode(6, m + 12, worldY + 16, 0, 0, 0);
					this.score += 500;
					this.entities[(playerIndex * 12 + 2)] = this.entities[(playerIndex * 12 + 5)];
					this.entities[(playerIndex * 12 + 3)] = 0;
				}
			}
			// Removed once its stored home height is at or beyond 240 + scrollX.
			if (this.entities[(playerIndex * 12 + 5)] >= 240 + this.scrollX) {
				removeNode(playerIndex);
			}
			return;
		// Patrols by (1 - 2*slot3) * 2 per frame: slot 3 = 0 moves +2 and 1 moves -2. It turns at
		// exactly 160 and 48, so x must start even and between them for the equality tests to
		// catch it.
		case 19:
			this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 3)] << 1) << 1;
			if (this.entities[(playerIndex * 12 + 1)] == 48) {
				this.entities[(playerIndex * 12 + 3)] = 0;
			} else if (this.entities[(playerIndex * 12 + 1)] == 160) {
				this.entities[(playerIndex * 12 + 3)] = 1;
			}
			tryHitPlayer(j + 3, k + 3, 10, 10, true);
			if (k >= 240) {
				removeNode(playerIndex);
			}
			return;
		// Moving platform. When the layerStates row's y equals k and hitTestSpritesSilent finds
		// contact with its 1-pixel top strip, the platform's direction is written to
		// layerStates[12].
		case 20:
			if ((hitTestSpritesSilent(j + 4, k, 24, 1)) && (this.layerStates[this.activePlayer][2] == k)) {
				this.layerStates[this.activePlayer][12] = this.entities[(playerIndex * 12 + 5)];
			}
			// Slot 5 is the direction: 0 moves +4 and 1 moves -4. Slot 3 packs the turning points,
			// slot 3 / 1000 the left end and slot 3 % 1000 the right end, so 48160 shuttles
			// between 48 and 160. Both ends must be reachable from the start x in steps of 4.
			this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 5)] << 1) << 2;
			if (this.entities[(playerIndex * 12 + 1)] == this.entities[(playerIndex * 12 + 3)] / 1000) {
				this.entities[(playerIndex * 12 + 5)] = 0;
			} else if (this.entities[(playerIndex * 12 + 1)] == this.entities[(playerIndex * 12 + 3)] % 1000) {
				this.entities[(playerIndex * 12 + 5)] = 1;
			}
			if (k >= 240) {
				removeNode(playerIndex);
			}
			return;
		// Opening spawner. Slot 4 cycles 0-49. At 25 it opens (slot 3 = 1) and lobs a type-22 with
		// vertical speed -20 on stages 0-3 or -24 on stages 4-7, closing again at 33. It takes
		// hits only while open, and one hit destroys it for 500.
		case 21:
			this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 50);
			if (this.entities[(playerIndex * 12 + 4)] == 25)
			{
				this.entities[(playerIndex * 12 + 3)] = 1;
				addNode(22, m + 12, worldY - 33, 0, 0, -20 - (this.stage / 4 << 2));
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 33)
			{
				this.entities[(playerIndex * 12 + 3)] = 0;
			}
			if ((this.entities[(playerIndex * 12 + 3)] == 1) && (hitTestSpritesFx(m, worldY - 20, 16, 20, true) >= 0))
			{
				addNode(5, m + 8, worldY - 8, 0, 0, 0);
				this.score += 500;
				removeNode(playerIndex);
			}
			if ((j <= -16) || (k >= 256)) {
				removeNode(playerIndex);
			}
			return;
		// Lobbed shot; slots 4 and 5 are its x and y speeds. Slot 3 gains 10 per frame, so slot 3
		// / 10 counts frames. Its units digit is a kind: 0 for the lob, 1-3 for the fragments it
		// spawns.
		case 70: 
		case 22: 
			this.entities[(playerIndex * 12 + 1)] += this.entities[(playerIndex * 12 + 4)];
			this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 5)];
			this.entities[(playerIndex * 12 + 3)] += 10;
			// Gravity of 4 is added on every second frame. A lob launched at -20 reaches speed 0
			// on frame 10, or on frame 12 at -24, and the check below sees it that same frame.
			// Only speeds that are multiples of 4 reach exactly 0.
			if (this.entities[(playerIndex * 12 + 3)] / 10 % 2 == 0) {
				this.entities[(playerIndex * 12 + 5)] += 4;
			}
			tryHitPlayer(j - 2, k - 2, 5, 5, true);
			if (this.entities[(playerIndex * 12 + 3)] % 10 == 0)
			{
				// A kind-0 lob bursts when its y speed is exactly 0, into three type-70 fragments
				// with x speeds -4, 0 and 4 and y speed -8. Kind 0 never reaches the landing test,
				// which runs only for kinds 1-3.
				if (this.entities[(playerIndex * 12 + 5)] == 0)
				{
					addNode(6, m, worldY, 0, 0, 0);
					addNode(70, m, worldY, 1, -4, -8);
					addNode(70, m, worldY, 2, 0, -8);
					addNode(70, m, worldY, 3, 4, -8);
					removeNode(playerIndex);
				}
			}
			else
			{
				int i = 0;
				if (this.stage == 2) {
					i = getTileType(worldY, m, 3, -1, -1);
				} else {
					i = getTileType(m, worldY, 3, -1, -1);
				}
				// A fragment lands when tile probe 3 returns a positive type while it moves down,
				// or on stage 6 at k 168. It leaves a type-5 slot with slot 4 = 1, which tests
				// tryHitPlayer.
				if (((i > 0) && (this.entities[(playerIndex * 12 + 5)] > 0)) || ((this.stage == 6) && (k >= 168)))
				{
					addNode(5, m, worldY, 0, 1, 0);
					removeNode(playerIndex);
				}
			}
			if ((j <= -8) || (k >= 248)) {
				removeNode(playerIndex);
			}
			return;
		// Large target. Slot 5 is its age, capped at 120, so initNodeGrid runs once, at age 10.
		// From age 60, slot 3 cycles 0-79. At 40 it fires three type-25 shots in directions 11, 12
		// and 13, and hits on frames 41-79 add 1 to slot 4. A flash frame adds 5 at any time. At
		// 22 damage it sets ending.
		case 23: 
			if (this.entities[(playerIndex * 12 + 5)] == 10)
			{
				initNodeGrid();
			}
			else if (this.entities[(playerIndex * 12 + 5)] >= 60)
			{
				this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 80);
				if (this.entities[(playerIndex * 12 + 3)] == 40)
				{
					addNode(25, m, worldY + 4, 11, 0, 0);
					addNode(25, m, worldY + 4, 12, 0, 0);
					addNode(25, m, worldY + 4, 13, 0, 0);
				}
				else if ((this.entities[(playerIndex * 12 + 3)] > 40) && (this.entities[(playerIndex * 12 + 3)] < 80) && 
					(hitTestSpritesFx(m - 12, worldY - 8, 24, 16, true) >= 0))
				{
					this.entities[(playerIndex * 12 + 4)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 4)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 4)] >= 22)
			{
				addNode(6, m + 16, worldY + 8, 0, 0, 0);
				this.score += 10000;
				this.ending = true;
				this.bonusCount2 = 0;
			}
			if (this.entities[(playerIndex * 12 + 5)] < 120) {
				this.entities[(playerIndex * 12 + 5)] += 1;
			}
			return;
		// Satellite tied to the slot whose index is in slot 7. Slot 3 packs a kind in its units (0
		// can be hurt, 4 never orbits), a group of 1 or 2 in its tens, hits in its hundreds (9
		// when destroyed) and a facing 0-15 in its thousands. Slot 5 holds the orbit phase in its
		// low byte, a charge count above it, or a negative entry delay. Slot 4 is the turn sign,
		// or a direction during entry.
		case 24: 
			// Entry: while slot 5 is within the last 2*(4 - kind) negative frames (-8..-1 for kind
			// 0), it flies straight along slot 4's direction at 9 in x and 7 in y. More negative
			// values just wait while the counter below rises.
			if ((this.entities[(playerIndex * 12 + 5)] >= -2 * (4 - this.entities[(playerIndex * 12 + 3)] % 10)) && (this.entities[(playerIndex * 12 + 5)] < 0))
			{
				this.entities[(playerIndex * 12 + 3)] = (this.entities[(playerIndex * 12 + 3)] % 1000 + this.entities[(playerIndex * 12 + 4)] * 1000);
				this.entities[(playerIndex * 12 + 1)] += 9 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 4)]) % 16)] / 256;
				this.entities[(playerIndex * 12 + 2)] += 7 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 4)]) % 16)] / 256;
			}
			else if ((this.entities[(playerIndex * 12 + 5)] >= 0) && (this.entities[(playerIndex * 12 + 5)] >> 8 == 0) && (this.entities[(playerIndex * 12 + 3)] % 10 != 4))
			{
				// The orbit direction is 20 + sign*phase*(3 - 2*group), so group 1 and group 2
				// turn opposite ways. Adding 48, a multiple of 16, keeps the direction modulo 16
				// while making it non-negative; the lowest value, 20 - 63 = -43, becomes 5.
				int dir;
				if ((dir = 20 + this.entities[(playerIndex * 12 + 4)] * this.entities[(playerIndex * 12 + 5)] * (3 - (this.entities[(playerIndex * 12 + 3)] % 100 / 10 << 1))) < 0) {
					dir += 48;
				}
				// The facing is the bucket of the angle from the linked slot to this one, taken
				// before the position changes. The position is then set 15 units from the linked
				// slot along the direction. With sign 1, phase 5 and group 1, direction 25 gives
				// 15*(-237)/256 = -13 in x and 15*98/256 = 5 in y.
				int n = (angleBetween(this.entities[(this.entities[(playerIndex * 12 + 7)] * 12 + 1)], this.entities[(this.entities[(playerIndex * 12 + 7)] * 12 + 2)], this.entities[(playerIndex * 12 + 1)], this.entities[(playerIndex * 12 + 2)]) + 48) % 64 / 4;
				this.entities[(playerIndex * 12 + 3)] = (this.entities[(playerIndex * 12 + 3)] % 1000 + n * 1000);
				this.entities[(playerIndex * 12 + 1)] = (this.entities[(this.entities[(playerIndex * 12 + 7)] * 12 + 1)] + 15 * this.sineTable[((4 + dir) % 16)] / 256);
				this.entities[(playerIndex * 12 + 2)] = (this.entities[(this.entities[(playerIndex * 12 + 7)] * 12 + 2)] + 15 * this.sineTable[((8 + dir) % 16)] / 256);
			}
			else if ((this.entities[(playerIndex * 12 + 5)] >> 8 > 0) && (this.entities[(playerIndex * 12 + 3)] % 10 != 4))
			{
				// During a charge, the facing points at a fixed spot chosen by group: x 64 for
				// group 1 or 176 for group 2, at y 103. It uses buckets 8-15 and 0 only, and other
				// angles fall back to 0.
				int angle = (angleTo((this.entities[(playerIndex * 12 + 3)] % 100 / 10 - 1) * 112 + 56 + 8, 103) + 48) % 64;
				int n = 0;
				if ((angle >= 30) && (angle < 34)) {
					n = 8;
				} else if ((angle >= 34) && (angle < 38)) {
					n = 9;
				} else if ((angle >= 38) && (angle < 42)) {
					n = 10;
				} else if ((angle >= 42) && (angle < 46)) {
					n = 11;
				} else if ((angle >= 46) && (angle < 50)) {
					n = 12;
				} else if ((angle >= 50) && (angle < 54)) {
					n = 13;
				} else if ((angle >= 54) && (angle < 58)) {
					n = 14;
				} else if ((angle >= 58) && (angle < 62)) {
					n = 15;
				} else if ((angle >= 62) || (angle < 2)) {
					n = 0;
				}
				this.entities[(playerIndex * 12 + 3)] = (this.entities[(playerIndex * 12 + 3)] % 1000 + n * 1000);
				this.entities[(playerIndex * 12 + 1)] = (this.entities[(this.entities[(playerIndex * 12 + 7)] * 12 + 1)] + 15 * this.sineTable[((4 + n) % 16)] / 256);
				this.entities[(playerIndex * 12 + 2)] = (this.entities[(this.entities[(playerIndex * 12 + 7)] * 12 + 2)] + 15 * this.sineTable[((8 + n) % 16)] / 256);
			}
			// The phase steps through 0-63. Reaching 45 adds 256 and starts a charge, and every 8
			// steps the turn sign is refreshed from directionSigns.
			if ((this.entities[(playerIndex * 12 + 5)] >= 0) && (this.entities[(playerIndex * 12 + 5)] >> 8 == 0))
			{
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 64);
				if (this.entities[(playerIndex * 12 + 5)] % 64 == 45) {
					this.entities[(playerIndex * 12 + 5)] += 256;
				}
				if (this.entities[(playerIndex * 12 + 5)] % 8 == 0) {
					this.entities[(playerIndex * 12 + 4)] = this.directionSigns[((this.entities[(playerIndex * 12 + 5)] & 0xFF) / 8 % 8)];
				}
			}
			else if (this.entities[(playerIndex * 12 + 5)] >> 8 > 0)
			{
				// A charge adds 256 per frame and ends when the upper count reaches 64, 63 frames
				// later. Masking to the low byte resumes the orbit at phase 45, with sign
				// directionSigns[5] = -1.
				this.entities[(playerIndex * 12 + 5)] += 256;
				if (this.entities[(playerIndex * 12 + 5)] >> 8 >= 64)
				{
					this.entities[(playerIndex * 12 + 5)] &= 0xFF;
					this.entities[(playerIndex * 12 + 4)] = this.directionSigns[((this.entities[(playerIndex * 12 + 5)] & 0xFF) / 8 % 8)];
				}
			}
			else if (this.entities[(playerIndex * 12 + 5)] < 0)
			{
				// The entry delay counts up to 0, and then orbiting starts with sign 1.
				this.entities[(playerIndex * 12 + 5)] += 1;
				if (this.entities[(playerIndex * 12 + 5)] == 0) {
					this.entities[(playerIndex * 12 + 4)] = 1;
				}
			}
			// Whole groups are removed together: group 1 once bossHealth's last two digits are 10,
			// group 2 once its hundreds are 1. These match the +10 and +100 added below when a
			// member of that group reaches 9 hits.
			if (((this.entities[(playerIndex * 12 + 3)] % 100 / 10 * 10 == 10) && (this.bossHealth % 100 == 10)) || ((this.entities[(playerIndex * 12 + 3)] % 100 / 10 * 10 == 20) && (this.bossHealth / 100 == 1)))
			{
				addNode(6, j, worldY - 8 + 16, 0, 0, 0);
				removeNode(playerIndex);
				return;
			}
			// Only kind 0 with no entry delay can be hurt. Each hit adds 100. A flash frame adds
			// 500 while fewer than 4 hits are taken, and otherwise jumps straight to 9, so 6 hits
			// become 9.
			if ((this.entities[(playerIndex * 12 + 3)] % 10 == 0) && (this.entities[(playerIndex * 12 + 5)] >= 0))
			{
				if (hitTestSpritesFx(m, worldY, 16, 16, true) >= 0) {
					this.entities[(playerIndex * 12 + 3)] += 100;
				}
				if (this.flashTimer / 3 == 1) {
					if (this.entities[(playerIndex * 12 + 3)] % 1000 / 100 < 4) {
						this.entities[(playerIndex * 12 + 3)] += 500;
					} else {
						this.entities[(playerIndex * 12 + 3)] += (9 - this.entities[(playerIndex * 12 + 3)] % 1000 / 100) * 100;
					}
				}
				// At 9 hits it scores 2000 and credits bossHealth according to its group.
				if (this.entities[(playerIndex * 12 + 3)] % 1000 / 100 == 9)
				{
					this.score += 2000;
					if (this.entities[(playerIndex * 12 + 3)] % 100 / 10 * 10 == 10) {
						this.bossHealth += 10;
					} else if (this.entities[(playerIndex * 12 + 3)] % 100 / 10 * 10 == 20) {
						this.bossHealth += 100;
					}
				}
				tryHitPlayer(j + 4, k + 4, 8, 8, true);
				// Fires when the orbit phase is 0 or 32, or the charge count is 32, and ends the
				// frame early if layerStates[9] is not 30. The shot's x is screen-relative j + 8
				// while its y is worldY + 16, and it uses the same rounded buckets as type 1.
				if (((this.entities[(playerIndex * 12 + 5)] & 0xFF) % 32 == 0) || 
					(((this.entities[(playerIndex * 12 + 5)] >> 8) % 32 == 0) && (this.entities[(playerIndex * 12 + 5)] >> 8 > 0)))
				{
					if (this.layerStates[this.activePlayer][9] != 30) {
						return;
					}
					int angle = (angleTo(j + 8, k + 8) + 48) % 64;
					j += 8;
					if ((angle >= 2) && (angle < 6)) {
						addNode(25, j, worldY + 16, 1, 0, 0);
					} else if ((angle >= 6) && (angle < 10)) {
						addNode(25, j, worldY + 16, 2, 0, 0);
					} else if ((angle >= 10) && (angle < 14)) {
						addNode(25, j, worldY + 16, 3, 0, 0);
					} else if ((angle >= 14) && (angle < 16)) {
						addNode(25, j, worldY + 16, 4, 0, 0);
					} else if ((angle >= 16) && (angle < 18)) {
						addNode(25, j, worldY + 16, 4, 0, 0);
					} else if ((angle >= 18) && (angle < 22)) {
						addNode(25, j, worldY + 16, 5, 0, 0);
					} else if ((angle >= 22) && (angle < 26)) {
						addNode(25, j, worldY + 16, 6, 0, 0);
					} else if ((angle >= 26) && (angle < 30)) {
						addNode(25, j, worldY + 16, 7, 0, 0);
					} else if ((angle >= 30) && (angle < 34)) {
						addNode(25, j, worldY + 16, 8, 0, 0);
					} else if ((angle >= 34) && (angle < 38)) {
						addNode(25, j, worldY + 16, 9, 0, 0);
					} else if ((angle >= 38) && (angle < 42)) {
						addNode(25, j, worldY + 16, 10, 0, 0);
					} else if ((angle >= 42) && (angle < 46)) {
						addNode(25, j, worldY + 16, 11, 0, 0);
					} else if ((angle >= 46) && (angle <= 48)) {
						addNode(25, j, worldY + 16, 12, 0, 0);
					} else if ((angle > 48) && (angle < 50)) {
						addNode(25, j, worldY + 16, 12, 0, 0);
					} else if ((angle >= 50) && (angle < 54)) {
						addNode(25, j, worldY + 16, 13, 0, 0);
					} else if ((angle >= 54) && (angle < 58)) {
						addNode(25, j, worldY + 16, 14, 0, 0);
					} else if ((angle >= 58) && (angle < 62)) {
						addNode(25, j, worldY + 16, 15, 0, 0);
					} else if ((angle >= 62) || (angle < 2)) {
						addNode(25, j, worldY + 16, 0, 0, 0);
					}
				}
			}
			return;
		// Straight shot, stepping 8 in x and 6 in y scaled by slot 3's direction. It is removed
		// off-screen or after tryHitPlayer contact.
		case 25: 
			this.entities[(playerIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 2)] += 6 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			if ((j <= -16) || (j >= 240) || (k <= -16) || (k >= 240)) {
				removeNode(playerIndex);
				return;
			}
			if (tryHitPlayer(j - 4, k - 4, 8, 8, true)) {
				removeNode(playerIndex);
			}
			return;
		// Beam emitter. A flag bit in slot 3 picks the layout: 0x100 downward, 0x200 extending
		// left, 0x400 extending right. Its low nibble is the length in 15-pixel segments, and bits
		// 4-7 add charge delay. Slot 4 is the state (0 charging, 1 firing, 2 cooling, 0x200 only),
		// and slot 5 its counter.
		case 26: 
			if ((this.entities[(playerIndex * 12 + 3)] & 0x100) != 0)
			{
				// The downward beam charges only while layerStates[1] is within 32 pixels of j,
				// but once started it keeps firing.
				if (((this.layerStates[this.activePlayer][1] - j >= -32) && (this.layerStates[this.activePlayer][1] - j <= 32)) || (this.entities[(playerIndex * 12 + 4)] == 1))
				{
					if (this.entities[(playerIndex * 12 + 4)] == 0)
					{
						// The post-increment test passes on the eleventh charging call: it
						// compares the old value, and the old value is 10 on the call that makes
						// it 11.
						if (this.entities[(playerIndex * 12 + 5)]++ >= 10)
						{
							this.entities[(playerIndex * 12 + 4)] = 1;
							this.entities[(playerIndex * 12 + 5)] = 0;
							if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 5) {
								setSequence(playerIndex, 3);
							} else if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 7) {
								setSequence(playerIndex, 4);
							} else if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 8) {
								setSequence(playerIndex, 5);
							}
						}
					}
					else if (this.entities[(playerIndex * 12 + 4)] == 1)
					{
						// The beam grows two segments per frame until it reaches its length; for
						// length 5 the box is 15, then 45, then 75 pixels. isSequenceDone ends the
						// firing state.
						if ((this.entities[(playerIndex * 12 + 5)] << 1) + 1 <= (this.entities[(playerIndex * 12 + 3)] & 0xF)) {
							tryHitPlayer(j + 3, k, 10, 15 * ((this.entities[(playerIndex * 12 + 5)] << 1) + 1), true);
						} else {
							tryHitPlayer(j + 3, k, 10, 15 * (this.entities[(playerIndex * 12 + 3)] & 0xF), true);
						}
						this.entities[(playerIndex * 12 + 5)] += 1;
						if (isSequenceDone(playerIndex))
						{
							this.entities[(playerIndex * 12 + 4)] = 0;
							this.entities[(playerIndex * 12 + 5)] = 0;
						}
						advanceFrame(playerIndex);
					}
				}
			}
			else if ((this.entities[(playerIndex * 12 + 3)] & 0x200) != 0)
			{
				if (((j < 240) && (j >= 48)) || (this.entities[(playerIndex * 12 + 4)] == 1))
				{
					if (this.entities[(playerIndex * 12 + 4)] == 0)
					{
						// Left beams charge for 15 frames plus the delay nibble before firing.
						if (this.entities[(playerIndex * 12 + 5)]++ >= 15 + ((this.entities[(playerIndex * 12 + 3)] & 0xF0) >> 4))
						{
							this.entities[(playerIndex * 12 + 4)] = 1;
							this.entities[(playerIndex * 12 + 5)] = 0;
							if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 3) {
								setSequence(playerIndex, 0);
							} else if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 5) {
								setSequence(playerIndex, 1);
							} else if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 7) {
								setSequence(playerIndex, 2);
							}
						}
					}
					else if (this.entities[(playerIndex * 12 + 4)] == 1)
					{
						if ((this.entities[(playerIndex * 12 + 5)] << 1) + 1 <= (this.entities[(playerIndex * 12 + 3)] & 0xF)) {
							// The box starts 30 pixels further left each frame and is 15*(2*count
							// + 1) wide. Once capped, length & 0xE is the length minus one for odd
							// lengths. So for 7 the box starts 90 pixels left and is 105 wide, the
							// same as on the last growing step.
							tryHitPlayer(j - 15 * (this.entities[(playerIndex * 12 + 5)] << 1), k + 3, 15 * ((this.entities[(playerIndex * 12 + 5)] << 1) + 1), 10, true);
						} else {
							tryHitPlayer(j - 15 * (this.entities[(playerIndex * 12 + 3)] & 0xE), k + 3, 15 * (this.entities[(playerIndex * 12 + 3)] & 0xF), 10, true);
						}
						this.entities[(playerIndex * 12 + 5)] += 1;
						if (isSequenceDone(playerIndex)) {
							this.entities[(playerIndex * 12 + 4)] = 2;
						}
						advanceFrame(playerIndex);
					}
					else if ((this.entities[(playerIndex * 12 + 4)] == 2) && (this.entities[(playerIndex * 12 + 5)]++ > 30))
					{
						// Cooling lasts until the counter, carried on from firing, passes 30. It
						// is then preset to the charge threshold, so the charge test passes on the
						// next frame.
						this.entities[(playerIndex * 12 + 4)] = 0;
						this.entities[(playerIndex * 12 + 5)] = (15 + ((this.entities[(playerIndex * 12 + 3)] & 0xF0) >> 4));
					}
				}
			}
			else if (((this.entities[(playerIndex * 12 + 3)] & 0x400) != 0) && (((j < 240) && (j >= 48)) || (this.entities[(playerIndex * 12 + 4)] == 1)))
			{
				// Right beams charge for 11 frames like the downward one, and extend to the right
				// from j.
				if (this.entities[(playerIndex * 12 + 4)] == 0)
				{
					if (this.entities[(playerIndex * 12 + 5)]++ >= 10)
					{
						this.entities[(playerIndex * 12 + 4)] = 1;
						this.entities[(playerIndex * 12 + 5)] = 0;
						if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 3) {
							setSequence(playerIndex, 0);
						} else if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 5) {
							setSequence(playerIndex, 1);
						} else if ((this.entities[(playerIndex * 12 + 3)] & 0xF) == 7) {
							setSequence(playerIndex, 2);
						}
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] == 1)
				{
					if ((this.entities[(playerIndex * 12 + 5)] << 1) + 1 <= (this.entities[(playerIndex * 12 + 3)] & 0xF)) {
						tryHitPlayer(j, k + 3, 15 * ((this.entities[(playerIndex * 12 + 5)] << 1) + 1), 10, true);
					} else {
						tryHitPlayer(j, k + 3, 15 * (this.entities[(playerIndex * 12 + 3)] & 0xF), 10, true);
					}
					this.entities[(playerIndex * 12 + 5)] += 1;
					if (isSequenceDone(playerIndex))
					{
						this.entities[(playerIndex * 12 + 4)] = 0;
						this.entities[(playerIndex * 12 + 5)] = 0;
					}
					advanceFrame(playerIndex);
				}
			}
			if (j <= 0) {
				removeNode(playerIndex);
			}
			return;
		// Stationary gun. Slot 3 cycles 0-19, and at 12 it fires a type-67 shot in direction 8
		// from (m, k + 15); slot 4 is 1 on that frame only. Twelve hits or the flash pulse destroy
		// it for 1000. So does tryHitPlayer contact while layerStates[9] is under 30 and [7] is 1.
		case 27: 
			if (this.entities[(playerIndex * 12 + 3)] == 12) {
				addNode(67, m, k + 15, 8, 0, 0);
			}
			if (this.entities[(playerIndex * 12 + 3)] == 12) {
				this.entities[(playerIndex * 12 + 4)] = 1;
			} else {
				this.entities[(playerIndex * 12 + 4)] = 0;
			}
			this.entities[(playerIndex * 12 + 3)] = (this.entities[(playerIndex * 12 + 3)] + 1) % 20;
			if (hitTestSpritesFx(m + 1, k + 9, 40, 30, true) >= 0) {
				this.entities[(playerIndex * 12 + 5)] += 1;
			}
			if ((this.entities[(playerIndex * 12 + 5)] >= 12) || (this.flashTimer / 3 == 1))
			{
				this.score += 1000;
				addNode(6, m + 16, k + 24, 0, 0, 0);
				removeNode(playerIndex);
			}
			else
			{
				if ((tryHitPlayer(j + 6, k + 11, 20, 21, true)) && (this.layerStates[this.activePlayer][9] < 30) && (this.layerStates[this.activePlayer][7] == 1))
				{
					this.score += 1000;
					addNode(6, m + 16, k + 24, 0, 0, 0);
					removeNode(playerIndex);
					return;
				}
				if (j < -32) {
					removeNode(playerIndex);
				}
			}
			return;
		// Straight shot whose speed is slot 5. A slot 4 of 1000, which type 55 gives its type-61
		// shots, removes it on tryHitPlayer contact. A slot 4 of 3 makes it shootable for 200 and
		// makes it burst at k 160.
		case 28: 
		case 61: 
			{
				this.entities[(playerIndex * 12 + 1)] += this.entities[(playerIndex * 12 + 5)] * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
				this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 5)] * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
				if ((tryHitPlayer(j - 2, k - 2, 5, 5, true)) && 
					(this.entities[(playerIndex * 12 + 4)] == 1000)) {
					removeNode(playerIndex);
				}
				int hitIndex;
				if ((this.entities[(playerIndex * 12 + 4)] == 3) && (
					((hitIndex = hitTestSpritesFx(m - 6, k - 6, 12, 12, true)) >= 0) || (k >= 160)))
				{
					addNode(6, m, worldY, 0, 0, 0);
					removeNode(playerIndex);
					if (hitIndex >= 0) {
						this.score += 200;
					}
				}
				if ((j < 0) || (j > 240) || (k > 240)) {
					removeNode(playerIndex);
				}
				return;
			}
		// Mover that acts only while scrollX equals the stage's bonusTable entry. Slot 4 packs the
		// current action in its units (0 walk, 1 jump, 2 fire), a done flag in its tens and a
		// count of fire picks in its hundreds. Slot 3 packs its direction in its units, with
		// damage above.
		case 29: 
			if (this.scrollX == this.bonusTable[this.stage])
			{
				if (this.entities[(playerIndex * 12 + 4)] % 10 == 0)
				{
					// Walking moves 4 per frame between screen x 32 and 200. Reaching an end flips
					// the direction digit and flags the action done.
					if ((this.entities[(playerIndex * 12 + 3)] % 10 == 1) && (j > 32))
					{
						this.entities[(playerIndex * 12 + 1)] -= 4;
					}
					else if ((this.entities[(playerIndex * 12 + 3)] % 10 == 0) && (j < 200))
					{
						this.entities[(playerIndex * 12 + 1)] += 4;
					}
					if ((this.entities[(playerIndex * 12 + 3)] % 10 == 1) && (j <= 32))
					{
						this.entities[(playerIndex * 12 + 3)] -= 1;
						this.entities[(playerIndex * 12 + 4)] += 10;
					}
					else if ((this.entities[(playerIndex * 12 + 3)] % 10 == 0) && (j >= 200))
					{
						this.entities[(playerIndex * 12 + 3)] += 1;
						this.entities[(playerIndex * 12 + 4)] += 10;
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] % 10 == 1)
				{
					// Jump: 7 frames up 16 each, 2 frames level, then falling 16 per frame until
					// tile probe 1 at (scrollX + j, k) finds a tile.
					if (this.entities[(playerIndex * 12 + 5)] <= 8)
					{
						if (this.entities[(playerIndex * 12 + 5)] < 7) {
							this.entities[(playerIndex * 12 + 2)] -= 16;
						}
						this.entities[(playerIndex * 12 + 5)] += 1;
					}
					else if (getTileType(this.scrollX + j, k, 1, -1, -1) >= 0)
					{
						this.entities[(playerIndex * 12 + 4)] += 10;
					}
					else
					{
						this.entities[(playerIndex * 12 + 2)] += 16;
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] % 10 == 2)
				{
					// Fire: on step 2 a type-8 shot leaves from the side it faces, in direction 9
					// or 15. Step 5 flags done, and the step counter wraps at 6.
					if (this.entities[(playerIndex * 12 + 5)] == 2)
					{
						if (this.entities[(playerIndex * 12 + 3)] % 10 == 1) {
							addNode(8, m - 40, k - 43, 9, 0, 0);
						} else if (this.entities[(playerIndex * 12 + 3)] % 10 == 0) {
							addNode(8, m + 19, k - 43, 15, 0, 0);
						}
					}
					else if (this.entities[(playerIndex * 12 + 5)] == 5)
					{
						this.entities[(playerIndex * 12 + 4)] += 10;
					}
					this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 6);
				}
				// On a done flag, the next action is drawn at random from 0-2. Each fire pick adds
				// 100, and once more than three have been made a fire pick is turned into a walk.
				// So the fourth and later picks of 2 walk instead.
				if (this.entities[(playerIndex * 12 + 4)] % 100 / 10 == 1)
				{
					this.entities[(playerIndex * 12 + 4)] -= 10;
					this.entities[(playerIndex * 12 + 4)] -= this.entities[(playerIndex * 12 + 4)] % 10;
					this.entities[(playerIndex * 12 + 4)] += Math.abs(this.random.nextInt()) % 3;
					if (this.entities[(playerIndex * 12 + 4)] % 10 == 2)
					{
						this.entities[(playerIndex * 12 + 4)] += 100;
						if (this.entities[(playerIndex * 12 + 4)] % 1000 / 100 > 3) {
							this.entities[(playerIndex * 12 + 4)] -= this.entities[(playerIndex * 12 + 4)] % 10;
						}
					}
					this.entities[(playerIndex * 12 + 5)] = 0;
				}
			}
			tryHitPlayer(j - 12, k - 30, 24, 24, true);
			if (hitTestSpritesFx(m - 12, k - 52, 26, 56, true) >= 0) {
				this.entities[(playerIndex * 12 + 3)] += 10;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 3)] += 50;
			}
			// Each hit adds 10 and each flash frame 50. slot 3 % 10000 / 10 drops the direction
			// digit and the marker digit above, leaving the damage count. Reaching exactly 32 or
			// 48 bumps the marker digit; 64 or more scatters sprites, fades and sets ending.
			if (this.entities[(playerIndex * 12 + 3)] % 10000 / 10 == 32) {
				this.entities[(playerIndex * 12 + 3)] += 10000;
			} else if (this.entities[(playerIndex * 12 + 3)] % 10000 / 10 == 48) {
				this.entities[(playerIndex * 12 + 3)] += 10000;
			} else if (this.entities[(playerIndex * 12 + 3)] % 10000 / 10 >= 64)
			{
				scatterSprites(9, m - 30, k - 60, 60, 60, 0);
				this.score += 10000;
				this.ending = true;
				this.bonusCount2 = 0;
				startFade(-1, 10, 2);
			}
			return;
		// Large target. Slot 5 of 0 means alive, slot 3 is a 58-frame cycle and slot 4 its damage.
		case 30: 
			if (this.entities[(playerIndex * 12 + 5)] == 0)
			{
				// At cycle step 45 it releases two type-31 shots from a fixed world point, the
				// second offset by a random spread of 0, 2 or 4. Both get slot 3 = (3 + spread/4)
				// << 8, which is 768 for spreads 0 and 2 and 1024 for 4, and direction 8 + spread.
				if (this.entities[(playerIndex * 12 + 3)] % 58 == 45)
				{
					int spread = Math.abs(this.random.nextInt()) % 3;
					spread <<= 1;
					addNode(31, 657 - (4 - spread), 81 - spread, 3 + spread / 4 << 8, 0, 8 + spread);
					addNode(31, 657, 81, 3 + spread / 4 << 8, 0, 8 + spread);
				}
				// Animation is held during cycle steps 45-52 and advances otherwise.
				if ((this.entities[(playerIndex * 12 + 3)] % 58 < 45) || (this.entities[(playerIndex * 12 + 3)] % 58 >= 53)) {
					advanceFrame(playerIndex);
				}
				this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 58);
				if (hitTestSpritesFx(m + 6, k + 73, 48, 36, true) >= 0) {
					this.entities[(playerIndex * 12 + 4)] += 1;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(playerIndex * 12 + 4)] += 5;
				}
				// Fifty damage starts the death sequence at slot 5 = 1, scoring 5000.
				if (this.entities[(playerIndex * 12 + 4)] >= 50)
				{
					this.entities[(playerIndex * 12 + 5)] = 1;
					this.score += 5000;
					return;
				}
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 2)
			{
				// Slot 5 then rises by one each frame, and the even steps 2-12 set off bursts,
				// scattered sprites or a fade.
				addNode(6, m + 32, k + 16, 0, 0, 0);
				scatterSprites(25, m, k, 100, 100, 0);
				startFade(1, 20, 2);
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 4)
			{
				addNode(6, m + 16, k - 16, 0, 0, 0);
				addNode(6, m + 48, k - 16, 0, 0, 0);
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 6)
			{
				scatterSprites(8, 610, 124, 50, 60, 0);
				addNode(6, m + 16, k + 32, 0, 0, 0);
				addNode(6, m + 64, k - 16, 0, 0, 0);
				addNode(6, m + 64, k + 48, 0, 0, 0);
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 8)
			{
				addNode(6, m, k - 16, 0, 0, 0);
				addNode(6, m, k + 48, 0, 0, 0);
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 10)
			{
				addNode(6, m + 96, k + 80, 0, 0, 0);
				addNode(6, m + 96, k - 48, 0, 0, 0);
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 12)
			{
				addNode(6, m - 32, k - 48, 0, 0, 0);
				addNode(6, m + 32, k + 96, 0, 0, 0);
			}
			else if (this.entities[(playerIndex * 12 + 5)] == 14)
			{
				// At step 14, bossState becomes 2 and a block of tileMap is rewritten: columns
				// 39-41, rows 8-11 cleared and row 12 set to 1. Column 39, row 12 is 39*15 + 12 =
				// 597. bossHealth is set to 30.
				this.bossState = 2;
				for (int i = 0; i < 3; i++) {
					for (int n = 0; n < 5; n++)
					{
						int tile = (39 + i) * 15 + 8 + n;
						if (n == 4) {
							this.tileMap[tile] = 1;
						} else {
							this.tileMap[tile] = 0;
						}
					}
				}
				this.bossHealth = 30;
			}
			if (this.entities[(playerIndex * 12 + 5)] > 0) {
				this.entities[(playerIndex * 12 + 5)] += 1;
			}
			return;
		// Aimed shot. Slot 4 is its age. At ages 0, 30 and 60, while on screen and layerStates[3]
		// is under 6, it re-aims to the rounded bucket plus a random -2..2, wrapped into 0-15.
		// Bucket 0 with -2 gives (0 - 2 + 16) % 16 = 14.
		case 31: 
			if ((this.entities[(playerIndex * 12 + 4)] % 30 == 0) && (this.entities[(playerIndex * 12 + 4)] <= 60) && (this.layerStates[this.activePlayer][3] < 6)
				&& (j > 0) && (j < 208) && (k > 0) && (k < 208))
			{
				int angle;
				if (((angle = (angleTo(j + 16, k + 16) + 48) % 64) >= 2) && (angle < 6)) {
					this.entities[(playerIndex * 12 + 5)] = ((1 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 6) && (angle < 10)) {
					this.entities[(playerIndex * 12 + 5)] = ((2 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 10) && (angle < 14)) {
					this.entities[(playerIndex * 12 + 5)] = ((3 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 14) && (angle < 16)) {
					this.entities[(playerIndex * 12 + 5)] = ((4 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 16) && (angle < 18)) {
					this.entities[(playerIndex * 12 + 5)] = ((4 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 18) && (angle < 22)) {
					this.entities[(playerIndex * 12 + 5)] = ((5 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 22) && (angle < 26)) {
					this.entities[(playerIndex * 12 + 5)] = ((6 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 26) && (angle < 30)) {
					this.entities[(playerIndex * 12 + 5)] = ((7 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 30) && (angle < 34)) {
					this.entities[(playerIndex * 12 + 5)] = ((8 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 34) && (angle < 38)) {
					this.entities[(playerIndex * 12 + 5)] = ((9 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 38) && (angle < 42)) {
					this.entities[(playerIndex * 12 + 5)] = ((10 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 42) && (angle < 46)) {
					this.entities[(playerIndex * 12 + 5)] = ((11 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 46) && (angle <= 48)) {
					this.entities[(playerIndex * 12 + 5)] = ((12 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle > 48) && (angle < 50)) {
					this.entities[(playerIndex * 12 + 5)] = ((12 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 50) && (angle < 54)) {
					this.entities[(playerIndex * 12 + 5)] = ((13 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 54) && (angle < 58)) {
					this.entities[(playerIndex * 12 + 5)] = ((14 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 58) && (angle < 62)) {
					this.entities[(playerIndex * 12 + 5)] = ((15 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				} else if ((angle >= 62) || (angle < 2)) {
					this.entities[(playerIndex * 12 + 5)] = ((0 + (2 - Math.abs(this.random.nextInt()) % 5) + 16) % 16);
				}
				// The high byte of slot 3 records which quarter of directions it heads in (256,
				// 512, 768 or 1024). The low byte, its hit count, is kept.
				if ((this.entities[(playerIndex * 12 + 5)] >= 3) && (this.entities[(playerIndex * 12 + 5)] <= 6)) {
					this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] & 0xFF) + 512);
				} else if ((this.entities[(playerIndex * 12 + 5)] >= 7) && (this.entities[(playerIndex * 12 + 5)] <= 10)) {
					this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] & 0xFF) + 768);
				} else if ((this.entities[(playerIndex * 12 + 5)] >= 11) && (this.entities[(playerIndex * 12 + 5)] <= 14)) {
					this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] & 0xFF) + 1024);
				} else {
					this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] & 0xFF) + 256);
				}
			}
			this.entities[(playerIndex * 12 + 1)] += 4 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 5)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 2)] += 4 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 5)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 4)] += 1;
			// One hit destroys it for 600 and sets bossHealth to 0.
			if (hitTestSpritesFx(m + 3, k + 4, 24, 24, true) >= 0)
			{
				this.entities[(playerIndex * 12 + 3)] += 1;
				if ((this.entities[(playerIndex * 12 + 3)] & 0xFF) >= 1)
				{
					addNode(5, m + 16, k + 16, 0, 0, 0);
					this.score += 600;
					removeNode(playerIndex);
					this.bossHealth = 0;
					return;
				}
			}
			tryHitPlayer(j + 10, k + 10, 12, 12, true);
			if ((j <= -26) || (j >= 266) || (k <= -26) || (k >= 266)) {
				removeNode(playerIndex);
			}
			return;
		// Turret. With slot 9 at 0, it switches to sequence 1 when the current sequence ends. With
		// slot 9 at 1 and j within 16..208, it runs a 56-frame cycle and on step 5 aims and spawns
		// a type-33 shot carrying the direction in slot 5. Four hits destroy it for 500.
		case 32: 
			if (this.entities[(playerIndex * 12 + 9)] == 0) {
				if (isSequenceDone(playerIndex)) {
					setSequence(playerIndex, 1);
				}
			}
			if (this.entities[(playerIndex * 12 + 9)] == 1) {
				if ((j >= 16) && (j <= 208))
				{
					if (this.entities[(playerIndex * 12 + 3)] % 56 == 5)
					{
						int angle;
						if (((angle = (angleTo(j + 16, k + 16) + 48) % 64) >= 2) && (angle < 6)) {
							this.entities[(playerIndex * 12 + 5)] = 1;
						} else if ((angle >= 6) && (angle < 10)) {
							this.entities[(playerIndex * 12 + 5)] = 2;
						} else if ((angle >= 10) && (angle < 14)) {
							this.entities[(playerIndex * 12 + 5)] = 3;
						} else if ((angle >= 14) && (angle < 16)) {
							this.entities[(playerIndex * 12 + 5)] = 4;
						} else if ((angle >= 16) && (angle < 18)) {
							this.entities[(playerIndex * 12 + 5)] = 4;
						} else if ((angle >= 18) && (angle < 22)) {
							this.entities[(playerIndex * 12 + 5)] = 5;
						} else if ((angle >= 22) && (angle < 26)) {
							this.entities[(playerIndex * 12 + 5)] = 6;
						} else if ((angle >= 26) && (angle < 30)) {
							this.entities[(playerIndex * 12 + 5)] = 7;
						} else if ((angle >= 30) && (angle < 34)) {
							this.entities[(playerIndex * 12 + 5)] = 8;
						} else if ((angle >= 34) && (angle < 38)) {
							this.entities[(playerIndex * 12 + 5)] = 9;
						} else if ((angle >= 38) && (angle < 42)) {
							this.entities[(playerIndex * 12 + 5)] = 10;
						} else if ((angle >= 42) && (angle < 46)) {
							this.entities[(playerIndex * 12 + 5)] = 11;
						} else if ((angle >= 46) && (angle <= 48)) {
							this.entities[(playerIndex * 12 + 5)] = 12;
						} else if ((angle > 48) && (angle < 50)) {
							this.entities[(playerIndex * 12 + 5)] = 12;
						} else if ((angle >= 50) && (angle < 54)) {
							this.entities[(playerIndex * 12 + 5)] = 13;
						} else if ((angle >= 54) && (angle < 58)) {
							this.entities[(playerIndex * 12 + 5)] = 14;
						} else if ((angle >= 58) && (angle < 62)) {
							this.entities[(playerIndex * 12 + 5)] = 15;
						} else if ((angle >= 62) || (angle < 2)) {
							this.entities[(playerIndex * 12 + 5)] = 0;
						}
						addNode(33, m + 8, k + 8, 0, 0, this.entities[(playerIndex * 12 + 5)]);
					}
					this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 56);
				}
			}
			if (hitTestSpritesFx(m + 3, k + 3, 26, 26, true) >= 0)
			{
				this.entities[(playerIndex * 12 + 4)] += 1;
				if (this.entities[(playerIndex * 12 + 4)] >= 4)
				{
					addNode(5, m + 16, k + 16, 0, 0, 0);
					this.score += 500;
					removeNode(playerIndex);
					return;
				}
			}
			tryHitPlayer(j + 10, k + 10, 12, 12, true);
			if ((j <= -32) || (j >= 272) || (k <= -32) || (k >= 272)) {
				removeNode(playerIndex);
			}
			return;
		// Shot that flies its first 20 frames at speed 4. On frame 20 it re-aims once, with a
		// random -1..1, if layerStates[3] is under 6, then flies straight at speed 8. One hit
		// destroys it for 300.
		case 33: 
			if (this.entities[(playerIndex * 12 + 4)] < 20)
			{
				this.entities[(playerIndex * 12 + 1)] += 4 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 5)]) % 16)] / 256;
				this.entities[(playerIndex * 12 + 2)] += 4 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 5)]) % 16)] / 256;
			}
			else
			{
				if (this.entities[(playerIndex * 12 + 4)] == 20) {
					if (this.layerStates[this.activePlayer][3] < 6)
					{
						int angle;
						if (((angle = (angleTo(j + 8, k + 8) + 48) % 64) >= 2) && (angle < 6)) {
							this.entities[(playerIndex * 12 + 5)] = ((1 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 6) && (angle < 10)) {
							this.entities[(playerIndex * 12 + 5)] = ((2 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 10) && (angle < 14)) {
							this.entities[(playerIndex * 12 + 5)] = ((3 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 14) && (angle < 16)) {
							this.entities[(playerIndex * 12 + 5)] = ((4 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 16) && (angle < 18)) {
							this.entities[(playerIndex * 12 + 5)] = ((4 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 18) && (angle < 22)) {
							this.entities[(playerIndex * 12 + 5)] = ((5 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 22) && (angle < 26)) {
							this.entities[(playerIndex * 12 + 5)] = ((6 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 26) && (angle < 30)) {
							this.entities[(playerIndex * 12 + 5)] = ((7 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 30) && (angle < 34)) {
							this.entities[(playerIndex * 12 + 5)] = ((8 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 34) && (angle < 38)) {
							this.entities[(playerIndex * 12 + 5)] = ((9 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 38) && (angle < 42)) {
							this.entities[(playerIndex * 12 + 5)] = ((10 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 42) && (angle < 46)) {
							this.entities[(playerIndex * 12 + 5)] = ((11 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 46) && (angle <= 48)) {
							this.entities[(playerIndex * 12 + 5)] = ((12 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle > 48) && (angle < 50)) {
							this.entities[(playerIndex * 12 + 5)] = ((12 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 50) && (angle < 54)) {
							this.entities[(playerIndex * 12 + 5)] = ((13 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 54) && (angle < 58)) {
							this.entities[(playerIndex * 12 + 5)] = ((14 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 58) && (angle < 62)) {
							this.entities[(playerIndex * 12 + 5)] = ((15 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						} else if ((angle >= 62) || (angle < 2)) {
							this.entities[(playerIndex * 12 + 5)] = ((0 + (1 - Math.abs(this.random.nextInt()) % 3) + 16) % 16);
						}
					}
				}
				this.entities[(playerIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 5)]) % 16)] / 256;
				this.entities[(playerIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 5)]) % 16)] / 256;
			}
			this.entities[(playerIndex * 12 + 4)] += 1;
			if (hitTestSpritesFx(m + 1, k + 1, 14, 14, true) >= 0)
			{
				this.entities[(playerIndex * 12 + 3)] += 1;
				if (this.entities[(playerIndex * 12 + 3)] >= 1)
				{
					addNode(5, m + 8, k + 8, 0, 0, 0);
					this.score += 300;
					removeNode(playerIndex);
					return;
				}
			}
			tryHitPlayer(j + 5, k + 5, 6, 6, true);
			if ((j <= -16) || (j >= 256) || (k <= -16) || (k >= 256)) {
				removeNode(playerIndex);
			}
			return;
		// Target whose cycle shortens with damage. Slot 3 counts modulo 4 * slot 5, and slot 5 is
		// 5 - damage/10 while damage is under 50, so 23 damage gives a 12-frame cycle. Slot 5 must
		// already be non-zero on the first call, because the modulus is taken before slot 5 is
		// recomputed.
		case 34: 
			this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % (4 * this.entities[(playerIndex * 12 + 5)]));
			if (hitTestSpritesFx(m + 8, k + 8, 48, 48, true) >= 0) {
				this.entities[(playerIndex * 12 + 4)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 4)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 4)] < 50) {
				this.entities[(playerIndex * 12 + 5)] = (5 - this.entities[(playerIndex * 12 + 4)] / 10);
			}
			// The test on ending keeps this reward to the frame on which this case sets ending.
			if ((!this.ending) && (this.entities[(playerIndex * 12 + 4)] >= 50))
			{
				this.score += 10000;
				addNode(6, m + 32, k + 32, 0, 0, 0);
				addNode(6, 2803, 77, 0, 0, 0);
				addNode(6, 2803, 166, 0, 0, 0);
				this.ending = true;
				this.bonusCount2 = 0;
			}
			return;
		// Spawner. A negative slot 4 is a start delay that counts up. After that, slot 5 is
		// redrawn as 0-15 each frame and slot 4 counts modulo 112 + slot 5, so the period wobbles
		// between 112 and 127.
		case 35: 
			if (this.entities[(playerIndex * 12 + 9)] == 1) {
				if (isSequenceDone(playerIndex)) {
					setSequence(playerIndex, 0);
				}
			}
			advanceFrame(playerIndex);
			if (this.entities[(playerIndex * 12 + 4)] < 0)
			{
				this.entities[(playerIndex * 12 + 4)] += 1;
			}
			else
			{
				this.entities[(playerIndex * 12 + 5)] = (Math.abs(this.random.nextInt()) % 16);
				// When the counter reads 10, it plays sequence 1 and spawns a type-36 slot from
				// side slot3 % 100 (0 or 1). The child appears 16 pixels lower for side 1, with
				// vertical speed +14 for side 0 or -14 for side 1, and slot 5 = -1.
				if (this.entities[(playerIndex * 12 + 4)] % (112 + this.entities[(playerIndex * 12 + 5)]) == 10)
				{
					setSequence(playerIndex, 1);
					addNode(36, m, k + this.entities[(playerIndex * 12 + 3)] % 100 * 16, this.entities[(playerIndex * 12 + 3)] % 100, 14 * (1 - (this.entities[(playerIndex * 12 + 3)] % 100 << 1)), -1);
				}
				this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % (112 + this.entities[(playerIndex * 12 + 5)]));
			}
			// Hits add 100 and flash frames 500 to slot 3; 24 hundreds destroys it for 2500. The
			// hit box sits 4 pixels lower for side 1.
			if (hitTestSpritesFx(m, k + (this.entities[(playerIndex * 12 + 3)] % 100 << 2), 28, 16, true) >= 0) {
				this.entities[(playerIndex * 12 + 3)] += 100;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 3)] += 500;
			}
			if (this.entities[(playerIndex * 12 + 3)] / 100 >= 24)
			{
				addNode(5, m + 16, k + 8, 0, 0, 0);
				this.score += 2500;
				removeNode(playerIndex);
			}
			return;
		// Flyer mirrored by side. Slot 5 = -1 is the launch arc, 0 is cruising left and 1 is a
		// dive. Slot 4 is the speed during the arc and the direction during the dive. Slot 3's
		// hundreds count hits, and two hits destroy it for 500.
		case 36: 
			if (this.entities[(playerIndex * 12 + 3)] % 100 == 0) {
				// Side 0 launches down at +14 and slows by 2 each frame until it turns and settles
				// at y 48. Side 1 mirrors this and settles at 192.
				if (this.entities[(playerIndex * 12 + 5)] == -1)
				{
					this.entities[(playerIndex * 12 + 1)] -= 1;
					this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 4)];
					this.entities[(playerIndex * 12 + 4)] -= 2;
					if (this.entities[(playerIndex * 12 + 2)] <= 48)
					{
						this.entities[(playerIndex * 12 + 2)] = 48;
						this.entities[(playerIndex * 12 + 4)] = 0;
						this.entities[(playerIndex * 12 + 5)] = 0;
					}
					if (hitTestSpritesFx(m + 8, k - 5, 16, 16, true) >= 0)
					{
						this.entities[(playerIndex * 12 + 3)] += 100;
						if (this.entities[(playerIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, m + 16, k + 8 - 5, 0, 0, 0);
							this.score += 500;
							removeNode(playerIndex);
							return;
						}
					}
					tryHitPlayer(j + 8, k - 5, 16, 16, true);
				}
				else if (this.entities[(playerIndex * 12 + 5)] == 0)
				{
					this.entities[(playerIndex * 12 + 1)] -= 6;
					// A side-0 flyer dives when it is 16 to 32 pixels to the right of
					// layerStates[1], with a 1-in-4 chance each frame. Direction 11 carries it
					// down and left, about -3 x and +7 y per frame, until y 160.
					if ((j > this.layerStates[this.activePlayer][1]) && (j - this.layerStates[this.activePlayer][1] >= 16) && (j - this.layerStates[this.activePlayer][1] <= 32) && (Math.abs(this.random.nextInt()) % 4 == 1) && (this.layerStates[this.activePlayer][3] < 6))
					{
						this.entities[(playerIndex * 12 + 5)] = 1;
						this.entities[(playerIndex * 12 + 4)] = 11;
					}
					if (hitTestSpritesFx(m + 2, k - 5, 27, 25, true) >= 0)
					{
						this.entities[(playerIndex * 12 + 3)] += 100;
						if (this.entities[(playerIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, m + 16, k + 8, 0, 0, 0);
							this.score += 500;
							removeNode(playerIndex);
							return;
						}
					}
					tryHitPlayer(j + 2, k - 5, 27, 25, true);
				}
				else if (this.entities[(playerIndex * 12 + 5)] == 1)
				{
					if (this.entities[(playerIndex * 12 + 2)] < 160) {
						this.entities[(playerIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 4)]) % 16)] / 256;
						this.entities[(playerIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 4)]) % 16)] / 256;
						if (this.entities[(playerIndex * 12 + 2)] >= 160) {
							this.entities[(playerIndex * 12 + 2)] = 160;
						}
					}
					else
					{
						this.entities[(playerIndex * 12 + 1)] -= 6;
					}
					if (hitTestSpritesFx(m + 2, k + 7, 27, 25, true) >= 0)
					{
						this.entities[(playerIndex * 12 + 3)] += 100;
						if (this.entities[(playerIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, m + 16, k + 16, 0, 0, 0);
							this.score += 500;
							removeNode(playerIndex);
							return;
						}
					}
					tryHitPlayer(j + 2, k + 7, 27, 25, true);
				}
			}
			else if (this.entities[(playerIndex * 12 + 3)] % 100 == 1)
			{
				if (this.entities[(playerIndex * 12 + 5)] == -1)
				{
					this.entities[(playerIndex * 12 + 1)] -= 1;
					this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 4)];
					this.entities[(playerIndex * 12 + 4)] += 2;
					if (this.entities[(playerIndex * 12 + 2)] >= 192)
					{
						this.entities[(playerIndex * 12 + 2)] = 192;
						this.entities[(playerIndex * 12 + 4)] = 0;
						this.entities[(playerIndex * 12 + 5)] = 0;
					}
					if (hitTestSpritesFx(m + 8, k - 16 + 5, 16, 16, true) >= 0)
					{
						this.entities[(playerIndex * 12 + 3)] += 100;
						if (this.entities[(playerIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, m + 16, k - 8 + 5, 0, 0, 0);
							this.score += 500;
							removeNode(playerIndex);
							return;
						}
					}
					tryHitPlayer(j + 8, k - 16 + 5, 16, 16, true);
				}
				else if (this.entities[(playerIndex * 12 + 5)] == 0)
				{
					this.entities[(playerIndex * 12 + 1)] -= 6;
					// Side 1 needs only to be within 32 pixels to the right. It dives with
					// direction 7, about -7 x and -3 y per frame, until y 80.
					if ((j > this.layerStates[this.activePlayer][1]) && (j - this.layerStates[this.activePlayer][1] <= 32) && (Math.abs(this.random.nextInt()) % 4 == 1) && (this.layerStates[this.activePlayer][3] < 6))
					{
						this.entities[(playerIndex * 12 + 5)] = 1;
						this.entities[(playerIndex * 12 + 4)] = 7;
					}
					if (hitTestSpritesFx(m + 2, k - 25 + 5, 27, 25, true) >= 0)
					{
						this.entities[(playerIndex * 12 + 3)] += 100;
						if (this.entities[(playerIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, m + 16, k - 8, 0, 0, 0);
							this.score += 500;
							removeNode(playerIndex);
							return;
						}
					}
					tryHitPlayer(j + 2, k - 25 + 5, 27, 25, true);
				}
				else if (this.entities[(playerIndex * 12 + 5)] == 1)
				{
					if (this.entities[(playerIndex * 12 + 2)] > 80) {
						this.entities[(playerIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 4)]) % 16)] / 256;
						this.entities[(playerIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 4)]) % 16)] / 256;
						if (this.entities[(playerIndex * 12 + 2)] <= 80) {
							this.entities[(playerIndex * 12 + 2)] = 80;
						}
					}
					else
					{
						this.entities[(playerIndex * 12 + 1)] -= 6;
					}
					if (hitTestSpritesFx(m + 2, k - 25, 27, 25, true) >= 0)
					{
						this.entities[(playerIndex * 12 + 3)] += 100;
						if (this.entities[(playerIndex * 12 + 3)] / 100 >= 2)
						{
							addNode(5, m + 16, k - 8, 0, 0, 0);
							this.score += 500;
							removeNode(playerIndex);
							return;
						}
					}
					tryHitPlayer(j + 2, k - 25, 27, 25, true);
				}
			}
			if ((j <= -32) || (j >= 272) || (k <= -32) || (k >= 272)) {
				removeNode(playerIndex);
			}
			return;
		// Curving shot at speed 4 whose direction changes with age: 4 (up) at age 8, 3 at 16 and 2
		// at 20, bending up and to the right. It is removed far right or above the screen.
		case 37: 
			this.entities[(playerIndex * 12 + 1)] += 4 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 2)] += 4 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			if (this.entities[(playerIndex * 12 + 4)] == 8)
			{
				this.entities[(playerIndex * 12 + 3)] = 4;
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 16)
			{
				this.entities[(playerIndex * 12 + 3)] = 3;
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 20)
			{
				this.entities[(playerIndex * 12 + 3)] = 2;
			}
			this.entities[(playerIndex * 12 + 4)] += 1;
			if ((j >= 288) || (k <= -32)) {
				removeNode(playerIndex);
			}
			return;
		// Hopper that restarts from a home point. Slot 3 packs home x in its thousands and a
		// landing y below 1000. Slot 4 packs home y in its thousands and a frame count below. A
		// flash frame or a landing resets it to home and clears the frame count.
		case 38: 
			if (this.flashTimer / 3 == 1)
			{
				addNode(5, m, k, 0, 0, 0);
				this.entities[(playerIndex * 12 + 1)] = (this.entities[(playerIndex * 12 + 3)] / 1000);
				this.entities[(playerIndex * 12 + 2)] = (this.entities[(playerIndex * 12 + 4)] / 1000);
				this.entities[(playerIndex * 12 + 4)] /= 1000;
				this.entities[(playerIndex * 12 + 4)] *= 1000;
				this.entities[(playerIndex * 12 + 5)] = 0;
				return;
			}
			// Frames 0-4 rise 8 and 5-7 hold. From frame 8 it falls 8 until screen k reaches the
			// landing y, where it leaves a type-5 slot that tests tryHitPlayer.
			if (this.entities[(playerIndex * 12 + 4)] % 1000 < 5)
			{
				this.entities[(playerIndex * 12 + 2)] -= 8;
			}
			else if (this.entities[(playerIndex * 12 + 4)] % 1000 >= 8)
			{
				this.entities[(playerIndex * 12 + 2)] += 8;
				if (k >= this.entities[(playerIndex * 12 + 3)] % 1000)
				{
					addNode(5, m, k, 0, 1, 0);
					this.entities[(playerIndex * 12 + 1)] = (this.entities[(playerIndex * 12 + 3)] / 1000);
					this.entities[(playerIndex * 12 + 2)] = (this.entities[(playerIndex * 12 + 4)] / 1000);
					this.entities[(playerIndex * 12 + 4)] /= 1000;
					this.entities[(playerIndex * 12 + 4)] *= 1000;
					this.entities[(playerIndex * 12 + 5)] = 0;
					return;
				}
			}
			// Forward drift slows with the frame count f as 4 - f/12 - f/16: f 0 gives 4, f 12
			// gives 3, f 16 gives 2 and f 24 gives 1.
			this.entities[(playerIndex * 12 + 1)] += 4 - this.entities[(playerIndex * 12 + 4)] % 1000 / 12 - this.entities[(playerIndex * 12 + 4)] % 1000 / 16;
			this.entities[(playerIndex * 12 + 4)] += 1;
			this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 4);
			if (j <= -8) {
				removeNode(playerIndex);
			}
			return;
		// Large walker that stops at screen x 136 to fire. It walks left 4 per frame while right
		// of 136, after 210 frames stopped (slot 4's low digits), or when layerStates[1] is more
		// than 32 pixels to its right. The stop is an equality test, so x must reach 136 exactly
		// in steps of 4.
		case 39: 
			if ((j > 136) || (this.entities[(playerIndex * 12 + 4)] % 10000 >= 210) || (j < this.layerStates[this.activePlayer][1] - 32)) {
				this.entities[(playerIndex * 12 + 1)] -= 4;
				setSequence(playerIndex, 0);
				// Sequence 1 is set at 140, replacing the 0 just set, one step before it stops.
				if (j == 140) {
					setSequence(playerIndex, 1);
				}
			}
			else if (j == 136)
			{
				this.entities[(playerIndex * 12 + 4)] += 1;
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 50);
				if ((this.layerStates[this.activePlayer][3] < 6) && (
					(this.entities[(playerIndex * 12 + 5)] == 20) || (this.entities[(playerIndex * 12 + 5)] == 25) || (this.entities[(playerIndex * 12 + 5)] == 30)))
				{
					int angle;
					int i = 0;
					int shotDirection = -1;
					// Aims with three poses in slot 3's last two digits, as type 11 does. Shots
					// are type 67 in directions 8, 9 or 11, from the point getCurrentBounds gives.
					if (((angle = (angleTo(j + 22, k + 16) + 48) % 64) >= 24) && (angle < 33))
					{
						if (((i = 0 - this.entities[(playerIndex * 12 + 3)] % 100) > -2) && (i < 2)) {
							shotDirection = 8;
						}
					}
					else if ((angle >= 33) && (angle < 38))
					{
						if (((i = 1 - this.entities[(playerIndex * 12 + 3)] % 100) > -2) && (i < 2)) {
							shotDirection = 9;
						}
					}
					else if (((angle >= 38) && (angle <= 48)) && 
						((i = 2 - this.entities[(playerIndex * 12 + 3)] % 100) > -2) && (i < 2)) {
						shotDirection = 11;
					}
					if (i > 0) {
						this.entities[(playerIndex * 12 + 3)] += 1;
					} else if (i < 0) {
						this.entities[(playerIndex * 12 + 3)] -= 1;
					}
					setSequence(playerIndex, 1 + this.entities[(playerIndex * 12 + 3)]);
					if (shotDirection != -1)
					{
						int[] bounds = new int[4];
						getCurrentBounds(bounds, playerIndex, m + 47, worldY + 70, 0, 1);
						addNode(67, bounds[0], bounds[1], shotDirection, 0, 0);
					}
				}
			}
			// Damage counts only while j is within -80..232: 10000 per hit and 50000 per flash
			// frame. Fifty ten-thousands destroys it for 2000. On each frame where that count is a
			// non-zero multiple of 40, slot 3 gains 100, which leaves the pose digits unchanged.
			if ((j > -80) && (j <= 232))
			{
				if (hitTestSpritesFx(m + 8, k + 8, 80, 56, true) >= 0) {
					this.entities[(playerIndex * 12 + 4)] += 10000;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(playerIndex * 12 + 4)] += 50000;
				}
				if (this.entities[(playerIndex * 12 + 4)] / 10000 >= 50)
				{
					scatterSprites(8, m + 16, worldY + 16, 80, 40, 1);
					startFade(1, 8, 2);
					this.score += 2000;
					removeNode(playerIndex);
					return;
				}
				if ((this.entities[(playerIndex * 12 + 4)] / 10000 % 40 == 0) && (this.entities[(playerIndex * 12 + 4)] / 10000 != 0)) {
					this.entities[(playerIndex * 12 + 3)] += 100;
				}
			}
			tryHitPlayer(j + 8, k + 8, 80, 56, true);
			if (j <= -96) {
				removeNode(playerIndex);
			}
			return;
		// Relocating target. Slot 3 is a 120-frame timer that this case holds at 30 and at 118.
		// Slot 4 packs a position index in its tens and shots fired in its units, and slot 5 is
		// damage.
		case 40: 
			if ((this.entities[(playerIndex * 12 + 3)] != 30) && (this.entities[(playerIndex * 12 + 3)] != 118)) {
				this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 120);
			}
			// At timer 0 the units lose 8 and the tens gain 1, since eight shots are fired per
			// cycle (at 40, 50, ... 110). The tens pick one of 4 columns 36 apart from scrollX +
			// 64 and one of 3 rows 32 apart from y 28. With slot 4 = 8, it moves to index 1: x
			// scrollX + 100, y 60.
			if (this.entities[(playerIndex * 12 + 3)] == 0)
			{
				this.entities[(playerIndex * 12 + 4)] += 10;
				this.entities[(playerIndex * 12 + 4)] -= 8;
				this.entities[(playerIndex * 12 + 1)] = (this.scrollX + 64 + this.entities[(playerIndex * 12 + 4)] / 10 % 4 * 36);
				this.entities[(playerIndex * 12 + 2)] = (28 + this.entities[(playerIndex * 12 + 4)] / 10 % 3 * 32);
			}
			tryHitPlayer(j - 16, k - 12, 32, 32, true);
			if (this.entities[(playerIndex * 12 + 3)] >= 40)
			{
				// Every 10 frames from 40, it drops a type-41 shot straight down at speed 16. It
				// also sends a type-42 crawler out 38 pixels to one side, alternating sides with
				// the parity of the shot count.
				if ((this.entities[(playerIndex * 12 + 3)] % 10 == 0) && (this.entities[(playerIndex * 12 + 4)] % 10 < 8))
				{
					addNode(41, m, k, 12, 0, 16);
					addNode(42, m + (1 - (this.entities[(playerIndex * 12 + 4)] % 10 % 2 << 1)) * 38, k + 10, this.entities[(playerIndex * 12 + 4)] % 10 % 2, this.entities[(playerIndex * 12 + 4)] % 10 % 2, 0);
					this.entities[(playerIndex * 12 + 4)] += 1;
				}
				if (hitTestSpritesFx(m - 24, k - 16, 48, 48, true) >= 0) {
					this.entities[(playerIndex * 12 + 5)] += 1;
				}
				if (this.flashTimer / 3 == 1) {
					this.entities[(playerIndex * 12 + 5)] += 5;
				}
				// At 35 damage it scatters sprites, fades and sets ending.
				if (this.entities[(playerIndex * 12 + 5)] >= 35)
				{
					scatterSprites(16, m - 40, k - 20, 80, 80, 0);
					this.score += 10000;
					this.ending = true;
					this.bonusCount2 = 0;
					startFade(-2, 10, 2);
				}
			}
			return;
		// Same flight as type 28, but always shootable. It bursts when shot, scoring 200, or on
		// reaching k 160.
		case 41: 
			{
				this.entities[(playerIndex * 12 + 1)] += this.entities[(playerIndex * 12 + 5)] * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
				this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 5)] * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
				if ((tryHitPlayer(j - 2, k - 2, 5, 5, true)) && (this.entities[(playerIndex * 12 + 4)] == 1000)) {
					removeNode(playerIndex);
				}
				int hitIndex;
				if (((hitIndex = hitTestSpritesFx(m - 6, k - 6, 12, 12, true)) >= 0) || (k >= 160))
				{
					addNode(6, m, worldY, 0, 0, 0);
					removeNode(playerIndex);
					if (hitIndex >= 0) {
						this.score += 200;
					}
				}
				if ((j < 0) || (j > 240) || (k > 240)) {
					removeNode(playerIndex);
				}
				return;
			}
		// Crawler whose slot 3 is its side. Side 0 runs right to scrollX + 212 and side 1 runs
		// left to scrollX + 20; both then descend 4 per frame to y 168. There, slot 4 - (side + 1)
		// turns side 0 left and side 1 right. The stop test needs the other side, so it runs
		// off-screen.
		case 42: 
			this.entities[(playerIndex * 12 + 5)] += 1;
			if (this.entities[(playerIndex * 12 + 4)] == 0)
			{
				this.entities[(playerIndex * 12 + 1)] += 4;
				if ((this.entities[(playerIndex * 12 + 1)] >= 212 + this.scrollX) && (this.entities[(playerIndex * 12 + 3)] == 0))
				{
					this.entities[(playerIndex * 12 + 1)] = (212 + this.scrollX);
					this.entities[(playerIndex * 12 + 4)] = 2;
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 2)
			{
				this.entities[(playerIndex * 12 + 2)] += 4;
				if (this.entities[(playerIndex * 12 + 2)] >= 168)
				{
					this.entities[(playerIndex * 12 + 2)] = 168;
					this.entities[(playerIndex * 12 + 4)] -= this.entities[(playerIndex * 12 + 3)] + 1;
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 1)
			{
				this.entities[(playerIndex * 12 + 1)] -= 4;
				if ((this.entities[(playerIndex * 12 + 1)] <= 20 + this.scrollX) && (this.entities[(playerIndex * 12 + 3)] == 1))
				{
					this.entities[(playerIndex * 12 + 1)] = (20 + this.scrollX);
					this.entities[(playerIndex * 12 + 4)] = 2;
				}
			}
			tryHitPlayer(j - 8, k - 8, 16, 16, true);
			if (hitTestSpritesFx(m - 8, k - 8, 16, 16, true) >= 0)
			{
				this.score += 200;
				addNode(6, m, k, 0, 0, 0);
				removeNode(playerIndex);
			}
			if ((j <= -12) || (j >= 252)) {
				removeNode(playerIndex);
			}
			return;
		// Extending hazard. Slot 3 packs a reach in its hundreds and a trigger in its last two
		// digits. When idle and animFrame2 matches the trigger, it extends one 16-pixel step per
		// frame up to reach - 1, then retracts to 0. With 405 it starts at animFrame2 5 and
		// reaches 3 steps, 48 pixels.
		case 43: 
			tryHitPlayer(j + 5, k + 5 + this.entities[(playerIndex * 12 + 5)] * 16, 6, 6, true);
			if ((this.entities[(playerIndex * 12 + 3)] % 100 == this.animFrame2) && (this.entities[(playerIndex * 12 + 4)] == 0)) {
				this.entities[(playerIndex * 12 + 4)] = 1;
			}
			if (this.entities[(playerIndex * 12 + 4)] == 1)
			{
				this.entities[(playerIndex * 12 + 5)] += 1;
				if (this.entities[(playerIndex * 12 + 5)] == this.entities[(playerIndex * 12 + 3)] / 100 - 1) {
					this.entities[(playerIndex * 12 + 4)] = 2;
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 2)
			{
				this.entities[(playerIndex * 12 + 5)] -= 1;
				if (this.entities[(playerIndex * 12 + 5)] == 0) {
					this.entities[(playerIndex * 12 + 4)] = 0;
				}
			}
			if (j <= -16) {
				removeNode(playerIndex);
			}
			return;
		// Platform. Slot 3 packs the mode in its units (1 run left, 0 shuttle, 2 run and sink), an
		// x in slot3 % 100000 / 10 and another in slot3 / 100000; 6401600 shuttles between 64 and
		// 160. Slot 4 records whether hitTestSpritesSilent finds contact with its top.
		case 44: 
			if (this.entities[(playerIndex * 12 + 3)] % 10 == 1)
			{
				if (hitTestSpritesSilent(j - 8, k, 16, 8)) {
					this.entities[(playerIndex * 12 + 4)] = 1;
				} else {
					this.entities[(playerIndex * 12 + 4)] = 0;
				}
				if (this.entities[(playerIndex * 12 + 4)] == 1) {
					this.layerStates[this.activePlayer][12] = 1;
				}
				// Mode 1 always moves left 4, writing 1 to layerStates[12] while touched. It
				// bursts once its world x reaches the x in slot3 % 100000 / 10.
				this.entities[(playerIndex * 12 + 5)] = 11;
				this.entities[(playerIndex * 12 + 1)] -= 4;
				if (m <= this.entities[(playerIndex * 12 + 3)] % 100000 / 10)
				{
					addNode(6, m, k + 12, 0, 0, 1);
					removeNode(playerIndex);
					return;
				}
				if (j <= -16)
				{
					removeNode(playerIndex);
					return;
				}
			}
			else if (this.entities[(playerIndex * 12 + 3)] % 10 % 2 == 0)
			{
				if (hitTestSpritesSilent(j - 8, k, 16, 8))
				{
					this.entities[(playerIndex * 12 + 4)] = 1;
					// Touching an even-mode platform sets slot 5 to 10 plus its direction bit. A
					// platform spawned with slot 5 under 10 therefore stays still until first
					// touched.
					this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] & 0x1) + 10);
				}
				else
				{
					this.entities[(playerIndex * 12 + 4)] = 0;
				}
				if (this.entities[(playerIndex * 12 + 5)] / 10 == 1) {
					if (this.entities[(playerIndex * 12 + 3)] % 10 == 0)
					{
						// Shuttle: direction 0 moves right and writes 0 to layerStates[12] while
						// touched; direction 1 moves left and writes 1. The turning points are the
						// two packed x values.
						if (this.entities[(playerIndex * 12 + 5)] % 10 == 0)
						{
							if (this.entities[(playerIndex * 12 + 4)] == 1) {
								this.layerStates[this.activePlayer][12] = 0;
							}
							this.entities[(playerIndex * 12 + 1)] += 4;
							if (m >= this.entities[(playerIndex * 12 + 3)] % 100000 / 10) {
								this.entities[(playerIndex * 12 + 5)] = 11;
							}
							if (j >= 256)
							{
								removeNode(playerIndex);
								return;
							}
						}
						else if (this.entities[(playerIndex * 12 + 5)] % 10 == 1)
						{
							if (this.entities[(playerIndex * 12 + 4)] == 1) {
								this.layerStates[this.activePlayer][12] = 1;
							}
							this.entities[(playerIndex * 12 + 1)] -= 4;
							if (m <= this.entities[(playerIndex * 12 + 3)] / 100000) {
								this.entities[(playerIndex * 12 + 5)] = 10;
							}
							if (j <= -16)
							{
								removeNode(playerIndex);
								return;
							}
						}
					}
					else if (this.entities[(playerIndex * 12 + 3)] % 10 == 2)
					{
						// Mode 2 moves right, and once past its packed x it also sinks 4 per frame
						// until off-screen.
						if (this.entities[(playerIndex * 12 + 4)] == 1) {
							this.layerStates[this.activePlayer][12] = 0;
						}
						this.entities[(playerIndex * 12 + 1)] += 4;
						if (m >= this.entities[(playerIndex * 12 + 3)] % 100000 / 10) {
							this.entities[(playerIndex * 12 + 2)] += 4;
						}
						if ((j >= 256) || (k >= 240))
						{
							removeNode(playerIndex);
							return;
						}
					}
				}
			}
			// Touching either 8-pixel box below it, while layerStates[9] is under 30 and [7] is 1,
			// destroys it for 500. When the first box hits, the second tryHitPlayer is not called.
			if ((((tryHitPlayer(j - 12, k + 16, 8, 8, true)) || (tryHitPlayer(j + 4, k + 16, 8, 8, true))) && 
				(this.layerStates[this.activePlayer][9] < 30)) && (this.layerStates[this.activePlayer][7] == 1))
			{
				addNode(6, m, k + 12, 0, 0, 1);
				this.score += 500;
				removeNode(playerIndex);
				return;
			}
			if (hitTestSpritesFx(m - 15, k - 2, 30, 25, true) >= 0)
			{
				addNode(6, m, k + 12, 0, 0, 1);
				this.score += 500;
				removeNode(playerIndex);
				return;
			}
			return;
		// Growing pillar. Slot 3 packs a built flag in its hundreds, a growth mode in its tens (0
		// one cell per frame, 1 all at once) and a height in its units. Slot 4 is the height built
		// so far.
		case 45: 
			if (this.entities[(playerIndex * 12 + 3)] / 100 == 0)
			{
				if (this.entities[(playerIndex * 12 + 3)] % 100 / 10 == 0)
				{
					this.entities[(playerIndex * 12 + 4)] += 1;
					if (this.entities[(playerIndex * 12 + 4)] == this.entities[(playerIndex * 12 + 3)] % 10) {
						this.entities[(playerIndex * 12 + 3)] += 100;
					}
				}
				else if (this.entities[(playerIndex * 12 + 3)] % 100 / 10 == 1)
				{
					this.entities[(playerIndex * 12 + 4)] = (this.entities[(playerIndex * 12 + 3)] % 10);
					this.entities[(playerIndex * 12 + 3)] += 100;
				}
				// Until built, cells from the base upward are set to 2 at column (scrollX + j)/16,
				// row k/16 - i. With scrollX + j = 480, k = 160 and i = 2 that is 30*15 + 10 - 2 =
				// 458. Value 2 is also what type 16 treats as blocking.
				for (int i = 0; i < this.entities[(playerIndex * 12 + 4)]; i++) {
					this.tileMap[((this.scrollX + j) / 16 * 15 + k / 16 - i)] = 2;
				}
			}
			tryHitPlayer(j - 8, k - (this.entities[(playerIndex * 12 + 4)] - 1) * 16, 24, (this.entities[(playerIndex * 12 + 4)] - 1) * 16, true);
			// Twelve hits destroy it. That gives 3 bursts, plus one for heights of 7 or more, sets
			// the base cell to 1, clears the cells above and scores 500.
			if (hitTestSpritesFx(m - 16, k - (this.entities[(playerIndex * 12 + 4)] - 1) * 16, 32, (this.entities[(playerIndex * 12 + 4)] - 1) * 16, true) >= 0)
			{
				this.entities[(playerIndex * 12 + 5)] += 1;
				if (this.entities[(playerIndex * 12 + 5)] == 12)
				{
					for (int i = 0; i < 3 + this.entities[(playerIndex * 12 + 3)] % 10 / 7; i++) {
						addNode(6, m, k - i * 32, 0, 0, 0);
					}
					for (int i = 0; i < this.entities[(playerIndex * 12 + 3)] % 10; i++) {
						if (i == 0) {
							this.tileMap[((this.scrollX + j) / 16 * 15 + k / 16 - i)] = 1;
						} else {
							this.tileMap[((this.scrollX + j) / 16 * 15 + k / 16 - i)] = 0;
						}
					}
					this.score += 500;
					removeNode(playerIndex);
				}
			}
			if (j <= -16) {
				removeNode(playerIndex);
			}
			return;
		// Hatch active only while bossState is 1. Slot 4 runs a 120-frame cycle, and slot 3's last
		// two digits give the opening frame. Slot 5 is 1 the frame before, 2 while open for 26
		// frames, 1 on the last and 0 otherwise. On opening it lobs a type-22 with x speed -1..-4
		// and y speed -24.
		case 46: 
			if (this.bossState == 1)
			{
				this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 120);
				if (this.entities[(playerIndex * 12 + 4)] == this.entities[(playerIndex * 12 + 3)] % 100)
				{
					addNode(22, m, worldY, 0, -1 * (1 + Math.abs(this.random.nextInt()) % 4), -24);
				}
				else if (this.entities[(playerIndex * 12 + 4)] == this.entities[(playerIndex * 12 + 3)] % 100 - 1)
				{
					this.entities[(playerIndex * 12 + 5)] = 1;
				}
				else
				{
					this.entities[(playerIndex * 12 + 5)] = 0;
				}
				if ((this.entities[(playerIndex * 12 + 4)] >= this.entities[(playerIndex * 12 + 3)] % 100) && (this.entities[(playerIndex * 12 + 4)] <= this.entities[(playerIndex * 12 + 3)] % 100 + 25))
				{
					this.entities[(playerIndex * 12 + 5)] = 2;
					if (this.entities[(playerIndex * 12 + 4)] == this.entities[(playerIndex * 12 + 3)] % 100 + 25) {
						this.entities[(playerIndex * 12 + 5)] = 1;
					}
					// It takes hits only while open: 100 each, and 500 per flash frame. Ten
					// hundreds destroys it for 2000.
					if (hitTestSpritesFx(m - 9, k - 9, 18, 18, true) >= 0) {
						this.entities[(playerIndex * 12 + 3)] += 100;
					}
					if (this.flashTimer / 3 == 1) {
						this.entities[(playerIndex * 12 + 3)] += 500;
					}
					if (this.entities[(playerIndex * 12 + 3)] / 100 >= 10)
					{
						addNode(6, m, k, 0, 0, 1);
						this.score += 2000;
						removeNode(playerIndex);
						return;
					}
				}
			}
			return;
		// Every 180 frames, on frame 40, sends four right-facing type-0 walkers in from 12 to 48
		// pixels left of scrollX at y 176. Twenty damage sets ending.
		case 47: 
			this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 180);
			if (this.entities[(playerIndex * 12 + 4)] == 40)
			{
				addNode(0, this.scrollX - 12, 176, 0, 1, 0);
				addNode(0, this.scrollX - 24, 176, 0, 1, 0);
				addNode(0, this.scrollX - 36, 176, 0, 1, 0);
				addNode(0, this.scrollX - 48, 176, 0, 1, 0);
			}
			if (hitTestSpritesFx(m, k, 32, 32, true) >= 0) {
				this.entities[(playerIndex * 12 + 5)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 5)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 5)] >= 20)
			{
				this.score += 10000;
				this.ending = true;
				this.bonusCount2 = 0;
				scatterSprites(8, m, k, 48, 80, 1);
			}
			return;
		// Formation spawner. Slot 3 counts frames, slot 4 selects a row of pattern and slot 5 is
		// the next entry to emit.
		case 49: 
			{
				int limit = 100;
				// each entry: spawn time in the high 16 bits, column in the low 16 bits
				int[][] pattern = { { 3276800, 3276801, 3276802, 3276803, 3276804 }, { 3276800, 3801089, 4325378, 4849667, 5373956 }, { 3276804, 3801091, 4325378, 4849665, 5373952 }, { 3276802, 4325377, 4325379, 5373952, 5373956 }, { 3276800, 3276804, 4325379, 4325377, 5373954 } };
				// After frame 100 the counter restarts and a random row is chosen. Slot 4 must
				// already hold a row index 0-4 on earlier calls, because the table is read before
				// any restart.
				if (this.entities[(playerIndex * 12 + 3)] > limit)
				{
					this.entities[(playerIndex * 12 + 3)] = 0;
					int i = Math.abs(this.random.nextInt()) % 5;
					this.entities[(playerIndex * 12 + 4)] = i;
					this.entities[(playerIndex * 12 + 5)] = 0;
				}
				// Emits, in order, every entry whose time has come, and stops at the first one
				// still to come, so each row must be sorted by time. An entry of (60 << 16) | 3
				// would emit at frame 60 in column 3.
				if (this.entities[(playerIndex * 12 + 5)] < pattern[this.entities[(playerIndex * 12 + 4)]].length) {
					do
					{
						if (this.entities[(playerIndex * 12 + 3)] < (pattern[this.entities[(playerIndex * 12 + 4)]][this.entities[(playerIndex * 12 + 5)]] >> 16 & 0xFFFF)) {
							break;
						}
						int column = pattern[this.entities[(playerIndex * 12 + 4)]][this.entities[(playerIndex * 12 + 5)]] & 0xFFFF;
						// Positions are shifted into 8-bit fixed point for type 50: x is (x + 6 +
						// 12*column) << 8 and y is (y + 7) << 8, so columns are 12 pixels apart.
						addNode(50, this.entities[(playerIndex * 12 + 1)] + 6 + 12 * column << 8, this.entities[(playerIndex * 12 + 2)] + 7 << 8, column, 0, 0);
						this.entities[(playerIndex * 12 + 5)] += 1;
					} while (this.entities[(playerIndex * 12 + 5)] < pattern[this.entities[(playerIndex * 12 + 4)]].length);
				}
				this.entities[(playerIndex * 12 + 3)] += 1;
				return;
			}
		// Falling bomb in 8-bit fixed point. y grows by 512 (2 pixels) per frame. Columns 0 and 1
		// drift left by 384 and 194, columns 3 and 4 drift right by the same, and column 2 falls
		// straight.
		case 50: 
			{
				int speed = 512;
				this.entities[(playerIndex * 12 + 2)] += speed;
				switch (this.entities[(playerIndex * 12 + 3)])
				{
				case 0: 
					this.entities[(playerIndex * 12 + 1)] -= speed * 75 / 100;
					break;
				case 1: 
					this.entities[(playerIndex * 12 + 1)] -= speed * 38 / 100;
					break;
				case 3: 
					this.entities[(playerIndex * 12 + 1)] += speed * 38 / 100;
					break;
				case 4: 
					this.entities[(playerIndex * 12 + 1)] += speed * 75 / 100;
					break;
				default:
					break;
				}
				// Slot 4 is a depth band taken from the pixel y: under 130, under 151, under 168,
				// or beyond.
				if (this.entities[(playerIndex * 12 + 2)] >> 8 < 130) {
					this.entities[(playerIndex * 12 + 4)] = 0;
				} else if (this.entities[(playerIndex * 12 + 2)] >> 8 < 151) {
					this.entities[(playerIndex * 12 + 4)] = 1;
				} else if (this.entities[(playerIndex * 12 + 2)] >> 8 < 168) {
					this.entities[(playerIndex * 12 + 4)] = 2;
				} else {
					this.entities[(playerIndex * 12 + 4)] = 3;
				}
				// Three hits from hitTestGroundSprites destroy it. From pixel y 170 it calls
				// checkHitPlayer, and it is removed past 220.
				if (hitTestGroundSprites((this.entities[(playerIndex * 12 + 1)] >> 8) - 12, (this.entities[(playerIndex * 12 + 2)] >> 8) - 10, 24, 14, true) >= 0)
				{
					this.entities[(playerIndex * 12 + 5)] += 1;
					if (this.entities[(playerIndex * 12 + 5)] >= 3)
					{
						addNode(6, this.entities[(playerIndex * 12 + 1)] >> 8, (this.entities[(playerIndex * 12 + 2)] >> 8) - 5, 0, 0, 0);
						removeNode(playerIndex);
					}
				}
				if (this.entities[(playerIndex * 12 + 2)] >> 8 >= 170) {
					checkHitPlayer((this.entities[(playerIndex * 12 + 1)] >> 8) - 10, (this.entities[(playerIndex * 12 + 2)] >> 8) - 5, 20, 5, true);
				}
				if (this.entities[(playerIndex * 12 + 2)] >> 8 > 220) {
					removeNode(playerIndex);
				}
				return;
			}
		// Core. A slot 3 of -1 marks it defeated, and it then stays in its slot doing nothing.
		// Slot 4 warms up to 30 and stops, so only a core spawned above 30 (type 62 uses 31) takes
		// hits at once. Others take hits only while scrollX equals 16 + stage/3*12.
		case 52: 
			if (this.entities[(playerIndex * 12 + 3)] > -1)
			{
				if (this.entities[(playerIndex * 12 + 4)] < 30) {
					this.entities[(playerIndex * 12 + 4)] += 1;
				}
				if ((this.entities[(playerIndex * 12 + 4)] > 30) || (this.scrollX == 16 + this.stage / 3 * 12))
				{
					if (hitTestSpritesFx(m - 6, worldY - 6, 12, 12, true) >= 0) {
						this.entities[(playerIndex * 12 + 5)] += 1;
					}
					if (this.flashTimer / 3 == 1) {
						this.entities[(playerIndex * 12 + 5)] += 5;
					}
					// Damage must exceed 12 + 12*(scrollX / base); with scrollX equal to the base
					// that is 24, so 25 hits.
					if (this.entities[(playerIndex * 12 + 5)] > 12 + this.scrollX / (16 + this.stage / 3 * 12) * 12)
					{
						addNode(6, m, worldY, 0, 0, 0);
						this.score += 500;
						this.bonusCount3 -= 1;
						this.bossState = 0;
						if (((this.stage == 1) && (this.bossState == 0)) || ((this.stage == 3) && (this.bonusCount3 % 100 == 0))) {
							this.pieceIndex = 1;
						}
						this.entities[(playerIndex * 12 + 3)] = -1;
						return;
					}
				}
			}
			return;
		// Core whose slot 4 warm-up stops at 15, with -1 marking defeat. It fires and takes hits
		// only while slot 4 is above 15. Every 30 frames it fires a type-16 shot in direction
		// angle/4, truncated, and nine hits defeat it for 500.
		case 53: 
			if ((this.entities[(playerIndex * 12 + 4)] > -1) && (this.entities[(playerIndex * 12 + 4)] < 15)) {
				this.entities[(playerIndex * 12 + 4)] += 1;
			}
			if (this.entities[(playerIndex * 12 + 4)] > 15)
			{
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 30);
				if (((this.layerStates[this.activePlayer][3] < 5) || (this.layerStates[this.activePlayer][3] == 8)) && (this.layerStates[this.activePlayer][9] == 30) && (this.entities[(playerIndex * 12 + 5)] == 1)) {
					int angleA = (angleTo(j, k) + 48) % 64 / 4;
					addNode(16, m, worldY + 4, angleA, 0, 0);
				}
				if (hitTestSpritesFx(m - 6, worldY - 6, 12, 12, true) >= 0)
				{
					this.entities[(playerIndex * 12 + 3)] += 1;
					if (this.entities[(playerIndex * 12 + 3)] > 8)
					{
						this.score += 500;
						addNode(6, m, worldY, 0, 0, 0);
						this.entities[(playerIndex * 12 + 4)] = -1;
						return;
					}
				}
			}
			return;
		// Part that takes hits only while slot 4 is above 20; this case halts the counter at 10.
		// The flash pulse always counts. Damage above 10 adds 1 to bossHealth, scores 500 and
		// removes it.
		case 54: 
			if (this.entities[(playerIndex * 12 + 4)] != 10) {
				this.entities[(playerIndex * 12 + 4)] += 1;
			}
			if (this.entities[(playerIndex * 12 + 4)] > 20) {
				if (hitTestSpritesFx(m - 14, worldY - 5, 28, 16, true) >= 0) {
					this.entities[(playerIndex * 12 + 5)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 5)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 5)] > 10)
			{
				this.bossHealth += 1;
				this.score += 500;
				addNode(6, m, worldY, 0, 0, 0);
				removeNode(playerIndex);
			}
			return;
		// Cannon with a 60-frame cycle that this case holds at 18 and 35. On 20 it fires three
		// type-61 shots in directions 11-13 at speed 8, with slot 4 = 1000 so they vanish on
		// contact. It takes hits on frames 20-34, and damage above 10 scores 1000.
		case 55: 
			if ((this.entities[(playerIndex * 12 + 4)] != 18) && (this.entities[(playerIndex * 12 + 4)] != 35)) {
				this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 60);
			}
			if (this.entities[(playerIndex * 12 + 4)] == 20)
			{
				addNode(61, m - 10, worldY + 5, 11, 1000, 8);
				addNode(61, m, worldY + 5, 12, 1000, 8);
				addNode(61, m + 10, worldY + 5, 13, 1000, 8);
			}
			if ((this.entities[(playerIndex * 12 + 4)] >= 20) && (this.entities[(playerIndex * 12 + 4)] < 35)) {
				if (hitTestSpritesFx(m - 14, worldY - 5, 28, 16, true) >= 0) {
					this.entities[(playerIndex * 12 + 5)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 5)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 5)] > 10)
			{
				this.score += 1000;
				addNode(6, m, worldY, 0, 0, 1);
				removeNode(playerIndex);
			}
			return;
		// Patrols between x 76 and 164 in steps of 4, so its x must stay on that grid. On frame 3
		// of each 40 it fires a type-57 shot, but only for directions 8-15 and 0; other angles
		// fire nothing. Twenty damage sets ending.
		case 56: 
			this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 3)] << 1) << 2;
			if ((this.entities[(playerIndex * 12 + 1)] == 164) || (this.entities[(playerIndex * 12 + 1)] == 76)) {
				this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 2);
			}
			this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 40);
			if ((this.layerStates[this.activePlayer][3] < 5) && (this.entities[(playerIndex * 12 + 5)] == 3))
			{
				int angle;
				if (((angle = (angleTo(j, k) + 48) % 64) >= 30) && (angle < 34)) {
					addNode(57, m, worldY + 12, 8, 0, 0);
				} else if ((angle >= 34) && (angle < 38)) {
					addNode(57, m, worldY + 12, 9, 0, 0);
				} else if ((angle >= 38) && (angle < 42)) {
					addNode(57, m, worldY + 12, 10, 0, 0);
				} else if ((angle >= 42) && (angle < 46)) {
					addNode(57, m, worldY + 12, 11, 0, 0);
				} else if ((angle >= 46) && (angle < 50)) {
					addNode(57, m, worldY + 12, 12, 0, 0);
				} else if ((angle >= 50) && (angle < 54)) {
					addNode(57, m, worldY + 12, 13, 0, 0);
				} else if ((angle >= 54) && (angle < 58)) {
					addNode(57, m, worldY + 12, 14, 0, 0);
				} else if ((angle >= 58) && (angle < 62)) {
					addNode(57, m, worldY + 12, 15, 0, 0);
				} else if ((angle >= 62) || (angle < 2)) {
					addNode(57, m, worldY + 12, 0, 0, 0);
				}
			}
			if (hitTestSpritesFx(m - 12, worldY - 12, 24, 24, true) >= 0) {
				this.entities[(playerIndex * 12 + 4)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 4)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 4)] >= 20)
			{
				addNode(6, m, worldY, 0, 0, 0);
				this.score += 10000;
				this.ending = true;
				this.bonusCount2 = 0;
			}
			return;
		// Shot at speed 6 along slot 3's direction, with a 4-step counter in slot 4. It can be
		// shot for 200 while on screen and is removed once it leaves.
		case 57: 
			this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 4);
			this.entities[(playerIndex * 12 + 1)] += 6 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 2)] += 6 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			if ((j > -16) && (j < 256) && (k < 256))
			{
				tryHitPlayer(j - 10, k - 10, 20, 20, true);
				if (hitTestSpritesFx(m - 12, worldY - 12, 24, 24, true) >= 0)
				{
					this.score += 200;
					addNode(6, m, worldY, 0, 0, 0);
					removeNode(playerIndex);
					return;
				}
			}
			else
			{
				removeNode(playerIndex);
			}
			return;
		// Hopping walker on a fixed lane. Slot 4 cycles 0-7, setting y to 104 at steps 0 and 4, 96
		// for steps 1-3 and 112 for steps 5-7. x moves 4 in slot 3's direction only on steps 0-4.
		case 58: 
		case 59: 
			this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 8);
			if ((this.entities[(playerIndex * 12 + 4)] >= 1) && (this.entities[(playerIndex * 12 + 4)] <= 3)) {
				this.entities[(playerIndex * 12 + 2)] = 96;
			} else if ((this.entities[(playerIndex * 12 + 4)] >= 5) && (this.entities[(playerIndex * 12 + 4)] <= 7)) {
				this.entities[(playerIndex * 12 + 2)] = 112;
			} else {
				this.entities[(playerIndex * 12 + 2)] = 104;
			}
			if (this.entities[(playerIndex * 12 + 4)] < 5) {
				this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 3)] << 1) << 2;
			}
			// Type 59 also fires on step 5 when j is within 88..152, aiming with angle/4
			// truncated.
			if (this.entities[(playerIndex * 12 + 0)] == 59) {
				if (this.entities[(playerIndex * 12 + 4)] == 5) {
					if ((this.layerStates[this.activePlayer][3] < 6) || (this.layerStates[this.activePlayer][3] == 8)) {
						if ((this.layerStates[this.activePlayer][9] == 30) && (j >= 88) && (j <= 152))
						{
							int angle = (angleTo(j, k - 11) + 48) % 64 / 4;
							addNode(16, m, worldY - 11, angle, 0, 0);
						}
					}
				}
			}
			if (hitTestSpritesFx(m - 8, worldY - 17, 16, 12, true) >= 0)
			{
				addNode(5, m, worldY - 12, 0, 0, 0);
				this.score += 500;
				// Type 58 leaves a type-7 collectible whose slot 3 is this slot 5 and whose slot 4
				// is this world x; type 7 starts its arc there on stages 1 and 3.
				if (this.entities[(playerIndex * 12 + 0)] == 58) {
					addNode(7, m, worldY - 8, this.entities[(playerIndex * 12 + 5)], m, 0);
				}
				removeNode(playerIndex);
			}
			// Each walker is removed at the far end of its lane: direction 0 at j 164, direction 1
			// at j 76.
			if ((this.entities[(playerIndex * 12 + 3)] == 0) && (j >= 164))
			{
				removeNode(playerIndex);
				return;
			}
			if ((this.entities[(playerIndex * 12 + 3)] == 1) && (j <= 76))
			{
				removeNode(playerIndex);
				return;
			}
			return;
		// Lane walker with three modes in slot 4. Mode 1 walks and fires on step 8 of a 10-frame
		// cycle. Mode 2 walks and drops a type-50 bomb at world x 96, 108, ... 144; x 120 drops
		// column (120 - 96)/12 = 2, which falls straight.
		case 60: 
			if (this.entities[(playerIndex * 12 + 4)] == 1)
			{
				this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 3)] << 1) << 2;
				this.entities[(playerIndex * 12 + 5)] = ((this.entities[(playerIndex * 12 + 5)] + 1) % 10);
				if ((this.entities[(playerIndex * 12 + 5)] == 8) && ((this.layerStates[this.activePlayer][3] < 6) || (this.layerStates[this.activePlayer][3] == 8)) && (this.layerStates[this.activePlayer][9] == 30) && (j >= 88) && (j <= 152))
				{
					int angleA = (angleTo(j, k - 11) + 48) % 64 / 4;
					addNode(16, m, worldY - 11, angleA, 0, 0);
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 2)
			{
				this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 3)] << 1) << 2;
				this.entities[(playerIndex * 12 + 5)] += 1;
				if ((m >= 96) && (m <= 144) && ((m - 96) % 12 == 0)) {
					addNode(50, m << 8, worldY << 8, (m - 96) / 12, 0, 0);
				}
			}
			else
			{
				// Other modes walk in direction slot3 % 10 until frame 16, pause until frame 20
				// (firing on 18), then divide slot 3 by 10, so 10 means right before the pause and
				// left after it. The lane-end tests compare slot 3 with 0 or 1, so they do not
				// apply while it holds two digits.
				this.entities[(playerIndex * 12 + 5)] += 1;
				if ((this.entities[(playerIndex * 12 + 5)] >= 16) && (this.entities[(playerIndex * 12 + 5)] <= 20))
				{
					if ((this.entities[(playerIndex * 12 + 5)] == 18) && ((this.layerStates[this.activePlayer][3] < 6) || (this.layerStates[this.activePlayer][3] == 8)) && (this.layerStates[this.activePlayer][9] == 30) && (j >= 88) && (j <= 152))
					{
						int angleA = (angleTo(j, k - 11) + 48) % 64 / 4;
						addNode(16, m, worldY - 11, angleA, 0, 0);
					}
					if (this.entities[(playerIndex * 12 + 5)] == 20) {
						this.entities[(playerIndex * 12 + 3)] /= 10;
					}
				}
				else
				{
					this.entities[(playerIndex * 12 + 1)] += 1 - (this.entities[(playerIndex * 12 + 3)] % 10 << 1) << 2;
				}
			}
			if (hitTestSpritesFx(m - 8, worldY - 20, 16, 16, true) >= 0)
			{
				this.score += 500;
				addNode(5, m, worldY - 12, 0, 0, 0);
				removeNode(playerIndex);
			}
			if ((this.entities[(playerIndex * 12 + 3)] == 0) && (j >= 164))
			{
				removeNode(playerIndex);
				return;
			}
			if ((this.entities[(playerIndex * 12 + 3)] == 1) && (j <= 76))
			{
				removeNode(playerIndex);
				return;
			}
			return;
		// Shell around a core. Thirty damage, 1 per hit or 5 per flash frame, replaces it with a
		// type-52 core whose slot 4 of 31 makes it vulnerable at once. Slot 4 here holds damage /
		// 10.
		case 62: 
			if (hitTestSpritesFx(m - 6, worldY - 6, 12, 12, true) >= 0) {
				this.entities[(playerIndex * 12 + 5)] += 1;
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 5)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 5)] >= 30)
			{
				addNode(52, m, worldY, 0, 31, 0);
				removeNode(playerIndex);
				return;
			}
			this.entities[(playerIndex * 12 + 4)] = (this.entities[(playerIndex * 12 + 5)] / 10);
			return;
		// Target whose shot spread follows a 76-step cycle in slot 3, while slot 4 fires on frame
		// 10 of every 80.
		case 63: 
			this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 76);
			this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 80);
			if ((this.entities[(playerIndex * 12 + 4)] == 10) && (this.layerStates[this.activePlayer][3] < 6) && (this.layerStates[this.activePlayer][9] == 30)) {
				// Up to step 17 it fires one shot straight down. Steps 18-37 fire a pair spreading
				// 2 pixels per step, reaching 40 either side at 37; steps 38-55 stay at 40. Steps
				// 56-75 close again by (76 - step)*2, from 40 at 56 to 2 at 75.
				if (this.entities[(playerIndex * 12 + 3)] <= 17) {
					addNode(64, m, worldY, 12, 0, 0);
				} else if ((this.entities[(playerIndex * 12 + 3)] >= 18) && (this.entities[(playerIndex * 12 + 3)] <= 37))
				{
					addNode(64, m - (this.entities[(playerIndex * 12 + 3)] - 17 << 1), worldY, 12, 0, 0);
					addNode(64, m + (this.entities[(playerIndex * 12 + 3)] - 17 << 1), worldY, 12, 0, 0);
				}
				else if ((this.entities[(playerIndex * 12 + 3)] >= 38) && (this.entities[(playerIndex * 12 + 3)] <= 55))
				{
					addNode(64, m - 40, worldY, 12, 0, 0);
					addNode(64, m + 40, worldY, 12, 0, 0);
				}
				else if (this.entities[(playerIndex * 12 + 3)] >= 56)
				{
					addNode(64, m - (76 - this.entities[(playerIndex * 12 + 3)] << 1), worldY, 12, 0, 0);
					addNode(64, m + (76 - this.entities[(playerIndex * 12 + 3)] << 1), worldY, 12, 0, 0);
				}
			}
			// Hits count only while the spread step is 17 or less. At 20 damage it scores 5000 and
			// takes 10 from bossHealth, and it sets ending when that reaches exactly 0.
			if (this.entities[(playerIndex * 12 + 3)] <= 17)
			{
				if (hitTestSpritesFx(m - 12, worldY - 12, 24, 24, true) >= 0) {
					this.entities[(playerIndex * 12 + 5)] += 1;
				}
			}
			if (this.flashTimer / 3 == 1) {
				this.entities[(playerIndex * 12 + 5)] += 5;
			}
			if (this.entities[(playerIndex * 12 + 5)] >= 20)
			{
				addNode(6, m, worldY, 0, 0, 0);
				this.score += 5000;
				this.bossHealth -= 10;
				if (this.bossHealth == 0)
				{
					this.ending = true;
					this.bonusCount2 = 0;
				}
				removeNode(playerIndex);
			}
			return;
		// Homing shot at speed 8. On step 5 of each 10, or at random one frame in four, it finds
		// the target direction and turns one step toward it. It turns only if the target is within
		// two steps, so current 12 with target 14 becomes 13.
		case 64: 
			this.entities[(playerIndex * 12 + 1)] += 8 * this.sineTable[((4 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 2)] += 8 * this.sineTable[((8 + this.entities[(playerIndex * 12 + 3)]) % 16)] / 256;
			this.entities[(playerIndex * 12 + 4)] = ((this.entities[(playerIndex * 12 + 4)] + 1) % 10);
			if (((this.entities[(playerIndex * 12 + 4)] == 5) || (Math.abs(this.random.nextInt()) % 4 == 0)) && (this.layerStates[this.activePlayer][3] < 6) && (this.layerStates[this.activePlayer][9] == 30))
			{
				this.entities[(playerIndex * 12 + 5)] = ((angleTo(j, k) + 48) % 64 / 4);
				int delta;
				if (((delta = wrapDelta(this.entities[(playerIndex * 12 + 3)], this.entities[(playerIndex * 12 + 5)], 16)) > -3) && (delta < 3)) {
					if (delta > 0) {
						this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 1) % 16);
					} else if (delta < 0) {
						this.entities[(playerIndex * 12 + 3)] = ((this.entities[(playerIndex * 12 + 3)] + 15) % 16);
					}
				}
			}
			tryHitPlayer(j - 4, k - 4, 8, 8, true);
			if (hitTestSpritesFx(m - 7, worldY - 7, 14, 14, true) >= 0)
			{
				this.score += 200;
				addNode(6, m, worldY, 0, 0, 0);
				removeNode(playerIndex);
			}
			if ((j > -8) && (j < 248) && (k > -8) && (k < 248)) {
				return;
			}
			removeNode(playerIndex);
			return;
		// Walker that moves until within screen x 40..200 and close to layerStates[1]: 60 pixels
		// while k is under 177, or 20 from 177 on, because k/177 becomes 1. It then stands for 61
		// frames, firing type-16 shots at 0, 30 and 60, and walks on. Its spawns and hit box use
		// screen-relative j and k.
		case 71: 
			if (this.entities[(playerIndex * 12 + 4)] == 0)
			{
				if ((j >= 40) && (j <= 200) && (Math.abs(j - this.layerStates[this.activePlayer][1]) <= 60 - k / 177 * 40)) {
					this.entities[(playerIndex * 12 + 4)] = 1;
				} else {
					this.entities[(playerIndex * 12 + 1)] += 1 - 2 * this.entities[(playerIndex * 12 + 3)] << 2;
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 1)
			{
				if ((this.entities[(playerIndex * 12 + 5)] % 30 == 0) && (this.layerStates[this.activePlayer][3] < 5) && (this.layerStates[this.activePlayer][9] == 30)) {
					int angle;
					if (((angle = (angleTo(j, k) + 48) % 64) >= 2) && (angle < 6)) {
						addNode(16, j, k - 17, 1, 0, 0);
					} else if ((angle >= 6) && (angle < 10)) {
						addNode(16, j, k - 17, 2, 0, 0);
					} else if ((angle >= 10) && (angle < 14)) {
						addNode(16, j, k - 17, 3, 0, 0);
					} else if ((angle >= 14) && (angle < 16)) {
						addNode(16, j, k - 17, 4, 0, 0);
					} else if ((angle >= 16) && (angle < 18)) {
						addNode(16, j, k - 17, 4, 0, 0);
					} else if ((angle >= 18) && (angle < 22)) {
						addNode(16, j, k - 17, 5, 0, 0);
					} else if ((angle >= 22) && (angle < 26)) {
						addNode(16, j, k - 17, 6, 0, 0);
					} else if ((angle >= 26) && (angle < 30)) {
						addNode(16, j, k - 17, 7, 0, 0);
					} else if ((angle >= 30) && (angle < 34)) {
						addNode(16, j, k - 17, 8, 0, 0);
					} else if ((angle >= 34) && (angle < 38)) {
						addNode(16, j, k - 17, 9, 0, 0);
					} else if ((angle >= 38) && (angle < 42)) {
						addNode(16, j, k - 17, 10, 0, 0);
					} else if ((angle >= 42) && (angle < 46)) {
						addNode(16, j, k - 17, 11, 0, 0);
					} else if ((angle >= 46) && (angle <= 48)) {
						addNode(16, j, k - 17, 12, 0, 0);
					} else if ((angle > 48) && (angle < 50)) {
						addNode(16, j, k - 17, 12, 0, 0);
					} else if ((angle >= 50) && (angle < 54)) {
						addNode(16, j, k - 17, 13, 0, 0);
					} else if ((angle >= 54) && (angle < 58)) {
						addNode(16, j, k - 17, 14, 0, 0);
					} else if ((angle >= 58) && (angle < 62)) {
						addNode(16, j, k - 17, 15, 0, 0);
					} else if ((angle >= 62) || (angle < 2)) {
						addNode(16, j, k - 17, 0, 0, 0);
					}
				}
				this.entities[(playerIndex * 12 + 5)] += 1;
				if (this.entities[(playerIndex * 12 + 5)] > 60) {
					this.entities[(playerIndex * 12 + 4)] = 2;
				}
			}
			else if (this.entities[(playerIndex * 12 + 4)] == 2)
			{
				this.entities[(playerIndex * 12 + 1)] += 1 - 2 * this.entities[(playerIndex * 12 + 3)] << 2;
			}
			if (hitTestSpritesFx(j - 7, k - 26, 14, 26, true) >= 0)
			{
				addNode(5, j, k - 13, 0, 0, 0);
				removeNode(playerIndex);
			}
			if ((j < 0) || (j > 240)) {
				removeNode(playerIndex);
			}
			return;
		// Jumper. Like type 71 it walks until close: 40 pixels, or 20 from k 177. It then winds up
		// through two 4-frame states and leaps 1 pixel per frame sideways, with y speed starting
		// at -10 and rising 2 per frame, so it climbs 10 + 8 + 6 + 4 + 2 = 30 pixels before
		// falling. The leap uses a larger hit box and calls tryHitPlayer.
		case 72: 
			{
				if (this.entities[(playerIndex * 12 + 4)] == 0)
				{
					if ((j >= 40) && (j <= 200) && (Math.abs(j - this.layerStates[this.activePlayer][1]) <= 40 - k / 177 * 20)) {
						this.entities[(playerIndex * 12 + 4)] = 1;
					} else {
						this.entities[(playerIndex * 12 + 1)] += 1 - 2 * this.entities[(playerIndex * 12 + 3)] << 2;
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] == 1)
				{
					this.entities[(playerIndex * 12 + 5)] += 1;
					if (this.entities[(playerIndex * 12 + 5)] > 3)
					{
						this.entities[(playerIndex * 12 + 4)] += 1;
						this.entities[(playerIndex * 12 + 5)] = 0;
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] == 2)
				{
					this.entities[(playerIndex * 12 + 5)] += 1;
					if (this.entities[(playerIndex * 12 + 5)] > 3)
					{
						this.entities[(playerIndex * 12 + 4)] += 1;
						this.entities[(playerIndex * 12 + 5)] = -10;
					}
				}
				else if (this.entities[(playerIndex * 12 + 4)] == 3)
				{
					this.entities[(playerIndex * 12 + 1)] += 1 - 2 * this.entities[(playerIndex * 12 + 3)];
					this.entities[(playerIndex * 12 + 2)] += this.entities[(playerIndex * 12 + 5)];
					this.entities[(playerIndex * 12 + 5)] += 2;
					tryHitPlayer(j - 5, k - 23, 10, 20, true);
				}
				int hitIndex;
				if (this.entities[(playerIndex * 12 + 4)] == 3) {
					hitIndex = hitTestSpritesFx(j - 20, k - 30, 40, 30, true);
				} else {
					hitIndex = hitTestSpritesFx(j - 10, k - 26, 20, 26, true);
				}
				if (hitIndex >= 0)
				{
					addNode(5, j, k - 13, 0, 0, 0);
					removeNode(playerIndex);
				}
				if (k > 280) {
					removeNode(playerIndex);
				}
				return;
			}
		// Type 73 breaks out of the switch to the same final return, leaving its slot unchanged.
		case 73:
			break;
		default:
			return;
		}
		return;
	}
}
