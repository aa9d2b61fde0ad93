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
import WelbeLia.Mat;
import WelbeLia.Util;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import TorbeRix.Sound;

/**
 * Nearly all game state lives in static fields, so a second instance would share it with the
 * first; the per-instance fields mostly hold level content and mini-game progress.
 */
public final class Mafia
  implements Game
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

  /*
   * Runs a city driving game's per-frame logic for the follow camera, the AI traffic, and the
   * player's own car. cameraUpdate eases the camera toward a mode-dependent offset and then
   * recomputes sprite visibility. AI cars alternate between carAIMove and carAIMoveTurn, gated by
   * carAiMovePermission and by traffic-control zones. carDriveUpdate turns key input into car
   * actions, runs the collision tests and reacts to their results. The collision reactions read the
   * static Polygon results of the most recent test, so they must run right after that test.
   */
  /**
   * Player, camera and camera-mode state are static, so they are shared by every instance of this
   * class, while spatial zones, shaking and collision counters belong to the instance.
   */

	//<editor-fold defaultstate="collapsed" desc="CAMERA, WORLD VIEW and SPRITE DRAWING - code">
	private void cameraModeSet(byte mode)
	{
		// Storing the old mode first lets case 4 restore it later; restoring through this method
		// leaves the previous mode set to 4.
		cameraModePrevious = cameraMode;
		cameraMode = mode;
	}

	private void cameraShakeInit(int timeMs)
	{
		cameraIsShaking = true;
		cameraShakingTimeMs = timeMs;
	}

	/**
	 * Picks an anchor and a target offset by mode, adds shake, eases the offset, positions the
	 * camera, and only then recomputes sprite visibility, which depends on the new camera
	 * position.
	 */
	private void cameraUpdate(int deltaTimeMs)
	{
		if (effectFlashTimeMs > 0) effectFlashTimeMs -= deltaTimeMs;

		switch (cameraMode)
		{
//<editor-fold defaultstate="collapsed" desc="CAMERA - ON FEET">
		case 0:
			// On foot the camera leads in the facing direction, farther when standing still than
			// when moving; for example, facing direction 2 while stopped aims 3072 units up, but
			// only 1024 while walking.
			cameraCurrentPositionXf = player.positionXf;
			cameraCurrentPositionYf = player.positionYf;

			switch (player.direction)
			{
			case 0:
				cameraOffsetDestXf = (player.speedCurrentXf == 0) ? -2048 : -1024;
				cameraOffsetDestYf = 0;
			break;
			case 1:
				cameraOffsetDestXf = (player.speedCurrentXf == 0) ? 2048 : 1024;
				cameraOffsetDestYf = 0;
			break;
			case 2:
				cameraOffsetDestXf = 0;
				cameraOffsetDestYf = (player.speedCurrentYf == 0) ? -3072 : -1024;
			break;
			case 3:
				cameraOffsetDestXf = 0;
				cameraOffsetDestYf = (player.speedCurrentYf == 0) ? 3072 : 1024;
			}
			break;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CAMERA - ON CAR">
		case 1:
			// The lead is the unit vector Car.axisUp rotated to the body angle and scaled by
			// driveSpeed, so a faster car looks farther ahead and a reversing car looks behind.
			cameraCarOffset.rotate(Car.axisUp, player.car.bodyAngleExactF);
			cameraCarOffset.mulByConstF(player.car.driveSpeed);
			cameraOffsetDestXf = (cameraCarOffset.x * Cfg.CAMERA_ON_CAR_OFFSET_HORIZONTAL_MAX) >> 10;
			cameraOffsetDestYf = (cameraCarOffset.y * Cfg.CAMERA_ON_CAR_OFFSET_VERTICAL_MAX) >> 10;

			cameraCurrentPositionXf = player.car.positionXf;
			cameraCurrentPositionYf = player.car.positionYf;
			break;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CAMERA - SNIPER">
		case 2:
			cameraCurrentPositionXf = sniperCurrentPositionXf;
			cameraCurrentPositionYf = sniperCurrentPositionYf;
			break;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CAMERA - LOOK AT">
		case 4:
			// Nothing counts down until the eased offset exactly equals the look-at offset, so the
			// hold time starts only on arrival.
			cameraOffsetDestXf = cameraLookAtOffsetXf;
			cameraOffsetDestYf = cameraLookAtOffsetYf;

			//we are at destination point ?
			if (cameraOffsetCurrentXf == cameraOffsetDestXf && cameraOffsetCurrentYf == cameraOffsetDestYf)
			{
				//look at time is over ?
				if (cameraLookAtTime <= 0)
				{
					cameraOffsetDestXf = cameraOffsetDestYf = 0;
					cameraModeSet(cameraModePrevious);
					//activate any new trigger ?
					if (camerTriggerFinalizeActivateId >= 0) hotspotActivate(camerTriggerFinalizeActivateId);
					//release active trigger ?
					if (cameraTriggerFinalizeReleaseId >= 0) hotspotTriggerRelease(cameraTriggerFinalizeReleaseId);
				}
				else cameraLookAtTime -= deltaTimeMs;
			}

			break;
//</editor-fold>

		} // switch(cameraMode)

//<editor-fold defaultstate="collapsed" desc="CAMERA SHAKE">
		if (cameraIsShaking)
		{
			if (cameraShakingTimeMs > 0)
			{
				// Shake offsets are redrawn every frame rather than eased, so the picture jitters
				// instead of sliding.
				cameraShakeOffsetX = Util.getRandom(-384, 384);
				cameraShakeOffsetY = Util.getRandom(-384, 384);
				cameraShakingTimeMs -= deltaTimeMs;
			}
			else
			{
				cameraShakeOffsetX = 0;
				cameraShakeOffsetY = 0;
				cameraIsShaking = false;
			}
		}
//</editor-fold>

		//move camera to target position
		//X offset axis
		if (cameraOffsetCurrentXf != cameraOffsetDestXf)
		{
			//get part of offset from current camera X position to destination
			int xoffd = 80 * (cameraOffsetDestXf - cameraOffsetCurrentXf) >> 10;

			//if camera haven't reach destination point, move it
			if (xoffd != 0)
			{
				if (xoffd > 0)
				{
					// A minimum step of Map.pixux keeps the camera from creeping forever once the
					// proportional step gets tiny, and the ternary stops it from overshooting the
					// destination.
					if (xoffd < Map.pixux) xoffd = Map.pixux;
					cameraOffsetCurrentXf = ((cameraOffsetCurrentXf + xoffd) > cameraOffsetDestXf) ? cameraOffsetDestXf : cameraOffsetCurrentXf + xoffd;
				}
				else
				{
					if (xoffd > -Map.pixux) xoffd = -Map.pixux;
					cameraOffsetCurrentXf = ((cameraOffsetCurrentXf + xoffd) < cameraOffsetDestXf) ? cameraOffsetDestXf : cameraOffsetCurrentXf + xoffd;
				}
			}
			else cameraOffsetCurrentXf = cameraOffsetDestXf;
		}

		//Y offset axis
		if (cameraOffsetCurrentYf != cameraOffsetDestYf)
		{
			//get part of offset from current camera Y position to destination
			int yoffd = 80 * (cameraOffsetDestYf - cameraOffsetCurrentYf) >> 10;

			//if camera haven't reach destination point, move it
			if (yoffd != 0)
			{
				if (yoffd > 0)
				{
                    // Same minimum-step and no-overshoot rule as the X axis, using Map.pixuy.
                    if (yoffd < Map.pixuy) yoffd = Map.pixuy;
					cameraOffsetCurrentYf = ((cameraOffsetCurrentYf + yoffd) > cameraOffsetDestYf) ? cameraOffsetDestYf : cameraOffsetCurrentYf + yoffd;
				}
				else
				{
					if (yoffd > -Map.pixuy) yoffd = -Map.pixuy;
					cameraOffsetCurrentYf = ((cameraOffsetCurrentYf + yoffd) < cameraOffsetDestYf) ? cameraOffsetDestYf : cameraOffsetCurrentYf + yoffd;
				}
			}
			else cameraOffsetCurrentYf = cameraOffsetDestYf;
		}

		//move camera
		camera.setPos(cameraCurrentPositionXf + cameraOffsetCurrentXf + cameraOffsetCenterX + cameraShakeOffsetX,
					  cameraCurrentPositionYf + cameraOffsetCurrentYf + cameraOffsetCenterY + cameraShakeOffsetY);

		spritesCalculateVisibilityArea();
		spritesDisplayPrepare();

    } // function cameraUpdate(int deltaTimeMs)

//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="AI - code">
	private void carAIMove(Car car, int deltaTimeMs)
	{
		// Moves first and then validates; a car that leaves the map bounds is put in state -3
		// instead of being tested further.
		car.aiMove(deltaTimeMs);

		//car is inside map boundaries?
		if (car.positionXf >= 0 && car.positionXf < Map.widthTotalF && car.positionYf >= 0 && car.positionYf < Map.heightTotalF)
		{
			// State 6 is set when carAiMovePermission finds something too close ahead.
			if (!carAiMovePermission(car)) car.stateChange((byte)6);

			//car vs traffic signal zones
			//get pixel indices of the moving point
			int x = car.mp.x >> 10;
			int y = car.mp.y >> 10;
			//gather indices of spatial zone
			int i2 = car.mp.x >> 13;
			int j2 = car.mp.y >> 13;
			short controledZone = -1;
			boolean controledZoneFound = false;
			//test all zones of the spatial zone
			for (int i = 0; i < spatialZonesTrafficControlIndices[i2][j2].size(); i++)
			{
				//get zone id
				controledZone = ((Short)spatialZonesTrafficControlIndices[i2][j2].elementAt(i));
				TrafficControlZone tcz = trafficControlZones[controledZone];

				//check if pixel is in zone
				if (x >= tcz.positionLeft && x <= tcz.positionRight && y >= tcz.positionUp && y <= tcz.positionDown)
				{
					//entering a different zone, stop if its state doesn't let the car's direction pass
					if (controledZone != car.trafficControlZoneId)
					{
						// Directions 0 and 1 may enter a zone in state 0 or 1, and directions 2
						// and 3 in state 4 or 5; otherwise the car is put in state 7. The check
						// runs only when a car enters a new zone, so a car already inside keeps
						// its state when the zone changes.
						if (car.direction != 0 && car.direction != 1)
						{
							if (tcz.state != 5 && tcz.state != 4) car.stateChange((byte)7);
						}
						else if (tcz.state != 1 && tcz.state != 0) car.stateChange((byte)7);
					}
					controledZoneFound = true;
					break;
				} // check if car is in zone
			} // zones indices

			// Remembering the zone id is what stops the light check from firing again on every
			// frame inside the same zone.
			if (controledZoneFound) car.trafficControlZoneId = controledZone;
			else car.trafficControlZoneId = -1;

			//determine tile in which car is located
			i2 = (car.positionXf >> 13);
			j2 = (car.positionYf >> 13);

			//start a turn if car is near a turn trigger in its tile
			if (Map.layerTriggersNpcCtrl.triggers[i2][j2] != null)
			{
				int fXf, fYf;
				for (int i = Map.layerTriggersNpcCtrl.triggers[i2][j2].length - 1; i >= 0; i--)
				{
					Trigger t = Map.layerTriggersNpcCtrl.triggers[i2][j2][i];
					if (t.type == 2)
					{
						// Trigger positions are pixel offsets inside the tile; adding 512 targets
						// the middle of that pixel in 1024-unit fixed point.
						fXf = (i2 << 13) + (t.posX << 10) + 512; //turn point in map
						fYf = (j2 << 13) + (t.posY << 10) + 512; //turn point in map
						if (getRangeQ(car.positionXf, car.positionYf, fXf, fYf) <= 2304)
						{
							//start the turn only once per trigger
							if (t != car.lastTrigger)
							{
								car.lastTrigger = t;
								carAIMoveStartTurn(car, t);
							}
							// Returning here keeps lastTrigger set while the car is near it;
							// lastTrigger is cleared only when a tile with triggers has none near
							// the car, which lets the same trigger start a turn again on a later
							// pass.
							return;
						}
					}
				}

				car.lastTrigger = null;
			}
		}
		else car.stateChange((byte)-3);
	}

	/**
	 * Returns false if the player is within the car's moving-sensor radius, if any other car's
	 * bounding radius contains the moving point, or if any citizen or enemy in the near cells is
	 * within the sensor radius. The first hit ends the search.
	 */
	private boolean carAiMovePermission(Car car)
	{
		//allowed if player is enough far
		if (getRangeQ(car.mp.x, car.mp.y, player.positionXf, player.positionYf) <= car.carType.movingSensorRadiusQf) return false;

		int movingSensorRadius = car.carType.movingSensorRadiusQf;

		int zo = 0;
		// Sets spatialZoneNear bounds around the moving point for the loops below.
		spatialZonesCalcNear(car.mp.x, car.mp.y);
		//walk in all near spatial zones
		for (int j = spatialZoneNearY1; j <= spatialZoneNearY2; j++)
			for (int i = spatialZoneNearX1; i <= spatialZoneNearX2; i++)
			{
			//test with cars
				zo = spatialZonesCars[i][j].size();
				for (int d = zo - 1; d >= 0; d--)
				{
					Car c = ((Car)spatialZonesCars[i][j].elementAt(d));
					//don't test with itself and check if car is enough far
					if (c != car && getRangeQ(car.mp.x, car.mp.y, c.positionXf, c.positionYf) <= c.carType.boundingCircleRadiusQf) return false;
				}

				//test with citizens
				zo = spatialZonesCitizens[i][j].size();
				//walk from the end of list of active citizens
				for (int d = zo - 1; d >= 0; d--)
					//test with citizen if car is within moving sensor radius
				{
					Citizen c = ((Citizen)spatialZonesCitizens[i][j].elementAt(d));
					if (getRangeQ(car.mp.x, car.mp.y, c.positionXf, c.positionYf) <= movingSensorRadius) return false;
				}

				//test with enemies, same as above
				zo = spatialZonesEnemies[i][j].size();
				//walk from the end of list of active enemies
				for (int d = zo - 1; d >= 0; d--)
					//test with enemy if car is within moving sensor radius
				{
					Enemy e = ((Enemy)spatialZonesEnemies[i][j].elementAt(d));
					if (getRangeQ(car.mp.x, car.mp.y, e.positionXf, e.positionYf) <= movingSensorRadius) return false;
				}

            } // for columns

		return true;
	}

	/**
	 * Chooses a random new direction from the trigger's allowed set minus the forbidden one, sets
	 * the target angle, and wraps the current angle so the turn takes the short way.
	 */
	private void carAIMoveStartTurn(Car car, Trigger t)
	{
		byte directionBlocked = 0;
		// With no forbidden direction the mask stays 0, so every direction the trigger allows can
		// be chosen.
		if (car.directionForbidden != -1) directionBlocked = Sprite.getDirectionMask(car.directionForbidden);
		//get random turn direction allowed by the trigger, excluding the forbidden one
		byte dir = Sprite.directionRandomGenerate((byte)t.params[0], directionBlocked);

		// On a perpendicular turn, the direction opposite the current one is forbidden at the next
		// trigger: a car heading 2 that turns to 0 gets directionForbidden 3. Keeping the same
		// direction clears the restriction.
		if (dir != car.direction)
		{
			//forbid the direction opposite to the one the car came from
			switch (dir)
			{
			case 0:
			case 1:
				if (car.direction == 2) car.directionForbidden = 3;
				else if (car.direction == 3) car.directionForbidden = 2;
				else car.directionForbidden = -1;
				break;
			case 2:
			case 3:
				if (car.direction == 0) car.directionForbidden = 1;
				else if (car.direction == 1) car.directionForbidden = 0;
				else car.directionForbidden = -1;
				break;
			}
		}
		else
		{
			car.directionForbidden = -1;
		}

		car.directionDest = dir;
		switch (car.directionDest)
		{
		case 0:
			car.aiMovingDestAngle = 92160;
		break;
		case 1:
			car.aiMovingDestAngle = 276480;
		break;
		case 2:
			car.aiMovingDestAngle = 184320;
		break;
		case 3:
			car.aiMovingDestAngle = 0;
		break;
		}

		car.stateChange((byte)4);

		//flip value if required
		if (car.aiMovingAngle - car.aiMovingDestAngle >= 184320) car.aiMovingAngle -= 368640;
		else if (car.aiMovingDestAngle - car.aiMovingAngle > 184320) car.aiMovingAngle += 368640;
	}

	/**
	 * Unlike carAIMove, permission is checked before moving, and arrival is detected only when
	 * aiMovingAngle exactly equals the target.
	 */
	private void carAIMoveTurn(Car car, int deltaTimeMs)
	{
		if (!carAiMovePermission(car)) car.stateChange((byte)6);
		//AI move
		car.aiMove(deltaTimeMs);

		//car is inside map boundaries?
		if (car.positionXf >= 0 && car.positionXf < Map.widthTotalF && car.positionYf >= 0 && car.positionYf < Map.heightTotalF)
		{
			//car vs traffic signal zones
			//get pixel indices of the moving point
			int x = car.mp.x >> 10;
			int y = car.mp.y >> 10;
			//gather indices of spatial zone
			int i2 = car.mp.x >> 13;
			int j2 = car.mp.y >> 13;
			short controledZone = -1;
			boolean controledZoneFound = false;
			//test all zones of the spatial zone
			for (int i = 0; i < spatialZonesTrafficControlIndices[i2][j2].size(); i++)
			{
				//get zone id
				controledZone = ((Short)spatialZonesTrafficControlIndices[i2][j2].elementAt(i));
				TrafficControlZone tcz = trafficControlZones[controledZone];

				//check if pixel is in zone
				if (x >= tcz.positionLeft && x <= tcz.positionRight && y >= tcz.positionUp && y <= tcz.positionDown)
				{
					//entering a different zone, stop if its state doesn't let the car's direction pass
					if (controledZone != car.trafficControlZoneId)
					{
						if (car.direction != 0 && car.direction != 1)
						{
							if (tcz.state != 5 && tcz.state != 4) car.stateChange((byte)7);
						}
						else if (tcz.state != 1 && tcz.state != 0) car.stateChange((byte)7);
					}
					controledZoneFound = true;
					break;
				} // check if car is in zone
			} // zones indices

			if (controledZoneFound) car.trafficControlZoneId = controledZone;
			else car.trafficControlZoneId = -1;

			//turn finished, set new direction and drive on
			if (car.aiMovingAngle == car.aiMovingDestAngle)
			{
				// Direction is committed only at the end of the turn, so zone checks during the
				// turn still use the old direction.
				car.direction = car.directionDest;
				car.stateChange((byte)1);
			}
		}
		else car.stateChange((byte)-3);
	}

	/**
	 * Restores full energy, spawn position (proposed position too), spawn angle and spawn state,
	 * and drops smoke systems and lastTrigger, so a respawned car starts fresh. The geometry is
	 * then rebuilt and accepted before the car is queued.
	 */
	private void carMoveToSpawnWaitingQueue(Car car)
	{
		car.energyPoints = car.carType.energyPointsMax;
		car.positionXf = car.proposedPositionXf = car.spawnPositionXf;
		car.positionYf = car.proposedPositionYf = car.spawnPositionYf;
		car.particleSystemCarSmokeLeft = null;
		car.particleSystemCarSmokeRight = null;
		car.setAngle(car.spawnBodyAngle16);
		// Setting both AI angles to the body angle means no turn is pending after respawn.
		car.aiMovingAngle = car.aiMovingDestAngle = car.getBodyAngle();

		car.setDirectionFromBodyAngle();

		car.geometryUpdate();
		car.accept();
		car.geometryVisibleUpdate();
		car.stateReset();
		car.stateChange(car.spawnState);
		car.lastTrigger = null;

		carsWaitingForSpawn.addElement(car);
	}

	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="COLLISION TEST - code">
	private void carCollisionResponse(Car carA, Car carB)
	{
		// Uses the static Polygon results (mtd, contact points) left by the last polygon test, so
		// it is valid only directly after collisionTestCarVsCars; any exception is caught and
		// logged.
		try
		{
			// carB is put in state 9 unless it is already in state 5.
			if (carB.getState() != 5) carB.stateChange((byte)9);

			// The push direction is the negated minimum translation vector, normalized.
			Vect mtd = new Vect(-Polygon.mtd.x, -Polygon.mtd.y);
			mtd.normalize();

			Vect contactPoint = new Vect();
			if (Polygon.contactPointsNumber == 2)
			{
				// With two contact points their midpoint is used; the result is then made relative
				// to carB's center so applyForce can add spin.
				contactPoint.x = (Polygon.contactPointsB[0].x + Polygon.contactPointsB[1].x) >> 1;
				contactPoint.y = (Polygon.contactPointsB[0].y + Polygon.contactPointsB[1].y) >> 1;
			}
			else
			{
				contactPoint.x = Polygon.contactPointsB[0].x;
				contactPoint.y = Polygon.contactPointsB[0].y;
			}

			contactPoint.x -= carB.positionXf;
			contactPoint.y -= carB.positionYf;

			carB.mtdx -= Polygon.mtd.x;
			carB.mtdy -= Polygon.mtd.y;

			// Push strength is half of carA's summed movement speed.
			carB.applyForce(contactPoint, mtd, carA.getMovementSummarySpeed() >> 1);
		}
		catch (Exception e)
		{
			C.out("", "car coll response");
		}
	}

	/**
	 * Finds the proposed bounding-box vertex nearest to the contact point, deflects the car
	 * sideways by half its speed on that side, reverses its drive rotation, and adds spin whose
	 * sign depends on the vertex.
	 */
	private void carEnviromentCollisionReaction(Car car, int contactPointAx, int contactPointAy)
	{
		byte coll = 0;
		int rangeMin = getRangeQ(contactPointAx, contactPointAy, car.proposedBoundingBox.vertices[0].x, car.proposedBoundingBox.vertices[0].y);

		//get the vertex which is nearest colliding point
		for (byte i = 1; i < 4; i++)
		{
			int ro = getRangeQ(contactPointAx, contactPointAy, car.proposedBoundingBox.vertices[i].x, car.proposedBoundingBox.vertices[i].y);
			//if vertex is nearer, save it
			if (ro < rangeMin)
			{
				rangeMin = ro;
				coll = i;
			}
		}

		//add some spin as impact is made at edge of bounding box and not at center
		int forceF = Mat.rad2deg10((car.getMovementSummarySpeed() >> 1 << 10) / 1536);

		Vect destination = new Vect();

		// Vertices 0 and 3 deflect at body angle plus 90 and vertices 1 and 2 at minus 90; 3 and 1
		// also negate the spin, so hits on opposite corners of a side turn the car opposite ways.
		if (coll == 0 || coll == 3)
		{
			//rotate vector about body angle plus 90
			destination.rotate(Car.axisUp, car.bodyAngleF + 92160);
			if (coll == 3) forceF = -forceF;
		}
		else
		{
			//rotate vector about body angle minus 90
			destination.rotate(Car.axisUp, car.bodyAngleF - 92160);
			if (coll == 1) forceF = -forceF;
		}
		destination.mulByConstF(car.getMovementSummarySpeed() >> 1);
        car.outerMovementNew.x += destination.x;
        car.outerMovementNew.y += destination.y;
        car.outerMovementNew.set(destination);
		car.driveRotationSpeedF = -car.driveRotationSpeedF;
		car.outerRotationSpeed += forceF;
	}

	/**
	 * Below 2000 speed nothing happens. Damage scales with speed against the car type's maximum,
	 * so at vMaxF it is 30 and at half vMaxF it is 15.
	 */
	private void carDriveHit()
	{
		if (Mat.abs(player.car.driveSpeed) >= 2000)
		{
			int damage = Mat.abs(player.car.driveSpeed) * 30 / player.car.carType.vMaxF;
			if (!cheatCodeImmortalFlag)
			{
				//take damage
				if (player.damageTake(damage))
				{
					//stop the car, flash, explode and shake the camera
					player.car.stopNow();
					effectFlashInit(16777215);
					// The body angle is shifted down by 10 before being passed as the explosion
					// angle.
					carExplosion((short)((player.car.bodyAngleF) >> 10));
				cameraShakeInit(500);
				}
				else
				{
					// Without a fatal hit, the car's speed is only clamped.
					player.car.speedClamp();
				}
			}
		}
	}

	/**
	 * Syncs the player to the car, builds an action mask from keys, drives the car, then resolves
	 * environment, car and mob collisions in that priority. The proposed move is accepted only on
	 * the mob path, and playerHotSpotTest runs only when there was no environment collision.
	 */
	private void carDriveUpdate(int deltaTimeMs)
	{
		player.positionXf = player.car.positionXf;
		player.positionYf = player.car.positionYf;

		//determine the key events
		byte action = 0;
		// Exit takes over the whole action; keyClear drops the key so the next frame does not read
		// it again.
		if (C.getAction(C.ACTION_0))
		{
			//check for block car exit at start
			if (!player.carExitIsBlocked)
			{
				action = Car.ACTION_STOP;
				C.keyClear();
			}
		}
		else
		{
			// UP throttles, DOWN brakes, LEFT and RIGHT turn; within each pair the first key wins.
			if (C.getAction(C.ACTION_UP)) action |= Car.ACTION_THROTTLE;
			else
				if (C.getAction(C.ACTION_DOWN)) action |= Car.ACTION_BREAKE;

			if (C.getAction(C.ACTION_LEFT)) action |= Car.ACTION_TURN_LEFT;
			else
				if (C.getAction(C.ACTION_RIGHT)) action |= Car.ACTION_TURN_RIGHT;
		}

		// While the player is in state 12 the car gets no input, and after stateTimeDeathInCar ms
		// the game switches to in-game state 12.
		if (player.getState() == Player2.STATE_DEATH)
		{
			player.stateTime += deltaTimeMs;
			if (player.stateTime > player.stateTimeDeathInCar)
			{
				inGameSetState((byte)12);
				return;
			}
			action = 0;
		}

		// The exit happens only once the stopping car reaches exactly zero speed.
		if (Car.isStopping && player.car.driveSpeed == 0) //exit car ?
		{
			Car.isStopping = false;
			playerCarExit();
			return;
		}

		//set action to car
		player.car.setAction(action);
		//update car
		player.car.driveUpdate(deltaTimeMs);

		if (collisionTestCarVsEnv(player.car))
		{
			//slow the car by a quarter
			player.car.driveSpeed -= player.car.driveSpeed >> 2;

	//<editor-fold defaultstate="collapsed" desc="REACT TO DETECTED COLLISION">
			//This is done to prevent from possible infinite bumping effect
			if (playerDriveIsInColl > 0)
			{
				if (playerDriveIsInColl > 10)
				{
					player.car.rotationSpeedF = 0;
					player.car.outerRotationSpeed = 0;
					player.car.adjustMovementToBodyAngle();
					player.car.stopNow();
				}
				playerDriveIsInColl++;
				return;
			}

			playerDriveIsInColl++;

			int contactPointX = Polygon.contactPointsA[0].x;
			int contactPointY = Polygon.contactPointsA[0].y;
			if (Polygon.contactPointsNumber == 2)
			{
				contactPointX = (Polygon.contactPointsA[0].x + Polygon.contactPointsA[1].x) >> 1;
				contactPointY = (Polygon.contactPointsA[0].y + Polygon.contactPointsA[1].y) >> 1;
			}

			carEnviromentCollisionReaction(player.car, contactPointX, contactPointY);

			//hit damage
			if (!coolisionIsCarPositionClamped) carDriveHit();
			// Returning skips accept, so the car keeps its old position and the proposed move that
			// collided is dropped.
			return;
	// </editor-fold>
		} // car env coll

		else
		{
			//signal no collision
			playerDriveIsInColl = 0;

			//collision test between car and car
			Car otherCar = collisionTestCarVsCars(player.car);
			if (otherCar != null)
			{
				// This reuses the Polygon contact data from collisionTestCarVsCars, so nothing may
				// run another polygon test between that test and these reads.
				carCollisionResponse(player.car, otherCar);

				//slow car without changing the direction by 25%
				player.car.driveSpeed -= player.car.driveSpeed >> 2;

	// <editor-fold defaultstate="collapsed" desc="REACT TO DETECTED COLLISION">
				int contactPointX = Polygon.contactPointsA[0].x;
				int contactPointY = Polygon.contactPointsA[0].y;
				if (Polygon.contactPointsNumber == 2)
				{
					contactPointX = (Polygon.contactPointsA[0].x + Polygon.contactPointsA[1].x) >> 1;
					contactPointY = (Polygon.contactPointsA[0].y + Polygon.contactPointsA[1].y) >> 1;
				}

				carEnviromentCollisionReaction(player.car, contactPointX, contactPointY);

				// Halving the sideways push and spin makes a car-to-car bump softer than hitting a
				// wall.
				player.car.outerMovementNew.x >>= 1; // /= 2
				player.car.outerMovementNew.y >>= 1; // /= 2
				player.car.outerRotationSpeed >>= 1; // /= 2

	// </editor-fold>
				carDriveHit();
			}
			//test with mobs
			else
			{
				// Crime rises by the full citizen or cop points when at least one was hit, however
				// many were hit.
				collisionTestCarVsMobs(player.car);
				//collision detected
				if (collisionTestCarVsMobsCitizensHit > 0) crimeLevelIncrease(crimeLevelCitizenKillPoints, true);

				if (collisionTestCarVsMobsCopsHit > 0) crimeLevelIncrease(crimeLevelCopKillPoints, true);

				// Commits the proposed car state only when nothing was hit.
				player.car.accept();
			}
		}

		playerHotSpotTest();
	}

	//</editor-fold>

  /*
   * Runs the car and pedestrian simulation and cheat-key handling for a level. Car and citizen type
   * tables are read from "Cars.sse" and "Citizens.sse", but only for types that the map's spawn
   * triggers refer to. Cars are then created from type-4 triggers. Each frame, carsUpdate first
   * releases queued cars, then steps each car through its numeric state machine in carUpdate, then
   * files it into the spatialZonesCars grid through carWorldAssign. The painting and visibility
   * checks read the grid together with the static fixed-point border fields, in which 1024 equals
   * one map tile.
   */
  /**
   * Positions, radii and speeds whose names end in F or Qf are fixed-point values with 10 fractional
   * bits, which is why the code shifts by 10 and adds 512 (half a unit) throughout.
   */

    /**
     * Handles state 9, where the car is driven by outer forces. After 10000 time units it switches
     * to state 10; otherwise it moves, rotates and resolves at most one kind of collision per
     * call.
     */
    private void carPushedUpdate(Car car, int deltaTimeF)
    {
        if (car.stateTime >= 10000L)
        {
            car.stateChange((byte) 10);

            return;
        }

        car.move(deltaTimeF);
        car.rotate(deltaTimeF);

        if (collisionTestCarVsEnv(car))
        {
            // With two contact points the reaction point is their midpoint, because + binds
            // tighter than >>; for example, x values 100 and 110 give (100 + 110) >> 1 = 105.
            int posX = Polygon.contactPointsA[0].x;
            int posY = Polygon.contactPointsA[0].y;
            if (Polygon.contactPointsNumber == 2)
            {
                posX = posX + Polygon.contactPointsA[1].x >> 1;
                posY = posY + Polygon.contactPointsA[1].y >> 1;
            }
            carEnviromentCollisionReaction(car, posX, posY);
        }
        else
        {
            Car otherCar = collisionTestCarVsCars(car);

            if (otherCar != null)
            {
                // After a car-to-car hit, the outer movement is halved and the spin is reversed
                // and halved. A spin of 64 thus becomes -32, which damps repeated bounces.
                carCollisionResponse(car, otherCar);

                car.outerMovementNew.x >>= 1;
                car.outerMovementNew.y >>= 1;
                car.outerRotationSpeed = -car.outerRotationSpeed;
                car.outerRotationSpeed >>= 1;
            }
            else
            {
                // TEST FOR COLLISION CAR BODIES vs PEDESTRIANS
                collisionTestCarVsMobs(car);
                // accept runs only on the branch with no environment or car collision.
                car.accept();
            }
        }
    }

    private void carExplosion(short carId)
    {

    }

    /**
     * Keeps the cars list and spatial grid consistent after an update. Negative states take the
     * car out of both (-3 also hands it to the respawn queue). Live cars are moved to a new bucket
     * only when their grid indices changed.
     */
    private void carWorldAssign(Car car)
    {
        if (car.getState() < 0)
        {
            if (car.getState() == -2)
            {
                spatialZonesCars[car.shX][car.shY].removeElement(car);
                cars.removeElement(car);
            }
            else if (car.getState() == -3)
            {
                spatialZonesCars[car.shX][car.shY].removeElement(car);
                cars.removeElement(car);
                carMoveToSpawnWaitingQueue(car);
            }
        }
        else
        {
            // GRID RELOCATE
            int shindexX = car.shX;
            int shindexY = car.shY;
            // Old indices are saved first, because spatialIndicesCalculate overwrites shX and shY
            // and the old bucket is still needed for the removal.
            car.spatialIndicesCalculate();
            if (shindexX != car.shX || shindexY != car.shY)
            {
                spatialZonesCars[car.shX][car.shY].addElement(car);
                spatialZonesCars[shindexX][shindexY].removeElement(car);
            }
        }
    }

    /**
     * Calls car.update and then dispatches on the car's state. Timed states compare stateTime with
     * fixed limits and switch state with stateChange or return with statePrevious.
     */
    private void carUpdate(Car car, int deltaTimeF)
    {
        car.update(deltaTimeF);

        switch (car.getState())
        {
            case 1:
                carAIMove(car, deltaTimeF);
                break;
            case 4:
                carAIMoveTurn(car, deltaTimeF);
                break;
            // State 6 retries carAiMovePermission every 800 units, resetting stateTime after each
            // failure. The counter climbs from 0 to 6 over six failures. From the seventh failure
            // on, a car outside the visible border goes to state -3 and is recycled.
            case 6:
                if (car.stateTime >= 800)
                {
                    if (carAiMovePermission(car))
                    {
                        car.aiWaitingForMoveTrialsCounter = 0;
                        car.statePrevious();
                    }
                    else
                    {
                        car.stateTime = 0;

                        if (car.aiWaitingForMoveTrialsCounter <= 5) car.aiWaitingForMoveTrialsCounter++;
                        else if (car.positionXf < spritesDisplayBorderLeftF || car.positionXf > spritesDisplayBorderRightF || car.positionYf < spritesDisplayBorderTopF || car.positionYf > spritesDisplayBorderBottomF)
                        {
                            car.stateChange((byte) -3);
                        }
                    }
                }
                break;
            // State 7 waits at least trafficControlTimeToStart. Then directions 0 and 1 resume
            // only when their zone is in state 1, and all other directions only in state 5.
            case 7:
                if (car.stateTime >= car.trafficControlTimeToStart)
                {
                    if (car.direction == 0 || car.direction == 1)
                    {
                        if (trafficControlZones[car.trafficControlZoneId].state == 1)
                        {
                            car.statePrevious();
                        }
                    }
                    else if (trafficControlZones[car.trafficControlZoneId].state == 5)
                    {
                        car.statePrevious();
                    }
                }
                break;
            // State 8 gives up after 20000 units and moves to state 10.
            case 8:
                if (car.stateTime >= 20000L)
                {
                    car.stateChange((byte) 10);
                }
                break;
            case 9:
                carPushedUpdate(car, deltaTimeF);
                break;

            // State 10 keeps the car until it leaves the visible border, so it is never removed in
            // view.
            case 10:
                if (car.positionXf < spritesDisplayBorderLeftF || car.positionXf > spritesDisplayBorderRightF || car.positionYf < spritesDisplayBorderTopF || car.positionYf > spritesDisplayBorderBottomF)
                {
                    car.stateChange((byte) -3);
                }
                break;

            // State 11 lasts 1300 units, after which the car is removed for good (state -2).
            case 11:
                if (car.stateTime >= 1300L)
                {
                    car.stateChange((byte) -2);
                }
                break;
        }
    }

    /**
     * Returns an array with one slot per car type in the file. A CarType is created only for
     * indices named by params[0] of some type-4 spawn trigger, so the loader can skip the data of
     * unused types. Repeated triggers share one instance.
     */
    private CarType[] carsDetermineAppearance(int carsNumber)
    {
        CarType[] carsTypes = new CarType[carsNumber];

        for (int i = 0 ; i < carsNumber; i++) carsTypes[i] = null;

        int i1 = 0;
        Trigger trigger;

        // getTriggerByType returns null after the last trigger of the type, which ends the scan;
        // i1 is post-incremented so each call asks for the next one.
        while ((trigger = Map.layerTriggersSpawn.getTriggerByType(4, i1++)) != null)
        {
            if (carsTypes[trigger.params[0]] == null) carsTypes[trigger.params[0]] = new CarType();
        }

        return carsTypes;
    }

    /**
     * Reads car types in two sections. The first has one fixed record per type. The second has a
     * per-type block with its own item count and size. Any exception closes the stream and ends
     * loading silently, leaving the types read so far in place.
     */
    private void carsSettingsLoad()
    {
        DataInputStream DIS = null;
        try {

            DIS = new DataInputStream(midlet.getClass().getResourceAsStream("Cars.sse"));
            // Header of three chars, three bytes and a short (11 bytes), all skipped.
            DIS.readChar();
            DIS.readChar();
            DIS.readChar();
            DIS.readByte();
            DIS.readByte();
            DIS.readByte();

            DIS.readShort();

            // mafiaDataItemsNumber is the number of shorts in one record and mafiaDataItemsCount
            // the number of types. An unused type's record is skipped as number * 2 bytes.
            short mafiaDataItemsNumber = DIS.readShort();
            short mafiaDataItemsCount = DIS.readShort();
            carTypes = carsDetermineAppearance(mafiaDataItemsCount);

            for (int i = 0; i < mafiaDataItemsCount; i++) {
                if (carTypes[i] != null) {
                    // Reading entries
                    carTypes[i].init();

                    carTypes[i].spriteId = (byte) DIS.readShort();
                    carTypes[i].vMaxF = DIS.readShort();

                    // Speed thresholds are precomputed once; for example, vMaxF 400 gives 300, 200
                    // and 100.
                    carTypes[i].vClamped75 = carTypes[i].vMaxF * 75 / 100;
                    carTypes[i].vClamped50 = carTypes[i].vMaxF * 50 / 100;
                    carTypes[i].vClamped25 = carTypes[i].vMaxF * 25 / 100;

                    carTypes[i].vMaxRearF = DIS.readShort();
                    carTypes[i].accelerationF = DIS.readShort();
                    carTypes[i].breakRetardationF = DIS.readShort();
                    carTypes[i].accelerationRearF = DIS.readShort();
                    carTypes[i].turnRetardatiionF = DIS.readShort();
                    // Stored turn speeds are widened by 10 bits into fixed-point.
                    carTypes[i].turnSpeedMinF = (int) DIS.readShort() << 10;
                    carTypes[i].turnSpeedMaxF = (int) DIS.readShort() << 10;
                    carTypes[i].turnSpeedRearMinF = (int) DIS.readShort() << 10;
                    carTypes[i].turnSpeedRearMaxF = (int) DIS.readShort() << 10;
                    carTypes[i].turnSpeedMultiplierF = DIS.readShort();
                    carTypes[i].energyPointsMax = DIS.readShort();
                    carTypes[i].energyPoints75 = carTypes[i].energyPointsMax * 75 / 100;
                    carTypes[i].energyPoints50 = carTypes[i].energyPointsMax * 50 / 100;
                    carTypes[i].energyPoints25 = carTypes[i].energyPointsMax * 25 / 100;
                } else {
                    DIS.skipBytes(mafiaDataItemsNumber << 1);
                }
            }

            // The second section is indexed by carTypes.length, which equals the type count from
            // the first header. Each block starts with its own number and count, so an unused
            // block is skipped as number * count * 2 bytes.
            for (int i = 0; i < carTypes.length; i++) {
                mafiaDataItemsNumber = DIS.readShort();
                mafiaDataItemsCount = DIS.readShort();
                if (carTypes[i] != null) {
                    for (int j = 0; j < 4; j++)
                        carTypes[i].geometryBody[j] = new Vect(DIS.readShort(), DIS.readShort());
                    for (int j = 0; j < 4; j++)
                        carTypes[i].geometryWheels[j] = new Vect(DIS.readShort(), DIS.readShort());
                    for (int j = 0; j < 4; j++)
                        carTypes[i].geometryShadow[j] = new Vect(DIS.readShort(), DIS.readShort());

                    carTypes[i].geometryShadowOffsetXf = DIS.readShort();
                    carTypes[i].geometryShadowOffsetYf = DIS.readShort();

                    carTypes[i].geometryExitPoint = new Vect(DIS.readShort(), DIS.readShort());

                    carTypes[i].geometrySmokeEmiterLeft = new Vect(DIS.readShort(), DIS.readShort());
                    carTypes[i].geometrySmokeEmiterRight = new Vect(DIS.readShort(), DIS.readShort());

                    carTypes[i].boundingCircleRadiusQf = DIS.readShort();
                    // The radius is stored squared for distance tests without square roots. A
                    // radius of 2048 (2.0) becomes 2048 * 2048 >> 10 = 4096 (4.0).
                    carTypes[i].boundingCircleRadiusQf = carTypes[i].boundingCircleRadiusQf * carTypes[i].boundingCircleRadiusQf >> 10;
                    DIS.readShort();
                    // The sensor is placed on the car's local y axis only; its x is always 0.
                    carTypes[i].movingSensor = new Vect(0, DIS.readShort());
                    carTypes[i].movingSensorRadiusQf = DIS.readShort();
                    carTypes[i].movingSensorRadiusQf = carTypes[i].movingSensorRadiusQf * carTypes[i].movingSensorRadiusQf >> 10;

                    carTypes[i].geometryVerticalMultipier = DIS.readShort();
                    carTypes[i].geometryVerticalOffset = DIS.readShort();
                } else {
                    DIS.skipBytes((mafiaDataItemsNumber * mafiaDataItemsCount) << 1);
                }
            }

            // Cleaning up

            DIS.close();

        } catch (Exception e) {
            if (DIS != null) {
                try {
                    DIS.close();
                } catch (IOException ex) {
                    /* IGNORE */
                }
            }
        }
    }

    /**
     * Builds fresh cars and queue lists and creates a car for each type-4 trigger, except those
     * with params[3] == 2. Those are created only by carsSpawnWaiting. params[3] is passed through
     * to init as a byte.
     */
    private void carsSpawn()
    {
        Trigger trigger;
        int i = 0;

        cars = new Vector<>();

        carsWaitingForSpawn = new Vector<>();

        while ((trigger = Map.layerTriggersSpawn.getTriggerByType(4, i)) != null)
        {
            if (trigger.params[3] != 2) {
                Car tmpCar = new Car();
                // Tile coordinates become tile-centre fixed-point: posX 3 gives (3 << 10) + 512 =
                // 3584.
                tmpCar.init(carTypes[trigger.params[0]], (trigger.posX << 10) + 512, (trigger.posY << 10) + 512,
                        trigger.params[1], (byte) trigger.params[3]);
                cars.addElement(tmpCar);
            }
            i++;
        }
    }

    /**
     * Creates every car of the given type whose trigger has params[3] == 2, starting each in state
     * 0. Unlike carsSpawn, it inserts them into the spatial grid at once, so spatialZonesCars must
     * already exist.
     */
    private void carsSpawnWaiting(int carType)
    {
        Trigger trigger;
        int i = 0;

        while ((trigger = Map.layerTriggersSpawn.getTriggerByType(4, i)) != null)
        {
            if (trigger.params[0] == carType && trigger.params[3] == 2)
            {
                Car tmpCar = new Car();
                tmpCar.init(carTypes[trigger.params[0]], (trigger.posX << 10) + 512, (trigger.posY << 10) + 512,
                        trigger.params[1], (byte) 0);
                cars.addElement(tmpCar);

                // INSERT INTO SPATIAL INDEX
                tmpCar.spatialIndicesCalculate();

                spatialZonesCars[tmpCar.shX][tmpCar.shY].addElement(tmpCar);
            }

            i++;
        }
    }

    /**
     * Runs once per frame: queued cars are released first, then every live car is updated and
     * regridded.
     */
    private void carsUpdate(int deltaTimeF)
    {
        Car tmpCar;

        // Iterates backwards so removeElementAt(i) does not shift entries that are still to be
        // visited.
        for (int i = carsWaitingForSpawn.size() - 1; i >= 0 ; i--)
        {
            tmpCar = (Car) carsWaitingForSpawn.elementAt(i);

            // SPAWN IF COLLISION FREE AND OUT OF SIGHT
            if (collisionTestCarVsCars(tmpCar) == null && !collisionTestCarVsMobsAny(tmpCar)) {
                // The car must also be outside the visible border, so it never appears in view.
                if (tmpCar.positionXf < spritesDisplayBorderLeftF || tmpCar.positionXf > spritesDisplayBorderRightF || tmpCar.positionYf < spritesDisplayBorderTopF || tmpCar.positionYf > spritesDisplayBorderBottomF) {
                    carsWaitingForSpawn.removeElementAt(i);
                    cars.addElement(tmpCar);

                    // INSERT INTO SPATIAL ZONE POSITION
                    tmpCar.spatialIndicesCalculate();
                    spatialZonesCars[tmpCar.shX][tmpCar.shY].addElement(tmpCar);
                }
            }
        }

        // Backwards again because carWorldAssign may remove the current car from cars. The car is
        // updated before its collision offsets mtdx and mtdy are cleared and before it is
        // regridded.
        for (int i = cars.size() - 1; i >= 0; i--)
        {
            carUpdate((Car) cars.elementAt(i), deltaTimeF);
            ((Car) cars.elementAt(i)).mtdx = 0;
            ((Car) cars.elementAt(i)).mtdy = 0;
            carWorldAssign((Car) cars.elementAt(i));
        }
    }

    /**
     * Paints every on-screen car's shadow quad in flat dark grey, scanning only the visible grid
     * cells.
     */
    private void carsShadowsPaint(Graphics graphicsDevice)
    {
        int screenX1;
        int screenY1;
        int screenX2;
        int screenY2;

        int j = 0;

        int xStart = camera.posXf;
        int yStart = camera.posYf;

        for (int y = spritesDisplaySpatialZoneVisibleTop; y <= spritesDisplaySpatialZoneVisibleBottom; y++)
        {
            for (int x = spritesDisplaySpatialZoneVisibleLeft; x <= spritesDisplaySpatialZoneVisibleRight; x++)
            {
                // Resets j to zero for each cell.
                j = j ^= j;
                while (j < spatialZonesCars[x][y].size()) {
                    Car car = (Car) spatialZonesCars[x][y].elementAt(j);

                    if (car.positionXf <= spritesDisplayBorderRightF && car.positionXf >= spritesDisplayBorderLeftF && car.positionYf <= spritesDisplayBorderBottomF && car.positionYf >= spritesDisplayBorderTopF) {
                        // SHADOW CORNERS IN SCREEN SPACE
                        screenX1 = (((car.geometryCurrentShadow[0].x - xStart) * Map.tileWidth) + 512) >> 10;
                        screenY1 = (((car.geometryCurrentShadow[0].y - yStart) * Map.tileWidth) + 512) >> 10;
                        screenX2 = (((car.geometryCurrentShadow[1].x - xStart) * Map.tileWidth) + 512) >> 10;
                        screenY2 = (((car.geometryCurrentShadow[1].y - yStart) * Map.tileWidth) + 512) >> 10;

                        int screenX3 = (((car.geometryCurrentShadow[3].x - xStart) * Map.tileWidth) + 512) >> 10;
                        int screenY3 = (((car.geometryCurrentShadow[3].y - yStart) * Map.tileWidth) + 512) >> 10;

                        int screenX4 = (((car.geometryCurrentShadow[2].x - xStart) * Map.tileWidth) + 512) >> 10;
                        int screenY4 = (((car.geometryCurrentShadow[2].y - yStart) * Map.tileWidth) + 512) >> 10;

                        graphicsDevice.setColor(0x2c2c2c);
                        // The quad is drawn as triangles over corners 3-0-1 and 1-2-3, which share
                        // the diagonal from corner 1 to corner 3.
                        graphicsDevice.fillTriangle(screenX3, screenY3, screenX1, screenY1, screenX2, screenY2);
                        graphicsDevice.fillTriangle(screenX2, screenY2, screenX4, screenY4, screenX3, screenY3);
                    }

                    j++;
                }
            }
        }
    }

    /**
     * Applies a pending level skip: it sets the level, then disposes of the current one before the
     * intro is started, in that order.
     */
    private void cheatCheckResult() {
            if (cheatIsLevelSkip) {
                cheatIsLevelSkip = false;
                levelCurrent = cheatLevelNumber;

                // LEVEL FINISH HANDLING
                levelDispose();
                introInit();
            }
    }

    /**
     * Records each newly pressed key into cheatCodeCurrent and tests for cheats when the
     * confirming key arrives. The confirming key is the one equal to C.getKey(18). On a match, the
     * sequence must be the 7-key prefix followed by one of the 4-key codes.
     */
    private void cheatUpdate(int deltaTimeF) {

        cheatCodeFlag = false;
        if (cheatShowTime > 0) cheatShowTime -= deltaTimeF;

        if (C.isKeyChanged()) {
            // A change that reports the same key as before, or key 0, clears the memory to -1
            // instead, so that key counts again on its next change.
            if (cheatCodeLastKeyPressed != C.getLastKeyPressed() && C.getLastKeyPressed() != 0) {
                cheatCodeLastKeyPressed = C.getLastKeyPressed();
                cheatCodeFlag = true;
            } else {
                cheatCodeLastKeyPressed = -1;
            }
        }

        if (cheatCodeFlag) { // A KEY WAS PRESSED

            // STORE KEY AS LAST
            cheatCodeCurrent[cheatCodeCurrent.length - 1] = cheatCodeLastKeyPressed;
            cheatCodeFlag = false;

            if (cheatCodeLastKeyPressed == C.getKey(18)) {

                // TEST FOR LEVEL SHORTCUTS
                // find cheat base
                boolean cheatSuccess = true;
                // With 12 slots and a 7-key prefix, the window runs from 12 - 1 - 4 - 7 = 0 up to
                // index 6.
                for (int i = cheatCodeCurrent.length - 1 - 4 - cheatCodeBase.length, i2 = 0; i < cheatCodeCurrent.length - 1 - 4; i++, i2++) {
                    if (cheatCodeCurrent[i] != cheatCodeBase[i2]) {
                        cheatSuccess = false;
                        break;
                    }
                }

                if (cheatSuccess) {

                    // find cheat skip levels
                    for (int i = 0; i < cheatCodeLevels.length; i++) {
                        // The 4-key codes occupy slots 7 to 10, just before the confirming key in
                        // slot 11.
                        int i1 = cheatCodeCurrent.length - 4 - 1;
                        for (int i2 = 0; i2 < cheatCodeLevels[i].length; i2++) {

                            // A code matches only if every key agrees up to its last one; the
                            // first mismatch breaks out. A level match stores its index for
                            // cheatCheckResult, which does the actual skip.
                            if (cheatCodeCurrent[i1] == cheatCodeLevels[i][i2] && i2 == cheatCodeLevels[i].length - 1) {
                                cheatCodeFlag = true;
                                cheatIsLevelSkip = true;
                                cheatLevelNumber = (byte) i;
                                effectFlashInit(0xffffff);
                                C.keyClear();
                            } else if (cheatCodeCurrent[i1] != cheatCodeLevels[i][i2]) {
                                break;
                            }
                            i1++;
                        }
                    }

                    // find cheat IMMO
                    int i1 = cheatCodeCurrent.length - 4 - 1;
                    for (int i2 = 0; i2 < cheatCodeImmo.length; i2++) {

                        if (cheatCodeCurrent[i1] == cheatCodeImmo[i2] && i2 == cheatCodeImmo.length - 1) {
                            // Toggles the flag and records the new value for display during the
                            // next 1000 time units.
                            cheatCodeTextSwitchStatus = cheatCodeImmortalFlag = !cheatCodeImmortalFlag;
                            cheatShowTime = 1000;
                            effectFlashInit(0xffffff);
                            C.keyClear();
                        } else if (cheatCodeCurrent[i1] != cheatCodeImmo[i2]) {
                            break;
                        }
                        i1++;
                    }

                    // find cheat AMMO
                    i1 = cheatCodeCurrent.length - 4 - 1;
                    for (int i2 = 0; i2 < cheatCodeAmmo.length; i2++) {

                        if (cheatCodeCurrent[i1] == cheatCodeAmmo[i2] && i2 == cheatCodeAmmo.length - 1) {
                            cheatCodeTextSwitchStatus = cheatCodeAmmoFlag = !cheatCodeAmmoFlag;
                            cheatShowTime = 1000;
                            effectFlashInit(0xffffff);
                            C.keyClear();
                        } else if (cheatCodeCurrent[i1] != cheatCodeAmmo[i2]) {
                            break;
                        }
                        i1++;
                    }
                }
            }

            // SHIFT LEFT
            for (int i = 0; i < cheatCodeCurrent.length - 1; i++) {
                cheatCodeCurrent[i] = cheatCodeCurrent[i + 1];
            }

        } else {
            // Without a new key, action 0 raises cheatCodeFlag until the next call clears it.
            if (C.getAction(C.ACTION_NONE) == true) {
                cheatCodeFlag = true;
            }
        }
    }

    private void citizensInit() {
        citizens = new Vector();
    }

    /**
     * Same rule as for cars, using type-2 spawn triggers; a type-3 trigger anywhere, or a car (a
     * hijack leaves a citizen of random type beside it), makes every citizen type load.
     */
    private CitizenType[] citizensDetermineAppearance(int citizensNumber) {
        CitizenType[] citizensTypes = new CitizenType[citizensNumber];
        for (int i = 0; i < citizensNumber; i++) citizensTypes[i] = null;

        int i1 = 0;
        Trigger trigger;
        while ((trigger = Map.layerTriggersSpawn.getTriggerByType(2, i1++)) != null) {
            if (citizensTypes[trigger.params[0]] == null) citizensTypes[trigger.params[0]] = new CitizenType();
        }

        // ALL CITIZEN TYPES ARE LOADED WHEN A TRIGGER OF TYPE 3 OR A CAR EXISTS
        if (Map.layerTriggersSpawn.getTriggerByType(3, 0) != null || Map.layerTriggersSpawn.getTriggerByType(4, 0) != null) {
            for (int i = 0; i < citizensTypes.length; i++)
                if (citizensTypes[i] == null) citizensTypes[i] = new CitizenType();
        }
        return citizensTypes;
    }

    /**
     * Uses the same 11-byte header and fixed-size record layout as the car file, but has only one
     * section. Records of types with no trigger are skipped as number * 2 bytes. Exceptions close
     * the stream and stop loading silently.
     */
    private void citizensSettingsLoad() {
        DataInputStream DIS = null;
        try {
            DIS = new DataInputStream(midlet.getClass().getResourceAsStream("Citizens.sse"));
            DIS.readChar();
            DIS.readChar();
            DIS.readChar();
            DIS.readByte();
            DIS.readByte();
            DIS.readByte();

            int mafiaDataItemsNumber;
            int mafiaDataItemsCount;

            DIS.readShort();

            mafiaDataItemsNumber = DIS.readShort();
            mafiaDataItemsCount = DIS.readShort();
            citizenTypes = citizensDetermineAppearance(mafiaDataItemsCount);

            for (int i = 0; i < mafiaDataItemsCount; i++) {
                if (citizenTypes[i] != null) {
                    // Reading entries
                    citizenTypes[i].spriteId = (byte) DIS.readShort();
                    citizenTypes[i].movementSpeedMin = DIS.readShort();
                    citizenTypes[i].movementSpeedMax = DIS.readShort();
                    citizenTypes[i].timeToGoOutFromPanicState = DIS.readShort();
                    // Walking, busy and panic times are stored scaled by 1000;
                    // timeToGoOutFromPanicState is kept as read.
                    citizenTypes[i].walkingTimeMin = DIS.readShort() * 1000;
                    citizenTypes[i].walkingTimeMax = DIS.readShort() * 1000;
                    citizenTypes[i].busyTimeMin = DIS.readShort() * 1000;
                    citizenTypes[i].busyTimeMax = DIS.readShort() * 1000;
                    citizenTypes[i].panicTimeMin = DIS.readShort() * 1000;
                    citizenTypes[i].panicTimeMax = DIS.readShort() * 1000;
                    citizenTypes[i].panicRadiusQf = DIS.readShort();
                    // Squared like the car radii: 1024 (1.0) stays 1024, and 3072 (3.0) becomes
                    // 9216 (9.0).
                    citizenTypes[i].panicRadiusQf = citizenTypes[i].panicRadiusQf * citizenTypes[i].panicRadiusQf >> 10;
                    citizenTypes[i].panicSpeedMin = DIS.readShort();
                    citizenTypes[i].panicSpeedMax = DIS.readShort();
                } else {
                    DIS.skipBytes(mafiaDataItemsNumber << 1);
                }

            }
            DIS.close();
        } catch (Exception e) {
            if (DIS != null) {
                try {
                    DIS.close();
                } catch (IOException ex) {
                    /* IGNORE */
                }
            }
        }
    }

  /*
   * Manages the city's citizens: it spawns them from map triggers or beside a hijacked car, runs
   * each one through a state machine every frame, makes nearby ones flee from the player, and lets a
   * shot hit the first citizen on its line. Positions are fixed point, with 1024 units per tile.
   * Every citizen sits both in the citizens list and in one bucket of spatialZonesCitizens. The
   * panic and hit tests scan only the buckets in the player's near zones. citizensUpdate moves each
   * citizen and then calls citizenWorldAssign, which moves it to another bucket or drops it once its
   * state is -2.
   */

	/**
	 * Tries the car's exit point first and then the same point mirrored in x. The point is rotated
	 * by the body angle, perspective-corrected in y and offset by the car position. A side is
	 * accepted only if it is at least 256 units (a quarter tile) inside the map, reachable by a
	 * shot line from the car, and free of both environment and cars. If neither side passes, no
	 * citizen appears.
	 */
	private void citizenSpawnOnCarHijack( Car p_car )
	{
		Citizen p_citizen;
		Vect spawnPoint = new Vect();

		//try spawn at the car's exit point
		spawnPoint.rotate( p_car.carType.geometryExitPoint, player.car.getBodyAngle() );
		spawnPoint.y = p_car.perspectiveTransform( spawnPoint.y );

		spawnPoint.x += p_car.positionXf;
		spawnPoint.y += p_car.positionYf;

		if( !( spawnPoint.x < 256 || spawnPoint.x >= ( Map.widthTotalF - 256 )
				|| spawnPoint.y < 256 || spawnPoint.y >= ( Map.heightTotalF - 256 ) )
				&& map.isShootPossible( p_car.positionXf, p_car.positionYf, spawnPoint.x, spawnPoint.y )
				&& !collisionTestMobVsEnv( spawnPoint.x, spawnPoint.y ) && !collisionTestMobVsCars( spawnPoint.x, spawnPoint.y ) )
		{
			// Spawns at the centre of the tile holding the point, with a random type, state 8
			// (panic after a delay) and direction 3. For example, x = 5300 gives tile 5, so the
			// citizen stands at x 5632.
			p_citizen = citizenSpawn( spawnPoint.x >> 10, spawnPoint.y >> 10, (byte) -1, (byte) 8, (byte) 3 );
		}
		else
		{
			//try spawn at the mirrored exit point
			spawnPoint.rotate( new Vect( -player.car.carType.geometryExitPoint.x, player.car.carType.geometryExitPoint.y ), player.car.getBodyAngle() );
			spawnPoint.y = p_car.perspectiveTransform( spawnPoint.y );

			spawnPoint.x += p_car.positionXf;
			spawnPoint.y += p_car.positionYf;

			if( !( spawnPoint.x < 256 || spawnPoint.x >= ( Map.widthTotalF - 256 )
					|| spawnPoint.y < 256 || spawnPoint.y >= ( Map.heightTotalF - 256 ) )
					&& map.isShootPossible( p_car.positionXf, p_car.positionYf, spawnPoint.x, spawnPoint.y )
					&& !collisionTestMobVsEnv( spawnPoint.x, spawnPoint.y ) && !collisionTestMobVsCars( spawnPoint.x, spawnPoint.y ) )
			{
				p_citizen = citizenSpawn( spawnPoint.x >> 10, spawnPoint.y >> 10, (byte) -1, (byte) 8, (byte) 3 );
			}
			else
			{
				//unable to find valid position
				return;
			}
		}

		// A spawn point of -1 makes citizenMoveToSpawnPoint remove this citizen instead of
		// respawning it. The citizen is bucketed here, since citizenWorldAssign only moves
		// citizens between buckets.
		p_citizen.spawnPositionY = -1;
		p_citizen.spawnPositionX = -1;
		p_citizen.spatialIndicesCalculate();
		spatialZonesCitizens[p_citizen.shX][p_citizen.shY].addElement( p_citizen );
		// Becomes the state 8 delay before the citizen starts to flee.
		p_citizen.stateTimeOverall = Util.getRandom( 500, 1000 );
	}

	/**
	 * A negative spawnTypeId picks a random citizen type, both now and on every respawn, because
	 * the id is stored as given. The citizen is placed at the tile centre. For tile 3 that is (3
	 * << 10) + 512 = 3584. The citizen is added to the citizens list but not to any spatial
	 * bucket.
	 */
	private Citizen citizenSpawn( int p_xTile, int p_yTile, byte p_spawnTypeId, byte p_state, byte p_direction ) {
		Citizen citizen = new Citizen();
		citizen.init();

		if( p_spawnTypeId >= 0 ) {
			citizen.citizenType = citizenTypes[p_spawnTypeId];
		} else {
			citizen.citizenType = citizenTypes[ Util.getRandom( 0, citizenTypes.length - 1 ) ];
		}

		citizen.spawnTypeId = p_spawnTypeId;
		citizen.positionXf = citizen.proposedPositionXf = ( p_xTile << 10 ) + 512;
		citizen.positionYf = citizen.proposedPositionYf = ( p_yTile << 10 ) + 512;
		citizen.spawnPositionX = (short) p_xTile;
		citizen.spawnPositionY = (short) p_yTile;

		//visibility
		citizen.isVisible = true;
		citizen.direction = p_direction;
		citizen.spawnDirection = p_direction;

		//initial state
		citizen.stateChange( p_state );

		citizens.addElement( citizen );

		return citizen;
	}

	/**
	 * Resets the citizen to its recorded spawn tile centre, type and direction, and restarts it in
	 * state 0 (walk). A negative spawn coordinate sets state -2 instead, and the citizen is
	 * dropped on the next citizenWorldAssign.
	 */
	private void citizenMoveToSpawnPoint( Citizen p_Citizen ) {
		if( p_Citizen.spawnPositionX >= 0 && p_Citizen.spawnPositionY >= 0 ) {
			p_Citizen.positionXf = p_Citizen.proposedPositionXf = ( p_Citizen.spawnPositionX << 10 ) + 512;
			p_Citizen.positionYf = p_Citizen.proposedPositionYf = ( p_Citizen.spawnPositionY << 10 ) + 512;
			if( p_Citizen.spawnTypeId >= 0 ) {
				p_Citizen.citizenType = citizenTypes[p_Citizen.spawnTypeId];
			} else {
				p_Citizen.citizenType = citizenTypes[ Util.getRandom( 0, citizenTypes.length - 1 ) ];
			}
			p_Citizen.direction = p_Citizen.spawnDirection;
			p_Citizen.stateReset();
			p_Citizen.stateChange( (byte) 0 );
		} else {
			//no spawn point, citizen gets removed
			p_Citizen.stateChange( (byte) -2 );
		}
	}

	/**
	 * Asks the trigger layer for successive indices of one trigger type until it returns null,
	 * spawning one citizen per trigger. Type 2 triggers carry a fixed citizen type in params[0], a
	 * start state in params[1] and a direction seed in params[2]. Type 3 triggers spawn a random
	 * type walking, with the direction seed in params[0].
	 */
	private void citizensSpawn()
	{
		Trigger trigger;
		int triggerIndex = 0;
		byte spawnTypeId;
		byte spawnState;

		//citizens of a given type
		while( true )
		{
			trigger = Map.layerTriggersSpawn.getTriggerByType( 2, triggerIndex );
			if( trigger == null )
				break;

			spawnTypeId = (byte) trigger.params[0];
			spawnState = (byte) trigger.params[1];
			citizenSpawn( trigger.posX, trigger.posY, spawnTypeId, spawnState, Sprite.directionRandomGenerate( (byte) trigger.params[2], (byte) 0 ) );
			triggerIndex++;
		}

		//citizens of random type
		triggerIndex = triggerIndex ^ triggerIndex;
		while( true )
		{
			trigger = Map.layerTriggersSpawn.getTriggerByType( 3, triggerIndex );
			if( trigger == null )
				break;

			spawnTypeId = (byte) -1;
			spawnState = (byte) 0;
			citizenSpawn( trigger.posX, trigger.posY, spawnTypeId, spawnState, Sprite.directionRandomGenerate( (byte) trigger.params[0], (byte) 0 ) );
			triggerIndex++;
		}
	}

	/**
	 * Scans only the player's near zones. A visible citizen that is not dead (1), removed (-2) or
	 * already panicking (2), and whose squared distance to the player is within its type's squared
	 * panic radius, flees right away. Citizens whose proposed position touches the environment are
	 * skipped this time.
	 */
	private void citizensPanic()
	{
		Citizen citizen;

		for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
		{
			for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
			{
				//check all citizens in zone
				for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
				{
					citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );

					//visible citizens in panic radius that are not already panicking or gone
					if( citizen.isVisible && citizen.getState() != 1 && citizen.getState() != -2
							&& citizen.getState() != 2
							&& getRangeQ( player.positionXf, player.positionYf, citizen.positionXf, citizen.positionYf ) <= citizen.citizenType.panicRadiusQf )
					{
						if( !collisionTestMobVsEnv( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
						{
							citizen.stateTimeOverall = Util.getRandom( citizen.citizenType.panicTimeMin, citizen.citizenType.panicTimeMax );

							//move away from player
							Vect speedVect = new Vect( citizen.positionXf - player.positionXf, citizen.positionYf - player.positionYf );

							int speedLengthSqr = speedVect.lengthSqr();
							// scaleFactor serves as the vector length, so the next two lines give
							// a unit vector scaled to 1024. The third argument is never below
							// 1024, and the lower bound of 1 keeps a citizen standing on the
							// player from dividing by 0. Example: (3072, 4096) has length 5120,
							// giving (614, 819).
							int scaleFactor = Mat.sqrtFixedInt( speedLengthSqr, 1, speedLengthSqr > 1024 ? speedLengthSqr : 1024 );
							speedVect.x = ( speedVect.x << 10 ) / scaleFactor;
							speedVect.y = ( speedVect.y << 10 ) / scaleFactor;

							// Random angle offset in the same << 10 form, so a citizen runs
							// roughly away from the player but not straight away.
							speedVect.rotate( Util.getRandom( -90, 90 ) << 10 );

							//calculate speed
							int speed = Util.getRandom( citizen.citizenType.panicSpeedMin, citizen.citizenType.panicSpeedMax );

							// Multiplying by the unit vector and shifting back gives components
							// whose size is the chosen speed. Speed 200 with x 614 gives speedXf
							// 119.
							citizen.speedXf = ( speed * speedVect.x ) >> 10;
							citizen.speedYf = ( speed * speedVect.y ) >> 10;
							citizen.direction = Sprite.getDirectionToTarget( 0, 0, citizen.speedXf, citizen.speedYf );

							//set state
							citizen.stateChange( (byte) 2 );
						}
					}
				}
			}
		}
	}

	/**
	 * Walks the shot from the player to (p_xShoot, p_yShoot) against 512-unit-wide boxes around
	 * citizens in the near zones. The first hit in scan order takes the player's damage and stops
	 * the shot, so the hit citizen is not always the nearest one. Dead citizens (state 1) let the
	 * shot pass. It returns false when nobody is hit.
	 */
	private boolean citizenCheckDamage( int p_xShoot, int p_yShoot )
	{
		Citizen citizen;

		if( player.positionXf == p_xShoot )
		{
			//vertical shot, no slope to avoid zero divide
			for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
			{
				for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
				{
					//check all citizens in zone
					for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
					{
						citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );
						// With no slope, a citizen is hit when the player's x lies inside its box
						// and the y of either shot end lies inside it too.
						if( citizen.getState() != 1 && ( ( player.positionYf >= citizen.positionYf - 256 && player.positionYf <= citizen.positionYf + 256 ) || ( p_yShoot >= citizen.positionYf - 256 && p_yShoot <= citizen.positionYf + 256 ) ) )
						{
							if( player.positionXf >= citizen.positionXf - 256 && player.positionXf <= citizen.positionXf + 256 )
							{
								if( citizen.damageTake( player.getDamageDeal() ) )
								{
									crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
								}

								//shoot blocked
								return true;
							}
						}
					}
				}
			}
		}
		else
		{
			int xDelta, yDelta;
			// Change in y per whole tile of x, scaled by 1024. From player (4096, 2048) to shot
			// (1024, 1024) it is (1024 << 10) / 3072 = 341.
			int slopeVal = ( ( ( player.positionYf - p_yShoot ) << 10 ) / ( player.positionXf - p_xShoot ) );

			// The line is always evaluated from its left end: the shot end here, and the player in
			// the other branch.
			if( player.positionXf > p_xShoot )
			{
				for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
				{
					for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
					{
						//check all citizens in zone
						for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
						{
							citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );
							if( citizen.getState() != 1 )
							{
								//hit box overlaps the shot along x, check the shot line at both hit box edges
								if( citizen.positionXf + 256 >= p_xShoot && citizen.positionXf - 256 <= player.positionXf )
								{
									// The left box edge is measured from the left end in whole
									// tiles, with the remainder dropped. Example: a citizen at
									// (2304, 1536) with slope 341 gives xDelta 1 and y 1365. That
									// lies within 1280..1792, so the citizen is hit.
									xDelta = ( citizen.positionXf - 256 - p_xShoot ) >> 10;
									yDelta = slopeVal * xDelta;
									yDelta += p_yShoot;

									if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
									{
										if( citizen.damageTake( player.getDamageDeal() ) )
										{
											crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
										}

										//shoot blocked
										return true;
									}
									else
									{
										// If the left edge misses, the right box edge is checked
										// too, so a line crossing the box steeply can still
										// register.
										xDelta = ( citizen.positionXf + 256 - p_xShoot ) >> 10;
										yDelta = slopeVal * xDelta;
										yDelta += p_yShoot;

										if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
										{
											if( citizen.damageTake( player.getDamageDeal() ) )
											{
												crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
											}

											//shoot blocked
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
			else  //player.positionXf < p_xShoot
			{
				for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
				{
					for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
					{
						//check all citizens in zone
						for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
						{
							citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );
							if( citizen.getState() != 1 )
							{
								//hit box overlaps the shot along x, check the shot line at both hit box edges
								if( citizen.positionXf + 256 >= player.positionXf && citizen.positionXf - 256 <= p_xShoot )
								{
									// Same edge tests as the branch above, measured from the
									// player, who is the left end here.
									xDelta = ( citizen.positionXf - 256 - player.positionXf ) >> 10;
									yDelta = slopeVal * xDelta;
									yDelta += player.positionYf;

									if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
									{
										if( citizen.damageTake( player.getDamageDeal() ) )
										{
											crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
										}

										//shoot blocked
										return true;
									}
									else
									{
										xDelta = ( citizen.positionXf + 256 - player.positionXf ) >> 10;
										yDelta = slopeVal * xDelta;
										yDelta += player.positionYf;

										if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
										{
											if( citizen.damageTake( player.getDamageDeal() ) )
											{
												crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
											}

											//shoot blocked
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		//didn't manage to hit a citizen
		return false;
	}

	/**
	 * Keeps the bucket index in step with a moved citizen. The citizen is added to its new bucket
	 * before being removed from the old one. A citizen in state -2 is taken out of both its bucket
	 * and the master list.
	 */
	private void citizenWorldAssign( Citizen p_Citizen )
	{
		if( p_Citizen.getState() != -2 )
		{
			//test if need attachement to another spatial zone
			int xSpZoneOld = p_Citizen.shX;
			int ySpZoneOld = p_Citizen.shY;

			//recalculate spatial indices
			p_Citizen.spatialIndicesCalculate();
			if( xSpZoneOld != p_Citizen.shX || ySpZoneOld != p_Citizen.shY )
			{
				spatialZonesCitizens[p_Citizen.shX][p_Citizen.shY].addElement( p_Citizen );
				spatialZonesCitizens[xSpZoneOld][ySpZoneOld].removeElement( p_Citizen );
			}
		}
		else
		{
			spatialZonesCitizens[p_Citizen.shX][p_Citizen.shY].removeElement( p_Citizen );
			citizens.removeElement( p_Citizen );
		}
	}

	/**
	 * Fires at most once per tile: only on the step where the coordinate along the walking
	 * direction crosses the tile centre (512 within the tile). The trigger is looked up at the
	 * pre-move position. Type 1 respawns the citizen with a chance of params[0] in 100, and type 0
	 * turns it. Directions other than 0 to 3 check nothing.
	 */
	private void citizenTriggerTest( Citizen p_citizen )
	{
		Trigger trSpawn;	// npc control trigger

		//trigger detection
		//direction of movement
		switch( p_citizen.direction )
		{
			case 0:
				//moving toward lower x: check if crossing tile center
				if( ( ( p_citizen.positionXf & 0x3ff ) > 512 )
						&& ( p_citizen.proposedPositionXf & 0x3ff ) <= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						//respawn with given probability
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						//direction change
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			case 1:
				//moving toward higher x: check if crossing tile center
				if( ( ( p_citizen.positionXf & 0x3ff ) < 512 )
						&& ( p_citizen.proposedPositionXf & 0x3ff ) >= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			case 2:
				//moving toward lower y: check if crossing tile center
				if( ( ( p_citizen.positionYf & 0x3ff ) > 512 )
						&& ( p_citizen.proposedPositionYf & 0x3ff ) <= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			case 3:
				//moving toward higher y: check if crossing tile center
				if( ( ( p_citizen.positionYf & 0x3ff ) < 512 )
						&& ( p_citizen.proposedPositionYf & 0x3ff ) >= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Advances each citizen's timer and animation, then runs its state. A walking citizen that
	 * leaves the map or meets a car ends only its own pass. Several other branches end with
	 * return, which leaves the whole loop for this frame: any citizens still unvisited, and the
	 * current one's bucket update, wait until the next call. Each pass ends by re-bucketing or
	 * removing the citizen.
	 */
	private void citizensUpdate( int p_dTime )
	{
		Citizen citizen;

		if( citizens == null )
			return;

		for( int citizenIndex = citizens.size() - 1; citizenIndex >= 0; citizenIndex-- )
		{
			citizen = (Citizen) citizens.elementAt( citizenIndex );

			citizen.stateTime += p_dTime;

			citizen.animationFrameCounterUpdate( p_dTime );

			switch( citizen.getState() )
			{
				case 0:  //walk
					//check for state time end
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						// When the walk time ends, the citizen waits in state 5 or 6 with equal
						// odds.
						citizen.stateChange( Util.getRandom( 0, 1 ) == 1 ? (byte) 5 : (byte) 6 );
					}
					else  //still can move
					{
						if( citizen.speedXf != 0 )
						{
							// Speed is per 1024 time units, so speed 100 over 20 ms moves 1 unit.
							// Leaving the map sends the citizen back to its spawn point.
							citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );

							//world bounds check
							if( citizen.proposedPositionXf < 0 || citizen.proposedPositionXf >= Map.widthTotalF )
							{
								citizenMoveToSpawnPoint( citizen );
								break;
							}
						}

						if( citizen.speedYf != 0 )
						{
							citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

							//world bounds check
							if( citizen.proposedPositionYf < 0 || citizen.proposedPositionYf >= Map.heightTotalF )
							{
								citizenMoveToSpawnPoint( citizen );
								break;
							}
						}

						//collision check
						if( collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
						{
							citizen.stateChange( (byte) 4 );
							break;
						}
						else
						{
							//trigger detection
							citizenTriggerTest( citizen );
							citizen.positionAccept();
						}
					}
					break;

				case 1:  //dead
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						player.statisticValueAdd( 5, 1 );
						citizenMoveToSpawnPoint( citizen );
					}
					break;

				case 2:  //panic
					//check for state time end
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						citizen.stateChange( (byte) 3 );
					}
					else     // still can move
					{
						// Panic runs on a 256-unit margin inside the map edges, and crossing it
						// respawns the citizen.
						citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );
						citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

						//world bounds check
						if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
								|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
						{
							citizenMoveToSpawnPoint( citizen );
							return;
						}
						else
						{
							//collision check
							int attempts = 0;
							int tempSpeedX = citizen.speedXf;
							int tempSpeedY = citizen.speedYf;
							// Each retry rotates the original panic velocity by a random 90 to
							// 270, not the previous try, and on success that velocity becomes the
							// citizen's new velocity. The eleventh collision gives up and calms
							// the citizen into state 3 without moving it.
							while( collisionTestMobVsEnv( citizen.proposedPositionXf, citizen.proposedPositionYf ) || collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
							{
								attempts++;
								if( attempts > 10 )
								{
									citizen.stateChange( (byte) 3 );
									return;
								}
								else
								{
									//try to run in another direction
									Vect speedVector = new Vect( tempSpeedX, tempSpeedY );
									speedVector.rotate( Util.getRandom( 90, 270 ) << 10 );
									citizen.proposedPositionXf = citizen.positionXf + ( ( speedVector.x * p_dTime ) >> 10 );
									citizen.proposedPositionYf = citizen.positionYf + ( ( speedVector.y * p_dTime ) >> 10 );
									//world bounds check
									if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
											|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
									{
										citizenMoveToSpawnPoint( citizen );
										return;
									}
									else
									{
										citizen.speedXf = speedVector.x;
										citizen.speedYf = speedVector.y;
										citizen.direction = Sprite.getDirectionToTarget( 0, 0, citizen.speedXf, citizen.speedYf );
									}
								}
							}

							citizen.positionAccept();
						}
					}
					break;

				case 3:  //walk on after panic
					// After panic the citizen keeps its panic velocity. Each of up to three
					// collisions turns it perpendicular to its current direction and recomputes
					// the step from speedXf/speedYf. A fourth collision respawns it.
					citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );
					citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

					//world bounds check
					if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
							|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
					{
						citizenMoveToSpawnPoint( citizen );
						return;
					}
					else
					{

						int attempts = 0;
						while( true )
						{
							//collision check
							if( !collisionTestMobVsEnv( citizen.proposedPositionXf, citizen.proposedPositionYf ) && !collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) || attempts >= 4 )
							{
								//trigger detection
								citizenTriggerTest( citizen );
								citizen.positionAccept();
								break;
							}
							else
							{
								//check if can rotate and move other direction
								attempts++;
								if( attempts == 4 )
								{
									citizenMoveToSpawnPoint( citizen );
									return;
								}
								else
								{
									//go perpendicular
									if( citizen.direction == 0 || citizen.direction == 1 )
									{
										citizen.setDirection( Util.getRandom( 0, 1 ) == 0 ? (byte) 3 : (byte) 2 ) ;
									}
									else
									{
										citizen.setDirection( Util.getRandom( 0, 1 ) == 0 ? (byte) 1 : (byte) 0 ) ;
									}

									citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );
									citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

									//world bounds check
									if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
											|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
									{
										citizenMoveToSpawnPoint( citizen );
										return;
									}
								}
							}
						}
					}
					break;

				case 4:  //blocked by a car
					// When the wait ends and a car still blocks the way, the citizen turns back
					// 40% of the time (roll above 60). Otherwise stateTime is zeroed to wait a
					// full period again.
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						if( collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
						{
							if( Util.getRandom( 1, 100 ) > 60 )
							{
								//turn back
								citizen.setDirection( Sprite.getDirectionOpposite( citizen.direction ) );
								citizen.stateChange( (byte) 0 );
							}
							else
							{
								//wait once more
								citizen.stateTime = 0;
							}
						}
						else
						{
							citizen.stateChange( (byte) 0 );
						}
					}
					break;

				case 5:
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						citizen.stateChange( (byte) 7 );
					}
					break;

				case 6:
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						//time to walk or go on waiting
						citizen.stateChange( Util.getRandom( 1, 100 ) > 33 ? (byte) 0 : (byte) 5 );
					}
					break;

				case 7:
					//check for state time end
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						//time to move
						citizen.stateChange( (byte) 0 );
					}
					break;

				case 8:  //start to panic after a delay
					// Same flee computation as citizensPanic, but it runs without checking the
					// environment and after the delay set at spawn. Here the panic duration is
					// drawn after the velocity.
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						//move away from player
						Vect speedVect = new Vect( citizen.positionXf - player.positionXf, citizen.positionYf - player.positionYf );

						int speedLengthSqr = speedVect.lengthSqr();
						int scaleFactor = Mat.sqrtFixedInt( speedLengthSqr, 1, speedLengthSqr > 1024 ? speedLengthSqr : 1024 );
						speedVect.x = ( speedVect.x << 10 ) / scaleFactor;
						speedVect.y = ( speedVect.y << 10 ) / scaleFactor;

						speedVect.rotate( Util.getRandom( -90, 90 ) << 10 );

						//calculate speed
						int speed = Util.getRandom( citizen.citizenType.panicSpeedMin, citizen.citizenType.panicSpeedMax );

						citizen.speedXf = ( speed * speedVect.x ) >> 10;
						citizen.speedYf = ( speed * speedVect.y ) >> 10;
						citizen.direction = Sprite.getDirectionToTarget( 0, 0, citizen.speedXf, citizen.speedYf );
						citizen.stateTimeOverall = Util.getRandom( citizen.citizenType.panicTimeMin, citizen.citizenType.panicTimeMax );

						//set state
						citizen.stateChange( (byte) 2 );
					}
					break;

				default:
					break;
			}
			// The citizen is re-read by index because this pass never removes list entries before
			// this point.
			citizenWorldAssign( (Citizen) citizens.elementAt( citizenIndex ) );
		}
	}

  /*
   * Runs the collision tests that decide whether a car or a pedestrian-sized mob may move, and keeps
   * the crime level. A car's proposed pose (proposedPositionXf/Yf with proposedBoundingBox) is
   * checked against other cars' current poses, the map borders, blocked map cells, and the enemies
   * and citizens held in spatial zones. Each test first runs a cheap getRangeQ check and only then
   * the polygon test in Polygon.isCollide. All tests share the scratch polygon collisionBoundingBox
   * and the near-zone bounds filled by spatialZonesCalcNear, so these calls must not interleave.
   * Positions are fixed-point ints in which one map cell spans 512 units and 16 by 16 cells form a
   * template.
   */

	/**
	 * Returns the first car in list order whose current pose overlaps this car's proposed pose, or
	 * null when none does. The car itself is skipped by reference, so a duplicate entry of the
	 * same object is also skipped.
	 */
	private Car collisionTestCarVsCars(Car car) {
		
		for (int i = 0; i < cars.size(); i++){
			Car carOther = (Car) cars.elementAt(i);
	        // The range test rejects far cars before the costlier polygon test; the offset passed
	        // is the proposed position minus the other car's current position.
	        if (((car != carOther)) &&
	        	(getRangeQ(car.proposedPositionXf, car.proposedPositionYf, carOther.positionXf, carOther.positionYf) <= car.carType.boundingCircleRadiusQf + carOther.carType.boundingCircleRadiusQf) &&
	            Polygon.isCollide(car.proposedBoundingBox, carOther.boundingBox, car.proposedPositionXf - carOther.positionXf, car.proposedPositionYf - carOther.positionYf)) {
	        	return carOther;
	        }
	    }
		return null;
	}
	
	/**
	 * Returns true if the car's proposed box leaves the map or overlaps a blocked cell. It first
	 * builds the axis-aligned bounds of the four proposed vertices, then checks borders, then
	 * walks every cell those bounds touch.
	 */
	private final boolean collisionTestCarVsEnv(Car car) {
		
		//check AABC
        int xMin = car.proposedBoundingBox.vertices[0].x;
        if (xMin > car.proposedBoundingBox.vertices[1].x)
        	xMin = car.proposedBoundingBox.vertices[1].x;
        if (xMin > car.proposedBoundingBox.vertices[2].x)
        	xMin = car.proposedBoundingBox.vertices[2].x;
        if (xMin > car.proposedBoundingBox.vertices[3].x)
        	xMin = car.proposedBoundingBox.vertices[3].x;
        // xMin, xMax, yMin and yMax together bound the rotated box, so only cells inside them can
        // touch it.
        int xMax = car.proposedBoundingBox.vertices[0].x;
        if (xMax < car.proposedBoundingBox.vertices[1].x)
        	xMax = car.proposedBoundingBox.vertices[1].x;
        if (xMax < car.proposedBoundingBox.vertices[2].x)
        	xMax = car.proposedBoundingBox.vertices[2].x;
        if (xMax < car.proposedBoundingBox.vertices[3].x)
        	xMax = car.proposedBoundingBox.vertices[3].x;
        
        int yMin = car.proposedBoundingBox.vertices[0].y;
        if (yMin > car.proposedBoundingBox.vertices[1].y)
        	yMin = car.proposedBoundingBox.vertices[1].y;
        if (yMin > car.proposedBoundingBox.vertices[2].y)
        	yMin = car.proposedBoundingBox.vertices[2].y;
        if (yMin > car.proposedBoundingBox.vertices[3].y)
        	yMin = car.proposedBoundingBox.vertices[3].y;
        int yMax = car.proposedBoundingBox.vertices[0].y;
        if (yMax < car.proposedBoundingBox.vertices[1].y)
        	yMax = car.proposedBoundingBox.vertices[1].y;
        if (yMax < car.proposedBoundingBox.vertices[2].y)
        	yMax = car.proposedBoundingBox.vertices[2].y;
        if (yMax < car.proposedBoundingBox.vertices[3].y)
        	yMax = car.proposedBoundingBox.vertices[3].y;
        
        //set clamp point due to border crossing
        if (xMin < 0) {
        	// A border hit reports one contact point: the crossing coordinate, with the other
        	// coordinate taken from the vertex lying on that extreme.
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMin;
        	// If several vertices share the extreme value, the last one in index order supplies
        	// the contact coordinate.
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].x == xMin)
        			Polygon.contactPointsA[0].y = car.proposedBoundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // The right edge counts as outside: a box whose xMax equals widthTotalF is a hit.
        if (xMax >= Map.widthTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].x == xMax)
        			Polygon.contactPointsA[0].y = car.proposedBoundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // Borders are checked x before y, so a box crossing a corner reports only the x border.
        if (yMin < 0) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMin;
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].y == yMin)
        			Polygon.contactPointsA[0].x = car.proposedBoundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (yMax >= Map.heightTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].y == yMax)
        			Polygon.contactPointsA[0].x = car.proposedBoundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // Reached only when the bounds lie inside the map, so the shifts below never give a
        // negative cell index.
        coolisionIsCarPositionClamped = false;
        
		//now check the inner tiles for collisions 
		int cellXPos, cellYPos, tpx, tpy; //tile coords to check	
		//determine tiles to check
		int x1Tpos = xMin >> 9; 
        // Shifting by 9 turns a coordinate into a cell index; for example x 9000 gives cell 17,
        // since 17 times 512 is 8704.
        int x2Tpos = xMax >> 9; 
        int y1Tpos = yMin >> 9; 
        int y2Tpos = yMax >> 9;

		// Walks every cell in the bounds, rows outermost, and stops at the first blocked cell
		// whose square really overlaps the box.
		for (int j = y1Tpos; j <= y2Tpos; j++) {
			for (int i = x1Tpos; i <= x2Tpos; i++) {
				//check coll if really is
				tpx = Map.templatesPosX[i >> 4][j >> 4];
				// Shifting the cell index by 4 selects its template slot, and masking with 0xf
				// selects the cell inside that 16 by 16 template; cell 17 is template 1, local
				// cell 1.
				tpy = Map.templatesPosY[i >> 4][j >> 4];
				// A null entry means the template has no blocked cells, so the per-cell lookup is
				// skipped.
				if (Map.layerCollisionWalk.coll[tpx][tpy] != null)
					if (Map.layerCollisionWalk.coll[tpx][tpy][(i & 0xf)][(j & 0xf)] == true) {
							//transfer to global coordinates
							cellXPos = i << 9;
							cellYPos = j << 9;
							//collision cell AABPolygon
                            collisionBoundingBox.vertices[0].x = cellXPos + (512);
                            // The cell square is written in the same vertex order as the mob
                            // squares below, corner (+,+) first.
                            collisionBoundingBox.vertices[0].y = cellYPos + (512);
                            collisionBoundingBox.vertices[1].x = cellXPos;
                            collisionBoundingBox.vertices[1].y = cellYPos + (512);
                            collisionBoundingBox.vertices[2].x = cellXPos;
                            collisionBoundingBox.vertices[2].y = cellYPos;
                            collisionBoundingBox.vertices[3].x = cellXPos + (512);
                            collisionBoundingBox.vertices[3].y = cellYPos;
							// The offset is the proposed car position relative to the cell's lower
							// corner.
							if (Polygon.isCollide(car.proposedBoundingBox, collisionBoundingBox, car.proposedPositionXf - (cellXPos) , car.proposedPositionYf - (cellYPos))) {
								return true;
                            }
						}				
			}// cols loop
		}// rows loop	
		return false; 
	}//collisionTestCarVsEnv()
	
	/**
	 * Runs the same border and cell checks as collisionTestCarVsEnv, but the bounds and polygon
	 * come from the car's current boundingBox.
	 */
	private final boolean collisionTestCarVsEnvRealPos(Car car) {
		
		//check AABC
        int xMin = car.boundingBox.vertices[0].x;
        if (xMin > car.boundingBox.vertices[1].x)
        	xMin = car.boundingBox.vertices[1].x;
        if (xMin > car.boundingBox.vertices[2].x)
        	xMin = car.boundingBox.vertices[2].x;
        if (xMin > car.boundingBox.vertices[3].x)
        	xMin = car.boundingBox.vertices[3].x;
        int xMax = car.boundingBox.vertices[0].x;
        if (xMax < car.boundingBox.vertices[1].x)
        	xMax = car.boundingBox.vertices[1].x;
        if (xMax < car.boundingBox.vertices[2].x)
        	xMax = car.boundingBox.vertices[2].x;
        if (xMax < car.boundingBox.vertices[3].x)
        	xMax = car.boundingBox.vertices[3].x;
        
        int yMin = car.boundingBox.vertices[0].y;
        if (yMin > car.boundingBox.vertices[1].y)
        	yMin = car.boundingBox.vertices[1].y;
        if (yMin > car.boundingBox.vertices[2].y)
        	yMin = car.boundingBox.vertices[2].y;
        if (yMin > car.boundingBox.vertices[3].y)
        	yMin = car.boundingBox.vertices[3].y;
        int yMax = car.boundingBox.vertices[0].y;
        if (yMax < car.boundingBox.vertices[1].y)
        	yMax = car.boundingBox.vertices[1].y;
        if (yMax < car.boundingBox.vertices[2].y)
        	yMax = car.boundingBox.vertices[2].y;
        if (yMax < car.boundingBox.vertices[3].y)
        	yMax = car.boundingBox.vertices[3].y;
        
        //set clamp point due to border crossing
        if (xMin < 0) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMin;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].x == xMin)
        			Polygon.contactPointsA[0].y = car.boundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (xMax >= Map.widthTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].x == xMax)
        			Polygon.contactPointsA[0].y = car.boundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (yMin < 0) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMin;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].y == yMin)
        			Polygon.contactPointsA[0].x = car.boundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (yMax >= Map.heightTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].y == yMax)
        			Polygon.contactPointsA[0].x = car.boundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // As above, border checks return first, so cell indices below are never negative.
        coolisionIsCarPositionClamped = false;
        
		//now check the inner tiles for collisions 
		int cellXPos, cellYPos, tpx, tpy; //tile coords to check	
		//determine tiles to check
		int x1Tpos = xMin >> 9; 
        int x2Tpos = xMax >> 9; 
        int y1Tpos = yMin >> 9; 
        int y2Tpos = yMax >> 9;

		for (int j = y1Tpos; j <= y2Tpos; j++) {
			for (int i = x1Tpos; i <= x2Tpos; i++) {
				//check coll if really is
				tpx = Map.templatesPosX[i >> 4][j >> 4];
				tpy = Map.templatesPosY[i >> 4][j >> 4];
				if (Map.layerCollisionWalk.coll[tpx][tpy] != null)
					if (Map.layerCollisionWalk.coll[tpx][tpy][(i & 0xf)][(j & 0xf)] == true) {
							//transfer to global coordinates
							cellXPos = i << 9;
							cellYPos = j << 9;
							//collision cell AABPolygon
                            collisionBoundingBox.vertices[0].x = cellXPos + (512);
                            collisionBoundingBox.vertices[0].y = cellYPos + (512);
                            collisionBoundingBox.vertices[1].x = cellXPos;
                            collisionBoundingBox.vertices[1].y = cellYPos + (512);
                            collisionBoundingBox.vertices[2].x = cellXPos;
                            collisionBoundingBox.vertices[2].y = cellYPos;
                            collisionBoundingBox.vertices[3].x = cellXPos + (512);
                            collisionBoundingBox.vertices[3].y = cellYPos;
							if (Polygon.isCollide(car.boundingBox, collisionBoundingBox, car.proposedPositionXf - (cellXPos) , car.proposedPositionYf - (cellYPos))) {
								return true;
                            }
						}				
			}// cols loop
		}// rows loop	
		return false; 
	}//collisionTestCarVsEnvRealPos()
	
	/**
	 * Kills every valid enemy and citizen whose square overlaps the car's proposed box and counts
	 * the hits by kind. It walks only the zones near the proposed position, testing enemies and
	 * then citizens in each zone.
	 */
	private void collisionTestCarVsMobs(Car car) {
        //counters, flags
		collisionTestCarVsMobsCitizensHit ^= collisionTestCarVsMobsCitizensHit;
		collisionTestCarVsMobsEnemiesHit ^= collisionTestCarVsMobsEnemiesHit;
		collisionTestCarVsMobsCopsHit ^= collisionTestCarVsMobsCopsHit;
		
		spatialZonesCalcNear(car.proposedPositionXf, car.proposedPositionYf);
		// i is the y zone and j the x zone, matching the [x][y] layout of the grids.
		for (int i = spatialZoneNearY1; i <= spatialZoneNearY2; i++) {
			for (int j = spatialZoneNearX1; j <= spatialZoneNearX2; j++) {
				//enemies
				for (int k = spatialZonesEnemies[j][i].size() - 1; k >= 0 ; k--) {
					// Enemies that are inactive, hidden or in state 11 are skipped, as are
					// citizens that are hidden or in state 1.
					Enemy enemy = (Enemy) spatialZonesEnemies[j][i].elementAt(k);
					//check if mob is valid to consider
					if (enemy.isActive && enemy.isVisible && enemy.getState() != 11) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, enemy.positionXf, enemy.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (enemy.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (enemy.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - enemy.positionXf, car.proposedPositionYf - enemy.positionYf)) {
							// aiType 1 is counted in collisionTestCarVsMobsCopsHit; any other type
							// is counted as an enemy hit.
							if (enemy.enemyType.aiType == 1)
								collisionTestCarVsMobsCopsHit++;
							else
								collisionTestCarVsMobsEnemiesHit++;
							enemy.damageTake(1000); //instant death
						}
						}
					}			
				}//for			
				//citizens
				for (int m = spatialZonesCitizens[j][i].size() - 1; m >= 0 ; m--) {
					// A mob is treated as a 512-unit square centred on its position, 256 units
					// each way.
					Citizen c = (Citizen) spatialZonesCitizens[j][i].elementAt(m);
					//check if mob is valid to consider
					if (c.isVisible && c.getState() != 1) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, c.positionXf, c.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (c.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (c.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - c.positionXf, car.proposedPositionYf - c.positionYf)) {
							collisionTestCarVsMobsCitizensHit++;
							c.damageTake(1000); //instant death
						}
						}
					}			
				}//for				
			}//j
		}//i		
	}//collisionTestCarVsMobs()
	
	/**
	 * Uses the same zone walk and filters as collisionTestCarVsMobs but returns true on the first
	 * overlap and neither damages mobs nor counts hits. It still zeroes the three counters.
	 */
	private boolean collisionTestCarVsMobsAny(Car car) {
        //counters, flags
		collisionTestCarVsMobsCitizensHit ^= collisionTestCarVsMobsCitizensHit;
		collisionTestCarVsMobsEnemiesHit ^= collisionTestCarVsMobsEnemiesHit;
		collisionTestCarVsMobsCopsHit ^= collisionTestCarVsMobsCopsHit;
		
		spatialZonesCalcNear(car.proposedPositionXf, car.proposedPositionYf);
		for (int i = spatialZoneNearY1; i <= spatialZoneNearY2; i++) {
			for (int j = spatialZoneNearX1; j <= spatialZoneNearX2; j++) {
				//enemies
				for (int k = spatialZonesEnemies[j][i].size() - 1; k >= 0 ; k--) {
					Enemy enemy = (Enemy) spatialZonesEnemies[j][i].elementAt(k);
					//check if mob is valid to consider
					if (enemy.isActive && enemy.isVisible && enemy.getState() != 11) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, enemy.positionXf, enemy.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (enemy.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (enemy.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - enemy.positionXf, car.proposedPositionYf - enemy.positionYf)) {
							// Returns at once, so later mobs and zones are never examined.
							return true;
						}
						}
					}			
				}//for			
				//citizens
				for (int m = spatialZonesCitizens[j][i].size() - 1; m >= 0 ; m--) {
					Citizen c = (Citizen) spatialZonesCitizens[j][i].elementAt(m);
					//check if mob is valid to consider
					if (c.isVisible && c.getState() != 1) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, c.positionXf, c.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (c.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (c.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - c.positionXf, car.proposedPositionYf - c.positionYf)) {
							return true;
						}
						}
					}			
				}//for				
			}//j
		}//i	
		return false;
	}//collisionTestCarVsMobsAny()
	
	/**
	 * Returns true if a 512-unit square centred on the given point overlaps the current box of any
	 * car in the nearby zones. It uses the cars' current positions, not their proposed ones, and
	 * stops at the first overlap.
	 */
	private boolean collisionTestMobVsCars(int positionXf, int positionYf) {
		spatialZonesCalcNear(positionXf, positionYf);
		for (int i = spatialZoneNearY1; i <= spatialZoneNearY2; i++) {
			for (int j = spatialZoneNearX1; j <= spatialZoneNearX2; j++) {
				for (int k = 0; k < spatialZonesCars[j][i].size() ; k++) {
					Car car = (Car) spatialZonesCars[j][i].elementAt(k);
					if (getRangeQ(positionXf, positionYf, car.positionXf, car.positionYf) <=
						1024 + car.carType.boundingCircleRadiusQf) {
						collisionBoundingBox.vertices[0].x = (positionXf + 256);
	                    collisionBoundingBox.vertices[0].y = (positionYf + 256);
	                    collisionBoundingBox.vertices[1].x = (positionXf - 256);
	                    collisionBoundingBox.vertices[1].y = (positionYf + 256);
	                    collisionBoundingBox.vertices[2].x = (positionXf - 256);
	                    collisionBoundingBox.vertices[2].y = (positionYf - 256);
	                    collisionBoundingBox.vertices[3].x = (positionXf + 256);
	                    collisionBoundingBox.vertices[3].y = (positionYf - 256);
	                    // The mob square is the first polygon, and the offset is the car position
	                    // relative to the point, matching the car-versus-mob calls.
	                    if (Polygon.isCollide(collisionBoundingBox, car.boundingBox, car.positionXf - (positionXf), car.positionYf - (positionYf))) {
							return true;
                        }
					}
				}
			}
		}
		return false;		
	}
	
	/**
	 * Samples only the four corners of the 512-unit square around the point and returns true if
	 * any of them hits a blocked cell according to map.isColWalk.
	 */
	private boolean collisionTestMobVsEnv(int positionXf, int positionYf) {
		if (map.isColWalk(positionXf - 256, positionYf - 256) || map.isColWalk(positionXf + 256, positionYf - 256) ||
			map.isColWalk(positionXf - 256, positionYf + 256) || map.isColWalk(positionXf + 256, positionYf + 256))
			return true;
		return false;
	}
	
	/**
	 * Zeroes both crime values and stops the indicator blinking; it does not look at
	 * crimeLevelIsEnabled.
	 */
	private void crimeLevelReset() {
		crimeLevelF ^= crimeLevelF;
		crimeLevelInt ^= crimeLevelInt;
		crimeLevelIndicatorIsBlinking = false;
	}
	
	/**
	 * Moves the crime level to the requested whole level one step at a time, so every side effect
	 * of crimeLevelIncrease or crimeLevelDecrease runs for each step.
	 */
	private void crimeLevelSet(int level) {
		if (crimeLevelIsEnabled) {
			// Out-of-range requests are clamped, so 7 becomes 4 and -2 becomes 0.
			if (level < 0) level = 0;
			else if (level > 4) level = 4;
			// Each loop ends only if each call moves crimeLevelInt one level toward the target;
			// from level 1 a request of 7 steps up until crimeLevelInt reaches 4.
			if (level > crimeLevelInt) {
				while (level > crimeLevelInt) crimeLevelIncrease(1024, false);
			} else {
				while (level < crimeLevelInt) crimeLevelDecrease();
			}
		}
	}

  /*
   * Runs the crime level, conversation cutscenes, dummy props, end-of-game phases and enemy loading
   * for a level. Settings loaders read .sse resources that begin with a 9-byte header. Spawn methods
   * then walk Map.layerTriggersSpawn and build objects from the loaded settings. enemiesSettingsLoad
   * needs crimeEnemyId and the spawn triggers in place, because it loads only the types those
   * triggers use, and enemiesSpawn needs enemiesInit and the loaded enemyTypes first. A conversation
   * runs conversationSettingsLoad, then conversationInit, then conversationUpdate and
   * conversationPaint every frame, sharing the static Conversation counters.
   */
  /**
   * Mixes static and instance fields; the static ones, such as the crime and conversation state, are
   * shared by every Mafia object.
   */
 	// transition

	/**
	 * Any increase resets the decay timer, but cop spawns and the scenario hook fire only when a
	 * whole level is crossed. Example: 1800 + 400 = 2200, 2200 >> 10 = 2 > 1, so the level becomes
	 * 2 and crimeLevelF is cut to 2048.
	 */
	private void crimeLevelIncrease(int increment, boolean fromScript)
	{
		if (crimeLevelIsEnabled) {
			crimeLevelF += increment;
			if(crimeLevelF > 4096) crimeLevelF = 4096;

			crimeLevelTimeLeft = crimeLevelTime;

			// A jump over a level, such as 1024 + 2048 giving level 3, lands past case 2, so that
			// level's spawn does not happen.
			if (crimeLevelInt < crimeLevelF >> 10) {
				tutorialLaunch((byte) 10);
				player.statisticValueAdd(7, 1);
				// Clearing the low ten bits restarts progress at the base of the new level.
				crimeLevelF &= 0x7ffffc00;
				crimeLevelInt = crimeLevelF >> 10;
				crimeLevelIndicatorFrameCounter = 0;
				crimeLevelIndicatorBlinkingTime = 0;
				crimeLevelIndicatorIsBlinking = true;

				switch (crimeLevelInt) {
					case 2:
					enemiesCopsSpawnOnCitizenTriggers(crimeLevelIncomingCopsAtTriggersNumber);
					break;

					case 4:
					enemiesCopsSpawnByRadius(crimeLevelIncomingCopsOnRadiusNumber, crimeLevelIncomingCopsArivvalRadius);
					break;
				}

				scenarioProcessCrimeLevelIncreased();
			}
		}
	}

	/**
	 * Drops one whole level and discards fractional progress, e.g. crimeLevelF 2500 at level 2
	 * becomes level 1 with crimeLevelF 1024; level 0 stays at 0.
	 */
	private void crimeLevelDecrease()
	{
		if (crimeLevelIsEnabled) {
			if (--crimeLevelInt < 0)
				crimeLevelInt = 0;

			crimeLevelF = (crimeLevelInt << 10);

			scenarioProcessCrimeLevelDecrased();
		}
	}
	
	/**
	 * Called each frame with elapsed ms. Example: with crimeLevelTime 5000 and 50 ms frames, one
	 * level is lost about every 100 unblocked frames.
	 */
	private void crimeLevelUpdate(int timeDelta)
	{
		if (crimeLevelIsEnabled) {
			if (crimeLevelIndicatorIsBlinking) {
				crimeLevelIndicatorBlinkingTime += timeDelta;
				crimeLevelIndicatorFrameCounter = crimeLevelIndicatorBlinkingTime / 100;

				if (crimeLevelIndicatorBlinkingTime >= 2000)
					crimeLevelIndicatorIsBlinking = false;
			}
			// Decay runs only while some crime is pending; at zero the timer is left untouched.
			if (crimeLevelF > 0) {
				if (!crimeLevelIsBlocked) {
					crimeLevelTimeLeft -= timeDelta;
					if (crimeLevelTimeLeft <= 0) {
						crimeLevelTimeLeft = crimeLevelTime;
						crimeLevelDecrease();
					}
				}
				crimeLevelIsBlocked = false;
			}
		}
	}

	/**
	 * Resets every shared Conversation counter to its hidden position, so conversationUpdate
	 * slides the frame, text and portrait in from scratch.
	 */
	private void conversationInit(int conversationIndex, byte backInGameState)
	{
		cameraOffsetDestXf ^= cameraOffsetDestXf; // clears to zero
		cameraOffsetDestYf = -(1 << 10);

		textBox = null;

		player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);

		Mafia.conversationIndex = conversationIndex;
		inGameSetState((byte) 3);

		conversationState = 0;
		conversationBackInGameState = backInGameState;
		Conversation.mainCounter = 0;
		// Start positions; conversationUpdate moves textCounter toward screen height - 61 and
		// portraitCounter toward 0.
		Conversation.textCounter = Cfg.CONVERSATION_TEXT_COUNTER_MAX;
		Conversation.portraitCounter = 46;

		Conversation.idCurrent = 0;

		Conversation.direcionOfTextAndPortrait = 2;

		// creating text box
		textBox = new TextBox();

		textBox.init(txtConversationsAndQuests);

		textBox.setPositionX(10);
		// The box stays 6 pixels below textCounter; conversationUpdate repeats this every frame.
		textBox.setPositionY(Conversation.textCounter + 6);

		textBox.setWidth(C.getScreenWidth() - 20 - 10);
		textBox.setHeight(55-Application.getSingleton().softs.getFrameHeight(2, 0) - 2);

		textBox.setTextAlignment(Graphics.LEFT);
		// scroll bar
		textBox.setScrollBarVisibility(true);
		textBox.setScrollBarSize(10, 49-Application.softs.getFrameHeight(2, 0));
		textBox.setScrollBarParameters(2, 1, 1, 0xFFFFFF, 0);

		// Guards conversations with no texts; the box is then left without text.
		if (Conversation.idCurrent < conversation[Mafia.conversationIndex].textId.length)
			textBox.setText(txtConversationsAndQuests.getText(conversation[Mafia.conversationIndex].textId[Conversation.idCurrent]));

		textBox.calculateSlideSize();
	}

	/**
	 * Each record is a skipped short and a text count, then three shorts per text: text id,
	 * portrait id, and a side flag where nonzero means true. Ids are cut to byte.
	 */
	private void conversationSettingsLoad()
	{
		DataInputStream dis = null;
		
		try
		{
			// The file name embeds Conversation.fileConversationId formatted by
			// Util.numberToString with 2.
			dis = new DataInputStream(midlet.getClass().getResourceAsStream("Conversation" +
					Util.numberToString(Conversation.fileConversationId, 2) + ".sse"));

			// header
			dis.readChar();
			dis.readChar();
			dis.readChar();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// conversation count
			short count = dis.readShort();

			conversation = new Conversation[count];

			for (int i = 0; i < count; i++) {
				dis.readShort();
				short textCount = dis.readShort();

				conversation[i] = new Conversation();
				conversation[i].textId = new byte[textCount];
				conversation[i].portraitId = new byte[textCount];
				conversation[i].portraitDirection = new boolean[textCount];

				for (int j = 0; j < textCount; j++) {
					conversation[i].textId[j] = (byte)dis.readShort();
					conversation[i].portraitId[j] = (byte)dis.readShort();
					
					int readed = dis.readShort();
					if(readed == 0) conversation[i].portraitDirection[j] = false;
					else conversation[i].portraitDirection[j] = true;
				}

			}

			dis.close();
		}
		catch (Exception e)
		{
			if (dis != null)
				try { dis.close(); } catch (IOException ioe) { }
		}
	}

	// conversationState: 0 sliding in, 1 showing text, 2 sliding out
	// direcionOfTextAndPortrait: 1 moves text and portrait in, 0 moves them out, 2 moves the frame
	private void conversationUpdate(int timeDelta)
	{
		// Per-frame steps. Example at 50 ms: the frame grows (140*50+512)>>10 = 7 per frame, text
		// moves (300*50+512)>>10 = 15 and the portrait (226*50+512)>>10 = 11.
		if (C.getAction(C.ACTION_SOFT2))
			pause();
		if (C.getAction(C.ACTION_UP))
			textBox.scrollUp(51200, timeDelta);
		else if (C.getAction(C.ACTION_DOWN))
			textBox.scrollDown(51200, timeDelta);
		// Skips to closing from any state, retracting text and portrait before the frame shrinks.
		if (C.getAction(C.ACTION_SOFT1))
		{
			conversationState = 2;

			Conversation.direcionOfTextAndPortrait = 0;
			Conversation.textCounter = Cfg.CONVERSATION_TEXT_COUNTER_MAX;
			Conversation.portraitCounter = 46;

			C.keyClear();
		}

		// Starts retracting the current text; state 1 below then advances to the next entry or
		// begins closing.
		if (C.getAction(C.ACTION_FIRE) && conversationState == 1)
		{
			if(Conversation.idCurrent<=conversation[conversationIndex].textId.length-1)
			{
				Conversation.direcionOfTextAndPortrait = 0;
				C.keyClear();
			}
		}

		if (conversationState == 0)
		{
			if (Conversation.mainCounter < 60 && Conversation.direcionOfTextAndPortrait == 2)
			{
				Conversation.mainCounter =
					((Conversation.mainCounter + (140 * timeDelta + 512 >> 10)) > 60) ?
							60 :
								(Conversation.mainCounter + (140 * timeDelta + 512 >> 10));
			}
			else if (Conversation.mainCounter == 60 &&
					(Conversation.textCounter != C.getScreenHeight() - 61 ||
					Conversation.portraitCounter != 0))
			{
				Conversation.direcionOfTextAndPortrait = 1;
			}
			else if (Conversation.textCounter == C.getScreenHeight() - 61 && Conversation.portraitCounter == 0)
			{
				conversationState = 1;
			}
		}
		else if (conversationState == 1)
		{
			if (Conversation.direcionOfTextAndPortrait == 0)
			{
				// After the last text, the conversation moves to closing.
				if (Conversation.idCurrent >= conversation[conversationIndex].textId.length - 1)
				{
					conversationState = 2;
					Conversation.direcionOfTextAndPortrait = 0;
				}
				else if ((Conversation.textCounter == Cfg.CONVERSATION_TEXT_COUNTER_MAX &&
						Conversation.portraitCounter == 46) ||
						(conversation[conversationIndex].portraitId[Conversation.idCurrent] ==
							conversation[conversationIndex].portraitId[Conversation.idCurrent + 1] &&
							conversation[conversationIndex].portraitDirection[Conversation.idCurrent] ==
								conversation[conversationIndex].portraitDirection[Conversation.idCurrent + 1]))
				{
					// Reached when the current entry has fully retracted, or at once when the next
					// entry shares its portrait and side, so the text swaps without a slide.
					Conversation.idCurrent++;
					Conversation.direcionOfTextAndPortrait = 1;

					if (Conversation.idCurrent < conversation[conversationIndex].textId.length)
					{
						textBox.setText(txtConversationsAndQuests.getText(conversation[conversationIndex].textId[Conversation.idCurrent]));
						textBox.calculateSlideSize();
					}
				}
			}
		}
		else if (conversationState == 2)
		{
			// Closing order: text and portrait reach their hidden values, direction becomes 2,
			// then the frame shrinks without rounding, e.g. 50 ms removes 6.
			if (Conversation.direcionOfTextAndPortrait == 2 && Conversation.mainCounter > 0)
			{
				Conversation.mainCounter = (((Conversation.mainCounter - ((140 * timeDelta) >> 10)) < 0) ?
						0 :
							Conversation.mainCounter - (140 * timeDelta >> 10));
			}
			else if (Conversation.direcionOfTextAndPortrait == 2 && Conversation.mainCounter == 0)
			{
				// Returns to the saved state and finalizes the hotspot trigger that started the
				// conversation.
				inGameSetState(conversationBackInGameState);
				hotspotTriggerFinalize();
			}
			else if (Conversation.textCounter == Cfg.CONVERSATION_TEXT_COUNTER_MAX &&
					Conversation.portraitCounter == 46 &&
					Conversation.direcionOfTextAndPortrait == 0)
			{
				Conversation.direcionOfTextAndPortrait = 2;
			}
		}

		// Clamping to exact targets is required: the equality checks in states 0, 1 and 2 only
		// pass once the counters hit those values.
		if (Conversation.direcionOfTextAndPortrait == 1)
		{
			if (Conversation.textCounter != C.getScreenHeight() - 61)
			{
				Conversation.textCounter -= 300 * timeDelta + 512 >> 10;

				if (Conversation.textCounter < C.getScreenHeight() - 61)
					Conversation.textCounter = C.getScreenHeight() - 61;
			}

			if (Conversation.portraitCounter != 0)
			{
				Conversation.portraitCounter -= 226 * timeDelta + 512 >> 10;

				if (Conversation.portraitCounter < 0)
					Conversation.portraitCounter = 0;
			}
		}
		else if (Conversation.direcionOfTextAndPortrait == 0)
		{
			if (Conversation.portraitCounter != 46)
			{
				Conversation.portraitCounter += 226 * timeDelta + 512 >> 10;

				if (Conversation.portraitCounter > 46)
					Conversation.portraitCounter = 46;
			}

			if (Conversation.textCounter != Cfg.CONVERSATION_TEXT_COUNTER_MAX)
			{
				Conversation.textCounter += 300 * timeDelta + 512 >> 10;

				if (Conversation.textCounter > Cfg.CONVERSATION_TEXT_COUNTER_MAX)
					Conversation.textCounter = Cfg.CONVERSATION_TEXT_COUNTER_MAX;
			}
		}

		textBox.setPositionY(Conversation.textCounter + 6);
	}

	/**
	 * Draws the world, then the frame bars, portrait and text while a valid entry is current; the
	 * soft-button texts are always drawn.
	 */
	private void conversationPaint(Graphics g)
	{
		worldPaint(g);

		if (Conversation.idCurrent <= conversation[conversationIndex].textId.length - 1)
		{
			g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

			int portraitX = 0;
			int portraitY = C.getScreenHeight() - 60 - 65;

			// A false flag puts the portrait at the left, pushed left by portraitCounter; true
			// puts it at screen width - 46 pushed right, so counter 0 is fully in and 46 fully
			// out.
			if (conversation[conversationIndex].portraitDirection[Conversation.idCurrent] == false)
				portraitX = -Conversation.portraitCounter;
			else
				portraitX = Conversation.portraitCounter + C.getScreenWidth() - 46;

			// black background
			g.setColor(0x000000);
			// Bottom bar starts mainCounter pixels above CONVERSATION_TEXT_COUNTER_MAX - 61; the
			// top bar is mainCounter tall.
			g.drawRect(0, Cfg.CONVERSATION_TEXT_COUNTER_MAX - 61 - Conversation.mainCounter, C.getScreenWidth(), C.getScreenHeight());
			g.fillRect(0, Cfg.CONVERSATION_TEXT_COUNTER_MAX - 61 - Conversation.mainCounter, C.getScreenWidth(), C.getScreenHeight());
			g.drawRect(0, 0, C.getScreenWidth(), Conversation.mainCounter);
			g.fillRect(0, 0, C.getScreenWidth(), Conversation.mainCounter);

			portraitsAnimation.drawFrame(g, conversation[conversationIndex].portraitId[Conversation.idCurrent], 0,portraitX, portraitY, 0);

			if (textBox != null)
				textBox.paint(g);
		}
		// soft buttons
		txt.drawText(g, 100, 5, C.getScreenHeight() - 12, 0);
		txt.drawText(g, 101, Cfg.CONVERSATION_OK_OFFSET_X, C.getScreenHeight() - 12, 0);

		Application.getSingleton().softs_Paint(g, -1, 2);
	}

	/**
	 * One record per level: dummy count, words per dummy, then the data. Other levels are skipped
	 * by count * words * 2 bytes, e.g. 3 dummies of 2 words skip 12 bytes.
	 */
	private void dummiesSettingsLoad()
	{
		DataInputStream dis = null;

		try {

			dis = new DataInputStream(midlet.getClass().getResourceAsStream("Dummies.sse"));

			// header
			dis.readChar();
			dis.readChar();
			dis.readChar();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			// levels count
			short records = dis.readShort();

			short	countDummy;
			int		dummyIndex;

			for (int i = 0; i < records; i++) {
				// only load dummies of the current level
				if (i != levelCurrent) {
					countDummy = dis.readShort();
					dis.skipBytes(dis.readShort() * countDummy << 1);
				} else {
					// For the current level only the first short of each dummy is read, then the
					// loop ends; if levelCurrent has no record, dummiesSpriteID is left unchanged.
					countDummy = dis.readShort();
					dis.readShort();

					dummiesSpriteID = new byte[countDummy];

					for (dummyIndex = 0; dummyIndex < countDummy; dummyIndex++)
						dummiesSpriteID[dummyIndex] = (byte) dis.readShort();

					break;
				}
			}

			dis.close();

		} catch (Exception e) {
			if (dis != null)
				try { dis.close(); } catch (IOException ioe) { }
		}
	}

	/**
	 * Two passes over type 1 triggers: count them to size the array, then fill it in the same
	 * order.
	 */
	private void dummiesSpawn()
	{
		Trigger trigger;
		int triggerIndex = 0;

		// count dummy triggers
		while (Map.layerTriggersSpawn.getTriggerByType(1, triggerIndex++) != null)
			;

		// The post-increment leaves triggerIndex one past the failed lookup, so subtracting 1
		// gives the count.
		int trigDummies = triggerIndex - 1;

		dummies = new Dummy[trigDummies];

		triggerIndex = trigDummies ^ trigDummies;

		while ((trigger = Map.layerTriggersSpawn.getTriggerByType(1, triggerIndex)) != null)
		{
			dummies[triggerIndex] = new Dummy();
			dummies[triggerIndex].init();

			// Tile coordinates are shifted into fixed point, and 512 centers the dummy on its
			// tile.
			dummies[triggerIndex].positionXf = (trigger.posX << 10) + 512;
			dummies[triggerIndex].positionYf = (trigger.posY << 10) + 512;
			dummies[triggerIndex].dummyID = (byte)trigger.params[0];

			dummies[triggerIndex].isVisible = (trigger.params[1] != 0);

			triggerIndex++;
		}
	}

	/**
	 * Changes every dummy with this id; dummiesSpawn must have run first.
	 */
	private void dummyVisibilityToggle(byte id, boolean isVisible)
	{
		for (int dummyIndex = 0; dummyIndex < dummies.length; dummyIndex++) 
			if (dummies[dummyIndex].dummyID == id)
				dummies[dummyIndex].isVisible = isVisible;
	}

	private void endGame()
	{
		Application.getSingleton().game_End(1);
	}

	/**
	 * States other than 0, 1 and 2 do nothing here, and endGamePaint draws nothing for them.
	 */
	private void endGameUpdate(int timeDelta)
	{
		switch (endGameState)
		{
			case 0:		// message
				messageUpdate(timeDelta);
				break;

			case 1:		// transition
				transitionUpdate(timeDelta);
				break;

			case 2:		// nickname
				nickNameUpdate(timeDelta);
				break;
		}
	}

	private void endGamePaint(Graphics g)
	{
		switch (endGameState)
		{
			case 0:		// message
				worldPaint(g);
				messagePaint(g);
				break;

			case 1:		// transition
				inGamePaint(g, transitionStateVisible);
				transitionPaint(g);
				break;

			case 2:		// nickname
				nickNamePaint(g);
				break;
		}
	}

	/**
	 * Flash lasts 100 ms; effectFlashPaint covers the whole screen with the color.
	 */
	private void effectFlashInit(int color)
	{
		effectFlashColor = color;
		effectFlashTimeMs = 100;
	}

	private void effectFlashPaint(Graphics g)
	{
		g.setColor(effectFlashColor);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());
	}

	/**
	 * Must run before enemiesSpawn, which appends to this Vector.
	 */
	private void enemiesInit()
	{
		enemies = new Vector();
	}

	/**
	 * A spawn trigger type id at or above maxCount throws, and enemiesSettingsLoad's catch then
	 * ends the load. A negative crimeEnemyId adds no crime type.
	 */
	private EnemyType[] enemiesDetermineAppearance(int maxCount)
	{
		EnemyType[] types = new EnemyType[maxCount];

		for (int i = 0; i < maxCount; i++)
			types[i] = null;

		int triggerIndex = 0;
		Trigger trigger;

		// only enemy types used by spawn triggers are created
		while ((trigger = Map.layerTriggersSpawn.getTriggerByType(0, triggerIndex++)) != null) 
			if (types[trigger.params[0]] == null)
				types[trigger.params[0]] = new EnemyType();

		// the crime enemy type is always needed
		if (crimeEnemyId >= 0)
			types[crimeEnemyId] = new EnemyType();

		return types;
	}

	/**
	 * Reads a fixed 23 shorts per loaded type, so the stream stays aligned only when recordWords
	 * is 23; unused types skip recordWords * 2 bytes. The field order must match the file.
	 */
	private void enemiesSettingsLoad()
	{
		DataInputStream dis = null;
		try {

			dis = new DataInputStream(midlet.getClass().getResourceAsStream("Enemies.sse"));

			// header
			dis.readChar();
			dis.readChar();
			dis.readChar();
			dis.readByte();
			dis.readByte();
			dis.readByte();

			dis.readShort();

			// record size in words
			short recordWords = dis.readShort();

			// types count
			short types = dis.readShort();

			// determine types appearance
			enemyTypes = enemiesDetermineAppearance(types);

			for (int i = 0; i < types; i++) {
				// only load existing types
				if (enemyTypes[i] != null) {
					enemyTypes[i].typeId = (byte)i;
					enemyTypes[i].aiType = (byte)dis.readShort();
					enemyTypes[i].spriteId = (byte)dis.readShort();

					enemyTypes[i].dmgMin = (byte)dis.readShort();
					enemyTypes[i].dmgMax = (byte)dis.readShort();

					enemyTypes[i].shootDelayTimeMinMs = dis.readShort();
					enemyTypes[i].shootDelayTimeMaxMs = dis.readShort();

					enemyTypes[i].aimTimeMinMs = dis.readShort();
					enemyTypes[i].aimTimeMaxMs = dis.readShort();

					enemyTypes[i].panicChance = (byte)dis.readShort();
					enemyTypes[i].panicTimeMinMs = dis.readShort();
					enemyTypes[i].panicTimeMaxMs = dis.readShort();

					// Ranges are stored squared and shifted back by 10, e.g. 3072 becomes
					// 3072*3072 >> 10 = 9216, so they can be compared with squared distances
					// without a square root.
					enemyTypes[i].eyeRangeQf = dis.readShort();
					enemyTypes[i].eyeRangeQf *= enemyTypes[i].eyeRangeQf;
					enemyTypes[i].eyeRangeQf >>= 10;

					enemyTypes[i].shootRangeQf = dis.readShort();
					enemyTypes[i].shootRangeQf *= enemyTypes[i].shootRangeQf;
					enemyTypes[i].shootRangeQf >>= 10;

					enemyTypes[i].lostRangeQf = dis.readShort();
					enemyTypes[i].lostRangeQf *= enemyTypes[i].lostRangeQf;
					enemyTypes[i].lostRangeQf >>= 10;

					enemyTypes[i].aggroRangeQf = dis.readShort();
					enemyTypes[i].aggroRangeQf *= enemyTypes[i].aggroRangeQf;
					enemyTypes[i].aggroRangeQf >>= 10;

					enemyTypes[i].healthPointsMax = dis.readShort();

					enemyTypes[i].movementSpeedMin = dis.readShort();
					enemyTypes[i].movementSpeedMax = dis.readShort();

					// Scaled by tile width, e.g. 512 with tileWidth 16 gives 8.
					enemyTypes[i].healthBarOffsetVertical = (short)((dis.readShort() * Map.tileWidth) >> 10);
					enemyTypes[i].crosshairOffsetVerticalF = dis.readShort();

					enemyTypes[i].soundShootId = (byte)dis.readShort();
					enemyTypes[i].soundDeathId = (byte)dis.readShort();

					enemyTypes[i].bloodType = (byte)dis.readShort();
				}
				else
				{
					// skip unused types
					dis.skipBytes(recordWords << 1);
				}
			}

			dis.close();

		} catch (Exception e) {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) { }
			}
		}
	}

	/**
	 * One enemy per type 0 trigger. Params: [0] type, [1] aggro, [2] visible, [3] active, [4]
	 * spawn state, [5] and [6] patrol target tile. Each type must have been created by
	 * enemiesSettingsLoad from these same triggers.
	 */
	private void enemiesSpawn()
	{
		Trigger trigger;
		Trigger trigger2;

		int triggerIndex = 0;

		while ((trigger = Map.layerTriggersSpawn.getTriggerByType(0, triggerIndex)) != null)
		{
			Enemy e = new Enemy();
			e.init();

			e.enemyType = enemyTypes[trigger.params[0]];

			e.healthPoints = e.enemyType.healthPointsMax;

			e.positionXf = e.proposedPositionXf = (trigger.posX << 10) + 512;
			e.positionYf = e.proposedPositionYf = (trigger.posY << 10) + 512;

			e.spawnPositionX = trigger.posX;
			e.spawnPositionY = trigger.posY;

			e.aggroLevel = (byte)trigger.params[1];

			e.isVisible = trigger.params[2] != 0;
			e.isActive = trigger.params[3] != 0;

			e.spawnPatrolDestX = trigger.params[5];
			e.spawnPatrolDestY = trigger.params[6];

			e.patrolDestXf = (e.spawnPatrolDestX << 10) + 512;
			e.patrolDestYf = (e.spawnPatrolDestY << 10) + 512;

			e.speedEstablish();

			// initial direction from a direction trigger on the same tile
			if (trigger.params[4] == 2)
			{
				trigger2 = Map.layerTriggersSpawn.getTriggerByType(trigger.posX, trigger.posY, 3);

				if (trigger2 != null)
					e.direction = Sprite.directionRandomGenerate((byte)trigger2.params[0], (byte) 0);
			}

			e.spawnState = (byte)trigger.params[4];
			e.stateChange(e.spawnState);

			enemies.addElement(e);

			triggerIndex++;
		}
	}

	/**
	 * Applies the state to every enemy of the type, whether visible or active.
	 */
	private void enemiesStateChange(byte enemyTypeId, byte state)
	{
		for (int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
		{
			if (((Enemy)enemies.elementAt(enemyIndex)).enemyType.typeId == enemyTypeId)
				((Enemy)enemies.elementAt(enemyIndex)).stateChange(state);
		}
	}

  /*
   * Manages the enemies of the game world: it spawns them, updates them every tick, keeps them in
   * spatial buckets and runs the state machine for enemies of aiType 1, the cops. Positions are
   * fixed point with 1024 units per tile, so <<10 turns a tile index into a position and +512 lands
   * on the tile centre. enemiesUpdate is the per-tick entry point. It advances each enemy's timers,
   * dispatches to the AI routine for its aiType, then calls enemyWorldAssign, which keeps
   * spatialZonesEnemies in step with positions and drops enemies whose state is -2. Cop spawning
   * reads crimeEnemyId and the player position, and the cop AI reads crimeLevelInt and sets
   * crimeLevelIsBlocked while chasing or shooting.
   */

    /**
     * Marks every enemy whose type is the very object enemyTypes[enemyTypeId] as active and
     * visible. Types compare by reference, so a separate but equal EnemyType instance would not
     * match.
     */
    private void enemiesActivate(int enemyTypeId) {
        Enemy ttemp;
        for (int i = enemies.size() - 1; i >= 0; --i) {
            ttemp = (Enemy) enemies.elementAt(i);
            if (ttemp.enemyType == enemyTypes[enemyTypeId]) {
                ttemp.isActive = true;
                ttemp.isVisible = true;
            }
        }
    }

    /**
     * Counts enemies whose type is the same object as enemyType; an empty list gives 0.
     */
    private int enemiesGetCount(EnemyType enemyType) {
        Enemy ttemp;
        int numOfMobs = 0;
        int i = enemies.size() - 1;
        while (i >= 0) {
            ttemp = (Enemy) enemies.elementAt(i);
            if (ttemp.enemyType == enemyType) {
                numOfMobs++;
            }
            i--;
        }
        return numOfMobs;
    }

    /**
     * Places copsCount cops on a circle of spawnRadius around the player. Each offset starts as
     * (0, -spawnRadius) turned by a random angle, scaled by <<10 before rotate. Offsets that fail
     * the placement test are turned again, up to 50 tries, and a cop that finds no spot is
     * skipped, so fewer than copsCount may appear.
     */
    private void enemiesCopsSpawnByRadius(int copsCount, int spawnRadius) {
        int trials;
        for (int xx = 0; xx < copsCount; xx++) {
            Vect spawnPos = new Vect(0, -spawnRadius).rotate(WelbeLia.Util.getRandom(0, 360) << 10);
            trials = 0;
            // Rotate around the player until a free spot inside the map is found
            while (true) {
                if (trials < 50) {
                    // Accept only if the world point lies inside the map with a 256-unit
                    // (quarter-tile) margin and collides with neither the environment nor a car.
                    if (!((spawnPos.x + player.positionXf < 256) || (spawnPos.x + player.positionXf >= (map.widthTotalF - 256)) || (spawnPos.y + player.positionYf < 256) || (spawnPos.y + player.positionYf >= (map.heightTotalF - 256)) || (collisionTestMobVsEnv(spawnPos.x + player.positionXf, spawnPos.y + player.positionYf)) || (collisionTestMobVsCars(spawnPos.x + player.positionXf, spawnPos.y + player.positionYf)))) {
                        break;
                    }
                    // The new rotation is applied to the current offset, so the random angles
                    // accumulate.
                    spawnPos = spawnPos.rotate(WelbeLia.Util.getRandom(0, 360) << 10);
                    trials++;
                } else {
                    break;
                }
            }
            if (trials < 50) {
                // The patrol destination is the player's current position, and state 5 is the
                // chase state of enemyAICopUpdate, so the cop starts chasing at once.
                enemySpawn(enemyTypes[crimeEnemyId], spawnPos.x + player.positionXf, spawnPos.y + player.positionYf, player.positionXf, player.positionYf, (byte) 0).stateChange((byte) 5);
            }
        }
    }

    /**
     * Spawns copsCount cops on type-3 spawn triggers, cycling over at most copsCount chosen
     * triggers.
     */
    private void enemiesCopsSpawnOnCitizenTriggers(int copsCount) {
        int qqq = 0;
        // [0] - trigger index, [1] - squared distance to the player
        int[][] hmm = new int[2][copsCount];
        Trigger triggerTemp;
        // Walks type-3 triggers by index until getTriggerByType returns null, so qqq ends as the
        // number of such triggers.
        while (true) {
            triggerTemp = map.layerTriggersSpawn.getTriggerByType((byte) 3, qqq);
            if (triggerTemp == null) {
                break;
            }
            int counter;
            // Per-axis distance from the trigger's tile centre to the player, shifted down to
            // whole tiles before squaring so the square stays small. For example, trigger tile 10
            // (centre 10752) and a player at 8192 give 2560>>10 = 2.
            int distXf = WelbeLia.Mat.abs((triggerTemp.posX << 10) + 512 - player.positionXf) >> 10;
            int distYf = WelbeLia.Mat.abs((triggerTemp.posY << 10) + 512 - player.positionYf) >> 10;
            // The first copsCount triggers fill the slots in order. After that, a trigger
            // overwrites the first slot whose stored squared distance is larger than its own.
            if (qqq >= copsCount) {
                for (counter = 0; counter < copsCount; counter++) {
                    if ((((distXf * distXf) + (distYf * distYf)) < hmm[1][counter])) {
                        hmm[1][counter] = (distXf * distXf) + (distYf * distYf);
                        hmm[0][counter] = qqq;
                        break;
                    }
                }
            } else {
                hmm[1][qqq] = (distXf * distXf) + (distYf * distYf);
                hmm[0][qqq] = qqq;
            }
            qqq++;
        }
        Enemy ttemp;
        // Only filled slots are used. With 2 triggers and 5 cops, the spawn loop uses trigger
        // slots 0,1,0,1,0.
        if (qqq > copsCount) {
            qqq = copsCount;
        }
        if (qqq > 0) {
            int counter = 0;
            // Cycle through the chosen triggers until enough cops are spawned
            while (counter < copsCount) {
                for (int kl = 0; kl < qqq; kl++) {
                    // The trigger is fetched again by its stored index. Its tile centre serves as
                    // both spawn point and patrol destination, and its params[0] seeds the random
                    // direction.
                    triggerTemp = map.layerTriggersSpawn.getTriggerByType((byte) 3, hmm[0][kl]);
                    ttemp = enemySpawn(enemyTypes[crimeEnemyId], (triggerTemp.posX << 10) + 512, (triggerTemp.posY << 10) + 512, (triggerTemp.posX << 10) + 512, (triggerTemp.posY << 10) + 512, (byte) 0);
                    ttemp.direction = Sprite.directionRandomGenerate((byte) triggerTemp.params[0], (byte) 0);
                    // State 2 is the walking state of the cop AI, which moves on
                    // speedAlternativeXf/Yf.
                    ttemp.stateChange((byte) 2);
                    if ((counter += 1) >= copsCount) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Every enemy in the spatial cells around the player that lies within its type's aggroRangeQf,
     * as measured by getRangeQ, gets aggroLevel 1. A cop found this way while crimeLevelInt is
     * still 0 raises the crime level by crimeLevelShootNearCopPoints.
     */
    private void enemiesAggroTest() {
        Enemy ttemp;
        for (int y = player.spatialZoneNearY1; y <= player.spatialZoneNearY2; y++) {
            for (int x = player.spatialZoneNearX1; x <= player.spatialZoneNearX2; x++) {
                int i = spatialZonesEnemies[x][y].size() - 1;
                while (i >= 0) {
                    ttemp = (Enemy) spatialZonesEnemies[x][y].elementAt(i);
                    if ((getRangeQ(player.positionXf, player.positionYf, ttemp.positionXf, ttemp.positionYf) <= ttemp.enemyType.aggroRangeQf) && ttemp.isVisible) {
                        ttemp.aggroLevel = (byte) 1;
                        if ((crimeLevelInt == 0) && (ttemp.enemyType.aiType == 1)) {
                            crimeLevelIncrease(crimeLevelShootNearCopPoints, true);
                        }
                    }
                    i--;
                }
            }
        }
    }

    /**
     * Per-tick update of all enemies. The list is walked from the end because enemyWorldAssign may
     * remove the current element, and going backwards leaves the indices of unvisited elements
     * unchanged.
     */
    private void enemiesUpdate(int gameTickTime) {
        Enemy ttemp;
        int i = enemies.size() - 1;
        while (true) {
            if (i < 0) {
                return;
            }
            ttemp = (Enemy) enemies.elementAt(i);
            ttemp.stateTime += (long) gameTickTime;
            ttemp.animationFrameCounterUpdate(gameTickTime);
            // State 11 lasts 1800 ms of stateTime. After that the enemy is marked -2, counted in
            // the scenario and in player statistic 7 (aiType 1) or 4 (others), and drops an item.
            // enemyWorldAssign then removes it in this same pass.
            if (ttemp.getState() == 11) {
                if (ttemp.getStateTime() >= 1800) {
                    ttemp.stateChange((byte) -2);
                    scenarioProcessKillEnemy(ttemp);
                    if (ttemp.enemyType.aiType == 1) {
                        player.statisticValueAdd((byte) 7, 1);
                    } else {
                        player.statisticValueAdd((byte) 4, 1);
                    }
                    // Masking with 0x7ffffc00 clears the sub-tile bits and the sign bit, and +512
                    // moves to the tile centre. For example, x = 5500 gives 5120 + 512 = 5632.
                    itemDrop((ttemp.positionXf & 0x7ffffc00) + 512, (ttemp.positionYf & 0x7ffffc00) + 512, itemDropRandom());
                }
            } else if (ttemp.isActive) {
                switch (ttemp.enemyType.aiType) {
                    case 0:
                        enemyAIFightingUpdate(ttemp, gameTickTime);
                        break;
                    case 1:
                        enemyAICopUpdate(ttemp, gameTickTime);
                        break;
                    case 2:
                        enemyAIOffensiveUpdate(ttemp, gameTickTime);
                        break;
                    case 3:
                        enemyAIDefensiveUpdate(ttemp, gameTickTime);
                        break;
                    case 4:
                        enemyAIStaticUpdate(ttemp, gameTickTime);
                        break;
                    default:
                        break;
                }
            }
            enemyWorldAssign(ttemp);
            i--;
        }
    }

    /**
     * Creates an enemy at the given fixed-point position with full health and registers it in both
     * enemies and its spatial bucket. spawnPositionX/Y end as -1, so enemyRespawn on it gives
     * state -2 and removal rather than a return to a spawn tile.
     */
    private Enemy enemySpawn(EnemyType enemyType, int proposedPositionXf, int proposedPositionYf, int patrolDestXf, int patrolDestYf, byte aggroLevel) {
        Enemy enemy = new Enemy();
        enemy.init();
        enemy.enemyType = enemyType;
        enemy.healthPoints = enemy.enemyType.healthPointsMax;
        enemy.spawnPositionX = (short) (proposedPositionXf >> 10);
        enemy.spawnPositionY = (short) (proposedPositionYf >> 10);
        enemy.proposedPositionXf = proposedPositionXf;
        enemy.positionXf = proposedPositionXf;
        enemy.proposedPositionYf = proposedPositionYf;
        enemy.positionYf = proposedPositionYf;
        enemy.patrolDestXf = patrolDestXf;
        enemy.patrolDestYf = patrolDestYf;
        enemy.aggroLevel = aggroLevel;
        enemy.isVisible = true;
        enemy.isActive = true;
        enemy.spawnPositionY = (short) -1;
        enemy.spawnPositionX = (short) -1;
        enemy.speedEstablish();
        enemies.addElement(enemy);
        // Indices must be computed before the bucket insert, because the bucket is chosen from
        // shX/shY.
        enemy.spatialIndicesCalculate();
        spatialZonesEnemies[enemy.shX][enemy.shY].addElement(enemy);
        return enemy;
    }

    /**
     * An enemy with a non-negative spawn tile goes back to that tile's centre with full health,
     * its spawn patrol destination and its spawn state. For spawn state 2 it also takes a random
     * direction from the type-3 trigger on that tile, if one exists. Without a spawn tile it gets
     * state -2. Both paths return false.
     */
    private boolean enemyRespawn(Enemy enemy) {
        if ((enemy.spawnPositionX >= 0) && (enemy.spawnPositionY >= 0)) {
            enemy.proposedPositionXf = (enemy.spawnPositionX << 10) + 512;
            enemy.positionXf = enemy.proposedPositionXf;
            enemy.proposedPositionYf = (enemy.spawnPositionY << 10) + 512;
            enemy.positionYf = enemy.proposedPositionYf;
            enemy.healthPoints = enemy.enemyType.healthPointsMax;
            enemy.patrolDestXf = (enemy.spawnPatrolDestX << 10) + 512;
            enemy.patrolDestYf = (enemy.spawnPatrolDestY << 10) + 512;
            if (enemy.spawnState == 2) {
                Trigger triggerTemp = map.layerTriggersSpawn.getTriggerByType(enemy.spawnPositionX, enemy.spawnPositionY, (byte) 3);
                if (triggerTemp != null) {
                    enemy.direction = Sprite.directionRandomGenerate((byte) triggerTemp.params[0], (byte) 0);
                }
            }
            enemy.stateReset();
            enemy.stateChange(enemy.spawnState);
            return false;
        }
        enemy.stateChange((byte) -2);
        return false;
    }

    /**
     * Type-0 triggers turn the enemy, and type-1 triggers with params[0] of 100 respawn it (or
     * mark it -2). All other types are ignored.
     */
    private void enemyTriggerRelease(Enemy enemy, Trigger trigger) {
        switch (trigger.type) {
            case 0:
                enemy.directionChangeOnTrigger(trigger);
                return;
            case 1:
                if (trigger.params[0] == 100) {
                    enemyRespawn(enemy);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Fires a trigger only on the tick the enemy crosses the middle of a tile along its facing
     * axis, judged from the low 10 bits of the current and proposed positions. The lookup uses the
     * current position, before the move is accepted.
     */
    private void enemyTriggerTest(Enemy enemy) {
        Trigger triggerTemp;
        switch (enemy.direction) {
            case 0:
                // Fires on x decreasing across the centre. For example, positionXf 5720 (fraction
                // 600) moving to proposed 5620 (fraction 500) fires for tile column 5.
                if (((enemy.positionXf & 1023) > 512) && ((enemy.proposedPositionXf & 1023) <= 512)) {
                    triggerTemp = map.getTriggerNpcCtrl(enemy.positionXf, enemy.positionYf);
                    if (triggerTemp != null) {
                        enemyTriggerRelease(enemy, triggerTemp);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                // Fires on x increasing across the centre: the fraction is below 512 before and
                // 512 or more after.
                if (((enemy.positionXf & 1023) < 512) && ((enemy.proposedPositionXf & 1023) >= 512)) {
                    triggerTemp = map.getTriggerNpcCtrl(enemy.positionXf, enemy.positionYf);
                    if (triggerTemp != null) {
                        enemyTriggerRelease(enemy, triggerTemp);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Fires on y decreasing across the tile centre.
                if (((enemy.positionYf & 1023) > 512) && ((enemy.proposedPositionYf & 1023) <= 512)) {
                    triggerTemp = map.getTriggerNpcCtrl(enemy.positionXf, enemy.positionYf);
                    if (triggerTemp != null) {
                        enemyTriggerRelease(enemy, triggerTemp);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Fires on y increasing across the tile centre.
                if (((enemy.positionYf & 1023) < 512) && ((enemy.proposedPositionYf & 1023) >= 512)) {
                    triggerTemp = map.getTriggerNpcCtrl(enemy.positionXf, enemy.positionYf);
                    if (triggerTemp != null) {
                        enemyTriggerRelease(enemy, triggerTemp);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * When the spatial indices change, the enemy is added to the new bucket before it leaves the
     * old one. An enemy in state -2 is removed from the bucket named by its stored shX/shY (not
     * recomputed) and from enemies.
     */
    private void enemyWorldAssign(Enemy enemy) {
        if (enemy.getState() != (byte) -2) {
            int prevShX = enemy.shX;
            int prevShY = enemy.shY;
            enemy.spatialIndicesCalculate();
            if ((prevShX != enemy.shX) || (prevShY != enemy.shY)) {
                spatialZonesEnemies[enemy.shX][enemy.shY].addElement(enemy);
                spatialZonesEnemies[prevShX][prevShY].removeElement(enemy);
                return;
            }
            return;
        }
        spatialZonesEnemies[enemy.shX][enemy.shY].removeElement(enemy);
        enemies.removeElement(enemy);
    }

    /**
     * State machine for cop enemies. States 0 to 4 switch to chase (5) when crimeLevelInt is
     * positive, the player is within eyeRangeQf and map.isShootPossible holds. From 5 the cop
     * moves to 6 in shot range or 10 beyond lostRangeQf, 6 and 7 alternate between shooting and
     * waiting, and 10 returns to 5 on sight or respawns.
     */
    private void enemyAICopUpdate(Enemy enemy, int gameTickTime) {
        switch (enemy.getState()) {
            case 0:
                // Standing state. Unlike states 1 to 4, it does not return after switching to
                // 5, so it still turns to face the player this tick.
                if (!((crimeLevelInt <= 0) || (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                return;
            case 1:
                if (!((crimeLevelInt <= 0) || (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
                    return;
                }
                // Moves toward patrolDest. A car at the proposed point swaps start and destination
                // without moving, so the cop turns back.
                enemy.moveTo(enemy.patrolDestXf, enemy.patrolDestYf, gameTickTime);
                if (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                    // Blocked by a car: turn back along the patrol route
                    int prevStartXf = enemy.patrolStartXf;
                    int prevStartYf = enemy.patrolStartYf;
                    enemy.patrolStartXf = enemy.patrolDestXf;
                    enemy.patrolStartYf = enemy.patrolDestYf;
                    enemy.patrolDestXf = prevStartXf;
                    enemy.patrolDestYf = prevStartYf;
                } else {
                    // Destination passed on both axes: swap patrol start and destination
                    if (((enemy.proposedPositionXf >= enemy.patrolDestXf && enemy.patrolDestXf >= enemy.positionXf) || (enemy.proposedPositionXf <= enemy.patrolDestXf && enemy.patrolDestXf <= enemy.positionXf)) && ((enemy.proposedPositionYf >= enemy.patrolDestYf && enemy.patrolDestYf >= enemy.positionYf) || (enemy.proposedPositionYf <= enemy.patrolDestYf && enemy.patrolDestYf <= enemy.positionYf))) {
                        // For example, x 900 to proposed 1100 with destination 1000 counts as
                        // passing on x; y must also pass or touch the destination before the swap
                        // happens.
                        int prevStartXf = enemy.patrolStartXf;
                        int prevStartYf = enemy.patrolStartYf;
                        enemy.patrolStartXf = enemy.patrolDestXf;
                        enemy.patrolStartYf = enemy.patrolDestYf;
                        enemy.patrolDestXf = prevStartXf;
                        enemy.patrolDestYf = prevStartYf;
                    }
                    enemy.positionAccept();
                }
                enemy.direction = enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
                return;
            case 2:
                if (!((crimeLevelInt <= 0) || (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
                    return;
                }
                // After stateTimeOverall the cop pauses in state 4. Otherwise each axis moves
                // speed*gameTickTime>>10, so speed 512 with a 40 ms tick moves 20 units.
                if (enemy.getStateTime() >= enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 4);
                    return;
                }
                if (enemy.speedAlternativeXf != 0) {
                    enemy.proposedPositionXf = enemy.positionXf + (((enemy.speedAlternativeXf * gameTickTime) >> 10));
                    // At the map margin, the axis speed is negated and the facing flipped, and the
                    // move is dropped for this tick.
                    if ((enemy.proposedPositionXf < 256) || (enemy.proposedPositionXf >= map.widthTotalF - 256)) {
                        enemy.speedAlternativeXf = -enemy.speedAlternativeXf;
                        enemy.direction = Sprite.getDirectionOpposite(enemy.direction);
                        return;
                    }
                }
                if (enemy.speedAlternativeYf != 0) {
                    enemy.proposedPositionYf = enemy.positionYf + (((enemy.speedAlternativeYf * gameTickTime) >> 10));
                    if ((enemy.proposedPositionYf < 256) || (enemy.proposedPositionYf >= map.heightTotalF - 256)) {
                        enemy.speedAlternativeYf = -enemy.speedAlternativeYf;
                        enemy.direction = Sprite.getDirectionOpposite(enemy.direction);
                        return;
                    }
                }
                // A car ahead switches to state 3 without moving; otherwise tile-centre triggers
                // are checked before the move is taken.
                if (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                    enemy.stateChange((byte) 3);
                    return;
                } else {
                    enemyTriggerTest(enemy);
                    enemy.positionAccept();
                    return;
                }
            case 3:
                if (!((crimeLevelInt <= 0) || (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
                    return;
                }
                // When the wait ends, a clear path resumes walking. If blocked, a roll above 60
                // negates both speeds without resetting stateTime, so the test repeats next tick;
                // any other roll restarts the wait.
                if (enemy.getStateTime() >= enemy.stateTimeOverall) {
                    if (!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                        enemy.stateChange((byte) 2);
                        return;
                    } else if (WelbeLia.Util.getRandom(1, 100) > 60) {
                        enemy.speedAlternativeXf = -enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = -enemy.speedAlternativeYf;
                        return;
                    } else {
                        enemy.stateTime = 0;
                        return;
                    }
                }
                return;
            case 4:
                if (!((crimeLevelInt <= 0) || (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
                    return;
                }
                if (enemy.getStateTime() >= enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 2);
                }
                return;
            case 5:
                // Every chasing, aiming or shooting cop sets crimeLevelIsBlocked on each tick.
                crimeLevelIsBlocked = true;
                int rangeQf = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);
                // Beyond lostRangeQf the cop gives up (state 10); within shootRangeQf with a clear
                // line it starts aiming (state 6).
                if (rangeQf > enemy.enemyType.lostRangeQf) {
                    enemy.stateChange((byte) 10);
                    return;
                }
                if ((rangeQf <= enemy.enemyType.shootRangeQf) && (map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))) {
                    enemy.stateChange((byte) 6);
                    return;
                }
                enemy.moveTo(player.positionXf, player.positionYf, gameTickTime);
                if ((enemy.proposedPositionXf >= 131072) || (enemy.proposedPositionYf >= 131072) || (enemy.proposedPositionXf < 0) || (enemy.proposedPositionYf < 0)) {
                    enemy.moveTo(player.positionXf, player.positionYf, gameTickTime);
                }
                // When the direct step hits the environment or a car, a slide along one axis at
                // speedF is tried instead.
                if ((collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)) || (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))) {
                    // Direct path blocked: try to slide along one axis
                    if (enemy.isSlide) {
                        // A slide already in progress keeps its axis and sign. When it is blocked
                        // too, isSlide is cleared and the next tick picks an axis afresh.
                        enemy.proposedPositionXf = enemy.positionXf + (((enemy.speedAlternativeXf * gameTickTime) >> 10));
                        enemy.proposedPositionYf = enemy.positionYf + (((enemy.speedAlternativeYf * gameTickTime) >> 10));
                        if ((collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)) || (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))) {
                            enemy.isSlide = false;
                        } else {
                            enemy.positionAccept();
                        }
                    } else {
                        // A new slide tries x toward the player's side first, then y, and each
                        // environment test keeps the other coordinate at its current value. If
                        // both axes are blocked, the speeds are negated once (isSlideReverse), and
                        // a second full block sends the cop to state 0.
                        enemy.isSlide = true;
                        enemy.speedAlternativeXf = player.positionXf > enemy.positionXf ? enemy.speedF : -enemy.speedF;
                        enemy.speedAlternativeYf = 0;
                        enemy.proposedPositionXf = enemy.positionXf + (((enemy.speedAlternativeXf * gameTickTime) >> 10));
                        if ((collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)) || (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))) {
                            enemy.speedAlternativeXf = 0;
                            enemy.speedAlternativeYf = player.positionYf > enemy.positionYf ? enemy.speedF : -enemy.speedF;
                            enemy.proposedPositionYf = enemy.positionYf + (((enemy.speedAlternativeYf * gameTickTime) >> 10));
                            if ((collisionTestMobVsEnv(enemy.positionXf, enemy.proposedPositionYf)) || (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))) {
                                if (enemy.isSlideReverse) {
                                    enemy.stateChange((byte) 0);
                                } else {
                                    enemy.speedAlternativeXf = -enemy.speedAlternativeXf;
                                    enemy.speedAlternativeYf = -enemy.speedAlternativeYf;
                                    enemy.isSlideReverse = true;
                                }
                            } else {
                                enemy.positionYf = enemy.proposedPositionYf;
                            }
                        } else {
                            enemy.positionXf = enemy.proposedPositionXf;
                        }
                    }
                } else {
                    // A free direct step clears both slide flags before the move is accepted.
                    enemy.isSlide = false;
                    enemy.isSlideReverse = false;
                    enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                    enemy.positionAccept();
                    return;
                }
                // While sliding, the facing follows the slide vector rather than the player.
                enemy.direction = Enemy.getDirectionToTarget(0, 0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                return;
            case 6:
                crimeLevelIsBlocked = true;
                // Leaving shot range or losing the line returns to chase. After stateTimeOverall
                // the player takes the type's damage and state 7 begins; state 7 returns to 6
                // after its own stateTimeOverall, so shots repeat at that pace.
                if ((getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.shootRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))) {
                    enemy.stateChange((byte) 5);
                } else if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    playerDamageTake(enemy.enemyType.getDamage());
                    enemy.stateChange((byte) 7);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                return;
            case 7:
                crimeLevelIsBlocked = true;
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 6);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                return;
            case 10:
                // Sight with a clear line resumes the chase even when crimeLevelInt is 0. After
                // 5000 ms, if neither the cop nor its spawn tile centre is on screen and no car is
                // at its proposed point, it respawns; a cop made by enemySpawn has spawn tile -1,
                // so it is removed instead.
                if (!((getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
                } else if ((enemy.getStateTime() > 5000L) && !spritesIsOnScreen(enemy.positionXf, enemy.positionYf) && !spritesIsOnScreen((enemy.spawnPositionX << 10) + 512, (enemy.spawnPositionY << 10) + 512) && !collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                    enemyRespawn(enemy);
                    return;
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                return;
            default:
                return;
        }
    }

  /*
   * Runs enemy pedestrians as a per-tick state machine keyed on enemy.getState(). Watchers and
   * patrollers notice the player, chasers close in, and shooters fire after a timed wait. Enemies
   * that get too close back away or flee, and those that lose the player respawn once it is
   * off-screen. Each tick reads the shared static player and map, lets moveTo or moveFrom fill
   * proposedPosition, tests that point against environment and cars, and then either commits it with
   * positionAccept or falls back to sliding along one axis. Positions are fixed-point with 10
   * fractional bits, so 1024 units make one cell and speed * deltaTime >> 10 is a step length.
   */
  /**
   * Keeps player and map in static fields, so every instance and every enemy update reads the same
   * two objects.
   */

    /**
     * Serves enemies that never move: it only turns the facing toward the stored patrol
     * destination and leaves position and state unchanged.
     */
    private void enemyAIStaticUpdate(Enemy enemy, int deltaTime) {
        // неподвижный пешеход только смотрит в сторону точки патрулирования
        enemy.direction = enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
    }

    /**
     * Advances one enemy by one tick of deltaTime. A case may call stateChange, and the new
     * state's logic runs from the next call. States 2 to 4 and any unlisted value reach default
     * and do nothing.
     */
    private void enemyAIFightingUpdate(Enemy enemy, int deltaTime) {
        switch (enemy.getState()) {

            // Stationary lookout. Only aggroLevel exactly 1 reacts: when the player is within
            // eyeRangeQf and map.isShootPossible reports a clear line, the enemy switches to
            // chasing (5).
            case 0: {
                if (enemy.aggroLevel == 1) {
                    if (getRangeQ(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf) <= enemy.enemyType.eyeRangeQf) {
                        if (map.isShootPossible(enemy.positionXf,
                                enemy.positionYf,
                                player.positionXf,
                                player.positionYf)) {
                            enemy.stateChange((byte) 5);
                        }
                    }
                }
                // Runs even on the tick the enemy switches to 5, so it already faces the player
                // when the chase begins.
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
            }
            break;

            case 1:
                //патрулирование между двумя точками

                if (enemy.aggroLevel == 1) {
                    //агрессия контролируется уровнем
                    if (getRangeQ(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf) <= enemy.enemyType.eyeRangeQf) {
                        if (map.isShootPossible(enemy.positionXf,
                                enemy.positionYf,
                                player.positionXf,
                                player.positionYf)) {
                            enemy.stateChange((byte) 5);
                            // Returning skips the patrol step, so the enemy does not move on the
                            // tick it starts chasing.
                            return;
                        }
                    }
                }

                // moveTo only fills proposedPosition; nothing moves until positionAccept.
                enemy.moveTo(enemy.patrolDestXf, enemy.patrolDestYf, deltaTime);
                // A car on the proposed point turns the patrol around by swapping start and
                // destination, and the enemy stays where it is this tick.
                if (collisionTestMobVsCars(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)) {
                    //смена направления
                    {
                        int tempPositionXf = enemy.patrolStartXf;
                        int tempPositionYf = enemy.patrolStartYf;
                        enemy.patrolStartXf = enemy.patrolDestXf;
                        enemy.patrolStartYf = enemy.patrolDestYf;
                        enemy.patrolDestXf = tempPositionXf;
                        enemy.patrolDestYf = tempPositionYf;
                    }
                } else {

                    // Arrival test: on each axis the destination must lie between the current and
                    // the proposed position, inclusive, so this step reaches or passes it.
                    // Example: x moving 1000 to 1600 with destination 1500 passes (1600 >= 1500 >=
                    // 1000). A purely horizontal leg has equal y values, which pass both
                    // comparisons.
                    if ((((enemy.proposedPositionXf
                            >= enemy.patrolDestXf)
                            && (enemy.patrolDestXf
                            >= enemy.positionXf))
                            || ((enemy.proposedPositionXf
                            <= enemy.patrolDestXf)
                            && (enemy.patrolDestXf
                            <= enemy.positionXf)))
                            && (((enemy.proposedPositionYf
                            >= enemy.patrolDestYf)
                            && (enemy.patrolDestYf
                            >= enemy.positionYf))
                            || ((enemy.proposedPositionYf
                            <= enemy.patrolDestYf)
                            && (enemy.patrolDestYf
                            <= enemy.positionYf)))) {
                        //точка достигнута - смена направления
                        {
                            int tempPositionXf = enemy.patrolStartXf;
                            int tempPositionYf = enemy.patrolStartYf;
                            enemy.patrolStartXf = enemy.patrolDestXf;
                            enemy.patrolStartYf = enemy.patrolDestYf;
                            enemy.patrolDestXf = tempPositionXf;
                            enemy.patrolDestYf = tempPositionYf;
                        }
                    }

                    // The step is committed even when it goes past the destination, so the enemy
                    // can end a little beyond the turning point.
                    enemy.positionAccept();
                }

                // Evaluated after any swap, so the enemy already faces the next leg of the patrol.
                enemy.direction = enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
                break;

            // Chase. Beyond lostRangeQf the player is lost (10). Within shootRangeQf the enemy
            // backs off (8) if inside half that range, or starts aiming (6) if the line is clear.
            // Otherwise it walks toward the player.
            case 5: {
                int visibilityRangeF = getRangeQ(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf);

                if (visibilityRangeF > enemy.enemyType.lostRangeQf) {
                    enemy.stateChange((byte) 10);
                    break;
                }

                if (visibilityRangeF <= enemy.enemyType.shootRangeQf) {
                    // The shift halves the threshold: with shootRangeQf 40000, a range of 20000 or
                    // less sends the enemy to back off.
                    if (visibilityRangeF <= enemy.enemyType.shootRangeQf >> 1) {
                        enemy.stateChange((byte) 8);
                        break;
                    }
                    if (map.isShootPossible(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf)) {
                        enemy.stateChange((byte) 6);
                        break;
                    }
                }

                enemy.moveTo(player.positionXf,
                        player.positionYf, deltaTime);

                // The direct step is taken only if both the environment and car tests pass.
                // Success clears both slide flags, so the next blockage starts a fresh slide.
                if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)
                        && !collisionTestMobVsCars(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)) {
                    enemy.isSlide = false;
                    enemy.isSlideReverse = false;
                    enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                    enemy.positionAccept();
                    break;
                } else if (enemy.isSlide) {
                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * deltaTime >> 10);

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionAccept();
                    } else {
                        enemy.isSlide = false;
                    }
                } else {
                    // New slide: first try moving only along x toward the player at speedF; XOR of
                    // a value with itself zeroes the y component.
                    enemy.isSlide = true;
                    enemy.speedAlternativeXf = player.positionXf
                            > enemy.positionXf ? enemy.speedF : -enemy.speedF;
                    enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;

                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.positionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        // Success writes positionXf directly rather than through positionAccept,
                        // so y stays as it was.
                        enemy.positionXf = enemy.proposedPositionXf;
                    } else {
                        // With x blocked, zero the x component and try moving only along y toward
                        // the player.
                        enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = player.positionYf
                                > enemy.positionYf ? enemy.speedF : -enemy.speedF;

                        enemy.proposedPositionYf = enemy.positionYf
                                + (enemy.speedAlternativeYf * deltaTime >> 10);

                        if (!collisionTestMobVsEnv(enemy.positionXf,
                                enemy.proposedPositionYf)
                                && !collisionTestMobVsCars(enemy.proposedPositionXf,
                                enemy.proposedPositionYf)) {
                            enemy.positionYf = enemy.proposedPositionYf;
                        } else {
                            // Both axes blocked: the first time, the axis velocity is negated and
                            // isSlideReverse set, so the next continuing slide tries the other
                            // way. A second full block drops the enemy back to state 0.
                            if (!enemy.isSlideReverse) {
                                enemy.speedAlternativeXf = -enemy.speedAlternativeXf;
                                enemy.speedAlternativeYf = -enemy.speedAlternativeYf;
                                enemy.isSlideReverse = true;
                            } else {
                                enemy.stateChange((byte) 0);
                            }
                        }
                    }
                }
                // Facing comes from the vector (speedAlternativeXf, speedAlternativeYf) as seen
                // from the origin, so a sliding enemy looks along its slide rather than at the
                // player.
                enemy.direction = Enemy.getDirectionToTarget(0, 0,
                        enemy.speedAlternativeXf, enemy.speedAlternativeYf);
            }
            break;

            // Aiming. Coming too close sends the enemy to 8, and leaving shootRangeQf sends it
            // back to 5. With a clear line it fires once getStateTime exceeds stateTimeOverall. A
            // blocked line inside range keeps it here without firing.
            case 6: {
                int visibilityRangeF = getRangeQ(enemy.positionXf, enemy.positionYf, player.
                        positionXf, player.positionYf);

                if (visibilityRangeF <= enemy.enemyType.shootRangeQf) {
                    if ((visibilityRangeF <= enemy.enemyType.shootRangeQf >> 1)) {
                        enemy.stateChange((byte) 8);
                    } else if (map.isShootPossible(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf)) {

                        if (enemy.getStateTime() > enemy.stateTimeOverall) {
                            // Damage comes from the enemy type and is applied at once; state 7
                            // then holds the enemy before it can aim again.
                            playerDamageTake(enemy.enemyType.getDamage());
                            enemy.stateChange((byte) 7);
                        }
                    }
                } else {
                    enemy.stateChange((byte) 5);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            }

            // Pause after a shot. Once the state time exceeds stateTimeOverall the enemy returns
            // to 6, which makes it wait through its own timer again before the next shot.
            case 7:
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 6);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;

            // Backing off. Once the player is farther than half of shootRangeQf, the enemy goes to
            // 6 if still in range with a clear line, otherwise to 5. Closer than that, control
            // leaves this block and continues into the retreat code below, which only state 8
            // reaches.
            case 8: {
                int visibilityRangeF = getRangeQ(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf);
                if (visibilityRangeF > enemy.enemyType.shootRangeQf >> 1) {
                    if (visibilityRangeF <= enemy.enemyType.shootRangeQf
                            && map.isShootPossible(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf)) {
                        enemy.stateChange((byte) 6);
                    } else {
                        enemy.stateChange((byte) 5);
                    }
                    break;
                }
            }

            // The point to move from depends on the dominant axis. If horizontal distance is
            // larger, the point keeps the player's x but mirrors the player's y through the enemy
            // (2 * enemyY - playerY). The other branch keeps the player's y and mirrors x.
            if ((Mat.abs(player.positionXf - enemy.positionXf))
                    > (Mat.abs(player.positionYf - enemy.positionYf))) {
                //убежать от игрока

                enemy.moveFrom(player.positionXf,
                        enemy.positionYf + (enemy.positionYf - player.positionYf), deltaTime);
            } else {
                //убежать от игрока (в противоположном направлении)
                enemy.moveFrom(enemy.positionXf + (enemy.positionXf - player.positionXf), player.positionYf, deltaTime);
            }

            // Keeps the proposed point about one 1024-unit cell inside the map. With widthTotalF
            // 20480 the upper limit is 19456; values below 1024 become 1023.
            if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                enemy.proposedPositionXf = Map.widthTotalF - 1024;
            } else if (enemy.proposedPositionXf < 1024) {
                enemy.proposedPositionXf = (1024 - 1);
            }

            if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                enemy.proposedPositionYf = Map.heightTotalF - 1024;
            } else if (enemy.proposedPositionYf < 1024) {
                enemy.proposedPositionYf = (1024 - 1);
            }
            // Same collision-and-slide scheme as chasing, except every candidate point is clamped
            // first and the axis velocities point away from the player.
            if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                    enemy.proposedPositionYf)
                    && !collisionTestMobVsCars(enemy.proposedPositionXf,
                    enemy.proposedPositionYf)) {
                enemy.isSlide = false;
                enemy.isSlideReverse = false;

                enemy.positionAccept();
            } else {
                if (enemy.isSlide) {
                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = (1024 - 1);
                    }

                    if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                        enemy.proposedPositionYf = Map.heightTotalF - 1024;
                    } else if (enemy.proposedPositionYf < 1024) {
                        enemy.proposedPositionYf = (1024 - 1);
                    }

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionAccept();
                    } else {
                        enemy.isSlide = false;
                    }
                } else {
                    // The signs are the reverse of the chase slide, so each axis attempt moves
                    // away from the player.
                    enemy.isSlide = true;
                    enemy.speedAlternativeXf = player.positionXf
                            > enemy.positionXf ? -enemy.speedF : enemy.speedF;
                    enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;

                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = (1024 - 1);
                    }

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.positionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionXf = enemy.proposedPositionXf;
                    } else {
                        enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = player.positionYf
                                > enemy.positionYf ? -enemy.speedF : enemy.speedF;

                        enemy.proposedPositionYf = enemy.positionYf
                                + (enemy.speedAlternativeYf * deltaTime >> 10);

                        if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                            enemy.proposedPositionYf = Map.heightTotalF - 1024;
                        } else if (enemy.proposedPositionYf < 1024) {
                            enemy.proposedPositionYf = 1024;
                        }

                        if (!collisionTestMobVsEnv(enemy.positionXf,
                                enemy.proposedPositionYf)
                                && !collisionTestMobVsCars(enemy.proposedPositionXf,
                                enemy.proposedPositionYf)) {
                            enemy.positionYf = enemy.proposedPositionYf;
                        } else if (getRangeQ(enemy.positionXf,
                                enemy.positionYf,
                                player.positionXf,
                                player.positionYf) <= enemy.enemyType.shootRangeQf) {
                            if (map.isShootPossible(enemy.positionXf,
                                    enemy.positionYf,
                                    player.positionXf,
                                    player.positionYf)) {
                                enemy.stateChange((byte) 6);
                            }
                        }
                    }
                }
            }
            // Unlike a chasing slide, a retreating enemy keeps facing the player whatever way it
            // moved.
            enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);

            break;

            // Flight. It ends when getStateTime exceeds stateTimeOverall (back to chase, 5) or
            // when the player passes lostRangeQf (to 10). Until then the enemy moves directly away
            // from the player.
            case 9:
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 5);
                    break;
                }
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)
                        > enemy.enemyType.lostRangeQf) {
                    enemy.stateChange((byte) 10);
                    break;
                }

                //убежать от игрока
                enemy.moveFrom(player.positionXf, player.positionYf, deltaTime);

                // In this state a low value is clamped to exactly 1024, not 1023.
                if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                    enemy.proposedPositionXf = Map.widthTotalF - 1024;
                } else if (enemy.proposedPositionXf < 1024) {
                    enemy.proposedPositionXf = 1024;
                }

                if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                    enemy.proposedPositionYf = Map.heightTotalF - 1024;
                } else if (enemy.proposedPositionYf < 1024) {
                    enemy.proposedPositionYf = 1024;
                }

                if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)
                        && !collisionTestMobVsCars(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)) {
                    enemy.isSlide = false;
                    enemy.isSlideReverse = false;
                    // While fleeing freely, the enemy faces opposite to the direction of the
                    // player.
                    enemy.direction = Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf,
                            player.positionYf));
                    enemy.positionAccept();
                    break;
                } else if (enemy.isSlide) {
                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = 1024;
                    }

                    if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                        enemy.proposedPositionYf = Map.heightTotalF - 1024;
                    } else if (enemy.proposedPositionYf < 1024) {
                        enemy.proposedPositionYf = 1024;
                    }

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionAccept();
                    } else {
                        enemy.isSlide = false;
                    }
                } else {
                    // Axis fallback away from the player. If both axes are blocked, flight ends by
                    // returning to chase (5) instead of reversing as the chase does.
                    enemy.isSlide = true;
                    enemy.speedAlternativeXf = player.positionXf
                            > enemy.positionXf ? -enemy.speedF : enemy.speedF;
                    enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;

                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = 1024;
                    }

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.positionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionXf = enemy.proposedPositionXf;
                    } else {
                        enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = player.positionYf
                                > enemy.positionYf ? -enemy.speedF : enemy.speedF;

                        enemy.proposedPositionYf = enemy.positionYf
                                + (enemy.speedAlternativeYf * deltaTime >> 10);

                        if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                            enemy.proposedPositionYf = Map.heightTotalF - 1024;
                        } else if (enemy.proposedPositionYf < 1024) {
                            enemy.proposedPositionYf = 1024;
                        }

                        if (!collisionTestMobVsEnv(enemy.positionXf,
                                enemy.proposedPositionYf)
                                && !collisionTestMobVsCars(enemy.proposedPositionXf,
                                enemy.proposedPositionYf)) {
                            enemy.positionYf = enemy.proposedPositionYf;
                        } else {
                            enemy.stateChange((byte) 5);
                        }
                    }
                }
                // As in the chase, facing follows the slide vector rather than the player.
                enemy.direction = Enemy.getDirectionToTarget(0, 0,
                        enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                break;

            case 10:
                //проверить, способен ли пешеход вновь увидеть игрока
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)
                        <= enemy.enemyType.eyeRangeQf
                        && map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)) {
                    enemy.stateChange((byte) 5);
                } else if (enemy.getStateTime() > 5000L) {
                    if (!spritesIsOnScreen(enemy.positionXf, enemy.positionYf)
                            && !(spritesIsOnScreen((enemy.spawnPositionX << 10) + 512, (enemy.spawnPositionY << 10) + 512))) {
                        if (!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                            enemyRespawn(enemy);
                            // Returning skips the facing update after enemyRespawn has run.
                            return;
                        }
                    }
                }
                // An enemy still waiting in this state keeps turning to face the player.
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;

            default:
                break;
        }
    }

  /*
   * Runs one tick of an enemy's offensive behaviour as a state machine keyed by a byte state code.
   * It reads the shared player and map to decide whether the enemy watches, patrols, chases, shoots,
   * flees or gives up. Every moving state first asks the enemy for a proposed position and tests it
   * against walls and cars. The move is committed only when that test passes, through positionAccept
   * or a direct write to the position field. Sighting moves 0 or 1 to 5, being in range moves 5 to
   * 6, and 6 and 7 alternate while shooting. Distance moves 5 or 9 to 10, which returns to 5 or
   * respawns.
   */

    /**
     * Обновление наступательного AI врага по его текущему состоянию.
     *
     * @param enemy    враг
     * @param timeStep прошедшее время шага
     */
    private void enemyAIOffensiveUpdate(Enemy enemy, int timeStep) {
        // States with no case here, such as 2, 3, 4 or 8, do nothing and leave the enemy's
        // position and direction unchanged.
        switch (enemy.getState()) {
            case 0:
                // стоит
                if (enemy.aggroLevel == 1 && getRangeQ(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf) <= enemy.enemyType.eyeRangeQf
                        && map.isShootPossible(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf)) {
                    // The switch happens only when aggroLevel is 1, the range result is within
                    // eyeRangeQf and there is a clear shot; otherwise the enemy stays put but
                    // still turns toward the player below.
                    enemy.stateChange((byte) 5);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 1:
                // патрулирование
                if (enemy.aggroLevel == 1 && getRangeQ(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf) <= enemy.enemyType.eyeRangeQf
                        && map.isShootPossible(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf)) {
                    enemy.stateChange((byte) 5);
                } else {
                    // moveTo only fills proposedPosition; nothing actually moves until
                    // positionAccept is called after the car test.
                    enemy.moveTo(enemy.patrolDestXf, enemy.patrolDestYf, timeStep);
                    if (collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                        // разворот перед машиной
                        int movePathCurrentX = enemy.patrolStartXf;
                        int movePathCurrentY = enemy.patrolStartYf;
                        // A car on the proposed spot swaps patrol start and destination, so the
                        // enemy turns back this tick and the proposed position is dropped without
                        // moving.
                        enemy.patrolStartXf = enemy.patrolDestXf;
                        enemy.patrolStartYf = enemy.patrolDestYf;
                        enemy.patrolDestXf = movePathCurrentX;
                        enemy.patrolDestYf = movePathCurrentY;
                    } else {
                        // Arrival is detected when, on both axes, the destination lies between the
                        // current and proposed positions inclusive, so an overshooting step still
                        // counts; e.g. x going 100 to 150 with destination 120 passes, because 150
                        // >= 120 >= 100.
                        if (((enemy.proposedPositionXf >= enemy.patrolDestXf && enemy.patrolDestXf >= enemy.positionXf) ||
                                (enemy.proposedPositionXf <= enemy.patrolDestXf && enemy.patrolDestXf <= enemy.positionXf)) &&
                                ((enemy.proposedPositionYf >= enemy.patrolDestYf && enemy.patrolDestYf >= enemy.positionYf) ||
                                        (enemy.proposedPositionYf <= enemy.patrolDestYf && enemy.patrolDestYf <= enemy.positionYf))) {
                            // дошёл до точки - смена направления
                            int movePathCurrentX = enemy.patrolStartXf;
                            int movePathCurrentY = enemy.patrolStartYf;
                            enemy.patrolStartXf = enemy.patrolDestXf;
                            enemy.patrolStartYf = enemy.patrolDestYf;
                            enemy.patrolDestXf = movePathCurrentX;
                            enemy.patrolDestYf = movePathCurrentY;
                        }
                        // The step is accepted even when it overshoots the old destination; the
                        // swap above has already pointed the enemy back toward the other end.
                        enemy.positionAccept();
                    }
                    // Computed after any swap, so the enemy faces the end it will walk to next.
                    enemy.direction = enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
                }
                break;
            case 5:
                // сближение с игроком
                int range = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf,
                        player.positionYf);
                // The lost test runs before the shoot test, so beyond lostRangeQf the enemy gives
                // up even if it could still see the player.
                if (range > enemy.enemyType.lostRangeQf) {
                    // очень далеко - потерял
                    enemy.stateChange((byte) 10);
                } else {
                    if (range <= enemy.enemyType.shootRangeQf && map.isShootPossible(enemy.positionXf,
                            enemy.positionYf, player.positionXf, player.positionYf)) {
                        // в зоне выстрела - стрелять
                        enemy.stateChange((byte) 6);
                    } else {
                        // приблизиться
                        enemy.moveTo(player.positionXf, player.positionYf, timeStep);
                        // Hitting a wall or a car switches to a sliding fallback instead of the
                        // straight approach.
                        if (collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)
                                || collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                            // While already sliding, the stored alternative velocity is reused; if
                            // it is blocked too, isSlide is cleared so the next blocked tick picks
                            // a fresh axis.
                            if (enemy.isSlide) {
                                // The step is speed times timeStep shifted right by 10, that is
                                // divided by 1024; e.g. speed 2048 with timeStep 50 gives 102400
                                // >> 10 = 100.
                                enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * timeStep >> 10);
                                enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * timeStep >> 10);
                                if (collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)
                                        || collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                                    // конец
                                    enemy.isSlide = false;
                                } else {
                                    enemy.positionAccept();
                                }
                            } else {
                                enemy.isSlide = true;
                                // On the first blocked tick, a purely horizontal step at full
                                // speedF is tried toward the player's side; when both X values are
                                // equal the negative direction is taken.
                                enemy.speedAlternativeXf = (player.positionXf > enemy.positionXf) ? enemy.speedF : -enemy.speedF;
                                // XOR with itself zeroes the vertical component.
                                enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;
                                enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * timeStep >> 10);
                                // The test keeps the current Y so that only the horizontal
                                // component is checked.
                                if (collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)
                                        || collisionTestMobVsCars(enemy.proposedPositionXf, enemy.positionYf)) {
                                    // пробуем по вертикали
                                    enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                                    enemy.speedAlternativeYf = (player.positionYf > enemy.positionYf) ? enemy.speedF : -enemy.speedF;
                                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * timeStep >> 10);
                                    if (collisionTestMobVsEnv(enemy.positionXf, enemy.proposedPositionYf)
                                            || collisionTestMobVsCars(enemy.positionXf, enemy.proposedPositionYf)) {
                                        // не получилось ни по одной оси
                                        if (!enemy.isSlideReverse) {
                                            // With both axes blocked, the first time the velocity
                                            // is negated and isSlideReverse is set. X is already
                                            // zero, so only the vertical sign flips, and the next
                                            // tick tries that reversed vector through the sliding
                                            // branch. If both axes are blocked again while the
                                            // flag is still set, the enemy drops to standing.
                                            enemy.speedAlternativeXf = -enemy.speedAlternativeXf;
                                            enemy.speedAlternativeYf = -enemy.speedAlternativeYf;
                                            enemy.isSlideReverse = true;
                                        } else {
                                            // конец, стоять
                                            enemy.stateChange((byte) 0);
                                        }
                                    } else {
                                        // сдвиг по вертикали
                                        enemy.positionYf = enemy.proposedPositionYf;
                                    }
                                } else {
                                    // сдвиг по горизонтали
                                    enemy.positionXf = enemy.proposedPositionXf;
                                }
                            }
                            // Faces along the slide velocity by measuring the direction from the
                            // origin to the velocity vector.
                            enemy.direction = Enemy.getDirectionToTarget(0, 0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                        } else {
                            // без проблем
                            enemy.isSlide = false;
                            // Both slide flags are cleared only when the direct approach succeeds,
                            // so one reversal is allowed per stretch of blocked movement.
                            enemy.isSlideReverse = false;
                            enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                            enemy.positionAccept();
                        }
                    }
                }
                break;
            case 6:
                // атака
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf,
                        player.positionYf) <= enemy.enemyType.shootRangeQf
                        && map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)) {
                    // A shot fires only once the state time passes stateTimeOverall. Each shot
                    // moves to state 7, which waits again before returning here, so the rate of
                    // fire comes from these two waits. Losing range or line of sight returns to
                    // the chase without firing.
                    if (enemy.getStateTime() > enemy.stateTimeOverall) {
                        // стрелять!
                        playerDamageTake(enemy.enemyType.getDamage());
                        enemy.stateChange((byte) 7);
                    }
                } else {
                    enemy.stateChange((byte) 5);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 7:
                // после атаки
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 6);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 9:
                // побег
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    // The flee ends on its timer and the enemy goes back to chasing; break skips
                    // the move for this tick.
                    enemy.stateChange((byte) 5);
                    break;
                }
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf,
                        player.positionYf) > enemy.enemyType.lostRangeQf) {
                    // очень далеко - потерял
                    enemy.stateChange((byte) 10);
                } else {

                    // бежать, спасаться
                    enemy.moveFrom(player.positionXf, player.positionYf, timeStep);
                    // moveFrom proposes a step away from the player. Here, unlike in the chase,
                    // the result is clamped to stay at least 1024 inside each map edge; e.g. with
                    // widthTotalF 65536, any X above 64512 becomes 64512.
                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = (Map.widthTotalF - 1024);
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = 1024;
                    }

                    if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                        enemy.proposedPositionYf = (Map.heightTotalF - 1024);
                    } else if (enemy.proposedPositionYf < 1024) {
                        enemy.proposedPositionYf = 1024;
                    }
                    if (collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf) ||
                            collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                        if (enemy.isSlide) {
                            enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * timeStep >> 10);
                            enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * timeStep >> 10);

                            // The reused slide step is clamped to the same 1024 margin before it
                            // is tested.
                            if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                                enemy.proposedPositionXf = (Map.widthTotalF - 1024);
                            } else if (enemy.proposedPositionXf < 1024) {
                                enemy.proposedPositionXf = 1024;
                            }

                            if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                                enemy.proposedPositionYf = (Map.heightTotalF - 1024);
                            } else if (enemy.proposedPositionYf < 1024) {
                                enemy.proposedPositionYf = 1024;
                            }
                            if (collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf) ||
                                    collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                                // конец
                                enemy.isSlide = false;
                            } else {
                                enemy.positionAccept();
                            }
                        } else {
                            enemy.isSlide = true;
                            // The signs are the reverse of the chase version, so the horizontal
                            // trial step leads away from the player's side.
                            enemy.speedAlternativeXf = (player.positionXf > enemy.positionXf) ? -enemy.speedF : enemy.speedF;
                            enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;
                            enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * timeStep >> 10);
                            if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                                enemy.proposedPositionXf = (Map.widthTotalF - 1024);
                            } else if (enemy.proposedPositionXf < 1024) {
                                enemy.proposedPositionXf = 1024;
                            }
                            // The wall test keeps the current Y, so only the horizontal component
                            // is checked against walls.
                            if (collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf) ||
                                    collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                                // по горизонтали не получилось
                                enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                                enemy.speedAlternativeYf = (player.positionYf > enemy.positionYf) ? -enemy.speedF : enemy.speedF;
                                // The vertical trial also steps away from the player and is
                                // clamped to the edge margin before testing.
                                enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * timeStep >> 10);

                                if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                                    enemy.proposedPositionYf = (Map.heightTotalF - 1024);
                                } else if (enemy.proposedPositionYf < 1024) {
                                    enemy.proposedPositionYf = 1024;
                                }
                                if (collisionTestMobVsEnv(enemy.positionXf, enemy.proposedPositionYf) ||
                                        collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                                    // по вертикали тоже не получилось
                                    enemy.stateChange((byte) 5);
                                } else {
                                    enemy.positionYf = enemy.proposedPositionYf;
                                }
                            } else {
                                enemy.positionXf = enemy.proposedPositionXf;
                            }
                        }
                        // Faces along whichever slide velocity was chosen this tick.
                        enemy.direction = Enemy.getDirectionToTarget(0, 0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                    } else {
                        // без проблем
                        enemy.isSlide = false;
                        enemy.isSlideReverse = false;
                        // Faces away from the player by taking the opposite of the direction
                        // toward it.
                        enemy.direction = Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf,
                                player.positionYf));
                        enemy.positionAccept();
                    }
                }
                break;
            case 10:
                // игрок потерян из виду
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf,
                        player.positionYf) <= enemy.enemyType.eyeRangeQf
                        && map.isShootPossible(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf)) {
                    // снова видит игрока
                    enemy.stateChange((byte) 5);
                } else {
                    // A respawn needs more than 5000 units of state time spent lost, the enemy off
                    // screen, the spawn point off screen and no car collision. Spawn coordinates
                    // are cell indices scaled by 1024 plus 512, giving the cell centre; e.g. cell
                    // 3 becomes 3584.
                    if (enemy.getStateTime() > 5000 && !spritesIsOnScreen(enemy.positionXf, enemy.positionYf)
                            && !spritesIsOnScreen((enemy.spawnPositionX << 10) + 512, (enemy.spawnPositionY << 10) + 512)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                        enemyRespawn(enemy);
                        // The return skips the final facing update for an enemy that has just been
                        // respawned.
                        return;
                    }
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
        }
    }

  /*
   * Drives enemy combat behaviour and a scripted end-of-level scene for the game.
   * enemyAIDefensiveUpdate is a per-frame state machine keyed on enemy.getState(). Each movement
   * step has moveTo or moveFrom fill the enemy's proposed position, tests that position against the
   * environment and cars, and commits it with positionAccept only when it is clear. The epilogue
   * methods share the static epilogState and the chosen citizen. epilogInit must run before
   * epilogUpdate, which steps the numbered scene once per frame and reuses the same enemy, citizen
   * and car updates as normal play. epilogDispose drops the references afterwards, and epilogPaint
   * only draws the world.
   */
  /**
   * The player, map, camera and epilogue fields are static, so every instance shares them; the
   * sprite lists belong to each instance.
   */

    //enemy defensive behaviour
    private void enemyAIDefensiveUpdate(Enemy enemy, int timeElapsed)
    {
        // States used here: 0 stand and watch, 1 patrol, 5 chase, 6 aim and shoot, 7 pause after a
        // shot, 8 keep out of the player's weapon range, 9 timed retreat, 10 player lost. Slide
        // steps scale speed by (speed*timeElapsed)>>10. For example, speedF 2048 over 50 ms moves
        // 102400>>10 = 100 fixed-point steps.
        switch(enemy.getState())
        {
            // A standing enemy reacts only when aggroLevel is 1. Any other aggro level leaves it
            // facing the player without ever starting a chase.
            case 0:
                if(enemy.aggroLevel == 1)
                {
                    // Both nested tests must pass to start chasing: the player within eyeRangeQf,
                    // and a clear shot line from map.isShootPossible.
                    if(getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.eyeRangeQf)
                    if(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                    enemy.stateChange((byte)5);
                }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 1:
                //patrol between start and destination, swapping them at the end or when blocked by a car
                if(enemy.aggroLevel == 1)
                {
                    if(getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.eyeRangeQf)
                    if(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                    {
                        enemy.stateChange((byte)5);
                        // Leaving here skips the patrol step and the direction update, so a
                        // spotted enemy does not move this frame.
                        break;
                    }
                }
                // moveTo only fills proposedPositionXf/Yf; nothing moves until positionAccept.
                enemy.moveTo(enemy.patrolDestXf, enemy.patrolDestYf, timeElapsed);

                // When a car blocks the step, the ends swap and the position is not accepted, so
                // the enemy stays put and heads back next frame.
                if(collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    int tmpX=enemy.patrolStartXf;
                    int tmpY=enemy.patrolStartYf;

                    enemy.patrolStartXf=enemy.patrolDestXf;
                    enemy.patrolStartYf=enemy.patrolDestYf;

                    enemy.patrolDestXf=tmpX;
                    enemy.patrolDestYf=tmpY;
                }
                else
                {
                    // Arrival test: on each axis the destination must lie between the current and
                    // proposed positions. For example, x 5000 stepping to 5100 with destination
                    // 5050 passes, because 5100>=5050>=5000; the ends then swap.
                    if((((enemy.proposedPositionXf>=enemy.patrolDestXf)&&(enemy.patrolDestXf>=(enemy.positionXf)))||((enemy.proposedPositionXf<=enemy.patrolDestXf)&&(enemy.patrolDestXf<=(enemy.positionXf))))&&(((enemy.proposedPositionYf>=enemy.patrolDestYf)&&(enemy.patrolDestYf>=(enemy.positionYf)))||((enemy.proposedPositionYf<=enemy.patrolDestYf)&&(enemy.patrolDestYf<=(enemy.positionYf)))))
                    {
                        int tmpX=enemy.patrolStartXf;
                        int tmpY=enemy.patrolStartYf;

                        enemy.patrolStartXf=enemy.patrolDestXf;
                        enemy.patrolStartYf=enemy.patrolDestYf;

                        enemy.patrolDestXf=tmpX;
                        enemy.patrolDestYf=tmpY;
                    }
                    // The step is committed whether or not the ends swapped, so the enemy may pass
                    // its destination by up to one step.
                    enemy.positionAccept();
                }

                // Turns toward the destination as it stands after any swap, so a turnaround shows
                // at once.
                enemy.direction=enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
                break;
            case 5:
            {
                //move towards the player, sliding along obstacles
                int rangeQ=  getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

                // Beyond lostRangeQf the chase ends in state 10 regardless of line of sight.
                if (rangeQ > enemy.enemyType.lostRangeQf)
                {
                    enemy.stateChange((byte)10);
                    break;
                }

                // Retreat when the enemy is inside the player's weapon range but outranges the
                // player. For example, player range 4000, enemy shootRangeQf 9000 and rangeQ 3000
                // with a clear line gives state 8. This check runs before the shoot check, so it
                // wins.
                if((rangeQ<=player.weaponInfo[player.weapon][5])&&(player.weaponInfo[player.weapon][5]<enemy.enemyType.shootRangeQf)&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))
                {
                    enemy.stateChange((byte)8);
                    break;
                }

                // Shoots only with both range and a clear line; otherwise it keeps closing in.
                if((rangeQ<=enemy.enemyType.shootRangeQf)&&map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                {
                    enemy.stateChange((byte)6);
                    break;
                }

                enemy.moveTo(player.positionXf, player.positionYf, timeElapsed);

                // The direct step is clear, so any sliding is abandoned and both slide flags reset
                // before the move is accepted.
                if(!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    enemy.isSlide=false;
                    enemy.isSlideReverse = false;
                    enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                    enemy.positionAccept();
                    break;
                }

                // Keep the slide velocity chosen earlier. When it is blocked, isSlide clears, so
                // the next blocked frame picks a fresh axis.
                if(enemy.isSlide)
                {
                    enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);
                    enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                    if ((!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf))&&(!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)))
                    {
                        enemy.positionAccept();
                    }
                    else
                    {
                        enemy.isSlide = false;
                    }
                }
                else
                {
                    // Start a slide: first try moving only along X toward the player, keeping Y
                    // unchanged.
                    enemy.isSlide=true;
                    enemy.speedAlternativeXf=(player.positionXf>enemy.positionXf)?enemy.speedF:-enemy.speedF;
                    // x ^= x always yields 0, so this clears the vertical slide component.
                    enemy.speedAlternativeYf^=enemy.speedAlternativeYf;
                    enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);

                    // The environment test uses the current Y, because only X changes on this
                    // attempt.
                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                        enemy.positionXf=enemy.proposedPositionXf;
                    else
                    {
                        // X is blocked, so its component is zeroed and the slide switches to Y
                        // toward the player.
                        enemy.speedAlternativeXf^=enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf=(player.positionYf>enemy.positionYf)?enemy.speedF:-enemy.speedF;
                        enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                        if(!collisionTestMobVsEnv(enemy.positionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                            enemy.positionYf=enemy.proposedPositionYf;
                        else
                        {
                            // With X already zero, the reversal only flips the vertical component.
                            // Because isSlide stays true, the next frame tries the opposite
                            // vertical direction. A second full block drops the enemy to state 0.
                            if (!enemy.isSlideReverse)
                            {
                                enemy.speedAlternativeXf=-enemy.speedAlternativeXf;
                                enemy.speedAlternativeYf=-enemy.speedAlternativeYf;
                                enemy.isSlideReverse = true;
                            }
                            else
                            {
                                enemy.stateChange((byte)0);
                            }
                        }
                    }
                }
                // Faces along the slide velocity, measured from (0,0). The direct-move branch
                // leaves earlier and faces the player instead.
                enemy.direction=Enemy.getDirectionToTarget(0,0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
            }
                break;
            // Aiming state. It returns to chase when the player goes out of shoot range or the
            // line is lost. It fires only after getStateTime exceeds stateTimeOverall, then deals
            // damage and moves to state 7.
            case 6:
                if(getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)>enemy.enemyType.shootRangeQf)
                {
                    enemy.stateChange((byte)5);
                }
                else
                    if(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                    {
                        if (enemy.getStateTime() > enemy.stateTimeOverall)
                        {
                            playerDamageTake(enemy.enemyType.getDamage());

                            enemy.stateChange((byte)7);
                        }
                    }
                    else
                    {
                        enemy.stateChange((byte)5);
                    }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            // Post-shot pause. It switches to retreat under the same outrange rule as the chase.
            // Otherwise it returns to aiming once stateTimeOverall has passed.
            case 7:
                if((getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=player.weaponInfo[player.weapon][5])&&(player.weaponInfo[player.weapon][5]<enemy.enemyType.shootRangeQf)&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))
                {
                    enemy.stateChange((byte)8);
                }
                else
                    if (enemy.getStateTime() > enemy.stateTimeOverall)
                    {
                        enemy.stateChange((byte)6);
                    }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 8:
            {
                //keep out of the player's weapon range, staying inside the map borders
                int rangeQ=  getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

                // Retreat ends when the enemy is more than one unit (1024) beyond the player's
                // weapon range with a clear line, or when the player's range already reaches the
                // enemy's own. For example, player range 4000 needs rangeQ above 5024. The enemy
                // then shoots if within shootRangeQf and otherwise chases.
                if (((rangeQ>player.weaponInfo[player.weapon][5]+(1024))&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))||(player.weaponInfo[player.weapon][5]>=enemy.enemyType.shootRangeQf))
                {
                    if (rangeQ <= enemy.enemyType.shootRangeQf)
                    {
                        enemy.stateChange((byte)6);
                        break;
                    }
                    enemy.stateChange((byte)5);
                    break;
                }

                // Checked only after the exit test above, so a lost player still ends in state 10.
                if (rangeQ > enemy.enemyType.lostRangeQf)
                {
                    enemy.stateChange((byte)10);
                    break;
                }

                // moveFrom proposes a step directly away from the player.
                enemy.moveFrom(player.positionXf, player.positionYf, timeElapsed);

                // Keeps the proposal at least one unit (1<<10) inside the map. Here the low side
                // clamps to 1023, one below the margin used in state 9.
                if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                    enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                        if(enemy.proposedPositionXf<(1<<10))
                            enemy.proposedPositionXf=(1<<10)-1;

                if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                    enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                        if(enemy.proposedPositionYf<(1<<10))
                            enemy.proposedPositionYf=(1<<10)-1;

                // A clear step away resets sliding and faces away from the player, using the
                // opposite of the player-facing direction.
                if(!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    enemy.isSlide=false;
                    enemy.isSlideReverse = false;
                    enemy.direction=Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf, player.positionYf));
                    enemy.positionAccept();
                    break;
                }
                else
                {
                    if(enemy.isSlide)
                    {
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);
                        enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<(1<<10))
                                    enemy.proposedPositionXf=(1<<10)-1;

                        if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                            enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                if(enemy.proposedPositionYf<(1<<10))
                                    enemy.proposedPositionYf=(1<<10)-1;

                        if ((!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf))&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                        {
                            enemy.positionAccept();
                        }
                        else
                        {
                            enemy.isSlide = false;
                        }
                    }
                    else
                    {
                        enemy.isSlide=true;
                        // The signs are inverted compared with the chase slide: the first axis
                        // tried moves away from the player along X.
                        enemy.speedAlternativeXf=(player.positionXf>enemy.positionXf)?-enemy.speedF:enemy.speedF;
                        enemy.speedAlternativeYf^=enemy.speedAlternativeYf;
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<(1<<10))
                                    enemy.proposedPositionXf=(1<<10)-1;

                        if (!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                            enemy.positionXf=enemy.proposedPositionXf;
                        else
                        {
                            enemy.speedAlternativeXf^=enemy.speedAlternativeXf;
                            enemy.speedAlternativeYf=(player.positionYf>enemy.positionYf)?-enemy.speedF:enemy.speedF;
                            enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                            if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                                enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                    if(enemy.proposedPositionYf<(1<<10))
                                        enemy.proposedPositionYf=(1<<10);

                            // When both axes are blocked, there is no reversal as in the chase.
                            // The enemy shoots if it has range and line; otherwise it stays in
                            // state 8 with isSlide still set.
                            if(!collisionTestMobVsEnv(enemy.positionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                                enemy.positionYf=enemy.proposedPositionYf;
                            else
                            {
                                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.shootRangeQf)
                                    if (map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                                    {
                                        enemy.stateChange((byte)6);
                                    }
                            }
                        }
                    }
                }
                // Faces along the slide velocity, as in the chase.
                enemy.direction=Enemy.getDirectionToTarget(0,0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
            }
                break;
            // Timed retreat: after stateTimeOverall it returns to chase, whatever the distance.
            // Its edge clamps use exactly 1024 on the low side.
            case 9:
                if (enemy.getStateTime() > enemy.stateTimeOverall)
                {
                    enemy.stateChange((byte)5);
                    break;
                }

                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.lostRangeQf)
                {
                    enemy.stateChange((byte)10);
                    break;
                }

                enemy.moveFrom(player.positionXf, player.positionYf, timeElapsed);

                if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                    enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                        if(enemy.proposedPositionXf<1<<10)
                            enemy.proposedPositionXf=1<<10;

                if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                    enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                        if(enemy.proposedPositionYf<1<<10)
                            enemy.proposedPositionYf=1<<10;

                if(!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    enemy.isSlide=false;
                    enemy.isSlideReverse = false;
                    enemy.direction=Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf, player.positionYf));
                    enemy.positionAccept();
                    break;
                }
                else
                {
                    if(enemy.isSlide)
                    {
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);
                        enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<1<<10)
                                    enemy.proposedPositionXf=1<<10;

                        if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                            enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                if(enemy.proposedPositionYf<1<<10)
                                    enemy.proposedPositionYf=1<<10;

                        if ((!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf))&&(!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)))
                        {
                            enemy.positionAccept();
                        }
                        else
                        {
                            enemy.isSlide = false;
                        }
                    }
                    else
                    {
                        enemy.isSlide=true;
                        enemy.speedAlternativeXf=(player.positionXf>enemy.positionXf)?-enemy.speedF:enemy.speedF;
                        enemy.speedAlternativeYf^=enemy.speedAlternativeYf;
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<1<<10)
                                    enemy.proposedPositionXf=1<<10;

                        if (!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf,enemy.proposedPositionYf))
                            enemy.positionXf=enemy.proposedPositionXf;
                        else
                        {
                            enemy.speedAlternativeXf^=enemy.speedAlternativeXf;
                            enemy.speedAlternativeYf=(player.positionYf>enemy.positionYf)?-enemy.speedF:enemy.speedF;
                            enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                            if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                                enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                    if(enemy.proposedPositionYf<1<<10)
                                        enemy.proposedPositionYf=1<<10;

                            // Here a double block ends the retreat and returns to chase.
                            if(!collisionTestMobVsEnv(enemy.positionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                                enemy.positionYf=enemy.proposedPositionYf;
                            else
                                enemy.stateChange((byte)5);
                        }
                    }
                }
                enemy.direction=Enemy.getDirectionToTarget(0,0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                break;
            case 10:
                //player lost: wait, then respawn once neither the enemy nor its spawn point is visible
                if((getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.eyeRangeQf)&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))
                {
                    enemy.stateChange((byte)5);
                }
                else
                    if (enemy.getStateTime() > 5000 && !spritesIsOnScreen(enemy.positionXf, enemy.positionYf)&&!spritesIsOnScreen((enemy.spawnPositionX<<10)+512, (enemy.spawnPositionY<<10)+512)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                    {
                        enemyRespawn(enemy);
                        // Returns so the direction assignment below does not run on the respawned
                        // enemy.
                        return;
                    }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
        }
    }

    /**
     * Must run before epilogUpdate, because epilogUpdate reads epilogCitizen from its first state.
     */
    private void epilogInit()
    {
        epilogState = 0;
        // The player is hidden for the whole scene, while its position is still used in state 0.
        player.isVisible = false;
        epilogDeathTimeCurrentMs = 0;

        //keeps the last citizen of the list
        for(int citizenIndex = 0; citizenIndex<citizens.size(); citizenIndex++)
        {
            epilogCitizen = (Citizen)citizens.elementAt(citizenIndex);
        }

        //keeps the last car of the list
        for(int carIndex = 0; carIndex<cars.size(); carIndex++)
        {
            epilogCar=(Car)cars.elementAt(carIndex);
        }
    }

    private void epilogDispose()
    {
        epilogCitizen = null;
        epilogCar = null;
    }

    /**
     * One call per frame. States 0, 1 and 5 never advance in this method, and state 10 stays put.
     * Every other state advances only through its own epilogState++.
     */
    private void epilogUpdate(int timeElapsed)
    {
        switch(epilogState)
        {
            case 0:
                enemiesUpdate(timeElapsed);
                citizensUpdate(timeElapsed);

                // Pins the hidden player to the citizen, so the hotspot test fires at the
                // citizen's position.
                player.positionXf = epilogCitizen.positionXf;
                player.positionYf = epilogCitizen.positionYf;
                playerHotSpotTest();

                break;
            case 1:
                citizensUpdate(timeElapsed);
                timerUpdate(timeElapsed);
                break;
            case 2:
                // Waits for the camera offsets to settle at zero, then starts the player's car
                // with state 1.
                if((cameraOffsetCurrentXf == 0)&&(cameraOffsetCurrentYf == 0))
                {
                    player.car.stateChange((byte)1);

                    epilogState++;
                }

                break;
            case 3:
                cameraCurrentPositionXf = player.car.positionXf;
                cameraCurrentPositionYf = player.car.positionYf;

                // The car is moved by the car AI and re-registered with carWorldAssign, as any AI
                // car would be.
                carAIMove(player.car, timeElapsed);
                carWorldAssign(player.car);

                // Advances once the car's X reaches or passes the citizen's X, approaching from
                // larger values.
                if(player.car.positionXf <= epilogCitizen.positionXf)
                {
                    epilogState++;
                }

                break;
            case 4:
                // This branch runs once because it advances in the same call. It shows and
                // activates every enemy and sets each one's direction to 2.
                for(int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
                {
                    ((Enemy)enemies.elementAt(enemyIndex)).isActive = true;
                    ((Enemy)enemies.elementAt(enemyIndex)).isVisible = true;
                    ((Enemy)enemies.elementAt(enemyIndex)).setDirection((byte)2);
                }

                hotspotTriggerRelease((byte)5);

                epilogState++;

                break;
            case 5:
                timerUpdate(timeElapsed);
                break;
            case 6:

                if((cameraOffsetCurrentXf == 0)&&(cameraOffsetCurrentYf == 0))
                {
                    epilogState++;
                }
                break;
            case 7:
                enemiesUpdate(timeElapsed);
                citizensUpdate(timeElapsed);

                for(int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
                {
                    Enemy enemy = (Enemy)enemies.elementAt(enemyIndex);

                    // Only enemies whose spriteId is 26 take part in the confrontation.
                    if(enemy.enemyType.spriteId == 26)
                    {
                        if(enemy.isTargetInShootRange(epilogCitizen.positionXf, epilogCitizen.positionYf))
                        {
                            enemy.stateChange((byte)0);

                            conversationInit(0, inGameState);

                            epilogCitizen.stateChange((byte)6);

                            // Set together with starting conversation 0 and putting the citizen in
                            // state 6. It stays set until state 8 has run for 1200 ms.
                            cheatCodeImmortalFlag = true;

                            epilogState++;

                            for(int enemyIndex2 = 0; enemyIndex2 < enemies.size(); enemyIndex2++)
                            {
                                Enemy enemy2 = (Enemy)enemies.elementAt(enemyIndex2);

                                if(enemy2.enemyType.spriteId == 26)
                                    enemy2.stateChange((byte)0);
                            }
                            // This break leaves only the enemy loop. Since the state has already
                            // advanced, the remaining enemies are skipped this frame.
                            break;
                        }
                    }
                }

                break;
            case 8:
                // Reapplied every frame, so the citizen is held in state 6 while the others
                // update.
                epilogCitizen.stateChange((byte)6);

                {
                    enemiesUpdate(timeElapsed);
                    citizensUpdate(timeElapsed);
                }
                epilogDeathTimeCurrentMs += timeElapsed;

                // With 60 ms frames this takes 20 frames (20 × 60 = 1200).
                if(epilogDeathTimeCurrentMs >= 1200)
                {
                    cheatCodeImmortalFlag = false;

                    for(int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
                    {
                        Enemy enemy = (Enemy)enemies.elementAt(enemyIndex);

                        if(enemy.enemyType.spriteId == 26)
                        {
                            enemy.stateChange((byte)0);
                            // With aggroLevel 0, states 0 and 1 of enemyAIDefensiveUpdate never
                            // switch to chase, so these enemies stay passive.
                            enemy.aggroLevel = 0;
                        }
                    }

                    epilogCitizen.stateChange((byte)1);

                    epilogState++;
                }

                break;
            case 9:
                enemiesUpdate(timeElapsed);
                citizensUpdate(timeElapsed);

                // Advances once the citizen has spent over 1500 ms in state 1, set above.
                if(epilogCitizen.stateTime > 1500)
                {
                    epilogState++;
                }

                break;
            case 10:
                {
                    // Called on every frame for as long as epilogState remains 10.
                    levelFinalize();
                }
                break;
        }
    }

    private void epilogPaint(Graphics g)
    {
        // The scene draws only the world; no extra overlay is painted here.
        worldPaint(g);
    }

  /*
   * Runs the hotspot trigger system and paints the HUD during play. Hotspots are built from the
   * map's hotspot trigger layer. Entering one deactivates its group and releases its trigger, and
   * hotspotTriggerRelease then dispatches on the trigger type. Many types end in
   * hotspotTriggerFinalize, which activates one group, releases the next trigger by id (so triggers
   * can chain) and recomputes which hotspot the player stands in. The paint methods convert 10-bit
   * fixed-point map positions to screen pixels using the camera and tile size, and the message and
   * blood effects are advanced by per-frame update calls with a time delta.
   */

	/**
	 * Scans the hotspot trigger layer until getTrigger returns null. Only triggers whose params[1]
	 * is non-negative become hotspots, and any previously active trigger is forgotten.
	 */
	private void hotspotsInit() {
		hotSpotTriggerActive = null;
		hotSpots = new Vector();
		{
			Trigger trigger;

			for (int ti = 0; (trigger = Map.layerTriggersHotSpots.getTrigger(ti)) != null; ++ti) {
				if (trigger.params[1] >= 0)
					hotSpots.addElement(new HotSpot(trigger));
			}
		}
	}

	/**
	 * Trigger types 1, 2 and 13 act only when inGameState is 1, and types 24 to 26 only when it is
	 * 2 with a matching car type. Every other type always acts. Acting means recording the hotspot
	 * as blocked, deactivating its params[0] group and releasing its trigger; a type whose state
	 * condition fails is entered with no effect.
	 */
	private void hotspotEnter(HotSpot hotSpot) {
		boolean done = false;
		switch (hotSpot.trigger.type) {
		// triggers handled only while on foot
		case 1:
		case 2:
		case 13:
			if (inGameState == 1) {
				player.hotSpotBlocked = hotSpot;
				hotspotDeactivate((byte) hotSpot.trigger.params[0]);
				hotspotTriggerRelease(hotSpot.trigger);
			}
			done = true;
			break;
		// triggers handled only while in a car
		case 24:
		case 25:
		case 26:
			if (inGameState == 2) {
				// A negative params[8] accepts any car; otherwise params[8] indexes carTypes and
				// the car type must be that exact instance.
				if (hotSpot.trigger.params[8] < 0 || player.car.carType == carTypes[hotSpot.trigger.params[8]]) {
					player.hotSpotBlocked = hotSpot;
					hotspotDeactivate((byte) hotSpot.trigger.params[0]);
					hotspotTriggerRelease(hotSpot.trigger);
				}
			}
			done = true;
			break;
		}

		if (!done) {
			player.hotSpotBlocked = hotSpot;
			hotspotDeactivate((byte) hotSpot.trigger.params[0]);
			hotspotTriggerRelease(hotSpot.trigger);
		}
	}

	/**
	 * params[0] acts as a group id: every hotspot whose id matches, after the byte cast, is
	 * switched on, and a negative id does nothing.
	 */
	private void hotspotActivate(byte id) {
		if (id < 0)
			return;

		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if ((byte) hotspot.trigger.params[0] == id)
				hotspot.isActive = true;
		}
	}

	/**
	 * Mirror of hotspotActivate; switches off every hotspot in the group, so entering one hotspot
	 * disables all hotspots that share its id.
	 */
	private void hotspotDeactivate(byte id) {
		if (id < 0)
			return;

		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if ((byte) hotspot.trigger.params[0] == id)
				hotspot.isActive = false;
		}
	}

	/**
	 * Activation runs before the release, so a chained trigger already sees the newly active
	 * group. After the chain returns, blocked is reset to an active hotspot whose tile rectangle
	 * contains the player's position, or to null. With positionXf 5632, the player is at tile 5.
	 */
	private void hotspotTriggerFinalize(byte activateId, byte releaseId) {
		hotspotActivate(activateId);
		hotspotTriggerRelease(releaseId);

		boolean done = false;
		int playerPositionX = player.positionXf >> 10;
		int playerPositionY = player.positionYf >> 10;

		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if (hotspot.positionLeft <= playerPositionX && hotspot.positionRight >= playerPositionX
					&& hotspot.positionUp <= playerPositionY && hotspot.positionDown >= playerPositionY && hotspot.isActive) {
				player.hotSpotBlocked = hotspot;
				done = true;
				break;
			}
		}
		if (!done)
			player.hotSpotBlocked = null;
	}

	/**
	 * Uses params[5] and params[6] of the current trigger as its default continuation; does
	 * nothing when no trigger has been released yet.
	 */
	private void hotspotTriggerFinalize() {
		if (hotSpotTriggerActive != null)
			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[5], (byte) hotSpotTriggerActive.params[6]);
	}

	/**
	 * Finds the first trigger in the layer whose params[0] equals id and releases only that one. A
	 * negative id or no match ends the chain.
	 */
	private void hotspotTriggerRelease(byte id) {
		if (id < 0)
			return;

		Trigger trigger;
		for (int i = 0; (trigger = Map.layerTriggersHotSpots.getTrigger(i)) != null; ++i) {
			if (trigger.params[0] == id) {
				hotspotTriggerRelease(trigger);
				break;
			}
		}
	}

	/**
	 * Types that call a finalize continue the chain at once. Conversation, shop, message,
	 * question, level-ending, camera and sniper types return without finalizing, leaving
	 * hotSpotTriggerActive set and its continuation not run here. Unlisted types do nothing.
	 */
	private void hotspotTriggerRelease(Trigger trigger) {
		hotSpotTriggerActive = trigger;

		switch (hotSpotTriggerActive.type) {
		// enemies activation
		case 0:
			enemiesActivate(hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// conversation
		case 1:
			conversationInit(hotSpotTriggerActive.params[8], inGameState);
			break;
		// shops
		case 2:
			shopInit(hotSpotTriggerActive.params[8]);
			break;
		// dummy visibility
		case 3:
			dummyVisibilityToggle((byte) hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9] > 0);
			hotspotTriggerFinalize();
			break;
		// (text) message
		case 4:
			messageInit(txtConversationsAndQuests.getText(hotSpotTriggerActive.params[8]), txtConversationsAndQuests, false, true, false, -1, -1);
			break;
		// question
		case 5:
			messageQuestionNegativeAnswerActivateId = (byte) hotSpotTriggerActive.params[9];
			messageQuestionNegativeAnswerReleaseId = (byte) hotSpotTriggerActive.params[10];
			messageInit(txtConversationsAndQuests.getText(hotSpotTriggerActive.params[8]), txtConversationsAndQuests, false, true, true, 0, 1);
			break;
		// tutorial
		case 6:
			tutorialLaunch((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// hotspot deactivation
		case 7:
			hotspotDeactivate((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// level ending
		case 8:
			if (hotSpotTriggerActive.params[8] != 0)
				levelEndingConfirm();
			else
				levelEndingSummary(true);
			break;
		// in-game state change
		case 9:
			hotspotTriggerFinalize();
			// The finalize runs before the state change, so the chain completes under the current
			// state.
			inGameSetState((byte) 12);
			break;
		// scene start
		case 10:
			scenarioEventStart((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// timer
		case 11:
			timerAdd(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9], hotSpotTriggerActive.params[10] == 1, (byte) hotSpotTriggerActive.params[11], (byte) hotSpotTriggerActive.params[12]);
			hotspotTriggerFinalize();
			break;
		// start camera event
		case 12:
			cameraEventLaunch(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[5], (byte) hotSpotTriggerActive.params[6]);
			break;
		// roller
		case 13:
			player.stateChange(Player2.STATE_IDLE);
			hotspotTriggerFinalize();
			rollerInit((byte) 8, true);
			break;
		// statistic compare
		case 14:
			// Branching check: if it passes, the default ids params[5] and params[6] continue the
			// chain; if it fails, params[10] and params[11] are used instead.
			if (player.getStatistic((byte) hotSpotTriggerActive.params[8]) >= hotSpotTriggerActive.params[9]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[11]);
			break;
		// statistic add
		case 15:
			player.statisticValueAdd(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// statistic set
		case 16:
			player.setStatistic(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// inventory check for selected item
		case 17:
			if (player.inventoryGetAmount((byte) hotSpotTriggerActive.params[8]) >= hotSpotTriggerActive.params[9]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[11]);
			break;
		// inventory item add
		case 18:
			player.inventoryAdd((byte) hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// inventory item set
		case 19:
			player.inventorySet((byte) hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9]);
			hotspotTriggerFinalize();
			break;
		// crime level inequality
		case 20:
			if (crimeLevelInt <= hotSpotTriggerActive.params[8]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[9], (byte) hotSpotTriggerActive.params[10]);
			break;
		// crime level increment
		case 21:
			// The sum is cast to byte, so it is truncated to 8 bits before crimeLevelSet sees it.
			crimeLevelSet((byte) (crimeLevelInt + hotSpotTriggerActive.params[8]));
			hotspotTriggerFinalize();
			break;
		// crime level set
		case 22:
			crimeLevelSet((byte) hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// spawn waiting cars
		case 23:
			carsSpawnWaiting(hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// finalize only
		case 24:
			hotspotTriggerFinalize();
			break;
		// car exit
		case 25: {
			// The car is read before playerCarExit so that it can still be given state -2
			// afterwards.
			Car toDelete = player.car;
			playerCarExit();
			if (toDelete != null)
				toDelete.stateChange((byte) -2);
		}
			hotspotTriggerFinalize();
			break;
		// car health compare
		case 26:
			if (player.car.energyPoints >= hotSpotTriggerActive.params[9]) {
				hotspotTriggerFinalize();
				break;
			}

			hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[10], (byte) hotSpotTriggerActive.params[11]);
			break;
		// remove timer
		case 27:
			timerRemove(hotSpotTriggerActive.params[8]);
			hotspotTriggerFinalize();
			break;
		// finalize only
		case 28:
			hotspotTriggerFinalize();
			break;
		// sniper
		case 29:
			sniperInit(hotSpotTriggerActive.params[8], hotSpotTriggerActive.params[9], hotSpotTriggerActive.params[10], hotSpotTriggerActive.params[11]);
			break;
		}
	}

	/**
	 * Markers are culled in fixed-point map units before conversion. With tileWidth 16, a marker
	 * at 10752 (10.5 tiles) and a camera at 8192 give (2560*16+512)>>10 = 40 pixels.
	 */
	private void hotspotsMarkersPaint(Graphics g) {
		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if (hotspot.isActive && hotspot.markerType != -1
					&& hotspot.markerPositionXf >= spritesDisplayBorderLeftF && hotspot.markerPositionXf <= spritesDisplayBorderRightF
					&& hotspot.markerPositionYf >= spritesDisplayBorderTopF && hotspot.markerPositionYf <= spritesDisplayBorderBottomF) {
				// fixed-point (10 bits) map position to rounded screen pixels
				hudAnimation.drawFrame(g, hotspot.getSequenceId(), animationGlobalCounter, (hotspot.markerPositionXf - camera.posXf) * Map.tileWidth + 512 >> 10,
						(hotspot.markerPositionYf - camera.posYf) * Map.tileHeight + 512 >> 10, 0);
			}
		}
	}

	/**
	 * Starts the damage flash, counted down in the same units as the update delta.
	 */
	private void hudBloodInit() {
		hudBloodTimeLeft = 200;
	}

	/**
	 * Clamps at zero, so the paint check for exactly zero ends the effect; a large delta cannot
	 * leave a negative remainder.
	 */
	private void hudBloodUpdate(int delta) {
		if (hudBloodTimeLeft > 0) {
			hudBloodTimeLeft -= delta;
			if (hudBloodTimeLeft < 0)
				hudBloodTimeLeft = 0;
		}
	}

	/**
	 * Draws a red border and four corner sprites. Frame 1 is used while 100 or more remains and
	 * frame 0 for the last 100, so with a delta of 20 each phase lasts five updates.
	 */
	private void hudBloodPaint(Graphics g) {
		if (hudBloodTimeLeft == 0)
			return;

		g.setColor(0xa00000);
		g.drawRect(0, 0, C.getScreenWidth() - 1, C.getScreenHeight() - 1);

		int animationFrame = 0;
		if (hudBloodTimeLeft >= 100)
			animationFrame = 1;

		// left up
		hudAnimation.drawFrame(g, 44, animationFrame, 0, 0, 0);
		// right up
		hudAnimation.drawFrame(g, 45, animationFrame, C.getScreenWidth() - 1, 0, 0);
		// left down
		hudAnimation.drawFrame(g, 46, animationFrame, 0, C.getScreenHeight() - 1, 0);
		// right down
		hudAnimation.drawFrame(g, 47, animationFrame, C.getScreenWidth() - 1, C.getScreenHeight() - 1, 0);
	}

	/**
	 * Only hotspots with arrowType other than -1 get arrows. A marker already on screen vertically
	 * and horizontally leaves arrowIndex at -1, so nothing is drawn for it.
	 */
	private void hudHotspotsArrowsPaint(Graphics g) {
		for (int i = hotSpots.size() - 1; i >= 0; --i) {
			HotSpot hotspot = (HotSpot) hotSpots.elementAt(i);
			if (hotspot.isActive && hotspot.arrowType != -1) {
				int arrowIndex = -1;

				int markerPositionX = (hotspot.markerPositionXf - camera.posXf) * Map.tileWidth + 512 >> 10;
				int markerPositionY = (hotspot.markerPositionYf - camera.posYf) * Map.tileHeight + 512 >> 10;

				// markers off screen get an arrow pinned to the screen edge
				if (markerPositionX < 0) {
					// XOR with itself sets the x coordinate to 0, pinning the arrow to the left
					// edge.
					markerPositionX ^= markerPositionX;

					// The y coordinate is clamped into 24 to screen height minus 24, and clamping
					// at either end selects a separate corner sequence.
					if (markerPositionY < 24) {
						arrowIndex = 14;
						markerPositionY = 24;
					} else if (markerPositionY > C.getScreenHeight() - 24) {
						arrowIndex = 16;
						markerPositionY = C.getScreenHeight() - 24;
					} else
						arrowIndex = 10;
				} else if (markerPositionX >= C.getScreenWidth()) {
					markerPositionX = C.getScreenWidth() - 1;

					if (markerPositionY < 24) {
						arrowIndex = 15;
						markerPositionY = 24;
					} else if (markerPositionY > C.getScreenHeight() - 24) {
						arrowIndex = 17;
						markerPositionY = C.getScreenHeight() - 24;
					} else
						arrowIndex = 11;
				} else {
					if (markerPositionY < 24) {
						arrowIndex = 12;
						markerPositionY = 24;
					} else if (markerPositionY > C.getScreenHeight() - 24) {
						arrowIndex = 13;
						markerPositionY = C.getScreenHeight() - 24;
					}
				}

				if (arrowIndex >= 0) {
					if (hotspot.arrowType == 1) {
						// arrowType 1 selects the alternate set of sequences, offset by 20 from
						// the default ones.
						arrowIndex += 20;
					}
					hudAnimation.drawFrame(g, arrowIndex, animationGlobalCounter, markerPositionX, markerPositionY, 0);
				}
			}
		}
	}

	/**
	 * Both message types build uppercase copies of two texts, converting only ASCII a to z, and
	 * use them to measure widths. The upper line starts fully off-screen left at minus its width,
	 * and the lower line starts at the right edge. Unknown types leave the current message
	 * unchanged.
	 */
	private void hudMessageInit(byte messageType) {
		switch (messageType) {
		case 0: {
			hudMessagetType = messageType;

			hudMessageDissplayTime = 0;
			hudMessageIsVisible = true;

			char[] upperText = new char[txt.getText(0 + levelCurrent).length];
			for (int i = upperText.length - 1; i >= 0; --i) {
				upperText[i] = txt.getText(0 + levelCurrent)[i];
				if (upperText[i] >= 'a' && upperText[i] <= 'z')
					upperText[i] -= 'a' - 'A';
			}
			hudMessageUpperPosX = -txt.getTextWidth(upperText);
			// Adding half of the negative width centers the line. With a screen 240 wide and text
			// 100 wide: 120 - 50 = 70.
			hudMessageUpperCenterPosX = (C.getScreenWidth() >> 1) + (hudMessageUpperPosX >> 1);

			char[] lowerText = new char[txt.getText(18 + levelCurrent).length];
			for (int i = lowerText.length - 1; i >= 0; --i) {
				lowerText[i] = txt.getText(18 + levelCurrent)[i];
				if (lowerText[i] >= 'a' && lowerText[i] <= 'z')
					lowerText[i] -= 'a' - 'A';
			}
			hudMessageLowerPosX = C.getScreenWidth();
			hudMessageLowerCenterPosX = (C.getScreenWidth() - txt.getTextWidth(lowerText)) >> 1;
			break;
		}

		case 1: {
			hudMessagetType = messageType;

			hudMessageDissplayTime = 0;
			hudMessageIsVisible = true;
			char[] upperText = new char[txt.getText(72).length];
			for (int i = upperText.length - 1; i >= 0; --i) {
				upperText[i] = txt.getText(72)[i];
				if (upperText[i] >= 'a' && upperText[i] <= 'z')
					upperText[i] -= 'a' - 'A';
			}
			hudMessageUpperPosX = -txt.getTextWidth(upperText);
			hudMessageUpperCenterPosX = (C.getScreenWidth() >> 1) - (txt.getTextWidth(upperText) >> 1);

			char[] lowerText = new char[txt.getText(73).length];
			for (int i = lowerText.length - 1; i >= 0; --i) {
				lowerText[i] = txt.getText(73)[i];
				if (lowerText[i] >= 'a' && lowerText[i] <= 'z')
					lowerText[i] -= 'a' - 'A';
			}
			hudMessageLowerPosX = C.getScreenWidth();
			hudMessageLowerCenterPosX = (C.getScreenWidth() - txt.getTextWidth(lowerText)) >> 1;
			break;
		}
		}
	}

	/**
	 * Sliding moves (delta*200)>>10 pixels per call; a delta of 50 gives 10000>>10 = 9. Up to 3000
	 * both lines stop at their centers, until 5000 they keep moving outward, and after that the
	 * message is hidden.
	 */
	private void hudMessageUpdate(int delta) {
		hudMessageDissplayTime += delta;
		if (hudMessageDissplayTime > 5000) {
			hudMessageIsVisible = false;
			return;
		}

		// slide in towards the center, then slide out past it
		if (hudMessageDissplayTime <= 3000) {
			hudMessageUpperPosX += (delta * 200) >> 10;
			if (hudMessageUpperPosX > hudMessageUpperCenterPosX)
				hudMessageUpperPosX = hudMessageUpperCenterPosX;

			hudMessageLowerPosX -= (delta * 200) >> 10;
			if (hudMessageLowerPosX < hudMessageLowerCenterPosX)
				hudMessageLowerPosX = hudMessageLowerCenterPosX;
		} else {
			hudMessageUpperPosX += (delta * 200) >> 10;
			hudMessageLowerPosX -= (delta * 200) >> 10;
		}
	}

	/**
	 * Draws the full energy bar sprite through a clip sized to the remaining energy. With 50 of
	 * 100 points, the width is 50*79/100 = 39 pixels. The clip is then reset to the full screen so
	 * later drawing is not cut.
	 */
	private void hudDrivePaint(Graphics g) {
		// car energy bar
		hudAnimation.drawFrame(g, 28, 0, 26, 10, 0);
		g.setClip(26, 0, (player.car.energyPoints * 79) / player.car.carType.energyPointsMax, C.getScreenHeight());
		hudAnimation.drawFrame(g, 29, 0, 26, 10, 0);
		g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

		// speedometer
		hudAnimation.drawFrame(g, 25, 0, Cfg.HUD_SPEEDOMETER_POS_X, Cfg.HUD_SPEEDOMETER_POS_Y, 0);
		// Speed maps linearly to needle angle: speed 6 gives 90 degrees and speed 12 gives 180.
		// Direction is ignored through the absolute value.
		int angleDegrees = Mat.abs(player.car.driveSpeed) * 180 / 12;

		// Needle quad in 10-bit fixed point, 18 pixels long behind the pivot and 2 wide, rotated
		// and then filled as two triangles.
		Vect needleV0 = new Vect(-18 * 1024, -1 * 1024);
		Vect needleV1 = new Vect(-18 * 1024, +1 * 1024);
		Vect needleV2 = new Vect(+1 * 1024, -1 * 1024);
		Vect needleV3 = new Vect(+1 * 1024, +1 * 1024);

		Vect needleV0Rotated = new Vect();
		needleV0Rotated.rotate(needleV0, angleDegrees);
		Vect needleV1Rotated = new Vect();
		needleV1Rotated.rotate(needleV1, angleDegrees);
		Vect needleV2Rotated = new Vect();
		needleV2Rotated.rotate(needleV2, angleDegrees);
		Vect needleV3Rotated = new Vect();
		needleV3Rotated.rotate(needleV3, angleDegrees);

		int needleX0 = Cfg.HUD_SPEEDOMETER_POS_X + 1;
		int needleY0 = Cfg.HUD_SPEEDOMETER_POS_Y - 2;

		int needleX0v0 = needleX0 + (needleV0Rotated.x >> 10);
		int needleX0v1 = needleX0 + (needleV1Rotated.x >> 10);
		int needleX0v2 = needleX0 + (needleV2Rotated.x >> 10);
		int needleX0v3 = needleX0 + (needleV3Rotated.x >> 10);

		int needleY0v0 = needleY0 + (needleV0Rotated.y >> 10);
		int needleY0v1 = needleY0 + (needleV1Rotated.y >> 10);
		int needleY0v2 = needleY0 + (needleV2Rotated.y >> 10);
		int needleY0v3 = needleY0 + (needleV3Rotated.y >> 10);

		g.setColor(0xb00000);
		g.fillTriangle(needleX0v0, needleY0v0, needleX0v2, needleY0v2, needleX0v1, needleY0v1);
		g.fillTriangle(needleX0v1, needleY0v1, needleX0v2, needleY0v2, needleX0v3, needleY0v3);
	}

	/**
	 * Formats cash as 'x' followed by at most four digits, clamped to 9999 and with leading zeros
	 * skipped. For example, 305 gives d = 0 (skipped), then 3, 0, 5, so "x305"; zero or negative
	 * cash gives "x0".
	 */
	private void hudCashPaint(Graphics g) {
		int cash = player.getStatistic((byte) 3);
		int txtIndex = 0;
		hudTxtBuffer[txtIndex++] = 'x';
		if (cash > 0) {
			if (cash > 9999)
				cash = 9999;

			int div = 1000;
			boolean zero = true;
			for (; div > 0; div /= 10) {
				int d = cash / div;
				cash -= d * div;

				// skip leading zeros
				if (d != 0 || !zero) {
					hudTxtBuffer[txtIndex++] = (char) ('0' + d);
					zero = false;
				}
			}
		} else
			hudTxtBuffer[txtIndex++] = '0';

		txt.drawText(g, hudTxtBuffer, txtIndex, Cfg.HUD_POINTS_TEXT_POSITION_X, 12, 6);
		hudAnimation.drawFrame(g, 19, 0, Cfg.HUD_POINTS_ICON_POSITION_X, 12, 0);
	}

	/**
	 * Same cash formatting as hudCashPaint, but drawn at a caller-given position with the text 10
	 * pixels right of the icon.
	 */
	private void hudCashInInventoryPaint(Graphics g, int x, int y) {
		int cash = player.getStatistic((byte) 3);
		int txtIndex = 0;
		hudTxtBuffer[txtIndex++] = 'x';
		if (cash > 0) {
			if (cash > 9999)
				cash = 9999;

			int div = 1000;
			boolean zero = true;
			for (; div > 0; div /= 10) {
				int d = cash / div;
				cash -= d * div;

				// skip leading zeros
				if (d != 0 || !zero) {
					hudTxtBuffer[txtIndex++] = (char) ('0' + d);
					zero = false;
				}
			}
		} else
			hudTxtBuffer[txtIndex++] = '0';

		txt.drawText(g, hudTxtBuffer, txtIndex, x + 10, y, 6);
		hudAnimation.drawFrame(g, 19, 0, x, y, 0);
	}

  /*
   * Runs one level of play and its intro screens. A state byte picks which update and paint routines
   * run each frame, and the HUD is painted over the world. The intro lowers a level map from above
   * the screen and shows it with blinking "press fire" text until the action key is pressed. It then
   * raises the map and starts the level, or first shows an info screen when isInfoScreen is set.
   * Items sit in per-sector vectors and floating item messages rise until they expire. World
   * positions are fixed point with 10 fractional bits and are drawn relative to the shared camera.
   */
  // * ***********************************************************************************
  // * ********************************* Class Mafia ********************************
  // * ***********************************************************************************

	// methods
	private void hudWalkPaint(Graphics g)
	{
		if (player.car != null)
		{
			// World-to-screen conversion: subtract the camera, scale by tile size, add 512 to
			// round, shift by 10. Example: 1536 units right of the camera (1.5 tiles) with a 16 px
			// tile gives (24576+512)>>10 = 24 px.
			hudAnimation.drawFrame(g, 38, animationGlobalCounter, (((player.car.positionXf - camera.posXf) * Map.tileWidth) + 512) >> 10, (((player.car.positionYf - camera.posYf) * Map.tileHeight) + 512) >> 10, 0);
		}

		// paint cash
		hudCashPaint(g);

		// paint weapon icon
		if (!Application.getSingleton().isApplicationPaused())
		{
			if (inGameState == 5)
			{
				sprites[1].drawFrame(g, 14, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 0)
			{
				sprites[1].drawFrame(g, 10, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 1)
			{
				sprites[1].drawFrame(g, 11, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 2)
			{
				sprites[1].drawFrame(g, 12, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 3)
			{
				sprites[1].drawFrame(g, 13, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}

			// Ammo text is weaponInfo[weapon][0], then '/', then weaponInfo[weapon][2]. Each
			// number is written as one digit, or two when at least 10. Weapon 0 shows no ammo.
			if (player.weapon != 0)
			{
				int index = 0, temp;
				temp = player.weaponInfo[player.weapon][0];
				if (temp >= 10)
				{
					// 48 is the code of '0'. The tens digit is written first and then subtracted,
					// so 37 becomes '3' followed by '7'.
					hudTxtBuffer[index++] = (char) (48 + (temp / 10));
					temp -= (temp / 10) * 10;
				}
				hudTxtBuffer[index++] = (char) (48 + temp);
				hudTxtBuffer[index++] = '/';
				temp = player.weaponInfo[player.weapon][2];
				if (temp >= 10)
				{
					hudTxtBuffer[index++] = (char) (48 + (temp / 10));
					temp -= (temp / 10) * 10;
				}
				hudTxtBuffer[index++] = (char) (48 + temp);
				// index holds the number of characters filled, so only that part of the reused
				// buffer is drawn.
				txt.drawText(g, hudTxtBuffer, index, 30, Cfg.HUD_WEAPON_TEXT_POSITION_Y, 4);
			}
		}

		// crosshair
		if (player.isCrosshairVisible())
		{
			hudAnimation.drawFrame(g, player.isTarget() ? 9 : 8, animationGlobalCounter, (((player.positionXf + player.crosshairPosition.x - camera.posXf) * Map.tileWidth) + 512) >> 10, (((player.positionYf + player.crosshairPosition.y - camera.posYf) * Map.tileHeight) + 512) >> 10, 1);
		}

		// health
		hudAnimation.drawFrame(g, 26, 0, 26, 10, 0);
		// Clips the full health bar to a width of current/maximum times 79 px. Multiplying before
		// dividing keeps precision; 50 of 100 gives 3950/100 = 39 px.
		g.setClip(26, 0, (player.getStatistic((byte) 0) * 79) / player.getStatistic((byte) 1), C.getScreenHeight());
		hudAnimation.drawFrame(g, 27, 0, 26, 10, 0);
		// Restores the full-screen clip so everything painted later is not cut to the health bar.
		g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());
	}

	private void hudMessagePaint(Graphics g)
	{
		txt.setFont(Application.fontBig);
		// Adding 65504 to a char wraps modulo 65536, which is the same as subtracting 32. This
		// turns 'a' (97) into 'A' (65).
		int upperCase = 65504;

		switch (hudMessagetType)
		{
			case 0:
				// Text 0+levelCurrent is the level title and 18+levelCurrent its description. Both
				// are copied into new arrays before upper-casing, so the arrays returned by
				// getText are not changed.
				char[] levelTitel = txt.getText(0 + levelCurrent);
                char[] tmpstrvar1 = new char[levelTitel.length];
                for (int i = tmpstrvar1.length - 1; i >= 0; i--)
                {
                	char ch = levelTitel[i];
                    if (ch >= 'a' && ch <= 'z')
                    {
                    	ch += upperCase;
                    }
                    tmpstrvar1[i] = ch;
                }

                txt.drawText(g, tmpstrvar1, hudMessageUpperPosX, Cfg.HUD_MESSAGE_UPPER_POS_Y, 0);
                
                char[] levelDesc = txt.getText(18 + levelCurrent);
                char[] tmpstrvar2 = new char[levelDesc.length];
                for (int i = tmpstrvar2.length - 1; i >= 0; i--)
                {
                	char ch = levelDesc[i];
                    if (ch >= 'a' && ch <= 'z')
                    {
                    	ch += upperCase;
                    }

                    // upper-case accented letters
                    if (ch == '\u00fc') ch = '\u00dc';
                    if (ch == '\u0142') ch = '\u0141';
                    if (ch == '\u00f3') ch = '\u00d3';
                    if (ch == '\u00e4') ch = '\u00c4';
                    if (ch == '\u00f6') ch = '\u00d6';
                    if (ch == '\u00e0') ch = '\u00c0';
                    if (ch == '\u00e7') ch = '\u00c7';
                    if (ch == '\u00e8') ch = '\u00c8';
                    if (ch == '\u00e9') ch = '\u00c9';
                    if (ch == '\u00f1') ch = '\u00d1';
                    if (ch == '\u00f2') ch = '\u00d2';
                    if (ch == '\u00ed') ch = '\u00cd';

                    tmpstrvar2[i] = ch;
                }

                txt.drawText(g, tmpstrvar2, hudMessageLowerPosX, Cfg.HUD_MESSAGE_LOWER_POS_Y, 0);
				break;
				
			// Message type 1 is set up by inGameSetState when state 12 is entered.
			case 1:
				txt.drawText(g, txt.getText(72), hudMessageUpperPosX, Cfg.HUD_MESSAGE_UPPER_POS_Y, 0);
				txt.drawText(g, txt.getText(73), hudMessageLowerPosX, Cfg.HUD_MESSAGE_LOWER_POS_Y, 0);
				break;				
		}
		
		// Switches back to the normal font, because the big font stays set on the shared Txt.
		txt.setFont(Application.font);
	}

	private void hudCrimeLevelPaint(Graphics g)
	{
		int posX = 36;
		// Draws crimeLevelInt-1 solid indicators 16 px apart starting at x=36, and leaves posX at
		// the slot for the last one. With level 3, solid indicators go at 36 and 52 and the last
		// at 68. With level 0 nothing is drawn.
		for (int i = 0, n = crimeLevelInt - 1; i < n; i++, posX += 16)
		{
			hudAnimation.drawFrame(g, 40, 0, posX, 16, 0);
		}
		if (crimeLevelInt-1 >= 0)
		{
			if (crimeLevelIndicatorIsBlinking)
			{
				// Only the last indicator animates while blinking. Its frame comes from
				// crimeLevelIndicatorFrameCounter.
				hudAnimation.drawFrame(g, 40, hudAnimation.getNextFrameNumber(40, crimeLevelIndicatorFrameCounter, 1), posX, 16, 0);
			}
			else
			{
				hudAnimation.drawFrame(g, 40, 0, posX, 16, 0);
			}
		}
	}

	private void hudPaint(Graphics g)
	{
		// paint item messages
		itemMessagePaint(g);

		// message with level title or level completion
		if (hudMessageIsVisible)
		{
			hudMessagePaint(g);
		}

		// paint player specific features
		switch (inGameState)
		{
			case 1:
				hudWalkPaint(g);
				break;
				
			case 2:
				hudDrivePaint(g);
				break;
			// States other than 1 and 2 show only item messages and the HUD message. Arrows, crime
			// level, blood, timer, cheat text and soft keys are skipped.
			default:
				return;
		}

		// target
		hudHotspotsArrowsPaint(g);

		// crime level
		hudCrimeLevelPaint(g);
		
		// blood splashes
		hudBloodPaint(g);

		// time		
		timerPaint(g);

		// cheats used
		if (cheatShowTime > 0)
		{
			txt.drawText(g, cheatCodeTextSwitchStatus ? 95 : 96, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 1);
		}

		// soft keys menu
		Application.getSingleton().softs_Paint(g, -1, 2);
	}
	
	/**
	 * Always call this to change state, so that the timer reset and the stored previous state stay
	 * consistent with the entry actions below.
	 */
	private void inGameSetState(byte newInGameState)
	{
		inGameStateTime = 0;
		inGameStatePrevious = inGameState;
		inGameState = newInGameState;

		switch (newInGameState)
		{
			case 0:
				levelLoadingStage = 0;

				break;

			case 1:
				cameraModeSet((byte) 0);
				break;
				
			case 2:
				cameraModeSet((byte) 1);
				cameraOffsetDestXf = 0;
				cameraOffsetDestYf = 0;
				break;

			case 12:
				// Entering state 12 opens HUD message type 1. inGameUpdate later replaces it with
				// the level-title message.
				hudMessageInit((byte) 1);
				break;
		}
	}

	/**
	 * Adds the frame time to inGameStateTime and then runs the routines for the current state.
	 * States 9 to 13 chain on their own: 10 starts a transition to 11, which finalizes the level.
	 * 12 waits 2000 ms, then shows the title and starts a transition to 13, which resets the
	 * level.
	 */
	private void inGameUpdate(int frameTime)
	{
		inGameStateTime += frameTime;

		switch (inGameState)
		{
			case 0:
				levelLoadingUpdate(frameTime);
				break;

			case 1:
			case 2:
				cheatUpdate(frameTime);
				playUpdate(frameTime);
				cameraUpdate(frameTime);
				// Cheat results are applied after the play and camera updates for this frame.
				cheatCheckResult();
				break;

			case 3:
				conversationUpdate(frameTime);
				cameraUpdate(frameTime);
				break;

			case 4:		
				messageUpdate(frameTime);
				break;

			case 5:
				worldUpdate(frameTime);
				sniperUpdate(frameTime);
				cameraUpdate(frameTime);
				break;

			case 6:
				cameraUpdate(frameTime);
				transitionUpdate(frameTime);
				break;

			case 7:
				shopUpdate(frameTime);
				break;

			case 8:
				cameraUpdate(frameTime);
				jackpotUpdate(frameTime);
				break;

			case 9:
				levelEndingSummary(messageResponseResult);
				break;

			case 10:
				transitionStart((byte) 11, false);
				break;

			case 11:
				levelFinalize();
				break;

			case 12:
				cameraUpdate(frameTime);
				if (inGameStateTime >= 2000L)
				{
					hudMessageInit((byte) 0);
					transitionStart((byte) 13, false);
				}
				break;

			case 13:
				// The loading reset counter is cleared before levelReset(true) so that reloading
				// starts from its first step.
				levelLoadingReset = 0;
				levelReset(true);
				break;

			case 14:
				lockPickUpdate(frameTime);
				cameraUpdate(frameTime);
				break;

			case 15:
				cameraUpdate(frameTime);
				rollerUpdate(frameTime);
				break;

			case 16:
				cameraUpdate(frameTime);
				epilogUpdate(frameTime);
				break;
				
			case 17:
				cheatUpdate(frameTime);
				break;
		}

		// The HUD message updates in every state while it is visible, whatever the switch above
		// ran.
		if (hudMessageIsVisible)
		{
			hudMessageUpdate(frameTime);
		}
	}

	/**
	 * Paint ids are the same numbers as the states. Cases 4 and 6 call this method again for the
	 * underlying state (the previous state, or transitionStateVisible) and then draw their overlay
	 * on top.
	 */
	private void inGamePaint(Graphics g, byte inGamePartPaintID)
	{
		switch (inGamePartPaintID)
		{		
			case 0:
				levelLoadingPaint(g);
				break;

			case 1:
			case 2:
			case 12:
				worldPaint(g);
				hudPaint(g);
				break;

			case 3:
				conversationPaint(g);
				break;

			case 4:
				inGamePaint(g, inGameStatePrevious);
				messagePaint(g);
				break;

			case 5:
				sniperPaint(g);
				break;

			case 6:
				inGamePaint(g, transitionStateVisible);
				transitionPaint(g);
				break;

			case 7:
				shopPaint(g);
				break;

			case 8:
				worldPaint(g);
				jackpotPaint(g);
				break;

			case 9:
			case 10:
			case 11:
				worldPaint(g);
				break;

			case 14:
				worldPaint(g);
				lockPickPaint(g);
				break;

			case 15:
				worldPaint(g);
				rollerPaint(g);
				break;

			case 16:
				epilogPaint(g);
				break;
		}
	}

	/* * Intro Methods
       **/
    
    private void introInit()
	{
		introAnimation = new Anim(midlet, "Intro.sai", "Intro.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null, false);
		loadingBarGfx = new Gfx(midlet, "LoadingBar.sgs", 0, null);

		introFrameCurrent = 0;
		// Starts 100 px above the top edge. The map slides down from there in intro state 0.
		introCurrentHeight = -100;

		// The info screen uses info.png when it can be loaded. If loading throws, a text title and
		// the first frame of the LoadingBar animation are drawn instead.
		if(isInfoScreen)
		{
			try
			{
				infoScreenGfx = Image.createImage("info.png");
			}
			catch(Exception e)
			{
				infoTxtLine0 = "M A F I A  II".toCharArray();
				infoLogo = new Anim(midlet, "LoadingBar.sai", "LoadingBar.sgs", C.SCREEN_WIDTH, C.SCREEN_HEIGHT, 0, null, C.isDoublePixel());			
			}
			
			int idx = 0;
			// Per-language length of the first line of text 102. The rest of the text goes to the
			// second line. The language id indexes this array, so it has to be between 0 and 4.
			int[] infoIndString = {25,25,25,26,25};
			int lang = Application.getSingleton().getLanguageId();

			char[] txt1 = txt.getText(102);

			infoTxtLine1 = new char[infoIndString[lang]];
			infoTxtLine2 = new char[txt1.length-infoIndString[lang]];

			for(int i=0; i<txt1.length; i++)
			{
				if(infoIndString[lang] >0)
				{
					infoTxtLine1[i] = txt1[i];
					infoIndString[lang]--;
				}
				else
				{
					infoTxtLine2[idx] = txt1[i];
					idx++;
				}
			}

			// State 3 waits for action 16, then clears the keys and continues with the map slide
			// from state 0.
			introState = 3;
		}
		else
		{
			introState = 0;
		}
		
		gameSetState((byte) 0);
	}

    public void introStateInfoScreenUpdate()
	{
		if(C.getAction(C.ACTION_FIRE))
		{
			C.keyClear();
			introState = 0;
            isInfoScreen = false;
		}
	}

	private void introStateMapGoDownUpdate(int frameTime)
	{
		// Moves 512 px for every 1024 ms; multiplication binds before the shift. A 40 ms frame
		// moves (512*40)>>10 = 20 px.
		introCurrentHeight += 512 * frameTime >> 10;

		// The slide stops once the map reaches the vertical centre of the screen. State 1 then
		// shows it with the title.
		if (introCurrentHeight >= C.getScreenHeight() >> 1)
		{
			introState = 1;
		}
	}

	private void introStateInitMapUpdate(int frameTime)
	{
		// Level 17 advances only the map frame and no arrows frame.
		introFrameCurrent = (byte) introAnimation.getNextFrameNumber(18 + levelCurrent, introFrameCurrent, 0);
		if(levelCurrent != 17)
		{
			introArrowsFrameCurrent = (byte) introAnimation.getNextFrameNumber(levelCurrent, introArrowsFrameCurrent, 0);
		}		
		// Toggles the press-fire text about every 300 ms. The leftover time beyond 300 is dropped
		// when the counter resets to 0.
		if (levelLoadingPressFireTimeCurrent >= 300)
		{
			levelLoadingIsPressFireTxtVisible = !levelLoadingIsPressFireTxtVisible;
			levelLoadingPressFireTimeCurrent = 0;
		}
		levelLoadingPressFireTimeCurrent += frameTime;

		if(C.getAction(C.ACTION_FIRE))
		{
			introState = 2;
		}
	}

	private void introStateMapGoUpUpdate(int frameTime)
	{
		introCurrentHeight -= 512 * frameTime >> 10;

		// Once the map is back above -100, levelInit starts the actual level.
		if (introCurrentHeight <= -100)
		{
			levelInit(levelCurrent);
		}
	}
	
	private void introUpdate(int frameTime)
	{
		switch (introState)
		{
			case 0:
				introStateMapGoDownUpdate(frameTime);
				break;
			case 1:
				introStateInitMapUpdate(frameTime);
				break;
			case 2:
				introStateMapGoUpUpdate(frameTime);
				break;
			case 3:
                introStateInfoScreenUpdate();
				break;
		}
	}

	private void introStateInfoScreenPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		if(infoScreenGfx != null)
		{
			// Centres the image; (width - imageWidth) >> 1 is the left edge.
			g.drawImage(infoScreenGfx,(C.getScreenWidth() - infoScreenGfx.getWidth())>>1,(C.getScreenHeight() - infoScreenGfx.getHeight())>>1,0);
		}
		else
		{
			txt.setFont(Application.fontBig);

			txt.drawText(g, infoTxtLine0,
						C.getScreenWidth()>>1,
						(C.getScreenHeight()>>1) - txt.getFont().getFontHeight() -
						(infoLogo.getFrameHeight(0, 0)>>1) - 10,
						1);

			txt.setFont(Application.font);

			infoLogo.drawFrame(g, 0, 0,
								(C.getScreenWidth())>>1,
								(C.getScreenHeight()>>1) - (infoLogo.getFrameHeight(0, 0)>>1) - 10,
								0);	
		}

		txt.setFont(Application.fontBig);

		txt.drawText(g, infoTxtLine1,
                    C.getScreenWidth()>>1,
                    (C.getScreenHeight()>>1) + txt.getFont().getFontHeight(),
                    1); 

		txt.drawText(g, infoTxtLine2,
                    C.getScreenWidth()>>1,
                    (C.getScreenHeight()>>1) + (txt.getFont().getFontHeight()*2),
                    1); 
		
		txt.setFont(Application.font);

		txt.drawText(g, 37,
						C.getScreenWidth()>>1,
						C.getScreenHeight() /8*7,
						1);
	}

	private void introStateMapGoDownPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		// The intro paint methods overwrite both frame indices with the global counter. Any
		// advance made in introStateInitMapUpdate is replaced whenever a paint runs.
		introArrowsFrameCurrent = (byte) animationGlobalCounter;
		introFrameCurrent = (byte) animationGlobalCounter;

		introAnimation.drawFrame(g, 18 + levelCurrent, introFrameCurrent, C.getScreenWidth() >> 1, introCurrentHeight, 0);
	}

	private void introStateInitMapPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		introArrowsFrameCurrent = (byte) animationGlobalCounter;
		introFrameCurrent = (byte) animationGlobalCounter;

		introAnimation.drawFrame(g, 18 + levelCurrent, introFrameCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 0);
		introAnimation.drawFrame(g, levelCurrent, introArrowsFrameCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 0);

		// level title, description and blinking "press fire" text
		txt.drawText(g, 0 + levelCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() - 50 + 10, 1);
		txt.drawText(g, 18 + levelCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() - 50 + 10 + Application.font.getFontHeight(), 1);
		if (levelLoadingIsPressFireTxtVisible)
		{
			txt.drawText(g, 37, C.getScreenWidth() >> 1, C.getScreenHeight() - 50 + 10 + (Application.font.getFontHeight() << 1), 1);
		}
	}

	private void introStateMapGoUpPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		introArrowsFrameCurrent = (byte) animationGlobalCounter;
		introFrameCurrent = (byte) animationGlobalCounter;

		introAnimation.drawFrame(g, 18 + levelCurrent, introFrameCurrent, C.getScreenWidth() >> 1, introCurrentHeight, 0);
	}
	
	private void introPaint(Graphics g)
	{
		switch (introState)
		{
			case 0:
				introStateMapGoDownPaint(g);
				break;
			case 1:
				introStateInitMapPaint(g);
				break;
			case 2:
				introStateMapGoUpPaint(g);
				break;
			case 3:
                introStateInfoScreenPaint(g);
				break;
		}
	}
	
	/* * Item Methods
       **/
    
    private void itemsInit()
	{
		int i = 0;
		// One empty vector is made for every sector before any item is placed, so itemDrop can
		// always add to its cell.
		spatialZonesItems = new Vector[Map.sectorsX][Map.sectorsY];
		for (int i2 = 0; i2 < Map.sectorsX; i2++)
		{
			for (int i3 = 0; i3 < Map.sectorsY; i3++)
			{
				spatialZonesItems[i2][i3] = new Vector();
			}
		}
		// Reads spawn triggers of type 10 by a rising index until none is returned. params[0] of
		// each trigger is the item id.
		while (true)
		{
			Trigger t = Map.layerTriggersSpawn.getTriggerByType(10, i);
			if (t == null)
			{
				return;
			}
			Item item = new Item();
			item.init();
			item.itemId = (byte) t.params[0];
			// Converts a tile coordinate to fixed point at the tile centre. Tile 3 becomes
			// (3<<10)+512 = 3584, which is 3.5 tiles.
			item.positionXf = (t.posX << 10) + 512;
			item.positionYf = (t.posY << 10) + 512;
			item.spatialIndicesCalculate();

			// spatialIndicesCalculate must run first, because it sets the shX/shY sector used
			// here.
			spatialZonesItems[item.shX][item.shY].addElement(item);
			i++;
		}
	}

	private byte itemDropRandom()
	{
		// Cumulative weight walk. With weights {600, 300, ...}, a roll of 750 passes 600 and stops
		// at 900, so item 1 drops. If the weights add up to less than the roll, -1 is returned.
		int itemIndex = Util.getRandom(1, 1000);
		int min = 0;
		for (int i = 0; i < itemsLootTable.length; i++)
		{
			min += itemsLootTable[i];
			if (min >= itemIndex)
			{
				return (byte) i;
			}
		}
		return -1;
	}

	private void itemDrop(int positionXf, int positionYf, byte itemID)
	{
		// -1 from itemDropRandom means no drop, so nothing is created.
		if (itemID != -1)
		{
			Item item = new Item();
			item.init();

			item.itemId = itemID;

			item.positionXf = positionXf;
			item.positionYf = positionYf;
			item.spatialIndicesCalculate();

			spatialZonesItems[item.shX][item.shY].addElement(item);
		}
	}

	private void itemMessageAdd(int textID, int positionX, int positionY, int endTime)
	{
		itemMessages.addElement(new ItemMessage(textID, positionX, positionY, endTime));
	}

	private void itemMessageUpdate(int frameTime)
	{
		if (itemMessages != null)
		{
			for (int index = 0; index < itemMessages.size(); index++)
			{
				ItemMessage itemMessage = (ItemMessage) itemMessages.elementAt(index);
				itemMessage.timerCurrent += frameTime;
				// Expired messages are removed. The rest rise by 3000*frameTime>>10 fixed-point
				// units each frame, so a 40 ms frame moves 117 units, about 0.11 tile.
				if (itemMessage.timerCurrent >= itemMessage.endTime)
				{
					itemMessages.removeElement(itemMessage);
					itemMessage = null;
					index--;
				}
				else
				{
					itemMessage.positionY -= (3000 * frameTime) >> 10;
				}
			}
		}
	}

	private void itemMessagePaint(Graphics g)
	{
		if (itemMessages != null)
		{
			// Walks from the last element to the first, so the newest messages are drawn first.
			// Their positions use the same fixed-point-to-pixel rounding as the HUD.
			for (int index = itemMessages.size() - 1; index >= 0; index--)
			{
				ItemMessage itemMessage = (ItemMessage) itemMessages.elementAt(index);
				txt.drawText(g, itemMessage.textId, ((itemMessage.positionX - camera.posXf) * Map.tileWidth + 512) >> 10, ((itemMessage.positionY - camera.posYf) * Map.tileHeight + 512) >> 10, 1);
			}
		}
	}

  /*
   * Runs one level of the game and its casino slot machine. levelInit either hands a new level to
   * the game states for loading or, when that level is already loaded, calls levelReset. levelReset
   * rebuilds the actor lists, spatial zones, timers and the shared text buffer in a fixed order, and
   * levelDispose drops them again. The slot machine is a state machine kept in static fields:
   * jackpotUpdate advances it each frame from the elapsed time, and jackpotPaint draws it from those
   * same fields. World positions and reel offsets are fixed-point values with 10 fractional bits.
   */

	// vykresli predmety v hre
	private void itemsPaint(Graphics graphics)
	{
		Item item;
		for (int indexY = spritesDisplaySpatialZoneVisibleTop; indexY <= spritesDisplaySpatialZoneVisibleBottom; indexY++)
		{
			for (int indexX = spritesDisplaySpatialZoneVisibleLeft; indexX <= spritesDisplaySpatialZoneVisibleRight; indexX++)
			{
				// Walks each bucket from its last element to its first.
				for (int index = spatialZonesItems[indexX][indexY].size() - 1; index >= 0; index--)
				{
					item = (Item) spatialZonesItems[indexX][indexY].elementAt(index);
					// A visible zone can still hold objects that are off screen, so only items
					// inside the fixed-point display borders are drawn.
					if (item.positionXf >= spritesDisplayBorderLeftF && item.positionXf <= spritesDisplayBorderRightF && item.positionYf >= spritesDisplayBorderTopF && item.positionYf <= spritesDisplayBorderBottomF)
					{
						// World to screen: subtract the camera, scale by the tile size, add half
						// of 1 << 10 and shift right by 10 to round to the nearest pixel. For
						// example, 1.5 tiles (1536) with a 16-pixel tile gives (24576 + 512) >> 10
						// = 24. Sequence 0 is drawn first, beneath the item's own sequence.
						sprites[1].drawFrame(graphics, 0, animationGlobalCounter, ((item.positionXf - camera.posXf) * Map.tileWidth + (1 << 9)) >> 10, ((item.positionYf - camera.posYf) * Map.tileHeight + (1 << 9)) >> 10, 1);
						sprites[1].drawFrame(graphics, item.getCurrentSequence(), animationGlobalCounter, ((item.positionXf - camera.posXf) * Map.tileWidth + (1 << 9)) >> 10, ((item.positionYf - camera.posYf) * Map.tileHeight + (1 << 9)) >> 10, 1);
					}
				}
			}
		}
	}

	private void jackpotInit()
	{
		// init symbolov na slotoch
		jackpotState = 1;
		jackpotSpeedf = new int[3];
		jackpotAccelerationf = new int[3];
		jackpotSlot = new int[3][6];
		jackpotItemDifferenceYf = new int[3];
		// Six symbols 40 pixels apart form a 240-pixel strip that is centred vertically, so symbol
		// 3 lands at H/2 - 120 + 3 * 40 = H/2.
		jackpotTotalHeight = 40 * 6;
		jackpotFirstItemHeight = (C.getScreenHeight() >> 1) - (jackpotTotalHeight >> 1);

		jackpotPrizeCurrent = -1;
		jackpotIndexOfPrizeCombinationCurrent = -1;
		jackpotNumberOfWinsItem = -1;

		for (int row = 0; row < 3; row++)
		{
			for (int item = 0; item < 6; item++)
			{
				boolean valueUnique = false;
				// Redraws a value until no earlier position in the same reel holds it, so each
				// reel carries six distinct symbols; this only ends if getRandom(0, 6) can yield
				// at least six different values.
				while (!valueUnique)
				{
					jackpotSlot[row][item] = Util.getRandom(0, 6);
					valueUnique = true;
					for (int counter = 0; counter < item; counter++)
					{
						if (jackpotSlot[row][item] == jackpotSlot[row][counter])
						{
							valueUnique = false;
							break;
						}
					}
				}
			}
		}
		for (int counter = 0; counter < 3; counter++)
		{
			jackpotItemDifferenceYf[counter] = 0;
		}
	}

	private void jackpotUpdate(int deltaTime)
	{
		// On action 128, XOR-ing the state with itself sets it to 0 and rollerInit runs; the state
		// chain below is checked afterwards, so the state 0 branch calls jackpotInit in the same
		// update.
		if (C.getAction(C.ACTION_SOFT2))
		{
			C.keyClear();
			jackpotState ^= jackpotState;
			rollerInit((byte) 1, false);
		}

		// init
		if (jackpotState == 0)
		{
			jackpotInit();
		}

		// pripravenost na otocenie kolies
		else if (jackpotState == 1)
		{
			if (C.getAction(C.ACTION_SOFT1) || C.getAction(C.ACTION_FIRE))
			{
				C.keyClear();
				// A spin costs 5 from statistic 3, the same counter that receives winnings. Too
				// little money shows message text 39 and the machine stays in state 1.
				if (player.getStatistic((byte) 3) >= 5)
				{
					Player2.stats[3] -= 5;
					jackpotState = 2;
					for (int counter = 0; counter < 3; counter++)
					{
						// The start speed is 500..600 shifted left by 4, e.g. 550 becomes 8800;
						// with decelerations of 4..6 the reels stop at different times.
						jackpotSpeedf[counter] = Util.getRandom(500, 600);
						jackpotSpeedf[counter] = jackpotSpeedf[counter] << 4;
						jackpotAccelerationf[counter] = Util.getRandom(4, 6);
					}
				}
				else
				{
					messageInit(txt.getText(39), txt, false, false, false, -1, -1);
				}
			}
		}
		// pocas otaceni kolies
		else if (jackpotState == 2)
		{
			// posuvanie symbolov v lineach
			for (int row = 0; row < 3; row++)
			{
				// Settling: once a reel's speed is 0, its leftover offset shrinks by deltaTime <<
				// 6 per update until it reaches 0, sliding the strip back into alignment; e.g. a
				// deltaTime of 50 removes 3200 units, about 3 pixels.
				if (jackpotSpeedf[row] == 0 && jackpotItemDifferenceYf[row] > 0)
				{
					jackpotItemDifferenceYf[row] -= deltaTime << 6;
					if (jackpotItemDifferenceYf[row] <= 0)
					{
						jackpotItemDifferenceYf[row] = 0;
					}
				}
				else
				{
					if (jackpotSpeedf[row] > 0)
					{
						// The offset grows by speed >> 4 per unit of deltaTime; a speed of 8800
						// with a deltaTime of 50 adds 550 * 50 = 27500, about 26 pixels.
						jackpotItemDifferenceYf[row] += (jackpotSpeedf[row] >> 4) * deltaTime;
						// Each time the offset passes 40 pixels, the strip rotates one position
						// and 40 << 10 is subtracted, so the symbols move down the slots while the
						// offset stays small.
						while (jackpotItemDifferenceYf[row] >> 10 > 40)
						{
							jackpotSwapElements(jackpotSlot[row]);
							jackpotItemDifferenceYf[row] -= 40 << 10;
						}
						// Speed falls by acceleration times deltaTime and is clamped at 0; at 8800
						// with acceleration 5 and a deltaTime of 50, each update removes 250, so
						// the reel stops after about 36 updates.
						jackpotSpeedf[row] = (jackpotSpeedf[row] - jackpotAccelerationf[row] * deltaTime) < 0 ? 0 : (jackpotSpeedf[row] - jackpotAccelerationf[row] * deltaTime);
					}
				}
			}
			// pokial sa vsetke toycia priradime stav vyhodnotenia
			if ((jackpotSpeedf[0] == 0 && jackpotSpeedf[1] == 0 && jackpotSpeedf[2] == 0) && (jackpotItemDifferenceYf[0] == 0 && jackpotItemDifferenceYf[1] == 0 && jackpotItemDifferenceYf[2] == 0))
			{
				// Evaluation waits until every speed and offset is 0, so slot 3 of each reel is
				// the symbol resting in its window.
				jackpotState = 3;
				jackpotPrizeCurrent = -1;
				jackpotIndexOfPrizeCombinationCurrent = -1;
				jackpotNumberOfWinsItem = -1;
			}
		}
		// vyhodnotenie vyhernencej kombinacie symbolov
		else if (jackpotState == 3)
		{
			// Setting the prize to 0 here makes later updates in state 3 skip this block, so a
			// spin pays out only once.
			if (jackpotPrizeCurrent == -1 && jackpotIndexOfPrizeCombinationCurrent == -1)
			{
				jackpotPrizeCurrent = 0;
				// Each table entry is a sequence of 1, 2 or 3 symbols matched against slot 3 of
				// the reels; entries of any other length are ignored.
				for (int combination = 0; combination < Cfg.JACKPOT_WIN_COMBINATION.length; combination++)
				{
					switch (Cfg.JACKPOT_WIN_COMBINATION[combination].length)
					{
					case 1:
						// For a single symbol, the first reel showing it is recorded, but only if
						// that entry's prize beats the best so far; the break stops at the first
						// matching reel.
						for (int row = 0; row < 3; row++)
						{
							if (jackpotSlot[row][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0] && Cfg.JACKPOT_WIN_PRIZE[combination] > jackpotPrizeCurrent)
							{
								jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
								jackpotIndexOfPrizeCombinationCurrent = row;
								jackpotNumberOfWinsItem = 1;
								break;
							}
						}
						break;

					case 2:
						// A pair must sit on adjacent reels, with reels 0-1 checked before 1-2.
						// This case and the triple case assign without comparing against the
						// current prize, so a later matching entry replaces an earlier one
						// whatever its value.
						if (jackpotSlot[0][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0] && jackpotSlot[1][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][1])
						{
							jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
							jackpotIndexOfPrizeCombinationCurrent = 0;
							jackpotNumberOfWinsItem = 2;
						}
						else if (jackpotSlot[1][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0] && jackpotSlot[2][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][1])
						{
							jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
							jackpotIndexOfPrizeCombinationCurrent = 1;
							jackpotNumberOfWinsItem = 2;
						}
						break;
						
					case 3:
						if ((jackpotSlot[0][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0]) && (jackpotSlot[1][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][1]) && (jackpotSlot[2][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][2]))
						{
							jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
							jackpotIndexOfPrizeCombinationCurrent = 0;
							jackpotNumberOfWinsItem = 3;
						}
						break;

					default:
						break;
					}
				}
				// A miss adds 0 here.
				Player2.stats[3] += jackpotPrizeCurrent;
			}
			// Returning to state 1 keeps the reels where they landed until the next spin.
			if (C.getAction(C.ACTION_SOFT1) || C.getAction(C.ACTION_FIRE))
			{
				C.keyClear();
				jackpotState = 1;
			}
		}
	}

	private void jackpotSwapElements(int[] slots)
	{
		// Rotates the array right by one, so [a,b,c,d,e,f] becomes [f,a,b,c,d,e]; copying from the
		// end backwards keeps values from being overwritten before they move.
		int value = slots[slots.length - 1];
		for (int counter = slots.length - 2; counter >= 0; counter--)
		{
			slots[counter + 1] = slots[counter];
		}
		slots[0] = value;
	}

	private void jackpotPaint(Graphics graphics)
	{
		// The roller is drawn first in every state so the machine layers cover it; in state 0 only
		// the roller is shown.
		rollerPaint(graphics);
		if (jackpotState == 0)
			return;

		if (jackpotState == 1 || jackpotState == 2)
		{
			// Sequences 2, 3 and 4 belong to reels 0, 1 and 2; the result branches below swap in
			// 5, 6 and 7, timed by animationGlobalCounter, for the reels a win covers.
			jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
			jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
			jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
		}
		else
		// casino vyhodnotenie
		{
			if (jackpotPrizeCurrent > 0)
			{
				// The lit reels follow the evaluation: a single symbol lights the reel at the
				// stored index, a pair lights that index and the next one, and a triple lights all
				// three.
				if (jackpotNumberOfWinsItem == 1)
				{
					// prva line
					if (jackpotIndexOfPrizeCombinationCurrent == 0)
					{
						jackpotAnim.drawFrame(graphics, 5, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
					// druha line
					else if (jackpotIndexOfPrizeCombinationCurrent == 1)
					{
						jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
					// tretia line
					else if (jackpotIndexOfPrizeCombinationCurrent == 2)
					{
						jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 7, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
				}
				else if (jackpotNumberOfWinsItem == 2)
				{
					// prva line
					if (jackpotIndexOfPrizeCombinationCurrent == 0)
					{
						jackpotAnim.drawFrame(graphics, 5, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
					// druha line
					else if (jackpotIndexOfPrizeCombinationCurrent == 1)
					{
						jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 7, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
				}
				else if (jackpotNumberOfWinsItem == 3)
				{
					jackpotAnim.drawFrame(graphics, 5, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					jackpotAnim.drawFrame(graphics, 7, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
				}

			}
			else
			{
				jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
				jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
				jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
			}

			// text sumy, ktoru sme vyhrali
			int textPos = 0;
			if (jackpotPrizeCurrent > 0)
			{
				for (int counter = 0; counter < txt.getText(38).length; counter++)
				{
					hudTxtBuffer[textPos++] = txt.getText(38)[counter];
				}

				hudTxtBuffer[textPos++] = ' ';
				int value = jackpotPrizeCurrent;
				int index = 1;
				if (value > 0)
				{
					if (value > 9999)
						value = 9999;

					// Writes up to four digits, capped at 9999, and skips leading zeros: index
					// stays 1 until the first non-zero digit, after which zeros are printed. For
					// example, 250 skips the thousands digit and then writes 2, 5 and 0.
					for (int divisor = 1000; divisor > 0; divisor /= 10)
					{
						int number = (value / divisor);
						value -= (number * divisor);
						if (number != 0 || index == 0)
						{
							hudTxtBuffer[textPos++] = (char) (48 + number);
							index = 0;
						}
					}
				}
				else
				{
					hudTxtBuffer[textPos++] = '0';
				}
				hudTxtBuffer[textPos++] = '$';
			}
			else
			{
				for (int counter = 0; counter < txt.getText(98).length; counter++)
				{
					hudTxtBuffer[textPos++] = txt.getText(98)[counter];
				}
			}
			// textPos is passed as the length, so characters left over from longer earlier strings
			// are not drawn.
			txt.drawText(graphics, hudTxtBuffer, textPos, (C.getScreenWidth() >> 1), (C.getScreenHeight() - 45), 1);
		}

		// linka predpocitana od stredu obrazovky
		// prva alebo lava
		graphics.setClip((C.getScreenWidth() >> 1) - 54 - 27 - 4 + 9, (C.getScreenHeight() >> 1) - 35 + 9, 36, 52);
		for (int item = 0; item < 6; item++)
		{
			// All six symbols are drawn 40 pixels apart, shifted by the whole-pixel part of the
			// offset, and the clip hides the rest; sequence 9 plus the symbol id selects the art.
			jackpotAnim.drawFrame(graphics, 9 + jackpotSlot[0][item], 0, ((C.getScreenWidth() >> 1) - 54 - 4), jackpotFirstItemHeight + item * 40 + (jackpotItemDifferenceYf[0] >> 10), 0);
		}

		// druha
		graphics.setClip((C.getScreenWidth() >> 1) - 27 + 9, (C.getScreenHeight() >> 1) - 35 + 9, 36, 52);
		for (int item = 0; item < 6; item++)
		{
			jackpotAnim.drawFrame(graphics, 9 + jackpotSlot[1][item], 0, (C.getScreenWidth() >> 1), jackpotFirstItemHeight + item * 40 + (jackpotItemDifferenceYf[1] >> 10), 0);
		}

		// tretia alebo prava
		graphics.setClip((C.getScreenWidth() >> 1) + 27 + 4 + 9, (C.getScreenHeight() >> 1) - 35 + 9, 36, 52);
		for (int item = 0; item < 6; item++)
		{
			jackpotAnim.drawFrame(graphics, 9 + jackpotSlot[2][item], 0, (C.getScreenWidth() >> 1) + 54 + 4, jackpotFirstItemHeight + item * 40 + (jackpotItemDifferenceYf[2] >> 10), 0);
		}
		// The clip is restored before the front frame and the HUD so they are not cut to the last
		// reel window.
		graphics.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

		// predny rukav automatu
		jackpotAnim.drawFrame(graphics, 8, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);

		hudCashPaint(graphics);
		Application.getSingleton().softs_Paint(graphics, 0, 1);
	}
	
	private boolean jackpotDetermineAppearance()
	{
		// True when the hot-spot trigger layer returns a trigger for getTriggerByType(13, 0).
		return Map.layerTriggersHotSpots.getTriggerByType(13, 0) != null ? true : false;
	}

	// inicializovanie levelu; ak je uz nacitany, iba sa resetuje
	private void levelInit(final byte levelId)
	{
		// A different level goes through game state 1 and in-game state 0 instead of being reset
		// here; the same level is reset in place, with the start transition.
		if (levelLoaded != levelId)
		{
			gameSetState((byte) 1);
			inGameSetState((byte) 0);
		}
		else
		{
			levelReset(true);
		}
	}

	private void levelDispose()
	{
		// Disposes the map and then nulls every level-scoped reference so C.gc can reclaim them;
		// rainVisible, player and the map reference itself keep their values; jackpotState goes
		// back to 0 with the reels, so the next casino visit runs jackpotInit again.
		map.dispose();

		camera = null;
		carTypes = null;
		cars = null;
		carsWaitingForSpawn = null;
		citizens = null;
		citizenTypes = null;
		collisionBoundingBox = null;
		conversation = null;
		dummiesSpriteID = null;
		dummies = null;
		enemyTypes = null;
		enemies = null;
		epilogCitizen = null;
		epilogCar = null;
		hotSpots = null;
		hotSpotTriggerActive = null;
		hudAnimation = null;
		hudTxtBuffer = null;
		itemsLootTable = null;
		itemMessages = null;

		jackpotSpeedf = null;
		jackpotAccelerationf = null;
		jackpotSlot = null;
		jackpotAnim = null;
		jackpotItemDifferenceYf = null;
		jackpotState = 0;

		messageTextBox = null;
		nickEdit = null;
		portraitsAnimation = null;
		rainPositionX = null;
		rainPositionY = null;
		rainHeight = null;
		shops = null;
		spatialZonesEnemies = null;
		spatialZonesCars = null;
		spatialZonesCitizens = null;
		spatialZonesStaticNoCollision = null;
		spatialZonesStaticCollision = null;
		spatialZonesItems = null;
		spatialZonesTrafficControlIndices = null;
		spritesAppearence = null;
		sprites = null;
		textBox = null;
		timers = null;
		trafficLights = null;
		trafficControlZones = null;
		txtConversationsAndQuests = null;
		// -1 marks that no level is loaded, so the next levelInit loads rather than resets.
		levelLoaded = -1;

		C.gc();
	}

	private void levelReset(boolean startTransition)
	{
		try
		{
			// Each step sets levelLoadingReset before it runs; the catch below discards any
			// exception, and this value then shows how far the reset got.
			levelLoadingReset = 0;
			// Enemies and citizens are each initialised before they are spawned, and traffic
			// lights and control zones are created before the lights are assigned to zones.
			enemiesInit();
			levelLoadingReset = 1;
			enemiesSpawn();

			levelLoadingReset = 2;
			dummiesSpawn();
			levelLoadingReset = 3;
			carsSpawn();

			levelLoadingReset = 4;
			citizensInit();
			levelLoadingReset = 5;
			citizensSpawn();

			levelLoadingReset = 6;
			itemsInit();

			levelLoadingReset = 7;
			playerInit();
			levelLoadingReset = 8;
			crimeLevelReset();

			levelLoadingReset = 9;
			hotspotsInit();

			levelLoadingReset = 10;
			trafficLightsSpawn();
			levelLoadingReset = 11;
			trafficControlZonesSpawn();
			levelLoadingReset = 12;
			trafficLightsAssignToZones();
			levelLoadingReset = 13;
			// Runs after all spawning and item set-up, so the objects created above exist when the
			// zones are built.
			spatialZonesInit();

			levelLoadingReset = 14;
			scenarioProgressCounter = 0;
			// XOR with itself clears the level time to 0.
			levelTimeCurrent ^= levelTimeCurrent;

			itemMessages = new Vector();

			levelLoadingReset = 15;
			levelLoadingReset = 16;

			// inicializacia atributov
			timers = new Vector();
			collisionBoundingBox = new Polygon(4);
			// Recreated on every reset; jackpotPaint writes into it, so the slot machine can only
			// be painted after levelReset passes this step.
			hudTxtBuffer = new char[20];

			levelLoadingReset = 17;
			cameraInit();

			levelLoadingReset = 18;
			if (rainVisible)
			{
				// Rain arrays are allocated only when rainVisible is set; otherwise they keep
				// their previous value, which is null after levelDispose.
				rainInit();
			}

			levelLoadingReset = 19;

			if (startTransition)
			{
				// Runs only when requested; levelInit always passes true.
				transitionStart((byte) 1, true);
			}

			levelLoadingReset = 20;
		}
		catch (Exception e)
		{

		}
	}

  /*
   * Builds and runs a single level: a staged loader creates one level resource per update call while
   * a loading bar fills, and a reader pulls the current level's settings out of a packed resource
   * file. The same code handles the end-of-level confirm, summary and advance, and a timed lockpick
   * minigame. Loading is driven by calling levelLoadingUpdate once per tick, and levelLoadingPaint
   * draws progress from the same stage counter. Much of the state is static and shared between these
   * paths. levelCurrent must be set before loading starts, and levelSettingsLoad (stage 1) must run
   * before the stages that use the file ids it stores.
   */

    //
    // Methods
    //
    private void levelSettingsLoad() {

        // Reads the settings of levelCurrent from Levels.sse. After a header, the file holds
        // sections that each start with an element size in shorts and an element count. Only the
        // record at index levelCurrent is read; all others are skipped.
        DataInputStream in = null;

        try {
            //
            // Open file
            //
            in = new DataInputStream(midlet.getClass().getResourceAsStream("Levels.sse"));

            //
            // Skip file info
            //
            in.readChar();
            // Together with the read above, three chars, three bytes and one short are discarded,
            // 11 bytes in all.
            in.readChar();
            in.readChar();
            in.readByte();
            in.readByte();
            in.readByte();
            in.readShort();

            //
            // Map
            //
            short nElementSize = in.readShort();
            short nElements = in.readShort();

            for (int i = 0; i < nElements; i++) {
                if (i == levelCurrent) {
                    // Each id is stored as a short but narrowed to a byte; a negative foreground
                    // id later means the level has no foreground.
                    map.fileMapId = (byte) in.readShort();
                    map.fileTemplatesId = (byte) in.readShort();
                    map.fileBackgroundId = (byte) in.readShort();
                    map.fileForegroundId = (byte) in.readShort();
                    map.filePlaceablesId = (byte) in.readShort();
                    Conversation.fileConversationId = (byte) in.readShort();
                    Conversation.fileConversationTxtId = (byte) in.readShort();
                } else {
                    // The size counts shorts, so a record is nElementSize << 1 bytes: with a size
                    // of 7, each skipped record moves the stream 14 bytes.
                    in.skipBytes(nElementSize << 1);
                }
            }

            // Conditions
            nElementSize = in.readShort();
            nElements = in.readShort();

            for (int i = 0; i < nElements; i++) {
                if (i == levelCurrent) {
                    crimeEnemyId = (byte) in.readShort();
                    // A negative enemy id turns the crime level off for this level.
                    crimeLevelIsEnabled = crimeEnemyId >= 0;
                    // Only a positive stored value sets the flag; zero or negative leaves it
                    // false.
                    trafficLightsEnabled = in.readShort() > 0 ? true : false;
                    rainVisible = in.readShort() > 0 ? true : false;
                } else {
                    in.skipBytes(nElementSize << 1);
                }
            }
            itemsLootTable = new short[21];
            // LevelLootTable
            nElementSize = in.readShort();
            nElements = in.readShort();

            for (int i = 0; i < nElements; i++) {
                if (i == levelCurrent) {
                    itemsLootTable[0] = in.readShort();
                    itemsLootTable[1] = in.readShort();
                    itemsLootTable[2] = in.readShort();
                    itemsLootTable[3] = in.readShort();
                    itemsLootTable[4] = in.readShort();
                    itemsLootTable[5] = in.readShort();
                    itemsLootTable[6] = in.readShort();
                    itemsLootTable[7] = in.readShort();
                    itemsLootTable[8] = in.readShort();
                    itemsLootTable[9] = in.readShort();
                    itemsLootTable[10] = in.readShort();
                    itemsLootTable[11] = in.readShort();
                } else {
                    in.skipBytes(nElementSize << 1);
                }
            }

            // crimeLevel
            in.readShort();
            // The crime level section's size and count are discarded, and its values follow as one
            // record used for every level.
            in.readShort();

            // For example, a stored 90 becomes 90000.
            crimeLevelTime = in.readShort() * 1000; // Time
            crimeLevelIncomingCopsAtTriggersNumber = (byte) in.readShort(); // Incoming cops at triggers
            crimeLevelIncomingCopsOnRadiusNumber = (byte) in.readShort(); // Incoming cops on radius
            crimeLevelIncomingCopsArivvalRadius = in.readShort(); // Incoming cops appearance radius
            crimeLevelCopsReactionRadious = in.readShort(); // Cops reaction radius
            crimeLevelCitizenKillPoints = in.readShort();
            crimeLevelCopKillPoints = in.readShort();
            crimeLevelCarHijackPoints = in.readShort();
            crimeLevelShootNearCopPoints = in.readShort();

            //
            // Close file
            //
            in.close();

        } catch (Exception e) {
            // Any exception ends reading: fields not yet read keep their earlier values, the
            // stream is closed if it was opened, and close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }

    }

    /**
     * Performs one loading step per call, chosen by levelLoadingStage, then advances the stage.
     * Stages run in counter order, not in the order of the branches below. Stage 0 frees the
     * intro, 1 to 9 build the map and actors, 10 to 41 handle sprites, and 42 to 48 load shops,
     * conversations, portraits, HUD, conversation texts and jackpot. Stage 51 resets the level, 52
     * waits for input and 53 starts play.
     */
    private void levelLoadingUpdate(int nTime) {

        //
        // Intro
        //
        if (levelLoadingStage == 0) {

             // Stage 0 releases the intro animation and requests a collection before the level
             // data is loaded.
             introAnimation = null;
             C.gc();
        }
        //
        // Conversations and quests texts
        //
        else if (levelLoadingStage == 47) {

            //
            // Create
            //
            txtConversationsAndQuests = new Txt(midlet, "Conversation" + Util.numberToString(Conversation.fileConversationTxtId, 2) + ".sts");
            // Runs at stage 47, well after stage 1 has read fileConversationTxtId; the same
            // two-digit file name serves for both the text and its language data.
            txtConversationsAndQuests.loadLanguage(midlet, "Conversation" + Util.numberToString(Conversation.fileConversationTxtId, 2) + ".sts", Application.getSingleton().getLanguageId());
            txtConversationsAndQuests.setFont(Application.font);
        }
        //
        // Level settings
        //
        else if (levelLoadingStage == 1) {

            //
            // Create
            //
            map = new Map();

            //
            // Load
            //
            levelSettingsLoad();
        }
        //
        // Map
        //
        else if (levelLoadingStage == 2) {
            // Stages 2 to 5 use the map created at stage 1 and the file ids levelSettingsLoad
            // stored in it, each formatted as two digits.
            map.load("Map" + Util.numberToString(map.fileMapId, 2), "MapTemplates" + Util.numberToString(map.fileTemplatesId, 2), C.getScreenWidth(), C.getScreenHeight());
        }
        //
        // Background
        //
        else if (levelLoadingStage == 3) {
            map.setBackgroundGfx(new Gfx(midlet, "MapBackground" + Util.numberToString(map.fileBackgroundId, 2) + ".sgs", 0, map.getBackgroundUsageInfo()));
        }
        //
        // Foreground
        //
        else if (levelLoadingStage == 4) {
            // A negative foreground id leaves the map with no foreground graphics.
            if (map.fileForegroundId >= 0) {
                map.setForegroundGfx(new Gfx(midlet, "MapForeground" + Util.numberToString(map.fileForegroundId, 2) + ".sgs", 0, map.getForegroundUsageInfo()));
            } else {
                map.setForegroundGfx(null);
            }
        }
        //
        // Placeables
        //
        else if (levelLoadingStage == 5) {
            map.setPlaceablesAnimation(new Anim(midlet, "MapPlaceables" + Util.numberToString(map.filePlaceablesId, 2) + ".sai", "MapPlaceables" + Util.numberToString(map.filePlaceablesId, 2) + ".sgs", C.getScreenWidth(), C.getScreenHeight(), 0, map.getPlaceablesUsageInfo(), false));
        }
        //
        // Enemies
        //
        else if (levelLoadingStage == 6) {
            enemiesSettingsLoad();
        }
        //
        // Citizens
        //
        else if (levelLoadingStage == 8) {
            // Stage 7, the dummies, runs before this stage 8 even though its branch comes later.
            citizensSettingsLoad();
        }
        //
        // Dummies
        //
        else if (levelLoadingStage == 7) {
            dummiesSettingsLoad();
        }
        //
        // Cars
        //
        else if (levelLoadingStage == 9) {
            carsSettingsLoad();
        }
        //
        // Shops
        //
        else if (levelLoadingStage == 42) {
            shopsSettingsLoad(shopsDetermineAppearance());
        }
        else if (levelLoadingStage == 43) {
        }
        //
        // Sprites
        //
        else if (levelLoadingStage == 10) {
            spritesAppearence = spritesDetermineAppearance();
            // Indexed by sprite id; entries stay null for sprites this level does not need.
            sprites = new Anim[spritesAppearence.length];
        }
        else if (levelLoadingStage >= 11 && levelLoadingStage < 41) {
            // Stages 11 to 40 load sprite ids 0 to 29, one per tick; stage 15 loads sprite 4, for
            // example. Each loaded sprite gets a random colour set from 0 up to its configured
            // count minus one.
            int nSpriteId = levelLoadingStage - 11;

            if (spritesAppearence[nSpriteId]) {
                sprites[nSpriteId] = new Anim(midlet, "Sprite" + Util.numberToString(nSpriteId, 2) + ".sai", "Sprite" + Util.numberToString(nSpriteId, 2) + ".sgs", C.getScreenWidth(), C.getScreenHeight(), Util.getRandom(0, Cfg.SPRITE_COLOR_SETS_NUMBER[nSpriteId] - 1), null, false);
            }
        }
        else if (levelLoadingStage == 41) {
            // The appearance flags are released once every sprite stage has run.
            spritesAppearence = null;
        }
        else if (levelLoadingStage == 44) {
            conversationSettingsLoad();
        }
        else if (levelLoadingStage == 45) {
            portraitsAnimation = new Anim(midlet, "Portraits.sai", "Portraits.sgs", C.getScreenWidth(), C.getScreenHeight(), null, portraitsDetermineAppearance(), false);
        }
        else if (levelLoadingStage == 46) {
            hudAnimation = new Anim(midlet, "Gui.sai", "Gui.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null, false);
        }
        else if (levelLoadingStage == 48) {
            //
            // Jackpot
            //
            if (jackpotDetermineAppearance()) {
                jackpotAnim = new Anim(midlet, "Jackpot.sai", "Jackpot.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null, false);
            } else {
                jackpotAnim = null;
            }
        }
        else if (levelLoadingStage == 49) {
        }
        else if (levelLoadingStage == 50) {
        }
        else if (levelLoadingStage == 51) {
            levelReset(false);
        }
        else if (levelLoadingStage == 52) {
            // Until action 16 is pressed, the decrement here and the increment at the end keep the
            // stage at 52, and the prompt text blinks every 300 time units.
            if (!C.getAction(C.ACTION_FIRE)) {
                //
                // Run this state again
                //
                levelLoadingStage--;
                levelLoadingPressFireTimeCurrent += nTime;

                if (levelLoadingPressFireTimeCurrent >= 300) {
                    levelLoadingIsPressFireTxtVisible = !levelLoadingIsPressFireTxtVisible;
                    levelLoadingPressFireTimeCurrent = 0;
                }
            }
        }
        //
        // Start level
        //
        else if (levelLoadingStage == 53) {
            loadingBarGfx = null;
            //
            // Level message
            //            
            hudMessageInit((byte) 0);
            
            //
            // Play music
            //
            soundPlayMusic();
            // Level 17 opens with transition 16 and the epilog; every other level opens with
            // transition 1.
            if (levelCurrent == 17) {
                transitionStart((byte) 16, true);
                epilogInit();
            } else {
                transitionStart((byte) 1, true);
            }
        }

        levelLoadingStage++;
    }

    /**
     * Fills the screen black and, while loadingBarGfx is set, draws the bar image centred with a
     * text line below it.
     */
    private void levelLoadingPaint(Graphics g) {

        //
        // Clear background
        //
        g.setColor(0x000000);
        g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

        if (loadingBarGfx != null) {
            if (levelLoadingStage >= 52) {
                //
                // Load bar
                //
                g.setClip(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
                // From stage 52 the whole image is shown, and text 37 is drawn only in its visible
                // blink phase.
                loadingBarGfx.drawImage(g, 0, (C.getScreenWidth() >> 1) - (loadingBarGfx.images[0][0].getWidth() >> 1), (C.getScreenHeight() >> 1) - (loadingBarGfx.images[0][0].getHeight() >> 1));
                if (levelLoadingIsPressFireTxtVisible) {
                    txt.drawText(g, 37, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) + loadingBarGfx.images[0][0].getHeight(), 1);
                }

            } else {
                //
                // Load bar
                //
                g.setClip(0, (C.getScreenHeight() >> 1) + (loadingBarGfx.images[0][0].getHeight() >> 1) - (((loadingBarGfx.images[0][0].getHeight() << 10) / 52 * levelLoadingStage) >> 10), C.getScreenWidth(), C.getScreenHeight());
                // The clip set above uncovers the image from the bottom up in proportion to stage
                // / 52, using 10-bit fixed point. With a 40-pixel image at stage 26, (40 << 10) /
                // 52 = 787, times 26 gives 20462, and shifting back gives 19. So the clip top sits
                // 19 pixels above the image's bottom edge, about half its height.
                loadingBarGfx.drawImage(g, 0, (C.getScreenWidth() >> 1) - (loadingBarGfx.images[0][0].getWidth() >> 1), (C.getScreenHeight() >> 1) - (loadingBarGfx.images[0][0].getHeight() >> 1));
                // The full-screen clip is restored so the text below is not cut.
                g.setClip(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
                txt.drawText(g, 36, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) + loadingBarGfx.images[0][0].getHeight(), 1);
            }
        }
    }

    /**
     * Saves the current in-game state, switches to state 9 and shows text 74, so that
     * levelEndingSummary(false) can return to where play was.
     */
    private void levelEndingConfirm() {

        levelEndingInGameState = inGameState;
        inGameSetState((byte) 9);
        messageInit(txt.getText(74), txt, false, false, false, 0, 1);
    }

    /**
     * With true, switches to state 11 and, except on levels 15 and 17, shows this level's stats
     * and play time. With false, restores the state saved by levelEndingConfirm and finalizes any
     * active hotspot trigger with its first param.
     */
    private void levelEndingSummary(boolean bLoadStateSummary) {

        if (bLoadStateSummary) {

            inGameSetState((byte) 11);

            if (levelCurrent != 15 && levelCurrent != 17) {
                //
                // Summary
                //
                String strTime = "";

                // levelTimeCurrent is shifted right by 10, then split into hours, minutes and
                // seconds, each padded to two digits: 3725 gives "01 : 02 : 05".
                long time = (levelTimeCurrent >> 10) / 3600;

                if (time < 10) {
                    strTime = strTime + "0" + time + " : ";
                } else {
                    strTime = strTime + time + " : ";
                }

                time = ((levelTimeCurrent >> 10) % 3600) / 60;

                if (time < 10) {
                    strTime = strTime + "0" + time + " : ";
                } else {
                    strTime = strTime + time + " : ";
                }

                time = ((levelTimeCurrent >> 10) % 3600) % 60;

                if (time < 10) {
                    strTime = strTime + "0" + time;
                } else {
                    strTime = strTime + time;
                }

                String strSummary = "\n" + txt.getTextAsString(75) + "\n" + String.valueOf(Player2.stats[4]) + "\n\n" + txt.getTextAsString(76) + "\n" + String.valueOf(Player2.stats[5]) + "\n\n" + txt.getTextAsString(77) + "\n" + String.valueOf(Player2.stats[6]) + "\n\n" + txt.getTextAsString(78) + "\n" + String.valueOf(Player2.stats[7]) + "\n\n" + txt.getTextAsString(79) + "\n" + String.valueOf(Player2.stats[3]) + "\n\n" + txt.getTextAsString(86) + "\n" + strTime + "\n\n";
                // messageInit receives the summary as a char array, filled one character at a
                // time.
                char[] summaryChars = new char[strSummary.length()];

                for (int i = strSummary.length() - 1; i >= 0; i--) {
                    summaryChars[i] = strSummary.charAt(i);
                }

                strSummary = null;
                messageInit(summaryChars, txt, false, false, false, -1, -1);
            }

        } else {

            inGameSetState(levelEndingInGameState);
            if (hotSpotTriggerActive != null) {
                // The trigger's first param is narrowed to a byte and passed with -1.
                hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[0], (byte) -1);
            }
        }
    }

    /**
     * Adds this level's stats and time to the totals, except on level 17. Levels 15 and 17 then
     * end the game with a totals summary; any other level is disposed and saved, and the intro of
     * the following level starts.
     */
    private void levelFinalize() {

        if (levelCurrent != 17) {
        player.addStatsCurrentToTotal();
        // The level time, shifted right by 10, is added to the running total in stats[14].
        Player2.stats[14] += (levelTimeCurrent >> 10);
        }

        if (levelCurrent == 15 || levelCurrent == 17) {

            endGameState = 0;
            gameSetState((byte) 2);

            //
            // Summary
            //
            String strTime = "";
            // Formats the total in stats[14] the same way as the level summary, as hours, minutes
            // and seconds padded to two digits.
            long time = Player2.stats[14] / 3600;

            if (time < 10) {
                strTime = strTime + "0" + time + " : ";
            } else {
                strTime = strTime + time + " : ";
            }

            time = (Player2.stats[14] % 3600) / 60;

            if (time < 10) {
                strTime = strTime + "0" + time + " : ";
            } else {
                strTime = strTime + time + " : ";
            }

            time = (Player2.stats[14] % 3600) % 60;

            if (time < 10) {
                strTime = strTime + "0" + time;
            } else {
                strTime = strTime + time;
            }

            String strSummary = "\n" + txt.getTextAsString(81) + "  " + String.valueOf(Player2.stats[10]) + "\n\n" + txt.getTextAsString(82) + "  " + String.valueOf(Player2.stats[11]) + "\n\n" + txt.getTextAsString(83) + "  " + String.valueOf(Player2.stats[12]) + "\n\n" + txt.getTextAsString(84) + "  " + String.valueOf(Player2.stats[13]) + "\n\n" + txt.getTextAsString(85) + "  " + String.valueOf(Player2.stats[9]) + "\n\n" + txt.getTextAsString(86) + "  " + strTime + "\n\n";
            char[] summaryChars = new char[strSummary.length()];
            for (int i = strSummary.length() - 1; i >= 0; i--) {
                summaryChars[i] = strSummary.charAt(i);
            }
            strSummary = null;
            messageInit(summaryChars, txt, false, false, false, -1, -1);

        } else {

            // On level 14 with scenario counter 1, the game goes straight to level 16.
            if (levelCurrent == 14 && scenarioProgressCounter == 1) {
                //
                // Skip level 15.
                //
                levelCurrent = 16;
                levelDispose();
                saveGame();
                introInit();
            } else {

                //
                // Next level
                //

                if (levelCurrent == 0) {
                    isInfoScreen = true;
                }

                // Every other level moves to the next index, followed by the same dispose, save
                // and intro sequence.
                levelCurrent++;
                levelDispose();
                saveGame();
                introInit();
            }
        }
    }

    /**
     * Starts a lockpick attempt. The pointer starts at a random spot, moving in a random direction
     * at speed 800. The area starts at size zero and grows toward a random final size between 256
     * and 512.
     */
    private void lockPickInit() {

        // Centres the bar: on a 240-pixel-wide screen x is (240 - 142) >> 1 = 49.
        lockpickPosX = (short) ((C.getScreenWidth() - 142) >> 1);
        lockpickPointerPos = (short) Util.getRandom(0, 1023);
        lockpickPointerSpeed = 800;
        lockpickPointerMovingDirectionIsLeft = Util.getRandom(0, 1) == 1;
        // XOR with itself zeroes the bounce count, and the next line zeroes the current area size
        // the same way.
        lockpickBouncesNumber ^= lockpickBouncesNumber;
        lockpickActiveAreaSizeCurrent ^= lockpickActiveAreaSizeCurrent;
        lockpickActiveAreaSizeFinal = (short) Util.getRandom(256, 512);
        lockpickActiveAreaSizeGrowingSpeed = 200;
        lockpickActiveAreaSizeGrowingAcceleration = 600;
        // For example, a final size of 300 puts the centre anywhere from 150 to 874.
        lockpickActiveAreaPosition = (short) Util.getRandom(lockpickActiveAreaSizeFinal >> 1, 1024 - (lockpickActiveAreaSizeFinal >> 1));// Keeps the whole area inside 0..1024
        lockpickActiveAreaIsGrowing = true;
        lockpickInitializationFinished = true;
    }

    /**
     * Draws a black band 50 pixels tall, the green active area at its current size and the red
     * pointer. Values on the 0..1024 scale become pixels through (v * 142 + 512) >> 10, which
     * rounds: v = 512 gives 71.
     */
    private void lockPickPaint(Graphics g) {
        //Area where to draw lockpick
        g.setColor(0x000000);
        g.fillRect(20, (C.getScreenHeight() >> 1) - 25, C.getScreenWidth() - 40, 50);

        //Active area to open lock
        g.setColor(0x00ff00);
        g.fillRect(lockpickPosX + (((lockpickActiveAreaPosition - (lockpickActiveAreaSizeCurrent >> 1)) * 142 + 512) >> 10), (C.getScreenHeight() >> 1) - 25, ((lockpickActiveAreaSizeCurrent * 142 + 512) >> 10), 50);

        //Pointer
        g.setColor(0xff0000);
        g.drawLine(lockpickPosX + (((lockpickPointerPos * 142 + 512) >> 10)), (C.getScreenHeight() >> 1) - 25, lockpickPosX + (((lockpickPointerPos * 142 + 512) >> 10)), (C.getScreenHeight() >> 1) + 25);
        // The roller is drawn over the lockpick.
        rollerPaint(g);
    }

    /**
     * The first call of an attempt only initializes. Later calls check for action 16, then move
     * the area and pointer by nTime. Speeds are per 1024 time units, so each step adds (speed *
     * nTime + 512) >> 10.
     */
    private void lockPickUpdate(int nTime) {

        if (!lockpickInitializationFinished) {
            lockPickInit();
        } else {
            //
            // Keys
            //
            if (C.getAction(C.ACTION_FIRE)) {
                C.keyClear();

                // Pointer inside the active area opens the lock
                if (lockpickPointerPos >= (lockpickActiveAreaPosition - (lockpickActiveAreaSizeFinal >> 1)) && (lockpickPointerPos <= (lockpickActiveAreaPosition + (lockpickActiveAreaSizeFinal >> 1)))) {
                    // The hit test uses the final area size, so the whole target counts even while
                    // the drawn area is still smaller.
                    playerCarEnterNow(false, true);
                    lockpickInitializationFinished = false;
                } else {
                    // A miss starts roller 1 and raises the crime level by 1024. Both outcomes
                    // clear the init flag, and the movement below still runs on this tick.
                    rollerInit((byte) 1, false);
                    crimeLevelIncrease(1024, true);
                    lockpickInitializationFinished = false;
                }
            }

            // The growth speed rises by the acceleration each step: with nTime 50, (600 * 50 +
            // 512) >> 10 = 29.
            lockpickActiveAreaSizeGrowingSpeed += ((lockpickActiveAreaSizeGrowingAcceleration * nTime) + 512) >> 10;
            if (lockpickActiveAreaIsGrowing) {
                lockpickActiveAreaSizeCurrent += ((lockpickActiveAreaSizeGrowingSpeed * nTime) + 512) >> 10;
                if (lockpickActiveAreaSizeCurrent >= lockpickActiveAreaSizeFinal) {
                    lockpickActiveAreaSizeCurrent = lockpickActiveAreaSizeFinal;
                    // At full size the speed drops to 0 and the area starts shrinking. Its shrink
                    // speed builds up again from the acceleration, and the size stops at zero.
                    lockpickActiveAreaSizeGrowingSpeed = 0;
                    lockpickActiveAreaIsGrowing = false;
                }
            } else {
                lockpickActiveAreaSizeCurrent -= ((lockpickActiveAreaSizeGrowingSpeed * nTime) + 512) >> 10;
                if (lockpickActiveAreaSizeCurrent < 0) {
                    lockpickActiveAreaSizeCurrent = 0;
                }
            }

            // The pointer gains about 800 speed per 1024 time units, capped at 2048. At the cap
            // with nTime 50, a rightward step is (2048 * 50 + 512) >> 10 = 100.
            lockpickPointerSpeed += ((800 * nTime) + 512) >> 10;
            if (lockpickPointerSpeed > 2048) {
                lockpickPointerSpeed = 2048;
            }
            if (!lockpickPointerMovingDirectionIsLeft) {
                lockpickPointerPos += ((lockpickPointerSpeed * nTime) + 512) >> 10;
                // Reaching either end clamps the pointer, reverses it and counts a bounce.
                if (lockpickPointerPos >= 1024) {
                    lockpickPointerPos = 1024;
                    lockpickPointerMovingDirectionIsLeft = true;
                    lockpickBouncesNumber++;
                }
            } else {
                lockpickPointerPos -= (lockpickPointerSpeed * nTime) >> 10;
                if (lockpickPointerPos <= 0) {
                    lockpickPointerPos = 0;
                    lockpickPointerMovingDirectionIsLeft = false;
                    lockpickBouncesNumber++;
                }
            }

            // A third bounce without a press counts as a miss, with the same roller and crime
            // penalty.
            if (lockpickBouncesNumber == 3) {
                rollerInit((byte) 1, false);
                crimeLevelIncrease(1024, true);
                lockpickInitializationFinished = false;
            }
        }
    }

  /*
   * Runs the in-game screens: a bordered message dialog, the nickname entry that writes a new high
   * score, the per-frame play update, the player's spawn, and the choice of the nearest car to enter
   * and the nearest enemy to aim at. Almost all state is static and shared: the player, the map, the
   * game and in-game state codes and the message settings. messageInit must run before messageUpdate
   * or messagePaint, since it builds the text box and sets the sizes they read. Each update computes
   * the near spatial-zone bounds and copies them onto the player. The two target handlers scan only
   * those zones, so they see the bounds from the most recent calculation.
   */

    /**
     * Opens the dialog by switching the in-game state to 4 first, so the previous state is kept
     * for messageUpdate to restore. It then stores the close options and builds a fresh text box
     * each call, laid out inside the 168 by 180 frame.
     */
    private void messageInit(char[] messageText, Txt txt, boolean endAfterTime, boolean runTriggerFinalize, boolean runTriggerQestion, int softLeft, int softRight)
    {
        this.inGameSetState((byte) 4);

        Mafia.messageSoftLeft = softLeft;
        Mafia.messageSoftRight = softRight;

        Mafia.messageEndAfterTime = endAfterTime;
        Mafia.messageRunTriggerFinalize = runTriggerFinalize;
        Mafia.messageRunTriggerQestion = runTriggerQestion;

        // XOR of a value with itself is always zero, so each new message starts its timeout count
        // from 0.
        this.messageStateTimer ^= this.messageStateTimer;

        Mafia.messageWidth = 168;
        Mafia.messageHeight = 180;
        // The integer division only lines up with the frame because both 168 and 180 are exact
        // multiples of the 6-pixel tile.
        Mafia.messageTilesH = Mafia.messageWidth / 6;
        Mafia.messageTilesV = Mafia.messageHeight / 6;

        Mafia.messageTextBox = new TextBox();
        Mafia.messageTextBox.init(txt);

        // The subtraction binds tighter than >>, so the value is (width - 168) / 2 plus an 8-pixel
        // inset. On a 240-wide screen this gives 36 + 8 = 44.
        Mafia.messageTextBox.setPositionX((C.getScreenWidth() - Mafia.messageWidth >> 1) + 8);
        Mafia.messageTextBox.setPositionY((C.getScreenHeight() - Mafia.messageHeight >> 1) + 8);

        // 16 pixels cover the inset on both sides, and the other 10 leave room for the 10-wide
        // scroll bar. This gives 142 by 164.
        Mafia.messageTextBox.setWidth(Mafia.messageWidth - 16 - 10);
        Mafia.messageTextBox.setHeight(Mafia.messageHeight - 16);

        Mafia.messageTextBox.setTextAlignment(3);

        // Without a timeout or soft keys, the "continue" text is appended to the message
        if (Mafia.messageEndAfterTime == false && Mafia.messageSoftLeft == -1 && Mafia.messageSoftRight == -1)
        {
            // Sized for the message followed by text 99. For example, a 40-char message and a
            // 10-char text give a 50-char buffer.
            char message[] = new char[messageText.length + this.txt.getText(99).length];
            int messageIndex;

            for (messageIndex = 0; messageIndex < messageText.length; messageIndex++)
            {
                message[messageIndex] = messageText[messageIndex];
            }

            char buttonTmp[] = new char[this.txt.getText(99).length];
            buttonTmp = this.txt.getText(99);

            // messageIndex carries on from the end of the copied message, so text 99 lands right
            // after it.
            for (int i = 0; i < buttonTmp.length; i++)
            {
                message[messageIndex] = buttonTmp[i];

                messageIndex++;
            }

            Mafia.messageTextBox.setText(message);
        }
        else
        {
            Mafia.messageTextBox.setText(messageText);
        }

        Mafia.messageTextBox.setScrollBarVisibility(true);
        // The bar is 10 wide, matching the width held back above, and 32 shorter than the frame:
        // 180 - 32 = 148.
        Mafia.messageTextBox.setScrollBarSize(10, Mafia.messageHeight - 32);
        Mafia.messageTextBox.setScrollBarParameters(2, 1, 1, 0xFFFFFF, 0x000000);
        // Called last so it sees the final text and scroll bar settings.
        Mafia.messageTextBox.calculateSlideSize();
    }

    /**
     * Handles scrolling and closing for the open message. When a message closes, it restores the
     * earlier in-game state, may finalize the hotspot trigger, and clears the keys.
     */
    private void messageUpdate(int frameTime)
    {
        // Scrolling runs every frame in every game state, at a fixed rate of 51200 scaled by
        // frameTime.
        if (C.getAction(C.ACTION_UP))
        {
            Mafia.messageTextBox.scrollUp(51200, frameTime);
        }

        if (C.getAction(C.ACTION_DOWN))
        {
            Mafia.messageTextBox.scrollDown(51200, frameTime);
        }

        switch (Mafia.gameState)
        {
            case 1:
                if (Mafia.messageEndAfterTime)
                {
                    // Checked before this frame's time is added, so the timeout counts only
                    // earlier frames. Actions 16, 64 or 128 close the message early.
                    if (this.messageStateTimer >= 6000
                        || C.getAction(C.ACTION_FIRE)
                        || C.getAction(C.ACTION_SOFT1)
                        || C.getAction(C.ACTION_SOFT2) == true)
                    {
                        // Read before keyClear below, so it still reflects the action that closed
                        // the message.
                        this.messageResponseResult = C.getAction(C.ACTION_SOFT2) == false;

                        // The state is restored before the trigger runs, so anything the trigger
                        // changes is not undone by the restore.
                        this.inGameSetState(Mafia.inGameStatePrevious);

                        if (Mafia.messageRunTriggerFinalize)
                        {
                            // Action 128 on a question message takes the negative-answer path with
                            // the stored ids. Any other close uses the plain finalize.
                            if (Mafia.messageRunTriggerQestion && C.getAction(C.ACTION_SOFT2))
                            {
                                this.hotspotTriggerFinalize(Mafia.messageQuestionNegativeAnswerActivateId, Mafia.messageQuestionNegativeAnswerReleaseId);
                            }
                            else
                            {
                                this.hotspotTriggerFinalize();
                            }
                        }

                        // Comes after all the action checks in this branch, so none of them reads
                        // input that has already been cleared.
                        C.keyClear();
                    }

                    // Keeps counting after the message closes, but messageInit zeroes it before
                    // the next message.
                    this.messageStateTimer += frameTime;
                }
                else
                {
                    // Without a timeout, only actions 16, 64 or 128 close the message. The close
                    // steps match the timed branch.
                    if (C.getAction(C.ACTION_FIRE)
                        || C.getAction(C.ACTION_SOFT1)
                        || C.getAction(C.ACTION_SOFT2))
                    {
                        this.messageResponseResult = C.getAction(C.ACTION_SOFT2) == false;

                        this.inGameSetState(Mafia.inGameStatePrevious);

                        if (Mafia.messageRunTriggerFinalize)
                        {
                            if (Mafia.messageRunTriggerQestion && C.getAction(C.ACTION_SOFT2))
                            {
                                this.hotspotTriggerFinalize(Mafia.messageQuestionNegativeAnswerActivateId, Mafia.messageQuestionNegativeAnswerReleaseId);
                            }
                            else
                            {
                                this.hotspotTriggerFinalize();
                            }
                        }

                        C.keyClear();
                    }
                }
                break;

            case 2:
                // In game state 2, only action 16 matters: it starts transition 2 and marks
                // endGameState as 1.
                if (C.getAction(C.ACTION_FIRE))
                {
                    Mafia.this.transitionStart((byte) 2, false);
                    Mafia.endGameState = 1;
                }
                break;
        }
    }

    /**
     * Draws the dialog centred without the 8-pixel inset: a black fill, the text box, 6-pixel
     * border tiles and the soft keys. The border is drawn after the text so it stays on top.
     */
    private void messagePaint(Graphics g)
    {
        int messageX = (C.getScreenWidth() - Mafia.messageWidth) >> 1;
        int messageY = (C.getScreenHeight() - Mafia.messageHeight) >> 1;

        g.setColor(0x000000);
        // The fill is 160 by 172 from the frame's corner. The right and bottom border tiles cover
        // the 8 pixels that are left.
        g.fillRect(messageX, messageY, Mafia.messageWidth - 8, Mafia.messageHeight - 8);

        if (Mafia.messageTextBox != null)
        {
            Mafia.messageTextBox.paint(g);
        }

        // Frames 0 to 3 are the four corners. The right and bottom ones sit 6 pixels in from the
        // edge, at offset 162 across and 174 down.
        Mafia.hudAnimation.drawFrame(g, 0, 0, messageX, messageY, 0);
        Mafia.hudAnimation.drawFrame(g, 1, 0, messageX + Mafia.messageWidth - 6, messageY, 0);
        Mafia.hudAnimation.drawFrame(g, 2, 0, messageX, messageY + Mafia.messageHeight - 6, 0);
        Mafia.hudAnimation.drawFrame(g, 3, 0, messageX + Mafia.messageWidth - 6, messageY + Mafia.messageHeight - 6, 0);

        // Tiles 1 to 26 fill the top and bottom between the corners, at x offsets 6 to 156. The
        // vertical loop does the same for 1 to 28 on the sides.
        for (int borderX = 1; borderX < Mafia.messageTilesH - 1; borderX++)
        {
            Mafia.hudAnimation.drawFrame(g, 4, 0, messageX + borderX * 6, messageY, 0);
            Mafia.hudAnimation.drawFrame(g, 5, 0, messageX + borderX * 6, messageY + Mafia.messageHeight - 6, 0);
        }

        for (int borderY = 1; borderY < Mafia.messageTilesV - 1; borderY++)
        {
            Mafia.hudAnimation.drawFrame(g, 6, 0, messageX, messageY + borderY * 6, 0);
            Mafia.hudAnimation.drawFrame(g, 7, 0, messageX + Mafia.messageWidth - 6, messageY + borderY * 6, 0);
        }

        // The same soft-key values stored by messageInit, so a message opened with -1 passes -1
        // here.
        Application.getSingleton().softs_Paint(g, messageSoftLeft, messageSoftRight);
    }

    /**
     * Builds the name editor centred on the screen. It must run before nickNamePaint or
     * nickNameUpdate use nickEdit.
     */
    private void nickNameInit()
    {
        this.nickEdit = new Edit(null, this.txt, 6);
        this.nickEdit.setPositionX(C.getScreenWidth() >> 1);
        this.nickEdit.setPositionY(C.getScreenHeight() >> 1);
        this.nickEdit.setAnchorPoint(Graphics.HCENTER);
    }

    private void nickNamePaint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());
        // The prompt (text 88) sits a quarter of the screen height above centre. On a 320-high
        // screen it is drawn at y = 160 - 80 = 80.
        this.txt.drawText(g, 88, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) - (C.getScreenHeight() >> 2), Graphics.HCENTER);
        this.nickEdit.paint(g);
        Application.getSingleton().softs_Paint(g, 0, 1);
    }

    /**
     * Lets the editor take input until action 64 confirms. Confirming inserts the player's total
     * score and the typed name into the high-score table, saves it and the game, and ends the game
     * with code 3.
     */
    private void nickNameUpdate(int frameTime)
    {
        if(C.getAction(C.ACTION_SOFT1))
        {
            // -1 is written here, before saveGame runs.
            Mafia.levelCurrent = (byte) -1;

            int nameIndex = 0;

            // Finds the first entry with fewer points than the player. With points {500, 300, 100}
            // and a score of 350, nameIndex becomes 1.
            for (int highScoreIndex = 0; highScoreIndex < Application.highScorePoints.length; highScoreIndex++)
            {
                if (Application.highScorePoints[highScoreIndex] < Mafia.player.getTotalScore())
                {
                    nameIndex = highScoreIndex;
                    break;
                }
            }

            // Shifts entries from nameIndex downward by one, starting from the second-last so
            // nothing is overwritten before it is copied. The last entry is dropped. In the
            // example, points[2] takes 300, and points[1] then gets 350, giving {500, 350, 300}.
            for (int highScoreIndex = Application.highScorePoints.length - 2; highScoreIndex >= nameIndex; highScoreIndex--)
            {
                Application.highScorePoints[highScoreIndex + 1] = Application.highScorePoints[highScoreIndex];

                for (int charIndex = 0; charIndex < Application.highScoreNames[highScoreIndex + 1].length; charIndex++)
                {
                    Application.highScoreNames[highScoreIndex + 1][charIndex] = Application.highScoreNames[highScoreIndex][charIndex];
                }
            }

            Application.highScorePoints[nameIndex] = Mafia.player.getTotalScore();

            // Writes exactly RMS_HIGHSCORES_NAME_LENGTH chars. Text longer than that is cut, and
            // shorter text is padded with spaces so no part of the old name is left.
            for (int charIndex = 0; charIndex < DorriZo.Cfg.RMS_HIGHSCORES_NAME_LENGTH; charIndex++)
            {
                if (charIndex < this.nickEdit.getText().length())
                {
                    Application.highScoreNames[nameIndex][charIndex] = this.nickEdit.getText().charAt(charIndex);
                }
                else
                {
                    Application.highScoreNames[nameIndex][charIndex] = ' ';
                }
            }

            // The table is saved before the game is saved and before game_End(3) leaves this
            // screen.
            Application.getSingleton().highscoresSave(Application.highScoreNames, Application.highScorePoints);

            this.saveGame();

            Application.getSingleton().menu_InitTextTable();
            Application.getSingleton().game_End(3);
            
            C.keyClear();
            
            // Returning skips nickEdit.update, so the confirming press is not passed on to the
            // editor.
            return;
        }        

        this.nickEdit.update(frameTime);
    }

    /**
     * Advances play by one frame. It moves the player or car, recomputes the near zones and hands
     * them to the player, then updates the crime level, world, item messages, blood HUD, timer and
     * rain in that order.
     */
    private void playUpdate(int frameTime)
    {
        Mafia.levelTimeCurrent += frameTime;

        // pause() is called, but the rest of this frame's update still runs.
        if(C.getAction(C.ACTION_SOFT2))
        {
            this.pause();
        }

        // Last reached step, reported when an update fails
        int updateStep = 0;

        // Any exception is caught and logged with the last step reached. A failing step skips the
        // steps after it for this frame only and does not end the game loop.
        try
        {
            if (Mafia.inGameState == 1)
            {
                updateStep = 1;
                this.playerUpdate(frameTime);
            }
            else if (Mafia.inGameState == 2)
            {
                updateStep = 2;
                this.carDriveUpdate(frameTime);
                updateStep = 3;
            }

            updateStep = 4;
            // Zones are computed from the position left by the movement step above, so they match
            // where the player now stands.
            this.spatialZonesCalcNear(Mafia.player.positionXf, Mafia.player.positionYf);

            // The player keeps its own copy of the bounds. The target handlers read that copy
            // rather than these fields.
            Mafia.player.spatialZoneNearX1 = this.spatialZoneNearX1;
            Mafia.player.spatialZoneNearX2 = this.spatialZoneNearX2;
            Mafia.player.spatialZoneNearY1 = this.spatialZoneNearY1;
            Mafia.player.spatialZoneNearY2 = this.spatialZoneNearY2;

            updateStep = 5;
            this.crimeLevelUpdate(frameTime);
            updateStep = 6;
            this.worldUpdate(frameTime);
            updateStep = 7;
            this.itemMessageUpdate(frameTime);
            int skippedStep = 8;
            updateStep = 9;
            this.hudBloodUpdate(frameTime);
            updateStep = 10;
            this.timerUpdate(frameTime);
            updateStep = 11;
            this.rainUpdate(frameTime);
        }
        catch (Exception e)
        {
            // The number logged is the last step set before the failure. For example, 6 means
            // worldUpdate threw.
            C.err("", new StringBuffer().append("play update: ").append(updateStep).append("  err: ").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }

    /**
     * Places the player at the spawn trigger, sets its near zones and makes it face direction 1.
     * The map's spawn layer must already hold a type-5 trigger, because its result is used without
     * a null check.
     */
    private void playerInit()
    {
        if (Mafia.player == null)
        {
            Mafia.player = new Player2();
            Mafia.player.init(Mafia.midlet, "Player.sse");
        }

        Mafia.player.reset();

        Trigger spawnPoint = Map.layerTriggersSpawn.getTriggerByType(5);

        Mafia.player.isVisible = true;
        // The shift by 10 scales the trigger position to 1024 units each, and adding 512 centres
        // it. For example, posX 3 gives 3072 + 512 = 3584.
        Mafia.player.positionXf = (spawnPoint.posX << 10) + 512;
        Mafia.player.positionYf = (spawnPoint.posY << 10) + 512;

        // Done here as well as in playUpdate, so the bounds are valid before the first frame runs.
        this.spatialZonesCalcNear(Mafia.player.positionXf, Mafia.player.positionYf);

        Mafia.player.spatialZoneNearX1 = this.spatialZoneNearX1;
        Mafia.player.spatialZoneNearX2 = this.spatialZoneNearX2;
        Mafia.player.spatialZoneNearY1 = this.spatialZoneNearY1;
        Mafia.player.spatialZoneNearY2 = this.spatialZoneNearY2;

        Mafia.player.setDirection((byte) 1);
    }

    /**
     * Chooses the closest car that the player could enter. It looks only at cars in the near
     * zones, on the side the player is facing, closer than carEnterRangeQF, and not in state 3 or
     * 11. The result goes in player.car, and a tutorial is launched based on that car's state.
     */
    private void playerCarTargetHandler()
    {
        // Cleared first, so player.car stays null when no car qualifies.
        Mafia.player.car = null;

        Car carActive;
        // Starts at the enter range, so only cars strictly closer than it can be chosen. On equal
        // ranges the first car found is kept.
        int rangeMin = Mafia.player.carEnterRangeQF;
        int rangeTemp;

        // Each case keeps only cars on one side of the player: direction 0 those with X at or
        // below the player's, 1 at or above, 2 Y at or below, and 3 Y at or above.
        switch (Mafia.player.direction)
        {
            case 0:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionXf <= Mafia.player.positionXf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;

            case 1:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionXf >= Mafia.player.positionXf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionYf <= Mafia.player.positionYf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;

            case 3:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionYf >= Mafia.player.positionYf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;
        }

        // Tutorial 9 is for a car in state 0. Tutorial 8 is for any other state except 8.
        if (Mafia.player.car != null)
        {
            if (Mafia.player.car.getState() == 0)
            {
                this.tutorialLaunch((byte) 9);
            }
            else if (Mafia.player.car.getState() != 8)
            {
                this.tutorialLaunch((byte) 8);
            }
        }
    }

    /**
     * Aims at the closest active enemy in the near zones, on the side the player is facing, within
     * shooting range and with a clear shot on the map. Nothing runs when weapon is 0, so the
     * current target is left as it was.
     */
    private void playerTargetHandler()
    {
        if (Mafia.player.weapon != 0)
        {
            Enemy enemyActive;
            Enemy enemyTemp;

            // Starting the minimum at the shooting range means only enemies strictly inside it can
            // be chosen.
            int rangeMin = Mafia.player.getShootRangeQ();
            int rangeTemp;

            enemyTemp = null;

            switch (Mafia.player.direction)
            {
                case 0:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            // Goes through each zone's list from last to first, so on equal ranges
                            // the enemy nearest the end of the list wins.
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionXf < Mafia.player.positionXf)
                                {
                                    // The range checks come first, so isShootPossible is called
                                    // only for enemies close enough to matter.
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 1:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionXf > Mafia.player.positionXf)
                                {
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 2:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionYf < Mafia.player.positionYf)
                                {
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;

                case 3:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionYf >= Mafia.player.positionYf)
                                {
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

            // setTarget is called only when the choice changes, so keeping the same enemy makes no
            // repeat call.
            if (enemyTemp != null)
            {
                if (Mafia.player.targetEnemy != enemyTemp)
                {
                    Mafia.player.setTarget(enemyTemp);
                }
            }
            else
            {
                // With no enemy found, the target is cleared every frame while a weapon is held.
                Mafia.player.setTarget(null);
            }
        }
    }

  /*
   * Resolves the player's actions in the city game: punching, shooting, taking damage, getting into
   * and out of cars, picking up items, using inventory items and entering hotspots. Nearby enemies,
   * citizens and items are found through grids of Vectors indexed by zone, so each search touches
   * only the player's near zones. The static player, map and camera, together with the camera offset
   * pair, are shared by every method. Entering and exiting a car both move the camera and shift the
   * current offset so the view does not jump, then zero the destination offset. Kills and hijacks
   * feed the crime level through the per-instance point fields.
   */

	/**
	 * Picks the single nearest active enemy on the side the player faces (0 = smaller x, 1 =
	 * larger x, 2 = smaller y, 3 = y equal or larger) within the player's near zones. Because
	 * minDistance starts at the shoot range and the test is strict, an enemy exactly at the range
	 * value is never chosen; for example, with range 100, enemies at 100 and 64 give victim 64.
	 */
	private void playerPunchDoDmgOnEnemies() {
		int minDistance = player.getShootRangeQ();
		Enemy victim = null;
		Enemy enemy;

		switch (player.direction) {
		case 0:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && enemy.positionXf < player.positionXf) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);
                            
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;

		case 1:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && enemy.positionXf > player.positionXf) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;

		case 2:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && (enemy.positionYf < player.positionYf)) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;

		case 3:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && (enemy.positionYf >= player.positionYf)) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;
		}

		// The scenario is notified on every hit, not only on a kill.
		if (victim != null) {
			if (victim.damageTake(player.getDamageDeal())) {
                // damageTake returns true on a kill; only kills of aiType 1 enemies raise the
                // crime level.
                if (victim.enemyType.aiType == 1) {
                    crimeLevelIncrease(crimeLevelCopKillPoints, true);
                }
            }
            
			scenarioProcessDmgEnemy(victim);
		}
	}

	/**
	 * Same nearest-on-facing-side search as the enemy punch, over citizens whose state is not 1.
	 * Returns true as soon as any citizen is hit, even if not killed, so the caller then skips
	 * enemies.
	 */
	private boolean playerPunchDoDmgOnCitizens() {
		boolean killed = false;

		int minDistance = player.getShootRangeQ();
		Citizen victim = null;
		Citizen citizen;

		switch (player.direction) {
		case 0:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && citizen.positionXf < player.positionXf) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;

		case 1:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && citizen.positionXf > player.positionXf) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;

		case 2:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && (citizen.positionYf < player.positionYf)) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
                            
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;

		case 3:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && (citizen.positionYf >= player.positionYf)) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
                            
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;
		}

		if (victim != null) {
			killed = victim.damageTake(player.getDamageDeal());
			if (killed) {
				crimeLevelIncrease(crimeLevelCitizenKillPoints, true);
			}
			return true;
		}

		return false;
	}

	/**
	 * Applies damage to the player unless the immortal cheat is on, and returns true only when
	 * player.damageTake reports death. The blood HUD effect starts even when the cheat blocks the
	 * damage.
	 */
	private boolean playerDamageTake(int damage) {
		hudBloodInit();

		Vect pointCentered = new Vect();

		if (player.isInCar) {
			pointCentered.x = Util.getRandom(player.car.carType.geometryBody[1].x, player.car.carType.geometryBody[0].x);
			pointCentered.y = Util.getRandom(player.car.carType.geometryBody[2].y, player.car.carType.geometryBody[0].y);

			// turn point
			pointCentered.rotate(player.car.bodyAngleF);

			// apply perspective to y
			pointCentered.y = player.car.perspectiveTransform(pointCentered.y);

		}

		if (!cheatCodeImmortalFlag)
		{
			// On death in a car the car stops and explodes with a white flash and a 500 camera
			// shake; on foot only a dark red flash plays. In both cases the camera offset target
			// moves to (0, -2560).
			if (player.damageTake(damage)) {
				if (player.isInCar) {
					player.car.stopNow();
					// The body angle is shifted right by 10 to fit the short that carExplosion
					// takes.
					carExplosion((short) (player.car.bodyAngleF >> 10));

					effectFlashInit(0xFFFFFF);

					cameraShakeInit(500);
				} else {
					effectFlashInit(0x800000);
				}
				cameraOffsetDestXf =  cameraOffsetDestXf ^ cameraOffsetDestXf;
				cameraOffsetDestYf = -2560;

				return true;
			} else {
				if (player.isInCar) {
					// A hit that does not kill still limits the car's speed through speedClamp.
					player.car.speedClamp();

					if (player.car.energyPoints <= player.car.carType.energyPoints50) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * Finishes getting into player.car. The hijack statistic (index 6) counts only cars that were
	 * not abandoned. The camera jumps to the car while the current offset grows by player minus
	 * car, so car position plus the new offset equals the player position and nothing moves on
	 * screen. The offset target is then zeroed so the view can settle on the car.
	 */
	private void playerCarEnterNow(boolean carExitIsBlocked, boolean rollerAfter) {
		if (!player.car.isAbandoned) {
			player.statisticValueAdd(6, 1);
		}

		player.carExitIsBlocked = carExitIsBlocked;
		player.car.playerCarEnter();
		player.isVisible = false;
		player.isInCar = true;

		camera.posXf = player.car.positionXf;
		camera.posYf = player.car.positionYf;

		cameraOffsetCurrentXf += player.positionXf - player.car.positionXf;
		cameraOffsetCurrentYf += player.positionYf - player.car.positionYf;
		cameraOffsetDestXf =cameraOffsetDestXf ^  cameraOffsetDestXf;
		cameraOffsetDestYf = cameraOffsetDestYf ^ cameraOffsetDestYf;
		cameraModeSet((byte) 1);

		// rollerAfter selects rollerInit(2) instead of an immediate switch to in-game state 2.
		if (rollerAfter) {
			rollerInit((byte) 2, false);
		} else {
			inGameSetState((byte) 2);
		}
	}

	/**
	 * Does nothing if the car overlaps the environment at its real position.
	 */
	private void playerCarEnter(boolean exitBlocked) {
		if (collisionTestCarVsEnvRealPos(player.car)) {
			return;
		}

		// A closed car with its exit not blocked does not enter yet: the camera takes mode 3 with
		// a (0, -2048) offset target and rollerInit(14, true) runs instead of playerCarEnterNow.
		if (player.car.isClosed && !exitBlocked) {
			cameraOffsetDestXf = cameraOffsetDestXf ^ cameraOffsetDestXf;
			cameraOffsetDestYf = -2048;
			cameraModeSet((byte) 3);

			rollerInit((byte) 14, true);
		} else {
			// Taking a car that is not abandoned counts as a hijack: crime points are added and a
			// citizen is spawned from the car.
			if (!player.car.isAbandoned) {
				crimeLevelIncrease(crimeLevelCarHijackPoints, true);
				citizenSpawnOnCarHijack(player.car);
			}

			playerCarEnterNow(exitBlocked, false);
		}
	}

	/**
	 * Puts the player beside the car at the exit point from the car's geometry, rotated by the
	 * body angle, with the perspective transform applied to y, then offset by the car position.
	 * The mirrored side (x negated) is tried when the first point fails, and nothing happens when
	 * both fail.
	 */
	private void playerCarExit()
	{
		Vect exitPos = new Vect();
		exitPos.rotate(player.car.carType.geometryExitPoint, player.car.getBodyAngle());
		exitPos.y = player.car.perspectiveTransform(exitPos.y);
		exitPos.x += player.car.positionXf;
		exitPos.y += player.car.positionYf;

		// A point is rejected if it lies within 256 of any map edge, has no shot line from the car
		// centre, or collides with the environment or another car.
		if ((exitPos.x < 256) || (exitPos.x >= (Map.widthTotalF - 256))
				|| (exitPos.y < 256)
				|| (exitPos.y >= (Map.heightTotalF - 256))
				|| (!map.isShootPossible(player.car.positionXf, player.car.positionYf, exitPos.x, exitPos.y))
				|| collisionTestMobVsEnv(exitPos.x, exitPos.y)
				|| collisionTestMobVsCars(exitPos.x, exitPos.y))

		/* mirror */
		{
			exitPos.rotate(new Vect(-player.car.carType.geometryExitPoint.x, player.car.carType.geometryExitPoint.y), player.car.getBodyAngle());
			exitPos.y = player.car.perspectiveTransform(exitPos.y);
			exitPos.x += player.car.positionXf;
			exitPos.y += player.car.positionYf;
			if ((exitPos.x < 256) || (exitPos.x >= (Map.widthTotalF - 256))
					|| (exitPos.y < 256)
					|| (exitPos.y >= (Map.heightTotalF - 256))
					|| (!map.isShootPossible(player.car.positionXf, player.car.positionYf, exitPos.x, exitPos.y))
					|| collisionTestMobVsEnv(exitPos.x, exitPos.y)
					|| collisionTestMobVsCars(exitPos.x, exitPos.y))

			{
				return;
			}
		}

		// The car state changes only after a valid exit point is found, so a failed exit leaves
		// car and player untouched.
		player.car.stateChange((byte) 8);

		player.positionXf = exitPos.x;
		player.positionYf = exitPos.y;

		// The player faces away from the car.
		player.setDirection(Sprite.getDirectionOpposite(player.getDirectionToTarget(player.car.positionXf, player.car.positionYf)));

		player.isVisible = true;
		player.isInCar = false;

		// Mirrors the offset shift in playerCarEnterNow: player position plus the new offset
		// equals the car position, so the view stays put as the camera follows the player on foot.
		cameraOffsetCurrentXf += player.car.positionXf - player.positionXf;
		cameraOffsetCurrentYf += player.car.positionYf - player.positionYf;
		cameraOffsetDestXf = cameraOffsetDestXf ^ cameraOffsetDestXf;
		cameraOffsetDestYf = cameraOffsetDestYf ^ cameraOffsetDestYf;

		inGameSetState((byte) 1);
	}

	/**
	 * Types 0 to 3 heal by medicalHealPoints[type] and use up one item, but only while statistic 0
	 * is below statistic 1; at that limit nothing is consumed. Other types change nothing here but
	 * still refresh the shop selection.
	 */
	private void playerItemInInverntoryUse(byte inventoryItemType) {
		switch (inventoryItemType) {
		case 0:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[0]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		case 1:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[1]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		case 2:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[2]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		case 3:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[3]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		}

		// Once the item is used up, the shop selection steps back, and the arrow visibility is
		// recomputed in every case.
		if (player.inventoryGetAmount(inventoryItemType) <= 0) {
			shopSelectPrevItem(shops[shopActiveId]);
		}

		Shop.isArrowVisible = shopCheckArrowsVisibility(shops[shopActiveId]);
	}

	/**
	 * Searches only the player's own zone (position >> 13). This covers every match, because a
	 * 1024-unit cell (>> 10) lies inside one 8192-unit zone: x 9300 is cell 9 and zone 1.
	 * Iterating backwards keeps the indices valid when an item is removed.
	 */
	private void playerItemsTest() {
		int spatialZoneX = player.positionXf >> 13;
		int spatialZoneY = player.positionYf >> 13;

		for (int i = spatialZonesItems[spatialZoneX][spatialZoneY].size() - 1; i >= 0; i--) {
			Item item = (Item) spatialZonesItems[spatialZoneX][spatialZoneY].elementAt(i);
			// An item is taken only when it shares the player's cell in both axes and
			// playerItemCollect accepts it; refused items stay on the map.
			if (((item.positionXf >> 10) == (player.positionXf >> 10))
					&& ((item.positionYf >> 10) == (player.positionYf >> 10))
					&& playerItemCollect(item.itemId)) {
				itemMessageAdd(item.positionXf, item.positionYf, Item.getItemCollectTextId(item.itemId), 1000);
				spatialZonesItems[spatialZoneX][spatialZoneY].removeElement(item);
			}
		}
	}

	/**
	 * Returns whether the item was taken. Ids 0 to 3 add one of that inventory type; ids 4 to 8
	 * add 10, 20, 50, 100 or 200 to statistic 3; ids 9 to 11 give weapons 1 to 3 with ammo from
	 * weaponInfo[n][1] and can be refused; id 12 is always taken and only starts tutorial 4.
	 */
	private boolean playerItemCollect(byte itemId) {
		boolean hasCollected = false;

		switch (itemId) {
		case 0:
			player.inventoryAdd((byte) 0, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 1:
			player.inventoryAdd((byte) 1, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 2:
			player.inventoryAdd((byte) 2, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 3:
			player.inventoryAdd((byte) 3, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 4:
			player.statisticValueAdd(3, 10);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 5:
			player.statisticValueAdd(3, 20);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 6:
			player.statisticValueAdd(3, 50);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 7:
			player.statisticValueAdd(3, 100);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 8:
			player.statisticValueAdd(3, 200);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 9:
			hasCollected = player.weaponCollect((byte) 1, player.weaponInfo[1][1]);
			if (hasCollected) {
				tutorialLaunch((byte) 4);
			}
			break;
		case 10:
			hasCollected = player.weaponCollect((byte) 2, player.weaponInfo[2][1]);
			if (hasCollected) {
				tutorialLaunch((byte) 4);
			}
			break;
		case 11:
			hasCollected = player.weaponCollect((byte) 3, player.weaponInfo[3][1]);
			if (hasCollected) {
				tutorialLaunch((byte) 4);
			}
			break;
		case 12:
			hasCollected = true;
			tutorialLaunch((byte) 4);
			break;
		// Any other id is added to the inventory under its own id.
		default: /*all other items are inventory type.*/
			player.inventoryAdd(itemId, 1);
			hasCollected = true;
			break;
		}

		return hasCollected;
	}

	/**
	 * Same logic as playerHotSpotTest. The first active hotspot found from the end that contains
	 * the player's cell (bounds inclusive) and is not the blocked one is entered, and the scan
	 * stops there. Being inside only the blocked hotspot enters nothing, and leaving every hotspot
	 * clears the block, so re-entry needs the player to step out first.
	 */
	private void playerCarHotspotTest() {
		boolean isInHotSpot = false;

		int playerX = (player.positionXf >> 10);
		int playerY = (player.positionYf >> 10);
		HotSpot hs;

		//-- check and enter hotspot
		int iHotspotsTotal = hotSpots.size() - 1;
		for (int i = iHotspotsTotal; i >= 0; i--) {
			hs = (HotSpot) hotSpots.elementAt(i);
			if ((hs.positionLeft <= playerX) && (hs.positionRight >= playerX)
					&& (hs.positionUp <= playerY) && (hs.positionDown >= playerY) && hs.isActive) {
				isInHotSpot = true;
				if (player.hotSpotBlocked != hs) {
					hotspotEnter(hs);
					break; //leave `for` loop, do not check for others.
				}
			}
		}

		if (!isInHotSpot) {
			player.hotSpotBlocked = null;
		}
	}

	private void playerHotSpotTest() {
		boolean isInHotSpot = false;

		int playerX = (player.positionXf >> 10);
		int playerY = (player.positionYf >> 10);
		HotSpot hs;

		//-- check and enter hotspot
		int iHotspotsTotal = hotSpots.size() - 1;
		for (int i = iHotspotsTotal; i >= 0; i--) {
			hs = (HotSpot) hotSpots.elementAt(i);
			if ((hs.positionLeft <= playerX) && (hs.positionRight >= playerX)
					&& (hs.positionUp <= playerY) && (hs.positionDown >= playerY)
					&& hs.isActive) {
				isInHotSpot = true;
				if (player.hotSpotBlocked != hs) {
					hotspotEnter(hs);
					break; //leave `for` loop, do not check for others.
				}
			}
		}

		if (!isInHotSpot) {
			player.hotSpotBlocked = null;
		}
	}

	/**
	 * Weapon 0 is the punch. Other weapons alert enemies and panic citizens only on the first
	 * bullet of a burst (weaponBulletsShooted == 0).
	 */
	private void playerShotProcess() {
		switch (player.weapon) {
		case 3:
			if (player.weaponBulletsShooted == 0) {
			}
			break;
		}

		if (player.weapon != 0) {
			if (player.weaponBulletsShooted == 0) {
				enemiesAggroTest();
				citizensPanic();
			}

			boolean citizenShot = false;
			if (player.targetEnemy != null)
			{
				// With a locked target, citizens are tested at the enemy's position; otherwise
				// they are tested at the crosshair, with its y raised by the vertical offset and
				// both axes doubled.
				citizenShot = citizenCheckDamage(player.targetEnemy.positionXf, player.targetEnemy.positionYf);
			}
			else
			{
				citizenShot = citizenCheckDamage(player.positionXf + (player.crosshairPosition.x << 1),
												 player.positionYf + ((player.crosshairPosition.y
																       + player.crosshairVerticalOffsetF)
																      << 1));
			}

			// harm enemy target
			if (!citizenShot && player.isTarget()) {
				// An enemy takes damage only if no citizen was hit first and the player has a
				// target.
				if (player.targetEnemy != null) {
					boolean killed = player.targetEnemy.damageTake(player.getDamageDeal());

					if (killed) {
						if (player.targetEnemy.enemyType.aiType == 1) {
							crimeLevelIncrease(crimeLevelCopKillPoints, true);
						}
					}

					scenarioProcessDmgEnemy(player.targetEnemy);
				}
			}
		} else {
			boolean punchedCitizen;

			enemiesAggroTest();

			// A punch lands on one victim: citizens are tried first and enemies only if no citizen
			// was hit.
			punchedCitizen = playerPunchDoDmgOnCitizens();
			if (!punchedCitizen) {
				playerPunchDoDmgOnEnemies();
			}
		}

		// The player moves to state 7 when shotAmmoDecrease returns true, otherwise to state 5.
		if (true == player.shotAmmoDecrease()) {
			if (player.weaponInfo[player.weapon][2] > 0) {
			}

			player.stateChange(Player2.STATE_RELOAD_WEAPON);
		} else {
			player.stateChange(Player2.STATE_AFTER_SHOOT_WAITING);
		}
	}

	/**
	 * Moves the player in steps of at most about 256 units so thin obstacles are not skipped. For
	 * example, dx 600 and dy 100 give steps = (600 >> 8) + 1 = 3, stepX 200 and stepY 33; the
	 * remainder of the division is dropped, so y moves 99.
	 */
	private boolean playerChangePosition(int dx, int dy) {
		int steps = ((Mat.abs(dx) > Mat.abs(dy)) ? (Mat.abs(dx) >> 8) : (Mat.abs(dy) >> 8)) + 1;
		int stepX = dx / steps;
		int stepY = dy / steps;

		for (int i = 0; i < steps; i++) {
			player.positionXf += stepX;
			player.positionYf += stepY;

			// On a collision only the last step is undone: the player stays at the last free point
			// and the method returns false.
			if (collisionTestMobVsEnv(player.positionXf, player.positionYf) ||
					collisionTestMobVsCars(player.positionXf, player.positionYf)) {
				player.positionXf -= stepX;
				player.positionYf -= stepY;

				return false;
			}
		}

		return true;
	}

  /*
   * Runs the player's per-frame control and weapon state machine, the rain overlay, the black-bar
   * roller transition, saving and loading of progress, and level-specific scenario reactions to
   * enemy damage, kills and crime-level drops. Each frame playerUpdate advances the player's timers,
   * resolves timed state changes, and only then reads input through playerControl, which calls one
   * of the move helpers. Rain fields are filled by rainInit, advanced by rainUpdate and shifted
   * against camera movement in rainPaint. The scenario handlers share levelCurrent and
   * scenarioProgressCounter, and fire hotspot triggers when counted enemies run out or health
   * thresholds are crossed.
   */

    // Move player left with collision checks
    private void playerMoveLeft(int deltaTime) {
        player.speedCurrentYf = 0; 
        player.speedCurrentXf = -player.speedXf;
        player.setDirection((byte)0);    
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentXf * deltaTime;
        // The left edge sits a quarter tile (256 of 1024 units) left of the player's position, so
        // the step is refused before that edge would go below 0.
        if(((player.positionXf-256) + change) < 0) {
            player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
        } else {
            // The player enters the walking state only when playerChangePosition reports that the
            // move happened; otherwise the player goes idle and item and hotspot checks are
            // skipped.
            if(playerChangePosition(change, 0)) {
                player.stateChange(Player2.STATE_RUN);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
            }
        }
    }
    
    // Move player right with collision/bounds checks
    private void playerMoveRight(int deltaTime) {
        player.speedCurrentYf = 0;
        player.speedCurrentXf = player.speedXf;
        player.setDirection((byte)1);
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentXf * deltaTime;
        // The right edge is a quarter tile to the right and must stay below the map width in the
        // same fixed-point units.
        if(((player.positionXf+256) + change) >= Map.widthTotalF) {
            player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
        } else {
            if(playerChangePosition(change, 0)) {
                player.stateChange(Player2.STATE_RUN);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
            }
        }
    }
    
    // Move player up with collision checks and position clamp
    private void playerMoveUp(int deltaTime) {
        player.speedCurrentXf = 0;
        player.speedCurrentYf = -player.speedYf;
        player.setDirection((byte)2);
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentYf * deltaTime;
        // The top limit is 1536 units, one and a half tiles, so the upper edge can never enter the
        // top row and a half of the map.
        if(((player.positionYf-256) + change) < 1536) {
            player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
        } else {
            if(playerChangePosition(0, change)) {
                player.stateChange(Player2.STATE_RUN);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
            }
            
        }
    }
    
    // Move player down with collision and bounds checks
    private void playerMoveDown(int deltaTime) {
        player.speedCurrentXf = 0;
        player.speedCurrentYf = player.speedYf;
        player.setDirection((byte)3);
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentYf * deltaTime;
        // The bottom edge is a quarter tile below the player and must stay below the map height in
        // fixed-point units.
        if(((player.positionYf+256) + change) >= Map.heightTotalF) {
            player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
        } else {
            if(playerChangePosition(0, change)) {
                player.stateChange(Player2.STATE_RUN);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
            }
        }
    }
    
    /**
     * Speeds are cleared first, so on a frame with no movement key the player does not drift. The
     * else-if chain handles only one action per frame, in priority order: fire, weapon swap, the
     * four directions, vehicle, shop.
     */
    private void playerControl(int deltaTime) {
        player.speedCurrentXf = 0;
        player.speedCurrentYf = 0;
        if(C.getAction(C.ACTION_FIRE)) {
            C.keyClear();
            // Firing starts only from idle (0), state 1 or holding out a weapon (6), so a press
            // during reloads or swaps is dropped. The burst counter is reset first because state 5
            // compares it with the weapon's burst length.
            if((player.getState() == Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON) || (player.getState() == Player2.STATE_IDLE) || (player.getState() == Player2.STATE_HOLDING_WEAPON)) {
                player.weaponBulletsShooted = 0;
                player.shoot();
            }
        } else if(C.getAction(C.ACTION_SOFT1) && !player.weaponChangeBlocked) {
            C.keyClear();
            player.weaponSwapNext();
            // A weapon already held out (state 6) goes through hiding (8) first; from other states
            // the swap goes straight to the hidden stage (9), which equips weaponNext.
            if(player.getState() == Player2.STATE_HOLDING_WEAPON) {
                player.stateChange(Player2.STATE_HIDE_WEAPON);
            } else {
                player.stateChange(Player2.STATE_HIDEN_WEAPON);
            }
		} else if (C.getAction(C.ACTION_LEFT))                 
			playerMoveLeft(deltaTime);
		else if (C.getAction(C.ACTION_RIGHT))
			playerMoveRight(deltaTime);
		else if (C.getAction(C.ACTION_UP))
			playerMoveUp(deltaTime);
		else if (C.getAction(C.ACTION_DOWN))
			playerMoveDown(deltaTime);
		else if (C.getAction(C.ACTION_0)) {
			if(player.car != null) { //only vehicle in range
				C.keyClear(); //consume key
				playerCarEnter(false);
			}
		} else if(C.getAction(C.ACTION_POUND)) {
		    C.keyClear();
		    shopInit(0);
		}            
		else if (player.getState() == Player2.STATE_RUN) //stop walking when no key is pressed
			player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
    }
    
    // Update the player's movement state and actions
    private void playerUpdate(int deltaTime) {
        // The flag is cleared every frame, and the states below that call controlBlock set it
        // again. Input is therefore read only on frames where the current state allows it.
        player.controlIsBlocked = false;
        player.update(deltaTime); //update character (animations, time in state, delayed actions)
        playerCarTargetHandler(); //determine if nearby vehicle can be used        
        switch(player.getState()) {        
        case 0: //player idle
            // After a long enough idle, a firearm that is not full and still has reserve ammo
            // reloads. In weaponInfo, index 0 is the loaded count, 1 its limit and 2 the reserve.
            // Weapon 0 never reloads.
            if(player.stateTime > player.stateTimeReloadAfterIdle)  {
                if((player.weapon != 0) && (player.weaponInfo[player.weapon][0] < player.weaponInfo[player.weapon][1]) && (player.weaponInfo[player.weapon][2] > 0)) {
                    player.stateChange(Player2.STATE_SHOW_WEAPON_TO_RELOAD); //reload weapon
                } else {
                    player.stateChange(Player2.STATE_IDLE);
                }
            }
            break;
        case 3: //prepare weapon for shoot
            if(player.stateTime > player.stateTimePrepareToShot)
                player.stateChange(Player2.STATE_SHOOT);
            player.controlBlock(); 
            break;
        case 4: //shooting
            playerShotProcess();
            player.controlBlock(); //block control
            break;
        case 5: //after shooting
            // Index 8 is the pause between shots and index 7 the shots per burst. For example,
            // with 3 shots per burst the player alternates states 4 and 5 until three have been
            // fired, then holds out the weapon.
            if(player.stateTime > player.weaponInfo[player.weapon][8]) {
                player.stateTime ^= player.stateTime; //clear timer
                if(player.weaponBulletsShooted < player.weaponInfo[player.weapon][7])
                    player.stateChange(Player2.STATE_SHOOT); //continue shooting
                else
                    player.stateChange(Player2.STATE_HOLDING_WEAPON); //stop shooting and hold out weapon
            }
            break;
        case 6: //holding out weapon
            if(player.stateTime > player.stateTimeHoldingOutWeapon) {
                if((player.weapon != 0) && (player.weaponInfo[player.weapon][0] < player.weaponInfo[player.weapon][1]) && (player.weaponInfo[player.weapon][2] > 0))
                    player.stateChange(Player2.STATE_SHOW_WEAPON_TO_RELOAD); //reload weapon
                else
                    player.stateChange(Player2.STATE_IDLE);
            }
            break;
        case 7: //weapon reload
            // Each reload interval (index 6) moves one round from the reserve into the weapon, and
            // the consumed time is taken off stateTime so leftover time carries over. Example:
            // stateTime 250, interval 100, 5 of 8 loaded, 10 in reserve gives two rounds, leaving
            // 7 loaded, 8 in reserve and stateTime 50.
            if(player.weaponInfo[player.weapon][2] > 0) {
                while(player.stateTime > player.weaponInfo[player.weapon][6]) {
                    if((player.weaponInfo[player.weapon][2] > 0) && (player.weaponInfo[player.weapon][0] < player.weaponInfo[player.weapon][1])) {
                        player.weaponInfo[player.weapon][0]++;
                        player.weaponInfo[player.weapon][2]--;
                        player.stateTime -= (long)player.weaponInfo[player.weapon][6];
                    } else
                        player.stateChange(Player2.STATE_HIDE_WEAPON); //hide weapon
                }
                break;
            }
            // With no reserve left, an empty weapon is swapped for weaponSwapBest's pick before
            // hiding.
            if(player.weaponInfo[player.weapon][0] == 0)
                player.weaponSwapBest();
            player.stateChange(Player2.STATE_HIDE_WEAPON); //hide weapon
            break;
        case 8: //hiding weapon            
            if(player.stateTime > player.stateTimeHidingWeapon) {                
                if(player.weapon != player.weaponNext)
                    player.stateChange(Player2.STATE_HIDEN_WEAPON);
                else
                    player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);
            }            
            player.controlBlock();
            break;
        case 9: //weapon hidden, next weapon equipping
            if(player.stateTime > player.stateTimeHiddenWeaponOnSwap) {
                // The weapon actually changes only here, after the hidden delay. Switching to
                // weapon 0 also drops the current target.
                player.weapon = player.weaponNext;
                if(player.weaponNext == 0)
                    player.setTarget(null);
                player.stateChange(Player2.STATE_SHOW_WEAPON);
            }
            player.controlBlock();
            break;
        case 10: //bringing new weapon up
            if(player.stateTime > player.stateTimeShowingWeapon) {
                player.stateChange(Player2.STATE_HOLDING_WEAPON);
            }
            break;
        case 11: //static reload - start
            if(player.stateTime > player.stateTimeShowingWeapon) {
                player.stateChange(Player2.STATE_RELOAD_WEAPON);
            }
            break;
        case 12:
            if(player.stateTime > player.stateTimeDeath) {
                inGameSetState((byte) 12);
            }
            player.controlBlock();
            break;
        }
        // Input runs after the state machine, so a state change made this frame already decides
        // whether control is blocked.
        if(!player.controlIsBlocked)
            playerControl(deltaTime);
        playerTargetHandler();
        
        player.crosshairUpdate(deltaTime);
    }
    
    // Determine which portraits are used in dialogues/shops and initialize flags
    private boolean[] portraitsDetermineAppearance() {
        // Only two portrait slots exist, so every portrait id used by a conversation or shop must
        // be 0 or 1. A negative id means no portrait and is skipped.
        boolean[] portraitUsed = new boolean[2];
        for(int i = 0; i < 2; i++) {
            portraitUsed[i] = false;
        }
        for(int dlg_id = 0; dlg_id < conversation.length; dlg_id++) {
            if(conversation[dlg_id].portraitId != null) {
                for(int portId = 0; portId < conversation[dlg_id].portraitId.length; portId++) {
                    if(conversation[dlg_id].portraitId[portId] >= 0)
                        portraitUsed[conversation[dlg_id].portraitId[portId]] = true;
                }
            }
        }
        for(int shpId = 0; shpId < shops.length; shpId++) {
            if((shops[shpId] != null) && (shops[shpId].portraitId >= 0)) {
                portraitUsed[shops[shpId].portraitId] = true;
            }
        }
        return portraitUsed;
    }
    
    // Initialize rain arrays and current rain-rectangle position
    private void rainInit() {
        // The fixed count of 384 drops must match the loops in rainUpdate and rainPaint. Heights
        // start at 0, so the first rainUpdate respawns every drop at a random spot.
        rainPositionX = new int[384];
        rainPositionY = new int[384];
        rainHeight = new int[384];
        for(int i = 0; i < 384; i++) {
            rainHeight[i] = 0;
        }
        // The starting corner matches the camera, so the first paint applies no shift.
        rainUpLeftCornerCurrentXf = camera.posXf;
        rainUpLeftCornerCurrentYf = camera.posYf;
    }
    
    // Generate new random rain
    private void rainRandom(int itemId) {
        // Drops spawn up to 200 pixels outside each screen edge, so the diagonal drift can carry
        // them into view from offscreen.
        int topRectY = -200;
        int topRectBottom = C.getScreenHeight()+200;
        int leftRectX = -200;
        int leftRectRight = C.getScreenWidth()+200;
        rainPositionX[itemId] = Util.getRandom(leftRectX, leftRectRight);
        rainPositionY[itemId] = Util.getRandom(topRectY, topRectBottom);
        rainHeight[itemId] = Util.getRandom(128, 360);
    }
    
    // Update rain: move drops and respawn when fallen
    private void rainUpdate(int deltaTime) {
        if(rainVisible) {
            // Fall speed is 200 pixels per 1024 time units. For example, deltaTime 16 gives (3200
            // >> 10) = 3 pixels, and any deltaTime below 6 gives 0, so drops stand still that
            // frame.
            int dropSpeed = ((200*deltaTime) >> 10);
            for(int i = 0; i < 384; i++) {
                // A drop whose remaining height has run out is respawned instead of moved, which
                // recycles the array with no allocation.
                if(rainHeight[i] <= 0) {
                    rainRandom(i);
                } else {
                    rainHeight[i] -= dropSpeed;
                    rainPositionY[i] += dropSpeed;
                    // Each drop moves down and left by the same amount, which keeps it on the
                    // 45-degree slant that rainPaint draws.
                    rainPositionX[i] -= dropSpeed;
                }
            }//for
        }//if        
    }
    
    // Render rain particles as small lines/points
    private void rainPaint(Graphics g) {
        // Camera movement in fixed-point tile units is turned into pixels, rounded by +512 before
        // the shift. For example, with a tile width of 32, a camera move of +512 units gives
        // (-16384 + 512) >> 10 = -16, so every drop shifts 16 pixels left and stays fixed relative
        // to the world.
        int changePosX = (((rainUpLeftCornerCurrentXf - camera.posXf)*Map.tileWidth+512) >> 10);
        int changePosY = (((rainUpLeftCornerCurrentYf - camera.posYf)*Map.tileHeight+512) >> 10);
        for(int i = 0; i < 384; i++) {            
            rainPositionX[i] += changePosX;
            rainPositionY[i] += changePosY;
            int positionX = rainPositionX[i];
            int positionY = rainPositionY[i];
            // The stored corner is set to the current camera, so the next paint shifts drops only
            // by movement made after this frame.
            rainUpLeftCornerCurrentXf = camera.posXf;
            rainUpLeftCornerCurrentYf = camera.posYf;
            if((positionX >= 0) && (positionX <= C.getScreenWidth()) && (positionY <= C.getScreenHeight()) && (positionY >= 0)) {
                // Drops with less than 8 height left are drawn as a six-spoke splash using Mat's
                // 1024-scaled cosine and sine instead of a streak.
                if(rainHeight[i] < 8) { //impact
                    g.setColor(0x86868b);
                    for(int angle = 0; angle < 360; angle += 60) {
                        int cosTemp = Mat.cos(angle);
                        int sinTemp = Mat.sin(angle);
                        g.drawLine(positionX+((cosTemp*2)>>10), positionY+((sinTemp*2)>>10), positionX+((cosTemp*3)>>10), positionY-((sinTemp*3)>>10));
                    }                                     
                } else { //falling drop
                    g.setColor(0x8f8f9b);
                    g.drawLine(positionX, positionY,
                               positionX+8, positionY-8);
                }
                //prepare to paint head and tail of the drop
                g.setColor(0xb4b4c4);
                g.drawLine(positionX, positionY, positionX+1, positionY-1);
            }
        }//for
    }
    
    // Read saved game state from RMS and fill appropriate variables
    private void loadGame() {
        // The read order must match saveGame exactly: the level byte, one boolean per tutorial
        // message, then stats 9 to 14 as ints.
        DataInputStream dis = C.rmsLoad("Game"); //data input stream
        try {
            boolean tutEnabled;
            levelCurrent = dis.readByte();
            // The tutorial array is replaced before reading and sized from Cfg, not from the saved
            // data, so a save with a different message count will misalign the stats that follow.
            tutorialMessages = new boolean[Cfg.TXT_ID_TUTORIAL_MESSAGES.length];
            for(int i = 0; i < tutorialMessages.length; i++) {
                tutEnabled = dis.readBoolean();
                tutorialMessages[i] = tutEnabled;
            }
            Player2.stats[9] = dis.readInt();
            Player2.stats[10] = dis.readInt();
            Player2.stats[11] = dis.readInt();
            Player2.stats[12] = dis.readInt();
            Player2.stats[13] = dis.readInt();
            Player2.stats[14] = dis.readInt();
        } catch(Exception e) { }
        finally {
            try {
                if(dis != null) {
                    C.rmsClose();
                    dis.close();
                    dis = null;
                }
            } catch (Exception e) { }
        }
    }
    
    // Save current game state (level, tutorials, stats) to RMS
    public void saveGame() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            // The layout here is the one loadGame expects. If tutorialMessages is null, the
            // exception is caught before rmsSave and nothing is stored.
            dos.writeByte(levelCurrent);
            for(int i = 0; i < tutorialMessages.length; i++)
                dos.writeBoolean(tutorialMessages[i]);
            dos.writeInt(Player2.stats[9]);
            dos.writeInt(Player2.stats[10]);
            dos.writeInt(Player2.stats[11]);
            dos.writeInt(Player2.stats[12]);
            dos.writeInt(Player2.stats[13]);
            dos.writeInt(Player2.stats[14]);
            C.rmsSave("Game", os);
        }
        catch (Exception e) { }
        finally {
            try {
                if(dos != null) {
                    dos.close(); dos = null;
                }
            } catch (Exception e) { }
        }
    }
    
	// Initialize roller (level transition animation)
	public void rollerInit(byte nextState, boolean rollOut) {
		// The target state is only applied once the bars finish moving. Rolling out grows the bars
		// from 0 to 60 pixels, and rolling in shrinks them from 60 to 0.
		rollerNextState = nextState;
		rollerDirectionUp = rollOut;
		inGameSetState((byte)15);
		if(rollerDirectionUp) rollerDifferenceCurrent = 0;
		else rollerDifferenceCurrent = 60;
	}
	
	// Update roller (level transition animation)
	public void rollerUpdate(int deltaTime) {
		if(rollerDirectionUp) {
			// Bars move about 150 pixels per 1024 time units with rounding. For example, deltaTime
			// 16 gives (2400 + 512) >> 10 = 2 pixels, so a full roll takes about 30 such frames.
			// The result is clamped to 60.
			rollerDifferenceCurrent = (rollerDifferenceCurrent + ((150*deltaTime+512) >> 10)) > 60 ? 60 : (rollerDifferenceCurrent + ((150*deltaTime+512) >> 10));
			if(rollerDifferenceCurrent >= 60)
				inGameSetState(rollerNextState);
		} else {
			rollerDifferenceCurrent = (rollerDifferenceCurrent - ((150*deltaTime+512) >> 10)) < 0 ? 0 : (rollerDifferenceCurrent - ((150*deltaTime+512) >> 10));
			if(rollerDifferenceCurrent <= 0)
				inGameSetState(rollerNextState);
		}
	}
	
	// Paint roller effect on screen
	public void rollerPaint(Graphics g) {
		// The clip is reset to the full screen so the bars are not cut off by a clip left over
		// from earlier painting.
		g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());
		g.setColor(0);
		// Black bars of height rollerDifferenceCurrent are drawn along the bottom and top edges of
		// the screen.
		g.drawRect(0, C.getScreenHeight()-rollerDifferenceCurrent, C.getScreenWidth(), C.getScreenHeight());
		g.fillRect(0, C.getScreenHeight()-rollerDifferenceCurrent, C.getScreenWidth(), C.getScreenHeight());
		g.drawRect(0, 0, C.getScreenWidth(), rollerDifferenceCurrent);
		g.fillRect(0, 0, C.getScreenWidth(), rollerDifferenceCurrent);		
	}
	
	// Handle scenario actions related to crime level decrease
	private void scenarioProcessCrimeLevelDecrased() {
	    switch(levelCurrent) {
	    case 3:
	        // This fires only after the last type-13 enemy of level 3 has set the counter to 1 and
	        // the crime level then drops below 1. The counter then moves to 2, so trigger 7 is
	        // released once.
	        if((crimeLevelInt < 1) && (scenarioProgressCounter == 1)) {
	            scenarioProgressCounter++;
	            hotspotTriggerRelease((byte) 7);
	        }
	        break;
	    }
	}
	
	// Handle scenario actions related to crime level increase
	private void scenarioProcessCrimeLevelIncreased() {
	}
	
	// Handle scenario progression when an enemy is damaged
	private void scenarioProcessDmgEnemy(Enemy enemy) {
	    // These checks run on damage, not death. Integer division sets the thresholds; for
	    // example, a maximum of 100 gives 66 for two thirds and 33 for one third.
	    int deadEnemyType = enemy.enemyType.typeId;
	    switch(levelCurrent) {
	    case 0:
	        // In levels 0 and 8, a type-10 enemy at or below a third of its health is set to state
	        // 0 and deactivated instead of being killed, and hotspot 15 is released.
	        if((deadEnemyType == 10)) {
	            if((enemy.healthPoints <= enemy.enemyType.healthPointsMax/3)) {
	                enemy.stateChange((byte) 0);
	                enemy.isActive = false;
	                hotspotTriggerRelease((byte) 15);
	            }
	        }
	        break;
	    case 2:
	        if(deadEnemyType == 24) {
	            if(enemy.healthPoints <= enemy.enemyType.healthPointsMax/3) {
	            }
	        }
	        break;
	    case 8:
	        if((deadEnemyType == 10)) {
	            if((enemy.healthPoints <= enemy.enemyType.healthPointsMax/3)) {
	                enemy.stateChange((byte) 0);
	                enemy.isActive = false;
	                hotspotTriggerRelease((byte) 15);
	            }
	        }
	        break;
	    case 13:
	        if(deadEnemyType == 20) {
	            // In level 13 the counter steps 0 to 1 at two thirds health and 1 to 2 at one
	            // third, so triggers 10 and 11 each fire once and in order. Weapon changes are
	            // allowed again only at the second step.
	            if(scenarioProgressCounter == 0) {
	                if(enemy.healthPoints <= 2*enemy.enemyType.healthPointsMax/3) {
	                    scenarioProgressCounter = 1;
	                    hotspotTriggerRelease((byte) 10);
	                }
	            } else if(scenarioProgressCounter == 1) {
	                if(enemy.healthPoints <= enemy.enemyType.healthPointsMax/3) {
	                    scenarioProgressCounter = 2;
	                    hotspotTriggerRelease((byte) 11);
	                    player.weaponChangeBlocked = false;
	                }
	            }
	        }
	        break;
	    }
	}
	
	// Handle scenario progression when an enemy is killed
	private void scenarioProcessKillEnemy(Enemy enemy) {
		// A count of 1 for the killed enemy's own type marks it as the last of that type. The
		// killed enemy is still counted here, which the type-24 case shows by requiring its own
		// type to be 1 while the other types must be 0.
		int typeId = enemy.enemyType.typeId;
		
		switch(levelCurrent) {
		case 0:
				switch(typeId) {
				case 8:
				    if(enemiesGetCount(enemy.enemyType) == 1)
				        hotspotTriggerRelease((byte) 8);
					break;
				}
			break;
		case 1:
				switch(typeId) {
				case 4:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotActivate((byte) 2);
					break;
				case 11:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotTriggerRelease((byte) 14);
					break;
				}
			break;
		case 2:
				switch(typeId) {
				case 0:
					// Trigger 6 in level 2 fires when types 0, 7 and 24 are all gone. Each of the
					// three kill cases checks the other two types, so the release comes from
					// whichever of them dies last.
					if((enemiesGetCount(enemyTypes[7]) == 0) && (enemiesGetCount(enemyTypes[24]) == 0) && (enemiesGetCount(enemyTypes[0]) == 1))
						hotspotTriggerRelease((byte) 6);
					break;
				case 4:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotTriggerRelease((byte) 9);
					break;
				case 7:
					if((enemiesGetCount(enemyTypes[7]) == 1) && (enemiesGetCount(enemyTypes[0]) == 0) && (enemiesGetCount(enemyTypes[24]) == 0))
						hotspotTriggerRelease((byte) 6);
					break;
				case 12:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotTriggerRelease((byte) 24);
					break;
				case 24: {
					int explosionXf = enemy.positionXf;
					// The explosion point is one tile (1024 units) above the killed enemy, turned
					// into tile coordinates by shifting right by 10.
					int explosionYf = enemy.positionYf - 1024;
					effectFlashInit(16777215);
					cameraShakeInit(500);
					int tileX = explosionXf >> 10;
					int tileY = explosionYf >> 10;
					//destroy the car standing on the tile above the killed enemy
					for(int carId = cars.size() - 1; carId >= 0; carId--) {
						Car car = (Car) cars.elementAt(carId);
						if(((car.positionXf >> 10) == tileX) && ((car.positionYf >> 10) == tileY)) {
							car.stateChange((byte) 11);
							break;
						}
					}
					if((enemiesGetCount(enemyTypes[7]) == 0) && (enemiesGetCount(enemyTypes[24]) == 1) && (enemiesGetCount(enemyTypes[0]) == 0))
						hotspotTriggerRelease((byte) 6);
					break;
				}
				}
			break;
		case 3:
				switch(typeId) {
				case 0:
					if(enemiesGetCount(enemyTypes[0]) == 1)
						hotspotTriggerRelease((byte) 2);
					break;
				case 12:
					if(enemiesGetCount(enemyTypes[12]) == 1)
						hotspotTriggerRelease((byte) 3);
					break;
				case 13:
					if(enemiesGetCount(enemyTypes[13]) == 1) {
						// Setting the counter to 1 arms the crime-level check in
						// scenarioProcessCrimeLevelDecrased for level 3.
						scenarioProgressCounter = 1;
						hotspotTriggerRelease((byte) 5);
					}
					break;
				}
			break;
		case 4:
				switch(typeId) {
				case 4:
					if(enemiesGetCount(enemyTypes[4]) == 1)
						hotspotActivate((byte) 28);
					break;
				}
			break;
		case 5:
				switch(typeId) {
				case 15:
					if(enemiesGetCount(enemyTypes[15]) == 1)	
						hotspotActivate((byte) 25);
					break;
				}
			break;
		case 9:
				switch(typeId) {
				case 17:
					if(enemiesGetCount(enemyTypes[17]) == 1)
						hotspotActivate((byte) 4);
					break;
				case 18:
					if(enemiesGetCount(enemyTypes[18]) == 1)
						hotspotActivate((byte) 6);
					break;
				case 19:
					if(enemiesGetCount(enemyTypes[19]) == 1)
						hotspotTriggerRelease((byte) 8);
					break;
				}
			break;
		case 12:
		    switch(typeId) {
		    case 7:
		        if(enemiesGetCount(enemyTypes[7]) == 1)
		            hotspotActivate((byte) 35);
		        break;
		    }
		    break;
		case 13:
            switch(typeId) {
            case 21:
                if(enemiesGetCount(enemyTypes[21]) == 1)
                    hotspotTriggerRelease((byte) 16);
                break;
            }
            break;
		case 14:
		    switch(typeId) {
		    case 22:
		        if(enemiesGetCount(enemyTypes[22]) == 1) { //return to previous state and weapon
		            // Game state and weapon are restored directly, without inGameSetState, from
		            // the values saved in inGameStatePrevious and sniperPlayerPreviousWeapon.
		            inGameState = inGameStatePrevious;
		            hotspotTriggerRelease((byte) 9);
		            player.weapon = sniperPlayerPreviousWeapon;
		        }
		        break;
		    }
		    break;
		}
	}

  /*
   * Holds the game's level-scripted events, the shop and inventory screens, and the camera, epilog
   * and HUD state they share, mostly as static fields. Scripted events switch first on the current
   * level and then on the event id, and move the camera, the player, cars or enemies, or start flash
   * and shake effects. Shops are built in two steps: shopsDetermineAppearance marks which shops the
   * map's hotspot triggers use, and shopsSettingsLoad fills those shops from the packed resource.
   * shopInit then sets the layout and the selection, shopUpdate handles keys each frame, and
   * shopPaint draws the screen from that same state. Shop index 0 is the player's inventory, where
   * owned items are used rather than bought.
   */

    // Scenario - event start
    private void scenarioEventStart(byte eventId)
    {
        // Events that no level or event case matches are ignored without any effect.
        switch(levelCurrent)
        {
            case 17:
                switch(eventId)
                {
                    case 0:
                        // Citizen reaction - turnaround
                        epilogCitizen.setDirection((byte) 3);
                        epilogCitizen.stateChange((byte) 5);
                        epilogState++;
                        break;

                    case 1:
                        // Show epilog car
                        player.car = epilogCar;
                        player.car.isVisible = true;
                        epilogState++;

                        // Camera -> car
                        cameraModeSet((byte) 3);
                        cameraOffsetDestXf = 0;
                        // The current offset takes the gap from the old camera point, so position
                        // plus offset still equals where the camera was. Setting the destination
                        // to 0 makes the view move toward the car, not jump there.
                        cameraOffsetCurrentXf = cameraCurrentPositionXf - player.car.positionXf;
                        cameraCurrentPositionXf = player.car.positionXf;
                        cameraOffsetDestYf = 0;
                        cameraOffsetCurrentYf = cameraCurrentPositionYf - player.car.positionYf;
                        cameraCurrentPositionYf = player.car.positionYf;
                        break;

                    case 3:
                        // Camera - > player
                        cameraOffsetDestXf = 0;
                        // Same handoff as the car case, but aimed at the player, returning the
                        // camera after the car sequence.
                        cameraOffsetCurrentXf = cameraCurrentPositionXf - player.positionXf;
                        cameraCurrentPositionXf = player.positionXf;
                        cameraOffsetDestYf = 0;
                        cameraOffsetCurrentYf = cameraCurrentPositionYf - player.positionYf;
                        cameraCurrentPositionYf = player.positionYf;

                        epilogState++;
                        break;
                }
                break;

            case 14:
                switch(eventId)
                {
                    case 0:
                        // Release hotspot
                        scenarioProgressCounter = 1;
                        // Releases hotspot trigger 18 once the progress counter is set.
                        hotspotTriggerRelease((byte) 18);
                        break;
                }
                break;

            case 13:
                switch(eventId)
                {
                    case 0:
                        // Change weapon and block weapon change
                        player.weaponNext = 0;
                        // The weapon is forced to slot 0, and the change-state used depends on
                        // state 6. Weapon changes are then blocked, so the player cannot switch
                        // back.
                        if (player.getState() == Player2.STATE_HOLDING_WEAPON)
                            player.stateChange(Player2.STATE_HIDE_WEAPON);
                        else
                            player.stateChange(Player2.STATE_HIDEN_WEAPON);
                        player.weaponChangeBlocked = true;
                        break;
                }
                break;

            case 12:
                switch(eventId)
                {
                    case 0:
                        // Change enemies state
                        enemiesStateChange((byte) 5, (byte) 11);
                        break;

                    case 1:
                        // Move camera
                        cameraOffsetDestXf = cameraLookAtOffsetXf;
                        cameraOffsetDestYf = cameraLookAtOffsetYf;
                        cameraMode = 4;
                        cameraLookAtTime = 4000;
                        camerTriggerFinalizeActivateId = -1;
                        cameraTriggerFinalizeReleaseId = 18;

                        // Effect
                        effectFlashInit(0xffffff);
                        cameraShakeInit(1000);
                        break;
                }
                break;

            case 11:
                switch(eventId)
                {
                    case 0:
                        // Explosion effect
                        effectFlashInit(0xffffff);
                        cameraShakeInit(1500);
                        break;

                    case 1:
                        // Damage player
                        playerDamageTake(1000);
                        break;
                }
                break;

            case 7:
                switch(eventId)
                {
                    case 0:
                        // Player gets in the first car of type 3
                        int i = 0;
                        // Only the first car whose type is carTypes[3] is entered. If no such car
                        // exists, nothing happens.
                        for (; i < cars.size(); i++)
                            if (((Car) cars.elementAt(i)).carType == carTypes[3])
                            {
                                player.car = (Car) cars.elementAt(i);
                                playerCarEnter(true);
                                break;
                            }
                        break;
                }
                break;

            case 4:
                switch(eventId)
                {
                    case 0:
                        // Explosion at the spawn trigger
                        Trigger t = null;
                        int i = 0;
                        // Walks the spawn triggers of type 6 by index until one has params[0]
                        // equal to 1, or until getTriggerByType returns null.
                        do
                        {
                            t = Map.layerTriggersSpawn.getTriggerByType(6, i++);
                        }while (t != null && t.params[0] != 1);

                        int x, y;
                        if (t != null)
                        {
                            // The trigger grid position is shifted left by 10 and then offset by
                            // half of that step, 512, which gives the middle of its cell. Without
                            // a matching trigger, the explosion is placed at the player.
                            x = (t.posX << 10) + 512;
                            y = (t.posY << 10) + 512;
                        }
                        else
                        {
                            x = player.positionXf;
                            y = player.positionYf;
                        }

                        effectFlashInit(0xffffff);
                        cameraShakeInit(500);

                        // 3072*3072 >> 10 equals 9216; the player takes 1000 damage when getRangeQ
                        // returns at most that value.
                        if (3072 * 3072 >> 10 >= getRangeQ(player.positionXf, player.positionYf, x, y))
                            playerDamageTake(1000);

                        break;

                    case 1:
                        // Change state of the last car of type 4
                        CarType carType = carTypes[4];
                        // Scans from the end, so the most recently added car of carTypes[4] gets
                        // state -2.
                        for (i = cars.size() - 1; i >= 0; i--)
                        {
                            Car c = (Car) cars.elementAt(i);
                            if (c.carType == carType)
                            {
                                c.stateChange((byte) -2);
                                break;
                            }
                        }
                        break;
                }
                break;

            case 3:
                switch(eventId)
                {
                    case 0:
                        // Block car exit
                        player.carExitIsBlocked = true;
                        break;
                }
                break;
        }
    }

    // Shops - load settings
    private void shopsSettingsLoad(boolean[] active)
    {
        // `active` must have at least 10 entries and at least as many as the count of
        // inventory-overlap records in the file. Any exception is caught, leaving the shops loaded
        // up to the failing read.
        int i, j, k;

        // Init shops
        shops = new Shop[10];
        // Shops that are not active stay null, and every later loop skips them.
        for (i = 0; i < shops.length; i++)
            if (active[i] == true)
                shops[i] = new Shop();
            else
                shops[i] = null;

        // Load
        DataInputStream in = null;
        try
        {
            in = new DataInputStream(midlet.getClass().getResourceAsStream("Shops.sse"));
            // The header's three chars and three bytes are read and discarded, only to reach the
            // three counts.
            in.readChar();
            in.readChar();
            in.readChar();
            in.readByte();
            in.readByte();
            in.readByte();
            short shopSettingsNumber = in.readShort();
            short shopSetNumber = in.readShort();
            // The first count gives the number of inventory sets to read, the second the per-shop
            // record size in shorts, and the third the number of per-shop records.
            short inventoryOverlapNumber = in.readShort();

            // Shop settings
            for (i = 0; i < inventoryOverlapNumber; i++)
                if (active[i] == true)
                {
                    // Each field is stored as a short in the file and narrowed to a byte here,
                    // except upperTextId.
                    shops[i].inferiorGraphicsId = (byte) in.readShort();
                    shops[i].portraitId = (byte) in.readShort();
                    shops[i].upperTextId = in.readShort();
                    shops[i].colourSchemeId = (byte) in.readShort();
                    shops[i].inventoryOverlapId = (byte) in.readShort();
                }
                else
                    in.skipBytes(shopSetNumber << 1);

            // Shop sets binding, skip first empty, player inventory
            for (i = 1; i < shopSettingsNumber; i++)
            {
                in.readShort(); // Skip id

                // Load shop
                short numberItems = in.readShort();
                byte[] itemId = new byte[numberItems];
                short[] textId = new short[numberItems];
                short[] price = new short[numberItems];
                for (j = 0; j < numberItems; j++)
                {
                    itemId[j] = (byte) in.readShort();
                    textId[j] = in.readShort();
                    price[j] = in.readShort();
                }

                // Bind shops
                for (j = 0; j < shops.length; j++)
                    if (shops[j] != null && shops[j].inventoryOverlapId == i)
                    {
                        // Init
                        shops[j].itemId = new byte[numberItems];
                        shops[j].textId = new short[numberItems];
                        shops[j].price = new short[numberItems];

                        // Copy
                        for (k = 0; k < numberItems; k++)
                        {
                            shops[j].itemId[k] = itemId[k];
                            shops[j].textId[k] = textId[k];
                            shops[j].price[k] = price[k];
                        }
                    }
            }

            // Close
            in.close();
        }
        catch(Exception e)
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e2)
                {}
            }
        }
    }

    // Shops - determine appearence
    private boolean[] shopsDetermineAppearance()
    {
        boolean[] active = new boolean[10];

        // getTrigger returns null past the last hotspot, and the loop stops there.
        for (int i = 0;; i++)
        {
            Trigger t = Map.layerTriggersHotSpots.getTrigger(i);
            if (t == null)
                break;

            // A type 2 hotspot names its shop in params[8], which must be below 10.
            if (t.type == 2)
                active[t.params[8]] = true;
        }
        // Shop 0, the inventory, is always loaded.
        active[0] = true;

        return active;
    }

    // Init shop
    private void shopInit(int shop)
    {
        // Reset player state
        player.stateChange(Player2.STATE_IDLE_AND_WAITING_FOR_RELOAD_WEAPON);

        // Portrait
        shopActiveId = shop;
        // Header height example: with a font height of 16, text gives 36. A portrait 50 pixels
        // tall raises it to 52. Inferior graphics raise it to at least 66.
        textBox = null;
        Shop.upperLabelHeight = 0;
        if (shops[shopActiveId].upperTextId >= 0)
            Shop.upperLabelHeight = (short) (Application.font.getFontHeight() + 20);
        if (shops[shopActiveId].portraitId >= 0)
            if (portraitsAnimation.getFrameHeight(shops[shopActiveId].portraitId, 0) + 2 >
                Shop.upperLabelHeight)
            {
                Shop.upperLabelHeight = (short) portraitsAnimation.getFrameHeight(	shops[shopActiveId].portraitId,
                    0);
                Shop.upperLabelHeight += 2;
            }
        if (shops[shopActiveId].inferiorGraphicsId >= 0)
            if (64 + 2 > Shop.upperLabelHeight)
            {
                Shop.upperLabelHeight = 64;
                Shop.upperLabelHeight += 2;
            }

        // Items selection
        Shop.itemSelected = 0;
        Shop.itemFirstVisible = 0;
        // In the inventory, the first row may hold an item the player has none of, so the
        // selection moves to the first owned item, or to -1 if none is owned.
        if (shop == 0)
            if (player.inventoryGetAmount(shops[shopActiveId].itemId[Shop.itemSelected]) <= 0)
                shopSelectNextItem(shops[shopActiveId]);

        // Arrows
        Shop.isArrowVisible = shopCheckArrowsVisibility(shops[shopActiveId]);

        // Animate transition
        transitionStart((byte) 7, false);
    }

    // Check if arrows are neccessary
    private boolean shopCheckArrowsVisibility(Shop shop)
    {
        // Rows are 40 pixels tall, placed between the header plus 6 and the screen height minus
        // 28. Example: with a screen height of 320 and a header of 66, rows run from 72 to 292.
        // Six rows reach 312 and show the arrows; five reach 272 and do not.
        int y = Shop.upperLabelHeight + 6 + 0;
        int yDest = C.getScreenHeight() - 20 - 8 - 0;
        int itemCount = 0;
        int yEnd = y + 40;
        for (int i = 0; i < shop.itemId.length; i++)
            if (shopActiveId == 0 && player.inventoryGetAmount(shop.itemId[i]) <= 0)
            {}
            else
            {
                yEnd += 40;
                // Counting stops once rows overflow, but only at rows before the selection.
                if (yEnd > yDest && i < Shop.itemSelected)
                    break;
                itemCount++;
            }

        if (y + itemCount * 40 > yDest)
            return true;
        else
            return false;
    }

    // Shop - buy item
    private void shopBuyItem(byte itemId)
    {
        // The itemId parameter is used as a row index into this shop's price and itemId arrays.
        // Statistic 3 is the money that gets compared with the price and reduced by it.
        if (player.getStatistic((byte) 3) >= shops[shopActiveId].price[itemId])
        {
            int addAmmo = 1;
            int capacity = -1;
            switch(shops[shopActiveId].itemId[itemId])
            {
                // Items 13 and 14 can be held only once. Items 9 to 12 add weaponInfo[n][1] units
                // per purchase. They are refused once the held amount reaches that value plus
                // weaponInfo[n][3]. Example: 8 and 24 give 8 units per buy, refused at 32 or more.
                case 13:
                case 14:
                    capacity = 1;
                    break;

                case 9:
                    addAmmo = player.weaponInfo[1][1];
                    capacity = addAmmo + player.weaponInfo[1][3];
                    break;

                case 10:
                    addAmmo = player.weaponInfo[2][1];
                    capacity = addAmmo + player.weaponInfo[2][3];
                    break;

                case 11:
                    addAmmo = player.weaponInfo[3][1];
                    capacity = addAmmo + player.weaponInfo[3][3];
                    break;

                case 12:
                    addAmmo = player.weaponInfo[4][1];
                    capacity = addAmmo + player.weaponInfo[4][3];
                    break;
            }

            if (capacity != -1 &&
                player.inventoryGetAmount(shops[shopActiveId].itemId[itemId]) >= capacity)
                messageInit(txt.getText(87), txt, false, false, false, -1, -1);
            else
            {
                player.inventoryAdd(shops[shopActiveId].itemId[itemId], addAmmo);
                player.statisticValueAdd(3, -shops[shopActiveId].price[itemId]);
            }
        }
        else
            messageInit(txt.getText(39), txt, false, false, false, -1, -1);
        // Rechecked after every attempt, because a purchase changes amounts in the inventory view.
        Shop.isArrowVisible = shopCheckArrowsVisibility(shops[shopActiveId]);
    }

    // Shops - logic
    private void shopUpdate(int iCounter)
    {
        // Action 1024 closes only the inventory.
        if (C.getAction(C.ACTION_POUND))
        {
            C.keyClear();
            if (shopActiveId == 0)
                transitionStart((byte) 1, false);
        }

        // Action 128 closes any shop screen. A real shop also finalizes the hotspot trigger that
        // opened it.
        if (C.getAction(C.ACTION_SOFT2))
        {
            C.keyClear();
            if (shopActiveId != 0)
                hotspotTriggerFinalize();
            transitionStart((byte) 1, false);
        }
        else if (C.getAction(C.ACTION_DOWN))
        {
            shopSelectNextItem(shops[shopActiveId]);
            C.keyClear();
        }
        else if (C.getAction(C.ACTION_UP))
        {
            shopSelectPrevItem(shops[shopActiveId]);
            C.keyClear();
        }
        else if (C.getAction(C.ACTION_FIRE) || C.getAction(C.ACTION_SOFT1))
            if (Shop.itemSelected >= 0)
            {
                C.keyClear();
                if (shopActiveId != 0)
                    shopBuyItem(Shop.itemSelected);
                else
                    playerItemInInverntoryUse(shops[shopActiveId].itemId[Shop.itemSelected]);
            }
    }

    // Shop - select prev item
    private void shopSelectPrevItem(Shop shop)
    {
        if (shopActiveId == 0)
        {
            // Picks the closest owned row above the selection. If none is owned above, the
            // downward scan ends on the lowest owned row, which keeps the current one when it is
            // owned, and -1 when nothing is owned.
            int sel = -1;
            for (int i = shop.itemId.length - 1; i >= 0; i--)
                if (player.inventoryGetAmount(shop.itemId[i]) > 0)
                {
                    sel = i;
                    if (i < Shop.itemSelected)
                        break;
                }
            Shop.itemSelected = (byte) sel;
        }
        else
        {
            // In a real shop the selection simply stops at row 0.
            if (--Shop.itemSelected < 0)
                Shop.itemSelected++;
        }
    }

    // Shop - select next item
    private void shopSelectNextItem(Shop shop)
    {
        if (shopActiveId == 0)
        {
            // Mirror of the previous-item scan: it takes the first owned row after the selection,
            // or else the last owned row at or before it, or -1.
            int sel = -1;
            for (int i = 0; i < shop.itemId.length; i++)
                if (player.inventoryGetAmount(shop.itemId[i]) > 0)
                {
                    sel = i;
                    if (i > Shop.itemSelected)
                        break;
                }
            Shop.itemSelected = (byte) sel;
        }
        else
        {
            // Stops at the last row, with no wrap-around.
            if (++Shop.itemSelected >= shop.itemId.length)
                Shop.itemSelected--;
        }
    }

    // Shops - paint
    private void shopPaint(Graphics g)
    {
        int i, j, k, xs, ys;
        Shop shop = shops[shopActiveId];

        // Clean
        g.setColor(0);
        // Clears the whole screen to black before drawing.
        g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

        // Portrait/Upper notification
        // Portrait
        if (shop.portraitId >= 0)
            portraitsAnimation.drawFrame(g, shop.portraitId, 0, 2, 2, 0);

        // Notification
        if (shop.upperTextId >= 0)
            if (shop.portraitId >= 0)
                txt.drawText(	g, shop.upperTextId,
                    portraitsAnimation.getFrameWidth(shop.portraitId, 0) + 10,
                    Shop.upperLabelHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            else
                txt.drawText(g, shop.upperTextId, C.getScreenWidth() >> 1, Shop.upperLabelHeight - 10,
                    Graphics.BOTTOM | Graphics.HCENTER);

        // Background
        g.setColor(Cfg.SHOP_COLOUR_SCHEMES[shop.colourSchemeId][0]);
        // The panel lies 6 pixels inside the sides and below the header. Its bottom edge is 28
        // pixels above the screen bottom, the same limit the row loops use.
        g.fillRect(	6, Shop.upperLabelHeight + 6,
            C.getScreenWidth() - (6 << 1), C.getScreenHeight() -
                Shop.upperLabelHeight -
                6 - 20 - 8);

        // Frame
        int borderSize = hudAnimation.getFrameWidth(3, 0);
        // HUD frames 4 and 5 are tiled along the top and bottom edges, and 6 and 7 down the sides.
        // Frames 0 to 3 then cap the corners.
        for (i = 6 + borderSize; i < C.getScreenWidth() - borderSize; i += borderSize)
        {
            hudAnimation.drawFrame(g, 4, 0, i, Shop.upperLabelHeight + 6, 0);
            hudAnimation.drawFrame(g, 5, 0, i, C.getScreenHeight() - 20 - 8, 0);
        }
        borderSize = hudAnimation.getFrameHeight(3, 0);
        for (i = Shop.upperLabelHeight + 6 + borderSize; i < C.getScreenHeight() - 20 - 8; i += borderSize)
        {
            hudAnimation.drawFrame(g, 6, 0, 6, i, 0);
            hudAnimation.drawFrame(g, 7, 0, C.getScreenWidth() - 6, i,
                0);
        }
        hudAnimation.drawFrame(g, 0, 0, 6, Shop.upperLabelHeight +
            6, 0);
        hudAnimation.drawFrame(g, 1, 0, C.getScreenWidth() - 6,
            Shop.upperLabelHeight + 6, 0);
        hudAnimation.drawFrame(g, 2, 0, 6, C.getScreenHeight() - 20 - 8, 0);
        hudAnimation.drawFrame(g, 3, 0, C.getScreenWidth() - 6,
            C.getScreenHeight() - 20 - 8, 0);

        // Items
        ys = Shop.upperLabelHeight + 6 + 0;
        int yDest = C.getScreenHeight() - 20 - 8 - 0;
        j = 0;

        // Scroll so the selected item stays visible
        if (Shop.itemSelected >= 0)
        {
            if (Shop.itemSelected < Shop.itemFirstVisible)
                Shop.itemFirstVisible = Shop.itemSelected;
            k = ys + 40;
            for (i = Shop.itemFirstVisible; i < shop.itemId.length; i++)
            {
                if (shopActiveId == 0 && player.inventoryGetAmount(shop.itemId[i]) <= 0)
                {}
                else
                {
                    k += 40;
                    if (k > yDest && i < Shop.itemSelected)
                    {
                        Shop.itemFirstVisible = (byte) (Shop.itemSelected - j);
                        break;
                    }
                }
                j++;
            }
        }

        for (i = Shop.itemFirstVisible; i < shop.itemId.length; i++)
        {
            // Skip not available items
            if (shopActiveId == 0 && player.inventoryGetAmount(shop.itemId[i]) <= 0)
            {}
            else
            {
                // Rows that would pass the bottom limit are skipped, so only whole rows are drawn.
                if (ys + 40 <= yDest)
                {
                    if (Shop.itemSelected == i)
                    {
                        // The selected row gets colour 1 of the shop's scheme as a background, and
                        // only its icon animates with animationGlobalCounter.
                        g.setColor(Cfg.SHOP_COLOUR_SCHEMES[shop.colourSchemeId][1]);
                        g.fillRect(6, ys, C.getScreenWidth() -
                            (6 << 1), 40);
                    }
                    sprites[1].drawFrame(g, 0, animationGlobalCounter, 32, ys + 20, 0);
                    if (Shop.itemSelected == i)
                        sprites[1].drawFrame(	g, Item.getItemSequence(shop.itemId[i]),
                            animationGlobalCounter, 32, ys + 20,
                            0);
                    else
                        sprites[1].drawFrame(	g, Item.getItemSequence(shop.itemId[i]), 0, 32, ys + 20,
                            0);
                    txt.drawText(	g, shop.textId[i], 60, ys + 20,
                        Graphics.VCENTER | Graphics.LEFT);

                    // Amount/Cost
                    xs = 0;
                    // The inventory shows "x " and the owned amount; a shop shows "$ " and the
                    // price.
                    if (shopActiveId == 0)
                    {
                        // Cross
                        hudTxtBuffer[xs++] = 'x';
                        hudTxtBuffer[xs++] = ' ';

                        // Amount
                        j = player.inventoryGetAmount(shop.itemId[i]);
                    }
                    else
                    {
                        // Dollar
                        hudTxtBuffer[xs++] = '$';
                        hudTxtBuffer[xs++] = ' ';

                        // Price
                        j = shop.price[i];
                    }

                    // Finish, leading zeros are skipped
                    boolean write = false;
                    // Values are capped at 9999, and digits are written from thousands down,
                    // starting at the first nonzero digit. Example: 305 gives 0, then 3, 0 and 5,
                    // which is written as "305".
                    if (j > 9999)
                        j = 9999;
                    for (k = 1000; k > 0; k /= 10)
                    {
                        borderSize = j / k;
                        j -= borderSize * k;
                        if (borderSize != 0 || write)
                        {
                            hudTxtBuffer[xs++] = (char) ('0' + borderSize);
                            write = true;
                        }
                    }
                    txt.drawText(g, hudTxtBuffer, xs, C.getScreenWidth() - 20, ys + 20,
                        Graphics.RIGHT | Graphics.VCENTER);

                    ys += 40;
                }
            }
        }

        // Status bar and cash
        if (shopActiveId == 0)
        {
            // The bar's fill width is statistic 0 times 79 divided by statistic 1, set through the
            // clip. Example: 50 of 100 gives a width of 39.
            xs = 10 +
                portraitsAnimation.getFrameWidth(shop.portraitId, 0) + 10;
            ys = 18;
            hudAnimation.drawFrame(g, 26, 0, xs, ys, 0);
            g.setClip(xs, 0,
                (player.getStatistic((byte) 0) * 79) / player.getStatistic((byte) 1),
                C.getScreenHeight());
            hudAnimation.drawFrame(g, 27, 0, xs, ys, 0);
            // The clip is reset to the full screen so the later drawing is not cut off.
            g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

            // Cash
            hudCashInInventoryPaint(g, 10 +
                portraitsAnimation.getFrameWidth(shop.portraitId, 0) + 4, 10 + 5 + 30);
        }
        else
            hudCashPaint(g);

        // Arrow
        if (Shop.isArrowVisible)
            hudAnimation.drawFrame(	g, 48, animationGlobalCounter,
                C.getScreenWidth() >> 1, C.getScreenHeight() -
                    (Application.getSingleton().softs.getFrameHeight(0, 0) >> 1) - 2,
                0);

        // Soft keys
        Application.getSingleton().softs_Paint(g, 0, 1);
    }

    // Sniper - set state
    private void sniperSetState(byte sniperId)
    {
        // Stores the id as given; no check is made on its value.
        sniperState = sniperId;
    }

  /*
   * Runs the sniper minigame, sound bookkeeping, and the spatial grid that sorts world entities into
   * square zones eight tiles wide, all in 10-bit fixed point where 1024 equals one tile. sniperInit
   * saves the player's weapon and places a crosshair in a rectangular area; sniperUpdate then moves,
   * shakes, clamps and fires it each frame, and sniperPaint draws it over the world. The sniper's
   * hit tests read the zone Vectors built by spatialZonesInit, and only inside the zone range that
   * spatialZonesCalcNear has just stored. The sprite helpers pick which of 30 sprite slots to load
   * and which fixed-point rectangle around the camera counts as on screen.
   */

    /**
     * Must run before sniperUpdate, because it saves the current weapon into
     * sniperPlayerPreviousWeapon, which sniperUpdate restores on exit. Weapon 4 gets 5 in its
     * first weaponInfo entry, and the minigame ends once that entry and entry 2 both drop to zero
     * or below.
     */
    private void sniperInit(int sniperAreaLeftUpCornerPosX, int sniperAreaLeftUpCornerPosY, int sniperAreaWidth, int sniperAreaHeight)
    {
        //Switch to the sniper state and the sniper weapon
        inGameSetState((byte) 5);
        sniperSetState((byte) 0);
        sniperPlayerPreviousWeapon = player.weapon;
        player.weapon = 4;
        player.weaponInfo[player.weapon][0] = 5;
        sniperSpeedCurrentXf = 0;
        sniperSpeedCurrentYf = 0;
        sniperOscillationCurrentTimeMS = 0;

        // The parameters shadow the static fields, so the qualifier is what makes these writes
        // reach the fields.
        this.sniperAreaLeftUpCornerPosX = sniperAreaLeftUpCornerPosX;
        this.sniperAreaLeftUpCornerPosY = sniperAreaLeftUpCornerPosY;
        this.sniperAreaWidth = sniperAreaWidth;
        this.sniperAreaHeight = sniperAreaHeight;
        //Start in the centre of the area, in 10-bit fixed point, offset by half a tile
        sniperCurrentPositionXf = (this.sniperAreaLeftUpCornerPosX + (this.sniperAreaWidth >> 1) << 10) + 512;
        // Example: left 10 and width 6 give ((10 + 3) << 10) + 512 = 13824, the middle of tile 13;
        // the + binds before the <<, so the tile sum is shifted as a whole.
        sniperCurrentPositionYf = (this.sniperAreaLeftUpCornerPosY + (this.sniperAreaHeight >> 1) << 10) + 512;

        cameraModeSet((byte) 2);
    }

    private void sniperUpdate(int elapsed)
    {
        // Action 64 quits at once, and so does running out of both weaponInfo counts; the weapon
        // is restored first and hotspotTriggerFinalize is called last.
        if (C.getAction(C.ACTION_SOFT1) || (player.weaponInfo[player.weapon][0] <= 0 && player.weaponInfo[player.weapon][2] <= 0))
        {
            player.weapon = sniperPlayerPreviousWeapon;
            inGameSetState(inGameStatePrevious);
            hotspotTriggerFinalize();
        }
        else
        {
            // Steering and braking only happen while aiming; during recoil the speed is forced to
            // zero so the recoil path is not disturbed.
            if (sniperState != 2 && sniperState != 3)
            {
                if (C.getAction(C.ACTION_LEFT))
                {
                    // At most one direction speeds up per frame, in the order left, up, right,
                    // down. The step is 1000 * elapsed >> 10, e.g. 31 units for a 32 ms frame, so
                    // reaching the 3000 cap from rest takes about 97 such frames.
                    sniperSpeedCurrentXf = sniperSpeedCurrentXf - (1000 * elapsed >> 10) < -3000 ? -3000 : sniperSpeedCurrentXf - (1000 * elapsed >> 10);
                }
                else if (C.getAction(C.ACTION_UP))
                {
                    sniperSpeedCurrentYf = sniperSpeedCurrentYf - (1000 * elapsed >> 10) < -3000 ? -3000 : sniperSpeedCurrentYf - (1000 * elapsed >> 10);
                }
                else if (C.getAction(C.ACTION_RIGHT))
                {
                    sniperSpeedCurrentXf = sniperSpeedCurrentXf + (1000 * elapsed >> 10) > 3000 ? 3000 : sniperSpeedCurrentXf + (1000 * elapsed >> 10);
                }
                else if (C.getAction(C.ACTION_DOWN))
                {
                    sniperSpeedCurrentYf = sniperSpeedCurrentYf + (1000 * elapsed >> 10) > 3000 ? 3000 : sniperSpeedCurrentYf + (1000 * elapsed >> 10);
                }
                else	//Decelerate, assuming that not all buttons are pressed at the same time
                {
                    // Braking moves each axis toward zero by the same per-frame step and stops at
                    // exactly zero, so the sign never flips.
                    if (sniperSpeedCurrentYf > 0)
                    {
                        sniperSpeedCurrentYf = sniperSpeedCurrentYf - (1000 * elapsed >> 10) < 0 ? 0 : sniperSpeedCurrentYf - (1000 * elapsed >> 10);
                    }
                    else if (sniperSpeedCurrentYf < 0)
                    {
                        sniperSpeedCurrentYf = sniperSpeedCurrentYf + (1000 * elapsed >> 10) > 0 ? 0 : sniperSpeedCurrentYf + (1000 * elapsed >> 10);
                    }

                    if (sniperSpeedCurrentXf > 0)
                    {
                        sniperSpeedCurrentXf = sniperSpeedCurrentXf - (1000 * elapsed >> 10) < 0 ? 0 : sniperSpeedCurrentXf - (1000 * elapsed >> 10);
                    }
                    else if (sniperSpeedCurrentXf < 0)
                    {
                        sniperSpeedCurrentXf = sniperSpeedCurrentXf + (1000 * elapsed >> 10) > 0 ? 0 : sniperSpeedCurrentXf + (1000 * elapsed >> 10);
                    }
                }
            }
            else	//Disable movement
            {
                sniperSpeedCurrentXf = 0;
                sniperSpeedCurrentYf = 0;
            }

            // Speed is added unscaled, so movement per second depends on frame rate while the
            // acceleration itself is time-scaled.
            sniperCurrentPositionXf += sniperSpeedCurrentXf;
            sniperCurrentPositionYf += sniperSpeedCurrentYf;

            //Random shaking of the crosshair, changing direction every 300 ms
            if (sniperOscillationCurrentTimeMS > 300)
            {
                // The new shake speeds apply from the next frame on; the frame that re-rolls them
                // adds no shake.
                sniperOscillationSpeedX = Util.getRandom(-1500, 1500);
                sniperOscillationSpeedY = Util.getRandom(-1500, 1500);
                sniperOscillationCurrentTimeMS = 0;
            }
            else
            {
                sniperOscillationCurrentTimeMS += elapsed;
                // With speed 1500 and a 32 ms frame this shifts the crosshair by 1500 * 32 >> 10 =
                // 46 units, under a twentieth of a tile.
                sniperCurrentPositionXf += (sniperOscillationSpeedX * elapsed) >> 10;
                sniperCurrentPositionYf += (sniperOscillationSpeedY * elapsed) >> 10;
            }

            //Keep the crosshair inside the sniper area
            if (sniperCurrentPositionXf > (sniperAreaLeftUpCornerPosX + sniperAreaWidth << 10) + 512)
            {
                // Hitting an edge also zeroes that axis' speed, so holding a direction into the
                // edge does not build up speed.
                sniperCurrentPositionXf = (sniperAreaLeftUpCornerPosX + sniperAreaWidth << 10) + 512;
                sniperSpeedCurrentXf = 0;
            }
            else if (sniperCurrentPositionXf < (sniperAreaLeftUpCornerPosX << 10) + 512)
            {
                sniperCurrentPositionXf = (sniperAreaLeftUpCornerPosX << 10) + 512;
                sniperSpeedCurrentXf = 0;
            }

            if (sniperCurrentPositionYf > (sniperAreaLeftUpCornerPosY + sniperAreaHeight << 10) + 512)
            {
                sniperCurrentPositionYf = (sniperAreaLeftUpCornerPosY + sniperAreaHeight << 10) + 512;
                sniperSpeedCurrentYf = 0;
            }
            else if (sniperCurrentPositionYf < (sniperAreaLeftUpCornerPosY << 10) + 512)
            {
                sniperCurrentPositionYf = (sniperAreaLeftUpCornerPosY << 10) + 512;
                sniperSpeedCurrentYf = 0;
            }

            {
                // Stays null when the hint check is skipped; when the check finds a match it holds
                // that enemy for the shot in case 1.
                Enemy enemy = null;
                // The zone range and the hint reset happen only while aiming, so states 2 and 3
                // keep their value through this block.
                if (sniperState != 2 && sniperState != 3)
                {
                    //Determine the nearby spatial zones in which to search for people
                    spatialZonesCalcNear(sniperCurrentPositionXf, sniperCurrentPositionYf);

                    //assume no hint initially per frame
                    sniperSetState((byte) 0);

                    //Use hint for enemy here
                    sniperHintCheck :
                    {
                        // Scans at most a 2 by 2 block of zones; the labelled break leaves all
                        // three loops at the first enemy that matches.
                        for (int spatialZoneNearY = spatialZoneNearY1; spatialZoneNearY <= spatialZoneNearY2; ++spatialZoneNearY)
                        {
                            for (int spatialZoneNearX = spatialZoneNearX1; spatialZoneNearX <= spatialZoneNearX2; ++spatialZoneNearX)
                            {
                                for(int i = 0; i < spatialZonesEnemies[spatialZoneNearX][spatialZoneNearY].size(); ++i)
                                {
                                    enemy = (Enemy)spatialZonesEnemies[spatialZoneNearX][spatialZoneNearY].elementAt(i);

                                    // The crosshair must be within one tile left or right of the
                                    // enemy and up to two tiles above its position, so aiming at
                                    // the body above the position point counts.
                                    if( enemy.positionXf >= sniperCurrentPositionXf - (1 << 10) &&
                                            enemy.positionXf <= sniperCurrentPositionXf + (1 << 10) &&
                                            sniperCurrentPositionYf >= enemy.positionYf - (2 << 10) &&
                                            sniperCurrentPositionYf <= enemy.positionYf)
                                    {
                                        //Hint
                                        sniperSetState((byte) 1);
                                        break sniperHintCheck;
                                    }
                                }
                            }
                        }

                    }
                }

                switch (sniperState)
                {
                // A shot with no enemy hint can still hit citizens.
                case 0:
                    //Shoot
                    if (C.getAction(C.ACTION_FIRE))
                    {
                        //Damage citizens under the crosshair
                        for (int spatialZoneNearY = spatialZoneNearY1; spatialZoneNearY <= spatialZoneNearY2; ++spatialZoneNearY)
                        {
                            for (int spatialZoneNearX = spatialZoneNearX1; spatialZoneNearX <= spatialZoneNearX2; ++spatialZoneNearX)
                            {
                                for(int i = 0; i < spatialZonesCitizens[spatialZoneNearX][spatialZoneNearY].size(); ++i)
                                {
                                    Citizen citizen = (Citizen)spatialZonesCitizens[spatialZoneNearX][spatialZoneNearY].elementAt(i);

                                    // Citizens use a square of one tile each way around the
                                    // crosshair, unlike the taller window used for enemies.
                                    if( citizen.positionXf >= sniperCurrentPositionXf - (1 << 10) &&
                                            citizen.positionXf <= sniperCurrentPositionXf + (1 << 10) &&
                                            citizen.positionYf >= sniperCurrentPositionYf - (1 << 10) &&
                                            citizen.positionYf <= sniperCurrentPositionYf + (1 << 10))
                                    {
                                        citizen.damageTake(1000);
                                    }
                                }
                            }
                        }

                        // Fires once, then clears keys so a held fire key does not count as a
                        // second shot after the recoil.
                        player.shotAmmoDecrease();
                        sniperState = 2;
                        // Example: a shot at Y 20992 with area top (15 << 10) + 512 = 15872 gives
                        // 20392; near the top edge the peak is held at 15872.
                        sniperShootMaxHeight = ((sniperCurrentPositionYf - 600) < (sniperAreaLeftUpCornerPosY << 10) + 512) ? (sniperAreaLeftUpCornerPosY << 10) + 512 : sniperCurrentPositionYf - 600;
                        sniperShootBeginHeight = sniperCurrentPositionYf;
                        C.keyClear();
                    }
                    break;

                // Only reached in a frame where the hint check set state 1 and stopped on that
                // enemy.
                case 1:
                    //Shoot
                    if (C.getAction(C.ACTION_FIRE))
                    {
                        //Enemy found in the sniper's circle, deduct hit points
                        if (enemy != null)
                        {
                            enemy.damageTake(1000);
                        }
                        player.shotAmmoDecrease();
                        sniperState = 2;
                        sniperShootMaxHeight = ((sniperCurrentPositionYf - 600) < (sniperAreaLeftUpCornerPosY << 10) + 512) ? (sniperAreaLeftUpCornerPosY << 10) + 512 : sniperCurrentPositionYf - 600;
                        sniperShootBeginHeight = sniperCurrentPositionYf;
                        C.keyClear();
                    }
                    break;

                // Rises 15000 * elapsed >> 10 per frame, 468 units at 32 ms, so a 600-unit kick
                // takes two frames.
                case 2:
                    //Recoil: move the crosshair up quickly
                    sniperCurrentPositionYf = ((sniperCurrentPositionYf - (15000 * elapsed >> 10)) < sniperShootMaxHeight) ? sniperShootMaxHeight : sniperCurrentPositionYf - (15000 * elapsed >> 10);
                    if (sniperCurrentPositionYf <= sniperShootMaxHeight)
                    {
                        sniperState = 3;
                    }
                    break;

                // Falls at a fifth of the rise speed, 93 units per 32 ms frame, so aiming resumes
                // after about seven frames.
                case 3:
                    //Move the crosshair back down to where the shot was taken
                    sniperCurrentPositionYf = ((sniperCurrentPositionYf + (3000 * elapsed >> 10)) > sniperShootBeginHeight) ? sniperShootBeginHeight : sniperCurrentPositionYf + (3000 * elapsed >> 10);
                    if (sniperCurrentPositionYf >= sniperShootBeginHeight)
                    {
                        sniperState = 0;
                    }
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Paints the world first so the crosshair is drawn on top.
     */
    private void sniperPaint(Graphics g)
    {
        worldPaint(g);
        // Converts the world offset from the camera to pixels with rounding; e.g. 1536 units (1.5
        // tiles) at 16-pixel tiles gives (24576 + 512) >> 10 = 24.
        int sniperScreenX = (sniperCurrentPositionXf - camera.posXf) * Map.tileWidth + 512 >> 10;
        int sniperScreenY = (sniperCurrentPositionYf - camera.posYf) * Map.tileHeight + 512 >> 10;

        //A "+" crosshair in the centre of the screen, red when an enemy is spotted
        switch (sniperState)
        {
        // The "+" has arms 10 pixels long; it is black in every state except the enemy hint.
        case 0:
        case 2:
        case 3:
            g.setColor(0);
            g.drawLine((C.getScreenWidth() >> 1) - 10, C.getScreenHeight() >> 1, (C.getScreenWidth() >> 1) + 10, C.getScreenHeight() >> 1);
            g.drawLine(C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) - 10, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) + 10);
            break;

        case 1:
            g.setColor(0xFF0000);
            g.drawLine((C.getScreenWidth() >> 1) - 10, C.getScreenHeight() >> 1, (C.getScreenWidth() >> 1) + 10, C.getScreenHeight() >> 1);
            g.drawLine(C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) - 10, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) + 10);
            break;

        default:
            break;
        }
    }

    private void soundInit()
    {
        // One slot per sound type; the count must match the length of Cfg.SOUNDS_TIMES, which
        // soundPlayingAtmNumber indexes in step.
        soundPlayTimes = new long[13];
        for (int i = 0; i < soundPlayTimes.length; ++i)
        {
            soundPlayTimes[i] = 0l;
        }
    }

    /**
     * Cheap to call often: it only acts when track 1 is not playing, and then drops all sounds,
     * reloads them, and starts track 1 looping at the music volume.
     */
    private void soundPlayMusic()
    {
        if (!Sound.getSingleton().isPlaying(1))
        {
            Sound.getSingleton().dispose();
            Application.loadSounds();
            Sound.getSingleton().play(1, Application.getSingleton().settingsMusicVolumeCurrent, true);
        }
    }

    /**
     * Counts sound types still inside their play time. Example: started at 1000 with a duration of
     * 500, a type counts up to time 1500 inclusive and not at 1600.
     */
    private int soundPlayingAtmNumber()
    {
        int count = 0;
        final long currentTimeMillis = System.currentTimeMillis();

        //Check for each sound type if it is playing by checking the difference between current time and sound type start playing time. If the time of play has not been reached, sound is still on
        for (int soundIndex = soundPlayTimes.length - 1; soundIndex >= 0; --soundIndex)
        {
            if (soundPlayTimes[soundIndex] + Cfg.SOUNDS_TIMES[soundIndex] >= currentTimeMillis)
            {
                ++count;
            }
        }

        return count;
    }

    private void soundStopAll()
    {
        Sound.getSingleton().stop();
    }

    /**
     * Music is wanted only in gameState 1, outside in-game states 0 and 13, and with a non-zero
     * music volume setting.
     */
    public static boolean soundIsMusicSupposedToPlay()
    {
        if (gameState == 1)
        {
            switch (inGameState)
            {
            case 0:
            case 13:
                return false;

            default:
                //Settings have to be also enabled
                if ((Application.getSingleton().settingsMusicVolumeCurrent != 0))
                {
                    return true;
                }
                break;
            }
        }
        //Music is not supposed to be played
        return false;
    }

    /**
     * Needs Map.sectorsX and Map.sectorsY, and the enemies, citizens, dummies and
     * trafficControlZones to be loaded first, since those are used without null checks; cars and
     * trafficLights may be null. Each entity sets its own shX/shY through spatialIndicesCalculate
     * before it is filed.
     */
    private void spatialZonesInit()
    {
        spatialZonesEnemies = new Vector[Map.sectorsX][Map.sectorsY];
        spatialZonesCars = new Vector[Map.sectorsX][Map.sectorsY];
        spatialZonesCitizens = new Vector[Map.sectorsX][Map.sectorsY];
        spatialZonesStaticNoCollision = new Vector[Map.sectorsX][Map.sectorsY];
        spatialZonesStaticCollision = new Vector[Map.sectorsX][Map.sectorsY];
        spatialZonesTrafficControlIndices = new Vector[Map.sectorsX][Map.sectorsY];

        //Init each Vector
        for (int sectorX = 0; sectorX < Map.sectorsX; ++sectorX)
        {
            for (int sectorY = 0; sectorY < Map.sectorsY; ++sectorY)
            {
                spatialZonesEnemies[sectorX][sectorY] = new Vector();
                spatialZonesCars[sectorX][sectorY] = new Vector();
                spatialZonesCitizens[sectorX][sectorY] = new Vector();
                spatialZonesStaticNoCollision[sectorX][sectorY] = new Vector();
                spatialZonesStaticCollision[sectorX][sectorY] = new Vector();
                spatialZonesTrafficControlIndices[sectorX][sectorY] = new Vector();
            }
        }

        //Classify Drawables in the Init Stage
        for (int i = 0; i < enemies.size(); ++i)
        {
            Enemy enemy = (Enemy)enemies.elementAt(i);
            enemy.spatialIndicesCalculate();
            spatialZonesEnemies[enemy.shX][enemy.shY].addElement(enemy);
        }
        for (int i = 0; i < citizens.size(); ++i)
        {
            Citizen citizen = (Citizen)citizens.elementAt(i);
            citizen.spatialIndicesCalculate();
            spatialZonesCitizens[citizen.shX][citizen.shY].addElement(citizen);
        }
        if (cars != null)
        {
            for (int i = 0; i < cars.size(); ++i)
            {
                Car car = (Car)cars.elementAt(i);
                car.spatialIndicesCalculate();
                spatialZonesCars[car.shX][car.shY].addElement(car);
            }
        }
        for(int i = 0; i < dummies.length; ++i)
        {
            dummies[i].spatialIndicesCalculate();
            spatialZonesStaticNoCollision[dummies[i].shX][dummies[i].shY].addElement(dummies[i]);
        }

        //Static-On-Collision(Traffic Lights Only)
        if (trafficLights != null)
        {
            for (int i = 0; i < trafficLights.size(); ++i)
            {
                TrafficLight light = (TrafficLight)trafficLights.elementAt(i);
                light.spatialIndicesCalculate();
                spatialZonesStaticCollision[light.shX][light.shY].addElement(light);
            }
        }

        //Traffic Control Zone indices
        for (short zoneIndex = 0; zoneIndex < trafficControlZones.length; ++zoneIndex)
        {
            // Zone edges are in tiles, and shifting right by 3 gives the cell; e.g. left 5 and
            // right 17 cover columns 0 to 2 inclusive.
            int zoneLeft = trafficControlZones[zoneIndex].positionLeft >> 3;
            int zoneRight = trafficControlZones[zoneIndex].positionRight >> 3;
            int zoneUp = trafficControlZones[zoneIndex].positionUp >> 3;
            int zoneDown = trafficControlZones[zoneIndex].positionDown >> 3;

            for (int row = zoneUp; row <= zoneDown; ++row)
            {
                for (int column = zoneLeft; column <= zoneRight; ++column)
                {
                    // Wrapped in a Short because a Vector holds only objects; a zone is listed
                    // once in every cell it overlaps.
                    spatialZonesTrafficControlIndices[column][row].addElement(new Short(zoneIndex));
                }
            }
        }

    }

    /**
     * Takes fixed-point coordinates. Shifting by 13 gives the zone, and ((x >> 10) & 7) gives the
     * tile within it; tiles 4 to 7 add the right neighbour and tiles 0 to 3 add the left one,
     * clamped to the map. Any point within four tiles of x therefore falls inside the range.
     */
    private void spatialZonesCalcNear(int x, int y)
    {
        //Divide by Spatial Zone size (8 tiles) to get index of the zone, then add the neighbour on the nearer side
        spatialZoneNearX1 = spatialZoneNearX2 = x >> 13;
        // Example: x = 20480 (tile 20) is zone 2 at tile 4, so the range is zones 2 to 3; tile 17
        // is zone 2 at tile 1, so the range is 1 to 2.
        if(((x >> 10) & 7) >= 4)
        {
            if (spatialZoneNearX2 < Map.sectorsXLastId)
            {
                spatialZoneNearX2 += 1;
            }
        }
        else
        {
            if (spatialZoneNearX1 > 0)
            {
                spatialZoneNearX1 -= 1;
            }
        }

        spatialZoneNearY1 = spatialZoneNearY2 = y >> 13;
        if(((y >> 10) & 7) >= 4)
        {
            if (spatialZoneNearY2 < Map.sectorsYLastId)
            {
                spatialZoneNearY2 += 1;
            }
        }
        else
        {
            if (spatialZoneNearY1 > 0)
            {
                spatialZoneNearY1 -= 1;
            }
        }
    }

    /**
     * Returns which of 30 sprite slots are needed. Slots 0 and 1 are always used, and slot 28 is
     * used when traffic lights are on. All sprite IDs must fall in 0 to 29, and a repeated ID just
     * sets the same slot again.
     */
    private boolean[] spritesDetermineAppearance()
    {
        boolean[] appearance = new boolean[30];

        //Set all appearance indices
        for (int i = 0; i < appearance.length; ++i)
        {
            appearance[i] = false;
        }

        //Sprites that are always loaded
        appearance[0] = true;
        appearance[1] = true;
        if (trafficLightsEnabled)
        {
            appearance[28] = true;
        }

        if (enemyTypes != null)
        {
        	for (int i = 0; i < enemyTypes.length; ++i)
	        {
	            // Enemy types with a negative sprite ID use no sprite and are skipped; citizen and
	            // car IDs have no such check.
	            if (enemyTypes[i] != null && enemyTypes[i].spriteId >= 0)
	            {
	                appearance[enemyTypes[i].spriteId] = true;
	            }
	        }
        }
        if(dummiesSpriteID != null)
        {
	        for (int i = 0; i < dummiesSpriteID.length; ++i)
	        {
	            appearance[dummiesSpriteID[i]] = true;
	        }
        }
        // citizenTypes and carTypes must be non-null arrays, though single entries may be null.
        for (int i = 0; i < citizenTypes.length; ++i)
        {
            if (citizenTypes[i] != null)
            {
                appearance[citizenTypes[i].spriteId] = true;
            }
        }
        for (int i = 0; i < carTypes.length; ++i)
        {
            if (carTypes[i] != null)
            {
                appearance[carTypes[i].spriteId] = true;
            }
        }

        return appearance;
    }

    /**
     * Must run after the camera moves and before spritesIsOnScreen is used that frame. The margin
     * is 4 tiles left and right, 2 above and 5 below, measured from the camera's top-left corner
     * plus the tiles on screen.
     */
    private void spritesCalculateVisibilityArea()
    {
        //Visible area around the camera, with a margin, clamped to the map
        spritesDisplayBorderLeftF = camera.posXf - 4096;
        if(spritesDisplayBorderLeftF < 0)
        {
            spritesDisplayBorderLeftF = 0;
        }
        spritesDisplayBorderRightF = camera.posXf + (Map.tilesBackgroundOnScreenX << 10) + 4096;
        // Clamped to the last valid unit, one below the map's total size, so shifting by 13 gives
        // an existing zone index.
        if(spritesDisplayBorderRightF >= Map.widthTotalF)
        {
            spritesDisplayBorderRightF = Map.widthTotalF;
            --spritesDisplayBorderRightF;
        }
        spritesDisplayBorderTopF = camera.posYf - 2048;
        if(spritesDisplayBorderTopF < 0)
        {
            spritesDisplayBorderTopF = 0;
        }
        spritesDisplayBorderBottomF = camera.posYf + (Map.tilesBackgroundOnScreenY << 10) + 5120;
        if(spritesDisplayBorderBottomF >= Map.heightTotalF)
        {
            spritesDisplayBorderBottomF = Map.heightTotalF;
            --spritesDisplayBorderBottomF;
        }

        //Now convert to spatial zones by dividing by their size
        spritesDisplaySpatialZoneVisibleLeft = spritesDisplayBorderLeftF >> 13;
        spritesDisplaySpatialZoneVisibleRight = spritesDisplayBorderRightF >> 13;
        spritesDisplaySpatialZoneVisibleTop = spritesDisplayBorderTopF >> 13;
        spritesDisplaySpatialZoneVisibleBottom = spritesDisplayBorderBottomF >> 13;
    }

    /**
     * Takes fixed-point coordinates, and all four bounds are inclusive.
     */
    private boolean spritesIsOnScreen(int x, int y)
    {
        return (x >= spritesDisplayBorderLeftF && x <= spritesDisplayBorderRightF) && (y >= spritesDisplayBorderTopF && y <= spritesDisplayBorderBottomF);
    }

  /*
   * Runs the in-game world of a top-down city level. Each frame, worldUpdate advances the traffic
   * lights and the moving actors. worldPaint then draws the map layers, markers and items, then a
   * depth-sorted mix of sprites and placeable tiles, then the weather and flash effects. Positions
   * are fixed point with 1024 units per map cell, and screen pixels come from scaling the offset
   * from the camera by the tile size, with rounding. spritesDisplayPrepare must run before the
   * sprite layer is painted, because painting walks the Y-sorted list it builds using a shared
   * cursor. Timers, traffic control zones and a bar-style screen transition keep their own state and
   * are advanced by elapsed milliseconds.
   */
  /**
   * Camera, map, level, game state and player live in static fields, so all instances share them.
   * The sprite list, timers, spatial zones, traffic data and transition progress belong to each
   * instance.
   */

    /* PRIVATE METHODS */

    /** Prepare sprites for display with depth sorting */
    private void spritesDisplayPrepare()
    {
        // XOR with itself resets the paint cursor to zero for the new frame.
        spriteLastShown ^= spriteLastShown;
        spritesVisible.removeAllElements();

        // Player is added first; the others are inserted sorted by Y
        spritesVisible.addElement(player);

        // Insertion walks left only past entries with a strictly larger Y, so an object with equal
        // Y lands after existing ones and the list stays sorted with the player included. For
        // example, with Y values [2048, 5120], a citizen at 3000 steps past 5120 only and is
        // inserted at index 1.
        int posY = spritesDisplaySpatialZoneVisibleTop;
        while (posY <= spritesDisplaySpatialZoneVisibleBottom)
        {
            int posX = spritesDisplaySpatialZoneVisibleLeft;
            while (posX <= spritesDisplaySpatialZoneVisibleRight)
            {
                int y;

                // Process citizens
                y = spatialZonesCitizens[posX][posY].size() - 1;
                while (y >= 0)
                {
                    Citizen citizen = (Citizen) spatialZonesCitizens[posX][posY].elementAt(y);
                    // Zone buckets can reach past the screen edge, so each object is also checked
                    // against the fixed-point borders.
                    if (citizen.positionXf >= spritesDisplayBorderLeftF &&
                        citizen.positionXf <= spritesDisplayBorderRightF &&
                        citizen.positionYf >= spritesDisplayBorderTopF &&
                        citizen.positionYf <= spritesDisplayBorderBottomF)
                    {
                        int zOrderIndex = spritesVisible.size();
                        while (zOrderIndex > 0 &&
                               citizen.positionYf < ((Sprite) spritesVisible.elementAt(zOrderIndex - 1)).positionYf)
                        {
                            zOrderIndex--;
                        }
                        spritesVisible.insertElementAt(citizen, zOrderIndex);
                    }
                    y--;
                }

                // Process cars
                y = spatialZonesCars[posX][posY].size() - 1;
                while (y >= 0)
                {
                    Car car = (Car) spatialZonesCars[posX][posY].elementAt(y);
                    if (car.positionXf >= spritesDisplayBorderLeftF &&
                        car.positionXf <= spritesDisplayBorderRightF &&
                        car.positionYf >= spritesDisplayBorderTopF &&
                        car.positionYf <= spritesDisplayBorderBottomF)
                    {
                        int zOrderIndex = spritesVisible.size();
                        while (zOrderIndex > 0 &&
                               car.positionYf < ((Sprite) spritesVisible.elementAt(zOrderIndex - 1)).positionYf)
                        {
                            zOrderIndex--;
                        }
                        spritesVisible.insertElementAt(car, zOrderIndex);
                    }
                    y--;
                }

                // Process enemies
                y = spatialZonesEnemies[posX][posY].size() - 1;
                while (y >= 0)
                {
                    Enemy enemy = (Enemy) spatialZonesEnemies[posX][posY].elementAt(y);
                    if (enemy.positionXf >= spritesDisplayBorderLeftF &&
                        enemy.positionXf <= spritesDisplayBorderRightF &&
                        enemy.positionYf >= spritesDisplayBorderTopF &&
                        enemy.positionYf <= spritesDisplayBorderBottomF)
                    {
                        int zOrderIndex = spritesVisible.size();
                        while (zOrderIndex > 0 &&
                               enemy.positionYf < ((Sprite) spritesVisible.elementAt(zOrderIndex - 1)).positionYf)
                        {
                            zOrderIndex--;
                        }
                        spritesVisible.insertElementAt(enemy, zOrderIndex);
                    }
                    y--;
                }

                // Process static no-collision objects (dummies)
                y = spatialZonesStaticNoCollision[posX][posY].size() - 1;
                while (y >= 0)
                {
                    Dummy dummy = (Dummy) spatialZonesStaticNoCollision[posX][posY].elementAt(y);
                    // Dummies must also have isVisible set, and hidden ones never enter the list.
                    if (dummy.isVisible &&
                        dummy.positionXf >= spritesDisplayBorderLeftF &&
                        dummy.positionXf <= spritesDisplayBorderRightF &&
                        dummy.positionYf >= spritesDisplayBorderTopF &&
                        dummy.positionYf <= spritesDisplayBorderBottomF)
                    {
                        int zOrderIndex = spritesVisible.size();
                        while (zOrderIndex > 0 &&
                               dummy.positionYf < ((Sprite) spritesVisible.elementAt(zOrderIndex - 1)).positionYf)
                        {
                            zOrderIndex--;
                        }
                        spritesVisible.insertElementAt(dummy, zOrderIndex);
                    }
                    y--;
                }

                // Process static collision objects (traffic lights)
                y = spatialZonesStaticCollision[posX][posY].size() - 1;
                while (y >= 0)
                {
                    TrafficLight light = (TrafficLight) spatialZonesStaticCollision[posX][posY].elementAt(y);
                    if (light.positionXf >= spritesDisplayBorderLeftF &&
                        light.positionXf <= spritesDisplayBorderRightF &&
                        light.positionYf >= spritesDisplayBorderTopF &&
                        light.positionYf <= spritesDisplayBorderBottomF)
                    {
                        int zOrderIndex = spritesVisible.size();
                        while (zOrderIndex > 0 &&
                               light.positionYf < ((Sprite) spritesVisible.elementAt(zOrderIndex - 1)).positionYf)
                        {
                            zOrderIndex--;
                        }
                        spritesVisible.insertElementAt(light, zOrderIndex);
                    }
                    y--;
                }

                posX++;
            }
            posY++;
        }
    }

    /** Paint sprites layer */
    private void spritesLayerPaint(Graphics g)
    {
        // The camera's fractional part (low 10 bits) is scaled to pixels and negated to give the
        // first tile's offset. For example, a fraction of 512 with 16-pixel tiles gives
        // -(8192+512)>>10 = -9, since the arithmetic shift rounds toward minus infinity.
        int originx = -(((camera.posXf & 1023) * Map.tileWidth) + 512) >> 10;
        int posy = -(((camera.posYf & 1023) * Map.tileHeight) + 512) >> 10;
        // Rows are walked from the camera's cell row downward.
        int celly = camera.posYf >> 10;

        spriteLastShown = 0;

        int y = 0;
        while (y < Map.tilesPlaceablesOnScreenX)
        {
            if (celly >= 0)
            {
                if (celly >= Map.cellsOnMapTotalY)
                {
                    // Once past the bottom of the map nothing more is painted, including any
                    // sprites still left in the list.
                    return;
                }

                // Sprites above the last fixed-point unit of this row are drawn first, then this
                // row's placeables, so placeables cover sprites standing in or above their row.
                // For example, celly 5 gives a limit of 6143, so a sprite at 6000 is drawn before
                // row 5's placeables.
                spritesPaint(g, (celly << 10) + 1023);

                int cellx = camera.posXf >> 10;

                // Columns start four cells left of the camera cell, with the pixel origin shifted
                // by four tiles to match, so placeables anchored up to four cells off the left
                // edge are still drawn.
                cellx -= 4;
                int posx = originx - 4 * Map.tileWidth;

                int x = 0;
                while (x < Map.tilesPlaceablesOnScreenX)
                {
                    if (cellx >= 0)
                    {
                        if (cellx >= Map.cellsOnMapTotalX)
                        {
                            break;
                        }

                        // The map is built from 8x8-cell templates. cell>>3 picks the template
                        // slot and cell&7 picks the cell inside it, and a null tile array means
                        // the template has no placeables.
                        byte templateX = Map.templatesPosX[cellx >> 3][celly >> 3];
                        byte templateY = Map.templatesPosY[cellx >> 3][celly >> 3];

                        if (Map.layerPlaceables.tiles[templateX][templateY] != null)
                        {
                            int tileN = (int) Map.layerPlaceables.tiles[templateX][templateY][cellx & 7][celly & 7];

                            // Zero means an empty cell. A negative stored value has 255 added and
                            // a positive one loses 1, so -1 becomes 254 and 3 becomes 2.
                            if (tileN != 0)
                            {
                                if (tileN < 0)
                                {
                                    tileN += 255;
                                }
                                else
                                {
                                    tileN--;
                                }

                                Map.placeablesAnim.drawFrame(g, tileN, animationGlobalCounter, posx, posy, 1);
                            }
                        }
                    }
                    posx += Map.tileWidth;
                    cellx++;
                    x++;
                }
            }

            posy += Map.tileHeight;
            celly++;
            y++;
        }
    }

    /** Paint sprites up to the given limit Y position */
    private void spritesPaint(Graphics g, int limit)
    {
        // Resumes from spriteLastShown and stops at the first sprite at or beyond the limit.
        // Because spritesVisible is sorted by Y, every later sprite is also beyond the limit and
        // waits for a later row.
        while (spriteLastShown < spritesVisible.size())
        {
            Sprite sprite = (Sprite) spritesVisible.elementAt(spriteLastShown);

            if (sprite.positionYf >= limit)
            {
                break;
            }

            // Type codes are 0 player, 1 enemy, 2 dummy, 3 citizen, 4 car and 6 traffic light. Any
            // other type draws nothing but still advances the cursor.
            if (sprite.type == 0)
            {
                // Player
                if (player.isVisible)
                {
                    int spriteNum = player.getCurrentFrame();
                    byte spriteSeq = player.getCurrentSequence();

                    if (!player.isAnimLoop())
                    {
                        spriteNum = sprites[0].getNextFrameNumber(spriteSeq, spriteNum - 1, 1);
                    }

                    // The offset from the camera in fixed point is multiplied by the tile size,
                    // 512 is added to round, then the result is shifted by 10. For example, an
                    // offset of 1536 with 16-pixel tiles gives (24576+512)>>10 = 24. The player
                    // alone is drawn with a final argument of 0.
                    sprites[0].drawFrame(g, spriteSeq, spriteNum,
                        ((player.positionXf - camera.posXf) * Map.tileWidth + 512) >> 10,
                        ((player.positionYf - camera.posYf) * Map.tileHeight + 512) >> 10,
                        0);
                }
            }
            else if (sprite.type == 3)
            {
                // Citizen
                Citizen citizen = (Citizen) sprite;
                // Citizens pick their sprite sheet through citizenType.spriteId, cars through
                // carType, and dummies through dummiesSpriteID indexed by dummyID.
                sprites[citizen.citizenType.spriteId].drawFrame(g,
                    citizen.getCurrentSequence(),
                    citizen.getCurrentFrame(),
                    ((citizen.positionXf - camera.posXf) * Map.tileWidth + 512) >> 10,
                    ((citizen.positionYf - camera.posYf) * Map.tileWidth + 512) >> 10,
                    1);
            }
            else if (sprite.type == 4)
            {
                // Car
                Car car = (Car) sprite;
                sprites[car.carType.spriteId].drawFrame(g,
                    car.getCurrentSequence(),
                    car.getCurrentFrame(),
                    ((car.positionXf - camera.posXf) * Map.tileWidth + 512) >> 10,
                    ((car.positionYf - camera.posYf) * Map.tileHeight + 512) >> 10,
                    1);
            }
            else if (sprite.type == 2)
            {
                // Dummy
                Dummy dummy = (Dummy) sprite;
                sprites[dummiesSpriteID[dummy.dummyID]].drawFrame(g,
                    dummy.getCurrentSequence(),
                    dummy.getCurrentFrame(),
                    ((dummy.positionXf - camera.posXf) * Map.tileWidth + 512) >> 10,
                    ((dummy.positionYf - camera.posYf) * Map.tileHeight + 512) >> 10,
                    1);
            }
            else if (sprite.type == 1)
            {
                // Enemy
                Enemy enemy = (Enemy) sprite;
                // Enemies with isVisible false are skipped entirely, health bar included.
                if (enemy.isVisible)
                {
                    int enemyScreenX = ((enemy.positionXf - camera.posXf) * Map.tileWidth + 512) >> 10;
                    int enemyScreenY = ((enemy.positionYf - camera.posYf) * Map.tileHeight + 512) >> 10;

                    // Paint enemy sprite
                    if (enemy.enemyType.spriteId >= 0)
                    {
                        int sequence = enemy.getCurrentSequence();
                        int frame = enemy.getCurrentFrame();

                        // Outside state 11, the enemy's direction is added to the base sequence,
                        // so each direction selects a sequence offset from it.
                        if (enemy.getState() != 11)
                        {
                            sequence += enemy.direction;
                        }

                        if (enemy.getState() == 7 || enemy.getState() == 11)
                        {
                            // States 7 and 11 advance to the next frame
                            frame = sprites[enemy.enemyType.spriteId].getNextFrameNumber(sequence, frame - 1, 1);
                        }

                        sprites[enemy.enemyType.spriteId].drawFrame(g, sequence, frame, enemyScreenX, enemyScreenY, 1);
                    }

                    // Paint health bar for active enemies
                    if (enemy.isActive)
                    {
                        // Draw black background
                        g.setColor(0x000000);
                        // A 24x4 black box centred on the enemy and shifted by
                        // healthBarOffsetVertical frames the bar. It is drawn even when health is
                        // zero.
                        g.fillRect(enemyScreenX - 12, enemyScreenY + enemy.enemyType.healthBarOffsetVertical - 2, 24, 4);

                        // Calculate health percentage
                        int healthPercent = (enemy.healthPoints * 100) / enemy.enemyType.healthPointsMax;

                        // healthPercent uses integer division, so 1 HP out of 150 gives 0 and only
                        // the black box shows.
                        if (healthPercent > 0)
                        {
                            // Choose color based on health
                            if (healthPercent > 66)
                            {
                                g.setColor(0x00ff00);  // Green
                            }
                            else if (healthPercent > 33)
                            {
                                g.setColor(0xffff00);  // Yellow
                            }
                            else
                            {
                                g.setColor(0xff0000);  // Red
                            }

                            // Calculate health bar width (fixed point, at least 1 pixel)
                            int healthBarWidth = healthPercent * 22528 / 100;
                            // 22528 is 22 << 10, so full health fills the 22-pixel interior. For
                            // example, 50% gives 11264>>10 = 11 px, and 1% gives 225, which is
                            // below 1024, so the width is forced to 1 px.
                            healthBarWidth = (healthBarWidth < 1024) ? 1 : (healthBarWidth >> 10);

                            // Inset by one pixel inside the black box on each side.
                            g.fillRect(enemyScreenX - 12 + 1, enemyScreenY + enemy.enemyType.healthBarOffsetVertical - 1, healthBarWidth, 2);
                        }
                    }
                }
            }
            else if (sprite.type == 6)
            {
                // Traffic light
                TrafficLight trafficLight = (TrafficLight) sprite;
                // Traffic lights always draw from sprite sheet 28.
                sprites[28].drawFrame(g,
                    trafficLight.getCurrentSequence(),
                    trafficLight.getCurrentFrame(),
                    ((trafficLight.positionXf - camera.posXf) * Map.tileWidth + 512) >> 10,
                    ((trafficLight.positionYf - camera.posYf) * Map.tileWidth + 512) >> 10,
                    1);
            }

            spriteLastShown++;
        }
    }

    /** Add a timer */
    private void timerAdd(int timerID, int seconds, boolean isVisible, byte triggerIDToActivate, byte triggerIDToRelease)
    {
        // Seconds are stored shifted left by 10, matching the >>10 in timerPaint. For example, 90
        // s becomes 92160.
        timers.addElement(new Timer(timerID, seconds << 10, isVisible, triggerIDToActivate, triggerIDToRelease));
    }

    /** Remove a timer */
    private void timerRemove(int timerID)
    {
        // Walks backwards so that a removal doesn't skip the next element. Every timer with the id
        // is removed, and nothing changes if none matches.
        for (int i = timers.size() - 1; i >= 0; i--)
        {
            if (((Timer) timers.elementAt(i)).id == timerID)
            {
                timers.removeElementAt(i);
            }
        }
    }

    /** Update all timers */
    private void timerUpdate(int deltaTimeMs)
    {
        // Walking backwards keeps indexes valid as expired timers are removed. Timers added by an
        // event handler are appended past i, so they are not advanced in this pass.
        for (int i = timers.size() - 1; i >= 0; i--)
        {
            Timer timer = (Timer) timers.elementAt(i);

            timer.timeMs -= deltaTimeMs;

            if (timer.timeMs <= 0)
            {
                // The timer leaves the list before its event fires, so the handler already finds
                // it gone.
                timers.removeElement(timer);
                timerEvent(timer);
                timer = null;
            }
        }
    }

    /** Paint timers */
    private void timerPaint(Graphics g)
    {
        for (int i = 0; i < timers.size(); i++)
        {
            Timer timer = (Timer) timers.elementAt(i);

            if (timer.visible)
            {
                // Builds MM:SS in five chars, and minutes above 60 are shown as 60, so the longest
                // text fits. For example, 75 s (76800 stored) gives "01:15".
                char[] buffer = new char[5];
                short w = 0;
                int w2 = timer.timeMs >> 10;

                // Minutes
                short mn = (short) (w2 / 60);

                // Values under 10 get a leading zero. Two-digit values go through the digit loop,
                // whose tens digit is never zero there, so both digits are written.
                if (mn < 10)
                {
                    buffer[w] = '0';
                    w++;
                    buffer[w] = (char) (48 + mn);
                    w++;
                }
                else
                {
                    if (mn > 60)
                    {
                        mn = 60;
                    }

                    boolean skip = true;

                    // Divides by 10 and then by 1, emitting one digit each time. 48 is the
                    // character code of '0'.
                    for (short i2 = 10; i2 > 0; i2 /= 10)
                    {
                        short xxx = (short) (mn / i2);
                        mn -= (short)(xxx * i2);

                        if (xxx != 0 || !skip)
                        {
                            skip = false;
                            buffer[w] = (char) (48 + xxx);
                            w++;
                        }
                    }
                }

                buffer[w] = ':';
                w++;

                // Seconds
                mn = (short) (w2 % 60);

                if (mn < 10)
                {
                    buffer[w] = '0';
                    w++;
                    buffer[w] = (char) (48 + mn);
                    w++;
                }
                else
                {
                    if (mn > 60)
                    {
                        mn = 60;
                    }

                    boolean skip = true;

                    for (short i2 = 10; i2 > 0; i2 /= 10)
                    {
                        short xxx = (short) (mn / i2);
                        mn -= (short)(xxx * i2);

                        if (xxx != 0 || !skip)
                        {
                            skip = false;
                            buffer[w] = (char) (48 + xxx);
                            w++;
                        }
                    }
                }

                // Every visible timer is drawn at the same configured position.
                txt.drawText(g, buffer, Cfg.TIMER_POSITION_X, Cfg.TIMER_POSITION_Y, 1);
            }
        }
    }

    /** Handle timer event */
    private void timerEvent(Timer timer)
    {
        // -1 means no trigger. One timer can both activate a hotspot and release a trigger, in
        // that order.
        if (timer.triggerToActivateId != -1)
        {
            hotspotActivate(timer.triggerToActivateId);
        }

        if (timer.triggerToReleaseId != -1)
        {
            hotspotTriggerRelease(timer.triggerToReleaseId);
        }
    }

    /** Spawn traffic control zones */
    private void trafficControlZonesSpawn()
    {
        // Makes two passes over the spawn triggers in triggers[0][0]. The first counts type-8
        // entries to size the array, and the second creates and initialises one zone per entry in
        // the same order.
        int x = 0;

        for (int i = 0; i < Map.layerTriggersSpawn.triggers[0][0].length; i++)
        {
            if (Map.layerTriggersSpawn.triggers[0][0][i].type == 8)
            {
                x++;
            }
        }

        trafficControlZones = new TrafficControlZone[x];
        // XOR resets the count so it can be reused as the fill index.
        x ^= x;

        for (int l = 0; l < Map.layerTriggersSpawn.triggers[0][0].length; l++)
        {
            Trigger trigger = Map.layerTriggersSpawn.triggers[0][0][l];
            if (trigger.type == 8)
            {
                trafficControlZones[x] = new TrafficControlZone();
                // Each zone gets the trigger's cell position and the trigger's first two
                // parameters.
                trafficControlZones[x].Init(trigger.posX, trigger.posY, trigger.params[0], trigger.params[1]);
                x++;
            }
        }
    }

    /** Assign traffic lights to control zones */
    private void trafficLightsAssignToZones()
    {
        // Both spawn methods must have run first. Each light is compared in whole cells against
        // every zone's inclusive rectangle. It joins every zone that contains it, and stays
        // unassigned if none does.
        for (int i = 0; i < trafficLights.size(); i++)
        {
            TrafficLight tl = (TrafficLight) trafficLights.elementAt(i);

            int lightCellX = tl.positionXf >> 10;
            int lightCellY = tl.positionYf >> 10;

            for (int j = 0; j < trafficControlZones.length; j++)
            {
                if (lightCellX >= trafficControlZones[j].positionLeft &&
                    lightCellX <= trafficControlZones[j].positionRight &&
                    lightCellY >= trafficControlZones[j].positionUp &&
                    lightCellY <= trafficControlZones[j].positionDown)
                {
                    trafficControlZones[j].addTrafficLight(tl);
                }
            }
        }
    }

    /** Update traffic lights */
    private void trafficLightsUpdate(int deltaTimeMs)
    {
        trafficLightsTimeCounter += deltaTimeMs;

        // At most one tick happens per call, and the remainder is kept. A 1200 ms frame therefore
        // ticks once and leaves 700, which ticks again on the next call.
        if (trafficLightsTimeCounter >= 500)
        {
            trafficLightsTimeCounter -= 500;

            for (int i = 0; i < trafficControlZones.length; i++)
            {
                trafficControlZones[i].tick();
            }
        }
    }

    /** Spawn traffic lights */
    private void trafficLightsSpawn()
    {
        int k = 0;
        // Resets the tick accumulator along with the light list.
        trafficLightsTimeCounter ^= trafficLightsTimeCounter;
        trafficLights = new Vector();

        while (true)
        {
            // Fetches the k-th type-7 trigger until none is left.
            Trigger trigger = Map.layerTriggersSpawn.getTriggerByType(7, k);

            if (trigger == null)
            {
                return;
            }

            TrafficLight tl = new TrafficLight();
            tl.init();
            // Shifting the cell position by 10 and adding 512 places the light at the centre of
            // its cell in fixed point.
            tl.positionXf = (trigger.posX << 10) + 512;
            tl.positionYf = (trigger.posY << 10) + 512;
            // The direction is taken from the trigger's first parameter.
            tl.direction = (byte) trigger.params[0];

            trafficLights.addElement(tl);
            k++;
        }
    }

    /** Start transition */
    private void transitionStart(byte nextState, boolean isOut)
    {
        // With isOut false, the bars start closing from zero thickness at time 0. With isOut true,
        // they start fully closed at 500 with half-screen bars, and open with the target state
        // already shown.
        if (!isOut)
        {
            transitionNextInGameState = nextState;
            transitionIsOut = true;
            transitionTimeMs ^= transitionTimeMs;
            transitionBarWidth ^= transitionBarWidth;
            transitionBarHeight ^= transitionBarHeight;
        }
        else
        {
            transitionNextInGameState = nextState;
            transitionStateVisible = transitionNextInGameState;
            transitionTimeMs = 500;
            transitionIsOut = false;
            transitionBarWidth = (short)(C.getScreenWidth() >> 1);
            transitionBarHeight = (short)(C.getScreenHeight() >> 1);
        }

        // Either way, in-game state 6 holds until the transition finishes.
        inGameSetState((byte) 6);
    }

    /** Update transition */
    private void transitionUpdate(int deltaTimeMs)
    {
        // The opening phase counts down, and at zero the pending in-game state becomes current.
        if (!transitionIsOut)
        {
            transitionTimeMs -= deltaTimeMs;

            if (transitionTimeMs <= 0)
            {
                inGameSetState(transitionNextInGameState);
            }
        }
        else
        {
            // The closing phase counts up to 500, and the action taken once the screen is covered
            // depends on gameState.
            transitionTimeMs += deltaTimeMs;

            if (transitionTimeMs >= 500)
            {
                switch (gameState)
                {
                    // In state 2, a total score above the last entry of highScorePoints starts
                    // nickname entry. Otherwise the level resets to zero, the game is saved and
                    // ended, and pending keys are cleared.
                    case 2:
                        if (player.getTotalScore() > Application.highScorePoints[Application.highScorePoints.length - 1])
                        {
                            endGameState = 2;
                            nickNameInit();
                        }
                        else
                        {
                            levelCurrent ^= levelCurrent;
                            saveGame();
                            endGame();
                            C.keyClear();
                        }
                        break;

                    // In state 1, the transition flips straight into the opening phase toward the
                    // pending state.
                    case 1:
                        transitionTimeMs = 500;
                        transitionStateVisible = transitionNextInGameState;
                        transitionIsOut = false;
                        break;
                }
            }
        }

        // Update transition bar dimensions
        transitionBarWidth = (short)(((C.getScreenWidth() >> 1) * transitionTimeMs) / 500);
        // Both bars scale linearly with time. For example, a 240-pixel-wide screen at 250 ms gives
        // 120*250/500 = 60 pixels on each side.
        transitionBarHeight = (short)(((C.getScreenHeight() >> 1) * transitionTimeMs) / 500);
    }

    /** Paint transition */
    private void transitionPaint(Graphics g)
    {
        // Black bars grow in from the left, right, top and bottom edges, and at half-screen
        // thickness they meet and cover the view.
        g.setColor(0);
        g.fillRect(0, 0, transitionBarWidth, C.getScreenHeight());
        g.fillRect(C.getScreenWidth() - transitionBarWidth, 0, transitionBarWidth, C.getScreenHeight());
        g.fillRect(0, 0, C.getScreenWidth(), transitionBarHeight);
        g.fillRect(0, C.getScreenHeight() - transitionBarHeight, C.getScreenWidth(), transitionBarHeight);
    }

    /** Launch tutorial message */
    private void tutorialLaunch(byte messageID)
    {
        // Each message shows at most once per tutorialMessages array. The flag is set only when
        // the message is shown, so one skipped while the tutorial is disabled can still appear
        // after it is enabled.
        if (!tutorialMessages[messageID] && Application.getSingleton().mafiaSettingsTutorialIsEnabled)
        {
            tutorialMessages[messageID] = true;
            messageInit(txt.getText(Cfg.TXT_ID_TUTORIAL_MESSAGES[messageID]), txt, false, false, false, -1, -1);
        }
    }

    /** Update world (traffic lights, enemies, citizens, cars) */
    private void worldUpdate(int deltaTimeMs)
    {
        trafficLightsUpdate(deltaTimeMs);

        enemiesUpdate(deltaTimeMs);
        citizensUpdate(deltaTimeMs);
        carsUpdate(deltaTimeMs);
    }

    /** Paint world (layers, sprites, effects) */
    private void worldPaint(Graphics g)
    {
        // Background + foreground layers
        map.paintBackgroundForegroundLayers(g, camera.posXf, camera.posYf);

        // Hotspot markers and items
        hotspotsMarkersPaint(g);
        // This order sets the layering: map layers, hotspot markers and items lie under every
        // sprite and placeable, and rain and flash are drawn last over all of them.
        itemsPaint(g);

        // Sprites with depth sorting
        spritesLayerPaint(g);

        // Weather effects
        if (rainVisible)
        {
            rainPaint(g);
        }

        if (effectFlashTimeMs > 0)
        {
            effectFlashPaint(g);
        }
    }

    /** Debug: paint player position */
    private void auxPaintPlayerPositinon(Graphics g)
    {
        // Shows the player's cell by dropping the 10 fractional bits.
        g.setColor(0xffff00);
        g.drawString("p: " + (player.positionXf >> 10) + "," + (player.positionYf >> 10), C.getScreenWidth() - 10, 20, Graphics.TOP | Graphics.RIGHT);
    }

    /** Debug: paint FPS */
    private void auxPaintFps(Graphics g)
    {
        // The clip is reset to a fixed 240x320 area so that earlier clipping can't hide the text.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x00ffffff);
        g.drawString("FPS: " + Application.getSingleton().getFPS(), C.getScreenWidth() - 10, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /** Debug: paint car bounding box */
    private void auxCarPaint(Graphics g, Car car)
    {
        int lastx, lasty;
        int newx, newy;

        // Starting from vertex 3 makes the first segment run from 3 to 0, so the four lines close
        // the bounding box.
        lastx = (int) (((car.boundingBox.vertices[3].x - camera.posXf) * Map.tileWidth) + 512) >> 10;
        lasty = (int) (((car.boundingBox.vertices[3].y - camera.posYf) * Map.tileWidth) + 512) >> 10;

        g.setColor(0xffff00);

        for (int i = 0; i < 4; i++)
        {
            newx = (int) (((car.boundingBox.vertices[i].x - camera.posXf) * Map.tileWidth) + 512) >> 10;
            newy = (int) (((car.boundingBox.vertices[i].y - camera.posYf) * Map.tileWidth) + 512) >> 10;
            g.drawLine(lastx, lasty, newx, newy);
            lastx = newx;
            lasty = newy;
        }
    }

  /*
   * Implements Game with a shared camera that projects vector positions onto the screen.
   */

    // Draws a white dot at the vector's position, converted from fixed-point world
    // coordinates to rounded screen pixels relative to the camera.
    private void auxPaintVect(Graphics g,Vect v){
            // Adding 512 before shifting by 10 rounds to the nearest pixel; with tileWidth 1, an
            // offset of 1536 gives 2.
            int x;x = ((((v.x - (camera.posXf)) * Map.tileWidth) + (512)) >> 10);
            int y;y  = ((((v.y - (camera.posYf)) * Map.tileWidth) + (512)) >> 10);
            g.setColor(0xffffff);g.drawRect(x, y, 1, 1);
        }
}
