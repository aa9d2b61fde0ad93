/*
 * Runs one tick of an enemy's offensive behaviour as a state machine keyed by a byte state code.
 * It reads the shared player and map to decide whether the enemy watches, patrols, chases, shoots,
 * flees or gives up. Every moving state first asks the enemy for a proposed position and tests it
 * against walls and cars. The move is committed only when that test passes, through positionAccept
 * or a direct write to the position field. Sighting moves 0 or 1 to 5, being in range moves 5 to
 * 6, and 6 and 7 alternate while shooting. Distance moves 5 or 9 to 10, which returns to 5 or
 * respawns.
 */
package Game;

public final class Mafia implements Game_2 {
    /**
     * Static, so every instance reads the same player; only its position is used here, as the
     * target for chasing, fleeing, facing and range checks.
     */
    private static Player2 player;
    /**
     * Used only for line-of-sight tests through isShootPossible; the map size limits come from
     * static constants on the Map class instead.
     */
    private static Map map;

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

}
