/*
 * Keeps a scene's world state and advances it each frame: units, structures, projectiles, traps
 * and bombs sit in per-cell Vector grids indexed [cellX][cellY], where a tile is 1024 position
 * units (pos >> 10) and a cell is 8192 (pos >> 13). loadProjectiles turns type-7 map objects into
 * bombs, buildRegions makes one Region per type-8 tile, and assignToRegions, which needs both done
 * first, links each bomb to the regions that contain its tile. updateWorld steps every region
 * through an eight-phase cycle, sets its bombs' signals from the phase, lets waiting cars enter
 * from off screen and runs each unit's state machine. collectVisible builds a draw list sorted by
 * posY. loadEffectSprites, updateFade and drawFadeBars run a black-bar wipe between states.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScene {
   /**
    * Used in two ways: as the fade length that updateFade compares fadeTimer against, and as the
    * length of one region step in updateWorld, in the same units as the elapsed values passed in.
    */
   private static final int SHAKE_PERIOD = 500;
    /**
     * Half of the 320-pixel height that drawFadeBars covers, and the y that updateFade gives the
     * score-entry registry; SHAKE_BAR_MAX_WIDTH is likewise half of 240 and serves as that
     * registry's x.
     */
    private static final int SHAKE_BAR_MAX_HEIGHT = 160;
    private static final int SHAKE_BAR_MAX_WIDTH = 120;
    private static MIDlet midlet;
    private static Player player;
    private static GameMap level;
    private static ImageSheet audio;
    private static AnimatedBar config;
    private TextSheet viewport;
    private ObjectRegistry entities;
    /**
     * updateFade switches on this when the closing wipe reaches SHAKE_PERIOD: 1 turns the wipe
     * around, 2 leads to score entry or the menu, and any other value does nothing.
     */
    private static byte phase;
    private static byte state;
    private static int frameCounter;
    private static short fadeAmount;
    private static byte remainingLives;
    private static byte phase2;
    private static int camX;
    private static int frameCounter2;
    private static int cellWidth;
    private static int bonusTimer2;
    private static int anchorX2;
    private static int anchorY2;
    private static int cursorPos;
    private static int cameraX;
    private int scrollX;
    private int scrollY;
    private Vector activeUnits;
    private Vector carObjects;
    /**
     * Each entry comes from Platform.keyCode: four codes in each of the first two arrays, and
     * twelve slots in keyHistory that all start as the code for key 0.
     */
    private int[] cheatSequenceB = {Platform.keyCode(9), Platform.keyCode(11), Platform.keyCode(11), Platform.keyCode(11)};
    private int[] buildCosts = {Platform.keyCode(7), Platform.keyCode(11), Platform.keyCode(11), Platform.keyCode(11)};
private int[] keyHistory = {Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0),
            Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0),
            Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0)};
    private short cheatTimer;
    private boolean dirty;
    private Animation[] animations;
    private CollisionTester collision;
    private int cameraX2;
    private int cursorX;
    private int cursorY2;
    private static int animIndex;
    private static int cameraX3;
    private static int frameCounter3;
    private static int counterX;
    private int checkpointIndex;
    private static int menuIndex;
private static int elapsedTicks;
    private static int bonusTimer;
    private static int bonusX;
    private static int titleY;
    private static byte currentLevel;
    private static int spawnDelay;
    private int lastEvent;
    private static int aimTime;
    private static int animState;
    // Map/render grids
    private Vector[][] buildingCells;
    /**
     * Units, read by collectVisible and filled when updateWorld moves a car in. The other grids
     * hold structures (buildingCells), projectiles (airGrid), traps (itemGrid) and bombs (lanesE).
     * All are indexed [cellX][cellY].
     */
    private Vector[][] cellBuckets;
    private Vector[][] airGrid;
    private Vector[][] itemGrid;
    private Vector[][] lanesE;
    /**
     * Each cell holds Short indices into effectSprites; in state 4, updateWorld reads only this
     * list to find the region under a unit's front point.
     */
    private Vector[][] gridTiles;
    /**
     * Inclusive cell bounds. updateCellRange sets them, and the car-entry scan in updateWorld
     * reads them.
     */
    private int gridMinX;
    private int gridMaxX;
    private int gridMinY;
    private int gridMaxY;
    private static int entityIndex;
    /**
     * Rebuilt on every collectVisible call, with the player first and the rest in ascending posY
     * order.
     */
    private Vector entities3 = new Vector<>();
    /**
     * Visible bounds in position units; all four limits are inclusive.
     */
    private static int viewMinX;
    private static int viewMaxX;
    private static int viewMinY;
    private static int viewMaxY;
    /**
     * Inclusive cell index range that collectVisible scans.
     */
    private static int blockMinX;
    private static int blockMaxX;
    private static int blockMinY;
    private static int blockMaxY;
    private Vector effects2;
    private Vector extras;
    private int animTick;
/**
 * One Region per type-8 tile in map layer [0][0], in tile order; gridTiles and Blocker.lightIndex
 * index into it.
 */
private Region[] effectSprites;
    /**
     * Counts from 0 up to SHAKE_PERIOD while fading is true (bars closing), then back down to 0
     * (bars opening); wipeWidth and wipeHeight are scaled from it.
     */
    private int fadeTimer;
    private boolean fading;
    private byte altStage;
private static short wipeWidth;
    private static short wipeHeight;
     private static byte targetPhase;
    /**
     * One flag per hint index, so spawnSprite shows each hint no more than once.
     */
    private boolean[] phaseLoaded;

    private void collectVisible() {
        // XOR with itself sets the index to zero.
        entityIndex ^= entityIndex;
        entities3.removeAllElements();
        entities3.addElement(player);
        for (int i = blockMinY; i <= blockMaxY; i++) {
            for (int j = blockMinX; j <= blockMaxX; j++) {
                // projectiles
                int n = airGrid[j][i].size();
                // Each candidate in the view box is insertion-sorted by posY. The empty-bodied
                // loop walks back past entries with a larger posY, so one with equal y goes after
                // those already present. Example: list y [100, 300], inserting 200 stops at index
                // 1, giving [100, 200, 300].
                for (int k = n - 1; k >= 0; k--) {
                    Projectile q = (Projectile) airGrid[j][i].elementAt(k);
                    if (q.posX >= viewMinX && q.posX <= viewMaxX && q.posY >= viewMinY && q.posY <= viewMaxY) {
                        int n2;
                        for (n2 = entities3.size(); n2 > 0 && q.posY < ((Angles) entities3.elementAt(n2 - 1)).posY; n2--) ;
                        entities3.insertElementAt(q, n2);
                    }
                }
                // units
                n = cellBuckets[j][i].size();
                for (int k = n - 1; k >= 0; k--) {
                    Blocker b = (Blocker) cellBuckets[j][i].elementAt(k);
                    if (b.posX >= viewMinX && b.posX <= viewMaxX && b.posY >= viewMinY && b.posY <= viewMaxY) {
                        int n2;
                        for (n2 = entities3.size(); n2 > 0 && b.posY < ((Angles) entities3.elementAt(n2 - 1)).posY; n2--) ;
                        entities3.insertElementAt(b, n2);
                    }
                }
                // structures
                n = buildingCells[j][i].size();
                for (int k = n - 1; k >= 0; k--) {
                    Structure s = (Structure) buildingCells[j][i].elementAt(k);
                    if (s.posX >= viewMinX && s.posX <= viewMaxX && s.posY >= viewMinY && s.posY <= viewMaxY) {
                        int n2;
                        for (n2 = entities3.size(); n2 > 0 && s.posY < ((Angles) entities3.elementAt(n2 - 1)).posY; n2--) ;
                        entities3.insertElementAt(s, n2);
                    }
                }
                // pickups / traps
                n = itemGrid[j][i].size();
                for (int k = n - 1; k >= 0; k--) {
                    Trap tr = (Trap) itemGrid[j][i].elementAt(k);
                    // Unlike the other kinds, a trap is added only when active is set.
                    if (tr.active && tr.posX >= viewMinX && tr.posX <= viewMaxX && tr.posY >= viewMinY && tr.posY <= viewMaxY) {
                        int n2;
                        for (n2 = entities3.size(); n2 > 0 && tr.posY < ((Angles) entities3.elementAt(n2 - 1)).posY; n2--) ;
                        entities3.insertElementAt(tr, n2);
                    }
                }
                // bombs
                n = lanesE[j][i].size();
                for (int k = n - 1; k >= 0; k--) {
                    Bomb b = (Bomb) lanesE[j][i].elementAt(k);
                    if (b.posX >= viewMinX && b.posX <= viewMaxX && b.posY >= viewMinY && b.posY <= viewMaxY) {
                        int n2;
                        for (n2 = entities3.size(); n2 > 0 && b.posY < ((Angles) entities3.elementAt(n2 - 1)).posY; n2--) ;
                        entities3.insertElementAt(b, n2);
                    }
                }
            }
        }
    }

    private void tickEffects(int dt) {
        // Walks backwards so that removing an expired pulse does not skip the next one.
        for (int i = effects2.size() - 1; i >= 0; i--) {
            Pulse e = (Pulse) effects2.elementAt(i);
            e.delay -= dt;
            if (e.delay <= 0) {
                effects2.removeElement(e);
                // A pulse with zone -1 only expires; the shake and the zone activation both
                // require a real zone.
                if (e.zone != -1)
                    startShake(e.effect);
                if (e.zone != -1)
                    activateFirstZone(e.zone);
            }
        }
    }

    private void buildRegions() {
        int count = 0;
        // First pass counts type-8 tiles so the array has exact size; the second pass fills it in
        // the same order.
        for (int i = 0; i < GameMap.current.layers[0][0].length; i++) {
            if (GameMap.current.layers[0][0][i].type == 8) {
                count++;
            }
        }
        this.effectSprites = new Region[count];
        int index = count ^ count;
        for (int i = 0; i < GameMap.current.layers[0][0].length; i++) {
            Tile tile;
            if ((tile = GameMap.current.layers[0][0][i]).type == 8) {
                this.effectSprites[index] = new Region();
                Region region = this.effectSprites[index];
                short left = tile.x;
                short top = tile.y;
                short width = tile.params[0];
                short height = tile.params[1];
                // Shared phase durations, filled on first use
                if (Region.durations == null) {
                    Region.durations = new byte[8];
                    // Eight phases; each value is how many SHAKE_PERIOD steps updateWorld keeps a
                    // region in that phase, so a full cycle lasts 2+20+2+1+2+20+2+1 = 50 steps.
                    Region.durations[0] = 2;
                    Region.durations[1] = 20;
                    Region.durations[2] = 2;
                    Region.durations[3] = 1;
                    Region.durations[4] = 2;
                    Region.durations[5] = 20;
                    Region.durations[6] = 2;
                    Region.durations[7] = 1;
                }
                region.ticks = 0;
                region.members = new Vector<>();
                region.left = left;
                region.top = top;
                // Bounds are inclusive tile indices: left 4 with width 3 gives right 6, covering
                // tiles 4, 5 and 6.
                region.right = (short) (left + width - 1);
                region.bottom = (short) (top + height - 1);
                index++;
            }
        }
    }

    private void assignToRegions() {
        for (int i = 0; i < this.extras.size(); i++) {
            Bomb bomb = (Bomb) this.extras.elementAt(i);
            // Shifting by 10 turns a position into a tile index, in the same units as the region
            // bounds.
            int tileX = bomb.posX >> 10;
            int tileY = bomb.posY >> 10;
            // There is no break, so a bomb inside overlapping regions joins every one of them.
            for (int k = 0; k < this.effectSprites.length; k++) {
                if (tileX >= this.effectSprites[k].left && tileX <= this.effectSprites[k].right && tileY >= this.effectSprites[k].top && tileY <= this.effectSprites[k].bottom) {
                    this.effectSprites[k].members.addElement(bomb);
                }
            }
        }
    }

    private void loadProjectiles() {
        int index = 0;
        this.animTick = 0;
        this.extras = new Vector<>();
        Tile tile;
        // Reads type-7 objects by increasing index until findObject returns null.
        while ((tile = GameMap.current.findObject(7, index)) != null) {
            Bomb bomb = new Bomb();
            bomb.category = 6;
            // Puts the bomb at the centre of its tile: tile x 3 gives 3*1024+512 = 3584.
            bomb.posX = (tile.x << 10) + 512;
            bomb.posY = (tile.y << 10) + 512;
            bomb.direction = (byte) tile.params[0];
            this.extras.addElement(bomb);
            ++index;
        }
    }

    private void loadEffectSprites(byte next, boolean fromStart) {
        // When not starting from the start, the bars begin open and close over the screen;
        // altStage changes only once updateFade sees the timer full.
        if (!fromStart) {
            targetPhase = next;
            fading = true;
            fadeTimer = 0;
            wipeWidth = 0;
            wipeHeight = 0;
            setState((byte)6);
            return;
        }
        // From the start, the screen begins fully covered (120 by 160 bars, timer at SHAKE_PERIOD)
        // and the bars only open, with altStage set at once.
        targetPhase = next;
        altStage = targetPhase;
        fadeTimer = 500;
        fading = false;
        wipeWidth = 120;
        wipeHeight = 160;
        setState((byte)6);
    }

    private void updateFade(int n) {
        if (fading) {
            fadeTimer += n;
            // The timer is clamped only in phase 1, where the wipe also turns around toward
            // opening.
            if (fadeTimer >= SHAKE_PERIOD) {
                switch (phase) {
                    case 1: {
                        fadeTimer = SHAKE_PERIOD;
                        altStage = targetPhase;
                        fading = false;
                        break;
                    }
                    case 2: {
                        // Compares the score with the last entry of the score table. If it is
                        // greater, a registry for score entry opens at (120, 160); otherwise the
                        // level and checkpoints reset and menu 1 is shown.
                        if (Player.getScore() > GameController.scores[GameController.scores.length - 1]) {
                            menuIndex = 2;
                            entities = new ObjectRegistry(null, viewport, 6);
                            entities.setX(SHAKE_BAR_MAX_WIDTH);
                            entities.setY(SHAKE_BAR_MAX_HEIGHT);
                            break;
                        }
                        currentLevel = 0;
                        resetCheckpoints();
                        GameController.getInstance().showMenu(1);
                        Platform.reset();
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            fadeTimer -= n;
            // Once the bars have fully opened, the pending state takes over.
            if (fadeTimer <= 0) {
                setState(targetPhase);
            }
        }
        // Multiplying before dividing keeps integer precision: fadeTimer 250 gives wipeWidth 60
        // and wipeHeight 80.
        wipeWidth = (short)(120 * fadeTimer / 500);
        wipeHeight = (short)(160 * fadeTimer / 500);
    }

    private static void drawFadeBars(Graphics g) {
        // Colour 0 is black. Side bars wipeWidth wide and top and bottom bars wipeHeight tall
        // close on a 240x320 area, so at 120 and 160 they meet and cover it fully.
        g.setColor(0);
        g.fillRect(0, 0, wipeWidth, 320);
        g.fillRect(240 - wipeWidth, 0, wipeWidth, 320);
        g.fillRect(0, 0, 240, wipeHeight);
        g.fillRect(0, 320 - wipeHeight, 240, wipeHeight);
    }

    private void spawnSprite(byte out) {
        if (phaseLoaded[out]) return;
        final GameController controller = GameController.getInstance();
        // The hint is marked shown only when toggleFlag is set, so with the flag off it can still
        // appear on a later call.
        if (controller.toggleFlag) {
            phaseLoaded[out] = true;
            this.openDialog(this.viewport.getText(HintTexts.ids[out]), this.viewport, false, false, false, -1, -1);
        }
    }

    private void updateWorld(int elapsed) {
        int dur = elapsed;
        this.animTick += dur;
        // Advance each region's phase and update the signals of its bombs
        if (this.animTick >= SHAKE_PERIOD) {
            // Subtracting rather than zeroing keeps the remainder: 450 + 80 = 530 takes one step
            // and leaves 30. Only one step is taken per call, even for large elapsed values.
            this.animTick -= SHAKE_PERIOD;
            for (int off = 0; off < this.effectSprites.length; ++off) {
                Region region = this.effectSprites[off];
                region.ticks++;
                // A region stays in a phase for durations[phase] steps, then moves on, wrapping
                // from phase 7 back to 0.
                if (region.ticks < Region.durations[region.phase]) continue;
                region.ticks ^= region.ticks;
                region.phase++;
                if (region.phase == 8) {
                    region.phase ^= region.phase;
                }
                for (int k = 0; k < region.members.size(); ++k) {
                    Region.cursor = (Bomb) region.members.elementAt(k);
                    // Direction 0 and 1 bombs signal 1 in phases 0 and 2 and signal 2 in phase 1.
                    // The other directions use the same pattern shifted to phases 4, 6 and 5.
                    // Every other phase gives signal 0.
                    if (Region.cursor.direction == 0 || Region.cursor.direction == 1) {
                        switch (region.phase) {
                            case 0:
                            case 2: {
                                Region.cursor.signal = 1;
                                break;
                            }
                            case 1: {
                                Region.cursor.signal = 2;
                                break;
                            }
                            default: {
                                Region.cursor.signal = 0;
                                break;
                            }
                        }
                        continue;
                    }
                    switch (region.phase) {
                        case 4:
                        case 6: {
                            Region.cursor.signal = 1;
                            break;
                        }
                        case 5: {
                            Region.cursor.signal = 2;
                            break;
                        }
                        default: {
                            Region.cursor.signal = 0;
                        }
                    }
                }
            }
        }
        // Objects and timers are updated before cars and units, so the region phases set above are
        // already current for the checks below.
        this.updateObjects(elapsed);
        this.updateTimers(elapsed);
        // Walks backwards because cars that enter are removed from the list. A car already
        // overlapping another vehicle is left waiting.
        for (int off = this.carObjects.size() - 1; off >= 0; --off) {
            Blocker car = (Blocker) this.carObjects.elementAt(off);
            if (this.findVehicleCollision(car) != null) continue;
            this.cameraX2 ^= this.cameraX2;
            this.cursorX ^= this.cursorX;
            this.cursorY2 ^= this.cursorY2;
            // Sets gridMin/Max to the cells around the point the car would occupy, which bounds
            // the obstacle scan.
            this.updateCellRange(car.aheadX, car.aheadY);
            boolean blocked = false;
            scan:
            for (int cellY = this.gridMinY; cellY <= this.gridMaxY; cellY++) {
                for (int cellX = this.gridMinX; cellX <= this.gridMaxX; cellX++) {
                    for (int k = this.buildingCells[cellX][cellY].size() - 1; k >= 0; k--) {
                        Structure s = (Structure) this.buildingCells[cellX][cellY].elementAt(k);
                        // Only solid, active structures of a type other than 11 that lie within
                        // reach plus one tile of the car's ahead point get the exact shape test.
                        if (s.solid && s.active && s.getType() != 11
                                && distance(car.aheadX, car.aheadY, s.posX, s.posY) <= car.spec.reach + 1024) {
                            // Builds a 512 by 512 square centred on the obstacle. The car's shape
                            // is tested with an offset relative to that centre.
                            this.collision.corners[0].x = s.posX + 256;
                            this.collision.corners[0].y = s.posY + 256;
                            this.collision.corners[1].x = s.posX - 256;
                            this.collision.corners[1].y = s.posY + 256;
                            this.collision.corners[2].x = s.posX - 256;
                            this.collision.corners[2].y = s.posY - 256;
                            this.collision.corners[3].x = s.posX + 256;
                            this.collision.corners[3].y = s.posY - 256;
                            if (CollisionTester.intersects(this.collision, car.shape, car.aheadX - s.posX, car.aheadY - s.posY)) {
                                blocked = true;
                                // The labelled break leaves both cell loops on the first hit.
                                break scan;
                            }
                        }
                    }
                    for (int k = this.airGrid[cellX][cellY].size() - 1; k >= 0; k--) {
                        Projectile q = (Projectile) this.airGrid[cellX][cellY].elementAt(k);
                        if (q.active && q.getType() != 1
                                && distance(car.aheadX, car.aheadY, q.posX, q.posY) <= car.spec.reach + 1024) {
                            this.collision.corners[0].x = q.posX + 256;
                            this.collision.corners[0].y = q.posY + 256;
                            this.collision.corners[1].x = q.posX - 256;
                            this.collision.corners[1].y = q.posY + 256;
                            this.collision.corners[2].x = q.posX - 256;
                            this.collision.corners[2].y = q.posY - 256;
                            this.collision.corners[3].x = q.posX + 256;
                            this.collision.corners[3].y = q.posY - 256;
                            if (CollisionTester.intersects(this.collision, car.shape, car.aheadX - q.posX, car.aheadY - q.posY)) {
                                blocked = true;
                                break scan;
                            }
                        }
                    }
                }
            }
            // A car enters only when nothing blocks it and it is outside the view box, so cars
            // never appear on screen. It then joins activeUnits and the unit bucket for its cell.
            if (!blocked && (car.posX < viewMinX || car.posX > viewMaxX || car.posY < viewMinY || car.posY > viewMaxY)) {
                this.carObjects.removeElementAt(off);
                this.activeUnits.addElement(car);
                car.updateCell();
                this.cellBuckets[car.cellX][car.cellY].addElement(car);
            }
        }
        for (int off = this.activeUnits.size() - 1; off >= 0; --off) {
            Blocker b = (Blocker) this.activeUnits.elementAt(off);
            b.tick(elapsed);
            switch (b.getState()) {
                case 1: {
                    this.updateUnit(b, elapsed);
                    break;
                }
                case 4: {
                    // A blocked path switches to state 6, but move still runs once in this tick.
                    if (!this.isPathClear(b)) {
                        b.setState((byte)6);
                    }
                    b.move(elapsed);
                    // Leaving the world bounds marks the unit with state -3.
                    if (b.posX < 0 || b.posX >= GameMap.worldWidth || b.posY < 0 || b.posY >= GameMap.worldHeight) {
                        b.setState((byte)-3);
                        break;
                    }
                    // The front point is converted to a tile for the bounds test and to a cell for
                    // the candidate list.
                    int tileX = b.front.x >> 10;
                    int tileY = b.front.y >> 10;
                    int cellX = b.front.x >> 13;
                    int cellY = b.front.y >> 13;
                    short regionIndex = -1;
                    boolean inRegion = false;
                    int k = 0;
                    while (k < this.gridTiles[cellX][cellY].size()) {
                        regionIndex = (Short) this.gridTiles[cellX][cellY].elementAt(k);
                        Region region = this.effectSprites[regionIndex];
                        if (tileX < region.left || tileX > region.right || tileY < region.top || tileY > region.bottom) {
                            k++;
                            continue;
                        }
                        // The check runs only when the unit moves into a different region.
                        // Directions 0 and 1 pass in phases 0 and 1; the other directions pass in
                        // phases 4 and 5. Otherwise the unit waits in state 7.
                        if (regionIndex != b.lightIndex) {
                            if (b.direction != 0 && b.direction != 1) {
                                if (region.phase != 5 && region.phase != 4) {
                                    b.setState((byte)7);
                                }
                            } else if (region.phase != 1 && region.phase != 0) {
                                b.setState((byte)7);
                            }
                        }
                        inRegion = true;
                        break;
                    }
                    // lightIndex is stored even after a switch to state 7, because state 7 reads
                    // that region's phase.
                    if (inRegion) {
                        b.lightIndex = regionIndex;
                    } else {
                        b.lightIndex = -1;
                    }
                    // At the end of its path, the unit takes its queued direction and returns to
                    // state 1.
                    if (b.pathStep == b.pathLength) {
                        b.direction = b.nextDirection;
                        b.setState((byte)1);
                        break;
                    }
                    break;
                }
                case 6: {
                    // Rechecks the path every 800 time units; a clear path resumes movement and
                    // resets retries.
                    if (b.stateTime < 800L) break;
                    if (this.isPathClear(b)) {
                        b.retries = 0;
                        b.resume();
                        break;
                    }
                    b.stateTime = 0L;
                    // Retries count up from 0 to 6. After that, the unit is marked -3 only if it
                    // is off screen; otherwise it keeps waiting and rechecking.
                    if (b.retries <= 5) {
                        b.retries++;
                        break;
                    }
                    if (b.posX >= viewMinX && b.posX <= viewMaxX && b.posY >= viewMinY && b.posY <= viewMaxY) break;
                    b.setState((byte)-3);
                    break;
                }
                case 7: {
                    // After at least waitTime, the unit waits for its region's passing phase: 1
                    // for directions 0 and 1, and 5 for the others.
                    if (b.stateTime < b.waitTime) break;
                    if (b.direction != 0 && b.direction != 1) {
                        if (this.effectSprites[b.lightIndex].phase != 5) break;
                        b.resume();
                        break;
                    }
                    if (this.effectSprites[b.lightIndex].phase != 1) break;
                    b.resume();
                    break;
                }
                case 8: {
                    // Holds for 20000 time units, then goes to state 10.
                    if (b.stateTime < 20000L) break;
                    b.setState((byte)10);
                    break;
                }
                case 9: {
                    if (b.stateTime >= 10000L) {
                        b.setState((byte)10);
                        break;
                    }
                    // For up to 10000 time units the unit turns and drifts, and each tick its
                    // motion gets resolved against the map and against other vehicles.
                    b.turn(elapsed);
                    b.drift(elapsed);
                    if (this.collidesWithMap(b)) {
                        int tx = CollisionTester.contacts[0].x;
                        int ty = CollisionTester.contacts[0].y;
                        if (CollisionTester.contactCount == 2) {
                            // Addition binds tighter than the shift, so with two contacts this is
                            // their midpoint: 2048 and 4096 give 3072.
                            tx = tx + CollisionTester.contacts[1].x >> 1;
                        }
                        if (CollisionTester.contactCount == 2) {
                            ty = ty + CollisionTester.contacts[1].y >> 1;
                        }
                        turnTowards(b, tx, ty);
                    } else {
                        Blocker hit;
                        // A vehicle hit applies recoil, halves the velocity, and reverses and
                        // halves the spin.
                        if ((hit = this.findVehicleCollision(b)) != null) {
                            applyRecoil(b, hit);
                            b.velocity.x >>= 1;
                            b.velocity.y >>= 1;
                            b.spinSpeed = -b.spinSpeed;
                            b.spinSpeed >>= 1;
                        } else {
                            // Motion is committed with applyMotion only when neither a map nor a
                            // vehicle collision was found.
                            this.damageNearby(b);
                            b.applyMotion();
                        }
                    }
                    // Marks, when present, follow the unit's two points.
                    if (b.markA != null) {
                        b.markA.x = b.pointA.x;
                        b.markA.y = b.pointA.y;
                    }
                    if (b.markB != null) {
                        b.markB.x = b.pointB.x;
                        b.markB.y = b.pointB.y;
                    }
                    break;
                }
                case 10: {
                    // The unit is marked -3 only once it is outside the view box, so it never
                    // disappears on screen.
                    if (b.posX >= viewMinX && b.posX <= viewMaxX && b.posY >= viewMinY && b.posY <= viewMaxY) break;
                    b.setState((byte)-3);
                    break;
                }
                case 11: {
                    // After 1300 time units the state changes to -2.
                    if (b.stateTime < 1300L) break;
                    b.setState((byte)-2);
                    break;
                }
                default:
                    break;
            }
            ((Blocker) this.activeUnits.elementAt(off)).offsetX = 0;
            ((Blocker) this.activeUnits.elementAt(off)).offsetY = 0;
            // Offsets are cleared before the unit's index is refreshed for the next frame.
            this.refreshUnitIndex((Blocker) this.activeUnits.elementAt(off));
        }
    }
}
