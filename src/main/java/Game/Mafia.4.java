/*
 * Manages the city's citizens: it spawns them from map triggers or beside a hijacked car, runs
 * each one through a state machine every frame, makes nearby ones flee from the player, and lets a
 * shot hit the first citizen on its line. Positions are fixed point, with 1024 units per tile.
 * Every citizen sits both in the citizens list and in one bucket of spatialZonesCitizens. The
 * panic and hit tests scan only the buckets in the player's near zones. citizensUpdate moves each
 * citizen and then calls citizenWorldAssign, which moves it to another bucket or drops it once its
 * state is -2.
 */
package Game;

import ZenvoRa.Trigger;
import WelbeLia.Mat;
import WelbeLia.Util;
import java.util.Vector;

public final class Mafia implements Game_2 {
	//VARIABLES
	private static Player2			player;
	private static Map				map;

	/**
	 * Master list of live citizens, walked from the end in citizensUpdate so that removing the
	 * current element does not skip any others.
	 */
	private Vector citizens;
	private CitizenType[]	citizenTypes;
	/**
	 * Crime points added whenever a shot kills a citizen in citizenCheckDamage.
	 */
	private int crimeLevelCitizenKillPoints;

	/**
	 * Indexed [zoneX][zoneY] with the zone a citizen last computed in shX/shY; a citizen must be
	 * in exactly the bucket its shX/shY name, or citizenWorldAssign will remove it from the wrong
	 * one.
	 */
	private Vector[][]				spatialZonesCitizens;		//citizens of the map split in spatial zones
	private int spatialZoneNearX1,
				spatialZoneNearY1;

	/**
	 * Tries the car's exit point first and then the same point mirrored in x. The point is rotated
	 * by the body angle, perspective-corrected in y and offset by the car position. A side is
	 * accepted only if it is at least 256 units (a quarter tile) inside the map, reachable by a
	 * shot line from the car, and free of both environment and cars. If neither side passes, no
	 * citizen appears.
	 */
	private void citizenSpawnOnCarHijack( Car p_car )
	{
		Citizen p_citizen;
		Vect spawnPoint = new Vect();

		//try spawn at the car's exit point
		spawnPoint.rotate( p_car.carType.geometryExitPoint, player.car.getBodyAngle() );
		spawnPoint.y = p_car.perspectiveTransform( spawnPoint.y );

		spawnPoint.x += p_car.positionXf;
		spawnPoint.y += p_car.positionYf;

		if( !( spawnPoint.x < 256 || spawnPoint.x >= ( Map.widthTotalF - 256 )
				|| spawnPoint.y < 256 || spawnPoint.y >= ( Map.heightTotalF - 256 ) )
				&& map.isShootPossible( p_car.positionXf, p_car.positionYf, spawnPoint.x, spawnPoint.y )
				&& !collisionTestMobVsEnv( spawnPoint.x, spawnPoint.y ) && !collisionTestMobVsCars( spawnPoint.x, spawnPoint.y ) )
		{
			// Spawns at the centre of the tile holding the point, with a random type, state 8
			// (panic after a delay) and direction 3. For example, x = 5300 gives tile 5, so the
			// citizen stands at x 5632.
			p_citizen = citizenSpawn( spawnPoint.x >> 10, spawnPoint.y >> 10, (byte) -1, (byte) 8, (byte) 3 );
		}
		else
		{
			//try spawn at the mirrored exit point
			spawnPoint.rotate( new Vect( -player.car.carType.geometryExitPoint.x, player.car.carType.geometryExitPoint.y ), player.car.getBodyAngle() );
			spawnPoint.y = p_car.perspectiveTransform( spawnPoint.y );

			spawnPoint.x += p_car.positionXf;
			spawnPoint.y += p_car.positionYf;

			if( !( spawnPoint.x < 256 || spawnPoint.x >= ( Map.widthTotalF - 256 )
					|| spawnPoint.y < 256 || spawnPoint.y >= ( Map.heightTotalF - 256 ) )
					&& map.isShootPossible( p_car.positionXf, p_car.positionYf, spawnPoint.x, spawnPoint.y )
					&& !collisionTestMobVsEnv( spawnPoint.x, spawnPoint.y ) && !collisionTestMobVsCars( spawnPoint.x, spawnPoint.y ) )
			{
				p_citizen = citizenSpawn( spawnPoint.x >> 10, spawnPoint.y >> 10, (byte) -1, (byte) 8, (byte) 3 );
			}
			else
			{
				//unable to find valid position
				return;
			}
		}

		// A spawn point of -1 makes citizenMoveToSpawnPoint remove this citizen instead of
		// respawning it. The citizen is bucketed here, since citizenWorldAssign only moves
		// citizens between buckets.
		p_citizen.spawnPositionY = -1;
		p_citizen.spawnPositionX = -1;
		p_citizen.spatialIndicesCalculate();
		spatialZonesCitizens[p_citizen.shX][p_citizen.shY].addElement( p_citizen );
		// Becomes the state 8 delay before the citizen starts to flee.
		p_citizen.stateTimeOverall = Util.getRandom( 500, 1000 );
	}


	/**
	 * A negative spawnTypeId picks a random citizen type, both now and on every respawn, because
	 * the id is stored as given. The citizen is placed at the tile centre. For tile 3 that is (3
	 * << 10) + 512 = 3584. The citizen is added to the citizens list but not to any spatial
	 * bucket.
	 */
	private Citizen citizenSpawn( int p_xTile, int p_yTile, byte p_spawnTypeId, byte p_state, byte p_direction ) {
		Citizen citizen = new Citizen();
		citizen.init();

		if( p_spawnTypeId >= 0 ) {
			citizen.citizenType = citizenTypes[p_spawnTypeId];
		} else {
			citizen.citizenType = citizenTypes[ Util.getRandom( 0, citizenTypes.length - 1 ) ];
		}

		citizen.spawnTypeId = p_spawnTypeId;
		citizen.positionXf = citizen.proposedPositionXf = ( p_xTile << 10 ) + 512;
		citizen.positionYf = citizen.proposedPositionYf = ( p_yTile << 10 ) + 512;
		citizen.spawnPositionX = (short) p_xTile;
		citizen.spawnPositionY = (short) p_yTile;

		//visibility
		citizen.isVisible = true;
		citizen.direction = p_direction;
		citizen.spawnDirection = p_direction;

		//initial state
		citizen.stateChange( p_state );

		citizens.addElement( citizen );

		return citizen;
	}


	/**
	 * Resets the citizen to its recorded spawn tile centre, type and direction, and restarts it in
	 * state 0 (walk). A negative spawn coordinate sets state -2 instead, and the citizen is
	 * dropped on the next citizenWorldAssign.
	 */
	private void citizenMoveToSpawnPoint( Citizen p_Citizen ) {
		if( p_Citizen.spawnPositionX >= 0 && p_Citizen.spawnPositionY >= 0 ) {
			p_Citizen.positionXf = p_Citizen.proposedPositionXf = ( p_Citizen.spawnPositionX << 10 ) + 512;
			p_Citizen.positionYf = p_Citizen.proposedPositionYf = ( p_Citizen.spawnPositionY << 10 ) + 512;
			if( p_Citizen.spawnTypeId >= 0 ) {
				p_Citizen.citizenType = citizenTypes[p_Citizen.spawnTypeId];
			} else {
				p_Citizen.citizenType = citizenTypes[ Util.getRandom( 0, citizenTypes.length - 1 ) ];
			}
			p_Citizen.direction = p_Citizen.spawnDirection;
			p_Citizen.stateReset();
			p_Citizen.stateChange( (byte) 0 );
		} else {
			//no spawn point, citizen gets removed
			p_Citizen.stateChange( (byte) -2 );
		}
	}


	/**
	 * Asks the trigger layer for successive indices of one trigger type until it returns null,
	 * spawning one citizen per trigger. Type 2 triggers carry a fixed citizen type in params[0], a
	 * start state in params[1] and a direction seed in params[2]. Type 3 triggers spawn a random
	 * type walking, with the direction seed in params[0].
	 */
	private void citizensSpawn()
	{
		Trigger trigger;
		int triggerIndex = 0;
		byte spawnTypeId;
		byte spawnState;

		//citizens of a given type
		while( true )
		{
			trigger = Map.layerTriggersSpawn.getTriggerByType( 2, triggerIndex );
			if( trigger == null )
				break;

			spawnTypeId = (byte) trigger.params[0];
			spawnState = (byte) trigger.params[1];
			citizenSpawn( trigger.posX, trigger.posY, spawnTypeId, spawnState, Sprite.directionRandomGenerate( (byte) trigger.params[2], (byte) 0 ) );
			triggerIndex++;
		}

		//citizens of random type
		triggerIndex = triggerIndex ^ triggerIndex;
		while( true )
		{
			trigger = Map.layerTriggersSpawn.getTriggerByType( 3, triggerIndex );
			if( trigger == null )
				break;

			spawnTypeId = (byte) -1;
			spawnState = (byte) 0;
			citizenSpawn( trigger.posX, trigger.posY, spawnTypeId, spawnState, Sprite.directionRandomGenerate( (byte) trigger.params[0], (byte) 0 ) );
			triggerIndex++;
		}
	}


	/**
	 * Scans only the player's near zones. A visible citizen that is not dead (1), removed (-2) or
	 * already panicking (2), and whose squared distance to the player is within its type's squared
	 * panic radius, flees right away. Citizens whose proposed position touches the environment are
	 * skipped this time.
	 */
	private void citizensPanic()
	{
		Citizen citizen;

		for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
		{
			for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
			{
				//check all citizens in zone
				for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
				{
					citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );

					//visible citizens in panic radius that are not already panicking or gone
					if( citizen.isVisible && citizen.getState() != 1 && citizen.getState() != -2
							&& citizen.getState() != 2
							&& getRangeQ( player.positionXf, player.positionYf, citizen.positionXf, citizen.positionYf ) <= citizen.citizenType.panicRadiusQf )
					{
						if( !collisionTestMobVsEnv( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
						{
							citizen.stateTimeOverall = Util.getRandom( citizen.citizenType.panicTimeMin, citizen.citizenType.panicTimeMax );

							//move away from player
							Vect speedVect = new Vect( citizen.positionXf - player.positionXf, citizen.positionYf - player.positionYf );

							int speedLengthSqr = speedVect.lengthSqr();
							// scaleFactor serves as the vector length, so the next two lines give
							// a unit vector scaled to 1024. The third argument is never below
							// 1024. Example: (3072, 4096) has length 5120, giving (614, 819).
							int scaleFactor = Mat.sqrtFixedInt( speedLengthSqr, 0, speedLengthSqr > 1024 ? speedLengthSqr : 1024 );
							speedVect.x = ( speedVect.x << 10 ) / scaleFactor;
							speedVect.y = ( speedVect.y << 10 ) / scaleFactor;

							// Random angle offset in the same << 10 form, so a citizen runs
							// roughly away from the player but not straight away.
							speedVect.rotate( Util.getRandom( -90, 90 ) << 10 );

							//calculate speed
							int speed = Util.getRandom( citizen.citizenType.panicSpeedMin, citizen.citizenType.panicSpeedMax );

							// Multiplying by the unit vector and shifting back gives components
							// whose size is the chosen speed. Speed 200 with x 614 gives speedXf
							// 119.
							citizen.speedXf = ( speed * speedVect.x ) >> 10;
							citizen.speedYf = ( speed * speedVect.y ) >> 10;
							citizen.direction = Sprite.getDirectionToTarget( 0, 0, citizen.speedXf, citizen.speedYf );

							//set state
							citizen.stateChange( (byte) 2 );
						}
					}
				}
			}
		}
	}


	/**
	 * Walks the shot from the player to (p_xShoot, p_yShoot) against 512-unit-wide boxes around
	 * citizens in the near zones. The first hit in scan order takes the player's damage and stops
	 * the shot, so the hit citizen is not always the nearest one. Dead citizens (state 1) let the
	 * shot pass. It returns false when nobody is hit.
	 */
	private boolean citizenCheckDamage( int p_xShoot, int p_yShoot )
	{
		Citizen citizen;

		if( player.positionXf == p_xShoot )
		{
			//vertical shot, no slope to avoid zero divide
			for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
			{
				for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
				{
					//check all citizens in zone
					for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
					{
						citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );
						// With no slope, a citizen is hit when the player's x lies inside its box
						// and the y of either shot end lies inside it too.
						if( citizen.getState() != 1 && ( ( player.positionYf >= citizen.positionYf - 256 && player.positionYf <= citizen.positionYf + 256 ) || ( p_yShoot >= citizen.positionYf - 256 && p_yShoot <= citizen.positionYf + 256 ) ) )
						{
							if( player.positionXf >= citizen.positionXf - 256 && player.positionXf <= citizen.positionXf + 256 )
							{
								if( citizen.damageTake( player.getDamageDeal() ) )
								{
									crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
								}

								//shoot blocked
								return true;
							}
						}
					}
				}
			}
		}
		else
		{
			int xDelta, yDelta;
			// Change in y per whole tile of x, scaled by 1024. From player (4096, 2048) to shot
			// (1024, 1024) it is (1024 << 10) / 3072 = 341.
			int slopeVal = ( ( ( player.positionYf - p_yShoot ) << 10 ) / ( player.positionXf - p_xShoot ) );

			// The line is always evaluated from its left end: the shot end here, and the player in
			// the other branch.
			if( player.positionXf > p_xShoot )
			{
				for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
				{
					for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
					{
						//check all citizens in zone
						for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
						{
							citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );
							if( citizen.getState() != 1 )
							{
								//hit box overlaps the shot along x, check the shot line at both hit box edges
								if( citizen.positionXf + 256 >= p_xShoot && citizen.positionXf - 256 <= player.positionXf )
								{
									// The left box edge is measured from the left end in whole
									// tiles, with the remainder dropped. Example: a citizen at
									// (2304, 1536) with slope 341 gives xDelta 1 and y 1365. That
									// lies within 1280..1792, so the citizen is hit.
									xDelta = ( citizen.positionXf - 256 - p_xShoot ) >> 10;
									yDelta = slopeVal * xDelta;
									yDelta += p_yShoot;

									if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
									{
										if( citizen.damageTake( player.getDamageDeal() ) )
										{
											crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
										}

										//shoot blocked
										return true;
									}
									else
									{
										// If the left edge misses, the right box edge is checked
										// too, so a line crossing the box steeply can still
										// register.
										xDelta = ( citizen.positionXf + 256 - p_xShoot ) >> 10;
										yDelta = slopeVal * xDelta;
										yDelta += p_yShoot;

										if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
										{
											if( citizen.damageTake( player.getDamageDeal() ) )
											{
												crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
											}

											//shoot blocked
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
			else  //player.positionXf < p_xShoot
			{
				for( int yZone = player.spatialZoneNearY1; yZone <= player.spatialZoneNearY2; yZone++ )
				{
					for( int xZone = player.spatialZoneNearX1; xZone <= player.spatialZoneNearX2; xZone++ )
					{
						//check all citizens in zone
						for( int citizenIndex = spatialZonesCitizens[xZone][yZone].size() - 1; citizenIndex >= 0; citizenIndex-- )
						{
							citizen = (Citizen) spatialZonesCitizens[xZone][yZone].elementAt( citizenIndex );
							if( citizen.getState() != 1 )
							{
								//hit box overlaps the shot along x, check the shot line at both hit box edges
								if( citizen.positionXf + 256 >= player.positionXf && citizen.positionXf - 256 <= p_xShoot )
								{
									// Same edge tests as the branch above, measured from the
									// player, who is the left end here.
									xDelta = ( citizen.positionXf - 256 - player.positionXf ) >> 10;
									yDelta = slopeVal * xDelta;
									yDelta += player.positionYf;

									if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
									{
										if( citizen.damageTake( player.getDamageDeal() ) )
										{
											crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
										}

										//shoot blocked
										return true;
									}
									else
									{
										xDelta = ( citizen.positionXf + 256 - player.positionXf ) >> 10;
										yDelta = slopeVal * xDelta;
										yDelta += player.positionYf;

										if( ( yDelta >= citizen.positionYf - 256 && yDelta <= citizen.positionYf + 256 ) )
										{
											if( citizen.damageTake( player.getDamageDeal() ) )
											{
												crimeLevelIncrease( crimeLevelCitizenKillPoints, true );
											}

											//shoot blocked
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		//didn't manage to hit a citizen
		return false;
	}


	/**
	 * Keeps the bucket index in step with a moved citizen. The citizen is added to its new bucket
	 * before being removed from the old one. A citizen in state -2 is taken out of both its bucket
	 * and the master list.
	 */
	private void citizenWorldAssign( Citizen p_Citizen )
	{
		if( p_Citizen.getState() != -2 )
		{
			//test if need attachement to another spatial zone
			int xSpZoneOld = p_Citizen.shX;
			int ySpZoneOld = p_Citizen.shY;

			//recalculate spatial indices
			p_Citizen.spatialIndicesCalculate();
			if( xSpZoneOld != p_Citizen.shX || ySpZoneOld != p_Citizen.shY )
			{
				spatialZonesCitizens[p_Citizen.shX][p_Citizen.shY].addElement( p_Citizen );
				spatialZonesCitizens[xSpZoneOld][ySpZoneOld].removeElement( p_Citizen );
			}
		}
		else
		{
			spatialZonesCitizens[p_Citizen.shX][p_Citizen.shY].removeElement( p_Citizen );
			citizens.removeElement( p_Citizen );
		}
	}


	/**
	 * Fires at most once per tile: only on the step where the coordinate along the walking
	 * direction crosses the tile centre (512 within the tile). The trigger is looked up at the
	 * pre-move position. Type 1 respawns the citizen with a chance of params[0] in 100, and type 0
	 * turns it. Directions other than 0 to 3 check nothing.
	 */
	private void citizenTriggerTest( Citizen p_citizen )
	{
		Trigger trSpawn;	// npc control trigger

		//trigger detection
		//direction of movement
		switch( p_citizen.direction )
		{
			case 0:
				//moving toward lower x: check if crossing tile center
				if( ( ( p_citizen.positionXf & 0x3ff ) > 512 )
						&& ( p_citizen.proposedPositionXf & 0x3ff ) <= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						//respawn with given probability
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						//direction change
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			case 1:
				//moving toward higher x: check if crossing tile center
				if( ( ( p_citizen.positionXf & 0x3ff ) < 512 )
						&& ( p_citizen.proposedPositionXf & 0x3ff ) >= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			case 2:
				//moving toward lower y: check if crossing tile center
				if( ( ( p_citizen.positionYf & 0x3ff ) > 512 )
						&& ( p_citizen.proposedPositionYf & 0x3ff ) <= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			case 3:
				//moving toward higher y: check if crossing tile center
				if( ( ( p_citizen.positionYf & 0x3ff ) < 512 )
						&& ( p_citizen.proposedPositionYf & 0x3ff ) >= 512 )
				{
					trSpawn = map.getTriggerNpcCtrl( p_citizen.positionXf, p_citizen.positionYf );
					if( trSpawn != null )
					{
						if( trSpawn.type == 1 )
						{
							if( Util.getRandom( 1, 100 ) <= trSpawn.params[0] )
								citizenMoveToSpawnPoint( p_citizen );
						}
						else if( trSpawn.type == 0 )
							p_citizen.directionChangeOnTrigger( trSpawn );
					}
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Advances each citizen's timer and animation, then runs its state. Several branches end with
	 * return, which leaves the whole loop for this frame: any citizens still unvisited, and the
	 * current one's bucket update, wait until the next call. Each pass ends by re-bucketing or
	 * removing the citizen.
	 */
	private void citizensUpdate( int p_dTime )
	{
		Citizen citizen;

		if( citizens == null )
			return;

		for( int citizenIndex = citizens.size() - 1; citizenIndex >= 0; citizenIndex-- )
		{
			citizen = (Citizen) citizens.elementAt( citizenIndex );

			citizen.stateTime += p_dTime;

			citizen.animationFrameCounterUpdate( p_dTime );

			switch( citizen.getState() )
			{
				case 0:  //walk
					//check for state time end
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						// When the walk time ends, the citizen waits in state 5 or 6 with equal
						// odds.
						citizen.stateChange( Util.getRandom( 0, 1 ) == 1 ? (byte) 5 : (byte) 6 );
					}
					else  //still can move
					{
						if( citizen.speedXf != 0 )
						{
							// Speed is per 1024 time units, so speed 100 over 20 ms moves 1 unit.
							// Leaving the map sends the citizen back to its spawn point.
							citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );

							//world bounds check
							if( citizen.proposedPositionXf < 0 || citizen.proposedPositionXf >= Map.widthTotalF )
							{
								citizenMoveToSpawnPoint( citizen );
								return;
							}
						}

						if( citizen.speedYf != 0 )
						{
							citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

							//world bounds check
							if( citizen.proposedPositionYf < 0 || citizen.proposedPositionYf >= Map.heightTotalF )
							{
								citizenMoveToSpawnPoint( citizen );
								return;
							}
						}

						//collision check
						if( collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
						{
							citizen.stateChange( (byte) 4 );
							return;
						}
						else
						{
							//trigger detection
							citizenTriggerTest( citizen );
							citizen.positionAccept();
						}
					}
					break;

				case 1:  //dead
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						player.statisticValueAdd( 5, 1 );
						citizenMoveToSpawnPoint( citizen );
					}
					break;

				case 2:  //panic
					//check for state time end
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						citizen.stateChange( (byte) 3 );
					}
					else     // still can move
					{
						// Panic runs on a 256-unit margin inside the map edges, and crossing it
						// respawns the citizen.
						citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );
						citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

						//world bounds check
						if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
								|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
						{
							citizenMoveToSpawnPoint( citizen );
							return;
						}
						else
						{
							//collision check
							int attempts = 0;
							int tempSpeedX = citizen.speedXf;
							int tempSpeedY = citizen.speedYf;
							// Each retry rotates the original panic velocity by a random 90 to
							// 270, not the previous try, and on success that velocity becomes the
							// citizen's new velocity. The eleventh collision gives up and calms
							// the citizen into state 3 without moving it.
							while( collisionTestMobVsEnv( citizen.proposedPositionXf, citizen.proposedPositionYf ) || collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
							{
								attempts++;
								if( attempts > 10 )
								{
									citizen.stateChange( (byte) 3 );
									return;
								}
								else
								{
									//try to run in another direction
									Vect speedVector = new Vect( tempSpeedX, tempSpeedY );
									speedVector.rotate( Util.getRandom( 90, 270 ) << 10 );
									citizen.proposedPositionXf = citizen.positionXf + ( ( speedVector.x * p_dTime ) >> 10 );
									citizen.proposedPositionYf = citizen.positionYf + ( ( speedVector.y * p_dTime ) >> 10 );
									//world bounds check
									if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
											|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
									{
										citizenMoveToSpawnPoint( citizen );
										return;
									}
									else
									{
										citizen.speedXf = speedVector.x;
										citizen.speedYf = speedVector.y;
										citizen.direction = Sprite.getDirectionToTarget( 0, 0, citizen.speedXf, citizen.speedYf );
									}
								}
							}

							citizen.positionAccept();
						}
					}
					break;

				case 3:  //walk on after panic
					// After panic the citizen keeps its panic velocity. Each of up to three
					// collisions turns it perpendicular to its current direction and recomputes
					// the step from speedXf/speedYf. A fourth collision respawns it.
					citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );
					citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

					//world bounds check
					if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
							|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
					{
						citizenMoveToSpawnPoint( citizen );
						return;
					}
					else
					{

						int attempts = 0;
						while( true )
						{
							//collision check
							if( !collisionTestMobVsEnv( citizen.proposedPositionXf, citizen.proposedPositionYf ) && !collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) || attempts >= 4 )
							{
								//trigger detection
								citizenTriggerTest( citizen );
								citizen.positionAccept();
								break;
							}
							else
							{
								//check if can rotate and move other direction
								attempts++;
								if( attempts == 4 )
								{
									citizenMoveToSpawnPoint( citizen );
									return;
								}
								else
								{
									//go perpendicular
									if( citizen.direction == 0 || citizen.direction == 1 )
									{
										citizen.setDirection( Util.getRandom( 0, 1 ) == 0 ? (byte) 3 : (byte) 2 ) ;
									}
									else
									{
										citizen.setDirection( Util.getRandom( 0, 1 ) == 0 ? (byte) 1 : (byte) 0 ) ;
									}

									citizen.proposedPositionXf = citizen.positionXf + ( ( citizen.speedXf * p_dTime ) >> 10 );
									citizen.proposedPositionYf = citizen.positionYf + ( ( citizen.speedYf * p_dTime ) >> 10 );

									//world bounds check
									if( citizen.proposedPositionXf < 256 || citizen.proposedPositionXf + 256 >= Map.widthTotalF
											|| citizen.proposedPositionYf < 256 || citizen.proposedPositionYf + 256 >= Map.heightTotalF )
									{
										citizenMoveToSpawnPoint( citizen );
										return;
									}
								}
							}
						}
					}
					break;

				case 4:  //blocked by a car
					// When the wait ends and a car still blocks the way, the citizen turns back
					// 40% of the time (roll above 60). Otherwise stateTime is zeroed to wait a
					// full period again.
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						if( collisionTestMobVsCars( citizen.proposedPositionXf, citizen.proposedPositionYf ) )
						{
							if( Util.getRandom( 1, 100 ) > 60 )
							{
								//turn back
								citizen.setDirection( Sprite.getDirectionOpposite( citizen.direction ) );
								citizen.stateChange( (byte) 0 );
							}
							else
							{
								//wait once more
								citizen.stateTime = 0;
							}
						}
						else
						{
							citizen.stateChange( (byte) 0 );
						}
					}
					break;

				case 5:
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						citizen.stateChange( (byte) 7 );
					}
					break;

				case 6:
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						//time to walk or go on waiting
						citizen.stateChange( Util.getRandom( 1, 100 ) > 33 ? (byte) 0 : (byte) 5 );
					}
					break;

				case 7:
					//check for state time end
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						//time to move
						citizen.stateChange( (byte) 0 );
					}
					break;

				case 8:  //start to panic after a delay
					// Same flee computation as citizensPanic, but it runs without checking the
					// environment and after the delay set at spawn. Here the panic duration is
					// drawn after the velocity.
					if( citizen.stateTime >= citizen.stateTimeOverall )
					{
						//move away from player
						Vect speedVect = new Vect( citizen.positionXf - player.positionXf, citizen.positionYf - player.positionYf );

						int speedLengthSqr = speedVect.lengthSqr();
						int scaleFactor = Mat.sqrtFixedInt( speedLengthSqr, 0, speedLengthSqr > 1024 ? speedLengthSqr : 1024 );
						speedVect.x = ( speedVect.x << 10 ) / scaleFactor;
						speedVect.y = ( speedVect.y << 10 ) / scaleFactor;

						speedVect.rotate( Util.getRandom( -90, 90 ) << 10 );

						//calculate speed
						int speed = Util.getRandom( citizen.citizenType.panicSpeedMin, citizen.citizenType.panicSpeedMax );

						citizen.speedXf = ( speed * speedVect.x ) >> 10;
						citizen.speedYf = ( speed * speedVect.y ) >> 10;
						citizen.direction = Sprite.getDirectionToTarget( 0, 0, citizen.speedXf, citizen.speedYf );
						citizen.stateTimeOverall = Util.getRandom( citizen.citizenType.panicTimeMin, citizen.citizenType.panicTimeMax );

						//set state
						citizen.stateChange( (byte) 2 );
					}
					break;

				default:
					break;
			}
			// The citizen is re-read by index because this pass never removes list entries before
			// this point.
			citizenWorldAssign( (Citizen) citizens.elementAt( citizenIndex ) );
		}
	}
}
