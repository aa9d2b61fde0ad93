/*
 * Resolves the player's actions in the city game: punching, shooting, taking damage, getting into
 * and out of cars, picking up items, using inventory items and entering hotspots. Nearby enemies,
 * citizens and items are found through grids of Vectors indexed by zone, so each search touches
 * only the player's near zones. The static player, map and camera, together with the camera offset
 * pair, are shared by every method. Entering and exiting a car both move the camera and shift the
 * current offset so the view does not jump, then zero the destination offset. Kills and hijacks
 * feed the crime level through the per-instance point fields.
 */
package Game;

import ZenvoRa.Camera;

import WelbeLia.Mat;
import WelbeLia.Util;
import java.util.Vector;

public final class Mafia implements Game_2 {

	/**
	 * Shared by every method; its positionXf/positionYf are fixed-point map coordinates, shifted
	 * right by 10 for a tile cell and by 13 for a spatial zone.
	 */
	private static Player2 player;

	private static Map map;

	private static Camera camera;

	/**
	 * Offset added to the camera position; car entry and exit shift it by the player-to-car delta
	 * so the view stays put while the camera re-centres.
	 */
	private static int cameraOffsetCurrentXf, cameraOffsetCurrentYf;

	/**
	 * Target for the camera offset; x ^ x is used throughout to set it to 0, and death or a locked
	 * car sets Y to a negative value.
	 */
	private static int cameraOffsetDestXf, cameraOffsetDestYf;

	/**
	 * When set, playerDamageTake skips all damage, so the player can neither die nor slow a car
	 * from hits.
	 */
	private static boolean cheatCodeImmortalFlag = false;

	/**
	 * Crime points for a citizen killed by a punch, passed to crimeLevelIncrease.
	 */
	private int crimeLevelCitizenKillPoints;

	/**
	 * Crime points added whenever a punch or shot kills an enemy whose aiType is 1.
	 */
	private int crimeLevelCopKillPoints;

	/**
	 * Crime points for entering a car that is not abandoned.
	 */
	private int crimeLevelCarHijackPoints;

	/**
	 * HotSpot list scanned from the end by both hotspot tests.
	 */
	private Vector hotSpots;

	private Shop[] shops;

	/**
	 * Index into shops used when an inventory item is consumed.
	 */
	private static int shopActiveId;

	/**
	 * Grid indexed [zoneX][zoneY], where a zone is position >> 13; each cell holds the enemies in
	 * that zone.
	 */
	private Vector[][] spatialZonesEnemies;

	private Vector[][] spatialZonesCitizens;

	private Vector[][] spatialZonesItems;

	private int spatialZoneNearX1;

	private int spatialZoneNearY1;

	/**
	 * Picks the single nearest active enemy on the side the player faces (0 = smaller x, 1 =
	 * larger x, 2 = smaller y, 3 = y equal or larger) within the player's near zones. Because
	 * minDistance starts at the shoot range and the test is strict, an enemy exactly at the range
	 * value is never chosen; for example, with range 100, enemies at 100 and 64 give victim 64.
	 */
	private void playerPunchDoDmgOnEnemies() {
		int minDistance = player.getShootRangeQ();
		Enemy victim = null;
		Enemy enemy;

		switch (player.direction) {
		case 0:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && enemy.positionXf < player.positionXf) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);
                            
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;

		case 1:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && enemy.positionXf > player.positionXf) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;

		case 2:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && (enemy.positionYf < player.positionYf)) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;

		case 3:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesEnemies[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						enemy = (Enemy) spatialZonesEnemies[currentZoneX][currentZoneY].elementAt(j);
						if (enemy.isActive && (enemy.positionYf >= player.positionYf)) {
							int tmpDistance = getRangeQ(enemy.positionXf, enemy.positionYf, player.positionXf, player.positionYf);

							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = enemy;
							}
						}
					}
				}
			}
			break;
		}

		// The scenario is notified on every hit, not only on a kill.
		if (victim != null) {
			if (victim.damageTake(player.getDamageDeal())) {
                // damageTake returns true on a kill; only kills of aiType 1 enemies raise the
                // crime level.
                if (victim.enemyType.aiType == 1) {
                    crimeLevelIncrease(crimeLevelCopKillPoints, true);
                }
            }
            
			scenarioProcessDmgEnemy(victim);
		}
	}

	/**
	 * Same nearest-on-facing-side search as the enemy punch, over citizens whose state is not 1.
	 * Returns true as soon as any citizen is hit, even if not killed, so the caller then skips
	 * enemies.
	 */
	private boolean playerPunchDoDmgOnCitizens() {
		boolean killed = false;

		int minDistance = player.getShootRangeQ();
		Citizen victim = null;
		Citizen citizen;

		switch (player.direction) {
		case 0:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && citizen.positionXf < player.positionXf) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;

		case 1:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && citizen.positionXf > player.positionXf) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;

		case 2:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && (citizen.positionYf < player.positionYf)) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
                            
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;

		case 3:
			for (int currentZoneY = player.spatialZoneNearY1; currentZoneY <= player.spatialZoneNearY2; currentZoneY++) {
				for (int currentZoneX = player.spatialZoneNearX1; currentZoneX <= player.spatialZoneNearX2; currentZoneX++) {
					for (int j = spatialZonesCitizens[currentZoneX][currentZoneY].size() - 1; j >= 0; j--) {
						citizen = (Citizen) spatialZonesCitizens[currentZoneX][currentZoneY].elementAt(j);
						if ((citizen.getState() != 1) && (citizen.positionYf >= player.positionYf)) {
							int tmpDistance = getRangeQ(citizen.positionXf, citizen.positionYf, player.positionXf, player.positionYf);
                            
							if ((tmpDistance <= player.getShootRangeQ()) && (tmpDistance < minDistance)) {
								minDistance = tmpDistance;
								victim = citizen;
							}
						}
					}
				}
			}
			break;
		}

		if (victim != null) {
			killed = victim.damageTake(player.getDamageDeal());
			if (killed) {
				crimeLevelIncrease(crimeLevelCitizenKillPoints, true);
			}
			return true;
		}

		return false;
	}

	/**
	 * Applies damage to the player unless the immortal cheat is on, and returns true only when
	 * player.damageTake reports death. The blood HUD effect starts even when the cheat blocks the
	 * damage.
	 */
	private boolean playerDamageTake(int damage) {
		hudBloodInit();

		Vect pointCentered = new Vect();

		if (player.isInCar) {
			pointCentered.x = Util.getRandom(player.car.carType.geometryBody[1].x, player.car.carType.geometryBody[0].x);
			pointCentered.y = Util.getRandom(player.car.carType.geometryBody[2].y, player.car.carType.geometryBody[0].y);

			// turn point
			pointCentered.rotate(player.car.bodyAngleF);

			// apply perspective to y
			pointCentered.y = player.car.perspectiveTransform(pointCentered.y);

		}

		if (!cheatCodeImmortalFlag)
		{
			// On death in a car the car stops and explodes with a white flash and a 500 camera
			// shake; on foot only a dark red flash plays. In both cases the camera offset target
			// moves to (0, -2560).
			if (player.damageTake(damage)) {
				if (player.isInCar) {
					player.car.stopNow();
					// The body angle is shifted right by 10 to fit the short that carExplosion
					// takes.
					carExplosion((short) (player.car.bodyAngleF >> 10));

					effectFlashInit(0xFFFFFF);

					cameraShakeInit(500);
				} else {
					effectFlashInit(0x800000);
				}
				cameraOffsetDestXf =  cameraOffsetDestXf ^ cameraOffsetDestXf;
				cameraOffsetDestYf = -2560;

				return true;
			} else {
				if (player.isInCar) {
					// A hit that does not kill still limits the car's speed through speedClamp.
					player.car.speedClamp();

					if (player.car.energyPoints <= player.car.carType.energyPoints50) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * Finishes getting into player.car. The hijack statistic (index 6) counts only cars that were
	 * not abandoned. The camera jumps to the car while the current offset grows by player minus
	 * car, so car position plus the new offset equals the player position and nothing moves on
	 * screen. The offset target is then zeroed so the view can settle on the car.
	 */
	private void playerCarEnterNow(boolean carExitIsBlocked, boolean rollerAfter) {
		if (!player.car.isAbandoned) {
			player.statisticValueAdd(6, 1);
		}

		player.carExitIsBlocked = carExitIsBlocked;
		player.car.playerCarEnter();
		player.isVisible = false;
		player.isInCar = true;

		camera.posXf = player.car.positionXf;
		camera.posYf = player.car.positionYf;

		cameraOffsetCurrentXf += player.positionXf - player.car.positionXf;
		cameraOffsetCurrentYf += player.positionYf - player.car.positionYf;
		cameraOffsetDestXf =cameraOffsetDestXf ^  cameraOffsetDestXf;
		cameraOffsetDestYf = cameraOffsetDestYf ^ cameraOffsetDestYf;
		cameraModeSet((byte) 1);

		// rollerAfter selects rollerInit(2) instead of an immediate switch to in-game state 2.
		if (rollerAfter) {
			rollerInit((byte) 2, false);
		} else {
			inGameSetState((byte) 2);
		}
	}

	/**
	 * Does nothing if the car overlaps the environment at its real position.
	 */
	private void playerCarEnter(boolean exitBlocked) {
		if (collisionTestCarVsEnvRealPos(player.car)) {
			return;
		}

		// A closed car with its exit not blocked does not enter yet: the camera takes mode 3 with
		// a (0, -2048) offset target and rollerInit(14, true) runs instead of playerCarEnterNow.
		if (player.car.isClosed && !exitBlocked) {
			cameraOffsetDestXf = cameraOffsetDestXf ^ cameraOffsetDestXf;
			cameraOffsetDestYf = -2048;
			cameraModeSet((byte) 3);

			rollerInit((byte) 14, true);
		} else {
			// Taking a car that is not abandoned counts as a hijack: crime points are added and a
			// citizen is spawned from the car.
			if (!player.car.isAbandoned) {
				crimeLevelIncrease(crimeLevelCarHijackPoints, true);
				citizenSpawnOnCarHijack(player.car);
			}

			playerCarEnterNow(exitBlocked, false);
		}
	}

	/**
	 * Puts the player beside the car at the exit point from the car's geometry, rotated by the
	 * body angle, with the perspective transform applied to y, then offset by the car position.
	 * The mirrored side (x negated) is tried when the first point fails, and nothing happens when
	 * both fail.
	 */
	private void playerCarExit()
	{
		Vect exitPos = new Vect();
		exitPos.rotate(player.car.carType.geometryExitPoint, player.car.getBodyAngle());
		exitPos.y = player.car.perspectiveTransform(exitPos.y);
		exitPos.x += player.car.positionXf;
		exitPos.y += player.car.positionYf;

		// A point is rejected if it lies within 256 of any map edge, has no shot line from the car
		// centre, or collides with the environment or another car.
		if ((exitPos.x < 256) || (exitPos.x >= (Map.widthTotalF - 256))
				|| (exitPos.y < 256)
				|| (exitPos.y >= (Map.heightTotalF - 256))
				|| (!map.isShootPossible(player.car.positionXf, player.car.positionYf, exitPos.x, exitPos.y))
				|| collisionTestMobVsEnv(exitPos.x, exitPos.y)
				|| collisionTestMobVsCars(exitPos.x, exitPos.y))

		/* mirror */
		{
			exitPos.rotate(new Vect(-player.car.carType.geometryExitPoint.x, player.car.carType.geometryExitPoint.y), player.car.getBodyAngle());
			exitPos.y = player.car.perspectiveTransform(exitPos.y);
			exitPos.x += player.car.positionXf;
			exitPos.y += player.car.positionYf;
			if ((exitPos.x < 256) || (exitPos.x >= (Map.widthTotalF - 256))
					|| (exitPos.y < 256)
					|| (exitPos.y >= (Map.heightTotalF - 256))
					|| (!map.isShootPossible(player.car.positionXf, player.car.positionYf, exitPos.x, exitPos.y))
					|| collisionTestMobVsEnv(exitPos.x, exitPos.y)
					|| collisionTestMobVsCars(exitPos.x, exitPos.y))

			{
				return;
			}
		}

		// The car state changes only after a valid exit point is found, so a failed exit leaves
		// car and player untouched.
		player.car.stateChange((byte) 8);

		player.positionXf = exitPos.x;
		player.positionYf = exitPos.y;

		// The player faces away from the car.
		player.setDirection(Sprite.getDirectionOpposite(player.getDirectionToTarget(player.car.positionXf, player.car.positionYf)));

		player.isVisible = true;
		player.isInCar = false;

		// Mirrors the offset shift in playerCarEnterNow: player position plus the new offset
		// equals the car position, so the view stays put as the camera follows the player on foot.
		cameraOffsetCurrentXf += player.car.positionXf - player.positionXf;
		cameraOffsetCurrentYf += player.car.positionYf - player.positionYf;
		cameraOffsetDestXf = cameraOffsetDestXf ^ cameraOffsetDestXf;
		cameraOffsetDestYf = cameraOffsetDestYf ^ cameraOffsetDestYf;

		inGameSetState((byte) 1);
	}

	/**
	 * Types 0 to 3 heal by medicalHealPoints[type] and use up one item, but only while statistic 0
	 * is below statistic 1; at that limit nothing is consumed. Other types change nothing here but
	 * still refresh the shop selection.
	 */
	private void playerItemInInverntoryUse(byte inventoryItemType) {
		switch (inventoryItemType) {
		case 0:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[0]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		case 1:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[1]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		case 2:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[2]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		case 3:
			if (player.getStatistic((byte) 0) < player
					.getStatistic((byte) 1)) {
				player.statisticValueAdd(0,
						player.medicalHealPoints[3]);
				player.inventoryAdd(inventoryItemType, -1);
			}
			break;
		}

		// Once the item is used up, the shop selection steps back, and the arrow visibility is
		// recomputed in every case.
		if (player.inventoryGetAmount(inventoryItemType) <= 0) {
			shopSelectPrevItem(shops[shopActiveId]);
		}

		Shop.isArrowVisible = shopCheckArrowsVisibility(shops[shopActiveId]);
	}

	/**
	 * Searches only the player's own zone (position >> 13). This covers every match, because a
	 * 1024-unit cell (>> 10) lies inside one 8192-unit zone: x 9300 is cell 9 and zone 1.
	 * Iterating backwards keeps the indices valid when an item is removed.
	 */
	private void playerItemsTest() {
		int spatialZoneX = player.positionXf >> 13;
		int spatialZoneY = player.positionYf >> 13;

		for (int i = spatialZonesItems[spatialZoneX][spatialZoneY].size() - 1; i >= 0; i--) {
			Item item = (Item) spatialZonesItems[spatialZoneX][spatialZoneY].elementAt(i);
			// An item is taken only when it shares the player's cell in both axes and
			// playerItemCollect accepts it; refused items stay on the map.
			if (((item.positionXf >> 10) == (player.positionXf >> 10))
					&& ((item.positionYf >> 10) == (player.positionYf >> 10))
					&& playerItemCollect(item.itemId)) {
				itemMessageAdd(item.positionXf, item.positionYf, Item.getItemCollectTextId(item.itemId), 1000);
				spatialZonesItems[spatialZoneX][spatialZoneY].removeElement(item);
			}
		}
	}

	/**
	 * Returns whether the item was taken. Ids 0 to 3 add one of that inventory type; ids 4 to 8
	 * add 10, 20, 50, 100 or 200 to statistic 3; ids 9 to 11 give weapons 1 to 3 with ammo from
	 * weaponInfo[n][1] and can be refused; id 12 is always taken and only starts tutorial 4.
	 */
	private boolean playerItemCollect(byte itemId) {
		boolean hasCollected = false;

		switch (itemId) {
		case 0:
			player.inventoryAdd((byte) 0, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 1:
			player.inventoryAdd((byte) 1, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 2:
			player.inventoryAdd((byte) 2, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 3:
			player.inventoryAdd((byte) 3, 1);
			hasCollected = true;

			tutorialLaunch((byte) 2);
			break;
		case 4:
			player.statisticValueAdd(3, 10);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 5:
			player.statisticValueAdd(3, 20);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 6:
			player.statisticValueAdd(3, 50);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 7:
			player.statisticValueAdd(3, 100);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 8:
			player.statisticValueAdd(3, 200);
			hasCollected = true;

			tutorialLaunch((byte) 3);
			break;
		case 9:
			hasCollected = player.weaponCollect((byte) 1, player.weaponInfo[1][1]);
			if (hasCollected) {
				tutorialLaunch((byte) 4);
			}
			break;
		case 10:
			hasCollected = player.weaponCollect((byte) 2, player.weaponInfo[2][1]);
			if (hasCollected) {
				tutorialLaunch((byte) 4);
			}
			break;
		case 11:
			hasCollected = player.weaponCollect((byte) 3, player.weaponInfo[3][1]);
			if (hasCollected) {
				tutorialLaunch((byte) 4);
			}
			break;
		case 12:
			hasCollected = true;
			tutorialLaunch((byte) 4);
			break;
		// Any other id is added to the inventory under its own id.
		default: /*all other items are inventory type.*/
			player.inventoryAdd(itemId, 1);
			hasCollected = true;
			break;
		}

		return hasCollected;
	}

	/**
	 * Same logic as playerHotSpotTest. The first active hotspot found from the end that contains
	 * the player's cell (bounds inclusive) and is not the blocked one is entered, and the scan
	 * stops there. Being inside only the blocked hotspot enters nothing, and leaving every hotspot
	 * clears the block, so re-entry needs the player to step out first.
	 */
	private void playerCarHotspotTest() {
		boolean isInHotSpot = false;

		int playerX = (player.positionXf >> 10);
		int playerY = (player.positionYf >> 10);
		HotSpot hs;

		//-- check and enter hotspot
		int iHotspotsTotal = hotSpots.size() - 1;
		for (int i = iHotspotsTotal; i >= 0; i--) {
			hs = (HotSpot) hotSpots.elementAt(i);
			if ((hs.positionLeft <= playerX) && (hs.positionRight >= playerX)
					&& (hs.positionUp <= playerY) && (hs.positionDown >= playerY) && hs.isActive) {
				isInHotSpot = true;
				if (player.hotSpotBlocked != hs) {
					hotspotEnter(hs);
					break; //leave `for` loop, do not check for others.
				}
			}
		}

		if (!isInHotSpot) {
			player.hotSpotBlocked = null;
		}
	}

	private void playerHotSpotTest() {
		boolean isInHotSpot = false;

		int playerX = (player.positionXf >> 10);
		int playerY = (player.positionYf >> 10);
		HotSpot hs;

		//-- check and enter hotspot
		int iHotspotsTotal = hotSpots.size() - 1;
		for (int i = iHotspotsTotal; i >= 0; i--) {
			hs = (HotSpot) hotSpots.elementAt(i);
			if ((hs.positionLeft <= playerX) && (hs.positionRight >= playerX)
					&& (hs.positionUp <= playerY) && (hs.positionDown >= playerY)
					&& hs.isActive) {
				isInHotSpot = true;
				if (player.hotSpotBlocked != hs) {
					hotspotEnter(hs);
					break; //leave `for` loop, do not check for others.
				}
			}
		}

		if (!isInHotSpot) {
			player.hotSpotBlocked = null;
		}
	}

	/**
	 * Weapon 0 is the punch. Other weapons alert enemies and panic citizens only on the first
	 * bullet of a burst (weaponBulletsShooted == 0).
	 */
	private void playerShotProcess() {
		switch (player.weapon) {
		case 3:
			if (player.weaponBulletsShooted == 0) {
			}
			break;
		}

		if (player.weapon != 0) {
			if (player.weaponBulletsShooted == 0) {
				enemiesAggroTest();
				citizensPanic();
			}

			boolean citizenShot = false;
			if (player.targetEnemy != null)
			{
				// With a locked target, citizens are tested at the enemy's position; otherwise
				// they are tested at the crosshair, with its y raised by the vertical offset and
				// both axes doubled.
				citizenShot = citizenCheckDamage(player.targetEnemy.positionXf, player.targetEnemy.positionYf);
			}
			else
			{
				citizenShot = citizenCheckDamage(player.positionXf + (player.crosshairPosition.x << 1),
												 player.positionYf + ((player.crosshairPosition.y
																       + player.crosshairVerticalOffsetF)
																      << 1));
			}

			// harm enemy target
			if (!citizenShot && player.isTarget()) {
				// An enemy takes damage only if no citizen was hit first and the player has a
				// target.
				if (player.targetEnemy != null) {
					boolean killed = player.targetEnemy.damageTake(player.getDamageDeal());

					if (killed) {
						if (player.targetEnemy.enemyType.aiType == 1) {
							crimeLevelIncrease(crimeLevelCopKillPoints, true);
						}
					}

					scenarioProcessDmgEnemy(player.targetEnemy);
				}
			}
		} else {
			boolean punchedCitizen;

			enemiesAggroTest();

			// A punch lands on one victim: citizens are tried first and enemies only if no citizen
			// was hit.
			punchedCitizen = playerPunchDoDmgOnCitizens();
			if (!punchedCitizen) {
				playerPunchDoDmgOnEnemies();
			}
		}

		// The player moves to state 7 when shotAmmoDecrease returns true, otherwise to state 5.
		if (true == player.shotAmmoDecrease()) {
			if (player.weaponInfo[player.weapon][2] > 0) {
			}

			player.stateChange((byte) 7);
		} else {
			player.stateChange((byte) 5);
		}
	}

	/**
	 * Moves the player in steps of at most about 256 units so thin obstacles are not skipped. For
	 * example, dx 600 and dy 100 give steps = (600 >> 8) + 1 = 3, stepX 200 and stepY 33; the
	 * remainder of the division is dropped, so y moves 99.
	 */
	private boolean playerChangePosition(int dx, int dy) {
		int steps = ((Mat.abs(dx) > Mat.abs(dy)) ? (Mat.abs(dx) >> 8) : (Mat.abs(dy) >> 8)) + 1;
		int stepX = dx / steps;
		int stepY = dy / steps;

		for (int i = 0; i < steps; i++) {
			player.positionXf += stepX;
			player.positionYf += stepY;

			// On a collision only the last step is undone: the player stays at the last free point
			// and the method returns false.
			if (collisionTestMobVsEnv(player.positionXf, player.positionYf) ||
					collisionTestMobVsCars(player.positionXf, player.positionYf)) {
				player.positionXf -= stepX;
				player.positionYf -= stepY;

				return false;
			}
		}

		return true;
	}
}
