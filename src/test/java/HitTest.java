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
        assertFalse(Sprite.tryDropItem(60, 50, true));
        assertEquals(3, flyer.kind);

        flyer.targetKind = 1;
        assertTrue(Sprite.tryDropItem(60, 50, true));
        assertEquals(1, flyer.kind);
        assertEquals(3, flyer.savedKind);
        assertEquals(0x10, flyer.flags & 0x10);
    }
}
