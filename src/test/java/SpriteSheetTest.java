import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SpriteSheetTest {
	private static final int W = 0xFFFFFF, R = 0xFF0000, B = 0x0000FF;

	/** One 4x2 frame (left half red, right half blue), placed by part 0 at (2, 1); group 0 draws part 0. */
	private static final byte[] SHEET = {
		0, 0, 0, 0,       // version
		1, 0, 4, 2,       // 1 frame: 4x2
		1, 0, 1, 0,       // 1 part, 1 placement
		0, 0, 1, 0,       // part 0: first placement 0, count 1, no regions
		0, 2, 1, 0,       // placement: frame 0 at (2, 1), no flip
		1, 0, 1, 0,       // 1 group, 1 entry
		0, 0, 1,          // group 0: first entry 0, size 1
		0, 1, 0, 0, 0,    // entry: part 0, duration 1, dx 0, dy 0, no flip
		3, 0, 0, 0, 1,    // 3 colours, index 0 transparent, 1 palette
		0, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255,
		0, 0, 0, 0, 4, 0, 0, 0,  // pixel offsets of frame 0 and the end
		5, 6, 5, 6,       // per byte: colour in bits 0-1, run length - 1 above
	};

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void drawsFramesWhereTheDataPutsThemAndMirrors(boolean cached) {
		EmulatorSupport.initFull(240, 320);
		SpriteSheet sheet = new SpriteSheet();
		sheet.load(SHEET, 0);
		if (cached) {
			sheet.buildFrames(0, 0, -1);
		}
		// Unflipped at (4, 2): the frame lands at (6, 3). Mirrored at (12, 2): 12 - 2 - 4 = 6 again.
		assertRows(draw(sheet, 4, 0), new int[] {W, R, R, B, B, W});
		assertRows(draw(sheet, 12, 1), new int[] {W, B, B, R, R, W});
	}

	private static Image draw(SpriteSheet sheet, int x, int flags) {
		Image image = Image.createImage(16, 8);
		sheet.drawGroup(image.getGraphics(), 0, 0, x, 2, flags);
		return image;
	}

	/** Rows 2 to 5, columns 5 to 10: blank above and below, the given colours on rows 3 and 4. */
	private static void assertRows(Image image, int[] frameRow) {
		int[] blank = {W, W, W, W, W, W};
		for (int y = 2; y <= 5; y++) {
			int[] row = new int[6];
			image.getRGB(row, 0, 6, 5, y, 6, 1);
			for (int i = 0; i < 6; i++) {
				row[i] &= 0xFFFFFF;
			}
			assertArrayEquals(y == 3 || y == 4 ? frameRow : blank, row, "row " + y);
		}
	}
}
