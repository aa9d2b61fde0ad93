/*
 * Advances a game scene by one frame as a state machine. The static phase and state bytes choose
 * the branch, and every branch is driven by an elapsed-millisecond delta. Phase 0 is an intro
 * panel that slides in and out. Phase 1 covers level loading (one step per call), play, dialog
 * conversations, shops, a timing minigame, fades and a bonus banner. Phase 2 dispatches on
 * shopState. Motion is fixed-point: a rate r times delta shifted right by 10 moves r/1024 units
 * per ms, and an added 512 rounds to nearest.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene {

    /**
     * Most fields are static, so their values persist across GameScene instances and between calls
     * of update.
     */
    private static MIDlet midlet;
    private static Player player;
    private static GameMap level;
    private static ImageSheet audio;
    private static AnimatedBar config;
    private static Image background;
    private TextSheet viewport;
    private TextSheet conversationFile;
    private static Quota activeShop;
    /**
     * Top-level mode chosen at the start of update: 0 intro, 1 level states, 2 shop sub-states.
     */
    private static byte phase;
    /**
     * Sub-mode inside phase 1; state 0 is the step-by-step loader indexed by idleTimer.
     */
    private static byte state;
    /**
     * Milliseconds accumulated on every phase-1 frame; state 12 waits for it to reach 2000.
     */
    private static long elapsedTime;
    /**
     * Ranges over 0..127 and wraps back to 0 after 127.
     */
    private static int frameCounter;
    /**
     * Carries leftover milliseconds between frames so frameCounter ticks on time even when delta
     * is not a multiple of 100.
     */
    private static short frameTime;
    private static byte heroState;
    private static int camX;
    private static int camY;
    private static int anchorY;
    private static int boltPos;
    private static int cursorPos;
    private int scrollX;
    private int scrollY;
    private boolean paused2 = false;
    private byte cheatIndex;
    private int cursorX;
    private int cursorY;
    private Conversation[] animations2;
    /**
     * Conversation flow in state 3: 0 fades and slides the dialog in, 1 steps through lines, 2
     * slides it out and fades away.
     */
    private static byte dir;
    private static byte exitState;
    private static int animIndex;
    private static int heroAreaX;
    private static int heroX;
    private static int nextSpawn;
    private static int counterX;
    private static int counterY;
    private static int shopState;
    private static ImageSheet fontImage;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static int bonusX;
    private static int titleY;
    private static int bonusMaxX;
    private static int bonusMinY;
    private static ImageSheet font;
    private static byte introState;
    private static byte menuState;
    private static byte textY;
    private static int baseLine;
    private static ImageSheet jackpotSprites;
    private static byte currentLevel;
    private static byte pendingLevel = -1;
    private static byte idleTimer;
    private static int stepTimer;
    private boolean blink;
    /**
     * Position of the moving minigame marker, kept in 0..1024.
     */
    private short panelX;
    /**
     * Marker position in state 14, ranging over 0..1024.
     */
    private short panelSpeed;
    /**
     * Marker speed in 1/1024 units per ms; grows by 800/1024 each ms and is capped at 2048.
     */
    private short velX;
    private boolean facingLeft;
    /**
     * Height of the state 14 bounce, rising toward maxHeight and then falling back to 0.
     */
    private short height;
    /**
     * Both the bounce peak and the width of the target window (256..512 of 1024).
     */
    private short maxHeight;
    private short verticalSpeed;
    private short gravity;
    /**
     * Centre of the target window, chosen so the whole window lies inside 0..1024.
     */
    private short panelPos;
    private boolean rising;
    /**
     * Counts marker reversals at either end; reaching 3 ends the minigame as a miss.
     */
    private short bounceCount;
    private boolean initialized;
    private boolean flag;
    private static ImageSheet menuBackground;
    private static int aimTime;
    /**
     * Fade level from 0 to 60 used by state 15.
     */
    private static int gauge;
    private static boolean fadeIn;
    private static byte fadeType;
    private Shop[] enemyTypes;
    private static int selectedShop;
    private static ImageSheet hudBank;
    private static int areaX;
    private static int pendingAction;
    private boolean[] flags;
    private ImageSheet[] actors;
    private static boolean introDone = false;

    public final void update(int delta) {
        // Capping delta keeps every fixed-point step bounded after a stall, for example a 250 ms
        // gap moves things as if 100 ms had passed. It also means frameTime can exceed 100 by at
        // most 100, so one subtraction per call is enough.
        if (delta > 100) delta = 100;
        // frame counter advances once per 100 ms and wraps at 128
        if ((frameTime += delta) > 100) {
            frameTime -= 100;
            if (++frameCounter == 128) {
                frameCounter = 0;
            }
        }
        switch(phase) {
            case 0:
        switch (introState) {
            case 0: {
                // Slides the panel at about half a unit per ms; for example delta 40 gives
                // (512*40)>>10 = 20.
                baseLine+=(512*delta)>>10;
                if(baseLine>=160) introState = 1;
            }break;

            case 1: {
                menuState = (byte) font.advanceFrame(18+currentLevel, menuState, 0);
                if(currentLevel!=17) textY =(byte) font.advanceFrame(currentLevel, textY, 0);
                // Toggles blink every 300 ms of accumulated delta.
                if(stepTimer>=300) {blink=!blink; stepTimer=0;}
                stepTimer+=delta;
                if(Platform.isKeyPressed(16)) {introState=2;}
            }break;

            case 2: {
                baseLine-=(512*delta)>>10;
                if(baseLine<=-100) {
                    // A level other than the current one goes to the full loader in phase 1 state
                    // 0; the same level is restarted directly without reloading.
                    if(pendingLevel!=currentLevel) { phase = 1; setState((byte) 0); return;}
                    startLevel(true);
                }
            }break;

            case 3: {
                if(Platform.isKeyPressed(16)) {
                    Platform.consume();
                    // Key 16 restarts the intro from its slide-in and clears introDone.
                    introState = 0;
                    introDone = false;
                }
            }
        }

                return;
            case 1:
                // Accumulates before the state switch, so every phase-1 state, including the
                // loader, adds to elapsedTime.
                elapsedTime+=delta;
                switch(state) {
            case 0:
                // level resources are loaded one step per frame
                if(idleTimer==0) {
                    // Step 0 drops the intro font before anything else is loaded. The steps test
                    // exact values, so their textual order does not matter: 47 runs after 46, and
                    // 7 runs before 8.
                    font=null;
                    Platform.reset();
                } else
                if(idleTimer==47) {
                conversationFile = new TextSheet(midlet,
                        "Conversation"+ResourceChecker.padNumber(Conversation.conversationId,2)+".sts");
                conversationFile.load(midlet,
                        "Conversation"+ResourceChecker.padNumber(Conversation.conversationId,2)+".sts", GameController.getInstance().getProgress());
                conversationFile.setFont(GameController.fontPrimary);
                } else
                if (idleTimer==1) {
                    level = new GameMap();
                    prepareMap();
                } else
                if(idleTimer==2) {
                   // Map and template resources are loaded at 240x320; the placeables, sprite and
                   // GUI sheets below use the same size.
                   level.load("Map"+ResourceChecker.padNumber(level.mapId,2),
                               "MapTemplates"+ResourceChecker.padNumber(level.templateId,2), 240, 320);
                } else
                if(idleTimer==3) {
                    GameMap.setBackground(
                        new AnimatedBar(midlet,"MapBackground"+ResourceChecker.padNumber(level.backgroundId,2)+".sgs", 0, level.getBackgroundSize())
                    );
                } else
                if(idleTimer==4) {
                    // A negative foregroundId means the level has no foreground, and the shared
                    // foreground is cleared so one from a previous level does not remain.
                    if(level.foregroundId>=0)  GameMap.setForeground(new AnimatedBar(midlet,"MapForeground"+ResourceChecker.padNumber(level.foregroundId,2)+".sgs", 0, level.getForegroundSize()));
                    else {
                      GameMap.setForeground(null);
                    }
                }  else
                if(idleTimer==5) {
                    GameMap.placeables = new ImageSheet(midlet,
                    "MapPlaceables"+ResourceChecker.padNumber(level.placeablesId,2)+".sai",
                    "MapPlaceables"+ResourceChecker.padNumber(level.placeablesId,2)+".sgs", 240, 320, 0,
                    level.getPlaceablesSize(), false);
                } else
                if(idleTimer==6){
                    loadPlayerSprites();
                } else
                if(idleTimer==8) {
                    loadTriggers();
                } else
                if(idleTimer==7) {
                    loadObjects();
                } else
                if(idleTimer==9) {
                    loadEnemies();
                } else
                if(idleTimer==42) {
                    loadShops(findVisibleShops());
                } else
                if(idleTimer==43) {
                    hudBank =  new ImageSheet(midlet, 
                        "Shops.sai",
                        "Shops.sgs", 240, 320, null, null, false);
                } else 
                if(idleTimer==10) {
                    // Step 10 must run before steps 11..40, which index flags and actors; flags
                    // needs an entry for every idleTimer-11 reached.
                    flags = collectTileFlags();
                    actors = new ImageSheet[flags.length];
                } else
                if(idleTimer>=11 && idleTimer<41) {
                    int j = idleTimer-11;
                    // Only sprites whose flag is set are loaded; each one picks a random variant
                    // between 0 and its spriteCounts entry minus 1.
                    if(flags[j]) {
                        actors[j]= new ImageSheet(midlet,"Sprite"+ResourceChecker.padNumber(j,2)+".sai",
                        "Sprite"+ResourceChecker.padNumber(j,2)+".sgs", 240, 320,
                         ResourceChecker.randomInRange(0, Assets.spriteCounts[j]-1), null, false);
                    }
                } else if(idleTimer==41) {
                    // After step 41 the flag array is dropped; actors keeps the loaded sheets.
                    flags=null;
                } 
                else
                if (idleTimer==44) {
                    loadHud();
                }
                else 
                if (idleTimer==45) {
                        audio = new ImageSheet(midlet,
                        "Portraits.sai",
                        "Portraits.sgs", 240, 320, null,
                        buildPortraitFlags(), false);
                }
                else if (idleTimer==46) {
                        fontImage = new ImageSheet(midlet,
                            "Gui.sai",
                            "Gui.sgs", 240, 320, null, null, false);

                } else if(idleTimer==48) {
                    Tile jackpotTile;
                    // The jackpot sheet is loaded only when the tile layer has a tile at (13,0);
                    // otherwise jackpotSprites is null.
                    if((jackpotTile = GameMap.tileLayer.getTile(13,0))!=null) {
                        jackpotSprites = new ImageSheet(midlet,
                            "Jackpot.sai",
                            "Jackpot.sgs", 240, 320, null, null, false); 
                    } else
                    jackpotSprites=null;
                } else
                if(idleTimer==49) {
                    loadParticles();
                } else
                if(idleTimer==50) {
                    menuBackground =  new ImageSheet(midlet,
                    "Particles.sai",
                    "Particles.sgs", 240, 320, null, null, false);
                } else
                if(idleTimer==51) {
                    startLevel(false);
                }
                else
                if(idleTimer==52) {
                    // stays on this step until the key is pressed
                    if(!Platform.isKeyPressed(16)) {
                        idleTimer--;
                        stepTimer+=delta;
                        if(stepTimer>=300) {blink=!blink; stepTimer=0;}
                    }
                }
                else
                if(idleTimer==53) {
                    config = null;
                    layoutTitle((byte) 0);
                    // Sound 1 loops at the controller's sound level and is started only if it is
                    // not already playing.
                    if(!SoundManager.getInstance().isPlaying(1)) SoundManager.getInstance().play(1,
                    GameController.getInstance().soundLevel,
                    true);
                    // Level 17 goes to phase 16 and is reset; every other level goes to phase 1.
                    if(currentLevel==17) {
                        setPhase((byte) 16, true);
                        resetLevel();
                    }
                    else
                    setPhase((byte) 1, true);
                }
                idleTimer++;
            break;
            case 1:
            case 2:
                updateCamera(delta);
                updateEntities(delta);
                updateEffects(delta);
                // The level switch runs after this frame's camera, entity and effect updates. It
                // loads level cheatIndex by releasing the current data and reopening the intro.
                if(paused2) {
                paused2=false;
                currentLevel=cheatIndex;
                releaseLevelData();
                initIntro();
                }
            break;

            case 3: {
                if(Platform.isKeyPressed(128)) tickPlayer();
                if(Platform.isKeyPressed(1)) {
                    // Keys 1 and 2 move the dialog text at 50<<10, which is 51200, scaled by delta
                    // inside the call.
                    activeShop.increase(50<<10, delta);
                } else
                if(Platform.isKeyPressed(2)) {
                    activeShop.decrease(50<<10, delta);
                }
                if(Platform.isKeyPressed(64)) {
                    dir = 2;
                    Conversation.state = 0;
                    Conversation.boxY = Assets.dialogHiddenY;
                    Conversation.portraitOffset = 46;
                    Platform.consume();
                }
                if(Platform.isKeyPressed(16) && dir == 1) {
                    if(Conversation.lineIndex<=animations2[animIndex].lines.length-1) {
                        Conversation.state=0;
                        Platform.consume();
                    }
                }
                
                if(dir==0) {
                    // Fades in at 140/1024 per ms, rounded and clamped to 60; for delta 40,
                    // (5600+512)>>10 = 5. At full fade the box slides in (state 1), and dir
                    // becomes 1 once box and portrait are in place.
                    if(Conversation.fade<60 && Conversation.state==2) Conversation.fade=Conversation.fade+((delta*140+512)>>10)>60?60:Conversation.fade+((delta*140+512)>>10);
                    else if(Conversation.fade==60 && (Conversation.boxY!=259 || Conversation.portraitOffset!=0)) Conversation.state=1;
                    else if(Conversation.boxY==259 && Conversation.portraitOffset==0) dir=1;
                } else if(dir==1) {
                    if(Conversation.state==0) {
                        // Checking the last index here first guarantees that lineIndex+1 is a
                        // valid index in the speaker and portrait comparisons below.
                        if(Conversation.lineIndex>=animations2[animIndex].lines.length-1) {
                            dir = 2;
                            Conversation.state = 0; 
                        } else
                        if((Conversation.boxY==Assets.dialogHiddenY && Conversation.portraitOffset==46) || (animations2[animIndex].speakers[Conversation.lineIndex]==animations2[animIndex].speakers[Conversation.lineIndex+1] 
                            && animations2[animIndex].portraits[Conversation.lineIndex]==animations2[animIndex].portraits[Conversation.lineIndex+1])) {
                                Conversation.lineIndex++;
                                Conversation.state = 1;
                                if(Conversation.lineIndex<animations2[animIndex].lines.length)
                                {
                                activeShop.setText(conversationFile.getLine(animations2[animIndex].lines[Conversation.lineIndex]));
                                activeShop.show();
                                }
                        }
                        
                    }
                } else if(dir==2) {
                    if(Conversation.state==2&&Conversation.fade>0)
                        Conversation.fade=(Conversation.fade-(delta*140>>10))<0?0:(Conversation.fade-(delta*140>>10));
                    else if(Conversation.state==2&&Conversation.fade==0) {
                        setState(exitState);
                        refreshActiveZone();
                    }
                    else
                    if(Conversation.boxY==Assets.dialogHiddenY && Conversation.portraitOffset==46 && Conversation.state==0) 
                    {
                        Conversation.state=2;
                    }
                }

                if(Conversation.state==1) {
                    // Slides the box up toward 259 at 300/1024 per ms; delta 40 moves
                    // (12000+512)>>10 = 12. The portrait moves at 226/1024, so the same delta
                    // moves it 9.
                    if(Conversation.boxY!=259 && (Conversation.boxY-=(delta *300+512)>>10)<259) Conversation.boxY=259;
                    if(Conversation.portraitOffset!=0 && (Conversation.portraitOffset-=(delta*226+512)>>10)<0) Conversation.portraitOffset=0;
                } else
                if(Conversation.state==0) {
                    // The reverse slide uses the same rates and clamps to 46 and dialogHiddenY,
                    // the values the checks above treat as hidden.
                    if(Conversation.portraitOffset!=46 && (Conversation.portraitOffset+=(delta *226+512)>>10)>46) Conversation.portraitOffset=46;
                    if(Conversation.boxY!=Assets.dialogHiddenY && (Conversation.boxY+=(delta *300+512)>>10)>Assets.dialogHiddenY) Conversation.boxY=Assets.dialogHiddenY;
                }
                // Keeps the dialog text 6 units below the box top as the box moves.
                activeShop.setPosition(Conversation.boxY+6);
            updateEffects(delta);
            } break;

            case 4:
                handleKeys(delta);
            break;
            case 5:
                updateInput(delta);
                updatePickups(delta);
                updateEffects(delta);
            break;
            case 6:
                updateEffects(delta);
                updateFade(delta);
            break;
            case 7:
                if(Platform.isKeyPressed(1024)) {
                    Platform.consume();
                    // Key 1024 leaves only from shop 0; key 128 leaves from any shop and refreshes
                    // the active zone first for the other shops.
                    if(selectedShop==0) setPhase((byte) 1, false);
                }
                if(Platform.isKeyPressed(128)) {
                    Platform.consume();
                    if(selectedShop!=0) refreshActiveZone();
                    setPhase((byte) 1, false);
                } else
                if(Platform.isKeyPressed(2)) {
                    scrollItemsDown(enemyTypes[selectedShop]);
                    Platform.consume();
                } else if(Platform.isKeyPressed(1)) {
                    scrollItemsUp(enemyTypes[selectedShop]);
                    Platform.consume();
                } 
                else if((Platform.isKeyPressed(16) || Platform.isKeyPressed(64)) &&  Shop.selectedIndex>=0) {
                    Platform.consume();
                    if(selectedShop==0) {
                        // Items 0..3 each add their itemAmounts entry to stat 0 and use up one,
                        // but only while stat 0 is below stat 1. Other items do nothing here.
                        byte best = enemyTypes[selectedShop].items[Shop.selectedIndex];
                        switch (best) {
                               case 0:
                                    if(Player.stats[0]<Player.stats[1]) {
                                        player.addStat(0, player.itemAmounts[0]);
                                        player.addStat(best, -1);
                                        playSoundEffect((byte) 5);
                                    }
                                break;
                               case 1:
                                    if(Player.stats[0]<Player.stats[1]) {
                                        player.addStat(0, player.itemAmounts[1]);
                                        player.addStat(best, -1);
                                        playSoundEffect((byte) 5);
                                    }
                                break;
                                case 2:
                                    if(Player.stats[0]<Player.stats[1]) {
                                        player.addStat(0, player.itemAmounts[2]);
                                        player.addStat(best, -1);
                                        playSoundEffect((byte) 5);
                                    }
                                break;
                                case 3:
                                    if(Player.stats[0]<Player.stats[1]) {
                                        player.addStat(0, player.itemAmounts[3]);
                                        player.addStat(best, -1);
                                        playSoundEffect((byte) 5);
                                    }
                                break;
                               default:

                            }
                             // When the used item runs out, the list scrolls up so the selection
                             // does not stay on an empty row.
                             if(player.getLevel(best)<=0) {
                                 scrollItemsUp(enemyTypes[selectedShop]);
                            } 
                            Shop.scrollable = needsScroll(enemyTypes[selectedShop]);
                            // Leaves the state switch directly; the bonus banner update below
                            // still runs.
                            break;
                    } else {
                        byte item = enemyTypes[selectedShop].items[Shop.selectedIndex];
                        // The stat at index 3 must cover the item's price.
                        if(Player.stats[3]>=enemyTypes[selectedShop].prices[Shop.selectedIndex]) {
                            int bestLevel = -1;
                            int activateLevel = 1;
                            // upgrades are capped by their table entry, the last two items by one
                            switch(item) {
                                // For example, upgradeTable[1] with entry 1 = 2 and entry 3 = 4
                                // makes each purchase of item 9 add 2 levels and refuses it once
                                // the level reaches 6. Items outside 9..14 keep bestLevel -1 and
                                // are never refused.
                                case 9:
                                    activateLevel = player.upgradeTable[1][1];
                                    bestLevel = player.upgradeTable[1][3]+activateLevel;
                                    break;
                                case 10:
                                    activateLevel = player.upgradeTable[2][1];
                                    bestLevel = player.upgradeTable[2][3]+activateLevel;
                                    break;
                                case 11:
                                    activateLevel = player.upgradeTable[3][1];
                                    bestLevel = player.upgradeTable[3][3]+activateLevel;
                                    break;
                                case 12:
                                    activateLevel = player.upgradeTable[4][1];
                                    bestLevel = player.upgradeTable[4][3]+activateLevel;
                                    break;
                                case 13:
                                case 14:
                                    bestLevel=1;
                                    break;
                                default :
                            }
                            if(bestLevel!=-1&&player.getLevel(item)>=bestLevel) {
                                openDialog(viewport.getLine(87),viewport,false,false,false,-1,-1);
                            } else {
                                player.addStat(item,activateLevel);
                                player.addStat(3,-enemyTypes[selectedShop].prices[Shop.selectedIndex]);
                                playSoundEffect((byte) 2);
                            }
                        }
                        else {
                            // Shown when the price exceeds stat 3.
                            openDialog(viewport.getLine(39),viewport,false,false,false,-1,-1);
                        }
                        Shop.scrollable=needsScroll(enemyTypes[selectedShop]);
                    }
                }
            break;
            case 8:
                updateEffects(delta);
                handleNameEntry(delta);
            break;
            case 9:
                showStatsScreen(flag);
            break;
            case 10:
                // State 10 only hands over to 11, so advanceLevel runs on the following frame.
                setPhase((byte) 11, false);
            break;
            case 11:
                advanceLevel();
            break;
            case 12:
                updateEffects(delta);
                // Waits until elapsedTime reaches 2000 ms, then lays out the title and moves to
                // state 13, which restarts the level.
                if(elapsedTime>=2000L) {
                    layoutTitle((byte) 0);
                    setPhase((byte) 13, false);
                }
            break;
            case 13:
                startLevel(true);
            break;
            case 14:
                // The first frame only sets up the minigame and ignores keys. It uses a random
                // marker start and direction, a window width of 256..512 and a centre that keeps
                // the window inside 0..1024.
                if(!initialized) {
                    panelX = 49;
                    panelSpeed = (short) ResourceChecker.randomInRange(0, 1023);
                    velX = 800;
                    facingLeft = ResourceChecker.randomInRange(0, 1)==1;
                    bounceCount = 0;

                    height = 0;
                    maxHeight = (short) ResourceChecker.randomInRange(256, 512);
                    verticalSpeed = 200;
                    gravity = 600;
                    panelPos = (short) ResourceChecker.randomInRange(maxHeight>>1, 1024-(maxHeight>>1));
                    rising = true;
                    initialized = true;

                } else {
                if(Platform.isKeyPressed(16)) {
                    Platform.consume();
                    // hit when the marker lies inside the target window
                    if(panelSpeed>=panelPos-(maxHeight>>1) && panelSpeed<=panelPos+(maxHeight>>1)) {
                        finishChoice(false, true);
                        // Clearing initialized makes the next entry into state 14 pick new random
                        // values.
                        initialized = false;
                    } else {
                        startFade((byte) 1, false);
                        refillHealth(1024, true);
                        initialized = false;
                    }
                } 
                // Gravity of 600/1024 per ms raises verticalSpeed every frame. During the rise
                // this speeds up the climb; at the peak the speed resets to 0 and then grows again
                // for the fall.
                verticalSpeed+=(gravity*delta+512)>>10;
                if(rising) {
                    height+=(verticalSpeed*delta+512)>>10;
                    if(height>=maxHeight) {
                        height=maxHeight;
                        verticalSpeed=0;
                        rising = false;
                    }
                } else {
                    height-=(verticalSpeed*delta+512)>>10;
                    if(height<0) height=0;
                }
                // The marker speeds up from 800 by 800/1024 per ms, so it reaches the 2048 cap
                // after about 1.6 s.
                velX+=(delta*800+512)>>10;
                if(velX>2048) velX=2048;

                // Moving right uses rounding; moving left drops the 512 term, so it truncates.
                if(!facingLeft) {
                    panelSpeed+=(velX*delta+512)>>10;
                    if(panelSpeed>=1024) {
                        panelSpeed=1024;
                        facingLeft = true;
                        bounceCount++;
                    }
                } else {
                    panelSpeed-=(velX*delta)>>10;
                    if(panelSpeed<=0) {
                        panelSpeed=0;
                        facingLeft=false;
                        bounceCount++;
                    }
                }

                // After three reversals without a press, the outcome is the same as a miss.
                if(bounceCount==3) {
                    startFade((byte) 1, false);
                    refillHealth(1024, true);
                    initialized = false;
                }
                } updateEffects(delta);
            break;
            case 15:
                updateEffects(delta);
                if(fadeIn) {
                    // The conditional applies to the whole sum, so gauge is clamped to 60; delta
                    // 50 adds (7500+512)>>10 = 7.
                    gauge=gauge+((delta*150+512)>>10)>60?60:gauge+((delta*150+512)>>10);
                    if(gauge>=60) {
                        setState(fadeType);
                    }
                } else {
                    // Falls at the same rate, clamped at 0, then returns to fadeType.
                    gauge=gauge-((delta*150+512)>>10)<0?0:gauge-((delta*150+512)>>10);
                    if(gauge<=0) {
                            setState(fadeType);
                    }
                }
            break;
            case 16:
                updateEffects(delta);
                runPhase(delta);
            break;
            case 17:
                updateCamera(delta);
            break;
                }

        // Runs on every phase-1 frame after the state switch, whatever the state. The banner lasts
        // 5000 ms: for 3000 ms it moves right and up at 200/1024 per ms, clamped to bonusMaxX and
        // bonusMinY, then it keeps moving without limits until it is turned off.
        if(bonusActive) {
            bonusTimer+=delta;
            if(bonusTimer>5000) bonusActive = false;
                else {
                    if(bonusTimer<=3000) {
                        // Delta 50 moves both coordinates by (200*50)>>10 = 9.
                        bonusX+=(200*delta)>>10;
                        if(bonusX>bonusMaxX) bonusX=bonusMaxX;
                        titleY-=(200*delta)>>10;
                        if(titleY<bonusMinY) titleY = bonusMinY;
                    }
                    else {
                        bonusX+=(200*delta)>>10;
                        titleY-=(200*delta)>>10;
                    }
                } 
            }
        return;

        case 2:
            // Phase 2 routes to key handling, fade or transition according to shopState.
            switch (shopState) {
                case 0:
                    handleKeys(delta);
                    return;

                case 1:
                    updateFade(delta);
                return;

                case 2:
                    updateTransition(delta);
                break;
            }
        }
    }
}
