/*
 * Runs one frame of the structures held in debris, adding delta to each one's stateTime and
 * advancing its animation before anything else. A structure that has spent 1800 in state 11 is
 * switched to -2. At that point the level's script may start a sequence or dialog, the player's
 * stats are bumped and an item may be dropped. Active structures otherwise run a numbered state
 * machine chosen by their type's behaviour, reading the static player, alarmCount and the map. At
 * the end of each step the structure is moved between buildingCells buckets when its cell changed,
 * or taken out of the grid and the list once its state is -2.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static fields are shared by every instance, while the lists and grids belong to an instance;
 * updateUnits reads and writes both kinds.
 */
public final class GameScene {
    private static MIDlet midlet;

    /**
     * Every structure AI in updateUnits measures squared distance and line of sight against this
     * player's x and y. Its stats and mode change when structures die.
     */
    private static Player player;

    private static GameMap level;

    private static ImageSheet audio;

    private static AnimatedBar config;

    private static Image background;

    private static byte phase;

    /**
     * Overwritten with nextSpawnSlot when the last active typeId 22 structure dies on level 14,
     * just before sequence 9 starts.
     */
    private static byte state;

    /**
     * Copied into state by the level-14 death script; updateUnits reads it there and nowhere else.
     */
    private static byte nextSpawnSlot;

    private static byte phase2;

    private static int camX;

    private static int animFrameIndex;

    private static int frameCounter2;

    private static int bonusTimer3;

    private static int fireDelay;

    private static int anchorX2;

    private static int anchorY2;

    private static byte facingX;

    private boolean paused;

    private int scrollX;

    /**
     * Holds Blocker objects. The level-2 typeId 24 death looks here for one on the blast tile and
     * sets it to state 11.
     */
    private Vector activeUnits;

    private int[] scaledSizes = {Platform.scale(7), Platform.scale(11), Platform.scale(11), Platform.scale(11)};

    private boolean loaded = false;

    private int cameraX;

    private int cameraY;

    private static int gridWidth;

    private static int gridHeight;

    /**
     * Gates detection for behaviour-1 structures in their calm states (0 to 4). While it is zero,
     * those states don't switch to chase (5), however close the player stands or whether he is in
     * sight.
     */
    private static int alarmCount;

    /**
     * Set to true on every update of a behaviour-1 structure in state 5, 6 or 7; updateUnits only
     * ever sets it, it never clears it.
     */
    private boolean alarmRaised;

    /**
     * updateUnits passes an entry to countActive whose index equals the typeId being checked, e.g.
     * npcs[13] when a typeId 13 structure dies on level 3.
     */
    private Enemy[] npcs;

    /**
     * Structures updated each frame by updateUnits. Entries whose state reaches -2 are removed
     * from here and from buildingCells at the end of their own step.
     */
    private Vector debris;

    /**
     * Drop weights, one per item type, summed in order against a roll of 1 to 1000. When the
     * weights add up to less than 1000, a high roll gives no drop; e.g. weights {200, 100} leave
     * rolls above 300 without an item.
     */
    private short[] levelParams;

    /**
     * Selects which per-level script block in updateUnits runs when a structure finishes dying;
     * levels with no case run no script.
     */
    private static byte currentLevel;

    /**
     * Holds Formation objects. When a typeId 24 structure dies on level 2, every kind-1 formation
     * on the blast tile gets 60000 added to its timer.
     */
    private Vector entities2;

    private static int bossHealth;

    /**
     * Set to 1 when the last typeId 13 structure dies on level 3, just before sequence 5 starts.
     */
    private byte deathFlag;

    /**
     * Copied into player.mode by the level-14 typeId 22 death script, after the sequence has been
     * started.
     */
    private static byte nextMode;

    /**
     * Spatial grid of Vectors indexed by cell x then cell y. Each live structure sits in the
     * bucket matching its cellX and cellY, and updateUnits keeps that true after every move.
     */
    private Vector[][] buildingCells;

    /**
     * Grid of Vectors, indexed like buildingCells, that receives item drops in the cell computed
     * by the item's updateCell.
     */
    private Vector[][] buckets;

    /**
     * delta is added unchanged to every stateTime, so the 1800 and 5000 thresholds and each
     * stateDuration are in the same unit as delta. Movement steps are speed * delta >> 10, so a
     * speed of 1024 covers delta units per frame.
     */
    private void updateUnits(int delta) {
        // Walks backwards because a structure may remove itself from debris at the end of its own
        // iteration; walking forwards would then skip the element that slides into its slot.
        for (int i = this.debris.size() - 1; i >= 0; i--) {
            Structure structure = (Structure) this.debris.elementAt(i);
            // Aging and animation happen before any state test, so the frame that pushes stateTime
            // past a threshold is the frame that acts on it.
            structure.stateTime += (long) delta;
            structure.updateAnimation(delta);
            // State 11 is a timed death. Until 1800 has accumulated, the structure only animates
            // and is re-binned, and it gets no AI.
            if (structure.getState() == 11) {
                if (structure.stateTime >= 1800L) {
                    // Switching to -2 first means this block runs once per structure; the -2 then
                    // makes the tail of the loop drop it from the grid and from debris in this
                    // same iteration.
                    structure.setState((byte) -2);
                    // Level scripts fire when the dying structure is the last of its kind, judged
                    // by countActive returning 1 for its type. Level 2 instead weighs the counts
                    // of three types together.
                    switch (currentLevel) {
                        case 0:
                            switch (structure.type.typeId) {
                                case 8:
                                    // Level 0: the last typeId 8 structure starts sequence 8.
                                    if (countActive(structure.type) == 1) {
                                        startSequence((byte) 8);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (structure.type.typeId) {
                                case 4:
                                    if (countActive(structure.type) == 1) {
                                        // Level 1 shows dialog 2 for the last typeId 4, while the
                                        // last typeId 11 starts sequence 14 instead.
                                        showDialog((byte) 2);
                                    }
                                    break;
                                case 11:
                                    if (countActive(structure.type) == 1) {
                                        startSequence((byte) 14);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (structure.type.typeId) {
                                case 0:
                                    // Level 2 treats types 0, 7 and 24 as one group. Sequence 6
                                    // starts only when the dying type counts 1 and the other two
                                    // count 0; e.g. the last type 0 dying while a type 7 remains
                                    // starts nothing.
                                    if (countActive(this.npcs[7]) == 0 && countActive(this.npcs[24]) == 0 && countActive(this.npcs[0]) == 1) {
                                        startSequence((byte) 6);
                                    }
                                    break;
                                case 4:
                                    // Level 2 also starts sequence 9 for the last typeId 4 and
                                    // sequence 24 for the last typeId 12, independent of the
                                    // three-type group.
                                    if (countActive(structure.type) == 1) {
                                        startSequence((byte) 9);
                                    }
                                    break;
                                case 7:
                                    if (countActive(this.npcs[7]) == 1 && countActive(this.npcs[0]) == 0 && countActive(this.npcs[24]) == 0) {
                                        startSequence((byte) 6);
                                    }
                                    break;
                                case 12:
                                    if (countActive(structure.type) == 1) {
                                        startSequence((byte) 24);
                                    }
                                    break;
                                case 24: {
                                    // The blast point is one tile (1024 units) above the dying
                                    // structure. It gets effect 2, colour value 16777215
                                    // (0xFFFFFF), a 500 shake and sound 12.
                                    int effectX = structure.x;
                                    int effectY = structure.y - 1024;
                                    spawnEffect(effectX, effectY, (byte) 2);
                                    setColor(16777215);
                                    shakeScreen(500);
                                    playSound((byte) 12);
                                    // Tile coordinates of the blast point. For example, a
                                    // structure at (5632, 8704) gives a blast point of (5632,
                                    // 7680) and tile (5, 7).
                                    int tileX = effectX >> 10;
                                    int tileY = effectY >> 10;
                                    // Only the first Blocker found on the blast tile, scanning
                                    // from the end of the list, is put into state 11; the break
                                    // stops the scan there.
                                    for (int j = this.activeUnits.size() - 1; j >= 0; j--) {
                                        Blocker blocker;
                                        if ((blocker = (Blocker) this.activeUnits.elementAt(j)).x >> 10 == tileX && blocker.y >> 10 == tileY) {
                                            blocker.setState((byte) 11);
                                            break;
                                        }
                                    }
                                    // Unlike the Blocker scan this loop has no break, so every
                                    // kind-1 formation on the blast tile gets the timer boost.
                                    for (int j = this.entities2.size() - 1; j >= 0; j--) {
                                        Formation formation;
                                        if ((formation = (Formation) this.entities2.elementAt(j)).kind == 1 && formation.x >> 10 == tileX
                                                && formation.y >> 10 == tileY) {
                                            formation.timer += 60000;
                                        }
                                    }
                                    // The blast effects run on every typeId 24 death; the group
                                    // check afterwards is the same rule as for types 0 and 7, seen
                                    // from type 24.
                                    if (countActive(this.npcs[7]) == 0 && countActive(this.npcs[24]) == 1 && countActive(this.npcs[0]) == 0) {
                                        startSequence((byte) 6);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (structure.type.typeId) {
                                case 0:
                                    // Level 3 chains three types: the last type 0 starts sequence
                                    // 2, the last type 12 sequence 3, and the last type 13 sets
                                    // deathFlag and starts sequence 5.
                                    if (countActive(this.npcs[0]) == 1) {
                                        startSequence((byte) 2);
                                    }
                                    break;
                                case 12:
                                    if (countActive(this.npcs[12]) == 1) {
                                        startSequence((byte) 3);
                                    }
                                    break;
                                case 13:
                                    if (countActive(this.npcs[13]) == 1) {
                                        this.deathFlag = 1;
                                        startSequence((byte) 5);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (structure.type.typeId) {
                                case 4:
                                    if (countActive(this.npcs[4]) == 1) {
                                        // Levels 4, 5, 9 and 12 mostly show a dialog for the last
                                        // structure of a type, while level 9's typeId 19 starts
                                        // sequence 8 instead.
                                        showDialog((byte) 28);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (structure.type.typeId) {
                                case 15:
                                    if (countActive(this.npcs[15]) == 1) {
                                        showDialog((byte) 25);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (structure.type.typeId) {
                                case 17:
                                    if (countActive(this.npcs[17]) == 1) {
                                        showDialog((byte) 4);
                                    }
                                    break;
                                case 18:
                                    if (countActive(this.npcs[18]) == 1) {
                                        showDialog((byte) 6);
                                    }
                                    break;
                                case 19:
                                    if (countActive(this.npcs[19]) == 1) {
                                        startSequence((byte) 8);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 12:
                            switch (structure.type.typeId) {
                                case 7:
                                    if (countActive(this.npcs[7]) == 1) {
                                        showDialog((byte) 35);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 13:
                            switch (structure.type.typeId) {
                                case 21:
                                    if (countActive(this.npcs[21]) == 1) {
                                        // Level 13: the last typeId 21 structure starts sequence
                                        // 16.
                                        startSequence((byte) 16);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 14:
                            switch (structure.type.typeId) {
                                case 22:
                                    if (countActive(this.npcs[22]) == 1) {
                                        // Order matters here: state takes nextSpawnSlot before
                                        // startSequence(9) runs, and player.mode is set only after
                                        // it returns.
                                        state = nextSpawnSlot;
                                        startSequence((byte) 9);
                                        player.mode = nextMode;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Every death credits one stat point regardless of level. Behaviour-1
                    // structures count towards stat 7 and all other behaviours towards stat 4.
                    if (structure.type.behavior == 1) {
                        player.addStat(7, 1);
                    } else {
                        player.addStat(4, 1);
                    }
                    // The mask clears the low 10 bits and the sign bit, snapping to the tile's
                    // corner, and +512 moves to its centre. For example, x = 5000 gives 4096 + 512
                    // = 4608.
                    int dropX = (structure.x & 0x7ffffc00) + 512;
                    int dropY = (structure.y & 0x7ffffc00) + 512;
                    // weighted pick of the dropped item type, -1 when nothing drops
                    int weightSum = 0;
                    // For example, with levelParams {200, 100, 50}, a roll of 250 passes 200 and
                    // stops at 300, so dropType is 1. A roll of 400 exceeds the total of 350, so
                    // dropType stays -1 and nothing is spawned.
                    int roll = ResourceChecker.random(1, 1000);
                    byte dropType = -1;
                    for (int j = 0; j < this.levelParams.length; j++) {
                        if ((weightSum += this.levelParams[j]) >= roll) {
                            dropType = (byte) j;
                            break;
                        }
                    }
                    // The item must compute its cell before it is filed, because the bucket is
                    // chosen from the item's cellX and cellY.
                    if (dropType != -1) {
                        Item item = new Item();
                        item.kind = 5;
                        item.type = dropType;
                        item.x = dropX;
                        item.y = dropY;
                        item.updateCell();
                        this.buckets[item.cellX][item.cellY].addElement(item);
                    }
                }
            } else if (structure.active) {
                Structure entity2b = structure;
                // The behaviour number picks the AI. 0 and 1 are inline state machines that differ
                // mainly in how the player is first noticed; 2 and 3 are handed to other methods,
                // and 4 only turns to face its waypoint.
                switch (structure.type.behavior) {
                    case 0:
                        switch (entity2b.getState()) {
                            // Behaviour 0 state 0 stands still facing the player. It switches to
                            // chase (5) only when watchMode is 1, the squared distance is within
                            // sightRange and the map gives line of sight.
                            case 0:
                                // Ranges are compared with squared distances, so a sightRange of
                                // 4194304 reaches 2048 units, which is two tiles.
                                if (entity2b.watchMode == 1 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            // State 1 patrols back and forth between waypoint and otherWaypoint.
                            // moveToward only proposes the step in nextX and nextY, and the
                            // position changes through commitMove.
                            case 1:
                                if (entity2b.watchMode == 1 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                entity2b.moveToward(entity2b.waypointX, entity2b.waypointY, delta);
                                // A blocked step is dropped for this frame and the two waypoints
                                // are swapped, so the patrol turns back instead of pushing into
                                // the occupant.
                                if (isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    int swapX = entity2b.otherWaypointX;
                                    int swapY = entity2b.otherWaypointY;
                                    entity2b.otherWaypointX = entity2b.waypointX;
                                    entity2b.otherWaypointY = entity2b.waypointY;
                                    entity2b.waypointX = swapX;
                                    entity2b.waypointY = swapY;
                                } else {
                                    // True when the waypoint lies between the current and proposed
                                    // positions on both axes, i.e. it is reached or overshot this
                                    // frame. For example, x 3000, nextX 3100 and waypointX 3072
                                    // counts as passed on x.
                                    if (((entity2b.nextX >= entity2b.waypointX && entity2b.waypointX >= entity2b.x) || (entity2b.nextX <= entity2b.waypointX && entity2b.waypointX <= entity2b.x))
                                            && ((entity2b.nextY >= entity2b.waypointY && entity2b.waypointY >= entity2b.y) || (entity2b.nextY <= entity2b.waypointY && entity2b.waypointY <= entity2b.y))) {
                                        int swapX = entity2b.otherWaypointX;
                                        int swapY = entity2b.otherWaypointY;
                                        entity2b.otherWaypointX = entity2b.waypointX;
                                        entity2b.otherWaypointY = entity2b.waypointY;
                                        entity2b.waypointX = swapX;
                                        entity2b.waypointY = swapY;
                                    }
                                    // The step is still committed after a swap, so the structure
                                    // may go slightly past the waypoint before heading to the
                                    // other one next frame.
                                    entity2b.commitMove();
                                }
                                entity2b.direction = entity2b.directionTo(entity2b.waypointX, entity2b.waypointY);
                                break;
                            // Chase state. Beyond chaseRange the structure gives up (10). Inside
                            // attackRange it backs off (8) when within half the squared range,
                            // otherwise it attacks (6) if it has line of sight; with neither, it
                            // keeps closing in.
                            case 5: {
                                int dist;
                                if ((dist = distanceSquared(entity2b.x, entity2b.y, player.x, player.y)) > entity2b.type.chaseRange) {
                                    entity2b.setState((byte) 10);
                                    break;
                                }
                                // Halving a squared range shrinks the distance by about 0.71. For
                                // example, attackRange 1048576 (1024 units) gives a back-off
                                // radius of about 724 units.
                                if (dist <= entity2b.type.attackRange) {
                                    if (dist <= entity2b.type.attackRange >> 1) {
                                        entity2b.setState((byte) 8);
                                        break;
                                    }
                                    if (GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                        entity2b.setState((byte) 6);
                                        break;
                                    }
                                }
                                // A free direct step toward the player clears both detour flags,
                                // so the next obstacle starts a fresh detour.
                                entity2b.moveToward(player.x, player.y, delta);
                                if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    entity2b.detouring = false;
                                    entity2b.reversed = false;
                                    entity2b.direction = entity2b.directionTo(player.x, player.y);
                                    entity2b.commitMove();
                                    break;
                                }
                                // An ongoing detour keeps its stepX/stepY vector while the way is
                                // free. Once blocked it drops the flag, so the next frame tries
                                // the direct step again before choosing a new detour.
                                if (entity2b.detouring) {
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                    if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.commitMove();
                                    } else {
                                        entity2b.detouring = false;
                                    }
                                } else {
                                    // A new detour tries the horizontal axis toward the player
                                    // first; XOR of stepY with itself zeroes it, making the vector
                                    // purely horizontal.
                                    entity2b.detouring = true;
                                    entity2b.stepX = player.x > entity2b.x ? entity2b.speed : -entity2b.speed;
                                    entity2b.stepY ^= entity2b.stepY;
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    if (!isSolidTile(entity2b.nextX, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.x = entity2b.nextX;
                                    } else {
                                        entity2b.stepX ^= entity2b.stepX;
                                        entity2b.stepY = player.y > entity2b.y ? entity2b.speed : -entity2b.speed;
                                        entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                        if (!isSolidTile(entity2b.x, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                            entity2b.y = entity2b.nextY;
                                        } else if (!entity2b.reversed) {
                                            entity2b.stepX = -entity2b.stepX;
                                            entity2b.stepY = -entity2b.stepY;
                                            entity2b.reversed = true;
                                        } else {
                                            entity2b.setState((byte) 0);
                                        }
                                    }
                                }
                                // Facing follows the detour's step vector rather than the player,
                                // so a detouring structure looks where it walks.
                                entity2b.direction = Structure.directionBetween(0, 0, entity2b.stepX, entity2b.stepY);
                                break;
                            }
                            // Attack state. Within attackRange and line of sight, a hit lands only
                            // after stateDuration has passed; the player takes getDamage(), the
                            // attack sound plays and the structure moves to recovery (7). Leaving
                            // range sends it back to chase.
                            case 6: {
                                int dist;
                                if ((dist = distanceSquared(entity2b.x, entity2b.y, player.x, player.y)) <= entity2b.type.attackRange) {
                                    if (dist <= entity2b.type.attackRange >> 1) {
                                        entity2b.setState((byte) 8);
                                    } else if (GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                        if (entity2b.stateTime > entity2b.stateDuration) {
                                            damagePlayer(entity2b.type.getDamage());
                                            playSound(entity2b.type.attackSound);
                                            entity2b.setState((byte) 7);
                                        }
                                    }
                                } else {
                                    entity2b.setState((byte) 5);
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            }
                            // Recovery waits out stateDuration and returns to attack, so hits come
                            // once per 6-to-7-to-6 cycle.
                            case 7:
                                if (entity2b.stateTime > entity2b.stateDuration) {
                                    entity2b.setState((byte) 6);
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            // Back-off state. Once the player is beyond half of attackRange, it
                            // returns to attack (6) when in range with line of sight, or to chase
                            // (5) otherwise.
                            case 8: {
                                int dist;
                                if ((dist = distanceSquared(entity2b.x, entity2b.y, player.x, player.y)) > entity2b.type.attackRange >> 1) {
                                    if (dist <= entity2b.type.attackRange && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                        entity2b.setState((byte) 6);
                                        break;
                                    }
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                // The run target keeps the player's coordinate on the dominant
                                // axis and mirrors the player across the structure on the other.
                                // For example, structure (4096, 4096) and player (6144, 5120) give
                                // a target of (6144, 3072).
                                if (MathUtil.abs(player.x - entity2b.x) > MathUtil.abs(player.y - entity2b.y)) {
                                    entity2b.runToward(player.x, entity2b.y + (entity2b.y - player.y), delta);
                                } else {
                                    entity2b.runToward(entity2b.x + (entity2b.x - player.x), player.y, delta);
                                }
                                // The proposed position is clamped to stay roughly one tile inside
                                // the map's width and height before collision is tested.
                                if (entity2b.nextX > GameMap.width - 1024) {
                                    entity2b.nextX = GameMap.width - 1024;
                                } else if (entity2b.nextX < 1024) {
                                    entity2b.nextX = 1023;
                                }
                                if (entity2b.nextY > GameMap.height - 1024) {
                                    entity2b.nextY = GameMap.height - 1024;
                                } else if (entity2b.nextY < 1024) {
                                    entity2b.nextY = 1023;
                                }
                                // From here the back-off uses the same free-step and detour
                                // pattern as chase, except that new detours step away from the
                                // player.
                                if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    entity2b.detouring = false;
                                    entity2b.reversed = false;
                                    entity2b.commitMove();
                                } else if (entity2b.detouring) {
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                    if (entity2b.nextX > GameMap.width - 1024) {
                                        entity2b.nextX = GameMap.width - 1024;
                                    } else if (entity2b.nextX < 1024) {
                                        entity2b.nextX = 1023;
                                    }
                                    if (entity2b.nextY > GameMap.height - 1024) {
                                        entity2b.nextY = GameMap.height - 1024;
                                    } else if (entity2b.nextY < 1024) {
                                        entity2b.nextY = 1023;
                                    }
                                    if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.commitMove();
                                    } else {
                                        entity2b.detouring = false;
                                    }
                                } else {
                                    entity2b.detouring = true;
                                    entity2b.stepX = player.x > entity2b.x ? -entity2b.speed : entity2b.speed;
                                    entity2b.stepY ^= entity2b.stepY;
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    if (entity2b.nextX > GameMap.width - 1024) {
                                        entity2b.nextX = GameMap.width - 1024;
                                    } else if (entity2b.nextX < 1024) {
                                        entity2b.nextX = 1023;
                                    }
                                    if (!isSolidTile(entity2b.nextX, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.x = entity2b.nextX;
                                    } else {
                                        entity2b.stepX ^= entity2b.stepX;
                                        entity2b.stepY = player.y > entity2b.y ? -entity2b.speed : entity2b.speed;
                                        entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                        if (entity2b.nextY > GameMap.height - 1024) {
                                            entity2b.nextY = GameMap.height - 1024;
                                        } else if (entity2b.nextY < 1024) {
                                            entity2b.nextY = 1024;
                                        }
                                        // With both detour axes blocked, the structure falls back
                                        // to attacking if the player is in range and visible;
                                        // otherwise it stays in back-off and retries next frame.
                                        if (!isSolidTile(entity2b.x, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                            entity2b.y = entity2b.nextY;
                                        } else if (distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.attackRange
                                                && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                            entity2b.setState((byte) 6);
                                        }
                                    }
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            }
                            // State 9 is a timed flight. After stateDuration it resumes chase (5),
                            // and like chase it gives up (10) beyond chaseRange.
                            case 9:
                                if (entity2b.stateTime > entity2b.stateDuration) {
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                if (distanceSquared(entity2b.x, entity2b.y, player.x, player.y) > entity2b.type.chaseRange) {
                                    entity2b.setState((byte) 10);
                                    break;
                                }
                                // runToward proposes the step; the result is then clamped to a
                                // one-tile margin from the map edges like the back-off state.
                                entity2b.runToward(player.x, player.y, delta);
                                if (entity2b.nextX > GameMap.width - 1024) {
                                    entity2b.nextX = GameMap.width - 1024;
                                } else if (entity2b.nextX < 1024) {
                                    entity2b.nextX = 1024;
                                }
                                if (entity2b.nextY > GameMap.height - 1024) {
                                    entity2b.nextY = GameMap.height - 1024;
                                } else if (entity2b.nextY < 1024) {
                                    entity2b.nextY = 1024;
                                }
                                if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    entity2b.detouring = false;
                                    entity2b.reversed = false;
                                    // Facing is set opposite to the direction toward the player.
                                    entity2b.direction = Angles.opposite(entity2b.directionTo(player.x, player.y));
                                    entity2b.commitMove();
                                    break;
                                }
                                if (entity2b.detouring) {
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                    if (entity2b.nextX > GameMap.width - 1024) {
                                        entity2b.nextX = GameMap.width - 1024;
                                    } else if (entity2b.nextX < 1024) {
                                        entity2b.nextX = 1024;
                                    }
                                    if (entity2b.nextY > GameMap.height - 1024) {
                                        entity2b.nextY = GameMap.height - 1024;
                                    } else if (entity2b.nextY < 1024) {
                                        entity2b.nextY = 1024;
                                    }
                                    if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.commitMove();
                                    } else {
                                        entity2b.detouring = false;
                                    }
                                } else {
                                    // A new detour in this state starts on the horizontal axis
                                    // away from the player, then tries the vertical one.
                                    entity2b.detouring = true;
                                    entity2b.stepX = player.x > entity2b.x ? -entity2b.speed : entity2b.speed;
                                    entity2b.stepY ^= entity2b.stepY;
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    if (entity2b.nextX > GameMap.width - 1024) {
                                        entity2b.nextX = GameMap.width - 1024;
                                    } else if (entity2b.nextX < 1024) {
                                        entity2b.nextX = 1024;
                                    }
                                    if (!isSolidTile(entity2b.nextX, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.x = entity2b.nextX;
                                    } else {
                                        entity2b.stepX ^= entity2b.stepX;
                                        entity2b.stepY = player.y > entity2b.y ? -entity2b.speed : entity2b.speed;
                                        entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                        if (entity2b.nextY > GameMap.height - 1024) {
                                            entity2b.nextY = GameMap.height - 1024;
                                        } else if (entity2b.nextY < 1024) {
                                            entity2b.nextY = 1024;
                                        }
                                        if (!isSolidTile(entity2b.x, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                            entity2b.y = entity2b.nextY;
                                        } else {
                                            // Unlike chase, there is no reversal attempt here; a
                                            // fully blocked flight ends at once in chase.
                                            entity2b.setState((byte) 5);
                                        }
                                    }
                                }
                                entity2b.direction = Structure.directionBetween(0, 0, entity2b.stepX, entity2b.stepY);
                                break;
                            // Lost state. Seeing the player within sightRange resumes chase. After
                            // more than 5000 in this state, returnHome runs only when neither the
                            // structure nor its home tile centre is on screen; e.g. home tile (3,
                            // 4) is tested at (3584, 4608).
                            case 10:
                                if (distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                } else if (entity2b.stateTime > 5000L && !isOnScreen(entity2b.x, entity2b.y)
                                        && !isOnScreen((entity2b.homeTileX << 10) + 512, (entity2b.homeTileY << 10) + 512)
                                        && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    // Breaking here skips the facing update, since returnHome has
                                    // handled the structure.
                                    returnHome(entity2b);
                                    break;
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Behaviour 1 mirrors behaviour 0's chase, attack and lost states but has no
                    // back-off or flight. Its calm states notice the player only while alarmCount
                    // is above zero.
                    case 1:
                        switch (entity2b.getState()) {
                            case 0:
                                // Same detection test as in states 1 to 4: alarmCount above zero,
                                // within sightRange and with line of sight.
                                if (alarmCount > 0 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            case 1:
                                if (alarmCount > 0 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                // Patrol works exactly as behaviour 0's state 1: a blocked step
                                // swaps waypoints, and a passed waypoint swaps them after the
                                // move.
                                entity2b.moveToward(entity2b.waypointX, entity2b.waypointY, delta);
                                if (isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    int swapX = entity2b.otherWaypointX;
                                    int swapY = entity2b.otherWaypointY;
                                    entity2b.otherWaypointX = entity2b.waypointX;
                                    entity2b.otherWaypointY = entity2b.waypointY;
                                    entity2b.waypointX = swapX;
                                    entity2b.waypointY = swapY;
                                } else {
                                    if (((entity2b.nextX >= entity2b.waypointX && entity2b.waypointX >= entity2b.x) || (entity2b.nextX <= entity2b.waypointX && entity2b.waypointX <= entity2b.x))
                                            && ((entity2b.nextY >= entity2b.waypointY && entity2b.waypointY >= entity2b.y) || (entity2b.nextY <= entity2b.waypointY && entity2b.waypointY <= entity2b.y))) {
                                        int swapX = entity2b.otherWaypointX;
                                        int swapY = entity2b.otherWaypointY;
                                        entity2b.otherWaypointX = entity2b.waypointX;
                                        entity2b.otherWaypointY = entity2b.waypointY;
                                        entity2b.waypointX = swapX;
                                        entity2b.waypointY = swapY;
                                    }
                                    entity2b.commitMove();
                                }
                                entity2b.direction = entity2b.directionTo(entity2b.waypointX, entity2b.waypointY);
                                break;
                            // State 2 wanders along the stored step vector until stateDuration
                            // runs out, then pauses (4).
                            case 2:
                                if (alarmCount > 0 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                if (entity2b.stateTime >= entity2b.stateDuration) {
                                    entity2b.setState((byte) 4);
                                    break;
                                }
                                // nextX and nextY are only refreshed for a non-zero step
                                // component. Nearing within 256 units of an edge flips that
                                // component and the facing, and the frame ends without moving.
                                if (entity2b.stepX != 0) {
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    if (entity2b.nextX < 256 || entity2b.nextX >= GameMap.width - 256) {
                                        entity2b.stepX = -entity2b.stepX;
                                        entity2b.direction = Angles.opposite(entity2b.direction);
                                        break;
                                    }
                                }
                                if (entity2b.stepY != 0) {
                                    entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                    if (entity2b.nextY < 256 || entity2b.nextY >= GameMap.height - 256) {
                                        entity2b.stepY = -entity2b.stepY;
                                        entity2b.direction = Angles.opposite(entity2b.direction);
                                        break;
                                    }
                                }
                                // An occupied target point switches to the blocked state (3)
                                // without moving.
                                if (isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    entity2b.setState((byte) 3);
                                    break;
                                }
                                // on crossing a tile's centre line, follow the waypoint placed on that tile
                                switch (entity2b.direction) {
                                    // Direction 0 is treated as moving toward smaller x, 1 larger
                                    // x, 2 smaller y and 3 larger y. For example, x 5700 (fraction
                                    // 580) to nextX 5600 (fraction 480) crosses the centre at 5632
                                    // under direction 0.
                                    case 0: {
                                        Waypoint waypoint;
                                        if ((entity2b.x & 0x3FF) > 512 && (entity2b.nextX & 0x3FF) <= 512
                                                && (waypoint = GameMap.waypointAt(entity2b.x, entity2b.y)) != null) {
                                            // The waypoint is looked up at the position before the
                                            // move, i.e. the tile whose centre is being crossed.
                                            // applyWaypoint may change the step or direction
                                            // before commitMove applies the step computed above.
                                            applyWaypoint(entity2b, waypoint);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        Waypoint waypoint;
                                        if ((entity2b.x & 0x3FF) < 512 && (entity2b.nextX & 0x3FF) >= 512
                                                && (waypoint = GameMap.waypointAt(entity2b.x, entity2b.y)) != null) {
                                            applyWaypoint(entity2b, waypoint);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        Waypoint waypoint;
                                        if ((entity2b.y & 0x3FF) > 512 && (entity2b.nextY & 0x3FF) <= 512
                                                && (waypoint = GameMap.waypointAt(entity2b.x, entity2b.y)) != null) {
                                            applyWaypoint(entity2b, waypoint);
                                        }
                                        break;
                                    }
                                    case 3: {
                                        Waypoint waypoint;
                                        if ((entity2b.y & 0x3FF) < 512 && (entity2b.nextY & 0x3FF) >= 512
                                                && (waypoint = GameMap.waypointAt(entity2b.x, entity2b.y)) != null) {
                                            applyWaypoint(entity2b, waypoint);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                entity2b.commitMove();
                                break;
                            // Blocked state. After stateDuration it resumes wandering (2) if the
                            // target point is free; otherwise it either reverses its step vector
                            // or restarts the wait.
                            case 3:
                                if (alarmCount > 0 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                if (entity2b.stateTime >= entity2b.stateDuration) {
                                    if (!isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.setState((byte) 2);
                                    } else if (ResourceChecker.random(1, 100) > 60) {
                                        entity2b.stepX = -entity2b.stepX;
                                        entity2b.stepY = -entity2b.stepY;
                                    } else {
                                        // Resetting stateTime makes the structure wait a full
                                        // stateDuration again before the next check.
                                        entity2b.stateTime = 0L;
                                    }
                                }
                                break;
                            // Pause state: it stands until stateDuration passes, then wanders
                            // again (2).
                            case 4:
                                if (alarmCount > 0 && distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                    break;
                                }
                                if (entity2b.stateTime >= entity2b.stateDuration) {
                                    entity2b.setState((byte) 2);
                                }
                                break;
                            // Being in chase marks the alarm. Unlike behaviour 0, there is no
                            // half-range back-off: inside attackRange with line of sight it
                            // attacks directly.
                            case 5: {
                                this.alarmRaised = true;
                                int dist;
                                if ((dist = distanceSquared(entity2b.x, entity2b.y, player.x, player.y)) > entity2b.type.chaseRange) {
                                    entity2b.setState((byte) 10);
                                    break;
                                }
                                // Within attackRange but without line of sight, the structure
                                // keeps closing in rather than waiting.
                                if (dist <= entity2b.type.attackRange && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 6);
                                    break;
                                }
                                entity2b.moveToward(player.x, player.y, delta);
                                if (entity2b.nextX >= 131072 || entity2b.nextY >= 131072 || entity2b.nextX < 0 || entity2b.nextY < 0) {
                                    entity2b.moveToward(player.x, player.y, delta);
                                }
                                if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    entity2b.detouring = false;
                                    entity2b.reversed = false;
                                    entity2b.direction = entity2b.directionTo(player.x, player.y);
                                    entity2b.commitMove();
                                    break;
                                }
                                if (entity2b.detouring) {
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                    if (!isSolidTile(entity2b.nextX, entity2b.nextY) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.commitMove();
                                    } else {
                                        entity2b.detouring = false;
                                    }
                                } else {
                                    entity2b.detouring = true;
                                    entity2b.stepX = player.x > entity2b.x ? entity2b.speed : -entity2b.speed;
                                    entity2b.stepY ^= entity2b.stepY;
                                    entity2b.nextX = entity2b.x + (entity2b.stepX * delta >> 10);
                                    if (!isSolidTile(entity2b.nextX, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                        entity2b.x = entity2b.nextX;
                                    } else {
                                        entity2b.stepX ^= entity2b.stepX;
                                        entity2b.stepY = player.y > entity2b.y ? entity2b.speed : -entity2b.speed;
                                        entity2b.nextY = entity2b.y + (entity2b.stepY * delta >> 10);
                                        if (!isSolidTile(entity2b.x, entity2b.y) && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                            entity2b.y = entity2b.nextY;
                                        } else if (!entity2b.reversed) {
                                            entity2b.stepX = -entity2b.stepX;
                                            entity2b.stepY = -entity2b.stepY;
                                            entity2b.reversed = true;
                                        } else {
                                            entity2b.setState((byte) 0);
                                        }
                                    }
                                }
                                entity2b.direction = Structure.directionBetween(0, 0, entity2b.stepX, entity2b.stepY);
                                break;
                            }
                            // Attack and recovery mirror behaviour 0 but also set alarmRaised
                            // every frame; losing range or sight returns to chase.
                            case 6:
                                this.alarmRaised = true;
                                if (distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.attackRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    if (entity2b.stateTime > entity2b.stateDuration) {
                                        damagePlayer(entity2b.type.getDamage());
                                        playSound(entity2b.type.attackSound);
                                        entity2b.setState((byte) 7);
                                    }
                                } else {
                                    entity2b.setState((byte) 5);
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            case 7:
                                this.alarmRaised = true;
                                if (entity2b.stateTime > entity2b.stateDuration) {
                                    entity2b.setState((byte) 6);
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            // Lost state, the same as behaviour 0's: reacquire on sight, or
                            // returnHome after 5000 when the structure and its home tile are both
                            // off screen and the target point is free.
                            case 10:
                                if (distanceSquared(entity2b.x, entity2b.y, player.x, player.y) <= entity2b.type.sightRange
                                        && GameMap.hasLineOfSight(entity2b.x, entity2b.y, player.x, player.y)) {
                                    entity2b.setState((byte) 5);
                                } else if (entity2b.stateTime > 5000L && !isOnScreen(entity2b.x, entity2b.y)
                                        && !isOnScreen((entity2b.homeTileX << 10) + 512, (entity2b.homeTileY << 10) + 512)
                                        && !isPointOccupied(entity2b.nextX, entity2b.nextY)) {
                                    returnHome(entity2b);
                                    break;
                                }
                                entity2b.direction = entity2b.directionTo(player.x, player.y);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Behaviours 2 and 3 get the same delta and do their own state handling in
                    // updateShooter and updateSpecial.
                    case 2:
                        updateShooter(entity2b, delta);
                        break;
                    case 3:
                        updateSpecial(entity2b, delta);
                        break;
                    // Behaviour 4 never moves here; it only turns toward waypointX/waypointY each
                    // frame.
                    case 4:
                        entity2b.direction = entity2b.directionTo(entity2b.waypointX, entity2b.waypointY);
                        break;
                    default:
                        break;
                }
            }
            // Live structures, including inactive ones and those still inside state 11, are
            // re-binned. The new bucket is added before the old one is cleared, and nothing
            // changes when the cell is unchanged.
            if (structure.getState() != -2) {
                int oldCellX = structure.cellX;
                int oldCellY = structure.cellY;
                structure.updateCell();
                if (oldCellX != structure.cellX || oldCellY != structure.cellY) {
                    this.buildingCells[structure.cellX][structure.cellY].addElement(structure);
                    this.buildingCells[oldCellX][oldCellY].removeElement(structure);
                }
            } else {
                // A structure at -2 skipped updateCell, so cellX and cellY still name the bucket
                // that holds it, and the removal finds it there. Removing it from debris is
                // allowed mid-loop because the walk runs backwards.
                this.buildingCells[structure.cellX][structure.cellY].removeElement(structure);
                this.debris.removeElement(structure);
            }
        }
    }
}
