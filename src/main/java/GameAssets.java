/*
 * Loads the game's images and sounds into static tables, draws sprite frames from those images,
 * and controls sound playback. loadAssets builds sound players from m_soundFilenames first, then
 * decodes each image named in m_imageFilenames into m_images at the same index. Drawing works by
 * frame number: each frame is a row of seven shorts in m_framedata naming an image, a source
 * rectangle and a draw offset. drawFrame clips the screen to that rectangle and draws the whole
 * image shifted so only the frame shows. Playback state lives in midiPlaying, wavPlaying,
 * pendingSound and queuedSound, which loadSounds resets and playSound, playQueued and the stop
 * methods update.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All members are static, so one set of images, players and sound state is shared by everything
 * that calls into the class.
 */
public final class GameAssets
{
  /** members */
    public static boolean initialized = false;
    /**
     * Filled by loadImages with one slot per m_imageFilenames entry. A slot stays null for a '*'
     * name, for a name whose bytes loadBytes returned as null, and for every entry after a
     * decoding failure; releaseAssets nulls all slots again.
     */
    public static Image[] m_images;
    /**
     * Names starting with '*' are never loaded; they only reserve an index. Entries are read as
     * bare resource names by RandomUtil.loadBytes, and the position of each entry is the image
     * index used in column 0 of m_framedata.
     */
    private static final String[] m_imageFilenames = {
        /* 0*/ "L1_1.png","L1_2.png", 	
        /* 2*/ "L2_LIGHTS.png","L2_WALL_1.png","L2_WALL_2.png","L2_WALL_3.png","L2_WALL_4.png","L2_WALL_5.png","L2_WALL_6.png","L2_WALL_7.png","L2_WALL_8.png","L2_WALL_9.png","L2_WALL_10.png","L2_FLOOR_G.png",
        /*14*/ "L3_SCREENS.png","L4_SCREENS.png",
        /*16*/ "L5_COLUMN.png",
        /*17*/ "FG_HB_FLY.png","*FG_HB_FLY.png","MG_HB_FLY.png","*MG_HB_FLY.png","BG_HB_FLY.png","*BG_HB_FLY.png", 
        /*23*/ "FG_HB_SWOOP.png","*FG_HB_SWOOP.png","MG_HB_SWOOP.png","*MG_HB_SWOOP.png",
        /*27*/ "FG_HB_CIR1.png","*FG_HB_CIR1.png","FG_HB_CIR2.png","*FG_HB_CIR2.png","FG_HB_CIR3.png","*FG_HB_CIR3.png","FG_HB_CIR4.png","*FG_HB_CIR4.png","MG_HB_CIR1.png","*MG_HB_CIR1.png","MG_HB_CIR2.png","*MG_HB_CIR2.png","MG_HB_CIR3.png","*MG_HB_CIR3.png","MG_HB_CIR4.png","*MG_HB_CIR4.png",
        /*43*/ "FG_HB_WALK.png","*FG_HB_WALK.png","MG_HB_WALK.png","*MG_HB_WALK.png",
        /*47*/ "FG_HB_FALL.png","*FG_HB_FALL.png","MG_HB_FALL.png","*MG_HB_FALL.png",
        /*51*/ "chair.png",
        /*52*/ "FG_BR_WALK.png","*FG_BR_WALK.png","MG_BR_WALK.png","*MG_BR_WALK.png","BG_BR_WALK.png","*BG_BR_WALK.png",
        /*58*/ "BG_HB_FALL.png","*BG_HB_FALL.png",
        /*60*/ "FG_BR_HANG.png","*FG_BR_HANG.png",
        /*62*/ "FG_BR_CIR1.png","*FG_BR_CIR1.png","FG_BR_CIR2.png","*FG_BR_CIR2.png","FG_BR_CIR3.png","*FG_BR_CIR3.png","FG_BR_CIR4.png","*FG_BR_CIR4.png",
        /*70*/ "FG_BR_FALL.png","*FG_BR_FALL.png",/*72*/ "MG_BR_HANG.png","*MG_BR_HANG.png",
        /*74*/ "MG_BR_CIR1.png","*MG_BR_CIR1.png","MG_BR_CIR2.png","*MG_BR_CIR2.png","MG_BR_CIR3.png","*MG_BR_CIR3.png","MG_BR_CIR4.png","*MG_BR_CIR4.png",
        /*82*/ "MG_BR_FALL.png","*MG_BR_FALL.png","MG_BR_GEST1.png","*MG_BR_GEST1.png",
        /*86*/ "BG_BR_GEST2.png","*BG_BR_GEST2.png","BG_BR_GEST3.png","*BG_BR_GEST3.png",
        /*90*/ "brokermhead.png","tomato_count.png","smfont.png","loot.png","tomato.png","RADAR.png", "BG_SCREENS.png",
        /*97*/ "tom_splat.png","tom_splat_small.png"
                };    
    
    // Per image, indexed like m_imageFilenames: frame count, frame width, frame height
    private static final short SPRITE_ANIM_OFFSETS[][] = {            
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {0,0,0},
        {6,40,48},
        {6,40,48},
        {6,30,37},
        {6,30,37},
        {4,26,33},
        {4,26,33},
        {6,40,40},
        {6,40,40},
        {6,30,31},
        {6,30,31},
        {4,40,40},
        {4,40,40},
        {4,40,40},
        {4,40,40},
        {4,40,40},
        {4,40,40},
        {4,40,40},
        {4,40,40},
        {4,30,31},
        {4,30,31},
        {4,30,31},
        {4,30,31},
        {4,30,31},
        {4,30,31},
        {4,30,31},
        {4,30,31},
        {6,40,40},
        {6,40,40},
        {6,30,27},
        {6,30,27},
        {4,40,49},
        {4,40,49},
        {4,30,37},
        {4,30,37},
        {1,19,19},
        {6,21,48},
        {6,21,48},
        {6,16,35},
        {6,16,35},
        {4,15,32},
        {4,15,32},
        {3,24,22},
        {3,24,22},
        {3,22,48},
        {3,22,48},
        {1,23,48},
        {1,23,48},
        {4,26,48},
        {4,26,48},
        {4,26,48},
        {4,26,48},
        {4,26,48},
        {4,26,48},
        {3,22,48},
        {3,22,48},
        {3,16,36},
        {3,16,36},
        {1,16,35},
        {1,16,35},
        {4,20,36},
        {4,20,36},
        {4,20,36},
        {4,20,36},
        {4,20,36},
        {4,20,36},
        {3,16,36},
        {4,20,36},
        {4,20,36},
        {3,20,32},
        {3,20,32},
        {3,20,32},
        {3,20,32},
        {1,20,24},
        {1,24,22},
        {0,0,0},
        {0,22,32},
    };
    
    /**
     * Frame n occupies the seven shorts starting at n * 7, so frame numbers are row positions and
     * inserting or removing a row renumbers every later frame. Rows sized from SPRITE_ANIM_OFFSETS
     * stack frames vertically in one strip: frame k of image 43 has source y 40 * k, for example
     * 80 for k = 2, and width 40. The (short) casts are needed because the products are int.
     * SPRITE_ANIM_OFFSETS must stay declared above this table, since static fields initialize in
     * textual order. All-zero rows draw with a 0 by 0 clip and show nothing.
     */
    public static short m_framedata[] = {
// image index, source x, source y, width, height, draw x offset, draw y offset
    0, 0, 0, 144, 96, 0, 0,
    1, 0, 0, 73, 92, 0, 0,
    2, 0, 0, 96, 48, 0, 0,
    3, 0, 0, 48, 96, 0, 0,
    4, 0, 0, 48, 96, 0, 0,
    5, 0, 0, 48, 96, 0, 0,
    6, 0, 0, 48, 96, 0, 0,
    7, 0, 0, 48, 96, 0, 0,
    8, 0, 0, 48, 96, 0, 0,
    9, 0, 0, 48, 96, 0, 0,
    10, 0, 0, 48, 96, 0, 0,
    11, 0, 0, 48, 96, 0, 0,
    12, 0, 0, 48, 96, 0, 0,
    13, 0, 0, 48, 96, 0, 0,
    14, 0, 0, 90, 94, 0, 0,
    15, 0, 0, 124, 131, 0, 0,
    16, 0, 0, 67, 192, 0, 0,
    17, 0, 0, 40, 34, 0, 0,
    17, 0, 34, 40, 30, 0, 0,
    17, 0, 64, 40, 22, 0, 0,
    17, 0, 86, 40, 21, 0, 0,
    17, 0, 107, 39, 27, 0, -9,
    17, 0, 134, 39, 30, 0, -9,
    19, 0, 0, 31, 27, 0, 0,
    19, 0, 27, 30, 22, 0, 0,
    19, 0, 49, 29, 17, 0, 0,
    19, 0, 66, 28, 15, 0, 0,
    19, 0, 81, 29, 21, 0, -6,
    19, 0, 102, 30, 23, 0, -7,
    21, 0, 0, 27, 21, 0, 0,
    21, 0, 21, 27, 20, 0, 0,
    21, 0, 41, 27, 13, 0, 0,
    21, 0, 54, 27, 14, 0, 0,
    23, 0, 0, 40, 40, 0, 0,
    23, 0, 40, 40, 42, 0, 0,
    23, 0, 82, 45, 36, 0, 0,
    94, 4, 19, 2, 2, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    25, 0, 0, 30, 31, 0, 0,
    25, 0, 31, 30, 31, 0, 0,
    25, 0, 62, 34, 27, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    27, 0, 0, 40, 41, 0, -18,
    27, 0, 41, 37, 38, 0, -18,
    27, 0, 79, 40, 36, 0, -18,
    27, 0, 115, 40, 33, 0, -18,
    29, 0, 0, 40, 34, 0, -18,
    29, 0, 34, 35, 36, 0, -18,
    29, 0, 70, 34, 34, 0, -18,
    29, 0, 104, 29, 37, 0, -18,
    31, 0, 0, 31, 38, 0, -18,
    31, 0, 38, 32, 36, 0, -18,
    31, 0, 74, 34, 35, 0, -18,
    31, 0, 109, 36, 36, 0, -18,
    33, 0, 0, 40, 32, 0, -18,
    33, 0, 32, 39, 36, 0, -18,
    33, 0, 68, 40, 36, 0, -18,
    33, 0, 104, 32, 39, 0, -18,
    35, 0, 0, 30, 30, 0, -14,
    35, 0, 30, 29, 29, 0, -14,
    35, 0, 59, 30, 27, 0, -14,
    35, 0, 86, 30, 24, 0, -14,
    37, 0, 0, 30, 26, 0, -14,
    37, 0, 26, 26, 27, 0, -14,
    37, 0, 53, 29, 29, 0, -14,
    37, 0, 82, 22, 27, 0, -14,
    39, 0, 0, 23, 28, 0, -14,
    39, 0, 28, 23, 27, 0, -14,
    39, 0, 55, 31, 29, 0, -14,
    39, 0, 84, 27, 26, 0, -14,
    41, 0, 0, 30, 25, 0, -14,
    41, 0, 25, 30, 27, 0, -14,
    41, 0, 52, 30, 28, 0, -14,
    41, 0, 80, 24, 29, 0, -14,
    43, 0, 0, SPRITE_ANIM_OFFSETS[43][1], SPRITE_ANIM_OFFSETS[43][2], 0, 0,
    43, 0, (short) (SPRITE_ANIM_OFFSETS[43][2] * 1), SPRITE_ANIM_OFFSETS[43][1], SPRITE_ANIM_OFFSETS[43][2], 0, 0,
    43, 0, (short) (SPRITE_ANIM_OFFSETS[43][2] * 2), SPRITE_ANIM_OFFSETS[43][1], SPRITE_ANIM_OFFSETS[43][2], 0, 0,
    43, 0, (short) (SPRITE_ANIM_OFFSETS[43][2] * 3), SPRITE_ANIM_OFFSETS[43][1], SPRITE_ANIM_OFFSETS[43][2], 0, 0,
    43, 0, (short) (SPRITE_ANIM_OFFSETS[43][2] * 4), SPRITE_ANIM_OFFSETS[43][1], SPRITE_ANIM_OFFSETS[43][2], 0, 0,
    43, 0, (short) (SPRITE_ANIM_OFFSETS[43][2] * 5), SPRITE_ANIM_OFFSETS[43][1], SPRITE_ANIM_OFFSETS[43][2], 0, 0,
    45, 0, 0, SPRITE_ANIM_OFFSETS[45][1], SPRITE_ANIM_OFFSETS[45][2], 0, 0,
    45, 0, (short) (SPRITE_ANIM_OFFSETS[45][2] * 1), SPRITE_ANIM_OFFSETS[45][1], SPRITE_ANIM_OFFSETS[45][2], 0, 0,
    45, 0, (short) (SPRITE_ANIM_OFFSETS[45][2] * 2), SPRITE_ANIM_OFFSETS[45][1], SPRITE_ANIM_OFFSETS[45][2], 0, 0,
    45, 0, (short) (SPRITE_ANIM_OFFSETS[45][2] * 3), SPRITE_ANIM_OFFSETS[45][1], SPRITE_ANIM_OFFSETS[45][2], 0, 0,
    45, 0, (short) (SPRITE_ANIM_OFFSETS[45][2] * 4), SPRITE_ANIM_OFFSETS[45][1], SPRITE_ANIM_OFFSETS[45][2], 0, 0,
    45, 0, (short) (SPRITE_ANIM_OFFSETS[45][2] * 5), SPRITE_ANIM_OFFSETS[45][1], SPRITE_ANIM_OFFSETS[45][2], 0, 0,
    47, 0, 0, SPRITE_ANIM_OFFSETS[47][1], SPRITE_ANIM_OFFSETS[47][2], 0, 0,
    47, 0, (short) (SPRITE_ANIM_OFFSETS[47][2] * 1), SPRITE_ANIM_OFFSETS[47][1], SPRITE_ANIM_OFFSETS[47][2], 0, 0,
    47, 0, (short) (SPRITE_ANIM_OFFSETS[47][2] * 2), SPRITE_ANIM_OFFSETS[47][1], SPRITE_ANIM_OFFSETS[47][2], 0, 0,
    47, 0, (short) (SPRITE_ANIM_OFFSETS[47][2] * 3), SPRITE_ANIM_OFFSETS[47][1], SPRITE_ANIM_OFFSETS[47][2], 0, 0,
    49, 0, 0, SPRITE_ANIM_OFFSETS[49][1], SPRITE_ANIM_OFFSETS[49][2], 0, 0,
    49, 0, (short) (SPRITE_ANIM_OFFSETS[49][2] * 1), SPRITE_ANIM_OFFSETS[49][1], SPRITE_ANIM_OFFSETS[49][2], 0, 0,
    49, 0, (short) (SPRITE_ANIM_OFFSETS[49][2] * 2), SPRITE_ANIM_OFFSETS[49][1], SPRITE_ANIM_OFFSETS[49][2], 0, 0,
    49, 0, (short) (SPRITE_ANIM_OFFSETS[49][2] * 3), SPRITE_ANIM_OFFSETS[49][1], SPRITE_ANIM_OFFSETS[49][2], 0, 0,
    51, 0, 0, 29, 29, 0, 0,
    52, 0, 0, SPRITE_ANIM_OFFSETS[52][1], SPRITE_ANIM_OFFSETS[52][2], 0, 0,
    52, 0, (short) (SPRITE_ANIM_OFFSETS[52][2] * 1), SPRITE_ANIM_OFFSETS[52][1], SPRITE_ANIM_OFFSETS[52][2], 0, 0,
    52, 0, (short) (SPRITE_ANIM_OFFSETS[52][2] * 2), SPRITE_ANIM_OFFSETS[52][1], SPRITE_ANIM_OFFSETS[52][2], 0, 0,
    52, 0, (short) (SPRITE_ANIM_OFFSETS[52][2] * 3), SPRITE_ANIM_OFFSETS[52][1], SPRITE_ANIM_OFFSETS[52][2], 0, 0,
    52, 0, (short) (SPRITE_ANIM_OFFSETS[52][2] * 4), SPRITE_ANIM_OFFSETS[52][1], SPRITE_ANIM_OFFSETS[52][2], 0, 0,
    52, 0, (short) (SPRITE_ANIM_OFFSETS[52][2] * 5), SPRITE_ANIM_OFFSETS[52][1], SPRITE_ANIM_OFFSETS[52][2], 0, 0,
    54, 0, 0, SPRITE_ANIM_OFFSETS[54][1], SPRITE_ANIM_OFFSETS[54][2], 0, 0,
    54, 0, (short) (SPRITE_ANIM_OFFSETS[54][2] * 1), SPRITE_ANIM_OFFSETS[54][1], SPRITE_ANIM_OFFSETS[54][2], 0, 0,
    54, 0, (short) (SPRITE_ANIM_OFFSETS[54][2] * 2), SPRITE_ANIM_OFFSETS[54][1], SPRITE_ANIM_OFFSETS[54][2], 0, 0,
    54, 0, (short) (SPRITE_ANIM_OFFSETS[54][2] * 3), SPRITE_ANIM_OFFSETS[54][1], SPRITE_ANIM_OFFSETS[54][2], 0, 0,
    54, 0, (short) (SPRITE_ANIM_OFFSETS[54][2] * 4), SPRITE_ANIM_OFFSETS[54][1], SPRITE_ANIM_OFFSETS[54][2], 0, 0,
    54, 0, (short) (SPRITE_ANIM_OFFSETS[54][2] * 5), SPRITE_ANIM_OFFSETS[54][1], SPRITE_ANIM_OFFSETS[54][2], 0, 0,
    56, 0, 0, SPRITE_ANIM_OFFSETS[56][1], SPRITE_ANIM_OFFSETS[56][2], 0, 0,
    56, 0, (short) (SPRITE_ANIM_OFFSETS[56][2] * 1), SPRITE_ANIM_OFFSETS[56][1], SPRITE_ANIM_OFFSETS[56][2], 0, 0,
    56, 0, (short) (SPRITE_ANIM_OFFSETS[56][2] * 2), SPRITE_ANIM_OFFSETS[56][1], SPRITE_ANIM_OFFSETS[56][2], 0, 0,
    56, 0, (short) (SPRITE_ANIM_OFFSETS[56][2] * 3), SPRITE_ANIM_OFFSETS[56][1], SPRITE_ANIM_OFFSETS[56][2], 0, 0,
    58, 0, 0, SPRITE_ANIM_OFFSETS[58][1], SPRITE_ANIM_OFFSETS[58][2], 0, 0,
    58, 0, (short) (SPRITE_ANIM_OFFSETS[58][2] * 1), SPRITE_ANIM_OFFSETS[58][1], SPRITE_ANIM_OFFSETS[58][2], 0, 0,
    58, 0, (short) (SPRITE_ANIM_OFFSETS[58][2] * 2), SPRITE_ANIM_OFFSETS[58][1], SPRITE_ANIM_OFFSETS[58][2], 0, 0,
    60, 0, 0, SPRITE_ANIM_OFFSETS[60][1], SPRITE_ANIM_OFFSETS[60][2], 0, 0,
    60, 0, (short) (SPRITE_ANIM_OFFSETS[60][2] * 1), SPRITE_ANIM_OFFSETS[60][1], SPRITE_ANIM_OFFSETS[60][2], 0, 0,
    60, 0, (short) (SPRITE_ANIM_OFFSETS[60][2] * 2), SPRITE_ANIM_OFFSETS[60][1], SPRITE_ANIM_OFFSETS[60][2], 0, 0,
    62, 0, 0, SPRITE_ANIM_OFFSETS[62][1], SPRITE_ANIM_OFFSETS[62][2], 0, 0,
    95, 0, 0, 176, 20, 0, 0,
    94, 0, 19, 2, 2, 0, 0,
    94, 2, 19, 2, 2, 0, 0,
    96, 0, 0, 11, 9, 0, 0,
    96, 0, 9, 11, 9, 0, 0,
    96, 0, 18, 11, 9, 0, 0,
    96, 0, 27, 11, 9, 0, 0,
    96, 0, 36, 11, 9, 0, 0,
    96, 0, 45, 11, 9, 0, 0,
    96, 0, 0, 11, 9, 0, 0,
    96, 0, 9, 11, 9, 0, 0,
    96, 0, 18, 11, 9, 0, 0,
    96, 0, 27, 11, 9, 0, 0,
    96, 0, 36, 11, 9, 0, 0,
    96, 0, 45, 11, 9, 0, 0,
    70, 0, 0, SPRITE_ANIM_OFFSETS[70][1], SPRITE_ANIM_OFFSETS[70][2], 0, 0,
    70, 0, (short) (SPRITE_ANIM_OFFSETS[70][2] * 1), SPRITE_ANIM_OFFSETS[70][1], SPRITE_ANIM_OFFSETS[70][2], 0, 0,
    70, 0, (short) (SPRITE_ANIM_OFFSETS[70][2] * 2), SPRITE_ANIM_OFFSETS[70][1], SPRITE_ANIM_OFFSETS[70][2], 0, 0,
    72, 0, 0, SPRITE_ANIM_OFFSETS[72][1], SPRITE_ANIM_OFFSETS[72][2], 0, 0,
    72, 0, (short) (SPRITE_ANIM_OFFSETS[72][2] * 1), SPRITE_ANIM_OFFSETS[72][1], SPRITE_ANIM_OFFSETS[72][2], 0, 0,
    72, 0, (short) (SPRITE_ANIM_OFFSETS[72][2] * 2), SPRITE_ANIM_OFFSETS[72][1], SPRITE_ANIM_OFFSETS[72][2], 0, 0,
    74, 0, 0, SPRITE_ANIM_OFFSETS[74][1], SPRITE_ANIM_OFFSETS[74][2], 0, 0,
    95, 176, 0, 44, 20, 0, 0,
    97, 0, 0, 16, 16, 0, 0,
    97, 0, 16, 16, 16, 0, 0,
    97, 0, 32, 16, 16, 0, 0,
    97, 0, 48, 16, 16, 0, 0,
    98, 0, 0, 12, 12, 0, 0,
    98, 0, 12, 12, 12, 0, 0,
    98, 0, 24, 12, 12, 0, 0,
    98, 0, 36, 12, 12, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0,
    82, 0, 0, SPRITE_ANIM_OFFSETS[82][1], SPRITE_ANIM_OFFSETS[82][2], 0, 0,
    82, 0, (short) (SPRITE_ANIM_OFFSETS[82][2] * 1), SPRITE_ANIM_OFFSETS[82][1], SPRITE_ANIM_OFFSETS[82][2], 0, 0,
    82, 0, (short) (SPRITE_ANIM_OFFSETS[82][2] * 2), SPRITE_ANIM_OFFSETS[82][1], SPRITE_ANIM_OFFSETS[82][2], 0, 0,
    84, 0, 0, SPRITE_ANIM_OFFSETS[84][1], SPRITE_ANIM_OFFSETS[84][2], 0, 0,
    84, 0, (short) (SPRITE_ANIM_OFFSETS[84][2] * 1), SPRITE_ANIM_OFFSETS[84][1], SPRITE_ANIM_OFFSETS[84][2], 0, 0,
    84, 0, (short) (SPRITE_ANIM_OFFSETS[84][2] * 2), SPRITE_ANIM_OFFSETS[84][1], SPRITE_ANIM_OFFSETS[84][2], 0, 0,
    84, 0, (short) (SPRITE_ANIM_OFFSETS[84][2] * 3), SPRITE_ANIM_OFFSETS[84][1], SPRITE_ANIM_OFFSETS[84][2], 0, 0,
    86, 0, 0, SPRITE_ANIM_OFFSETS[86][1], SPRITE_ANIM_OFFSETS[86][2], 0, 0,
    86, 0, (short) (SPRITE_ANIM_OFFSETS[86][2] * 1), SPRITE_ANIM_OFFSETS[86][1], SPRITE_ANIM_OFFSETS[86][2], 0, 0,
    86, 0, (short) (SPRITE_ANIM_OFFSETS[86][2] * 2), SPRITE_ANIM_OFFSETS[86][1], SPRITE_ANIM_OFFSETS[86][2], 0, 0,
    88, 0, 0, SPRITE_ANIM_OFFSETS[88][1], SPRITE_ANIM_OFFSETS[88][2], 0, 0,
    88, 0, (short) (SPRITE_ANIM_OFFSETS[88][2] * 1), SPRITE_ANIM_OFFSETS[88][1], SPRITE_ANIM_OFFSETS[88][2], 0, 0,
    88, 0, (short) (SPRITE_ANIM_OFFSETS[88][2] * 2), SPRITE_ANIM_OFFSETS[88][1], SPRITE_ANIM_OFFSETS[88][2], 0, 0,
    90, 0, 0, 20, 24, 0, 0,
    91, 0, 0, 22, 24, 0, 0,
    92, 0, 0, 8, 12, 0, 0,
    92, 8, 0, 6, 12, 0, 0,
    92, 14, 0, 8, 12, 0, 0,
    92, 22, 0, 8, 12, 0, 0,
    92, 30, 0, 9, 12, 0, 0,
    92, 39, 0, 7, 12, 0, 0,
    92, 0, 12, 8, 12, 0, 0,
    92, 8, 12, 8, 12, 0, 0,
    92, 16, 12, 8, 12, 0, 0,
    92, 24, 12, 8, 12, 0, 0,
    92, 32, 12, 4, 12, 0, 0,
    92, 37, 18, 7, 3, 0, 0,
    93, 0, 0, 48, 40, 0, 0,
    14, 89, 0, 19, 19, 0, 0,
    14, 89, 19, 19, 19, 0, 0,
    14, 89, 38, 22, 19, 0, 0,
    14, 90, 58, 22, 19, 0, 0,
    14, 89, 75, 15, 19, 0, 0,
    14, 105, 76, 15, 19, 0, 0,
    15, 125, 0, 27, 25, 0, 0,
    15, 125, 26, 27, 25, 0, 0,
    15, 125, 52, 31, 27, 0, 0,
    15, 125, 79, 31, 27, 0, 0,
    15, 125, 106, 21, 25, 0, 0,
    15, 146, 106, 21, 25, 0, 0,
    94, 12, 0, 22, 20, 0, 0,
    94, 34, 0, 16, 14, 0, 0,
    94, 50, 0, 11, 13, 0, 0,
    94, 52, 13, 9, 8, 0, 0,
    94, 0, 0, 12, 16, 0, 0,
    17, 0, 164, 39, 42, 0, -21,
    17, 0, 206, 40, 48, 0, -26,
    19, 0, 125, 29, 32, 0, -16,
    19, 0, 157, 30, 30, 0, -17,
    21, 0, 68, 25, 19, 0, -6,
    21, 0, 87, 25, 21, 0, -7,
    21, 0, 108, 26, 24, 0, -14,
    21, 0, 132, 26, 33, 0, -17
    };
    
    /**
     * Sized to one flag per sound id and cleared to false by loadSounds.
     */
    public static boolean[] m_playerReady;
    /**
     * One Player per m_soundFilenames index. Entries that loadSounds does not preload, or whose
     * creation failed, stay null.
     */
    public static Player m_players[];
    
    /**
     * A sound's index here is its id in playSound, soundType and m_players. Repeated names, such
     * as "5.wav" at 4, 5 and 9, are separate ids with their own m_players slots.
     */
    public static final String[] m_soundFilenames = { 
        "0.mid", 
        "1.wav", 
        "2.wav", 
        "3.wav", 
        "5.wav", 
        "5.wav", 
        "2.wav", 
        "7.wav", 
        "8.mid",
        "5.wav",
        "10.mid",
        "11.mid"
        };
    
    // Shown when loading the images fails
    public static Form messageForm;   
        
    /**
     * Id of the MIDI sound last started by playSound, or -1 after loadSounds; stopSound stops this
     * one.
     */
    public static int midiPlaying;
    /**
     * Id of the WAV sound last started by playSound or playQueued, or -1 after loadSounds; stopWav
     * stops and deallocates this one.
     */
    public static int wavPlaying;  
    
    /**
     * pendingSound and queuedSound form a two-slot queue, with -1 meaning empty. playQueued starts
     * pendingSound and then moves queuedSound up into it. While pendingSound is set, playSound
     * does not start MIDI.
     */
    public static int pendingSound;
    /**
     * Second queue slot; it reaches a player only after playQueued moves it into pendingSound.
     */
    public static int queuedSound;
    
    /*
     * Type of sound files. 0: MIDI sound. 1:wav sound.
     */
    public static byte[] soundType = {0, 1, 1, 1, 1, 1, 1, 1, 0, 1,0,0};
    



    /*---------------------------------------------------------------------------*/
    
    /** This function loads all of the game assets   */
    public static final void loadAssets() {
        // Sounds load before images. loadImages catches its own failures, so this handler sees
        // exceptions escaping loadSounds, and such an exception skips image loading entirely.
        try {     
            loadSounds();
            System.out.println("Loading sounds finished");
            loadImages();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The arrays are kept and only their entries are nulled, players closed first, so lengths stay
     * valid. loadImages must run again before any drawFrame. Only MIDI playback in playSound
     * rebuilds its player.
     */
    public static final void releaseAssets() {
        // Release all of our assets
        if (m_players != null) {
            // Each player is closed before its slot is nulled, releasing its device resources; a
            // closed player cannot be started again, so the slot is cleared rather than kept.
            for (int i = 0; i < m_players.length; i++) {
                if (m_players[i] != null)
                    m_players[i].close();
                m_players[i] = null;
            }
        }
        if (m_images == null) System.out.println("null m_images");
        else
            for (int i = 0; i < m_images.length; i++)
                m_images[i] = null;
        // Requests a collection now that no slot references the dropped images or players.
        System.gc();
    }
    
    //* load image data. Each image has index for lookup in m_images
    public static final void loadImages() {
        // loadStep counts progress: two steps here, then two per non-'*' entry. That is 128 in all
        // for the 63 loadable names when nothing throws, and the count rises even when loadBytes
        // returns null.
        GameLoop.loadStep++;
        byte[] data;
        GameLoop.loadStep++;
        // A new array replaces any earlier one, so images from a previous load are dropped rather
        // than reused.
        m_images = new Image[m_imageFilenames.length];
        try {
            // If the filename starts with *, then only store the frame data
            for (int i = 0; i < m_imageFilenames.length; i++) {
                // A '*' entry is skipped and its slot left null, but it still takes an index, so
                // later entries keep the indices m_framedata refers to.
                if (m_imageFilenames[i].charAt(0) != '*') {
                   
                    data = RandomUtil.loadBytes(m_imageFilenames[i]);
                    GameLoop.loadStep++;
                    // A null result leaves the slot null and the loop continues. An exception from
                    // createImage ends the loop instead, shows the message form and leaves every
                    // later slot null.
                    if (data != null)
                        m_images[i] = Image.createImage(data, 0, data.length);
                    data = null;
                    GameLoop.loadStep++;
                }
                data = null;
                // Collection is requested four times after every entry, '*' entries included,
                // before the next image is read.
                System.gc();
                System.gc();
                System.gc();
                System.gc();
            }
            data = null;
            
        }
        catch (Exception e) {
            showMessageForm();
        } 
    }
    
    /**
     * Called from loadImages after a failed load; it neither retries nor reloads, so m_images
     * stays partly filled.
     */
    public static final void showMessageForm() {
        System.gc();
        // strings[13] is the form title and strings[14] its text. The form replaces whatever
        // screen is current.
        messageForm = new Form(RandomUtil.strings[13]);
        messageForm.append(RandomUtil.strings[14]);
        // HarryBuster.midlet supplies the Display, so it must be set before any image load can
        // fail.
        Display.getDisplay(HarryBuster.midlet).setCurrent(messageForm);
        
    }
    
  /** The following functions return frame data for a given frame */
    public static final short getFrameWidth(int frame) {
        // Width is at offset 3 in a frame's row: frame 17 reads m_framedata[122], which is 40. No
        // bounds check is made, so a frame past the table throws ArrayIndexOutOfBoundsException.
        return m_framedata[(frame * 7) + 3];
    }            
    
    public static final short getFrameHeight(int frame) {
        // Height is at offset 4: frame 17 reads m_framedata[123], which is 34.
        return m_framedata[(frame * 7) + 4];
    }           
    
    public static final void drawFrame(Graphics g, int frame, int x, int y) {
        // The clip is the frame's rectangle placed at x and y plus the draw offsets, and the whole
        // image is drawn shifted back by the source corner so that corner lands on the clip. Frame
        // 21 drawn at (100, 50) reads 17, 0, 107, 39, 27, 0, -9: the clip is (100, 41, 39, 27) and
        // the image goes to (100, -66), showing rows 107 to 133 of image 17. The clip stays set on
        // g after return, and a null image slot makes drawImage throw NullPointerException.
        int i = frame * 7;
        g.setClip(x + m_framedata[i + 5], y + m_framedata[i + 6], m_framedata[i + 3], m_framedata[i + 4]);
        g.drawImage(m_images[m_framedata[i]], x + m_framedata[i + 5] - m_framedata[i + 1], y + m_framedata[i + 6] - m_framedata[i + 2], Graphics.TOP | Graphics.LEFT);
    } 
    
    // Draws the frame mirrored horizontally
    public static final void drawFrameMirrored(Graphics g, int frame, int x, int y) {
        // The clip matches drawFrame, but the whole image is mirrored left to right before being
        // placed at the same spot. The clip therefore shows the image's last w columns reversed.
        // The result is the frame mirrored only when the image is exactly as wide as the frame and
        // the frame starts at source x 0; vertical placement is unaffected.
        int i = frame * 7;
        g.setClip(x + m_framedata[i + 5], y + m_framedata[i + 6], m_framedata[i + 3], m_framedata[i + 4]);
        g.drawRegion(m_images[m_framedata[i]], 0, 0, m_images[m_framedata[i]].getWidth(), m_images[m_framedata[i]].getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x + m_framedata[i + 5] - m_framedata[i + 1], y + m_framedata[i + 6] - m_framedata[i + 2], Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Load the sounds in the game
    */
    public static final void  loadSounds(){  
        // Nothing is playing yet, so both trackers start at -1.
        wavPlaying = -1;
        midiPlaying = -1;
        // Both arrays are rebuilt to match the length of m_soundFilenames.
        m_players = new Player[m_soundFilenames.length];
        m_playerReady = new boolean[m_soundFilenames.length];
        for (int i = 0; i < m_playerReady.length; i++)
            m_playerReady[i] = false;
        
        for (int i = 0; i < m_soundFilenames.length; i++) {
            // Only ids 0, 7, 8 and 11 get players here; 7 is WAV and the other three are MIDI.
            // Every other slot stays null.
            if (i == 0 || 
                    i ==7 || i ==8 || i==11) {
                System.out.println("sound ---" + i);
            if ( soundType [i]==1) {
                // Any failure in opening, creating or prefetching is ignored, leaving the slot
                // null or holding a player that was created but not prefetched.
                try {
                    // The leading '/' makes the name absolute from the root of the application's
                    // resources; the lookup goes through the String array's class.
                    InputStream is = m_soundFilenames.getClass().getResourceAsStream("/" + m_soundFilenames[i]);                 
                    m_players[i] = Manager.createPlayer(is, "audio/x-wav");
                    // Prefetching acquires the player's resources now, so start has less to do
                    // later.
                    m_players[i].prefetch();
                 }
                catch (Exception  e)
                {
                }
            }  //end wav
            else
            if ( soundType [i]==0) {
                // MIDI players are only realized, not prefetched. A failure is ignored the same
                // way, leaving the slot null or holding an unrealized player.
                try {
                    InputStream is = m_soundFilenames.getClass().getResourceAsStream("/" + m_soundFilenames[i]);
                   m_players[i] = Manager.createPlayer(is, "audio/midi"); 
                   m_players[i].realize();
                }
                catch (Exception e)
                {
                }
            }  //end midi
            
          } //only these sounds are preloaded
        }//end loop
       System.out.println("sound over" );
        // Both queue slots start empty.
        pendingSound = -1;
        queuedSound = -1;
        
        // Every slot is set to level 60 of 100. setVolume catches its own exceptions, so a slot
        // that is still null only prints an exception and the remaining calls still run.
        setVolume(m_players[0], 60);
        setVolume(m_players[1], 60);
        setVolume(m_players[2], 60);
        setVolume(m_players[3], 60);
        setVolume(m_players[4], 60);
        setVolume(m_players[5], 60);
        setVolume(m_players[6], 60);
        setVolume(m_players[7], 60);
        setVolume(m_players[8], 60);
        setVolume(m_players[9], 60);
        setVolume(m_players[10], 60);
        setVolume(m_players[11], 60);

        
        System.out.println("setVolume over");
    }//end load sound    
    

    /**
     * Returns at once when the queue is empty. Otherwise it starts pendingSound, records it as the
     * WAV now playing, then shifts queuedSound forward. A failing start is ignored, but the queue
     * still advances.
     */
    public static final void playQueued() {
        if (pendingSound == -1)
            return;
        
        boolean playable = true;
        
        if (wavPlaying == -1 || wavPlaying != -1)
            playable = true;
        else
            playable = false;
        
        if (playable) {
            try {
                m_players[pendingSound].start();
            }
            catch (Exception e) { }
            
            wavPlaying = pendingSound;
            
            pendingSound = queuedSound;
            queuedSound = -1;
        }
    }
    
    /**
     * Sets the volume for a player.
     * @param player The player
     * @param level is set to 0 (minimum) to 100 (maximum).
     */
    public static final void setVolume(Player player, int level) {
        try {
            
            // getControl returns null when the player offers no volume control; the level is then
            // left unchanged.
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null)
                vc.setLevel(level);
            
        }
        catch (Exception e) {
            // Failures, including a null player, are printed and not rethrown.
            System.out.println( e );
        }
        
    }
    
    // Only sounds 0 and 7 are played
    public static final void playSound(int index) {
       
        // Any other id returns at once, whatever its type.
        if (index != 0 && index !=7) 
        {return;} 
        
        // MIDI plays only when musicOff is 0 and the queue is empty. A slot nulled by
        // releaseAssets is rebuilt and realized from the resource before starting.
        if (soundType[index] == 0 && RandomUtil.musicOff == 0 && pendingSound == -1) {
             try {
                 if(m_players[index] ==null){
                      System.out.println("reload=" + index);
                      InputStream is = m_soundFilenames.getClass().getResourceAsStream("/" + m_soundFilenames[index]);    
                      m_players[index] = Manager.createPlayer(is, "audio/midi"); 
                      m_players[index].realize();                      
                  }
                // start on a player that is already started has no effect; on a stopped player it
                // resumes from where it stopped.
                m_players[index].start();
               
                midiPlaying = index;
                // Returning here skips the WAV branch. A failure also returns silently and leaves
                // midiPlaying unchanged.
                return;
            }
            catch (Exception e) { return; }
            
        }
       
        else
        if (soundType[index] == 1 && RandomUtil.sfxOff == 0) {
             
             // The WAV path needs sfxOff to be 0 and ignores the queue. Failures are printed, and
             // wavPlaying keeps its old value.
             try {
                 System.out.println("play wav");
                 m_players[index].start();              
                 wavPlaying = index;                  
                 return;
            }
            catch (Exception e) {e.printStackTrace();  }
           
        }          

    }
    
    
    public static final void stopWav() {
        // Calling deallocate after stop releases the player's prefetched resources, so the next
        // start on it must acquire them again. wavPlaying keeps its value.
        if (wavPlaying != -1) {
            try {
                m_players[wavPlaying].stop();
                m_players[wavPlaying].deallocate();
            }
            catch (Exception e) {  }
        }
    }
    public static final void stopSound() {
        System.out.println("sndStopMusic=");
        if (midiPlaying != -1) {
            try {
                // Only the MIDI player is stopped, not deallocated, so a later start resumes where
                // it stopped.
                m_players[midiPlaying].stop();
            }
            catch (Exception e) {  }
        }
    }
    
    public static final void stopAllSounds() {
    
        // Id 0 is skipped, so its playback and position are left alone. Each other existing player
        // is stopped, moved to media time 1 microsecond (just after the start) and deallocated. A
        // failure on one player is ignored and the loop moves on.
        for (int i = 0; i < m_players.length; i++) {
            try {
                if (m_players[i] != null && i != 0 )
                {
                        m_players[i].stop();
                        m_players[i].setMediaTime(1);
                        m_players[i].deallocate();
                    }
            }
            catch (Exception e) { }
        }
        // The queue is emptied, but midiPlaying and wavPlaying keep their values.
        pendingSound = -1;
        queuedSound = -1;
     }
}
