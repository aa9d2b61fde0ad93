/*
 * Runs one level of play and its intro screens. A state byte picks which update and paint routines
 * run each frame, and the HUD is painted over the world. The intro lowers a level map from above
 * the screen and shows it with blinking "press fire" text until the action key is pressed. It then
 * raises the map and starts the level, or first shows an info screen when isInfoScreen is set.
 * Items sit in per-sector vectors and floating item messages rise until they expire. World
 * positions are fixed point with 10 fractional bits and are drawn relative to the shared camera.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Gfx;
import TorbeRix.Txt;

import ZenvoRa.Camera;
import ZenvoRa.Trigger;
import WelbeLia.Util;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// * ***********************************************************************************
// * ********************************* Class Mafia ********************************
// * ***********************************************************************************
public final class Mafia implements Game_2
{
	/**
	 * Source that Anim and Gfx resources are loaded from in introInit.
	 */
	private static MIDlet midlet;
	
	private static Player2 player;	
	public static Gfx loadingBarGfx;
	public static Image infoScreenGfx;
	public Txt txt;
		
	/**
	 * Selects the update and paint branch. Set only through inGameSetState, which also stores the
	 * old value in inGameStatePrevious and resets inGameStateTime to 0.
	 */
	private static byte inGameState;
	private static byte inGameStatePrevious;
	private static long inGameStateTime;
	/**
	 * Shared frame index passed to HUD and intro animations. The intro paint methods copy it into
	 * their frame fields.
	 */
	private static int animationGlobalCounter;
	
	private static Camera camera;
	/**
	 * Camera offset targets, zeroed whenever state 2 is entered.
	 */
	private static int cameraOffsetDestXf, cameraOffsetDestYf;
	
	private short cheatShowTime; // Display time of cheat text
	private boolean cheatCodeTextSwitchStatus; // cheat text switch status
	
	private static int crimeLevelInt;
	private static int crimeLevelIndicatorFrameCounter;
	private static boolean crimeLevelIndicatorIsBlinking;

	private static Anim hudAnimation;
	private static byte hudMessagetType;
	private static boolean hudMessageIsVisible;
	private static int hudMessageUpperPosX, hudMessageLowerPosX;
	/**
	 * Scratch buffer that holds the ammo text so no string is built each frame. The longest text
	 * it receives is five characters, as in "12/30".
	 */
	private static char[] hudTxtBuffer;
	
	public static Anim introAnimation;
	private static byte introState;
	public static byte introFrameCurrent;
	public static byte introArrowsFrameCurrent;
	public static int introCurrentHeight;
	
	/**
	 * Per-item weights that itemDropRandom adds up against a roll between 1 and 1000. The index of
	 * the entry reached becomes the dropped item id.
	 */
	private short[] itemsLootTable;
	private Vector itemMessages;
	
	private static byte levelCurrent;
	private static byte levelLoadingStage;
	private static byte levelLoadingReset;
	private static int levelLoadingPressFireTimeCurrent;
	private boolean levelLoadingIsPressFireTxtVisible;
	private boolean messageResponseResult;

	/**
	 * One Vector of Item per map sector, indexed [shX][shY]. Filled by itemsInit and itemDrop.
	 */
	private Vector[][] spatialZonesItems;
	private Anim[] sprites;	
	/**
	 * State id painted underneath the transition overlay in inGamePaint case 6.
	 */
	private byte transitionStateVisible;
	public static boolean isInfoScreen = false;
	private char[] infoTxtLine0;
	private char[] infoTxtLine1;
	private char[] infoTxtLine2;
	private Anim infoLogo;

	// methods
	private void hudWalkPaint(Graphics g)
	{
		if (player.car != null)
		{
			// World-to-screen conversion: subtract the camera, scale by tile size, add 512 to
			// round, shift by 10. Example: 1536 units right of the camera (1.5 tiles) with a 16 px
			// tile gives (24576+512)>>10 = 24 px.
			hudAnimation.drawFrame(g, 38, animationGlobalCounter, (((player.car.positionXf - camera.posXf) * Map.tileWidth) + 512) >> 10, (((player.car.positionYf - camera.posYf) * Map.tileHeight) + 512) >> 10, 0);
		}

		// paint cash
		hudCashPaint(g);

		// paint weapon icon
		if (!Application.getSingleton().isApplicationPaused())
		{
			if (inGameState == 5)
			{
				sprites[1].drawFrame(g, 14, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 0)
			{
				sprites[1].drawFrame(g, 10, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 1)
			{
				sprites[1].drawFrame(g, 11, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 2)
			{
				sprites[1].drawFrame(g, 12, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}
			else if (player.weapon == 3)
			{
				sprites[1].drawFrame(g, 13, 0, 16, Cfg.HUD_WEAPON_ICON_POSITION_Y, 0);
			}

			// Ammo text is weaponInfo[weapon][0], then '/', then weaponInfo[weapon][2]. Each
			// number is written as one digit, or two when at least 10. Weapon 0 shows no ammo.
			if (player.weapon != 0)
			{
				int index = 0, temp;
				temp = player.weaponInfo[player.weapon][0];
				if (temp >= 10)
				{
					// 48 is the code of '0'. The tens digit is written first and then subtracted,
					// so 37 becomes '3' followed by '7'.
					hudTxtBuffer[index++] = (char) (48 + (temp / 10));
					temp -= (temp / 10) * 10;
				}
				hudTxtBuffer[index++] = (char) (48 + temp);
				hudTxtBuffer[index++] = '/';
				temp = player.weaponInfo[player.weapon][2];
				if (temp >= 10)
				{
					hudTxtBuffer[index++] = (char) (48 + (temp / 10));
					temp -= (temp / 10) * 10;
				}
				hudTxtBuffer[index++] = (char) (48 + temp);
				// index holds the number of characters filled, so only that part of the reused
				// buffer is drawn.
				txt.drawText(g, hudTxtBuffer, index, 30, Cfg.HUD_WEAPON_TEXT_POSITION_Y, 4);
			}
		}

		// crosshair
		if (player.isCrosshairVisible())
		{
			hudAnimation.drawFrame(g, player.isTarget() ? 9 : 8, animationGlobalCounter, (((player.positionXf + player.crosshairPosition.x - camera.posXf) * Map.tileWidth) + 512) >> 10, (((player.positionYf + player.crosshairPosition.y - camera.posYf) * Map.tileHeight) + 512) >> 10, 1);
		}

		// health
		hudAnimation.drawFrame(g, 26, 0, 26, 10, 0);
		// Clips the full health bar to a width of current/maximum times 79 px. Multiplying before
		// dividing keeps precision; 50 of 100 gives 3950/100 = 39 px.
		g.setClip(26, 0, (player.getStatistic((byte) 0) * 79) / player.getStatistic((byte) 1), C.getScreenHeight());
		hudAnimation.drawFrame(g, 27, 0, 26, 10, 0);
		// Restores the full-screen clip so everything painted later is not cut to the health bar.
		g.setClip(0, 0, C.getScreenWidth(), C.getScreenHeight());
	}

	private void hudMessagePaint(Graphics g)
	{
		txt.setFont(Application.fontBig);
		// Adding 65504 to a char wraps modulo 65536, which is the same as subtracting 32. This
		// turns 'a' (97) into 'A' (65).
		int upperCase = 65504;

		switch (hudMessagetType)
		{
			case 0:
				// Text 0+levelCurrent is the level title and 18+levelCurrent its description. Both
				// are copied into new arrays before upper-casing, so the arrays returned by
				// getText are not changed.
				char[] levelTitel = txt.getText(0 + levelCurrent);
                char[] tmpstrvar1 = new char[levelTitel.length];
                for (int i = tmpstrvar1.length - 1; i >= 0; i--)
                {
                	char ch = levelTitel[i];
                    if (ch >= 'a' && ch <= 'z')
                    {
                    	ch += upperCase;
                    }
                    tmpstrvar1[i] = ch;
                }

                txt.drawText(g, tmpstrvar1, hudMessageUpperPosX, Cfg.HUD_MESSAGE_UPPER_POS_Y, 0);
                
                char[] levelDesc = txt.getText(18 + levelCurrent);
                char[] tmpstrvar2 = new char[levelDesc.length];
                for (int i = tmpstrvar2.length - 1; i >= 0; i--)
                {
                	char ch = levelDesc[i];
                    if (ch >= 'a' && ch <= 'z')
                    {
                    	ch += upperCase;
                    }

                    // upper-case accented letters
                    if (ch == '\u00fc') ch = '\u00dc';
                    if (ch == '\u0142') ch = '\u0141';
                    if (ch == '\u00f3') ch = '\u00d3';
                    if (ch == '\u00e4') ch = '\u00c4';
                    if (ch == '\u00f6') ch = '\u00d6';
                    if (ch == '\u00e0') ch = '\u00c0';
                    if (ch == '\u00e7') ch = '\u00c7';
                    if (ch == '\u00e8') ch = '\u00c8';
                    if (ch == '\u00e9') ch = '\u00c9';
                    if (ch == '\u00f1') ch = '\u00d1';
                    if (ch == '\u00f2') ch = '\u00d2';
                    if (ch == '\u00ed') ch = '\u00cd';

                    tmpstrvar2[i] = ch;
                }

                txt.drawText(g, tmpstrvar2, hudMessageLowerPosX, Cfg.HUD_MESSAGE_LOWER_POS_Y, 0);
				break;
				
			// Message type 1 is set up by inGameSetState when state 12 is entered.
			case 1:
				txt.drawText(g, txt.getText(72), hudMessageUpperPosX, Cfg.HUD_MESSAGE_UPPER_POS_Y, 0);
				txt.drawText(g, txt.getText(73), hudMessageLowerPosX, Cfg.HUD_MESSAGE_LOWER_POS_Y, 0);
				break;				
		}
		
		// Switches back to the normal font, because the big font stays set on the shared Txt.
		txt.setFont(Application.font);
	}

	private void hudCrimeLevelPaint(Graphics g)
	{
		int posX = 36;
		// Draws crimeLevelInt-1 solid indicators 16 px apart starting at x=36, and leaves posX at
		// the slot for the last one. With level 3, solid indicators go at 36 and 52 and the last
		// at 68. With level 0 nothing is drawn.
		for (int i = 0, n = crimeLevelInt - 1; i < n; i++, posX += 16)
		{
			hudAnimation.drawFrame(g, 40, 0, posX, 16, 0);
		}
		if (crimeLevelInt-1 >= 0)
		{
			if (crimeLevelIndicatorIsBlinking)
			{
				// Only the last indicator animates while blinking. Its frame comes from
				// crimeLevelIndicatorFrameCounter.
				hudAnimation.drawFrame(g, 40, hudAnimation.getNextFrameNumber(40, crimeLevelIndicatorFrameCounter, 1), posX, 16, 0);
			}
			else
			{
				hudAnimation.drawFrame(g, 40, 0, posX, 16, 0);
			}
		}
	}

	private void hudPaint(Graphics g)
	{
		// paint item messages
		itemMessagePaint(g);

		// message with level title or level completion
		if (hudMessageIsVisible)
		{
			hudMessagePaint(g);
		}

		// paint player specific features
		switch (inGameState)
		{
			case 1:
				hudWalkPaint(g);
				break;
				
			case 2:
				hudDrivePaint(g);
				break;
			// States other than 1 and 2 show only item messages and the HUD message. Arrows, crime
			// level, blood, timer, cheat text and soft keys are skipped.
			default:
				return;
		}

		// target
		hudHotspotsArrowsPaint(g);

		// crime level
		hudCrimeLevelPaint(g);
		
		// blood splashes
		hudBloodPaint(g);

		// time		
		timerPaint(g);

		// cheats used
		if (cheatShowTime > 0)
		{
			txt.drawText(g, cheatCodeTextSwitchStatus ? 95 : 96, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 1);
		}

		// soft keys menu
		Application.getSingleton().softs_Paint(g, -1, 2);
	}
	
	/**
	 * Always call this to change state, so that the timer reset and the stored previous state stay
	 * consistent with the entry actions below.
	 */
	private void inGameSetState(byte newInGameState)
	{
		inGameStateTime = 0;
		inGameStatePrevious = inGameState;
		inGameState = newInGameState;

		switch (newInGameState)
		{
			case 0:
				levelLoadingStage = 0;

				break;

			case 1:
				cameraModeSet((byte) 0);
				break;
				
			case 2:
				cameraModeSet((byte) 1);
				cameraOffsetDestXf = 0;
				cameraOffsetDestYf = 0;
				break;

			case 12:
				// Entering state 12 opens HUD message type 1. inGameUpdate later replaces it with
				// the level-title message.
				hudMessageInit((byte) 1);
				break;
		}
	}

	/**
	 * Adds the frame time to inGameStateTime and then runs the routines for the current state.
	 * States 9 to 13 chain on their own: 10 starts a transition to 11, which finalizes the level.
	 * 12 waits 2000 ms, then shows the title and starts a transition to 13, which resets the
	 * level.
	 */
	private void inGameUpdate(int frameTime)
	{
		inGameStateTime += frameTime;

		switch (inGameState)
		{
			case 0:
				levelLoadingUpdate(frameTime);
				break;

			case 1:
			case 2:
				cheatUpdate(frameTime);
				playUpdate(frameTime);
				cameraUpdate(frameTime);
				// Cheat results are applied after the play and camera updates for this frame.
				cheatCheckResult();
				break;

			case 3:
				conversationUpdate(frameTime);
				cameraUpdate(frameTime);
				break;

			case 4:		
				messageUpdate(frameTime);
				break;

			case 5:
				worldUpdate(frameTime);
				sniperUpdate(frameTime);
				cameraUpdate(frameTime);
				break;

			case 6:
				cameraUpdate(frameTime);
				transitionUpdate(frameTime);
				break;

			case 7:
				shopUpdate(frameTime);
				break;

			case 8:
				cameraUpdate(frameTime);
				jackpotUpdate(frameTime);
				break;

			case 9:
				levelEndingSummary(messageResponseResult);
				break;

			case 10:
				transitionStart((byte) 11, false);
				break;

			case 11:
				levelFinalize();
				break;

			case 12:
				cameraUpdate(frameTime);
				if (inGameStateTime >= 2000L)
				{
					hudMessageInit((byte) 0);
					transitionStart((byte) 13, false);
				}
				break;

			case 13:
				// The loading reset counter is cleared before levelReset(true) so that reloading
				// starts from its first step.
				levelLoadingReset = 0;
				levelReset(true);
				break;

			case 14:
				lockPickUpdate(frameTime);
				cameraUpdate(frameTime);
				break;

			case 15:
				cameraUpdate(frameTime);
				rollerUpdate(frameTime);
				break;

			case 16:
				cameraUpdate(frameTime);
				epilogUpdate(frameTime);
				break;
				
			case 17:
				cheatUpdate(frameTime);
				break;
		}

		// The HUD message updates in every state while it is visible, whatever the switch above
		// ran.
		if (hudMessageIsVisible)
		{
			hudMessageUpdate(frameTime);
		}
	}

	/**
	 * Paint ids are the same numbers as the states. Cases 4 and 6 call this method again for the
	 * underlying state (the previous state, or transitionStateVisible) and then draw their overlay
	 * on top.
	 */
	private void inGamePaint(Graphics g, byte inGamePartPaintID)
	{
		switch (inGamePartPaintID)
		{		
			case 0:
				levelLoadingPaint(g);
				break;

			case 1:
			case 2:
			case 12:
				worldPaint(g);
				hudPaint(g);
				break;

			case 3:
				conversationPaint(g);
				break;

			case 4:
				inGamePaint(g, inGameStatePrevious);
				messagePaint(g);
				break;

			case 5:
				sniperPaint(g);
				break;

			case 6:
				inGamePaint(g, transitionStateVisible);
				transitionPaint(g);
				break;

			case 7:
				shopPaint(g);
				break;

			case 8:
				worldPaint(g);
				jackpotPaint(g);
				break;

			case 9:
			case 10:
			case 11:
				worldPaint(g);
				break;

			case 14:
				worldPaint(g);
				lockPickPaint(g);
				break;

			case 15:
				worldPaint(g);
				rollerPaint(g);
				break;

			case 16:
				epilogPaint(g);
				break;
		}
	}

	/* * Intro Methods
       **/
    
    private void introInit()
	{
		introAnimation = new Anim(midlet, "Intro.sai", "Intro.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null, false);
		loadingBarGfx = new Gfx(midlet, "LoadingBar.sgs", 0, null);

		introFrameCurrent = 0;
		// Starts 100 px above the top edge. The map slides down from there in intro state 0.
		introCurrentHeight = -100;

		// The info screen uses info.png when it can be loaded. If loading throws, a text title and
		// the first frame of the LoadingBar animation are drawn instead.
		if(isInfoScreen)
		{
			try
			{
				infoScreenGfx = Image.createImage("info.png");
			}
			catch(Exception e)
			{
				infoTxtLine0 = "M A F I A  II".toCharArray();
				infoLogo = new Anim(midlet, "LoadingBar.sai", "LoadingBar.sgs", C.SCREEN_WIDTH, C.SCREEN_HEIGHT, 0, null, C.isDoublePixel());			
			}
			
			int idx = 0;
			// Per-language length of the first line of text 102. The rest of the text goes to the
			// second line. The language id indexes this array, so it has to be between 0 and 4.
			int[] infoIndString = {25,25,25,26,25};
			int lang = Application.getSingleton().getLanguageId();

			char[] txt1 = txt.getText(102);

			infoTxtLine1 = new char[infoIndString[lang]];
			infoTxtLine2 = new char[txt1.length-infoIndString[lang]];

			for(int i=0; i<txt1.length; i++)
			{
				if(infoIndString[lang] >0)
				{
					infoTxtLine1[i] = txt1[i];
					infoIndString[lang]--;
				}
				else
				{
					infoTxtLine2[idx] = txt1[i];
					idx++;
				}
			}

			// State 3 waits for action 16, then clears the keys and continues with the map slide
			// from state 0.
			introState = 3;
		}
		else
		{
			introState = 0;
		}
		
		gameSetState((byte) 0);
	}

    public void introStateInfoScreenUpdate()
	{
		if(C.getAction(16))
		{
			C.keyClear();
			introState = 0;
            isInfoScreen = false;
		}
	}

	private void introStateMapGoDownUpdate(int frameTime)
	{
		// Moves 512 px for every 1024 ms; multiplication binds before the shift. A 40 ms frame
		// moves (512*40)>>10 = 20 px.
		introCurrentHeight += 512 * frameTime >> 10;

		// The slide stops once the map reaches the vertical centre of the screen. State 1 then
		// shows it with the title.
		if (introCurrentHeight >= C.getScreenHeight() >> 1)
		{
			introState = 1;
		}
	}

	private void introStateInitMapUpdate(int frameTime)
	{
		// Level 17 advances only the map frame and no arrows frame.
		introFrameCurrent = (byte) introAnimation.getNextFrameNumber(18 + levelCurrent, introFrameCurrent, 0);
		if(levelCurrent != 17)
		{
			introArrowsFrameCurrent = (byte) introAnimation.getNextFrameNumber(levelCurrent, introArrowsFrameCurrent, 0);
		}		
		// Toggles the press-fire text about every 300 ms. The leftover time beyond 300 is dropped
		// when the counter resets to 0.
		if (levelLoadingPressFireTimeCurrent >= 300)
		{
			levelLoadingIsPressFireTxtVisible = !levelLoadingIsPressFireTxtVisible;
			levelLoadingPressFireTimeCurrent = 0;
		}
		levelLoadingPressFireTimeCurrent += frameTime;

		if(C.getAction(16))
		{
			introState = 2;
		}
	}

	private void introStateMapGoUpUpdate(int frameTime)
	{
		introCurrentHeight -= 512 * frameTime >> 10;

		// Once the map is back above -100, levelInit starts the actual level.
		if (introCurrentHeight <= -100)
		{
			levelInit(levelCurrent);
		}
	}
	
	private void introUpdate(int frameTime)
	{
		switch (introState)
		{
			case 0:
				introStateMapGoDownUpdate(frameTime);
				break;
			case 1:
				introStateInitMapUpdate(frameTime);
				break;
			case 2:
				introStateMapGoUpUpdate(frameTime);
				break;
			case 3:
                introStateInfoScreenUpdate();
				break;
		}
	}

	private void introStateInfoScreenPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		if(infoScreenGfx != null)
		{
			// Centres the image; (width - imageWidth) >> 1 is the left edge.
			g.drawImage(infoScreenGfx,(C.getScreenWidth() - infoScreenGfx.getWidth())>>1,(C.getScreenHeight() - infoScreenGfx.getHeight())>>1,0);
		}
		else
		{
			txt.setFont(Application.fontBig);

			txt.drawText(g, infoTxtLine0,
						C.getScreenWidth()>>1,
						(C.getScreenHeight()>>1) - txt.getFont().getFontHeight() -
						(infoLogo.getFrameHeight(0, 0)>>1) - 10,
						1);

			txt.setFont(Application.font);

			infoLogo.drawFrame(g, 0, 0,
								(C.getScreenWidth())>>1,
								(C.getScreenHeight()>>1) - (infoLogo.getFrameHeight(0, 0)>>1) - 10,
								0);	
		}

		txt.setFont(Application.fontBig);

		txt.drawText(g, infoTxtLine1,
                    C.getScreenWidth()>>1,
                    (C.getScreenHeight()>>1) + txt.getFont().getFontHeight(),
                    1); 

		txt.drawText(g, infoTxtLine2,
                    C.getScreenWidth()>>1,
                    (C.getScreenHeight()>>1) + (txt.getFont().getFontHeight()*2),
                    1); 
		
		txt.setFont(Application.font);

		txt.drawText(g, 37,
						C.getScreenWidth()>>1,
						C.getScreenHeight() /8*7,
						1);
	}

	private void introStateMapGoDownPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		// The intro paint methods overwrite both frame indices with the global counter. Any
		// advance made in introStateInitMapUpdate is replaced whenever a paint runs.
		introArrowsFrameCurrent = (byte) animationGlobalCounter;
		introFrameCurrent = (byte) animationGlobalCounter;

		introAnimation.drawFrame(g, 18 + levelCurrent, introFrameCurrent, C.getScreenWidth() >> 1, introCurrentHeight, 0);
	}

	private void introStateInitMapPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		introArrowsFrameCurrent = (byte) animationGlobalCounter;
		introFrameCurrent = (byte) animationGlobalCounter;

		introAnimation.drawFrame(g, 18 + levelCurrent, introFrameCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 0);
		introAnimation.drawFrame(g, levelCurrent, introArrowsFrameCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 0);

		// level title, description and blinking "press fire" text
		txt.drawText(g, 0 + levelCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() - 50 + 10, 1);
		txt.drawText(g, 18 + levelCurrent, C.getScreenWidth() >> 1, C.getScreenHeight() - 50 + 10 + Application.font.getFontHeight(), 1);
		if (levelLoadingIsPressFireTxtVisible)
		{
			txt.drawText(g, 37, C.getScreenWidth() >> 1, C.getScreenHeight() - 50 + 10 + (Application.font.getFontHeight() << 1), 1);
		}
	}

	private void introStateMapGoUpPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

		introArrowsFrameCurrent = (byte) animationGlobalCounter;
		introFrameCurrent = (byte) animationGlobalCounter;

		introAnimation.drawFrame(g, 18 + levelCurrent, introFrameCurrent, C.getScreenWidth() >> 1, introCurrentHeight, 0);
	}
	
	private void introPaint(Graphics g)
	{
		switch (introState)
		{
			case 0:
				introStateMapGoDownPaint(g);
				break;
			case 1:
				introStateInitMapPaint(g);
				break;
			case 2:
				introStateMapGoUpPaint(g);
				break;
			case 3:
                introStateInfoScreenPaint(g);
				break;
		}
	}
	
	/* * Item Methods
       **/
    
    private void itemsInit()
	{
		int i = 0;
		// One empty vector is made for every sector before any item is placed, so itemDrop can
		// always add to its cell.
		spatialZonesItems = new Vector[Map.sectorsX][Map.sectorsY];
		for (int i2 = 0; i2 < Map.sectorsX; i2++)
		{
			for (int i3 = 0; i3 < Map.sectorsY; i3++)
			{
				spatialZonesItems[i2][i3] = new Vector();
			}
		}
		// Reads spawn triggers of type 10 by a rising index until none is returned. params[0] of
		// each trigger is the item id.
		while (true)
		{
			Trigger t = Map.layerTriggersSpawn.getTriggerByType(10, i);
			if (t == null)
			{
				return;
			}
			Item item = new Item();
			item.init();
			item.itemId = (byte) t.params[0];
			// Converts a tile coordinate to fixed point at the tile centre. Tile 3 becomes
			// (3<<10)+512 = 3584, which is 3.5 tiles.
			item.positionXf = (t.posX << 10) + 512;
			item.positionYf = (t.posY << 10) + 512;
			item.spatialIndicesCalculate();

			// spatialIndicesCalculate must run first, because it sets the shX/shY sector used
			// here.
			spatialZonesItems[item.shX][item.shY].addElement(item);
			i++;
		}
	}

	private byte itemDropRandom()
	{
		// Cumulative weight walk. With weights {600, 300, ...}, a roll of 750 passes 600 and stops
		// at 900, so item 1 drops. If the weights add up to less than the roll, -1 is returned.
		int itemIndex = Util.getRandom(1, 1000);
		int min = 0;
		for (int i = 0; i < itemsLootTable.length; i++)
		{
			min += itemsLootTable[i];
			if (min >= itemIndex)
			{
				return (byte) i;
			}
		}
		return -1;
	}

	private void itemDrop(int positionXf, int positionYf, byte itemID)
	{
		// -1 from itemDropRandom means no drop, so nothing is created.
		if (itemID != -1)
		{
			Item item = new Item();
			item.init();

			item.itemId = itemID;

			item.positionXf = positionXf;
			item.positionYf = positionYf;
			item.spatialIndicesCalculate();

			spatialZonesItems[item.shX][item.shY].addElement(item);
		}
	}

	private void itemMessageAdd(int textID, int positionX, int positionY, int endTime)
	{
		itemMessages.addElement(new ItemMessage(textID, positionX, positionY, endTime));
	}

	private void itemMessageUpdate(int frameTime)
	{
		if (itemMessages != null)
		{
			for (int index = 0; index < itemMessages.size(); index++)
			{
				ItemMessage itemMessage = (ItemMessage) itemMessages.elementAt(index);
				itemMessage.timerCurrent += frameTime;
				// Expired messages are removed. The rest rise by 3000*frameTime>>10 fixed-point
				// units each frame, so a 40 ms frame moves 117 units, about 0.11 tile.
				if (itemMessage.timerCurrent >= itemMessage.endTime)
				{
					itemMessages.removeElement(itemMessage);
					itemMessage = null;
				}
				else
				{
					itemMessage.positionY -= (3000 * frameTime) >> 10;
				}
			}
		}
	}

	private void itemMessagePaint(Graphics g)
	{
		if (itemMessages != null)
		{
			// Walks from the last element to the first, so the newest messages are drawn first.
			// Their positions use the same fixed-point-to-pixel rounding as the HUD.
			for (int index = itemMessages.size() - 1; index >= 0; index--)
			{
				ItemMessage itemMessage = (ItemMessage) itemMessages.elementAt(index);
				txt.drawText(g, itemMessage.textId, ((itemMessage.positionX - camera.posXf) * Map.tileWidth + 512) >> 10, ((itemMessage.positionY - camera.posYf) * Map.tileHeight + 512) >> 10, 1);
			}
		}
	}
}
