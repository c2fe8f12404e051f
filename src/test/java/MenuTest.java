/*
 * Drives the title and pause menus one key frame at a time, over an empty in-memory record store.
 * The title menu opens at y 100 with 4 rows, no title and outside a game. choose(n) moves down n
 * items and fires, so each test depends on the item order of TITLE_MENU and the pause page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The title and pause menus, driven through GameView's keys as the game loops drive them. */
public class MenuTest {

    @Before
    public void titleMenu() {
        Phone.records();
        Phone.keys();
        RandomUtil.init();
        GameLoop.active = true;
        GameLoop.looping = true;
        RandomUtil.resetMenu();
        RandomUtil.openMenu(GameLoop.TITLE_MENU, 100, 4, true, null, 0, true, false);
    }

    // One frame per key: the key goes down, the menu reads it, the key goes up.
    private static void key(int keyCode) {
        // Each press and release is its own updateKeys frame, so the key is pending when
        // updateMenu reads it, and it is cleared before the next key.
        Phone.press(keyCode);
        RandomUtil.updateMenu();
        Phone.release(keyCode);
    }

    private static void choose(int downs) {
        for (int i = 0; i < downs; i++) {
            key(-2);
        }
        key(-5);
    }

    @Test
    public void playEndsTheMenuLoop() {
        choose(0);
        assertFalse(GameLoop.looping);
        assertTrue(GameLoop.active);
    }

    @Test
    public void exitFromTheTitleMenuEndsTheProgram() {
        GameAssets.loadSounds();
        GameAssets.playSound(0);
        Player music = GameAssets.m_players[0];
        // From the title menu the item five down clears active as well as looping.
        choose(5);
        assertFalse(GameLoop.looping);
        assertFalse(GameLoop.active);
        // runGame then lets go of the assets: the title music is closed, not only dropped.
        GameAssets.releaseAssets();
        assertEquals(Player.CLOSED, music.getState());
    }

    @Test
    public void exitFromThePauseMenuQuitsToTheTitleAndContinueResumes() {
        GameLoop.showPause();
        assertTrue(GameLoop.paused);
        // The pause menu's first item clears paused; its third quits to the title and leaves
        // paused set.
        choose(0);
        assertFalse(GameLoop.paused);
        assertTrue(GameLoop.looping);

        GameLoop.showPause();
        choose(2);
        assertFalse(GameLoop.looping);
        assertTrue(GameLoop.paused);
        assertTrue(GameLoop.active);
    }

    @Test
    public void theMusicSwitchIsSaved() {
        choose(2);
        assertEquals(1, RandomUtil.menuDepth);
        choose(0);
        assertEquals(1, RandomUtil.musicOff);
        // musicOff is cleared in memory, so only the saved record can bring 1 back through init.
        RandomUtil.musicOff = 0;
        RandomUtil.init();
        assertEquals(1, RandomUtil.musicOff);
    }

    @Test
    public void aSubPageGoesBackToTheTitleMenu() {
        choose(3);
        assertEquals(1, RandomUtil.menuDepth);
        key(-7);
        assertEquals(0, RandomUtil.menuDepth);
        // At depth 0 the back key does nothing.
        key(-7);
        assertEquals(0, RandomUtil.menuDepth);
    }

    @Test
    public void theScoreTableScrollsDownToTheLastEntry() {
        RandomUtil.resetMenu();
        RandomUtil.openMenu(GameLoop.SCORES_PAGE, 55, 6, true, RandomUtil.strings[16], 16, true, false);
        assertEquals(6, RandomUtil.rankFloor);
        // With 8 scores and 6 rows the lowest possible top is 8 - 6 = 2, so the third and fourth
        // downs are clamped.
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        assertEquals(2, RandomUtil.displayRank);
    }
}
