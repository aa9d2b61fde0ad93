/*
 * Runs part of the gameplay scene's per-frame logic: damage to the player on foot or in a vehicle,
 * taking over a vehicle (tryMove, then beginTransition), stepping back out (attemptStep), item
 * pickup from spatial buckets, scripted map markers, stepwise sliding against walls, debris setup
 * and saving progress. The methods share static scene state (player, camera, phase and state, the
 * camX and frameCounter2 offsets, cellWidth and bonusTimer2) and change it directly. In the
 * vehicle transitions the player and camera positions are updated before setPhase, setState or
 * startFade is called.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Most scene state is static, so these helpers share one player, map and camera. Instance fields
 * hold per-scene collections such as markers, floating effects, item buckets and the debris
 * arrays.
 */
public final class GameScene {
    private static MIDlet midlet;
    private static Player player;
    private static GameMap level;
    private static ImageSheet audio;
    private static AnimatedBar config;
    private static Image background;
    private TextSheet viewport;
    private static Quota activeShop;
    private static byte phase;
    private static byte state;
    private static long elapsedTime;
    private static Camera camera;
    private static byte phase2;
    private static byte prevPhase;
    private static int camX;
    private static int frameCounter2;
    private static int cellWidth;
    private static int bonusTimer2;
    private static int anchorX2;
    private static int anchorY2;
    private boolean paused;
    private int dmgFlashTimer;
    private Sprite[] sprites;
    /**
     * Read from Platform once per scene object, when the field initialisers run at construction.
     */
    private int[] buildCosts = {Platform.readInt(7), Platform.readInt(11), Platform.readInt(11), Platform.readInt(11)};
    /**
     * While true, updateInteraction still resets borderTimer and may spawn a hit marker, but it
     * applies no damage.
     */
    private static boolean chasing = false;
    private CollisionTester collision;
    private int cursorX;
    private int cursorY2;
    private boolean collided;
    private Conversation[] animations2;
    private static int animIndex;
    private static int cameraX2;
    private static int cameraY2;
    private int exitX;
    private int collisionSound;
    private int collisionTensility;
    private int exitDelay;
    private int spawnY;
    /**
     * Scripted trigger areas, scanned by updateMarkers.
     */
    private Vector markers;
    private static ImageSheet fontImage;
    private static int borderTimer = 0;
    /**
     * Receives the FloatingText created on each item pickup.
     */
    private Vector bullets;
    private static byte currentLevel;
    private static int elapsedTicks2;
    private static int spawnDelay;
    /**
     * debrisX, debrisY and debrisLife are parallel arrays that share one index; initDebris
     * allocates 384 slots and resetDebris refills one slot.
     */
    private int[] debrisX;
    private int[] debrisY;
    private int[] debrisLife;
    private static int quakeCenterX;
    private static int quakeCenterY;
    private ShopEntry[] enemyTypes;
    private static int shakeMapX;
    /**
     * Grid indexed by an entity's cellX and cellY; tryMove adds each ejected driver to its cell.
     */
    private Vector[][] airGrid;
    /**
     * Item lists indexed by world position shifted right by 13, so each bucket covers 8192 by 8192
     * units.
     */
    private Vector[][] buckets;
    /**
     * Written to the save record in index order, one boolean per entry.
     */
    private boolean[] phaseLoaded;

    /**
     * Returns true only when chasing is false and player.takeDamage reports the hit as fatal;
     * every other path returns false.
     */
    private boolean updateInteraction(int damage) {
        // Reset on every call, whether or not any damage is applied.
        borderTimer = 200;
        // In a vehicle, the impact marker is placed at a random point within the vehicle's
        // view-box corners, scaled by its speed and with y projected as the vehicle does.
        if (player.collided) {
            Offset offset;
            (offset = new Offset()).x = ResourceChecker.randomBetween(player.blocker.viewBox.corners[1].x, player.blocker.viewBox.corners[0].x);
            offset.y = ResourceChecker.randomBetween(player.blocker.viewBox.corners[2].y, player.blocker.viewBox.corners[0].y);
            offset.scale(player.blocker.speed);
            offset.y = player.blocker.projectY(offset.y);
            spawnMarker(player.x + offset.x, player.y + offset.y, (byte) 7);
        }
        if (!chasing) {
            if (player.takeDamage(damage)) {
                if (player.collided) {
                    // The two phase markers are created at most once each, because both are
                    // guarded by null checks. One goes at the player and one at the vehicle's
                    // target.
                    if (player.blocker.phaseMarker == null) {
                        player.blocker.phaseMarker = spawnMarker(player.x, player.y, (byte) 1);
                    }
                    if (player.blocker.cheatMarker == null) {
                        player.blocker.cheatMarker = spawnMarker(player.blocker.targetPos.x, player.blocker.targetPos.y, (byte) 1);
                    }
                    player.blocker.destroy();
                    // The score grows with vehicle speed: speed 5120 shifted right by 10 adds 5.
                    addScore((short) (player.blocker.speed >> 10));
                    startFlash(16777215);
                    playSoundEffect((byte) 12);
                    startShake(500);
                } else {
                    startFlash(8388608);
                    playSoundEffect((byte) 3);
                }
                // XOR of a value with itself is always zero, so this clears cellWidth.
                cellWidth ^= cellWidth;
                bonusTimer2 = -2560;
                return true;
            }
            // A hit that is not fatal still damages the vehicle. Once its health falls to the
            // smoke threshold, the same once-only markers as on destruction are spawned.
            if (player.collided) {
                player.blocker.applyHit();
                if (player.blocker.health <= player.blocker.viewBox.smokeThreshold) {
                    if (player.blocker.phaseMarker == null) {
                        player.blocker.phaseMarker = spawnMarker(player.x, player.y, (byte) 1);
                    }
                    if (player.blocker.cheatMarker == null) {
                        player.blocker.cheatMarker = spawnMarker(player.blocker.targetPos.x, player.blocker.targetPos.y, (byte) 1);
                    }
                }
            }
        }
        return false;
    }

    /**
     * EndY is stored on the player. When _deferFade is true, the state change is left to a fade
     * with id 2; otherwise state 2 is set at once. tryMove always passes false.
     */
    private void beginTransition(boolean EndY, boolean _deferFade) {
        // The stat is counted only when the vehicle had not been hijacked already.
        if (!player.blocker.hijacked) {
            player.addStat(6, 1);
        }
        player.endY = EndY;
        player.blocker.occupy();
        player.onFoot = false;
        player.collided = true;
        // The camera jumps to the vehicle. camX and frameCounter2 take in the player-to-vehicle
        // displacement; attemptStep applies the reverse displacement.
        camera.x = player.blocker.x;
        camera.y = player.blocker.y;
        camX += player.x - player.blocker.x;
        frameCounter2 += player.y - player.blocker.y;
        cellWidth ^= cellWidth;
        bonusTimer2 ^= bonusTimer2;
        setPhase((byte) 1);
        if (_deferFade) {
            startFade((byte) 2, false);
            return;
        }
        setState((byte) 2);
    }

    /**
     * Takes the vehicle only if its rotated corner box is clear. If it is not clear, the method
     * returns and nothing changes except the collision globals.
     */
    private void tryMove(boolean EndY) {
        Blocker entity = player.blocker;
        int minX;
        // Min and max over the four corner vertices give the axis-aligned box used for the edge
        // and tile tests.
        if ((minX = entity.cornerOffsets.vertices[0].x) > entity.cornerOffsets.vertices[1].x) {
            minX = entity.cornerOffsets.vertices[1].x;
        }
        if (minX > entity.cornerOffsets.vertices[2].x) {
            minX = entity.cornerOffsets.vertices[2].x;
        }
        if (minX > entity.cornerOffsets.vertices[3].x) {
            minX = entity.cornerOffsets.vertices[3].x;
        }
        int maxX;
        if ((maxX = entity.cornerOffsets.vertices[0].x) < entity.cornerOffsets.vertices[1].x) {
            maxX = entity.cornerOffsets.vertices[1].x;
        }
        if (maxX < entity.cornerOffsets.vertices[2].x) {
            maxX = entity.cornerOffsets.vertices[2].x;
        }
        if (maxX < entity.cornerOffsets.vertices[3].x) {
            maxX = entity.cornerOffsets.vertices[3].x;
        }
        int minY;
        if ((minY = entity.cornerOffsets.vertices[0].y) > entity.cornerOffsets.vertices[1].y) {
            minY = entity.cornerOffsets.vertices[1].y;
        }
        if (minY > entity.cornerOffsets.vertices[2].y) {
            minY = entity.cornerOffsets.vertices[2].y;
        }
        if (minY > entity.cornerOffsets.vertices[3].y) {
            minY = entity.cornerOffsets.vertices[3].y;
        }
        int maxY;
        if ((maxY = entity.cornerOffsets.vertices[0].y) < entity.cornerOffsets.vertices[1].y) {
            maxY = entity.cornerOffsets.vertices[1].y;
        }
        if (maxY < entity.cornerOffsets.vertices[2].y) {
            maxY = entity.cornerOffsets.vertices[2].y;
        }
        if (maxY < entity.cornerOffsets.vertices[3].y) {
            maxY = entity.cornerOffsets.vertices[3].y;
        }
        // The vehicle is blocked when a corner leaves the map or it overlaps a solid tile.
        boolean blocked;
        check:
        {
            // For a box leaving the map, the single contact point takes the extreme coordinate and
            // the other coordinate of a corner that reaches it; if two corners tie, the later one
            // wins.
            if (minX < 0) {
                CollisionTester.contactCount = 1;
                CollisionTester.contacts[0].x = minX;
                for (int corner = 0; corner < 4; ++corner) {
                    if (entity.cornerOffsets.vertices[corner].x == minX) {
                        CollisionTester.contacts[0].y = entity.cornerOffsets.vertices[corner].y;
                    }
                }
                collided = true;
                blocked = true;
            } else if (maxX >= GameMap.width) {
                CollisionTester.contactCount = 1;
                CollisionTester.contacts[0].x = maxX;
                for (int corner = 0; corner < 4; ++corner) {
                    if (entity.cornerOffsets.vertices[corner].x == maxX) {
                        CollisionTester.contacts[0].y = entity.cornerOffsets.vertices[corner].y;
                    }
                }
                collided = true;
                blocked = true;
            } else if (minY < 0) {
                CollisionTester.contactCount = 1;
                CollisionTester.contacts[0].y = minY;
                for (int corner = 0; corner < 4; ++corner) {
                    if (entity.cornerOffsets.vertices[corner].y == minY) {
                        CollisionTester.contacts[0].x = entity.cornerOffsets.vertices[corner].x;
                    }
                }
                collided = true;
                blocked = true;
            } else if (maxY >= GameMap.height) {
                CollisionTester.contactCount = 1;
                CollisionTester.contacts[0].y = maxY;
                for (int corner = 0; corner < 4; ++corner) {
                    if (entity.cornerOffsets.vertices[corner].y == maxY) {
                        CollisionTester.contacts[0].x = entity.cornerOffsets.vertices[corner].x;
                    }
                }
                collided = true;
                blocked = true;
            } else {
                // collided marks only map-edge contacts; a solid-tile hit below still leaves it
                // false.
                collided = false;
                // Collision cells are 512 units wide: x = 5000 gives column 9.
                int firstCol = minX >> 9;
                int lastCol = maxX >> 9;
                int firstRow = minY >> 9;
                int lastRow = maxY >> 9;
                for (int row = firstRow; row <= lastRow; ++row) {
                    for (int col = firstCol; col <= lastCol; ++col) {
                        // Sixteen cells form a map sector: column 37 lies in sector 2 at local
                        // column 5, from 37 >> 4 and 37 & 0xf.
                        byte sector = GameMap.sectorTypes[col >> 4][row >> 4];
                        byte variant = GameMap.sectorVariants[col >> 4][row >> 4];
                        // A sector variant with a null mask has no solid cells.
                        if (GameMap.tileSet.solidMasks[sector][variant] != null && GameMap.tileSet.solidMasks[sector][variant][col & 0xf][row & 0xf]) {
                            int left = col << 9;
                            int top = row << 9;
                            // The four vertices outline the 512-unit cell and are passed to
                            // intersects with the vehicle origin made relative to the cell's
                            // top-left corner.
                            collision.vertices[0].x = (left + 512);
                            collision.vertices[0].y = (top + 512);
                            collision.vertices[1].x = left;
                            collision.vertices[1].y = (top + 512);
                            collision.vertices[2].x = left;
                            collision.vertices[2].y = top;
                            collision.vertices[3].x = (left + 512);
                            collision.vertices[3].y = top;
                            if (CollisionTester.intersects(entity.cornerOffsets, collision, entity.originX - left, entity.originY - top)) {
                                blocked = true;
                                // One overlapping cell is enough, so the labelled break skips the
                                // rest of the scan and the blocked = false after it.
                                break check;
                            }
                        }
                    }
                }
                blocked = false;
            }
        }
        if (blocked) {
            return;
        }
        // Unless EndY is set, such a vehicle diverts to phase 3 and fade 14 instead of the normal
        // transition.
        if (player.blocker.blocksExit && !EndY) {
            cellWidth ^= cellWidth;
            bonusTimer2 = -2048;
            setPhase((byte) 3);
            startFade((byte) 14, true);
            return;
        }
        // A vehicle that has not been hijacked has a driver, who is ejected beside it before the
        // player takes over.
        if (!player.blocker.hijacked) {
            startTimer(exitDelay, true);
            Blocker vehicle = player.blocker;
            // Place the driver beside the vehicle, trying the mirrored side if the first one is blocked.
            Offset exit;
            (exit = new Offset()).setRotated(vehicle.viewBox.exitOffset, player.blocker.currentAngle());
            exit.y = vehicle.projectY(exit.y);
            exit.x += vehicle.x;
            exit.y += vehicle.y;
            // An exit spot must lie 256 units inside every map edge, be visible from the vehicle
            // and hit no wall or entity. The mirrored offset (x negated) is tried second.
            if (exit.x < 256 || exit.x >= GameMap.width - 256 || exit.y < 256 || exit.y >= GameMap.height - 256
                    || !GameMap.hasLineOfSight(vehicle.x, vehicle.y, exit.x, exit.y) || hitsWall(exit.x, exit.y) || hitsEntity(exit.x, exit.y)) {
                exit.setRotated(new Offset(-player.blocker.viewBox.exitOffset.x, player.blocker.viewBox.exitOffset.y), player.blocker.currentAngle());
                exit.y = vehicle.projectY(exit.y);
                exit.x += vehicle.x;
                exit.y += vehicle.y;
                if (exit.x < 256 || exit.x >= GameMap.width - 256 || exit.y < 256 || exit.y >= GameMap.height - 256
                        || !GameMap.hasLineOfSight(vehicle.x, vehicle.y, exit.x, exit.y) || hitsWall(exit.x, exit.y) || hitsEntity(exit.x, exit.y)) {
                    // If neither side is free, the takeover still happens, but no driver is
                    // spawned.
                    beginTransition(EndY, false);
                    return;
                }
            }
            // addVehicle takes tile coordinates, so the exit point is shifted right by 10.
            Entity driver = addVehicle(exit.x >> 10, exit.y >> 10, (byte) -1, (byte) 8, (byte) 3);
            driver.targetIndex = -1;
            driver.pathIndex = -1;
            driver.initialize();
            // The driver is registered in the grid after initialize. Its timer is set to a random
            // value from 500 to 1000.
            airGrid[driver.cellX][driver.cellY].addElement(driver);
            driver.timer = ResourceChecker.randomBetween(500, 1000);
        }
        beginTransition(EndY, false);
    }

    /**
     * Gets the player out of the vehicle using the same two-sided exit search as tryMove. If both
     * sides fail, the method returns and the player stays inside.
     */
    private void attemptStep() {
        Offset exit;
        (exit = new Offset()).setRotated(player.blocker.viewBox.exitOffset, player.blocker.currentAngle());
        exit.y = player.blocker.projectY(exit.y);
        exit.x += player.blocker.x;
        exit.y += player.blocker.y;
        if (exit.x < 256 || exit.x >= GameMap.width - 256 || exit.y < 256 || exit.y >= GameMap.height - 256
                || !GameMap.hasLineOfSight(player.blocker.x, player.blocker.y, exit.x, exit.y) || hitsWall(exit.x, exit.y) || hitsEntity(exit.x, exit.y)) {
            exit.setRotated(new Offset(-player.blocker.viewBox.exitOffset.x, player.blocker.viewBox.exitOffset.y), player.blocker.currentAngle());
            exit.y = player.blocker.projectY(exit.y);
            exit.x += player.blocker.x;
            exit.y += player.blocker.y;
            if (exit.x < 256 || exit.x >= GameMap.width - 256 || exit.y < 256 || exit.y >= GameMap.height - 256
                    || !GameMap.hasLineOfSight(player.blocker.x, player.blocker.y, exit.x, exit.y) || hitsWall(exit.x, exit.y) || hitsEntity(exit.x, exit.y)) {
                return;
            }
        }
        // The vehicle is given mode 8 before the player moves, and the player is turned to face
        // it.
        player.blocker.setMode((byte) 8);
        player.x = exit.x;
        player.y = exit.y;
        player.setDirection(Angles.toDirection(player.angleTo(player.blocker.x, player.blocker.y)));
        player.onFoot = true;
        player.collided = false;
        // The reverse of beginTransition's offset change. With the vehicle at x 20000 and the
        // player placed at 21000, camX drops by 1000.
        camX += player.blocker.x - player.x;
        frameCounter2 += player.blocker.y - player.y;
        cellWidth ^= cellWidth;
        bonusTimer2 ^= bonusTimer2;
        setState((byte) 1);
    }

    /**
     * Only the player's own bucket is scanned. An item is taken when it shares the player's
     * 1024-unit tile; since 8192 is a multiple of 1024, that tile always lies within the scanned
     * bucket.
     */
    private void collectItems() {
        int bucketX = player.x >> 13;
        int bucketY = player.y >> 13;
        // The loop runs backwards because removeElement shrinks the vector, and any higher indices
        // have already been visited.
        for (int index = buckets[bucketX][bucketY].size() - 1; index >= 0; --index) {
            Item item;
            if ((item = (Item) buckets[bucketX][bucketY].elementAt(index)).x >> 10 == player.x >> 10 && item.y >> 10 == player.y >> 10) {
                boolean obtained = false;
                switch (item.type) {
                    case 0:
                        player.addItem((byte) 0, 1);
                        playSoundEffect((byte) 5);
                        showPickupEffect((byte) 2);
                        obtained = true;
                        break;
                    case 1:
                        player.addItem((byte) 1, 1);
                        playSoundEffect((byte) 5);
                        showPickupEffect((byte) 2);
                        obtained = true;
                        break;
                    case 2:
                        player.addItem((byte) 2, 1);
                        playSoundEffect((byte) 5);
                        showPickupEffect((byte) 2);
                        obtained = true;
                        break;
                    case 3:
                        player.addItem((byte) 3, 1);
                        playSoundEffect((byte) 5);
                        showPickupEffect((byte) 2);
                        obtained = true;
                        break;
                    case 4:
                        player.addStat(3, 10);
                        playSoundEffect((byte) 2);
                        showPickupEffect((byte) 3);
                        obtained = true;
                        break;
                    case 5:
                        player.addStat(3, 20);
                        showPickupEffect((byte) 3);
                        playSoundEffect((byte) 2);
                        obtained = true;
                        break;
                    case 6:
                        player.addStat(3, 50);
                        showPickupEffect((byte) 3);
                        playSoundEffect((byte) 2);
                        obtained = true;
                        break;
                    case 7:
                        player.addStat(3, 100);
                        showPickupEffect((byte) 3);
                        playSoundEffect((byte) 2);
                        obtained = true;
                        break;
                    case 8:
                        player.addStat(3, 200);
                        showPickupEffect((byte) 3);
                        playSoundEffect((byte) 2);
                        obtained = true;
                        break;
                    case 9:
                        // Types 9 to 11 are taken only if tryRefill accepts the amount from the
                        // matching capacity entry. A refused item stays on the map and is tested
                        // again on later calls.
                        if (player.tryRefill((byte) 1, player.capacities[1][1])) {
                            playSoundEffect((byte) 8);
                            showPickupEffect((byte) 4);
                            obtained = true;
                        }
                        break;
                    case 10:
                        if (player.tryRefill((byte) 2, player.capacities[2][1])) {
                            playSoundEffect((byte) 8);
                            showPickupEffect((byte) 4);
                            obtained = true;
                        }
                        break;
                    case 11:
                        if (player.tryRefill((byte) 3, player.capacities[3][1])) {
                            showPickupEffect((byte) 4);
                            playSoundEffect((byte) 8);
                            obtained = true;
                        }
                        break;
                    case 12:
                        playSoundEffect((byte) 8);
                        showPickupEffect((byte) 4);
                        obtained = true;
                        break;
                    default:
                        // Any type above 12 is added to the inventory under its own type number,
                        // with no pickup effect.
                        player.addItem(item.type, 1);
                        playSoundEffect((byte) 5);
                        obtained = true;
                        break;
                }
                if (obtained) {
                    // Floating text shown for each item type.
                    int textId;
                    // Types 14 and 16 share text 55. Types above 16 get -1, which is still passed
                    // to FloatingText.
                    switch (item.type) {
                        case 0:
                            textId = 42;
                            break;
                        case 1:
                            textId = 43;
                            break;
                        case 2:
                            textId = 44;
                            break;
                        case 3:
                            textId = 45;
                            break;
                        case 4:
                            textId = 90;
                            break;
                        case 5:
                            textId = 91;
                            break;
                        case 6:
                            textId = 92;
                            break;
                        case 7:
                            textId = 93;
                            break;
                        case 8:
                            textId = 94;
                            break;
                        case 9:
                            textId = 47;
                            break;
                        case 10:
                            textId = 49;
                            break;
                        case 11:
                            textId = 51;
                            break;
                        case 12:
                            textId = 53;
                            break;
                        case 13:
                            textId = 54;
                            break;
                        case 14:
                            textId = 55;
                            break;
                        case 15:
                            textId = 56;
                            break;
                        case 16:
                            textId = 55;
                            break;
                        default:
                            textId = -1;
                            break;
                    }
                    // The text lasts 1000 and is queued with the bullets. Only the removal takes
                    // the item off the map.
                    bullets.addElement(new FloatingText(item.x, item.y, textId, 1000));
                    buckets[bucketX][bucketY].removeElement(item);
                }
            }
        }
    }

    /**
     * Tile bounds are inclusive and inactive markers are ignored. Markers are scanned from the end
     * of the list.
     */
    private void updateMarkers() {
        Marker marker;
        boolean inside = false;
        int tileX = player.x >> 10;
        int tileY = player.y >> 10;
        for (int index = markers.size() - 1; index >= 0; --index) {
            if ((marker = (Marker) markers.elementAt(index)).minX <= tileX && marker.maxX >= tileX && marker.minY <= tileY && marker.maxY >= tileY && marker.active) {
                inside = true;
                // Re-entering the marker the player already stands in does nothing, so a script
                // starts only on entry.
                if (player.currentMarker != marker) {
                    switch (marker.script.kind) {
                        case 1:
                        case 2:
                        case 13:
                            // Kinds 1, 2 and 13 fire only in state 1, which attemptStep sets when
                            // the player is on foot.
                            if (state == 1) {
                                player.currentMarker = marker;
                                setScriptMode((byte) marker.script.params[0]);
                                startLevel(marker.script);
                            }
                            break;
                        case 24:
                        case 25:
                        case 26:
                            // Kinds 24 to 26 fire only in state 2. A params[8] value of zero or
                            // more also requires the vehicle's view box to be that entry of
                            // sprites.
                            if (state == 2 && (marker.script.params[8] < 0 || player.blocker.viewBox == sprites[marker.script.params[8]])) {
                                player.currentMarker = marker;
                                setScriptMode((byte) marker.script.params[0]);
                                startLevel(marker.script);
                            }
                            break;
                        default:
                            player.currentMarker = marker;
                            setScriptMode((byte) marker.script.params[0]);
                            startLevel(marker.script);
                            break;
                    }
                    // The scan stops at the first matching marker that is not current, even if its
                    // kind's condition failed. A marker further down the list is then not tried on
                    // this call.
                    break;
                }
            }
        }
        // currentMarker is cleared only when the player is inside no active marker, so the same
        // marker can fire again after the player leaves it.
        if (!inside) {
            player.currentMarker = null;
        }
    }

    /**
     * Moves the player in equal steps of at most about 256 units. On the first blocked step it
     * stops at the last free position and returns false.
     */
    private boolean slideBy(int dx, int dy) {
        // The step count comes from the larger distance: dx 1000 and dy 300 give 1000 >> 8 = 3,
        // plus 1 makes 4 steps of 250 and 75.
        int steps = MathUtil.abs(dx) > MathUtil.abs(dy) ? MathUtil.abs(dx) >> 8 : MathUtil.abs(dy) >> 8;
        ++steps;
        // Integer division drops any remainder: dx 1001 over 4 steps still moves 250 per step,
        // 1000 in total.
        dx /= steps;
        dy /= steps;
        for (int step = 0; step < steps; ++step) {
            player.x += dx;
            player.y += dy;
            if (hitsWall(player.x, player.y) || hitsEntity(player.x, player.y)) {
                player.x -= dx;
                player.y -= dy;
                return false;
            }
        }
        return true;
    }

    /**
     * Marks which of the 22 type ids are used by conversations or enemy entries. Negative ids are
     * skipped, and any id must be below 22 to index the array.
     */
    private boolean[] findUsedTypes() {
        boolean[] usedList = new boolean[22];
        for (int type = 0; type < 22; ++type) {
            usedList[type] = false;
        }
        for (int index = 0; index < animations2.length; ++index) {
            if (animations2[index].typeIds != null) {
                for (int entry = 0; entry < animations2[index].typeIds.length; ++entry) {
                    if (animations2[index].typeIds[entry] >= 0) {
                        usedList[animations2[index].typeIds[entry]] = true;
                    }
                }
            }
        }
        for (int index = 0; index < enemyTypes.length; ++index) {
            if (enemyTypes[index] != null && enemyTypes[index].typeId >= 0) {
                usedList[enemyTypes[index].typeId] = true;
            }
        }
        return usedList;
    }

    /**
     * All 384 slots start with zero life. The quake centre is fixed at the camera position at the
     * time of the call.
     */
    private void initDebris() {
        debrisX = new int[384];
        debrisY = new int[384];
        debrisLife = new int[384];
        for (int index = 0; index < 384; ++index) {
            debrisLife[index] = 0;
        }
        quakeCenterX = camera.x;
        quakeCenterY = camera.y;
    }

    /**
     * Refills one slot with a random offset from -200 to 440 horizontally and -200 to 520
     * vertically, and a life from 128 to 360.
     */
    private void resetDebris(int index) {
        debrisX[index] = ResourceChecker.randomBetween(-200, 440);
        debrisY[index] = ResourceChecker.randomBetween(-200, 520);
        debrisLife[index] = ResourceChecker.randomBetween(128, 360);
    }

    /**
     * The record holds one level byte, one boolean per phaseLoaded entry, then progress entries 9
     * to 14 as ints. Whatever reads the "Game" record must use the same order.
     */
    private void saveGame() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        try {
            dataOutputStream.writeByte(currentLevel);
            for (int index = 0; index < phaseLoaded.length; ++index) {
                dataOutputStream.writeBoolean(phaseLoaded[index]);
            }
            dataOutputStream.writeInt(Player.progress[9]);
            dataOutputStream.writeInt(Player.progress[10]);
            dataOutputStream.writeInt(Player.progress[11]);
            dataOutputStream.writeInt(Player.progress[12]);
            dataOutputStream.writeInt(Player.progress[13]);
            dataOutputStream.writeInt(Player.progress[14]);
            Platform.saveRecord("Game", outputStream);
        } catch (Exception ex) {
            // A failed save is ignored.
        } finally {
            try {
                dataOutputStream.close();
            } catch (Exception ex) {
            }
        }
    }
}
