/*
 * Walks stage 1 to the right, dismissing each tip with -7 as it appears, until scroll 440. The six
 * tips must show once each in order 0 to 5 and be saved as ones in bytes 12 to 17 of the record.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

class TipsTest {
	@Test
	void eachTipShowsOnceAndIsSaved() throws Exception {
		GameCanvas c = Game.play();
		c.frameDelay = 30;
		List<Integer> shown = new ArrayList<>();
		while (c.scrollX < 440) {
			Game.display.keyPressed(54);
			// The key is let go while a tip shows, so its index can be read before the tip is
			// closed.
			Game.waitFor("a tip or scroll 440", () -> c.showingTip || c.scrollX >= 440);
			Game.display.keyReleased(54);
			if (c.showingTip) {
				shown.add(c.tipIndex);
				Game.press(-7);
				Game.waitFor("the tip closed", () -> !c.showingTip);
			}
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), shown);
		RecordStore store = RecordStore.openRecordStore("contra1n", false);
		byte[] saved = Arrays.copyOfRange(store.getRecord(1), 12, 18);
		store.closeRecordStore();
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1}, saved);
	}
}
