/*
 * Runs part of the per-tick logic of a MIDlet game scene. Each projectile in effects steps through
 * a timed, mode-driven state machine: it moves, waits, turns away from blockers or flees from the
 * player, and its airGrid bucket is kept in step with its cell. Blocker shapes are tested against
 * the map edges, solid tile masks and other active units, and a blocker damages the structures and
 * projectiles it overlaps. A rank from 0 to 4, derived from the energy kept in cameraX3, goes up
 * or down, and reaching rank 2 or 4 spawns structures from enemySlots. The grid scans share the
 * gridMin/Max bounds and the scratch quad in collision, and each scan overwrites both before it
 * reads them.
 */
import java.util.Vector;
import javax.microedition.midlet.MIDlet;

public final class GameScene {

	private static MIDlet midlet;
	private static Player player;
	private static GameMap level;
	private TextSheet viewport;
	private ObjectRegistry entities;

	private static byte state;
	private static short fadeAmount;
	private static byte phase2;
	private static int frameCounter2;
	private static int anchorX2;
	private static int anchorY2;
	private int scrollX;
	private Vector activeUnits;
	private Vector effects;
	/**
	 * Scratch quad whose four corners are overwritten before every overlap test, so its contents
	 * are only meaningful during one test.
	 */
	private CollisionTester collision;
	private int cameraX2;
	private int cursorX;
	private int cursorY2;
	/**
	 * Set by collidesWithMap: true only when the shape crosses a map edge, false when it stays
	 * inside the edges, even if a solid tile is then hit.
	 */
	private boolean collided;
	private static int animIndex;
	private static boolean active;
	private static byte bonusType;
	/**
	 * Energy, capped at 4096 by addEnergy; rank is kept equal to cameraX3 >> 10, so rank stays
	 * within 0..4.
	 */
	private static int cameraX3;
	private static int rank;
	private static int nextSpawn;
	private static int counterX;
	private static int counterY;
	private static boolean highlighted;
	private int spawnInterval;
	private byte maxTargets;
	private byte maxGuards;
	private int guardDistance;
	private Enemy[] enemySlots;
	private short[] levelParams;
	private static byte currentLevel;
	private static int elapsedTicks2;
	private static int spawnDelay;
	private static int aimTime;
	private byte deathFlag;
	/**
	 * Per-cell buckets indexed [cx][cy]: buildingCells holds Structures, cellBuckets holds
	 * Blockers and airGrid holds Projectiles, judging by the casts used when reading them.
	 */
	private Vector[][] buildingCells;
	private Vector[][] cellBuckets;
	private Vector[][] airGrid;
	/**
	 * Cell bounds written by updateCellRange and read right after by each scanning loop; any call
	 * overwrites them.
	 */
	private int gridMinX;
	private int gridMaxX;
	private int gridMinY;
	private int gridMaxY;

	// Advances every projectile according to its mode, then keeps the air grid in sync.
	private void updateProjectiles(int ticks) {
		if (effects == null) {
			return;
		}
		// Iterates backwards because a projectile in mode -2 is removed from effects at index i,
		// which leaves lower indices untouched.
		for (int i = effects.size() - 1; i >= 0; --i) {
			Projectile proj = (Projectile)effects.elementAt(i);
			final Projectile proj1 = proj;
			final Projectile proj2 = proj;
			// Elapsed time grows before the mode checks, so a lifetime expiry is seen on the same
			// call that reaches it.
			proj2.elapsed += (long)ticks;
			(proj = proj1).advance(ticks);

			switch (proj.getMode()) {

			// Mode 0 moves straight ahead; velocity is scaled by 1024 per tick, e.g. velX 2048
			// over 50 ticks gives nextX = x + 100.
			case 0: {
				if (proj.elapsed >= proj.lifetime) {
					// Lifetime used up: go to mode 5 or mode 6 at even odds.
					proj.setMode((byte) ((ResourceChecker.randomInRange(0, 1) == 1) ? 5 : 6));
					break;
				}

				if (proj.velX != 0) {
					proj.nextX = proj.x + (proj.velX * ticks >> 10);
					if (proj.nextX < 0 || proj.nextX >= GameMap.width) {
						respawnVehicle(proj);
						break;
					}
				}
				if (proj.velY != 0) {
					proj.nextY = proj.y + (proj.velY * ticks >> 10);
					if (proj.nextY < 0 || proj.nextY >= GameMap.height) {
						respawnVehicle(proj);
						break;
					}
				}
				// A blocker at the next point puts the projectile into mode 4, where it waits and
				// retries.
				if (isPointOccupied(proj.nextX, proj.nextY)) {
					proj.setMode((byte) 4);
					break;
				}

				steerVehicle(proj);
				proj.reset();
				break;
			}

			// Mode 1 does nothing until expiry, then fires player event 5 and respawns the
			// projectile.
			case 1: {
				if (proj.elapsed >= proj.lifetime) {
					player.triggerEvent(5, 1);
					respawnVehicle(proj);
				}
				break;
			}

			case 2: {
				if (proj.elapsed >= proj.lifetime) {
					proj.setMode((byte) 3);
					break;
				}

				proj.nextX = proj.x + (proj.velX * ticks >> 10);
				proj.nextY = proj.y + (proj.velY * ticks >> 10);
				// Modes 2 and 3 keep a 256-unit margin from every map edge; stepping into it
				// respawns the projectile.
				if (proj.nextX < 256 || proj.nextX + 256 >= GameMap.width || proj.nextY < 256 || proj.nextY + 256 >= GameMap.height) {
					respawnVehicle(proj);
					return;
				}

				// Try random turns away from the blocked direction, at most ten times.
				int tries = 0;
				final int baseVelX = proj.velX;
				final int baseVelY = proj.velY;
				while (hasTerrainAt(proj.nextX, proj.nextY) || isPointOccupied(proj.nextX, proj.nextY)) {

					++tries;
					if (tries > 10) {
						proj.setMode((byte) 3);
						return;
					}

					// Each try starts from the original velocity, not the last rejected one, and
					// turns it by 90..270 degrees (fixed point, degrees << 10), so every try
					// points away from the original heading.
					final Offset offset = new Offset(baseVelX, baseVelY);
					offset.rotate(ResourceChecker.randomInRange(90, 270) << 10);
					proj.nextX = proj.x + (offset.x * ticks >> 10);
					proj.nextY = proj.y + (offset.y * ticks >> 10);

					if (proj.nextX < 256 || proj.nextX + 256 >= GameMap.width || proj.nextY < 256 || proj.nextY + 256 >= GameMap.height) {
						respawnVehicle(proj);
						return;
					}

					// The velocity is committed only once the turned step is inside the margin, so
					// a respawn leaves it unchanged.
					proj.velX = offset.x;
					proj.velY = offset.y;
					proj.angle = Angles.angleBetween(0, 0, proj.velX, proj.velY);
				}

				proj.reset();
				break;
			}

			case 3: {
				proj.nextX = proj.x + (proj.velX * ticks >> 10);
				proj.nextY = proj.y + (proj.velY * ticks >> 10);
				if (proj.nextX < 256 || proj.nextX + 256 >= GameMap.width || proj.nextY < 256 || proj.nextY + 256 >= GameMap.height) {
					respawnVehicle(proj);
					return;
				}

				// Turn sideways until the way is clear; give up after the fourth attempt.
				for (int tries = 0; hasTerrainAt(proj.nextX, proj.nextY) || isPointOccupied(proj.nextX, proj.nextY); ) {

					// tries reaches 4 after three sideways turns, so at most three turns are made
					// before the projectile respawns.
					if (++tries == 4) {
						respawnVehicle(proj);
						return;
					}

					// Angles 0 and 1 choose between directions 3 and 2; any other angle chooses
					// between 1 and 0.
					if (proj.angle == 0 || proj.angle == 1) {
						proj.setDirection((byte) ((ResourceChecker.randomInRange(0, 1) == 0) ? 3 : 2));
					}
					else {
						proj.setDirection((byte) ((ResourceChecker.randomInRange(0, 1) == 0) ? 1 : 0));
					}

					proj.nextX = proj.x + (proj.velX * ticks >> 10);
					proj.nextY = proj.y + (proj.velY * ticks >> 10);
					if (proj.nextX < 256 || proj.nextX + 256 >= GameMap.width || proj.nextY < 256 || proj.nextY + 256 >= GameMap.height) {
						respawnVehicle(proj);
						return;
					}
				}

				steerVehicle(proj);
				proj.reset();
				break;
			}

			// Mode 4 waits one lifetime. If the point is then free it resumes mode 0; otherwise
			// randomInRange(1,100) > 60 (40 of 100 values) reverses it, and the rest restart the
			// wait.
			case 4: {
				if (proj.elapsed >= proj.lifetime) {
					if (!isPointOccupied(proj.nextX, proj.nextY)) {
						proj.setMode((byte) 0);
						break;
					}

					if (ResourceChecker.randomInRange(1, 100) > 60) {
						proj.setDirection(Angles.reverseAngle(proj.angle));
						proj.setMode((byte) 0);
					}
					else {
						proj.elapsed = 0L;
					}
				}
				break;
			}

			// Modes 5, 6 and 7 are timed hops: 5 goes to 7, 7 goes to 0, and 6 goes to 0 when the
			// roll is 34..100 (67 of 100), else to 5.
			case 5: {
				if (proj.elapsed >= proj.lifetime) {
					proj.setMode((byte) 7);
					break;
				}
				break;
			}

			case 6: {
				if (proj.elapsed >= proj.lifetime) {
					proj.setMode((byte) ((ResourceChecker.randomInRange(1, 100) > 33) ? 0 : 5));
					break;
				}
				break;
			}

			case 7: {
				if (proj.elapsed >= proj.lifetime) {
					proj.setMode((byte) 0);
					break;
				}
				break;
			}

			case 8: {
				if (proj.elapsed >= proj.lifetime) {
					// Flee from the player with a random spread of up to 90 degrees.
					final Offset vec = new Offset(proj.x - player.x, proj.y - player.y);
					// A projectile exactly on the player gets a fallback direction so the division
					// below has a nonzero length.
					if (vec.x == 0 && vec.y == 0) {
						vec.y = 1024;
					}
					final int len = vec.length();
					// For a non-negative len the clamp returns len itself, so each component
					// becomes component * 1024 / len, scaling the vector to about 1024 long.
					final int rad = MathUtil.clamp(len, 0, (len > 1024) ? len : 1024);
					vec.x = (vec.x << 10) / rad;
					vec.y = (vec.y << 10) / rad;
					vec.rotate(ResourceChecker.randomInRange(-90, 90) << 10);

					// Speed is drawn from the source's range and multiplied by the unit vector,
					// then >> 10 removes the 1024 scale.
					final int spd = ResourceChecker.randomInRange(proj.source.minSpeed, proj.source.maxSpeed);
					proj.velX = spd * vec.x >> 10;
					proj.velY = spd * vec.y >> 10;
					proj.angle = Angles.angleBetween(0, 0, proj.velX, proj.velY);
					proj.lifetime = ResourceChecker.randomInRange(proj.source.minDelay, proj.source.maxDelay);
					proj.setMode((byte) 2);
					break;
				}

				break;
			}
			}

			final Projectile proj3 = (Projectile) effects.elementAt(i);
			final GameScene scene = this;
			// Mode -2 marks removal: the projectile leaves both its grid cell and effects. Any
			// other mode only re-buckets when its cell changed.
			if (proj3.getMode() != -2) {
				final int oldCellX = proj3.cellX;
				final int oldCellY = proj3.cellY;
				proj3.updateCell();
				if (oldCellX == proj3.cellX && oldCellY == proj3.cellY) {
					continue;
				}
				// Added to the new cell before leaving the old one, using the saved old indices
				// since updateCell has already overwritten cellX/cellY.
				scene.airGrid[proj3.cellX][proj3.cellY].addElement(proj3);
				scene.airGrid[oldCellX][oldCellY].removeElement(proj3);
			}
			else {
				scene.airGrid[proj3.cellX][proj3.cellY].removeElement(proj3);
				scene.effects.removeElement(proj3);
			}
		}
	}

	/**
	 * Returns the first other active unit that passes the cheap radius check on distanceSquared
	 * and then the exact shape overlap, or null. The unit itself is skipped by identity.
	 */
	private Blocker findVehicleCollision(final Blocker blocker) {
		for (int i = 0; i < activeUnits.size(); ++i) {
			final Blocker other = (Blocker)activeUnits.elementAt(i);
			if (blocker != other && distanceSquared(blocker.posX, blocker.posY, other.x, other.y) <= blocker.source.radius + other.source.radius && CollisionTester.overlaps(blocker.shape, other.outline, blocker.posX - other.x, blocker.posY - other.y)) {
				return other;
			}
		}
		return null;
	}

	// Tests the shape against the map edges and the solid tiles it covers.
	private final boolean collidesWithMap(final Blocker blocker) {
		// Builds the axis-aligned bounding box of the four shape corners.
		int minX;
		if ((minX = blocker.shape.corners[0].x) > blocker.shape.corners[1].x) {
			minX = blocker.shape.corners[1].x;
		}
		if (minX > blocker.shape.corners[2].x) {
			minX = blocker.shape.corners[2].x;
		}
		if (minX > blocker.shape.corners[3].x) {
			minX = blocker.shape.corners[3].x;
		}
		int maxX;
		if ((maxX = blocker.shape.corners[0].x) < blocker.shape.corners[1].x) {
			maxX = blocker.shape.corners[1].x;
		}
		if (maxX < blocker.shape.corners[2].x) {
			maxX = blocker.shape.corners[2].x;
		}
		if (maxX < blocker.shape.corners[3].x) {
			maxX = blocker.shape.corners[3].x;
		}
		int minY;
		if ((minY = blocker.shape.corners[0].y) > blocker.shape.corners[1].y) {
			minY = blocker.shape.corners[1].y;
		}
		if (minY > blocker.shape.corners[2].y) {
			minY = blocker.shape.corners[2].y;
		}
		if (minY > blocker.shape.corners[3].y) {
			minY = blocker.shape.corners[3].y;
		}
		int maxY;
		if ((maxY = blocker.shape.corners[0].y) < blocker.shape.corners[1].y) {
			maxY = blocker.shape.corners[1].y;
		}
		if (maxY < blocker.shape.corners[2].y) {
			maxY = blocker.shape.corners[2].y;
		}
		if (maxY < blocker.shape.corners[3].y) {
			maxY = blocker.shape.corners[3].y;
		}
		// Edge checks run left, right, top, bottom and report only the first hit. hitPoints[0]
		// takes the extreme coordinate, plus the other coordinate of the last corner sharing it,
		// because the loop does not break.
		if (minX < 0) {
			CollisionTester.hitType = 1;
			CollisionTester.hitPoints[0].x = minX;
			for (int i = 0; i < 4; ++i) {
				if (blocker.shape.corners[i].x == minX) {
					CollisionTester.hitPoints[0].y = blocker.shape.corners[i].y;
				}
			}
			collided = true;
			return true;
		}
		if (maxX >= GameMap.width) {
			CollisionTester.hitType = 1;
			CollisionTester.hitPoints[0].x = maxX;
			for (int i = 0; i < 4; ++i) {
				if (blocker.shape.corners[i].x == maxX) {
					CollisionTester.hitPoints[0].y = blocker.shape.corners[i].y;
				}
			}
			collided = true;
			return true;
		}
		if (minY < 0) {
			CollisionTester.hitType = 1;
			CollisionTester.hitPoints[0].y = minY;
			for (int i = 0; i < 4; ++i) {
				if (blocker.shape.corners[i].y == minY) {
					CollisionTester.hitPoints[0].x = blocker.shape.corners[i].x;
				}
			}
			collided = true;
			return true;
		}
		if (maxY >= GameMap.height) {
			CollisionTester.hitType = 1;
			CollisionTester.hitPoints[0].y = maxY;
			for (int i = 0; i < 4; ++i) {
				if (blocker.shape.corners[i].y == maxY) {
					CollisionTester.hitPoints[0].x = blocker.shape.corners[i].x;
				}
			}
			collided = true;
			return true;
		}

		collided = false;

		// Mask cells are 512 units wide; each map block holds 16x16 of them. For example minX 9000
		// gives cell 17, which is block 17 >> 4 = 1 and mask column 17 & 0xF = 1.
		final int cellMinX = minX >> 9;
		final int cellMaxX = maxX >> 9;
		final int cellMinY = minY >> 9;
		final int cellMaxY = maxY >> 9;

		for (int cy = cellMinY; cy <= cellMaxY; ++cy) {
			for (int cx = cellMinX; cx <= cellMaxX; ++cx) {
				final byte blockType = GameMap.blockTypes[cx >> 4][cy >> 4];
				final byte variant = GameMap.blockVariants[cx >> 4][cy >> 4];
				// A null mask means the block variant has no solid cells, so it is skipped without
				// indexing.
				if (GameMap.tileSet.masks[blockType][variant] != null && GameMap.tileSet.masks[blockType][variant][cx & 0xF][cy & 0xF]) {
					final int x = cx << 9;
					final int y = cy << 9;

					// Fills the scratch quad with the 512-unit square of the solid cell and tests
					// it at the blocker's offset from the cell origin.
					collision.corners[0].x = x + 512;
					collision.corners[0].y = y + 512;
					collision.corners[1].x = x;
					collision.corners[1].y = y + 512;
					collision.corners[2].x = x;
					collision.corners[2].y = y;
					collision.corners[3].x = x + 512;
					collision.corners[3].y = y;

					if (CollisionTester.overlaps(blocker.shape, collision, blocker.posX - x, blocker.posY - y)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void damageNearby(final Blocker blocker) {
		// XOR with itself zeroes the three counters that the loops below fill in.
		cameraX2 ^= cameraX2;
		cursorX ^= cursorX;
		cursorY2 ^= cursorY2;
		updateCellRange(blocker.posX, blocker.posY);
		for (int cy = gridMinY; cy <= gridMaxY; ++cy) {
			for (int cx = gridMinX; cx <= gridMaxX; ++cx) {
				for (int i = buildingCells[cx][cy].size() - 1; i >= 0; --i) {
					Structure structure;
					// Only alive, collidable structures not of type 11 are tested, each as a
					// 512-unit square around its position.
					if ((structure = (Structure)buildingCells[cx][cy].elementAt(i)).alive && structure.collidable && structure.getType() != 11 && distanceSquared(blocker.posX, blocker.posY, structure.x, structure.y) <= blocker.source.radius + 1024) {
						collision.corners[0].x = structure.x + 256;
						collision.corners[0].y = structure.y + 256;
						collision.corners[1].x = structure.x - 256;
						collision.corners[1].y = structure.y + 256;
						collision.corners[2].x = structure.x - 256;
						collision.corners[2].y = structure.y - 256;
						collision.corners[3].x = structure.x + 256;
						collision.corners[3].y = structure.y - 256;
						if (CollisionTester.overlaps(collision, blocker.shape, blocker.posX - structure.x, blocker.posY - structure.y)) {
							// Hits are counted separately: kind 1 structures in cursorY2, other
							// structures in cursorX, projectiles in cameraX2.
							if (structure.def.kind == 1) {
								++cursorY2;
							}
							else {
								++cursorX;
							}
							structure.takeDamage(1000);
						}
					}
				}
				for (int j = airGrid[cx][cy].size() - 1; j >= 0; --j) {
					Projectile proj;
					// Projectiles in mode 1 are never damaged here.
					if ((proj = (Projectile)airGrid[cx][cy].elementAt(j)).collidable && proj.getMode() != 1 && distanceSquared(blocker.posX, blocker.posY, proj.x, proj.y) <= blocker.source.radius + 1024) {
						collision.corners[0].x = proj.x + 256;
						collision.corners[0].y = proj.y + 256;
						collision.corners[1].x = proj.x - 256;
						collision.corners[1].y = proj.y + 256;
						collision.corners[2].x = proj.x - 256;
						collision.corners[2].y = proj.y - 256;
						collision.corners[3].x = proj.x + 256;
						collision.corners[3].y = proj.y - 256;
						if (CollisionTester.overlaps(collision, blocker.shape, blocker.posX - proj.x, blocker.posY - proj.y)) {
							++cameraX2;
							proj.takeDamage(1000);
						}
					}
				}
			}
		}
	}

	/**
	 * Treats the point as a 512-unit square and returns true on the first Blocker outline in
	 * nearby cells that overlaps it.
	 */
	private boolean isPointOccupied(final int x, final int y) {
		updateCellRange(x, y);
		for (int cy = gridMinY; cy <= gridMaxY; ++cy) {
			for (int cx = gridMinX; cx <= gridMaxX; ++cx) {
				for (int i = 0; i < cellBuckets[cx][cy].size(); ++i) {
					final Blocker blocker;
					if (distanceSquared(x, y, (blocker = (Blocker)cellBuckets[cx][cy].elementAt(i)).x, blocker.y) <= 1024 + blocker.source.radius) {
						collision.corners[0].x = x + 256;
						collision.corners[0].y = y + 256;
						collision.corners[1].x = x - 256;
						collision.corners[1].y = y + 256;
						collision.corners[2].x = x - 256;
						collision.corners[2].y = y - 256;
						collision.corners[3].x = x + 256;
						collision.corners[3].y = y - 256;
						if (CollisionTester.overlaps(collision, blocker.outline, blocker.x - x, blocker.y - y)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Solid if any corner of the 512-unit square centred on the point lies on solid map.
	 */
	private static boolean hasTerrainAt(final int x, final int y) {
		return GameMap.isSolid(x - 256, y - 256) || GameMap.isSolid(x + 256, y - 256) || GameMap.isSolid(x - 256, y + 256) || GameMap.isSolid(x + 256, y + 256);
	}

	/**
	 * Does nothing while inactive. The target is clamped to 0..4, so each loop ends: addEnergy and
	 * decreaseRank each move rank by exactly one, because cameraX3 >> 10 always equals rank.
	 */
	private void setRank(int targetRank) {
		if (GameScene.active) {
			if (targetRank < 0) {
				targetRank = 0;
			}
			else if (targetRank > 4) {
				targetRank = 4;
			}
			if (targetRank > GameScene.rank) {
				// Played once for the whole climb; the addEnergy calls below pass false so they
				// add no sound.
				playSoundEffect((byte)6);
				while (targetRank > GameScene.rank) {
					// e.g. rank 1 with cameraX3 1500: the first call gives 2524, so rank becomes 2
					// and the energy is trimmed to 2048; the second gives 3072, so rank 3.
					addEnergy(1024, false);
				}
			}
			else {
				while (targetRank < GameScene.rank) {
					decreaseRank();
				}
			}
		}
	}

	private void addEnergy(final int amount, final boolean playSound) {
		if (GameScene.active) {
			if ((GameScene.cameraX3 += amount) > 4096) {
				GameScene.cameraX3 = 4096;
			}
			// The spawn countdown restarts on every call, even one that does not raise the rank.
			GameScene.nextSpawn = this.spawnInterval;
			if (GameScene.rank < GameScene.cameraX3 >> 10) {
				this.spawnSprite((byte)10);
				if (playSound) {
					playSoundEffect((byte)6);
				}
				GameScene.player.triggerEvent(7, 1);
				// The mask clears the low ten bits (and the sign bit), trimming energy to the
				// start of the new rank.
				GameScene.rank = (GameScene.cameraX3 &= 2147482624) >> 10;
				GameScene.counterY = 0;
				GameScene.counterX = 0;
				GameScene.highlighted = true;
				switch (GameScene.rank) {
				case 2: {
					final byte targets = this.maxTargets;
					final GameScene scene = this;
					int count = 0;
					// Row 0 holds spawn point indices, row 1 their squared distance to the player.
					final int[][] nearest = new int[2][targets];
					Tile tile;
					// Scans object layer 3 and keeps up to maxTargets entries. After the first
					// maxTargets, a closer tile replaces the first stored entry it beats, in slot
					// order. Distances are in tile units measured from tile centres.
					while ((tile = GameMap.objects.get(3, count)) != null) {
						final int dx = MathUtil.abs((tile.x << 10) + 512 - GameScene.player.x) >> 10;
						final int dy = MathUtil.abs((tile.y << 10) + 512 - GameScene.player.y) >> 10;
						if (count >= targets) {
							for (int j = 0; j < targets; ++j) {
								if (dx * dx + dy * dy < nearest[1][j]) {
									nearest[1][j] = dx * dx + dy * dy;
									nearest[0][j] = count;
									break;
								}
							}
						}
						else {
							nearest[1][count] = dx * dx + dy * dy;
							nearest[0][count] = count;
						}
						++count;
					}
					if (count > targets) {
						count = targets;
					}
					if (count > 0) {
						// Cycle over the chosen spawn points until enough structures are placed.
						for (int spawned = 0; spawned < targets; ) {
							for (int j = 0; j < count; ++j) {
								final Tile tile2 = GameMap.objects.get(3, nearest[0][j]);
								final Structure structure;
								(structure = scene.spawnEntity(scene.enemySlots[GameScene.bonusType], (tile2.x << 10) + 512, (tile2.y << 10) + 512, (tile2.x << 10) + 512, (tile2.y << 10) + 512, (byte)0)).angle = Angles.angleOf((byte)tile2.types[0], (byte)0);
								structure.setMode((byte)2);
								if (++spawned >= targets) {
									break;
								}
							}
						}
						break;
					}
					break;
				}

				case 4: {
					final byte maxGuards = this.maxGuards;
					final int guardDistance = this.guardDistance;
					final GameScene scene = this;
					for (int guard = 0; guard < maxGuards; ++guard) {
						// Look for a free spot on a circle around the player, up to 50 random angles.
						Offset vec = new Offset(0, -guardDistance);
						// Each retry rotates the current vector again by a random angle, keeping
						// it at guardDistance from the player. A spot within 256 of an edge, on
						// terrain or occupied is rejected.
						vec = vec.rotate(ResourceChecker.randomInRange(0, 360) << 10);
						int attempts = 0;
						while (attempts < 50 && (vec.x + GameScene.player.x < 256 || vec.x + GameScene.player.x >= GameMap.width - 256 || vec.y + GameScene.player.y < 256 || vec.y + GameScene.player.y >= GameMap.height - 256 || hasTerrainAt(vec.x + GameScene.player.x, vec.y + GameScene.player.y) || scene.isPointOccupied(vec.x + GameScene.player.x, vec.y + GameScene.player.y))) {
							vec = vec.rotate(ResourceChecker.randomInRange(0, 360) << 10);
							++attempts;
						}
						// After 50 rejected retries this guard is skipped; the others are still
						// tried.
						if (attempts < 50) {
							// Guards spawn aimed at the player's position and start in mode 5.
							scene.spawnEntity(scene.enemySlots[GameScene.bonusType], vec.x + GameScene.player.x, vec.y + GameScene.player.y, GameScene.player.x, GameScene.player.y, (byte)0).setMode((byte)5);
						}
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Drops one rank, never below 0, and resets energy to the bottom of that rank.
	 */
	private void decreaseRank() {
		if (GameScene.active) {
			if (--GameScene.rank < 0) {
				GameScene.rank = 0;
			}
			GameScene.cameraX3 = GameScene.rank << 10;
			final GameScene scene = this;
			switch (GameScene.currentLevel) {
			case 3: {
				// On level 3, falling below rank 1 while deathFlag is 1 activates zone 7 once; the
				// increment keeps it from firing again.
				if (GameScene.rank < 1 && scene.deathFlag == 1) {
					scene.deathFlag += 1;
					scene.activateFirstZone((byte)7);
					break;
				}
				break;
			}
			}
		}
	}
}
