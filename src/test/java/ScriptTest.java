/*
 * Loads harry.scr through GameLoop.loadScript and ticks spawned sprites with Sprite.updateAll. A
 * Random subclass is put into RandomUtil's private field, so the rolls can be predicted. Each test
 * starts with no sprites, cleared buffers, no sound players, and score and turns at zero. The
 * tests cover a flyer crossing its lane, a dive that grabs a broker, a hit that drops a carrier's
 * broker, scoring on empty flyers, and a whole seeded level with regular throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** harry.scr run by GameLoop's script engine on sprites from the spawn table, as play runs them. */
public class ScriptTest {

    /** Rolls: the queued values first, then always the highest, which keeps flyers in their lanes. */
    static final class Rolls extends Random {
        int[] queued = new int[0];
        int next;

        public int nextInt(int n) {
            // Queued values are capped at n - 1; after them every roll is n - 1. With queued {0},
            // the first nextInt(6) gives 0 and every later one gives 5.
            return next < queued.length ? Math.min(queued[next++], n - 1) : n - 1;
        }
    }

    private final Rolls rolls = new Rolls();

    private static void rollWith(Random random) throws Exception {
        // RandomUtil.init would replace this field with a seeded Random, so these tests never call
        // it.
        Field field = RandomUtil.class.getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, random);
    }

    @Before
    public void loadTheScript() throws Exception {
        rollWith(rolls);
        // m_players gets one slot per sound file, each null, so no sound is loaded.
        GameAssets.m_players = new Player[GameAssets.m_soundFilenames.length];
        Sprite.reset();
        GameLoop.clearBuffers();
        GameLoop.loadScript("harry.scr");
        GameLoop.ready = true;
        GameLoop.score = 0;
        GameLoop.turnCount = 0;
        GameLoop.worldX = 0;
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Sprite.updateAll();
        }
    }

    private static boolean throwAt(Sprite s) {
        // Throws at the centre of the hit box. With screenX 50, hitLeft 0 and hitRight 40, x is 50
        // + 40 / 2 = 70.
        return Sprite.tryDropItem(s.screenX + (s.hitLeft + s.hitRight) / 2, s.screenY + (s.hitTop + s.hitBottom) / 2, true);
    }

    /** A front flyer dives onto the front broker, held where the dive ends. */
    private void grab(Sprite flyer, Sprite broker) {
        // The first pass of the lane loop ends at its 186, where the next roll is a dive.
        ticks(6);
        // Queues a 0 for the roll described above; rolls after it go back to the highest.
        rolls.queued = new int[] {0};
        // Stops as soon as the flyer holds something, giving up after 20 ticks.
        for (int i = 0; i < 20 && flyer.owner == null; i++) {
            // 10 << 8 = 2560 keeps the broker 10 px ahead of the flyer each tick, and its speed is
            // zeroed so it waits there.
            broker.worldX = flyer.worldX + (10 << 8);
            broker.velX = 0;
            broker.targetVelX = 0;
            Sprite.updateAll();
        }
    }

    @Test
    public void aFrontFlyerFliesAcrossItsLane() {
        Sprite flyer = Sprite.spawnFromTable(17);
        // worldX carries 8 fraction bits, so >> 8 gives whole pixels. Over 250 ticks the flyer
        // must keep kind 3, stay in frames 17 to 22 and move more than 900 px.
        int startX = flyer.worldX >> 8;
        for (int i = 0; i < 250; i++) {
            Sprite.updateAll();
            assertEquals(3, flyer.kind);
            assertTrue("frame " + flyer.frameIndex, flyer.frameIndex >= 17 && flyer.frameIndex <= 22);
        }
        assertTrue((flyer.worldX >> 8) - startX > 900);
    }

    @Test
    public void aDiverGrabsABrokerAndCarryingItOffTheTopCostsATurn() {
        Sprite flyer = Sprite.spawnFromTable(17);
        Sprite broker = Sprite.spawnFromTable(23);
        grab(flyer, broker);
        assertEquals(broker, flyer.owner);
        assertEquals(flyer, broker.owner);
        assertEquals(44, broker.kind);
        assertEquals(256, broker.flags & 256);
        // Twenty more ticks carry the broker off and cost one turn.
        ticks(20);
        assertEquals(1, GameLoop.turnCount);
    }

    @Test
    public void aGrabAfterASpriteIsRemovedLinksTheBrokerItOverlaps() {
        Sprite.spawnFromTable(13).dead = true;
        Sprite flyer = Sprite.spawnFromTable(17);
        Sprite broker = Sprite.spawnFromTable(23);
        // This tick removes the dead sprite before the next spawn.
        Sprite.updateAll();
        // Spawned after the removal, and sorted ahead of the front lane.
        Sprite.spawnFromTable(13);
        grab(flyer, broker);
        assertEquals(broker, flyer.owner);
    }

    @Test
    public void aHitCarrierDropsItsBrokerWhichLandsAndWalksOn() {
        Sprite flyer = Sprite.spawnFromTable(17);
        Sprite broker = Sprite.spawnFromTable(23);
        grab(flyer, broker);
        Sprite.updateAll();
        assertTrue(throwAt(flyer));
        Sprite.updateAll();
        assertNull(flyer.owner);
        assertNull(broker.owner);
        assertEquals(28, broker.kind);
        // Waits at most 100 ticks for kind 28 to change. The asserts then expect kind 27, resting
        // between y 140 and 191 and walking, with no turn lost.
        for (int i = 0; i < 100 && broker.kind == 28; i++) {
            Sprite.updateAll();
        }
        assertEquals(27, broker.kind);
        assertEquals(0, broker.velY);
        assertTrue(broker.velX != 0);
        assertTrue((broker.worldY >> 8) >= 140 && (broker.worldY >> 8) < 192);
        assertEquals(0, GameLoop.turnCount);
    }

    @Test
    public void anEmptyFlyerScoresAHundredAHitAndFallsAfterItsWaitTicks() {
        Sprite flyer = Sprite.spawnFromTable(17);
        // Level 0 waits up to one tick: with the highest roll, one hit is shrugged off.
        Sprite.setWaitForAll(0);
        ticks(8);
        assertTrue(throwAt(flyer));
        ticks(2);
        // Each hit on an empty flyer adds 100.
        assertEquals(100, GameLoop.score);
        assertEquals(3, flyer.kind);
        assertTrue(throwAt(flyer));
        ticks(2);
        assertEquals(200, GameLoop.score);
        assertEquals(4, flyer.kind);
        // The second hit switches the flyer to kind 4, which must end as kind 23 within 100 ticks.
        for (int i = 0; i < 100 && flyer.kind == 4; i++) {
            Sprite.updateAll();
        }
        assertEquals(23, flyer.kind);
        assertTrue(flyer.frameIndex >= 77 && flyer.frameIndex <= 82);
    }

    @Test(timeout = 20000)
    public void everyLabelShowsAFrameEachTickThroughAWholeLevel() throws Exception {
        // A fixed seed makes the whole level repeat the same way on every run.
        rollWith(new Random(7));
        Method resetState = GameLoop.class.getDeclaredMethod("resetState");
        resetState.setAccessible(true);
        resetState.invoke(null);
        GameLoop.looping = true;
        // Runs until looping falls or 3000 ticks pass; the timeout above fails the test if a tick
        // never returns.
        for (int i = 0; i < 3000 && GameLoop.looping; i++) {
            Sprite.updateAll();
            // On every fifth tick a tomato goes at the first attacker on screen.
            if (i % 5 == 0) {
                for (Sprite s = Sprite.head; s != null; s = s.next) {
                    if (Sprite.isAttacker(s) && s.onScreen) {
                        throwAt(s);
                        break;
                    }
                }
            }
        }
        assertNotNull(Sprite.head);
    }
}
