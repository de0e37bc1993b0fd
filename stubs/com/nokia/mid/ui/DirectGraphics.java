/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: mirrored and rotated
 * image draws and raw ARGB pixel draws, done through MIDP 2.0 Graphics.drawRegion and drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;
	public static final int TYPE_INT_8888_ARGB = 8888;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * Draws the image turned by the manipulation: a flip flag, both flags (a half turn), or
	 * ROTATE_180. An anchor of 0 means the top-left corner.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		boolean mirrorX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean mirrorY = (manipulation & FLIP_VERTICAL) != 0;
		if ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) == ROTATE_180) {
			mirrorX = !mirrorX;
			mirrorY = !mirrorY;
		}
		int transform = Sprite.TRANS_NONE;
		if (mirrorX && mirrorY) {
			transform = Sprite.TRANS_ROT180;
		} else if (mirrorX) {
			transform = Sprite.TRANS_MIRROR;
		} else if (mirrorY) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws width by height ARGB pixels read from offset with the given scan length; only the
	 * TYPE_INT_8888_ARGB format with no manipulation is supported.
	 */
	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format) {
		if (format != TYPE_INT_8888_ARGB || manipulation != 0) {
			throw new IllegalArgumentException();
		}
		graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
	}
}
