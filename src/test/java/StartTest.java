import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.app.Headless;

/** Starts HarryBuster in the headless MicroEmulator, as the phone does. */
public class StartTest {

    @Test(timeout = 60000)
    public void startReachesTheTitleMenuWithEverythingLoaded() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "HarryBuster"});
        while (GameLoop.stage != 3 || !GameLoop.looping) {
            Thread.sleep(20);
        }
        assertNotNull(HarryBuster.gameView);
        assertNotNull(GameLoop.menuImage);
        assertNotNull(GameLoop.logoImage);
        for (int i = 0; i < GameAssets.m_images.length; i++) {
            assertEquals(i + " " , GameAssets.m_images[i] == null, i == 18 || i == 20);
        }
    }
}
