/*
 * Holds a scene's game state, most of it in static fields so every instance and the static
 * accessors share one copy. The constructor stores the MIDlet, which initialize and loadGame later
 * pass to Player.load. initialize starts a new game at level 0, while loadGame restores the level,
 * the per-level loaded flags and six player stats from the "Game" record; both then call
 * initIntro. isActive and getMode read the shared phase and state bytes, showMenu stops all
 * sounds, and tickPlayer pauses the shared GameController.
 */
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Declared final; only the non-static fields belong to an instance, and every static field below
 * has one value for the whole program.
 */
public final class GameScene {

    /**
     * Overwritten by each constructor call, so the most recently built GameScene decides which
     * MIDlet Player.load receives.
     */
    private static MIDlet midlet;
    private static Player player;
    private static GameMap level;
    private static ImageSheet audio;
    private static AnimatedBar config;
    private static Image background;
    private TextSheet viewport;
    private TextSheet conversationFile;
    private static Quota activeShop;
    private ObjectRegistry entities;
    /**
     * Together with state, decides isActive; getMode returns it unchanged.
     */
    private static byte phase;
    private static byte state;
    private static byte nextSpawnSlot;
    private static long elapsedTime;
    private static int frameCounter;
    private static short fadeAmount;
    private static Camera camera;
    private static byte phase2;
    private static byte prevPhase;

    /**
     * Created once when the class loads and shared by all instances; the shown code never replaces
     * it.
     */
    private static Offset cache = new Offset();

    private static int camX;
    private static int frameCounter2;
    private static int cellWidth;
    private static int bonusTimer2;
    private static int bonusTimer3;
    private static int fireDelay;
    private static int anchorX2;
    private static int anchorY2;
    private static int cursorPos;
    private static int goalX;
    private static int cameraX;
    private static byte facingX;
    private static byte animFrame;
    private boolean paused;
    private int scrollX;

    private int shakeX2;
    private int scrollY;
    private Sprite[] sprites;
    private Vector activeUnits;
    private Vector carObjects;
    /**
     * Seven codes, each whatever Util.keyCode returns for the given index; they are computed anew
     * each time an instance is built.
     */
    private int[] cheatSequenceA = new int[]{Util.keyCode(9), Util.keyCode(7), Util.keyCode(11), Util.keyCode(9), Util.keyCode(12), Util.keyCode(13), Util.keyCode(7)};
    private int[] cheatSequenceB = new int[]{Util.keyCode(9), Util.keyCode(11), Util.keyCode(11), Util.keyCode(11)};
    private int[] buildCosts = new int[]{Util.keyCode(7), Util.keyCode(11), Util.keyCode(11), Util.keyCode(11)};
    /**
     * Twelve slots, each starting as Util.keyCode(0).
     */
    private int[] keyHistory = new int[]{Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0), Util.keyCode(0)};
    /**
     * Eighteen rows of four codes, each row beginning keyCode(8), keyCode(11). The first nine rows
     * have keyCode(15) third and keyCode(6) through keyCode(14) last. The other nine have
     * keyCode(6) third, with keyCode(15) and then keyCode(6) through keyCode(13) last.
     */
    private int[][] sequenceTable = new int[][]{{Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(6)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(7)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(8)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(9)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(10)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(11)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(12)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(13)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(15), Util.keyCode(14)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(15)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(6)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(7)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(8)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(9)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(10)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(11)}, {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(12)},
            {Util.keyCode(8), Util.keyCode(11), Util.keyCode(6), Util.keyCode(13)}};
    private int lastKeyCode = -1;
    private boolean paused2 = false;
    private byte cheatIndex;
    private short cheatTimer;
    private static boolean keyPressed = false;
    private static boolean chasing = false;
    static boolean musicMuted = false;
    private boolean dirty;
    private Vector effects;
    private Animation[] animations;
    private CollisionTester collision;
    private int cameraX2;
    private int cursorX;
    private int cursorY2;
    private boolean collided;
    private Conversation[] animations2;
    private static byte unitBehaviorId;
    private static byte exitState;
    private static int animIndex;
    private static boolean active;
    private static byte bonusType;
    private static int cameraX3;
    private static int frameCounter3;
    private static int nextSpawn;
    private boolean alarmRaised;
    private static int spawn;
    private static int counterX;
    private static boolean highlighted;
    private int spawnInterval;
    private byte maxTargets;
    private byte maxGuards;
    private int exitX;
    private int collisionSound;
    private int cursorY;
    private int spawnY;
    private int checkpointIndex;
    private byte[] paletteIndices;
    private Trap[] doors;
    private static int currentUpgrade;
    private static int currentUpgrade2;
    private static int delay;
    private Enemy[] npcs;
    private Vector debris;
    private static byte phaseIndex;
    private Projectile camera2;
    private Blocker camera3;
    private static int elapsedTicks;
    private Vector markers;
    private Tile activeZone;
    private static ImageSheet fontImage;
    private static byte loadMode;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static int bonusX;
    private static int titleY;
    private static int bonusMaxX;
    private static int bonusMinY;
    private static char[] nameBuffer;
    private static int introTextIndex = 0;
    private static ImageSheet font;
    private static byte introState;
    private static byte menuState;
    private static byte textY;
    private static int baseLine;
    private short[] levelParams;
    private Vector bullets;
    private static byte bonusState;
    private static int[] bonusValues;
    private static int[] bonusRates;
    private static int[][] bonusReels;
    private static ImageSheet jackpotSprites;
    private static int wheelWidth;
    private static int wheelHeight;
    private static int[] reelOffsets;
    private static int spinResult;
    private static int levelCleared;
    private static int score;
    private static byte currentLevel;
    private static byte pendingLevel = -1;
    private static byte idleTimer;
    private static int stepTimer;
    private boolean blink;
    private byte returnState;
    private static long elapsedTicks3;
    private short panelX;
    private short panelSpeed;
    private short velX;
    private boolean facingLeft;
    private short height;
    private short maxHeight;
    private short verticalSpeed;
    private short gravity;
    private short panelPos;
    private boolean rising;
    private short bounceCount;
    private boolean initialized;
    private int idleTicks;
    private boolean flag;
    private static Quota dialog;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int columnCount;
    private static int elapsedTicks2;
    private static boolean inputEnabled;
    private static boolean hasOptions;
    private static boolean hasAltOption;
    private static byte optionA;
    private static byte optionB;
    private static int titleIndex;
    private static int subtitleIndex;
    private static ImageSheet menuBackground;
    static UnitType[] unitTypes;
    private Vector entities2;
    private Formation mapView;
    private Formation minimap;
    private static int spawnDelay;
    private int lastEvent;
    private static boolean earthquake;
    private int[] debrisX;
    private int[] debrisY;
    private int[] debrisLife;
    private static int aimTime;
    private static int quakeCenterY;
    private static int gauge;
    private static boolean fadeIn;
    private static byte fadeType;
    private byte deathFlag;
    private ShopEntry[] enemyTypes;
    private static int selectedShop;
    private static ImageSheet hudBank;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int animState;
    private static int anchorX;
    private static int anchorY;
    private static byte nextMode;
    private static int cutsceneFrame;
    private static int cityHeight;
    private static int cutsceneIndex;
    private static int cameraMinY;
    private static int alarmTicks;
    private static int shakeX;
    private static int pendingAction;
    private long[] lastUsed;
    private Vector[][] buildingCells;
    private Vector[][] cellBuckets;
    private Vector[][] airGrid;
    private Vector[][] itemGrid;
    private Vector[][] lanesE;
    private Vector[][] buckets;
    private Vector[][] gridTiles;
    private int gridMinX;
    private int gridMaxX;
    private int gridMinY;
    private int gridMaxY;
    private boolean[] flags;
    private ImageSheet[] actors;
    private static int entityIndex;
    private Vector entities3 = new Vector();
    private static int viewMinX;
    private static int viewMaxX;
    private static int viewMinY;
    private static int viewMaxY;
    private static int blockMinX;
    private static int blockMaxX;
    private static int blockMinY;
    private static int blockMaxY;
    private Vector effects2;
    private boolean hasBoss;
    private Vector extras;
    private int animTick;
    private Region[] effectSprites;
    private int fadeTimer;
    private boolean fading;
    private byte altStage;
    private static short wipeWidth;
    private static short wipeHeight;
    private static byte targetPhase;
    /**
     * One flag per LevelTable.entries entry. initialize allocates it all false, and loadGame fills
     * it from the saved record.
     */
    private boolean[] phaseLoaded;
    private static boolean introDone = false;
    private char[] glyphs;
    private char[] introTextB;
    private char[] introTextC;
    private ImageSheet errorScreen;

    /**
     * Must run before initialize or loadGame, since both pass the stored MIDlet to Player.load.
     */
    public GameScene(MIDlet midlet) {
        GameScene.midlet = midlet;
        return;
    }

    /**
     * Calculates the squared distance between two points, each squared component divided by 1024.
     * @param x1 Source X.
     * @param y1 Source Y.
     * @param x2 Target X.
     * @param y2 Target Y.
     * @return Calculated distance scalar.
     */
    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        // The differences are widened to long before squaring, so a difference of 50000, whose
        // square is 2,500,000,000, does not overflow int.
        long l1 = (long) (x1 - x2);
        long l2 = (long) (y1 - y2);
        // Each square is shifted right by 10 on its own, so small parts vanish. For dx=64, dy=32
        // the result is 4096>>10=4 plus 1024>>10=1, giving 5, and dx=31 alone gives 961>>10=0. If
        // the sum exceeds the int range, the cast keeps only the low 32 bits.
        return (int) ((l1 * l1 >> 10) + (l2 * l2 >> 10));
    }

    /**
     * Assigns the viewport text sheet.
     * @param renderer TextSheet renderer instance.
     */
    public final void setRenderer(TextSheet renderer) {
        // Replaces any earlier sheet without checking for null.
        viewport = renderer;
    }

    /**
     * Returns whether the game is in phase 1 with a state other than 0 and 13.
     * @return True if in phase 1 and the state is neither 0 nor 13.
     */
    public static boolean isActive() {
        if (phase == 1) {
            // Phase 1 with state 5 gives true, and phase 1 with state 0 or 13 gives false. Any
            // phase other than 1 gives false, whatever state holds.
            return state == 0 || state == 13 ? false : true;
        } else {
            return false;
        }
    }

    /**
     * Sets up a new game starting at level 0.
     */
    public final void initialize() {
        // The level is reset first, so a new game always begins at index 0, whatever the previous
        // session left.
        currentLevel = 0;
        // Same first step as loadGame, so both paths start with lastUsed prepared the same way.
        this.initLastUsed();
        // A fresh array of false, one entry per level table entry, so no level counts as loaded in
        // a new game.
        phaseLoaded = new boolean[LevelTable.entries.length];
        // Runs here before the Player exists, whereas loadGame calls initIntro only after the
        // player is loaded.
        this.initIntro();
        player = new Player();
        // Uses the static MIDlet stored by the constructor.
        player.load(midlet, "Player.sse");
    }

    /**
     * Rebuilds the game state from the saved "Game" record.
     */
    public final void loadGame() {
        this.initLastUsed();
        player = new Player();
        player.load(midlet, "Player.sse");
        GameScene gameScene = this;
        // The record is read strictly in order: one byte, then one boolean per level entry, then
        // six ints. The writer must use the same layout.
        DataInputStream dataInputStream = Util.openStream("Game");
        // Any exception ends reading at that point. Values already read stay, fields not yet
        // reached keep their earlier values, and the method still goes on to initIntro.
        try {
            // If openStream gave null, this call throws a NullPointerException, which the catch
            // below absorbs, and currentLevel keeps its previous value.
            currentLevel = dataInputStream.readByte();
            // The array length comes from the current LevelTable, so if the record holds a
            // different number of booleans, the six ints after them are read from the wrong
            // offsets.
            gameScene.phaseLoaded = new boolean[LevelTable.entries.length];
            for (int i = 0; i < gameScene.phaseLoaded.length; i++) {
                gameScene.phaseLoaded[i] = dataInputStream.readBoolean();
            }
            // Only indices 9 to 14 of Player.stats are filled here, in that order; other indices
            // are not touched.
            Player.stats[9] = dataInputStream.readInt();
            Player.stats[10] = dataInputStream.readInt();
            Player.stats[11] = dataInputStream.readInt();
            Player.stats[12] = dataInputStream.readInt();
            Player.stats[13] = dataInputStream.readInt();
            Player.stats[14] = dataInputStream.readInt();
        } catch (Exception exception) {

		} finally {
            // The store is closed before the stream, and failures from either close are ignored.
            if (dataInputStream != null) {
                try {
                    Util.closeStore();
                    dataInputStream.close();
                } catch (Exception exception2) {
                }
            }
        }
        // Runs whether or not reading succeeded, so a failed load still enters the intro with
        // whatever state was restored.
        this.initIntro();
        return;
    }

    /**
     * Pauses the game controller and resets the current screen's focused element.
     */
    private static void tickPlayer() {
        // The controller is paused first; the focus reset below happens only after that.
        GameController.getInstance().pause();
        // Both currentScreen and its focus are checked, so a screen with no focused element is
        // skipped without error.
        if (GameController.getInstance().currentScreen != null && GameController.getInstance().currentScreen.getFocus() != null) {
            // Sets the focused element's state to 0.
            GameController.getInstance().currentScreen.getFocus().setState(0);
        }
    }

    /**
     * Only stops all sounds through SoundManager; phase, state and the current screen are left as
     * they are.
     */
    public final void showMenu() {
        SoundManager.getInstance().stopAll();
        return;
    }

    /**
     * Returns the current phase.
     * @return Phase value.
     */
    public static byte getMode() {
        // Returns the shared static phase, so every instance reports the same value.
        return phase;
    }
}
