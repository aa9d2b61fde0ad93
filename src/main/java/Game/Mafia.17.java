/*
 * Runs the player's per-frame control and weapon state machine, the rain overlay, the black-bar
 * roller transition, saving and loading of progress, and level-specific scenario reactions to
 * enemy damage, kills and crime-level drops. Each frame playerUpdate advances the player's timers,
 * resolves timed state changes, and only then reads input through playerControl, which calls one
 * of the move helpers. Rain fields are filled by rainInit, advanced by rainUpdate and shifted
 * against camera movement in rainPaint. The scenario handlers share levelCurrent and
 * scenarioProgressCounter, and fire hotspot triggers when counted enemies run out or health
 * thresholds are crossed.
 */
package Game;
import TorbeRix.C;

import ZenvoRa.Camera;

import WelbeLia.Mat;
import WelbeLia.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Mafia implements Game_2 {
	private static Player2 player;

	private static byte inGameState;
	/**
	 * Saved game state that the level-14 kill handler writes straight back into inGameState.
	 */
	private static byte inGameStatePrevious;

	private static Camera camera;
	
	private Vector cars;
	private Conversation[] conversation;
	private static int crimeLevelInt;
	private EnemyType[] enemyTypes;
	private static byte levelCurrent;
	
	private static boolean rainVisible;
	/**
	 * The three rain arrays are parallel and indexed by drop; they exist only after rainInit, and
	 * rainHeight counts down the fall left for each drop.
	 */
	private int[] rainPositionX;
	private int[] rainPositionY;
	private int[] rainHeight;
	/**
	 * Camera position at the last rain paint, kept so the next paint can shift every drop by the
	 * camera's movement since then.
	 */
	private static int rainUpLeftCornerCurrentXf;
	private static int rainUpLeftCornerCurrentYf;

	/**
	 * Height in pixels of each black roller bar, kept between 0 and 60.
	 */
	private static int rollerDifferenceCurrent;
	private static boolean rollerDirectionUp;
	private static byte rollerNextState;
	
	/**
	 * Per-level progress step used by the scenario handlers to fire each trigger once and in
	 * order; level 3 sets it to 1 on the last type-13 kill, and level 13 moves it from 0 to 2
	 * through damage thresholds.
	 */
	private byte scenarioProgressCounter;
	
	private Shop[] shops;
	
	/**
	 * Weapon restored when the last type-22 enemy in level 14 is killed.
	 */
	private static byte sniperPlayerPreviousWeapon;
	
	private boolean[] tutorialMessages;
    
    // Move player left with collision checks
    private void playerMoveLeft(int deltaTime) {
        player.speedCurrentYf = 0; 
        player.speedCurrentXf = -player.speedXf;
        player.setDirection((byte)0);    
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentXf * deltaTime;
        // The left edge sits a quarter tile (256 of 1024 units) left of the player's position, so
        // the step is refused before that edge would go below 0.
        if(((player.positionXf-256) + change) < 0) {
            player.stateChange((byte)0);
        } else {
            // The player enters the walking state only when playerChangePosition reports that the
            // move happened; otherwise the player goes idle and item and hotspot checks are
            // skipped.
            if(playerChangePosition(change, 0)) {
                player.stateChange((byte)2);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange((byte)0);
            }
        }
    }
    
    // Move player right with collision/bounds checks
    private void playerMoveRight(int deltaTime) {
        player.speedCurrentYf = 0;
        player.speedCurrentXf = player.speedXf;
        player.setDirection((byte)1);
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentXf * deltaTime;
        // The right edge is a quarter tile to the right and must stay below the map width in the
        // same fixed-point units.
        if(((player.positionXf+256) + change) >= Map.widthTotalF) {
            player.stateChange((byte)0);
        } else {
            if(playerChangePosition(change, 0)) {
                player.stateChange((byte)2);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange((byte)0);
            }
        }
    }
    
    // Move player up with collision checks and position clamp
    private void playerMoveUp(int deltaTime) {
        player.speedCurrentXf = 0;
        player.speedCurrentYf = -player.speedYf;
        player.setDirection((byte)2);
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentYf * deltaTime;
        // The top limit is 1536 units, one and a half tiles, so the upper edge can never enter the
        // top row and a half of the map.
        if(((player.positionYf-256) + change) < 1536) {
            player.stateChange((byte)0);
        } else {
            if(playerChangePosition(0, change)) {
                player.stateChange((byte)2);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange((byte)0);
            }
            
        }
    }
    
    // Move player down with collision and bounds checks
    private void playerMoveDown(int deltaTime) {
        player.speedCurrentXf = 0;
        player.speedCurrentYf = player.speedYf;
        player.setDirection((byte)3);
        player.crosshairCalculateDestinationAngle();
        int change = player.speedCurrentYf * deltaTime;
        // The bottom edge is a quarter tile below the player and must stay below the map height in
        // fixed-point units.
        if(((player.positionYf+256) + change) >= Map.heightTotalF) {
            player.stateChange((byte)0);
        } else {
            if(playerChangePosition(0, change)) {
                player.stateChange((byte)2);
                playerItemsTest();
                playerHotSpotTest();
            } else {
                player.stateChange((byte)0);
            }
        }
    }
    
    /**
     * Speeds are cleared first, so on a frame with no movement key the player does not drift. The
     * else-if chain handles only one action per frame, in priority order: fire, weapon swap, the
     * four directions, vehicle, shop.
     */
    private void playerControl(int deltaTime) {
        player.speedCurrentXf = 0;
        player.speedCurrentYf = 0;
        if(C.getAction(16)) {
            C.keyClear();
            // Firing starts only from idle (0), state 1 or holding out a weapon (6), so a press
            // during reloads or swaps is dropped. The burst counter is reset first because state 5
            // compares it with the weapon's burst length.
            if((player.getState() == 0) || (player.getState() == 1) || (player.getState() == 6)) {
                player.weaponBulletsShooted = 0;
                player.shoot();
            }
        } else if(C.getAction(64) && !player.weaponChangeBlocked) {
            C.keyClear();
            player.weaponSwapNext();
            // A weapon already held out (state 6) goes through hiding (8) first; from other states
            // the swap goes straight to the hidden stage (9), which equips weaponNext.
            if(player.getState() == 6) {
                player.stateChange((byte) 8);
            } else {
                player.stateChange((byte) 9);
            }
		} else if (C.getAction(4))                 
			playerMoveLeft(deltaTime);
		else if (C.getAction(8))
			playerMoveRight(deltaTime);
		else if (C.getAction(1))
			playerMoveUp(deltaTime);
		else if (C.getAction(2))
			playerMoveDown(deltaTime);
		else if (C.getAction(4096)) {
			if(player.car != null) { //only vehicle in range
				C.keyClear(); //consume key
				playerCarEnter(false);
			}
		} else if(C.getAction(1024)) {
		    C.keyClear();
		    shopInit(0);
		}            
		else if (player.getState() == 2) //stop walking when no key is pressed
			player.stateChange((byte)0);
    }
    
    // Update the player's movement state and actions
    private void playerUpdate(int deltaTime) {
        // The flag is cleared every frame, and the states below that call controlBlock set it
        // again. Input is therefore read only on frames where the current state allows it.
        player.controlIsBlocked = false;
        player.update(deltaTime); //update character (animations, time in state, delayed actions)
        playerCarTargetHandler(); //determine if nearby vehicle can be used        
        switch(player.getState()) {        
        case 0: //player idle
            // After a long enough idle, a firearm that is not full and still has reserve ammo
            // reloads. In weaponInfo, index 0 is the loaded count, 1 its limit and 2 the reserve.
            // Weapon 0 never reloads.
            if(player.stateTime > player.stateTimeReloadAfterIdle)  {
                if((player.weapon != 0) && (player.weaponInfo[player.weapon][0] < player.weaponInfo[player.weapon][1]) && (player.weaponInfo[player.weapon][2] > 0)) {
                    player.stateChange((byte) 11); //reload weapon
                } else {
                    player.stateChange((byte) 1);
                }
            }
            break;
        case 3: //prepare weapon for shoot
            if(player.stateTime > player.stateTimePrepareToShot)
                player.stateChange((byte) 4);
            player.controlBlock(); 
            break;
        case 4: //shooting
            playerShotProcess();
            player.controlBlock(); //block control
            break;
        case 5: //after shooting
            // Index 8 is the pause between shots and index 7 the shots per burst. For example,
            // with 3 shots per burst the player alternates states 4 and 5 until three have been
            // fired, then holds out the weapon.
            if(player.stateTime > player.weaponInfo[player.weapon][8]) {
                player.stateTime ^= player.stateTime; //clear timer
                if(player.weaponBulletsShooted < player.weaponInfo[player.weapon][7])
                    player.stateChange((byte) 4); //continue shooting
                else
                    player.stateChange((byte) 6); //stop shooting and hold out weapon
            }
            break;
        case 6: //holding out weapon
            if(player.stateTime > player.stateTimeHoldingOutWeapon) {
                if((player.weapon != 0) && (player.weaponInfo[player.weapon][0] < player.weaponInfo[player.weapon][1]) && (player.weaponInfo[player.weapon][2] > 0))
                    player.stateChange((byte) 11); //reload weapon
                else
                    player.stateChange((byte) 1);
            }
            break;
        case 7: //weapon reload
            // Each reload interval (index 6) moves one round from the reserve into the weapon, and
            // the consumed time is taken off stateTime so leftover time carries over. Example:
            // stateTime 250, interval 100, 5 of 8 loaded, 10 in reserve gives two rounds, leaving
            // 7 loaded, 8 in reserve and stateTime 50.
            if(player.weaponInfo[player.weapon][2] > 0) {
                while(player.stateTime > player.weaponInfo[player.weapon][6]) {
                    if((player.weaponInfo[player.weapon][2] > 0) && (player.weaponInfo[player.weapon][0] < player.weaponInfo[player.weapon][1])) {
                        player.weaponInfo[player.weapon][0]++;
                        player.weaponInfo[player.weapon][2]--;
                        player.stateTime -= (long)player.weaponInfo[player.weapon][6];
                    } else
                        player.stateChange((byte) 8); //hide weapon
                }
                break;
            }
            // With no reserve left, an empty weapon is swapped for weaponSwapBest's pick before
            // hiding.
            if(player.weaponInfo[player.weapon][0] == 0)
                player.weaponSwapBest();
            player.stateChange((byte) 8); //hide weapon
            break;
        case 8: //hiding weapon            
            if(player.stateTime > player.stateTimeHidingWeapon) {                
                if(player.weapon != player.weaponNext)
                    player.stateChange((byte) 9);
                else
                    player.stateChange((byte) 0);
            }            
            player.controlBlock();
            break;
        case 9: //weapon hidden, next weapon equipping
            if(player.stateTime > player.stateTimeHiddenWeaponOnSwap) {
                // The weapon actually changes only here, after the hidden delay. Switching to
                // weapon 0 also drops the current target.
                player.weapon = player.weaponNext;
                if(player.weaponNext == 0)
                    player.setTarget(null);
                player.stateChange((byte) 10);
            }
            player.controlBlock();
            break;
        case 10: //bringing new weapon up
            if(player.stateTime > player.stateTimeShowingWeapon) {
                player.stateChange((byte) 6);
            }
            break;
        case 11: //static reload - start
            if(player.stateTime > player.stateTimeShowingWeapon) {
                player.stateChange((byte) 7);
            }
            break;
        case 12:
            if(player.stateTime > player.stateTimeDeath) {
                inGameSetState((byte) 12);
            }
            player.controlBlock();
            break;
        }
        // Input runs after the state machine, so a state change made this frame already decides
        // whether control is blocked.
        if(!player.controlIsBlocked)
            playerControl(deltaTime);
        playerTargetHandler();
        
        player.crosshairUpdate(deltaTime);
    }
    
    // Determine which portraits are used in dialogues/shops and initialize flags
    private boolean[] portraitsDetermineAppearance() {
        // Only two portrait slots exist, so every portrait id used by a conversation or shop must
        // be 0 or 1. A negative id means no portrait and is skipped.
        boolean[] portraitUsed = new boolean[2];
        for(int i = 0; i < 2; i++) {
            portraitUsed[i] = false;
        }
        for(int dlg_id = 0; dlg_id < conversation.length; dlg_id++) {
            if(conversation[dlg_id].portraitId != null) {
                for(int portId = 0; portId < conversation[dlg_id].portraitId.length; portId++) {
                    if(conversation[dlg_id].portraitId[portId] >= 0)
                        portraitUsed[conversation[dlg_id].portraitId[portId]] = true;
                }
            }
        }
        for(int shpId = 0; shpId < shops.length; shpId++) {
            if((shops[shpId] != null) && (shops[shpId].portraitId >= 0)) {
                portraitUsed[shops[shpId].portraitId] = true;
            }
        }
        return portraitUsed;
    }
    
    // Initialize rain arrays and current rain-rectangle position
    private void rainInit() {
        // The fixed count of 384 drops must match the loops in rainUpdate and rainPaint. Heights
        // start at 0, so the first rainUpdate respawns every drop at a random spot.
        rainPositionX = new int[384];
        rainPositionY = new int[384];
        rainHeight = new int[384];
        for(int i = 0; i < 384; i++) {
            rainHeight[i] = 0;
        }
        // The starting corner matches the camera, so the first paint applies no shift.
        rainUpLeftCornerCurrentXf = camera.posXf;
        rainUpLeftCornerCurrentYf = camera.posYf;
    }
    
    // Generate new random rain
    private void rainRandom(int itemId) {
        // Drops spawn up to 200 pixels outside each screen edge, so the diagonal drift can carry
        // them into view from offscreen.
        int topRectY = -200;
        int topRectBottom = C.getScreenHeight()+200;
        int leftRectX = -200;
        int leftRectRight = C.getScreenWidth()+200;
        rainPositionX[itemId] = Util.getRandom(leftRectX, leftRectRight);
        rainPositionY[itemId] = Util.getRandom(topRectY, topRectBottom);
        rainHeight[itemId] = Util.getRandom(128, 360);
    }
    
    // Update rain: move drops and respawn when fallen
    private void rainUpdate(int deltaTime) {
        if(rainVisible) {
            // Fall speed is 200 pixels per 1024 time units. For example, deltaTime 16 gives (3200
            // >> 10) = 3 pixels, and any deltaTime below 6 gives 0, so drops stand still that
            // frame.
            int dropSpeed = ((200*deltaTime) >> 10);
            for(int i = 0; i < 384; i++) {
                // A drop whose remaining height has run out is respawned instead of moved, which
                // recycles the array with no allocation.
                if(rainHeight[i] <= 0) {
                    rainRandom(i);
                } else {
                    rainHeight[i] -= dropSpeed;
                    rainPositionY[i] += dropSpeed;
                    // Each drop moves down and left by the same amount, which keeps it on the
                    // 45-degree slant that rainPaint draws.
                    rainPositionX[i] -= dropSpeed;
                }
            }//for
        }//if        
    }
    
    // Render rain particles as small lines/points
    private void rainPaint(Graphics g) {
        // Camera movement in fixed-point tile units is turned into pixels, rounded by +512 before
        // the shift. For example, with a tile width of 32, a camera move of +512 units gives
        // (-16384 + 512) >> 10 = -16, so every drop shifts 16 pixels left and stays fixed relative
        // to the world.
        int changePosX = (((rainUpLeftCornerCurrentXf - camera.posXf)*Map.tileWidth+512) >> 10);
        int changePosY = (((rainUpLeftCornerCurrentYf - camera.posYf)*Map.tileHeight+512) >> 10);
        for(int i = 0; i < 384; i++) {            
            rainPositionX[i] += changePosX;
            rainPositionY[i] += changePosY;
            int positionX = rainPositionX[i];
            int positionY = rainPositionY[i];
            // The stored corner is set to the current camera, so the next paint shifts drops only
            // by movement made after this frame.
            rainUpLeftCornerCurrentXf = camera.posXf;
            rainUpLeftCornerCurrentYf = camera.posYf;
            if((positionX >= 0) && (positionX <= C.getScreenWidth()) && (positionY <= C.getScreenHeight()) && (positionY >= 0)) {
                // Drops with less than 8 height left are drawn as a six-spoke splash using Mat's
                // 1024-scaled cosine and sine instead of a streak.
                if(rainHeight[i] < 8) { //impact
                    g.setColor(0x86868b);
                    for(int angle = 0; angle < 360; angle += 60) {
                        int cosTemp = Mat.cos(angle);
                        int sinTemp = Mat.sin(angle);
                        g.drawLine(positionX+((cosTemp*2)>>10), positionY+((sinTemp*2)>>10), positionX+((cosTemp*3)>>10), positionY-((sinTemp*3)>>10));
                    }                                     
                } else { //falling drop
                    g.setColor(0x8f8f9b);
                    g.drawLine(positionX, positionY,
                               positionX+8, positionY-8);
                }
                //prepare to paint head and tail of the drop
                g.setColor(0xb4b4c4);
                g.drawLine(positionX, positionY, positionX+1, positionY-1);
            }
        }//for
    }
    
    // Read saved game state from RMS and fill appropriate variables
    private void loadGame() {
        // The read order must match saveGame exactly: the level byte, one boolean per tutorial
        // message, then stats 9 to 14 as ints.
        DataInputStream dis = C.rmsLoad("Game"); //data input stream
        try {
            boolean tutEnabled;
            levelCurrent = dis.readByte();
            // The tutorial array is replaced before reading and sized from Cfg, not from the saved
            // data, so a save with a different message count will misalign the stats that follow.
            tutorialMessages = new boolean[Cfg.TXT_ID_TUTORIAL_MESSAGES.length];
            for(int i = 0; i < tutorialMessages.length; i++) {
                tutEnabled = dis.readBoolean();
                tutorialMessages[i] = tutEnabled;
            }
            Player2.stats[9] = dis.readInt();
            Player2.stats[10] = dis.readInt();
            Player2.stats[11] = dis.readInt();
            Player2.stats[12] = dis.readInt();
            Player2.stats[13] = dis.readInt();
            Player2.stats[14] = dis.readInt();
        } catch(Exception e) { }
        finally {
            try {
                if(dis != null) {
                    C.rmsClose();
                    dis.close();
                    dis = null;
                }
            } catch (Exception e) { }
        }
    }
    
    // Save current game state (level, tutorials, stats) to RMS
    public void saveGame() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try {
            // The layout here is the one loadGame expects. If tutorialMessages is null, the
            // exception is caught before rmsSave and nothing is stored.
            dos.writeByte(levelCurrent);
            for(int i = 0; i < tutorialMessages.length; i++)
                dos.writeBoolean(tutorialMessages[i]);
            dos.writeInt(Player2.stats[9]);
            dos.writeInt(Player2.stats[10]);
            dos.writeInt(Player2.stats[11]);
            dos.writeInt(Player2.stats[12]);
            dos.writeInt(Player2.stats[13]);
            dos.writeInt(Player2.stats[14]);
            C.rmsSave("Game", os);
        }
        catch (Exception e) { }
        finally {
            try {
                if(dos != null) {
                    dos.close(); dos = null;
                }
            } catch (Exception e) { }
        }
    }
    
	// Initialize roller (level transition animation)
	public void rollerInit(byte nextState, boolean rollOut) {
		// The target state is only applied once the bars finish moving. Rolling out grows the bars
		// from 0 to 60 pixels, and rolling in shrinks them from 60 to 0.
		rollerNextState = nextState;
		rollerDirectionUp = rollOut;
		inGameSetState((byte)15);
		if(rollerDirectionUp) rollerDifferenceCurrent = 0;
		else rollerDifferenceCurrent = 60;
	}
	
	// Update roller (level transition animation)
	public void rollerUpdate(int deltaTime) {
		if(rollerDirectionUp) {
			// Bars move about 150 pixels per 1024 time units with rounding. For example, deltaTime
			// 16 gives (2400 + 512) >> 10 = 2 pixels, so a full roll takes about 30 such frames.
			// The result is clamped to 60.
			rollerDifferenceCurrent = (rollerDifferenceCurrent + ((150*deltaTime+512) >> 10)) > 60 ? 60 : (rollerDifferenceCurrent + ((150*deltaTime+512) >> 10));
			if(rollerDifferenceCurrent >= 60)
				inGameSetState(rollerNextState);
		} else {
			rollerDifferenceCurrent = (rollerDifferenceCurrent - ((150*deltaTime+512) >> 10)) < 0 ? 0 : (rollerDifferenceCurrent - ((150*deltaTime+512) >> 10));
			if(rollerDifferenceCurrent <= 0)
				inGameSetState(rollerNextState);
		}
	}
	
	// Paint roller effect on screen
	public void rollerPaint(Graphics g) {
		// The clip is reset to the full screen so the bars are not cut off by a clip left over
		// from earlier painting.
		g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());
		g.setColor(0);
		// Black bars of height rollerDifferenceCurrent are drawn along the bottom and top edges of
		// the screen.
		g.drawRect(0, C.getScreenHeight()-rollerDifferenceCurrent, C.getScreenWidth(), C.getScreenHeight());
		g.fillRect(0, C.getScreenHeight()-rollerDifferenceCurrent, C.getScreenWidth(), C.getScreenHeight());
		g.drawRect(0, 0, C.getScreenWidth(), rollerDifferenceCurrent);
		g.fillRect(0, 0, C.getScreenWidth(), rollerDifferenceCurrent);		
	}
	
	// Handle scenario actions related to crime level decrease
	private void scenarioProcessCrimeLevelDecrased() {
	    switch(levelCurrent) {
	    case 3:
	        // This fires only after the last type-13 enemy of level 3 has set the counter to 1 and
	        // the crime level then drops below 1. The counter then moves to 2, so trigger 7 is
	        // released once.
	        if((crimeLevelInt < 1) && (scenarioProgressCounter == 1)) {
	            scenarioProgressCounter++;
	            hotspotTriggerRelease((byte) 7);
	        }
	        break;
	    }
	}
	
	// Handle scenario actions related to crime level increase
	private void scenarioProcessCrimeLevelIncreased() {
	}
	
	// Handle scenario progression when an enemy is damaged
	private void scenarioProcessDmgEnemy(Enemy enemy) {
	    // These checks run on damage, not death. Integer division sets the thresholds; for
	    // example, a maximum of 100 gives 66 for two thirds and 33 for one third.
	    int deadEnemyType = enemy.enemyType.typeId;
	    switch(levelCurrent) {
	    case 0:
	        // In levels 0 and 8, a type-10 enemy at or below a third of its health is set to state
	        // 0 and deactivated instead of being killed, and hotspot 15 is released.
	        if((deadEnemyType == 10)) {
	            if((enemy.healthPoints <= enemy.enemyType.healthPointsMax/3)) {
	                enemy.stateChange((byte) 0);
	                enemy.isActive = false;
	                hotspotTriggerRelease((byte) 15);
	            }
	        }
	        break;
	    case 2:
	        if(deadEnemyType == 24) {
	            if(enemy.healthPoints <= enemy.enemyType.healthPointsMax/3) {
	            }
	        }
	        break;
	    case 8:
	        if((deadEnemyType == 10)) {
	            if((enemy.healthPoints <= enemy.enemyType.healthPointsMax/3)) {
	                enemy.stateChange((byte) 0);
	                enemy.isActive = false;
	                hotspotTriggerRelease((byte) 15);
	            }
	        }
	        break;
	    case 13:
	        if(deadEnemyType == 20) {
	            // In level 13 the counter steps 0 to 1 at two thirds health and 1 to 2 at one
	            // third, so triggers 10 and 11 each fire once and in order. Weapon changes are
	            // allowed again only at the second step.
	            if(scenarioProgressCounter == 0) {
	                if(enemy.healthPoints <= 2*enemy.enemyType.healthPointsMax/3) {
	                    scenarioProgressCounter = 1;
	                    hotspotTriggerRelease((byte) 10);
	                }
	            } else if(scenarioProgressCounter == 1) {
	                if(enemy.healthPoints <= enemy.enemyType.healthPointsMax/3) {
	                    scenarioProgressCounter = 2;
	                    hotspotTriggerRelease((byte) 11);
	                    player.weaponChangeBlocked = false;
	                }
	            }
	        }
	        break;
	    }
	}
	
	// Handle scenario progression when an enemy is killed
	private void scenarioProcessKillEnemy(Enemy enemy) {
		// A count of 1 for the killed enemy's own type marks it as the last of that type. The
		// killed enemy is still counted here, which the type-24 case shows by requiring its own
		// type to be 1 while the other types must be 0.
		int typeId = enemy.enemyType.typeId;
		
		switch(levelCurrent) {
		case 0:
				switch(typeId) {
				case 8:
				    if(enemiesGetCount(enemy.enemyType) == 1)
				        hotspotTriggerRelease((byte) 8);
					break;
				}
			break;
		case 1:
				switch(typeId) {
				case 4:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotActivate((byte) 2);
					break;
				case 11:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotTriggerRelease((byte) 14);
					break;
				}
			break;
		case 2:
				switch(typeId) {
				case 0:
					// Trigger 6 in level 2 fires when types 0, 7 and 24 are all gone. Each of the
					// three kill cases checks the other two types, so the release comes from
					// whichever of them dies last.
					if((enemiesGetCount(enemyTypes[7]) == 0) && (enemiesGetCount(enemyTypes[24]) == 0) && (enemiesGetCount(enemyTypes[0]) == 1))
						hotspotTriggerRelease((byte) 6);
					break;
				case 4:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotTriggerRelease((byte) 9);
					break;
				case 7:
					if((enemiesGetCount(enemyTypes[0]) == 0) && (enemiesGetCount(enemyTypes[24]) == 0))
						hotspotTriggerRelease((byte) 6);
					break;
				case 12:
					if(enemiesGetCount(enemy.enemyType) == 1)
						hotspotTriggerRelease((byte) 24);
					break;
				case 24: {
					int explosionXf = enemy.positionXf;
					// The explosion point is one tile (1024 units) above the killed enemy, turned
					// into tile coordinates by shifting right by 10.
					int explosionYf = enemy.positionYf - 1024;
					effectFlashInit(16777215);
					cameraShakeInit(500);
					int tileX = explosionXf >> 10;
					int tileY = explosionYf >> 10;
					//destroy the car standing on the tile above the killed enemy
					for(int carId = cars.size() - 1; carId >= 0; carId--) {
						Car car = (Car) cars.elementAt(carId);
						if(((car.positionXf >> 10) == tileX) && ((car.positionYf >> 10) == tileY)) {
							car.stateChange((byte) 11);
							break;
						}
					}
					if((enemiesGetCount(enemyTypes[7]) == 0) && (enemiesGetCount(enemyTypes[24]) == 1) && (enemiesGetCount(enemyTypes[0]) == 0))
						hotspotTriggerRelease((byte) 6);
					break;
				}
				}
			break;
		case 3:
				switch(typeId) {
				case 0:
					if(enemiesGetCount(enemyTypes[0]) == 1)
						hotspotTriggerRelease((byte) 2);
					break;
				case 12:
					if(enemiesGetCount(enemyTypes[12]) == 1)
						hotspotTriggerRelease((byte) 3);
					break;
				case 13:
					if(enemiesGetCount(enemyTypes[13]) == 1) {
						// Setting the counter to 1 arms the crime-level check in
						// scenarioProcessCrimeLevelDecrased for level 3.
						scenarioProgressCounter = 1;
						hotspotTriggerRelease((byte) 5);
					}
					break;
				}
			break;
		case 4:
				switch(typeId) {
				case 4:
					if(enemiesGetCount(enemyTypes[4]) == 1)
						hotspotActivate((byte) 28);
					break;
				}
			break;
		case 5:
				switch(typeId) {
				case 15:
					if(enemiesGetCount(enemyTypes[15]) == 1)	
						hotspotActivate((byte) 25);
					break;
				}
			break;
		case 9:
				switch(typeId) {
				case 17:
					if(enemiesGetCount(enemyTypes[17]) == 1)
						hotspotActivate((byte) 4);
					break;
				case 18:
					if(enemiesGetCount(enemyTypes[18]) == 1)
						hotspotActivate((byte) 6);
					break;
				case 19:
					if(enemiesGetCount(enemyTypes[19]) == 1)
						hotspotTriggerRelease((byte) 8);
					break;
				}
			break;
		case 12:
		    switch(typeId) {
		    case 7:
		        if(enemiesGetCount(enemyTypes[7]) == 1)
		            hotspotActivate((byte) 35);
		        break;
		    }
		    break;
		case 13:
            switch(typeId) {
            case 21:
                if(enemiesGetCount(enemyTypes[21]) == 1)
                    hotspotTriggerRelease((byte) 16);
                break;
            }
            break;
		case 14:
		    switch(typeId) {
		    case 22:
		        if(enemiesGetCount(enemyTypes[22]) == 1) { //return to previous state and weapon
		            // Game state and weapon are restored directly, without inGameSetState, from
		            // the values saved in inGameStatePrevious and sniperPlayerPreviousWeapon.
		            inGameState = inGameStatePrevious;
		            hotspotTriggerRelease((byte) 9);
		            player.weapon = sniperPlayerPreviousWeapon;
		        }
		        break;
		    }
		    break;
		}
	}
}
