/*
 * Reads car and citizen stat records from two binary resources into per-type arrays, then builds
 * units and citizens from the map's object layers. Positions use 10-bit fixed point, so a tile
 * index shifted left by 10 plus 512 is that tile's centre. loadCars must run before spawnCars,
 * which indexes sprites, and loadCitizens before spawnCitizens, which indexes animations through
 * addVehicle. The class also keeps a rolling history of key presses to detect fixed entry
 * sequences that toggle flags. It tests a shot line against citizens in the grid cells around the
 * player, and turns or respawns citizens when they cross a tile centre.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene {

    /**
     * Anchor whose class loads the Cars.sse and Citizens.sse resources, so it must be set before
     * either loader runs.
     */
    private static MIDlet midlet;
    /**
     * Supplies the shot origin, damage and the cell range scanned by checkShotHit.
     */
    private static Player player;
    private static AnimatedBar config;
    private static Image background;
    private static byte phase2;
    private static int anchorX2;
    private static int anchorY2;
    private static int cursorPos;

    /**
     * Car stats per type index; a null slot means the car data for that type is skipped while
     * loading.
     */
    private Sprite[] sprites;
    /**
     * Filled by spawnCars with one Blocker per qualifying layer-4 map object.
     */
    private Vector activeUnits;
    private Vector carObjects;

    /**
     * Receives every citizen Projectile created by addVehicle.
     */
    private Vector effects;
    /**
     * Citizen stats per type index, built by createCitizenArray and filled by loadCitizens.
     */
    private Animation[] animations;
    private int spawnDelay;
    private static int elapsedTicks;
    /**
     * Passed to addEnergy whenever a citizen's hit call returns true in checkShotHit.
     */
    private int collisionSound;
    private static int elapsedTicks2;
    private static int aimTime;
    private static int areaWidth;
    private static int cityHeight;
    private static int frameCounter3;
    /**
     * Citizens bucketed by grid cell, indexed [column][row]; checkShotHit reads the cells between
     * the player's cellMin and cellMax bounds.
     */
    private Vector[][] airGrid;

    /**
     * Reads Cars.sse in two passes: fixed-size stat records, then a variable-size geometry block
     * per slot. Any exception closes the stream and returns quietly, so entries read before the
     * failure keep their values.
     */
    private void loadCars() {
        DataInputStream stream = null;
        try {
            // The header is three chars, three bytes and one short, all discarded, then the record
            // size in shorts and the car count.
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("Cars.sse"));
            stream.readChar();
            stream.readChar();
            stream.readChar();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readShort();
            short recordSize = stream.readShort();
            short carCount = stream.readShort();
            // The slot array decides which records are parsed; records for null slots are skipped,
            // not read.
            sprites = createSlots(carCount);

            for (int index = 0; index < carCount; ++index) {
                // Stat record read in file order. Each damage threshold is a truncated percentage
                // of its base: armor 10 gives armor75 7, armor50 5 and armor25 2. The four speed
                // values are shifted left 10, so 3 becomes 3072.
                if (sprites[index] != null) {
                    (sprites[index]).frontPoints = new Offset[4];
                    (sprites[index]).rearPoints = new Offset[4];
                    (sprites[index]).sidePoints = new Offset[4];

                    (sprites[index]).kind = (byte) stream.readShort();
                    (sprites[index]).armor = stream.readShort();

                    (sprites[index]).armor75 = (sprites[index]).armor * 75 / 100;
                    (sprites[index]).armor50 = (sprites[index]).armor * 50 / 100;
                    (sprites[index]).armor25 = (sprites[index]).armor * 25 / 100;
                    (sprites[index]).mass = stream.readShort();
                    (sprites[index]).acceleration = stream.readShort();
                    (sprites[index]).deceleration = stream.readShort();
                    (sprites[index]).turnSpeed = stream.readShort();
                    (sprites[index]).grip = stream.readShort();

                    // Shifted into 10-bit fixed point.
                    (sprites[index]).maxSpeed = stream.readShort() << 10;
                    (sprites[index]).maxReverse = stream.readShort() << 10;
                    (sprites[index]).boostSpeed = stream.readShort() << 10;
                    (sprites[index]).offroadSpeed = stream.readShort() << 10;

                    (sprites[index]).damage = stream.readShort();
                    (sprites[index]).fuel = stream.readShort();

                    (sprites[index]).fuel75 = (sprites[index]).fuel * 75 / 100;
                    (sprites[index]).fuel50 = (sprites[index]).fuel * 50 / 100;
                    (sprites[index]).fuel25 = (sprites[index]).fuel * 25 / 100;
                } else {
                    // recordSize counts shorts, so the byte skip is twice that; this keeps the
                    // stream aligned with the next record.
                    stream.skipBytes(recordSize << 1);
                }
            }

            // The second pass covers every slot in sprites, including null ones, because each
            // geometry block carries its own rows and columns header.
            for (int index = 0; index < sprites.length; ++index) {
                short rows = stream.readShort();
                short columns = stream.readShort();
                if (sprites[index] != null) {
                    for (int i = 0; i < 4; ++i) {
                        (sprites[index]).frontPoints[i] = new Offset(stream.readShort(),
                                stream.readShort());
                    }
                    for (int i = 0; i < 4; ++i) {
                        (sprites[index]).rearPoints[i] = new Offset(stream.readShort(),
                                stream.readShort());
                    }
                    for (int i = 0; i < 4; ++i) {
                        (sprites[index]).sidePoints[i] = new Offset(stream.readShort(),
                                stream.readShort());
                    }
                    // Two shorts are discarded. Later, hitRadiusSq and enterRadiusSq each store
                    // the read value squared and shifted right 10, so 64 becomes 4096 >> 10 = 4.
                    stream.readShort();
                    stream.readShort();
                    (sprites[index]).driverPoint = new Offset(stream.readShort(),
                            stream.readShort());
                    (sprites[index]).gunPoint = new Offset(stream.readShort(),
                            stream.readShort());
                    (sprites[index]).exitPoint = new Offset(stream.readShort(),
                            stream.readShort());
                    (sprites[index]).hitRadiusSq = stream.readShort();
                    (sprites[index]).hitRadiusSq = (sprites[index]).hitRadiusSq * (sprites[index]).hitRadiusSq >> 10;
                    stream.readShort();
                    new Offset(0, stream.readShort());
                    (sprites[index]).enterRadiusSq = stream.readShort();
                    (sprites[index]).enterRadiusSq = (sprites[index]).enterRadiusSq * (sprites[index]).enterRadiusSq >> 10;
                    (sprites[index]).frameWidth = stream.readShort();
                    (sprites[index]).frameHeight = stream.readShort();
                } else {
                    // A skipped geometry block is rows times columns shorts, hence the byte count
                    // shifted left by 1.
                    stream.skipBytes(rows * columns << 1);
                }
            }
            stream.close();
        } catch (Exception ignored) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored2) {
                }
            }
            return;
        }
    }

    /**
     * Walks map layer 4 by increasing index until get returns null. Each object whose params[3] is
     * not 2 gets a Blocker, using params[0] as the car type and params[1] and params[3] as further
     * init arguments. The Blocker is placed at the tile centre: tileX 5 gives (5 << 10) + 512 =
     * 5632.
     */
    private void spawnCars() {
        int index = 0;
        activeUnits = new Vector();
        // carObjects is only reset to empty here.
        carObjects = new Vector();

        Tile tile;
        while ((tile = GameMap.objects.get(4, index)) != null) {
            if (tile.params[3] != 2) {
                Blocker blocker;
                (blocker = new Blocker()).init(sprites[tile.params[0]],
                        (tile.tileX << 10) + 512, (tile.tileY << 10) + 512,
                        tile.params[1], (byte) tile.params[3]);

                activeUnits.addElement(blocker);
            }
            index++;
        }
    }

    /**
     * Seven-key prefix that must fill keyHistory slots 0 to 6 before any code in slots 7 to 10 is
     * checked.
     */
    private int[] cheatSequenceA = new int[] {
        Platform.keyCode(9), Platform.keyCode(7), Platform.keyCode(11),
                Platform.keyCode(9), Platform.keyCode(12), Platform.keyCode(13),
                Platform.keyCode(7)
    };

    /**
     * Four-key code that toggles chasing when it follows the prefix.
     */
    private int[] cheatSequenceB = new int[] {
        Platform.keyCode(9), Platform.keyCode(11), Platform.keyCode(11),
                Platform.keyCode(11)
    };

    /**
     * Four-key code that toggles musicMuted when it follows the prefix.
     */
    private int[] buildCosts = new int[] {
        Platform.keyCode(7), Platform.keyCode(11), Platform.keyCode(11),
                Platform.keyCode(11)
    };

    // The most recent key codes, newest last.
    private int[] keyHistory = new int[] {
        Platform.keyCode(0), Platform.keyCode(0),
                Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0),
                Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0),
                Platform.keyCode(0), Platform.keyCode(0), Platform.keyCode(0),
                Platform.keyCode(0)
    };

    /**
     * Last new key code seen; set to -1 when no new code is reported, so a later report of the
     * same key counts as a fresh press.
     */
    private int lastKeyCode2 = -1;

    /**
     * Set when an entry of cheatSequences matches; cheatIndex2 records which one.
     */
    private boolean paused2 = false;

    private byte cheatIndex2;

    /**
     * Set to 1000 by either toggle and counted down by delta on each updateCheats call while
     * positive.
     */
    private short cheatTimer2;

    private static boolean keyPressed = false;

    private static boolean chasing = false;

    static boolean musicMuted = false;

    /**
     * Takes the new value of whichever flag was toggled last.
     */
    private boolean dirty;

    /**
     * On each new key press the code goes into the last history slot. If that key is keyCode(18),
     * slots 0 to 6 must equal cheatSequenceA, and each code list is then compared from slot 7. A
     * full entry is therefore 7 prefix keys, 4 code keys and the terminator, 12 presses in all.
     * The history then shifts left by one.
     */
    private void updateCheats(int delta) {
        // Cleared first; it ends true only if a sequence entry matched or, when no new key
        // arrived, Platform.isPressed(0) holds.
        keyPressed = false;
        if (cheatTimer2 > 0) {
            cheatTimer2 -= delta;
        }

        if (Platform.hasKey()) {
            // A zero code or a repeat of lastKeyCode2 takes the else branch and clears
            // lastKeyCode2.
            if (lastKeyCode2 != Platform.getKey()
                    && Platform.getKey() != 0) {
                lastKeyCode2 = Platform.getKey();
                keyPressed = true;
            } else {
                lastKeyCode2 = -1;
            }
        }

        if (keyPressed) {
            keyHistory[keyHistory.length - 1] = lastKeyCode2;
            keyPressed = false;

            if (lastKeyCode2 == Platform.keyCode(18)) {
                // With 12 history slots and a 7-key prefix, start is 12 - 1 - 4 - 7 = 0, and the
                // loop compares slots 0 to 6.
                int start = keyHistory.length - 1
                        - 4 - cheatSequenceA.length;
                int prefixMatches = 1;

                for (int i = 0, j = start; j < keyHistory.length - 1 - 4; ++j) {
                    if (keyHistory[j] != cheatSequenceA[i]) {
                        prefixMatches = 0;
                        break;
                    }
                    i++;
                }

                if (prefixMatches != 0) {
                    // The first mismatching key breaks the inner loop. When several entries match,
                    // the last one sets cheatIndex2.
                    for (int seq = 0; seq < cheatSequences.length; ++seq) {
                        int pos = keyHistory.length - 5;

                        for (int k = 0; k < cheatSequences[seq].length; ++k) {
                            if (keyHistory[pos] == cheatSequences[seq][k]) {
                                if (k == cheatSequences[seq].length - 1) {
                                    keyPressed = true;
                                    paused2 = true;
                                    cheatIndex2 = (byte) seq;

                                    setBackdropColor(16777215);
                                    Platform.vibrate();
                                }
                            } else if (keyHistory[pos] != cheatSequences[seq][k]) {
                                break;
                            }
                            pos++;
                        }
                    }

                    int pos = keyHistory.length - 5;

                    for (int k = 0; k < cheatSequenceB.length; ++k) {
                        if (keyHistory[pos] == cheatSequenceB[k]) {
                            if (k == cheatSequenceB.length - 1) {
                                // Toggling requires all four of slots 7 to 10 to match, because
                                // the flag flips only at the final key.
                                chasing = (dirty = !chasing);

                                cheatTimer2 = 1000;

                                setBackdropColor(16777215);
                                Platform.vibrate();
                            }
                        } else if (keyHistory[pos] != cheatSequenceB[k]) {
                            break;
                        }
                        pos++;
                    }

                    int pos2 = keyHistory.length - 5;

                    for (int l = 0; l < buildCosts.length; ++l) {
                        if (keyHistory[pos2] == buildCosts[l]) {
                            if (l == buildCosts.length - 1) {
                                musicMuted = (dirty = !musicMuted);

                                cheatTimer2 = 1000;

                                setBackdropColor(16777215);
                                Platform.vibrate();
                            }
                        } else if (keyHistory[pos2] != buildCosts[l]) {
                            break;
                        }
                        pos2++;
                    }
                }
            }

            // Shifting drops slot 0 and frees the last slot for the next press; the last slot
            // keeps its old value until it is overwritten.
            for (int i = 0; i < keyHistory.length - 1; ++i) {
                keyHistory[i] = keyHistory[i + 1];
            }
            return;
        }

        if (Platform.isPressed(0)) {
            keyPressed = true;
        }
    }

    /**
     * Creates an Animation only for the type indices named by layer-2 objects. If layer 3 has any
     * object, every slot is filled, because those citizens pick a random type through addVehicle.
     */
    private static Animation[] createCitizenArray(int count) {
        Animation[] array = new Animation[count];

        for (int i = 0; i < count; ++i) {
            array[i] = null;
        }

        int index = 0;
        Tile tile;
        while ((tile = GameMap.objects.get(2, index++)) != null) {
            if (array[tile.params[0]] == null) {
                array[tile.params[0]] = new Animation();
            }
        }

        if ((tile = GameMap.objects.get(3, 0)) != null) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i] == null) {
                    array[i] = new Animation();
                }
            }
        }
        return array;
    }

    /**
     * Reads Citizens.sse with the same header layout as Cars.sse. Durations are multiplied by
     * 1000, so 3 becomes 3000. sightRadiusSq is squared then shifted right 10, so 32 gives 1024 >>
     * 10 = 1. Records for null slots are skipped as recordSize shorts, and any exception closes
     * the stream and returns.
     */
    private void loadCitizens() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(midlet.getClass().getResourceAsStream("Citizens.sse"));
            stream.readChar();
            stream.readChar();
            stream.readChar();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readShort();
            short recordSize = stream.readShort();
            short citizenCount = stream.readShort();
            animations = createCitizenArray(citizenCount);

            for (int index = 0; index < citizenCount; ++index) {
                if (animations[index] != null) {
                    animations[index].kind = (byte) stream.readShort();
                    animations[index].frameWidth = stream.readShort();
                    animations[index].frameHeight = stream.readShort();
                    stream.readShort();
                    animations[index].walkTime = stream.readShort() * 1000;
                    animations[index].idleTime = stream.readShort() * 1000;
                    animations[index].runTime = stream.readShort() * 1000;
                    animations[index].panicTime = stream.readShort() * 1000;
                    animations[index].deathTime = stream.readShort() * 1000;
                    animations[index].respawnTime = stream.readShort() * 1000;
                    animations[index].sightRadiusSq = stream.readShort();
                    animations[index].sightRadiusSq = animations[index].sightRadiusSq
                            * animations[index].sightRadiusSq >> 10;
                    animations[index].speed = stream.readShort();
                    animations[index].health = stream.readShort();
                } else {
                    stream.skipBytes(recordSize << 1);
                }
            }
            stream.close();
        } catch (Exception ignored) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored2) {
                }
            }
            return;
        }
    }

    /**
     * A negative typeIndex picks a random loaded type, and typeIndex is stored so respawnCitizen
     * repeats the same choice rule.
     */
    private Projectile addVehicle(int tileX, int tileY, byte typeIndex,
            byte mode, byte direction) {
        Projectile projectile = new Projectile();
        projectile.layer = 3;

        if (typeIndex >= 0) {
            projectile.type = animations[typeIndex];
        } else {
            projectile.type = animations[ResourceChecker.randomRange(0,
                    animations.length - 1)];
        }
        projectile.typeIndex = typeIndex;
        // prevX and prevY start equal to the position, so updateCitizenTurn sees no tile-centre
        // crossing before the first move.
        projectile.x = (projectile.prevX = (tileX << 10) + 512);
        projectile.y = (projectile.prevY = (tileY << 10) + 512);
        projectile.homeX = (short) tileX;
        projectile.homeY = (short) tileY;
        projectile.active = true;
        projectile.direction = direction;
        projectile.startDirection = direction;

        projectile.setMode(mode);
        effects.addElement(projectile);
        return projectile;
    }

    /**
     * A citizen with non-negative home coordinates is moved back to its home tile centre. It gets
     * a fresh type if its typeIndex is negative, regains its start direction and is reset to mode
     * 0. Otherwise it is put into mode -2.
     */
    private void respawnCitizen(Projectile projectile) {
        if (projectile.homeX >= 0 && projectile.homeY >= 0) {
            projectile.x = (projectile.prevX = (projectile.homeX << 10) + 512);
            projectile.y = (projectile.prevY = (projectile.homeY << 10) + 512);
            if (projectile.typeIndex >= 0) {
                projectile.type = animations[projectile.typeIndex];
            } else {
                projectile.type = animations[ResourceChecker.randomRange(0,
                        animations.length - 1)];
            }
            projectile.direction = projectile.startDirection;
            projectile.reset();
            projectile.setMode((byte) 0);
        } else {
            projectile.setMode((byte) -2);
        }
    }

    /**
     * Layer-2 objects give the type, mode and direction in params[0] to params[2]. Layer-3 objects
     * spawn a random type in mode 0, with the direction in params[0].
     */
    private void spawnCitizens() {
        int index = 0;

        Tile tile;
        while ((tile = GameMap.objects.get(2, index)) != null) {
            this.addVehicle(tile.tileX, tile.tileY,
                    (byte) tile.params[0],
                    (byte) tile.params[1],
                    Angles.toDirection((byte) tile.params[2], (byte) 0));
            index++;
        }

        // XOR of a value with itself resets the index to 0 for the second layer walk.
        index = index ^ index;
        while ((tile = GameMap.objects.get(3, index)) != null) {
            this.addVehicle(tile.tileX, tile.tileY, (byte) -1,
                    (byte) 0,
                    Angles.toDirection((byte) tile.params[0], (byte) 0));
            index++;
        }
    }

    // Checks the line from the player to (targetX, targetY) against nearby citizens.
    private boolean checkShotHit(int targetX, int targetY) {
        // Never changes, so the method returns false when no citizen is struck.
        boolean found = false;

        // A vertical shot only checks that the player's x lies inside a citizen's box of plus or
        // minus 256 (a quarter tile) and that either endpoint's y lies inside it.
        if (player.x == targetX) {
            for (int i = player.cellMinY; i <= player.cellMaxY; ++i) {
                for (int j = player.cellMinX; j <= player.cellMaxX; ++j) {
                    // Cell vectors are scanned from the last element down, and the first
                    // qualifying citizen ends the search.
                    for (int k = airGrid[j][i].size() - 1; k >= 0; --k) {
                        Projectile projectile;
                        if ((projectile = (Projectile) airGrid[j][i]
                                .elementAt(k)).getMode() != 1
                                && (player.y >= projectile.y - 256 && player.y <= projectile.y
                                        + 256 || targetY >= projectile.y - 256 && targetY <= projectile.y + 256)
                                && player.x >= projectile.x - 256 && player.x <= projectile.x + 256) {
                            // The shot counts as stopped whether or not hit returns true;
                            // addEnergy runs only on true.
                            if (projectile.hit(player.getDamage())) {
                                this.addEnergy(collisionSound, true);
                            }
                            return true;
                        }
                    }
                }
            }
        } else {
            // Slope is dy/dx in 10-bit fixed point. For player (4096, 2048) and target (2048,
            // 1024), slope = (1024 << 10) / 2048 = 512, which is 0.5.
            int slope = (player.y - targetY << 10) / (player.x - targetX);
            // The left endpoint is the anchor for the line, either the target or the player;
            // citizens wholly outside the shot's x span are skipped.
            if (player.x > targetX) {
                for (int l = player.cellMinY; l <= player.cellMaxY; ++l) {
                    for (int col = player.cellMinX; col <= player.cellMaxX; ++col) {
                        for (int k = airGrid[col][l].size() - 1; k >= 0; --k) {
                            Projectile projectile2;
                            if ((projectile2 = (Projectile) airGrid[col][l]
                                    .elementAt(k)).getMode() == 1 || projectile2.x + 256 < targetX
                                    || projectile2.x - 256 > player.x) {
                                continue;
                            }
                            // Line y is evaluated at the box's left and right edges, with the
                            // distance cut to whole tiles by the shift. With the example above and
                            // a citizen at x 3072, y 1536, leftY is 0 + 1024 and rightY is 512 +
                            // 1024 = 1536. rightY lies in 1280 to 1792, so it is a hit.
                            int leftOffset = slope * (projectile2.x - 256 - targetX >> 10);
                            int rightOffset = slope * (projectile2.x + 256 - targetX >> 10);
                            final int leftY = leftOffset + targetY;
                            final int rightY = rightOffset + targetY;
                            // A citizen is missed only when both edge values fall outside its
                            // vertical range.
                            if ((leftY < projectile2.y - 256 || leftY > projectile2.y + 256)
                                    && (rightY < projectile2.y - 256 || rightY > projectile2.y + 256)) {
                                continue;
                            }
                            if (projectile2.hit(player
                                    .getDamage())) {
                                addEnergy(collisionSound, true);
                            }
                            return true;
                        }
                    }
                }
            } else {
                // Same test as the other branch, but anchored at the player because the player is
                // on the left.
                for (int i2 = player.cellMinY; i2 <= player.cellMaxY; ++i2) {
                    for (int j2 = player.cellMinX; j2 <= player.cellMaxX; ++j2) {
                        for (int k2 = airGrid[j2][i2].size() - 1; k2 >= 0; --k2) {
                            Projectile projectile3;
                            if ((projectile3 = (Projectile) airGrid[j2][i2]
                                    .elementAt(k2)).getMode() == 1 || projectile3.x + 256 < player.x
                                    || projectile3.x - 256 > targetX) {
                                continue;
                            }
                            final int leftOffset = slope * (projectile3.x - 256 - player.x >> 10);
                            final int rightOffset = slope * (projectile3.x + 256 - player.x >> 10);
                            final int leftY = leftOffset + player.y;
                            final int rightY = rightOffset + player.y;
                            if ((leftY < projectile3.y - 256 || leftY > projectile3.y + 256)
                                    && (rightY < projectile3.y - 256 || rightY > projectile3.y + 256)) {
                                continue;
                            }
                            if (projectile3.hit(player
                                    .getDamage())) {
                                addEnergy(collisionSound, true);
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return found;
    }

    // When a citizen crosses the centre of a tile, applies the map object found there.
    private void updateCitizenTurn(Projectile projectile) {
        Tile tile;
        switch (projectile.direction) {
            case 0: {
                if ((projectile.x & 0x3FF) > 512
                        && (projectile.prevX & 0x3FF) <= 512
                        && (tile = GameMap.objectAt(projectile.x,
                                projectile.y)) != null) {
                    // Kind 1 respawns the citizen with a chance of params[0] percent, so 30 means
                    // a roll of 1 to 30 out of 1 to 100; kind 0 hands the tile to followTile.
                    if (tile.kind == 1) {
                        if (ResourceChecker.randomRange(1, 100) <= tile.params[0]) {
                            this.respawnCitizen(projectile);
                        }
                        return;
                    }
                    if (tile.kind == 0) {
                        projectile.followTile(tile);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 1: {
                if ((projectile.x & 0x3FF) < 512
                        && (projectile.prevX & 0x3FF) >= 512
                        && (tile = GameMap.objectAt(projectile.x,
                                projectile.y)) != null) {
                    if (tile.kind == 1) {
                        if (ResourceChecker.randomRange(1, 100) <= tile.params[0]) {
                            this.respawnCitizen(projectile);
                        }
                        return;
                    }
                    if (tile.kind == 0) {
                        projectile.followTile(tile);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 2: {
                if ((projectile.y & 0x3FF) > 512
                        && (projectile.prevY & 0x3FF) <= 512
                        && (tile = GameMap.objectAt(projectile.x,
                                projectile.y)) != null) {
                    if (tile.kind == 1) {
                        if (ResourceChecker.randomRange(1, 100) <= tile.params[0]) {
                            this.respawnCitizen(projectile);
                        }
                        return;
                    }
                    if (tile.kind == 0) {
                        projectile.followTile(tile);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 3: {
                if ((projectile.y & 0x3FF) < 512
                        && (projectile.prevY & 0x3FF) >= 512
                        && (tile = GameMap.objectAt(projectile.x,
                                projectile.y)) != null) {
                    if (tile.kind == 1) {
                        if (ResourceChecker.randomRange(1, 100) <= tile.params[0]) {
                            this.respawnCitizen(projectile);
                        }
                        return;
                    }
                    if (tile.kind == 0) {
                        projectile.followTile(tile);
                    }
                }
            }
            // Any other direction leaves the citizen unchanged.
            default:
                break;
        }
    }

}
