/*
 * Drives the game: update and paint branch on a shared static gameState (intro, in-game,
 * end-game), and in-game play is split further by inGameState and the many sub-state bytes
 * declared as constants here. newGame and continueGame reset sound, build the player from a
 * resource and start the intro. update clamps each frame's time step and advances a wrapping
 * animation counter before it dispatches. Positions are fixed point with 10 fractional bits (the
 * Xf, Yf and F fields), measured in tiles, and the camera is kept as an offset from the player.
 * cameraInit and cameraEventLaunch find spawn triggers of type 6 by their first parameter to place
 * or aim the camera.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Gfx;
import TorbeRix.Txt;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;

import TALTEDEX.Edit;
import TALTEDEX.TextBox;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all game state lives in static fields, so a second instance would share it with the
 * first; the per-instance fields mostly hold level content and mini-game progress.
 */
public final class Mafia
  implements Game_2
{
  public static final String N = "";

  /**
   * The gameState values; update and paint switch on these three and do nothing for any other
   * value.
   */
  public static final byte GAME_STATE_INTRO = 0;

  public static final byte GAME_STATE_INGAME = 1;

  public static final byte GAME_STATE_END_GAME = 2;

  /**
   * The inGameState values; isPauseFreeze treats LEVEL_LOADING and LEVEL_RESET as the only in-game
   * states that do not freeze on pause.
   */
  private static final byte INGAME_STATE_LEVEL_LOADING = 0;

  private static final byte INGAME_STATE_WALK = 1;

  private static final byte INGAME_STATE_DRIVE = 2;

  private static final byte INGAME_STATE_CONVERSATION = 3;

  private static final byte INGAME_STATE_MESSAGE = 4;

  private static final byte INGAME_STATE_SNIPER = 5;

  private static final byte INGAME_STATE_TRANSITION = 6;

  private static final byte INGAME_STATE_SHOP = 7;

  private static final byte INGAME_STATE_JACKPOT = 8;

  private static final byte INGAME_STATE_LEVEL_ENDING_PRE_SUMMARY = 9;

  private static final byte INGAME_STATE_LEVEL_ENDING_POST_SUMMARY = 10;

  private static final byte INGAME_STATE_LEVEL_FINALIZE = 11;

  private static final byte INGAME_STATE_LEVEL_FAIL = 12;

  private static final byte INGAME_STATE_LEVEL_RESET = 13;

  private static final byte INGAME_STATE_LOCKPICK = 14;

  private static final byte INGAME_STATE_ROLLER = 15;

  private static final byte INGAME_STATE_EPILOG = 16;

  private static final byte INGAME_STATE_CHEAT = 17;

  private static final byte CONVERSATION_STATE_IN = 0;

  private static final byte CONVERSATION_STATE_FLOW = 1;

  private static final byte CONVERSATION_STATE_OUT = 2;

  private static final byte HUD_MESSAGE_TYPE_START = 0;

  private static final byte HUD_MESSAGE_TYPE_END = 1;

  private static final byte JACKPOT_STATE_INIT = 0;

  private static final byte JACKPOT_STATE_NORMAL = 1;

  private static final byte JACKPOT_STATE_GO_AROUND = 2;

  private static final byte JACKPOT_STATE_SHOW_SCORE = 3;

  private static final byte SNIPER_STATE_SEARCH_TARGET = 0;

  private static final byte SNIPER_STATE_IN_TARGET = 1;

  private static final byte SNIPER_STATE_SHOOT_UP = 2;

  private static final byte SNIPER_STATE_SHOOT_DOWN = 3;

  private static final byte INTRO_STATE_MAP_GO_DOWN = 0;

  private static final byte INTRO_STATE_INIT_MAP = 1;

  private static final byte INTRO_STATE_MAP_GO_UP = 2;

  private static final byte INTRO_STATE_INFO_SCREEN = 3;

  private static final byte END_GAME_STATE_MESSAGE = 0;

  private static final byte END_GAME_STATE_TRANSITION = 1;

  private static final byte END_GAME_ENTER_NICKNAME = 2;

  private static final byte EPILOG_STATE_CITIZEN_WALK = 0;

  private static final byte EPILOG_STATE_CITIZEN_READING_START = 1;

  private static final byte EPILOG_STATE_MOVE_CAMERA_TO_CAR = 2;

  private static final byte EPILOG_STATE_CAR_DRIVE = 3;

  private static final byte EPILOG_STATE_ENEMIES_SPAWN = 4;

  private static final byte EPILOG_STATE_ENEMIES_LEAVE_CAR = 5;

  private static final byte EPILOG_STATE_MOVE_CAMERA_TO_PLAYER = 6;

  private static final byte EPILOG_STATE_ENEMIES_GO = 7;

  private static final byte EPILOG_STATE_SHOOTING = 8;

  private static final byte EPILOG_STATE_DEATH = 9;

  private static final byte EPILOG_STATE_FINAL = 10;

  /**
   * The cameraMode values; cameraInit selects PLAYER_BIND and cameraEventLaunch selects
   * LOOKING_AT_POINT.
   */
  private static final byte CAMERA_MODE_PLAYER_BIND = 0;

  private static final byte CAMERA_MODE_CAR_BIND = 1;

  private static final byte CAMERA_MODE_SNIPER_BIND = 2;

  private static final byte CAMERA_MODE_FREE = 3;

  private static final byte CAMERA_MODE_LOOKING_AT_POINT = 4;

  /**
   * The levelLoadingStage values; between SPRITES_RESOURCES (11) and SPRITES_FINALIZE (41), the
   * values 12 to 40 have no named constant.
   */
  private static final byte LEVEL_LOADING_STAGE_INTRO_CLEANUP = 0;

  private static final byte LEVEL_LOADING_STAGE_LEVEL_SETTINGS = 1;

  private static final byte LEVEL_LOADING_STAGE_MAP = 2;

  private static final byte LEVEL_LOADING_STAGE_MAP_BACKGROUND = 3;

  private static final byte LEVEL_LOADING_STAGE_MAP_FOREGROUND = 4;

  private static final byte LEVEL_LOADING_STAGE_MAP_PLACEABLES = 5;

  private static final byte LEVEL_LOADING_STAGE_ENEMIES = 6;

  private static final byte LEVEL_LOADING_STAGE_DUMMIES = 7;

  private static final byte LEVEL_LOADING_STAGE_CITIZENS = 8;

  private static final byte LEVEL_LOADING_STAGE_CARS = 9;

  private static final byte LEVEL_LOADING_STAGE_SPRITES_PREPROCESS = 10;

  private static final byte LEVEL_LOADING_STAGE_SPRITES_RESOURCES = 11;

  private static final byte LEVEL_LOADING_STAGE_SPRITES_FINALIZE = 41;

  private static final byte LEVEL_LOADING_STAGE_SHOPS_SETTINGS = 42;

  private static final byte LEVEL_LOADING_STAGE_SHOPS_GRAPHICS = 43;

  private static final byte LEVEL_LOADING_STAGE_CONVERSATION = 44;

  private static final byte LEVEL_LOADING_STAGE_PORTRAITS = 45;

  private static final byte LEVEL_LOADING_STAGE_HUD = 46;

  private static final byte LEVEL_LOADING_STAGE_TXT = 47;

  private static final byte LEVEL_LOADING_STAGE_JACKPOT = 48;

  private static final byte LEVEL_LOADING_STAGE_PARTICLES_SETTINGS = 49;

  private static final byte LEVEL_LOADING_STAGE_PARTICLES_GRAPHICS = 50;

  private static final byte LEVEL_LOADING_STAGE_RESET = 51;

  private static final byte LEVEL_LOADING_STAGE_FINALIZE = 52;

  private static final byte LEVEL_LOADING_STAGE_LOADING_BAR_CLEANUP = 53;

  /**
   * Set by the constructor and passed to Player2.init, so it must be in place before newGame or
   * continueGame runs.
   */
  private static MIDlet midlet;

  /**
   * Recreated on every newGame and continueGame call; the camera methods read its position because
   * camera offsets are measured from it.
   */
  private static Player2 player;

  private static Map map;

  private static Anim portraitsAnimation;

  public static Gfx loadingBarGfx;

  public static Image infoScreenGfx;

  public Txt txt;

  private Txt txtConversationsAndQuests;

  public static TextBox textBox;

  public Edit nickEdit;

  /**
   * Kept static so that the static isPauseFreeze can read the same state as the instance update
   * and paint.
   */
  private static byte gameState;

  private static byte inGameState, inGameStatePrevious;

  private static long inGameStateTime;

  /**
   * Runs from 0 to 127 and then wraps; update advances it once per 100 ms of accumulated frame
   * time.
   */
  private static int animationGlobalCounter;

  /**
   * Milliseconds accumulated toward the next animation tick; update lets it reach at most 200
   * before subtracting, so it fits a short.
   */
  private static short animationLastFrameTime;

  private static Camera camera;

  private static byte cameraMode, cameraModePrevious;

  private static Vect cameraCarOffset = new Vect();

  /**
   * Camera offset from the player, in fixed point tile units; Current is the offset now and Dest
   * is the offset it moves toward.
   */
  private static int cameraOffsetCurrentXf, cameraOffsetCurrentYf;

  private static int cameraOffsetDestXf, cameraOffsetDestYf;

  /**
   * Negative half of the screen size in fixed point tile units, set by cameraInit.
   */
  private static int cameraOffsetCenterX, cameraOffsetCenterY;

  private static int cameraCurrentPositionXf, cameraCurrentPositionYf;

  /**
   * Set by cameraEventLaunch together with the two look-at offsets below.
   */
  private static int cameraLookAtTime;

  private static int cameraLookAtOffsetXf, cameraLookAtOffsetYf;

  /**
   * Copied from cameraEventLaunch's parameters, which have the same names and shadow these fields.
   */
  private static byte camerTriggerFinalizeActivateId, cameraTriggerFinalizeReleaseId;

  private boolean cameraIsShaking;

  private int cameraShakingTimeMs;

  private int cameraShakeOffsetX, cameraShakeOffsetY;

  private CarType[] carTypes;

  private Vector cars;

  private Vector carsWaitingForSpawn;

  /**
   * Key sequences built from C.getKey indices; this one has seven entries, while cheatCodeCurrent
   * holds twelve, so the longest pattern fits in it whole.
   */
  int[] cheatCodeBase = { C.getKey(9), C.getKey(7), C.getKey(11), C.getKey(9), C.getKey(12), C.getKey(13), C.getKey(7) };

  int[] cheatCodeImmo = { C.getKey(9), C.getKey(11), C.getKey(11), C.getKey(11) };

  int[] cheatCodeAmmo = { C.getKey(7), C.getKey(11), C.getKey(11), C.getKey(11) };

  int[] cheatCodeCurrent = { C.getKey(0), C.getKey(0), C.getKey(0), C.getKey(0), C.getKey(0), C.getKey(0), C.getKey(0),
      C.getKey(0), C.getKey(0), C.getKey(0), C.getKey(0), C.getKey(0) };

  /**
   * Eighteen four-key rows; every row starts with the same two keys and differs only in the last
   * two.
   */
  int[][] cheatCodeLevels = { { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(6) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(7) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(8) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(9) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(10) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(11) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(12) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(13) },
      { C.getKey(8), C.getKey(11), C.getKey(15), C.getKey(14) }, { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(15) },
      { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(6) }, { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(7) },
      { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(8) }, { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(9) },
      { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(10) },
      { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(11) },
      { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(12) },
      { C.getKey(8), C.getKey(11), C.getKey(6), C.getKey(13) }, };

  /**
   * Holds -1 until a key has been recorded.
   */
  private int cheatCodeLastKeyPressed = -1;

  private boolean cheatIsLevelSkip = false;

  private byte cheatLevelNumber;

  private short cheatShowTime;

  private static boolean cheatCodeFlag = false;

  private static boolean cheatCodeImmortalFlag = false;

  static boolean cheatCodeAmmoFlag = false;

  private boolean cheatCodeTextSwitchStatus;

  private Vector citizens;

  private CitizenType[] citizenTypes;

  private Polygon collisionBoundingBox;

  private int collisionTestCarVsMobsCitizensHit, collisionTestCarVsMobsEnemiesHit, collisionTestCarVsMobsCopsHit;

  boolean coolisionIsCarPositionClamped;

  private Conversation[] conversation;

  private static byte conversationState;

  private static byte conversationBackInGameState;

  private static int conversationIndex;

  private static boolean crimeLevelIsEnabled;

  private static byte crimeEnemyId;

  private static int crimeLevelF, crimeLevelInt, crimeLevelTimeLeft;

  private boolean crimeLevelIsBlocked;

  private static int crimeLevelIndicatorBlinkingTime, crimeLevelIndicatorFrameCounter;

  private static boolean crimeLevelIndicatorIsBlinking;

  private int crimeLevelTime;

  private byte crimeLevelIncomingCopsAtTriggersNumber;

  private byte crimeLevelIncomingCopsOnRadiusNumber;

  private int crimeLevelIncomingCopsArivvalRadius;

  private int crimeLevelCopsReactionRadious;

  private int crimeLevelCitizenKillPoints;

  private int crimeLevelCopKillPoints;

  private int crimeLevelCarHijackPoints;

  private int crimeLevelShootNearCopPoints;

  private byte[] dummiesSpriteID;

  private Dummy[] dummies;

  private static int effectFlashTimeMs;

  private static int effectFlashColor;

  private static int endGameState;

  private EnemyType[] enemyTypes;

  private Vector enemies;

  private static byte epilogState;

  private Citizen epilogCitizen;

  private Car epilogCar;

  private static int epilogDeathTimeCurrentMs;

  private Vector hotSpots;

  private Trigger hotSpotTriggerActive;

  private static Anim hudAnimation;

  private static byte hudMessagetType;

  private static boolean hudMessageIsVisible;

  private static int hudMessageDissplayTime;

  private static int hudMessageUpperPosX;

  private static int hudMessageLowerPosX;

  private static int hudMessageUpperCenterPosX;

  private static int hudMessageLowerCenterPosX;

  private static char[] hudTxtBuffer;

  private static int hudBloodTimeLeft = 0;

  public static Anim introAnimation;

  private static byte introState;

  public static byte introFrameCurrent, introArrowsFrameCurrent;

  public static int introCurrentHeight;

  private short[] itemsLootTable;

  private Vector itemMessages;

  private static byte jackpotState;

  private static int[] jackpotSpeedf;

  private static int[] jackpotAccelerationf;

  private static int[][] jackpotSlot;

  private static Anim jackpotAnim;

  private static int jackpotTotalHeight;

  private static int jackpotFirstItemHeight;

  private static int[] jackpotItemDifferenceYf;

  private static int jackpotPrizeCurrent;

  private static int jackpotIndexOfPrizeCombinationCurrent;

  private static int jackpotNumberOfWinsItem;

  /**
   * levelLoaded starts at -1, below the index 0 that newGame gives levelCurrent.
   */
  private static byte levelCurrent;

  private static byte levelLoaded = -1;

  private static byte levelLoadingStage;

  private static byte levelLoadingReset;

  private static int levelLoadingPressFireTimeCurrent;

  private boolean levelLoadingIsPressFireTxtVisible;

  private byte levelEndingInGameState;

  private static long levelTimeCurrent;

  private short lockpickPosX;

  private short lockpickPointerPos, lockpickPointerSpeed;

  private boolean lockpickPointerMovingDirectionIsLeft;

  private short lockpickActiveAreaSizeCurrent, lockpickActiveAreaSizeFinal, lockpickActiveAreaSizeGrowingSpeed,
      lockpickActiveAreaSizeGrowingAcceleration, lockpickActiveAreaPosition;

  private boolean lockpickActiveAreaIsGrowing;

  private short lockpickBouncesNumber;

  private boolean lockpickInitializationFinished;

  private int messageStateTimer;

  private boolean messageResponseResult;

  public static TextBox messageTextBox;

  private static int messageWidth, messageHeight;

  private static int messageTilesH, messageTilesV;

  private static boolean messageEndAfterTime, messageRunTriggerFinalize, messageRunTriggerQestion;

  private static byte messageQuestionNegativeAnswerReleaseId, messageQuestionNegativeAnswerActivateId;

  private static int messageSoftLeft, messageSoftRight;

  private int playerDriveIsInColl;

  private static boolean rainVisible;

  private int[] rainPositionX;

  private int[] rainPositionY;

  private int[] rainHeight;

  private static int rainUpLeftCornerCurrentXf;

  private static int rainUpLeftCornerCurrentYf;

  private static int rollerDifferenceCurrent;

  private static boolean rollerDirectionUp;

  private static byte rollerNextState;

  private byte scenarioProgressCounter;

  private Shop[] shops;

  private static int shopActiveId;

  private static int sniperAreaLeftUpCornerPosX, sniperAreaLeftUpCornerPosY;

  private static int sniperAreaWidth, sniperAreaHeight;

  private static int sniperState;

  private static int sniperCurrentPositionXf, sniperCurrentPositionYf;

  private static byte sniperPlayerPreviousWeapon;

  private static int sniperSpeedCurrentXf, sniperSpeedCurrentYf;

  private static int sniperOscillationCurrentTimeMS;

  private static int sniperShootMaxHeight, sniperShootBeginHeight;

  private static int sniperOscillationSpeedX, sniperOscillationSpeedY;

  long[] soundPlayTimes;

  private Vector[][] spatialZonesEnemies;

  private Vector[][] spatialZonesCars;

  private Vector[][] spatialZonesCitizens;

  private Vector[][] spatialZonesStaticNoCollision;

  private Vector[][] spatialZonesStaticCollision;

  private Vector[][] spatialZonesItems;

  private Vector[][] spatialZonesTrafficControlIndices;

  private int spatialZoneNearX1;

  private int spatialZoneNearX2;

  private int spatialZoneNearY1;

  private int spatialZoneNearY2;

  private boolean spritesAppearence[];

  private Anim[] sprites;

  private static int spriteLastShown;

  Vector spritesVisible = new Vector();

  private static int spritesDisplayBorderLeftF;

  private static int spritesDisplayBorderRightF;

  private static int spritesDisplayBorderTopF;

  private static int spritesDisplayBorderBottomF;

  private static int spritesDisplaySpatialZoneVisibleLeft;

  private static int spritesDisplaySpatialZoneVisibleRight;

  private static int spritesDisplaySpatialZoneVisibleTop;

  private static int spritesDisplaySpatialZoneVisibleBottom;

  Vector timers;

  private boolean trafficLightsEnabled;

  private Vector trafficLights;

  private int trafficLightsTimeCounter;

  private TrafficControlZone[] trafficControlZones;

  private int transitionTimeMs;

  private boolean transitionIsOut;

  private byte transitionStateVisible;

  private static short transitionBarWidth;

  private static short transitionBarHeight;

  private static byte transitionNextInGameState;

  private boolean[] tutorialMessages;

  private int prevX;

  private int prevY;

  private boolean turnRight;

  private boolean turnLeft;

  private int turn = 0;

  public static boolean isInfoScreen = false;

  private char[] infoTxtLine0;

  private char[] infoTxtLine1;

  private char[] infoTxtLine2;

  private Anim infoLogo;

  Player pl;

  /**
   * Only the MIDlet is kept, in a static field; the width and height arguments are not stored.
   */
  public Mafia(MIDlet m, int w, int h)
  {
    midlet = m;
  }

  private void animationFrameCountersTick()
  {
    // Because x ^= x always yields 0, the counter goes back to 0 on reaching 128 and stays within
    // 0 to 127.
    animationGlobalCounter++;
    if (animationGlobalCounter == 128)
    {
      animationGlobalCounter ^= animationGlobalCounter;
    }
  }

  private void animationFrameCountersReset()
  {
    // Sets the counter to 0 in the same way as the wrap in the tick method.
    animationGlobalCounter ^= animationGlobalCounter;
  }

  // Squared distance between two fixed-point positions, kept in fixed point.
  private static int getRangeQ(int aX1, int aY1, int aX2, int aY2)
  {
    // Each squared term is computed in long and shifted right by 10 on its own, so the result
    // keeps 10 fractional bits; for example, an X difference of 2048 (2.0) and a Y difference of 0
    // give 4194304 >> 10 = 4096, which is 4.0.
    return (int) (((long) (aX1 - aX2) * (aX1 - aX2) >> 10) + ((long) (aY1 - aY2) * (aY1 - aY2) >> 10));
  }

  public void gameTxtSet(Txt txt)
  {
    this.txt = txt;
  }

  /**
   * True in every in-game state except level loading and level reset; false during the intro and
   * the end game.
   */
  public static boolean isPauseFreeze()
  {
    if (gameState == GAME_STATE_INGAME)
    {
      if (inGameState != INGAME_STATE_LEVEL_LOADING && inGameState != INGAME_STATE_LEVEL_RESET)
      {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Starts from level 0 and makes a fresh tutorial-flag array with one false flag per tutorial
   * message in Cfg. introInit runs before the new player is built from Player.sse, so the intro
   * starts before this call's player exists.
   */
  public void newGame()
  {
    levelCurrent = 0;
    soundInit();
    tutorialMessages = new boolean[Cfg.TXT_ID_TUTORIAL_MESSAGES.length];
    introInit();

    player = new Player2();
    player.init(midlet, "Player.sse");
  }

  /**
   * The player is built first, then loadGame runs, then the intro starts; unlike newGame, this
   * does not reset levelCurrent or tutorialMessages.
   */
  public void continueGame()
  {
    soundInit();

    player = new Player2();
    player.init(midlet, "Player.sse");

    loadGame();
    introInit();
  }

  /**
   * Pauses the application and, if a menu with a current page exists, moves that page's selection
   * back to its first item.
   */
  private void pause()
  {
    Application.getSingleton().pause();
    if ((Application.getSingleton().menu != null) && (Application.getSingleton().menu.getCurrentPage() != null))
    {
      Application.getSingleton().menu.getCurrentPage().selectItem(0);
    }
  }

  public void resume()
  {}

  public void dispose()
  {
    // Stops every sound when the game is torn down.
    soundStopAll();
  }

  private void gameSetState(byte state)
  {
    gameState = state;
  }

  public byte getGameState()
  {
    return gameState;
  }

  public void update(int deltaTime)
  {
    // Clamping to 100 ms means the accumulator below can cross 100 at most once per call, so the
    // animation counter ticks at most once per frame however long the stall was.
    if (deltaTime > 100)
    {
      deltaTime = 100;
    }

    animationLastFrameTime += deltaTime;
    // The test is strictly greater than 100: adding 60 and then 40 gives exactly 100 with no tick,
    // and a further 30 gives 130, which ticks and leaves 30.
    if (animationLastFrameTime > 100)
    {
      animationLastFrameTime -= 100;
      animationFrameCountersTick();
    }
    switch (gameState)
    {
      case GAME_STATE_INTRO:
        introUpdate(deltaTime);
        break;
      case GAME_STATE_INGAME:

        inGameUpdate(deltaTime);
        break;
      case GAME_STATE_END_GAME:
        endGameUpdate(deltaTime);
        break;
      default:
      break;
    
      
    }
  }

  public void paint(Graphics graphics)
  {
    // Same dispatch as update; the in-game painter is also passed the current inGameState.
    switch (gameState)
    {
      case GAME_STATE_INTRO:

                  introPaint(graphics);
        break;
      case GAME_STATE_INGAME:

        inGamePaint(graphics, inGameState);
        break;
      case GAME_STATE_END_GAME:

        endGamePaint(graphics);
        break;
      default:
      break;
    
      
    }
  }

  /**
   * Needs map set up first, because the borders come from its size, and needs player too whenever
   * a default spawn trigger exists.
   */
  private void cameraInit()
  {
    camera = new Camera(0, 0);
    // X may range from 0 up to the map's maximum camera position plus 1023/1024 of a tile, minus
    // Map.pixux. Y may range from 0 up to the total map height minus one screen height converted
    // to tile units, minus Map.pixuy.
    camera.setBorders(0, (map.getCameraMaxPosX() << 10) + 1023 - Map.pixux, 0, Map.heightTotalF
        - (C.getScreenHeight() << 10) / Map.tileHeight - Map.pixuy);

    // Half the screen converted to fixed point tiles and negated: with a 240-pixel-wide screen and
    // 16-pixel tiles, (240 << 10) / 16 = 15360, halved to 7680, gives -7680, which is -7.5 tiles.
    cameraOffsetCenterX = -((C.getScreenWidth() << 10) / Map.tileWidth >> 1);
    cameraOffsetCenterY = -((C.getScreenHeight() << 10) / Map.tileHeight >> 1);

    // Find the default player spawn point (type 6 with first parameter 0)
    Trigger defaultTps = null;
    int defaultTpsIndex = 0;
    // Walks the type-6 triggers by index and stops at the first one whose first parameter is 0, or
    // when the lookup returns null after the last one.
    do
    {
      defaultTps = Map.layerTriggersSpawn.getTriggerByType(6, defaultTpsIndex++);
      if (defaultTps != null)
      {
        if (defaultTps.params[0] == 0)
        {
          break;
        }
      }
    } while (defaultTps != null);
    if (defaultTps != null)
    {
      // The offset is the trigger's position minus the player's, so the starting offset points at
      // the spawn trigger; if no such trigger exists, the previous offset is kept.
      cameraOffsetCurrentXf = (defaultTps.posX << 10) - player.positionXf;
      cameraOffsetCurrentYf = (defaultTps.posY << 10) - player.positionYf;
    }

    // The camera mode is chosen before the sprite visibility area is recalculated and the sprites
    // are prepared for display.
    cameraModeSet(CAMERA_MODE_PLAYER_BIND);
    spritesCalculateVisibilityArea();
    spritesDisplayPrepare();
  }

  /**
   * Aims the camera for cameraLookAtTime at the type-6 trigger whose first parameter equals
   * triggerId, and stores the two ids in the static fields they shadow.
   */
  private void cameraEventLaunch(int triggerId, int cameraLookAtTime, byte camerTriggerFinalizeActivateId, byte cameraTriggerFinalizeReleaseId)
  {
    Mafia.camerTriggerFinalizeActivateId = camerTriggerFinalizeActivateId;
    Mafia.cameraTriggerFinalizeReleaseId = cameraTriggerFinalizeReleaseId;
    int x, y;
    Trigger watchTrigger = null;
    int watchTriggerIndex = 0;
    // Unlike cameraInit, the index advances on every pass and the loop condition does the match
    // test; the loop ends on a match or when the lookup returns null.
    do
    {
      watchTrigger = Map.layerTriggersSpawn.getTriggerByType(6, watchTriggerIndex);
      watchTriggerIndex++;
    } while ((watchTrigger != null) && watchTrigger.params[0] != triggerId);
    if (watchTrigger != null)
    {
      // Adding 512, half of 1024, aims at the centre of the trigger's tile rather than its corner.
      x = (watchTrigger.posX << 10) + 512;
      y = (watchTrigger.posY << 10) + 512;
    }
    else
    {
      // With no matching trigger the target is the player itself, so both look-at offsets become
      // zero.
      x = player.positionXf;
      y = player.positionYf;
    }

    Mafia.cameraLookAtTime = cameraLookAtTime;
    // Stored relative to the player, like the other camera offsets.
    cameraLookAtOffsetXf = x - player.positionXf;
    cameraLookAtOffsetYf = y - player.positionYf;
    cameraModeSet(CAMERA_MODE_LOOKING_AT_POINT);
  }
}
