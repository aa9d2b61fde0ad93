/*
 * Runs the computer-controlled Structure entities of the scene: spawnEntity creates one and files
 * it both in debris and in the buildingCells grid, placeEntity resets it onto its home tile,
 * applyScript and emitMarker react to tiles and markers, and stepEntity advances its behaviour
 * state machine once per frame. Positions are fixed-point with 1024 units per tile, so a shift by
 * 10 turns a coordinate into a tile index and back. Every distance, line-of-sight and facing
 * decision in stepEntity is measured against the shared static player. Movement is proposed into
 * nextX/nextY first and becomes real only through commitMove or a direct write to x or y.
 */
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameScene
{
	/** the midlet */
	private static MIDlet midlet;
	
	/** interactive player */
	private static Player player;
	
	private ObjectRegistry entities;

	private static byte phase;
	private static byte phase2;	

	private static int cameraX;
	private static int cameraY;

	/** every spawned entity */
	private Vector debris;
	
	private static int aimTime;
	
	/** spawned entities grouped by map cell */
	private Vector[][] buildingCells;
	

	/**
	 * Builds a fresh Structure at full health, registers it in debris and then in the grid cell
	 * its position falls in, and returns it; a_weapons is not read.
	 */
	private Structure spawnEntity(Enemy a_type, int a_tx, int a_ty, int angle, int a_faction, byte a_weapons)
	{
		Structure a_entity;
        
		(a_entity = new Structure()).clear();
        a_entity.type = a_type;
        a_entity.health = a_entity.type.maxHealth;
		
		// Converts world units to a tile index, e.g. a_tx = 5300 gives 5300 >> 10 = 5.
		a_entity.homeTileX = (short)(a_tx >> 10);
		a_entity.homeTileY = (short)(a_ty >> 10);
		a_entity.nextX = a_entity.x = a_tx;
		a_entity.nextY = a_entity.y = a_ty;
		
		// The angle and faction arguments are kept in targetX and targetY as given.
		a_entity.targetX = angle;
		a_entity.targetY = a_faction;
		a_entity.alertMode = 0;
        a_entity.active = true;
        a_entity.visible = true;
        
        // Both home fields end as -1 here, so a later placeEntity on this entity takes the no-home
        // branch unless they are set again.
        a_entity.homeTileY = a_entity.homeTileX = -1;

		a_entity.prepare();	
		this.debris.addElement(a_entity);
		
		// cellX and cellY are read right after this call, so the grid insert depends on updateCell
		// coming first.
		a_entity.updateCell();
		
		// Each buildingCells slot must already hold a Vector, since addElement is called on it
		// directly.
		buildingCells[a_entity.cellX][a_entity.cellY].addElement(a_entity);

		return a_entity;
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	//  puts the entity back on the centre of its home tile and restarts its
	//  initial behaviour; without a home tile it goes to state -2
	///////////////////////////////////////////////////////////////////////////
	private static boolean placeEntity(Structure a_entity)
	{
		Tile a_building;
		// Neither branch changes this, so the method returns false on both paths.
		boolean a_remove = false;

		if (a_entity.homeTileX >= 0 && a_entity.homeTileY >= 0)
		{
			// Home tile centre: tile 5 gives (5 << 10) + 512 = 5632.
			a_entity.nextX = a_entity.x = (a_entity.homeTileX << 10) + 512;
			a_entity.nextY = a_entity.y = (a_entity.homeTileY << 10) + 512;

    		a_entity.health = a_entity.type.maxHealth;
			a_entity.targetX = (a_entity.targetTileX << 10) + 512;
			a_entity.targetY = (a_entity.targetTileY << 10) + 512;
						
			// Only entities whose initial state is 2 take their facing from params[0] of the tile
			// returned for argument 3 at the home position; with no such tile the facing is left
			// as it was.
			if (a_entity.initialState == 2 && (a_building = GameMap.tiles.getTile(a_entity.homeTileX, a_entity.homeTileY, 3)) != null)
			{
				a_entity.direction = Angles.fromDirection((byte) a_building.params[0], (byte) 0);
			}

			a_entity.restore();

			a_entity.setState(a_entity.initialState);
		}
		else	
		{
			// Without a valid home tile nothing is moved or healed; only the state changes.
			a_entity.setState((byte) -2);
		}
		
		return a_remove;
	}

	///////////////////////////////////////////////////////////////////////////
	//  applies a script tile to an entity
	///////////////////////////////////////////////////////////////////////////
	private void applyScript(Structure a_entity, Tile a_building)
	{
		// Tile type 0 hands the tile to the entity's own applyScript, type 1 with params[0] of 100
		// sends it home through placeEntity, and every other type is ignored.
		switch (a_building.type)
		{
			case 0:
				a_entity.applyScript(a_building);
				break;

			case 1:
				if (a_building.params[0] == 100)
				{
					GameScene.placeEntity(a_entity);					
					return;
				}
				break;
			default:
		}
	}

	private void emitMarker(Structure a_entity)
	{
		// A markerType of -1 means no marker is emitted.
		if (a_entity.type.markerType != -1)
		{
			// The marker's offset is the entity's position minus the player's, e.g. entity x 6000
			// and player x 5000 give 1000.
			Formation a_marker;

			(a_marker = addEntity(a_entity.x, a_entity.y, (byte) 0)).setOffset(a_entity.x - GameScene.player.x, a_entity.y - GameScene.player.y);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//  advances the behaviour state machine of an entity
	///////////////////////////////////////////////////////////////////////////
	private void stepEntity(Structure a_enemy, int a_delta)
	{
		// Handles states 0, 1, 5, 6, 7, 9 and 10; any other state, including 2 and -2, does
		// nothing here.
		switch (a_enemy.getState())
		{
            // idle, facing the player
            case 0:
    			// Range tests compare against distanceSquared, so alertRange, pursuitRange and
    			// attackRange must be in that same unit; idle and patrol entities react only when
    			// alertMode is 1.
    			if (a_enemy.alertMode == 1 && distanceSquared(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y) <= a_enemy.type.alertRange && GameMap.hasLineOfSight(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y))
    			{	
        			a_enemy.setState((byte) 5);
    			}

    			// Facing is updated even on the frame the entity switches to chasing.
    			a_enemy.direction = a_enemy.directionTo(GameScene.player.x, GameScene.player.y);		
                break;

            // patrolling between two waypoints
            case 1:
				if (a_enemy.alertMode == 1 && distanceSquared(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y) <= a_enemy.type.alertRange && GameMap.hasLineOfSight(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y))
    			{	
					a_enemy.setState((byte) 5);
					break;
    			}

				a_enemy.moveTowards(a_enemy.targetX, a_enemy.targetY, a_delta);

				// A blocked step makes the patrol turn back by swapping current and alternate
				// waypoints, and the entity does not move this frame.
				if (isPointOccupied(a_enemy.nextX, a_enemy.nextY))
				{
					int a_altX = a_enemy.altTargetX;
					int a_altY = a_enemy.altTargetY;
					a_enemy.altTargetX = a_enemy.targetX;
					a_enemy.altTargetY = a_enemy.targetY;
					a_enemy.targetX = a_altX;
					a_enemy.targetY = a_altY;
				}
				else
				{
					// Swaps waypoints when this step reaches or overshoots the target on both
					// axes, e.g. x 4000, target 4100, nextX 4150 holds on X.
					if ((a_enemy.nextX >= a_enemy.targetX && a_enemy.targetX >= a_enemy.x || a_enemy.nextX <= a_enemy.targetX && a_enemy.targetX <= a_enemy.x) 
						 && 
     					(a_enemy.nextY >= a_enemy.targetY && a_enemy.targetY >= a_enemy.y || a_enemy.nextY <= a_enemy.targetY && a_enemy.targetY <= a_enemy.y)) 
    				{
						int a_altX = a_enemy.altTargetX;
						int a_altY = a_enemy.altTargetY;
						a_enemy.altTargetX = a_enemy.targetX;
						a_enemy.altTargetY = a_enemy.targetY;
						a_enemy.targetX = a_altX;
						a_enemy.targetY = a_altY;
    				}

    				a_enemy.commitMove();
    			}

				a_enemy.direction = a_enemy.directionTo(a_enemy.targetX, a_enemy.targetY);
                break;

            // chasing the player
            case 5:
				int a_dist;

				// Losing the player beyond pursuitRange is checked before attacking, so an entity
				// out of pursuit range never starts an attack.
				if ((a_dist = distanceSquared(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y)) > a_enemy.type.pursuitRange)
				{
					a_enemy.setState((byte) 10);
					break;
				}
				else if (a_dist <= a_enemy.type.attackRange && GameMap.hasLineOfSight(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y))
				{
					a_enemy.setState((byte) 6);
					break;
				}

				a_enemy.moveTowards(GameScene.player.x, GameScene.player.y, a_delta);
				
				// When the direct path is blocked the entity sidesteps along one axis at a time
				// instead of stopping.
				if (hasTerrainAt(a_enemy.nextX, a_enemy.nextY) || isPointOccupied(a_enemy.nextX, a_enemy.nextY))
				{
					if (a_enemy.sidestepping)
					{
						// The multiplication binds before the shift, so this is (velocity * delta)
						// / 1024, e.g. 200 * 50 >> 10 = 9.
						a_enemy.nextX = a_enemy.x + (a_enemy.velocityX * a_delta >> 10);
						a_enemy.nextY = a_enemy.y + (a_enemy.velocityY * a_delta >> 10);
						
    					if (hasTerrainAt(a_enemy.nextX, a_enemy.nextY) || isPointOccupied(a_enemy.nextX, a_enemy.nextY))
    					{
    						// Ending the sidestep lets the next frame try the direct path again.
    						a_enemy.sidestepping = false;
    					}
    					else
    					{
        					a_enemy.commitMove();
    					}
					}
					else
					{
						// A new sidestep first tries a horizontal move toward the player's side.
						a_enemy.sidestepping = true;
						a_enemy.velocityX = GameScene.player.x > a_enemy.x ? a_enemy.speed : -a_enemy.speed;
						// XOR with itself zeroes the value, making the sidestep purely horizontal.
						a_enemy.velocityY ^= a_enemy.velocityY;
						a_enemy.nextX = a_enemy.x + (a_enemy.velocityX * a_delta >> 10);
							
						// If the horizontal step is blocked, the sidestep turns vertical toward
						// the player.
						if (hasTerrainAt(a_enemy.nextX, a_enemy.y) || isPointOccupied(a_enemy.nextX, a_enemy.y))
						{
							a_enemy.velocityX ^= a_enemy.velocityX;
							a_enemy.velocityY = (GameScene.player.y > a_enemy.y) ? a_enemy.speed : -a_enemy.speed;
							a_enemy.nextY = a_enemy.y + (a_enemy.velocityY * a_delta >> 10);
								
    						if (hasTerrainAt(a_enemy.x, a_enemy.nextY) || isPointOccupied(a_enemy.x, a_enemy.nextY))
    						{
    							// The first fully blocked attempt flips the velocity, and since
    							// velocityX is zero here the next frame moves vertically away from
    							// the player; a second one drops the entity back to idle.
    							if (!a_enemy.sidestepReversed)
    							{
    								a_enemy.velocityX = -a_enemy.velocityX;
    								a_enemy.velocityY = -a_enemy.velocityY;
    								a_enemy.sidestepReversed = true;
    							}
    							else
    							{
									a_enemy.setState((byte) 0);
    							}
    						}
    						else
    						{
								// This path writes y directly instead of calling commitMove.
								a_enemy.y = a_enemy.nextY;
							}
						}
						else
						{
							a_enemy.x = a_enemy.nextX;
						}
					}

					// While sidestepping, the facing follows the sidestep velocity, not the
					// player.
					a_enemy.direction = Structure.directionOf(0, 0, a_enemy.velocityX, a_enemy.velocityY);
				}
				else
				{
					// A clear direct path resets both sidestep flags, so a later blockage starts
					// over with one reversal allowed.
					a_enemy.sidestepping = false;
					a_enemy.sidestepReversed = false;
					a_enemy.direction = a_enemy.directionTo(GameScene.player.x, GameScene.player.y);
    				a_enemy.commitMove();
				}
				
				break;
				
            // attacking
            case 6:
				if (!(distanceSquared(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y) <= a_enemy.type.attackRange && GameMap.hasLineOfSight(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y)))
				{
					a_enemy.setState((byte) 5);
				}
				else
				{			
    				// Fires only after stateDuration has passed in this state, then moves to
    				// reloading.
    				if (a_enemy.stateTime > a_enemy.stateDuration)
    				{
    					rechargeWeapon(a_enemy.type.getWeapon());
											
						playSoundEffect(a_enemy.type.attackSound);
    					a_enemy.setState((byte) 7);
					}
				}
				
				a_enemy.direction = a_enemy.directionTo(GameScene.player.x, GameScene.player.y);
				
				break;

            // reloading
            case 7: 
				// After the reload time the entity returns to attacking, where range and sight are
				// checked again.
				if (a_enemy.stateTime > a_enemy.stateDuration)
				{
					a_enemy.setState((byte) 6);
				}
			
				a_enemy.direction = a_enemy.directionTo(GameScene.player.x, GameScene.player.y);
					
				break;

            // retreating from the player, kept inside the map borders
            case 9:
				// Retreat ends after stateDuration, after which the entity chases again.
				if (a_enemy.stateTime > a_enemy.stateDuration)
				{
					a_enemy.setState((byte) 5);
					break;
				}
				
				int a_range;
				if ((a_range = distanceSquared(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y)) > a_enemy.type.pursuitRange)
				{
					a_enemy.setState((byte) 10);
					break;
				}

				a_enemy.moveAwayFrom(GameScene.player.x, GameScene.player.y, a_delta);

				// Keeps the target one tile inside the border, e.g. width 20480 and nextX 19800
				// clamp to 19456.
				if (a_enemy.nextX > (GameMap.width - 1024))
				{
					a_enemy.nextX = (GameMap.width - 1024);
				}
				else if (a_enemy.nextX < 1024)
				{
					a_enemy.nextX = 1024;
				}
				
				if (a_enemy.nextY > (GameMap.height - 1024))
				{
					a_enemy.nextY = (GameMap.height - 1024);
				}
				else if (a_enemy.nextY < 1024)
				{
					a_enemy.nextY = 1024;
				}

    			// The same sidestep scheme as chasing, but every proposed point is clamped to the
    			// border first.
    			if (hasTerrainAt(a_enemy.nextX, a_enemy.nextY) || isPointOccupied(a_enemy.nextX, a_enemy.nextY))
    			{
    				if (a_enemy.sidestepping)
    				{
    					a_enemy.nextX = a_enemy.x + (a_enemy.velocityX * a_delta >> 10);
    					a_enemy.nextY = a_enemy.y + (a_enemy.velocityY * a_delta >> 10);
    					
						if (a_enemy.nextX > (GameMap.width - 1024))
						{
    						a_enemy.nextX = (GameMap.width - 1024);
    					}
    					else if (a_enemy.nextX < 1024)
    					{
    						a_enemy.nextX = 1024;
    					}
    						
    					if (a_enemy.nextY > (GameMap.height - 1024))
    					{
    						a_enemy.nextY = (GameMap.height - 1024);
    					}
    					else if (a_enemy.nextY < 1024)
    					{
    						a_enemy.nextY = 1024;
    					}
    						
    					if (hasTerrainAt(a_enemy.nextX, a_enemy.nextY) || isPointOccupied(a_enemy.nextX, a_enemy.nextY))
    					{
    						a_enemy.sidestepping = false;
    					}
    					else
    					{
        					a_enemy.commitMove();
    					}
    				}
    				else
    				{
    					a_enemy.sidestepping = true;
    					// Signs are inverted compared with chasing so the sidestep leads away from
    					// the player.
    					a_enemy.velocityX = GameScene.player.x > a_enemy.x ? -a_enemy.speed : a_enemy.speed;
    					a_enemy.velocityY ^= a_enemy.velocityY;
    					a_enemy.nextX = a_enemy.x + (a_enemy.velocityX * a_delta >> 10);
    						
    					if (a_enemy.nextX > (GameMap.width - 1024))
    					{
    						a_enemy.nextX = (GameMap.width - 1024);
    					}
    					else if (a_enemy.nextX < 1024)
    					{
    						a_enemy.nextX = 1024;
    					}

    					if (hasTerrainAt(a_enemy.nextX, a_enemy.y) || isPointOccupied(a_enemy.nextX, a_enemy.y))
    					{
    						a_enemy.velocityX ^= a_enemy.velocityX;
    						a_enemy.velocityY = (GameScene.player.y > a_enemy.y) ? -a_enemy.speed : a_enemy.speed;
    						a_enemy.nextY = a_enemy.y + (a_enemy.velocityY * a_delta >> 10);
    							
    						if (a_enemy.nextY > (GameMap.height - 1024))
    						{
    							a_enemy.nextY = (GameMap.height - 1024);
    						}
    						else if (a_enemy.nextY < 1024)
    						{
    							a_enemy.nextY = 1024;
    						}

    						// With both axes blocked the retreat gives up and goes straight to
    						// chasing, with no reversal attempt.
    						if (hasTerrainAt(a_enemy.x, a_enemy.nextY) || isPointOccupied(a_enemy.x, a_enemy.nextY))
    						{
    							a_enemy.setState((byte) 5);
    						}
    						else
    						{
    							a_enemy.y = a_enemy.nextY;
    						}	
						}
						else
						{	
        					a_enemy.x = a_enemy.nextX;
    					}
    				}

    				a_enemy.direction = Structure.directionOf(0, 0, a_enemy.velocityX, a_enemy.velocityY);
    			}
    			else
    			{
    				a_enemy.sidestepping = false;
    				a_enemy.sidestepReversed = false;
    				// A retreating entity faces directly away from the player.
    				a_enemy.direction = Angles.reverse(a_enemy.directionTo(GameScene.player.x, GameScene.player.y));
    				a_enemy.commitMove();
				}

			    break;

		   	// player lost; goes back home once neither spot is in view
		   	case 10:
				// Unlike states 0 and 1, this re-alert does not check alertMode.
				if ((distanceSquared(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y)) <= a_enemy.type.alertRange && GameMap.hasLineOfSight(a_enemy.x, a_enemy.y, GameScene.player.x, GameScene.player.y))
				{
					a_enemy.setState((byte) 5);
				}
				else if (a_enemy.stateTime > 5000 && !isInView(a_enemy.x, a_enemy.y))
				{
					// With a home tile of -1 this gives (-1 << 10) + 512 = -512, and placeEntity
					// then sets state -2.
					int a_x = (a_enemy.homeTileX << 10) + 512; 
					int a_y = (a_enemy.homeTileY << 10) + 512;
							
					// The home spot must also be out of view and free, so the jump home is never
					// seen and never lands on another entity.
					if (!isInView(a_x, a_y) && !isPointOccupied(a_x, a_y))
					{	
						// Breaking here skips the facing update below, leaving placeEntity's
						// facing in place.
						placeEntity(a_enemy); 
						break;
					}
				}
								
		 	 	a_enemy.direction = a_enemy.directionTo(GameScene.player.x, GameScene.player.y);
				break;
			default:
				break;
		}
	}
}
