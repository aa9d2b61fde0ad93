/*
 * Runs the in-game screens: a bordered message dialog, the nickname entry that writes a new high
 * score, the per-frame play update, the player's spawn, and the choice of the nearest car to enter
 * and the nearest enemy to aim at. Almost all state is static and shared: the player, the map, the
 * game and in-game state codes and the message settings. messageInit must run before messageUpdate
 * or messagePaint, since it builds the text box and sets the sizes they read. Each update computes
 * the near spatial-zone bounds and copies them onto the player. The two target handlers scan only
 * those zones, so they see the bounds from the most recent calculation.
 */
package Game;

import DorriZo.Application;

import TorbeRix.Anim;
import TorbeRix.C;
import TorbeRix.Txt;
import ZenvoRa.Trigger;

import TALTEDEX.Edit;
import TALTEDEX.TextBox;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Mafia implements Game_2
{
    /**
     * Kept static; playerInit passes it to the player's init call along with the resource name.
     */
    private static MIDlet midlet;
    /**
     * Built only on the first playerInit and reused after that. Later starts only reset it.
     */
    private static Player2 player;
    private static Map map;
    
    public Txt txt;
    
    public Edit nickEdit;

    /**
     * messageUpdate switches on this value: 1 closes a message when an action is taken, and 2
     * waits for action 16 before starting the end transition.
     */
    private static byte gameState;
    /**
     * playUpdate calls playerUpdate when this is 1 and carDriveUpdate when it is 2. messageInit
     * sets it to 4.
     */
    private static byte inGameState;
    /**
     * The state that messageUpdate restores when a message closes, so play resumes in the mode it
     * was in before the dialog.
     */
    private static byte inGameStatePrevious;
    /**
     * Set to 1 when the end transition starts from game state 2.
     */
    private static int endGameState;

    private static Anim hudAnimation;
    private static byte levelCurrent;
    private static long levelTimeCurrent;

    /**
     * Adds up frameTime while a timed message is open. messageInit resets it to zero.
     */
    private int messageStateTimer;
    /**
     * False when the message was closed with action 128 and true for any other way of closing it.
     */
    private boolean messageResponseResult;
    public static TextBox messageTextBox;
    /**
     * Dialog size, fixed by messageInit at 168 by 180. Layout and border drawing both derive from
     * it.
     */
    private static int messageWidth;
    private static int messageHeight;
    /**
     * Number of 6-pixel border tiles along each side: 168 / 6 = 28 across and 180 / 6 = 30 down.
     */
    private static int messageTilesH;
    private static int messageTilesV;
    /**
     * When true, the message also closes by itself once messageStateTimer reaches 6000.
     */
    private static boolean messageEndAfterTime;
    /**
     * When true, closing the message calls hotspotTriggerFinalize. The question flag picks the
     * two-argument form if action 128 closed it.
     */
    private static boolean messageRunTriggerFinalize;
    private static boolean messageRunTriggerQestion;
    /**
     * These two ids go to hotspotTriggerFinalize only when a question message is closed with
     * action 128.
     */
    private static byte messageQuestionNegativeAnswerReleaseId;
    private static byte messageQuestionNegativeAnswerActivateId;
    /**
     * -1 for both, together with no timeout, makes messageInit add text 99 to the end of the
     * message.
     */
    private static int messageSoftLeft;
    private static int messageSoftRight;

    /**
     * Grid of Vectors indexed [zoneX][zoneY], one list of enemies or cars per zone. The target
     * handlers scan only the cells inside the near bounds, not the whole map.
     */
    private Vector spatialZonesEnemies[][];
    private Vector spatialZonesCars[][];

    /**
     * Inclusive near-zone bounds written by spatialZonesCalcNear. They are copied to the player
     * after each calculation.
     */
    private int spatialZoneNearX1;
    private int spatialZoneNearX2;
    private int spatialZoneNearY1;
    private int spatialZoneNearY2;

  
    /**
     * Opens the dialog by switching the in-game state to 4 first, so the previous state is kept
     * for messageUpdate to restore. It then stores the close options and builds a fresh text box
     * each call, laid out inside the 168 by 180 frame.
     */
    private void messageInit(char[] messageText, Txt txt, boolean endAfterTime, boolean runTriggerFinalize, boolean runTriggerQestion, int softLeft, int softRight)
    {
        this.inGameSetState((byte) 4);

        Mafia.messageSoftLeft = softLeft;
        Mafia.messageSoftRight = softRight;

        Mafia.messageEndAfterTime = endAfterTime;
        Mafia.messageRunTriggerFinalize = runTriggerFinalize;
        Mafia.messageRunTriggerQestion = runTriggerQestion;

        // XOR of a value with itself is always zero, so each new message starts its timeout count
        // from 0.
        this.messageStateTimer ^= this.messageStateTimer;

        Mafia.messageWidth = 168;
        Mafia.messageHeight = 180;
        // The integer division only lines up with the frame because both 168 and 180 are exact
        // multiples of the 6-pixel tile.
        Mafia.messageTilesH = Mafia.messageWidth / 6;
        Mafia.messageTilesV = Mafia.messageHeight / 6;

        Mafia.messageTextBox = new TextBox();
        Mafia.messageTextBox.init(txt);

        // The subtraction binds tighter than >>, so the value is (width - 168) / 2 plus an 8-pixel
        // inset. On a 240-wide screen this gives 36 + 8 = 44.
        Mafia.messageTextBox.setPositionX((C.getScreenWidth() - Mafia.messageWidth >> 1) + 8);
        Mafia.messageTextBox.setPositionY((C.getScreenHeight() - Mafia.messageHeight >> 1) + 8);

        // 16 pixels cover the inset on both sides, and the other 10 leave room for the 10-wide
        // scroll bar. This gives 142 by 164.
        Mafia.messageTextBox.setWidth(Mafia.messageWidth - 16 - 10);
        Mafia.messageTextBox.setHeight(Mafia.messageHeight - 16);

        Mafia.messageTextBox.setTextAlignment(3);

        // Without a timeout or soft keys, the "continue" text is appended to the message
        if (Mafia.messageEndAfterTime == false && Mafia.messageSoftLeft == -1 && Mafia.messageSoftRight == -1)
        {
            // Sized for the message followed by text 99. For example, a 40-char message and a
            // 10-char text give a 50-char buffer.
            char message[] = new char[messageText.length + this.txt.getText(99).length];
            int messageIndex;

            for (messageIndex = 0; messageIndex < messageText.length; messageIndex++)
            {
                message[messageIndex] = messageText[messageIndex];
            }

            char buttonTmp[] = new char[this.txt.getText(99).length];
            buttonTmp = this.txt.getText(99);

            // messageIndex carries on from the end of the copied message, so text 99 lands right
            // after it.
            for (int i = 0; i < buttonTmp.length; i++)
            {
                message[messageIndex] = buttonTmp[i];

                messageIndex++;
            }

            Mafia.messageTextBox.setText(message);
        }
        else
        {
            Mafia.messageTextBox.setText(messageText);
        }

        Mafia.messageTextBox.setScrollBarVisibility(true);
        // The bar is 10 wide, matching the width held back above, and 32 shorter than the frame:
        // 180 - 32 = 148.
        Mafia.messageTextBox.setScrollBarSize(10, Mafia.messageHeight - 32);
        Mafia.messageTextBox.setScrollBarParameters(2, 1, 1, 0xFFFFFF, 0x000000);
        // Called last so it sees the final text and scroll bar settings.
        Mafia.messageTextBox.calculateSlideSize();
    }


    /**
     * Handles scrolling and closing for the open message. When a message closes, it restores the
     * earlier in-game state, may finalize the hotspot trigger, and clears the keys.
     */
    private void messageUpdate(int frameTime)
    {
        // Scrolling runs every frame in every game state, at a fixed rate of 51200 scaled by
        // frameTime.
        if (C.getAction(1))
        {
            Mafia.messageTextBox.scrollUp(51200, frameTime);
        }

        if (C.getAction(2))
        {
            Mafia.messageTextBox.scrollDown(51200, frameTime);
        }

        switch (Mafia.gameState)
        {
            case 1:
                if (Mafia.messageEndAfterTime)
                {
                    // Checked before this frame's time is added, so the timeout counts only
                    // earlier frames. Actions 16, 64 or 128 close the message early.
                    if (this.messageStateTimer >= 6000
                        || C.getAction(16)
                        || C.getAction(64)
                        || C.getAction(128) == true)
                    {
                        // Read before keyClear below, so it still reflects the action that closed
                        // the message.
                        this.messageResponseResult = C.getAction(128) == false;

                        // The state is restored before the trigger runs, so anything the trigger
                        // changes is not undone by the restore.
                        this.inGameSetState(Mafia.inGameStatePrevious);

                        if (Mafia.messageRunTriggerFinalize)
                        {
                            // Action 128 on a question message takes the negative-answer path with
                            // the stored ids. Any other close uses the plain finalize.
                            if (Mafia.messageRunTriggerQestion && C.getAction(128))
                            {
                                this.hotspotTriggerFinalize(Mafia.messageQuestionNegativeAnswerActivateId, Mafia.messageQuestionNegativeAnswerReleaseId);
                            }
                            else
                            {
                                this.hotspotTriggerFinalize();
                            }
                        }

                        // Comes after all the action checks in this branch, so none of them reads
                        // input that has already been cleared.
                        C.keyClear();
                    }

                    // Keeps counting after the message closes, but messageInit zeroes it before
                    // the next message.
                    this.messageStateTimer += frameTime;
                }
                else
                {
                    // Without a timeout, only actions 16, 64 or 128 close the message. The close
                    // steps match the timed branch.
                    if (C.getAction(16)
                        || C.getAction(64)
                        || C.getAction(128))
                    {
                        this.messageResponseResult = C.getAction(128) == false;

                        this.inGameSetState(Mafia.inGameStatePrevious);

                        if (Mafia.messageRunTriggerFinalize)
                        {
                            if (Mafia.messageRunTriggerQestion && C.getAction(128))
                            {
                                this.hotspotTriggerFinalize(Mafia.messageQuestionNegativeAnswerActivateId, Mafia.messageQuestionNegativeAnswerReleaseId);
                            }
                            else
                            {
                                this.hotspotTriggerFinalize();
                            }
                        }

                        C.keyClear();
                    }
                }
                break;

            case 2:
                // In game state 2, only action 16 matters: it starts transition 2 and marks
                // endGameState as 1.
                if (C.getAction(16))
                {
                    Mafia.this.transitionStart((byte) 2, false);
                    Mafia.endGameState = 1;
                }
                break;
        }
    }


    /**
     * Draws the dialog centred without the 8-pixel inset: a black fill, the text box, 6-pixel
     * border tiles and the soft keys. The border is drawn after the text so it stays on top.
     */
    private void messagePaint(Graphics g)
    {
        int messageX = (C.getScreenWidth() - Mafia.messageWidth) >> 1;
        int messageY = (C.getScreenHeight() - Mafia.messageHeight) >> 1;

        g.setColor(0x000000);
        // The fill is 160 by 172 from the frame's corner. The right and bottom border tiles cover
        // the 8 pixels that are left.
        g.fillRect(messageX, messageY, Mafia.messageWidth - 8, Mafia.messageHeight - 8);

        if (Mafia.messageTextBox != null)
        {
            Mafia.messageTextBox.paint(g);
        }

        // Frames 0 to 3 are the four corners. The right and bottom ones sit 6 pixels in from the
        // edge, at offset 162 across and 174 down.
        Mafia.hudAnimation.drawFrame(g, 0, 0, messageX, messageY, 0);
        Mafia.hudAnimation.drawFrame(g, 1, 0, messageX + Mafia.messageWidth - 6, messageY, 0);
        Mafia.hudAnimation.drawFrame(g, 2, 0, messageX, messageY + Mafia.messageHeight - 6, 0);
        Mafia.hudAnimation.drawFrame(g, 3, 0, messageX + Mafia.messageWidth - 6, messageY + Mafia.messageHeight - 6, 0);

        // Tiles 1 to 26 fill the top and bottom between the corners, at x offsets 6 to 156. The
        // vertical loop does the same for 1 to 28 on the sides.
        for (int borderX = 1; borderX < Mafia.messageTilesH - 1; borderX++)
        {
            Mafia.hudAnimation.drawFrame(g, 4, 0, messageX + borderX * 6, messageY, 0);
            Mafia.hudAnimation.drawFrame(g, 5, 0, messageX + borderX * 6, messageY + Mafia.messageHeight - 6, 0);
        }

        for (int borderY = 1; borderY < Mafia.messageTilesV - 1; borderY++)
        {
            Mafia.hudAnimation.drawFrame(g, 6, 0, messageX, messageY + borderY * 6, 0);
            Mafia.hudAnimation.drawFrame(g, 7, 0, messageX + Mafia.messageWidth - 6, messageY + borderY * 6, 0);
        }

        // The same soft-key values stored by messageInit, so a message opened with -1 passes -1
        // here.
        Application.getSingleton().softs_Paint(g, messageSoftLeft, messageSoftRight);
    }


    /**
     * Builds the name editor centred on the screen. It must run before nickNamePaint or
     * nickNameUpdate use nickEdit.
     */
    private void nickNameInit()
    {
        this.nickEdit = new Edit(null, this.txt, 6);
        this.nickEdit.setPositionX(C.getScreenWidth() >> 1);
        this.nickEdit.setPositionY(C.getScreenHeight() >> 1);
        this.nickEdit.setAnchorPoint(Graphics.HCENTER);
    }



    private void nickNamePaint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, C.getScreenWidth(), C.getScreenHeight());
        // The prompt (text 88) sits a quarter of the screen height above centre. On a 320-high
        // screen it is drawn at y = 160 - 80 = 80.
        this.txt.drawText(g, 88, C.getScreenWidth() >> 1, (C.getScreenHeight() >> 1) - (C.getScreenHeight() >> 2), Graphics.HCENTER);
        this.nickEdit.paint(g);
        Application.getSingleton().softs_Paint(g, 0, 1);
    }


    /**
     * Lets the editor take input until action 64 confirms. Confirming inserts the player's total
     * score and the typed name into the high-score table, saves it and the game, and ends the game
     * with code 3.
     */
    private void nickNameUpdate(int frameTime)
    {
        if(C.getAction(64))
        {
            // -1 is written here, before saveGame runs.
            Mafia.levelCurrent = (byte) -1;

            int nameIndex = 0;

            // Finds the first entry with fewer points than the player. With points {500, 300, 100}
            // and a score of 350, nameIndex becomes 1.
            for (int highScoreIndex = 0; highScoreIndex < Application.highScorePoints.length; highScoreIndex++)
            {
                if (Application.highScorePoints[highScoreIndex] < Mafia.player.getTotalScore())
                {
                    nameIndex = highScoreIndex;
                    break;
                }
            }

            // Shifts entries from nameIndex downward by one, starting from the second-last so
            // nothing is overwritten before it is copied. The last entry is dropped. In the
            // example, points[2] takes 300, and points[1] then gets 350, giving {500, 350, 300}.
            for (int highScoreIndex = Application.highScorePoints.length - 2; highScoreIndex >= nameIndex; highScoreIndex--)
            {
                Application.highScorePoints[highScoreIndex + 1] = Application.highScorePoints[highScoreIndex];

                for (int charIndex = 0; charIndex < Application.highScoreNames[highScoreIndex + 1].length; charIndex++)
                {
                    Application.highScoreNames[highScoreIndex + 1][charIndex] = Application.highScoreNames[highScoreIndex][charIndex];
                }
            }

            Application.highScorePoints[nameIndex] = Mafia.player.getTotalScore();

            // Writes exactly RMS_HIGHSCORES_NAME_LENGTH chars. Text longer than that is cut, and
            // shorter text is padded with spaces so no part of the old name is left.
            for (int charIndex = 0; charIndex < DorriZo.Cfg.RMS_HIGHSCORES_NAME_LENGTH; charIndex++)
            {
                if (charIndex < this.nickEdit.getText().length())
                {
                    Application.highScoreNames[nameIndex][charIndex] = this.nickEdit.getText().charAt(charIndex);
                }
                else
                {
                    Application.highScoreNames[nameIndex][charIndex] = ' ';
                }
            }

            // The table is saved before the game is saved and before game_End(3) leaves this
            // screen.
            Application.getSingleton().highscoresSave(Application.highScoreNames, Application.highScorePoints);

            this.saveGame();

            Application.getSingleton().menu_InitTextTable();
            Application.getSingleton().game_End(3);
            
            C.keyClear();
            
            // Returning skips nickEdit.update, so the confirming press is not passed on to the
            // editor.
            return;
        }        

        this.nickEdit.update(frameTime);
    }


    /**
     * Advances play by one frame. It moves the player or car, recomputes the near zones and hands
     * them to the player, then updates the crime level, world, item messages, blood HUD, timer and
     * rain in that order.
     */
    private void playUpdate(int frameTime)
    {
        Mafia.levelTimeCurrent += frameTime;

        // pause() is called, but the rest of this frame's update still runs.
        if(C.getAction(128))
        {
            this.pause();
        }

        // Last reached step, reported when an update fails
        int updateStep = 0;

        // Any exception is caught and logged with the last step reached. A failing step skips the
        // steps after it for this frame only and does not end the game loop.
        try
        {
            if (Mafia.inGameState == 1)
            {
                updateStep = 1;
                this.playerUpdate(frameTime);
            }
            else if (Mafia.inGameState == 2)
            {
                updateStep = 2;
                this.carDriveUpdate(frameTime);
                updateStep = 3;
            }

            updateStep = 4;
            // Zones are computed from the position left by the movement step above, so they match
            // where the player now stands.
            this.spatialZonesCalcNear(Mafia.player.positionXf, Mafia.player.positionYf);

            // The player keeps its own copy of the bounds. The target handlers read that copy
            // rather than these fields.
            Mafia.player.spatialZoneNearX1 = this.spatialZoneNearX1;
            Mafia.player.spatialZoneNearX2 = this.spatialZoneNearX2;
            Mafia.player.spatialZoneNearY1 = this.spatialZoneNearY1;
            Mafia.player.spatialZoneNearY2 = this.spatialZoneNearY2;

            updateStep = 5;
            this.crimeLevelUpdate(frameTime);
            updateStep = 6;
            this.worldUpdate(frameTime);
            updateStep = 7;
            this.itemMessageUpdate(frameTime);
            int skippedStep = 8;
            updateStep = 9;
            this.hudBloodUpdate(frameTime);
            updateStep = 10;
            this.timerUpdate(frameTime);
            updateStep = 11;
            this.rainUpdate(frameTime);
        }
        catch (Exception e)
        {
            // The number logged is the last step set before the failure. For example, 6 means
            // worldUpdate threw.
            C.err("", new StringBuffer().append("play update: ").append(updateStep).append("  err: ").append(e.getMessage()).toString());
            e.printStackTrace();
        }
    }


    /**
     * Places the player at the spawn trigger, sets its near zones and makes it face direction 1.
     * The map's spawn layer must already hold a type-5 trigger, because its result is used without
     * a null check.
     */
    private void playerInit()
    {
        if (Mafia.player == null)
        {
            Mafia.player = new Player2();
            Mafia.player.init(Mafia.midlet, "Player.sse");
        }

        Mafia.player.reset();

        Trigger spawnPoint = Map.layerTriggersSpawn.getTriggerByType(5);

        Mafia.player.isVisible = true;
        // The shift by 10 scales the trigger position to 1024 units each, and adding 512 centres
        // it. For example, posX 3 gives 3072 + 512 = 3584.
        Mafia.player.positionXf = (spawnPoint.posX << 10) + 512;
        Mafia.player.positionYf = (spawnPoint.posY << 10) + 512;

        // Done here as well as in playUpdate, so the bounds are valid before the first frame runs.
        this.spatialZonesCalcNear(Mafia.player.positionXf, Mafia.player.positionYf);

        Mafia.player.spatialZoneNearX1 = this.spatialZoneNearX1;
        Mafia.player.spatialZoneNearX2 = this.spatialZoneNearX2;
        Mafia.player.spatialZoneNearY1 = this.spatialZoneNearY1;
        Mafia.player.spatialZoneNearY2 = this.spatialZoneNearY2;

        Mafia.player.setDirection((byte) 1);
    }


    /**
     * Chooses the closest car that the player could enter. It looks only at cars in the near
     * zones, on the side the player is facing, closer than carEnterRangeQF, and not in state 3 or
     * 11. The result goes in player.car, and a tutorial is launched based on that car's state.
     */
    private void playerCarTargetHandler()
    {
        // Cleared first, so player.car stays null when no car qualifies.
        Mafia.player.car = null;

        Car carActive;
        // Starts at the enter range, so only cars strictly closer than it can be chosen. On equal
        // ranges the first car found is kept.
        int rangeMin = Mafia.player.carEnterRangeQF;
        int rangeTemp;

        // Each case keeps only cars on one side of the player: direction 0 those with X at or
        // below the player's, 1 at or above, 2 Y at or below, and 3 Y at or above.
        switch (Mafia.player.direction)
        {
            case 0:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionXf <= Mafia.player.positionXf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;

            case 1:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionXf >= Mafia.player.positionXf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionYf <= Mafia.player.positionYf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;

            case 3:
                for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                {
                    for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                    {
                        for(int carIndex = 0; carIndex < Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].size(); carIndex++)
                        {
                            carActive = (Car)Mafia.this.spatialZonesCars[spatialZoneX][spatialZoneY].elementAt(carIndex);

                            if (carActive.positionYf >= Mafia.player.positionYf)
                            {
                                if ((rangeTemp = getRangeQ(Mafia.player.positionXf, Mafia.player.positionYf, carActive.positionXf, carActive.positionYf)) < rangeMin && carActive.state != 3 && carActive.state != 11)
                                {
                                    rangeMin = rangeTemp;

                                    Mafia.player.car = carActive;
                                }
                            }
                        }
                    }
                }
                break;
        }

        // Tutorial 9 is for a car in state 0. Tutorial 8 is for any other state except 8.
        if (Mafia.player.car != null)
        {
            if (Mafia.player.car.getState() == 0)
            {
                this.tutorialLaunch((byte) 9);
            }
            else if (Mafia.player.car.getState() != 8)
            {
                this.tutorialLaunch((byte) 8);
            }
        }
    }


    /**
     * Aims at the closest active enemy in the near zones, on the side the player is facing, within
     * shooting range and with a clear shot on the map. Nothing runs when weapon is 0, so the
     * current target is left as it was.
     */
    private void playerTargetHandler()
    {
        if (Mafia.player.weapon != 0)
        {
            Enemy enemyActive;
            Enemy enemyTemp;

            // Starting the minimum at the shooting range means only enemies strictly inside it can
            // be chosen.
            int rangeMin = Mafia.player.getShootRangeQ();
            int rangeTemp;

            enemyTemp = null;

            switch (Mafia.player.direction)
            {
                case 0:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            // Goes through each zone's list from last to first, so on equal ranges
                            // the enemy nearest the end of the list wins.
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionXf < Mafia.player.positionXf)
                                {
                                    // The range checks come first, so isShootPossible is called
                                    // only for enemies close enough to matter.
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;
				
				
                case 1:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionXf > Mafia.player.positionXf)
                                {
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;


                case 2:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionYf < Mafia.player.positionYf)
                                {
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;


                case 3:
                    for (int spatialZoneY = Mafia.player.spatialZoneNearY1; spatialZoneY <= Mafia.player.spatialZoneNearY2; spatialZoneY++)
                    {
                        for (int spatialZoneX = Mafia.player.spatialZoneNearX1; spatialZoneX <= Mafia.player.spatialZoneNearX2; spatialZoneX++)
                        {
                            for(int enemyIndex = this.spatialZonesEnemies[spatialZoneX][spatialZoneY].size() - 1; enemyIndex >= 0; enemyIndex--)
                            {
                                enemyActive = (Enemy)this.spatialZonesEnemies[spatialZoneX][spatialZoneY].elementAt(enemyIndex);

                                if (enemyActive.isActive == true && enemyActive.positionYf >= Mafia.player.positionYf)
                                {
                                    if ((rangeTemp = getRangeQ(enemyActive.positionXf, enemyActive.positionYf, Mafia.player.positionXf, Mafia.player.positionYf)) <= Mafia.player.getShootRangeQ() && rangeTemp < rangeMin && map.isShootPossible(Mafia.player.positionXf, Mafia.player.positionYf, enemyActive.positionXf, enemyActive.positionYf))
                                    {
                                        enemyTemp = enemyActive;
                                        rangeMin = rangeTemp;
                                    }
                                }
                            }
                        }
                    }
                    break;
            }

            // setTarget is called only when the choice changes, so keeping the same enemy makes no
            // repeat call.
            if (enemyTemp != null)
            {
                if (Mafia.player.targetEnemy != enemyTemp)
                {
                    Mafia.player.setTarget(enemyTemp);
                }
            }
            else
            {
                // With no enemy found, the target is cleared every frame while a weapon is held.
                Mafia.player.setTarget(null);
            }
        }
    }

}
