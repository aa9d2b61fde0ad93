/*
 * Runs a city driving game's per-frame logic for the follow camera, the AI traffic, and the
 * player's own car. cameraUpdate eases the camera toward a mode-dependent offset and then
 * recomputes sprite visibility. AI cars alternate between carAIMove and carAIMoveTurn, gated by
 * carAiMovePermission and by traffic-control zones. carDriveUpdate turns key input into car
 * actions, runs the collision tests and reacts to their results. The collision reactions read the
 * static Polygon results of the most recent test, so they must run right after that test.
 */
package Game;
import TorbeRix.C;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;

import WelbeLia.Mat;
import WelbeLia.Util;
import java.util.Vector;

/**
 * Player, camera and camera-mode state are static, so they are shared by every instance of this
 * class, while spatial zones, shaking and collision counters belong to the instance.
 */
public final class Mafia implements Game_2
{
//<editor-fold defaultstate="collapsed" desc="DEBUG CHEATS">
	private static boolean cheatCodeImmortalFlag = false;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="COLLISION TEST - CAR">
	private static Player2 player;
	/** reference to camera object */
	private static Camera camera;
	/**
	 * Read right after collisionTestCarVsMobs; a value above zero raises the crime level by
	 * crimeLevelCitizenKillPoints.
	 */
	private int collisionTestCarVsMobsCitizensHit;
	/**
	 * Same as the citizen counter but for cops, raising the crime level by
	 * crimeLevelCopKillPoints.
	 */
	private int collisionTestCarVsMobsCopsHit;
	/**
	 * When true, carDriveUpdate skips hit damage after an environment collision.
	 */
	boolean coolisionIsCarPositionClamped;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="SPATIAL ZONES">
	private Vector[][] spatialZonesEnemies;
	/**
	 * Each grid holds Vectors indexed by position shifted right by 13, the same index used for
	 * tiles and traffic-zone lookups.
	 */
	private Vector[][] spatialZonesCars;
	/**
	 * Holds Citizen objects; carAiMovePermission scans it from the end of each Vector.
	 */
	private Vector[][] spatialZonesCitizens;
	/**
	 * Each cell holds Short ids into trafficControlZones for the zones touching that cell.
	 */
	private Vector[][] spatialZonesTrafficControlIndices;
	/**
	 * Inclusive cell bounds written by spatialZonesCalcNear and read by the loops that follow it,
	 * so no other call to it may run between.
	 */
	private int spatialZoneNearX1, spatialZoneNearX2;
	private int spatialZoneNearY1, spatialZoneNearY2;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="TRAFFIC CONTROL ZONES">
	private TrafficControlZone[] trafficControlZones;
//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="CAMERA, WORLD VIEW and SPRITE DRAWING - FIELDS">
	private static byte cameraMode;
	/**
	 * Saved by cameraModeSet so the look-at mode can hand control back to the mode that was active
	 * before it.
	 */
	private static byte cameraModePrevious;

	/**
	 * Camera offset relative to camera position.
	 *  cameraCurrentPosition either of player, car or other object to which camera is attached. */
	private static Vect cameraCarOffset = new Vect();
	/**
	 * Current offset eases toward the destination offset every frame instead of jumping, which
	 * smooths camera motion.
	 */
	private static int cameraOffsetCurrentXf, cameraOffsetCurrentYf;
	private static int cameraOffsetDestXf, cameraOffsetDestYf;
	/**
	 * Added unchanged to the final camera position in every mode.
	 */
	private static int cameraOffsetCenterX, cameraOffsetCenterY;

	/**
	 * Anchor point of the camera, copied each frame from the player, the player's car or the
	 * sniper position depending on the mode.
	 */
	private static int cameraCurrentPositionXf, cameraCurrentPositionYf;

	/**
	 * Milliseconds to hold the look-at offset after the camera reaches it.
	 */
	private static int cameraLookAtTime;
	private static int cameraLookAtOffsetXf, cameraLookAtOffsetYf;

	/**
	 * Counted down by deltaTimeMs at the start of each cameraUpdate.
	 */
	private static int effectFlashTimeMs;

	/**
	 * Hotspot ids fired when a look-at ends; a negative value means none.
	 */
	private static byte camerTriggerFinalizeActivateId, cameraTriggerFinalizeReleaseId;

	private static int sniperCurrentPositionXf, sniperCurrentPositionYf;

//<editor-fold defaultstate="collapsed" desc="CAMERA - SHAKING">
	private boolean cameraIsShaking;
	/**
	 * Remaining shake time; once it drops to zero or below, the next update clears the shake
	 * offsets.
	 */
	private int cameraShakingTimeMs;
	/**
	 * Random per-frame jitter added to the camera position while shaking.
	 */
	private int cameraShakeOffsetX, cameraShakeOffsetY;

//</editor-fold>

	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="CAR SPAWN - FIELDS">
	private Vector carsWaitingForSpawn;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="CRIME 1 - FIELDS">
	private int crimeLevelCitizenKillPoints, crimeLevelCopKillPoints;
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="CAMERA, WORLD VIEW and SPRITE DRAWING - code">
	private void cameraModeSet(byte mode)
	{
		// Storing the old mode first lets case 4 restore it later; restoring through this method
		// leaves the previous mode set to 4.
		cameraModePrevious = cameraMode;
		cameraMode = mode;
	}

	private void cameraShakeInit(int timeMs)
	{
		cameraIsShaking = true;
		cameraShakingTimeMs = timeMs;
	}

	/**
	 * Picks an anchor and a target offset by mode, adds shake, eases the offset, positions the
	 * camera, and only then recomputes sprite visibility, which depends on the new camera
	 * position.
	 */
	private void cameraUpdate(int deltaTimeMs)
	{
		if (effectFlashTimeMs > 0) effectFlashTimeMs -= deltaTimeMs;

		switch (cameraMode)
		{
//<editor-fold defaultstate="collapsed" desc="CAMERA - ON FEET">
		case 0:
			// On foot the camera leads in the facing direction, farther when standing still than
			// when moving; for example, facing direction 2 while stopped aims 3072 units up, but
			// only 1024 while walking.
			cameraCurrentPositionXf = player.positionXf;
			cameraCurrentPositionYf = player.positionYf;

			switch (player.direction)
			{
			case 0:
				cameraOffsetDestXf = (player.speedCurrentXf == 0) ? -2048 : -1024;
				cameraOffsetDestYf = 0;
			break;
			case 1:
				cameraOffsetDestXf = (player.speedCurrentXf == 0) ? 2048 : 1024;
				cameraOffsetDestYf = 0;
			break;
			case 2:
				cameraOffsetDestXf = 0;
				cameraOffsetDestYf = (player.speedCurrentYf == 0) ? -3072 : -1024;
			break;
			case 3:
				cameraOffsetDestXf = 0;
				cameraOffsetDestYf = (player.speedCurrentYf == 0) ? 3072 : 1024;
			}
			break;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CAMERA - ON CAR">
		case 1:
			// The lead is the unit vector Car.v1 rotated to the body angle and scaled by
			// driveSpeed, so a faster car looks farther ahead and a reversing car looks behind.
			cameraCarOffset.rotate(Car.v1, player.car.bodyAngleExactF);
			cameraCarOffset.mulByConstF(player.car.driveSpeed);
			cameraOffsetDestXf = (cameraCarOffset.x * Cfg.CAMERA_ON_CAR_OFFSET_HORIZONTAL_MAX) >> 10;
			cameraOffsetDestYf = (cameraCarOffset.y * Cfg.CAMERA_ON_CAR_OFFSET_VERTICAL_MAX) >> 10;

			cameraCurrentPositionXf = player.car.positionXf;
			cameraCurrentPositionYf = player.car.positionYf;
			break;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CAMERA - SNIPER">
		case 2:
			cameraCurrentPositionXf = sniperCurrentPositionXf;
			cameraCurrentPositionYf = sniperCurrentPositionYf;
			break;
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="CAMERA - LOOK AT">
		case 4:
			// Nothing counts down until the eased offset exactly equals the look-at offset, so the
			// hold time starts only on arrival.
			cameraOffsetDestXf = cameraLookAtOffsetXf;
			cameraOffsetDestYf = cameraLookAtOffsetYf;

			//we are at destination point ?
			if (cameraOffsetCurrentXf == cameraOffsetDestXf && cameraOffsetCurrentYf == cameraOffsetDestYf)
			{
				//look at time is over ?
				if (cameraLookAtTime <= 0)
				{
					cameraOffsetDestXf = cameraOffsetDestYf = 0;
					cameraModeSet(cameraModePrevious);
					//activate any new trigger ?
					if (camerTriggerFinalizeActivateId >= 0) hotspotActivate(camerTriggerFinalizeActivateId);
					//release active trigger ?
					if (cameraTriggerFinalizeReleaseId >= 0) hotspotTriggerRelease(cameraTriggerFinalizeReleaseId);
				}
				else cameraLookAtTime -= deltaTimeMs;
			}

			break;
//</editor-fold>

		} // switch(cameraMode)

//<editor-fold defaultstate="collapsed" desc="CAMERA SHAKE">
		if (cameraIsShaking)
		{
			if (cameraShakingTimeMs > 0)
			{
				// Shake offsets are redrawn every frame rather than eased, so the picture jitters
				// instead of sliding.
				cameraShakeOffsetX = Util.getRandom(-384, 384);
				cameraShakeOffsetY = Util.getRandom(-384, 384);
				cameraShakingTimeMs -= deltaTimeMs;
			}
			else
			{
				cameraShakeOffsetX = 0;
				cameraShakeOffsetY = 0;
				cameraIsShaking = false;
			}
		}
//</editor-fold>

		//move camera to target position
		//X offset axis
		if (cameraOffsetCurrentXf != cameraOffsetDestXf)
		{
			//get part of offset from current camera X position to destination
			int xoffd = 80 * (cameraOffsetDestXf - cameraOffsetCurrentXf) >> 10;

			//if camera haven't reach destination point, move it
			if (xoffd != 0)
			{
				if (xoffd > 0)
				{
					// A minimum step of Map.pixux keeps the camera from creeping forever once the
					// proportional step gets tiny, and the ternary stops it from overshooting the
					// destination.
					if (xoffd < Map.pixux) xoffd = Map.pixux;
					cameraOffsetCurrentXf = ((cameraOffsetCurrentXf + xoffd) > cameraOffsetDestXf) ? cameraOffsetDestXf : cameraOffsetCurrentXf + xoffd;
				}
				else
				{
					if (xoffd > -Map.pixux) xoffd = -Map.pixux;
					cameraOffsetCurrentXf = ((cameraOffsetCurrentXf + xoffd) < cameraOffsetDestXf) ? cameraOffsetDestXf : cameraOffsetCurrentXf + xoffd;
				}
			}
			else cameraOffsetCurrentXf = cameraOffsetDestXf;
		}

		//Y offset axis
		if (cameraOffsetCurrentYf != cameraOffsetDestYf)
		{
			//get part of offset from current camera Y position to destination
			int yoffd = 80 * (cameraOffsetDestYf - cameraOffsetCurrentYf) >> 10;

			//if camera haven't reach destination point, move it
			if (yoffd != 0)
			{
				if (yoffd > 0)
				{
                    // Same minimum-step and no-overshoot rule as the X axis, using Map.pixuy.
                    if (yoffd < Map.pixuy) yoffd = Map.pixuy;
					cameraOffsetCurrentYf = ((cameraOffsetCurrentYf + yoffd) > cameraOffsetDestYf) ? cameraOffsetDestYf : cameraOffsetCurrentYf + yoffd;
				}
				else
				{
					if (yoffd > -Map.pixuy) yoffd = -Map.pixuy;
					cameraOffsetCurrentYf = ((cameraOffsetCurrentYf + yoffd) < cameraOffsetDestYf) ? cameraOffsetDestYf : cameraOffsetCurrentYf + yoffd;
				}
			}
			else cameraOffsetCurrentYf = cameraOffsetDestYf;
		}


		//move camera
		camera.setPos(cameraCurrentPositionXf + cameraOffsetCurrentXf + cameraOffsetCenterX + cameraShakeOffsetX,
					  cameraCurrentPositionYf + cameraOffsetCurrentYf + cameraOffsetCenterY + cameraShakeOffsetY);

		spritesCalculateVisibilityArea();
		spritesDisplayPrepare();

    } // function cameraUpdate(int deltaTimeMs)

//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="AI - code">
	private void carAIMove(Car car, int deltaTimeMs)
	{
		// Moves first and then validates; a car that leaves the map bounds is put in state -3
		// instead of being tested further.
		car.aiMove(deltaTimeMs);

		//car is inside map boundaries?
		if (car.positionXf >= 0 && car.positionXf < Map.widthTotalF && car.positionYf >= 0 && car.positionYf < Map.heightTotalF)
		{
			// State 6 is set when carAiMovePermission finds something too close ahead.
			if (!carAiMovePermission(car)) car.stateChange((byte)6);

			//car vs traffic signal zones
			//get pixel indices of the moving point
			int x = car.mp.x >> 10;
			int y = car.mp.y >> 10;
			//gather indices of spatial zone
			int i2 = car.mp.x >> 13;
			int j2 = car.mp.y >> 13;
			short controledZone = -1;
			boolean controledZoneFound = false;
			//test all zones of the spatial zone
			for (int i = 0; i < spatialZonesTrafficControlIndices[i2][j2].size(); i++)
			{
				//get zone id
				controledZone = ((Short)spatialZonesTrafficControlIndices[i2][j2].elementAt(i));
				TrafficControlZone tcz = trafficControlZones[controledZone];

				//check if pixel is in zone
				if (x >= tcz.positionLeft && x <= tcz.positionRight && y >= tcz.positionUp && y <= tcz.positionDown)
				{
					//entering a different zone, stop if its state doesn't let the car's direction pass
					if (controledZone != car.trafficControlZoneId)
					{
						// Directions 0 and 1 may enter a zone in state 0 or 1, and directions 2
						// and 3 in state 4 or 5; otherwise the car is put in state 7. The check
						// runs only when a car enters a new zone, so a car already inside keeps
						// its state when the zone changes.
						if (car.direction != 0 && car.direction != 1)
						{
							if (tcz.state != 5 && tcz.state != 4) car.stateChange((byte)7);
						}
						else if (tcz.state != 1 && tcz.state != 0) car.stateChange((byte)7);
					}
					controledZoneFound = true;
					break;
				} // check if car is in zone
			} // zones indices

			// Remembering the zone id is what stops the light check from firing again on every
			// frame inside the same zone.
			if (controledZoneFound) car.trafficControlZoneId = controledZone;
			else car.trafficControlZoneId = -1;

			//determine tile in which car is located
			i2 = (car.positionXf >> 13);
			j2 = (car.positionYf >> 13);

			//start a turn if car is near a turn trigger in its tile
			if (Map.layerTriggersNpcCtrl.triggers[i2][j2] != null)
			{
				int fXf, fYf;
				for (int i = Map.layerTriggersNpcCtrl.triggers[i2][j2].length - 1; i >= 0; i--)
				{
					Trigger t = Map.layerTriggersNpcCtrl.triggers[i2][j2][i];
					if (t.type == 2)
					{
						// Trigger positions are pixel offsets inside the tile; adding 512 targets
						// the middle of that pixel in 1024-unit fixed point.
						fXf = (i2 << 13) + (t.posX << 10) + 512; //turn point in map
						fYf = (j2 << 13) + (t.posY << 10) + 512; //turn point in map
						if (getRangeQ(car.positionXf, car.positionYf, fXf, fYf) <= 2304)
						{
							//start the turn only once per trigger
							if (t != car.lastTrigger)
							{
								car.lastTrigger = t;
								carAIMoveStartTurn(car, t);
							}
							// Returning here keeps lastTrigger set while the car is near it;
							// lastTrigger is cleared only when a tile with triggers has none near
							// the car, which lets the same trigger start a turn again on a later
							// pass.
							return;
						}
					}
				}

				car.lastTrigger = null;
			}
		}
		else car.stateChange((byte)-3);
	}

	/**
	 * Returns false if the player is within the car's moving-sensor radius, if any other car's
	 * bounding radius contains the moving point, or if any citizen or enemy in the near cells is
	 * within the sensor radius. The first hit ends the search.
	 */
	private boolean carAiMovePermission(Car car)
	{
		//allowed if player is enough far
		if (getRangeQ(car.mp.x, car.mp.y, player.positionXf, player.positionYf) <= car.carType.movingSensorRadiusQf) return false;

		int movingSensorRadius = car.carType.movingSensorRadiusQf;

		int zo = 0;
		// Sets spatialZoneNear bounds around the moving point for the loops below.
		spatialZonesCalcNear(car.mp.x, car.mp.y);
		//walk in all near spatial zones
		for (int j = spatialZoneNearY1; j <= spatialZoneNearY2; j++)
			for (int i = spatialZoneNearX1; i <= spatialZoneNearX2; i++)
			{
			//test with cars
				zo = spatialZonesCars[i][j].size();
				for (int d = zo - 1; d >= 0; d--)
				{
					Car c = ((Car)spatialZonesCars[i][j].elementAt(d));
					//don't test with itself and check if car is enough far
					if (c != car && getRangeQ(car.mp.x, car.mp.y, c.positionXf, c.positionYf) <= c.carType.boundingCircleRadiusQf) return false;
				}

				//test with citizens
				zo = spatialZonesCitizens[i][j].size();
				//walk from the end of list of active citizens
				for (int d = zo - 1; d >= 0; d--)
					//test with citizen if car is within moving sensor radius
				{
					Citizen c = ((Citizen)spatialZonesCitizens[i][j].elementAt(d));
					if (getRangeQ(car.mp.x, car.mp.y, c.positionXf, c.positionYf) <= movingSensorRadius) return false;
				}

				//test with enemies, same as above
				zo = spatialZonesEnemies[i][j].size();
				//walk from the end of list of active enemies
				for (int d = zo - 1; d >= 0; d--)
					//test with enemy if car is within moving sensor radius
				{
					Enemy e = ((Enemy)spatialZonesEnemies[i][j].elementAt(d));
					if (getRangeQ(car.mp.x, car.mp.y, e.positionXf, e.positionYf) <= movingSensorRadius) return false;
				}

            } // for columns

		return true;
	}

	/**
	 * Chooses a random new direction from the trigger's allowed set minus the forbidden one, sets
	 * the target angle, and wraps the current angle so the turn takes the short way.
	 */
	private void carAIMoveStartTurn(Car car, Trigger t)
	{
		byte directionBlocked = 0;
		// With no forbidden direction the mask stays 0, so every direction the trigger allows can
		// be chosen.
		if (car.directionForbidden != -1) directionBlocked = Sprite.getDirectionMask(car.directionForbidden);
		//get random turn direction allowed by the trigger, excluding the forbidden one
		byte dir = Sprite.directionRandomGenerate((byte)t.params[0], directionBlocked);

		// On a perpendicular turn, the direction opposite the current one is forbidden at the next
		// trigger: a car heading 2 that turns to 0 gets directionForbidden 3. Keeping the same
		// direction clears the restriction.
		if (dir != car.direction)
		{
			//forbid the direction opposite to the one the car came from
			switch (dir)
			{
			case 0:
			case 1:
				if (car.direction == 2) car.directionForbidden = 3;
				else if (car.direction == 3) car.directionForbidden = 2;
				else car.directionForbidden = -1;
				break;
			case 2:
			case 3:
				if (car.direction == 0) car.directionForbidden = 1;
				else if (car.direction == 1) car.directionForbidden = 0;
				else car.directionForbidden = -1;
				break;
			}
		}
		else
		{
			car.directionForbidden = -1;
		}

		car.directionDest = dir;
		switch (car.directionDest)
		{
		case 0:
			car.aiMovingDestAngle = 92160;
		break;
		case 1:
			car.aiMovingDestAngle = 276480;
		break;
		case 2:
			car.aiMovingDestAngle = 184320;
		break;
		case 3:
			car.aiMovingDestAngle = 0;
		break;
		}

		car.stateChange((byte)4);

		//flip value if required
		if (car.aiMovingAngle - car.aiMovingDestAngle >= 184320) car.aiMovingAngle -= 368640;
		else if (car.aiMovingDestAngle - car.aiMovingAngle > 184320) car.aiMovingAngle += 368640;
	}

	/**
	 * Unlike carAIMove, permission is checked before moving, and arrival is detected only when
	 * aiMovingAngle exactly equals the target.
	 */
	private void carAIMoveTurn(Car car, int deltaTimeMs)
	{
		if (!carAiMovePermission(car)) car.stateChange((byte)6);
		//AI move
		car.aiMove(deltaTimeMs);

		//car is inside map boundaries?
		if (car.positionXf >= 0 && car.positionXf < Map.widthTotalF && car.positionYf >= 0 && car.positionYf < Map.heightTotalF)
		{
			//car vs traffic signal zones
			//get pixel indices of the moving point
			int x = car.mp.x >> 10;
			int y = car.mp.y >> 10;
			//gather indices of spatial zone
			int i2 = car.mp.x >> 13;
			int j2 = car.mp.y >> 13;
			short controledZone = -1;
			boolean controledZoneFound = false;
			//test all zones of the spatial zone
			for (int i = 0; i < spatialZonesTrafficControlIndices[i2][j2].size(); i++)
			{
				//get zone id
				controledZone = ((Short)spatialZonesTrafficControlIndices[i2][j2].elementAt(i));
				TrafficControlZone tcz = trafficControlZones[controledZone];

				//check if pixel is in zone
				if (x >= tcz.positionLeft && x <= tcz.positionRight && y >= tcz.positionUp && y <= tcz.positionDown)
				{
					//entering a different zone, stop if its state doesn't let the car's direction pass
					if (controledZone != car.trafficControlZoneId)
					{
						if (car.direction != 0 && car.direction != 1)
						{
							if (tcz.state != 5 && tcz.state != 4) car.stateChange((byte)7);
						}
						else if (tcz.state != 1 && tcz.state != 0) car.stateChange((byte)7);
					}
					controledZoneFound = true;
					break;
				} // check if car is in zone
			} // zones indices

			if (controledZoneFound) car.trafficControlZoneId = controledZone;
			else car.trafficControlZoneId = -1;

			//turn finished, set new direction and drive on
			if (car.aiMovingAngle == car.aiMovingDestAngle)
			{
				// Direction is committed only at the end of the turn, so zone checks during the
				// turn still use the old direction.
				car.direction = car.directionDest;
				car.stateChange((byte)1);
			}
		}
		else car.stateChange((byte)-3);
	}

	/**
	 * Restores full energy, spawn position (proposed position too), spawn angle and spawn state,
	 * and drops smoke systems and lastTrigger, so a respawned car starts fresh. The geometry is
	 * then rebuilt and accepted before the car is queued.
	 */
	private void carMoveToSpawnWaitingQueue(Car car)
	{
		car.energyPoints = car.carType.energyPointsMax;
		car.positionXf = car.proposedPositionXf = car.spawnPositionXf;
		car.positionYf = car.proposedPositionYf = car.spawnPositionYf;
		car.particleSystemCarSmokeLeft = null;
		car.particleSystemCarSmokeRight = null;
		car.setAngle(car.spawnBodyAngle16);
		// Setting both AI angles to the body angle means no turn is pending after respawn.
		car.aiMovingAngle = car.aiMovingDestAngle = car.getBodyAngle();

		car.setDirectionFromBodyAngle();

		car.geometryUpdate();
		car.accept();
		car.geometryVisibleUpdate();
		car.stateReset();
		car.stateChange(car.spawnState);
		car.lastTrigger = null;

		carsWaitingForSpawn.addElement(car);
	}

	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="COLLISION TEST - code">
	private void carCollisionResponse(Car carA, Car carB)
	{
		// Uses the static Polygon results (mtd, contact points) left by the last polygon test, so
		// it is valid only directly after collisionTestCarVsCars; any exception is caught and
		// logged.
		try
		{
			// carB is put in state 9 unless it is already in state 5.
			if (carB.getState() != 5) carB.stateChange((byte)9);

			// The push direction is the negated minimum translation vector, normalized.
			Vect mtd = new Vect(-Polygon.mtd.x, -Polygon.mtd.y);
			mtd.normalize();

			Vect contactPoint = new Vect();
			if (Polygon.contactPointsNumber == 2)
			{
				// With two contact points their midpoint is used; the result is then made relative
				// to carB's center so applyForce can add spin.
				contactPoint.x = (Polygon.contactPointsB[0].x + Polygon.contactPointsB[1].x) >> 1;
				contactPoint.y = (Polygon.contactPointsB[0].y + Polygon.contactPointsB[1].y) >> 1;
			}
			else
			{
				contactPoint.x = Polygon.contactPointsB[0].x;
				contactPoint.y = Polygon.contactPointsB[0].y;
			}

			contactPoint.x -= carB.positionXf;
			contactPoint.y -= carB.positionYf;

			carB.mtdx -= Polygon.mtd.x;
			carB.mtdy -= Polygon.mtd.y;

			// Push strength is half of carA's summed movement speed.
			carB.applyForce(contactPoint, mtd, carA.getMovementSummarySpeed() >> 1);
		}
		catch (Exception e)
		{
			C.out("", "car coll response");
		}
	}

	/**
	 * Finds the proposed bounding-box vertex nearest to the contact point, deflects the car
	 * sideways by half its speed on that side, reverses its drive rotation, and adds spin whose
	 * sign depends on the vertex.
	 */
	private void carEnviromentCollisionReaction(Car car, int contactPointAx, int contactPointAy)
	{
		byte coll = 0;
		int rangeMin = getRangeQ(contactPointAx, contactPointAy, car.proposedBoundingBox.vertices[0].x, car.proposedBoundingBox.vertices[0].y);

		//get the vertex which is nearest colliding point
		for (byte i = 1; i < 4; i++)
		{
			int ro = getRangeQ(contactPointAx, contactPointAy, car.proposedBoundingBox.vertices[i].x, car.proposedBoundingBox.vertices[i].y);
			//if vertex is nearer, save it
			if (ro < rangeMin)
			{
				rangeMin = ro;
				coll = i;
			}
		}

		//add some spin as impact is made at edge of bounding box and not at center
		int forceF = Mat.rad2deg10((car.getMovementSummarySpeed() >> 1 << 10) / 1536);

		Vect destination = new Vect();

		// Vertices 0 and 3 deflect at body angle plus 90 and vertices 1 and 2 at minus 90; 3 and 1
		// also negate the spin, so hits on opposite corners of a side turn the car opposite ways.
		if (coll == 0 || coll == 3)
		{
			//rotate vector about body angle plus 90
			destination.rotate(Car.v1, car.bodyAngleF + 92160);
			if (coll == 3) forceF = -forceF;
		}
		else
		{
			//rotate vector about body angle minus 90
			destination.rotate(Car.v1, car.bodyAngleF - 92160);
			if (coll == 1) forceF = -forceF;
		}
		destination.mulByConstF(car.getMovementSummarySpeed() >> 1);
        car.outerMovementNew.x += destination.x;
        car.outerMovementNew.y += destination.y;
        car.outerMovementNew.set(destination);
		car.driveRotationSpeedF = -car.driveRotationSpeedF;
		car.outerRotationSpeed += forceF;
	}

	/**
	 * Below 2000 speed nothing happens. Damage scales with speed against the car type's maximum,
	 * so at vMaxF it is 30 and at half vMaxF it is 15.
	 */
	private void carDriveHit()
	{
		if (Mat.abs(player.car.driveSpeed) >= 2000)
		{
			int damage = Mat.abs(player.car.driveSpeed) * 30 / player.car.carType.vMaxF;
			if (!cheatCodeImmortalFlag)
			{
				//take damage
				if (player.damageTake(damage))
				{
					//stop the car, flash, explode and shake the camera
					player.car.stopNow();
					effectFlashInit(16777215);
					// The body angle is shifted down by 10 before being passed as the explosion
					// angle.
					carExplosion((short)((player.car.bodyAngleF) >> 10));
				cameraShakeInit(500);
				}
				else
				{
					// Without a fatal hit, the car's speed is only clamped.
					player.car.speedClamp();
				}
			}
		}
	}

	/**
	 * Counts consecutive frames with an environment collision; it is reset to 0 on the first frame
	 * without one.
	 */
	private int playerDriveIsInColl;

	/**
	 * Syncs the player to the car, builds an action mask from keys, drives the car, then resolves
	 * environment, car and mob collisions in that priority. The proposed move is accepted only on
	 * the mob path, and playerHotSpotTest runs only when there was no environment collision.
	 */
	private void carDriveUpdate(int deltaTimeMs)
	{
		player.positionXf = player.car.positionXf;
		player.positionYf = player.car.positionYf;

		//determine the key events
		byte action = 0;
		// Exit takes over the whole action; keyClear drops the key so the next frame does not read
		// it again.
		if (C.getAction(4096))
		{
			//check for block car exit at start
			if (!player.carExitIsBlocked)
			{
				action = 16;
				C.keyClear();
			}
		}
		else
		{
			// Keys 1 and 2 set 4 and 8, and keys 4 and 8 set 1 and 2; within each pair the first
			// key wins.
			if (C.getAction(1)) action |= 4;
			else
				if (C.getAction(2)) action |= 8;

			if (C.getAction(4)) action |= 1;
			else
				if (C.getAction(8)) action |= 2;
		}

		// While the player is in state 12 the car gets no input, and after stateTimeDeathInCar ms
		// the game switches to in-game state 12.
		if (player.getState() == 12)
		{
			player.stateTime += deltaTimeMs;
			if (player.stateTime > player.stateTimeDeathInCar)
			{
				inGameSetState((byte)12);
				return;
			}
			action = 0;
		}

		// The exit happens only once the stopping car reaches exactly zero speed.
		if (Car.isStopping && player.car.driveSpeed == 0) //exit car ?
		{
			Car.isStopping = false;
			playerCarExit();
			return;
		}

		//set action to car
		player.car.setAction(action);
		//update car
		player.car.driveUpdate(deltaTimeMs);

		if (collisionTestCarVsEnv(player.car))
		{
			//slow the car by a quarter
			player.car.driveSpeed -= player.car.driveSpeed >> 2;

	//<editor-fold defaultstate="collapsed" desc="REACT TO DETECTED COLLISION">
			//This is done to prevent from possible infinite bumping effect
			if (playerDriveIsInColl > 0)
			{
				if (playerDriveIsInColl > 10)
				{
					player.car.rotationSpeedF = 0;
					player.car.outerRotationSpeed = 0;
					player.car.adjustMovementToBodyAngle();
					player.car.stopNow();
				}
				playerDriveIsInColl++;
				return;
			}

			playerDriveIsInColl++;

			int contactPointX = Polygon.contactPointsA[0].x;
			int contactPointY = Polygon.contactPointsA[0].y;
			if (Polygon.contactPointsNumber == 2)
			{
				contactPointX = (Polygon.contactPointsA[0].x + Polygon.contactPointsA[1].x) >> 1;
				contactPointY = (Polygon.contactPointsA[0].y + Polygon.contactPointsA[1].y) >> 1;
			}

			carEnviromentCollisionReaction(player.car, contactPointX, contactPointY);

			//hit damage
			if (!coolisionIsCarPositionClamped) carDriveHit();
			// Returning skips accept, so the car keeps its old position and the proposed move that
			// collided is dropped.
			return;
	// </editor-fold>
		} // car env coll

		else
		{
			//signal no collision
			playerDriveIsInColl = 0;

			//collision test between car and car
			Car otherCar = collisionTestCarVsCars(player.car);
			if (otherCar != null)
			{
				// This reuses the Polygon contact data from collisionTestCarVsCars, so nothing may
				// run another polygon test between that test and these reads.
				carCollisionResponse(player.car, otherCar);

				//slow car without changing the direction by 25%
				player.car.driveSpeed -= player.car.driveSpeed >> 2;

	// <editor-fold defaultstate="collapsed" desc="REACT TO DETECTED COLLISION">
				int contactPointX = Polygon.contactPointsA[0].x;
				int contactPointY = Polygon.contactPointsA[0].y;
				if (Polygon.contactPointsNumber == 2)
				{
					contactPointX = (Polygon.contactPointsA[0].x + Polygon.contactPointsA[1].x) >> 1;
					contactPointY = (Polygon.contactPointsA[0].y + Polygon.contactPointsA[1].y) >> 1;
				}

				carEnviromentCollisionReaction(player.car, contactPointX, contactPointY);

				// Halving the sideways push and spin makes a car-to-car bump softer than hitting a
				// wall.
				player.car.outerMovementNew.x >>= 1; // /= 2
				player.car.outerMovementNew.y >>= 1; // /= 2
				player.car.outerRotationSpeed >>= 1; // /= 2

	// </editor-fold>
				carDriveHit();
			}
			//test with mobs
			else
			{
				// Crime rises by the full citizen or cop points when at least one was hit, however
				// many were hit.
				collisionTestCarVsMobs(player.car);
				//collision detected
				if (collisionTestCarVsMobsCitizensHit > 0) crimeLevelIncrease(crimeLevelCitizenKillPoints, true);

				if (collisionTestCarVsMobsCopsHit > 0) crimeLevelIncrease(crimeLevelCopKillPoints, true);

				// Commits the proposed car state only when nothing was hit.
				player.car.accept();
			}
		}

		playerHotSpotTest();
	}

	//</editor-fold>

}
