import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene
{	
	/**
	 * MIDlet instance for the game; all the state below is static or per-instance, and the paint
	 * and update methods read it directly rather than passing it around.
	 */
	private static MIDlet midlet;
	private static Player player;
	private static GameMap level;
	private static ImageSheet audio;
	
	private static AnimatedBar config;
	
	private static Image background;
	
	private TextSheet viewport;
	private ObjectRegistry entities;
	/**
	 * Top-level mode chosen in paint: 0 shows the intro screens picked by introState, 1 paints the
	 * play scene, 2 shows the screen picked by menuIndex.
	 */
	private static byte phase;
	private static byte state;
	
	private static long elapsedTime;
	
	private static int frameCounter;
	private static short fadeAmount;
	
	private static Camera camera;
	private static final byte CAMERA_TRACK_CHASE = 0;
	private static final byte CAMERA_TRACK_CAR = 1;
	private static final byte CAMERA_TRACK_JUMP = 2;
	/**
	 * Current camera tracking mode; setPhase copies the old value into prevPhase so the
	 * CAMERA_STATIC mode can hand control back when its hold ends.
	 */
	private static byte cameraMode;
	private static byte prevPhase;
	private static final byte CAMERA_STATIC = 4;
	
	private static Offset cache = new Offset();
	
	/**
	 * Current camera offset from the focus point, in 1/1024 fixed point; updateCamera eases it
	 * toward the target held in cellWidth and scrollOffsetY.
	 */
	private static int camX;
	private static int camY;
	
	private static int cellWidth;
	private static int scrollOffsetY;
	
	/**
	 * Minus half the screen size in world units, added to the camera position so the focus point
	 * lands mid-screen; fireDelay holds the vertical half.
	 */
	private static int viewOffsetX;
	private static int fireDelay;
	
	private static int focusX;
	private static int focusY;
	
	/**
	 * Hold time for CAMERA_STATIC, with goalX and cursorPos as its target offset; facingX and
	 * animFrame, when not negative, start a shake and activate regions as the hold ends.
	 */
	private static int delay;
	private static int goalX;
	private static int cursorPos;
	
	private static byte facingX;
	private static byte animFrame;
	
	/**
	 * Shake state: while paused is set, scrollX counts the time left and shakeX and scrollY hold
	 * the random jitter added to the camera.
	 */
	private boolean paused;
	private int scrollX;
	private int shakeX;
	private int scrollY;
	
	private Vector activeUnits;
	private Vector carObjects;
	
	private int[] buildCosts = {
		Platform.lookup(7),
		Platform.lookup(11),
		Platform.lookup(11),
		Platform.lookup(11)
	};
	
	private byte cheatIndex;
	private short cheatTimer;
	
	private static boolean chasing = false;
	private Animation[] animations;
	
	private int cursorX;
	private int cursorY;
	
	private static byte dir;
	
	private static int animIndex;
	private static int cameraExtent;
	private static int tickCount;
	private static int countdown;
	private static int menuIndex;
	
	private static int elapsedTicks;
	private static ImageSheet font;
	
	private static byte introState;
	private static byte menuState;
	private static byte textY;
	private static int baseLine;
	private static byte currentLevel;
	
	private boolean blink;
	private static int idleTicks;
	
	private static int spawnDelay;
	
	private static int aimTime;
	private static int anchorX;
	private static int anchorY;
	
	private static int cityHeight;
	/**
	 * Spatial grids indexed by 8-tile cell (coordinate >> 13): structures, units, projectiles and
	 * region indices; isPathClear and updateUnit scan only the cells gridMinX..gridMaxX by
	 * gridMinY..gridMaxY.
	 */
	private Vector[][] buildingCells;
	private Vector[][] cellBuckets;
	
	private Vector[][] airGrid;
	
	private Vector[][] gridTiles;
	private int gridMinX;
    
	private int gridMaxX;
    
	private int gridMinY;
    
	private int gridMaxY;
	
	private Region[] effectSprites;
	
	private byte savedState;
	
	private char[] glyphs;
	private char[] introTextB;
	private char[] introTextC;
	
	private ImageSheet errorScreen;
	
	public final void paint(Graphics canvas)
	{
		switch (phase)
		{
			case 0:
				switch (introState)
				{
					case 0:
						canvas.setColor(0);
						canvas.fillRect(0, 0, 240, 320);
						// Both frame indices are frameCounter cut to a byte, so they wrap every
						// 256 counts.
						textY = (byte)frameCounter;
						menuState = (byte)frameCounter;
						font.drawFrame(canvas, 18 + currentLevel, menuState, 120, baseLine, 0);
					break;
					
					case 1:
						canvas.setColor(0);
						canvas.fillRect(0, 0, 240, 320);
						textY = (byte)frameCounter;
						menuState = (byte)frameCounter;
						font.drawFrame(canvas, 18 + currentLevel, menuState, 120, 160, 0);
						font.drawFrame(canvas, currentLevel, textY, 120, 160, 0);
						viewport.drawText(canvas, 0 + currentLevel, 120, 280, 1);
						viewport.drawText(canvas, 18 + currentLevel, 120, 280 + GameController.fontSecondary.getHeight(), 1);
						
						// blink toggles the prompt line under the level text on and off.
						if (this.blink)
						{
							viewport.drawText(canvas, 37, 120, 280 + (GameController.fontSecondary.getHeight() << 1), 1);
						}
					break;
					
					case 2:
						canvas.setColor(0);
						canvas.fillRect(0, 0, 240, 320);
						textY = (byte)frameCounter;
						menuState = (byte)frameCounter;
						font.drawFrame(canvas, 18 + currentLevel, menuState, 120, baseLine, 0);
					break;
					
					case 3:
						canvas.setColor(0);
						canvas.fillRect(0, 0, 240, 320);
						
						if (background != null)
						{
							// Shift binds after subtraction, so this is (240 - width) / 2; a
							// 200-pixel-wide image starts at x 20, centred.
							canvas.drawImage(background, 240 - background.getWidth() >> 1, 320 - background.getHeight() >> 1, 0);
						}
						else
						{
							// no splash image: title text above the logo frame instead
							viewport.setFont(GameController.fontPrimary);
							// Places the title one font height plus half the logo frame plus 10
							// pixels above mid-screen, so the text sits just over the logo drawn
							// next.
							viewport.drawText(canvas, glyphs, 120, 160 - viewport.getFont().getHeight() - (errorScreen.getFrameHeight(0, 0) >> 1) - 10, 1);
							viewport.setFont(GameController.fontSecondary);
							errorScreen.drawFrame(canvas, 0, 0, 120, 160 - (errorScreen.getFrameHeight(0, 0) >> 1) - 10, 0);
						}
						
						viewport.setFont(GameController.fontPrimary);
						viewport.drawText(canvas, introTextB, 120, 160 + viewport.getFont().getHeight(), 1);
						viewport.drawText(canvas, introTextC, 120, 160 + (viewport.getFont().getHeight() << 1), 1);
						viewport.setFont(GameController.fontSecondary);
						viewport.drawText(canvas, 37, 120, 280, 1);
					break;
				}
			break;
			
			case 1:
				paintScene(canvas, state);
			break;
			
			case 2:
				// Menu screens: 1 repaints the scene frozen in savedState under fade bars, 0 draws
				// the scene and a frame over it, 2 draws a black page with its entities and soft
				// keys.
				switch (menuIndex)
				{
					case 1:
						paintScene(canvas, savedState);
						drawFadeBars(canvas);
					break;
					
					case 0:
						drawScene(canvas);
						paintFrame(canvas);
					break;
					
					case 2:
						canvas.setColor(0);
						canvas.fillRect(0, 0, 240, 320);
						viewport.drawText(canvas, 88, 120, 80, 1);
						entities.paint(canvas);
						GameController.getSoftKeys().paint(canvas, 0, 1);
					break;
				}
			break;
		}
	}
	
	private void resetCamera()
	{
	    (camera = new Camera(0, 0)).setBounds(0, ((GameMap.maxX - GameMap.minX) << 10) + 1023 - GameMap.marginX, 0, GameMap.height - ((320 << 10) / GameMap.scrollOffset) - GameMap.marginY);
	    
	    // Half the screen width in world units, negated; were scale 2048, 240 << 10 / 2048 is 120,
	    // halved to 60, giving -60.
	    viewOffsetX = -((240 << 10) / GameMap.scale >> 1);
	    fireDelay = -((320 << 10) / GameMap.scrollOffset >> 1);
	    
	    int j = 0;
	    
	    Tile tile;
	    // Scans type-6 objects until one has a zero first parameter; if one is found the starting
	    // offset points from the player to that tile, so the view opens looking at it.
	    do
	    {
	      tile = GameMap.objects.get(6, j++);
	    } while ((tile != null) && (tile.params[0] != 0));
	    
	    if (tile != null)
	    {
	      camX = (tile.col << 10) - player.x;
	      camY = (tile.row << 10) - player.y;
	    }
	    
	    // Switches to chase tracking; the mode that was current is kept in prevPhase.
	    setPhase((byte)0);
	    updateViewBounds();
	    // Recompute the view bounds and visible set at once so the first paint after a reset
	    // already matches the new camera.
	    collectVisible();
	}
	
	private static void setPhase(byte newPhase)
	{
	    prevPhase = cameraMode;
	    cameraMode = newPhase;
	}
	
	private void startShake(int duration)
	{
	    paused = true;
	    scrollX = duration;
	}
	
	private void updateCamera(int elapsed)
	{
	    if (countdown > 0) {
	      countdown -= elapsed;
	    }
		switch (cameraMode)
	    {
	      	case CAMERA_TRACK_CHASE:
	        	focusX = player.x;
	        	focusY = player.y;
	        	
	        	// The target offset leads the player in the facing direction; the lead is longer
	        	// (3072 rather than 1024 vertically, 2048 rather than 1024 horizontally) when the
	        	// other axis component is zero.
	        	switch (player.facing)
	        	{
		        	case 3:
		          		cellWidth = 0;
		              	scrollOffsetY = player.dirX == 0 ? 3072 : 1024;
		            break;
		              
		          	case 2:
		            	cellWidth = 0;
		            	scrollOffsetY = player.dirX == 0 ? -3072 : -1024;
		            break;
		              
		          	case 0:
		            	cellWidth = player.dirY == 0 ? -2048 : -1024;
		            	scrollOffsetY = 0;
		            break;
		              
		          	case 1:
		            	cellWidth = player.dirY == 0 ? 2048 : 1024;
		            	scrollOffsetY = 0;
		            break;
	        	}
		        break;
	      
	        case CAMERA_TRACK_CAR:
	        	// look ahead along the vehicle's heading, scaled by its speed
	        	cache.setRotated(Blocker.forward, player.vehicle.heading);
	        	cache.scale(player.vehicle.speed);
	        	// Look-ahead is the heading vector scaled by speed, then by the per-axis Assets
	        	// factors in 1/1024 fixed point.
	        	cellWidth = cache.x * Assets.lookAheadX >> 10;
	        	scrollOffsetY = cache.y * Assets.lookAheadY >> 10;
	        	focusX = player.vehicle.x;
	        	focusY = player.vehicle.y;
	        break;
	      
	     	case CAMERA_TRACK_JUMP:
	        	focusX = anchorX;
	        	focusY = anchorY;
	       	break;
	      
	     	case CAMERA_STATIC:
	        	cellWidth = goalX;
	        	scrollOffsetY = cursorPos;
	        	
	        	// The hold timer only runs once the eased offset has reached the goal exactly.
	        	if ((camX == cellWidth) && (camY == scrollOffsetY))
	        	{
		          	if (delay > 0)
		          	{
		            	delay -= elapsed;
		          	}
		          	else
		          	{
		            	// XOR with itself zeroes both targets, so the camera eases back onto the
		            	// focus after returning to the previous mode.
		            	cellWidth ^= cellWidth;
		            	scrollOffsetY ^= scrollOffsetY;
		            
		            	setPhase(prevPhase);
		            	
		            	if (facingX >= 0)
		            	{
		            		startShake(facingX);
		            	}
		            
		            	if (animFrame >= 0)
		            	{
		            		activateRegionsBySpawn(animFrame);
		            	}
		          }
	       	 }
	        break;
	    }
	    
	    if (paused)
	    {
	    	if (scrollX > 0)
	    	{
	          	// Fresh jitter of up to 384 units on each axis on every update while shake time
	          	// remains; once it runs out the jitter is cleared and shaking stops.
	          	shakeX = ResourceChecker.random(-384, 384);
	          	scrollY = ResourceChecker.random(-384, 384);
	          	scrollX -= elapsed;
	        }
	        else
	        {
	          	shakeX = (scrollY = 0);
	          	paused = false;
	        }
	    }
	    
	    // ease the offset toward its target, moving at least one margin step per update
	    int i1;
	    if (camX != cellWidth)
	    {
	    	// Step is 80/1024 of the gap, raised to at least the margin and clamped so it never
	    	// overshoots; a gap of 10240 gives 800. Because the shift floors, a positive gap under
	    	// 13 gives 0 and snaps, while a gap of -5 still gives -1 and takes a full margin step.
	    	if ((i1 = 80 * (cellWidth - camX) >> 10) != 0)
	    	{
	    		if (i1 > 0)
		        {
		        	if (i1 < GameMap.marginX)
		            {
		            	i1 = GameMap.marginX;
		            }
		          	camX = camX + i1 > cellWidth ? cellWidth : camX + i1;
		        }
	          	else
	          	{
	            	if (i1 > -GameMap.marginX)
	              	{
	            		i1 = -GameMap.marginX;
	              	}
	            	camX = camX + i1 < cellWidth ? cellWidth : camX + i1;
	          	}
	        }
	        else
	        {
	        	camX = cellWidth;
	        }
	    }
	    
	    if (camY != scrollOffsetY)
	    {
	    	if ((i1 = 80 * (scrollOffsetY - camY) >> 10) != 0)
	    	{
	    		if (i1 > 0)
		        {
	        		if (i1 < GameMap.marginY)
	        		{
	        			i1 = GameMap.marginY;
	        		}
	          		camY = camY + i1 > scrollOffsetY ? scrollOffsetY : camY + i1;
		        }
	        	else
	        	{
	            	if (i1 > -GameMap.marginY)
	            	{
	            		i1 = -GameMap.marginY;
	            	}
	            	camY = camY + i1 < scrollOffsetY ? scrollOffsetY : camY + i1;
	        	}
	        }
	        else
	        {
	        	camY = scrollOffsetY;
	        }
	    }
	    
	    // Final camera position is focus plus eased offset plus centring plus shake, so shake
	    // never disturbs the eased offset itself.
	    camera.moveTo(focusX + camX + viewOffsetX + shakeX, focusY + camY + fireDelay + scrollY);
	    
	    updateViewBounds();
	    collectVisible();
	}
	
	private void updateUnit(Blocker blocker, int ticks)
	{
	    blocker.update(ticks);
	    
	    // A unit that leaves the map goes to state -3, which refreshUnitIndex turns into a reset
	    // to its spawn point.
	    if ((blocker.worldX < 0) || (blocker.worldX >= GameMap.width) || (blocker.worldY < 0) || (blocker.worldY >= GameMap.height))
	    {
	      	blocker.setState((byte)-3);
	      	return;
	    }
	    
	    if (!isPathClear(blocker)) {
	      	blocker.setState((byte)6);
	    }
	    
	    // i2 and i3 are tile coordinates and i4 and i5 the 8-tile cell holding them, used to look
	    // up the candidate regions.
	    int i1 = 0;
	    int i2 = blocker.position.x >> 10;
	    int i3 = blocker.position.y >> 10;
	    int i4 = blocker.position.x >> 13;
	    int i5 = blocker.position.y >> 13;
	    
	    short s2 = -1;
	    boolean found = false;
	    
	    while (i1 < gridTiles[i4][i5].size())
	    {
	    	s2 = ((Short)gridTiles[i4][i5].elementAt(i1)).shortValue();
	    	Region sprite;
	    	if ((i2 >= (sprite = effectSprites[s2]).x1) && (i2 <= sprite.x2) && (i3 >= sprite.y1) && (i3 <= sprite.y2))
	    	{
	    		// Only on entering a new region is its kind checked: directions 0 and 1 accept
	    		// kinds 0 and 1, the others accept 4 and 5, and any other kind sets state 7.
	    		if (s2 != blocker.lastRegion)
	    		{
	    			if ((blocker.direction == 0) || (blocker.direction == 1))
	    			{
	    				if ((sprite.kind != 1) && (sprite.kind != 0)) {
	    				  blocker.setState((byte)7);
	    				}
	    			}
	    			else if ((sprite.kind != 5) && (sprite.kind != 4)) {
	    			  blocker.setState((byte)7);
	    			}
	    		}
	    		found = true;
	    		break;
	    	}
	    	i1++;
	    }
	    
	    // lastRegion is -1 when the unit is in no region, so re-entering any region counts as new.
	    if (found) {
	      blocker.lastRegion = s2;
	    } else {
	      blocker.lastRegion = -1;
	    }
	    int i6 = blocker.worldX >> 13;
	    int i7 = blocker.worldY >> 13;
	    
	    if (GameMap.tiles.cells[i6][i7] != null) {
	      for (int i8 = GameMap.tiles.cells[i6][i7].length - 1; i8 >= 0; i8--)
	      {
	        Tile tile;
	        if ((tile = GameMap.tiles.cells[i6][i7][i8]).kind == 2)
	        {
	          // Centre of the tile in fixed point: tile index within the cell plus the cell base,
	          // shifted by 10, plus half a tile.
	          int i9 = 512 + (tile.col + (i6 << 3) << 10);
	          int i10 = 512 + (tile.row + (i7 << 3) << 10);
	          int distSq;
	          if ((distSq = distanceSquared(blocker.worldX, blocker.worldY, i9, i10)) <= 2304)
	          {
	            // A turn is chosen once per junction tile; lastTile stops a repeat choice while
	            // the unit stays in range.
	            if (tile != blocker.lastTile)
	            {
	              blocker.lastTile = tile;
	              final Tile t = tile;
	              final Blocker bs = blocker;
	              
	              byte bit = 0;
	              if (bs.turnBias != -1) {
	                // Shift binds after subtraction, so a bias of 3 gives bit 1 and a bias of 0
	                // gives bit 8, passed with the tile's legal turn mask to chooseTurn.
	                bit = (byte)(1 << 3 - bs.turnBias);
	              }
	              final byte legalTurns = (byte)t.params[0];
	              byte newDir = Angles.chooseTurn(legalTurns, bit);
	              if (newDir != bs.direction)
	              {
	                // When the new direction crosses the old axis, turnBias records a value tied
	                // to the direction being left, from 2 giving 3 and from 0 giving 1, so the
	                // next junction's choice can depend on it; going straight clears it to -1.
	                switch (newDir)
	                {
	                  case 0: 
	                  case 1: 
	                    if (bs.direction == 2) {
	                      bs.turnBias = 3;
	                    } else if (bs.direction == 3) {
	                      bs.turnBias = 2;
	                    } else {
	                      bs.turnBias = -1;
	                    }
	                    break;
	                  case 2: 
	                  case 3:
	                    if (bs.direction == 0) {
	                      bs.turnBias = 1;
	                    } else if (bs.direction == 1) {
	                      bs.turnBias = 0;
	                    } else {
	                      bs.turnBias = -1;
	                    }
	                    break;
	                }
	              } else {
	                bs.turnBias = -1;
	              }
	              bs.nextDirection = newDir;
	              
	              switch (bs.nextDirection)
	              {
	                // Target angles use a full turn of 368640: direction 3 is 0, 0 a quarter, 2 a
	                // half and 1 three quarters.
	                case 0: 
	                  bs.targetAngle = 92160;
	                  break;
	                case 1: 
	                  bs.targetAngle = 276480;
	                  break;
	                case 2: 
	                  bs.targetAngle = 184320;
	                  break;
	                case 3: 
	                  bs.targetAngle = 0;
	              }
	              bs.setState((byte)4);
	              
	              // keep the current angle within half a turn of the target
	              if (bs.angle - bs.targetAngle >= 184320) {
	                bs.angle -= 368640;
	              }
	              else if (bs.targetAngle - bs.angle > 184320) {
	                bs.angle += 368640;
	              }
	            }
	            return;
	          }
	        }
	      }
	      // Reached only when the cell has tiles but none in range; with no tile list for the cell
	      // lastTile keeps its value.
	      blocker.lastTile = null;
	    }
	}
	
	private boolean isPathClear(Blocker blocker)
	{
	  // The radii are compared with squared distances, so avoidRadius and spacingRadius are held
	  // already squared.
	  if (distanceSquared(blocker.position.x, blocker.position.y, player.x, player.y) <= blocker.unitType.avoidRadius) {
	    return false;
	  }
	  int radius = blocker.unitType.avoidRadius;
	  // Sets the grid cell range around the unit that the loops below scan.
	  updateCellRange(blocker.position.x, blocker.position.y);
	  for (int cellY = gridMinY; cellY <= gridMaxY; cellY++) {
	    for (int cellX = gridMinX; cellX <= gridMaxX; cellX++)
	    {
	      for (int j = cellBuckets[cellX][cellY].size() - 1; j >= 0; j--)
	      {
	        Blocker unit;
	        // Other units are tested against their own spacingRadius, while projectiles and
	        // structures use this unit's avoidRadius; any single hit makes the path blocked.
	        if (((unit = (Blocker)cellBuckets[cellX][cellY].elementAt(j)) != blocker) && (distanceSquared(blocker.position.x, blocker.position.y, unit.worldX, unit.worldY) <= unit.unitType.spacingRadius)) {
	          return false;
	        }
	      }
	      for (int k = airGrid[cellX][cellY].size() - 1; k >= 0; k--)
	      {
	        Projectile proj;
	        if (distanceSquared(blocker.position.x, blocker.position.y, (proj = (Projectile)airGrid[cellX][cellY].elementAt(k)).x, proj.y) <= radius) {
	          return false;
	        }
	      }
	      for (int i = buildingCells[cellX][cellY].size() - 1; i >= 0; i--)
	      {
	        Structure bound;
	        if (distanceSquared(blocker.position.x, blocker.position.y, (bound = (Structure)buildingCells[cellX][cellY].elementAt(i)).x, bound.y) <= radius) {
	          return false;
	        }
	      }
	    }
	  }
	  return true;
	}
	
	private static void applyRecoil(Blocker unitA, Blocker unitB)
	{try
	{
	    // The struck unit goes to state 9 unless it is in state 5.
	    if (unitB.getState() != 5) {
	      unitB.setState((byte)9);
	    }
	    Offset deltaV;
	    (deltaV = new Offset(-CollisionTester.normal.x, -CollisionTester.normal.y)).normalize();
	    Offset contactPoint = new Offset();
	    if (CollisionTester.contactCount == 2)
	    {
	      contactPoint.x = (CollisionTester.contacts[0].x + CollisionTester.contacts[1].x >> 1);
	      contactPoint.y = (CollisionTester.contacts[0].y + CollisionTester.contacts[1].y >> 1);
	    }
	    else
	    {
	      contactPoint.x = CollisionTester.contacts[0].x;
	      contactPoint.y = CollisionTester.contacts[0].y;
	    }
	    contactPoint.x -= unitB.worldX;
	    contactPoint.y -= unitB.worldY;
	    unitB.impulseX -= CollisionTester.normal.x;
	    unitB.impulseY -= CollisionTester.normal.y;
	    unitB.applyImpulse(contactPoint, deltaV, unitA.getMass() >> 1);
	}
	catch (Exception localException) {}
	}
	
	private static void turnTowards(Blocker blocker, int x, int y)
	{
		byte bestIndex = 0;
	    // Finds which of the four bounding corners lies nearest the point, which decides the side
	    // of the push and the sign of the spin.
	    int bestDist = distanceSquared(x, y, blocker.bounds.corners[0].x, blocker.bounds.corners[0].y);
	    
	    for (int i3 = 1; i3 < 4; i3++)
	    {
	    	int dist;
	    	if ((dist = distanceSquared(x, y, blocker.bounds.corners[i3].x, blocker.bounds.corners[i3].y)) < bestDist)
	    	{
	    		bestIndex = (byte)i3;
	    		bestDist = dist; }
	    }
	    // Spin size comes from half the mass in fixed point divided by 1536, turned into an angle.
	    int turn = MathUtil.toAngle((blocker.getMass() >> 1 << 10) / 1536);
	    
	    Offset position = new Offset();
	    // Corners 0 and 3 push a quarter turn one way, corners 1 and 2 the other; corners 3 and 1
	    // also reverse the spin.
	    if ((bestIndex == 0) || (bestIndex == 3))
	    {
	      position.setRotated(Blocker.forward, blocker.rotation + 92160);
	      if (bestIndex == 3) {
	        turn = -turn;
	      }
	    }
	    else
	    {
	      position.setRotated(Blocker.forward, blocker.rotation - 92160);
	      if (bestIndex == 1) {
	        turn = -turn;
	      }
	    }
	    position.scale(blocker.getMass() >> 1);
	    
	    blocker.velocity.x += position.x;
	    blocker.velocity.y += position.y;
	    
	    // After adding the push, velocity is projected onto the push direction, so only its
	    // sideways part remains.
	    blocker.velocity.project(position);
	    
	    blocker.turnSign = (-blocker.turnSign);
	    blocker.spin += turn;
	}
	
	private void checkSpawn()
	{
		// Impacts under a speed of 2000 in either direction do nothing; damage is speed times 30
		// over toughness, so speed 3000 at toughness 45 deals 2000.
		if (MathUtil.abs(player.vehicle.speed) >= 2000)
	    {
	      int i1 = MathUtil.abs(player.vehicle.speed) * 30 / player.vehicle.type.toughness;
	      
	      // Debris at the first hit point uses the signed speed, so only forward impacts of 4000
	      // or more spawn it.
	      if (player.vehicle.speed >= 4000)
	      {
	        int a1 = CollisionTester.hitPoints[0].x;
	        int b1 = CollisionTester.hitPoints[0].y;
	        addEntity(a1, b1, (byte)4);
	        addEntity(a1, b1, (byte)5);
	      }
	      
	      if (!chasing) {
	        if (player.hit(i1))
	        {
	          player.vehicle.wreck();
	          // 16777215 is 0xFFFFFF, a white flash; a wreck also scores the vehicle's value
	          // shifted down by 10, plays sound 12 and shakes for 500.
	          setFlashColor(16777215);
	          addScore((short)(player.vehicle.scoreValue >> 10));
	          
	          playSoundEffect((byte)12);
	          
	          startShake(500);
	        }
	        else
	        {
	          player.vehicle.scrape();
	        }
	        
	        // Each smoke emitter is created at most once, since its field stays set after the
	        // first hit below the threshold.
	        if (player.vehicle.health <= player.vehicle.type.smokeThreshold)
	        {
	          if (player.vehicle.smokeLeft == null) {
	            player.vehicle.smokeLeft = addEntity(player.vehicle.smokePointLeft.x, player.vehicle.smokePointLeft.y, (byte)1);
	          }
	          if (player.vehicle.smokeRight == null) {
	            player.vehicle.smokeRight = addEntity(player.vehicle.smokePointRight.x, player.vehicle.smokePointRight.y, (byte)1);
	          }
	        }
	      }
	    }
	}
	
	private void addScore(short points)
	{
		// Adds an entity of kind 6 and a kind-2 Formation holding the points, both at the player's
		// position.
		addEntity(player.x, player.y, (byte)6);
	    Formation formation;
	    (formation = addEntity(player.x, player.y, (byte)2)).setValue(points);
	}
	
	private void refreshUnitIndex(Blocker blocker)
	{
	  if (blocker.getState() < 0)
	  {
	    // State -2 drops the unit from its bucket and the active list for good.
	    if (blocker.getState() == -2)
	    {
	    	cellBuckets[blocker.cellX][blocker.cellY].removeElement(blocker);
	      	activeUnits.removeElement(blocker);
	      
	    }
	    else if (blocker.getState() == -3)
	    {
	      cellBuckets[blocker.cellX][blocker.cellY].removeElement(blocker);
	      activeUnits.removeElement(blocker);
	      
	      // reset the unit to its spawn point and park it in the reserve list
	      blocker.health = blocker.unitType.maxHealth;
	      blocker.prevX = blocker.worldX = blocker.spawnX;
	      blocker.prevY = blocker.worldY = blocker.spawnY;
	      blocker.leftEffect = null;
	      blocker.rightEffect = null;
	      blocker.face(blocker.spawnDirection);
	      blocker.targetAngle = blocker.angle = blocker.initialAngle();
	      blocker.resetMovement();
	      blocker.resetPhysics();
	      blocker.resetAnimation();
	      blocker.resetTargets();
	      blocker.resetPath();
	      blocker.setState(blocker.initialState);
	      blocker.lastTile = null;
	      
	      carObjects.addElement(blocker);
	    }
	  }
	  else
	  {
	    int oldT = blocker.cellX;
	    int oldU = blocker.cellY;
	    
	    // Live units only move between buckets when updateCell reports a different cell, keeping
	    // each unit in exactly the bucket of its current cell.
	    blocker.updateCell();
	    
	    if ((oldT != blocker.cellX) || (oldU != blocker.cellY))
	    {
	      cellBuckets[blocker.cellX][blocker.cellY].addElement(blocker);
	      cellBuckets[oldT][oldU].removeElement(blocker);
	    }
	  }
	}
	
	private static Sprite[] createSlots(int count)
	{
	    Sprite[] sprites = new Sprite[count];
	    
	    for (int i = 0; i < count; i++)
	    {
	      sprites[i] = null;
	    }
	    int i = 0;
	    
	    Tile tile;
	    // Makes one Sprite per distinct first parameter among type-4 objects; slots no object
	    // names stay null, and each index must be below count.
	    while ((tile = GameMap.objects.get(4, i++)) != null)
	    {
	      if (sprites[tile.params[0]] == null) {
	        sprites[tile.params[0]] = new Sprite();
	      }
	    }
	    return sprites;
	}
}
