/*
 * Runs the menu pages from a cold start, pressing keys through the emulator and checking the
 * result through reflection: the texts the app holds, pixels of the screen, the record stores and
 * the sound slots. Pages are identified by number: 6 and 8 are the two start-up questions, 1 the
 * main menu, 2 Options, 3 high scores, 4 Help and 5 About. Records taken from one run can be
 * passed into Emulator.start to simulate a restart. The After method stops whichever emulator the
 * test left running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The menu jobs (1, 2, 5-8, 10) from the MIDlet's start, with keys as a user presses them. */
public class MenuTest
{
    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        if (emu != null) emu.stop();
    }

    /**
     * Looks up a static text by id in the app's current "text" object, so the result follows the
     * language that is loaded.
     */
    private String menuText(int id) throws Exception
    {
        return new String((char[]) Emulator.invoke(Emulator.read(emu.app(), "text"), "getText", id));
    }

    /**
     * Texts built at run time sit in a table on the menu, addressed by row. Row 33 holds the
     * tutorial setting's label.
     */
    private String dynamicText(int row) throws Exception
    {
        return new String((char[]) Emulator.invoke(emu.menu(), "getTextFromTable", row));
    }

    /**
     * Asks the Sound singleton whether the given slot is playing. The lambdas below poll this
     * method.
     */
    private boolean playing(int slot) throws Exception
    {
        return (Boolean) Emulator.invoke(emu.call("TorbeRix.Sound", "getSingleton"), "isPlaying", slot);
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenOpensTheMainMenu() throws Exception
    {
        emu = Emulator.start();
        emu.waitForPage(6);
        emu.press(Emulator.FIRE);
        emu.waitForPage(8);
        emu.press(Emulator.FIRE);
        emu.waitForPage(1);
        assertEquals("New game", menuText(0));
        // The settings record exists only once both start-up questions have been answered.
        assertTrue(emu.records().containsKey("CityGameSettings"));
    }

    @Test
    public void theMarkedRowMovesDownWithDown() throws Exception
    {
        emu = Emulator.startToMainMenu();
        Thread.sleep(300); // a frame of the page drawn
        BufferedImage before = emu.screen();
        emu.press(Emulator.DOWN);
        BufferedImage after = emu.screen();
        // The height of one item is the step by which the mark must move.
        int row = (Integer) Emulator.invoke(Emulator.invoke(emu.menu(), "getCurrentLayoutBox"), "getItemHeight");
        int x = 20, y = 0, box = before.getRGB(x, 80); // left of the centred texts; the box above the rows
        while (y < before.getHeight() - row && before.getRGB(x, y) == after.getRGB(x, y)) y++; // the first changed row: item 0
        // Before the press, y shows the mark and the row below shows the box colour. After the
        // press, y shows the box colour and the row below carries the old mark colour. This shows
        // the mark moved by exactly one item height.
        assertNotEquals(box, before.getRGB(x, y));
        assertEquals(box, after.getRGB(x, y));
        assertEquals(box, before.getRGB(x, y + row));
        assertEquals(before.getRGB(x, y), after.getRGB(x, y + row)); // item 1 is marked the same way
    }

    @Test
    public void optionsAreSavedAndInForceAfterARestart() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.press(Emulator.DOWN); // Options: Continue is hidden without a saved game
        emu.press(Emulator.FIRE);
        emu.waitForPage(2);
        // Vibration is on by default.
        assertTrue((Boolean) emu.call("TorbeRix.C", "getVibraState"));
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE); // vibration off
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE); // tutorial off
        assertFalse((Boolean) emu.call("TorbeRix.C", "getVibraState"));
        assertEquals("Tutorial: Off", dynamicText(33));
        emu.press(Emulator.SOFT2); // back, saving
        emu.waitForPage(1);
        // The records are copied out before stopping, so the second start sees the same stores.
        Map<String, List<byte[]>> records = emu.records();
        emu.stop();

        emu = Emulator.start(records);
        emu.waitForPage(8); // no language question once settings exist
        assertFalse((Boolean) emu.call("TorbeRix.C", "getVibraState"));
        assertFalse((Boolean) Emulator.read(emu.app(), "mafiaSettingsTutorialIsEnabled"));
    }

    @Test
    public void theSecondLanguageLoadsItsTexts() throws Exception
    {
        emu = Emulator.start();
        emu.waitForPage(6);
        // DOWN on page 6 selects the second language before confirming.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.waitForPage(8);
        assertEquals("Neues Spiel", menuText(0));
        // The game's own text set also follows the chosen language, not only the menu texts.
        assertEquals("Kapitel 0", new String((char[]) Emulator.invoke(Emulator.read(emu.app(), "textGame"), "getText", 0)));
    }

    @Test
    public void helpAndAboutShowATextBoxThatScrolls() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.waitForPage(4);
        Object box = Emulator.invoke(emu.menu(), "getTextBox");
        assertTrue(new String((char[]) Emulator.invoke(box, "getText")).startsWith("Help"));
        // The offset starts at 0 and becomes negative while DOWN is held, so scrolling moves the
        // text upward.
        assertEquals(0, Emulator.read(box, "verticalOffsetF"));
        emu.hold(Emulator.DOWN, 600);
        assertTrue((Integer) Emulator.read(box, "verticalOffsetF") < 0);
        emu.press(Emulator.SOFT2);
        emu.waitForPage(1);
        // One DOWN from Help reaches About, which shows the menu kept the selection while Help was
        // open.
        emu.press(Emulator.DOWN); // the selection stays on Help
        emu.press(Emulator.FIRE);
        emu.waitForPage(5);
        assertTrue(new String((char[]) Emulator.invoke(Emulator.invoke(emu.menu(), "getTextBox"), "getText")).startsWith("About"));
    }

    /**
     * Builds ten rows, each a name written by writeChars as big-endian UTF-16 and then an int. Row
     * 0 gets the given name and points. The other rows are "Nobody" with 10 - row points, so row 3
     * holds 7.
     */
    private static byte[] highScores(String first, int points) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int row = 0; row < 10; row++)
        {
            out.writeChars(row == 0 ? first : "Nobody");
            out.writeInt(row == 0 ? points : 10 - row);
        }
        return bytes.toByteArray();
    }

    @Test
    public void highScoresShowTheStoredTableAndResetRestoresTheDefaults() throws Exception
    {
        Map<String, List<byte[]>> records = new LinkedHashMap<String, List<byte[]>>();
        records.put("CityGameHiSN", new ArrayList<byte[]>(Arrays.asList(highScores("Tester", 2000000))));
        emu = Emulator.start(records);
        emu.waitForPage(6);
        emu.press(Emulator.FIRE);
        emu.waitForPage(8);
        emu.press(Emulator.FIRE);
        emu.waitForPage(1);
        // Four DOWNs from New game reach the fifth item, which opens page 3. Continue is absent
        // with no saved game.
        for (int i = 0; i < 4; i++) emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE);
        emu.waitForPage(3);
        String table = new String((char[]) Emulator.invoke(Emulator.invoke(emu.menu(), "getTextBox"), "getText"));
        assertTrue(table, table.startsWith("Tester") && table.contains("2000000"));

        emu.press(Emulator.SOFT1); // reset
        table = new String((char[]) Emulator.invoke(Emulator.invoke(emu.menu(), "getTextBox"), "getText"));
        assertTrue(table, table.startsWith("Capone") && !table.contains("Tester"));
        byte[] saved = emu.records().get("CityGameHiSN").get(0);
        // The reset writes a different record back to the store.
        assertNotEquals(Arrays.toString(highScores("Tester", 2000000)), Arrays.toString(saved));
        // The first two bytes rebuild the first UTF-16 char, which is 'C' of the default leader's
        // name.
        assertEquals('C', (char) ((saved[0] << 8) | saved[1]));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.press(Emulator.UP); // wraps to the last item, Exit
        emu.press(Emulator.FIRE);
        // The main loop's running flag has to turn false before the launcher check can pass.
        Emulator.waitFor("the main loop to end", 5000, () -> Boolean.FALSE.equals(emu.get("TorbeRix.C", "app_isRunning")));
        // notifyDestroyed hands the display back to the emulator's launcher
        Emulator.waitFor("the MIDlet to be destroyed", 5000,
            () -> emu.call("org.microemu.MIDletBridge", "getCurrentMIDlet").getClass().getName().endsWith("Launcher"));
    }

    @Test
    public void theMenuPlaysTheMenuMusicAndHidingStopsItUntilTheNextKey() throws Exception
    {
        emu = Emulator.startToMainMenu();
        List<String> music = new ArrayList<String>();
        // The order of the opened resources gives the order of the loaded sound slots.
        for (String name : emu.resourcesOpened) if (name.endsWith(".mid")) music.add(name);
        assertEquals("smen.mid", music.get(0)); // slot 0, SOUND_MUSIC_MENU
        assertEquals("sing.mid", music.get(1)); // slot 1, SOUND_MUSIC_INGAME
        Emulator.waitFor("the menu music", 5000, () -> playing(0));
        assertFalse(playing(1));

        Object access = emu.call("org.microemu.MIDletBridge", "getMIDletAccess");
        // The pause and resume are driven through the MIDlet access calls. This pauses the music,
        // and resuming alone does not start it again.
        Emulator.invoke(access, "pauseApp");
        Emulator.waitFor("the music to stop", 5000, () -> !playing(0));
        Emulator.invoke(access, "startApp");
        Thread.sleep(500);
        // The half-second wait shows that music stays off after startApp until a key is pressed.
        assertFalse(playing(0));
        emu.press(Emulator.DOWN);
        Emulator.waitFor("the music to restart", 5000, () -> playing(0));
    }
}
