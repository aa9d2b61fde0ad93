/*
 * Advances the gameplay scene by one frame of dt. On foot, it finds the nearest enterable vehicle
 * in the facing direction, runs the player's weapon state machine, handles one key action and
 * picks a new target. When driving, it steers the vehicle from a key bitmask, resolves map and
 * vehicle collisions and lays tyre tracks. Both modes then share the later stages: refreshing the
 * player's grid cell range, the alarm timers, the world update, floating texts, particle
 * formations and earthquake debris. The spatial grids cellBuckets, buildingCells and airGrid are
 * indexed [cy][cx] and scanned only over the player's stored cell range.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene {

	private static MIDlet midlet;
	private static Player player;
	private static GameMap level;
	private static AnimatedBar config;
	private static Overlay overlay;
	private static Image sceneImage;
	private Popup popup;
	private static SceneConfig sceneConfig;
	private Stage stage;
	private static byte facingX;
	// 1 = on foot, 2 = driving a vehicle
	private static byte playMode;
	private static short fadeAmount;
	private static byte phase;
	private static int cursorPos;
	private static int fireDelay;
	private static int cellWidth;
	private static int scrollOffset;
	private static int camX;
	private static int frameCounter2;
	private static int anchorX2;
	private static int anchorY2;
	private static int goalX;
	private static int cameraX;
	private static byte phase2;
	private boolean paused;
	private int selectedItem;
	private int topItem;
	/**
	 * Four values fetched from Platform when the scene object is built.
	 */
	private int[] barValues = {Platform.getValue(7), Platform.getValue(11), Platform.getValue(11),
			Platform.getValue(11)};
	/**
	 * Twelve slots, each set from Platform.getValue(0) when the scene object is built.
	 */
	private int[] slotValues = {Platform.getValue(0), Platform.getValue(0), Platform.getValue(0),
			Platform.getValue(0), Platform.getValue(0), Platform.getValue(0), Platform.getValue(0),
			Platform.getValue(0), Platform.getValue(0), Platform.getValue(0), Platform.getValue(0),
			Platform.getValue(0)};
	private boolean ready = false;
	private short countdown;
	private boolean showOverlay;
	private Animation[] animations;
	private CollisionTester collisionTester;
	/**
	 * Read after damageNearby in driving mode; a positive count awards objectEnergy.
	 */
	private int objectsHit;
	private int vehiclesHit;
	/**
	 * Read after damageNearby in driving mode; a positive count awards humanEnergy.
	 */
	private int humansHit;
	/**
	 * While false, the first frame of a map collision also calls checkSpawn.
	 */
	private boolean collided;
	/**
	 * Gates the highlight and alarm countdown timers in stage 5.
	 */
	private static boolean active;
	/**
	 * While positive, nextSpawn counts down each frame unless alarmRaised is set.
	 */
	private static int cameraX3;
	private static int frameCounter3;
	/**
	 * Countdown in dt units; when it reaches zero or below it is reloaded from spawnInterval and
	 * decreaseRank runs.
	 */
	private static int nextSpawn;
	/**
	 * Holds off the nextSpawn countdown for one frame; stage 5 clears it again every frame in
	 * which cameraX3 is positive.
	 */
	private boolean alarmRaised;
	/**
	 * Sum of dt while highlighted; the highlight ends once it reaches 2000.
	 */
	private static int counterX;
	/**
	 * counterX divided by 100, so 1250 accumulated gives 12.
	 */
	private static int counterY;
	private static boolean highlighted;
	private int spawnInterval;
	private int vehicleEnergy;
	private int objectEnergy;
	private int humanEnergy;
	/**
	 * Counts down by dt each frame and stops at zero.
	 */
	private static int borderTimer = 0;
	/**
	 * FloatingText items that drift upward each frame and are removed once age reaches duration.
	 */
	private Vector bullets;
	/**
	 * Running sum of every dt passed to updatePlay.
	 */
	private static long elapsedTime;
	private static int elapsedTicks;
	/**
	 * Per-type params for formations: [0] is added to falling speed, [2] is the emitting lifetime,
	 * [3] == 1 turns on repeated emission, [6] is the emission interval.
	 */
	static UnitType[] unitTypes;
	/**
	 * Formations updated in stage 8; one is dropped once its lifetime is over and it has no
	 * particles left.
	 */
	private Vector entities2;
	/**
	 * Type-3 formation that receives a track particle at wheel 3; set to null whenever the vehicle
	 * leaves no tracks.
	 */
	private Formation mapView;
	/**
	 * Type-3 formation that receives a track particle at wheel 2, paired with mapView.
	 */
	private Formation minimap;
	/**
	 * Accumulates dt; a track particle pair is emitted once it passes 100, then it is zeroed.
	 */
	private static int spawnDelay;
	/**
	 * Number of consecutive driving frames that collided with the map; zero after any frame
	 * without a map collision.
	 */
	private int lastEvent;
	/**
	 * Turns on the 384-slot debris animation in stage 11.
	 */
	private static boolean earthquake;
	/**
	 * Stage 11 indexes this and the two arrays below from 0 to 383, so each must hold at least 384
	 * entries.
	 */
	private int[] debrisX;
	private int[] debrisY;
	private int[] debrisLife;
	private static int areaHeight;
	/**
	 * Grid of Structure lists, scanned for melee hits and for target selection.
	 */
	private Vector[][] buildingCells;
	/**
	 * Grid of Blocker lists, scanned for the nearest vehicle the player may enter.
	 */
	private Vector[][] cellBuckets;
	/**
	 * Grid of Projectile lists, rebuilt by refreshAirGrid before each scan that uses it.
	 */
	private Vector[][] airGrid;
	/**
	 * These four bounds are written by updateCellRange and copied into the player's cell range in
	 * stage 4.
	 */
	private int gridMinX;
	private int gridMaxY;
	private int gridMinY;
	private int gridMaxX;

	/**
	 * Runs every stage inside one try, so an exception skips the rest of the frame; step records
	 * the last stage reached.
	 */
	private void updatePlay(int dt) {
		elapsedTime += (long) dt;
		if (Platform.isKeyDown(128)) {
			tickPlayer();
		}

		// progress marker, reported if the update fails
		int step = 0;
		try {
			// On-foot mode: vehicle search, weapon state machine, key handling, then retargeting.
			if (playMode == 1) {
				step = 1;

				// Key handling below runs only if this is still false after tick and the state
				// machine.
				player.inputBlocked = false;
				player.stateTime += (long) dt;
				player.tick(dt);
				// Cleared and searched again each frame, so the key 4096 action only works while a
				// vehicle is in reach this frame.
				player.vehicle = null;

				// find the closest vehicle in the facing direction:
				int i2 = 0;
				// Best squared distance so far; a blocker must be strictly closer than
				// vehicleRange. With vehicleRange 4000, a blocker at squared distance 3600
				// qualifies.
				int a = player.vehicleRange;
				// Direction 0 keeps blockers at or left of the player, 1 at or right, 2 at or
				// above, 3 at or below; status 3 and 11 are never chosen.
				switch (player.direction) {
					case 0 :
						for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
							for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
								// The xor zeroes i2, so each cell's list is scanned from its first
								// element.
								for (i2 ^= i2; i2 < cellBuckets[cy][cx].size(); i2++) {
									Blocker enemy = (Blocker) cellBuckets[cy][cx].elementAt(i2);
									if (enemy.posX <= player.posX) {
										int dist = distanceSquared(player.posX, player.posY, enemy.posX, enemy.posY);
										if (dist < a && enemy.status != 3 && enemy.status != 11) {
											a = dist;
											player.vehicle = enemy;
										}
									}
								}
							}
						}
						break;

					case 1 :
						for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
							for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
								for (i2 ^= i2; i2 < cellBuckets[cy][cx].size(); i2++) {
									Blocker enemy = (Blocker) cellBuckets[cy][cx].elementAt(i2);
									if (enemy.posX >= player.posX) {
										int dist = distanceSquared(player.posX, player.posY, enemy.posX, enemy.posY);
										if (dist < a && enemy.status != 3 && enemy.status != 11) {
											a = dist;
											player.vehicle = enemy;
										}
									}
								}
							}
						}
						break;

					case 2 :
						for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
							for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
								for (i2 ^= i2; i2 < cellBuckets[cy][cx].size(); i2++) {
									Blocker enemy = (Blocker) cellBuckets[cy][cx].elementAt(i2);
									if (enemy.posY <= player.posY) {
										int dist = distanceSquared(player.posX, player.posY, enemy.posX, enemy.posY);
										if (dist < a && enemy.status != 3 && enemy.status != 11) {
											a = dist;
											player.vehicle = enemy;
										}
									}
								}
							}
						}
						break;

					case 3 :
						for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
							for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
								for (i2 ^= i2; i2 < cellBuckets[cy][cx].size(); i2++) {
									Blocker enemy = (Blocker) cellBuckets[cy][cx].elementAt(i2);
									if (enemy.posY >= player.posY) {
										int dist = distanceSquared(player.posX, player.posY, enemy.posX, enemy.posY);
										if (dist < a && enemy.status != 3 && enemy.status != 11) {
											a = dist;
											player.vehicle = enemy;
										}
									}
								}
							}
						}
						break;

					default :
						break;
				}

				// Type 0 spawns sprite 9, type 8 spawns nothing, any other type spawns sprite 8.
				if (player.vehicle != null) {
					if (player.vehicle.getType() == 0) {
						spawnSprite((byte) 9);
					} else if (player.vehicle.getType() != 8) {
						spawnSprite((byte) 8);
					}
				}

				// weaponStats columns as this code uses them: [0] rounds in clip, [1] clip
				// capacity, [2] reserve, [6] reload step time, [7] burst length, [8] delay between
				// shots.
				switch (player.getState()) {
					case 0 :
						// After idling, a non-melee weapon with room in its clip and reserve left
						// goes to reload preparation (11); otherwise state 1.
						if (player.stateTime > player.idleDuration) {
							if (player.weapon != 0
									&& player.weaponStats[player.weapon][0] < player.weaponStats[player.weapon][1]
									&& player.weaponStats[player.weapon][2] > 0) {
								player.setState((byte) 11);
								break;
							}
							player.setState((byte) 1);
						}
						break;
					case 3 :
						if (player.stateTime > player.aimDuration) {
							player.setState((byte) 4);
						}
						player.animate();
						break;
					// State 4 fires one round; for weapon 3 the sound plays only on the first
					// round of a burst.
					case 4 : {
						switch (player.weapon) {
							case 0 :
								playSoundEffect((byte) 7);
								break;
							case 1 :
								playSoundEffect((byte) 4);
								break;
							case 2 :
								playSoundEffect((byte) 9);
								break;
							case 3 :
								if (player.burstCount == 0) {
									playSoundEffect((byte) 11);
								}
								break;
							default :
								break;
						}

						// Weapon 0 is the close attack, and every other weapon fires along a line.
						if (player.weapon != 0) {
							// Projectiles are pushed away only on the first round of a burst.
							if (player.burstCount == 0) {
								// knock flying projectiles in range away from the player
								refreshAirGrid();
								for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
									for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
										for (int enemyIndex = airGrid[cy][cx].size() - 1; enemyIndex >= 0; enemyIndex--) {
											Projectile projectile = (Projectile) airGrid[cy][cx].elementAt(enemyIndex);
											// A projectile already in state 2 is skipped, so each
											// one is pushed once until its state changes; one
											// standing on terrain is left alone.
											if (projectile.active
													&& projectile.getState() != 1
													&& projectile.getState() != -2
													&& projectile.getState() != 2
													&& distanceSquared(player.posX, player.posY,
															projectile.posX, projectile.posY) <= projectile.spec.range
													&& !hasTerrainAt(projectile.tileX, projectile.tileY)) {
												projectile.timer = ResourceChecker.random(projectile.spec.minTime,
														projectile.spec.maxTime);
												Offset vector = new Offset(projectile.posX - player.posX,
														projectile.posY - player.posY);

												// normalize vector:
												int length = vector.length();
												// The bounds reduce to max(length, 1), which keeps
												// the division by zero away; the shifts give a unit
												// vector scaled by 1024. For (300, 400) the length
												// is 500, giving (614, 819).
												int diff = MathUtil.clamp(length, 1, length > 1024 ? length : 1024);
												vector.x = (vector.x << 10) / diff;
												vector.y = (vector.y << 10) / diff;

												// rotate the destination:
												vector.rotate(ResourceChecker.random(-90, 90) << 10);

												// store the new vector
												int spd = ResourceChecker.random(projectile.spec.minSpeed,
														projectile.spec.maxSpeed);
												// Speed times the 1024-scaled unit vector, shifted
												// back down: speed 2000 and x 614 give velocityX
												// 1199.
												projectile.velocityX = spd * vector.x >> 10;
												projectile.velocityY = spd * vector.y >> 10;

												// angle:
												projectile.angle = Angles.angle(0, 0, projectile.velocityX,
														projectile.velocityY);
												// State 2 marks the projectile as pushed, so later
												// passes skip it.
												projectile.setState((byte) 2);
											}
										}
									}
								}
							}

							// true means the line of fire is blocked. With no target, the line
							// runs to the aim point at twice aimOffset, with aimHeight added to
							// the y part before doubling.
							boolean done;
							if (player.target != null) {
								done = hasCollisionAlongLine(player.target.posX, player.target.posY);
							} else {
								done = hasCollisionAlongLine(player.posX + (player.aimOffset.x << 1),
										player.posY + (player.aimOffset.y + player.aimHeight << 1));
							}

							// hit the target only if the line of fire is clear
							if (!done && player.useAmmo() && player.target != null) {
								if (player.target.damage(player.getDamage())) {
									playSoundEffect(player.target.spec.sound);
									if (player.target.spec.kind == 1) {
										addEnergy(humanEnergy, true);
									}
								}
								// The marker and state update happen on every hit, whether or not
								// damage returned true.
								emitMarker(player.target);
								updateState(player.target);
							}
						} else {
							// close attack: projectiles first, then structures
							refreshAirGrid();
							// Melee search: the nearest projectile within getRange in the facing
							// half-plane. Directions 0 to 2 need a strict side, while 3 also
							// accepts the player's own row.
							int dist = player.getRange();
							Projectile hitProjectile = null;
							switch (player.direction) {
								case 0 :
									for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
										for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
											for (int i3 = airGrid[cy][cx].size() - 1; i3 >= 0; i3--) {
												Projectile projectile = (Projectile) airGrid[cy][cx].elementAt(i3);
												int dist2;
												if (projectile.getState() != 1
														&& projectile.posX < player.posX
														&& (dist2 = distanceSquared(projectile.posX, projectile.posY,
																player.posX, player.posY)) <= player.getRange()
														&& dist2 < dist) {
													hitProjectile = projectile;
													dist = dist2;
												}
											}
										}
									}
									break;
								case 1 :
									for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
										for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
											for (int i3 = airGrid[cy][cx].size() - 1; i3 >= 0; i3--) {
												Projectile projectile = (Projectile) airGrid[cy][cx].elementAt(i3);
												int dist2;
												if (projectile.getState() != 1
														&& projectile.posX > player.posX
														&& (dist2 = distanceSquared(projectile.posX, projectile.posY,
																player.posX, player.posY)) <= player.getRange()
														&& dist2 < dist) {
													hitProjectile = projectile;
													dist = dist2;
												}
											}
										}
									}
									break;
								case 2 :
									for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
										for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
											for (int i3 = airGrid[cy][cx].size() - 1; i3 >= 0; i3--) {
												Projectile projectile = (Projectile) airGrid[cy][cx].elementAt(i3);
												int dist2;
												if (projectile.getState() != 1
														&& projectile.posY < player.posY
														&& (dist2 = distanceSquared(projectile.posX, projectile.posY,
																player.posX, player.posY)) <= player.getRange()
														&& dist2 < dist) {
													hitProjectile = projectile;
													dist = dist2;
												}
											}
										}
									}
									break;
								case 3 :
									for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
										for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
											for (int i3 = airGrid[cy][cx].size() - 1; i3 >= 0; i3--) {
												Projectile projectile = (Projectile) airGrid[cy][cx].elementAt(i3);
												int dist2;
												if (projectile.getState() != 1
														&& projectile.posY >= player.posY
														&& (dist2 = distanceSquared(projectile.posX, projectile.posY,
																player.posX, player.posY)) <= player.getRange()
														&& dist2 < dist) {
													hitProjectile = projectile;
													dist = dist2;
												}
											}
										}
									}
									break;
								default :
									break;
							}

							boolean hit;
							// Hitting a projectile uses up the swing, so structures are not
							// checked.
							if (hitProjectile != null) {
								if (hitProjectile.damage(player.getDamage())) {
									addEnergy(objectEnergy, true);
								}
								hit = true;
							} else {
								hit = false;
							}

							if (!hit) {
								// Same nearest-within-range search over live structures, used only
								// when no projectile was hit.
								int dist3 = player.getRange();
								Structure solid = null;
								switch (player.direction) {
									case 0 :
										for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
											for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
												for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
													Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
													int dist2;
													if (entity.alive
															&& entity.posX < player.posX
															&& (dist2 = distanceSquared(entity.posX, entity.posY,
																	player.posX, player.posY)) <= player.getRange()
															&& dist2 < dist3) {
														solid = entity;
														dist3 = dist2;
													}
												}
											}
										}
										break;
									case 1 :
										for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
											for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
												for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
													Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
													int dist2;
													if (entity.alive
															&& entity.posX > player.posX
															&& (dist2 = distanceSquared(entity.posX, entity.posY,
																	player.posX, player.posY)) <= player.getRange()
															&& dist2 < dist3) {
														solid = entity;
														dist3 = dist2;
													}
												}
											}
										}
										break;
									case 2 :
										for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
											for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
												for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
													Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
													int dist2;
													if (entity.alive
															&& entity.posY < player.posY
															&& (dist2 = distanceSquared(entity.posX, entity.posY,
																	player.posX, player.posY)) <= player.getRange()
															&& dist2 < dist3) {
														solid = entity;
														dist3 = dist2;
													}
												}
											}
										}
										break;
									case 3 :
										for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
											for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
												for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
													Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
													int dist2;
													if (entity.alive
															&& entity.posY >= player.posY
															&& (dist2 = distanceSquared(entity.posX, entity.posY,
																	player.posX, player.posY)) <= player.getRange()
															&& dist2 < dist3) {
														solid = entity;
														dist3 = dist2;
													}
												}
											}
										}
										break;
									default :
										break;
								}
								if (solid != null) {
									emitMarker(solid);
									if (solid.damage(player.getDamage())) {
										playSoundEffect(solid.spec.sound);
										if (solid.spec.kind == 1) {
											addEnergy(humanEnergy, true);
										}
									}
									updateState(solid);
								}
							}
						}

						// An empty clip leads to reload (7), with sound 8 when reserve remains;
						// otherwise the delay between shots (5).
						if (player.isClipEmpty()) {
							if (player.weaponStats[player.weapon][2] > 0) {
								playSoundEffect((byte) 8);
							}
							player.setState((byte) 7);
						} else {
							player.setState((byte) 5);
						}
						player.animate();
						break;
					}
					case 5 :
						// After the shot delay, stateTime is zeroed by the xor, and the next round
						// fires while burstCount is below the burst length.
						if (player.stateTime > player.weaponStats[player.weapon][8]) {
							player.stateTime ^= player.stateTime;
							if (player.burstCount < player.weaponStats[player.weapon][7]) {
								player.setState((byte) 4);
								break;
							}
							player.setState((byte) 6);
						}
						break;
					case 6 :
						// Same rule as state 0, timed by recoverDuration.
						if (player.stateTime > player.recoverDuration) {
							if (player.weapon != 0
									&& player.weaponStats[player.weapon][0] < player.weaponStats[player.weapon][1]
									&& player.weaponStats[player.weapon][2] > 0) {
								player.setState((byte) 11);
								break;
							}
							player.setState((byte) 1);
						}
						break;
					case 7 :
						// reload one round per step time
						if (player.weaponStats[player.weapon][2] > 0) {
							while (player.stateTime > player.weaponStats[player.weapon][6]) {
								if (player.weaponStats[player.weapon][2] > 0
										&& player.weaponStats[player.weapon][0] < player.weaponStats[player.weapon][1]) {
									player.weaponStats[player.weapon][0]++;
									player.weaponStats[player.weapon][2]--;
									player.stateTime -= (long) player.weaponStats[player.weapon][6];
									continue;
								}
								player.setState((byte) 8);
							}
							break;
						}
						// With no reserve, onOutOfAmmo runs only if the clip is also empty; then
						// the weapon is holstered (8).
						if (player.weaponStats[player.weapon][0] == 0) {
							player.onOutOfAmmo();
						}
						player.setState((byte) 8);
						break;
					case 8 :
						// Once holstered, a pending weapon change goes to state 9; otherwise back
						// to idle.
						if (player.stateTime > player.holsterDuration) {
							if (player.weapon != player.nextWeapon) {
								player.setState((byte) 9);
							} else {
								player.setState((byte) 0);
							}
						}
						player.animate();
						break;
					case 9 :
						// The new weapon is committed here; switching to weapon 0 drops the
						// target. Deploy (10) then leads to state 6.
						if (player.stateTime > player.switchDuration) {
							player.weapon = player.nextWeapon;
							if (player.nextWeapon != 0) {
								playSoundEffect((byte) 8);
							} else {
								player.setTarget(null);
							}
							player.setState((byte) 10);
						}
						player.animate();
						break;
					case 10 :
						if (player.stateTime > player.deployDuration) {
							player.setState((byte) 6);
						}
						break;
					case 11 :
						// After deployDuration the reload sound plays and reloading (7) begins.
						if (player.stateTime > player.deployDuration) {
							playSoundEffect((byte) 8);
							player.setState((byte) 7);
						}
						break;
					case 12 :
						// Event 12 fires once stateTime passes endDelay, and the player keeps
						// animating until then.
						if (player.stateTime > player.endDelay) {
							triggerEvent((byte) 12);
						}
						player.animate();
						break;
					default :
						break;
				}

				// The else-if chain allows one key action per frame in this order: fire, cycle
				// weapon, left, right, up, down, 4096, 1024.
				if (!player.inputBlocked) {
					// handle the user key presses:
					player.moveX = 0;
					player.moveY = 0;
					if (Platform.isKeyDown(16)) {
						// fire the currently selected weapon
						Platform.clearKeys();
						// A burst starts only from states 0, 1 or 6, with burstCount reset first.
						if (player.getState() == 0 || player.getState() == 1 || player.getState() == 6) {
							player.burstCount = 0;
							player.startFiring();
						}
					} else if (Platform.isKeyDown(64) && !player.weaponLocked) {
						// select the next weapon that has ammo
						Platform.clearKeys();
						// Picks the next index up to 3 with clip or reserve above zero, and wraps
						// to weapon 0 past 3. From weapon 1, with weapon 2 empty and weapon 3
						// holding reserve, it picks 3.
						player.nextWeapon = (byte) (player.weapon + 1);
						while (player.nextWeapon < 4
								&& player.weaponStats[player.nextWeapon][0] <= 0
								&& player.weaponStats[player.nextWeapon][2] <= 0) {
							player.nextWeapon++;
						}
						if (player.nextWeapon > 3) {
							player.nextWeapon ^= player.nextWeapon;
						}
						// From state 6 the current weapon is holstered first (8); from any other
						// state the switch (9) starts directly.
						if (player.getState() == 6) {
							player.setState((byte) 8);
						} else {
							player.setState((byte) 9);
						}
					} else if (Platform.isKeyDown(4)) {
						// left
						player.moveY = 0;
						player.moveX = -player.speedX;
						player.setDirection((byte) 0);
						player.updateAim();
						// Step length is speed times dt; the move needs 256 units of margin from
						// the left edge. posX 300, moveX -2, dt 30 gives -60, and 300-256-60 is
						// below 0, so the player stays idle.
						int i = player.moveX * dt;
						if (player.posX - 256 + i >= 0 && canMoveBy(i, 0)) {
							player.setState((byte) 2);
							updateView();
							updateHud();
						} else {
							player.setState((byte) 0);
						}
					} else if (Platform.isKeyDown(8)) {
						// right
						player.moveY = 0;
						player.moveX = player.speedX;
						player.setDirection((byte) 1);
						player.updateAim();
						int i = player.moveX * dt;
						// Right edge: the player's far side plus 256 must stay below
						// GameMap.width.
						if (player.posX + 256 + i < GameMap.width && canMoveBy(i, 0)) {
							player.setState((byte) 2);
							updateView();
							updateHud();
						} else {
							player.setState((byte) 0);
						}
					} else if (Platform.isKeyDown(1)) {
						// up
						player.moveX = 0;
						player.moveY = -player.speedY;
						player.setDirection((byte) 2);
						player.updateAim();
						int i = player.moveY * dt;
						// The top limit is 1536 rather than 0.
						if (player.posY - 256 + i >= 1536 && canMoveBy(0, i)) {
							player.setState((byte) 2);
							updateView();
							updateHud();
						} else {
							player.setState((byte) 0);
						}
					} else if (Platform.isKeyDown(2)) {
						// down
						player.moveX = 0;
						player.moveY = player.speedY;
						player.setDirection((byte) 3);
						player.updateAim();
						int i = player.moveY * dt;
						// Bottom edge uses GameMap.height with the same 256 margin.
						if (player.posY + 256 + i < GameMap.height && canMoveBy(0, i)) {
							player.setState((byte) 2);
							updateView();
							updateHud();
						} else {
							player.setState((byte) 0);
						}
					} else if (Platform.isKeyDown(4096)) {
						// Acts only when the search above found a vehicle this frame.
						if (player.vehicle != null) {
							Platform.clearKeys();
							toggleMenu(false);
						}
					} else if (Platform.isKeyDown(1024)) {
						Platform.clearKeys();
						enterShop(0);
					} else if (player.getState() == 2) {
						player.setState((byte) 0);
					}
				}

				// update the player's target:
				if (player.weapon != 0) {
					int dist = player.getRange();
					Structure solid = null;
					switch (player.direction) {
						case 0 :
							for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
								for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
									for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
										Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
										int dist2;
										if (entity.alive && entity.posX < player.posX
												&& (dist2 = distanceSquared(entity.posX, entity.posY,
														player.posX, player.posY)) <= player.getRange()
												&& dist2 < dist
												&& GameMap.hasLineOfSight(player.posX, player.posY, entity.posX,
														entity.posY)) {
											solid = entity;
											dist = dist2;
										}
									}
								}
							}
							break;
						case 1 :
							for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
								for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
									for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
										Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
										int dist2;
										if (entity.alive && entity.posX > player.posX
												&& (dist2 = distanceSquared(entity.posX, entity.posY,
														player.posX, player.posY)) <= player.getRange()
												&& dist2 < dist
												&& GameMap.hasLineOfSight(player.posX, player.posY, entity.posX,
														entity.posY)) {
											solid = entity;
											dist = dist2;
										}
									}
								}
							}
							break;
						case 2 :
							for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
								for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
									for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
										Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
										int dist2;
										if (entity.alive && entity.posY < player.posY
												&& (dist2 = distanceSquared(entity.posX, entity.posY,
														player.posX, player.posY)) <= player.getRange()
												&& dist2 < dist
												&& GameMap.hasLineOfSight(player.posX, player.posY, entity.posX,
														entity.posY)) {
											solid = entity;
											dist = dist2;
										}
									}
								}
							}
							break;
						case 3 :
							for (int cx = player.cellMinX; cx <= player.cellMaxX; cx++) {
								for (int cy = player.cellMinY; cy <= player.cellMaxY; cy++) {
									for (int i3 = buildingCells[cy][cx].size() - 1; i3 >= 0; i3--) {
										Structure entity = (Structure) buildingCells[cy][cx].elementAt(i3);
										int dist2;
										if (entity.alive && entity.posY >= player.posY
												&& (dist2 = distanceSquared(entity.posX, entity.posY,
														player.posX, player.posY)) <= player.getRange()
												&& dist2 < dist
												&& GameMap.hasLineOfSight(player.posX, player.posY, entity.posX,
														entity.posY)) {
											solid = entity;
											dist = dist2;
										}
									}
								}
							}
							break;
						default :
							break;
					}
					if (solid != null) {
						if (player.target != solid) {
							player.setTarget(solid);
						}
					} else {
						player.setTarget(null);
					}
				}
				player.finishUpdate(dt);
			} else if (playMode == 2) {
				step = 2;

				// the player rides along with the vehicle
				player.posX = player.vehicle.posX;
				player.posY = player.vehicle.posY;
				// Pins the vehicle's front and rear markers to its front and rear points at ground
				// level.
				if (player.vehicle.frontMarker != null) {
					player.vehicle.frontMarker.x = player.vehicle.frontPoint.x;
					player.vehicle.frontMarker.y = player.vehicle.frontPoint.y;
					player.vehicle.frontMarker.z = 0;
				}

				if (player.vehicle.rearMarker != null) {
					player.vehicle.rearMarker.x = player.vehicle.rearPoint.x;
					player.vehicle.rearMarker.y = player.vehicle.rearPoint.y;
					player.vehicle.rearMarker.z = 0;
				}

				// Input bits: 4 up, 8 down, 1 left, 2 right, 16 exit. Exit replaces steering and
				// is only taken when exitBlocked is false. Up with left gives 5.
				byte u = 0;
				if (Platform.isKeyDown(4096)) {
					if (!player.exitBlocked) {
						u = 16;
						Platform.clearKeys();
					}
				} else {
					if (Platform.isKeyDown(1)) {
						u = 4;
					} else if (Platform.isKeyDown(2)) {
						u = 8;
					}
					if (Platform.isKeyDown(4)) {
						u |= 1;
					} else if (Platform.isKeyDown(8)) {
						u |= 2;
					}
				}

				vehicleControl : {
					// The on-foot tick does not run here, so state 12 advances its own timer.
					// Input is ignored until vehicleEndDelay passes, then event 12 fires and the
					// rest of vehicle control is skipped.
					if (player.getState() == 12) {
						player.stateTime += (long) dt;
						if (player.stateTime > player.vehicleEndDelay) {
							triggerEvent((byte) 12);
							break vehicleControl;
						}
						u = 0;
					}

					// A stalled, motionless vehicle clears the flag and the target instead of
					// moving this frame.
					if (Blocker.stalled && player.vehicle.speed == 0) {
						Blocker.stalled = false;
						clearTarget();
					} else {
						Blocker.setInput(u);
						player.vehicle.update(dt);

						// check for collision with rest of map
						if (collidesWithMap(player.vehicle)) {
							// Speed loses a quarter on a map collision: 200 becomes 150.
							player.vehicle.speed -= player.vehicle.speed >> 2;
							// The first colliding frame turns toward the contact point; from the
							// twelfth consecutive one, acceleration and turning are zeroed.
							if (lastEvent > 0) {
								// stuck for too long: stop the vehicle
								if (lastEvent > 10) {
									player.vehicle.acceleration = 0;
									player.vehicle.turnSpeed = 0;
									player.vehicle.applyVelocity();
									player.vehicle.updateCorners();
								}
								lastEvent++;
							} else {
								lastEvent++;
								int x = CollisionTester.contacts[0].x;
								int y = CollisionTester.contacts[0].y;
								// With two contact points, the vehicle turns toward their
								// midpoint.
								if (CollisionTester.contactCount == 2) {
									x = (x + CollisionTester.contacts[1].x) >> 1;
									y = (y + CollisionTester.contacts[1].y) >> 1;
								}
								turnTowards(player.vehicle, x, y);

								if (!collided) {
									checkSpawn();
								}
							}
						} else {
							lastEvent = 0;
							Blocker enemy;
							// Vehicle collision: recoil, a quarter off the speed, a turn toward
							// the contact, and halved velocity and turn speed. commitPosition is
							// not called on this path.
							if ((enemy = findVehicleCollision(player.vehicle)) != null) {
								applyRecoil(player.vehicle, enemy);
								player.vehicle.speed -= player.vehicle.speed >> 2;
								int x = CollisionTester.contacts[0].x;
								int y = CollisionTester.contacts[0].y;
								if (CollisionTester.contactCount == 2) {
									x = (x + CollisionTester.contacts[1].x) >> 1;
									y = (y + CollisionTester.contacts[1].y) >> 1;
								}
								turnTowards(player.vehicle, x, y);

								player.vehicle.velocity.x >>= 1;
								player.vehicle.velocity.y >>= 1;
								player.vehicle.turnSpeed >>= 1;
								checkSpawn();
							} else {
								// Only a collision-free move damages nearby things, awards energy
								// and commits the new position.
								damageNearby(player.vehicle);
								if (objectsHit > 0) {
									addEnergy(objectEnergy, true);
								}
								if (humansHit > 0) {
									addEnergy(humanEnergy, true);
								}
								player.vehicle.commitPosition();
							}
							updateHud();
						}
					}
				}
				step = 3;

				// tyre tracks
				spawnDelay += dt;
				if (player.vehicle.leavesTracks()) {
					player.vehicle.updateWheels();

					// On the first track frame two formations are created at wheels 3 and 2. After
					// that, every 100 dt each emits a particle that is moved to its wheel.
					if (mapView != null && minimap != null) {
						if (spawnDelay > 100) {
							spawnDelay ^= spawnDelay;
							mapView.emit();
							((Debris) mapView.particles.elementAt(mapView.particles.size() - 1)).x = player.vehicle.wheels[3].x;
							((Debris) mapView.particles.elementAt(mapView.particles.size() - 1)).y = player.vehicle.wheels[3].y;
							minimap.emit();
							((Debris) minimap.particles.elementAt(minimap.particles.size() - 1)).x = player.vehicle.wheels[2].x;
							((Debris) minimap.particles.elementAt(minimap.particles.size() - 1)).y = player.vehicle.wheels[2].y;
						}
					} else {
						mapView = addEntity(player.vehicle.wheels[3].x, player.vehicle.wheels[3].y, (byte) 3);
						minimap = addEntity(player.vehicle.wheels[2].x, player.vehicle.wheels[2].y, (byte) 3);
					}
				} else {
					// Dropping both makes the next stretch of tracks start new formations.
					mapView = null;
					minimap = null;
				}
			}
			step = 4;
			// The result is copied as gridMinX, gridMaxY, gridMinY, gridMaxX into cellMinY,
			// cellMaxY, cellMinX, cellMaxX, which the grid scans use next frame.
			updateCellRange(player.posX, player.posY);
			player.cellMinY = gridMinX;
			player.cellMaxY = gridMaxY;
			player.cellMinX = gridMinY;
			player.cellMaxX = gridMaxX;

			step = 5;
			int i = dt;

			if (active) {
				if (highlighted) {
					counterX += i;
					counterY = (counterX / 100);
					if (counterX >= 2000) {
						highlighted = false;
					}
				}
				if (cameraX3 > 0) {
					if (!alarmRaised) {
						// The countdown pauses in any frame where alarmRaised was set.
						if ((nextSpawn -= i) <= 0) {
							nextSpawn = spawnInterval;

							decreaseRank();
						}
					}
					alarmRaised = false; // reset, until someone else activates it
				}
			}

			step = 6;
			updateWorld(dt);

			step = 7;
			int i2 = dt;
			if (bullets != null) {
				// Removing an item steps the index back so the next one is not skipped. Items rise
				// dt*3000/1024, so dt 20 moves one 58 units.
				for (int i3 = 0; i3 < bullets.size(); i3++) {
					FloatingText fb = (FloatingText) bullets.elementAt(i3);
					fb.age += i2;
					if (fb.age >= fb.duration) {
						bullets.removeElement(fb);
						i3--;
						continue;
					}
					fb.y -= (i2 * 3000) >> 10;
				}
			}

			step = 8;
			i2 = dt;
			Formation fg;

			// formation entity updates:
			try {
				// Backward iteration keeps removals from skipping elements.
				for (int i3 = entities2.size() - 1; i3 >= 0; i3--) {
					fg = (Formation) entities2.elementAt(i3);
					fg.age += i2;
					fg.emitTimer += i2;
					if (fg.age < unitTypes[fg.type].params[2] || fg.particles.size() > 0) {
						// Type-3 particles (tracks) do not move; they only age out after delay
						// plus duration.
						if (fg.type == 3) {
							for (int i4 = fg.particles.size() - 1; i4 >= 0; i4--) {
								Debris fb = (Debris) fg.particles.elementAt(i4);
								fb.age += i2;
								if (fb.age >= (fb.delay + fb.duration)) {
									fg.particles.removeElementAt(i4);
								}
							}
						} else {
							for (int i4 = fg.particles.size() - 1; i4 >= 0; i4--) {
								Debris fb = (Debris) fg.particles.elementAt(i4);
								fb.age += i2;

								// Fixed-point motion with 10 fraction bits: velocity +=
								// acceleration*dt/1024, then position += velocity*dt/1024. The
								// previous position is saved first.
								if (fb.moving && fb.age >= fb.delay) {
									if (fb.age >= (fb.delay + fb.duration)) {
										fb.moving = false;
									} else {
										fb.velocity.x += (fb.acceleration.x * i2) >> 10;
										fb.velocity.y += (fb.acceleration.y * i2) >> 10;
										fb.prevX = fb.x;
										fb.prevY = fb.y;
										fb.x += (fb.velocity.x * i2) >> 10;
										fb.y += (fb.velocity.y * i2) >> 10;
									}
								}

								if ((!fb.moving && fb.age >= (fb.delay + fb.duration))) {
									fg.particles.removeElementAt(i4);
								} else if (fb.moving) {
									// gravity
									fb.fallSpeed += (unitTypes[fg.type].params[0] * i2) >> 10;
									fb.y += (fb.fallSpeed * i2) >> 10;

									// stop once the motion turns against the initial direction
									if (fb.direction.x > 0) {
										if (fb.velocity.x < 0) {
											fb.velocity.x = 0;
											fb.acceleration.x = 0;
										}
									} else if (fb.direction.x < 0) {
										if (fb.velocity.x > 0) {
											fb.velocity.x = 0;
											fb.acceleration.x = 0;
										}
									}
									if (fb.direction.y > 0) {
										if (fb.velocity.y < 0) {
											fb.velocity.y = 0;
											fb.acceleration.y = 0;
										}
									} else if (fb.direction.y < 0) {
										if (fb.velocity.y > 0) {
											fb.velocity.y = 0;
											fb.acceleration.y = 0;
										}
									}
								}
							}
						}
						// The first burst is emitted on the first update.
						if (!fg.started) {
							fg.emit();
							fg.started = true;
						}
						// Emits once per whole interval elapsed and keeps the remainder: interval
						// 50 with 120 elapsed emits twice, leaving 20. params[6] must be positive
						// for the loop to end.
						if (unitTypes[fg.type].params[3] == 1 && fg.age < unitTypes[fg.type].params[2]) {
							while (fg.emitTimer >= unitTypes[fg.type].params[6]) {
								fg.emit();
								fg.emitTimer -= unitTypes[fg.type].params[6];
							}
						}
					} else {
						entities2.removeElement(fg);
					}
				}
			} catch (Exception e) {
			}

			step = 9;
			if (borderTimer > 0) {
				if ((borderTimer -= dt) < 0) {
					borderTimer = 0;
				}
			}

			step = 10;
			tickEffects(dt);

			step = 11;
			i2 = dt;
			int i3;
			if (earthquake) {
				// Debris moves at 200/1024 of dt, so dt 50 gives 9 units.
				i2 = i2 * 200 >> 10;

				// Expired slots are reset by resetDebris; live ones lose life and drift down and
				// to the left by the same amount.
				for (i3 = 0; i3 < 384; i3++) {
					if (debrisLife[i3] <= 0) {
						resetDebris(i3);
					} else {
						debrisLife[i3] -= i2;
						debrisY[i3] += i2;
						debrisX[i3] -= i2;
					}
				}
			}
		} catch (Exception e) {
			// step names the stage that failed, and the stack trace is printed before the frame
			// ends.
			new StringBuffer().append("play update: ").append(step).append("  err: ")
					.append(e.getMessage()).toString();
			e.printStackTrace();
		}
	}
}
