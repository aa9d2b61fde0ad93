import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 15 and 16 from the MIDlet's start, with keys as a user presses them: the epilogue on level 17,
 * the totals, the nickname entry and the high-score table. Late levels are reached with the level-skip
 * cheat. Levels 15 and 16 play on map 01: the spawn, a parked car right above it, the payoff (cash)
 * on the whole column 3 to the left and the level end on the whole column 11 to the right.
 */
public class GameEndTest
{
    private static final int PAYOFF = 1000;
    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        if (emu != null) emu.stop();
    }

    private int game(String field) throws Exception
    {
        return emu.game(field);
    }

    private Object mafia() throws Exception
    {
        return Emulator.read(emu.app(), "game");
    }

    private int num(String field) throws Exception
    {
        return ((Number) Emulator.read(mafia(), field)).intValue();
    }

    private static int num(Object o, String field) throws Exception
    {
        return ((Number) Emulator.read(o, field)).intValue();
    }

    private int stat(int i) throws Exception
    {
        return ((int[]) emu.get("Game.Player2", "stats"))[i];
    }

    private String message() throws Exception
    {
        return new String((char[]) Emulator.invoke(emu.get("Game.Mafia", "messageTextBox"), "getText"));
    }

    /** A first start to the main menu, with the tutorial messages turned off in the options. */
    private void start() throws Exception
    {
        emu = Emulator.startToMainMenu();
        select(2); // Options (Continue, item 1, is hidden without a saved game)
        emu.pressUntil(Emulator.FIRE, "the options", () -> emu.page() == 2);
        select(2); // Tutorial
        emu.pressUntil(Emulator.FIRE, "the tutorial off", () -> !(Boolean) Emulator.read(emu.app(), "mafiaSettingsTutorialIsEnabled"));
        emu.pressUntil(Emulator.SOFT2, "the main menu", () -> emu.page() == 1);
        emu.waitForPage(1);
    }

    /** From the main menu: New game, then the level-skip cheat confirmed with '#', into play. */
    private void skipTo(final int level) throws Exception
    {
        // New game (item 0); every key here is checked for its effect and pressed again if unseen
        select(0);
        emu.pressUntil(Emulator.FIRE, "the game", () -> emu.getInt("DorriZo.Application", "appState") == 4);
        emu.playFromIntro();
        // the cheat: each key must reach the cheat's key memory (a press between two slow frames
        // goes unseen, and the user presses it again)
        for (final char c : ("4264782" + String.format("36%02d", level + 1)).toCharArray())
        {
            emu.press(c);
            for (int i = 0; i < 2 && !cheatKeySeen(c); i++) emu.press(c);
        }
        emu.pressUntil('#', "the level skip", () -> game("levelCurrent") == level);
        Emulator.waitFor("level " + level + "'s intro", 10000, () -> game("levelCurrent") == level && game("gameState") == 0);
        emu.playFromIntro();
    }

    /** Moves the menu's selection to the item, with UP and DOWN as a user does. */
    private void select(int item) throws Exception
    {
        final Object page = Emulator.invoke(emu.menu(), "getCurrentPage");
        for (int i = 0; i < 10 && num(page, "itemSelectedIndex") != item; i++)
        {
            emu.press(num(page, "itemSelectedIndex") < item ? Emulator.DOWN : Emulator.UP);
            Thread.sleep(100);
        }
        assertEquals(item, num(page, "itemSelectedIndex"));
    }

    /** Presses the key until its effect shows: a press between two slow frames goes unseen. */
    /** One key in the name editor, held until the editor has taken it. */
    private void typeKey(final Object edit, int key) throws Exception
    {
        final Object before = Emulator.invoke(edit, "getText");
        emu.keyDown(key);
        Emulator.waitFor("the editor to take the key", 3000, () -> !before.equals(Emulator.invoke(edit, "getText")));
        emu.keyUp(key);
        Thread.sleep(60);
    }

    private boolean cheatKeySeen(final char c) throws Exception
    {
        try
        {
            Emulator.waitFor("the key " + c, 600, () -> ((int[]) Emulator.read(mafia(), "cheatCodeCurrent"))[10] == c);
            return true;
        }
        catch (AssertionError notYet)
        {
            return false;
        }
    }

    /** LEFT into the payoff on column 3. */
    private void takeThePayoff() throws Exception
    {
        emu.keyDown(Emulator.LEFT);
        Emulator.waitFor("the payoff", 8000, () -> stat(3) == PAYOFF);
        emu.keyUp(Emulator.LEFT);
    }

    /** RIGHT into the level end on column 11, and SOFT1 to the question. */
    private void endTheLevel() throws Exception
    {
        emu.keyDown(Emulator.RIGHT);
        Emulator.waitFor("the level-end question", 8000, () -> game("inGameState") == 4);
        emu.keyUp(Emulator.RIGHT);
        emu.pressUntil(Emulator.SOFT1, "the answer", () -> game("inGameStatePrevious") == 11 || game("gameState") == 2);
    }

    /** Level 16's end: its summary, then level 17's intro and loading; the epilogue starts by itself. */
    private void endLevel16() throws Exception
    {
        endTheLevel();
        Emulator.waitFor("the summary", 5000, () -> game("inGameState") == 4 && game("inGameStatePrevious") == 11);
        emu.pressUntil(Emulator.FIRE, "the summary closed", () -> game("gameState") == 0);
        Emulator.waitFor("level 17's intro", 15000, () -> game("gameState") == 0 && game("introState") == 1 && game("levelCurrent") == 17);
        emu.pressUntil(Emulator.FIRE, "the loading", () -> game("gameState") == 1);
        Emulator.waitFor("the loading to wait at stage 52", 30000, () -> game("gameState") == 1 && game("levelLoadingStage") == 52);
        emu.pressUntil(Emulator.FIRE, "the epilogue", () -> game("levelLoadingStage") > 52);
    }

    /** Waits for the epilogue's conversation, steps through it with FIRE, until the totals. */
    private void watchTheEpilogue() throws Exception
    {
        Emulator.waitFor("the epilogue's conversation", 40000, () -> game("inGameState") == 3);
        Emulator.waitFor("the totals", 20000, () -> {
            if (game("inGameState") == 3) emu.press(Emulator.FIRE);
            return game("gameState") == 2;
        });
    }

    /** The "HiSN" record: 10 entries of a 6-character name and an int score. */
    private Object[][] highScores() throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(emu.records().get("CityGameHiSN").get(0)));
        Object[][] table = new Object[10][];
        for (int i = 0; i < 10; i++)
        {
            char[] name = new char[6];
            for (int c = 0; c < 6; c++) name[c] = in.readChar();
            table[i] = new Object[] { new String(name), in.readInt() };
        }
        return table;
    }

    /** The "Game" record: the level byte, the tutorial flags, then the totals (stats 9-14). */
    private int[] savedTotals() throws Exception
    {
        byte[] r = emu.records().get("CityGameGame").get(0);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r, r.length - 24, 24));
        int[] totals = new int[15];
        for (int i = 9; i < 15; i++) totals[i] = in.readInt();
        return totals;
    }

    @Test
    public void finishingLevel16PlaysTheEpilogueOnLevel17AndEndsInTheTotals() throws Exception
    {
        start();
        skipTo(16);
        endLevel16();
        Emulator.waitFor("the epilogue", 10000, () -> game("inGameState") == 16);
        assertEquals(17, game("levelCurrent"));
        assertTrue(!(Boolean) Emulator.read(emu.get("Game.Mafia", "player"), "isVisible"));

        // the citizen walked into the scene's hotspot and turned, the car drove past it, the men
        // from the car came out and got it into their range: conversation 0
        Emulator.waitFor("the epilogue's conversation", 40000, () -> game("inGameState") == 3);
        assertEquals(8, game("epilogState"));
        assertEquals(0, game("conversationIndex"));
        Object citizen = Emulator.read(mafia(), "epilogCitizen");
        Object car = Emulator.read(mafia(), "epilogCar");
        assertEquals(3, num(citizen, "direction"));
        assertTrue(num(car, "positionXf") <= num(citizen, "positionXf"));
        for (Object enemy : (Vector<?>) Emulator.read(mafia(), "enemies"))
        {
            assertTrue((Boolean) Emulator.read(enemy, "isVisible"));
        }

        watchTheEpilogue();
        assertEquals(0, game("endGameState"));
        assertTrue(message(), message().contains("Total cars"));
    }

    @Test
    public void aHighScoreAsksTheNicknameAndALowerOneReturnsToTheMainMenu() throws Exception
    {
        start();

        // level 15 without the payoff: the totals, then the main menu
        skipTo(15);
        endTheLevel();
        Emulator.waitFor("the totals", 5000, () -> game("gameState") == 2 && game("inGameState") == 4);
        assertTrue(message(), message().contains("Total cash  0"));
        emu.pressUntil(Emulator.FIRE, "the totals closed", () -> game("endGameState") != 0);
        emu.waitForPage(1);
        assertEquals(0, emu.records().get("CityGameGame").get(0)[0]);
        assertTrue(emu.records().get("CityGameHiSN").isEmpty());

        // level 15 with the payoff: the totals, then the nickname
        skipTo(15);
        takeThePayoff();
        endTheLevel();
        Emulator.waitFor("the totals", 5000, () -> game("gameState") == 2 && game("inGameState") == 4);
        emu.pressUntil(Emulator.FIRE, "the totals closed", () -> game("endGameState") != 0);
        Emulator.waitFor("the nickname entry", 5000, () -> game("endGameState") == 2);
        final Object edit = Emulator.read(mafia(), "nickEdit");
        for (String letter : new String[] { "3", "666", "66", "99" }) // D, O, N, X
        {
            for (char c : letter.toCharArray()) typeKey(edit, c);
            Thread.sleep(700); // the multi-tap time is over: the next key starts a letter
        }
        assertEquals("DONX", Emulator.invoke(edit, "getText"));
        typeKey(edit, Emulator.SOFT2);
        assertEquals("DON", Emulator.invoke(edit, "getText"));
        typeKey(edit, '9'); // W, deleted at once, and the same key again starts a new letter
        typeKey(edit, Emulator.SOFT2);
        typeKey(edit, '9');
        assertEquals("DONW", Emulator.invoke(edit, "getText"));
        typeKey(edit, Emulator.SOFT2);
        int score = (Integer) Emulator.invoke(emu.get("Game.Mafia", "player"), "getTotalScore");
        emu.pressUntil(Emulator.SOFT1, "the high scores", () -> emu.getInt("DorriZo.Application", "appState") == 3);
        emu.waitForPage(3);

        assertTrue(score > 25000);
        Object[][] table = highScores();
        assertEquals("DON   ", table[9][0]); // in place of the last entry, 25000
        assertEquals(score, table[9][1]);
        assertEquals(50000, table[8][1]);
        String page = new String((char[]) Emulator.invoke(Emulator.invoke(emu.menu(), "getTextBox"), "getText"));
        assertTrue(page, page.contains("DON") && page.contains(String.valueOf(score)));
    }

    @Test
    public void theTotalScoreCountsACarStolenOnAnEarlierLevel() throws Exception
    {
        start();
        skipTo(16);

        // UP to the parked car, '0', and the lockpick: FIRE while the pointer is in the green area
        emu.hold(Emulator.UP, 1500);
        for (int attempt = 0; attempt < 6 && game("inGameState") != 2; attempt++)
        {
            emu.pressUntil('0', "the car's lock", () -> game("inGameState") == 15 || game("inGameState") == 14);
            Emulator.waitFor("the lockpick", 5000, () -> game("inGameState") == 14 && (Boolean) Emulator.read(mafia(), "lockpickInitializationFinished"));
            Emulator.waitFor("the pointer in the area", 5000, () -> {
                int half = num("lockpickActiveAreaSizeFinal") / 2 - 100;
                int ahead = num("lockpickPointerPos") + ((Boolean) Emulator.read(mafia(), "lockpickPointerMovingDirectionIsLeft") ? -60 : 60);
                return Math.abs(ahead - num("lockpickActiveAreaPosition")) < half;
            });
            emu.press(Emulator.FIRE);
            Emulator.waitFor("the car or the street", 5000, () -> game("inGameState") == 2 || game("inGameState") == 1);
        }
        assertEquals(2, game("inGameState"));
        assertEquals(1, stat(6));
        emu.pressUntil('0', "out of the car", () -> game("inGameState") == 1);

        takeThePayoff();
        emu.hold(Emulator.DOWN, 1000); // below the car
        endLevel16();
        watchTheEpilogue();
        emu.pressUntil(Emulator.FIRE, "the totals closed", () -> game("endGameState") != 0);
        Emulator.waitFor("the nickname entry", 5000, () -> game("endGameState") == 2);
        emu.pressUntil(Emulator.SOFT1, "the high scores", () -> emu.getInt("DorriZo.Application", "appState") == 3);
        emu.waitForPage(3);

        // the score in the table: 30 a unit of cash, 20 an enemy, 5 a citizen, 1 a cop, a second
        // played and 3600 less the seconds played, and 10 for the car stolen on level 16
        int[] totals = savedTotals();
        assertEquals(1, totals[12]);
        int score = (Integer) highScores()[9][1];
        assertEquals(10, score - (30 * totals[9] + 20 * totals[10] + 5 * totals[11] + totals[13] + totals[14] + 3600 - totals[14]));
    }
}
