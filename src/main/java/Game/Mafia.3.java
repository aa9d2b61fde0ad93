/*
 * Runs the car and pedestrian simulation and cheat-key handling for a level. Car and citizen type
 * tables are read from "Cars.sse" and "Citizens.sse", but only for types that the map's spawn
 * triggers refer to. Cars are then created from type-4 triggers. Each frame, carsUpdate first
 * releases queued cars, then steps each car through its numeric state machine in carUpdate, then
 * files it into the spatialZonesCars grid through carWorldAssign. The painting and visibility
 * checks read the grid together with the static fixed-point border fields, in which 1024 equals
 * one map tile.
 */
package Game;
import TorbeRix.C;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Positions, radii and speeds whose names end in F or Qf are fixed-point values with 10 fractional
 * bits, which is why the code shifts by 10 and adds 512 (half a unit) throughout.
 */
public final class Mafia implements Game_2
{
    private static MIDlet midlet;
    private static Camera camera;
    private CarType[] carTypes;
    /**
     * Cars that are active in the simulation; carWorldAssign removes entries when a car reaches
     * state -2 or -3.
     */
    private Vector cars;
    /**
     * Cars kept out of the simulation until carsUpdate finds a free spot for them outside the
     * visible border.
     */
    private Vector carsWaitingForSpawn;
    /**
     * Seven-key prefix that every cheat must start with; its length and the 4-key suffixes must
     * add up to cheatCodeCurrent.length - 1 for the index arithmetic in cheatUpdate to line up.
     */
    int[] cheatCodeBase = {
            C.getKey(9),
            C.getKey(7),
            C.getKey(11),
            C.getKey(9),
            C.getKey(12),
            C.getKey(13),
            C.getKey(7)
    };
    int[] cheatCodeImmo = {
            C.getKey(9),
            C.getKey(11),
            C.getKey(11),
            C.getKey(11)
    };
    int[] cheatCodeAmmo = {
            C.getKey(7),
            C.getKey(11),
            C.getKey(11),
            C.getKey(11)
    };
    /**
     * Sliding history of the last 12 distinct key presses: 7 prefix keys, 4 code keys, then the
     * confirming key in the final slot.
     */
    int[] cheatCodeCurrent = {
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
            C.getKey(0),
    };
    /**
     * Holds -1 when no key is remembered, so the same key can register again after it.
     */
    private int cheatCodeLastKeyPressed = -1;
    private boolean cheatIsLevelSkip = false;
    private byte cheatLevelNumber;
    /**
     * Countdown in the same time units as deltaTimeF; set to 1000 whenever a toggle cheat fires.
     */
    private short cheatShowTime;


    /**
     * Reset to false at the start of each cheatUpdate, so it reports only the current call's
     * result.
     */
    private static boolean cheatCodeFlag = false;

    private static boolean cheatCodeImmortalFlag = false;
    static boolean cheatCodeAmmoFlag = false;
    /**
     * Copy of the value a toggle cheat was switched to, kept so it can be shown while
     * cheatShowTime is positive.
     */
    private boolean cheatCodeTextSwitchStatus;

    private Vector citizens;
    private CitizenType[] citizenTypes;

    private static byte levelCurrent;

    /**
     * Grid of buckets indexed by a car's shX and shY; every simulated car must sit in exactly the
     * bucket of its current indices, or it will be missed by the grid scans.
     */
    private Vector[][] spatialZonesCars;
    /**
     * World-space rectangle counted as on screen; cars are spawned and retired only outside it.
     */
    private static int spritesDisplayBorderLeftF;
    private static int spritesDisplayBorderRightF;
    private static int spritesDisplayBorderTopF;
    private static int spritesDisplayBorderBottomF;
    /**
     * Range of grid cells that covers the screen, inclusive on both ends, scanned when painting.
     */
    private static int spritesDisplaySpatialZoneVisibleLeft;
    private static int spritesDisplaySpatialZoneVisibleRight;
    private static int spritesDisplaySpatialZoneVisibleTop;
    private static int spritesDisplaySpatialZoneVisibleBottom;
    private TrafficControlZone[] trafficControlZones;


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
            if (C.getAction(0) == true) {
                cheatCodeFlag = true;
            }
        }
    }

    private void citizensInit() {
        citizens = new Vector();
    }

    /**
     * Same rule as for cars, using type-2 spawn triggers; a type-3 trigger anywhere makes every
     * citizen type load.
     */
    private CitizenType[] citizensDetermineAppearance(int citizensNumber) {
        CitizenType[] citizensTypes = new CitizenType[citizensNumber];
        for (int i = 0; i < citizensNumber; i++) citizensTypes[i] = null;

        int i1 = 0;
        Trigger trigger;
        while ((trigger = Map.layerTriggersSpawn.getTriggerByType(2, i1++)) != null) {
            if (citizensTypes[trigger.params[0]] == null) citizensTypes[trigger.params[0]] = new CitizenType();
        }

        // ALL CITIZEN TYPES ARE LOADED WHEN A TRIGGER OF TYPE 3 EXISTS
        if (Map.layerTriggersSpawn.getTriggerByType(3, 0) != null) {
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

}
