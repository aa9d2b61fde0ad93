/*
 * Runs one scripted scene in three parts. A per-unit state machine moves hostile structures around
 * the player. A phase counter steps a scripted sequence forward by elapsed ticks. A list of zone
 * markers built from map objects decides which zone the player stands in. runPhase reads camera2,
 * which resetLevel assigns, and advances phaseIndex once each step's wait condition holds.
 * collectZones builds the markers list that the enable, disable and updateCurrentZone methods all
 * read, and positions shared with GameMap and Player are fixed point at 1024 units per tile.
 */
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameScene {
    private static MIDlet midlet;
    private static Player player;
    private static Engine engine;
    private static byte phase;
    /**
     * Zone id passed as the activate id to updateCurrentZone when phase 7 triggers; a negative
     * value skips activation because activateFirstZone returns early on negative ids.
     */
    private static byte exitZoneId;
    private static byte sceneMode;
    /**
     * Phases 2 and 6 of runPhase wait until both scroll offsets reach zero.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Escort position captured just before each phase 3 update, so it holds where the escort stood
     * at the start of that tick.
     */
    private static int anchorX2;
    private static int anchorY2;
    private Vector activeUnits;
    /**
     * Set true at the phase 7 trigger and back to false when the phase 8 timer expires.
     */
    private static boolean chasing = false;
    private Vector effects;
    private int frameCount;
    private int cursorX;
    private int cursorY;
    private static int waveTimer;
    private static int waveCount;
    private int sceneTimer;
    /**
     * Holds Structure objects; phases 4, 7 and 8 cast every element to Structure.
     */
    private Vector debris;
    /**
     * Current step of the scripted sequence; resetLevel puts it back to 0 and each step in
     * runPhase increments it by exactly one.
     */
    private static byte phaseIndex;
    /**
     * After resetLevel this is the last element of effects; phase 0 copies its position onto the
     * player, phase 3 uses its x as the escort's stop line and phase 7 tests structures against
     * its position.
     */
    private Projectile camera2;
    private Blocker camera3;
    /**
     * Sum of ticks spent in phase 8, compared against 1200; resetLevel zeroes it.
     */
    private static int elapsedTicks;
    /**
     * One Marker per map object whose params[1] is not negative, rebuilt by collectZones.
     */
    private Vector markers;
    /**
     * When non-null, its params[5] and params[6] supply the enable and activate ids for
     * refreshActiveZone; collectZones clears it.
     */
    private Tile activeZone;
    private static int spawnDelay;
    private static int aimTime;
    private static int alarmTicks;

    // Positions are fixed point: one map tile is 1024 units.
    private void updateChaser(Structure structure, int ticks) {
        // Runs one tick of a structure's behaviour chosen by its state: 0 stands and faces the
        // player, 1 patrols between two waypoints, 5 closes in, 6 fires when its cooldown has
        // elapsed, 7 waits out the cooldown, 8 and 9 back away, 10 waits out of sight before
        // respawning. Every range test compares the distanceSquared result with a range from the
        // unit's type and is paired with a GameMap line-of-sight check.
        switch (structure.getState()) {
            case 0:
                // Only units with aggression 1 leave state 0 on sight; others just keep turning to
                // face the player.
                if (structure.aggression == 1 && distanceSquared(structure.x, structure.y, player.x, player.y) <= structure.type.sightRange) {
                    Structure entity = structure;
                    if (GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                        entity.setState((byte) 5);
                    }
                }
                structure.direction = structure.angleTo(player.x, player.y);
                break;
            case 1:
                if (structure.aggression == 1 && distanceSquared(structure.x, structure.y, player.x, player.y) <= structure.type.sightRange && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                    structure.setState((byte) 5);
                } else {
                    structure.moveTowards(structure.waypointX, structure.waypointY, ticks);
                    // A blocked next step swaps the two patrol ends without moving, so the unit
                    // turns back rather than pressing into whatever occupies that point.
                    if (isPointOccupied(structure.nextX, structure.nextY)) {
                        int tmpX = structure.altWaypointX;
                        int tmpY = structure.altWaypointY;
                        structure.altWaypointX = structure.waypointX;
                        structure.altWaypointY = structure.waypointY;
                        structure.waypointX = tmpX;
                        structure.waypointY = tmpY;
                    } else {
                        // waypoint reached or passed: swap to the other end of the patrol
                        if ((structure.nextX >= structure.waypointX && structure.waypointX >= structure.x || structure.nextX <= structure.waypointX && structure.waypointX <= structure.x) && (structure.nextY >= structure.waypointY && structure.waypointY >= structure.y || structure.nextY <= structure.waypointY && structure.waypointY <= structure.y)) {
                            int tmpX = structure.altWaypointX;
                            int tmpY = structure.altWaypointY;
                            structure.altWaypointX = structure.waypointX;
                            structure.altWaypointY = structure.waypointY;
                            structure.waypointX = tmpX;
                            structure.waypointY = tmpY;
                        }
                        // The move is applied whether or not the ends were swapped, so the step
                        // that reaches the waypoint is still taken.
                        structure.applyMove();
                    }

                    // Facing is recomputed after any swap, so the unit looks toward the end it now
                    // heads for.
                    structure.direction = structure.angleTo(structure.waypointX, structure.waypointY);
                }
                break;
            case 5:
                int dist;
                if ((dist = distanceSquared(structure.x, structure.y, player.x, player.y)) > structure.type.giveUpRange) {
                    structure.setState((byte) 10);
                } else if (dist > player.weaponStats[player.weaponIndex][5] || player.weaponStats[player.weaponIndex][5] >= structure.type.attackRange || !GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                    if (dist <= structure.type.attackRange && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                        structure.setState((byte) 6);
                    } else {
                        // moveTowards only fills nextX and nextY; the position changes through
                        // applyMove or the direct assignments below.
                        structure.moveTowards(player.x, player.y, ticks);
                        // A clear direct step ends any detour and resets the one-time reversal.
                        if (!hasTerrainAt(structure.nextX, structure.nextY) && !isPointOccupied(structure.nextX, structure.nextY)) {
                            structure.detouring = false;
                            structure.reversed = false;
                            structure.direction = structure.angleTo(player.x, player.y);
                            structure.applyMove();
                            return;
                        } else if (structure.detouring) {
                            // Continues an existing detour along the stored axis-aligned velocity;
                            // the step is velocity times ticks divided by 1024, e.g. velX 2048
                            // over 50 ticks moves 102400 >> 10 = 100 units.
                            structure.nextX = structure.x + (structure.velX * ticks >> 10);
                            structure.nextY = structure.y + (structure.velY * ticks >> 10);
                            if (!hasTerrainAt(structure.nextX, structure.nextY) && !isPointOccupied(structure.nextX, structure.nextY)) {
                                structure.applyMove();
                            } else {
                                structure.detouring = false;
                            }
                        } else {
                            // Starts a detour with a pure horizontal step toward the player's
                            // side; velY is zeroed by XOR with itself.
                            structure.detouring = true;
                            structure.velX = player.x > structure.x ? structure.speed : -structure.speed;
                            structure.velY ^= structure.velY;
                            structure.nextX = structure.x + (structure.velX * ticks >> 10);
                            if (!hasTerrainAt(structure.nextX, structure.y) && !isPointOccupied(structure.nextX, structure.nextY)) {
                                structure.x = structure.nextX;
                            } else {
                                // Horizontal blocked: the velocity becomes purely vertical toward
                                // the player.
                                structure.velX ^= structure.velX;
                                structure.velY = player.y > structure.y ? structure.speed : -structure.speed;
                                structure.nextY = structure.y + (structure.velY * ticks >> 10);
                                if (!hasTerrainAt(structure.x, structure.y) && !isPointOccupied(structure.nextX, structure.nextY)) {
                                    structure.y = structure.nextY;
                                } else if (!structure.reversed) {
                                    structure.velX = -structure.velX;
                                    structure.velY = -structure.velY;
                                    structure.reversed = true;
                                } else {
                                    structure.setState((byte) 0);
                                }
                            }
                        }

                        // Facing follows the velocity vector rather than the player, so the unit
                        // looks along its detour.
                        structure.direction = Structure.angleBetween(0, 0, structure.velX, structure.velY);
                    }
                } else {
                    structure.setState((byte) 8);
                }
                break;
            case 6:
                if (distanceSquared(structure.x, structure.y, player.x, player.y) <= structure.type.attackRange && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                    Structure entity = structure;
                    // The timer must exceed the cooldown before a shot; the attack power goes to
                    // checkPhase and the unit moves to state 7 to wait again.
                    if (entity.timer > entity.cooldown) {
                        checkPhase(structure.type.attackPower());
                        playSoundEffect(structure.type.attackSound);
                        structure.setState((byte) 7);
                    }
                } else {
                    structure.setState((byte) 5);
                }

                structure.direction = structure.angleTo(player.x, player.y);
                break;
            case 7:
                // While cooling down, the unit switches to backing away under the same rule as
                // state 5, otherwise it returns to state 6 once the cooldown has passed.
                if (distanceSquared(structure.x, structure.y, player.x, player.y) <= player.weaponStats[player.weaponIndex][5] && player.weaponStats[player.weaponIndex][5] < structure.type.attackRange && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                    structure.setState((byte) 8);
                } else {
                    Structure entity = structure;
                    if (entity.timer > entity.cooldown) {
                        structure.setState((byte) 6);
                    }
                }
                structure.direction = structure.angleTo(player.x, player.y);
                break;
            case 8:
                // Backing away ends once the distance exceeds the player's weapon value plus 1024
                // with line of sight, or when the weapon value reaches the unit's attackRange. The
                // 1024 margin means a unit that entered at distance equal to the weapon value must
                // gain that much more before leaving, e.g. weapon value 4000 needs a distance
                // above 5024.
                if ((dist = distanceSquared(structure.x, structure.y, player.x, player.y)) > player.weaponStats[player.weaponIndex][5] + 1024 && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y) || player.weaponStats[player.weaponIndex][5] >= structure.type.attackRange) {
                    if (dist > structure.type.attackRange) {
                        structure.setState((byte) 5);
                    } else {
                        structure.setState((byte) 6);
                    }
                } else if (dist > structure.type.giveUpRange) {
                    structure.setState((byte) 10);
                } else {
                    structure.moveAwayFrom(player.x, player.y, ticks);
                    // keep the next position inside the map border
                    if (structure.nextX > GameMap.width - 1024) {
                        structure.nextX = GameMap.width - 1024;
                    } else if (structure.nextX < 1024) {
                        structure.nextX = 1023;
                    }

                    if (structure.nextY > GameMap.height - 1024) {
                        structure.nextY = GameMap.height - 1024;
                    } else if (structure.nextY < 1024) {
                        structure.nextY = 1023;
                    }

                    if (!hasTerrainAt(structure.nextX, structure.nextY) && !isPointOccupied(structure.nextX, structure.nextY)) {
                        structure.detouring = false;
                        structure.reversed = false;
                        structure.direction = Angles.opposite(structure.angleTo(player.x, player.y));
                        structure.applyMove();
                        return;
                    } else if (structure.detouring) {
                        structure.nextX = structure.x + (structure.velX * ticks >> 10);
                        structure.nextY = structure.y + (structure.velY * ticks >> 10);
                        if (structure.nextX > GameMap.width - 1024) {
                            structure.nextX = GameMap.width - 1024;
                        } else if (structure.nextX < 1024) {
                            structure.nextX = 1023;
                        }

                        if (structure.nextY > GameMap.height - 1024) {
                            structure.nextY = GameMap.height - 1024;
                        } else if (structure.nextY < 1024) {
                            structure.nextY = 1023;
                        }

                        if (!hasTerrainAt(structure.nextX, structure.nextY) && !isPointOccupied(structure.nextX, structure.nextY)) {
                            structure.applyMove();
                        } else {
                            structure.detouring = false;
                        }
                    } else {
                        structure.detouring = true;
                        // The retreat detour's horizontal velocity points away from the player,
                        // the reverse of the chase detour.
                        structure.velX = player.x > structure.x ? -structure.speed : structure.speed;
                        structure.velY ^= structure.velY;
                        structure.nextX = structure.x + (structure.velX * ticks >> 10);
                        if (structure.nextX > GameMap.width - 1024) {
                            structure.nextX = GameMap.width - 1024;
                        } else if (structure.nextX < 1024) {
                            structure.nextX = 1023;
                        }

                        if (!hasTerrainAt(structure.nextX, structure.y) && !isPointOccupied(structure.nextX, structure.nextY)) {
                            structure.x = structure.nextX;
                        } else {
                            structure.velX ^= structure.velX;
                            structure.velY = player.y > structure.y ? -structure.speed : structure.speed;
                            structure.nextY = structure.y + (structure.velY * ticks >> 10);
                            if (structure.nextY > GameMap.height - 1024) {
                                structure.nextY = GameMap.height - 1024;
                            } else if (structure.nextY < 1024) {
                                structure.nextY = 1024;
                            }

                            if (!hasTerrainAt(structure.x, structure.y) && !isPointOccupied(structure.nextX, structure.nextY)) {
                                structure.y = structure.nextY;
                            } else if (distanceSquared(structure.x, structure.y, player.x, player.y) <= structure.type.attackRange && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                                structure.setState((byte) 6);
                            }
                        }
                    }

                    structure.direction = Structure.angleBetween(0, 0, structure.velX, structure.velY);
                }
                break;
            case 9:
                // State 9 ends on the timer alone, reusing cooldown as its duration, and then
                // returns to chasing.
                if (structure.timer > structure.cooldown) {
                    structure.setState((byte) 5);
                } else if ((dist = distanceSquared(structure.x, structure.y, player.x, player.y)) > structure.type.giveUpRange) {
                    structure.setState((byte) 10);
                } else {
                    structure.moveAwayFrom(player.x, player.y, ticks);
                    if (structure.nextX > GameMap.width - 1024) {
                        structure.nextX = GameMap.width - 1024;
                    } else if (structure.nextX < 1024) {
                        structure.nextX = 1024;
                    }

                    if (structure.nextY > GameMap.height - 1024) {
                        structure.nextY = GameMap.height - 1024;
                    } else if (structure.nextY < 1024) {
                        structure.nextY = 1024;
                    }

                    if (!hasTerrainAt(structure.nextX, structure.nextY) && !isPointOccupied(structure.nextX, structure.nextY)) {
                        structure.detouring = false;
                        structure.reversed = false;
                        structure.direction = Angles.opposite(structure.angleTo(player.x, player.y));
                        structure.applyMove();
                        return;
                    } else if (structure.detouring) {
                        structure.nextX = structure.x + (structure.velX * ticks >> 10);
                        structure.nextY = structure.y + (structure.velY * ticks >> 10);
                        if (structure.nextX > GameMap.width - 1024) {
                            structure.nextX = GameMap.width - 1024;
                        } else if (structure.nextX < 1024) {
                            structure.nextX = 1024;
                        }

                        if (structure.nextY > GameMap.height - 1024) {
                            structure.nextY = GameMap.height - 1024;
                        } else if (structure.nextY < 1024) {
                            structure.nextY = 1024;
                        }

                        if (!hasTerrainAt(structure.nextX, structure.nextY) && !isPointOccupied(structure.nextX, structure.nextY)) {
                            structure.applyMove();
                        } else {
                            structure.detouring = false;
                        }
                    } else {
                        structure.detouring = true;
                        structure.velX = player.x > structure.x ? -structure.speed : structure.speed;
                        structure.velY ^= structure.velY;
                        structure.nextX = structure.x + (structure.velX * ticks >> 10);
                        if (structure.nextX > GameMap.width - 1024) {
                            structure.nextX = GameMap.width - 1024;
                        } else if (structure.nextX < 1024) {
                            structure.nextX = 1024;
                        }

                        if (!hasTerrainAt(structure.nextX, structure.y) && !isPointOccupied(structure.nextX, structure.nextY)) {
                            structure.x = structure.nextX;
                        } else {
                            structure.velX ^= structure.velX;
                            structure.velY = player.y > structure.y ? -structure.speed : structure.speed;
                            structure.nextY = structure.y + (structure.velY * ticks >> 10);
                            if (structure.nextY > GameMap.height - 1024) {
                                structure.nextY = GameMap.height - 1024;
                            } else if (structure.nextY < 1024) {
                                structure.nextY = 1024;
                            }

                            if (!hasTerrainAt(structure.x, structure.y) && !isPointOccupied(structure.nextX, structure.nextY)) {
                                structure.y = structure.nextY;
                            } else {
                                // Unlike state 8, being blocked on both axes here sends the unit
                                // straight back to chasing.
                                structure.setState((byte) 5);
                            }
                        }
                    }

                    structure.direction = Structure.angleBetween(0, 0, structure.velX, structure.velY);
                }
                break;
            case 10:
                // Seeing the player again within sightRange resumes the chase.
                if (distanceSquared(structure.x, structure.y, player.x, player.y) <= structure.type.sightRange && GameMap.hasLineOfSight(structure.x, structure.y, player.x, player.y)) {
                    structure.setState((byte) 5);
                } else {
                    Structure entity = structure;
                    // out of sight long enough: respawn at home when neither spot is on screen
                    if (entity.timer > 5000L && !isInView(structure.x, structure.y) && !isInView((structure.homeTileX << 10) + 512, (structure.homeTileY << 10) + 512) && !isPointOccupied(structure.nextX, structure.nextY)) {
                        // After respawning, break skips the facing update at the end of this
                        // state.
                        placeEntity(structure);
                        break;
                    }
                }

                structure.direction = structure.angleTo(player.x, player.y);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the scripted sequence to step 0, unlocks player input and zeroes the phase 8 timer.
     * The loops leave camera2 and camera3 on the last element of effects and activeUnits. An empty
     * list leaves the field unchanged, and an element of another class throws ClassCastException.
     */
    private void resetLevel() {
        phaseIndex = 0;
        player.inputLocked = false;
        elapsedTicks = 0;

        int j;
        for (j = 0; j < effects.size(); j++) {
            camera2 = (Projectile) effects.elementAt(j);
        }

        for (j = 0; j < activeUnits.size(); j++) {
            camera3 = (Blocker) activeUnits.elementAt(j);
        }
    }

    /**
     * Advances the scripted sequence for one tick. Steps 0, 1 and 5 never change phaseIndex in
     * this method. Steps 2 and 6 wait for scrolling to settle, 3 walks the escort, 4 runs once, 7
     * waits for a trigger, 8 and 9 wait on timers, and 10 ends the scene.
     */
    private void runPhase(int ticks) {
        switch (phaseIndex) {
            case 0:
                updateTimers(ticks);
                updateProjectiles(ticks);
                // The player is pinned to camera2's position before the camera update, so the view
                // follows camera2.
                player.x = camera2.x;
                player.y = camera2.y;
                updateCamera();
                return;
            case 1:
                updateProjectiles(ticks);
                tickEffects(ticks);
                return;
            case 2:
                // Once scrolling has settled, the escort is put into state 1 and the sequence
                // moves on in the same tick.
                if (scrollX == 0 && scrollY == 0) {
                    player.escort.setState((byte) 1);
                    phaseIndex++;
                    return;
                }
                break;
            case 3:
                anchorX2 = player.escort.x;
                anchorY2 = player.escort.y;
                updateUnit(player.escort, ticks);
                refreshUnitIndex(player.escort);
                // The escort walks until its x is at or left of camera2's x.
                if (player.escort.x <= camera2.x) {
                    phaseIndex++;
                    return;
                }
                break;
            case 4:
                // Wakes and alerts every debris structure and sets animation 2, then runs the
                // command of the first map object with zone id 5; this step lasts a single tick.
                for (int k = 0; k < debris.size(); ++k) {
                    ((Structure) debris.elementAt(k)).awake = true;
                    ((Structure) debris.elementAt(k)).alerted = true;
                    ((Structure) debris.elementAt(k)).setAnimation((byte) 2);
                }

                activateFirstZone((byte) 5);
                phaseIndex++;
                return;
            case 5:
                tickEffects(ticks);
                return;
            case 6:
                if (scrollX == 0 && scrollY == 0) {
                    phaseIndex++;
                    return;
                }
                break;
            case 7:
                updateTimers(ticks);
                updateProjectiles(ticks);
                for (int k = 0; k < debris.size(); ++k) {
                    Structure structure;
                    // The first type 26 structure found touching camera2's position fires the
                    // trigger. All type 26 structures drop to state 0, zones are updated with
                    // enable id 0 and exitZoneId, camera2 goes to state 6, chasing starts and the
                    // loop returns at once.
                    if ((structure = (Structure) debris.elementAt(k)).type.id == 26 && structure.touches(camera2.x, camera2.y)) {
                        structure.setState((byte) 0);
                        updateCurrentZone((byte) 0, exitZoneId);
                        camera2.setState((byte) 6);
                        chasing = true;
                        phaseIndex++;
                        for (int m = 0; m < debris.size(); ++m) {
                            Structure other;
                            if ((other = (Structure) debris.elementAt(m)).type.id == 26) {
                                other.setState((byte) 0);
                            }
                        }
                        return;
                    }
                }
                return;
            case 8:
                // camera2 is held in state 6 every tick of this step.
                camera2.setState((byte) 6);
                updateTimers(ticks);
                updateProjectiles(ticks);
                // With 60 ticks per call this step lasts 20 calls.
                if ((elapsedTicks += ticks) >= 1200) {
                    chasing = false;
                    // When the timer expires, every type 26 structure is reset to state 0 with
                    // aggression 0, and camera2 returns to state 1.
                    for (int k = 0; k < debris.size(); ++k) {
                        Structure structure;
                        if ((structure = (Structure) debris.elementAt(k)).type.id == 26) {
                            structure.setState((byte) 0);
                            structure.aggression = 0;
                        }
                    }
                    camera2.setState((byte) 1);
                    phaseIndex++;
                    return;
                }
                break;
            case 9:
                updateTimers(ticks);
                updateProjectiles(ticks);
                // Waits until camera2's own timer passes 1500.
                if (camera2.timer > 1500L) {
                    phaseIndex++;
                    return;
                }
                break;
            case 10:
                // finishScene runs on every call while phaseIndex stays at 10.
                finishScene();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds markers by scanning map objects by index until get returns null, so the first null
     * index ends the scan.
     */
    private void collectZones() {
        activeZone = null;
        markers = new Vector();

        Tile obj;
        for (int i = 0; (obj = GameMap.objects.get(i)) != null; ++i) {
            if (obj.params[1] >= 0) {
                markers.addElement(new Marker(obj));
            }
        }

    }

    private void enableZones(byte zoneId) {
        // Negative zone ids are a no-op here and in disableZones and activateFirstZone.
        if (zoneId < 0) {
            return;
        }

        for (int i = markers.size() - 1; i >= 0; --i) {
            Marker marker;
            // Every marker whose tile's params[0], cast to byte, equals zoneId is enabled; the
            // scan order does not matter because it only sets flags.
            if ((byte) (marker = (Marker) markers.elementAt(i)).tile.params[0] == zoneId) {
                marker.enabled = true;
            }
        }

    }

    private void disableZones(byte zoneId) {
        if (zoneId < 0) {
            return;
        }

        for (int i = markers.size() - 1; i >= 0; --i) {
            Marker marker;
            if ((byte) (marker = (Marker) markers.elementAt(i)).tile.params[0] == zoneId) {
                marker.enabled = false;
            }
        }

    }

    /**
     * Enables the given zone, runs the first command for the activate id, then finds the player's
     * zone. The player's tile is the position shifted right by 10, e.g. x 5300 gives tile 5. The
     * reverse scan means the enabled marker latest in the list wins where bounds overlap, and the
     * zone becomes null if none contains the tile.
     */
    private void updateCurrentZone(byte enableId, byte activateId) {
        boolean found = false;
        enableZones(enableId);
        activateFirstZone(activateId);
        int pTileX = player.x >> 10;
        int pTileY = player.y >> 10;

        for (int j = markers.size() - 1; j >= 0; --j) {
            Marker marker;
            if ((marker = (Marker) markers.elementAt(j)).minTileX <= pTileX && marker.maxTileX >= pTileX && marker.minTileY <= pTileY && marker.maxTileY >= pTileY && marker.enabled) {
                found = true;
                player.currentZone = marker;
                break;
            }
        }

        if (!found) {
            player.currentZone = null;
        }

    }

    private void refreshActiveZone() {
        if (activeZone != null) {
            // The active zone's params[5] is used as the enable id and params[6] as the activate
            // id, both cast to byte.
            updateCurrentZone((byte) activeZone.params[5], (byte) activeZone.params[6]);
        }

    }

    private void activateFirstZone(byte zoneId) {
        if (zoneId < 0) {
            return;
        }

        Tile obj;
        // Only the lowest-index object whose params[0] equals zoneId has its command executed; the
        // scan stops at the first null index.
        for (int i = 0; (obj = GameMap.objects.get(i)) != null; ++i) {
            if (obj.params[0] == zoneId) {
                executeCommand(obj);
                return;
            }
        }

    }
}
