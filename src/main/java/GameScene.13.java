/*
 * Runs a modal text dialog and a few support tasks for the game scene. openDialog switches to
 * state 4 and lays out a bordered Quota box centred on a 240 by 320 screen. handleKeys scrolls the
 * box and closes it on a confirm key or after an idle timeout, and paintFrame draws the box with a
 * tiled border. handleNameEntry feeds keys to name entry or, on key 64, inserts the player's score
 * into the shared high score table and saves it. loadParticles fills the static unitTypes array
 * from a resource, and addEntity appends formations to a list.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScene
{

    private static MIDlet midlet;

    private TextSheet viewport;
    private ObjectRegistry entities;

    private static byte phase;
    private static byte nextSpawnSlot;

    private static int cursorPos;
    private static int cameraX;
    private static int cameraX3, frameCounter3;

    private int checkpointIndex;
    private static int menuIndex;

    private static ImageSheet fontImage;
    private static byte currentLevel;
    private int idleTicks;

    private boolean flag;

    private static Quota dialog;

    private static int dialogWidth, dialogHeight;
    private static int columnCount;
    private static int elapsedTicks2;

    private static boolean inputEnabled;
    private static boolean hasOptions, hasAltOption;

    private static byte optionA, optionB;

    private static int titleIndex, subtitleIndex;

    static UnitType unitTypes[];
    private Vector entities2;
    private static int cutsceneFrame;
    private static int pendingAction;

    private void openDialog(char[] text, TextSheet sheet, boolean reserved, boolean options, boolean altOption, int title, int subtitle)
    {
        setState((byte)4);
        titleIndex = title;
        subtitleIndex = subtitle;
        inputEnabled = false;
        hasOptions = options;
        hasAltOption = altOption;
        // XOR with itself zeroes idleTicks, restarting the timeout that handleKeys counts.
        idleTicks ^= idleTicks;
        dialogWidth = 168;
        dialogHeight = 180;
        // Border tile counts match the box size in 6-pixel tiles: 28 * 6 = 168 and 30 * 6 = 180.
        columnCount = 28;
        elapsedTicks2 = 30;
        (dialog = new Quota()).setTextSheet(sheet);
        // Subtraction binds tighter than the shift, so x = ((240 - 168) >> 1) + 8 = 44 and y =
        // ((320 - 180) >> 1) + 8 = 78, which puts the text inside the border.
        dialog.setX((240 - dialogWidth >> 1) + 8);
        dialog.setY((320 - dialogHeight >> 1) + 8);
        // Width 168 - 26 = 142 leaves room for the 10-pixel scroll bar as well as the border.
        dialog.setWidth(dialogWidth - 16 - 10);
        dialog.setHeight(dialogHeight - 16);
        dialog.setSpacing(3);
        // Without titles the text of entry 99 is appended to the dialog text
        if (!inputEnabled && titleIndex == -1 && subtitleIndex == -1)
        {
            // inputEnabled was just set false, so only the two title indexes decide this branch.
            char[] merged = new char[text.length + viewport.getText(99).length];
            int i;
            for (i = 0; i < text.length; i++)
                merged[i] = text[i];

            char[] suffix = viewport.getText(99);
            for (int k = 0; k < suffix.length; k++)
            {
                // i carries on from the end of the copied text, so the suffix lands directly after
                // it.
                merged[i] = suffix[k];
                i++;
            }

            dialog.setText(merged);
        }
        else
        {
            dialog.setText(text);
        }
        dialog.setScrollable(true);
        dialog.setScrollBarBounds(10, dialogHeight - 32);
        dialog.setTextStyle(2, 1, 1, 16777215, 0);
        dialog.layout();
    }

    private void handleKeys(int ticks)
    {
        if (Platform.isKeyDown(1))
            dialog.scrollUp(51200, ticks);
        if (Platform.isKeyDown(2))
            dialog.scrollDown(51200, ticks);
        if (phase == 1)
        {
            if (inputEnabled)
            {
                // Closes when idleTicks reaches 6000 or any of keys 16, 64 or 128 is held.
                if (idleTicks >= 6000 || Platform.isKeyDown(16) || Platform.isKeyDown(64) ||
                 Platform.isKeyDown(128))
                {
                    // flag is false only when the dialog was closed with key 128.
                    flag = !Platform.isKeyDown(128);
                    // Returns to the state held in nextSpawnSlot.
                    setState(nextSpawnSlot);
                    if (hasOptions)
                        if (hasAltOption && Platform.isKeyDown(128))
                            updateCurrentZone(optionB, optionA);
                        else
                            refreshActiveZone();
                    // Clearing keys stops the same press from also acting on the state just
                    // restored.
                    Platform.clearKeys();
                }
                // Ticks are added after the test, so the timeout fires on the frame after the
                // total passes 6000.
                idleTicks += ticks;
            }
            else
            if (Platform.isKeyDown(16) || Platform.isKeyDown(64) || Platform.isKeyDown(128))
            {
                flag = !Platform.isKeyDown(128);
                setState(nextSpawnSlot);
                if (hasOptions)
                    if (hasAltOption && Platform.isKeyDown(128))
                        updateCurrentZone(optionB, optionA);
                    else
                        refreshActiveZone();
                Platform.clearKeys();
            }
        }
        else
        if (phase == 2 && Platform.isKeyDown(16))
        {
            setPhase((byte)2, false);
            menuIndex = 1;
        }
    }

    private static void paintFrame(Graphics g)
    {
        // Same centring as openDialog without the 8-pixel inset: left 36, top 70.
        int left = 240 - dialogWidth >> 1;
        int top = 320 - dialogHeight >> 1;
        g.setColor(0);
        g.fillRect(left, top, dialogWidth - 8, dialogHeight - 8);
        // The dialog is null until openDialog has run once, so only the frame is drawn before
        // then.
        if (dialog != null)
            dialog.paint(g);
        fontImage.drawFrame(g, 0, 0, left, top, 0);
        fontImage.drawFrame(g, 1, 0, left + dialogWidth - 6, top, 0);
        fontImage.drawFrame(g, 2, 0, left, top + dialogHeight - 6, 0);
        fontImage.drawFrame(g, 3, 0, left + dialogWidth - 6, top + dialogHeight - 6,
         0);
        // Top and bottom edge tiles fill positions 1 to 26, x offsets 6 to 156, between the corner
        // tiles.
        for (int i = 1; i < columnCount - 1; i++)
        {
            fontImage.drawFrame(g, 4, 0, left + i * 6, top, 0);
            fontImage.drawFrame(g, 5, 0, left + i * 6, top + dialogHeight - 6, 0);
        }

        for (int i = 1; i < elapsedTicks2 - 1; i++)
        {
            fontImage.drawFrame(g, 6, 0, left, top + i * 6, 0);
            fontImage.drawFrame(g, 7, 0, left + dialogWidth - 6, top + i * 6, 0);
        }

        // Titles are drawn last, so they sit on top of the frame.
        GameController.getInstance().drawTitles(g, titleIndex, subtitleIndex);
    }

    private void handleNameEntry(int key)
    {
        if (Platform.isKeyDown(64))
        {
            currentLevel = -1;
            int i = 0;
            // i becomes the first slot whose stored score is below the player's.
            for (int j = 0; j < GameController.scores.length; j++)
                if (GameController.scores[j] < Player.getScore())
                {
                    i = j;
                    break;
                }

            // Shifts slots i onward down by one, working from the bottom so each entry is copied
            // before it is overwritten; the last entry drops off. With 5 slots and i = 1, it
            // copies 3 to 4, then 2 to 3, then 1 to 2.
            for (int k = GameController.scores.length - 2; k >= i; k--)
            {
                GameController.scores[k + 1] = GameController.scores[k];
                for (int c = 0; c < GameController.highScoreNames[k + 1].length; c++)
                    GameController.highScoreNames[k + 1][c] = GameController.highScoreNames[k][c];

            }

            GameController.scores[i] = Player.getScore();
            // The typed name is copied and padded with spaces up to TextLayout.length.
            for (int l = 0; l < TextLayout.length; l++)
                if (l < entities.getText().length())
                    GameController.highScoreNames[i][l] = entities.getText().charAt(l);
                else
                    GameController.highScoreNames[i][l] = ' ';

            // The table is saved before the score menu is rebuilt from it.
            GameController.saveHighScores(GameController.highScoreNames, GameController.scores);
            resetCamera();
            GameController.getInstance().buildScoreTable();
            GameController.getInstance().showMenu(3);
            Platform.clearKeys();
        }
        else
        {
            entities.handleKey(key);
        }
    }

    private static void loadParticles()
    {
        DataInputStream datainputstream = null;
        try
        {
            datainputstream = new DataInputStream(((MIDlet) (midlet)).getClass(
            ).getResourceAsStream("Particles.sse"));
            // Skips the header of three chars, three bytes and one short.
            datainputstream.readChar();
            datainputstream.readChar();
            datainputstream.readChar();
            datainputstream.readByte();
            datainputstream.readByte();
            datainputstream.readByte();
            datainputstream.readShort();
            // i is the unit count and j the parameter count; the data is stored parameter by
            // parameter, one short per unit.
            int i = datainputstream.readShort();
            int j = datainputstream.readShort();
            unitTypes = new UnitType[i];
            for (int k = 0; k < j; k++)
                for (int l = 0; l < i; l++)
                {
                    // Units are created on first use, during parameter 0.
                    if (unitTypes[l] == null)
                        unitTypes[l] = new UnitType();
                    // values 29, 30 and 31 are packed together into entry 29
                    if (k == 2)
                        unitTypes[l].params[2] = datainputstream.readShort() << 10;
                    else
                    if (k == 29)
                        unitTypes[l].params[29] = datainputstream.readShort() <<
                         16;
                    else
                    if (k == 30)
                        unitTypes[l].params[29] |= datainputstream.readShort(
                        ) << 8;
                    else
                    if (k == 31)
                        unitTypes[l].params[29] |= datainputstream.readShort();
                    else
                        unitTypes[l].params[k] = datainputstream.readShort();
                }

            datainputstream.close();
            return;
        }
        catch (Exception exception)
        {
            // Any exception ends loading silently, leaving unitTypes partly filled.
            if (datainputstream != null)
                try
                {
                    datainputstream.close();
                }
                catch (IOException ioexception) { }
        }
    }

    private Formation addEntity(int x, int y, byte type)
    {
        // The formation is returned after being listed, so the caller can configure it further.
        Formation e = new Formation(x, y, type);
        entities2.addElement(e);
        System.out.println("DODAJE " + type);
        return e;
    }

}
