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
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Camera, map, level, game state and player live in static fields, so all instances share them.
 * The sprite list, timers, spatial zones, traffic data and transition progress belong to each
 * instance.
 */
public final class Mafia implements Game_2
{
    // Game instances
    public Txt txt;
    /**
     * Its posXf and posYf are fixed-point cell positions, and every screen conversion subtracts
     * them before scaling.
     */
    private static Camera camera;
    private static Map map;

    // Game state
    private static byte levelCurrent;
    /**
     * Reset to zero when a finished game has no new high score, just before the game is saved.
     */
    private static byte gameState;
    /**
     * Set to 2 when the final score beats the last high-score entry and nickname entry begins.
     */
    private static int endGameState;
    /**
     * When true, rain is painted over the world after the sprite layer.
     */
    private static boolean rainVisible;
    /**
     * A positive value makes worldPaint draw the flash effect on top of everything else.
     */
    private static int effectFlashTimeMs;

    // Sprites
    private Anim[] sprites;
    /**
     * Cursor into spritesVisible shared by spritesLayerPaint and spritesPaint. It is reset each
     * frame, so while rows are interleaved each sprite is painted at most once.
     */
    private static int spriteLastShown;
    /**
     * Passed as the animation time to every placeable tile, so all animated placeables stay in
     * step.
     */
    private static int animationGlobalCounter;
    /**
     * Sprites on screen this frame, kept in ascending positionYf order so that later entries draw
     * over earlier ones.
     */
    Vector spritesVisible = new Vector();
    /**
     * The four BorderF fields are inclusive fixed-point bounds, and an object positioned outside
     * them is not added to spritesVisible.
     */
    private static int spritesDisplayBorderLeftF;
    private static int spritesDisplayBorderRightF;
    private static int spritesDisplayBorderTopF;
    private static int spritesDisplayBorderBottomF;
    /**
     * The four SpatialZoneVisible fields are inclusive zone indices into the spatial zone grids,
     * and only those buckets are scanned when the visible list is built.
     */
    private static int spritesDisplaySpatialZoneVisibleLeft;
    private static int spritesDisplaySpatialZoneVisibleRight;
    private static int spritesDisplaySpatialZoneVisibleTop;
    private static int spritesDisplaySpatialZoneVisibleBottom;

    // Timers
    Vector timers;

    // Tutorial
    private boolean[] tutorialMessages;

    // Spatial zones
    private Vector[][] spatialZonesEnemies;
    /**
     * Like spatialZonesEnemies, each grid is indexed [zoneX][zoneY] and holds one kind of object,
     * so the visible scan reads only the nearby buckets.
     */
    private Vector[][] spatialZonesCars;
    private Vector[][] spatialZonesCitizens;
    private Vector[][] spatialZonesStaticNoCollision;
    private Vector[][] spatialZonesStaticCollision;

    // Traffic lights
    private Vector trafficLights;
    /**
     * Accumulates elapsed milliseconds, and each full 500 ms is spent on one tick of every control
     * zone.
     */
    private int trafficLightsTimeCounter;
    /**
     * Built from the type-8 spawn triggers, and each zone receives the traffic lights inside its
     * cell rectangle.
     */
    private TrafficControlZone[] trafficControlZones;

    // Dummies
    private byte[] dummiesSpriteID;

    // Transition
    private static short transitionBarWidth;
    /**
     * Together with transitionBarWidth, the thickness in pixels of the black bars closing in from
     * the edges. Half the screen size covers the view completely.
     */
    private static short transitionBarHeight;
    /**
     * The in-game state that becomes current once the opening phase counts down to zero.
     */
    private static byte transitionNextInGameState;
    /**
     * Runs between 0 and 500, and the bar thickness is proportional to it.
     */
    private int transitionTimeMs;
    /**
     * True while the bars close with the time counting up, false while they open with the time
     * counting down.
     */
    private boolean transitionIsOut;
    private byte transitionStateVisible;

    // Player
    private static Player2 player;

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
}
