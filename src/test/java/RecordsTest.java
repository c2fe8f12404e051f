/*
 * Checks the record round trip and the random helpers. An empty store gives the defaults 900 down
 * to 200 with sound on, and changed records survive saveRecords and init. 2000 draws check that
 * randomBetween never returns its max and that range returns both ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void anEmptyStoreGivesTheDefaultsAndSavedRecordsComeBack() {
        Phone.records();
        RandomUtil.init();
        assertArrayEquals(new short[] {900, 800, 700, 600, 500, 400, 300, 200}, RandomUtil.highScores);
        assertEquals(0, RandomUtil.musicOff);
        assertEquals(0, RandomUtil.sfxOff);

        RandomUtil.highScores[2] = 750;
        RandomUtil.highScoreTags[2] = 8;
        RandomUtil.musicOff = 1;
        RandomUtil.sfxOff = 1;
        RandomUtil.saveRecords();
        // Clearing the values first proves that the asserts read them back from the store.
        RandomUtil.highScores[2] = 0;
        RandomUtil.highScoreTags[2] = 0;
        RandomUtil.init();
        assertEquals(750, RandomUtil.highScores[2]);
        assertEquals(8, RandomUtil.highScoreTags[2]);
        assertEquals(1, RandomUtil.musicOff);
        assertEquals(1, RandomUtil.sfxOff);
    }

    @Test
    public void randomBetweenLeavesOutMaxAndRangeTakesIt() {
        boolean sawMin = false, sawTop = false;
        for (int i = 0; i < 2000; i++) {
            int between = RandomUtil.randomBetween(0, 6);
            assertTrue(between >= 0 && between < 6);
            // range(0, 1) is randomBetween(0, 2), so over 2000 draws both 0 and 1 should turn up.
            int range = RandomUtil.range(0, 1);
            assertTrue(range == 0 || range == 1);
            sawMin |= range == 0;
            sawTop |= range == 1;
        }
        assertTrue(sawMin && sawTop);
    }
}
