/*
 * Starts HarryBuster in headless MicroEmulator, using the system class loader, and polls every 20
 * ms for up to 60 s until stage 3 with looping set. The tests then check that the title menu is up
 * with its images, that all 130 load steps ran and that players 0 and 7 are loaded. They also
 * check that every frame fits inside its image and that the loose resources exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts HarryBuster in the headless MicroEmulator, as the phone does, up to the title menu. */
public class StartTest {

    @BeforeClass
    public static void startTheGame() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "HarryBuster"});
        long end = System.currentTimeMillis() + 60000;
        // The timeout keeps a stuck start from hanging; the test's asserts then report it.
        while ((GameLoop.stage != 3 || !GameLoop.looping) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @Test
    public void theSplashAndLoadingLeadToTheTitleMenu() {
        assertTrue("title menu", GameLoop.stage == 3 && GameLoop.looping && GameLoop.active);
        assertNotNull(GameLoop.menuImage);
        assertNotNull(GameLoop.logoImage);
        // Two steps for the script, 128 for the images.
        assertEquals(130, GameLoop.loadStep);
        assertNotNull(GameAssets.m_players[0]);
        assertNotNull(GameAssets.m_players[7]);
    }

    @Test
    public void everyImageLoadsAndHoldsEveryFrameCutFromIt() {
        short[] frames = GameAssets.m_framedata;
        // The test reads seven shorts per frame: slot 0 as the image index, 1 and 2 as the offset,
        // and 3 and 4 as the size, so f / 7 is the frame number.
        for (int f = 0; f < frames.length; f += 7) {
            // Frames with zero width and height have no image to check.
            if (frames[f + 3] == 0 && frames[f + 4] == 0) {
                continue;
            }
            javax.microedition.lcdui.Image image = GameAssets.m_images[frames[f]];
            assertNotNull("frame " + f / 7, image);
            assertTrue("frame " + f / 7, frames[f + 1] + frames[f + 3] <= image.getWidth()
                    && frames[f + 2] + frames[f + 4] <= image.getHeight());
        }
        // These resources are checked for presence only, through loadBytes.
        String[] loose = {"MO.png", "sp.png", "infusio.png", "0.mid", "7.wav", "8.mid", "11.mid"};
        for (int i = 0; i < loose.length; i++) {
            assertNotNull(loose[i], RandomUtil.loadBytes(loose[i]));
        }
    }
}
