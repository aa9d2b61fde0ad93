/*
 * Runs enemy pedestrians as a per-tick state machine keyed on enemy.getState(). Watchers and
 * patrollers notice the player, chasers close in, and shooters fire after a timed wait. Enemies
 * that get too close back away or flee, and those that lose the player respawn once it is
 * off-screen. Each tick reads the shared static player and map, lets moveTo or moveFrom fill
 * proposedPosition, tests that point against environment and cars, and then either commits it with
 * positionAccept or falls back to sliding along one axis. Positions are fixed-point with 10
 * fractional bits, so 1024 units make one cell and speed * deltaTime >> 10 is a step length.
 */
package Game;

import WelbeLia.Mat;

/**
 * Keeps player and map in static fields, so every instance and every enemy update reads the same
 * two objects.
 */
public final class Mafia implements Game_2 {
    /**
     * Read on every tick of every state without a null check, so it must be assigned before any
     * enemy update runs.
     */
    private static Player2 player;
    /**
     * Supplies isShootPossible for line-of-fire tests and the static widthTotalF and heightTotalF
     * used to clamp moves; like player, it must be set before updates run.
     */
    private static Map map;

    /**
     * Serves enemies that never move: it only turns the facing toward the stored patrol
     * destination and leaves position and state unchanged.
     */
    private void enemyAIStaticUpdate(Enemy enemy, int deltaTime) {
        // неподвижный пешеход только смотрит в сторону точки патрулирования
        enemy.direction = enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
    }

    /**
     * Advances one enemy by one tick of deltaTime. A case may call stateChange, and the new
     * state's logic runs from the next call. States 2 to 4 and any unlisted value reach default
     * and do nothing.
     */
    private void enemyAIFightingUpdate(Enemy enemy, int deltaTime) {
        switch (enemy.getState()) {

            // Stationary lookout. Only aggroLevel exactly 1 reacts: when the player is within
            // eyeRangeQf and map.isShootPossible reports a clear line, the enemy switches to
            // chasing (5).
            case 0: {
                if (enemy.aggroLevel == 1) {
                    if (getRangeQ(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf) <= enemy.enemyType.eyeRangeQf) {
                        if (map.isShootPossible(enemy.positionXf,
                                enemy.positionYf,
                                player.positionXf,
                                player.positionYf)) {
                            enemy.stateChange((byte) 5);
                        }
                    }
                }
                // Runs even on the tick the enemy switches to 5, so it already faces the player
                // when the chase begins.
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
            }
            break;

            case 1:
                //патрулирование между двумя точками

                if (enemy.aggroLevel == 1) {
                    //агрессия контролируется уровнем
                    if (getRangeQ(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf) <= enemy.enemyType.eyeRangeQf) {
                        if (map.isShootPossible(enemy.positionXf,
                                enemy.positionYf,
                                player.positionXf,
                                player.positionYf)) {
                            enemy.stateChange((byte) 5);
                            // Returning skips the patrol step, so the enemy does not move on the
                            // tick it starts chasing.
                            return;
                        }
                    }
                }

                // moveTo only fills proposedPosition; nothing moves until positionAccept.
                enemy.moveTo(enemy.patrolDestXf, enemy.patrolDestYf, deltaTime);
                // A car on the proposed point turns the patrol around by swapping start and
                // destination, and the enemy stays where it is this tick.
                if (collisionTestMobVsCars(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)) {
                    //смена направления
                    {
                        int tempPositionXf = enemy.patrolStartXf;
                        int tempPositionYf = enemy.patrolStartYf;
                        enemy.patrolStartXf = enemy.patrolDestXf;
                        enemy.patrolStartYf = enemy.patrolDestYf;
                        enemy.patrolDestXf = tempPositionXf;
                        enemy.patrolDestYf = tempPositionYf;
                    }
                } else {

                    // Arrival test: on each axis the destination must lie between the current and
                    // the proposed position, inclusive, so this step reaches or passes it.
                    // Example: x moving 1000 to 1600 with destination 1500 passes (1600 >= 1500 >=
                    // 1000). A purely horizontal leg has equal y values, which pass both
                    // comparisons.
                    if ((((enemy.proposedPositionXf
                            >= enemy.patrolDestXf)
                            && (enemy.patrolDestXf
                            >= enemy.positionXf))
                            || ((enemy.proposedPositionXf
                            <= enemy.patrolDestXf)
                            && (enemy.patrolDestXf
                            <= enemy.positionXf)))
                            && (((enemy.proposedPositionYf
                            >= enemy.patrolDestYf)
                            && (enemy.patrolDestYf
                            >= enemy.positionYf))
                            || ((enemy.proposedPositionYf
                            <= enemy.patrolDestYf)
                            && (enemy.patrolDestYf
                            <= enemy.positionYf)))) {
                        //точка достигнута - смена направления
                        {
                            int tempPositionXf = enemy.patrolStartXf;
                            int tempPositionYf = enemy.patrolStartYf;
                            enemy.patrolStartXf = enemy.patrolDestXf;
                            enemy.patrolStartYf = enemy.patrolDestYf;
                            enemy.patrolDestXf = tempPositionXf;
                            enemy.patrolDestYf = tempPositionYf;
                        }
                    }

                    // The step is committed even when it goes past the destination, so the enemy
                    // can end a little beyond the turning point.
                    enemy.positionAccept();
                }

                // Evaluated after any swap, so the enemy already faces the next leg of the patrol.
                enemy.direction = enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
                break;

            // Chase. Beyond lostRangeQf the player is lost (10). Within shootRangeQf the enemy
            // backs off (8) if inside half that range, or starts aiming (6) if the line is clear.
            // Otherwise it walks toward the player.
            case 5: {
                int visibilityRangeF = getRangeQ(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf);

                if (visibilityRangeF > enemy.enemyType.lostRangeQf) {
                    enemy.stateChange((byte) 10);
                    break;
                }

                if (visibilityRangeF <= enemy.enemyType.shootRangeQf) {
                    // The shift halves the threshold: with shootRangeQf 40000, a range of 20000 or
                    // less sends the enemy to back off.
                    if (visibilityRangeF <= enemy.enemyType.shootRangeQf >> 1) {
                        enemy.stateChange((byte) 8);
                        break;
                    }
                    if (map.isShootPossible(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf)) {
                        enemy.stateChange((byte) 6);
                        break;
                    }
                }

                enemy.moveTo(player.positionXf,
                        player.positionYf, deltaTime);

                // The direct step is taken only if both the environment and car tests pass.
                // Success clears both slide flags, so the next blockage starts a fresh slide.
                if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)
                        && !collisionTestMobVsCars(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)) {
                    enemy.isSlide = false;
                    enemy.isSlideReverse = false;
                    enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                    enemy.positionAccept();
                    break;
                } else if (enemy.isSlide) {
                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * deltaTime >> 10);

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionAccept();
                    } else {
                        enemy.isSlide = false;
                    }
                } else {
                    // New slide: first try moving only along x toward the player at speedF; XOR of
                    // a value with itself zeroes the y component.
                    enemy.isSlide = true;
                    enemy.speedAlternativeXf = player.positionXf
                            > enemy.positionXf ? enemy.speedF : -enemy.speedF;
                    enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;

                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.positionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        // Success writes positionXf directly rather than through positionAccept,
                        // so y stays as it was.
                        enemy.positionXf = enemy.proposedPositionXf;
                    } else {
                        // With x blocked, zero the x component and try moving only along y toward
                        // the player.
                        enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = player.positionYf
                                > enemy.positionYf ? enemy.speedF : -enemy.speedF;

                        enemy.proposedPositionYf = enemy.positionYf
                                + (enemy.speedAlternativeYf * deltaTime >> 10);

                        if (!collisionTestMobVsEnv(enemy.positionXf,
                                enemy.proposedPositionYf)
                                && !collisionTestMobVsCars(enemy.proposedPositionXf,
                                enemy.proposedPositionYf)) {
                            enemy.positionYf = enemy.proposedPositionYf;
                        } else {
                            // Both axes blocked: the first time, the axis velocity is negated and
                            // isSlideReverse set, so the next continuing slide tries the other
                            // way. A second full block drops the enemy back to state 0.
                            if (!enemy.isSlideReverse) {
                                enemy.speedAlternativeXf = -enemy.speedAlternativeXf;
                                enemy.speedAlternativeYf = -enemy.speedAlternativeYf;
                                enemy.isSlideReverse = true;
                            } else {
                                enemy.stateChange((byte) 0);
                            }
                        }
                    }
                }
                // Facing comes from the vector (speedAlternativeXf, speedAlternativeYf) as seen
                // from the origin, so a sliding enemy looks along its slide rather than at the
                // player.
                enemy.direction = Enemy.getDirectionToTarget(0, 0,
                        enemy.speedAlternativeXf, enemy.speedAlternativeYf);
            }
            break;

            // Aiming. Coming too close sends the enemy to 8, and leaving shootRangeQf sends it
            // back to 5. With a clear line it fires once getStateTime exceeds stateTimeOverall. A
            // blocked line inside range keeps it here without firing.
            case 6: {
                int visibilityRangeF = getRangeQ(enemy.positionXf, enemy.positionYf, player.
                        positionXf, player.positionYf);

                if (visibilityRangeF <= enemy.enemyType.shootRangeQf) {
                    if ((visibilityRangeF <= enemy.enemyType.shootRangeQf >> 1)) {
                        enemy.stateChange((byte) 8);
                    } else if (map.isShootPossible(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf)) {

                        if (enemy.getStateTime() > enemy.stateTimeOverall) {
                            // Damage comes from the enemy type and is applied at once; state 7
                            // then holds the enemy before it can aim again.
                            playerDamageTake(enemy.enemyType.getDamage());
                            enemy.stateChange((byte) 7);
                        }
                    }
                } else {
                    enemy.stateChange((byte) 5);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            }

            // Pause after a shot. Once the state time exceeds stateTimeOverall the enemy returns
            // to 6, which makes it wait through its own timer again before the next shot.
            case 7:
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 6);
                }
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;

            // Backing off. Once the player is farther than half of shootRangeQf, the enemy goes to
            // 6 if still in range with a clear line, otherwise to 5. Closer than that, control
            // leaves this block and continues into the retreat code below, which only state 8
            // reaches.
            case 8: {
                int visibilityRangeF = getRangeQ(enemy.positionXf, enemy.positionYf,
                        player.positionXf, player.positionYf);
                if (visibilityRangeF > enemy.enemyType.shootRangeQf >> 1) {
                    if (visibilityRangeF <= enemy.enemyType.shootRangeQf
                            && map.isShootPossible(enemy.positionXf,
                            enemy.positionYf,
                            player.positionXf,
                            player.positionYf)) {
                        enemy.stateChange((byte) 6);
                    } else {
                        enemy.stateChange((byte) 5);
                    }
                    break;
                }
            }

            // The point to move from depends on the dominant axis. If horizontal distance is
            // larger, the point keeps the player's x but mirrors the player's y through the enemy
            // (2 * enemyY - playerY). In the other branch the x expression reduces to
            // player.positionXf, e.g. 5000 - (5000 - 3000) = 3000.
            if ((Mat.abs(player.positionXf - enemy.positionXf))
                    > (Mat.abs(player.positionYf - enemy.positionYf))) {
                //убежать от игрока

                enemy.moveFrom(player.positionXf,
                        enemy.positionYf + (enemy.positionYf - player.positionYf), deltaTime);
            } else {
                //убежать от игрока (в противоположном направлении)
                enemy.moveFrom(enemy.positionXf - (enemy.positionXf - player.positionXf), player.positionYf, deltaTime);
            }


            // Keeps the proposed point about one 1024-unit cell inside the map. With widthTotalF
            // 20480 the upper limit is 19456; values below 1024 become 1023.
            if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                enemy.proposedPositionXf = Map.widthTotalF - 1024;
            } else if (enemy.proposedPositionXf < 1024) {
                enemy.proposedPositionXf = (1024 - 1);
            }


            if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                enemy.proposedPositionYf = Map.heightTotalF - 1024;
            } else if (enemy.proposedPositionYf < 1024) {
                enemy.proposedPositionYf = (1024 - 1);
            }
            // Same collision-and-slide scheme as chasing, except every candidate point is clamped
            // first and the axis velocities point away from the player.
            if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                    enemy.proposedPositionYf)
                    && !collisionTestMobVsCars(enemy.proposedPositionXf,
                    enemy.proposedPositionYf)) {
                enemy.isSlide = false;
                enemy.isSlideReverse = false;

                enemy.positionAccept();
            } else {
                if (enemy.isSlide) {
                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = (1024 - 1);
                    }


                    if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                        enemy.proposedPositionYf = Map.heightTotalF - 1024;
                    } else if (enemy.proposedPositionYf < 1024) {
                        enemy.proposedPositionYf = (1024 - 1);
                    }


                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionAccept();
                    } else {
                        enemy.isSlide = false;
                    }
                } else {
                    // The signs are the reverse of the chase slide, so each axis attempt moves
                    // away from the player.
                    enemy.isSlide = true;
                    enemy.speedAlternativeXf = player.positionXf
                            > enemy.positionXf ? -enemy.speedF : enemy.speedF;
                    enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;

                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = (1024 - 1);
                    }


                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.positionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionXf = enemy.proposedPositionXf;
                    } else {
                        enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = player.positionYf
                                > enemy.positionYf ? -enemy.speedF : enemy.speedF;

                        enemy.proposedPositionYf = enemy.positionYf
                                + (enemy.speedAlternativeYf * deltaTime >> 10);

                        if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                            enemy.proposedPositionYf = Map.heightTotalF - 1024;
                        } else if (enemy.proposedPositionYf < 1024) {
                            enemy.proposedPositionYf = 1024;
                        }

                        if (!collisionTestMobVsEnv(enemy.positionXf,
                                enemy.proposedPositionYf)
                                && !collisionTestMobVsCars(enemy.proposedPositionXf,
                                enemy.proposedPositionYf)) {
                            enemy.positionYf = enemy.proposedPositionYf;
                        } else if (getRangeQ(enemy.positionXf,
                                enemy.positionYf,
                                player.positionXf,
                                player.positionYf) <= enemy.enemyType.shootRangeQf) {
                            if (map.isShootPossible(enemy.positionXf,
                                    enemy.positionYf,
                                    player.positionXf,
                                    player.positionYf)) {
                                enemy.stateChange((byte) 6);
                            }
                        }
                    }
                }
            }
            // Unlike a chasing slide, a retreating enemy keeps facing the player whatever way it
            // moved.
            enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);

            break;

            // Flight. It ends when getStateTime exceeds stateTimeOverall (back to chase, 5) or
            // when the player passes lostRangeQf (to 10). Until then the enemy moves directly away
            // from the player.
            case 9:
                if (enemy.getStateTime() > enemy.stateTimeOverall) {
                    enemy.stateChange((byte) 5);
                    break;
                }
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)
                        > enemy.enemyType.lostRangeQf) {
                    enemy.stateChange((byte) 10);
                    break;
                }

                //убежать от игрока
                enemy.moveFrom(player.positionXf, player.positionYf, deltaTime);

                // In this state a low value is clamped to exactly 1024, not 1023.
                if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                    enemy.proposedPositionXf = Map.widthTotalF - 1024;
                } else if (enemy.proposedPositionXf < 1024) {
                    enemy.proposedPositionXf = 1024;
                }

                if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                    enemy.proposedPositionYf = Map.heightTotalF - 1024;
                } else if (enemy.proposedPositionYf < 1024) {
                    enemy.proposedPositionYf = 1024;
                }

                if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)
                        && !collisionTestMobVsCars(enemy.proposedPositionXf,
                        enemy.proposedPositionYf)) {
                    enemy.isSlide = false;
                    enemy.isSlideReverse = false;
                    // While fleeing freely, the enemy faces opposite to the direction of the
                    // player.
                    enemy.direction = Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf,
                            player.positionYf));
                    enemy.positionAccept();
                    break;
                } else if (enemy.isSlide) {
                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);
                    enemy.proposedPositionYf = enemy.positionYf + (enemy.speedAlternativeYf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = 1024;
                    }

                    if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                        enemy.proposedPositionYf = Map.heightTotalF - 1024;
                    } else if (enemy.proposedPositionYf < 1024) {
                        enemy.proposedPositionYf = 1024;
                    }

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionAccept();
                    } else {
                        enemy.isSlide = false;
                    }
                } else {
                    // Axis fallback away from the player. If both axes are blocked, flight ends by
                    // returning to chase (5) instead of reversing as the chase does.
                    enemy.isSlide = true;
                    enemy.speedAlternativeXf = player.positionXf
                            > enemy.positionXf ? -enemy.speedF : enemy.speedF;
                    enemy.speedAlternativeYf ^= enemy.speedAlternativeYf;

                    enemy.proposedPositionXf = enemy.positionXf + (enemy.speedAlternativeXf * deltaTime >> 10);

                    if (enemy.proposedPositionXf > Map.widthTotalF - 1024) {
                        enemy.proposedPositionXf = Map.widthTotalF - 1024;
                    } else if (enemy.proposedPositionXf < 1024) {
                        enemy.proposedPositionXf = 1024;
                    }

                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf,
                            enemy.positionYf)
                            && !collisionTestMobVsCars(enemy.proposedPositionXf,
                            enemy.proposedPositionYf)) {
                        enemy.positionXf = enemy.proposedPositionXf;
                    } else {
                        enemy.speedAlternativeXf ^= enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf = player.positionYf
                                > enemy.positionYf ? -enemy.speedF : enemy.speedF;

                        enemy.proposedPositionYf = enemy.positionYf
                                + (enemy.speedAlternativeYf * deltaTime >> 10);

                        if (enemy.proposedPositionYf > Map.heightTotalF - 1024) {
                            enemy.proposedPositionYf = Map.heightTotalF - 1024;
                        } else if (enemy.proposedPositionYf < 1024) {
                            enemy.proposedPositionYf = 1024;
                        }

                        if (!collisionTestMobVsEnv(enemy.positionXf,
                                enemy.proposedPositionYf)
                                && !collisionTestMobVsCars(enemy.proposedPositionXf,
                                enemy.proposedPositionYf)) {
                            enemy.positionYf = enemy.proposedPositionYf;
                        } else {
                            enemy.stateChange((byte) 5);
                        }
                    }
                }
                // As in the chase, facing follows the slide vector rather than the player.
                enemy.direction = Enemy.getDirectionToTarget(0, 0,
                        enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                break;

            case 10:
                //проверить, способен ли пешеход вновь увидеть игрока
                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)
                        <= enemy.enemyType.eyeRangeQf
                        && map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)) {
                    enemy.stateChange((byte) 5);
                } else if (enemy.getStateTime() > 5000L) {
                    if (!spritesIsOnScreen(enemy.positionXf, enemy.positionYf)
                            && !(spritesIsOnScreen((enemy.spawnPositionX << 10) + 512, (enemy.spawnPositionY << 10) + 512))) {
                        if (!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)) {
                            enemyRespawn(enemy);
                            // Returning skips the facing update after enemyRespawn has run.
                            return;
                        }
                    }
                }
                // An enemy still waiting in this state keeps turning to face the player.
                enemy.direction = enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;

            default:
                break;
        }
    }
}
