/*
 * Checks Sprite.tryDropItem on flyers from the spawn table. A flyer whose targetKind is -1 is not
 * hit and keeps kind 3. Any other targetKind becomes the flyer's kind, its old kind moves to
 * savedKind and flag 0x10 is set. The second test checks that a flyer which became the new list
 * head is still found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitTest {

    @Test
    public void aTomatoSwitchesAFlyerToItsHitLabelUnlessItCannotBeHit() {
        Sprite.reset();
        Sprite flyer = Sprite.spawnFromTable(17);
        flyer.screenX = 50;
        flyer.screenY = 40;
        flyer.hitRight = 40;
        flyer.hitBottom = 44;

        flyer.targetKind = -1;
        // The throw point (60, 50) lies past the screen position (50, 40) and inside the hit
        // extents set above.
        assertFalse(Sprite.tryDropItem(60, 50, true));
        assertEquals(3, flyer.kind);

        flyer.targetKind = 1;
        assertTrue(Sprite.tryDropItem(60, 50, true));
        assertEquals(1, flyer.kind);
        assertEquals(3, flyer.savedKind);
        assertEquals(0x10, flyer.flags & 0x10);
    }

    @Test
    public void aFlyerAddedAheadOfTheListHeadCanBeHit() {
        Sprite.reset();
        Sprite.spawnFromTable(17);
        // The back lane sorts before the front one, so this flyer becomes the new head.
        Sprite back = Sprite.spawnFromTable(19);
        back.screenX = 100;
        back.screenY = 100;
        back.hitRight = 30;
        back.hitBottom = 30;
        back.targetKind = 9;
        assertTrue(Sprite.tryDropItem(110, 110, true));
        assertEquals(9, back.kind);
    }
}
