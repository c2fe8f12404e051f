/*
 * Checks GameView's key handling through Phone, with a fresh key cache before each test. Phone
 * codes -1 to -5 and '*' map to the game keys, and any other code maps to -1. A press is pending
 * only until the next updateKeys and is then held until released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class KeysTest {

    @Before
    public void freshKeys() {
        Phone.keys();
    }

    @Test
    public void phoneKeysMapToTheGameKeys() {
        assertEquals(GameView.keyUp, GameView.mapKeyCode(-1));
        assertEquals(GameView.keyDown, GameView.mapKeyCode(-2));
        assertEquals(GameView.keyLeft, GameView.mapKeyCode(-3));
        assertEquals(GameView.keyRight, GameView.mapKeyCode(-4));
        assertEquals(GameView.keyFire, GameView.mapKeyCode(-5));
        assertEquals(GameView.keyReload, GameView.mapKeyCode('*'));
        assertEquals(-1, GameView.mapKeyCode('a'));
    }

    @Test
    public void aPressIsPendingForOneFrameThenHeldUntilReleased() {
        Phone.press(-5);
        assertTrue(GameView.isPending(GameView.keyFire));
        GameView.updateKeys();
        assertFalse(GameView.isPending(GameView.keyFire));
        assertTrue(GameView.isActive(GameView.keyFire));
        Phone.release(-5);
        assertFalse(GameView.isActive(GameView.keyFire));
    }

    @Test
    public void aReleaseInTheSameFrameWins() {
        // Only the press bit is set, with no update, so the press and the release are handled in
        // the same updateKeys.
        GameView.keysPressed |= 1 << GameView.keyFire;
        Phone.release(-5);
        assertFalse(GameView.isActive(GameView.keyFire));
    }

    @Test
    public void upBeatsDownPressedTogether() {
        // The down bit is left waiting, so down and up arrive in the same update.
        GameView.keysPressed |= 1 << GameView.keyDown;
        Phone.press(-1);
        assertTrue(GameView.isActive(GameView.keyUp));
        assertFalse(GameView.isActive(GameView.keyDown));
    }
}
