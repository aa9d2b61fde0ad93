/*
 * Builds and runs a single level: a staged loader creates one level resource per update call while
 * a loading bar fills, and a reader pulls the current level's settings out of a packed resource
 * file. The same code handles the end-of-level confirm, summary and advance, and a timed lockpick
 * minigame. Loading is driven by calling levelLoadingUpdate once per tick, and levelLoadingPaint
 * draws progress from the same stage counter. Much of the state is static and shared between these
 * paths. levelCurrent must be set before loading starts, and levelSettingsLoad (stage 1) must run
 * before the stages that use the file ids it stores.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Gfx;
import TorbeRix.Txt;
import ZenvoRa.Trigger;
import WelbeLia.Util;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Mafia implements Game_2 {

    /**
     * levelFinalize sets this to true when advancing from level 0.
     */
    public static boolean isInfoScreen = false;

    //
    // Game objects and info
    //
    private static MIDlet midlet;
    private static Player2 player;
    private static Map map;
    private static Anim portraitsAnimation;
    public static Gfx loadingBarGfx;
    public Txt txt;
    private Txt txtConversationsAndQuests;
    private static byte inGameState;
    /**
     * True when the crime enemy id read for this level is zero or positive.
     */
    private static boolean crimeLevelIsEnabled;
    private static byte crimeEnemyId;
    /**
     * Read from the settings file as a count and stored multiplied by 1000.
     */
    private int crimeLevelTime;
    private byte crimeLevelIncomingCopsAtTriggersNumber;
    private byte crimeLevelIncomingCopsOnRadiusNumber;
    private int crimeLevelIncomingCopsArivvalRadius;
    private int crimeLevelCopsReactionRadious;
    private int crimeLevelCitizenKillPoints;
    private int crimeLevelCopKillPoints;
    private int crimeLevelCarHijackPoints;
    private int crimeLevelShootNearCopPoints;
    private static int endGameState;
    private Trigger hotSpotTriggerActive;
    private static Anim hudAnimation;
    public static Anim introAnimation;
    /**
     * Only the first 12 of the 21 entries are filled from the file; the rest stay zero.
     */
    private short[] itemsLootTable;
    private static Anim jackpotAnim;
    private static byte levelCurrent;
    /**
     * Runs from 0 to 53: each levelLoadingUpdate call handles one stage and then increments it,
     * and levelLoadingPaint scales the loading bar by it.
     */
    private static byte levelLoadingStage;
    /**
     * Time gathered while waiting at stage 52; reset to 0 each time the prompt visibility flips.
     */
    private static int levelLoadingPressFireTimeCurrent;
    private boolean levelLoadingIsPressFireTxtVisible;
    /**
     * In-game state active when the end confirm opened, restored by levelEndingSummary(false).
     */
    private byte levelEndingInGameState;
    private static long levelTimeCurrent;
    /**
     * Left edge of the 142-pixel lockpick bar.
     */
    private short lockpickPosX;
    /**
     * Pointer and active-area values use a 0..1024 scale that the paint method maps onto the
     * 142-pixel bar.
     */
    private short lockpickPointerPos;
    private short lockpickPointerSpeed;
    private boolean lockpickPointerMovingDirectionIsLeft;
    private short lockpickActiveAreaSizeCurrent;
    private short lockpickActiveAreaSizeFinal;
    private short lockpickActiveAreaSizeGrowingSpeed;
    private short lockpickActiveAreaSizeGrowingAcceleration;
    private short lockpickActiveAreaPosition;
    private boolean lockpickActiveAreaIsGrowing;
    private short lockpickBouncesNumber;
    /**
     * Cleared after every attempt so the next lockPickUpdate call starts a new attempt instead of
     * updating the old one.
     */
    private boolean lockpickInitializationFinished;
    private static boolean rainVisible;
    private byte scenarioProgressCounter;
    private boolean[] spritesAppearence;
    private Anim[] sprites;
    private boolean trafficLightsEnabled;

    //
    // Methods
    //
    private void levelSettingsLoad() {

        // Reads the settings of levelCurrent from Levels.sse. After a header, the file holds
        // sections that each start with an element size in shorts and an element count. Only the
        // record at index levelCurrent is read; all others are skipped.
        DataInputStream in = null;

        try {
            //
            // Open file
            //
            in = new DataInputStream(midlet.getClass().getResourceAsStream("Levels.sse"));

            //
            // Skip file info
            //
            in.readChar();
            // Together with the read above, three chars, three bytes and one short are discarded,
            // 11 bytes in all.
            in.readChar();
            in.readChar();
            in.readByte();
            in.readByte();
            in.readByte();
            in.readShort();

            //
            // Map
            //
            short nElementSize = in.readShort();
            short nElements = in.readShort();

            for (int i = 0; i < nElements; i++) {
                if (i == levelCurrent) {
                    // Each id is stored as a short but narrowed to a byte; a negative foreground
                    // id later means the level has no foreground.
                    map.fileMapId = (byte) in.readShort();
                    map.fileTemplatesId = (byte) in.readShort();
                    map.fileBackgroundId = (byte) in.readShort();
                    map.fileForegroundId = (byte) in.readShort();
                    map.filePlaceablesId = (byte) in.readShort();
                    Conversation.fileConversationId = (byte) in.readShort();
                    Conversation.fileConversationTxtId = (byte) in.readShort();
                } else {
                    // The size counts shorts, so a record is nElementSize << 1 bytes: with a size
                    // of 7, each skipped record moves the stream 14 bytes.
                    in.skipBytes(nElementSize << 1);
                }
            }

            // Conditions
            nElementSize = in.readShort();
            nElements = in.readShort();

            for (int i = 0; i < nElements; i++) {
                if (i == levelCurrent) {
                    crimeEnemyId = (byte) in.readShort();
                    // A negative enemy id turns the crime level off for this level.
                    crimeLevelIsEnabled = crimeEnemyId >= 0;
                    // Only a positive stored value sets the flag; zero or negative leaves it
                    // false.
                    trafficLightsEnabled = in.readShort() > 0 ? true : false;
                    rainVisible = in.readShort() > 0 ? true : false;
                } else {
                    in.skipBytes(nElementSize << 1);
                }
            }
            itemsLootTable = new short[21];
            // LevelLootTable
            nElementSize = in.readShort();
            nElements = in.readShort();

            for (int i = 0; i < nElements; i++) {
                if (i == levelCurrent) {
                    itemsLootTable[0] = in.readShort();
                    itemsLootTable[1] = in.readShort();
                    itemsLootTable[2] = in.readShort();
                    itemsLootTable[3] = in.readShort();
                    itemsLootTable[4] = in.readShort();
                    itemsLootTable[5] = in.readShort();
                    itemsLootTable[6] = in.readShort();
                    itemsLootTable[7] = in.readShort();
                    itemsLootTable[8] = in.readShort();
                    itemsLootTable[9] = in.readShort();
                    itemsLootTable[10] = in.readShort();
                    itemsLootTable[11] = in.readShort();
                } else {
                    in.skipBytes(nElementSize << 1);
                }
            }

            // crimeLevel
            in.readShort();
            // The crime level section's size and count are discarded, and its values follow as one
            // record used for every level.
            in.readShort();

            // For example, a stored 90 becomes 90000.
            crimeLevelTime = in.readShort() * 1000; // Time
            crimeLevelIncomingCopsAtTriggersNumber = (byte) in.readShort(); // Incoming cops at triggers
            crimeLevelIncomingCopsOnRadiusNumber = (byte) in.readShort(); // Incoming cops on radius
            crimeLevelIncomingCopsArivvalRadius = in.readShort(); // Incoming cops appearance radius
            crimeLevelCopsReactionRadious = in.readShort(); // Cops reaction radius
            crimeLevelCitizenKillPoints = in.readShort();
            crimeLevelCopKillPoints = in.readShort();
            crimeLevelCarHijackPoints = in.readShort();
            crimeLevelShootNearCopPoints = in.readShort();


            //
            // Close file
            //
            in.close();

        } catch (Exception e) {
            // Any exception ends reading: fields not yet read keep their earlier values, the
            // stream is closed if it was opened, and close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }

    }

    /**
     * Performs one loading step per call, chosen by levelLoadingStage, then advances the stage.
     * Stages run in counter order, not in the order of the branches below. Stage 0 frees the
     * intro, 1 to 9 build the map and actors, 10 to 41 handle sprites, and 42 to 48 load shops,
     * conversations, portraits, HUD, conversation texts and jackpot. Stage 51 resets the level, 52
     * waits for input and 53 starts play.
     */
    private void levelLoadingUpdate(int nTime) {

        //
        // Intro
        //
        if (levelLoadingStage == 0) {

             // Stage 0 releases the intro animation and requests a collection before the level
             // data is loaded.
             introAnimation = null;
             C.gc();
        }
        //
        // Conversations and quests texts
        //
        else if (levelLoadingStage == 47) {

            //
            // Create
            //
            txtConversationsAndQuests = new Txt(midlet, "Conversation" + Util.numberToString(Conversation.fileConversationTxtId, 2) + ".sts");
            // Runs at stage 47, well after stage 1 has read fileConversationTxtId; the same
            // two-digit file name serves for both the text and its language data.
            txtConversationsAndQuests.loadLanguage(midlet, "Conversation" + Util.numberToString(Conversation.fileConversationTxtId, 2) + ".sts", Application.getSingleton().getLanguageId());
            txtConversationsAndQuests.setFont(Application.font);
        }
        //
        // Level settings
        //
        else if (levelLoadingStage == 1) {

            //
            // Create
            //
            map = new Map();

            //
            // Load
            //
            levelSettingsLoad();
        }
        //
        // Map
        //
        else if (levelLoadingStage == 2) {
            // Stages 2 to 5 use the map created at stage 1 and the file ids levelSettingsLoad
            // stored in it, each formatted as two digits.
            map.load("Map" + Util.numberToString(map.fileMapId, 2), "MapTemplates" + Util.numberToString(map.fileTemplatesId, 2), C.getScreenWidth(), C.getScreenHeight());
        }
        //
        // Background
        //
        else if (levelLoadingStage == 3) {
            map.setBackgroundGfx(new Gfx(midlet, "MapBackground" + Util.numberToString(map.fileBackgroundId, 2) + ".sgs", 0, map.getBackgroundUsageInfo()));
        }
        //
        // Foreground
        //
        else if (levelLoadingStage == 4) {
            // A negative foreground id leaves the map with no foreground graphics.
            if (map.fileForegroundId >= 0) {
                map.setForegroundGfx(new Gfx(midlet, "MapForeground" + Util.numberToString(map.fileForegroundId, 2) + ".sgs", 0, map.getForegroundUsageInfo()));
            } else {
                map.setForegroundGfx(null);
            }
        }
        //
        // Placeables
        //
        else if (levelLoadingStage == 5) {
            map.setPlaceablesAnimation(new Anim(midlet, "MapPlaceables" + Util.numberToString(map.filePlaceablesId, 2) + ".sai", "MapPlaceables" + Util.numberToString(map.filePlaceablesId, 2) + ".sgs", C.getScreenWidth(), C.getScreenHeight(), 0, map.getPlaceablesUsageInfo(), false));
        }
        //
        // Enemies
        //
        else if (levelLoadingStage == 6) {
            enemiesSettingsLoad();
        }
        //
        // Citizens
        //
        else if (levelLoadingStage == 8) {
            // Stage 7, the dummies, runs before this stage 8 even though its branch comes later.
            citizensSettingsLoad();
        }
        //
        // Dummies
        //
        else if (levelLoadingStage == 7) {
            dummiesSettingsLoad();
        }
        //
        // Cars
        //
        else if (levelLoadingStage == 9) {
            carsSettingsLoad();
        }
        //
        // Shops
        //
        else if (levelLoadingStage == 42) {
            shopsSettingsLoad(shopsDetermineAppearance());
        }
        else if (levelLoadingStage == 43) {
        }
        //
        // Sprites
        //
        else if (levelLoadingStage == 10) {
            spritesAppearence = spritesDetermineAppearance();
            // Indexed by sprite id; entries stay null for sprites this level does not need.
            sprites = new Anim[spritesAppearence.length];
        }
        else if (levelLoadingStage >= 11 && levelLoadingStage < 41) {
            // Stages 11 to 40 load sprite ids 0 to 29, one per tick; stage 15 loads sprite 4, for
            // example. Each loaded sprite gets a random colour set from 0 up to its configured
            // count minus one.
            int nSpriteId = levelLoadingStage - 11;

            if (spritesAppearence[nSpriteId]) {
                sprites[nSpriteId] = new Anim(midlet, "Sprite" + Util.numberToString(nSpriteId, 2) + ".sai", "Sprite" + Util.numberToString(nSpriteId, 2) + ".sgs", C.getScreenWidth(), C.getScreenHeight(), Util.getRandom(0, Cfg.SPRITE_COLOR_SETS_NUMBER[nSpriteId] - 1), null, false);
            }
        }
        else if (levelLoadingStage == 41) {
            // The appearance flags are released once every sprite stage has run.
            spritesAppearence = null;
        }
        else if (levelLoadingStage == 44) {
            conversationSettingsLoad();
        }
        else if (levelLoadingStage == 45) {
            portraitsAnimation = new Anim(midlet, "Portraits.sai", "Portraits.sgs", C.getScreenWidth(), C.getScreenHeight(), null, portraitsDetermineAppearance(), false);
        }
        else if (levelLoadingStage == 46) {
            hudAnimation = new Anim(midlet, "Gui.sai", "Gui.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null, false);
        }
        else if (levelLoadingStage == 48) {
            //
            // Jackpot
            //
            if (jackpotDetermineAppearance()) {
                jackpotAnim = new Anim(midlet, "Jackpot.sai", "Jackpot.sgs", C.getScreenWidth(), C.getScreenHeight(), null, null, false);
            } else {
                jackpotAnim = null;
            }
        }
        else if (levelLoadingStage == 49) {
        }
        else if (levelLoadingStage == 50) {
        }
        else if (levelLoadingStage == 51) {
            levelReset(false);
        }
        else if (levelLoadingStage == 52) {
            // Until action 16 is pressed, the decrement here and the increment at the end keep the
            // stage at 52, and the prompt text blinks every 300 time units.
            if (!C.getAction(16)) {
                //
                // Run this state again
                //
                levelLoadingStage--;
                levelLoadingPressFireTimeCurrent += nTime;

                if (levelLoadingPressFireTimeCurrent >= 300) {
                    levelLoadingIsPressFireTxtVisible = !levelLoadingIsPressFireTxtVisible;
                    levelLoadingPressFireTimeCurrent = 0;
                }
            }
        }
        //
        // Start level
        //
        else if (levelLoadingStage == 53) {
            loadingBarGfx = null;
            //
            // Level message
            //            
            hudMessageInit((byte) 0);
            
            //
            // Play music
            //
            soundPlayMusic();
            // Level 17 opens with transition 16 and the epilog; every other level opens with
            // transition 1.
            if (levelCurrent == 17) {
                transitionStart((byte) 16, true);
                epilogInit();
            } else {
                transitionStart((byte) 1, true);
            }
        }

        levelLoadingStage++;
    }

    /**
     * Fills the screen black and, while loadingBarGfx is set, draws the bar image centred with a
     * text line below it.
     */
    private void levelLoadingPaint(Graphics g) {

        //
        // Clear background
        //
        g.setColor(0x000000);
        g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());

        if (loadingBarGfx != null) {
            if (levelLoadingStage >= 52) {
                //
                // Load bar
                //
                g.setClip(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
                // From stage 52 the whole image is shown, and text 37 is drawn only in its visible
                // blink phase.
                loadingBarGfx.drawImage(g, 0, (C.getScreenWidth() >> 1) - (loadingBarGfx.images[0][0].getWidth() >> 1), (C.getScreenHeight() >> 1) - (loadingBarGfx.images[0][0].getHeight() >> 1));
                if (levelLoadingIsPressFireTxtVisible) {
                    txt.drawText(g, 37, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) + loadingBarGfx.images[0][0].getHeight(), 1);
                }

            } else {
                //
                // Load bar
                //
                g.setClip(0, (C.getScreenHeight() >> 1) + (loadingBarGfx.images[0][0].getHeight() >> 1) - (((loadingBarGfx.images[0][0].getHeight() << 10) / 52 * levelLoadingStage) >> 10), C.getScreenWidth(), C.getScreenHeight());
                // The clip set above uncovers the image from the bottom up in proportion to stage
                // / 52, using 10-bit fixed point. With a 40-pixel image at stage 26, (40 << 10) /
                // 52 = 787, times 26 gives 20462, and shifting back gives 19. So the clip top sits
                // 19 pixels above the image's bottom edge, about half its height.
                loadingBarGfx.drawImage(g, 0, (C.getScreenWidth() >> 1) - (loadingBarGfx.images[0][0].getWidth() >> 1), (C.getScreenHeight() >> 1) - (loadingBarGfx.images[0][0].getHeight() >> 1));
                // The full-screen clip is restored so the text below is not cut.
                g.setClip(0, 0, C.SCREEN_WIDTH, C.SCREEN_HEIGHT);
                txt.drawText(g, 36, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) + loadingBarGfx.images[0][0].getHeight(), 1);
            }
        }
    }

    /**
     * Saves the current in-game state, switches to state 9 and shows text 74, so that
     * levelEndingSummary(false) can return to where play was.
     */
    private void levelEndingConfirm() {

        levelEndingInGameState = inGameState;
        inGameSetState((byte) 9);
        messageInit(txt.getText(74), txt, false, false, false, 0, 1);
    }

    /**
     * With true, switches to state 11 and, except on levels 15 and 17, shows this level's stats
     * and play time. With false, restores the state saved by levelEndingConfirm and finalizes any
     * active hotspot trigger with its first param.
     */
    private void levelEndingSummary(boolean bLoadStateSummary) {

        if (bLoadStateSummary) {

            inGameSetState((byte) 11);

            if (levelCurrent != 15 && levelCurrent != 17) {
                //
                // Summary
                //
                String strTime = "";

                // levelTimeCurrent is shifted right by 10, then split into hours, minutes and
                // seconds, each padded to two digits: 3725 gives "01 : 02 : 05".
                long time = (levelTimeCurrent >> 10) / 3600;

                if (time < 10) {
                    strTime = strTime + "0" + time + " : ";
                } else {
                    strTime = strTime + time + " : ";
                }

                time = ((levelTimeCurrent >> 10) % 3600) / 60;

                if (time < 10) {
                    strTime = strTime + "0" + time + " : ";
                } else {
                    strTime = strTime + time + " : ";
                }

                time = ((levelTimeCurrent >> 10) % 3600) % 60;

                if (time < 10) {
                    strTime = strTime + "0" + time;
                } else {
                    strTime = strTime + time;
                }

                String strSummary = "\n" + txt.getTextAsString(75) + "\n" + String.valueOf(Player2.stats[4]) + "\n\n" + txt.getTextAsString(76) + "\n" + String.valueOf(Player2.stats[5]) + "\n\n" + txt.getTextAsString(77) + "\n" + String.valueOf(Player2.stats[6]) + "\n\n" + txt.getTextAsString(78) + "\n" + String.valueOf(Player2.stats[7]) + "\n\n" + txt.getTextAsString(79) + "\n" + String.valueOf(Player2.stats[3]) + "\n\n" + txt.getTextAsString(86) + "\n" + strTime + "\n\n";
                // messageInit receives the summary as a char array, filled one character at a
                // time.
                char[] summaryChars = new char[strSummary.length()];

                for (int i = strSummary.length() - 1; i >= 0; i--) {
                    summaryChars[i] = strSummary.charAt(i);
                }

                strSummary = null;
                messageInit(summaryChars, txt, false, false, false, -1, -1);
            }

        } else {

            inGameSetState(levelEndingInGameState);
            if (hotSpotTriggerActive != null) {
                // The trigger's first param is narrowed to a byte and passed with -1.
                hotspotTriggerFinalize((byte) hotSpotTriggerActive.params[0], (byte) -1);
            }
        }
    }

    /**
     * Adds this level's stats and time to the totals, except on level 17. Levels 15 and 17 then
     * end the game with a totals summary; any other level is disposed and saved, and the intro of
     * the following level starts.
     */
    private void levelFinalize() {

        if (levelCurrent != 17) {
        player.addStatsCurrentToTotal();
        // The level time, shifted right by 10, is added to the running total in stats[14].
        Player2.stats[14] += (levelTimeCurrent >> 10);
        }

        if (levelCurrent == 15 || levelCurrent == 17) {

            endGameState = 0;
            gameSetState((byte) 2);

            //
            // Summary
            //
            String strTime = "";
            // Formats the total in stats[14] the same way as the level summary, as hours, minutes
            // and seconds padded to two digits.
            long time = Player2.stats[14] / 3600;

            if (time < 10) {
                strTime = strTime + "0" + time + " : ";
            } else {
                strTime = strTime + time + " : ";
            }

            time = (Player2.stats[14] % 3600) / 60;

            if (time < 10) {
                strTime = strTime + "0" + time + " : ";
            } else {
                strTime = strTime + time + " : ";
            }

            time = (Player2.stats[14] % 3600) % 60;

            if (time < 10) {
                strTime = strTime + "0" + time;
            } else {
                strTime = strTime + time;
            }

            String strSummary = "\n" + txt.getTextAsString(81) + "  " + String.valueOf(Player2.stats[10]) + "\n\n" + txt.getTextAsString(82) + "  " + String.valueOf(Player2.stats[11]) + "\n\n" + txt.getTextAsString(83) + "  " + String.valueOf(Player2.stats[12]) + "\n\n" + txt.getTextAsString(84) + "  " + String.valueOf(Player2.stats[13]) + "\n\n" + txt.getTextAsString(85) + "  " + String.valueOf(Player2.stats[9]) + "\n\n" + txt.getTextAsString(86) + "  " + strTime + "\n\n";
            char[] summaryChars = new char[strSummary.length()];
            for (int i = strSummary.length() - 1; i >= 0; i--) {
                summaryChars[i] = strSummary.charAt(i);
            }
            strSummary = null;
            messageInit(summaryChars, txt, false, false, false, -1, -1);

        } else {

            // On level 14 with scenario counter 1, the game goes straight to level 16.
            if (levelCurrent == 14 && scenarioProgressCounter == 1) {
                //
                // Skip level 15.
                //
                levelCurrent = 16;
                levelDispose();
                saveGame();
                introInit();
            } else {

                //
                // Next level
                //

                if (levelCurrent == 0) {
                    isInfoScreen = true;
                }

                // Every other level moves to the next index, followed by the same dispose, save
                // and intro sequence.
                levelCurrent++;
                levelDispose();
                saveGame();
                introInit();
            }
        }
    }

    /**
     * Starts a lockpick attempt. The pointer starts at a random spot, moving in a random direction
     * at speed 800. The area starts at size zero and grows toward a random final size between 256
     * and 512.
     */
    private void lockPickInit() {

        // Centres the bar: on a 240-pixel-wide screen x is (240 - 142) >> 1 = 49.
        lockpickPosX = (short) ((C.getScreenWidth() - 142) >> 1);
        lockpickPointerPos = (short) Util.getRandom(0, 1023);
        lockpickPointerSpeed = 800;
        lockpickPointerMovingDirectionIsLeft = Util.getRandom(0, 1) == 1;
        // XOR with itself zeroes the bounce count, and the next line zeroes the current area size
        // the same way.
        lockpickBouncesNumber ^= lockpickBouncesNumber;
        lockpickActiveAreaSizeCurrent ^= lockpickActiveAreaSizeCurrent;
        lockpickActiveAreaSizeFinal = (short) Util.getRandom(256, 512);
        lockpickActiveAreaSizeGrowingSpeed = 200;
        lockpickActiveAreaSizeGrowingAcceleration = 600;
        // For example, a final size of 300 puts the centre anywhere from 150 to 874.
        lockpickActiveAreaPosition = (short) Util.getRandom(lockpickActiveAreaSizeFinal >> 1, 1024 - (lockpickActiveAreaSizeFinal >> 1));// Keeps the whole area inside 0..1024
        lockpickActiveAreaIsGrowing = true;
        lockpickInitializationFinished = true;
    }

    /**
     * Draws a black band 50 pixels tall, the green active area at its current size and the red
     * pointer. Values on the 0..1024 scale become pixels through (v * 142 + 512) >> 10, which
     * rounds: v = 512 gives 71.
     */
    private void lockPickPaint(Graphics g) {
        //Area where to draw lockpick
        g.setColor(0x000000);
        g.fillRect(20, (C.getScreenHeight() >> 1) - 25, C.getScreenWidth() - 40, 50);

        //Active area to open lock
        g.setColor(0x00ff00);
        g.fillRect(lockpickPosX + (((lockpickActiveAreaPosition - (lockpickActiveAreaSizeCurrent >> 1)) * 142 + 512) >> 10), (C.getScreenHeight() >> 1) - 25, ((lockpickActiveAreaSizeCurrent * 142 + 512) >> 10), 50);

        //Pointer
        g.setColor(0xff0000);
        g.drawLine(lockpickPosX + (((lockpickPointerPos * 142 + 512) >> 10)), (C.getScreenHeight() >> 1) - 25, lockpickPosX + (((lockpickPointerPos * 142 + 512) >> 10)), (C.getScreenHeight() >> 1) + 25);
        // The roller is drawn over the lockpick.
        rollerPaint(g);
    }

    /**
     * The first call of an attempt only initializes. Later calls check for action 16, then move
     * the area and pointer by nTime. Speeds are per 1024 time units, so each step adds (speed *
     * nTime + 512) >> 10.
     */
    private void lockPickUpdate(int nTime) {

        if (!lockpickInitializationFinished) {
            lockPickInit();
        } else {
            //
            // Keys
            //
            if (C.getAction(16)) {
                C.keyClear();

                // Pointer inside the active area opens the lock
                if (lockpickPointerPos >= (lockpickActiveAreaPosition - (lockpickActiveAreaSizeFinal >> 1)) && (lockpickPointerPos <= (lockpickActiveAreaPosition + (lockpickActiveAreaSizeFinal >> 1)))) {
                    // The hit test uses the final area size, so the whole target counts even while
                    // the drawn area is still smaller.
                    playerCarEnterNow(false, true);
                    lockpickInitializationFinished = false;
                } else {
                    // A miss starts roller 1 and raises the crime level by 1024. Both outcomes
                    // clear the init flag, and the movement below still runs on this tick.
                    rollerInit((byte) 1, false);
                    crimeLevelIncrease(1024, true);
                    lockpickInitializationFinished = false;
                }
            }

            // The growth speed rises by the acceleration each step: with nTime 50, (600 * 50 +
            // 512) >> 10 = 29.
            lockpickActiveAreaSizeGrowingSpeed += ((lockpickActiveAreaSizeGrowingAcceleration * nTime) + 512) >> 10;
            if (lockpickActiveAreaIsGrowing) {
                lockpickActiveAreaSizeCurrent += ((lockpickActiveAreaSizeGrowingSpeed * nTime) + 512) >> 10;
                if (lockpickActiveAreaSizeCurrent >= lockpickActiveAreaSizeFinal) {
                    lockpickActiveAreaSizeCurrent = lockpickActiveAreaSizeFinal;
                    // At full size the speed drops to 0 and the area starts shrinking. Its shrink
                    // speed builds up again from the acceleration, and the size stops at zero.
                    lockpickActiveAreaSizeGrowingSpeed = 0;
                    lockpickActiveAreaIsGrowing = false;
                }
            } else {
                lockpickActiveAreaSizeCurrent -= ((lockpickActiveAreaSizeGrowingSpeed * nTime) + 512) >> 10;
                if (lockpickActiveAreaSizeCurrent < 0) {
                    lockpickActiveAreaSizeCurrent = 0;
                }
            }

            // The pointer gains about 800 speed per 1024 time units, capped at 2048. At the cap
            // with nTime 50, a rightward step is (2048 * 50 + 512) >> 10 = 100.
            lockpickPointerSpeed += ((800 * nTime) + 512) >> 10;
            if (lockpickPointerSpeed > 2048) {
                lockpickPointerSpeed = 2048;
            }
            if (!lockpickPointerMovingDirectionIsLeft) {
                lockpickPointerPos += ((lockpickPointerSpeed * nTime) + 512) >> 10;
                // Reaching either end clamps the pointer, reverses it and counts a bounce.
                if (lockpickPointerPos >= 1024) {
                    lockpickPointerPos = 1024;
                    lockpickPointerMovingDirectionIsLeft = true;
                    lockpickBouncesNumber++;
                }
            } else {
                lockpickPointerPos -= (lockpickPointerSpeed * nTime) >> 10;
                if (lockpickPointerPos <= 0) {
                    lockpickPointerPos = 0;
                    lockpickPointerMovingDirectionIsLeft = false;
                    lockpickBouncesNumber++;
                }
            }

            // A third bounce without a press counts as a miss, with the same roller and crime
            // penalty.
            if (lockpickBouncesNumber == 3) {
                rollerInit((byte) 1, false);
                crimeLevelIncrease(1024, true);
                lockpickInitializationFinished = false;
            }
        }
    }

}
