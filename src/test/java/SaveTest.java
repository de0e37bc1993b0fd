/*
 * Round-trips the save record through GameCanvas instances made without a MIDlet. With the store
 * deleted, loading gives the defaults, and what one instance saves a separate one loads back, tips
 * included.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.Test;

class SaveTest {

	@Test
	void freshStoreGivesDefaultsAndSavedRecordComesBack() throws Exception {
		EmulatorSupport.initFull(240, 320);
		try {
			// The store may not exist yet in this JVM, so a failed delete is ignored.
			RecordStore.deleteRecordStore("contra1n");
		} catch (Exception noStoreYet) {
		}
		GameCanvas fresh = new GameCanvas(null);
		fresh.loadSettings();
		assertEquals(20000, fresh.bestScore);
		assertEquals(1, fresh.unlockedStages);

		GameCanvas saver = new GameCanvas(null);
		saver.loadSettings();
		assertEquals(20000, saver.bestScore);
		saver.bestScore = 123456;
		saver.unlockedStages = 5;
		saver.bestStages = 3;
		saver.bestTime = 4321;
		saver.tipsShown[1] = true;
		saver.tipsShown[4] = true;
		saver.saveSettings();

		GameCanvas loader = new GameCanvas(null);
		loader.loadSettings();
		assertEquals(123456, loader.bestScore);
		assertEquals(5, loader.unlockedStages);
		assertEquals(3, loader.bestStages);
		assertEquals(4321, loader.bestTime);
		assertArrayEquals(new boolean[] {false, true, false, false, true, false}, loader.tipsShown);
	}
}
