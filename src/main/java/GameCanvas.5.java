/*
 * Draws the game's objects onto a full-screen canvas. Each object is a 12-int record in one flat
 * array. drawEntity turns a record's position into screen space by subtracting scrollX on the axis
 * the current stage scrolls, then branches on the type code in slot 0. The state slots 3, 4 and 5
 * choose a sprite sequence, a frame and a transform code. Most branches step the animation
 * straight after drawing, so the draw pass is also the animation step. The branches that narrow
 * the clip on the shared screenGraphics restore it to the full canvasWidth by canvasHeight before
 * they return.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Implements Runnable and PlayerListener, but only the drawing side appears here; every drawing
 * branch reads the fields below as shared state.
 */
class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

	/**
	 * Indexed directly by constants in drawEntity: for example 31 and up for type 5, 34 and up for
	 * type 6, and 75 for type 24; an entry that is still null would throw when drawn.
	 */
	Image[] images = new Image[113];

	int cellWidth = 7;

	/**
	 * Half the pixel width of a two-character string in font, found with a right shift by one.
	 */
	int halfTextWidth = font.stringWidth("我们") >> 1;

	/**
	 * Every drawing branch draws through this one Graphics; the clip changes made in drawEntity
	 * are made on it as well.
	 */
	Graphics screenGraphics;

	/**
	 * 720 ints give room for 60 records of 12 ints each; record i starts at i * 12. Slot 0 holds
	 * the type code, slots 1 and 2 hold x and y, and slots 3 to 5 hold per-type state. Slot 9 is
	 * compared with a sequence number before setSequence is called.
	 */
	int[] entities = new int[720];

	int entityCount;

	int cursor;

	int blinkTick = 0;

	int currentTrack;

	boolean bonusRequested = false;

	int bonusType = 0;

	int activePlayer = 0;

	int[][] layerStates = new int[2][18];

	/**
	 * Scroll offset subtracted from an entity's y when stage is 2, from x when stage is 0 or 4 and
	 * above, and not at all in stages 1 and 3; types 29 and 52 also compare it with fixed trigger
	 * values.
	 */
	int scrollX;

	int canvasWidth;

	int canvasHeight;

	/**
	 * A free-running counter used to pick frames without calling advanceFrame. For example,
	 * animFrame2 % 3 picks one of three strips for the type 40 flames, and animFrame2 / 2 % 2
	 * gives a blink that is on for two ticks and off for two.
	 */
	int animFrame2;

	/**
	 * Chooses the scroll axis in drawEntity and indexes bonusTable; type 52 also uses stage / 3.
	 */
	int stage;

	int sceneState;

	byte[] dataBytes;

	/**
	 * Indexed by stage; type 29 only steps its animation on the tick where scrollX equals the
	 * entry for the current stage.
	 */
	int[] bonusTable = {3088, 21, 0, 33, 4528, 3056, 3568, 2576};

	// Draws entity i (12 ints per entity in entities) by its type code and
	// advances its animation.
	public void drawEntity(int i) {
		// Positions start as world coordinates and become screen coordinates below; the branches
		// then add fixed offsets to match each sprite's anchor.
		int posX = entities[i * 12 + 1];
		int posY = entities[i * 12 + 2];
		int temp2 = 0;
		int temp3 = 0;
		if (stage == 2) {
			posY = entities[i * 12 + 2] - scrollX;
		} else if (stage == 1 || stage == 3) {
		} else {
			// Any other stage scrolls horizontally, so the scroll is taken off x.
			posX = entities[i * 12 + 1] - scrollX;
		}
		switch (entities[i * 12 + 0]) {
			case 5: {
				// Slot 3 halved picks the image. For example, slot 3 = 5 gives 31 + 2 =
				// images[33]. Subtracting half the width and height before drawing with anchor 20
				// (top-left) centres the image on the position.
				int imageIndex = 31 + entities[i * 12 + 3] / 2;
				int drawX = posX - images[imageIndex].getWidth() / 2;
				int drawY = posY - images[imageIndex].getHeight() / 2;
				screenGraphics.drawImage(images[imageIndex], drawX, drawY, 20);
				return;
			}

			case 40: {
				// Slot 3 works as a phase counter. At 30, sequence 0 plays once and then moves the
				// phase to 31. From 31 to 117, sequence 1 loops with three flame strips on top. At
				// 118, sequence 2 plays once and moves the phase to 119. Any other value draws
				// nothing.
				if (entities[i * 12 + 3] == 30) {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX,
							posY + 28, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 3] = 31;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 3] == 118) {
					setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX,
							posY + 28, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 3]++;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 31
						&& entities[i * 12 + 3] < 118) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX,
							posY + 28, 0);
					advanceFrame(i);
					// animFrame2 % 3 multiplied by the strip width (6, or 9 for image 84) moves
					// along the image. For example, animFrame2 = 7 gives 7 % 3 = 1, so the strip
					// starts 6 pixels in.
					drawSpriteEx(screenGraphics, 83, posX - 21,
							posY + 28 + 6,
							(animFrame2 % 3) * 6, 0, 6,
							19, 0);
					drawSpriteEx(screenGraphics, 83, posX + 16,
							posY + 28 + 6,
							(animFrame2 % 3) * 6, 0, 6,
							19, 0);
					drawSpriteEx(screenGraphics, 84, posX - 4, posY
							+ 28 + 14,
							(animFrame2 % 3) * 9, 0,
							9, 36, 0);
				}
				return;
			}
			case 47: {
				drawCurrent(screenGraphics, i, posX - 17, posY + 1, 0);
				advanceFrame(i);
				return;
			}
			case 58: {
				// Narrows drawing to a 64 x 47 window at (84, 64). The clip is reset at the end of
				// the branch; without that reset, every entity drawn later in the frame would also
				// be cut to this window.
				screenGraphics.setClip(84, 64, 64, 47);
				setObjectFrame(i, 1);
				// Once slot 4 reaches 5 the branch switches to sequence 2 and stops stepping
				// frames, so that sequence holds still.
				if (entities[i * 12 + 4] >= 5) {
					setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
				} else {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 59: {
				screenGraphics.setClip(84, 64, 64, 47);
				setObjectFrame(i, 0);
				if (entities[i * 12 + 4] >= 5) {
					setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
				} else {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
 
				return;
			}
			case 60: {
				screenGraphics.setClip(84, 64, 64, 47);
				setObjectFrame(i, 0);
				// While slot 4 is 0 and slot 5 is between 16 and 20 inclusive, fixed frame 6 is
				// shown in place of the animation. The transform code is slot 3 % 10.
				if (entities[i * 12 + 4] == 0 && entities[i * 12 + 5] >= 16
						&& entities[i * 12 + 5] <= 20)
					drawIndexed(screenGraphics, i, 6, posX, posY, 0);
				else {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3] % 10);
					advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 36: {
				int var = animFrame2 / 2;
				if (var % 4 != 3)
					var %= 4;
				// Slot 3 % 100 picks one of two layouts (0 or 1), and slot 5 (-1, 0 or 1) picks
				// the sequence and offset inside it. For slot 5 = 1, the frame only steps while y
				// is at least 160 in layout 0, or at most 80 in layout 1.
				if (entities[i * 12 + 3] % 100 == 0) {
					if (entities[i * 12 + 5] == -1) {
						setSequence(i, 0);
						drawCurrent(screenGraphics, i, posX + 16,
								posY - 8, 2);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 0) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY - 6, 2);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 1) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY + 38, 0);
						if (entities[i * 12 + 2] >= 160)
							advanceFrame(i);
					}
				} else if (entities[i * 12 + 3] % 100 == 1) {
					if (entities[i * 12 + 5] == -1) {
						setSequence(i, 0);
						drawCurrent(screenGraphics, i, posX + 16,
								posY + 8, 0);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 0) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY + 6, 0);
						advanceFrame(i);
					} else if (entities[i * 12 + 5] == 1) {
						setSequence(i, 1);
						drawCurrent(screenGraphics, i, posX + 14,
								posY + 6, 0);
						if (entities[i * 12 + 2] <= 80)
							advanceFrame(i);
						 
					}
				}
				return;
			}
			case 35: {
				// Slot 3 % 100 moves the sprite down and changes the transform code together. A
				// value of 0 gives offset 0 with code 2, and a value of 1 gives offset 20 with
				// code 0.
				drawCurrent(screenGraphics, i,
						posX + 14,
						posY + (entities[i * 12 + 3] % 100) * 20,
						2 - ((entities[i * 12 + 3] % 100) << 1));
			 
				return;
			}
			 
			case 69: {
				drawCurrent(screenGraphics, i, posX, posY, 1);
				advanceFrame(i);
				return;
			}
			case 24: {
				// Stays hidden until slot 5 rises to the threshold. For example, slot 3 % 10 = 1
				// gives -2 * (4 - 1) = -6, so any slot 5 below -6 draws nothing.
				if (entities[i * 12 + 5] < -2 * (4 - entities[i * 12 + 3] % 10))
					return;
				if (entities[i * 12 + 3] % 10 == 0) {
					// Folds sixteen heading values (slot 3 / 1000) onto five sequences and four
					// transform codes. Headings 0 to 4 use sequences 0 to 4 with code 0, 5 to 8
					// use 3 down to 0 with code 1, 9 to 11 use 1 to 3 with code 3, and 12 to 15
					// use 4 down to 1 with code 2. A heading outside 0 to 15 keeps sequence 0 with
					// code 0.
					switch (entities[i * 12 + 3] / 1000) {
						case 0:
							temp2 = 0;
							temp3 = 0;
							break;
						case 1:
							temp2 = 1;
							temp3 = 0;
							break;
						case 2:
							temp2 = 2;
							temp3 = 0;
							break;
						case 3:
							temp2 = 3;
							temp3 = 0;
							break;
						case 4:
							temp2 = 4;
							temp3 = 0;
							break;
						case 5:
							temp2 = 3;
							temp3 = 1;
							break;
						case 6:
							temp2 = 2;
							temp3 = 1;
							break;
						case 7:
							temp2 = 1;
							temp3 = 1;
							break;
						case 8:
							temp2 = 0;
							temp3 = 1;
							break;
						case 9:
							temp2 = 1;
							temp3 = 3;
							break;
						case 10:
							temp2 = 2;
							temp3 = 3;
							break;
						case 11:
							temp2 = 3;
							temp3 = 3;
							break;
						case 12:
							temp2 = 4;
							temp3 = 2;
							break;
						case 13:
							temp2 = 3;
							temp3 = 2;
							break;
						case 14:
							temp2 = 2;
							temp3 = 2;
							break;
						case 15:
							temp2 = 1;
							temp3 = 2;
							break;
					}
					setSequence(i, temp2);
					drawCurrent(screenGraphics, i, posX + 8,
							posY + 8, temp3);
					advanceFrame(i);
				} else {
					// A non-zero slot 3 % 10 replaces the animation with the plain image at index
					// 75.
					screenGraphics.drawImage(images[75], posX, posY, 20);
				}
				return;
			}
			 
			case 19: {
				drawCurrent(screenGraphics, i, posX + 8, posY
						+ 12, 0);
				advanceFrame(i);
				return;
			}
			case 31: {
				drawCurrent(screenGraphics, i, posX + 16, posY
						+ 16, 0);
				advanceFrame(i);
				return;
			}
			case 14: 
			case 66: {
				// Frame 1 is shown only when slot 5 equals 8 + 6 * slot 3. For example, slot 3 = 2
				// needs slot 5 = 20; every other value shows frame 0.
				if (entities[i * 12 + 5] == 8 + entities[i * 12 + 3] * 6)
					drawIndexed(screenGraphics, i, 1, posX, posY, 0);
				else
					drawIndexed(screenGraphics, i, 0, posX, posY, 0);
				return;
			}
			
			case 23: {
				// The two ends of the range, 40 and 79, show frame 1, values strictly between them
				// show frame 2, and everything outside shows frame 0.
				if (entities[i * 12 + 3] == 40 || entities[i * 12 + 3] == 79)
					drawIndexed(screenGraphics, i, 1, posX, posY, 0);
				else if (entities[i * 12 + 3] > 40 && entities[i * 12 + 3] < 79)
					drawIndexed(screenGraphics, i, 2, posX, posY, 0);
				else
					drawIndexed(screenGraphics, i, 0, posX, posY, 0);
				return;
			}
			case 10: {
				posX += 16;
				posY += 32;
				// The ones digit of slot 4 is the phase. Phase 0, or the special value 99, shows a
				// still frame. Phase 1 plays the sequence once and then moves to phase 2. In phase
				// 2, a hundreds digit of 1 keeps the animation running until the sequence ends;
				// then 100 is taken off, which freezes it. The frame is still stepped once more in
				// that same call.
				if (entities[i * 12 + 4] % 10 == 0
						|| entities[i * 12 + 4] == 99) {
					drawIndexed(screenGraphics, i, 0, posX, posY, 0);
				} else if (entities[i * 12 + 4] % 10 == 1) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 4]++;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] % 10 == 2) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (entities[i * 12 + 4] / 100 == 1) {
						if (isSequenceDone(i))
							entities[i * 12 + 4] -= 100;
						advanceFrame(i);
					}
				}
				return;
			}
			case 11: {
				// Same phase scheme as type 10, with still frame 8 for phase 0. When the phase 1
				// sequence ends, the branch also switches to sequence 1 for the next phase.
				if (entities[i * 12 + 4] % 10 == 0) {
				drawIndexed(screenGraphics, i, 8, posX, posY, 0);
				return;
				}
				if (entities[i * 12 + 4] % 10 == 1) {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				if (isSequenceDone(i)) {
				entities[i * 12 + 4]++;
				setSequence(i, 1);
				}
				else
				advanceFrame(i);
				return;
				}
				drawCurrent(screenGraphics, i, posX, posY, 0);
				if (entities[i * 12 + 4] / 100 == 1) {
				if (isSequenceDone(i))
				entities[i * 12 + 4] -= 100;
				advanceFrame(i);
				}
				return;
			}
				 
			// This type is never drawn.
			case 28: {
				return;
			}
			 
			case 2: {
				posX += 16;
				posY += 32;
				// Slot 4 from 0 to 4, or 99, shows frame 0, and 5 to 8 shows frame 1. From 9 to 20
				// the frame alternates between 3 and 2 in groups of three values. For example, 9 /
				// 3 % 2 = 1 gives frame 3, and 12 / 3 % 2 = 0 gives frame 2. Values above 20 draw
				// nothing.
				if ((entities[i * 12 + 4] >= 0 && entities[i * 12 + 4] <= 4)
						|| entities[i * 12 + 4] == 99) {
					drawIndexed(screenGraphics, i, 0, posX, posY, 0);
				} else if (entities[i * 12 + 4] >= 5 && entities[i * 12 + 4] <= 8) {
					drawIndexed(screenGraphics, i, 1, posX, posY, 0);
				} else if (entities[i * 12 + 4] >= 9
						&& entities[i * 12 + 4] <= 20) {
					drawIndexed(screenGraphics, i, 2 + entities[i * 12 + 4] / 3
							% 2, posX, posY, 0);
				}
				return;
			}
			case 25: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 49: {
				// Five copies of frame 2 set 12 pixels apart make a 60-pixel-wide row.
				drawIndexed(screenGraphics, i, 2, posX, posY, 0);
				drawIndexed(screenGraphics, i, 2, posX + 12, posY, 0);
				drawIndexed(screenGraphics, i, 2, posX + 24, posY, 0);
				drawIndexed(screenGraphics, i, 2, posX + 36, posY, 0);
				drawIndexed(screenGraphics, i, 2, posX + 48, posY, 0);
			     
				return;
			}
			case 52: {
				if (entities[i * 12 + 3] == -1) {
					drawIndexed(screenGraphics, i, 17, posX, posY, 0);
					return;
				}
				 
				// When scrollX sits exactly at its trigger point, the entity loops sequence 0. The
				// trigger is 16 for stages 0 to 2 and 28 for stages 3 to 5, because stage / 3 uses
				// integer division. Slot 9 is checked first so that sequence 0 is only set again
				// when another one is active.
				if (scrollX == 16 + (stage / 3) * 12) {
					if (entities[i * 12 + 9] != 0)
						setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
					return;

				}
				// Slot 4 counts up to a timed change. Below 30 a still frame shows, and at 29
				// sequence 1 is set in advance. At 30 that sequence plays once, then the branch
				// switches to sequence 2 and sets slot 4 to 31, so the one-shot never repeats.
				// Above 30, sequence 2 loops.
				if (entities[i * 12 + 4] < 30) {
					drawIndexed(screenGraphics, i, 3, posX, posY, 0);
					if (entities[i * 12 + 4] == 29)
						setSequence(i, 1);
				} else if (entities[i * 12 + 4] == 30) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 2);
						entities[i * 12 + 4] = 31;
					} else
						advanceFrame(i);
				} else {
					if (entities[i * 12 + 9] != 2)
						setSequence(i, 2);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 53: {
				if (entities[i * 12 + 4] == -1) {
					drawIndexed(screenGraphics, i, 17, posX, posY, 0);
					return;
				}
				// Same timed scheme as type 52 with a shorter count. A still frame shows below 15,
				// sequence 5 plays once at 15, and sequence 4 loops from 16 on. A slot 4 of -1
				// shows frame 17 instead.
				if (entities[i * 12 + 4] < 15) {
					drawIndexed(screenGraphics, i, 3, posX, posY, 0);
					if (entities[i * 12 + 4] == 14)
						setSequence(i, 5);
				} else if (entities[i * 12 + 4] == 15) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 4);
						entities[i * 12 + 4] = 16;
					} else
						advanceFrame(i);
				} else {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 54: {
				// At 10, sequence 4 plays once and then slot 4 moves to 11. From 11 on, sequence 5
				// loops. Below 10, whichever sequence is current keeps looping.
				if (entities[i * 12 + 4] == 10) {
					setSequence(i, 4);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i))
						entities[i * 12 + 4]++;
					else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] > 10) {
					setSequence(i, 5);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				} else {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 55: {
				// Two one-shots at fixed counts. At 18, sequence 1 plays, sequence 2 is queued and
				// the count moves to 19. At 35, sequence 3 plays, sequence 0 is queued and the
				// count moves to 36. Every other value loops the current sequence.
				if (entities[i * 12 + 4] == 18) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 2);
						entities[i * 12 + 4]++;
					} else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] == 35) {
					setSequence(i, 3);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					if (isSequenceDone(i)) {
						setSequence(i, 0);
						entities[i * 12 + 4]++;
					} else
						advanceFrame(i);
				} else if (entities[i * 12 + 4] > 19
						&& entities[i * 12 + 4] < 35) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				} else {
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 8: {
				drawCurrent(screenGraphics, i, posX + 9, posY
						+ 8, 0);
				advanceFrame(i);
				return;
			}
			case 16: {
				// Same sixteen-value table as type 24, but read straight from slot 3. Comparing
				// with slot 9 first means that a heading which has not changed does not call
				// setSequence again.
				switch (entities[i * 12 + 3]) {
					case 0: {
						temp2 = 0;
						temp3 = 0;
						break;
					}
					case 1: {
						temp2 = 1;
						temp3 = 0;
						break;
					}
					case 2: {
						temp2 = 2;
						temp3 = 0;
						break;
					}
					case 3: {
						temp2 = 3;
						temp3 = 0;
						break;
					}
					case 4: {
						temp2 = 4;
						temp3 = 0;
						break;
					}
					case 5: {
						temp2 = 3;
						temp3 = 1;
						break;
					}
					case 6: {
						temp2 = 2;
						temp3 = 1;
						break;
					}
					case 7: {
						temp2 = 1;
						temp3 = 1;
						break;
					}
					case 8: {
						temp2 = 0;
						temp3 = 1;
						break;
					}
					case 9: {
						temp2 = 1;
						temp3 = 3;
						break;
					}
					case 10: {
						temp2 = 2;
						temp3 = 3;
						break;
					}
					case 11: {
						temp2 = 3;
						temp3 = 3;
						break;
					}
					case 12: {
						temp2 = 4;
						temp3 = 2;
						break;
					}
					case 13: {
						temp2 = 3;
						temp3 = 2;
						break;
					}
					case 14: {
						temp2 = 2;
						temp3 = 2;
						break;
					}
					case 15: {
						temp2 = 1;
						temp3 = 2;
						break;
					}
				}
				if (entities[i * 12 + 9] != temp2)
					setSequence(i, temp2);
				drawCurrent(screenGraphics, i, posX, posY,
						temp3);
				advanceFrame(i);
				return;
			}
			case 6: {
				int imageIndex;
				// A positive slot 4 hides the entity. Otherwise the image index grows by one for
				// every two steps of slot 3. For example, slot 3 = 1 or 2 gives 35, and slot 3 = 3
				// gives 36.
				if (entities[i * 12 + 4] > 0)
					return;
				if (entities[i * 12 + 3] == 0)
					imageIndex = 34;
				else
					imageIndex = 34 + (entities[i * 12 + 3] + 1) / 2;
				int drawX = posX - images[imageIndex].getWidth() / 2;
				int drawY = posY - images[imageIndex].getHeight() / 2;
				screenGraphics.drawImage(images[imageIndex], drawX, drawY, 20);
				return;
			}
			 
			case 30: {
				// Drawn only while slot 5 is below 14, and the frame is never stepped here.
				if (entities[i * 12 + 5] < 14) {
					drawCurrent(screenGraphics, i, posX, posY, 0);
				}
				return;
			}
			case 7: {
				// Slot 3 values 1 to 4 choose sequences 0 to 3, and 10, 20 and 30 choose sequences
				// 5, 6 and 7. Any other value leaves the current sequence as it is.
				if (entities[i * 12 + 3] >= 1 && entities[i * 12 + 3] <= 4) {
					if (entities[i * 12 + 9] != entities[i * 12 + 3] - 1) {
						setSequence(i, entities[i * 12 + 3] - 1);
					}
				} else if (entities[i * 12 + 3] == 10) {
					if (entities[i * 12 + 9] != 5)
						setSequence(i, 5);
				} else if (entities[i * 12 + 3] == 20) {
					if (entities[i * 12 + 9] != 6)
						setSequence(i, 6);
				} else if (entities[i * 12 + 3] == 30) {
					if (entities[i * 12 + 9] != 7)
						setSequence(i, 7);
				}
				drawCurrent(screenGraphics, i, posX, posY
						- 16, 0);
				advanceFrame(i);
				return;
			}
			case 9: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 15: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 32: {
				drawCurrent(screenGraphics, i, posX + 16, posY
						+ 16, 0);
				// The animation only steps once the screen x, taken after the scroll is
				// subtracted, is 208 or less.
				if (posX <= 208)
					advanceFrame(i);
				return;
			}
			case 17: {

				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 1: {
				posX += 15;
				posY += 36;
				// Kind 1 uses slot 4 (0 to 5) to pick a frame and a transform code from a fixed
				// set; a slot 4 outside 0 to 5 draws nothing. Kinds 2 and 3 always show frame 2,
				// with code 1 and code 0.
				if (entities[i * 12 + 3] == 1) {
					switch (entities[i * 12 + 4]) {
						case 0:
							drawIndexed(screenGraphics, i, 0, posX, posY, 0);
							return;
						case 1:
							drawIndexed(screenGraphics, i, 2, posX, posY, 0);
							return;
						case 2:
							drawIndexed(screenGraphics, i, 2, posX, posY, 1);
							return;
						case 3:
							drawIndexed(screenGraphics, i, 0, posX, posY, 1);
							return;
						case 4:
							drawIndexed(screenGraphics, i, 1, posX, posY, 1);
							return;
						case 5:
							drawIndexed(screenGraphics, i, 1, posX, posY, 0);
							return;
					}
				} else if (entities[i * 12 + 3] == 2) {
					drawIndexed(screenGraphics, i, 2, posX, posY, 1);
				} else if (entities[i * 12 + 3] == 3) {
					drawIndexed(screenGraphics, i, 2, posX, posY, 0);
				}
				return;
			}
			case 73: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				// The frame steps before the end check, and the record is removed in the same call
				// in which its sequence finishes.
				if (isSequenceDone(i))
					removeNode(i);
				return;
			}
			case 0: {
				posY += 4;
				// The transform code flips with slot 4: 0 gives code 1 and 1 gives code 0. Kinds 1
				// and 2 show fixed frame 1 but still step the animation.
				if (entities[i * 12 + 3] == 0) {
					drawCurrent(screenGraphics, i, posX, posY,
							(entities[i * 12 + 4] + 1) % 2);
				} else if (entities[i * 12 + 3] == 1) {
					drawIndexed(screenGraphics, i, 1, posX, posY,
							(entities[i * 12 + 4] + 1) % 2);
				} else if (entities[i * 12 + 3] == 2) {
					drawIndexed(screenGraphics, i, 1, posX, posY,
							(entities[i * 12 + 4] + 1) % 2);
				}
				advanceFrame(i);
				return;

			}
			case 37: {
				// As slot 4 grows, the size arguments pass through 16x16, 16x16, 24x16, 32x24 and
				// 48x32, while x and y move left and up to match. The first and last stages cycle
				// through frames using animFrame2. A negative slot 4 draws nothing.
				if (entities[i * 12 + 4] >= 0 && entities[i * 12 + 4] < 8) {
					drawSpriteBuffered(102, posX, posY - 16, 16, 16, 0,
							(animFrame2 / 2) % 2 * 16);
				} else if (entities[i * 12 + 4] >= 8
						&& entities[i * 12 + 4] < 12) {
					drawSpriteBuffered(102, posX, posY - 16, 16, 16, 0, 32);
				} else if (entities[i * 12 + 4] >= 12
						&& entities[i * 12 + 4] < 16) {
					drawSpriteBuffered(102, posX - 4, posY - 16, 24, 16, 24, 8);
				} else if (entities[i * 12 + 4] >= 16
						&& entities[i * 12 + 4] < 20) {
					drawSpriteBuffered(102, posX - 8, posY - 20, 32, 24, 16, 24);
				} else if (entities[i * 12 + 4] >= 20) {
					drawSpriteBuffered(102, posX - 16, posY - 24, 48, 32, 0, 48
							+ (animFrame2 / 2) % 3 * 32);
				}
				return;
			}
			 
			case 21: {
				setSequence(i, entities[i * 12 + 3]);
				drawCurrent(screenGraphics, i, posX + 8, posY, 0);
				advanceFrame(i);
				return;
			}

			case 27: {
				drawIndexed(screenGraphics, i, entities[i * 12 + 4],
						posX + 23, posY + 40, 0);
				return;
			}
			case 45: {
				if (entities[i * 12 + 3] % 100 / 10 == 0) {
					// The tens digit of slot 3 % 100 chooses the style of a column of 16-pixel
					// tiles that grows upward; slot 4 is the height. In style 0 with slot 4 = 4,
					// row 1 uses source row 32, row 2 uses 16, row 3 (the top) uses 0, and the
					// base uses 48. With slot 4 = 2, row 1 is also the top, so it uses row 0.
					for (int j = 1; j < entities[i * 12 + 4]; j++) {
						if (j == 1 && entities[i * 12 + 4] > 2)
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16,
									0, 32);
						else if (j == entities[i * 12 + 4] - 1)
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16,
									0, 0);
						else
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16,
									0, 16);
					}

					drawSpriteBuffered(91, posX - 16, posY, 30,
							16, 0, 48);
				} else if (entities[i * 12 + 3] % 100 / 10 == 1) {
					// Style 1 draws rows 0 and 1 from source rows 48 and 32, and every higher row
					// from 16. A slot 4 of 0 or less draws nothing.
					for (int j = 0; j < entities[i * 12 + 4]; j++)
						if (j >= 2) {
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16, 0, 16);
						} else
							drawSpriteBuffered(91, posX - 16, posY
									- j * 16, 30, 16, 0,
									48 - j * 16);
				}
				return;
			}
			 
			case 22: {
				// Slots 4 and 5 are treated as a vector. The angle from angleBetween is turned by
				// 48 steps of a 64-step cycle, then divided by 4 into sixteen sectors. Only
				// sectors 2 to 6 get their own sequence and transform code; every other sector
				// uses sequence 0 with code 0.
				int cos_index = (angleBetween(0, 0, entities[i * 12 + 4],
						entities[i * 12 + 5]) + 48) % 64;
				switch (cos_index / 4) {
					case 2:
						temp2 = 2;
						temp3 = 0;
						break;
					case 3:
						temp2 = 1;
						temp3 = 0;
						break;
					case 4:
						temp2 = 0;
						temp3 = 0;
						break;
					case 5:
						temp2 = 1;
						temp3 = 1;
						break;
					case 6:
						temp2 = 2;
						temp3 = 1;
						break;
					default:
						temp3 = 0;
						temp2 = 0;
				}
				setSequence(i, temp2);
				drawCurrent(screenGraphics, i, posX, posY, temp3);
				advanceFrame(i);
				return;
			}
			case 70: {
				// Same sector mapping as type 22, but with the full sixteen-entry table used by
				// types 16 and 67.
				int cos_index = (angleBetween(0, 0, entities[i * 12 + 4],
						entities[i * 12 + 5]) + 48) % 64;
				switch (cos_index / 4) {
					case 0:
						temp2 = 0;
						temp3 = 0;
						break;
					case 1:
						temp2 = 1;
						temp3 = 0;
						break;
					case 2:
						temp2 = 2;
						temp3 = 0;
						break;
					case 3:
						temp2 = 3;
						temp3 = 0;
						break;
					case 4:
						temp2 = 4;
						temp3 = 0;
						break;
					case 5:
						temp2 = 3;
						temp3 = 1;
						break;
					case 6:
						temp2 = 2;
						temp3 = 1;
						break;
					case 7:
						temp2 = 1;
						temp3 = 1;
						break;
					case 8:
						temp2 = 0;
						temp3 = 1;
						break;
					case 9:
						temp2 = 1;
						temp3 = 3;
						break;
					case 10:
						temp2 = 2;
						temp3 = 3;
						break;
					case 11:
						temp2 = 3;
						temp3 = 3;
						break;
					case 12:
						temp2 = 4;
						temp3 = 2;
						break;
					case 13:
						temp2 = 3;
						temp3 = 2;
						break;
					case 14:
						temp2 = 2;
						temp3 = 2;
						break;
					case 15:
						temp2 = 1;
						temp3 = 2;
						break;
				}
				setSequence(i, temp2);
				drawCurrent(screenGraphics, i, posX, posY, temp3);
				advanceFrame(i);
				return;
			}
			case 20: {
				drawCurrent(screenGraphics, i, posX + 16, posY
						+ 22, 0);
				advanceFrame(i);
				return;
			}
			case 3: {
				int dist = 0;
				// A slot 4 of 0 or less hides the entity. Slot 5 drives a bob. Values 0 to 7 give
				// 0 to 7, values 8 to 23 give 8 down to -7, and values 24 to 31 give -8 up to -1;
				// anything from 32 up gives 0. The result is multiplied by 4 in pixels. For
				// example, slot 5 = 20 gives -4, which is -16 pixels.
				if (entities[i * 12 + 4] <= 0)
					return;
				if (entities[i * 12 + 5] < 8) {
					dist = entities[i * 12 + 5];
				} else if (entities[i * 12 + 5] < 24) {
					dist = 16 - entities[i * 12 + 5];
				} else if (entities[i * 12 + 5] < 32) {
					dist = entities[i * 12 + 5] - 32;
				}
				// In the stage that scrolls vertically the bob moves along x; in every other stage
				// it moves along y.
				if (stage == 2)
					drawCurrent(screenGraphics, i, posX + (dist << 2) - 1
							+ 14, posY + 7, 0);
				else {
					// Two side strips from image 26 are added in stage 0 while a type 3 bonus is
					// requested. They blink three ticks on and three ticks off through blinkTick /
					// 3 % 2, and the right strip uses transform code 2.
					if ((stage == 0) && bonusRequested && (bonusType == 3)
							&& ((blinkTick / 3) % 2 == 0)) {
						drawSpriteEx(screenGraphics, 26, posX - 5,
								posY + (dist << 2) - 6, 0, 0, 6, 24, 0);
						drawSpriteEx(screenGraphics, 26, posX + 25,
								posY + (dist << 2) - 6, 0, 0, 6, 24, 2);
					}
					drawCurrent(screenGraphics, i, posX - 1 + 14,
							posY + (dist << 2) + 7, 0);
				}
				advanceFrame(i);
				return;
			}
			case 29: {
				 
				posY += 5;
				// The transform code is (slot 3 % 10 + 1) % 2. Phase 0 only steps its frame on the
				// stage's scroll trigger. Phase 1 picks a still frame from slot 5: 0 gives frame
				// 12, 1 gives 11, 2 to 8 give 10, and above 8 gives 11. Phase 2 loops sequence 1.
				if (entities[i * 12 + 4] % 10 == 0) {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY,
							(entities[i * 12 + 3] % 10 + 1) % 2);
					if (scrollX == bonusTable[stage])
						advanceFrame(i);
				} else if (entities[i * 12 + 4] % 10 == 1) {
					if (entities[i * 12 + 5] <= 8) {
						if (entities[i * 12 + 5] == 0) {
							drawIndexed(screenGraphics, i, 12, posX, posY,
									(entities[i * 12 + 3] % 10 + 1) % 2);
						} 
						else if (entities[i * 12 + 5] == 1) {
							 
							drawIndexed(screenGraphics, i, 11, posX, posY,
									(entities[i * 12 + 3] % 10 + 1) % 2);
						} else {
							drawIndexed(screenGraphics, i, 10, posX, posY,
									(entities[i * 12 + 3] % 10 + 1) % 2);
						}
					} else {

						drawIndexed(screenGraphics, i, 11, posX, posY,
								(entities[i * 12 + 3] % 10 + 1) % 2);
					}
				} else if (entities[i * 12 + 4] % 10 == 2) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							(entities[i * 12 + 3] % 10 + 1) % 2);
					advanceFrame(i);
				}
				return;
			}
			case 18: {
				// Up to 10, the x position jitters by one pixel either way, because (animFrame2 %
				// 2) * 2 - 1 is -1 or +1, and the frame does not step. The break statements act
				// like return, since nothing follows the switch.
				if (entities[i * 12 + 3] <= 10) {
					drawCurrent(screenGraphics, i, posX
							+ (((animFrame2 % 2) << 1) - 1) + 12, posY
							+ 16, 0);
					break;
				}
				drawCurrent(screenGraphics, i, posX + 12, posY
						+ 16, 0);
				advanceFrame(i);
				break;
			}
			case 34: {
				// Slot 5 is the length of each step. Slot 3 in [0, s) shows frame 0, in [s, 2s)
				// frame 1, and in [2s, 3s) frame 2; anything else shows frame 1. For example, s =
				// 5 and slot 3 = 7 gives frame 1. When s is 0 every range is empty, so frame 1
				// shows.
				if (entities[i * 12 + 3] >= 0
						&& entities[i * 12 + 3] < entities[i * 12 + 5]) {
					drawIndexed(screenGraphics, i, 0, posX
							+ 48, posY + 37, 0);
					break;
				}
				if (entities[i * 12 + 3] >= entities[i * 12 + 5]
						&& entities[i * 12 + 3] < (entities[i * 12 + 5]) * 2) {
					drawIndexed(screenGraphics, i, 1, posX
							+ 48, posY + 37, 0);
					break;
				}
				if (entities[i * 12 + 3] >= (entities[i * 12 + 5]) * 2
						&& entities[i * 12 + 3] < entities[i * 12 + 5] * 3) {
					drawIndexed(screenGraphics, i, 2, posX
							+ 48, posY + 37, 0);
					break;
				}
				drawIndexed(screenGraphics, i, 1, posX
						+ 48, posY + 37, 0);
				break;
			}
			case 26: {
				// Bits 0x100, 0x200 and 0x400 of slot 3 pick the anchor and transform code,
				// checked in that order, so the first bit set wins. With slot 4 = 1 the sequence
				// is drawn but never stepped here. Otherwise a still frame blinks on for two ticks
				// and off for two.
				if (entities[i * 12 + 4] == 1) {
					if ((entities[i * 12 + 3] & 0x100) != 0)
						drawCurrent(screenGraphics, i, posX + 8, posY, 0);
					else if ((entities[i * 12 + 3] & 0x200) != 0)
						drawCurrent(screenGraphics, i, posX + 16, posY + 8, 1);
					else if ((entities[i * 12 + 3] & 0x400) != 0)
						drawCurrent(screenGraphics, i, posX, posY + 8, 0);
					return;
				}
				if (animFrame2 / 2 % 2 == 0) {
					if ((entities[i * 12 + 3] & 0x100) != 0)
						drawIndexed(screenGraphics, i, 13, posX + 8, posY, 0);
					else if ((entities[i * 12 + 3] & 0x200) != 0)
						drawIndexed(screenGraphics, i, 0, posX + 15, posY + 7, 1);
					else if ((entities[i * 12 + 3] & 0x400) != 0)
						drawIndexed(screenGraphics, i, 0, posX + 1, posY + 7, 0);
				}
				return;
			}
			case 33: {
				drawCurrent(screenGraphics, i, posX + 8, posY + 8, 0);
				advanceFrame(i);
				return;
			}
			case 38: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 39: {
				drawCurrent(screenGraphics, i, posX + 47, posY + 70, 0);
				advanceFrame(i);
				return;
			}
			case 41: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 42: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 43: {
				// Draws slot 5 + 1 tiles going down. Because j / (n + 1) uses integer division, it
				// is 1 only on the last tile, so only that tile uses source row 16. For example,
				// slot 5 = 2 gives rows 0, 0 and 16.
				for (int j = 1; j <= entities[i * 12 + 5] + 1; j++) {
					drawSpriteBuffered(90, posX, posY + (j - 1) * 16, 16, 16, 0,
							j / (entities[i * 12 + 5] + 1) * 16);
				}
				return;
			}
			case 44: {
				// The ones digit of slot 5 is the sequence, and a tens digit of 1 lets it animate;
				// any other tens digit holds the frame.
				setSequence(i, entities[i * 12 + 5] % 10);
				drawCurrent(screenGraphics, i, posX, posY + 28, 0);
				if (entities[i * 12 + 5] / 10 == 1)
					advanceFrame(i);
				return;
			}
			case 46: {
				setSequence(i, entities[i * 12 + 5]);
				drawCurrent(screenGraphics, i, posX, posY + 16, 0);
				advanceFrame(i);
				return;
			}
			case 50: {
				// The position is stored in 8.8 fixed point, and shifting right by 8 gives pixels.
				// For example, 0x1280 becomes 18. The sprite is clipped to a 192 x 160 area at
				// (24, 32).
				screenGraphics.setClip(24, 32, 192, 160);
				drawIndexed(screenGraphics, i, entities[i * 12 + 4], posX >> 8,
						posY >> 8, 0);
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 56: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 57: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 61: {
				drawSpriteBuffered(38, posX - 5, posY - 5, 10, 10, 0, 0);
				return;
			}
			case 62: {
				// Slot 5 counts toward a set of still frames: below 10 shows frame 14, 10 to 19
				// shows 15, and 20 and up shows 16.
				if (entities[i * 12 + 5] >= 20)
					drawIndexed(screenGraphics, i, 16, posX, posY, 0);
				else if (entities[i * 12 + 5] >= 10)
					drawIndexed(screenGraphics, i, 15, posX, posY, 0);
				else
					drawIndexed(screenGraphics, i, 14, posX, posY, 0);
				return;
			}
			case 63: {
				// Slot 5 / 11 gives the sequence, and slot 3 is a timeline. Up to 17 one copy is
				// drawn. From 18 to 37, two copies spread apart by 2 pixels per step, reaching ±40
				// at 37. From 38 to 55 they hold at ±40. From 56 they close in by (76 - slot 3) *
				// 2, which is ±40 at 56 and meets at 76.
				setSequence(i, entities[i * 12 + 5] / 11);
				if (entities[i * 12 + 3] <= 17) {
					setObjectFrame(i, 0);
					drawCurrent(screenGraphics, i, posX, posY, 0);
					advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 18
						&& entities[i * 12 + 3] <= 37) {
					setObjectFrame(i, 1);
					drawCurrent(screenGraphics, i,
							posX - ((entities[i * 12 + 3] - 17) << 1), posY, 0);
					drawCurrent(screenGraphics, i,
							posX + ((entities[i * 12 + 3] - 17) << 1), posY, 0);
					advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 38
						&& entities[i * 12 + 3] <= 55) {
					setObjectFrame(i, 1);
					drawCurrent(screenGraphics, i, posX - 40, posY, 0);
					drawCurrent(screenGraphics, i, posX + 40, posY, 0);
					advanceFrame(i);
				} else if (entities[i * 12 + 3] >= 56) {
					setObjectFrame(i, 1);
					drawCurrent(screenGraphics, i,
							posX - ((76 - entities[i * 12 + 3]) << 1), posY, 0);
					drawCurrent(screenGraphics, i,
							posX + ((76 - entities[i * 12 + 3]) << 1), posY, 0);
					advanceFrame(i);
				}
				return;
			}
			case 64: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 67: {
				// Same sixteen-value heading table as type 16, read from slot 3, with the same
				// slot 9 check so an unchanged sequence is not set again.
				switch (entities[i * 12 + 3]) {
					case 0:
						temp2 = 0;
						temp3 = 0;
						break;
					case 1:
						temp2 = 1;
						temp3 = 0;
						break;
					case 2:
						temp2 = 2;
						temp3 = 0;
						break;
					case 3:
						temp2 = 3;
						temp3 = 0;
						break;
					case 4:
						temp2 = 4;
						temp3 = 0;
						break;
					case 5:
						temp2 = 3;
						temp3 = 1;
						break;
					case 6:
						temp2 = 2;
						temp3 = 1;
						break;
					case 7:
						temp2 = 1;
						temp3 = 1;
						break;
					case 8:
						temp2 = 0;
						temp3 = 1;
						break;
					case 9:
						temp2 = 1;
						temp3 = 3;
						break;
					case 10:
						temp2 = 2;
						temp3 = 3;
						break;
					case 11:
						temp2 = 3;
						temp3 = 3;
						break;
					case 12:
						temp2 = 4;
						temp3 = 2;
						break;
					case 13:
						temp2 = 3;
						temp3 = 2;
						break;
					case 14:
						temp2 = 2;
						temp3 = 2;
						break;
					case 15:
						temp2 = 1;
						temp3 = 2;
						break;
				}
				if (entities[i * 12 + 9] != temp2)
					setSequence(i, temp2);
				drawCurrent(screenGraphics, i, posX, posY, temp3);
				advanceFrame(i);
				return;
			}
			case 68: {
				// In scene state 10, y is replaced by the active player's layerStates entry 2 plus
				// 4. The replacement is not offset by the scroll, so the sprite moves with that
				// value.
				if (sceneState == 10)
					posY = layerStates[activePlayer][2] + 4;
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				return;
			}
			case 71: {
				// Clipped to a 198 x 240 strip starting at x = 21, and the clip is reset
				// afterwards. In state 1, sequence 1 plays once and then holds on its last frame,
				// because the step is skipped when the sequence is done.
				screenGraphics.setClip(21, 0, 198, 240);
				if (entities[i * 12 + 4] == 0 || entities[i * 12 + 4] == 2) {
					setSequence(i, 0);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					advanceFrame(i);
				} else if (entities[i * 12 + 4] == 1) {
					setSequence(i, 1);
					drawCurrent(screenGraphics, i, posX, posY,
							entities[i * 12 + 3]);
					if (!isSequenceDone(i))
						advanceFrame(i);
				}
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 72: {
				screenGraphics.setClip(21, 0, 198, 240);
				if (entities[i * 12 + 4] == 0) {
					setSequence(i, 0);
				} else if (entities[i * 12 + 4] == 1) {
					setSequence(i, 1);
				} else if (entities[i * 12 + 4] == 2) {
					setSequence(i, 2);
				} else if (entities[i * 12 + 4] == 3) {
					// State 3 picks sequence 3 or 4 by the sign of slot 5, where 0 counts as
					// positive. A state outside 0 to 3 keeps the current sequence.
					if (entities[i * 12 + 5] < 0)
						setSequence(i, 3);
					else
						setSequence(i, 4);
				}
				drawCurrent(screenGraphics, i, posX, posY, entities[i * 12 + 3]);
				advanceFrame(i);
				screenGraphics.setClip(0, 0, canvasWidth, canvasHeight);
				return;
			}
			case 4: 
			
			case 74: {
				drawCurrent(screenGraphics, i, posX, posY, 0);
				advanceFrame(i);
				// Same one-shot pattern as type 73: the record is removed once its sequence
				// finishes, so these types disappear by themselves after one play.
				if (isSequenceDone(i))
					removeNode(i);
				return;
			}
				
			 
		
		}
	}


}
