/*
 * Runs one play screen on a Nokia full-screen canvas: a pool of up to 15 moving objects launched
 * from the active player's position, the player's own animated sprite, and a rain or snow overlay.
 * Each frame updateActivePlayer picks the player's animation, calls updatePlayerState, then
 * updateEnemies to spawn, move, draw and cull the pool, and only then draws the player on top. The
 * pool lives in enemyState, with enemyCount kept equal to the number of active slots, and
 * per-player values live in layerStates. Stage and tileMap[scrollX] select the movement model:
 * stages 1 and 3 with a tile value below 4 use a perspective model, and every other case uses
 * direction-based motion with scrolling. initParticles must run before drawParticles with the same
 * type, because drawParticles reads positions and spacings from particleData.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

	/**
	 * Half the pixel width of a two-character sample string in font, worked out once when the
	 * object is built.
	 */
	int halfTextWidth = font.stringWidth("\u6211\u4eec") >> 1;
	Graphics screenGraphics;
	public DirectGraphics directGraphics;
	int offsetY;
	Random random;
	int animFrame2;
	boolean loadingPhase;
	int stage;
	int cursor;
	int titleY = 0;
	int activePlayer = 0;
	/**
	 * One 18-value row per player, selected by activePlayer: index 1 is x, 2 is y, 3 is the state,
	 * 5 is an 8-way direction, 8 is the launch kind (tens digit marks a faster variant), 9
	 * controls blinking, 10 visibility, 14 the frame offset and 15 the animation.
	 */
	int[][] layerStates = new int[2][18];
	/**
	 * Sixteen steps of 22.5 degrees scaled by 256, so multiplying and then dividing by 256 gives
	 * pixels; offset 4 reads as cosine and offset 8 as negated sine.
	 */
	short[] sineTable = {0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98};
	/**
	 * When zero, spawnEnemy adds nothing.
	 */
	int enabled = 1;
	int cellWidth = 7;
	byte[] mapData;
	byte[] objectMap;
	byte[] spriteData0;
	int scrollX;
	boolean bossActive;
	byte[] tileMap;
	// 15 slots of 9 values each: active flag, x, y, type, direction, sprite, frame and two more
	short[] enemyState = new short[135];
	int enemyCount;
	boolean paused = false;
	boolean bonusAwarded = false;
	/**
	 * Static, so every GameCanvas shares it, and each initParticles call replaces it.
	 */
	private static int[] particleData;
	/**
	 * Per-frame snow drift added on top of a random 0..2, so x moves -1..1 pixels and y moves 1..3
	 * rows.
	 */
	int snowDriftX = -1;
	int snowDriftY = 1;

	/**
	 * Fills the first free slot and returns after that one; nothing happens when the pool already
	 * holds 15 or enabled is 0.
	 */
	public void spawnEnemy(int x, int y, int direction, int type) {
		if (enabled != 0 && enemyCount < 15) {
			for (int slot = 0; slot < 15; slot++) {
				if (enemyState[slot * 9] == 0) {
					enemyState[slot * 9] = 1;
					enemyState[slot * 9 + 1] = (short) x;
					enemyState[slot * 9 + 2] = (short) y;
					enemyState[slot * 9 + 4] = (short) direction;
					enemyState[slot * 9 + 3] = (short) type;
					int sprite = 0;
					// The last digit of type picks the sprite; kind 2 changes sprite between the
					// perspective case and all other cases.
					switch (type % 10) {
						case 0:
							sprite = 3;
							break;
						case 1:
							sprite = 4;
							break;
						case 2:
							if (stage != 1 && stage != 3 || tileMap[scrollX] >= 4) {
								sprite = 21;
								break;
							}
							sprite = 22;
							break;
						case 3:
							sprite = 5;
							break;
						case 4:
							sprite = 4;
							break;
						default:
							break;
					}
					enemyState[slot * 9 + 5] = (short) sprite;
					enemyState[slot * 9 + 6] = 0;
					enemyState[slot * 9 + 7] = 0;
					enemyState[slot * 9 + 8] = 0;
					// In the perspective stages the start frame depends on the x band, so an
					// object launched near the screen edge starts on frame 3 and one launched in
					// the middle starts on frame 4.
					if ((sprite == 3 || sprite == 4 || sprite == 4) && (stage == 1 || stage == 3)) {
						if (x >= 44 && x <= 60 || x >= 180 && x <= 196) {
							enemyState[slot * 9 + 6] = 3;
						} else if (x > 60 && x < 95 || x > 145 && x < 180) {
							enemyState[slot * 9 + 6] = 5;
						} else if (x >= 95 && x <= 145) {
							enemyState[slot * 9 + 6] = 4;
						}
					}
					// Each successful spawn raises enemyCount by one, and every removal path
					// lowers it by one.
					enemyCount++;
					return;
				}
			}
		}
	}

	public void updateEnemies() {
		int drawn = 0;
		// Direction-based model: stored positions are world coordinates and each step moves along
		// a 16-way direction.
		if (stage != 1 && stage != 3 || tileMap[scrollX] >= 4) {
			if (!paused && !bonusAwarded) {
				int interval = 3;
				if (layerStates[activePlayer][8] % 10 == 3) {
					interval = 3;
				}
				// New launches happen only on frames where animFrame2 is a multiple of interval.
				if (animFrame2 % interval == 0) {
					int maxShots = 4;
					if (layerStates[activePlayer][8] % 10 == 1) {
						maxShots = 6;
					} else if (layerStates[activePlayer][8] % 10 == 2) {
						maxShots = 1;
					} else if (layerStates[activePlayer][8] % 10 == 3) {
						maxShots = 3;
					}
					int count = this.enemyCount;
					// Kind 4 launches up to five at a time, so dividing by 5 counts volleys
					// against maxShots rather than single objects.
					if (layerStates[activePlayer][8] % 10 == 4) {
						count = this.enemyCount / 5;
					}
					if (count < maxShots && layerStates[activePlayer][3] < 5 && !loadingPhase) {
						int kind = layerStates[activePlayer][8] % 10;
						int baseX = layerStates[activePlayer][1];
						int baseY = layerStates[activePlayer][2] + 7;
						int[] point = new int[4];
						// Launches start from the player's anchor point, and scrollX is added so
						// the stored value is in world space.
						getAnchorPoint(point, activePlayer, baseX, baseY, layerStates[activePlayer][4], 1);
						int spawnX = point[0];
						int spawnY = point[1];
						if (stage == 2) {
							spawnY += scrollX;
						} else if (stage != 1 && stage != 3) {
							spawnX += scrollX;
						}
						if (kind != 0 && kind != 1) {
							if (kind == 4) {
								// The 8-way direction is doubled into the 16-way table; the spread
								// uses d, d±1 and d±2 mod 16, with +15 and +14 standing for -1 and
								// -2.
								spawnEnemy(spawnX, spawnY, layerStates[activePlayer][5] << 1, layerStates[activePlayer][8]);
								// Checking for fewer than 14 leaves room for both members of the
								// pair, since the pool holds 15.
								if (this.enemyCount < 14) {
									spawnEnemy(spawnX, spawnY, ((layerStates[activePlayer][5] << 1) + 1) % 16, layerStates[activePlayer][8]);
									spawnEnemy(spawnX, spawnY, ((layerStates[activePlayer][5] << 1) + 15) % 16, layerStates[activePlayer][8]);
								}
								if (this.enemyCount < 14) {
									spawnEnemy(spawnX, spawnY, ((layerStates[activePlayer][5] << 1) + 2) % 16, layerStates[activePlayer][8]);
									spawnEnemy(spawnX, spawnY, ((layerStates[activePlayer][5] << 1) + 14) % 16, layerStates[activePlayer][8]);
								}
							} else if (kind == 2) {
								spawnEnemy(spawnX, spawnY, layerStates[activePlayer][5] << 1, layerStates[activePlayer][8]);
							} else if (kind == 3) {
								spawnEnemy(spawnX + 0 * sineTable[(4 + (layerStates[activePlayer][5] << 1)) % 16] / 256,
										spawnY + 0 * sineTable[(8 + (layerStates[activePlayer][5] << 1)) % 16] / 256, layerStates[activePlayer][5] << 1, layerStates[activePlayer][8]);
							}
						} else {
							spawnEnemy(spawnX, spawnY, layerStates[activePlayer][5] << 1, layerStates[activePlayer][8]);
						}
					}
				}
			}
			// Turns world coordinates into screen coordinates: stage 2 scrolls vertically, stages
			// 1 and 3 do not scroll, and every other stage scrolls horizontally.
			for (int slot = 0; slot < 15 && drawn < this.enemyCount; slot++) {
				if (enemyState[slot * 9] == 1) {
					int x = enemyState[slot * 9 + 1];
					int y = enemyState[slot * 9 + 2];
					if (stage == 2) {
						y = enemyState[slot * 9 + 2] - scrollX;
					} else if (stage != 1 && stage != 3) {
						x = enemyState[slot * 9 + 1] - scrollX;
					}
					if (enemyState[slot * 9 + 3] % 10 == 3) {
						// The shift binds after the additions, so the index advances 4 table steps
						// per frame and each slot is a quarter turn ahead, tracing a 16-pixel
						// circle every four frames.
						x += 16 * sineTable[(4 + (24 - animFrame2 + slot << 2)) % 16] / 256;
						y += 16 * sineTable[(8 + (24 - animFrame2 + slot << 2)) % 16] / 256;
					}
					int frame = 0;
					int transform = 0;
					switch (enemyState[slot * 9 + 3] % 10) {
						case 0:
						case 1:
						case 4:
							// Sixteen directions share five frames; directions 5 to 15 reuse
							// frames 0 to 4 with transform codes 1 to 3.
							switch (enemyState[slot * 9 + 4]) {
								case 0:
									frame = 0;
									transform = 0;
									break;
								case 1:
									frame = 1;
									transform = 0;
									break;
								case 2:
									frame = 2;
									transform = 0;
									break;
								case 3:
									frame = 3;
									transform = 0;
									break;
								case 4:
									frame = 4;
									transform = 0;
									break;
								case 5:
									frame = 3;
									transform = 1;
									break;
								case 6:
									frame = 2;
									transform = 1;
									break;
								case 7:
									frame = 1;
									transform = 1;
									break;
								case 8:
									frame = 0;
									transform = 1;
									break;
								case 9:
									frame = 1;
									transform = 3;
									break;
								case 10:
									frame = 2;
									transform = 3;
									break;
								case 11:
									frame = 3;
									transform = 3;
									break;
								case 12:
									frame = 4;
									transform = 2;
									break;
								case 13:
									frame = 3;
									transform = 2;
									break;
								case 14:
									frame = 2;
									transform = 2;
									break;
								case 15:
									frame = 1;
									transform = 2;
									break;
								default:
									break;
							}
							// setEnemyFrame is called only when the frame changes, so an unchanged
							// direction keeps its current frame.
							if (enemyState[slot * 9 + 6] != frame) {
								setEnemyFrame(slot, frame);
							}
							drawEnemy(screenGraphics, slot, x, y, transform);
							animateEnemy(slot);
							break;
						// Kind 2 does not travel: every frame it is moved back onto the player's
						// anchor and turned with the player, and it is removed once isEnemyHit
						// reports a hit.
						case 2:
							{
								int[] point = new int[4];
								getAnchorPoint(point, activePlayer, layerStates[activePlayer][1], layerStates[activePlayer][2] + 7, layerStates[activePlayer][4], 1);
								int anchorX = point[0];
								int anchorY = point[1];
								if (stage == 2) {
									anchorY += scrollX;
								} else if (stage != 1 && stage != 3) {
									anchorX += scrollX;
								}
								enemyState[slot * 9 + 1] = (short) anchorX;
								enemyState[slot * 9 + 2] = (short) anchorY;
								enemyState[slot * 9 + 4] = (short) (layerStates[activePlayer][5] << 1);
								switch (enemyState[slot * 9 + 4]) {
									case 0:
										frame = 0;
										transform = 0;
										break;
									case 2:
										frame = 1;
										transform = 2;
										break;
									case 4:
										frame = 2;
										transform = 2;
										break;
									case 6:
										frame = 1;
										transform = 3;
										break;
									case 8:
										frame = 0;
										transform = 1;
										break;
									case 10:
										frame = 1;
										transform = 1;
										break;
									case 12:
										frame = 2;
										transform = 0;
										break;
									case 14:
										frame = 1;
										transform = 0;
										break;
									default:
										break;
								}
								enemyState[slot * 9 + 6] = (short) frame;
								drawEnemy(screenGraphics, slot, point[0], point[1], transform);
								if (isEnemyHit(slot)) {
									enemyState[slot * 9] = 0;
									this.enemyCount--;
								}
								animateEnemy(slot);
								break;
							}
						case 3:
							drawEnemy(screenGraphics, slot, x, y, transform);
							animateEnemy(slot);
							break;
						default:
							break;
					}
					// Base step of 12 pixels per frame, 16 for types 10 and above, and 8 for kind
					// 3.
					int speed = 12;
					if (enemyState[slot * 9 + 3] >= 10) {
						speed += 4;
					}
					if (enemyState[slot * 9 + 3] % 10 == 3) {
						speed -= 4;
					}
					if (!paused && !bonusAwarded && enemyState[slot * 9 + 3] % 10 != 2) {
						// Direction 0 adds 12 * 256 / 256 = 12 to x and 0 to y; direction 4 adds 0
						// to x and -12 to y.
						enemyState[slot * 9 + 1] += speed * sineTable[(4 + enemyState[slot * 9 + 4]) % 16] / 256;
						enemyState[slot * 9 + 2] += speed * sineTable[(8 + enemyState[slot * 9 + 4]) % 16] / 256;
						int screenX = enemyState[slot * 9 + 1];
						int screenY = enemyState[slot * 9 + 2];
						if (stage == 2) {
							screenY = enemyState[slot * 9 + 2] - scrollX;
						} else if (stage != 1 && stage != 3) {
							screenX = enemyState[slot * 9 + 1] - scrollX;
						}
						// drop it once it has left the screen
						if (screenX <= -8 || screenX >= 248 || screenY <= -8 || screenY >= 248) {
							enemyState[slot * 9] = 0;
							this.enemyCount--;
						}
					}
				}
			}
		} else {
			// Perspective model: index 4 counts steps toward the horizon instead of holding a
			// heading.
			if (!paused && !bonusAwarded) {
				int interval = 3;
				if (layerStates[activePlayer][8] % 10 == 3) {
					interval = 2;
				} else if (layerStates[activePlayer][8] % 10 == 4) {
					interval = 6;
				}
				if (animFrame2 % interval == 0) {
					int maxShots = 4;
					if (layerStates[activePlayer][8] % 10 == 1) {
						maxShots = 6;
					} else if (layerStates[activePlayer][8] % 10 == 2) {
						maxShots = 1;
					} else if (layerStates[activePlayer][8] % 10 == 3) {
						maxShots = 3;
					}
					int count = this.enemyCount;
					if (layerStates[activePlayer][8] % 10 == 4) {
						count = this.enemyCount / 5;
					}
					// Launches here also need tile value 0 and no active boss.
					if (count < maxShots && layerStates[activePlayer][3] < 5 && !loadingPhase && tileMap[scrollX] == 0 && !bossActive) {
						int kind = layerStates[activePlayer][8] % 10;
						int spawnX = layerStates[activePlayer][1];
						// The launch height depends on the player state: state 3 launches 12 above
						// y, state 1 launches 25 above, and every other state launches 35 above.
						int spawnY = layerStates[activePlayer][2] - 35;
						if (layerStates[activePlayer][3] == 3) {
							spawnY = layerStates[activePlayer][2] - 12;
						} else if (layerStates[activePlayer][3] == 1) {
							spawnY = layerStates[activePlayer][2] - 25;
						}
						if (kind != 0 && kind != 1) {
							if (kind == 4) {
								// For kind 4 the hundreds digit holds a lane from 0 to 4 and the
								// remainder is the step counter, so 0, 100, …, 400 start five
								// lanes at step 0.
								spawnEnemy(spawnX, spawnY, 200, layerStates[activePlayer][8]);
								if (this.enemyCount < 14) {
									spawnEnemy(spawnX, spawnY, 100, layerStates[activePlayer][8]);
									spawnEnemy(spawnX, spawnY, 300, layerStates[activePlayer][8]);
								}
								if (this.enemyCount < 14) {
									spawnEnemy(spawnX, spawnY, 0, layerStates[activePlayer][8]);
									spawnEnemy(spawnX, spawnY, 400, layerStates[activePlayer][8]);
								}
							} else if (kind == 2) {
								spawnEnemy(spawnX, spawnY, 0, layerStates[activePlayer][8]);
							} else if (kind == 3) {
								spawnEnemy(spawnX + 0 * sineTable[(4 + (layerStates[activePlayer][5] << 1)) % 16] / 256,
										spawnY + 0 * sineTable[(8 + (layerStates[activePlayer][5] << 1)) % 16] / 256, 2, layerStates[activePlayer][8]);
							}
						} else {
							spawnEnemy(spawnX, spawnY, 0, layerStates[activePlayer][8]);
						}
					}
				}
			}
			for (int slot = 0; slot < 15 && drawn < this.enemyCount; slot++) {
				if (enemyState[slot * 9] == 1) {
					// Number of steps to reach the horizon: 8 normally, 10 for kind 3, and 2 fewer
					// for types 10 and above.
					int steps = 8;
					if (enemyState[slot * 9 + 3] % 10 == 3) {
						steps += 2;
					}
					if (enemyState[slot * 9 + 3] >= 10) {
						steps -= 2;
					}
					// perspective movement towards the vanishing point
					int drawX = enemyState[slot * 9 + 1] + (67 - enemyState[slot * 9 + 1] * 9 / 16) * enemyState[slot * 9 + 4] / steps;
					// Example with x = 40, step 4 and steps 8: 40 * 9 / 16 = 22, so drawX = 40 +
					// (67 - 22) * 4 / 8 = 62 and drawY = y - 19; an x of 120 stays at 120.
					int drawY = enemyState[slot * 9 + 2] - 38 * enemyState[slot * 9 + 4] / steps;
					if (enemyState[slot * 9 + 3] % 10 == 3) {
						// Kind 3 adds the circling wobble to x before the perspective pull, and
						// adds a smaller 8-pixel wobble to y.
						drawX = enemyState[slot * 9 + 1] + 16 * sineTable[(4 + (24 - animFrame2 + slot << 2)) % 16] / 256 + (67
								- (enemyState[slot * 9 + 1] + 16 * sineTable[(4 + (24 - animFrame2 + slot << 2)) % 16] / 256) * 9 / 16)
								* enemyState[slot * 9 + 4] / steps;
						drawY = enemyState[slot * 9 + 2] + 8 * sineTable[(8 + (24 - animFrame2 + slot << 2)) % 16] / 256 - 38 * enemyState[slot * 9 + 4] / steps;
					} else if (enemyState[slot * 9 + 3] % 10 == 4) {
						// The lane moves the target by 6 pixels per lane around centre lane 2, so
						// lanes 0 to 4 spread from -12 to +12.
						drawX = enemyState[slot * 9 + 1] + (67 + 6 * (enemyState[slot * 9 + 4] / 100 - 2) - enemyState[slot * 9 + 1] * 9 / 16)
								* (enemyState[slot * 9 + 4] % 100) / steps;
						drawY = enemyState[slot * 9 + 2] - 38 * (enemyState[slot * 9 + 4] % 100) / steps;
					}
					if (enemyState[slot * 9 + 3] % 10 == 2) {
						int anchorX = layerStates[activePlayer][1];
						int anchorY = layerStates[activePlayer][2] - 35;
						if (layerStates[activePlayer][3] == 3) {
							anchorY = layerStates[activePlayer][2] - 12;
						} else if (layerStates[activePlayer][3] == 1) {
							anchorY = layerStates[activePlayer][2] - 25;
						}
						enemyState[slot * 9 + 1] = (short) anchorX;
						enemyState[slot * 9 + 2] = (short) anchorY;
						int frame = 0;
						int transform = 0;
						// Narrower x bands toward the screen middle pick lower frames, and
						// anything right of 120 is drawn with transform 1.
						if (anchorX >= 44 && anchorX < 60 || anchorX > 180 && anchorX <= 196) {
							frame = 4;
						} else if (anchorX >= 60 && anchorX < 76 || anchorX > 166 && anchorX <= 180) {
							frame = 3;
						} else if (anchorX >= 76 && anchorX < 92 || anchorX > 150 && anchorX <= 166) {
							frame = 2;
						} else if (anchorX >= 92 && anchorX < 108 || anchorX > 134 && anchorX <= 150) {
							frame = 1;
						} else if (anchorX >= 108 && anchorX <= 134) {
							frame = 0;
						}
						if (anchorX > 120) {
							transform = 1;
						}
						enemyState[slot * 9 + 6] = (short) frame;
						// Only the drawn position moves down by 10 or 5 in states 0 and 1; the
						// stored anchor stays unchanged.
						if (layerStates[activePlayer][3] == 0) {
							anchorY += 10;
						} else if (layerStates[activePlayer][3] == 1) {
							anchorY += 5;
						}
						drawEnemy(screenGraphics, slot, anchorX, anchorY, transform);
						if (isEnemyHit(slot)) {
							enemyState[slot * 9] = 0;
							this.enemyCount--;
						}
						animateEnemy(slot);
					} else {
						if (!paused && !bonusAwarded) {
							// While paused the step count stays the same, but the expiry check
							// below still runs.
							enemyState[slot * 9 + 4]++;
						}
						// With 8 steps an object is removed when its step reaches 11, three steps
						// past the horizon.
						if (enemyState[slot * 9 + 4] % 100 > steps + 2) {
							enemyState[slot * 9] = 0;
							this.enemyCount--;
							// The effect is placed at the step before the increment, which matches
							// the drawX worked out earlier this frame.
							addEffect(4, drawX, enemyState[slot * 9 + 2] - 38 * ((enemyState[slot * 9 + 4] - 1) % 100) / steps, 0, 0, 0);
						} else {
							int transform = 0;
							switch (enemyState[slot * 9 + 3] % 10) {
								case 0:
								case 1:
								case 4:
									if (drawX > 120) {
										transform = 1;
									}
									drawEnemy(screenGraphics, slot, drawX, drawY, transform);
									animateEnemy(slot);
									break;
								case 3:
									drawEnemy(screenGraphics, slot, drawX, drawY, transform);
									animateEnemy(slot);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}

	// picks the animation for the active player's state, then updates and draws it
	public void updateActivePlayer() {
		// frameOffset 28 is used in stages 1 and 3, and a specialFrame other than -1 draws a fixed
		// frame instead of a running animation.
		int frameOffset = 0;
		int animation = 0;
		int specialFrame = -1;
		switch (layerStates[activePlayer][3]) {
			case 0:
				if (layerStates[activePlayer][5] != 0 && layerStates[activePlayer][5] != 4) {
					if (layerStates[activePlayer][5] != 1 && layerStates[activePlayer][5] != 3) {
						if (layerStates[activePlayer][5] != 5 && layerStates[activePlayer][5] != 7) {
							if (layerStates[activePlayer][5] == 2) {
								if (stage != 1 && stage != 3) {
									animation = 1;
								} else {
									frameOffset = 28;
									animation = 4;
								}
							}
						} else {
							animation = 4;
						}
					} else {
						animation = 3;
					}
				} else if (layerStates[activePlayer][11] == 0) {
					if (loadingPhase) {
						animation = 15;
					} else {
						animation = 0;
					}
				} else {
					animation = 2;
				}
				// In stages 1 and 3 with tile value 3 or lower, state 0 replaces the
				// direction-based choice with offset 28 and animation 1 or 3.
				if (stage != 1 && stage != 3 || tileMap[scrollX] > 3) {
					break;
				}
				if (layerStates[activePlayer][11] == 1) {
					frameOffset = 28;
					animation = 1;
					break;
				}
				frameOffset = 28;
				animation = 3;
				break;
			case 1:
				if (stage != 1 && stage != 3) {
					animation = 5;
					break;
				}
				frameOffset = 28;
				animation = 5;
				break;
			case 2:
				specialFrame = 1;
				break;
			case 3:
				frameOffset = 0;
				animation = 6;
				break;
			case 4:
				if (layerStates[activePlayer][5] != 0 && layerStates[activePlayer][5] != 4) {
					if (layerStates[activePlayer][5] != 1 && layerStates[activePlayer][5] != 3) {
						if (layerStates[activePlayer][5] == 2) {
							animation = 10;
						}
						break;
					}
					animation = 12;
					break;
				}
				if (layerStates[activePlayer][11] == 0) {
					animation = 9;
					break;
				}
				animation = 11;
				break;
			case 5:
				animation = 13;
				break;
			case 6:
				if (stage != 1 && stage != 3) {
					animation = 7;
					break;
				}
				frameOffset = 28;
				specialFrame = 21;
				break;
			case 7:
				if (stage != 1 && stage != 3) {
					animation = 8;
					break;
				}
				frameOffset = 28;
				specialFrame = 14;
				break;
			case 8:
				frameOffset = 28;
				animation = 2;
				break;
			case 9:
				frameOffset = 28;
				animation = 0;
				break;
			default:
				break;
		}
		// A change of offset stores the new offset and restarts the animation; index 15 is then
		// compared on its own, so a different animation also restarts it.
		if (layerStates[activePlayer][14] != frameOffset) {
			layerStates[activePlayer][14] = frameOffset;
			setPlayerAnimation(activePlayer, animation);
		}
		if (layerStates[activePlayer][15] != animation) {
			setPlayerAnimation(activePlayer, animation);
		}
		updatePlayerState();
		// Enemies are drawn before the player, so the player sprite appears on top.
		updateEnemies();
		// blinks while index 9 is not 30
		if ((layerStates[activePlayer][9] == 30 || animFrame2 / 2 % 2 == 0) && layerStates[activePlayer][10] == 1) {
			// A fixed frame is drawn without advancing the animation.
			if (specialFrame != -1) {
				drawPlayerFrame(screenGraphics, activePlayer, specialFrame, layerStates[activePlayer][1], layerStates[activePlayer][2] + 7, layerStates[activePlayer][4]);
				return;
			}
			drawPlayer(screenGraphics, activePlayer, layerStates[activePlayer][1], layerStates[activePlayer][2] + 7, layerStates[activePlayer][4]);
			advancePlayerFrame(activePlayer);
		}
	}

	// type 1 prepares rain, type 2 snow
	public void initParticles(int type, int width) {
		switch (type) {
			case 0:
				return;
			case 1:
				// Rain keeps 20 values: slots 0 to 9 are drop phases and 10 to 19 are repeat
				// spacings, each set between 32 and 40 rows of width; width must be positive or
				// the modulo divides by zero.
				particleData = new int[20];
				for (int index = 0; index != 20; index++) {
					particleData[index] = (width << 5) + Math.abs(random.nextInt()) % (width << 3);
				}
				break;
			case 2:
				// Snow keeps 64 values: slots 0 to 31 are phases and 32 to 63 are spacings of 24
				// to 63 rows plus a column offset; width must be at least 2 or the modulo divides
				// by zero.
				particleData = new int[64];
				for (int index = 0; index != 64; index++) {
					particleData[index] = (width >> 2) + Math.abs(random.nextInt()) % (width >> 1) + (24 + Math.abs(random.nextInt()) % 40) * width;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Positions are linear pixel indexes (row * width + column) inside the band between top and
	 * height - bottom, and each phase is drawn again every spacing.
	 */
	public void drawParticles(Graphics graphics, int type, int width, int height, int cameraX, int cameraY, int top, int bottom) {
		switch (type) {
			case 1:
				{
					// A light blue-grey given as packed 0xRRGGBB.
					graphics.setColor(11184827);
					int moving = !paused ? 1 : 0;
					for (int drop = 0; 10 != drop; drop++) {
						int fall;
						// Drops 0 to 9 fall 3 to 7 pixels per frame and lean by fall * cameraX /
						// 2048; for example drop 4 with cameraX 2048 falls 5 and slants 5.
						int slant = (fall = 3 + (drop >> 1)) * cameraX >> 11;
						if (moving != 0) {
							// Adding width * fall moves the drop down fall rows, and the random
							// -1..1 plus slant moves it sideways.
							particleData[drop] += Math.abs(random.nextInt()) % 3 - 1 + slant + width * fall;
						}
						int spacing = particleData[10 + drop];
						// Adding the camera offsets into the phase makes the rain pattern shift as
						// the camera moves.
						for (int pos = (particleData[drop] + cameraX + cameraY * width) % spacing; pos < width * (height - top - bottom); pos += spacing) {
							int px = pos % width;
							int py = pos / width + top;
							graphics.drawLine(px, py, px + slant, py + fall);
						}
					}
					break;
				}
			case 2:
				{
					// Packed white.
					graphics.setColor(16777215);
					int moving = !paused ? 1 : 0;
					for (int flake = 0; 32 != flake; flake++) {
						if (moving != 0) {
							particleData[flake] += Math.abs(random.nextInt()) % 3 + snowDriftX + (Math.abs(random.nextInt()) % 3 + snowDriftY) * width;
						}
						int size;
						// Only flakes 0 and 1 are 2-pixel squares; all others are single pixels.
						if (0 == (flake & 0xe)) {
							size = 2;
						} else {
							size = 1;
						}
						int spacing = particleData[32 + flake];
						for (int pos = particleData[flake] % spacing; pos < width * (height - top - bottom); pos += spacing) {
							// The camera offset is wrapped within width and height, so the flakes
							// tile around the band as the view scrolls.
							graphics.fillRect((pos + width - cameraX % width) % width, (pos / width + height - cameraY % height) % height + top, size, size);
						}
					}
					break;
				}
			default:
				break;
		}
	}
}
