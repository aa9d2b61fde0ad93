import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the missions rest on, where a fault would hide: both branches of the statistic and the
 * inventory tests (hotspot types 14 and 17, each at its bound), and shop prices against the cash.
 */
public class MissionRulesTest
{
    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        if (emu != null) emu.stop();
    }

    private Play newGame() throws Exception
    {
        emu = Emulator.startToMainMenu();
        return Play.newGame(emu);
    }

    private void payday(Play p) throws Exception
    {
        p.backToCorridor();
        p.toLane(10);
        p.right(26);
        assertEquals(100, p.cash());
    }

    @Test
    public void statisticTestPassesAtTheBoundAndFailsBelowIt() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(16);
        p.right(27); // cash 0 < 100: the other branch, which opens the spot again
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("Come back with $100."));
        p.close(Emulator.FIRE, 1);
        assertTrue(p.active(70));

        payday(p); // cash 100 == the bound
        p.backToCorridor();
        p.toLane(16);
        p.right(27);
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("Welcome, big spender."));
        p.close(Emulator.FIRE, 1);
        assertFalse(p.active(70));
    }

    @Test
    public void inventoryTestPassesWithTheItemAndFailsWithout() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(18);
        p.right(27); // no medicaments
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("You need medicine first."));
        p.close(Emulator.FIRE, 1);
        assertEquals(0, p.i("crimeLevelInt"));
        assertTrue(p.active(80));

        p.backToCorridor();
        p.toLane(20);
        p.right(27); // the stash: one medicaments
        assertEquals(1, p.items(0));
        p.backToCorridor();
        p.toLane(18);
        p.right(27); // 1 >= 1: the crime level goes up
        assertEquals(1, p.i("crimeLevelInt"));
        assertFalse(p.active(80));
        p.close(Emulator.FIRE, 1); // the crime level's tutorial message
    }

    @Test
    public void shopSellsWhileTheCashCoversThePriceExactly() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        payday(p);
        p.backToCorridor();
        p.toLane(8);
        p.right(27);
        p.waitState(7);
        emu.press(Emulator.FIRE); // 100 - 50
        emu.press(Emulator.FIRE); // 50 - 50: the cash equals the price
        assertEquals(0, p.cash());
        assertEquals(2, p.items(2));
        emu.press(Emulator.DOWN); // medicaments for 30
        emu.press(Emulator.FIRE);
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("Not enough money"));
        p.close(Emulator.FIRE, 7);
        assertEquals(0, p.cash());
        assertEquals(0, p.items(0));
    }
}
