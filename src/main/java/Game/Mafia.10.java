/*
 * Drives enemy combat behaviour and a scripted end-of-level scene for the game.
 * enemyAIDefensiveUpdate is a per-frame state machine keyed on enemy.getState(). Each movement
 * step has moveTo or moveFrom fill the enemy's proposed position, tests that position against the
 * environment and cars, and commits it with positionAccept only when it is clear. The epilogue
 * methods share the static epilogState and the chosen citizen. epilogInit must run before
 * epilogUpdate, which steps the numbered scene once per frame and reuses the same enemy, citizen
 * and car updates as normal play. epilogDispose drops the references afterwards, and epilogPaint
 * only draws the world.
 */
package Game;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player, map, camera and epilogue fields are static, so every instance shares them; the
 * sprite lists belong to each instance.
 */
public final class Mafia implements  Game_2 {

    /**
     * Every enemy decision measures against this player's position, and
     * player.weaponInfo[player.weapon][5] is compared directly with getRangeQ results, so it is on
     * the same range scale.
     */
    private static Player2 player;
    private static Map map;

    //states
    private static byte inGameState;

    //camera
    private static int  cameraOffsetCurrentXf;
    private static int  cameraOffsetCurrentYf;

    /**
     * Epilogue state 3 overwrites these each frame so the camera tracks the player's car.
     */
    private static int  cameraCurrentPositionXf;
    private static int  cameraCurrentPositionYf;

    //sprites
    private Vector enemies;
    /**
     * epilogInit keeps only the last element of this list as the scene's citizen; an empty list
     * leaves epilogCitizen unchanged.
     */
    private Vector citizens;
    /**
     * Same rule as citizens: epilogInit keeps the last element, or nothing new if the list is
     * empty.
     */
    private Vector cars;

    /**
     * Set to true when epilogue state 7 starts the conversation, and cleared once state 8 has run
     * for 1200 ms.
     */
    private static boolean cheatCodeImmortalFlag = false;

    /**
     * Scene step for epilogUpdate: reset to 0 by epilogInit and raised one step at a time by
     * epilogUpdate's own branches.
     */
    private static byte epilogState;

    /**
     * Chosen in epilogInit and set to null by epilogDispose, so epilogUpdate is only valid between
     * those two calls.
     */
    private Citizen epilogCitizen;
    private Car epilogCar;
    /**
     * Milliseconds accumulated in epilogue state 8; epilogInit resets it to 0.
     */
    private static int epilogDeathTimeCurrentMs;

    //enemy defensive behaviour
    private void enemyAIDefensiveUpdate(Enemy enemy, int timeElapsed)
    {
        // States used here: 0 stand and watch, 1 patrol, 5 chase, 6 aim and shoot, 7 pause after a
        // shot, 8 keep out of the player's weapon range, 9 timed retreat, 10 player lost. Slide
        // steps scale speed by (speed*timeElapsed)>>10. For example, speedF 2048 over 50 ms moves
        // 102400>>10 = 100 fixed-point steps.
        switch(enemy.getState())
        {
            // A standing enemy reacts only when aggroLevel is 1. Any other aggro level leaves it
            // facing the player without ever starting a chase.
            case 0:
                if(enemy.aggroLevel == 1)
                {
                    // Both nested tests must pass to start chasing: the player within eyeRangeQf,
                    // and a clear shot line from map.isShootPossible.
                    if(getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.eyeRangeQf)
                    if(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                    enemy.stateChange((byte)5);
                }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 1:
                //patrol between start and destination, swapping them at the end or when blocked by a car
                if(enemy.aggroLevel == 1)
                {
                    if(getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.eyeRangeQf)
                    if(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                    {
                        enemy.stateChange((byte)5);
                        // Leaving here skips the patrol step and the direction update, so a
                        // spotted enemy does not move this frame.
                        break;
                    }
                }
                // moveTo only fills proposedPositionXf/Yf; nothing moves until positionAccept.
                enemy.moveTo(enemy.patrolDestXf, enemy.patrolDestYf, timeElapsed);

                // When a car blocks the step, the ends swap and the position is not accepted, so
                // the enemy stays put and heads back next frame.
                if(collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    int tmpX=enemy.patrolStartXf;
                    int tmpY=enemy.patrolStartYf;

                    enemy.patrolStartXf=enemy.patrolDestXf;
                    enemy.patrolStartYf=enemy.patrolDestYf;

                    enemy.patrolDestXf=tmpX;
                    enemy.patrolDestYf=tmpY;
                }
                else
                {
                    // Arrival test: on each axis the destination must lie between the current and
                    // proposed positions. For example, x 5000 stepping to 5100 with destination
                    // 5050 passes, because 5100>=5050>=5000; the ends then swap.
                    if((((enemy.proposedPositionXf>=enemy.patrolDestXf)&&(enemy.patrolDestXf>=(enemy.positionXf)))||((enemy.proposedPositionXf<=enemy.patrolDestXf)&&(enemy.patrolDestXf<=(enemy.positionXf))))&&(((enemy.proposedPositionYf>=enemy.patrolDestYf)&&(enemy.patrolDestYf>=(enemy.positionYf)))||((enemy.proposedPositionYf<=enemy.patrolDestYf)&&(enemy.patrolDestYf<=(enemy.positionYf)))))
                    {
                        int tmpX=enemy.patrolStartXf;
                        int tmpY=enemy.patrolStartYf;

                        enemy.patrolStartXf=enemy.patrolDestXf;
                        enemy.patrolStartYf=enemy.patrolDestYf;

                        enemy.patrolDestXf=tmpX;
                        enemy.patrolDestYf=tmpY;
                    }
                    // The step is committed whether or not the ends swapped, so the enemy may pass
                    // its destination by up to one step.
                    enemy.positionAccept();
                }

                // Turns toward the destination as it stands after any swap, so a turnaround shows
                // at once.
                enemy.direction=enemy.getDirectionToTarget(enemy.patrolDestXf, enemy.patrolDestYf);
                break;
            case 5:
            {
                //move towards the player, sliding along obstacles
                int rangeQ=  getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

                // Beyond lostRangeQf the chase ends in state 10 regardless of line of sight.
                if (rangeQ > enemy.enemyType.lostRangeQf)
                {
                    enemy.stateChange((byte)10);
                    break;
                }

                // Retreat when the enemy is inside the player's weapon range but outranges the
                // player. For example, player range 4000, enemy shootRangeQf 9000 and rangeQ 3000
                // with a clear line gives state 8. This check runs before the shoot check, so it
                // wins.
                if((rangeQ<=player.weaponInfo[player.weapon][5])&&(player.weaponInfo[player.weapon][5]<enemy.enemyType.shootRangeQf)&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))
                {
                    enemy.stateChange((byte)8);
                    break;
                }

                // Shoots only with both range and a clear line; otherwise it keeps closing in.
                if((rangeQ<=enemy.enemyType.shootRangeQf)&&map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                {
                    enemy.stateChange((byte)6);
                    break;
                }

                enemy.moveTo(player.positionXf, player.positionYf, timeElapsed);

                // The direct step is clear, so any sliding is abandoned and both slide flags reset
                // before the move is accepted.
                if(!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    enemy.isSlide=false;
                    enemy.isSlideReverse = false;
                    enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                    enemy.positionAccept();
                    break;
                }

                // Keep the slide velocity chosen earlier. When it is blocked, isSlide clears, so
                // the next blocked frame picks a fresh axis.
                if(enemy.isSlide)
                {
                    enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);
                    enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                    if ((!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf))&&(!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)))
                    {
                        enemy.positionAccept();
                    }
                    else
                    {
                        enemy.isSlide = false;
                    }
                }
                else
                {
                    // Start a slide: first try moving only along X toward the player, keeping Y
                    // unchanged.
                    enemy.isSlide=true;
                    enemy.speedAlternativeXf=(player.positionXf>enemy.positionXf)?enemy.speedF:-enemy.speedF;
                    // x ^= x always yields 0, so this clears the vertical slide component.
                    enemy.speedAlternativeYf^=enemy.speedAlternativeYf;
                    enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);

                    // The environment test uses the current Y, because only X changes on this
                    // attempt.
                    if (!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                        enemy.positionXf=enemy.proposedPositionXf;
                    else
                    {
                        // X is blocked, so its component is zeroed and the slide switches to Y
                        // toward the player.
                        enemy.speedAlternativeXf^=enemy.speedAlternativeXf;
                        enemy.speedAlternativeYf=(player.positionYf>enemy.positionYf)?enemy.speedF:-enemy.speedF;
                        enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                        if(!collisionTestMobVsEnv(enemy.positionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                            enemy.positionYf=enemy.proposedPositionYf;
                        else
                        {
                            // With X already zero, the reversal only flips the vertical component.
                            // Because isSlide stays true, the next frame tries the opposite
                            // vertical direction. A second full block drops the enemy to state 0.
                            if (!enemy.isSlideReverse)
                            {
                                enemy.speedAlternativeXf=-enemy.speedAlternativeXf;
                                enemy.speedAlternativeYf=-enemy.speedAlternativeYf;
                                enemy.isSlideReverse = true;
                            }
                            else
                            {
                                enemy.stateChange((byte)0);
                            }
                        }
                    }
                }
                // Faces along the slide velocity, measured from (0,0). The direct-move branch
                // leaves earlier and faces the player instead.
                enemy.direction=Enemy.getDirectionToTarget(0,0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
            }
                break;
            // Aiming state. It returns to chase when the player goes out of shoot range or the
            // line is lost. It fires only after getStateTime exceeds stateTimeOverall, then deals
            // damage and moves to state 7.
            case 6:
                if(getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)>enemy.enemyType.shootRangeQf)
                {
                    enemy.stateChange((byte)5);
                }
                else
                    if(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                    {
                        if (enemy.getStateTime() > enemy.stateTimeOverall)
                        {
                            playerDamageTake(enemy.enemyType.getDamage());

                            enemy.stateChange((byte)7);
                        }
                    }
                    else
                    {
                        enemy.stateChange((byte)5);
                    }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            // Post-shot pause. It switches to retreat under the same outrange rule as the chase.
            // Otherwise it returns to aiming once stateTimeOverall has passed.
            case 7:
                if((getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=player.weaponInfo[player.weapon][5])&&(player.weaponInfo[player.weapon][5]<enemy.enemyType.shootRangeQf)&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))
                {
                    enemy.stateChange((byte)8);
                }
                else
                    if (enemy.getStateTime() > enemy.stateTimeOverall)
                    {
                        enemy.stateChange((byte)6);
                    }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
            case 8:
            {
                //keep out of the player's weapon range, staying inside the map borders
                int rangeQ=  getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

                // Retreat ends when the enemy is more than one unit (1024) beyond the player's
                // weapon range with a clear line, or when the player's range already reaches the
                // enemy's own. For example, player range 4000 needs rangeQ above 5024. The enemy
                // then shoots if within shootRangeQf and otherwise chases.
                if (((rangeQ>player.weaponInfo[player.weapon][5]+(1024))&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))||(player.weaponInfo[player.weapon][5]>=enemy.enemyType.shootRangeQf))
                {
                    if (rangeQ <= enemy.enemyType.shootRangeQf)
                    {
                        enemy.stateChange((byte)6);
                        break;
                    }
                    enemy.stateChange((byte)5);
                    break;
                }

                // Checked only after the exit test above, so a lost player still ends in state 10.
                if (rangeQ > enemy.enemyType.lostRangeQf)
                {
                    enemy.stateChange((byte)10);
                    break;
                }

                // moveFrom proposes a step directly away from the player.
                enemy.moveFrom(player.positionXf, player.positionYf, timeElapsed);

                // Keeps the proposal at least one unit (1<<10) inside the map. Here the low side
                // clamps to 1023, one below the margin used in state 9.
                if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                    enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                        if(enemy.proposedPositionXf<(1<<10))
                            enemy.proposedPositionXf=(1<<10)-1;

                if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                    enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                        if(enemy.proposedPositionYf<(1<<10))
                            enemy.proposedPositionYf=(1<<10)-1;

                // A clear step away resets sliding and faces away from the player, using the
                // opposite of the player-facing direction.
                if(!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    enemy.isSlide=false;
                    enemy.isSlideReverse = false;
                    enemy.direction=Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf, player.positionYf));
                    enemy.positionAccept();
                    break;
                }
                else
                {
                    if(enemy.isSlide)
                    {
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);
                        enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<(1<<10))
                                    enemy.proposedPositionXf=(1<<10)-1;

                        if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                            enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                if(enemy.proposedPositionYf<(1<<10))
                                    enemy.proposedPositionYf=(1<<10)-1;



                        if ((!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf))&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                        {
                            enemy.positionAccept();
                        }
                        else
                        {
                            enemy.isSlide = false;
                        }
                    }
                    else
                    {
                        enemy.isSlide=true;
                        // The signs are inverted compared with the chase slide: the first axis
                        // tried moves away from the player along X.
                        enemy.speedAlternativeXf=(player.positionXf>enemy.positionXf)?-enemy.speedF:enemy.speedF;
                        enemy.speedAlternativeYf^=enemy.speedAlternativeYf;
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<(1<<10))
                                    enemy.proposedPositionXf=(1<<10)-1;


                        if (!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                            enemy.positionXf=enemy.proposedPositionXf;
                        else
                        {
                            enemy.speedAlternativeXf^=enemy.speedAlternativeXf;
                            enemy.speedAlternativeYf=(player.positionYf>enemy.positionYf)?-enemy.speedF:enemy.speedF;
                            enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                            if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                                enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                    if(enemy.proposedPositionYf<(1<<10))
                                        enemy.proposedPositionYf=(1<<10);

                            // When both axes are blocked, there is no reversal as in the chase.
                            // The enemy shoots if it has range and line; otherwise it stays in
                            // state 8 with isSlide still set.
                            if(!collisionTestMobVsEnv(enemy.positionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                                enemy.positionYf=enemy.proposedPositionYf;
                            else
                            {
                                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.shootRangeQf)
                                    if (map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf))
                                    {
                                        enemy.stateChange((byte)6);
                                    }
                            }
                        }
                    }
                }
                // Faces along the slide velocity, as in the chase.
                enemy.direction=Enemy.getDirectionToTarget(0,0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
            }
                break;
            // Timed retreat: after stateTimeOverall it returns to chase, whatever the distance.
            // Its edge clamps use exactly 1024 on the low side.
            case 9:
                if (enemy.getStateTime() > enemy.stateTimeOverall)
                {
                    enemy.stateChange((byte)5);
                    break;
                }

                if (getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf) > enemy.enemyType.lostRangeQf)
                {
                    enemy.stateChange((byte)10);
                    break;
                }

                enemy.moveFrom(player.positionXf, player.positionYf, timeElapsed);

                if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                    enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                        if(enemy.proposedPositionXf<1<<10)
                            enemy.proposedPositionXf=1<<10;

                if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                    enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                        if(enemy.proposedPositionYf<1<<10)
                            enemy.proposedPositionYf=1<<10;

                if(!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                {
                    enemy.isSlide=false;
                    enemy.isSlideReverse = false;
                    enemy.direction=Sprite.getDirectionOpposite(enemy.getDirectionToTarget(player.positionXf, player.positionYf));
                    enemy.positionAccept();
                    break;
                }
                else
                {
                    if(enemy.isSlide)
                    {
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);
                        enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<1<<10)
                                    enemy.proposedPositionXf=1<<10;

                        if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                            enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                if(enemy.proposedPositionYf<1<<10)
                                    enemy.proposedPositionYf=1<<10;



                        if ((!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.proposedPositionYf))&&(!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf)))
                        {
                            enemy.positionAccept();
                        }
                        else
                        {
                            enemy.isSlide = false;
                        }
                    }
                    else
                    {
                        enemy.isSlide=true;
                        enemy.speedAlternativeXf=(player.positionXf>enemy.positionXf)?-enemy.speedF:enemy.speedF;
                        enemy.speedAlternativeYf^=enemy.speedAlternativeYf;
                        enemy.proposedPositionXf=enemy.positionXf+((enemy.speedAlternativeXf*timeElapsed)>>10);

                        if(enemy.proposedPositionXf>Map.widthTotalF-(1<<10))
                            enemy.proposedPositionXf=Map.widthTotalF-(1<<10); else
                                if(enemy.proposedPositionXf<1<<10)
                                    enemy.proposedPositionXf=1<<10;


                        if (!collisionTestMobVsEnv(enemy.proposedPositionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf,enemy.proposedPositionYf))
                            enemy.positionXf=enemy.proposedPositionXf;
                        else
                        {
                            enemy.speedAlternativeXf^=enemy.speedAlternativeXf;
                            enemy.speedAlternativeYf=(player.positionYf>enemy.positionYf)?-enemy.speedF:enemy.speedF;
                            enemy.proposedPositionYf=enemy.positionYf+((enemy.speedAlternativeYf*timeElapsed)>>10);

                            if(enemy.proposedPositionYf>Map.heightTotalF-(1<<10))
                                enemy.proposedPositionYf=Map.heightTotalF-(1<<10); else
                                    if(enemy.proposedPositionYf<1<<10)
                                        enemy.proposedPositionYf=1<<10;

                            // Here a double block ends the retreat and returns to chase.
                            if(!collisionTestMobVsEnv(enemy.positionXf, enemy.positionYf)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                                enemy.positionYf=enemy.proposedPositionYf;
                            else
                                enemy.stateChange((byte)5);
                        }
                    }
                }
                enemy.direction=Enemy.getDirectionToTarget(0,0, enemy.speedAlternativeXf, enemy.speedAlternativeYf);
                break;
            case 10:
                //player lost: wait, then respawn once neither the enemy nor its spawn point is visible
                if((getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)<=enemy.enemyType.eyeRangeQf)&&(map.isShootPossible(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf)))
                {
                    enemy.stateChange((byte)5);
                }
                else
                    if (enemy.getStateTime() > 5000 && !spritesIsOnScreen(enemy.positionXf, enemy.positionYf)&&!spritesIsOnScreen((enemy.spawnPositionX<<10)+512, (enemy.spawnPositionY<<10)+512)&&!collisionTestMobVsCars(enemy.proposedPositionXf, enemy.proposedPositionYf))
                    {
                        enemyRespawn(enemy);
                        // Returns so the direction assignment below does not run on the respawned
                        // enemy.
                        return;
                    }
                enemy.direction=enemy.getDirectionToTarget(player.positionXf, player.positionYf);
                break;
        }
    }



    /**
     * Must run before epilogUpdate, because epilogUpdate reads epilogCitizen from its first state.
     */
    private void epilogInit()
    {
        epilogState = 0;
        // The player is hidden for the whole scene, while its position is still used in state 0.
        player.isVisible = false;
        epilogDeathTimeCurrentMs = 0;

        //keeps the last citizen of the list
        for(int citizenIndex = 0; citizenIndex<citizens.size(); citizenIndex++)
        {
            epilogCitizen = (Citizen)citizens.elementAt(citizenIndex);
        }

        //keeps the last car of the list
        for(int carIndex = 0; carIndex<cars.size(); carIndex++)
        {
            epilogCar=(Car)cars.elementAt(carIndex);
        }
    }

    private void epilogDispose()
    {
        epilogCitizen = null;
        epilogCar = null;
    }

    /**
     * One call per frame. States 0, 1 and 5 never advance in this method, and state 10 stays put.
     * Every other state advances only through its own epilogState++.
     */
    private void epilogUpdate(int timeElapsed)
    {
        switch(epilogState)
        {
            case 0:
                enemiesUpdate(timeElapsed);
                citizensUpdate(timeElapsed);

                // Pins the hidden player to the citizen, so the hotspot test fires at the
                // citizen's position.
                player.positionXf = epilogCitizen.positionXf;
                player.positionYf = epilogCitizen.positionYf;
                playerHotSpotTest();

                break;
            case 1:
                citizensUpdate(timeElapsed);
                timerUpdate(timeElapsed);
                break;
            case 2:
                // Waits for the camera offsets to settle at zero, then starts the player's car
                // with state 1.
                if((cameraOffsetCurrentXf == 0)&&(cameraOffsetCurrentYf == 0))
                {
                    player.car.stateChange((byte)1);

                    epilogState++;
                }

                break;
            case 3:
                cameraCurrentPositionXf = player.car.positionXf;
                cameraCurrentPositionYf = player.car.positionYf;

                // The car is moved by the car AI and re-registered with carWorldAssign, as any AI
                // car would be.
                carAIMove(player.car, timeElapsed);
                carWorldAssign(player.car);

                // Advances once the car's X reaches or passes the citizen's X, approaching from
                // larger values.
                if(player.car.positionXf <= epilogCitizen.positionXf)
                {
                    epilogState++;
                }

                break;
            case 4:
                // This branch runs once because it advances in the same call. It shows and
                // activates every enemy and sets each one's direction to 2.
                for(int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
                {
                    ((Enemy)enemies.elementAt(enemyIndex)).isActive = true;
                    ((Enemy)enemies.elementAt(enemyIndex)).isVisible = true;
                    ((Enemy)enemies.elementAt(enemyIndex)).setDirection((byte)2);
                }

                hotspotTriggerRelease((byte)5);

                epilogState++;

                break;
            case 5:
                timerUpdate(timeElapsed);
                break;
            case 6:

                if((cameraOffsetCurrentXf == 0)&&(cameraOffsetCurrentYf == 0))
                {
                    epilogState++;
                }
                break;
            case 7:
                enemiesUpdate(timeElapsed);
                citizensUpdate(timeElapsed);

                for(int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
                {
                    Enemy enemy = (Enemy)enemies.elementAt(enemyIndex);

                    // Only enemies whose spriteId is 26 take part in the confrontation.
                    if(enemy.enemyType.spriteId == 26)
                    {
                        if(enemy.isTargetInShootRange(epilogCitizen.positionXf, epilogCitizen.positionYf))
                        {
                            enemy.stateChange((byte)0);

                            conversationInit(0, inGameState);

                            epilogCitizen.stateChange((byte)6);

                            // Set together with starting conversation 0 and putting the citizen in
                            // state 6. It stays set until state 8 has run for 1200 ms.
                            cheatCodeImmortalFlag = true;

                            epilogState++;

                            for(int enemyIndex2 = 0; enemyIndex2 < enemies.size(); enemyIndex2++)
                            {
                                Enemy enemy2 = (Enemy)enemies.elementAt(enemyIndex2);

                                if(enemy2.enemyType.spriteId == 26)
                                    enemy2.stateChange((byte)0);
                            }
                            // This break leaves only the enemy loop. Since the state has already
                            // advanced, the remaining enemies are skipped this frame.
                            break;
                        }
                    }
                }

                break;
            case 8:
                // Reapplied every frame, so the citizen is held in state 6 while the others
                // update.
                epilogCitizen.stateChange((byte)6);

                {
                    enemiesUpdate(timeElapsed);
                    citizensUpdate(timeElapsed);
                }
                epilogDeathTimeCurrentMs += timeElapsed;

                // With 60 ms frames this takes 20 frames (20 × 60 = 1200).
                if(epilogDeathTimeCurrentMs >= 1200)
                {
                    cheatCodeImmortalFlag = false;

                    for(int enemyIndex = 0; enemyIndex < enemies.size(); enemyIndex++)
                    {
                        Enemy enemy = (Enemy)enemies.elementAt(enemyIndex);

                        if(enemy.enemyType.spriteId == 26)
                        {
                            enemy.stateChange((byte)0);
                            // With aggroLevel 0, states 0 and 1 of enemyAIDefensiveUpdate never
                            // switch to chase, so these enemies stay passive.
                            enemy.aggroLevel = 0;
                        }
                    }

                    epilogCitizen.stateChange((byte)1);

                    epilogState++;
                }

                break;
            case 9:
                enemiesUpdate(timeElapsed);
                citizensUpdate(timeElapsed);

                // Advances once the citizen has spent over 1500 ms in state 1, set above.
                if(epilogCitizen.stateTime > 1500)
                {
                    epilogState++;
                }

                break;
            case 10:
                {
                    // Called on every frame for as long as epilogState remains 10.
                    levelFinalize();
                }
                break;
        }
    }

    private void epilogPaint(Graphics g)
    {
        // The scene draws only the world; no extra overlay is painted here.
        worldPaint(g);
    }

}
