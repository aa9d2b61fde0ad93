/*
 * Runs the collision tests that decide whether a car or a pedestrian-sized mob may move, and keeps
 * the crime level. A car's proposed pose (proposedPositionXf/Yf with proposedBoundingBox) is
 * checked against other cars' current poses, the map borders, blocked map cells, and the enemies
 * and citizens held in spatial zones. Each test first runs a cheap getRangeQ check and only then
 * the polygon test in Polygon.isCollide. All tests share the scratch polygon collisionBoundingBox
 * and the near-zone bounds filled by spatialZonesCalcNear, so these calls must not interleave.
 * Positions are fixed-point ints in which one map cell spans 512 units and 16 by 16 cells form a
 * template.
 */
package Game;
import java.util.Vector;

public final class Mafia implements Game_2{

	/**
	 * Static, so every instance reads the same map in collisionTestMobVsEnv.
	 */
	private static Map map;
	/**
	 * Every Car taking part in car-versus-car tests; collisionTestCarVsCars scans all of it rather
	 * than the spatial zones.
	 */
	private Vector cars;

	//spatial zones + cache optimization
	private Vector[][] spatialZonesEnemies;
	/**
	 * Indexed [x zone][y zone], as the loops below read them with j as x and i as y; the same
	 * layout applies to the enemy and citizen grids.
	 */
	private Vector[][] spatialZonesCars;
	private Vector[][] spatialZonesCitizens;
	/**
	 * Inclusive zone index range around a point, written by spatialZonesCalcNear and read straight
	 * after it by the loops of the calling test.
	 */
	private int spatialZoneNearX1, spatialZoneNearX2, spatialZoneNearY1, spatialZoneNearY2;
	
	/**
	 * Returns the first car in list order whose current pose overlaps this car's proposed pose, or
	 * null when none does. The car itself is skipped by reference, so a duplicate entry of the
	 * same object is also skipped.
	 */
	private Car collisionTestCarVsCars(Car car) {
		
		for (int i = 0; i < cars.size(); i++){
			Car carOther = (Car) cars.elementAt(i);
	        // The range test rejects far cars before the costlier polygon test; the offset passed
	        // is the proposed position minus the other car's current position.
	        if (((car != carOther)) &&
	        	(getRangeQ(car.proposedPositionXf, car.proposedPositionYf, carOther.positionXf, carOther.positionYf) <= car.carType.boundingCircleRadiusQf + carOther.carType.boundingCircleRadiusQf) &&
	            Polygon.isCollide(car.proposedBoundingBox, carOther.boundingBox, car.proposedPositionXf - carOther.positionXf, car.proposedPositionYf - carOther.positionYf)) {
	        	return carOther;
	        }
	    }
		return null;
	}
	
	/**
	 * True after a border hit and false once the borders pass, so after a true result from the env
	 * tests a caller can tell a border hit from a blocked-cell hit.
	 */
	boolean coolisionIsCarPositionClamped;
	
	/**
	 * Returns true if the car's proposed box leaves the map or overlaps a blocked cell. It first
	 * builds the axis-aligned bounds of the four proposed vertices, then checks borders, then
	 * walks every cell those bounds touch.
	 */
	private final boolean collisionTestCarVsEnv(Car car) {
		
		//check AABC
        int xMin = car.proposedBoundingBox.vertices[0].x;
        if (xMin > car.proposedBoundingBox.vertices[1].x)
        	xMin = car.proposedBoundingBox.vertices[1].x;
        if (xMin > car.proposedBoundingBox.vertices[2].x)
        	xMin = car.proposedBoundingBox.vertices[2].x;
        if (xMin > car.proposedBoundingBox.vertices[3].x)
        	xMin = car.proposedBoundingBox.vertices[3].x;
        // xMin, xMax, yMin and yMax together bound the rotated box, so only cells inside them can
        // touch it.
        int xMax = car.proposedBoundingBox.vertices[0].x;
        if (xMax < car.proposedBoundingBox.vertices[1].x)
        	xMax = car.proposedBoundingBox.vertices[1].x;
        if (xMax < car.proposedBoundingBox.vertices[2].x)
        	xMax = car.proposedBoundingBox.vertices[2].x;
        if (xMax < car.proposedBoundingBox.vertices[3].x)
        	xMax = car.proposedBoundingBox.vertices[3].x;
        
        int yMin = car.proposedBoundingBox.vertices[0].y;
        if (yMin > car.proposedBoundingBox.vertices[1].y)
        	yMin = car.proposedBoundingBox.vertices[1].y;
        if (yMin > car.proposedBoundingBox.vertices[2].y)
        	yMin = car.proposedBoundingBox.vertices[2].y;
        if (yMin > car.proposedBoundingBox.vertices[3].y)
        	yMin = car.proposedBoundingBox.vertices[3].y;
        int yMax = car.proposedBoundingBox.vertices[0].y;
        if (yMax < car.proposedBoundingBox.vertices[1].y)
        	yMax = car.proposedBoundingBox.vertices[1].y;
        if (yMax < car.proposedBoundingBox.vertices[2].y)
        	yMax = car.proposedBoundingBox.vertices[2].y;
        if (yMax < car.proposedBoundingBox.vertices[3].y)
        	yMax = car.proposedBoundingBox.vertices[3].y;
        
        //set clamp point due to border crossing
        if (xMin < 0) {
        	// A border hit reports one contact point: the crossing coordinate, with the other
        	// coordinate taken from the vertex lying on that extreme.
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMin;
        	// If several vertices share the extreme value, the last one in index order supplies
        	// the contact coordinate.
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].x == xMin)
        			Polygon.contactPointsA[0].y = car.proposedBoundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // The right edge counts as outside: a box whose xMax equals widthTotalF is a hit.
        if (xMax >= Map.widthTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].x == xMax)
        			Polygon.contactPointsA[0].y = car.proposedBoundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // Borders are checked x before y, so a box crossing a corner reports only the x border.
        if (yMin < 0) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMin;
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].y == yMin)
        			Polygon.contactPointsA[0].x = car.proposedBoundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (yMax >= Map.heightTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.proposedBoundingBox.vertices[i].y == yMax)
        			Polygon.contactPointsA[0].x = car.proposedBoundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // Reached only when the bounds lie inside the map, so the shifts below never give a
        // negative cell index.
        coolisionIsCarPositionClamped = false;
        
		//now check the inner tiles for collisions 
		int cellXPos, cellYPos, tpx, tpy; //tile coords to check	
		//determine tiles to check
		int x1Tpos = xMin >> 9; 
        // Shifting by 9 turns a coordinate into a cell index; for example x 9000 gives cell 17,
        // since 17 times 512 is 8704.
        int x2Tpos = xMax >> 9; 
        int y1Tpos = yMin >> 9; 
        int y2Tpos = yMax >> 9;

		// Walks every cell in the bounds, rows outermost, and stops at the first blocked cell
		// whose square really overlaps the box.
		for (int j = y1Tpos; j <= y2Tpos; j++) {
			for (int i = x1Tpos; i <= x2Tpos; i++) {
				//check coll if really is
				tpx = Map.templatesPosX[i >> 4][j >> 4];
				// Shifting the cell index by 4 selects its template slot, and masking with 0xf
				// selects the cell inside that 16 by 16 template; cell 17 is template 1, local
				// cell 1.
				tpy = Map.templatesPosY[i >> 4][j >> 4];
				// A null entry means the template has no blocked cells, so the per-cell lookup is
				// skipped.
				if (Map.layerCollisionWalk.coll[tpx][tpy] != null)
					if (Map.layerCollisionWalk.coll[tpx][tpy][(i & 0xf)][(j & 0xf)] == true) {
							//transfer to global coordinates
							cellXPos = i << 9;
							cellYPos = j << 9;
							//collision cell AABPolygon
                            collisionBoundingBox.vertices[0].x = cellXPos + (512);
                            // The cell square is written in the same vertex order as the mob
                            // squares below, corner (+,+) first.
                            collisionBoundingBox.vertices[0].y = cellYPos + (512);
                            collisionBoundingBox.vertices[1].x = cellXPos;
                            collisionBoundingBox.vertices[1].y = cellYPos + (512);
                            collisionBoundingBox.vertices[2].x = cellXPos;
                            collisionBoundingBox.vertices[2].y = cellYPos;
                            collisionBoundingBox.vertices[3].x = cellXPos + (512);
                            collisionBoundingBox.vertices[3].y = cellYPos;
							// The offset is the proposed car position relative to the cell's lower
							// corner.
							if (Polygon.isCollide(car.proposedBoundingBox, collisionBoundingBox, car.proposedPositionXf - (cellXPos) , car.proposedPositionYf - (cellYPos))) {
								return true;
                            }
						}				
			}// cols loop
		}// rows loop	
		return false; 
	}//collisionTestCarVsEnv()
	
	/**
	 * Runs the same border and cell checks as collisionTestCarVsEnv, but the bounds and polygon
	 * come from the car's current boundingBox.
	 */
	private final boolean collisionTestCarVsEnvRealPos(Car car) {
		
		//check AABC
        int xMin = car.boundingBox.vertices[0].x;
        if (xMin > car.boundingBox.vertices[1].x)
        	xMin = car.boundingBox.vertices[1].x;
        if (xMin > car.boundingBox.vertices[2].x)
        	xMin = car.boundingBox.vertices[2].x;
        if (xMin > car.boundingBox.vertices[3].x)
        	xMin = car.boundingBox.vertices[3].x;
        int xMax = car.boundingBox.vertices[0].x;
        if (xMax < car.boundingBox.vertices[1].x)
        	xMax = car.boundingBox.vertices[1].x;
        if (xMax < car.boundingBox.vertices[2].x)
        	xMax = car.boundingBox.vertices[2].x;
        if (xMax < car.boundingBox.vertices[3].x)
        	xMax = car.boundingBox.vertices[3].x;
        
        int yMin = car.boundingBox.vertices[0].y;
        if (yMin > car.boundingBox.vertices[1].y)
        	yMin = car.boundingBox.vertices[1].y;
        if (yMin > car.boundingBox.vertices[2].y)
        	yMin = car.boundingBox.vertices[2].y;
        if (yMin > car.boundingBox.vertices[3].y)
        	yMin = car.boundingBox.vertices[3].y;
        int yMax = car.boundingBox.vertices[0].y;
        if (yMax < car.boundingBox.vertices[1].y)
        	yMax = car.boundingBox.vertices[1].y;
        if (yMax < car.boundingBox.vertices[2].y)
        	yMax = car.boundingBox.vertices[2].y;
        if (yMax < car.boundingBox.vertices[3].y)
        	yMax = car.boundingBox.vertices[3].y;
        
        //set clamp point due to border crossing
        if (xMin < 0) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMin;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].x == xMin)
        			Polygon.contactPointsA[0].y = car.boundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (xMax >= Map.widthTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].x = xMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].x == xMax)
        			Polygon.contactPointsA[0].y = car.boundingBox.vertices[i].y;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (yMin < 0) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMin;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].y == yMin)
        			Polygon.contactPointsA[0].x = car.boundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        if (yMax >= Map.heightTotalF) {
        	Polygon.contactPointsNumber = 1;
        	Polygon.contactPointsA[0].y = yMax;
        	for (int i = 0; i < 4; i++) {
        		if (car.boundingBox.vertices[i].y == yMax)
        			Polygon.contactPointsA[0].x = car.boundingBox.vertices[i].x;
        	}
        	coolisionIsCarPositionClamped = true;
        	return true;
        }
        // As above, border checks return first, so cell indices below are never negative.
        coolisionIsCarPositionClamped = false;
        
		//now check the inner tiles for collisions 
		int cellXPos, cellYPos, tpx, tpy; //tile coords to check	
		//determine tiles to check
		int x1Tpos = xMin >> 9; 
        int x2Tpos = xMax >> 9; 
        int y1Tpos = yMin >> 9; 
        int y2Tpos = yMax >> 9;

		for (int j = y1Tpos; j <= y2Tpos; j++) {
			for (int i = x1Tpos; i <= x2Tpos; i++) {
				//check coll if really is
				tpx = Map.templatesPosX[i >> 4][j >> 4];
				tpy = Map.templatesPosY[i >> 4][j >> 4];
				if (Map.layerCollisionWalk.coll[tpx][tpy] != null)
					if (Map.layerCollisionWalk.coll[tpx][tpy][(i & 0xf)][(j & 0xf)] == true) {
							//transfer to global coordinates
							cellXPos = i << 9;
							cellYPos = j << 9;
							//collision cell AABPolygon
                            collisionBoundingBox.vertices[0].x = cellXPos + (512);
                            collisionBoundingBox.vertices[0].y = cellYPos + (512);
                            collisionBoundingBox.vertices[1].x = cellXPos;
                            collisionBoundingBox.vertices[1].y = cellYPos + (512);
                            collisionBoundingBox.vertices[2].x = cellXPos;
                            collisionBoundingBox.vertices[2].y = cellYPos;
                            collisionBoundingBox.vertices[3].x = cellXPos + (512);
                            collisionBoundingBox.vertices[3].y = cellYPos;
							if (Polygon.isCollide(car.boundingBox, collisionBoundingBox, car.proposedPositionXf - (cellXPos) , car.proposedPositionYf - (cellYPos))) {
								return true;
                            }
						}				
			}// cols loop
		}// rows loop	
		return false; 
	}//collisionTestCarVsEnvRealPos()
	
	/**
	 * Kills every valid enemy and citizen whose square overlaps the car's proposed box and counts
	 * the hits by kind. It walks only the zones near the proposed position, testing enemies and
	 * then citizens in each zone.
	 */
	private void collisionTestCarVsMobs(Car car) {
        //counters, flags
		collisionTestCarVsMobsCitizensHit ^= collisionTestCarVsMobsCitizensHit;
		collisionTestCarVsMobsEnemiesHit ^= collisionTestCarVsMobsEnemiesHit;
		collisionTestCarVsMobsCopsHit ^= collisionTestCarVsMobsCopsHit;
		
		spatialZonesCalcNear(car.proposedPositionXf, car.proposedPositionYf);
		// i is the y zone and j the x zone, matching the [x][y] layout of the grids.
		for (int i = spatialZoneNearY1; i <= spatialZoneNearY2; i++) {
			for (int j = spatialZoneNearX1; j <= spatialZoneNearX2; j++) {
				//enemies
				for (int k = spatialZonesEnemies[j][i].size() - 1; k >= 0 ; k--) {
					// Enemies that are inactive, hidden or in state 11 are skipped, as are
					// citizens that are hidden or in state 1.
					Enemy enemy = (Enemy) spatialZonesEnemies[j][i].elementAt(k);
					//check if mob is valid to consider
					if (enemy.isActive && enemy.isVisible && enemy.getState() != 11) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, enemy.positionXf, enemy.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (enemy.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (enemy.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - enemy.positionXf, car.proposedPositionYf - enemy.positionYf)) {
							// aiType 1 is counted in collisionTestCarVsMobsCopsHit; any other type
							// is counted as an enemy hit.
							if (enemy.enemyType.aiType == 1)
								collisionTestCarVsMobsCopsHit++;
							else
								collisionTestCarVsMobsEnemiesHit++;
							enemy.damageTake(1000); //instant death
						}
						}
					}			
				}//for			
				//citizens
				for (int m = spatialZonesCitizens[j][i].size() - 1; m >= 0 ; m--) {
					// A mob is treated as a 512-unit square centred on its position, 256 units
					// each way.
					Citizen c = (Citizen) spatialZonesCitizens[j][i].elementAt(m);
					//check if mob is valid to consider
					if (c.isVisible && c.getState() != 1) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, c.positionXf, c.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (c.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (c.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - c.positionXf, car.proposedPositionYf - c.positionYf)) {
							collisionTestCarVsMobsCitizensHit++;
							c.damageTake(1000); //instant death
						}
						}
					}			
				}//for				
			}//j
		}//i		
	}//collisionTestCarVsMobs()
	
	/**
	 * Uses the same zone walk and filters as collisionTestCarVsMobs but returns true on the first
	 * overlap and neither damages mobs nor counts hits. It still zeroes the three counters.
	 */
	private boolean collisionTestCarVsMobsAny(Car car) {
        //counters, flags
		collisionTestCarVsMobsCitizensHit ^= collisionTestCarVsMobsCitizensHit;
		collisionTestCarVsMobsEnemiesHit ^= collisionTestCarVsMobsEnemiesHit;
		collisionTestCarVsMobsCopsHit ^= collisionTestCarVsMobsCopsHit;
		
		spatialZonesCalcNear(car.proposedPositionXf, car.proposedPositionYf);
		for (int i = spatialZoneNearY1; i <= spatialZoneNearY2; i++) {
			for (int j = spatialZoneNearX1; j <= spatialZoneNearX2; j++) {
				//enemies
				for (int k = spatialZonesEnemies[j][i].size() - 1; k >= 0 ; k--) {
					Enemy enemy = (Enemy) spatialZonesEnemies[j][i].elementAt(k);
					//check if mob is valid to consider
					if (enemy.isActive && enemy.isVisible && enemy.getState() != 11) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, enemy.positionXf, enemy.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (enemy.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (enemy.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (enemy.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (enemy.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (enemy.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - enemy.positionXf, car.proposedPositionYf - enemy.positionYf)) {
							// Returns at once, so later mobs and zones are never examined.
							return true;
						}
						}
					}			
				}//for			
				//citizens
				for (int m = spatialZonesCitizens[j][i].size() - 1; m >= 0 ; m--) {
					Citizen c = (Citizen) spatialZonesCitizens[j][i].elementAt(m);
					//check if mob is valid to consider
					if (c.isVisible && c.getState() != 1) {
						//range test
						if (getRangeQ(car.proposedPositionXf, car.proposedPositionYf, c.positionXf, c.positionYf) <= 
							car.carType.boundingCircleRadiusQf + 1024) {
							//range test for mob collision
							collisionBoundingBox.vertices[0].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[0].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[1].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[1].y = (c.positionYf + 256);
		                    collisionBoundingBox.vertices[2].x = (c.positionXf - 256);
		                    collisionBoundingBox.vertices[2].y = (c.positionYf - 256);
		                    collisionBoundingBox.vertices[3].x = (c.positionXf + 256);
		                    collisionBoundingBox.vertices[3].y = (c.positionYf - 256);
		                    if (Polygon.isCollide(collisionBoundingBox, car.proposedBoundingBox, car.proposedPositionXf - c.positionXf, car.proposedPositionYf - c.positionYf)) {
							return true;
						}
						}
					}			
				}//for				
			}//j
		}//i	
		return false;
	}//collisionTestCarVsMobsAny()
	
	/**
	 * Returns true if a 512-unit square centred on the given point overlaps the current box of any
	 * car in the nearby zones. It uses the cars' current positions, not their proposed ones, and
	 * stops at the first overlap.
	 */
	private boolean collisionTestMobVsCars(int positionXf, int positionYf) {
		spatialZonesCalcNear(positionXf, positionYf);
		for (int i = spatialZoneNearY1; i <= spatialZoneNearY2; i++) {
			for (int j = spatialZoneNearX1; j <= spatialZoneNearX2; j++) {
				for (int k = 0; k < spatialZonesCars[j][i].size() ; k++) {
					Car car = (Car) spatialZonesCars[j][i].elementAt(k);
					if (getRangeQ(positionXf, positionYf, car.positionXf, car.positionYf) <=
						1024 + car.carType.boundingCircleRadiusQf) {
						collisionBoundingBox.vertices[0].x = (positionXf + 256);
	                    collisionBoundingBox.vertices[0].y = (positionYf + 256);
	                    collisionBoundingBox.vertices[1].x = (positionXf - 256);
	                    collisionBoundingBox.vertices[1].y = (positionYf + 256);
	                    collisionBoundingBox.vertices[2].x = (positionXf - 256);
	                    collisionBoundingBox.vertices[2].y = (positionYf - 256);
	                    collisionBoundingBox.vertices[3].x = (positionXf + 256);
	                    collisionBoundingBox.vertices[3].y = (positionYf - 256);
	                    // The mob square is the first polygon, and the offset is the car position
	                    // relative to the point, matching the car-versus-mob calls.
	                    if (Polygon.isCollide(collisionBoundingBox, car.boundingBox, car.positionXf - (positionXf), car.positionYf - (positionYf))) {
							return true;
                        }
					}
				}
			}
		}
		return false;		
	}
	
	/**
	 * Samples only the four corners of the 512-unit square around the point and returns true if
	 * any of them hits a blocked cell according to map.isColWalk.
	 */
	private boolean collisionTestMobVsEnv(int positionXf, int positionYf) {
		if (map.isColWalk(positionXf - 256, positionYf - 256) || map.isColWalk(positionXf + 256, positionYf - 256) ||
			map.isColWalk(positionXf - 256, positionYf + 256) || map.isColWalk(positionXf + 256, positionYf + 256))
			return true;
		return false;
	}
	
	
	
	private int collisionTestCarVsMobsCitizensHit;
	private int collisionTestCarVsMobsEnemiesHit;
	private int collisionTestCarVsMobsCopsHit;
	/**
	 * Scratch polygon shared by every test here; each test rebuilds its vertices right before
	 * calling Polygon.isCollide.
	 */
	private Polygon collisionBoundingBox;
	
	/**
	 * When false, crimeLevelSet leaves the level unchanged.
	 */
	private static boolean crimeLevelIsEnabled;
	/**
	 * Fixed-point crime value, kept alongside crimeLevelInt, the whole level from 0 to 4 that
	 * crimeLevelSet steps toward.
	 */
	private static int crimeLevelF;
	private static int crimeLevelInt;
	private static boolean crimeLevelIndicatorIsBlinking;
	
	/**
	 * Zeroes both crime values and stops the indicator blinking; it does not look at
	 * crimeLevelIsEnabled.
	 */
	private void crimeLevelReset() {
		crimeLevelF ^= crimeLevelF;
		crimeLevelInt ^= crimeLevelInt;
		crimeLevelIndicatorIsBlinking = false;
	}
	
	/**
	 * Moves the crime level to the requested whole level one step at a time, so every side effect
	 * of crimeLevelIncrease or crimeLevelDecrease runs for each step.
	 */
	private void crimeLevelSet(int level) {
		if (crimeLevelIsEnabled) {
			// Out-of-range requests are clamped, so 7 becomes 4 and -2 becomes 0.
			if (level < 0) level = 0;
			else if (level > 4) level = 4;
			// Each loop ends only if each call moves crimeLevelInt one level toward the target;
			// from level 1 a request of 7 steps up until crimeLevelInt reaches 4.
			if (level > crimeLevelInt) {
				while (level > crimeLevelInt) crimeLevelIncrease(1024, false);
			} else {
				while (level < crimeLevelInt) crimeLevelDecrease();
			}
		}
	}
	
}//class
