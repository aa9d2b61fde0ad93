/*
 * Drives a Java ME game as one singleton whose state number selects the work done by update and
 * paint: 0 starts up, 1 loads resources one step per frame, 2 plays splash animations, 3 and 5 run
 * a menu, and 4 runs a GameScene. Menu behaviour comes from integer action batches that MenuScreen
 * hands to processInput and runActions, which executeCommand then interprets as opcodes. These
 * opcodes change menus, state, audio levels, settings and high scores, and the settings and high
 * scores are kept in record stores. While paused, update only waits for input to resume, except in
 * a game with its in-game menu open.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Holds one instance at a time, built by create and returned by getInstance; several fields are
 * static so the static helpers can reach them.
 */
public final class GameController {
    private static MIDlet midlet = null;                //main interface to physical phone
    private static GameController instance = null;      //singleton
    /**
     * Values used: 0 start, 1 loading, 2 splash, 3 menu, 4 game, 5 menu input as in state 3;
     * setState is the usual way to write it.
     */
    private static int state = 0;                       //current state of application

    /**
     * Written only by setState; action 22 and the end of the splash sequence jump back to it
     * without updating it.
     */
    private int previousState;                          //previous state of application
    private boolean paused;                             //application is paused or not

    /**
     * Cleared only when loadSettings reads a full record, and set again when a read fails.
     */
    private boolean settingsMissing;                    //the first we run the application, this should be true
    private boolean settingsValid;                      //state of settings

    private int frameTime;                              //the number of milliseconds passed since last frame
    /**
     * Also serves as the language index passed to the text archives and saved in the settings
     * record.
     */
    private int progress;                               //index of the text set loaded from the archives
    private int stepIndex;                              //used by loading sequence


    private int splashIndex;                            //used by splash animation
    private int splashRow;                              //used by splash animation
    private int splashFrame;                            //used by splash animation
    private int splashTimer;                            //used by splash animation
    private int splashSubTimer;                         //used by splash animation

    private int menuIndex;                              //cursor position for menu
    private int menuIndexAlt;                           //cursor position (alternate) for menu
    private int pausedIndex;                            //cursor position for pause
    private int pausedIndexAlt;                         //cursor position (alternate) for pause
    /**
     * Counts ticks, not real seconds: one tick for each time the accumulator passes 100
     * milliseconds.
     */
    private int seconds;                                //incremented every 100 milliseconds
    private int tickAccumulator;                        //milliseconds accumulated toward the next tick

    public byte soundLevel;                             //sound level
    private byte savedSound;                            //sound level
    public byte musicLevel;                             //music level
    private byte savedMusic;                            //music level

    private int loadProgress;                           //loading bar progress

    /**
     * The single screen the menu states draw and send input to; its texts and items are rewritten
     * by several actions.
     */
    public MenuScreen currentScreen;
    private TextSheet menuText, gameText;               //text archives

    /**
     * Shared with other code through these public statics once loading steps 4 and 5 have run.
     */
    public static ImageSheet fontPrimary = null;
    public static ImageSheet fontSecondary = null;
    public static ImageSheet softLabels = null;            //soft labels
    private ImageSheet splashImage;                     //splash screen
    /**
     * Always assigned together with splashImage, so both refer to the same sheet or are both null.
     */
    private ImageSheet pendingSplash;                   //splash screen
    private AnimatedBar loadingBar;                     //loading progress bar

    private static GameScene scene;                     //main scene
    /**
     * Default names and scores pair by index; both arrays need the same length as the high-score
     * table.
     */
    private static String[] playerNames = {"Capone","Gambi","Albert","Costel","Frank","Harry","Erlana","Barker","Nelson","George"};
    /**
     * One fixed-length row of TextLayout.nameLength characters per entry, padded with spaces.
     */
    public static char[][] highScoreNames;              //high-score names
    private static int[] defaultScores = {1000000, 750000, 500000, 400000, 350000, 250000, 150000, 100000, 50000, 25000};
    public static int[] scores;                         //high-scores array

    /**
     * Bit 1 shows the buy item in the menu, bit 2 offers the buy screen on exit; set from
     * application properties.
     */
    private static byte buyFlags;
    /**
     * Opened by action 35; when no URL property exists for the language, buyFlags is reset to 0.
     */
    private static String buyUrl;
    /**
     * Zero means no exit is pending; while positive, game and screen painting is skipped and
     * paintSoftLabels draws the exit screen.
     */
    private static int exitTimer;                       //countdown in milliseconds before the application exits

    
    /**
     * Flipped by action 34, stored in the settings record and shown through buildVoiceLabel.
     */
    public boolean toggleFlag;
    
    /**
     * Private so instances come only from create; settingsMissing starts true until loadSettings
     * reads a record, and midlet is not used here because create assigns it only after
     * construction.
     */
    private GameController () {
        Platform.initialize();
        Platform.reset();
        paused = false;
        // Stays true on a first run so loading step 9 applies default volumes and step 24 can
        // offer the language choice.
        settingsMissing = true;
        settingsValid = true;
        loadProgress = 0;
        currentScreen = new MenuScreen();
        menuText = null;
        gameText = null;
        splashImage = null;
        pendingSplash = null;
        loadingBar = null;
        toggleFlag=true;
    }
    
    /**
     * Returns the language index used when loading the text archives.
     */
    public final int getProgress () {
	return GameController.this.progress;    
    }
    
    /**
     * Saves the current state first, so a later restore by action 22 or by the splash sequence can
     * return to it.
     */
    private void setState (int newState) {
        previousState = GameController.state;
        GameController.state = newState;
    }
    
    /**
     * Returns the tick count kept by update, one tick per interval over 100 milliseconds.
     */
    public final int getSeconds () {
        return GameController.this.seconds;
    }
    
    /**
     * Called once per frame with the elapsed milliseconds; it runs the exit countdown, the tick
     * counter and then the work for the current state, or the paused handling.
     */
    public final void update (int milliseconds) {
        // The exit countdown runs before everything else and ends the application once it reaches
        // zero; for example 5000 ms of 50 ms frames takes 100 calls.
        if (GameController.exitTimer>0) {
            GameController.exitTimer-=milliseconds;
            if (GameController.exitTimer<=0) {
                Platform.running=false;
                // Called with a null URL once the countdown ends.
                Platform.openUrl((String)null);
                return;
            }
        }

        // Stored so later calls this frame, such as scene.update and executeCommand, can read the
        // same elapsed time.
        this.frameTime = milliseconds;

        GameController.this.tickAccumulator += milliseconds;
        // Strictly greater, so frames of 40 ms give 40, 80, 120 and tick on the third call.
        if (GameController.this.tickAccumulator > 100) {
            GameController.this.seconds ++;
            // XOR with itself sets the accumulator to zero, so the 20 ms beyond the threshold in
            // that example is dropped, not carried over.
            GameController.this.tickAccumulator ^= GameController.this.tickAccumulator;
        }        
        // Each state does one slice of work per frame, which lets loading and splashes advance
        // between paints.
        if (!paused)
            switch (state) {
                // Sets both volume levels and the loading step to zero, then enters loading on the
                // next frame.
                case 0 : {
                        GameController.this.soundLevel = 0;
                        GameController.this.musicLevel = 0;
                        // XOR of a value with itself gives zero, the idiom this class uses to
                        // clear counters.
                        GameController.this.stepIndex ^= stepIndex;
                        GameController.this.setState (1);
                    } break;

                // Performs exactly one numbered step per frame, then increments stepIndex and
                // loadProgress below, so a step that changes state still advances the counter.
                case 1 : {              //load resources
                        switch (stepIndex) {
                            // Step 0 resets splash counters and switches to state 2; once the
                            // splash sequence ends it restores previousState 1, and loading
                            // resumes at step 1 because stepIndex was already incremented.
                            case 0 : {                      //clear splash data
                                    GameController.this.splashIndex ^= splashIndex;   //clear splash data
                                    GameController.this.splashRow ^= splashRow;
                                    GameController.this.splashFrame ^= splashFrame;
                                    GameController.this.splashSubTimer ^= splashSubTimer;
                                                                                //2.2 seconds
                                    GameController.this.splashTimer = 2200;
                                    GameController.this.splashTimer ^= splashTimer;
                                    GameController.this.splashImage = null;
                                    GameController.this.pendingSplash = null;
                                    GameController.this.setState (2);
                                } break;

                            // Replaces the screen made in the constructor with one read from
                            // Menu.smi.
                            case 1 : {                      //create menu screen
			            GameController.this.currentScreen = new MenuScreen ();
                                    GameController.this.currentScreen.load (midlet, "Menu.smi");
                                } break;

                            // Menu 0's entry actions run before any text is loaded, which suits
                            // layout or focus opcodes.
                            case 2 : {              //run start action
                                    GameController.this.currentScreen.setMenu (0);
                                    GameController.this.runActions (GameController.this.currentScreen);
                                    // The bar may already exist, because paint also creates it
                                    // lazily in states 0 and 1.
                                    if (GameController.this.loadingBar == null)
                                        GameController.this.loadingBar = new AnimatedBar (midlet, "LoadingBar.sgs", 0, null);

                                } break;

                            // Soft labels are optional; without this resource paintSoftLabels
                            // draws no labels.
                            case 3 : {                      //load soft labels
                                    if (ResourceChecker.exists("SoftLabels.sai"))
                                        GameController.softLabels = new ImageSheet(midlet, "SoftLabels.sai", "SoftLabels.sgs",Platform.screenWidth,Platform.screenHeight,null,null,Platform.isAlphaSupported());
                                } break;

                            // Both fonts have to be loaded before step 6, which gives fontPrimary
                            // to the menu text.
                            case 4 : {                      //load the font 00
                                    fontPrimary =new ImageSheet(midlet, "Font00.sai", "Font00.sgs", Platform.screenWidth, Platform.screenHeight,null,null,false);
                                } break;
                                
                            case 5 : {                      //load the font 01
                                    fontSecondary = new ImageSheet(midlet, "Font01.sai", "Font01.sgs", Platform.screenWidth, Platform.screenHeight,null,null,false);
                                } break;

                            // Registering the archive with the screen is what lets refreshTexts
                            // and the build helpers reach it as currentScreen.texts.
                            case 6 : {                      //load the menu text archive
                                    GameController.this.menuText = new TextSheet (midlet, "Menu.sts");
                                    GameController.this.menuText.setFont (fontPrimary);
                                    currentScreen.setTextSheet (menuText);     //register archive with screen
                                } break;

                            // Loaded with the primary font and handed to each GameScene in actions
                            // 10 and 11.
                            case 7 : {                      //load the game text archive
                                    GameController.this.gameText = new TextSheet (midlet, "Game.sts");
                                    GameController.this.gameText.setFont (fontPrimary);
                                } break;
                                
                            // Sized at a fixed 240 by 320, not the screen size; showMenu reloads
                            // it the same way.
                            case 8 : {                      //load menu image
                                    if (ResourceChecker.exists("Menu.sai"))
                                        GameController.this.currentScreen.setBackground(new ImageSheet(midlet, "Menu.sai", "Menu.sgs",240,320,null,null,Platform.isAlphaSupported()));
                                } break;

                            // Reads the settings and high-score records; on a first run the saved
                            // volumes default to 60 and vibration is switched on.
                            case 9 : {                      //load settings from record store
                                    GameController.this.loadSettings();
                                    loadHighScores();
                                    if (GameController.this.settingsMissing) {
                                        GameController.this.savedSound = 60;
                                        GameController.this.savedMusic = 60;
                                        Platform.setVibration (true);
                                    }
                                } break;

                            // Enables or disables menu item 5 according to the "Game" record.
                            case 10 : {                      //check for a saved game
                                    GameController.this.loadSavedGameFlag();
                            } break;
                                
                            // Sets up the sound manager before the loads that follow it; which
                            // kinds the byte 0 and 1 arguments load is left to SoundManager.
                            case 11 : {                     //music
                                    SoundManager.getInstance().init(midlet, (byte)13, (byte)3);
                                    SoundManager.getInstance().load("sing.mid", (byte)0);
                                } break;

                            case 12 : {                     //music
                                    SoundManager.getInstance().load("smen.mid", (byte)0);
                                } break;
                                
                            case 13 : {                     //sound effect
                                    SoundManager.getInstance().load("swca.wav", (byte)1);
                                } break;

                            case 14 : {                     //sound effect
                                    SoundManager.getInstance().load("swde.wav", (byte)1);
                                } break;
                                
                            case 15 : {                     //sound effect
                                    SoundManager.getInstance().load("swwm.wav", (byte)1);
                                } break;
                                
                            case 16 : {                     //sound effect
                                    SoundManager.getInstance().load("swme.wav", (byte)1);
                                } break;
                                
                            case 17 : {                     //sound effect
                                    SoundManager.getInstance().load("swsi.wav", (byte)1);
                                } break;
                               
                            case 18 : {                     //sound effect
                                    SoundManager.getInstance().load("swpu.wav", (byte)1);
                                } break;
                                
                            case 19 : {                     //sound effect
                                    SoundManager.getInstance().load("swre.wav", (byte)1);
                                } break;
                                
                            case 20 : {                     //sound effect
                                    SoundManager.getInstance().load("swwr.wav", (byte)1);
                                } break;

                            case 21 : {                     //sound effect
                                    SoundManager.getInstance().load("swws.wav", (byte)1);
                                } break;
                                
                            case 22 : {                     //sound effect
                                    SoundManager.getInstance().load("swwt.wav", (byte)1);
                                } break;
                                
                           case 23 : {                      //sound effect
                                    SoundManager.getInstance().load("swbl.wav", (byte)1);
                                } break;
                                
                            // On a first run with several languages, shows menu 6 in state 3 and
                            // restarts the bar; the language items built by action 8 then run
                            // action 22, which restores state 1 so step 25 follows.
                            case 24 : {                 //on first run offer the language choice when there is more than one
                                    if (GameController.this.settingsMissing) {
                                        if (GameController.this.menuText.getLanguageCount() > 1) {
                                            // Reset to 0 here, then raised to 1 by the increment
                                            // below, so the bar restarts whenever the language
                                            // menu is shown.
                                            GameController.this.loadProgress = 0;
                                            GameController.this.setState (3);
                                            GameController.this.currentScreen.setMenu (6);
                                            GameController.this.runActions (GameController.this.currentScreen);
                                            Platform.clearKeys();
                                        } else {
                                            // With a single language, index 0 is used and step 25
                                            // runs on the next frame.
                                            GameController.this.progress = 0;
                                            GameController.this.applyAppProperties ();
                                        }
                                    } else 
                                        GameController.this.applyAppProperties ();
                                    
                                } break;

                            // Final step: enables the fixed menu items, enables item 3 only when
                            // several languages exist, and opens menu 8 in state 3.
                            case 25 : { //done loading
                                    GameController.this.currentScreen.setItemEnabled (0, true);
                                    GameController.this.currentScreen.setItemEnabled (1, true);
                                    GameController.this.currentScreen.setItemEnabled (2, true);
                                    GameController.this.currentScreen.setItemEnabled (4, true);
                                    GameController.this.currentScreen.setItemEnabled (3, GameController.this.menuText.getLanguageCount() > 1);
                                    GameController.this.currentScreen.setItemEnabled (6, true);
                                    GameController.this.setState (3);
                                    GameController.this.currentScreen.setMenu (8);
                                    GameController.this.runActions (GameController.this.currentScreen);
                                    Platform.clearKeys();
                                } break;

                            // Any step past 25 just goes to the menu state.
                            default : {                     //loading ended
                                    GameController.this.setState (3);
                                } break;

                        }
                        // Runs after every step, including ones that changed state.
                        GameController.this.stepIndex++;
                        GameController.this.loadProgress++; //loading indicator

                        
                    } break;

                // Shows each row of each SplashNN sheet for at least 2200 ms and until its last
                // frame, then moves to the next row and, after the last row, to the next numbered
                // sheet.
                case 2 : {
                        // Frame time read once so timer and sub-timer advance by the same amount.
                        int rawTime = this.frameTime;           //read frame time
                        // Moves on when no sheet is loaded yet, or when the row has run 2200 ms
                        // and reached its last frame.
                        if ((GameController.this.splashImage == null) || ((GameController.this.splashTimer >= 2200) && (GameController.this.splashFrame >= GameController.this.splashImage.frames[GameController.this.splashRow].length - 1))) {
                            GameController.this.splashTimer ^= GameController.this.splashTimer;              //clear timer
                            GameController.this.splashFrame ^= GameController.this.splashFrame;              //clear frame index
                            GameController.this.splashSubTimer ^= GameController.this.splashSubTimer;        //clear sub-timer
                            // Past the last row of a sheet, or before the first one, the next
                            // numbered file pair is tried.
                            if ((GameController.this.splashImage == null) || (GameController.this.splashRow >= GameController.this.splashImage.frames.length - 1)) {              //check for a next set
                                // Pads the index to two digits, so indexes 0 and 1 give Splash00
                                // and Splash01.
                                String name = "Splash" + ResourceChecker.pad(splashIndex, 2);
                                GameController.this.splashIndex++;                       //next index
                                // The next sheet starts at row 0.
                                GameController.this.splashRow ^= GameController.this.splashRow;              //start the next set at its first row

                                // A sheet is used only when both its .sai and .sgs files exist;
                                // the first missing pair ends the sequence.
                                if (ResourceChecker.exists(name + ".sai") && ResourceChecker.exists (name + ".sgs")) {     //see if file set is embedded
                                    GameController.this.pendingSplash = new ImageSheet (midlet, name + ".sai", name + ".sgs", Platform.screenWidth, Platform.screenHeight, 0, null, Platform.isAlphaSupported());
                                    // Returns right away, so the new sheet starts counting on the
                                    // next frame.
                                    GameController.this.splashImage = GameController.this.pendingSplash;
                                    return;
                                } else {
                                    GameController.this.pendingSplash = null;
                                    GameController.this.splashImage = null;
                                    // Writes state directly, so previousState keeps the state that
                                    // started the splash; from loading step 0 this is 1.
                                    Platform.onSplashFinished();
                                    GameController.this.state = GameController.this.previousState;
                                    return;
                                }
                            } else
                                GameController.this.splashRow++;
                            // Row changes also end the frame's work, so the new row's timers start
                            // on the next call.
                            return;
                        }

                        //advance the current splash animation
                            GameController.this.splashTimer += rawTime;                    //update timer
                            // Frames advance only until the row's last frame, while splashTimer
                            // keeps counting toward 2200.
                            if (GameController.this.splashFrame < GameController.this.splashImage.frames[GameController.this.splashRow].length - 1) {
                                // A frame shows for at least one sub-timer interval over 100 ms;
                                // the elapsed time is added only when no frame change happens.
                                if (GameController.this.splashSubTimer > 100) {            //check timer
                                    GameController.this.splashSubTimer ^= GameController.this.splashSubTimer;
                                    GameController.this.splashFrame = GameController.this.splashImage.nextFrame (GameController.this.splashRow, GameController.this.splashFrame, 1); //update animation
                                } else
                                    GameController.this.splashSubTimer += rawTime;                  //update time for current animation
		            }
                    } break;

                // The scene owns all game logic while unpaused.
                case 4 : {
                        scene.update (frameTime);
                    } break;

                // Both menu states read the keys and dispatch the screen's actions.
                case 3: case 5 : {
                        GameController.this.processInput (frameTime, GameController.this.currentScreen);
                    } break;
            }
        else
            switch (state) {
                // Nothing in these states needs to stay paused, so the first paused update resumes
                // at once.
                case 0: case 1: case 2: case 3: {
                        GameController.this.resume ();      //no use to process anything
                    } break;

                // In a game, a paused session stays paused while the scene's menu is open and
                // takes input through the same screen.
                case 4 : {
                        if (GameScene.isMenuActive())
                            GameController.this.processInput (frameTime, GameController.this.currentScreen);
                        else
                            GameController.this.resume ();      //no use to process anything
                    } break;

                // State 5 resumes only after some key is pressed.
                default : {
                        if (Platform.getKeys() != 0)
                            GameController.this.resume ();
                    } break;
            }
    }


    /**
     * Draws the current state; while paused, only state 4 draws anything, the scene beneath and
     * the screen on top.
     */
    public final void paint (Graphics g) {
        if (!paused)
            switch (state) {
                // The bar is revealed from its bottom up by a clip whose top edge rises with
                // loadProgress.
                case 0 : case 1 : {
                        g.setColor (0);                                 //clear background
                        g.fillRect (0, 0, Platform.screenWidth, Platform.screenHeight);
                        // Created here too, because paint can run before loading step 2.
                        if (GameController.this.loadingBar == null)
                            GameController.this.loadingBar = new AnimatedBar (midlet, "LoadingBar.sgs", 0, null);
                        // Each step lifts the clip top by a 25th of the bar height: for a 50-pixel
                        // bar on a 320-pixel screen, step 0 starts at y 185 and step 25 at y 135,
                        // the bar's top.
                        g.setClip (0, (Platform.screenHeight >> 1) + (GameController.this.loadingBar.images[0][0].getHeight() >> 1) - (GameController.this.loadingBar.images[0][0].getHeight() / 25) * GameController.this.loadProgress, Platform.screenWidth, Platform.screenHeight);
                        // Centres the bar's first image on the screen.
                        GameController.this.loadingBar.draw (g, 0, (Platform.screenWidth >> 1) - (GameController.this.loadingBar.images[0][0].getWidth() >> 1), (Platform.screenHeight >> 1) - (GameController.this.loadingBar.images[0][0].getHeight() >> 1));
                    } break;
                            
                case 2 : {              //splash
                        if (GameController.this.splashImage != null) {
                            // The fill colour depends on the loaded sheet and row; splashIndex was
                            // already incremented after loading, so 1 means Splash00.
                            if ((GameController.this.splashIndex == 1) && (GameController.this.splashRow == 1))
                                g.setColor (0x4C4E54);
                            else
                                if (GameController.this.splashRow == 3)
                                    g.setColor (0x000000);
                                else
                                    g.setColor (0xFFFFFF);
                            
                            g.fillRect (0, 0, Platform.screenWidth, Platform.screenHeight);
                            
                            // Drawn at the screen centre using the current row and frame.
                            GameController.this.splashImage.draw (g, GameController.this.splashRow, GameController.this.splashFrame, Platform.screenWidth >> 1, Platform.screenHeight >> 1, 0);
                        }
                    } break;

                // The scene is not drawn while the exit countdown runs.
                case 4 : {              //game
                        if (GameController.exitTimer==0)
                            scene.paint (g);
                    } break;

                // Case 5 has no body and falls into case 3.
                case 5 :
                    //use break from case 3

                case 3 : {              //menu
                        GameController.this.drawScreen (g, GameController.this.currentScreen);
                    } break;
            }
        else
            switch (state) {
                // The paused game draws the scene first, then the screen over it, and drawScreen
                // skips clearing the background in state 4.
                case 4 : {              //game
                        if (GameController.exitTimer==0)
                            scene.paint (g);
                        // Draws the pause menu, its soft labels and, if pending, the exit screen
                        // over the scene.
                        GameController.this.drawScreen (g, GameController.this.currentScreen);
                    } break;

            }
	
    }

    /**
     * Builds the singleton once and ignores the argument on later calls; state is reset to 0 only
     * on that first call.
     */
    public static GameController create (MIDlet midlet) {
	if (GameController.instance == null) {
            GameController.instance = new GameController ();
            // Assigned after construction, so nothing the constructor runs may use midlet.
            GameController.midlet = midlet;
	    
            // Seeded from the current time so each run gets different random values.
            ResourceChecker.seed ((int)System.currentTimeMillis());        //seed random generator
	    GameController.state = 0;		//starts with the loading sequence
	}
	return GameController.instance;
    }

    /**
     * Returns null until create has run.
     */
    public static GameController getInstance () {
        return GameController.instance;
    }

    /**
     * Returns the value passed to the latest update call.
     */
    public final int getFrameTime() {		//returns the real time passed since last call
        return GameController.this.frameTime;
    }
    /**
     * Update and paint then follow their paused branches until resume runs.
     */
    public final void pause () {
        paused = true;
    }

    public final boolean isPaused () {
        return GameController.this.paused;
    }

    /**
     * Turns the pressed key state into one command index, gated by the menu's input mode, and runs
     * every action the screen stores for that index.
     */
    private void processInput (int t, MenuScreen screen) {        //process input
        // A key value of exactly 1024 is dropped and treated as no key.
        if (Platform.getKeys() == 1024) {
            Platform.clearKeys();
        }
        // With no key pressed the delay gate is cleared, so the next press is handled freshly.
        if (Platform.getKeys() == 0) {
            DelayGate.clear();
            return;
        }
        // Mode 0 handles a press only once the delay gate is ready; after each handled press the
        // gate is reset below.
        if (screen.getMenu().getInputMode() == 0 && !DelayGate.isReady())
            return;
        // Modes 1 and 2 ignore keys 16, 64 and 128 while held, unless platform key repeat is
        // enabled.
        if (screen.getMenu ().getInputMode () == 1) {
            if (!Platform.isRepeatEnabled() && (Platform.isKeyDown(16) || Platform.isKeyDown(64) || Platform.isKeyDown(128)))
                return;
        } else if (screen.getMenu().getInputMode() == 2) {
            if (!Platform.isRepeatEnabled() && (Platform.isKeyDown(16) || Platform.isKeyDown(64) || Platform.isKeyDown(128)))
                return;
            // In mode 2 a ready gate acts at once and locks; later calls wait until the gate's
            // elapsed time reaches 400, adding the frame time each time.
            if (DelayGate.isReady()) {
                DelayGate.reset();
                DelayGate.lock();
            } else if (DelayGate.getElapsed() < 400) {
                DelayGate.advance(t);
                return;
            }
        }
        // Stays -1 when the key value is not one of the single keys listed.
        int commandIndex = -1;
        // Maps keys to commands: 1 to 4, 2 to 5, 4 to 2, 8 to 3, 16 to 6, 64 to 0, 128 to 1.
        switch (Platform.getKeys()) {
            case 0 : {
                    return;
                }

            case 1 : {
                    commandIndex = 4;
                } break;

            case 2 : {
                    commandIndex = 5;
                } break;

            case 4 : {
                    commandIndex = 2;
                } break;

            case 8 : {
                    commandIndex = 3;
                } break;

            case 16 : {
                    commandIndex = 6;
                } break;

            case 64 : {
                    commandIndex = 0;
                } break;

            case 128 : {
                    commandIndex = 1;
                } break;
        }
        // Resets the gate after each handled mode 0 press, so the next press waits for it again.
        if (screen.getMenu().getInputMode() == 0) {
            DelayGate.reset();
        }
        // Each stored action is an int array handed to executeCommand in stored order.
        int count = screen.getActionCount (commandIndex);
        if (count > 0) {
            Vector actionCollection = screen.getActions(commandIndex);
            int i = 0;
            while (i < actionCollection.size()) {
                executeCommand (screen, (int[])actionCollection.elementAt(i));
                i++;
            }
        }
    }

    /**
     * Runs the current menu's entry actions of kind 7, then its alternate actions when the menu
     * has any.
     */
    private void runActions (MenuScreen screen) {
        if (screen.getContentCount() > 0) {
            // Kind 7 holds the actions that run when a menu opens, as executeCommand opcodes 0 and
            // 1 show by calling this after setMenu.
            Vector actionCollection = screen.getContentActions (7);
            int i = 0;
            while (i < actionCollection.size()) {
                executeCommand (screen, (int[])actionCollection.elementAt(i));
                i++;
            }
        }

        // Alternate actions run after the main ones, so they see any changes the main ones made.
        if (screen.getMenu ().getAltActionCount() > 0)
            this.runAlternateActions (screen);
    }

    /**
     * Runs the alternate content actions of kind 7; opcodes 4 to 7 call it directly.
     */
    private void runAlternateActions (MenuScreen screen) {
        if (screen.getAltContentCount() > 0) {
            Vector actionCollection = screen.getAltContentActions (7);
            int i = 0;
            while (i < actionCollection.size()) {
                executeCommand (screen, (int[])actionCollection.elementAt(i));
                i++;
            }
        }
    }

    /**
     * Outside a game it clears the screen to black first; in state 4 the scene drawn earlier stays
     * underneath.
     */
    private void drawScreen (Graphics g, MenuScreen screen) {       //render screen and software labels
        if (GameController.state != 4) {
            g.setClip (0, 0, Platform.screenWidth, Platform.screenHeight);
            g.setColor (0);                                 //clear background
            g.fillRect (0, 0, Platform.screenWidth, Platform.screenHeight);
        }
        // With no screen or no menu only the background clear happens, and no soft labels are
        // drawn.
        if (screen == null || screen.getMenu() == null)
            return;

        // Chooses one of the four focus indexes set by action 32 by layout type and pause state; a
        // negative index leaves the focus unchanged.
        if (screen == GameController.this.currentScreen)
            if (screen.getMenu().getLayoutType() == 1)
                if (GameController.this.paused)
                    if (GameController.this.pausedIndexAlt >= 0)
                        screen.setFocus(GameController.this.pausedIndexAlt);
                    else
                        ;
                else
                    if (GameController.this.menuIndexAlt >= 0)
                        screen.setFocus(GameController.this.menuIndexAlt);
                    else ;
            else
                if (GameController.this.paused)
                    if (GameController.this.pausedIndex >= 0)
                        screen.setFocus(GameController.this.pausedIndex);
                    else ;
                else
                    if (GameController.this.menuIndex >= 0)
                        screen.setFocus(GameController.this.menuIndex);

        // The screen is hidden during the exit countdown, but soft labels and the exit screen
        // still draw.
        if (GameController.exitTimer==0)
            screen.paint (g);
        // Soft labels are drawn last so they cover the screen and the scene.
        this.paintSoftLabels (g, screen.getMenu().getLeftLabel(), screen.getMenu().getRightLabel());
    }

    /**
     * Rebuilds the screen's generated texts from current values: sound and music in 11 and 12,
     * vibration in 13, the high-score table in 14 and the toggle label in 33.
     */
    public final void refreshTexts () {
                                        //write sound and music settings
        this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText (10), this.soundLevel), 11);
        // Text 9 holds the music caption and text 10 the sound caption, matching the volume
        // opcodes.
        this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText (9), this.musicLevel), 12);
        this.currentScreen.setText (this.buildStatusLine (), 13);

        // Each score row is TextLayout.scoreDigits wide, which must be at least the 7 digits a
        // clamped score can have.
        char[][] savedScores = new char[highScoreNames.length][TextLayout.scoreDigits];
        int subTotal = 0;
        // First pass: converts every score to digits and adds up the exact length of the table
        // string.
        for (int index = 0; index < highScoreNames.length; index ++) {
            int charCount = 0;
            int score = scores[index];
            // Scores of zero or below become a single space followed by padding.
            if (score > 0) {
                // Clamped to seven digits because the divisor below starts at 1000000.
                if (score > 9999999)
                    score = 9999999;
                // Writes digits from the millions down; for 25000, quotients are 0 for 1000000 and
                // 100000, so nothing is written until the 2 at 10000, then 5, 0, 0, 0.
                int factor = 1000000;
                boolean encounter = true;
                while (factor > 0) {
			int	quotient	=	score / factor;                    
			score		-=	quotient * factor;
                        // Once a non-zero digit is written, later zeros are kept, so 100000 keeps
                        // its five trailing zeros.
                        if (quotient != 0 || !encounter) {
			    savedScores [index] [charCount ++]	=	(char)(quotient + 48);
                            encounter = false; //to avoid the leading zeros
                        }
                        factor		/=	10;
                }
            } else {        //write just a whitespace
                savedScores [index] [0] = ' ';
            }
            
            // Pads the row with spaces, which measureText then counts toward the score's width.
            while (charCount < TextLayout.scoreDigits)
                    savedScores [index] [charCount ++]	=	' ';         
            // Name column: the name's characters plus as many spaces as fit in the width left
            // after the name, in whole space widths.
            subTotal += highScoreNames [index].length + (TextLayout.nameWidth - this.currentScreen.texts.measureText (highScoreNames [index])) / this.currentScreen.texts.measureChar (' ');
            // Score column size, computed with the same formula as edge in the second pass so the
            // array sized below is filled exactly.
            subTotal += scores.length + (TextLayout.scoreWidth - this.currentScreen.texts.measureText (savedScores [index])) / this.currentScreen.texts.measureChar (' ');
            // Two newlines end each row.
            subTotal += 2;
        }
        
        // Second pass: writes names padded on the right and scores padded on the left into one
        // character array.
        int j = 0;
        // Sized by the first pass; both passes have to compute the same counts or the writes below
        // run short or past the end.
        char[] highScoreString = new char[subTotal];
        for (int i = 0; i < highScoreNames.length; i ++) {
            int numChars = highScoreNames [i].length + (TextLayout.nameWidth - this.currentScreen.texts.measureText (highScoreNames [i])) / this.currentScreen.texts.measureChar (' ');
            // Column width for the score: its leading spaces come first, then the digit row
            // right-aligned at its end.
            int	edge = scores.length + (TextLayout.scoreWidth - this.currentScreen.texts.measureText (savedScores [i])) / this.currentScreen.texts.measureChar (' ');
            for (int scoreIndex = 0; scoreIndex < numChars; scoreIndex ++) {
                if (scoreIndex < highScoreNames [i].length)
                    highScoreString [j] = highScoreNames [i] [scoreIndex];
                else
                    highScoreString [j] = ' ';
                j ++;
            }
            // The first edge minus row-length positions are spaces; the rest copy the digit row
            // from index 0.
            for (int scoreIndex = 0; scoreIndex < edge; scoreIndex ++) {
                if (scoreIndex < edge - savedScores [i].length) {
                    highScoreString [j] = ' ';
                } else
                    highScoreString [j] = savedScores [i] [scoreIndex - (edge - savedScores [i].length)];
                j ++;
            }
            
            // Each entry is followed by a blank line.
            highScoreString [j] = '\n';
            j ++;
            highScoreString [j] = '\n';
            j ++;
        }
        
        this.currentScreen.setText (highScoreString, 14);        
        
        // Text 33 is rebuilt from its own caption, so the stored caption text is replaced by the
        // caption plus its status.
        this.currentScreen.setText (this.buildVoiceLabel (this.currentScreen.texts.getText (33)), 33);
    }

    /**
     * Interprets one action batch: batch[0] is the opcode and the rest are its arguments, so the
     * batch length has to match what each opcode reads.
     */
    private void executeCommand (MenuScreen screen, int[] batch) {
        int i;
        // Opcodes that change menu clear the keys first, so the press that triggered them is not
        // handled again by the new menu.
        switch (batch [0]) {
            // 0: opens menu batch[1] and runs its entry actions.
            case 0: {
                    Platform.clearKeys();
                    screen.setMenu (batch [1]);
                    runActions (screen);
                } break;

            // 1: opens menu batch[2] when screen state batch[1] holds, otherwise menu batch[3].
            case 1: {
                    Platform.clearKeys();
                    if (screen.checkState (batch [1]))
                        screen.setMenu (batch [2]);
                    else
                        screen.setMenu (batch [3]);
                    runActions (screen);
                } break;

            // 2 and 3 both rerun the current menu's entry actions.
            case 2: {
                    runActions (screen);
                } break;

            case 3: {
                    runActions (screen);
                } break;

            // 4: selects item batch[1], then runs the alternate actions.
            case 4: {
                    screen.getMenu().selectItem (batch [1]);
                    runAlternateActions (screen);
                } break;

            // 5, 6 and 7 run the alternate actions only when the menu is visible, hidden or
            // pressed in turn.
            case 5: {
                    if (screen.getMenu().isVisible()) {
                        runAlternateActions (screen);
                    }
                } break;

            // 6: runs the alternate actions only while the menu reports hidden.
            case 6: {
                    if (screen.getMenu().isHidden()){
                        runAlternateActions (screen);
                    }
                }  break;

            case 7: {
                    if (screen.getMenu().isPressed()) {
                        runAlternateActions (screen);
                    }
                } break;

            // 8: builds one item per language, using the language names as texts 0 onward;
            // choosing an item sets the language, moves on and saves the settings.
            case 8: {              //build the language choice
                    if (screen.texts != null)
                        for (i = 0; i < screen.texts.getLanguageCount(); i ++)
                            screen.setText (screen.texts.getLanguageName (i), i);
                    // Clears existing items before adding the language items, with the selection
                    // at the first.
                    screen.getMenu().reset();
                    screen.getMenu().setSelection(0);
                    // The lock is applied only when the settings read or chosen so far are valid.
                    if (settingsValid)
                        screen.getMenu ().setLock (1);

                    // Each item carries the same three actions under command kinds 6 and 0, which
                    // keys 16 and 64 produce in processInput.
                    for (i = 0; i < screen.texts.getLanguageCount(); i ++) {
                        MenuNode item = new MenuNode();
                        item.enabled = true;
                        item.setId (i);
                        // Opcode 9 with the language index as its single argument.
                        int[] languageBatch = MenuScreen.createAction (9, 1);
			languageBatch [1] = i;

                        int[] nextBatch;
                        // A negative batch[1] makes the item restore the previous state through
                        // opcode 22; otherwise it opens menu batch[1] through opcode 0.
                        if (batch[1] < 0) {
                            nextBatch = MenuScreen.createAction (22, 1);
                        } else {
                            nextBatch = MenuScreen.createAction (0, 1);
                        }
			// For opcode 22 a negative value means restore, so the negative number is passed on as
			// is.
			nextBatch [1] = batch [1];

                        // Opcode 24 with no arguments, so the choice is saved right after the
                        // language changes.
                        int[] saveBatch = MenuScreen.createAction (24, 0);

                        item.addAction (6, languageBatch);
                        item.addAction (6, nextBatch);
                        item.addAction (6, saveBatch);
                        item.addAction (0, languageBatch);
                        item.addAction (0, nextBatch);
                        item.addAction (0, saveBatch);
                        screen.getMenu ().addItem (item);
                    }
                    // Selects the first language item so the choice starts there.
                    screen.getMenu ().selectItem (0);              //prepare first choice

                } break;

            // 9: switches language, reloading both archives and the generated texts through
            // applyAppProperties.
            case 9: {
                    this.progress = batch[1];
                    this.applyAppProperties (); //reload the texts
                    this.settingsValid = true;
                    screen.getMenu ().reset();
                
                } break;

            // 10 and 11: open menu 9 in advance for the game's pause menu, stop all sound, drop
            // the menu background image and start a new scene in single or multi-player mode.
            case 10: {
                    screen.setMenu (9);      //prepare menu
                    Platform.mixer.stopAll();
                    // Only the first image of the background strip is cleared; showMenu loads a
                    // new background when the game ends.
                    GameController.this.currentScreen.background.strip.images[0][0] = null;
                    // The state changes before the scene is built, so playStateMusic calls during
                    // setup already see state 4.
                    GameController.this.setState (4);
                    GameController.scene = new GameScene (midlet);
                    ((GameScene) GameController.scene).setTextSheet (gameText);
                    ((GameScene) GameController.scene).startSinglePlayer ();
                } break;
                
            case 11: {
                    screen.setMenu (9);      //prepare menu
                    GameController.this.currentScreen.background.strip.images[0][0] = null;
                    Platform.mixer.stopAll();
                    GameController.this.setState (4);
                    GameController.scene = new GameScene(midlet);
                    ((GameScene) GameController.scene).setTextSheet(gameText);
                    ((GameScene) GameController.scene).startMultiPlayer();
                } break;

            // 12: clears keys, unpauses and continues the game.
            case 12: {
                    this.resume();
                    GameController.this.setState (4);
                } break;
                
            // 13: leaves the game through showMenu and opens menu 1.
            case 13: {
                    this.showMenu(1);
                } break;

            // 14 to 17: step the sound or music level up or down through SoundManager, apply it to
            // mixer channel 0 or 1, keep the saved copy in step, and redraw the matching label.
            case 14 : {
                    this.soundLevel = GameController.this.savedSound = Platform.mixer.setVolume ((byte)0, SoundManager.increase (this.soundLevel));
                    playStateMusic();
                    this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText(10), this.soundLevel), 11);
                } break;

            case 15 : {
                    this.soundLevel = GameController.this.savedSound = Platform.mixer.setVolume ((byte)0, SoundManager.decrease (this.soundLevel));
                    playStateMusic();
                    this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText(10), this.soundLevel), 11);
                } break;

            // Music changes apply on mixer channel 1 and do not restart any music.
            case 16 : {
                    this.musicLevel = GameController.this.savedMusic = Platform.mixer.setVolume ((byte)1, SoundManager.increase (this.musicLevel));
                    this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText(9), this.musicLevel), 12);
                } break;

            case 17 : {
                    this.musicLevel = GameController.this.savedMusic = Platform.mixer.setVolume ((byte)1, SoundManager.decrease (this.musicLevel));
                    this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText(9), this.musicLevel), 12);
                } break;

            // 18: flips vibration, updates its label and vibrates once, which also shows the new
            // setting.
            case 18 : {
                    Platform.setVibration(!Platform.isVibrationOn());
                    screen.setText (this.buildStatusLine (), 13);
                    Platform.vibrate();
                } break;

            // 19: rebuilds the screen layout from batch[1] and whether batch[2] is non-zero,
            // keeping focus on the alternate menu index when it is set.
            case 19 : {
                    if ((screen == this.currentScreen) && (GameController.this.menuIndexAlt >= 0))
                        screen.setFocus(GameController.this.menuIndexAlt);
                    screen.clearLayout();
                    // The flags set next are set after the rebuild so they apply to the new
                    // layout.
                    screen.buildLayout (batch [1], batch [2] != 0);
                    screen.getMenu().setLayoutFlag (1);
                    screen.getMenu().setSyncFlag (1);
                } break;

            // 20 and 21: raise or lower the screen's quota by steps of 102400, scaled by frame
            // time in the quota object.
            case 20: {
                    screen.getQuota().increase(102400, this.frameTime);
                } break;

            case 21: {
                    screen.getQuota().decrease(102400, this.frameTime);
                } break;

            // 22: a negative argument restores the previous state without recording the current
            // one; otherwise setState records it.
            case 22: {
                    if (batch [1] < 0) {                    //restore previous state
                        // Used by the language items built in opcode 8 to return to loading state
                        // 1 after the first-run choice.
                        this.state = this.previousState;
                    } else
                        this.setState (batch [1]);
                } break;

            case 23: {
                    this.loadSettings();
                } break;

            case 24: {
                    this.saveSettings();
                } break;

            // 25: copies the default names, padded to nameLength, and scores back into the table,
            // saves it and rebuilds the table text.
            case 25: {              //reset high scores
                    int k;
		    for (i = 0; i < playerNames.length; i ++) {                        
                        for (k = 0; k < playerNames[i].length(); k++)
                            highScoreNames[i][k] = playerNames[i].charAt(k);
                        // Pads each default name up to the fixed row length.
                        for (; k < TextLayout.nameLength; k++)
                            highScoreNames[i][k] = ' ';
                        scores[i] = defaultScores[i];
                    }
                    // Saves first so the stored record and the displayed table match.
                    saveHighScores (highScoreNames, scores);
                    this.refreshTexts();
                } break;

            // 26: an argument of 0 mutes both channels and zeroes the saved levels; any other
            // value restores the saved levels, or 60 when a saved level is 0.
            case 26: {
                    if (batch [1] == 0) {
                        Platform.mixer.setVolume ((byte)0, (byte)0);
                        this.soundLevel = 0;
                        savedSound = 0;
                        Platform.mixer.setVolume ((byte)1, (byte)0);
                        this.musicLevel = 0;
                        savedMusic = 0;
                    } else {
                        // A zero saved level would turn sound on silently, so 60 is used instead.
                        if (this.savedSound != 0)
                            this.soundLevel = savedSound;
                        else
                            this.soundLevel = savedSound = 60;
                        Platform.mixer.setVolume ((byte)0, savedSound);

                        if (this.savedMusic != 0)
                            this.musicLevel = savedMusic;
                        else
                            this.musicLevel = savedMusic = 60;
                        Platform.mixer.setVolume ((byte)1, savedMusic);
                    }
                    // Saved before the menu change so the choice survives even if later actions
                    // fail.
                    this.saveSettings();
                    this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText(10), this.soundLevel), 11);
                    this.currentScreen.setText (this.buildLabel (this.currentScreen.texts.getText(9), this.musicLevel), 12);
                    // Opens menu 1 in state 3 and runs its entry actions.
                    this.currentScreen.setMenu (1);
                    this.setState (3);
                    this.runActions (this.currentScreen);
                    Platform.clearKeys();
                } break;
                
            // 27: when buy-on-exit is set and no exit is pending, drops the scene, loads Splash00
            // as the exit image and opens menu 20; otherwise stops the application.
            case 27: {
                    // Bit 2 comes from an EXIT entry in the buy setup property.
                    if ((GameController.exitTimer==0) && ((GameController.buyFlags&2)!=0)) {
                        GameController.scene = null;
                        // paintSoftLabels draws this sheet while the exit countdown from opcode 36
                        // runs.
                        GameController.this.splashImage = new ImageSheet (midlet, "Splash00.sai", "Splash00.sgs", Platform.screenWidth, Platform.screenHeight, 0, null, Platform.isAlphaSupported());
                        screen.setMenu (20);      //prepare menu
                        this.runActions (screen);
                        Platform.clearKeys();
                    } else {
                        // Clearing this flag ends the application loop.
                        Platform.running=false;
                    }
                } break;

            // 28 and 29 do nothing.
            case 28:
            case 29: {
                } break;

            // 30: builds a SettingsLayout from the 37 arguments batch[1] to batch[37], so the
            // batch needs at least 38 entries.
            case 30: {
                    SettingsLayout layout = new SettingsLayout();
                    layout.set (batch[1], batch[2], batch[3], batch[4], batch[5], batch[6], batch[7], batch[8], batch[9], batch[10], batch[11], batch[12], batch[13], batch[14], batch[15], batch[16], batch[17], batch[18], batch[19], batch[20], batch[21], batch[22], batch[23], batch[24], batch[25], batch[26], batch[27], batch[28], batch[29], batch[30], batch[31] , batch[32], batch[33], batch[34], batch[35], batch[36], batch[37] );
                    this.currentScreen.setLayout (layout, true, true);
                } break;

            case 31: {
                    this.currentScreen.setFocus(batch [1]);
                } break;

            // 32: a negative index makes drawScreen leave the focus unchanged for that case.
            case 32: {      //provide focus indexes for menu and pause (second ones for the alternate layout)
                    this.menuIndex = batch [1];
                    this.menuIndexAlt = batch [2];
                    this.pausedIndex = batch [3];
                    this.pausedIndexAlt = batch [4];
                } break;
                
            // 33: starts menu music on channel 0, looping at the sound level, unless it is already
            // playing.
            case 33 : {
                    if (!SoundManager.getInstance().isPlaying(0))
                        SoundManager.getInstance().play(0, this.soundLevel, true);
                } break;
                
            // 34: flips the toggle and redraws its label from caption text 33.
            case 34: {
                    this.toggleFlag = !this.toggleFlag;
                    screen.setText (this.buildVoiceLabel (this.currentScreen.texts.getText(33)), 33);
                } break;

            // 35: stops the application and opens the buy URL from the application properties.
            case 35: {
                    Platform.running=false;
                    Platform.openUrl(GameController.buyUrl);
                } break;
            // 36: starts a 5000 ms exit countdown, which update counts down until it ends the
            // application.
            case 36 : {
                    GameController.exitTimer=5000;
                } break;
        }
    }

    /**
     * Builds "caption: status" from caption text 12 and text 14 when vibration is on or text 13
     * when it is off.
     */
    private char[] buildStatusLine () {
        int i = 0;
        char[] vibrationsText = this.currentScreen.texts.getText(12) ;
        char[] statusText;
        // The 2 holds the colon and space.
        int length = 2 + vibrationsText.length;
        if (Platform.isVibrationOn())
            statusText = this.currentScreen.texts.getText(14);
        else
            statusText = this.currentScreen.texts.getText(13);
        length += statusText.length;
        char[] result = new char [length] ;
        for (i = 0; i < vibrationsText.length; i ++)
            result [i] = vibrationsText [i];
        result [i ++] = ':';
        result [i ++] = ' ';
        for (int j = 0; j < statusText.length; j ++)
            result [i ++] = statusText [j];

        return result;
    }

    /**
     * Builds "caption: value" for a volume from 0 to 100: text 13 at 0 or below, text 16 at 100 or
     * above, otherwise a single digit.
     */
    private char[] buildLabel (char[] text, int note) {
        int pitch = 0;
        int charCount = 2 + text.length;
        // The length chosen here has to match the branch taken below, since the array is filled
        // exactly.
        if (note <= 0)
            charCount += this.currentScreen.texts.getText(13).length;
        else if (note >= 100)
            charCount += this.currentScreen.texts.getText(16).length ;
        else
            charCount ++;

        char[] res = new char [charCount];
        for (int txtIndex = 0; txtIndex < text.length; txtIndex ++)
            res [pitch ++] = text [txtIndex];
        res [pitch ++] = ':';
        res [pitch ++] = ' ';
        // Between those limits the digit is the level divided by 20: 60 gives '3', 40 gives '2',
        // and 10 gives '0'.
        if (note <= 0)
            for (int k = 0; k < this.currentScreen.texts.getText(13).length; k++)
                res [pitch ++] = this.currentScreen.texts.getText(13) [k];
        else if (note >= 100) {
            char[] maxText = this.currentScreen.texts.getText(16);
            for (int k = 0; k < maxText.length; k ++)
                res [pitch ++] = maxText [k];
        } else
            res [pitch] = (char)(((note / 20) + 48));

        return res;
    }

    /**
     * Same as buildStatusLine but driven by toggleFlag: text 14 when true, text 13 when false.
     */
    private char[] buildVoiceLabel (char[] text) {
        int i = 0;
        // The 2 holds the colon and space.
        int length = 2 + text.length ;
        char[] statusText = new char[0];
        if (toggleFlag)
            statusText = this.currentScreen.texts.getText(14);
        else
            statusText = this.currentScreen.texts.getText(13);
        length += statusText.length;
        char[] result = new char [length] ;
        for (i = 0; i < text.length; i ++)
            result [i] = text [i];
        result [i ++] = ':';
        result [i ++] = ' ';
        for (int j = 0; j < statusText.length; j ++)
            result [i ++] = statusText [j];

        return result;
    }

    /**
     * Reads the settings record in the same field order saveSettings writes it; any failure,
     * including a missing record, marks settings missing and invalid.
     */
    private boolean loadSettings () {
        // A null stream makes the first read throw, which the catch below treats as a missing
        // record.
        DataInputStream input = Platform.openRecord ("Settings");
        boolean r = true;
        try {
            this.savedSound = input.readByte();
            this.savedMusic = input.readByte();
            Platform.setVibration (input.readBoolean());
            this.progress = input.readInt();
            this.toggleFlag=input.readBoolean();
            this.settingsMissing = false;
            this.settingsValid = true;
        } catch (Exception e) {
            this.settingsMissing = true;
            this.settingsValid = false;
            r = false;
        } finally {
            // The record is closed only when a stream was opened.
            if (input != null)
                try {
                    Platform.closeRecord();
                    input.close();
                } catch (Exception e) {}
        }
        return r;
    }

    /**
     * Writes sound, music, vibration, language index and toggle in this order; loadSettings reads
     * the same order, so both change together.
     */
    private void saveSettings () {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream (buffer);
        try {
            // Saved levels are written, not the current ones, so a muted session keeps its last
            // non-zero levels only if opcode 26 left them.
            output.writeByte (this.savedSound);
            output.writeByte (this.savedMusic);
            output.writeBoolean (Platform.isVibrationOn());
            output.writeInt (this.progress);
            
            output.writeBoolean(this.toggleFlag);
            
            // Write failures are ignored, and the previous record is then left as it was by this
            // call.
            Platform.saveRecord ("Settings", buffer);
        } catch (Exception e) {

        } finally {
            // Each close has its own try so one failure does not stop the other.
            try {
                buffer.close();     //manually close the streams
            } catch (Exception e) {}
            try {
                output.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Loads both text archives for the current language, rebuilds the generated texts and then
     * reads the buy settings from the application properties.
     */
    private void applyAppProperties () {
        this.menuText.load (midlet, "Menu.sts", this.progress);
        this.gameText.load (midlet, "Game.sts", this.progress);
        this.refreshTexts();         //set credits and settings
        
        String val;
        // Case-insensitive: a value containing MENU sets bit 1 and one containing EXIT sets bit 2;
        // both may appear.
        if ((val = GameController.this.midlet.getAppProperty("HO-BuySetup")) != null) {
            val=val.trim();
            val=val.toUpperCase();
            // Bits are only added here, so earlier calls' bits stay set until the URL lookup below
            // clears them.
            if (val.indexOf("MENU")>-1)
                GameController.buyFlags|=1;
            if (val.indexOf("EXIT")>-1)
                GameController.buyFlags|=2;
        }
        
        // Property names get the language code from text 38, so each language can have its own
        // label and URL.
        if (GameController.buyFlags!=0) {
            // For code EN the keys become HO-Label-EN and HO-URL-EN.
            String langCode=new String(GameController.this.menuText.getText(38));
            char buyLabel[]="HO-Label-".concat(langCode).trim().toCharArray();
            if ((val = GameController.this.midlet.getAppProperty(new String(buyLabel))) != null) {
                val=val.trim();
                // Unicode escapes in the property are decoded before use as a label.
                val=buildVoiceLabelText(val);
                if (val!=null) {
                    buyLabel=val.toCharArray();
                    // Labels are cut to their first 16 characters.
                    if (buyLabel.length>16)
                        buyLabel=new String(buyLabel).substring(0,16).toCharArray();
                    GameController.this.menuText.setText(buyLabel, 37);
                }
            }
            
            // Without a URL for the language, the buy option is switched off completely.
            char buyUrl[]="HO-URL-".concat(langCode).trim().toCharArray();
            if ((val = GameController.this.midlet.getAppProperty(new String(buyUrl))) != null) {
                val=val.trim();
                GameController.buyUrl=val;
            } else 
                GameController.buyFlags=0;            
        }
        
        // The buy menu item is shown only when bit 1 survives.
        GameController.this.currentScreen.setItemEnabled(7, (GameController.buyFlags & 1) != 0);
    }

    //decodes \\uXXXX escapes written in application properties
    private static String buildVoiceLabelText(String text) {
        // Copies the text, replacing each backslash-u escape with the character its four hex
        // digits give; all other characters pass through unchanged.
        StringBuffer t = new StringBuffer();
        byte[] bytes = new byte[2];
        for (int k=0; k<text.length(); k++) {
            // An escape is recognised only when all six of its characters fit in the string.
            if ((k<=(text.length()-6)) && text.charAt(k)=='\\' && text.charAt(k+1)=='u') {
                // The first two hex digits form the high byte and the last two the low byte, so
                // 00E9 gives bytes 0x00 and 0xE9.
                bytes[0]=(byte) (Integer.parseInt(""+text.charAt(k+2),16)*16+Integer.parseInt(""+text.charAt(k+3),16));
                bytes[1]=(byte) (Integer.parseInt(""+text.charAt(k+4),16)*16+Integer.parseInt(""+text.charAt(k+5),16));
                try {
                    // Decoding as UTF-16 without a byte order mark reads big-endian, so those two
                    // bytes give the single character U+00E9.
                    t.append(new String(bytes,"UTF-16"));
                } catch (Exception e) {}
                // Skips the five remaining escape characters; the loop's increment covers the
                // sixth.
                k+=5;
            } else
                t.append(text.charAt(k));
        }
        text=t.toString();
        return text;
    }
    
    /**
     * Leaves a game for menu lastIndex: unpauses, rechecks the saved game, releases the scene,
     * reloads the background and runs the menu's entry actions.
     */
    public final void showMenu(int lastIndex) {
        this.resume();
        // The game may have written or cleared its record, so the continue item is rechecked.
        this.loadSavedGameFlag();
        ((GameScene) GameController.scene).release();
        GameController.scene = null;
        
        // Restores the background image that opcodes 10 and 11 cleared when the game started.
        if (ResourceChecker.exists("Menu.sai"))
            this.currentScreen.setBackground(new ImageSheet(midlet, "Menu.sai", "Menu.sgs",240,320,null,null,Platform.isAlphaSupported()));
        this.setState(3);
        this.currentScreen.setMenu(lastIndex);
        this.runActions(this.currentScreen);
        Platform.clearKeys();
    }
    
    /**
     * Clears keys before unpausing so the resuming key press is not handled as input.
     */
    private void resume() {
      Platform.clearKeys();
      GameController.this.paused = false;        
    }
    
    /**
     * Draws the label frames given by the two indexes at the bottom corners, a negative index
     * meaning no label, and during the exit countdown first draws the exit screen and then the buy
     * label text.
     */
    public final void paintSoftLabels (Graphics g, int leftLabelIndex, int rightLabelIndex) {
        // The exit screen uses fixed 240 by 320 coordinates with the image at their centre, 120 by
        // 160.
        if ((GameController.exitTimer>0) && (this.splashImage!=null)) {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,240,320);
            // Draws row 0, frame 0 of the sheet loaded by opcode 27.
            this.splashImage.draw (g, 0, 0, 120, 160, 0);
            g.setColor(0x000000);
            if (GameController.softLabels != null)
                g.fillRect(0,320-GameController.softLabels.getFrameHeight(0, 0),240,GameController.softLabels.getFrameHeight(0, 0));
        }
        // Without a soft label sheet neither labels nor the exit text are drawn.
        if (GameController.softLabels == null)
            return;
        
        // Left label goes at x 0 and right label at the last column, both on the screen's last
        // row.
        if (leftLabelIndex >= 0)
            GameController.softLabels.draw (g, leftLabelIndex, 0, 0, Platform.screenHeight - 1, 0);

        if (rightLabelIndex >= 0)
            GameController.softLabels.draw (g, rightLabelIndex, 0, Platform.screenWidth - 1, Platform.screenHeight - 1, 0);

        // Text 37 holds the buy label set in applyAppProperties, drawn 3 pixels above a
        // font-height gap at the bottom of the fixed 320-pixel screen.
        if (GameController.exitTimer > 0)
            this.menuText.drawText (g, 37, 2, 320-this.menuText.getFont().getHeight()-3, 0);
    }

    
    /**
     * Restarts looping music after a volume change when none is playing: channel 0 in menus only
     * at a level above 0, channel 1 in a game only when the scene allows music.
     */
    private void playStateMusic() {
        // Channel 0 is menu music and channel 1 game music, both at the sound level.
        if (GameController.state!=4) {
            if (!SoundManager.getInstance().isPlaying(0))
                if (this.soundLevel>0)
                    SoundManager.getInstance().play(0,this.soundLevel,true);
        } else {
            // In a game the sound level also drives the game music.
            if (!SoundManager.getInstance().isPlaying(1))
                if (GameScene.isMusicEnabled())
                    SoundManager.getInstance().play(1,this.soundLevel,true);
        }
    }

    /**
     * Same as playStateMusic, but in a game music starts only during scene phase 1.
     */
    public final void playMusicIfReady () {
        if (GameController.state!=4) {
            if (this.soundLevel > 0 && !SoundManager.getInstance().isPlaying(0))
                SoundManager.getInstance().play(0,this.soundLevel,true);
        } else {
            // Phase 1 is the only scene phase in which this call may start game music.
            if ((GameScene.getPhase() == 1) && !SoundManager.getInstance().isPlaying(1))
                if (GameScene.isMusicEnabled())
                    SoundManager.getInstance().play(1,this.soundLevel,true);
        }
    }

    /**
     * Fills the table with defaults, then overwrites entries from the scores record; a missing or
     * short record leaves the remaining entries at their defaults.
     */
    private static void loadHighScores () {
        DataInputStream input = Platform.openRecord (TextLayout.scoresRecord);

		// Each name row is fixed at TextLayout.nameLength characters, the same width
		// saveHighScores writes per entry.
		highScoreNames = new char[playerNames.length][TextLayout.nameLength];
                scores = new int [defaultScores.length];

                // Defaults go in first so a failed read still leaves a complete table.
                for(int k, i=0; i<playerNames.length; i ++) {
                    for (k = 0; k < playerNames[i].length(); k++)
                        highScoreNames[i][k] = playerNames[i].charAt(k);
                    for (; k < TextLayout.nameLength; k++)
                        highScoreNames[i][k] = ' ';
                    scores[i] = defaultScores[i];
                }
                
        // Each entry is nameLength chars followed by an int score, in table order.
        try {
            for(int k, i = 0; i < playerNames.length; i ++) {
                for (k = 0; k < TextLayout.nameLength; k ++)
                    highScoreNames [i] [k] = input.readChar();
                for (; k < TextLayout.nameLength; k ++)
                    highScoreNames[i][k] = ' ';
                // A read failure here leaves this and later entries with whatever was read or
                // defaulted; the catch ignores it.
                scores [i] = input.readInt();
            }
        } catch (Exception e) {
        } finally {
            if (input != null)
                try {
                    Platform.closeRecord();
                    input.close();
                } catch (Exception e) {}
        }
    }

    /**
     * Writes each row of the names argument as characters followed by its score, sized by the
     * static table; callers pass arrays of the same shape.
     */
    public static void saveHighScores (char[][] names, int[] scores) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream (buffer);
        try {
            // Row count and width come from highScoreNames, so the arguments need at least those
            // dimensions.
            for (int i = 0; i < GameController.highScoreNames.length; i ++) {
                for (int chIndex = 0; chIndex < GameController.highScoreNames [i].length; chIndex ++)
                    output.writeChar (names [i] [chIndex]);
                output.writeInt (scores [i]);
            }
            // Save failures are ignored.
            Platform.saveRecord (TextLayout.scoresRecord, buffer);
        } catch (Exception e) {
        } finally {
            try {
                output.close();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Enables menu item 5 when the "Game" record's first byte is positive, and disables it
     * otherwise.
     */
    private void loadSavedGameFlag() {
        DataInputStream input = Platform.openRecord ("Game");
        try {
            // Zero or negative bytes disable it.
            if (input.readByte() > 0)
                this.currentScreen.setItemEnabled (5, true);
            else
                this.currentScreen.setItemEnabled (5, false);
        } catch (Exception e) {
            // On any read failure, including a missing record, item 5 is disabled and item 7
            // enabled.
            this.currentScreen.setItemEnabled (5, false);
            this.currentScreen.setItemEnabled (7, true);
        } finally {
            if (input != null)
                try {
                    Platform.closeRecord();
                    input.close();
                } catch (Exception e) {}
        }
    }
    
}
