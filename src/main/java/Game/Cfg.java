/*
 * Central table of game constants with no methods: resource file names, animation and frame
 * indices, text IDs, timings, car, citizen and enemy AI tuning, trigger type codes with their
 * parameter slot indices, per-level scenario IDs, and HUD, shop and minigame layout values.
 * Several arrays pair with groups of ID constants by index, such as TXT_ID_TUTORIAL_MESSAGES with
 * TUTORIAL_MESSAGE_*, SOUNDS_TIMES with SOUND_* and JACKPOT_WIN_COMBINATION with
 * JACKPOT_WIN_PRIZE, so both sides of a pair must be edited together. Fields built from
 * C.getScreenWidth() or C.getScreenHeight() are not compile-time constants; they are evaluated
 * once, when Cfg is initialized. Fields declared without public are visible only inside package
 * Game.
 */
package Game;

import TorbeRix.C;

/**
 * Primitive and String fields set from constant expressions are compile-time constants, so Java
 * copies their values into every class that reads them; after changing one, recompile all readers
 * or they keep the old value. Array fields are shared objects, so a write to an element is seen by
 * every reader.
 */
public class Cfg
{   
    /**
     * These prefixes and base names carry no extension, unlike the FILE_CONFIG_*.sse names, so a
     * change here must match the resource names the game ships with.
     */
    public static final String FILE_MAP_PREFIX = "Map";
    public static final String FILE_MAP_TEMPLATES_PREFIX = "MapTemplates";
    public static final String FILE_MAP_BACKGROUND_PREFIX = "MapBackground";
    public static final String FILE_MAP_FOREGROUND_PREFIX = "MapForeground";
    public static final String FILE_MAP_PLACEABLES_PREFIX = "MapPlaceables";
    
    public static final String FILE_GAME_TXT = "Game";
    
    /**
     * Config names that include the .sse extension; these first six are package-private, while
     * FILE_CONFIG_LEVELS and FILE_CONFIG_PLAYER are public.
     */
    static final String FILE_CONFIG_ENEMIES = "Enemies.sse";
    static final String FILE_CONFIG_CARS = "Cars.sse";
    static final String FILE_CONFIG_PARTICLES = "Particles.sse";
    static final String FILE_CONFIG_CITIZENS = "Citizens.sse";
    static final String FILE_CONFIG_DUMMIES = "Dummies.sse";
    static final String FILE_CONFIG_SHOPS = "Shops.sse";
    public static final String FILE_CONFIG_LEVELS = "Levels.sse";
    public static final String FILE_CONFIG_PLAYER = "Player.sse";
    /**
     * Holds the same string as FILE_TXT_CONVERSATION_AND_QUESTS and, unlike the other
     * FILE_CONFIG_* names, has no .sse extension.
     */
    public static final String FILE_CONFIG_CONVERSATION = "Conversation";
    
    public static final String FILE_TXT_CONVERSATION_AND_QUESTS = "Conversation";
    public static final String FILE_GUI = "Gui";
    public static final String FILE_SHOP = "Shops";
    public static final String FILE_PORTRAIT = "Portraits";
    public static final String FILE_INTRO = "Intro";
    public static final String FILE_JACKPOT = "Jackpot";

    static final String FILE_SPRITE_PREFIX = "Sprite";
    public static final String FILE_PARTICLE = "Particles";
    
    // ============ Animations specific ============
    public static final byte ANIMATION_INTRO_FIRST_SEQUENCE = 18;
    /**
     * Numbers repeat across the animation groups below: 18 is both ANIMATION_INTRO_FIRST_SEQUENCE
     * and ANIMATION_SHOP_LADY_1, and 0 opens the item, jackpot and GUI groups alike, so an
     * animation ID only has meaning together with its group.
     */
    public static final byte ANIMATION_PORTRAIT_NO_NAME = 10;
    
    // items
    public static final byte ANIMATION_ITEMS_SHADOW = 0;
    /**
     * Item animations run 0 to 17, then the four ANIMATION_SHOP_LADY_* take 18 to 21 and
     * ANIMATION_ITEMS_DRUGS sits at 22; the listed order differs from the numeric order, so check
     * the whole range for a free number before adding an item.
     */
    public static final byte ANIMATION_ITEMS_MEDICAMENTS_1 = 1;
    public static final byte ANIMATION_ITEMS_MEDICAMENTS_2 = 2;
    public static final byte ANIMATION_ITEMS_MEDKIT_1 = 3;
    public static final byte ANIMATION_ITEMS_MEDKIT_2 = 4;
    /**
     * Cash tiers 1 to 5 line up across three groups: tier n uses animation 4 + n, pickup text 89 +
     * n and ITEMS_CASH_n_VALUE, so tier 3 gives animation 7, text 92 and value 50.
     */
    public static final byte ANIMATION_ITEMS_CASH_1 = 5;
    public static final byte ANIMATION_ITEMS_CASH_2 = 6;
    public static final byte ANIMATION_ITEMS_CASH_3 = 7;
    public static final byte ANIMATION_ITEMS_CASH_4 = 8;
    public static final byte ANIMATION_ITEMS_CASH_5 = 9;
    /**
     * Unlike the other weapons, the fist has an animation but no TXT_ID_ITEMS_ON_COLLECT_*
     * constant.
     */
    public static final byte ANIMATION_ITEMS_WEAPON_FIST = 10;
    public static final byte ANIMATION_ITEMS_WEAPON_MAGNUM = 11;
    public static final byte ANIMATION_ITEMS_WEAPON_REMINGTON = 12;
    public static final byte ANIMATION_ITEMS_WEAPON_TOMMY_GUN = 13;
    public static final byte ANIMATION_ITEMS_WEAPON_SNIPER_RIFFLE = 14;
    public static final byte ANIMATION_ITEMS_SKELETON_KEY = 15;
    public static final byte ANIMATION_ITEMS_DYNAMITE = 16;
    public static final byte ANIMATION_ITEMS_DRUGS = 22;
    public static final byte ANIMATION_ITEMS_SUITCASE = 17;
    
    public static final byte ANIMATION_SHOP_LADY_1 = 18;
    public static final byte ANIMATION_SHOP_LADY_2 = 19;
    public static final byte ANIMATION_SHOP_LADY_3 = 20;
    public static final byte ANIMATION_SHOP_LADY_4 = 21;
    
    /**
     * Two button frames come first, then empty and full images for slots 0 to 2, so slot s empty
     * is 2 + s and slot s full is 5 + s; slot 1 full is 6.
     */
    public static final byte ANIMATION_JACKPOT_BUTTON_1 = 0;
    public static final byte ANIMATION_JACKPOT_BUTTON_2 = 1;
    public static final byte ANIMATION_JACKPOT_SLOT_0_EMPTY = 2;
    public static final byte ANIMATION_JACKPOT_SLOT_1_EMPTY = 3;
    public static final byte ANIMATION_JACKPOT_SLOT_2_EMPTY = 4;
    public static final byte ANIMATION_JACKPOT_SLOT_0_FULL = 5;
    public static final byte ANIMATION_JACKPOT_SLOT_1_FULL = 6;
    public static final byte ANIMATION_JACKPOT_SLOT_2_FULL = 7;
    public static final byte ANIMATION_JACKPOT_SLOT_GRADIENT = 8;
    /**
     * Base for the jackpot item images; counting JACKPOT_ITEM_0 to JACKPOT_ITEM_6 up from here
     * would cover 9 to 15.
     */
    public static final byte ANIMATION_JACKPOT_ITEM_FIRST = 9;
    
    // GUI elements    
    public static final int ANIMATION_GUI_MONEY_ICON=19;
    /**
     * Textbox frame pieces 0 to 7: the four corners first, then the top, bottom, left and right
     * edges.
     */
    public static final int ANIMATION_GUI_TEXTBOX_CORNER_TOP_LEFT=0;
    public static final int ANIMATION_GUI_TEXTBOX_CORNER_TOP_RIGHT=1;
    public static final int ANIMATION_GUI_TEXTBOX_CORNER_BOTTOM_LEFT=2;
    public static final int ANIMATION_GUI_TEXTBOX_CORNER_BOTTOM_RIGHT=3;
    public static final int ANIMATION_GUI_TEXTBOX_TOP=4;
    public static final int ANIMATION_GUI_TEXTBOX_BOTTOM=5;
    public static final int ANIMATION_GUI_TEXTBOX_LEFT=6;
    public static final int ANIMATION_GUI_TEXTBOX_RIGHT=7;
    public static final int ANIMATION_GUI_CROSSHAIR_NO_TARGET=8;
    public static final int ANIMATION_GUI_CROSSHAIR_TARGET=9;
    /**
     * Health bars come as background and foreground pairs, 26 and 27 while walking and 28 and 29
     * while driving.
     */
    public static final int ANIMATION_GUI_HEALTH_BAR_BACKGROUND_WALK=26;
    public static final int ANIMATION_GUI_HEALTH_BAR_FOREGROUND_WALK=27;
    public static final int ANIMATION_GUI_HEALTH_BAR_BACKGROUND_DRIVE=28;
    public static final int ANIMATION_GUI_HEALTH_BAR_FOREGROUND_DRIVE=29;

    /**
     * Eight primary direction arrows occupy 10 to 17, in the order left, right, up, down, then the
     * four diagonals.
     */
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_LEFT = 10;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_RIGHT = 11;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_UP = 12;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_DOWN = 13;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_LEFT_UP = 14;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_RIGHT_UP = 15;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_LEFT_DOWN = 16;
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_RIGHT_DOWN = 17;
    /**
     * Adding 20 to the primary arrows 10 to 17 gives 30 to 37, a range that no other
     * ANIMATION_GUI_* constant here takes; the value 20 is also ANIMATION_GUI_ARROWS_2_TOP.
     */
    public static final byte ANIMATION_GUI_ARROWS_PRIMARY_TO_SECONDARY_OFFSET = 20;
    public static final byte ANIMATION_GUI_HOTSPOT_MARKER_SPOT = 18;
    public static final byte ANIMATION_GUI_HOTSPOT_MARKER_SHOP = 39;
    public static final byte ANIMATION_GUI_CAR_MARKER = 38;

    public static final byte ANIMATION_GUI_ARROWS_2_TOP = 20;
    public static final byte ANIMATION_GUI_ARROWS_2_RIGHT = 21;
    public static final byte ANIMATION_GUI_ARROWS_2_LEFT = 22;
    public static final byte ANIMATION_GUI_ARROWS_2_BOTTOM = 23;
    public static final byte ANIMATION_GUI_SNIPER = 24;
    /**
     * These two are frame indices inside animation ANIMATION_GUI_SNIPER (24), not animation IDs.
     */
    public static final byte FRAME_NORMAL_ANIMATION_GUI_SNIPER = 0;
    public static final byte FRAME_HIT_ANIMATION_GUI_SNIPER = 1;
    
    public static final byte ANIMATION_GUI_SPEEDOMETER = 25;
    public static final byte ANIMATION_GUI_CRIME_LEVEL_INDICATOR = 40;
    
    public static final byte ANIMATION_GUI_LOCKPICK_BACKGROUND = 41;
    public static final byte ANIMATION_GUI_LOCKPICK_FOREGROUND = 42;
    public static final byte ANIMATION_GUI_LOCKPICK_POINTER = 43;
    
    public static final byte ANIMATION_GUI_BLOOD_LEFT_UP = 44;
    public static final byte ANIMATION_GUI_BLOOD_RIGHT_UP = 45;
    public static final byte ANIMATION_GUI_BLOOD_LEFT_DOWN = 46;
    public static final byte ANIMATION_GUI_BLOOD_RIGHT_DOWN = 47;
    
    public static final byte ANIMATION_GUI_SHOP_ARROWS = 48;
    
    // ============ Particles specific ============
    public static final byte ANIMATION_PARTICLES = 0;

    // ============ Text specific ============    
    public static final short TXT_ID_CHAPTER_TITLE_FIRST = 0;
    /**
     * Chapter titles start at 0 and subtitles at 18, leaving room for 18 of each; 18 + 17 = 35 is
     * the last subtitle slot before TXT_ID_LOADING at 36.
     */
    public static final short TXT_ID_CHAPTER_SUBTITLE_FIRST = 18;
    
    public static final short TXT_ID_LOADING = 36;
    public static final short TXT_ID_PRESS_FIRE = 37;
    
    /**
     * Text IDs are not grouped by number: the win text is 38 and the lose text is 98, so an ID has
     * to be read from here and cannot be derived from its neighbours.
     */
    public static final short TXT_ID_JACKPOT_WIN = 38;
    public static final short TXT_ID_JACKPOT_LOOSE = 98;
    public static final short TXT_ID_NOT_ENOUGHT_MONEY = 39;
    public static final short TXT_ID_NO_ROOM_IN_INVENTORY = 87;
    public static final short TXT_ID_DEAD_UPPER = 72;
    public static final short TXT_ID_DEAD_LOWER = 73;
    public static final short TXT_ID_LEVEL_ENDING_CONFIRM = 74;
    public static final short TXT_ID_ENTER_NICKNAME = 88;
    
    public static final short TXT_ID_SKIP = 100;
    public static final short TXT_ID_OK = 101;
    public static final short TXT_ID_INFO = 102;
    
    // items
    public static final short TXT_ID_ITEMS_ON_COLLECT_MEDICAMENTS_1 = 42;
    /**
     * Medicament and medkit collect texts are consecutive (42 to 45) and follow the same order as
     * animations 1 to 4; weapon texts skip numbers (47, 49, 51, 53).
     */
    public static final short TXT_ID_ITEMS_ON_COLLECT_MEDICAMENTS_2 = 43;
    public static final short TXT_ID_ITEMS_ON_COLLECT_MEDKIT_1 = 44;
    public static final short TXT_ID_ITEMS_ON_COLLECT_MEDKIT_2 = 45;
    public static final short TXT_ID_ITEMS_ON_COLLECT_CASH_1 = 90;
    public static final short TXT_ID_ITEMS_ON_COLLECT_CASH_2 = 91;
    public static final short TXT_ID_ITEMS_ON_COLLECT_CASH_3 = 92;
    public static final short TXT_ID_ITEMS_ON_COLLECT_CASH_4 = 93;
    public static final short TXT_ID_ITEMS_ON_COLLECT_CASH_5 = 94;
    public static final short TXT_ID_ITEMS_ON_COLLECT_WEAPON_MAGNUM = 47;
    public static final short TXT_ID_ITEMS_ON_COLLECT_WEAPON_REMINGTON = 49;
    public static final short TXT_ID_ITEMS_ON_COLLECT_WEAPON_TOMMY_GUN = 51;
    public static final short TXT_ID_ITEMS_ON_COLLECT_WEAPON_SNIPER_RIFFLE = 53;
    public static final short TXT_ID_ITEMS_ON_COLLECT_SKELETON_KEY = 54;
    public static final short TXT_ID_ITEMS_ON_COLLECT_DYNAMITE = 55;
    public static final short TXT_ID_ITEMS_ON_COLLECT_DRUGS = 56;
    public static final short TXT_ID_ITEMS_ON_COLLECT_SUITCASE = 55; // reuse dynamite

    // stats
    public static final short TXT_ID_STATS_CURRENT_ENEMIES = 75;
    /**
     * Current stats 75 to 80 and total stats 81 to 86 keep the same order of enemies, citizens,
     * cars, cops, cash and time, so each total ID is its current ID plus 6.
     */
    public static final short TXT_ID_STATS_CURRENT_CITIZENS = 76;
    public static final short TXT_ID_STATS_CURRENT_CARS = 77;
    public static final short TXT_ID_STATS_CURRENT_COPS = 78;
    public static final short TXT_ID_STATS_CURRENT_CASH = 79;
    public static final short TXT_ID_STATS_CURRENT_TIME = 80;
    
    public static final short TXT_ID_STATS_TOTAL_ENEMIES = 81;
    public static final short TXT_ID_STATS_TOTAL_CITIZENS = 82;
    public static final short TXT_ID_STATS_TOTAL_CARS = 83;
    public static final short TXT_ID_STATS_TOTAL_COPS = 84;
    public static final short TXT_ID_STATS_TOTAL_CASH = 85;
    public static final short TXT_ID_STATS_TOTAL_TIME = 86;
    
    // cheats
    public static final short TXT_ID_CHEAT_CODE_ON = 95;
    public static final short TXT_ID_CHEAT_CODE_OFF = 96;
    
    // tutorial messages, indexed by TUTORIAL_MESSAGE_*
    public static final short[] TXT_ID_TUTORIAL_MESSAGES = {
        61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 97
    };
    
    public static final short TXT_ID_PRESS_OK = 99;
	
    /**
     * Used as a shift count, 10 scales a value by 2 to the 10th, that is 1024.
     */
    public static final int TIME_SHIFT = 10;

    public static final int EPILOG_DEATH_TIME = 1200;
	
    // ============ Timing. ============  
    static final int PARTICLE_TYRES_SPAWN_INTERVAL_MS = 100;
    /**
     * A short holds at most 32767, which bounds every short timing constant in this class;
     * CARS_AI_ABANDONED_DESPAWN_TIME_MS at 20000 is the largest, and a value above the limit needs
     * an int field.
     */
    static final short INGAME_STATE_LEVEL_FAIL_TIME = 2000;

    static final short TRAFFIC_LIGHTS_TICK_TIME_MS = 500;
    
    public static final short TRANSITION_TIME_MS = 500;
    
    public static final short FRAME_TIME_MAX_MS = 100;
    public static final short ANIM_FRAME_TIME_MS = 100;
    
    static final short CHEAT_SHOW_TIME = 1000;
    
    // ============ Cars settings. ============   
    // damage
    static final short CARS_DAMAGE_HIT_ON_CITIZEN = 1000;
    /**
     * Both hit damages are 1000, so a car deals the same damage to citizens and to enemies.
     */
    static final short CARS_DAMAGE_HIT_ON_ENEMIES = 1000;
    
    // driving
    static final int CARS_OUTER_MOVEMENT_FRICTION_F = 4096;
    /**
     * The movement speed maximum is twice the movement friction (8192 against 4096); the rotation
     * pair, 204800 against 184320, stands at 10 to 9.
     */
    static final int CARS_OUTER_MOVEMENT_SPEED_MAX_F = 8192;
    static final int CARS_OUTER_ROTATION_FRICTION_F = 184320;
    static final int CARS_OUTER_ROTATION_SPEED_MAX_F = 204800;
    
    /**
     * Dark gray in 0xRRGGBB form.
     */
    public static final int CARS_SHADOW_COLOR = 0x2C2C2C;
    
    public static final int CARS_MINIMUM_SPEED_WHEELS_ANIMATE = 512;
    
    // collision
    static final int CAR_RADIUS_AVERAGE = 1536;
    static final byte CARS_DRIVE_PLAYER_COLLISION_RESPONSE_TRIALS_NUMBER = 10;
    /**
     * A shift of 2 changes a value by a factor of 4, so a speed of 4000 shifted right by it
     * becomes 1000.
     */
    static final byte CARS_DRIVE_PLAYER_SPEED_DECRASE_ON_COLISION_SHIFT = 2;

    static final int CAR_DRIVE_DMG_MAX = 30;
    /**
     * The particle threshold of 4000 is twice the damage threshold of 2000, so a speed between the
     * two counts for damage without spawning particles.
     */
    static final int CAR_DRIVE_DMG_MIN_SPEED = 2000;
    static final int CAR_DRIVE_DMG_PARTICLE_MIN_SPEED = 4000;
    static final int CAR_DRIVE_CLAMP_SPEED_PENALTY = 128;
    
    // ============ Cars AI connected. ============
    public static final int CARS_AI_TRIGGER_TURN_TEST_RADIUS_QF = 2304;
    /**
     * The turn radius equals CAR_RADIUS_AVERAGE (1536), and the trigger test radius 2304 is 1.5
     * times that; the maximum speed of 4096 is twice the acceleration of 2048.
     */
    public static final int CARS_AI_TURN_RADIUS = 1536;
    public static final int CARS_AI_MAX_SPEED = 4096;
    public static final int CARS_AI_ACCELERATION = 2048; 
    public static final short CARS_AI_PUSHED_TIME = 10000;
    /**
     * With 800 ms for each of CARS_AI_WAITING_FOR_MOVING_TRIALS (5) tries, waits that run back to
     * back add up to 4000 ms.
     */
    public static final short CARS_AI_WAITING_FOR_MOVING_PERMISSION_TIME_MS = 800;
    public static final int CARS_AI_WAITING_FOR_MOVING_TRIALS = 5;
    public static final short CARS_AI_ABANDONED_DESPAWN_TIME_MS = 20000;
    public static final short CARS_AI_DELAY_FOR_DESPAWN_TIME_MS = 1300;
    /**
     * These bounds frame a wait from 100 to 500; as with the other MIN and MAX pairs in this
     * class, keep MIN no larger than MAX.
     */
    public static final short CARS_AI_WAITING_FOR_TRAFFIC_LIGHT_TIME_MIN = 100;
    public static final short CARS_AI_WAITING_FOR_TRAFFIC_LIGHT_TIME_MAX = 500;
    
    // ============ Citizens AI connected. ============
    static final short CITIZENS_STATE_AFTER_HIJACK_TIME_MIN = 500;
    static final short CITIZENS_STATE_AFTER_HIJACK_TIME_MAX = 1000;
    static final short CITIZENS_STATE_BUSY_BEGGINING_TIME = 200;
    static final short CITIZENS_STATE_DEATH_TIME = 500;
    
    static final short CITIZENS_STATE_WAITING_TIME = 1000;
    static final byte CITIZENS_STATE_WAITING_TURN_BACK_CHANCE = 60;
    
    // ============ Collisions. ============
    public static final int COLLISION_MOB_BOUNDING_CIRCLE_RADIUS_QF = 1024;
    /**
     * Half sizes of 256 make the mob bounding box 512 by 512, while the bounding circle radius is
     * 1024.
     */
    public static final int COLLISION_MOB_BOUNDING_BOX_HALF_WIDTH_F = 256;
    public static final int COLLISION_MOB_BOUNDING_BOX_HALF_HEIGHT_F = 256;

    // ============ Conversation. ============
    public static final byte CONVERSATION_PORTRAITS_TOTAL_COUNT = 2;
    /**
     * These are distinct codes, not bit flags: OUT is 0, so a mask test could never detect it, and
     * NONE is 2.
     */
    public static final byte CONVERSATION_DIRECTION_OUT = 0x0;
    public static final byte CONVERSATION_DIRECTION_IN  = 0x1;
    public static final byte CONVERSATION_DIRECTION_NONE  = 0x2;
    
    // ============ Crime levels. ============
    static final byte CRIME_LEVEL_COPS_NEUTRAL = 0;
    static final byte CRIME_LEVEL_COPS_AGGRESIVE = 1;
    static final byte CRIME_LEVEL_SPAWN_COPS = 2;
    static final byte CRIME_LEVEL_SPAWN_COPS_INCREASED_EYE_RANGE = 3;
    static final byte CRIME_LEVEL_SPAWN_COPS_CONTINEUS = 4;
    
    /**
     * Crime levels rise from 0 to 4 and this aliases the top one, so adding a higher level also
     * means pointing CRIME_LEVEL_MAX at it.
     */
    static final byte CRIME_LEVEL_MAX = CRIME_LEVEL_SPAWN_COPS_CONTINEUS;
    
    static final int CRIME_LEVEL_MAX_F = 4096;
    
    static final short CRIME_LEVEL_INDICATOR_BLINKING_TIME = 2000;
    
    // ============ ENEMIES IDS: static ============ 
    static final byte ENEMY_TYPE_MOBSTER = 0;
    /**
     * Enemy type codes are not contiguous: 1 to 3, 6, 9, 14, 16 and 23 have no named constant
     * here.
     */
    static final byte ENEMY_TYPE_FIGHTER_1 = 4;
    static final byte ENEMY_TYPE_GUNNER = 5;
    static final byte ENEMY_TYPE_BIANCO = 7;
    static final byte ENEMY_TYPE_BOTTLE = 8;
    static final byte ENEMY_TYPE_LUIGI = 10;
    static final byte ENEMY_TYPE_FIGHTER_2 = 11;
    static final byte ENEMY_TYPE_PISTOLA_1 = 12;
    static final byte ENEMY_TYPE_PISTOLA_2 = 13;
    static final byte ENEMY_TYPE_FATMAN_2 = 15;
    static final byte ENEMY_TYPE_BABYDOLL_1 = 17;
    static final byte ENEMY_TYPE_BABYDOLL_2 = 18;
    static final byte ENEMY_TYPE_BABYDOLL_3 = 19;
    static final byte ENEMY_TYPE_CHAIR = 20;
    static final byte ENEMY_TYPE_FAT_BOSS = 21;
    static final byte ENEMY_TYPE_SNIPER_TARGET = 22;
    static final byte ENEMY_TYPE_INVISIBLE = 24;
    
   // ============ Time for states. ============
    static final int ENEMIES_STATE_TIME_WALKING_MIN = 10000;
    /**
     * Walking lasts between 10000 and 30000; these two are int while the neighbouring state times
     * are short.
     */
    static final int ENEMIES_STATE_TIME_WALKING_MAX = 30000;
    static final short ENEMIES_STATE_TIME_WALKING_WAITING = 2000;
    static final byte ENEMIES_STATE_WALKING_WAITING_TURN_BACK_CHANCE = 60;

    /**
     * MIN and MAX are both 2000, so any value chosen between them is 2000.
     */
    static final short ENEMIES_STATE_TIME_WALKING_REST_MIN = 2000;
    static final short ENEMIES_STATE_TIME_WALKING_REST_MAX = 2000;
    static final short ENEMIES_STATE_TIME_WAITING = 2000;
    static final short ENEMIES_STATE_TIME_WAITING_FOR_RESPAWN = 5000;
    static final short ENEMIES_STATE_TIME_DEATH = 1800;
    static final byte ENEMIES_STATE_PANIC_AT_LIFE_PERCENT = 33;
    
    // ============ Items. ============

    static final short ITEMS_CASH_1_VALUE = 10;
    static final short ITEMS_CASH_2_VALUE = 20;
    static final short ITEMS_CASH_3_VALUE = 50;
    static final short ITEMS_CASH_4_VALUE = 100;
    static final short ITEMS_CASH_5_VALUE = 200;
		
	// ============ Items message box. ============
    public static final int ITEM_MESSAGE_SPEED = 3000;
    public static final int ITEM_MESSAGE_END_TIME = 1000;

    // ============ Jackpot. ============ 
    public static final int JACKPOT_BACKGROUND_COLOR = 0;
    
    /**
     * Seven symbol codes, 0 to 6, which make up the entries of the JACKPOT_WIN_COMBINATION_*
     * arrays.
     */
    public static final int JACKPOT_ITEM_0 = 0;
    public static final int JACKPOT_ITEM_1 = 1;
    public static final int JACKPOT_ITEM_2 = 2;
    public static final int JACKPOT_ITEM_3 = 3;
    public static final int JACKPOT_ITEM_4 = 4;
    public static final int JACKPOT_ITEM_5 = 5;
    public static final int JACKPOT_ITEM_6 = 6;
    
    /**
     * The first two combinations are shorter than the others, holding one and two copies of
     * JACKPOT_ITEM_5, while combinations 3 to 9 each hold three equal symbols.
     */
    public static final int[] JACKPOT_WIN_COMBINATION_1={JACKPOT_ITEM_5};
    public static final int[] JACKPOT_WIN_COMBINATION_2={JACKPOT_ITEM_5, JACKPOT_ITEM_5};
    public static final int[] JACKPOT_WIN_COMBINATION_3={JACKPOT_ITEM_2, JACKPOT_ITEM_2, JACKPOT_ITEM_2};
    public static final int[] JACKPOT_WIN_COMBINATION_4={JACKPOT_ITEM_3, JACKPOT_ITEM_3, JACKPOT_ITEM_3};
    public static final int[] JACKPOT_WIN_COMBINATION_5={JACKPOT_ITEM_4, JACKPOT_ITEM_4, JACKPOT_ITEM_4};
    public static final int[] JACKPOT_WIN_COMBINATION_6={JACKPOT_ITEM_1, JACKPOT_ITEM_1, JACKPOT_ITEM_1};
    public static final int[] JACKPOT_WIN_COMBINATION_7={JACKPOT_ITEM_0, JACKPOT_ITEM_0, JACKPOT_ITEM_0};
    public static final int[] JACKPOT_WIN_COMBINATION_8={JACKPOT_ITEM_6, JACKPOT_ITEM_6, JACKPOT_ITEM_6};
    public static final int[] JACKPOT_WIN_COMBINATION_9={JACKPOT_ITEM_5, JACKPOT_ITEM_5, JACKPOT_ITEM_5};
    
    /**
     * Nine rows in order: JACKPOT_WIN_COMBINATION_1 at index 0 lines up with prize 5, _2 at index
     * 1 with 10, and _9 at index 8, three JACKPOT_ITEM_5, with 500.
     */
    public static final int[][] JACKPOT_WIN_COMBINATION = {
    	JACKPOT_WIN_COMBINATION_1, JACKPOT_WIN_COMBINATION_2, JACKPOT_WIN_COMBINATION_3,
    	JACKPOT_WIN_COMBINATION_4, JACKPOT_WIN_COMBINATION_5, JACKPOT_WIN_COMBINATION_6,
    	JACKPOT_WIN_COMBINATION_7, JACKPOT_WIN_COMBINATION_8, JACKPOT_WIN_COMBINATION_9
    };
    
    /**
     * Both this array and JACKPOT_WIN_COMBINATION hold nine entries, and index i of one lines up
     * with index i of the other, so they must stay the same length; the lowest prize, 5, equals
     * JACKPOT_CASH_FOR_GAME.
     */
    public static final int[] JACKPOT_WIN_PRIZE = {5, 10, 25, 50, 100, 200, 250, 300, 500};
    
    public static final int JACKPOT_INDEX_OF_SHOWED_ITEM = 3;
    public static final int JACKPOT_CASH_FOR_GAME = 5;
    
    // ============ Lockpick. ============
    static final short LOCKPICK_POINTER_SPEED_MAX = 2048; 
    /**
     * The start speed of 800 is below the 2048 maximum; with the acceleration also 800, two
     * increments of that size would carry 800 past the cap (800 + 800 + 800 = 2400 > 2048).
     */
    static final short LOCKPICK_POINTER_SPEED_AT_START = 800; 
    static final short LOCKPICK_POINTER_ACCELERATION = 800; 

    static final short LOCKPICK_ACTIVE_AREA_FINAL_SIZE_MIN = 256;
    static final short LOCKPICK_ACTIVE_AREA_FINAL_SIZE_MAX = 512;
    static final short LOCKPICK_ACTIVE_AREA_GROWING_SPEED_AT_START = 200;
    static final short LOCKPICK_ACTIVE_AREA_GROWING_ACCELERATION = 600;

    static final byte LOCKPICK_BOUNCES_MAX = 3;

    // ============ Messages on screen. ============
    public static final int MESSAGE_RECT_COLOR = 0x000000;
    
    // ============ Sniper. ============ 
    public static final int SNIPER_MOVE_SPEED_INCREMENT = 1000;
    /**
     * Increment and decrement are both 1000, so three increments from 0 reach
     * SNIPER_MOVE_SPEED_MAX of 3000.
     */
    public static final int SNIPER_MOVE_SPEED_DECREMENT = 1000;
    public static final int SNIPER_MOVE_SPEED_MAX = 3000;

    public static final int SNIPER_TARGET_CITIZEN_OFFSET = 1024;
    public static final int SNIPER_TARGET_ENEMY_OFFSET = 1024;
    
    public static final int SNIPER_OSCILLATION_INCREMENT_X_MAX = 1500;
    public static final int SNIPER_OSCILLATION_INCREMENT_Y_MAX = 1500;
    public static final int SNIPER_OSCILLATION_TIMER = 300;

    /**
     * The shot rises at 15000, five times the fall speed of 3000, up to a height of 600.
     */
    public static final int SNIPER_SHOOT_SPEED_UP = 15000;
    public static final int SNIPER_SHOOT_SPEED_DOWN = 3000;
    public static final int SNIPER_SHOOT_HEIGHT_MAX = 600;

    public static final byte SNIPER_BULLETS_AT_START = 5;

    // ============ SFX. ============ 
    public static final short SOUNDS_TIMES[] = {1000, 1000, 1200, 1000, 900, 500, 3000, 500, 500, 1200, 500, 800, 1600};
    
    /**
     * Sound IDs index SOUNDS_TIMES, which holds SOUNDS_NUMBER = 13 entries. Indexes 0 and 1 have
     * no named constant here; SOUND_CASH (2) reads 1200, SOUND_POLICE (6) reads 3000, and
     * SOUND_BLAST (12) is the last valid index with 1600.
     */
    public static final byte SOUND_CASH = 2;
    public static final byte SOUND_DEATH = 3;
    public static final byte SOUND_MAGNUM = 4;
    public static final byte SOUND_MEDKIT = 5;
    public static final byte SOUND_POLICE = 6;
    public static final byte SOUND_PUNCH = 7;
    public static final byte SOUND_RELOAD = 8;
    public static final byte SOUND_REMINGTON = 9;
    public static final byte SOUND_SNIPER = 10;
    public static final byte SOUND_TOMMY_GUN = 11;
    public static final byte SOUND_BLAST = 12;
    /**
     * Equals the length of SOUNDS_TIMES, so a new sound needs an ID, a SOUNDS_TIMES entry and a
     * higher count here.
     */
    public static final byte SOUNDS_NUMBER = 13;
    
    // ============ Sprites. ============ 
    
    /**
     * !!!Remember to update the following:
     *      1. SPRITE_TOTAL_COUNT
     *      2. SPRITE_COLOR_SETS_NUMBER
     */
    public static  final byte SPRITE_ID_PLAYER = 0;
    public static  final byte SPRITE_ID_ITEMS = 1;
    /**
     * Traffic lights take ID 28 out of SPRITE_TOTAL_COUNT of 30, so valid sprite IDs run from 0 to
     * 29.
     */
    public static  final byte SPRITE_ID_TRAFFIC_LIGHTS = 28;
    public static  final byte SPRITE_TOTAL_COUNT = 30;
    
    /**
     * Indexed by sprite ID: SPRITE_ID_PLAYER (0) reads 1, index 2 reads 3, and
     * SPRITE_ID_TRAFFIC_LIGHTS (28) reads 1.
     */
    public static byte SPRITE_COLOR_SETS_NUMBER[] = 
    {
        1, 1, 3, 3, 3, 3, 3, 3, 3, 3,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 3, 3, 3, 3, 1, 1, 1, 1, 1
    };
    

    // ============ Scores system. ============ 
    static final short STATS_SCORE_MULTIPIER_ENEMIES = 20;
    /**
     * Each statistic has its own multiplier: enemies 20, citizens 5, cars 10, cops 1, cash 30 and
     * time 1, so 3 enemies times 20 gives 60.
     */
    static final short STATS_SCORE_MULTIPLIER_CITIZENS = 5;
    static final short STATS_SCORE_MULTIPLIER_CARS = 10;
    static final short STATS_SCORE_MULTIPLIER_COPS = 1;
    static final short STATS_SCORE_MULTIPLIER_CASH = 30;
    static final short STATS_SCORE_MULTIPLIER_TIME = 1;
    
    static final short STATS_TOTAL_TIME_OF_THE_GAME = 3600;
    
    // ============ Tutorial messages. ============
    public static final byte TUTORIAL_MESSAGE_CONVERSATION = 0;
    /**
     * TUTORIAL_MESSAGE_* values 0 to 11 index TXT_ID_TUTORIAL_MESSAGES, which has twelve entries:
     * 0 to 10 map to texts 61 to 71 and TUTORIAL_MESSAGE_LEVEL_ENDING (11) maps to 97, so a new
     * message needs both a new index and a new array entry.
     */
    public static final byte TUTORIAL_MESSAGE_BOTTLE_SHOT = 1;
    public static final byte TUTORIAL_MESSAGE_MEDICAL_PICKUP = 2;
    public static final byte TUTORIAL_MESSAGE_CASH_PICKUP = 3;
    public static final byte TUTORIAL_MESSAGE_WEAPON_PICKUP = 4;
    public static final byte TUTORIAL_MESSAGE_SHOP = 5;
    public static final byte TUTORIAL_MESSAGE_JACKPOT = 6;
    public static final byte TUTORIAL_MESSAGE_SIDE_QUEST = 7;
    public static final byte TUTORIAL_MESSAGE_NEAR_MOVING_CAR = 8;
    public static final byte TUTORIAL_MESSAGE_NEAR_PARKED_CAR = 9;
    public static final byte TUTORIAL_MESSAGE_CRIME = 10;
    public static final byte TUTORIAL_MESSAGE_LEVEL_ENDING = 11;
    
    public static final int TUTORIAL_STATE_TIME = 4000;
    
    // ============ Trigger enums. ============
    // spawn 
    static final byte TRIGGER_SPAWN_ENEMY = 0;
    /**
     * Spawn codes 0 to 10 share their numbers with the NPC control codes 0 to 2 and the hotspot
     * codes 0 to 29, so a code only has meaning together with its trigger family.
     */
    static final byte TRIGGER_SPAWN_DUMMY = 1;
    static final byte TRIGGER_SPAWN_CITIZEN_SINGLE = 2;
    static final byte TRIGGER_SPAWN_CITIZEN_RANDOM = 3;
    static final byte TRIGGER_SPAWN_CAR = 4;
    static final byte TRIGGER_SPAWN_PLAYER = 5;
    static final byte TRIGGER_SPAWN_CAMERA = 6;
    static final byte TRIGGER_SPAWN_TRAFFIC_LIGHT = 7;
    static final byte TRIGGER_SPAWN_TRAFFIC_CONTROL_ZONE = 8;
    static final byte TRIGGER_SPAWN_OBSTACLE = 9;
    static final byte TRIGGER_SPAWN_ITEM = 10;
    
    static final byte TRIGGER_NPCCTRL_CITIZEN_DIRECTION_CHANGE = 0;
    static final byte TRIGGER_NPCCTRL_CITIZEN_DESPAWN = 1;
    static final byte TRIGGER_NPCCTRL_CAR_DIRECTION_CHANGE = 2;
    
    // hotspots
    static final byte TRIGGER_HOTSPOTS_ENEMY_SPAWN = 0;
    /**
     * Hotspot codes run from 0 to 29 without gaps; several come as TEST, ADD and SET triples, for
     * statistics at 14 to 16, inventory at 17 to 19 and crime level at 20 to 22.
     */
    static final byte TRIGGER_HOTSPOTS_CONVERSATION = 1;
    static final byte TRIGGER_HOTSPOTS_SHOP = 2;
    static final byte TRIGGER_HOTSPOTS_DUMMY_VISIBILITY_TOGGLE = 3;
    static final byte TRIGGER_HOTSPOTS_MESSAGE = 4;
    /**
     * QUESTION and each *_TEST hotspot carry a second pair of negative-result trigger IDs among
     * their parameters below.
     */
    static final byte TRIGGER_HOTSPOTS_QUESTION = 5;
    static final byte TRIGGER_HOTSPOTS_TUTORIAL = 6;
    static final byte TRIGGER_HOTSPOTS_DEACTIVATE = 7;
    static final byte TRIGGER_HOTSPOTS_END_LEVEL = 8;
    static final byte TRIGGER_HOTSPOTS_END_LEVEL_FAILED = 9;
    static final byte TRIGGER_HOTSPOTS_EVENT_START = 10;
    static final byte TRIGGER_HOTSPOTS_TIMER_START = 11;
    static final byte TRIGGER_HOTSPOTS_CAMERA_MOVE = 12;
    static final byte TRIGGER_HOTSPOTS_JACKPOT = 13;
    static final byte TRIGGER_HOTSPOTS_STATISTIC_TEST = 14;
    static final byte TRIGGER_HOTSPOTS_STATISTIC_ADD = 15;
    static final byte TRIGGER_HOTSPOTS_STATISTIC_SET = 16;
    static final byte TRIGGER_HOTSPOTS_INVENTORY_ITEM_TEST = 17;
    static final byte TRIGGER_HOTSPOTS_INVENTORY_ITEM_ADD = 18;
    static final byte TRIGGER_HOTSPOTS_INVENTORY_ITEM_SET = 19;
    static final byte TRIGGER_HOTSPOTS_CRIME_LEVEL_TEST = 20;
    static final byte TRIGGER_HOTSPOTS_CRIME_LEVEL_ADD = 21;
    static final byte TRIGGER_HOTSPOTS_CRIME_LEVEL_SET = 22;
    static final byte TRIGGER_HOTSPOTS_CAR_SPAWN = 23;
    static final byte TRIGGER_HOTSPOTS_CAR_DRIVE_ONLY = 24;
    static final byte TRIGGER_HOTSPOTS_CAR_EXIT = 25;
    static final byte TRIGGER_HOTSPOTS_CAR_DAMAGE_TEST = 26;
    static final byte TRIGGER_HOTSPOTS_TIMER_STOP = 27;
    static final byte TRIGGER_HOTSPOTS_SOUND_PLAY = 28;
    static final byte TRIGGER_HOTSPOTS_SNIPER = 29;
    
    // perams for triggers
    // TriggerSpawnCamera
    static final byte TRIGGER_PARAM_SPAWN_CAMERA_ID = 0;
    
    // TriggersSpawnEnemy
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_ID = 0;
    /**
     * Spawn trigger parameters are slot indices that start at 0 for each trigger type; the enemy
     * spawn uses 0 to 6, ending with the patrol target X and Y.
     */
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_AGGRO_LVL = 1;
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_VISIBILITY = 2;
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_ACTIVE = 3;
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_STATE = 4;
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_PATROL_TARGET_POSITION_X = 5;
    static final byte TRIGGER_PARAM_SPAWN_ENEMY_PATROL_TARGET_POSITION_Y = 6;
    
    // TriggerSpawnCitizenSingle
    static final byte TRIGGER_PARAM_SPAWN_CITIZEN_SINGLE_TYPE = 0;
    static final byte TRIGGER_PARAM_SPAWN_CITIZEN_SINGLE_STATE = 1;
    static final byte TRIGGER_PARAM_SPAWN_CITIZEN_SINGLE_DIRECTION_MASK = 2;
    
    // TriggersSpawnRandomCitizen
    static final byte TRIGGER_PARAM_SPAWN_CITIZEN_RANDOM_DIRECTION_MASK = 0;
    
    // TriggerSpawnDummy
    static final byte TRIGGER_PARAM_SPAWN_DUMMY_ID = 0;
    static final byte TRIGGER_PARAM_SPAWN_DUMMY_VISIBILITY = 1;
    
    // TriggerSpawnCar
    static final byte TRIGGER_PARAM_SPAWN_CAR_ID = 0;
    static final byte TRIGGER_PARAM_SPAWN_CAR_DIRECTION_ANGLE = 1;
    static final byte TRIGGER_PARAM_SPAWN_CAR_VISIBILITY = 2;
    static final byte TRIGGER_PARAM_SPAWN_CAR_STATE = 3;
    
    // TriggerSpawnTrafficLight
    static final byte TRIGGER_PARAM_SPAWN_TRAFFIC_LIGHT_DIRECTION = 0;
    
    // TriggerSpawnTrafficControlZone
    static final byte TRIGGER_PARAM_SPAWN_TRAFFIC_CONTROL_ZONE_WIDTH = 0;
    static final byte TRIGGER_PARAM_SPAWN_TRAFFIC_CONTROL_ZONE_HEIGHT = 1;
    
    // TriggerSpawnItem
    static final byte TRIGGER_PARAM_SPAWN_ITEM_ITEM_ID = 0;
    
    /**
     * Each NPC control trigger reads its single parameter from slot 0.
     */
    static final byte TRIGGER_PARAM_NPCCTRL_CITIZEN_DIRECTION_CHANGE_DIRECTION_MASK = 0;
    
    static final byte TRIGGER_PARAM_NPCCTRL_CITIZEN_DESPAWN_CHANCE = 0;
    
    static final byte TRIGGER_PARAM_NPCCTRL_CAR_DIRECTION_CHANGE_DIRECTION_MASK = 0;
    
    // hotspots parameters
    
    // general params
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_ID = 0;
    /**
     * Slots 0 to 7 form the general block shared across hotspot types, so each type-specific
     * parameter starts at 8, and different types reuse 8 and up for their own fields.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_ACTIVE = 1;
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_WIDTH = 2;
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_HEIGHT = 3;
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_MARKER_TYPE = 4;
    /**
     * Every hotspot carries an activate and release trigger ID pair at 5 and 6; the tests, the
     * question and the timer add a second pair for their negative or time-out result.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_ACTIVATE_TRIGGER_ID = 5;
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_RELEASE_TRIGGER_ID = 6;
    static final byte TRIGGER_PARAM_HOTSPOTS_GENERAL_ARROW_TYPE = 7;

    // specific params
    static final byte TRIGGER_PARAM_HOTSPOTS_ENEMY_SPAWN_ENEMY_ID = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_CONVERSATION_ID = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_SHOP_ID = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_DUMMY_VISIBILITY_TOGGLE_DUMMY_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_DUMMY_VISIBILITY_TOGGLE_IS_VISIBLE = 9;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_MESSAGE_TEXT_ID = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_QUESTION_TEXT_ID = 8;
    /**
     * The negative-result pair at 9 and 10 follows the text ID at 8, mirroring the general
     * activate and release pair at 5 and 6.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_QUESTION_NEGATIVE_RESULT_ACTIVATE_TRIGGER_ID = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_QUESTION_NEGATIVE_RESULT_RELEASE_TRIGGER_ID = 10;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_TUTORIAL_ID = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_DEACTIVATE_TRIGGER_ID = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_END_LEVEL_CONFIRM_REQUESTED = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_EVENT_START_EVENT_ID = 8;
    
    /**
     * The timer uses slots 8 to 12: ID, time left and visibility, then the time-out activate and
     * release trigger IDs.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_TIMER_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_TIMER_TIME_LEFT = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_TIMER_IS_VISIBLE = 10;
    static final byte TRIGGER_PARAM_HOTSPOTS_TIMER_TIME_OUT_ACTIVATE_TRIGGER_ID = 11;
    static final byte TRIGGER_PARAM_HOTSPOTS_TIMER_TIME_OUT_RELEASE_TRIGGER_ID = 12;
    
    /**
     * Camera target at 8, then the moving time and the looking time at 9 and 10.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_CAMERA_TARGET_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_CAMERA_MOVING_TIME = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_CAMERA_LOOKING_TIME = 10;
    
    // game statistics
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_TEST_STATISTIC_ID = 8;
    /**
     * Statistic and inventory tests put their threshold at 9 and the negative-result pair at 10
     * and 11; the crime level test has no ID field, so its threshold sits at 8 and its pair at 9
     * and 10.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_TEST_MIN_VALUE = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_TEST_NEGATIVE_RESULT_ACTIVATE_TRIGGER_ID = 10;
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_TEST_NEGATIVE_RESULT_RELEASE_TRIGGER_ID = 11;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_ADD_STATISTIC_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_ADD_VALUE = 9;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_SET_STATISTIC_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_STATISTIC_SET_NEW_VALUE = 9;
    
    // inventory items
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_TEST_ITEM_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_TEST_ITEM_MIN_AMOUNT = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_TEST_NEGATIVE_RESULT_ACTIVATE_TRIGGER_ID = 10;
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_TEST_NEGATIVE_RESULT_RELEASE_TRIGGER_ID = 11;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_ADD_ITEM_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_ADD_AMOUNT = 9;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_SET_ITEM_ID = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_INVENTORY_ITEM_SET_NEW_AMOUNT = 9;
    
    // crime level
    static final byte TRIGGER_PARAM_HOTSPOTS_CRIME_LEVEL_TEST_MAX_LEVEL = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_CRIME_LEVEL_TEST_NEGATIVE_RESULT_ACTIVATE_TRIGGER_ID = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_CRIME_LEVEL_TEST_NEGATIVE_RESULT_RELEASE_TRIGGER_ID = 10;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_CRIME_LEVEL_ADD_LEVELS = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_CRIME_LEVEL_SET_NEW_LEVEL = 8;
    
    static final byte TRIGGER_PARAM_HOTSPOTS_CAR_SPAWN_CAR_TYPE_ID = 8;
    
    /**
     * This shares slot 8 with TRIGGER_PARAM_HOTSPOTS_CAR_SPAWN_CAR_TYPE_ID.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_CAR_TYPE_ID = 8;
    
    /**
     * The car damage test starts its own fields at 9 rather than 8, with the threshold at 9 and
     * the negative-result pair at 10 and 11.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_CAR_DAMAGE_TEST_MIN_DAMAGE = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_CAR_DAMAGE_TEST_NEGATIVE_RESULT_ACTIVATE_TRIGGER_ID = 10;
    static final byte TRIGGER_PARAM_HOTSPOTS_CAR_DAMAGE_TEST_NEGATIVE_RESULT_RELEASE_TRIGGER_ID = 11;

    static final byte TRIGGER_PARAM_HOTSPOTS_SOUND_PLAY_SOUND_ID = 8;
    
    /**
     * The sniper area is a rectangle: upper left corner X and Y at 8 and 9, width and height at 10
     * and 11.
     */
    static final byte TRIGGER_PARAM_HOTSPOTS_SNIPER_AREA_LEFT_UP_CORNER_POSITION_X  = 8;
    static final byte TRIGGER_PARAM_HOTSPOTS_SNIPER_AREA_LEFT_UP_CORNER_POSITION_Y  = 9;
    static final byte TRIGGER_PARAM_HOTSPOTS_SNIPER_AREA_WIDTH = 10;
    static final byte TRIGGER_PARAM_HOTSPOTS_SNIPER_AREA_HEIGHT = 11;
    
    // misc scenario specific paramteres
    
    // level -- 0 --
    static final byte SCENARIO_LVL_0_TRIGGER_ID_BOTTLES = 8;
    /**
     * Scenario IDs are per level and repeat across levels (2 appears in levels 1 and 3, and 8 in
     * levels 0 and 9), so each value only has meaning within its own level.
     */
    static final byte SCENARIO_LVL_0_TRIGGER_ID_LUIGI = 15;
    
    // level -- 1 --
    static final byte SCENARIO_LVL_1_TRIGGER_ID_RESCUE = 2;
    static final byte SCENARIO_LVL_1_TRIGGER_ID_KILL = 14;
    
    // level -- 2 --
    static final byte SCENARIO_LVL_2_TRIGGER_ID_BIANCO = 6;
    static final byte SCENARIO_LVL_2_TRIGGER_ID_FIGHTER_1 = 9;
    static final byte SCENARIO_LVL_2_TRIGGER_ID_PISTOLA_1 = 24;
    
    // level -- 3 --
    static final byte SCENARIO_LVL_3_TRIGGER_ID_KILL_1 = 2;
    static final byte SCENARIO_LVL_3_TRIGGER_ID_KILL_2 = 3;
    static final byte SCENARIO_LVL_3_TRIGGER_ID_KILL_3 = 5;
    static final byte SCENARIO_LVL_3_TRIGGER_ID_LOW_CRIME_LVL = 7;
    static final byte SCENARIO_LVL_3_PROGRESS_CRIME = 1;
    static final byte SCENARIO_LVL_3_EVENT_CAR_ENTER_BLOCKED = 0;
    
    // level -- 4 --
    static final byte SCENARIO_LVL_4_TRIGGER_ID_BLAST_CAMERA_POSITION = 1;
    static final byte SCENARIO_LVL_4_TRIGGER_ID_FIGHTER_1 = 28;
    static final byte SCENARIO_LVL_4_EVENT_BLAST = 0;
    /**
     * The blast damage range of 3072 is twice CAR_RADIUS_AVERAGE (1536).
     */
    static final short SCENARIO_LVL_4_EVENT_BLAST_DMG_RANGE = 3072;
    static final byte SCENARIO_LVL_4_EVENT_BLAST_CAR_DESPAWN = 1;
    static final byte SCENARIO_LVL_4_EVENT_BLAST_CAR_ID = 4;
    
    // level -- 5 --
    static final byte SCENARIO_LVL_5_TRIGGER_ID_FATMAN_DIE = 25;
    
    // level -- 7 --
    static final byte SCENARIO_LVL_7_EVENT_CAR_ENTER = 0;
    static final byte SCENARIO_LVL_7_CAR_TYPE_ID = 3;
    
    // level -- 8 --
    static final byte SCENARIO_LVL_8_TRIGGER_ID_PIMP = 15;
    
    // level -- 9 -- BABYDOLL
    static final byte SCENARIO_LVL_9_TRIGGER_ID_BABYDOLL_1_KILL= 4;
    static final byte SCENARIO_LVL_9_TRIGGER_ID_BABYDOLL_2_KILL = 6;
    static final byte SCENARIO_LVL_9_TRIGGER_ID_BABYDOLL_3_KILL = 8;
    
    // level -- 11 --
    // events
    static final byte SCENARIO_LVL_11_EVENT_EXPLOSION = 0;
    static final byte SCENARIO_LVL_11_EVENT_DEATH = 1;
    
    // level -- 12 --
    static final byte SCENARIO_LVL_12_TRIGGER_ID_MESSAGE = 18;
    static final byte SCENARIO_LVL_12_TRIGGER_ID_ELT = 35;
    static final byte SCENARIO_LVL_12_EVENT_EXPLOSION = 1;
    /**
     * Level 12 numbers its events KILL_THEM 0 and EXPLOSION 1, the reverse of level 11, where
     * EXPLOSION is 0.
     */
    static final byte SCENARIO_LVL_12_EVENT_KILL_THEM = 0;
    static final byte SCENARIO_LVL_12_TRIGGER_ID_EXPLOSION_CAMERA_POSITION = 1;
    
    // level -- 13 -- FAT BOSS
    // progress
    static final byte SCENARIO_LVL_13_PROGRESS_CHAIR_NO_TALK = 0;
    static final byte SCENARIO_LVL_13_PROGRESS_CHAIR_TALK_1 = 1;
    static final byte SCENARIO_LVL_13_PROGRESS_CHAIR_TALK_2 = 2;
    // triggers
    static final byte SCENARIO_LVL_13_TRIGGER_ID_FAT_BOSSES_KILL = 16;
    static final byte SCENARIO_LVL_13_TRIGGER_ID_CHAIR_1 = 10;
    static final byte SCENARIO_LVL_13_TRIGGER_ID_CHAIR_2 = 11;
    // events
    static final byte SCENARIO_LVL_13_EVENT_FIST_BLOCKED = 0;
    
    // level -- 14 --
    static final byte SCENARIO_LVL_14_TRIGGER_ID_KILL = 9;
    static final byte SCENARIO_LVL_14_EVENT_ALTERNATIVE_END = 0;
    static final byte SCENARIO_LVL_14_TRIGGER_ID_ELT = 18;
    
    // level -- 17 -- SNIPER
    // triggers
    static final byte SCENARIO_LVL_17_TRIGGER_START_SHOOTING = 0;
    // npc events
    static final byte SCENARIO_LVL_17_EVENT_CITIZEN_START_READING = 0;
    static final byte SCENARIO_LVL_17_EVENT_DRIVING_START = 1;
    static final byte SCENARIO_LVL_17_EVENT_ENEMIES_LEAVE_CAR = 3;
    
    // ============ Display info. ============ 
    
    // Camera.
    static final short CAMERA_DEATH_OFFSET_VERTICAL_BS = -2560;
    /**
     * The vertical offsets for death, conversation, lockpick and jackpot are negative, while the
     * standing and running player offsets below are positive.
     */
    static final short CAMERA_CONVERSATION_OFFSET_VERTICAL_BS = -1024;
    static final short CAMERA_LOCKPICK_OFFSET_VERTICAL_BS = -2048;
    static final short CAMERA_JACKPOT_OFFSET_VERTICAL_BS = -2048;
    
    /**
     * Standing offsets (2048 and 3072) are larger than the running ones (1024 and 1024).
     */
    static final int CAMERA_PLAYER_STAND_OFFSET_HORIZONTAL_BS = 2048;
    static final int CAMERA_PLAYER_STAND_OFFSET_VERTICAL_BS = 3072;
	
    static final int CAMERA_PLAYER_RUN_OFFSET_HORIZONTAL_BS = 1024;
    static final int CAMERA_PLAYER_RUN_OFFSET_VERTICAL_BS = 1024;
    
    static final int CAMERA_SPEED_MULTIPLIER_X = 80;
    static final int CAMERA_SPEED_MULTIPLIER_Y = 80;
    
    /**
     * Multiplying before dividing keeps the fraction: written as C.getScreenWidth() * (3 / 4) this
     * would be 0, since 3 / 4 is 0 in integer arithmetic. A return of 240 gives 240 * 3 / 4 = 180.
     * This field is computed once, when Cfg is initialized.
     */
    static final int CAMERA_ON_CAR_OFFSET_HORIZONTAL_MAX = C.getScreenWidth() * 3 / 4;
    static final int CAMERA_ON_CAR_OFFSET_VERTICAL_MAX = C.getScreenHeight() * 3 / 4;
        
    //Special effects
    static final short CAMERA_SHAKING_OFFSET = 384;
    
    // conversation
    public static final int CONVERSATION_OFFSET_X = 10;
    public static final int CONVERSATION_OFFSET_Y = 6;
    
    public static final int CONVERSATION_MAIN_COUNTER_MAX = 60;
    public static final int CONVERSATION_MAIN_COUNTER_SPEED = 140;
    public static final int CONVERSATION_TEXT_BOX_HEIGHT = 61;
    /**
     * A C.getScreenHeight() of 320 gives 320 + 61 = 381.
     */
    public static final int CONVERSATION_TEXT_COUNTER_MAX = C.getScreenHeight() + CONVERSATION_TEXT_BOX_HEIGHT;
    public static final int CONVERSATION_TEXT_COUNTER_SPEED = 300;
    
    /**
     * The faces counter maximum of 46 equals CONVERSATION_FACES_WIDTH.
     */
    public static final int CONVERSATION_FACES_COUNTER_MAX = 46;
    public static final int CONVERSATION_FACES_COUNTER_SPEED = 226;
    public static final int CONVERSATION_FACES_WIDTH = 46;
    public static final int CONVERSATION_FACES_HEIGHT = 65;
    
    public static final int CONVERSATION_SKIP_OFFSET_X = 5;
    /**
     * 6 + 6 = 12; CONVERSATION_OK_OFFSET_Y reuses this, so both labels share one vertical offset.
     */
    public static final int CONVERSATION_SKIP_OFFSET_Y = 6 + 6;
    /**
     * Half of C.SCREEN_WIDTH by a right shift, less 12: a width of 240 gives 120 - 12 = 108.
     */
    public static final int CONVERSATION_OK_OFFSET_X = (C.SCREEN_WIDTH >> 1) - 12;
    public static final int CONVERSATION_OK_OFFSET_Y = CONVERSATION_SKIP_OFFSET_Y;
    
    // effects
    public static final int EFFECTS_FLASH_TIME = 100;
    /**
     * Colors here and below are 0xRRGGBB values; the blood flash 0x800000 is a dark red and the
     * blast flash 0xffffff is white.
     */
    public static final int EFFECTS_FLASH_COLOR_BLOOD = 0x800000;
    public static final int EFFECTS_FLASH_COLOR_BLAST = 0xffffff;
    
    // intro
    public static final int INTRO_MAP_SHIFT_VALUE = 512;
    public static final int INTRO_MAP_MAX_HEIGHT = -100;

    public static final int LEVEL_LOAD_PRESS_FIRE_SHOW_TIME = 300;
    
    public static final int INTRO_DIFFERENCE_MAP_VS_LOWER_TXT = 10;
    public static final int INTRO_TEXT_OFFSET = 50;
    
    // player's / car health bars
    static final short HUD_HEALTH_BAR_WIDTH = 79;
    static final short HUD_HEALTH_BAR_HEIGHT = 7;

    static final short HUD_HEALTH_BAR_POSITION_Y = 10;
    /**
     * Built from the Y position: 10 + 16 = 26.
     */
    static final short HUD_HEALTH_BAR_POSITION_X = HUD_HEALTH_BAR_POSITION_Y + 16;

    // 3000 pts
    static final short HUD_POINTS_ICON_POSITION_X = (short)(C.getScreenWidth() - 44);
    /**
     * Placing the icon at width - 44 and the text at width - 34 keeps the text 10 to the right of
     * the icon at any width; a width of 240 gives 196 and 206. The (short) cast keeps the low 16
     * bits of the int result.
     */
    static final short HUD_POINTS_ICON_POSITION_Y = 12;
            
    static final short HUD_POINTS_TEXT_POSITION_X = (short)(C.getScreenWidth() - 34);
    static final short HUD_POINTS_TEXT_POSITION_Y = 12;
    
    // magnum
    static final short HUD_WEAPON_ICON_POSITION_X = 16;
    /**
     * The weapon icon Y is height - 18 and the text Y is height - 24, so the text sits 6 above the
     * icon; a height of 320 gives 302 and 296.
     */
    static final short HUD_WEAPON_ICON_POSITION_Y = (short)(C.getScreenHeight() - 18);
    
    // 66/66
    static final short HUD_WEAPON_TEXT_POSITION_X = 30;
    static final short HUD_WEAPON_TEXT_POSITION_Y = (short)(C.getScreenHeight() - 24);
    
    // speedometer
    static final short HUD_SPEEDOMETER_POS_X = (short)(C.getScreenWidth() >> 1);
    /**
     * X is half the width by a right shift and Y is the full height, giving 120 and 320 for
     * results of 240 and 320.
     */
    static final short HUD_SPEEDOMETER_POS_Y = (short)C.getScreenHeight();
    
    // car action in inventory
    static final short HUD_HEALTH_BAR_IN_INVENTORY_MARGIN_TO_SALESMAN_PORTRAIT = 20;
    static final short HUD_HEALTH_BAR_IN_INVENTORY_POS_Y = 18;

    static final short HUD_POINTS_IN_INVENTORY_ICON_MARGIN_TO_SALESMAN_PORTRAIT = 14;
    static final short HUD_POINTS_IN_INVENTORY_TEXT_MARGIN_TO_ICON = 10;
    /**
     * 42 + 3 = 45.
     */
    static final short HUD_POINTS_IN_INVENTORY_POS_Y = 42 + 3;

    // crime level
    static final short HUD_CRIME_LEVEL_POSITION_X = 36;
    static final short HUD_CRIME_LEVEL_POSITION_Y = 16;
    static final short HUD_CRIME_LEVEL_SPACING = 16;
    
    // enemy hp bar
    static final short HUD_ENEMY_HP_BAR_WIDTH = 24;
    static final short HUD_ENEMY_HP_BAR_HEIGHT = 4;
    static final short HUD_ENEMY_HP_BAR_HEIGHT_INSIDE_UP = 1;
    static final short HUD_ENEMY_HP_BAR_HEIGHT_INSIDE_DOWN = 2;
		
    /**
     * Low, medium and high are pure red, yellow and green in 0xRRGGBB form.
     */
    static final int HUD_ENEMY_HP_BAR_COLOR_LOW = 0xff0000;
    static final int HUD_ENEMY_HP_BAR_COLOR_MEDIUM = 0xFFFF00;
    static final int HUD_ENEMY_HP_BAR_COLOR_HIGH = 0x00ff00;
    
    // message box
    static final short HUD_MESSAGE_DISPLAY_TIME_TOTAL = 5000;
    /**
     * Of the 5000 total, 5000 - 3000 = 2000 remain after the moving-in part.
     */
    static final short HUD_MESSAGE_DISPLAY_TIME_MOVING_IN = 3000;
    
    static final short HUD_MESSAGE_SPEED_X = 200;
    /**
     * Percentages of the height are computed by multiplying first: a height of 320 gives 14400 /
     * 100 = 144 for the upper line and 17600 / 100 = 176 for the lower.
     */
    static final short HUD_MESSAGE_UPPER_POS_Y = (short)((C.getScreenHeight() * 45) / 100);
    static final short HUD_MESSAGE_LOWER_POS_Y = (short)((C.getScreenHeight() * 55) / 100) ;
    
    // blood
    static final short HUD_BLOOD_TIME_TOTAL = 200;
    
    // hotspots arrows
    static final short HUD_HOTSOTS_ARROWS_UPPER_MARGIN = 24;
    static final short HUD_HOTSOTS_ARROWS_LOWER_MARGIN = 24;
    
    // shared buffer
    static final byte HUD_TEXT_BUFFER_MAX_LENGHT = 20;

    static final int HUD_SPEEDOMETER_POINTER_LENGHT_1 = -18;

    // Sniper.
    /**
     * Visual distance between side of screen and central sniper target line.
     */
    static final byte SNIPER_TARGET_LENGTH = 10;
    
    static final int SNIPER_COLOR_NORMAL = 0x000000;
    static final int SNIPER_COLOR_IN_TARGET = 0xff0000;
         
    // Lockpick app.
    static final int LOCKPICK_COLOR_BACKGROUND = 0x000000;
    static final int LOCKPICK_COLOR_ACTIVE_AREA = 0x00ff00;
    static final int LOCKPICK_COLOR_SELECTOR = 0xff0000;
    
    static final int LOCKPICK_WIDTH_OFFSET = 20;
    static final int LOCKPICK_HEIGHT = 25;

    /**
     * Horizontal distance between jackpot slots
     */
    public static final int JACKPOT_DISTANCE_BETWEEN_SLOTS_X = 4;
    /**
     * Lower border of speed range
     */
    public static final int JACKPOT_LOWER_BORDER_OF_SPEED = 500;
    /**
     * Upper border of speed range
     */
    public static final int JACKPOT_UPPER_BORDER_OF_SPEED = 600;    
    /**
     * Lower border of acceleration range
     */
    public static final int JACKPOT_LOWER_BORDER_OF_ACCELERATION = 4;
    /**
     * Upper border of acceleration range
     */
    public static final int JACKPOT_UPPER_BORDER_OF_ACCELERATION = 6;    
    /**
     * Distance beetwen single item at slot
     */
    public static final int JACKPOT_DISTANCE_ITEM_HEIGHT = 40;   
    /**
     * Number of item at slot
     */
    public static final int JACKPOT_NUMBER_OF_ITEM_IN_SLOT = 6;
    /**
     * Size od borded around slot
     */
    public static final int JACKPOT_SLOT_BORDER_SIZE = 9;
    /**
     * Size of slot x axis
     */
    public static final int JACKPOT_SLOT_SIZE_X = 54;
    /**
     * Size of slot y axis
     */    
    public static final int JACKPOT_SLOT_SIZE_Y = 70;
    /**
     * Jackpot text offset
     */
    public static final int JACKPOT_TEXT_OFFSET_X = 45;

    static final short LOCKPICK_WIDTH = 142;
    static final short LOCKPICK_POSITION_Y = 100;
    
    // Map.
    /**
     * Margin for placeables area in model tiles.
     */
    public static final int MAP_PLACEABLES_MARGIN_TILES_LEFT = 4;
    public static final int MAP_PLACEABLES_MARGIN_TILES_RIGHT = 4;
    public static final int MAP_PLACEABLES_MARGIN_TILES_BOTTOM = 4;
    
    public static final int MAP_WALKING_MARGIN_TOP_F = 1536;
    
    // Message.
    public static final int MESSAGE_TILE_WIDTH = 6;
    public static final int MESSAGE_TILE_HEIGHT = 6;
    public static final int MESSAGE_TOTAL_TILES_H = 28;
    public static final int MESSAGE_TOTAL_TILES_V = 30;
    /**
     * Derived sizes of 6 * 28 = 168 wide and 6 * 30 = 180 high; change the tile counts or tile
     * sizes rather than these two fields.
     */
    public static final int MESSAGE_WIDTH = MESSAGE_TILE_WIDTH * MESSAGE_TOTAL_TILES_H;
    public static final int MESSAGE_HEIGHT = MESSAGE_TILE_HEIGHT * MESSAGE_TOTAL_TILES_V;
        
    public static final int MESSAGE_RECT_OFFSET = 4;
    public static final int MESSAGE_TEXT_OFFSET = 8;
    
    public static final int MESSAGE_DISPLAY_TIME = 6000;
    
    // Rain.
    public static final int RAIN_DROPS_COUNT = 384;
    public static final int RAIN_HEIGHT = 8;
    public static final int RAIN_DESCENT_SPEED = 200;
    public static final int RAIN_Z_MIN = 128;
    public static final int RAIN_Z_MAX = 360;
    
    public static final int RAIN_OFFSET = 200;
    public static final int RAIN_COLOR_DROP_LIGHT = 0xB4B4C4;
    public static final int RAIN_COLOR_DROP_DARK = 0x8F8F9B;
    public static final int RAIN_COLOR_SPLASH = 0x86868B;
    
    // Rollers.
    public static final int ROLLER_COUNTER_SPEED = 150;
    public static final int ROLLER_HEIGHT_MAX = 60;
    
    // Shop.
    static final short SHOP_LAYOUT_UPPER_TEXT_HORIZONTAL_MARGIN_TO_SALESMAN_PORTRAIT = 10;
    static final short SHOP_LAYOUT_UPPER_TEXT_VERTICAL_MARGIN = 10;
    
    static final short SHOP_LAYOUT_UPPER_LABEL_MARGIN_HORIZONTAL = 2;
    static final short SHOP_LAYOUT_UPPER_LABEL_MARGIN_TOP = 2;
    
    /**
     * 32 + 4 + 4 = 40 for each item row.
     */
    static final short SHOP_LAYOUT_ITEM_HEIGHT = 32 + 4 + 4;
    
    static final short SHOP_LAYOUT_ITEM_GRAPHICS_POSITION_X = 32;
    static final short SHOP_LAYOUT_ITEM_NAME_POSITION_X = 60;
    static final short SHOP_LAYOUT_ITEM_PRICE_POSITION_X = 20;
    
    static final short SHOP_LAYOUT_ITEMS_TABLE_INNER_MARGIN_VERTICAL = 0;
    static final short SHOP_LAYOUT_ITEMS_TABLE_MARGIN_HORIZONTAL = 6;
    static final short SHOP_LAYOUT_ITEMS_TABLE_MARGIN_TOP = 6;
    static final short SHOP_LAYOUT_ITEMS_TABLE_MARGIN_BOTTOM = 28;
    
    /**
     * Four shop schemes, each a pair indexed by SHOP_COLOUR_ID_BACKGROUND (0) and
     * SHOP_COLOUR_ID_SELECTED (1); SHOP_COLOUR_SCHEMES[2][1] is 0x7C96A5, and a scheme index must
     * stay below 4.
     */
    public static final int[][] SHOP_COLOUR_SCHEMES = 
    {
        { 0x330033, 0x6666CC },
        { 0x694A4E, 0xC69BA1 },
        { 0x293F4B, 0x7C96A5 },
        { 0x574639, 0xAB998A }
    };
    public static final byte SHOP_COLOUR_ID_BACKGROUND = 0;
    public static final byte SHOP_COLOUR_ID_SELECTED = 1;
    
    public static final byte SHOP_FRAME_HEIGHT = 64;
    
    // Sprites fields.
    public static final int SPRITES_DISPLAY_MARGIN_HORIZONTAL_F = 4096;
    public static final int SPRITES_DISPLAY_MARGIN_BOTTOM_F = 5120;    
    public static final int SPRITES_DISPLAY_MARGIN_TOP_F = 2048;
    
    // Scroll bar.
    public static final int SCROLL_BAR_WIDTH = 10;
    public static final int SCROLL_BAR_SPEED_F = 51200;
    
    // Level timer.
    public static final int TIMER_POSITION_X = C.getScreenWidth() >> 1;
    /**
     * TIMER_POSITION_X is half the width and this field a quarter of the height, both by shifts;
     * results of 240 and 320 give (120, 80).
     */
    public static final int TIMER_POSITION_Y = C.getScreenHeight() >> 2;

    public static final int INFO_LOGO_Y_OFFSET = 10;
}
