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
package Game;
import ZenvoRa.Trigger;

import java.util.Vector;

public final class Mafia implements Game_2 {

    private static Player2 player;
    private static Map map;
    /**
     * Index into enemyTypes of the type used for every cop created by the two cop-spawn methods.
     */
    private static byte crimeEnemyId;
    /**
     * While this is zero or below, cops never switch to the chase state from states 0 to 4. An
     * aggro test that finds a cop in range while it is exactly 0 raises it.
     */
    private static int crimeLevelInt;
    /**
     * Set to true on every tick that any cop is in state 5, 6 or 7.
     */
    private boolean crimeLevelIsBlocked;
    // crimeLevelShootNearCopPoints - количество очков крима увеличиваемое при стрельбе рядом с копом
    private int crimeLevelShootNearCopPoints;
    /**
     * Every live enemy. Entries are added in enemySpawn and removed by enemyWorldAssign once their
     * state is -2.
     */
    private Vector enemies;
    private EnemyType[] enemyTypes;
    /**
     * Grid of buckets indexed [shX][shY]. Each enemy sits in the bucket matching its stored
     * shX/shY, so enemiesAggroTest only scans the cells near the player.
     */
    private Vector[][] spatialZonesEnemies;
    private int spatialZoneNearX1;
    private int spatialZoneNearY1;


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
                    if ((getRangeQ(player.positionXf, player.positionYf, ttemp.positionXf, ttemp.positionYf) <= ttemp.enemyType.aggroRangeQf) && ttemp.isVisible && ttemp.isVisible) {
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
                // Standing state. Unlike states 1, 3 and 4, it does not return after switching to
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
                // As in state 0, a switch to 5 does not return here, so the walking step below
                // still runs this tick.
                if (!((crimeLevelInt <= 0) || (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.eyeRangeQf) || (!map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))) {
                    enemy.stateChange((byte) 5);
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
}
