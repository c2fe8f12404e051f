/*
 * Holds the game's shared helpers as static state: a replaceable Random, whole-resource loading,
 * and one 32-byte record in the RMS store "records" with eight scores, eight tags and two sound
 * switches. It also keeps a stack of menu pages. GameLoop opens a page with openMenu, then each
 * frame calls updateMenu, which acts on GameView's pending keys, and drawOverlay, which paints the
 * top page. Chosen items open deeper pages or set GameLoop's flags. Until init runs, every score
 * is zero, and saveRecords runs after every sound switch change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Random numbers, resources, the text table, the saved records (high scores and sound switches)
 * and the menu pages that GameLoop opens.
 */
public final class RandomUtil {

    // drawText styles: light text over a dark shadow, or light text ringed with the dark colour
    public static final int centered = 0;
    public static final int outlined = 1;

    // Indices are used by the code and by the item codes of the menu pages.
    public static final String[] strings = {
        /* 0*/ "Options",
        /* 1*/ "Arrows move the sight. Fire throws a tomato, and each throw costs 25 points. "
             + "* reloads.\nFlyers dive to carry off the brokers and the loot. Hit a carrier and "
             + "it drops what it holds; hit an empty flyer for 100 points.\nEvery broker carried "
             + "off costs a turn, and three end the game. Hold out for 90 seconds to finish the "
             + "level.",
        /* 2*/ "About",
        /* 3*/ "Play",
        /* 4*/ "Exit",
        /* 5*/ "Sound",
        /* 6*/ "On",
        /* 7*/ "Music",
        /* 8*/ "Off",
        /* 9*/ "", "", "",
        /*12*/ "Continue",
        /*13*/ "Error",
        /*14*/ "The game data could not be loaded.",
        /*15*/ "A tomato-throwing arcade game for MIDP 2.0 phones.\nVersion 1.0",
        /*16*/ "High scores",
        /*17*/ "Help",
        /*18*/ "", "",
        /*20*/ "Level",
        /*21*/ "Stop the flyers",
        /*22*/ "carrying them off",
        /*23*/ "Press fire",
        /*24*/ "complete",
        /*25*/ "bonus"
    };

    // Saved records
    public static short[] highScores = new short[8];
    /**
     * highScoreTags[i] belongs to highScores[i]; drawOverlay highlights an entry whose tag is 8.
     */
    public static byte[] highScoreTags = new byte[8];
    /**
     * musicOff and sfxOff are 0 for on and 1 for off; choose flips them with XOR.
     */
    public static int musicOff;
    public static int sfxOff;

    // Menu state: menuDepth is the depth of the open page.
    public static int menuDepth;
    /**
     * rankFloor is how many score rows a table page shows, taken from rows when a table opens;
     * displayRank is the first line shown on a text or table page.
     */
    public static int rankFloor;
    public static int rankCount;
    public static int displayRank;

    private static final String STORE_NAME = "records";
    /**
     * pages, selections and titles are indexed by menuDepth, from 0 up to MAX_DEPTH - 1.
     */
    private static final int MAX_DEPTH = 4;

    /**
     * init replaces this with a clock-seeded Random; the tests put their own in through this field
     * by reflection.
     */
    private static Random random = new Random();
    private static byte[][] pages = new byte[MAX_DEPTH][];
    private static int[] selections = new int[MAX_DEPTH];
    private static String[] titles = new String[MAX_DEPTH];
    /**
     * menuY, menuRows and menuInGame are set by openMenu and are kept for every page opened on top
     * of it.
     */
    private static int menuY;
    private static int menuRows;
    private static boolean menuInGame;

    // === Random numbers ===

    /** min inclusive, max exclusive. */
    public static final int randomBetween(int min, int max) {
        // nextInt needs a positive bound, so max must be above min. For example, randomBetween(0,
        // 6) gives 0 to 5.
        return min + random.nextInt(max - min);
    }

    /** Both ends inclusive. */
    public static final int range(int min, int max) {
        // range(0, 1) calls randomBetween(0, 2), so it gives 0 or 1.
        return randomBetween(min, max + 1);
    }

    // === Resources ===

    /** Reads the whole resource "/" + name, or gives null when it is missing. */
    public static final byte[] loadBytes(String name) {
        try {
            InputStream is = RandomUtil.class.getResourceAsStream("/" + name);
            if (is == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // === Records ===

    /** Seeds the random source and reads the records, or sets the defaults when there are none. */
    public static final void init() {
        // Seeded from the clock so that each run rolls differently.
        random = new Random(System.currentTimeMillis());
        // The defaults: 900 down to 200, sound and music on.
        for (int i = 0; i < 8; i++) {
            highScores[i] = (short) (900 - i * 100);
            highScoreTags[i] = 0;
        }
        musicOff = 0;
        sfxOff = 0;
        try {
            // Opening with false fails when the store does not exist, which jumps to the catch
            // with the defaults in place.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            try {
                // Record 1 holds eight shorts, then the eight tag bytes, then two ints: 16 + 8 + 8
                // = 32 bytes, the same order saveRecords writes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 8; i++) {
                    highScores[i] = in.readShort();
                }
                in.readFully(highScoreTags);
                musicOff = in.readInt();
                sfxOff = in.readInt();
            } finally {
                // The store is closed even when a read fails; any values read before the failure
                // stay.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // No store yet: the defaults stay.
        }
    }

    public static final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < 8; i++) {
                out.writeShort(highScores[i]);
            }
            out.write(highScoreTags);
            out.writeInt(musicOff);
            out.writeInt(sfxOff);
            byte[] data = bytes.toByteArray();
            // Opening with true creates the store when it is missing.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // In a new store the first record that addRecord adds gets id 1, so every later
                // save overwrites record 1, which init reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // === Menus ===

    /*
     * A page is a byte array whose byte 0 is its kind: 0 = list of item codes (labels are
     * strings[code]), 1 = text page (byte 1 is the string index), 2 = score table.
     */

    public static final void resetMenu() {
        // Goes back to the bottom page, with its first item selected and the scroll at the top.
        menuDepth = 0;
        selections[0] = 0;
        rankCount = 0;
        displayRank = 0;
    }

    /**
     * Opens data as the top page. y is the top of the block and rows the lines shown at once; a
     * table shows rows entries from displayRank.
     */
    public static final void openMenu(byte[] data, int y, int rows, boolean unused1, String title,
            int titleIndex, boolean unused2, boolean inGame) {
        // Opening a menu drops any deeper pages, because depth returns to 0.
        menuDepth = 0;
        pages[0] = data;
        selections[0] = 0;
        titles[0] = title;
        menuY = y;
        menuRows = rows;
        menuInGame = inGame;
        // For a score table, rows also sets how many ranks show. With 6 rows of 8 scores,
        // scrolling stops with rank 3 at the top.
        if (data[0] == 2) {
            rankFloor = rows;
        }
    }

    private static void openPage(byte[] data, int titleIndex) {
        // Each new page starts on its first item, unscrolled, and uses the menuRows and menuY that
        // openMenu set.
        menuDepth++;
        pages[menuDepth] = data;
        selections[menuDepth] = 0;
        titles[menuDepth] = strings[titleIndex];
        displayRank = 0;
        if (data[0] == 2) {
            rankFloor = menuRows;
        }
    }

    /** Reads GameView's keys and acts on the open page. */
    public static final void updateMenu() {
        byte[] page = pages[menuDepth];
        // Only one key is handled per call, in this order: up, down, select, back. When up and
        // down are both pending, up wins.
        if (GameView.anyPending(GameView.KEYS_UP)) {
            scroll(page, -1);
        } else if (GameView.anyPending(GameView.KEYS_DOWN)) {
            scroll(page, 1);
        } else if (GameView.anyPending(GameView.KEYS_FIRE) || GameView.isPending(12)) {
            // Select acts only on list pages. page[1 + n] is the code of item n, because byte 0 is
            // the kind.
            if (page[0] == 0) {
                choose(page[1 + selections[menuDepth]]);
            }
        } else if ((GameView.isPending(13) || GameView.isPending(20)) && menuDepth > 0) {
            menuDepth--;
        }
    }

    private static void scroll(byte[] page, int step) {
        int last;
        // On a list the selection is clamped to the items. A 5-byte page has 4 items, so the
        // selection stays between 0 and 3.
        if (page[0] == 0) {
            last = page.length - 2;
            selections[menuDepth] = Math.max(0, Math.min(last, selections[menuDepth] + step));
            return;
        }
        if (page[0] == 1) {
            // Text and tables scroll by their first shown line, clamped so that the last screen is
            // full. When everything fits, last is 0 or less and the scroll stays 0; 10 wrapped
            // lines in 4 rows stop at 6.
            last = wrap(strings[page[1]]).size() - menuRows;
        } else {
            last = highScores.length - rankFloor;
        }
        displayRank = Math.max(0, Math.min(last, displayRank + step));
    }

    private static void choose(int code) {
        switch (code) {
            case 3:
                // Play ends the menu loop and leaves active true.
                GameLoop.looping = false;
                break;
            case 16:
                openPage(GameLoop.SCORES_PAGE, 16);
                break;
            case 0:
                openPage(GameLoop.OPTIONS_PAGE, 0);
                break;
            case 17:
                openPage(GameLoop.HELP_PAGE, 17);
                break;
            case 2:
                openPage(GameLoop.ABOUT_PAGE, 2);
                break;
            case 4:
                // From the pause menu this quits to the title menu, and paused stays true.
                if (!menuInGame) {
                    GameLoop.active = false;
                }
                GameLoop.looping = false;
                break;
            case 12:
                GameLoop.paused = false;
                break;
            case 7:
                // Turning music off stops the sound at once, and turning it on restarts sound 0;
                // either way the switch is saved.
                musicOff ^= 1;
                if (musicOff != 0) {
                    GameAssets.stopSound();
                } else {
                    GameAssets.playSound(0);
                }
                saveRecords();
                break;
            case 5:
                // The sound-effects switch is only flipped and saved.
                sfxOff ^= 1;
                saveRecords();
                break;
        }
    }

    /** Draws the open page. */
    public static final void drawOverlay(Graphics g) {
        byte[] page = pages[menuDepth];
        Font font = Font.getDefaultFont();
        // Each line gets 2 px of spacing. The backing box spans menuRows lines plus 4 px above and
        // below the block.
        int lineHeight = font.getHeight() + 2;
        int y = menuY;
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(0);
        g.fillRect(8, y - 4, 160, menuRows * lineHeight + 8);
        if (titles[menuDepth] != null) {
            // The title sits one line above the box and is drawn outlined.
            drawText(g, titles[menuDepth], 0, 16776960, y - 4 - lineHeight, outlined);
        }
        if (page[0] == 0) {
            // The list scrolls so that, once the selection passes the first screen, it sits on the
            // last row. With 4 rows and item 5 selected, first is 5 - 4 + 1 = 2, so items 2 to 5
            // show.
            int first = Math.max(0, selections[menuDepth] - menuRows + 1);
            for (int i = first; i < page.length - 1 && i < first + menuRows; i++) {
                String label = strings[page[i + 1]];
                // The music and sound items show their current switch, for example "Music On" when
                // musicOff is 0.
                if (page[i + 1] == 7) {
                    label = label + " " + strings[musicOff == 0 ? 6 : 8];
                } else if (page[i + 1] == 5) {
                    label = label + " " + strings[sfxOff == 0 ? 6 : 8];
                }
                // The selected item is drawn in the other light colour.
                int light = i == selections[menuDepth] ? 16776960 : 16777215;
                drawText(g, label, 10223616, light, y, centered);
                y += lineHeight;
            }
        } else if (page[0] == 1) {
            // Text pages are wrapped again on every draw.
            Vector lines = wrap(strings[page[1]]);
            for (int i = displayRank; i < lines.size() && i < displayRank + menuRows; i++) {
                drawText(g, (String) lines.elementAt(i), 10223616, 16777215, y, centered);
                y += lineHeight;
            }
        } else {
            for (int i = displayRank; i < highScores.length && i < displayRank + rankFloor; i++) {
                // Entries tagged 8 use the highlight colour. Ranks are numbered from 1.
                int light = highScoreTags[i] == 8 ? 16776960 : 16777215;
                drawText(g, (i + 1) + ".  " + highScores[i], 10223616, light, y, centered);
                y += lineHeight;
            }
        }
    }

    // Breaks text into lines that fit the menu block, at spaces and at '\n'.
    private static Vector wrap(String text) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        int lastSpace = -1;
        // The loop runs one step past the end, so the last piece of text is added the same way as
        // a line ending in '\n'.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lastSpace = -1;
            } else if (font.substringWidth(text, start, i - start + 1) > 150 && lastSpace > start) {
                lines.addElement(text.substring(start, lastSpace));
                start = lastSpace + 1;
                lastSpace = -1;
            } else if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
        }
        return lines;
    }

    // === Drawing ===

    /** Draws one line centred on the 176-px width at y with the system font. */
    public static final void drawText(Graphics g, String text, int darkColour, int lightColour, int y,
            int style) {
        g.setFont(Font.getDefaultFont());
        g.setColor(darkColour);
        // outlined draws the dark colour at all nine one-pixel offsets around the spot; centered
        // draws a single dark copy one pixel right and down.
        if (style == outlined) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(text, 88 + dx, y + dy, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            g.drawString(text, 89, y + 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(lightColour);
        // The light pass comes last so that it sits on top of the dark one.
        g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** The cue for the left soft key: a filled triangle of that size and colour at (x, y). */
    public static final void drawBar(Graphics g, int x, int y, int size, int colour, int kind) {
        g.setColor(colour);
        // size >> 1 puts the third point halfway down, so the triangle points right. Size 10 at
        // (0, 0) gives (0, 0), (0, 10) and (10, 5).
        g.fillTriangle(x, y, x, y + size, x + size, y + (size >> 1));
    }
}
