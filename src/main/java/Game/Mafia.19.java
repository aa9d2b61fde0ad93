/*
 * Runs the sniper minigame, sound bookkeeping, and the spatial grid that sorts world entities into
 * square zones eight tiles wide, all in 10-bit fixed point where 1024 equals one tile. sniperInit
 * saves the player's weapon and places a crosshair in a rectangular area; sniperUpdate then moves,
 * shakes, clamps and fires it each frame, and sniperPaint draws it over the world. The sniper's
 * hit tests read the zone Vectors built by spatialZonesInit, and only inside the zone range that
 * spatialZonesCalcNear has just stored. The sprite helpers pick which of 30 sprite slots to load
 * and which fixed-point rectangle around the camera counts as on screen.
 */
package Game;

import DorriZo.Application;
import TorbeRix.C;
import TorbeRix.Sound;

import ZenvoRa.Camera;
import WelbeLia.Util;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Mafia implements Game_2
{
    // Game State Flow Handling
    //_______________________________________________________________________
    private static Player2                                      player;
    /**
     * Static so that the static soundIsMusicSupposedToPlay can read it; music is only considered
     * when this is 1.
     */
    private static byte                                         gameState;
    /**
     * Also read by soundIsMusicSupposedToPlay, where states 0 and 13 keep music off; the sniper
     * minigame runs in state 5.
     */
    private static byte                                         inGameState;
    /**
     * The state that sniperUpdate returns to when the minigame ends.
     */
    private static byte                                         inGameStatePrevious;

    //World Representation
    //_______________________________________________________________________
    private static Camera                                       camera;

    //World Objects/Entities
    //_______________________________________________________________________
    //Cars
    private CarType[]                                           carTypes;
    /**
     * Car objects; may be null, which spatialZonesInit allows for.
     */
    private Vector                                              cars;

    //Citizens
    private Vector                                              citizens;
    private CitizenType[]                                       citizenTypes;

    //Dummies
    private byte[]                                              dummiesSpriteID;                                            //Array of resource IDs(indices) of sprites of each dummy
    /**
     * Indexed in step with dummiesSpriteID; spatialZonesInit files every element into
     * spatialZonesStaticNoCollision, so no element may be null.
     */
    private Dummy[]                                             dummies;

    //Enemies
    private EnemyType[]                                         enemyTypes;
    /**
     * Enemy objects; spatialZonesInit files each one under its shX/shY zone for the sniper hint
     * check.
     */
    private Vector                                              enemies;

    //Sniper
    private static int                                          sniperAreaLeftUpCornerPosX;                                 //X position of the area for sniper to run through.
    private static int                                          sniperAreaLeftUpCornerPosY;                                 //Y position of the area for sniper to run through.
    private static int                                          sniperAreaWidth;
    private static int                                          sniperAreaHeight;
    /**
     * 0 means aiming with nothing under the crosshair, 1 means an enemy is under it, 2 means
     * recoil moving up and 3 means returning down; input and hit checks run only in 0 and 1.
     */
    private static int                                          sniperState;
    /**
     * Fixed point, 1024 units per tile, clamped by sniperUpdate to the area's left and right tile
     * edges plus 512.
     */
    private static int                                          sniperCurrentPositionXf;                                    //Current Xf position of the sniper.
    private static int                                          sniperCurrentPositionYf;                                    //Current Yf position of the sniper.
    private static byte                                         sniperPlayerPreviousWeapon;                                 //previous player weapon before sniper minigame was started
    /**
     * Velocity in fixed-point units added to the position once per update (not scaled by elapsed),
     * limited to plus or minus 3000.
     */
    private static int                                          sniperSpeedCurrentXf;
    private static int                                          sniperSpeedCurrentYf;
    /**
     * Milliseconds since the shake speeds were last re-rolled; a new pair is drawn once this
     * passes 300.
     */
    private static int                                          sniperOscillationCurrentTimeMS;
    /**
     * Highest (smallest Y) point of the recoil: 600 units above the shot, but never above the
     * area's top bound.
     */
    private static int                                          sniperShootMaxHeight;
    /**
     * Y where the shot was fired; state 3 brings the crosshair back here.
     */
    private static int                                          sniperShootBeginHeight;
    private static int                                          sniperOscillationSpeedX;
    private static int                                          sniperOscillationSpeedY;

    //Sounds
    //_______________________________________________________________________
    long[]                                                      soundPlayTimes;                                             //Times when sounds were last played.

    //Spatial Structures
    //_______________________________________________________________________
    private Vector[][]                                          spatialZonesEnemies;
    /**
     * Each grid is indexed [zoneX][zoneY] with Map.sectorsX by Map.sectorsY cells, and every cell
     * holds its own Vector.
     */
    private Vector[][]                                          spatialZonesCars;
    private Vector[][]                                          spatialZonesCitizens;
    private Vector[][]                                          spatialZonesStaticNoCollision;                              //for dummies
    private Vector[][]                                          spatialZonesStaticCollision;                                //for traffic lights
    /**
     * Each cell holds Short indices into trafficControlZones for every zone that overlaps that
     * cell.
     */
    private Vector[][]                                          spatialZonesTrafficControlIndices;
    /**
     * Inclusive zone range from spatialZonesCalcNear; a caller must call it before looping from X1
     * to X2 and Y1 to Y2.
     */
    private int                                                 spatialZoneNearX1;
    private int                                                 spatialZoneNearX2;
    private int                                                 spatialZoneNearY1;
    private int                                                 spatialZoneNearY2;
    /**
     * Fixed-point bounds of the sprite drawing rectangle, refreshed by
     * spritesCalculateVisibilityArea and tested by spritesIsOnScreen.
     */
    private static int                                          spritesDisplayBorderLeftF;
    private static int                                          spritesDisplayBorderRightF;
    private static int                                          spritesDisplayBorderTopF;
    private static int                                          spritesDisplayBorderBottomF;
    /**
     * The same bounds turned into zone indices by shifting right 13 (10 fixed-point bits plus 3
     * for eight tiles).
     */
    private static int                                          spritesDisplaySpatialZoneVisibleLeft;
    private static int                                          spritesDisplaySpatialZoneVisibleRight;
    private static int                                          spritesDisplaySpatialZoneVisibleTop;
    private static int                                          spritesDisplaySpatialZoneVisibleBottom;

    //Traffic
    //_______________________________________________________________________
    private boolean trafficLightsEnabled;
    /**
     * TrafficLight objects; may be null, and spatialZonesInit then skips them.
     */
    private Vector trafficLights;
    private TrafficControlZone[] trafficControlZones;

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
        if (C.getAction(64) || (player.weaponInfo[player.weapon][0] <= 0 && player.weaponInfo[player.weapon][2] <= 0))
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
                if (C.getAction(4))
                {
                    // At most one direction speeds up per frame, in the order left, up, right,
                    // down. The step is 1000 * elapsed >> 10, e.g. 31 units for a 32 ms frame, so
                    // reaching the 3000 cap from rest takes about 97 such frames.
                    sniperSpeedCurrentXf = sniperSpeedCurrentXf - (1000 * elapsed >> 10) < -3000 ? -3000 : sniperSpeedCurrentXf - (1000 * elapsed >> 10);
                }
                else if (C.getAction(1))
                {
                    sniperSpeedCurrentYf = sniperSpeedCurrentYf - (1000 * elapsed >> 10) < -3000 ? -3000 : sniperSpeedCurrentYf - (1000 * elapsed >> 10);
                }
                else if (C.getAction(8))
                {
                    sniperSpeedCurrentXf = sniperSpeedCurrentXf + (1000 * elapsed >> 10) > 3000 ? 3000 : sniperSpeedCurrentXf + (1000 * elapsed >> 10);
                }
                else if (C.getAction(2))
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
                    if (C.getAction(16))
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
                    if (C.getAction(16))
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

}
