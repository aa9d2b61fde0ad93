/*
 * Runs the level flow and side screens of a game scene: the intro text split, a per-cell grid of
 * billboard items built from map markers, a three-reel slot machine minigame, and per-level
 * loading, configuration parsing, results and advancement. Nearly all state is held in static
 * fields, so it lives on across level changes unless releaseLevel clears it. Per-level values come
 * from the Levels.sse tables indexed by currentLevel. advanceLevel records the level's stats and
 * then calls releaseLevel, prepareLevel and initIntro in that order. updateSlotMachine is driven
 * one frame at a time through slotState.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScene {

	private static MIDlet midlet;
	private static Player player;
	private static GameMap level;
	private static ImageSheet hudSheet;
	private static AnimatedBar config;
	private static Image background;
	private TextSheet viewport;
	private TextSheet conversationFile;
	private static Quota dialog;
	private Blocker blocker;
	/**
	 * Set to 0 by initIntro and to 2 by advanceLevel once the final totals are being shown.
	 */
	private static byte phase;
	private static short selectedOption;
	private static Script script;
	private static int frameCounter;
	private static int tickCount;
	private static int viewX;
	private static int viewY;
	private int cameraX;
	private int cameraY;
	private Conversation[] conversations;
	private Vector npcs;
	private Vector vehicles;
	private Vector activeItems;
	private Actor[] actors;
	private MessageQueue messages;
	private int spawnTimer;
	private int spawnCount;
	private int spawnIndex;
	private Pedestrian[] pedestrians;
	/**
	 * Looked up by currentLevel in the Levels.sse tables; 15 and 17 skip the results text, and 17
	 * also skips adding to the totals.
	 */
	private static int missionTimer;
	private static boolean hasEscort;
	private static byte escortType;
	private static int alertTimer;
	private static int alertLevel;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTime;
	private static boolean alertActive;
	private int timeLimit;
	private byte minWanted;
	private byte maxWanted;
	private int reward;
	private int targetX;
	private int targetY;
	private int exitX;
	private int exitY;
	private byte[] cellFlags;
	private Light[] lights;
	private static int textOffset;
	private static int textScroll;
	private Door[] doors;
	private Vector projectiles;
	private Zone currentZone;
	private Building building;
	private Vector effects;
	private Tile pendingTrigger;
	private static ImageSheet effectSheet;
	private static int messageTimer;
	private static int messageX;
	private static int messageY;
	private static char[] nameBuffer;
	private static ImageSheet font;
	private static byte fxGate;
	private static byte alphaEffect;
	private static int baseLine;
	private short[] levelParams;
	private Vector explosions;
	/**
	 * Slot machine state: 0 means the reels still need setting up, 1 means waiting for a spin, 2
	 * means the reels are moving, 3 means the result is being shown.
	 */
	private static byte slotState;
	/**
	 * Reel speeds are stored shifted left by 4, so the bottom four bits are a fraction.
	 */
	private static int[] reelSpeeds;
	private static int[] reelDecel;
	private static int[][] reelSymbols;
	private static ImageSheet slotSheet;
	private static int slotWidth;
	private static int slotX;
	/**
	 * Reel scroll positions with 10 fractional bits; one symbol step is 40 units, which is 40960
	 * raw.
	 */
	private static int[] reelOffsets;
	/**
	 * slotWin, slotWinReel and slotWinLength are -1 while the current spin has not been scored
	 * yet.
	 */
	private static int slotWin;
	private static int slotWinReel;
	private static int slotWinLength;
	private static byte currentLevel;
	/**
	 * -1 means no level is pending; releaseLevel resets it to this value.
	 */
	private static byte pendingLevel = -1;
	private byte returnState;
	/**
	 * Counts in 1/1024 second units; advanceLevel converts it to whole seconds with a shift by 10.
	 */
	private static long playTime;
	private static Quota popupDialog;
	private static ImageSheet vehicleSheet;
	static UnitType[] unitTypes;
	private Vector bullets;
	private Route mainRoute;
	private Route altRoute;
	private static boolean hasTimeLimit;
	private int[] pathX;
	private int[] pathY;
	private int[] pathLength;
	private static int blinkTimer;
	private byte endingChoice;
	private Car[] cars;
	private static ImageSheet weaponSheet;
	private static int fadeLevel;
	private Vector[][] vehicleGrid;
	private Vector[][] npcGrid;
	private Vector[][] doorGrid;
	private Vector[][] lightGrid;
	private Vector[][] triggerGrid;
	private Vector[][] optimizedGrid;
	private Vector[][] effectGrid;
	private int rangeStartX;
	private int rangeStartY;
	private int rangeEndX;
	private int rangeEndY;
	private boolean[] visitedZones;
	private ImageSheet[] characterSheets;
	private Vector pickupsTaken;
	private boolean hasRadar;
	private Vector waypoints;
	private Cutscene[] cutscenes;
	private static boolean introDone = false;
	private char[] introTextA__;
	private char[] introTextB;
	private char[] introTextC;
	private ImageSheet menuCache;

	/**
	 * Loads the intro sheet and loading bar and resets the fade values. After level 0 (introDone)
	 * it also splits viewport text 102 into two lines, using a length chosen by the game progress.
	 */
	private void initIntro() {
		font = new ImageSheet(midlet, "Intro.sai", "Intro.sgs", 240, 320, null, null,false);
		config = new AnimatedBar(midlet, "LoadingBar.sgs", 0, null);

		alphaEffect = 0;
		baseLine = -100;

		// introDone is set by advanceLevel when it leaves level 0, so the very first intro skips
		// the text split.
		if( introDone ) {
			try {
				// If info.png cannot be loaded, the catch sets a fallback title string and builds
				// the loading bar sheet at full screen size instead.
				background = Image.createImage( "info.png" );
			}
			catch( Exception ex ) {
				introTextA__ = "M A F I A  II".toCharArray();
				menuCache = new ImageSheet( midlet, "LoadingBar.sai","LoadingBar.sgs", Platform.screenWidth, Platform.screenHeight, 0, null,Platform.isHighRes() );
			}

			int pos = 0;
            // length of the first part of text 102, indexed by getProgress()
            int[] ints = { 25, 25, 25, 26, 25};
            
            // id indexes ints, so the progress value must be between 0 and 4.
            int id = GameController.getInstance().getProgress();
									   
            // Text 102 must have at least ints[id] characters, or the second array would get a
            // negative length.
            char[] arr = this.viewport.getChars(102);
            
            introTextB = new char[ ints[id] ];
            introTextC = new char[ arr.length - ints[id] ];

            // ints[id] acts as a countdown here. For example, with id 0 the first 25 characters
            // fill introTextB and the rest go to introTextC. Only the local array changes.
            for( int i = 0; i < arr.length; ++i ) {
                if( ints[id] > 0 ) {
                    introTextB[i] = arr[i];
                    ints[id]--;
                } 
                else {
                    introTextC[pos] = arr[i];
                    ++pos;
                }
            }

			// fxGate is 3 when the intro text was prepared and 0 otherwise.
			fxGate = 3;
		}
		else  {
			fxGate = 0;
		}

		phase = 0;
	}

	/**
	 * Gives every map cell an empty item list, then fills the lists with kind 5 items made from
	 * the markers.
	 */
	private void initTileGrid() {
		Item billboardType;
		Item billboardType2;

		int counter = 0;
		this.optimizedGrid = new Vector[GameMap.cellsX][GameMap.cellsY];

		// Every cell gets its own Vector first, so the addElement below never meets a null cell.
		for (int i = 0; i < this.optimizedGrid.length; i++) {
			for (int i2 = 0; i2 < this.optimizedGrid[0].length; i2++) {
				this.optimizedGrid[i][i2] = new Vector();
			}

		}

		Item bnItem;
		Tile added;
		
		// every marker of type 10 becomes an item of kind 5 in the grid cell it lies in
		while((added = GameMap.markers.find( 10, counter )) != null ) {
			bnItem = new Item();
			billboardType = bnItem;
			billboardType2 = bnItem;
			bnItem.kind = 5;
			billboardType.type = (byte)added.data[0];
			// Turns tile coordinates into world units: 1024 per tile plus 512 to reach the tile
			// centre. For example, tileX 3 gives 3584.
			billboardType.posX = ((added.tileX << 10) + 512);
			billboardType.posY = ((added.tileY << 10) + 512);
			// Called before cellX and cellY are read as grid indices on the next line.
			billboardType.updateCell();
			this.optimizedGrid[billboardType.cellX][billboardType.cellY].addElement( bnItem );
			counter++;
		}

	}

	private void updateSlotMachine(int delta) {
		// Key 128 leaves the minigame: XOR with itself sets slotState to 0, so the reels are built
		// again the next time the game is entered.
		if (Platform.isKeyPressed(128)) {
			Platform.clearKeys();
			slotState ^= slotState;
			setState((byte) 1, false);
		}
		if (slotState == 0) {
			slotState = 1;
			reelSpeeds = new int[3];
			reelDecel = new int[3];
			reelSymbols = new int[3][6];
			reelOffsets = new int[3];
			slotWidth = 240;
			// Centres the 240-wide machine on x 160, which gives slotX 40.
			slotX = 160 - (slotWidth >> 1);
			slotWin = -1;
			slotWinReel = -1;
			slotWinLength = -1;
			// fill each reel with six different symbols in random order
			for (int reel = 0; reel < 3; reel++) {
				for (int i = 0; i < 6; i++) {
					boolean unique = false;
					while (!unique) {
						// The retry loop ends only if between(0, 6) can return six different
						// values, because each reel needs six distinct symbols.
						reelSymbols[reel][i] = RandomUtil.between(0, 6);
						unique = true;
						for (int k = 0; k < i; k++) {
							if (reelSymbols[reel][i] == reelSymbols[reel][k]) {
								unique = false;
								break;
							}
						}
					}
				}
			}
			for (int reel = 0; reel < 3; reel++) {
				reelOffsets[reel] = 0;
			}
			return;
		}
		if (slotState == 1) {
			// Keys 64 or 16 start a spin; Player.stats[3] is the balance that the spin is paid
			// from.
			if (Platform.isKeyPressed(64) || Platform.isKeyPressed(16)) {
				Platform.clearKeys();
				// a spin costs 5
				if (Player.stats[3] >= 5) {
					Player.stats[3] -= 5;
					slotState = 2;
					for (int reel = 0; reel < 3; reel++) {
						// For example, a draw of 550 is stored as 8800. Each reel gets its own
						// speed and slowdown, so the reels stop at different times.
						reelSpeeds[reel] = RandomUtil.between(500, 600);
						reelSpeeds[reel] = reelSpeeds[reel] << 4;
						reelDecel[reel] = RandomUtil.between(4, 6);
					}
					return;
				}
				// Text 39 is shown when the balance is below 5, and the state stays at 1.
				showMessage(viewport.getChars(39), viewport, false, false, false, -1, -1);
				return;
			}
		} else if (slotState == 2) {
			for (int reel = 0; reel < 3; reel++) {
				if (reelSpeeds[reel] == 0 && reelOffsets[reel] > 0) {
					// reel stopped: let the offset settle back to zero
					reelOffsets[reel] -= delta << 6;
					if (reelOffsets[reel] > 0) {
						continue;
					}
					reelOffsets[reel] = 0;
				} else {
					if (reelSpeeds[reel] <= 0) {
						continue;
					}
					// For example, speed 8800 with delta 50 adds 550 * 50 = 27500 raw units.
					reelOffsets[reel] += (reelSpeeds[reel] >> 4) * delta;
					// each full symbol height rotates the reel by one symbol
					while (reelOffsets[reel] >> 10 > 40) {
						int[] symbols = reelSymbols[reel];
						int last = symbols[symbols.length - 1];
						for (int k = symbols.length - 2; k >= 0; k--) {
							symbols[k + 1] = symbols[k];
						}
						symbols[0] = last;
						reelOffsets[reel] -= 40960;
					}
					// Slows the reel by decel * delta and clamps at 0. A reel at 0 then takes the
					// settling branch above.
					reelSpeeds[reel] = reelSpeeds[reel] - reelDecel[reel] * delta < 0 ? 0
							: reelSpeeds[reel] - reelDecel[reel] * delta;
				}
			}
			// Moves to scoring only once all three reels have stopped and settled. The -1 values
			// make state 3 score this spin exactly once.
			if (reelSpeeds[0] == 0 && reelSpeeds[1] == 0 && reelSpeeds[2] == 0 && reelOffsets[0] == 0
					&& reelOffsets[1] == 0 && reelOffsets[2] == 0) {
				slotState = 3;
				slotWin = -1;
				slotWinReel = -1;
				slotWinLength = -1;
				return;
			}
		} else if (slotState == 3) {
			if (slotWin == -1 && slotWinReel == -1) {
				// compare row 3 of the reels against the pay table
				slotWin = 0;
				for (int i = 0; i < Paytable.combos.length; i++) {
					switch (Paytable.combos[i].length) {
						// A single-symbol combo matches on any reel, but only replaces the current
						// win if it pays more; the first matching reel is used.
						case 1:
							for (int reel = 0; reel < 3; reel++) {
								if (reelSymbols[reel][3] == Paytable.combos[i][0] && Paytable.payouts[i] > slotWin) {
									slotWin = Paytable.payouts[i];
									slotWinReel = reel;
									slotWinLength = 1;
									break;
								}
							}
							break;
						// Two-symbol combos are checked on reels 0 and 1 first, then on reels 1
						// and 2.
						case 2:
							if (reelSymbols[0][3] == Paytable.combos[i][0] && reelSymbols[1][3] == Paytable.combos[i][1]) {
								slotWin = Paytable.payouts[i];
								slotWinReel = 0;
								slotWinLength = 2;
							} else if (reelSymbols[1][3] == Paytable.combos[i][0]
									&& reelSymbols[2][3] == Paytable.combos[i][1]) {
								slotWin = Paytable.payouts[i];
								slotWinReel = 1;
								slotWinLength = 2;
							}
							break;
						case 3:
							if (reelSymbols[0][3] == Paytable.combos[i][0] && reelSymbols[1][3] == Paytable.combos[i][1]
									&& reelSymbols[2][3] == Paytable.combos[i][2]) {
								slotWin = Paytable.payouts[i];
								slotWinReel = 0;
								slotWinLength = 3;
							}
							break;
						default:
							break;
					}
				}
				// The payout goes into the same balance that paid the 5 for the spin; a spin with
				// no match adds 0.
				Player.stats[3] += slotWin;
			}
			// Returns to state 1 for another spin; the symbols stay as they landed.
			if (Platform.isKeyPressed(64) || Platform.isKeyPressed(16)) {
				Platform.clearKeys();
				slotState = 1;
			}
		}
	}

	/**
	 * Unloads the map and drops the per-level objects so they can be collected. player, the intro
	 * sheets, viewport, currentLevel and slotState are kept.
	 */
	private void releaseLevel() {
		level.unload();
		script = null;
		conversations = null;
		npcs = null;
		vehicles = null;
		activeItems = null;
		actors = null;
		messages = null;
		pedestrians = null;
		cellFlags = null;
		lights = null;
		doors = null;
		projectiles = null;
		currentZone = null;
		building = null;
		effects = null;
		pendingTrigger = null;
		effectSheet = null;
		nameBuffer = null;
		levelParams = null;
		explosions = null;
		reelSpeeds = null;
		reelDecel = null;
		reelSymbols = null;
		slotSheet = null;
		reelOffsets = null;
		popupDialog = null;
		blocker = null;
		vehicleSheet = null;
		unitTypes = null;
		bullets = null;
		mainRoute = null;
		altRoute = null;
		hudSheet = null;
		pathX = null;
		pathY = null;
		pathLength = null;
		weaponSheet = null;
		cars = null;
		vehicleGrid = null;
		npcGrid = null;
		doorGrid = null;
		lightGrid = null;
		triggerGrid = null;
		optimizedGrid = null;
		effectGrid = null;
		visitedZones = null;
		characterSheets = null;
		dialog = null;
		pickupsTaken = null;
		waypoints = null;
		cutscenes = null;
		conversationFile = null;
		pendingLevel = -1;
		Platform.releaseKeys();
	}

	/**
	 * Builds the level in a fixed order: buildings, vehicles, NPCs and pickups, then the tile
	 * grid, then the player, traffic and missions, then the HUD. The player object is created once
	 * and reused across levels.
	 */
	private void loadLevel(boolean showMenu) {
		try {
			projectiles = new Vector();
			initBuildings();
			initVehicles();
			initNpcs();
			activeItems = new Vector();
			initPickups();
			initTileGrid();
			if (player == null) {
				(player = new Player()).load(midlet, "Player.sse");
			}
			player.reset();
			// the player starts on the marker of type 5
			Tile start = GameMap.markers.find(5);
			player.active = true;
			player.posX = (start.tileX << 10) + 512;
			player.posY = (start.tileY << 10) + 512;
			// updateCellRange fills the rangeStart and rangeEnd fields, which are copied into the
			// player next, so it must run first.
			updateCellRange(player.posX, player.posY);
			player.rangeStartX = rangeStartX;
			player.rangeStartY = rangeStartY;
			player.rangeEndX = rangeEndX;
			player.rangeEndY = rangeEndY;
			player.setAction((byte) 1);
			alertTimer = 0;
			alertLevel = 0;
			alertActive = false;
			initTraffic();
			initPolice();
			initPedestrians();
			initMissions();
			initCamera();
			endingChoice = 0;
			// XOR with itself resets the play timer to zero for the new level.
			playTime ^= playTime;
			explosions = new Vector();
			bullets = new Vector();
			pickupsTaken = new Vector();
			messages = new MessageQueue(4);
			nameBuffer = new char[20];
			initHud();
			// hasTimeLimit is read from the flags table by loadLevelConfig.
			if (hasTimeLimit) {
				startCountdown();
			}
			if (showMenu) {
				openMenu((byte) 1, true);
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Reads Levels.sse in order: a header, three per-level tables that keep only the entry at
	 * currentLevel, then a fixed block of mission values.
	 */
	private void loadLevelConfig() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(midlet.getClass().getResourceAsStream("Levels.sse"));
			// Skips a header of three chars, three bytes and one short, 11 bytes in all, whose
			// values are not used.
			in.readChar();
			in.readChar();
			in.readChar();
			in.readByte();
			in.readByte();
			in.readByte();
			in.readShort();
			// each table: entry size in shorts, entry count, then one entry per level
			short entrySize = in.readShort();
			short entryCount = in.readShort();
			for (int i = 0; i < entryCount; i++) {
				// The chosen entry reads seven shorts. Other entries are skipped by entrySize * 2
				// bytes, so the next table lines up only when entrySize is 7.
				if (i == currentLevel) {
					level.carDensity = (byte) in.readShort();
					level.pedDensity = (byte) in.readShort();
					level.copDensity = (byte) in.readShort();
					level.gangDensity = (byte) in.readShort();
					level.itemDensity = (byte) in.readShort();
					Pedestrian.minSpeed = (byte) in.readShort();
					Pedestrian.maxSpeed = (byte) in.readShort();
				} else {
					in.skipBytes(entrySize << 1);
				}
			}
			short flagsSize = in.readShort();
			short flagsCount = in.readShort();
			for (int i = 0; i < flagsCount; i++) {
				if (i == currentLevel) {
					// A negative escort type means there is no escort.
					hasEscort = (escortType = (byte) in.readShort()) >= 0;
					hasRadar = in.readShort() > 0;
					hasTimeLimit = in.readShort() > 0;
				} else {
					in.skipBytes(flagsSize << 1);
				}
			}
			// 21 slots are allocated, but only the first 12 are filled from the file; the rest
			// stay 0.
			levelParams = new short[21];
			short paramsSize = in.readShort();
			short paramsCount = in.readShort();
			for (int i = 0; i < paramsCount; i++) {
				if (i == currentLevel) {
					for (int k = 0; k < 12; k++) {
						levelParams[k] = in.readShort();
					}
				} else {
					// Entries for other levels are skipped in bytes (size * 2); the chosen entry
					// reads 12 shorts, so paramsSize should be 12.
					in.skipBytes(paramsSize << 1);
				}
			}
			in.readShort();
			in.readShort();
			// The file gives seconds; for example, 90 becomes 90000 milliseconds.
			timeLimit = in.readShort() * 1000;
			minWanted = (byte) in.readShort();
			maxWanted = (byte) in.readShort();
			reward = in.readShort();
			in.readShort();
			targetX = in.readShort();
			targetY = in.readShort();
			exitX = in.readShort();
			exitY = in.readShort();
			in.close();
			return;
		} catch (Exception ex) {
			if (in != null) {
				try {
					in.close();
					return;
				} catch (IOException ioe) {
					return;
				}
			}
			return;
		}
	}

	/**
	 * With true, switches to mode 11 and shows this level's stats and time. With false, returns to
	 * returnState and fires any pending trigger event.
	 */
	private void showResults(boolean show) {
		if (show) {
			switchMode((byte) 11);
			// Levels 15 and 17 switch mode but show no results text.
			if (currentLevel != 15 && currentLevel != 17) {
				// playTime is in 1/1024 seconds; format it as hh : mm : ss
				long hours;
				String time;
				// For example, playTime 3725000 gives 3637 seconds, which is 1 h, 0 min, 37 s, so
				// the text is "01 : 00 : 37".
				if ((hours = (playTime >> 10) / 3600L) < 10L) {
					time = new StringBuffer().append("0").append(hours).append(" : ").toString();
				} else {
					time = new StringBuffer().append(hours).append(" : ").toString();
				}
				long minutes;
				if ((minutes = (playTime >> 10) % 3600L / 60L) < 10L) {
					time = new StringBuffer().append(time).append("0").append(minutes).append(" : ").toString();
				} else {
					time = new StringBuffer().append(time).append(minutes).append(" : ").toString();
				}
				long seconds;
				if ((seconds = (playTime >> 10) % 3600L % 60L) < 10L) {
					time = new StringBuffer().append(time).append("0").append(seconds).toString();
				} else {
					time = new StringBuffer().append(time).append(seconds).toString();
				}
				// Texts 75 to 79 are paired with stats 4, 5, 6, 7 and 3, and text 86 with the
				// time.
				String text = new StringBuffer().append("\n").append(viewport.getText(75)).append("\n")
						.append(String.valueOf(Player.stats[4])).append("\n\n").append(viewport.getText(76)).append("\n")
						.append(String.valueOf(Player.stats[5])).append("\n\n").append(viewport.getText(77)).append("\n")
						.append(String.valueOf(Player.stats[6])).append("\n\n").append(viewport.getText(78)).append("\n")
						.append(String.valueOf(Player.stats[7])).append("\n\n").append(viewport.getText(79)).append("\n")
						.append(String.valueOf(Player.stats[3])).append("\n\n").append(viewport.getText(86)).append("\n")
						.append(time).append("\n\n").toString();
				showMessage(text.toCharArray(), viewport, false, false, false, -1, -1);
				return;
			}
		} else {
			switchMode(returnState);
			if (pendingTrigger != null) {
				// data[0] of the stored trigger tile selects the event.
				startEvent((byte) pendingTrigger.data[0], (byte) -1);
			}
		}
	}

	/**
	 * Adds this level's counters to the running totals, then loads the next level. After the last
	 * level (15 or 17) it shows the totals instead.
	 */
	private void advanceLevel() {
		if (currentLevel != 17) {
			// add this level's counters to the totals
			Player.stats[12] += Player.stats[6];
			Player.stats[13] += Player.stats[7];
			Player.stats[10] += Player.stats[4];
			Player.stats[14] += Player.stats[8];
			Player.stats[11] += Player.stats[5];
			Player.stats[9] += Player.stats[3];
			Player.stats[6] = 0;
			Player.stats[7] = 0;
			Player.stats[4] = 0;
			Player.stats[8] = 0;
			Player.stats[5] = 0;
			Player.stats[3] = 0;
			// stats[14] also collects total seconds, playTime divided by 1024.
			Player.stats[14] = (int) (Player.stats[14] + (playTime >> 10));
		}
		if (currentLevel != 15 && currentLevel != 17) {
			// At level 14, endingChoice 1 jumps straight to level 16.
			if (currentLevel == 14 && endingChoice == 1) {
				currentLevel = 16;
				releaseLevel();
				prepareLevel();
				initIntro();
				return;
			}
			// Leaving level 0 sets introDone, so later intros load the info screen and the split
			// text.
			if (currentLevel == 0) {
				introDone = true;
			}
			currentLevel++;
			// Release comes before prepare, so the next level is built with the old per-level
			// references already cleared.
			releaseLevel();
			prepareLevel();
			initIntro();
			return;
		}
		// last level: show the totals
		textScroll = 0;
		phase = 2;
		long hours;
		String time;
		// stats[14] is already in seconds, so it is not shifted. For example, 7384 gives "02 : 03
		// : 04".
		if ((hours = Player.stats[14] / 3600) < 10L) {
			time = new StringBuffer().append("0").append(hours).append(" : ").toString();
		} else {
			time = new StringBuffer().append(hours).append(" : ").toString();
		}
		long minutes;
		if ((minutes = Player.stats[14] % 3600 / 60) < 10L) {
			time = new StringBuffer().append(time).append("0").append(minutes).append(" : ").toString();
		} else {
			time = new StringBuffer().append(time).append(minutes).append(" : ").toString();
		}
		long seconds;
		if ((seconds = Player.stats[14] % 3600 % 60) < 10L) {
			time = new StringBuffer().append(time).append("0").append(seconds).toString();
		} else {
			time = new StringBuffer().append(time).append(seconds).toString();
		}
		// Texts 81 to 85 are paired with the totals in stats 10, 11, 12, 13 and 9, and text 86
		// with the total time.
		String text = new StringBuffer().append("\n").append(viewport.getText(81)).append("  ")
				.append(String.valueOf(Player.stats[10])).append("\n\n").append(viewport.getText(82)).append("  ")
				.append(String.valueOf(Player.stats[11])).append("\n\n").append(viewport.getText(83)).append("  ")
				.append(String.valueOf(Player.stats[12])).append("\n\n").append(viewport.getText(84)).append("  ")
				.append(String.valueOf(Player.stats[13])).append("\n\n").append(viewport.getText(85)).append("  ")
				.append(String.valueOf(Player.stats[9])).append("\n\n").append(viewport.getText(86)).append("  ")
				.append(time).append("\n\n").toString();
		showMessage(text.toCharArray(), viewport, false, false, false, -1, -1);
	}
}
