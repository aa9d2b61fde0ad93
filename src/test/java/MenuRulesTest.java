/*
 * Checks three low-level rules on a freshly started emulator, reading and calling the MIDlet's
 * private members through the Emulator helpers: which glyph id unmapped characters get, whether
 * the main menu's item count depends on the stored level byte, and how raw key codes and digit
 * keys turn into game action bits. Each test keeps its emulator in the field so that the After
 * method can stop it.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The rules the menu jobs rest on: text fallback, conditional items, the key mapping. */
public class MenuRulesTest
{
    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        // The null check covers tests that have already stopped their emulator themselves and
        // cleared the field.
        if (emu != null) emu.stop();
    }

    @Test
    public void charactersWithoutAGlyphFallBackToTheQuestionMark() throws Exception
    {
        emu = Emulator.start();
        emu.waitForPage(6);
        Object text = Emulator.read(emu.app(), "text");
        int question = (Integer) Emulator.invoke(text, "getCharId", '?');
        assertEquals(question, Emulator.invoke(text, "getCharId", '\t'));     // inside the lookup table, no glyph
        assertEquals(question, Emulator.invoke(text, "getCharId", '\u0416')); // past the lookup table
        assertEquals(33, Emulator.invoke(text, "getCharId", 'A'));
    }

    /**
     * Seeds the CityGameGame record with a single entry whose first byte is the saved level. It
     * then confirms the two start-up pages (6, then 8) with FIRE and counts the visible items on
     * page 1. It stops its own emulator so that one test can call it twice.
     */
    private int mainMenuItemsWithGame(byte level) throws Exception
    {
        Map<String, List<byte[]>> records = new LinkedHashMap<String, List<byte[]>>();
        records.put("CityGameGame", new ArrayList<byte[]>(Arrays.asList(new byte[] { level, 0, 0, 0 })));
        emu = Emulator.start(records);
        emu.waitForPage(6);
        emu.press(Emulator.FIRE);
        emu.waitForPage(8);
        emu.press(Emulator.FIRE);
        emu.waitForPage(1);
        int items = (Integer) Emulator.invoke(Emulator.invoke(emu.menu(), "getCurrentPage"), "getVisibleItemsCount");
        emu.stop();
        return items;
    }

    @Test
    public void continueIsListedOnlyWithASavedLevel() throws Exception
    {
        // A saved level of 1 adds exactly one item, 7 against 6.
        assertEquals(7, mainMenuItemsWithGame((byte) 1));
        assertEquals(6, mainMenuItemsWithGame((byte) 0));
        // Both emulators are already stopped by the helper, so the field is cleared to keep the
        // After method from stopping one again.
        emu = null;
    }

    @Test
    public void emulatorKeysAndDigitsMapToTheGameActions() throws Exception
    {
        emu = Emulator.start();
        emu.waitForPage(6);
        // Each pair is a raw key code and its expected action bit. The digits '2', '8', '4', '6'
        // and '5' must give the same bits 1, 2, 4, 8 and 16 as the codes -1 to -5.
        int[][] pairs = { { -6, 64 }, { -7, 128 }, { -1, 1 }, { -2, 2 }, { -3, 4 }, { -4, 8 }, { -5, 16 },
            { '2', 1 }, { '8', 2 }, { '4', 4 }, { '6', 8 }, { '5', 16 } };
        for (int[] pair : pairs)
        {
            // The message names the key code, so a failure shows which pair broke.
            assertEquals("key " + pair[0], pair[1], emu.call("TorbeRix.C", "getActionKey", pair[0]));
        }
    }
}
