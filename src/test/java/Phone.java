/*
 * Lets tests feed key frames into GameView and use an in-memory record store without starting a
 * MIDlet. press and release set GameView's pressed or released bit for the mapped key, then run
 * one updateKeys.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: the phone's keys and MicroEmulator's record store, with no MIDlet started. */
final class Phone {

    /** A fresh record store manager in memory, as MicroEmulator's Headless uses. */
    static void records() {
        new Headless();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    static void keys() {
        // A new zeroed keyCache clears every key's state between tests.
        GameView.keyCache = new int[GameView.KEY_MAX];
    }

    /** One frame in which the key with this phone key code went down. */
    static void press(int keyCode) {
        GameView.keysPressed |= 1 << GameView.mapKeyCode(keyCode);
        GameView.updateKeys();
    }

    /** One frame in which the key went up. */
    static void release(int keyCode) {
        GameView.keysReleased |= 1 << GameView.mapKeyCode(keyCode);
        GameView.updateKeys();
    }
}
