/*
 * Plays level 0 from a new game through Play: it walks to each mission's lane, triggers the
 * mission's hotspot by walking into it, and then checks game fields read by reflection. The game
 * runs on its own thread, so results are awaited with polling timeouts instead of being read right
 * after a key press. In-game states are compared by number: 1 is walking, 3 conversation, 4
 * message, 5 sniper, 6 and 15 the bar transitions, 7 shop or inventory, and 8 the casino. Each
 * test builds its own emulator, and the After method stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The mission jobs (27-35) on level 0, from the MIDlet's start, with keys as a user presses them.
 * Where each mission sits on map 00 is described in Play and in the README.
 */
public class MissionTest
{
    /**
     * MEDICAMENTS and MEDKIT are the item ids passed to Play.items. CASH matches the stat index
     * that Play.cash reads.
     */
    static final int CASH = 3, MEDICAMENTS = 0, MEDKIT = 2;

    private Emulator emu;

    @After
    public void stop() throws Exception
    {
        if (emu != null) emu.stop();
    }

    /**
     * Gives a fresh emulator, already walking at the spawn.
     */
    private Play newGame() throws Exception
    {
        emu = Emulator.startToMainMenu();
        return Play.newGame(emu);
    }

    @Test
    public void enteringTheCameraEventLooksAwayThenActivatesTheSniperSpot() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(4);
        // Spot 40 starts active and spot 41 inactive, and entering 40 has to swap them.
        assertTrue(p.active(40));
        assertFalse(p.active(41));
        p.right(27);
        assertEquals(4, p.i("cameraMode")); // looking at camera point 1
        assertFalse(p.active(40));           // the entered spot's group is off
        assertFalse(p.active(41));
        // The camera stays on the event point for a while, so the test waits for the mode to leave
        // 4 before checking that spot 41 is on.
        Emulator.waitFor("the camera back on the player", 8000, () -> p.i("cameraMode") != 4);
        assertTrue(p.active(41));
        assertEquals(1, p.state());
    }

    @Test
    public void conversationStepsWithFireAndSkipsWithSoft1() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.right(29);
        p.waitState(3);
        assertEquals(0, emu.getInt("Game.Conversation", "idCurrent"));
        Emulator.waitFor("the first line shown", 5000, () -> p.i("conversationState") == 1);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("the second line", 5000, () -> emu.getInt("Game.Conversation", "idCurrent") == 1);
        assertFalse(p.active(91));
        emu.press(Emulator.SOFT1); // skips the third line
        p.waitState(1);
        // The skip ends the conversation without advancing idCurrent past the line that was
        // showing.
        assertEquals(1, emu.getInt("Game.Conversation", "idCurrent"));
        assertTrue(p.active(91)); // its chain: the message spot
    }

    @Test
    public void eachAnswerOfTheQuestionLeadsToItsOwnTrigger() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.right(29);
        p.waitState(3);
        emu.press(Emulator.SOFT1);
        p.waitState(1);
        // The starting cash is taken after the conversation, so the later checks measure only the
        // answer's effect.
        int cash = p.cash();
        p.right(32);
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("A note"));
        emu.press(Emulator.FIRE); // closes the message; its chain asks the question
        Emulator.waitFor("the question", 3000, () -> p.state() == 4 && p.message().startsWith("Will you"));

        // The No answer gives one medicaments item and re-opens the message spot.
        p.close(Emulator.SOFT2, 1); // no: medicaments, and the message spot again
        assertEquals(1, p.items(MEDICAMENTS));
        assertEquals(cash, p.cash());
        assertTrue(p.active(91));

        // Walking back to 31.7 leaves the spot, so entering column 32 again triggers it a second
        // time.
        p.walk(Play.LEFT, 31.7);
        p.right(32);
        p.waitState(4);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("the question again", 3000, () -> p.state() == 4 && p.message().startsWith("Will you"));
        p.close(Emulator.SOFT1, 1); // yes: cash
        // The Yes answer gives 50 in cash, leaves the item count unchanged and switches the
        // message spot off.
        assertEquals(cash + 50, p.cash());
        assertEquals(1, p.items(MEDICAMENTS));
        assertFalse(p.active(91));
    }

    @Test
    public void tutorialMessageShowsOnlyOnce() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(6);
        p.right(27);
        p.waitState(4);
        String text = new String((char[]) Emulator.invoke(p.v("txt"), "getText", 68)); // tutorial 7
        assertTrue(p.message(), p.message().startsWith(text));
        p.close(Emulator.FIRE, 1);
        // Leaving the spot clears hotSpotBlocked. Re-entering blocks it again, but the state stays
        // 1 with no second message.
        p.walk(Play.LEFT, 26.7);
        assertEquals(null, Emulator.read(p.player(), "hotSpotBlocked"));
        p.right(27);
        assertSame(p.hotspot(50), Emulator.read(p.player(), "hotSpotBlocked")); // entered again
        Thread.sleep(300);
        assertEquals(1, p.state());
    }

    @Test
    public void tutorialMessageIsNotShownWithTheSettingOff() throws Exception
    {
        emu = Emulator.startToMainMenu();
        emu.press(Emulator.DOWN); // Options
        emu.press(Emulator.FIRE);
        emu.waitForPage(2);
        // Two DOWNs from the top of Options reach the tutorial row.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.FIRE); // tutorial off
        assertFalse((Boolean) Emulator.read(emu.app(), "mafiaSettingsTutorialIsEnabled"));
        emu.press(Emulator.SOFT2);
        emu.waitForPage(1);
        // Options is still selected on return, so UP goes back to New game.
        emu.press(Emulator.UP); // New game
        Play p = Play.newGame(emu);
        p.toCorridor();
        p.toLane(6);
        p.right(27);
        assertSame(p.hotspot(50), Emulator.read(p.player(), "hotSpotBlocked"));
        Thread.sleep(300);
        assertEquals(1, p.state());
        // With the setting off, tutorial message 7 is never marked as shown.
        assertFalse(((boolean[]) p.v("tutorialMessages"))[7]);
    }

    @Test
    public void shopSellsForCashAndTheInventoryUsesTheItem() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(8);
        p.right(27);
        p.waitState(7);
        // shopActiveId 1 is this shop, and 0 is the inventory.
        assertEquals(1, p.i("shopActiveId"));
        assertEquals(0, p.cash());
        emu.press(Emulator.FIRE); // medkit for 50
        p.waitState(4);
        assertTrue(p.message(), p.message().startsWith("Not enough money"));
        // Closing the refusal returns to the shop (state 7), not to walking.
        p.close(Emulator.FIRE, 7);
        assertEquals(0, p.items(MEDKIT));
        emu.press(Emulator.SOFT2);
        p.waitState(1);

        p.backToCorridor();
        p.toLane(10);
        p.right(26); // payday: cash 100, health 50
        assertEquals(100, p.cash());
        assertEquals(50, p.health());
        p.backToCorridor();
        p.toLane(8);
        p.right(27);
        p.waitState(7);
        emu.press(Emulator.FIRE);
        // The purchase takes the medkit's price of 50 from 100.
        assertEquals(50, p.cash());
        assertEquals(1, p.items(MEDKIT));
        emu.press(Emulator.SOFT2);
        p.waitState(1);

        // '#' opens the inventory while walking.
        emu.press('#');
        p.waitState(7);
        assertEquals(0, p.i("shopActiveId")); // the inventory
        emu.press(Emulator.FIRE);              // use the medkit
        // Using the medkit raises health above the 50 left by payday and uses up the item.
        assertTrue(p.health() > 50);
        assertEquals(0, p.items(MEDKIT));
        emu.press('#');
        p.waitState(1);
    }

    /** The prize the symbols in the window (slot 3 of each reel) pay by Cfg's table. */
    private int prize(Play p) throws Exception
    {
        // Only row 3 of each reel counts as visible in the window.
        int[][] slot = (int[][]) p.v("jackpotSlot");
        int[][] combos = (int[][]) emu.get("Game.Cfg", "JACKPOT_WIN_COMBINATION");
        int[] prizes = (int[]) emu.get("Game.Cfg", "JACKPOT_WIN_PRIZE");
        int s0 = slot[0][3], s1 = slot[1][3], s2 = slot[2][3];
        int prize = 0;
        for (int c = 0; c < combos.length; c++)
        {
            int[] k = combos[c];
            // A one-symbol combination pays if any reel shows the symbol, and the highest such
            // prize is kept.
            if (k.length == 1 && (s0 == k[0] || s1 == k[0] || s2 == k[0])) prize = Math.max(prize, prizes[c]);
            // A pair matches on reels 0-1 or on reels 1-2. Pairs and triples overwrite the prize
            // found so far, so the last match in the table wins. With combinations {7} then {7,7}
            // and reels 7, 7, 2, the pair's prize replaces the single's.
            if (k.length == 2 && (s0 == k[0] && s1 == k[1] || s1 == k[0] && s2 == k[1])) prize = prizes[c];
            if (k.length == 3 && s0 == k[0] && s1 == k[1] && s2 == k[2]) prize = prizes[c];
        }
        return prize;
    }

    /**
     * Goes from any lane to the casino on lane 12 and plays one spin, checking the 5 stake and the
     * payout from prize, then leaves back to walking.
     */
    private void spin(Play p) throws Exception
    {
        p.backToCorridor();
        p.toLane(12);
        p.right(27);
        p.waitState(8);
        Emulator.waitFor("the slot machine ready", 5000, () -> p.i("jackpotState") == 1);
        int cash = p.cash();
        emu.press(Emulator.FIRE);
        assertEquals(cash - 5, p.cash());
        // A spin counts as done in state 3 once jackpotPrizeCurrent is no longer negative. The
        // short sleep then lets the payout reach the stats.
        Emulator.waitFor("the reels stopped", 15000, () -> p.i("jackpotState") == 3 && p.i("jackpotPrizeCurrent") >= 0);
        Thread.sleep(100);
        assertEquals(cash - 5 + prize(p), p.cash());
        // A second FIRE only resets to ready, so the cash must not change again.
        emu.press(Emulator.FIRE); // back to ready, without another spin
        assertEquals(1, p.i("jackpotState"));
        assertEquals(cash - 5 + prize(p), p.cash());
        emu.press(Emulator.SOFT2); // leave
        p.waitState(1);
    }

    @Test
    public void casinoSpinCostsFiveAndPaysBySymbolsAlsoOnTheNextLevel() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        // The corridor's row is lane 10, so column 26 is payday, which covers the stakes.
        p.right(26); // payday
        spin(p);

        p.backToCorridor(); // off the casino: the digit keys of the cheat also walk
        // Typed from the corridor, the cheat's digit steps cannot walk the player into a mission
        // spot.
        p.type("4264782" + "3602" + "#"); // level skip to level 1
        // gameState 0 is level 1's intro, which enterLevel leaves by pressing FIRE.
        Emulator.waitFor("level 1", 5000, () -> p.i("levelCurrent") == 1 && p.i("gameState") == 0);
        p.enterLevel();
        p.toCorridor();
        p.right(26);
        spin(p);
    }

    @Test
    public void sniperAimsWithTheArrowsShootsAnEnemyAndSoft1Returns() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(4);
        p.right(27); // the camera event activates the sniper spot
        Emulator.waitFor("the sniper spot", 8000, () -> p.active(41));
        // The weapon is recorded so that the check after leaving the sniper view can show it is
        // restored.
        byte weapon = (Byte) Emulator.read(p.player(), "weapon");
        p.right(30);
        p.waitState(5);
        Object target = null;
        for (Object e : (Vector<?>) p.v("enemies"))
        {
            // Positions are fixed-point with 1024 per tile, as Play.x divides, so 38 * 1024 + 512
            // is the middle of tile 38.
            if ((Integer) Emulator.read(e, "positionXf") == 38 * 1024 + 512) target = e;
        }
        final Object enemy = target;
        int x0 = p.i("sniperCurrentPositionXf");
        emu.keyDown(Emulator.RIGHT);
        Emulator.waitFor("the crosshair on the enemy", 5000, () -> p.i("sniperState") == 1);
        emu.keyUp(Emulator.RIGHT);
        // The crosshair must have moved more than two tiles (2048) to reach the enemy.
        assertTrue(p.i("sniperCurrentPositionXf") > x0 + 2048);
        emu.press(Emulator.FIRE);
        Emulator.waitFor("the enemy shot", 3000, () -> (Byte) Emulator.invoke(enemy, "getState") == 11);
        emu.press(Emulator.SOFT1);
        p.waitState(1);
        assertEquals(weapon, Emulator.read(p.player(), "weapon"));
    }

    @Test
    public void barTransitionAndRollerRunAndEnd() throws Exception
    {
        Play p = newGame();
        emu.press('#');
        // The bars run (state 6) both into and out of the inventory.
        assertEquals(6, p.state()); // the bars close over the play
        p.waitState(7);
        emu.press('#');
        assertEquals(6, p.state());
        p.waitState(1);

        p.toCorridor();
        p.toLane(12);
        p.right(27); // the casino rolls the bars in
        // The casino uses the other transition, state 15, on both the way in and the way out.
        assertEquals(15, p.state());
        Emulator.waitFor("the bars grown", 3000, () -> p.state() == 8);
        // The bars end 60 apart when fully grown and return to 0 after rolling out.
        assertEquals(60, p.i("rollerDifferenceCurrent"));
        emu.press(Emulator.SOFT2);
        Emulator.waitFor("rolling out", 3000, () -> p.state() == 15);
        p.waitState(1);
        assertEquals(0, p.i("rollerDifferenceCurrent"));
    }

    @Test
    public void rainFallsOnLevel0() throws Exception
    {
        Play p = newGame();
        assertTrue((Boolean) p.v("rainVisible"));
        // The array is cloned so that the second read, which may return the same array that the
        // game updates, is compared with a fixed snapshot.
        int[] y = ((int[]) p.v("rainPositionY")).clone();
        Thread.sleep(300);
        int[] y2 = (int[]) p.v("rainPositionY");
        int fallen = 0;
        for (int i = 0; i < y.length; i++) if (y2[i] > y[i]) fallen++;
        // More than half rather than all, since a drop that wraps to the top in the 300 ms counts
        // as not fallen.
        assertTrue(fallen + " drops fell", fallen > y.length / 2);
    }

    @Test
    public void timerCountsDownOnTheHudAndFiresItsTriggerWhenItRunsOut() throws Exception
    {
        Play p = newGame();
        p.toCorridor();
        p.toLane(14);
        p.right(27);
        Vector<?> timers = (Vector<?>) p.v("timers");
        // Entering lane 14 creates exactly one timer, shown on the HUD.
        assertEquals(1, timers.size());
        Object timer = timers.get(0);
        assertTrue((Boolean) Emulator.read(timer, "visible"));
        int t0 = (Integer) Emulator.read(timer, "timeMs");
        Thread.sleep(300);
        assertTrue((Integer) Emulator.read(timer, "timeMs") < t0);
        // While the timer runs, the player keeps walking.
        assertEquals(1, p.state());
        Emulator.waitFor("the time-out message", 5000, () -> p.state() == 4);
        assertTrue(p.message(), p.message().startsWith("Time is up!"));
        // A timer that has fired is removed from the list.
        assertTrue(timers.isEmpty());
    }

    @Test
    public void levelSkipCheatConfirmedWithPoundStartsTheNextLevel() throws Exception
    {
        Play p = newGame();
        p.type("4264782" + "3602");
        // The digits alone change nothing; '#' confirms the cheat.
        assertEquals(0, p.i("levelCurrent"));
        p.type("#");
        Emulator.waitFor("level 1's intro", 5000, () -> p.i("gameState") == 0 && p.i("levelCurrent") == 1);
        p.enterLevel();
        assertEquals(1, p.i("levelCurrent"));
        assertFalse((Boolean) p.v("rainVisible")); // rain is level 0's only
        // On level 1 the player starts at x 6.5 tiles.
        assertEquals(6.5, p.x(), 0.01);
    }
}
