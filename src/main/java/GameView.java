/*
 * A full-screen MIDP canvas that hosts the game. It paints through GameLoop.render and paces play
 * with tick(), which holds an 83 ms frame period and lowers GameLoop.timer once every 12 ticks.
 * keyPressed and keyReleased set bits under the class lock. updateKeys, locked on the same class,
 * folds those bits into keyCache and resets them, so it should run once per frame before the
 * isActive, isPending, anyActive and anyPending queries. hideNotify and showNotify record how long
 * the canvas was hidden, and hiding during stage 4 shows the pause screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameView extends Canvas implements Runnable {

	/**
	 * Sizes keyCache and the bit loop in updateKeys. mapKeyCode returns at most 22, so 23 slots
	 * cover every index and 1 << 22 fits in an int.
	 */
	public static int KEY_MAX = 23;

	private static final int TICKS_PER_SEC = 12;
	/**
	 * 83 ms times TICKS_PER_SEC is 996 ms, so 12 ticks make about one second.
	 */
	private static final long GAME_SPEED = 83L;

	public GameView(MIDlet mi) {
		setFullScreenMode(true);

		// midlet must be set before showOnDisplay, which looks up the Display through it.
		midlet = mi;
		keyCache = new int[KEY_MAX];

		visible = true;
		showOnDisplay();
	}

	public final void showOnDisplay() {
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void refresh() {
		repaint();
		// serviceRepaints waits for the pending paint, so refresh returns after the frame is
		// drawn.
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		GameLoop.render(g);
	}

	public final void pauseGame() {
		hideNotify();
	}

	// Resume
	public final void showNotify() {
		visible = true;
		// Moves lastTime later by the hidden span: hidden for 5000 ms, lastTime gains 5000.
		lastTime += System.currentTimeMillis() - hideTime;
	}

	// Pause
	public final void hideNotify() {
		visible = false;
		hideTime = System.currentTimeMillis();

		if (GameLoop.stage == 4) {
			GameLoop.showPause();

			// Drops cached direction states so none is still held after resume.
			clearKeys(KEYS_DOWN);
			clearKeys(KEYS_UP);
			clearKeys(KEYS_RIGHT);
			clearKeys(KEYS_LEFT);
		}
	}

	public final void tick() {
		lastTime = currentTime;
		currentTime = System.currentTimeMillis();

		try {
			// Ahead of schedule, it sleeps to nextFrameTime and advances it one period. Behind, it
			// restarts from now. With now 1000 and next 1050 it sleeps 50 and next becomes 1133,
			// but at now 1200 next becomes 1283 and lost frames are not made up.
			if (nextFrameTime > currentTime) {
				synchronized (this) {
					Thread.sleep(nextFrameTime - currentTime);
					nextFrameTime += GAME_SPEED;
				}
			} else {
				nextFrameTime = currentTime + GAME_SPEED;
			}
		} catch (InterruptedException ie) {
			// Do nothing
		}

		// 12 Ticks = 1Sec
		tickCount++;
		frameCounter++;
		if (tickCount == TICKS_PER_SEC) {
			// -1 switches the countdown off, so a timer at 0 drops to -1 and then stays there.
			if (GameLoop.timer != -1) {
				GameLoop.timer--;
			}
			tickCount = 0;
		}
	}

	public final void run() {
		running = true;

		while (running) {
			repaint();
			serviceRepaints();

			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}
		}
	}

	public static final void clipScreen(Graphics g) {
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Digits keep their value, * gives 10, # gives 11 and the listed negative codes give 12 to 22.
	 * Any other code gives -1, which the key handlers ignore.
	 */
	public static final synchronized int mapKeyCode(int i) {
		switch (i) {
		case -50:
			return 21;

		case -11:
			return 22;

		case -10:
			return 14;

		case -8:
			return 20;

		case -7:
			return 13;

		case -6:
			return 12;

		case -5:
			return 19;

		case -4:
			return 18;

		case -3:
			return 17;

		case -2:
			return 16;

		case -1:
			return 15;

		case 35: // '#'
			return 11;

		case 42: // '*'
			return 10;

		case 48: // '0'
			return 0;

		case 49: // '1'
			return 1;

		case 50: // '2'
			return 2;

		case 51: // '3'
			return 3;

		case 52: // '4'
			return 4;

		case 53: // '5'
			return 5;

		case 54: // '6'
			return 6;

		case 55: // '7'
			return 7;

		case 56: // '8'
			return 8;

		case 57: // '9'
			return 9;

		default:
			return -1;
		}
	}

	public final void keyPressed(int i) {
		i = mapKeyCode(i);
		if (i != -1) {
			// Bits accumulate until updateKeys consumes and resets them, under the same lock.
			synchronized (GameView.class) {
				keysPressed |= 1 << i;
			}
		}
	}

	public final void keyReleased(int i) {
		i = mapKeyCode(i);
		if (i != -1) {
			synchronized (GameView.class) {
				keysReleased |= 1 << i;
			}
		}
	}

	/*
	 * Key states: 0 = idle, ACTIVE | PENDING = pressed this frame, ACTIVE = held.
	 * A release resets the key to 0. Pressing one direction clears the
	 * opposite one.
	 */
	public static final synchronized void updateKeys() {
		// i is the bit for key j, so j = 5 tests 32.
		int i = 1;

		for (int j = 0; j < KEY_MAX; j++) {
			// A release resets the key even if a press arrived in the same frame.
			if ((keysReleased & i) != 0) {
				keyCache[j] = 0x0;
			} else {
				// PENDING lasts one call. A press goes 0 to 6, the next call with no events gives
				// 4, and a release gives 0.
				if ((keyCache[j] & PENDING) != 0) {
					keyCache[j] = ACTIVE;
				}
				// Press events that arrive while the key is active do not set PENDING again.
				if ((keysPressed & i) != 0 && (keyCache[j] & ACTIVE) == 0) {
					keyCache[j] = ACTIVE | PENDING;
				}
			}
			i <<= 1;
		}

		keysReleased = 0x0;
		keysPressed = 0x0;
		// Up is tested first, so when up and down are both pending, down is cleared and up
		// survives. Left beats right the same way.
		if (anyPending(KEYS_UP)) {
			clearKeys(KEYS_DOWN);
		}
		if (anyPending(KEYS_DOWN)) {
			clearKeys(KEYS_UP);
		}
		if (anyPending(KEYS_LEFT)) {
			clearKeys(KEYS_RIGHT);
		}
		if (anyPending(KEYS_RIGHT)) {
			clearKeys(KEYS_LEFT);
		}
	}

	public static final void clearKeys(int keys[]) {
		for (int i = 0; i < keys.length; i++) {
			// Each index must be below KEY_MAX.
			keyCache[ keys[i] ] = 0;
		}
	}

	public static final boolean anyActive(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if ((keyCache[ keys[i] ] & ACTIVE) != 0) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isActive(int key) {
		if ((keyCache[key] & ACTIVE) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean anyPending(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if ((keyCache[keys[i]] & PENDING) != 0) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isPending(int key) {
		if ((keyCache[key] & PENDING) != 0) {
			return true;
		}
		return false;
	}

	private static final int PENDING = 0x2;
	private static final int ACTIVE = 0x4;

	// Key groups: numeric key and direction/fire key mapped by mapKeyCode
	public static int KEYS_UP[] = {2, 15};
	public static int KEYS_DOWN[] = {8, 16};
	public static int KEYS_LEFT[] = {4, 17};
	public static int KEYS_RIGHT[] = {6, 18};
	public static int KEYS_FIRE[] = {5, 19};
	public static int KEYS_STAR[] = {10, 0};

	// Key indices into keyCache, as mapKeyCode gives them
	public static final int keyUp = 15;
	public static final int keyDown = 16;
	public static final int keyLeft = 17;
	public static final int keyRight = 18;
	public static final int keyFire = 19;
	public static final int keyReload = 10;

	// State
	public boolean running;
	// Set by the phone's event thread (showNotify, hideNotify) and read by the game loop.
	public static volatile boolean visible;
	// Time Manager
	public long lastTime;
	public long currentTime;
	public long nextFrameTime;

	public static MIDlet midlet;

	public static long hideTime;
	public static int tickCount;
	/**
	 * Counts every tick and is never reset here.
	 */
	public static int frameCounter;

	public static int keysPressed;
	public static int keysReleased;
	/**
	 * Created by the constructor, so the static key methods need a GameView to exist first.
	 */
	public static int keyCache[];

}
