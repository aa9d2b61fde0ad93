/*
 * Drives the whole application as one singleton state machine: the host calls update with each
 * frame time and paint with a Graphics, and both dispatch on the static appState through preinit,
 * a staged init that loads one resource per frame, splash, menu, game and pause. Menu behaviour is
 * data-driven: key presses and page or item selection fetch int[] commands from the Menu, and
 * menu_ProcessCommand runs them to switch pages, change settings, start or end a Mafia game, or
 * schedule an exit. Settings, high scores and the saved-game flag go to and from record stores
 * through C. Since the constructor is private, getSingleton(MIDlet) must run before any other
 * call.
 */
package DorriZo;

import Game.Game;
import Game.Mafia;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Gfx;
import TorbeRix.Sound;
import TorbeRix.Txt;

import TALTEDEX.LayoutBox;
import TALTEDEX.Menu;
import TALTEDEX.MenuItem;
import TALTEDEX.MenuPage;

import WelbeLia.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance exists: the private constructor leaves creation to getSingleton(MIDlet), which
 * also stores the MIDlet that every resource load and property lookup here uses.
 */
public class Application {
	public static final String N = "";

	/**
	 * Consecutive state ids from 0 to 6; appState holds one of them and the switches in update,
	 * paint and pauseUpdate compare against these values.
	 */
	public static final int STATE_PREINIT = 0;
	public static final int STATE_INIT = STATE_PREINIT + 1;
	public static final int STATE_SPLASH = STATE_INIT + 1;
	public static final int STATE_MENU = STATE_SPLASH + 1;
	public static final int STATE_GAME = STATE_MENU + 1;
	public static final int STATE_PAUSE = STATE_GAME + 1;
	public static final int STATE_LANDSCAPE = STATE_PAUSE + 1;

	/**
	 * Stored on the first getSingleton(MIDlet) call and passed to every loader; later calls with
	 * another MIDlet do not replace it.
	 */
	private static MIDlet midlet;
	private static Application app;

	//application info
	private final String APP_VERSION = C.getApplicationVersion();
	private final String APP_NAME = C.getApplicationName();
	private final String APP_BUILD = C.getBuildName();

	//STATES
	private static int appState = STATE_PREINIT;
	/**
	 * Holds a single earlier state, so setAppStatePrevious can only undo the most recent
	 * setAppState; two switches in a row lose the older state.
	 */
	private int appStatePrevious;
	/**
	 * Set by pause() and cleared by resume(); while true, update calls pauseUpdate instead of the
	 * state switch.
	 */
	private boolean appIsPaused = false;
	/**
	 * Starts true and is cleared only when settingsLoad reads a complete settings record; it
	 * selects default settings at init stage 9 and the language page at stage 24.
	 */
	private boolean appIsFirstRun = true;
	/**
	 * Becomes false after a failed settingsLoad; command 8 gives language items a right soft label
	 * only while it is true, and command 9 sets it back to true.
	 */
	private boolean appInSettings = true;

	//fps and frame time
	private int timeLastFrame;
	/**
	 * Frames per second from the last frame time, e.g. 50 ms gives 20 and 30 ms gives 33 by
	 * integer division.
	 */
	private int timeFps;

	//language
	private int languageId;

	//init
	private int init_Stage;

	//splash
	private int splashCurrentFileNumber;
	/**
	 * Sequence index inside the current splash file; splash_Update moves it forward and restarts
	 * it at 0 for each new file.
	 */
	private int splashCurrentSequenceNumber;
	private int splashCurrentFrameNumber;
	/**
	 * Milliseconds the current splash sequence has been shown; a sequence ends only when this
	 * reaches 2200 and its last frame is on screen.
	 */
	private int splashTimeCounterMS;
	/**
	 * Milliseconds since the last splash frame step; a step happens once this exceeds 100.
	 */
	private int splashFrameTimeCounter;

	//layout boxes
	private int menuLayoutBoxIdMain;
	/**
	 * Layout box ids that menu_Paint chooses between by page type and pause flag; command 32 sets
	 * all four, a negative id leaves the current box in place, and until then they hold the int
	 * default 0.
	 */
	private int menuLayoutBoxIdText;
	private int menuLayoutboxIngame;
	private int menuLayoutboxIngameTxt;

	//anims
	private int animGlobalCounter;
	/**
	 * Accumulates frame time until it exceeds 100 ms, when update raises animGlobalCounter and
	 * resets this to zero.
	 */
	private int animGlobalCounterLastFrameTime;

	//settings
	public byte settingsMusicVolumeCurrent;
	/**
	 * Volume written to and read from the settings record; settingsLoad fills only this one, so
	 * settingsMusicVolumeCurrent stays at the 0 set by init until a volume command or command 26
	 * assigns it.
	 */
	private byte settingsMusicVolumeSaved;

	//progress bar for init
	private int currentProgressBarLevel = 0;

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	public Menu menu = new Menu();
	//////////////////////////////////////////////////////////////////////////////////////////////////////

	Txt text = null;
	Txt textGame = null;
	public static Anim font = null;
	public static Anim fontBig = null;
	public static Anim softs = null;
	Anim splashCurrent = null;
	Anim splashNext = null;
	/**
	 * Loading bar image, created by initPaint or by init stage 2, whichever runs first.
	 */
	Gfx gfxProgressBar = null;

	/**
	 * The running game; null outside the game state, and the casts to Mafia in this class rely on
	 * that type.
	 */
	static Game game;

	public static String[] highScoreNamesDefault = { "Capone", "Gambi", "Albert", "Costel", "Frank", "Harry", "Erlana",
			"Barker", "Nelson", "George" };
	/**
	 * Filled by highscroresLoad at init stage 9; every name row is Cfg.RMS_HIGHSCORES_NAME_LENGTH
	 * chars, padded with spaces.
	 */
	public static char[][] highScoreNames;
	public static int[] highScorePointsDefault = { 1000000, 750000, 500000, 400000, 350000, 250000, 150000, 100000, 50000, 25000 };
	public static int[] highScorePoints;

	//more games
	private static byte moreGamesPrsence;
	/**
	 * Bit flags ORed into moreGamesPrsence by moreGamesCheck: the menu flag drives menu condition
	 * 7, the exit flag makes command 27 show the more-games page instead of quitting.
	 */
	public static final byte MORE_GAMES_PRESENCE_MENU = 1;
	public static final byte MORE_GAMES_PRESENCE_EXIT = 2;
	/**
	 * URL read from the language-specific property in moreGamesInit; command 35 passes it to
	 * C.setLinkRequest.
	 */
	private static String moreGamesUrlToConnect;

	//applicaton exit
	private static int exitCounter;
	
	//MAFIA settings
	public boolean mafiaSettingsTutorialIsEnabled = true;
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private Application() {
		// DO NOTHING!//
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public int getLanguageId() {
		return languageId;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//APPLICATION STATE//
	public int getAppState() {
		return appState;
	}

	//////////////////////////////////////////////////////////////////////
	public void setAppState(int newAppState) {

		//remember the AppState - can be returned by using the setAppStatePrevious() method
		appStatePrevious = appState;

		appState = newAppState;
	}

	//////////////////////////////////////////////////////////////////////
	public void setAppStatePrevious() {
		appState = appStatePrevious;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	public int getAnimGlobalCounter() {
		return animGlobalCounter;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//update//
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void update(int frameTime) {
		//count down the delayed exit
		if (exitCounter > 0) {
			// exitCounter is the millisecond countdown started by command 36 at 5000; while it
			// runs, paint and menu_Paint skip game and menu drawing, and once it reaches zero or
			// below the app stops with no link and this frame does nothing else.
			exitCounter -= frameTime;
			if (exitCounter <= 0) {
				//stop the application without opening a link
				C.app_isRunning = false;
				C.setLinkRequest(null);

				return;
			}
		}

		//frame time
		timeLastFrame = frameTime;
		if (timeLastFrame > 0) {
			timeFps = 1000 / timeLastFrame;
		}
		else {
			// A zero or negative frame time would divide by zero or give a negative rate, so 1000
			// is used instead.
			timeFps = 1000;
		}

		//anim timer
		animGlobalCounterLastFrameTime += frameTime;

		// Ticks once per frame whose accumulated time passes 100 ms and drops the overshoot: with
		// 40 ms frames the accumulator goes 40, 80, 120 and the counter rises every third frame.
		if (animGlobalCounterLastFrameTime > 100) {
			animGlobalCounter++;
			// x ^= x sets the accumulator to zero.
			animGlobalCounterLastFrameTime ^= animGlobalCounterLastFrameTime;
		}

		if (appIsPaused == false) {

			switch (appState) {
				case STATE_SPLASH:
					splash_Update(frameTime);
					break;

				case STATE_PREINIT:
					// The first update after getSingleton runs init, which switches to STATE_INIT;
					// staged loading starts on the next frame.
					init();
					break;

				case STATE_INIT:
					initUpdate(frameTime);
					break;

				case STATE_MENU:
				case STATE_PAUSE:
					// STATE_PAUSE shares the menu handler, so menu pages drive input in both
					// states.
					menu_Update(frameTime, menu);
					break;

				case STATE_GAME:
					// game is set here because game_Start and game_Continue create it in the same
					// call that sets STATE_GAME.
					game.update(frameTime);
					break;
			}

		} //if (appIsPaused == false)
		else {

			// While paused no state handler runs; pauseUpdate decides when to clear the pause
			// flag.
			pauseUpdate(frameTime);
		}

	}//public void update()
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void paint(Graphics g) {
		if (appIsPaused == false) {
			switch (appState) {
				case STATE_SPLASH:
					splash_Paint(g);
					break;

				case STATE_PREINIT:
				case STATE_INIT:
					// PREINIT paints the init screen too, so the loading bar shows from the first
					// frame.
					initPaint(g);
					break;

				case STATE_MENU:
				case STATE_PAUSE:
					menu_Paint(g, menu);
					break;

				case STATE_GAME:
					if (exitCounter == 0) {
						game.paint(g);
					}
					break;
			}
		} // app not paused
		else {
			switch (appState) {

				case STATE_GAME:
					if (exitCounter == 0) {
						game.paint(g);
					}
					// Paused game: the game frame stays under the pause menu, because menu_Paint
					// does not clear the screen in STATE_GAME.
					menu_Paint(g, menu);
					break;

				default:
					// pausePaint draws nothing in any state.
					pausePaint(g);
			}

		} //else app is paused
	} //public void paint()

	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static Application getSingleton(MIDlet m) {
		//get the only instance of this aplication or . if there is no current instance create one//
		if (app == null) {
			// Runs once; later calls return the existing instance and ignore their argument.
			app = new Application();
			midlet = m;

			//init a random seed//
			Util.setRandomSeed((int)System.currentTimeMillis());
			//for the first update method the value will be set to 0//
			appState = STATE_PREINIT;
		}

		return app;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	public static Application getSingleton() {
		return app;
	}

	//////////////
	public int getFPS() {
		return timeFps;
	}

	//////////////
	public int getFrameTime() {
		return timeLastFrame;
	}

	//////////////
	public Txt getTxt() {
		return text;
	}

	//////////////
	public void pause() {
		appIsPaused = true;
	}

	//////////////
	public boolean isApplicationPaused() {
		return appIsPaused;
	}

	//////////////////////////////////
	////// APPLICATION CYCLE /////////
	//////////////////////////////////

	//////////////////////////////////
	private void init() {

		// Music starts at volume 0; the stored volume reaches settingsMusicVolumeCurrent only
		// through the volume commands.
		settingsMusicVolumeCurrent = 0;

		//////////////////
		init_Stage ^= init_Stage;
		//////////////////
		setAppState(STATE_INIT);
	}

	//////////////////////////////////
	private void initUpdate(int frameTime) {

		// One case runs per update call, and init_Stage and currentProgressBarLevel both advance
		// after it, so each resource loads on its own frame and the bar grows between them. Stage
		// 0 jumps to STATE_SPLASH with STATE_INIT saved as previous; when splash files run out,
		// setAppStatePrevious returns here and stage 1 follows.
		switch (init_Stage) {
			case 0:
				splash_Init();
				break;

			case 1:
				//////////////////////////////
				menu = new Menu();
				// The menu is rebuilt here, replacing the instance created with the field.
				menu.load(midlet, "Menu.smi");
				break;

			case 2:

				//open the firs page
				menu.setCurrentPage(0);
				menu_AfterPageSelect(menu);

				if (gfxProgressBar == null) {
					gfxProgressBar = new Gfx(midlet, "LoadingBar.sgs", 0, null);
				}

				break;

			case 3:
				// Soft labels are optional: without the file softs stays null and softs_Paint
				// draws no labels.
				if (Util.fileExists("SoftLabels.sai") == true) {
					softs = new Anim(midlet, "SoftLabels.sai", "SoftLabels.sgs", C.SCREEN_WIDTH, C.SCREEN_HEIGHT, null, null, C.isDoublePixel());
				}
				break;

			case 4:
				font = new Anim(midlet, "Font00.sai", "Font00.sgs", C.SCREEN_WIDTH, C.SCREEN_HEIGHT, null, null, false);
				break;

			case 5:
				fontBig = new Anim(midlet, "Font01.sai", "Font01.sgs", C.SCREEN_WIDTH, C.SCREEN_HEIGHT, null, null, false);
				break;

			case 6:
				// The menu text needs font from stage 4, and later stages need this text, so the
				// stage order matters.
				text = new Txt(midlet, "Menu.sts");
				text.setFont(font);
				menu.setText(text);
				break;

			case 7:
				textGame = new Txt(midlet, "Game.sts");
				textGame.setFont(font);
				break;

			case 8:
				{
					//menu gfx
					if (Util.fileExists("Menu.sai") == true) {
						// Without Menu.sai the menu gets no GUI graphics here; game_End repeats
						// this load after each game.
						menu.setGuiGfx(new Anim(midlet, "Menu.sai", "Menu.sgs", C.getScreenWidth(), C.getScreenHeight(),
								null, null, C.isDoublePixel()));
					}
				}
				break;

			case 9:
				{
					// Settings load before the first-run test because settingsLoad is what clears
					// appIsFirstRun.
					settingsLoad();
					highscroresLoad();

					//test for the first run
					if (appIsFirstRun == true) {
						settingsDefault();
					}
				}
				break;

			case 10:
				// Sets menu condition 5 from whether the saved-game record starts with a positive
				// byte.
				gameSavedTest();
				break;

			case 11:
				{
					Sound.getSingleton().init(midlet, (byte)13, (byte)3);
					// The two music files are added one per stage, in the same order loadSounds
					// uses.
					Sound.getSingleton().addSound("smen.mid", (byte)0);
				}
				break;

			case 12:
				{
					Sound.getSingleton().addSound("sing.mid", (byte)0);
				}
				break;

			// Stages 13 to 23 load nothing but still advance the loading bar one step each.
			case 13:
				break;

			case 14:
				break;

			case 15:
				break;
			case 16:
				break;
			case 17:
				break;

			case 18:
				break;

			case 19:
				break;

			case 20:
				break;

			case 21:
				break;

			case 22:
				break;

			case 23:
				break;

			case 24:
				// First run with several languages: show the language page and leave init; stage
				// 25 then runs only if the state returns to STATE_INIT, which
				// setAppState(STATE_MENU) recorded as previous. Otherwise the stored or only
				// language is loaded here.
				if (appIsFirstRun == true) {
					if (text.getLanguageCount() > 1) {
						//let the user choose the language
						currentProgressBarLevel = 0;
						setAppState(STATE_MENU);
						menu.setCurrentPage(6);
						menu_AfterPageSelect(menu);
						C.keyClear();
					}
					else {
						languageId = 0;
						language_Load();
					}
				}
				else {
					language_Load();
				}

				break;

			case 25:
				// The conditions need text from stage 6 for the language count and the sound layer
				// from stage 11.
				menu_InitConditionsTable();

				// With sound available the menu opens on page 8; otherwise it opens on page 1, the
				// page command 26 also ends on.
				if (Sound.getAvailability() == true) {
					setAppState(STATE_MENU);
					menu.setCurrentPage(8);
					menu_AfterPageSelect(menu);
					C.keyClear();
				}
				else {
					menu.setCurrentPage(1);
					setAppState(STATE_MENU);
					menu_AfterPageSelect(menu);
				}

				break;

			default:
				// Reached only if STATE_INIT is entered again after stage 25, since that stage
				// switches to STATE_MENU.
				setAppState(STATE_MENU);
		}

		init_Stage++;
		currentProgressBarLevel++;
	}

	//////////////////////////////////
	private void initPaint(Graphics g) {
		// Clears to black and reveals the loading bar upward from its bottom edge: the clip top
		// starts at the bar's bottom and rises height/25 pixels per level. A 50-pixel bar rises 2
		// px per stage and is complete at level 25; a 60-pixel bar also gets 2 px by integer
		// division, so 50 of its 60 rows show at level 25.
		g.setColor(0);
		g.fillRect(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);

		// Paint can run before stage 2 creates the bar, so it is created here on demand.
		if (gfxProgressBar == null) {
			gfxProgressBar = new Gfx(midlet, "LoadingBar.sgs", 0, null);
		}

		g.setClip(0,
				(C.SCREEN_HEIGHT >> 1) + (gfxProgressBar.images[0][0].getHeight() >> 1) - gfxProgressBar.images[0][0].getHeight() / 25 * currentProgressBarLevel,
				C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
		gfxProgressBar.drawImage(g, 0, (C.SCREEN_WIDTH >> 1) - (gfxProgressBar.images[0][0].getWidth() >> 1),
				(C.SCREEN_HEIGHT >> 1) - (gfxProgressBar.images[0][0].getHeight() >> 1));
	}

	///////////////////////////////////////////////////////////////////////////
	//MENU//
	///////////////////////////////////////////////////////////////////////////
	public void menu_Update(int frameTime, Menu menu) {

		// Each page control type filters repeats before the action is mapped: type 0 acts once per
		// press and then waits for a frame with no action, type 1 acts every frame except while
		// fire or a soft key stays held unchanged, and type 2 adds auto-repeat after 400 ms.
		if (C.getAction() == C.ACTION_POUND) {
			C.keyClear();
		}

		// A frame with no action marks the key released, which type 0 and type 2 pages test before
		// a held key counts again.
		if (C.getAction() == C.ACTION_NONE) {
			MenuPage.keyRelease();
			return;
		}

		if ((menu.getCurrentPage().getControlType() == 0) && (MenuPage.keyWasReleased() == false)) return;

		if (menu.getCurrentPage().getControlType() == 1) {
			if ((C.isKeyChanged() == false) && (C.getAction(C.ACTION_FIRE) || C.getAction(C.ACTION_SOFT1)
					|| C.getAction(C.ACTION_SOFT2))) return;
		}
		else if (menu.getCurrentPage().getControlType() == 2) {

			if ((C.isKeyChanged() == false) && (C.getAction(C.ACTION_FIRE) || C.getAction(C.ACTION_SOFT1)
					|| C.getAction(C.ACTION_SOFT2))) return;

			// Type 2: a fresh press acts at once and resets the press time; after that each frame
			// adds frameTime and returns until the time reaches 400 ms, then every frame acts.
			// With 50 ms frames that is one action, eight silent frames, then one action per
			// frame.
			if (MenuPage.keyWasReleased()) {
				MenuPage.keyPress();
				MenuPage.keyResetPressTime();
			}
			else {
				if (MenuPage.keyGetPressTime() < 400) {
					MenuPage.KeyAddPressTimeMs(frameTime);
					return;
				}
			}
		}

		// Action bit values map to the menu's key indices, e.g. action 4 to key 2 and 64 to key 0;
		// an action not listed leaves pressedKey at -1.
		int pressedKey = -1;

		//map the action to the menu key
		switch (C.getAction()) {
			case 0:
				return; //release or no key pressed

			case 1:
				pressedKey = 4;
				break;

			case 2:
				pressedKey = 5;
				break;

			case 4:
				pressedKey = 2;
				break;

			case 8:
				pressedKey = 3;
				break;

			case 16:
				pressedKey = 6;
				break;

			case 64:
				pressedKey = 0;
				break;

			case 128:
				pressedKey = 1;
				break;
		}

		// Type 0 marks the key pressed so the release test above blocks it until a frame with no
		// action.
		if (menu.getCurrentPage().getControlType() == 0) {
			MenuPage.keyPress();
		}

		//check if the page has buttons and commands for the key pressed
		if (menu.getCommandsCount(pressedKey) > 0) {
			Vector keyCommands = menu.getCommands(pressedKey);

			//execute all commands for the current key pressed
			for (int c = 0; c < keyCommands.size(); c++) {
				// Commands run in stored order; one that changes the page runs that page's select
				// commands before the next command here.
				menu_ProcessCommand(menu, (int[])keyCommands.elementAt(c));
			}
		}

	}

	///////////////////////////////////////////////////////////////////////////
	public void menu_AfterPageSelect(Menu menu) {
		// Runs the current page's PAGE_SELECT commands, then the ITEM_SELECT commands when the
		// page has items; the item commands run even when the page has no PAGE_SELECT commands. A
		// command that changes the page again nests another call.
		int p;

		//check if the page has events for PAGE_SELECT
		if (menu.getCommandsCountOnPageSelect() > 0) {
			Vector pageSelectCommands = menu.getCommandsPageOnly(7);

			//execute all commands from the PAGE_SELECT
			for (p = 0; p < pageSelectCommands.size(); p++) {
				menu_ProcessCommand(menu, (int[])pageSelectCommands.elementAt(p));
			}

			//if the page is dynamic - has items - execute the ITEM_SELECT events
			if (menu.getCurrentPage().getItemsCount() > 0) {
				menu_AfterItemSelect(menu);
			}
		}
		//the current page don't have any PAGE_SELECT event but if it is dynamic we have to select the first item
		else if (menu.getCurrentPage().getItemsCount() > 0) {
			menu_AfterItemSelect(menu);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public void menu_AfterItemSelect(Menu menu) {
		//check if the page has events for ITEM_SELECT
		if (menu.getCommandsCountOnItemSelect() > 0) {
			// Same event id 7 as the page select, fetched with getCommandsItemOnly instead of
			// getCommandsPageOnly.
			Vector pageSelectCommands = menu.getCommandsItemOnly(7);

			//execute all commands from the ITEM_SELECT
			for (int p = 0; p < pageSelectCommands.size(); p++) {
				menu_ProcessCommand(menu, (int[])pageSelectCommands.elementAt(p));
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public void menu_Paint(Graphics g, Menu menu) {
		// Outside the game the screen is cleared to black; in the game state the game frame
		// painted just before stays underneath.
		if (appState != STATE_GAME) {
			g.setClip(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
		}
		if ((menu == null) || (menu.getCurrentPage() == null)) return;

		// Layout boxes are switched only for this application's own menu: text pages (type 1, set
		// by command 19) and other pages each have one box for the paused game and one for the
		// plain menu.
		if (menu == this.menu) {

			//text box pages
			if (menu.getCurrentPage().getType() == 1) {
				if (appIsPaused == true) {
					if (menuLayoutboxIngameTxt >= 0) {
						menu.setCurrentLayoutBox(menuLayoutboxIngameTxt);
					}
				}
				else {
					if (menuLayoutBoxIdText >= 0) {
						menu.setCurrentLayoutBox(menuLayoutBoxIdText);
					}
				}
			}
			else {
				if (appIsPaused == true) {
					if (menuLayoutboxIngame >= 0) {
						menu.setCurrentLayoutBox(menuLayoutboxIngame);
					}
				}
				else {
					if (menuLayoutBoxIdMain >= 0) {
						menu.setCurrentLayoutBox(menuLayoutBoxIdMain);
					}
				}
			}

		}

		// Soft labels are drawn even during the exit countdown, when softs_Paint also draws the
		// splash.
		if (exitCounter == 0) {
			menu.paint(g);
		}
		softs_Paint(g, menu.getCurrentPage().getSoftLeft(), menu.getCurrentPage().getSoftRight());
	}

	///////////////////////////////////////////////////////////////////////////
	public void menu_InitTextTable() {
		// Slot 11 holds the volume line, 13 the vibra line, 14 the high score list and 33 the
		// tutorial line; each is rebuilt from the loaded language.
		menu.setTextForTable(getSettingsSoundVolumeString(menu.getText().getText(10), settingsMusicVolumeCurrent),
				11);

		menu.setTextForTable(getSettingsVibraString(), 13);

		menu.setTextForTable(getHighScoresText(), 14);
		
		menu.setTextForTable(
				getSettingsTutorialString(menu.getText().getText(33))
				, 33);
	}

	///////////////////////////////////////////////////////////////////////////
	private void menu_InitConditionsTable() {
		// Conditions 5 and 7 are set elsewhere, by gameSavedTest and moreGamesInit.
		menu.setCondition(0, Sound.getAvailability());
		menu.setCondition(2, C.getVibraAvailability());
		menu.setCondition(4, C.getVibraAvailability() || Sound.getAvailability());
		menu.setCondition(3, text.getLanguageCount() > 1);
		menu.setCondition(6, true);
	}

	///////////////////////////////////////////////////////////////////////////
	private void menu_ProcessCommand(Menu menu, int[] cmd) {

		// cmd[0] selects the operation and the following entries are its arguments; opcodes with
		// no case, such as 16, 17, 28 and 29, do nothing.
		switch (cmd[0]) {

			// Keys are cleared first so the key that triggered the change does not act on the new
			// page.
			case 0:
				//go to page
				C.keyClear();
				menu.setCurrentPage(cmd[1]); //set the page
				menu_AfterPageSelect(menu); //call the PAGE_SELECT
			break;

			// cmd[1] is a condition id; cmd[2] is the page when it holds, cmd[3] otherwise.
			case 1:
				//go to page depending on a condition
				C.keyClear();
				if (menu.getCondition(cmd[1]) == true) {
					menu.setCurrentPage(cmd[2]);
				}
				else {
					menu.setCurrentPage(cmd[3]);
				}
				menu_AfterPageSelect(menu);
			break;

			// Opcodes 2 and 3 both rerun the current page's select commands.
			case 2:
			case 3:
				menu_AfterPageSelect(menu); //call the PAGE_SELECT
				break;

			case 4:
				menu.getCurrentPage().selectItem(cmd[1]);
				menu_AfterItemSelect(menu); //call the ITEM_SELECT
				break;

			// nextItem, prevItem and lastItem report whether the selection moved, and item
			// commands run only then.
			case 5:
				if (menu.getCurrentPage().nextItem() == true) { //select the next item in the page
					menu_AfterItemSelect(menu); //if the selection changed => call the ITEM_SELECT
				}
				break;

			case 6:
				if (menu.getCurrentPage().prevItem() == true) { //select the previous item in the page
					menu_AfterItemSelect(menu); //if the selection changed => call the ITEM_SELECT
				}
				break;

			case 7:
				if (menu.getCurrentPage().lastItem() == true) { //select the last item in the page
					menu_AfterItemSelect(menu); //if the selection changed => call the ITEM_SELECT
				}
				break;

			// Builds one item per language; each item holds, for event 6 and event 0 alike, three
			// commands in this order: select language, go back, save settings, so the language is
			// loaded before leaving and before the record is written. cmd[1] is the back target: a
			// page id, or negative to restore the previous application state through command 22.
			case 8:

				//create a dynamic list from the languages list of strings
				menu.LangNamesToDynamicTable();

				//reset the dynamic list
				menu.getCurrentPage().clearItems();
				menu.getCurrentPage().setSoftLeft(0);

				// On a first run appInSettings is false after the failed settingsLoad, so no right
				// soft label is set.
				if (appInSettings == true) {
					menu.getCurrentPage().setSoftRight(1);
				}

				//traverse the languages list and add an item in the dynamic list for each language
				for (int i = 0; i < menu.getText().getLanguageCount(); i++) {
					//create item and set the text
					MenuItem menuItem = new MenuItem();
					menuItem.setTextDynamicFlag(true);
					menuItem.setTextId(i);

					//command for selecting the language
					int[] cmdSelectLanguage = Menu.commandCreate(9, 1);
					cmdSelectLanguage[1] = i;

					//command for going back: to the previous application state or to a page
					int[] cmdPageBack;

					if (cmd[1] < 0) {
						cmdPageBack = Menu.commandCreate(22, 1);
					}
					else {
						cmdPageBack = Menu.commandCreate(0, 1);
					}

					// The same target value goes into both kinds of back command.
					cmdPageBack[1] = cmd[1];

					//command for SAVE settings
					int[] cmdSaveSettings = Menu.commandCreate(24, 0);

					//add the created commands to the current item
					menuItem.addCommand(6, cmdSelectLanguage);
					menuItem.addCommand(6, cmdPageBack);
					menuItem.addCommand(6, cmdSaveSettings);

					//soft keys events
					menuItem.addCommand(0, cmdSelectLanguage);
					menuItem.addCommand(0, cmdPageBack);
					menuItem.addCommand(0, cmdSaveSettings);

					//add item to the dynamic list
					menu.getCurrentPage().addItem(menuItem);
				}

				// The first language starts selected so the list has a selection.
				menu.getCurrentPage().selectItem(0);

				break;

			// Reloads both text files in the chosen language and refreshes the menu text table and
			// more-games data.
			case 9:
				//select the language
				languageId = cmd[1];
				language_Load();
				appInSettings = true;
				menu.getCurrentPage().clearItems();
				break;

			// Page 9 is set before the game is created; commands 10 and 11 both reach STATE_GAME
			// within this call.
			case 10:
				menu.setCurrentPage(9);
				game_Start();
				break;

			case 11:
				menu.setCurrentPage(9);
				game_Continue();
				break;

			case 12:
				game_Resume();
				break;

			// Ends the game and returns to menu page 1.
			case 13:
				game_End(1);
				break;

			// The return value of volumeChange goes into both the current and saved volume;
			// musicResume restarts music if it is silent, and slot 11 is rebuilt.
			case 14:
				//increase the volume
				settingsMusicVolumeCurrent = settingsMusicVolumeSaved = C.sound.volumeChange((byte)0,
						Sound.getVolumeIncreased(settingsMusicVolumeCurrent));
				musicResume();
				this.menu
						.setTextForTable(getSettingsSoundVolumeString(this.menu.getText().getText(10), settingsMusicVolumeCurrent),
								11);

				break;

			case 15:
				//decrease the volume
				settingsMusicVolumeCurrent = settingsMusicVolumeSaved = C.sound.volumeChange((byte)0,
						Sound.getVolumeDecreased(settingsMusicVolumeCurrent));
				musicResume();
				this.menu
						.setTextForTable(getSettingsSoundVolumeString(this.menu.getText().getText(10), settingsMusicVolumeCurrent),
								11);
				break;

			// Flips the vibra state, rebuilds slot 13, then calls C.vibrate.
			case 18:
				//toggle the vibra
				C.vibraToggle(!C.getVibraState());
				menu.setTextForTable(getSettingsVibraString(), 13);
				C.vibrate();
				break;

			// Turns the current page into a scrolling text page: cmd[1] is the text id and a
			// nonzero cmd[2] is passed as true; type 1 makes menu_Paint pick the text layout box,
			// and control type 1 sets the key filtering in menu_Update.
			case 19:
				//activate text box layout
				if ((menu == this.menu) && (menuLayoutBoxIdText >= 0)) {
					menu.setCurrentLayoutBox(menuLayoutBoxIdText);
				}
				menu.textMenuInit();
				menu.textMenuSetText(cmd[1], cmd[2] != 0);
				menu.getCurrentPage().setType(1);
				menu.getCurrentPage().setControlType(1);
				break;

			// Scrolling receives the last frame time, so the amount moved depends on elapsed time.
			case 20:
				menu.getTextBox().scrollUp(102400, getFrameTime());
				break;

			case 21:
				menu.getTextBox().scrollDown(102400, getFrameTime());
				break;

			// A negative cmd[1] restores the previous state, otherwise cmd[1] is the new state id;
			// setAppState records the current one first.
			case 22:

				if (cmd[1] < 0) {
					setAppStatePrevious();
				}
				else {
					setAppState(cmd[1]);
				}

				break;

			case 23:
				settingsLoad();
				break;

			case 24:
				settings_Save();
				break;

			case 25:
				highscoresReset();
				break;

			// cmd[1] 0 switches music off and zeroes both volumes. Otherwise a saved nonzero
			// volume is restored, or a default of one step times (levels / 2 + 1) is used: with
			// min 0, max 100 and 5 levels the step is 20 and the default 60. Either way settings
			// are saved and the menu returns to page 1 in STATE_MENU.
			case 26:
				//switch the music off or on
				if (cmd[1] == 0) {
					C.sound.volumeChange((byte)0, Sound.getVolumeMin());
					settingsMusicVolumeCurrent = 0;
					settingsMusicVolumeSaved = 0;
				}
				else {
					if (settingsMusicVolumeSaved != 0) {
						settingsMusicVolumeCurrent = settingsMusicVolumeSaved;
					}
					else {
						settingsMusicVolumeSaved = settingsMusicVolumeCurrent = (byte)((Sound.getVolumeMax() - Sound.getVolumeMin())
								/ Sound.getVolumeLevels() * (Sound.getVolumeLevels() / 2 + 1));
					}
					C.sound.volumeChange((byte)0, settingsMusicVolumeSaved);
				}

				settings_Save();
				this.menu
						.setTextForTable(getSettingsSoundVolumeString(this.menu.getText().getText(10), settingsMusicVolumeCurrent),
								11);

				this.menu.setCurrentPage(1);
				setAppState(STATE_MENU);
				menu_AfterPageSelect(this.menu);
				C.keyClear();
			break;

			// With no countdown running and the exit flag set, the game reference is dropped and
			// Splash00 is shown on page 20; in every other case the application stops at once.
			case 27:
				if ((exitCounter == 0) && ((moreGamesPrsence & MORE_GAMES_PRESENCE_EXIT) != 0)) {
					////////////////////////
					//set the related "Splash" animation for the more games page
					game = null;
					splashCurrent = new Anim(midlet, "Splash00.sai", "Splash00.sgs", C.SCREEN_WIDTH, C.SCREEN_HEIGHT, 0, null,
							C.isDoublePixel());
					menu.setCurrentPage(20);
					menu_AfterPageSelect(menu);
					C.keyClear();

				}
				else {
					//exit the application
					C.app_isRunning = false;
				}
			break;

			// Builds a layout box from the 37 values cmd[1] to cmd[37], so this command array
			// needs at least 38 entries.
			case 30:
				LayoutBox lb = new LayoutBox();
				lb.init(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7], cmd[8], cmd[9], cmd[10], cmd[11], cmd[12],
						cmd[13], cmd[14], cmd[15], cmd[16], cmd[17], cmd[18], cmd[19], cmd[20], cmd[21], cmd[22], cmd[23],
						cmd[24], cmd[25], cmd[26], cmd[27], cmd[28], cmd[29], cmd[30], cmd[31], cmd[32], cmd[33], cmd[34],
						cmd[35], cmd[36], cmd[37]);

				this.menu.addLayoutBox(lb, true, true);
			break;

			case 31:
				this.menu.setCurrentLayoutBox(cmd[1]);
			break;

			// Stores the four layout box ids that menu_Paint switches between.
			case 32:
				menuLayoutBoxIdMain = cmd[1];
				menuLayoutBoxIdText = cmd[2];
				menuLayoutboxIngame = cmd[3];
				menuLayoutboxIngameTxt = cmd[4];
				break;

			// Starts track 0 looping when it is not playing, after disposing and reloading the
			// sounds.
			case 33:

				if (Sound.getSingleton().isPlaying(0) == false) {
					//reload all sounds before playing again
					Sound.getSingleton().dispose();
					loadSounds();
					Sound.getSingleton().play(0, settingsMusicVolumeCurrent, true);
				}

			break;
			// Flips the tutorial flag and rebuilds slot 33; the settings are not saved by this
			// command.
			case 34:
				mafiaSettingsTutorialIsEnabled = !mafiaSettingsTutorialIsEnabled;
				menu.setTextForTable(
						getSettingsTutorialString(this.menu.getText().getText(33)), 33);
				break;
			// Stops the application and passes the more-games URL to C.setLinkRequest, whereas the
			// countdown exit passes null.
			case 35:
				C.app_isRunning = false;
				C.setLinkRequest(moreGamesUrlToConnect);
				break;
			// Starts the 5000 ms exit countdown handled at the top of update.
			case 36:
				exitCounter = 5000;
				break;
		} //switch
	}

	///////////////////////////////////////////////////////////////////////////
	private char[] getSettingsVibraString() {
		// Builds "label: state" from text 12 plus text 14 when vibra is on or text 13 when off;
		// the array is sized exactly, 2 for ": " plus both lengths.
		int stringLength = 2; //the length of ": "

		stringLength += menu.getText().getText(12).length;

		char[] state = C.getVibraState() ? menu.getText().getText(14) : menu.getText().getText(
				13);

		stringLength += state.length;

		char[] result = new char[stringLength];

		int i = 0;

		//copy the text of the menu event
		int c = 0;
		for (c = 0; c < menu.getText().getText(12).length; c++) {
			result[i++] = menu.getText().getText(12)[c];
		}

		//add the : sign
		result[i++] = ':';
		result[i++] = ' ';

		//append the current state
		for (c = 0; c < state.length; c++) {
			result[i++] = state[c];
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	private char[] getSettingsSoundVolumeString(char[] definedForm, int volume) {
		// Builds "label: level": at or below the minimum the level is text 13; at or above the
		// maximum it is text 16 when volume control is available, else text 14; in between it is
		// one character, volume divided by the step (max - min) / levels. With min 0, max 100 and
		// 5 levels, volume 60 shows '3'. The length is computed first with the same tests so the
		// array fits exactly.
		int stringLength = 2; //the length of ": "

		stringLength += definedForm.length;

		char[] levelStr = null;

		if (volume <= Sound.getVolumeMin()) {
			levelStr = menu.getText().getText(13);
		}
		else if (volume >= Sound.getVolumeMax()) {
			if (Sound.getVolumeControlAvailability() == true) {
				levelStr = menu.getText().getText(16);
			}
			else {
				levelStr = menu.getText().getText(14);
			}
		}

		if (levelStr != null) {
			stringLength += levelStr.length;
		}
		else {
			stringLength += 1;
		}

		char[] result = new char[stringLength];

		int i = 0;

		//copy the text of the menu event
		int c = 0;
		for (c = 0; c < definedForm.length; c++) {
			result[i++] = definedForm[c];
		}

		//add the : sign
		result[i++] = ':';
		result[i++] = ' ';

		if (volume <= Sound.getVolumeMin()) {
			for (c = 0; c < menu.getText().getText(13).length; c++) {
				result[i++] = menu.getText().getText(13)[c];
			}
		}
		else if (volume >= Sound.getVolumeMax()) {
			if (Sound.getVolumeControlAvailability() == true) {
				levelStr = menu.getText().getText(16);
			}
			else {
				levelStr = menu.getText().getText(14);
			}
			for (c = 0; c < levelStr.length; c++) {
				result[i++] = levelStr[c];
			}
		}
		else {
			int level = volume / ((Sound.getVolumeMax() - Sound.getVolumeMin()) / Sound.getVolumeLevels());
			result[i++] = (char)('0' + level);
		}

		return result;
	}
	
	///////////////////////////////////////////////////////////////////////////
	private char[] getSettingsTutorialString(char[] definedForm) {
		// Same layout as the vibra string, using the passed label and the tutorial flag.
		int stringLength = 2;

		stringLength += definedForm.length;

		char[] state = mafiaSettingsTutorialIsEnabled ? menu.getText().getText(14) : 
				menu.getText().getText(13);

		stringLength += state.length;

		char[] result = new char[stringLength];

		int i = 0;

		//copy the text of the menu event
		int c = 0;

		//command text
		for (c = 0; c < definedForm.length; c++) {
			result[i++] = definedForm[c];
		}
		
		//add the : sign
		result[i++] = ':';
		result[i++] = ' ';

		//append the current state
		for (c = 0; c < state.length; c++) {
			result[i++] = state[c];
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	private void settingsDefault() {
		// First-run defaults: vibra on; every other setting keeps its field value.
		C.vibraToggle(true);
	}

	///////////////////////////////////////////////////////////////////////////
	private boolean settingsLoad() {

		// Reads the saved volume byte, vibra flag, language id and tutorial flag in the order
		// settings_Save writes them. Any exception, including one from a null stream, marks a
		// first run; values read before a failure are kept.
		DataInputStream settings = C.rmsLoad("Settings");
		boolean result = false;

		try {

			settingsMusicVolumeSaved = settings.readByte();
			
			C.vibraToggle(settings.readBoolean());
			
			languageId = settings.readInt();
			
			mafiaSettingsTutorialIsEnabled = settings.readBoolean();
			
			result = true;

			appIsFirstRun = false;
			appInSettings = true;

			result = true;
		}
		catch (Exception e) {

			appIsFirstRun = true;
			appInSettings = false;
		}
		finally {
			if (settings != null) {
				try {
					//close the input stream
					C.rmsClose();
					settings.close();
					settings = null;
				}
				catch (Exception e) {
					//do nothing
				}

			}
		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	private void settings_Save() {
		// Writes the four settings in the order settingsLoad reads them and passes the buffer to
		// C.rmsSave; write failures are ignored.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		DataOutputStream settings = new DataOutputStream(bos);

		try {
			// sound music
			settings.writeByte(settingsMusicVolumeSaved);
			
			//vibra
			settings.writeBoolean(C.getVibraState());
			
			//language
			settings.writeInt(languageId);
			
			//mafia - tutorial
			settings.writeBoolean(mafiaSettingsTutorialIsEnabled);
			
			C.rmsSave("Settings", bos);
		}
		catch (Exception e) {
			// do nothing if the settings cannot be saved
		}
		finally {
			if (bos != null) {
				try {
					bos.close();
				}
				catch (Exception e) {
				}
			}
			if (settings != null) {
				try {
					settings.close();
					settings = null;
				}
				catch (Exception exc) {
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private void language_Load() {
		// Needs text and textGame from init stages 6 and 7; moreGamesCheck runs before
		// moreGamesInit because the init reads the flags and may clear them.
		text.loadLanguage(midlet, "Menu.sts", languageId);
		//////
		textGame.loadLanguage(midlet, "Game.sts", languageId);
		//////
		menu_InitTextTable();
		
		//initialize the condition for the more games option
		moreGamesCheck();

		//////////////////////////////////////////////////////////////////////
		//more games init
		moreGamesInit();

	}

	///////////////////////////////////////////////////////////////////////////
	private static void moreGamesCheck() {
		//////////////////////////////////////////////////////////////////////
		//more games support
		String buySetup = midlet.getAppProperty("HO-BuySetup");

		// Flags are only ORed in here; moreGamesInit clears them when the language has no URL.
		if (buySetup != null) {
			buySetup = buySetup.trim().toUpperCase();

			if (buySetup.indexOf("MENU") > -1) {
				moreGamesPrsence |= MORE_GAMES_PRESENCE_MENU;
			}
			if (buySetup.indexOf("EXIT") > -1) {
				moreGamesPrsence |= MORE_GAMES_PRESENCE_EXIT;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private void moreGamesInit() {
		// Text 38 of the loaded language is the suffix of the label and URL property names. The
		// label is unescaped, cut to 16 characters and stored as text 37, which softs_Paint shows
		// during the exit countdown. A missing URL clears all more-games flags, and condition 7
		// follows the menu flag either way.
		if (moreGamesPrsence != 0) {

			String lang = new String(text.getText(38));
			char[] prop = ("HO-Label-" + lang).trim().toCharArray();
			String buyLabel = midlet.getAppProperty(new String(prop));

			if (buyLabel != null) {
				buyLabel = parseUnicode(buyLabel.trim());

				if (buyLabel != null) {
					char[] buyLabelCh = buyLabel.toCharArray();

					//limit the characters
					if (buyLabelCh.length > 16) {
						buyLabel = new String(buyLabelCh).substring(0, 16);
						buyLabelCh = buyLabel.toCharArray();
					}

					text.setText(buyLabelCh, 37);
				}
			}

			prop = ("HO-URL-" + lang).trim().toCharArray();
			String buyURL = midlet.getAppProperty(new String(prop));

			if (buyURL != null) {
				buyURL = buyURL.trim();
				moreGamesUrlToConnect = buyURL;
			}
			else {
				moreGamesPrsence = 0;
			}
		}

		menu.setCondition(7, (moreGamesPrsence & MORE_GAMES_PRESENCE_MENU) != 0);
	}

	///////////////////////////////////////////////////////////////////////////
	private static String parseUnicode(String input) {
		StringBuffer result = new StringBuffer();
		byte[] bbb = new byte[2];
		for (int i = 0; i < input.length(); ++i) {
			//decode \\uXXXX sequences
			if ((i < input.length() - 5) && (input.charAt(i) == '\\') && (input.charAt(i + 1) == 'u')) {
				bbb[0] = (byte)((Integer.parseInt(input.charAt(i + 2) + "", 16) << 4) + Integer.parseInt(input.charAt(i + 3) + "", 16));
				bbb[1] = (byte)((Integer.parseInt(input.charAt(i + 4) + "", 16) << 4) + Integer.parseInt(input.charAt(i + 5) + "", 16));
				try {
					result.append(new String(bbb, "UTF-16"));
				}
				catch (Exception e) {
				}
				i += 5;
			}
			else {
				result.append(input.charAt(i));
			}
		}
		return result.toString();
	}

	///////////////////////////////////////////////////////////////////////////
	private void game_Continue() {
		// Releases the first menu GUI image before the game loads; game_End loads the menu
		// graphics again when Menu.sai exists.
		menu.guiGfx.gfx.images[0][0] = null;

		C.sound.stop();
		setAppState(STATE_GAME);
		game = new Mafia(midlet, C.getScreenWidth(), C.getScreenHeight());
		((Mafia)game).gameTxtSet(textGame);
		((Mafia)game).continueGame();
	}

	///////////////////////////////////////////////////////////////////////////
	private void game_Start() {
		// Same steps as game_Continue, except that sound stops before the image is released and
		// the game starts with newGame.
		C.sound.stop();

		menu.guiGfx.gfx.images[0][0] = null;

		setAppState(STATE_GAME);
		game = new Mafia(midlet, C.getScreenWidth(), C.getScreenHeight());
		((Mafia)game).gameTxtSet(textGame);
		((Mafia)game).newGame();
	}

	///////////////////////////////////////////////////////////////////////////
	private void game_Resume() {
		// Clears the pause flag and keys and returns to STATE_GAME, keeping the existing game
		// object.
		resume();
		setAppState(STATE_GAME);
	}

	///////////////////////////////////////////////////////////////////////////
	public void game_End(int mainMenuPageId) {
		// resume clears the pause flag so paint stops drawing the pause overlay; the saved-game
		// condition is re-read before the game is disposed, then the menu graphics are reloaded
		// and mainMenuPageId is selected with its select commands.
		resume();

		//update the continue flag in the menu
		gameSavedTest();

		//dispose
		((Mafia)game).dispose();

		//dereference
		game = null;

		if (Util.fileExists("Menu.sai") == true) {
			menu.setGuiGfx(new Anim(midlet, "Menu.sai", "Menu.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null,
					C.isDoublePixel()));

		}

		//return to the given menu page
		setAppState(STATE_MENU);
		menu.setCurrentPage(mainMenuPageId);
		menu_AfterPageSelect(menu);
		C.keyClear();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	public void pauseApp() {
		//change the state of the application to the pause state//
		setAppState(STATE_PAUSE);
	}

	///////////////////////////////////////////////////////////////////////////
	private void pauseUpdate(int frameTime) {

		// Runs while the pause flag is set: in preinit, init, splash and menu the flag clears on
		// the next frame; in the game the pause menu handles keys while Mafia.isPauseFreeze is
		// true; any other state, such as STATE_PAUSE, waits for any action.
		switch (appState) {
			case STATE_PREINIT:
				resume();
				break;
			case STATE_INIT:
				resume();
				break;

			case STATE_SPLASH:
				resume();
				break;

			case STATE_MENU:
				resume();
				break;

			case STATE_GAME:
				if (Mafia.isPauseFreeze() == true) {
					menu_Update(frameTime, menu);
				}
				else {
					resume();

				}
				break;

			default:
				if (C.getAction() != 0) {
					resume();
				}
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	private void resume() {
		// Clearing keys keeps the key that ended the pause from acting in the resumed state.
		C.keyClear();
		appIsPaused = false;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	private void pausePaint(Graphics p_gfx) {
		switch (appState) {
			case STATE_SPLASH:
				break;

			default:
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	//// SPLASH ////
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private void splash_Init() {
		// Resets the splash counters and animations and switches to STATE_SPLASH, recording the
		// calling state so splash_Update can return to it.
		splashCurrentFileNumber ^= splashCurrentFileNumber;
		splashCurrentSequenceNumber ^= splashCurrentSequenceNumber;
		splashCurrentFrameNumber ^= splashCurrentFrameNumber;
		splashFrameTimeCounter ^= splashFrameTimeCounter;

		splashTimeCounterMS = 2200;
		splashTimeCounterMS ^= splashTimeCounterMS;

		splashCurrent = null;
		splashNext = null;

		setAppState(STATE_SPLASH);
	}

	///////////////////////////////////////////////////////////////////////////
	private void splash_Update(int frameTime) {
		//animate first

		if ((splashCurrent == null) || ((splashTimeCounterMS >= 2200) && (splashCurrentFrameNumber >= splashCurrent
				.getFramesInSequenceCount(splashCurrentSequenceNumber) - 1))) {
			// Advances when nothing is loaded yet or the sequence has shown for 2200 ms and
			// reached its last frame: first to the next sequence of the same file, then to the
			// next numbered file.
			splashTimeCounterMS ^= splashTimeCounterMS;
			splashCurrentFrameNumber ^= splashCurrentFrameNumber;
			splashFrameTimeCounter ^= splashFrameTimeCounter;

			if ((splashCurrent != null) && (splashCurrentSequenceNumber < splashCurrent.getSequencesCount() - 1)) {
				splashCurrentSequenceNumber++;
				try {
					// Blocks the calling thread for one second between sequences of one file.
					Thread.sleep(1000);
				}
				catch (Exception e) {
				}
			}
			else {
				// The file number goes through Util.numberToString with 2 and is incremented right
				// after, so during display splashCurrentFileNumber is one more than the shown
				// file's number.
				String fileNamePrefix = "Splash" + Util.numberToString(splashCurrentFileNumber, 2);
				splashCurrentFileNumber++;
				// The next file starts at its first sequence.
				splashCurrentSequenceNumber ^= splashCurrentSequenceNumber;

				if ((Util.fileExists(fileNamePrefix + ".sai") == true) && (Util.fileExists(fileNamePrefix + ".sgs") == true)) {
					splashNext = new Anim(midlet, fileNamePrefix + ".sai", fileNamePrefix + ".sgs", C.SCREEN_WIDTH,
							C.SCREEN_HEIGHT, 0, null, C.isDoublePixel());

					splashCurrent = splashNext;
				}
				else {
					// No further file pair: the animations are dropped and the previous state,
					// STATE_INIT when started from init stage 0, is restored.
					splashNext = null;
					splashCurrent = null;
					C.gc();
					//////////////////
					setAppStatePrevious();
				}
			}
		}
		else {
			// Frames step forward whenever the frame counter passes 100 ms and stop on the last
			// frame, which stays until the 2200 ms total is reached.
			splashTimeCounterMS += frameTime;

			if (splashCurrentFrameNumber < splashCurrent.getFramesInSequenceCount(splashCurrentSequenceNumber) - 1) {
				if (splashFrameTimeCounter > 100) {
					splashFrameTimeCounter ^= splashFrameTimeCounter;
					splashCurrentFrameNumber = splashCurrent.getNextFrameNumber(splashCurrentSequenceNumber,
							splashCurrentFrameNumber, 1);
				}
				else {
					splashFrameTimeCounter += frameTime;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private void splash_Paint(Graphics g) {
		// The background colour depends on the counters; since splashCurrentFileNumber is already
		// one ahead, file 1 with sequence 1 is the second sequence of the first file.
		if (splashCurrent != null) {
			//set the clear color for the current color
			if ((splashCurrentFileNumber == 1) && (splashCurrentSequenceNumber == 1)) {
				g.setColor(0x4C4E54);
			}
			else if (splashCurrentSequenceNumber == 3) {
				g.setColor(0);
			}
			else {
				g.setColor(0xFFFFFF);
			}
			g.fillRect(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);

			//draw the logo;
			splashCurrent.drawFrame(g, splashCurrentSequenceNumber, splashCurrentFrameNumber, C.SCREEN_WIDTH >> 1,
					C.SCREEN_HEIGHT >> 1, 0);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public void softs_Paint(Graphics g, int left, int right) {

		// During the exit countdown with a splash loaded, the screen is filled white, sequence 0
		// frame 0 is drawn at the screen centre point, and the soft key strip is filled black at
		// the labels' frame height.
		if ((exitCounter > 0) && (splashCurrent != null)) {
			//fill the background
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

			//draw the splash animation
			splashCurrent.drawFrame(g, 0, 0, C.getScreenWidth() >> 1, C.getScreenHeight() >> 1, 0);

			//clear the soft keys area
			g.setColor(0);
			if (softs != null) {
				g.fillRect(0, C.getScreenHeight() - softs.getFrameHeight(0, 0), C.getScreenWidth(), softs.getFrameHeight(0, 0));
			}

		}

		// Labels are sequences of softs drawn at (0, height-1) for the left and (width-1,
		// height-1) for the right; a negative index draws nothing.
		if (softs == null) return;

		if (left >= 0) {
			softs.drawFrame(g, left, 0, 0, C.SCREEN_HEIGHT - 1, 0);
		}

		if (right >= 0) {
			softs.drawFrame(g, right, 0, C.SCREEN_WIDTH - 1, C.SCREEN_HEIGHT - 1, 0);
		}

		//more games text
		if (exitCounter > 0) {
			// Text 37 is the more-games label from moreGamesInit, drawn 2 px from the left and one
			// font height plus 3 px above the bottom.
			text.drawText(g, 37, 2, C.getScreenHeight() - text.getFont().getFontHeight() - 3, 0);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public boolean getCheatState() {
		return false;
	}

	///////////////////////////////////////////////////////////////////////////
	private void musicResume() {
		//check the state
		if (appState == STATE_GAME) {
			// In the game, track 1 restarts only if Mafia reports music should play; elsewhere
			// track 0 restarts when the volume is above 0. Sounds are disposed and reloaded before
			// playing.
			if ((Sound.getSingleton().isPlaying(1) == false)
					&& (Mafia.soundIsMusicSupposedToPlay() == true)) {
				//reload all sounds before playing again
				Sound.getSingleton().dispose();
				loadSounds();
				Sound.getSingleton().play(1, settingsMusicVolumeCurrent, true);
			}
		}
		else if ((Sound.getSingleton().isPlaying(0) == false) && (settingsMusicVolumeCurrent > 0)) {
			//reload all sounds before playing again
			Sound.getSingleton().dispose();
			loadSounds();
			Sound.getSingleton().play(0, settingsMusicVolumeCurrent, true);
		}

	}

	///////////////////////////////////////////////////////////////////////////
	public static void loadSounds() {
		// Adds the same two files in the same order as init stages 11 and 12, then calls C.gc.
		Sound.getSingleton().addSound("smen.mid", (byte)0);
		Sound.getSingleton().addSound("sing.mid", (byte)0);
		C.gc();
	}

	///////////////////////////////////////////////////////////////////////////
	public void musicResumeAfterPause() {
		// Same track choice as musicResume, but in the game state music also needs a game object
		// whose state is 1.
		if (appState == Application.STATE_GAME) {
			Application app = Application.getSingleton();

			// Music only resumes while the game state is 1. game_Start sets the state before it
			// creates the game, so a key released in between finds no game yet.
			if (game != null && ((Mafia)game).getGameState() == 1) {
				if ((Sound.getSingleton().isPlaying(1) == false)
						&& (Mafia.soundIsMusicSupposedToPlay() == true)) {
					//reload all sounds before playing again
					Sound.getSingleton().dispose();
					loadSounds();
					Sound.getSingleton().play(1, settingsMusicVolumeCurrent, true);
				}
			}
		}
		else {
			if ((settingsMusicVolumeCurrent > 0) && (Sound.getSingleton().isPlaying(0) == false)) {
				//reload all sounds before playing again
				Sound.getSingleton().dispose();
				loadSounds();
				Sound.getSingleton().play(0, settingsMusicVolumeCurrent, true);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private char[] getHighScoresText() {
		// Builds the high score list as lines of name, padding and right-aligned points, each
		// followed by two newlines. The first loop formats the points and sums lengths, the second
		// fills the array; both compute the same padding counts so the array is filled exactly.
		int stringLength = 0;

		char[][] buffer = new char[highScoreNames.length][Cfg.RMS_HIGHSCORES_POINTS_LENGTH]; //the length of the highscore points

		int c;
		int p;

		for (c = 0; c < highScoreNames.length; c++) {
			p = 0;

			// Points above 9999999 are capped, and digits are produced from the millions down with
			// leading zeros skipped: 750000 gives a skipped 0, then 7, 5, 0, 0, 0, 0. Zero or
			// negative points give a blank field.
			int pointsNumber = highScorePoints[c];

			//test the input for non-positive values
			if (pointsNumber > 0) {
				//test the input for values greater than 9999999
				if (pointsNumber > 9999999) {
					pointsNumber = 9999999;
				}

				//parse all digits in the number
				boolean insignificantZeros = true;
				for (int k = 1000000; k > 0; k /= 10) {
					int digit = pointsNumber / k;
					pointsNumber = pointsNumber - k * digit;

					if ((digit != 0) || (insignificantZeros == false)) {
						buffer[c][p++] = (char)('0' + digit);
						insignificantZeros = false;
					}
				}
			}
			else {
				buffer[c][p] = ' ';
			}
			// Unused digit slots are filled with spaces, and these count in the measured width
			// below.
			while (p < Cfg.RMS_HIGHSCORES_POINTS_LENGTH) {
				buffer[c][p++] = ' ';
			}

			//add the two strings and tabulators
			stringLength += highScoreNames[c].length + ((Cfg.HIGHSCORES_NAME_TOTAL_LENGTH - menu.text
					.getTextWidth(highScoreNames[c])) / menu.text.getCharWidth(' '));

			stringLength += highScorePoints.length + ((Cfg.HIGHSCORES_POINTS_TOTAL_LENGTH - menu.text.getTextWidth(
					buffer[c])) / menu.text.getCharWidth(' '));

			//add the two charactes for the NEW_LINE sequence
			stringLength += 2;
		}

		//create the buffer to fill with the highscores text
		char[] result = new char[stringLength];

		int i = 0;

		p = 0;

		for (c = 0; c < highScoreNames.length; c++) {
			p = 0;

			// Padding in spaces is the pixel shortfall to the column width divided by the space
			// width, truncated; the stored trailing spaces of a name row count in its measured
			// width.
			int countForName = highScoreNames[c].length + ((Cfg.HIGHSCORES_NAME_TOTAL_LENGTH - menu.text.getTextWidth(
					highScoreNames[c])) / menu.text.getCharWidth(' '));

			int countForPoints = highScorePoints.length + ((Cfg.HIGHSCORES_POINTS_TOTAL_LENGTH - menu.text
					.getTextWidth(buffer[c])) / menu.text.getCharWidth(' '));

			//copy the name to the buffer
			int n = 0;
			for (n = 0; n < countForName; n++) {
				if (n < highScoreNames[c].length) {
					result[i] = highScoreNames[c][n];
				}
				else {
					result[i] = ' ';
				}
				i++;
			}

			//copy the points to the buffer
			for (n = 0; n < countForPoints; n++) {
				// Points are right-aligned: the leading positions get spaces until the buffer's
				// characters fill the end of the field.
				if (n < (countForPoints - buffer[c].length)) {
					result[i] = ' ';
				}
				else {
					result[i] = buffer[c][n - (countForPoints - buffer[c].length)];
				}
				i++;
			}

			//end the line
			result[i] = '\n';
			i++;

			//add an empty line
			result[i] = '\n';
			i++;

		}

		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	private void highscroresLoad() {
		// Fills names and points with the defaults, padded to the record name length, then
		// overwrites them from the store: per entry, RMS_HIGHSCORES_NAME_LENGTH chars and one int,
		// as highscoresSave writes them. A failed read stops loading; entries before it keep
		// stored values, later ones the defaults.
		DataInputStream highscores = C.rmsLoad(Cfg.RMS_HIGHSCORES_PATH);

		int c;
		int n;

		//initialize the buffers
		highScoreNames = new char[highScoreNamesDefault.length][Cfg.RMS_HIGHSCORES_NAME_LENGTH];
		highScorePoints = new int[highScorePointsDefault.length];

		//initialize the highscore names and points with the default values if something goes wrong with the .rms file
		for (c = 0; c < highScoreNamesDefault.length; c++) {
			//fill the name first
			for (n = 0; n < highScoreNamesDefault[c].length(); n++) {
				highScoreNames[c][n] = highScoreNamesDefault[c].charAt(n);
			}
			while (n < Cfg.RMS_HIGHSCORES_NAME_LENGTH) {
				highScoreNames[c][n++] = ' ';
			}

			highScorePoints[c] = highScorePointsDefault[c];
		}

		//try to read the highscores arrays
		try {
			// try loading the highscores
			for (c = 0; c < highScoreNamesDefault.length; c++) {

				//read the names
				for (n = 0; n < Cfg.RMS_HIGHSCORES_NAME_LENGTH; n++) {
					highScoreNames[c][n] = highscores.readChar();
				}
				while (n < Cfg.RMS_HIGHSCORES_NAME_LENGTH) {
					highScoreNames[c][n++] = ' ';
				}

				//read the points
				highScorePoints[c] = highscores.readInt();
			}

		}
		catch (Exception e) {
		}
		finally {
			if (highscores != null) {
				try {
					//close the input stream
					C.rmsClose();
					highscores.close();
					highscores = null;
				}
				catch (Exception e) {
					//do nothing
				}

			}
		}

	}

	///////////////////////////////////////////////////////////////////////////
	public void highscoresSave(char[][] names, int[] points) {
		// For each row writes every char of the name followed by the score into a buffer passed to
		// C.rmsSave; any failure skips the save.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream highscores = new DataOutputStream(bos);

		try {

			int c;
			int n;

			for (c = 0; c < highScoreNames.length; c++) {
				for (n = 0; n < highScoreNames[c].length; n++) {
					highscores.writeChar(names[c][n]);
				}

				highscores.writeInt(points[c]);
			}

			C.rmsSave(Cfg.RMS_HIGHSCORES_PATH, bos);
		}
		catch (Exception e) {
			// do nothing here because the highscores are initialized with the
			// default values if they cannot be loaded at startup
		}
		finally {
			if (highscores != null) {
				try {
					highscores.close();
					highscores = null;
				}
				catch (Exception e) {
					//do nothing
				}

			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public void highscoresReset() {
		//initialize the highscores with the default values
		for (int c = 0; c < highScoreNamesDefault.length; c++) {
			//reset the name
			int n = 0;

			// Restores the defaults in place, saves them, and rebuilds the menu texts so slot 14
			// shows the reset list.
			for (n = 0; n < highScoreNamesDefault[c].length(); n++) {
				highScoreNames[c][n] = highScoreNamesDefault[c].charAt(n);
			}
			while (n < Cfg.RMS_HIGHSCORES_NAME_LENGTH) {
				highScoreNames[c][n++] = ' ';
			}

			//reset the score to the default score
			highScorePoints[c] = highScorePointsDefault[c];
		}
		
		//save the default highscores
		highscoresSave(highScoreNames, highScorePoints);
		
		menu_InitTextTable();
	}

	///////////////////////////////////////////////////////////////////////////
	public void gameSavedTest() {
		// The local stream named game hides the static game field inside this method. A first byte
		// above zero enables condition 5; any read failure disables it and re-sets condition 7
		// from the menu flag.
		DataInputStream game = C.rmsLoad("Game");

		try {
			//check if there is a saved game to continue
			if (game.readByte() > 0) {
				menu.setCondition(5, true);
			}
			else {
				menu.setCondition(5, false);
			}

		}
		catch (Exception exc) {

			//in this case no file saved
			menu.setCondition(5, false);
			menu.setCondition(7, (moreGamesPrsence & MORE_GAMES_PRESENCE_MENU) != 0);

		}
		finally {
			if (game != null) {
				try {
					C.rmsClose();
					game.close();
					game = null;
				}
				catch (Exception e) {
					//do nothing
				}

			}
		}
	}

} //////////////////////////////////////////////////////////////////////////////////////////////////
