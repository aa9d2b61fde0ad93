/*
 * Runs one level's scene: static and instance fields hold the camera, aim point, fade, shop and
 * level-script state shared by every method here. buildGrids sorts structures, projectiles,
 * blockers, traps, bombs and region indices into per-cell Vectors, where each cell spans 8 tiles
 * of 1024 fixed-point units. updateCellRange then picks the cells around a point, and updateCamera
 * searches those cells to decide what a strike hits. Shop data is read from a resource by
 * loadShops, and enterShop, the scroll helpers and needsScroll navigate it. updateState runs
 * per-level scripted reactions to structure damage, and playSoundEffect rate-limits sound effects
 * through lastUsed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Game scene: holds the level state and drives its update and drawing.
public final class GameScene {

	private static MIDlet midlet;
	private static Player player;
	private static ImageSheet audio;
	private Vector activeUnits;
	private Vector effects;
	private Enemy[] enemySlots;
	private static Quota activeShop;
	private ShopEntry[] enemyTypes;
	private static int selectedShop;
	/**
	 * Holds Formation objects; updateState scans it for an existing kind-1 formation before adding
	 * one.
	 */
	private Vector entities2;
	private static Camera camera;
	private int scrollY;
	private static int viewMinX;
	private static int viewMaxX;
	private static int viewMinY;
	private static int viewMaxY;
	private static int blockMinX;
	private static int blockMaxX;
	private static int blockMinY;
	private static int blockMaxY;
	private static int camX;
	/**
	 * Timer summed from elapsed; once past 300 it picks a new random drift for the aim point.
	 */
	private static int frameCounter2;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	/**
	 * Aim state: 0 means nothing under the aim, 1 means a structure is under it, 2 means rising
	 * after a strike, and 3 means returning to the strike height.
	 */
	private static int animState;
	/**
	 * Aim point in world fixed-point units, with 1024 per tile; updateCamera moves it and clamps
	 * it half a tile inside the area.
	 */
	private static int anchorX;
	private static int anchorY;
	/**
	 * nextMode and nextSpawnSlot are restored to the player mode and scene state when aiming ends.
	 */
	private static byte nextMode;
	private static byte nextSpawnSlot;
	/**
	 * cutsceneFrame and cityHeight act as the aim point's x and y velocities, each clamped to
	 * ±3000 and added to the anchor every update.
	 */
	private static int cutsceneFrame;
	private static int cityHeight;
	private static int cutsceneIndex;
	/**
	 * Top of the post-strike rise; alarmTicks holds the Y the aim point returns to.
	 */
	private static int cameraMinY;
	private static int alarmTicks;
	/**
	 * shakeX and pendingAction are the random drift velocities, scaled by elapsed >> 10 before
	 * they are applied.
	 */
	private static int shakeX;
	private static int pendingAction;
	/**
	 * Inclusive cell range set by updateCellRange and read by the hit loops in updateCamera.
	 */
	private int gridMinX;
	private int gridMaxX;
	private int gridMinY;
	private int gridMaxY;
	private static short fadeAmount;
	private static byte phase;
	private static byte state;
	private static int flashColor;
	private static int menuIndex;
	private static int frameCounter3;
	private Animation[] animations;
	private byte[] paletteIndices;
	private Vector buildingCells[][];
	private Vector cellBuckets[][];
	private Vector airGrid[][];
	private Vector itemGrid[][];
	private Vector lanesE[][];
	private Vector gridTiles[][];
	private Vector extras;
	private static int cameraX2;
	private static int cameraX;
	private static int frameCounter;
	private static byte currentLevel;
	private Trap[] doors;
	private Vector debris;
	private boolean hasBoss;
	/**
	 * Level 13 script progress, from 0 to 2, so each health threshold fires only once and in
	 * order.
	 */
	private byte deathFlag;
	/**
	 * Letterbox bar height in pixels: startFade sets it to 0 for an inward fade and to 60
	 * otherwise.
	 */
	private static int gauge;
	private static boolean fadeIn;
	private static byte fadeType;
	private static int delay;
	private static int spawnDelay;
	private Region[] effectSprites;
	/**
	 * Last play time in milliseconds for each of the 13 sound ids.
	 */
	private long[] lastUsed;
	private Sprite[] sprites;
	private boolean paused;
	private static byte phase2;

	private void startFade(byte type, boolean inward) {
		fadeType = type;
		fadeIn = inward;
		// State 15 is set before gauge, so the fade always starts from the bar height that matches
		// its direction.
		setState((byte) 15);
		if (fadeIn) {
			gauge = 0;
		} else {
			gauge = 60;
		}
	}

	// renders the black bars at the top and bottom of the screen
	private static void drawLetterbox(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		// Each bar is drawn as an outline and then filled; the bottom bar starts gauge pixels
		// above 320, so a gauge of 0 draws nothing visible.
		g.drawRect(0, 320 - gauge, 240, 320);
		g.fillRect(0, 320 - gauge, 240, 320);
		g.drawRect(0, 0, 240, gauge);
		g.fillRect(0, 0, 240, gauge);
	}

	// applies the current level's scripted reactions once a structure has taken enough damage
	private void updateState(Structure unit) {
		switch (currentLevel) {
			case 13 :
				if (unit.info.id == 20) {
					if (deathFlag == 0) {
						// Integer math: with maxHealth 900, the first threshold is 1800 / 3 = 600
						// and the second is 300.
						if (unit.health <= unit.info.maxHealth * 2 / 3) {
							deathFlag = 1;
							activateFirstZone((byte) 10);
						}
					} else if (deathFlag == 1 && unit.health <= unit.info.maxHealth / 3) {
						deathFlag = 2;
						activateFirstZone((byte) 11);
						player.active = false;
					}
				}
				break;

			case 2 :
				if (unit.info.id == 24 && unit.health <= unit.info.maxHealth / 3) {
					// spawns an entity just above the structure unless one is already there
					boolean flag = false;
					{
						Formation formation = null;
						for (int index = entities2.size() - 1; index >= 0; --index) {
							// 1024 is one tile, so this looks for a kind-1 formation exactly one
							// tile above the structure; without the check, every call below a
							// third of max health would add another.
							if ((formation = (Formation) entities2.elementAt(index)).kind == 1 && formation.posX == unit.posX && formation.posY == unit.posY - 1024) {
								flag = true;
								break;
							}
						}
					}
					if (!flag) {
						addEntity(unit.posX, unit.posY - 1024, (byte) 1);
					}
				}
				break;

			case 0 :
				if (unit.info.id == 10 && unit.health <= unit.info.maxHealth / 3) {
					unit.setMode((byte) 0);
					unit.active = false;
					activateFirstZone((byte) 15);
				}
				break;

			case 8 :
				if (unit.info.id == 10 && unit.health <= unit.info.maxHealth / 3) {
					unit.setMode((byte) 0);
					unit.active = false;
					activateFirstZone((byte) 15);
				}
				break;

			default :
				break;
		}
	}

	// reads Shops.sse into the shops flagged in enabled; each item list is copied
	// into every loaded shop whose list index matches it
	private void loadShops(boolean[] enabled) {
		enemyTypes = new ShopEntry[10];
		for (int shop = 0; shop < enemyTypes.length; ++shop) {
			if (!enabled[shop]) {
				enemyTypes[shop] = null;
			} else {
				enemyTypes[shop] = new ShopEntry();
			}
		}
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(midlet.getClass().getResourceAsStream("Shops.sse"));
			// Header: three chars and three bytes are read only to skip them.
			stream.readChar();
			stream.readChar();
			stream.readChar();

			stream.readByte();
			stream.readByte();
			stream.readByte();

			short listCount = stream.readShort();
			// Each shop record is fieldsPerShop shorts; enabled records are read as five shorts,
			// so the stream stays aligned only when those two counts agree.
			short fieldsPerShop = stream.readShort();
			short shopCount = stream.readShort();

			// shopCount must not exceed the length of enabled, or indexing fails and the catch
			// leaves the entries partly filled.
			for (int shop = 0; shop < shopCount; ++shop) {
				if (enabled[shop]) {
					enemyTypes[shop].portraitId = (byte) stream.readShort();
					enemyTypes[shop].titleId = (byte) stream.readShort();
					enemyTypes[shop].textId = stream.readShort();
					enemyTypes[shop].flags = (byte) stream.readShort();
					enemyTypes[shop].listId = (byte) stream.readShort();
				} else {
					stream.skipBytes(fieldsPerShop << 1);
				}
			}
			// Lists are numbered from 1, so a shop with listId 0, or with one past the last list,
			// keeps null item arrays.
			for (int list = 1; list < listCount; ++list) {
				// unused header value
				stream.readShort();
				short itemCount = stream.readShort();
				byte[] itemIds = new byte[itemCount];
				short[] itemCosts = new short[itemCount];
				short[] itemAmounts = new short[itemCount];
				for (int item = 0; item < itemCount; ++item) {
					itemIds[item] = (byte) stream.readShort();
					itemCosts[item] = stream.readShort();
					itemAmounts[item] = stream.readShort();
				}
				for (int shop = 0; shop < enemyTypes.length; ++shop) {
					if (enemyTypes[shop] != null && enemyTypes[shop].listId == list) {
						// Each matching shop gets its own arrays, so two shops on the same list
						// never share storage.
						enemyTypes[shop].itemIds = new byte[itemCount];
						enemyTypes[shop].itemCosts = new short[itemCount];
						enemyTypes[shop].itemAmounts = new short[itemCount];
						for (int item = 0; item < itemCount; ++item) {
							enemyTypes[shop].itemIds[item] = itemIds[item];
							enemyTypes[shop].itemCosts[item] = itemCosts[item];
							enemyTypes[shop].itemAmounts[item] = itemAmounts[item];
						}
					}
				}
			}
			stream.close();
			stream = null;
		} catch (Exception readError) {
			if (stream != null) {
				try {
					stream.close();
					stream = null;
				} catch (IOException closeError) {
					stream = null;
				}
			}
		}
	}

	// flags the shops referenced by type-2 map objects; shop 0 is always available
	private static boolean[] findVisibleShops() {
		boolean[] visible = new boolean[10];
		// Walks the object table until get returns null; params[8] must be a shop index from 0 to
		// 9.
		for (int index = 0; true; ++index) {
			Tile tile = null;
			tile = GameMap.objects.get(index);
			if (tile == null) {
				break;
			}
			if (tile.type != 2) {
				continue;
			}
			visible[tile.params[8]] = true;
		}
		visible[0] = true;
		return visible;
	}

	/**
	 * Opens a shop: it sizes the header, resets the selection and scroll, and switches to phase 7.
	 */
	private void enterShop(int shopIndex) {
		player.setState((byte) 0);
		selectedShop = shopIndex;

		activeShop = null;
		ShopEntry.headerHeight = 0;
		if (enemyTypes[selectedShop].textId >= 0) {
			// Header height is the largest of font height + 20 with text, title image height + 2,
			// and 66 with a portrait; for example, font 16, title 50 and a portrait give 66.
			ShopEntry.headerHeight = (short) (GameController.fontPrimary.getHeight() + 20);
		}
		if (enemyTypes[selectedShop].titleId >= 0 && audio.getHeight(enemyTypes[selectedShop].titleId, 0) + 2 > ShopEntry.headerHeight) {
			ShopEntry.headerHeight = (short) audio.getHeight(enemyTypes[selectedShop].titleId, 0);
			ShopEntry.headerHeight += 2;
		}
		if (enemyTypes[selectedShop].portraitId >= 0 && 64 + 2 > ShopEntry.headerHeight) {
			ShopEntry.headerHeight = 64;
			ShopEntry.headerHeight += 2;
		}

		ShopEntry.selection = 0;
		ShopEntry.scrollOffset = 0;

		// Shop 0 lists only items the player holds; if the first is not held, scrollItemsDown
		// moves the selection to the first held item, or to -1 when none is held.
		if (shopIndex == 0 && player.itemCount(enemyTypes[shopIndex].itemIds[ShopEntry.selection]) <= 0) {
			scrollItemsDown(enemyTypes[shopIndex]);
		}

		ShopEntry.scrollable = needsScroll(enemyTypes[selectedShop]);

		setPhase((byte) 7, false);
	}

	// determines whether the shop's item list is too long to fit on screen
	private static boolean needsScroll(ShopEntry shopInfo) {
		// Rows are 40 pixels high under a header gap of 6; for example, a header of 66 gives top
		// 72, so six visible rows reach 312, past the 292 limit, and need scrolling while five
		// reach 272 and do not.
		int top = ShopEntry.headerHeight + 6;
		int bottom = top + 40;
		int rows = 0;
		for (int item = 0; item < shopInfo.itemIds.length; ++item) {
			if (selectedShop != 0 || player.itemCount(shopInfo.itemIds[item]) > 0) {
				bottom += 40;
				// Counting stops once the running bottom passes 292 on an item before the current
				// selection.
				if (bottom > 292 && item < ShopEntry.selection) {
					break;
				}
				++rows;
			}
		}
		if (top + rows * 40 > 292) {
			return true;
		}
		return false;
	}

	// moves the shop selection up by one item; in shop 0 only items the player holds can be selected
	private static void scrollItemsUp(ShopEntry shopInfo) {
		int found = 0;
		if (selectedShop == 0) {
			found = -1;
			// Scans downward and remembers each held item, stopping at the first one below the
			// selection; if none is below, found ends at the lowest held index, and at -1 when
			// nothing is held.
			for (int item = shopInfo.itemIds.length - 1; item >= 0; --item) {
				if (player.itemCount(shopInfo.itemIds[item]) > 0) {
					found = item;
					if (item < ShopEntry.selection) {
						break;
					}
				}
			}
			ShopEntry.selection = (byte) found;
		} else if (--ShopEntry.selection < 0) {
			++ShopEntry.selection;
		}
	}

	// moves the shop selection down by one item; in shop 0 only items the player holds can be selected
	private static void scrollItemsDown(ShopEntry shopInfo) {
		int found = 0;
		if (selectedShop == 0) {
			found = -1;
			// Scans upward and stops at the first held item past the selection; otherwise found
			// ends at the highest held index, or -1.
			for (int item = 0; item < shopInfo.itemIds.length; ++item) {
				if (player.itemCount(shopInfo.itemIds[item]) > 0) {
					found = item;
					if (item > ShopEntry.selection) {
						break;
					}
				}
			}
			ShopEntry.selection = (byte) found;
		} else if (++ShopEntry.selection >= shopInfo.itemIds.length) {
			--ShopEntry.selection;
		}
	}

	// moves the aim point by key input plus random drift; fire strikes what lies under it
	private void updateCamera(int elapsed) {
		// Aiming continues while key 64 is up and the current mode has ammo in slot 0 or 2;
		// otherwise the else branch restores mode and state.
		if (!Platform.isPressed(64) && (player.ammo[player.mode][0] > 0 || player.ammo[player.mode][2] > 0)) {
			if (animState == 2 || animState == 3) {
				// During the post-strike rise and fall, both velocities are zeroed, so input and
				// decay do nothing.
				cutsceneFrame = 0;
				cityHeight = 0;
			} else if (Platform.isPressed(4)) {
				// Only one direction key counts per update because of the else-if chain; with
				// elapsed 50, each step is 50000 >> 10 = 48.
				cutsceneFrame -= elapsed * 1000 >> 10;
				if (cutsceneFrame < -3000) {
					cutsceneFrame = -3000;
				}
			} else if (Platform.isPressed(1)) {
				cityHeight -= elapsed * 1000 >> 10;
				if (cityHeight < -3000) {
					cityHeight = -3000;
				}
			} else if (Platform.isPressed(8)) {
				cutsceneFrame += elapsed * 1000 >> 10;
				if (cutsceneFrame > 3000) {
					cutsceneFrame = 3000;
				}
			} else if (Platform.isPressed(2)) {
				cityHeight += elapsed * 1000 >> 10;
				if (cityHeight > 3000) {
					cityHeight = 3000;
				}
			} else {
				// With no key held, each velocity decays toward 0 at the same rate and stops
				// exactly at 0 rather than crossing it.
				if (cityHeight > 0) {
					cityHeight -= elapsed * 1000 >> 10;
					if (cityHeight < 0) {
						cityHeight = 0;
					}
				} else if (cityHeight < 0) {
					cityHeight += elapsed * 1000 >> 10;
					if (cityHeight > 0) {
						cityHeight = 0;
					}
				}
				if (cutsceneFrame > 0) {
					cutsceneFrame -= elapsed * 1000 >> 10;
					if (cutsceneFrame < 0) {
						cutsceneFrame = 0;
					}
				} else if (cutsceneFrame < 0) {
					cutsceneFrame += elapsed * 1000 >> 10;
					if (cutsceneFrame > 0) {
						cutsceneFrame = 0;
					}
				}
			}
			// Velocity is added once per update without elapsed scaling, while drift below is
			// scaled by elapsed.
			anchorX += cutsceneFrame;
			anchorY += cityHeight;
			if (cutsceneIndex > 300) {
				shakeX = ResourceChecker.random(-1500, 1500);
				pendingAction = ResourceChecker.random(-1500, 1500);
				cutsceneIndex = 0;
			} else {
				cutsceneIndex += elapsed;
				anchorX += shakeX * elapsed >> 10;
				anchorY += pendingAction * elapsed >> 10;
			}
			// Clamping also zeroes that axis's velocity, so the aim does not keep pressing against
			// the edge.
			if (anchorX > (areaX + areaWidth << 10) + 512) {
				anchorX = (areaX + areaWidth << 10) + 512;
				cutsceneFrame = 0;
			} else if (anchorX < (areaX << 10) + 512) {
				anchorX = (areaX << 10) + 512;
				cutsceneFrame = 0;
			}
			if (anchorY > (areaY + areaHeight << 10) + 512) {
				anchorY = (areaY + areaHeight << 10) + 512;
				cityHeight = 0;
			} else if (anchorY < (areaY << 10) + 512) {
				anchorY = (areaY << 10) + 512;
				cityHeight = 0;
			}
			Structure structure = null;
			Structure target = null;
			if (animState != 2 && animState != 3) {
				updateCellRange(anchorX, anchorY);
				boolean flag = false;
				animState = 0;
				for (int row = gridMinY; row <= gridMaxY; ++row) {
					for (int column = gridMinX; column <= gridMaxX; ++column) {
						for (int index = 0; index < buildingCells[column][row].size(); ++index) {
							structure = (Structure) buildingCells[column][row].elementAt(index);
							// A structure counts as targeted when the aim is within one tile of it
							// horizontally and from two tiles above its base down to the base.
							if (structure.posX < anchorX - 1024 || structure.posX > anchorX + 1024 || anchorY < structure.posY - 2048 || anchorY > structure.posY) {
								continue;
							}
							flag = true;
							target = structure;
							animState = 1;
							// break leaves only the current cell's list, so a match in a later
							// scanned cell replaces target.
							break;
						}
					}
				}
			}
			switch (animState) {
				case 0 :
					if (Platform.isPressed(16)) {
						for (int row = gridMinY; row <= gridMaxY; ++row) {
							for (int column = gridMinX; column <= gridMaxX; ++column) {
								for (int index = 0; index < airGrid[column][row].size(); ++index) {
									Projectile projectile = (Projectile) airGrid[column][row].elementAt(index);
									// With no structure targeted, fire hits every projectile
									// within one tile in both axes around the aim.
									if (projectile.posX >= anchorX - 1024 && projectile.posX <= anchorX + 1024 && projectile.posY >= anchorY - 1024 && projectile.posY <= anchorY + 1024) {
										projectile.damage(1000);
									}
								}
							}
						}
						player.strike();
						animState = 2;
						// The rise tops out 600 units above the strike point, but never above the
						// area's top margin; alarmTicks keeps the strike Y for the return.
						cameraMinY = anchorY - 600 < (areaY << 10) + 512 ? (areaY << 10) + 512 : anchorY - 600;
						alarmTicks = anchorY;
						// Clearing the pressed keys makes one press produce only one strike.
						Platform.clearPressed();
					}
					break;

				case 1 :
					if (Platform.isPressed(16)) {
						if (target != null) {
							target.damage(1000);
						}
						player.strike();
						animState = 2;
						cameraMinY = anchorY - 600 < (areaY << 10) + 512 ? (areaY << 10) + 512 : anchorY - 600;
						alarmTicks = anchorY;
						Platform.clearPressed();
					}
					break;

				case 2 :
					// The rise is fast: with elapsed 50 it moves 750000 >> 10 = 732, so a 600 rise
					// finishes in one update.
					anchorY -= elapsed * 15000 >> 10;
					if (anchorY < cameraMinY) {
						anchorY = cameraMinY;
					}
					if (anchorY <= cameraMinY) {
						animState = 3;
					}
					break;

				case 3 :
					// The fall is slower, 146 per update at elapsed 50, and it ends exactly at the
					// stored Y before aiming resumes.
					anchorY += elapsed * 3000 >> 10;
					if (anchorY > alarmTicks) {
						anchorY = alarmTicks;
					}
					if (anchorY >= alarmTicks) {
						animState = 0;
					}
					break;

				default :
					break;
			}
		} else {
			player.mode = nextMode;
			setState(nextSpawnSlot);
			refreshActiveZone();
		}
	}

	// sound effects are rate-limited: an effect replays only after its minimum interval,
	// and only while fewer than two effects are still within their intervals
	private void initLastUsed() {
		lastUsed = new long[13];
		for (int index = 0; index < lastUsed.length; ++index) {
			lastUsed[index] = 0L;
		}
	}

	/**
	 * id must be 0 to 12 so it can index lastUsed and Assets.soundIntervals; negative ids mean no
	 * sound.
	 */
	private void playSoundEffect(byte id) {
		if (id < 0) {
			return;
		}
		SoundManager.getInstance();
		if (lastUsed[id] + Assets.soundIntervals[id] < System.currentTimeMillis()) {
			int busy = 0;
			long now = System.currentTimeMillis();
			// The requested id's own interval has already passed, so it is not counted; for
			// example, two other effects still in their intervals make busy 2 and skip playback.
			for (int index = lastUsed.length - 1; index >= 0; --index) {
				if (lastUsed[index] + Assets.soundIntervals[index] >= now) {
					++busy;
				}
			}
			if (busy < 2) {
				SoundManager.getInstance().play(id, GameController.getInstance().musicLevel, false);
				// The timestamp is updated only when the effect actually plays, so a skipped
				// request may play on a later call.
				lastUsed[id] = System.currentTimeMillis();
			}
		}
	}

	/**
	 * True only in phase 1, outside states 0 and 13, and while the sound level is nonzero.
	 */
	public static boolean isGameplayActive() {
		if (phase == 1) {
			switch (state) {
				case 0 :
				case 13 :
					break;

				default :
					if (GameController.getInstance().soundLevel != 0) {
						return true;
					}
					break;
			}
		}
		return false;
	}

	// builds the spatial partition grids from all level entities
	private void buildGrids() {
		buildingCells = new Vector[GameMap.columns][GameMap.rows];
		cellBuckets = new Vector[GameMap.columns][GameMap.rows];
		airGrid = new Vector[GameMap.columns][GameMap.rows];
		itemGrid = new Vector[GameMap.columns][GameMap.rows];
		lanesE = new Vector[GameMap.columns][GameMap.rows];
		gridTiles = new Vector[GameMap.columns][GameMap.rows];
		for (int column = 0; column < GameMap.columns; ++column) {
			for (int row = 0; row < GameMap.rows; ++row) {
				buildingCells[column][row] = new Vector();
				cellBuckets[column][row] = new Vector();
				airGrid[column][row] = new Vector();
				itemGrid[column][row] = new Vector();
				lanesE[column][row] = new Vector();
				gridTiles[column][row] = new Vector();
			}
		}
		// Each entity's updateCell is called first because the cell fields it sets,
		// conversationIndex and cellY, are used as the grid index.
		for (int index = 0; index < debris.size(); ++index) {
			Structure structure = (Structure) debris.elementAt(index);
			structure.updateCell();
			buildingCells[structure.conversationIndex][structure.cellY].addElement(structure);
		}
		for (int index = 0; index < effects.size(); ++index) {
			Projectile projectile = (Projectile) effects.elementAt(index);
			projectile.updateCell();
			airGrid[projectile.conversationIndex][projectile.cellY].addElement(projectile);
		}
		// activeUnits and extras may be null and are then skipped; debris, effects and doors must
		// be present.
		if (activeUnits != null) {
			for (int index = 0; index < activeUnits.size(); ++index) {
				Blocker blocker = (Blocker) activeUnits.elementAt(index);
				blocker.updateCell();
				cellBuckets[blocker.conversationIndex][blocker.cellY].addElement(blocker);
			}
		}
		for (int index = 0; index < doors.length; ++index) {
			Trap trap = doors[index];
			trap.updateCell();
			itemGrid[trap.conversationIndex][trap.cellY].addElement(trap);
		}
		if (extras != null) {
			for (int index = 0; index < extras.size(); ++index) {
				Bomb bomb = (Bomb) extras.elementAt(index);
				bomb.updateCell();
				lanesE[bomb.conversationIndex][bomb.cellY].addElement(bomb);
			}
		}
		for (short region = 0; region < effectSprites.length; ++region) {
			// Region bounds are in tiles and >> 3 turns them into cells; for example, left 5 and
			// right 17 cover columns 0 to 2, and the region index is stored in each one.
			int firstColumn = effectSprites[region].left >> 3;
			int lastColumn = effectSprites[region].right >> 3;
			int firstRow = effectSprites[region].top >> 3;
			int lastRow = effectSprites[region].bottom >> 3;
			for (int row = firstRow; row <= lastRow; ++row) {
				for (int column = firstColumn; column <= lastColumn; ++column) {
					gridTiles[column][row].addElement(new Short(region));
				}
			}
		}
	}

	// computes the grid cells around a world position, widened by one cell toward the nearer neighbour
	private void updateCellRange(int x, int y) {
		// x >> 13 is the cell, and (x >> 10) & 7 is the tile within it; for example, x = 20480
		// gives cell 2 and tile 4, so the right half widens the range to cells 2 and 3.
		gridMinX = gridMaxX = x >> 13;
		if ((x >> 10 & 7) >= 4) {
			if (gridMaxX < GameMap.lastColumn) {
				++gridMaxX;
			}
		} else if (gridMinX > 0) {
			--gridMinX;
		}
		gridMinY = gridMaxY = y >> 13;
		if ((y >> 10 & 7) >= 4) {
			if (gridMaxY < GameMap.lastRow) {
				++gridMaxY;
			}
		} else if (gridMinY > 0) {
			--gridMinY;
		}
	}

	// flags the type ids this level uses: types 0 and 1, type 28 with a boss,
	// and those of its enemies, palettes, animations and sprites
	private boolean[] collectTileFlags() {
		// Type ids must be from 0 to 29 to index this array.
		boolean[] used = new boolean[30];
		for (int index = 0; index < used.length; ++index) {
			used[index] = false;
		}
		used[0] = true;
		used[1] = true;
		if (hasBoss) {
			used[28] = true;
		}
		if (enemySlots != null) {
			for (int index = 0; index < enemySlots.length; ++index) {
				if (enemySlots[index] != null && enemySlots[index].typeId >= 0) {
					used[enemySlots[index].typeId] = true;
				}
			}
		}
		if (paletteIndices != null) {
			for (int index = 0; index < paletteIndices.length; ++index) {
				used[paletteIndices[index]] = true;
			}
		}
		for (int index = 0; index < animations.length; ++index) {
			if (animations[index] != null) {
				used[animations[index].typeId] = true;
			}
		}
		for (int index = 0; index < sprites.length; ++index) {
			if (sprites[index] != null) {
				used[sprites[index].typeId] = true;
			}
		}
		return used;
	}

	// recalculates the visible world-space bounding box for rendering optimization
	private static void updateViewBounds() {
		// The view reaches 4 tiles past the screen on each side, 2 tiles above and 5 below,
		// clamped to the world.
		viewMinX = camera.x - 4096;
		if (viewMinX < 0) {
			viewMinX = 0;
		}
		viewMaxX = camera.x + (GameMap.screenColumns << 10) + 4096;
		if (viewMaxX >= GameMap.worldWidth) {
			viewMaxX = GameMap.worldWidth - 1;
		}
		viewMinY = camera.y - 2048;
		if (viewMinY < 0) {
			viewMinY = 0;
		}
		viewMaxY = camera.y + (GameMap.screenRows << 10) + 2048 + 3072;
		if (viewMaxY >= GameMap.worldHeight) {
			viewMaxY = GameMap.worldHeight - 1;
		}
		// Shift precedence makes this >> 13, turning world units into grid cells of 8 tiles.
		blockMinX = viewMinX >> 8 + 5;
		blockMaxX = viewMaxX >> 8 + 5;
		blockMinY = viewMinY >> 8 + 5;
		blockMaxY = viewMaxY >> 8 + 5;
	}

	private static boolean isInView(int x, int y) {
		// The bounds are inclusive, so a point exactly on an edge counts as in view.
		if (x < viewMinX || x > viewMaxX || y < viewMinY || y > viewMaxY) {
			return false;
		}
		return true;
	}
}
