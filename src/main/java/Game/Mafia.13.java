/*
 * Runs one level of the game and its casino slot machine. levelInit either hands a new level to
 * the game states for loading or, when that level is already loaded, calls levelReset. levelReset
 * rebuilds the actor lists, spatial zones, timers and the shared text buffer in a fixed order, and
 * levelDispose drops them again. The slot machine is a state machine kept in static fields:
 * jackpotUpdate advances it each frame from the elapsed time, and jackpotPaint draws it from those
 * same fields. World positions and reel offsets are fixed-point values with 10 fractional bits.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;

import TALTEDEX.Edit;
import TALTEDEX.TextBox;
import WelbeLia.Util;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final public class Mafia implements Game_2
{
	private static Player2											player;

	private static Map												map;
	private static Anim												portraitsAnimation;
	public Txt														txt;

	// texty...
	private Txt														txtConversationsAndQuests;

	public static TextBox											textBox;
	public Edit														nickEdit;

	// pomocný counter pre animácie
	private static int												animationGlobalCounter;

	private static Camera											camera;

	private CarType[]												carTypes;
	private Vector													cars;
	private Vector													carsWaitingForSpawn;

	private Vector													citizens;
	private CitizenType[]											citizenTypes;
	private Polygon													collisionBoundingBox;
	private Conversation[]											conversation;
	private byte[]													dummiesSpriteID;
	private Dummy[]													dummies;

	// zoznam nepriateľov v hre
	private EnemyType[]												enemyTypes;
	private Vector													enemies;

	private Citizen													epilogCitizen;
	private Car														epilogCar;

	// trigery
	private Vector													hotSpots;
	private Trigger													hotSpotTriggerActive;

	// animácie HUDu
	private static Anim												hudAnimation;
	/**
	 * Shared 20-char scratch buffer for HUD strings, created in levelReset and nulled in
	 * levelDispose; the prize caption (text 38, a space, up to four digits and '$') must fit in
	 * it.
	 */
	private static char[]											hudTxtBuffer;

	// zoznam itemov
	private short[]													itemsLootTable;

	private Vector													itemMessages;

	// casino...
	private static byte												jackpotState;
	/**
	 * Reel speeds stored shifted left by 4; the low 4 bits let the small per-update deceleration
	 * in jackpotAccelerationf take effect gradually.
	 */
	private static int[]											jackpotSpeedf;
	private static int[]											jackpotAccelerationf;
	/**
	 * Symbol ids for three reels of six positions each; position 3 is the one evaluated as the
	 * payline.
	 */
	private static int[][]											jackpotSlot;					// pozície
	// symbolov
	private static Anim												jackpotAnim;
	private static int												jackpotTotalHeight;
	private static int												jackpotFirstItemHeight;
	/**
	 * Per-reel scroll offset, 1 << 10 per pixel; the wrap in jackpotUpdate keeps it within one
	 * 40-pixel symbol spacing.
	 */
	private static int[]											jackpotItemDifferenceYf;
	/**
	 * Together with the next two fields, -1 means the current spin has not been evaluated yet.
	 */
	private static int												jackpotPrizeCurrent;
	private static int												jackpotIndexOfPrizeCombinationCurrent;
	/**
	 * How many reels the win covers (1 to 3); jackpotIndexOfPrizeCombinationCurrent holds the
	 * first covered reel.
	 */
	private static int												jackpotNumberOfWinsItem;

	// ID aktuálne načítaného levelu. Ak je rovná -1 znamená to že nie je načítaný ani žiadny level
	private static byte												levelLoaded						= -1;
	/**
	 * Number of the levelReset step last started, from 0 to 20; because levelReset swallows
	 * exceptions, a final value below 20 names the step that threw.
	 */
	private static byte												levelLoadingReset;
	private static long												levelTimeCurrent;

	// úschovňa pre textbox informačnej hlášky správy
	public static TextBox											messageTextBox;
	private static boolean											rainVisible;
	private int[]													rainPositionX;
	private int[]													rainPositionY;
	private int[]													rainHeight;
	private byte													scenarioProgressCounter;
	private Shop[]													shops;
	/**
	 * Per-zone buckets indexed [x][y]; paint loops read only the zones between the
	 * spritesDisplaySpatialZoneVisible bounds.
	 */
	private Vector[][]												spatialZonesEnemies;
	private Vector[][]												spatialZonesCars;
	private Vector[][]												spatialZonesCitizens;
	private Vector[][]												spatialZonesStaticNoCollision;
	private Vector[][]												spatialZonesStaticCollision;
	private Vector[][]												spatialZonesItems;
	private Vector[][]												spatialZonesTrafficControlIndices;

	// ukazovatel viditeľnosti jednotlivých vrstiev sprite súboru vykreslavaných
	// na mapu
	private boolean[]												spritesAppearence;
	private Anim[]													sprites;
	/**
	 * Visible world rectangle in the same fixed-point units as object positions; the zone bounds
	 * choose which buckets to read, and these borders filter the objects inside them.
	 */
	private static int												spritesDisplayBorderLeftF;
	private static int												spritesDisplayBorderRightF;
	private static int												spritesDisplayBorderTopF;
	private static int												spritesDisplayBorderBottomF;
	private static int												spritesDisplaySpatialZoneVisibleLeft;
	private static int												spritesDisplaySpatialZoneVisibleRight;
	private static int												spritesDisplaySpatialZoneVisibleTop;
	private static int												spritesDisplaySpatialZoneVisibleBottom;
	Vector															timers;
	private Vector													trafficLights;
	private TrafficControlZone[]									trafficControlZones;

	// vykresli predmety v hre
	private void itemsPaint(Graphics graphics)
	{
		Item item;
		for (int indexY = spritesDisplaySpatialZoneVisibleTop; indexY <= spritesDisplaySpatialZoneVisibleBottom; indexY++)
		{
			for (int indexX = spritesDisplaySpatialZoneVisibleLeft; indexX <= spritesDisplaySpatialZoneVisibleRight; indexX++)
			{
				// Walks each bucket from its last element to its first.
				for (int index = spatialZonesItems[indexX][indexY].size() - 1; index >= 0; index--)
				{
					item = (Item) spatialZonesItems[indexX][indexY].elementAt(index);
					// A visible zone can still hold objects that are off screen, so only items
					// inside the fixed-point display borders are drawn.
					if (item.positionXf >= spritesDisplayBorderLeftF && item.positionXf <= spritesDisplayBorderRightF && item.positionYf >= spritesDisplayBorderTopF && item.positionYf <= spritesDisplayBorderBottomF)
					{
						// World to screen: subtract the camera, scale by the tile size, add half
						// of 1 << 10 and shift right by 10 to round to the nearest pixel. For
						// example, 1.5 tiles (1536) with a 16-pixel tile gives (24576 + 512) >> 10
						// = 24. Sequence 0 is drawn first, beneath the item's own sequence.
						sprites[1].drawFrame(graphics, 0, animationGlobalCounter, ((item.positionXf - camera.posXf) * Map.tileWidth + (1 << 9)) >> 10, ((item.positionYf - camera.posYf) * Map.tileHeight + (1 << 9)) >> 10, 1);
						sprites[1].drawFrame(graphics, item.getCurrentSequence(), animationGlobalCounter, ((item.positionXf - camera.posXf) * Map.tileWidth + (1 << 9)) >> 10, ((item.positionYf - camera.posYf) * Map.tileHeight + (1 << 9)) >> 10, 1);
					}
				}
			}
		}
	}

	private void jackpotInit()
	{
		// init symbolov na slotoch
		jackpotState = 1;
		jackpotSpeedf = new int[3];
		jackpotAccelerationf = new int[3];
		jackpotSlot = new int[3][6];
		jackpotItemDifferenceYf = new int[3];
		// Six symbols 40 pixels apart form a 240-pixel strip that is centred vertically, so symbol
		// 3 lands at H/2 - 120 + 3 * 40 = H/2.
		jackpotTotalHeight = 40 * 6;
		jackpotFirstItemHeight = (C.getScreenHeight() >> 1) - (jackpotTotalHeight >> 1);

		jackpotPrizeCurrent = -1;
		jackpotIndexOfPrizeCombinationCurrent = -1;
		jackpotNumberOfWinsItem = -1;

		for (int row = 0; row < 3; row++)
		{
			for (int item = 0; item < 6; item++)
			{
				boolean valueUnique = false;
				// Redraws a value until no earlier position in the same reel holds it, so each
				// reel carries six distinct symbols; this only ends if getRandom(0, 6) can yield
				// at least six different values.
				while (!valueUnique)
				{
					jackpotSlot[row][item] = Util.getRandom(0, 6);
					valueUnique = true;
					for (int counter = 0; counter < item; counter++)
					{
						if (jackpotSlot[row][item] == jackpotSlot[row][counter])
						{
							valueUnique = false;
							break;
						}
					}
				}
			}
		}
		for (int counter = 0; counter < 3; counter++)
		{
			jackpotItemDifferenceYf[counter] = 0;
		}
	}

	private void jackpotUpdate(int deltaTime)
	{
		// On action 128, XOR-ing the state with itself sets it to 0 and rollerInit runs; the state
		// chain below is checked afterwards, so the state 0 branch calls jackpotInit in the same
		// update.
		if (C.getAction(128))
		{
			C.keyClear();
			jackpotState ^= jackpotState;
			rollerInit((byte) 1, false);
		}

		// init
		if (jackpotState == 0)
		{
			jackpotInit();
		}

		// pripravenost na otocenie kolies
		else if (jackpotState == 1)
		{
			if (C.getAction(64) || C.getAction(16))
			{
				C.keyClear();
				// A spin costs 5 from statistic 3, the same counter that receives winnings. Too
				// little money shows message text 39 and the machine stays in state 1.
				if (player.getStatistic((byte) 3) >= 5)
				{
					Player2.stats[3] -= 5;
					jackpotState = 2;
					for (int counter = 0; counter < 3; counter++)
					{
						// The start speed is 500..600 shifted left by 4, e.g. 550 becomes 8800;
						// with decelerations of 4..6 the reels stop at different times.
						jackpotSpeedf[counter] = Util.getRandom(500, 600);
						jackpotSpeedf[counter] = jackpotSpeedf[counter] << 4;
						jackpotAccelerationf[counter] = Util.getRandom(4, 6);
					}
				}
				else
				{
					messageInit(txt.getText(39), txt, false, false, false, -1, -1);
				}
			}
		}
		// pocas otaceni kolies
		else if (jackpotState == 2)
		{
			// posuvanie symbolov v lineach
			for (int row = 0; row < 3; row++)
			{
				// Settling: once a reel's speed is 0, its leftover offset shrinks by deltaTime <<
				// 6 per update until it reaches 0, sliding the strip back into alignment; e.g. a
				// deltaTime of 50 removes 3200 units, about 3 pixels.
				if (jackpotSpeedf[row] == 0 && jackpotItemDifferenceYf[row] > 0)
				{
					jackpotItemDifferenceYf[row] -= deltaTime << 6;
					if (jackpotItemDifferenceYf[row] <= 0)
					{
						jackpotItemDifferenceYf[row] = 0;
					}
				}
				else
				{
					if (jackpotSpeedf[row] > 0)
					{
						// The offset grows by speed >> 4 per unit of deltaTime; a speed of 8800
						// with a deltaTime of 50 adds 550 * 50 = 27500, about 26 pixels.
						jackpotItemDifferenceYf[row] += (jackpotSpeedf[row] >> 4) * deltaTime;
						// Each time the offset passes 40 pixels, the strip rotates one position
						// and 40 << 10 is subtracted, so the symbols move down the slots while the
						// offset stays small.
						while (jackpotItemDifferenceYf[row] >> 10 > 40)
						{
							jackpotSwapElements(jackpotSlot[row]);
							jackpotItemDifferenceYf[row] -= 40 << 10;
						}
						// Speed falls by acceleration times deltaTime and is clamped at 0; at 8800
						// with acceleration 5 and a deltaTime of 50, each update removes 250, so
						// the reel stops after about 36 updates.
						jackpotSpeedf[row] = (jackpotSpeedf[row] - jackpotAccelerationf[row] * deltaTime) < 0 ? 0 : (jackpotSpeedf[row] - jackpotAccelerationf[row] * deltaTime);
					}
				}
			}
			// pokial sa vsetke toycia priradime stav vyhodnotenia
			if ((jackpotSpeedf[0] == 0 && jackpotSpeedf[1] == 0 && jackpotSpeedf[2] == 0) && (jackpotItemDifferenceYf[0] == 0 && jackpotItemDifferenceYf[1] == 0 && jackpotItemDifferenceYf[2] == 0))
			{
				// Evaluation waits until every speed and offset is 0, so slot 3 of each reel is
				// the symbol resting in its window.
				jackpotState = 3;
				jackpotPrizeCurrent = -1;
				jackpotIndexOfPrizeCombinationCurrent = -1;
				jackpotNumberOfWinsItem = -1;
			}
		}
		// vyhodnotenie vyhernencej kombinacie symbolov
		else if (jackpotState == 3)
		{
			// Setting the prize to 0 here makes later updates in state 3 skip this block, so a
			// spin pays out only once.
			if (jackpotPrizeCurrent == -1 && jackpotIndexOfPrizeCombinationCurrent == -1)
			{
				jackpotPrizeCurrent = 0;
				// Each table entry is a sequence of 1, 2 or 3 symbols matched against slot 3 of
				// the reels; entries of any other length are ignored.
				for (int combination = 0; combination < Cfg.JACKPOT_WIN_COMBINATION.length; combination++)
				{
					switch (Cfg.JACKPOT_WIN_COMBINATION[combination].length)
					{
					case 1:
						// For a single symbol, the first reel showing it is recorded, but only if
						// that entry's prize beats the best so far; the break stops at the first
						// matching reel.
						for (int row = 0; row < 3; row++)
						{
							if (jackpotSlot[row][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0] && Cfg.JACKPOT_WIN_PRIZE[combination] > jackpotPrizeCurrent)
							{
								jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
								jackpotIndexOfPrizeCombinationCurrent = row;
								jackpotNumberOfWinsItem = 1;
								break;
							}
						}
						break;

					case 2:
						// A pair must sit on adjacent reels, with reels 0-1 checked before 1-2.
						// This case and the triple case assign without comparing against the
						// current prize, so a later matching entry replaces an earlier one
						// whatever its value.
						if (jackpotSlot[0][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0] && jackpotSlot[1][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][1])
						{
							jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
							jackpotIndexOfPrizeCombinationCurrent = 0;
							jackpotNumberOfWinsItem = 2;
						}
						else if (jackpotSlot[1][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0] && jackpotSlot[2][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][1])
						{
							jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
							jackpotIndexOfPrizeCombinationCurrent = 1;
							jackpotNumberOfWinsItem = 2;
						}
						break;
						
					case 3:
						if ((jackpotSlot[0][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][0]) && (jackpotSlot[1][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][1]) && (jackpotSlot[2][3] == Cfg.JACKPOT_WIN_COMBINATION[combination][2]))
						{
							jackpotPrizeCurrent = Cfg.JACKPOT_WIN_PRIZE[combination];
							jackpotIndexOfPrizeCombinationCurrent = 0;
							jackpotNumberOfWinsItem = 3;
						}
						break;

					default:
						break;
					}
				}
				// A miss adds 0 here.
				Player2.stats[3] += jackpotPrizeCurrent;
			}
			// Returning to state 1 keeps the reels where they landed until the next spin.
			if (C.getAction(64) || C.getAction(16))
			{
				jackpotState = 1;
			}
		}
	}

	private void jackpotSwapElements(int[] slots)
	{
		// Rotates the array right by one, so [a,b,c,d,e,f] becomes [f,a,b,c,d,e]; copying from the
		// end backwards keeps values from being overwritten before they move.
		int value = slots[slots.length - 1];
		for (int counter = slots.length - 2; counter >= 0; counter--)
		{
			slots[counter + 1] = slots[counter];
		}
		slots[0] = value;
	}

	private void jackpotPaint(Graphics graphics)
	{
		// The roller is drawn first in every state so the machine layers cover it; in state 0 only
		// the roller is shown.
		rollerPaint(graphics);
		if (jackpotState == 0)
			return;

		if (jackpotState == 1 || jackpotState == 2)
		{
			// Sequences 2, 3 and 4 belong to reels 0, 1 and 2; the result branches below swap in
			// 5, 6 and 7, timed by animationGlobalCounter, for the reels a win covers.
			jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
			jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
			jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
		}
		else
		// casino vyhodnotenie
		{
			if (jackpotPrizeCurrent > 0)
			{
				// The lit reels follow the evaluation: a single symbol lights the reel at the
				// stored index, a pair lights that index and the next one, and a triple lights all
				// three.
				if (jackpotNumberOfWinsItem == 1)
				{
					// prva line
					if (jackpotIndexOfPrizeCombinationCurrent == 0)
					{
						jackpotAnim.drawFrame(graphics, 5, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
					// druha line
					else if (jackpotIndexOfPrizeCombinationCurrent == 1)
					{
						jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
					// tretia line
					else if (jackpotIndexOfPrizeCombinationCurrent == 2)
					{
						jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 7, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
				}
				else if (jackpotNumberOfWinsItem == 2)
				{
					// prva line
					if (jackpotIndexOfPrizeCombinationCurrent == 0)
					{
						jackpotAnim.drawFrame(graphics, 5, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
					// druha line
					else if (jackpotIndexOfPrizeCombinationCurrent == 1)
					{
						jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
						jackpotAnim.drawFrame(graphics, 7, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					}
				}
				else if (jackpotNumberOfWinsItem == 3)
				{
					jackpotAnim.drawFrame(graphics, 5, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					jackpotAnim.drawFrame(graphics, 6, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
					jackpotAnim.drawFrame(graphics, 7, animationGlobalCounter, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
				}

			}
			else
			{
				jackpotAnim.drawFrame(graphics, 2, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
				jackpotAnim.drawFrame(graphics, 3, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
				jackpotAnim.drawFrame(graphics, 4, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);
			}

			// text sumy, ktoru sme vyhrali
			int textPos = 0;
			if (jackpotPrizeCurrent > 0)
			{
				for (int counter = 0; counter < txt.getText(38).length; counter++)
				{
					hudTxtBuffer[textPos++] = txt.getText(38)[counter];
				}

				hudTxtBuffer[textPos++] = ' ';
				int value = jackpotPrizeCurrent;
				int index = 1;
				if (value > 0)
				{
					if (value > 9999)
						value = 9999;

					// Writes up to four digits, capped at 9999, and skips leading zeros: index
					// stays 1 until the first non-zero digit, after which zeros are printed. For
					// example, 250 skips the thousands digit and then writes 2, 5 and 0.
					for (int divisor = 1000; divisor > 0; divisor /= 10)
					{
						int number = (value / divisor);
						value -= (number * divisor);
						if (number != 0 || index == 0)
						{
							hudTxtBuffer[textPos++] = (char) (48 + number);
							index = 0;
						}
					}
				}
				else
				{
					hudTxtBuffer[textPos++] = '0';
				}
				hudTxtBuffer[textPos++] = '$';
			}
			else
			{
				for (int counter = 0; counter < txt.getText(98).length; counter++)
				{
					hudTxtBuffer[textPos++] = txt.getText(98)[counter];
				}
			}
			// textPos is passed as the length, so characters left over from longer earlier strings
			// are not drawn.
			txt.drawText(graphics, hudTxtBuffer, textPos, (C.getScreenWidth() >> 1), (C.getScreenHeight() - 45), 1);
		}

		// linka predpocitana od stredu obrazovky
		// prva alebo lava
		graphics.setClip((C.getScreenWidth() >> 1) - 54 - 27 - 4 + 9, (C.getScreenHeight() >> 1) - 35 + 9, 36, 52);
		for (int item = 0; item < 6; item++)
		{
			// All six symbols are drawn 40 pixels apart, shifted by the whole-pixel part of the
			// offset, and the clip hides the rest; sequence 9 plus the symbol id selects the art.
			jackpotAnim.drawFrame(graphics, 9 + jackpotSlot[0][item], 0, ((C.getScreenWidth() >> 1) - 54 - 4), jackpotFirstItemHeight + item * 40 + (jackpotItemDifferenceYf[0] >> 10), 0);
		}

		// druha
		graphics.setClip((C.getScreenWidth() >> 1) - 27 + 9, (C.getScreenHeight() >> 1) - 35 + 9, 36, 52);
		for (int item = 0; item < 6; item++)
		{
			jackpotAnim.drawFrame(graphics, 9 + jackpotSlot[1][item], 0, (C.getScreenWidth() >> 1), jackpotFirstItemHeight + item * 40 + (jackpotItemDifferenceYf[1] >> 10), 0);
		}

		// tretia alebo prava
		graphics.setClip((C.getScreenWidth() >> 1) + 27 + 4 + 9, (C.getScreenHeight() >> 1) - 35 + 9, 36, 52);
		for (int item = 0; item < 6; item++)
		{
			jackpotAnim.drawFrame(graphics, 9 + jackpotSlot[2][item], 0, (C.getScreenWidth() >> 1) + 54 + 4, jackpotFirstItemHeight + item * 40 + (jackpotItemDifferenceYf[2] >> 10), 0);
		}
		// The clip is restored before the front frame and the HUD so they are not cut to the last
		// reel window.
		graphics.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());

		// predny rukav automatu
		jackpotAnim.drawFrame(graphics, 8, 0, (C.getScreenWidth() >> 1), (C.getScreenHeight() >> 1), 1);

		hudCashPaint(graphics);
		Application.getSingleton().softs_Paint(graphics, 0, 1);
	}
	
	private boolean jackpotDetermineAppearance()
	{
		// True when the hot-spot trigger layer returns a trigger for getTriggerByType(13, 0).
		return Map.layerTriggersHotSpots.getTriggerByType(13, 0) != null ? true : false;
	}

	// inicializovanie levelu; ak je uz nacitany, iba sa resetuje
	private void levelInit(final byte levelId)
	{
		// A different level goes through game state 1 and in-game state 0 instead of being reset
		// here; the same level is reset in place, with the start transition.
		if (levelLoaded != levelId)
		{
			gameSetState((byte) 1);
			inGameSetState((byte) 0);
		}
		else
		{
			levelReset(true);
		}
	}

	private void levelDispose()
	{
		// Disposes the map and then nulls every level-scoped reference so C.gc can reclaim them;
		// jackpotState, rainVisible, player and the map reference itself keep their values.
		map.dispose();

		camera = null;
		carTypes = null;
		cars = null;
		carsWaitingForSpawn = null;
		citizens = null;
		citizenTypes = null;
		collisionBoundingBox = null;
		conversation = null;
		dummiesSpriteID = null;
		dummies = null;
		enemyTypes = null;
		enemies = null;
		epilogCitizen = null;
		epilogCar = null;
		hotSpots = null;
		hotSpotTriggerActive = null;
		hudAnimation = null;
		hudTxtBuffer = null;
		itemsLootTable = null;
		itemMessages = null;

		jackpotSpeedf = null;
		jackpotAccelerationf = null;
		jackpotSlot = null;
		jackpotAnim = null;
		jackpotItemDifferenceYf = null;

		messageTextBox = null;
		nickEdit = null;
		portraitsAnimation = null;
		rainPositionX = null;
		rainPositionY = null;
		rainHeight = null;
		shops = null;
		spatialZonesEnemies = null;
		spatialZonesCars = null;
		spatialZonesCitizens = null;
		spatialZonesStaticNoCollision = null;
		spatialZonesStaticCollision = null;
		spatialZonesItems = null;
		spatialZonesTrafficControlIndices = null;
		spritesAppearence = null;
		sprites = null;
		textBox = null;
		timers = null;
		trafficLights = null;
		trafficControlZones = null;
		txtConversationsAndQuests = null;
		// -1 marks that no level is loaded, so the next levelInit loads rather than resets.
		levelLoaded = -1;

		C.gc();
	}

	private void levelReset(boolean startTransition)
	{
		try
		{
			// Each step sets levelLoadingReset before it runs; the catch below discards any
			// exception, and this value then shows how far the reset got.
			levelLoadingReset = 0;
			// Enemies and citizens are each initialised before they are spawned, and traffic
			// lights and control zones are created before the lights are assigned to zones.
			enemiesInit();
			levelLoadingReset = 1;
			enemiesSpawn();

			levelLoadingReset = 2;
			dummiesSpawn();
			levelLoadingReset = 3;
			carsSpawn();

			levelLoadingReset = 4;
			citizensInit();
			levelLoadingReset = 5;
			citizensSpawn();

			levelLoadingReset = 6;
			itemsInit();

			levelLoadingReset = 7;
			playerInit();
			levelLoadingReset = 8;
			crimeLevelReset();

			levelLoadingReset = 9;
			hotspotsInit();

			levelLoadingReset = 10;
			trafficLightsSpawn();
			levelLoadingReset = 11;
			trafficControlZonesSpawn();
			levelLoadingReset = 12;
			trafficLightsAssignToZones();
			levelLoadingReset = 13;
			// Runs after all spawning and item set-up, so the objects created above exist when the
			// zones are built.
			spatialZonesInit();

			levelLoadingReset = 14;
			scenarioProgressCounter = 0;
			// XOR with itself clears the level time to 0.
			levelTimeCurrent ^= levelTimeCurrent;

			itemMessages = new Vector();

			levelLoadingReset = 15;
			levelLoadingReset = 16;

			// inicializacia atributov
			timers = new Vector();
			collisionBoundingBox = new Polygon(4);
			// Recreated on every reset; jackpotPaint writes into it, so the slot machine can only
			// be painted after levelReset passes this step.
			hudTxtBuffer = new char[20];

			levelLoadingReset = 17;
			cameraInit();

			levelLoadingReset = 18;
			if (rainVisible)
			{
				// Rain arrays are allocated only when rainVisible is set; otherwise they keep
				// their previous value, which is null after levelDispose.
				rainInit();
			}

			levelLoadingReset = 19;

			if (startTransition)
			{
				// Runs only when requested; levelInit always passes true.
				transitionStart((byte) 1, true);
			}

			levelLoadingReset = 20;
		}
		catch (Exception e)
		{

		}
	}

}
